/*
 * Html.TagHandler that renders list tags as plain text: each opening li starts a new line with a
 * tab and bullet, and each closing ul adds a newline.
 */
package pt.rocket.view.utils;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

public class UlTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (tag.equals("ul") && !opening)
			output.append("\n");
		if (tag.equals("li") && opening)
			output.append("\n\t\u2022");
	}

}

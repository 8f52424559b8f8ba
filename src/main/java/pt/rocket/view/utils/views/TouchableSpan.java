/*
 * Styles clickable text with the stored foreground color, a white background and no underline,
 * while clicks do nothing.
 */
package pt.rocket.view.utils.views;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Span that cancels the events of show the background color.
 * 
 */
public class TouchableSpan extends ClickableSpan {

	int mForegroundColor;
	int mBackgroundColor;

	public TouchableSpan(int foregroundColor, int backgroundColor) {

		this.mForegroundColor = foregroundColor;
		this.mBackgroundColor = backgroundColor;

	}

	@Override
	public void onClick(View widget) {
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		// Applied on each draw, so the span always paints a white background behind its text.
		tp.bgColor = Color.WHITE;
		tp.setColor(this.mForegroundColor);
		tp.setUnderlineText(false);
	}

}

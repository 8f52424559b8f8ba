/*
 * A button that takes its font and strike-through from custom XML attributes. For the SA and IR
 * country codes on platforms older than Jelly Bean MR1, it also passes its text through
 * ArabeOrder.Convert before display. The country comes from the CustomApplication singleton, and
 * the conversion is skipped in the layout editor.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.widget.TextView;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.ArabeOrder;
import pt.rocket.view.utils.FontLoader;

public class CustomButton extends AppCompatButton implements FontLoader.FontStyleProvider {
  
  private static final String TAG = CustomButton.class.getSimpleName();

  public CustomButton(Context context) {
    super(context);
  }

  public CustomButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    applyAttributes(context, attrs);
  }

  public CustomButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    applyAttributes(context, attrs);
  }

  private void applyAttributes(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFontType);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
      // Reads android:textAllCaps straight from the raw attribute set, so only a value written on
      // the tag applies, not one from a style. It defaults to false.
      setAllCaps(attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false));
    }
    
    // Font style values 1, 5 and 4 map to bold, medium and light, and anything else gives regular.
    for (int i = 0; i < array.getIndexCount(); i++) {
      // getIndex yields only attributes that were actually set, so an absent fontType leaves the
      // default typeface untouched.
      int index = array.getIndex(i);
      
      if (R.styleable.CustomFontType_fontType == index) {
        int fontStyle = array.getInt(index, 0);
        FontLoader.Font font = FontLoader.ROBOTO_REGULAR;
        
        switch (fontStyle) {
          case 1:
            font = FontLoader.ROBOTO_BOLD;
            break;
          case 5:
            font = FontLoader.ROBOTO_MEDIUM;
            break;
          case 4:
            font = FontLoader.ROBOTO_LIGHT;
            break;
        }
        
        FontLoader.apply(this, font);
      } else if(R.styleable.CustomFontType_strikeThrough == index) {
        boolean strikeThrough = array.getBoolean(index, false);
        if(strikeThrough){
          // OR-ing the flag keeps the paint flags already set.
          setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
      }
    }

    array.recycle();
  }

  @Override
  public int getFontStyle() {
    return 0;
  }

  @Override
  public String getFontFamily() {
    return null;
  }
  
  @Override
  public void setText(CharSequence text, TextView.BufferType type)
  {
    if(text != null){
      String displayText = text.toString();
      // Skipped in the layout editor and when no country ISO code is set; the code is read again
      // for each comparison.
      if (!isInEditMode() && (CustomApplication.INSTANCE.getCurrentCountryIso() != null))
      {
        if(CustomApplication.INSTANCE.getCurrentCountryIso().equalsIgnoreCase("SA") ||
           CustomApplication.INSTANCE.getCurrentCountryIso().equalsIgnoreCase("IR"))
        {
          if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
          {
            displayText = ArabeOrder.Convert(text.toString());
          }
        }
      }
      
      super.setText(displayText, type);
    }
    else
    {
      super.setText(text, type);
    }
  }

}

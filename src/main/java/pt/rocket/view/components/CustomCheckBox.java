/*
 * A checkbox that applies the same fontType and strikeThrough attributes as CustomButton, choosing
 * a Roboto font through FontLoader. Unlike the button, it does not read textAllCaps or rewrite
 * text by country. The one-argument constructor applies no attributes.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

import pt.rocket.view.R;
import pt.rocket.view.utils.FontLoader;

public class CustomCheckBox extends AppCompatCheckBox implements FontLoader.FontStyleProvider {
  
  public CustomCheckBox(Context context)
  {
    super(context);
  }

  public CustomCheckBox(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    applyAttributes(context, attrs);
  }

  public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);

    applyAttributes(context, attrs);
  }

  private void applyAttributes(Context context, AttributeSet attrs)
  {
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CustomFontType);
    
    for (int i = 0; i < array.getIndexCount(); i++)
    {
      // Only attributes written in the XML are visited, so the default typeface stays unless
      // fontType is given.
      int index = array.getIndex(i);
      
      if (index == R.styleable.CustomFontType_fontType)
      {
        // fontType 1 gives bold, 5 medium and 4 light; any other value, including the default 0,
        // gives regular.
        int fontStyle = array.getInt(index, 0);
        FontLoader.Font font = FontLoader.ROBOTO_REGULAR;
        
        switch (fontStyle)
        {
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
      }
      else if(R.styleable.CustomFontType_strikeThrough == index)
      {
        boolean strikeThrough = array.getBoolean(index, false);
        if(strikeThrough){
          setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
      }
    }

    // Recycling must come after the loop, because reading a recycled TypedArray throws.
    array.recycle();
  }

  @Override
  public int getFontStyle()
  {
    return 0;
  }

  @Override
  public String getFontFamily()
  {
    return null;
  }

}

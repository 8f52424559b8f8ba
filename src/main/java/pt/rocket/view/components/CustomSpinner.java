/*
 * An AppCompatSpinner that reads the fontType value of the CustomFontType styleable from its
 * attributes and applies the matching Roboto font through FontLoader. Both constructors take an
 * AttributeSet, so attributes are read at construction time, before any other setup.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

import pt.rocket.view.R;
import pt.rocket.view.utils.FontLoader;

/**
 * {@link AppCompatSpinner} that can be styled by font attributes.
 */
public class CustomSpinner extends AppCompatSpinner {

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }

    private void applyAttributes(Context context, AttributeSet attrs){
        TypedArray appearance = context
                .obtainStyledAttributes(attrs, R.styleable.CustomFontType);
        // Only attributes actually present are visited, so a spinner without fontType gets no font
        // applied here.
        for (int i = 0; i < appearance.getIndexCount(); i++) {
            int attr = appearance.getIndex(i);
            switch (attr) {
                // font style attribute
                case R.styleable.CustomFontType_fontType:
                    // Values 1, 4 and 5 map to bold, light and medium, and every other value,
                    // including the default 0, uses regular. For example, a fontType of 4 gives
                    // ROBOTO_LIGHT.
                    int value = appearance.getInt(attr, 0);
                    FontLoader.Font font = FontLoader.ROBOTO_REGULAR;
                    switch (value) {
                        case 1:
                            font = FontLoader.ROBOTO_BOLD;
                            break;
                        case 4:
                            font = FontLoader.ROBOTO_LIGHT;
                            break;
                        case 5:
                            font = FontLoader.ROBOTO_MEDIUM;
                    }
                    FontLoader.apply(this, font);
                    break;
            }
        }
        // Recycling releases the TypedArray, so it must not be read afterwards.
        appearance.recycle();
    }

}

/*
 * Applies a font and optional strikethrough, read from XML attributes, to the text views inside
 * each tab, and can block touches on tabs. The constructors that take attributes read the
 * CustomFontType styleable into mFont and mStrikethrough. Each addTab overload calls super,
 * attaches a touch listener to the new tab's view and reformats every tab. The listeners read
 * mEnabled at touch time, so setTabClickEnabled also affects tabs added earlier.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.rocket.view.R;
import pt.rocket.view.utils.FontLoader;

public class CustomTabLayout extends TabLayout {

    /**
     * True lets touches through to the tab views; each tab's listener checks it on every event.
     */
    private boolean mEnabled = true;

	/**
	 * Stays null when no fontType attribute is set, and then the typeface is left unchanged.
	 */
	private FontLoader.Font mFont;
	private boolean mStrikethrough;

	/**
	 * Reads no attributes, so tabs keep their default typeface and no strikethrough.
	 */
	public CustomTabLayout(Context context) {
		super(context);
	}

	public CustomTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(context, attrs);
	}

	public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(context, attrs);
	}

    @Override
    public void addTab(@NonNull Tab tab, boolean setSelected) {
        // Super runs first so the tab has its position and its view is in the strip before the
        // listener is attached.
        super.addTab(tab, setSelected);
        setTouchControl(tab);
		// The children of every tab view in the strip are formatted, so the tab just added is
		// included whatever its position.
		applyTabFont();
    }

    @Override
    public void addTab(@NonNull Tab tab, int position, boolean setSelected) {
        super.addTab(tab, position, setSelected);
        setTouchControl(tab);
		applyTabFont();
    }

    @Override
    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        super.setOnTabSelectedListener(onTabSelectedListener);
    }

    public void setTabClickEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Consumes touches on the tab's view while tab clicks are disabled.
     */
    private void setTouchControl(final Tab tab) {
        ((LinearLayout) getChildAt(0)).getChildAt(tab.getPosition()).setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so the tab never sees the click; false lets
                // normal handling go on.
                return !mEnabled;
            }
        });
    }

	private void applyAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontType);
		int index = 0;
		// Only attributes present in XML are visited. For fontType, 1 gives bold, 4 light, 5
		// medium and any other value regular; for example, 3 gives regular.
		mFont = null;
		for (int i = 0; i < a.getIndexCount(); i++) {
			if (R.styleable.CustomFontType_fontType == (index = a.getIndex(i))) {
				int font = a.getInt(index, 0);
				mFont = FontLoader.ROBOTO_REGULAR;

				switch (font) {

					case 1:
						mFont = FontLoader.ROBOTO_BOLD;
						break;
					case 4:
						mFont = FontLoader.ROBOTO_LIGHT;
						break;
					case 5:
						mFont = FontLoader.ROBOTO_MEDIUM;
						break;
				}
			} else if (R.styleable.CustomFontType_strikeThrough == index) {
				mStrikethrough = a.getBoolean(index, false);
			}

		}
		// The TypedArray is returned to the pool and must not be read after this.
		a.recycle();
	}

    /**
     * Walks two levels only: the strip's tab views and their direct children. Deeper descendants
     * are not formatted.
     */
    private void applyTabFont() {

        ViewGroup topView = (ViewGroup) getChildAt(0);
        if (topView != null && topView instanceof ViewGroup) {

            for (int t = 0; t < topView.getChildCount(); t++) {
                ViewGroup childView = (ViewGroup) topView.getChildAt(t);

                if (childView != null) {
                    for (int i = 0; i < childView.getChildCount(); i++) {
                        formatTextView(childView.getChildAt(i));
                    }
                }
            }
        }
    }

	private void formatTextView(View ch) {
		if (ch instanceof TextView) {
			TextView tv = (TextView) ch;

			if (mFont != null) {
				tv.setTypeface(mFont.getTypeface(getContext()));

				// The 1.4 line-spacing multiplier is used only for labels with a line break, and
				// only when a font is set.
				if(tv.getText().toString().contains("\n")){
					tv.setLineSpacing(1.0f, 1.4f);
				}
			}

			if (mStrikethrough) {
				// OR-ing keeps the existing paint flags, so repeated formatting after each addTab
				// leaves the result the same.
				tv.setPaintFlags(((TextView) ch).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		}
	}
}

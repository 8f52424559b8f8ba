/*
 * Text view that reads font, strikethrough, autofit and convertRTL attributes, and can shrink its
 * text to fit the width. For SA or IR below API 17, it converts set text with ArabeOrder. It also
 * reports ellipsis state and line count to listeners. The attribute constructors apply the
 * attributes, copy the paint into mTestPaint and set the current text again. onMeasure,
 * onTextChanged and onSizeChanged run refitText when autofit is on. onLayout notifies ellipsis
 * listeners, and onSizeChanged passes the line count to the size listeners.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.text.TextDirectionHeuristicCompat;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.adapters.HomePromoRecyclerAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.fragments.ProductDetailViewFragment;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.utils.ArabeOrder;
import pt.rocket.view.utils.FontLoader;

/**
 * A TextView with a configurable font, strikethrough, optional text autofit,
 * RTL text conversion and ellipsis / size change notifications.
 */
public class CustomTextView extends TextView implements FontLoader.FontStyleProvider, TextDirectionHeuristicCompat {
    private final static String TAG = CustomTextView.class.getSimpleName();

    /**
     * Scratch paint used to measure candidate sizes without changing the view's own paint.
     */
    private Paint mTestPaint;
    private boolean autofit = false;

    public CustomTextView(Context context) {
        super(context);
        initialize();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
        initialize();
        // Text is set again only below API 17, the only case where setText converts it.
        if (convertRTL && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setText(getText());
        }
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(context, attrs);
        initialize();
        if (convertRTL && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setText(getText());
        }
    }

    /**
     * Reports every range as right-to-left, whatever its characters.
     */
    @Override
    public boolean isRtl(char[] array, int start, int count) {
        return true;
    }

    @Override
    public boolean isRtl(CharSequence cs, int start, int count) {
        return true;
    }

    private void initialize() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }


    @Override
    public String getFontFamily() {
        return null;
    }

    @Override
    public int getFontStyle() {
        return 0;
    }

    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomFontType);
        int index = 0;

        for (int i = 0; i < a.getIndexCount(); i++) {

            // The same fontType mapping as the tab layout, applied to this view at once through
            // FontLoader.
            if (R.styleable.CustomFontType_fontType == (index = a.getIndex(i))) {

                int font = a.getInt(index, 0);
                FontLoader.Font fontObj = FontLoader.ROBOTO_REGULAR;

                switch (font) {

                    case 1:
                        fontObj = FontLoader.ROBOTO_BOLD;
                        break;
                    case 4:
                        fontObj = FontLoader.ROBOTO_LIGHT;
                        break;
                    case 5:
                        fontObj = FontLoader.ROBOTO_MEDIUM;
                        break;
                }

                FontLoader.apply(this, fontObj);

            } else if (R.styleable.CustomFontType_strikeThrough == index) {

                boolean strike = a.getBoolean(index, false);

                // A false strikeThrough leaves the paint flags as they are and does not clear an
                // existing flag.
                if (strike) {
                    setPaintFlags(getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }

            } else if (R.styleable.CustomFontType_autofit == index) {

                autofit = a.getBoolean(index, false);
                Log.d("TAG", "SET AUTOFIT : " + autofit);

            } else if (R.styleable.CustomFontType_convertRTL == index) {

                // Text set during the TextView constructor runs before the field initializer, while
                // this flag is still false, so the constructors set that text again afterwards.
                convertRTL = a.getBoolean(index, true);
            }
        }

        a.recycle();
    }

    /**
     * Binary search between 2 and 100 px until the range is at most 0.5, which takes 8 halvings
     * (98, 49, … 0.38). It only changes size when the text does not fit at the current size, so
     * fitting text is never enlarged. If no size fits, lo stays at 2 and 2 px is used.
     */
    private void refitText(String text, int textWidth) {
        if (textWidth <= 0)
            return;
        // The available width excludes horizontal padding; for example, 300 wide with 16 padding
        // on each side gives 268.
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        float hi = 100;
        float lo = 2;
        final float threshold = 0.5f; // How close we have to be

        // Copied again so measuring starts from the current size and typeface.
        mTestPaint.set(this.getPaint());

        if (mTestPaint.measureText(text) >= targetWidth) {
            while ((hi - lo) > threshold) {
                float size = (hi + lo) / 2;
                mTestPaint.setTextSize(size);
                if (mTestPaint.measureText(text) >= targetWidth)
                    hi = size; // too big
                else
                    lo = size; // too small
            }
            // Use lo so that we undershoot rather than overshoot
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (autofit) {
            // Uses the spec's size whatever its mode and forces that width, keeping the height
            // super measured.
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            int height = getMeasuredHeight();
            refitText(this.getText().toString(), parentWidth);
            this.setMeasuredDimension(parentWidth, height);
        }

    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        if (autofit) {
            // getWidth is 0 before the first layout, so refitText returns early then, and
            // onMeasure or onSizeChanged does the fit.
            refitText(text.toString(), this.getWidth());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (autofit) {
            // Height-only changes skip refitting.
            if (w != oldw) {
                refitText(this.getText().toString(), w);
            }
        }
        // The two size listeners are independent, and each gets the current line count.
        if (sizeChangeListener != null) {
            sizeChangeListener.SizeChanged(getLineCount());
        }
        if (promoAdapterSizeChangeListener != null) {
            promoAdapterSizeChangeListener.SizeChanged(getLineCount(), viewHolder, product);
        }
    }

    private boolean convertRTL = true;

    public interface EllipsisListener {

        void ellipsisStateChanged(CustomTextView view, boolean ellipses);
    }

    /**
     * Every listener added is kept for the view's lifetime; nothing removes them.
     */
    private final List<EllipsisListener> ellipsesListeners = new ArrayList<EllipsisListener>();
    private boolean ellipses;

    public void setEllipsesListener(EllipsisListener listener) {

        if (listener == null) {

            throw new NullPointerException();
        }

        // Adding the same listener twice makes it get called twice per layout.
        ellipsesListeners.add(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed on every layout from the last line only, and listeners are told even when the
        // state has not changed.
        ellipses = false;
        Layout layout = getLayout();

        if (layout != null) {
            int lines = layout.getLineCount();

            if (lines > 0) {
                if (layout.getEllipsisCount(lines - 1) > 0) {
                    ellipses = true;
                }
            }
        }

        for (EllipsisListener listener : ellipsesListeners) {

            listener.ellipsisStateChanged(this, ellipses);
        }
    }

    /**
     * Set the text on the TextView, converting it with ArabeOrder for SA / IR
     * on API levels below 17.
     *
     * @param text The text to set
     * @param type The type of text to be set
     */
    @Override
    public void setText(CharSequence text, BufferType type) {

        // In edit mode the short-circuit never reaches CustomApplication.INSTANCE, and a null text
        // is passed straight to super.
        boolean rtl = !isInEditMode() && text != null && CustomApplication.INSTANCE.getCurrentCountryIso() != null && (CustomApplication.INSTANCE.getCurrentCountryIso().equalsIgnoreCase("SA") || CustomApplication.INSTANCE.getCurrentCountryIso().equalsIgnoreCase("IR"));
        if (rtl && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && convertRTL) {
            text = ArabeOrder.Convert(text.toString());
        }
        super.setText(text, type);
    }

    private ProductDetailViewFragment.OnCustomTextViewSizeChangedListener sizeChangeListener = null;
    private HomePromoRecyclerAdapter.OnPromoAdapterCustomTextViewSizeChangedListener promoAdapterSizeChangeListener = null;
    private HomePromoRecyclerAdapter.ViewHolder viewHolder;
    private CatalogProduct product;

    public void setSizeChangeListener(ProductDetailViewFragment.OnCustomTextViewSizeChangedListener listener) {
        this.sizeChangeListener = listener;
    }

    /**
     * The holder and product are stored with the listener and passed back with every size change.
     */
    public void setSizeChangeListener(HomePromoRecyclerAdapter.OnPromoAdapterCustomTextViewSizeChangedListener listener, HomePromoRecyclerAdapter.ViewHolder holder, CatalogProduct product) {
        this.promoAdapterSizeChangeListener = listener;
        this.viewHolder = holder;
        this.product = product;
    }
}

/*
 * Adds no behavior to ScrollView: each of the three constructors only passes its arguments on, so
 * the view scrolls and measures exactly as a plain ScrollView does.
 */
package pt.rocket.view.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll container of the product page.
 */
public class CustomObservableScrollView extends ScrollView {

    public CustomObservableScrollView(Context context) {
        super(context);
    }

    public CustomObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}

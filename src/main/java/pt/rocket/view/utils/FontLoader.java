package pt.rocket.view.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's fonts, loaded from the assets once and kept. By default they are the four Roboto
 * weights; for languages whose script Roboto lacks, initFont points all four at one font for that
 * script. Asset files, under src/main/assets:
 * fonts/Roboto-Regular.ttf, fonts/Roboto-Bold.ttf, fonts/Roboto-Light.ttf, fonts/Roboto-Medium.ttf,
 * fonts/Myanmar.ttf, fonts/Khmer.ttf, fonts/Arabic.ttf, fonts/Georgian.ttf.
 */
public class FontLoader {

    private static final String ROBOTO_REGULAR_PATH = "fonts/Roboto-Regular.ttf";
    private static final String ROBOTO_BOLD_PATH = "fonts/Roboto-Bold.ttf";
    private static final String ROBOTO_LIGHT_PATH = "fonts/Roboto-Light.ttf";
    private static final String ROBOTO_MEDIUM_PATH = "fonts/Roboto-Medium.ttf";

    private static final String MYANMAR_PATH = "fonts/Myanmar.ttf";
    private static final String KHMER_PATH = "fonts/Khmer.ttf";
    private static final String ARABIC_PATH = "fonts/Arabic.ttf";
    private static final String GEORGIAN_PATH = "fonts/Georgian.ttf";

    public static final Font ROBOTO_REGULAR = new Font(ROBOTO_REGULAR_PATH);
    public static final Font ROBOTO_BOLD = new Font(ROBOTO_BOLD_PATH);
    public static final Font ROBOTO_LIGHT = new Font(ROBOTO_LIGHT_PATH);
    public static final Font ROBOTO_MEDIUM = new Font(ROBOTO_MEDIUM_PATH);

    /**
     * One font weight; its typeface is read from the assets on first use.
     */
    public static class Font {
        private String mAssetPath;
        private Typeface mTypeface;

        private Font(String assetPath) {
            mAssetPath = assetPath;
        }

        private synchronized void setAssetPath(String assetPath) {
            if (!assetPath.equals(mAssetPath)) {
                mAssetPath = assetPath;
                mTypeface = null;
            }
        }

        public synchronized Typeface getTypeface(Context context) {
            if (mTypeface == null) {
                mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), mAssetPath);
            }
            return mTypeface;
        }
    }

    /**
     * Implemented by the app's text widgets, which choose their own font from their layout
     * attributes; applyDefaultFont leaves them as they are.
     */
    public interface FontStyleProvider {
        String getFontFamily();

        int getFontStyle();

        void setTypeface(Typeface typeface);
    }

    /**
     * Chooses the fonts for the current language: a Myanmar, Khmer, Arabic or Georgian font for
     * all weights when that flag is set (the first set flag wins), Roboto when none is.
     */
    public static void initFont(boolean myanmar, boolean khmer, boolean arabic, boolean georgian) {
        String single = myanmar ? MYANMAR_PATH : khmer ? KHMER_PATH : arabic ? ARABIC_PATH : georgian ? GEORGIAN_PATH : null;
        ROBOTO_REGULAR.setAssetPath(single != null ? single : ROBOTO_REGULAR_PATH);
        ROBOTO_BOLD.setAssetPath(single != null ? single : ROBOTO_BOLD_PATH);
        ROBOTO_LIGHT.setAssetPath(single != null ? single : ROBOTO_LIGHT_PATH);
        ROBOTO_MEDIUM.setAssetPath(single != null ? single : ROBOTO_MEDIUM_PATH);
    }

    /**
     * Sets the font on the text view and returns it.
     */
    public static TextView apply(TextView textView, Font font) {
        textView.setTypeface(font.getTypeface(textView.getContext()));
        return textView;
    }

    /**
     * Sets the font on every text view inside the view, e.g. the ones a spinner shows.
     */
    public static void apply(View view, Font font) {
        if (view instanceof TextView) {
            apply((TextView) view, font);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i), font);
            }
        }
    }

    /**
     * Gives the regular font to the view, if it is a plain text view, or to the plain text views
     * inside it. Views that are FontStyleProviders keep the font they chose.
     */
    public static void applyDefaultFont(View view) {
        if (view instanceof FontStyleProvider) {
            return;
        }
        if (view instanceof TextView) {
            apply((TextView) view, ROBOTO_REGULAR);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyDefaultFont(group.getChildAt(i));
            }
        }
    }
}

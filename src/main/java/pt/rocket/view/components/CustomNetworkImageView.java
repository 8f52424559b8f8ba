package pt.rocket.view.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import pt.rocket.view.utils.RocketImageLoader;

/**
 * An ImageView that shows the image at a URL: the default image while it loads (with an optional
 * progress view shown meanwhile) and the error image when it cannot be loaded. When the URL
 * changes before an earlier image arrives, the earlier one is dropped.
 */
public class CustomNetworkImageView extends ImageView {

    private String mUrl;
    private int mDefaultImageResId;
    private int mErrorImageResId;

    public CustomNetworkImageView(Context context) {
        super(context);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImageResId(int defaultImageResId) {
        mDefaultImageResId = defaultImageResId;
    }

    public void setErrorImageResId(int errorImageResId) {
        mErrorImageResId = errorImageResId;
    }

    /**
     * The loader handed in by callers is not needed: the app's RocketImageLoader fetches the image.
     */
    public void setImageUrl(String url, Object imageLoader) {
        setImageUrl(url, imageLoader, null);
    }

    public void setImageUrl(final String url, Object imageLoader, final View progressView) {
        mUrl = url;
        showImage(mDefaultImageResId);
        if (TextUtils.isEmpty(url)) {
            hide(progressView);
            return;
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        RocketImageLoader.getInstance().preload(url, new RocketImageLoader.RocketImageLoaderListener() {
            @Override
            public void onLoadedSuccess(Bitmap bitmap) {
                if (url.equals(mUrl)) {
                    setImageBitmap(bitmap);
                    hide(progressView);
                }
            }

            @Override
            public void onLoadedError() {
                if (url.equals(mUrl)) {
                    showImage(mErrorImageResId);
                    hide(progressView);
                }
            }

            @Override
            public void onLoadedCancel(String imageUrl) {
                if (url.equals(mUrl)) {
                    hide(progressView);
                }
            }
        });
    }

    private void showImage(int resId) {
        if (resId != 0) {
            setImageResource(resId);
        } else {
            setImageBitmap(null);
        }
    }

    private static void hide(View progressView) {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }
}

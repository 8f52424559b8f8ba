package pt.rocket.view.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.util.Objects;

import de.akquinet.android.androlog.Log;
import pt.rocket.view.app.CustomApplication;

/**
 * Loads images by URL, or from a local file path, into image views; network loads go through a
 * Volley queue, and decoded bitmaps are kept in a memory cache. While an image loads its progress
 * view is shown; once it is loaded the image view is shown and the error view hidden; if it fails
 * the error view is shown in place of the image view. The image view's tag holds the URL of its
 * latest load: an answer for an older URL is dropped and reported as cancelled. When a listener
 * is given it receives the bitmap and sets it itself; otherwise the loader sets it on the view.
 */
public class RocketImageLoader {

    private static final String TAG = RocketImageLoader.class.getSimpleName();

    /**
     * No placeholder image.
     */
    private static final int NO_PLACEHOLDER = -1;

    public static RocketImageLoader instance;

    private final RequestQueue mQueue;

    private final BitmapLruCache mCache = new BitmapLruCache();

    private final ImageLoader mImageLoader;

    /**
     * Receives the outcome of a load.
     */
    public interface RocketImageLoaderListener {
        void onLoadedSuccess(Bitmap bitmap);

        void onLoadedError();

        /**
         * The load was superseded by a newer one on the same image view.
         */
        void onLoadedCancel(String imageUrl);
    }

    private RocketImageLoader(CustomApplication application) {
        mQueue = Volley.newRequestQueue(application);
        mImageLoader = new ImageLoader(mQueue, mCache);
    }

    public static void init(CustomApplication application) {
        instance = new RocketImageLoader(application);
    }

    public static RocketImageLoader getInstance() {
        return instance;
    }

    /**
     * The Volley image loader, for the network image views.
     */
    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public void loadImage(String url, ImageView imageView) {
        loadImage(url, false, imageView, null, NO_PLACEHOLDER, null, false, null, false, true);
    }

    public void loadImage(String url, ImageView imageView, boolean isFile) {
        loadImage(url, isFile, imageView, null, NO_PLACEHOLDER, null, false, null, false, true);
    }

    public void loadImage(String url, ImageView imageView, boolean isFile, RocketImageLoaderListener listener) {
        loadImage(url, isFile, imageView, null, NO_PLACEHOLDER, null, false, listener, false, true);
    }

    public void loadImage(String url, ImageView imageView, View progressView, View errorView) {
        loadImage(url, false, imageView, progressView, NO_PLACEHOLDER, errorView, false, null, false, true);
    }

    public void loadImage(String url, boolean isFile, ImageView imageView, View progressView, boolean resize) {
        loadImage(url, isFile, imageView, progressView, NO_PLACEHOLDER, null, resize, null, false, true);
    }

    public void loadImage(String url, boolean isFile, ImageView imageView, View progressView, View errorView, boolean resize) {
        loadImage(url, isFile, imageView, progressView, NO_PLACEHOLDER, errorView, resize, null, false, true);
    }

    public void loadImage(String url, boolean isFile, ImageView imageView, View progressView, int placeHolderResId,
                          View errorView, boolean resize, RocketImageLoaderListener listener, boolean fadeIn) {
        loadImage(url, isFile, imageView, progressView, placeHolderResId, errorView, resize, listener, fadeIn, true);
    }

    /**
     * Loads an image.
     *
     * @param url              network URL, or file path when isFile
     * @param imageView        view to show it in; null to only fetch it
     * @param progressView     shown while loading, may be null
     * @param placeHolderResId drawable shown in the image view while loading, or -1 for none
     * @param errorView        shown instead of the image view when loading fails, may be null
     * @param resize           decode at most at the image view's current size instead of full size
     * @param listener         receives the bitmap (and then sets it itself), may be null
     * @param fadeIn           fade the image view in when the image arrives
     * @param cacheInMemory    keep the decoded bitmap in the memory cache
     */
    public void loadImage(final String url, boolean isFile, final ImageView imageView, final View progressView,
                          int placeHolderResId, final View errorView, boolean resize,
                          final RocketImageLoaderListener listener, final boolean fadeIn, final boolean cacheInMemory) {
        if (imageView != null) {
            imageView.setTag(url);
            if (placeHolderResId != NO_PLACEHOLDER) {
                imageView.setImageResource(placeHolderResId);
            }
        }
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(url)) {
            onLoaded(url, null, imageView, progressView, errorView, listener, fadeIn);
            return;
        }
        int maxWidth = resize && imageView != null ? imageView.getWidth() : 0;
        int maxHeight = resize && imageView != null ? imageView.getHeight() : 0;
        final String cacheKey = url + "#" + maxWidth + "x" + maxHeight;
        Bitmap cached = mCache.getBitmap(cacheKey);
        if (cached != null) {
            onLoaded(url, cached, imageView, progressView, errorView, listener, fadeIn);
        } else if (isFile) {
            Bitmap bitmap = maxWidth > 0 && maxHeight > 0
                    ? BitmapUtils.decodeSampledBitmapFromFile(new File(url), maxWidth, maxHeight)
                    : BitmapFactory.decodeFile(url);
            if (bitmap != null && cacheInMemory) {
                mCache.putBitmap(cacheKey, bitmap);
            }
            onLoaded(url, bitmap, imageView, progressView, errorView, listener, fadeIn);
        } else {
            mQueue.add(new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    if (cacheInMemory) {
                        mCache.putBitmap(cacheKey, bitmap);
                    }
                    onLoaded(url, bitmap, imageView, progressView, errorView, listener, fadeIn);
                }
            }, maxWidth, maxHeight, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w(TAG, "Image not loaded: " + url + " " + error);
                    onLoaded(url, null, imageView, progressView, errorView, listener, fadeIn);
                }
            }));
        }
    }

    /**
     * Fetches an image into the cache without a view; the listener receives it.
     */
    public void preload(String url, RocketImageLoaderListener listener) {
        loadImage(url, false, null, null, NO_PLACEHOLDER, null, false, listener, false, true);
    }

    /**
     * Shows the outcome of a load; a null bitmap is a failure.
     */
    private void onLoaded(String url, Bitmap bitmap, ImageView imageView, View progressView, View errorView,
                          RocketImageLoaderListener listener, boolean fadeIn) {
        if (imageView != null && !Objects.equals(url, imageView.getTag())) {
            if (listener != null) {
                listener.onLoadedCancel(url);
            }
            return;
        }
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if (bitmap == null) {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
                if (imageView != null) {
                    imageView.setVisibility(View.GONE);
                }
            }
            if (listener != null) {
                listener.onLoadedError();
            }
            return;
        }
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            if (listener == null) {
                imageView.setImageBitmap(bitmap);
            }
            if (fadeIn) {
                imageView.setAlpha(0f);
                imageView.animate().alpha(1f);
            }
        }
        if (listener != null) {
            listener.onLoadedSuccess(bitmap);
        }
    }
}

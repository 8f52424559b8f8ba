package pt.rocket.view.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import de.akquinet.android.androlog.Log;
import pt.rocket.view.activities.BaseActivity;

/**
 * Decodes pictures at a reduced size. The sampled decodes first read only the bounds, then decode
 * with the largest power-of-two sample size that keeps both sides at least as large as asked: a
 * 4000x3000 photo asked for 900x900 is decoded at 2000x1500. A source that cannot be opened or
 * decoded gives null.
 */
public class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Same as decodeSampledBitmapFromFile, but reads the file through the content resolver.
     */
    public static Bitmap decodeSampledBitmapFromStream(BaseActivity activity, File file, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromUri(activity, Uri.fromFile(file), reqWidth, reqHeight);
    }

    /**
     * Decodes the picture behind a content URI given as a string, e.g. one picked from a gallery.
     */
    public static Bitmap decodeSampleBitmapFromStream(BaseActivity activity, String contentUri, int reqWidth, int reqHeight) {
        return decodeSampledBitmapFromUri(activity, Uri.parse(contentUri), reqWidth, reqHeight);
    }

    public static Bitmap decodeSampleBitmapFromResource(BaseActivity activity, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(activity.getResources(), resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(activity.getResources(), resId, options);
    }

    /**
     * Width in pixels of the picture in the file, read without decoding it; 0 if unreadable.
     */
    public static int getPictureWidth(File file) {
        return readBounds(file).outWidth;
    }

    /**
     * Height in pixels of the picture in the file, read without decoding it; 0 if unreadable.
     */
    public static int getPictureHeight(File file) {
        return readBounds(file).outHeight;
    }

    private static BitmapFactory.Options readBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    private static Bitmap decodeSampledBitmapFromUri(BaseActivity activity, Uri uri, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decodeStream(activity, uri, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return decodeStream(activity, uri, options);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    private static Bitmap decodeStream(BaseActivity activity, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = activity.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Largest power of two that keeps half the picture at least as large as asked on both sides.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes a picture file off the main thread and shows it in the image view, if the view still
     * exists by then.
     */
    public static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {

        private final WeakReference<ImageView> mImageViewReference;
        private final File mFile;
        private final int mReqWidth;
        private final int mReqHeight;

        public BitmapWorkerTask(ImageView imageView, File file, int reqWidth, int reqHeight) {
            mImageViewReference = new WeakReference<>(imageView);
            mFile = file;
            mReqWidth = reqWidth;
            mReqHeight = reqHeight;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return decodeSampledBitmapFromFile(mFile, mReqWidth, mReqHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

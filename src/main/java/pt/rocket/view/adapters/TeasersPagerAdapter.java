/*
 * Drives a teaser image carousel that appears endless: getCount reports a thousand times the
 * teaser count, and each page position maps back to a teaser by modulo. Instances come only from
 * the nested Builder, and building draws one dot indicator per teaser into the container's
 * indicators_container. Each page preloads its phone or tablet image; on success the image is
 * scaled to the screen width, keeping its aspect ratio, and the shared container grows to the
 * tallest image so far. Pages instantiated while the container is on screen add a TeaserTracking
 * to the caller's list.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Teaser;
import pt.rocket.view.objects.TeaserTracking;
import pt.rocket.view.utils.RocketImageLoader;

public class TeasersPagerAdapter extends PagerAdapter {
    private final LayoutInflater mLayoutInflater;
    private final ArrayList<Teaser> mTeasersList;
    private final View.OnClickListener mOnClickListener;
    private final boolean mIsTabletLandscape;
    private final ArrayList<TeaserTracking> mTeaserTrackings;
    private final View mImagesContainer;
    /**
     * Tallest scaled image height seen so far; 0 means no image has been sized yet.
     */
    private int mCurrentHeight = 0; // keep track of dynamic shrink resize value
    /**
     * Counts finished image loads, successes and failures alike.
     */
    private int mTeaserLoadCount = 0;

    /**
     * Takes the builder's values as they are; the context is used only to draw the indicators.
     */
    private TeasersPagerAdapter(final Context context, final Builder builder) {
        mLayoutInflater = builder.getLayoutInflater();
        mTeasersList = builder.getTeasersList();
        mTeaserTrackings = builder.getTeaserTrackings();
        mOnClickListener = builder.getOnClickListener();
        mImagesContainer = builder.getImagesContainer();
        mIsTabletLandscape = builder.isTabletLandscape();
        mTeaserLoadCount = 0;
        generateIndicators(context, mImagesContainer);
    }

    /**
     * Clears the container, then adds one dot per teaser, tagged "indicator1" to "indicatorN",
     * with the first dot on. Every dot except the last gets a spacing margin, placed on the left
     * under right-to-left layout on API 17 and later, otherwise on the right.
     */
    private void generateIndicators(final Context context, final View containerView) {
        if (context != null) {
            final Resources resources = context.getResources();
            final LinearLayout indicatorsContainer = (LinearLayout) containerView.findViewById(R.id.indicators_container);
            if (indicatorsContainer != null && mTeasersList != null) {
                indicatorsContainer.removeAllViews();
                final int numIndicators = mTeasersList.size();
                for (int index = 1; index <= numIndicators; index++) {
                    final ImageView indicator = new ImageView(context);
                    indicator.setTag("indicator" + index);

                    if (index == 1) {
                        indicator.setImageResource(R.drawable.ic_img_bullit_on);
                    } else {
                        indicator.setImageResource(R.drawable.ic_img_bullit_off);
                    }

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (index != numIndicators) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (CustomApplication.INSTANCE.isRTL()) {
                                params.leftMargin = resources.getDimensionPixelSize(R.dimen.dimen_60px);
                            } else {
                                params.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen_60px);
                            }
                        } else {
                            params.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen_60px);
                        }
                    }
                    indicator.setLayoutParams(params);
                    indicatorsContainer.addView(indicator);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // With 5 teasers this gives 5000 pages; an empty list gives 0.
        return mTeasersList.size() * 1000; // half arbitrary number to represent the infinite carousel
    }

    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // Returning before the modulo avoids a division by zero on an empty list.
        if (mTeasersList.isEmpty()) {
            return null;
        }

        // With 5 teasers, position 7 maps to teaser index 2.
        final int indexPosition = position % mTeasersList.size();

        final Teaser teaser = mTeasersList.get(indexPosition);
        final View viewPagerItem = mLayoutInflater.inflate(R.layout.teaser_viewpager_item_layout, container, false);
        // The page carries its teaser as a tag, which lets the one shared click listener know
        // which teaser a click came from.
        viewPagerItem.setTag(teaser);
        viewPagerItem.setOnClickListener(mOnClickListener);
        final ImageView teaserImageView = (ImageView) viewPagerItem.findViewById(R.id.view_pager_teaser_img);

        final String teaserImageTablet = teaser.getImageTabletUrl();
        String teaserImageTabletFixURL = teaserImageTablet;
        // Spaces are encoded as %20 before loading; a null URL is left null.
        if (teaserImageTablet != null) {
            teaserImageTabletFixURL = teaserImageTablet.replace(" ", "%20");
        }
        final String teaserImage = teaser.getImageUrl();
        String teaserImageFixURL = teaserImage;
        if (teaserImage != null) {
            teaserImageFixURL = teaserImage.replace(" ", "%20");
        }
        // The tablet image is requested only in tablet landscape, otherwise the phone image.
        RocketImageLoader.getInstance().preload((mIsTabletLandscape ? teaserImageTabletFixURL : teaserImageFixURL),
                new RocketImageLoader.RocketImageLoaderListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onLoadedSuccess(final Bitmap bitmap) {
                        if (bitmap != null) {
                            final int actualWidth = bitmap.getWidth();
                            final int actualHeight = bitmap.getHeight();
                            final DisplayMetrics metrics = new DisplayMetrics();
                            if (CustomApplication.INSTANCE.getCurrentActivity() != null) {
                                CustomApplication.INSTANCE.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                
                                // Scales the image to the screen width: a 1080-pixel-wide screen
                                // and a 600x300 bitmap give 1080*300/600 = 540. Integer division
                                // drops any remainder.
                                int height = (metrics.widthPixels * actualHeight) / actualWidth;
                                final RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams) teaserImageView
                                        .getLayoutParams();

                                containerParams.height = height;
                                // The container only ever grows, so it fits the tallest image
                                // loaded so far and never shrinks for a shorter one.
                                if (height > mCurrentHeight) {
                                    mCurrentHeight = height;
                                    mImagesContainer.getLayoutParams().height = mCurrentHeight;
                                }

                                teaserImageView.setLayoutParams(containerParams);
                                teaserImageView.setImageBitmap(bitmap);
                                mImagesContainer.findViewById(R.id.indicators_container).setVisibility(View.VISIBLE);
                            }
                            // The count rises even when no current activity exists and the image
                            // was not applied.
                            mTeaserLoadCount++;
                        }
                    }

                    @Override
                    public void onLoadedError() {
                        teaserImageFailed();
                    }

                    @Override
                    public void onLoadedCancel(final String imageURI) {
                        teaserImageFailed();
                    }
                });

        container.addView(viewPagerItem, 0);
        final Rect scrollBounds = new Rect();
        // getGlobalVisibleRect returns true only when some part of the container is on screen. The
        // tracking position is the 1-based teaser index, and each new instantiation of a page adds
        // another entry.
        if (container.getGlobalVisibleRect(scrollBounds)) {
            mTeaserTrackings.add(new TeaserTracking(indexPosition + 1, teaser));
        }
        return viewPagerItem;
    }

    /**
     * Counts a failed or cancelled load. When every teaser has reported and no image has been
     * sized, the count goes back to 0.
     */
    private void teaserImageFailed() {
        mTeaserLoadCount++;
        if (mTeaserLoadCount == mTeasersList.size() && mCurrentHeight == 0) {
            mTeaserLoadCount = 0;
        }
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        // The page view itself is the key object from instantiateItem, so it is removed directly.
        container.removeView((View) object);
    }

    /**
     * Every setting is optional, and unset values stay null or false. getCount and instantiateItem
     * use the teaser list, so withItems needs a non-null list. When a context is given, the
     * constructor looks up the indicators in the container, so withContainer is needed too.
     */
    public static class Builder {
        private final Context mContext;
        private ArrayList<Teaser> mTeasersList;
        private ArrayList<TeaserTracking> mTeaserTrackings;
        private LayoutInflater mLayoutInflater;
        private View.OnClickListener mOnClickListener;
        private boolean mIsTabletLandscape;
        private View mImagesContainer;

        public Builder(final Context context) {
            mContext = context;
        }

        public TeasersPagerAdapter build() {
            return new TeasersPagerAdapter(mContext, this);
        }

        public Builder withItems(final ArrayList<Teaser> teasersList) {
            mTeasersList = teasersList;
            return this;
        }

        public Builder withInflater(final LayoutInflater layoutInflater) {
            mLayoutInflater = layoutInflater;
            return this;
        }

        public Builder withClickListener(final View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        public Builder isTabletLandscape(final boolean isTabletLandscape) {
            mIsTabletLandscape = isTabletLandscape;
            return this;
        }

        public Builder withContainer(final View imagesContainer) {
            mImagesContainer = imagesContainer;
            return this;
        }

        public Builder withTeaserTracking(final ArrayList<TeaserTracking> teaserTrackings) {
            mTeaserTrackings = teaserTrackings;
            return this;
        }

        public ArrayList<Teaser> getTeasersList() {
            return mTeasersList;
        }

        public LayoutInflater getLayoutInflater() {
            return mLayoutInflater;
        }

        public View.OnClickListener getOnClickListener() {
            return mOnClickListener;
        }

        public boolean isTabletLandscape() {
            return mIsTabletLandscape;
        }

        public View getImagesContainer() {
            return mImagesContainer;
        }

        public ArrayList<TeaserTracking> getTeaserTrackings() {
            return mTeaserTrackings;
        }
    }
}

/*
 * Supplies the pages of an image pager, where each page shows one product image that can be
 * zoomed. The constructor copies the image list and draws one bullet per image. instantiateItem
 * inflates a page, loads its image and tags the page "IMAGE_TAG_" plus its position; destroyItem
 * cleans up and removes the attacher stored under that tag. mAttachers uses the same key, so the
 * tap callback, the load callback and getCurrentImageZoomScale all find a page's attacher by
 * position. updateList and getCurrentImageZoomScale cast the pager to WrappingHeightViewPager and
 * need it non-null, so both must run before clearImageAttachers.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.WrappingHeightViewPager;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.photoview.PhotoViewAttacher;

/**
 * {@link android.support.v4.view.PagerAdapter} showing zoomable product images.
 */
public class ProductDetailsImageZoomViewPagerAdapter extends PagerAdapter {

    private static final String TAG = ProductDetailsImageZoomViewPagerAdapter.class.toString();

    /**
     * A copy of the caller's list, made in setupItems; updateList later stores the list it is
     * given as is, without copying it.
     */
    private ArrayList<String> imageList;

    private final LayoutInflater layoutInflater;

    /**
     * Holds the zoom attacher of each page under the key "IMAGE_TAG_" + position; loadImage adds
     * entries, and destroyItem and clearImageAttachers remove them.
     */
    private HashMap<String, PhotoViewAttacher> mAttachers;

    /**
     * New attachers receive the value held when they are built, while the tap callback reads the
     * field when it runs, so a listener set later reaches only the tap path of pages that already
     * exist.
     */
    private PhotoViewAttacher.OnZoomNotificationListener zoomNotificationListener = null;

    /**
     * Passed to the image loader with every request, together with the URL built from each path.
     */
    private boolean isFilePathArray = false;

    private ViewGroup pager;

    public ProductDetailsImageZoomViewPagerAdapter(final Context context, final ArrayList<String> imgList,boolean isFilePathArray,final ViewGroup pager, View view) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pager = pager;
        this.isFilePathArray = isFilePathArray;
        // The bullets are built from the size of the caller's list before the items are copied.
        prepareIndicators(context, view, imgList.size());
        setupItems(imgList);
    }

    private void prepareIndicators(Context context, View view, int numIndicators) {
        // With zero or one image no bullets are drawn and the container is not cleared.
        if (context != null && numIndicators > 1) {
            Resources rsrc = context.getResources();
            LinearLayout indicatorsWrapper = (LinearLayout) view.findViewById(R.id.indicators_container);

            if (indicatorsWrapper != null) {
                indicatorsWrapper.removeAllViews();

                // The loop is 1-based: for 3 images it builds bullets tagged indicator1 to
                // indicator3, and only indicator1 starts switched on.
                for (int i = 1; i <= numIndicators; i++) {
                    ImageView indicator = new ImageView(context);
                    indicator.setTag("indicator" + i);

                    int imgSource = R.drawable.ic_img_bullit_off;
                    if (i == 1)
                        imgSource = R.drawable.ic_img_bullit_on;
                    indicator.setImageResource(imgSource);

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Every bullet except the last gets a gap on its trailing side. That gap is on
                    // the left in right-to-left layouts on API 17 and above, and on the right
                    // otherwise.
                    if (i != numIndicators){
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                        {
                            if(CustomApplication.INSTANCE.isRTL()) {
                                lp.leftMargin = rsrc.getDimensionPixelSize(R.dimen.dimen_60px);
                            }else{
                                lp.rightMargin = rsrc.getDimensionPixelSize(R.dimen.dimen_60px);
                            }
                        }else{
                            lp.rightMargin = rsrc.getDimensionPixelSize(R.dimen.dimen_60px);
                        }
                    }
                    indicator.setLayoutParams(lp);
                    indicatorsWrapper.addView(indicator);
                }
            }
        }
    }

    private void setupItems(ArrayList<String> imgList) {
        // Copies the list so that later changes to the caller's list do not change getCount.
        imageList = new ArrayList<>();
        imageList.addAll(imgList);
        mAttachers = new HashMap<>();
    }

    /**
     * Cleans up all image attachers and releases the pager.
     */
    public void clearImageAttachers() {

        // Each stored attacher is cleaned up before the map is emptied; null values are skipped.
        for (String tag : mAttachers.keySet()) {
            Log.i(TAG, " IMAGE -> CLEAR ITEM -> " + tag);
            PhotoViewAttacher attacher = mAttachers.get(tag);
            if (null != attacher) {
                attacher.cleanup();
            }
        }
        mAttachers.clear();
        pager = null;

        // The pager is told the data changed, although the image list itself is kept.
        notifyDataSetChanged();
    }

    public void setOnZoomNotificationListener( PhotoViewAttacher.OnZoomNotificationListener zoomNotificationListener ){
        this.zoomNotificationListener = zoomNotificationListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inflated without being attached. It is added to the container below, and the
        // same view is returned as the page key, which isViewFromObject compares by identity.
        View imageLayout = layoutInflater.inflate(R.layout.product_detail_zoom_image_item, container, false);
        refreshImage(imageLayout, position);
        // updateList and destroyItem look pages up by this "IMAGE_TAG_" + position form.
        imageLayout.setTag(IMAGE_TAG+position);
        container.addView(imageLayout);
        return imageLayout;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        Log.i(TAG, " IMAGE -> DESTROY ITEM -> " + position);
        // Rebuilds the key loadImage used, so position 2 looks up "IMAGE_TAG_2".
        String tag = IMAGE_TAG+position;
        PhotoViewAttacher attacher = mAttachers.get(tag);
        if (null != attacher) {
            attacher.cleanup();
            mAttachers.remove(tag);
        }else {
            Log.i(TAG, " IMAGE -> DESTROY ITEM -> PHOTO ATTACHER NOT FOUND !!!!! -> " + tag);
        }
        // The page view is removed whether or not an attacher was found.
        container.removeView((View) view);
    }

    public void updateList(ArrayList<String> updatedList) {
        // The list is replaced, not copied, only when it differs by equals, and only then are
        // pages renotified.
        if(null == imageList || !imageList.equals(updatedList)){
            imageList = updatedList;
            notifyDataSetChanged();
        }
        // Works only when the current page's view exists. It reloads the neighbour at current-1
        // and the one at current+1 when they are in range, then the current page last. With 5
        // images and current item 4, only pages 3 and 4 are refreshed.
        int currentItem = ((WrappingHeightViewPager)pager).getCurrentItem();
        if (pager.findViewWithTag(IMAGE_TAG + currentItem) != null){
            if(currentItem > 0){
                View view = pager.findViewWithTag(IMAGE_TAG + (currentItem - 1));
                if (view != null) {
                    refreshImage(view, currentItem - 1);
                }
            }
            if(currentItem < imageList.size() - 1){
                View view = pager.findViewWithTag(IMAGE_TAG + (currentItem + 1));
                if (view != null) {
                    refreshImage(view, currentItem + 1);
                }
            }
            refreshImage(pager.findViewWithTag(IMAGE_TAG + currentItem), currentItem);
        }
    }

    private void refreshImage(View view, int position){
        // A position past the end is logged and skipped; position 5 with 3 images logs "IMAGE
        // POSITION NOT FOUND (5 of 3 )".
        if (position < imageList.size()) {
            loadImage(view, imageList.get(position), position);
        } else {
            Log.e(TAG, "IMAGE POSITION NOT FOUND (" + position + " of " + imageList.size()+" )");
        }
    }

    /**
     * Get the current scale of the current image.
     * @return the zoom scale, 1.0 if no attacher exists for the current image
     */
    public float getCurrentImageZoomScale() {

        int index = ((WrappingHeightViewPager)pager).getCurrentItem();

        PhotoViewAttacher currentAttacher = mAttachers.get(IMAGE_TAG + index);
        if (null != currentAttacher) {
            return currentAttacher.getScale();
        }

        // A page with no attacher reports the unzoomed scale 1.
        return 1f;
    }

    private static final String IMAGE_TAG = "IMAGE_TAG_";

    private void loadImage(final View view, String path, final int position) {

        final String tag = IMAGE_TAG+position;
        // One attacher is made per tag; loading the same position again reuses the stored one.
        PhotoViewAttacher photoViewAttacher = mAttachers.get(tag);

        final ImageView productImage = (ImageView) view.findViewById(R.id.product_image);
        // The image view's scale type is read here and handed to the new attacher below, so the
        // attacher starts with the layout's scale type.
        ImageView.ScaleType imageViewScaleType = productImage.getScaleType();
        View imgLoader = view.findViewById(R.id.progress_loader);
        View noImageLayout = view.findViewById(R.id.product_no_image_layout);


        if (null == photoViewAttacher) {

            PhotoViewAttacher mAttacher = new PhotoViewAttacher(productImage);
            mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {

                    // Runs 250 ms after the tap and then reads the scale from the attacher stored
                    // under this tag, or 1 if the page is gone. A scale of 1 or less reports zoom
                    // ended; anything above reports zoom started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PhotoViewAttacher currentAttacher = mAttachers.get(tag);
                            float scale = 1f;
                            if(currentAttacher != null){
                                scale = currentAttacher.getScale();
                            }
                            if (null != zoomNotificationListener) {
                                if(scale <= 1f){
                                    Log.i(TAG, "code1zoom : onZoomEnded "+scale);
                                    zoomNotificationListener.onZoomEnded();
                                }else{
                                    Log.i(TAG, "code1zoom : onZoomStarted "+scale);
                                    zoomNotificationListener.onZoomStarted();
                                }
                            }
                        }
                    }, 250);

                }
            });

            mAttacher.setOnZoomNotificationListener(zoomNotificationListener);
            mAttacher.setScaleType(imageViewScaleType);
            mAttacher.setAllowParentInterceptOnEdge(true);

            Log.d(TAG, "IMAGE - mAttacher -> ATTACH ZOOMER -> " + tag);
            // Stored under the tag so that the callbacks and destroyItem can find it by position.
            mAttachers.put(tag, mAttacher);
        } else {

            Log.d(TAG, "IMAGE - mAttacher IS VALID");
        }

        // Turns the stored path into a full URL at the "img_zoom" resolution.
        String imageUrl = ImageResolutionHelper.getCompleteImageUrlForId(path, "img_zoom");

        RocketImageLoader.getInstance().loadImage(imageUrl, isFilePathArray, productImage, imgLoader, -1, noImageLayout, false, new RocketImageLoader.RocketImageLoaderListener() {
            @Override
            public void onLoadedSuccess(Bitmap loadedImage) {
                // Looks the attacher up again when the callback runs instead of capturing it. If
                // the page was destroyed in the meantime, no attacher is found and no update is
                // made.
                PhotoViewAttacher currentAttacher = mAttachers.get(tag);


                productImage.setImageBitmap(loadedImage);

                if (null != currentAttacher) {
                    // Tells the attacher the image changed, after the new bitmap is set.
                    currentAttacher.update();
                }
                // The image view's tag is cleared on success and on error; a cancelled load leaves
                // it as is.
                productImage.setTag(null);
            }

            @Override
            public void onLoadedCancel(String imageUrl) {
            }

            @Override
            public void onLoadedError() {
                productImage.setTag(null);
            }
        }, false);
    }
}

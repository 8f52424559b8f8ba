/*
 * Builds the shared product detail screen. onCreateView inflates a fixed layout and binds its
 * section views to fields, which subclasses then fill through the protected helpers and the
 * abstract hooks. The image gallery starts in initProductImage: it copies the URL list, loads the
 * first image into the main view and, when there are more images, tags the thumbnail children and
 * may load them. One click listener, shared by the main image and the thumbnails, reads that list
 * and mCurrentImagePosition to swap the main image or open a full screen activity. Other helpers
 * render seller data, the discount badge, a row of "discover" tiles and a child fragment with
 * product attributes.
 */
package pt.rocket.view.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.ProductDetailFullScreenActivity;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomObservableScrollView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.components.WrapperLayout;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Base for product detail fragments. It owns view binding, the image gallery, seller info, the
 * discount badge and the discover tiles, and leaves data loading, request callbacks and the
 * attributes bundle to subclasses.
 */
public abstract class ProductDetailViewBaseFragment extends BaseFragment {

    /**
     * Read in onCreate from the "NavDrawerFragment" argument; may stay null. initProductImage uses
     * it to decide whether thumbnails are requested right away.
     */
    protected FragmentType mParentFragmentType;

    // View
    private ImageView mProductImage;
    private ImageView mFullScreenIcon;
    private View mProductNoImageView;
    protected View mProductImageViewPagerContainer;
    /**
     * Holds the thumbnail ImageViews. Each child's index is the position reported by
     * isSmallImageView, and the last child is used as the "plus" slot by initSmallProductImages.
     */
    private ViewGroup mSmallImagesContainer;
    protected CustomObservableScrollView mPdvScroll;
    private ProgressBar mProgressLoader;
    protected CustomTextView mProductDetailsName;
    protected CustomTextView mProductDetailsOldPrice;
    protected CustomTextView mProductDetailsCurrPrice;
    protected CustomTextView mProductDetailsCurrPriceWithDisc;
    protected CustomTextView mProductDiscountPercentage;

    protected View mDiscountContainer;
    protected View mDiscountBadgeContainer;
    protected View mBlackFridayText;

    protected TextView mShippingInformation;
    protected TextView mShippingButtonLabel;

    protected TextView mOtherProductsTitle;
    protected ListView mOtherPaymentMethodsGridView;
    protected CustomTextView mReturnPoliciesText;
    protected View mPayReturnContainer;
    protected ImageView mPayReturnArrow;

    // Dynamic discover section
    protected LinearLayout mDynamicCenteredView;
    protected WrapperLayout mDynamicDiscoverContent;

    // Ratings
    protected RatingBar mRatingBar;
    protected TextView mReviewsCount;
    protected TextView mRatingValue;

    protected View mScrollableButtons;

    protected View mProductPeopleLikes;
    protected View mImageWishlist;

    protected View mSellerContainerInfo;

    private ImageView mSellerBadge;
    private TextView mSellerBadgeLabel;
    private View mSellerBadgeContainer;
    private CustomTextView mSellerName;
    private RoundedImageView mSellerProfileImage;
    private RatingBar mSellerRatings;

    protected TextView mRatingsLabel;
    protected TextView mRatingsCount;
    protected View mReviewsCounterContainer;
    private View mSellerRatingsContainer;

    protected View mDiscoverSection;
    protected View mOtherProductsContainer;
    protected View mOtherProductsLoading;

    /**
     * More details detail view
     */
    protected View mProductDetailsButton;
    protected View mProductDetailsLoading;
    protected View mProductDetailsContainer;
    protected TextView mProductDetailsOpenButton;

    /**
     * Copy of the image URL list made in initProductImage. The click listener reads it, and it is
     * passed to the full screen activity; it stays null until initProductImage runs.
     */
    protected ArrayList<String> mProductImagesUrl;
    /**
     * Index into mProductImagesUrl of the image shown or last picked. isSmallImageView updates it
     * as a side effect, and it is sent as the start index for the full screen activity.
     */
    protected int mCurrentImagePosition;
    /**
     * Starts true and is cleared when the main image click launches the full screen activity.
     */
    protected boolean mShowDraftSavedMessage = true;

    protected View mSizesButton;
    protected TextView mSizesLabel;
    protected View mShippingCalculatorButton;

    /**
     * Frame whose id is used as the container for the ProductInfoViewFragment in
     * showProductDetailsSection.
     */
    private View mFrameProdAtributtesSection;
    protected View mFrameShippingSection;

    // ************************* LAYOUT ********************************//

    /**
     * Constructors *
     */

    public ProductDetailViewBaseFragment(int layoutResId,
                                         Set<ActionBarMenuItem> menuItems,
                                         boolean hasActionBarSpinner) {
        // Forwards the layout id, menu items and spinner flag unchanged; onCreateView below
        // inflates its own layout.
        super(layoutResId, menuItems, hasActionBarSpinner);
    }


    /**
     * Life cycle *
     */


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records when the screen started, in the inherited mBeginRequestMillis, before any
        // request is sent.
        mBeginRequestMillis = System.currentTimeMillis();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Argument may be absent, leaving mParentFragmentType null. In that case
            // initProductImage skips the thumbnail request unless the images are local photos.
            mParentFragmentType = (FragmentType) bundle.getSerializable("NavDrawerFragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view returned by the super call is discarded; the layout inflated next is what this
        // fragment returns.
        super.onCreateView(inflater, container, savedInstanceState);

        // Every lookup below assumes this layout holds all of these ids. A missing one leaves its
        // field null, and later helpers would fail on it.
        View view = inflater.inflate(R.layout.product_detail_view_layout, container, false);

        mPdvScroll = (CustomObservableScrollView) view.findViewById(R.id.product_scroll);
        mProductImage = (ImageView) view.findViewById(R.id.product_image);
        mFullScreenIcon = (ImageView) view.findViewById(R.id.full_screen_icon);
        mProductNoImageView = view.findViewById(R.id.product_no_image_layout);
        mSmallImagesContainer = (ViewGroup) view.findViewById(R.id.small_image_container);
        mProgressLoader = (ProgressBar) view.findViewById(R.id.progress_loader);

        mProductImageViewPagerContainer = view.findViewById(R.id.product_image_viewpager_container);

        mProductDiscountPercentage = (CustomTextView) view.findViewById(R.id.product_details_discount_percentage_text);
        mProductDetailsName = (CustomTextView) view.findViewById(R.id.product_details_name);
        mProductDetailsCurrPrice = (CustomTextView) view.findViewById(R.id.product_details_current_price);
        mProductDetailsCurrPriceWithDisc = (CustomTextView) view.findViewById(R.id.product_details_current_price_with_discount);

        mRatingBar = (RatingBar) view.findViewById(R.id.product_rating);
        mRatingValue = (TextView) view.findViewById(R.id.rating_count);

        mReviewsCount = (TextView) view.findViewById(R.id.reviews_count);
        mShippingInformation = (TextView) view.findViewById(R.id.shipping_information);
        mShippingButtonLabel = (TextView) view.findViewById(R.id.shipping_button_label);

        mProductDetailsOldPrice = (CustomTextView) view.findViewById(R.id.product_details_old_price);

        mProductPeopleLikes = view.findViewById(R.id.pdv_wishlist_button);
        mImageWishlist = view.findViewById(R.id.pdv_wishlist_image_button);

        View mSellerInfo = view.findViewById(R.id.product_details_seller_info);
        // The seller block is forced visible here. Its child views are looked up inside it, while
        // the ratings container is looked up from the root view.
        mSellerInfo.setVisibility(View.VISIBLE);

        mSellerContainerInfo = view.findViewById(R.id.product_details_seller_container);
        mSellerName = (CustomTextView) mSellerInfo.findViewById(R.id.product_details_seller_name);
        mSellerBadgeContainer = mSellerInfo.findViewById(R.id.seller_badge_container);
        mSellerBadge = (ImageView) mSellerInfo.findViewById(R.id.seller_badge);
        mSellerBadgeLabel = (TextView) mSellerInfo.findViewById(R.id.seller_badge_label);
        mSellerProfileImage = (RoundedImageView) mSellerInfo.findViewById(R.id.pdv_seller_avatar);
        mSellerRatings = (RatingBar) mSellerInfo.findViewById(R.id.product_details_seller_rating_stars);
        mSellerRatingsContainer = view.findViewById(R.id.ratings_container);

        mProductDetailsButton = view.findViewById(R.id.pdv_product_details_button_container);
        mProductDetailsLoading = view.findViewById(R.id.pdv_product_details_button_loading);
        mProductDetailsContainer = view.findViewById(R.id.pdv_product_details_container);
        mProductDetailsOpenButton = (TextView) view.findViewById(R.id.pdv_product_details_button);

        mRatingsLabel = (TextView) view.findViewById(R.id.rating_value_label);
        mRatingsCount = (TextView) view.findViewById(R.id.ratings_count);
        mReviewsCounterContainer = view.findViewById(R.id.reviews_count_container);

        mPayReturnContainer = view.findViewById(R.id.pdv_payment_info_return_policy_container);
        mPayReturnArrow = (ImageView) view.findViewById(R.id.pdv_payment_info_return_policy_button_arrow);
        mOtherPaymentMethodsGridView = (ListView) view.findViewById(R.id.pdv_other_payment_info_grid);
        mReturnPoliciesText = (CustomTextView) view.findViewById(R.id.pdv_return_policy_text);

        mOtherProductsLoading = view.findViewById(R.id.pdv_other_items_loading);
        mOtherProductsContainer = view.findViewById(R.id.pdv_other_items_container);
        mOtherProductsTitle = (TextView) view.findViewById(R.id.other_products_title);

        mFrameProdAtributtesSection = view.findViewById(R.id.pdv_product_details_fragment);
        mFrameShippingSection = view.findViewById(R.id.pdv_shipping_calculator_fragment);

        mDiscountBadgeContainer = view.findViewById(R.id.discount_text_container);
        mBlackFridayText = view.findViewById(R.id.black_friday_label);
        mDiscountContainer = view.findViewById(R.id.discount_container);

        mDynamicDiscoverContent = (WrapperLayout) view.findViewById(R.id.dynamic_content);
        mDynamicCenteredView = (LinearLayout) view.findViewById(R.id.centered_dynamic_view);

        mDiscoverSection = view.findViewById(R.id.pdv_discover_section);

        mScrollableButtons = view.findViewById(R.id.scrollable_sticky_button);

        mSizesButton = view.findViewById(R.id.sizes_section);
        mSizesLabel = (TextView) view.findViewById(R.id.selection_text);

        mShippingCalculatorButton = view.findViewById(R.id.shipping_calc_button);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar may be null, for example when the activity has none, so the title is only
        // enabled when it exists.
        if (null != getBaseActivity().getSupportActionBar()) {
            getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard when leaving, so any open input does not keep it on screen over the
        // next screen.
        getBaseActivity().hideSoftKeyboard();
    }

    /**
     * Bundles the whole URL list and the current index, so the full screen activity opens at the
     * image being viewed.
     */
    protected Intent getFullScreenImageIntent() {
        Intent fullScreenIntent = new Intent(getContext(), ProductDetailFullScreenActivity.class);
        fullScreenIntent.putExtra("product_detail_images", mProductImagesUrl);
        fullScreenIntent.putExtra("product_detail_image_index", mCurrentImagePosition);

        return fullScreenIntent;
    }

    private final View.OnClickListener mOnImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Click on main image and Full screen icon
            if (R.id.product_image == v.getId() || R.id.fifth_small_image_pdv == v.getId()) {

                // Guards against a missing list and an index out of range. With 3 URLs, only
                // positions 0 to 2 pass.
                if (null != mProductImagesUrl && !mProductImagesUrl.isEmpty() && 0 <= mCurrentImagePosition && mCurrentImagePosition < mProductImagesUrl.size()) {
                    // Check the case when only one image present that does not
                    // have any content.
                    if (mCurrentImagePosition == 0 && mProductImagesUrl.size() == 1 &&
                            mProductImagesUrl.get(0).equalsIgnoreCase("")) {
                        // A single empty URL means initProductImage showed the no-image view, so
                        // there is nothing to open full screen.
                        return;
                    }
                    mShowDraftSavedMessage = false;
                    Bundle bundle = new Bundle();
                    bundle.putString("category", "productDetail_");
                    bundle.putString("action", "FullImage");
                    bundle.putString("label", "Click");
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.PRODUCT_FULL_IMAGE, bundle);
                    // Add fullScreen Activity
                    mManualToolbarHandeling = true;
                    startActivity(getFullScreenImageIntent());
                }
            } else if (isSmallImageView(v)) {
                // Clears the border from every thumbnail before the clicked one gets the themed
                // border, so only one thumbnail looks selected.
                deselectSmallImages();
                TypedValue typedValue = new TypedValue();
                getBaseActivity().getTheme().resolveAttribute(R.attr.pdv_border_small_images, typedValue, true);
                v.setBackgroundResource(typedValue.resourceId);
                // Shows the thumbnail's current drawable at once as a placeholder, while the
                // larger version loads below.
                mProductImage.setImageDrawable(((ImageView) v).getDrawable());

                // The URL was stored by initSmallProductImages under the view's own id as the key.
                // A thumbnail that was never tagged gives null here.
                String url = (String) v.getTag(v.getId());
                // Paths in app storage ("data/data" or "data/user") are local files, loaded as
                // they are. Other values are image ids that ImageResolutionHelper turns into full
                // URLs.
                boolean isNewProductSellImage = url.contains("data/data") || url.contains("data/user");

                if (isNewProductSellImage) {
                    RocketImageLoader.getInstance().loadImage(url,
                            true,
                            mProductImage,
                            null, false);
                } else {
                    RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(url,
                            "img_product"),
                            mProductImage,
                            null, null);
                }
            }
        }

    };

    /**
     * Returns whether v matches a thumbnail child by id. As a side effect it sets
     * mCurrentImagePosition to the first matching index, so the order of children decides the
     * position.
     */
    private boolean isSmallImageView(View v) {
        boolean found = false;
        for (int i = 0; i < mSmallImagesContainer.getChildCount(); i++) {
            View view = mSmallImagesContainer.getChildAt(i);
            if (view.getId() == v.getId()) {
                mCurrentImagePosition = i;
                found = true;
                break;
            }
        }

        return found;
    }

    protected void initProductImage(ArrayList<String> imageList) {
        initProductImage(imageList, false);
    }

    /**
     * Copies the list first, so mProductImagesUrl is set even when the list is empty; an empty
     * list then changes no views.
     */
    protected void initProductImage(@NonNull ArrayList<String> imagesUrl, boolean isLocalPhoto) {
        mProductImagesUrl = new ArrayList<>(imagesUrl);
        if (!imagesUrl.isEmpty()) {
            String url = imagesUrl.get(0);

            boolean isNewProductSellImage = url.contains("data/data") || url.contains("data/user");

            // An empty first URL hides the image, the full screen icon and the loader, removes the
            // click handler and shows the no-image view; thumbnails are skipped.
            if (url.isEmpty()) {
                mProductImage.setVisibility(View.GONE);
                mFullScreenIcon.setVisibility(View.GONE);
                mProgressLoader.setVisibility(View.GONE);
                mProductImage.setOnClickListener(null);
                mProductNoImageView.setVisibility(View.VISIBLE);
            } else {
                if (!isNewProductSellImage) {
                    // Only remote ids are resolved to a full URL, at the "img_product" size; local
                    // paths are passed through unchanged.
                    url = ImageResolutionHelper.getCompleteImageUrlForId(url, "img_product");
                }

                RocketImageLoader.getInstance().loadImage(url,
                        isNewProductSellImage,
                        mProductImage,
                        mProgressLoader,
                        -1,
                        mProductNoImageView,
                        false,
                        new RocketImageLoader.RocketImageLoaderListener() {

                            @Override
                            public void onLoadedSuccess(Bitmap bitMap) {
                                // The main image only becomes clickable, and the full screen icon
                                // only appears, after a successful load.
                                mProductImage.setImageBitmap(bitMap);
                                mFullScreenIcon.setVisibility(View.VISIBLE);
                                mProductImage.setOnClickListener(mOnImageClickListener);
                            }

                            @Override
                            public void onLoadedError() {
                                // On error the click handler and tag are removed, so a failed
                                // image cannot open the full screen activity.
                                mProductImage.setTag(null);
                                mProductImage.setOnClickListener(null);
                            }

                            @Override
                            public void onLoadedCancel(String imageUrl) {
                                mProductImage.setOnClickListener(null);
                            }
                        }, false, false);

                // Thumbnails are set up only when there is more than one image. The first image is
                // included and takes child 0.
                if (imagesUrl.size() > 1) {
                    initSmallProductImages(imagesUrl);
                    // Determine if small images loading is needed
                    if (isLocalPhoto || (mParentFragmentType != null
                            && mParentFragmentType != FragmentType.PRODUCT_DETAILS_VIEW_PAGER)) {
                        requestSmallProductImages();
                    }
                }
            }

        }
    }

    /**
     * Fills children up to the shorter of the child count and the list size. With 5 children and 7
     * URLs, children 0 to 3 get URLs and child 4 becomes the plus button. With 5 children and 3
     * URLs, children 0 to 2 get URLs and the plus slot is left untouched.
     */
    protected void initSmallProductImages(ArrayList<String> imagesUrl) {
        int count = mSmallImagesContainer.getChildCount();
        for (int i = 0; i < count && i < imagesUrl.size(); i++) {
            ImageView image = (ImageView) mSmallImagesContainer.getChildAt(i);

            // The last child, when it is reached, is the "plus" entry. It gets no URL tag and its
            // click is caught by the full screen branch of the listener only if its id matches.
            if (i == count - 1) {
                image.setImageResource(R.drawable.ic_plus_);
                image.setOnClickListener(mOnImageClickListener);
            } else {
                String url = imagesUrl.get(i);
                // Stores the URL under the view's id, so requestSmallProductImages and the click
                // listener can read it back.
                image.setTag(image.getId(), url);
                // placeholder until we load small product images
                image.setImageResource(R.drawable.img_placeholder);
            }
            image.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after initSmallProductImages, because it reads the URL tags set there. Thumbnails
     * become clickable only here, not when they are tagged.
     */
    protected void requestSmallProductImages() {

        int count = mSmallImagesContainer.getChildCount();
        // Stops before the last child, which is the plus slot. It also stops at the list size, so
        // with 3 URLs and 5 children only children 0 to 2 load.
        for (int i = 0; i < count - 1 && i < mProductImagesUrl.size(); i++) {
            ImageView image = (ImageView) mSmallImagesContainer.getChildAt(i);
            String url = (String) image.getTag(image.getId());

            boolean isNewProductSellImage = url.contains("data/data") || url.contains("data/user");

            if (!isNewProductSellImage) {
                // Thumbnails use the "img_gallery" size, while the main image uses "img_product".
                url = ImageResolutionHelper.getCompleteImageUrlForId(url, "img_gallery");
            }

            RocketImageLoader.getInstance().loadImage(url, isNewProductSellImage, image, null, false);
            image.setOnClickListener(mOnImageClickListener);
        }
    }

    private void deselectSmallImages() {
        for (int i = 0; i < mSmallImagesContainer.getChildCount(); i++) {
            View view = mSmallImagesContainer.getChildAt(i);
            // Resets each child to the plain border drawable; the click listener then applies the
            // themed border to the selected child.
            view.setBackgroundResource(R.drawable.pdv_border_small_images);
        }
    }

    /**
     * Makes the policy text visible before setting it. Nothing here hides it again, so a later
     * empty policy still leaves the view shown.
     */
    protected void displayReturnPolicyText(String policy) {
        mReturnPoliciesText.setVisibility(View.VISIBLE);
        mReturnPoliciesText.setText(policy);
    }

    // **************************** UTILS ***************************//

    protected void initSellerInfo(ProductSeller seller) {
        // A null seller leaves the whole seller section as laid out, untouched.
        if (seller != null) {
            mSellerContainerInfo.setVisibility(View.VISIBLE);
            if (null != seller.getScreenName()) {
                mSellerName.setText(seller.getScreenName());
                if (seller.getRatingsCount() == 0) {
                    // Sellers with no ratings get their name in a grey colour.
                    mSellerName.setTextColor(0xFF747474);
                }
                RocketImageLoader.getInstance().loadImage(seller.getSellerProfileImage(), mSellerProfileImage);
                mSellerProfileImage.hasStroke(true);
            }

            double sellerRatings = seller.getRatingStars();
            // Keeps one decimal of the rating. For 3.76, the fraction 0.76 times 10 is 7.6, which
            // rounds to 8, giving 0.8 and a total of 3.8. For 3.97 the fraction rounds to 1.0,
            // giving a total of 4.0.
            double validDecimalsRounded = (double) (Math.round((sellerRatings % 1) * 10)) / 10;
            int sellerWholeStars = (int) sellerRatings;
            double totalStars = (double) sellerWholeStars + validDecimalsRounded;

            double totalStarsRound = sellerWholeStars;
            // The star bar shows whole stars only. 3.8 has a fraction of 0.8, which is at least
            // 0.5, so the bar shows 4; 3.4 shows 3.
            if (validDecimalsRounded >= 0.5) {
                totalStarsRound = sellerWholeStars + 1;
            }

            mSellerRatings.setRating((float) totalStarsRound);

            if (totalStars > 0) {
                mSellerRatings.setVisibility(View.VISIBLE);
                // always show one decimal depending on rating
                DecimalFormatSymbols formatSymbol = new DecimalFormatSymbols(Locale.GERMAN);
                formatSymbol.setDecimalSeparator('.');
                DecimalFormat df = new DecimalFormat("#.#", formatSymbol);
                double totalStarsFormatted = Double.valueOf(df.format(totalStars));
                mRatingsLabel.setText(String.format(getString(R.string.STRING_PDV_RATINGS_VALUE), String.valueOf(totalStarsFormatted)));

                String ratingsLabel;
                // Exactly one rating uses the singular string; every other count, including zero,
                // uses the plural format.
                if (seller.getRatingsCount() == 1) {
                    ratingsLabel = String.format(getString(R.string.STRING_SELLER_RATING), seller.getRatingsCount());
                } else {
                    ratingsLabel = String.format(getString(R.string.STRING_SELLER_RATINGS), seller.getRatingsCount());
                }
                mRatingsCount.setText(ratingsLabel);
            } else {
                // A rating total of 0 or less hides the whole ratings container, not just the star
                // bar.
                mSellerRatingsContainer.setVisibility(View.GONE);
            }

            // Certified takes priority over trusted. A seller with neither flag has the badge
            // container hidden.
            if (seller.isCertified()) {
                mSellerBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_certified_seller));
                mSellerBadgeLabel.setText(getString(R.string.STRING_PDV_CERTIFIED_LABEL));
            } else if (seller.isTrusted()) {
                mSellerBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_trusted_seller));
                mSellerBadgeLabel.setText(getString(R.string.STRING_PRODUCT_DETAILS_SELLER_TRUSTED_LABEL));
            } else {
                mSellerBadgeContainer.setVisibility(View.GONE);
            }
        }

    }

    protected void showProductDetailsSection() {
        // Commits only while resumed, since committing a transaction after the state has been
        // saved throws. When this skips, the section is simply not added by this call.
        if (isResumed()) {
            ProductInfoViewFragment productDetailsFrag = new ProductInfoViewFragment();
            productDetailsFrag.setArguments(getProductDetailsBundle());
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // Replace, not add, so calling this again swaps in a fresh fragment with a newly built
            // bundle instead of stacking copies.
            fragmentTransaction.replace(mFrameProdAtributtesSection.getId(), productDetailsFrag);
            fragmentTransaction.commit();
        }
    }

    /**
     * Show the discount percentage and black friday label
     */
    protected void setupDiscountView() {
        mDiscountContainer.setVisibility(View.VISIBLE);
        // The country setting is read from the application on each call. The Black Friday styling
        // adds 8 px of bottom padding and a black badge; otherwise both are reset.
        if (CustomApplication.INSTANCE.getCountry().isBlackFridayActive()) {
            mDiscountContainer.setPadding(0, 0, 0, 8);
            mDiscountBadgeContainer.setBackgroundColor(Color.BLACK);
            mBlackFridayText.setVisibility(View.VISIBLE);
        } else {
            mDiscountBadgeContainer.setBackgroundColor(Color.TRANSPARENT);
            mDiscountContainer.setPadding(0, 0, 0, 0);
            mBlackFridayText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds tiles in a fixed order: wishlist, bought count, ratings, then questions. A tile is
     * added only when its count is above 0, and only the rating and question tiles get a button.
     */
    protected void setupDiscoverLayout(final DetailedProduct product) {
        ArrayList<View> discoverList = new ArrayList<>();

        // People like product
        int wishListCounter = product.getWishlistCounter();

        if (wishListCounter > 0) {
            String label;
            if (wishListCounter == 1) {
                label = getString(R.string.STRING_PDV_LIKE);
            } else {
                label = String.format(getString(R.string.STRING_PDV_LIKES), wishListCounter);
            }
            discoverList.add(generateDiscoverSection(label, R.drawable.ic_heart_red, false, null));
        }

        // Bought counter
        int boughtTimes = product.getBoughtTimes();
        if (boughtTimes > 0) {
            discoverList.add(generateDiscoverSection(String.format(getString(R.string.STRING_PDV_CUSTOMER_QUESTIONS), boughtTimes),
                    R.drawable.ic_box,
                    false,
                    null));
        }

        // Ratings
        int ratingsCount = product.getProductRating().getStarsCount();
        // Rating
        if (ratingsCount > 0) {
            String label;

            if (ratingsCount == 1) {
                label = getString(R.string.STRING_PDV_CUSTOMER_RATING);
            } else {
                label = String.format(getString(R.string.STRING_PDV_CUSTOMER_RATINGS), ratingsCount);
            }

            // The rating tile opens the reviews screen for this product's sku.
            discoverList.add(generateDiscoverSection(label, R.drawable.ic_star_discover, true, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    goToRatingsList(product.getSku());
                }
            }));
        }

        // Questions
        int questions = product.getCustomerQuestionsList().getTotal();

        if (questions > 0) {
            String label;
            if (questions == 1) {
                label = getString(R.string.STRING_PDV_CUSTOMER_QUESTION);
            } else {
                label = String.format(getString(R.string.STRING_PDV_CUSTOMER_QUESTIONS), questions);
            }
            discoverList.add(generateDiscoverSection(label, R.drawable.ico_live_chat, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("qa_update", true);
                    bundle.putParcelable("qa_product_key", product);
                    // The product itself is passed as a Parcelable, so the questions screen gets
                    // the full object, not just its sku.
                    bundle.putBoolean("qa_came_as_portrait", true);

                    ScreenManager
                            .newScreen(FragmentType.QUESTIONS_ANSWERS)
                            .setParameters(bundle)
                            .addToBackstack()
                            .show(getBaseActivity());
                }
            }));
        }

        int childCount = discoverList.size();
        // Both containers are cleared first, so calling this again replaces the tiles instead of
        // adding duplicates.
        mDynamicCenteredView.removeAllViews();
        mDynamicDiscoverContent.removeAllViews();
        for (int i = 0; i < discoverList.size(); i++) {
            // On phones an odd count puts the last tile in the centered row. For 3 tiles, two go
            // into the wrapper and the third is centered; for 4 tiles, all go into the wrapper.
            // Tablets put every tile in the wrapper.
            if (!getBaseActivity().isTablet()) {
                if (i == childCount - 1) {
                    if (childCount % 2 != 0) {
                        // center view
                        mDynamicCenteredView.addView(discoverList.get(i));
                    } else {
                        mDynamicDiscoverContent.addView(discoverList.get(i));

                    }
                } else {
                    mDynamicDiscoverContent.addView(discoverList.get(i));
                }
            } else {
                mDynamicDiscoverContent.addView(discoverList.get(i));
            }
        }

        // With no tiles the section is hidden. Nothing here makes it visible again when a later
        // call adds tiles.
        if (mDynamicCenteredView.getChildCount() == 0 && mDynamicDiscoverContent.getChildCount() == 0) {
            mDiscoverSection.setVisibility(View.GONE);
        }

    }

    /**
     * Inflate and scale section view
     *
     * @param label
     * @param icon
     * @return view child
     */
    protected View generateDiscoverSection(String label, int icon, boolean showButton, View.OnClickListener onClickListener) {

        View view = View.inflate(getBaseActivity(), R.layout.product_detail_discover_item, null);
        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Tile text width is the screen width in pixels divided by the discover_section_scale
        // value. For a 1080 px screen and a scale of 2.5, the text is 432 px wide.
        int displayWidth = metrics.widthPixels;

        TextView label_textview = (TextView) view.findViewById(R.id.section_text);
        TypedValue outValue = new TypedValue();
        // Passing true resolves references, so the dimen is read as a plain float for the division
        // below.
        getResources().getValue(R.dimen.discover_section_scale, outValue, true);

        int scaledX = Math.round(displayWidth / outValue.getFloat());
        label_textview.setLayoutParams(new LinearLayout.LayoutParams(scaledX, ViewGroup.LayoutParams.WRAP_CONTENT));
        label_textview.setText(label);

        // Set icon
        ImageView icon_imageview = (ImageView) view.findViewById(R.id.section_image);
        icon_imageview.setImageDrawable(getResources().getDrawable(icon));

        view.findViewById(R.id.section_button).setVisibility(showButton ? View.VISIBLE : View.GONE);
        // The listener is only attached when the button is shown; with showButton false,
        // onClickListener is ignored and may be null.
        if (showButton) {
            view.findViewById(R.id.section_button).setOnClickListener(onClickListener);
        }

        return view;
    }


    protected void goToRatingsList(String sku) {
        Bundle pRatingBundle = new Bundle();
        pRatingBundle.putString("sku", sku);
        // Opens the reviews screen with only the sku as a parameter. Unlike the questions screen,
        // this call does not use addToBackstack.
        ScreenManager
                .newScreen(FragmentType.PRODUCT_REVIEWS_SCREEN)
                .setParameters(pRatingBundle)
                .show(getBaseActivity());
    }

    /**
     * Supplies the arguments for the ProductInfoViewFragment created in showProductDetailsSection.
     * It is called on every show, so it should build the bundle from the current product.
     */
    protected abstract Bundle getProductDetailsBundle();

    @Override
    protected abstract boolean onErrorEvent(BaseRequest request);

    @Override
    protected abstract void onSuccessEvent(BaseRequest baseRequest);

    protected abstract void onActionButtonClick();

    /**
     * Call the appropriate initializer for the product
     */
    protected abstract void initializeProduct();

}

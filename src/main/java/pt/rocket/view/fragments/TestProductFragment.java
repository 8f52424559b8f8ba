/*
 * Shows one product's detail page inside a parent ProductDetailsViewPagerFragment and loads it in
 * stages. onCreateView fills the header from the argument bundle. Once the page is visible,
 * delayed runnables on the parent adapter's handler inflate the additional-info layout and then
 * send the simples, payments and Q&A requests. The Q&A answer, in onSuccessEvent or onErrorEvent,
 * starts the Mabaya or same-shop product request, and that answer fills the payments, discover,
 * other-items and thumbnail sections. mDetailedProduct, the buyable lists and the wishlist flags
 * are shared by all paths, and logged-out actions hand off to login through
 * RegistrationStepSupport.
 */
package pt.rocket.view.fragments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddWishlistRequest;
import pt.rocket.framework.requests.CustomerRemoveWishlistRequest;
import pt.rocket.framework.requests.GetDetailProductRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.framework.requests.QASeeAllRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.requests.SetRecentlyViewedProductsRequest;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.activities.ProductDetailFullScreenActivity;
import pt.rocket.view.adapters.PDVPaymentsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomNetworkImageView;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.CustomeNotifierTextview;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.components.WrapperLayout;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.database.MabayaProductsTableHelper;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.CustomerQuestionsList;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.PaymentMethod;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.objects.RegistrationStepSupport;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.views.MyAnimationUtils;
import pt.rocket.view.wizards.WizardFragment;

public class TestProductFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Set when a buy or add-to-cart click opens the size picker because no size is chosen yet. The
	 * dialog listener clears it and goes on with addCartOrBuy once a size is picked; a cancel
	 * clears it without buying.
	 */
	private boolean mProceedCheckoutAfter;
	/**
	 * Set by onActionButtonClick when the simples are not loaded yet or the product is not
	 * buyable. A GET_PRODUCT_EVENT_SIMPLES success replays the click; a failure only clears the
	 * flag and the loading overlay.
	 */
	private boolean mExecuteBuyAction = false;

	private LinearLayout mDynamicCenteredView;
	private WrapperLayout mDynamicDiscoverContent;
	private ImageView mFullScreenIcon;
	private View mDiscoverSection;
	private View mOtherProductsContainer;
	private TextView mReviewsCount;
	private View mProductDetailsButton;
	private View mProductDetailsContainer;
	private TextView mProductDetailsOpenButton;
	private View mProductDetailsLoading;
	private TextView mRatingValue;
	protected TextView mRatingsLabel;
	protected TextView mRatingsCount;
	protected TextView mSizesLabel;
	protected View mReviewsCounterContainer;
	
	private CustomTextView mReturnPoliciesText;
	

	protected View mScrollableButtons;
	private View mSizesButton;
	private ViewGroup mOtherItemsCardContainer;
	private CustomTextView mSellerName;
	private RoundedImageView mSellerProfileImage;
	private View mSellerContainerInfo;
	private View mSellerRatingsContainer;
	private RatingBar mSellerRatings;
	private ImageView mSellerBadge;
	private View mSellerBadgeContainer;
	private TextView mSellerBadgeLabel;
	
	/**
	 * Size options and the simples they stand for. Both are built from mDetailedProduct's simples
	 * with quantity above zero, in the same order, so one dialog position indexes both lists.
	 * Rebuild them together whenever the simples change.
	 */
	ArrayList<GenericObject> mBuyableProductsGenericList = new ArrayList<GenericObject>();
	ArrayList<SimpleProduct> mBuyableProducts = new ArrayList<SimpleProduct>();
	/**
	 * Image URLs handed to the full-screen activity; onCreateView fills them from the product's
	 * image list.
	 */
	ArrayList<String> mProductImagesUrl = new ArrayList<String>();

	private View mWishlistButton;
	private View mProductShareButton;
	private CustomTextView mStickyAddCart;
	private View mStickyDivider;
	private CustomTextView mStickyBuyNow;
	private CustomTextView mScrollableAddToCart;
	private CustomTextView mScrollableBuyNow;

	private TextView mOtherProductsTitle;

	private View mShippingCalculatorButton;
	

	private LinearLayout mAdditionalInfoContainer;
	private View mFrameProdAtributtesSection;
	private View mAdditionalInfoView;
	private View mFullShopButton;
	private LinearLayout mPDVStickyButtons;

	private CatalogProduct mCatalogProduct;
	private DetailedProduct mDetailedProduct;
	private Category mCategory;
	private ListView mOtherPaymentMethodsGridView;

	private TextView mProductDiscountPercentage;
	private TextView mProductDetailsCurrPrice;
	private TextView mProductDetailsCurrPriceWithDisc;
	private TextView mProductDetailsOldPrice;
	private ImageView mProductImage;
	private View mProductNoImageView;

	private RatingBar mRatingBar;
	/**
	 * Simple used for cart and checkout, set from the size dialog or picked automatically when
	 * only one buyable simple exists. addToCart reads it without a null check, so it must be set
	 * before any add.
	 */
	private SimpleProduct mCurrentSimpleSelected;
	private ProgressBar mProgressLoader;
	private ProgressBar mSectionLoader;
	/**
	 * Mirrors the pager's visibility hint. It gates the delayed loading in onAttach, the wizard in
	 * onResume, the add-to-wishlist request and the Mabaya visit event.
	 */
	private boolean mFragIsVisible;
    private GenericObject mSimpleSelected;
    private WizardFragment mWizardFragment;

	/**
	 * Index of the thumbnail tapped last, handed to the full-screen activity so it opens on that
	 * picture; 0 is the first image.
	 */
	private int mCurrentImagePosition = 0;

	private boolean mOtherProductsCalled = false;

	private boolean mFromWishlist = false;
	/**
	 * Local in-wishlist flag, seeded from the product in onCreateView and flipped by the wishlist
	 * responses; setWishlistState reads it to choose between add and remove.
	 */
	private boolean mIsInWishlist = false;
	/**
	 * Picks the branch in addCartOrBuy. It is true for the buy-now buttons, which go on to
	 * checkout after a successful add, and false for the add-to-cart buttons.
	 */
	private boolean mBuyNow = false;
	ProductInfoViewFragment mProductInfoViewFragment;

	/**
	 * Other products and their seller from the latest bottom-section response. mIsMabaya records
	 * which request filled them and controls the card title, the background and the full-shop
	 * button.
	 */
	private List<CatalogProduct> mOtherProductsList = new ArrayList<CatalogProduct>();
	private ProductSeller mOtherProductsSeller = new ProductSeller();
	private boolean mIsMabaya = false;

	/**
	 * True while an add or remove wishlist request is in flight. setWishlistState sends no new
	 * request while it is set, and both the success and error handlers clear it.
	 */
	private boolean mIsModifyingWishlist = false;
	/**
	 * Row of thumbnail ImageViews; clicks are matched against its children by view id.
	 */
	private ViewGroup mSmallImagesContainer;
	
	//Optimizations
	private boolean mRecreateLayout = false;
	
	/**
	 * Passes the title string, the action bar items and a boolean flag to BaseFragment.
	 */
	public TestProductFragment(){
		super(R.string.STRING_PRODUCT_DETAILS_FRAGMENT_TITLE,
				EnumSet.of(ActionBarMenuItem.PDV_OVERFLOW,ActionBarMenuItem.SEARCH_SCREEN,ActionBarMenuItem.CART), true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Finishes an ask-seller step started while logged out. createMessageDialog stored the
		// product under "product_key" and set PDV_ASK_SELLER as the special step before opening
		// login. After login the product is restored from either key and the message screen opens.
		// The step is then cleared so it runs only once.
		if (CustomApplication.INSTANCE.isLoggedIn() && 
				CustomApplication.INSTANCE.getRegistrationStepSupport().getSpecialStep() != null && 
				CustomApplication.INSTANCE.getRegistrationStepSupport().getSpecialStep() == RegistrationStepSupport.SPECIAL_STEP.PDV_ASK_SELLER && CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle() != null)
		{
			Bundle nextStepBundle = CustomApplication.INSTANCE.getRegistrationStepSupport().getNextStepBundle();
			if (nextStepBundle.containsKey("product_key"))
			{
				mDetailedProduct = (DetailedProduct) nextStepBundle.getParcelable("product_key");
			}
			else if (nextStepBundle.containsKey("product"))
			{
				mDetailedProduct = (DetailedProduct) nextStepBundle.getParcelable("product");
			}

			createMessageDialog();
			CustomApplication.INSTANCE.getRegistrationStepSupport().setSpecialStep(null);
			this.setHasFABMenuEnabled(false, false);
		}
		
		// The wizard shows only for the visible page and only while the preference flag is true; a
		// missing key counts as true.
		if ( isFragmentUIActive() && mFragIsVisible == true && getBaseActivity().getSharedPreferences("kaymu_prefs", Context.MODE_PRIVATE).getBoolean("product_tips_key_3", true) ){
			
			showWizard();
		}
		getBaseActivity().setTitle(R.string.STRING_PRODUCT_DETAILS_FRAGMENT_TITLE);
	}
	
	/**
	 * Binds the header views and reads the argument bundle. The additional-info section is built
	 * later, from setUserVisibleHint or onAttach. With no arguments, only the inflated view is
	 * returned and the product fields stay as they were.
	 */
	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

		View mView =  inflater.inflate(R.layout.product_detail_page_fragment_layout, container, false);
		mSectionLoader = (ProgressBar) mView.findViewById(R.id.section_loader);
		mProductImage = (ImageView) mView.findViewById(R.id.product_image);
		mFullScreenIcon = (ImageView) mView.findViewById(R.id.full_screen_icon);

		mProductNoImageView = mView.findViewById(R.id.product_no_image_layout);
		mProgressLoader = (ProgressBar) mView.findViewById(R.id.progress_loader);

		mProductDiscountPercentage = (TextView) mView.findViewById(R.id.product_details_discount_percentage_text);

		mProductDetailsName = (TextView) mView.findViewById(R.id.product_details_name);
		mProductDetailsCurrPrice = (TextView) mView.findViewById(R.id.product_details_current_price);
		mProductDetailsCurrPriceWithDisc = (TextView) mView.findViewById(R.id.product_details_current_price_with_discount);
		mRatingBar = (RatingBar) mView.findViewById(R.id.product_rating);
		mRatingValue = (TextView) mView.findViewById(R.id.rating_count);
		mReviewsCount = (TextView) mView.findViewById(R.id.reviews_count);

		mProductDetailsOldPrice = (CustomTextView) mView.findViewById(R.id.product_details_old_price);
		mSmallImagesContainer = (ViewGroup) mView.findViewById(R.id.small_image_container);
		mReviewsCounterContainer = mView.findViewById(R.id.reviews_count_container);

		mAdditionalInfoContainer = (LinearLayout) mView.findViewById(R.id.additional_product_info);

		mPDVStickyButtons = (LinearLayout) mView.findViewById(R.id.pdv_sticky_buttons);
		mStickyAddCart = (CustomTextView) mView.findViewById(R.id.add_to_cart_button_sticky);
		mStickyDivider = mView.findViewById(R.id.sticky_divider);
		mStickyBuyNow = (CustomTextView) mView.findViewById(R.id.buy_now_button_sticky);

		mWishlistButton = mView.findViewById(R.id.pdv_wishlist_button);
		mWishlistButton.setOnClickListener(this);
		mImageWishlist = mView.findViewById(R.id.pdv_wishlist_image_button);
		// The image's enabled state follows the wishlist state: an add success enables it and a
		// remove success disables it. It starts disabled until setWishlistState sets it.
		mImageWishlist.setEnabled(false);

		mProductShareButton = mView.findViewById(R.id.share_button);
		mProductShareButton.setOnClickListener(this);
		mStickyBuyNow.setOnClickListener(this);
		mStickyAddCart.setOnClickListener(this);
		mProductImage.setOnClickListener(mOnImageClickListener);
		mFullScreenIcon.setOnClickListener(this);
		
		Bundle mArgBundle = getArguments();
		if (mArgBundle != null)
		{
			if ( mArgBundle.containsKey("category") ) {
				mCategory = mArgBundle.getParcelable("category");
			}
			
			mCatalogProduct = getArguments().getParcelable("product");

			// Keep an already loaded detailed product instead of overriding it.
			if(mDetailedProduct == null){
				mDetailedProduct = new DetailedProduct(mCatalogProduct);
			}else if (mDetailedProduct.getProductSimples() != null){
				mBuyableProductsGenericList = generateDialogList();
				mBuyableProducts = getBuyableProductsList();
			}
			
			mIsInWishlist = mDetailedProduct.isInWishlist();
			// Arguments attribute to make wishlist after login
			boolean mMakeWishlist = mArgBundle.getBoolean("make_wishlist_request");
			// The flag is removed from the arguments once read, so a later view recreation does
			// not send the wishlist request a second time.
			mArgBundle.remove("make_wishlist_request");
			
			// With the flag true and the user logged in, setWishlistState sends the add or remove
			// request at once if the page is visible; otherwise it only sets the heart's enabled
			// state.
			setWishlistState(mMakeWishlist);
			mProductImagesUrl = mDetailedProduct.getProductImages();

			@SuppressWarnings("unchecked")
			HashMap<String, ProductSeller> sellers = (HashMap<String, ProductSeller>) mArgBundle.getSerializable("seller_list");
			// The seller is looked up in the "seller_list" map by the product's seller screen
			// name; a name missing from the map sets a null seller.
			mDetailedProduct.setProductSeller(sellers.get(mDetailedProduct.getSellerScreenName()));
			
			initProductInfo(mDetailedProduct);

			RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(mDetailedProduct.getFirstImage(), "img_product"), 
					mProductImage, null, mProductNoImageView);
			
			// The sticky buttons depend on the cart and express-checkout settings and on whether
			// the logged-in user sells this product. The scrollable copies may not exist yet, so
			// they are skipped when null.
			showStickyIfBuyable();
		}
		return mView;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Marks the additional-info layout for rebuilding, so the next visible pass in
		// setUserVisibleHint calls setAditionalProductInfoLayout again even when the data is
		// already loaded.
		mRecreateLayout = true;
		
		// The attributes child fragment is removed with state loss allowed. getAttributes then
		// creates a fresh one the next time the panel opens.
		if (mProductInfoViewFragment!=null){
			FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();
			mTransaction.detach(mProductInfoViewFragment);
			mTransaction.remove(mProductInfoViewFragment);
			mTransaction.commitAllowingStateLoss();
			mProductInfoViewFragment = null;
		}
	}
	
	
	/**
	 * Fills the name, price and rating header from a product. When it runs after a size is chosen,
	 * the price shown goes back to the product-wide values from mDetailedProduct.
	 */
	private void initProductInfo(DetailedProduct mProduct)
	{
		mProductDetailsName.setText(mProduct.getName());
		mProductDetailsCurrPrice.setMaxLines(3);
		mProductDetailsCurrPrice.setSingleLine(false);

		setProductPrice(mProduct.getMaxSavingPercentage(), mProduct.getPriceFormatted(), mProduct.getSpecialPriceFormatted());

		ProductRating mProductRating = mProduct.getProductRating();
		// Ratings appear only for a positive star value in a country that does not hide ratings.
		// Otherwise the bar, the value and the review counter are hidden.
		if (null != mProductRating && mProductRating.getStars() > 0 && !CustomApplication.INSTANCE.getCountry().hideRatings() )
		{
			mRatingValue.setVisibility(View.VISIBLE);
			String mRating = getString(R.string.STRING_PDV_RATINGS_VALUE);
			mRating = String.format(mRating, String.valueOf(mProductRating.getStars()));
			mRatingValue.setText(mRating);

			// A count above one uses the plural format string with the count, exactly one uses the
			// singular string, and zero leaves the text as the layout has it.
			if ( mProductRating.getStarsCount() > 1 ) {
				mRating = String.format(getString(R.string.STRING_PDV_RATINGS_BUTTON), mProductRating.getStarsCount());
				mReviewsCount.setText(mRating);
			} else if ( mProductRating.getStarsCount() == 1 ) {
				mReviewsCount.setText(getString(R.string.STRING_PDV_RATING_BUTTON));
			}
			
			mReviewsCount.setOnClickListener(this);
			mRatingBar.setRating(Double.valueOf(mProductRating.getStars()).floatValue());
		}
		else
		{
			mRatingBar.setVisibility(View.GONE);
			mRatingValue.setVisibility(View.GONE);
			if ( this.mReviewsCounterContainer != null ) {
				this.mReviewsCounterContainer.setVisibility(View.GONE);
			}
		}

	}

	private View mImageWishlist;
	private TextView mProductDetailsName;
	/**
	 * Maps each card view to its product for the other-items cards. It is rebuilt on every
	 * setupAditionalProductsView call, and onClick checks it for taps that no id matched.
	 */
	private Map<View, CatalogProduct> mOtherItemsCards;
	private CustomeNotifierTextview mProductDetailsReportItemButton;

	/**
	 * Runs when the parent pager shows or hides this page. Showing it builds or refreshes the
	 * content and starts tracking; hiding it removes the wizard.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){

		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser == true)
		{
			mFragIsVisible = true;
			if (null != this.getBaseActivity())
			{
				ProductDetailsViewPagerFragment parentPager = (ProductDetailsViewPagerFragment) getParentFragment();
				Handler loadImagesHandler = parentPager.getProdDetailsViewPagerAdapter().getLoadImagesHandler();
				
				Handler layoutLoadHandler = parentPager.getProdDetailsViewPagerAdapter().getLoadImagesHandler();
				//LoadingImages
				
				if ( mDetailedProduct != null && mDetailedProduct.getPaymentMethods() != null ) {
					// Data is already loaded here. The additional layout is rebuilt only if the
					// view was recreated or the section loader still shows. The sections are then
					// filled straight from mDetailedProduct, with no new requests.
					if ( mRecreateLayout || mSectionLoader.isShown() ) {
						setAditionalProductInfoLayout();
					}
					setupDynamicViews();
					initProductInfo(mDetailedProduct);
				} else {
					// Both runnables go to the handler returned by getLoadImagesHandler. Layout
					// inflation at 1600 ms runs before the requests at 1850 ms, so the views the
					// responses fill exist before any request is sent.
					layoutLoadHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setAditionalProductInfoLayout();
						}
					}, 1600);
				
					loadImagesHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							setProductAsRecentlyItem();
							getMainInfoSection();
						}
					}, 1850);
					
				}

			}
			
			// Tracking runs in an AsyncTask. trackInformation checks visibility itself and skips a
			// hidden page or a product without a sku.
			BackgroundOperations mTrackings = new BackgroundOperations();
			mTrackings.execute();
		}
		else
		{

			// On hide, the wizard is removed only while the UI is active and the fragment is
			// resumed.
			mFragIsVisible = false;
			if ( isFragmentUIActive() && isResumed() ) {
				detachWizardFragment();
			}
		}
	}
	
	/**
	 * onPause removes a visible wizard; onResume shows it again while the preference flag stays
	 * true.
	 */
	@Override
    public void onPause() {
    	super.onPause();
    	detachWizardFragment();
    }

	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);    	
    	
    	// Covers a page already marked visible before it is attached. The same two delayed steps
    	// are scheduled, with the requests at 1750 ms instead of 1850.
    	if ( mFragIsVisible ) {
			
			ProductDetailsViewPagerFragment parentPager = (ProductDetailsViewPagerFragment) getParentFragment();
    		Handler loadImagesHandler = parentPager.getProdDetailsViewPagerAdapter().getLoadImagesHandler();
    		
    		parentPager.getProdDetailsViewPagerAdapter().getLoadImagesHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
			    	setAditionalProductInfoLayout();
			    }
			}, 1600);
    		
    		loadImagesHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setProductAsRecentlyItem();
					getMainInfoSection();
				}
			}, 1750);
			
		}
    }
	
	/**
	 * Dispatches request results by event type. Most cases update mDetailedProduct and then
	 * refresh the views that depend on it.
	 */
	@Override
	protected void onSuccessEvent(BaseRequest request) {

		switch(request.getEventType()) {
		// Add succeeded. The request lock is released, the in-wishlist flag flips, the like
		// counter rises by one and the catalog copy is marked too. The event is tracked, the
		// loading overlay closes and the parent pager is updated.
		case ADD_ITEMS_TO_WISHLIST_EVENT:
			
			enableButton(mWishlistButton);
			mImageWishlist.setEnabled(true);
			mIsModifyingWishlist = false;
			mIsInWishlist = !mIsInWishlist;
			getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST), false);
			mDetailedProduct.setWishlistCounter(mDetailedProduct.getWishlistCounter()+1);
            mDetailedProduct.setInWishlist(true);

			if ( mCatalogProduct != null ) {
				mCatalogProduct.setInWishlist(true);
			}
			
			Bundle wishlistData = new Bundle();
            wishlistData.putString("pageName", getString(R.string.gtm_wishlist_pdv)); 
            if ( mDetailedProduct != null ) {
            	wishlistData.putString("listingID", mDetailedProduct.getSku());
            	wishlistData.putDouble("value", mDetailedProduct.getSpecialPrice());
            	wishlistData.putParcelable("product_object", mDetailedProduct);
            }
            
            if ( mCategory != null ) {
            	wishlistData.putParcelable("category_object", mCategory);
            }
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST, wishlistData);
			
			getBaseActivity().hideLoading();
			
			updateProductWishlistProduct();
			
			break;

		// Remove succeeded. This mirrors the add case, with the like counter lowered by one and
		// the heart image disabled.
		case REMOVE_ITEM_FROM_WISHLIST_EVENT:
			enableButton(mWishlistButton);
			mImageWishlist.setEnabled(false);
			mIsModifyingWishlist = false;
			
			if ( mDetailedProduct != null ) {
				mDetailedProduct.setWishlistCounter(mDetailedProduct.getWishlistCounter()-1);
            	mDetailedProduct.setInWishlist(false);
				
				if ( mCatalogProduct != null ) {
					mCatalogProduct.setInWishlist(false);
				}
			}
			
			mIsInWishlist = !mIsInWishlist;
			
			Bundle removeWishDataBundle = new Bundle();
			if ( mDetailedProduct != null ) {
				removeWishDataBundle.putString("listingID", mDetailedProduct.getSku());
			}
			removeWishDataBundle.putDouble("value", mDetailedProduct.getSpecialPrice());
            removeWishDataBundle.putString("pageName", getString(R.string.gtm_wishlist_pdv)); 
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST, removeWishDataBundle);
			
            getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_REMOVE_FROM_WISHLIST), false);
			updateProductWishlistProduct();
			break;

		// Same-shop products are used only when more than one comes back, because the current
		// product may be among them and the card loop skips it. Otherwise the section is hidden.
		// setupDynamicViews runs in both cases.
		case GET_PRODUCTS_EVENT:
			GenericCatalogPage sameShopPage = ((SearchRequest) request).getResponse();
			if ( sameShopPage != null && sameShopPage.getProducts().size() > 1) {
				mOtherProductsList = sameShopPage.getProducts();
				mOtherProductsSeller = sameShopPage.getSellerList().get(0);
				mIsMabaya = false;
			} else {
				mOtherProductsContainer.setVisibility(View.GONE);
			}
			setupDynamicViews();
			break;
		// Mabaya result. When it has sellers, its products fill the cards with the sponsored
		// styling; otherwise the same-shop search is requested instead.
		case GET_MABAYA_PRODUCTS:
			GenericCatalogPage catalogPage = ((GetMabayaProducts) request).getResponse();
			if ( catalogPage != null && catalogPage.getProductSellers() != null && !catalogPage.getProductSellers().isEmpty() ) {
				mOtherProductsList = catalogPage.getProducts();
				mOtherProductsSeller = catalogPage.getSellerList().get(0);
				mIsMabaya = true;
				setupDynamicViews();
			} else {
				fetchProductsFromSameShop();
			}
			
			break;
			
		// The Q&A total is stored for the discover section, then the bottom-section product
		// request starts; the request chain from executeRequests continues here.
		case QA_SEE_ALL:
			CustomerQuestionsList mQaList = ((QASeeAllRequest) request).getResponse();
			mDetailedProduct.setCustomerQuestionsList(mQaList);
			getProductsForBottomSection();
			break;
			
		// Only the attributes are copied from the response, then the details child fragment is
		// created and the panel opened.
		case GET_PRODUCT_EVENT_ATTRIBUTTES:
			DetailedProduct attributesResponse = ((GetDetailProductRequest) request).getResponse();
			mDetailedProduct.setAttributes(attributesResponse.getAttributes());
			showProductDetailsSection();

			break;
		// The payment methods and return policy are only stored here; they reach the screen when
		// setupDynamicViews runs later.
		case GET_PRODUCT_EVENT_PAYMENTS:
			DetailedProduct mPayments = ((GetDetailProductRequest) request).getResponse();
			mDetailedProduct.setPaymentMethods(mPayments.getPaymentMethods());
			mDetailedProduct.setReturnPolicy(mPayments.getReturnPolicy());
			break;
		// Storing the simples rebuilds both buyable lists. If a buy click was waiting for them, it
		// is replayed now and the loading overlay closes.
		case GET_PRODUCT_EVENT_SIMPLES:
			DetailedProduct simplesResponse = ((GetDetailProductRequest) request).getResponse();
			mDetailedProduct.setProductSimples(simplesResponse.getProductSimples());

			mBuyableProductsGenericList = generateDialogList();
			mBuyableProducts = getBuyableProductsList();
			
			if ( isFragmentUIActive() ) {
				setSizesButtonVisibility();
			}
			if ( mExecuteBuyAction ) {
				onActionButtonClick();
				mExecuteBuyAction = false;
				getBaseActivity().hideLoading();

			}

			break;
		}

	}
	

	
	/**
	 * Fills the other-item cards from a product list. Mabaya lists get the theme's
	 * mabaya_background_color, the STRING_SPONSORED_PRODUCTS title and no full-shop button. Other
	 * lists get STRING_OTHER_ITEMS and the button.
	 */
	private void setupAditionalProductsView(List<CatalogProduct> otherProducts, ProductSeller seller, boolean isMabaya) {

		mOtherProductsContainer.setVisibility(View.VISIBLE);
		mOtherItemsCards = new HashMap<View, CatalogProduct>();
		
		if ( isMabaya ) {
			TypedValue mTypedValue = new TypedValue();
			getBaseActivity().getTheme().resolveAttribute(R.attr.mabaya_background_color, mTypedValue, true);
			mOtherProductsContainer.setBackgroundColor(mTypedValue.data);
			
			mOtherProductsTitle.setText(getResources().getString(R.string.STRING_SPONSORED_PRODUCTS));
			mFullShopButton.setVisibility(View.GONE);
		} else {
			mOtherProductsTitle.setText(getResources().getString(R.string.STRING_OTHER_ITEMS));
			mFullShopButton.setVisibility(View.VISIBLE);
		}
		
		// count walks the card views and i walks the products. Example with three cards and
		// products [A, current, B, C], not sponsored: A fills card 0, the current product is
		// skipped, and B and C fill cards 1 and 2. Cards past the last product keep their earlier
		// visibility.
		int count = 0;
		int i = 0;
		while ( count < mOtherItemsCardContainer.getChildCount() && i < otherProducts.size() )	{

			// Outside sponsored products, the current product is skipped.
			if ( otherProducts.get(i).getSku().equalsIgnoreCase(mDetailedProduct.getSku()) && !isMabaya) {
				
			} else {
				mOtherItemsCardContainer.getChildAt(count).setVisibility(View.VISIBLE);
				setOtherItemCardWithProd(otherProducts.get(i), mOtherItemsCardContainer.getChildAt(count), seller);
				count++;
			}		

			i++;
		}
		
		
	}

	
	/**
	 * Binds one product to a card and records the pairing in mOtherItemsCards, which onClick uses
	 * to open the tapped product. mOtherItemsCards must already exist, which
	 * setupAditionalProductsView ensures.
	 */
	private void setOtherItemCardWithProd(CatalogProduct mProduct, View prodView, ProductSeller productSeller){

		mOtherItemsCards.put(prodView, mProduct);

		CustomTextView mCatalogProductPriceProm = (CustomTextView) prodView.findViewById(R.id.catalog_product_price_with_discount);
		CustomTextView mCatalogProductPrice = (CustomTextView) prodView.findViewById(R.id.catalog_product_price);
		TextView mCatalogProductName = (TextView) prodView.findViewById(R.id.catalog_product_name);
		CustomNetworkImageView mCatalogProductImage = (CustomNetworkImageView) prodView.findViewById(R.id.catalog_product_image);
		View discountContainer = prodView.findViewById(R.id.discount_container);
		TextView mDiscountPercentage =  ( TextView )prodView.findViewById(R.id.discount_percentage);
		
		RatingBar ratingBar = (RatingBar) prodView.findViewById(R.id.product_rating);
		RatingBar ratingBarEmpty = (RatingBar) prodView.findViewById(R.id.product_rating_empty);
		TextView ratingCountTextView = (TextView) prodView.findViewById(R.id.rating_count);
		
		View mabayaHeader = prodView.findViewById(R.id.mabaya_header);
		
		View mPercentContainer = prodView.findViewById(R.id.discount_container);
		
		mCatalogProductImage.setDefaultImageResId(R.drawable.img_placeholder);
		mCatalogProductImage.setErrorImageResId(R.drawable.img_placeholder);
		
		if (mProduct != null && mProduct.getProductImages() != null && !mProduct.getProductImages().isEmpty() && mProduct.getProductImages().get(0) != null ) 
		{
			mCatalogProductImage.setImageUrl(
					ImageResolutionHelper.getCompleteImageUrlForId(mProduct.getProductImages().get(0), "img_catalog"), RocketImageLoader.instance.getImageLoader(), prodView.findViewById(R.id.catalog_loading_progress));
		}
		
		if (mProduct != null && mProduct.hasDiscount())
		{
			// On RTL devices below JELLY_BEAN_MR1, the minus sign goes after the percentage
			// instead of before it.
			if(CustomApplication.INSTANCE.isRTL() && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mDiscountPercentage.setText(CurrencyFormatter.formatPercentage(mProduct.getMaxSavingPercentage()) + "-");
			} else {
				mDiscountPercentage.setText("-" + CurrencyFormatter.formatPercentage(mProduct.getMaxSavingPercentage()));
			}
			
			if ( CustomApplication.INSTANCE.getCountry().isBlackFridayActive() ) {
				discountContainer.setVisibility(View.VISIBLE);
			}
			mCatalogProductPriceProm.setText(mProduct.getSpecialPriceFormatted());
			mCatalogProductPriceProm.setVisibility(View.VISIBLE);
			
			mDiscountPercentage.setVisibility(View.VISIBLE);
			mCatalogProductPrice.setVisibility(View.GONE);
			mCatalogProductName.setVisibility(View.VISIBLE);
			mCatalogProductName.setText(mProduct.getName());
		}
		else
		{	
			mPercentContainer.setVisibility(View.GONE);
			mCatalogProductName.setVisibility(View.VISIBLE);
			mCatalogProductPrice.setText(mProduct.getSpecialPriceFormatted());
			mCatalogProductPrice.setVisibility(View.VISIBLE);
			mCatalogProductPriceProm.setVisibility(View.GONE);
			mCatalogProductName.setText(mProduct.getName());
		}
		
		mPercentContainer.setVisibility(View.GONE);
		
		// A positive star value shows the filled bar and the number; zero shows the empty bar
		// instead.
		if ( mProduct.getProductRating().getStars() > 0 ) {
			ratingCountTextView.setText(String.valueOf(mProduct.getProductRating().getStars()));
			ratingBar.setRating(Double.valueOf(mProduct.getProductRating().getStars()).floatValue());
			ratingCountTextView.setVisibility(View.VISIBLE);
			ratingBar.setVisibility(View.VISIBLE);
			ratingBarEmpty.setVisibility(View.GONE);
		} else {
			ratingBar.setVisibility(View.GONE);
			ratingCountTextView.setVisibility(View.GONE);
			ratingBarEmpty.setVisibility(View.VISIBLE);
		}
		
		// Non-empty Mabaya ad info shows the card's header; onClick uses the same test to send the
		// click tracking.
		if ( !mProduct.getMabayaAdInfo().isEmpty() ) {
			mabayaHeader.setVisibility(View.VISIBLE);
		}
		
		// The response's seller is attached to the product before the product can be passed on to
		// its own detail page.
		mProduct.setProductSeller(productSeller);
		
		prodView.setOnClickListener(this);
		
		
	}
	
	/**
	 * Handles three dialog types: the size picker (DIALOG_SEARCHABLE_LIST), a generic list that
	 * returns a simple or a cancel, and the message dialog with a checkbox.
	 */
	private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener()
	{
		@Override
		public void onDialogItemSelected( final DialogGenericFragment.DialogType type, final Object selectedItem, final int position)
		{
			if (DialogGenericFragment.DialogType.DIALOG_GENERIC == type)
			{
				if (selectedItem instanceof DialogGenericFragment.DialogType && selectedItem == DialogGenericFragment.DialogType.DIALOG_CANCELED)
				{
					mProceedCheckoutAfter = false;
				}

				if (selectedItem instanceof SimpleProduct)
				{
					mCurrentSimpleSelected = (SimpleProduct) selectedItem;
					initProductInfo(mDetailedProduct);
					if (mProceedCheckoutAfter)
					{
						mProceedCheckoutAfter = false;
						addCartOrBuy();
					}
				}

			}else if (DialogGenericFragment.DialogType.DIALOG_MESSAGE_WITH_CHECKBOX == type){
				
				// Position 1 sends nothing. Positions 0 and 2 send the message, with is_public "0"
				// for position 2 and "1" otherwise. The soft keyboard is hidden in every case.
				if (position == 0 || position > 1) {
					Bundle data = new Bundle();
					ContentValues formData = new ContentValues();
					formData.put("MessageForm[sku]", mDetailedProduct.getSku());
					formData.put("MessageForm[text]", (String) selectedItem);
					formData.put("MessageForm[type]", "ask_seller_about_product");

					formData.put("MessageForm[is_public]", (position==2?"0":"1" ));
					data.putParcelable("form_data", formData);
					RequestManager.newRequest(new MessageSendRequest()).setParameters(data).setCallback(mResponseCallback).execute();
					getBaseActivity().showLoading(false, false);
				}
				getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
			}else if (DialogGenericFragment.DialogType.DIALOG_SEARCHABLE_LIST == type)
			{
				// One position indexes both lists, which works because generateDialogList and
				// getBuyableProductsList share the same filter and order. The size label and the
				// price switch to the chosen simple.
				mSimpleSelected = mBuyableProductsGenericList.get(position);
				mCurrentSimpleSelected = mBuyableProducts.get(position);
				mSizesLabel.setText(mCurrentSimpleSelected.getSize());
				setProductPrice(mCurrentSimpleSelected.getMaxSavingPercentage(), mCurrentSimpleSelected.getPriceFormatted(), mCurrentSimpleSelected.getSpecialPriceFormatted());
				if (mProceedCheckoutAfter)
				{
					mProceedCheckoutAfter = false;
					addCartOrBuy();
				}
			}
		}

	};

	/**
	 * A tap on the main image opens the full-screen gallery; a tap on a thumbnail makes it the
	 * main picture.
	 */
	private final View.OnClickListener mOnImageClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View view)
		{
			if (R.id.product_image == view.getId())
			{
				Bundle data = new Bundle();
				data.putString("category", "productDetail_");
				data.putString("action", "FullImage");
				data.putString("label", "Click");
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.PRODUCT_FULL_IMAGE, data);
				
				mManualToolbarHandeling = true;
				
				TestProductFragment.this.startActivity(getFullScreenImageIntent());
				return;
			}
			// Every thumbnail is reset to the plain border before the tapped one gets the themed
			// border, so only one looks selected.
			if (isSmallImageView(view))
			{
				deselectSmallImages();
			
				TypedValue outValue = new TypedValue();
	            getBaseActivity().getTheme().resolveAttribute(R.attr.pdv_border_small_images, outValue, true);
	            
				view.setBackgroundResource(outValue.resourceId);
				mProductImage.setImageDrawable(((ImageView) view).getDrawable());
				// Reads the image id that requestSmallProductImages stored under the view's own
				// id; the position tag feeds the full-screen gallery.
				String mImageId = (String) view.getTag(view.getId());
				mCurrentImagePosition = (Integer) view.getTag(R.id.image_position);
				boolean shouldLoadFromFile = false;
				// An id containing either data-folder fragment is loaded as a device file with the
				// file flag. Any other id is expanded to a full URL at the img_product size.
				if ( mImageId.contains("data/data") || mImageId.contains("data/user") ) {
					shouldLoadFromFile = true;
				}
				if ( shouldLoadFromFile ) {
					RocketImageLoader.getInstance().loadImage(mImageId, true, mProductImage, null, false);
				} else {
					RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(mImageId, "img_product"), mProductImage, null,
							null);
				}
			}
		}
	};

	private void initPaymentsSection(){
		displayOtherPaymentsGridLayout(mDetailedProduct.getPaymentMethods());
		displayReturnPolicy();
	}

	/**
	 * The list height is one item dimension per payment method. Example: three methods with a 40
	 * px dimension give 120 px; an empty list gives a height of 0.
	 */
	private void displayOtherPaymentsGridLayout(ArrayList<PaymentMethod> payments)
	{
		android.view.ViewGroup.LayoutParams params = mOtherPaymentMethodsGridView.getLayoutParams();
		params.height = (int) getResources().getDimension(R.dimen.product_details_payment_images) * payments.size();
		mOtherPaymentMethodsGridView.setLayoutParams(params);

		PDVPaymentsAdapter adapter = new PDVPaymentsAdapter(getBaseActivity().getApplicationContext(), payments, null);
		mOtherPaymentMethodsGridView.setAdapter(adapter);

	}

	/**
	 * The policy text shows only when a policy with non-empty text exists; otherwise the view
	 * keeps its layout visibility.
	 */
	private void displayReturnPolicy()
	{
		if( mDetailedProduct.getReturnPolicy() != null && mDetailedProduct.getReturnPolicy().getPolicyText() != null && !mDetailedProduct.getReturnPolicy().getPolicyText().isEmpty()) {
			displayReturnPolicyText(mDetailedProduct.getReturnPolicy().getPolicyText());
		}
	}
	
	protected void displayReturnPolicyText(String text){
		this.mReturnPoliciesText.setVisibility(View.VISIBLE);
		this.mReturnPoliciesText.setText(text);
	}
	/**
	 * Always returns true. The second switch runs only when the activity's handleErrorResponse
	 * returns false.
	 */
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		Bundle responseBundle = request.getResponseBundle();
		@SuppressWarnings("unchecked")
		HashMap<String, List<String>> errorMessages = (HashMap<String, List<String>>) responseBundle.getSerializable("responseerrormessage");
		// A failed attributes or simples request ends its loading state even when the activity
		// handled the error, so the user can try again.
		switch (request.getEventType())
		{
		case GET_PRODUCT_EVENT_ATTRIBUTTES:
			setSectionVisibility(0, View.GONE);
			break;
		case GET_PRODUCT_EVENT_SIMPLES:
			if ( mExecuteBuyAction ) {
				mExecuteBuyAction = false;
				getBaseActivity().hideLoading();
			}
			break;
		default:
			break;
		}
		if (!getBaseActivity().handleErrorResponse(responseBundle)) {
			
			switch (request.getEventType())
			{
			// An ITEM_ALREADY_IN_WISHLIST error is applied like a successful add, without the
			// tracking or the counter change. Any other error text, except the product-owner code,
			// shows the generic error. The product-owner code, or no error list at all, shows the
			// failed-add message.
			case ADD_ITEMS_TO_WISHLIST_EVENT:
				mIsModifyingWishlist = false;

				// condition already in wishlist
				if (null != errorMessages && null != errorMessages.get("error") && errorMessages.get("error").contains("ITEM_ALREADY_IN_WISHLIST")){
					enableButton(mWishlistButton);
					mImageWishlist.setEnabled(true);
					mIsModifyingWishlist = false;
					mIsInWishlist = !mIsInWishlist;
					mDetailedProduct.setInWishlist(true);
					if(mCatalogProduct != null) mCatalogProduct.setInWishlist(true);
					
					updateProductWishlistProduct();
					
					break;

				}

				// error message
				if ( null != errorMessages && null != errorMessages.get("error") && !errorMessages.get("error").contains("CUSTOMER_WISHLIST_ITEM_ADD_FAILURE_PRODUCT_OWNER") )
				{
					getBaseActivity().showGenericError(responseBundle);
					enableButton(mWishlistButton);
					mImageWishlist.setEnabled(false);
				}
				else
				{

					getBaseActivity().displayInformationMessage(getString(R.string.STRING_FAILED_ADD_TO_WISHLIST), true);
					mIsInWishlist = false;
					enableButton(mWishlistButton);
				}

				break;
			// A failed remove leaves the product in the wishlist: the flag is set to true and the
			// image is enabled again.
			case REMOVE_ITEM_FROM_WISHLIST_EVENT:
				mIsModifyingWishlist = false;
				mIsInWishlist = true;
				enableButton(mWishlistButton);
				mImageWishlist.setEnabled(true);

				getBaseActivity().displayInformationMessage(getString(R.string.STRING_FAILED_REMOVE_FROM_WISHLIST), true);
				break;
			// An empty question list is stored so the chain still goes on to the bottom-section
			// products.
			case QA_SEE_ALL:
				CustomerQuestionsList mQaList = new CustomerQuestionsList();
				mDetailedProduct.setCustomerQuestionsList(mQaList);
				getProductsForBottomSection();
				break;
			}
		}

		return true;

	}


	/**
	 * True only for a logged-in user whose seller screen name matches the product seller's,
	 * ignoring case. Any null along the way gives false.
	 */
	public boolean productBelongsToCurrentUser()
	{
		return !(mDetailedProduct == null || CustomApplication.CUSTOMER == null || CustomApplication.CUSTOMER.getSeller() == null || mDetailedProduct.getSeller() == null || mDetailedProduct.getSeller().getScreenName() == null || !mDetailedProduct.getSeller().getScreenName().equalsIgnoreCase(CustomApplication.CUSTOMER.getSeller().getScreenName())) && CustomApplication.INSTANCE.isLoggedIn();
	}

	/**
	 * Puts a new details child fragment holding the product into the attributes frame, then opens
	 * the panel. Nothing happens while the UI is not active.
	 */
	protected void showProductDetailsSection(){
		
		if (isFragmentUIActive() ) {
			FragmentTransaction mTransaction = getChildFragmentManager().beginTransaction();
			mProductInfoViewFragment = new ProductInfoViewFragment();
			Bundle mInfoBundle = getProductDetailsBundle();
			mProductInfoViewFragment.setArguments(mInfoBundle);
			
			mTransaction.replace(mFrameProdAtributtesSection.getId(), mProductInfoViewFragment);
			mTransaction.commit();
			
			setSectionVisibility(0, View.VISIBLE);
		}		
		
	}
	
	
	protected Bundle getProductDetailsBundle(){

		Bundle mBundle = new Bundle();
		
		mBundle.putParcelable("product", mDetailedProduct);
		return mBundle;
	}
	

	/**
	 * Inflates the additional-info layout, rebinds every view field in it, then fills the seller
	 * section and the buttons. Each call inflates a fresh view, which is added only while the
	 * container is empty.
	 */
	private void setAditionalProductInfoLayout(){

		this.mAdditionalInfoView = View.inflate(getBaseActivity(), R.layout.product_detail_page_additonal_info, null);
		mSellerName = (CustomTextView) mAdditionalInfoView.findViewById(R.id.product_details_seller_name);
		mSellerBadgeContainer = mAdditionalInfoView.findViewById(R.id.seller_badge_container);
		mSellerBadge = (ImageView) mAdditionalInfoView.findViewById(R.id.seller_badge);
		mSellerBadgeLabel = (TextView) mAdditionalInfoView.findViewById(R.id.seller_badge_label);
		mSellerProfileImage = (RoundedImageView) mAdditionalInfoView.findViewById(R.id.pdv_seller_avatar);
		mSellerRatings = (RatingBar) mAdditionalInfoView.findViewById(R.id.product_details_seller_rating_stars);
		mSizesButton = mAdditionalInfoView.findViewById(R.id.sizes_section);
		mRatingsLabel = (TextView) mAdditionalInfoView.findViewById(R.id.rating_value_label);
		mRatingsCount = (TextView) mAdditionalInfoView.findViewById(R.id.ratings_count);
		this.mReviewsCounterContainer = mAdditionalInfoView.findViewById(R.id.reviews_count_container);

		mProductDetailsButton = mAdditionalInfoView.findViewById(R.id.pdv_product_details_button_container);
		mProductDetailsLoading = mAdditionalInfoView.findViewById(R.id.pdv_product_details_button_loading);
		mProductDetailsContainer = mAdditionalInfoView.findViewById(R.id.pdv_product_details_container);
		mProductDetailsOpenButton = (TextView) mAdditionalInfoView.findViewById(R.id.pdv_product_details_button);

		mShippingCalculatorButton = mAdditionalInfoView.findViewById(R.id.shipping_calc_button);

		mOtherPaymentMethodsGridView = (ListView) mAdditionalInfoView.findViewById(R.id.pdv_other_payment_info_grid);
		mReturnPoliciesText = (CustomTextView) mAdditionalInfoView. findViewById(R.id.pdv_return_policy_text);

		mFrameProdAtributtesSection = mAdditionalInfoView.findViewById(R.id.pdv_product_details_fragment);

		mSizesLabel = (TextView) mAdditionalInfoView.findViewById(R.id.selection_text);
        
		mDynamicDiscoverContent = (WrapperLayout) mAdditionalInfoView.findViewById(R.id.dynamic_content);
		mDynamicCenteredView = (LinearLayout) mAdditionalInfoView.findViewById(R.id.centered_dynamic_view);

		mDiscoverSection = mAdditionalInfoView.findViewById(R.id.pdv_discover_section);
		mSellerRatingsContainer = mAdditionalInfoView.findViewById(R.id.ratings_container);

		mOtherProductsContainer = mAdditionalInfoView.findViewById(R.id.pdv_other_items_container);
		mOtherProductsTitle = (TextView) mAdditionalInfoView.findViewById(R.id.other_products_title);

		mOtherItemsCardContainer = (ViewGroup) mAdditionalInfoView.findViewById(R.id.pdv_other_items_card_container);
		mFullShopButton = mAdditionalInfoView.findViewById(R.id.pdv_full_shop_button);

		mSellerContainerInfo = mAdditionalInfoView.findViewById(R.id.product_details_seller_container);

		mProductDetailsReportItemButton = (CustomeNotifierTextview) mAdditionalInfoView.findViewById(R.id.product_details_report_item_button);

		mProductDetailsReportItemButton.setOnClickListener(this);

        
        mScrollableAddToCart = (CustomTextView) mAdditionalInfoView.findViewById(R.id.add_to_cart_button);
        mScrollableBuyNow = (CustomTextView) mAdditionalInfoView.findViewById(R.id.buy_now_button);
        
    	mScrollableButtons = mAdditionalInfoView.findViewById(R.id.scrollable_sticky_button);
    	mAdditionalInfoView.findViewById(R.id.sticky_ask_seller_button).setOnClickListener(TestProductFragment.this);
    	mScrollableBuyNow.setOnClickListener(this);
		mScrollableAddToCart.setOnClickListener(this);
		
		mSellerContainerInfo.setOnClickListener(this);
		// The sticky and scrollable buttons swap as the report button enters and leaves the
		// screen. Entering hides the sticky row and shows the copy in the layout; leaving calls
		// showStickyIfBuyable. The product's own seller sees neither.
		mProductDetailsReportItemButton.setInViewportListener(new CustomeNotifierTextview.InViewportListener() {

			@Override
			public void onViewportExit(CustomeNotifierTextview view) {
				
				showStickyIfBuyable();
			}

			@Override
			public void onViewportEnter(CustomeNotifierTextview view) {
				if ( !productBelongsToCurrentUser()) {
					mPDVStickyButtons.setVisibility(View.GONE);
					mScrollableButtons.setVisibility(View.VISIBLE);
				}
				
			}
		});
		mFullShopButton.setOnClickListener(this);
		mSizesButton.setOnClickListener(this);
        mShippingCalculatorButton.setOnClickListener(this);
		mProductDetailsOpenButton.setOnClickListener(this);
		
		if ( mAdditionalInfoContainer.getChildCount() == 0)
			mAdditionalInfoContainer.addView(mAdditionalInfoView);

		// Hiding the section loader also makes the isShown test in setUserVisibleHint false, so a
		// later visible pass does not rebuild the layout unless mRecreateLayout is set.
		mSectionLoader.setVisibility(View.GONE);
		initSellerSection();
		
		showStickyIfBuyable();
		setSizesButtonVisibility();
		
		mRecreateLayout = false;
	}
	
	/**
	 * There are three cases when the user is not the seller. With the cart on and express checkout
	 * off, only add-to-cart shows, using the selector_orange_button_background_color drawable and
	 * white text. With both on, both buttons and the divider show. With the cart off, only buy-now
	 * shows. The scrollable copies follow when they exist.
	 */
	private void showStickyIfBuyable() {
		
		if (!productBelongsToCurrentUser())
		{
				mPDVStickyButtons.setVisibility(View.VISIBLE);
				
				if ( CustomApplication.INSTANCE.isCartEnabled() && !CustomApplication.INSTANCE.getCountry().isExpressCheckoutEnabled()) {
					
					mStickyAddCart.setVisibility(View.VISIBLE);
					mStickyAddCart.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_orange_button_background_color));
					mStickyAddCart.setTextColor(Color.WHITE);
					
					if ( mScrollableAddToCart != null ) {
						mScrollableAddToCart.setVisibility(View.VISIBLE);
						mScrollableAddToCart.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_orange_button_background_color));
						mScrollableAddToCart.setTextColor(Color.WHITE);
						mScrollableBuyNow.setVisibility(View.GONE);
					}
					
					mStickyBuyNow.setVisibility(View.GONE);
							
					mStickyDivider.setVisibility(View.GONE);
					
				} else if ( CustomApplication.INSTANCE.isCartEnabled() && CustomApplication.INSTANCE.getCountry().isExpressCheckoutEnabled() ) {
					mStickyAddCart.setVisibility(View.VISIBLE);
					mStickyBuyNow.setVisibility(View.VISIBLE);
					mStickyDivider.setVisibility(View.VISIBLE);
					
					if ( mScrollableAddToCart != null ) {
						mScrollableAddToCart.setVisibility(View.VISIBLE);
						mScrollableBuyNow.setVisibility(View.VISIBLE);
					}
					
				} else if (!CustomApplication.INSTANCE.isCartEnabled() ) {
					mStickyAddCart.setVisibility(View.GONE);
					mStickyBuyNow.setVisibility(View.VISIBLE);
					mStickyDivider.setVisibility(View.GONE);
					
					if ( mScrollableAddToCart != null ) {
						mScrollableAddToCart.setVisibility(View.GONE);
						mScrollableBuyNow.setVisibility(View.VISIBLE);
					}
				}
				

		}
		else
		{
			if ( mScrollableButtons != null )
				mScrollableButtons.setVisibility(View.GONE);
       	 	mPDVStickyButtons.setVisibility(View.GONE);
		}
		
		
	}

	/**
	 * Fills everything that needs loaded data: payments, return policy, discover counts,
	 * other-item cards when the list is non-empty, and thumbnails. setAditionalProductInfoLayout
	 * must have run first, since these views come from its layout.
	 */
	private void setupDynamicViews(){

		initPaymentsSection();
		setupDiscoverLayout();
		
		if ( !this.mOtherProductsList.isEmpty() ) {
			setupAditionalProductsView(mOtherProductsList, mOtherProductsSeller, mIsMabaya);
		}
		
		requestSmallProductImages();

	}
	

	
	/**
	 * Fills the seller name, avatar, rating and badge. A seller with zero ratings gets the name
	 * color 0xFF747474. Without a product or a seller, nothing changes.
	 */
	private void initSellerSection(){

		if(mDetailedProduct != null){

			ProductSeller seller = mDetailedProduct.getSeller();
			if ( seller != null) {
				if ( null != seller.getScreenName() ) {
					mSellerName.setText(seller.getScreenName());

					if ( seller.getRatingsCount() == 0 ) {
						mSellerName.setTextColor(0xFF747474);
					}
					RocketImageLoader.getInstance().loadImage(seller.getSellerProfileImage(), mSellerProfileImage);
					mSellerProfileImage.hasStroke(true);
				}
				// Fraction rounded to one decimal; from half a star on, the bar shows the next full star
				double rating = seller.getRatingStars();
				// Worked examples: 3.46 has fraction 0.46, which rounds to 0.5, giving label 3.5
				// and 4 bar stars. 4.94 gives 0.9, label 4.9 and 5 stars. 4.96 rounds its fraction
				// to 1.0, giving label 5.0 and 5 stars. A rating of 0 hides the ratings container.
				double decimalRating = rating % 1;
				double rounded = Math.round(decimalRating * 10) / 10.0 ;
				double ratingResult = (int) rating;
				ratingResult += rounded;
				double roundedStars = (int) rating + 0.0;
				if (rounded >= 0.5){
					roundedStars += 1.0;
				}

				mSellerRatings.setRating((float)roundedStars);
	
				if (ratingResult > 0 && !CustomApplication.INSTANCE.getCountry().hideRatings()) {
					mSellerRatings.setVisibility(View.VISIBLE);
					// The pattern uses '.' as separator whatever the device locale, so
					// Double.valueOf can parse the text back. Example: 3.5 shows "3.5", and 5.0
					// formats as "5" but shows "5.0" after String.valueOf.
					DecimalFormatSymbols customSymbol = new DecimalFormatSymbols(Locale.GERMAN);
					customSymbol.setDecimalSeparator('.');
					DecimalFormat df = new DecimalFormat("#.#", customSymbol);
					String finalString = df.format(ratingResult);
					double finalRatingValue = Double.valueOf(finalString);
					
					mRatingsLabel.setText(String.format(getString(R.string.STRING_PDV_RATINGS_VALUE), String.valueOf(finalRatingValue)));
										
					// Exactly one rating uses the singular format; any other count uses the plural
					// one.
					if ( seller.getRatingsCount() == 1 ) {
						mRatingsCount.setText(String.format(getString(R.string.STRING_SELLER_RATING), seller.getRatingsCount()));
					} else {
						mRatingsCount.setText(String.format(getString(R.string.STRING_SELLER_RATINGS), seller.getRatingsCount()));
					}
					
				} else {
					mSellerRatingsContainer.setVisibility(View.GONE);
				}
				
				//SellerBadge
				
				if ( seller.isCertified() ) {
					// Certified takes precedence over trusted; a seller with neither loses the
					// badge container.
					mSellerBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_certified_seller));
					mSellerBadgeLabel.setText(getString(R.string.STRING_PDV_CERTIFIED_LABEL));
				} else if ( seller.isTrusted() ) {
					mSellerBadge.setImageDrawable(getResources().getDrawable(R.drawable.ic_trusted_seller));
					mSellerBadgeLabel.setText(getString(R.string.STRING_PRODUCT_DETAILS_SELLER_TRUSTED_LABEL));
				} else {
					mSellerBadgeContainer.setVisibility(View.GONE);
				}
				
			}
		}
		
		


	}

	private void getMainInfoSection(){

		executeRequests();
	}

	/**
	 * Builds the form data for a GetDetailProductRequest section request: the product sku and
	 * "sections[index]" set to the section name, such as "simples", "payments" or "attributes".
	 * Without a product, only the section is sent.
	 */
	private Bundle genBundleForProdDetailSection(String section)
	{

		Bundle b = new Bundle();
		ContentValues formData = new ContentValues();
		if ( mDetailedProduct != null ) {
			
			formData.put("sku", mDetailedProduct.getSku());
		}

		formData.put("sections[index]", section);
		b.putParcelable("form_data", formData);
		return b;
	}


	/**
	 * Builds up to four discover rows: likes, purchases, ratings and questions, each only for a
	 * positive count. Only the ratings and questions rows are clickable.
	 */
	protected void setupDiscoverLayout(){

		ArrayList<View> addedSections = new ArrayList<View>();

		int likesCount = mDetailedProduct.getWishlistCounter();

		if ( likesCount > 0 ) {
			String likesLabel;
			if ( likesCount == 1 ) {
				likesLabel = getString(R.string.STRING_PDV_LIKE);
			} else {
				likesLabel = String.format(getString(R.string.STRING_PDV_LIKES), likesCount);
			}

			View likesSection = generateDiscoverSection(likesLabel, R.drawable.ic_heart_red, false, null);
			addedSections.add(likesSection);
		}

		int boughtTimes = mDetailedProduct.getBoughtTimes();

		if ( boughtTimes > 0 ) {
			String purchesesString = String.format(getString(R.string.STRING_PDV_CUSTOMER_QUESTIONS), boughtTimes);

			View purchesesSection = generateDiscoverSection(purchesesString, R.drawable.ic_box, false, null);
			addedSections.add(purchesesSection);
		}

		int ratingsCount = mDetailedProduct.getProductRating().getStarsCount();

		if ( ratingsCount > 0 ) {
			String ratingsString;
			if ( ratingsCount == 1 ) {
				ratingsString = getString(R.string.STRING_PDV_CUSTOMER_RATING);
			} else {
				ratingsString = String.format(getString(R.string.STRING_PDV_CUSTOMER_RATINGS), ratingsCount);
			}
			
			
			View ratingSection = generateDiscoverSection(ratingsString, R.drawable.ic_star_discover, true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goToRatingsList(mDetailedProduct.getSku());
				}
			});
			addedSections.add(ratingSection);
		}

		if ( mDetailedProduct.getCustomerQuestionsList() != null ) {
			int total = mDetailedProduct.getCustomerQuestionsList().getTotal();

			if ( total > 0 ) {
				String questionsString;
				
				if ( total == 1 ) {
					questionsString = getString(R.string.STRING_PDV_CUSTOMER_QUESTION);
				} else {
					questionsString = String.format(getString(R.string.STRING_PDV_CUSTOMER_QUESTIONS), total);
				}
				

				View askSection = generateDiscoverSection(questionsString, R.drawable.ico_live_chat, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						b.putBoolean("qa_update", true);
						b.putParcelable("qa_product_key", mDetailedProduct);
						b.putBoolean("qa_came_as_portrait", true);
						
						ScreenManager.newScreen(FragmentType.QUESTIONS_ANSWERS).setParameters(b).addToBackstack().show(getBaseActivity());
					}
				});
				addedSections.add(askSection);
			}
		}
		
		//Adding them now
		int arrayCount = addedSections.size();
		mDynamicDiscoverContent.removeAllViews();
		mDynamicCenteredView.removeAllViews();
		
		for (int i = 0; i < addedSections.size(); i++){

			// On phones, an odd row count puts the last row in the centered view. Example: three
			// rows put two in the wrapper and one in the centered view; four rows all go to the
			// wrapper. Tablets put every row in the wrapper.
			if (getBaseActivity().isTablet() == false){

				if (i == (arrayCount -1)   ) {

					if (arrayCount % 2 != 0) {
						mDynamicCenteredView.addView(addedSections.get(i));
					} else {
						mDynamicDiscoverContent.addView(addedSections.get(i));
					}
				} else {
					mDynamicDiscoverContent.addView(addedSections.get(i));
				} 
			} else {
				mDynamicDiscoverContent.addView(addedSections.get(i));
			} 
		}
		
		// With no rows at all, the whole discover section is hidden.
		if ( mDynamicCenteredView.getChildCount() == 0 && mDynamicDiscoverContent.getChildCount() == 0 ) {
			mDiscoverSection.setVisibility(View.GONE);
		}

	}

	/**
	 * Inflates one discover row. The text width is the screen width divided by the
	 * discover_section_scale value, so a 1080 px screen with a scale of 2.5 gives 432 px. The row
	 * button shows and gets the listener only when isClickable is true.
	 */
	protected View generateDiscoverSection(String label, int icon, boolean isClickable, View.OnClickListener listener){

		View v = View.inflate(getBaseActivity(), R.layout.product_detail_discover_item, null);
		DisplayMetrics dm = new DisplayMetrics();
		getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		TextView sectionText = (TextView) v.findViewById(R.id.section_text);

		TypedValue tv = new TypedValue();
		getResources().getValue(R.dimen.discover_section_scale, tv, true);
		float scale = tv.getFloat();
		int dynWidth = Math.round(width/scale);
		sectionText.setLayoutParams(new LinearLayout.LayoutParams(dynWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		sectionText.setText(label);

		ImageView sectionIcon = (ImageView) v.findViewById(R.id.section_image);
		sectionIcon.setImageDrawable(getResources().getDrawable(icon));

		if ( isClickable ) {
			v.findViewById(R.id.section_button).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.section_button).setVisibility(View.GONE);
		}

		if ( isClickable ) {
			v.findViewById(R.id.section_button).setOnClickListener(listener);
		}


		return v;
	}

	/**
	 * Starts the main data requests. If the simples are already loaded, it goes straight to the
	 * bottom-section products. Otherwise it sends the simples and payments section requests, plus
	 * a one-item Q&A page request linked to the payments request by its MD5. The Q&A response
	 * continues the chain.
	 */
	private void executeRequests(){

		if(mDetailedProduct != null && mDetailedProduct.getProductSimples() != null){
			getProductsForBottomSection();
		}else{
			Bundle temp = 	genBundleForProdDetailSection("simples");
			RequestManager.newRequest(new GetDetailProductRequest()).setParameters(temp).setCallback(mResponseCallback).setRequestPriority(1).execute();

			Bundle tempPayment = 	genBundleForProdDetailSection("payments");
			BaseRequest dependentRequest = RequestManager.newRequest(new GetDetailProductRequest()).setParameters(tempPayment).setRequestPriority(1).setCallback(mResponseCallback).execute();
			
			Bundle tempQA = new Bundle();
			tempQA.putString("qa_sku", mDetailedProduct.getSku());
			tempQA.putString("qa_items_per_page", "1");
			tempQA.putString("qa_page", "1");

			RequestManager.newRequest(new QASeeAllRequest()).setRequestPriority(1).setParameters(tempQA).setMD5DependentRequest(dependentRequest.getMD5()).setCallback(mResponseCallback).execute();

		}
	}

	/**
	 * The dialog gets a clone of the option list, not the field itself; mSimpleSelected marks the
	 * option chosen before.
	 */
	@SuppressWarnings("unchecked")
	private void createSizePopup(){

		mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_CHOOSE_SIZE), null, null, R.layout.dialog_layout_wihout_buttons,
				(ArrayList<GenericObject>) mBuyableProductsGenericList.clone(), mGenericDialogListener, 1, DialogGenericFragment.DialogType.DIALOG_SEARCHABLE_LIST, mSimpleSelected, null);
		mDialog.show(getFragmentManager(), null);
	}

	/**
	 * MabayaRequestUtils returns null when it sends no request. In that case the same-shop search
	 * runs instead, but only once the card container exists and mOtherProductsCalled is false.
	 */
	private void getProductsForBottomSection(){
		Bundle temp = new Bundle();

		if ( mDetailedProduct != null ) {
			temp.putString(GetMabayaProducts.SKU, mDetailedProduct.getSku());
			
			if ( MabayaRequestUtils.executePDVMabayaRequest(temp, mResponseCallback) == null ) {
				
				if ( mOtherItemsCardContainer != null && !mOtherProductsCalled ) {
					fetchProductsFromSameShop();
				}
			}
		} else {
			
			if ( mOtherItemsCardContainer != null && !mOtherProductsCalled ) {
				fetchProductsFromSameShop();
			}
			
		}
		
	}
	
	/**
	 * Searches the seller's product URL for at most three items. Nothing is requested without a
	 * product and its seller.
	 */
	private void fetchProductsFromSameShop() {
		Bundle temp = new Bundle();
		if ( mDetailedProduct != null && null != mDetailedProduct.getSeller() ) {
			temp.putString("productUrl",mDetailedProduct.getSeller().getSellerUrl());

			temp.putInt("maxitems", 3);
			RequestManager.newRequest(new SearchRequest()).setParameters(temp).setRequestPriority(1).setCallback(mResponseCallback).execute();
		}
	}

	/**
	 * Loads thumbnails only for products with more than one image. The loop stops one short of the
	 * container's child count. Example: five views and three images load views 0 to 2, and views 3
	 * and 4 are left untouched.
	 */
	protected void requestSmallProductImages(){
		
		int layoutImageViews = mSmallImagesContainer.getChildCount();
		int numberImages = mDetailedProduct.getProductImages().size();
		
		ArrayList<String> imageList = mDetailedProduct.getProductImages();
		
		if (numberImages > 1){
			for (int i = 0; i < layoutImageViews - 1; i++ ){

				if ( i < numberImages) {

					ImageView smallProductImage = (ImageView) mSmallImagesContainer.getChildAt(i);
					String currImageId = imageList.get(i);
					// Each thumbnail carries two tags: the image id under its own view id and its
					// index under R.id.image_position. mOnImageClickListener reads both.
					smallProductImage.setTag(smallProductImage.getId(), currImageId);
					smallProductImage.setTag(R.id.image_position, i);
					
					RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(currImageId, "img_gallery"), false, smallProductImage, null, false);
					smallProductImage.setOnClickListener(mOnImageClickListener);
					
					ViewUtils.animateView(smallProductImage, i);
				}

			}
		}

	}

	protected void goToRatingsList(String sku){
		Bundle b = new Bundle();
		b.putString("sku", sku);
		ScreenManager.newScreen(FragmentType.PRODUCT_REVIEWS_SCREEN).setParameters(b).show(getBaseActivity());
	}

	/**
	 * Only section 0, the product details panel, is handled. The open button reads STRING_CLOSE
	 * while the panel is visible and STRING_OPEN otherwise.
	 */
	private void setSectionVisibility(int section, int visibility){
		switch(section)
		{
		case 0:
			mProductDetailsLoading.setVisibility(View.GONE);
			mProductDetailsOpenButton.setVisibility(View.VISIBLE);
			mProductDetailsOpenButton.setText(visibility == View.VISIBLE ? getString(R.string.STRING_CLOSE): getString(R.string.STRING_OPEN));
			mProductDetailsContainer.setVisibility(visibility);
			break;
		}
	}

	private void setLoadingSection(int section){
		switch(section)
		{
		case 0:
			mProductDetailsLoading.setVisibility(View.VISIBLE);
			mProductDetailsOpenButton.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Toggles the product details panel. A visible panel closes. Missing attributes show the
	 * loading state and are requested, and their response creates the child fragment. With
	 * attributes loaded, an existing child fragment's panel is toggled; otherwise a new one is
	 * created.
	 */
	private void getAttributes(){

		if(mProductDetailsContainer.getVisibility() == View.VISIBLE){
			setSectionVisibility(0, View.GONE);
			return;
		}

		if(mDetailedProduct == null || mDetailedProduct.getAttributes() == null)
		{
			setLoadingSection(0);
			Bundle temp = 	genBundleForProdDetailSection("attributes");
			RequestManager.newRequest(new GetDetailProductRequest()).setParameters(temp).setRequestPriority(1).setCallback(mResponseCallback).execute();
			
		} else {
			
			if (mProductInfoViewFragment!=null){
				setSectionVisibility(0, View.VISIBLE != mProductDetailsContainer.getVisibility() ? View.VISIBLE : View.GONE);
			} else {
				showProductDetailsSection();
			}
			
		}
	}

	/**
	 * A non-zero percentage shows the discount in parentheses, the special price and the regular
	 * price as the old price. Zero shows only the regular price. On RTL devices from HONEYCOMB_MR1
	 * on, the minus goes after the number.
	 */
	private void setProductPrice(Double percentage, String regularPrice, String specialPrice) {

		if (percentage != 0.0){
			if(CustomApplication.INSTANCE.isRTL() && Build.VERSION_CODES.HONEYCOMB_MR1 <= android.os.Build.VERSION.SDK_INT) {
				mProductDiscountPercentage.setText("(" + CurrencyFormatter.formatPercentage(percentage) + "-)");
			} else {
				mProductDiscountPercentage.setText("(-" + CurrencyFormatter.formatPercentage(percentage) + ")");
			}
	
			mProductDiscountPercentage.setVisibility(View.VISIBLE);
			mProductDetailsCurrPriceWithDisc.setText(specialPrice);
			mProductDetailsCurrPriceWithDisc.setVisibility(View.VISIBLE);
			mProductDetailsCurrPrice.setVisibility(View.GONE);
			mProductDetailsOldPrice.setText(regularPrice);
			mProductDetailsOldPrice.setVisibility(View.VISIBLE);
		} else {
			mProductDetailsOldPrice.setVisibility(View.GONE);
			mProductDiscountPercentage.setVisibility(View.GONE);
			mProductDetailsCurrPrice.setText(regularPrice);
			mProductDetailsCurrPrice.setVisibility(View.VISIBLE);
			mProductDetailsCurrPriceWithDisc.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes clicks by view id. Any other view is looked up in mOtherItemsCards and, if found,
	 * opens that product's detail page.
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (R.id.sizes_section == id) {
			createSizePopup();
		} else if (R.id.shipping_calc_button == id) {
			goToShippingCalculatorFragment();
		} else if (R.id.pdv_product_details_button == id) {
			getAttributes();
		} else if (R.id.product_details_seller_container == id) {
			Bundle mBundle = new Bundle();
			if ( mDetailedProduct != null && mDetailedProduct.getSeller() != null ) {
				mBundle.putString("seller_screen_name", mDetailedProduct.getSeller().getScreenName());
			}
			ScreenManager.newScreen(FragmentType.USER_PROFILE).setParameters(mBundle).addToBackstack().show(getBaseActivity());
			
		} else if (R.id.pdv_wishlist_button == id) {
			// The wishlist button stays unclickable until the request's answer enables it again;
			// setWishlistState chooses between add, remove and login.
			disableButton(mWishlistButton);
			setWishlistState(true);
		} else if (R.id.share_button == id) {
			createShareIntent();
		} else if (R.id.product_details_report_item_button == id){
			
			if ( mDetailedProduct != null ) {

				Bundle data = new Bundle();
				data.putString("category", "productDetail_");
				data.putString("action", "Report Item");
				data.putString("label",  mDetailedProduct.getSku());
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.PRODUCT_REPORT,  data);
				
				Bundle bundle = new Bundle();
				bundle.putParcelable("product", mDetailedProduct);
				ScreenManager.newScreen(FragmentType.REPORT_ITEM).setParameters(bundle).addToBackstack().show(getBaseActivity());
			}
			
		} else if (R.id.add_to_cart_button == id || R.id.add_to_cart_button_sticky == id) {
			mBuyNow = false;
			onActionButtonClick();
		} else if (R.id.buy_now_button == id || R.id.buy_now_button_sticky == id) {
			mBuyNow = true;
			onActionButtonClick();
		} else if (R.id.sticky_ask_seller_button == id || R.id.product_details_qa_ask_question == id) {
			createMessageDialog();
		} else if (R.id.pdv_full_shop_button == id ){
			openSellerShop();
		} else if ( id == R.id.reviews_count ) {
			goToRatingsList(mDetailedProduct.getSku());
		} else {
			if (mOtherItemsCards != null && mOtherItemsCards.containsKey(v)){
				
				CatalogProduct prod = mOtherItemsCards.get(v);
				// A card whose product has Mabaya ad info sends the click tracking before
				// navigating.
				if ( !prod.getMabayaAdInfo().isEmpty() ) {
					trackMabayaProductClick(prod, getString(R.string.gtm_mabaya_widget_pdv));
				}
				
				Bundle args = new Bundle();
				args.putParcelable("product", mOtherItemsCards.get(v));
				
				ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParent(FragmentType.USER_PROFILE).setParameters(args).addToBackstack().show(getBaseActivity());
			}
		}
		
		
	}
	
	/**
	 * Works out which simple to buy. If the product is buyable and its simples are loaded, a
	 * single buyable simple is picked automatically, and several need a choice, made through the
	 * size popup when none is selected yet. Otherwise the click waits in mExecuteBuyAction behind
	 * a loading overlay. Nothing happens without a product.
	 */
	protected void onActionButtonClick(){
		if(mDetailedProduct != null)
		{
			if ( mDetailedProduct.isBuyable() &&  mDetailedProduct.getProductSimples() != null) {
				if (mBuyableProducts.size() == 1 )
				{
					mCurrentSimpleSelected = mBuyableProducts.get(0);
					addCartOrBuy();
				}
				else
				{
					if (mCurrentSimpleSelected == null)
					{
						mProceedCheckoutAfter = true;
						createSizePopup();
					}
					else
					{
						addCartOrBuy();
					}
				}
			} else {
				mExecuteBuyAction = true;
				getBaseActivity().showLoading(false);
			}
		}
	}
	
	/**
	 * Opens the seller's shop with the screen name, product URL and avatar; the product and its
	 * seller must be set.
	 */
	private void openSellerShop(){
		Bundle nextStepBundle = new Bundle();

		nextStepBundle.putString("seller_screen_name", mDetailedProduct.getSeller().getScreenName());
		nextStepBundle.putString("products_url", mDetailedProduct.getSeller().getSellerUrl());
		nextStepBundle.putString("seller_image_url", mDetailedProduct.getSeller().getSellerProfileImage());
		nextStepBundle.putBoolean("seller_shop", true);
		ScreenManager.newScreen(FragmentType.SELLER_SHOP).setParent(FragmentType.USER_PROFILE).setParameters(nextStepBundle).addToBackstack().show(getBaseActivity());
	}

	/**
	 * When logged in, it tracks the contact event and opens the ask-seller screen if the product
	 * has a seller. When logged out, it stores the product under "product_key" with PDV_ASK_SELLER
	 * as the special step and opens login, and onResume picks the step up afterwards.
	 */
	private void createMessageDialog(){

		if(CustomApplication.INSTANCE.isLoggedIn()){
			
			Bundle data = new Bundle();
			
			data.putString("category", "ContactSeller");
			if ( CustomApplication.CUSTOMER != null ) {
				data.putString("action",   CustomApplication.CUSTOMER.getIdAsString());
			}
			
			if ( mDetailedProduct != null && null != mDetailedProduct.getSeller()) {
				data.putString("label", mDetailedProduct.getSku());
			}
		    
		    if ( mDetailedProduct != null ) {
		    	data.putLong("value", mDetailedProduct.getSpecialPriceConverted().longValue());
				data.putString("label",  mDetailedProduct.getSku());
				data.putString("transaction_sku",  mDetailedProduct.getSku());
				if ( mCategory != null && mCategory.getParent() != null) {
					data.putString("transaction_category",  mCategory.getParent().getName());
					data.putString("transaction_category_child",  mCategory.getName());
				} else if ( mCategory != null ) {
					data.putString("transaction_category",  mCategory.getName());
				}
			}
			
			
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.CONTACT_SELLER, data);
			
			if ( mDetailedProduct != null && null != mDetailedProduct.getSeller() ) {
				Bundle sendMessageBundle = new Bundle();
				sendMessageBundle.putBoolean("next_step", true);

				sendMessageBundle.putString("ask_seller_seller_name", mDetailedProduct.getSeller().getScreenName());
				sendMessageBundle.putString("ask_seller_id", String.valueOf(mDetailedProduct.getSeller().getSellerId()));
				sendMessageBundle.putString("ask_seller_sku", mDetailedProduct.getSku());
				sendMessageBundle.putString("ask_seller_product_name", mDetailedProduct.getName());
				sendMessageBundle.putString("ask_seller_product_image", mDetailedProduct.getProductImages() != null && !mDetailedProduct.getProductImages().isEmpty() ? mDetailedProduct.getProductImages().get(0) : null);
	
				sendMessageBundle.putBoolean("came_from_pdv", true);
	
				ScreenManager.newScreen(FragmentType.ASK_SELLER).setParameters(sendMessageBundle).show(getBaseActivity());
			}
		} else {
			Bundle nextStepBundle = generateBundleForLogin();
			nextStepBundle.putBoolean("next_step", true);
			nextStepBundle.putParcelable("product_key", mDetailedProduct);
			CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS_VIEW_PAGER);
			CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(nextStepBundle);
			CustomApplication.INSTANCE.getRegistrationStepSupport().setSpecialStep(RegistrationStepSupport.SPECIAL_STEP.PDV_ASK_SELLER);
			ScreenManager.newScreen(FragmentType.LOGIN).setParameters(nextStepBundle).show(getBaseActivity());
		}
		
	}

	private void goToShippingCalculatorFragment(){

		Bundle args = getProductDetailsBundle();
		ScreenManager.newScreen(FragmentType.SHIPPING_CALCULATOR).setParameters(args).addToBackstack().show(getBaseActivity());

	}

	/**
	 * Add-to-cart only adds. Buy-now adds and, on success, tracks the checkout start, then routes:
	 * logged in with addresses goes to checkout step one, logged in without addresses goes to the
	 * new-address screen flagged from_checkout_step_one, and logged out goes to login with
	 * checkout step one stored as the next step.
	 */
	private void addCartOrBuy(){
		
		Bundle bundle = new Bundle();
		
		if (mBuyNow == true){
			
			boolean addedToCart = addToCart();
			
			if ( addedToCart ) {
				trackCheckoutStart();
				
				if(CustomApplication.INSTANCE.isLoggedIn()){

					if ( !CustomApplication.CUSTOMER.getAddresses().isEmpty() ) {
						ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE).setParameters(bundle).addToBackstack().setIsSingleInstance(true).show(getBaseActivity(), 
						new Builder().withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING).withBackButtonEnabled(true));
						GTMTracker.pushCheckoutSteps(CartTableHelper.getCartEntries(), 1, "", null);
					} else {
						bundle = new Bundle();
						bundle.putBoolean("from_checkout_step_one", true);
						ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS).setParent(FragmentType.ADDRESSES).setParameters(bundle).show(getBaseActivity());
					}
				} else {
					Bundle nextStepBundle = new Bundle();
					nextStepBundle.putBoolean("builder", true);
					nextStepBundle.putInt("title", R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING);
					CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CHECKOUT_STEP_ONE);
					CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(nextStepBundle);
					
					ScreenManager.newScreen(FragmentType.LOGIN).setParameters(nextStepBundle).show(getBaseActivity());
				}
			}

	

		} else {
			addToCart();
		}
	}
	
	/**
	 * Returns true only for result codes 1 and 2 from CartTableHelper.addProductToCart. A selected
	 * simple with quantity zero or less returns false with no message; one with no available stock
	 * shows the out-of-stock message.
	 */
	private boolean addToCart() {
		
		boolean isSuccessfull = false;
		if (mCurrentSimpleSelected.getQuantity() > 0)
		{
			if(mCurrentSimpleSelected.getAvailableStock() > 0)
			{
				
				int result  = CartTableHelper.addProductToCart(new ProductCartObject(mDetailedProduct, mCurrentSimpleSelected), mCurrentSimpleSelected.getAvailableStock());
				Animation cartCounterAnim = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.cart_counter_anim);
				AnimatorSet scaleAnim = MyAnimationUtils.getBouncerAnim(getBaseActivity().getCartIconView());
				Animation cartFailAnim =AnimationUtils.loadAnimation(getBaseActivity(), R.anim.cart_icon_no_success);
				
				if ( !mDetailedProduct.getMabayaAdInfo().isEmpty() ) {
					MabayaProductsTableHelper.addMabayaProduct(mDetailedProduct);
				}
				
				// Result 3 shows the cart-full dialog with the country's item limit and a
				// view-cart button. Result 0 shows out of stock. Results 1 and 2 count as success
				// and send the add-to-cart tracking, and only 2 raises the cart counter.
				switch(result)
				{
				// cart is full
				case 3:
					isSuccessfull = false;
					getBaseActivity().getCartIconView().startAnimation(cartFailAnim);
					AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
					builder.setMessage(String.format(getString(R.string.STRING_MAX_PRODS_ON_CART), CustomApplication.INSTANCE.getCountry().getCartMaxItems()));
					builder.setPositiveButton(getString(R.string.STRING_VIEW_CART), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ScreenManager.newScreen(FragmentType.CART).setParameters(new Bundle()).addToBackstack().show(getBaseActivity(), 
									new Builder().withTitle(R.string.STRING_CART_TITLE).withBackButtonEnabled(true).withExtendedToolBar(false).withRightDrawer(false));
						}
					});
					builder.setNegativeButton(getString(R.string.STRING_OK), null);
					builder.show();
					break;
				// out of stock
				case 0:
					isSuccessfull = false;
					getBaseActivity().getCartIconView().startAnimation(cartFailAnim);
					getBaseActivity().displayInformationMessage(getString(R.string.STRING_OUT_OF_STOCK), true);
					break;
				case 1:
					isSuccessfull = true;
					if (CustomApplication.INSTANCE.isCartEnabled())
					{
						scaleAnim.start();
					}
					getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULL_ADEDD_TO_CART), false);
	
					Bundle trackingData = new Bundle();
					trackingData.putParcelable("tracking_product", mDetailedProduct);
					trackingData.putParcelable("tracking_simple_product", mCurrentSimpleSelected);
					trackingData.putParcelable("category", mCategory);
	
					TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_CART, trackingData);
					GTMTracker.pushAddToCart(mDetailedProduct, mCurrentSimpleSelected);
					break;
	
				// new cart entry, so the cart counter grows
				case 2:
					isSuccessfull = true;
					TextView mTf = getBaseActivity().getCartCounterTextView();
					if (null != mTf)
					{
						String currentCounter = mTf.getText().toString();
						// An empty counter text counts as 0, and a counter at 0 is made visible
						// first. Example: "2" becomes "3".
						int currentCounterInt = currentCounter.isEmpty() ? 0 : Integer.valueOf(currentCounter);
						if (currentCounterInt == 0)
							getBaseActivity().getCartCounterTextView().setVisibility(View.VISIBLE);
						getBaseActivity().getCartCounterTextView().setText(String.valueOf(currentCounterInt + 1));
						getBaseActivity().getCartCounterTextView().startAnimation(cartCounterAnim);
					}
	
					getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULL_ADEDD_TO_CART), false);
	
					trackingData = new Bundle();
					trackingData.putParcelable("tracking_product", mDetailedProduct);
					trackingData.putParcelable("tracking_simple_product", mCurrentSimpleSelected);
	                trackingData.putParcelable("category", mCategory);
					TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_CART, trackingData);
					GTMTracker.pushAddToCart(mDetailedProduct, mCurrentSimpleSelected);
	
					break;
				}
			}
			else
			{
				isSuccessfull = false;
				getBaseActivity().displayInformationMessage(getString(R.string.STRING_OUT_OF_STOCK), true);
			}
		}
		
		return isSuccessfull;
		
	}
	
	/**
	 * Sends a wishlist-bought event first when mFromWishlist is set, then the checkout start event
	 * and the checkout step 1 push.
	 */
	public void trackCheckoutStart(){
		Bundle checkBundle = new Bundle();
		if (mFromWishlist)
		{
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.WISHLIST_PRODUCT_BOUGHT, checkBundle);
		}
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.CHECKOUT_START, checkBundle);
		GTMTracker.pushCheckoutSteps(mDetailedProduct, 1, "", "1");
	}

	/**
	 * Copies the listing context from the arguments into the next-step bundle used when login
	 * leads back to the pager, with page_number moved up by one, so a stored page 2 is passed as
	 * 3. The arguments bundle must exist.
	 */
	private Bundle generateBundleForLogin()
	{
		Bundle nextStepBundle = new Bundle();
		nextStepBundle.putBoolean("next_step", true);
		nextStepBundle.putParcelableArrayList("products_list_key", getArguments().getParcelableArrayList("products_list_key"));
		nextStepBundle.putSerializable("seller_list", getArguments().getSerializable("seller_list"));
		nextStepBundle.putInt("page_number", getArguments().getInt("page_number") + 1);
		nextStepBundle.putInt("came_from_key", getArguments().getInt("came_from_key"));
		nextStepBundle.putParcelable("request_parameters_key", getArguments().getParcelable("request_parameters_key"));
		nextStepBundle.putString("products_list_url_key", getArguments().getString("products_list_url_key"));
		return nextStepBundle;
	}

	/**
	 * clicked is true for a button tap or for the post-login flag. A logged-out tap goes to login
	 * with make_wishlist_request set, which onCreateView reads back. When logged in, the current
	 * flags choose add or remove, and mIsModifyingWishlist blocks a second request while one is in
	 * flight.
	 */
	private void setWishlistState(boolean clicked){

		if (!CustomApplication.INSTANCE.isLoggedIn() && clicked)
		{
			Bundle nextStepBundle = generateBundleForLogin();
			nextStepBundle.putBoolean("next_step", true);
			nextStepBundle.putBoolean("make_wishlist_request", true);
			nextStepBundle.putParcelable("product_key", mDetailedProduct);
			CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS_VIEW_PAGER);
			CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(nextStepBundle);
			ScreenManager.newScreen(FragmentType.LOGIN).setParameters(nextStepBundle).show(getBaseActivity());
		}
		else
		{
			if (mDetailedProduct != null)
			{
				if (!mIsInWishlist && !mIsModifyingWishlist)
				{
					mImageWishlist.setEnabled(false);
					// Add is sent only for a tap while the page is visible; without a tap the
					// heart just stays disabled.
					if (clicked && mFragIsVisible)
					{
                        if (mImageWishlist != null){
                            mImageWishlist.setEnabled(true);
                        }


						Bundle b= new Bundle();
						ContentValues params = new ContentValues();
						params.put("sku", mDetailedProduct.getSku());
						b.putParcelable("form_data", params);
						RequestManager.newRequest(new CustomerAddWishlistRequest()).setParameters(b).setCallback(mResponseCallback).execute();
						mIsModifyingWishlist = true;
					}
				}
				else
				{
					// Already in the wishlist: the heart is enabled, and a tap disables it and
					// sends the remove request.
					if (mIsInWishlist && !mIsModifyingWishlist)
					{
                        if (mImageWishlist != null){
                            mImageWishlist.setEnabled(true);
                        }
						if (clicked)
						{
							mImageWishlist.setEnabled(false);
							Bundle b = new Bundle();
							ContentValues params = new ContentValues();
							params.put("sku", mDetailedProduct.getSku());
							b.putParcelable("form_data", params);
							RequestManager.newRequest(new CustomerRemoveWishlistRequest()).setParameters(b).setCallback(mResponseCallback).execute();
							mIsModifyingWishlist = true;
						}
					}
				}
			}
		}

	}

	/**
	 * Builds one share intent per activity that accepts plain-text ACTION_SEND, each with text
	 * built for its package. The first becomes the chooser's main intent and the rest are added as
	 * initial intents.
	 */
	private void createShareIntent() {
		
		mManualToolbarHandeling = true;
		
		String socialNetwork = "";
		Intent targetShareIntent;
		List<Intent> targetedShareIntents = new ArrayList<Intent>();

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		
		String subject = String.format(getResources().getString(R.string.STRING_SHARE_MAIL_SUBJECT_TEXT),  getString(R.string.shopname), mDetailedProduct != null ? mDetailedProduct.getName() : "");

		final PackageManager packageManager = getBaseActivity().getPackageManager();
		List<ResolveInfo> activityList = packageManager.queryIntentActivities(sendIntent, 0);

		if (!activityList.isEmpty())
		{

			for (ResolveInfo resolveInfo : activityList) {

				String pkgname = resolveInfo.activityInfo.packageName;

				targetShareIntent = new Intent();

				ComponentName componentName = new ComponentName(pkgname, resolveInfo.activityInfo.name);

				targetShareIntent.setComponent(componentName);

				targetShareIntent.setAction(android.content.Intent.ACTION_SEND);
				targetShareIntent.setPackage(pkgname);

				String text = "";

				// Package names are matched by substring in this order; the first match decides
				// the text, and unmatched packages fall through to the last branch.
				if (pkgname.contains("twitter")) {
					socialNetwork = "twitter";
					targetShareIntent.setType("text/plain");

					text = subject + "\n" + ( mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "" );
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), socialNetwork, ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);
				} else if (pkgname.contains("facebook")) {

					socialNetwork = "facebook";
					targetShareIntent.setType("text/plain");

					text = subject + "\n" + ( mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "" );
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), socialNetwork, ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);

				} else if (pkgname.contains("google.android.apps.plus")) {

					socialNetwork = "googleplus";
					targetShareIntent.setType("text/plain");

					text = subject + "\n" + ( mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "" );
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), socialNetwork, ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);

				} else if (pkgname.contains("whatsapp")) {

					socialNetwork = "whatsapp";
					targetShareIntent.setType("text/plain");

					text = subject + "\n" + ( mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "" );
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), socialNetwork, ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);

				} else if (pkgname.contains("mms")) {

					socialNetwork = "mms";
					targetShareIntent.setType("text/plain");

					text = subject + "\n" + ( mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "" );
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), socialNetwork, ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);

				} else if (pkgname.contains("android.gm") || pkgname.contains("android.email")) {

					// Mail packages get the message/rfc822 type, the subject extra and the mail
					// body text in place of the subject line.
					targetShareIntent.setType("message/rfc822");

					socialNetwork = "email";
					text = getResources().getString(R.string.STRING_SHARE_MAIL_BODY_TEXT) + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "" );
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), socialNetwork, ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_SUBJECT,  subject);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);

				} else {

					// Unmatched packages also get the mail body and the subject, but as plain
					// text, with the tracking source "other" while socialNetwork is set to
					// "email".
					socialNetwork = "email";
					targetShareIntent.setType("text/plain");

					text = getResources().getString(R.string.STRING_SHARE_MAIL_BODY_TEXT) + "\n" + (mDetailedProduct != null ? mDetailedProduct.getShareUrl() : "");
					text = ViewUtils.addSocialSharingSourceTracking(text, mDetailedProduct.getSku(), "other", ViewUtils.SocialSharingSource.FROM_PURCHASES);
					targetShareIntent.putExtra(Intent.EXTRA_SUBJECT,  subject);
					targetShareIntent.putExtra(Intent.EXTRA_TEXT, text);
					targetedShareIntents.add(targetShareIntent);

				}

			}

			// Marks an external component as running before the chooser starts; the chooser opens
			// for result with request code 0.
			if (!targetedShareIntents.isEmpty()) {
				CustomApplication.INSTANCE.setIsExecutingExternalComponent(true);
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.STRING_APP_SHARE_DIALOG_TITLE));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
	            startActivityForResult(chooserIntent, 0);
			}
		
			// socialNetwork holds the value set for the last activity in the loop, not the one the
			// user picks.
			Bundle data = new Bundle();
			if ( mDetailedProduct != null ) {
				data.putString("category", "productDetail_");
				data.putString("action", "SocialNetwork");
				data.putString("label",  mDetailedProduct.getSku());
			    data.putLong("value", mDetailedProduct.getSpecialPriceConverted().longValue());
			    data.putString("shareLocation", "Product Detail View Screen");
				data.putString("productSKU", mDetailedProduct.getSku());
				data.putString("shareType", getBaseActivity().getString(R.string.gtm_share_product));
				data.putString("socialNetwork", socialNetwork);
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.SHARE, data);
			}
		}
		
	}

	/**
	 * Clickable toggles that ignore null; the wishlist button uses them to block taps while a
	 * request is in flight.
	 */
	private static void enableButton(View view){
		if (view != null)
			view.setClickable(true);
	}

	private static void disableButton(View view){
		if (view != null)
			view.setClickable(false);
	}

	/**
	 * Opens the full-screen gallery with every image URL and the index of the thumbnail tapped
	 * last.
	 */
	protected Intent getFullScreenImageIntent () {

		Intent intent = new Intent(this.getContext(), ProductDetailFullScreenActivity.class);
		intent.putExtra("product_detail_images", mProductImagesUrl);
		intent.putExtra("product_detail_image_index", mCurrentImagePosition);
		return intent;
	}

	/**
	 * Compares the view's id with each thumbnail child and stops at the first match. The main
	 * image never reaches this check, because its id is tested first.
	 */
	private boolean isSmallImageView(View v)
	{
		boolean found = false;
		int count = 0;
		while (count < mSmallImagesContainer.getChildCount() && !found)
		{
			if (mSmallImagesContainer.getChildAt(count).getId() == v.getId())
				found = true;
			count++;
		}

		return found;

	}

	private void deselectSmallImages()
	{
		int outerCount = 0;
		while ( outerCount < mSmallImagesContainer.getChildCount() ) {
			mSmallImagesContainer.getChildAt(outerCount).setBackgroundResource(R.drawable.pdv_border_small_images);
			outerCount++;
		}
		
		
	}
	
	/**
	 * Needs a ProductDetailsViewPagerFragment parent; the cast throws for any other parent.
	 */
	private void updateProductWishlistProduct() {
		//Parent fragment updates its wishlist state.
		ProductDetailsViewPagerFragment parentPager = (ProductDetailsViewPagerFragment) getParentFragment();
		
		parentPager.updateProductWishListState(mDetailedProduct);
	}
	
	
	/**
	 * Runs trackInformation off the main thread and returns no result.
	 */
	private class BackgroundOperations extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			trackInformation();
			return null;
		}

	}
	
	/**
	 * Sends the product view through GTMTracker, then screen, timing and event tracking with one
	 * shared bundle, so each later call also carries the keys added before it. The Mabaya visit is
	 * sent only when the country enables it for this page, the product has ad info and the page is
	 * visible.
	 */
	private void trackInformation(){
		if (!isVisible() || isDetached() || mDetailedProduct == null || null == mDetailedProduct.getSku())
		{
			// dont track
		}
		else
		{
			GTMTracker.pushProductDetailView(mDetailedProduct);
			
			Bundle data = new Bundle();
			data.putParcelable("product_object", mDetailedProduct);
			if ( mCategory != null ) {
				data.putParcelable("category_object", mCategory);
			}
			
			String screenName = getString(R.string.gtm_screen_product);
			data.putString("screen_name",  screenName + mDetailedProduct.getSku() + ":" + mDetailedProduct.getName());
			
			TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV, data);
			data.putLong("begin_time", mBeginRequestMillis);
			TrackingManager.trackTiming(TrackingManager.TrackingScreen.PDV, data);
			data.putString("category", "productDetail_");
			data.putString("action", "View");
			data.putString("label", mDetailedProduct.getSku());
			data.putDouble("value", mDetailedProduct.getSpecialPrice());
			
			data.putString("productSKU", mDetailedProduct.getSku());
			data.putString("productBrand", mDetailedProduct.getBrand());
			if ( mDetailedProduct.getSeller() != null ) {
				data.putDouble("productRating", mDetailedProduct.getSeller().getRatingScore());
			}
			data.putDouble("productPrice", mDetailedProduct.getSpecialPrice());
			

			if(null != CustomApplication.INSTANCE.getCountry() && null != CustomApplication.INSTANCE.getCountry().getCurrencyIso()){
				data.putString("currency", CustomApplication.INSTANCE.getCountry().getCurrencyIso());
			}
			data.putString("discount", String.valueOf(mDetailedProduct.getMaxSavingPercentage()));
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.PRODUCT_DETAILS, data);
			
			if ( CustomApplication.INSTANCE.getCountry().isMabayaEnabledPDV() && !mDetailedProduct.getMabayaAdInfo().isEmpty() && mFragIsVisible ) {

				data.putString("productUrl", mDetailedProduct.getShareUrl());
				data.putString("pageType", getString(R.string.gtm_mabaya_widget_pdv));
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.MABAYA_VISIT_PDV, data);
			}
		}
	}
	
	/**
	 * Sends the product to the recently-viewed request; it runs in the delayed step just before
	 * the main requests.
	 */
	private void setProductAsRecentlyItem(){
		
		Bundle mbundle = new Bundle();
		mbundle.putParcelable("recently_viewed", mDetailedProduct);
		RequestManager.newRequest(new SetRecentlyViewedProductsRequest()).setParameters(mbundle).setCallback(mResponseCallback).execute();
		
	}
	
	/**
	 * Hides the size row for one option or none. With more options it shows the row and, when a
	 * simple is already chosen, that simple's size and price. It does nothing before the
	 * additional layout exists.
	 */
	private void setSizesButtonVisibility() {
		if ( mSizesButton != null ) {
			if ( mBuyableProductsGenericList != null && mBuyableProductsGenericList.size() <= 1) {
				mSizesButton.setVisibility(View.GONE);
			} else {
                mSizesButton.setVisibility(View.VISIBLE);
                if ( mCurrentSimpleSelected != null ) {
                	mSizesLabel.setText(mCurrentSimpleSelected.getSize());
                	setProductPrice(mCurrentSimpleSelected.getMaxSavingPercentage(), mCurrentSimpleSelected.getPriceFormatted(), mCurrentSimpleSelected.getSpecialPriceFormatted());
                }
			}
		}
	}
	
	/**
	 * Builds dialog entries for simples with quantity above zero, with the id from the sku and the
	 * name from the size variation. It uses the same filter and order as getBuyableProductsList.
	 */
	private ArrayList<GenericObject> generateDialogList()
	{
		ArrayList<GenericObject> dialogList = new ArrayList<GenericObject>();
		for (SimpleProduct prod : mDetailedProduct.getProductSimples())
		{
			GenericObject obj = new GenericObject();
			if (prod.getQuantity() > 0)
			{
				obj.setId(prod.getSku());
				obj.setName(prod.getSizeVariation());
				dialogList.add(obj);
			}
		}

		return dialogList;
	}
	
	private ArrayList<SimpleProduct> getBuyableProductsList()
	{
		ArrayList<SimpleProduct> buyables = new ArrayList<SimpleProduct>();
		for (SimpleProduct product : mDetailedProduct.getProductSimples())
		{
			if ( product.getQuantity() > 0 )
			{
				buyables.add(product);
			}
		}
		
		return buyables;
	}

	
	/**
	 * Shows the product-detail wizard as a dialog fragment through the child fragment manager
	 * under "wizard_tag"; mWizardFragment keeps it so detachWizardFragment can remove it.
	 */
	private void showWizard() {
		
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		
		mWizardFragment = new WizardFragment();
		Bundle b = new Bundle();
		b.putSerializable("wizard_type", WizardFragment.WIZARDS_TYPE.PRODUCT_DETAIL_WIZARD);
		mWizardFragment.setArguments(b);
		
		mWizardFragment.show(transaction, "wizard_tag");
	}
	
	/**
	 * The wizard is dismissed and removed only while it is visible. The removal is committed
	 * allowing state loss so it also works from onPause.
	 */
	private void detachWizardFragment() {
		
		if ( mWizardFragment != null && mWizardFragment.isVisible() ) {
			mWizardFragment.dismiss();
			
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.detach(mWizardFragment);
			transaction.remove(mWizardFragment);
			transaction.commitAllowingStateLoss();
			mWizardFragment = null;
		}
	}
}

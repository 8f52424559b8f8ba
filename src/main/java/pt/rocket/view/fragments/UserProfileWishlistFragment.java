/*
 * Shows one user's wishlist as a paged product grid, either the signed-in customer's own list or
 * another user's list opened from a profile. When the view has no adapter, onResume rebuilds the
 * grid from saved state or requests page 1 through getCustomerWishlist. The response goes to
 * onSuccessEvent, then setupProductsPage, then setAdapter, and the scroll listener asks for the
 * next page of 30 while mPageNumber is not -1 and mIsLoadingMore is false. Product actions remove
 * items, fetch a product's simples, pick a size and go through addCartOrBuy, or share. A
 * logged-out add or remove stores its product and position in a login bundle, and onResume replays
 * it after login.
 */
package pt.rocket.view.fragments;

import android.animation.AnimatorSet;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerAddWishlistRequest;
import pt.rocket.framework.requests.CustomerRemoveWishlistRequest;
import pt.rocket.framework.requests.CustomerViewWishlistRequest;
import pt.rocket.framework.requests.GetDetailProductRequest;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.framework.requests.WishlistEditRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.CatalogAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.database.CartTableHelper;
import pt.rocket.view.fragments.dialogs.RequestBasedSwitchDialogFragment;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ProductImpression;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.BaseProduct;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.objects.Products.SimpleProduct;
import pt.rocket.view.objects.RegistrationStepSupport;
import pt.rocket.view.objects.Wishlist;
import pt.rocket.view.objects.WishlistGroup;
import pt.rocket.view.utils.AppUtils;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.GTMTracker;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.views.MyAnimationUtils;

public class UserProfileWishlistFragment extends BaseFragment {

    private final static String KEY_LIST_TYPE = "key_button_list_type_selected_seller_shop";
    /**
     * Keys for the list, page, restore flag and sellers that onSaveInstanceState writes and
     * onCreate reads back.
     */
    private final static String KEY_CURRENT_PRODUCTS = "key_current_products";
    private final static String KEY_CURRENT_PAGE = "key_current_page";
    private final static String KEY_SAVED_STATE = "key_saved_state";
    private final static String KEY_CURRENT_SELLERS = "key_current_sellers";

    /**
     * Bundle key for a product's grid position, used in request parameters, response bundles and
     * the login bundles built by generateBundleForLogin.
     */
    private static final String POSITION = "position";
    
    /**
     * Next wishlist page to request. setupProductsPage sets it to -1 once a page comes back with
     * fewer than 30 items, and getCustomerWishlist and the scroll listener treat -1 as no further
     * pages.
     */
    private Integer mPageNumber = 1;

    private RecyclerView mCatalogGridView;

    /**
     * Set before each wishlist request and cleared when a page is handled or the request fails, so
     * the scroll listener does not fire a second request for the same page.
     */
    private boolean mIsLoadingMore = false;

    /**
     * All products loaded so far across pages, in grid order, so list positions index into it; it
     * is also what gets saved and put into login bundles.
     */
    private List<CatalogProduct> mCurrentProducts;


    /**
     * Phone column count; on tablets the columns come from an integer resource instead.
     */
    private final int mNumberColumns = 2;

    /**
     * Grid position of the last opened product, restored by setAdapter after a short delay; 0
     * means nothing to restore.
     */
    private int mCurrentScrollPosition;


    /**
     * Screen name of the wishlist's owner. When null the list is treated as the signed-in
     * customer's own, see isCurrentUser.
     */
    private String mSellerScreenName;

    private View mNoWishlistView, mShareWishlistView;


    /**
     * Whether the wishlist is public. It comes from the wishlist response and is flipped after
     * each successful visibility edit.
     */
    private boolean mSharedWishlist;

    private String mSharedWishlistLink;

    /**
     * Size variant picked for the add-to-cart flow, set either directly when only one variant is
     * buyable or from the size sheet or dialog.
     */
    private SimpleProduct mCurrentSimpleSelected;

    /**
     * Wishlist product whose add-to-cart or ask-seller flow is in progress; it stays set after the
     * flow ends.
     */
    private CatalogProduct mProductToAddCart;

    /**
     * True while a size choice made in the generic dialog should go on to addCartOrBuy; cleared
     * when the dialog is cancelled or the choice is used.
     */
    private boolean mProceedCheckoutAfter;

    /**
     * True after a restore from saved state, so onResume rebuilds the grid from mCurrentProducts
     * instead of asking the server again.
     */
    private boolean mHasSavedInstance = false;

    /**
     * Value of mPageNumber when a product was opened, compared in setAdapter to decide whether the
     * saved scroll position can be cleared.
     */
    private int mLoadedPage = 1;

    /**
     * Loading overlay, looked up lazily from the root view because showLoading and hideLoading can
     * run before or after the view exists.
     */
    private View mLoading;

    /**
     * Impressions list handed to each new adapter and pushed to the tracker in onPause.
     */
    private List<ProductImpression> mListProdImpressions;

    /**
     * Sellers of the listed products from the last wishlist response, used to attach a seller to a
     * product before its details open.
     */
    private ArrayList<ProductSeller> mProductSellers;
    
    private CustomBottomSheet mCurrentSheet;

    /**
     * Type of the hosting fragment, read from the "parent_fragment" argument and USER_PROFILE when
     * there are no arguments.
     */
    private FragmentType mParentFragmentType;

    /**
     * Hosting profile fragment, found by tag, that receives the wishlist change notifications and
     * is the target of the visibility dialog.
     */
    private BaseFragment mParentFragment;
    
    private RelativeLayout mProductsContainer;


    @Override
    public FragmentType getFragmentType() {
        return FragmentType.USER_PROFILE_WISHLIST;
    }

    public UserProfileWishlistFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the product list, next page and sellers; mHasSavedInstance becomes true here
        // because onSaveInstanceState always writes true under that key.
        if(savedInstanceState != null) {
            mCurrentProducts = savedInstanceState.getParcelableArrayList(KEY_CURRENT_PRODUCTS);
            mPageNumber = savedInstanceState.getInt(KEY_CURRENT_PAGE);
            mHasSavedInstance = savedInstanceState.getBoolean(KEY_SAVED_STATE);
            mProductSellers = savedInstanceState.getParcelableArrayList(KEY_CURRENT_SELLERS);
        }

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The visited profile's screen name comes from application-wide state, not from the
            // arguments.
            mSellerScreenName = CustomApplication.getCurrentlyVisitedProfileName();
            mParentFragmentType = (FragmentType) arguments.getSerializable("parent_fragment");
            if(mParentFragmentType != null) {
                // The parent's tag is its type name followed by the "unique_md5_key" argument,
                // which has to match the tag the parent was added with or no parent is found.
                mParentFragment = (BaseFragment) getBaseActivity().getSupportFragmentManager().findFragmentByTag(mParentFragmentType+arguments.getString("unique_md5_key"));
            }
        }else {
            mParentFragmentType = FragmentType.USER_PROFILE;
        }
        //if user is not owner of wishlist page retrieve from parent().
        if(mParentFragment != null && mSellerScreenName == null) {
            // The parent is cast to UserProfileFragment, so any parent found here must be of that
            // type.
            mSellerScreenName = ((UserProfileFragment) mParentFragment).getSellerScreenName();
        }
    }

    /**
     * callback called when user create the view of fragment.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.user_profile_products_layout, container, false);
        mNoWishlistView = rootView.findViewById(R.id.profile_products_no_products_container);

        TextView textTop = (TextView) rootView.findViewById(R.id.profile_products_empty_text);
        textTop.setText(getString(R.string.STRING_PROFILE_NO_WISHLIST1));
        TextView textBottom = (TextView) rootView.findViewById(R.id.profile_products_empty_text2);
        textBottom.setText(getString(R.string.STRING_PROFILE_NO_WISHLIST2));

        Button exploreButton = (Button) rootView.findViewById(R.id.profile_products_explore_button);
        exploreButton.setVisibility(View.VISIBLE);
        // Hidden containers do not matter here: the explore button is always shown, and its click
        // opens the home screen.
        exploreButton.setOnClickListener(mOnClickListener);
        
        mProductsContainer = (RelativeLayout) rootView.findViewById(R.id.profile_products_container);

        mCatalogGridView =  (RecyclerView) rootView.findViewById(R.id.profile_products_grid);

        // Spacing between grid items; the tag set on the next line is not read anywhere in this
        // class.
        mCatalogGridView.addItemDecoration(new SpacesItemDecoration(6));
        mCatalogGridView.setTag(1);

        mCatalogGridView.addOnScrollListener(mOnScrollChangedListener);

        // Tablets take their column count from a resource, and phones use the fixed two columns.
        if(getBaseActivity().isTablet()) {
            setRecyclerView(mCatalogGridView, getResources().getInteger(R.integer.catalog_grid_num_columns));
        }else{
            setRecyclerView(mCatalogGridView, mNumberColumns);
        }

        // The settings container and its button are shown only to the owner, because only the
        // owner can change the list's visibility.
        rootView.findViewById(R.id.container_profile_settings).setVisibility(isCurrentUser() ? View.VISIBLE : View.GONE);
        View settings = rootView.findViewById(R.id.profile_products_settings);
        settings.setOnClickListener(mOnClickListener);
        settings.setVisibility(isCurrentUser() ? View.VISIBLE : View.GONE);

        mShareWishlistView = rootView.findViewById(R.id.profile_share_wishlist);
        mShareWishlistView.setOnClickListener(mOnClickListener);
        setShareWishlistViewVisibility();
        // For a top-level or profile-hosted grid, each touch asks the fifth ancestor not to
        // intercept, so that container does not take over the grid's scroll gestures.
        if(mParentFragment == null || mParentFragmentType == FragmentType.USER_PROFILE) {
            mCatalogGridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The chain of five getParent calls relies on the exact nesting of the layouts
                    // that hold this view.
                    v.getParent().getParent().getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning false leaves the event to the RecyclerView's own scrolling and
                    // clicks.
                    return false;
                }
            });
        }
        // The second empty-state line is meant for the owner only, so visitors see just the first.
        if(!isCurrentUser()) {
            textBottom.setVisibility(View.GONE);
        }
        return rootView;
    }


    /**
     * callback called when user resume fragment after pause.
     * Loads the wishlist if no adapter is set yet and handles a pending wishlist action.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isDetached()) {
            Log.d(TAG, " ---> RESUME FRAGMENT ---> Get Information ");
            //make sure the keyboard is hide
            getBaseActivity().hideSoftKeyboard();
            // No adapter means the view is fresh, either first shown or recreated, so data must be
            // restored or loaded; a view that still has its adapter keeps its list.
            if(null == mCatalogGridView.getAdapter()) {
                if(mHasSavedInstance && mCurrentProducts != null){
                    // The restored list is passed as a later page so it is kept, and a new adapter
                    // is built because none is set yet.
                    setAdapter(null,mNumberColumns, false);
                    // The flag is cleared so that a later view without an adapter fetches from the
                    // server instead of reusing this list again.
                    mHasSavedInstance = false;
                    mNoWishlistView.setVisibility(View.GONE);
                    mProductsContainer.setVisibility(View.VISIBLE);
                    hideLoading();
                } else {
                    // With nothing to restore, the list starts again from page 1, and
                    // getCustomerWishlist clears any old adapter items.
                    mHasSavedInstance = false;
                    showLoading();
                	mPageNumber = 1;
                	getCustomerWishlist(1);
                }
            }

            Bundle arguments = getArguments();
            // A pending product under "sku" comes back after login; it is added to the wishlist,
            // or removed when marked for removal, and the key is removed so the action runs only once.
            if (arguments.containsKey("sku") && !arguments.getBoolean("remove_from_wishlist")) {
                DetailedProduct productToAdd = (DetailedProduct) arguments.getParcelable("sku");
                mPageNumber = arguments.getInt("current_page");
                int position;
                // When the position is missing the argument defaults to -1 and no request is sent,
                // but the "sku" key is still removed.
                if((position = arguments.getInt(POSITION, -1)) != -1){
                    addProductToWishlist(productToAdd, position, FragmentType.USER_PROFILE);
                }
                arguments.remove("sku");
            }else if(arguments.containsKey("sku")) {
                CatalogProduct productToRemove = (CatalogProduct) arguments.getParcelable("sku");
                mPageNumber = arguments.getInt("current_page");
                int position;
                if(( position = arguments.getInt(POSITION, -1)) != -1){
                    removeProductFromWishlist(productToRemove, position, FragmentType.USER_PROFILE);
                }
                arguments.remove("sku");
                arguments.remove("remove_from_wishlist");
            }
            
            // The same empty bundle is reported under both the own-wishlist and the
            // profile-wishlist screen.
            Bundle trackingData = new Bundle();
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.MY_WISHLIST, trackingData);
            TrackingManager.trackScreen(TrackingManager.TrackingScreen.PROFILE_WISHLIST, trackingData);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_LIST_TYPE, 2);

        // The list is cast to ArrayList because Bundle only stores parcelable ArrayLists.
        outState.putParcelableArrayList(KEY_CURRENT_PRODUCTS, (ArrayList)mCurrentProducts);
        outState.putInt(KEY_CURRENT_PAGE, mPageNumber);
        // Tells onCreate after recreation that a saved list exists, so onResume rebuilds from it
        // instead of calling the API.
        outState.putBoolean(KEY_SAVED_STATE, true);
        outState.putParcelableArrayList(KEY_CURRENT_SELLERS, mProductSellers);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Impressions collected by the adapter while scrolling are sent as one batch when the
        // fragment pauses, and only if there are any.
        if (mListProdImpressions != null && !mListProdImpressions.isEmpty()) {
            GTMTracker.pushProductImpressions("Seller", 
                    mListProdImpressions, null, null);
        }
    }


    /**
     * Set visibility to share wishlist view.
     */
    private void setShareWishlistViewVisibility(){
        // The share button is shown only to the wishlist owner and only when the wishlist is
        // public and has a share link.
        mShareWishlistView.setVisibility(isCurrentUser() && mSharedWishlist && mSharedWishlistLink != null?
                View.VISIBLE
                : View.GONE);
    }


    /**
     * Generic on click listener for buttons that don't use
     * onCLickListener Interface.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId() == R.id.profile_products_explore_button) {
                // Home opens as a single instance on the back stack, so going back returns to this
                // wishlist.
                ScreenManager.newScreen(FragmentType.HOME).addToBackstack().setIsSingleInstance(true).show(getBaseActivity());
            }else if(v.getId() == R.id.profile_products_settings) {
                // The switch dialog sends a WishlistEditRequest that sets "status" to "public" or
                // "private", and its reply comes back as EDIT_WISHLIST_EVENT in onSuccessEvent,
                // which flips mSharedWishlist.
                RequestBasedSwitchDialogFragment dialogFragment = new RequestBasedSwitchDialogFragment();
                dialogFragment.setTargetFragment(mParentFragment, 0);
                dialogFragment.setTitle(getString(R.string.STRING_PROFILE_WISHLIST_SETTINGS))
                    .setText(getString(R.string.STRING_PROFILE_WISHLIST_VISIBILITY))
                    .setSwitchValue(mSharedWishlist)
                    .setRequestField("status")
                    .setRequest(new WishlistEditRequest(), null, mResponseCallback)
                    .setCustomValues("public", "private");
                dialogFragment.show(getBaseActivity().getSupportFragmentManager(), "wishlist_visibility");
            }else if(v.getId() == R.id.profile_share_wishlist) {
                BaseActivity activity = getBaseActivity();
                Context context = getBaseActivity().getApplicationContext();
                String sharedByYou = getString(R.string.STRING_WISHLIST_SHARE_SUBJECT);
                String shareBody = getString(R.string.STRING_WISHLIST_SHARE_BODY);
                String shopName = getString(R.string.shopname);
                String shareDialogTitle = getString(R.string.shopname);
                // String.replace swaps every "/mobapi/" segment in the share link for "/" before
                // it is shared; the button is only visible when the link is non-null.
                String shareUrl =  mSharedWishlistLink.replace("/mobapi/", "/");
                ViewUtils.createShareWithAllIntent(activity, context, sharedByYou, shareBody, shopName, shareDialogTitle, shareUrl,"WishlistSelect",
                                    CustomApplication.CUSTOMER.getScreenName(), getResources().getString(R.string.gtm_share_wishlist), ViewUtils.SocialSharingSource.FROM_WISHLIST);
            }else{
                // Any other view routed here reloads the list from page 1 unless that view is
                // already selected.
                if(!v.isSelected()) {
                    showLoading();
                    mPageNumber = 1;
                    getCustomerWishlist(1);
                }
            }
        }
    };

    /**
     * Request customer's wish list to API.
     *
     * @param pageNumber The page number to be requested.
     */
    private void getCustomerWishlist(final int pageNumber) {
        // -1 means the last page is already loaded, so only the loading overlay is hidden and no
        // request goes out.
        if(pageNumber != -1) {
            Bundle bundle = new Bundle();
            if(mSellerScreenName != null && !mSellerScreenName.isEmpty()) {
                // Raised before the request so onScrolled cannot request the same page again while
                // this one is in flight.
                mIsLoadingMore = true;
                bundle.putString("screen_name", mSellerScreenName);
                bundle.putString("filter", "active");
                bundle.putInt("page", pageNumber);
                // The page size of 30 matches the threshold of 30 in setupProductsPage and
                // setAdapter that decides whether more pages exist.
                bundle.putInt("maxitems", 30);
                RequestManager.newRequest(new CustomerViewWishlistRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                // On a page 1 reload the current adapter is emptied right after the request is
                // sent, so the new first page does not pile onto the old items.
                if(pageNumber == 1 && mCatalogGridView != null) {
                    CatalogAdapter adapter = (CatalogAdapter) mCatalogGridView.getAdapter();
                    if(adapter != null) {
                        adapter.clear();
                    }
                }
            }else{
                // Without an owner screen name nothing can be requested, so the empty state is
                // shown at once.
                mNoWishlistView.setVisibility(View.VISIBLE);
                mProductsContainer.setVisibility(View.GONE);
            }
        }else {
            hideLoading();
        }
    }

    @Override
    protected void onSuccessEvent(final BaseRequest request) {
        final Bundle bundle = request.getResponseBundle();

        switch (request.getEventType()) {
            case GET_CUSTOMER_WISHLIST_EVENT:
                final CustomerViewWishlistRequest customerViewWishlistRequest = (CustomerViewWishlistRequest)request;
                final Wishlist wishlistResult = customerViewWishlistRequest.getResponse();
                // Sellers are stored even when the wishlist has no groups.
                mProductSellers = wishlistResult.getProductSellers();
                if(!wishlistResult.getGroups().isEmpty()){
                    mSharedWishlist = wishlistResult.isWishlistShared();
                    mSharedWishlistLink = wishlistResult.getShareLink();
                    setShareWishlistViewVisibility();
                    // Only the first group's products are shown, and any other groups are ignored.
                    final WishlistGroup defaultGroup = wishlistResult.getGroups().get(0);
                    setupProductsPage(defaultGroup.getWishlist());
                }else{
                    // An empty group list shows the products container rather than the empty view;
                    // view changes happen only while the fragment is visible and attached.
                    if(!isDetached() && isVisible()) {
                        mNoWishlistView.setVisibility(View.GONE);
                        mProductsContainer.setVisibility(View.VISIBLE);
                        hideLoading();
                    }
                }
                break;
            case ADD_ITEMS_TO_WISHLIST_EVENT:
                CatalogAdapter adapterAdd = (CatalogAdapter) mCatalogGridView.getAdapter();
                // Bundle.getInt returns 0 when the key is absent, so a missing position targets
                // the first item.
                int positionAdd = bundle.getInt(POSITION);
                if (adapterAdd != null) {
                    adapterAdd.setInWishlist(positionAdd, true);
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_ADD_TO_WISHLIST), false);
                    adapterAdd.notifyDataSetChanged();
                    // Only on the owner's own list is the parent told about the new item and the
                    // empty state swapped for the grid.
                    if(mParentFragment != null && isCurrentUser()) {
                        mParentFragment.sendValuesToFragment(UserProfileFragment.ProfileActions.ACTION_ADD_WISHLIST.ordinal(), UserProfileFragment.Tabs.WISHLIST_TAB);
                        mNoWishlistView.setVisibility(View.GONE);
                        mProductsContainer.setVisibility(View.VISIBLE);
                    }
                    hideLoading();
                }
                // Without an adapter the product is unknown and the tracking is sent without it.
                CatalogProduct currentProductAdd = adapterAdd != null ? adapterAdd.getItem(positionAdd) : null;                
                // Track ADD_TO_WISHLIST
                Bundle addWishlistTrackingData = new Bundle();
                addWishlistTrackingData.putString("pageName", getString(R.string.gtm_wishlist_profile));
                if(currentProductAdd!=null){
                    addWishlistTrackingData.putString("listingID", currentProductAdd.getSku());
                    addWishlistTrackingData.putDouble("value", currentProductAdd.getSpecialPrice().doubleValue());
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_WISHLIST, addWishlistTrackingData);
                break;

            case REMOVE_ITEM_FROM_WISHLIST_EVENT:
                // product in position in current product list will be removed.
                CatalogAdapter adapterRemove = (CatalogAdapter) mCatalogGridView.getAdapter();
                int positionRemove = bundle.getInt(POSITION);
                CatalogProduct currentProduct = null;
                if (adapterRemove != null) {
                    // The product is read before it is changed so that the cart table flag and the
                    // tracking can use its sku and price.
                    currentProduct = adapterRemove.getItem(positionRemove);
                    adapterRemove.setInWishlist(positionRemove, false);
                    // Only the owner's list drops the entry from mCurrentProducts; on another
                    // user's list the product stays and is just marked as not wished.
                    if(isCurrentUser()) {
                        mCurrentProducts.remove(positionRemove);
                    }
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULLY_REMOVE_FROM_WISHLIST), false);
                    adapterRemove.notifyDataSetChanged();
                    if(mParentFragment != null) {
                        mParentFragment.sendValuesToFragment(UserProfileFragment.ProfileActions.ACTION_REMOVE_WISHLIST.ordinal(),UserProfileFragment.Tabs.WISHLIST_TAB);
                    }
                    // When the adapter holds no items the empty state replaces the grid.
                    if(adapterRemove.getItemCount() == 0){
                        mNoWishlistView.setVisibility(View.VISIBLE);
                        mProductsContainer.setVisibility(View.GONE);
                    }
                    // Keeps the wishlist flag in the local cart table in step with the server.
                    CartTableHelper.setInWishlist(currentProduct.getSku(), false);
                    hideLoading();
                }
              
                // Track REMOVE_FROM_WISHLIST
                Bundle removeWishlistTrackingData = new Bundle();
                if(currentProduct!=null){
                    removeWishlistTrackingData.putString("listingID", currentProduct.getSku());
                    removeWishlistTrackingData.putDouble("value", currentProduct.getSpecialPrice().doubleValue());
                }
                removeWishlistTrackingData.putString("pageName", getString(R.string.gtm_wishlist_profile));
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.REMOVE_FROM_WISHLIST, removeWishlistTrackingData);
                break;
                
            case EDIT_WISHLIST_EVENT:
                getBaseActivity().hideLoading();
                // The message and the tracking event are picked from the state before the change:
                // a list that was public (mSharedWishlist true) now shows the private message and
                // tracks WISHLIST_PRIVATE, and after the flip on the next line the share button
                // hides.
                getBaseActivity().displayInformationMessage(getString(mSharedWishlist?
                        R.string.STRING_PROFILE_WISHLIST_PRIVATE
                        : R.string.STRING_PROFILE_WISHLIST_PUBLIC),
                        false);
                
                if(!mSharedWishlist) {
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.WISHLIST_PUBLIC, bundle);
                } else {
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.WISHLIST_PRIVATE, bundle);
                }
                
                mSharedWishlist = !mSharedWishlist;
                setShareWishlistViewVisibility();
                break;
                
            case GET_PRODUCT_EVENT_SIMPLES:
                getBaseActivity().hideLoading();
                
                DetailedProduct detailedProduct = ((GetDetailProductRequest) request).getResponse();
                ArrayList<SimpleProduct> simpleProducts = detailedProduct.getProductSimples();
                
                // A product with simples goes on to the size step, and one with none goes to
                // contacting the seller.
                if(simpleProducts != null && !simpleProducts.isEmpty()) {
                    ArrayList<SimpleProduct> buyableSimpleProducts = getBuyableProductsList(simpleProducts);
                    // Only simples with quantity above 0 count; a single one is bought directly,
                    // so three simples with one in stock skip the size sheet.
                    if (buyableSimpleProducts.size() == 1) {
                        mCurrentSimpleSelected = buyableSimpleProducts.get(0);
                        addCartOrBuy();
                    } else {
                        // Zero or several buyable simples open the size sheet, whose onClosed
                        // reads the chosen index only when the list is not empty.
                        mProceedCheckoutAfter = true;
                        createSizePopup(buyableSimpleProducts);
                    }
                } else {
                    // if the seller has a contact phone show a dialog with it
                    if((null != mProductToAddCart.getSeller().getContactPhone() && !mProductToAddCart.getSeller().getContactPhone().isEmpty())){
                        showContactPhonePopup(mProductToAddCart.getSeller().getContactPhone());
                    } else {
                        createMessageDialog();
                    }
                }
            // GET_PRODUCT_EVENT_SIMPLES has no break and runs on into this case, which only
            // breaks.
            default:
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(final BaseRequest request) {

        // Event-specific handling runs only when the activity did not already handle the error
        // response.
        if (!getBaseActivity().handleErrorResponse(request.getResponseBundle())) {
            switch (request.getEventType()) {

                case GET_CUSTOMER_WISHLIST_EVENT:
                    mIsLoadingMore = false;
                    mNoWishlistView.setVisibility(View.VISIBLE);
                    mProductsContainer.setVisibility(View.GONE);
                    // A failed first page also tells the parent fragment, sending the USER_PROFILE
                    // ordinal with no payload.
                    if (mParentFragment != null && mPageNumber == 1) {
                        mParentFragment.sendValuesToFragment(FragmentType.USER_PROFILE.ordinal(), null);
                    }
                    break;
                case ADD_ITEMS_TO_WISHLIST_EVENT:
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_FAILED_ADD_TO_WISHLIST), true);
                    // A refresh redraws the item with its previous wishlist state, undoing any
                    // change the item view made on tap.
                    mCatalogGridView.getAdapter().notifyDataSetChanged();
                    break;
                case REMOVE_ITEM_FROM_WISHLIST_EVENT:
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_FAILED_REMOVE_FROM_WISHLIST), true);
                    mCatalogGridView.getAdapter().notifyDataSetChanged();
                    break;
                case EDIT_WISHLIST_EVENT:
                    getBaseActivity().hideLoading();
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_PROFILE_WISHLIST_STATE_ERROR), true);
                    break;
                default:
                    break;
            }
        }
        // The overlay is hidden for every error, handled or not, and returning true marks the
        // error as consumed.
        hideLoading();
        return true;
    }

    private void createMessageDialog() {
        // A logged-in customer gets a CONTACT_SELLER tracking event and then the ask-seller
        // screen; a guest is sent to login first.
        if(CustomApplication.INSTANCE.isLoggedIn()){
            Bundle bundle = new Bundle();
            bundle.putString("category", "ContactSeller");
            if(CustomApplication.CUSTOMER != null) {
                bundle.putString("action", CustomApplication.CUSTOMER.getIdAsString());
            }
            // The "label" may be written twice, but both writes put the same sku, so the result is
            // unchanged.
            if(mProductToAddCart != null && null != mProductToAddCart.getSeller()) {
                bundle.putString("label", mProductToAddCart.getSku());
            }
            if(mProductToAddCart != null) {
            	bundle.putLong("value", mProductToAddCart.getSpecialPriceConverted().longValue());
            	bundle.putString("label", mProductToAddCart.getSku());
            	bundle.putString("transaction_sku", mProductToAddCart.getSku());
            }
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.CONTACT_SELLER, bundle);
            // The ask-seller screen opens only when the product has a seller, since that screen
            // needs the seller's name and id.
            if(mProductToAddCart != null && null != mProductToAddCart.getSeller()) {
                Bundle bundled = new Bundle();
                bundled.putBoolean("next_step", true);
                bundled.putString("ask_seller_seller_name", mProductToAddCart.getSeller().getScreenName());
                bundled.putString("ask_seller_id", String.valueOf(mProductToAddCart.getSeller().getSellerId()));
                bundled.putString("ask_seller_sku", mProductToAddCart.getSku());
                bundled.putString("ask_seller_product_name", mProductToAddCart.getName());
                // The first product image is sent as the preview when the product has images;
                // otherwise null is sent.
                bundled.putString("ask_seller_product_image", mProductToAddCart.getProductImages() != null && !mProductToAddCart.getProductImages().isEmpty() ? mProductToAddCart.getProductImages().get(0) : null);
                bundled.putBoolean("came_from_pdv", true);
                ScreenManager.newScreen(FragmentType.ASK_SELLER).setParent(FragmentType.USER_PROFILE_WISHLIST).setParameters(bundled).show(getBaseActivity());
            }
        } else {
            // For a guest, the registration step support is set up to go to product details in the
            // ask-seller special step after login.
            Bundle bundle = new Bundle();
            bundle.putBoolean("next_step", true);
            bundle.putString("productUrl", mProductToAddCart.getShareUrl());
            bundle.putParcelable("response", mProductToAddCart);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.PRODUCT_DETAILS); 
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setSpecialStep(RegistrationStepSupport.SPECIAL_STEP.PDV_ASK_SELLER);            
            ScreenManager.newScreen(FragmentType.LOGIN).setParent(FragmentType.USER_PROFILE_WISHLIST).setParameters(bundle).show(getBaseActivity());
        }
        
    }

    private void showContactPhonePopup(String contactPhone) {
        // The phone number is put into the localized popup text with String.format.
        String message = String.format(getResources().getString(R.string.STRING_PRODUCT_DETAILS_SHOW_PHONE_NUMBER_POPUP_TEXT), contactPhone);
        mDialog = DialogGenericFragment.newInstance(getResources().getString(R.string.STRING_PRODUCT_DETAILS_SHOW_PHONE_NUMBER_POPUP_TITLE),
                                                    getResources().getString(R.string.STRING_OK), 
                                                    message, 
                                                    mGenericDialogListener, 
                                                    DialogGenericFragment.DialogType.DIALOG_TEXT_PHONE);
        // The dialog is built in any case but shown only while the fragment's UI is active, so no
        // show happens when it is not.
        if(isFragmentUIActive()) {
            mDialog.show(getFragmentManager(), null);
        }
    }

    /**
     * Show a bottom sheet to choose the size of the product to add to cart.
     *
     * @param buyableSimpleProducts the simples that can be bought
     */
    private void createSizePopup(final ArrayList<SimpleProduct> buyableSimpleProducts) {
        Bundle bundle = new Bundle();
        // The sheet gets the product as a DetailedProduct under "filter" and the buyable simples
        // under "buyable_list".
        bundle.putParcelable("filter", new DetailedProduct(mProductToAddCart));
        bundle.putParcelableArrayList("buyable_list", buyableSimpleProducts);
        mCurrentSheet = CustomBottomSheet.newInstance(getBaseActivity().getApplicationContext(), CustomBottomSheet.SheetType.SIZE, bundle, new ClosableSlidingLayout.SlideListener() {
            
            @Override
            public void onOpened() { }
            
            @Override
            public void onClosed(Bundle data) {
                // A null bundle means the sheet closed without a choice; otherwise the index under
                // "right_drawer_filter_option_index" picks the simple, and index 0 picks the first
                // buyable one.
                if(null != data && !buyableSimpleProducts.isEmpty()) {
                    int pos = data.getInt("right_drawer_filter_option_index");
                    mCurrentSimpleSelected = buyableSimpleProducts.get(pos);
                    addCartOrBuy();
                }
                // The sheet is dismissed on every close, whether a size was picked or not.
                if(mCurrentSheet != null){
                    mCurrentSheet.dismiss();
                }
            }
        });
        mCurrentSheet.show(getFragmentManager(), "sort_bottom_sheet");
    }

    /**
     * Add the selected simple to the cart and show the result.
     */
    private void addToCart() {
        // A simple with quantity 0 or less is skipped here with no message; one with quantity but
        // no available stock gets the out-of-stock message.
        if (mCurrentSimpleSelected.getQuantity() > 0) {
            if(mCurrentSimpleSelected.getAvailableStock() > 0){
                // The cart table helper caps the add at the available stock and returns a code
                // from 0 to 3, each handled below.
                int res = CartTableHelper.addProductToCart(new ProductCartObject(new DetailedProduct(mProductToAddCart), mCurrentSimpleSelected), mCurrentSimpleSelected.getAvailableStock());
                // All three animations are loaded up front, but each case uses at most one of
                // them.
                final Animation cartCounterAnim = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.cart_counter_anim);
                final AnimatorSet mAdCartSet = MyAnimationUtils.getBouncerAnim(getBaseActivity().getCartIconView());
                final Animation cartFailAnim = AnimationUtils.loadAnimation(getBaseActivity(), R.anim.cart_icon_no_success);
                switch (res) {
                case 0: // out of stock
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_OUT_OF_STOCK), true);
                    break;
                case 1: // success add first item
                    mAdCartSet.start();
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULL_ADEDD_TO_CART), false);
                    break;
                case 2: // success add    
                    // The badge holds the count as text, so it is read, incremented and written
                    // back instead of being read from the cart table.
                    CustomTextView tv = getBaseActivity().getCartCounterTextView();
                    if (tv != null) {
                        String num = tv.getText().toString();
                        
                        // An empty badge counts as 0, so it is made visible and set to "1"; a
                        // badge showing "4" becomes "5".
                        int currentCount = num.isEmpty() ? 0 : Integer.valueOf(num);

                        if (currentCount == 0) {
                            tv.setVisibility(View.VISIBLE);
                        }
                        tv.setText(String.valueOf(currentCount + 1));
                        getBaseActivity().getCartCounterTextView().startAnimation(cartCounterAnim);
                    }                    

                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_SUCCESSFULL_ADEDD_TO_CART), false);
                    break;
                case 3: // failed to add
                    // too many products on cart
                    getBaseActivity().getCartIconView().startAnimation(cartFailAnim);
                    // The dialog gives a way to open the cart so the customer can remove items
                    // before adding this one.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                    builder.setMessage(getString(R.string.STRING_MAX_PRODS_ON_CART));
                    builder.setPositiveButton(getString(R.string.STRING_VIEW_CART), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScreenManager.newScreen(FragmentType.CART).setParameters(new Bundle()).addToBackstack()
                            .show(getBaseActivity(), new BaseFragment.Builder().withTitle(R.string.STRING_CART_TITLE).withBackButtonEnabled(true).withExtendedToolBar(false).withRightDrawer(false));
                        }
                    });
                    builder.setNegativeButton(getString(R.string.STRING_OK), null);
                    builder.show();
                    break;
                }
            } else {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_OUT_OF_STOCK), true);
            }
        }
    }
    
    /**
     * Add the selected simple to the cart and, when the cart is disabled, go on to checkout.
     */
    private void addCartOrBuy() {
        Bundle bundle = new Bundle();
        // The two branches depend on isCartEnabled: when it returns false the item is added and
        // the flow goes on to checkout, and when it returns true the item is only added and
        // ADD_TO_CART is tracked.
        if(!CustomApplication.INSTANCE.isCartEnabled()) {
            addToCart();
            // normal flow
            if(CustomApplication.INSTANCE.isLoggedIn()) {
                // A logged-in customer with at least one address goes straight to the first
                // checkout step; with none, an address form opens first, marked as coming from
                // checkout step one.
                if (!CustomApplication.CUSTOMER.getAddresses().isEmpty()) {
                    ScreenManager.newScreen(FragmentType.CHECKOUT_STEP_ONE).setParameters(bundle).addToBackstack().setIsSingleInstance(true)
                        .show(getBaseActivity(), new BaseFragment.Builder().withTitle(R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING).withBackButtonEnabled(true));
                    //Tracking checkout step start
                    GTMTracker.pushCheckoutSteps(CartTableHelper.getCartEntries(), 1, "", null);                       
                } else {
                    // no address yet
                    Bundle bundled = new Bundle();
                    bundled.putBoolean("from_checkout_step_one", true);
                    ScreenManager.newScreen(FragmentType.ADD_NEW_ADDRESS).setParent(FragmentType.ADDRESSES).setParameters(bundled).show(getBaseActivity());
                }
            } else {
                // A guest goes to login with the first checkout step stored as the next step, so
                // checkout resumes after sign-in.
                Bundle bundled = new Bundle();
                bundled.putBoolean("builder", true);
                bundled.putInt("title", R.string.STRING_TRANSACTION_DETAILS_TAB_SHIPPING);
                //set the next screens
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CHECKOUT_STEP_ONE);
                CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundled);
                
                ScreenManager.newScreen(FragmentType.LOGIN).setParameters(bundled).show(getBaseActivity());
            }
        }else {
            addToCart();
            // The tracking bundle carries the selected simple, not the wishlist product.
            bundle.putParcelable("product", mCurrentSimpleSelected);
            TrackingManager.trackEvent(TrackingManager.TrackingEvent.ADD_TO_CART, bundle);
        }
    }
    
    /**
     * Filters to simples with quantity above 0 and keeps their order; an empty input gives an
     * empty list.
     */
    private ArrayList<SimpleProduct> getBuyableProductsList(ArrayList<SimpleProduct> productSimples) {
        ArrayList<SimpleProduct> buyableSimpleProducts = new ArrayList<>();
        for (SimpleProduct simple : productSimples) {
            if (simple.getQuantity() > 0) {
                buyableSimpleProducts.add(simple);
            }
        }
        return buyableSimpleProducts;
    }

    /**
     * hide the loading view.
     */
    private void hideLoading(){
        // The overlay is looked up only once a view exists; before that the call does nothing.
        if(mLoading == null){
            View view = getView();
            if(view != null){
                mLoading = view.findViewById(R.id.profile_products_loading_overlay);
            }
        }
        if(mLoading != null){
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * show the loading view.
     */
    private void showLoading(){
        // Same lazy lookup as hideLoading, so either method can be the first to find the overlay.
        if(mLoading == null){
            final View view = getView();
            if(view != null){
                mLoading = view.findViewById(R.id.profile_products_loading_overlay);
            }
        }
        if(mLoading != null){
            mLoading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setup the products page.
     *
     * @param productsList The list of products.
     */
    private void setupProductsPage(final ArrayList<CatalogProduct> productsList) {
        // A null list changes nothing, so mIsLoadingMore stays as it was.
        if (productsList != null) {
            final int size = productsList.size();

            // mPageNumber still holds the page just received here, because the increment comes
            // after this check.
            boolean isFirstPage = mPageNumber == 1;

            // get catalog adapter
            setAdapter(productsList, mNumberColumns, isFirstPage);
            
            // Page views are tracked only for pages after the first.
            if (!isFirstPage) {
            	trackPagingWishlist();
            } 

            // A page shorter than 30 is the last one: for example 12 items set mPageNumber to -1
            // and hide the bottom loader, while a full page of 30 moves it from 2 to 3.
            if (size < 30) {
                mPageNumber = -1;
                if(mCatalogGridView.getAdapter() != null) {
                    ((CatalogAdapter) mCatalogGridView.getAdapter()).setBottomLoading(false);
                }
            } else {
                mPageNumber++;
            }
            // Released here so the scroll listener may request the next page.
            mIsLoadingMore = false;

            // View changes are skipped when the response arrives after the fragment was detached
            // or hidden.
            if (!isDetached() && isVisible()) {
                mNoWishlistView.setVisibility(View.GONE);
                mProductsContainer.setVisibility(View.VISIBLE);
                hideLoading();
            }

        }
    }

    /**
     * Set the adapter with the given products.
     *
     * @param products The list of products of the current result.
     * @param numColumns The number of columns.
     * @param isFirstPage Whether the products are the first page.
     */
    private int setAdapter(final ArrayList<CatalogProduct> products, final int numColumns, boolean isFirstPage) {

        // Works with a non-empty product list, or with none at all after a restore, when
        // mCurrentProducts is used instead; any other empty result leaves the grid as it is.
        if (null != mCatalogGridView && ((null != products && !products.isEmpty()) || mHasSavedInstance)) {

            CatalogAdapter adapterGrid = (CatalogAdapter) mCatalogGridView.getAdapter();
            
            DisplayMetrics metrics = new DisplayMetrics();
            getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            
            int width = metrics.widthPixels;
            
            // A layout manager is only created when none is set; on tablets two columns map to the
            // grid-column resource and any other count to the list-column resource.
            if (null == mCatalogGridView.getLayoutManager()) {
                if(getBaseActivity().isTablet()) {
                    mCatalogGridView.setLayoutManager( new GridLayoutManager(getBaseActivity(), numColumns == 2 ? getResources().getInteger(R.integer.catalog_grid_num_columns) : getResources().getInteger(R.integer.catalog_list_num_columns)));
                }else {
                    
                    mCatalogGridView.setLayoutManager( new GridLayoutManager(getBaseActivity(), numColumns));
                }
            }
            
            // Later pages are appended both to mCurrentProducts and to the existing adapter, so
            // positions match in both.
            if (adapterGrid != null && !isFirstPage) {
                mCurrentProducts.addAll(products);
                adapterGrid.addAll(products);
                adapterGrid.notifyDataSetChanged();
            } else {
                // A first page replaces the list, while a restore or a page with no adapter keeps
                // the existing mCurrentProducts.
                if(mCurrentProducts == null || isFirstPage) {
                    de.akquinet.android.androlog.Log.i("BUNDLE_FROM_LOGIN", "mCurrentProducts 2 " + mCurrentProducts);
                    mCurrentProducts = products;
                }

                // The empty wishlist listener goes to the adapter only on another user's list; the
                // owner's adapter gets null.
                final CatalogAdapter.IWishListManagement wishListManagement = !isCurrentUser() ? mOnWishlistManagment : null;
                mListProdImpressions = new ArrayList<>();
                // Each image is as wide as a full column of the screen, for example 1080 px wide
                // over 2 columns gives 540.
                int columnWidth = width / numColumns;
                // A new adapter over mCurrentProducts with a fresh impressions list; owner-only
                // actions depend on isCurrentUser, and the bottom loader shows when 30 or more
                // products are held.
                adapterGrid = new CatalogAdapter.Builder(getBaseActivity())
                .withLayoutId(R.layout.catalog_grid_item)
                .withDataset(mCurrentProducts)
                .withTotalProducts(mCurrentProducts.size())
                .withImpressions((ArrayList)mListProdImpressions)
                .hasActions(isCurrentUser())
                .setHasFooter(false)
                .setIsSellerPage(!isCurrentUser())
                .withNumberOfColumns(numColumns)
                .withImageWidth(columnWidth)
                .withWishlistListener(wishListManagement)
                .hasWishlistCounter(false)
                .setProductActionsClickListener(mProductActionsClickListener)
                .isHomeCatalogFragment(false)
                .withMenuId(R.menu.menu_wishlist)
                .withBottomLoading(mCurrentProducts.size() >= 30)
                .withFragmentType(FragmentType.USER_PROFILE)
                .build();
                
                mCatalogGridView.setAdapter(adapterGrid);
                adapterGrid.notifyDataSetChanged();
            }
            // The product click listener is set again after both append and rebuild, so it is
            // always the same handler.
            adapterGrid.setOnClickListener(mIUserProfileWishlistClick);            
            mCatalogGridView.setVisibility(View.VISIBLE);
            mCatalogGridView.clearFocus();
            
            // A saved scroll position is applied 750 ms later, once the grid has laid out its
            // items.
            if (mCurrentScrollPosition != 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // While the page reached differs from the page saved at the click and more
                        // pages remain, the position is kept for a later call; otherwise it is
                        // applied once more and cleared, and the bottom loader is switched off.
                        if (mLoadedPage != (int) mPageNumber && mPageNumber != -1) {
                            mCatalogGridView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                        } else { 
                            mCatalogGridView.getLayoutManager().scrollToPosition(mCurrentScrollPosition);
                            mCurrentScrollPosition = 0;
                            if(mCatalogGridView.getAdapter() != null) {
                                ((CatalogAdapter) mCatalogGridView.getAdapter()).setBottomLoading(false);
                            }
                        }
                        // Hide the loading
                        getBaseActivity().hideLoading();
                    }
                }, 750);
            } else {
                // Hide the loading
                getBaseActivity().hideLoading();
            }
        }
        // The return value is always 0, and no caller in this class uses it.
        return 0;
    }

    /**
     * add product to wish list
     * 
     * @param product the product to add
     * @param position the position of the product in the list
     * @param requesterScreen the screen to return to after login
     */
    private void addProductToWishlist(BaseProduct product, int position, FragmentType requesterScreen) {
        // A guest's add is not sent: the fragment arguments are copied and extended with the
        // product, position and page, stored as the next step, and login opens; onResume then
        // replays the add.
        if (!CustomApplication.INSTANCE.isLoggedIn()) {
            // Copying getArguments keeps the screen's own arguments, such as parent type and tag
            // key, available when the screen is rebuilt after login.
            Bundle bundle = new Bundle(getArguments());
            bundle = generateBundleForLogin(position, bundle);
            bundle.putParcelable("sku", product);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(requesterScreen);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            ScreenManager.newScreen(FragmentType.LOGIN).setParent(FragmentType.USER_PROFILE).setParameters(bundle).show(getBaseActivity());
        } else {
            // The sku goes as form data and the position goes with it, and
            // ADD_ITEMS_TO_WISHLIST_EVENT reads the position back from the response bundle.
            Bundle bundle = new Bundle();
            ContentValues params = new ContentValues();
            params.put("sku", product.getSku());
            bundle.putParcelable("form_data", params);
            bundle.putInt(POSITION, position);
            RequestManager.newRequest(new CustomerAddWishlistRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        }
    }
    
    /**
     * remove product from wish list
     * 
     * @param product the product to remove
     * @param position the position of the product in the list
     * @param requesterScreen the screen to return to after login
     */
    private void removeProductFromWishlist(BaseProduct product, int position, FragmentType requesterScreen) {
        // Same login round-trip as adding, plus "remove_from_wishlist", which sends onResume down
        // the removal branch.
        if (!CustomApplication.INSTANCE.isLoggedIn()) {
            Bundle bundle = new Bundle(getArguments());
            bundle = generateBundleForLogin(position, bundle);
            bundle.putParcelable("sku", product);
            bundle.putBoolean("remove_from_wishlist", true);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(requesterScreen);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(bundle);
            ScreenManager.newScreen(FragmentType.LOGIN).setParent(FragmentType.USER_PROFILE).setParameters(bundle).show(getBaseActivity());
        } else {
            Bundle bundle = new Bundle();
            ContentValues params = new ContentValues();
            params.put("sku", product.getSku());
            bundle.putParcelable("form_data", params);
            bundle.putInt(POSITION, position);
            RequestManager.newRequest(new CustomerRemoveWishlistRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
        }
    }
    
    /**
     * Fill the bundle with the state needed to resume the wishlist action after login.
     *
     * @param position the position of the product in the list
     * @param bundle the bundle to fill
     */
    private Bundle generateBundleForLogin(int position, Bundle bundle) {
        // Writes into the given bundle and returns that same bundle; the current page and position
        // are the values onResume reads back.
        bundle.putString("fragment_name", getString(R.string.STRING_NAV_MY_PROFILE_LABEL));
        bundle.putParcelableArrayList("current_products", (ArrayList) mCurrentProducts);
        bundle.putBoolean("next_step", true);
        bundle.putBoolean("make_wishlist_request", true);
        bundle.putInt("current_page", mPageNumber);
        bundle.putInt(POSITION, position);
        return bundle;
    }
    
    private boolean isCurrentUser() {
        // A null owner name counts as the current user; otherwise the name has to equal the
        // logged-in customer's screen name, so with nobody logged in a named list is never the
        // current user's.
        return mSellerScreenName == null || (CustomApplication.CUSTOMER != null && mSellerScreenName.equals(CustomApplication.CUSTOMER.getScreenName()));
    }



    /** Wishlist listener used when the wishlist belongs to another user. */
    private final CatalogAdapter.IWishListManagement mOnWishlistManagment = new CatalogAdapter.IWishListManagement() {
    };    
    
    /** Handles the actions of each product of the wishlist. */
    private final CatalogAdapter.IProductActionsClickListener mProductActionsClickListener = new CatalogAdapter.IProductActionsClickListener() {

        // Edit does nothing on the wishlist screen.
        @Override
        public void onEditActionClick(int position, CatalogProduct currentProduct){

        }

        @Override
        public void onDeleteActionClick(int position, CatalogProduct currentProduct) {
            // product is removed from wishlist
            showLoading();
            // The overlay is shown first; the remove reply or the error handler hides it, and a
            // guest is sent to login instead.
            removeProductFromWishlist(currentProduct, position, FragmentType.USER_PROFILE);
        }

        @Override
        public void onAddToCartActionClick(int position, CatalogProduct currentProduct) {
            mProductToAddCart = currentProduct;
            // Only buyable products start the flow; the product is remembered in either case.
            if(currentProduct.isBuyable()) {
                BaseActivity activity = getBaseActivity(); 
                activity.showLoading(false);
                Bundle params = new Bundle();
                ContentValues values = new ContentValues();
                values.put("sku", currentProduct.getSku());
                // Asks only for the simples section of the product, whose reply arrives as
                // GET_PRODUCT_EVENT_SIMPLES.
                values.put("sections[index]", "simples");
                params.putParcelable("form_data", values);
                RequestManager.newRequest(new GetDetailProductRequest()).setParameters(params).setCallback(mResponseCallback).execute();
            }
        }

        @Override
        public void onShareActionClick(int position, CatalogProduct currentProduct) {
            BaseActivity activity = getBaseActivity();
            String sharedByYou = getBaseActivity().getResources().getString(R.string.STRING_SHARE_MAIL_SUBJECT_TEXT);
            String shareBody = getBaseActivity().getResources().getString(R.string.STRING_SHARE_MAIL_BODY_TEXT);
            // The share uses a fixed shop label and campaign id 0, and the product's sku as the
            // tracking medium.
            String shopName = "Example Shop";
            String productName = currentProduct.getName();
            String shareUrl = currentProduct.getShareUrl();
            String gtmSource = getString(R.string.ga_my_sales);
            String gtmMedium = currentProduct.getSku();
            final int campaignId = 0;
            ViewUtils.createProductShareIntent(activity, sharedByYou, shareBody, shopName, productName, shareUrl, gtmSource, gtmMedium, campaignId, ViewUtils.SocialSharingSource.FROM_WISHLIST);
        }
    };

    /** Opens the details of the clicked product. */
    private final UserProfileFragment.IUserProfileClick mIUserProfileWishlistClick = new UserProfileFragment.IUserProfileClick() {
        @Override
        public void onClickListener(int position) {
            // The click position indexes mCurrentProducts, which is why that list must stay in the
            // same order as the grid.
            if(null != mCurrentProducts && !mCurrentProducts.isEmpty()) { 
                CatalogProduct product = mCurrentProducts.get(position);
                // The seller is matched by screen name from the sellers in the last wishlist
                // response.
                product.setProductSeller(AppUtils.getSeller(mProductSellers, product.getSellerScreenName()));
                GTMTracker.pushProductClick("Seller", product, null, null);

                Bundle bundle = new Bundle();
                bundle.putParcelable("product", product);
                ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS).setParent(FragmentType.USER_PROFILE).setParameters(bundle).addToBackstack()
                .show(getBaseActivity());
                // The position and page are saved so setAdapter can scroll back to this product
                // when the grid is rebuilt on return.
                mCurrentScrollPosition = position;
                mLoadedPage = mPageNumber;
            }
        }

    };
    
    /** Handles the size selection and the ask seller dialogs. */
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {
        
        @Override 
        public void onDialogItemSelected(DialogGenericFragment.DialogType type, Object data, int position) {
            if(DialogGenericFragment.DialogType.DIALOG_GENERIC == type){
                // Cancelling ends the pending size step without buying anything.
                if(data instanceof DialogGenericFragment.DialogType && data == DialogGenericFragment.DialogType.DIALOG_CANCELED) {
                    mProceedCheckoutAfter = false;
                    return;
                } else if(data instanceof SimpleProduct) {
                    mCurrentSimpleSelected = (SimpleProduct) data;
                    // A size choice leads to purchase only while a size step from the simples
                    // response is pending.
                    if(mProceedCheckoutAfter){
                        mProceedCheckoutAfter = false;
                        addCartOrBuy();
                    }
                }
            } else if(DialogGenericFragment.DialogType.DIALOG_MESSAGE_WITH_CHECKBOX == type){
                // Position 1 is the only value that sends nothing.
                if ( position == 0 || position > 1 ) {//user send message and not canceled it
                    Bundle params = new Bundle();
                    ContentValues values = new ContentValues();
                    values.put( "MessageForm[sku]", mProductToAddCart.getSku());
                    values.put( "MessageForm[text]", (String) data);
                    values.put( "MessageForm[type]", "ask_seller_about_product");
                    values.put( "MessageForm[is_public]", position == 2 ? "0" : "1");// position 2 sends the message as not public
                    params.putParcelable("form_data", values);
                    RequestManager.newRequest(new MessageSendRequest()).setParameters(params).setCallback(mResponseCallback).execute();
                    getBaseActivity().showLoading(false, false);
                }
                // The soft keyboard is toggled after every message dialog result, sent or
                // cancelled.
                getBaseActivity().toggleSoftInput(InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    /**
     * create the scroll listener to handle the bottom loading view.
     */
    private final RecyclerView.OnScrollListener mOnScrollChangedListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(final RecyclerView view, final int dx, final int dy) {
            super.onScrolled(view, dx, dy);
            
            // The cast assumes a GridLayoutManager, which setRecyclerView or setAdapter installs.
            final int lastVisibleItem = ((GridLayoutManager)view.getLayoutManager()).findLastVisibleItemPosition();
            // Loads when the last visible item is within five of the end: with 30 items, position
            // 25 triggers, since 25 > 24, and position 24 does not.
            if (lastVisibleItem > view.getLayoutManager().getItemCount() - 6 && !mIsLoadingMore && mPageNumber != -1) {
                getCustomerWishlist(mPageNumber);
            }
        }
    };
    
    // GTM tracking
    private void trackPagingWishlist() {
    	Bundle trackBundle = new Bundle();
    	// A named list that belongs to someone else uses the seller-likes page name; the own
    	// profile uses profile likes.
    	String pageName = mSellerScreenName != null && (CustomApplication.CUSTOMER == null || !mSellerScreenName.equals(CustomApplication.CUSTOMER.getScreenName()))? getString(R.string.gtm_screen_seller_page_likes) : getString(R.string.gtm_screen_profile_likes);
    	// The screen name is the page name followed by the owner's name and the page number; it is
    	// called before setupProductsPage increments, so page 2 is reported as 2.
    	String screenName = pageName + mSellerScreenName;
        screenName += " | " + getString(R.string.gtm_screen_page) + mPageNumber;
        trackBundle.putString("screen_name", screenName);
        // Sent under the PDV_RATINGS screen constant with the built name.
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.PDV_RATINGS, trackBundle);
    }

}

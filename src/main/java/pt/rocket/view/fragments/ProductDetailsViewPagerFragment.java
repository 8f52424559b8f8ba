/*
 * Shows a swipeable pager of product detail pages built from a product list passed in the fragment
 * arguments, and loads further pages of products as the user nears the end. onCreateView reads the
 * arguments and opens the pager on the product whose SKU matches the chosen one. Each page change
 * swaps the current product, tracks the catalog scroll position and, within three items of the
 * end, fires a search or all-products request. onSuccessEvent appends the results and advances
 * mPageNumber, or sets it to -1 when no more pages are expected. On back, the scroll position and
 * page number go to the catalog or campaign fragment the user came from.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.akquinet.android.androlog.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.AllProductsRequest;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.ProductDetailsViewPagerAdapter;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.DetailedProduct;
import pt.rocket.view.utils.CustomPagerTransformer;

/**
 * ProductDetailsViewPagerFragment class. Shows the products ViewPager with the
 * products that are available and handles the swipe functionality to display
 * the available products.
 * 
 */
public class ProductDetailsViewPagerFragment extends BaseFragment {
	/**
	 * Product on the selected page, rebuilt from mCatalogProduct on every page change and given
	 * its seller from mAllSellersList.
	 */
	private DetailedProduct mCurrentProduct;
	private CatalogProduct mCatalogProduct;
	private ProductDetailsViewPagerAdapter mProductDetailsViewPagerAdapter;
	/**
	 * Sellers keyed by seller screen name; replaced by the map from the arguments and extended
	 * with the sellers of each loaded page.
	 */
	private HashMap<String, ProductSeller> mAllSellersList;
	/**
	 * Products backing the pager; the pager position is used directly as an index into this list,
	 * and loaded pages are appended to its end.
	 */
	private ArrayList<CatalogProduct> mProducts = new ArrayList<CatalogProduct>();
	private Bundle mBundle;
	private String mProductListUrl;
	private Bundle mRequestParameters;
	/**
	 * Next page to request, or -1 once the last page is known to be loaded; while it is -1 no more
	 * products are requested.
	 */
	private int mPageNumber = 1;
	// true while a request for more products is pending
	private boolean mIsLoadingMore = false;
	/**
	 * Page size sent with each request and used in onSuccessEvent to decide whether another page
	 * exists.
	 */
	private int mMaxPageItems;
	// scroll position of catalog page
	private int mScrollPosition;
	// previous page position
	private int mPreviousPosition;
	// loading overlay view
	private View mLoading;
	/**
	 * Ordinal of a Source constant; it indexes Source.values(), so a value outside 0 to 3 throws
	 * when more products are loaded or back is pressed.
	 */
	private int mCameFrom;

	/**
	 * The constant order matters because came_from_key holds an ordinal: 0 is catalog, 1 homepage,
	 * 2 homepage boxes, 3 campaign.
	 */
	public enum Source {
		CAME_FROM_CATALOG, CAME_FROM_HOMEPAGE, CAME_FROM_HOMEPAGE_BOXES, CAME_FROM_CAMPAIGN
	}

	public ProductDetailsViewPagerFragment() {
		super(R.string.STRING_PRODUCT_DETAILS_FRAGMENT_TITLE, null, true);
		mAllSellersList = new HashMap<String, ProductSeller>();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.rocket.view.fragments.BaseFragment#getFragmentType()
	 */
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.PRODUCT_DETAILS_VIEW_PAGER;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		int desiredPosition = 0;

		if (null != getArguments()) {
			// Check from which page we've come to request the correct products
			mBundle = getArguments();
			// A missing key reads as 0, which selects CAME_FROM_CATALOG.
			mCameFrom = mBundle.getInt("came_from_key");

			mProducts = mBundle.getParcelableArrayList("products_list_key");
			mCatalogProduct = mBundle.getParcelable("product_key");
			mCurrentProduct = new DetailedProduct(mCatalogProduct);
			Serializable serializable = mBundle.getSerializable("seller_list");
			// A missing seller_list keeps the empty map, in which case onPageSelected attaches no
			// seller.
			if (null != serializable)
				mAllSellersList = (HashMap) serializable;

			if (null != mCurrentProduct) {
				// desired position as current product
				desiredPosition = findIndexBySKU(mCurrentProduct);
			}
			mProductListUrl = mBundle.getString("products_list_url_key");

			mMaxPageItems = mBundle.getInt("max_page_items_key");

			// Starting catalog scroll offset; it moves by one per swipe and is returned to the
			// source fragment on back.
			mScrollPosition = mBundle.getInt("scroll_position_key", 0);

			mRequestParameters = mBundle.getParcelable("request_parameters_key");

			// The stored page number is lowered by one, so page_number 3 gives 2; when the key is
			// missing getInt gives 0 and this becomes -1, so no further pages will be requested.
			mPageNumber = mBundle.getInt("page_number") - 1;
			// Seeding the previous position with the start position lets the first swipe count as
			// exactly one step in its direction.
			mPreviousPosition = desiredPosition;
		}
		View view = inflater.inflate(R.layout.product_detail_view_pager_layout_default, container, false);
		// The adapter receives the same argument bundle object; it is null when the fragment has
		// no arguments.
		mProductDetailsViewPagerAdapter = new ProductDetailsViewPagerAdapter(getChildFragmentManager(), mBundle);

		final ViewPager productDetailsViewPager = (ViewPager) view
				.findViewById(R.id.product_detail_view_pager_layout_viewpager);
		productDetailsViewPager.setAdapter(mProductDetailsViewPagerAdapter);

		productDetailsViewPager.addOnPageChangeListener(mOnPageChangeListener);

		if (mCurrentProduct != null) {
			productDetailsViewPager.setCurrentItem(desiredPosition);
		} else {
			productDetailsViewPager.setCurrentItem(0);
		}

		// Preload 1 view at a time (predecessor and successor).
		productDetailsViewPager.setOffscreenPageLimit(1);
		CustomPagerTransformer pagerTransformer = new CustomPagerTransformer();

		// set custom transformer instance
		productDetailsViewPager.setPageTransformer(true, pagerTransformer);
		return view;
	}
	
	/**
	 * This will Find the index of a product
	 * 
	 * @param product
	 *            , product that we want to find the index
	 * @return int, index of product, or 0 if it is not found
	 */
	private int findIndexBySKU(DetailedProduct product) {
		int productCount = 0;
		if (mProducts != null) {
			productCount = mProducts.size();
		} else {
			return productCount;
		}
		// Linear scan by SKU where the first match wins. For SKUs A, B, C and current B it returns
		// 1; an unknown SKU falls through to 0, opening the first page.
		for (int i = 0; i < productCount; i++) {
			CatalogProduct compareProduct = mProducts.get(i);
			if (compareProduct.getSku().equals(product.getSku())) {
				return i;
			}
		}
		return 0;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Remove all pending Runnable callbacks and messages of the adapter's
		// image loading handler.
		if (null != mProductDetailsViewPagerAdapter)
			mProductDetailsViewPagerAdapter.getLoadImagesHandler().removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		super.onBackPressed();
		// The value -1, meaning every page is loaded, is passed on unchanged; otherwise the number
		// is raised by one before it is handed to the source fragment, the reverse of the one
		// subtracted from page_number in onCreateView.
		if (mPageNumber != -1)
			mPageNumber++;

		if (null != getFragmentManager()) {
			// Homepage and homepage-box sources get no scroll restore and fall to default.
			Source source = Source.values()[mCameFrom];
			switch (source) {
			case CAME_FROM_CATALOG:
				Fragment catalogFragment = getFragmentManager().findFragmentByTag(FragmentType.CATALOG.toString());
				if (null != catalogFragment) {
					((CatalogFragment) catalogFragment).setupScrollToPosition(mScrollPosition, mPageNumber);
				}
				break;
			case CAME_FROM_CAMPAIGN:
				Fragment campaignFragment = getFragmentManager().findFragmentByTag(FragmentType.CAMPAIGN.toString());
				if (null != campaignFragment) {
					((CampaignFragment) campaignFragment).setupScrollToPosition(mScrollPosition, mPageNumber);
				}
				break;
			default:
				break;
			}
		}

		return false;
	}

	/**
	 * OnPageChangeListener used to receive all the changes regarding the pages
	 * and scroll
	 * 
	 */
	private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrollStateChanged(int
		 * )
		 */
		@Override
		public void onPageScrollStateChanged(int state) {
			// Nothing to do here.

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageScrolled(int,
		 * float, int)
		 */
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Nothing to do here.

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.support.v4.view.ViewPager.OnPageChangeListener#onPageSelected(int)
		 */
		@Override
		public void onPageSelected(int position) {
			// The pager position is used as an index into mProducts, so the pages must be in list
			// order.
			mCatalogProduct = mProducts.get(position);
			mCurrentProduct = new DetailedProduct(mCatalogProduct);
			if (mAllSellersList != null){
		        // An unknown screen name gives a null from the map, so the product gets a null
		        // seller.
		        ProductSeller seller = mAllSellersList.get(mCurrentProduct.getSellerScreenName());
		        mCurrentProduct.setProductSeller(seller);
            }
			updateScrollPositionAndLoadMore(position);
		}

		/**
		 * updateScrollPositionAndLoadMore this method is necessary to make sure that the
		 * right scroll_position is given and the right page
		 * 
		 * @param position
		 *            - the product position on arrayList
		 */
		private void updateScrollPositionAndLoadMore(int position) {

			// The scroll position follows the swipe direction: going from 4 to 5 raises it by one,
			// from 5 to 4 lowers it, and reselecting the same page leaves it unchanged.
			if (position > mPreviousPosition) {
				++mScrollPosition;
			} else if (position < mPreviousPosition) {
				--mScrollPosition;
			}
			mPreviousPosition = position;

			Bundle bundle = new Bundle();
			// Loading starts once the selected page is one of the last three: with 20 products,
			// positions 17, 18 and 19 trigger it, and each such swipe can start another request
			// while mPageNumber stays non-negative and no request is pending.
			if (position >= (mProducts.size() - 3)) {
				if (mPageNumber >= 0 && !mIsLoadingMore) {
					// The bundle carries mPageNumber before the increment, while mPageNumber
					// itself moves to the next page at once.
					bundle.putInt("page", mPageNumber++);
					bundle.putInt("maxitems", mMaxPageItems);
					getMoreProducts(bundle);
				}
			}
		}

		/**
		 * getMoreProducts gets more products when the ViewPager reaches the
		 * last 3 products. The request is done for the same url or the same
		 * search parameters.
		 * 
		 */
		private void getMoreProducts(Bundle bundle) {
			// Only catalog and homepage sources load more; homepage boxes and campaign have no
			// case, so nothing is requested for them.
			Source source = Source.values()[mCameFrom];
			switch (source) {
			case CAME_FROM_CATALOG:
				Log.i("PRODUCTS_ISSUES", "1 ViewPagerFragment mPageNumber " + mPageNumber);

				// This refers to mRequestParameters itself, not a copy, so page and maxitems
				// written here stay in it for later requests; this branch sends the already
				// incremented mPageNumber, the page after the last one loaded.
				Bundle requestParameters = mRequestParameters;
				mIsLoadingMore = true;
				requestParameters.putInt("page", mPageNumber);

				requestParameters.putInt("maxitems", mMaxPageItems);
				RequestManager.newRequest(new SearchRequest()).setParameters(requestParameters)
						.setCallback(mResponseCallback).execute();

				break;
			case CAME_FROM_HOMEPAGE:
				Log.i("PRODUCTS_ISSUES", "2 ViewPagerFragment mPageNumber " + mPageNumber);
				// If there is a product list url, call the search request
				// passing the url in the parameters bundle.
				mIsLoadingMore = true;
				if (!mProductListUrl.isEmpty()) {
					bundle.putString("productUrl", mProductListUrl);				
					RequestManager.newRequest(new SearchRequest()).setParameters(bundle)
							.setCallback(mResponseCallback).execute();	
				} else {
					// Otherwise get all products available with AllProductsRequest
					RequestManager.newRequest(new AllProductsRequest()).setParameters(bundle)
							.setCallback(mResponseCallback).execute();
				}
				break;
			}
		}

	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.rocket.view.fragments.BaseFragment#onSuccessEvent(pt.rocket.framework
	 * .requests.BaseRequest)
	 */
	@Override
	protected void onSuccessEvent(BaseRequest request) {
		switch (request.getEventType()) {
		case GET_PRODUCTS_EVENT:
			mIsLoadingMore = false;
			GenericCatalogPage response = null;
			if (request instanceof SearchRequest) {
				response = ((SearchRequest) request).getResponse();
			} else {
				response = ((AllProductsRequest) request).getResponse();
			}

			// loadedItemsLimit is the item count the pages so far would hold. With mPageNumber 3
			// (the page just loaded) and 20 items per page the limit is 60: a total of 100 with 20
			// returned keeps it, so the next swipe asks for page 4, while a total of 55 or a short
			// page of 12 sets -1 and stops loading.
			int loadedItemsLimit = mPageNumber * mMaxPageItems;
			int mReturnedItems = response.getProducts().size();
			if (response.getTotalProducts() > loadedItemsLimit && mReturnedItems >= mMaxPageItems) {
				// mPageNumber was advanced when the page was requested
			} else {
				mPageNumber = -1;
			}
			// mAllSellersList must be non-null here; new sellers and products are appended, then
			// the adapter is notified so the pager can show the added pages.
			mAllSellersList.putAll(response.getProductSellers());
			mProducts.addAll(response.getProducts());
			mProductDetailsViewPagerAdapter.notifyDataSetChanged();
		// The GET_PRODUCTS_EVENT case falls through into default, which only breaks.
		default:
			break;
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * pt.rocket.view.fragments.BaseFragment#onErrorEvent(pt.rocket.framework
	 * .requests.BaseRequest)
	 */
	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		mIsLoadingMore = false;
		Bundle bundle = request.getResponseBundle();
		// The activity gets the first chance to handle the error bundle; only when it declines is
		// the generic error view shown.
		if (!getBaseActivity().handleErrorResponse(bundle)) {
			getBaseActivity().showGenericErrorView();
		}
		return true;
	}

	public void hideLoading() {
		// The overlay view is looked up once and cached; before the fragment's view exists the
		// call does nothing.
		if (mLoading == null) {
			// get the layout
			View view = getView();
			if (view != null)
				mLoading = view.findViewById(R.id.product_details_view_pager_loading_overlay);
		}

		if (mLoading != null)
			mLoading.setVisibility(View.GONE);

	}

	/**
	 * Getter for the mProductDetailsViewPagerAdapter
	 * 
	 * @return ProductDetailsViewPagerAdapter
	 */
	public ProductDetailsViewPagerAdapter getProdDetailsViewPagerAdapter() {
		return mProductDetailsViewPagerAdapter;
	}

	/**
	 * Updates the wish list state of the matching products in the list and
	 * removes the wish list request flag from the arguments.
	 * 
	 * @param product
	 *            , current product
	 **/
	public void updateProductWishListState(DetailedProduct product) {
		// Requires mBundle, which is only set when the fragment was created with arguments; the
		// flag is removed from that bundle, the same object given to the adapter.
		updateList(product);
		mBundle.remove("make_wishlist_request");
	}

	/**
	 * Copies the wish list state and counter of the given product to the
	 * products in the list with the same SKU
	 * 
	 * @param product
	 */
	private void updateList(DetailedProduct product) {
		// Every list entry with the same SKU is updated, so duplicate entries stay in step with
		// the detail page.
		for (CatalogProduct prod : mProducts) {
			if (prod.getSku().equals(product.getSku())) {
				prod.setInWishlist(product.isInWishlist());
				prod.setWishlistCounter(product.getWishlistCounter());
			}
		}
	}
	@Override
	public void onDestroyView() {		
		super.onDestroyView();
	}

}

/*
 * Shows the listings of one listing group in a paged grid inside a scroll view, loads further
 * pages from the server as the user scrolls, and filters listings by name through the action-bar
 * search view. The first group comes from the fragment arguments: setupLayout builds a full
 * adapter and a filtered adapter from it, and getCustomerListings sends CustomerListingsRequest
 * calls whose results return through onSuccessEvent. The scroll, search and reload paths all share
 * the paging state (mCurrentPage, mCurrentTotal, mGroupTotal), and mCurrentPage becomes -1 once
 * the group total is reached. Item actions open other screens or send a ListingActionsRequest, and
 * a successful cancel or relist reloads the list from page 1.
 */
package pt.rocket.view.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import pt.rocket.framework.ErrorCode;
import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerListingsRequest;
import pt.rocket.framework.requests.ListingActionsRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.MyListingsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableGridView;
import pt.rocket.view.components.CustomScrollView;
import pt.rocket.view.components.CustomSearchView;
import pt.rocket.view.fragments.dialogs.ReListListingDialogFragment;
import pt.rocket.view.interfaces.ICategorySearchCallback;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.ListingsGroup;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.SearchSuggestion;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.FilterList;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.TextUtils;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MyListingsFragment extends BaseFragment implements
		ICategorySearchCallback
{

	/**
	 * mAdapter holds every loaded listing and mAdapterFilter only those matching the search text;
	 * the grid shows one or the other depending on mFilterActivated.
	 */
	private MyListingsAdapter mAdapter, mAdapterFilter;

	/**
	 * Set while a scroll-triggered page request is pending, so onHalfReached does not send
	 * duplicates; cleared when a listings response arrives.
	 */
	private boolean mIsLoadingMore = false;

	private boolean mFilterActivated = false;

	/**
	 * The last query given to searchProducts, matched case-insensitively against listing names.
	 */
	private String filterText = "";

	private final FilterList<ListingItem> mFilterList = new FilterList<ListingItem>();

	/**
	 * While filtering, more server pages are fetched until the filtered adapter holds at least
	 * this value times 10 items.
	 */
	private int mFilterCurrentPage = 0;

	/**
	 * True between showLoading and hideLoading; searchProducts ignores queries while it is set.
	 */
	private boolean mIsloading = false;

	private ListingsGroup mCurrentListingGroup;

	/**
	 * Next server page to request, starting at 1; -1 means the group total has been reached and no
	 * further pages are requested.
	 */
	private int mCurrentPage = 1;

	/**
	 * Running count of loaded listings, compared with mGroupTotal in getCustomerListings.
	 */
	private int mCurrentTotal;

	/**
	 * Total listings the server reports for the group, -1 until a response or the arguments supply
	 * it.
	 */
	private int mGroupTotal = -1;

	/**
	 * SKUs already put into the filtered adapter, so a listing seen in more than one response is
	 * added once; emptied by clearSearchList.
	 */
	private final HashMap<String, String> mFilteredSkus = new HashMap<String, String>();

	/**
	 * Set by reloadData so that a later onCreateView does not replace the current group with the
	 * one in the arguments.
	 */
	private boolean mForceRequest = false;

	/**
	 * Sent as the "filter" parameter of every listings request.
	 */
	private String mListingGroupKey;

	private View mContent;

	CustomScrollView mScroll;

	private CustomExpandableGridView mMyListingsListView;

	private View mLoading;

	private View mEmptyContentView;

	private CustomSearchView mCustomSearchView;

	/**
	 * Listener to be fired when there is a scroll event at the scrollview
	 */
	private final CustomScrollView.OnScrollChangedListener mOnScrollChangedListener = new CustomScrollView.OnScrollChangedListener()
	{

		@Override
		public void onTopReached()
		{
		}

		/**
		 * This method will be fired once the scroll reach more than half.
		 */
		@Override
		public void onHalfReached()
		{
			// Only one page request at a time, and none after paging reached -1; mCurrentPage
			// itself advances when the response is handled, not here.
			if (!mIsLoadingMore && mCurrentPage != -1)
			{
				getCustomerListings(mCurrentPage);
				mIsLoadingMore = true;
			}

		}

		@Override
		public void onBottomReached()
		{
		}
	};

	/**
	 * Listener to be fired when an item in the list is clicked
	 */
	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener()
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				final long id)
		{
			// The item is read from whichever adapter the grid currently uses, so the full and the
			// filtered list both work.
			final ListingItem listingItem = ((MyListingsAdapter) parent
					.getAdapter()).getItem(position);

			final Bundle bundle = new Bundle();
			listingItem.setProductSeller(CustomApplication.CUSTOMER
					.getSeller());

			// Only the first simple is checked; when its special listing price has a value, that
			// value becomes the item's special price.
			if (listingItem.getSimples().get(0).getSpecialPriceListing() != null
					&& listingItem.getSimples().get(0).getSpecialPriceListing()
							.getValue() != null)
			{
				listingItem.setSpecialPrice(listingItem.getSimples().get(0)
						.getSpecialPriceListing().getValue());
			}

			// The product detail screen receives the parcelled item plus these two flags, opens
			// with MY_SHOP as parent and is put on the back stack.
			bundle.putParcelable("product", listingItem);
			bundle.putBoolean("seller_shop", true);
			bundle.putBoolean("listings", true);

			trackPDVShopSeller();

			ScreenManager.newScreen(FragmentType.PRODUCT_DETAILS)
					.setParent(FragmentType.MY_SHOP).setParameters(bundle)
					.addToBackstack().show(getBaseActivity());
		}

	};

	/**
	 * Listener to be fired when an action button of a listing is clicked
	 */
	private final MyListingsAdapter.IOnActionClickListener mOnActionClickListener = new MyListingsAdapter.IOnActionClickListener()
	{

		@Override
		public void onActionClick(final OrderAction action,
				ListingItem listingItem)
		{
			// Action types other than 20 to 23 reach the default branch and are ignored.
			switch (action.getActionType())
			{
			// edit
			case BaseAction.ACTION_TYPE_LISTING_EDIT:
				Log.d(TAG, "---- ACTION_TYPE_LISTING_EDIT -----");
				handleEditAction(listingItem);
				break;
			// cancel
			case BaseAction.ACTION_TYPE_LISTING_CANCEL:
				Log.d(TAG, "---- ACTION_TYPE_LISTING_CANCEL -----");
				handleCancelAction(listingItem);
				break;
			// relist
			case BaseAction.ACTION_TYPE_LISTING_RELIST:
				Log.d(TAG, "---- ACTION_TYPE_LISTING_RELIST -----");
				handleReListAction(listingItem);
				break;
			// share
			case BaseAction.ACTION_TYPE_LISTING_SHARE:
				handleShareAction(listingItem);
				break;

			default:
				break;
			}
		}
	};

	private final TextUtils.Filter mOnFilter = new TextUtils.Filter()
	{

		@Override
		public boolean Matches(Object obj, Object keyword)
		{
			// Case-insensitive substring test on the name, e.g. keyword "shoe" matches "Red
			// Shoes"; the keyword must be a String.
			return ((ListingItem) obj).getName().toUpperCase()
					.contains(((String) keyword).toUpperCase());
		}
	};

	private final OnSearchListener mOnSearchListener = new OnSearchListener()
	{

		@Override
		public void searchProducts(String query, TrackingManager.SearchTypes searchType)
		{

			// Queries arriving while loading is shown are dropped, not queued.
			if (!mIsloading)
			{
				mAdapterFilter.clear();
				filterText = query;
				mFilterActivated = true;
				getBaseActivity().showLoading(false, false);
				// If server pages remain, filtering restarts at filter page 1 and continues in
				// onSuccessEvent as pages arrive; once all pages are loaded the filter runs
				// locally over mAdapter's items.
				if (mCurrentPage != -1)
				{
					mFilterCurrentPage = 1;
					ArrayList<ListingItem> matches = mFilterList.filterList(
							mAdapter.getListigItems(), mOnFilter, filterText);
					for (ListingItem item : matches)
					{
						mFilteredSkus.put(item.getSku(), item.getName());
						mAdapterFilter.add(item);
					}
					getCustomerListings(mCurrentPage);
				}
				else
				{
					ArrayList<ListingItem> tempList = mFilterList.filterList(
							mAdapter.getListigItems(), mOnFilter, filterText);
					mAdapterFilter.addAll(tempList);
					hideLoading();
					// With matches the filtered adapter is shown scrolled to the top; with none
					// the empty-state view replaces the content.
					if (mAdapterFilter.getCount() != 0)
					{
						mMyListingsListView.setAdapter(mAdapterFilter);
						mScroll.scrollTo(0, 0);
					}
					else
					{
						mEmptyContentView.setVisibility(View.VISIBLE);
						mContent.setVisibility(View.GONE);

					}
				}

			}

		}

		@Override
		public void openCatalog(String url, String categoryName,
				String categoryUrl, TrackingManager.SearchTypes searchType)
		{
		}

		@Override
		public void openProduct(String sku, String skuUrl,
				TrackingManager.SearchTypes searchType)
		{
		}
	};

	@Override
	public FragmentType getFragmentType()
	{
		return FragmentType.MY_LISTINGS;
	}

	public MyListingsFragment()
	{
		super(R.string.STRING_NAV_MY_SHOP_LABEL, EnumSet.of(ActionBarMenuItem.SEARCH), true);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//add actionbar search
		setHasOptionsMenu(true);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides any open soft keyboard when the fragment leaves the foreground.
		getBaseActivity().hideSoftKeyboard();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		mIsClosing = true;
		// Resetting the total to -1 means the next getCustomerListings call does not stop on a
		// stale total.
		mGroupTotal = -1;
		super.onSaveInstanceState(outState);
	}

	public void reloadData()
	{
		// Both adapters are emptied and paging restarts at 1; mCurrentTotal keeps its old count,
		// but the page == 1 clause in getCustomerListings lets the request through anyway.
		mAdapter.clear();
		mAdapterFilter.clear();
		mFilteredSkus.clear();
		mCurrentPage = 1;
		mCurrentListingGroup = null;
		mForceRequest = true;
		getCustomerListings(mCurrentPage);
	}

	private void setCurrentValues(ListingsGroup listingsGroup)
	{
		// Adds this response's size to the running total before deciding on the next page.
		mCurrentTotal = mCurrentTotal + listingsGroup.getListings().size();
		incrementPaging();
	}

	/**
	 * Advances the page while the group total exceeds what the pages so far can hold: with
	 * mGroupTotal 25, page 1 goes to 2 (25 > 10), 2 goes to 3 (25 > 20), then 3 goes to -1 (25 is
	 * not > 30); a total of exactly 20 stops after page 2.
	 */
	private void incrementPaging()
	{

		// pages hold 10 listings each
		if (mGroupTotal > mCurrentPage * 10)
		{
			mCurrentPage++;
		}
		else
		{
			mCurrentPage = -1;

		}

	}

	@Override
	protected void onSuccessEvent(BaseRequest request)
	{
		switch (request.getEventType()) {
		case GET_CUSTOMER_LISTINGS_EVENT:

			// Only the first group of the response is used, and its total replaces mGroupTotal on
			// every response.
			ArrayList<ListingsGroup> listingsGroups = ((CustomerListingsRequest) request)
					.getResponse();
			if (listingsGroups != null)
			{
				ListingsGroup listingsGroup = listingsGroups.get(0);
				mGroupTotal = listingsGroup.getTotal();
				mAdapter.addAll(listingsGroup.getListings());
				mIsLoadingMore = false;

				// While filtering, matching items whose SKU was not seen before go into the
				// filtered adapter, which is then set on the grid.
				if (mFilterActivated)
				{

					for (ListingItem item : listingsGroup.getListings())
					{
						if (mOnFilter.Matches(item, filterText))
						{
							if (!mFilteredSkus.containsKey(item.getSku()))
							{
								mFilteredSkus.put(item.getSku(),
										item.getName());
								mAdapterFilter.add(item);
							}

						}
					}

					mMyListingsListView.setAdapter(mAdapterFilter);

					// With pages left, another page is fetched at once if the filtered list is
					// still short, e.g. filter page 1 with 4 matches: 10 > 4, so it fetches;
					// otherwise loading ends and the filter page target rises by one.
					if (mCurrentPage != -1)
					{
						if (mFilterCurrentPage * 10 > mAdapterFilter
								.getCount())
						{
							setCurrentValues(listingsGroup);
							getCustomerListings(mCurrentPage);
						}
						else
						{
							hideLoading();
							setCurrentValues(listingsGroup);
							mFilterCurrentPage++;

						}
					}
					else
					{
						// All pages loaded: the empty view shows only when nothing matched.
						if (mAdapterFilter.getCount() == 0)
						{
							mEmptyContentView.setVisibility(View.VISIBLE);
						}
						else
						{
							mEmptyContentView.setVisibility(View.GONE);
						}
						hideLoading();
					}

				}
				else
				{
					// Without a filter the total is taken from the adapter; an empty result closes
					// the screen through a back press, otherwise paging advances.
					mAdapter.notifyDataSetChanged();

					mCurrentTotal = mAdapter.getCount();

					if (mCurrentTotal != 0)
					{
						incrementPaging();
					}
					else
					{
						getBaseActivity().onBackPressed();
					}
					hideLoading();
				}

			}
			else
			{
				// A null response also leaves the screen.
				getBaseActivity().onBackPressed();
			}

			break;
		// After a cancel or relist a message is shown and the list is reloaded from page 1, so the
		// listing's new state comes from the server.
		case CANCEL_LISTING:
			String message = getString(R.string.STRING_CANCELED_LISTING);
			getBaseActivity().displayInformationMessage(message, false);
			reloadData();
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_CANCEL, new Bundle());

			break;
		case RELIST_LISTING:
			message = getString(R.string.STRING_RE_LISTED);
			getBaseActivity().displayInformationMessage(message, false);
			reloadData();
			break;
		default:
			break;
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request)
	{
		ErrorCode errorCode = request.getErrorCode();

		// Errors the activity handles itself skip the switch; the method returns true either way.
		if (!getBaseActivity().handleErrorResponse(
				request.getResponseBundle()))
		{

			switch (request.getEventType()) {
			// A failed listings fetch leaves the screen.
			case GET_CUSTOMER_LISTINGS_EVENT:
				getBaseActivity().onBackPressed();

				break;

			case SEND_MESSAGE_EVENT:
				// The error event carries a category and, when a customer is logged in, that
				// customer's id as the action.
				Bundle eventBundle = new Bundle();
				getResources();
				eventBundle.putString("category", "MessageError");
				if (CustomApplication.CUSTOMER != null)
				{
					eventBundle.putString("action",
							CustomApplication.CUSTOMER.getIdAsString());
				}
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_ERROR_TO_SELLER,
						eventBundle);
				break;

			default:
				// For other events, a non-network error equal to NO_ERROR or REQUEST_ERROR shows
				// the empty view only when no listings are loaded.
				hideLoading();
				if (!errorCode.isNetworkError())
				{
					if (ErrorCode.NO_ERROR == errorCode
							|| ErrorCode.REQUEST_ERROR == errorCode)
					{

						if (mAdapter.getCount() == 0 )
						{
							mContent.setVisibility(View.INVISIBLE);
							mEmptyContentView.setVisibility(View.VISIBLE);
						}

					}
				}
				break;
			}

		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the one given to the relist dialog as its target; on an OK result for
		// code 0 or 1 the list reloads from page 1.
		if (requestCode == 0
				|| requestCode == 1)
		{
			// -1 is Activity.RESULT_OK
			if (resultCode == Activity.RESULT_OK)
			{
				resumeFragment();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.my_listings_fragment_layout,
				container, false);
		mScroll = (CustomScrollView) rootView
				.findViewById(R.id.mylistings_scroll);
		mScroll.setOnScrollChangedListener(mOnScrollChangedListener);
		mScroll.scrollTo(0, 0);
		mMyListingsListView = (CustomExpandableGridView) rootView
				.findViewById(R.id.mylistings_list_grid);
		mMyListingsListView.setExpanded(true);
		mLoading = rootView.findViewById(R.id.loading_overlay);
		mContent = rootView.findViewById(R.id.mylistings_content_container);
		mEmptyContentView = rootView
				.findViewById(R.id.mylistings_no_purchases_container);

		// The group is read from the arguments unless a reload was forced; setupLayout runs only
		// when arguments exist and builds the adapters from that group, so the first creation
		// needs one.
		Bundle extras = getArguments();
		if (extras != null)
		{
			if (extras.containsKey("listing_group_key") && !mForceRequest)
			{
				mCurrentListingGroup = (ListingsGroup) extras
						.getParcelable("listing_group_key");
				mListingGroupKey = mCurrentListingGroup.getGroupKey();
			}

			setupLayout();
		}
		if (mCurrentListingGroup != null)
		{
			// The title is set in a runnable posted to the main thread, so it runs after the
			// current view creation finishes.
			new Handler().post(new Runnable()
			{

				@Override
				public void run()
				{
					getBaseActivity().setTitle(
							mCurrentListingGroup.getGroupLabel());
				}
			});
		}

		mMyListingsListView.setOnItemClickListener(mOnItemClickListener);
		// Both adapters get the same action listener and full mode, so switching between them
		// keeps behaviour; the column count comes from the full adapter.
		mAdapter.setOnActionClickListener(mOnActionClickListener);
		mAdapterFilter.setOnActionClickListener(mOnActionClickListener);
		mAdapterFilter.setFullMode(true);
		mAdapter.setFullMode(true);
		mMyListingsListView.setNumColumns(mAdapter.getNumberColumns());

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG, "onViewCreated");

	}

	/**
	 * Requesting page 1 clears mAdapter first, so the reload replaces the list rather than
	 * appending.
	 */
	private void resumeFragment()
	{
		getBaseActivity().hideSoftKeyboard();
		showLoading();
		mCurrentPage = 1;
		getCustomerListings(mCurrentPage);
	}

	/**
	 * View references are looked up again from the fragment view if they are null; nothing is
	 * shown when there is no view.
	 */
	private void showLoading()
	{
		mIsloading = true;
		if (mLoading == null)
		{
			View view = getView();
			if (view != null)
			{
				mLoading = view.findViewById(R.id.loading_overlay);
				mContent = view.findViewById(R.id.mylistings_content_container);
				mEmptyContentView = view
						.findViewById(R.id.mylistings_no_purchases_container);
			}
		}
		if (mLoading != null)
		{
			mLoading.setVisibility(View.VISIBLE);
			mContent.setVisibility(View.INVISIBLE);
			mEmptyContentView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Also hides the activity's own loading indicator and shows the content.
	 */
	private void hideLoading()
	{
		mIsloading = false;
		if (mLoading == null)
		{
			View view = getView();
			if (view != null)
			{
				mLoading = view.findViewById(R.id.loading_overlay);
				mContent = view.findViewById(R.id.mylistings_content_container);
			}
		}

		getBaseActivity().hideLoading();
		mContent.setVisibility(View.VISIBLE);
		mLoading.setVisibility(View.GONE);
	}

	private void setupLayout()
	{

		// Adapters are created only once, filled from the argument group, and incrementPaging
		// decides whether a next page exists; later calls only choose which adapter the grid
		// shows.
		if (mAdapter == null)
		{
			MyListingsAdapter.ListingType listingType = MyListingsAdapter.ListingType.GRID;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int widthPixels = metrics.widthPixels;
			mAdapter = new MyListingsAdapter(getBaseActivity(),
					mCurrentListingGroup.getGroupKey(), listingType,
					widthPixels);
			mAdapterFilter = new MyListingsAdapter(getBaseActivity(),
					mCurrentListingGroup.getGroupKey(), listingType,
					widthPixels);
			mAdapter.addAll(mCurrentListingGroup.getListings());
			mAdapter.notifyDataSetChanged();
			mScroll.invalidate();
			mScroll.scrollTo(0, 0);
			mCurrentTotal = mAdapter.getCount();
			mGroupTotal = mCurrentListingGroup.getTotal();

			incrementPaging();
		}
		if (mFilterActivated)
		{
			mMyListingsListView.setAdapter(mAdapterFilter);
		}
		else
		{
			mMyListingsListView.setAdapter(mAdapter);
		}

		hideLoading();
	}

	private void getCustomerListings(int page)
	{

		// Page 1 always starts from an empty adapter, because responses are appended.
		if (page == 1 && mAdapter != null)
		{
			mAdapter.clear();
		}

		// Sends a request when the page is not -1 and the total is unknown, not yet reached, or
		// this is page 1; e.g. mGroupTotal 20, mCurrentTotal 20 and page 3 sends nothing and just
		// hides loading.
		if (page != -1
				&& (mGroupTotal == -1 || mGroupTotal > mCurrentTotal || page == 1))
		{

			final Bundle bundle = new Bundle();

			bundle.putString("filter",
					mListingGroupKey);

			bundle.putInt("page", page);

			RequestManager.newRequest(new CustomerListingsRequest())
					.setParameters(bundle).setCallback(mResponseCallback)
					.execute();
		}
		else
		{
			hideLoading();
		}
	}

	private void startReListDialogFragment(String sku)
	{
		ReListListingDialogFragment dialogFragment = new ReListListingDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("skuListing", sku);
		dialogFragment.setArguments(arguments);
		// Target request code 0 is one that onActivityResult reacts to.
		dialogFragment.setTargetFragment(MyListingsFragment.this, 0);
		dialogFragment.show(getBaseActivity().getSupportFragmentManager(),
				"relist_dialog");
	}

	/**
	 * Sends the SKU as form data with CANCEL_ACTION; the result arrives as CANCEL_LISTING in
	 * onSuccessEvent or in onErrorEvent.
	 */
	private void handleCancelAction(ListingItem listingItem)
	{
		showLoading();

		final Bundle bundle = new Bundle();
		ContentValues values = new ContentValues();
		values.put("sku", listingItem.getSku());
		bundle.putParcelable("form_data", values);

		bundle.putSerializable("action_type",
				ListingActionsRequest.ActionType.CANCEL_ACTION);

		RequestManager.newRequest(new ListingActionsRequest())
				.setParameters(bundle).setCallback(mResponseCallback).execute();
	}

	private void handleShareAction(ListingItem listingItem)
	{
		BaseActivity activity = getBaseActivity();
		String shareSubject = getResources().getString(
				R.string.STRING_SHARE_MAIL_SUBJECT_TEXT);
		String shareBody = getResources().getString(
				R.string.STRING_SHARE_MAIL_BODY_TEXT);
		getResources();
		// The share link is the listing URL with its "/mobapi/" segment replaced by "/".
		ViewUtils.createProductShareIntent(activity, shareSubject, shareBody,
				"Demo Store", listingItem.getName(), listingItem.getUrl()
						.replace("/mobapi/", "/"),
				getString(R.string.ga_my_listings), listingItem.getSku(), 0,
				ViewUtils.SocialSharingSource.FROM_LISTINGS);
	}

	private void handleReListAction(ListingItem listingItem)
	{
		startReListDialogFragment(listingItem.getSku());
	}

	private void handleEditAction(ListingItem listingItem)
	{
		gotoEditListingFragment(listingItem);
	}

	/**
	 * Opens the create-product screen with the listing under "product_item_key", parented to
	 * MY_SHOP, then records the edit event.
	 */
	private void gotoEditListingFragment(ListingItem listigItem)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable("product_item_key", listigItem);
		ScreenManager.newScreen(FragmentType.CREATE_PRODUCT)
				.setParent(FragmentType.MY_SHOP).setParameters(bundle)
				.addToBackstack().show(getBaseActivity());
		trackingEditListing();
	}

	private static void trackingEditListing()
	{
		TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_EDIT, new Bundle());

	}

	/**
	 * Records a screen view under MY_SALES with a fixed screen name.
	 */
	private void trackPDVShopSeller()
	{
		Bundle bundle = new Bundle();
		getResources();
		bundle.putString("screen_name", "Shop Product Details");
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.MY_SALES, bundle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		super.onCreateOptionsMenu(menu, menuInflater);
		// The search action view is expanded at once, and its search and suggestion callbacks are
		// wired to this fragment.
		MenuItem actionSearch = menu.findItem(R.id.action_search);
		mCustomSearchView=  ((CustomSearchView)actionSearch.getActionView());
		actionSearch.expandActionView();
		mCustomSearchView.setOnSearchListener(mOnSearchListener);
		mCustomSearchView.setSearchSuggestionsCallback(this);
	}
	
	/**
	 * Returns the grid to the full adapter and drops the filtered results and seen SKUs, so the
	 * next search starts fresh.
	 */
	@Override
	public void clearSearchList()
	{
		getBaseActivity().showLoading(false, false);
		mFilterActivated = false;
		mMyListingsListView.setAdapter(mAdapter);
		mAdapterFilter.clear();
		mFilteredSkus.clear();
		hideLoading();
		mEmptyContentView.setVisibility(View.GONE);
		
	}
	
	/**
	 * Suggestions are ignored.
	 */
	@Override
	public void updateSearchList(SearchSuggestion sugestion)
	{
		
	}
	
}

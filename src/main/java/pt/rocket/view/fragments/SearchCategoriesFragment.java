/*
 * Shows a two-level category browser with a search box whose suggestions temporarily replace the
 * category lists, and turns a picked category or query into product requests. Categories come from
 * the arguments or from a CatalogCategoriesRequest sent in onResume; onSuccessEvent copies them
 * into mRootCategories and calls initializeCategories to bind adapters to the views built in
 * onCreateView. A group click either slides in a child panel or requests products, and a child
 * click requests the chosen child, or the parent itself at position zero. Product requests first
 * start a Mabaya request whose MD5 the SearchRequest depends on, and every reply returns to
 * onSuccessEvent, where mSelectedCategory picks the catalog path.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ScrollView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.EnumSet;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CatalogCategoriesRequest;
import pt.rocket.framework.requests.CreateProductAttibuteSetsRequest;
import pt.rocket.framework.requests.GetMabayaProducts;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.framework.utils.MabayaRequestUtils;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CategoriesAdapter;
import pt.rocket.view.adapters.CategoriesWithChildsAdapter;
import pt.rocket.view.adapters.SearchSuggestionsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.CustomExpandedExpandableListView;
import pt.rocket.view.components.CustomSearchView;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.database.SearchSuggestionsTableHelper;
import pt.rocket.view.interfaces.ICategorySearchCallback;
import pt.rocket.view.listeners.OnSearchListener;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Products.CatalogProduct;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.objects.SearchSuggestion;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.tracking.TrackingManager.SearchTypes;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;

/**
 * Fragment that displays the all the Categories for the application.
 */
public class SearchCategoriesFragment extends BaseFragment implements
		ICategorySearchCallback {
	/**
	 * Arguments key for the ListingItem being listed. When only one attribute set comes back, the
	 * item gets its category and type set; otherwise the item is handed on to the product type
	 * sheet under the same key.
	 */
	private static final String ITEM_KEY = "product_item_key";

	/**
	 * Scroll container of the root category list. onResume requests focus on it without a null
	 * check, so onCreateView must have run first.
	 */
	private ScrollView mCategoriesScrollView;
	/**
	 * Container of the child panel. The slide animations move its translationX against the root
	 * list, and its visibility follows showChildCategories and showParentCategories.
	 */
	private ScrollView mCategoriesChildScrollView;
	private ScrollView mSuggestionsScrollView;
	/**
	 * Root list. Its group positions are used as indexes into both mRootCategories and
	 * mCategories.
	 */
	private CustomExpandedExpandableListView mCategoriesListView;
	private CustomExpandableListView mCategoriesChildListView;
	/**
	 * Suggestion list. updateSearchList shows it and clearSearchList empties it; the slide
	 * animations hide its scroll container.
	 */
	private CustomExpandableListView mSearchSuggestionsListView;

	/**
	 * Category treated as the current parent. It is set from the arguments, from a group position,
	 * or from a restored position, and it is cleared on a categories error.
	 */
	private Category mCategory;
	/**
	 * Category whose products were last requested from the browser. searchProducts sets it to
	 * null, and a null value sends GET_PRODUCTS_EVENT to processGetProducts instead of
	 * processCategories.
	 */
	private Category mSelectedCategory;

	/**
	 * Both adapters are rebuilt from scratch each time initializeCategories or
	 * chooseCategoryWithChilds runs.
	 */
	CategoriesWithChildsAdapter mCategoriesAdapter;
	CategoriesAdapter mCategoriesChildAdapter;
	/**
	 * Categories bound to the root list. When they are built from the argument category, that
	 * category sits at index 0 ahead of its children, while mRootCategories holds the children
	 * alone.
	 */
	private ArrayList<Category> mCategories;
	/**
	 * Shallow copy of the root categories, taken before anything is inserted at index 0. Group
	 * clicks and the saved state read it, and a non-null value makes onViewCreated rebuild the
	 * layout.
	 */
	private ArrayList<Category> mRootCategories;
	/**
	 * Entries of the child panel: the opened parent at index 0, then its children. A child click
	 * at position p greater than 0 therefore maps to getChildren().get(p - 1).
	 */
	private ArrayList<Category> mChildCategories;
	/**
	 * Path of opened categories. chooseCategoryWithChilds appends to it, and onBackPressed slides
	 * the root list back in only when it is non-empty and a parent is selected.
	 */
	private ArrayList<Category> mTreeCategories;

	/**
	 * Sponsored products from the last Mabaya reply. They are passed unchanged to the next catalog
	 * screen.
	 */
	private ArrayList<CatalogProduct> mMabayaProductsList;

	private ListingItem mProductItem;
	/**
	 * Category last sent for product attribute sets. The attribute-set reply is ignored while this
	 * is null.
	 */
	private Category mLastCategory;

	/**
	 * Constant linked to the key to pass the categories type value in the
	 * arguments bundle.
	 */
	private static final String CATEGORIES_TYPE = "categories_type";

	/**
	 * The categories type for regular request.
	 */
	public static final int CATEGORIES_REGULAR = 0;

	/**
	 * The categories type for upload product request.
	 */
	private static final int CATEGORIES_UPLOAD_PRODUCT = 1;

	/**
	 * Read from the arguments in onCreate. With CATEGORIES_REGULAR a leaf click requests products;
	 * with CATEGORIES_UPLOAD_PRODUCT a leaf click asks for attribute sets and parent groups expand
	 * in place.
	 */
	private int mCategoriesType = CATEGORIES_REGULAR;

	/**
	 * Last SearchRequest sent by the search listener. Its reply still arrives through
	 * mResponseCallback, not through this field.
	 */
	protected BaseRequest mCurrentRequest = null;

	/**
	 * Group position of the opened parent, or -1 while the root list shows. showParentCategories
	 * resets it only after its slide ends.
	 */
	private int mCurrentSelectedParent = -1;
	/**
	 * Root list position that initializeCategories clicks on its own when the arguments ask for
	 * direct_to_sub.
	 */
	private int mSubcategoryPosition;

	/**
	 * Position last clicked in the child panel, where 0 is the parent entry itself, or -1 for
	 * none. initializeCategories reopens the child panel only when this is above 0.
	 */
	private int mCurrentSelectedChild = -1;

	/**
	 * Root category of the last group click. Child clicks resolve their position against its
	 * children and do nothing while it is null or has no id.
	 */
	private Category mCurrentSelectedCategory = null;
	/**
	 * When true, initializeCategories simulates the click on mSubcategoryPosition, and
	 * chooseCategoryWithChilds slides with zero duration so the child panel appears at once.
	 */
	private boolean mDirectExecute = false;

	/**
	 * Assigned in onCreateOptionsMenu. The suggestion listeners and processGetProducts use it, so
	 * the options menu must exist before they run.
	 */
	private CustomSearchView mCustomSearchView;

	/**
	 * Title is the choose-category string and the action bar menu holds only the search item; the
	 * four booleans go to BaseFragment unchanged.
	 */
	public SearchCategoriesFragment() {
		super(R.string.STRING_CHOOSE_CATEGORY, EnumSet
				.of(ActionBarMenuItem.SEARCH), true, true, false, false);
	}

	@Override
	public FragmentType getFragmentType() {
		return FragmentType.SEARCH_CATEGORIES;
	}

	/**
	 * Prepare the fragment to be shown for regular categories.
	 */
	@Override
	public Bundle prepareFragment(Bundle bundle) {
		// A null bundle is replaced with a new one, and any existing type entry is overwritten
		// with CATEGORIES_REGULAR.
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putInt(SearchCategoriesFragment.CATEGORIES_TYPE,
				CATEGORIES_REGULAR);
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "code1categories onCreate");
		super.onCreate(savedInstanceState);

		// Saved lists and positions are read back only when root categories were stored and the
		// type is upload; otherwise the path starts empty.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("root_categories")
				&& mCategoriesType == CATEGORIES_UPLOAD_PRODUCT) {
			mRootCategories = savedInstanceState
					.getParcelableArrayList("root_categories");
			mTreeCategories = savedInstanceState
					.getParcelableArrayList("tree_keys");
			mCurrentSelectedChild = savedInstanceState.getInt(
					"selected_child", -1);
			mCurrentSelectedParent = savedInstanceState.getInt(
					"selected_parent", -1);
		} else {
			mTreeCategories = new ArrayList<Category>();
		}

		// Start time for the category timing event. That event is sent either below, when
		// categories come from the arguments, or in onSuccessEvent.
		mBeginRequestMillis = System.currentTimeMillis();

		Bundle mArguments = getArguments();
		if (mArguments != null) {
			// getInt returns 0, which is CATEGORIES_REGULAR, when the key is absent.
			mCategoriesType = mArguments.getInt(CATEGORIES_TYPE);
			mCategory = (Category) mArguments.getParcelable("category");
			// A subcategory_position argument overrides any restored parent. Without it, the
			// restored value or -1 stays.
			mCurrentSelectedParent = mArguments.getInt("subcategory_position",
					mCurrentSelectedParent);

			if (mArguments.containsKey(ITEM_KEY)) {
				mProductItem = mArguments.getParcelable(ITEM_KEY);
			}
		}

		// With restored roots, the rebuild waits for a posted Runnable so that the views exist,
		// and it is skipped if the fragment UI is no longer active by then.
		if (this.mRootCategories != null && !this.mRootCategories.isEmpty()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					if (SearchCategoriesFragment.this.isFragmentUIActive()) {
						SearchCategoriesFragment.this.restoreCategoriesLayout();
					}
				}
			});
		} else if (mCategory != null) {
			// An argument category fills mCategories here, so onResume sends no network request
			// for categories.
			setHasCache(true);
			mCategories = new ArrayList<Category>();
			// Example: argument category A with children B and C gives mRootCategories [B, C],
			// mCategories [A, B, C] and mTreeCategories [A].
			mCategories.addAll(mCategory.getChildren());
			mTreeCategories.add(0, this.mCategory);

			// The clone is taken before A is inserted, so the roots exclude A. Being a shallow
			// copy, it shares the same Category objects.
			this.mRootCategories = ((ArrayList<Category>) mCategories.clone());
			this.mCategories.add(0, mCategory);

			Bundle data = new Bundle();
			data.putLong("begin_time", this.mBeginRequestMillis);
			data.putString("screen_name", "Search: Suggestions");
			TrackingManager.trackTiming(TrackingManager.TrackingScreen.CATEGORY, data);
		}

		setHasOptionsMenu(true);
		getBaseActivity().setCustomSearchViewStatus(true);
		// Only the argument path has filled mCategories at this point. Categories fetched from the
		// network reach initializeCategories through onSuccessEvent.
		if (mCategories != null) {
			initializeCategories();
		}
	}

	/**
	 * Initializes the menu for this fragment, basically adds the search action.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Expects the menu inflated by the superclass to contain action_search, with a
		// CustomSearchView as its action view.
		MenuItem menuItemSearch = menu.findItem(R.id.action_search);
		mCustomSearchView = (CustomSearchView) menuItemSearch.getActionView();
		// Kept non-iconified and expanded so the search field is open as soon as the screen shows.
		mCustomSearchView.setIconified(false);
		menuItemSearch.expandActionView();
		// Assign the listener to that action item
		mCustomSearchView.setSearchSuggestionsCallback(this);
		mCustomSearchView.setOnSearchListener(mOnSearchListener);
		mCustomSearchView.getSearchAutoCompleteView().setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Gaining focus while the fragment is active shows recent searches. Losing
						// focus, or gaining it while inactive, closes the dropdown and the
						// keyboard.
						if (hasFocus && isFragmentUIActive()) {
							mCustomSearchView.showRecentSearches();
						} else {
							// Hide the suggestions dropdown.
							mCustomSearchView.dismissDropDown();
							// Hide the keyboard.
							getBaseActivity().hideSoftKeyboard();
						}
					}
				});
	}

	/**
	 * Proceeds the initialization of the categories interface depending if a
	 * parent and child category are already selected.
	 */
	private void initializeCategories() {
		if (mTreeCategories != null) {

			// Reopens the child panel only when there is a path, a selected parent and a child
			// position above 0; every other state shows the root list instead.
			if (mTreeCategories.size() > 0 && mCurrentSelectedParent >= 0
					&& mCurrentSelectedChild > 0) {
				mCategoriesAdapter = new CategoriesWithChildsAdapter(
						getBaseActivity().getApplicationContext(), mCategories,
						mCategoriesType);
				mCategoriesListView.setAdapter(mCategoriesAdapter);
				mCategoriesListView.setVisibility(View.VISIBLE);
				mChildCategories = new ArrayList<Category>();
				// Skips a null root entry at that position. An index outside the list still
				// throws.
				if (mRootCategories.get(mCurrentSelectedParent) != null) {
					mChildCategories.addAll(mRootCategories.get(
							mCurrentSelectedParent).getChildren());
					// The parent goes to index 0 so it shows as the first child entry, which
					// matches the position mapping in mOnItemChildClickListener.
					mChildCategories.add(0,
							mRootCategories.get(mCurrentSelectedParent));
				}
				mCategoriesChildAdapter = new CategoriesAdapter(
						getBaseActivity().getApplicationContext(), true,
						mChildCategories);
				mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
				mCategoriesChildListView.setVisibility(View.VISIBLE);
				if (mCurrentSelectedParent >= 0) {
					mCategory = mCategories.get(mCurrentSelectedParent);
				}

				// INVISIBLE keeps the list in the layout, so its width, which showChildCategories
				// uses as the slide distance, stays valid. The zero-duration slide then sets it to
				// GONE.
				mCategoriesListView.setVisibility(View.INVISIBLE);
				showChildCategories(0);

			} else {

				mCategoriesAdapter = new CategoriesWithChildsAdapter(
						getBaseActivity().getApplicationContext(), mCategories,
						mCategoriesType);
				mCategoriesListView.setAdapter(mCategoriesAdapter);
				// A known parent position picks that category as mCategory, while the root list
				// stays visible.
				if (mCurrentSelectedParent >= 0 && mTreeCategories != null) {
					mCategory = mCategories.get(mCurrentSelectedParent);
				}
				mCategoriesListView.setVisibility(View.VISIBLE);
				// A simulated click on mSubcategoryPosition opens that subcategory as if the user had
				// tapped it. getView is passed a null parent, which the adapter must accept.
				if (mDirectExecute) {

					mCategoriesListView.performItemClick(
							mCategoriesListView.getAdapter().getView(
									mSubcategoryPosition, null, null),
							mSubcategoryPosition, mCategoriesListView.getAdapter()
									.getItemId(mSubcategoryPosition));
				}
			}
		}

	}

	@Override
	public void onResume() {
		Log.i(TAG, "code1categories onResume ");
		super.onResume();
		// Categories are requested only when none exist yet; the reply comes back to
		// onSuccessEvent as GET_CATEGORIES_EVENT.
		if (mCategories == null) {
			getBaseActivity().showLoading();
			// Request the categories information.
			RequestManager.newRequest(new CatalogCategoriesRequest())
					.setCallback(mResponseCallback).execute();
		}
		// Each request moves focus further inward, ending on the category list when it exists.
		View v = getView().findViewById(R.id.root_layout);
		if (v != null) {
			v.requestFocus();
		}
		mCategoriesScrollView.requestFocus();
		if (mCategoriesListView != null) {
			mCategoriesListView.requestFocus();
		}
		Log.i(TAG, "code1categories onResume currentParent "
				+ mCurrentSelectedParent);
		// The screen view is tracked on every resume, whether or not categories were already
		// loaded.
		Bundle data = new Bundle();
		data.putString("screen_name", "Search: Suggestions");
		TrackingManager.trackScreen(TrackingManager.TrackingScreen.SEARCH_SUGGESTIONS, data);

	}

	@Override
	public boolean onBackPressed() {
		Log.i(TAG, "ON BACK PRESSED treeCategories: " + mTreeCategories.size()
				+ " mcurrentParent " + mCurrentSelectedParent);
		
		// With a parent open, back slides the root list in over 500 ms and is consumed. Because
		// the parent is reset to -1 when the slide ends, the next back press goes to the
		// superclass.
		if (mTreeCategories.size() > 0 && mCurrentSelectedParent != -1) {
			showParentCategories(500);
			return true;
		} else {
			// Hide the keyboard.
			getBaseActivity().hideSoftKeyboard();
			return super.onBackPressed();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "code1categories onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		// Views looked up below are the ones initializeCategories, the animations and the
		// suggestion callbacks work on later.
		View rootView = inflater.inflate(
				pt.rocket.view.R.layout.search_categories_layout_default, container, false);
		rootView.setBackgroundColor(Color.WHITE);
		mCategoriesScrollView = (ScrollView) rootView
				.findViewById(R.id.categories_scrollview);
		mCategoriesChildScrollView = (ScrollView) rootView
				.findViewById(R.id.categories_child_scrollview);
		mSuggestionsScrollView = (ScrollView) rootView
				.findViewById(R.id.suggestions_scrollview);
		mCategoriesListView = (CustomExpandedExpandableListView) rootView
				.findViewById(R.id.categories_list_view);
		mCategoriesListView.setExpanded(true);
		// The group listener handles every selection on the root list and always consumes the
		// click.
		mCategoriesListView.setOnGroupClickListener(mOnGroupClickListener);
		mCategoriesChildListView = (CustomExpandableListView) rootView
				.findViewById(R.id.categories_child_list_view);
		mCategoriesChildListView.setExpanded(true);

		// The child panel uses plain item clicks, resolved against mCurrentSelectedCategory.
		mCategoriesChildListView.setOnItemClickListener(mOnItemChildClickListener);
		mSearchSuggestionsListView = (CustomExpandableListView) rootView
				.findViewById(R.id.search_suggestions);
		mSearchSuggestionsListView.setExpanded(true);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle mArguments = getArguments();
		// getArguments must be non-null here. Without the "subcategory" key mSubcategoryPosition stays
		// 0 and no direct jump happens.
		if (mArguments.containsKey("subcategory")) {
			mSubcategoryPosition = mArguments
					.getInt("subcategory");
			mDirectExecute = mArguments
					.getBoolean("direct_to_sub", false);
		}
		Log.i(TAG, "code1categories onViewCreated");
		// Categories that exist without roots get an adapter bound right away.
		if (this.mRootCategories == null && mCategories != null
				&& !mCategories.isEmpty()) {
			mCategoriesAdapter = new CategoriesWithChildsAdapter(
					getBaseActivity().getApplicationContext(), mCategories,
					mCategoriesType);
			mCategoriesListView.setAdapter(mCategoriesAdapter);

		}
		// Any known root set, from the arguments or the saved state, rebuilds the layout now that
		// the views exist.
		if (this.mRootCategories != null) {
			restoreCategoriesLayout();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (!"".isEmpty()) {
			Log.i(TAG, "Storin searched term => ");
			outState.putString("searched_term", "");
		}
		// The stored lists and positions are read back in onCreate only under the upload type.
		outState.putParcelableArrayList("root_categories", mRootCategories);
		outState.putParcelableArrayList("tree_keys", mTreeCategories);
		outState.putInt("selected_parent", mCurrentSelectedParent);
		outState.putInt("selected_child", mCurrentSelectedChild);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Requests the first 30 products of the category, sorted by popularity, and titles the catalog
	 * with the category name. The Mabaya request is sent first so its MD5 can be set as a
	 * dependency; if it returns null, the search runs without one.
	 */
	private void getCategoryProducts(Category category) {
		Bundle bundle = new Bundle();

		BaseRequest sponsoredRequest = executeMabayaRequest(false, category.getId());

		bundle.putString("productUrl", category.getApiUrl());
		bundle.putInt("page", 1);
		bundle.putInt("maxitems", 30);
		bundle.putInt(
				"sort",
				ProductsSortConstants.POPULARITY
						.ordinal());
		bundle.putString("catalog_title", category.getName());
		getBaseActivity().showLoading(false);

		// Must be set before execute, because the reply reads it to choose processCategories.
		mSelectedCategory = category;

		RequestManager
				.newRequest(new SearchRequest())
				.setParameters(bundle)
				.setMD5DependentRequest(sponsoredRequest != null ? sponsoredRequest.getMD5() : null)
				.setCallback(mResponseCallback).execute();
		

	}

	/**
	 * 
	 * Executes a mabaya catalog request.
	 * 
	 * @param search
	 *            if we have to search the search term or category id
	 * @param searchTerm
	 *            The search term or category id we are going to query mabaya
	 * @return the request that we can use to asociate a dependent request
	 */
	private BaseRequest executeMabayaRequest(boolean search, String searchTerm) {
		// With search true the value is sent as SEARCH_TERM, otherwise as CATEGORY_ID. The reply
		// arrives as GET_MABAYA_PRODUCTS, and the returned request may be null, which both callers
		// check.
		Bundle parameters = new Bundle();
		if (search) {
			parameters.putString(GetMabayaProducts.SEARCH_TERM, searchTerm);
		} else {
			parameters.putString(GetMabayaProducts.CATEGORY_ID, searchTerm);
		}
		return MabayaRequestUtils.executeCatalogMabayaRequest(parameters,
				mResponseCallback);

	}

	/**
	 * Runs both animations together over time milliseconds. The root list moves from 0 to minus
	 * its width and the child container from plus that width to 0. Example: a 1080 px wide list
	 * leaves to -1080 while the child panel enters from 1080.
	 */
	private void showChildCategories(int time) {

		AnimatorSet animatorSet = buildAnimationSet(time, buildAnimation(
				mCategoriesListView, 0, -mCategoriesListView.getWidth()),
				buildAnimation(mCategoriesChildScrollView,
						mCategoriesListView.getWidth(), 0));
		animatorSet.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

				// Made visible at the start so the panel can be seen while it slides; the
				// suggestions are hidden at the same moment.
				mCategoriesChildListView.setVisibility(View.VISIBLE);
				mCategoriesChildScrollView.setVisibility(View.VISIBLE);
				mSuggestionsScrollView.setVisibility(View.GONE);

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The root list becomes GONE only when the slide has finished.
				mCategoriesListView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animatorSet.start();
	}

	/**
	 * Reverse slide. The null check lets it be called before onCreateView without effect.
	 */
	private void showParentCategories(int time) {
		if (mCategoriesListView != null) {
			AnimatorSet animatorSet = buildAnimationSet(time, buildAnimation(
					mCategoriesListView, -mCategoriesListView.getWidth(), 0),
					buildAnimation(mCategoriesChildScrollView, 0,
							mCategoriesListView.getWidth()));
			animatorSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// The root list becomes visible before it slides back in; the child panel and
					// suggestions are hidden only at the end.
					mCategoriesListView.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mCategoriesChildListView.setVisibility(View.GONE);
					mCategoriesChildScrollView.setVisibility(View.GONE);
					mSuggestionsScrollView.setVisibility(View.GONE);
					// Reset after the animation, so onBackPressed still sees the old parent while
					// the slide runs.
					mCurrentSelectedParent = -1;

				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			animatorSet.start();
		}
	}

	/**
	 * Moves the view horizontally between two pixel offsets; the property name must match View's
	 * translationX.
	 */
	private static ObjectAnimator buildAnimation(View view, float startValue,
			float finishValue) {
		return ObjectAnimator.ofFloat(view, "translationX", startValue,
				finishValue);
	}

	private AnimatorSet buildAnimationSet(int time,
			ObjectAnimator... animations) {
		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(animations);

		// The accelerate-decelerate interpolator is loaded only on Honeycomb and later; older
		// platforms keep the AnimatorSet default.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			animatorSet.setInterpolator(AnimationUtils.loadInterpolator(
					getBaseActivity(),
					android.R.interpolator.accelerate_decelerate));
		}

		// The duration applies to every animation in the set, and 0 makes the change immediate.
		animatorSet.setDuration(time);
		return animatorSet;
	}

	/**
	 * Restores the layout of categories, reselecting the stored parent
	 * category if there is one, or showing the parent categories otherwise.
	 */
	private void restoreCategoriesLayout() {
		// Restore the selected parent category if one is known.
		if (this.mCategories != null && mCurrentSelectedParent >= 0
				&& !this.mCategories.isEmpty()) {
			Log.i("Categories_parent_child", " currentSelectedParent "
					+ mCurrentSelectedParent + " currentSelectedChild "
					+ mCurrentSelectedChild);
			// The restored parent position picks mCategory, and an index outside the list throws.
			mCategory = this.mCategories.get(this.mCurrentSelectedParent);
		} else {
			// With no parent known, a zero-duration slide shows the root list and resets the
			// parent to -1 when it ends.
			this.showParentCategories(0);
		}

		// Adapters are rebuilt in both branches.
		initializeCategories();

	}

	/**
	 * Tracks the category chosen for the product listing.
	 */
	private void trackCreateProductCategoryChosen() {

		// tracking
		Bundle bundle = new Bundle();
		// Requires mProductItem and its category to be non-null. The parent and type entries are
		// added only when they exist.
		bundle.putString("listing_category", mProductItem.getCategory()
				.getName());

		if (this.mProductItem.getCategory().getParent() != null) {
			bundle.putString("listing_category_parent", this.mProductItem
					.getCategory().getParent().getName());
		}
		bundle.putString("transaction_item_name", mProductItem.getName());
		if (this.mProductItem.getType() != null) {
			bundle.putString("transaction_item_type", this.mProductItem
					.getType().getName());
		}
		TrackingManager.trackEvent(TrackingEvent.LISTING_SELECT_CATEGORY,
				bundle);

	}

	/**
	 * Searches a category given its id.
	 * 
	 * @param categories
	 *            The categories to search.
	 * @param categoryId
	 *            The id of the category to search
	 * 
	 * @return The category with the id that was given or null it if wasn't
	 *         found.
	 */
	private static Category searchCategoryById(ArrayList<Category> categories,
			String categoryId) {
		// Depth-first search: each category is compared before its subtree, and the first match in
		// list order wins. Example: for [1 with child 3, 2], searching 3 checks 1, descends into
		// it and returns 3 without reaching 2. Only categories with getHasChildren true are
		// descended, and an empty list or no match gives null.
		Category matchedCategory = null;
		for (Category category : categories) {
			if (category.getId().equals(categoryId)) {
				matchedCategory = category;
				break;
			} else if (category.getHasChildren()) {
				Category childMatch = searchCategoryById(
						category.getChildren(), categoryId);
				if (childMatch != null) {
					matchedCategory = childMatch;
					break;
				}
			}
		}

		return matchedCategory;
	}

	/**
	 * Requests the product types of the category chosen for a product
	 * listing.
	 * 
	 * @param category
	 *            The category that was selected.
	 * @param categoryListItemView
	 *            The view of the category that was selected.
	 */
	private void onCategoryListItemClick(final Category category,
			final View categoryListItemView, Bundle bundle) {
		// Disable the view that triggered this action - simulates a button.
		SearchCategoriesFragment.disableViewDuringOneSecond(categoryListItemView);
		// Stored so that the attribute-set reply in onSuccessEvent knows which category it
		// answers.
		this.mLastCategory = category;

		// Store the current selected category for the product listing.

		bundle.putString("category",
				this.mLastCategory.getId());

		// Tracks the category name, then sends the bundle with the category id under the category
		// key.
		Bundle data = new Bundle();
		data.putString("categoryName", this.mLastCategory.getName());
		TrackingManager.trackEvent(TrackingEvent.CREATE_LISTING_CATEGORY, data);

		RequestManager.newRequest(new CreateProductAttibuteSetsRequest())
				.setParameters(bundle).setCallback(mResponseCallback).execute();

	}

	private void chooseCategoryWithChilds(Category category,
			int currentSelectedParent, int currentSelectedChild) {
		// Appends the category to the path, records both positions, and fills the child panel with
		// the category followed by its children before sliding it in.
		mTreeCategories.add(mTreeCategories.size(), category);
		mCurrentSelectedParent = currentSelectedParent;
		mCurrentSelectedChild = currentSelectedChild;
		mChildCategories = new ArrayList<Category>();
		mChildCategories.addAll(category.getChildren());
		mChildCategories.add(0, category);
		mCategoriesChildAdapter = new CategoriesAdapter(getBaseActivity()
				.getApplicationContext(), true, mChildCategories);
		mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
		mCategoriesChildListView.setVisibility(View.VISIBLE);
		showChildCategories(mDirectExecute ? 0 : 500);
	}

	/**
	 * Disables the given view and enables it again after one second, to avoid
	 * double clicks.
	 */
	private static void disableViewDuringOneSecond(final View view) {
		// A null view is ignored. Otherwise the view stays disabled for 1000 ms before the posted
		// Runnable enables it again.
		if (view != null) {
			view.setEnabled(false);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setEnabled(true);
				}
			}, 1000L);
		}
	}

	private final ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {

			// The group position indexes mRootCategories, not mCategories.
			mCurrentSelectedCategory = mRootCategories.get(groupPosition);

			// Categories without an id are ignored, though the click is still consumed.
			if (null != mCurrentSelectedCategory.getId()) {
				// Children loaded from the local table by row id replace the in-memory ones only
				// when the result is non-empty; an empty result keeps the existing children.
				ArrayList<Category> mSubCategories = CategoriesTableHelper
						.loadCategories(
								mCurrentSelectedCategory.getRowId(),
								mCurrentSelectedCategory);
				if (!mSubCategories.isEmpty()) {
					mCurrentSelectedCategory.setChildren(mSubCategories);
				}
				if (mCurrentSelectedCategory.getChildren() != null
						&& !mCurrentSelectedCategory.getChildren().isEmpty()) {
					// An expanded group is collapsed, and the title resets only if that group is
					// the selected parent.
					if (mCategoriesListView.isGroupExpanded(groupPosition)) {
						mCategoriesListView.collapseGroup(groupPosition);
						if (mCurrentSelectedParent == groupPosition) {
							getBaseActivity()
									.setTitle(
											getResources()
													.getString(
															pt.rocket.view.R.string.STRING_CHOOSE_CATEGORY));
						}
					} else {

						// Upload mode collapses the previous parent, expands the clicked group and
						// titles the screen with it. Regular mode slides in the child panel with
						// child position 0.
						if (mCategoriesType == CATEGORIES_UPLOAD_PRODUCT) {
							if (mCurrentSelectedParent >= 0
									&& mCategoriesListView
											.isGroupExpanded(mCurrentSelectedParent)) {
								mCategoriesListView
										.collapseGroup(mCurrentSelectedParent);
							}
							mCurrentSelectedParent = groupPosition;
							if (mCategoriesType == CATEGORIES_UPLOAD_PRODUCT) {
								mCategoriesListView
										.expandGroup(mCurrentSelectedParent);
							}
							mCategory = mCategories
									.get(mCurrentSelectedParent);
							getBaseActivity().setTitle(mCategory.getName());

						} else {
							chooseCategoryWithChilds(mCurrentSelectedCategory,
									groupPosition, 0);
						}

					}

				} else {

					Bundle arguments = new Bundle();

					// A category without children is a leaf. Regular mode counts the pick and
					// requests its products; upload mode asks for attribute sets with an empty
					// bundle.
					if (mCategoriesType == CATEGORIES_REGULAR) {
						CatalogCategoriesRequest
								.increaseCategoryCount(mCurrentSelectedCategory);
						getCategoryProducts(mCurrentSelectedCategory);

					} else {
						onCategoryListItemClick(mCurrentSelectedCategory, v,
								arguments);
					}

				}

				TrackingManager.trackEvent(TrackingEvent.CATEGORY_SELECTION, null);
			}

			// Returning true stops the list's default toggle, so groups change only through the
			// calls above.
			return true;
		}
	};

	private final AdapterView.OnItemClickListener mOnItemChildClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			if (null != mCurrentSelectedCategory
					&& null != mCurrentSelectedCategory.getId()) {
				// Position 0 is the parent entry, so for example position 2 requests the parent's
				// second child.
				mCurrentSelectedChild = position;

				CatalogCategoriesRequest
						.increaseCategoryCount(mCurrentSelectedCategory);

				// The first child entry is the parent category itself.
				if (position == 0) {
					getCategoryProducts(mCurrentSelectedCategory);
				} else {
					getCategoryProducts(mCurrentSelectedCategory
							.getChildren().get(position - 1));
				}

				// The right drawer is closed if it is open after a pick.
				if (getBaseActivity().isDrawerOpened(Gravity.END)) {
					getBaseActivity().closeDrawer(Gravity.END);
				}
				TrackingManager.trackEvent(TrackingEvent.CATEGORY_SELECTION, null);
			}

		}
	};

	private final OnSearchListener mOnSearchListener = new OnSearchListener() {
		@Override
		public void searchProducts(final String query, SearchTypes searchType) {
			// Hide the search view.
			getBaseActivity().setCustomSearchViewStatus(false);

			if (null != mCustomSearchView) {
				// Hide the suggestions dropdown.
				mCustomSearchView.dismissDropDown();
				mCustomSearchView.clearFocus();
			}

			// Hide the keyboard.
			getBaseActivity().hideSoftKeyboard();

			// Display the loading layout.
			getBaseActivity().showLoading();
			// The query is saved as a recent suggestion before the request goes out.
			SearchSuggestionsTableHelper
					.saveSearchSuggestion(query);

			// Get the products.
			Bundle bundle = new Bundle();
			bundle.putString("searchQuery", query);
			bundle.putString("title", query);
			bundle.putInt("page", 1);
			bundle.putInt("maxitems", 30);
			bundle.putBoolean("use_full_path", false);
			bundle.putSerializable("searchType", searchType);

			// Mabaya is queried by search term. Its MD5 becomes the dependency of the search, as
			// in getCategoryProducts.
			BaseRequest mabayaRequest = executeMabayaRequest(true, query);

			mCurrentRequest = new SearchRequest();
			// Clearing the category sends the reply to processGetProducts.
			mSelectedCategory = null;
			RequestManager
					.newRequest(mCurrentRequest)
					.setMD5DependentRequest(
							mabayaRequest != null ? mabayaRequest.getMD5()
									: null).setParameters(bundle)
					.setCallback(mResponseCallback).execute();
		}

		@Override
		public void openCatalog(String query, String category, String url,
				SearchTypes searchType) {
			// Hide the search view.
			getBaseActivity().setCustomSearchViewStatus(false);

			if (null != mCustomSearchView) {
				// Hide the suggestions dropdown.
				mCustomSearchView.dismissDropDown();
				mCustomSearchView.clearFocus();
			}

			// Hide the keyboard.
			getBaseActivity().hideSoftKeyboard();

			// Display the loading layout.
			getBaseActivity().showLoading();
			SearchSuggestionsTableHelper
					.saveSearchSuggestion(query);

			// Get the products.
			Bundle bundle = new Bundle();
			// The suggestion url gets the query appended, and the title shows the category name.
			bundle.putString("productUrl", composeUrl(url, query));
			bundle.putString("searchQuery", query);
			bundle.putString("title", category);
			bundle.putInt("page", 1);
			bundle.putInt("maxitems", 30);
			bundle.putBoolean("use_full_path", true);
			bundle.putSerializable("searchType", searchType);

			// No Mabaya request is made for a category suggestion.
			mCurrentRequest = new SearchRequest();

			RequestManager.newRequest(mCurrentRequest).setParameters(bundle)
					.setCallback(mResponseCallback).execute();
		}

		@Override
		public void openProduct(String query, String url, SearchTypes searchType) {
			// Hide the search view.
			getBaseActivity().setCustomSearchViewStatus(false);

			if (null != mCustomSearchView) {
				// Hide the suggestions dropdown.
				mCustomSearchView.dismissDropDown();
				mCustomSearchView.clearFocus();
			}

			// Hide the keyboard.
			getBaseActivity().hideSoftKeyboard();

			// Open the product details.
			Bundle bundle = new Bundle();
			bundle.putString("productUrl", url);

			// Tracked as one result with no category; product details open on the back stack with
			// no request from this fragment.
			SearchCategoriesFragment.trackSearchActions(SearchCategoriesFragment.this
					.getContext(), searchType, query, "1", "");
			ScreenManager
					.newScreen(FragmentType.PRODUCT_DETAILS)
					.setParameters(bundle)
					.addToBackstack()
					.show(getBaseActivity());
		}

		// Appends q with the query and keeps existing parameters; an empty or null query leaves
		// the url unchanged. Example: a url holding page=2 with query shoes gains page=2&q=shoes.
		private String composeUrl(String url, String query) {
			Uri uri = Uri.parse(url);
			Uri.Builder builder = uri.buildUpon();
			if (!TextUtils.isEmpty(query)) {
				builder.appendQueryParameter("q", query);
			}
			return builder.build().toString();
		}
	};

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		// Product replies leave the loading indicator on while the next screen opens; every other
		// reply hides it at the end.
		boolean keepLoading = false;
		switch (request.getEventType()) {
		case GET_CATEGORIES_EVENT:
			mCategories = ((CatalogCategoriesRequest) request).getResponse();
			// A null or empty reply shows the generic error and leaves the root list and adapters
			// as they were.
			if (mCategories == null || mCategories.isEmpty()) {
				getBaseActivity()
						.displayInformationMessage(
								getString(pt.rocket.view.R.string.STRING_GENERIC_ERROR_TEXT),
								true);
			} else {
				// Cloned before initializeCategories so that root positions and the adapter share
				// indexes.
				this.mRootCategories = ((ArrayList<Category>) mCategories
						.clone());
				this.initializeCategories();

				// check if a subcategory was received
				final Bundle arguments = getArguments();
				// A destination_category_id argument searches the whole tree and requests that
				// category's products at once.
				if (arguments != null
						&& arguments
								.containsKey("destination_category_id")) {
					Category category = searchCategoryById(this.mCategories,
							arguments
									.getString("destination_category_id"));
					getCategoryProducts(category);
				}
				mCategoriesListView.setVisibility(View.VISIBLE);

				Bundle data = new Bundle();
				data.putLong("begin_time", this.mBeginRequestMillis);
				data.putString("screen_name", "Search: Suggestions");
				TrackingManager.trackTiming(TrackingManager.TrackingScreen.CATEGORY, data);
			}
			break;
		case GET_PRODUCTS_EVENT:
			// A non-null selected category means the request came from the browser rather than
			// from a text search.
			if (this.mSelectedCategory != null) {
				processCategories(request);
			} else {
				processGetProducts(request);
			}
			keepLoading = true;
			break;
		case GET_CREATE_PRODUCT_ATTRIBUTE_SETS_EVENT:
			ArrayList<GenericObject> productAttributeSetsList = ((CreateProductAttibuteSetsRequest) request)
					.getResponse();

			// The reply is ignored when no category was sent or the list is null.
			if (this.mLastCategory != null && productAttributeSetsList != null) {

				// Exactly one attribute set is applied directly and closes this screen. Zero or
				// several open the product type sheet instead.
				if (1 == productAttributeSetsList.size()) {
					// set the selected category
					this.mProductItem.setCategory(this.mLastCategory);
					mProductItem
							.setType(productAttributeSetsList
									.get(0));
					this.mProductItem.setCategoryWasSelected(true);

                    // tracking
					this.trackCreateProductCategoryChosen();
					// go back to browse categories
					FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
				} else {

					// The reply's own bundle is reused, with the category, the types and the item
					// added.
					final Bundle bundle = ((CreateProductAttibuteSetsRequest) request).getResponseBundle();
					bundle.putParcelable(
							"category",
							this.mLastCategory);
					bundle.putParcelableArrayList(
							"product_types",
							productAttributeSetsList);
					bundle.putParcelable(ITEM_KEY,
							this.mProductItem);

					// show product type selection

                    CreateProductTypeFragment fragment = CreateProductTypeFragment.getInstance(bundle);
					CustomBottomSheet sheet = CustomBottomSheet.newInstance(getBaseActivity());
                    sheet.setFragmentContent(fragment);
                    fragment.setDialogBottomSheet(sheet);
                    sheet.show(getFragmentManager(),"select_product_type_sheet");
				}
			}
			break;
		case GET_MABAYA_PRODUCTS:
			// The result is only stored here; it is read when a catalog screen opens.
			GetMabayaProducts r = (GetMabayaProducts) request;
			GenericCatalogPage gcp = r.getResponse();
			// The Mabaya list is kept until a catalog screen opens. If the search answers first,
			// the catalog gets the previous or a null list. A success without a page gives none.
			mMabayaProductsList = gcp == null ? null : (ArrayList) gcp.getProducts();
			break;

		default:
			break;
		}
		if (!keepLoading) {
			getBaseActivity().hideLoading();
		}
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		final Bundle errorBundle = request.getResponseBundle();
		// Only errors that the activity does not handle itself reach this switch.
		if (!getBaseActivity().handleErrorResponse(errorBundle)) {
			switch (request.getEventType()) {
			case GET_PRODUCTS_EVENT:
				final Bundle bundle = new Bundle();
				// A failed product request opens the no-results screen flagged as a category
				// search.
				bundle.putBoolean("category", true);
				ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
						.setParent(FragmentType.SEARCH_CATEGORIES)
						.setParameters(bundle).show(getBaseActivity());
				break;

			default:
				// Upload mode shows a generic error. Regular mode clears the lists, so the next
				// onResume requests the categories again.
				if (mCategoriesType == CATEGORIES_UPLOAD_PRODUCT) {
					getBaseActivity().showGenericError(errorBundle);
				} else {
					mCategory = null;
					mCategories = null;
					mRootCategories = null;
				}
				break;
			}
			getBaseActivity().hideLoading();
		}
		// The error is always reported as consumed.
		return true;
	}

	public static void trackSearchActions(Context context,
			SearchTypes searchType, String query, String numberResults,
			String category) {
		// Sends query and resultsNumber. For category suggestions, query is overwritten with the
		// category argument.
		Bundle data = new Bundle();

		data.putString("query", query);
		data.putString("resultsNumber", numberResults);

		Log.i("GTM", " TRACKING SEARCH ACTIONS ");
		switch (searchType) {
		case GTM_SEARCH_SUGGESTIONS:
			TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_SUGGESTION,
					data);
			break;
		case GTM_SEARCH_QUERY:
			TrackingManager.trackEvent(TrackingEvent.SEARCH, data);
			break;
		case GTM_SEARCH_CATEGORIES:
			data.putString("query", category);
			TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_CATEGORIES,
					data);
			break;
		case GTM_SEARCH_PRODUCTS:
			TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_PRODUCTS, data);
			break;
		case GTM_SEARCH_RECENT:
			TrackingManager.trackEvent(TrackingEvent.SEARCH_ITEM_RECENT, data);
			break;
		default:
			break;
		}
	}

	@Override
	public void updateSearchList(SearchSuggestion searchSuggestion) {
		// A new adapter and a new item listener are set each time, built from the suggestions of
		// this callback.
		SearchSuggestionsAdapter adapter = new SearchSuggestionsAdapter(
				getBaseActivity().getApplicationContext(),
				searchSuggestion.getSuggestions(getBaseActivity()
						.getApplicationContext()));
		adapter.setOnClickListener(mOnClickListener);
		mSearchSuggestionsListView.setAdapter(adapter);
		mSearchSuggestionsListView
				.setOnItemClickListener(new SuggestionOnItemClickListener());
		mSuggestionsScrollView.setVisibility(View.VISIBLE);
		mSearchSuggestionsListView.setVisibility(View.VISIBLE);
		// Both category lists are hidden while suggestions are shown.
		mCategoriesChildListView.setVisibility(View.GONE);
		mCategoriesListView.setVisibility(View.GONE);
	}

	@Override
	public void clearSearchList() {

		// Dropping the adapter empties the suggestions, and both category lists become visible
		// again.
		mSearchSuggestionsListView.setAdapter(null);
		mCategoriesChildListView.setVisibility(View.VISIBLE);
		mCategoriesListView.setVisibility(View.VISIBLE);
		mSuggestionsScrollView.setVisibility(View.GONE);
		getBaseActivity().hideSoftKeyboard();
	}

	private final class SuggestionOnItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The item type chooses the action: recent and popular items search by title under
			// different tracking types, category items open a catalog, and product items open
			// details.
			final SearchSuggestion.Suggestions suggestions = (SearchSuggestion.Suggestions) parent
					.getItemAtPosition(position);
			// Items are handled only when the search listener exists and the clicked item is
			// non-null; the focus is cleared afterwards.
			if (null != mOnSearchListener && null != suggestions) {
				switch (suggestions.getType()) {
				case RECENT:
					mOnSearchListener.searchProducts(suggestions.getTitle()
							.toString(), SearchTypes.GTM_SEARCH_RECENT);
					break;
				case POPULAR:
					mOnSearchListener.searchProducts(suggestions.getTitle()
							.toString(), SearchTypes.GTM_SEARCH_SUGGESTIONS);
					break;
				case CATEGORIES:
					mOnSearchListener.openCatalog(suggestions.getQuery(),
							((SearchSuggestion.CategorySuggestions) suggestions)
									.getCategory(), suggestions.getUrl(),
							SearchTypes.GTM_SEARCH_CATEGORIES);
					break;
				case PRODUCTS:
					mOnSearchListener.openProduct(suggestions.getTitle()
							.toString(), suggestions.getUrl(),
							SearchTypes.GTM_SEARCH_PRODUCTS);
					break;
				default:
					break;
				}
				// Clear the focus.
				mCustomSearchView.getSearchAutoCompleteView().clearFocus();
			}
		}
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Only the right icon reacts. It copies the view's String tag into the search field
			// and moves the cursor to the end without starting a search.
			if (view.getId() == R.id.icon_right) {
				mCustomSearchView.getSearchAutoCompleteView().setText(
						(String) view.getTag());
				mCustomSearchView
						.getSearchAutoCompleteView()
						.setSelection(
								mCustomSearchView.getSearchAutoCompleteView()
										.getText().length());
			}
		}
	};

	private void processCategories(BaseRequest request) {

		SearchRequest searchRequest = (SearchRequest) request;
		GenericCatalogPage response = searchRequest
				.getResponse();

		// A null page, missing products or an empty list open the no-results screen with the
		// category flag and this fragment as parent.
		if (response == null || response.getProducts() == null
				|| response.getProducts().isEmpty()) {

			Bundle params = new Bundle();
			params.putBoolean("category", true);
			ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
					.setParent(FragmentType.SEARCH_CATEGORIES)
					.setParameters(params).show(getBaseActivity());
		} else {

			final Bundle arguments = new Bundle();
			// The tracking path of the selected category serves as both fragment_name and
			// category_tree.
			String currentTrackingPageFragmentCreateName = mSelectedCategory
					.getHorizontalCategoriesForTracking();

			arguments.putString("catalog_url", this.mSelectedCategory.getApiUrl());
			arguments.putBoolean("fixed_listing", false);
			arguments.putParcelable("catalog_product_page", response);
			arguments.putString("fragment_name",
					currentTrackingPageFragmentCreateName);
			arguments.putString("category_tree",
					mSelectedCategory.getHorizontalCategoriesForTracking());
			arguments.putString("catalog_title", this.mSelectedCategory.getName());
			arguments.putParcelable("category", this.mSelectedCategory);
			arguments.putBoolean("categories_catalog", true);
			Log.i("Categories_parent_child", " currentParent "
					+ this.mCurrentSelectedParent + " child "
					+ this.mCurrentSelectedChild);
			arguments.putParcelableArrayList("mabaya_catalog_products",
					mMabayaProductsList);
			// The Mabaya category visit is tracked only when the current country enables it.
			if (CustomApplication.INSTANCE.getCountry()
					.isMabayaEnabledCatalog()) {
				Bundle data = new Bundle();
				if (this.mSelectedCategory != null) {
					data.putString("categoryId", this.mSelectedCategory.getId());
					data.putString("productUrl",
							this.mSelectedCategory.getApiUrl());
				}
				data.putString("pageType",
						getString(pt.rocket.view.R.string.gtm_mabaya_widget_catalog));
				TrackingManager.trackEvent(
						TrackingEvent.MABAYA_VISIT_CATEGORY, data);
			}
			// The catalog opens on the back stack with this fragment as parent, a cart action and
			// an extended toolbar.
			ScreenManager
					.newScreen(FragmentType.CATALOG)
					.setParent(FragmentType.SEARCH_CATEGORIES)
					.setParameters(arguments)
					.addToBackstack()
					.show(getBaseActivity(),
							new BaseFragment.Builder()
									.withTitle(R.string.STRING_CATALOG_TITLE)
									.withBackButtonEnabled(true)
									.withExtendedToolBar(true)
									.withRightDrawer(true)
									.withActionMenuList(
											EnumSet.of(ActionBarMenuItem.CART)));
		}

	}

	private void processGetProducts(BaseRequest request) {
		final Bundle arguments = new Bundle();
		final SearchRequest searchRequest = (SearchRequest) request;
		GenericCatalogPage response = searchRequest
				.getResponse();
		// title, searchQuery, searchType and productUrl are read from the response bundle, under
		// the same keys that searchProducts and openCatalog put in their parameters.
		final Bundle requestBundle = request.getResponseBundle();
		arguments.putSerializable("query_params",
				requestBundle
						.getSerializable("query_params"));
		arguments.putString("search_query",
				requestBundle.getString("search_query"));
		if (response != null) {

			// An empty product list disables the search view and opens no-results with the query
			// values.
			if (response.getProducts().isEmpty()) {
				mCustomSearchView.setEnabled(false);
				ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
						.setParameters(arguments).show(getBaseActivity());

			} else {
				arguments.putString("catalog_url", requestBundle.getString("productUrl"));
				arguments.putString("catalog_title",
						requestBundle.getString("title"));
				arguments.putParcelable("catalog_product_page", response);
				arguments.putBoolean("use_full_path", false);
				arguments.putString("fragment_name",
						requestBundle.getString("title"));
				SearchTypes searchType = (SearchTypes) requestBundle
						.getSerializable("searchType");
				String searchterm = requestBundle.getString("searchQuery");
				Log.i("SEARCH_TRACKING", " searchterm " + searchterm
						+ " searchType " + searchType);
				Bundle data = new Bundle();
				// A search type marks a text or suggestion search; without one the reply is
				// treated as a category listing and tracked with mCategory.
				if (searchType != null) {
					trackSearchActions(this.getContext(), searchType, searchterm,
							String.valueOf(response.getTotalProducts()),
							requestBundle.getString("title"));
					if (CustomApplication.INSTANCE.getCountry()
							.isMabayaEnabledCatalog()) {
						data.putString(
								"pageType",
								getString(R.string.gtm_mabaya_widget_search));
						data.putString(
								"query",
								searchterm);
						// The Mabaya url is joined from the country base, the bundle's url value,
						// "?q=" and the raw term, in that order.
						data.putString(
								"productUrl",
								CustomApplication.INSTANCE.getCountry()
										.getUrl()
										+ requestBundle
												.getString("url")
										+ "?q="
										+ searchterm);
						TrackingManager.trackEvent(
								TrackingEvent.MABAYA_VISIT_SEARCH, data);
					}
				} else {// category
					if (CustomApplication.INSTANCE.getCountry()
							.isMabayaEnabledCatalog()) {
						Bundle categoryTrackingBundle = new Bundle();
						if (mCategory != null) {
							categoryTrackingBundle.putString("categoryId", mCategory.getId());
						}
						categoryTrackingBundle.putString(
								"pageType",
								getString(R.string.gtm_mabaya_widget_catalog));

						TrackingManager.trackEvent(
								TrackingEvent.MABAYA_VISIT_CATEGORY, categoryTrackingBundle);
					}
				}
				// The stored Mabaya list is passed to the catalog as it stands.
				arguments.putParcelableArrayList("mabaya_catalog_products",
						mMabayaProductsList);
				ScreenManager
						.newScreen(FragmentType.CATALOG)
						.setParameters(arguments)
						.addToBackstack()
						.show(getBaseActivity(),
								new BaseFragment.Builder()
										.withTitle(R.string.STRING_CATALOG_TITLE)
										.withBackButtonEnabled(true)
										.withExtendedToolBar(true)
										.withRightDrawer(true)
										.withActionMenuList(
												EnumSet.of(ActionBarMenuItem.CART)));
			}
		} else {
			// A null page is handled the same way as an empty one.
			mCustomSearchView.setEnabled(false);
			ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS)
					.setParameters(arguments).show(getBaseActivity());
		}
	}

}

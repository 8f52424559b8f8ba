/*
 * Drives a two-pane category picker in two modes: browsing the catalog, where a chosen leaf opens
 * its product listing, and choosing a category for a new listing, where a chosen leaf fetches its
 * product types. The left pane is an expandable group list. The right pane is a child list that
 * slides in over it. Clicks, search suggestions and back presses all move through shared selection
 * state: the parent and child indices, the stack of opened categories in mTreeCategories, and the
 * depth counter mCategoryLevel, which is compared with the country's minimum category level.
 * Network results come back through mResponseCallback into onSuccessEvent and onErrorEvent, and
 * the local category tables supply search suggestions, refreshed children and categories missing
 * from the loaded tree. onCreate reads arguments and saved state, onCreateView binds the views,
 * and onViewCreated and onResume then either start a categories request or rebuild the panes from
 * data already held.
 */
package pt.rocket.view.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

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
import pt.rocket.framework.requests.CreateProductCategoriesRequest;
import pt.rocket.framework.requests.SearchRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CategoriesAdapter;
import pt.rocket.view.adapters.CategoriesWithChildsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.CustomExpandedExpandableListView;
import pt.rocket.view.components.DatabaseSearchEditText;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.database.CategoriesTableHelper;
import pt.rocket.view.database.CreateProductCategoriesTableHelper;
import pt.rocket.view.objects.Category;
import pt.rocket.view.objects.GenericCatalogPage;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.NavigationRequest;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.DeepLinkManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class CategoriesFragment extends BaseFragment {
	
	/**
	 * Bundle keys: the saved-state entries (root list, tree stack, selected parent and child,
	 * typed search term) and the argument entries (list type, starting category, next-step flag).
	 */
	private static final String ROOT_CATEGORIES = "root_categories",
								NEXT_STEP = "next_step", TREE_KEYS = "tree_keys",
								CATEGORIES_TYPE = "categories_type", CATEGORY_KEY = "category",
								SELECTED_CHILD = "selected_child", SELECTED_PARENT = "selected_parent",
								SEARCHED_TERM = "searched_term";



	/**
	 * The list type comes from the arguments in onCreate. It decides which request is sent, which
	 * table helper is queried, where titles are written and what a leaf click finally does.
	 */
	private static final int CATALOG_CATEGORIES = 0, CREATE_PRODUCT_CATEGORIES = 1;
	/**
	 * mScrollPosition is the pixel top of the selected group row, used to scroll both scroll
	 * views. mCategoryLevel starts at 1, rises as deeper child panes open and falls on each
	 * create-flow back press that doesn't just close the left drawer.
	 */
	private int mCategoriesType = CATALOG_CATEGORIES, mScrollPosition = 0, mCategoryLevel = 1;
	/**
	 * mCategories feeds the group adapter and mRootCategories is its shallow clone, used for
	 * lookups by group position and tree searches. Built from a starting category with children
	 * [A, B], mCategories becomes [category, A, B] while mRootCategories stays [A, B], because the
	 * clone is taken before the insert.
	 */
	private ArrayList<Category> mCategories, mRootCategories;
	private RelativeLayout mCategoriesBackButton;
    /**
     * mCategory is the category whose name is shown as the title. mCurrentSelectedCategory is the
     * one clicks act on. mSelectedCategory is the one whose products were last requested and is
     * read by the products response. mLastCategory is the one sent for product types and is read
     * by the attribute-set response.
     */
    private Category mCategory, mCurrentSelectedCategory, mSelectedCategory, mLastCategory;
	private DatabaseSearchEditText mSearchCategories;
	/**
	 * Set when a search suggestion is picked. It makes updateCategoriesAfterSearch open the found
	 * category directly and makes a back press skip the direct-child check.
	 * onCategoryListItemClick clears it, and so does a back press that empties the tree.
	 */
	private boolean mFromSearch = false;
	
	/**
	 * Group pane. Its group positions index both mCategories and mRootCategories.
	 */
	private CustomExpandedExpandableListView mCategoriesListView;
	CategoriesWithChildsAdapter mCategoriesAdapter;
	/**
	 * Rebuilt by addParentToArray every time the child pane is filled, so callers set it on the
	 * list only after that call.
	 */
	CategoriesAdapter mCategoriesChildAdapter;
    private ScrollView mCategoriesScrollView, mCategoriesChildScrollView;
	private CustomExpandableListView mCategoriesChildListView;
	
	/**
	 * Listing item from the arguments. In the create flow it receives the chosen category, level
	 * and product type.
	 */
	private ListingItem mProductItem;
	private TextView mCategoriesTitle;
	/**
	 * Handles a tapped search suggestion. It reloads the full row, resolves it inside the loaded
	 * tree and opens it, then stores the term and empties and unfocuses the field.
	 */
	private final AdapterView.OnItemClickListener mCategorySearchItemClkListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
			// While this flag is up, searchSugestion won't replace the suggestion adapter. It is
			// lowered again before the field is cleared.
			isPerformingSearch = true;
			Category searchedCategory = null;
			// The dropdown item only supplies an id. The complete category is read by that id from
			// the table matching the list type, and the log line below dereferences it, so the row
			// is expected to exist.
			Category suggestion = (Category) mSearchCategories.getAdapter().getItem(position);
			String suggestionId = suggestion.getId();
			if(mCategoriesType == CATALOG_CATEGORIES){
				searchedCategory = CategoriesTableHelper.getCategoryById(suggestionId);
			}else{
				searchedCategory = CreateProductCategoriesTableHelper.getCategoryById(suggestionId);
			}
			mFromSearch = true;
			Log.i(TAG, "code1search onItemClick searchedCategory : " +searchedCategory.getName()+ " id : " + searchedCategory.getId());
			Bundle trackingBundle = new Bundle();
			trackingBundle.putString("screen_name", getString(R.string.gtm_screen_search) + mSearchCategories.getText().toString());
			trackingBundle.putString("category", "Search");
			trackingBundle.putString("action", "SuggestedCategory");
			trackingBundle.putString("label", searchedCategory.getName());
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.SEARCH_CATEGORY_CLICK, trackingBundle);
			// findCategoryInTree also writes mCurrentSelectedParent and mCurrentSelectedChild, and
			// falls back to the table when the category isn't in the loaded tree.
			mCurrentSelectedCategory = findCategoryInTree(searchedCategory, mRootCategories, null, false);
			
			
			// A category with children opens the child pane as parent 0, child 0. A leaf goes
			// straight to the product-type request.
			if(mCurrentSelectedCategory.getHasChildren()){
				chooseCategoryWithChilds(mCurrentSelectedCategory, 0, 0);
			}else{
				onCategoryListItemClick(mCurrentSelectedCategory, null, new Bundle());
			}
			isPerformingSearch = false;
			// The term is kept before the field is cleared, so onCreateView and onResume can put
			// it back.
			mSearchedTerm = mSearchCategories.getText().toString(); 
			getBaseActivity().hideSoftKeyboard();
			mSearchCategories.clearText();
			mSearchCategories.dismissDropDown();
			mSearchCategories.clearFocus();
			// Moving focus to the scroll view takes it away from the search field, whose focus
			// listener then restores the hint.
			mCategoriesScrollView.requestFocus();
		}
    };

	/**
	 * Searches only once the text is longer than two characters: "sho" (3) queries the table for
	 * the current list type, "sh" (2) does nothing. The results replace the suggestion adapter
	 * unless a suggestion click is being handled. The comparison with oldChar ignores case.
	 */
	private void searchSugestion(CharSequence s, String oldChar) {
		if (s !=null && s.length() > 2) {
			Log.i(TAG, "code1search onTextChanged : " +s);
			if (!oldChar.equalsIgnoreCase(s.toString())) {
				ArrayList<Category> results = null;
				if (mCategoriesType == CATALOG_CATEGORIES) {
					results = CategoriesTableHelper.searchCategoryByName(s.toString()); 
				}else{
					results = CreateProductCategoriesTableHelper.searchCategoryByName(s.toString());
				}
				if(isPerformingSearch == false ){
					if (!oldChar.equalsIgnoreCase(s.toString())) {
						mSearchCategories.setCategoriesSearchSugesstionsAdapter(results,s.toString());}
				}
			}
		}
	}
	/**
	 * Delays suggestion lookups. Each edit lowers both flags, and afterTextChanged raises
	 * invalidateRun and posts a check 700 ms later. Edits at 0 and 200 ms post checks for 700 and
	 * 900 ms: the first sees invalidateRun set and alreadyDone clear, so it searches the latest
	 * text, and the second finds alreadyDone and does nothing.
	 */
	private final TextWatcher mTextWatcher = new TextWatcher() {
		CharSequence seq;
		String oldChar = "";
        boolean alreadyDone = false;
        boolean invalidateRun = false;

		public void onTextChanged(final CharSequence s, int start, int before, int count) {
			// The posted check reads seq when it fires, so it searches the newest text rather than
			// the text at posting time.
			seq = s;
			if (seq.equals("")) {
				oldChar = "";
			}
            invalidateRun = false;
            alreadyDone = false;
		}
		@Override
        public void afterTextChanged(Editable s) {
            invalidateRun = true;
            // The Handler binds to the calling thread's looper, so the delayed search runs on the
            // UI thread that delivered the text change.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (invalidateRun && !alreadyDone) {
                        alreadyDone = true;
                        searchSugestion(seq, oldChar);
                    }
                }
            }, 700);
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
	};
	/**
	 * The hint is hidden while the field has focus and restored when focus leaves it.
	 */
	private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener(){
		@Override
		public void onFocusChange(View v, boolean hasFocus){
			if(hasFocus){
				mSearchCategories.setHint("");
			}else{
				mSearchCategories.setHint(R.string.STRING_ACTION_SEARCH_CATEGORY);
			}
		}
	}; 
    
	/**
	 * mDataResquesting blocks a second categories request while one is pending, and both response
	 * handlers clear it. mDataAvailable is set after a non-empty create-product categories
	 * response, and onViewCreated starts the catalog request only when both flags are false.
	 */
	private boolean mDataResquesting = false, mDataAvailable = false;
	/**
	 * -1 means nothing is selected. The parent index is a group position. The child index is a row
	 * in the child pane, where row 0 can be the parent itself. The group position records the last
	 * group clicked and is what back presses use.
	 */
	private int mCurrentSelectedParent = -1, mCurrentSelectedChild = -1, mCurrentSelectedGroupPosition = -1;
    /**
     * mTreeCategories is a stack of opened categories: pushes happen as child panes open, pops
     * happen on back, and it is saved with the instance state. mChildCategories is the list behind
     * the child pane.
     */
    private ArrayList<Category> mTreeCategories, mChildCategories;
    private String mSearchedTerm = null;
    private View mLoadingView;
    private boolean isPerformingSearch = false;

	public CategoriesFragment() {
		super(R.string.STRING_CHOOSE_CATEGORY, null, false);
	}


	/**
	 * The same fragment type is reported in both list modes.
	 */
	@Override
	public FragmentType getFragmentType() {
		return FragmentType.CREATE_PRODUCT_CATEGORIES;
	}
	
	/**
	 * Handles a tap on a group row. Its children are first refreshed from the create-product
	 * categories table, and an empty result keeps the existing children. In the create flow a
	 * group with children works as an accordion: the open group collapses before the tapped one
	 * expands. In the catalog flow the tapped group opens in the child pane instead. A leaf group
	 * requests products in the catalog flow or product types in the create flow.
	 */
	private final ExpandableListView.OnGroupClickListener mOnGroupClickListener = new ExpandableListView.OnGroupClickListener() {
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition,
				long id) {
			
			mCurrentSelectedGroupPosition = groupPosition;
			mCurrentSelectedCategory = mCategories.get(groupPosition);

            ArrayList<Category> loadCat = CreateProductCategoriesTableHelper.loadCategories(mCurrentSelectedCategory.getRowId(),mCurrentSelectedCategory);
			if(!loadCat.isEmpty())
				mCurrentSelectedCategory.setChildren(loadCat);
			
			if (mCategoriesType == CREATE_PRODUCT_CATEGORIES) {
				getBaseActivity().setTitle(mCurrentSelectedCategory.getName());
			} else {
				mCategoriesTitle.setText(mCurrentSelectedCategory.getName());
			}
			
			if(null != mCurrentSelectedCategory.getId()){
				if (mCurrentSelectedCategory.getChildren() != null && !mCurrentSelectedCategory.getChildren().isEmpty()) {
					
					if(mCategoriesListView.isGroupExpanded(groupPosition)){
						mCategoriesListView.collapseGroup(groupPosition);
						// The title falls back to the default only when the group being collapsed
						// is the selected one.
						if(mCurrentSelectedParent == groupPosition ){
                            getBaseActivity().setTitle(getResources().getString(R.string.STRING_CHOOSE_CATEGORY));
						}
					}else{
						
						if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
							if(mCurrentSelectedParent >= 0){
                                if( mCategoriesListView.isGroupExpanded(mCurrentSelectedParent)){
                                    mCategoriesListView.collapseGroup(mCurrentSelectedParent);
                                }
							}

							mCurrentSelectedParent = groupPosition;
							if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
								mCategoriesListView.expandGroup(mCurrentSelectedParent);
							}
							mCategory = mCategories.get(mCurrentSelectedParent);
							getBaseActivity().setTitle(mCategory.getName());
							
						}else{
							// The catalog flow shows the group's children in the sliding pane,
							// starting at child 0, and shows the back button that resetCategories
							// hides again.
							chooseCategoryWithChilds(mCurrentSelectedCategory, groupPosition, 0);
							mCategoriesBackButton.setVisibility(View.VISIBLE);
						}
					}
				} else {
					Bundle bundle = new Bundle();
					if (mCategoriesType == CATALOG_CATEGORIES) {
                        // The catalog leaf path raises the category's count before its products
                        // are fetched. The other catalog paths below do the same.
                        CatalogCategoriesRequest.increaseCategoryCount(mCurrentSelectedCategory);
						getCategoryProducts(mCurrentSelectedCategory);
					}else{
                        onCategoryListItemClick(mCurrentSelectedCategory, view, bundle);
					}
				}
				
				TrackingManager.trackEvent(TrackingManager.TrackingEvent.CATEGORY_SELECTION, null);		
			}

			// Returning true consumes the click, so the list doesn't run its own expand or
			// collapse on top of the logic above.
			return true;
		}
	};
    
	/**
	 * Handles a tap on a child row inside an expanded group. Row 0 at or above the minimum level
	 * stands for the group's own category. A deeper row with children pushes it onto the tree and
	 * slides in a child pane. A leaf requests products or product types.
	 */
	private final ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View view,
				int groupPosition, int childPosition, long id) {

            // At or above the minimum level, row 0 is the parent row added by addParentToArray, so
            // the current selection is kept. Any other row maps through getPosition: at the
            // minimum level row 3 reads child index 2, and below it row 3 reads index 3.
            if(childPosition != 0 || mCategoryLevel < CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel())
                mCurrentSelectedCategory =  mRootCategories.get(groupPosition).getChildren().get(getPosition(childPosition));

            ArrayList<Category> loadCat = CreateProductCategoriesTableHelper.loadCategories(mCurrentSelectedCategory.getRowId(),mCurrentSelectedCategory);
            if(!loadCat.isEmpty())
                mCurrentSelectedCategory.setChildren(loadCat);


			if(null != mCurrentSelectedCategory && null != mCurrentSelectedCategory.getId()){

				Bundle bundle = new Bundle();
                // The parent row selects the group category itself.
                if (childPosition == 0 && respectsMinCategoryLevel()) {
                    mCurrentSelectedParent = groupPosition;

                    if (mCategoriesType == CREATE_PRODUCT_CATEGORIES)
                        getBaseActivity().enableActionBarBackButton(true);

                    if (mCategoriesType == CATALOG_CATEGORIES) {
                        CatalogCategoriesRequest.increaseCategoryCount(mCurrentSelectedCategory);
                        getCategoryProducts(mCurrentSelectedCategory);
                    }else{
                        onCategoryListItemClick(mCurrentSelectedCategory, view, bundle);
                    }
                } else if(childPosition > 0 || !respectsMinCategoryLevel()){
					
					if(null != mCurrentSelectedCategory.getChildren() && !mCurrentSelectedCategory.getChildren().isEmpty()){
                        Log.i("TAG", "1");
						mCategoryLevel++;
                        mTreeCategories.add(mTreeCategories.size(), mCurrentSelectedCategory);

						if (mCategoriesType == CREATE_PRODUCT_CATEGORIES)
							getBaseActivity().enableActionBarBackButton(true);
								
								mCurrentSelectedParent= groupPosition;
								mCurrentSelectedChild = childPosition;
								
								mChildCategories = new ArrayList<Category>();
								mChildCategories.addAll(mCurrentSelectedCategory.getChildren());
								
								addParentToArray(mChildCategories, mCurrentSelectedCategory);
	                            mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
								mCategoriesChildListView.setVisibility(View.VISIBLE);
								showChildCategories(500);
							
							}else{

								// With a single category on the tree, the action bar back button
								// is switched off before the leaf is handled.
								if(mTreeCategories.size() == 1){
									getBaseActivity().enableActionBarBackButton(false);
								}else if (mCategoriesType == CREATE_PRODUCT_CATEGORIES)
									getBaseActivity().enableActionBarBackButton(true);
								
								if(mCategoriesType == CATALOG_CATEGORIES){
									getCategoryProducts(mCurrentSelectedCategory);
								}else{
                                    onCategoryListItemClick(mCurrentSelectedCategory, view, bundle);
								}
							}
						}
                        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CATEGORY_SELECTION, null);
					}

            // Returning false leaves the list free to apply its default child-click handling.
            return false;
		}
	};
    
	/**
	 * Handles a tap in the sliding child pane, where mCurrentSelectedCategory is the pane's
	 * parent. The first branch selects directly: the parent row at the minimum level, any row in
	 * the catalog flow, or any row when the parent has no children. Otherwise the create flow
	 * descends into the tapped child.
	 */
	private final android.widget.AdapterView.OnItemClickListener mOnItemChildClickListener = new android.widget.AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

            if((position == 0 && respectsMinCategoryLevel()) || mCategoriesType != CREATE_PRODUCT_CATEGORIES || mCurrentSelectedCategory.getChildren().isEmpty()) {
                if(null != mCurrentSelectedCategory && null != mCurrentSelectedCategory.getId()){
                    Bundle bundle = new Bundle();

                    if (mCategoriesType == CREATE_PRODUCT_CATEGORIES)
                        getBaseActivity().enableActionBarBackButton(true);

                    if (mCategoriesType == CATALOG_CATEGORIES) {

                        CatalogCategoriesRequest.increaseCategoryCount(mCurrentSelectedCategory);

                        // The parent row requests the pane parent's products, and other rows
                        // request the child that getPosition maps them to. The right drawer is
                        // closed afterwards.
                        if (position == 0 && respectsMinCategoryLevel()) {
                            getCategoryProducts(mCurrentSelectedCategory);
                        } else{
                            getCategoryProducts(mCurrentSelectedCategory.getChildren().get(getPosition(position)));
                        }

                        if (getBaseActivity().isDrawerOpened(Gravity.END))
                            getBaseActivity().closeDrawer(Gravity.END);

                    } else {
                        onCategoryListItemClick(mCurrentSelectedCategory, view, bundle);
                    }
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.CATEGORY_SELECTION, null);
                }

            }else{
                // Descends one level. The tapped child becomes current and its children are
                // refreshed from the create-product table when it has rows there.
                mCurrentSelectedCategory =  mCurrentSelectedCategory.getChildren().get(getPosition(position));

                ArrayList<Category> loadCat = CreateProductCategoriesTableHelper.loadCategories(mCurrentSelectedCategory.getRowId(),mCurrentSelectedCategory);
                if(!loadCat.isEmpty())
                    mCurrentSelectedCategory.setChildren(loadCat);

                if(mCurrentSelectedCategory.getHasChildren()){
                    // A child that has children rebuilds the pane through
                    // updateCategoriesAfterSearch, without animation and with the depth counter
                    // raised.
                    updateCategoriesAfterSearch(mCurrentSelectedCategory, false, false);
                    return;
                }else{
                    if(null != mCurrentSelectedCategory && null != mCurrentSelectedCategory.getId()){
                        Bundle bundle = new Bundle();

                        if (mCategoriesType == CREATE_PRODUCT_CATEGORIES)
                            getBaseActivity().enableActionBarBackButton(true);

                        if (mCategoriesType == CATALOG_CATEGORIES) {

                            CatalogCategoriesRequest.increaseCategoryCount(mCurrentSelectedCategory);

                            if (position == 0) {
                                getCategoryProducts(mCurrentSelectedCategory);
                            } else{
                                getCategoryProducts(mCurrentSelectedCategory.getChildren().get(getPosition(position)));
                            }

                            if (getBaseActivity().isDrawerOpened(Gravity.END))
                                getBaseActivity().closeDrawer(Gravity.END);

                        } else {
                            onCategoryListItemClick(mCurrentSelectedCategory, view, bundle);
                        }
                        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CATEGORY_SELECTION, null);
                    }
                }
            }
		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG,"code1categories onCreate");
		super.onCreate(savedInstanceState);
		
		// Saved state is restored in the create-product flow only, so the type is read from the
		// arguments first.
		Bundle arguments = getArguments();
		if (arguments != null)
			mCategoriesType = arguments.getInt(CATEGORIES_TYPE);
		// Saved lists are restored only in the create flow. Otherwise the tree starts as an empty
		// stack.
		if (savedInstanceState != null && savedInstanceState.containsKey(ROOT_CATEGORIES) && mCategoriesType == CREATE_PRODUCT_CATEGORIES ) {
			mRootCategories = savedInstanceState.getParcelableArrayList(ROOT_CATEGORIES);
			mTreeCategories = savedInstanceState.getParcelableArrayList(TREE_KEYS);
			mCurrentSelectedChild = savedInstanceState.getInt(SELECTED_CHILD, -1);
			mCurrentSelectedParent = savedInstanceState.getInt(SELECTED_PARENT, -1);
		}else{
            mTreeCategories = new ArrayList<Category>();
		}

        // Start time for the screen-timing events sent once categories are available.
        mBeginRequestMillis = System.currentTimeMillis();
        mDataAvailable = false;
		if (arguments != null) {
			mCategory = (Category) arguments.getParcelable(CATEGORY_KEY);
			// A subcategory position in the arguments overrides the restored parent index. Without
			// one the restored value stays.
			mCurrentSelectedParent = arguments.getInt("subcategory_position", mCurrentSelectedParent);
			if(arguments.containsKey("product_item_key")){
				mProductItem = (ListingItem) arguments.getParcelable("product_item_key");
			}
		}

        // Only the catalog list is marked as a nested fragment.
        if(mCategoriesType == CATALOG_CATEGORIES)
            setIsNestedFragment(true);

		// If restoring the fragment from a saved state
		if (mRootCategories !=null && !mRootCategories.isEmpty()){
			restoreCategoriesLayout();
		} else {
			// If categories were set on creation
			if (mCategory != null && null != mCategory.getId() && !mCategory.getId().isEmpty()) {
				
				// So we can use the cache
				setHasCache(true);

				mCategories = new ArrayList<Category>();
				mCategories.addAll(mCategory.getChildren());
				
				mTreeCategories.add(0,mCategory);
				
				mRootCategories = (ArrayList<Category>) mCategories.clone();
				
				mCategories.add(0,mCategory);
				
				if(mCategoriesType == CATALOG_CATEGORIES){
					String screenName = "Category_" + mCategory.getName();
					Bundle bundle = new Bundle();
					bundle.putLong("begin_time", mBeginRequestMillis);
					bundle.putString("screen_name", screenName);
					TrackingManager.trackTiming(TrackingManager.TrackingScreen.CATEGORY, bundle);
				}else{
					String screenName = "ListingCreationCategory_" + mCategory.getName();
					Bundle bundle = new Bundle();
					bundle.putString("screen_name", screenName);
					bundle.putLong("begin_time", mBeginRequestMillis);
					TrackingManager.trackTiming(TrackingManager.TrackingScreen.LISTING_CREATION_CATEGORIES, bundle);
				}
				
			}else{
				// Without a usable starting category the create-product categories request starts
				// here. Setting the flag keeps onResume from sending a second request.
				mDataResquesting = true;
				RequestManager.newRequest(new CreateProductCategoriesRequest()).setCallback(mResponseCallback).execute();
			}
		}
	}

	/**
	 * Rebuilds both panes from the current state. If a parent and a child deeper than row 0 are
	 * selected, or in the catalog flow a parent whose child pane was open, the child pane is
	 * restored and shown at once. Otherwise the group list is shown,
	 * with the selected group expanded in the create flow.
	 */
	private void initializeCategories() {

		
		if(mCategoriesType == CATALOG_CATEGORIES){
			Log.i(TAG, "code1categories onResume 1");
			// In the catalog flow the header shows the category name only when the tree has
			// entries.
			if (mCategories != null && !mCategories.isEmpty() && mCategory != null && null != mCategory.getName() && !mCategory.getName().isEmpty()){
				Log.i(TAG, "code1categories onResume ihj9j1" + mCategory.getName() );
				if(mTreeCategories!= null && !mTreeCategories.isEmpty())
					mCategoriesTitle.setText(mCategory.getName());
			}
		}else{
			if(mCategory != null && null != mCategory.getName() && !mCategory.getName().isEmpty()){
				if (mCategoriesType == CREATE_PRODUCT_CATEGORIES) {
					getBaseActivity().setTitle(mCategory.getName());
				} else {
					mCategoriesTitle.setText(mCategory.getName());
				}
				trackCategoryLevel(getString(R.string.gtm_screen_listing_category), mCategory.getName());	
			}
		}
			
			if (mTreeCategories != null ){
				
				Log.i(TAG, "code1categories onResume 3");
				if(!mTreeCategories.isEmpty() && mCategoriesType == CREATE_PRODUCT_CATEGORIES){
					getBaseActivity().enableActionBarBackButton(true);
				}
				// A parent is selected and so is a child row past the parent row, so the child
				// pane is rebuilt and shown rather than the group list.
				if (mTreeCategories.size() > 0 && mCurrentSelectedParent >= 0 && mCurrentSelectedChild > 0) {
					mCategoriesAdapter = new CategoriesWithChildsAdapter(getBaseActivity()
							.getApplicationContext(), mCategories, mCategoryLevel);
					
					// clean the adapter
					mCategoriesListView.setAdapter(mCategoriesAdapter);
					mCategoriesListView.setVisibility(View.VISIBLE);
					
					mChildCategories = new ArrayList<Category>();
					// The pane lists the grandchildren under the selected child, with that child
					// first. The minus one undoes the parent-row offset: parent 2 and child 3 read
					// mRootCategories[2].children[2].
					mChildCategories.addAll(mRootCategories.get(mCurrentSelectedParent).getChildren().get(mCurrentSelectedChild - 1).getChildren());
					mChildCategories.add(0, mRootCategories.get(mCurrentSelectedParent).getChildren().get(mCurrentSelectedChild -1));
					
					mCategoriesChildAdapter = new CategoriesAdapter(getBaseActivity()
							.getApplicationContext(), true, mChildCategories);
					
					// clean the adapter
					mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
					mCategoriesChildListView.setVisibility(View.VISIBLE);
					
					if (mCurrentSelectedParent >= 0) {
						
						if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
							mCategoriesListView.expandGroup(mCurrentSelectedParent);
						}
						mCategory = mCategories.get(mCurrentSelectedParent);
						if (mCategoriesType == CREATE_PRODUCT_CATEGORIES) {
							getBaseActivity().setTitle(mCategory.getName());
						} else {
							mCategoriesTitle.setText(mCategory.getName());
						}
						
					}
					
					// A duration of 0 places the panes at once. The group list is hidden here so
					// it doesn't show before the slide lands.
					mCategoriesListView.setVisibility(View.INVISIBLE);
					showChildCategories(0);
				} else if (mCategoriesType == CATALOG_CATEGORIES && mCurrentSelectedParent >= 0 && mCategoriesChildAdapter != null) {
					// The catalog flow opens a parent's own children at child 0 (chooseCategoryWithChilds),
					// so that child pane comes back as it was left, under the parent's header.
					mCategoriesAdapter = new CategoriesWithChildsAdapter(getBaseActivity()
							.getApplicationContext(), mCategories, mCategoryLevel);
					// The existing child adapter is reused, so the pane comes back with the rows
					// it last had.
					mCategoriesListView.setAdapter(mCategoriesAdapter);
					mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
					mCategory = mCategories.get(mCurrentSelectedParent);
					mCategoriesTitle.setText(mCategory.getName());
					mCategoriesBackButton.setVisibility(View.VISIBLE);
					mCategoriesListView.setVisibility(View.INVISIBLE);
					showChildCategories(0);
				} else {
					
					// clean the adapter
					mCategoriesAdapter = new CategoriesWithChildsAdapter(getBaseActivity()
							.getApplicationContext(), mCategories, mCategoryLevel);
					mCategoriesListView.setAdapter(mCategoriesAdapter);
					
					if (mCurrentSelectedParent >= 0 &&  mTreeCategories != null) {
						if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
							mCategoriesListView.expandGroup(mCurrentSelectedParent);
						mCategoriesListView.setSelection(mCurrentSelectedParent);
						}
						mCategory = mCategories.get(mCurrentSelectedParent);
						if (mCategoriesType == CREATE_PRODUCT_CATEGORIES) {
							getBaseActivity().setTitle(mCategory.getName());
						} else {
							mCategoriesTitle.setText(mCategory.getName());
						}
					}
					mCategoriesListView.setVisibility(View.VISIBLE);
				}
				
				// The selected row's position is read after 200 ms, once the list has laid out its
				// rows. getChildAt takes a visible-row index, so a null row simply skips the
				// scroll.
				mCategoriesListView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Log.i(TAG,"code1scroll  begin!");
				        if(mCategoriesListView.getChildAt(mCurrentSelectedParent) != null) {
				        	mScrollPosition = mCategoriesListView.getChildAt(mCurrentSelectedParent).getTop();
				          Log.i(TAG,"code1scroll  position :  "+ mScrollPosition);
				          mCategoriesScrollView.smoothScrollTo(0, mScrollPosition);
				       	  mCategoriesChildScrollView.smoothScrollTo(0, mScrollPosition);
				        }
					}
				}, 200);
				
				// This immediate scroll uses the previous mScrollPosition, before the delayed read
				// above updates it.
				if (mCategoriesScrollView != null && mCategoriesChildScrollView != null){
		        	  mCategoriesScrollView.smoothScrollTo(0, mScrollPosition);
		        	  mCategoriesChildScrollView.smoothScrollTo(0, mScrollPosition);
				}
			}
			
		}
	
	@Override
	public void onResume() {
		
		Log.i(TAG,"code1categories onResume");
		super.onResume();
		// The panes are rebuilt only when groups are already held. Otherwise the request below
		// fetches them.
		if(mCategories != null){
			initializeCategories();
		}
		// Nested in the catalog flow, this screen doesn't get its title or extended toolbar from
		// BaseFragment: it sets its title and hides the toolbar, so a catalog's don't stay on return.
		if(mCategoriesType == CATALOG_CATEGORIES){
			getBaseActivity().setTitle(R.string.STRING_CHOOSE_CATEGORY);
			getBaseActivity().hideExtendedToolBar();
		}

		// A missing list with no request pending shows the activity's loading state and fetches
		// the categories for the current list type.
		if (mCategories == null && !mDataResquesting) {
			getBaseActivity().showLoading();
			mDataResquesting = true;
			if(mCategoriesType == CATALOG_CATEGORIES){
				RequestManager.newRequest(new CatalogCategoriesRequest()).setCallback(mResponseCallback).execute();
			}else{
				trackCategoryLevel(getString(R.string.gtm_screen_listing_category), "");
				RequestManager.newRequest(new CreateProductCategoriesRequest()).setCallback(mResponseCallback).execute();
			}
		}
		
		Bundle args = getArguments();
		if (args != null && args.containsKey(NEXT_STEP) && mCategoriesType == CREATE_PRODUCT_CATEGORIES) {
			getBaseActivity().enableActionBarBackButton(true);
		}
		
		// The typed term is put back and the search listeners are attached to the field again.
		if (mSearchCategories != null) {
			if(mSearchedTerm != null && !mSearchedTerm.isEmpty())
				mSearchCategories.setText(mSearchedTerm);
			mSearchCategories.setOnFocusChangeListener(mOnFocusChangeListener);
	        mSearchCategories.addTextChangedListener(mTextWatcher);
	        mSearchCategories.setOnItemClickListener(mCategorySearchItemClkListener);
	        
		}
		
		// Focus is requested in order: root layout, then the search field when it holds text or
		// else the scroll view, and finally the group list when present.
		View rootLayout = getView().findViewById(R.id.root_layout);
		if(rootLayout != null){
			rootLayout.requestFocus();
		}
		if (mSearchCategories.length()>0) {
			mSearchCategories.requestFocus();
		}else{
			mSearchCategories.clearFocus();
			mCategoriesScrollView.requestFocus();
		}
		if (mCategoriesListView != null) {
			mCategoriesListView.requestFocus();
		}
	}
	
	@Override
	public void onPause(){
		Log.d(TAG, "ON PAUSE");
		// Clearing focus before pausing hides the suggestion state tied to the search field's
		// focus.
		if (mSearchCategories != null) {
			mSearchCategories.clearFocus();
		}
		super.onPause();
	}
	
	@Override
	public boolean onBackPressed(){
		// Create flow: each back press that doesn't just close the left drawer lowers the depth
		// and pops one tree level, and it returns false once the tree is empty. Catalog flow: the
		// child pane slides out, or with nothing open the right drawer closes.
		Log.i(TAG,"ON BACK PRESSED treeCategories: " + mTreeCategories.size());
		if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
			// A back press that only closes the left drawer leaves the depth counter as it is.
			if ( !getBaseActivity().isDrawerOpened(Gravity.START)) {
				mCategoryLevel--;
				Bundle args = getArguments();
				if(mTreeCategories.size() > 0){
					// Popping the last tree entry hides the action bar back button, except when
					// the arguments carry a next step.
					if( mTreeCategories.size() == 1 && args!=null && !args.containsKey(NEXT_STEP)) {
						getBaseActivity().enableActionBarBackButton(false);
					}
					
					mTreeCategories.remove(mTreeCategories.size() -1 );
					
					boolean isDirectChild = false;
					// After a group click that didn't come from search, the current category is
					// checked against the group's direct children before the code climbs to its
					// parent. A direct child slides back to the group list. A deeper one rebuilds
					// the child pane for its parent without raising the depth again.
					if(mCurrentSelectedGroupPosition >= 0 && !mFromSearch){
						Category parentCategory = mRootCategories.get(mCurrentSelectedGroupPosition);
						for (Category c : parentCategory.getChildren()) {
							if (mCurrentSelectedCategory.getId().equals(c.getId())) {
								isDirectChild = true;
								break;
							}
						}
						mCurrentSelectedCategory = mCurrentSelectedCategory.getParent();
						if(!isDirectChild){
							updateCategoriesAfterSearch(mCurrentSelectedCategory, false, true);
							return true;
						}
						showParentCategories(500);
						return true;
					}
					
					// Without a group position, or after a search, the pane slides back and the
					// whole tree is dropped.
					showParentCategories(500);
					mTreeCategories.clear();
					mFromSearch = false;
					return true;
				} else {
					
					// An empty tree ends this screen. A session started from an external-URI deep
					// link lets the base fragment handle the press, and otherwise false hands it
					// to the caller.
					NavigationRequest navRequest = CustomApplication.INSTANCE
							.getDeepLinkRequest();
					if (navRequest != null
							&& navRequest.getDeepLinkType()
									.equals(DeepLinkManager.DeepLinkType.EXTERNAL_URI)) {
						return super.onBackPressed();
					}
					return false;
				}
			}
			// The left drawer was open, so this press only closes it and is consumed.
			getBaseActivity().closeDrawer(Gravity.START);
		}else{
			if(mTreeCategories.size() > 0){
				showParentCategories(500);
				mTreeCategories.clear();
			}else{
				getBaseActivity().closeDrawer(Gravity.END);
			}
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG,"code1categories onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		View categoriesLayout = inflater.inflate(R.layout.categories_fragment_layout, container, false);
        // Only the catalog flow paints a white background.
        if(mCategoriesType == CATALOG_CATEGORIES){
            categoriesLayout.setBackgroundColor(Color.WHITE);
        }

        mCategoriesScrollView = (ScrollView) categoriesLayout.findViewById(R.id.categories_scrollview);
        mCategoriesChildScrollView = (ScrollView) categoriesLayout.findViewById(R.id.categories_child_scrollview);
        mCategoriesListView = (CustomExpandedExpandableListView) categoriesLayout.findViewById(R.id.categories_list_view);
        mCategoriesListView.setExpanded(true);
        mCategoriesListView.setOnGroupClickListener(mOnGroupClickListener);
        mCategoriesListView.setOnChildClickListener(mOnChildClickListener);

        mCategoriesChildListView = (CustomExpandableListView) categoriesLayout.findViewById(R.id.categories_child_list_view);
        mCategoriesChildListView.setExpanded(true);
        mLoadingView = categoriesLayout.findViewById(R.id.category_loading);
        mCategoriesChildListView.setOnItemClickListener(mOnItemChildClickListener);
		
        RelativeLayout search_layout = (RelativeLayout) categoriesLayout.findViewById(R.id.categories_search_container);
        View title_layout = categoriesLayout.findViewById(R.id.categories_title_container);
        mCategoriesTitle = (TextView) categoriesLayout.findViewById(R.id.categories_title);
        mCategoriesBackButton = (RelativeLayout) categoriesLayout.findViewById(R.id.categories_back_button);
        mCategoriesBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The header back button returns to the group list with a 500 ms slide and clears
				// the whole selection.
				resetCategories(500);
			
			}
		});
        
		// Category search
		mSearchCategories = (DatabaseSearchEditText) categoriesLayout.findViewById(R.id.categories_search);
		// The catalog flow shows a title header in place of the search bar, and the create flow
		// shows the search bar.
		if(mCategoriesType == CATALOG_CATEGORIES){
			search_layout.setVisibility(View.GONE);
			title_layout.setVisibility(View.VISIBLE);
		}else{
			title_layout.setVisibility(View.GONE);
			search_layout.setVisibility(View.VISIBLE);
		}
        mSearchCategories.setOnFocusChangeListener(mOnFocusChangeListener);
        mSearchCategories.addTextChangedListener(mTextWatcher);
        mSearchCategories.setOnItemClickListener(mCategorySearchItemClkListener);
        Log.i(TAG, "savedInstanceState -> " + savedInstanceState);
        // A term saved with the instance state takes priority, and any term then held in
        // mSearchedTerm is written into the field.
        if(savedInstanceState != null) {
        	if (savedInstanceState.containsKey(SEARCHED_TERM)) {
        		mSearchedTerm = savedInstanceState.getString(SEARCHED_TERM);
        		mSearchCategories.setText(mSearchedTerm);
        	}
        }
        if (mSearchedTerm != null) {
        	mSearchCategories.setText(mSearchedTerm);
        }
		return categoriesLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG,"code1categories onViewCreated");
		// Groups without a root list get a group adapter at once, with no request.
		if(mRootCategories == null && null != mCategories && !mCategories.isEmpty() ){
			
			mCategoriesAdapter = new CategoriesWithChildsAdapter(getBaseActivity()
					.getApplicationContext(), mCategories, mCategoryLevel);
			
			// clean the adapter
			mCategoriesListView.setAdapter(mCategoriesAdapter);
			mCategoriesListView.setVisibility(View.VISIBLE);
		}
		if(mRootCategories != null){
			restoreCategoriesLayout();
		}else if (!mDataAvailable && !mDataResquesting ) {
			if(mCategory == null || null == mCategory.getId() || mCategory.getId().isEmpty()){
				mLoadingView.setVisibility(View.VISIBLE);
				mDataResquesting = true;
				RequestManager.newRequest(new CatalogCategoriesRequest()).setCallback(mResponseCallback).execute();
			}
		}
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only a non-empty typed term is saved. The lists and indices are saved as they stand, and
		// null lists included.
		String searchedTerm = "";
        if (mSearchCategories != null) {
        	if(mSearchCategories.getText() != null){
        		searchedTerm = mSearchCategories.getText().toString();
        		Log.i(TAG, "searchedTerm => " + mSearchedTerm + "!!");
        	}
        }
        if (!searchedTerm.isEmpty()) {
        	Log.i(TAG,"Storin searched term => " + searchedTerm);
        	outState.putString(SEARCHED_TERM, searchedTerm);
        }
		outState.putParcelableArrayList(ROOT_CATEGORIES, mRootCategories);
		outState.putParcelableArrayList(TREE_KEYS, mTreeCategories);
		outState.putInt(SELECTED_PARENT, mCurrentSelectedParent);
		outState.putInt(SELECTED_CHILD, mCurrentSelectedChild);
		super.onSaveInstanceState(outState);
	}

	// Get the products from the child category and launch the catalog
	private void getCategoryProducts(Category selectedCategory){
		Bundle bundle = new Bundle();
		bundle.putString("productUrl", selectedCategory.getApiUrl());
		bundle.putInt("page", 1);
		bundle.putInt("maxitems", 30);
		bundle.putInt("sort", ProductsSortConstants.POPULARITY.ordinal());
		bundle.putString("catalog_title", selectedCategory.getName());
		mLoadingView.setVisibility(View.VISIBLE);
		mSelectedCategory = selectedCategory;
		RequestManager.newRequest(new SearchRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
	}
	
	/**
	 * Drops the parent, child and group selection and slides the group list back over the given
	 * duration. When the header views exist, it also hides the header back button and restores the
	 * default header title.
	 */
	public void resetCategories(int duration){
		mCategory = null;
		mCurrentSelectedCategory = null;
		mCurrentSelectedGroupPosition = -1;
		mCurrentSelectedChild = -1;
		mCurrentSelectedParent = -1;
		showParentCategories(duration);
		if(mCategoriesBackButton != null){
			mCategoriesBackButton.setVisibility(View.GONE);
			mCategoriesTitle.setText(getResources().getString(R.string.STRING_SEARCH_SUGGESTION_CATEGORIES));
		}
	}
	
	/**
	 * The group list slides left by its own width while the child scroll view slides in from the
	 * right. With a width of 1080 the list moves 0 to -1080 and the child pane 1080 to 0. The
	 * child pane is made visible at the start and the group list is removed at the end.
	 */
	private void showChildCategories(int duration) {
		AnimatorSet animatorSet = buildAnimationSet(duration, 
				buildAnimation(mCategoriesListView, 0, - mCategoriesListView.getWidth()),
				buildAnimation(mCategoriesChildScrollView, mCategoriesListView.getWidth(), 0));
		animatorSet.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				mCategoriesChildListView.setVisibility(View.VISIBLE);
				mCategoriesChildScrollView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				mCategoriesListView.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {}
		});
		animatorSet.start();
	}
	
	/**
	 * Reverses showChildCategories. At the start the group list becomes visible and scrolls to the
	 * selected row's top. At the end both child views are removed.
	 */
	private void showParentCategories(int duration) {
		if(mCategoriesListView != null){
			AnimatorSet animatorSet = buildAnimationSet(duration, 
					buildAnimation(mCategoriesListView, - mCategoriesListView.getWidth(), 0),
					buildAnimation(mCategoriesChildScrollView, 0, mCategoriesListView.getWidth()));
			animatorSet.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationStart(Animator animation) {
					
					mCategoriesListView.setVisibility(View.VISIBLE);
					if(mCategoriesListView.getChildAt(mCurrentSelectedParent) != null){
						mScrollPosition = mCategoriesListView.getChildAt(mCurrentSelectedParent).getTop();
						mCategoriesScrollView.smoothScrollTo(0, mScrollPosition);
					}
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				
				@Override
				public void onAnimationEnd(Animator animation) {
					mCategoriesChildListView.setVisibility(View.GONE);
		        	mCategoriesChildScrollView.setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
			animatorSet.start();
		}
	}

	/**
	 * Animates the view's horizontal translation, so its layout position stays where it is.
	 */
	private static ObjectAnimator buildAnimation(View v, float from, float to) {
		return ObjectAnimator.ofFloat(v, "translationX", from, to);
	}
	
	/**
	 * Plays all the given animators together for the same duration. The accelerate-decelerate
	 * interpolator is loaded from resources only on API 11 and above.
	 */
	private AnimatorSet buildAnimationSet(int duration, ObjectAnimator... anims) {
		AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(anims);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			animSet.setInterpolator(AnimationUtils.loadInterpolator(getBaseActivity(), android.R.interpolator.accelerate_decelerate));
		}
		animSet.setDuration(duration);
		return animSet;
	}
	
	/**
	 * Sets the title from the selected group when one is valid, or else the default title for the
	 * list type: the header text in the catalog flow and the action bar in the create flow.
	 */
	private void restoreCategoriesLayout(){
		if(mCategories != null && mCurrentSelectedParent >= 0 && !mCategories.isEmpty()){
			mCategory = mCategories.get(mCurrentSelectedParent);
			if (mCategoriesType == CATALOG_CATEGORIES) {
				mCategoriesTitle.setText(mCategory.getName());
			} else {
				getBaseActivity().setTitle(mCategory.getName());
			}
		}else if(mCategoriesType == CATALOG_CATEGORIES){
			mCategoriesTitle.setText(getResources().getString(R.string.STRING_SEARCH_SUGGESTION_CATEGORIES));
		} else {
			getBaseActivity().setTitle(getResources().getString(R.string.STRING_CHOOSE_CATEGORY));
		}
	}
	
	/**
	 * Reports the listing's chosen category, together with its parent and the product type when
	 * they are present. It runs after the attribute-set response has stored them on mProductItem.
	 */
	private void trackCreateProductCategoryChosen() {
		
		Bundle trackingBundle = new Bundle();
		trackingBundle.putString("listing_category",
				mProductItem.getCategory().getName());

		if (mProductItem.getCategory().getParent() != null) {
			trackingBundle.putString("listing_category_parent",
					mProductItem.getCategory().getParent().getName());
		}
		trackingBundle.putString("transaction_item_name",
				mProductItem.getName());
		if (mProductItem.getType() != null) {
			trackingBundle.putString("transaction_item_type",
					mProductItem.getType().getName());
		}

		
			TrackingManager.trackEvent(TrackingManager.TrackingEvent.LISTING_SELECT_CATEGORY, trackingBundle);

	}

    /**
     * Depth-first search for the first category with an exactly equal id. It descends only into
     * categories that report children and returns null when none matches.
     */
    private static Category searchCategoryById(ArrayList<Category> categories, String categoryId) {
        Category category = null;
        for (Category cat : categories) {
            if (cat.getId().equals(categoryId)) {
                category = cat;
                break;
            } else {
                if(cat.getHasChildren())
                    category = searchCategoryById(cat.getChildren(), categoryId);
                if(category != null)
                    break;
            }
        }

        return category;
    }

    /**
     * Resolves a category in the tree and shows it. animate controls the slides. lessLevel is true
     * on back presses so the depth isn't raised again. After a search, the category opens
     * directly. A category with children goes back to its group when no child row is selected, and
     * otherwise fills the child pane. A leaf requests products or product types.
     */
    private void updateCategoriesAfterSearch(Category category, boolean animate, boolean lessLevel) {

        Category treeCategory = findCategoryInTree(category, mRootCategories, null, false);

        if(treeCategory != null) {

            if(mFromSearch == true){

                if(treeCategory.getHasChildren()){
                    chooseCategoryWithChilds(treeCategory, 0, 0);
                }else{
                    onCategoryListItemClick(treeCategory, null, new Bundle());
                }


            }
            else if(null != treeCategory.getChildren() && treeCategory.getChildren().size() > 0){
            	// No child row is selected, so the view returns to the group: one tree level is
            	// dropped when more than one is held, and the selected group is expanded in the
            	// create flow.
            	if (mCurrentSelectedChild < 0) {
            		if(mTreeCategories.size() > 1){
                        mTreeCategories.remove(mTreeCategories.size() - 1);
            		}
            		
            		if(animate){
            			showParentCategories(500);
            		}
            		
            		if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
            			mCategoriesListView.expandGroup(mCurrentSelectedParent);
            		}
            		
            		mCategory = mCategories.get(mCurrentSelectedParent);
            	}else{
            		Log.i(TAG, "categoryChildren currentSelectedParent 2: " + mCurrentSelectedParent + " currentSelectedChild: " + mCurrentSelectedChild);
            		
            		// The tree's first level is set or replaced with this category, and deeper
            		// levels are left unchanged.
            		if(mTreeCategories.isEmpty())
            			mTreeCategories.add(mTreeCategories.size(), treeCategory);
            		else if(mTreeCategories.size() == 1){
            			mTreeCategories.set(0, treeCategory);
            		}
            		
            		
            		// Row 0 is bumped to 1 so later restores treat this as an open child pane.
            		if(mCurrentSelectedChild == 0)
            			mCurrentSelectedChild = 1;
            		
            			
            			if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
            				mCategoriesListView.expandGroup(mCurrentSelectedParent);
            			}
            			mCategory = mCategories.get(mCurrentSelectedParent);
            			if(mCategoriesType == CREATE_PRODUCT_CATEGORIES)
            				getBaseActivity().enableActionBarBackButton(true);
            		
            		mChildCategories = new ArrayList<Category>();
            		mChildCategories.addAll(treeCategory.getChildren());
            		mLastCategory = mCurrentSelectedCategory;
            		
            		if(!lessLevel)
            			mCategoryLevel++;
            		
            		if(animate){
            			showChildCategories(500);
            		}
                    addParentToArray(mChildCategories, treeCategory);
            		mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
            		mCategoriesChildListView.setVisibility(View.VISIBLE);
            		
            	}
            }else{
            	if(mCategoriesType == CATALOG_CATEGORIES){
            		getCategoryProducts(treeCategory);
            	}else{
            		onCategoryListItemClick(treeCategory, null, new Bundle());
            	}
            }
            
            getBaseActivity().setTitle(treeCategory.getName());
            mCategory = treeCategory;
        }else{

            // With valid parent and child indices, the child pane is filled with the category and
            // its children, the category first. Then its products or product types are requested.
            if(mCurrentSelectedParent >= 0 && mCurrentSelectedChild >= 0) {
                if(mTreeCategories.isEmpty())
                    mTreeCategories.add(mTreeCategories.size(), category);
                else if(mTreeCategories.size() == 1){
                    mTreeCategories.set(0, category);
                }

                if(mCategoriesType == CREATE_PRODUCT_CATEGORIES)
                    getBaseActivity().enableActionBarBackButton(true);

                mChildCategories = new ArrayList<Category>();

                if(mCurrentSelectedChild == 0)
                    mCurrentSelectedChild = 1;

                mChildCategories.addAll(category.getChildren());
                mChildCategories.add(0, category);
                mCategoriesChildAdapter = new
                        CategoriesAdapter(getBaseActivity().getApplicationContext(), true, mChildCategories);
                mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
                mCategoriesChildListView.setVisibility(View.VISIBLE);

                if(animate)
                    showChildCategories(500);
            }
            if(mCategoriesType == CATALOG_CATEGORIES){
                getCategoryProducts(category);
            }else{
                onCategoryListItemClick(category, null, new Bundle());
            }
        }

        // The suggestion-click guard is lowered whichever branch ran.
        isPerformingSearch = false;

    }

    /**
     * Searches by id, ignoring case. It also records positions: a match at the top level sets the
     * parent index and clears the child, a match one level down sets the child index, and the top
     * level sets the parent index for any deeper match. For Women at 1 with Casual at 0 beneath
     * it, finding Casual sets parent 1 and child 0, while finding Tops under Casual sets only
     * parent 1.
     */
    private Category findCategoryInTree(Category category, ArrayList<Category> categories, Category parent, boolean includingChild) {

        // We iterate on the categories array until we find the category we're looking for
        Category result = null;
        for(int i=0; i<categories.size() && result == null; ++i){
            Category cat = categories.get(i);
            if(category.getId().equalsIgnoreCase(cat.getId())) {
                // cat is the one we are looking for

                if(includingChild){
                    mCurrentSelectedChild = i;
                }else{
                    if(parent == null){
                        mCurrentSelectedParent = i;
                        mCurrentSelectedChild = -1;
                    }
                }
                return result = cat;

            } else if (cat.getChildren() != null) {
                // In case category is including parent child ex: Women>Casual>Tops, Tops is child
                if(includingChild){
                    result = findCategoryInTree(category, cat.getChildren(), cat, false);
                }else{
                    // The flag alternates with depth: the top level passes true to its children
                    // and those pass false to theirs, so only direct children of a group update
                    // the child index.
                    result = findCategoryInTree(category, cat.getChildren(), cat, true);
                }
                if(result != null) {
                    if(!includingChild){
                        mCurrentSelectedParent = i;
                    }
                    Log.i(TAG,"categoryChildren "+result.getName());
                    break;
                }
            }
        }

        // If the category is not in the loaded tree, the top-level call reads it from the table that
        // matches the list type, and its children are loaded from the same table; a call for a
        // subtree returns null so the search goes on. Here the row is expected to exist, because
        // result is dereferenced right away.
        if(result == null && parent == null) {
            if (mCategoriesType == CATALOG_CATEGORIES) {
                result = CategoriesTableHelper.getCategoryById(category.getId());
                result.setChildren(CategoriesTableHelper.loadCategories(result.getRowId(),result));
            } else{
                result = CreateProductCategoriesTableHelper.getCategoryById(category.getId());
                result.setChildren(CreateProductCategoriesTableHelper.loadCategories(result.getRowId(),result));
            }
        }

        return result;
    }

    /**
     * Pushes the category onto the tree, records the given indices and slides in its children. The
     * category itself leads the rows when the depth has reached the minimum level. This path
     * doesn't change the depth counter.
     */
    private void chooseCategoryWithChilds(Category category, int parentPosition, int childPosition){

        mTreeCategories.add(mTreeCategories.size(), category);

        if (mCategoriesType == CREATE_PRODUCT_CATEGORIES)
            getBaseActivity().enableActionBarBackButton(true);

        mCurrentSelectedParent = parentPosition;
        mCurrentSelectedChild = childPosition;
        mChildCategories = new ArrayList<Category>();

        mChildCategories.addAll(category.getChildren());

        addParentToArray(mChildCategories, category);
        mCategoriesChildListView.setAdapter(mCategoriesChildAdapter);
        mCategoriesChildListView.setVisibility(View.VISIBLE);
        showChildCategories(500);

    }

    /**
     * Sends the category id for its product-type (attribute set) request and tracks the choice.
     * The view is disabled for a second so a repeated tap can't send a second request, and the
     * search flag is cleared.
     */
    private void onCategoryListItemClick(Category category, View view, Bundle bundle) {

        disableViewDuringOneSecond(view);
        mLastCategory = category;
        bundle.putString("category", mLastCategory.getId());
        Bundle categoryTrackingBundle = new Bundle();
        categoryTrackingBundle.putString("categoryName",mLastCategory.getName());
        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CREATE_LISTING_CATEGORY, categoryTrackingBundle);

        mFromSearch = false;

        RequestManager.newRequest(new CreateProductAttibuteSetsRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

	/**
	 * Disables the view for one second
	 * 
	 * @param v the view to be disabled
	 */
	private static void disableViewDuringOneSecond(final View v) {

	    	// Null views are skipped. The search and tree paths pass null.
	    	if(v != null){
		        // disable the view if available
		        v.setEnabled(false);
		
		        v.postDelayed(new Runnable() {
		            @Override
		            public final void run() {
		                // enable the view after
		            	v.setEnabled(true);
		            }
		        }, 1000);
	    	}

	}
	
    /**
     * The category name is appended directly to the screen name, so an empty name sends the screen
     * name alone.
     */
    public static void trackCategoryLevel(String screenName, String categoryName) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", screenName + categoryName);
        TrackingManager.trackScreen(TrackingManager.TrackingScreen.CATEGORY,bundle);
    }

	@Override
	protected void onSuccessEvent(BaseRequest request) {
		switch (request.getEventType()) {
		case GET_CREATE_PRODUCT_CATEGORIES_EVENT:
			
			CreateProductCategoriesRequest categoriesRequest = (CreateProductCategoriesRequest) request;
	        mCategories = categoriesRequest.getResponse();
	            // An empty or missing list shows a generic error and leaves mDataAvailable unset.
	            if(mCategories != null && !mCategories.isEmpty()){
	
	                // The root list is a shallow clone, so both lists share the same Category
	                // objects.
	                mRootCategories = (ArrayList<Category>) mCategories.clone();
	                initializeCategories();
	
	                Bundle args = getArguments();
	                if (args != null
	                        && args.containsKey("destination_category_id")) {
	                    String destinationCategoryId = args
	                            .getString("destination_category_id");
	                    // A destination category passed in the arguments opens its catalog
	                    // straight away once the tree arrives, when the tree holds it.
	                    Category c = searchCategoryById(mCategories,
	                            destinationCategoryId);
	                    if (c != null)
	                        getCategoryProducts(c);
	                }
	
	                mCategoriesListView.setVisibility(View.VISIBLE);

                    Bundle trackingBundle = new Bundle();
                    trackingBundle.putLong("begin_time", mBeginRequestMillis);
                    trackingBundle.putString("screen_name", "Category");
                    TrackingManager.trackTiming(TrackingManager.TrackingScreen.CATEGORY, trackingBundle);
	                mDataAvailable = true;
	            } else {
	            	getBaseActivity().displayInformationMessage(getString(R.string.STRING_GENERIC_ERROR_TEXT), true);
	            }
			
			break;
		// A non-empty page opens the catalog screen on the back stack, with the remembered
		// category's URL, tree path, title and the page already loaded. An empty or missing page
		// opens the no-results screen.
		case GET_PRODUCTS_EVENT:
			GenericCatalogPage catalogPage = ((SearchRequest) request).getResponse();
			if ((catalogPage != null) 
					&& (catalogPage.getProducts() != null) && (!catalogPage.getProducts().isEmpty())) {
				
				Bundle bundle = new Bundle();
				String categoryTrackingPath =(mSelectedCategory.getHorizontalCategoriesForTracking());
				bundle.putString("catalog_url", mSelectedCategory.getApiUrl());
				bundle.putBoolean("fixed_listing", false);
				bundle.putParcelable("catalog_product_page", catalogPage);
				bundle.putString("fragment_name", categoryTrackingPath);
				bundle.putString("category_tree", mSelectedCategory.getHorizontalCategoriesForTracking());
				bundle.putString("catalog_title", mSelectedCategory.getName());
				bundle.putParcelable("category", mSelectedCategory);
				bundle.putBoolean("categories_catalog",true);

				ScreenManager.newScreen(FragmentType.CATALOG)
				.setParameters(bundle).setParent(FragmentType.CATEGORIES)
				.addToBackstack()
				.show(getBaseActivity(),
						new BaseFragment.Builder()
								.withTitle(R.string.STRING_CATALOG_TITLE)
								.withBackButtonEnabled(true)
								.withExtendedToolBar(true)
								.withRightDrawer(true)
								.withActionMenuList(EnumSet.of(ActionBarMenuItem.CART)));
				
			}else{
				Bundle bundle = new Bundle();
				bundle.putBoolean("category", true);
				ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).setParent(FragmentType.CATEGORIES).setParameters(bundle).show(getBaseActivity());
			}
			break;
		case GET_CREATE_PRODUCT_ATTRIBUTE_SETS_EVENT:
			Bundle responseBundle = request.getResponseBundle();
			CreateProductAttibuteSetsRequest getCreateProductAttibuteSetsRequest = (CreateProductAttibuteSetsRequest) request;
			ArrayList<GenericObject> productTypes = getCreateProductAttibuteSetsRequest.getResponse();

			if (mLastCategory != null && productTypes != null) {
				int nrOfProductTypes = productTypes.size();

				// Exactly one product type finishes the choice: level, category and type are
				// stored on the listing item, the choice is tracked and the fragment controller
				// handles back. Two or more types, or none, open a bottom sheet where the user
				// picks.
				if(1 == nrOfProductTypes) { // One product option:
					mProductItem.setCategoryLevel(mCategoryLevel);
					mProductItem.setCategory(mLastCategory);
					mProductItem.setType(productTypes.get(0));
					
					mProductItem.setCategoryWasSelected(true);

					trackCreateProductCategoryChosen();

					FragmentController.getInstance().fragmentBackPressed(getBaseActivity());
				} else { // Many options, the user needs to select
					responseBundle.putParcelable("category", mLastCategory);
					responseBundle.putParcelableArrayList("product_types", productTypes);
					responseBundle.putParcelable("product_item_key", mProductItem);
					CreateProductTypeFragment fragment = CreateProductTypeFragment.getInstance(responseBundle);
					CustomBottomSheet newFragment = CustomBottomSheet.newInstance(getBaseActivity());
					newFragment.setFragmentContent(fragment);
					fragment.setDialogBottomSheet(newFragment);
					newFragment.show(getFragmentManager(), "select_product_type_sheet");
				}
			}
			break;
		default:
			
			break;
		}
		// The inline loading view is hidden and the pending flag cleared for every event type,
		// including ones not handled above.
		mLoadingView.setVisibility(View.GONE);
		mDataResquesting = false;
	}

	@Override
	protected boolean onErrorEvent(BaseRequest request) {
		Bundle bundle = request.getResponseBundle();
		// The activity gets the error first, and only errors it doesn't handle are processed here.
		// A products error opens no results. Other errors show a generic error in the create flow.
		// In the catalog flow they drop the loaded lists so that onResume, finding them null,
		// requests them again.
		if(!getBaseActivity().handleErrorResponse(bundle)){
			
			switch (request.getEventType()) {
			case GET_PRODUCTS_EVENT:
				bundle = new Bundle();
				bundle.putBoolean("category", true);
				ScreenManager.newScreen(FragmentType.SEARCH_NO_RESULTS).setParent(FragmentType.CATEGORIES).setParameters(bundle).show(getBaseActivity());
				break;
			default:
				if(mCategoriesType == CREATE_PRODUCT_CATEGORIES){
					getBaseActivity().showGenericError(bundle);
				}else{
					mCategory = null;
					mCategories = null;
					mRootCategories = null;
				}
				break;
			}
		}
		mDataResquesting = false;
		return true;
	}

    /**
     * Maps a child-pane row to a child index. At or above the minimum level, row 0 is the parent
     * row, so row 3 becomes 2 and row 0 stays 0. Below it, rows map one to one.
     */
    private int getPosition(int position) {
        if(respectsMinCategoryLevel()){
            return position != 0 ? position - 1 : position;
        }else{
            return position;
        }
    }

    /**
     * At the minimum level the parent is inserted at the front as row 0 and the adapter is told it
     * has a parent row. In both cases a new child adapter replaces the field.
     */
    private void addParentToArray(ArrayList<Category> arrayCat, Category category){
        boolean hasParent = false;
        if(respectsMinCategoryLevel()){
            arrayCat.add(0, category);
            hasParent = true;
        }

        mCategoriesChildAdapter = new CategoriesAdapter(getBaseActivity()
                .getApplicationContext(), hasParent, arrayCat);
    }

    /**
     * True once the depth counter reaches the country's minimum category level: level 2 with
     * minimum 2 is true, and level 1 is false.
     */
    private boolean respectsMinCategoryLevel(){
        return mCategoryLevel >= CustomApplication.INSTANCE.getCountry().getMinimumCategoryLevel();
    }

}

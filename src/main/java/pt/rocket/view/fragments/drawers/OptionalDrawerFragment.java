/*
 * Runs a right-hand drawer that shows one of three panels, picked by the Bundle passed to
 * updateDrawerContent: a category list, a filter panel with an optional sort row, or a
 * message-filter checklist. In the filter panel, boolean filters become switches and ranged
 * filters become seek bars in a dynamic container. List filters go into an expandable list that
 * opens either a bottom sheet or a child list fragment. Each change from a switch, seek bar or
 * closed sheet is debounced through a 300 ms handler into performFiltering, which sends a
 * product-count request; the answer updates the item count and enables or disables Apply. Apply
 * hands the current choices to whichever communicators were set and raises mClosedByFilters, which
 * stops onPause from resetting the mutated Filter objects.
 */
package pt.rocket.view.fragments.drawers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.FilterProductCountRequest;
import pt.rocket.view.R;
import pt.rocket.view.adapters.CategoriesFilterAdapter;
import pt.rocket.view.adapters.DialogGenericAdapter;
import pt.rocket.view.adapters.FiltersAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.components.RangeSeekBar;
import pt.rocket.view.components.RangeSeekBar.OnRangeSeekBarChangeListener;
import pt.rocket.view.components.customizable_sheet.ClosableSlidingLayout;
import pt.rocket.view.components.customizable_sheet.CustomBottomSheet;
import pt.rocket.view.constants.ProductsSortConstants;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.dialogs.CatalogFilterListDialogFragment;
import pt.rocket.view.fragments.dialogs.DialogFilterMultiSelect;
import pt.rocket.view.interfaces.ICatalogFilterCommunicator;
import pt.rocket.view.interfaces.ICategoryCommunicator;
import pt.rocket.view.interfaces.IFilterCommunicator;
import pt.rocket.view.interfaces.ISortCommunicator;
import pt.rocket.view.objects.Filter;
import pt.rocket.view.objects.Filter.TYPE;
import pt.rocket.view.objects.FilterOption;
import pt.rocket.view.objects.FilterRanged;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.FontLoader;
import pt.rocket.view.utils.RightDrawerType;
import pt.rocket.view.utils.ViewUtils;
import pt.rocket.view.utils.tracking.TrackingManager;
import pt.rocket.view.utils.tracking.TrackingManager.TrackingEvent;

/**
 * Fragment to display the right drawer where we show the filters and optional sort
 */
public class OptionalDrawerFragment extends BaseFragment implements OnClickListener {

    /**
     * Static, so it is shared by every instance. Apply sets it and resetValues clears it. onPause
     * resets all values only while it is false, so closing the drawer any other way discards
     * selections that were not applied.
     */
    public static Boolean mClosedByFilters = false;
    LayoutInflater mLayoutInflater;

    CustomExpandableListView mFiltersListView;
    CustomExpandableListView mFiltersMessagesListView;
    private CustomExpandableListView mCategoriesList;
    /**
     * Every filter from the last normal filter update, in bundle order. Boolean and range filters
     * live only here and in the dynamic container, and this same list is sent with each count
     * request.
     */
    private ArrayList<Filter> mFilters  ;
    /**
     * Holds only the LIST and INDEXLIST filters, in their order within mFilters. Click positions
     * on mFiltersListView index into this list, so it must be rebuilt together with
     * mFiltersAdapter.
     */
    private final ArrayList<Filter> mFiltersList = new ArrayList<>();
    private FiltersAdapter mFiltersAdapter;

    private GenericObject mFilterMessage;
    /**
     * Index of mFilterMessage in the message list. Apply passes both to the filter communicator.
     */
    int mFilterMessagePosition;
    private DialogGenericAdapter mGenericAdapter;

    /**
     * True when the last FILTERS update carried right_drawer_type_messages. It selects the title
     * layout and the count wording, and decides whether count responses are read.
     */
    private boolean mIsMessagesDrawer = false;


    private CategoriesFilterAdapter mCategoriesAdapter;



    private TextView mCatalogSortLabel;
    private TextView mDrawerTitle;

    private RelativeLayout mFilterMainContainer;
    private RelativeLayout mFilterMessagesContainer;
    private LinearLayout mShippingContainer;
    private LinearLayout mDynamicDataContainer;

    private TextView mCatalogTitleView;
    private TextView mProductsAmountViewTitle;
    private TextView mProductsAmountView;
    private TextView mCatalogSortSelectedOptionView;
    private Button mApplyButton;
    private Button mResetButton;
    private View mFiltersSection;
    private FrameLayout mOptionalChild;

    private View mSortContainer;
    private View mCategoriesSection;
    private View mLoadingOverlay;

    ISortCommunicator mSortCommunicator;
    ICatalogFilterCommunicator mCatalogFilterCommunicator;
    IFilterCommunicator mFilterCommunicator;
    ICategoryCommunicator mCategoryCommunicator;

    /**
     * Index into mSortOptions. resetValues sets it to the POPULARITY ordinal, so sort list
     * positions must follow ProductsSortConstants order.
     */
    private int mCurrentSortIndex;
    private ArrayList<GenericObject> mSortOptions;

    private String mSearchQuery;
    private String mProductURl;

    CustomBottomSheet mSortSheet;
    CustomBottomSheet mFilterSheet;

    DialogFilterMultiSelect mDialogMultiSelect;
    /**
     * Set by Reset so that the next performFiltering sends a count request even when no filter
     * counts as selected. That pass clears it.
     */
    private boolean mResetFilter;

    public OptionalDrawerFragment() {
        super(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across activity recreation also keeps the filter state held in
        // these fields.
        setRetainInstance(true);
        CustomApplication.INSTANCE.fontFix();

        // Fallback inflater; onCreateView replaces it with the inflater it receives.
        mLayoutInflater = (LayoutInflater) getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reapplies the default font and reloads the localised labels, so it can run again after a
     * font or language change.
     */
    public void redrawNavigationDrawer() {
        if (getView() != null) {
            FontLoader.applyDefaultFont(getView());
        }

        // Only a normal filter panel gets the default title back; the message drawer and the
        // category panel keep the title taken from their arguments.
        if (!mIsMessagesDrawer && mCategoriesSection.getVisibility() != View.VISIBLE) {
            setDrawerTitle(getResources().getString(R.string.STRING_REFINE_RESULTS_TITLE));
        }
        mCatalogSortLabel.setText(getResources().getString(R.string.STRING_CATALOG_SORT_BY));
        mApplyButton.setText(getResources().getString(R.string.STRING_ACTION_APPLY));
        mResetButton.setText(getResources().getString(R.string.STRING_ACTION_RESET));

        if (!mCatalogTitleView.getText().toString().isEmpty()) {
            mCatalogTitleView.setText(mCatalogTitleView.getText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The font fix runs before the redraw so that the redraw applies the fixed font.
        CustomApplication.INSTANCE.fontFix();

        redrawNavigationDrawer();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View rootView;
        mLayoutInflater = inflater;
        // All views are looked up before initializeSheets, the listeners and the redraw run,
        // because those read mSortContainer, the title views and the buttons.
        rootView = inflater.inflate(R.layout.optional_drawer_layout, container, false);

        mLoadingOverlay = rootView.findViewById(R.id.loading_filters_overlay);
        mOptionalChild = (FrameLayout) rootView.findViewById(R.id.optional_child);
        mCategoriesSection = rootView.findViewById(R.id.categories_section);
        mFiltersSection = rootView.findViewById(R.id.filters_section);

        mApplyButton = (Button) rootView.findViewById(R.id.apply_button);
        mApplyButton.setOnClickListener(this);
        mResetButton = (Button) rootView.findViewById(R.id.reset_button);
        mResetButton.setOnClickListener(this);

        mDrawerTitle = (TextView) rootView.findViewById(R.id.optional_drawer_title);

        mCatalogTitleView = (TextView) rootView.findViewById(R.id.catalog_title);
        mCatalogSortLabel = (TextView) rootView.findViewById(R.id.catalog_sort_option_label);
        mProductsAmountViewTitle = (TextView) rootView.findViewById(R.id.products_amount_title);
        mProductsAmountView = (TextView) rootView.findViewById(R.id.products_amount);
        mCatalogSortSelectedOptionView = (TextView) rootView.findViewById(R.id.catalog_sort_option_selected);

        mSortContainer = rootView.findViewById(R.id.sort_container);
        mShippingContainer = (LinearLayout) rootView.findViewById(R.id.shipping_container);
        mDynamicDataContainer = (LinearLayout) rootView.findViewById(R.id.filter_price_distance_container);
        mFilterMainContainer = (RelativeLayout) rootView.findViewById(R.id.filters_main_container);
        mFilterMessagesContainer = (RelativeLayout) rootView.findViewById(R.id.filters_messages_container);
        mFiltersListView = (CustomExpandableListView) rootView.findViewById(R.id.filters_list_view);
        mFiltersListView.setFocusableInTouchMode(false);
        mFiltersListView.setExpanded(true);
        // Item clicks map list positions onto mFiltersList.
        mFiltersListView.setOnItemClickListener(mOnItemClickListener);

        mFiltersMessagesListView = (CustomExpandableListView) rootView.findViewById(R.id.filters_messages_list_view);
        mFiltersMessagesListView.setFocusableInTouchMode(false);
        mFiltersMessagesListView.setOnItemClickListener(mOnMsgFilterItemClickListener);

        mCategoriesList = (CustomExpandableListView) rootView.findViewById(R.id.categories_list);

        // Both sheets start from the fragment arguments. updateSort and updateMessagesFilters
        // later give them fresh bundles.
        initializeSheets(getArguments());
        initializeListeners();
        redrawNavigationDrawer();
        return rootView;
    }

    @Override
    protected void onSuccessEvent(BaseRequest request){

        if (!mIsMessagesDrawer) {

            int productsAmount;
            final HashMap<String, Integer> response = (HashMap) ((FilterProductCountRequest) request).getResponse();
            if (response != null) {
                productsAmount = response.get("product_count");
            } else {
                productsAmount = -1;
            }
            String quantity = productsAmount + " " + getBaseActivity().getString(R.string.STRING_ITEMS) ;
            mProductsAmountView.setText(quantity);
            if(productsAmount==0){
                mApplyButton.setEnabled(false);
            }
            else {
                mApplyButton.setEnabled(true);
            }
        }else{
            mApplyButton.setEnabled(true);
        }

        hideLoading();

    }



    @Override
    protected boolean onErrorEvent(BaseRequest request){
        hideLoading();
        getBaseActivity().closeDrawer(Gravity.END);
        String errorMessage = getString(R.string.STRING_NO_INTERNET_CONNECTION);
        getBaseActivity().displayInformationMessage(errorMessage,true);
        return true;
    }

    private void initializeSheets(final Bundle arguments) {
        // Both sheets share mListener, so closing either one ends up in the same onClosed.
        mSortSheet = CustomBottomSheet.newInstance(getBaseActivity().getApplicationContext(), CustomBottomSheet.SheetType.SORT, arguments, mListener);
        mFilterSheet = CustomBottomSheet.newInstance(getBaseActivity().getApplicationContext(), CustomBottomSheet.SheetType.FILTER, arguments, mListener);
    }

    private void initializeListeners() {
        mSortContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Recording the shown sheet lets onPause and onClosed dismiss it.
                mCurrentSheet = mSortSheet;
                ViewUtils.disableClickFor1Second(v);
                mSortSheet.show(getFragmentManager(), "sort_bottom_sheet");
            }
        });
    }

    /**
     * Each communicator is optional; onClick skips any that is null.
     */
    public void setSortCommunicator(final ISortCommunicator listener) {
        this.mSortCommunicator = listener;
    }

    public void setRangeFilterCommunicator(final ICatalogFilterCommunicator listener) {
        this.mCatalogFilterCommunicator = listener;
    }

    public void setFilterCommunicator(final IFilterCommunicator listener) {
        this.mFilterCommunicator = listener;
    }

    public void setCategoryCommunicator(final ICategoryCommunicator listener) {
        this.mCategoryCommunicator = listener;
    }

    /**
     * Entry point for new drawer content. A missing right_drawer_type leaves the panels as they
     * are, but the title and count are still refreshed. The CATEGORIES branch leaves
     * mIsMessagesDrawer at its previous value.
     */
    public void updateDrawerContent(final Bundle args) {
        final RightDrawerType type = (RightDrawerType) args.getSerializable("right_drawer_type");

        if (type != null) {
            switch (type) {
                case FILTERS:
                    mCategoriesSection.setVisibility(View.GONE);
                    mFiltersSection.setVisibility(View.VISIBLE);
                    setDrawerTitle(getString(R.string.STRING_REFINE_RESULTS_TITLE));
                    updateSort(args);
                    // mIsMessagesDrawer is set here, before updateTitle runs, because updateTitle
                    // reads it to choose where the title goes.
                    if(args.containsKey("right_drawer_type_messages")){
                        mIsMessagesDrawer = true;
                        updateMessagesFilters(args);
                    }else {
                        mIsMessagesDrawer = false;
                        updateFilterContent(args);
                    }
                    break;
                case CATEGORIES:
                    hideMessagesFilters();
                    mCategoriesSection.setVisibility(View.VISIBLE);
                    mFiltersSection.setVisibility(View.GONE);
                    updateCategoriesContent(args);
                    break;
            }
        }

        updateTitle(args);
    }

    private void updateTitle(final Bundle args) {
        // A missing amount reads as 0, giving for example "0 " plus the items string. In message
        // mode the title goes into the drawer header and the catalog title is cleared; otherwise
        // the title goes into the catalog title view.
        final String title = args.getString("right_drawer_title");
        final String amountTitle = args.getString("right_drawer_products_amount_title");
        final int amount = args.getInt("right_drawer_products_amount");

        final String productsAmount;
        if (mIsMessagesDrawer) {
            mDrawerTitle.setText(title);
            mCatalogTitleView.setText("");
            productsAmount = amount + " " + getBaseActivity().getString(R.string.STRING_MESSAGES);
        } else {
            mCatalogTitleView.setText(title);
            productsAmount = amount + " " + getBaseActivity().getString(R.string.STRING_ITEMS);
        }

        if (amountTitle != null) {
            mProductsAmountViewTitle.setText(amountTitle);
        } else {
            mProductsAmountViewTitle.setText("");
        }

        mProductsAmountView.setText(productsAmount);

        // Hides the open dynamic filter, if present
        if (mOptionalChild != null) {
            // Closes any multi-select list opened from a list filter, together with the keyboard
            // it may have raised.
            mOptionalChild.setVisibility(View.GONE);
            getBaseActivity().hideSoftKeyboard();
        }
    }

    /**
     * The sort row is shown only when both right_drawer_update and right_drawer_sort_list are
     * present. A null bundle leaves the row as it was.
     */
    private void updateSort(final Bundle args) {
        if (args != null) {
            if (args.containsKey("right_drawer_update")) {
                if (args.containsKey("right_drawer_sort_list")) {
                    mSortContainer.setVisibility(View.VISIBLE);

                    mSortOptions = args.getParcelableArrayList("right_drawer_sort_list");
                    // A missing index reads as 0, which selects the first sort option for the
                    // label.
                    mCurrentSortIndex = args.getInt("right_drawer_sort_index");

                    mCatalogSortSelectedOptionView.setText(mSortOptions.get(mCurrentSortIndex).getName());

                    // Writes the list back into the caller's bundle and hands that bundle to the
                    // sort sheet, so the sheet sees the same options and index.
                    args.putParcelableArrayList("right_drawer_sort_list", mSortOptions);
                    mSortSheet.setSheetBundle(args);
                } else {
                    mSortContainer.setVisibility(View.GONE);
                }
            } else {
                mSortContainer.setVisibility(View.GONE);
            }
        }
    }

    private void updateCategoriesContent(final Bundle args) {
        final String title;
        final Filter categories = (Filter) args.getParcelable("filter_categories");
        final String searchQuery = args.getString("search_query");

        title = args.getString("right_drawer_title");

        // Falls back to the search query when the title is null or empty.
        if (title != null && !title.isEmpty()) {
            setDrawerTitle(title);
        } else {
            setDrawerTitle(searchQuery);
        }

        if (categories != null) {
            final ArrayList<FilterOption> mFilterOptions = categories.getFilterOptions();

            if (mFilterOptions != null) {
                mCategoriesAdapter = new CategoriesFilterAdapter(getBaseActivity(), mFilterOptions);

                mCategoriesList.setAdapter(mCategoriesAdapter);
                mCategoriesList.setExpanded(true);
                // Without a category communicator a click does nothing, not even a change of
                // selection. Otherwise every state is cleared first, so exactly one option ends up
                // selected before its url and name are passed on.
                mCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (null != mCategoryCommunicator) {
                            FilterOption option = mFilterOptions.get(position);
                            mCategoriesAdapter.resetStates();
                            option.setSelected(true);
                            mCategoryCommunicator.executeSubCategory(option.getUrl(), option.getName());
                        }
                    }
                });
            }
        }
    }

    private void updateFilterContent(final Bundle args) {
        hideMessagesFilters();
        // Everything from an earlier update is cleared first; otherwise switches and seek bars
        // would pile up in the containers on each call.
        mFiltersList.clear();
        mDynamicDataContainer.removeAllViews();
        mShippingContainer.removeAllViews();
        mFiltersListView.setAdapter(null);

        // The amount title is hidden here and shown again only by the message panel.
        if (mProductsAmountViewTitle != null) {
            mProductsAmountViewTitle.setVisibility(View.GONE);
        }

        mFilters = args.getParcelableArrayList("filter");
        mResetButton.setVisibility(View.VISIBLE);
        mProductURl = args.getString("catalog_url");
        mSearchQuery = args.getString("search_query");

        // A null or empty list leaves the filter list view without an adapter.
        if (mFilters != null && !mFilters.isEmpty()) {
            for(int i = 0; i < mFilters.size(); i++) {
                final Filter filter = mFilters.get(i);
                final TYPE filterType = filter.getType();
                switch (filterType) {
                    case BOOLEAN:
                        inflateBooleanFilter(filter);
                        break;
                    case RANGE:
                        inflateRangeSeekBar((FilterRanged) filter);
                        break;
                    case LIST:
                        mFiltersList.add(filter);
                        break;
                    case INDEXLIST:
                        mFiltersList.add(filter);
                        break;
                }
            }

            // The adapter wraps mFiltersList itself, so later changes to those Filter objects
            // appear after notifyDataSetChanged.
            mFiltersAdapter = new FiltersAdapter(getActivity(), mFiltersList);
            mFiltersListView.setAdapter(mFiltersAdapter);
            mFiltersListView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shows the normal filter panel and hides the message panel; showMessagesFilters does the
     * exact opposite.
     */
    private void hideMessagesFilters(){

        mDynamicDataContainer.setVisibility(View.VISIBLE);
        mFilterMainContainer.setVisibility(View.VISIBLE);
        mFilterMessagesContainer.setVisibility(View.GONE);

    }

    private void showMessagesFilters(){

        mDynamicDataContainer.setVisibility(View.GONE);
        mFilterMainContainer.setVisibility(View.GONE);
        mFilterMessagesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the message-filter panel. The "filter" key here holds GenericObject items instead of
     * Filter objects, and the preselected option and its index come from the bundle.
     */
    private void updateMessagesFilters(final Bundle args) {

        // Rebuilds both sheets from this bundle.
        initializeSheets(args);
        showMessagesFilters();
        mShippingContainer.setVisibility(View.GONE);

        mProductsAmountViewTitle.setVisibility(View.VISIBLE);

        final ArrayList<GenericObject> mMessageFilter = args.getParcelableArrayList("filter");
        mFilterMessage  = args.getParcelable("right_drawer_filter_option");
        mFilterMessagePosition = args.getInt("right_drawer_filter_option_index");
        mGenericAdapter = new DialogGenericAdapter(getBaseActivity(),mMessageFilter,mFilterMessage,DialogGenericFragment.DialogType.DIALOG_GENERIC_WITH_CHECK_LIST , true);

        mFiltersMessagesListView.setAdapter(mGenericAdapter);
        // The message panel offers no Reset.
        mResetButton.setVisibility(View.GONE);

    }


    /**
     * Each click flips the filter state in place and restarts the debounce. removeMessages(0)
     * drops any pending send, so clicks at 0 ms and 200 ms lead to one performFiltering at about
     * 500 ms.
     */
    private void inflateBooleanFilter(final Filter filterBoolean) {

        final View v = mLayoutInflater.inflate(R.layout.switch_default, mDynamicDataContainer, false);
        final SwitchCompat switcher = (SwitchCompat) v.findViewById(R.id.form_switch);
        switcher.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!filterBoolean.getState()) {
                    filterBoolean.setState(true);
                } else {
                    filterBoolean.setState(false);
                }
                Log.i("Dynamic_filter", " filterBoolean state " + filterBoolean.getState());

                mSendRequestDelayedHandler.removeMessages(0);
                mSendRequestDelayedHandler.sendEmptyMessageDelayed(0, 300);
            }
        });
        switcher.setText(filterBoolean.getName());
        // The plain tag (the filter id) is what setupBooleanView searches for, and the keyed tag
        // carries the Filter object itself.
        switcher.setTag(filterBoolean.getId());
        switcher.setTag(R.id.boolean_filter_key, filterBoolean);
        mDynamicDataContainer.addView(v);
        mDynamicDataContainer.setVisibility(View.VISIBLE);

        setupBooleanView(filterBoolean);
    }

    private void setupBooleanView(final Filter filter) {
        // If no switch carries this id, nothing changes.
        final SwitchCompat filterSwitch = (SwitchCompat) mDynamicDataContainer.findViewWithTag(filter.getId());
        if (filterSwitch != null) {
            filterSwitch.setChecked(filter.getState());
        }
    }

    private void setDrawerTitle(final String title) {
        mDrawerTitle.setText(title);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mDialogMultiSelect != null) {
            mDialogMultiSelect.dismiss();
        }

        if (mCurrentSheet != null) {
            mCurrentSheet.dismiss();
        }

        // Unapplied changes are rolled back, which also sends a fresh count request.
        if (!mClosedByFilters) {
            this.resetValues();
        }

        getBaseActivity().hideSoftKeyboard();
        getBaseActivity().showFABMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Adds one seek-bar row per range filter, coloured with the theme's colorPrimary.
     */
    private void inflateRangeSeekBar(final FilterRanged rangeFilter) {
        long min = rangeFilter.getMin();
        long max = rangeFilter.getMax();

        final TypedValue typedValue = new TypedValue();
        getBaseActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

        // A filter whose max is 0 or less gets no row, so setupRangeFilterView later finds nothing
        // for it.
        if (max > 0) {

            final RangeSeekBar<Long> rangeSeekBar = new RangeSeekBar<>(min, max, getActivity(), typedValue.data);
            // The leading space in this tag is part of the key; setupRangeFilterView looks it up
            // with the same string.
            rangeSeekBar.setTag(" seekbar_" + rangeFilter.getId());
            rangeSeekBar.setTag(R.id.ranged_filter_key, rangeFilter);
            rangeSeekBar.setNotifyWhileDragging(true);
            rangeSeekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);
            if (min == 0) {
                rangeSeekBar.setMinimumValueEnabled(false);
            }
            final View seekBarView = mLayoutInflater.inflate(R.layout.filter_list_item_seekbar, mDynamicDataContainer, false);
            seekBarView.setTag("seek_bar_view_" + rangeFilter.getId());
            // The bar keeps a reference to its row so the change listener can update that row's
            // labels.
            rangeSeekBar.setTag(R.id.ranged_parent_key, seekBarView);
            final ViewGroup rangeSeekBarContainer = (ViewGroup) seekBarView.findViewById(R.id.container_range_seekbar);
            rangeSeekBarContainer.addView(rangeSeekBar);
            mDynamicDataContainer.addView(seekBarView);

            setupRangeFilterView(rangeFilter);
        }
    }

    /**
     * Called while the bar is being dragged as well, because notify-while-dragging is on.
     */
    final OnRangeSeekBarChangeListener<Long> mOnRangeSeekBarChangeListener = new OnRangeSeekBarChangeListener<Long>() {

        @Override
        public void onRangeSeekBarValuesChanged(final RangeSeekBar<?> bar, final Long minValue, final Long maxValue) {

            if (bar != null) {

                final FilterRanged rangedFilter = (FilterRanged) bar.getTag(R.id.ranged_filter_key);
                Log.i("Dynamic_filter", " id => " + rangedFilter.getId());
                final View parent = (View) bar.getTag(R.id.ranged_parent_key);


                // In RTL only the displayed text is swapped: min 100 and max 500 show as "500 -
                // 100". The stored values keep their order.
                if (!CustomApplication.INSTANCE.isRTL()) {
                    setRangedFilterText(parent, rangedFilter, minValue, maxValue);
                } else {
                    setRangedFilterText(parent, rangedFilter, maxValue, minValue);
                }

                // The filter is updated and a count request scheduled only when a value really
                // moved. Together with the 300 ms debounce, a drag ends in a single request.
                if (rangedFilter.getMinSelected() != minValue || rangedFilter.getMaxSelected() != maxValue) {
                    rangedFilter.setMinSelected(minValue);
                    rangedFilter.setMaxSelected(maxValue);

                    mSendRequestDelayedHandler.removeMessages(0);
                    mSendRequestDelayedHandler.sendEmptyMessageDelayed(0, 300);
                }
            }
        }
    };


    /**
     * Clicks on list filters. A filter without an id is ignored.
     */
    private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mFiltersList != null) {
                final Filter filter = mFiltersList.get(position);

                if (filter != null && null != filter.getId()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("filter", filter);

                    // A single-choice filter opens the filter bottom sheet, and only if it is not
                    // already visible.
                    if (!filter.isMulti()) {
                        mFilterSheet.setSheetBundle(bundle);
                        mCurrentSheet = mFilterSheet;
                        if (!mCurrentSheet.isVisible()) {
                            mCurrentSheet.show(getBaseActivity().getSupportFragmentManager(), "filter_bottom_sheet");
                        }
                    } else {
                        // A multi-choice filter loads a list fragment into optional_child behind
                        // the overlay; the hide handler reveals both 300 ms later.
                        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

                        // Load the list in the optional child and show the loading overlay for 300ms
                        transaction.replace(R.id.optional_child, CatalogFilterListDialogFragment.getInstance(bundle, mListener));
                        transaction.commit();
                        showLoading();
                        mHideLoadingDelayedHandler.sendEmptyMessageDelayed(0, 300);
                    }
                }
            }

        }
    };

    /**
     * When the adapter's setSelected reports true, the clicked item and its position become the
     * pending message filter that Apply passes on. The list is redrawn either way.
     */
    private final OnItemClickListener mOnMsgFilterItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mGenericAdapter.setSelected(position, DialogGenericFragment.DialogType.DIALOG_GENERIC_WITH_CHECK_LIST)) {
                mFilterMessage = (GenericObject) mGenericAdapter.getItem(position);
                mFilterMessagePosition = position;
            }
            mGenericAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Shared close callback for both sheets and the child list fragment.
     */
    private final ClosableSlidingLayout.SlideListener mListener = new ClosableSlidingLayout.SlideListener() {
        @Override
        public void onClosed(final Bundle args) {
            // Only bundles that name a sheet type update state and schedule a count request. Other
            // closes just tidy up the UI.
            if (args != null && args.containsKey("right_drawer_sheet_type")) {
                final CustomBottomSheet.SheetType type = (CustomBottomSheet.SheetType) args.getSerializable("right_drawer_sheet_type");

                switch (type) {
                    case SORT:
                        mCurrentSortIndex = args.getInt("right_drawer_sort_index");
                        mCatalogSortSelectedOptionView.setText(mSortOptions.get(mCurrentSortIndex).getName());
                        break;
                    case FILTER:
                        mFiltersAdapter.notifyDataSetChanged();
                        break;
                }

                // Restarts the same 300 ms debounce used by the switches and seek bars.
                mSendRequestDelayedHandler.removeMessages(0);
                mSendRequestDelayedHandler.sendEmptyMessageDelayed(0, 300);
            }

            // Dismisses whatever is still open, then hides the list area and the keyboard.
            if (mCurrentSheet != null) {
                mCurrentSheet.dismiss();
            }

            if (mDialogMultiSelect != null) {
                mDialogMultiSelect.dismiss();
            }

            // Hides the open dynamic filter, if present
            if (mOptionalChild != null) {
                mOptionalChild.setVisibility(View.GONE);
            }

            getBaseActivity().hideSoftKeyboard();
        }

        @Override
        public void onOpened() {
        }
    };
    /**
     * Last sheet shown; onPause and onClosed dismiss it.
     */
    CustomBottomSheet mCurrentSheet = null;

    /**
     * Message code 0 is the debounce token: every sender removes pending 0s before posting a new
     * one. The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private final Handler mSendRequestDelayedHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            performFiltering();
        }

    };

    /**
     * Ends the 300 ms loading pause started for a multi-choice list.
     */
    private final Handler mHideLoadingDelayedHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            hideLoading();
            // Show the optional child.
            mOptionalChild.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Fills a seek-bar row: the label gets the filter name and the value gets "min - max". For
     * example, 10 and 250 with the currency flag set give "10 - 250 " followed by the country's
     * currency symbol. The parent must contain both text views.
     */
    private static void setRangedFilterText(final View parent, final Filter filter, Long min, Long max) {
        final String currency = CustomApplication.INSTANCE.getCountry().getCurrencySymbol();
        final String strMin = String.valueOf(min);
        final String strMax = String.valueOf(max);

        final String result;
        if (filter.getDisplayCurrencyState()) {
            result = strMin + " - " + strMax + " " + currency;
        } else {
            result = strMin + " - " + strMax;
        }

        final TextView label = (TextView) parent.findViewById(R.id.filter_seekbar_label);
        label.setText(filter.getName());

        final TextView value = (TextView) parent.findViewById(R.id.filter_seekbar_textview_value);
        value.setText(result);
    }

    /**
     * Decides whether a count request is worth sending, then sends it with the current filters.
     */
    private void performFiltering() {
        int filtersSelected = 0;

        if (mFilters != null) {
            for (int i = 0; i < mFilters.size(); i++) {
                final Filter filter = mFilters.get(i);

                if (filter != null) {
                    final String filterString = filter.getFilterString();
                    final TYPE filterType = filter.getType();


                    // Every boolean filter counts, whether it is on or off. So any list that
                    // contains a boolean filter always triggers a request.
                    if (filterType.equals(TYPE.BOOLEAN)) {
                        filtersSelected++;
                        continue;
                    }

                    // Other filter types count only when their filter string is non-empty. For
                    // example, a single LIST filter with an empty string gives 0, so no request is
                    // sent and the overlay is hidden.
                    if (!filterString.isEmpty()) {
                        filtersSelected++;
                        continue;
                    }
                }
            }
        }

        if (filtersSelected > 0 || mResetFilter) {
            showLoading();

            Bundle bundle = generateRequestParameters();

            RequestManager.newRequest(new FilterProductCountRequest())
                          .setParameters(bundle)
                          .setCallback(mResponseCallback)
                          .execute();
        } else {
            hideLoading();
        }

        // Cleared after every pass, so only the pass right after Reset skips the check.
        mResetFilter = false;
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();

        if (id == R.id.apply_button) {
            if (mCatalogFilterCommunicator != null) {
                mCatalogFilterCommunicator.onFilterApplied();
            }

            if (mSortCommunicator != null) {
                // The sort communicator receives the option at the current index together with the
                // index.
                mSortCommunicator.onSortSelected(mSortOptions.get(mCurrentSortIndex), mCurrentSortIndex);
            }

            if (mFilterCommunicator != null) {
                mFilterCommunicator.onFilterSelected(mFilterMessage, mFilterMessagePosition);
            }
            mClosedByFilters = true;

        } else if (id == R.id.reset_button) {
                final Bundle bundle = new Bundle();
                getResources();
                bundle.putString("category", "Filter");
                getResources();
                bundle.putString("action", "Clear");
                TrackingManager.trackEvent(TrackingEvent.FILTERS_CLEARED, bundle);
                // The flag must be set before resetValues, because resetValues calls
                // performFiltering, which then sends a count with nothing selected.
                mResetFilter = true;
                resetValues();
        }
    }

    /**
     * The filter list is sent as is, carrying the selections made on those objects.
     */
    private Bundle generateRequestParameters() {
        final Bundle parameters = new Bundle();
        parameters.putString("productUrl", mProductURl);
        parameters.putString("searchQuery", mSearchQuery);
        parameters.putBoolean("productcount", true);
        parameters.putParcelableArrayList("filters", mFilters);

        return parameters;
    }

    /**
     * bringToFront keeps the overlay above views added later to the containers.
     */
    public void showLoading() {
        if (mLoadingOverlay != null) {
            mLoadingOverlay.setVisibility(View.VISIBLE);
            mLoadingOverlay.bringToFront();
        }
    }

    public void hideLoading() {
        mLoadingOverlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears every filter with resetFilterOptions. Booleans are also switched off and range rows
     * are redrawn from their reset values; list filters need only the adapter refresh. It then
     * recounts. Called from Reset and from onPause when nothing was applied.
     */
    public void resetValues() {
        if (this.mFilters != null) {
            for (Filter filter : this.mFilters) {
                filter.resetFilterOptions();
                final TYPE filterType = filter.getType();
                switch (filterType) {
                    case BOOLEAN:
                        filter.setState(false);
                        resetBooleanFilter(filter);
                        break;
                    case RANGE:
                        resetRangedFilter((FilterRanged) filter);
                        break;
                    case INDEXLIST:
                        break;
                    case LIST:
                        break;
                }
            }

            if (mFiltersAdapter != null) {
                mFiltersAdapter.notifyDataSetChanged();
            }
            // Clearing the flag here lets the next onPause reset again unless Apply is pressed.
            mClosedByFilters = false;
            performFiltering();
        }

        // The sort choice goes back to POPULARITY even when there are no filters.
        mCurrentSortIndex = ProductsSortConstants.POPULARITY.ordinal();

        if (mCatalogSortSelectedOptionView != null && mSortOptions != null) {
            mCatalogSortSelectedOptionView.setText(mSortOptions.get(mCurrentSortIndex).getName());
        }
    }

    private void resetRangedFilter(FilterRanged rangeFilter) {
        setupRangeFilterView(rangeFilter);
    }

    /**
     * Finds the row and the bar by the tags set in inflateRangeSeekBar. A filter without a row is
     * skipped.
     */
    private void setupRangeFilterView(final FilterRanged filter) {
        if (filter != null) {
            Log.i("Dynamic_filter", " tag => " + "seek_bar_view_" + filter.getId());
            final View seekbarView = mDynamicDataContainer.findViewWithTag("seek_bar_view_" + filter.getId());
            if (seekbarView != null) {
                final RangeSeekBar<Long> rangeSeekBar = (RangeSeekBar<Long>) seekbarView.findViewWithTag(" seekbar_" + filter.getId());

                final long minSelected = filter.getMinSelected();
                final long maxSelected = filter.getMaxSelected();

                // -1 means that end has no selection, so its thumb is left where it is.
                if (minSelected != -1) {
                    rangeSeekBar.setSelectedMinValue(minSelected);
                }
                if (maxSelected != -1) {
                    rangeSeekBar.setSelectedMaxValue(maxSelected);
                }

                // In RTL the displayed order is swapped, as in the change listener.
                if (!(CustomApplication.INSTANCE.isRTL())) {
                    setRangedFilterText(seekbarView, filter, minSelected, maxSelected);
                } else {
                    setRangedFilterText(seekbarView, filter, maxSelected, minSelected);
                }
            }
        }
    }

    /**
     * The caller has already set the state to false; this only syncs the switch with it.
     */
    private void resetBooleanFilter(final Filter filter) {
        setupBooleanView(filter);
    }


}

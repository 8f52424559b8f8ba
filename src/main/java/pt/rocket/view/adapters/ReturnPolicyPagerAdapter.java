/*
 * Supplies a two-page ViewPager of option lists for a product's return policy. One page picks a
 * single return duration and the other picks refund options. The adapter builds each page as a
 * TabReturnPolicyChooserFragment from a copy of the parent's argument bundle, adding the product
 * item and the tab ordinal. The constructor stores its listeners, parent fragment and edit flag in
 * static fields, so every inner fragment reads the values of whichever adapter was built last.
 * Pages find each other through the parent fragment's child FragmentManager, which lets a click on
 * the days page select, disable or re-enable every option on the refund page.
 */
package pt.rocket.view.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.components.CustomExpandableListView;
import pt.rocket.view.fragments.BaseFragment;
import pt.rocket.view.fragments.CreateProductFragment;
import pt.rocket.view.fragments.CreateProductReturnPolicyFragment;
import pt.rocket.view.objects.DatasetReturnPolicyObject;
import pt.rocket.view.objects.Products.ListingItem;

/**
 * 
 * this class provides the fragments needed to create each return policy tab.
 * We are using {@link FragmentPagerAdapter}.
 * 
 */
public class ReturnPolicyPagerAdapter extends FragmentPagerAdapter {

    /**
     * Parent arguments copied into each page's bundle; when null, the constructor reads no product
     * item and mProductItem stays null.
     */
    private final Bundle mFragmentArguments;

    /**
     * Indexed by page position, so getPageTitle needs the string array to have at least as many
     * entries as Tab has constants.
     */
    private final String[] mTabTitles;

    private ListingItem mProductItem;

    /**
     * Static, so it is shared by all inner fragments and replaced by every constructor call.
     */
    public static IChangeTab mChangeTabListener;

    protected static CreateProductFragment.OnDataFragmentChanged mOnDataFragmentChanged;

    /**
     * Static parent used by findInnerFragmentsByTabType to reach sibling pages through its child
     * fragment manager; it must be set before any page resumes or handles a click.
     */
    protected static CreateProductReturnPolicyFragment mCreateProductReturnPolicyFragment;

    /**
     * Static edit-mode flag read by setupSyncDurationWithRefund: when true, the refund page
     * restores the product's saved refunds instead of following the days page.
     */
    private static boolean mFromEdit = false;

    /**
     * 
     * to be able to know which tab connect to populate with the correct
     * options.
     * 
     */
    public enum Tab {
        /**
         * Ordinals double as page positions: TAB_DAYS is page 0 and TAB_REFUND is page 1, and
         * getCount returns the number of constants, so a new constant adds a page.
         */
        TAB_DAYS, TAB_REFUND;
    }

    /**
     * 
     * this is used so we can indicate a change on the tab bar
     * 
     */
    public interface IChangeTab {

        /**
         * Called by the days page only when the clicked option has a dependency.
         */
        public void onOptionSelected();

    }

    /**
     * Stores the static collaborators before any page is created, then reads the product item once
     * so getItem can hand it to every page.
     */
    public ReturnPolicyPagerAdapter(final Context context, final FragmentManager fragmentManager, final Bundle args,
            final CreateProductFragment.OnDataFragmentChanged listener,
            final CreateProductReturnPolicyFragment createProductReturnPolicyFragment,
            final boolean fromEdit, final IChangeTab changeTabListener) {
        super(fragmentManager);

        mFragmentArguments = args;
        // the tab names
        mTabTitles = context.getResources().getStringArray(R.array.STRING_CREATE_PRODUCT_RETURN_POLICY_TABS);

        // keep a reference of the listener that implements OnDataChanged, so
        // that we have this event on create
        // product component
        mOnDataFragmentChanged = listener;

        // reference to the parent fragment that spawn the
        // ReturnPolicyPagerAdapter
        mCreateProductReturnPolicyFragment = createProductReturnPolicyFragment;

        // flag to check if we are on create mode or edit mode
        mFromEdit = fromEdit;

        // send reference to the CreateProductReturnPolicyFragment so we can
        // indicate to the parent a
        // change on the tab bar
        mChangeTabListener = changeTabListener;

        if (mFragmentArguments != null) {
            mProductItem = mFragmentArguments.getParcelable("product_item_key");
        }
    }

    /**
     * The position maps straight to a Tab ordinal, so position 1 yields a refund page with
     * tab_type 1. Each page gets its own copy of the bundle, so pages never write into a shared
     * one.
     */
    @Override
    public Fragment getItem(int position) {

        // we will have arguments from parent class, that are needed inside the
        // tabs fragments.
        // we also add the product item to the args.

        // which tab we are using
        final Tab tabType = Tab.values()[position];

        // this args are needed in all cases because they have the options we
        // need populate the fragment list fragment.
        final Bundle args = new Bundle(mFragmentArguments);
        args.putParcelable("product_item_key", mProductItem);
        // Stored as an int ordinal; the page's onCreate turns it back with Tab.values()[...].
        args.putInt("tab_type", tabType.ordinal());

        return TabReturnPolicyChooserFragment.getInstance(args);
    }

    @Override
    public int getCount() {
        return Tab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return mTabTitles[position];
    }

    /**
     * Replaces the static listener, which changes what every existing page's click handler
     * notifies, not only the pages of this adapter.
     */
    public void setOnDataFragmentChanged(final CreateProductFragment.OnDataFragmentChanged listener) {
        ReturnPolicyPagerAdapter.mOnDataFragmentChanged = listener;
    }

    /**
     * 
     * this fragment must be public so we can be able to gain access to the
     * listview and adapter references.
     * 
     */
    public static class TabReturnPolicyChooserFragment extends BaseFragment {

        private ListingItem mProductItem;

        private Tab mTabType;

        /**
         * Taken from the product's return policy in onCreate; stays null when there were no
         * arguments, and onResume then never binds an adapter to the list.
         */
        private ArrayList<DatasetReturnPolicyObject> mGenericObjectsOptions;

        private CreateProductReturnPolicyGenericListAdapter mOptionsAdapter;

        private CustomExpandableListView mListOptions;

        /**
         * True only on the refund page; passed to the adapter, and the click handler uses it to
         * decide whether to clear the list's checks.
         */
        private boolean isOptionsMultiSelection = false;

        private String mReturnPolicyDurationTextInfo;

        public TabReturnPolicyChooserFragment() {
            super(Boolean.TRUE);
        }

        /**
         * 
         * return instance of the inner-fragment ChooserFragment
         * 
         * @param args
         *            {@link Bundle} with the products options to be displayed
         * @return a new fragment with the given arguments.
         * 
         */
        public static TabReturnPolicyChooserFragment getInstance(final Bundle args) {
            // Arguments go through setArguments so the system can restore them when it recreates
            // the fragment with the no-argument constructor.
            final TabReturnPolicyChooserFragment fragment = new TabReturnPolicyChooserFragment();

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Bundle args = getArguments();

            // Requires a product item with a return policy object in the arguments. The days page
            // takes the duration list and the duration info text for its header; the refund page
            // takes the refund list.
            if (args != null) {
                // we need to get the product item from the CreateProductFragment when the product was
                // editing or opened.
                mProductItem = args.getParcelable("product_item_key");

                // we need the tab type because, the options will the be disposable based on
                // the tab type.
                mTabType = Tab.values()[(args.getInt("tab_type"))];

                // this will fill the options of each Tab Fragment.
                if (mTabType == Tab.TAB_DAYS) {
                    // we need to create the duration_info text dynamically when the tab is days.
                    mReturnPolicyDurationTextInfo = mProductItem.getReturnPolicyObject().getReturnPolicy()
                            .getReturnPolicyDurationInfo();
                    // we should never select all options in duration_days, must be allways one single
                    // option selected.
                    isOptionsMultiSelection = false;
                    // this is used to populate the list.
                    mGenericObjectsOptions = mProductItem.getReturnPolicyObject().getReturnPolicy().getPoliciesDuration();
                } else if (mTabType == Tab.TAB_REFUND) {
                    // in the refund settings all options can be chosen.
                    isOptionsMultiSelection = true;
                    // this is used to populate the list.
                    mGenericObjectsOptions = mProductItem.getReturnPolicyObject().getReturnPolicy().getPoliciesRefund();
                }
            }

            // Built even when arguments were absent, in which case it receives a null option list.
            mOptionsAdapter = new CreateProductReturnPolicyGenericListAdapter(getBaseActivity(), mGenericObjectsOptions,
                    isOptionsMultiSelection);
        }

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);

            final View view = inflater.inflate(R.layout.create_product_list_fragment_layout, container, false);
            // The days header is added here, before onResume calls setAdapter, and from then on it
            // shifts every item's list position by one.
            mListOptions = (CustomExpandableListView) view.findViewById(R.id.create_product_item_list);

            // on created we have the adapter, but to maintain the code clean we just set data
            // on resume.
            if (mTabType == Tab.TAB_DAYS) {
                // we should add a header to the list of duration_days
                addDurationInfoTextHeaderView(mListOptions, mReturnPolicyDurationTextInfo);
            }

            return view;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onResume() {
            // Binding is repeated on every resume, so a page rebuilt after going off-screen
            // restores its checks from the options' selected flags and then re-syncs the refund
            // page with the days page.
            super.onResume();

            // init the listview, connect it with the correct adapter, connect with
            // the clickListeners and select the correct options based on the
            // product item object.
            if (mGenericObjectsOptions != null) {

                mListOptions.setAdapter(mOptionsAdapter);
                mListOptions.setOnItemClickListener(mOnItemClickListener);

                // we need to get the previous item selection and maintain the
                // options on the list selected.
                maintainSelectedStatusOnListView();

                setupSyncDurationWithRefund();
            }

        }

        /**
         * 
         * when in refund_tab, we need to sync the refund options with the
         * option selected in return_in_days
         * 
         */
        private void setupSyncDurationWithRefund() {
            // Three outcomes on the refund page. If the resumed days page has a chosen option
            // without a dependency and this is not edit mode, all refunds are selected, disabled
            // and made unclickable. In edit mode, each refund saved on the product is selected by
            // id. Otherwise nothing changes.
            if (mTabType == Tab.TAB_REFUND) {
                final DatasetReturnPolicyObject selectedDayOption = getOptionSelectedFromDayTab();
                if (selectedDayOption != null && !selectedDayOption.hasDependency() && !mFromEdit) {

                    // sync days with refund, because the day selected by the user doesn't have
                    // dependencies.
                    mListOptions.setOnItemClickListener(null);// remove click listeners
                    // so the users interaction
                    // will have no
                    // acceptance on refund
                    // options changes.
                    mOptionsAdapter.selectAllOptions();
                    mOptionsAdapter.disableAllOptions();

                } else if (mFromEdit) {
                    // maintain options selected based on the product's saved choices, only for
                    // refund list
                    for (final DatasetReturnPolicyObject option : mProductItem.getReturnPolicy().getPolicyRefunds()) {
                        mOptionsAdapter.selectOption(option.getId());
                    }
                }
            }
        }

        /**
         * 
         * this is used to indicate the tab type {@link TabReturnPolicyChooserFragment}
         * 
         * @return enum {@link Tab}
         * 
         */
        public Tab getTabType() {
            return mTabType;
        }

        /**
         * 
         * this method maintain the options selected, while using
         * {@link CustomExpandableListView}, when the tabs had created the
         * fragment, there has to be a process of checking and maintain the
         * selected status of each option.
         * 
         */
        private void maintainSelectedStatusOnListView() {
            // The choice mode is set first because ListView ignores setItemChecked without one.
            // Example: on the days page with option index 2 selected, list position 3 is checked
            // because the header takes position 0.
            if (mTabType == Tab.TAB_DAYS) {
                // only for duration_days we will select one option at most.
                mListOptions.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } else if (mTabType == Tab.TAB_REFUND) {
                // multiple options can be chosen.
                mListOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }

            for (int i = 0; i < mGenericObjectsOptions.size(); i++) {
                if (mGenericObjectsOptions.get(i).isSelected()) {
                    if (mTabType == Tab.TAB_DAYS) {
                        // we add 1 because the header must be the position 0.
                        mListOptions.setItemChecked(i + 1, true);
                    } else {
                        mListOptions.setItemChecked(i, true);
                    }
                }
            }
        }

        /**
         * 
         * @return Adapter object {@link CreateProductReturnPolicyGenericListAdapter}
         * 
         */
        public CreateProductReturnPolicyGenericListAdapter getOptionsAdapter() {
            return mOptionsAdapter;
        }

        /**
         * 
         * @return List of options {@link CustomExpandableListView}.
         * 
         */
        public CustomExpandableListView getListOptions() {
            return mListOptions;
        }

        /**
         * 
         * @return {@link AdapterView.OnItemClickListener} for this list.
         * 
         */
        public AdapterView.OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        /**
         * 
         * when on "Days" tab, we need to add a header with some information.
         * 
         * @param listView
         * @param durationInfoText
         * 
         */
        private void addDurationInfoTextHeaderView(final ListView listView, final String durationInfoText) {
            // The header is added as not selectable, so it never reaches mOnItemClickListener.
            final TextView textView = new TextView(getContext());
            textView.setText(durationInfoText);
            textView.setTextColor(0xFFBDBDBD);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

            // applyDimension converts the dp values to pixels for the screen density; at density
            // 2.0 this gives 24 px vertical and 40 px horizontal padding.
            final int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getResources().getDisplayMetrics());

            final int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());

            textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

            listView.addHeaderView(textView, null, false);
        }

        /**
         * this will select all options on the refund tab, if the duration_days option selected
         * has no dependency
         * 
         * @param option
         *            the {@link DatasetReturnPolicyObject} that was clicked.
         * @param previousSelection
         *            the {@link DatasetReturnPolicyObject} selected before the click.
         */
        private void analyzeIfDayOptionChosenHasDependencies(final DatasetReturnPolicyObject option,
                final DatasetReturnPolicyObject previousSelection) {

            // Runs only on the days page, after the option has been toggled. Choosing an option
            // without a dependency locks the refund page into all-selected. Otherwise the lock is
            // removed only if the previous selection had no dependency. Example: the previous
            // option had no dependency and the new one has one, so the refund page is cleared,
            // re-enabled and the tab listener is called. Deselecting a dependency-free option also
            // clears the refund page.
            if (isDurationDaysCurrentTab()) {

                // if user selected an option form the duration tab, that doesn't have
                // any dependency, we select all refund options and refuse clicks on them
                if (!option.hasDependency() && option.isSelected()) {
                    selectAllOptionsOnRefundTab();
                } else if (previousSelection != null && !previousSelection.hasDependency()) {// deselect refund options, only if
                    // the previous selection had no dependencies.
                    deSelectAllOptionsOnRefundTab();
                }

                // warn the parent there had been a tab selection changes, to enable/disable the
                // swipe of tabs.
                if (option.hasDependency() && mChangeTabListener != null) {
                    mChangeTabListener.onOptionSelected();
                }

            }
        }

        private boolean isDurationDaysCurrentTab() {
            return mTabType == Tab.TAB_DAYS;
        }

        /**
         * selects and disables all options on the refund tab, and removes its click listener.
         */
        private void selectAllOptionsOnRefundTab() {

            // Acts only on refund pages already present in the child fragment manager. A refund
            // page created later gets the same state from setupSyncDurationWithRefund when it
            // resumes.
            for (final TabReturnPolicyChooserFragment fragment : findInnerFragmentsByTabType(Tab.TAB_REFUND)) {
                final CreateProductReturnPolicyGenericListAdapter adapter = fragment.getOptionsAdapter();
                adapter.selectAllOptions();
                adapter.disableAllOptions();
                fragment.getListOptions().setOnItemClickListener(null);
            }

        }

        private void deSelectAllOptionsOnRefundTab() {

            // Undoes selectAllOptionsOnRefundTab: it also clears the list's checks and restores
            // each page's own click listener.
            for (final TabReturnPolicyChooserFragment fragment : findInnerFragmentsByTabType(Tab.TAB_REFUND)) {
                final CreateProductReturnPolicyGenericListAdapter adapter = fragment.getOptionsAdapter();
                adapter.enableAllOptions();
                adapter.deSelectAllOptions();
                fragment.getListOptions().clearChoices();
                fragment.getListOptions().setOnItemClickListener(fragment.getOnItemClickListener());
            }

        }

        private DatasetReturnPolicyObject getOptionSelectedFromDayTab() {

            // Only a resumed days page counts, so the result is null while that page is not
            // resumed; the first match wins.
            for (final TabReturnPolicyChooserFragment fragment : findInnerFragmentsByTabType(Tab.TAB_DAYS)) {

                final CreateProductReturnPolicyGenericListAdapter adapter = fragment.getOptionsAdapter();
                if (adapter != null && fragment.isResumed()) {
                    return adapter.getSelectedOption();
                }

            }

            return null;
        }

        /**
         * used to find inner fragments from the tab bar.
         * 
         * @param tabType
         *            {@link Tab}.
         * @return {@link TabReturnPolicyChooserFragment} by passing as argument the {@link Tab} type related
         *         to the fragment.
         */
        private ArrayList<TabReturnPolicyChooserFragment> findInnerFragmentsByTabType(final Tab tabType) {

            final ArrayList<TabReturnPolicyChooserFragment> fragments = new ArrayList<ReturnPolicyPagerAdapter.TabReturnPolicyChooserFragment>();
            final FragmentManager childFragmentManager = mCreateProductReturnPolicyFragment.getChildFragmentManager();

            // The ViewPager's pages live in the parent's child fragment manager; the instanceof
            // check also skips any null entries in the list.
            for (final Fragment fragment : childFragmentManager.getFragments()) {
                if (fragment instanceof TabReturnPolicyChooserFragment) {
                    final TabReturnPolicyChooserFragment tabFragment = ((TabReturnPolicyChooserFragment) fragment);
                    if (tabFragment.getTabType() == tabType) {
                        fragments.add(tabFragment);
                    }
                }
            }

            return fragments;
        }

        /**
         * Handles a click on either page. The option is read and the previous selection captured
         * before toggling, so the dependency logic can compare the old and new choices. Example: a
         * click at list position 1 on the days page toggles option 0.
         */
        final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
                // because of the header we need to take this into account to set correctely the
                // index of the item.
                position = isDurationDaysCurrentTab() ? position - 1 : position;

                final DatasetReturnPolicyObject previousSelection = mOptionsAdapter.getSelectedOption();

                final DatasetReturnPolicyObject clickedOption = mOptionsAdapter.getItem(position);
                mOptionsAdapter.toggleOption(position);

                // on single selection lists, clear the checked state when the option was deselected
                if (!clickedOption.isSelected() && !isOptionsMultiSelection) {
                    mListOptions.clearChoices();
                }

                analyzeIfDayOptionChosenHasDependencies(clickedOption, previousSelection);

                // Fires after every click, whichever page was clicked.
                if (mOnDataFragmentChanged != null) {
                    mOnDataFragmentChanged.onDataChanged();
                }
            }
        };

        @Override
        protected void onSuccessEvent(BaseRequest request) {

        }

        @Override
        protected boolean onErrorEvent(BaseRequest request) {
            return true;
        }

    }
}

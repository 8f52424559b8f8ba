/*
 * Shows the user's locally saved product drafts in a grid and lets them edit, preview or delete
 * each one, or start a new listing from a sell button. The two action lists are built once in
 * onCreate, and the grid and sell button are set up in onCreateView. Each onResume reloads the
 * drafts from DraftProductItemHelper and builds a fresh adapter, so drafts saved on other screens
 * appear on return. Tapping an item or choosing edit opens product creation with that draft, and
 * delete removes it and reloads the grid after a short delay. Opening and editing drafts are
 * reported to TrackingManager.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.R;
import pt.rocket.view.activities.BaseActivity;
import pt.rocket.view.adapters.MyDraftsListAdapter;
import pt.rocket.view.adapters.MyListingsAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomExpandableGridView;
import pt.rocket.view.createproduct.utils.DraftProductItemHelper;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.Products.ListingItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MyDraftsFragment extends BaseFragment {

    private CustomExpandableGridView mGridView;

    /**
     * Actions shown for a draft: a default OrderAction placed at index 0, then edit (type 10) and
     * delete (type 11). Both lists are passed together to every MyDraftsListAdapter built in
     * setListDraftsAdtaper.
     */
    final ArrayList<OrderAction> mDraftActions = new ArrayList<OrderAction>();
    /**
     * Same as mDraftActions but with preview (type 12) inserted between edit and delete.
     */
    final ArrayList<OrderAction> mDraftActionsWithPreview = new ArrayList<OrderAction>();
    private ViewGroup mNoDraftsContainer;

    /**
     * Drafts from the most recent reload; its size becomes the tracking label when a draft is
     * opened.
     */
    private ArrayList<ListingItem> mDrafts;

    public MyDraftsFragment() {
        super(R.string.STRING_NAV_MYDRAFTS_LABEL, null, true);
    }

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.MY_DRAFTS;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action labels come from getString, so the lists are built here once and reused by
        // every later reload.
        fillDraftActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        getBaseActivity().hideSoftKeyboard();
        // Drafts are reloaded on every resume rather than only when the view is created, so
        // returning from the creation screen shows any draft saved or changed there.
        initDrafts();
        trackScreenName();
    }

    @Override
    public void onPause() {
        super.onPause();
        getBaseActivity().hideSoftKeyboard();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.my_drafts_fragment_layout,
                container, false);

        mGridView = (CustomExpandableGridView) rootView.findViewById(R.id.mydrafts_list_grid);
        mNoDraftsContainer = (ViewGroup) rootView.findViewById(R.id.mydrafts_no_drafts_container);
        final int primaryColor = -689152;
        final int primaryDarkColor = -689152;
        // A single sell button takes the place of the menu and routes taps through onClickOnSell.
        super.setSingleFabInsteadOfMenu(0, R.drawable.ic_sell ,primaryColor,primaryDarkColor,true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOnSell();
            }
        }, BaseActivity.FAB_ACTIONS.SELL);
        return rootView;
    }

    /**
     * Both branches pass next_step=true. A logged-in user goes straight to product creation, added
     * to the back stack. Otherwise, creation and its arguments are stored as the step to resume
     * after registration, and the login screen is shown without a back stack entry.
     */
    private void onClickOnSell() {
        Bundle arguments = new Bundle();
        arguments.putBoolean("next_step", true);
        if (CustomApplication.INSTANCE.isLoggedIn()) {
            ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParameters(arguments).addToBackstack().show(getBaseActivity());
        } else {
            // Register next step to Sell
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepType(FragmentType.CREATE_PRODUCT);
            CustomApplication.INSTANCE.getRegistrationStepSupport().setNextStepBundle(arguments);
            ScreenManager.newScreen(FragmentType.LOGIN).setParameters(arguments).show(getBaseActivity());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * loads the drafts and fills the drafts list
     */
    private void initDrafts() {
        // The reload runs only while isFragmentUIActive() holds, which also covers the delayed
        // call posted after a delete.
        if (isFragmentUIActive()) {
            // Loading is shown and hidden around a load that runs synchronously on this thread.
            getBaseActivity().showLoading();
            setListDraftsAdtaper();
            getBaseActivity().hideLoading();
        }
    }

    /**
     * fill the actions objects to be used for each draft
     */
    private void fillDraftActions() {

        mDraftActions.clear();
        mDraftActions.add(0, new OrderAction());
        mDraftActions.add(new OrderAction(BaseAction.ACTION_TYPE_DRAFT_EDIT, getString(R.string.STRING_EDIT)));
        mDraftActions.add(new OrderAction(BaseAction.ACTION_TYPE_DRAFT_CANCEL, getString(R.string.STRING_DELETE_DRAFT)));
        mDraftActionsWithPreview.clear();
        mDraftActionsWithPreview.add(0, new OrderAction());
        mDraftActionsWithPreview.add(new OrderAction(BaseAction.ACTION_TYPE_DRAFT_EDIT, getString(R.string.STRING_EDIT)));
        mDraftActionsWithPreview.add(new OrderAction(BaseAction.ACTION_TYPE_DRAFT_PREVIEW, getString(R.string.STRING_CREATE_PRODUCT_PREVIEW_BUTTON)));
        mDraftActionsWithPreview.add(new OrderAction(BaseAction.ACTION_TYPE_DRAFT_CANCEL, getString(R.string.STRING_DELETE_DRAFT)));
    }

    /**
     * sets the adapter for the drafts list
     */
    private void setListDraftsAdtaper() {
        // Each call reads every draft from storage and builds a new adapter, so there is no
        // incremental update of the old one.
        mDrafts = DraftProductItemHelper.loadAllDrafts();
        // If at least one draft exists, the grid is filled and the empty state is hidden. If none
        // exist, the adapter is cleared and the empty state is shown.
        if (!mDrafts.isEmpty()) {
            mGridView.setExpanded(true);
            MyDraftsListAdapter.ListingType type = MyDraftsListAdapter.ListingType.GRID;
            int width = getResources().getDisplayMetrics().widthPixels;
            MyDraftsListAdapter adapter = new MyDraftsListAdapter(getBaseActivity(), mDraftActions, mDraftActionsWithPreview, type, width);
            adapter.addAll(mDrafts);

            mGridView.setOnItemClickListener(mOnDraftItemClickListener);
            adapter.setOnActionClickListener(mOnActionClickListener);
            mGridView.setAdapter(adapter);
            // The column count is taken from the adapter, which was given the screen width in
            // pixels.
            mGridView.setNumColumns(adapter.getNumberColumns());

            mNoDraftsContainer.setVisibility(View.GONE);

        } else {
            // Clearing the adapter removes the row of a just-deleted last draft, which would
            // otherwise stay visible.
            mGridView.setAdapter(null);
            mNoDraftsContainer.setVisibility(View.VISIBLE);
        }
    }

    // LISTENERS:

    /**
     * OnItemClickListener for Drafts items
     */
    private final AdapterView.OnItemClickListener mOnDraftItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because a MyDraftsListAdapter is the only adapter this fragment ever
            // sets on the grid.
            MyDraftsListAdapter adapter = (MyDraftsListAdapter) parent.getAdapter();
            ListingItem item = adapter.getItem(position);
            openCreateProdFragmentWithDraft(item);
        }
    };

    /**
     * OnActionClick callback for Drafts items
     */
    private final MyListingsAdapter.IOnActionClickListener mOnActionClickListener = new MyListingsAdapter.IOnActionClickListener() {

        @Override
        public void onActionClick(OrderAction action, ListingItem item) {
            // The codes match those given in fillDraftActions: 11 deletes, 10 edits and 12
            // previews. Any other type is ignored.
            switch (action.getActionType()) {
                case BaseAction.ACTION_TYPE_DRAFT_CANCEL:
                    android.util.Log.d(MyDraftsFragment.this.TAG, "---- ACTION_TYPE_DRAFT_CANCEL -----");

                    // The message and reload happen only when the delete reports success. A failed
                    // delete leaves the screen unchanged.
                    if (DraftProductItemHelper.deleteDraft(item)) {
                        getBaseActivity().displayInformationMessage(getString(R.string.STRING_DRAFT_DELETED), false);
                        getBaseActivity().showLoading();
                        // The reload is posted 500 ms later on the grid's queue with loading shown
                        // meanwhile. Both initDrafts and this runnable hide the loading indicator
                        // afterwards.
                        mGridView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                initDrafts();
                                getBaseActivity().hideLoading();
                            }
                        }, 500);
                    }
                    break;

                case BaseAction.ACTION_TYPE_DRAFT_EDIT:
                    openCreateProdFragmentWithDraft(item);

                    Log.i("TRACK_DRAFT", "UPDATE");

                    Bundle trackingUpdate = new Bundle();
                    trackingUpdate.putString("category", "Draft");
                    trackingUpdate.putString("action", "Update");
                    // The label counts drafts read again from storage at the moment of the edit,
                    // not the cached mDrafts list.
                    trackingUpdate.putString("label", String.valueOf(DraftProductItemHelper.loadAllDrafts().size()));

                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.UPDATE_DRAFT, trackingUpdate);

                    break;
                case BaseAction.ACTION_TYPE_DRAFT_PREVIEW:
                    Bundle previewBundle = new Bundle();
                    // Preview receives the draft under the same key that creation uses, but this
                    // path does not set the draft flag on the item.
                    previewBundle.putParcelable("product_item_key", item);
                    ScreenManager.newScreen(FragmentType.CREATE_PRODUCT_PREVIEW)
                            .setParent(FragmentType.MY_DRAFTS)
                            .setParameters(previewBundle)
                            .addToBackstack()
                            .show(getBaseActivity());

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Opens the CreateProductFragment and starts the creation of the product by passing the
     * item related to the selected draft.
     *
     * @param item the item related to the selected draft.
     */
    private void openCreateProdFragmentWithDraft(final ListingItem item) {
        Bundle arguments = new Bundle();
        // The draft flag is set before the item is parcelled, so the creation screen receives it
        // already marked as a draft.
        item.setProductIsDraft(true);
        arguments.putParcelable("product_item_key", item);
        ScreenManager.newScreen(FragmentType.CREATE_PRODUCT)
                .setParent(FragmentType.MY_DRAFTS)
                .setParameters(arguments)
                .addToBackstack()
                .show(getBaseActivity());


        Bundle tracking = new Bundle();
        tracking.putString("category", "Draft");
        tracking.putString("action", "Click");
        // The label is the draft count from the last reload, sent as text. For example, three
        // loaded drafts give the label "3".
        tracking.putString("label", String.valueOf(mDrafts.size()));

        TrackingManager.trackEvent(TrackingManager.TrackingEvent.CLICK_DRAFT, tracking);

    }

    @Override
    protected void onSuccessEvent(BaseRequest successRequest) {
    }

    @Override
    protected boolean onErrorEvent(BaseRequest errorRequest) {
        return false;
    }

    private void trackScreenName() {
        // sends the screen tracking information
        Bundle extras = new Bundle();
        extras.putString("screen_name", "MyDrafts");
        // mBeginRequestMillis, inherited from BaseFragment, is sent as the start time for this
        // screen's timing event.
        extras.putLong("begin_time", mBeginRequestMillis);
        TrackingManager.trackTiming(TrackingManager.TrackingScreen.MY_DRAFTS, extras);

    }
}

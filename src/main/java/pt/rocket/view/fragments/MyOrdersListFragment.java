/*
 * Shows a paged list of the customer's buyer or seller orders in a RecyclerView and runs the
 * actions offered on each order row. Pages of 15 orders are requested through getOrders.
 * onSuccessEvent either appends a page, advancing mPageNumber until it becomes -1, or, while
 * mRefresh is set, splices a reloaded page back into the adapter's dataset using the cumulative
 * bounds in mPageRange. A row click records the tapped position and its page, then opens a screen,
 * shows a dialog or sends a request whose answer returns to onSuccessEvent or onErrorEvent. The
 * dialog listeners read mCurrentDialogAction, mCurrentActionForm and mCurrentOrder, which are set
 * before the dialog opens. onResume loads or reattaches the data, then sets the layout manager,
 * then scrolls back to the saved row, and the list state survives recreation through the
 * instance-state bundle.
 */
package pt.rocket.view.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerOrderDetailRequest;
import pt.rocket.framework.requests.CustomerOrdersRequest;
import pt.rocket.framework.requests.ExecuteOrderActionRequest;
import pt.rocket.framework.requests.GetActionRequest;
import pt.rocket.framework.requests.GetFormRequest;
import pt.rocket.framework.requests.MessageSendRequest;
import pt.rocket.framework.requests.SendFormDataRequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.MyOrdersListAdapter;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.forms.Form;
import pt.rocket.view.forms.FormFactory;
import pt.rocket.view.forms.pojo.DynamicForm;
import pt.rocket.view.fragments.dialogs.GenericSpinnerDialogFragment;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.Order;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoric;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.objects.OrdersHistoricGroup;
import pt.rocket.view.objects.ShippingAction;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.CurrencyFormatter;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * The fragment for my orders full list
 * 
 */
public class MyOrdersListFragment extends BaseFragment {

    /**
     * The current Action being executed on the dialog display
     */
    private OrderAction mCurrentDialogAction = null;

    /**
     * The current order being provided
     */
    private OrderHistoric mCurrentOrder = null;

    /**
     * The current Action form
     */
    private DynamicForm mCurrentActionForm = null;

    /**
     * The key of the current order group
     */
    private String mGroupKey;

    /**
     * Is sales page.
     */
    private boolean mIsSalesPage;

    /**
     * The Orders list.
     */
    private RecyclerView mOrdersList;

    /**
     * The orders state to load previous state of the list
     */
    private Parcelable mListState;
    /**
     * The orders list adapter.
     */
    private MyOrdersListAdapter mOrdersAdapter;

    /**
     * Response groups from the first page load; only element 0 is read, for its orders and for its
     * total order count.
     */
    private ArrayList<OrdersHistoricGroup> mOrdersGroup;

    /**
     * Adapter dataset restored from the saved state; when present it is used instead of the
     * group's orders to rebuild the adapter.
     */
    private ArrayList<OrderHistoric> mRestoredOrders;

    /**
     * Page most recently loaded, or the page holding the last tapped row; a refresh reloads this
     * page.
     */
    private int mCurrentPage;

    /**
     * Row last tapped; goToPosition scrolls back to it, and any value above 0 leaves the loading
     * indicator to goToPosition instead of setListData.
     */
    private int mSelectedPosition;

    /**
     * Cumulative item count at the end of each page, filled by fillPagesRange; for 40 orders it
     * holds 15, 30, 40.
     */
    private ArrayList<Integer> mPageRange;

    /**
     * Next page to request; -1 marks that the last page has arrived and stops scroll-triggered
     * loading.
     */
    private int mPageNumber;

    /**
     * When set, the next orders response replaces the current page in place instead of appending
     * it.
     */
    private boolean mRefresh;

    /**
     * Total orders reported by the server for the group; a drop in this value between loads marks
     * an order that left the list.
     */
    private int mTotalProducts;

    /**
     * Guards getOrders so only one orders request is pending; cleared on each orders response, on
     * the default error path, on pause and before a first-page load.
     */
    private boolean mIsLoadingMore;

    /**
     * Set when an action triggers a refresh, so the refreshed list scrolls back to
     * mSelectedPosition.
     */
    private boolean mGoToposition = false;

    /**
     * Set while an order's details are fetched for the review screen; it stops an empty orders
     * response from closing this screen.
     */
    private boolean mExecutingReview = false;

    /**
     * Instantiates a new my orders list fragment.
     */
    public MyOrdersListFragment() {
        // Title resource and a cart action bar item for the base fragment.
        super(R.string.STRING_NAV_SALES_LABEL, EnumSet.of(ActionBarMenuItem.CART), true);
    }

    /**
     * Override onCreate method to read the arguments
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so fillPagesRange and the isEmpty checks never meet null before a restore
        // replaces it.
        mPageRange = new ArrayList<>();
        // Get the arguments
        final Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("filter")) {
                mGroupKey = arguments.getString("filter");
            }
            if (arguments.containsKey("type")) {
                // Only "seller" and "buyer" change the flag; any other type value leaves the buyer
                // default of false.
                if (arguments.getString("type").equals("seller")) {
                    mIsSalesPage = true;
                } else if (arguments.getString("type").equals("buyer")) {
                    mIsSalesPage = false;
                }
            }
        }
        // A fresh fragment starts at page 1; onCreateView may replace this with the saved next
        // page, which can be -1.
        mPageNumber = 1;
    }

    /**
     * Override onCreateView method to inflate and initialize the view
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.my_orders_list_layout_default, container, false);
        // Each value is restored only when its key is present, because onSaveInstanceState writes
        // the data keys only when an adapter exists.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_LIST_STATE) && savedInstanceState.get(BUNDLE_LIST_STATE) != null) {
                mListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
            }

            if (savedInstanceState.containsKey(BUNDLE_LIST_ORDERS_DATA_GROUP)) {
                mOrdersGroup = savedInstanceState.getParcelableArrayList(BUNDLE_LIST_ORDERS_DATA_GROUP);
            }

            if (savedInstanceState.containsKey(BUNDLE_LIST_ORDERS_DATA)) {
                mRestoredOrders = savedInstanceState.getParcelableArrayList(BUNDLE_LIST_ORDERS_DATA);
            }

            if (savedInstanceState.containsKey(BUNDLE_LIST_CURRENT_PAGE)) {
                mCurrentPage = savedInstanceState.getInt(BUNDLE_LIST_CURRENT_PAGE);
            }

            if (savedInstanceState.containsKey(BUNDLE_LIST_LAST_PAGE_REQUESTED)) {
                // The restored next page can be -1, which keeps the scroll listener from
                // requesting pages past the end.
                mPageNumber = savedInstanceState.getInt(BUNDLE_LIST_LAST_PAGE_REQUESTED);
            }

            if (savedInstanceState.containsKey(BUNDLE_LIST_CURRENT_POSITION)) {
                mSelectedPosition = savedInstanceState.getInt(BUNDLE_LIST_CURRENT_POSITION);
            }

            if (savedInstanceState.containsKey(BUNDLE_RANGE_PAGES)) {
                mPageRange = savedInstanceState.getIntegerArrayList(BUNDLE_RANGE_PAGES);
            }

            if (savedInstanceState.containsKey(BUNDLE_TOTAL_PRODUCTS)) {
                mTotalProducts = savedInstanceState.getInt(BUNDLE_TOTAL_PRODUCTS);
            }

            if (savedInstanceState.containsKey(BUNDLE_REFRESH)) {
                mRefresh = savedInstanceState.getBoolean(BUNDLE_REFRESH);
            }
        }
        mOrdersList = (RecyclerView) rootView.findViewById(R.id.my_orders_list);
        // The scroll listener starts paging once rows are near the end of the list; it casts the
        // layout manager that setListLayout installs during onResume.
        mOrdersList.addOnScrollListener(mOnScrollListener);
        mOrdersList.addItemDecoration(new SpacesItemDecoration(0, 10, 0, 10));

        return rootView;
    }

    /**
     * Override onResume method to show the orders list / please wait
     */
    @Override
    public void onResume() {
        super.onResume();

        // The loading indicator is shown only when there is nothing to display yet; the success
        // path and goToPosition hide it again.
        if (mOrdersGroup == null || mOrdersGroup.isEmpty()) {
            getBaseActivity().showLoading();
        }

        final Bundle arguments = getArguments();
        if (arguments != null && null != arguments.getString("title") && !arguments.getString("title").isEmpty()) {
            getBaseActivity().setTitle(arguments.getString("title"));
        }

        // The application-wide refresh flag is read on every resume. Another screen can set it so
        // that this list reloads its current page on return; a list without orders yet loads its
        // first page instead.
        mRefresh = CustomApplication.INSTANCE.isRefreshPage() && mOrdersGroup != null && !mOrdersGroup.isEmpty();

        // This order matters: data is loaded or attached first, the layout manager is set or
        // restored next, and only then is a scroll to the saved row posted.
        setListData();
        setListLayout();
        goToPosition();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void getOrders(int pageNumber) {
        // A second call while a request is pending is ignored, so fast scrolling cannot request
        // the same page twice.
        if (!mIsLoadingMore) {
            mIsLoadingMore = true;
            Bundle bundle = new Bundle();
            // The request carries the same type and filter this fragment was opened with, and
            // always asks for 15 orders per page, the page size used throughout this file.
            bundle.putString("type", mIsSalesPage ? "seller" : "buyer");
            bundle.putString("filter", mGroupKey);
            bundle.putInt("page", pageNumber);
            bundle.putInt("maxitems", 15);
            RequestManager.newRequest(new CustomerOrdersRequest()).setParameters(bundle).setRequestPriority(0)
                    .setCallback(mResponseCallback).execute();
        }
    }

    /**
     * Save orders current state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The layout manager's scroll state is taken here, so setListLayout can restore it after
        // recreation.
        if (mOrdersList != null && null != mOrdersList.getLayoutManager()) {
            mListState = this.mOrdersList.getLayoutManager().onSaveInstanceState();
            if (mListState != null && mListState instanceof Parcelable) {
                outState.putParcelable(BUNDLE_LIST_STATE, mListState);
            }
        }

        // Data is saved only once an adapter exists; before the first page arrives nothing but the
        // scroll state is stored.
        if (mOrdersAdapter != null) {
            outState.putParcelableArrayList(BUNDLE_LIST_ORDERS_DATA_GROUP, mOrdersGroup);
            outState.putInt(BUNDLE_LIST_CURRENT_PAGE, mCurrentPage);
            outState.putInt(BUNDLE_LIST_LAST_PAGE_REQUESTED, mPageNumber);
            outState.putInt(BUNDLE_LIST_CURRENT_POSITION, mSelectedPosition);

            // The adapter's dataset is saved on its own, because after paging or refreshes it
            // differs from the first response kept in mOrdersGroup.
            outState.putParcelableArrayList(BUNDLE_LIST_ORDERS_DATA, mOrdersAdapter.getOrdersData());
            outState.putIntegerArrayList(BUNDLE_RANGE_PAGES, mPageRange);
            outState.putInt(BUNDLE_TOTAL_PRODUCTS, mTotalProducts);
            outState.putBoolean(BUNDLE_REFRESH, mRefresh);
        }
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {
        EventType eventType = request.getEventType();
        Bundle bundle;

        switch (eventType) {
            case GET_CUSTOMER_ORDERS_EVENT:
                final ArrayList<OrdersHistoricGroup> ordersData = ((CustomerOrdersRequest) request).getResponse();
                boolean isItemSold = false;

                mIsLoadingMore = false;

                // Refresh path: the current page is reloaded and merged into the existing rows.
                // For example, if the total was 40 and is now 39, isItemSold is true and one extra
                // old row is skipped when the merge rejoins the rest of the list.
                if (mRefresh && ordersData != null && !ordersData.isEmpty()) {
                    isItemSold = mTotalProducts > ordersData.get(0).getOrderGroupTotalOrders();
                    mTotalProducts = ordersData.get(0).getOrderGroupTotalOrders();
                    ArrayList<OrderHistoric> mCurrentList = new ArrayList<OrderHistoric>();
                    if (mOrdersAdapter != null) {
                        mCurrentList = mOrdersAdapter.getOrdersData();
                    }

                    // The bounds of the previous load are used to locate the page, and they are
                    // built from the new total only if none exist yet.
                    if (mPageRange.isEmpty()) {
                        fillPagesRange(15, mTotalProducts);
                    }

                    setOrdersAdapter((ArrayList<OrderHistoric>) updateItemsPerPageRange(mCurrentList, ordersData.get(0).getOrders(),
                            getPageRange(mCurrentPage), isItemSold));
                    // The page bounds are rebuilt from the new total after the merge, so the next
                    // refresh sees the updated page sizes.
                    fillPagesRange(15, mTotalProducts);

                    // Both the application flag and the local flag are cleared, so the next resume
                    // or response appends normally.
                    CustomApplication.INSTANCE.setRefreshPage(false);
                    mRefresh = false;
                    if (mGoToposition) {
                        goToPosition();
                    }

                } else if (ordersData != null && !ordersData.isEmpty()) {
                    // Append path. total is the count expected up to this page; for page 2 with 15
                    // orders it is 30.
                    mTotalProducts = ordersData.get(0).getOrderGroupTotalOrders();
                    int total = mPageNumber * ordersData.get(0).getOrders().size();

                    // The page bounds are computed only on the first page, from the total that
                    // page reports.
                    if (mPageNumber == 1) {
                        fillPagesRange(15, mTotalProducts);
                    }
                    // The first response is kept as mOrdersGroup; later pages are only passed to
                    // the adapter.
                    if (mOrdersGroup == null || mOrdersGroup.isEmpty()) {
                        mOrdersGroup = ordersData;
                        setOrdersAdapter(mOrdersGroup.get(0).getOrders());
                    } else {
                        setOrdersAdapter(ordersData.get(0).getOrders());
                    }

                    // Another page is expected only while the server total exceeds the pages
                    // loaded and this page was full. With 40 orders, page 2 of 15 moves on to page
                    // 3, while page 3 with 10 orders sets mPageNumber to -1 and removes the
                    // loading row.
                    if (mTotalProducts > total && 15 <= ordersData.get(0).getOrders().size()) {
                        mCurrentPage = mPageNumber;
                        mPageNumber++;
                    } else {
                        mCurrentPage = mPageNumber;
                        mPageNumber = -1;
                        mOrdersAdapter.setHasLoadingBottom(false);
                    }

                } else if (!mExecutingReview) {
                    // no orders, go back to the previous screen
                    CustomApplication.INSTANCE.setRefreshPage(false);
                    getBaseActivity().onBackPressed();
                }

                // The loading indicator is hidden 500 ms after each orders response, whichever
                // branch ran.
                mOrdersList.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        getBaseActivity().hideLoading();

                    }

                }, 500);
                break;
            case EXECUTE_ORDER_ACTION:
                Bundle responseBundle = request.getResponseBundle();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_ITEM_SUCESSFULLY_PROCESSED), false);
                // If the response bundle carries "execute_review", the order's details are fetched
                // so the rating screen can open. This uses mCurrentOrder, which the implicit
                // action path set.
                if (responseBundle.containsKey("execute_review")) {
                    mExecutingReview = true;
                    getOrderDetails(mCurrentOrder.getOrderNumber());
                }
                // After any executed action the current page is reloaded in place and the list
                // scrolls back to the row that was acted on.
                if (mOrdersAdapter != null) {
                    getBaseActivity().showLoading();
                    mRefresh = true;
                    mGoToposition = true;
                    getOrders(mCurrentPage);
                }

                break;

            case GET_FORM_EVENT:

                ArrayList<Form> forms = ((GetFormRequest) request).getResponse();
                // An empty form list passes null to the form factory.
                Form responseForm = (!forms.isEmpty()) ? forms.get(0) : null;

                mCurrentActionForm = FormFactory.getSingleton().createForm(12, getBaseActivity(), responseForm);

                // The dialog title comes from mCurrentDialogAction, which the confirm-dispatch
                // click set before requesting this form.
                mDialog = DialogGenericFragment.newInstance(mCurrentDialogAction.getActionLabel(), getString(R.string.STRING_SAVE),
                        getString(R.string.STRING_CANCEL), R.layout.dialog_actions_form_layout, this.mGenericDialogListener,
                        DialogGenericFragment.DialogType.DIALOG_ITEM_DETAILS, mCurrentActionForm);
                mDialog.setTargetFragment(this, 0);

                // The dialog is created in any case but shown only while the fragment UI is active
                // and not closing; otherwise the loading indicator stays up.
                if (isFragmentUIActive() && !mIsClosing) {
                    mDialog.show(getFragmentManager(), null);
                    getBaseActivity().hideLoading();
                }
                break;

            case GET_ORDER_ACTION:

                final ArrayList<ShippingAction> actions = ((GetActionRequest) request).getResponse();
                // The carrier actions dialog reports its choice to mGenericSpinnerDialogListener,
                // which sends the selected form data.
                if (isFragmentUIActive()) {
                    mDialog = GenericSpinnerDialogFragment.newInstance(getBaseActivity(), actions, getString(R.string.STRING_CONFIRM_DISPATCH),
                            mGenericSpinnerDialogListener);
                    mDialog.show(getFragmentManager(), null);
                }

                break;

            case SEND_FORM_EVENT:
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_ITEM_SUCESSFULLY_PROCESSED), false);
                getBaseActivity().showLoading(false);

                // Like an executed action, a sent form reloads the current page in place and
                // scrolls back to the acted-on row.
                if (mOrdersAdapter != null) {
                    mRefresh = true;
                    mGoToposition = true;
                    getOrders(mCurrentPage);
                }
                break;
            case SEND_MESSAGE_EVENT:
                long chatMessageId = ((MessageSendRequest) request).getResponse().getMessageId();
                bundle = new Bundle();
                getResources();
                bundle.putString("category", "Message");
                if (mCurrentOrder != null) {
                    if (null != mCurrentOrder.getSellerName()) {
                        bundle.putString("sellerid", mCurrentOrder.getSellerName());
                    }
                    if (null != mCurrentOrder.getProductSku()) {
                        bundle.putString("sku", mCurrentOrder.getProductSku());
                    }
                }
                bundle.putString("action", "Send_MySales_Private");
                // The tracking label is the new message id, followed by the customer's screen name
                // when a customer is known; for example, id 42 gives "42_name".
                String trackingLabel = String.valueOf(chatMessageId);
                if (CustomApplication.CUSTOMER != null) {
                    trackingLabel += "_" + CustomApplication.CUSTOMER.getScreenName();
                }
                bundle.putString("label", trackingLabel);

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_SUBMIT_TO_SELLER, bundle);
                getBaseActivity().hideLoading();
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_MESSAGE_SENT_SUCCESSFULLY), false);
                break;
            case GET_CUSTOMER_ORDER_DETAIL_EVENT:
                // Opens the rating screen for the returned order and sets the application refresh
                // flag, so the next resume of this list reloads its current page.
                OrderHistoricDetail returnedObj = ((CustomerOrderDetailRequest) request).getResponse();
                showFeedbackScreen(returnedObj);
                mExecutingReview = false;
                CustomApplication.INSTANCE.setRefreshPage(true);

                break;
            default:
                break;
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        EventType eventType = request.getEventType();
        Bundle bundle;
        Bundle errorBundle = request.getResponseBundle();
        request.getErrorCode();

        // The activity's error handling takes precedence; when it handles the bundle, no case
        // below runs.
        if (getBaseActivity().handleErrorResponse(errorBundle)) {
            return true;
        }

        switch (eventType) {
            // A failed message is tracked here and the loading state is cleared.
            case SEND_MESSAGE_EVENT:
                getResources();
                bundle = new Bundle();
                String customerId = null;
                bundle.putString("category", "MessageError");
                if (CustomApplication.CUSTOMER != null) {
                    customerId = CustomApplication.CUSTOMER.getIdAsString();
                    bundle.putString("action", customerId);
                }
                if (mCurrentOrder != null) {
                    if (null != mCurrentOrder.getProductSku()) {
                        String failedMessageToSend = mCurrentOrder.getProductSku();
                        bundle.putString("label", String.valueOf(failedMessageToSend));

                    }
                }
                TrackingManager.trackEvent(TrackingManager.TrackingEvent.MESSAGE_ERROR_TO_SELLER, bundle);
                getBaseActivity().hideLoading();
                break;
            // Clearing mIsLoadingMore on a failed request lets scrolling or a resume request the
            // page again.
            default:
                mIsLoadingMore = false;
                getBaseActivity().hideLoading();
                getBaseActivity().showGenericError(errorBundle);

                break;
        }

        // Every path reports the error as handled.
        return true;
    }

    private void refresh(final boolean showMessage) {
        // The Handler is created on the calling thread, here the main thread during onResume, so
        // the message appears after the current work finishes.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (showMessage) {
                    getBaseActivity().displayInformationMessage(getString(R.string.STRING_ITEM_SUCESSFULLY_PROCESSED), false);
                }
            }
        });

    }

    /**
     * Opens the rating actions screen with the order details passed under "order".
     */
    private void showFeedbackScreen(OrderHistoricDetail order) {

        Bundle bundle = new Bundle();
        bundle.putParcelable("order", order);
        ScreenManager.newScreen(FragmentType.PDA_RATING_ACTIONS).setParameters(bundle).show(getBaseActivity());

    }

    /**
     * Handles results from the dialogs this fragment opens. The dialog type picks the branch, and
     * mCurrentDialogAction, mCurrentOrder and mCurrentActionForm must already hold the action,
     * order and form that opened the dialog.
     */
    private final DialogGenericFragment.GenericDialogListener mGenericDialogListener = new DialogGenericFragment.GenericDialogListener() {

        @Override
        public void onDialogItemSelected(DialogGenericFragment.DialogType dialogType, Object item, int position) {
            if (DialogGenericFragment.DialogType.DIALOG_MESSAGE == dialogType) {
                // Position 0 sends the typed text as a private message about mCurrentOrder; the
                // soft keyboard is hidden whichever button was pressed.
                if (position == 0) {
                    Bundle bundle = new Bundle();

                    ContentValues params = new ContentValues();
                    params.put("MessageForm[order_nr]", mCurrentOrder.getOrderNumber());
                    params.put("MessageForm[text]", (String) item);
                    params.put("MessageForm[type]", "ask_about_order");
                    params.put("MessageForm[is_public]", "0");
                    bundle.putParcelable("form_data", params);

                    RequestManager.newRequest(new MessageSendRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    getBaseActivity().showLoading(false, false);
                }

                getBaseActivity().toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (DialogGenericFragment.DialogType.DIALOG_TEXT_TWO_BUTTONS == dialogType) {

                // A confirm dialog executes its action only when the stored action really is a
                // confirm action.
                if (BaseAction.ACTION_CONFIRM_ACTION == mCurrentDialogAction.getActionType()) {

                    Bundle bundle = new Bundle();

                    bundle.putString("url", mCurrentDialogAction.getActionUrl());

                    RequestManager.newRequest(new ExecuteOrderActionRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                }
            } else if (DialogGenericFragment.DialogType.DIALOG_CANCELED != dialogType) {

                // Any other dialog result except cancel lands here. Confirm dispatch posts the
                // form's saved fields to the form's own action url.
                if ("ConfirmDispatch_seller".equals(mCurrentDialogAction.getActionId())) {

                    String action = mCurrentActionForm.getForm().action;
                    ContentValues formData = mCurrentActionForm.save();

                    Bundle bundle = new Bundle();
                    bundle.putString("url", action);
                    bundle.putParcelable("form_data", formData);

                    RequestManager.newRequest(new SendFormDataRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();

                } else {
                    final GenericObject selectedObj = (GenericObject) item;

                    String orderItemId = selectedObj.getId();
                    // The selected dataset item's id replaces "%1" in the action url; an id of 7
                    // turns ".../%1" into ".../7".
                    String executeUrl = mCurrentDialogAction.getActionUrl().replace("%1", orderItemId);

                    Log.d(TAG, " -- CANCEL URL -> " + executeUrl);

                    final Bundle bundle = new Bundle();

                    bundle.putString("url", executeUrl);

                    RequestManager.newRequest(new ExecuteOrderActionRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    TrackingManager.trackEvent(TrackingManager.TrackingEvent.CANCEL_SALE, new Bundle());
                }
            }
        }
    };

    private final GenericSpinnerDialogFragment.GenericSpinnerDialogListener mGenericSpinnerDialogListener = new GenericSpinnerDialogFragment.GenericSpinnerDialogListener() {

        @Override
        public void onDialogItemSelected(EventType eventType, Bundle result) {
            // Only a form-send result triggers a request; any other event type is ignored.
            switch (eventType) {
                case SEND_FORM_EVENT:
                    getBaseActivity().showLoading();

                    RequestManager.newRequest(new SendFormDataRequest()).setParameters(result).setCallback(mResponseCallback).execute();

                    break;
                default:
                    break;
            }
        }
    };

    private final MyOrdersListAdapter.IOrdersClickListeners mOrdersClickListener = new MyOrdersListAdapter.IOrdersClickListeners() {

        // Opens the order detail screen for the tapped row and records the row and its page for
        // the return trip.
        @Override
        public void onSeeOrderButtonClickListener(int position) {
            Order row = mOrdersAdapter.getItem(position);
            mSelectedPosition = position;
            // Page is derived from the row position with 15 items per page: position 14 gives page
            // 1, 15 gives page 2.
            mCurrentPage = position / 15 + 1;
            final Bundle bundle = new Bundle();
            bundle.putString("order_number", row.getOrderNumber());
            // Voucher fields are passed only when the row has a non-zero amount or a non-empty
            // message.
            if (row.getVoucherAmount() != 0)
                bundle.putString("voucher_amount", CurrencyFormatter.formatCurrency(row.getVoucherAmount()));
            if (row.getVoucherMessage() != null && !row.getVoucherMessage().isEmpty())
                bundle.putString("voucher_message", row.getVoucherMessage());

            ScreenManager.newScreen(FragmentType.MY_ORDERS_DETAIL).addToBackstack().setParameters(bundle).setParent(FragmentType.MY_ORDERS_LIST)
                    .show(getBaseActivity());
        }

        @Override
        public void onActionButtonClickListener(int position, int actionPosition) {

            OrderHistoric row = mOrdersAdapter.getItem(position);
            // actionPosition indexes the row's action list, so it must be within the range the
            // adapter offered.
            OrderAction actionObj = row.getOrderActions().get(actionPosition);
            mSelectedPosition = position;
            // The same 15-per-page rule as the detail click; a refresh after the action reloads
            // this page.
            mCurrentPage = position / 15 + 1;
            switch (actionObj.getActionType()) {

                case BaseAction.ACTION_TYPE_CONTACT_SELLER:
                    Log.d(TAG, "---- ACTION_TYPE_CONTACT_SELLER -----");
                    mCurrentOrder = row;
                    createMessageDialog();
                    break;

                case BaseAction.ACTION_TYPE_FORM:
                    Log.d(TAG, "---- ACTION_TYPE_FORM -----");

                    // Within form actions only the review and confirm-dispatch ids do anything;
                    // any other form action id is ignored.
                    if ("Reviewed_seller".equals(actionObj.getActionId())) {
                        Log.d(TAG, "---- ACTION_TYPE_FORM - REVIEW ORDER -----");
                        // Flags the review flow before fetching details, so an empty list response
                        // meanwhile does not close this screen.
                        mExecutingReview = true;
                        getOrderDetails(row.getOrderNumber());

                    } else if ("ConfirmDispatch_seller".equals(actionObj.getActionId())) {
                        Log.d(TAG, "---- ACTION_TYPE_FORM - CONFIRM DISPATCH -----");
                        mCurrentDialogAction = actionObj;
                        Bundle bundle = new Bundle();
                        bundle.putString("url", actionObj.getActionUrl());
                        // The fetched form returns as GET_FORM_EVENT, which builds and shows the
                        // form dialog for this action.
                        RequestManager.newRequest(new GetFormRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
                    }

                    break;

                case BaseAction.ACTION_TYPE_CARRIER_ACTION:

                    // Stored for the dialog title and for the form-send path taken after the
                    // spinner dialog.
                    mCurrentDialogAction = actionObj;
                    Bundle getActionBundle = new Bundle();
                    getActionBundle.putString("url", actionObj.getActionUrl());

                    RequestManager.newRequest(new GetActionRequest()).setParameters(getActionBundle).setCallback(mResponseCallback).execute();

                    break;

                case BaseAction.ACTION_TYPE_IMPLICIT:
                    Log.d(TAG, "---- ACTION_TYPE_IMPLICIT -----");
                    mCurrentOrder = row;
                    Bundle implicitActionBundle = new Bundle();
                    // Confirming a delivery or a pickup asks for the review flow to follow the
                    // executed action.
                    if (actionObj.getActionId().equals("ConfirmDelivery_buyer") || actionObj.getActionId().equals("ConfirmPickup_buyer")) {
                        implicitActionBundle.putBoolean("execute_review", true);
                    }
                    implicitActionBundle.putString("url", actionObj.getActionUrl());

                    RequestManager.newRequest(new ExecuteOrderActionRequest()).setParameters(implicitActionBundle).setCallback(mResponseCallback).execute();

                    break;

                case BaseAction.ACTION_TYPE_POPUP:
                    Log.d(TAG, "---- ACTION_TYPE_POPUP -----");

                    mCurrentDialogAction = actionObj;

                    // The dataset dialog loads its choices from the action's dataset url; the
                    // chosen item's id is put into the action url in mGenericDialogListener.
                    mDialog = DialogGenericFragment.newInstance(actionObj.getActionLabel(), getString(R.string.STRING_OK),
                            getString(R.string.STRING_CANCEL), R.layout.dialog_dataset_layout, null, mGenericDialogListener,
                            1, DialogGenericFragment.DialogType.DIALOG_DATASET, null, actionObj.getActionDatasetUrl());

                    mDialog.setTargetFragment(MyOrdersListFragment.this, 1);

                    if (isFragmentUIActive()) {
                        mDialog.show(getFragmentManager(), null);
                    }

                    break;
                case BaseAction.ACTION_CONFIRM_ACTION:
                    Log.d(TAG, "---- ACTION_CONFIRM_ACTION -----");

                    mCurrentDialogAction = actionObj;
                    // A two-button text dialog showing the action message; confirming runs the
                    // action url through the DIALOG_TEXT_TWO_BUTTONS branch.
                    mDialog = DialogGenericFragment.newInstance(actionObj.getActionLabel(), getString(R.string.STRING_OK),
                            getString(R.string.STRING_CANCEL), R.layout.dialog_layout_text_only, null, mGenericDialogListener,
                            1, DialogGenericFragment.DialogType.DIALOG_TEXT_TWO_BUTTONS, null, actionObj.getActionMessage());

                    mDialog.setTargetFragment(MyOrdersListFragment.this, 1);
                    if (isFragmentUIActive()) {
                        mDialog.show(getFragmentManager(), null);
                    }
                    break;

                case BaseAction.ACTION_TYPE_VALIDATION:
                    Log.d(TAG, "---- ACTION_TYPE_VALIDATION -----");
                    // Opens the purchase validation screen with the row's order number and id and
                    // a back button.
                    Bundle bundle = new Bundle();
                    bundle.putString("order", row.getOrderNumber());
                    bundle.putString("order_id", row.getOrderId());
                    bundle.putBoolean("show_back", true);
                    ScreenManager.newScreen(FragmentType.VALIDATE_PURCHASE).setParameters(bundle).show(getBaseActivity());
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Keys for the instance-state bundle, shared by onSaveInstanceState and onCreateView.
     */
    private static final String BUNDLE_LIST_STATE = "list_state";
    private static final String BUNDLE_LIST_ORDERS_DATA = "list_data";
    private static final String BUNDLE_LIST_ORDERS_DATA_GROUP = "list_data_order_group";
    private static final String BUNDLE_LIST_CURRENT_PAGE = "current_page";
    private static final String BUNDLE_LIST_LAST_PAGE_REQUESTED = "last_page_Requested";
    private static final String BUNDLE_LIST_CURRENT_POSITION = "current_position";
    private static final String BUNDLE_RANGE_PAGES = "range_pages";
    private static final String BUNDLE_TOTAL_PRODUCTS = "total_products";
    private static final String BUNDLE_REFRESH = "refresh";

    /**
     * There are three cases: nothing loaded means fetch page 1; restored data without an adapter
     * means rebuild it; an existing adapter detached from the view means reattach it. The refresh
     * flag reloads the current page on top of the last two.
     */
    private void setListData() {
        if (mOrdersGroup == null || mOrdersGroup.isEmpty()) {
            mIsLoadingMore = false;
            mPageNumber = 1;
            getOrders(mPageNumber);
        } else if (mOrdersAdapter == null && !mOrdersGroup.isEmpty()) {
            setOrdersAdapter(mRestoredOrders != null ? mRestoredOrders : mOrdersGroup.get(0).getOrders());
            if (mSelectedPosition <= 0) {
                getBaseActivity().hideLoading();
            }
        } else if (null == mOrdersList.getAdapter() && !mRefresh) {
            mOrdersList.setAdapter(mOrdersAdapter);
            if (mSelectedPosition <= 0) {
                getBaseActivity().hideLoading();
            }
        }

        // A refresh shows the success message and reloads the current page; the response path then
        // merges it in place.
        if (mRefresh) {
            refresh(true);
            getOrders(mCurrentPage);
        }
    }

    private void setListLayout() {
        if (mListState != null) {
            // A saved scroll state is applied only to an existing layout manager; when there is
            // none, a new one is installed with no restore.
            if (mOrdersList != null && mOrdersList.getLayoutManager() != null) {
                mOrdersList.getLayoutManager().onRestoreInstanceState(mListState);
            } else {
                mOrdersList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
            }
        } else {
            mOrdersList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        }
    }

    private void goToPosition() {
        // Runs after the next layout pass, once the adapter's rows exist; position 0 needs no
        // scroll.
        if (mSelectedPosition > 0) {
            mOrdersList.post(new Runnable() {

                @Override
                public void run() {
                    // A saved position equal to the item count is one past the last row, so it is
                    // moved back by one before scrolling.
                    if (mOrdersList.getAdapter() != null && mSelectedPosition == mOrdersList.getAdapter().getItemCount()) {
                        mSelectedPosition = mSelectedPosition - 1;
                    }
                    mOrdersList.scrollToPosition(mSelectedPosition);
                    getBaseActivity().hideLoading();
                }
            });
        }
    }

    /**
     * Requests the details of the given order.
     */
    private void getOrderDetails(String orderNr) {
        // The details come back as GET_CUSTOMER_ORDER_DETAIL_EVENT, which opens the rating screen.
        getBaseActivity().showLoading(false);
        // Proceed with right order.
        final Bundle bundle = new Bundle();
        bundle.putString("order_nr", orderNr);

        RequestManager.newRequest(new CustomerOrderDetailRequest()).setParameters(bundle).setCallback(mResponseCallback).execute();
    }

    /**
     * Creates the orders list adapter, or updates it with the given orders
     */
    private void setOrdersAdapter(ArrayList<OrderHistoric> orderHistoric) {
        // The first call builds the adapter and attaches it to the list; later calls change its
        // data.
        if (mOrdersAdapter == null) {

            mOrdersAdapter = new MyOrdersListAdapter.Builder(getBaseActivity()).withBottomLoading(true).withDataset(orderHistoric)
                    .withOrderClickListeners(mOrdersClickListener).build();

            // The bottom loading row is left out when the last page is already known, for example
            // after a restore with mPageNumber -1.
            if (mPageNumber == -1) {
                mOrdersAdapter = new MyOrdersListAdapter.Builder(getBaseActivity()).withBottomLoading(false).withDataset(orderHistoric)
                        .withOrderClickListeners(mOrdersClickListener).build();
            } else {
                mOrdersAdapter = new MyOrdersListAdapter.Builder(getBaseActivity()).withBottomLoading(true).withDataset(orderHistoric)
                        .withOrderClickListeners(mOrdersClickListener).build();
            }

            mOrdersList.setAdapter(mOrdersAdapter);

        } else {
            // Existing rows are cleared when page 1 is loaded again or when a refresh passes in
            // the whole merged list; otherwise the new page is appended.
            if ((mPageNumber == 1 && mOrdersAdapter.getItemCount() > 0) || mRefresh) {
                mOrdersAdapter.clearOrders();
            }
            mOrdersAdapter.addOrdersData(orderHistoric);
            mOrdersAdapter.notifyDataSetChanged();
            // A refresh reattaches the adapter, which makes the list rebind all of its rows.
            if (mRefresh) {
                mOrdersList.setAdapter(mOrdersAdapter);
            }
        }
    }

    /**
     * Tracks the contact and opens the ask seller screen, or the login screen when not logged in
     */
    private void createMessageDialog() {

        // A logged-in user is tracked and sent to the ask seller screen; otherwise the login
        // screen opens with the current order attached.
        if (CustomApplication.INSTANCE.isLoggedIn()) {

            Bundle bundle = new Bundle();
            getResources();
            bundle.putString("category", "ContactBuyer");
            if (CustomApplication.CUSTOMER != null) {
                bundle.putString("action", CustomApplication.CUSTOMER.getIdAsString());
            }
            if (mCurrentOrder != null) {
                if (null != mCurrentOrder.getBuyerName()) {
                    bundle.putString("label", mCurrentOrder.getProductSku());
                }
            }
            if (mCurrentOrder != null) {
                bundle.putString("label", mCurrentOrder.getProductSku());
                bundle.putString("transaction_sku", mCurrentOrder.getProductSku());
            }

            TrackingManager.trackEvent(TrackingManager.TrackingEvent.CONTACT_SELLER, bundle);

            // The ask seller screen opens only when the order has a buyer name, which becomes the
            // counterpart name on that screen.
            if (mCurrentOrder != null) {
                if (null != mCurrentOrder.getBuyerName()) {
                    Bundle bundleData = new Bundle();
                    bundleData.putBoolean("next_step", true);
                    bundleData.putString("MessageForm[type]", "ask_about_order");
                    bundleData.putString("ask_seller_seller_name", mCurrentOrder.getBuyerName());
                    bundleData.putString("ask_seller_sku", mCurrentOrder.getProductSku());
                    bundleData.putString("ask_seller_order_nr", mCurrentOrder.getOrderNumber());
                    bundleData.putString("ask_seller_product_name", mCurrentOrder.getProductName());
                    bundleData.putString("ask_seller_product_image", mCurrentOrder.getProductImage());
                    bundleData.putBoolean("came_from_my_sales", true);

                    ScreenManager.newScreen(FragmentType.ASK_SELLER).setParent(FragmentType.MY_SALES).setParameters(bundleData)
                            .show(getBaseActivity());
                }
            }
        } else {
            Bundle params = new Bundle();
            params.putBoolean("next_step", true);
            params.putParcelable("response", mCurrentOrder);

            ScreenManager.newScreen(FragmentType.LOGIN).setParent(FragmentType.MY_SALES).setParameters(params).show(getBaseActivity());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the pending flag, so a request still in flight when paused cannot block loading
        // after resume.
        mIsLoadingMore = false;

    }

    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            super.onScrollStateChanged(recyclerView, scrollState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            int totalItemCount = layoutManager.getItemCount();
            // Needs the LinearLayoutManager that setListLayout installs;
            // findLastVisibleItemPosition is not on the base type.
            int lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();

            // Load the next page when close to the end of the list
            if (lastVisibleItemPosition > (totalItemCount - 5) && mOrdersGroup != null && !mOrdersGroup.isEmpty()) {
                // -1 means the last page has arrived, so nothing more is requested.
                if (mPageNumber != -1) {
                    if (!mIsLoadingMore
                            && mOrdersGroup.get(0).getOrderGroupTotalOrders() > mOrdersGroup.get(0).getOrders().size()) {
                        int pageNumber = mPageNumber;
                        getOrders(pageNumber);
                    }
                }
            }
        }
    };

    /**
     * Fills the page range with the cumulative number of items at the end of each page
     */
    private void fillPagesRange(int pageSize, int totalNumbers) {
        int i = 0;
        int newPageNumber = 1;
        int currentValue = 0;
        if (mPageRange != null && !mPageRange.isEmpty()) {
            mPageRange.clear();
        }

        // Page count rounded up; 40 orders at 15 per page gives 3 pages.
        int numPages = (int) Math.ceil((double) totalNumbers / (double) pageSize);

        if (numPages > 0) {
            if (numPages > 0) {
                // Every page but the last adds a full page to the running count. The last entry
                // works out to the total itself: for 40 orders, (40 - 30) + 2 * 15 = 40, giving
                // 15, 30, 40.
                for (i = newPageNumber; i <= numPages; i++) {
                    if (numPages == i) {
                        currentValue = (totalNumbers - currentValue) + ((numPages - 1) * pageSize);
                        mPageRange.add(Integer.valueOf(currentValue));
                    } else {
                        currentValue += pageSize;
                        mPageRange.add((Integer.valueOf(currentValue)));
                    }
                }
            } else {
                mPageRange.add((Integer.valueOf(totalNumbers)));
            }
        }
    }

    /**
     * Returns the first and last item positions of the given page
     */
    private int[] getPageRange(int page) {
        // Page numbers start at 1 and anything below is treated as page 1. With bounds 15, 30, 40,
        // page 1 gives 0 and 15 and page 2 gives 16 and 30.
        int index = page - 1;
        int[] pageRangeLimits = new int[2];
        if (index < 0) {
            index = 0;
        }
        if (index == 0) {
            pageRangeLimits[0] = 0;
            pageRangeLimits[1] = mPageRange.get(index);
        } else {
            pageRangeLimits[0] = mPageRange.get(index - 1) + 1;
            pageRangeLimits[1] = mPageRange.get(index);
        }
        return pageRangeLimits;
    }

    /**
     * Replaces the items of the given page range in the dataset with the new items
     */
    private static ArrayList<?> updateItemsPerPageRange(ArrayList<?> dataset, ArrayList<?> subList, int[] pageLimits, boolean isItemSold) {
        // Builds a new list in which the given page's rows are replaced by subList, leaving the
        // rows before and after in place.
        List merged = new ArrayList();
        if (dataset != null && !dataset.isEmpty()) {
            // First page: the new rows come first, then the old rows from the page end onward.
            // With limits 0 and 15 and 40 old rows, that is old rows 15 to 39, or 16 to 39 when an
            // order dropped out.
            if (pageLimits[0] == 0) {
                merged.addAll(subList);
                if (pageLimits[1] < dataset.size()) {
                    if (isItemSold) {
                        if (pageLimits[1] + 1 < dataset.size()) {
                            merged.addAll(dataset.subList(pageLimits[1] + 1, dataset.size()));
                        }
                    } else {
                        merged.addAll(dataset.subList(pageLimits[1], dataset.size()));
                    }
                }
            } else {
                // Later pages keep the old rows before the page: with limits 16 and 30 this is old
                // rows 0 to 14.
                List<?> itemsBeforePage = dataset.subList(0, pageLimits[0] - 1);

                // When the page ends exactly at the old list size there is no tail to keep.
                if (pageLimits[1] == dataset.size()) {
                    merged.addAll(itemsBeforePage);
                    merged.addAll(subList);
                } else {
                    merged.addAll(itemsBeforePage);
                    merged.addAll(subList);
                    if (isItemSold) {
                        if (pageLimits[1] + 1 < dataset.size()) {
                            merged.addAll(dataset.subList(pageLimits[1] + 1, dataset.size()));
                        }
                    } else {
                        merged.addAll(dataset.subList(pageLimits[1], dataset.size()));
                    }
                }
            }
        }
        // An empty or null dataset leaves the merged list empty, so the result is a new list in
        // every case.
        return new ArrayList<>(merged);
    }
}

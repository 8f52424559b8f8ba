/*
 * Lists the orders in an OrdersHistoricGroup, passed as an argument, in a RecyclerView where each
 * order offers actions. When the user picks an action, the order is removed from the group by its
 * position. Depending on the action type, the action URL may first be sent with
 * ExecuteOrderActionRequest, and then the order details are fetched. When the details arrive,
 * mToRate decides whether the rating screen or the error screen opens. mCurrentOrder,
 * mCurrentOrderAction and mToRate are set in the click handler and read when the reply comes back.
 * If no group is passed, GetCustomerPDARequest is sent instead; an empty group shows a thank-you
 * message and closes the screen.
 */
package pt.rocket.view.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerOrderDetailRequest;
import pt.rocket.framework.requests.ExecuteOrderActionRequest;
import pt.rocket.framework.requests.GetCustomerPDARequest;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.R;
import pt.rocket.view.adapters.PDAOrdersListRecyclerViewAdapter;
import pt.rocket.view.components.PDAOrderItem;
import pt.rocket.view.objects.BaseAction;
import pt.rocket.view.objects.Order;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoricDetail;
import pt.rocket.view.objects.OrdersHistoricGroup;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.SpacesItemDecoration;
import pt.rocket.view.utils.tracking.TrackingManager;

/**
 * Fragment that lists the PDA order actions
 */
public class PDAActionsFragment extends BaseFragment implements PDAOrderItem.IActionCommunicator {

    /**
     * Argument key under which an OrdersHistoricGroup parcelable is expected.
     */
    public static String ORDER_GROUP = "order_group";

    private RecyclerView mPDAActionsList;
    private PDAOrdersListRecyclerViewAdapter mAdapter;

    private OrdersHistoricGroup mOrdersGroup;

    /**
     * Set when an action is picked and passed to the error screen.
     */
    private OrderAction mCurrentOrderAction;

    /**
     * Order whose action was picked; its number is used for the detail request and its SKUs for
     * the rating screen.
     */
    private Order mCurrentOrder;
    /**
     * Picks the screen shown after the order details arrive: true opens the rating screen, false
     * opens the error screen.
     */
    private boolean mToRate;

    @Override
    public FragmentType getFragmentType() {
        return FragmentType.PDA_ORDER_ACTIONS;
    }

    @Override
    public void initalizeFragment() {
        super.initalizeFragment();
    }

    @Override
    public Bundle prepareFragment(Bundle bundle) {
        return bundle;
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.pda_actions_fragment_layout, null, false);

        getBaseActivity().setTitle(R.string.STRING_PROCESS_ORDERS);
        setBackButtonEnabled(true);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // handle argument bundle
            if (bundle.containsKey(ORDER_GROUP)) {
                // Read here so that onViewCreated can decide between showing this group and
                // requesting one.
                mOrdersGroup = bundle.getParcelable(ORDER_GROUP);
            }
        }


        mPDAActionsList = (RecyclerView) rootView.findViewById(R.id.pda_actions_list);

        mPDAActionsList.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        mPDAActionsList.addItemDecoration(new SpacesItemDecoration(6));


        return rootView;

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a group from the arguments, the customer's PDA data is requested from the
        // server.
        if (mOrdersGroup == null) {
            callPDAOrderActions();
        } else {
            // An empty order list means no orders remain, so the user is thanked and the screen is
            // closed.
            if (!mOrdersGroup.getOrders().isEmpty()) {
                mAdapter = new PDAOrdersListRecyclerViewAdapter.Builder(getBaseActivity()).withDataset(mOrdersGroup.getOrders())
                        .withOrderActionListener(this)
                        .build();
                mPDAActionsList.setAdapter(mAdapter);
            } else {
                getBaseActivity().displayInformationMessage(getString(R.string.STRING_THANK_YOU_FOR_FEEDBACK), false);
                getBaseActivity().onBackPressed();
            }

        }
    }

    private void showPdaErrorActionFragment(OrderHistoricDetail item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PDAErrorScreenFragment.CURRENT_ORDER, mCurrentOrder);
        bundle.putString(PDAErrorScreenFragment.MULTIPLE_PRODUCT_ORDER, mOrdersGroup.getMultiImage());
        // The detail is added only when the response carried one.
        if (item != null) {
            bundle.putParcelable(PDAErrorScreenFragment.CURRENT_ORDER_DETAIL, item);
        }
        bundle.putParcelable(PDAErrorScreenFragment.CURRENT_ORDER_ACTION, mCurrentOrderAction);

        ScreenManager.newScreen(FragmentType.PDA_ERROR_SCREEN)
            .setParameters(bundle)
            .show(getBaseActivity());
    }

    private void showFeedbackScreen(OrderHistoricDetail item) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("order", item);
        // Needs mCurrentOrder, which is set only in onActionSelectedClickListener before the
        // detail request is sent.
        bundle.putStringArrayList("skus_list", mCurrentOrder.getProductSkus());
        ScreenManager.newScreen(FragmentType.PDA_RATING_ACTIONS)
            .setParameters(bundle)
            .show(getBaseActivity());
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

        EventType eventType = request.getEventType();

        switch (eventType) {
            case GET_CUSTOMER_ORDER_DETAIL_EVENT:

                CustomerOrderDetailRequest customerOrderDetailRequest = (CustomerOrderDetailRequest)request;
                OrderHistoricDetail response = customerOrderDetailRequest.getResponse();

                TrackingManager.trackEvent(TrackingManager.TrackingEvent.PDA, new Bundle());

                if(mToRate){
                    showFeedbackScreen(response);
                } else {
                    showPdaErrorActionFragment(response);

                }
                break;
            case EXECUTE_ORDER_ACTION:

                // After the action runs, the same order's details are fetched; mToRate keeps the
                // value set when the action was picked.
                getOrderDetails(mCurrentOrder.getOrderNumber());
                break;
            case GET_CUSTOMER_PDA_ORDERS:
                // The customer's group, requested when none was passed, is kept and listed
                getBaseActivity().hideLoading();
                mOrdersGroup = ((GetCustomerPDARequest) request).getResponse();
                mAdapter = new PDAOrdersListRecyclerViewAdapter.Builder(getBaseActivity()).withDataset(mOrdersGroup.getOrders())
                        .withOrderActionListener(this)
                        .build();
                mPDAActionsList.setAdapter(mAdapter);
                break;

            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see pt.rocket.view.fragments.BaseFragment#onErrorEvent(pt.rocket.framework.requests.BaseRequest)
     */
    @Override
    protected boolean onErrorEvent(BaseRequest request) {

        Bundle errorBundle = request.getResponseBundle();
        // The loading indicator is hidden only when handleErrorResponse returns true.
        if (getBaseActivity().handleErrorResponse(errorBundle)) {

            getBaseActivity().hideLoading();

        }

        return true;
    }

    private void callPDAOrderActions() {
        getBaseActivity().showLoading();
        RequestManager.newRequest(new GetCustomerPDARequest()).setCallback(mResponseCallback).execute();
    }

    private void getOrderDetails(String orderNumber) {
        getBaseActivity().showLoading(false);
        Bundle bundle = new Bundle();
        bundle.putString("order_nr", orderNumber);

        RequestManager.newRequest(new CustomerOrderDetailRequest()).setParameters(bundle).setCallback(mResponseCallback)
                .execute();
    }

    @Override
    public void onActionSelectedClickListener(OrderAction orderAction, int position) {
        // Uses the adapter position to pick the order; an empty group returns before any state
        // changes.
        if (!mOrdersGroup.getOrders().isEmpty()) {
            mCurrentOrder = (Order) mOrdersGroup.getOrders().get(position);
        } else {
            return;
        }
        mCurrentOrderAction = orderAction;
        switch (orderAction.getActionType()) {
            case BaseAction.ACTION_TYPE_IMPLICIT:
                Log.d(TAG, "---- ACTION_TYPE_IMPLICIT -----");
                Bundle bundle = new Bundle();
                // Set before the URL check, so it is already true even when an empty URL stops
                // this branch.
                mToRate = true;
                bundle.putString("url", orderAction.getActionUrl());

                // go on only with a usable action url
                if (orderAction.getActionUrl() != null && !orderAction.getActionUrl().isEmpty()) {
                    if (orderAction.getActionUrl() != null && !orderAction.getActionUrl().isEmpty() && !"false"
                            .equalsIgnoreCase(orderAction.getActionId())) {

                        // The order is removed by position, so the position must still match the
                        // group's order list.
                        mOrdersGroup.getOrders().remove(position);
                        // A trigger flag that is true or null runs the action URL first and then
                        // fetches details; false skips the request and goes to the error screen
                        // through the detail fetch.
                        if (orderAction.getTriggerAction() != null && orderAction.getTriggerAction() ||

                                orderAction.getTriggerAction() == null) {
                            RequestManager.newRequest(new ExecuteOrderActionRequest()).setParameters(bundle)
                                    .setCallback(mResponseCallback)
                                    .execute();
                        } else {
                            mToRate = false;
                            getOrderDetails(mCurrentOrder.getOrderNumber());
                        }

                    }
                }

                break;
            // Fetches details to open the error screen; the order is removed only after the
            // request has started.
            case BaseAction.ACTION_TYPE_POPUP:
                mToRate = false;
                getOrderDetails(mCurrentOrder.getOrderNumber());

                // call getOrderDetails and goToPDAErrorActionsFragment
                mOrdersGroup.getOrders().remove(position);

                break;
            // Same as the case above, but the details lead to the rating screen because mToRate is
            // true.
            case BaseAction.ACTION_TYPE_RATE:
                mToRate = true;
                getOrderDetails(mCurrentOrder.getOrderNumber());
                mOrdersGroup.getOrders().remove(position);

                break;

            default:
                break;
        }
    }

}

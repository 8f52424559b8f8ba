/*
 * Builds the orders dashboard in either sales or purchases mode, chosen once in onCreate from the
 * "type" argument, and fetches the order groups again on every resume. getOrdersData sends the
 * request for the current mode. onSuccessEvent stores the groups in mOrdersGroup, copies the
 * pending totals to the global customer and hands the list to setInfoOnButtons, which lays out
 * full-width and paired buttons in mOrdersContainer. Each button carries its group key as its view
 * tag, and mOnClickListener resolves that key against mOrdersGroup to open a filtered list or, on
 * the sales page, product creation. A null or empty response shows the empty-state view instead.
 */
package pt.rocket.view.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import pt.rocket.framework.RequestManager;
import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.framework.requests.CustomerOrdersPurchasesRequest;
import pt.rocket.framework.requests.CustomerOrdersRequest;
import pt.rocket.framework.requests.CustomerOrdersSalesRequest;
import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.components.DialogGenericFragment;
import pt.rocket.view.objects.OrdersHistoricGroup;
import pt.rocket.view.utils.ActionBarMenuItem;
import pt.rocket.view.utils.ScreenManager;
import pt.rocket.view.utils.tracking.TrackingManager;

public class MyOrdersDashboardFragment extends BaseFragment{
    private ViewGroup mOrdersContainer;
    private View mNoOrdersView;
    /**
     * Stays false (purchases) unless the arguments say "seller". It selects the title, the request
     * class, the tracking name, the empty-state texts and the click targets.
     */
    private Boolean mIsSalesPage = false;
    /**
     * The last groups received. setInfoOnButtons may sort this list in place, and
     * getTitleByGroupKey searches it when a button is tapped.
     */
    private ArrayList<OrdersHistoricGroup> mOrdersGroup;

    public MyOrdersDashboardFragment() {
        super(R.string.STRING_NAV_SALES_LABEL, EnumSet.of(ActionBarMenuItem.CART), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            if (args.containsKey("type")) {
                // Only "seller" turns on sales mode. Any other value, or a missing "type" key,
                // keeps the default purchases mode.
                if (args.get("type").equals("seller")) {
                    mIsSalesPage = true;
                }else if (args.get("type").equals("buyer")) {
                    mIsSalesPage = false;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View content = inflater.inflate(R.layout.my_orders_dashboard_layout_default, container, false); // do not attach to root

        mOrdersContainer = (ViewGroup) content.findViewById(R.id.orders_dashboard_container);
        mNoOrdersView = content.findViewById(R.id.no_orders_container);

        return content;
    }


    @Override
    public View getExtraToolBarContainer() {
        return super.getExtraToolBarContainer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking, title and the data request all run on every resume, so coming back from an
        // order list reloads the counts.
        trackScreen();
        getBaseActivity().setTitle(mIsSalesPage ? R.string.STRING_NAV_SALES_LABEL : R
                .string.STRING_NAV_PURCHASES_LABEL);
        // get data
        getOrdersData();
    }

    @Override
    protected void onSuccessEvent(BaseRequest request) {

        switch (request.getEventType()) {
            case GET_CUSTOMER_PURCHASES_ORDERS_EVENT: {
                // Both event cases do the same work. The pending totals are read from the first
                // group before setInfoOnButtons can reorder the list.
                mOrdersGroup = (ArrayList) ((CustomerOrdersRequest) request).getResponse();
                // Loading is hidden on both branches, whether the result is the empty view or the
                // buttons.
                if (null == mOrdersGroup || mOrdersGroup.isEmpty()) {
                    setNoOrdersScreen();
                } else {
                    CustomApplication.CUSTOMER.setTotalPendingPurchases(mOrdersGroup.get(0).getTotalPendingPurchases());
                    CustomApplication.CUSTOMER.setTotalPendingSales(mOrdersGroup.get(0).getTotalPendingSales());
                    setInfoOnButtons(mOrdersGroup);
                }
                getBaseActivity().hideLoading();
                break;
            }
            case GET_CUSTOMER_SALES_ORDERS_EVENT: {
                mOrdersGroup = (ArrayList) ((CustomerOrdersRequest) request).getResponse();
                if (null == mOrdersGroup || mOrdersGroup.isEmpty()) {
                    setNoOrdersScreen();
                } else {
                    CustomApplication.CUSTOMER.setTotalPendingPurchases(mOrdersGroup.get(0).getTotalPendingPurchases());
                    CustomApplication.CUSTOMER.setTotalPendingSales(mOrdersGroup.get(0).getTotalPendingSales());
                    setInfoOnButtons(mOrdersGroup);
                }
                getBaseActivity().hideLoading();
                break;
            }
        }
    }

    @Override
    protected boolean onErrorEvent(BaseRequest request) {
        // When the activity handles the error itself, this returns without hiding loading.
        // Otherwise both order events show the generic error view. The error is always reported as
        // consumed.
        if (getBaseActivity().handleErrorResponse(request.getResponseBundle())) {
            return true;
        }

        switch (request.getEventType()) {
            case GET_CUSTOMER_PURCHASES_ORDERS_EVENT:
            case GET_CUSTOMER_SALES_ORDERS_EVENT: {
                getBaseActivity().showGenericErrorView();
                getBaseActivity().hideLoading();
                break;
            }
        }
        return true;
    }

    private void getOrdersData() {
        getBaseActivity().showLoading();
        Bundle requestBundle = new Bundle();
        // The mode picks both the "type" parameter and the request class. The response comes back
        // through the mResponseCallback inherited from the base fragment.
        requestBundle.putString("type", mIsSalesPage?"seller":"buyer");
        BaseRequest request = mIsSalesPage ? new CustomerOrdersSalesRequest() : new CustomerOrdersPurchasesRequest();
        RequestManager.newRequest(request).setParameters(requestBundle).setRequestPriority(0).setCallback(mResponseCallback).execute();
    }

    private void setInfoOnButtons(ArrayList<OrdersHistoricGroup> aOrdersGroup) {
        LayoutInflater inflater = (LayoutInflater) getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Order indexes drive both sorting and the full-width rule only when hasDistinctNeighbourIndexes
        // passes. Otherwise the list order as received and plain positions are used.
        boolean sortByIndexWorks = hasDistinctNeighbourIndexes(aOrdersGroup);

        // sort only when the order indexes are usable
        if(sortByIndexWorks){
            Collections.sort(aOrdersGroup);
        }

        // The container is cleared first because every resume triggers a new load, and each load
        // rebuilds all the buttons.
        mOrdersContainer.removeAllViews();
        mNoOrdersView.setVisibility(View.GONE);
        mOrdersContainer.setVisibility(View.VISIBLE);

        for (int i = 0;  i < aOrdersGroup.size(); ++i) {

            int index = 0;
            if(sortByIndexWorks){
                index = aOrdersGroup.get(i).getOrderIndex();
            }else{
                index = i;
            }

            // Worked case: four sortable groups with indexes 1, 2, 3, 4. At i=0 (index 1) a
            // full-width button is added. At i=1 (index 2) it is paired with i=2, and the extra
            // ++i plus the loop step move to i=3. There index 4 is paired with null. When there
            // are two groups or fewer, every group gets a full-width button.
            if( (sortByIndexWorks && index == 1) || (!sortByIndexWorks && index == 0) || (aOrdersGroup.size() <= 2) ) {
                setDashboardFullButton(inflater, aOrdersGroup.get(i));
            } else {
                OrdersHistoricGroup firstGroup = aOrdersGroup.get(i);
                OrdersHistoricGroup secondGroup = null;
                if ((i+1) < aOrdersGroup.size()) {
                    secondGroup = aOrdersGroup.get(i+1);
                }
                setDashboardTwoButtons(inflater, firstGroup, secondGroup);
                // Skips the group that was just placed as the second button of the pair.
                ++i;
            }
        }

        // Sales mode only: a trailing slot for the seller certification button.
        // setDashboardFullButton adds it only when the country has certification active.
        if(mIsSalesPage) {
            setDashboardFullButton(inflater, null);
        }

    }

    /**
     * Fills a full-width button from a group. With a null group it builds the seller certification
     * button instead. If the group is null and certification is inactive, the inflated view is
     * never added.
     */
    private void setDashboardFullButton(LayoutInflater inflater, OrdersHistoricGroup orderGroup) {
        // inflate layout
        View button = inflater.inflate(R.layout.my_dashboard_full_button_layout_default, mOrdersContainer, false);
        if (null != orderGroup) {
            // set content
            button.setTag(orderGroup.getOrderGroupKey());
            ((CustomTextView)button.findViewById(R.id.my_dashboard_text)).setText(orderGroup.getOrderGroupLabel());
            ((CustomTextView)button.findViewById(R.id.my_dashboard_counter)).setText(String.valueOf(orderGroup.getOrderGroupTotalOrders()));

            // Only groups with orders get a click listener. A zero count gets the same fixed
            // counter color used for empty groups in the paired buttons. A group with index 1 and
            // orders gets a different counter color.
            if (0 < orderGroup.getOrderGroupTotalOrders()) {
                button.setOnClickListener(mOnClickListener);
                if(orderGroup.getOrderIndex() == 1){
                    ((CustomTextView)button.findViewById(R.id.my_dashboard_counter)).setTextColor(0xFFE31711);
                }
            } else {
                ((CustomTextView)button.findViewById(R.id.my_dashboard_counter)).setTextColor(0xFFBDBDBD);
            }
            button.setVisibility(View.VISIBLE);
            mOrdersContainer.addView(button);
        } else if(CustomApplication.INSTANCE.getCountry().isSellerCertificationActive()) {
            setSellerCertificationInfo(button);
            button.setVisibility(View.VISIBLE);
            mOrdersContainer.addView(button);
        }
    }

    private void setSellerCertificationInfo(View button) {
        // Certified takes precedence over trusted. When the seller is neither, the trusted icon is
        // shown tinted with positive_action_text_color, together with the untrusted label.
        boolean isSellerTrusted =  CustomApplication.CUSTOMER.getSeller().isTrusted();
        boolean isSellerCertified = CustomApplication.CUSTOMER.getSeller().isCertified();

        // The counter is hidden because this slot shows seller status, not an order count.
        button.findViewById(R.id.my_dashboard_counter).setVisibility(View.GONE);
        button.findViewById(R.id.my_dashboard_text).setVisibility(View.VISIBLE);

        if(isSellerCertified) {
            button.findViewById(R.id.certified_image).setVisibility(View.VISIBLE);
            ((CustomTextView) button.findViewById(R.id.my_dashboard_text)).setText(getString(R.string.STRING_PRODUCT_DETAILS_SELLER_CERTIFIED_LABEL));
        } else if(isSellerTrusted) {
            button.findViewById(R.id.trusted_image).setVisibility(View.VISIBLE);
            ((CustomTextView) button.findViewById(R.id.my_dashboard_text)).setText(getString(R.string.STRING_PRODUCT_DETAILS_SELLER_TRUSTED_LABEL));

        }

        if(!isSellerTrusted && !isSellerCertified) {
            button.findViewById(R.id.trusted_image).setVisibility(View.VISIBLE);
            ((ImageView) button.findViewById(R.id.trusted_image)).setColorFilter(ContextCompat.getColor(getContext(),R.color.positive_action_text_color));
            ((CustomTextView) button.findViewById(R.id.my_dashboard_text)).setText(getString(R.string.STRING_PRODUCT_DETAILS_SELLER_UNTRUSTED_LABEL));
        }

        // The tap opens the same trusted-seller dialog text whatever the seller's status is.
        button.setOnClickListener(mOnClickTrustedListener);

    }

    /**
     * Fills the children of the two-button layout by position. Children 0 and 1 come from the
     * groups, and child 2 is the sell-now button. When orderGroup2 is null only child 0 is filled,
     * and child 1 keeps its visibility from the layout.
     */
    private void setDashboardTwoButtons(LayoutInflater inflater, OrdersHistoricGroup orderGroup1, OrdersHistoricGroup orderGroup2) {
        ViewGroup groupLayout = (ViewGroup)inflater.inflate(R.layout.my_orders_dashboard_two_button_layout_default, mOrdersContainer, false);
        // // first
        if (null != orderGroup2) {
            final View btn1 = groupLayout.getChildAt(0);
            // set content
            btn1.setTag(orderGroup1.getOrderGroupKey());
            ((CustomTextView)btn1.findViewById(R.id.my_orders_text1)).setText(orderGroup1.getOrderGroupLabel());
            ((CustomTextView)btn1.findViewById(R.id.my_orders_counter1)).setText(String.valueOf(orderGroup1.getOrderGroupTotalOrders()));
            if (0 < orderGroup1.getOrderGroupTotalOrders()) {
                btn1.setOnClickListener(mOnClickListener);
            } else {
                ((CustomTextView)btn1.findViewById(R.id.my_orders_counter1)).setTextColor(0xFFBDBDBD);
            }

            btn1.setVisibility(View.VISIBLE);

            // // second
            final View btn2 = groupLayout.getChildAt(1);
            // set content
            btn2.setTag(orderGroup2.getOrderGroupKey());
            ((CustomTextView)btn2.findViewById(R.id.my_orders_text2)).setText(orderGroup2.getOrderGroupLabel());
            ((CustomTextView)btn2.findViewById(R.id.my_orders_counter2)).setText(String.valueOf(orderGroup2.getOrderGroupTotalOrders()));
            // Unlike the first slot, a second slot with orders also gets the highlight counter
            // color.
            if (0 < orderGroup2.getOrderGroupTotalOrders()) {
                ((CustomTextView)btn2.findViewById(R.id.my_orders_counter2)).setTextColor(0xFFE31711);
                btn2.setOnClickListener(mOnClickListener);
            } else {
                ((CustomTextView)btn2.findViewById(R.id.my_orders_counter2)).setTextColor(0xFFBDBDBD);
            }

            btn2.setVisibility(View.VISIBLE);
        } else {
            final View btn1 = groupLayout.getChildAt(0);
            // set content
            btn1.setTag(orderGroup1.getOrderGroupKey());
            ((CustomTextView)btn1.findViewById(R.id.my_orders_text1)).setText(orderGroup1.getOrderGroupLabel());
            ((CustomTextView)btn1.findViewById(R.id.my_orders_counter1)).setText(String.valueOf(orderGroup1.getOrderGroupTotalOrders()));
            if (0 < orderGroup1.getOrderGroupTotalOrders()) {
                btn1.setOnClickListener(mOnClickListener);
            } else {
                ((CustomTextView)btn1.findViewById(R.id.my_orders_counter1)).setTextColor(0xFFBDBDBD);
            }

            btn1.setVisibility(View.VISIBLE);
        }

        // sell now button
        final View btn3 = groupLayout.getChildAt(2);
        // Sell-now is set up only when the layout inflates it hidden. It gets no tag, so
        // mOnClickListener reads a null key, and that null key leads to product creation on
        // either page.
        if (btn3.getVisibility() != View.VISIBLE) {
                // set content
            ((CustomTextView)btn3.findViewById(R.id.my_orders_text3)).setText(getResources().getString(R.string.STRING_SELL_NOW));
            btn3.setOnClickListener(mOnClickListener);
            btn3.setVisibility(View.VISIBLE);
        }

        mOrdersContainer.addView(groupLayout);

    }

    /**
     * Returns true when no two neighbouring groups share an order index. The first group only
     * seeds before; each later group fails if its index equals the previous one. Examples: indexes
     * 1,2,3 give true; 1,2,2 fail at i=2; an empty or single-element list gives true.
     */
    private static boolean hasDistinctNeighbourIndexes(ArrayList<OrdersHistoricGroup> groups) {

        boolean indexesDistinct = true;
        int before = 1;
        for (int i=0; i<groups.size();i++) {
            if( !(i>0 && groups.get(i).getOrderIndex() == before) ) {
                before = groups.get(i).getOrderIndex();
            }
            else {
                indexesDistinct = false;
                break;
            }
        }

        return indexesDistinct;
    }

    private void setNoOrdersScreen() {
        // The button container is hidden and the empty view shows the texts for the current mode.
        mOrdersContainer.setVisibility(View.GONE);
        ((CustomTextView)mNoOrdersView.findViewById(R.id.myorders_empty_text))
                .setText(mIsSalesPage ? getString(R.string.STRING_NO_SALES) : getString(R.string.STRING_MYPURCHASE_NO_PURCHASES));
        ((CustomTextView)mNoOrdersView.findViewById(R.id.myorders_empty_text))
                .setText(mIsSalesPage ? getString(R.string.STRING_NO_SALES_2) : getString(R.string.STRING_MYPURCHASE_NO_PURCHASES_2));
        mNoOrdersView.setVisibility(View.VISIBLE);
    }

    private void trackScreen() {
        Bundle data = new Bundle();

        // The screen name depends on the mode, while both modes share the ORDER_DASHBOARD tracking
        // screen.
        data.putString("screen_name", mIsSalesPage? getString(R.string.gtm_sales_dashboard): getString(R.string.gtm_purchases_dashboard));

        TrackingManager.trackScreen(TrackingManager.TrackingScreen.ORDER_DASHBOARD, data);
    }

    final View.OnClickListener mOnClickTrustedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DialogGenericFragment dialogFragment = DialogGenericFragment.newInstance("", "Close", getString(R.string.STRING_PRODUCT_DETAILS_SELLER_TRUSTED_DIALOG_TEXT),
                    null, DialogGenericFragment.DialogType.DIALOG_TEXT);
            dialogFragment.show(getFragmentManager(), "");
        }
    };

    final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((LayoutInflater) getBaseActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.my_orders_dashboard_two_button_layout_default, mOrdersContainer, false);
            // The tag is the group key set when the button was built; the sell-now button has
            // none.
            String group_key = (String) v.getTag();

            Bundle data = new Bundle();

            // The untagged sell-now button, or in sales mode a key with no matching group, opens
            // product creation with an empty bundle, parented to MY_SALES.
            if (null == group_key || (mIsSalesPage && getTitleByGroupKey(group_key) == null)) {

                ScreenManager.newScreen(FragmentType.CREATE_PRODUCT).setParent(FragmentType.MY_SALES).setParameters(data).addToBackstack().show(getBaseActivity());

            } else {
                // Otherwise the order list opens filtered by the key and titled with the group
                // label. Its parent screen depends on the mode.
                data.putString("type", mIsSalesPage?"seller":"buyer");

                data.putString("filter", group_key);
                data.putString("title", getTitleByGroupKey(group_key));

                ScreenManager.newScreen(FragmentType.MY_ORDERS_LIST).setParent(mIsSalesPage ? FragmentType.MY_SALES : FragmentType.MY_PURCHASES).setParameters(data).addToBackstack().show(getBaseActivity());
            }
        }
    };

    /**
     * Linear search with no break, so with duplicate keys the last label wins. Returns null when
     * the list is null or empty, or when nothing matches, such as the null key from an untagged
     * button.
     */
    private String getTitleByGroupKey(String group_key) {
        String title=null;

        if (mOrdersGroup != null && !mOrdersGroup.isEmpty()) {
            for (OrdersHistoricGroup orders : mOrdersGroup) {
                if (orders.getOrderGroupKey().equals(group_key)) {
                    title = orders.getOrderGroupLabel();
                }
            }
        }

        return title;
    }

}

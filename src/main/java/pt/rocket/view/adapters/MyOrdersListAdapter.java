/*
 * Shows a customer's order history in a RecyclerView. Each order fills a row with its number,
 * dates, status, payment state, total, product count, image, voucher details and up to as many
 * action buttons as the row layout holds. An optional extra last row shows a progress indicator
 * while more orders load. The Builder collects the shared order list, the loading-row flag and the
 * click callbacks, and build passes them to the private constructor. Taps on a row's see-order
 * button or one of its action buttons are reported through IOrdersClickListeners as positions.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomButton;
import pt.rocket.view.components.CustomTextView;
import pt.rocket.view.objects.Order;
import pt.rocket.view.objects.OrderAction;
import pt.rocket.view.objects.OrderHistoric;
import pt.rocket.view.utils.ImageResolutionHelper;
import pt.rocket.view.utils.RocketImageLoader;

public class MyOrdersListAdapter extends RecyclerView.Adapter<MyOrdersListAdapter.OrdersViewHolder> {

    /**
     * Same list object that was given to Builder.withDataset. addOrdersData and clearOrders change
     * it in place, and none of these methods notifies the RecyclerView, so callers must call a
     * notify method afterwards.
     */
    private final ArrayList<OrderHistoric> mOrdersData;
    private final Context mContext;
    /**
     * When true, the list shows one extra last row of view type 1 for the progress indicator;
     * getItemCount and getItemViewType both read it.
     */
    private boolean mHasLoadingBottom;
    private final IOrdersClickListeners mOrderClickListeners ;
    
    /**
     * Positions are adapter positions. The action index is the index in the order's action list,
     * which is also the button's index inside the action section.
     */
    public interface IOrdersClickListeners{
        public void onSeeOrderButtonClickListener(int positionClicked);
        public void onActionButtonClickListener(int positionItemClicked, int positionActionClicked);
    }
    
    private MyOrdersListAdapter(Context mContext, Builder builder) {
        this.mContext = mContext;
        this.mOrdersData = builder.getOrders();
        this.mHasLoadingBottom = builder.hasLoadingBottom();
        this.mOrderClickListeners = builder.getOrderClickListeners();
    }

    @Override
    public OrdersViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // View type 1 is the bottom loading row; every other value gets the order row layout.
        int layoutId;
        switch (viewType) {
            case 1: //BOTTOM
                layoutId = R.layout.progressbar_item;
                break;
            default:
                layoutId = R.layout.my_order_list_item_layout_default;
                break;
        }

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(layoutId, viewGroup, false);
        // The view type is passed on so the holder only looks up order views for order rows.
        return new OrdersViewHolder(v, viewType);
    }

    @Override
    
    public void onBindViewHolder(OrdersViewHolder ordersViewHolder, int pos) {
        // Only order rows are bound; the loading row needs no data. The emptiness check skips
        // binding when position 0 is typed as an order row with no order behind it. That happens
        // with an empty list and the loading row on: getItemCount returns 1 and getItemViewType(0)
        // returns 0.
        if(getItemViewType(pos) == 0 && !mOrdersData.isEmpty()) {
                Order order = mOrdersData.get(pos);
                String mOrderNumberText = order.getOrderNumber();
                String mDate = order.getCreatedAtFormated();
                String mStatusChangeDate = order.getOrderStatusChangedDate();
                String mOrderState = order.getOrderStatus();
                String mPaymentState = order.getPaymentStatus();
                String mTotalValueFormated = order.getGrandTotalFormated();
                int mNumberOfProducts = order.getProductCount();
                String picUrl = order.getProductImageUrl();
                String voucherMessage = order.getVoucherMessage();

                ordersViewHolder.mOrderInfoText.setText(String.format(mContext.getString(R.string.STRING_ORDER_NUMBER_DATE), mOrderNumberText, mDate));
                ordersViewHolder.mOrderState.setText(String.format(mContext.getString(R.string.STRING_ORDER_STATUS), mOrderState, mStatusChangeDate));
                
                // Every visibility is set in both branches because holders are recycled and would
                // otherwise keep the state of the previous order.
                if (order.getVoucherAmount() != 0) {
                	ordersViewHolder.mVoucherIcon.setVisibility(View.VISIBLE);
                } else {
                	ordersViewHolder.mVoucherIcon.setVisibility(View.GONE);
                }
                
                ordersViewHolder.mTotalOrderValue.setText(String.format(mContext.getString(R.string.STRING_ORDER_TOTAL_VALUE), mTotalValueFormated));
                ordersViewHolder.mPaymentState.setText(mPaymentState);

                // The counter appears only for two or more products: 3 shows "3", while 1 or 0
                // hides it.
                if (mNumberOfProducts > 1) {
                    ordersViewHolder.mOrdersCounter.setText(String.valueOf(mNumberOfProducts));
                    ordersViewHolder.mOrdersCounter.setVisibility(View.VISIBLE);
                } else {
                    ordersViewHolder.mOrdersCounter.setVisibility(View.GONE);
                }

                RocketImageLoader.getInstance().loadImage(ImageResolutionHelper.getCompleteImageUrlForId(picUrl, "img_catalog"),
                        ordersViewHolder.mOrderImage, ordersViewHolder.mProgressImageView, ordersViewHolder.mNoImageView);

                // Hidden first so a recycled holder does not keep buttons from an earlier order
                // when this one has no actions.
                ordersViewHolder.mActionButtonsSection.setVisibility(View.GONE);
                if (order.hasActions()) {
                    setOrderActions(ordersViewHolder, order, pos);
                }
                if (voucherMessage != null && !voucherMessage.isEmpty()) {
                	ordersViewHolder.mVoucherMessage.setVisibility(View.VISIBLE);
                	ordersViewHolder.mVoucherMessage.setText(voucherMessage);
                } else {
                	ordersViewHolder.mVoucherMessage.setVisibility(View.GONE);
                }
        }
    }

    /**
     * Shows the section and fills its first child buttons with the order's actions, one button per
     * action in list order. Actions beyond the number of children get no button, and children
     * beyond the number of actions are hidden. For example, 2 actions in a 3-button section fill
     * buttons 0 and 1 and hide button 2. Every child is cast to CustomButton.
     */
    private void setOrderActions(OrdersViewHolder ordersViewHolder, Order order, int pos) {
        ArrayList<OrderAction> actionsList = order.getOrderActions();
        View buttonsSection = ordersViewHolder.mActionButtonsSection;
        ViewGroup buttonsContainer = (ViewGroup)buttonsSection;
        buttonsSection.setVisibility(View.VISIBLE);
        for (int i = 0; i < actionsList.size() && i<buttonsContainer.getChildCount(); i++) {
            setActionButton((CustomButton)buttonsContainer.getChildAt(i), actionsList.get(i), pos, i);
        }

        for (int i = actionsList.size(); i < buttonsContainer.getChildCount(); i++) {
            buttonsContainer.getChildAt(i).setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // With the loading row on, 10 orders give 11 rows, the last at position 10.
        return mHasLoadingBottom? mOrdersData.size()+1 : mOrdersData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The position equal to the order count is the loading row, except position 0, which is
        // always an order row.
        return mHasLoadingBottom && ((position != 0) && position == mOrdersData.size()) ? 1 : 0;
    }
    
    /**
     * Styles the button by action id. The two cancellation ids get the bordered drawable and one
     * fixed text colour; any other id gets a solid background colour and another text colour. The
     * label, click target and visibility are then set.
     */
    private void setActionButton(CustomButton button, final OrderAction action, int pos, final int posAction){
        //Override cancel action UI if it's a cancellation
        if (action.getActionId().equals("Cancel_buyer") || action.getActionId().equals("Cancel_seller")) {
            button.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_border_theme_1));
            button.setTextColor(0xFF313131);
        } else {
            button.setBackgroundColor(0xFFF57C00);
            button.setTextColor(0xFFFFFFFF);
        }
        
        // Both positions are captured at bind time, so the callback reports where this row was
        // when it was last bound.
        final int positionItem = pos;
        button.setText(action.getActionLabel());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderClickListeners.onActionButtonClickListener(positionItem, posAction);
            }
        });
        button.setVisibility(View.VISIBLE);
    }

    public void addOrdersData(ArrayList<OrderHistoric> ordersData){
        this.mOrdersData.addAll(ordersData);
    }

    public void clearOrders(){
        this.mOrdersData.clear();
    }
    
    public void setHasLoadingBottom(boolean mHasLoadingBottom){
        this.mHasLoadingBottom = mHasLoadingBottom;
    }

    /**
     * Returns null only when no dataset was given to the builder; otherwise an out-of-range
     * position throws from ArrayList.get.
     */
    public OrderHistoric getItem(int position){
        if(mOrdersData!=null){
            return mOrdersData.get(position);
        }else{
            return null;
        }

    }

    public ArrayList<OrderHistoric> getOrdersData(){
        return mOrdersData;
    }

    /**
     * build reads these settings once, so later builder changes do not reach an adapter already
     * built, though the dataset list itself stays shared.
     */
    public static class Builder{
        private final Context mContext;
        private ArrayList<OrderHistoric> mOrdersData;
        private boolean mHasLoadingBottom;
        private IOrdersClickListeners mOrderClickListeners;

        public Builder(Context context){
            this.mContext = context;
        }

        public MyOrdersListAdapter build(){
            return new MyOrdersListAdapter(mContext, this);
        }

        public Builder withBottomLoading(boolean mHasLoadingBottom){
            this.mHasLoadingBottom = mHasLoadingBottom;
            return this;
        }

        public Builder withDataset(ArrayList<OrderHistoric> ordersData){
            this.mOrdersData = ordersData;
            return this;
        }

        public Builder withOrderClickListeners (IOrdersClickListeners orderClickListeners) {
            this.mOrderClickListeners = orderClickListeners;
            return this;
        }

        public boolean hasLoadingBottom(){
            return mHasLoadingBottom;
        }

        public ArrayList<OrderHistoric> getOrders(){
            return mOrdersData;
        }

        public IOrdersClickListeners getOrderClickListeners () {
            return mOrderClickListeners;
        }
    }

    public class OrdersViewHolder extends RecyclerView.ViewHolder{

        public CustomTextView mOrderInfoText;
        public CustomTextView mOrderState;
        public CustomTextView mTotalOrderValue;
        public View mVoucherIcon;
        public CustomTextView mPaymentState;
        public View mSeeOrderButton;
        public CustomTextView mStateSection;
        public View mActionButtonsSection;
        public CustomTextView mOrdersCounter;
        public ImageView mOrderImage;
        public View mProgressImageView;
        public View mNoImageView;
        public TextView mVoucherMessage;

        
        /**
         * For the loading row (view type 1) no child views are looked up, so every field stays
         * null; onBindViewHolder never touches them for that type.
         */
        public OrdersViewHolder(View view, int viewType) {
            super(view);
            
            if (viewType != 1) {
                mOrderInfoText = (CustomTextView) view.findViewById(R.id.my_order_info_text);
                mOrderState = (CustomTextView) view.findViewById(R.id.my_order_state_text);
                mTotalOrderValue = (CustomTextView) view.findViewById(R.id.my_order_total_value_text);
                mVoucherIcon = view.findViewById(R.id.voucher_icon);
                mPaymentState = (CustomTextView) view.findViewById(R.id.my_order_payment_state_text);
                mSeeOrderButton = view.findViewById(R.id.my_order_see_order_button);
                // mOnClickListener is a field initializer, so it is already assigned when the
                // constructor body runs after super.
                mSeeOrderButton.setOnClickListener(mOnClickListener);
                mStateSection = (CustomTextView) view.findViewById(R.id.my_order_state);
                mActionButtonsSection = view.findViewById(R.id.my_order_action_buttons_section);
                mOrdersCounter = (CustomTextView) view.findViewById(R.id.my_dashboard_counter);
                mOrderImage = (ImageView) view.findViewById(R.id.my_order_img);
                mNoImageView = view.findViewById(R.id.empty_image);
                mProgressImageView = view.findViewById(R.id.loading_progress_container);
                mVoucherMessage = (TextView) view.findViewById(R.id.voucher_messsage);
            }
        }
        
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured, so it follows inserts
                // and moves. RecyclerView returns NO_POSITION (-1) while the holder has no current
                // position.
                int position = getAdapterPosition();
                mOrderClickListeners.onSeeOrderButtonClickListener(position);
                
            }
        };
        
    }

}

/*
 * Shows a cart split into orders, one card per CartOrderDetails, each card holding a nested list
 * of that order's products plus seller, location and shipping details. The Builder collects the
 * dataset, editability and listeners, and the private constructor copies them; pick-up mode is set
 * afterwards through setPickUpMode. Each bind creates a fresh CartListAdapter for the nested list
 * and registers this adapter as its recalculation listener, tagged with the card position. When
 * the nested list reports a change, the matching order is flagged pending validation and the whole
 * outer list is rebound, which switches that card to its pending view.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.CartOrderDetails;
import pt.rocket.view.objects.ProductCartObject;
import pt.rocket.view.objects.ShippingMethod;
import pt.rocket.view.utils.CurrencyFormatter;

/**
 * Acts both as the outer RecyclerView adapter and as the ITotalRecalculation callback that every
 * nested CartListAdapter reports back to.
 */
public class CartOrderRecyclerViewAdapter extends
        RecyclerView.Adapter<CartOrderRecyclerViewAdapter.ViewHolder> implements CartListAdapter.ITotalRecalculation {
    private final Context mContext;
    private List<CartOrderDetails> mDataset;
    /**
     * Copied from the Builder and handed unchanged to every nested product adapter on each bind.
     */
    private Boolean mIsEditable = false;
    private final CartListAdapter.IRemoveFromCart mCartActionsListener;
    private UserProfileFragment.IUserProfileClick mElementClickListener;
    private final CatalogAdapter.IWishListManagement mIWishListManagement;
    private final CartListAdapter.IStartEditMode mIStartEditModeListener;
    /**
     * Read only while binding, so changing it affects cards only when they are bound again.
     */
    private boolean mIsPickUpMode = false;
    /**
     * Reachable only through Builder.build, which passes the builder itself so its getters can be
     * read here.
     */
    private CartOrderRecyclerViewAdapter(Context context, Builder builder){
        mContext = context;
        mDataset = builder.getItems();
        mIsEditable = builder.isEditable();
        mCartActionsListener = builder.getCartActionListener();
        mIWishListManagement = builder.getWishlistManager();
        mIStartEditModeListener = builder.getStartEditModeListener();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public View mSeller;
        public TextView mSellerName;
        public TextView mItemLocation;
        public RecyclerView mProductsList;
        public View mShippingCard;
        public TextView mShippingFee;
        public TextView mShippingTime;
        public View mPendingView;
        public View mStationView;

        /**
         * Seller and shipping text views are looked up inside their own cards, so the inflated
         * layout must nest those ids under seller_card and total_card.
         */
        public ViewHolder(View v) {
            super(v);
            mSeller = v.findViewById(R.id.seller_card);
            mSellerName = (TextView) mSeller.findViewById(R.id.seller_name);
            mItemLocation = (TextView) mSeller.findViewById(R.id.items_location);
            mProductsList = (RecyclerView) v.findViewById(R.id.cart_order_items_list);
            mShippingCard = v.findViewById(R.id.total_card);
            mShippingFee = (TextView) mShippingCard.findViewById(R.id.shipping_fee);
            mShippingTime = (TextView) mShippingCard.findViewById(R.id.shipping_time);
            mPendingView = v.findViewById(R.id.pending_view);
            mStationView = v.findViewById(R.id.station_selection_view);
        }


        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout pass is
            // pending, and that value is forwarded as is.
            mElementClickListener.onClickListener(getAdapterPosition());
        }
    }

    public List<CartOrderDetails> getDataset() {
        return mDataset;
    }

    /**
     * Replaces the list reference without notifying, so the caller must trigger a refresh for the
     * change to appear.
     */
    public void setDataset(List<CartOrderDetails> dataset) {
        mDataset = dataset;
    }
    /**
     * Does not rebind by itself; visible cards keep their current layout until the next
     * notifyDataSetChanged or scroll rebind.
     */
    public void setPickUpMode(boolean isPickUpMode){
        mIsPickUpMode = isPickUpMode;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CartOrderRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                      int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cart_order_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(CartOrderRecyclerViewAdapter.ViewHolder holder,
                                 int position) {
        // The adapter position indexes the list directly, so the list must not change size without
        // a notify.
        CartOrderDetails orderDetails = mDataset.get(position);

        // A new nested adapter is built on every bind; the card position is passed in so its
        // recalculation callbacks can name which order in mDataset changed.
        final CartListAdapter adapter = new CartListAdapter.Builder()
                .withDataSet(orderDetails.getCartItems())
                .withRemoveFromCartListener(mCartActionsListener)
                .withRecalculationListener(this)
                .setEditable(mIsEditable)
                .setStartEditModeListener(mIStartEditModeListener)
                .markForRemoveEnabled(true)
                .withDividerEnabled(true)
                .setAdjustedQuantityLayout(true)
                .withCartOrderDetailsPosition(position)
                .setPickUpMode(mIsPickUpMode)
                .build(mContext);

        // - replace the contents of the view with that element
        if (orderDetails.getProductSeller() != null) {
            // When the order has no seller the text is cleared, so a recycled card does not keep
            // whatever it showed before.
            holder.mSellerName.setText(mContext.getResources().getString(R.string.STRING_SELLER)
                    + ": " + orderDetails.getProductSeller().getScreenName());
        } else {
            holder.mSellerName.setText("");
        }

        // The resource string is used as a format pattern with the order's item location as its
        // single argument.
        holder.mItemLocation.setText(String.format(mContext.getString(R.string.STRING_CART_ITEMS_LOCATION),
                orderDetails.getItemLocation()));

        holder.mProductsList.setAdapter(adapter);
        holder.mProductsList.setLayoutManager(new LinearLayoutManager(mContext));
        // shipping method "6" in pick-up mode requires a station selection
        boolean stationSelection = orderDetails.getShippingMethod().equals("6")
                && mIsPickUpMode;

        // Station selection takes priority over pending validation: an order that is pending and
        // also needs a station shows the station view, while a pending order without it shows the
        // pending view.
        if(orderDetails.isPendingValidation() && !stationSelection){
            holder.mStationView.setVisibility(View.GONE);
            holder.mPendingView.setVisibility(View.VISIBLE);
            holder.mShippingCard.setVisibility(View.GONE);
        }else if(stationSelection){
            holder.mStationView.setVisibility(View.VISIBLE);
            holder.mPendingView.setVisibility(View.GONE);
            holder.mShippingCard.setVisibility(View.GONE);
        }else{
            holder.mStationView.setVisibility(View.GONE);
            holder.mPendingView.setVisibility(View.GONE);
            holder.mShippingCard.setVisibility(View.VISIBLE);
            holder.mShippingFee.setText(CurrencyFormatter.formatCurrency(orderDetails.getShippingFee()));
            // A duration of 3 gives "3 " followed by the lowercased days resource text; a duration
            // of 0 is treated as unknown and shows a dash placeholder.
            if(orderDetails.getShippingDuration() != 0){
                holder.mShippingTime.setText(String.valueOf(orderDetails.getShippingDuration() + " "
                        + mContext.getString(R.string.STRING_RETURN_POLICY_DAYS).toLowerCase()));
            }else{
                holder.mShippingTime.setText("---");
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The card count is the number of orders, not of products; the products are counted by
        // each nested adapter.
        return mDataset.size();
    }

    /**
     * Builder to construct the adapter
     */
    public static class Builder {
        private final Context mContext;
        private List<CartOrderDetails> mCartOrderList;
        private ArrayList<ShippingMethod> mShippingMethodsList;
        /**
         * Defaults to non-editable when setEditable is never called.
         */
        private Boolean mIsEditable = false;
        private CartListAdapter.IRemoveFromCart mCartActionListener;
        private CatalogAdapter.IWishListManagement mWishlistManager;
        private CartListAdapter.IStartEditMode mIStartEditModeListener;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * The context given to the Builder constructor becomes the adapter's context for inflating
         * strings and nested layouts.
         */
        public CartOrderRecyclerViewAdapter build() {
            return new CartOrderRecyclerViewAdapter(mContext, this);
        }

        public Builder withDataset(List<CartOrderDetails> list) {
            this.mCartOrderList = list;
            return this;
        }

        public Builder setEditable(boolean isEditable) {
            mIsEditable = isEditable;
            return this;
        }

        public Builder withShippingMethods(ArrayList<ShippingMethod> values) {
            mShippingMethodsList = values;
            return this;
        }

        public Builder withCartActionListener(CartListAdapter.IRemoveFromCart listener) {
            mCartActionListener = listener;
            return this;
        }

        public Builder withWishlistManager(CatalogAdapter.IWishListManagement manager){
            mWishlistManager = manager;
            return this;
        }

        public Builder withStartEditModeListener(CartListAdapter.IStartEditMode listener){
            mIStartEditModeListener = listener;
            return this;
        }

        public List<CartOrderDetails> getItems() {
            return mCartOrderList;
        }

        public Boolean isEditable() {
            return mIsEditable;
        }

        public CartListAdapter.IRemoveFromCart getCartActionListener() {
            return mCartActionListener;
        }

        public CatalogAdapter.IWishListManagement getWishlistManager(){
            return mWishlistManager;
        }

        public CartListAdapter.IStartEditMode getStartEditModeListener(){
            return mIStartEditModeListener;
        }
    }
    @Override
    public void pendingRecalculation(int cartOrderPosition) {
        // Flags the whole order rather than one product, then rebinds every card, which rebuilds
        // all nested adapters and shows the pending view for this order.
        mDataset.get(cartOrderPosition).setPendingValidation(true);
        notifyDataSetChanged();
    }

    @Override
    public void removeFromCartRecalculation(int cartOrderPosition, ProductCartObject productCartObject) {
        mDataset.get(cartOrderPosition).setPendingValidation(true);
        // The product stays in the order's item list and is only flagged, so the nested adapter
        // keeps showing it after the rebind below.
        productCartObject.setMarkedForDelete(true);
        notifyDataSetChanged();
    }
}

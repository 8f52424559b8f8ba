/*
 * Binds a list of OrderHistoric records to PDAOrderItem rows in a RecyclerView. The nested Builder
 * gathers the dataset and the action communicator, and its build method is the only way to reach
 * the private constructor. Each new holder gets the shared action communicator. Binding fills the
 * order actions, the product images and a title made of the order number and the creation date. A
 * holder also acts as its row's expand listener: it animates the images list height to a multiple
 * of one stored single-entry height, and that height lives in a static field shared by every
 * holder and every adapter instance.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;

import pt.rocket.view.R;
import pt.rocket.view.components.PDAOrderItem;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.OrderHistoric;

public class PDAOrdersListRecyclerViewAdapter extends RecyclerView.Adapter<PDAOrdersListRecyclerViewAdapter.ViewHolder> {

    /**
     * Measured height of the images list when it held one entry; 0 means it has not been recorded
     * yet, and once set it is never reset while the class is loaded.
     */
    private static int sMeasuredHeight = 0;
    /**
     * Duration of the height animation in milliseconds, passed to setDuration.
     */
    private static int ANIM_DURATION = 200;
    private List<OrderHistoric> mDataset;
    private PDAOrderItem.IActionCommunicator mIActionCommunicator;
    private UserProfileFragment.IUserProfileClick mElementClickListener;

    /**
     * Keeps the builder's list reference as given, so later changes to that list show up once the
     * RecyclerView rebinds; mElementClickListener is not assigned here.
     */
    private PDAOrdersListRecyclerViewAdapter(Context context, Builder builder) {
        this.mDataset = builder.getItems();
        mIActionCommunicator = builder.getActionCommunicator();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PDAImagesRecyclerViewAdapter.IExpandRecycler {
        public PDAOrderItem mPDAOrderItem;
        public PDAImagesRecyclerViewAdapter.IExpandRecycler mIExpandRecycler;

        public ViewHolder(View v) {
            super(v);
            mPDAOrderItem = (PDAOrderItem) v.findViewById(R.id.pda_item);
            // The holder is its own expand listener; onBindViewHolder hands this same reference to
            // the order item whenever the row has images.
            mIExpandRecycler = this;
        }

        @Override
        public void onClick(View v) {
            // Forwards the adapter position of the tapped row, which is RecyclerView.NO_POSITION
            // if the holder is no longer bound.
            mElementClickListener.onClickListener(getAdapterPosition());
        }

        @Override
        public void expandRecycler(final int listSize) {
            // store the initial size to allow expand and collapse
            if (1 == listSize && sMeasuredHeight == 0) {
                // Only a one-entry request records the base height, so the first expansion seen
                // must have listSize 1 for later sizes to scale; for example, a stored 120 px with
                // listSize 3 animates to 360 px.
                sMeasuredHeight = mPDAOrderItem.getImagesRecycler().getMeasuredHeight();
            }

            // Starts from the current measured height rather than the stored one, so repeated
            // calls grow or shrink smoothly from wherever the list is; while sMeasuredHeight is
            // still 0 and listSize is not 1, the target is 0.
            ValueAnimator valueAnimator = ValueAnimator.ofInt(mPDAOrderItem.getImagesRecycler().getMeasuredHeight(),
                    (sMeasuredHeight * listSize));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();

                    ViewGroup.LayoutParams layoutParams = mPDAOrderItem.getImagesRecycler().getLayoutParams();
                    layoutParams.height = value;
                    // Reassigning the layout params is what requests a new layout; changing the
                    // height field alone would not resize the list on screen.
                    mPDAOrderItem.getImagesRecycler().setLayoutParams(layoutParams);
                }
            });
            valueAnimator.setDuration(ANIM_DURATION);
            valueAnimator.start();
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PDAOrdersListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pda_order_item, parent, false);


        ViewHolder viewHolder = new ViewHolder(v);
        // Set once at creation because every row shares the same communicator; binding only
        // supplies per-row data.
        viewHolder.mPDAOrderItem.setActionCommunicator(mIActionCommunicator);

        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Get element from your dataset at this position
        final OrderHistoric orderHistoric = mDataset.get(position);
        
        if (null != orderHistoric) {
            // The position is passed along with the actions so the item can report which row an
            // action came from.
            holder.mPDAOrderItem.setOrderActions(orderHistoric.getOrderActions(), position);

            // The images adapter and expand listener are set only when the order has at least one
            // image; a recycled holder that gets an order with no images drops the old adapter.
            if (null != orderHistoric.getProductImages()
                    && !orderHistoric.getProductImages().isEmpty()) {
                holder.mPDAOrderItem.setupImagesAdapter(orderHistoric.getProductImages());
                holder.mPDAOrderItem.setExpandRecylerListener(holder.mIExpandRecycler);
            } else {
                holder.mPDAOrderItem.getImagesRecycler().setAdapter(null);
            }

            // Title and subtitle are filled for a non-empty order number and cleared otherwise, and
            // getOrderNumber and getCreatedAt must not return null here.
            if (!orderHistoric.getOrderNumber().isEmpty()) {
                String date = "";
                if (!orderHistoric.getCreatedAt().isEmpty()) {
                    date = orderHistoric.getCreatedAt();
                    // Keeps the text before the first space, so "X Y" becomes "X"; a leading space
                    // (index 0) or no space (index -1) leaves the string whole.
                    int index = date.indexOf(" ");
                    if (index > 0) {
                        date = date.substring(0, index);
                    }
                }

                holder.mPDAOrderItem.setTitle(orderHistoric.getOrderNumber(), date);
                if (null != orderHistoric.getSellerScreenName()) {
                    holder.mPDAOrderItem.setSubTitle(orderHistoric.getSellerScreenName());
                } else {
                    ((TextView) holder.mPDAOrderItem.findViewById(R.id.order_subtitle)).setText("");
                }
            } else {
                ((TextView) holder.mPDAOrderItem.findViewById(R.id.order_title)).setText("");
                ((TextView) holder.mPDAOrderItem.findViewById(R.id.order_subtitle)).setText("");
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // mDataset must have been set through withDataset, or this call fails.
        return mDataset.size();
    }

    public static class Builder {

        private final Context mContext;
        private List<OrderHistoric> mPDAOrdersList;
        private PDAOrderItem.IActionCommunicator mActionCommunicator;

        public Builder(final Context context) {
            this.mContext = context;
        }

        public PDAOrdersListRecyclerViewAdapter build() {
            return new PDAOrdersListRecyclerViewAdapter(mContext, this);
        }

        public Builder withDataset(final List<OrderHistoric> dataset) {
            this.mPDAOrdersList = dataset;
            return this;
        }

        /**
         * Read by the adapter constructor; it stays null if withDataset was never called.
         */
        public List<OrderHistoric> getItems() {
            return mPDAOrdersList;
        }

        public PDAOrderItem.IActionCommunicator getActionCommunicator() {
            return mActionCommunicator;
        }

        public Builder withOrderActionListener(final PDAOrderItem.IActionCommunicator actionCommunicator) {
            this.mActionCommunicator = actionCommunicator;
            return this;
        }
    }


}

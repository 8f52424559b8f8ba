/*
 * Binds product ratings to a RecyclerView, one row per rating with the reviewer's picture, name,
 * stars and comment. The adapter can only be built through Builder, whose dataset becomes the
 * adapter's list directly. addDataset appends to that same list and refreshes every row.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.RoundedImageView;
import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.utils.RocketImageLoader;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} that shows the
 * reviews/ratings of a product.
 */
public class ProductRatingsRecyclerViewAdapter extends RecyclerView.Adapter<ProductRatingsRecyclerViewAdapter.ViewHolder> {

    /**
     * Appends to the list handed to the Builder, so the caller's list grows too. withDataset must
     * have been called first; otherwise mDataset is null.
     */
    public void addDataset(ArrayList<ProductRating> arrayList) {
        mDataset.addAll(arrayList);
        notifyDataSetChanged();
    }

    public static class Builder {
        private final Context mContext;
        private ArrayList<ProductRating> mProductRatings;

        public Builder(Context context) {
            this.mContext = context;
        }

        /**
         * Hands itself to the private constructor, which reads only the items.
         */
        public ProductRatingsRecyclerViewAdapter build() {
            return new ProductRatingsRecyclerViewAdapter(mContext, this);
        }

        /**
         * Keeps the list by reference, without copying it.
         */
        public Builder withDataset(ArrayList<ProductRating> productRatings) {
            mProductRatings = productRatings;
            return this;
        }

        public ArrayList<ProductRating> getItems() {
            return mProductRatings;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView mUserProfilePicture;
        public TextView mUserName;
        public RatingBar mRatingValue;
        public TextView mRatingReviewComment;
        public View mDivider;

        public ViewHolder(View v) {
            super(v);

            mUserProfilePicture = (RoundedImageView) v.findViewById(R.id.pdv_seller_avatar);
            mUserName = (TextView) v.findViewById(R.id.user_rating_name_date);
            mRatingValue = (RatingBar) v.findViewById(R.id.user_rating_stars);
            mRatingReviewComment = (TextView) v.findViewById(R.id.user_rating_comment);
            mDivider = v.findViewById(R.id.divider);
        }
    }

    private ArrayList<ProductRating> mDataset;

    private ProductRatingsRecyclerViewAdapter(Context context, Builder builder) {
        mDataset = builder.getItems();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_ratings_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductRating item = mDataset.get(position);

        // Requires item.getUserInfo() to be non-null.
        RocketImageLoader.getInstance().loadImage(item.getUserInfo().getUserImageUrl(), holder.mUserProfilePicture);
        holder.mUserName.setText(item.getUserSreenName());
        holder.mRatingReviewComment.setText(item.getReviewComment());
        holder.mRatingValue.setRating(item.getRatingValue());
        // Only the last row hides its divider: with 4 ratings, position 3 hides it. addDataset
        // notifies every row, so after an append the old last row shows its divider again.
        holder.mDivider.setVisibility(position == getItemCount() -1 ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}

/*
 * Shows product reviews as rating cards, and a type string given at construction picks which card
 * layout every row uses. getView recycles rows through a ViewHolder that holds the
 * RatingCardComponent and rebinds it with the Review at that position: product name and image,
 * customer name, a date line, and a prefix line in which the screen name is bold.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.components.RatingCardComponent;
import pt.rocket.view.objects.Review;

public class RatingsAndFeedbackListAdapter extends BaseAdapter {

    private final Context mContext;
    private ArrayList<Review> mReviews = new ArrayList<>();
    private final LayoutInflater mLayoutInflater;
    private final boolean mWaitingLayout;
    private final boolean mReceivingLayout;

    public RatingsAndFeedbackListAdapter(Context context, ArrayList<Review> reviewsList, String type) {
        this.mReviews = reviewsList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
        // "waiting" selects the action-button layout and "received" the feedback layout. Any other
        // value, null included, leaves both flags false.
        mWaitingLayout = "waiting".equals(type);
        mReceivingLayout = "received".equals(type);

    }

    @Override
    public int getCount() {
        return mReviews.size();
    }

    @Override
    public Object getItem(int position) {
        return mReviews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View row;
        // A row is inflated only when nothing is recycled. Recycled rows reuse the holder in their
        // tag instead of looking up the card again.
        if (convertView == null) {
            row = mLayoutInflater.inflate(R.layout.list_item_rating_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.mRatingCardComponent = (RatingCardComponent) row.findViewById(R.id.rating_card);
            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }
        Review review = mReviews.get(position);

        viewHolder.mRatingCardComponent.setProductName(review.getProductName());
        // A null image becomes an empty string, so loadImage always gets a non-null value.
        String productImage = "";
        if (null != review.getProductImage()) {
            productImage = review.getProductImage();
        }

        viewHolder.mRatingCardComponent.loadImage(productImage);
        viewHolder.mRatingCardComponent.setCostumerName(review.getScreenName());

        String usernamePrefix = mContext.getString(R.string.STRING_SOLD_BY);

        String dateInformation = mContext.getString(R.string.STRING_SOLD_ON);
        // Waiting rows get a rate button bound to the review plus the bought-on label. Received
        // rows get the rating bar with feedback-by and sold-on. Any other type gets the rating bar
        // with sold-by and bought-on.
        if (mWaitingLayout) {
            String actionButtonText = mContext.getString(R.string.STRING_RATE_PRODUCT);
            viewHolder.mRatingCardComponent.setupActionButton(actionButtonText, review);
            dateInformation = mContext.getString(R.string.STRING_BOUGHT_ON);

        } else {
            viewHolder.mRatingCardComponent.setupRatingBar(review);

            if (mReceivingLayout) {
                usernamePrefix = mContext.getString(R.string.STRING_FEEDBACK_BY);
                dateInformation = mContext.getString(R.string.STRING_SOLD_ON);
            } else {
                dateInformation = mContext.getString(R.string.STRING_BOUGHT_ON);
            }
        }

        viewHolder.mRatingCardComponent.setupDate(dateInformation.concat(" ") + review.getDate());

        Spannable spanUsername = new SpannableString(usernamePrefix.concat(" ") + review.getScreenName());
        // The bold range starts after the prefix plus one space and runs for the length of the
        // screen name. With a 7-character prefix and a 5-character name, it covers characters 8 to
        // 13.
        spanUsername.setSpan(new StyleSpan(Typeface.BOLD), usernamePrefix.concat(" ").length(), usernamePrefix.concat(" ").length() + review.getScreenName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.mRatingCardComponent.setupUsername(spanUsername);

        return row;
    }

    private static class ViewHolder {
        private RatingCardComponent mRatingCardComponent;
    }
}

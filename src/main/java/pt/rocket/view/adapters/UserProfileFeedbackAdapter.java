/*
 * Shows a user's feedback reviews in a RecyclerView, binding each one into a RatingCardComponent
 * with its rating, reviewer name in bold, product title, sold-on date and product image. The list
 * passed in is used directly, not copied; addAll appends to it and refreshes every row. Row clicks
 * go to the IUserProfileClick listener with the row's adapter position.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

import pt.rocket.view.R;
import pt.rocket.view.components.RatingCardComponent;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.Review;

public class UserProfileFeedbackAdapter extends RecyclerView.Adapter<UserProfileFeedbackAdapter.ViewHolder> {
    private UserProfileFragment.IUserProfileClick mElementClickListener;
    private final Context mContext;
    private final ArrayList<Review> mDataset;

    public UserProfileFeedbackAdapter(Context context, ArrayList<Review> reviews,UserProfileFragment.IUserProfileClick elementListener) {
        mElementClickListener = elementListener;
        mContext = context;
        // Kept by reference, so changes the caller makes to this list become visible only after a
        // notify call.
        mDataset = reviews;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final RatingCardComponent mRatingCardComponent;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mRatingCardComponent = (RatingCardComponent) itemView.findViewById(R.id.rating_component);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return -1 while the layout is changing, and it is passed on
            // unchecked.
            mElementClickListener.onClickListener(getAdapterPosition());
        }
    }

    public void addAll(Collection<? extends Review> reviews){
        for (Review r: reviews) {
            mDataset.add(r);
        }
        // Refreshes every row, not just the appended range.
        notifyDataSetChanged();
    }

    @Override
    public UserProfileFeedbackAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_feedback_item_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Review review = mDataset.get(position);
        holder.mRatingCardComponent.setupRatingBar(review);

        String feedbackByLabel =  mContext.getString(R.string.STRING_FEEDBACK_BY);
        Spannable usernameSpan = new SpannableString(feedbackByLabel.concat(" ") + review.getScreenName());
        // Bolds only the screen name, which starts just after the label and the space: a
        // 2-character label gives a 3-character prefix, so a 5-character name is bolded from 3 to
        // 8.
        usernameSpan.setSpan(new StyleSpan(Typeface.BOLD), feedbackByLabel.concat(" ").length(), feedbackByLabel.concat(" ").length()+review.getScreenName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.mRatingCardComponent.setupUsername(usernameSpan);

        holder.mRatingCardComponent.setProductName(review.getTitle());

        String sold_on = mContext.getString(R.string.STRING_SOLD_ON);
        // The date is shown after the sold-on label and a space, in the form the review holds it.
        holder.mRatingCardComponent.setupDate(sold_on.concat(" ") + review.getDate());

        String url = review.getProductImage();
        holder.mRatingCardComponent.loadImage(url);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Reads the same list the rows are bound from, so a position from the click listener maps to
     * the clicked review.
     */
    public Review getItem(int position) {
        return mDataset.get(position);
    }
}

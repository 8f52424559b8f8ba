/*
 * Shows a list of FollowUser rows, each with an image, a screen name and a follow/unfollow button.
 * A single button listener is shared by all rows: it finds the row's user through the position
 * stored in the button's tag during binding. It reports the action to
 * IOnFollowActionClickListener, flips the user's local followed flag and redraws. A tap elsewhere
 * on the row passes the adapter position to the IUserProfileClick listener.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.fragments.UserProfileFragment;
import pt.rocket.view.objects.FollowUser;
import pt.rocket.view.utils.RocketImageLoader;

public class UserProfilerFollowAdapter extends RecyclerView.Adapter<UserProfilerFollowAdapter.ViewHolder> {
    private final Context mContext;
	/**
	 * The caller's list is kept and changed in place, not copied, so getDataset and the caller see
	 * the same list.
	 */
	private final ArrayList<FollowUser> mDataset;
    private UserProfileFragment.IUserProfileClick mElementClickListener;
	/**
	 * Must be set through setOnFollowActionClickListener before any follow button is tapped,
	 * because the click handler calls it with no null check.
	 */
	private IOnFollowActionClickListener mOnFollowActionClickListener;

	public static interface IOnFollowActionClickListener {
		public void onFollowUserClick(FollowUser user);
		public void onUnfollowUserClick(FollowUser user);
	}

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the bound position set in onBindViewHolder.
            FollowUser followUser = mDataset.get((Integer) v.getTag());
            if (!followUser.isFollowedByMe()) {
                mOnFollowActionClickListener.onFollowUserClick(followUser);
                // The listener is called first, then the local flag is flipped, so the listener
                // sees the state from before the click.
                followUser.setIsFollowedByMe(true);
            } else {
                mOnFollowActionClickListener.onUnfollowUserClick(followUser);
                followUser.setIsFollowedByMe(false);
            }

            setFollowButton((Button) v, followUser);
            // A full refresh rebinds every row, so each button's label and icon match the flags
            // again.
            UserProfilerFollowAdapter.this.notifyDataSetChanged();
        }
    };

	
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
   	 	public final ImageView mUserImage;
   	 	public final TextView mScreenName;
        public final Button mFollowButton;

        public ViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mUserImage = (ImageView) itemView.findViewById(R.id.profile_follower_image);
            mScreenName = (TextView) itemView.findViewById(R.id.profile_follower_screenname);
            mFollowButton = (Button) itemView.findViewById(R.id.profile_follower_button);
            // Every holder uses the same adapter-level listener rather than one per row.
            mFollowButton.setOnClickListener(mOnClickListener);
        }

        @Override
        public void onClick(View v) {
            mElementClickListener.onClickListener(getAdapterPosition());
        }
    }
    
    public UserProfilerFollowAdapter(Context context, ArrayList<FollowUser> myDataset, UserProfileFragment.IUserProfileClick elementClickListener) {
   	 this.mContext = context;
   	 this.mDataset = myDataset;
   	 this.mElementClickListener = elementClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
   	 View v = LayoutInflater
   			 .from(parent.getContext())
   			 .inflate(R.layout.user_profile_follow_item_layout, parent, false);
        
   	 return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FollowUser follower = mDataset.get(position);
        
        RocketImageLoader.getInstance().loadImage(follower.getMemberImageUrl(), holder.mUserImage);
		holder.mScreenName.setText(follower.getScreenName());
		// Saves the position so the shared button listener can find this row's user.
		holder.mFollowButton.setTag(position);
        setFollowButton(holder.mFollowButton, follower);

		// The logged-in customer cannot follow themselves
		if (CustomApplication.CUSTOMER != null
                && CustomApplication.CUSTOMER.getScreenName().equalsIgnoreCase(follower.getScreenName()))
            holder.mFollowButton.setVisibility(View.GONE);
		else
            holder.mFollowButton.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
   	 return mDataset.size();
    }

    /**
     * The icon goes in the end slot for right-to-left layouts and in the start slot otherwise. A
     * followed user shows the following label, and anyone else shows the follow label. Both labels
     * have two leading spaces.
     */
    public void setFollowButton(Button button, FollowUser followUser){
        if (CustomApplication.INSTANCE.isRTL()){
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, followUser.isFollowedByMe() ?
                    R.drawable.ic_profile_user_blue : R.drawable.ic_follow_blue, 0);
        } else {
            button.setCompoundDrawablesWithIntrinsicBounds(followUser.isFollowedByMe() ?
                    R.drawable.ic_profile_user_blue : R.drawable.ic_follow_blue, 0, 0,0);
        }
        button.setText(followUser.isFollowedByMe()
                ? "  " + mContext.getString(R.string.STRING_PROFILE_FOLLOWING_TAB)
                : "  " + mContext.getString(R.string.STRING_PROFILE_FOLLOW_USER));
    }

	public void setOnFollowActionClickListener(IOnFollowActionClickListener onFollowActionClickListener) {
		this.mOnFollowActionClickListener = onFollowActionClickListener;
	}

    /**
     * Does not call notify, so the caller must refresh the view after add or remove. clear does
     * notify.
     */
    public void add(FollowUser user){
        mDataset.add(user);
    }

    public void remove(FollowUser user){
        mDataset.remove(user);
    }

    public void clear(){
        mDataset.clear();
        notifyDataSetChanged();
    }

	public ArrayList<FollowUser> getDataset() {
		return mDataset;
	}	
}

/*
 * Wraps a page of follow data: the member list and the followed and follower totals, filled by
 * Gson or rebuilt from a Parcel in the order writeToParcel uses.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FollowUsers implements Parcelable {

    @SerializedName("members")
    private final ArrayList<FollowUser> mMembers = new ArrayList<>();
    @SerializedName("total_followed")
    private final int mTotalFollowed;
    @SerializedName("total_followers")
    private final int mTotalFollowers;

    /**
     * The member list is final and created at declaration, so the parcel reader fills that
     * existing list rather than replacing it; the two counts are read after it.
     */
    public FollowUsers(Parcel in) {
        in.readTypedList(mMembers, FollowUser.CREATOR);
        mTotalFollowed = in.readInt();
        mTotalFollowers = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mMembers);
        dest.writeInt(mTotalFollowed);
        dest.writeInt(mTotalFollowers);
    }

    public static final Parcelable.Creator<FollowUsers> CREATOR = new Parcelable.Creator<FollowUsers>() {
        @Override
        public FollowUsers createFromParcel(Parcel source) {
            return new FollowUsers(source);
        }

        @Override
        public FollowUsers[] newArray(int size) {
            return new FollowUsers[size];
        }

    };

    public ArrayList<FollowUser> getMembers() {
        return mMembers;
    }

    public int getTotalFollowed() {
        return mTotalFollowed;
    }

    public int getTotalFollowers() {
        return mTotalFollowers;
    }

    /**
     * Scans every member without stopping, so if several share the screen name the last one wins;
     * it returns null when none match. The match is exact and case-sensitive.
     */
    public FollowUser getFollowUser(String sellerName) {
        FollowUser user = null;
        for(FollowUser seller : mMembers) {
            if(seller.getScreenName().equals(sellerName)) {
                user = seller;
            }
        }

        return user;
    }
}

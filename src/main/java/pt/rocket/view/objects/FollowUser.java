/*
 * Holds one member entry of a follow list: names, image and seller-page links, and a follower
 * count, all filled by Gson from the keys named in the annotations, plus a follow flag. It is
 * passed between components as a Parcelable, with the fields written and read in one fixed order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FollowUser implements Parcelable {

    @SerializedName("screen_name")
    private final String mScreenName;
    @SerializedName("first_name")
    private final String mFirstName;
    @SerializedName("last_name")
    private final String mLastName;
    @SerializedName("member_image_url")
    private final String mMemberImageUrl;
    @SerializedName("link_to_seller_page")
    private final String mLinkToSellerPage;
    @SerializedName("followers")
    private final int mFollowers;
    /**
     * The only non-final field, so the follow state can be changed in place through
     * setIsFollowedByMe without rebuilding the object.
     */
    @SerializedName("is_followed_by_me")
    private boolean mIsFollowedByMe;

    /**
     * Reads in the same order writeToParcel writes; the flag is stored as one byte, and only the
     * value 1 reads back as true.
     */
    public FollowUser(Parcel in) {
        mScreenName = in.readString();
        mFirstName = in.readString();
        mLastName = in.readString();
        mMemberImageUrl = in.readString();
        mLinkToSellerPage = in.readString();
        mFollowers = in.readInt();
        mIsFollowedByMe = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mScreenName);
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mMemberImageUrl);
        dest.writeString(mLinkToSellerPage);
        dest.writeInt(mFollowers);
        dest.writeByte((byte) (mIsFollowedByMe ? 1 : 0));
    }

    public static final Creator<FollowUser> CREATOR = new Creator<FollowUser>() {
        @Override
        public FollowUser createFromParcel(Parcel in) {
            return new FollowUser(in);
        }

        @Override
        public FollowUser[] newArray(int size) {
            return new FollowUser[size];
        }
    };

    public String getScreenName() {
        return mScreenName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getMemberImageUrl() {
        return mMemberImageUrl;
    }

    public String getLinkToSellerPage() {
        return mLinkToSellerPage;
    }

    public int getFollowers() {
        return mFollowers;
    }

    public boolean isFollowedByMe() {
        return mIsFollowedByMe;
    }

    public void setIsFollowedByMe(boolean newValue){
        mIsFollowedByMe = newValue;
    }
}

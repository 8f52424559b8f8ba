/*
 * Holds a seller's public profile and shop statistics parsed by Gson from JSON, and carries them
 * between Android components as a Parcel. The constructor and writeToParcel must list the fields
 * in the same order, since a Parcel stores values by position only. Identity, URL and rating
 * fields are final and fixed once parsed, while counts, the follow flag, the description and the
 * banner have setters so they can be updated locally without a new parse.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.sql.Date;

public class SellerInformation  implements Parcelable  {

    @SerializedName("profile_image_url")
    private final String mProfileImageUrl;

    @SerializedName("user_name")
    private final String mUserName;

    @SerializedName("user_screen_name")
    private final String mUserScreenName;

    @SerializedName("shop_api_url")
    private final String mShopApiUrl;

    /**
     * Seconds since the epoch; getCreationTimeStamp scales it to milliseconds.
     */
    @SerializedName("creation_timestamp")
    private final long mCreationTimeStamp;

    @SerializedName("number_of_products")
    private int mNumberProducts;

    @SerializedName("average_rating")
    private final float mAverageRating;

    @SerializedName("ratings_url")
    private final String mRatingsUrl;

    @SerializedName("number_of_ratings")
    private int mNumberRatings;

    @SerializedName("wishlist_url")
    private final String mWishlistUrl;

    @SerializedName("wishlist_number_of_products")
    private int mNumberWishlist;

    @SerializedName("api_url_get_followers")
    private final String mFollowersUrl;

    @SerializedName("api_url_follows")
    private final String mFollowsUrl;

    @SerializedName("number_of_followers")
    private int mNumberFollowers;

    @SerializedName("number_of_people_follows")
    private int mNumberFollows;

    @SerializedName("is_followed_by_me")
    private boolean mIsFollowedByMe;

    @SerializedName("shop_description")
    private String mShopDescription;

    @SerializedName("shop_banner_url")
    private String mShopBannerUrl;


    /**
     * Reads each field in the exact order writeToParcel writes it; a read added or moved without
     * the matching write shifts every later value.
     */
    protected SellerInformation(Parcel in) {
        mProfileImageUrl = in.readString();
        mUserName = in.readString();
        mUserScreenName = in.readString();
        mShopApiUrl = in.readString();
        mCreationTimeStamp = in.readLong();
        mNumberProducts = in.readInt();
        mAverageRating = in.readFloat();
        mRatingsUrl = in.readString();
        mNumberRatings = in.readInt();
        mWishlistUrl = in.readString();
        mNumberWishlist = in.readInt();
        mFollowersUrl = in.readString();
        mFollowsUrl = in.readString();
        mNumberFollowers = in.readInt();
        mNumberFollows = in.readInt();
        // A boolean goes through the parcel as one byte, 1 for true and 0 for false, and any
        // non-zero byte reads back as true.
        mIsFollowedByMe = in.readByte() != 0;
        mShopDescription = in.readString();
        mShopBannerUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProfileImageUrl);
        dest.writeString(mUserName);
        dest.writeString(mUserScreenName);
        dest.writeString(mShopApiUrl);
        dest.writeLong(mCreationTimeStamp);
        dest.writeInt(mNumberProducts);
        dest.writeFloat(mAverageRating);
        dest.writeString(mRatingsUrl);
        dest.writeInt(mNumberRatings);
        dest.writeString(mWishlistUrl);
        dest.writeInt(mNumberWishlist);
        dest.writeString(mFollowersUrl);
        dest.writeString(mFollowsUrl);
        dest.writeInt(mNumberFollowers);
        dest.writeInt(mNumberFollows);
        dest.writeByte((byte) (mIsFollowedByMe ? 1 : 0));
        dest.writeString(mShopDescription);
        dest.writeString(mShopBannerUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SellerInformation> CREATOR = new Creator<SellerInformation>() {
        @Override
        public final SellerInformation createFromParcel(Parcel in) {
            return new SellerInformation(in);
        }

        @Override
        public final SellerInformation[] newArray(int size) {
            return new SellerInformation[size];
        }
    };

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserScreenName() {
        return mUserScreenName;
    }

    public String getShopApiUrl() {
        return mShopApiUrl;
    }

    /**
     * Multiplies by 1000 in long arithmetic to turn seconds into the milliseconds java.sql.Date
     * expects; a stored 60 becomes 60000 ms, one minute after the epoch. A new Date is built on
     * each call.
     */
    public Date getCreationTimeStamp() {
        return new Date(mCreationTimeStamp*1000);
    }

    public int getNumberProducts() {
        return mNumberProducts;
    }

    public void setNumberProducts(int numberProducts) {
        mNumberProducts = numberProducts;
    }

    public float getAverageRating() {
        return mAverageRating;
    }

    public String getRatingsUrl() {
        return mRatingsUrl;
    }

    public int getNumberRatings() {
        return mNumberRatings;
    }

    public void setNumberRatings(int numberRatings) {
        mNumberRatings = numberRatings;
    }

    public String getWishlistUrl() {
        return mWishlistUrl;
    }

    public int getNumberWishlist() {
        return mNumberWishlist;
    }

    public void setNumberWishlist(int numberWishlist) {
        // Negative values are ignored and the old count kept, so -1 leaves the count unchanged
        // while 0 is accepted.
        if(numberWishlist >= 0 ) mNumberWishlist = numberWishlist;
    }

    public String getFollowersUrl() {
        return mFollowersUrl;
    }

    public String getFollowsUrl() {
        return mFollowsUrl;
    }

    public int getNumberFollowers() {
        return mNumberFollowers;
    }

    public void setNumberFollowers(int numberFollowers) {
        // Unlike setNumberWishlist and setNumberFollows, any value is stored here, negative ones
        // included.
        mNumberFollowers = numberFollowers;
    }

    public String getShopBannerUrl() {
        return mShopBannerUrl;
    }

    public void setShopBannerUrl(String shopBannerUrl) {
        mShopBannerUrl = shopBannerUrl;
    }

    public String getShopDescription() {
        return mShopDescription;
    }

    public void setShopDescription(String shopDescription) {
        mShopDescription = shopDescription;
    }

    public int getNumberFollows() {
        return mNumberFollows;
    }

    public void setNumberFollows(int numberFollows) {
        // Same rule as setNumberWishlist: negative input is dropped, while zero and above replace
        // the count.
        if(numberFollows >=0) mNumberFollows = numberFollows;
    }

    public boolean isFollowedByMe() {
        return mIsFollowedByMe;
    }

    public void setIsFollowedByMe(boolean isFollowedByMe) {
        // Changes only the local flag; follower counts are not touched here and are updated
        // separately through their own setters.
        mIsFollowedByMe = isFollowedByMe;
    }
}

/*
 * Holds one rating summary: the total, buyer and seller counts, the average stars, the
 * pending-review count, and separate lists of seller and buyer reviews. Gson fills it from JSON,
 * and it travels as a Parcelable, with the reviews written through Review.CREATOR. The two list
 * getters tag each review with its side when those lists are first read.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Wraps the rating counts, the average stars and the seller and buyer reviews.
 */
public class RatingReview implements Parcelable {
    public enum UserType {
        SELLER,
        BUYER
    }

    @SerializedName("ratings_count_total")
    private int mCountTotal = 0;
    @SerializedName("ratings_count_buyer")
    private int mCountBuyer = 0;
    @SerializedName("ratings_count_seller")
    private int mCountSeller = 0;
    @SerializedName("stars_average")
    private float mStarsTotal = 0.0F;
    /**
     * Final and set only in the Parcel constructor or by Gson. This class has no setter for it.
     */
    @SerializedName("total_pending_reviews")
    private final int mTotalPendingReviews;
    @SerializedName("detail")
    private String mDetail;
    @SerializedName("seller")
    private ArrayList<Review> mSellerReviews = new ArrayList<Review>();
    @SerializedName("buyer")
    private ArrayList<Review> mBuyerReviews = new ArrayList<Review>();

    /**
     * Reads in the order writeToParcel wrote: three counts, the average, pending reviews, detail,
     * then the seller list before the buyer list. createTypedArrayList builds new lists, replacing
     * the field initializers.
     */
    protected RatingReview(Parcel in) {
        mCountTotal = in.readInt();
        mCountBuyer = in.readInt();
        mCountSeller = in.readInt();
        mStarsTotal = in.readFloat();
        mTotalPendingReviews = in.readInt();
        mDetail = in.readString();
        mSellerReviews = in.createTypedArrayList(Review.CREATOR);
        mBuyerReviews = in.createTypedArrayList(Review.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCountTotal);
        dest.writeInt(mCountBuyer);
        dest.writeInt(mCountSeller);
        dest.writeFloat(mStarsTotal);
        dest.writeInt(mTotalPendingReviews);
        dest.writeString(mDetail);
        dest.writeTypedList(mSellerReviews);
        dest.writeTypedList(mBuyerReviews);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RatingReview> CREATOR = new Parcelable.Creator<RatingReview>() {
        public RatingReview createFromParcel(Parcel in) {
            return new RatingReview(in);
        }

        public RatingReview[] newArray(int size) {
            return new RatingReview[size];
        }
    };

    /**
     * @return the list of seller reviews
     */
    public ArrayList<Review> getSellerReviews() {
        // Tags the reviews lazily. Only the first review is checked, so when it has no user type,
        // every review in the list is set to SELLER. Example: three untagged reviews all become
        // SELLER on the first call, and later calls skip the loop. The live list is returned, so
        // changes made by the caller reach this object.
        if (null == mSellerReviews) {
            mSellerReviews = new ArrayList<Review>();
        }
        if (!mSellerReviews.isEmpty()
                && null == mSellerReviews.get(0).getUserType()) {
            for (Review review : mSellerReviews) {
                review.setUserType(Review.UserType.SELLER);
            }
        }
        return mSellerReviews;
    }


    /**
     * @return the list of user reviews
     */
    public ArrayList<Review> getBuyerReviews() {
        // Same lazy tagging as getSellerReviews, but it marks every review as BUYER when the first
        // one has no user type.
        if (null == mBuyerReviews) {
            mBuyerReviews = new ArrayList<Review>();
        }
        if (!mBuyerReviews.isEmpty()
                && null == mBuyerReviews.get(0).getUserType()) {
            for (Review review : mBuyerReviews) {
                review.setUserType(Review.UserType.BUYER);
            }
        }
        return mBuyerReviews;
    }


    /**
     * @return the pendingReviews
     */
    public int getTotalPendingReviews() {
        return mTotalPendingReviews;
    }

    public String getDetail() {
        return mDetail;
    }

    public void setDetail(String detail) {
        this.mDetail = detail;
    }

    public int getCountTotal() {
        return mCountTotal;
    }

}

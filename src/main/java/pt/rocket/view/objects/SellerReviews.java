/*
 * Aggregates a seller's review score, review count, star value and list of Review objects parsed
 * by Gson, and parcels them in the order score, count, stars, list. The no-argument constructor
 * gives an empty placeholder with zero values and an empty list.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SellerReviews implements Parcelable{

    @Expose
    @SerializedName("score")
    private final double mScore;

    @SerializedName("count")
    private final int mReviewsCount;

    @Expose
    @SerializedName("stars")
    private final double mStars;

    @Expose
    @SerializedName("reviews")
    private ArrayList<Review> mReviews;

    public SellerReviews(){
        mScore = 0;
        mReviewsCount = 0;
        mStars = 0;
        mReviews = new ArrayList<>();
    }

    /**
     * The list is created before readList because readList appends into an existing list; the
     * Review class loader lets each element be rebuilt as a Review.
     */
    private SellerReviews(Parcel in) {
        mScore = in.readDouble();
        mReviewsCount = in.readInt();
        mStars = in.readDouble();
        mReviews = new ArrayList<>();
        in.readList(mReviews, Review.class.getClassLoader());
    }

    public double getScore() {
        return mScore;
    }

    public int getReviewsCount() {
        return mReviewsCount;
    }

    /**
     * Truncates toward zero, so 4.7 stars returns 4.
     */
    public int getStars() {
        return (int) mStars;
    }

    public ArrayList<Review> getReviews() {
        return mReviews;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mScore);
        dest.writeInt(mReviewsCount);
        dest.writeDouble(mStars);
        dest.writeList(mReviews);
    }

    public static final Creator<SellerReviews> CREATOR = new Creator<SellerReviews>() {
        @Override
        public final SellerReviews createFromParcel(Parcel in) {
            return new SellerReviews(in);
        }

        @Override
        public final SellerReviews[] newArray(int size) {
            return new SellerReviews[size];
        }
    };
}

/*
 * Holds one product review: date, comment, integer rating, screen name and nested reviewer info,
 * plus a star value and a count. The SerializedName keys map JSON fields for Gson, while mUserInfo
 * has no annotation and so matches on its field name under Gson's default naming. Parcel writes
 * and reads follow one fixed order, with the reviewer info nested as its own Parcelable.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProductRating implements Parcelable {
	@SerializedName("review_date")
	private long mReviewDate;
	@SerializedName("review_comment")
	private String mReviewComment;
	@SerializedName("review_rating")
	private int mRatingValue;
	@SerializedName("screen_name")
	private String mUserSreenName;
	private ProductRatingUser mUserInfo;
	@SerializedName("stars")
	private double mStars;
	@SerializedName("count")
	private int mStarsCount;
	
	/**
	 * Reads in the same order as writeToParcel; any reorder on one side must be mirrored on the
	 * other.
	 */
	public ProductRating(Parcel parcel) 
	{
		 mReviewDate = parcel.readLong();
		 mReviewComment = parcel.readString();
		 mRatingValue =parcel.readInt();
		 mUserSreenName = parcel.readString();
		 // Uses ProductRatingUser's class loader so the nested object can be re-created; it comes
		 // back null if null was written.
		 mUserInfo = parcel.readParcelable(ProductRatingUser.class.getClassLoader());
		 mStars = parcel.readDouble();
		 mStarsCount = parcel.readInt();
		 
	}
	/**
	 * Gives empty strings, zeros and an empty ProductRatingUser, so getters return non-null values
	 * on a fresh instance.
	 */
	public ProductRating()
	{
		mReviewDate =0;
		mReviewComment ="";
		mRatingValue = 0;
		mUserSreenName = "";
		mUserInfo = new ProductRatingUser();
		mStars = 0;
		mStarsCount = 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		parcel.writeLong(mReviewDate);
		parcel.writeString(mReviewComment);
		parcel.writeInt(mRatingValue);
		parcel.writeString(mUserSreenName);
		parcel.writeParcelable(mUserInfo, flags);
		parcel.writeDouble(mStars);
		parcel.writeInt(mStarsCount);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	public static final Creator<ProductRating> CREATOR = new Creator<ProductRating>() 
	{
		@Override
		public ProductRating createFromParcel(Parcel in) 
		{
			return new ProductRating(in);
		}

		@Override
		public ProductRating[] newArray(int size) 
		{
			return new ProductRating[size];
		}
	};
	public long getReviewDate()
	{
		return mReviewDate;
	}
	public void setReviewDate(long reviewDate)
	{
		this.mReviewDate =  reviewDate ;
	}
	public String getReviewComment()
	{
		return mReviewComment;
	}
	public void setReviewComment(String reviewComment)
	{
		this.mReviewComment = reviewComment;
	}
	public int getRatingValue()
	{
		return mRatingValue;
	}
	public void setRatingValue(int ratingValue)
	{
		this.mRatingValue = ratingValue;
	}
	public String getUserSreenName()
	{
		return mUserSreenName ;
	}
	public void setUserSreenName(String userSreenName)
	{
		this.mUserSreenName =  userSreenName ;
	}
	public void setUserInfo(ProductRatingUser userInfo)
	{
		this.mUserInfo =  userInfo ;
	}
	public ProductRatingUser getUserInfo()
	{
		return mUserInfo ;
	}
	public double getStars()
	{
		return mStars;
	}
	public int getStarsCount()
	{
		return mStarsCount;
	}
	public void setStars(double stars)
	{
		this.mStars =  stars ;
	}
	public void setStarsCount(int starsCount)
	{
		this.mStarsCount =  starsCount ;
	}

}

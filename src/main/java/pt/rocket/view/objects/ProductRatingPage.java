/*
 * Holds one page of review data: a list of ratings, the total number of ratings and a list of
 * users, filled from JSON through the SerializedName keys or rebuilt from a Parcel.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProductRatingPage  implements Parcelable{
	
	@SerializedName("users")
	private ArrayList<ProductSeller> mRatingUsersList;
	@SerializedName("ratings")
	private ArrayList<ProductRating> mProductRatings;
	@SerializedName("total_ratings")
	private int mTotalRatings;
	
	/**
	 * The only constructor; it reads ratings, then the total, then users, which is the order
	 * writeToParcel uses and not the order the fields are declared.
	 */
	protected ProductRatingPage(Parcel parcel) 
	{
		mProductRatings = parcel.createTypedArrayList(ProductRating.CREATOR);
		mTotalRatings = parcel.readInt();
		mRatingUsersList = parcel.createTypedArrayList(ProductSeller.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeTypedList(mProductRatings);
		parcel.writeInt(mTotalRatings);
		parcel.writeTypedList(mRatingUsersList);
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Creator<ProductRatingPage> CREATOR = new Creator<ProductRatingPage>() {
		@Override
		public ProductRatingPage createFromParcel(Parcel in) {
			return new ProductRatingPage(in);
		}

		@Override
		public ProductRatingPage[] newArray(int size) {
			return new ProductRatingPage[size];
		}
	};
	
	/**
	 * Returns the stored list itself, so changes made by callers show up in this page.
	 */
	public ArrayList<ProductRating> getProductRating()
	{
		return mProductRatings ;
	}

	public ArrayList<ProductSeller> getRatingUsersList() 
	{
		return mRatingUsersList;
	}
	
	public int getTotalRatings() 
	{
		return mTotalRatings;
	}

}

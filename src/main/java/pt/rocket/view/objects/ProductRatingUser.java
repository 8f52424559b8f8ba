/*
 * Holds a reviewer's screen name and image URL, filled from JSON keys or a Parcel and nested
 * inside ProductRating.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ProductRatingUser implements Parcelable 
{
	@SerializedName("screen_name")
	private String mUserName;
	@SerializedName("image_url")
	private String mUserImageUrl;

	/**
	 * Uses empty strings rather than nulls, so a default ProductRating has usable user info.
	 */
	public ProductRatingUser()
	{
		mUserName ="";
		mUserImageUrl ="";
	}
	/**
	 * Reads the name before the image URL, matching the order writeToParcel writes them.
	 */
	protected ProductRatingUser(Parcel parcel) 
	{
		 mUserName = parcel.readString();
		 mUserImageUrl = parcel.readString();
	}
	public String getUserName()
	{
		return mUserName;
	}
	public void setUserName(String userName)
	{
		this.mUserName = userName;
	}
	public String getUserImageUrl()
	{
		return mUserImageUrl ;
	}
	public void setUserImageUrl(String userImageUrl)
	{
		this.mUserImageUrl = userImageUrl;
	}
	@Override
	public void writeToParcel(Parcel parcel, int flags) 
	{
		 parcel.writeString(mUserName);
		 parcel.writeString(mUserImageUrl);
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	public static final Creator<ProductRatingUser> CREATOR = new Creator<ProductRatingUser>() 
	{
		@Override
		public ProductRatingUser createFromParcel(Parcel in) 
		{
			return new ProductRatingUser(in);
		}

		@Override
		public ProductRatingUser[] newArray(int size) 
		{
			return new ProductRatingUser[size];
		}
	};
}

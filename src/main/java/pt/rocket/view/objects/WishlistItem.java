/*
 * Holds one wishlist entry decoded from JSON through its serialized keys, and carries it between
 * Android components as a Parcelable. Most getters return fields as they are. getTimeremaining
 * rewrites the raw remaining-hours string into a label such as "2d 1h 30m " on its first call, and
 * sets a flag so the label is never parsed again; that flag is also written to the parcel.
 * writeToParcel and the private Parcel constructor must keep the same field order, and brand,
 * condition, date and the in-wishlist flag are not parcelled, so a restored item has them null or
 * false.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pt.rocket.view.utils.TextUtils;

public class WishlistItem implements Parcelable {

   

	@SerializedName("brand_name")
	private String mBrand;
	@SerializedName("condition")
	private String mCondition;
	@SerializedName("config_sku")
	private String mSku;
	@SerializedName("product_name")
	private String mName;
	@SerializedName("is_available")
	private boolean mIsAvailable;
	@SerializedName("product_url_image")
	private String  mImageUrl;
	@SerializedName("product_url")
	private String  mProductUrl;
	
	@SerializedName("created_at")
	private String mDate;
	@SerializedName("product_type")
	private int mListType;
	@SerializedName("time_remaining")
	private String mTimeremaining;
	/**
	 * Transient, so JSON never sets it; it becomes true once mTimeremaining holds the formatted
	 * label instead of a number.
	 */
	private transient boolean mParsedTime = false;
	@SerializedName("seller_name")
	private String mSellerName;
	@SerializedName("product_in_customer_wishlist")
	private boolean mProductInWishlist;
	@SerializedName("special_price")
	private Double mSpecialPrice;
	@SerializedName("price")
	private Double mPrice;
	/**
	 * @return the mBrand
	 */
	public String getBrand() {
		return mBrand;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public String getProductUrl() {
		return mProductUrl;
	}

	public Double getPrice() {
		// A missing price reads as 0 here, while getSpecialPrice can still return the null field.
		return (mPrice != null ? mPrice : 0);
	}

	public boolean isParsedTime() {
		return mParsedTime;
	}
	public boolean isProductInWishlist() {
		return mProductInWishlist;
	}

	public String getCondition() {
		return (mCondition != null ? mCondition : "");
	}
	
	/**
	 * @return the mTimeremaining
	 */
	public String getTimeremaining() {
		// "0" is the constructor default, so an item without a remaining time skips parsing and
		// returns "0".
		if(!mTimeremaining.equals("0") && !mParsedTime ){
			// the remaining time is given in hours; its fractional part is turned into minutes
			Float time = Float.parseFloat(mTimeremaining);
			int days =0;
			// For "49.5", intValue is 49, which exceeds 24, so days is 2 and hours is 49 - 48 = 1;
			// the fraction 0.5 gives (int)50 * 60 / 100 = 30 minutes, so the result is "2d 1h 30m
			// ".
			if(time.intValue()>24){
				days= time.intValue() /24;
			}
			int hours = time.intValue() - (days * 24);
			// The fraction is cut to two decimal digits before scaling, so 0.257 counts as 25 and
			// gives 25 * 60 / 100 = 15 minutes.
			int minutes = (int) ((time%1) * 100) *60 /100;
			
			// Zero parts are left out, so "0.5" yields only "30m ", with a trailing space.
			mTimeremaining = "";
			if(days >0){
				mTimeremaining+= days + "d " ;
			}
			if(hours >0){
				mTimeremaining+= hours + "h " ;
			}
			if(minutes >0){
				mTimeremaining+= minutes + "m " ;
			}

			mParsedTime = true;
		}
		
		return mTimeremaining;
	}

	/**
	 * @return the mSellerName
	 */
	public String getSellerName() {
		return mSellerName;
	}
	
	public WishlistItem() {
		super();
		// Gson builds items through this constructor, so an entry whose JSON lacks time_remaining
		// keeps "0".
		mTimeremaining = "0";
	}

	public String getSku() {
		return mSku;
	}
	

	public String getName() {
		return mName;
	}
	
	public boolean isAvailable() {
		return mIsAvailable;
	}
	
	public String getImageURL() {
		return mImageUrl;
	}
	
	public String getProductURL() {
		return mProductUrl;
	}
	
	public String getDate() {
		return TextUtils.formatDate(mDate, "yyyy-MM-dd");
	}
	
	public int getListType() {
		return mListType;
	}
	
	public Double getSpecialPrice() {
		// Falls back to the regular price when the special price is null or exactly 0.0; for
		// example, special 0.0 and price 120.0 return 120.0.
		return (mSpecialPrice != null && !mSpecialPrice.equals(Double.valueOf(0)) ) ? mSpecialPrice : mPrice;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSku);
		dest.writeString(mName);
		dest.writeByte((byte) (mIsAvailable ? 1 : 0));
		dest.writeString(mImageUrl);
		dest.writeString(mProductUrl);
		dest.writeInt(mListType);
		dest.writeString(mTimeremaining);
		dest.writeString(mSellerName);
		// Written so that an item parcelled after formatting does not try to parse its label as a
		// float again.
		dest.writeByte((byte) (mParsedTime ? 1 : 0));
		dest.writeValue(mPrice);
		dest.writeValue(mSpecialPrice);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one must be
	 * mirrored in the other.
	 */
	private WishlistItem(Parcel in) {
		mSku = in.readString();
		mName = in.readString();
		mIsAvailable = in.readByte() == 1 ? true : false;
		mImageUrl = in.readString();
		mProductUrl = in.readString();
		mListType = in.readInt();
		mTimeremaining = in.readString();
		mSellerName = in.readString();
		mParsedTime = in.readByte() == 1;
		mPrice = (Double) in.readValue(Double.class.getClassLoader());
		mSpecialPrice = (Double) in.readValue(Double.class.getClassLoader());
	}

	public static final Creator<WishlistItem> CREATOR = new Creator<WishlistItem>() {
		public WishlistItem createFromParcel(Parcel parcel) {
			return new WishlistItem(parcel);
		}

		public WishlistItem[] newArray(int size) {
			return new WishlistItem[size];
		}
	};

}

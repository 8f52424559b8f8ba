/*
 * Holds one seller's profile, which Gson fills from JSON using the SerializedName keys, and
 * carries it between Android components as a Parcelable or through Java serialization. The Parcel
 * constructor and writeToParcel must handle the fields in exactly the same order and with the same
 * types, because a Parcel stores values by position and not by name. A new field has to go at the
 * same position in both. The no-argument constructor gives the shop fields non-null defaults, so
 * getters such as getShopDescription work before any value is set.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ProductSeller implements Parcelable, Serializable {

	@SerializedName("screen_name")
	private String screenName;
	@SerializedName("rating_url")
	private String ratingUrl;
	@SerializedName("url")
	private String sellerUrl;
	@SerializedName("seller_id")
	private int sellerId;
	/**
	 * This field has no SerializedName, so Gson matches it by the field name itself, "location".
	 */
	@Expose
	private String location;
	@SerializedName("rating_count")
	private int ratingsCount;
	@SerializedName("rating_score")
	private double ratingScore;
	@SerializedName("rating_stars")
	private double ratingStars;
	@SerializedName("return_policy")
	private ReturnPolicy returnPolicy;	
	@SerializedName("created_at")
	private long mCreatedAt;
	@SerializedName("shop_description")
	private String mShopDescription;
	@SerializedName("shop_banner_url")
	private String mShopBannerUrl;
	@SerializedName("image")
	private String mSellerProfileImage;
	@SerializedName("is_followed")
	private boolean mIsFollowed;
	@SerializedName("is_trusted")
	private boolean mIsTrusted;
	@SerializedName("is_certified")
	private boolean mIsCertified;
	@SerializedName("contact_phone")
	private String mContactPhone;
    @SerializedName("dial_code")
    private String mDialCode;
    
	/**
	 * Reads values in the order writeToParcel wrote them. The banner URL comes before the creation
	 * time and the description, which differs from the field declarations. Swapping any two reads
	 * of the same type would put values into the wrong fields without any error.
	 */
	protected ProductSeller(Parcel in) {
		screenName = in.readString();
		ratingUrl = in.readString();
		sellerUrl = in.readString();
		sellerId = in.readInt();
		location = in.readString();
		ratingsCount = in.readInt();
		ratingScore = in.readDouble();
		ratingStars = in.readDouble();
		// ReturnPolicy's class loader lets readParcelable find that class's CREATOR. A null policy
		// written by writeParcelable is read back as null.
		returnPolicy = in.readParcelable(ReturnPolicy.class.getClassLoader());
		mShopBannerUrl = in.readString();
		mCreatedAt = in.readLong();
		mShopDescription = in.readString();
		mSellerProfileImage = in.readString();
		// Each flag was written as one byte, 1 or 0, so any nonzero byte reads back as true.
		mIsFollowed = in.readByte() != 0;
		mIsTrusted = in.readByte() != 0;
		mIsCertified = in.readByte() != 0;
		mContactPhone = in.readString();
        mDialCode = in.readString();
	}

	/**
	 * Must stay in step with the Parcel constructor. The flags are passed on to the nested return
	 * policy.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(screenName);
		dest.writeString(ratingUrl);
		dest.writeString(sellerUrl);
		dest.writeInt(sellerId);
		dest.writeString(location);
		dest.writeInt(ratingsCount);
		dest.writeDouble(ratingScore);
		dest.writeDouble(ratingStars);
		dest.writeParcelable(returnPolicy, flags);
		dest.writeString(mShopBannerUrl);
		dest.writeLong(mCreatedAt);
		dest.writeString(mShopDescription);
		dest.writeString(mSellerProfileImage);
		// Booleans go out as a single byte, 1 for true and 0 for false, which the reader decodes
		// with a nonzero test.
		dest.writeByte((byte) (mIsFollowed ? 1 : 0));
		dest.writeByte((byte) (mIsTrusted ? 1 : 0));
		dest.writeByte((byte) (mIsCertified ? 1 : 0));
		dest.writeString(mContactPhone);
        dest.writeString(mDialCode);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Android builds instances from a Parcel through this static field, which must be named
	 * CREATOR.
	 */
	public static final Parcelable.Creator<ProductSeller> CREATOR = new Parcelable.Creator<ProductSeller>() {
		public ProductSeller createFromParcel(Parcel in) {
			return new ProductSeller(in);
		}

		public ProductSeller[] newArray(int size) {
			return new ProductSeller[size];
		}
	};
	
	public void setReturnPolicy(ReturnPolicy returnPolicy) {
		this.returnPolicy = returnPolicy;
	}

    /**
     * Writes the same field as setIsFollowed, so either setter changes what isFollowed returns.
     */
    public void setFollowed(boolean isFollowed) {
        this.mIsFollowed = isFollowed;
    }

    public void setTrusted(boolean trusted) {
        this.mIsTrusted = trusted;
    }

    public void setContactPhone(String contactPhone) {
        this.mContactPhone = contactPhone;
    }
    
    public void setDialCode(String code) {
        this.mDialCode = code;
    }
    
    public String getDialCode() {
        return this.mDialCode;
    }
	
	/**
	 * Only the fields listed here get defaults. Screen name, the URLs, location and dial code stay
	 * null, and the numbers stay zero. When Gson uses this constructor, keys missing from the JSON
	 * keep these defaults.
	 */
	public ProductSeller(){
		mShopBannerUrl = "";
		mShopDescription = "";
		mSellerProfileImage = "";
		mCreatedAt = 0l;
		mIsFollowed = false;
		mIsTrusted = false;
		mIsCertified = false;
		mContactPhone = "";
	}

	/**
	 * @return the screenName
	 */
	public String getScreenName() {
		return screenName;
	}

	/**
	 * @param screenName the screenName to set
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * @return the ratingUrl
	 */
	public String getRatingUrl() {
		return ratingUrl;
	}

	/**
	 * @param ratingUrl the ratingUrl to set
	 */
	public void setRatingUrl(String ratingUrl) {
		this.ratingUrl = ratingUrl;
	}

	/**
	 * @return the sellerUrl
	 */
	public String getSellerUrl() {
		return sellerUrl;
	}

	/**
	 * @param sellerUrl the sellerUrl to set
	 */
	public void setSellerUrl(String sellerUrl) {
		this.sellerUrl = sellerUrl;
	}

	/**
	 * @return the sellerId
	 */
	public int getSellerId() {
		return sellerId;
	}

	/**
	 * @param sellerId the sellerId to set
	 */
	public void setSellerId(int sellerId) {
		this.sellerId = sellerId;
	}

	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * @return the ratingsCount
	 */
	public int getRatingsCount() {
		return ratingsCount;
	}

	/**
	 * @param ratingsCount the ratingsCount to set
	 */
	public void setRatingsCount(int ratingsCount) {
		this.ratingsCount = ratingsCount;
	}

	/**
	 * @return the ratingsScore
	 */
	public double getRatingScore() {
		return ratingScore;
	}

	/**
	 * @param ratingsScore the ratingsScore to set
	 */
	public void setRatingScore(double ratingsScore) {
		this.ratingScore = ratingsScore;
	}

	/**
	 * @return the ratingsStar
	 */
	public double getRatingStars() {
		return ratingStars;
	}

	/**
	 * @param ratingsStar the ratingsStar to set
	 */
	public void setRatingStars(double ratingsStar) {
		this.ratingStars = ratingsStar;
	}
	
	/**
	 * @return the return policy
	 */
	public ReturnPolicy getReturnPolicy() {
		return returnPolicy;
	}

	public String getShopBannerUrl() {
		return mShopBannerUrl;
	}

	public void setShopBannerUrl(String imageUrl) {
		mShopBannerUrl = imageUrl;
	}

	/**
	 * Trims on every read. A null field, as left by setShopDescription(null), comes back as an
	 * empty string. Example: a stored "  Great shop \n" comes back as "Great
	 * shop".
	 */
	public String getShopDescription() {
		return mShopDescription == null ? "" : mShopDescription.trim();
	}
	
	public String getSellerProfileImage() {
		return mSellerProfileImage;
	}

	public void setSellerProfileImage(String imageUrl) {
		mSellerProfileImage = imageUrl;
	}

	public boolean isFollowed() {
        return mIsFollowed;
    }

    /**
     * Same effect as setFollowed.
     */
    public void setIsFollowed(boolean isFollowed) {
        this.mIsFollowed = isFollowed;
    }
    
    public void setShopDescription(String shopDescription) {
        this.mShopDescription = shopDescription;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(long createdAt) {
        this.mCreatedAt = createdAt;
    }

    /**
     * Empty string by default. There is no matching setter for the certified flag, so it changes
     * only through JSON or a Parcel.
     */
    public String getContactPhone() {
        return mContactPhone;
    }

    public boolean isTrusted() {
        return mIsTrusted;
    }

    public boolean isCertified() {
        return mIsCertified;
    }
	
}

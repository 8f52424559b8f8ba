/*
 * Models one review parsed by Gson from JSON, with nested per-type ratings, and moves it between
 * Android components as a Parcel. Several getters prefer a buyer-specific field when it is
 * non-empty and fall back to a general one, so callers get one name, image or product label
 * whatever shape the response had. Status is kept as raw text and converted to and from
 * ReviewStatus by comparing it with the two text fields, which travel in the parcel too.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Review implements Parcelable {

	@SerializedName("screen_name")
	private final String mScreenName;
	@SerializedName("image")
	private final String mUserImage;
	/**
	 * Compared against mStatus in getStatus and written back by setStatus; they are constants,
	 * still written to the parcel, and the constructor reads past them.
	 */
	private static final String APPROVED_TEXT = "APPROVED";
	private static final String PENDING_TEXT = "PENDING";

	@SerializedName("buyer_id")
	private final int mBuyerId;
	@SerializedName("buyer_screen_name")
	private final String mBuyerScreenName;
	@SerializedName("buyer_image")
	private final String mBuyerImageUrl;

	@SerializedName("date")
	private final String mDateTime;
	@SerializedName("sku")
	private final String mProductSKU;
	@SerializedName("product_image")
	private final String mProductImageUrl;
	@SerializedName("name")
	private final String mProductName;
	@SerializedName("config_name")
	private final String mTitle;
	@SerializedName("detail")
	private final String mReview;

	@Expose
	@SerializedName("ratings")
	private final ArrayList<Rating> mRatings;

	@SerializedName("status")
	private String mStatus;

	@SerializedName("id_sales_order")
	private int orderId;

	@SerializedName("order_nr")
	private String orderNumber;

	/**
	 * Transient, so Gson neither reads nor writes it; it stays null until setUserType is called.
	 */
	private transient UserType mUserType;

	/**
	 * One rating entry; the parcel holds the title string followed by the integer value, and the
	 * constructor reads them back in that same order.
	 */
	private static class Rating implements Parcelable {

		@SerializedName("type_title")
		private final String mTitle;
		@SerializedName("option_value")
		private final int mRating;

		Rating(Parcel in) {
			mTitle = in.readString();
			mRating = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mTitle);
			dest.writeInt(mRating);
		}

		public static final Creator<Rating> CREATOR = new Creator<Rating>() {
			@Override
			public final Rating createFromParcel(Parcel in) {
				return new Rating(in);
			}

			@Override
			public final Rating[] newArray(int size) {
				return new Rating[size];
			}
		};
	}

	public enum  ReviewStatus {
		PENDING, APPROVED
	}

	public enum  UserType {
		SELLER, BUYER
	}

    /**
     * Reads fields in exactly the order writeToParcel writes them; a read added, removed or
     * swapped without the matching write shifts every later value.
     */
    protected Review(Parcel in) {
        this.mScreenName = in.readString();
        this.mUserImage = in.readString();
        this.mProductName = in.readString();
		in.readString();
		in.readString();

        this.mBuyerId = in.readInt();
        this.mBuyerScreenName = in.readString();
        this.mBuyerImageUrl = in.readString();

        this.mDateTime = in.readString();
        this.mProductSKU = in.readString();
        this.mProductImageUrl = in.readString();
        this.mTitle = in.readString();
        this.mReview = in.readString();
        this.mRatings = in.createTypedArrayList(Rating.CREATOR);
        this.mStatus = in.readString();
        this.orderId = in.readInt();
        this.orderNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mScreenName);
        dest.writeString(mUserImage);
        dest.writeString(mProductName);
		dest.writeString(APPROVED_TEXT);
		dest.writeString(PENDING_TEXT);

        dest.writeInt(mBuyerId);
        dest.writeString(mBuyerScreenName);
        dest.writeString(mBuyerImageUrl);

        dest.writeString(mDateTime);
        dest.writeString(mProductSKU);
        dest.writeString(mProductImageUrl);
        dest.writeString(mTitle);
        dest.writeString(mReview);
        dest.writeTypedList(mRatings);
        dest.writeString(mStatus);
        dest.writeInt(orderId);
        dest.writeString(orderNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Review> CREATOR = new Creator<Review>() {
        @Override
        public final Review createFromParcel(Parcel in) {
            return new Review(in);
        }

        @Override
        public final Review[] newArray(int size) {
            return new Review[size];
        }
    };

	public String getScreenName() {
		// Prefers the buyer screen name when it is non-null and non-empty; for example an empty
		// buyer name "" returns mScreenName instead.
		return mBuyerScreenName!= null && !mBuyerScreenName.isEmpty() ? mBuyerScreenName : mScreenName;
	}

	public String getDate() {
		return mDateTime;
	}

	public int getOrderId() {
		return orderId;
	}

	public String getSku() {
		return mProductSKU;
	}

	/**
	 * Any text other than APPROVED_TEXT, including PENDING_TEXT or an unknown value, maps to
	 * PENDING.
	 */
	public ReviewStatus getStatus() {
		if(mStatus.equals(APPROVED_TEXT)) {
			return ReviewStatus.APPROVED;
		}
		return ReviewStatus.PENDING;
	}

	public void setStatus(ReviewStatus status){
		mStatus = status == ReviewStatus.APPROVED ? APPROVED_TEXT : PENDING_TEXT;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getProductName() {
		// Falls back to the config title when the product name is null or empty.
		return mProductName!= null && !mProductName.isEmpty() ? mProductName : mTitle;
	}

	public String getDetail() {
		return mReview;
	}

	public int getOptionValue() {
		// Only the first rating's value is used; an empty list gives 0.
		if (!mRatings.isEmpty()) {
			return mRatings.get(0).mRating;
		}
		return 0;
	}

	public String getUserImage() {
		return mBuyerImageUrl!=null && !mBuyerImageUrl.isEmpty() ? mBuyerImageUrl : mUserImage;
	}

	public String getProductImage() {
		return mProductImageUrl;
	}

	public UserType getUserType() {
		return mUserType;
	}

	public void setUserType(UserType userType) {
		mUserType = userType;
	}
}

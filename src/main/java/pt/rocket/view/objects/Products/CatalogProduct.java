/*
 * Extends the shared product data with catalog listing details: seller, rating, image gallery,
 * buyer, location and counters. It is filled by Gson, by the copy constructor, or from a Parcel.
 * Its parcel layout is the BaseProduct layout followed by these fields, so the Parcel constructor
 * must call super first and then read in the order writeToParcel writes. getFirstImage supplies
 * the image that BaseProduct's copy constructor stores, preferring the gallery over the single
 * image field.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.rocket.view.objects.ProductRating;
import pt.rocket.view.objects.ProductSeller;

public class CatalogProduct extends BaseProduct implements Parcelable {
	
	@SerializedName("id")
	private String mId;
	@SerializedName("wishlist_counter")
	private int mWishlistCounter;
	@SerializedName("show_voucher_badge")
	private boolean mShowVoucherBadge = false;
	@SerializedName("condition")
	private String mCondition = "";
	@SerializedName("seller_screen_name")
	private String mSellerScreenName = "";
	public ProductSeller mProductSeller = new ProductSeller();
	@SerializedName("share_url")
	private String mShareUrl = "";
	@SerializedName("images")
	private ArrayList<String> mProductImages;
	@SerializedName("free_shipping")
	private boolean mHasFreeShipping = false;
	@SerializedName("buyer_name")
    private String mBuyerName = "";
	@SerializedName("buyer_image")
    private String mBuyerImage = "";
	@SerializedName("listing_location")
    private String mListingLocation = "";
    @SerializedName("mabaya_ad_info")
    private String mMabayaAdInfo = "";
    @SerializedName("rating")
    private ProductRating mProductRating = new ProductRating();
    @SerializedName("bought_times")
    private int mBoughtTimes = 0;
    
    /**
     * Gson uses this constructor, so absent keys keep these empty defaults; mProductImages is left
     * null, and getFirstImage handles that case.
     */
    public CatalogProduct() {
    	mId = "";
    	mWishlistCounter = 0;
    	mShowVoucherBadge = false;
    	mCondition = "";
    	mSellerScreenName = "";
    	mProductSeller = new ProductSeller();
    	mShareUrl = "";
    	mHasFreeShipping = false;
    	mBuyerName = "";
    	mBuyerImage = "";
    	mListingLocation = "";
    	mMabayaAdInfo = "";
    	mProductRating = new ProductRating();
    	mBoughtTimes = 0;
    }

    /**
     * super(in) must run first because the base fields occupy the start of the parcel; the
     * class loaders let the nested Parcelables be rebuilt.
     */
    protected CatalogProduct(Parcel in) {
        super(in);
        mId = in.readString();
        mWishlistCounter = in.readInt();
        mShowVoucherBadge = in.readByte() != 0;
        mCondition = in.readString();
        mSellerScreenName = in.readString();
        mProductSeller = in.readParcelable(ProductSeller.class.getClassLoader());
        mShareUrl = in.readString();
        mProductImages = in.createStringArrayList();
        mHasFreeShipping = in.readByte() != 0;
        mBuyerName = in.readString();
        mBuyerImage = in.readString();
        mListingLocation = in.readString();
        mMabayaAdInfo = in.readString();
        mProductRating = in.readParcelable(ProductRating.class.getClassLoader());
        mBoughtTimes = in.readInt();
    }

    /**
     * Besides the base fields copied by super, this shares the source's image list, seller and
     * rating objects instead of copying them. mBoughtTimes is copied from the source as well.
     */
    protected CatalogProduct(CatalogProduct product) {
        super(product);
        mId = product.getId();
        mWishlistCounter = product.getWishlistCounter();
        mShowVoucherBadge = product.isShowVoucherBadge();
        mCondition = product.getCondition();
        mSellerScreenName = product.getSellerScreenName();
        mShareUrl = product.getShareUrl();
        mProductImages = product.getProductImages();
        mHasFreeShipping = product.hasFreeShipping();
        mBuyerImage = product.getBuyerImage();
        mBuyerName = product.getBuyerName();
        mListingLocation = product.getListingLocation();
        mProductSeller = product.getSeller();
        mMabayaAdInfo = product.getMabayaAdInfo();
		mProductRating = product.getProductRating();
		mBoughtTimes = product.getBoughtTimes();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeInt(mWishlistCounter);
        dest.writeByte((byte) (mShowVoucherBadge ? 1 : 0));
        dest.writeString(mCondition);
        dest.writeString(mSellerScreenName);
        dest.writeParcelable(mProductSeller, flags);
        dest.writeString(mShareUrl);
        // A null image list is written as a null marker, and createStringArrayList then restores
        // null rather than an empty list.
        dest.writeStringList(mProductImages);
        dest.writeByte((byte) (mHasFreeShipping ? 1 : 0));
        dest.writeString(mBuyerName);
        dest.writeString(mBuyerImage);
        dest.writeString(mListingLocation);
        dest.writeString(mMabayaAdInfo);
        dest.writeParcelable(mProductRating, flags);
        dest.writeInt(mBoughtTimes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Shadows BaseProduct.CREATOR, so parcels written by a CatalogProduct are rebuilt as a
     * CatalogProduct with all its appended fields.
     */
    public static final Parcelable.Creator<CatalogProduct> CREATOR = new Parcelable.Creator<CatalogProduct>(){
        @Override
        public CatalogProduct createFromParcel(Parcel source) {
            return new CatalogProduct(source);
        }

        @Override
        public CatalogProduct[] newArray(int size) {
            return new CatalogProduct[size];
        }
    };

	public String getId() {
		return mId;
	}

	public String getSellerScreenName() {
		return mSellerScreenName;
	}

	public ProductSeller getSeller(){
	    return mProductSeller;
    }
	
	public String getCondition() {
		return mCondition;
	}

	/**
	 * Returns the live list, not a copy, so changes made through it affect this product and any
	 * copy that shares it.
	 */
	public ArrayList<String> getProductImages() {
		return mProductImages;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public boolean hasFreeShipping() {
		return mHasFreeShipping;
	}

	public int getWishlistCounter() {
		return mWishlistCounter;
	}

	public boolean isShowVoucherBadge() {
		return mShowVoucherBadge;
	}

	public String getBuyerName() {
		return mBuyerName;
	}

	public String getBuyerImage() {
		return mBuyerImage;
	}

	public String getListingLocation() {
		return mListingLocation;
	}

	/**
	 * Returns the first gallery image when the list has any entries, otherwise the base image
	 * field. For example, ["a.jpg","b.jpg"] gives "a.jpg", while a null or empty list gives
	 * getProductImage(), which defaults to "".
	 */
	public String getFirstImage() {
		String image = null;
		if( null != mProductImages && mProductImages.size() > 0)
			image = mProductImages.get(0);
		else
			image = getProductImage();

		return image;
	}

	public int getBoughtTimes() {
		return mBoughtTimes;
	}

	public String getMabayaAdInfo() {
        return mMabayaAdInfo;
    }

	public void setShowVoucherBadge(boolean mShowVoucherBadge) {
		this.mShowVoucherBadge = mShowVoucherBadge;
	}

	public void setCondition(String condition) {
		this.mCondition = condition;
	}

	public void setSellerScreenName(String sellerScreenName) {
		this.mSellerScreenName = sellerScreenName;
	}

	public void setShareUrl(String shareUrl) {
		this.mShareUrl = shareUrl;
	}

	public void setProductImages(ArrayList<String> productImages) {
		this.mProductImages = productImages;
	}

	public void setHasFreeShipping(boolean hasFreeShipping) {
		this.mHasFreeShipping = hasFreeShipping;
	}

	public void setBuyerName(String buyerName) {
		this.mBuyerName = buyerName;
	}

	public void setBuyerImage(String buyerImage) {
		this.mBuyerImage = buyerImage;
	}

	public void setListingLocation(String listingLocation) {
		this.mListingLocation = listingLocation;
	}

	public void setWishlistCounter(int wishlistCounter) {
		this.mWishlistCounter = wishlistCounter;
	}

	public void setProductSeller(ProductSeller productSeller) {
		this.mProductSeller = productSeller;
	}

	public ProductRating getProductRating() {
		return mProductRating;
	}

	public void setProductRating(ProductRating mProductRating) {
		this.mProductRating = mProductRating;
	}
	
	/**
	 * Writes mBoughtTimes, the value that getBoughtTimes returns and the parcel carries.
	 */
	public void setBoughtTimes(int boughtTimes) {
		this.mBoughtTimes = boughtTimes;
	}

	public void setId(String mId) {
		this.mId = mId;
	}
    
}

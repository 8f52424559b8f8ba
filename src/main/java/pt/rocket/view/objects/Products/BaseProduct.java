/*
 * Carries the identity, price and promotion data shared by product views, filled by Gson through
 * its serialized keys, by copying a CatalogProduct, or from a Parcel. The display strings for both
 * prices are built lazily from the numeric prices with CurrencyFormatter and cached in fields.
 * getSpecialPriceFormatted also checks the promotion window against the current time, using the
 * app country's time zone. getSpecialPriceConverted and getMaxSavingPercentage derive numbers from
 * the same two prices. The Parcel layout written here is read first by CatalogProduct, which
 * appends its own fields after it.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.utils.CurrencyFormatter;

public class BaseProduct implements Parcelable {
	
	@SerializedName("sku")
	private String mSku = "";
	@SerializedName("simple_sku")
	private String mSimpleSku;
	@SerializedName("name")
	private String mName = "";
	@SerializedName("brand")
	private String mBrand = "";
	/**
	 * This field and mSpecialPriceFormatted act as caches filled by the formatted-price getters;
	 * both travel in the parcel, so a restored object keeps the text.
	 */
	private String mPriceFormatted;
	private String mSpecialPriceFormatted;
	@SerializedName("allow_cod")
	private boolean mAllowCod = false;
	@SerializedName("is_buyable")
	private boolean mIsBuyable;
	@SerializedName("price")
	private Double mPrice = 0.0;
	@SerializedName("special_price")
	private Double mSpecialPrice = 0.0;
	@SerializedName("max_saving_percentage")
	private Double mMaxSavingPercentage = 0.0;
	@SerializedName("product_in_customer_wishlist")
	private boolean mIsInWishlist = false;
	@SerializedName("special_to_date")
	private String mSpecialToDate = "";
	@SerializedName("special_from_date")
	private String mSpecialFromDate = "";
	@SerializedName("image")
	private String mProductImage = "";
	
	/**
	 * Gson calls this constructor, so keys absent from the JSON keep these defaults; in
	 * particular, a product counts as buyable unless is_buyable says otherwise.
	 */
	public BaseProduct() {
		mSku = "";
		mName = "";
		mBrand = "";
		mAllowCod = false;
        mSpecialPrice = 0.0; 
		mPrice = 0.0;
		mMaxSavingPercentage = 0.0;
		mIsInWishlist = false;
		mSpecialToDate = "";
		mSpecialFromDate = "";
		mProductImage = "";
		mIsBuyable = true;
	}

	/**
	 * Must read in the same order writeToParcel writes: nine strings, the wishlist and COD bytes,
	 * the special, regular and max-saving doubles, then the buyable byte. Subclass constructors
	 * call this first and continue reading where it stops.
	 */
	protected BaseProduct(Parcel in) {
		mSku = in.readString();
		mName = in.readString();
        mSimpleSku = in.readString();
        mBrand = in.readString();
        mPriceFormatted = in.readString();
        mSpecialPriceFormatted = in.readString();
        mSpecialToDate = in.readString();
        mSpecialFromDate = in.readString();
        mProductImage = in.readString();
        mIsInWishlist = in.readByte() != 0;
        mAllowCod = in.readByte() != 0;
        mSpecialPrice = in.readDouble();
	    mPrice = in.readDouble();
	    mMaxSavingPercentage = in.readDouble();
        mIsBuyable = in.readByte() != 0;
	}

	/**
	 * Copies only the shared fields: the simple SKU and the cached price strings stay unset, and
	 * the image becomes the product's getFirstImage result.
	 */
	public BaseProduct(CatalogProduct product) {
		mSku = product.getSku();
		mName = product.getName();
		mBrand = product.getBrand();
		mPrice = product.getPrice();
		mSpecialPrice = product.getSpecialPrice();
		mMaxSavingPercentage = product.getMaxSavingPercentage();
		mSpecialToDate = product.getSpecialToDate();
		mSpecialFromDate = product.getSpecialFromDate();
		mProductImage = product.getFirstImage();
		mIsInWishlist  = product.isInWishlist();
        mIsBuyable = product.isBuyable();
        mAllowCod = product.isAllowCod();
	}

	public String getSimpleSku() {
        return mSimpleSku;
    }
    
    public Boolean isBuyable() {
        return mIsBuyable;
    }
    
    public String getBrand() {
        return mBrand;
    }
    
    public String getSku() {
        return mSku;
    }
    
    public boolean isInWishlist() {
        return mIsInWishlist;
    }
    
    public void setInWishlist(boolean value) {
    	this.mIsInWishlist = value;
    }
    
    public String getName() {
        return mName;
    }

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.mName = name;
	}

	public String getSpecialFromDate() {
		return mSpecialFromDate;
	}

	public String getSpecialToDate() {
		return mSpecialToDate;
	}

	public String getProductImage() {
		return mProductImage;
	}

    public boolean isAllowCod() {
        return mAllowCod;
    }

    public void setAllowCod(boolean allowCod) {
        mAllowCod = allowCod;
    }
    
    /**
     * Uses the special price when it is set and nonzero, otherwise the regular price, then
     * multiplies by the current country's rate if a country is set. For example, special 0.0,
     * price 100.0 and rate 0.5 give 50.0; with no country the result is 100.0.
     */
    public Double getSpecialPriceConverted() {
        Double specialPrice;
        if(mSpecialPrice != null && mSpecialPrice.doubleValue() != 0.0){ 
            specialPrice = mSpecialPrice;
        } else {
            specialPrice = mPrice;
        }
        
        double price = specialPrice != null ? specialPrice : 0;
        
        if(null != CustomApplication.INSTANCE.getCountry()){
        	if(specialPrice != null ){                                
        		price = (specialPrice * CustomApplication.INSTANCE.getCountry().getRate());
        	}                            
        }

        return price;
    }

    public Double getPrice() {
        return mPrice;
    }
    
    public String getPriceFormatted() {
        // The text is computed only once; later setPrice calls leave it as it is until
        // setPriceFormatted replaces it.
        if(TextUtils.isEmpty(mPriceFormatted)){
            mPriceFormatted = CurrencyFormatter.formatCurrency(mPrice);
        }
        return mPriceFormatted;
    }
    
    public Double getSpecialPrice() {
        return mSpecialPrice;
    }
    
    public String getSpecialPriceFormatted() {
        if(TextUtils.isEmpty(mSpecialPriceFormatted)){
        	// A special price of 0 or below falls back to the regular price text.
        	if(Double.valueOf(0.0) < mSpecialPrice){
        		mSpecialPriceFormatted = CurrencyFormatter.formatCurrency(mSpecialPrice);
        	} else {
        		mSpecialPriceFormatted = getPriceFormatted();
        	}
        }
        
        // Starts as inside the promotion; parse failures are printed and leave it that way, so an
        // unreadable date keeps the special text.
        boolean inSpecial = true;
        // Each date is read as "yyyy-MM-dd HH:mm:ss" and shifted by the country's time-zone offset
        // before it is compared with System.currentTimeMillis().
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // When both dates are present, the product is out of promotion if the current time is
        // after the end or before the start.
        if(mSpecialToDate != null && !mSpecialToDate.isEmpty() && mSpecialFromDate != null && !mSpecialFromDate.isEmpty())
            try{
                Date auxToDate = format.parse(mSpecialToDate);
                Date auxFromDate = format.parse(mSpecialFromDate);
                long toDate = auxToDate.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());
                long fromDate = auxFromDate.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());
                if(System.currentTimeMillis() > toDate || System.currentTimeMillis() < fromDate){
                    inSpecial = false;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        
        // This second check tests a single bound: the start date when one is present, otherwise
        // the end date.
        if( mSpecialFromDate != null && !mSpecialFromDate.isEmpty()){
            try{
                Date auxFromDate = format.parse(mSpecialFromDate);
                long fromDate = auxFromDate.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());
                if(System.currentTimeMillis() < fromDate){
                    inSpecial = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if( mSpecialToDate != null && !mSpecialToDate.isEmpty() ){
            try{
                Date auxToDate = format.parse(mSpecialToDate);
                long toDate = auxToDate.getTime() - CustomApplication.INSTANCE.getTimeZoneOffset(CustomApplication.INSTANCE.getCountry().getTimezone());
                if(System.currentTimeMillis() > toDate){
                    inSpecial = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // Outside the window, the cache is overwritten with the regular price text. Because the
        // cache is then non-empty, later calls never return to formatting the special price.
        if(!inSpecial){
        	mSpecialPriceFormatted = getPriceFormatted();
        }
        return mSpecialPriceFormatted;
    }
    
    /**
     * When the stored value is null or 0.0, both prices are set and the special price is
     * nonzero, the value is derived and kept in the field. For example, price 200.0 and special
     * 150.0 give 100 - round(75.0) = 25.0, and special 133.0 gives 100 - round(66.5) = 33.0.
     */
    public Double getMaxSavingPercentage() {
        //This is not the value received from API so we need to compute it
        if((mMaxSavingPercentage == null || mMaxSavingPercentage.equals(Double.valueOf(0.0)))
                && mSpecialPrice != null && mPrice != null
                && mPrice != mSpecialPrice && mSpecialPrice.doubleValue() != 0.0){
            mMaxSavingPercentage = (100.0 - Math.round(mSpecialPrice*100.0/mPrice) );
        }
        return mMaxSavingPercentage;
    }

    public void setSimpleSku(String simpleSku) {
        mSimpleSku = simpleSku;
    }
    
    public void setSpecialPrice(Double specialPrice) {
        this.mSpecialPrice = specialPrice;
    }
    
	public void setSpecialPriceFormatted(String specialPriceFormatted) {
		this.mSpecialPriceFormatted = specialPriceFormatted;
	}

	public void setSpecialToDate(String specialToDate) {
		this.mSpecialToDate = specialToDate;
	}

	public void setSpecialFromDate(String specialFromDate) {
		this.mSpecialFromDate = specialFromDate;
	}
    
    public void setIsBuyable(Boolean isBuyable) {
        this.mIsBuyable = isBuyable;
    }
    
    public void setBrand(String brand) {
        this.mBrand = brand;
    }

	public void setSku(String sku) {
		this.mSku = sku;
	}
    
    public void setPrice(Double price) {
		this.mPrice = price;
	}
    
    public void setPriceFormatted(String priceFormatted) {
		this.mPriceFormatted = priceFormatted;
	}
    
    public void setMaxSavingPercentage(Double MaxSavingPercentage) {
        this.mMaxSavingPercentage = MaxSavingPercentage;
    }
    
    public void setProductImage(String productImage) {
		this.mProductImage = productImage;
	}
    
    /**
     * @return true if there is a discount in the product. False if there is no discount
     */
    public boolean hasDiscount(){
        // A special price of 0.0 means there is no promotion, so it never counts as a discount.
        if( false == (mPrice == null ? mSpecialPrice == null : mPrice.equals(mSpecialPrice)) && mSpecialPrice.doubleValue() != 0.0){
            return true;
        }
        return false;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSku);
        dest.writeString(mName);
        dest.writeString(mSimpleSku);
        dest.writeString(mBrand);
        dest.writeString(mPriceFormatted);
        dest.writeString(mSpecialPriceFormatted);
        dest.writeString(mSpecialToDate);
        dest.writeString(mSpecialFromDate);
        dest.writeString(mProductImage);
        dest.writeByte((byte) (mIsInWishlist ? 1 : 0));
        dest.writeByte((byte) (mAllowCod ? 1 : 0));
		// A null price is written as 0.0, keeping the layout that saved drafts use.
		dest.writeDouble(mSpecialPrice != null ? mSpecialPrice : 0.0);
		dest.writeDouble(mPrice != null ? mPrice : 0.0);
		dest.writeDouble(mMaxSavingPercentage != null ? mMaxSavingPercentage : 0.0);
        dest.writeByte((byte) (mIsBuyable ? 1 : 0));
    }

    /**
     * Rebuilds a plain BaseProduct; CatalogProduct declares its own CREATOR, so its parcels
     * rebuild the subclass.
     */
    public static final Creator<BaseProduct> CREATOR = new Creator<BaseProduct>(){
        @Override
        public BaseProduct createFromParcel(Parcel source) {
            return new BaseProduct(source);
        }

        @Override
        public BaseProduct[] newArray(int size) {
            return new BaseProduct[size];
        }
    };
}

/*
 * Extends the base product with one purchasable variant's size, quantity, stock counts and special
 * price listing, filled by Gson from its JSON keys or copied from a catalog product. Parcelling
 * writes the base fields first through super, then this class's fields in a fixed order that the
 * Parcel constructor reads back the same way. Available stock is derived as total minus reserved.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.objects.SpecialPriceListing;

public class SimpleProduct extends BaseProduct implements Parcelable {

    @SerializedName("quantity")
    private int mQuantity = 0;

    @SerializedName("total_stock")
    private int mTotalStock = 0;

    @SerializedName("reserved_stock")
    private int mReservedStock = 0;

    @SerializedName("size")
    private String mSize;

    @SerializedName("special_price_listing")
    private SpecialPriceListing mSpecialPriceListing;

    public SimpleProduct() {
        super();
        mQuantity = 0;
        mTotalStock = 0;
        mReservedStock = 0;
        mSize = "";
    }

    /**
     * super(in) must run first because writeToParcel calls super.writeToParcel before writing the
     * quantity, so the base fields lead the stream.
     */
    public SimpleProduct(Parcel in) {
        super(in);
        mQuantity = in.readInt();
        mTotalStock = in.readInt();
        mReservedStock = in.readInt();
        mSize = in.readString();
        mSpecialPriceListing = in.readParcelable(SpecialPriceListing.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mQuantity);
        dest.writeInt(mTotalStock);
        dest.writeInt(mReservedStock);
        dest.writeString(mSize);
        dest.writeParcelable(mSpecialPriceListing, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimpleProduct> CREATOR = new Creator<SimpleProduct>() {
        @Override
        public SimpleProduct createFromParcel(Parcel in) {
            return new SimpleProduct(in);
        }

        @Override
        public SimpleProduct[] newArray(int size) {
            return new SimpleProduct[size];
        }
    };

    /**
     * Only the base part is copied; this class's fields keep their initializers, so the counts are
     * 0 and the size and price listing are null.
     */
    public SimpleProduct(CatalogProduct catalogProduct) {
        super(catalogProduct);
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getSizeVariation() {
        return mSize;
    }
    
    public void setSizeVariation(String sizeVariation) {
        this.mSize = sizeVariation;
    }

    public int getReservedStock() {
        return mReservedStock;
    }
    
    public void setReservedStock(int reservedStock) {
        this.mReservedStock = reservedStock;
    }

    public void setTotalStock(int totalStock) {
        mTotalStock = totalStock;
    }
    
    public String getSize() {
        return mSize;
    }

    public int getTotalStock() {
        return mTotalStock;
    }

    /**
     * Not clamped: total 10 and reserved 3 give 7, while reserved above total gives a negative
     * number.
     */
    public int getAvailableStock() {
        return mTotalStock - mReservedStock;
    }

    /**
     * Pairs the SKU with the size value, the same string getSize returns.
     */
    public GenericObject getObject() {
        return new GenericObject(getSku(), getSizeVariation());
    }

    public SpecialPriceListing getSpecialPriceListing() {
        return mSpecialPriceListing;
    }
}

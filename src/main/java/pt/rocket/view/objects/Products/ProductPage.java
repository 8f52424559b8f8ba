/*
 * Holds a product page response, a detailed product plus its seller, which Gson maps from the
 * "data" and "seller" keys, and carries both across Android Parcels. Each is written and read as a
 * nested Parcelable, so either may be null.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pt.rocket.view.objects.ProductSeller;

public class ProductPage implements Parcelable {

    @SerializedName("data")
    private DetailedProduct mProduct;
    
    @SerializedName("seller")
    private ProductSeller mSeller;
    
    public ProductPage(){
        
    }
    
    /**
     * Reads in exactly the order writeToParcel writes, product then seller; swapping either side
     * would give each field the other's bytes.
     */
    protected ProductPage(Parcel in) {
        mProduct = in.readParcelable(DetailedProduct.class.getClassLoader());
        mSeller = in.readParcelable(ProductSeller.class.getClassLoader());
    }

    public static final Creator<ProductPage> CREATOR = new Creator<ProductPage>() {
        @Override
        public ProductPage createFromParcel(Parcel in) {
            return new ProductPage(in);
        }

        @Override
        public ProductPage[] newArray(int size) {
            return new ProductPage[size];
        }
    };

    public DetailedProduct getProduct() {
        return mProduct;
    }

    public void setProduct(DetailedProduct product) {
        mProduct = product;
    }

    public ProductSeller getSeller() {
        return mSeller;
    }

    public void setSeller(ProductSeller seller) {
        mSeller = seller;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mProduct, flags);
        dest.writeParcelable(mSeller, flags);
    }
}

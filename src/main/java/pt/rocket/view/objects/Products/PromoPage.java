/*
 * Holds a promotion page response: a list of promo sections and a list of sellers that Gson fills
 * from "sections" and "sellers", plus a string-keyed seller map that callers fill or replace.
 * Parcelling writes the two lists as typed lists and reads them back in the same order through
 * each element type's CREATOR.
 */
package pt.rocket.view.objects.Products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.objects.ProductSeller;
import pt.rocket.view.objects.PromoSection;

public class PromoPage implements Parcelable {

    @SerializedName("sections")
    ArrayList<PromoSection> mPromoSections;

    @SerializedName("sellers")
    ArrayList<ProductSeller> mProductSellers;

    /**
     * Not part of the parcel, so a page rebuilt from a Parcel starts with a new empty map rather
     * than the sender's entries.
     */
    HashMap<String, ProductSeller> mSellerMap = new HashMap<String, ProductSeller>();

    public PromoPage(){
        
    }
    protected PromoPage(Parcel in) {
        mPromoSections = in.createTypedArrayList(PromoSection.CREATOR);
        mProductSellers = in.createTypedArrayList(ProductSeller.CREATOR);
    }

    public static final Creator<PromoPage> CREATOR = new Creator<PromoPage>() {
        @Override
        public PromoPage createFromParcel(Parcel in) {
            return new PromoPage(in);
        }

        @Override
        public PromoPage[] newArray(int size) {
            return new PromoPage[size];
        }
    };

    public ArrayList<PromoSection> getPromoSections() {
        return mPromoSections;
    }

    public void setPromoSections(ArrayList<PromoSection> promoSections) {
        mPromoSections = promoSections;
    }

    public ArrayList<ProductSeller> getProductSellers() {
        return mProductSellers;
    }

    public HashMap<String, ProductSeller> getSellerMap() {
        return mSellerMap;
    }

    public void setSellerMap(HashMap<String, ProductSeller> sellerMap) {
        mSellerMap = sellerMap;
    }

    public void setProductSellers(ArrayList<ProductSeller> productSellers) {
        mProductSellers = productSellers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Element order within each list is kept, since writeTypedList and createTypedArrayList
        // walk the list in index order.
        dest.writeTypedList(mPromoSections);
        dest.writeTypedList(mProductSellers);
    }
}

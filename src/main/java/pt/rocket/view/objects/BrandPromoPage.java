/*
 * Wraps the list of brand promo sections read from the JSON key "sections". The list is parcelled
 * as a typed list, and each element is rebuilt through BrandPromoSection.CREATOR.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BrandPromoPage implements Parcelable {

    @SerializedName("sections")
    ArrayList<BrandPromoSection> mPromoSections;

    /**
     * Returns the stored list itself, which is null if nothing was set or deserialized.
     */
    public ArrayList<BrandPromoSection> getPromoSections() {
        return mPromoSections;
    }

    public void setPromoSections(ArrayList<BrandPromoSection> promoSections) {
        this.mPromoSections = promoSections;
    }

    public BrandPromoPage() {
    }

    // The sellers argument is not stored
    public BrandPromoPage(ArrayList<BrandPromoSection> sections, ArrayList<ProductSeller> sellers) {
        mPromoSections = sections;
    }

    protected BrandPromoPage(Parcel in) {
        // Must mirror writeTypedList in writeToParcel. A null list that was written comes back as
        // null, not as an empty list.
        mPromoSections = in.createTypedArrayList(BrandPromoSection.CREATOR);
    }

    public static final Creator<BrandPromoPage> CREATOR = new Creator<BrandPromoPage>() {
        @Override
        public BrandPromoPage createFromParcel(Parcel in) {
            return new BrandPromoPage(in);
        }

        @Override
        public BrandPromoPage[] newArray(int size) {
            return new BrandPromoPage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPromoSections);
    }
}

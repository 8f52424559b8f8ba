/*
 * Represents one promo section with a title, an id, a product count (JSON "product_count") and a
 * list of brand results. The object is parcelled field by field: the count first, then the title
 * and id, then the brands as a typed list. The Parcel constructor reads them back in that same
 * order. Equality depends on the title alone.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BrandPromoSection implements Parcelable{

        @Expose
        private String title;
        @Expose
        private String id;
        @SerializedName("product_count")
        @Expose
        private int totalProducts;
        @Expose
        private ArrayList<Brand> results;

        public BrandPromoSection() {

        }

    /**
     * The read order (int, two strings, then the list) must stay in step with writeToParcel, or
     * each field picks up another field's bytes.
     */
    protected BrandPromoSection(Parcel in) {
        totalProducts = in.readInt();
        title = in.readString();
        id = in.readString();
        results = in.createTypedArrayList(Brand.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalProducts);
        dest.writeString(title);
        dest.writeString(id);
        dest.writeTypedList(results);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BrandPromoSection> CREATOR = new Creator<BrandPromoSection>() {
        @Override
        public BrandPromoSection createFromParcel(Parcel in) {
            return new BrandPromoSection(in);
        }

        @Override
        public BrandPromoSection[] newArray(int size) {
            return new BrandPromoSection[size];
        }
    };

    public ArrayList<Brand> getBrands() {
        // Replaces a null list with an empty list kept in the field. Items a caller adds to the
        // returned list are therefore seen by later calls.
        if(results == null)
            results = new ArrayList<Brand>();
        return results;
    }

    public void setBrands(ArrayList<Brand> brands) {
        this.results = brands;
    }

    public void setTotal(int total) {
        totalProducts = total;
    }

    public int getTotal() {
        return totalProducts;
    }

        /**
         * @return The title
         */
        public String getTitle() {
            return title;
        }

        /**
         * @return The id
         */
        public String getId() {
            return id;
        }

    public void setTitle(String title) {this.title = title;}

    public void setId(String id) {
       this.id = id;
    }


    /**
     * Two sections are equal when their titles match; two null titles also count as a match.
     */
    @Override
    public boolean equals(Object o) {
        if(o == null)
            return false;

        if(o instanceof BrandPromoSection){
            BrandPromoSection section = (BrandPromoSection)o;
            // For example, titles "Top" and "Top" are equal, two null titles are equal, and null
            // compared with "Top" is not.
            return this.title == null ? section.getTitle() == null : this.title.equals(section.getTitle());
        }
        return false;
    }

    public void setResults(ArrayList<Brand> results) {
        this.results = results;
    }
}

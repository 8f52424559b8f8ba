/*
 * Holds one teaser read from JSON by Gson and passed between components as a Parcelable. The type
 * arrives as a numeric string and becomes a Type constant only when asked for. The phone and
 * tablet image URLs are filled lazily from the image list, matched by device type and screen
 * density, and then cached in their own fields.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import pt.rocket.view.utils.Device;

public class Teaser implements Parcelable {

    public Teaser() {}

    /**
     * Reads the fields in the same order writeToParcel writes them. The image list comes last and
     * is read with the TeaserImageSpecification class loader so its entries can be rebuilt.
     */
    private Teaser (Parcel in) {

        mImageUrl = in.readString();
        mImageTabletUrl = in.readString();
        mUrl = in.readString();
        typeStr = in.readString();
        mTeaserName = in.readString();

        //Read images
        imageList = new ArrayList<>();
        in.readList(imageList, TeaserImageSpecification.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeString(mImageUrl);
        parcel.writeString(mImageTabletUrl);
        parcel.writeString(mUrl);
        parcel.writeString(typeStr);
        parcel.writeString(mTeaserName);

        parcel.writeList(imageList);
    }

    public static final Creator<Teaser> CREATOR = new Creator<Teaser>() {
        @Override
        public Teaser createFromParcel(Parcel in) {
            return new Teaser(in);
        }

        @Override
        public Teaser[] newArray(int size) {
            return new Teaser[size];
        }
    };

    private static final String TAG = "Teaser";

    public enum Type {
        UNKNOWN(0),
        CATALOG(1),
        PRODUCT(2),
        ALL_SELLER_PRODUCTS(3),
        CAMPAIGN(4);

        private final Integer value;

        public final Integer getValue() {
            return value;
        }

        Type(Integer value) {
            this.value = value;
        }

        /**
         * Compares the string with each constant's value, so "1" to "4" map directly. Any other
         * string, including "0", falls back to CATALOG rather than UNKNOWN. The argument must not
         * be null because equals is called on it.
         */
        public static Type byStrValue(String value) {
            Log.i(TAG,"code1campaign byStrValue : " + value);
            if (value.equals(CATALOG.value.toString())) {
                return CATALOG;
            } else if (value.equals(PRODUCT.value.toString())) {
                return PRODUCT;
            } else if (value.equals(ALL_SELLER_PRODUCTS.value.toString())) {
                return ALL_SELLER_PRODUCTS;
            } else if (value.equals(CAMPAIGN.value.toString())) {
                Log.i(TAG,"code1campaign CAMPAIGN");
                return CAMPAIGN;
            }
            return CATALOG;
        }
    }

    @SerializedName("url")
    private String mUrl;
    private String mImageUrl;
    private String mImageTabletUrl;

    @Expose
    @SerializedName("image_list")
    private List<TeaserImageSpecification> imageList = new ArrayList<>();

    @SerializedName("type")
    private String typeStr;

    @SerializedName("teaser_name")
    private String mTeaserName;

    /**
     * On a call with no URL set, takes the first spec whose device type is "phone", picks its URL
     * for the current density, and caches it. If no phone spec exists, the field stays as it was,
     * and the next call repeats the search.
     */
    public String getImageUrl() {
        if (TextUtils.isEmpty(mImageUrl)) {
            for (TeaserImageSpecification spec:imageList) {
                if (TextUtils.equals(spec.getDeviceType(), "phone")) {
                    mImageUrl = spec.getUrlByResolution(Device.getDensityString());
                    break;
                }
            }
        }
        return mImageUrl;
    }

    /**
     * Works like getImageUrl, but uses the first "tablet" spec and its own cache field.
     */
    public String getImageTabletUrl() {
        if (TextUtils.isEmpty(mImageTabletUrl)) {
            for (TeaserImageSpecification spec:imageList) {
                if (TextUtils.equals(spec.getDeviceType(), "tablet")) {
                    mImageTabletUrl = spec.getUrlByResolution(Device.getDensityString());
                    break;
                }
            }
        }
        return mImageTabletUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setImageTabletUrl(String imageTabletUrl) {
        mImageTabletUrl = imageTabletUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * A null or empty type becomes UNKNOWN and is normalised to "0". Otherwise the parsed number
     * is used as an index into values(), which works because each constant's value equals its
     * ordinal; for example, "4" gives CAMPAIGN. A non-numeric string throws NumberFormatException,
     * and a number outside 0 to 4 throws an index exception.
     */
    public Type getType() {
        int value;
        if (typeStr == null || typeStr.equals("")) {
            value = 0;
            typeStr = "0";
        } else {
            value = Integer.parseInt(typeStr);
        }
        return Type.values()[value];
    }

    /**
     * Stores the ordinal as text, so getType reads back the same constant.
     */
    public void setType(Type type) {
        typeStr = String.valueOf(type.ordinal());
    }

    public String getTeaserName() {
        return mTeaserName;
    }

    public void setTeaserName(String teaserName) { mTeaserName = teaserName; }

}

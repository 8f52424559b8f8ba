/*
 * Holds one brand's name, catalog url and logo url. Gson fills it through the JSON keys "name",
 * "url" and "image_url", or code sets them with the setters, and it travels between screens as a
 * Parcelable.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A brand of a home page brand section: its name, catalog url and logo.
 */
public class Brand implements Parcelable {

    @SerializedName("name")
    private String mName;
    @SerializedName("url")
    private String mUrl;
    @SerializedName("image_url")
    private String mImageUrl;

    public Brand() {
    }

    /**
     * Reads name, url, then image url, the order writeToParcel writes them. If one order changes
     * without the other, the values land in the wrong fields.
     */
    private Brand(Parcel in) {
        mName = in.readString();
        mUrl = in.readString();
        mImageUrl = in.readString();
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mUrl);
        dest.writeString(mImageUrl);
    }

    /**
     * Android uses this to rebuild brands, and arrays of them, from a parcel.
     */
    public static final Parcelable.Creator<Brand> CREATOR = new Parcelable.Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel in) {
            return new Brand(in);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };
}

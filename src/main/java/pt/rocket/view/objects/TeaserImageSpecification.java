/*
 * Describes the image URLs for one device type at three screen densities. Instances are filled
 * from JSON or a Parcel, and Teaser uses them to pick a URL for the current density. The fields
 * are final and are set only by the Parcel constructor or by deserialization.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TeaserImageSpecification implements Parcelable {

    private static final String STRING_HDPI = "hdpi";
    private static final String STRING_MDPI = "mdpi";

    @Expose
    @SerializedName("device_type")
    private final String deviceType;

    @Expose
    @SerializedName("mdpi")
    private final String mdpiUrl;

    @Expose
    @SerializedName("hdpi")
    private final String hdpiUrl;

    @Expose
    @SerializedName("xhdpi")
    private final String xhdpiUrl;

    /**
     * Reads device type, then the mdpi, hdpi and xhdpi URLs, in the same order writeToParcel
     * writes them.
     */
    public TeaserImageSpecification(Parcel in) {
        this.deviceType = in.readString();
        this.mdpiUrl = in.readString();
        this.hdpiUrl = in.readString();
        this.xhdpiUrl = in.readString();
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Starts from the xhdpi URL and replaces it only on an exact "hdpi" or "mdpi" match. A null
     * value, "xhdpi" or any other string therefore returns the xhdpi URL.
     */
    public String getUrlByResolution(String resolution) {
        String result = xhdpiUrl;

        if (TextUtils.equals(STRING_HDPI, resolution)) {
            result = hdpiUrl;
        } else if (TextUtils.equals(STRING_MDPI, resolution)) {
            result = mdpiUrl;
        }

        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(deviceType);
        parcel.writeString(mdpiUrl);
        parcel.writeString(hdpiUrl);
        parcel.writeString(xhdpiUrl);
    }

    public static final Creator<TeaserImageSpecification> CREATOR = new Creator<TeaserImageSpecification>() {
        @Override
        public TeaserImageSpecification createFromParcel(Parcel in) {
            return new TeaserImageSpecification(in);
        }

        @Override
        public TeaserImageSpecification[] newArray(int size) {
            return new TeaserImageSpecification[size];
        }
    };
}

/*
 * Holds four Version entries read from JSON, each under a package-name key, and carries them
 * across Parcel boundaries. The Parcel constructor and writeToParcel must use the same field
 * order, because a Parcel returns values by position. getEntryByKey maps a key string back to its
 * field.
 */
package pt.rocket.framework.responses;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import pt.rocket.view.objects.Version;

public class VersionInfo implements Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them; swapping two lines on
     * either side would put values into the wrong fields.
     */
    protected VersionInfo(Parcel in) {
        comKaymuAndroid = in.readParcelable(Version.class.getClassLoader());
        comKaymuDev = in.readParcelable(Version.class.getClassLoader());
        comKaymuMarketDev = in.readParcelable(Version.class.getClassLoader());
        comKaymuMarketAndroid = in.readParcelable(Version.class.getClassLoader());
    }

    /**
     * Parcelable requires CREATOR, and Android looks it up by name to rebuild instances and
     * arrays.
     */
    public static final Creator<VersionInfo> CREATOR = new Creator<VersionInfo>() {
        @Override
        public VersionInfo createFromParcel(Parcel in) {
            return new VersionInfo(in);
        }

        @Override
        public VersionInfo[] newArray(int size) {
            return new VersionInfo[size];
        }
    };

    /**
     * The fields are final and assigned only in the Parcel constructor here; Gson fills them by
     * reflection when it parses JSON.
     */
    @Expose
    @SerializedName("com.kaymu.android")
    private final Version comKaymuAndroid;

    @Expose
    @SerializedName("com.kaymu.dev")
    private final Version comKaymuDev;

    @Expose
    @SerializedName("com.kaymumarket.dev")
    private final Version comKaymuMarketDev;

    @Expose
    @SerializedName("com.kaymumarket.android")
    private final Version comKaymuMarketAndroid;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(comKaymuAndroid, flags);
        dest.writeParcelable(comKaymuDev, flags);
        dest.writeParcelable(comKaymuMarketDev, flags);
        dest.writeParcelable(comKaymuMarketAndroid, flags);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    /**
     * Comparison ignores case, so the same key in upper case also matches. An unknown key returns
     * null, and a null key throws a NullPointerException.
     */
    public Version getEntryByKey(String key) {
        if (key.equalsIgnoreCase("com.kaymu.android")) {
            return comKaymuAndroid;
        } else if (key.equalsIgnoreCase("com.kaymu.dev")) {
            return comKaymuDev;
        } else if (key.equalsIgnoreCase("com.kaymumarket.dev")) {
            return comKaymuMarketDev;
        } else if (key.equalsIgnoreCase("com.kaymumarket.android")) {
            return comKaymuMarketAndroid;
        } else {
            return null;
        }
    }
}

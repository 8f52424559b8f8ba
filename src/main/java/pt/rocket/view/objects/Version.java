/*
 * Holds a minimum and a current version number, read from JSON and passed through a Parcel as two
 * ints. The values are fixed once the object is built.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Version implements Parcelable {
    private static final String TAG = Version.class.getSimpleName();

    @Expose
    @SerializedName("min_version")
    private final int minimumVersion;

    @Expose
    @SerializedName("cur_version")
    private final int currentVersion;

    /**
     * Both numbers default to zero when no data is given.
     */
    public Version() {
        this.minimumVersion = 0;
        this.currentVersion = 0;
    }

    public Version(int minimumVersion, int currentVersion) {
        this.minimumVersion = minimumVersion;
        this.currentVersion = currentVersion;
    }

    public int getMinimumVersion() {
        return minimumVersion;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(minimumVersion);
        dest.writeInt(currentVersion);
    }

    /**
     * Reads the minimum before the current version, matching the write order in writeToParcel.
     * Reordering either side alone would swap the two values.
     */
    private Version(Parcel in) {
        minimumVersion = in.readInt();
        currentVersion = in.readInt();
    }

    /**
     * Public, so the Parcelable mechanism can find this creator by reflection when reading a
     * Version from a Parcel.
     */
    public static final Parcelable.Creator<Version> CREATOR
            = new Parcelable.Creator<Version>() {
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}

/*
 * Carries a package name, a comparison operator and a version value, all kept as plain strings.
 * They are filled by Gson or through the setters and passed between components as a Parcelable.
 * Nothing here parses, checks or compares these values; callers read them back through the
 * getters.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VersionConfig implements Parcelable {

    @SerializedName("package_name")
    private String mVersionPackage;

    @SerializedName("operator")
    private String versionOperator;

    @SerializedName("version")
    private String versionValue;

    /**
     * All three fields stay null until they are set or deserialized.
     */
    public VersionConfig() {
    }

    public void setVersionPackage(String versionPackage) {
        mVersionPackage = versionPackage;
    }

    public void setVersionOperator(String versionOperator) {
        this.versionOperator = versionOperator;
    }

    public void setVersionValue(String versionValue) {
        this.versionValue = versionValue;
    }

    /**
     * Reads package, operator and version in exactly the order writeToParcel writes them. The two
     * methods must change together, or the strings will land in the wrong fields.
     */
    protected VersionConfig(Parcel in) {
        mVersionPackage = in.readString();
        versionOperator = in.readString();
        versionValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVersionPackage);
        dest.writeString(versionOperator);
        dest.writeString(versionValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<VersionConfig> CREATOR = new Parcelable.Creator<VersionConfig>() {
        @Override
        public VersionConfig createFromParcel(Parcel in) {
            return new VersionConfig(in);
        }

        @Override
        public VersionConfig[] newArray(int size) {
            return new VersionConfig[size];
        }
    };

    public String getVersionPackage() {
        return mVersionPackage;
    }

    public String getVersionOperator() {
        return versionOperator;
    }

    public String getVersionValue() {
        return versionValue;
    }
}

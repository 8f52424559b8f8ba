package pt.rocket.view.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Version of the installed app: its version name, as shown to the user, and its version code, as
 * compared with the versions the server announces.
 */
public class ApplicationVersion implements Parcelable {

    private final String mVersionName;

    private final int mVersionCode;

    public ApplicationVersion(String versionName, int versionCode) {
        mVersionName = versionName;
        mVersionCode = versionCode;
    }

    protected ApplicationVersion(Parcel in) {
        mVersionName = in.readString();
        mVersionCode = in.readInt();
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    /**
     * The version name, e.g. "3.1".
     */
    @Override
    public String toString() {
        return mVersionName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mVersionName);
        dest.writeInt(mVersionCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ApplicationVersion> CREATOR = new Creator<ApplicationVersion>() {
        @Override
        public ApplicationVersion createFromParcel(Parcel in) {
            return new ApplicationVersion(in);
        }

        @Override
        public ApplicationVersion[] newArray(int size) {
            return new ApplicationVersion[size];
        }
    };
}

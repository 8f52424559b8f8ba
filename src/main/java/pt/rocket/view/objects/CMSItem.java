/*
 * Holds a label and text pair read from the JSON keys "label" and "text", and parcels it as two
 * strings in that order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CMSItem implements Parcelable {

    /**
     * Both fields start as empty strings rather than null for objects built with the no-arg
     * constructor.
     */
    @SerializedName("label")
    private String mLabel = "";
    @SerializedName("text")
    private String mText = "";

    public String getLabel() {
        return mLabel;
    }

    public String getText() {
        return mText;
    }

    public CMSItem() {
        mLabel = "";
        mText = "";
    }

    /**
     * Reads the label and then the text, matching the order in writeToParcel. A null that was
     * written stays null, with no fallback to an empty string.
     */
    private CMSItem(Parcel in) {
        mLabel = in.readString();
        mText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mText);
    }

    public static final Parcelable.Creator<CMSItem> CREATOR = new Parcelable.Creator<CMSItem>() {

        @Override
        public CMSItem createFromParcel(Parcel in) {
            return new CMSItem(in);
        }

        @Override
        public CMSItem[] newArray(int size) {
            return new CMSItem[size];
        }
    };

}

/*
 * Carries one help entry, a display label plus a URL, that Gson fills from the "label" and "url"
 * JSON keys and that Android can pass between components as a Parcelable.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Help item of Help object
 *
 */
public class HelpItem implements Parcelable{

    /**
     * Both fields start as empty strings, so an item made with the no-argument constructor, or
     * parsed from JSON that lacks a key, returns "" from its getter rather than null.
     */
    @SerializedName("label")
    private String mLabel = "";
    @SerializedName("url")
    private String mUrl = "";
    
    public HelpItem(){}

    /**
     * Reads label then url, the same order writeToParcel writes them; swapping either side would
     * swap the two values.
     */
    private HelpItem(Parcel source){
        mLabel = source.readString();
        mUrl = source.readString();
    }

    public String getLabel(){
        return mLabel;
    }

    public String getUrl(){
        return mUrl;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mUrl);
    }
    
    public static final Creator<HelpItem> CREATOR = new Creator<HelpItem>() {
        
        @Override
        public HelpItem[] newArray(int size) {
            return new HelpItem[size];
        }
        
        @Override
        public HelpItem createFromParcel(Parcel source) {
            return new HelpItem(source);
        }
    };

}

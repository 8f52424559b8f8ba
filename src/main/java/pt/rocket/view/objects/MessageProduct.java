/*
 * Carries the sku and image of a message thread's product. Gson reads it from JSON and it travels
 * between screens as a Parcelable. With no setters, its fields are set only by Gson or from a
 * parcel.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The product a message thread is about: its sku and image.
 */
public class MessageProduct implements Parcelable {

    @SerializedName("sku")
    private String mSku;
    @SerializedName("image")
    private String mImage;

    public MessageProduct() {
    }

    /**
     * Reads sku then image, the same order writeToParcel writes them, so the two orders must stay
     * matched.
     */
    private MessageProduct(Parcel in) {
        mSku = in.readString();
        mImage = in.readString();
    }

    public String getSku() {
        return mSku;
    }

    public String getImage() {
        return mImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSku);
        dest.writeString(mImage);
    }

    public static final Parcelable.Creator<MessageProduct> CREATOR = new Parcelable.Creator<MessageProduct>() {
        @Override
        public MessageProduct createFromParcel(Parcel in) {
            return new MessageProduct(in);
        }

        @Override
        public MessageProduct[] newArray(int size) {
            return new MessageProduct[size];
        }
    };
}

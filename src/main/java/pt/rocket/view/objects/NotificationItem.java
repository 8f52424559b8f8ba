/*
 * Represents one notification: id, type, message, link, image URL, read flag and timestamp. It is
 * parsed by Gson through the package-private no-argument constructor or built with the full
 * constructor, and carried across a Parcel. The private Parcel constructor delegates to
 * initialize, which reads the fields in writeToParcel's order. getImageUrl percent-encodes spaces
 * in the stored URL before returning it.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NotificationItem implements Parcelable {

    public final static Parcelable.Creator<NotificationItem> CREATOR = new Parcelable.Creator<NotificationItem>() {

        @Override
        public NotificationItem createFromParcel(Parcel source) {
            return new NotificationItem(source);
        }

        @Override
        public NotificationItem[] newArray(int size) {
            return new NotificationItem[size];
        }
    };

    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String MESSAGE_KEY = "message";
    private static final String LINK_KEY = "link";
    private static final String IMAGE_KEY = "image";
    private static final String IS_READ_KEY = "is_read";
    private static final String TIMESTAMP_KEY = "timestamp";

    @SerializedName(ID_KEY)
    String mId;
    @SerializedName(TYPE_KEY)
    String mType;
    @SerializedName(LINK_KEY)
    String mLink;
    @SerializedName(IMAGE_KEY)
    String mImageUrl;
    @SerializedName(MESSAGE_KEY)
    String mMessage;
    @SerializedName(IS_READ_KEY)
    boolean mIsRead;
    @SerializedName(TIMESTAMP_KEY)
    long mTimeStamp;

    // Parse via GSON
    NotificationItem() {
    }

    /**
     * isRead is a Boolean unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public NotificationItem(String id, String type, String message, String link,
            String image, Boolean isRead, long timeStamp) {
        mId = id;
        mType = type;
        mMessage = message;
        mLink = link;
        mImageUrl = image;
        mIsRead = isRead;
        mTimeStamp = timeStamp;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getLink() {
        return mLink;
    }

    /**
     * Replaces every space with %20 and stores the result back, so "a b.png" becomes "a%20b.png"
     * from then on. A later writeToParcel writes the encoded form, and repeated calls change
     * nothing further. Only spaces are encoded, and a null or empty URL is returned unchanged.
     */
    public String getImageUrl() {
        if (mImageUrl != null && !mImageUrl.isEmpty()) {
            mImageUrl = mImageUrl.replace(" ", "%20");
        }
        return mImageUrl;
    }

    /**
     * A null argument throws a NullPointerException on unboxing.
     */
    public void setIsRead(Boolean isRead) {
        mIsRead = isRead;
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean isRead() {
        return mIsRead;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mType);
        dest.writeString(mLink);
        dest.writeString(mImageUrl);
        dest.writeString(mMessage);
        // The flag travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (mIsRead ? 1 : 0));
        dest.writeLong(mTimeStamp);
    }

    private NotificationItem(Parcel source) {
        initialize(source);
    }

    /**
     * Reads each field in the exact order writeToParcel writes it; any byte other than 1 reads as
     * false.
     */
    protected void initialize(Parcel source){
        mId = source.readString();
        mType = source.readString();
        mLink = source.readString();
        mImageUrl = source.readString();
        mMessage = source.readString();
        mIsRead = source.readByte() == 1;
        mTimeStamp = source.readLong();
    }

}

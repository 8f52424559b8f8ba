/*
 * Holds a batch of notifications, the item list plus total and unseen counts, which Gson parses
 * from the Notifications, total_notifications and total_unseen_notifications keys. The object is
 * also moved through a Parcel. The private Parcel constructor delegates to initialize, which reads
 * the total, the item list and the unseen count in the order writeToParcel writes them.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Notification implements Parcelable {

    public final static Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {

        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    private static final String NOTIFICATIONS_KEY = "Notifications";
    private static final String TOTAL_NOTIFICATIONS_KEY = "total_notifications";
    private static final String UNSEEN_NOTIFICATIONS_KEY = "total_unseen_notifications";

    @SerializedName(NOTIFICATIONS_KEY)
    ArrayList<NotificationItem> mNotificationItems;
    @SerializedName(TOTAL_NOTIFICATIONS_KEY)
    private int mTotalNotifications;
    @SerializedName(UNSEEN_NOTIFICATIONS_KEY)
    private int mTotalUnseenNotifications;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as read in initialize
        dest.writeInt(mTotalNotifications);
        // writeList writes each item through writeValue, which for a Parcelable records its class
        // name before its fields.
        dest.writeList(mNotificationItems);
        dest.writeInt(mTotalUnseenNotifications);
    }

    public ArrayList<NotificationItem> getNotificationItems() {
        return mNotificationItems;
    }
    
    public int getTotalNotifications() {
        return mTotalNotifications;
    }
    
    public int getTotalUnseenNotifications() {
        return mTotalUnseenNotifications;
    }
    
    /**
     * Reached only through CREATOR; all reading happens in initialize.
     */
    private Notification(Parcel source) {
        initialize(source);
    }
    
    /**
     * Any change to the write order in writeToParcel must be mirrored here.
     */
    protected void initialize(Parcel source){
        mTotalNotifications = source.readInt();
        // The NotificationItem class loader is needed so readArrayList can find the class named in
        // the parcel and rebuild each item; the result is a new list.
        mNotificationItems = source.readArrayList(NotificationItem.class.getClassLoader());
        mTotalUnseenNotifications = source.readInt();
    }
}

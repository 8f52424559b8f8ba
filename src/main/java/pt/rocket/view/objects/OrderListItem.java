/*
 * Holds only an order's id and number, filled by Gson from order_id and order_nr, and passes them
 * between components as a Parcelable. The Parcel constructor reads the two strings in the same
 * order that writeToParcel writes them, id first.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OrderListItem implements Parcelable {

    @SerializedName("order_id")
    private String mOrderId;

    @SerializedName("order_nr")
    private String mOrderNumber;

    public static final Creator<OrderListItem> CREATOR = new Creator<OrderListItem>() {
        public OrderListItem createFromParcel(Parcel in) {
            return new OrderListItem(in);
        }

        public OrderListItem[] newArray(int size) {
            return new OrderListItem[size];
        }
    };

    protected OrderListItem(Parcel in) {
        // Swapping these two reads would silently exchange the id and the number, since both are
        // plain strings.
        mOrderId = in.readString();
        mOrderNumber = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOrderId);
        dest.writeString(mOrderNumber);
    }

    public String getOrderId() {
        return mOrderId;
    }

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    public String getOrderNumber() {
        return mOrderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        mOrderNumber = orderNumber;
    }
}

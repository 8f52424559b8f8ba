/*
 * Describes one user-facing action, made of an id, a label and a url, read from the JSON keys
 * "id", "label" and "url". It also declares int type codes and string action ids for callers to
 * compare against. To parcel the object, the three strings are written in a fixed order, and the
 * Parcel constructor reads them back in that same order; CREATOR routes unparceling to that
 * constructor. After construction, only the label can be changed.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BaseAction implements Parcelable {

    /**
     * The type codes are not contiguous. Draft types use 10 to 12, listing types use 20 to 23, and
     * contact seller uses 30.
     */
    public static final int ACTION_TYPE_INVALID = -1;
    public static final int ACTION_TYPE_IMPLICIT = 1;
    public static final int ACTION_TYPE_FORM = 2;
    public static final int ACTION_TYPE_POPUP = 3;
    public static final int ACTION_TYPE_VALIDATION = 4;
    public static final int ACTION_CONFIRM_ACTION = 5;
    public static final int ACTION_TYPE_CARRIER_ACTION = 6;
    public static final int ACTION_TYPE_RATE = 7;
    public static final int ACTION_TYPE_DRAFT_EDIT = 10;
    public static final int ACTION_TYPE_DRAFT_CANCEL = 11;
    public static final int ACTION_TYPE_DRAFT_PREVIEW = 12;
    public static final int ACTION_TYPE_CONTACT_SELLER = 30;
    public static final int ACTION_TYPE_LISTING_EDIT = 20;
    public static final int ACTION_TYPE_LISTING_CANCEL = 21;
    public static final int ACTION_TYPE_LISTING_RELIST = 22;
    public static final int ACTION_TYPE_LISTING_SHARE = 23;
    /**
     * Each id ends in _buyer or _seller, so one event has a separate id for each side, for example
     * ConfirmDelivery_seller and ConfirmDelivery_buyer.
     */
    public static final String ACTION_ID_CONFIRM_PICKUP = "ConfirmPickup_buyer";
    public static final String ACTION_ID_CONFIRM_DISPATCH = "ConfirmDispatch_seller";
    public static final String ACTION_ID_CONFIRM_DELIVERY_SELLER = "ConfirmDelivery_seller";
    public static final String ACTION_ID_CONFIRM_DELIVERY_BUYER = "ConfirmDelivery_buyer";
    public static final String ACTION_ID_REVIEW = "Reviewed_seller";
    public static final String ACTION_ID_REVIEW_BUYER = "Reviewed_buyer";
    public static final String ACTION_ID_CONFIRM_MONEY_RECEIVED = "ConfirmedMoneyReceived_seller";
    public static final String ORDER_CANCEL_SELLER_ID = "Cancel_seller";
    public static final String ORDER_CANCEL_BUYER_ID = "Cancel_buyer";

    @SerializedName("id")
    String mActionId;
    @SerializedName("label")
    String mActionLabel;
    @SerializedName("url")
    String mActionUrl;

    public BaseAction() {

    }

    public BaseAction(String actionId, String actionLabel, String actionUrl) {
        mActionId = actionId;
        mActionLabel = actionLabel;
        mActionUrl = actionUrl;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        // The write order id, label, url must match the order used by the Parcel constructor. A
        // null string is written and read back as null.
        dest.writeString(mActionId);
        dest.writeString(mActionLabel);
        dest.writeString(mActionUrl);
    }

    /**
     * This constructor is public, unlike the private Parcel constructors elsewhere, so code
     * outside the class can also build an instance from a Parcel.
     */
    public BaseAction(Parcel in) {
        mActionId = in.readString();
        mActionLabel = in.readString();
        mActionUrl = in.readString();
    }

    public static final Parcelable.Creator<BaseAction> CREATOR = new Parcelable.Creator<BaseAction>() {
        public BaseAction createFromParcel(Parcel in) {
            return new BaseAction(in);
        }

        public BaseAction[] newArray(int size) {
            return new BaseAction[size];
        }
    };

    public String getActionId() {
        return mActionId;
    }

    public String getActionLabel() {
        return mActionLabel;
    }

    /**
     * This is the only mutator. The id and url stay as they were set at construction or
     * deserialization.
     */
    public void setActionLabel(String label) {
        mActionLabel = label;
    }

    public String getActionUrl() {
        return mActionUrl;
    }

}

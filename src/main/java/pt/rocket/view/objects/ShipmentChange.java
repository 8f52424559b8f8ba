/*
 * Holds one shipment update for an order: identifiers, tracking number, expected delivery date and
 * next-step text. It is filled either by Gson from the JSON keys in the annotations or by the
 * public constructor. It can be passed between Android components as a Parcelable. writeToParcel
 * writes the five strings in a fixed order, and the Parcel constructor, reached through CREATOR,
 * reads them back in that same order. Getters and setters give plain mutable access with no
 * validation.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Shipment change content
 * 
 *
 */
public class ShipmentChange implements Parcelable {

	@SerializedName("order_id")
    private String mOrderId;

    @SerializedName("order_number")
    private String mOrderNumber; // Sales order number

    @SerializedName("tracking_number")
    private String mTrackingNumber;
    
    /**
     * Kept as the raw string received; no date parsing or format check is done here.
     */
    @SerializedName("expected_delivery_date")
    private String mExpectedDeliveryDate; // Expected delivery date
    
    @SerializedName("next_steps")
    private String mNextSteps;
	
	/**
	 * Shipment change
     * @param orderId (String)
     * @param orderNumber (String)
     * @param trackingNumber (String)
     * @param expectedDeliveryDate (String)
     * @param nextSteps (String)
     */
	public ShipmentChange(String orderId, String orderNumber, String trackingNumber, String expectedDeliveryDate, String nextSteps) {
		
		mOrderId = orderId;
        mOrderNumber = orderNumber;
        mTrackingNumber = trackingNumber;
        mExpectedDeliveryDate = expectedDeliveryDate;
        mNextSteps = nextSteps;
        
	}
	
	/**
	 * Must read in exactly the order writeToParcel writes: order id, order number, tracking
	 * number, expected delivery date, next steps. Since all five are strings, swapping two lines
	 * would silently put values into the wrong fields.
	 */
	protected ShipmentChange(Parcel in) {
        mOrderId = in.readString();
        mOrderNumber = in.readString();
        mTrackingNumber = in.readString();
        mExpectedDeliveryDate = in.readString();
        mNextSteps = in.readString();
    }

    /**
     * Used by the platform to rebuild single instances and typed arrays when a ShipmentChange is
     * read from a Parcel.
     */
    public static final Creator<ShipmentChange> CREATOR = new Creator<ShipmentChange>() {
        @Override
        public ShipmentChange createFromParcel(Parcel in) {
            return new ShipmentChange(in);
        }

        @Override
        public ShipmentChange[] newArray(int size) {
            return new ShipmentChange[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mOrderId);
        dest.writeString(mOrderNumber);
        dest.writeString(mTrackingNumber);
        dest.writeString(mExpectedDeliveryDate);
        dest.writeString(mNextSteps);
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
	
	public String getTrackingNumber() {
		return mTrackingNumber;
	}
	
	public void setTrackingNumber(String trackingNumber) {
		mTrackingNumber = trackingNumber;
	}
	
	public String getExpectedDeliveryDate() {
		return mExpectedDeliveryDate;
	}
	
	public void setExpectedDeliveryDate(String expectedDeliveryDate) {
		mExpectedDeliveryDate = expectedDeliveryDate;
	}
	
	public String getNextSteps() {
		return mNextSteps;
	}
	
	public void setNextSteps(String nextSteps) {
		mNextSteps = nextSteps;
	}

}

/*
 * Represents one shipping option from a shipping calculation: label, delivery time, cost, type and
 * matrix id, with label and id held by GenericObject. Gson fills it from JSON, and
 * ShippingCalculation parcels it inside its fee list. All values go into one Bundle under the
 * private key constants and are read back by the same keys, so their order does not matter but the
 * keys must stay in step.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class contains the shipping option label, delivery time, 
 * shipping cost, type and matrix id
 * 
 *
 */
public class ShippingFeeCalc extends GenericObject implements Serializable, Parcelable {
	
	private static final String TAG = ShippingFeeCalc.class.getSimpleName();
	
	private static final String SHIPPING_CALCULATOR_LABEL_KEY = "label";
	
	@SerializedName("delivery_time")
	private String deliveryTime;

	@Expose
	private String cost;
	
	@Expose
	private String type;
	
	@SerializedName("matrix_id")
	private int matrixId;
	
	private static final String SHIPPING_CALCULATOR_COST_KEY = "cost";
	
	private static final String SHIPPING_CALCULATOR_TYPE_KEY = "type";
	
	private static final String SHIPPING_CALCULATOR_DELIVERY_TIME_KEY = "delivery_time";
	
	private static final String SHIPPING_CALCULATOR_MATRIX_ID_KEY = "matrix_id";
	
	private static final String SHIPPING_CALCULATOR_ID_KEY = "id";
	
	/**
	 * Constructs an empty ShippingFeeCalc
	 */
	public ShippingFeeCalc() {
		super("", "");
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	public String getShippingLabel() {
		return label;
	}
	
	public String getShippingTime() {
		return deliveryTime;
	}
	
	/**
	 * Cost is kept as the string received, not as a number.
	 */
	public String getShippingCost() {
		return cost;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle bundle = new Bundle();
		
		// add data to bundle
		bundle.putString(SHIPPING_CALCULATOR_LABEL_KEY, label);
		bundle.putString(SHIPPING_CALCULATOR_COST_KEY, cost);
		bundle.putString(SHIPPING_CALCULATOR_DELIVERY_TIME_KEY, deliveryTime);
		bundle.putString(SHIPPING_CALCULATOR_TYPE_KEY, type);
		bundle.putInt(SHIPPING_CALCULATOR_MATRIX_ID_KEY, matrixId);
		bundle.putString(SHIPPING_CALCULATOR_ID_KEY, id);
		
		dest.writeBundle(bundle);
		
	}
	
	/**
	 * Constructs a shipping fee calculation from a parcel
	 * @param in (Parcel)
	 */
	protected ShippingFeeCalc(Parcel in) {
		// The base part starts with empty strings and is then filled from the Bundle rather than
		// read from the Parcel directly.
		super("", "");
		
		Bundle bundle = in.readBundle();
		
		// load data from bundle
		label = bundle.getString(SHIPPING_CALCULATOR_LABEL_KEY);
		cost = bundle.getString(SHIPPING_CALCULATOR_COST_KEY);
		deliveryTime= bundle.getString(SHIPPING_CALCULATOR_DELIVERY_TIME_KEY);
		type = bundle.getString(SHIPPING_CALCULATOR_TYPE_KEY);
		// getInt returns 0 when the key is absent, so a Bundle without a matrix id yields 0.
		matrixId = bundle.getInt(SHIPPING_CALCULATOR_MATRIX_ID_KEY);
		id = bundle.getString(SHIPPING_CALCULATOR_ID_KEY);
		// Passes the restored label to setName as well, so it reaches GenericObject both as the
		// field and through its setter.
		setName(label);
	}
	
	/**
	 * Parcelable.Creator that instantiates ShippingFeeCalc objects
	 */
	public static final Parcelable.Creator<ShippingFeeCalc> CREATOR
	 	= new Parcelable.Creator<ShippingFeeCalc>() {
		public ShippingFeeCalc createFromParcel(Parcel in) {
		    return new ShippingFeeCalc(in);
		}
		
		public ShippingFeeCalc[] newArray(int size) {
		    return new ShippingFeeCalc[size];
		}
	};
}

/*
 * Wraps a shipping calculation response: the list of ShippingFeeCalc options under the shipping
 * key and one ShippingLocation under location. Both are written into a single Bundle keyed by
 * SHIPPING_FEES_KEY and SHIPPING_LOCATION_KEY. The Parcel constructor reads that Bundle back by
 * the same keys, so the keys, not field order, tie writing and reading together.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This class represents the response of a shipping calculation request.
 * It contains the known region/city (ShippingLocation) and the
 * list of available shipping options (ShippingFeeCalc).
 * 
 *
 */
public class ShippingCalculation  implements Parcelable {
	
	@SerializedName("shipping")
	private ArrayList<ShippingFeeCalc> mShippingFees;
	
	@SerializedName("location")
	private ShippingLocation mLocation;
	
	/**
	 * These keys are public and non-final. The Parcel constructor reads with whatever values they
	 * hold at that moment, so those values must match the ones used when writing.
	 */
	public static String SHIPPING_FEES_KEY = "shipping";
	public static String SHIPPING_LOCATION_KEY = "location";
	
	/**
	 * Gets the list of available shipping options
	 * @return List of available shipping options
	 */
	public ArrayList<ShippingFeeCalc> getShippingFees() {
		return mShippingFees;
	}
	
	/**
	 * Gets the current shipping location information
	 * @return Current shipping location information
	 */
	public ShippingLocation getShippingLocationInfo() {
		return mLocation;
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
		bundle.putParcelableArrayList(SHIPPING_FEES_KEY, mShippingFees);
		bundle.putParcelable(SHIPPING_LOCATION_KEY, mLocation);
		dest.writeBundle(bundle);
	}
	
	/**
	 * Constructs a shipping calculation from a parcel
	 * @param in (Parcel)
	 */
	protected ShippingCalculation(Parcel in) {
		// Reads the Bundle written by writeToParcel; the fee list and location are taken out of it
		// by key, so a missing key yields null for that field.
		Bundle bundle = in.readBundle(ShippingCalculation.class.getClassLoader());
		mShippingFees = bundle.getParcelableArrayList(SHIPPING_FEES_KEY);
		mLocation = bundle.getParcelable(SHIPPING_LOCATION_KEY);
		
	}

	/**
	 * Parcelable.Creator that instantiates ShippingCalculation objects
	 */
	public static final Parcelable.Creator<ShippingCalculation> CREATOR = new Parcelable.Creator<ShippingCalculation>() {
		public ShippingCalculation createFromParcel(Parcel in) {
			return new ShippingCalculation(in);
		}

		public ShippingCalculation[] newArray(int size) {
			return new ShippingCalculation[size];
		}
	};

}

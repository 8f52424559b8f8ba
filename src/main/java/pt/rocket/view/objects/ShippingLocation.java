/*
 * Holds the selected region and city, each with a label and a numeric id, as received in a
 * shipping calculation response. Gson maps the four fields from label_region, id_region,
 * label_city and id_city, and the public key constants reuse those same names for the Parcel
 * Bundle. writeToParcel packs the four values into one Bundle. The Parcel constructor, reached via
 * CREATOR, reads them back by key, so field order inside the Bundle does not matter.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * This class contains the current selected location information (region and city
 * including the ids for both) from the received shipping calculation request.
 * 
 *
 */
public class ShippingLocation extends GenericObject {
	
	@SerializedName("label_region")
	private String regionLabel;
	
	@SerializedName("id_region")
	private int regionId;
	
	@SerializedName("label_city")
	private String cityLabel;
	
	@SerializedName("id_city")
	private int cityId;
	
	/**
	 * These are public and non-final, so other code can change them. Writing and reading must see
	 * the same values, or the restored fields come back null or 0.
	 */
	public static String SHIPPING_LOCATION_REGION_LABEL_KEY = "label_region";
	public static String SHIPPING_LOCATION_CITY_LABEL_KEY = "label_city";
	public static String SHIPPING_LOCATION_CITY_ID_KEY = "id_city";
	public static String SHIPPING_LOCATION_REGION_ID_KEY = "id_region";
	
	/**
	 * Constructs a ShippingLocation
	 */
	public ShippingLocation() {
		super("", "");
		
	}
	
	/**
	 * Gets region label
	 * @return Region label
	 */
	public String getRegionLabel() {
		return regionLabel;
	}
	
	/**
	 * Gets region id
	 * @return region id
	 */
	public int getRegionId() {
		return regionId;
	}
	
	/**
	 * Gets city label
	 * @return City label
	 */
	public String getCityLabel() {
		return cityLabel;
	}
	
	/**
	 * Gets city id
	 * @return city id
	 */
	public int getCityId() {
		return cityId;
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
		bundle.putString(SHIPPING_LOCATION_REGION_LABEL_KEY, regionLabel);
		bundle.putInt(SHIPPING_LOCATION_REGION_ID_KEY, regionId);
		bundle.putString(SHIPPING_LOCATION_CITY_LABEL_KEY, cityLabel);
		bundle.putInt(SHIPPING_LOCATION_CITY_ID_KEY, cityId);
		
		dest.writeBundle(bundle);
		
	}
	
	/**
	 * Constructs a shipping location from a parcel
	 * @param in (Parcel)
	 */
	protected ShippingLocation(Parcel in) {
		// The base object starts with empty strings; only the four location fields are restored
		// from the Bundle.
		super("", "");
		
		Bundle bundle = in.readBundle();
		
		// load data from bundle
		regionLabel = bundle.getString(SHIPPING_LOCATION_REGION_LABEL_KEY);
		// Missing int keys come back as 0 from getInt, so an absent region or city id reads as 0.
		regionId = bundle.getInt(SHIPPING_LOCATION_REGION_ID_KEY);
		cityLabel = bundle.getString(SHIPPING_LOCATION_CITY_LABEL_KEY);
		cityId = bundle.getInt(SHIPPING_LOCATION_CITY_ID_KEY);
	}

	/**
	 * Parcelable.Creator that instantiates ShippingLocation objects
	 */
	public static final Parcelable.Creator<ShippingLocation> CREATOR
	 	= new Parcelable.Creator<ShippingLocation>() {
		public ShippingLocation createFromParcel(Parcel in) {
		    return new ShippingLocation(in);
		}
		
		public ShippingLocation[] newArray(int size) {
		    return new ShippingLocation[size];
		}
	};
	
}

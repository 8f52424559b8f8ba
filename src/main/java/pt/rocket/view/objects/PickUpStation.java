/*
 * Holds one pick-up station's details: most fields are filled from JSON under the names given in
 * their SerializedName annotations, while region and city are set through their setters. The class
 * is Parcelable so a station can be passed between Android components. writeToParcel and the
 * parcel constructor must handle the fields in the same order, and CREATOR rebuilds each instance
 * through that constructor. The remaining methods are plain getters and setters for single fields.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Class PickUpStation
 */
public class PickUpStation implements Parcelable{

    private static final String TAG = PickUpStation.class.getName();
    
	@SerializedName("id")
	private String idPickupStation;
	@SerializedName("label")
	private String name;
	@SerializedName("address")
	private String address;
	@SerializedName("place_description")
	private String place;
	@SerializedName("opening_hours")
	private String openingHours;
	@SerializedName("phone_number")
	private String phone;
	@SerializedName("pickup_estimation_time")
	private String estimationTime;
	@SerializedName("pickup_estimation_fee")
	private String estimationFee;
	/**
	 * Region and city carry no SerializedName annotation and are written to the parcel after the
	 * selection flag, not next to the other strings.
	 */
	private String mRegion;
	private String mCity;
	
	/**
	 * Stays false when the JSON has no is_selected key or when the empty constructor is used.
	 */
	@SerializedName("is_selected")
	private boolean isSelected;
	
	public PickUpStation() {
	}
	
	/** 
     * Constructs a Pick Up station object from a parcel.
     */
	protected PickUpStation(Parcel in) {	
	    // Reads in exactly the order writeToParcel writes; a field added or moved on only one side
	    // shifts every later read, so isSelected and the strings after it would get the wrong
	    // values.
	    idPickupStation = in.readString();
	    name = in.readString();
	    address = in.readString();
	    place = in.readString();
	    openingHours = in.readString();
	    phone = in.readString();
	    estimationTime = in.readString();
	    estimationFee = in.readString();
	    // Any non-zero byte counts as selected; writeToParcel only writes 1 or 0.
	    isSelected = in.readByte() != 0;
	    mRegion = in.readString();
	    mCity = in.readString();
    }
    
	/**
	 * Describes the contents of this object.
	 */
	@Override
	public int describeContents() {
	    // 0 means no special contents such as file descriptors are flattened.
	    return 0;
	}

	/**
	 * Method flatten the {@link PickUpStation} object in to a Parcel
	 * @param dest The Parcel in which the object should be written.
	 * @param flags Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(idPickupStation);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(place);
        dest.writeString(openingHours);
        dest.writeString(phone);
        dest.writeString(estimationTime);
        dest.writeString(estimationFee);
        // The flag travels as a byte, 1 for true and 0 for false, which the parcel constructor
        // turns back into a boolean.
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeString(mRegion);
        dest.writeString(mCity);
	}

	/**
	 * Mandatory definition for Parcelable object.
	 */
	public static final Parcelable.Creator<PickUpStation> CREATOR = new Parcelable.Creator<PickUpStation>() {
	    @Override
	    public PickUpStation createFromParcel(Parcel in) {
	        // Delegates to the protected parcel constructor, so field order is defined in one
	        // place.
	        return new PickUpStation(in);
	    }

	    @Override
	    public PickUpStation[] newArray(int size) {
	        // Each slot of the new array starts as null.
	        return new PickUpStation[size];
	    }
	};
	
	public String getRegion() {
        return mRegion;
    }

    public void setRegion(String region) {
        this.mRegion = region;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

	public String getIdPickupstation() {
		return idPickupStation;
	}

	public void setIdPickupstation(String idPickupstation) {
		this.idPickupStation = idPickupstation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public String getOpening_hours() {
		return openingHours;
	}

	public void setOpening_hours(String openingHours) {
		this.openingHours = openingHours;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getEstimationTime() {
		return estimationTime;
	}

	public void setEstimationTime(String estimationTime) {
		this.estimationTime = estimationTime;
	}

	public String getEstimationFee() {
		return estimationFee;
	}

	public void setEstimationFee(String estimationFee) {
		this.estimationFee = estimationFee;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}
	
}

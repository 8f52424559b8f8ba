/*
 * Holds the shipping part of a product form: region and city, a weight or volume measure, the
 * available shipping methods with their selection flags, the warehouse address, customer addresses
 * and a free-shipping flag. validate chains the location, measure, method and address checks.
 * getDescription and getSelectedShippingMethodsStr join the labels of selected methods, and
 * getSubmitValues turns the state into form keys. writeToParcel and the private constructor must
 * keep the same field order.
 */
package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.objects.Address;
import pt.rocket.view.objects.DatasetShippingObject;
import pt.rocket.view.objects.GenericObject;

public class ShippingObject extends GenericItem implements Parcelable {

	public static final Parcelable.Creator<ShippingObject> CREATOR = new Parcelable.Creator<ShippingObject>() {
		public ShippingObject createFromParcel(Parcel in) {
			return new ShippingObject(in);
		}

		public ShippingObject[] newArray(int size) {
			return new ShippingObject[size];
		}
	};

	/**
	 * The ordinal is what gets parceled, so reordering these constants changes how parcels are
	 * read back.
	 */
	public enum MeasureType {
		UNDEFINED, WEIGHT, VOLUME
	}

	private GenericObject mRegion;
	private GenericObject mCity;

	private MeasureType mMeasureType;
	private String mMeasureValue;

	private ArrayList<DatasetShippingObject> mShippingMethods;

	private ArrayList<Address> mCustomerAddresses;
	private Address mSellingAddress;

	/**
	 * Boxed flag that starts false; the parcel stores it as one byte, 1 for true.
	 */
	private Boolean mHasFreeShipping = false;

	/**
	 * New instances start with no location and an UNDEFINED measure, which validateLocation and
	 * validateShippingOptions reject until they are set.
	 */
	public ShippingObject() {
		mRegion = null;
		mCity = null;
		mMeasureType = MeasureType.UNDEFINED;
		mMeasureValue = null;
	}

	/**
	 * Reads in write order: base item, region, city, measure ordinal and value, shipping methods,
	 * selling address, customer addresses, then the free-shipping byte.
	 */
	private ShippingObject(Parcel in) {
		super(in);
		mRegion = in.readParcelable(GenericObject.class.getClassLoader());
		mCity = in.readParcelable(GenericObject.class.getClassLoader());

		int sType = in.readInt();
		String sValue = in.readString();

		// writeToParcel writes an ordinal, which is never negative, so this branch runs for every
		// parcel it produced.
		if (sType >= 0) {
			mMeasureType = MeasureType.values()[sType];
			mMeasureValue = sValue;
		}

		// The lists are created first because readTypedList fills an existing list rather than
		// returning one.
		mShippingMethods = new ArrayList<DatasetShippingObject>();
		mCustomerAddresses = new ArrayList<Address>();

		in.readTypedList(mShippingMethods, DatasetShippingObject.CREATOR);

		mSellingAddress = in.readParcelable(Address.class.getClassLoader());
		in.readTypedList(mCustomerAddresses, Address.CREATOR);

		mHasFreeShipping = in.readByte() == 1;

	}

	public GenericObject getRegion() {
		return mRegion;
	}

	public void setRegion(GenericObject region) {
		this.mRegion = region;
	}

	public GenericObject getCity() {
		return mCity;
	}

	public void setCity(GenericObject city) {
		this.mCity = city;
	}

	public MeasureType getMeasureType() {
		return mMeasureType;
	}

	public void setMeasureType(MeasureType measureType) {
		this.mMeasureType = measureType;
	}

	public String getMeasureValue() {
		return mMeasureValue;
	}

	public void setMeasureValue(String measureValue) {
		this.mMeasureValue = measureValue;
	}

	public ArrayList<DatasetShippingObject> getShippingMethods() {
		return mShippingMethods;
	}

	public void setShippingMethods(ArrayList<DatasetShippingObject> shippingMethods) {
		this.mShippingMethods = shippingMethods;
	}

	public Address getSellingAddress() {
		return mSellingAddress;
	}

	public void setSellingAddress(Address sellingAddress) {
		this.mSellingAddress = sellingAddress;
	}

	public Boolean hasFreeShipping() {
		return mHasFreeShipping;
	}

	public void setHasFreeShipping(Boolean status) {
		this.mHasFreeShipping = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mRegion, flags);
		dest.writeParcelable(mCity, flags);

		dest.writeInt(mMeasureType.ordinal());
		dest.writeString(mMeasureValue);

		dest.writeTypedList(mShippingMethods);

		dest.writeParcelable(mSellingAddress, flags);
		dest.writeTypedList(mCustomerAddresses);

		dest.writeByte((byte) (mHasFreeShipping ? 1 : 0));
	}

	/**
	 * The checks short-circuit from left to right, so later checks run only when the earlier ones
	 * pass.
	 */
	public boolean validate() {
		return validateLocation() && validateShippingOptions() && validateShippingMethods()
				&& validateShippingAddresses();
	}

	public boolean validateLocation() {
		return mRegion != null && mCity != null;
	}

	public boolean validateShippingOptions() {
		return mMeasureType != MeasureType.UNDEFINED && mMeasureValue != null;
	}

	public boolean validateShippingMethods() {
		return !getSelectedShippingMethods().isEmpty() && validateMandatoryFieldsFilled();
	}

	/**
	 * Every method marked mandatory must also be selected, and a list with no mandatory items
	 * passes. Example: method A mandatory and selected, method B mandatory and not selected,
	 * fails.
	 */
	public boolean validateMandatoryFieldsFilled() {
		boolean isValid = true;
		for (DatasetShippingObject item : mShippingMethods) {

			if (item.isMandatory() && !item.isSelected()) {
				isValid = false;
			}
		}
		return isValid;
	}

	// validate the warehouse address (mSellingAddress): it must exist and have a phone
	public boolean validateShippingAddresses() {
		return mSellingAddress != null && !mSellingAddress.getPhone().isEmpty();
	}

	@Override
	public String getDescription() {
		StringBuilder str = new StringBuilder();

		// Labels are joined with ", " and only between entries, so one selected method gives just
		// its label and none gives an empty string.
		if (mShippingMethods != null) {
			for (DatasetShippingObject shipItem : mShippingMethods) {
				if (shipItem.isSelected()) {
					if (str.length() > 0) {
						str.append(", ");
					}
					str.append(shipItem.getLabel());
				}
			}
		}

		return str.toString();
	}

	@Override
	public Bundle getSubmitValues() {

		Bundle bundle = new Bundle();

		// Measure keys are sent only when a value exists; with an UNDEFINED type the value is sent
		// without a type key.
		if (mMeasureValue != null) {
			bundle.putString("ProductForm[measure_value]", mMeasureValue);

			if (MeasureType.WEIGHT == mMeasureType) {
				bundle.putString("ProductForm[measure_type]", "weight");
			} else if (MeasureType.VOLUME == mMeasureType) {
				bundle.putString("ProductForm[measure_type]", "volume");
			}
		}

		// Region and city ids are parsed as integers. If parsing or any later step in this block
		// throws, the error is printed and the remaining keys of the block are left out, while the
		// free-shipping key below is still added.
		try {
			bundle.putInt("ProductForm[fk_customer_address_region]",
					Integer.valueOf(mRegion.getId()));
			bundle.putInt("ProductForm[fk_customer_address_city]", Integer.valueOf(mCity.getId()));

			ArrayList<DatasetShippingObject> items = getSelectedShippingMethods();
			for (int j = 0; j < items.size(); j++) {
				DatasetShippingObject method = items.get(j);
				// Keys are numbered by position among the selected methods and carry each method's
				// key, e.g. selected methods with keys 5 and 7 give shipment_type[0]=5 and
				// shipment_type[1]=7.
				bundle.putInt("ProductForm[shipment_type][" + j + "]", method.getKey());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// The free-shipping flag is sent, as 1 or 0, only for countries that offer free shipping.
		if (CustomApplication.INSTANCE.getCountry().hasFreeShipping()) {
			bundle.putInt("ProductForm[free_shipping]", mHasFreeShipping ? 1 : 0);
		}

		return bundle;

	}

	public ArrayList<DatasetShippingObject> getSelectedShippingMethods() {

		ArrayList<DatasetShippingObject> returnSet = new ArrayList<DatasetShippingObject>();

		if (mShippingMethods != null) {

			for (DatasetShippingObject item : mShippingMethods) {

				if (item.isSelected()) {
					returnSet.add(item);
				}
			}
		}

		return returnSet;
	}

	/**
	 * Picks the same methods as getDescription but joins them with " - " instead of ", ".
	 */
	public String getSelectedShippingMethodsStr() {

		StringBuilder returnStr = new StringBuilder();

		if (mShippingMethods != null) {

			for (DatasetShippingObject item : mShippingMethods) {

				if (item.isSelected()) {
					if (returnStr.length() > 0) {
						returnStr.append(" - ");
					}
					returnStr.append(item.getLabel());
				}
			}
		}

		return returnStr.toString();
	}

	public ArrayList<Address> getCustomerAddresses() {
		return mCustomerAddresses;
	}

	public void setCustomerAddresses(ArrayList<Address> customerAddresses) {
		this.mCustomerAddresses = customerAddresses;
	}
}

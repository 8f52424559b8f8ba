/*
 * Keeps a list of payment entries and derives views of the selected ones: indexed submit keys,
 * joined label strings, a filtered list and a check that one is selected. A null list gives an
 * empty result in each view, and validate returns false for it. The Parcel constructor must read
 * the list after the superclass data, in the order writeToParcel writes it.
 */
package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pt.rocket.view.objects.DatasetPaymentObject;

public class PaymentObject extends GenericItem implements Parcelable {

	private ArrayList<DatasetPaymentObject> mDatasetObject;

	public PaymentObject() {
	}

	public ArrayList<DatasetPaymentObject> getDatasetObject() {
		return mDatasetObject;
	}

	public void setDatasetObject(ArrayList<DatasetPaymentObject> datasetObject) {
		mDatasetObject = datasetObject;
	}
	
	/**
	 * Each selected entry puts its int key under a payment_type key, so the Bundle is empty when
	 * nothing is selected.
	 */
	public Bundle getSubmitValues(){
		Bundle bundle = new Bundle();

		if (mDatasetObject != null) {
			// selectedIndex counts only selected entries, so the submitted indices stay contiguous. For
			// example, if the selections are false, true, true, the keys are [0] and [1], not [1]
			// and [2].
			int selectedIndex = 0;
			for (int i = 0; i < mDatasetObject.size(); i++) {
				
				DatasetPaymentObject datasetObject = mDatasetObject.get(i);
				if (datasetObject.isSelected()) {
					bundle.putInt("ProductForm[payment_type][" + selectedIndex + "]", datasetObject.getKey());
					selectedIndex++;
				}
			}

		}

		return bundle;
	}
	
	/**
	 * Adds the separator only before the second and later labels, so selected labels A and B give
	 * "A, B".
	 */
	public String getDescription(){
		StringBuilder str = new StringBuilder();
		
		if (mDatasetObject != null) {
			for (DatasetPaymentObject datasetObject : mDatasetObject) {
				if (datasetObject.isSelected()) {
					if (str.length() > 0) {
						str.append(", ");
					}

					str.append(datasetObject.getLabel());
				}
			}
		}
		
		return str.toString();
	}
	
	/**
	 * Returns a new list in dataset order that holds the same entry objects, so adding to or
	 * removing from it leaves mDatasetObject unchanged.
	 */
	public ArrayList<DatasetPaymentObject> getSelectedPaymentMethods() {
		
		ArrayList<DatasetPaymentObject> selected = new ArrayList<DatasetPaymentObject>();
		
		if (mDatasetObject != null) {
			for (DatasetPaymentObject paymentObject : mDatasetObject) {
				if (paymentObject.isSelected()) {
					selected.add(paymentObject);
				}
			}
		}
		
		return selected;
	}
	
	/**
	 * Same selection and join as getDescription but with " - ", so A and B give "A - B".
	 */
	public String getSelectedPaymentMethodsStr() {
		
		StringBuilder builder = new StringBuilder();
		
		if (mDatasetObject != null) {
			for (DatasetPaymentObject paymentObject : mDatasetObject) {
				if (paymentObject.isSelected()) {
					if (builder.length() > 0) {
						builder.append(" - ");
					}
					
					builder.append(paymentObject.getLabel());
				}
			}
		}
		
		return builder.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must be read back with readTypedList and DatasetPaymentObject.CREATOR in the constructor
		// below.
		dest.writeTypedList(mDatasetObject);
	}

	private PaymentObject(Parcel in) {
		super(in);
		// readTypedList fills a supplied list, so an empty one is created first.
		mDatasetObject = new ArrayList<DatasetPaymentObject>();
		in.readTypedList(mDatasetObject, DatasetPaymentObject.CREATOR);
	}

	public static final Parcelable.Creator<PaymentObject> CREATOR = new Parcelable.Creator<PaymentObject>() {
		@Override
		public PaymentObject createFromParcel(Parcel in) {
			return new PaymentObject(in);
		}

		@Override
		public PaymentObject[] newArray(int size) {
			return new PaymentObject[size];
		}
	};

    /**
     * This method is used to validate data in the Page
     */
	public boolean validate() {
		// at least one item must be selected
		if (mDatasetObject != null) {
			// Returns at the first selected entry; an all-unselected list falls through to false.
			for (DatasetPaymentObject paymentObject : mDatasetObject) {
				if (paymentObject.isSelected()) {
					return true;
				}
			}
		}

		return false;
	}
}

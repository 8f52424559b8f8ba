package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.forms.Form;

/**
 * Class that extends the Item Parcellable in order to save its data when necessary.
 */
public class ItemDetailsObject extends GenericItem implements Parcelable {
	
	private String brand = null;
	private String brandID = null;
	private Bundle dynamicFormsBundle;
	private Bundle dynamicFormsSelectedInfo;
	private HashMap<String, String> attributesProductEdition;
	private ArrayList<Form> forms;

	public static final Parcelable.Creator<ItemDetailsObject> CREATOR = new Parcelable.Creator<ItemDetailsObject>() {
		@Override
		public ItemDetailsObject createFromParcel(Parcel in) {
			return new ItemDetailsObject(in);
		}

		@Override
		public ItemDetailsObject[] newArray(int size) {
			return new ItemDetailsObject[size];
		}
	};

	/**
	 * Public empty constructor
	 */
	public ItemDetailsObject() {
	}

	/**
	 * Object used to create an item from a Parcelable. THIS ORDER HAS TO BE THE SAME AS THE
	 * "writeToParcel" METHOD
	 * 
	 * @param in
	 *            Object representing the item in the form of a Parcelable.
	 */
	private ItemDetailsObject(Parcel in) {
		// The superclass fields come first in the parcel, so writeToParcel must also call super
		// before writing anything of its own.
		super(in);
		brand = in.readString();
		// The two bundles are read in the same order they are written: the forms bundle first,
		// then the selected info.
		dynamicFormsBundle = in.readBundle();
		dynamicFormsSelectedInfo = in.readBundle();
		// brandID is read last because writeToParcel writes it last; attributesProductEdition and
		// forms are never parcelled and come back null.
		brandID = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes all values to the Parcelable object. THIS ORDER HAS TO BE THE SAME AS THE Constructor.
	 * 
	 * @param dest
	 *            Destination Parcelable object where all the data will be saved in order to be
	 *            recreated later
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(brand);
		dest.writeBundle(dynamicFormsBundle);
		dest.writeBundle(dynamicFormsSelectedInfo);
		dest.writeString(brandID);
	}

	public boolean validate() {
		// Form validation runs first and short-circuits, so a failing dynamic form means the brand
		// and description are never checked.
		return validateForms() && validateBrandAndDescription();
	}

	/**
	 * Returns on the first dynamic form that fails; a null forms list or a form with null
	 * dynamicForms counts as valid.
	 */
	public boolean validateForms() {

		if (forms != null) {
			for (int i = 0; i < forms.size(); i++) {

				if (null != forms.get(i).dynamicForms) {
					for (int f = 0; f < forms.get(i).dynamicForms.size(); f++) {

						if (!forms.get(i).dynamicForms.get(f).validate()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Called to set the errors of the fields in case there's validation (flags).
	 * @return false if any field reported a validation error, true otherwise.
	 */
	public boolean validateFormsErrors() {
		
		// Unlike validateForms, this keeps looping after a failure so every field gets its
		// validation errors set, not just the first one.
		boolean result = true;
		if (forms != null) {
			for (int i = 0; i < forms.size(); i++) {

				if (null != forms.get(i).dynamicForms) {
					for (int f = 0; f < forms.get(i).dynamicForms.size(); f++) {

						if (!forms.get(i).dynamicForms.get(f).setValidationErrors()) {
							result = false;
						}
					}
				}
			}
		}
		return result;
	}

	public boolean validateBrandAndDescription() {

		// Both description bounds are inclusive and come from the current country settings; a null
		// description is never valid.
		boolean validLenghts = getDescription() != null
				&& getDescription().length() >= CustomApplication.INSTANCE.getCountry()
						.getCreateProductDescrMinChars()
				&& getDescription().length() <= CustomApplication.INSTANCE.getCountry()
						.getCreateProductDescrMaxChars();

		// An empty or null brand fails no matter what the description length is.
		if (getBrand() == null || getBrand().length() == 0) {

			return false;

		} else {

			return validLenghts;
		}
	}

	/**
	 * @return the forms
	 */
	public ArrayList<Form> getForms() {
		return forms;
	}

	/**
	 * @param forms
	 *            the forms to set
	 */
	public void setForms(ArrayList<Form> forms) {
		this.forms = forms;
	}

	/**
	 * @return the dynamicFormsBundle
	 */
	public Bundle getDynamicFormsBundle() {
		return dynamicFormsBundle;
	}

	/**
	 * @param dynamicFormsBundle
	 *            the dynamicFormsBundle to set
	 */
	public void setDynamicFormsBundle(Bundle dynamicFormsBundle) {
		this.dynamicFormsBundle = dynamicFormsBundle;
	}

	/**
	 * @return the brand
	 */
	public String getBrand() {
		return brand;
	}

	/**
	 * @param brand
	 *            the brand to set
	 */
	public void setBrand(String brand) {
		this.brand = brand;
	}

	/**
	 * @return the dynamicFormSelectedInfo
	 */
	public Bundle getDynamicFormsSelectedInfo() {
		return dynamicFormsSelectedInfo;
	}

	/**
	 * @param dynamicFormSelectedInfo
	 *            the dynamicFormSelectedInfo to set
	 */
	public void setDynamicFormsSelectedInfo(Bundle dynamicFormSelectedInfo) {
		this.dynamicFormsSelectedInfo = dynamicFormSelectedInfo;
	}

	/**
	 * @return the attributesProductEdition
	 */
	public HashMap<String, String> getAttributesProductEdition() {
		return attributesProductEdition;
	}

	/**
	 * @param attributesProductEdition
	 *            the attributesProductEdition to set
	 */
	public void setAttributesProductEdition(HashMap<String, String> attributesProductEdition) {
		this.attributesProductEdition = attributesProductEdition;
	}

	/**
	 * @return the brandID
	 */
	public String getBrandID() {
		return brandID;
	}

	/**
	 * @param productBrandID
	 *            the productBrandID to set
	 */
	public void setBrandID(String productBrandID) {
		this.brandID = productBrandID;
	}

}

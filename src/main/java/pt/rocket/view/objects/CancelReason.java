/*
 * Pairs a cancel reason's id and label, held in GenericObject, with the FormField parsed from the
 * JSON "options" key. writeToParcel writes them in the order id, label, form, and the private
 * Parcel constructor reads them back in that same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import pt.rocket.view.forms.FormField;

public class CancelReason extends GenericObject implements Parcelable{

	@SerializedName("options")
	private FormField formField;
	
	
	
	/**
	 * No-arg constructor with empty id and label, so Gson can build an instance.
	 */
	public CancelReason(){
		super("", "");
	}
	
	public CancelReason(String id, String label, FormField field){
		
		super(id, label);
		this.label = label;
		formField = field;
		
	}
	
	public FormField getForm(){
		return formField;
	}
	
	public static final Parcelable.Creator<CancelReason> CREATOR = new Parcelable.Creator<CancelReason>() {
		public CancelReason createFromParcel(Parcel in) {
			return new CancelReason(in);
		}

		public CancelReason[] newArray(int size) {
			return new CancelReason[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {

		out.writeString(idcancel);
		out.writeString(label);
        out.writeParcelable(formField, flags);

	}

	/**
	 * The super call gets placeholders, which the three reads below then overwrite.
	 */
	private CancelReason(Parcel in){
        super("", "");
		idcancel = in.readString();
		label = in.readString();
		formField = in.readParcelable(FormField.class.getClassLoader());
	}

	
	
	
	
}

/*
 * Wraps a single string value that can be set through the constructors, initialize or setValue; it
 * is parceled as that one string and copied through clone.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleDatasetObject implements Parcelable, Cloneable {
	
	@Expose
	protected String value;
	/**
	 * Starts with an empty string rather than null.
	 */
	public SimpleDatasetObject(){
		value = "";
	}
	public SimpleDatasetObject(String value){
		this.value = value;
	}

	/**
	 * Reads nothing from the JSON object and always reports success by returning true.
	 */
	public boolean initialize(JSONObject jsonObject) throws JSONException {
	    return true;
    }
	
	public void initialize(String value) {
		this.value = value;
    }
	
	public String getValue(){
		return value;
	}
	
	public void setValue(String value){
		this.value = value;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(value);
	}
	
	public static final Parcelable.Creator<SimpleDatasetObject> CREATOR
    	= new Parcelable.Creator<SimpleDatasetObject>() {
	    	public SimpleDatasetObject createFromParcel(Parcel in) {
	    		    return new SimpleDatasetObject(in);
	    		}
	    	public SimpleDatasetObject[] newArray(int size) {
	    		    return new SimpleDatasetObject[size];
	    		}
		};
	
	private SimpleDatasetObject(Parcel in) {
    	  value = in.readString();
	}
	
	@Override
	protected SimpleDatasetObject clone() throws CloneNotSupportedException {
		// The copy from Object.clone is discarded and a new instance is built from the current
		// value instead. Any CloneNotSupportedException is only printed, never passed on.
		try {
	        super.clone();
        } catch (CloneNotSupportedException e) {
	        e.printStackTrace();
        }
		return new SimpleDatasetObject(this.value);
	}
	
	
}

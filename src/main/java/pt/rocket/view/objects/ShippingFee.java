/*
 * Carries a single shipping fee string, filled by Gson from shipping_fee or rebuilt from a Parcel,
 * where it is the only value written and read.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ShippingFee implements Parcelable{
	@SerializedName("shipping_fee")
	private final String fee;
	
	public String getFee(){
		return fee;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fee);
		
	}
	public static final Parcelable.Creator<ShippingFee> CREATOR
    	= new Parcelable.Creator<ShippingFee>() {
	    	public ShippingFee createFromParcel(Parcel in) {
	    		    return new ShippingFee(in);
	    		}
	    	public ShippingFee[] newArray(int size) {
	    		    return new ShippingFee[size];
	    		}
		};
	
	/**
	 * The only constructor, so the final fee is set once here and never changes afterwards.
	 */
	public ShippingFee(Parcel parcel){
		this.fee = parcel.readString();
	}
		
}

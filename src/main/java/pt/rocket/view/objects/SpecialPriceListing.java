package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds a special price value with the start and end dates it applies to, kept as strings from
 * date_from and date_to. It is parceled as two strings followed by a double.
 */
public class SpecialPriceListing implements Parcelable {

	@SerializedName("date_from")
    private String mDateFrom;

    @SerializedName("date_to")
    private String mDateTo;

    @SerializedName("value")
    private Double mValue;

	/**
	 * Reads in the same order writeToParcel writes: date from, date to, value; the double that is
	 * read is boxed into mValue.
	 */
	protected SpecialPriceListing(Parcel in){
		mDateFrom = in.readString();
		mDateTo = in.readString();
		mValue = in.readDouble();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDateFrom);
		dest.writeString(mDateTo);
		// The Double field is unboxed here so that a primitive double is written.
		dest.writeDouble(mValue);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SpecialPriceListing> CREATOR = new Parcelable.Creator<SpecialPriceListing>() {
		public SpecialPriceListing createFromParcel(Parcel in) {
			return new SpecialPriceListing(in);
		}

		public SpecialPriceListing[] newArray(int size) {
			return new SpecialPriceListing[size];
		}
	};

	public Double getValue() {
        return mValue;
    }
    
    public String getDateFrom() {
        return mDateFrom;
    }
    
    public String getDateTo() {
        return mDateTo;
    }
    
}

/*
 * Carries a step's CMS key, payment text and title, which Gson fills from cms_key,
 * payment_cms_text and title. It passes through a Parcel as three strings, written and read in the
 * same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class NextStep implements Parcelable {

	@SerializedName("cms_key")
	private String mKey = "";
	@SerializedName("payment_cms_text")
	private String mText = "";
	@SerializedName("title")
	private String mTitle = "";
	
	/**
	 * Gson uses this constructor, so a field missing from the JSON keeps its initial value rather
	 * than becoming null.
	 */
	public NextStep() {
		mKey = "";
		mText = "";
		mTitle = "";
	}
	
	public static final Parcelable.Creator<NextStep> CREATOR = new Creator<NextStep>() {
		public NextStep createFromParcel(Parcel source) {
			return new NextStep(source);
		}

		public NextStep[] newArray(int size) {
			return new NextStep[size];
		}
	};
	
	/**
	 * Reads the three strings in writeToParcel's order.
	 */
	private NextStep(Parcel parcel) {
		mKey = parcel.readString();
		mText = parcel.readString();
		mTitle = parcel.readString();
	}
	
	public String getKey(){
		return mKey;
	}
	
	public String getText(){
		return mText;
	}
	
	public String getTitle() {
        return mTitle;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mKey);
		dest.writeString(mText);
		dest.writeString(mTitle);
	}

}

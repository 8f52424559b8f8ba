/*
 * Represents a selectable language, a code, a display name and whether it is the default, read by
 * Gson from the lang_code, lang_name and lang_default keys. It supports both Java Serializable and
 * Android Parcelable transfer.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Language implements Serializable, Parcelable {
	
	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unused")
	private static final String TAG = Country.class.getSimpleName();
	@Expose @SerializedName("lang_code")
	private String code;
	@Expose @SerializedName("lang_name")
	private String name;
	@Expose @SerializedName("lang_default")
	private boolean isDefault;

	public Language() {
	}
	
	/**
	 * Delegates to init so that field assignment lives in one place.
	 */
	public Language(String code, String nm, boolean def) {
		init(code, nm, def);
	}

	private void init(String code, String nm, boolean def) {
		this.code = code;
		this.name = nm;
		this.isDefault = def;
	}


	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * Parcel has no boolean primitive here, so the flag travels as an int: writeToParcel stores 1
	 * for true and 0 for false, and only the value 1 reads back as true.
	 */
	protected Language(Parcel in) {
		code = in.readString();
		name = in.readString();
		isDefault = 1 == in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(code);
		out.writeString(name);
		out.writeInt(isDefault?1:0);
	}

	/**
	 * createFromParcel uses the protected Parcel constructor, which keeps the read order tied to
	 * writeToParcel.
	 */
	public static final Creator<Language> CREATOR = new Creator<Language>() {
		@Override
		public Language createFromParcel(Parcel in) {
			return new Language(in);
		}

		public Language[] newArray(int size) {
			return new Language[size];
		}
	};

}

/*
 * Describes one named image size, with an id, an identifier, integer width and height, and a file
 * extension. Gson fills it from JSON, or the five-argument constructor builds it directly. Setters
 * let callers change everything except the id, and the Parcelable methods copy all five fields.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ImageResolution implements Parcelable {

	protected static final String TAG = ImageResolution.class.getSimpleName();

	@SerializedName("id")
	private String mId;
	/**
	 * The JSON key "name" lands in mIdentifier, so the field and the key have different names.
	 */
	@SerializedName("name")
	private String mIdentifier;
	/**
	 * Width and height are ints here, unlike Image, so Gson needs numeric JSON values for them.
	 */
	@SerializedName("width")
	private int mWidth;
	@SerializedName("height")
	private int mHeight;
	@SerializedName("ext")
	private String mExtension;

	public ImageResolution(String id, String identifier, int width, int height, String extension) {
		mId = id;
		mIdentifier = identifier;
		mWidth = width;
		mHeight = height;
		mExtension = extension;
	}

	public ImageResolution() {}

	public String getId() {
		return mId;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setIdentifier(String identifier) {
		this.mIdentifier = identifier;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mIdentifier);
		// The two ints sit between the strings, so the reader has to use readInt at exactly these
		// positions to stay aligned.
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mExtension);
	}

	public static final Creator<ImageResolution> CREATOR = new Creator<ImageResolution>() {

		@Override
		public ImageResolution[] newArray(int size) {
			return new ImageResolution[size];
		}

		@Override
		public ImageResolution createFromParcel(Parcel source) {
			return new ImageResolution(source);
		}
	};

	/**
	 * Reads id, identifier, width, height, extension, mirroring writeToParcel; any change to one
	 * side must be made on the other.
	 */
	private ImageResolution(Parcel source) {
		mId = source.readString();
		mIdentifier = source.readString();
		mWidth = source.readInt();
		mHeight = source.readInt();
		mExtension = source.readString();
	}
}

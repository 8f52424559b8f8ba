/*
 * Holds one image's address and metadata as parsed by Gson from the url, path, format, width,
 * height and device_type keys, and passes it between components as a Parcelable. getUrl falls back
 * to the path whenever no URL was set. Width and height stay strings exactly as received.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Image implements Parcelable {
	
	@Expose
	@SerializedName("url")
	private String mUrl;
	@Expose
	@SerializedName("path")
	private final String mPath;
	@Expose
	@SerializedName("format")
	private final String mFormat;
	@Expose
	@SerializedName("width")
	private final String mWidth;
	@Expose
	@SerializedName("height")
	private final String mHeight;
	@Expose
	@SerializedName("device_type")
	private String mDeviceType;
	
	public Image() {
		mUrl = "";
		mPath = "";
		mFormat = "";
		mWidth = "";
		mHeight = "";
		// Only the no-argument constructor gives a device type; the four-argument constructor
		// leaves it unset.
		mDeviceType = "phone";
	}

	public Image(String url, String format, String width, String height) {
		mUrl = url;
		// The path is seeded with the same URL, so getUrl still has a value to fall back on after
		// setUrl("") is called.
		mPath = url;
		mFormat = format;
		mWidth = width;
		mHeight = height;
	}
	
	public String getUrl(){
		// Lazily copies the path into the URL when the URL is null or "", and keeps it there. An
		// image parsed with only "path":"a.jpg" returns "a.jpg" now and on every later call.
		if(TextUtils.isEmpty(mUrl))
			mUrl = mPath;
		return mUrl;
	}
	
	public Image setUrl(String url) {
		mUrl = url;
		return this;
	}
	
	public String getFormat(){
		return mFormat;
	}
	
	public String getWidth(){
		return mWidth;
	}
	
	public String getHeight(){
		return mHeight;
	}

	public String getDeviceType() {
		return mDeviceType;
	}

	public void setDeviceType(String deviceType) {
		mDeviceType = deviceType;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match the Parcel constructor exactly.
		dest.writeString(mUrl);
		dest.writeString(mPath);
		dest.writeString(mFormat);
		dest.writeString(mWidth);
		dest.writeString(mHeight);
		dest.writeString(mDeviceType);
	}
	
	public final static Creator<Image> CREATOR = new Creator<Image>() {
		
		@Override
		public Image[] newArray(int size) {
			return new Image[size];
		}
		
		@Override
		public Image createFromParcel(Parcel source) {
			return new Image(source);
		}
	};
	
	private Image(Parcel p) {
		mUrl = p.readString();
		mPath = p.readString();
		mFormat = p.readString();
		mWidth = p.readString();
		mHeight = p.readString();
		mDeviceType = p.readString();
	}
}

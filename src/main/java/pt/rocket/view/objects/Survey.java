/*
 * Wraps survey details received under the survey key and exposes only the URL and type through
 * getters. The details live in a private inner object that both constructors create before any
 * value is set. Parceling writes the URL and then the type, and the Parcel constructor reads them
 * into a fresh holder in that same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * This model class represents the survey with surveyUrl and type.
 * 
 *
 */
public class Survey implements Parcelable {
	
	@SerializedName("survey")
	private SurveyDetail mSurveyDetail;
	
	 public Survey() {
		 mSurveyDetail= new SurveyDetail();
	 }
	 
	 /**
	  * Constructs a Survey from a parcel
	  * @param in (Parcel)
	  */
	 public Survey(Parcel in) {
		 mSurveyDetail = new SurveyDetail();
		 mSurveyDetail.mSurveyUrl = in.readString();
		 mSurveyDetail.mType= in.readString();

	 }
	 
	 /**
	  * Parcelable.Creator that instantiates Survey objects
	  */
	 	public static final Parcelable.Creator<Survey> CREATOR
	 		= new Parcelable.Creator<Survey>() {
	 			public Survey createFromParcel(Parcel in) {
	 				return new Survey(in);
	 			}
			
	 			public Survey[] newArray(int size) {
	 				return new Survey[size];
	 			}
	 		};
	 		

		@Override
		public int describeContents() {
			return 0;
		}
		 
		 @Override
		 public void writeToParcel(Parcel dest, int flags) {
			 dest.writeString(mSurveyDetail.mSurveyUrl);
			 dest.writeString(mSurveyDetail.mType);
		 }
		 
		 public String getSurveyUrl() {
			 return mSurveyDetail.mSurveyUrl;
		 }
		 public String getType() {
			 return mSurveyDetail.mType;
		 }
		 /**
		  * Non-static and private; the outer class reads and sets its private fields directly.
		  */
		 private class SurveyDetail {
			 @SerializedName("url")
			 private String mSurveyUrl;
			 
			 @SerializedName("type")
			 private String mType;

		 }
}

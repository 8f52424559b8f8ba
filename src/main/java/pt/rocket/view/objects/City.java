/*
 * A named GenericObject for a city whose numeric id may come from the JSON key id_city. When that
 * id is set, it overrides the inherited string id.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class City extends GenericObject implements Parcelable {

	@SerializedName("id_city")
	private int idCity;

	public City() {
		super("", "");
	}
	
	@Override
	public String getId(){
		// An idCity of 0 means no numeric id was given, so the inherited id is used; idCity 42
		// returns "42".
		if(idCity == 0){
			return super.getId();
		} else {
			return String.valueOf(idCity);
		}
		
	}

	public City(String id, String name) {
		super(id, name);
		this.id = id;
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the parent's fields first, then id and name again, then idCity; the Parcel constructor reads them
	 * in that order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(idCity);
	}
	
	 /**
	  * After the parent's fields are restored, the repeated id and name are read back and passed
	  * through the setters.
	  */
	 private City(Parcel parcel) {
		 super(parcel);
	    	id = parcel.readString();
			name = parcel.readString();
			idCity = parcel.readInt();
			setId(id);
			setName(name);
	    }
	    
		public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
			@Override
			public final City createFromParcel(Parcel in) {
				return new City(in);
			}
			
			@Override
			public final City[] newArray(int size) {
				return new City[size];
			}		
		};
		
}

/*
 * Describes one shipping option action, adding a dataset URL, a type and a default flag to the
 * fields held by BaseAction. Gson fills it from the dataset, type and default keys, while the
 * constructors set the type and the inherited label and id directly. For parceling, the BaseAction
 * part is written and read first, then the three local fields in the same order, with the flag
 * stored as one byte.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * This class contains the shipping option action
 * 
 *
 */
public class ShippingAction extends BaseAction implements Parcelable {

	@SerializedName("dataset")
	private String mActionDatasetUrl;
	
	@SerializedName("type")
	private String mActionType;

    @SerializedName("default")
    private boolean mActionDefault;

	/**
	 * Default constructor
	 */
	public ShippingAction () {
		
	}
	
	/**
	 * Constructor
	 * @param type (String)
	 * @param label (String)
	 */
	public ShippingAction (String type, String label) {
		// There is no explicit super call, so BaseAction's no-argument constructor runs first and
		// the label is then set on the inherited field; the id keeps whatever that constructor
		// leaves.
		mActionLabel = label;
		mActionType = type;
	}
	
	/**
	 * Constructor
	 * @param type (String)
	 * @param label (String)
	 * @param id (String)
	 */
	public ShippingAction (String type, String label, String id) {
		super(id, label, "");
		mActionLabel = label;
		mActionType = type;
		mActionId = id;
	}
	
	/**
	 * Gets the dataset url
	 * @return Dataset url 
	 */
	public String getActionDatasetUrl() {
		return mActionDatasetUrl;
	}
	
	/**
	 * Gets the action type
	 * @return Action type
	 */
	public String getActionType() {
		return mActionType;
	}

    /**
     *
     * @return True if the Action is Default
     */
    public Boolean isActionDefault(){ return mActionDefault;}
	
	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
		dest.writeString(mActionDatasetUrl);
		dest.writeString(mActionType);
        // Encoded as 1 for true and 0 for false; the Parcel constructor treats only 1 as true.
        dest.writeByte((byte) (mActionDefault ? 1 : 0));
	}
	
	/**
	 * Constructs a ShippingAction object from a parcel
	 * @param in (Parcel)
	 */
	private ShippingAction (Parcel in) {
        super(in);
		mActionDatasetUrl = in.readString();
		mActionType = in.readString();
        mActionDefault = (in.readByte() == 1);
	}
	
	/**
	 * Parcelable.Creator that instantiates ShippingAction objects
	 */
	public static final Parcelable.Creator<ShippingAction> CREATOR 
	= new Parcelable.Creator<ShippingAction>() {
		public ShippingAction createFromParcel(Parcel in) {
			return new ShippingAction(in);
		}

		public ShippingAction[] newArray(int size) {
			return new ShippingAction[size];
		}
	};

}

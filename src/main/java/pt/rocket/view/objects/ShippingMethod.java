/*
 * Models a shipping method choice: estimated time, default flag, numeric cost, cash-on-delivery
 * flag and delivery time, on top of the id and label held by GenericObject. Instances come from
 * Gson using the annotated keys, from explicit values, or as a copy of another ShippingMethod. The
 * value and copy constructors both go through init, so they set the same fields. Parceling writes
 * GenericObject's part first via super.writeToParcel, then the estimated time, the default flag as
 * a byte, the cost, the delivery time and the cash-on-delivery flag as a byte; the Parcel
 * constructor reads them back in that order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This class contains the shipping method label, estimated time, 
 * shipping cost and the shipping method id
 * 
 *
 */
public class ShippingMethod extends GenericObject implements Serializable, Parcelable {
	
	private static final String TAG = ShippingMethod.class.getSimpleName();
	
	@SerializedName("estimated_time")
	private String estimatedTime;
	
    @SerializedName("is_default")
	private boolean isDefault;
	
    @SerializedName("cost")
    private double mCost;
    
    @SerializedName("allow_cod")
    private boolean mAllowsCOD;
    
    @SerializedName("delivery_time")
    private String mDeliveryTime;
	
	/**
	 * serial used for storing instances object
	 */
	private static final long serialVersionUID = 1L;
	
	private static final String SHIPPING_METHOD_LABEL_KEY = "label";
	
	private static final String SHIPPING_METHOD_ID_KEY = "id";
	
	private static final String SHIPPING_METHOD_ESTIMATED_TIME_KEY = "estimated_time";
	
	private static final String SHIPPING_METHOD_IS_DEFAULT_KEY = "is_default";
	
	private static final String SHIPPING_METHOD_COST_KEY = "cost";
	
	private static final String SHIPPING_METHOD_DELIVERY_TIME = "delivery_time";

	
	/**
	 * Constructs an empty ShippingMethod
	 */
	public ShippingMethod() {
		super("", "");
	}
	
	/**
	 * Constructs a ShippingMethod based on another ShippingMethod object
	 * @param shippingMethod (ShippingMethod)
	 */
	public ShippingMethod(ShippingMethod shippingMethod) {
		// Copies through the source's getters; the id and label are passed to the base constructor
		// and then again to init.
		super(shippingMethod.getId(), shippingMethod.getLabel());
		init(shippingMethod.getId(), shippingMethod.getLabel(), shippingMethod.getEstimatedTime(), shippingMethod.isDefault(), shippingMethod.getCost(), shippingMethod.getDeliveryTime(), shippingMethod.allowsCOD());
	}
	
	/**
	 * Temp constructor, the json object is not read
	 * @param jsonObject
	 */
	public ShippingMethod(JSONObject jsonObject) {
		super("", "");
	}
	
	/**
	 * Constructs a ShippingMethod instance
	 * @param id
	 * @param label
	 * @param estimatedTime
	 * @param isDefault
	 * @param cost
	 * @param deliverytime
	 * @param allowsCOD
	 */
	public ShippingMethod(String id, String label, String estimatedTime, boolean isDefault, double cost, String deliverytime, boolean allowsCOD) {
		super("", "");
		init(id, label, estimatedTime, isDefault, cost, deliverytime, allowsCOD);
		
	}
	
	/**
	 * Assigns the id and label directly to the inherited fields and also through setId and
	 * setName, then sets the five local fields. Both the value and copy constructors call this
	 * after the base constructor, so whatever the base set is overwritten here.
	 */
	private void init(String id, String label, String estimatedTime, boolean isDefault, double cost, String deliverytime, boolean allowsCOD) {
		this.id = id;
		this.label = label;
		this.estimatedTime = estimatedTime;
		this.isDefault = isDefault;
		this.mCost = cost;
		this.mDeliveryTime = deliverytime;
		this.mAllowsCOD = allowsCOD;
		setId(id);
		setName(label);

	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String getLabel() {
		return label;
	}
	
	public String getEstimatedTime() {
		return estimatedTime;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	
	public double getCost() {
		return mCost;
	}
	
	public String getDeliveryTime() {
		return mDeliveryTime;
	}
	
	/**
	 * Returns the primitive field boxed as a Boolean, so the result is never null.
	 */
	public Boolean allowsCOD() {
		return mAllowsCOD;
	}
	
	/**
	 * Unboxes the argument, so passing null throws a NullPointerException.
	 */
	public void setAllowsCOD(Boolean allowsCOD) {
		mAllowsCOD = allowsCOD;
	}
	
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

		dest.writeString(estimatedTime);
		// The default flag is stored as 1 or 0; the Parcel constructor treats any non-zero byte as
		// true.
		dest.writeByte((byte) (isDefault ? 1 : 0));
		dest.writeDouble(mCost);
		dest.writeString(mDeliveryTime);
		dest.writeByte((byte) (mAllowsCOD ? 1 : 0));
		
	}
	
	/**
	 * Constructs a shipping method from a parcel
	 * @param in (Parcel)
	 */
	protected ShippingMethod(Parcel in) {
		// Reads GenericObject's part first because writeToParcel writes it first. The remaining
		// reads must follow the write order exactly, since the strings and numbers are read by
		// position.
		super(in);
		
		estimatedTime = in.readString();
		isDefault = in.readByte() != 0;
		mCost = in.readDouble();
		mDeliveryTime = in.readString();
		mAllowsCOD = in.readByte() != 0;
	}
	
	/**
	 * Parcelable.Creator that instantiates ShippingMethod objects
	 */
	public static final Parcelable.Creator<ShippingMethod> CREATOR
	 	= new Parcelable.Creator<ShippingMethod>() {
		public ShippingMethod createFromParcel(Parcel in) {
		    return new ShippingMethod(in);
		}
		
		public ShippingMethod[] newArray(int size) {
		    return new ShippingMethod[size];
		}
	};
}

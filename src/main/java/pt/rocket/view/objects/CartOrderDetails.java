/*
 * Holds an order's products with its seller name, shipping method name, fee, duration, location
 * and subtotal/total strings, which Gson fills from the annotated JSON keys. It also holds a
 * ProductSeller, a ShippingMethod object and a pending-recalculation flag that no JSON key sets.
 * The object travels between Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CartOrderDetails implements Parcelable {

	@SerializedName("products")
	private ArrayList<ProductCartObject> mCartItems;
	@SerializedName("seller_screen_name") 
	private String mSellerName;
	@SerializedName("selected_shipping_method") 
	private String mShippingMethod;
	@SerializedName("shipping_fee") 
	private double mShippingFee;
	@SerializedName("subtotal") 
	private String mSubTotal;
	@SerializedName("total") 
	private String mTotal;
	@SerializedName("location") 
	private String mItemLocation;
	@SerializedName("shipping_duration") 
	private int mShippingDuration;

	/**
	 * These three fields have no JSON key; they are set through setters or restored from a Parcel.
	 */
	private ProductSeller mProductSeller;
	private ShippingMethod mCurrShippingMethod;
	private boolean mPendingRecalculation = false;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel constructor reads the fields back in exactly this order, so a new field must
		// go at the same position in both methods.
		dest.writeTypedList(mCartItems);
		dest.writeString(mSellerName);
		dest.writeString(mShippingMethod);
		dest.writeDouble(mShippingFee);
		dest.writeString(mSubTotal);
		dest.writeString(mTotal);
		dest.writeString(mItemLocation);
		dest.writeInt(mShippingDuration);
		dest.writeParcelable(mProductSeller, flags);
		dest.writeParcelable(mCurrShippingMethod, flags);
		// The boolean is stored as a byte, 1 or 0, and any non-zero byte reads back as true.
		dest.writeByte((byte) (mPendingRecalculation ? 1 : 0));
	}

	public static final Parcelable.Creator<CartOrderDetails> CREATOR = new Parcelable.Creator<CartOrderDetails>() {
		public final CartOrderDetails createFromParcel(Parcel in) {
			return new CartOrderDetails(in);
		}

		public final CartOrderDetails[] newArray(int size) {
			return new CartOrderDetails[size];
		}
	};

	protected CartOrderDetails(Parcel in) {
		this.mCartItems = in.createTypedArrayList(ProductCartObject.CREATOR);
		this.mSellerName = in.readString();
		this.mShippingMethod = in.readString();
		this.mShippingFee = in.readDouble();
		this.mSubTotal = in.readString();
		this.mTotal = in.readString();
		this.mItemLocation = in.readString();
		this.mShippingDuration = in.readInt();
		this.mProductSeller = in.readParcelable(ProductSeller.class.getClassLoader());
		this.mCurrShippingMethod = in.readParcelable(ShippingMethod.class.getClassLoader());
		this.mPendingRecalculation = in.readByte() != 0;
	}
	
	/**
	 * Copy constructor
	 * @param orderDetails
	 */
	public CartOrderDetails(CartOrderDetails orderDetails) {
		// first copy data
		mCartItems = new ArrayList<ProductCartObject>(orderDetails.getCartItems());
		// The ArrayList copy above still shares the source's items, so each slot is replaced by a
		// ProductCartObject built with its copy constructor, leaving the two lists with different
		// item objects; a null source list throws NullPointerException at the copy.
		final int orderDetailsSize = orderDetails.getCartItems().size();
		ProductCartObject productCopy;
		for(int i=0; i<orderDetailsSize; i++) {
			productCopy = new ProductCartObject(this.mCartItems.get(i));
			this.mCartItems.set(i, productCopy);
		}
		// Only JSON-mapped fields are copied, so mProductSeller and mCurrShippingMethod stay null
		// and the pending flag stays false.
		mSellerName = orderDetails.getSellerName();
		mShippingMethod = orderDetails.getShippingMethod();
		mShippingFee = orderDetails.getShippingFee();
		mShippingDuration = orderDetails.getShippingDuration();
		mItemLocation = orderDetails.getItemLocation();
		mSubTotal = orderDetails.getSubTotal();
		mTotal = orderDetails.getTotal();
	}

	public void setProductSeller(ProductSeller productSeller){
		mProductSeller = productSeller;
	}
 
	public void setPendingValidation(boolean needsValidation){
		mPendingRecalculation = needsValidation;
	}
	
	public boolean isPendingValidation(){
		return mPendingRecalculation;
	}
	
	public ProductSeller getProductSeller(){
		return mProductSeller;
	}
	
	public ArrayList<ProductCartObject> getCartItems() {
		return mCartItems;
	}

	public String getSellerName() {
		return mSellerName;
	}

	public String getShippingMethod() {
		return mShippingMethod;
	}

	public void setShippingMethod(String methodName) {
		this.mShippingMethod = methodName;		
	}
	
	public String getSubTotal() {
		return mSubTotal;
	}

	public String getTotal() {
		return mTotal;
	}
	
	/**
	 * Keeps the given list itself, so later changes to that list show through getCartItems.
	 */
	public void setCartItems(ArrayList<ProductCartObject> items){
		mCartItems = items;
	}
	
	public double getShippingFee(){
		return mShippingFee;
	}

	public int getShippingDuration() {
		return mShippingDuration;
	}

	public String getItemLocation() {
		return mItemLocation;
	}

}

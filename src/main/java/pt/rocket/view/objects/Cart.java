/*
 * Holds a shopping cart parsed from JSON: its totals, chosen shipping and payment methods, line
 * items and coupon figures. It moves between components as a Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same field order. getConvertedTotal scales the total by
 * the rate of the country held in the application singleton.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.rocket.view.app.CustomApplication;

public class Cart implements Parcelable {
    
    private static final String CART_SHIPPING_METHOD = "shipping_method";
    private static final String CART_PAYMENT_METHOD = "payment_method";
    private static final String CART_ITEMS = "payment_method";
    private static final String CART_COUNT = "count";
    private static final String CART_SHIPPING_FEE = "shipping_fee";
    private static final String CART_SUBTOTAL = "subtotal";
    private static final String CART_TOTAL = "total";
    
    @SerializedName("shipping_method") private String shippingMethod;
    @SerializedName("payment_method") private String paymentMethod;
    @Expose private ArrayList<CartItem> items;
    @Expose private int count;
    @SerializedName("shipping_fee") private double shippingFee;
    @Expose private double subtotal;
    @Expose private double total;
    @SerializedName("coupon_code") private String mCouponCode;
    /**
     * The coupon Doubles default to 0.0 because writeToParcel unboxes them. If Gson sets one to
     * null from a JSON null, parcelling writes 0.0 in its place.
     */
    @SerializedName("coupon_value") private Double mCouponValue = 0.0d;
    @SerializedName("total_before_coupon") private Double mTotalBeforeCoupon = 0.0d;
    @SerializedName("total_after_coupon") private Double mTotalAfterCoupon = 0.0d;
    @SerializedName("total_before_coupon_no_fee") private Double mTotalWithoutFee = 0.0d;

    /**
     * Public copy of the JSON key used on mTotalWithoutFee.
     */
    public final static String JSON_TOTAL_NO_FEE = "total_before_coupon_no_fee";

    
    public Cart(){
    }
	
	public String getShippingMethod(){
		return shippingMethod;
	}
	
	public String getPaymentMethod(){
		return paymentMethod;
	}
	
	public ArrayList<CartItem> getItems(){
		return items;
	}
	
	public int getCount(){
		return count;
	}
	
	public double getShippingFee(){
		return shippingFee;
	}
	
	public double getSubtotal(){
		return subtotal;
	}
	
	public double getTotal(){
		return total;
	}

    /**
     * Unboxes mTotalWithoutFee, so it throws a NullPointerException if Gson set the field to null.
     */
    public double getTotalWithoutFee(){
        return mTotalWithoutFee;
    }

	/**
	 * With no country set, it returns total unchanged. Otherwise it returns total times the
	 * country's rate; for example, total 200.0 with rate 0.25 gives 50.0.
	 */
	public double getConvertedTotal(){
		double value = getTotal();
		if(CustomApplication.INSTANCE.getCountry() != null){
			value = total * CustomApplication.INSTANCE.getCountry().getRate();
		}
		return value;
	}

	public String getCouponCode() {
		return mCouponCode;
	}
	
	/**
	 * May return null if the JSON held null here. After a parcel round trip it is never null,
	 * since the constructor autoboxes a primitive.
	 */
	public Double getCouponValue() {
		return mCouponValue;
	}
	
	public Double getTotalBeforeCoupon() {
		return mTotalBeforeCoupon;
	}
	
	public Double getTotalAfterCoupon() {
		return mTotalAfterCoupon;
	}
	
	/**
	 * Checks only whether the coupon code is non-null; the coupon value plays no part.
	 */
	public boolean hasVoucherApplied(){
		return mCouponCode != null;
	}


	public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>() {
		public Cart createFromParcel(Parcel in) {
			return new Cart(in);
		}

		public Cart[] newArray(int size) {
			return new Cart[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeString(shippingMethod);
		out.writeString(paymentMethod);
		// writeTypedList records the item count and then each CartItem. The constructor reads them
		// back with CartItem.CREATOR.
		out.writeTypedList(items);
		out.writeInt(count);
		out.writeDouble(shippingFee);
		out.writeDouble(subtotal);
		out.writeDouble(total);
		out.writeString(mCouponCode);
		out.writeDouble(mCouponValue != null ? mCouponValue : 0.0d);
		out.writeDouble(mTotalBeforeCoupon != null ? mTotalBeforeCoupon : 0.0d);
		out.writeDouble(mTotalAfterCoupon != null ? mTotalAfterCoupon : 0.0d);
        out.writeDouble(mTotalWithoutFee != null ? mTotalWithoutFee : 0.0d);
	}
	
	private Cart(Parcel in){
		
		shippingMethod = in.readString();
		paymentMethod = in.readString();

		// Creating the list first means items is always non-null after unparcelling; readTypedList
		// fills it in place.
		items = new ArrayList<CartItem>();
		in.readTypedList(items, CartItem.CREATOR);

		count = in.readInt();
		shippingFee = in.readDouble();
		subtotal = in.readDouble();
		total = in.readDouble();
		mCouponCode = in.readString();
		// Autoboxed from the primitive written in writeToParcel, so any coupon field that was null
		// when parcelled holds 0.0 here.
		mCouponValue = in.readDouble();
		mTotalBeforeCoupon = in.readDouble();
		mTotalAfterCoupon = in.readDouble();
        mTotalWithoutFee = in.readDouble();
	}
	
}

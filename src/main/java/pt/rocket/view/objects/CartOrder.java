/*
 * Represents a checkout cart split into per-seller orders. Alongside them it holds the sellers,
 * shipping methods, payment methods and pick-up stations on offer, the cart totals and the voucher
 * amounts. The annotated fields come from JSON keys, while callers set the chosen payment method,
 * pick-up station and address through setters. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them. The copy constructor duplicates each CartOrderDetails but
 * shares the other lists with the source.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CartOrder implements Parcelable {

    public static final Creator<CartOrder> CREATOR = new Creator<CartOrder>() {
        @Override
        public CartOrder createFromParcel(Parcel in) {
            return new CartOrder(in);
        }

        @Override
        public CartOrder[] newArray(int size) {
            return new CartOrder[size];
        }
    };
    @SerializedName("orders")
    private ArrayList<CartOrderDetails> mCartOrders;
    @SerializedName("sellers")
    private ArrayList<ProductSeller> mSellers;
    @SerializedName("shipping_methods")
    private ArrayList<ShippingMethod> mShippingMethods;
    @SerializedName("payment_methods")
    private ArrayList<PaymentMethod> mPaymentMethods;
    @SerializedName("pickup_stations")
    private ArrayList<PickUpStation> mPickUpStations;
    @SerializedName("count")
    private int mCount;
    @SerializedName("shipping_fee")
    private double mTotalShippingFee;
    @SerializedName("subtotal")
    private double mCartSubTotal;
    @SerializedName("total")
    private double mCartTotal;
    @SerializedName("seller_name")
    private String mSellerName;
    /**
     * These three selections have no SerializedName annotation and are set through the setters
     * below; each may be null.
     */
    private PaymentMethod mSelectedPaymentMethod;
    private PickUpStation mPickUpStationSelected;
    private Address mSelectedAddress;

    /**
     * Voucher amounts as sent by the server; the setters let callers overwrite them.
     */
    @SerializedName("voucher_used_amount")
    private double mVoucherUsedAmount;
    @SerializedName("voucher_remaining_amount")
    private double mVoucherRemaining;


    /**
     * createTypedArrayList returns null for a list that was written as null, so null lists stay
     * null. Each CREATOR must match the element type written at the same position.
     */
    protected CartOrder(Parcel in) {
        mCartOrders = in.createTypedArrayList(CartOrderDetails.CREATOR);
        mSellers = in.createTypedArrayList(ProductSeller.CREATOR);
        mShippingMethods = in.createTypedArrayList(ShippingMethod.CREATOR);
        mPaymentMethods = in.createTypedArrayList(PaymentMethod.CREATOR);
        mPickUpStations = in.createTypedArrayList(PickUpStation.CREATOR);
        mCount = in.readInt();
        mTotalShippingFee = in.readDouble();
        mCartSubTotal = in.readDouble();
        mCartTotal = in.readDouble();
        mSellerName = in.readString();
        mSelectedPaymentMethod = in.readParcelable(PaymentMethod.class.getClassLoader());
        mPickUpStationSelected = in.readParcelable(PickUpStation.class.getClassLoader());
        mSelectedAddress = in.readParcelable(Address.class.getClassLoader());
        mVoucherUsedAmount = in.readDouble();
        mVoucherRemaining = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeTypedList also accepts null lists, and the constructor's createTypedArrayList reads
        // them back as null.
        dest.writeTypedList(mCartOrders);
        dest.writeTypedList(mSellers);
        dest.writeTypedList(mShippingMethods);
        dest.writeTypedList(mPaymentMethods);
        dest.writeTypedList(mPickUpStations);
        dest.writeInt(mCount);
        dest.writeDouble(mTotalShippingFee);
        dest.writeDouble(mCartSubTotal);
        dest.writeDouble(mCartTotal);
        dest.writeString(mSellerName);
        // writeParcelable stores the class name ahead of the contents, which is why readParcelable
        // needs a class loader. Null selections are written and read back as null.
        dest.writeParcelable(mSelectedPaymentMethod, flags);
        dest.writeParcelable(mPickUpStationSelected, flags);
        dest.writeParcelable(mSelectedAddress, flags);
        dest.writeDouble(mVoucherUsedAmount);
        dest.writeDouble(mVoucherRemaining);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<CartOrderDetails> getCartOrders() {
        return mCartOrders;
    }

    public ArrayList<ProductSeller> getSellers() {
        return mSellers;
    }

    public ArrayList<ShippingMethod> getShippingMethods() {
        return mShippingMethods;
    }

    public int getCount() {
        return mCount;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return mPaymentMethods;
    }

    public ArrayList<PickUpStation> getPickUpStations() {
        return mPickUpStations;
    }

    public double getTotalShippingFee() {
        return mTotalShippingFee;
    }

    public double getCartSubTotal() {
        return mCartSubTotal;
    }

    public double getCartTotal() {
        return mCartTotal;
    }

    public PaymentMethod getSelectedPaymentMethod() {
        return mSelectedPaymentMethod;
    }

    public void setSelectedPaymentMethod(PaymentMethod mSelectedPaymentMethod) {
        this.mSelectedPaymentMethod = mSelectedPaymentMethod;
    }

    public PickUpStation getPickUpStationSelected() {
        return mPickUpStationSelected;
    }

    public void setPickUpStationSelected(PickUpStation mPickUpStationSelected) {
        this.mPickUpStationSelected = mPickUpStationSelected;
    }

    /**
     * Each total is stored on its own, so setting one does not recompute the others.
     */
    public void setCartTotal(double mCartTotal) {
        this.mCartTotal = mCartTotal;
    }

    public void setTotalShippingFee(double mTotalShippingFee) {
        this.mTotalShippingFee = mTotalShippingFee;
    }

    public void setCartSubTotal(double mCartSubTotal) {
        this.mCartSubTotal = mCartSubTotal;
    }

    public Address getSelectedAddress() {
        return mSelectedAddress;
    }

    public void setSelectedAddress(Address mSelectedAddress) {
        this.mSelectedAddress = mSelectedAddress;
    }
    
    public String getSellerName() {
        return mSellerName;
    }

    public void setSellerName(String mSellerName) {
        this.mSellerName = mSellerName;
    }
    
    
    public double getVoucherUsedAmount() {
        return mVoucherUsedAmount;

    }
    
    public double getVoucherRemaining() {
        return mVoucherRemaining;
    }
    
    public void setVoucherRemaining(double mVoucherRemaining) {
        this.mVoucherRemaining = mVoucherRemaining;
    }
    
    public void setVoucherUsedAmount(double mVoucherUsedAmount) {
        this.mVoucherUsedAmount = mVoucherUsedAmount;
    }

    /**
     * Makes mCartOrders a new list whose entries are copied through CartOrderDetails' copy
     * constructor. The sellers, shipping methods, payment methods and pick-up stations stay the
     * same list objects as in the source. The seller name, the three selections and the voucher
     * amounts are not copied and keep their defaults. The source's order list must be non-null, as
     * ArrayList's copy constructor throws on null. A null source leaves every field at its
     * default.
     */
    public CartOrder(CartOrder cartOrder) {
        if (cartOrder != null) {
            mCartOrders = new ArrayList<>(cartOrder.getCartOrders());
            // Replacing each slot in place keeps the list order. The size can be cached because
            // the loop never changes it.
            for (int i = 0, size = mCartOrders.size(); i < size; i++) {
                mCartOrders.set(i, new CartOrderDetails(mCartOrders.get(i)));
            }

            mSellers = cartOrder.getSellers();
            mShippingMethods = cartOrder.getShippingMethods();
            mCount = cartOrder.getCount();
            mTotalShippingFee = cartOrder.getTotalShippingFee();
            mCartSubTotal = cartOrder.getCartSubTotal();
            mCartTotal = cartOrder.getCartTotal();
            mPaymentMethods = cartOrder.getPaymentMethods();
            mPickUpStations = cartOrder.getPickUpStations();
        }
    }

}

/*
 * Holds the result of a placed order: sales number, list of order items, payment method, failure
 * next steps, and CMS title and message, all filled by Gson from the annotated keys. Only the
 * sales number, the order item list and the next steps take part in parceling; they are written
 * and read in that order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This model class represents the response with sales number and order/article list.
 * 
 *
 */
public class SuccessOrder implements Parcelable {
	
	/**
	 * An inner, non-static class, so each CMS instance is tied to an enclosing SuccessOrder; its
	 * public fields hold the cms_info title and payment_cms_text.
	 */
	public class CMS {
		@SerializedName("title")
		public String mTitle;

		@SerializedName("payment_cms_text")
		public String mMessage;	
	}
	
	@SerializedName("cms_info")
	private CMS mCMSMessage;
	
	public CMS getCMSMessage() {
		return mCMSMessage;
	}
	
	@SerializedName("sales_nr")
	private String mSalesNumber;
	
	@SerializedName("orders")
	private ArrayList<OrderListItem> mOrderListItems;
	
	@SerializedName("payment")
	private PaymentMethod mPaymentMethod;
	
	@SerializedName("next_steps")
	private NextStep mFailureNextSteps;
	
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getSalesNumber() {
		return mSalesNumber;
	}
	
	public void setSalesNumber(String salesNumber) {
		mSalesNumber = salesNumber;
	}
	
	public ArrayList<OrderListItem> getOrderListItems() {
		return mOrderListItems;
	}
	
	public void setOrderListItems(ArrayList<OrderListItem> orderListItems) {
		mOrderListItems = orderListItems;
	}
	
	public PaymentMethod getPaymentMethod() {
		return mPaymentMethod;
	}
	
    public NextStep getNextStep(){
		return mFailureNextSteps;
	}

	 @Override
	 public void writeToParcel(Parcel dest, int flags) {
		 dest.writeString(mSalesNumber);
		 // Written as a typed list, so the reader must rebuild it with OrderListItem.CREATOR.
		 dest.writeTypedList(mOrderListItems);
		 dest.writeParcelable(mFailureNextSteps, flags);
	 }
	 
	 /**
	  * Constructs a SuccessOrder from a parcel
	  * @param in (Parcel)
	  */
	 protected SuccessOrder(Parcel in) {
		 mSalesNumber = in.readString();
		 mOrderListItems = in.createTypedArrayList(OrderListItem.CREATOR);
		 // The NextStep class loader lets readParcelable find that class's CREATOR.
		 mFailureNextSteps = in.readParcelable(NextStep.class.getClassLoader());
	 }
	 
	 /**
	  * Parcelable.Creator that instantiates SuccessOrder objects
	  */
	 	public static final Parcelable.Creator<SuccessOrder> CREATOR
	 		= new Parcelable.Creator<SuccessOrder>() {
	 			public SuccessOrder createFromParcel(Parcel in) {
	 				return new SuccessOrder(in);
	 			}
			
	 			public SuccessOrder[] newArray(int size) {
	 				return new SuccessOrder[size];
	 			}
	 		};

}

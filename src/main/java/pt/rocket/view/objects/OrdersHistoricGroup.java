/*
 * Groups order-history entries under a key and label, with totals, pending purchase and sale
 * counts, seller and buyer lists and an image, mostly filled by Gson. compareTo orders groups by
 * their index, so sorting a list of groups follows that number. writeToParcel and the Parcel
 * constructor keep the same field order. mCurrentPage is transient and stays out of both the JSON
 * and the Parcel. hasAction asks each contained OrderHistoric in turn.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;

public class OrdersHistoricGroup implements Parcelable, Comparable {

    @SerializedName("group_key")
    private String orderGroupKey;
    @SerializedName("group_label")
    private String orderGroupLabel;
    @SerializedName("total")
    private int orderGroupTotalOrders;

    /**
     * Has no serialized name, so Gson maps it from a JSON key named orders; the same applies to
     * index below.
     */
    @Expose
    private ArrayList<OrderHistoric> orders;

    @SerializedName("count")
    private int mCount;

    /**
     * A paging position kept only in memory; the no-arg constructor starts it at 1, while the
     * Parcel constructor leaves it at the int default of 0.
     */
    private transient int mCurrentPage;
    
    @SerializedName("sellers")
    private ArrayList<ProductSeller> mSellers;
    
    @SerializedName("buyers")
    private ArrayList<ProductSeller> mBuyers;
    
    @SerializedName("total_pending_purchases")
    private int mTotalPendingPurchases;
    
    @SerializedName("total_pending_sales")
    private int mTotalPendingSales;
    
    @SerializedName("multi_img")
    private String mMultiImage;
    
    @Expose
    private int index;
    
    public OrdersHistoricGroup() {
    	mCurrentPage = 1;
    }
    

    public static final Creator<OrdersHistoricGroup> CREATOR
            = new Creator<OrdersHistoricGroup>() {
        public OrdersHistoricGroup createFromParcel(Parcel in) {
            return new OrdersHistoricGroup(in);
        }

        public OrdersHistoricGroup[] newArray(int size) {
            return new OrdersHistoricGroup[size];
        }
    };

	/*
	 * ************************************* Getters
	 **************************************/

    public String getOrderGroupKey() {
        return orderGroupKey;
    }

    public String getOrderGroupLabel() {
        return orderGroupLabel;
    }

    public int getOrderGroupTotalOrders() {
        return orderGroupTotalOrders;
    }

    public ArrayList<OrderHistoric> getOrders() {
        return orders;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }


    public int getCount() {
        return mCount;
    }

	/*
	 * ************************************* Setters
	 **************************************/

    public void setOrders(ArrayList<OrderHistoric> orders) {
        this.orders = orders;
    }

    public void setOrderGroupTotalOrders(int orderGroupOrdersCount) {
        this.orderGroupTotalOrders = orderGroupOrdersCount;
    }

    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Begins with mCount, which the Parcel constructor also reads first, so any change here
        // needs the same change there. The orders are rebuilt through OrderHistoric.CREATOR, which
        // in turn reads Order's fields.
        out.writeInt(mCount);
    	out.writeString(orderGroupKey);
        out.writeString(orderGroupLabel);
        out.writeInt(orderGroupTotalOrders);
        out.writeInt(index);
        out.writeTypedList(orders);
        out.writeTypedList(mSellers);
        out.writeTypedList(mBuyers);
        out.writeInt(mTotalPendingPurchases);
        out.writeInt(mTotalPendingSales);
        out.writeString(mMultiImage);
    }


    protected OrdersHistoricGroup(Parcel in) {
    	 mCount = in.readInt();
        orderGroupKey = in.readString();
        orderGroupLabel = in.readString();
        orderGroupTotalOrders = in.readInt();
        index = in.readInt();
        orders = in.createTypedArrayList(OrderHistoric.CREATOR);
        mSellers = in.createTypedArrayList(ProductSeller.CREATOR);
        mBuyers = in.createTypedArrayList(ProductSeller.CREATOR);
        mTotalPendingPurchases = in.readInt();
        mTotalPendingSales = in.readInt();
        mMultiImage = in.readString();
    }
    
    public boolean hasAction(String action) {
   		boolean result = false;
   		
   		// Returns true as soon as any order reports the action through Order.hasAction, scanning
   		// in list order; an empty list gives false.
   		Iterator<OrderHistoric> it = orders.iterator();
   		
   		while(it.hasNext()) {
   			if (it.next().hasAction(action) == true) {
   				result = true;
   				break;
   			}
   		}
   		
   		return result;
   	}


	public String getMultiImage() {
		return mMultiImage;
	}


	public ArrayList<ProductSeller> getSellers() {
		return mSellers;
	}


	public void setSellers(ArrayList<ProductSeller> mSellers) {
		this.mSellers = mSellers;
	}


	public ArrayList<ProductSeller> getBuyers() {
		return mBuyers;
	}


	public void setBuyers(ArrayList<ProductSeller> mBuyers) {
		this.mBuyers = mBuyers;
	}


	public int getTotalPendingPurchases() {
		return mTotalPendingPurchases;
	}


	public int getTotalPendingSales() {
		return mTotalPendingSales;
	}


	public int getOrderIndex() {
		return index;
	}


	@Override
	public int compareTo(Object another) {
		
		// Sorts groups in ascending order of index. For example, a group with index 2 compared
		// against one with index 5 returns -3, so it sorts first. Because Comparable is raw, the
		// argument is cast, and anything other than an OrdersHistoricGroup throws
		// ClassCastException.
		int otherIndex = ((OrdersHistoricGroup)another).getOrderIndex();
		
		return index - otherIndex;
	}

}

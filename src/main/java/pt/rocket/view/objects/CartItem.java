/*
 * Holds one cart line parsed from JSON, keeping every value as a String, including price and
 * quantities. It passes between components as a Parcelable, and Cart writes and reads it as a
 * typed list. writeToParcel and the private Parcel constructor handle the same ten strings in the
 * same order. A field added to one must be added to the other at the matching position.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class CartItem implements Parcelable {
    
    private static final String CART_ITEM_IMAGE = "image";
    private static final String CART_ITEM_BRAND = "brand";
    private static final String CART_ITEM_NAME = "name";
    private static final String CART_ITEM_SKU = "sku";
    private static final String CART_ITEM_SIZE = "size";
    private static final String CART_ITEM_PRICE = "price";
    private static final String CART_ITEM_MAX_SAVING_PERCENTAGE = "max_saving_percentage";
    private static final String CART_ITEM_QUANTITY = "quantity";
    private static final String CART_ITEM_QUANTITY_AVAILABLE = "quantity_available";
    private static final String CART_ITEM_CONDITION = "condition";
      
    @Expose private String image;
    @Expose private String brand;
    @Expose private String name;
    @Expose private String sku;
    @Expose private String size;
    @Expose private String price;
    /**
     * Filled from the JSON key max_saving_percentage and kept as the server sent it, without
     * parsing it as a number.
     */
    @SerializedName("max_saving_percentage")
    private String maxSavingPercentage;
    @Expose private String quantity;
    /**
     * Available stock as a String, kept separate from the quantity in the cart.
     */
    @SerializedName("quantity_available") private String quantityAvailable; 
    @Expose private String condition;
    
    /**
     * No-arg constructor for Gson; all fields stay null until parsing fills them.
     */
    public CartItem() {
    }
    
    public boolean initialize(JSONObject json) {
    	
    	return false;
    }
	
	public String getImage(){
		return image;
	}
	
	public String getBrand(){
		return brand;
	}
	
	public String getName(){
		return name;
	}
	
	public String getSku(){
		return sku;
	}
	
	public String getSize(){
		return size;
	}
	
	public String getQuantity(){
		return quantity;
	}
	
	public String getQuantityAvailable(){
		return quantityAvailable;
	}
	
	public String getCondition(){
		return condition;
	}
	
	public String getMaxSavingPercentage() {
        return maxSavingPercentage;
    }
	
	/**
	 * Cart's readTypedList uses this CREATOR to rebuild each item.
	 */
	public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>() {
		public CartItem createFromParcel(Parcel in) {
			return new CartItem(in);
		}

		public CartItem[] newArray(int size) {
			return new CartItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Parcel.writeString accepts null, so values missing from the JSON come back as null after
		// the round trip.
		out.writeString(image);
		out.writeString(brand);
		out.writeString(name);
		out.writeString(sku);
		out.writeString(size);
		out.writeString(price);
		out.writeString(maxSavingPercentage);
		out.writeString(quantity);
		out.writeString(quantityAvailable);
		out.writeString(condition);

	}

	private CartItem(Parcel in) {

		// The read order mirrors writeToParcel exactly. Because all ten values are Strings, a
		// mismatch would not fail; it would silently put values into the wrong fields.
		image = in.readString();
		brand = in.readString();
		name = in.readString();
		sku = in.readString();
		size = in.readString();
		price = in.readString();
		maxSavingPercentage = in.readString();
		quantity = in.readString();
		quantityAvailable = in.readString();
		condition = in.readString();
	}
	
}

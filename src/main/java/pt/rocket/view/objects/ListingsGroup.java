/*
 * Groups a user's listings by status for the My Listings screen. Gson fills the key, label, total
 * and listings, and updateListingItemTypes must be called after parsing to stamp each ListingItem
 * with the status matching the group key. count and the current page track pagination on the
 * client, and the Parcelable methods carry key, label, total, count and the typed listings list.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.rocket.view.objects.Products.ListingItem;

/**
 * Helper class for My Listings structure, which has a group for each listing type (activated, cancelled, waiting for approval, rejected)
 */
public class ListingsGroup implements Parcelable {

    /**
     * Holds the same string as LISTING_FILTERS.PRODUCTS_CANCEL.
     */
    public static final String CLOSED_PRODUCTS_KEY = "products_cancel";
    
    @SerializedName("group_key")
    private String groupKey;
    @SerializedName("group_label")
    private String groupLabel;
    /**
     * The total across all pages, as opposed to count, which covers only the current page.
     */
    @Expose
    private int total;
    /**
     * Marked transient, so Gson and Java serialization both skip count and the current page; they
     * are set only in code or through the Parcel.
     */
    private transient int count;
    private transient int mCurrentPage;
    
    /**
     * Final and created in both constructors, so it is never null and callers add to or clear it
     * in place.
     */
    private final ArrayList<ListingItem> listings;

    /**
     * Pagination starts at page 1, not 0.
     */
    public ListingsGroup() {
        mCurrentPage = 1;
        listings = new ArrayList<ListingItem>();
    }
    
    /**
     * 
     * @return the key of the listings group
     */
    public String getGroupKey() {
        return groupKey;
    }
    
    /**
     * 
     * @return the human readable description of this group type, which is good to display in the view (field name example: "Active Listings")
     */
    public String getGroupLabel() {
        return groupLabel;
    }
    
    /**
     * 
     * @return the total number of items in this group (across the API calls, taking into account the pagination)
     */
    public int getTotal() {
        return total;
    }
    
    /**
     * 
     * @return the count of items in the current page
     */
    public int getCount() {
        return count;
    }
    
    /**
     * 
     * @return the current page we are showing in this group
     */
    public int getCurrentPage() {
        return mCurrentPage;
    }
    
    /**
     * 
     * @param currentPage update the page that we are showing
     */
    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
    }
    
    /**
     * Fetch all items in the current page
     * @return list of items to display for a particular group
     */
    public ArrayList<ListingItem> getListings() {
        return listings;
    }
    
    /**
     * Compares the key without regard to case, so "Products_Active" still maps to ACTIVE. A key
     * that matches none of the four filters leaves listingType null, and that null is then set on
     * every item.
     */
    public void updateListingItemTypes(){
       
        ListingItem.ListingType listingType = null;
        if(groupKey.equalsIgnoreCase(LISTING_FILTERS.PRODUCTS_ACTIVE))
        {
            listingType = ListingItem.ListingType.ACTIVE;
        }
        else if(groupKey.equalsIgnoreCase(LISTING_FILTERS.PRODUCTS_CANCEL))
        {
            listingType = ListingItem.ListingType.CANCELLED;
        }
        else if(groupKey.equalsIgnoreCase(LISTING_FILTERS.PRODUCTS_WAITING))
        {
            listingType = ListingItem.ListingType.WAITTING_APPROVAL;
        }
        else if(groupKey.equalsIgnoreCase(LISTING_FILTERS.PRODUCTS_REJECTED))
        {
            listingType = ListingItem.ListingType.REJECTED;
        }
        
        // Every listing in the group gets the same type, because the group key alone decides it.
        for (ListingItem listingItem : listings){
            listingItem.setListingType(listingType);
        }
    }
    
    /**
     * Internal purpose constants, because of the way to structure all objects we need
     * to keep this.
     *   
     *
     */
    public static class LISTING_FILTERS {
        /**
         * These values are the group_key strings the server sends, and updateListingItemTypes
         * compares against them.
         */
        public static final String PRODUCTS_WAITING = "products_waiting";
        public static final String PRODUCTS_REJECTED = "products_rejected";
        public static final String PRODUCTS_CANCEL = "products_cancel";
        public static final String PRODUCTS_ACTIVE = "products_active";
    }
    
    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is key, label, total, count, list; the Parcel constructor reads in this order. The
        // current page is not written.
        dest.writeString(groupKey);
        dest.writeString(groupLabel);
        dest.writeInt(total);
        dest.writeInt(count);
        dest.writeTypedList(listings);
    }
    
    public static final Creator<ListingsGroup> CREATOR = new Creator<ListingsGroup>() {
        
        @Override
        public ListingsGroup[] newArray(int size) {
            return new ListingsGroup[size];
        }
        
        @Override
        public ListingsGroup createFromParcel(Parcel source) {
            return new ListingsGroup(source);
        }
    };
    
    /**
     * Builds a fresh list and fills it through ListingItem.CREATOR to match writeTypedList.
     */
    private ListingsGroup(Parcel source) {
        mCurrentPage = 1;
        groupKey = source.readString();
        groupLabel = source.readString();
        total = source.readInt();
        count = source.readInt();
        listings = new ArrayList<ListingItem>();
        source.readTypedList(listings, ListingItem.CREATOR);
    }
}

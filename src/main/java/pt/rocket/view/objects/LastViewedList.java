/*
 * Builds the product strip for the recently viewed area. initialize either loads locally stored
 * recent products or, when given a catalog page, uses that page's products as popular items and
 * sets the hasPopularItems flag. Only the product list goes into the Parcel.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import de.akquinet.android.androlog.Log;

import java.util.ArrayList;
import java.util.List;

import pt.rocket.view.database.LastViewedTableHelper;
import pt.rocket.view.objects.Products.CatalogProduct;

public class LastViewedList implements Parcelable {

    /**
     * Stays null until setRecent, initialize or the Parcel constructor assigns it.
     */
    private ArrayList<CatalogProduct> lastViewed;
    private boolean hasPopularItems = false;
    
    public LastViewedList(){}
    
    /**
     * Unpacks a list written by writeList, passing CatalogProduct's class loader so its elements
     * can be rebuilt.
     */
    private LastViewedList(Parcel source) {
        lastViewed = new ArrayList<CatalogProduct>();
        source.readList(lastViewed, CatalogProduct.class.getClassLoader());
    }
    
    public ArrayList<CatalogProduct> getRecent() {
        return lastViewed;
    }

    public void setRecent(ArrayList<CatalogProduct> lastViewed) {
        this.lastViewed = lastViewed;
    }
    
    public boolean getHasPopularItems() {
        return hasPopularItems;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(lastViewed);
    }

    /**
     * A null page means no popular items are available, so the list comes from the local
     * recent-products table. Otherwise the flag is set and the page's products are copied into a
     * new list.
     */
    public void initialize(GenericCatalogPage page) {
        Log.i("TAG", " GET_RECENT_PRODUCTS_EVENT products " + page);
        if (page == null) {
            hasPopularItems = false;
            lastViewed = LastViewedTableHelper.loadRecentProducts();
        } else {
            hasPopularItems = true;
            List<CatalogProduct> popularItemsList = page.getProducts();
            lastViewed = new ArrayList<CatalogProduct>();
            android.util.Log.d("TRACK", "parseResponseBundle Popular Items");
            // Copies element by element into a fresh list, so later changes to this list do not
            // alter the page's own list.
            for (CatalogProduct product : popularItemsList) {
                lastViewed.add(product);
            }
        }
    }
    
    
    public static final Creator<LastViewedList> CREATOR = new Creator<LastViewedList>() {
        
        @Override
        public LastViewedList[] newArray(int size) {
            return new LastViewedList[size];
        }
        
        @Override
        public LastViewedList createFromParcel(Parcel source) {
            return new LastViewedList(source);
        }
    };

}

/*
 * Extends Order with the list of products in an order, read from the items key, and exposes
 * details of the first product for display. It parcels by letting Order write or read all of its
 * fields and then appending this list. Because of that, the list must stay last in both
 * directions.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.rocket.view.objects.Products.CatalogProduct;

public class OrderHistoric extends Order implements Parcelable {

    @SerializedName("items")
    private ArrayList<CatalogProduct> orderDetails;

    public static final Creator<OrderHistoric> CREATOR = new Creator<OrderHistoric>() {
        @Override
        public OrderHistoric createFromParcel(Parcel in) {
            return new OrderHistoric(in);
        }

        @Override
        public OrderHistoric[] newArray(int size) {
            return new OrderHistoric[size];
        }
    };

    public OrderHistoric() {

    }

    /**
     * Order's constructor consumes its whole field sequence first, so the product list is read
     * from the position right after it.
     */
    protected OrderHistoric(Parcel in) {
        super(in);
        orderDetails = in.createTypedArrayList(CatalogProduct.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(orderDetails);
    }

    public String getProductSku() {
        // Each product getter returns "" when the list is empty and otherwise reads only the first
        // CatalogProduct, ignoring any later items.
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getSku();
        }
        return result;
    }

    public String getProductName() {
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getName();
        }
        return result;
    }

    public String getProductBrand() {
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getBrand();
        }
        return result;
    }

    public String getProductImage() {
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getFirstImage();
        }
        return result;
    }

    public String getSellerName() {
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getSellerScreenName();
        }
        return result;
    }

    public String getSellerImage() {
        String result = "";
        if (orderDetails.size() > 0) {
            // Reaches the image through the first product's seller object rather than a field on
            // the product itself.
            result = orderDetails.get(0).getSeller().getSellerProfileImage();
        }
        return result;
    }

    public String getBuyerName() {
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getBuyerName();
        }
        return result;
    }

    public String getBuyerImage() {
        String result = "";
        if (orderDetails.size() > 0) {
            result = orderDetails.get(0).getBuyerImage();
        }
        return result;
    }
}

/*
 * Holds one group of a wishlist: its key, label, a total count, its products, a sharing status and
 * link, and a page counter. Gson fills the serialized fields. The page counter is transient, so
 * Gson skips it and it starts at 1, but the Parcel round trip carries it. writeToParcel and the
 * Parcel constructor share one field order that must stay identical.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pt.rocket.view.objects.Products.CatalogProduct;

/**
 * WishlistGroup was made to separate the several Wishlists by group.<br><br>
 * It’s going to have a name (group label) and a key (group key)
 */
public class WishlistGroup implements Parcelable {

    public WishlistGroup() {
        mCurrentPage = 1;
    }

    /**
     * The item list is created before readTypedList fills it, so after unparcelling it is never
     * null, even when a null list was written.
     */
    private WishlistGroup(Parcel in) {
        mWishlistGroupKey = in.readString();
        mWishlistGroupLabel = in.readString();
        mWishlistGroupTotalOrders = in.readInt();
        mWishlistItems = new ArrayList<>();
        in.readTypedList(mWishlistItems, CatalogProduct.CREATOR);
        mCurrentPage = in.readInt();
        mStatus = in.readString();
        mShareLink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mWishlistGroupKey);
        dest.writeString(mWishlistGroupLabel);
        dest.writeInt(mWishlistGroupTotalOrders);
        dest.writeTypedList(mWishlistItems);
        dest.writeInt(mCurrentPage);
        dest.writeString(mStatus);
        dest.writeString(mShareLink);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WishlistGroup> CREATOR = new Creator<WishlistGroup>() {
        @Override
        public WishlistGroup createFromParcel(Parcel in) {
            return new WishlistGroup(in);
        }

        @Override
        public WishlistGroup[] newArray(int size) {
            return new WishlistGroup[size];
        }
    };

    @SerializedName("group_key")
    private String mWishlistGroupKey;

    @SerializedName("group_label")
    private String mWishlistGroupLabel;

    /**
     * Stored separately from the products list; nothing here keeps it in step with that list's
     * size.
     */
    @SerializedName("total")
    private int mWishlistGroupTotalOrders;

    @SerializedName("products")
    private ArrayList<CatalogProduct> mWishlistItems;

    /**
     * Because it is transient, Gson neither reads nor writes it, so after deserialization it keeps
     * this starting value of 1. It changes only through setCurrentPage or the Parcel constructor.
     */
    private transient int mCurrentPage = 1;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("share_link")
    private String mShareLink;


    public String getWishlistGroupKey() {
        return mWishlistGroupKey;
    }

    public String getWishlistGroupLabel() {
        return mWishlistGroupLabel;
    }

    public int getWishlistGroupTotalOrders() {
        return mWishlistGroupTotalOrders;
    }

    public void setWishlistGroupTotalOrders(int totalOrders) {
        this.mWishlistGroupTotalOrders = totalOrders;
    }

    public ArrayList<CatalogProduct> getWishlist() {
        return mWishlistItems;
    }

    /**
     * Stores the given list itself, so later changes by the caller show through getWishlist.
     */
    public void setWishlist(ArrayList<CatalogProduct> wishListItems) {
        this.mWishlistItems = wishListItems;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    public String getStatus() {
        return mStatus;
    }

    /**
     * Compares the status with "shared" ignoring case, unlike Wishlist, which checks "public". A
     * null status gives false.
     */
    public boolean isWishlistShared() {
        return mStatus != null && mStatus.equalsIgnoreCase("shared");
    }

    public String getShareLink() {
        return mShareLink;
    }

    public void setCurrentPage(int currentPage) {
        this.mCurrentPage = currentPage;
    }

    public boolean initialize(JSONObject jsonObject) throws JSONException {
        return true;
    }
}

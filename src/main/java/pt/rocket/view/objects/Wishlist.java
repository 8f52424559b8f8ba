/*
 * Holds a wishlist response: its groups, a sharing status, a share link, and the sellers of its
 * products. Instances are built by Gson or from a Parcel. Groups and sellers travel as typed lists
 * through their own creators. writeToParcel and the Parcel constructor handle the four fields in
 * the same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Wishlist implements Parcelable {

    @SerializedName("groups")
    private ArrayList<WishlistGroup> mGroups;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("share_url")
    private String mShareLink;

    @SerializedName("sellers")
    private ArrayList<ProductSeller> mProductSellers;

    /**
     * The typed-list reads use each element class's CREATOR, so a list written as null comes back
     * as null.
     */
    protected Wishlist(Parcel in) {
        mGroups = in.createTypedArrayList(WishlistGroup.CREATOR);
        mStatus = in.readString();
        mShareLink = in.readString();
        mProductSellers = in.createTypedArrayList(ProductSeller.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mGroups);
        dest.writeString(mStatus);
        dest.writeString(mShareLink);
        dest.writeTypedList(mProductSellers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Wishlist> CREATOR = new Creator<Wishlist>() {
        @Override
        public Wishlist createFromParcel(Parcel in) {
            return new Wishlist(in);
        }

        @Override
        public Wishlist[] newArray(int size) {
            return new Wishlist[size];
        }
    };

    /**
     * Getter for the WishlistGroups
     *
     * @return The WishlistGroups list
     */
    public ArrayList<WishlistGroup> getGroups() {
        return this.mGroups;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getShareLink() {
        return mShareLink;
    }

    /**
     * Compares the status with "public" ignoring case; a null status counts as not shared.
     */
    public boolean isWishlistShared() {
        return mStatus != null && mStatus.equalsIgnoreCase("public");
    }

    public ArrayList<ProductSeller> getProductSellers() {
        return mProductSellers;
    }

    /**
     * Keeps the given list itself, so later changes by the caller show through getProductSellers.
     */
    public void setProductSellers(ArrayList<ProductSeller> productSellers) {
        mProductSellers = productSellers;
    }
}

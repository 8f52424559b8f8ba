/*
 * Groups a customer's addresses into one delivery, one billing and one selling slot, plus a list
 * of other addresses. The public constructor sorts a flat list into these slots from each
 * address's default flags. switchShippingAddress then moves addresses between the slots and the
 * list. The whole group is parceled as one Bundle of nested Address parcels.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Addresses implements Parcelable {
    private static final String TAG = Addresses.class.getSimpleName();

    private static final String ADDRESSES_DELIVERY_ADDRESS_KEY = "delivery_address";
    private static final String ADDRESSES_SELLING_ADDRESS_KEY = "selling_address";
    private static final String ADDRESSES_BILLING_ADDRESS_KEY = "billing_address";
    private static final String ADDRESSES_OTHER_ADDRESSES_KEY = "other_addresses";
    @SerializedName("delivery")
    private Address deliveryAddress;
    @SerializedName("billing")
    private Address billingAddress;
    @SerializedName("selling")
    private Address sellingAddress;
    @SerializedName("other")
    private ArrayList<Address> otherAddresses = new ArrayList<Address>();

    public static final Parcelable.Creator<Addresses> CREATOR = new Parcelable.Creator<Addresses>() {
        public final Addresses createFromParcel(Parcel in) {
            return new Addresses(in);
        }

        public final Addresses[] newArray(int size) {
            return new Addresses[size];
        }
    };

    /**
     * Each address goes into exactly one slot, checked in the order billing, delivery, selling,
     * other. An address flagged both billing and shipping becomes only billingAddress, leaving
     * deliveryAddress null unless another address fills it. If two addresses share a flag, the
     * later one overwrites the slot and the earlier one is not kept anywhere.
     */
    public Addresses(ArrayList<Address> addresses) {
        for (Address address : addresses) {
            if (address.isDefaultBilling()) {
                billingAddress = address;
            } else if (address.isDefaultDeliveryOrShipping()) {
                deliveryAddress = address;
            } else if (address.isDefaultSelling()) {
                sellingAddress = address;
            } else {
                otherAddresses.add(address);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Bundle bundle = new Bundle();

        bundle.putParcelable(ADDRESSES_DELIVERY_ADDRESS_KEY, deliveryAddress);
        bundle.putParcelable(ADDRESSES_SELLING_ADDRESS_KEY, sellingAddress);
        bundle.putParcelable(ADDRESSES_BILLING_ADDRESS_KEY, billingAddress);
        bundle.putParcelableArrayList(ADDRESSES_OTHER_ADDRESSES_KEY, otherAddresses);

        out.writeBundle(bundle);
    }

    private Addresses(Parcel in) {
        // The Address class loader is passed so the nested Address parcels can be found when the
        // Bundle is unpacked.
        Bundle bundle = in.readBundle(Address.class.getClassLoader());
        deliveryAddress = bundle.getParcelable(ADDRESSES_DELIVERY_ADDRESS_KEY);
        sellingAddress = bundle.getParcelable(ADDRESSES_SELLING_ADDRESS_KEY);
        billingAddress = bundle.getParcelable(ADDRESSES_BILLING_ADDRESS_KEY);
        otherAddresses = bundle.getParcelableArrayList(ADDRESSES_OTHER_ADDRESSES_KEY);

    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public Address getSellingAddress() {
        return sellingAddress;
    }

    public ArrayList<Address> getOtherAddresses() {
        return otherAddresses;
    }

    public void setDeliveryAddress(Address deliverAddress) {
        this.deliveryAddress = deliverAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public void setSellingAddress(Address sellingAddress) {
        this.sellingAddress = sellingAddress;
    }

    public void setOtherAddresses(ArrayList<Address> otherAddresses) {
        this.otherAddresses = otherAddresses;
    }

    public boolean hasDeliveryAddress() {
        return null != deliveryAddress;
    }

    public boolean hasBillingAddress() {
        return null != billingAddress;
    }

    public boolean hasSellingAddress() {
        return null != sellingAddress;
    }

    /**
     * Returns false both for a null list, which setOtherAddresses allows, and for an empty one.
     */
    public boolean hasOtherAddresses() {
        return (null != otherAddresses) && (otherAddresses.size() > 0);
    }

    /**
     * Compares by id only, and requires both deliveryAddress and billingAddress to be non-null.
     */
    public boolean hasDefaultShippingAndBillingAddress() {
        return deliveryAddress.getId() == billingAddress.getId();
    }

    /**
     * Makes the address at pos in otherAddresses the delivery address and puts the old delivery
     * address back in the list. If the new choice's id differs from billing's, the old billing
     * address also moves to the list and billing becomes the same chosen address. For example,
     * others [A,B], delivery D, billing X, pos 1: the list becomes [A,B,D], then [A,B,D,X], and
     * after removing B, [A,D,X], with both delivery and billing set to B.
     */
    public void switchShippingAddress(int pos) {
        try {
            // The chosen address is read from a snapshot, before any add or remove, so the index
            // refers to the list as it was when the method was called.
            ArrayList<Address> myOtherAddressess = new ArrayList<Address>(otherAddresses);
            Address cAddress = myOtherAddressess.get(pos);
            otherAddresses.add(deliveryAddress);
            deliveryAddress = cAddress;
            
            // billingAddress must be non-null here.
            if (deliveryAddress.getId() != billingAddress.getId()) {
                otherAddresses.add(billingAddress);
                billingAddress = cAddress;
            }
            // Removes the first element equal to cAddress. Address shown here does not override
            // equals, so this means that same object.
            otherAddresses.remove(cAddress);
        } catch (IndexOutOfBoundsException ex) {
            Log.w(TAG, "Exception on switch shipping address", ex);
        }

    }
}

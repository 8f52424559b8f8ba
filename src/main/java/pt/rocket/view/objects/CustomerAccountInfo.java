/*
 * Wraps a customer's account settings and bank account data, read from JSON under the keys on its
 * fields, and passes both between Android components as a Parcelable. The nested CustomerInfo
 * holds the profile fields. On its first call, getAddresses turns CustomerInfo's address list into
 * an Addresses object and caches it in splitedAddresses. That cache is also parcelled, so a cached
 * value survives the trip. In both the outer class and CustomerInfo, writeToParcel must write
 * fields in exactly the order the matching Parcel constructor reads them.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CustomerAccountInfo implements Parcelable {

    @SerializedName("customer_settings")
    private final CustomerInfo customerInfo;

    @SerializedName("customer_bank_account")
    private final BankInformation bankInfo;

    /**
     * Cache filled by getAddresses; it stays null until the first call unless it was restored from
     * a parcel.
     */
    private Addresses splitedAddresses;

    public CustomerInfo getCustomerInfo() { return customerInfo; }

    /**
     * Delegates to CustomerInfo.getAddresses, so it returns an empty list rather than null when no
     * addresses were parsed; customerInfo must be non-null or this throws a NullPointerException.
     */
    public ArrayList<Address> getAddressesList() {
        return customerInfo.getAddresses();
    }

    public BankInformation getBankInfo() {
        return bankInfo;
    }

    /**
     * Builds the Addresses object once and returns the cached one afterwards; since
     * CustomerInfo.getAddresses never returns null, the first call with a non-null customerInfo
     * always fills the cache, even from an empty list.
     */
    public Addresses getAddresses() {
        if (splitedAddresses == null) {
            if (null != customerInfo.getAddresses()) {
                splitedAddresses = new Addresses(customerInfo.getAddresses());
            }
        }
        return splitedAddresses;
    }

    /**
     **************************************
     * PARCELABLE IMPLEMENTATION.
     **************************************
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // The order customerInfo, bankInfo, splitedAddresses must match the constructor below; a
        // null splitedAddresses is written as a null marker and read back as null, so getAddresses
        // builds it again later.
        parcel.writeParcelable(customerInfo, flags);
        parcel.writeParcelable(bankInfo, flags);
        parcel.writeParcelable(splitedAddresses, flags);
    }

    /**
     * Used by CREATOR; each readParcelable gets its own class's loader so the nested types can be
     * found while reading.
     */
    public CustomerAccountInfo(final Parcel parcel) {
        customerInfo = parcel.readParcelable(CustomerInfo.class.getClassLoader());
        bankInfo = parcel.readParcelable(BankInformation.class.getClassLoader());
        splitedAddresses = parcel.readParcelable(Addresses.class.getClassLoader());

    }

    public static final Parcelable.Creator<CustomerAccountInfo> CREATOR =
            new Parcelable.Creator<CustomerAccountInfo>() {

                @Override
                public final CustomerAccountInfo createFromParcel(final Parcel parcel) {
                    return new CustomerAccountInfo(parcel);
                }

                @Override
                public final CustomerAccountInfo[] newArray(final int size) {
                    return new CustomerAccountInfo[size];
                }
            };

    /**
     * Profile fields of the account; everything is final except the address list, seller and
     * counters, and it has no setters.
     */
    public static class CustomerInfo implements Parcelable {

        @Expose private final String email;

        @SerializedName("first_name")
        private final String firstName;

        @SerializedName("screen_name")
        private final String screenName;

        @SerializedName("last_name")
        private final String lastName;

        @Expose private final String birthday;

        @Expose private final String gender;

        @SerializedName("mobile_app_dial_code")
        private final String dialCode;

        @SerializedName("mobile_app_phone_number")
        private final String phoneNumber;

        /**
         * May be null when address_collection is absent from the JSON; getAddresses replaces null
         * with an empty list on first access.
         */
        @SerializedName("address_collection") private ArrayList<Address> addresses;

        @Expose private ProductSeller seller;

        @SerializedName("total_orders") private int totalOrders;

        @SerializedName("total_listings") private int totalListings;

        @SerializedName("picture_url") private String profilePictureUrl;

        @SerializedName("wishlist_total") private int wishlistTotal;

        /**
         * Same enum as Customer uses; it is only compared against DELISTED, and a missing level
         * counts as not delisted.
         */
        @SerializedName("level")
        private Customer.Level level;

        /**
         * ************ Getters Section ******************
         */
        public String getEmail(){ return this.email; }

        public String getFirstName(){ return this.firstName; }

        public String getScreenName(){ return this.screenName; }

        public String getLastName(){ return this.lastName; }

        public String getBirthday(){ return this.birthday; }

        public String getGender(){ return this.gender; }

        public String getDialCode(){ return this.dialCode; }

        public String getPhoneNumber(){ return this.phoneNumber; }

        public String getProfilePictureUrl() {
            return profilePictureUrl;
        }

        public int getWishlistTotal() {
            return wishlistTotal;
        }

        public ArrayList<Address> getAddresses() {
            // Creates the list on demand so callers never get null; the created list is kept on
            // the field, so items added through the returned reference stay on this object.
            if (addresses == null) addresses = new ArrayList<>();
            return this.addresses;
        }

        public boolean isDelisted() {
            return level == Customer.Level.DELISTED;
        }

        public Customer.Level getLevel() {
            return level;
        }

        public ProductSeller getSeller() { return seller; }

        public int getTotalListings() {
            return totalListings;
        }

        public int getTotalOrders() {
            return totalOrders;
        }

        /**
         **************************************
         * PARCELABLE IMPLEMENTATION.
         **************************************
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int flags) {
            parcel.writeString(email);
            parcel.writeString(firstName);
            parcel.writeString(screenName);
            parcel.writeString(lastName);
            parcel.writeString(birthday);
            parcel.writeString(gender);
            parcel.writeString(dialCode);
            parcel.writeString(phoneNumber);
            // writeList accepts a null list; the constructor always reads into a fresh ArrayList,
            // so addresses is non-null after unparceling.
            parcel.writeList(addresses);
            parcel.writeParcelable(seller, flags);
            parcel.writeInt(totalOrders);
            parcel.writeInt(totalListings);
            parcel.writeString(profilePictureUrl);
            parcel.writeInt(wishlistTotal);
            // Enum written through Java serialization; a null level is restored as null.
            parcel.writeSerializable(level);
        }

        public CustomerInfo(final Parcel parcel) {
            email = parcel.readString();
            firstName = parcel.readString();
            screenName = parcel.readString();
            lastName = parcel.readString();
            birthday = parcel.readString();
            gender = parcel.readString();
            dialCode = parcel.readString();
            phoneNumber = parcel.readString();
            // readList appends into the list it is given, so the list must exist before the call.
            addresses = new ArrayList<>();
            parcel.readList(addresses, Address.class.getClassLoader());
            seller = parcel.readParcelable(ProductSeller.class.getClassLoader());
            totalOrders = parcel.readInt();
            totalListings = parcel.readInt();
            profilePictureUrl = parcel.readString();
            wishlistTotal = parcel.readInt();
            // The cast matches the writeSerializable call; keep every read here in the same order
            // as writeToParcel.
            level = (Customer.Level) parcel.readSerializable();
        }

        public static final Parcelable.Creator<CustomerInfo> CREATOR =
                new Parcelable.Creator<CustomerInfo>() {

                    @Override
                    public final CustomerInfo createFromParcel(final Parcel parcel) {
                        return new CustomerInfo(parcel);
                    }

                    @Override
                    public final CustomerInfo[] newArray(final int size) {
                        return new CustomerInfo[size];
                    }
                };

    }


}

/*
 * Holds one customer address as a Gson-mapped, Parcelable model. Integer fields use -1 and strings
 * use null to mean unset, and the no-argument constructor starts every field in that state.
 * getKeys turns the set fields into a string map. The map is built once and cached in mKeys, and
 * the three default flags are always present in it as "1" or "0". getAddressTitle builds a display
 * label from the same flags through string resources. Parceling packs every field, plus the cached
 * map, into one Bundle under the same key constants, and the private Parcel constructor reads them
 * back by name.
 */
package pt.rocket.view.objects;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import pt.rocket.view.R;

public class Address implements Parcelable {
    private static final String ADDRESS_ID_CUSTOMER_ADDRESS_KEY = "id_customer_address";
    private static final String ADDRESS_FIRST_NAME_KEY = "first_name";
    private static final String ADDRESS_LAST_NAME_KEY = "last_name";
    private static final String ADDRESS_ADDRESS1_KEY = "address1";
    private static final String ADDRESS_ADDRESS2_KEY = "address2";
    private static final String ADDRESS_REGION_KEY = "region";
    private static final String ADDRESS_CITY_KEY = "city";
    private static final String ADDRESS_DISTRICT_KEY = "district";
    private static final String ADDRESS_POSTCODE_KEY = "postcode";
    private static final String ADDRESS_PHONE_KEY = "phone";
    private static final String ADDRESS_FK_CUSTOMER_KEY = "fk_customer";
    private static final String ADDRESS_FK_COUNTRY_KEY = "fk_country";
    private static final String ADDRESS_FK_CUSTOMER_ADDRESS_REGION_KEY = "fk_customer_address_region";
    private static final String ADDRESS_FK_CUSTOMER_ADDRESS_CITY_KEY = "fk_customer_address_city";
    private static final String ADDRESS_FK_CUSTOMER_ADDRESS_DISTRICT_KEY = "fk_customer_address_district";
    private static final String ADDRESS_IS_DEFAULT_BILLING_KEY = "is_default_billing";
    private static final String ADDRESS_IS_DEFAULT_SHIPPING_KEY = "is_default_shipping";
    private static final String ADDRESS_IS_DEFAULT_SELLING_KEY = "is_default_selling";
    private static final String ADDRESS_CREATED_AT_KEY = "created_at";
    private static final String ADDRESS_UPDATED_AT_KEY = "updated_at";
    private static final String ADDRESS_FK_COUNTRY_DIAL_CODE_KEY = "fk_country_dial_code";
    private static final String ADDRESS_DIAL_CODE_KEY = "dial_code";
    /**
     * Used only as the Bundle key for the cached mKeys map; no field has this as a JSON name.
     */
    private static final String ADDRESS_KEYS_KEY = "keys";

    /**
     * -1 marks an id that is not set, and getKeys then leaves it out; 0 counts as a real id.
     */
    @SerializedName(ADDRESS_ID_CUSTOMER_ADDRESS_KEY)
    private int mId;

    @SerializedName(ADDRESS_FIRST_NAME_KEY)
    private String mFirstName;

    @SerializedName(ADDRESS_LAST_NAME_KEY)
    private String mLastName;

    @SerializedName(ADDRESS_ADDRESS1_KEY)
    private String mAddress1;

    @SerializedName(ADDRESS_ADDRESS2_KEY)
    private String mAddress2;

    @SerializedName(ADDRESS_REGION_KEY)
    private String mRegion;

    @SerializedName(ADDRESS_CITY_KEY)
    private String mCity;

    @SerializedName(ADDRESS_DISTRICT_KEY)
    private String mDistrict;

    @SerializedName(ADDRESS_POSTCODE_KEY)
    private String mPostcode;

    @SerializedName(ADDRESS_PHONE_KEY)
    private String mPhone;

    @SerializedName(ADDRESS_FK_CUSTOMER_KEY)
    private int mFkCustomer;

    @SerializedName(ADDRESS_FK_COUNTRY_KEY)
    private int mFkCountry;

    @SerializedName(ADDRESS_FK_CUSTOMER_ADDRESS_REGION_KEY)
    private int mFkCustomerAddressRegion;

    @SerializedName(ADDRESS_FK_CUSTOMER_ADDRESS_CITY_KEY)
    private int mFkCustomerAddressCity;

    @SerializedName(ADDRESS_FK_CUSTOMER_ADDRESS_DISTRICT_KEY)
    private int mFkCustomerAddressDistrict;

    @SerializedName(ADDRESS_IS_DEFAULT_BILLING_KEY)
    private boolean mIsDefaultBilling;

    /**
     * The JSON and map key say "shipping", while the field and getter say "delivery or shipping";
     * the setter for it is setDefaultShipping.
     */
    @SerializedName(ADDRESS_IS_DEFAULT_SHIPPING_KEY)
    private boolean mIsDefaultDeliveryOrShipping;

    @SerializedName(ADDRESS_IS_DEFAULT_SELLING_KEY)
    private boolean mIsDefaultSelling;

    @SerializedName(ADDRESS_CREATED_AT_KEY)
    private String mCreatedAt;

    @SerializedName(ADDRESS_UPDATED_AT_KEY)
    private String mUpdatedAt;

    @SerializedName(ADDRESS_FK_COUNTRY_DIAL_CODE_KEY)
    private int mFkCountryDialCode;

    @SerializedName(ADDRESS_DIAL_CODE_KEY)
    private String mDialCode;

    /**
     * Cache for getKeys. It stays null until that method first runs, or it is restored from a
     * parcel.
     */
    private HashMap<String, String> mKeys;

    /**
     * Every int starts at -1 and every String at null, the sentinels getKeys checks to decide
     * which entries to write. All three flags start false.
     */
    public Address() {
        mId = -1;
        mFirstName = null;
        mLastName = null;
        mAddress1 = null;
        mAddress2 = null;
        mRegion = null;
        mCity = null;
        mDistrict = null;
        mPostcode = null;
        mPhone = null;
        mFkCustomer = -1;
        mFkCountry = -1;
        mFkCustomerAddressRegion = -1;
        mFkCustomerAddressCity = -1;
        mFkCustomerAddressDistrict = -1;
        mIsDefaultBilling = false;
        mIsDefaultDeliveryOrShipping = false;
        mIsDefaultSelling = false;
        mCreatedAt = null;
        mUpdatedAt = null;
        mFkCountryDialCode = -1;
        mDialCode = null;
    }

    public int getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    /**
     * Unlike the other String getters, this one and getAddress2 return "" instead of null when the
     * value is unset.
     */
    public String getAddress1() {
        return (null != mAddress1) ? mAddress1 : "";
    }

    public String getAddress2() {
        return (null != mAddress2) ? mAddress2 : "";
    }

    public String getRegion() {
        return mRegion;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getPostcode() {
        return mPostcode;
    }

    public String getPhone() {
        return mPhone;
    }

    public int getFkCustomer() {
        return mFkCustomer;
    }

    public int getFkCountry() {
        return mFkCountry;
    }

    public int getFkCustomerAddressRegion() {
        return mFkCustomerAddressRegion;
    }

    public int getFkCustomerAddressCity() {
        return mFkCustomerAddressCity;
    }

    public int getFkCustomerAddressDistrict() {
        return mFkCustomerAddressDistrict;
    }

    public boolean isDefaultBilling() {
        return mIsDefaultBilling;
    }

    public boolean isDefaultDeliveryOrShipping() {
        return mIsDefaultDeliveryOrShipping;
    }

    public boolean isDefaultSelling() {
        return mIsDefaultSelling;
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public int getFkCountryDialCode() {
        return mFkCountryDialCode;
    }

    public String getDialCode() {
        return mDialCode;
    }

    /**
     * The setters only assign their field. They do not clear mKeys, so once getKeys has built its
     * map, later changes made through setters are not reflected in it.
     */
    public void setId(int id) {
        mId = id;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setAddress1(String address1) {
        mAddress1 = address1;
    }

    public void setAddress2(String address2) {
        mAddress2 = address2;
    }

    public void setRegion(String region) {
        mRegion = region;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public void setPostcode(String postcode) {
        mPostcode = postcode;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setFkCustomer(int fkCustomer) {
        mFkCustomer = fkCustomer;
    }

    public void setFkCountry(int fkCountry) {
        mFkCountry = fkCountry;
    }

    public void setFkCustomerAddressRegion(int fkCustomerAddressRegion) {
        mFkCustomerAddressRegion = fkCustomerAddressRegion;
    }

    public void setFkCustomerAddressCity(int fkCustomerAddressCity) {
        mFkCustomerAddressCity = fkCustomerAddressCity;
    }

    public void setFkCustomerAddressDistrict(int fkCustomerAddressDistrict) {
        mFkCustomerAddressDistrict = fkCustomerAddressDistrict;
    }

    public void setDefaultBilling(boolean defaultBilling) {
        mIsDefaultBilling = defaultBilling;
    }

    /**
     * Writes mIsDefaultDeliveryOrShipping, the flag read by isDefaultDeliveryOrShipping and
     * written under the is_default_shipping key.
     */
    public void setDefaultShipping(boolean defaultShipping) {
        mIsDefaultDeliveryOrShipping = defaultShipping;
    }

    public void setDefaultSelling(boolean defaultSelling) {
        mIsDefaultSelling = defaultSelling;
    }

    public void setCreatedAt(String createdAt) {
        mCreatedAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public void setFkCountryDialCode(int fkCountryDialCode) {
        mFkCountryDialCode = fkCountryDialCode;
    }

    public void setDialCode(String dialCode) {
        mDialCode = dialCode;
    }

    /**
     * Joins the labels for the default flags that are set, in the fixed order billing, delivery,
     * selling, separated by ", ". For example, with billing and selling true and delivery false,
     * the result is the billing string, then ", ", then the selling string. With no flag set, the
     * result is the "other" string.
     */
    public String getAddressTitle(Context context) {
        String title = "";
        if (mIsDefaultBilling) {
            title += context.getString(R.string.STRING_MY_ACCOUNT_BILLING_STRING);

        }
        if (mIsDefaultDeliveryOrShipping) {
            // The separator goes in only when an earlier label has already been added, so the
            // title never starts with ", ".
            title += (!title.isEmpty()) ? ", " : "";
            title += context.getString(R.string.STRING_MY_ACCOUNT_DELIVERY_STRING);
        }
        if (mIsDefaultSelling) {
            title += (!title.isEmpty()) ? ", " : "";
            title += context.getString(R.string.STRING_MY_ACCOUNT_SELLING_STRING);
        }

        // Applies only when no flag was set, so the title is never returned empty.
        title = title.isEmpty() ? context.getString(R.string.STRING_MY_ACCOUNT_OTHER_STRING) : title;

        return title;
    }

    /**
     * Builds the map lazily on the first call and returns the same instance afterwards. String
     * fields are added only when not null, and int fields only when not -1. For example, a fresh
     * Address with only setId(12) gives id_customer_address="12" plus the three flag entries "0".
     * If the same object then calls setCity, the next call still returns the cached map without
     * city.
     */
    public HashMap<String, String> getKeys() {
        if (null == mKeys) {
            mKeys = new HashMap<>();
            // Only the exact value -1 is skipped; 0 or any negative value other than -1 is still
            // written.
            if (-1 != mId) {
                mKeys.put(ADDRESS_ID_CUSTOMER_ADDRESS_KEY, String.valueOf(mId));
            }
            if (null != mFirstName) {
                mKeys.put(ADDRESS_FIRST_NAME_KEY, mFirstName);
            }
            if (null != mLastName) {
                mKeys.put(ADDRESS_LAST_NAME_KEY, mLastName);
            }
            if (null != mAddress1) {
                mKeys.put(ADDRESS_ADDRESS1_KEY, mAddress1);
            }
            if (null != mAddress2) {
                mKeys.put(ADDRESS_ADDRESS2_KEY, mAddress2);
            }
            if (null != mRegion) {
                mKeys.put(ADDRESS_REGION_KEY, mRegion);
            }
            if (null != mCity) {
                mKeys.put(ADDRESS_CITY_KEY, mCity);
            }
            // The district value is stored under its own key, separate from the postcode.
            if (null != mDistrict) {
                mKeys.put(ADDRESS_DISTRICT_KEY, mDistrict);
            }
            if (null != mPostcode) {
                mKeys.put(ADDRESS_POSTCODE_KEY, mPostcode);
            }
            if (null != mPhone) {
                mKeys.put(ADDRESS_PHONE_KEY, mPhone);
            }
            if (-1 != mFkCustomer) {
                mKeys.put(ADDRESS_FK_CUSTOMER_KEY, String.valueOf(mFkCustomer));
            }
            if (-1 != mFkCountry) {
                mKeys.put(ADDRESS_FK_COUNTRY_KEY, String.valueOf(mFkCountry));
            }
            if (-1 != mFkCustomerAddressRegion) {
                mKeys.put(ADDRESS_FK_CUSTOMER_ADDRESS_REGION_KEY, String.valueOf(mFkCustomerAddressRegion));
            }
            if (-1 != mFkCustomerAddressCity) {
                mKeys.put(ADDRESS_FK_CUSTOMER_ADDRESS_CITY_KEY, String.valueOf(mFkCustomerAddressCity));
            }
            if (-1 != mFkCustomerAddressDistrict) {
                mKeys.put(ADDRESS_FK_CUSTOMER_ADDRESS_DISTRICT_KEY, String.valueOf(mFkCustomerAddressDistrict));
            }

            // The flags are written whatever their value, so even a newly constructed Address
            // yields a map with exactly these three entries, each "0".
            mKeys.put(ADDRESS_IS_DEFAULT_BILLING_KEY, (mIsDefaultBilling) ? "1" : "0");
            mKeys.put(ADDRESS_IS_DEFAULT_SHIPPING_KEY, (mIsDefaultDeliveryOrShipping) ? "1" : "0");
            mKeys.put(ADDRESS_IS_DEFAULT_SELLING_KEY, (mIsDefaultSelling) ? "1" : "0");

            if (null != mCreatedAt) {
                mKeys.put(ADDRESS_CREATED_AT_KEY, mCreatedAt);
            }
            if (null != mUpdatedAt) {
                mKeys.put(ADDRESS_UPDATED_AT_KEY, mUpdatedAt);
            }
            if (-1 != mFkCountryDialCode) {
                mKeys.put(ADDRESS_FK_COUNTRY_DIAL_CODE_KEY, String.valueOf(mFkCountryDialCode));
            }
            if (null != mDialCode) {
                mKeys.put(ADDRESS_DIAL_CODE_KEY, mDialCode);
            }
        }
        // The cached map itself is returned, not a copy, so a caller that changes it also changes
        // what later calls return and what writeToParcel stores.
        return mKeys;
    }

    /**
     * Parcelable factory used to rebuild Address instances; createFromParcel hands the parcel to
     * the private constructor.
     */
    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public final Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public final Address[] newArray(int size) {
            return new Address[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 states that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Every field goes into one Bundle keyed by name, so the reading side does not depend on
        // write order. The constructor must read back every key written here.
        Bundle bundle = new Bundle();
        bundle.putInt(ADDRESS_ID_CUSTOMER_ADDRESS_KEY, this.mId);
        bundle.putString(ADDRESS_FIRST_NAME_KEY, this.mFirstName);
        bundle.putString(ADDRESS_LAST_NAME_KEY, this.mLastName);
        bundle.putString(ADDRESS_ADDRESS1_KEY, this.mAddress1);
        bundle.putString(ADDRESS_ADDRESS2_KEY, this.mAddress2);
        bundle.putString(ADDRESS_REGION_KEY, this.mRegion);
        bundle.putString(ADDRESS_CITY_KEY, this.mCity);
        bundle.putString(ADDRESS_DISTRICT_KEY, this.mDistrict);
        bundle.putString(ADDRESS_POSTCODE_KEY, this.mPostcode);
        bundle.putString(ADDRESS_PHONE_KEY, this.mPhone);
        bundle.putInt(ADDRESS_FK_CUSTOMER_KEY, this.mFkCustomer);
        bundle.putInt(ADDRESS_FK_COUNTRY_KEY, this.mFkCountry);
        bundle.putInt(ADDRESS_FK_CUSTOMER_ADDRESS_REGION_KEY, this.mFkCustomerAddressRegion);
        bundle.putInt(ADDRESS_FK_CUSTOMER_ADDRESS_CITY_KEY, this.mFkCustomerAddressCity);
        bundle.putInt(ADDRESS_FK_CUSTOMER_ADDRESS_DISTRICT_KEY, this.mFkCustomerAddressDistrict);
        bundle.putBoolean(ADDRESS_IS_DEFAULT_BILLING_KEY, this.mIsDefaultBilling);
        bundle.putBoolean(ADDRESS_IS_DEFAULT_SHIPPING_KEY, this.mIsDefaultDeliveryOrShipping);
        bundle.putBoolean(ADDRESS_IS_DEFAULT_SELLING_KEY, this.mIsDefaultSelling);
        bundle.putString(ADDRESS_CREATED_AT_KEY, this.mCreatedAt);
        bundle.putString(ADDRESS_UPDATED_AT_KEY, this.mUpdatedAt);
        bundle.putInt(ADDRESS_FK_COUNTRY_DIAL_CODE_KEY, this.mFkCountryDialCode);
        bundle.putString(ADDRESS_DIAL_CODE_KEY, this.mDialCode);
        // mKeys is stored as it stands, null if getKeys was never called, so the rebuilt object
        // keeps the same cached map rather than rebuilding it from its fields.
        bundle.putSerializable(ADDRESS_KEYS_KEY, this.mKeys);

        out.writeBundle(bundle);
    }

    /**
     * Reverse of writeToParcel: each field is read by the same key it was written under, so the
     * sentinels -1 and null survive the round trip.
     */
    private Address(Parcel in) {
        Bundle bundle = in.readBundle();
        this.mId = bundle.getInt(ADDRESS_ID_CUSTOMER_ADDRESS_KEY);
        this.mFirstName = bundle.getString(ADDRESS_FIRST_NAME_KEY);
        this.mLastName = bundle.getString(ADDRESS_LAST_NAME_KEY);
        this.mAddress1 = bundle.getString(ADDRESS_ADDRESS1_KEY);
        this.mAddress2 = bundle.getString(ADDRESS_ADDRESS2_KEY);
        this.mRegion = bundle.getString(ADDRESS_REGION_KEY);
        this.mCity = bundle.getString(ADDRESS_CITY_KEY);
        this.mDistrict = bundle.getString(ADDRESS_DISTRICT_KEY);
        this.mPostcode = bundle.getString(ADDRESS_POSTCODE_KEY);
        this.mPhone = bundle.getString(ADDRESS_PHONE_KEY);
        this.mFkCustomer = bundle.getInt(ADDRESS_FK_CUSTOMER_KEY);
        this.mFkCountry = bundle.getInt(ADDRESS_FK_COUNTRY_KEY);
        this.mFkCustomerAddressRegion = bundle.getInt(ADDRESS_FK_CUSTOMER_ADDRESS_REGION_KEY);
        this.mFkCustomerAddressCity = bundle.getInt(ADDRESS_FK_CUSTOMER_ADDRESS_CITY_KEY);
        this.mFkCustomerAddressDistrict = bundle.getInt(ADDRESS_FK_CUSTOMER_ADDRESS_DISTRICT_KEY);
        this.mIsDefaultBilling = bundle.getBoolean(ADDRESS_IS_DEFAULT_BILLING_KEY);
        this.mIsDefaultDeliveryOrShipping = bundle.getBoolean(ADDRESS_IS_DEFAULT_SHIPPING_KEY);
        this.mIsDefaultSelling = bundle.getBoolean(ADDRESS_IS_DEFAULT_SELLING_KEY);
        this.mCreatedAt = bundle.getString(ADDRESS_CREATED_AT_KEY);
        this.mUpdatedAt = bundle.getString(ADDRESS_UPDATED_AT_KEY);
        this.mFkCountryDialCode = bundle.getInt(ADDRESS_FK_COUNTRY_DIAL_CODE_KEY);
        this.mDialCode = bundle.getString(ADDRESS_DIAL_CODE_KEY);
        // Unchecked cast; it relies on writeToParcel having stored a HashMap<String, String> or
        // null under this key.
        this.mKeys = (HashMap<String, String>) bundle.getSerializable(ADDRESS_KEYS_KEY);
    }
}

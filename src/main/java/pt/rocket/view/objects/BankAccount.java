/*
 * Holds one bank account record that Gson fills from JSON, using the key constants as field names,
 * and that Android passes between components as a Parcelable. To parcel the object, every field is
 * packed into a Bundle under those same key constants, and the Bundle is written as one value. The
 * private Parcel constructor, reached through CREATOR, reads that Bundle back and takes each field
 * out by key. Because both sides look fields up by the shared keys, they do not depend on a
 * matching write order. Only isSeller and isBuyer have setters, so the other fields change only
 * through deserialization or unparceling.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BankAccount implements Parcelable {

    /**
     * Each key constant serves as both the JSON field name and the Bundle key, so renaming one
     * changes the wire format and the parcel layout together.
     */
    @SerializedName(BANK_ACCOUNT_NAME_KEY)
    private String bankAccountName;
    private static final String BANK_ACCOUNT_NAME_KEY = "bank_account_name";

    @SerializedName(BANK_ACCOUNT_BANK_KEY)
    private String bankAccountBank;
    private static final String BANK_ACCOUNT_BANK_KEY = "bank_account_bank";

    @SerializedName(BANK_ACCOUNT_BANK_CODE_KEY)
    private String bankAccountBankCode;
    private static final String BANK_ACCOUNT_BANK_CODE_KEY = "bank_account_bank_code";

    @SerializedName(BANK_ACCOUNT_BANK_IBAN_KEY)
    private String bankAccountIban;
    private static final String BANK_ACCOUNT_BANK_IBAN_KEY = "bank_account_iban";

    @SerializedName(BANK_ACCOUNT_BANK_SWIFT_KEY)
    private String bankAccountSwift;
    private static final String BANK_ACCOUNT_BANK_SWIFT_KEY = "bank_account_swift";

    @SerializedName(BANK_ACCOUNT_BANK_BRANCH_KEY)
    private String bankAccountBranch;
    private static final String BANK_ACCOUNT_BANK_BRANCH_KEY = "bank_account_branch";

    @SerializedName(BANK_ACCOUNT_BANK_CITY_BRANCH_KEY)
    private String bankAccountCityBranch;
    private static final String BANK_ACCOUNT_BANK_CITY_BRANCH_KEY = "bank_account_city_branch";

    @SerializedName(BANK_ACCOUNT_ID_BANK_ACCOUNT_KEY)
    private int bankAccountId;
    private static final String BANK_ACCOUNT_ID_BANK_ACCOUNT_KEY = "id_bank_account";

    @SerializedName(BANK_ACCOUNT_FK_CUSTOMER_KEY)
    private int fkCustomer;
    private static final String BANK_ACCOUNT_FK_CUSTOMER_KEY = "fk_customer";

    /**
     * Stored as a long and moved with putLong/getLong. A Bundle read with a getter of a different
     * type falls back to the default value, so the put and get types must change together.
     */
    @SerializedName(BANK_ACCOUNT_BANK_ACCOUNT_NR_KEY)
    private long bankAccountNr;
    private static final String BANK_ACCOUNT_BANK_ACCOUNT_NR_KEY = "bank_account_nr";

    @SerializedName(BANK_ACCOUNT_IS_SELLER_KEY)
    private boolean isSeller;
    private static final String BANK_ACCOUNT_IS_SELLER_KEY = "is_seller";

    @SerializedName(BANK_ACCOUNT_IS_BUYER_KEY)
    private boolean isBuyer;
    private static final String BANK_ACCOUNT_IS_BUYER_KEY = "is_buyer";

    /**
     * Leaves every field at its Java default (null, 0 or false) until JSON or a Parcel fills it.
     */
    public BankAccount() {
    }

    /**
     * @return the bankAccountName
     */
    public String getBankAccountName() {
        return bankAccountName;
    }

    /**
     * @return the bankAccountBank
     */
    public String getBankAccountBank() {
        return bankAccountBank;
    }

    /**
     * @return the bankAccountBankCode
     */
    public String getBankAccountBankCode() {
        return bankAccountBankCode;
    }

    /**
     * @return the bankAccountIban
     */
    public String getBankAccountIban() {
        return bankAccountIban;
    }

    /**
     * @return the bankAccountSwift
     */
    public String getBankAccountSwift() {
        return bankAccountSwift;
    }

    /**
     * @return the bankAccountBranch
     */
    public String getBankAccountBranch() {
        return bankAccountBranch;
    }

    /**
     * @return the bankAccountCityBranch
     */
    public String getBankAccountCityBranch() {
        return bankAccountCityBranch;
    }

    /**
     * @return the bankAccountId
     */
    public int getBankAccountId() {
        return bankAccountId;
    }

    /**
     * @return the fkCustomer
     */
    public int getFkCustomer() {
        return fkCustomer;
    }

    /**
     * @return the bankAccountNr
     */
    public long getBankAccountNr() {
        return bankAccountNr;
    }

    /**
     * @return the isSeller
     */
    public boolean isSeller() {
        return isSeller;
    }

    /**
     * @param isSeller the isSeller to set
     */
    public void setSeller(boolean isSeller) {
        this.isSeller = isSeller;
    }

    /**
     * @return the isBuyer
     */
    public boolean isBuyer() {
        return isBuyer;
    }

    /**
     * @param isBuyer the isBuyer to set
     */
    public void setBuyer(boolean isBuyer) {
        this.isBuyer = isBuyer;
    }

    /**
     * Parcelable requires this static CREATOR. newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<BankAccount> CREATOR = new Parcelable.Creator<BankAccount>() {
        public BankAccount createFromParcel(Parcel in) {
            return new BankAccount(in);
        }

        public BankAccount[] newArray(int size) {
            return new BankAccount[size];
        }
    };

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        // Returns 0 because the contents hold no file descriptors.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Wrapping the fields in a Bundle lets the reader fetch them by key. The cost is that
        // every key string is written into the parcel along with its value.
        Bundle data = new Bundle();
        data.putString(BANK_ACCOUNT_NAME_KEY, bankAccountName);
        data.putString(BANK_ACCOUNT_BANK_KEY, bankAccountBank);
        data.putString(BANK_ACCOUNT_BANK_CODE_KEY, bankAccountBankCode);
        data.putString(BANK_ACCOUNT_BANK_IBAN_KEY, bankAccountIban);
        data.putString(BANK_ACCOUNT_BANK_SWIFT_KEY, bankAccountSwift);
        data.putString(BANK_ACCOUNT_BANK_BRANCH_KEY, bankAccountBranch);
        data.putString(BANK_ACCOUNT_BANK_CITY_BRANCH_KEY, bankAccountCityBranch);
        data.putInt(BANK_ACCOUNT_ID_BANK_ACCOUNT_KEY, bankAccountId);
        data.putInt(BANK_ACCOUNT_FK_CUSTOMER_KEY, fkCustomer);
        data.putLong(BANK_ACCOUNT_BANK_ACCOUNT_NR_KEY, bankAccountNr);
        data.putBoolean(BANK_ACCOUNT_IS_SELLER_KEY, isSeller);
        data.putBoolean(BANK_ACCOUNT_IS_BUYER_KEY, isBuyer);
        // The whole account becomes one Bundle entry, so the reader must call readBundle at this
        // same position in the Parcel.
        dest.writeBundle(data);
    }

    private BankAccount(Parcel in) {
        // readBundle() without a class loader is enough here, since the Bundle holds only strings,
        // ints, a long and booleans.
        Bundle data = in.readBundle();
        bankAccountName = data.getString(BANK_ACCOUNT_NAME_KEY);
        bankAccountBank = data.getString(BANK_ACCOUNT_BANK_KEY);
        bankAccountBankCode = data.getString(BANK_ACCOUNT_BANK_CODE_KEY);
        bankAccountIban = data.getString(BANK_ACCOUNT_BANK_IBAN_KEY);
        bankAccountSwift = data.getString(BANK_ACCOUNT_BANK_SWIFT_KEY);
        bankAccountBranch = data.getString(BANK_ACCOUNT_BANK_BRANCH_KEY);
        bankAccountCityBranch = data.getString(BANK_ACCOUNT_BANK_CITY_BRANCH_KEY);
        // A key missing from the Bundle yields 0 for the ints and the long, false for the
        // booleans, and null for the strings.
        bankAccountId = data.getInt(BANK_ACCOUNT_ID_BANK_ACCOUNT_KEY);
        fkCustomer = data.getInt(BANK_ACCOUNT_FK_CUSTOMER_KEY);
        bankAccountNr = data.getLong(BANK_ACCOUNT_BANK_ACCOUNT_NR_KEY);
        isSeller = data.getBoolean(BANK_ACCOUNT_IS_SELLER_KEY);
        isBuyer = data.getBoolean(BANK_ACCOUNT_IS_BUYER_KEY);
    }
}

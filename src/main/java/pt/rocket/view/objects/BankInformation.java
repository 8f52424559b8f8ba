package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Holds the seller and buyer bank accounts; either may be null when the JSON omits the "seller" or
 * "buyer" object.
 */
public class BankInformation implements Parcelable {

    @SerializedName(BANK_INFORMATION_SELLER_KEY)
    private BankAccount sellerAccount;
    private static final String BANK_INFORMATION_SELLER_KEY = "seller";

    @SerializedName(BANK_INFORMATION_BUYER_KEY)
    private BankAccount buyerAccount;
    private static final String BANK_INFORMATION_BUYER_KEY = "buyer";

    public BankInformation() {
    }

    /**
     * @return the sellerAccount
     */
    public BankAccount getSellerAccount() {
        return sellerAccount;
    }

    /**
     * @return the buyerAccount
     */
    public BankAccount getBuyerAccount() {
        return buyerAccount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle data = new Bundle();
        // Each account is nested as a Parcelable inside the Bundle; a null account is stored as
        // null and comes back as null.
        data.putParcelable(BANK_INFORMATION_BUYER_KEY, buyerAccount);
        data.putParcelable(BANK_INFORMATION_SELLER_KEY, sellerAccount);
        dest.writeBundle(data);
    }

    /**
     * Instancing it with Bundle
     * 
     * @param in
     */
    private BankInformation(Parcel in) {
        Bundle data = in.readBundle(BankAccount.class.getClassLoader());
        // Reading nested Parcelables needs a class loader that can find BankAccount; the Bundle
        // is read with BankAccount's class loader for that purpose.
        buyerAccount = data.getParcelable(BANK_INFORMATION_BUYER_KEY);
        sellerAccount = data.getParcelable(BANK_INFORMATION_SELLER_KEY);
    }

    public static final Parcelable.Creator<BankInformation> CREATOR = new Parcelable.Creator<BankInformation>() {
        public BankInformation createFromParcel(Parcel in) {
            return new BankInformation(in);
        }

        public BankInformation[] newArray(int size) {
            return new BankInformation[size];
        }
    };
}

/*
 * Payment method option extending DatasetObject with bank-account, selected and enabled flags, an
 * image URL and a string id, mapped from JSON by Gson names. It keeps its own Parcel layout
 * instead of the base one: writeToParcel and the private constructor share one field order, and
 * the base mandatory and preselected flags are not part of it. cloneList builds separate instances
 * through the clone override, so changing selection on a copy leaves the source objects unchanged.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatasetPaymentObject extends DatasetObject implements Parcelable, Cloneable {
    /**
     * The {@code is_bank_account} attribute indicates if the payment method is a bank account payment
     */
    @SerializedName("is_bank_account")
    private boolean isBankAccount = false;

    /**
     * The {@code is_selected} attribute indicates if the payment method is selected or not
     */
    @SerializedName("is_selected")
    private boolean isSelected = false;

    /**
     * The {@code is_enabled} attribute indicates if the payment method is enabled or not
     */
    @SerializedName("is_enabled")
    private boolean isEnabled = true;

    @SerializedName("image")
    private String imageUrl;

    public static int ACCEPTED_PAYMENT_ID = 12;

    @Expose
    private String id;

    public DatasetPaymentObject() {
    }

    public DatasetPaymentObject(int key, String label) {
        super(key, label);
    }

    /**
     * Calls the implicit no-argument super constructor rather than the base Parcel one, so
     * mandatory and preselected start false; it reads label, key, the three flag bytes, imageUrl
     * and id in the order writeToParcel wrote them.
     */
    private DatasetPaymentObject(Parcel in) {
        label = in.readString();
        key = in.readInt();
        isBankAccount = in.readByte() != 0;
        isSelected = in.readByte() != 0;
        isEnabled = in.readByte() != 0;
        imageUrl = in.readString();
        id = in.readString();
    }

    @Override
    public boolean initialize(JSONObject json) throws JSONException {

        // Like the base version, reads nothing from json and always returns true.
        return true;
    }

    /**
     * Provides information about the fields contained in a Parcelable object.
     *
     * @return int
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Call to allow the object to save itself into the Parcel object.
     * This may be called many times, so you obviously should not shove
     * an infinite amount of data into it!
     *
     * @param dest
     * @param flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes label and key directly rather than through super.writeToParcel, matching the
        // private constructor, which does not call the base Parcel constructor.
        dest.writeString(label);
        dest.writeInt(key);
        dest.writeByte((byte)(isBankAccount ? 1 : 0));
        dest.writeByte((byte)(isSelected ? 1 : 0));
        dest.writeByte((byte)(isEnabled ? 1 : 0));
        dest.writeString(imageUrl);
        dest.writeString(id);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public String getId() {
        return this.id;
    }

    public boolean isBankAccount() {
        return isBankAccount;
    }

    public void setBankAccount(boolean isBankAccount) {
        this.isBankAccount = isBankAccount;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public static ArrayList<DatasetPaymentObject> cloneList(List<DatasetPaymentObject> objectArrayList) {
        // Presized to the input length; a null list throws before the loop starts.
        ArrayList<DatasetPaymentObject> clones = new ArrayList<>(objectArrayList.size());

        for (DatasetPaymentObject obj : objectArrayList) {
             // The clone override declares no checked exception, so unlike the base cloneList no
             // try block is needed here.
             clones.add(obj.clone());
        }

        return clones;
    }


    @Override
    protected DatasetPaymentObject clone() {
        // Copies label, key, the three flags, imageUrl and id into a new instance.
        DatasetPaymentObject c = new DatasetPaymentObject();
        c.setLabel(this.label);
        c.setKey(this.key);
        c.setBankAccount(this.isBankAccount);
        c.setSelected(this.isSelected);
        c.setEnabled(this.isEnabled);
        c.imageUrl = this.imageUrl;
        c.id = this.id;
        return c;
    }

    public static final Parcelable.Creator<DatasetPaymentObject> CREATOR
            = new Parcelable.Creator<DatasetPaymentObject>() {
        public final DatasetPaymentObject createFromParcel(final Parcel in) {
            return new DatasetPaymentObject(in);
        }

        public final DatasetPaymentObject[] newArray(final int size) {
            return new DatasetPaymentObject[size];
        }
    };
}

/*
 * Shipping method option extending DatasetObject with cost, name and info strings plus selected
 * and ellipsized flags, filled either by initialize from a JSONObject or field by field. Its
 * Parcel layout is the four base fields, then label and key again, then its own fields.
 * writeToParcel and the private constructor must therefore keep their super calls and field order
 * in lockstep. Copies are made through cloneObj, which carries every subclass field.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatasetShippingObject extends DatasetObject implements IJSONSerializable, Parcelable, Cloneable {
    /**
     * The {@code cost} attribute indicates the cost of shipping
     */
    private String cost;

    /**
     * The {@code name} attribute indicates the name of the shipping method
     */
    private String name;

    /**
     * The {@code info} attribute indicates some info about the shipping method
     */
    private String info;

    private boolean isSelected = false;
    private boolean isEllipsized = false;

    public DatasetShippingObject() {
    }

    public DatasetShippingObject(int key, String label) {
        super(key, label);
    }

    private DatasetShippingObject(Parcel in) {
        // super(in) consumes the base label, key, mandatory and preselected written by
        // super.writeToParcel; the reads that follow pick up the second label and key and then
        // this class's own fields.
        super(in);

        label = in.readString();
        key = in.readInt();
        cost = in.readString();
        name = in.readString();
        info = in.readString();
        isSelected = in.readByte() != 0;
        isEllipsized = in.readByte() != 0;
    }

    /**
     * Indicates if the objects fields can be initialized from the obtained {@link JSONObject}
     *
     * @param json
     * @return
     */
    @Override
    public boolean initialize(JSONObject json) throws JSONException {
        label = json.getString("label");
        key = json.getInt("key");
        cost = json.getString("cost");
        name = json.getString("name");
        info = json.getString("info");

        return true;
    }

    @Override
    public JSONObject toJSON() {
        return null;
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
        // Must stay first so the layout matches the constructor's super(in) call.
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeInt(key);
        dest.writeString(cost);
        dest.writeString(name);
        dest.writeString(info);
        dest.writeByte((byte) (isSelected ? 1 : 0));
        dest.writeByte((byte) (isEllipsized ? 1 : 0));
    }

    public String getCost() {
        return cost;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPickupSeller(){
    	// Case-insensitive match on the whole name; name must be non-null, as set by initialize or
    	// setName, or this throws.
    	return name.equalsIgnoreCase("Pickup from Seller");
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public boolean isEllipsized() {
        return this.isEllipsized;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setEllipsized(boolean isEllipsized) {
        this.isEllipsized = isEllipsized;
    }

    public static ArrayList<DatasetShippingObject> cloneList(List<DatasetShippingObject> previousList) {
        ArrayList<DatasetShippingObject> newList = new ArrayList<>(previousList.size());

        for (DatasetShippingObject obj : previousList) {
            // Uses cloneObj rather than the inherited clone, which would return a plain
            // DatasetObject holding only key and label.
            newList.add(obj.cloneObj());
        }

        return newList;
    }

    protected DatasetShippingObject cloneObj() {
        // A fresh instance, so mandatory and preselected are false on the copy whatever the source
        // held.
        DatasetShippingObject c = new DatasetShippingObject();
        c.setLabel(this.label);
        c.setKey(this.key);
        c.setCost(this.cost);
        c.setName(this.name);
        c.setInfo(this.info);
        c.setSelected(this.isSelected);
        c.setEllipsized(this.isEllipsized);
        return c;
    }

    public static final Parcelable.Creator<DatasetShippingObject> CREATOR
            = new Parcelable.Creator<DatasetShippingObject>() {
        public final DatasetShippingObject createFromParcel(final Parcel in) {
            return new DatasetShippingObject(in);
        }

        public final DatasetShippingObject[] newArray(final int size) {
            return new DatasetShippingObject[size];
        }
    };
}

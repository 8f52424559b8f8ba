/*
 * Return-policy option with a string id, a label and a has_dependency flag read from JSON, plus a
 * selection flag kept only on the client. It is Parcelable, with one shared field order in
 * writeToParcel and the private constructor. cloneList copies every field through clone, so a
 * copied list's selection can be altered without affecting the originals.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DatasetReturnPolicyObject implements Parcelable {

    @Expose
    private String id;

    @Expose
    private String label;

    /**
     * Starts true; Gson builds instances through the public no-argument constructor, so a JSON
     * object without has_dependency leaves it true.
     */
    @Expose
    @SerializedName("has_dependency")
    private boolean hasDependency = true;

    /**
     * transient makes Gson skip this field in both directions, yet it is still written to and read
     * from the Parcel, so selection survives passing between components.
     */
    private transient boolean isSelected = false;

    public DatasetReturnPolicyObject() {
    }

    private DatasetReturnPolicyObject(final Parcel in) {
        id = in.readString();
        label = in.readString();
        hasDependency = in.readByte() != 0;
        isSelected = in.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean hasDependency() {
        return this.hasDependency;
    }

    public void setHasDependency(boolean hasDependency) {
        this.hasDependency = hasDependency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(label);
        dest.writeByte((byte) (hasDependency ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }

    public static ArrayList<DatasetReturnPolicyObject> cloneList(List<DatasetReturnPolicyObject> previousList) {
        ArrayList<DatasetReturnPolicyObject> newList = new ArrayList<>(previousList.size());

        for (DatasetReturnPolicyObject obj : previousList) {
            try {
                // clone is declared to return Object and to throw CloneNotSupportedException,
                // hence the cast and the catch; the clone shown never throws, so every element is
                // copied.
                newList.add((DatasetReturnPolicyObject) obj.clone());
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return newList;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        DatasetReturnPolicyObject c = new DatasetReturnPolicyObject();
        c.setId(id);
        c.setLabel(label);
        c.setSelected(isSelected);
        c.setHasDependency(hasDependency);
        return c;
    }

    public static final Parcelable.Creator<DatasetReturnPolicyObject> CREATOR
            = new Parcelable.Creator<DatasetReturnPolicyObject>() {
        public final DatasetReturnPolicyObject createFromParcel(final Parcel in) {
            return new DatasetReturnPolicyObject(in);
        }

        public final DatasetReturnPolicyObject[] newArray(final int size) {
            return new DatasetReturnPolicyObject[size];
        }
    };
}

/*
 * A general id-and-name record shared by several JSON shapes: the id may arrive as id, key or
 * id_cancel_reason, and the name as name, label or cancel_reason, with the getters picking the
 * first non-empty one. A transient selected flag tracks selection in the UI. The Parcel carries
 * id, name, key, label and selected, written and read in that order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The Rocket Generic Object
 */
public class GenericObject implements Parcelable {
    @Expose
    protected String id;
    @Expose
    protected String name;
    @Expose
    protected String key;
    @Expose
    protected String label;
    @SerializedName("cancel_reason")
    protected String reason;
    @SerializedName("id_cancel_reason")
    protected String idcancel;
    /**
     * Transient, so Gson neither reads nor writes it; it lives only in memory and in the Parcel.
     */
    private transient boolean selected = false;

    /**
     * Get the object id
     *
     * @return the object id
     */
    public String getId() {
        // Checks id, then key, and otherwise returns idcancel even if that is null or empty.
        // Example: an empty id and a key of "7" give "7".
        String ret = "";
        if (!TextUtils.isEmpty(id)) {
            ret = id;
        } else if (!TextUtils.isEmpty(key)) {
            ret = key;
        } else {
            ret = idcancel;
        }
        return ret;
    }

    public void setId(String s) {
        id = s;
    }

    /**
     * Get the object name
     *
     * @return the object name
     */
    public String getName() {
        // Uses the same fallback order for the display name: name, then label, then reason as is.
        String ret = "";
        if (!TextUtils.isEmpty(name)) {
            ret = name;
        } else if (!TextUtils.isEmpty(label)) {
            ret = label;
        } else {
            ret = reason;
        }
        return ret;
    }


    public void setName(String s) {
        name = s;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns true if the item is selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set whether the item is selected.
     */
    public void setSelected(boolean isSelected) {
        selected = isSelected;
    }

    /**
     * Rocket Generic Object
     */
    public GenericObject() {
    }

    /**
     * Rocket Generic Object
     *
     * @param id   the object id
     * @param name the object name
     */
    public GenericObject(String id, String name) {
        // Copies the id into all three id fields and the name into all three name fields, so both
        // getters return the given values whichever fallback they take.
        this.id = id;
        this.key = id;
        this.idcancel = id;
        this.name = name;
        this.label = name;
        this.reason = name;
    }

    //Parcel interface implementation

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(key);
        dest.writeString(label);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Parcelable.Creator<GenericObject> CREATOR
            = new Parcelable.Creator<GenericObject>() {
        public GenericObject createFromParcel(Parcel in) {
            return new GenericObject(in);
        }

        public GenericObject[] newArray(int size) {
            return new GenericObject[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes; it is protected so subclasses can restore
     * these shared fields.
     */
    protected GenericObject(Parcel in) {
        id = in.readString();
        name = in.readString();
        key = in.readString();
        label = in.readString();
        selected = in.readByte() != 0;
    }
}

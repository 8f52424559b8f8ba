/*
 * Base model for a selectable option with a display label, an integer key and mandatory and
 * preselected flags. It is filled from JSON through Gson names or through initialize, and passed
 * between Android components as a Parcelable. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and subclasses that call it rely on that four-field prefix.
 * clone and cloneList produce new objects that carry only key and label.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DatasetObject implements Parcelable, Cloneable {
    /**
     * The text should be displayed to the user
     */
    @Expose
    protected String label;

    /**
     * The key is the id of this object
     */
    @Expose
    protected int key;

    @SerializedName("mandatory")
    protected boolean mIsMandatory;

    @SerializedName("preselected")
    protected boolean mIsPreselected;

    public DatasetObject() {
    }

    public DatasetObject(int key, String label) {
        initialize(key, label);
    }

    /**
     * Protected so subclasses can consume the base fields first; booleans travel as single bytes,
     * and any non-zero byte reads as true.
     */
    protected DatasetObject(final Parcel in) {
        label = in.readString();
        key = in.readInt();
        mIsMandatory = in.readByte() != 0;
        mIsPreselected = in.readByte() != 0;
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
     * Indicates if the objects fields can be initialized from the provided {@link JSONObject}
     *
     * @param json
     * @return
     */
    public boolean initialize(JSONObject json)
            throws JSONException {

        // Reads nothing from json and always reports success; subclasses override it to parse
        // their own fields.
        return true;
    }

    /**
     * Initializes the object fields with the given key and label
     *
     * @param key
     * @param label
     */
    public void initialize(int key, String label) {
        this.label = label;
        this.key = key;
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
        dest.writeString(label);
        dest.writeInt(key);
        dest.writeByte((byte)(mIsMandatory ? 1 : 0));
        dest.writeByte((byte) (mIsPreselected ? 1 : 0));
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    @Override
    protected DatasetObject clone()
            throws CloneNotSupportedException {
        try {
            super.clone();
        }
        catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The result of super.clone is discarded and the copy is built from key and label only, so
        // mandatory and preselected come back false on it.
        return new DatasetObject(key, label);
    }

    /**
     * Each element is cloned through its own clone override, so a subclass that overrides clone
     * keeps its type while other elements become plain DatasetObject copies; an element whose
     * clone throws is logged and left out, so the result can be shorter than the input.
     */
    public static ArrayList<DatasetObject> cloneList(ArrayList<DatasetObject> objectArrayList) {
        ArrayList<DatasetObject> clones = new ArrayList<>();

        for (DatasetObject obj : objectArrayList) {
            try {
                clones.add(obj.clone());
            }
            catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return clones;
    }

    /**
     * Indicates if the field is marked as MANDATORY
    */
    public boolean isMandatory() {
        return mIsMandatory;
    }

    /**
     * Indicates if the field is marked as PRE-SELECTED
    * A pre-selected field has its first choice selected as default choice.
     */
    public boolean isPreselected() {
        return mIsPreselected;
    }

    public void setPreselected(boolean preselected) {
        mIsPreselected = preselected;
    }

    public static final Parcelable.Creator<DatasetObject> CREATOR
            = new Parcelable.Creator<DatasetObject>() {
        public final DatasetObject createFromParcel(final Parcel in) {
            return new DatasetObject(in);
        }

        public final DatasetObject[] newArray(final int size) {
            return new DatasetObject[size];
        }
    };
}

/*
 * Holds one form field's data: its identifiers, label, value, input type, validation rules and
 * choice maps, plus a link to the form that owns it. Gson fills the annotated and plain fields
 * from JSON. It skips the transient maps and the parent, which are filled only through the
 * setters. For Parcelable support, writeToParcel writes every field except the parent in a fixed
 * order, and the private Parcel constructor reads them back in that same order.
 */
package pt.rocket.view.forms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.LinkedHashMap;

import pt.rocket.view.utils.InputType;

/**
 * One field of a form. FormFieldAdapter fills it through the setters; where Gson maps it directly
 * (the "options" of a CancelReason) the JSON names are those of the adapter.
 */
public class FormField implements Parcelable {

    private String id;
    private String key;
    private String name;
    private String label;
    private String value;
    private String scenario;

    @SerializedName("link_text")
    private String linkText;

    @SerializedName("type")
    private InputType inputType = InputType.unknown;

    @SerializedName("rules")
    private FieldValidation validation;

    /**
     * Choice key to label, in display order.
     */
    private transient LinkedHashMap<String, String> dataSet = new LinkedHashMap<>();

    /**
     * Urls to load the choices from, e.g. "api_call".
     */
    private transient HashMap<String, String> dataCalls = new HashMap<>();

    private transient HashMap<String, String> dataValues = new HashMap<>();

    /**
     * Being transient and never written to a Parcel, the parent is null after createFromParcel
     * until setParent is called again.
     */
    private transient Form parent;

    public FormField() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setScenario(String scenario) {
        this.scenario = scenario;
    }

    public void setLinkText(String linkText) {
        this.linkText = linkText;
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public FieldValidation getValidation() {
        return validation;
    }

    public void setValidation(FieldValidation validation) {
        this.validation = validation;
    }

    public LinkedHashMap<String, String> getDataSet() {
        return dataSet;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map show through
     * getDataSet.
     */
    public void setDataSet(LinkedHashMap<String, String> dataSet) {
        this.dataSet = dataSet;
    }

    public HashMap<String, String> getDataCalls() {
        return dataCalls;
    }

    public void setDataCalls(HashMap<String, String> dataCalls) {
        this.dataCalls = dataCalls;
    }

    public void setDataValues(HashMap<String, String> dataValues) {
        this.dataValues = dataValues;
    }

    public Form getParent() {
        return parent;
    }

    public void setParent(Form parent) {
        this.parent = parent;
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild instances; it delegates to
     * the private Parcel constructor.
     */
    public static final Parcelable.Creator<FormField> CREATOR = new Parcelable.Creator<FormField>() {
        public FormField createFromParcel(Parcel in) {
            return new FormField(in);
        }

        public FormField[] newArray(int size) {
            return new FormField[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The parent form is not written; the Parcel constructor reads in this order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(key);
        out.writeString(name);
        out.writeString(label);
        out.writeString(value);
        out.writeString(scenario);
        out.writeString(linkText);
        // Objects go in as Serializable, so the maps keep their concrete classes; the casts in the
        // Parcel constructor rely on that.
        out.writeSerializable(inputType);
        out.writeSerializable(validation);
        out.writeSerializable(dataSet);
        out.writeSerializable(dataCalls);
        out.writeSerializable(dataValues);
    }

    @SuppressWarnings("unchecked")
    private FormField(Parcel in) {
        // A Parcel carries no field names, so any field added here must also be written at the
        // same position in writeToParcel.
        id = in.readString();
        key = in.readString();
        name = in.readString();
        label = in.readString();
        value = in.readString();
        scenario = in.readString();
        linkText = in.readString();
        inputType = (InputType) in.readSerializable();
        validation = (FieldValidation) in.readSerializable();
        // A map that was null when written comes back null here rather than empty, so getDataSet
        // can return null after unparceling.
        dataSet = (LinkedHashMap<String, String>) in.readSerializable();
        dataCalls = (HashMap<String, String>) in.readSerializable();
        dataValues = (HashMap<String, String>) in.readSerializable();
    }
}

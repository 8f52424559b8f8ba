/*
 * Holds one form field decoded by Gson from JSON: identity strings (key, field, type, label, name,
 * id), a current value, a placeholder text and a nested set of validation rules. Callers read the
 * rules through flat getters on Field, and setValue is the only mutator after construction. It
 * crosses Android component boundaries as a Parcelable by packing key, field, type, label, value,
 * name, id and five of the rules into a single Bundle, which the protected Parcel constructor
 * unpacks through CREATOR.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Field  implements Serializable, Parcelable{
    
    private static final long serialVersionUID = 1L;
    private static final String TAG = Field.class.getSimpleName();
    
    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor; each put must use the same
     * constant as its matching get, since a Bundle returns null, false or 0 for an absent key
     * instead of failing.
     */
    private static final String FIELD_KEY_FIELD = "field";
    private static final String FIELD_KEY_KEY = "key";
    private static final String FIELD_TYPE_KEY = "type";
    private static final String FIELD_LABEL_KEY = "label";
    private static final String FIELD_VALUE_KEY = "value";
    private static final String FIELD_NAME_KEY = "name";
    private static final String FIELD_ID_KEY = "id";
    private static final String FIELD_IS_REQUIRED_KEY = "is_required";
    private static final String FIELD_IS_DEFAULT_KEY = "is_default";
    private static final String FIELD_REQUIRED_MESSAGE_KEY = "requiredMessage";
    private static final String FIELD_MAX_LENGTH_KEY = "maxLength";
    private static final String FIELD_MIN_LENGTH_KEY = "minLength";
    
    
    @Expose
    private String field;
    @Expose
    private String key;
    @Expose
    private String type;
    @Expose
    private String label;
    @Expose
    private String value;
    @Expose
    private String name;
    @Expose
    private String id;
    /**
     * Both the no-arg constructor and the Parcel constructor create a fresh rules object, so the
     * rule getters start at false, 0 and null until JSON or a parcel fills them.
     */
    @Expose
    private FieldRules rules;
    /**
     * Filled from the JSON key placeholder, so the Java name and the wire name differ.
     */
    @Expose
    @SerializedName("placeholder")
    private String helpText;

    /**
     * Validation rules of a field
     */
    public class FieldRules implements Serializable {
        /**
         * Wire names here differ from the Java names, e.g. the key max fills maxLength and
         * required_message fills requiredMessage; renaming a Java field leaves the JSON format
         * unchanged, only the annotation changes it.
         */
        @SerializedName("required")
        boolean isRequired;
        
        @SerializedName("default")
        boolean isDefault;
        
        @SerializedName("required_message")
        String requiredMessage;
        
        @SerializedName("max")
        int maxLength;
        
        @SerializedName("min")
        int minLength;
        
        @SerializedName("match_pattern")
        String matchPattern;
        
        @SerializedName("match_message")
        String matchMessage;
    }
    
    /**
     * Creates an empty rules object so the rule getters can dereference rules on a freshly built
     * Field.
     */
    public Field(){
        rules = new FieldRules();
    }
    
    private void init(String key, String type, String label, String value, String name,
                String id, boolean isRequired, boolean isDefault, String requiredMessage,
                int maxLength, int minLength) {
        this.key = key;
        this.type = type;
        this.label = label;
        this.value = value;
        this.name = name;
        this.id = id;
        this.rules = new FieldRules();
        this.rules.isRequired = isRequired;
        this.rules.isDefault = isDefault;
        this.rules.requiredMessage = requiredMessage;
        this.rules.maxLength = maxLength;
        this.rules.minLength = minLength;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getType() {
        return type;
    }
    
    public String getLabel() {
        return label;
    }
    
    public String getValue() {
        return value;
    }
    
    public String getName() {
        return name;
    }
    
    public String getId() {
        return id;
    }
    
    /**
     * This and the next four rule getters read rules directly and throw NullPointerException if
     * rules has been set to null; only getMatchPattern and getMatchMessage guard against that.
     */
    public boolean isRequired() {
        return rules.isRequired;
    }
    
    public boolean isDefault() {
        return rules.isDefault;
    }
    
    public String getRequiredMessage() {
        return rules.requiredMessage;
    }
    
    public int getMaxLength() {
        return rules.maxLength;
    }
    
    public int getMinLength() {
        return rules.minLength;
    }
    
    public String getHelpText() {
        return helpText;
    }
    
    /**
     * Returns null instead of failing when rules is null.
     */
    public String getMatchPattern() {
        if (rules == null) {
            return null;
        }
        return rules.matchPattern;
    }
    
    public String getMatchMessage() {
        if (rules == null) {
            return null;
        }
        return rules.matchMessage;
    }
    
    public String getField() {
        return field;
    }
    
    /**
     * Replaces the value that getValue returns and that writeToParcel stores.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /** Parcelable stuff */
    protected Field(Parcel in) {
        // State comes from one Bundle, so only the keys matter here, not the order of the gets;
        // the Bundle must come from writeToParcel.
        Bundle dataBundle = in.readBundle();
        this.key = dataBundle.getString(FIELD_KEY_KEY);
        this.field = dataBundle.getString(FIELD_KEY_FIELD);
        this.type = dataBundle.getString(FIELD_TYPE_KEY);
        this.label = dataBundle.getString(FIELD_LABEL_KEY);
        this.value = dataBundle.getString(FIELD_VALUE_KEY);
        this.name = dataBundle.getString(FIELD_NAME_KEY);
        this.id = dataBundle.getString(FIELD_ID_KEY);
        // A fresh rules object is needed because this constructor does not run the no-arg
        // constructor.
        this.rules = new FieldRules();
        this.rules.isRequired = dataBundle.getBoolean(FIELD_IS_REQUIRED_KEY);
        this.rules.isDefault = dataBundle.getBoolean(FIELD_IS_DEFAULT_KEY);
        this.rules.requiredMessage = dataBundle.getString(FIELD_REQUIRED_MESSAGE_KEY);
        this.rules.maxLength = dataBundle.getInt(FIELD_MAX_LENGTH_KEY);
        this.rules.minLength = dataBundle.getInt(FIELD_MIN_LENGTH_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle dataBundle = new Bundle();
        dataBundle.putString(FIELD_KEY_KEY, this.key);
        dataBundle.putString(FIELD_KEY_FIELD, this.field);
        dataBundle.putString(FIELD_TYPE_KEY, this.type);
        dataBundle.putString(FIELD_LABEL_KEY, this.label);
        dataBundle.putString(FIELD_VALUE_KEY, this.value);
        dataBundle.putString(FIELD_NAME_KEY, this.name);
        dataBundle.putString(FIELD_ID_KEY, this.id);
        // Dereferences rules, so parcelling a Field whose rules is null throws
        // NullPointerException.
        dataBundle.putBoolean(FIELD_IS_REQUIRED_KEY, this.rules.isRequired);
        dataBundle.putBoolean(FIELD_IS_DEFAULT_KEY, this.rules.isDefault);
        dataBundle.putString(FIELD_REQUIRED_MESSAGE_KEY, this.rules.requiredMessage);
        dataBundle.putInt(FIELD_MAX_LENGTH_KEY, this.rules.maxLength);
        dataBundle.putInt(FIELD_MIN_LENGTH_KEY, this.rules.minLength);
        dest.writeBundle(dataBundle);
    }
    
    /**
     * Android uses this static field to rebuild Field objects from a Parcel; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<Field> CREATOR =
            new Parcelable.Creator<Field>() {
        @Override
        public final Field createFromParcel(Parcel in) {
            return new Field(in);
        }

        @Override
        public final Field[] newArray(int size) {
            return new Field[size];
        }
    };

   
}

/*
 * Holds a flat set of string attributes (key, id, name, label, value, type) for one field entry,
 * filled by Gson through the exposed fields and read through getters only. It travels between
 * Android components as a Parcelable: writeToParcel puts all six strings into one Bundle, and the
 * Parcel constructor, reached through CREATOR, reads them back by the same keys.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class FieldMap  implements Serializable, Parcelable {
    
    private static final long serialVersionUID = 1L;
    private static final String TAG = Field.class.getSimpleName();
    
    /**
     * Bundle keys shared by writeToParcel and the Parcel constructor; a key changed on one side
     * only makes the other side read null.
     */
    private static final String FIELD_KEY_KEY = "key";
    private static final String FIELD_TYPE_KEY = "type";
    private static final String FIELD_LABEL_KEY = "label";
    private static final String FIELD_VALUE_KEY = "value";
    private static final String FIELD_NAME_KEY = "name";
    private static final String FIELD_ID_KEY = "id";
    
    
    @Expose
    private String key;
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String label;
    @Expose
    private String value;
    @Expose
    private String type;
    
    /**
     * Leaves every attribute null until Gson fills it.
     */
    public FieldMap(){
        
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
    

    /** Parcelable stuff */
    protected FieldMap(Parcel in) {
        // Only the key lookups matter here, not their order; getString yields null for any key the
        // writer did not store.
        Bundle dataBundle = in.readBundle();
        this.key = dataBundle.getString(FIELD_KEY_KEY);
        this.type = dataBundle.getString(FIELD_TYPE_KEY);
        this.label = dataBundle.getString(FIELD_LABEL_KEY);
        this.value = dataBundle.getString(FIELD_VALUE_KEY);
        this.name = dataBundle.getString(FIELD_NAME_KEY);
        this.id = dataBundle.getString(FIELD_ID_KEY);
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null attributes are stored as null entries and come back as null.
        Bundle dataBundle = new Bundle();
        dataBundle.putString(FIELD_KEY_KEY, this.key);
        dataBundle.putString(FIELD_TYPE_KEY, this.type);
        dataBundle.putString(FIELD_LABEL_KEY, this.label);
        dataBundle.putString(FIELD_VALUE_KEY, this.value);
        dataBundle.putString(FIELD_NAME_KEY, this.name);
        dataBundle.putString(FIELD_ID_KEY, this.id);
        dest.writeBundle(dataBundle);
    }
    
    public static final Parcelable.Creator<FieldMap> CREATOR =
            new Parcelable.Creator<FieldMap>() {
        @Override
        public final FieldMap createFromParcel(Parcel in) {
            return new FieldMap(in);
        }

        @Override
        public final FieldMap[] newArray(int size) {
            return new FieldMap[size];
        }
    };

   
}

package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import org.json.JSONObject;

/**
 * Class Poll Option, represents a option in a Poll.
 */
public class PollOption implements Parcelable {

    private static final String TAG = PollOption.class.getSimpleName();

    @Expose
    private String option;
    @Expose
    private String value;
    @Expose
    private String group;

    /**
     * Constructor of a Poll Option
     * 
     * @param jsonOption
     *            object passed to {@link #initialize(JSONObject)}
     */
    public PollOption(JSONObject jsonOption) {
        // Leaves option, value and group null, because initialize does not read the object.
        initialize(jsonOption);
    }

    /**
     * Does not read the given object; always returns true
     * 
     * @param jsonOption
     * @return true
     */
    public boolean initialize(JSONObject jsonOption) {
        return true;
    }

    /**
     * @return the option
     */
    public String getOption() {
        return option;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    /**
     * @param option
     *            the option to set
     */
    public void setOption(String option) {
        this.option = option;
    }

    /**
     * @param value
     *            the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group) {
        this.group = group;
    }

    public static final Parcelable.Creator<PollOption> CREATOR = new Parcelable.Creator<PollOption>() {
        @Override
        public PollOption createFromParcel(Parcel in) {
            return new PollOption(in);
        }

        @Override
        public PollOption[] newArray(int size) {
            return new PollOption[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the private parcel constructor.
        dest.writeString(option);
        dest.writeString(value);
        dest.writeString(group);
    }

    /**
     * Reads option, value and group in the same order writeToParcel writes them; a null written on
     * one side is read back as null.
     */
    private PollOption(Parcel in ) {
        option = in.readString();
        value = in.readString();
        group = in.readString();
        
    }

    @Override
    public int describeContents() {
        return 0;
    }

}

/*
 * Describes one action offered on an order. It is built by Gson from JSON, or by the constructors
 * from a type, a label and an optional key, and it is carried as a Parcelable. BaseAction writes
 * and reads its own fields first, then this class appends its fields in a fixed order that the
 * Parcel constructor mirrors. getActionDatasetUrl chooses between two URL fields and prefers
 * dataset over other_dataset.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class OrderAction extends BaseAction implements Parcelable {

    @SerializedName("other_dataset")
    private String mActionOtherDatasetUrl;

    @SerializedName("dataset")
    private String mActionDatasetUrl;

    @SerializedName("message")
    private String mActionMessage;

    @SerializedName("dataset_array")
    private ArrayList<GenericObject> mActionDatasetArray;

    /**
     * Stays ACTION_TYPE_INVALID when the JSON has no type key, since Gson runs the no-arg
     * constructor before filling fields.
     */
    @SerializedName("type")
    private int mActionType = ACTION_TYPE_INVALID;

    @SerializedName("trigger_action")
    private Boolean mTriggerAction;

    /**
     * Gson skips transient fields, so the tag is set only through the constructors or setTag, yet
     * it is still written to and read from the Parcel.
     */
    transient
    private String mTag;

    public OrderAction() {
    }

    public OrderAction(int type, String label) {
        super();
        this.mActionLabel = label;
        this.mActionType = type;
        this.mTag = null;
    }

    public OrderAction(int type, String label, String key) {
        super();
        this.mActionLabel = label;
        this.mActionType = type;
        this.mActionId = key;
        this.mTag = null;
    }

    public static final Creator<OrderAction> CREATOR
            = new Creator<OrderAction>() {
        public OrderAction createFromParcel(Parcel in) {
            return new OrderAction(in);
        }

        public OrderAction[] newArray(int size) {
            return new OrderAction[size];
        }
    };

    /**
     * Base fields come first through super(in), then this class's fields in writeToParcel order.
     * The trigger flag arrives as one byte, where nonzero becomes true.
     */
    protected OrderAction(Parcel in) {
        super(in);
        mActionDatasetUrl = in.readString();
        mActionDatasetArray = in.createTypedArrayList(GenericObject.CREATOR);
        mActionMessage = in.readString();
        mActionType = in.readInt();
        mActionOtherDatasetUrl = in.readString();
        mTag = in.readString();
        Byte temp = in.readByte();
        if (temp != null) {
            mTriggerAction = temp != 0;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mActionDatasetUrl);
        dest.writeTypedList(mActionDatasetArray);
        dest.writeString(mActionMessage);
        dest.writeInt(mActionType);
        dest.writeString(mActionOtherDatasetUrl);
        dest.writeString(mTag);
        // A null flag is written as 0, so after a Parcel round trip it reads back as false rather
        // than null.
        if (mTriggerAction != null) {
            dest.writeByte((byte) (mTriggerAction ? 1 : 0));
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public String getActionDatasetUrl() {
        // Falls back to other_dataset when dataset is null or empty. For example, dataset "" with
        // other_dataset "u" returns "u". The fallback value may itself be null.
        if ((mActionDatasetUrl == null || mActionDatasetUrl.isEmpty())) {
            return mActionOtherDatasetUrl;
        } else {
            return mActionDatasetUrl;
        }
    }

    public ArrayList<GenericObject> getActionDatasetArray() {
        return mActionDatasetArray;
    }

    public int getActionType() {
        return mActionType;
    }

    public String getActionMessage() {
        return mActionMessage;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public Boolean getTriggerAction() {
        return mTriggerAction;
    }

    public void setmTriggerAction(boolean triggerAction) {
        this.mTriggerAction = triggerAction;
    }

}

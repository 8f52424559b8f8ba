/*
 * Holds one listed return policy entry: a single duration option, a list of refund options and the
 * policy text, filled by Gson from the keys shown. It is passed as a Parcelable, with text first,
 * then the duration as a nested Parcelable, then the refunds as a typed list. The Parcel
 * constructor reads them back in that same order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReturnPolicyListingtItem implements Parcelable {

    /**
     * Package-private, so other classes in this package can read or replace it directly.
     */
    @SerializedName("duration")
    DatasetReturnPolicyObject policyDuration;
    @SerializedName("refund")
    ArrayList<DatasetReturnPolicyObject> policyRefunds;
    @SerializedName("policy_text")
    String policyText;
    
    public String getPolicyText() {
        return policyText;
    }
    
    public DatasetReturnPolicyObject getPolicyDuration() {
        return policyDuration;
    }
    
    public ArrayList<DatasetReturnPolicyObject> getPolicyRefunds() {
        return policyRefunds;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(policyText);
        // Passes a fixed 0 instead of the incoming flags. The reader uses
        // DatasetReturnPolicyObject's class loader to restore it, or null if it was null.
        dest.writeParcelable(policyDuration, 0);
        dest.writeTypedList(policyRefunds);
    }
    
    public static final Creator<ReturnPolicyListingtItem> CREATOR = new Creator<ReturnPolicyListingtItem>() {
        @Override
        public ReturnPolicyListingtItem createFromParcel(Parcel in) {
            return new ReturnPolicyListingtItem(in);
        }
        
        @Override
        public ReturnPolicyListingtItem[] newArray(int size) {
            return new ReturnPolicyListingtItem[size];
        }
    };
    
    /**
     * The refund list is created before readTypedList fills it from the stream, in the order
     * writeToParcel used.
     */
    protected ReturnPolicyListingtItem(Parcel in) {
        policyText = in.readString();
        policyDuration = in.readParcelable(DatasetReturnPolicyObject.class.getClassLoader());
        policyRefunds = new ArrayList<>();
        in.readTypedList(policyRefunds, DatasetReturnPolicyObject.CREATOR);
    }

    public ReturnPolicyListingtItem() {
    }
}

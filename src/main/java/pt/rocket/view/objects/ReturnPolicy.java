/*
 * Describes a seller's return policy: type, text and URL, lists of duration and refund options,
 * and duration info text. Gson fills it from JSON, and it moves between components as a
 * Parcelable. In the Parcel, the two lists are written first and the strings after them, an order
 * that differs from the field declarations. The Parcel constructor must mirror that order exactly.
 * The typed lists depend on DatasetReturnPolicyObject.CREATOR.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ReturnPolicy implements Parcelable {

    @Expose
    @SerializedName("policy_type")
    private String policyType = null;

    @Expose
    @SerializedName("policy_text")
    private String policyText = null;

    @Expose
    @SerializedName("policy_url")
    private String policyUrl = null;

    /**
     * This list has no initializer, so it stays null when built with the public constructor or
     * when the JSON has no such key.
     */
    @Expose
    @SerializedName("return_policy_duration")
    private ArrayList<DatasetReturnPolicyObject> mPoliciesDuration;

    @Expose
    @SerializedName("return_policy_refund")
    private ArrayList<DatasetReturnPolicyObject> mPoliciesRefund;

    @Expose
    @SerializedName("return_policy_duration_info")
    private String mReturnPolicyDurationInfo;

    public ReturnPolicy() {
    }

    public String getPolicyText() {
        return policyText;
    }

    public String getPolicyType() {
        return policyType;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public void setPolicyText(String policyText) {
        this.policyText = policyText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here is duration list, refund list, duration info, text, type, URL. The private
     * Parcel constructor reads in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mPoliciesDuration);
        dest.writeTypedList(mPoliciesRefund);
        dest.writeString(mReturnPolicyDurationInfo);
        dest.writeString(policyText);
        dest.writeString(policyType);
        dest.writeString(policyUrl);
    }

    public static final Creator<ReturnPolicy> CREATOR = new Creator<ReturnPolicy>() {
        @Override
        public ReturnPolicy createFromParcel(Parcel in) {
            return new ReturnPolicy(in);
        }

        @Override
        public ReturnPolicy[] newArray(int size) {
            return new ReturnPolicy[size];
        }
    };

    /**
     * Both lists are created empty before reading, because readTypedList fills an existing list
     * rather than returning one. The strings follow in the order they were written.
     */
    private ReturnPolicy(Parcel in) {
        mPoliciesDuration = new ArrayList<DatasetReturnPolicyObject>();
        mPoliciesRefund = new ArrayList<DatasetReturnPolicyObject>();
        in.readTypedList(mPoliciesDuration, DatasetReturnPolicyObject.CREATOR);
        in.readTypedList(mPoliciesRefund, DatasetReturnPolicyObject.CREATOR);
        mReturnPolicyDurationInfo = in.readString();
        policyText = in.readString();
        policyType = in.readString();
        policyUrl = in.readString();
    }

    /**
     * Returns the stored list itself, so edits made by the caller change this policy.
     */
    public ArrayList<DatasetReturnPolicyObject> getPoliciesDuration() {
        return mPoliciesDuration;
    }

    public ArrayList<DatasetReturnPolicyObject> getPoliciesRefund() {
        return mPoliciesRefund;
    }

    public void setPoliciesDuration(ArrayList<DatasetReturnPolicyObject> policiesDuration) {
        mPoliciesDuration = policiesDuration;
    }

    public void setPoliciesRefund(ArrayList<DatasetReturnPolicyObject> policiesRefund) {
        mPoliciesRefund = policiesRefund;
    }

    public String getReturnPolicyDurationInfo() {
        return mReturnPolicyDurationInfo;
    }

    public void setReturnPolicyDurationInfo(String returnPolicyDurationInfo) {
        mReturnPolicyDurationInfo = returnPolicyDurationInfo;
    }
}

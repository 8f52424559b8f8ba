/*
 * Wraps a ReturnPolicy as a product form item that can be parceled, checked and submitted. The
 * selected duration and refund options are never stored here; each call scans the policy's
 * duration and refund lists for items flagged as selected, so validate, getDescription and
 * getSubmitValues follow the current selection flags. Parceling writes the GenericItem state first
 * and then the policy, and the private constructor reads them back in that same order.
 */
package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import pt.rocket.view.objects.DatasetReturnPolicyObject;
import pt.rocket.view.objects.ReturnPolicy;

public class ReturnPolicyObject extends GenericItem implements Parcelable {

	private ReturnPolicy mReturnPolicy;

	public ReturnPolicyObject() {
	}

	public ReturnPolicy getReturnPolicy() {
		return mReturnPolicy;
	}

	public void setReturnPolicy(ReturnPolicy returnPolicy) {
		this.mReturnPolicy = returnPolicy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(mReturnPolicy,flags);
	}

	/**
	 * Reads fields in the exact order writeToParcel wrote them; changing one side without the
	 * other misaligns the parcel.
	 */
	private ReturnPolicyObject(Parcel in) {
		super(in);
		mReturnPolicy = in.readParcelable(ReturnPolicy.class.getClassLoader());
	}

	public static final Parcelable.Creator<ReturnPolicyObject> CREATOR =
			new Parcelable.Creator<ReturnPolicyObject>() {
				public ReturnPolicyObject createFromParcel(Parcel in) {
					return new ReturnPolicyObject(in);
				}

				public ReturnPolicyObject[] newArray(int size) {
					return new ReturnPolicyObject[size];
				}
			};

	public boolean validate() {
		return validateReturnPolicy();
	}

	/**
	 * A selected duration alone is enough when it has no dependency; a duration that has one also
	 * needs at least one selected refund. No selected duration always fails.
	 */
	public boolean validateReturnPolicy() {
		DatasetReturnPolicyObject duration = getSelectedReturnPolicyDuration();
		if (duration != null && !duration.hasDependency()) {
			return true;
		} else if (duration != null && !getSelectedReturnPolicyRefunds().isEmpty()) {
			return true;
		} else {
			return false;
		}

	}

	@Override
	public String getDescription() {
		StringBuilder str = new StringBuilder();

		// When the policy has text but nothing is selected yet, the policy text is shown;
		// otherwise a valid selection becomes the duration label followed by each refund label,
		// e.g. duration "A" with refunds "B" and "C" gives "A, B, C". An invalid selection gives
		// an empty string.
		if (getReturnPolicy() != null && !TextUtils.isEmpty(getReturnPolicy().getPolicyText()) && getSelectedReturnPolicyDuration() == null && getSelectedReturnPolicyRefunds().isEmpty()) {
			str.append(getReturnPolicy().getPolicyText());
		} else if (validateReturnPolicy()) {
			str.append(getSelectedReturnPolicyDuration().getLabel());
			for (DatasetReturnPolicyObject returnPolicy : getSelectedReturnPolicyRefunds()) {
				str.append(", ");
				str.append(returnPolicy.getLabel());
			}
		}

		return str.toString();
	}

	@Override
	public Bundle getSubmitValues() {

		Bundle bundle = new Bundle();

		// Assumes a duration is selected, as validate requires. Refunds are keyed by their
		// position in the selected list, so two selected refunds produce indexes 0 and 1.
		bundle.putString("ProductForm[return_policy_duration]",
				getSelectedReturnPolicyDuration().getId());

		for (int i = 0; i < getSelectedReturnPolicyRefunds().size(); i++) {
			DatasetReturnPolicyObject refund = getSelectedReturnPolicyRefunds().get(i);

			bundle.putString("ProductForm[return_policy_refund][" + i + "]", refund.getId());
		}

		return bundle;
	}

	/**
	 * Returns the first duration flagged as selected, or null when the policy or its duration list
	 * is missing or nothing is selected.
	 */
	public DatasetReturnPolicyObject getSelectedReturnPolicyDuration() {
		DatasetReturnPolicyObject ret = null;
		if (mReturnPolicy != null && mReturnPolicy.getPoliciesDuration() != null) {
			for (DatasetReturnPolicyObject duration : mReturnPolicy.getPoliciesDuration()) {
				if (duration.isSelected()) {
					ret = duration;
					break;
				}
			}
		}

		return ret;
	}

	/**
	 * Builds a new list on each call, empty rather than null when nothing applies, so callers can
	 * call isEmpty on it directly.
	 */
	public ArrayList<DatasetReturnPolicyObject> getSelectedReturnPolicyRefunds() {
		ArrayList<DatasetReturnPolicyObject> ret = new ArrayList<DatasetReturnPolicyObject>();
		if (mReturnPolicy != null && mReturnPolicy.getPoliciesRefund() != null) {
			for (DatasetReturnPolicyObject refund : mReturnPolicy.getPoliciesRefund()) {
				if (refund.isSelected()) {
					ret.add(refund);
				}
			}
		}

		return ret;
	}
}

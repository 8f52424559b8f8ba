/*
 * Records where a registration flow continues: the fragment type of the next step, its arguments
 * bundle, and an optional special step. Only the bundle is written to a Parcel. After
 * unparcelling, the next step type and the special step are null and must be set again.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import pt.rocket.view.fragments.FragmentType;

public class RegistrationStepSupport implements Parcelable {

	/**
	 * Null until setNextStepType is called. It is not parcelled.
	 */
	private FragmentType mNextStepType = null;
	private Bundle mNextStepBundle = null;
	private SPECIAL_STEP mSpecialStep;

	public enum SPECIAL_STEP{
		PDV_ASK_SELLER,
		REVIEWS_ASK_SELLER
	}

	public RegistrationStepSupport() {
	}

    /**
     * Restores only the bundle written by writeToParcel. The other two fields keep their null
     * defaults.
     */
    protected RegistrationStepSupport(Parcel in) {
        mNextStepBundle = in.readBundle();
    }

    /**
     * Writes the bundle alone, which may be null. The step type and the special step are not
     * written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mNextStepBundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RegistrationStepSupport> CREATOR = new Creator<RegistrationStepSupport>() {
        @Override
        public RegistrationStepSupport createFromParcel(Parcel in) {
            return new RegistrationStepSupport(in);
        }

        @Override
        public RegistrationStepSupport[] newArray(int size) {
            return new RegistrationStepSupport[size];
        }
    };

    public FragmentType getNextStepType() {
		return mNextStepType;
	}

	public void setNextStepType(FragmentType nextStepType) {
		this.mNextStepType = nextStepType;
	}

	public Bundle getNextStepBundle() {
		return mNextStepBundle;
	}

	public void setNextStepBundle(Bundle nextStepBundle) {
		this.mNextStepBundle = nextStepBundle;
	}

	/**
	 * Null unless setSpecialStep has been called.
	 */
	public SPECIAL_STEP getSpecialStep() {
		return mSpecialStep;
	}

	public void setSpecialStep(SPECIAL_STEP specialStep) {
		this.mSpecialStep = specialStep;
	}
}

package pt.rocket.view.createproduct.objects;

import android.os.Bundle;
import android.os.Parcel;

/**
 * Base of the listing wizard's step objects: a title, a description (the summary shown for the
 * step) and the form values the step sends when the listing is submitted. Subclasses write this
 * part first in their parcel, through super.
 */
public class GenericItem {

    private String title;
    private String description = "";
    private Bundle submitValues = new Bundle();

    public GenericItem() {
    }

    protected GenericItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        submitValues = in.readBundle(getClass().getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeBundle(submitValues);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The form values of this step, keyed by form field name. Steps that build them from their own
     * state override this.
     */
    public Bundle getSubmitValues() {
        return submitValues;
    }

    public void setSubmitValues(Bundle submitValues) {
        this.submitValues = submitValues;
    }
}

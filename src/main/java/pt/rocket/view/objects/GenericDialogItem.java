/*
 * A GenericObject used as a dialog entry; it adds no fields of its own, and its no-argument and
 * parcel constructors give an empty id and name.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class GenericDialogItem extends GenericObject implements Parcelable {

    public GenericDialogItem() {
        super("", "");
    }

    /**
     * Takes the name first and the id second, then passes them to the superclass in id, name
     * order.
     */
    public GenericDialogItem(String name, String id) {
        super(id, name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    private GenericDialogItem(Parcel in) {
        super("", "");
    }

    public static final Parcelable.Creator<GenericDialogItem> CREATOR
            = new Parcelable.Creator<GenericDialogItem>() {
        public GenericDialogItem createFromParcel(Parcel in) {
            return new GenericDialogItem(in);
        }

        public GenericDialogItem[] newArray(int size) {
            return new GenericDialogItem[size];
        }
    };
}

package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An address region: id and name as GenericObject reads them. Parcelled in lists of regions
 * handed to the location dialog.
 */
public class Region extends GenericObject implements Parcelable {

    public Region() {
        super();
    }

    private Region(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {
        @Override
        public Region createFromParcel(Parcel in) {
            return new Region(in);
        }

        @Override
        public Region[] newArray(int size) {
            return new Region[size];
        }
    };
}

package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An address district of a city: id and name as GenericObject reads them.
 */
public class District extends GenericObject implements Parcelable {

    public District() {
        super();
    }

    private District(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<District> CREATOR = new Parcelable.Creator<District>() {
        @Override
        public District createFromParcel(Parcel in) {
            return new District(in);
        }

        @Override
        public District[] newArray(int size) {
            return new District[size];
        }
    };
}

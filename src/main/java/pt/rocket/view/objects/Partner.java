/*
 * A GenericObject whose id and name are stored in its own idPartner and title fields, which the
 * overridden getters and setters read and write. It parcels through a Bundle keyed "id" and "name"
 * rather than writing strings in sequence.
 */
package pt.rocket.view.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Partner extends GenericObject implements Parcelable {
    @Expose
    private String title;

    @SerializedName("id_partner")
    private String idPartner;

    private static final String PARTNER_ID_KEY = "id";
    private static final String PARTNER_NAME_KEY = "name";

    private Partner(Parcel in) {
        // Starts the parent with an empty id and name and copies the bundle values into the
        // inherited id and name fields. It then calls the overridden setters, so idPartner and
        // title hold the same values that getId and getName return.
        super("", "");
        // Recover the bundle
        Bundle bundle = in.readBundle();
        id = bundle.getString(PARTNER_ID_KEY);
        name = bundle.getString(PARTNER_NAME_KEY);

        // Now set the stuff that must be set!
        setId(id);
        setName(name);
    }

    public static final Creator<Partner> CREATOR = new Creator<Partner>() {
        @Override
        public Partner createFromParcel(Parcel in) {
            return new Partner(in);
        }

        @Override
        public Partner[] newArray(int size) {
            return new Partner[size];
        }
    };

    @Override
    public String getId() {
        return this.idPartner;
    }

    @Override
    public String getName() {
        return this.title;
    }

    @Override
    public void setId(String id) {
        this.idPartner = id;
    }

    @Override
    public void setName(String name) {
        this.title = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // idPartner and title are written here, the values the getters and setters use.
        bundle.putString(PARTNER_ID_KEY, this.idPartner);
        bundle.putString(PARTNER_NAME_KEY, this.title);
        dest.writeBundle(bundle);
    }
}

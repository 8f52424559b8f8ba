package pt.rocket.view.objects;

import com.google.gson.annotations.SerializedName;

/**
 * The region and city the server finds for a pair of coordinates.
 */
public class LocationByCoordinates {

    @SerializedName("region")
    private Region mRegion;
    @SerializedName("city")
    private City mCity;

    public Region getRegion() {
        return mRegion;
    }

    public City getCity() {
        return mCity;
    }
}

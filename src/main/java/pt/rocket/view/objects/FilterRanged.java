/*
 * Models a numeric range filter whose bounds and interval live in the first filter option, while
 * the chosen low and high values are kept in separate fields. A query fragment is built only when
 * the selection differs from the bounds or output is forced, and it is either "low-high" or just
 * "high". Resetting copies the bounds back into the selection, which empties the fragment again
 * unless output is forced. Parcel reads mirror the writes, after the superclass's own data.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import de.akquinet.android.androlog.Log;

/**
 * Special filter class to handle range filters
 *
 */
public class FilterRanged extends Filter implements Parcelable {

    /**
     * Chosen lower value; it starts at the lower bound and is compared against it to decide
     * whether the filter produces any output.
     */
    private long minSelected;
    private long maxSelected;
    private Boolean mMinAllowed = true;// when false, only the max selected value is output
    private boolean mForceOutput = false;

    public FilterRanged() {

    }

    /**
     * Reads the superclass data first, then the four fields in the exact order writeToParcel
     * writes them; changing one side alone shifts every later read.
     */
    protected FilterRanged(Parcel in) {
        super(in);
        this.minSelected = in.readLong();
        this.maxSelected = in.readLong();
        mMinAllowed = in.readByte() != 0;
        mForceOutput = in.readByte() != 0;
    }

    public FilterRanged(String id, Boolean multiple, String name, long minimumPrice, long maximumPrice, int interval) {

        Log.i("FILTER_DISTANCE", " INITIALIZE FILTER DISTANCE min " + minimumPrice + " max " + maximumPrice);
        this.id = id;
        this.multi = multiple;
        this.name = name;

        FilterOption option = new FilterOption();
        option.min = minimumPrice;
        option.max = maximumPrice;
        option.interval = interval;

        // The only option added here; every bound and interval getter reads index 0, so those
        // getters need it to exist.
        filterOptions.add(option);

        this.minSelected = minimumPrice;
        this.maxSelected = maximumPrice;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(this.minSelected);
        dest.writeLong(this.maxSelected);
        dest.writeByte(mMinAllowed ? (byte) 1 : (byte) 0);
        dest.writeByte(mForceOutput ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public TYPE getType() {
        return Filter.TYPE.RANGE;
    }

    public int getInterval() {
        return this.filterOptions.get(0).interval;
    }

    public long getMinSelected() {
        return this.minSelected;
    }


    public void setMinSelected(long min) {
        this.minSelected = min;
    }

    public long getMin() {
        return this.filterOptions.get(0).min;
    }


    public long getMaxSelected() {
        return this.maxSelected;
    }

    public void setMaxSelected(long max) {
        this.maxSelected = max;
    }


    /**
     * Moves only the upper bound and leaves maxSelected as is, so if the two no longer match, the
     * filter starts producing output.
     */
    public void setMax(long max) {
        this.filterOptions.get(0).max = max;
    }


    public long getMax() {
        return this.filterOptions.get(0).max;
    }


    @Override
    public String getFilterString() {
        return generateFilterString(mMinAllowed);
    }

    /**
     * Example with bounds 0 and 1000 and a selection of 100 to 1000: the result is "100-1000" when
     * the minimum is allowed and "1000" otherwise. With a selection of 0 to 1000 and no forcing,
     * the result is an empty string.
     */
    private String generateFilterString(final boolean allowMinimum) {
        String filter = "";
        if (allowMinimum) {
            if ((this.filterOptions.get(0).min != minSelected) || (this.filterOptions.get(0).max != maxSelected) || mForceOutput)
                filter = minSelected + "-" + maxSelected;
        } else {
            if ((this.filterOptions.get(0).min != minSelected) || (this.filterOptions.get(0).max != maxSelected) || mForceOutput)
                filter = "" + maxSelected;
        }
        return filter;
    }

    public static final Parcelable.Creator<FilterRanged> CREATOR = new Parcelable.Creator<FilterRanged>() {
        @Override
        public FilterRanged createFromParcel(Parcel source) {
            return new FilterRanged(source);
        }

        @Override
        public FilterRanged[] newArray(int size) {
            return new FilterRanged[size];
        }
    };

    @Override
    public void resetFilterOptions() {
        minSelected = filterOptions.get(0).min;
        maxSelected = filterOptions.get(0).max;
    }

    public void setForceOutput(boolean shouldForce) {
        mForceOutput = shouldForce;
    }
}

/*
 * A list-style filter whose options can be marked selected; it joins the selected option values
 * into one query string and can return the selected options or a deep copy. When appearsOnSpinner
 * is set, option 0 is a spinner placeholder and every scan starts at index 1. Parcelling writes
 * the id, multi flag, name, options and spinner flag, and the private constructor reads them in
 * that order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Generic Filter
 *
 */
public class GenericFilter extends Filter implements Parcelable {

    protected final static String TAG = GenericFilter.class.getSimpleName();

    /**
     * Constructs a generic filter
     *
     * @param id       the filter id
     * @param multi    accepts multiple options
     * @param name     the name of the filter
     */
    public GenericFilter(final String id, final Boolean multi, final String name) {
        this.id = id;
        this.multi = multi;
        this.name = name;
    }

    /**
     * Sets only the type; id, name and multi stay unset until a caller or clone fills them.
     */
    public GenericFilter(final TYPE type) {
        this.type = type;
    }

    @Override
    public TYPE getType() {
        return type;
    }

    /**
     * Each selected value is followed by a "--" separator, and the one trailing separator is then
     * cut. For example, values a, b and c with a and c selected give "a--c"; with none selected
     * the result is empty.
     */
    @Override
    public String getFilterString() {

        StringBuilder b = new StringBuilder();

        int init = getFilterOptionsStartPosition();
        for (int i = init; i < filterOptions.size(); i++) {
            FilterOption filterOption = filterOptions.get(i);
            if (filterOption.isSelected()) {
                b.append(filterOption.getVal()).append("--");
            }
        }
        String s = b.toString();
        if (s.endsWith("--")) {
            s = s.substring(0, s.length() - 2);
        }

        return s;
    }

    /**
     * The copy is built through the type constructor and each option is cloned, so changing
     * selections on the copy leaves this filter's options untouched.
     */
    public Object clone() {

        super.clone();

        GenericFilter copy = new GenericFilter(this.type);

        copy.id = this.id;
        copy.multi = this.multi;
        copy.name = this.name;
        copy.type = this.type;
        copy.appearsOnSpinner = this.appearsOnSpinner;

        for (FilterOption option : filterOptions) {
            FilterOption filterOption = (FilterOption) option.clone();
            copy.filterOptions.add(filterOption);
        }
        return copy;
    }

    public ArrayList<FilterOption> getFilterOptionsSelected() {

        ArrayList<FilterOption> selectedOptions = new ArrayList<FilterOption>();

        int init = getFilterOptionsStartPosition();
        for (int i = init; i < filterOptions.size(); i++) {
            FilterOption filterOption = filterOptions.get(i);
            if (filterOption.isSelected()) {
                selectedOptions.add(filterOption);
            }
        }
        return selectedOptions;
    }

    private int getFilterOptionsStartPosition() {
        //if appearsOnSpinner is true, the first option is NOT an actual filter Option
        return appearsOnSpinner ? 1 : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeByte(multi ? (byte) 1 : (byte) 0);
        dest.writeString(this.name);
        dest.writeList(this.filterOptions);
        dest.writeByte(appearsOnSpinner ? (byte) 1 : (byte) 0);
    }

    private GenericFilter(Parcel in) {
        this.id = in.readString();
        this.multi = in.readByte() != 0;
        this.name = in.readString();
        // Options are read with FilterOption's class loader so the list items can be rebuilt.
        in.readList(this.filterOptions, FilterOption.class.getClassLoader());
        this.appearsOnSpinner = in.readByte() != 0;
    }

    public static final Parcelable.Creator<GenericFilter> CREATOR = new Parcelable.Creator<GenericFilter>() {
        public GenericFilter createFromParcel(Parcel source) {
            return new GenericFilter(source);
        }

        public GenericFilter[] newArray(int size) {
            return new GenericFilter[size];
        }
    };

}

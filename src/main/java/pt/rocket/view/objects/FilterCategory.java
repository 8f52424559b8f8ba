/*
 * Filter variant that always reports LIST and turns its selection into a single URL. Like its
 * parent it skips the first option when appearsOnSpinner is set, using its own copy of that
 * start-position rule because the parent's helper is private. Clone and parcel handling mirror
 * FilterBrand: options are cloned one by one, and the parcel holds id, multi, name, the option
 * list and appearsOnSpinner in that order.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FilterCategory extends Filter implements Parcelable {

    protected static final String TAG = FilterCategory.class.getSimpleName();

    public FilterCategory(String id, Boolean multi, String name) {
        super();
        this.id = id;
        this.multi = multi;
        this.name = name;
    }

    public FilterCategory(){
        super();
    }

    public TYPE getType() {
        return TYPE.LIST;
    }

    // Overrides the GetFilterString in the Filter Parent Class
    public String getFilterString() {
        // Only the first selected option from the start position counts: with [All, A, B
        // (selected), C (selected)] and appearsOnSpinner true it returns B's URL, with nothing
        // selected it returns an empty string, and a selected option whose URL is null yields the
        // text "null".
        StringBuilder stringBuilder = new StringBuilder();
        for (int optionIndex = getFilterOptionsStartPosition();optionIndex < filterOptions.size();optionIndex++){
            FilterOption option = filterOptions.get(optionIndex);
            if(option.isSelected()){
                stringBuilder.append(option.getURL());
                break;
            }
        }
        if (null != stringBuilder.toString()) {
            return stringBuilder.toString();
        }
        return "";
    }

    @Override
    public Object clone() {
        super.clone();
        FilterCategory filter = new FilterCategory();
        filter.id = this.id;
        filter.multi = this.multi;
        filter.name = this.name;
        filter.type = this.type;
        filter.appearsOnSpinner = this.appearsOnSpinner;
        for (FilterOption filterOption: filterOptions) {
            filter.filterOptions.add((FilterOption) filterOption.clone());
        }
        return filter;
    }

    @Override
    public ArrayList<FilterOption> getFilterOptionsSelected() {
        ArrayList<FilterOption> optionsSelected = new ArrayList<>();
        for (int optionIndex = getFilterOptionsStartPosition();optionIndex < filterOptions.size();optionIndex++){
            FilterOption option = filterOptions.get(optionIndex);
            if(option.isSelected()){
                optionsSelected.add(option);
            }
        }
        return optionsSelected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeByte((byte) (multi ? 1 : 0));
        dest.writeString(name);
        dest.writeList(filterOptions);
        dest.writeByte((byte) (appearsOnSpinner ? 1 : 0));
    }

    /**
     * Relies on the implicit super() call for an empty filterOptions list before readList fills
     * it.
     */
    private FilterCategory(Parcel in) {
        id = in.readString();
        multi = in.readByte() != 0;
        name = in.readString();
        in.readList(filterOptions, FilterOption.class.getClassLoader());
        appearsOnSpinner = in.readByte() != 0;
    }

    /**
     * Repeats the parent's private helper, which is not visible here: 1 when appearsOnSpinner is
     * true, else 0.
     */
    private int getFilterOptionsStartPosition() {
        if(appearsOnSpinner){
            return 1;
        }
        return 0;
    }

    public static final Parcelable.Creator<FilterCategory> CREATOR = new Parcelable.Creator<FilterCategory>() {
        public final FilterCategory createFromParcel(Parcel in) {
            return new FilterCategory(in);
        }

        public final FilterCategory[] newArray(int size) {
            return new FilterCategory[size];
        }
    };

}

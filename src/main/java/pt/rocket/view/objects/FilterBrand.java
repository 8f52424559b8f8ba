/*
 * Filter variant that always reports INDEXLIST and turns its selected options into request
 * strings: vals joined by -- or ids joined by -. It has its own clone and its own parcel layout,
 * written by writeToParcel and read by the private Parcel constructor that CREATOR calls.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterBrand extends Filter implements Parcelable {

    protected static final String TAG = FilterBrand.class.getSimpleName();

    public FilterBrand(String id, Boolean multi, String name) {
        super();
        this.id = id;
        this.multi = multi;
        this.name = name;
    }

    public FilterBrand(){
        super();
    }

    public TYPE getType() {
        return TYPE.INDEXLIST;
    }

    /**
     * Unlike getFilterOptionsSelected, this checks every option, the first included; selected vals
     * red and blue give "red--blue", and no selection gives an empty string.
     */
    @Override
    public String getFilterString() {
        String filterString = "";
        StringBuilder stringBuilder = new StringBuilder();
        for(FilterOption filterOption : filterOptions){
            if(filterOption.isSelected()){
                stringBuilder.append(filterOption.getVal());
                stringBuilder.append("--");
            }
        }
        filterString =  stringBuilder.toString();
        if (filterString.endsWith("--")){
            filterString = filterString.substring(0, filterString.length() - 2);
        }
        return filterString;
    }

    /**
     * Same approach with ids and a single dash: selected ids 3 and 7 give "3-7".
     */
    public String getFilterIds() {
        StringBuilder stringBuilder = new StringBuilder();
        for (FilterOption filterOption : filterOptions) {
            if (filterOption.isSelected()) {
                stringBuilder.append(filterOption.getId());
                stringBuilder.append("-");
            }
        }
        String filterIds = stringBuilder.toString();
        if (filterIds.endsWith("-")) {
            filterIds = filterIds.substring(0, filterIds.length() - 1);
        }

        return filterIds;
    }
    
    @Override
    public Object clone() {
        super.clone();
        // The no-arg constructor gives the copy an empty list and each option is cloned into it,
        // so a selection change on the copy leaves this filter untouched.
        FilterBrand filter = new FilterBrand();
        filter.id = this.id;
        filter.multi = this.multi;
        filter.name = this.name;
        filter.type = this.type;
        for (FilterOption filterOption: filterOptions) {
            filter.filterOptions.add((FilterOption) filterOption.clone());
        }
        return filter;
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
     * The implicit super() call creates the empty filterOptions list that readList fills; fields
     * must be read in writeToParcel's order: id, multi, name, options, appearsOnSpinner.
     */
    private FilterBrand(Parcel in) {
        id = in.readString();
        multi = in.readByte() != 0;
        name = in.readString();
        in.readList(filterOptions, FilterOption.class.getClassLoader());
        appearsOnSpinner = in.readByte() != 0;
    }

    public static final Parcelable.Creator<FilterBrand> CREATOR = new Parcelable.Creator<FilterBrand>() {
        public final FilterBrand createFromParcel(Parcel in) {
            return new FilterBrand(in);
        }

        public final FilterBrand[] newArray(int size) {
            return new FilterBrand[size];
        }
    };

}

/*
 * Describes one product filter: an id, a name, whether several options can be chosen, a TYPE, and
 * a list of FilterOption entries whose selected flags record which are chosen. initializeFilter is
 * the factory that picks a concrete subclass from the TYPE, copies the data into it and clears
 * every selection. Selection is then changed through setFilterOptions(String) or on the options
 * directly, and it is read back through getFilterOptionsSelected, where appearsOnSpinner skips the
 * first option. Instances are parcelled field by field in a fixed order that the Parcel
 * constructor must read back identically.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A Filter is a component that is translated into a filter in Android with
 * multiple elements.
 */
public class Filter implements Parcelable {

    protected static final String TAG = Filter.class.getSimpleName();

    /**
     * Rebuilds a plain Filter; FilterBrand and FilterCategory declare their own CREATOR with their
     * own parcel layout.
     */
    public static final Parcelable.Creator<Filter> CREATOR = new Parcelable.Creator<Filter>() {
        public final Filter createFromParcel(Parcel in) {
            return new Filter(in);
        }

        public final Filter[] newArray(int size) {
            return new Filter[size];
        }
    };

    /**
     * Default Constructor;
     */
    public Filter(){
        // Defaults give a bare Filter a non-null id, name and type and an empty option list;
        // subclass Parcel constructors and clone methods add into that list, so it must not be
        // null.
        id = "no_id";
        multi = false;
        name = "name";
        type = TYPE.LIST;
        filterOptions = new ArrayList<>();
        mHasVisualInfo = false;
        mDisplayCurrency = false;
    }
    
    /** 
     * Public enum that represents ID of filters
     * */
    public enum ID{
        CATEGORY,
        PRICE,
    }
    
    /**
     * Type of Filters
     *
     */
    public enum TYPE{
        LIST,
        RANGE,
        BOOLEAN,
        INDEXLIST,
    }
    
    /**
     * The ID of the Filter
     */
    @Expose
    protected String id;

    /**
     * Can have multiple elements selected?
     */
    @Expose
    protected Boolean multi ;

    /**
     * The name of the Filter
     */
    @Expose
    protected String name ;

    /**
     * The options of this filter
     */
    @SerializedName("options")
    protected ArrayList<FilterOption> filterOptions;

    /**
     * Set to LIST by the default constructor and overwritten by initializeFilter; FilterBrand and
     * FilterCategory return a fixed type from getType whatever this field holds.
     */
    protected TYPE type;

    /**
     * Filter status
     */
    public Boolean switchState = false ;

    /**
     * When true, the first option is skipped when collecting the selected options.
     */
    protected Boolean appearsOnSpinner = false;

    /**
     * writeToParcel unboxes this, mDisplayCurrency and multi, so none of the three may be null
     * when a Filter is parcelled.
     */
    private Boolean mHasVisualInfo = false;

    private Boolean mDisplayCurrency = false;

    /**
     * Parcelable Constructor
     * @param in
     */
    protected Filter(Parcel in) {
        // Reads in the exact order writeToParcel writes: id, name, multi, type, options,
        // visual-info flag, currency flag; appearsOnSpinner and switchState keep their field
        // defaults of false.
        id = in.readString();
        name = in.readString();
        multi = in.readByte() != 0;
        type = (TYPE) in.readSerializable();
        filterOptions = new ArrayList<>();
        in.readTypedList(filterOptions, FilterOption.CREATOR);
        mHasVisualInfo = in.readByte() != 0;
        mDisplayCurrency = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte) (multi ? 1 : 0));
        dest.writeSerializable(type);
        dest.writeTypedList(filterOptions);
        dest.writeByte((byte) (mHasVisualInfo ? 1 : 0));
        dest.writeByte((byte) (mDisplayCurrency ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * FilterBrand joins the vals of its selected options, and FilterCategory returns the URL of
     * its first selected option.
     */
    public String getFilterString(){
        // Overridden by subclasses
        return "";
    }

    public TYPE getType() {
        return type;
    }
    
    public String getId() {
        return id;
    }

    public void setState(Boolean state){
        this.switchState = state;
    }

    public Boolean getState(){
        return switchState;
    }

    public Boolean isMulti(){
        return multi;
    }

    public String getName(){
        return name;
    }

    public ArrayList<FilterOption> getFilterOptions(){
        return filterOptions;
    }
    
    public void setFilterOptions(ArrayList<FilterOption> options){
        this.filterOptions = options;
    }
    
    public Boolean getAppearsOnSpinner()
    {
        return this.appearsOnSpinner;
    }
    
    public void setAppearsOnSpinner(Boolean value)
    {
        this.appearsOnSpinner = value;
    }

    @Override
    public Object clone(){
        return null;
    }

    public Boolean getHasVisualInfo() {
        return mHasVisualInfo;
    }

    public Boolean getDisplayCurrencyState() {
        return mDisplayCurrency;
    }

    /**
     * LIST and BOOLEAN both map to GenericFilter with that type, INDEXLIST maps to FilterBrand and
     * RANGE to FilterRanged, with GenericFilter(LIST) as the fallback; a null type throws
     * NullPointerException at the switch.
     */
    public static Filter initializeFilter
            (String id, TYPE type,boolean multi,String name,ArrayList<FilterOption> filterOptions,
                    Boolean hasVisualInfo, Boolean listHasCurrency){

        Filter filter;
        switch (type){
            case LIST:
                filter = new GenericFilter(TYPE.LIST);
                break;
            case INDEXLIST:
                filter = new FilterBrand();
                break;
            case RANGE:
                filter = new FilterRanged();
                break;
            case BOOLEAN:
                filter = new GenericFilter(TYPE.BOOLEAN);
                break;
            default:
                filter = new GenericFilter(TYPE.LIST);
        }

        filter.id = id;
        filter.type = type;
        filter.mDisplayCurrency = listHasCurrency;
        filter.multi = multi;
        filter.name = name;
        // The new list holds the same FilterOption objects, so the resetFilterOptions call below
        // also clears selected on the caller's options; a null list throws NullPointerException.
        filter.filterOptions = new ArrayList<>(filterOptions);
        filter.mHasVisualInfo = hasVisualInfo;

        // Every filter starts with nothing selected, whatever flags the given options carried.
        filter.resetFilterOptions();

        return filter;
    }
    
    /**
     * Selects every option whose getName matches one of the names separated by --, ignoring case;
     * for "red--Blue", options named Red and blue become selected. Options that are not named keep
     * their state, and a null string changes nothing.
     */
    public void setFilterOptions(String selectedColours) {
        
        if(selectedColours != null){
            String[] colours = selectedColours.split("--");
            for(FilterOption filterOption: filterOptions){
                for(String colour: colours){
                    if((null != filterOption.getName()) && filterOption.getName().equalsIgnoreCase(colour)){
                        filterOption.setSelected(true);
                    }
                }
               
            }
        }
        
    }

    public ArrayList<FilterOption> getFilterOptionsSelected() {
        ArrayList<FilterOption> optionsSelected = new ArrayList<>();
        // Starts at index 1 when appearsOnSpinner is true, so options [All (selected), A
        // (selected), B] give only [A].
        for (int optionIndex = getFilterOptionsStartPosition();optionIndex < filterOptions.size();optionIndex++){
            FilterOption option = filterOptions.get(optionIndex);
            if(option.isSelected()){
                optionsSelected.add(option);
            }
        }
        return optionsSelected;
    }

    private int getFilterOptionsStartPosition() {
        return appearsOnSpinner ? 1:0;
    }

    /**
     * Clears the selected flag in place on every option, including the first.
     */
    public void resetFilterOptions(){
        for (FilterOption option : filterOptions) {
            option.setSelected(false);
        }
    }
}

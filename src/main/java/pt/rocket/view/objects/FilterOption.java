/*
 * Holds one selectable choice of a Filter: display text (name, label), the val and id used in
 * request strings, visual data (hex colour, image URL), a product count, range bounds, and a
 * mutable selected flag. Gson fills it through the annotated fields, and Filter classes toggle
 * selected. clone and cloneList make independent copies, so one filter's selection can change
 * without affecting another's. It is parcelled field by field, so writeToParcel and the Parcel
 * constructor must keep the same order and types.
 */
package pt.rocket.view.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FilterOption implements Parcelable {

    @Expose
    private String      name;

    @Expose
    private int         id;

    @Expose
    private String      label;

    /**
     * Starts as an empty string so an option built with the no-arg constructor adds "" rather than
     * "null" to joined filter strings; setVal(null) or a parcel holding null can still make it
     * null.
     */
    @Expose
    private String      val            = "";

    @SerializedName("hex_value")
    private String      hexValue;

    @SerializedName ("image_url")
    private String      imageURL;

    @Expose
    private String      url;

    @SerializedName ("products_count")
    private int         productsCount;

    @Expose
    private String      md5;

    /**
     * Starts false; Filter.resetFilterOptions clears it, Filter.setFilterOptions(String) sets it,
     * and it is carried through parcels and clones.
     */
    private boolean     selected;

    /**
     * Filter Range max
     */
    @Expose
    protected long           max;

    /**
     * Filter Range min
     */
    @Expose
    protected long           min;

    /**
     * Filter Range interval
     */
    @Expose
    protected int            interval;
    /**
     * Filter's Parcel constructor passes this to readTypedList to rebuild each option.
     */
    public static final Parcelable.Creator<FilterOption> CREATOR =
            new Parcelable.Creator<FilterOption>() {
                public final FilterOption createFromParcel(Parcel in) {
                    return new FilterOption(in);
                }

                public final FilterOption[] newArray(int size) {
                    return new FilterOption[size];
                }
            };

    /**
     * Reads in the exact order writeToParcel writes: id, name, label, val, hexValue, imageURL,
     * productsCount, md5, url, selected as a byte, min, max, interval; any change must be made on
     * both sides.
     */
    private FilterOption(Parcel in) {
        id = in.readInt();
        name = in.readString();
        label = in.readString();
        val = in.readString();
        hexValue = in.readString();
        imageURL = in.readString();
        productsCount = in.readInt();
        md5 = in.readString();
        url = in.readString();
        selected = in.readByte() != 0;
        min = in.readLong();
        max = in.readLong();
        interval = in.readInt();
    }

    public FilterOption() {
    };

    /**
     * One string serves as name, label and val, so the option matches by that name, shows it and
     * sends it as its value.
     */
    public FilterOption(String name, String hexColour)
    {
        this.name = name;
        this.label = name;
        this.val = name;
        this.hexValue = hexColour;
    }

    /**
     * Widens the long bound to double, so bounds above 2^53 can lose precision.
     */
    public double getMax() {
        return max;
    }

    public double getMin()
    {
        return min;
    }

    public String getName()
    {
        // Falls back to label when name is null or empty; Filter.setFilterOptions(String) compares
        // against this result.
        return TextUtils.isEmpty(name) ? label : name;
    }

    public int getId()
    {
        return id;
    }

    public String getVal()
    {
        return val;
    }

    public String getHexValue()
    {
        return hexValue;
    }

    public String getImageURL()
    {
        return imageURL;
    }

    public int getProductsCount()
    {
        return productsCount;
    }

    public String getMD5()
    {
        return md5;
    }

    public String getURL()
    {
        return url;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public void setHexValue(String hexValue) {
        this.hexValue = hexValue;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setProductsCount(int productsCount) {
        this.productsCount = productsCount;
    }

    /**
     * Private, so clone is its only caller; otherwise id comes from Gson or a parcel.
     */
    private void setId(int id) {
        this.id = id;
    }

    /**
     * Builds a presized list of independent copies in the same order; a null list or null element
     * throws NullPointerException.
     */
    public static ArrayList<FilterOption> cloneList(List<FilterOption> filterOptions) {
        ArrayList<FilterOption> clonedList = new ArrayList<>(filterOptions.size());
        for (FilterOption option : filterOptions) {
            clonedList.add((FilterOption) option.clone());
        }
        return  clonedList;
    }

    @Override
    public Object clone(){
        // Copies every field, including selected and the range bounds, so a clone starts with the
        // same selection but later changes stay separate; every field is a String or a primitive,
        // so this shallow copy is complete.
        FilterOption o = new FilterOption();
        o.setId(id);
        o.setName(name);
        o.setLabel(label);
        o.setVal(val);
        o.setHexValue(hexValue);
        o.setImageURL(imageURL);
        o.setProductsCount(productsCount);
        o.setUrl(url);
        o.setMd5(md5);
        o.setSelected(selected);
        o.min = min;
        o.max = max;
        o.interval = interval;
        return o;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(label);
        dest.writeString(val);
        dest.writeString(hexValue);
        dest.writeString(imageURL);
        dest.writeInt(productsCount);
        dest.writeString(md5);
        dest.writeString(url);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeLong(min);
        dest.writeLong(max);
        dest.writeInt(interval);
    }

    @Override
    public String toString() {
        // Leaves out id, so two options that differ only by id print the same.
        return "FilterOption{" +
                "name='" + name + '\'' +
                ", label='" + label + '\'' +
                ", val='" + val + '\'' +
                ", hexValue='" + hexValue + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", url='" + url + '\'' +
                ", productsCount=" + productsCount +
                ", md5='" + md5 + '\'' +
                ", selected=" + selected +
                ", min=" + min +
                ", max=" + max +
                ", interval=" + interval +
                '}';
    }
}

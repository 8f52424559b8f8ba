package pt.rocket.view.objects;

import com.google.gson.annotations.SerializedName;

/**
 * One product attribute: the label shown and its value (may hold HTML).
 */
public class ProductAttribute {

    @SerializedName("label")
    private String mLabel;
    @SerializedName("value")
    private String mValue;

    public ProductAttribute() {
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}

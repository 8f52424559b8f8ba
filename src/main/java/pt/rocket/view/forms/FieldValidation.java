package pt.rocket.view.forms;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Validation rules of a form field, read by Gson from the field's "rules" object. The wire names
 * are the same as the rules of payment fields (Field.FieldRules). A min or max of 0 means no bound.
 */
public class FieldValidation implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("required")
    public boolean required;

    @SerializedName("required_message")
    public String requiredMessage;

    /**
     * Length bounds of the typed text.
     */
    @SerializedName("min")
    public int min;

    @SerializedName("max")
    public int max;

    /**
     * Regular expression the whole value must match, and the message shown when it does not.
     */
    @SerializedName("match_pattern")
    public String matchPattern;

    @SerializedName("match_message")
    public String matchMessage;
}

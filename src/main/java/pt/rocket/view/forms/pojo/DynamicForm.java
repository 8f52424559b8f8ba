package pt.rocket.view.forms.pojo;

import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.rocket.view.forms.Form;

/**
 * The views FormFactory built for a form: one DynamicFormItem per field, their controls stacked in
 * a vertical layout. save() gives the values the requests send as "form_data", keyed by the
 * field names.
 */
public class DynamicForm {

    private final Form mForm;
    private final ViewGroup mBase;
    private final ArrayList<DynamicFormItem> mControls;

    public DynamicForm(Form form, ViewGroup base, ArrayList<DynamicFormItem> controls) {
        mForm = form;
        mBase = base;
        mControls = controls;
    }

    /**
     * The form the views were built from; null when the factory got none.
     */
    public Form getForm() {
        return mForm;
    }

    public View getContainer() {
        return mBase;
    }

    public ViewGroup getBase() {
        return mBase;
    }

    public ArrayList<DynamicFormItem> getControls() {
        return mControls;
    }

    public DynamicFormItem getItemByKey(String key) {
        for (DynamicFormItem item : mControls) {
            if (key.equals(item.getField().getKey())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sets the values of the items whose field key is in the map.
     */
    public void fillItemsWithValues(HashMap<String, String> values) {
        for (DynamicFormItem item : mControls) {
            if (values.containsKey(item.getField().getKey())) {
                item.setValue(values.get(item.getField().getKey()));
            }
        }
    }

    /**
     * Sets the values of the items whose field name is in the map, e.g. a map made from save().
     */
    public void fillItemsWithValuesByName(HashMap<String, String> values) {
        for (DynamicFormItem item : mControls) {
            if (values.containsKey(item.getField().getName())) {
                item.setValue(values.get(item.getField().getName()));
            }
        }
    }

    /**
     * The submitted values of every field, by field name.
     */
    public ContentValues save() {
        ContentValues values = new ContentValues();
        for (DynamicFormItem item : mControls) {
            item.save(values);
        }
        return values;
    }

    /**
     * True when every field passes its rules; nothing is shown.
     */
    public boolean validate() {
        for (DynamicFormItem item : mControls) {
            if (!item.isValid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates every field and shows the error of each failing one.
     *
     * @return true when all fields are valid
     */
    public boolean setValidationErrors() {
        boolean valid = true;
        for (DynamicFormItem item : mControls) {
            String message = item.getErrorMessage();
            item.setError(message);
            valid &= message == null;
        }
        return valid;
    }

    /**
     * True when every mandatory field has a value.
     */
    public boolean checkRequired() {
        for (DynamicFormItem item : mControls) {
            if (item.getMandatory() && !item.hasValue()) {
                return false;
            }
        }
        return true;
    }

    public void clearFormErrors() {
        for (DynamicFormItem item : mControls) {
            item.setError(null);
        }
    }

    /**
     * Shows server validation messages ("validate" of the response: field key, id or name to a
     * list of messages or one message) on the matching fields.
     */
    public void setFormErrors(HashMap<?, ?> errors) {
        for (Map.Entry<?, ?> entry : errors.entrySet()) {
            String field = String.valueOf(entry.getKey());
            for (DynamicFormItem item : mControls) {
                if (field.equals(item.getField().getKey()) || field.equals(item.getField().getId())
                        || field.equals(item.getField().getName())) {
                    Object message = entry.getValue();
                    item.setError(message instanceof List ? TextUtils.join("\n", (List<?>) message)
                            : String.valueOf(message));
                }
            }
        }
    }

    /**
     * Checks each checkbox whose value is "1" or "true" and clears the others, e.g. after
     * fillItemsWithValues.
     */
    public void setCheckboxesState() {
        for (DynamicFormItem item : mControls) {
            if (item.isCheckBox()) {
                item.applyStoredValue();
            }
        }
    }

    /**
     * Sets every checkbox to the same state and value.
     */
    public void setCheckboxesState(boolean checked, int value) {
        for (DynamicFormItem item : mControls) {
            if (item.isCheckBox()) {
                item.setStoredValue(String.valueOf(value));
                item.setChecked(checked);
            }
        }
    }

    /**
     * Sets the address checkboxes: the default selling one (key containing "selling") to selling,
     * the other (default shipping/billing) ones to defaults.
     */
    public void setCheckboxesValues(boolean defaults, boolean selling) {
        for (DynamicFormItem item : mControls) {
            if (item.isCheckBox()) {
                String key = item.getField().getKey();
                item.setChecked(key != null && key.contains("selling") ? selling : defaults);
            }
        }
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        for (DynamicFormItem item : mControls) {
            item.setOnFocusChangeListener(listener);
        }
    }
}

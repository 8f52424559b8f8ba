package pt.rocket.view.forms.pojo;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import pt.rocket.view.R;
import pt.rocket.view.components.CustomSpinner;
import pt.rocket.view.forms.FieldValidation;
import pt.rocket.view.forms.FormField;
import pt.rocket.view.objects.GenericObject;
import pt.rocket.view.utils.InputType;

/**
 * The views of one form field, its validation against the field's rules and the values it
 * submits. The control is a vertical layout holding the input and, last, an error text:
 * <ul>
 * <li>text-like types: an EditText hinted with the label;</li>
 * <li>checkBox: a CheckBox, submitting "1" or "0";</li>
 * <li>radioGroup: a RadioGroup of the dataset, submitting the checked key;</li>
 * <li>checkBoxList: a column of rows [SwitchCompat, label] of the dataset, submitting each checked
 * key as name[i];</li>
 * <li>list: a CustomSpinner (R.id.form_spinner_value) under a clickable overlay
 * (R.id.form_spinner_view, gone until a screen shows it) that screens use to open a picker;</li>
 * <li>key "dial_code": nested RelativeLayouts holding the code EditText (R.id.form_dial_code_value)
 * and, once attached, the phone field next to it;</li>
 * <li>hide, meta, unknown: no view; the server value is submitted.</li>
 * </ul>
 */
public class DynamicFormItem {

    private final FormField mField;
    private final LinearLayout mControl;
    private final TextView mErrorView;
    /**
     * EditText, CheckBox, Spinner, RadioGroup or the column of switch rows; null when not shown.
     */
    private View mInput;
    private boolean mMandatory;
    /**
     * Last value given through setValue (initially the server value).
     */
    private String mValue;
    private DynamicFormItem mPhoneItem;

    public DynamicFormItem(Context context, FormField field) {
        mField = field;
        FieldValidation rules = field.getValidation();
        mMandatory = rules != null && rules.required;
        mControl = new LinearLayout(context);
        mControl.setOrientation(LinearLayout.VERTICAL);
        if ("dial_code".equals(field.getKey())) {
            createDialCode(context);
        } else {
            createInput(context);
        }
        mErrorView = new TextView(context);
        mErrorView.setTextColor(Color.RED);
        mErrorView.setVisibility(View.GONE);
        mControl.addView(mErrorView);
        setValue(field.getValue());
    }

    private void createInput(Context context) {
        InputType type = mField.getInputType() == null ? InputType.unknown : mField.getInputType();
        switch (type) {
        case hide:
        case meta:
        case unknown:
            return;
        case checkBox:
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(mField.getLabel());
            mInput = checkBox;
            break;
        case radioGroup:
            RadioGroup group = new RadioGroup(context);
            for (Map.Entry<String, String> option : mField.getDataSet().entrySet()) {
                RadioButton button = new RadioButton(context);
                button.setId(View.generateViewId());
                button.setTag(option.getKey());
                button.setText(option.getValue());
                group.addView(button);
            }
            mInput = group;
            break;
        case checkBoxList:
            // DialogGenericFragment filters these rows by label: it walks first children down to
            // the first SwitchCompat and reads each row's second child.
            LinearLayout rows = new LinearLayout(context);
            rows.setOrientation(LinearLayout.VERTICAL);
            for (Map.Entry<String, String> option : mField.getDataSet().entrySet()) {
                LinearLayout row = new LinearLayout(context);
                SwitchCompat switchView = new SwitchCompat(context);
                switchView.setTag(option.getKey());
                TextView label = new TextView(context);
                label.setText(option.getValue());
                row.addView(switchView);
                row.addView(label);
                rows.addView(row);
            }
            mInput = rows;
            break;
        case list:
            RelativeLayout frame = new RelativeLayout(context);
            CustomSpinner spinner = new CustomSpinner(context, null);
            spinner.setId(R.id.form_spinner_value);
            spinner.setPrompt(mField.getLabel());
            spinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                    new ArrayList<>(mField.getDataSet().values())));
            frame.addView(spinner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View overlay = new View(context);
            overlay.setId(R.id.form_spinner_view);
            overlay.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.form_spinner_value);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.form_spinner_value);
            frame.addView(overlay, params);
            mControl.addView(frame);
            mInput = spinner;
            return;
        default:
            EditText editText = new EditText(context);
            editText.setHint(mField.getLabel());
            editText.setInputType(textInputType(type));
            mInput = editText;
            break;
        }
        mControl.addView(mInput);
    }

    private static int textInputType(InputType type) {
        switch (type) {
        case number:
            return android.text.InputType.TYPE_CLASS_NUMBER;
        case password:
            return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD;
        case email:
            return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        case date:
            return android.text.InputType.TYPE_CLASS_DATETIME | android.text.InputType.TYPE_DATETIME_VARIATION_DATE;
        case textarea:
            return android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        default:
            return android.text.InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * control > RelativeLayout > RelativeLayout > code EditText; CreateProductShippingFragment
     * relies on this nesting.
     */
    private void createDialCode(Context context) {
        RelativeLayout outer = new RelativeLayout(context);
        RelativeLayout inner = new RelativeLayout(context);
        EditText code = new EditText(context);
        code.setId(R.id.form_dial_code_value);
        code.setHint(mField.getLabel());
        code.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        inner.addView(code, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outer.addView(inner, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mControl.addView(outer);
        mInput = code;
    }

    /**
     * Places the phone field's control next to the dial code, so both are entered (and moved by
     * screens) together; validate() then covers the phone too.
     */
    public void setPhoneItem(DynamicFormItem phone) {
        mPhoneItem = phone;
        RelativeLayout inner = (RelativeLayout) ((ViewGroup) mControl.getChildAt(0)).getChildAt(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, R.id.form_dial_code_value);
        inner.addView(phone.getControl(), params);
    }

    public View getControl() {
        return mControl;
    }

    FormField getField() {
        return mField;
    }

    /**
     * Whether the field has a view to show.
     */
    public boolean isShown() {
        return mInput != null;
    }

    public Map<String, String> getDataSet() {
        return mField.getDataSet();
    }

    public boolean getMandatory() {
        return mMandatory;
    }

    public void setMandatory(boolean mandatory) {
        mMandatory = mandatory;
    }

    /**
     * Shows the value in the input: the text, checked for "1"/"true", or the option with that key.
     */
    public void setValue(String value) {
        mValue = value == null ? "" : value;
        if (mInput instanceof EditText) {
            ((EditText) mInput).setText(mValue);
        } else if (mInput instanceof CheckBox) {
            setChecked(isTrue(mValue));
        } else if (mInput instanceof Spinner) {
            int position = new ArrayList<>(mField.getDataSet().keySet()).indexOf(mValue);
            if (position >= 0) {
                ((Spinner) mInput).setSelection(position);
            }
        } else if (mInput != null) {
            View option = mInput.findViewWithTag(mValue);
            if (option instanceof CompoundButton) {
                ((CompoundButton) option).setChecked(true);
            }
        }
    }

    /**
     * The value the input holds now. A spinner whose adapter a screen replaced gives the id of the
     * selected GenericObject.
     */
    String getValue() {
        if (mInput instanceof EditText) {
            return ((EditText) mInput).getText().toString();
        } else if (mInput instanceof CheckBox) {
            return ((CheckBox) mInput).isChecked() ? "1" : "0";
        } else if (mInput instanceof Spinner) {
            Spinner spinner = (Spinner) mInput;
            Object selected = spinner.getSelectedItem();
            if (selected instanceof GenericObject) {
                String id = ((GenericObject) selected).getId();
                return id == null ? "" : id;
            }
            ArrayList<String> keys = new ArrayList<>(mField.getDataSet().keySet());
            int position = spinner.getSelectedItemPosition();
            return position >= 0 && position < keys.size() ? keys.get(position) : mValue;
        } else if (mInput != null) {
            return TextUtils.join(",", getCheckedKeys());
        }
        return mValue;
    }

    /**
     * Keys of the checked options of a radio group or switch list.
     */
    private ArrayList<String> getCheckedKeys() {
        ArrayList<String> keys = new ArrayList<>();
        collectChecked((ViewGroup) mInput, keys);
        return keys;
    }

    private static void collectChecked(ViewGroup group, ArrayList<String> keys) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CompoundButton) {
                if (((CompoundButton) child).isChecked()) {
                    keys.add((String) child.getTag());
                }
            } else if (child instanceof ViewGroup) {
                collectChecked((ViewGroup) child, keys);
            }
        }
    }

    /**
     * Puts the submitted value under the field name; a switch list puts each checked key under
     * name[0], name[1], ... Fields without a name submit nothing.
     */
    void save(ContentValues values) {
        String name = mField.getName();
        if (name == null) {
            return;
        }
        if (mInput instanceof LinearLayout && !(mInput instanceof RadioGroup)) {
            ArrayList<String> keys = getCheckedKeys();
            for (int i = 0; i < keys.size(); i++) {
                values.put(name + "[" + i + "]", keys.get(i));
            }
        } else {
            values.put(name, getValue());
        }
    }

    boolean hasValue() {
        if (mInput instanceof CheckBox) {
            return ((CheckBox) mInput).isChecked();
        }
        return !TextUtils.isEmpty(getValue());
    }

    /**
     * Checks the value against the field's rules: required (while mandatory), then for typed text
     * the min/max length and the match pattern.
     */
    boolean isValid() {
        if (!hasValue()) {
            return !mMandatory;
        }
        FieldValidation rules = mField.getValidation();
        if (rules != null && mInput instanceof EditText) {
            String value = getValue();
            return !((rules.min > 0 && value.length() < rules.min) || (rules.max > 0 && value.length() > rules.max)
                    || (rules.matchPattern != null && !value.matches(rules.matchPattern)));
        }
        return true;
    }

    /**
     * @return the message of the failed rule, or null when the value is valid
     */
    String getErrorMessage() {
        if (isValid()) {
            return null;
        }
        FieldValidation rules = mField.getValidation();
        return message(rules == null ? null : hasValue() ? rules.matchMessage : rules.requiredMessage);
    }

    private String message(String text) {
        return text != null ? text : mControl.getContext().getString(R.string.STRING_FILL_MANDATORY);
    }

    /**
     * True when the value (and the attached phone, for the dial code) passes the rules.
     */
    public boolean validate() {
        return isValid() && (mPhoneItem == null || mPhoneItem.validate());
    }

    /**
     * Shows the message under the input, or hides it for null.
     */
    public void setError(String message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    boolean isCheckBox() {
        return mInput instanceof CheckBox;
    }

    void setChecked(boolean checked) {
        ((CheckBox) mInput).setChecked(checked);
    }

    /**
     * Checks or clears a checkbox after its stored value, as setValue left it.
     */
    void applyStoredValue() {
        setChecked(isTrue(mValue));
    }

    void setStoredValue(String value) {
        mValue = value;
    }

    void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        if (mInput != null) {
            mInput.setOnFocusChangeListener(listener);
        }
    }

    static boolean isTrue(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}

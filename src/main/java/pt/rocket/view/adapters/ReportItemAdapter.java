/*
 * Lists product report reasons from a string array as radio options, and the last option is a
 * free-text choice with an EditText. setSelectedOption stores the chosen position in selectedIndex
 * and redraws the list. getView then checks only the matching radio button, and it shows the
 * EditText with the soft keyboard only while the last option is selected. A TextWatcher copies
 * typed text into editTextString, and getItem returns that text for the last position.
 */
package pt.rocket.view.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import pt.rocket.view.R;

public class ReportItemAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Holds the last row's edit text as last bound. It stays null until that row has been drawn,
     * and both getItem and the visibility handling in getView test it.
     */
    private EditText editText;
    private final InputMethodManager inputMethodManager;

    /**
     * Caches a row's child views in its tag. itemEditText is set only for the last row's layout.
     */
    private static class Item {
        public TextView itemText;
        public RadioButton itemRadioButton;
        public EditText itemEditText;
        public RadioGroup itemRadioGroup;
    }

    private ArrayList<String> items;

    /**
     * Holds the text typed into the last option. It is reset to empty whenever the last row is
     * newly inflated.
     */
    private String editTextString = "";

    /**
     * A value of -1 means no option is selected, so no radio button gets checked.
     */
    private int selectedIndex = -1;

    public ReportItemAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        setupItems();
    }

    private void setupItems() {
        items = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.STRING_PRODUCT_REPORT_OPTIONS)));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        String item = items.get(position);
        // For the last position, once its edit text exists, the typed text replaces the label, so
        // an empty entry returns an empty string.
        if (position == items.size() - 1 && editText != null) {
            item = editTextString;
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setSelectedOption(int position) {
        selectedIndex = position;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Two view types keep the last row's layout, which has the EditText, apart from the plain
        // option layout. A recycled view therefore always matches the layout of the position it is
        // given.
        int type = 0;
        if (position == items.size() - 1) {
            type = 1;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row;
        Item item;

        if (convertView == null) {
            if (position == items.size() - 1) {
                row = inflater.inflate(R.layout.product_report_list_item_last, parent, false);
            } else {
                row = inflater.inflate(R.layout.product_report_list_item, parent, false);
            }
            item = new Item();
            item.itemText = (TextView) row.findViewById(R.id.product_report_option_text);
            item.itemRadioGroup = (RadioGroup) row.findViewById(R.id.product_report_option_button_container);
            item.itemRadioButton = (RadioButton) row.findViewById(R.id.product_report_option_button);

            if (position == items.size() - 1) {
                item.itemEditText = (EditText) row.findViewById(R.id.product_report_option_edit_text);

                // Typed text starts empty for a newly inflated last row. The watcher is attached
                // once per inflated view, so recycling never stacks listeners.
                editTextString = "";
                item.itemEditText.addTextChangedListener(textWatcher);
            }
            row.setTag(item);
        } else {
            row = convertView;
            item = (Item) convertView.getTag();
        }

        if (position == items.size() - 1) {
            editText = item.itemEditText;
        }

        String itemDescription = items.get(position);
        if (itemDescription != null) {
            item.itemText.setText(itemDescription);
        }
        // The group is cleared first because a recycled row keeps the checked state of the
        // position it showed before.
        item.itemRadioGroup.clearCheck();
        if (-1 != selectedIndex) {
            if (selectedIndex == position) {
                item.itemRadioButton.setChecked(true);
            }
        }
        // This runs whenever any row is bound, not just the last one. The edit text's visibility,
        // focus and keyboard state are re-applied from selectedIndex on every redraw.
        if (editText != null) {
            if (selectedIndex == (items.size() - 1)) {
                editText.setVisibility(View.VISIBLE);
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                inputMethodManager.showSoftInput(editText, 0);
            } else {
                editText.setVisibility(View.GONE);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(false);
                editText.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
        return row;
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change is copied so getItem can return the current text without reading the
            // view.
            editTextString = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // nothing
        }
    };

}

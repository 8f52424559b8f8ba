package pt.rocket.view.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

import pt.rocket.view.R;
import pt.rocket.view.objects.CancelReason;
import pt.rocket.view.objects.GenericObject;

/**
 * The cancellation reasons as single-choice rows. A reason that carries a form gets a text field
 * under its row while its form is shown; that text is the custom response. Rows are built in code.
 */
public class CancelReasonsAdapter extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<GenericObject> mReasons;
    private int mSelectedPosition;
    private int mFormPosition = -1;
    private String mCustomResponse;
    private boolean mFormError = false;

    /**
     * @param selectedPosition the reason chosen before, or -1
     * @param customResponse the text given before for that reason's form
     */
    public CancelReasonsAdapter(Context context, ArrayList<GenericObject> reasons, int selectedPosition, String customResponse) {
        mContext = context;
        mReasons = reasons;
        mSelectedPosition = selectedPosition;
        mCustomResponse = customResponse != null ? customResponse : "";
        if (selectedPosition >= 0 && selectedPosition < reasons.size() && hasForm(selectedPosition)) {
            mFormPosition = selectedPosition;
        }
    }

    private boolean hasForm(int position) {
        return ((CancelReason) mReasons.get(position)).getForm() != null;
    }

    @Override
    public int getCount() {
        return mReasons.size();
    }

    @Override
    public Object getItem(int position) {
        return mReasons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Selects the reason; tapping the selected reason again unselects it.
     *
     * @return true when the reason is now selected
     */
    public boolean setSelected(int position) {
        if (position == mSelectedPosition) {
            mSelectedPosition = -1;
            return false;
        }
        mSelectedPosition = position;
        return true;
    }

    public void showForm(int position) {
        mFormPosition = position;
        mFormError = false;
    }

    /**
     * Hides the form and forgets its text and error.
     */
    public void initializeFormState() {
        mFormPosition = -1;
        mCustomResponse = "";
        mFormError = false;
    }

    /**
     * Marks the shown form as missing its text.
     */
    public void validateForm() {
        mFormError = mCustomResponse.trim().isEmpty();
        notifyDataSetChanged();
    }

    /**
     * The text typed for the reason at position; "" for a reason without a form.
     */
    public String getCustomResponse(int position) {
        if (position < 0 || position >= mReasons.size() || !hasForm(position)) {
            return "";
        }
        return mCustomResponse;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(mContext);
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);

        RadioButton radio = new RadioButton(mContext);
        radio.setText(mReasons.get(position).getName());
        radio.setChecked(position == mSelectedPosition);
        // the row takes the click
        radio.setClickable(false);
        radio.setFocusable(false);
        row.addView(radio);

        if (position == mFormPosition) {
            EditText form = new EditText(mContext);
            form.setText(mCustomResponse);
            if (mFormError) {
                form.setError(mContext.getString(R.string.STRING_FILL_MANDATORY));
            }
            form.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    mCustomResponse = s.toString();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            row.addView(form);
        }
        return row;
    }
}

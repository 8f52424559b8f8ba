package pt.rocket.view.utils.datetimepicker.date;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date picker dialog, shown as a fragment. The callback is not kept when the fragment is
 * recreated, so a recreated dialog closes itself instead of dropping the picked date.
 * Months are 0-based, as in Calendar.
 */
public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {

    private static final String KEY_YEAR = "year";
    private static final String KEY_MONTH = "month";
    private static final String KEY_DAY = "day";
    private static final String KEY_MIN_YEAR = "min_year";
    private static final String KEY_MAX_YEAR = "max_year";

    private OnDateSetListener mCallBack;

    /**
     * Receives the picked date when the user confirms it.
     */
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        Bundle args = new Bundle();
        args.putInt(KEY_YEAR, year);
        args.putInt(KEY_MONTH, monthOfYear);
        args.putInt(KEY_DAY, dayOfMonth);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Only dates from 1 January of the first year to 31 December of the last can be picked.
     */
    public void setYearRange(int minYear, int maxYear) {
        getArguments().putInt(KEY_MIN_YEAR, minYear);
        getArguments().putInt(KEY_MAX_YEAR, maxYear);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mCallBack == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this,
                args.getInt(KEY_YEAR), args.getInt(KEY_MONTH), args.getInt(KEY_DAY));
        if (args.containsKey(KEY_MIN_YEAR)) {
            DatePicker picker = dialog.getDatePicker();
            picker.setMinDate(new GregorianCalendar(args.getInt(KEY_MIN_YEAR), Calendar.JANUARY, 1).getTimeInMillis());
            picker.setMaxDate(new GregorianCalendar(args.getInt(KEY_MAX_YEAR), Calendar.DECEMBER, 31).getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (mCallBack != null) {
            mCallBack.onDateSet(this, year, monthOfYear, dayOfMonth);
        }
    }
}

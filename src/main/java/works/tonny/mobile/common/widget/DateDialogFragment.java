package works.tonny.mobile.common.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

/**
 * Date picker dialog (platform fragment) that opens on the date given by setDate, today by default,
 * and reports the choice to its listener. The month is 0-based as in Calendar.
 */
public class DateDialogFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener listener;
    private int year;
    private int month;
    private int day;

    /**
     * The platform recreates the fragment through this public no-argument constructor; the fields
     * are not saved, so a recreated dialog opens on today without a listener.
     */
    public DateDialogFragment() {
        Calendar calendar = Calendar.getInstance();
        setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        this.listener = listener;
    }

    /**
     * month is 0-based: March is 2.
     */
    public void setDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With a null listener the chosen date is reported to no one.
        return new DatePickerDialog(getActivity(), listener, year, month, day);
    }
}

/*
 * Shows a calendar-style date picker opened on today and forwards the chosen date to a registered
 * DatePickerListener, with the month converted to 1–12. The caller must register the listener with
 * setDatePickerListener before the user picks a date.
 */
package abs.ra.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.time.LocalDate;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DatePickerListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // DatePickerDialog expects a zero-based month, so LocalDate's month is reduced by one; for
        // example, March is 3 in LocalDate and 2 for the picker.
        LocalDate localDate = LocalDate.now(); // Current date.

        // Instantiate a new DatePickerDialog instance and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), DatePickerFragment.this,
                localDate.getYear(), localDate.getMonthValue() - 1, localDate.getDayOfMonth());

        // Shows the calendar view and hides the spinners, so the user picks from a month grid.
        datePickerDialog.getDatePicker().setCalendarViewShown(true);
        datePickerDialog.getDatePicker().setSpinnersShown(false);

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // Picker months are zero-based; the listener gets 1-12
        listener.onDateChanged(year, month + 1, day);
    }

    /**
     * The listener is a plain field, not saved with the fragment state, so it must be set again
     * after recreation; onDateSet calls it without a null check.
     */
    public void setDatePickerListener(DatePickerListener l) {
        listener = l;
    }

    public interface DatePickerListener {
        void onDateChanged(int year, int month, int day);
    }
}

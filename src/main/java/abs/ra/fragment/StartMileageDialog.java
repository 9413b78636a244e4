/*
 * Collects the start mileage for the current route and lets the user move the route's driving
 * date. When the dialog is built it loads the current route and that route's first transaction of
 * type 100. It prefills the mileage from that transaction or from the server value passed in the
 * arguments, and fixes the start time. Picking a date writes the new driving date to the route
 * and, if the transaction exists, to it as well. OK stores the mileage through the transaction
 * manager and reports it to the host activity, which must implement StartMileageDialogListener.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.DecimalsFormat;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Dialog used for Start Mileage
 */
public class StartMileageDialog extends DialogFragment {

    private TextView txtDrivingDate;
    private EditText txtStartMileage;
    private RouteDTO routeDTO;
    /**
     * Taken from the stored transaction if it has a date, otherwise the time the dialog was built.
     * OK reuses this value unchanged, so the saved time does not depend on how long the dialog
     * stays open.
     */
    private LocalDateTime startTime;
    private Activity routeActivity;
    /**
     * Read from the fragment arguments and used as the prefill when no stored transaction has a
     * positive mileage.
     */
    private double originalStartMileageFromServer;

    public interface StartMileageDialogListener {
        void onOKStartMileage(double startMileageValue, LocalDateTime dateTime);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments must be non-null here because it is read without a check; a missing key
        // yields 0.0.
        this.originalStartMileageFromServer = getArguments().getDouble("originalStartMileageFromServer");
        this.routeActivity = requireActivity();
        // A route must exist for the current route ID, because initViewsAndData dereferences it
        // straight away.
        this.routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_startmileage, null);
        initViewsAndData(view);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View view){
        // Looks up this route's first transaction of type 100; onDatePicked repeats the same
        // lookup to write the chosen date.
        TransactionDTO transactionDTO = DatabaseHelper
                .getInstance()
                .getTransactionDBManager()
                .getFirstRouteTransactionByType(routeDTO.getId(), 100);

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(routeDTO.getRouteDescription());
        txtStartMileage = view.findViewById(R.id.editStartMileage);
        txtStartMileage.setFilters( new InputFilter[] { new DecimalDigitsInputFilter(9, 1) } );

        //check if it exist a transaction for start mileage. If it is, load that value
        if (transactionDTO != null && transactionDTO.getDouble1() > 0) {
            txtStartMileage.setText(String.valueOf(transactionDTO.getDouble1()));
        } else {
            //if it's not, load the start mileage value from server and select it
            txtStartMileage.setText(String.valueOf(originalStartMileageFromServer));
            // A stored mileage of 0 or less counts as absent. For example, double1 = 0 with a
            // server value of 1250.5 shows 1250.5, and select-all on focus lets typing replace it
            // at once.
            txtStartMileage.setSelectAllOnFocus(true);
        }

        //format the mileage decimals while typing
        DecimalsFormat decimalsFormat = new DecimalsFormat();
        txtStartMileage.addTextChangedListener(decimalsFormat);

        if(transactionDTO != null) {
            // The conversion result is checked below, so a stored date that converts to null also
            // falls back to the current time.
            startTime = ABSDateUtils.fromLongToLocalDateTime(transactionDTO.getLongDate1());
        }
        if(startTime == null){
            startTime = ABSDateUtils.getLocalDateTime();
        }

        //show start time
        final String startTimeHourFormat = ABSDateUtils.formatCurrentTimeUsingDeviceSettings(routeActivity, startTime);
        TextView txtCurrentDate = view.findViewById(R.id.time);
        txtCurrentDate.setText(startTimeHourFormat);

        //DrivingDate
        txtDrivingDate = view.findViewById(R.id.txtDrivingDateValue);
        TextView txtDrivingDateLabel = view.findViewById(R.id.txtDrivingDate);

        //set start mileage date as Route driving date (which at this point may be equal to original driving date)
        txtDrivingDate.setText(ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()))
                + " "
                + ABSDateUtils.formatDateUsingDeviceSettings(routeActivity, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false));

        //check if the driving date changed and set color accordingly
        if (ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).compareTo(ABSDateUtils.fromLongToLocalDate(routeDTO.getOriginalDrivingDate())) != 0) {
            // The two stored longs are compared only after conversion to LocalDate, so red marks a
            // route whose driving date differs from its original by at least a calendar day.
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorRed));
        } else {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorGrey));
        }

        //BUTTONS
        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(v -> btnOKOnClickListener());
        Button btnCloseDialog = view.findViewById(R.id.btnClose);
        btnCloseDialog.setOnClickListener(v -> btnCloseOnClickListener());

        //select driving date button
        final ImageButton btnSelectRouteDate = view.findViewById(R.id.btnSelectRouteDateDialog);

        //check if calendar is allowed at Start Mileage level
        ConfigurationDTO selectddatecfg = RouteAssistantApp.getConfigurationObject("PDASELECTDRIVINGDATE");
        if (selectddatecfg != null) {
            // Any value other than a case-insensitive "true" hides the picker button and both
            // driving-date labels; with no configuration entry at all, they stay visible.
            boolean allowSelectDrivingDate = Boolean.parseBoolean(selectddatecfg.getPropertyValue());

            if (!allowSelectDrivingDate) {
                btnSelectRouteDate.setVisibility(View.GONE);
                txtDrivingDate.setVisibility(View.GONE);
                txtDrivingDateLabel.setVisibility(View.GONE);

            }

        }

        final DatePickerFragment datePickerFragment = new DatePickerFragment();
        // The picked date goes to onDatePicked, which saves it at once instead of waiting for OK.
        datePickerFragment.setDatePickerListener((year, monthOfYear, dayOfMonth) -> onDatePicked(year, monthOfYear, dayOfMonth));

        //action when calendar button is pressed
        btnSelectRouteDate.setOnClickListener(v -> datePickerFragment.show(requireActivity().getSupportFragmentManager(), "datePicker"));
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Action to perform when OKStartMileage button is pressed
     */
    private void btnOKOnClickListener() {
        // The host activity is cast to StartMileageDialogListener below, so hosting this dialog in
        // any other activity throws ClassCastException when OK is pressed.
        String strStartMileage = txtStartMileage.getText().toString().trim();
        //send data to the activity calling this dialog
        StartMileageDialogListener activityCallingTheDialog = (StartMileageDialogListener) routeActivity;

        // Empty or incomplete input counts as zero
        double startMileage;
        // Partial entries such as "-" or "." would make parseDouble throw, so they are saved as 0
        // in the same way as an empty field.
        if (strStartMileage.isEmpty() || "-".equals(strStartMileage) || ".".equals(strStartMileage)) {
            startMileage = 0;
        } else {
            startMileage = Double.parseDouble(strStartMileage);
        }

        // The transaction is written before the host is notified.
        saveRouteStartTransaction(startMileage, startTime);

        activityCallingTheDialog.onOKStartMileage(startMileage, startTime);

        //keep the dialog shown when trucks are active on RA
        boolean isActiveTrucksOnRA = RouteAssistantApp.getBooleanConfigurationValue("ACTIVETRUCKSONRA");
        // When ACTIVETRUCKSONRA is true the dialog stays open after OK, so the user can save
        // again; it then closes only through the close button.
        if (!isActiveTrucksOnRA) {
            btnCloseOnClickListener();
        }
    }

    public void btnCloseOnClickListener() {
        txtStartMileage.setEnabled(false);
        txtStartMileage.setEnabled(true);
        dismiss();
    }

    private void onDatePicked(int year, int month, int day) {
        // LocalDate.of expects months 1 to 12, so the picker listener must deliver 1-based months;
        // a 0-based January would throw.
        LocalDate localDate = LocalDate.of(year, month, day);
        //check if it is driving date different than original driving date of the route and set textcolor accordingly
        if (localDate.compareTo(ABSDateUtils.fromLongToLocalDate(routeDTO.getOriginalDrivingDate())) != 0) {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorRed));
        } else {
            txtDrivingDate.setTextColor(Utils.getColor(R.color.textColorGrey));
        }

        //store the selected driving date
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager()
                .getFirstRouteTransactionByType(routeDTO.getId(), 100);
        if (transactionDTO != null) {
            // The date is written to the transaction only if one already exists; without it, only
            // the route record changes.
            transactionDTO.setLongDate2(ABSDateUtils.fromLocalDateToLong(localDate));
            DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
        }

        //update the route in database with the new selected driving date
        routeDTO.setDrivingDate(ABSDateUtils.fromLocalDateToLong(localDate));
        txtDrivingDate.setText(ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()))
                + " "
                + ABSDateUtils.formatDateUsingDeviceSettings(routeActivity, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false));
        DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);
    }

    /**
     * Save new start mileage value
     */
    public final void saveRouteStartTransaction(double lastMileage, LocalDateTime dateTime) {
        // Does nothing when no route was loaded.
        if (routeDTO != null) {
            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdateRouteStartTransactionForMileage(routeDTO, lastMileage, dateTime);
        }
    }
}

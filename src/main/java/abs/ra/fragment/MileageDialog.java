/*
 * Lets the driver enter the route's end odometer reading, shows the distance driven since the
 * start reading, and saves the end reading as a route transaction. onCreateDialog loads the
 * current route, the type 100 transaction that supplies the start reading and the type 101
 * transaction that holds any saved end reading. initViewsAndData then fills the views, and
 * initListeners keeps the total in step with typing. On OK, btnOKClickListener validates the
 * reading and asks for confirmation when the distance exceeds MILEAGE_THRESHOLD. processEndMileage
 * then stores the reading through saveRouteEndTransaction and reports it to the host activity,
 * which must implement MileageDialogListener.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.DecimalsFormat;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class MileageDialog extends DialogFragment {

    private Activity routeActivity;
    private RouteDTO routeDTO;
    private EditText editEndMileage;
    /**
     * Start reading taken from the type 100 transaction's double1; every comparison and
     * subtraction in the dialog uses it.
     */
    private Double startMileage;
    private Double totalMileage;
    /**
     * Time written onto the saved end transaction; it is fixed when the dialog is built, so a
     * later OK press still saves this value, not the time of the press.
     */
    private LocalDateTime endTime;
    private TextView totalMileagetv;
    private TransactionDTO transactionStartDTO;
    /**
     * A difference strictly greater than 500 needs confirmation, so a difference of exactly 500 is
     * saved directly.
     */
    public static final int MILEAGE_THRESHOLD = 500;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        routeActivity = requireActivity();
        routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_mileage, null);
        // The end transaction may be null when no end reading has been saved yet, but the start
        // transaction must exist, because initViewsAndData reads it without a null check.
        TransactionDTO transactionEnd = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 101);
        transactionStartDTO = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 100);
        initViewsAndData(view, transactionEnd);
        initListeners();

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        // Together these keep the dialog open on back presses and outside taps, so it closes only
        // through its own buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View view, TransactionDTO transactionEnd) {

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(routeDTO.getRouteDescription());
        TextView startMileagetv = view.findViewById(R.id.startMileage);
        startMileage = transactionStartDTO.getDouble1();
        startMileagetv.setText(String.format("%.1f", transactionStartDTO.getDouble1()));
        editEndMileage = view.findViewById(R.id.editEndMileage);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new DecimalDigitsInputFilter(9, 1);
        editEndMileage.setFilters(FilterArray);
        // Only a positive stored reading is prefilled; otherwise the field starts empty for the
        // user to type into.
        if (transactionEnd != null && transactionEnd.getDouble1() > 0) {
            editEndMileage.setText(String.valueOf(transactionEnd.getDouble1()));
        } else {
            editEndMileage.setText("");
        }
        DecimalsFormat decimalsFormatter = new DecimalsFormat();
        editEndMileage.addTextChangedListener(decimalsFormatter);
        totalMileage = (double) 0;
        // A total is computed only when the stored end reading exceeds the start.
        // BigDecimal.valueOf works from each double's shortest decimal string, so 0.3 minus 0.1
        // gives 0.2 rather than the plain double result 0.19999999999999998.
        if (transactionEnd != null && transactionEnd.getDouble1() > startMileage) {
            totalMileage = BigDecimal.valueOf(transactionEnd.getDouble1()).subtract(BigDecimal.valueOf(startMileage)).doubleValue();
        }
        totalMileagetv = view.findViewById(R.id.totalMileage);
        // A positive total is shown to one decimal, so 12.25 displays as "12.3"; anything else
        // displays as "0.0" through String.valueOf.
        totalMileagetv.setText(totalMileage > 0 ? String.format("%.1f", totalMileage) : String.valueOf(totalMileage));

        // Reuses the stored end time when there is one, and falls back to the current time when
        // there is no end transaction or its date converts to null.
        if (transactionEnd != null) {
            endTime = ABSDateUtils.fromLongToLocalDateTime(transactionEnd.getLongDate1());
        }
        if (endTime == null) {
            endTime = ABSDateUtils.getLocalDateTime();
        }
        String hoursAndMinutes = ABSDateUtils.formatHoursMintuesSeconds(endTime);
        TextView timeText = view.findViewById(R.id.time);
        timeText.setText(hoursAndMinutes);
        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener((v) -> btnOKClickListener());
        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener((v) -> btnCloseClickListener());
    }

    /**
     * Also runs as the last step of processEndMileage; on its own it dismisses without saving
     * anything.
     */
    private void btnCloseClickListener() {
        editEndMileage.setEnabled(false);
        editEndMileage.setEnabled(true);
        dismiss();
    }

    private void btnOKClickListener() {
        String endMStr = editEndMileage.getText().toString();
        // An empty field, or a lone "-" or ".", would make parseDouble throw, so these become "0",
        // which is then rejected against any non-negative start reading.
        if (endMStr.isEmpty() || "-".equals(endMStr) || ".".equals(endMStr)) {
            endMStr = "0";
        }
        double endM = Double.parseDouble(endMStr);
        // Example: with start 1000.0, an end of 1600.0 gives 600, which is above 500, so a
        // confirmation appears; 1400.0 saves directly; 1000.0 or lower shows the error and leaves
        // this dialog open.
        if (endM > startMileage) {
            if (endM - startMileage > MILEAGE_THRESHOLD) {
                showBiggerMileageMessage(endM);
            } else {
                processEndMileage(endM);
            }
        } else {
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(routeActivity);
            alertDialogBuilder.setMessage(routeActivity.getString(R.string.endMileAgeShouldBeMore));
            alertDialogBuilder.setTitle(routeActivity.getString(R.string.titleError));
            alertDialogBuilder.setPositiveButton(routeActivity.getString(R.string.yes), null);
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.create().show();
        }
    }

    /**
     * Saves first, then notifies the host, then dismisses. The cast throws ClassCastException if
     * the hosting activity does not implement MileageDialogListener.
     */
    private void processEndMileage(double endM) {
        saveRouteEndTransaction(endM, endTime);
        MileageDialogListener mileageListener = (MileageDialogListener) routeActivity;
        mileageListener.onOkEndMileage(endM, endTime);
        btnCloseClickListener();
    }


    private void showBiggerMileageMessage(double endM) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(routeActivity);
        alertDialogBuilder.setMessage(routeActivity.getString(R.string.msgMileageThresholdError));
        alertDialogBuilder.setTitle(routeActivity.getString(R.string.titleWarning));
        // Only the positive button goes on to save; No or cancelling leaves the mileage dialog
        // open for correction.
        alertDialogBuilder.setPositiveButton(routeActivity.getString(R.string.msgYes), (dialog, which) -> processEndMileage(endM));

        alertDialogBuilder.setNegativeButton(routeActivity.getString(R.string.msgNo), null);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create().show();
    }

    /**
     * Reuses the route's existing type 101 transaction when there is one, so repeated saves pass
     * the same object back to createOrUpdate. Nothing is written when routeDTO is null.
     */
    public final void saveRouteEndTransaction(double mileage, LocalDateTime localEndTime) {
        if (routeDTO != null) {
            TransactionDTO routeTransactionEnd = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteAndType(routeDTO.getId(), 101);
            if (routeTransactionEnd == null) {
                routeTransactionEnd = new TransactionDTO();
            }
            routeTransactionEnd.setRouteDto(routeDTO);
            routeTransactionEnd.setRouteID(routeDTO.getOriginalRouteID());
            routeTransactionEnd.setType(101);
            routeTransactionEnd.setStatus(1);
            routeTransactionEnd.setMobileDeviceData(routeDTO.getMobileDeviceData());
            routeTransactionEnd.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            // The creation timestamp is refreshed on every save, while longDate1 carries the end
            // time captured when the dialog opened.
            routeTransactionEnd.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            routeTransactionEnd.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(localEndTime));
            routeTransactionEnd.setDouble1(mileage);
            // Copies the route's expense amounts into double2 through double8, so the end
            // transaction carries them alongside the mileage in double1.
            routeTransactionEnd.setDouble2(routeDTO.getParking());
            routeTransactionEnd.setDouble3(routeDTO.getTolls());
            routeTransactionEnd.setDouble4(routeDTO.getFuel());
            routeTransactionEnd.setDouble5(routeDTO.getRepair());
            routeTransactionEnd.setDouble6(routeDTO.getFood());
            routeTransactionEnd.setDouble7(routeDTO.getLodging());
            routeTransactionEnd.setDouble8(routeDTO.getVoucherAmount());
            // The relief driver is re-read by original ID. When the route has none, or the lookup
            // finds nothing, both long1 and long2 are stored as -1.
            ReliefDriverDTO reliefDriver = routeDTO.getReliefDriver() == null ? null
                    : DatabaseHelper.getInstance().getReliefDriverDBManager().queryForId(routeDTO.getReliefDriver().getOriginalID());
            routeTransactionEnd.setLong1(reliefDriver != null ? reliefDriver.getOriginalID() : -1L);
            routeTransactionEnd.setLong2(reliefDriver != null ? reliefDriver.getDriverNumber() : -1L);
            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(routeTransactionEnd);
        }

    }


    public void initListeners() {
        editEndMileage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs with the new text after each edit. The same empty, "-" and "." guards as OK
                // keep parseDouble from throwing on partial input, and any value not above the
                // start reading resets the total to 0.0.
                if (transactionStartDTO != null && editEndMileage.getText().toString() != null
                        && !editEndMileage.getText().toString().matches("")
                        && !"-".equals(editEndMileage.getText().toString())
                        && !".".equals(editEndMileage.getText().toString())
                        && Double.parseDouble(editEndMileage.getText().toString()) > transactionStartDTO.getDouble1()) {
                    BigDecimal end = BigDecimal.valueOf(Double.parseDouble(editEndMileage.getText().toString()));
                    BigDecimal start = BigDecimal.valueOf(transactionStartDTO.getDouble1());
                    // Uses the same BigDecimal subtraction as initViewsAndData, so typed and
                    // stored readings show identical totals.
                    BigDecimal total = end.subtract(start);
                    totalMileage = total.doubleValue();
                    totalMileagetv.setText(String.format("%.1f", totalMileage));
                } else {
                    totalMileage = (double) 0;
                    totalMileagetv.setText(String.valueOf(totalMileage));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Callback the host activity implements to receive the accepted mileage and end time after
     * they have been saved.
     */
    public interface MileageDialogListener {
        void onOkEndMileage(double mileage, LocalDateTime localEndTime);
    }

}

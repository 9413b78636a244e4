/*
 * Asks the user to confirm loading or unloading one carry unit, with an optional reason-code
 * spinner, and returns the answer to the host activity. The caller passes the unit with
 * setCurrentMatCarryUnit, which stores it both in a field and in the fragment arguments. onCreate
 * reads it back from the arguments, and onCreateDialog builds the view around it. The unit's
 * status picks the warning text. Yes sends the selected reason code, or null, together with the
 * unit to ConfirmMatCarryUnitReasonCodeListener; No sends only the no-action callback.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class ConfirmMatCarryUnitReasonCodeDialog extends DialogFragment {

    /**
     * The key is private, so setCurrentMatCarryUnit is the only way callers can supply the unit.
     */
    private static final String PARAM_MAT_CARRY_UNIT = "PARAM_MAT_CARRY_UNIT";

    private Activity currentActivity;
    private Button btnYes;
    private Button btnNo;
    private List<ReasonCodeDTO> reasonCodes;
    private Spinner spinnerReasonCode;


    private MatCarryUnitDTO currentMatCarryUnit;


    LinearLayout layoutReasonCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here rather than in onCreateDialog; populateSpinner uses it as the adapter
        // context.
        currentActivity = this.getActivity();
        if (getArguments() != null) {
            // Restores the unit from the arguments, so a fragment recreated by the framework gets
            // it back even though its fields were reset.
            currentMatCarryUnit = (MatCarryUnitDTO) getArguments().getSerializable(PARAM_MAT_CARRY_UNIT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_mat_carry_unit_reason_code, null);

        initViewAndData(v);
        initListeners();

        AlertDialog deliveryOptions = new MaterialAlertDialogBuilder(requireContext()).setView(v).create();
        deliveryOptions.setCancelable(false);
        deliveryOptions.setCanceledOnTouchOutside(false);

        return deliveryOptions;
    }

    private void initListeners() {

        // Yes returns the spinner selection, which is null when the reason-code row is hidden,
        // together with the unit this dialog was opened for.
        btnYes.setOnClickListener(view -> {
            ReasonCodeDTO reasonCodeDTO = spinnerReasonCode.getSelectedItem() != null
                    ? (ReasonCodeDTO) spinnerReasonCode.getSelectedItem() : null;
            ((ConfirmMatCarryUnitReasonCodeListener) getActivity()).actionYesConfirmMatCarryUnitReasonCode(reasonCodeDTO, currentMatCarryUnit);
            dismiss();
        });
        btnNo.setOnClickListener(view -> {
            ((ConfirmMatCarryUnitReasonCodeListener) getActivity()).actionNoConfirmMatCarryUnitReasonCode();
            dismiss();
        });
    }

    private void initViewAndData(View view) {

        btnYes = view.findViewById(R.id.btnCompleteYes);
        btnNo = view.findViewById(R.id.btnCompleteNo);

        layoutReasonCode = view.findViewById(R.id.layoutReasonCode);
        spinnerReasonCode = view.findViewById(R.id.spinnerReasonCode);


        TextView txtMsgWarning = view.findViewById(R.id.txtMsgWarning);

        // The unit must be set before the dialog is created, because its status and ID code are
        // read here without a null check. For example, status 0 shows the complete-load warning,
        // and any other status, such as 1, shows the unload question, each formatted with the
        // unit's ID code.
        int whichMessageToDisplay = currentMatCarryUnit.getStatus() == 0
                ? R.string.msgWarningCompleteMatCarryUnitLoad : R.string.msgAreYouSureWouWantToUnload;
        txtMsgWarning.setText(getString(whichMessageToDisplay,currentMatCarryUnit.getIdCode()));

        // Reason codes are filtered by transaction type 429; when none exist the reason row is
        // hidden and Yes reports a null reason.
        reasonCodes = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(429L);
        if (reasonCodes == null || reasonCodes.isEmpty()) {
            layoutReasonCode.setVisibility(View.GONE);
        } else {
            populateSpinner();
            // Reached only with a non-empty list, so Yes is enabled here.
            btnYes.setEnabled(reasonCodes != null && !reasonCodes.isEmpty());
        }
    }

    /**
     * Method to populate the spinner with data
     */
    private void populateSpinner() {
        ArrayAdapter<ReasonCodeDTO> adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, reasonCodes);
        spinnerReasonCode.setAdapter(adapter);
    }

    public MatCarryUnitDTO getCurrentMatCarryUnit() {
        return currentMatCarryUnit;
    }

    /**
     * setArguments replaces the whole argument bundle with one that holds only this unit. It must
     * therefore run before the fragment is added, since the framework rejects new arguments once
     * the fragment's state is saved.
     */
    public void setCurrentMatCarryUnit(MatCarryUnitDTO currentMatCarryUnit) {
        this.currentMatCarryUnit = currentMatCarryUnit;
        Bundle args = new Bundle();
        args.putSerializable(PARAM_MAT_CARRY_UNIT, currentMatCarryUnit);
        setArguments(args);
    }

    /**
     * Host-activity callbacks; Yes hands back both the chosen reason and the unit so the host does
     * not need to keep its own copy.
     */
    public interface ConfirmMatCarryUnitReasonCodeListener {
        void actionYesConfirmMatCarryUnitReasonCode(ReasonCodeDTO reasonCodeDTO, MatCarryUnitDTO matCarryUnitDTO);
        void actionNoConfirmMatCarryUnitReasonCode();
    }
}

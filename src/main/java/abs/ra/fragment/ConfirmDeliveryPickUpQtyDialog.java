/*
 * Shows a Yes/No confirmation that names a product and may offer a reason-code spinner, then
 * reports the choice to the hosting activity. onCreateDialog reads the product name argument and
 * inflates the layout. initViewAndData then fills the message and the reason codes from the
 * database, and initListeners wires the buttons. Yes passes the selected reason code, or null, to
 * ConfirmDeliveryPickUpQtyListener; No calls the no-action callback; both dismiss afterwards. The
 * host activity must implement that listener, because each button casts getActivity() to it.
 */
package abs.ra.fragment;

import abs.ra.R;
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

public class ConfirmDeliveryPickUpQtyDialog extends DialogFragment {

    public static final String PARAM_PRODUCT_NAME = "PARAM_PRODUCT_NAME";

    private String productName;
    private Activity currentActivity;
    private Button btnYes;
    private Button btnNo;
    private List<ReasonCodeDTO> reasonCodes;
    private Spinner spinnerReasonCode;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Kept so populateSpinner has a context for its adapter.
        currentActivity = requireActivity();

        Bundle bundle = this.getArguments();
        if(bundle != null){
            // Without arguments productName stays null, and the title format then receives that
            // null.
            productName = bundle.getString(PARAM_PRODUCT_NAME);
        }

        // Inflated with no parent because the alert dialog built below supplies the container
        // through setView.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_confirm_delivery_pick_up_qty, null);

        initViewAndData(v);
        initListeners();

        AlertDialog deliveryOptions = new MaterialAlertDialogBuilder(requireContext()).setView(v).create();
        // Cancelling is turned off on the built dialog, so the buttons are the intended exits and
        // both notify the host before closing.
        deliveryOptions.setCancelable(false);
        deliveryOptions.setCanceledOnTouchOutside(false);

        return deliveryOptions;
    }

    private void initListeners() {

        btnYes.setOnClickListener(view -> {
            // getSelectedItem returns null when the spinner has no adapter, which happens when the
            // reason-code row was hidden, so the host must accept a null reason.
            ReasonCodeDTO selectedReasonCode = spinnerReasonCode.getSelectedItem() != null
                    ? (ReasonCodeDTO) spinnerReasonCode.getSelectedItem() : null;
            ((ConfirmDeliveryPickUpQtyListener)getActivity()).actionYesConfirmDeliveryPickUp(selectedReasonCode);
            // The dialog dismisses only after the callback has run, so the host handles the answer
            // while the dialog is still attached.
            dismiss();
        });
        btnNo.setOnClickListener(view -> {
            ((ConfirmDeliveryPickUpQtyListener)getActivity()).actionNoConfirmDeliveryPickUp();
            dismiss();
        });
    }

    private void initViewAndData(View view) {

        btnYes = view.findViewById(R.id.btnCompleteYes);
        btnNo = view.findViewById(R.id.btnCompleteNo);

        LinearLayout layoutReasonCode = view.findViewById(R.id.layoutReasonCode);
        spinnerReasonCode = view.findViewById(R.id.spinnerReasonCode);

        TextView txtTitleMessage = view.findViewById(R.id.txtTitleMessage);
        txtTitleMessage.setText(getString(R.string.msgDeliveryPickUpDifferent, productName));

        // Reason codes come from the adjustment-reason manager, filtered by transaction type 400;
        // a null or empty result hides the whole reason-code row instead of showing an empty
        // spinner.
        reasonCodes = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(400L);
        if (reasonCodes == null || reasonCodes.isEmpty()) {
            layoutReasonCode.setVisibility(View.GONE);
        } else {
            populateSpinner();
            // This branch runs only with a non-empty list, so Yes ends up enabled; in the
            // hidden-row case the button's state is not touched here.
            btnYes.setEnabled(reasonCodes != null && !reasonCodes.isEmpty());
        }
    }

    /**
     * Method to populate the spinner with data
     */
    private void populateSpinner() {
        // ArrayAdapter renders each ReasonCodeDTO through its toString, so that method controls
        // the text shown in the list.
        ArrayAdapter<ReasonCodeDTO> adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, reasonCodes);
        spinnerReasonCode.setAdapter(adapter);
    }

    /**
     * Callbacks the host activity implements; the dialog casts getActivity() to this type on each
     * button press.
     */
    public interface ConfirmDeliveryPickUpQtyListener {
        void actionYesConfirmDeliveryPickUp(ReasonCodeDTO reasonCodeDTO);
        void actionNoConfirmDeliveryPickUp();
    }
}

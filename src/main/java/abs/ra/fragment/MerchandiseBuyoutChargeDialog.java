/*
 * Asks a question with a reason-code spinner and reports the answer to the hosting activity, which
 * must implement QuestionReasonCodeDialog.QuestionReasonCodeDialogListener. Reason codes are
 * loaded for the app's current transaction type. Picking an item stores it in reasonCode and
 * re-evaluates the buttons. The no-garments button reports that code with false, and the no button
 * reports a plain no. Unless comesFromExchOrIncrActivity is true, both buttons stay disabled until
 * a reason whose description is not empty is selected. When that flag is true, the spinner is
 * hidden and the buttons are always enabled.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class MerchandiseBuyoutChargeDialog extends DialogFragment {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    private String title;
    private String message;
    private TextView txtMessage;
    private Button btnNo;
    private Button btnNoGarments;
    private Spinner spinnerReasonCode;
    private ReasonCodeDTO reasonCode;
    private Activity currentActivity;
    private List<ReasonCodeDTO> orderingReasons;
    //If use from RA or Exchange or Increase activity the reason code must be fixed (not visible by user).
    private boolean comesFromExchOrIncrActivity = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.RaDialogStyle);
        // Captured here because the button listeners later cast this activity to the listener
        // interface.
        currentActivity = (Activity) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if(bundle != null) {
            title = bundle.getString(MerchandiseBuyoutChargeDialog.PARAM_TITLE);
            message = bundle.getString(MerchandiseBuyoutChargeDialog.PARAM_MESSAGE);
        }

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_merchandisebuyoutcharge, null);
        initViewAndData(view);
        initListeners();
        refreshData();

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void initViewAndData(View root){
        TextView txtTitle = (TextView) root.findViewById(R.id.txtTitle);
        txtTitle.setText(this.title);

        btnNoGarments = (Button) root.findViewById(R.id.btnMBYONoGarments);
        btnNo = (Button) root.findViewById(R.id.btnMBYONo);
        spinnerReasonCode = (Spinner) root.findViewById(R.id.spinnerReasonCode);
        txtMessage = (TextView) root.findViewById(R.id.txtQuestion);
    }

    public void initListeners(){

        btnNoGarments.setOnClickListener(view -> {

            ((QuestionReasonCodeDialog.QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode, false);

            dismiss();
        });

        btnNo.setOnClickListener(view -> {

            ((QuestionReasonCodeDialog.QuestionReasonCodeDialogListener) currentActivity).onNoReasonCodeDialog();

            dismiss();
        });

        spinnerReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object item = spinnerReasonCode.getItemAtPosition(position);
                // The placeholder text used when no reasons exist is a String, not a
                // ReasonCodeDTO, so reasonCode becomes null and the buttons stay disabled.
                reasonCode = item instanceof ReasonCodeDTO ? (ReasonCodeDTO) item : null;
                enableOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    public void refreshData(){
        txtMessage.setText(message);
        // The buttons are evaluated before the spinner is filled, and again whenever
        // onItemSelected fires after the adapter is set.
        orderingReasons = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
        enableOkButton();
        initSpinnerReasonCode();
    }

    private void initSpinnerReasonCode() {
        ArrayAdapter adapter;
        // With no reasons, the spinner shows only the no-reason text, and enableOkButton keeps
        // both buttons disabled because the list is empty.
        if (orderingReasons == null || orderingReasons.isEmpty()){
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
            adapter.add(getResources().getString(R.string.txtNoReasonDefined));
            spinnerReasonCode.setAdapter(adapter);
            spinnerReasonCode.setSelection(0);
        } else {
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, orderingReasons);
            spinnerReasonCode.setAdapter(adapter);
            //If only one reason code defined set this one as default (selected) reason code.
            if (orderingReasons != null && orderingReasons.size() == 1) {
                spinnerReasonCode.setSelection(adapter.getCount()-1);
                enableOkButton();
            }
        }
        spinnerReasonCode.setVisibility(comesFromExchOrIncrActivity ? View.GONE:View.VISIBLE);
    }

    /**
     * Enables the 'OK' button IF:
     *  - A valid reasonCode valid is Selected.
     *  This rule will apply only if the activity is booked from normal transaction.
     */
    private void enableOkButton() {
        boolean enableOkButtons;
        // The reason-code rule applies only when comesFromExchOrIncrActivity is false.
        if (!comesFromExchOrIncrActivity){
            enableOkButtons = (orderingReasons != null && !orderingReasons.isEmpty()) &&
                    (reasonCode != null && !"".equals(reasonCode.getDescription()));
        } else {
            enableOkButtons = true;
        }
        btnNoGarments.setEnabled(enableOkButtons);
        btnNo.setEnabled(enableOkButtons);
    }

    public ReasonCodeDTO getReasonCode() {
        return reasonCode;
    }

    /**
     * A value set before showing is replaced as soon as the spinner reports a selection.
     */
    public void setReasonCode(ReasonCodeDTO reasonCode) {
        this.reasonCode = reasonCode;
    }
}

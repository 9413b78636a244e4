/*
 * Asks the user to confirm a question and pick a loss reason from the database reasons of type
 * "L", then hands the chosen ReasonCodeDTO to the host through QuestionReasonCodeDialogListener.
 * initViewsAndData loads the reasons. With one reason it is preselected and the spinner hidden,
 * with several the spinner selection sets reasonCode, and with none the spinner is hidden.
 * enableOkButton recomputes both button states from the list and the current reasonCode whenever
 * either changes.
 */
package abs.ra.fragment;

import abs.ra.R;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class QuestionReasonCodeContractDialog extends DialogFragment {

    private Activity currentActivity;
    private String title;
    private String message;
    private Button btnOkay;
    private Button btnCancel;
    private Spinner spinnerReasonCode;
    public final static String PARAM_TITLE = "PARAM_TITLE";
    public final static String PARAM_MESSAGE = "PARAM_MESSAGE";

    List<ReasonCodeDTO> gainLossReason;
    private ReasonCodeDTO reasonCode;

    public QuestionReasonCodeContractDialog() {

    }
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // requireActivity throws if the fragment isn't attached; the activity is kept for the
        // click handlers.
        this.currentActivity = requireActivity();
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(PARAM_TITLE);
            message = args.getString(PARAM_MESSAGE);
        }

        var view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_question_reasoncodecontract, null);

        initViewsAndData(view);

        var builder = new MaterialAlertDialogBuilder(requireContext())
                .setView(view);

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

        private void initViewsAndData(View view) {
        ((TextView) view.findViewById(R.id.txtTitle)).setText(title);
        btnOkay = view.findViewById(R.id.btnReasonCodeOk);
        btnCancel = view.findViewById(R.id.btnReasonCodeCancel);
        spinnerReasonCode = view.findViewById(R.id.spinnerReasonCode);
        TextView textViewMainQuestion = view.findViewById(R.id.txtQuestion);
        textViewMainQuestion.setText(message);

        // OK is enabled only when enableOkButton found a usable selection, so the host receives
        // the current reasonCode.
        btnOkay.setOnClickListener((v) ->{
            ((QuestionReasonCodeDialogListener)currentActivity).onOkReasonCodeDialog(reasonCode);
            dismiss();
        });

        btnCancel.setOnClickListener((v) ->{
            ((QuestionReasonCodeDialogListener) currentActivity).onNoReasonCodeDialog();
            dismiss();
        });

        // get loss reasons from database
        gainLossReason = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllGainLostReasonsByType("L");
        // Runs before any selection: with reasons loaded and reasonCode still null, OK and Cancel
        // both start disabled; with no reasons, OK is disabled and Cancel enabled.
        enableOkButton();
        if (gainLossReason != null && !gainLossReason.isEmpty()) {
            // ArrayAdapter shows each ReasonCodeDTO through its toString.
            ArrayAdapter<ReasonCodeDTO> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, gainLossReason);
            spinnerReasonCode.setAdapter(adapter);
            // if only 1 reason
            if (gainLossReason != null && gainLossReason.size() == 1) {
                // With a single reason there is nothing to choose, so the question text changes,
                // the reason is preselected and the spinner hidden; OK becomes enabled when its
                // description isn't empty.
                textViewMainQuestion.setText(getResources().getString(R.string.msgAreYouSureYouWantToQuitCProduct));
                reasonCode = gainLossReason.get(0);
                spinnerReasonCode.setVisibility(View.GONE);
                enableOkButton();
            } else {
                // if more than one reason
                ArrayAdapter<ReasonCodeDTO> reasonCodeAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_dropdown_item, gainLossReason);
                // Replaces the adapter set just above with an equivalent one over the same list.
                spinnerReasonCode.setAdapter(reasonCodeAdapter);
                // A Spinner normally reports its initial position as a selection, so the first
                // reason becomes reasonCode without user action.
                spinnerReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                        // The list is non-empty in this branch, so the selected item is always
                        // taken.
                        if ((gainLossReason != null && !gainLossReason.isEmpty())) {
                            reasonCode = (ReasonCodeDTO) spinnerReasonCode.getItemAtPosition(position);
                        } else {
                            reasonCode = null;
                        }
                        enableOkButton();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }
                });
            }
        } else {
            // no gainLossReason is found
            spinnerReasonCode.setVisibility(View.GONE);
        }
    }
    /**
     * OK needs a non-empty reason list and a reasonCode with a non-empty description. Cancel is
     * enabled whenever OK is, and also whenever the list is null or empty. For example, several
     * reasons with a selection whose description is empty disables both buttons.
     */
    private void enableOkButton(){
        boolean enable = true;
        if (gainLossReason == null || gainLossReason.isEmpty()) {
            enable = false;
        } else {
            if (reasonCode == null || "".equals(reasonCode.getDescription())) {
                enable = false;
            }
        }
        btnOkay.setEnabled(enable);
        btnCancel.setEnabled(enable || gainLossReason == null || gainLossReason.isEmpty());
    }

    public interface  QuestionReasonCodeDialogListener {
        void onOkReasonCodeDialog( ReasonCodeDTO reasonCodeDTO);
        void onNoReasonCodeDialog();
    }

    public ReasonCodeDTO getReasonCode() {
        return reasonCode;
    }

    /**
     * A value set before the dialog is built counts in the first enableOkButton check, but a later
     * spinner selection or a single-reason list replaces it.
     */
    public void setReasonCode(ReasonCodeDTO reason) {
        this.reasonCode = reason;
    }
}

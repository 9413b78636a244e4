/*
 * Asks a relief-driver question with yes, no and cancel buttons in a non-cancelable dialog. Yes
 * and no are reported to the host activity through QuestionReliefDriverDialogListener, while
 * cancel only dismisses without notifying anyone.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ReliefDriverQuestionDialog extends DialogFragment{
	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    protected String message;
    protected Activity activity;    
    protected TextView txtMessage;
    protected Button btnYes;
    protected Button btnNo;
    protected Button btnCancel;

	@Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = getActivity();
            // onCreateDialog, which runs after onCreate, overwrites this with the PARAM_MESSAGE
            // argument whenever arguments are present.
            message = getArguments().getString("routeManName");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Bundle args = getArguments();
        if (args != null) {
            message = args.getString(PARAM_MESSAGE);
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_relief_driver_question, null);

		// Posteriormente nunca modifico ninguna vista, todo lo manejo desde el listener
		initViewsAndData (dialogView);

        // Crear dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        // Outside touches and back press are blocked, leaving the three buttons as the only way
        // out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void initViewsAndData(View dialogView) {
		txtMessage = dialogView.findViewById(R.id.txtMessageYesNo);
		txtMessage.setText(message);

		btnYes = dialogView.findViewById(R.id.btnY);
		// The host activity must implement QuestionReliefDriverDialogListener, otherwise this cast
		// throws ClassCastException on click.
		btnYes.setOnClickListener((v) -> {
			((QuestionReliefDriverDialogListener) activity).actionReliefDriverYes();
			dismiss();
		});

		btnNo = dialogView.findViewById(R.id.btnN);
		btnNo.setOnClickListener((v) -> {
				((QuestionReliefDriverDialogListener) activity).actionReliefDriverNo();
				dismiss();
		});

		btnCancel = dialogView.findViewById(R.id.btnCancel);
		// Cancel closes the dialog without calling either listener method.
		btnCancel.setOnClickListener((v) -> dismiss());
    }
    
    public interface QuestionReliefDriverDialogListener {
        void actionReliefDriverYes();
        void actionReliefDriverNo();
    }
}

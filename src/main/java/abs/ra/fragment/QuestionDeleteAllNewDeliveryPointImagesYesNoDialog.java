/*
 * Asks a yes/no question, with title and message from the arguments and optional button labels set
 * before display, and reports the answer to a host activity that implements
 * QuestionDeleteAllNewDeliveryPointImagesYesNoListener. onCreateDialog first binds the views and
 * labels and then attaches the click listeners, since the listeners need the button fields set by
 * the first step. Each answer calls the host and then dismisses the dialog, which back and outside
 * touches can't cancel.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class QuestionDeleteAllNewDeliveryPointImagesYesNoDialog extends DialogFragment  {

    public final static String PARAM_TITLE = "PARAM_TITLE";
    public final static String PARAM_MESSAGE = "PARAM_MESSAGE";

    private String title;
    private String message;
    private String bntYesMessage;
    private String bntNoMessage;

    private Activity activity;
    // View:
    private Button btnYes;
    private Button btnNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(PARAM_TITLE);
            message = args.getString(PARAM_MESSAGE);
        }

        var dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_question_yes_no, null);

        initViewsAndData(dialogView);
        // Must run after initViewsAndData, because btnYes and btnNo are still null before it.
        initListeners();

        var builder = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View v) {
        ((TextView) v.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) v.findViewById(R.id.txtMessageYesNo)).setText(message);

        btnYes = (Button) v.findViewById(R.id.btnY);
        // A null or empty label keeps the layout's own text.
        if (bntYesMessage != null && !bntYesMessage.isEmpty()) {
            btnYes.setText(bntYesMessage);
        }

        btnNo = (Button) v.findViewById(R.id.btnN);
        if (bntNoMessage != null && !bntNoMessage.isEmpty()) {
            btnNo.setText(bntNoMessage);
        }
    }

    private void initListeners() {
        btnYes.setOnClickListener(v -> actionYesPressed());
        btnNo.setOnClickListener(v -> actionNoPressed());
    }

    private void actionYesPressed() {
        ((QuestionDeleteAllNewDeliveryPointImagesYesNoListener) activity).actionDeleteAllNewDeliveryPointImagesYes();
        dismiss();
    }

    private void actionNoPressed() {
        ((QuestionDeleteAllNewDeliveryPointImagesYesNoListener) activity).actionDeleteAllNewDeliveryPointImagesNo();
        dismiss();
    }


    /**
     * Read once while the dialog is built, so call it before the dialog is shown.
     */
    public void setBntNoMessage(String bntNoMessage) {
        this.bntNoMessage = bntNoMessage;
    }

    public void setBntYesMessage(String bntYesMessage) {
        this.bntYesMessage = bntYesMessage;
    }


    /**
     * Must be implemented by the host activity; each button press calls exactly one of these.
     */
    public interface QuestionDeleteAllNewDeliveryPointImagesYesNoListener {
        void actionDeleteAllNewDeliveryPointImagesYes();

        void actionDeleteAllNewDeliveryPointImagesNo();
    }

}

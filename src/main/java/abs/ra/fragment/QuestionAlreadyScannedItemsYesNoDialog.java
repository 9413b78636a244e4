/*
 * Asks a yes/no question about already scanned items, taking its title and message from the
 * arguments and optional button labels from setters called before display. Each button calls the
 * matching QuestionAlreadyScannedYesNoListener method on the host activity and then dismisses.
 * Back and outside touches can't cancel the dialog, so it closes through the buttons. A host that
 * doesn't implement the listener makes each click throw ClassCastException.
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

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link QuestionAlreadyScannedYesNoListener} interface
 * to handle interaction events.
 */
public class QuestionAlreadyScannedItemsYesNoDialog extends DialogFragment {

    public final static String PARAM_TITLE = "PARAM_TITLE";
    public final static String PARAM_MESSAGE = "PARAM_MESSAGE";

    private String title;
    private String message;

    /**
     * Held only in this instance and not in the arguments bundle, so they must be set before
     * onCreateDialog reads them.
     */
    private String bntYesMessage;
    private String bntNoMessage;
    private Activity activity;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured for the button handlers, which cast it to the listener.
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

        var builder = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View view) {
        ((TextView) view.findViewById(R.id.txtTitle)).setText(title);
        ((TextView) view.findViewById(R.id.txtMessageYesNo)).setText(message);

        Button btnY = (Button) view.findViewById(R.id.btnY);
        // A null or empty label keeps the text defined in the layout.
        if (bntYesMessage != null && !"".equals(bntYesMessage)) {
            btnY.setText(bntYesMessage);
        }
        // The host is notified before dismiss, while the dialog is still attached.
        btnY.setOnClickListener((v) -> {
            ((QuestionAlreadyScannedYesNoListener) activity).actionAlreadyScannedYes();
            dismiss();
        });

        Button btnN = (Button) view.findViewById(R.id.btnN);
        if (bntNoMessage != null && !"".equals(bntNoMessage)) {
            btnN.setText(bntNoMessage);
        }
        btnN.setOnClickListener((v) -> {
            ((QuestionAlreadyScannedYesNoListener) activity).actionAlreadyScannedNo();
            dismiss();
        });
    }

    public String getBntNoMessage() {
        return bntNoMessage;
    }

    /**
     * Takes effect only if called before onCreateDialog, because the label is read once in
     * initViewsAndData.
     */
    public void setBntNoMessage(String bntNoMessage) {
        this.bntNoMessage = bntNoMessage;
    }


    /**
     * Must be implemented by the host activity; exactly one method runs per button press.
     */
    public interface QuestionAlreadyScannedYesNoListener {
        void actionAlreadyScannedYes();

        void actionAlreadyScannedNo();
    }

    public String getBntYesMessage() {
        return bntYesMessage;
    }

    public void setBntYesMessage(String bntYesMessage) {
        this.bntYesMessage = bntYesMessage;
    }
}

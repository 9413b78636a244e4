/*
 * Shows a message box that cannot be cancelled, with a title, a message and a single OK button.
 * Title and message are read from the fragment arguments under PARAM_TITLE and PARAM_MESSAGE when
 * the dialog is built. OK dismisses the dialog and then notifies an optional listener.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class SimpleMessageDialog extends DialogFragment {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    protected TextView txtMessage;
    protected Button btnOk;
    protected String title;
    protected String message;
    protected Activity activity;
    /**
     * Set only through the one-argument constructor. Instances built with the no-argument
     * constructor, as the framework does when it recreates a fragment, have no listener, so OK
     * then only dismisses.
     */
    protected SimpleMessageDialogListener listener;

    public interface SimpleMessageDialogListener {
        void actionOkSimpleMessageDialog();
    }

    public SimpleMessageDialog() {
        super();
    }

    public SimpleMessageDialog(SimpleMessageDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, title and message stay null and both text views show no text.
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString(PARAM_TITLE);
            message = arguments.getString(PARAM_MESSAGE);
        }

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_message_box, null);
        initViewsAndData(view);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View view) {
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtTitle.setText(title);
        txtMessage = view.findViewById(R.id.txtMessageYesNo);
        txtMessage.setText(message);
        btnOk = view.findViewById(R.id.btnY);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissal is requested before the listener is called, so the callback runs after
                // this dialog has been asked to close.
                dismiss();
                if (listener != null) {
                    listener.actionOkSimpleMessageDialog();
                }
            }
        });
    }
}

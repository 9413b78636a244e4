/*
 * Shows the same non-cancelable yes/no layout as the activity-hosted question, but reports the
 * answer to another fragment instead of the activity. The listener comes from
 * setParentDialogFragment or, failing that, from the parent fragment when it implements
 * QuestionYesNoDialogFromFragmentListener. With neither, both buttons just dismiss.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class QuestionYesNoDialogFromFragment extends DialogFragment{
	public static final String PARAM_TITLE = "PARAM_TITLE";
	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

	/**
	 * Set explicitly by the caller. This reference is not written to saved state, so after
	 * recreation only the parent-fragment lookup in initViewsAndData can supply a listener.
	 */
	private QuestionYesNoDialogFromFragmentListener parentDialogFragment;
	private String title;
    private String message;
    private String bntNoMessage;
    private String bntYesMessage;

    public void setParentDialogFragment(QuestionYesNoDialogFromFragmentListener parentDialogFragment) {
    	this.parentDialogFragment = parentDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Leer si se enviaron algun parametro
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString (PARAM_TITLE);
            message = args.getString(PARAM_MESSAGE);
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_question_yes_no, null);

		// Posteriormente nunca modifico ninguna vista, todo lo manejo desde el listener
		initViewsAndData (dialogView);

        // Crear dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void initViewsAndData (View dialogView) {
        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        TextView txtMessageYesNo = dialogView.findViewById(R.id.txtMessageYesNo);
        // Legacy-mode HTML parsing lets PARAM_MESSAGE carry simple formatting tags.
        txtMessageYesNo.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));

        Button btnYesButton = dialogView.findViewById(R.id.btnY);

        // Null or empty custom labels leave the layout's own button text; like the message, they
        // are read only while the view is built.
        if(null != bntYesMessage && !"".equals(bntYesMessage))
            btnYesButton.setText(bntYesMessage);

        // An explicitly set listener takes precedence. The parent fragment is used only when none
        // was set and it implements the interface.
        if (parentDialogFragment == null && getParentFragment() instanceof QuestionYesNoDialogFromFragmentListener)
            parentDialogFragment = (QuestionYesNoDialogFromFragmentListener) getParentFragment();

        btnYesButton.setOnClickListener((v) -> {
            // The null check lets the dialog close quietly when no listener could be found.
            if (parentDialogFragment != null)
                parentDialogFragment.actionYesD();
            dismiss();
        });

        Button btnNoButton = dialogView.findViewById(R.id.btnN);

        if(null != bntNoMessage && !"".equals(bntNoMessage))
            btnNoButton.setText(bntNoMessage);

        btnNoButton.setOnClickListener((v) -> {
            if (parentDialogFragment != null)
                parentDialogFragment.actionNoD();
            dismiss();
        });
    }

    /**
     * Each method is invoked from its own button before the dialog dismisses; there is no callback
     * for closing by other means because the dialog cannot be cancelled.
     */
    public interface QuestionYesNoDialogFromFragmentListener {
        void actionYesD();
        void actionNoD();
    }

    public String getBntNoMessage() {
        return bntNoMessage;
    }

    public void setBntNoMessage(String bntNoMessage) {
        this.bntNoMessage = bntNoMessage;
    }

    public String getBntYesMessage() {
        return bntYesMessage;
    }

    public void setBntYesMessage(String bntYesMessage) {
        this.bntYesMessage = bntYesMessage;
    }
  }

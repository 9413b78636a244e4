/*
 * Shows a dialog that asks which other contact person should take the place of the current one,
 * then reports the choice to the hosting activity. onCreateDialog reads the message argument,
 * inflates the layout and calls initViewsAndData. That method loads the current contact person by
 * the app-wide current ID, fills a spinner with the names of the persons returned for it, and
 * wires both buttons to the OnDeleteContactPersonListener callbacks. The host activity must
 * implement that interface, since both button handlers cast it. Custom button labels take effect
 * only if they are set before the dialog is created, because they are read while the views are
 * built.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class DeleteContactPersonDialog extends DialogFragment {
    private Activity activity;
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    private String message;

    /**
     * Optional button labels; null or empty keeps the text from the layout.
     */
    private String bntYesMessage;
    private String bntNoMessage;
    ContactPersonDTO currentContactPerson;
    /**
     * Kept in the same order as the spinner entries, so a spinner position indexes straight into
     * this list.
     */
    List<ContactPersonDTO> contactPersonsList;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Cached so the button handlers can cast it to the listener interface.
        activity = requireActivity();

        // get param values
        Bundle bundle = getArguments();
        if (bundle != null) {
            message = bundle.getString(PARAM_MESSAGE);
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_delete_contactperson, null);
        initViewsAndData(dialogView);
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .create();

        // Back presses and outside taps are ignored, so the dialog ends only through one of its
        // two buttons and their callbacks.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private void initViewsAndData(View dialogView) {
        TextView tv = dialogView.findViewById(R.id.txtMessageYesNo);
        tv.setText(message);

        Spinner spinnerContactPerson = dialogView.findViewById(R.id.spinnerContactPerson);
        currentContactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(RouteAssistantApp.getCurrentContactPersonID());
        contactPersonsList = DatabaseHelper.getInstance().getContactPersonDbMgr().getOtherContactPersons(currentContactPerson);
        List<String> myContactPersonsList = new ArrayList<>();
        for (ContactPersonDTO cp : contactPersonsList) {
            myContactPersonsList.add(cp.getName());
        }


        // The adapter shows only the names; the chosen DTO is found again later by its position in
        // contactPersonsList.
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, myContactPersonsList);

        spinnerContactPerson.setAdapter(adapter);

        Button btnYes = dialogView.findViewById(R.id.btnY);
        if (bntYesMessage != null && !"".equals(bntYesMessage)) {
            btnYes.setText(bntYesMessage);
        }
        btnYes.setOnClickListener(v -> {
            // On an empty spinner this is -1 (INVALID_POSITION), which the bounds check rejects;
            // for example, with no other persons, contactPerson stays null and the handler returns
            // early.
            int position1 = spinnerContactPerson.getSelectedItemPosition();
            ContactPersonDTO contactPerson = null;
            if (position1 >= 0 && contactPersonsList.size() > position1) {
                contactPerson = contactPersonsList.get(position1);

            }
            // nothing selected (e.g. no other contact persons): keep the dialog open
            if (contactPerson == null) {
                return;
            }

            ((OnDeleteContactPersonListener)activity).actionReplace( contactPerson.getId(), contactPerson.getAbssoluteID());
            // Dismissed only after the activity has received the replacement IDs.
            dismiss();
        });

        Button btnNo = dialogView.findViewById(R.id.btnN);
        if (bntNoMessage != null && !"".equals(bntNoMessage)) {
            btnNo.setText(bntNoMessage);
        }
        btnNo.setOnClickListener(v -> {
            ((OnDeleteContactPersonListener)activity).actionNoDelete();
            dismiss();
        });
    }

    public String getBntNoMessage() {
        return bntNoMessage;
    }

    public void setBntNoMessage(String btn) {
        bntNoMessage = btn;
    }

    public String getBntYesMessage() {
        return bntYesMessage;
    }

    public void setBntYesMessage(String message) {
        bntYesMessage = message;
    }


    // interface to delegate ok action to the calling activity
    public interface OnDeleteContactPersonListener {
        /**
         * Receives both the local ID and the absolute ID of the chosen replacement person.
         */
        void actionReplace(long contactPersonID, long contactPersonAbsId);
        void actionNoDelete();
    }
}

/*
 * Asks how the Settings screen should be opened and puts edit access behind a stored password. The
 * dialog offers a view-mode and an edit-mode radio button plus a password field. The confirm
 * button either opens SettingsActivity with access mode 1 for view mode, or checks the typed
 * password against the PDASETTINGSPASSWORD configuration value and opens it with mode 2 on a
 * match. Back and outside touches do not close the dialog, so only its two buttons do.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettingsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.radiobutton.MaterialRadioButton;

public class SettingsPasswordDialog extends DialogFragment {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    private Activity activity;
    /**
     * Holds this fragment so the anonymous click listeners below can reach it; it is set in
     * onCreate, before the dialog is built.
     */
    private DialogFragment thisFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisFragment = this;
        activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_settings_password, null);
        initViewsAndData(view);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View view) {
        MaterialRadioButton radioViewMode = view.findViewById(R.id.radioViewMode);
        MaterialRadioButton radioEditMode = view.findViewById(R.id.radioEditMode);
        final EditText txtPassword = view.findViewById(R.id.passwordSettings);
        // The field starts enabled only if the layout preselects edit mode; the radio listeners
        // keep it in step after that.
        txtPassword.setEnabled(radioEditMode.isChecked());

        radioViewMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPassword.setEnabled(false);
                // Leaving edit mode clears any typed password, so it is not carried over if edit
                // mode is chosen again.
                txtPassword.setText(null);
            }
        });

        radioEditMode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPassword.setEnabled(true);

                // Show keyboard
                Utils.showKeyboardForcedForEditText(thisFragment.getActivity(), txtPassword);
            }
        });

        Button btnYes = view.findViewById(R.id.btnQYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any state other than view mode being checked takes the password path, including
                // neither button being checked.
                if (!radioViewMode.isChecked()) {
                    // This stays empty when device preferences or the configuration entry are
                    // missing, and an empty stored password rejects every input, so edit access is
                    // then refused.
                    String pdaSettingsPassword = "";
                    if (RouteAssistantApp.getDevicePreferences() != null) {
                        ConfigurationDTO cfg = RouteAssistantApp.getConfigurationObject("PDASETTINGSPASSWORD");
                        if (cfg != null && cfg.getPropertyValue() != null) {
                            pdaSettingsPassword = String.valueOf(cfg.getPropertyValue());
                        }
                    }

                    // Only the typed text is trimmed: with a stored value of 1234, the input "
                    // 1234 " matches, but a stored value with surrounding spaces never can.
                    if (!"".equals(pdaSettingsPassword) && txtPassword.getText().toString().trim().equals(pdaSettingsPassword)) {
                        dismiss();

                        // Go to Settings activity
                        Intent i = new Intent(activity, SettingsActivity.class);
                        i.putExtra("PARAM_ACCESS_MODE", 2);
                        startActivity(i);
                    } else {
                        // On a wrong password the dialog stays open so the user can try again.
                        CustomToast.showLong(activity, R.string.msgInvalidPassword);
                    }
                } else {
                    dismiss();

                    // Go to Settings activity
                    Intent i = new Intent(activity, SettingsActivity.class);
                    i.putExtra("PARAM_ACCESS_MODE", 1);
                    startActivity(i);
                }
            }
        });

        Button btnNo = view.findViewById(R.id.btnQNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                txtPassword.setEnabled(false);
                thisFragment.dismiss();
            }
        });
    }
}

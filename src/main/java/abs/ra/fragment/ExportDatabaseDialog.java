/*
 * Asks for an encryption key twice and, when both entries match, passes the key to
 * SettingsActivity to export the database. onCreateDialog reads the message argument and inflates
 * the layout. It then calls initComponents, which binds the views and shows the message, before
 * initListeners, which uses those bound fields. checkEnteredKeysAndDoAction checks the entries in
 * a fixed order and shows a toast for the first failure, leaving the dialog open; exportDatabase
 * runs only when every check passes. The hosting activity must be a SettingsActivity, because
 * exportDatabase casts it.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.SettingsActivity;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ExportDatabaseDialog extends DialogFragment {
    private Activity activity;
    private EditText etConfirmPassword;
    private EditText etPassword;
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    private Button btnCancel;
    private Button btnExport;
    private ImageView imageViewShowHideConfirmPassword;
    private ImageView  imageViewShowHidePassword;
    protected String message;
    private TextView txtExport;


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Cached for the application context used by the toasts and for the cast in
        // exportDatabase.
        activity = requireActivity();

        // get param values
        Bundle bundle = getArguments();
        if (bundle != null) {
            message = bundle.getString(PARAM_MESSAGE);
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_export_database, null);

        // Must run before initListeners, which attaches handlers to the fields assigned here.
        initComponents(dialogView);
        initListeners();

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .create();



        // The dialog ends only through Cancel or a successful export.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private void initComponents(View dialogView) {
        txtExport = dialogView.findViewById(R.id.txtExport);
        etPassword = dialogView.findViewById(R.id.etPassword);
        etConfirmPassword = dialogView.findViewById(R.id.etConfirmPassword);
        imageViewShowHidePassword = dialogView.findViewById(R.id.showHidePassword);
        imageViewShowHideConfirmPassword = dialogView.findViewById(R.id.showHideConfirmedPassword);
        btnExport = dialogView.findViewById(R.id.btnExport);
        btnCancel = dialogView.findViewById(R.id.btnCancel);

        initData();
    }

    private void initData() {
        txtExport.setText(message);
    }

    private void initListeners() {

        imageViewShowHidePassword.setOnClickListener(v-> showHidePassword(etPassword, imageViewShowHidePassword));
        imageViewShowHideConfirmPassword.setOnClickListener(v-> showHidePassword(etConfirmPassword, imageViewShowHideConfirmPassword));

        btnExport.setOnClickListener(v-> checkEnteredKeysAndDoAction());
        btnCancel.setOnClickListener(v-> dismiss());

    }

    /**
     * The checks run in order: an empty key, then an empty confirmation, then a mismatch. For
     * example, "abc" and "abd" pass the first two checks and get the not-the-same toast; the
     * dialog stays open so the user can correct the entry.
     */
    private void checkEnteredKeysAndDoAction() {

        if (etPassword.getText().toString().isEmpty()){
            CustomToast.showLong(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.msgEnterPassword));
        }else if (etConfirmPassword.getText().toString().isEmpty()){
            CustomToast.showLong(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.confirmEncryptionKey));
        }else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
            CustomToast.showLong(activity.getApplicationContext(), activity.getApplicationContext().getResources().getString(R.string.msgConfirmedKeyIsNotTheSame));
        }else {
            exportDatabase();
        }
    }

    private void showHidePassword(EditText editText, ImageView imageView) {
        // Compares class simple names to tell whether the text is masked. A masked field is
        // switched to plain single-line text and given the hide icon; any other state is masked
        // again and given the view icon.
        if (PasswordTransformationMethod.class.getSimpleName().equals(editText.getTransformationMethod().getClass().getSimpleName())){
            editText.setTransformationMethod(new SingleLineTransformationMethod());
            imageView.setImageResource(R.drawable.hide_password256);
        }else {
            editText.setTransformationMethod(new PasswordTransformationMethod());
            imageView.setImageResource(R.drawable.view256);
        }
        // Puts the cursor at the end of the text after the transformation changes.
        editText.setSelection(editText.getText().length());
    }

    private void exportDatabase() {
        // Only the first field is read; the check above has already made it equal to the
        // confirmation.
        String key = etPassword.getText().toString();
        ((SettingsActivity)activity).startExportingDatabase(key);
        dismiss();
    }
}

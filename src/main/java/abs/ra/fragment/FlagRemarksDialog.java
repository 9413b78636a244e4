/*
 * Shows a remark stored in a transaction's string2 field next to a garment name and lets the user
 * edit it. onCreateDialog reads the title, garment name and transaction ID from the arguments and
 * loads the transaction before initViewsAndData fills the views. The arguments are therefore
 * required, because initViewsAndData reads the transaction immediately. OK writes the edited text
 * back and updates the stored transaction; Close leaves it unchanged. Both buttons hide the soft
 * keyboard before dismissing.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FlagRemarksDialog extends DialogFragment {
    private String garmentName;
    private TransactionDTO transaction;
    private String dialogTitle;
    public static final String PARAM_TRANSACTION_ID = "transactionID";
    public static final String PARAM_GARMENT_NAME = "garmentName";
    public static final String PARAM_TITLE = "dialogTitle";




    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Get the arguments
        Bundle args = getArguments();
        if (args != null) {
            garmentName = args.getString(PARAM_GARMENT_NAME);
            // getLong gives 0 when the key is missing, and that ID is then used for the lookup.
            long transactionId = args.getLong(PARAM_TRANSACTION_ID);
            dialogTitle = args.getString(PARAM_TITLE);
            // Loaded once here; the OK handler later changes and saves this same object.
            transaction = DatabaseHelper.getInstance().getTransactionDBManager().queryForId(transactionId);

        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_flag_remarks, null);
        initViewsAndData(dialogView);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .create();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    private void initViewsAndData(View view) {
        TextView tvTitle = view.findViewById(R.id.txtTitle);
        tvTitle.setText(dialogTitle);
        EditText etRemark = view.findViewById(R.id.editFLagRemark);
        etRemark.setText(transaction.getString2());
        TextView tvGarmentName = view.findViewById(R.id.txtGarmentName);
        tvGarmentName.setText(garmentName);


        // Selecting everything on focus lets new typing replace the existing remark at once.
        etRemark.setSelectAllOnFocus(true);

        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(v-> {
            final String remark = etRemark.getText().toString();
            transaction.setString2(remark);
            // Saves the changed remark to the database before the dialog closes.
            DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
            if ( etRemark != null ) {
                // Uses the edit field's window token so the keyboard opened for it is hidden
                // before the dialog goes away.
                closeKeyboard(requireActivity(), etRemark.getWindowToken());
            }
            dismiss();
        });

        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v-> {
            if ( etRemark != null ) {
                closeKeyboard(requireActivity(), etRemark.getWindowToken());
            }
            dismiss();
        });
    }

    /**
     * Static so it can be called with any context and window token; flags 0 requests a plain hide.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager inputManager = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        //onHide - forcing to close keyboard
        inputManager.hideSoftInputFromWindow(windowToken, 0);
    }

    public interface FlagRemarksDialogListener {
        void onOKFlagRemark(TransactionDTO transaction);
    }
}

/*
 * Asks the user to re-enter the collected payment amount and checks it against the amount passed
 * in the arguments before the settle screen may continue. onCreateDialog reads the arguments and
 * builds a dialog that can't be cancelled, optionally pinned at a vertical offset from the top;
 * onCreateView inflates the amount field and the confirm button. A matching amount records the
 * confirmed value on the hosting SettleActivity and may open its mark-other-invoices screen, while
 * a mismatch clears the activity's collected amount and closes. The confirm handler and onDismiss
 * cast the activity to SettleActivity, so the host must be one.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettleActivity;
import abs.ra.util.CustomToast;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class PaymentCompletionDialog extends DialogFragment {

    private DialogFragment thisFragment;
    private Activity activity;
    // View:
    private EditText editAmount;

    public final static String PARAM_TITLE = "PARAM_TITLE";
    public final static String COLLECTED_AMOUNT = "COLLECTED_AMOUNT";
    public final static String POSITION_RELATIVE_TO_COMPONENT_VERTICAL = "POSITION_RELATIVE_TO_COMPONENT_VERTICAL";
    //data:
    private String collectedAmount;
    private int positionRelativeToComponentVertical;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so dismissDialogFragment can dismiss this instance; activity is captured here for
        // the view and dialog callbacks created later.
        thisFragment = this;
        this.activity = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (editAmount.getText().toString().isEmpty() || ".".equals(editAmount.getText().toString())) {
                    CustomToast.showLong(activity, R.string.msgCollectedAmountNotEmpty);
                }
            }
        };


        Bundle args = getArguments();
        if (args != null) {
            collectedAmount = args.getString(COLLECTED_AMOUNT);
            positionRelativeToComponentVertical = args.getInt(POSITION_RELATIVE_TO_COMPONENT_VERTICAL);
            dialog.setTitle(args.getString(PARAM_TITLE));
        }

        // Bundle.getInt returns 0 for a missing key, so zero means no offset and the default
        // placement is kept; for example, 300 puts the dialog's top 300 px below the window top.
        if (positionRelativeToComponentVertical != 0) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.y = positionRelativeToComponentVertical;
            wlp.gravity = Gravity.TOP;
            window.setAttributes(wlp);
        }
        // Together with the back override, this leaves the confirm button as the only way to close
        // the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = View.inflate(new ContextThemeWrapper(activity.getApplicationContext(), R.style.ABSMaterialDesign3Theme),R.layout.dialog_payment_completion, null);

        editAmount = (EditText) v.findViewById(R.id.editAmountCollected);
        // Typed text goes through DecimalDigitsInputFilter with 7 and the app's number of amount
        // decimals; the click handler still rejects empty text and a lone "." before parsing.
        editAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfAmountDecimals())});

        Utils.focusAndShowKeyboard(editAmount, activity);


        Button btnConfirmAmount = (Button) v.findViewById(R.id.btnConfirmAmount);
        btnConfirmAmount.setOnClickListener((view) -> {
            if (!(editAmount.getText().toString().isEmpty() || ".".equals(editAmount.getText().toString()))) {

                // Compared as doubles, so "12.5" and "12.50" match; collectedAmount must be a
                // parseable number string.
                if (Double.parseDouble(collectedAmount) == Double.parseDouble(editAmount.getText().toString())) {
                    ((SettleActivity) activity).setShouldShowMarkOtherInvoices(false);

                    ((SettleActivity) activity).setCollectedAmountConfirmed(Double.parseDouble(editAmount.getText().toString()));

                    // A mark-other-invoices request made before confirming is consumed here, and
                    // that screen opens now.
                    if (((SettleActivity) activity).isMarkOtherInvoicesClicked()) {
                        ((SettleActivity) activity).setMarkOtherInvoicesClicked(false);
                        ((SettleActivity) activity).openMarkOtherInvoicesActivity();
                    }
                    dismissDialogFragment(true);
                } else {
                    CustomToast.showLong(activity, R.string.msgPaymentVerification);
                    ((SettleActivity) activity).clearCollectedAmount();
                    // The keyboard is hidden only on the success path.
                    dismissDialogFragment(false);
                }
            } else {
                CustomToast.showLong(activity, R.string.msgCollectedAmountNotEmpty);
            }
        });
        return v;
    }

    public void dismissDialogFragment(boolean hideKeyboard) {
        if (hideKeyboard){
            Utils.hideKeyboard(activity);
        }
        thisFragment.dismiss();
    }
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        ((SettleActivity) activity).setMarkOtherInvoicesClicked(false);
        // Runs on every dismissal, including a mismatch, so a pending mark-other-invoices request
        // never outlives the dialog.
        super.onDismiss(dialog);
    }
}

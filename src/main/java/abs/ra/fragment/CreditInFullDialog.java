/*
 * Credits an invoice in full once the user confirms and picks an adjustment reason. onCreateDialog
 * builds the view, fills the reason spinner from the credit-in-full reasons and wires the buttons.
 * It then reads the local and original invoice IDs from the arguments. Yes starts the
 * CreditInvoiceLines background task and dismisses. The task deletes the invoice's type 702 and
 * 701 transactions and creates one type 707 transaction carrying the chosen reason. It then sets
 * the invoice's total minus adjustment to its prebilled amount and asks the host, which must be an
 * InvoiceDetailsActivity, to refresh.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceDetailsActivity;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class CreditInFullDialog extends DialogFragment {
    /**
     * Fully qualified tag string, available to callers as a fragment tag.
     */
    public static final String TAG = "abs.ra.fragment.CreditInFullDialog";

    private Button btnYes;
    private Button btnNo;
    private Spinner spinnerAdjustmentReason;
    private ArrayAdapter<ReasonCodeDTO> reasonCodeAdapter;
    private long currentInvoiceID;
    private long currentInvoiceOriginalID;
    private Activity currentActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        currentActivity = this.getActivity();

        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_creditinfull, null);

        // The views and listeners are set up before the IDs are read; this is harmless because the
        // IDs are used only when the task runs.
        initViewAndData(v);
        initListeners();

        // Arguments are required: a null bundle fails here, and a missing key yields 0 from
        // getLong, so both invoiceID and invoiceOriginalID must be supplied.
        Bundle bundle = this.getArguments();
        currentInvoiceID = bundle.getLong("invoiceID");
        currentInvoiceOriginalID = bundle.getLong("invoiceOriginalID");

        AlertDialog creditInFullDialog = new MaterialAlertDialogBuilder(requireContext()).setView(v).create();

        creditInFullDialog.setCancelable(false);
        creditInFullDialog.setCanceledOnTouchOutside(false);
        return creditInFullDialog;
    }

    /**
     * Initialise user event listeners for the dialog
     */
    private void initListeners() {
        // The task is started before dismiss, and it keeps using the spinner and the stored
        // activity after the dialog closes.
        btnYes.setOnClickListener(view -> {
            new CreditInvoiceLines().execute();
            dismiss();
        });

        btnNo.setOnClickListener(view -> dismiss());
    }

    /**
     * Initialise views and prefill data at startup
     */
    private void initViewAndData(View view) {
        btnYes = view.findViewById(R.id.btnYes);
        btnNo = view.findViewById(R.id.btnNo);
        spinnerAdjustmentReason = view.findViewById(R.id.spinnerAdjustmentReason);

        populateSpinner();
        // Yes stays disabled when no credit-in-full reasons exist, so every credit that is started
        // has a selected reason.
        btnYes.setEnabled(reasonCodeAdapter != null && !reasonCodeAdapter.isEmpty());
    }

    /**
     * Method to populate the spinner with data
     */
    private void populateSpinner() {
        // The adapter shows each ReasonCodeDTO through its toString.
        List<ReasonCodeDTO> data = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllBillingAdjustmentReasonsForCreditInFull();
        reasonCodeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, data);
        spinnerAdjustmentReason.setAdapter(reasonCodeAdapter);
    }

    /**
     * Inner class that credits the invoice in full in the background
     */
    private class CreditInvoiceLines extends AsyncTask<String, Void, Void> {
        MaterialProgressDialog materialProgressDialog;

        @Override
        protected Void doInBackground(String... params) {
            // The earlier adjustment transactions are removed before the full credit is written,
            // and both steps run off the UI thread.
            deleteAllAdjustmentTransForInvoice();
            createFullInvoiceCreditTrans();
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress dialog is visible for
            // the whole database work.
            materialProgressDialog = new MaterialProgressDialog(requireActivity(), getResources().getString(R.string.txtCreditingInvoiceInFull));
            materialProgressDialog.show();
        }

        @Override
        protected void onPostExecute(Void v) {
            // The host is cast to InvoiceDetailsActivity, so this dialog may only be shown from
            // that activity, which then reloads its data.
            materialProgressDialog.dismiss();
            InvoiceDetailsActivity invoiceDetailsFragment = (InvoiceDetailsActivity) currentActivity;
            invoiceDetailsFragment.refreshData();
        }

        /**
         * Creates Transactions for complete credit
         */
        private void createFullInvoiceCreditTrans() {
            TransactionDTO transactionDTO = new TransactionDTO();

            // The transaction gets type 707 with status 1 and the original invoice ID. The invoice
            // object used below is loaded by the local ID.
            transactionDTO.setType(707);
            transactionDTO.setInvoiceID(currentInvoiceOriginalID);
            transactionDTO.setStatus(1);
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setRouteID(RouteAssistantApp.getCurrentRouteID());

            InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(currentInvoiceID);
            // This replaces the route ID set above with the current route's original ID, so the
            // stored value is the original one, as it is for the stop.
            transactionDTO.setRouteID(RouteAssistantApp.getCurrentRoute().getOriginalRouteID());
            transactionDTO.setStopID(RouteAssistantApp.getCurrentStop().getOriginalID());
            transactionDTO.setInvoiceDTO(invoiceDTO);
            // The route and stop references use the local IDs, while routeID and stopID hold the
            // original IDs.
            transactionDTO.setRouteDto(new RouteDTO(RouteAssistantApp.getCurrentRouteID()));
            transactionDTO.setStopDto(new StopDTO(RouteAssistantApp.getCurrentStopID()));
            // Set the reason code that was selected
            transactionDTO.setReasonCodeDTO((ReasonCodeDTO) spinnerAdjustmentReason.getSelectedItem());

            // The credit transaction is written before the invoice update, so a failure in the
            // update leaves the transaction in place.
            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

            // After the full credit, total minus adjustment equals the prebilled amount; for
            // example, a prebilled 120.00 makes it 120.00 whatever adjustments existed before.
            invoiceDTO.setTotalMinusAdjustment(invoiceDTO.getPrebilledAmount());
            DatabaseHelper.getInstance().getInvoiceDbMgr().update(invoiceDTO);
        }

        /**
         * Deletes the adjustment transactions (types 702 and 701) entered for an invoice when it is being completely credited
         */
        private void deleteAllAdjustmentTransForInvoice() {
            // Deletion is keyed by the local invoice ID, while the new credit transaction refers
            // to the original invoice ID.
            DatabaseHelper.getInstance().getTransactionDBManager().deleteInvoiceTransactionByType(currentInvoiceID, 702);
            DatabaseHelper.getInstance().getTransactionDBManager().deleteInvoiceTransactionByType(currentInvoiceID, 701);
        }
    }
}

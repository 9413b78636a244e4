/*
 * Records a loss replacement for one wearer inventory entry. The dialog takes a loss quantity, a
 * reason code and a remark, and checks the quantity against the remaining allowance. On
 * confirmation it writes a type 313 transaction, links it to the entry and, for chargeable
 * products, adds an invoice line, all in one database transaction. setWearerInventory must be
 * called before the dialog is created, because onCreateDialog loads the route, stop, customer
 * product and allowance from that entry into fields read by the later checks and save steps. When
 * the wearer inventory control check applies, a SimpleMessageDialog asks first and calls back here
 * to save.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.WearerInventoryActivity;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class LossReplacementDialog extends DialogFragment implements SimpleMessageDialog.SimpleMessageDialogListener {

    private final static String TAG = LossReplacementDialog.class.getName();
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    private static final String STATE_WEARER_INVENTORY = "STATE_WEARER_INVENTORY";
    private Activity currentActivity;
    private EditText editRemark;
    private EditText editLossQuantity;
    private Button btnOk;
    private Button btnCancel;
    private Spinner spinnerReasonCode;
    private String message;
    private List<ReasonCodeDTO> reasonCodes;
    private WearerInventoryDTO currentWearerInventory;
    /**
     * Holds the largest loss quantity actionOk accepts, computed in refreshData as the entry's max
     * inventory minus the distinct transactions already done for it.
     */
    private int numberOfTransactionForWI;
    private CustomerProductDTO customerProductDTO;
    /**
     * Set by the step that creates the transaction and read by the steps after it inside the same
     * database transaction; null until a save has started.
     */
    private TransactionDTO currentLossReplaceTransaction;
    private RouteDTO currentRoute;
    private StopDTO currentStop;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        this.currentActivity = requireActivity();
        Bundle bundle = getArguments();

        if (bundle != null) {
            message = bundle.getString(LossReplacementDialog.PARAM_MESSAGE);
        }
        if (savedInstanceState != null) {
            // After recreation the framework builds the fragment again without calling
            // setWearerInventory, so the entry saved in onSaveInstanceState is restored here
            // before refreshData reads it.
            currentWearerInventory = (WearerInventoryDTO) savedInstanceState.getSerializable(STATE_WEARER_INVENTORY);
        }

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_loss_replacement, null);
        initViewAndData(view);
        // Must run before initElements and checkAndSetOkBtnText, which read the reason codes,
        // customer product and stop loaded here.
        refreshData();
        initElements();
        checkAndSetOkBtnText();
        initListeners();

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        // Back presses and outside touches do not close the dialog, so it only ends through the OK
        // path or the cancel button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setWearerInventory(WearerInventoryDTO currentWearerInventory){
        this.currentWearerInventory = currentWearerInventory;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_WEARER_INVENTORY, currentWearerInventory);
    }

    private void initViewAndData(View root) {
        TextView txtLossReplacement = (TextView) root.findViewById(R.id.txtLossReplacement);
        txtLossReplacement.setText(message);
        editRemark = (EditText) root.findViewById(R.id.editRemark);
        editRemark.clearFocus();
        editLossQuantity = (EditText) root.findViewById(R.id.editLoss);
        editLossQuantity.clearFocus();
        btnOk = (Button) root.findViewById(R.id.btnLossOk);
        btnCancel = (Button) root.findViewById(R.id.btnLossCancel);
        spinnerReasonCode = (Spinner) root.findViewById(R.id.spinerReasonCode);
    }

    private void refreshData() {
        // Reason codes are loaded for transaction type 313, the same type the saved transaction
        // receives in createOrderReplaceTransaction.
        reasonCodes = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(313L);

        customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(this.currentWearerInventory.getCustomerID(), this.currentWearerInventory);

        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().getStopDTOforCustomer(currentWearerInventory.getCustomerID());

        numberOfTransactionForWI = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfDistinctTransactionsDoneForWiUniqueIDs(currentStop, currentWearerInventory);
        // Example: max inventory 10 with 3 distinct transactions already done leaves 7, so any
        // entry from 1 to 7 is accepted.
        numberOfTransactionForWI = currentWearerInventory.getMaxInv() - numberOfTransactionForWI;
    }

    private void initElements() {
        editLossQuantity.setHint(getResources().getString(R.string.txtEnterLossQuantity));
        initReasonCodeSpinner();
        // Runs after the spinner adapter is set because enableOkButton reads the selected item;
        // with the placeholder selected or an empty quantity, OK starts disabled.
        enableOkButton();
    }

    private void initListeners() {
        btnOk.setOnClickListener(v -> actionOk());
        editLossQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The OK state is recomputed on every edit, so clearing the field disables OK
                // again.
                enableOkButton();
            }
        });

        // Cancel only dismisses; nothing has been written to the database at this point.
        btnCancel.setOnClickListener(v -> getDialog().dismiss());

        spinnerReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                enableOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    private void actionOKLoss() {

        if (!createOrderReplaceTransaction()) {
            return;
        }
        Intent intent = new Intent(currentActivity.getApplicationContext(), WearerInventoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP closes any activities above an existing WearerInventoryActivity so the user
        // lands back on that screen.
        startActivity(intent);
    }

    private void actionOk() {

        // String.valueOf(Integer.MAX_VALUE) has 10 characters, so any entry of 10 or more
        // characters is rejected here and never reaches Integer.parseInt, where it could exceed
        // the int range.
        if (editLossQuantity.getText().toString().length() >= String.valueOf(Integer.MAX_VALUE).length()) {
            CustomToast.showLong(currentActivity.getApplicationContext(), getResources().getString(R.string.messageEnterValidNumber));

        } else if (Integer.parseInt(editLossQuantity.getText().toString()) > numberOfTransactionForWI || Integer.parseInt(editLossQuantity.getText().toString()) <= 0) {
            // Reached for zero, negative, or over-allowance values; with an allowance of 7,
            // entering 8 shows the exceeded message followed by 7.
            String txt = getResources().getString(R.string.exceededMaxValue) + " " + numberOfTransactionForWI;
            CustomToast.showLong(currentActivity.getApplicationContext(), txt);

        } else {

            // The save is delayed when the control message applies; it then runs only if the user
            // confirms through actionOkSimpleMessageDialog.
            if (shouldDisplayWearerInventoryControlMsg()) {
                openConfirmationMessageWIC();
            } else {
                actionOKLoss();
            }
        }
    }

    /**
     * Sets the text of the OK button, depending if the product is chargeable for loss or not.
     */
    private void checkAndSetOkBtnText() {
        btnOk.setText(isProductEligibleToBeChargedForLoss()
                ? getResources().getString(R.string.chargeLossNow)
                : getResources().getString(R.string.yes));
    }

    private boolean isProductEligibleToBeChargedForLoss() {
        // If the loss insurance for the product is set to NO AND the stop's "ChargeForLoss" setting is Y, then
        // this product will be charged for loss
        return customerProductDTO.getLossInsurance() == 0 && "Y".equals(currentStop.getChargeForLoss());
    }

    /**
     * Enables the 'OK' button IF:
     * - a reason code is SELECTED.
     * - a loss quantity is entered
     */
    private void enableOkButton() {
        ReasonCodeDTO reasonCode = (ReasonCodeDTO) spinnerReasonCode.getSelectedItem();
        // ID -1 marks the placeholder added by initReasonCodeSpinner, so OK stays disabled until a
        // real code is picked and a quantity is typed; the number's range is checked only in
        // actionOk.
        btnOk.setEnabled(reasonCode.getReasonCodeID() != -1 && !editLossQuantity.getText().toString().isEmpty());
    }

    private void initReasonCodeSpinner() {
        if (this.reasonCodes != null) {

            ArrayAdapter<ReasonCodeDTO> adapter;
            // A single code gets no placeholder and is shown selected by default, so OK depends
            // only on the quantity.
            if (this.reasonCodes.size() == 1) {
                adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, this.reasonCodes);
                spinnerReasonCode.setAdapter(adapter);
            } else if (this.reasonCodes.size() > 1) {
                // create additional item in spinner as "Select ordering reason"
                ReasonCodeDTO noSelectionReasonDTO = new ReasonCodeDTO(-1L);
                noSelectionReasonDTO.setDescription(getResources().getString(R.string.SelectReasonCodes));
                // The placeholder is appended to the loaded list itself, so it sits at the last
                // position that the selection below points to.
                this.reasonCodes.add(noSelectionReasonDTO);

                adapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, this.reasonCodes);
                spinnerReasonCode.setAdapter(adapter);
                // set spinner selection as the last index
                spinnerReasonCode.setSelection(adapter.getCount() - 1);
            }
        }

        spinnerReasonCode.requestFocus();
    }

    /**
     * Creates all database entities which are used by this type of transaction.
     * Since there are a couple of database create / update actions done in this method,
     * the method MUST be run inside a {@link TransactionManager#callInTransaction(ConnectionSource, Callable) database transaction}.
     *
     * @return false if the database transaction failed and nothing was saved; the user is told so.
     */
    private boolean createOrderReplaceTransaction() {
        try {
            // If any step throws, ORMLite rolls the whole database transaction back, so no partial
            // transaction, wearer inventory link or invoice line is kept.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            // Order matters: this step stores currentLossReplaceTransaction, which
                            // the next two steps attach to the entry and to the invoice line.
                            createOrderReplaceTransaction(currentWearerInventory);
                            updateCurrentWearerInventoryWithTransaction();
                            createBillLossReplaceInvoiceLine();

                            return null;
                        }
                    });
            return true;
        } catch (Exception ex) {
            // Any failure ends here: it is logged, the user sees the unexpected-error message, and
            // returning false stops actionOKLoss from leaving the screen.
            RaLog.e(TAG, "", ex);
            CustomToast.showLong(currentActivity.getApplicationContext(), getString(R.string.CODE_UNEXPECTED));
            return false;
        }
    }

    /**
     * Updates the WI object with a transaction that has completed all steps so it can be saved in the database.
     */
    private void updateCurrentWearerInventoryWithTransaction() {
        // Links the entry to the just-created transaction and persists that link.
        currentWearerInventory.setTransaction(currentLossReplaceTransaction);
        DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
    }

    private void createOrderReplaceTransaction(WearerInventoryDTO wearerInventoryDTO) {
        TransactionDTO tranDTO = new TransactionDTO();
        tranDTO.setRouteDto(currentRoute);
        tranDTO.setRouteID(currentRoute.getOriginalRouteID());
        tranDTO.setStopDto(currentStop);
        tranDTO.setStopID(currentStop.getOriginalID());
        tranDTO.setType(313);
        tranDTO.setStatus(1);
        tranDTO.setExportedTimestamp(null);

        tranDTO.setWearerID(wearerInventoryDTO.getWearerDTO().getWearerID());
        tranDTO.setWearerDto(wearerInventoryDTO.getWearerDTO());
        tranDTO.setWearerInvID(wearerInventoryDTO.getWearerInventoryID());
        tranDTO.setWearerInvDto(wearerInventoryDTO);
        tranDTO.setCustomerID(currentStop.getCustomerID());
        tranDTO.setCustomerProductDTO(customerProductDTO);

        tranDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        tranDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

        tranDTO.setReasonCodeDTO((ReasonCodeDTO) spinnerReasonCode.getSelectedItem());
        long quantity = Long.parseLong(editLossQuantity.getText().toString());

        // long1 carries the loss quantity; the next line keeps the earlier of the route driving
        // date and today, so a past driving date is kept while a future one is replaced by today.
        tranDTO.setLong1(quantity);
        //Must set either the current date or the route driving date, [if] the driving date is in the past.
        tranDTO.setLongDate1(Math.min(currentRoute.getDrivingDate(), ABSDateUtils.getLocalDateLong()));
        tranDTO.setLongDate2(ABSDateUtils.getMaxDateLong());
        tranDTO.setString7(editRemark.getText().toString());

        // The stored object is kept in currentLossReplaceTransaction so the later steps update
        // this same transaction.
        DatabaseHelper.getInstance().getTransactionDBManager().create(tranDTO);

        // the transaction is done, so keep the object reference
        currentLossReplaceTransaction = tranDTO;
    }

    /**
     * Creates an invoice line object, if the product is eligible to be chargeable for loss.
     */
    private void createBillLossReplaceInvoiceLine() {

        // Same test that chose the OK button text, so only a user who saw chargeLossNow gets an
        // invoice line.
        if (!isProductEligibleToBeChargedForLoss()) {
            return;
        }

        if (currentLossReplaceTransaction == null) {
            return;
        }

        InvoiceLineCreationProcess invoiceCreationProcess = new InvoiceLineCreationProcess(706, 9);
        invoiceCreationProcess.setValues(currentRoute, currentStop, null, (ReasonCodeDTO) spinnerReasonCode.getSelectedItem(), customerProductDTO);

        // Safe to parse as int because actionOk already rejected entries of 10 or more characters
        // and values outside 1 to the allowance.
        int lossQuantity = Integer.parseInt(editLossQuantity.getText().toString());

        // The returned line is written back onto the transaction so the transaction references its
        // invoice line.
        InvoiceLineDTO invoiceLineDTO = invoiceCreationProcess.createBillLossReplaceInvoiceLine(currentWearerInventory, lossQuantity);

        // update transaction with invoice reference
        updateTransactionWithInvoiceLine(currentLossReplaceTransaction, invoiceLineDTO);
    }

    private void updateTransactionWithInvoiceLine(TransactionDTO transactionDTO, InvoiceLineDTO invoiceLineDTO) {
        if (transactionDTO == null) {
            return;
        }

        transactionDTO.setInvoiceLineDTO(invoiceLineDTO);
        DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
    }

    /**
     * Determines if we have to display the ragged out message, according to the WEARER INVENTORY CONTROL module and WI count adjusted.
     */
    private boolean shouldDisplayWearerInventoryControlMsg(){
        boolean shouldDisplayWIC = false;

        if (RouteAssistantApp.hasModule("WEARERINVENTORYCONTROL") && customerProductDTO.getControlCircInventoryPerc()>0 && !editLossQuantity.getText().toString().isEmpty()) {
            // Example: max inventory 10 at 120 percent gives round(12.0) = 12; with 11 in
            // circulation, entering 2 makes 13, which exceeds 12 and triggers the message.
            int maxCircLimit = (int) Math.round(currentWearerInventory.getMaxInv() * customerProductDTO.getControlCircInventoryPerc()/100.0);
            int wiCountAdjusted = Integer.parseInt(editLossQuantity.getText().toString());

            // A limit that rounds to 0, such as max inventory 1 at 40 percent, skips the message.
            if (maxCircLimit > 0 && ((currentWearerInventory.getCircInv() + wiCountAdjusted) > maxCircLimit)) {
                shouldDisplayWIC = true;
            }
        }
        return shouldDisplayWIC;
    }

    /**
     *  Opens up a dialog which asks confirmation from the user, for taking the over circ garments out.
     */
    private void openConfirmationMessageWIC() {
        // Passing this fragment as the listener lets the confirmation dialog call
        // actionOkSimpleMessageDialog, which performs the save.
        DialogFragment dialog = new SimpleMessageDialog(this);
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgOldGarmsWillBeRagged));
        dialog.setArguments(args);
        dialog.show(requireActivity().getSupportFragmentManager(), getResources().getString(R.string.titleInvalidTruck));
    }

    /**
     * Interface (listener) from {@link SimpleMessageDialog.SimpleMessageDialogListener}.
     */
    @Override
    public void actionOkSimpleMessageDialog() {
        actionOKLoss();
    }
}

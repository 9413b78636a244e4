/*
 * Lists the invoices of the current stop and shows the stop's pay total and the cash collected. As
 * a BasicActivity it hands its layout to the base onCreate and fills in the init, initListeners
 * and mapObjectToView hooks. mapObjectToView loads the stop and picks either all invoices or only
 * the unlocked ones, depending on the PARAM_CALLED_FROM_BTN_SETTLED extra. It also computes the
 * full-credit total, which both the pay total and the existsFullCreditTrans flag depend on. A tap
 * opens the settle screen in settle mode and the invoice details screen otherwise, always after
 * setting the app-wide current invoice ID. A long press on an unsettled, fully credited invoice
 * asks through QuestionYesNoDialog whether to delete that credit, and actionYes carries out the
 * deletion.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class InvoicesActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Intent extra key that switches the screen to settle mode; the same value is passed on
     * unchanged to SettleActivity.
     */
    public static final String PARAM_CALLED_FROM_BTN_SETTLED = "PARAM_CALLED_FROM_BTN_SETTLED";
    private static final String TAG = InvoicesActivity.class.getName();
    private InvoicesAdapter invoicesAdapter;
    private List<InvoiceDTO> invoicesPerStop;
    boolean isCalledFromBtnSettled;
    StopDTO currentStop;
    StopDataDTO currentStopData;
    TextView txtValPayTotal, txtValTotalCash;
    /**
     * True when the totals of the fully credited invoices add up to a non-zero amount; it drives
     * the one-invoice shortcut in initInvoicesListView and onResume.
     */
    boolean existsFullCreditTrans;
    /**
     * Set by the long-click handler and read by actionYes, which runs later when the dialog is
     * answered.
     */
    InvoiceDTO selectedInvoiceDTO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Any exception from the base setup is only logged, so the activity stays open even if
            // the layout or data could not be set up.
            super.onCreate(savedInstanceState, R.layout.activity_invoices);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start InvoicesActivity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No full credit transactions and only one invoice: the details screen was shown directly
        if (!existsFullCreditTrans && invoicesPerStop.size() == 1) {
            finish();
        }
    }

    @Override
    public void init() {
        txtValPayTotal = (TextView) findViewById(R.id.valPayTotal);
        txtValTotalCash = (TextView) findViewById(R.id.valTotalCash);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void mapObjectToView() {
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // getBoolean gives false when the extra is absent, so the details mode is the default.
            isCalledFromBtnSettled = extras.getBoolean(PARAM_CALLED_FROM_BTN_SETTLED);
        }

        long currentStopID = RouteAssistantApp.getCurrentStopID();
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(currentStopID);
        try {
            // A failure here is only logged and leaves currentStopData unchanged; it is read only
            // when a settle-mode tap opens SettleActivity.
            currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(currentStopID);
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }

        if (isCalledFromBtnSettled) {
            // get all invoices that are not locked
            invoicesPerStop = DatabaseHelper.getInstance().getInvoiceDbMgr().getAllInvoicesUnLockedPerStop(currentStopID);
        } else {
            invoicesPerStop = DatabaseHelper.getInstance().getInvoiceDbMgr().getAllInvoicesPerStop(currentStopID);
        }

        // get full credited transactions' total
        double fullCreditedAmount = invoicesPerStop.stream()
                .filter(invoiceDTO -> DatabaseHelper.getInstance()
                        .getTransactionDBManager()
                        .existsFullCreditTransForInvoice(invoiceDTO.getId()))
                .mapToDouble(InvoiceDTO::getTotalMinusAdjustment).sum();
        // The stream sums getTotalMinusAdjustment over every invoice that has a full-credit
        // transaction. Example: credited invoices of 30 and 20 give 50 and set the flag; credited
        // invoices whose totals add up to 0 leave it false.
        existsFullCreditTrans = fullCreditedAmount != 0;

        // With no invoices, the list and both total labels are left unfilled.
        if (!invoicesPerStop.isEmpty()) {
            initInvoicesListView();
            try {
                // Runs both amount reads in one ORMLite transaction; an exception inside is only
                // logged and leaves the labels as they were.
                TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                        new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                // Pay total
                                double payTotal = DatabaseHelper.getInstance().getInvoiceDbMgr().computePrebilledAmountPerStop(currentStopID) +
                                        DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentAmountPerStop(currentStopID) -
                                        fullCreditedAmount;
                                // The pay total is the prebilled amount plus adjustments minus the
                                // fully credited amount. Example: 200 prebilled, -15 in
                                // adjustments and 50 fully credited show 135, formatted with the
                                // configured number of decimals.
                                txtValPayTotal.setText(Utils.formatDouble(payTotal, RouteAssistantApp.getNoOfAmountDecimals()));
                                // Get total cash collected for the current stop
                                double totalCashCollected = DatabaseHelper.getInstance().getTransactionDBManager().computeTotalCashCollectedByStop(currentStopID);
                                txtValTotalCash.setText(Utils.formatDouble(totalCashCollected, RouteAssistantApp.getNoOfAmountDecimals()));
                                return null;
                            }
                        });
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    private void initInvoicesListView() {
        invoicesAdapter = new InvoicesAdapter(getApplicationContext(), this, invoicesPerStop);
        invoicesAdapter.notifyDataSetChanged();
        ListView listView = (ListView) findViewById(R.id.listInvoices);
        listView.setAdapter(invoicesAdapter);
        // Start the invoice details screen directly when there is only one invoice
        if (!existsFullCreditTrans && invoicesPerStop.size() == 1) {
            // With one invoice and no full-credit transaction, its details screen opens straight
            // away; when a full credit exists, the list stays so the credit can be removed by a
            // long press.
            startInvoiceDetailsActivity();
        }

        // remove full credit transactions by long click
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // get the respective invoice
            selectedInvoiceDTO = (InvoiceDTO) parent.getItemAtPosition(position);
            // invoice not settled
            if (selectedInvoiceDTO.getStatus() != 1) {
                // if full credited transaction exists for the current invoice, ask to delete
                if (DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(selectedInvoiceDTO.getId()))
                    deleteFullCreditTrans();
            } else {
                // nothing to be performed on settled invoice
                return false;
            }
            // true marks the long press as handled for every unsettled invoice, whether or not a
            // dialog was shown; settled invoices return false.
            return true;
        });

        // set action when list item is clicked
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // In settle mode a tap opens SettleActivity. An invoice locked for auto-settle is
            // ignored without notice, and an invoice already settled (status 1) only shows a
            // toast.
            if (isCalledFromBtnSettled) {
                // if invoice is marked to lock and auto settle, ignore action
                InvoiceDTO invoiceDTO = invoicesAdapter.getItem(position);
                if (invoiceDTO.isLockAndAutoSettleOnRA()) {
                    return;
                }

                // Check if the current invoice is already settled
                if (invoiceDTO.getStatus() == 1) {
                    CustomToast.showLong(getApplicationContext(),
                            getResources().getString(R.string.msgInvoiceAlreadySettled));
                    return;
                }

                Intent intent = new Intent(getApplicationContext(), SettleActivity.class);
                intent.putExtra(PARAM_CALLED_FROM_BTN_SETTLED, isCalledFromBtnSettled);
                // Whether a signature is required comes from the stop data loaded in
                // mapObjectToView.
                intent.putExtra("PARAM_SIGNATURE_REQUIRED", currentStopData.isSignatureRequired());
                // The chosen invoice is handed over through the app-wide current invoice ID, not
                // through an intent extra.
                RouteAssistantApp.setCurrentInvoiceID(invoicesAdapter.getItemId(position));
                startActivity(intent);
            } else {
                // go to invoice details activity
                Intent intent = new Intent(getApplicationContext(), InvoiceDetailsActivity.class);
                // set current invoice ID
                RouteAssistantApp.setCurrentInvoiceID(invoicesAdapter.getItemId(position));
                startActivity(intent);
            }
        });
    }

    private void startInvoiceDetailsActivity() {
        Intent intent = new Intent(getApplicationContext(), InvoiceDetailsActivity.class);
        // set current invoice ID
        RouteAssistantApp.setCurrentInvoiceID(invoicesAdapter.getItemId(0));
        startActivity(intent);
    }

    private void deleteFullCreditTrans() {

        QuestionYesNoDialog questionDialog = new QuestionYesNoDialog();
        questionDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionDialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgDeleteFullCreditTransaction));
        questionDialog.setArguments(args);
        // The answer arrives through actionYes or actionNo of the QuestionYesNoDialogListener that
        // this activity implements.
        questionDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void actionYes() {
        // delete full credit transaction
        DatabaseHelper.getInstance().getTransactionDBManager().deleteFullCreditTransaction(selectedInvoiceDTO.getOriginalID());

        // The credit transaction is deleted by the invoice's original ID. The invoice's total
        // minus adjustment is then set to 0 and saved, and the details screen opens for the
        // selected invoice.
        selectedInvoiceDTO.setTotalMinusAdjustment(0);
        DatabaseHelper.getInstance().getInvoiceDbMgr().update(selectedInvoiceDTO);
        Intent intent = new Intent(getApplicationContext(), InvoiceDetailsActivity.class);
        RouteAssistantApp.setCurrentInvoiceID(selectedInvoiceDTO.getId());
        startActivity(intent);
    }

    @Override
    public void actionNo() {

    }

}

/*
 * Spreads a collected amount over the customer's open invoices and stores each choice as a
 * transaction of APPLY_PAYMENT_TYPE. In each such transaction, long1 holds the open invoice ID and
 * double1 holds the applied amount. On every resume, refreshData reloads the route, stop,
 * customer, invoice, open invoices and stored transactions. It then derives the amount to apply
 * and restores the checked state from those transactions, and on the first load only, when none
 * exist, it distributes the amount automatically. The button, the back press and the yes/no dialog
 * all reconcile the checked state with the stored transactions, creating or deleting records where
 * they differ.
 */
package abs.ra.activity.emailinvoices;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class MarkOtherInvoicesActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener{

    private static final String TAG = MarkOtherInvoicesActivity.class.getName();

    // Transaction type used for applying a payment to an open invoice
    private static final int APPLY_PAYMENT_TYPE = 752;

    /**
     * Reloaded in refreshData. The checked and applied amount held on each item form the working
     * selection that the adapter receives and that saves compare against the database.
     */
    private List<OpenInvoiceDTO> openInvoiceList;

    /**
     * The Callable inside createApplyPaymentTransaction reads this field, so it holds the most
     * recently built transaction, even one whose insert failed.
     */
    private TransactionDTO transactionDTO;

    /**
     * Snapshot taken in refreshData and used only to restore checks. saveAction refreshes it by
     * calling refreshData after writing.
     */
    private List<TransactionDTO> applyPaymentTransactionsList;

    private RecyclerView mRecyclerView;

    private CustomerDTO currentCustomer;

    private RouteDTO currentRoute;

    private StopDTO currentStop;

    private InvoiceDTO currentInvoice;

    private Button btnApplyInvoices;

    private TextView txtAppliedAmount;

    private TextView txtTotalAmountApplied;

    private TextView txtStillToApply;

    /**
     * The collected amount minus the invoice's adjustment and prebilled amount. With the UNFCUSTOM
     * module, it is the collected amount unchanged.
     */
    private double totalToApply;

    /**
     * Stays 0 when the launching intent lacks the "collectedAmount" extra. It is handed back
     * unchanged in the result.
     */
    private double collectedAmount;

    /**
     * Set by refreshButtonText. saveAction uses it to choose between syncing the selection and
     * deleting every apply transaction.
     */
    private boolean btnApply;

    /**
     * Cleared after the first refreshData, so automatic distribution runs at most once per
     * activity instance even though onResume repeats.
     */
    private boolean openedScreen =true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerOnBackPressed();

        setContentView(R.layout.activity_mark_other_invoices);

        initComponents();
        initListeners();
    }

    private void registerOnBackPressed() {
        // Sets the result first, so the caller gets collectedAmount whether the screen closes now
        // or after the dialog. The first invoice whose checked state disagrees with the stored
        // transactions opens the question and stops here without finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                setIntentForSettleActivity();
                for(OpenInvoiceDTO openInvoiceDTO: openInvoiceList) {

                    // && binds tighter than ||, so this is true in either direction of mismatch:
                    // checked but unsaved, or saved but unchecked.
                    if (openInvoiceDTO.isChecked() && !existsApplyPaymentTransaction(openInvoiceDTO.getId()) ||
                            !openInvoiceDTO.isChecked() && existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                        showMarkInvoiceQuestion();
                        return;
                    }
                }
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Data and adapter are rebuilt on every resume, not only at creation.
        refreshData();
    }

    private void initComponents() {
        txtAppliedAmount = (TextView) findViewById(R.id.txtAppliedAmount);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        btnApplyInvoices = (Button) findViewById(R.id.btnApplyInvoices);
        txtTotalAmountApplied = (TextView) findViewById(R.id.txtTotalAmountApplied);
        txtStillToApply = (TextView) findViewById(R.id.txtStillToApply);

        mRecyclerView.setHasFixedSize(true);

        Intent intent = getIntent();
        // The extra is read as a Serializable and unboxed to double.
        if(intent.hasExtra("collectedAmount")){
            collectedAmount = (double) intent.getSerializableExtra("collectedAmount");
        }
    }

    private void initListeners(){
        btnApplyInvoices.setOnClickListener(v -> {
            saveAction();
        });
    }

    private void refreshData() {
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        openInvoiceList = DatabaseHelper.getInstance().getOpenInvoiceDBManager().getAllOpenInvoices(true);
        applyPaymentTransactionsList = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerByType(MarkOtherInvoicesActivity.APPLY_PAYMENT_TYPE);
        // A current invoice ID of -1 means no invoice is selected, so the stop's invoice is used
        // instead.
        if(RouteAssistantApp.getCurrentInvoiceID() == -1){
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(currentStop.getId());
        }
        else{
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
        }

        // Example: adjustment 5 and prebilled 15 give 20. With 100 collected, totalToApply becomes
        // 80, or stays 100 under UNFCUSTOM.
        double zeroAmount = Utils.round(currentInvoice.getTotalAdjustment()+currentInvoice.getPrebilledAmount(), RouteAssistantApp.getNoOfAmountDecimals());

        if(RouteAssistantApp.hasModule("UNFCUSTOM")){
            totalToApply = collectedAmount;
        }
        else{
            totalToApply = Utils.subtractDoubles(collectedAmount, zeroAmount);
        }

            // A zero or negative total is shown as the literal "0.00" whatever the decimals
            // setting, while totalToApply itself keeps the negative value.
            txtAppliedAmount.setText(totalToApply > 0 ? Utils.formatDouble(totalToApply,RouteAssistantApp.getNoOfAmountDecimals()): "0.00");

        setAppliedAmount();
        // Auto-distribution only when nothing is stored yet, so saved choices are never
        // overwritten on reopen.
        if(applyPaymentTransactionsList.isEmpty() && openedScreen){
            applyAmountAutomatically();
        }
        openedScreen = false;
        populateRecycleView();
        refreshButtonState();
    }

    private void populateRecycleView(){
        // A new adapter is built on every refresh with the current list and total.
        MarkOtherInvoicesAdapter appliedInvoicesAdapter = new MarkOtherInvoicesAdapter(MarkOtherInvoicesActivity.this, openInvoiceList, totalToApply);
        LinearLayoutManager mLayoutManager =
                new LinearLayoutManager(getApplicationContext());


        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(appliedInvoicesAdapter);
    }

    /**
     * Route and stop are stored by their original IDs, while the customer is stored by its own ID.
     * The insert runs inside an ORMLite transaction. Any exception is logged and turned into a
     * null return, which saveAction counts as not created.
     */
    private TransactionDTO createApplyPaymentTransaction(OpenInvoiceDTO openInvoice){
        transactionDTO = new TransactionDTO();
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setStopID(currentStop.getOriginalID());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setCustomerID(currentCustomer.getId());
        transactionDTO.setType(APPLY_PAYMENT_TYPE);
        transactionDTO.setStatus(0);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setInvoiceDTO(currentInvoice);
        transactionDTO.setInvoiceID(currentInvoice.getOriginalID());
        transactionDTO.setLong1(openInvoice.getId());
        transactionDTO.setDouble1(openInvoice.getAppliedAmount());
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG,"",e);
            return null;
        }

        return transactionDTO;
    }

    /**
     * Looks the transaction up by open invoice ID and deletes whatever that lookup returns.
     */
    private void deleteApplyPaymentTransaction(long openInvoiceID) {
        TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().getApplyPaymentTransactionByOpenInvoiceID(openInvoiceID);
        DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
    }

    /**
     * For each invoice, scans the stored transactions until one matches. Each non-matching
     * transaction checked before the match resets the applied amount to 0. With no transactions,
     * the inner loop never runs, so loaded amounts and checks are kept. Nothing here unchecks an
     * invoice.
     */
    private void setAppliedAmount(){
        for(OpenInvoiceDTO openInvoiceDTO: openInvoiceList){
            for(TransactionDTO transaction: applyPaymentTransactionsList){
                if(transaction.getLong1() == openInvoiceDTO.getId()){
                    openInvoiceDTO.setChecked(true);
                    openInvoiceDTO.setAppliedAmount(transaction.getDouble1());
                    break;
                }
                else{
                    openInvoiceDTO.setAppliedAmount(0d);
                }
            }
        }
    }

    /**
     * Greedy fill in list order. Example: 80 to apply over open amounts 50 and 40 gives the first
     * 50, leaves 30, and gives the second 30. Invoices with an open amount of 0 or less are
     * skipped and stay unchecked.
     */
    private void  applyAmountAutomatically() {
        double totalCashAmount = this.totalToApply;

        for(OpenInvoiceDTO openInvoice : openInvoiceList){
            if(!(totalCashAmount > 0)) break;

            if(openInvoice.getOpenAmount() > 0){
                //If totalAmount is less than open amount entire amount is applied
                //otherwise open amount is applied and the rest remains in totalCashAmount to be applied in The next invoices
                if(totalCashAmount <= openInvoice.getOpenAmount()){
                    openInvoice.setAppliedAmount(totalCashAmount);
                    totalCashAmount = 0;
                }
                else {
                    openInvoice.setAppliedAmount(openInvoice.getOpenAmount());
                    totalCashAmount = Utils.subtractDoubles(totalCashAmount, openInvoice.getOpenAmount());
                }
                openInvoice.setChecked(true);
            }
        }
    }

    private void showPaymentMessage(boolean created) {
        if(created) {
            Toast.makeText(getApplicationContext(), R.string.msgPaymentApplied, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.msgPaymentUnapplied, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Enabled when any invoice is checked, or when none is checked but transactions exist, which
     * allows removing them all. With nothing checked, the label reads Apply. With something
     * checked, it reads Unapply unless refreshButtonText finds a checked invoice without a
     * transaction.
     */
    public void refreshButtonState(){
        boolean invoiceSelected = false;

        for(OpenInvoiceDTO invoice: openInvoiceList){
            if(invoice.isChecked()){
                invoiceSelected = true;
                break;
            }
        }

        boolean actionApply = false;
        boolean transactionsExist = false;

        //No invoice is checked but apply transactions exist
        if(!invoiceSelected && existsApplyPaymentTransactions()){
            actionApply = true;
            transactionsExist = true;
        }
        //All the invoices are unchecked and there is no Apply Transaction
        if(!invoiceSelected && !existsApplyPaymentTransactions()){
            actionApply = true;
        }

        btnApplyInvoices.setEnabled(invoiceSelected || transactionsExist);
        refreshButtonText(actionApply);
    }

    private void refreshButtonText(boolean actionApply){
        // Example: two invoices checked, both already saved, gives Unapply with btnApply false.
        // Checking a third, unsaved one switches to Apply with btnApply true.
        btnApplyInvoices.setText(actionApply ? R.string.txtApplyInvoices : R.string.txtUnapplyInvoices );
        btnApply = false;

        for(OpenInvoiceDTO invoice: openInvoiceList){
            if(invoice.isChecked() && !existsApplyPaymentTransaction(invoice.getId())){
                btnApplyInvoices.setText(R.string.txtApplyInvoices);
                btnApply = true;
                break;
            }
        }
    }

    /**
     * When btnApply is true, creates transactions for checked but unsaved invoices and deletes
     * them for unchecked but saved ones. created becomes true if at least one insert succeeds.
     * Otherwise, every open invoice's transaction is deleted. The toast reports applied or
     * unapplied, and refreshData reloads the screen.
     */
    private void saveAction(){
        boolean created = false;

        if(btnApply) {
            for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
                if (openInvoiceDTO.isChecked() && !existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                    if (createApplyPaymentTransaction(openInvoiceDTO) != null) {
                        created = true;
                    }
                } else if (!openInvoiceDTO.isChecked() && existsApplyPaymentTransaction(openInvoiceDTO.getId())) {
                    deleteApplyPaymentTransaction(openInvoiceDTO.getId());
                }
            }
        }
        else{
            for (OpenInvoiceDTO openInvoiceDTO : openInvoiceList) {
                deleteApplyPaymentTransaction(openInvoiceDTO.getId());
            }
            created = false;
        }
        showPaymentMessage(created);
        refreshData();
    }

    private void setIntentForSettleActivity() {
        Intent intent = new Intent();

        intent.putExtra("collectedAmount", collectedAmount);
        // Result code 1 carries collectedAmount back unchanged, whatever was applied.
        setResult(1, intent);
    }

    /**
     * The activity implements the dialog's listener, and actionYes and actionNo below handle the
     * two answers.
     */
    private void showMarkInvoiceQuestion(){
        Bundle bundle = new Bundle();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        bundle.putString("PARAM_TITLE",  getResources().getString(R.string.titleQuestion));
        bundle.putString("PARAM_MESSAGE",  getResources().getString(R.string.msgApplyInvoices));
        questionYesNoDialog.setArguments(bundle);
        questionYesNoDialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleQuestion));
    }

    /**
     * Example: totalToApply 80 with 50 applied shows 50 as applied and 30 still to apply.
     */
    public void updateAppliedQuantities(double amount) {
        txtTotalAmountApplied.setText(Utils.formatDouble(amount, RouteAssistantApp.getNoOfAmountDecimals()));
        txtStillToApply.setText(Utils.formatDouble(Utils.subtractDoubles(totalToApply, amount), RouteAssistantApp.getNoOfAmountDecimals()));
    }

    /**
     * Each call is a database query, and the loops call it once or twice per invoice.
     */
    private boolean existsApplyPaymentTransaction(long openInvoiceId){
        return DatabaseHelper.getInstance().getTransactionDBManager().getApplyPaymentTransactionByOpenInvoiceID(openInvoiceId) != null;
    }

    private boolean existsApplyPaymentTransactions(){
        List<TransactionDTO> transactionDTOs = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerByType(MarkOtherInvoicesActivity.APPLY_PAYMENT_TYPE);
        return !transactionDTOs.isEmpty();
    }

    public boolean isBtnApply() {
        return btnApply;
    }

    /**
     * Runs the same create-or-delete reconciliation as saveAction's apply branch, whatever
     * btnApply holds. It shows no toast and ignores failed inserts before closing.
     */
    @Override
    public void actionYes() {
        for(OpenInvoiceDTO openInvoiceDTO: openInvoiceList){
            if(openInvoiceDTO.isChecked() && !existsApplyPaymentTransaction(openInvoiceDTO.getId())){
                transactionDTO = createApplyPaymentTransaction(openInvoiceDTO);
            }
            else if(!openInvoiceDTO.isChecked() && existsApplyPaymentTransaction(openInvoiceDTO.getId())){
               deleteApplyPaymentTransaction(openInvoiceDTO.getId());
            }
        }

        finish();
    }

    @Override
    public void actionNo() {
        finish();
    }
}

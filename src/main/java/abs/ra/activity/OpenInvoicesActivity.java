/*
 * Shows the current customer's open invoices with their summed open amount and lets the user mark
 * invoices to be emailed; each marked invoice becomes one stored transaction addressed to the
 * invoice contact's email, or else the customer's email. refreshData runs on every resume and
 * reloads the route, stop, customer, invoice list and contact from the database, then rebuilds the
 * list, the total and the button. The email button works as a toggle: refreshButtonText sets
 * btnSend, and saveAction either creates transactions (send) or removes status-1 ones (undo). On
 * back, if any checked invoice still has no transaction, a yes/no dialog decides whether to create
 * them before the activity closes.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.emailinvoices.OpenInvoiceRecycleAdapter;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class OpenInvoicesActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    private final static String TAG = OpenInvoicesActivity.class.getName();
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private TextView txtTotalAmount, txtCustomerName, txtAccountNumber, txtInvoiceCP, txtEmailOf, txtMissing, txtEmail;
    /**
     * Sum of getOpenAmount over openInvoiceList, recomputed from zero by calculateTotalAmount on
     * every refresh.
     */
    private double totalAmount = 0;
    private boolean emailInvoices;
    /**
     * Loaded in refreshData; the back handler, the dialog callbacks and the button handlers all
     * iterate it and read each invoice's checked flag.
     */
    private List<OpenInvoiceDTO> openInvoiceList;
    private boolean hasContactEmail;
    private boolean hasCustomerEmail;
    private ContactPersonDTO contactPerson;
    /**
     * Address written into every created transaction; set by populateEmailFields and stays null
     * when neither the contact nor the customer has an email.
     */
    private String email;
    private Button btnEmail;
    /**
     * True means the button sends (some checked invoice has no transaction yet); false means it
     * undoes. Set only by refreshButtonText.
     */
    private boolean btnSend;

    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is always enabled, so the system back action never closes the activity
        // directly; handleOnBackPressed decides whether to ask first or finish.
        registerOnBackPressed();


        setContentView(R.layout.activity_open_invoices);

        initComponents();
        initListeners();

    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                boolean selected = false;

                // Stops at the first checked invoice with no email transaction; if there is none,
                // for example when every checked invoice already has one, the activity simply
                // finishes.
                for (OpenInvoiceDTO invoice : openInvoiceList) {
                    if (invoice.isChecked() && !existsEmailTransaction(invoice.getId())
                    ) {
                        selected = true;
                        break;
                    }
                }
                if (selected) {
                    showEmailQuestion();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void initComponents() {
        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        txtInvoiceCP = findViewById(R.id.txtInvoiceCP);
        txtEmailOf = findViewById(R.id.txtEmailOf);
        txtMissing = findViewById(R.id.txtMissing);
        txtEmail = findViewById(R.id.txtEmail);
        btnEmail = findViewById(R.id.btnEmail);

        // Get the reference to RecycleView in the XML Code
        mRecyclerView = findViewById(R.id.my_recycler_view);
        // Set this option so that Layout can be optimized (Recommended)
        mRecyclerView.setHasFixedSize(true);
        // Module flag; together with a known email it controls whether the button is shown and
        // whether the adapter allows selecting invoices.
        emailInvoices = RouteAssistantApp.hasModule("EmailInvoicesYN");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void refreshData() {
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        openInvoiceList = DatabaseHelper.getInstance().getOpenInvoiceDBManager().getAllOpenInvoices(false);
        contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().getInvoiceContactPerson();
        hasContactEmail = contactPerson != null && contactPerson.getEmail() != null && !contactPerson.getEmail().isEmpty();
        // Assumes the current customer ID resolves to a row; a null customer would throw here.
        hasCustomerEmail = currentCustomer.getEmail() != null && !currentCustomer.getEmail().isEmpty();
        txtCustomerName.setText(currentCustomer.getCustomerName());
        txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));

        // Order matters: populateEmailFields sets email, which populateRecycleView and the button
        // checks below read.
        populateEmailFields();
        populateRecycleView();
        calculateTotalAmount();
        txtTotalAmount.setText(Utils.formatDouble(totalAmount, RouteAssistantApp.getNoOfAmountDecimals()));

        // Visible only with the module enabled and at least one email source, e.g. module on, no
        // contact email, customer email present gives VISIBLE.
        btnEmail.setVisibility(emailInvoices && (hasContactEmail || hasCustomerEmail) ? View.VISIBLE : View.GONE);
        btnEmail.setEnabled(email != null && !email.isEmpty());
        // Recomputes the enabled state from the invoices and stored transactions, replacing the
        // value set on the line above.
        refreshButtonState();
    }

    private void initListeners() {
        btnEmail.setOnClickListener(e -> saveAction());
    }

    private void populateEmailFields() {
        // The invoice contact's email wins over the customer's; the customer email is used only
        // when the contact has none or no contact exists.
        if (hasContactEmail) {
            this.email = contactPerson.getEmail();
            txtInvoiceCP.setText(contactPerson.getName());
            txtEmail.setText(this.email);
        } else if (hasCustomerEmail) {
            this.email = currentCustomer.getEmail();
            txtEmailOf.setText(getString(R.string.txtEmail));
            txtEmail.setText(email);
        } else {
            // No email anywhere: the available name or label is still shown, and the missing-email
            // notice becomes visible.
            if (contactPerson != null) {
                txtInvoiceCP.setText(contactPerson.getName());
            } else {
                txtEmailOf.setText(getString(R.string.txtEmail));
            }
            txtMissing.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty invoice list yields a total of 0.
     */
    private void calculateTotalAmount() {
        totalAmount = 0;
        for (OpenInvoiceDTO openInvoice : openInvoiceList) {
            totalAmount += openInvoice.getOpenAmount();
        }
    }

    /**
     * The user's answer comes back through actionYes or actionNo, which this activity implements.
     */
    private void showEmailQuestion() {
        Bundle bundle = new Bundle();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgEmailSelectedInvoices));
        questionYesNoDialog.setArguments(bundle);
        questionYesNoDialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleQuestion));
    }

    @Override
    public void actionYes() {
        // Checked invoices without a transaction get one; unchecked invoices lose theirs unless a
        // status-2 transaction exists. Checked invoices that already have a transaction are left
        // as they are.
        for (OpenInvoiceDTO openInvoice : openInvoiceList) {
            if (openInvoice.isChecked() && !existsEmailTransaction(openInvoice.getId())) {
                createEmailTransaction(openInvoice);
            } else {
                if (!openInvoice.isChecked() && !existsEmailTransactionExported(openInvoice.getId())) {
                    deleteEmailTransaction(openInvoice.getId());
                }
            }
        }
        finish();
    }

    @Override
    public void actionNo() {
        finish();
    }

    /**
     * Builds one transaction for an invoice; long1 holds the invoice ID, which
     * getEmailTransactionByOpenInvoiceID uses later to find it, and string5 holds the email.
     */
    private void createEmailTransaction(OpenInvoiceDTO openInvoice) {
        TransactionDTO transaction = new TransactionDTO();
        transaction.setRouteID(currentRoute.getOriginalRouteID());
        transaction.setRouteDto(currentRoute);
        // Outside off-cycle mode the transaction is also tied to the current stop; in off-cycle
        // mode no stop is set.
        if (!RouteAssistantApp.isOffCycleMode()) {
            transaction.setStopID(currentStop.getOriginalID());
            transaction.setStopDto(currentStop);
        }
        transaction.setCustomerID(currentCustomer.getId());
        // email invoice transaction, ready for export
        transaction.setType(751);
        transaction.setStatus(1);
        transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transaction.setLong1(openInvoice.getId());
        transaction.setString5(email);
        // A failed insert is only logged; the caller goes on and the user sees no error.
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                        DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
                        return null;
                    }
            );
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    private void deleteEmailTransaction(long openInvoiceId) {
        // Looks up the invoice's email transaction by invoice ID and passes the result to delete
        // without checking it.
        TransactionDTO exits = DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionByOpenInvoiceID(openInvoiceId);
        DatabaseHelper.getInstance().getTransactionDBManager().delete(exits);
    }

    private void populateRecycleView() {
        List list = openInvoiceList;

        // The last argument is true only when the module is on and an email is known, the same
        // condition used for the button.
        OpenInvoiceRecycleAdapter mAdapter = new OpenInvoiceRecycleAdapter(this, list, emailInvoices && email != null && !email.isEmpty());
        Context mContext = getApplicationContext();

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Branch on btnSend: send creates transactions for checked invoices that have none and calls
     * delete for every other invoice not found with status 2; undo handles only checked invoices,
     * deleting a status-1 transaction or, when there is no status-2 one, creating one, and
     * unchecks each invoice it touches.
     */
    private void saveAction() {
        //Check If the Button is Invoke event or Undo Event
        if (btnSend) {
            boolean emailSend = false;
            for (OpenInvoiceDTO openInvoice : openInvoiceList) {
                if (openInvoice.isChecked() && !existsEmailTransaction(openInvoice.getId())) {
                    emailSend = true;
                    createEmailTransaction(openInvoice);
                } else {
                    if (!existsEmailTransactionExported(openInvoice.getId())) {
                        deleteEmailTransaction(openInvoice.getId());
                    }
                }
            }
            // The sent toast appears only if at least one transaction was created in this pass.
            if (emailSend) {
                showEmailMessage(true);
            }
            refreshData();
        } else {
            for (OpenInvoiceDTO openInvoice : openInvoiceList) {
                if (openInvoice.isChecked()) {
                    if (existsEmailTransactionReadyForExport(openInvoice.getId())) {
                        deleteEmailTransaction(openInvoice.getId());
                        openInvoice.setChecked(false);
                    } else if (!existsEmailTransactionExported(openInvoice.getId())) {
                        createEmailTransaction(openInvoice);
                        openInvoice.setChecked(false);
                    }
                }

            }
            // Undo always ends with the not-sent toast, after the list has been reloaded.
            refreshData();
            showEmailMessage(false);
        }

    }

    private void showEmailMessage(boolean emailSend) {
        if (emailSend) {
            CustomToast.showLong(getApplicationContext(), R.string.msgEmailSend);
        } else {
            CustomToast.showLong(getApplicationContext(), R.string.msgNoEmailSend);
        }
    }

    /**
     * Starts from the undo label and switches to send at the first checked invoice with no
     * transaction; e.g. one checked invoice that already has a transaction plus one unchecked
     * invoice keeps the undo label.
     */
    private void refreshButtonText() {
        btnEmail.setText(R.string.txtUndoEmailInvoices);
        btnSend = false;
        for (OpenInvoiceDTO openInvoice : openInvoiceList) {
            if (openInvoice.isChecked() && !existsEmailTransaction(openInvoice.getId())) {
                btnEmail.setText(R.string.txtEmailInvoices);
                btnSend = true;
                break;
            }
        }
    }

    /**
     * Enables the Invoice Email button only if:
     * - If there is no email transaction in db with status READY FOR EXPORT: Only enable if there is at least one checked invoice with no
     * corresponding email transaction in db.
     * - Otherwise: Always enable if there is at least one email transaction with status READY FOR EXPORT.
     */
    public void refreshButtonState() {
        refreshButtonText();
        boolean enableSend = false;
        for (OpenInvoiceDTO openInvoice : openInvoiceList) {
            if (openInvoice.isChecked() && !existsEmailTransaction(openInvoice.getId())) {
                enableSend = true;
                break;
            }
        }

        // Checks whether any status-1 email transaction is stored, independent of which invoices
        // are checked.
        boolean existSentEmailTransaction = existEmailTransactionWithStatusReadyForExport();

        btnEmail.setEnabled((existSentEmailTransaction || enableSend));
    }

    /**
     * True for any stored email transaction for this invoice, whatever its status.
     */
    private boolean existsEmailTransaction(long openInvoiceID) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionByOpenInvoiceID(openInvoiceID) != null;
    }

    private boolean existEmailTransactionWithStatusReadyForExport() {
        return DatabaseHelper.getInstance().getTransactionDBManager().existSentEmailTransactionWithStatus(1);
    }

    /**
     * Status 1 is the value the undo path treats as removable.
     */
    private boolean existsEmailTransactionReadyForExport(long openInvoiceID) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionWithStatusForID(openInvoiceID, 1) != null;
    }

    /**
     * Status 2 marks transactions that the send, undo and dialog paths never delete.
     */
    private boolean existsEmailTransactionExported(long openInvoiceID) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getEmailTransactionWithStatusForID(openInvoiceID, 2) != null;
    }

}

/*
 * Shows the current customer's latest statement with its lines and prebilled total, and lets the
 * user queue or undo an email of that statement as a stored transaction row. Every resume reloads
 * customer, route, stop and statement using the app's current IDs, redraws the lines, picks the
 * email address and then sets the button state. The button logic and the click handler share
 * emailLastStatementTransaction. A click creates or deletes that row inside a database
 * transaction, then re-reads it to relabel the button.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StatementDTO;
import abs.ra.dao.StatementLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class LastStatementActivity extends AppCompatActivity {

    private final static String TAG = LastStatementActivity.class.getName();
    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private StatementDTO currentStatement;
    private TextView txtStatementNumber;
    private TextView txtDate;
    private TextView txtTotalAmount;
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private LinearLayout layoutLastStatement;
    private TextView txtEmailOf;
    private TextView txtContactPerson;
    private TextView txtEmail;
    private Button btnEmailLastStatement;

    /**
     * Email transaction recorded for the shown statement, or null when none exists;
     * refreshButtonState re-reads it from the database, and its status decides what a button click
     * does.
     */
    private TransactionDTO emailLastStatementTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged and not rethrown, so the activity still goes
        // on to onResume even if setup stopped part way.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_last_statement);
            initComponents();
        } catch (Exception ex) {
            RaLog.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume picks up changes made elsewhere, because the customer, route
        // and stop are looked up again from the app's current IDs.
        refreshData();

    }

    private void initComponents() {

        txtStatementNumber = findViewById(R.id.txtStatementValue);
        txtDate = findViewById(R.id.txtDateValue);
        txtTotalAmount = findViewById(R.id.txtTotalAmount);
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        layoutLastStatement = findViewById(R.id.layoutLastStatement);

        txtEmailOf = findViewById(R.id.txtEmailOf);
        txtContactPerson = findViewById(R.id.txtContactPerson);
        txtEmail = findViewById(R.id.txtEmail);
        btnEmailLastStatement = findViewById(R.id.btnEmailLastStatement);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        initListeners();
    }

    private void refreshData() {
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentStatement = DatabaseHelper.getInstance().getStatementDBManager().getStatementForCurrentCustomer();
        // The header and lines are filled only when both a statement and a customer were found;
        // otherwise these views keep their earlier text, yet the email and button steps below
        // still run.
        if (currentStatement != null && null != currentCustomer) {
            txtCustomerName.setText(currentCustomer.getCustomerName());
            txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            txtStatementNumber.setText(String.valueOf(currentStatement.getStatementNumber()));
            txtDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(LastStatementActivity.this,
                    ABSDateUtils.fromLongToLocalDate(currentStatement.getStatementDate()).atStartOfDay(), false));
            // Clearing first keeps repeated resumes from appending the same lines twice.
            layoutLastStatement.removeAllViews();
            List<StatementLineDTO> lstOfStmtLines = DatabaseHelper.getInstance().getStatementLineDBManager().getStatementLineList(currentStatement.getId());
            if (!lstOfStmtLines.isEmpty()) {
                for (StatementLineDTO statementLine : lstOfStmtLines) {
                    // Negative amounts are drawn red and zero or positive amounts blue; for
                    // example -12.5 is red and 0 is blue.
                    View dataLine = UIFactory.createNewLine(LastStatementActivity.this, statementLine.getStatementLineDesc(),
                            ABSDateUtils.fromLongToLocalDate(statementLine.getTransactionDate()), statementLine.getAmount(),
                            statementLine.getAmount() < 0 ? R.color.textColorRed : R.color.textColorBlue);
                    layoutLastStatement.addView(dataLine);
                }
            }
            // The total is the statement's stored prebilled amount formatted to the app's
            // configured decimals, not a sum of the lines shown above.
            txtTotalAmount.setText(Utils.formatDouble(currentStatement.getPrebilledAmount(),
                    RouteAssistantApp.getNoOfAmountDecimals()));
        }
        // setEmail must run before refreshButtonState, which enables the button only when txtEmail
        // holds text.
        setEmail();

        refreshButtonState();
    }


    private void setEmail() {
        ContactPersonDTO contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().getInvoiceContactPerson();
        // Update email text box with customer email. If contact Person is available,
        // update it with contact Person email.
        txtEmail.setText(currentCustomer != null ? currentCustomer.getEmail() : "");
        // The contact person wins only when one exists and has a non-empty email; then the label,
        // the visible contact name and the address switch to that contact, otherwise the
        // customer's email (or an empty string with no customer) stays.
        if (!(contactPerson == null || (contactPerson.getEmail() == null || "".equalsIgnoreCase(contactPerson.getEmail())))) {
            txtEmailOf.setText(getResources().getString(R.string.txtEmailOf));
            txtContactPerson.setVisibility(View.VISIBLE);
            txtContactPerson.setText(contactPerson.getName());
            txtEmail.setText(contactPerson.getEmail());
        }
    }

    private void refreshButtonState() {


        // With the feature off the button is left untouched; with it on, the button is shown but
        // stays disabled unless the checks below pass.
        if (RouteAssistantApp.isEmailStatementActive()) {
            btnEmailLastStatement.setVisibility(View.VISIBLE);
            btnEmailLastStatement.setEnabled(false);
            if (currentStatement == null) {
                return;
            }
            emailLastStatementTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getEmailStatementTransaction(currentStatement.getId());
            // The button is enabled only when an address is shown and the transaction is missing
            // or has a status other than 2; for example, status 1 gives an enabled undo button,
            // status 2 keeps it disabled, and no transaction gives the email label.
            if (!"".equalsIgnoreCase(txtEmail.getText().toString())
                    && (emailLastStatementTransaction == null || emailLastStatementTransaction.getStatus() != 2)) {
                btnEmailLastStatement.setEnabled(true);
                btnEmailLastStatement.setText(getResources().getString(R.string.btnEmailLastStatement));
                if (emailLastStatementTransaction != null && emailLastStatementTransaction.getStatus() == 1) {
                    btnEmailLastStatement.setText(getResources().getString(R.string.btnUndoEmailLastStatemet));
                }
            }
        }

    }

    private void initListeners() {

        // Only two actions exist: with no transaction one is created, and with status 1 it is
        // deleted; any other status only refreshes. The refresh re-reads the row so the label
        // matches the database.
        btnEmailLastStatement.setOnClickListener(v -> {
            if (null == emailLastStatementTransaction) {
                createEmailLastStatementTransaction();
            } else if (emailLastStatementTransaction.getStatus() == 1) {
                deleteEmailLastStatementTransaction();
            }
            refreshButtonState();
        });
    }

    private void deleteEmailLastStatementTransaction() {
        try {
            // The delete and the field reset run in one database transaction; a failure is only
            // logged, and the following refreshButtonState re-reads whatever row remains.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                DatabaseHelper.getInstance().getTransactionDBManager().deleteById(emailLastStatementTransaction.getId());
                emailLastStatementTransaction = null;
                CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgNoEmailSend));
                return null;
            });
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
    }

    private void createEmailLastStatementTransaction() {
        // Creating a Email Last Statement Transaction.
        try {
            // The new row links the route, the customer, the statement ID stored as invoice ID and
            // the displayed address kept in string5, with status 1, which the button logic treats
            // as undoable.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                emailLastStatementTransaction = new TransactionDTO();
                emailLastStatementTransaction.setRouteDto(currentRoute);
                emailLastStatementTransaction.setRouteID(currentRoute.getOriginalRouteID());
                emailLastStatementTransaction.setCustomerID(currentCustomer.getId());

                if (!RouteAssistantApp.isOffCycleMode()) {
                    //In Off Cycle Mode, Stop related columns will be null.
                    emailLastStatementTransaction.setStopDto(currentStop);
                    emailLastStatementTransaction.setStopID(currentStop.getOriginalID());
                }
                emailLastStatementTransaction.setType(750);
                emailLastStatementTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
                emailLastStatementTransaction.setStatus(1);
                emailLastStatementTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
                emailLastStatementTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
                emailLastStatementTransaction.setInvoiceID(currentStatement.getId());
                emailLastStatementTransaction.setString5(txtEmail.getText().toString());
                DatabaseHelper.getInstance().getTransactionDBManager().create(emailLastStatementTransaction);
                CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgEmailSend));
                return null;
            });
        } catch (Exception ex) {
            RaLog.e(TAG, "", ex);
        }
    }
}

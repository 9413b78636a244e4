/*
 * Shows the scan actions allowed at the current stop and starts the screen for the one chosen.
 * onCreate reads an optional ScanAction extra, binds the views, loads the stop, its stop data, the
 * customer and whether a full-credit transaction exists for the stop's unsettled invoice, then
 * sets which buttons show. onResume recounts the transactions of each type and writes the counts
 * onto the buttons. Each action stores its transaction type, and sometimes a reason code or flag
 * ID, in RouteAssistantApp before starting the next activity. Soil and delivery choose a
 * single-read or multi-read screen from the UHF reader module and device preferences, and may ask
 * the user through a yes/no dialog that calls back into this activity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.deliveryscan.DeliveryScanMultiReadActivity;
import abs.ra.activity.deliveryscan.DeliveryScanSingleReadActivity;
import abs.ra.activity.deliveryscan.ScanAction;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class SelectScanActionActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener
{
    private TextView txtCustomerName, txtAccountNr;

    /**
     * Transaction counts per type, refilled by populateScanTransactionLists on every resume and
     * shown under each button label.
     */
    private int customerTransactionsSoil, stopTransactionsReturn, stopTransactionDelivery, stopTransactionsFlag,
            stopTransactionsReplace, stopTransactionsDamage;
    private Button soilButton;
    private Button deliveryButton;
    private Button flagButton;
    private Button replaceButton;
    private Button returnsButton;
    private Button abuseBillNowButton;
    /**
     * Loaded once in initData; displayScanActions reads both for soil and delivery visibility, and
     * isDamageButtonEnabled reads the customer.
     */
    private StopDataDTO currentStopData;
    private CustomerDTO currentCustomer;
    /**
     * Stays null when the intent has no "scanActions" extra, and then areWearerActionsEnabled
     * returns false.
     */
    private ScanAction scanAction;
    /**
     * Kept because the single/multi dialog answers later through actionYes or actionNo, which must
     * still know which button opened it.
     */
    private boolean soilButtonPressed;
    private static final String SINGLE_READ = "singleRead";
    private static final String MULTI_READ = "multiRead";
    /**
     * Computed once in initData; true keeps the abuse/bill-now button disabled.
     */
    private boolean existsFullCreditTrans;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_scan_action);
        Intent intent = getIntent();
        if (intent.hasExtra("scanActions"))
            scanAction = (ScanAction) intent.getSerializableExtra("scanActions");
        // Must run before initListeners, because the buttons that get listeners are only assigned
        // by findViewById inside it.
        initViewAndData();
        initListeners();
    }

    private void initListeners()
    {
        soilButton.setOnClickListener(view -> actionSoilOrDelivery(true));
        deliveryButton.setOnClickListener(view -> actionSoilOrDelivery(false));
        flagButton.setOnClickListener(view -> actionFlag());
        replaceButton.setOnClickListener(view -> openSelectReasonCode(801));
        returnsButton.setOnClickListener(view -> actionReturns());
        abuseBillNowButton.setOnClickListener(view -> openSelectReasonCode(806));
    }

    private void actionSoilOrDelivery(boolean isSoil)
    {
        // if soilButton was pressed it is true, false if the delivery button was pressed
        soilButtonPressed = isSoil;

        // Decision: without the UHFREADER module, or with it but multiread off, the scan is single
        // read; with multiread on and scan-multi-read-all-customers on it goes straight to multi
        // read; with multiread on but that option off the user is asked.
        DevicePreferences dp = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        if(RouteAssistantApp.hasModule("UHFREADER"))
        {
            if(dp.isMultiread())
            {
                if(dp.isScanMultiReadAllCust())
                {
                    selectSoilOrDeliveryAction(isSoil, MULTI_READ);
                }else
                {
                    showScanSelectionDialog();
                }
            }else
            {
                selectSoilOrDeliveryAction(isSoil, SINGLE_READ);
            }
        }else
        {
            selectSoilOrDeliveryAction(isSoil, SINGLE_READ);
        }
    }

    private void selectSoilOrDeliveryAction(boolean actionSoil, String scanType)
    {
        if(actionSoil)
        {
            actionSoilScan(scanType);
        }else
        {
            actionDelivery(scanType);
        }
    }

    private void initData()
    {
        // The stop is used only to fill the header texts.
        StopDTO stop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

        currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        txtCustomerName.setText(stop.getCustomername());
        txtAccountNr.setText(String.valueOf(stop.getCustomerNumber()));
        InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getNotSettledInvoicePerStop(RouteAssistantApp.getCurrentStopID());
        // Stays -1 when the stop has no unsettled invoice, and that -1 is passed on to
        // existsFullCreditTransForInvoice.
        long invoiceID = -1;
        if (invoice != null) {
            invoiceID = invoice.getId();
        }
        existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(invoiceID);

        // Runs last because it reads currentStopData, currentCustomer and existsFullCreditTrans
        // set above.
        displayScanActions();
    }


    private void populateScanTransactionLists()
    {
        // The type codes here are the ones the action methods store: 803 soil, 800 flag, 801
        // replace, 806 abuse/bill-now, 808 delivery; returns use a separate query for returned
        // transactions that are not damaged, not a count of 804.
        customerTransactionsSoil = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionNumberByType(803L);
        stopTransactionsFlag = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionNumberByType(800L);
        stopTransactionsReplace = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionNumberByType(801L);
        stopTransactionsDamage = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionNumberByType(806L);
        stopTransactionsReturn = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfReturnedTransactionsThatAreNotDamaged();
        stopTransactionDelivery = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionNumberByType(808L);
    }

    private void refreshData()
    {
        populateScanTransactionLists();
        displayTextOnButtons();
        // Clears the flag ID that actionFlag may have stored, so it does not carry into the next
        // action.
        RouteAssistantApp.setCurrentScanFlagID(-1);
    }

    private void initViewAndData()
    {
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNr = findViewById(R.id.txtAccountNoHeader);

        flagButton = findViewById(R.id.btnFlag);
        replaceButton = findViewById(R.id.btnReplace);
        soilButton = findViewById(R.id.btnScanSoil);
        returnsButton = findViewById(R.id.btnReturnItems);
        abuseBillNowButton = findViewById(R.id.btnAbuseBillNow);
        deliveryButton = findViewById(R.id.btnDelivery);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        initData();
    }

    @Override
    protected void onResume()
    {
        // Runs on every resume, including the first one after onCreate, so counts include
        // transactions recorded in the screens started from here.
        refreshData();
        super.onResume();
    }


    private void actionFlag()
    {
        Intent intent;
        // With exactly one flag the selection screen is skipped and its ID is stored for
        // ScanItemActivity; with several SelectFlagActivity lets the user pick; null or empty
        // shows a toast and starts nothing.
        List<FlagDTO> flags = DatabaseHelper.getInstance().getFlagDBMgr().getFlagsForSpecificType(
                1, true);

        if (flags != null && !flags.isEmpty())
        {
            if (flags.size() == 1)
            {
                intent = new Intent(this, ScanItemActivity.class);
                RouteAssistantApp.setCurrentScanFlagID(flags.get(0).getID());
            } else
            {
                intent = new Intent(this, SelectFlagActivity.class);
            }
            RouteAssistantApp.setCurrentTransactionType(800);
            startActivity(intent);
        } else
        {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.noFlag));
        }
    }

    private void actionSoilScan(String scanType)
    {
        Intent intent;

        if(scanType.equals(SINGLE_READ))
        {
            intent = new Intent(this, ScanItemActivity.class);
            RouteAssistantApp.setCurrentReasonCodeID(-1); // we don't have a reasonCodeType for SOIL
        }else
        {
            intent = new Intent(this, MultiScanItemsActivity.class);
        }

        RouteAssistantApp.setCurrentTransactionType(803);
        startActivity(intent);
    }

    private void actionReturns()
    {
        Intent intent;

        intent = new Intent(this, ScanReturnedItemsActivity.class);
        // Tells ScanReturnedItemsActivity it was opened for scanning returned items.
        intent.putExtra("scanReturnedItems", true);
        RouteAssistantApp.setCurrentTransactionType(804);

        startActivity(intent);
    }

    private void openSelectReasonCode(int codeType)
    {
        Intent intent;
        // Same pattern as flags: one reason code is stored and ScanItemActivity opens directly,
        // several open SelectReasonCodeActivity, none shows a toast.
        List<ReasonCodeDTO> reasons = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(codeType);

        if (reasons != null && !reasons.isEmpty())
        {
            if (reasons.size() == 1)
            {
                intent = new Intent(getApplicationContext(), ScanItemActivity.class);
                RouteAssistantApp.setCurrentReasonCodeID(reasons.get(0).getReasonCodeID());
            } else
            {
                intent = new Intent(getApplicationContext(), SelectReasonCodeActivity.class);
            }
            RouteAssistantApp.setCurrentTransactionType(codeType);
            startActivity(intent);
        } else
        {
            // Only 806 gets the abuse message; any other code, here 801, gets the replace message.
            CustomToast.showLong(getApplicationContext(), codeType == 806 ? getResources().getString(R.string.noReasonAbuse) : getResources().getString(R.string.noReasonReplace));
        }
    }

    private void actionDelivery(String scanType)
    {
        // Only the scan type picks the class; both delivery screens get transaction type 808.
        Intent intent = new Intent(this, scanType.equals(SINGLE_READ) ? DeliveryScanSingleReadActivity.class : DeliveryScanMultiReadActivity.class);
        RouteAssistantApp.setCurrentTransactionType(808);
        startActivity(intent);
    }

    private void displayTextOnButtons()
    {
        soilButton.setText(getResources().getString(R.string.btnSoilLabel) + "\n" + customerTransactionsSoil);
        flagButton.setText(getResources().getString(R.string.btn_flag_label) + "\n"  + stopTransactionsFlag);
        replaceButton.setText(getResources().getString(R.string.btn_replace_label) + "\n" + stopTransactionsReplace);
        returnsButton.setText(getResources().getString(R.string.btn_returns_label) + "\n" + stopTransactionsReturn);
        abuseBillNowButton.setText(getResources().getString(R.string.btnAbuseBillNow) + "\n" + stopTransactionsDamage);
        // The delivery label takes the count as a format argument instead of a newline and
        // concatenation.
        deliveryButton.setText(getResources().getString(R.string.btn_delivery_label, stopTransactionDelivery));
    }

    public void showScanSelectionDialog()
    {
        Bundle bundle = new Bundle();
        QuestionYesNoDialog questionYesNo = new QuestionYesNoDialog();
        // Yes means single read and No means multi read, matching actionYes and actionNo below.
        questionYesNo.setBntYesMessage(getResources().getString(R.string.msgSingleRead));
        questionYesNo.setBntNoMessage(getResources().getString(R.string.msgMultiRead));
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleQuestion));
        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgScanSelection));
        questionYesNo.setArguments(bundle);
        questionYesNo.show(getSupportFragmentManager(), getResources().getString(R.string.titleQuestion));
    }

    private void displayScanActions()
    {

        // Soil needs both the soil-scan module and the stop data's on-site permission, while
        // delivery checks the customer instead.
        if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN") && currentStopData.isOnSiteSoilScanAllowed())
        {
            soilButton.setVisibility(View.VISIBLE);
        } else
        {
            soilButton.setVisibility(View.GONE);
        }

        if (RouteAssistantApp.hasModule("ROUTEASSISTANTDELIVERYSCAN") && currentCustomer.isOnSiteDeliveryScanAllowed())
        {
            deliveryButton.setVisibility(View.VISIBLE);
        } else
        {
            deliveryButton.setVisibility(View.GONE);
        }

        // Wearer buttons become INVISIBLE, keeping their layout space, unless scanAction is
        // ALL_OPTIONS; the abuse button becomes GONE and also needs the bill-damage module.
        flagButton.setVisibility(areWearerActionsEnabled() ? View.VISIBLE : View.INVISIBLE);
        replaceButton.setVisibility(areWearerActionsEnabled() ? View.VISIBLE : View.INVISIBLE);
        returnsButton.setVisibility(areWearerActionsEnabled() ? View.VISIBLE : View.INVISIBLE);
        abuseBillNowButton.setVisibility(areWearerActionsEnabled() && RouteAssistantApp.hasModule("ROUTEASSISTANTBILLDAMAGE") ? View.VISIBLE : View.GONE);
        // Enabled state is set apart from visibility, so the abuse button can show but be
        // disabled.
        abuseBillNowButton.setEnabled(isDamageButtonEnabled());
    }

    private boolean isDamageButtonEnabled() {
        // Queries the invoice again; every condition must hold: customer allows bill-damage-now,
        // an unsettled invoice exists with status 0, settlement is active and no full-credit
        // transaction exists.
        InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getNotSettledInvoicePerStop(RouteAssistantApp.getCurrentStopID());
        return currentCustomer.isAllowBillDamageNow() && invoice != null && invoice.getStatus() == 0
                && RouteAssistantApp.getSettlementActive() && !existsFullCreditTrans;
    }

    public boolean areWearerActionsEnabled()
    {
        // Only ALL_OPTIONS gives true; null or any other ScanAction gives false.
        if(scanAction== ScanAction.ALL_OPTIONS)
            return true;
        else
            return false;
    }

    @Override
    public void actionYes()
    {
        // soilButtonPressed routes the answer back to soil or delivery.
        selectSoilOrDeliveryAction(soilButtonPressed,SINGLE_READ);
    }

    @Override
    public void actionNo()
    {
        selectSoilOrDeliveryAction(soilButtonPressed,MULTI_READ);

    }
}

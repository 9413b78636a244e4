/*
 * Credits every prebilled invoice line of one wearer in a single step. onCreate reads the wearer
 * number and invoice id from the intent and fills the reason spinner, and each onResume reloads
 * the route, stop, invoice, wearer summary and wearer lines from the database. Save with a reason
 * selected passes each line through creditInvoiceLine, which writes a 701 or 702 transaction that
 * negates the prebilled quantity. It then recalculates the invoice, any auto replacement line and
 * the wearer inventory inside one database transaction per line. currentTransaction and the
 * adjustment fields are shared state, overwritten for each line, so lines must be credited one
 * after another.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.AdjustmentReasonDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.List;

public class WearerFullCreditActivity extends AppCompatActivity {

    public static final String TAG = WearerFullCreditActivity.class.getName();

    /**
     * Stays 0 when the intent lacks "invoice_id"; together with wearerNumber it selects the
     * summary row refreshData shows.
     */
    private long invoiceID;
    private long wearerNumber;
    private TextView txtWearerNumber;
    private TextView txtWearerName;
    private TextView txtPrebilledAmount;
    private TextView txtToBeCreditedAmount;
    private Spinner spReasonCode;

    /**
     * Set only by the spinner listener; while it is null, Save shows a toast instead of crediting.
     */
    private ReasonCodeDTO adjustReason;

    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private InvoiceDTO currentInvoice;
    /**
     * Reassigned for each credited line; the transaction lambda and helpers read it instead of
     * taking a parameter.
     */
    private TransactionDTO currentTransaction;
    /**
     * The line being credited; its ID selects the adjustments copied onto currentTransaction.
     */
    private InvoiceLineDTO creditedInvoiceLine;


    /**
     * Read once at creation; when true, Double6 and Double7 tax values are written on every
     * transaction built here.
     */
    private boolean hasModuleVertexTax;

    /**
     * Reloaded on every resume; this is the list Save walks.
     */
    private List<InvoiceLineDTO> wearerInvoiceLines;
    private List<TransactionDTO> lossReturnedAdjustmentTransactions;
    /**
     * Both adjustment fields are reset and looked up again for each line; if both are found, the
     * damage one is used.
     */
    private TransactionDTO billForLossAdjustmentTransaction;
    private TransactionDTO billDamageAdjustmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearer_full_credit);
        // Must run before initListeners, which attaches to the spinner found here.
        initViewsAndData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, so the labels and wearerInvoiceLines follow
        // the database rather than values cached at creation.
        refreshData();
    }

    private void refreshData() {
        // Route, stop and invoice come from app-wide current IDs, not from the intent extras.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
        int noOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();

        List<InvoiceLineDTO> invoiceLinesWearerSummary = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllWearerSummarizedInvoices(invoiceID, wearerNumber);
        // Assumes at least one summarized row; an empty result throws IndexOutOfBoundsException.
        InvoiceLineDTO wearerSummarized = invoiceLinesWearerSummary.get(0);
        // Lines are selected by wearer number alone; invoiceID is not passed.
        wearerInvoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesPerWearer(wearerNumber);

        txtWearerNumber.setText(String.valueOf(wearerSummarized.getWearerNumber()));
        txtWearerName.setText(String.valueOf(wearerSummarized.getWearerName()));
        txtPrebilledAmount.setText(Utils.formatDouble(wearerSummarized.getPrebilledAmt(), noOfAmountDecimals));
        // Shown credit is prebilled plus extra adjustment, e.g. 25.00 and -5.00 display 20.00 at
        // two decimals.
        txtToBeCreditedAmount.setText(Utils.formatDouble(wearerSummarized.getPrebilledAmt() + wearerSummarized.getWearerExtraAdjustment(), noOfAmountDecimals));

    }

    private void initListeners() {
        spReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each ReasonCodeDTO is displayed through its toString by the ArrayAdapter.
                adjustReason = (ReasonCodeDTO) spReasonCode.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    private void initViewsAndData() {
        txtWearerNumber = findViewById(R.id.txtWearerNumber);
        txtWearerName = findViewById(R.id.txtWearerName);
        txtPrebilledAmount = findViewById(R.id.txtPrebilledAmount);
        txtToBeCreditedAmount = findViewById(R.id.txtToBeCreditedAmount);
        spReasonCode = findViewById(R.id.spReasonCode);

        AdjustmentReasonDBManager adjustmentReasonDbMgr = DatabaseHelper.getInstance().getAdjustmentReasonDBManager();
        // The cast relies on the manager returning an ArrayList; another List type would throw
        // ClassCastException.
        ArrayList<ReasonCodeDTO> reasonCodeNormal = (ArrayList<ReasonCodeDTO>) adjustmentReasonDbMgr.getAllReasonCodeForAdjust(true, false, false, false, 701);

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, reasonCodeNormal);
        spReasonCode.setAdapter(adapter);

        if (getIntent().hasExtra("wearerNumber")) {
            // getSerializableExtra yields a boxed Long, which the cast unboxes.
            wearerNumber = (long) getIntent().getSerializableExtra("wearerNumber");
        }

        if (getIntent().hasExtra("invoice_id")) {
            invoiceID = (long) getIntent().getSerializableExtra("invoice_id");
        }
        hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_wearer_full_credit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();

        if (itemId == R.id.action_save) {
            // Without a reason, the event is consumed and the screen stays open.
            if (adjustReason == null) {
                CustomToast.showLong(this, R.string.msgWearerFullCreditReasonNotAvailable);
                return true;
            } else {
                // Credits run synchronously on this thread; a failing line is only logged, so the
                // loop continues and the screen still finishes.
                creditAllInvoiceLines();
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void creditAllInvoiceLines() {
        // Each iteration overwrites currentTransaction and the adjustment fields, so no state
        // carries over between lines.
        for (InvoiceLineDTO currentLine : wearerInvoiceLines) {
            creditInvoiceLine(currentLine);

        }


    }

    public void creditInvoiceLine(InvoiceLineDTO currentInvoiceLine) {

        // An existing 701 or 702 transaction for this line is reused, so crediting again updates
        // it instead of adding a second one.
        currentTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(currentInvoiceLine.getInvoice().getId(), currentInvoiceLine.getId(), 701,
                702);

        // Captured before Double1 is reset, so recalculateInvoice gets the amount that was on the
        // line before this credit, or 0 for a new transaction.
        final double originalAmount = currentTransaction != null ? currentTransaction.getDouble1() : 0;

        creditedInvoiceLine = currentInvoiceLine;
        computeLossReturnedAdjustmentTransactions();

        // Negating credits the full quantity: prebilled 3 gives -3.
        Long prebilledQty = (long) -currentInvoiceLine.getPrebilledQty();
        if (currentTransaction == null) {
            currentTransaction = createNewTransaction();
            currentTransaction.setInvoiceLineDTO(currentInvoiceLine);
            currentTransaction.setInvoiceLineID(currentInvoiceLine.getOriginalID());
        }
        currentTransaction.setReasonCodeDTO(adjustReason);
        currentTransaction.setLong1(prebilledQty);
        currentTransaction.setDouble1(0.0);


        // A zero price or zero quantity leaves the amount at 0. Example: price 4.50 and quantity
        // -3 give -13.50.
        if (currentInvoiceLine.getPrice() * prebilledQty != 0) {
            if (hasModuleVertexTax) {
                // Tax base is the prebilled amount plus the change, so prebilled 13.50 plus -13.50
                // yields 0 tax.
                currentTransaction.setDouble6(Utils.round((currentInvoiceLine.getPrebilledAmt() + prebilledQty * currentInvoiceLine.getPrice()) * currentInvoiceLine.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals()));
                currentTransaction.setDouble7(currentInvoiceLine.getTotalTax());
            }
            currentTransaction.setDouble1(Utils.round(prebilledQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()));
        } else {
            currentTransaction.setDouble1(0.0);
        }

        currentTransaction.setLong2(0L);
        currentTransaction.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
        currentTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        // Type follows the sign of the amount: positive gives 702, zero or negative gives 701, so
        // a full credit of a priced line ends up as 701.
        currentTransaction.setType(currentTransaction.getDouble1() > 0 ? 702 : 701);
        // Only status -1 is reset to 0; any other status on a reused transaction is kept.
        if (currentTransaction.getStatus() == -1) {
            currentTransaction.setStatus(0);
        }

        try {

            // All writes for this line commit together or roll back together; the exception is
            // logged below and not rethrown.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                // The wearer details of a damage adjustment take precedence over those of a loss
                // adjustment and are copied before the save.
                if (billDamageAdjustmentTransaction != null) {
                    fillAdjustmentTransactionWithDetails(billDamageAdjustmentTransaction);
                } else if (billForLossAdjustmentTransaction != null) {
                    fillAdjustmentTransactionWithDetails(billForLossAdjustmentTransaction);
                }

                DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(currentTransaction);
                // lines of type 8 do not recalculate the invoice
                if (currentTransaction != null && currentTransaction.getInvoiceLineDTO().getLineType() == 8) {
                } else {
                    // Only lines whose type is not 8 trigger invoice recalculation, auto
                    // replacement and the inventory update.
                    InvoiceLineAdjustmentProcess invoiceLineAdjProcess = new InvoiceLineAdjustmentProcess();
                    invoiceLineAdjProcess.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
                    invoiceLineAdjProcess.recalculateInvoice(currentTransaction, originalAmount, true, false);
                    // Runs after the main recalculation because it reads the new quantity from
                    // currentTransaction.getLong1().
                    recalculateAutoReplacementLine(invoiceLineAdjProcess, currentInvoiceLine);

                    // The quantity is narrowed to int before updating the inventory.
                    updateWIQtyToBeReturned(currentTransaction.getLong1().intValue(), currentInvoiceLine);

                }
                return null;
            });
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }

    }

    private void recalculateAutoReplacementLine(InvoiceLineAdjustmentProcess invoiceLineAdjProcess, InvoiceLineDTO invoiceLine) {
        // Applies only when the invoice type is not 2 and the credited line has source method 4.
        if (currentInvoice.getInvoiceType() != 2 && invoiceLine.getSrcMethod() == 4) {
            InvoiceLineDTO autoReplacementLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAutoReplacementInvoiceLine();
            if (autoReplacementLine != null) {
                // check if there is already a transaction for this line
                TransactionDTO autoCalcTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(RouteAssistantApp.getCurrentInvoiceID(),
                        autoReplacementLine.getId(), 701, 702);
                final double autoOriginalAmount = autoCalcTransaction != null ? autoCalcTransaction.getDouble1() : 0;
                if (autoCalcTransaction == null) {
                    autoCalcTransaction = createNewTransaction();
                    autoCalcTransaction.setInvoiceLineDTO(autoReplacementLine);
                    autoCalcTransaction.setInvoiceLineID(autoReplacementLine.getOriginalID());
                }

                // Quantity left after the credit times the source percentage. Example: prebilled
                // 10 with -4 at 20 gives 1.2; a full credit leaves 0.
                double rawQty = ((invoiceLine.getPrebilledQty() + currentTransaction.getLong1()) * invoiceLine.getSrcPercentage()) / 100.0; // adjust quantity
                long adjustQty = Utils.roundUpAutoReplQty(rawQty);
                double adjustAmount = Utils.round(((adjustQty - autoReplacementLine.getPrebilledQty()) * autoReplacementLine.getPrice()), RouteAssistantApp.getNoOfAmountDecimals()); // adjust amount
                // Stores the difference from the auto line's prebilled quantity. Example:
                // adjustQty 2 and prebilled 5 give -3, and at price 1.00 an amount of -3.00.
                autoCalcTransaction.setLong1(adjustQty - autoReplacementLine.getPrebilledQty());
                autoCalcTransaction.setDouble1(adjustAmount);
                if (hasModuleVertexTax) {
                    autoCalcTransaction.setDouble6(Utils.round((((adjustQty - autoReplacementLine.getPrebilledQty()) * autoReplacementLine.getPrice()) + autoReplacementLine.getPrebilledAmt()) * autoReplacementLine.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals()));
                    autoCalcTransaction.setDouble7(autoReplacementLine.getTotalTax());
                }
                autoCalcTransaction.setReasonCodeDTO(adjustReason);
                autoCalcTransaction.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
                autoCalcTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
                // Same sign rule as the credited line: only a positive amount becomes 702.
                autoCalcTransaction.setType(autoCalcTransaction.getDouble1() > 0 ? 702 : 701);
                if (autoCalcTransaction.getStatus() == -1) {
                    autoCalcTransaction.setStatus(0);
                }
                DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(autoCalcTransaction);
                // recalculate invoice after auto replacement line is updated
                invoiceLineAdjProcess.setValues(currentInvoice, invoiceLine, currentRoute, currentStop);
                // The auto replacement transaction is passed with its amount before this update as
                // the amount argument.
                invoiceLineAdjProcess.recalculateInvoice(autoCalcTransaction, autoOriginalAmount, true, false);
            }
        }
    }


    private void computeLossReturnedAdjustmentTransactions() {
        // Cleared first so a previous line's adjustments cannot be copied onto this one.
        billForLossAdjustmentTransaction = null;
        billDamageAdjustmentTransaction = null;

        // Queried with the invoice ID held in RouteAssistantApp and the credited line's ID.
        lossReturnedAdjustmentTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionsByTypes(RouteAssistantApp.getCurrentInvoiceID(),
                creditedInvoiceLine.getId(),
                703,
                704);
        if (lossReturnedAdjustmentTransactions != null) {
            // pick the type 703 transaction from the list, if any
            billForLossAdjustmentTransaction = getBillForLossAdjustmentTransactionFromList();
        }
        // verify if there is a damage returned transaction
        billDamageAdjustmentTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByType(RouteAssistantApp.getCurrentInvoiceID(),
                creditedInvoiceLine.getId(),
                705);
        if (billDamageAdjustmentTransaction != null) {
            if (lossReturnedAdjustmentTransactions == null) {
                lossReturnedAdjustmentTransactions = new ArrayList<TransactionDTO>();
            }
            // Appends the 705 transaction so the list holds every 703, 704 and 705 found.
            lossReturnedAdjustmentTransactions.add(billDamageAdjustmentTransaction);
        }
    }

    private TransactionDTO getBillForLossAdjustmentTransactionFromList() {
        // The first 703 in list order wins; later ones are ignored.
        for (TransactionDTO adjTransaction : lossReturnedAdjustmentTransactions) {
            if (adjTransaction.getType() == 703) {
                return adjTransaction;
            }
        }
        return null;
    }

    /**
     * Requires currentTransaction to be set; copies three string fields and the wearer and wearer
     * inventory references with their IDs.
     */
    private void fillAdjustmentTransactionWithDetails(TransactionDTO adjustmentTransaction) {
        currentTransaction.setString1(adjustmentTransaction.getString1());
        currentTransaction.setString2(adjustmentTransaction.getString2());
        currentTransaction.setString3(adjustmentTransaction.getString3());
        currentTransaction.setWearerDto(adjustmentTransaction.getWearerDto());
        currentTransaction.setWearerID(adjustmentTransaction.getWearerID());
        currentTransaction.setWearerInvDto(adjustmentTransaction.getWearerInvDto());
        currentTransaction.setWearerInvID(adjustmentTransaction.getWearerInvID());
    }


    protected void updateWIQtyToBeReturned(int adjustQty, InvoiceLineDTO currentInvoiceLineDto) {
        if (currentInvoiceLineDto != null) {
            // Only type 9 lines carry a wearer inventory quantity to update.
            if (currentInvoiceLineDto.getLineType() == 9) {
                WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                        queryForId(currentInvoiceLineDto.getWearerInventoryID());
                if (wearerInventory != null) {
                    // Prebilled plus adjustment: prebilled 3 credited by -3 leaves 0 to be
                    // returned.
                    wearerInventory.setQtyToBeReturned(currentInvoiceLineDto.getPrebilledQty() + adjustQty);
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventory);
                }
            }
        }
    }
    /**
     * Needs currentRoute, currentStop and currentInvoice loaded by refreshData, or it throws
     * NullPointerException. Callers later replace the mobile device data and status as needed.
     */
    public TransactionDTO createNewTransaction() {
        TransactionDTO defaultTransaction = new TransactionDTO();

        defaultTransaction.setRouteDto(currentRoute);
        defaultTransaction.setRouteID(currentRoute.getOriginalRouteID());
        defaultTransaction.setStopDto(currentStop);
        defaultTransaction.setStopID(currentStop.getOriginalID());
        defaultTransaction.setStatus(0);
        defaultTransaction.setInvoiceDTO(currentInvoice);
        defaultTransaction.setInvoiceID(currentInvoice.getOriginalID());
        defaultTransaction.setMobileDeviceData(currentRoute.getMobileDeviceData());
        defaultTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        // LongDate1 records the creation moment as a long local date-time.
        defaultTransaction.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));

        return defaultTransaction;
    }
}

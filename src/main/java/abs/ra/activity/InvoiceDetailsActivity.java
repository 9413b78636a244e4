/*
 * Shows one invoice as a summary: one row per invoice line type with its pre-billed amounts split
 * into an extend and a not-extend column and an adjusted amount, plus tax, subtotal and total rows
 * color-coded against the pre-billed figures. Each onResume runs init inside a database
 * transaction through refreshData and then calls initListeners, which uses the button that init
 * looks up, so init must run first. The invoice and stop come from IDs held by RouteAssistantApp.
 * An options menu item opens CreditInFullDialog, and init, onPrepareOptionsMenu and the row
 * builder all read the invoice, stop and full-credit flag that init stores in fields.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.CreditInFullDialog;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Invoice dashboard
 */
public class InvoiceDetailsActivity extends AppCompatActivity {

    private static final String TAG = "abs.ra.activity.InvoiceDetailsActivity";

    /**
     * Loaded again on every init from RouteAssistantApp's current invoice ID, and read later by
     * the menu callbacks for its status, amounts and IDs.
     */
    private InvoiceDTO currentInvoice;
    /**
     * Its access mode is one of the checks that decide whether the full-credit menu item is
     * enabled.
     */
    private StopDTO currentStop;
    private Button btnInvDetViewLines;
    Activity currentAct;
    /**
     * When true, every adjusted value shown (tax, subtotal, total and each row's balance) is
     * forced to a red zero, and the full-credit item is disabled.
     */
    private boolean existsFullCreditTrans;
    /**
     * Starts at 2, but init replaces it with the app setting before anything is formatted.
     */
    int nrOfAmountDecimals = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure while inflating the layout is only logged; onResume still runs and calls
        // findViewById on whatever content is present.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_invoicedetails);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start InvoiceDetailsActivity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is rebuilt on each resume, so changes made on the lines screen or by the credit
        // dialog show up when the user returns here.
        refreshData();
        initListeners();
    }

    /**
     * Reloads the invoice data inside a database transaction
     */
    public void refreshData() {
        try {
            // ORMLite's callInTransaction runs every query made by init in one transaction; any
            // exception is logged and swallowed, which can leave the screen partly filled.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            init();
                            return null;
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * initialize all UI elements on the activity
     */
    public void init() {

        final TextView txtInvDetPrebSubTotalExtend = findViewById(R.id.txtInvDetPrebSubTotalExtend);
        final TextView txtInvDetPrebSubTotalNotExtend = findViewById(R.id.txtInvDetPrebSubTotalNotExtend);
        final TextView txtInvDetBalSubTotal = findViewById(R.id.txtInvDetAdjustedSubTotal);
        final TextView txtInvDetPrebTax = findViewById(R.id.txtInvDetPrebTax);
        final TextView txtInvDetBalTax = findViewById(R.id.txtInvDetAdjustedTax);
        final TextView txtInvDetPrebTotalExtend = findViewById(R.id.txtInvDetPrebTotalExtend);
        final TextView txtInvDetPrebTotalNotExtend = findViewById(R.id.txtInvDetPrebTotalNotExtend);
        final TextView txtInvDetAdjustedTotal = findViewById(R.id.txtInvDetAdjustedTotal);
        final LinearLayout layoutAllInvoiceLinesSums = (LinearLayout) findViewById(R.id.layoutAllInvoiceLinesSums);
        final TextView txtInvDetInvNr = (TextView) findViewById(R.id.txtInvDetInvNr);
        final TextView txtInvDetDrivingDate = (TextView) findViewById(R.id.txtInvDetDrivingDate);
        final LinearLayout layoutInvDetTax = (LinearLayout) findViewById(R.id.layoutInvDetTax);

        // init runs on every resume, so the rows added by earlier runs are cleared first to keep
        // them from piling up.
        layoutAllInvoiceLinesSums.removeAllViews();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        nrOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
        currentAct = this;
        long invoiceID = RouteAssistantApp.getCurrentInvoiceID();
        currentInvoice = dbHelper.getInvoiceDbMgr().queryForId(invoiceID);
        currentStop = dbHelper.getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        // Uses the loaded invoice directly, so the invoice ID set in RouteAssistantApp must point
        // to an existing row.
        existsFullCreditTrans = dbHelper.getTransactionDBManager().existsFullCreditTransForInvoice(currentInvoice.getId());

        // Set Invoice Number and Driving Date.
        txtInvDetDrivingDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentAct,
                ABSDateUtils.fromLongToLocalDate(currentInvoice.getInvoiceDate()).atStartOfDay(), false));
        txtInvDetInvNr.setText(String.valueOf(currentInvoice.getInvoiceNumber()));

        // Collect the distinct line types of the invoice lines
        List<InvoiceLineDTO> invLines = dbHelper.getInvoiceLineDbMgr().getAllLinesPerInvoice(invoiceID);
        // A TreeMap puts the rows in ascending line-type order, and each type keeps the
        // description of its first line; lines typed 5, 1, 5 give the map {1, 5}.
        Map<Integer, String> lineTypesMap = new TreeMap<Integer,String>();
        for(InvoiceLineDTO invoiceLine : invLines) {
            if (!lineTypesMap.containsKey(invoiceLine.getLineType())) {
                lineTypesMap.put(invoiceLine.getLineType(), invoiceLine.getLineTypeDesc());
            }
        }

        // The two column totals stay null until some line adds to them, and null is later shown as
        // empty text instead of 0.00; the first addition treats null as zero.
        Double prebTotalInvAmountExtend = null;
        Double prebTotalInvAmountNotExtend = null;
        Double prebTotal = 0.0;
        Double prebSubTotal = 0.0;
        boolean showTax = false;
        Double prebTax = 0.0;

        Double rentPrebilledInvAmountExtend = null;
        Double rentPrebilledInvAmountNotExtend = null;
        Double flatGoodsPrebilledInvAmountExtend = null;
        Double flatGoodsPrebilledInvAmountNotExtend = null;
        Double adjustedTotal = 0.0;
        Double adjustedSubTotal = 0.0;
        Double adjustedTax = 0.0;

        for (Map.Entry<Integer,String> entry : lineTypesMap.entrySet()) {
            Double prebilledInvAmountExtend = null;
            Double prebilledInvAmountNotExtend = null;
            int lineType = entry.getKey().intValue();

            boolean dataPresent = false;
            // Line type 18 is handled as tax: it produces no row of its own and fills the tax
            // fields instead.
            if(lineType == 18)
            {
                // Computing Tax
                prebilledInvAmountExtend = (Double) dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(invoiceID, lineType);
                // Tax goes into the extend total, so prebTotal includes tax and the subtotal later
                // takes it back out through prebTax.
                prebTotalInvAmountExtend = ((Double) (prebTotalInvAmountExtend != null ? prebTotalInvAmountExtend : 0)) + prebilledInvAmountExtend;
                prebTax = prebilledInvAmountExtend;
                showTax = true;
                Double taxAdjustedAmount = 0.0;

                // With the VERTEXTAX module the adjusted tax comes from VertexTaxHelper; otherwise
                // it is the tax line's adjustments plus the pre-billed tax, rounded. Example:
                // pre-billed 10.00 with adjustments of -1.50 gives 8.50, shown in red.
                if(RouteAssistantApp.hasModule("VERTEXTAX"))
                    taxAdjustedAmount = VertexTaxHelper.getInstance().calculateNewTaxAmount();
                else
                    taxAdjustedAmount =  Utils.round((Double) (dbHelper.getInvoiceLineDbMgr().getAmountsForInvoiceAndLineType(invoiceID, lineType))
                            + prebilledInvAmountExtend, RouteAssistantApp.getNoOfAmountDecimals());

                // Display in red adjusted tax when is less then pre-billed tax, in green when more, in blue if the same
                if(taxAdjustedAmount < prebilledInvAmountExtend)
                    txtInvDetBalTax.setTextColor(Utils.getColor(R.color.textColorRed));
                else if(taxAdjustedAmount > prebilledInvAmountExtend)
                    txtInvDetBalTax.setTextColor(Utils.getColor(R.color.textColorGreen));
                else
                    txtInvDetBalTax.setTextColor(Utils.getColor(R.color.textColorBlue));

                txtInvDetPrebTax.setText(Utils.formatDouble(prebilledInvAmountExtend, nrOfAmountDecimals));
                txtInvDetBalTax.setText(Utils.formatDouble(taxAdjustedAmount, nrOfAmountDecimals));
                adjustedTax = taxAdjustedAmount;
            } else {
                switch (lineType) {
                    // Rental lines are split into two rows, garments (lines with a wearer) and
                    // flat goods (without one); each row is added only if at least one of its
                    // extend or not-extend checks finds lines.
                    case 1:
                        // Computing Rental lines for Garments
                        // with wearer & extend
                        if (dbHelper.getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceID, true, true)) {
                            rentPrebilledInvAmountExtend = dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithWearer(invoiceID, lineType, true);
                            prebTotalInvAmountExtend = ((Double) (prebTotalInvAmountExtend != null ? prebTotalInvAmountExtend : 0)) + rentPrebilledInvAmountExtend;
                            dataPresent = true;
                        }
                        // with wearer, without extend
                        if (dbHelper.getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceID, true, false)) {
                            rentPrebilledInvAmountNotExtend = dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithWearer(invoiceID, lineType, false);
                            prebTotalInvAmountNotExtend = ((Double) (prebTotalInvAmountNotExtend != null ? prebTotalInvAmountNotExtend : 0)) + rentPrebilledInvAmountNotExtend;
                            dataPresent = true;
                        }
                        if(dataPresent == true) {
                            // The garment adjusted amount is the extend amount (zero when absent)
                            // plus the adjustments of rental lines with a wearer; the not-extend
                            // amount is left out of it.
                            Double rentAdjustedTotal = (rentPrebilledInvAmountExtend != null ? rentPrebilledInvAmountExtend : 0)
                                    + dbHelper.getInvoiceLineDbMgr().getAmountsForInvoiceAndLineTypeWithWearer(invoiceID, lineType);
                            layoutAllInvoiceLinesSums.addView(createNewInvoiceLineSumView(lineType, getResources().getString(R.string.lineTypeRentGarments),
                                    rentPrebilledInvAmountExtend, rentPrebilledInvAmountNotExtend,  rentAdjustedTotal));
                        }

                        // Computing Rental lines for Flat Goods
                        dataPresent = false;
                        // with extend
                        if (dbHelper.getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceID, false, true)) {
                            flatGoodsPrebilledInvAmountExtend = dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithoutWearer(invoiceID, lineType, true);
                            prebTotalInvAmountExtend = ((Double) (prebTotalInvAmountExtend != null ? prebTotalInvAmountExtend : 0)) + flatGoodsPrebilledInvAmountExtend;
                            dataPresent = true;
                        }
                        // without extend
                        if (dbHelper.getInvoiceLineDbMgr().hasRentLinesForGarmentsOrFlatGoods(invoiceID, false, false)) {
                            flatGoodsPrebilledInvAmountNotExtend = dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineTypeWithoutWearer(invoiceID, lineType, false);
                            prebTotalInvAmountNotExtend = ((Double) (prebTotalInvAmountNotExtend != null ? prebTotalInvAmountNotExtend : 0)) + flatGoodsPrebilledInvAmountNotExtend;
                            dataPresent = true;
                        }
                        if(dataPresent == true) {
                            Double flatGoodsAdjustedTotal = (flatGoodsPrebilledInvAmountExtend != null ? flatGoodsPrebilledInvAmountExtend : 0)
                                    + dbHelper.getInvoiceLineDbMgr().getAmountsForInvoiceAndLineTypeWithoutWearer(invoiceID, lineType);
                            layoutAllInvoiceLinesSums.addView(createNewInvoiceLineSumView(lineType, getResources().getString(R.string.lineTypeFlatGoods),
                                    flatGoodsPrebilledInvAmountExtend, flatGoodsPrebilledInvAmountNotExtend, flatGoodsAdjustedTotal));
                        }

                        break;
                    default:
                        // Any other line type gets exactly one row labelled with the description
                        // collected in the map, even when neither column has lines.
                        if (dbHelper.getInvoiceLineDbMgr().hasLinesTypeWithOrNoExtend(invoiceID, lineType, true)) {
                            // Computing first(if exists) the amounts for Extend and add them to Total Extend
                            prebilledInvAmountExtend = dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(invoiceID, lineType, true);
                            prebTotalInvAmountExtend = ((Double) (prebTotalInvAmountExtend != null ? prebTotalInvAmountExtend : 0)) + prebilledInvAmountExtend;
                        }

                        if (dbHelper.getInvoiceLineDbMgr().hasLinesTypeWithOrNoExtend(invoiceID, lineType, false)) {
                            prebilledInvAmountNotExtend = dbHelper.getInvoiceLineDbMgr().computePrebilledInvAmountPerLineType(invoiceID, lineType, false);
                            prebTotalInvAmountNotExtend = ((Double) (prebTotalInvAmountNotExtend != null ? prebTotalInvAmountNotExtend : 0)) + prebilledInvAmountNotExtend;
                        }

                        // Adjusted amount is the extend amount plus the stored adjustments,
                        // rounded. Example: extend 100.00 with adjustments of -12.50 at 2 decimals
                        // gives 87.50, which the row shows in red.
                        Double adjustedAmount = (Double) (prebilledInvAmountExtend != null ? prebilledInvAmountExtend : 0) +
                                (Double) dbHelper.getInvoiceLineDbMgr().getAmountsForInvoiceAndLineType(invoiceID, lineType);
                        adjustedAmount =  Utils.round(adjustedAmount, RouteAssistantApp.getNoOfAmountDecimals());
                        layoutAllInvoiceLinesSums.addView(createNewInvoiceLineSumView(lineType, entry.getValue(), prebilledInvAmountExtend, prebilledInvAmountNotExtend, adjustedAmount));
                        break;
                } // end switch
            } // end else

        } // end for

        // The tax block is shown only when a type-18 line exists.
        if (showTax)
            layoutInvDetTax.setVisibility(View.VISIBLE);
        else
            layoutInvDetTax.setVisibility(View.GONE);

         // Only the extend total counts toward the pre-billed total; not-extend amounts never
         // enter it.
         prebTotal = (prebTotalInvAmountExtend != null ? prebTotalInvAmountExtend : 0);

        //Display in red total adjusted amount when is less then pre-billed total, in green when more, in blue if the same
        Double totalAdjustment =  currentInvoice.getTotalAdjustment();
        // The adjusted total uses the invoice's own total adjustment, not the sum of the per-row
        // adjusted amounts. Example: prebTotal 120.00 with a total adjustment of -20.00 gives
        // 100.00 in red.
        adjustedTotal = Utils.round(prebTotal + totalAdjustment, RouteAssistantApp.getNoOfAmountDecimals());

        if(adjustedTotal < prebTotal)
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorRed));
        else if(adjustedTotal > prebTotal)
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorGreen));
        else
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorBlue));

        if(prebTotalInvAmountExtend != null)
            txtInvDetPrebTotalExtend.setText(Utils.formatDouble(prebTotalInvAmountExtend, nrOfAmountDecimals));
        else
            txtInvDetPrebTotalExtend.setText("");

        if(prebTotalInvAmountNotExtend != null)
            txtInvDetPrebTotalNotExtend.setText(Utils.formatDouble(prebTotalInvAmountNotExtend, nrOfAmountDecimals));
        else
            txtInvDetPrebTotalNotExtend.setText("");

        txtInvDetAdjustedTotal.setText(Utils.formatDouble(adjustedTotal, nrOfAmountDecimals));

        // Subtotal is the extend total minus tax, for example 120.00 - 20.00 = 100.00; it becomes
        // null and shows empty only when there are no extend lines and no tax line.
        if((prebTotalInvAmountExtend != null) || (showTax == true))
            prebSubTotal = (prebTotalInvAmountExtend != null ? prebTotalInvAmountExtend : 0) - prebTax;
        else
            prebSubTotal = null;
        // Adjusted subtotal removes the adjusted tax, which stays 0.0 when no tax line exists.
        adjustedSubTotal = adjustedTotal - adjustedTax;

        // Compared against prebTotal - prebTax, which is 0 when the pre-billed subtotal is null,
        // so the color is still set in that case.
        if(adjustedSubTotal < prebTotal - prebTax)
            txtInvDetBalSubTotal.setTextColor(Utils.getColor(R.color.textColorRed));
        else if(adjustedSubTotal > prebTotal - prebTax)
            txtInvDetBalSubTotal.setTextColor(Utils.getColor(R.color.textColorGreen));
        else
            txtInvDetBalSubTotal.setTextColor(Utils.getColor(R.color.textColorBlue));

        if(prebSubTotal != null)
            txtInvDetPrebSubTotalExtend.setText(Utils.formatDouble(prebSubTotal, nrOfAmountDecimals));
        else
            txtInvDetPrebSubTotalExtend.setText("");

        // The not-extend subtotal shows the not-extend total unchanged, because tax is only ever
        // added to the extend column.
        if(prebTotalInvAmountNotExtend != null)
            txtInvDetPrebSubTotalNotExtend.setText(Utils.formatDouble(prebTotalInvAmountNotExtend, nrOfAmountDecimals));
        else
            txtInvDetPrebSubTotalNotExtend.setText("");

        txtInvDetBalSubTotal.setText(Utils.formatDouble(adjustedSubTotal, nrOfAmountDecimals));

        // Runs after the normal values are set so that a full credit overrides them with red
        // zeros.
        if(existsFullCreditTrans == true){
            txtInvDetBalSubTotal.setTextColor(Utils.getColor(R.color.textColorRed));
            txtInvDetBalSubTotal.setText(Utils.formatDouble(0, nrOfAmountDecimals));
            txtInvDetBalTax.setTextColor(Utils.getColor(R.color.textColorRed));
            txtInvDetBalTax.setText(Utils.formatDouble(0, nrOfAmountDecimals));
            txtInvDetAdjustedTotal.setTextColor(Utils.getColor(R.color.textColorRed));
            txtInvDetAdjustedTotal.setText(Utils.formatDouble(0, nrOfAmountDecimals));
        }

        // Looked up here rather than in onCreate; initListeners relies on init having set this
        // field.
        btnInvDetViewLines = (Button) findViewById(R.id.btnInvDetViewLines);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Makes onPrepareOptionsMenu run again with the freshly loaded invoice, stop and
        // full-credit flag.
        invalidateOptionsMenu();
    }

    public void initListeners()
    {
        btnInvDetViewLines.setOnClickListener(new View.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Opens the invoice lines screen without passing any
                                                        // extras.
                                                        Intent intent = new Intent(getApplicationContext(), InvoiceLinesActivity.class);
                                                        startActivity(intent);
                                        }
        });
    }

    /**
     * Builds one summary row: a name cell, the extend and not-extend cells, and a balance cell.
     * The balance cell exists only when there is an extend amount, so rows without one have three
     * cells.
     */
    private View createNewInvoiceLineSumView(int lineType, String lineDesc, Double prebTotalInvAmountExtend, Double prebTotalInvAmountNotExtend, Double balAmount){

        final LinearLayout layoutLineAmounts = createLineAmountsLayout();

        //Line Name
        String lblLineType = null;
        // Line type 11 always shows the insurance label instead of the line's description.
        if(lineType == 11 )
            lblLineType = getResources().getString(R.string.lblInsurance);
        else
            lblLineType = lineDesc;
        final TextView lineTypeName = UIFactory.createTextView(this, lblLineType,
                R.style.textViewListLine3Style, 1.4f, Gravity.LEFT);

        //Prebilled Total Extend
        TextView txtTotalExtend = null;
        if(prebTotalInvAmountExtend != null)
            txtTotalExtend = UIFactory.createTextView(this, Utils.formatDouble(prebTotalInvAmountExtend, nrOfAmountDecimals),
                    R.style.textViewGeneralValueStyle, 1.2f, Gravity.RIGHT);
        else
            txtTotalExtend = UIFactory.createTextView(this, "", R.style.textViewGeneralValueStyle, 1.2f, Gravity.RIGHT);

        //Prebilled Total Not Extend
        TextView txtTotalNotExtend = null;
        if(prebTotalInvAmountNotExtend != null)
            txtTotalNotExtend = UIFactory.createTextView(this, Utils.formatDouble(prebTotalInvAmountNotExtend, nrOfAmountDecimals),
                    R.style.textViewGeneralValueStyle, 1.2f, Gravity.RIGHT);
        else
            txtTotalNotExtend = UIFactory.createTextView(this, "", R.style.textViewGeneralValueStyle, 1.2f, Gravity.RIGHT);

        //Balance Total
        TextView txtBalTotal = null;
        // Without an extend amount the balance cell stays null and is not added to the row.
        if(prebTotalInvAmountExtend != null)
            txtBalTotal = UIFactory.createTextView(this, Utils.formatDouble(balAmount, nrOfAmountDecimals),
                    R.style.textViewGeneralValueStyle, 1.2f, Gravity.RIGHT);

        // Line types 9, 7 and 14 have their name and pre-billed cells drawn in red.
        if((lineType == 9) || (lineType == 7)
                || (lineType == 14)) {
            lineTypeName.setTextColor(Utils.getColor(R.color.textColorRed));
            txtTotalExtend.setTextColor(Utils.getColor(R.color.textColorRed));
            txtTotalNotExtend.setTextColor(Utils.getColor(R.color.textColorRed));

            // A type-14 row with a negative not-extend amount is renamed previous payment and
            // drawn in green.
            if((lineType == 14) && (prebTotalInvAmountNotExtend != null) && (prebTotalInvAmountNotExtend < 0)) {
                lineDesc = getResources().getString(R.string.previous_payment);
                lineTypeName.setText(lineDesc);
                lineTypeName.setTextColor(Utils.getColor(R.color.textColorGreen));
                txtTotalNotExtend.setTextColor(Utils.getColor(R.color.textColorGreen));
            }
        }

        if(txtBalTotal != null) {
            // The balance is red when below the extend amount and green when above; when they are
            // equal it keeps the style's color, unlike the totals, which turn blue.
            if(balAmount < prebTotalInvAmountExtend)
                txtBalTotal.setTextColor(Utils.getColor(R.color.textColorRed));
            else if(balAmount > prebTotalInvAmountExtend)
                txtBalTotal.setTextColor(Utils.getColor(R.color.textColorGreen));
        }

        layoutLineAmounts.addView(lineTypeName);
        layoutLineAmounts.addView(txtTotalExtend);
        layoutLineAmounts.addView(txtTotalNotExtend);
        if (txtBalTotal != null) {
            layoutLineAmounts.addView(txtBalTotal);
        }
        // A full credit zeroes the row's balance as well, to match the zeroed totals.
        if(txtBalTotal != null && existsFullCreditTrans == true){
            txtBalTotal.setTextColor(Utils.getColor(R.color.textColorRed));
            txtBalTotal.setText(Utils.formatDouble(0, nrOfAmountDecimals));
        }
        return layoutLineAmounts;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_invoice_details_menu, menu);
        // Inflates the menu that holds the full-credit item, which onPrepareOptionsMenu then shows
        // and enables or disables.
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The credit item is only touched when this configuration flag is set; otherwise it keeps
        // the state it has in the menu resource.
        if(RouteAssistantApp.getBooleanConfigurationValue("ROUTEASSISTANTFULLCREDIT")) {
            MenuItem creditAll = menu.findItem(R.id.action_creditAll);
            creditAll.setVisible(true);
            boolean enableFullCredit = true;
            // Full credit is blocked when the stop lacks full access, the invoice status is 1, no
            // line is left uncredited, the invoice is itself a credit, or a full credit already
            // exists.
            if ((currentStop != null && currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS)
                    || (currentInvoice != null && currentInvoice.getStatus() == 1)
                    || !existInvoicesNotFullyCredited() || isCreditInvoice() || existsFullCreditTrans) {
                enableFullCredit = false;
            }
            if (!enableFullCredit) {
                creditAll.setEnabled(false);
                final Drawable icon = creditAll.getIcon();
                // mutate gives this drawable its own state, so dimming it to alpha 70 out of 255
                // does not change other users of the same icon resource.
                icon.mutate().setAlpha(70);
                creditAll.setIcon(icon);
            } else {
                creditAll.setEnabled(true);
            }
        }
        return true;
    }
    private boolean isCreditInvoice() {
        // Counts as a credit invoice only under the UNFCUSTOM module and only when the pre-billed
        // amount is negative; zero does not count.
        if(RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoice != null && currentInvoice.getPrebilledAmount() < 0){
            return true;
        }
        return false;
    }

    private boolean existInvoicesNotFullyCredited() {
        // Called with no invoice ID, so the result comes from whatever scope
        // existsLinesNotCredited applies.
        return DatabaseHelper.getInstance().getInvoiceLineDbMgr().existsLinesNotCredited();
    }

    /**
     * When an option from the menu is selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        // The dialog opens only when the stop has no pending transaction of types 703 to 706;
        // otherwise a toast is shown and nothing else happens.
        if (item.getItemId() == R.id.action_creditAll) {
            // Check first if any transaction not committed yet exists for these transaction types
            if (DatabaseHelper.getInstance().getTransactionDBManager()
                    .getAllTransactionTypesForStop(703, 704, 705, 706).isEmpty()) {
                CreditInFullDialog dialog = new CreditInFullDialog();
                Bundle bundle = new Bundle();
                // The dialog gets both the invoice ID and its original ID as bundle arguments.
                bundle.putLong("invoiceID", currentInvoice.getId());
                bundle.putLong("invoiceOriginalID", currentInvoice.getOriginalID());
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), "CreditInFullDialog");
            } else {
                CustomToast.showLong(getApplicationContext(), R.string.msgLossLines);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Creates a horizontal linear layout for one line type amounts row
     */
    private LinearLayout createLineAmountsLayout()
    {
        // Each row is a horizontal layout at full width and wrapped height.
        final LinearLayout layoutLineAmounts = new LinearLayout(this);

        layoutLineAmounts.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the 15 gap between rows is in pixels and its physical size
        // depends on screen density.
        params.setMargins(0, 15, 0, 0);
        layoutLineAmounts.setLayoutParams(params);

        // A weight sum of 5 gives the row's cells a fixed total to share the width in proportion
        // to their weights.
        layoutLineAmounts.setWeightSum(5);

        return layoutLineAmounts;
    }


} // end class InvoiceDetailsActivity

/*
 * Lets the user adjust one invoice line's billed quantity, billed amount and, for some line types,
 * delivered quantity, and stores the result as an adjustment transaction. mapObjectToView loads
 * the stop, route, invoice, line and any existing 701/702 transaction, fills the read-only
 * prebilled fields and pre-fills the edit fields. The text watchers on the quantity and amount
 * fields keep the totals, the derived amount and the reason-code spinner consistent with each
 * other, and they share flags with the save handler. On the save menu action,
 * onOptionsItemSelected validates the input and builds or updates the transaction. Inside one
 * database transaction it writes or deletes that transaction, has InvoiceLineAdjustmentProcess
 * recalculate the invoice, and may also adjust an auto replenishment line and wearer inventory
 * before the screen closes.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.customviews.AccessRestrictedTextView;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class InvoiceLineAdjustmentActivity extends BasicActivity {
    /**
     * Log tag passed to RaLog for failures while starting or saving.
     */
    private static final String TAG = "abs.ra.activity.InvoiceLineAdjustmentActivity";

    /**
     * Existing adjustment of type 701 or 702 for the current line, reloaded in mapObjectToView;
     * null when none exists, in which case the save handler creates one.
     */
    private TransactionDTO currentTransaction;
    TextView txtInvLineNumber;
    TextView txtInvLineType;
    TextView txtInvLineDesc;
    LinearLayout wearerLayout;
    TextView txtWearerNumber;
    TextView txtWearerName;
    Spinner cmbReasonCode;
    TextView txtPrebilledQty;
    TextView txtPrice;
    TextView txtPrebilledAmount;
    EditText editBilledAdjustmentQty;
    AccessRestrictedEditText editBilledAdjustmentAmount;
    TextView txtTotalQty;
    AccessRestrictedTextView txtTotalAmount;
    TextView txtDeliveredQty;
    TextView lblDeliveredAdjustmentQty;
    TextView txtDeliveryAdjustment;
    EditText editDeliveredAdjustmentQty;
    TextView lblDeliveredAdjustedQty;
    TextView valDeliveredAdjustedQty;
    LinearLayout billedReturnedLayout;
    TextView txtBilledNowQty;
    TextView txtBilledNowAmount;
    TextView lblBilledNow;
    LinearLayout layoutHeaderDeliveryAdjustment;
    LinearLayout layoutDelivered;
    /**
     * True when the UNFCUSTOM module is active and the line type is 9; while set, the billed
     * amount field stays disabled, including after a reason is picked.
     */
    boolean hasUNFCUSTOMandInvoiceLineTypeIsLoss;
    // UNFCUSTOM
    TextView txtQuantity;
    /**
     * These UNFCUSTOM views are bound in init only when that module is present; updateVisibility
     * touches them only under the same module check.
     */
    TextView txtPriceDescription;
    View divider2;

    /**
     * Defaults to 2 and is replaced by the AMOUNTDECIMALS configuration in mapObjectToView; only
     * the quantity watcher rounds with it, while the other amount code uses
     * RouteAssistantApp.getNoOfAmountDecimals().
     */
    private int noOfDecimalsAmount = 2;
    /**
     * Replaced by PRICEDECIMALS; used only to round the per-unit price derived for AUS laundries
     * in mapObjectToView.
     */
    private int noOfDecimalsPrice = 2;
    /**
     * Read from SETTLEMENTADJDELIVERQTY; when false the delivered adjustment field is disabled and
     * the focus listener keeps isDeliveredQtyManuallyAdjusted false.
     */
    private boolean allowAdjDelQty = Boolean.FALSE;

    private InvoiceLineDTO currentInvoiceLine;
    private InvoiceDTO currentInvoice;
    private StopDTO currentStop;
    private RouteDTO currentRoute;
    private ReasonCodeDTO adjustReason;
    /**
     * Set only when the MOBILEAPPACCESSTEMPLATE module is active and the stop has a template
     * header; its decrease percent limits how far the save can lower the line total.
     */
    private MAATDetailDTO currentAccessRestrictionAttribute;

    /**
     * True only for line types 1, 2, 4 and 5; it decides whether the delivered adjustment is
     * shown, mirrored, validated and saved into Long2.
     */
    private boolean isDeliveredAdjVisible = Boolean.FALSE;
    /**
     * While false, each billed quantity typed is copied into the delivered adjustment field; the
     * delivered field's focus listener sets it when a nonzero value is left there.
     */
    private boolean isDeliveredQtyManuallyAdjusted = Boolean.FALSE;

    /**
     * Transactions of types 703 and 704 for the line, plus the 705 and 706 ones when present;
     * showBilledReturnedNowAndTotalLayout sums them into the billed-now row.
     */
    private List<TransactionDTO> lossReturnedAdjustmentTransactions;
    /**
     * The first 703, the 705 and the 706 transaction; on save, the first non-null in the order
     * 705, 703, 706 gives the new adjustment its string and wearer details.
     */
    private TransactionDTO billForLossAdjustmentTransaction;
    private TransactionDTO billLossReplaceAdjustmentTransaction;
    private TransactionDTO billDamageAdjustmentTransaction;
    ArrayAdapter<ReasonCodeDTO> adapter;

    /**
     * Set by the amount watcher when the amount differs from billed quantity × price; on save it
     * decides whether Double1 is recomputed from the quantity or taken from the amount field.
     */
    boolean adjustedAmountManuallyAdded = Boolean.FALSE;

    /**
     * Runs on every edit of the billed quantity: it rewrites the total quantity, mirrors the value
     * into the delivered field, derives the amount and reloads the reason codes. Setting the
     * amount text from here also runs billedAdjAmtTxtWatcher, which then recomputes the total
     * amount.
     */
    private TextWatcher billedAdjQtyTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            int adjustedQuantity;
            // The billed-now quantity comes from the text that showBilledReturnedNowAndTotalLayout
            // writes.
            int billedNowQty = Integer.parseInt((String) txtBilledNowQty.getText());
            int prebilledQty = 0;
            // Prebilled quantity falls back to 0 when its text is not an integer.
            try {
                prebilledQty = Integer.parseInt(txtPrebilledQty.getText().toString());
            } catch (NumberFormatException ignore) {
            }
            // Empty input or a lone sign counts as no adjustment. The amount is cleared, the total
            // goes back to prebilled plus billed now, and the spinner gets only the placeholder
            // string, which the spinner listener maps to a null adjustReason.
            if (Utils.isEmptyCharSequence(s) || "-".equals(s.toString()) || "+".equals(s.toString())) {

                // The delivered field is cleared only while it is still following the billed
                // quantity, so a value the user typed there is kept.
                if (isDeliveredAdjVisible && !isDeliveredQtyManuallyAdjusted) {
                    editDeliveredAdjustmentQty.setText("");
                }
                editBilledAdjustmentAmount.setText("");
                computeTotalQtyBilledReturnedNow(prebilledQty, billedNowQty, 0);
                cmbReasonCode.setAdapter(new ArrayAdapter<>(InvoiceLineAdjustmentActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, Collections.singletonList(getString(R.string.msgNoReasonCodeAvailable))));

            } else {

                adjustedQuantity = Integer.parseInt(s.toString());

                // A new total below zero is rejected; for example, prebilled 3, billed now 0 and a
                // typed -5 give -2, so a toast is shown and the field is emptied.
                if (adjustedQuantity + prebilledQty + billedNowQty < 0) {
                    CustomToast.showLongWithGravity(getApplicationContext(), R.string.NegativeAdjustmentsNotAllowed, 999);

                    // For laundries other than AUS the delivered field goes back to mirroring the
                    // billed quantity after a rejection.
                    if (!CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())){
                        isDeliveredQtyManuallyAdjusted = false;
                    }

                    // The watcher is detached while the field is emptied so that clearing it does
                    // not re-enter this method through the empty-input branch.
                    editBilledAdjustmentQty.removeTextChangedListener(this);
                    editBilledAdjustmentQty.setText("");
                    editBilledAdjustmentQty.addTextChangedListener(this);

                    // Selecting the contents lets the next keystroke replace the rejected value.
                    editBilledAdjustmentAmount.selectAll();
                    editBilledAdjustmentQty.selectAll();

                    if (isDeliveredAdjVisible && allowAdjDelQty) {
                        editDeliveredAdjustmentQty.selectAll();
                    }
                    return;
                }

                // For example, prebilled 3, billed now 1 and adjustment -2 show a total of 2.
                computeTotalQtyBilledReturnedNow(prebilledQty, billedNowQty, adjustedQuantity);

                if (isDeliveredAdjVisible && !isDeliveredQtyManuallyAdjusted) {
                    // set also the same adjusted qty
                    editDeliveredAdjustmentQty.setText(String.valueOf(adjustedQuantity));
                }

                double prebilledAmount = 0;
                try {
                    prebilledAmount = Double.parseDouble(txtPrebilledAmount.getText().toString());
                } catch (NumberFormatException ignore) {
                }

                double billedAmount = 0;
                double calculatedBilledAmount;

                try {
                    // The amount is quantity × unit price, for example -2 × 4.25 = -8.50. The
                    // helper may replace it with a full reversal when the total quantity is 0. A
                    // non-integer total quantity inside the helper leaves billedAmount at 0.
                    calculatedBilledAmount = Utils.round(adjustedQuantity * currentInvoiceLine.getPrice(), noOfDecimalsAmount);
                    billedAmount = calculateBilledAdjustmentAmountForFullQty(prebilledAmount, billedNowQty,
                            calculatedBilledAmount);

                } catch (NumberFormatException ignore) {
                }

                // without a unit price, derive the amount from the prebilled amount per unit
                if (billedAmount == 0 && currentInvoiceLine.getPrebilledAmt() != 0 && currentInvoiceLine.getPrice() == 0 && currentInvoiceLine.getPrebilledQty() != 0) {
                    // For example, prebilled amount 12.00 over prebilled quantity 3 with price 0
                    // gives -1 × 4.00 = -4.00 for an adjustment of -1.
                    double adjAmount = Utils.round(adjustedQuantity * (currentInvoiceLine.getPrebilledAmt() / currentInvoiceLine.getPrebilledQty()), noOfDecimalsAmount);
                    billedAmount = adjAmount;
                }

                // Setting this text runs the amount watcher, which updates the total amount and
                // may set adjustedAmountManuallyAdded.
                editBilledAdjustmentAmount.setText(Utils.formatDouble(billedAmount, RouteAssistantApp.getNoOfAmountDecimals()));

                // Negative quantities load reason codes of type 701 and positive ones type 702; a
                // zero quantity leaves the spinner as it is.
                if (adjustedQuantity != 0) {
                    fillSpinnerReasonCode((adjustedQuantity < 0) ? 701 : 702);
                }
            }
        }

        // Total quantity is prebilled + billed now + the adjustment passed as total.
        private void computeTotalQtyBilledReturnedNow(int prebilledQty, int billedNowQty, int total) {
            txtTotalQty.setText(String.valueOf(total + prebilledQty + billedNowQty));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Runs on every edit of the billed amount, whether typed or set by the quantity watcher. It
     * recomputes the total amount as prebilled + adjustment + billed-now quantity × price, rejects
     * totals whose sign differs from the prebilled amount, records whether the amount was entered
     * by hand, and reloads the reason codes.
     */
    private TextWatcher billedAdjAmtTxtWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            double adjustedAmount;
            int billedNowQty = Integer.parseInt((String) txtBilledNowQty.getText());

            double prebilledAmount = 0;
            try {
                prebilledAmount = Double.parseDouble(txtPrebilledAmount.getText().toString());
            } catch (NumberFormatException ignore) {
            }

            double adjustedQty = 0;
            try {
                // The quantity is parsed as a double and stays 0 when the field is empty or holds
                // only a sign.
                adjustedQty = Double.parseDouble(editBilledAdjustmentQty.getText().toString());
            } catch (NumberFormatException ignore) {
            }

            // This fills the total quantity first, because
            // calculateBilledAdjustmentAmountForFullQty parses it.
            initTxtTotalQtyWhenAdjustAmount(billedNowQty);

            if (Utils.isEmptyCharSequence(s)) {

                // With no amount, the total is prebilled plus the billed-now value; for example,
                // 12.00 + 1 × 4.00 = 16.00.
                txtTotalAmount.setText(Utils.formatDouble(prebilledAmount +
                                Utils.round(billedNowQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()),
                        RouteAssistantApp.getNoOfAmountDecimals()));

                // The placeholder is restored only when the quantity is also zero, so reason codes
                // loaded for a quantity survive clearing the amount.
                if (adjustedQty == 0) {
                    cmbReasonCode.setAdapter(new ArrayAdapter<>(InvoiceLineAdjustmentActivity.this,
                            android.R.layout.simple_spinner_dropdown_item, Collections.singletonList(getString(R.string.msgNoReasonCodeAvailable))));
                }
            } else {
                boolean isPrebilledAmountExist = false;
                try {
                    // When the total quantity is 0 and the price is positive, the helper turns any
                    // typed amount into the full reversal. For example, prebilled 12.00 with no
                    // billed now becomes -12.00.
                    adjustedAmount=calculateBilledAdjustmentAmountForFullQty(prebilledAmount, billedNowQty, Double.parseDouble(s.toString()));
                } catch (NumberFormatException ex) {
                    // Text that does not parse, such as a lone sign, counts as amount 0; with a
                    // negative prebilled amount this also skips the sign check below.
                    isPrebilledAmountExist = prebilledAmount < 0;
                    adjustedAmount = 0;
                }

                double calculatedTotalAmount = Utils.sumDoubles(prebilledAmount, adjustedAmount,
                        Utils.round(billedNowQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()));

                // The total must keep the prebilled amount's sign: a negative prebilled total may
                // not turn positive, and a zero or positive one may not turn negative. For
                // example, prebilled 10.00 with adjustment -12.00 gives -2.00 and is rejected.
                if ((!isPrebilledAmountExist) && (prebilledAmount < 0 && calculatedTotalAmount > 0.0 ||
                        prebilledAmount >= 0 && calculatedTotalAmount < 0)) {
                    CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.NegativeAdjustmentsNotAllowed));

                    // Both fields are reset to 0 with their own watchers detached, so neither
                    // reset starts the other watcher or this one again.
                    editBilledAdjustmentQty.removeTextChangedListener(billedAdjQtyTxtWatcher);
                    editBilledAdjustmentQty.setText(String.valueOf(0));
                    editBilledAdjustmentQty.addTextChangedListener(billedAdjQtyTxtWatcher);

                    editBilledAdjustmentAmount.removeTextChangedListener(billedAdjAmtTxtWatcher);
                    editBilledAdjustmentAmount.setText(String.valueOf(0));
                    editBilledAdjustmentAmount.addTextChangedListener(billedAdjAmtTxtWatcher);

                    if (!CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())) {
                        isDeliveredQtyManuallyAdjusted = false;
                    }
                    editBilledAdjustmentAmount.selectAll();
                    editBilledAdjustmentQty.selectAll();

                    if (isDeliveredAdjVisible && allowAdjDelQty) {
                        editDeliveredAdjustmentQty.selectAll();
                    }

                    return;
                }

                // For example, quantity 2 at price 4.25 gives 8.50; typing 9.00 sets the manual
                // flag, and so does a full reversal from the helper that differs from quantity ×
                // price.
                double calculatedAdjustedAmount = Utils.round(adjustedQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals());
                adjustedAmountManuallyAdded = (calculatedAdjustedAmount != adjustedAmount);
                txtTotalAmount.setText(Utils.formatDouble(Utils.sumDoubles(prebilledAmount,
                        adjustedAmount,
                        Utils.round(billedNowQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals())), RouteAssistantApp.getNoOfAmountDecimals()));

                // A zero amount leaves the spinner unchanged; otherwise the sign selects type 701
                // or 702.
                if (adjustedAmount != 0) {
                    fillSpinnerReasonCode((adjustedAmount < 0) ? 701 : 702);
                }
            }
        }

        // The total quantity is filled only when it is still empty, using prebilled + billed now,
        // so a total the quantity watcher already wrote is kept.
        private void initTxtTotalQtyWhenAdjustAmount(int billedNowQty) {
            if (Utils.isEmptyString(txtTotalQty.getText().toString())) {
                int prebilledQty = 0;
                try {
                    prebilledQty = Integer.parseInt(txtPrebilledQty.getText().toString());
                } catch (NumberFormatException ignore) {
                }
                txtTotalQty.setText(String.valueOf(prebilledQty + billedNowQty));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns the third argument, the adjustment amount, unchanged unless the displayed total
     * quantity is 0 and the price is positive. In that case, if the resulting total is not already
     * zero, it returns the negated sum of the prebilled amount and billed now × price. Example:
     * prebilled 12.00, billed now 1, price 4.00 and input -15.99 leave 0.01, so it returns -16.00.
     * A non-integer total quantity throws NumberFormatException, which both callers catch.
     */
    private double calculateBilledAdjustmentAmountForFullQty(double prebilledAmount,int billedNowQty,double calculatedTotalAmount){
        double calculatedBilledAmount = calculatedTotalAmount;
        if (Integer.parseInt(txtTotalQty.getText().toString()) == 0 && currentInvoiceLine.getPrice() > 0) {
            double totalAmount = Utils.sumDoubles(prebilledAmount, calculatedTotalAmount,
                    Utils.round(billedNowQty * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals()));
            if (totalAmount != 0) {
                calculatedBilledAmount = -Utils.sumDoubles(prebilledAmount, Utils.round(billedNowQty * currentInvoiceLine.getPrice(),
                        RouteAssistantApp.getNoOfAmountDecimals()));
            }
        }
        return calculatedBilledAmount;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Startup failures from the base class are logged and not rethrown.
        try {
            super.onCreate(savedInstanceState, R.layout.activity_invoicelineadjustment);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start InvoiceLineAdjustmentActivity", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_invoicelineadjustment_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When RouteAssistantApp.isExceedDecreaseAdjustment() is true, the save item is disabled
        // and its icon dimmed; mutate() stops the alpha change from affecting other users of the
        // same drawable.
        MenuItem menuItem = menu.findItem(R.id.action_saveAdjustment);
        if (RouteAssistantApp.isExceedDecreaseAdjustment()) {
            menuItem.setEnabled(false);

            Drawable icon = menuItem.getIcon();
            icon.mutate().setAlpha(70);

            menuItem.setIcon(icon);
        } else {
            menuItem.setEnabled(true);
            // Enabling again sets a fresh icon, which also undoes an earlier dimming.
            menuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.check256));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");

        int itemId = item.getItemId();
        if (itemId == R.id.action_saveAdjustment) {

            boolean atLeastOneNonNumericValueEntered = false;

            // The amount stored before this save is captured here and handed to
            // recalculateInvoice, because Double1 is overwritten below.
            double oldAdjAmount = currentTransaction != null ? currentTransaction.getDouble1() : 0.00;

            // The flag is true when no relevant field holds a nonzero number; the delivered field
            // counts only when it is visible. Below, it means either closing without saving or
            // deleting the existing transaction.
            if (!hasValidValue(editBilledAdjustmentQty.getText())
                    && !hasValidValue(editBilledAdjustmentAmount.getText())
                    && (isDeliveredAdjVisible ? !hasValidValue(editDeliveredAdjustmentQty.getText()) : Boolean.TRUE))
                atLeastOneNonNumericValueEntered = true;

            // Nothing entered and nothing stored leaves nothing to save or delete, so the screen
            // just closes.
            if (atLeastOneNonNumericValueEntered && currentTransaction == null) {
                // if none of the fields had values entered then don't do anything
                Utils.closeKeyboard(currentAct);
                finish();
                return true;
            }

            // adjustment reason is not required if deleting existing non-numeric transaction
            if (adjustReason == null && !atLeastOneNonNumericValueEntered) {
                CustomToast.showLong(this, R.string.msgAdjustReasonNotAvailable);
                return true;
            } else if (currentAccessRestrictionAttribute != null) {
                // Example: original amount 100.00 with a 20 percent limit gives a minimum of
                // 80.00, so a total of 75.00 returns without saving or closing.
                double maximumAllowedDecrease = currentAccessRestrictionAttribute.getDecreaseAdjustPercent();
                // get the original amount of invoice line if currently being adjusted invoice
                // is also the original invoice
                long invoiceLineOriginalID = currentInvoiceLine.getOriginalID();
                // OriginalID -1 selects AdjAmt as the base, otherwise PrebilledAmt is used.
                double originalInvoiceLineAmount = invoiceLineOriginalID == -1 ? currentInvoiceLine.getAdjAmt() :
                        currentInvoiceLine.getPrebilledAmt();


                // The default of -1 means an unparsable total, like a negative total, skips the
                // decrease check.
                double txtTotalAmountValue = -1d;
                try {
                    txtTotalAmountValue = Double.parseDouble(txtTotalAmount.getText().toString());
                } catch (NumberFormatException ignore) {}

                if(txtTotalAmountValue >= 0) {
                    if ((maximumAllowedDecrease > 0) && txtTotalAmountValue < originalInvoiceLineAmount * (1 - maximumAllowedDecrease / 100)) {
                        return true;
                    }
                }
            }

            if (currentTransaction == null) {
                //if Current Transaction is null
                //we Instantiate It then get the ID of Invoice Line

                currentTransaction = getNewTransactionDTO();
                currentTransaction.setInvoiceLineDTO(currentInvoiceLine);
                currentTransaction.setInvoiceLineID(currentInvoiceLine.getOriginalID());
            }

            currentTransaction.setReasonCodeDTO(adjustReason);
            // Long1 holds the billed quantity adjustment, 0 when the field has no valid value.
            currentTransaction.setLong1(Utils.isValidValueAdded(editBilledAdjustmentQty.getText().toString()) ?
                    Long.parseLong(editBilledAdjustmentQty.getText().toString()) : 0);

            // Example for the tax difference: old 10.00, new 15.00, tax 0.08 gives 0.40. The type
            // tested here is still the stored one, because the type is recomputed further down.
            // Types 702, 703, 705 and 706 with a Double6 add the difference to
            // TotalPlusAdjustment, and types 701 and 704 subtract it from TotalMinusAdjustment.
            if (Utils.isValidValueAdded(editBilledAdjustmentAmount.getText().toString())) {
                // VertexTax Calculation for Tax Calculation if vertexTax Modules exists
                if (hasModuleVertexTax) {
                    // Perform this if adjusting existing stream
                    if (currentTransaction.getDouble1() != null &&
                            currentTransaction.getDouble1().doubleValue() != 0d &&
                            !Double.valueOf(editBilledAdjustmentAmount.getText().toString()).equals(currentTransaction.getDouble1())) {

                        // tax on the difference of the old adjust stream to the new adjusted stream
                        double adjustmentAmountToBeSubtractedFromTotal = (Double.parseDouble(editBilledAdjustmentAmount.getText().toString()) -
                                currentTransaction.getDouble1()) * currentInvoiceLine.getTaxPercentage();

                        if (currentTransaction.getInvoiceLineDTO() != null &&
                                (currentTransaction.getType() == 702 ||
                                        currentTransaction.getType() == 703 ||
                                        currentTransaction.getType() == 705 ||
                                        currentTransaction.getType() == 706) &&
                                currentTransaction.getDouble6() != null) {
                            // Recompute invoice totals with the tax difference
                            currentInvoice.setTotalPlusAdjustment(currentInvoice.getTotalPlusAdjustment() + adjustmentAmountToBeSubtractedFromTotal);
                        } else if (currentTransaction.getInvoiceLineDTO() != null &&
                                (currentTransaction.getType() == 701 || currentTransaction.getType() == 704)) {

                            currentInvoice.setTotalMinusAdjustment(currentInvoice.getTotalMinusAdjustment() - adjustmentAmountToBeSubtractedFromTotal);
                        }
                    }

                    // Double6 = (entered amount + prebilled amount + the rounded sum of the
                    // 704/706 amounts) × tax; for example, (15.00 + 20.00 + 5.00) × 0.08 = 3.20.
                    // Double7 copies the line's total tax.
                    List<TransactionDTO> transactions = getInvoiceLineTransactionsByTypes(704, 706);
                    double replAmtDamageBillAmt = !Utils.isEmptyList(transactions) ? Utils.round(transactions.stream()
                                    .mapToDouble(TransactionDTO::getDouble1)
                                    .sum(),
                            RouteAssistantApp.getNoOfAmountDecimals()) : 0;
                    // Store newly calculated values
                    currentTransaction.setDouble6(Utils.round((Double.parseDouble(editBilledAdjustmentAmount.getText().toString()) +
                            currentInvoiceLine.getPrebilledAmt() + replAmtDamageBillAmt)
                            * currentInvoiceLine.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals()));
                    currentTransaction.setDouble7(currentInvoiceLine.getTotalTax());
                    currentTransaction.setDouble20(0d);
                }

                // Unless the amount was entered by hand, Double1 is recomputed from the quantity,
                // for example 3 × 4.25 = 12.75; otherwise the amount field's value is stored.
                if (Utils.isValidValueAdded(editBilledAdjustmentQty.getText().toString()) && !this.adjustedAmountManuallyAdded) {

                    double billedAmt = Utils.round(Double.parseDouble(editBilledAdjustmentQty.getText().toString()) * currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals());

                    currentTransaction.setDouble1(billedAmt);
                } else {
                    currentTransaction.setDouble1(Double.valueOf(editBilledAdjustmentAmount.getText().toString()));
                }
            } else {
                // An empty or invalid amount stores 0.
                currentTransaction.setDouble1(0d);
            }

            // Long2 holds the delivered adjustment, only when that section is visible and holds a
            // nonzero value.
            currentTransaction.setLong2((isDeliveredAdjVisible && hasValidValue(editDeliveredAdjustmentQty.getText())) ?
                    Long.parseLong(editDeliveredAdjustmentQty.getText().toString()) : 0);

            currentTransaction.setMobileDeviceData(
                    DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
            currentTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            // The type is derived only after Double1 and Long1 are set, since
            // getAdjustTransactionType reads both.
            currentTransaction.setType(getAdjustTransactionType(currentTransaction));
            // A stored status of -1 is reset to 0 when the transaction is saved again.
            if (currentTransaction.getStatus() == -1) {
                currentTransaction.setStatus(0);
            }


            // String4 is set to "Y" only for line type 16 under UNFCUSTOM.
            if (RouteAssistantApp.hasModule("UNFCUSTOM") &&
                    (currentInvoiceLine.getLineType() == 16)) {
                currentTransaction.setString4("Y");
            }

            try {

                // The flag is copied into a final local so the anonymous Callable can read it.
                boolean deleted = atLeastOneNonNumericValueEntered;

                // save currentTransaction via DAO
                TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                        new Callable<Void>() {
                            public Void call() throws Exception {
                                if (!deleted) {
                                    // The first non-null of the 705, 703 and 706 transactions
                                    // supplies the string and wearer fields.
                                    if (billDamageAdjustmentTransaction != null) {
                                        // because of DamageStream
                                        fillAdjustmentTransactionWithDetails(billDamageAdjustmentTransaction);
                                    } else if (billForLossAdjustmentTransaction != null) {
                                        // because of LossStream
                                        fillAdjustmentTransactionWithDetails(billForLossAdjustmentTransaction);
                                    } else if (billLossReplaceAdjustmentTransaction != null) {
                                        // because of LossReplace
                                        fillAdjustmentTransactionWithDetails(billLossReplaceAdjustmentTransaction);
                                    }

                                    // Long10 must be set before createOrUpdate, or it would not be
                                    // persisted with this write.
                                    setInvoiceLineTypeOnTransaction();
                                    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(currentTransaction);
                                } else {
                                    // delete
                                    DatabaseHelper.getInstance().getTransactionDBManager().deleteById(currentTransaction.getId());
                                }


                                InvoiceLineAdjustmentProcess process = new InvoiceLineAdjustmentProcess();

                                // ManualAdjusted becomes false only when the amount field holds a
                                // valid zero.
                                if (RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine.getLineType() == 16) {
                                    currentInvoiceLine.setManualAdjusted(isInvalidBilledAdjustmentAmount());
                                    DatabaseHelper.getInstance().getInvoiceLineDbMgr().update(currentInvoiceLine);
                                }

                                process.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
                                // The third argument is false only for line subtype 40.
                                process.recalculateInvoice(currentTransaction, oldAdjAmount, currentInvoiceLine.getInvoiceLineSubtype() != 40L, false);

                                // if the invoice line source is auto replenishment then needs
                                // to adjust the source too
                                if (currentInvoice.getInvoiceType() != 2 &&
                                        currentInvoiceLine.getSrcMethod() == 4 &&
                                        !RouteAssistantApp.hasModule("AUSCUSTOM")) {

                                    InvoiceLineDTO autoReplInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAutoReplacementInvoiceLine();

                                    if (autoReplInvoiceLine != null) {
                                        // The replenishment line's existing 701/702 adjustment is
                                        // reused; otherwise a new one is linked to that line.
                                        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().
                                                getInvoiceLineTransactionByTypes(RouteAssistantApp.getCurrentInvoiceID(),
                                                        autoReplInvoiceLine.getId(),
                                                        701,
                                                        702);

                                        if (transactionDTO == null) {
                                            transactionDTO = getNewTransactionDTO();
                                            transactionDTO.setInvoiceLineDTO(autoReplInvoiceLine);
                                            transactionDTO.setInvoiceLineID(autoReplInvoiceLine.getOriginalID());
                                        }

                                        double oldAutoReplAdjAmount = transactionDTO.getDouble1() != null ? transactionDTO.getDouble1() : 0.00;

                                        // Example: prebilled 10 with adjustment -2 gives 8, and 50
                                        // percent gives 4.0. If roundUpAutoReplQty yields 4 and
                                        // the replenishment line has prebilled 5 at price 3.00,
                                        // the result is Long1 -1 and amount -3.00.
                                        long adjQty = currentInvoiceLine.getPrebilledQty() + (currentTransaction != null ? currentTransaction.getLong1() : 0);

                                        long currentQty = Utils.roundUpAutoReplQty((adjQty * currentInvoiceLine.getSrcPercentage()) / 100.0);

                                        double adjAmount = Utils.round((currentQty - autoReplInvoiceLine.getPrebilledQty())
                                                * autoReplInvoiceLine.getPrice(), RouteAssistantApp.getNoOfAmountDecimals());

                                        transactionDTO.setLong1(currentQty - autoReplInvoiceLine.getPrebilledQty());
                                        transactionDTO.setDouble1(adjAmount);
                                        // VertexTax Calculation for calculating Tax if vertexTax module exists
                                        if (hasModuleVertexTax) {
                                            // Computing Tax, Total Tax is stored in Double6
                                            transactionDTO.setDouble6(Utils.round(((currentQty - autoReplInvoiceLine.getPrebilledQty())
                                                    * autoReplInvoiceLine.getPrice() + autoReplInvoiceLine.getPrebilledAmt())
                                                    * autoReplInvoiceLine.getTaxPercentage(), RouteAssistantApp.getNoOfAmountDecimals()));
                                            transactionDTO.setDouble7(currentInvoiceLine.getTotalTax());
                                        }

                                        // The replenishment adjustment uses the same reason,
                                        // device, timestamp and type rule as the main one.
                                        transactionDTO.setReasonCodeDTO(adjustReason);
                                        transactionDTO.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID()));
                                        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
                                        transactionDTO.setType(getAdjustTransactionType(transactionDTO));
                                        if (transactionDTO.getStatus() == -1) {
                                            transactionDTO.setStatus(0);
                                        }
                                        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

                                        process.setValues(currentInvoice, currentInvoiceLine, currentRoute, currentStop);
                                        // The invoice is recalculated a second time for the
                                        // replenishment transaction, with its own previous amount.
                                        process.recalculateInvoice(transactionDTO, oldAutoReplAdjAmount, true, false);
                                    }
                                }
                                if (currentTransaction != null) {
                                    // Wearer inventory follows the saved quantity adjustment; on
                                    // the delete path Long1 still holds the value just assigned.
                                    updateWIQtyToBeReturned(currentTransaction.getLong1().intValue());
                                }

                                return null;
                            }
                        });
            } catch (Exception ex) {

                RaLog.e(TAG, "Error while adjusting", ex);
            }

            Utils.closeKeyboard(currentAct);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // auto update the invoice line type on new transaction creation
    private void setInvoiceLineTypeOnTransaction() {
        // Long10 receives the line type only when the linked line's OriginalID is -1 and the type
        // is 701 or 702.
        if (currentTransaction.getInvoiceLineDTO().getOriginalID() == -1 && (currentTransaction.getType() == 701 || currentTransaction.getType() == 702)) {
            currentTransaction.setLong10((long) currentInvoiceLine.getLineType());
        }
    }

    /**
     * Returns 702 when the amount is positive, or when it is zero and the quantity positive; any
     * other case, including all zeros, gives 701. Examples: amount 0 with quantity 3 gives 702,
     * and amount -5 with quantity 2 gives 701. Both Double1 and Long1 are unboxed, so both must be
     * set first.
     */
    private int getAdjustTransactionType(TransactionDTO transaction)
    {
       return transaction.getDouble1() == 0 && transaction.getLong1() > 0 || transaction.getDouble1() > 0 ?
        702 :
    	701;
    }
   

    /**
     * True when the amount field is empty or invalid, or holds a nonzero value.
     */
    private boolean isInvalidBilledAdjustmentAmount() {

        return !Utils.isValidValueAdded(editBilledAdjustmentAmount.getText().toString()) ||
                Double.valueOf(editBilledAdjustmentAmount.getText().toString()) != 0d;
    }

    /**
     * Copies String1 to String3 and the wearer and wearer-inventory references and IDs onto the
     * adjustment being saved.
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

    /**
     * Only line type 9 is affected: QtyToBeReturned becomes prebilled quantity + qty, for example
     * 2 + 1 = 3. A missing inventory row is skipped.
     */
    protected void updateWIQtyToBeReturned(int qty) {
        if (currentInvoiceLine != null && currentInvoiceLine.getLineType() == 9) {
            WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                    queryForId(currentInvoiceLine.getWearerInventoryID());
            if (wearerInventoryDTO != null) {
                wearerInventoryDTO.setQtyToBeReturned(currentInvoiceLine.getPrebilledQty() + qty);
                DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);
            }
        }
    }

    /**
     * True only for a parsable nonzero number; parseDouble runs only after Utils.isValidValueAdded
     * accepts the text.
     */
    public boolean hasValidValue(Editable editable) {
        return (Utils.isValidValueAdded(editable.toString()) && Double.parseDouble(editable.toString()) != 0);
    }

    /**
     * Binds the views and limits the amount field through DecimalDigitsInputFilter using the app's
     * amount decimals. The spinner starts with only the placeholder, so no reason is chosen until
     * a quantity or amount is entered.
     */
    @Override
    public void init() {

        txtInvLineNumber = findViewById(R.id.lineNumber);
        txtInvLineType = findViewById(R.id.lineType);
        txtInvLineDesc = findViewById(R.id.lineDescription);
        wearerLayout = findViewById(R.id.layoutInvoiceLineWearer);
        txtWearerNumber = findViewById(R.id.wearerNumber);
        txtWearerName = findViewById(R.id.wearerName);
        cmbReasonCode = findViewById(R.id.cmbReasonCode);
        txtPrebilledQty = findViewById(R.id.prebilledQty);
        txtPrice = findViewById(R.id.price);
        txtPrebilledAmount = findViewById(R.id.prebilledAmount);
        editBilledAdjustmentQty = findViewById(R.id.adjustmentQty);
        editBilledAdjustmentAmount = findViewById(R.id.adjustmentAmount);
        editBilledAdjustmentAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfAmountDecimals())});
        txtTotalQty = findViewById(R.id.totalQty);
        txtTotalAmount = findViewById(R.id.totalAmount);
        txtDeliveredQty = findViewById(R.id.deliveredQty);
        lblDeliveredAdjustmentQty = findViewById(R.id.txtDeliveredAdjustment);
        txtDeliveryAdjustment = findViewById(R.id.deliveryAdjustmentHeader);
        editDeliveredAdjustmentQty = findViewById(R.id.deliveredAdjustment);
        lblDeliveredAdjustedQty = findViewById(R.id.txtDeliveredAdjusted);
        valDeliveredAdjustedQty = findViewById(R.id.deliveredAdjusted);
        billedReturnedLayout = findViewById(R.id.layoutBilledNow);
        txtBilledNowQty = findViewById(R.id.billedQty);
        txtBilledNowAmount = findViewById(R.id.billedAmount);
        lblBilledNow = findViewById(R.id.txtBilledNow);
        layoutHeaderDeliveryAdjustment = findViewById(R.id.layoutHeaderDeliveryAdjustment);
        layoutDelivered = findViewById(R.id.layoutDelivered);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // UNFCUSTOM
        if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
            txtQuantity = findViewById(R.id.txtQuantity);
            txtPriceDescription = findViewById(R.id.txtPrice);
            divider2 = findViewById(R.id.divider2);
        }

        // populate default
        cmbReasonCode.setAdapter(new ArrayAdapter<>(InvoiceLineAdjustmentActivity.this,
                android.R.layout.simple_spinner_dropdown_item, Collections.singletonList(getString(R.string.msgNoReasonCodeAvailable))));
    }

    @Override
    public void initListeners() {

        // Any selection, including the placeholder, enables the edit fields; only a ReasonCodeDTO
        // sets adjustReason, and the placeholder string clears it.
        cmbReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // enable the editable fields when a reason is selected
                editBilledAdjustmentAmount.setEnabled(!hasUNFCUSTOMandInvoiceLineTypeIsLoss);
                editBilledAdjustmentQty.setEnabled(true);

                if (isDeliveredAdjVisible) {
                    editDeliveredAdjustmentQty.setEnabled(true);
                }

                if (cmbReasonCode.getItemAtPosition(position) instanceof ReasonCodeDTO)
                    adjustReason = (ReasonCodeDTO) cmbReasonCode.getItemAtPosition(position);
                else
                    adjustReason = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The watchers are kept as fields so each watcher can detach itself or the other one while
        // resetting text.
        editBilledAdjustmentQty.addTextChangedListener(billedAdjQtyTxtWatcher);
        editBilledAdjustmentAmount.addTextChangedListener(billedAdjAmtTxtWatcher);

        editDeliveredAdjustmentQty.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                hasValidValue(editDeliveredAdjustmentQty.getText());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The adjusted delivered quantity may not drop below zero: with 4 delivered, a
                // typed -6 becomes -4 and the adjusted quantity shown is 0. The listener is
                // detached during the reset to avoid re-entry.
                int originalDeliveredQty = currentInvoiceLine.getDelQty();
                int newQty = 0;
                try {
                    newQty = Integer.parseInt(String.valueOf(s));
                } catch (NumberFormatException ignore) {
                }
                // make sure the adjusted delivered quantity will not exceed the minimum
                // (will not be negative)
                if (originalDeliveredQty + newQty < 0) {
                    newQty = originalDeliveredQty != 0 ? -originalDeliveredQty : 0;
                    editDeliveredAdjustmentQty.removeTextChangedListener(this);
                    editDeliveredAdjustmentQty.setText(String.valueOf(newQty));
                    editDeliveredAdjustmentQty.addTextChangedListener(this);
                }
                valDeliveredAdjustedQty.setText(String.valueOf(originalDeliveredQty + newQty));
            }
        });

        // When adjusting is allowed, leaving the field replaces empty or zero text with 0. The
        // manual flag is based on the value read before that, so a zero lets the billed quantity
        // be mirrored again.
        editDeliveredAdjustmentQty.setOnFocusChangeListener((view, hasFocus) -> {

            if (!allowAdjDelQty) {
                // if system attribute is not allowed then do not adjust delivered qty

                isDeliveredQtyManuallyAdjusted = false;
            } else {

                int newQty = 0;
                try {
                    newQty = Integer.parseInt(editDeliveredAdjustmentQty.getText().toString());
                } catch (NumberFormatException ignore) {
                }
                if (!hasFocus) {
                    // zero out empty content
                    if (!hasValidValue(editDeliveredAdjustmentQty.getText())) {
                        editDeliveredAdjustmentQty.setText(String.valueOf(0));
                    }
                }
                isDeliveredQtyManuallyAdjusted = (newQty != 0);
            }
        });
    }

    /**
     * The configuration values are read first because later steps round and format with them.
     * Stop, route and invoice are loaded only when still null, while the line and its 701/702
     * transaction are reloaded on every call.
     */
    @Override
    public void mapObjectToView() {

        try {
            // A non-numeric configuration value is logged and the default of 2 is kept.
            ConfigurationDTO propertyNoOfDecimalsAmt = RouteAssistantApp.getConfigurationObject("AMOUNTDECIMALS");
            if (propertyNoOfDecimalsAmt != null) {
                noOfDecimalsAmount = Integer.parseInt(propertyNoOfDecimalsAmt.getPropertyValue());
            }
        } catch (NumberFormatException nfe) {
            RaLog.e(TAG, nfe.getMessage(), nfe);
        }

        try {
            ConfigurationDTO propertyNoOfDecimalsPrice = RouteAssistantApp.getConfigurationObject("PRICEDECIMALS");
            if (propertyNoOfDecimalsPrice != null) {
                noOfDecimalsPrice = Integer.parseInt(propertyNoOfDecimalsPrice.getPropertyValue());
            }
        } catch (NumberFormatException nfe) {
            RaLog.e(TAG, nfe.getMessage(), nfe);
        }

        try {
            ConfigurationDTO propertyAllowAdjDelQty = RouteAssistantApp.getConfigurationObject("SETTLEMENTADJDELIVERQTY");
            if (propertyAllowAdjDelQty != null) {
                allowAdjDelQty = Boolean.parseBoolean(propertyAllowAdjDelQty.getPropertyValue());
            }
        } catch (Exception ex) {
            RaLog.e(TAG, ex.getMessage(), ex);
        }

        String laundryCode = RouteAssistantApp.getLaundryCode();

        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }

        if (currentRoute == null) {
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        }

        if (currentInvoice == null) {
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
        }

        currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceLineID());

        currentTransaction = DatabaseHelper.getInstance().getTransactionDBManager().
                getInvoiceLineTransactionByTypes(RouteAssistantApp.getCurrentInvoiceID(),
                        RouteAssistantApp.getCurrentInvoiceLineID(),
                        701,
                        702);

        // This must run before showBilledReturnedNowAndTotalLayout, which reads the list it fills.
        computeLossReturnedAdjustmentTransactions();

        isDeliveredAdjVisible = currentInvoiceLine != null && (currentInvoiceLine.getLineType() == 1 ||
                currentInvoiceLine.getLineType() == 2 ||
                currentInvoiceLine.getLineType() == 4 ||
                currentInvoiceLine.getLineType() == 5);

        if (currentInvoiceLine != null) {

            hasUNFCUSTOMandInvoiceLineTypeIsLoss = RouteAssistantApp.hasModule("UNFCUSTOM") &&
                    currentInvoiceLine.getLineType() == 9;

            txtInvLineNumber.setText(String.valueOf(currentInvoiceLine.getLineNumber()));
            txtInvLineType.setText(currentInvoiceLine.getLineTypeDesc());
            txtInvLineDesc.setText(String.valueOf(currentInvoiceLine.getDescription()));

            if (!Utils.isEmptyString(currentInvoiceLine.getWearerName())) {
                txtWearerName.setText(currentInvoiceLine.getWearerName());
                txtWearerNumber.setText(String.valueOf(currentInvoiceLine.getWearerNumber()));
            } else {
                wearerLayout.setVisibility(View.GONE);
            }

            txtPrebilledQty.setText(String.valueOf(currentInvoiceLine.getPrebilledQty()));
            // For AUS laundries with prebilled quantity and amount but no price, a unit price is
            // derived on the loaded line object, for example 12.00 / 3 = 4.00. Later quantity ×
            // price calculations then use it.
            if (laundryCode != null && CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode()) && (currentInvoiceLine.getPrebilledQty() != 0) && (currentInvoiceLine.getPrice() == 0 && currentInvoiceLine.getPrebilledAmt() != 0)) {
                currentInvoiceLine.setPrice(Utils.round(currentInvoiceLine.getPrebilledAmt() / currentInvoiceLine.getPrebilledQty(), noOfDecimalsPrice));
            }
            txtPrice.setText(Utils.formatDouble(currentInvoiceLine.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
            txtPrebilledAmount.setText(Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), RouteAssistantApp.getNoOfAmountDecimals()));
            txtDeliveredQty.setText(String.valueOf(currentInvoiceLine.getDelQty()));

            if (isDeliveredAdjVisible) {
                valDeliveredAdjustedQty.setText(String.valueOf(currentInvoiceLine.getDelQty()));
            }

            // The prebilled quantity and price texts are set first because this method parses
            // them.
            showBilledReturnedNowAndTotalLayout();

            if ((currentInvoiceLine.getLineType() == 13 || currentInvoiceLine.getLineType() == 16) && RouteAssistantApp.hasModule("UNFCUSTOM")) {
                editBilledAdjustmentAmount.forceIgnoreDisablingTemplate();
            }

            if (currentTransaction != null) {

                // The existing transaction is a decrease, type 701, when its quantity is negative
                // or its amount, formatted to the amount decimals and parsed back, is negative.
                int reasonCodeType = (currentTransaction.getLong1() != null && currentTransaction.getLong1() < 0) ||
                        (Double.parseDouble(Utils.formatDouble(currentTransaction.getDouble1(), RouteAssistantApp.getNoOfAmountDecimals())) < 0) ? 701 : 702;
                fillSpinnerReasonCode(reasonCodeType);
                if (currentTransaction.getReasonCodeDTO() != null) {
                    // The stored reason is found by matching its description in the freshly filled
                    // spinner.
                    cmbReasonCode.setSelection(Utils.getIndex(cmbReasonCode, currentTransaction.getReasonCodeDTO().getDescription()));
                } else {
                    cmbReasonCode.setSelection(0);
                }

                editBilledAdjustmentQty.setText(currentTransaction.getLong1() != null ? String.valueOf(currentTransaction.getLong1()) : "");
                editBilledAdjustmentAmount.setText(Utils.formatDouble(currentTransaction.getDouble1(), RouteAssistantApp.getNoOfAmountDecimals()));

                if (isDeliveredAdjVisible) {
                    editDeliveredAdjustmentQty.setText(String.valueOf(currentTransaction.getLong2()));
                }
            }

            // Line type 8 hides the whole delivered section; other line types without the
            // delivered adjustment hide only its fields, keeping their space in the layout.
            if (!isDeliveredAdjVisible) {
                if (currentInvoiceLine.getLineType() == 8) {
                    // Hide the whole delivered quantity adjustment section for this line type
                    txtDeliveryAdjustment.setVisibility(View.INVISIBLE);
                    layoutHeaderDeliveryAdjustment.setVisibility(View.INVISIBLE);
                    layoutDelivered.setVisibility(View.INVISIBLE);
                } else {
                    // hide only the fields but not fully remove it from view
                    lblDeliveredAdjustmentQty.setVisibility(View.INVISIBLE);
                    editDeliveredAdjustmentQty.setVisibility(View.INVISIBLE);
                    lblDeliveredAdjustedQty.setVisibility(View.INVISIBLE);
                    valDeliveredAdjustedQty.setVisibility(View.INVISIBLE);
                }
            }

            // A visible delivered field is read-only when SETTLEMENTADJDELIVERQTY is false.
            if (!allowAdjDelQty && isDeliveredAdjVisible) {
                editDeliveredAdjustmentQty.setEnabled(false);
            }

            // grey out only the amount field when UNFCUSTOM and adjust on a loss invoice line
            editBilledAdjustmentAmount.setEnabled(!hasUNFCUSTOMandInvoiceLineTypeIsLoss);

            updateVisibility();
        }

        // Whichever field has focus gets its text selected, so typing replaces the pre-filled
        // value.
        if (editBilledAdjustmentQty.hasFocus() && editBilledAdjustmentQty.getVisibility() != View.INVISIBLE) {
            editBilledAdjustmentQty.selectAll();
        }

        if (editBilledAdjustmentAmount.hasFocus()) {
            editBilledAdjustmentAmount.selectAll();
        }

        if (editDeliveredAdjustmentQty.hasFocus()) {
            editDeliveredAdjustmentQty.selectAll();
        }

        // check access restriction template
        if (RouteAssistantApp.hasModule("MOBILEAPPACCESSTEMPLATE") && RouteAssistantApp.getCurrentStop().getMaaTemplateHeader() != null) {
            int invoiceLineType = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineTypeByID(RouteAssistantApp.getCurrentInvoiceLineID());
            currentAccessRestrictionAttribute = DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(RouteAssistantApp.getCurrentStop().getMaaTemplateHeader().getId(), invoiceLineType);
        }

        // Keep the soft keyboard shown
        currentAct.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * For UNFCUSTOM lines of type 13 or 16, the quantity and price columns and the delivered
     * section are hidden, leaving amount-only editing.
     */
    private void updateVisibility() {
        if (RouteAssistantApp.hasModule("UNFCUSTOM") && ((currentInvoiceLine.getLineType() == 16)
                || currentInvoiceLine.getLineType() == 13)) {
            txtQuantity.setVisibility(View.INVISIBLE);
            txtPriceDescription.setVisibility(View.INVISIBLE);
            divider2.setVisibility(View.GONE);
            txtPrebilledQty.setVisibility(View.INVISIBLE);
            txtPrice.setVisibility(View.INVISIBLE);
            editBilledAdjustmentQty.setVisibility(View.INVISIBLE);
            txtTotalQty.setVisibility(View.INVISIBLE);
            txtBilledNowQty.setVisibility(View.INVISIBLE);
            txtDeliveryAdjustment.setVisibility(View.INVISIBLE);
            layoutHeaderDeliveryAdjustment.setVisibility(View.GONE);
            layoutDelivered.setVisibility(View.GONE);
        }
    }

    /**
     * When the 703/704 query returns null, none of the three bill transactions is looked up, so
     * they keep their previous values.
     */
    private void computeLossReturnedAdjustmentTransactions() {
        lossReturnedAdjustmentTransactions = getInvoiceLineTransactionsByTypes(703, 704);
        if (lossReturnedAdjustmentTransactions != null) {
            billForLossAdjustmentTransaction = getBillForLossAdjustmentTransactionFromList();
            billDamageAdjustmentTransaction = getInvoiceLineTransactionByType(705);
            if (billDamageAdjustmentTransaction != null) {
                lossReturnedAdjustmentTransactions.add(billDamageAdjustmentTransaction);
            }
            billLossReplaceAdjustmentTransaction = getInvoiceLineTransactionByType(706);
            if (billLossReplaceAdjustmentTransaction != null) {
                lossReturnedAdjustmentTransactions.add(billLossReplaceAdjustmentTransaction);
            }
        }
    }

    /**
     * Both lookups are limited to the current invoice and line IDs held by RouteAssistantApp.
     */
    private List<TransactionDTO> getInvoiceLineTransactionsByTypes(int type1, int type2) {
        return DatabaseHelper.getInstance().getTransactionDBManager().
                getInvoiceLineTransactionsByTypes(RouteAssistantApp.getCurrentInvoiceID(),
                        RouteAssistantApp.getCurrentInvoiceLineID(),
                        type1, type2);
    }

    private TransactionDTO getInvoiceLineTransactionByType(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().
                getInvoiceLineTransactionByType(RouteAssistantApp.getCurrentInvoiceID(),
                        RouteAssistantApp.getCurrentInvoiceLineID(), type);
    }

    /**
     * The row stays hidden unless there are adjustment transactions. The label follows the last
     * transaction in the list: the billed-now text for 703, 705 and 706, otherwise the returned
     * text. Exactly two entries switch it to the combined billed and returned text.
     */
    protected void showBilledReturnedNowAndTotalLayout() {
        billedReturnedLayout.setVisibility(View.GONE);

        if (lossReturnedAdjustmentTransactions != null && !lossReturnedAdjustmentTransactions.isEmpty()) {

            billedReturnedLayout.setVisibility(View.VISIBLE);

            int totalQty = 0;
            double totalAmount = 0;
            String billText = "";

            for (TransactionDTO lossReturnedAdjustmentTransaction : lossReturnedAdjustmentTransactions) {
                totalQty += lossReturnedAdjustmentTransaction.getLong1();
                totalAmount += lossReturnedAdjustmentTransaction.getDouble1();
                billText = getResources().getString(R.string.returned);
                if (lossReturnedAdjustmentTransaction.getType() == 703 ||
                        lossReturnedAdjustmentTransaction.getType() == 705 ||
                        lossReturnedAdjustmentTransaction.getType() == 706) {
                    billText = getResources().getString(R.string.billedNow);
                }
            }

            if (lossReturnedAdjustmentTransactions.size() == 2) {
                billText = getResources().getString(R.string.billedReturnedNow);
            }

            // With no billed amount yet, a priced line without prebilled quantity counts one unit as billed now
            if (totalAmount == 0D
                    && Double.parseDouble(txtPrice.getText().toString()) != 0D
                    && Integer.parseInt(txtPrebilledQty.getText().toString()) == 0) {
                totalAmount = Double.parseDouble(txtPrice.getText().toString()) * 1;
                totalQty = 1;
            }

            lblBilledNow.setText(billText);
            // The totals include the billed-now figures, and txtBilledNowQty is the value both
            // watchers later parse.
            txtTotalQty.setText(String.valueOf(currentInvoiceLine.getPrebilledQty() + totalQty));
            txtTotalAmount.setText(Utils.formatDouble(currentInvoiceLine.getPrebilledAmt() + totalAmount, RouteAssistantApp.getNoOfAmountDecimals()));
            txtBilledNowQty.setText(String.valueOf(totalQty));
            txtBilledNowAmount.setText(Utils.formatDouble(totalAmount, RouteAssistantApp.getNoOfAmountDecimals()));
        }
    }

    /**
     * currentAct is set only while the activity is started; the save handler and mapObjectToView
     * use it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        currentAct = this;
    }

    @Override
    protected void onStop() {
        currentAct = null;
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Refresh the view so the data shown is up to date.
        onResume();
    }

    /**
     * The save handler builds the transaction itself, so nothing is mapped back here.
     */
    @Override
    public Object mapViewToObject(){
        return null;
    }

    /**
     * Needs currentRoute, currentStop and currentInvoice to be loaded, as mapObjectToView does.
     * The route, stop and invoice IDs are their original IDs, the status starts at 0 and LongDate1
     * is the current local time.
     */
    public TransactionDTO getNewTransactionDTO() {
        TransactionDTO newTransaction = new TransactionDTO();
        newTransaction.setRouteDto(currentRoute);
        newTransaction.setRouteID(currentRoute.getOriginalRouteID());
        newTransaction.setStopDto(currentStop);
        newTransaction.setStopID(currentStop.getOriginalID());
        newTransaction.setStatus(0);
        newTransaction.setInvoiceDTO(currentInvoice);
        newTransaction.setInvoiceID(currentInvoice.getOriginalID());
        newTransaction.setMobileDeviceData(currentRoute.getMobileDeviceData());
        newTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        newTransaction.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
        return newTransaction;
    }

    /**
     * Line types 1–2, 7–9 and all others query reason codes with different filter arguments, all
     * for the given type 701 or 702. An empty or null result falls back to the placeholder, and
     * replacing the adapter resets the selection.
     */
    public void fillSpinnerReasonCode(int reasonCodeType) {
        if (currentInvoiceLine != null) {
            ArrayList<ReasonCodeDTO> reasonCodesForAdjust;
            if (currentInvoiceLine.getLineType() >= 1 && currentInvoiceLine.getLineType() <= 2)
                reasonCodesForAdjust = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodeForAdjust(true, false, null, false, reasonCodeType);
            else if (currentInvoiceLine.getLineType() >= 7 && currentInvoiceLine.getLineType() <= 9)
                reasonCodesForAdjust = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodeForAdjust(true, false, null, null, reasonCodeType);
            else
                reasonCodesForAdjust = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodeForAdjust(true, false, false, false, reasonCodeType);

            if (reasonCodesForAdjust != null && !reasonCodesForAdjust.isEmpty()) {
                adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasonCodesForAdjust);
                cmbReasonCode.setAdapter(adapter);
            } else {
                cmbReasonCode.setAdapter(new ArrayAdapter<>(InvoiceLineAdjustmentActivity.this,
                        android.R.layout.simple_spinner_dropdown_item, Collections.singletonList(getString(R.string.msgNoReasonCodeAvailable))));
            }
        }
    }

    /**
     * Returns the first 703 transaction in the list, or null when there is none.
     */
    private TransactionDTO getBillForLossAdjustmentTransactionFromList() {
        for (TransactionDTO transactionDTO : lossReturnedAdjustmentTransactions) {
            if (transactionDTO.getType() == 703) {
                return transactionDTO;
            }
        }
        return null;
    }
}

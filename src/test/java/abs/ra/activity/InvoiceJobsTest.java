package abs.ra.activity;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.activity.emailinvoices.MarkOtherInvoicesActivity;
import abs.ra.activity.returntostock.ReturnItemsActivity;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import static abs.ra.AppHost.click;
import static abs.ra.AppHost.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invoices and settlement at stop 3 (Charlie Hotel, signature required, may charge loss) of route 1, jobs J45–J52. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class InvoiceJobsTest {

    private BackOfficeServer server;

    @Before
    public void start() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Login on the given device, route 1 started, stop 3 arrived: the stop's action grid. */
    private StopActionsActivity grid(String device) throws Exception {
        return AppHost.openStopActions(AppHost.loggedIn(server, true, device), 0, 2);
    }

    /** Every transaction of the given type the app has written. */
    private static List<TransactionDTO> written(int type) throws Exception {
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForAll().stream()
                .filter(t -> t.getType() == type).collect(Collectors.toList());
    }

    private static InvoiceDTO invoice(long number) throws Exception {
        return DatabaseHelper.getInstance().getInvoiceDbMgr().queryForAll().stream()
                .filter(i -> i.getInvoiceNumber() == number).findFirst().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static android.app.Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row of the invoice with the given number in the invoices list. */
    private static void tapInvoice(InvoicesActivity invoices, long number) {
        ListView list = invoices.findViewById(R.id.listInvoices);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((InvoiceDTO) list.getAdapter().getItem(i)).getInvoiceNumber() == number) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no invoice " + number);
    }

    /** Taps the invoice line (or wearer summary) matching the given test in a lines list. */
    private static void tapLine(android.app.Activity screen, java.util.function.Predicate<InvoiceLineDTO> which) {
        ListView rows = screen.findViewById(R.id.listInvoicelines);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (which.test((InvoiceLineDTO) rows.getAdapter().getItem(i))) {
                shadowOf(rows).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no such invoice line");
    }

    /** Grid BTN_SETTLE on the given device, invoice 9001 (COD): its settle screen. */
    private SettleActivity settleScreen(String device) throws Exception {
        return settleScreen(device, 9001);
    }

    /** Grid BTN_SETTLE on the given device, the given invoice: its settle screen. */
    private SettleActivity settleScreen(String device, long invoiceNumber) throws Exception {
        StopActionsActivity grid = grid(device);
        AppHost.tapGridButton(grid, "BTN_SETTLE");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        // prebilled 97.94 + 8.64, no adjustments
        assertEquals("106.58", text(invoices, R.id.valPayTotal));
        tapInvoice(invoices, invoiceNumber);
        return AppHost.next(invoices, SettleActivity.class);
    }

    /** Draws one stroke on the signature pad. */
    private static void sign(SettleActivity settle) {
        View pad = settle.findViewById(R.id.signaturePad);
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, 160, 60, 0));
        ShadowLooper.idleMainLooper();
    }

    /** J45: invoice 9001 settled by cheque: the amount due comes from its lines, the payment and signature are recorded. */
    @Test
    public void settleInvoiceWithChequeAndSignature() throws Exception {
        SettleActivity settle = settleScreen("PDA1");
        // without UNFCUSTOM there is no applying to other invoices
        assertEquals(View.GONE, settle.findViewById(R.id.btnMarkOtherInvoices).getVisibility());
        // Charlie Hotel has no next credit-card payment date, RASHOWTOTALTOPAY and RAAUTOUSECODOPENPAYMENT are off
        assertFalse(settle.findViewById(R.id.rbSettleCreditCard).isShown());
        assertFalse(settle.findViewById(R.id.txtNextCreditCardPaymentInfo).isShown());
        assertFalse(settle.findViewById(R.id.layoutTotalToPay).isShown());
        assertFalse(settle.findViewById(R.id.layoutPreviousPayment).isShown());
        // the payment choice hides with its container when PDAALLOWCASHPAYMENT is off
        assertEquals(settle.findViewById(R.id.layoutPaymentType), settle.findViewById(R.id.rgPaymentBy).getParent());
        assertTrue(settle.findViewById(R.id.rbSettleCheck).isShown());
        // lines 10.00 + 15.00 + 8.00 + 50.00, environmental charge 10% = 8.30, tax 8% of 83.00 = 6.64
        assertEquals("97.94", text(settle, R.id.txtAmountValue));
        ((RadioButton) settle.findViewById(R.id.rbSettleCheck)).setChecked(true);
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("97.94");
        ((EditText) settle.findViewById(R.id.editSettleCheckNo)).setText("CHQ-1234");
        sign(settle);
        ((EditText) settle.findViewById(R.id.editSettleSignedBy)).setText("Cat Charlie");
        click(settle.findViewById(R.id.btnSettleOk));

        TransactionDTO t = written(700).get(0);
        assertEquals(97.94, t.getDouble1(), 0.001);
        assertEquals(97.94, t.getDouble2(), 0.001);
        assertEquals("CHQ-1234", t.getString2());
        assertEquals("Cat Charlie", t.getString3());
        assertEquals("N", t.getString4());
        assertEquals(7001L, (long) t.getInvoiceID());
        assertEquals(InvoiceDTO.INVOICESTATUS_SETTLED, invoice(9001).getStatus());
        // invoice 9002 is still open, so the list comes back
        AppHost.next(settle, InvoicesActivity.class);
    }

    /** J45 rules: paying by cheque needs a cheque number before the pad opens; a cheque of 0.00 is refused with its message. */
    @Test
    public void chequePaymentsTheCodeRefuses() throws Exception {
        SettleActivity settle = settleScreen("PDA1");
        ((RadioButton) settle.findViewById(R.id.rbSettleCheck)).setChecked(true);
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("97.94");
        assertFalse(settle.findViewById(R.id.signaturePad).isEnabled());
        assertFalse(settle.findViewById(R.id.btnSettleOk).isEnabled());

        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("0");
        ((EditText) settle.findViewById(R.id.editSettleCheckNo)).setText("CHQ-1");
        sign(settle);
        ((EditText) settle.findViewById(R.id.editSettleSignedBy)).setText("Cat Charlie");
        click(settle.findViewById(R.id.btnSettleOk));
        assertEquals(settle.getString(R.string.msgCollectedAmount), ShadowToast.getTextOfLatestToast());
        assertTrue(written(700).isEmpty());
        assertEquals(InvoiceDTO.INVOICESTATUS_NOTSETTLED, invoice(9001).getStatus());
    }

    /** J45: the charge invoice 9002 settled: its settlement carries the Charge payment type. */
    @Test
    public void settleChargeInvoiceRecordsChargePaymentType() throws Exception {
        SettleActivity settle = settleScreen("PDA1", 9002);
        sign(settle);
        ((EditText) settle.findViewById(R.id.editSettleSignedBy)).setText("Cat Charlie");
        click(settle.findViewById(R.id.btnSettleOk));

        TransactionDTO t = written(700).get(0);
        assertEquals(7002L, (long) t.getInvoiceID());
        assertEquals(settle.getString(R.string.paymentTypeCharge), t.getString1());
    }

    /** J45: on the COD invoice 9001 the collected amount is typed from its decimal point: .5 */
    @Test
    public void collectedAmountTypedFromItsDecimalPoint() throws Exception {
        SettleActivity settle = settleScreen("PDA1");
        EditText amount = settle.findViewById(R.id.editSettleAmountCollected);
        amount.setText(".");
        amount.append("5");
        assertEquals(".5", amount.getText().toString());
    }

    /** J46 [UNFCUSTOM, device PDA3]: 60.00 collected on invoice 9001 is applied to the open invoices 8801 (40.00) and 8802 (20.00 of 25.50). */
    @Test
    public void applyPaymentToOtherOpenInvoices() throws Exception {
        SettleActivity settle = settleScreen("PDA3");
        ((RadioButton) settle.findViewById(R.id.rbSettleCash)).setChecked(true);
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("60.00");
        View mark = settle.findViewById(R.id.btnMarkOtherInvoices);
        click(mark);
        Intent intent = shadowOf(settle).getNextStartedActivityForResult().intent;
        assertEquals(60.0, intent.getDoubleExtra("collectedAmount", 0), 0.001);
        MarkOtherInvoicesActivity other = Robolectric.buildActivity(MarkOtherInvoicesActivity.class, intent).setup().get();
        assertEquals("60.00", text(other, R.id.txtAppliedAmount));
        click(other.findViewById(R.id.btnApplyInvoices));

        List<TransactionDTO> applied = written(752);
        assertEquals(2, applied.size());
        assertEquals(List.of(8001L, 8002L), applied.stream().map(TransactionDTO::getLong1).sorted().collect(Collectors.toList()));
        assertEquals(40.0, applied.stream().filter(t -> t.getLong1() == 8001L).findFirst().get().getDouble1(), 0.001);
        assertEquals(20.0, applied.stream().filter(t -> t.getLong1() == 8002L).findFirst().get().getDouble1(), 0.001);
        assertEquals(7001L, (long) applied.get(0).getInvoiceID());
    }

    /** Grid BTN_ADJUST, invoice 9001, its lines (summarized per wearer, RAWEARERINVOICESUMMARY=2): the lines screen. */
    private InvoiceLinesActivity invoiceLines(String device) throws Exception {
        StopActionsActivity grid = grid(device);
        AppHost.tapGridButton(grid, "BTN_ADJUST");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        tapInvoice(invoices, 9001);
        InvoiceDetailsActivity details = AppHost.next(invoices, InvoiceDetailsActivity.class);
        click(details.findViewById(R.id.btnInvDetViewLines));
        return AppHost.next(details, InvoiceLinesActivity.class);
    }

    /** From a line's details screen: adjusts its quantity by the given number, first reason code. */
    private static void adjust(InvoiceLineDetailsActivity line, String qty) {
        clickMenu(line, R.id.action_adjustInvoiceLine);
        InvoiceLineAdjustmentActivity adjust = AppHost.next(line, InvoiceLineAdjustmentActivity.class);
        ((EditText) adjust.findViewById(R.id.adjustmentQty)).setText(qty);
        ((android.widget.Spinner) adjust.findViewById(R.id.cmbReasonCode)).setSelection(0);
        ShadowLooper.idleMainLooper();
        clickMenu(adjust, R.id.action_saveAdjustment);
    }

    /**
     * J47: wearer 101's shirts (5 at 2.00) adjusted by -2, then the mats (10 at 5.00) by +3; the charge and the tax follow,
     * and the invoice's stored totals hold each line's last adjustment once.
     */
    @Test
    public void adjustInvoiceLineQuantities() throws Exception {
        InvoiceLinesActivity lines = invoiceLines("PDA1");
        assertEquals("97.94", text(lines, R.id.valTotalDue));
        tapLine(lines, l -> l.isWearerSummarized() && l.getWearerNumber() == 101);
        InvoiceLinesPerWearerActivity wearer = AppHost.next(lines, InvoiceLinesPerWearerActivity.class);
        tapLine(wearer, l -> l.getOriginalID() == 7101L);
        InvoiceLineDetailsActivity shirts = AppHost.next(wearer, InvoiceLineDetailsActivity.class);
        adjust(shirts, "-2");
        tapLine(lines, l -> l.getOriginalID() == 7104L);
        adjust(AppHost.next(lines, InvoiceLineDetailsActivity.class), "3");

        // shirts -4.00, mats +15.00; charge 10% of 94.00 = 9.40, was 8.30: +1.10; tax 8% of 94.00 = 7.52, was 6.64: +0.88
        TransactionDTO shirtsAdj = written(701).get(0);
        assertEquals(1, written(701).size());
        assertEquals(7101L, (long) shirtsAdj.getInvoiceLineID());
        assertEquals(-4.0, shirtsAdj.getDouble1(), 0.001);
        assertEquals("QA", shirtsAdj.getReasonCodeDTO().getCode());
        List<TransactionDTO> plus = written(702);
        assertEquals(15.0, plus.stream().filter(t -> t.getInvoiceLineID() == 7104L).findFirst().get().getDouble1(), 0.001);
        assertEquals(1.10, plus.stream().filter(t -> t.getInvoiceLineID() == 7105L).findFirst().get().getDouble1(), 0.001);
        assertEquals(0.88, plus.stream().filter(t -> t.getInvoiceLineID() == 7106L).findFirst().get().getDouble1(), 0.001);
        InvoiceDTO invoice = invoice(9001);
        assertEquals(4.00, invoice.getTotalMinusAdjustment(), 0.001);
        assertEquals(16.98, invoice.getTotalPlusAdjustment(), 0.001);
    }

    /** J48 [ROUTEASSISTANTFULLCREDIT]: invoice 9001 credited in full with reason QA, then the credit undone from the invoices list. */
    @Test
    public void creditWholeInvoiceAndUndo() throws Exception {
        StopActionsActivity grid = grid("PDA1");
        AppHost.tapGridButton(grid, "BTN_ADJUST");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        tapInvoice(invoices, 9001);
        InvoiceDetailsActivity details = AppHost.next(invoices, InvoiceDetailsActivity.class);
        assertEquals("97.94", text(details, R.id.txtInvDetAdjustedTotal));
        clickMenu(details, R.id.action_creditAll);
        click(dialog().findViewById(R.id.btnYes));
        AppHost.waitFor("the full credit", () -> text(details, R.id.txtInvDetAdjustedTotal).equals("0.00"));

        TransactionDTO credit = written(707).get(0);
        assertEquals(7001L, (long) credit.getInvoiceID());
        assertEquals("QA", credit.getReasonCodeDTO().getCode());
        assertEquals(97.94, invoice(9001).getTotalMinusAdjustment(), 0.001);

        // back on the grid, Adjust again: 106.58 prebilled less the 97.94 credited
        AppHost.tapGridButton(grid, "BTN_ADJUST");
        InvoicesActivity list = AppHost.next(grid, InvoicesActivity.class);
        assertEquals("8.64", text(list, R.id.valPayTotal));
        ListView rows = list.findViewById(R.id.listInvoices);
        int row = ((InvoiceDTO) rows.getAdapter().getItem(0)).getInvoiceNumber() == 9001 ? 0 : 1;
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, 0);
        click(dialog().findViewById(R.id.btnY));
        ShadowLooper.idleMainLooper();
        assertTrue(written(707).isEmpty());
        assertEquals(0.0, invoice(9001).getTotalMinusAdjustment(), 0.001);
    }

    /** J49 [RAALLOWWEARERFULLCREDIT, RAWEARERINVOICESUMMARY=2]: all lines of wearer 101 (10.00 + 15.00) credited. */
    @Test
    public void creditAllLinesOfOneWearer() throws Exception {
        InvoiceLinesActivity lines = invoiceLines("PDA1");
        tapLine(lines, l -> l.isWearerSummarized() && l.getWearerNumber() == 101);
        InvoiceLinesPerWearerActivity wearer = AppHost.next(lines, InvoiceLinesPerWearerActivity.class);
        assertEquals(2, ((ListView) wearer.findViewById(R.id.listInvoicelines)).getAdapter().getCount());
        clickMenu(wearer, R.id.action_adjustAll);
        WearerFullCreditActivity credit = AppHost.next(wearer, WearerFullCreditActivity.class);
        clickMenu(credit, R.id.action_save);

        // lines -10.00 and -15.00; charge 10% of 58.00 = 5.80, was 8.30: -2.50; tax 8% of 58.00 = 4.64, was 6.64: -2.00
        List<TransactionDTO> minus = written(701);
        assertEquals(4, minus.size());
        assertEquals(-10.0, minus.stream().filter(t -> t.getInvoiceLineID() == 7101L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-15.0, minus.stream().filter(t -> t.getInvoiceLineID() == 7102L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-2.50, minus.stream().filter(t -> t.getInvoiceLineID() == 7105L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-2.00, minus.stream().filter(t -> t.getInvoiceLineID() == 7106L).findFirst().get().getDouble1(), 0.001);
        // the stored total holds the charge's last adjustment once, not also its first one (-1.00)
        InvoiceDTO invoice = invoice(9001);
        assertEquals(29.50, invoice.getTotalMinusAdjustment(), 0.001);
        assertEquals(0.0, invoice.getTotalPlusAdjustment(), 0.001);
    }

    /** J50 (device PDA8: neither ROUTEASSISTANTONEOFFORDER nor UNFCUSTOM): from line 4 (floor mats MAT1) a one-time order of 3 mats with reason OT. */
    @Test
    public void oneTimeOrderForInvoiceLineProduct() throws Exception {
        InvoiceLinesActivity lines = invoiceLines("PDA8");
        tapLine(lines, l -> l.getOriginalID() == 7104L);
        InvoiceLineDetailsActivity line = AppHost.next(lines, InvoiceLineDetailsActivity.class);
        clickMenu(line, R.id.action_ordering);
        android.app.Dialog dialog = dialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtProductDesc)).getText().toString().contains("Floor mat 60x90"));
        ((EditText) dialog.findViewById(R.id.editOrderQty)).setText("3");
        ShadowLooper.idleMainLooper();
        click(dialog.findViewById(R.id.btnSaveOrder));

        TransactionDTO order = written(310).get(0);
        assertEquals(3L, (long) order.getLong1());
        assertEquals(7104L, (long) order.getInvoiceLineID());
        assertEquals("OT", order.getReasonCodeDTO().getCode());
    }

    /** J50 rule: with ROUTEASSISTANTONEOFFORDER (device PDA1) the invoice line offers no one-time order. */
    @Test
    public void oneOffOrderingModuleDisablesLineOrdering() throws Exception {
        InvoiceLinesActivity lines = invoiceLines("PDA1");
        tapLine(lines, l -> l.getOriginalID() == 7104L);
        InvoiceLineDetailsActivity line = AppHost.next(lines, InvoiceLineDetailsActivity.class);
        ShadowLooper.idleMainLooper();
        assertFalse(((Toolbar) line.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_ordering).isEnabled());
    }

    /** J51: financial details of Charlie Hotel (25.50 current + 40.00 over 30 days - 5.00 open credit) and the e-mail request for statement 4401. */
    @Test
    public void financialDetailsAndLastStatementEmail() throws Exception {
        StopActionsActivity grid = grid("PDA1");
        AppHost.tapGridButton(grid, "BTN_FINANCIAL_DETAILS");
        FinancialDetailsActivity financial = AppHost.next(grid, FinancialDetailsActivity.class);
        assertEquals("60.50", text(financial, R.id.txtOpenBalanceAmount));
        click(financial.findViewById(R.id.btnLastStatement));
        LastStatementActivity statement = AppHost.next(financial, LastStatementActivity.class);
        assertEquals("4401", text(statement, R.id.txtStatementValue));
        assertEquals("65.50", text(statement, R.id.txtTotalAmount));
        assertEquals(2, ((android.view.ViewGroup) statement.findViewById(R.id.layoutLastStatement)).getChildCount());
        click(statement.findViewById(R.id.btnEmailLastStatement));

        TransactionDTO request = written(750).get(0);
        assertEquals("accounts@charlie-hotel.example", request.getString5());
        assertEquals(8501L, (long) request.getInvoiceID());
        assertEquals(statement.getString(R.string.btnUndoEmailLastStatemet), text(statement, R.id.btnEmailLastStatement));
    }

    /** J52 [EmailInvoicesYN]: open invoice 8802 ticked and e-mailed; one request for it. */
    @Test
    public void emailSelectedOpenInvoices() throws Exception {
        OpenInvoicesActivity open = openInvoices();
        assertEquals("65.50", text(open, R.id.txtTotalAmount));
        assertFalse(open.findViewById(R.id.btnEmail).isEnabled());
        tickOpenInvoice(open, "8802");
        assertTrue(open.findViewById(R.id.btnEmail).isEnabled());
        click(open.findViewById(R.id.btnEmail));

        List<TransactionDTO> requests = written(751);
        assertEquals(1, requests.size());
        assertEquals(8002L, (long) requests.get(0).getLong1());
        assertEquals(open.getString(R.string.msgEmailSend), ShadowToast.getTextOfLatestToast());
    }

    /** PDA1, Charlie Hotel's grid BTN_FINANCIAL_DETAILS, then all open invoices. */
    private OpenInvoicesActivity openInvoices() throws Exception {
        StopActionsActivity grid = grid("PDA1");
        AppHost.tapGridButton(grid, "BTN_FINANCIAL_DETAILS");
        FinancialDetailsActivity financial = AppHost.next(grid, FinancialDetailsActivity.class);
        click(financial.findViewById(R.id.btnAllOpenInvoices));
        OpenInvoicesActivity open = AppHost.next(financial, OpenInvoicesActivity.class);
        return open;
    }

    /** Taps the check box of the open invoice whose number shows the given text. */
    private static void tickOpenInvoice(OpenInvoicesActivity open, String number) {
        androidx.recyclerview.widget.RecyclerView rows = open.findViewById(R.id.my_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txtInvoiceNr)).getText().toString().contains(number)) {
                click(rows.getChildAt(i).findViewById(R.id.chkInvoice));
            }
        }
    }

    /** J52: 8802 e-mailed, then unticked and 8801 ticked; yes on leaving e-mails 8801 only and withdraws 8802's request. */
    @Test
    public void leavingWithYesWithdrawsTheRequestOfAnUntickedInvoice() throws Exception {
        OpenInvoicesActivity open = openInvoices();
        tickOpenInvoice(open, "8802");
        click(open.findViewById(R.id.btnEmail));
        assertEquals(1, written(751).size());

        tickOpenInvoice(open, "8802");
        tickOpenInvoice(open, "8801");
        open.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        ShadowLooper.idleMainLooper();

        List<TransactionDTO> requests = written(751);
        assertEquals(1, requests.size());
        assertEquals(8001L, (long) requests.get(0).getLong1());
    }

    /** Types a code as the keyboard-wedge scanner does (ending in a new line) and waits for the scan thread. */
    private static void scan(ScanItemActivity screen, String code) throws Exception {
        ((TextView) screen.findViewById(R.id.txtLastScannedIDValue)).setText(null);
        ((EditText) screen.findViewById(R.id.etIDCode)).setText(code + "\n");
        AppHost.waitFor("the scan of " + code, () -> code.equals(text(screen, R.id.txtLastScannedIDValue)));
        ShadowLooper.idleMainLooper();
    }

    /** J42: garments of wearers 7701 and 7702 billed for damage (25.00 each), then one undone: 25.00 stays billed. */
    @Test
    public void undoOneDamageChargeLeavesTheOther() throws Exception {
        StopActionsActivity grid = grid("PDA1");
        AppHost.tapGridButton(grid, "BTN_SCAN_ACTIONS");
        SelectScanActionActivity actions = AppHost.next(grid, SelectScanActionActivity.class);
        click(actions.findViewById(R.id.btnAbuseBillNow));
        ScanItemActivity screen = AppHost.next(actions, ScanItemActivity.class);
        for (String garment : new String[] {"G7002", "G7003"}) {
            scan(screen, garment);
            click(dialog().findViewById(R.id.btnOK));
            ShadowLooper.idleMainLooper();
        }
        assertEquals("$ 50.00", text(screen, R.id.txtScanDamageItemNumber));
        assertEquals(50.0, invoice(9001).getTotalPlusAdjustment(), 0.001);

        ListView scanned = screen.findViewById(R.id.flagTransactionsList);
        scanned.getOnItemLongClickListener().onItemLongClick(scanned, null, 0, 0);
        click(dialog().findViewById(R.id.btnY));
        ShadowLooper.idleMainLooper();
        assertEquals("$ 25.00", text(screen, R.id.txtScanDamageItemNumber));
        assertEquals(25.0, invoice(9001).getTotalPlusAdjustment(), 0.001);
    }

    /**
     * J44: wearer 7701's line 7711 replaced, its 11 garments to come back later; none returned, so all are billed
     * for loss (11 x 25.00), then the bill undone: the invoice's plus adjustment goes back to 0.
     */
    @Test
    public void undoBillAllForLossClearsTheCharge() throws Exception {
        StopActionsActivity grid = grid("PDA1");
        AppHost.tapGridButton(grid, "BTN_WEARERS");
        WearersActivity wearers = AppHost.next(grid, WearersActivity.class);
        ListView list = wearers.findViewById(R.id.listWearers);
        long wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerID", 7701L).get(0).getId();
        int row = 0;
        while (list.getAdapter().getItemId(row) != wearer) row++;
        shadowOf(list).performItemClick(row);
        WearerInventoryActivity inventory = AppHost.next(wearers, WearerInventoryActivity.class);
        shadowOf((ListView) inventory.findViewById(R.id.listWearerInventory)).performItemClick(0);
        ViewWearerProductActivity garment = AppHost.next(inventory, ViewWearerProductActivity.class);
        click(garment.findViewById(R.id.btnWearerProductReplaceCompleteInv));
        ReplaceWearerInventoryActivity replace = AppHost.next(garment, ReplaceWearerInventoryActivity.class);
        clickMenu(replace, R.id.action_saveReplace);
        click(dialog().findViewById(R.id.btnReasonCodeReturnLater));
        ShadowLooper.idleMainLooper();

        AppHost.tapGridButton(grid, "BTN_RETURN_ITEMS");
        ReturnItemsActivity returns = AppHost.next(grid, ReturnItemsActivity.class);
        click(returns.findViewById(R.id.btnAmount));
        View bill = returns.findViewById(R.id.btnScanReturnsRTS);
        click(bill);
        click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertEquals(275.0, written(703).get(0).getDouble1(), 0.001);
        assertEquals(275.0, invoice(9001).getTotalPlusAdjustment(), 0.001);

        assertEquals(returns.getString(R.string.btnUndoBillAllForLoss), ((TextView) bill).getText().toString());
        click(bill);
        click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertTrue(written(703).isEmpty());
        assertEquals(0.0, invoice(9001).getTotalPlusAdjustment(), 0.001);
    }
}

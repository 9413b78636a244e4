package abs.ra.activity;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.emailinvoices.MarkOtherInvoicesActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: invoices and settlement at stop 3 (Charlie Hotel) of route 1, jobs J45–J52. */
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

    /** Login, route 1, start, stop 3, Arrive: the stop's action grid. */
    private StopActionsActivity grid() throws Exception {
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true), 0), "1200");
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(2);
        StopDetailsActivity details = AppHost.next(stops, StopDetailsActivity.class);
        details.findViewById(R.id.btnArrive).performClick();
        return AppHost.next(details, StopActionsActivity.class);
    }

    /** Taps the grid button with the given code. */
    private static void tap(StopActionsActivity grid, String code) {
        GridView view = grid.findViewById(R.id.gridViewStopActions);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (code.equals(((StopActionsButton) view.getAdapter().getItem(i)).getCode())) {
                shadowOf(view).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no grid button " + code);
    }

    /** The options menu item as the activity creates and prepares it. */
    private static android.view.MenuItem menuItem(android.app.Activity activity, int id) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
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

    /** The stop requires a signature (stop data SR), and the settle screen of invoice 9001 (COD) from the grid. */
    private SettleActivity settleScreen() throws Exception {
        StopActionsActivity grid = grid();
        StopDataDTO data = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
        data.setSignatureRequired(true);
        DatabaseHelper.getInstance().getStopDataDbMgr().update(data);
        tap(grid, "BTN_SETTLE");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        // prebilled 97.94 + 8.64, no adjustments
        assertEquals("106.58", text(invoices, R.id.valPayTotal));
        tapInvoice(invoices, 9001);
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
        SettleActivity settle = settleScreen();
        // lines 10.00 + 15.00 + 8.00 + 50.00, environmental charge 10% = 8.30, tax 8% of 83.00 = 6.64
        assertEquals("97.94", text(settle, R.id.txtAmountValue));
        ((RadioButton) settle.findViewById(R.id.rbSettleCheck)).setChecked(true);
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("97.94");
        ((EditText) settle.findViewById(R.id.editSettleCheckNo)).setText("CHQ-1234");
        sign(settle);
        ((EditText) settle.findViewById(R.id.editSettleSignedBy)).setText("Cat Charlie");
        assertTrue(settle.findViewById(R.id.btnSettleOk).isEnabled());
        settle.findViewById(R.id.btnSettleOk).performClick();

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
        SettleActivity settle = settleScreen();
        ((RadioButton) settle.findViewById(R.id.rbSettleCheck)).setChecked(true);
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("97.94");
        assertFalse(settle.findViewById(R.id.signaturePad).isEnabled());
        assertFalse(settle.findViewById(R.id.btnSettleOk).isEnabled());

        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("0");
        ((EditText) settle.findViewById(R.id.editSettleCheckNo)).setText("CHQ-1");
        sign(settle);
        ((EditText) settle.findViewById(R.id.editSettleSignedBy)).setText("Cat Charlie");
        settle.findViewById(R.id.btnSettleOk).performClick();
        assertEquals(settle.getString(R.string.msgCollectedAmount), ShadowToast.getTextOfLatestToast());
        assertTrue(written(700).isEmpty());
        assertEquals(InvoiceDTO.INVOICESTATUS_NOTSETTLED, invoice(9001).getStatus());
    }

    /** Switches a module or configuration value on for the logged-in device, as a download would. */
    private static void config(String name, String value) throws Exception {
        ConfigurationDTO c = new ConfigurationDTO();
        c.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        c.setPropertyName(name);
        c.setPropertyValue(value);
        DatabaseHelper.getInstance().getConfigurationDbManager().create(c);
    }

    /** J46 [UNFCUSTOM]: 60.00 collected on invoice 9001 is applied to the open invoices 8801 (40.00) and 8802 (20.00 of 25.50). */
    @Test
    public void applyPaymentToOtherOpenInvoices() throws Exception {
        StopActionsActivity grid = grid();
        config("UNFCUSTOM", "true");
        tap(grid, "BTN_SETTLE");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        tapInvoice(invoices, 9001);
        SettleActivity settle = AppHost.next(invoices, SettleActivity.class);
        ((RadioButton) settle.findViewById(R.id.rbSettleCash)).setChecked(true);
        ((EditText) settle.findViewById(R.id.editSettleAmountCollected)).setText("60.00");
        settle.findViewById(R.id.btnMarkOtherInvoices).performClick();
        Intent intent = shadowOf(settle).getNextStartedActivityForResult().intent;
        assertEquals(60.0, intent.getDoubleExtra("collectedAmount", 0), 0.001);
        MarkOtherInvoicesActivity mark = Robolectric.buildActivity(MarkOtherInvoicesActivity.class, intent).setup().get();
        assertEquals("60.00", text(mark, R.id.txtAppliedAmount));
        mark.findViewById(R.id.btnApplyInvoices).performClick();

        List<TransactionDTO> applied = written(752);
        assertEquals(2, applied.size());
        assertEquals(60.0, applied.stream().mapToDouble(TransactionDTO::getDouble1).sum(), 0.001);
        assertEquals(List.of(8001L, 8002L), applied.stream().map(TransactionDTO::getLong1).sorted().collect(Collectors.toList()));
        assertEquals(40.0, applied.stream().filter(t -> t.getLong1() == 8001L).findFirst().get().getDouble1(), 0.001);
        assertEquals(7001L, (long) applied.get(0).getInvoiceID());
    }

    /** Grid BTN_ADJUST, invoice 9001, its lines: the lines screen. */
    private InvoiceLinesActivity invoiceLines() throws Exception {
        StopActionsActivity grid = grid();
        tap(grid, "BTN_ADJUST");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        tapInvoice(invoices, 9001);
        InvoiceDetailsActivity details = AppHost.next(invoices, InvoiceDetailsActivity.class);
        details.findViewById(R.id.btnInvDetViewLines).performClick();
        return AppHost.next(details, InvoiceLinesActivity.class);
    }

    /** J47: line 1 (5 shirts at 2.00 for wearer 101) adjusted by -2; the charge, the tax and the invoice follow. */
    @Test
    public void adjustInvoiceLineQuantity() throws Exception {
        InvoiceLinesActivity lines = invoiceLines();
        assertEquals("97.94", text(lines, R.id.valTotalDue));
        shadowOf((ListView) lines.findViewById(R.id.listInvoicelines)).performItemClick(0);
        InvoiceLineDetailsActivity line = AppHost.next(lines, InvoiceLineDetailsActivity.class);
        assertTrue(menuItem(line, R.id.action_adjustInvoiceLine).isEnabled());
        shadowOf(line).clickMenuItem(R.id.action_adjustInvoiceLine);
        InvoiceLineAdjustmentActivity adjust = AppHost.next(line, InvoiceLineAdjustmentActivity.class);
        ((EditText) adjust.findViewById(R.id.adjustmentQty)).setText("-2");
        assertEquals("-4.00", text(adjust, R.id.adjustmentAmount));
        ((android.widget.Spinner) adjust.findViewById(R.id.cmbReasonCode)).setSelection(0);
        ShadowLooper.idleMainLooper();
        shadowOf(adjust).clickMenuItem(R.id.action_saveAdjustment);

        // line: -2 x 2.00 = -4.00; charge: 10% of (83.00 - 4.00) = 7.90, was 8.30: -0.40; tax: 8% of 79.00 = 6.32, was 6.64: -0.32
        List<TransactionDTO> minus = written(701);
        assertEquals(3, minus.size());
        assertEquals(-4.72, minus.stream().mapToDouble(TransactionDTO::getDouble1).sum(), 0.001);
        assertEquals(-4.0, minus.stream().filter(t -> t.getInvoiceLineID() == 7101L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-0.40, minus.stream().filter(t -> t.getInvoiceLineID() == 7105L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-0.32, minus.stream().filter(t -> t.getInvoiceLineID() == 7106L).findFirst().get().getDouble1(), 0.001);
        assertEquals("QA", minus.get(0).getReasonCodeDTO().getCode());
        InvoiceDTO invoice = invoice(9001);
        assertEquals(4.72, invoice.getTotalMinusAdjustment(), 0.001);
        assertEquals(93.22, invoice.getPrebilledAmount() + invoice.getTotalAdjustment(), 0.001);
    }

    /** J48 [ROUTEASSISTANTFULLCREDIT]: invoice 9001 credited in full with reason QA, then the credit undone from the invoices list. */
    @Test
    public void creditWholeInvoiceAndUndo() throws Exception {
        StopActionsActivity grid = grid();
        tap(grid, "BTN_ADJUST");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        tapInvoice(invoices, 9001);
        InvoiceDetailsActivity details = AppHost.next(invoices, InvoiceDetailsActivity.class);
        assertEquals("97.94", text(details, R.id.txtInvDetAdjustedTotal));
        shadowOf(details).clickMenuItem(R.id.action_creditAll);
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnYes).performClick();
        AppHost.waitFor("the full credit", () -> text(details, R.id.txtInvDetAdjustedTotal).equals("0.00"));

        TransactionDTO credit = written(707).get(0);
        assertEquals(7001L, (long) credit.getInvoiceID());
        assertEquals("QA", credit.getReasonCodeDTO().getCode());
        assertEquals(97.94, invoice(9001).getTotalMinusAdjustment(), 0.001);

        InvoicesActivity list = Robolectric.buildActivity(InvoicesActivity.class).setup().get();
        // 106.58 prebilled less the 97.94 credited
        assertEquals("8.64", text(list, R.id.valPayTotal));
        ListView rows = list.findViewById(R.id.listInvoices);
        int row = ((InvoiceDTO) rows.getAdapter().getItem(0)).getInvoiceNumber() == 9001 ? 0 : 1;
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, 0);
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnY).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(written(707).isEmpty());
        assertEquals(0.0, invoice(9001).getTotalMinusAdjustment(), 0.001);
    }

    /** J49 [RAALLOWWEARERFULLCREDIT, RAWEARERINVOICESUMMARY=2]: all lines of wearer 101 (10.00 + 15.00) credited. */
    @Test
    public void creditAllLinesOfOneWearer() throws Exception {
        StopActionsActivity grid = grid();
        config("RAWEARERINVOICESUMMARY", "2");
        config("RAALLOWWEARERFULLCREDIT", "true");
        tap(grid, "BTN_ADJUST");
        InvoicesActivity invoices = AppHost.next(grid, InvoicesActivity.class);
        tapInvoice(invoices, 9001);
        InvoiceDetailsActivity details = AppHost.next(invoices, InvoiceDetailsActivity.class);
        details.findViewById(R.id.btnInvDetViewLines).performClick();
        InvoiceLinesActivity lines = AppHost.next(details, InvoiceLinesActivity.class);
        ListView rows = lines.findViewById(R.id.listInvoicelines);
        int row = 0;
        while (!(((InvoiceLineDTO) rows.getAdapter().getItem(row)).isWearerSummarized()
                && ((InvoiceLineDTO) rows.getAdapter().getItem(row)).getWearerNumber() == 101)) {
            row++;
        }
        shadowOf(rows).performItemClick(row);
        InvoiceLinesPerWearerActivity wearer = AppHost.next(lines, InvoiceLinesPerWearerActivity.class);
        assertEquals(2, ((ListView) wearer.findViewById(R.id.listInvoicelines)).getAdapter().getCount());
        shadowOf(wearer).clickMenuItem(R.id.action_adjustAll);
        WearerFullCreditActivity credit = AppHost.next(wearer, WearerFullCreditActivity.class);
        shadowOf(credit).clickMenuItem(R.id.action_save);

        // lines -10.00 and -15.00; charge 10% of 58.00 = 5.80, was 8.30: -2.50; tax 8% of 58.00 = 4.64, was 6.64: -2.00
        List<TransactionDTO> minus = written(701);
        assertEquals(-10.0, minus.stream().filter(t -> t.getInvoiceLineID() == 7101L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-15.0, minus.stream().filter(t -> t.getInvoiceLineID() == 7102L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-2.50, minus.stream().filter(t -> t.getInvoiceLineID() == 7105L).findFirst().get().getDouble1(), 0.001);
        assertEquals(-2.00, minus.stream().filter(t -> t.getInvoiceLineID() == 7106L).findFirst().get().getDouble1(), 0.001);
        assertEquals(4, minus.size());
        InvoiceDTO invoice = invoice(9001);
        assertEquals(68.44, invoice.getPrebilledAmount() + invoice.getTotalAdjustment(), 0.001);
    }

    /** J50: from line 4 (floor mats MAT1) a one-time order of 3 mats with reason OT. */
    @Test
    public void oneTimeOrderForInvoiceLineProduct() throws Exception {
        InvoiceLinesActivity lines = invoiceLines();
        shadowOf((ListView) lines.findViewById(R.id.listInvoicelines)).performItemClick(3);
        InvoiceLineDetailsActivity line = AppHost.next(lines, InvoiceLineDetailsActivity.class);
        assertTrue(menuItem(line, R.id.action_ordering).isEnabled());
        shadowOf(line).clickMenuItem(R.id.action_ordering);
        ShadowLooper.idleMainLooper();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtProductDesc)).getText().toString().contains("Floor mat 60x90"));
        ((EditText) dialog.findViewById(R.id.editOrderQty)).setText("3");
        ShadowLooper.idleMainLooper();
        dialog.findViewById(R.id.btnSaveOrder).performClick();

        TransactionDTO order = written(310).get(0);
        assertEquals(3L, (long) order.getLong1());
        assertEquals(7104L, (long) order.getInvoiceLineID());
        assertEquals("OT", order.getReasonCodeDTO().getCode());
    }

    /** J51: financial details of Charlie Hotel (25.50 current + 40.00 over 30 days - 5.00 open credit) and the e-mail request for statement 4401. */
    @Test
    public void financialDetailsAndLastStatementEmail() throws Exception {
        StopActionsActivity grid = grid();
        tap(grid, "BTN_FINANCIAL_DETAILS");
        FinancialDetailsActivity financial = AppHost.next(grid, FinancialDetailsActivity.class);
        assertEquals("60.50", text(financial, R.id.txtOpenBalanceAmount));
        financial.findViewById(R.id.btnLastStatement).performClick();
        LastStatementActivity statement = AppHost.next(financial, LastStatementActivity.class);
        assertEquals("4401", text(statement, R.id.txtStatementValue));
        assertEquals("65.50", text(statement, R.id.txtTotalAmount));
        assertEquals(2, ((android.view.ViewGroup) statement.findViewById(R.id.layoutLastStatement)).getChildCount());
        statement.findViewById(R.id.btnEmailLastStatement).performClick();

        TransactionDTO request = written(750).get(0);
        assertEquals("accounts@charlie-hotel.example", request.getString5());
        assertEquals(8501L, (long) request.getInvoiceID());
        assertEquals(statement.getString(R.string.btnUndoEmailLastStatemet), text(statement, R.id.btnEmailLastStatement));
    }

    /** J52 [EmailInvoicesYN]: open invoice 8802 ticked and e-mailed; one request for it. */
    @Test
    public void emailSelectedOpenInvoices() throws Exception {
        StopActionsActivity grid = grid();
        tap(grid, "BTN_FINANCIAL_DETAILS");
        FinancialDetailsActivity financial = AppHost.next(grid, FinancialDetailsActivity.class);
        financial.findViewById(R.id.btnAllOpenInvoices).performClick();
        OpenInvoicesActivity open = AppHost.next(financial, OpenInvoicesActivity.class);
        assertEquals("65.50", text(open, R.id.txtTotalAmount));
        assertFalse(open.findViewById(R.id.btnEmail).isEnabled());
        androidx.recyclerview.widget.RecyclerView rows = open.findViewById(R.id.my_recycler_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.txtInvoiceNr)).getText().toString().contains("8802")) {
                rows.getChildAt(i).findViewById(R.id.chkInvoice).performClick();
            }
        }
        assertTrue(open.findViewById(R.id.btnEmail).isEnabled());
        open.findViewById(R.id.btnEmail).performClick();

        List<TransactionDTO> requests = written(751);
        assertEquals(1, requests.size());
        assertEquals(8002L, (long) requests.get(0).getLong1());
        assertEquals(open.getString(R.string.msgEmailSend), ShadowToast.getTextOfLatestToast());
    }
}

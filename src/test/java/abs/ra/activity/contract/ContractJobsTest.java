package abs.ra.activity.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.additionalproducts.*;
import abs.ra.activity.contract.contractproducts.*;

import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import backoffice.BackOfficeServer;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.LongStream;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/** Contracts and products, jobs J67–J69. */
@RunWith(RobolectricTestRunner.class)
public class ContractJobsTest {

    private BackOfficeServer server;
    /** The AccessRestricted* views debounce text changes on the computation scheduler; here it only runs when advanced. */
    private final TestScheduler debounce = new TestScheduler();

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
        RxJavaHooks.setOnComputationScheduler(s -> debounce);
    }

    @After
    public void stopServer() {
        server.stop();
        RxJavaHooks.reset();
    }

    /** Grid BTN_CONTRACT_PRODUCTS: the stop's contract products. */
    private ContractProductsActivity contractProducts() throws Exception {
        StopActionsActivity grid = grid();
        AppHost.tapGridButton(grid, "BTN_CONTRACT_PRODUCTS");
        return AppHost.next(grid, ContractProductsActivity.class);
    }

    /** Route 1, stop 2 (customer 2, the contract customer): arrive and return the stop actions grid. */
    private StopActionsActivity grid() throws Exception {
        return AppHost.openStopActions(AppHost.loggedIn(server, true), 0, 1);
    }

    /** Taps (or long-presses) the row at the given adapter position, as the app's RecyclerItemClickListener reads touches. */
    static void touchRow(RecyclerView list, int position, boolean longPress) {
        // a tap soon after the last one near it is a double tap, which selects nothing
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, x, y, 0));
        } else {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** The first row of the contract products list whose product is billed on the given screen. */
    private static int rowOf(RecyclerView list, BillingScreenDefinitionEnum screen) {
        ContractProductsAdapter adapter = (ContractProductsAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).getBillingScreenId() == screen.getScreenId()) {
                return i;
            }
        }
        throw new AssertionError("no product on " + screen);
    }

    @SuppressWarnings("unchecked")
    private static final Class<? extends ContractProductDetailsActivity>[] BILLING_SCREENS = new Class[]{null,
            BM1DeliveredCPActivity.class, BM1MountedCPActivity.class, BM1GarmentsCPActivity.class, BM2RentBasedOnMinimumCPActivity.class,
            BM3RentCPActivity.class, BM3RentAndWashCPActivity.class, BM3WashCPActivity.class, BM4SalesCPActivity.class,
            BM4WashCPActivity.class, BM1DeliveredNoFrequencyCPActivity.class, BM1ServiceCPActivity.class, BM6RentBasedOnUsageCPActivity.class};

    private static List<TransactionDTO> transactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForAll().stream()
                .filter(t -> t.getType() == type).collect(Collectors.toList());
    }

    private static CustomerProductDTO product(long plpcId) {
        return DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(plpcId);
    }

    private static void clickDialog(int button) {
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /** A service (BM1S) screen shows its rate, service quantity and total cost, and no replacement, inventory, wash or sale field. */
    private static void assertOnlyServiceFieldsShown(android.app.Activity screen) {
        for (int id : new int[]{R.id.editReplacementAmount, R.id.editCirculatingInv, R.id.editWash, R.id.editSale}) {
            assertFalse(screen.findViewById(id).isShown());
        }
        for (int id : new int[]{R.id.editRentalAmount, R.id.editBillingQty, R.id.editTotalCostAmount}) {
            assertTrue(screen.findViewById(id).isShown());
        }
    }

    /** J67: each billing screen edits the replacement price (T504 with old and new price), the sales screen its sale price and the service screen its rate; then a quit (T501, T506) and an undo. */
    @Test
    public void j67EditBillingOfEachBillingScreenThenQuitAndUndo() throws Exception {
        ContractProductsActivity products = contractProducts();
        RecyclerView list = products.findViewById(R.id.listContractProducts);
        for (BillingScreenDefinitionEnum screen : BillingScreenDefinitionEnum.values()) {
            touchRow(list, rowOf(list, screen), false);
            ContractProductDetailsActivity details = AppHost.next(products, BILLING_SCREENS[(int) screen.getScreenId()]);
            if (screen == BillingScreenDefinitionEnum.BM1S) {
                // the service screen shows only its rate, service quantity and total cost: the rate changes
                assertOnlyServiceFieldsShown(details);
                ((EditText) details.findViewById(R.id.editRentalAmount)).setText("3");
            } else if (screen == BillingScreenDefinitionEnum.SAL) {
                // the sales screen shows a sale price, no replacement price: the sale price changes
                ((EditText) details.findViewById(R.id.editSale)).setText("6");
            } else {
                EditText replacement = details.findViewById(R.id.editReplacementAmount);
                assertTrue(screen.name(), replacement.isShown());
                replacement.setText("25");
            }
            // the price fields refresh the menu (Save) a second after the typing stops
            debounce.advanceTimeBy(1, TimeUnit.SECONDS);
            AppHost.clickMenu(details, R.id.action_saveProduct);
            assertTrue(screen.name(), details.isFinishing());
        }
        List<TransactionDTO> edits = transactions(504);
        assertEquals(12, edits.size());
        for (TransactionDTO edit : edits) {
            assertEquals(20.0, edit.getDouble3(), 0.001);
            if (edit.getLong2() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
                assertEquals(6.0, edit.getDouble10(), 0.001);
                continue;
            }
            if (edit.getLong2() == BillingScreenDefinitionEnum.BM1S.getScreenId()) {
                assertEquals(3.0, edit.getDouble2(), 0.001);
                continue;
            }
            assertEquals(25.0, edit.getDouble4(), 0.001);
            assertEquals(25.0, product(edit.getLong1()).getReplacementPrice(), 0.001);
        }

        // Quit the BM3R product: T501 with the reason, T506 for its consumption point.
        touchRow(list, rowOf(list, BillingScreenDefinitionEnum.BM3R), false);
        BM3RentCPActivity rent = AppHost.next(products, BM3RentCPActivity.class);
        AppHost.clickMenu(rent, R.id.action_deleteProduct);
        clickDialog(R.id.btnReasonCodeOk);
        if (!rent.isFinishing()) {
            clickDialog(R.id.btnY);
        }
        assertTrue(rent.isFinishing());
        TransactionDTO quit = transactions(501).get(0);
        assertEquals(9705L, (long) quit.getLong1());
        assertEquals(9001L, (long) quit.getLong3());
        assertEquals(9805L, (long) transactions(506).get(0).getLong3());

        // Undo the BM1F edit by a long press: it names the weekly frequency (Bravo Garage's minimum), its T504 is deleted.
        assertEquals(1L, (long) edits.stream().filter(t -> t.getLong1() == 9701).findFirst().get().getLong3());
        touchRow(list, rowOf(list, BillingScreenDefinitionEnum.BM1F), true);
        clickDialog(R.id.btnY);
        assertEquals(11, transactions(504).size());
        assertTrue(transactions(504).stream().noneMatch(t -> t.getLong1() == 9701));
    }

    /** J67: a second weekly usage edit of the BM6 product keeps the usage from before the first edit (10) as the old value. */
    @Test
    public void j67SecondWeeklyUsageEditKeepsTheOriginalUsage() throws Exception {
        ContractProductsActivity products = contractProducts();
        RecyclerView list = products.findViewById(R.id.listContractProducts);
        for (String usage : new String[]{"12", "14"}) {
            touchRow(list, rowOf(list, BillingScreenDefinitionEnum.BM6), false);
            BM6RentBasedOnUsageCPActivity details = AppHost.next(products, BM6RentBasedOnUsageCPActivity.class);
            ((EditText) details.findViewById(R.id.editWeeklyUsage)).setText(usage);
            debounce.advanceTimeBy(1, TimeUnit.SECONDS);
            AppHost.clickMenu(details, R.id.action_saveProduct);
            assertTrue(details.isFinishing());
        }
        List<TransactionDTO> edits = transactions(504);
        assertEquals(1, edits.size());
        assertEquals(10L, (long) edits.get(0).getLong8());
        assertEquals(14L, (long) edits.get(0).getLong9());
    }

    private static EditText dayQuantity(ContractProductsDeliveryActivity delivery, int day) {
        LinearLayout days = delivery.findViewById(R.id.layoutDeliveryDays);
        return (EditText) ((LinearLayout) days.getChildAt(day - 1)).getChildAt(2);
    }

    /** J68: the BM1F contract product's delivery screen at its first consumption point. */
    private ContractProductsDeliveryActivity bm1fDelivery() throws Exception {
        ContractProductsActivity products = contractProducts();
        RecyclerView list = products.findViewById(R.id.listContractProducts);
        touchRow(list, rowOf(list, BillingScreenDefinitionEnum.BM1F), false);
        BM1DeliveredCPActivity details = AppHost.next(products, BM1DeliveredCPActivity.class);
        touchRow(details.findViewById(R.id.recyclerConsPoint), 0, false);
        ContractProductsDeliveryActivity delivery = AppHost.next(details, ContractProductsDeliveryActivity.class);
        return delivery;
    }

    /** J68: the BM1F product's delivery at its consumption point; over the QMG maximum delivery (10) it is refused. */
    @Test
    public void j68EditDeliveryPerConsumptionPoint() throws Exception {
        ContractProductsDeliveryActivity delivery = bm1fDelivery();

        // a changed day alone is not saved: with it the billing quantity (or inventory or frequency) changes
        EditText billing = delivery.findViewById(R.id.editBillingQtyDel);
        assertTrue(billing.isShown() && billing.isEnabled());
        billing.setText("12");
        dayQuantity(delivery, 1).setText("12");
        // the day field refreshes the menu (Save) a second after the typing stops
        debounce.advanceTimeBy(1, TimeUnit.SECONDS);
        AppHost.clickMenu(delivery, R.id.action_saveProduct);
        assertEquals("The maximum allowed quantity (10) is exceeded.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE));
        assertFalse(delivery.isFinishing());
        assertTrue(transactions(507).isEmpty());

        billing.setText("6");
        dayQuantity(delivery, 1).setText("6");
        debounce.advanceTimeBy(1, TimeUnit.SECONDS);
        AppHost.clickMenu(delivery, R.id.action_saveProduct);
        assertTrue(delivery.isFinishing());
        TransactionDTO monday = transactions(507).stream().filter(t -> t.getLong6() == 1).findFirst().get();
        assertEquals(9501L, (long) monday.getLong2());
        assertEquals(4L, (long) monday.getLong7());
        assertEquals(6L, (long) monday.getLong8());
        assertEquals(6L, (long) monday.getLong13());
    }

    /** J68: however often the delivery screen shows its frequency field, one listener follows that field's typing. */
    @Test
    public void j68DeliveryFrequencyFieldIsFollowedByOneListener() throws Exception {
        ContractProductsDeliveryActivity delivery = bm1fDelivery();
        EditText frequency = delivery.findViewById(R.id.etDeliveryFrequency);
        assertEquals(1, shadowOf(frequency).getWatchers().stream()
                .filter(w -> w.getClass().getName().startsWith("com.jakewharton.rxbinding")).count());
    }

    @SuppressWarnings("unchecked")
    private static final Class<? extends BMGeneralActivity>[] NEW_PRODUCT_SCREENS = new Class[]{null,
            BM1DeliveredActivity.class, BM1MountedActivity.class, BM1GarmentsActivity.class, BM2RentBasedOnMinimumActivity.class,
            BM3RentActivity.class, BM3RentAndWashActivity.class, BM3WashActivity.class, BM4SalesActivity.class,
            BM4WashActivity.class, BM1DeliveredNoFrequencyActivity.class, BM1ServiceActivity.class, BM6RentBasedOnUsageActivity.class};

    /** J69: each billing method's screen adds the contract product 99nn (nn = screen id) to customer 2. */
    @Test
    public void j69AddProductThroughEachBillingScreen() throws Exception {
        StopActionsActivity grid = grid();
        AppHost.tapGridButton(grid, "BTN_ADDITIONAL_PRODUCTS");
        NewProductsActivity products = AppHost.next(grid, NewProductsActivity.class);
        RecyclerView list = products.findViewById(R.id.listNewProducts);
        for (BillingScreenDefinitionEnum screen : BillingScreenDefinitionEnum.values()) {
            NewProductsAdapter adapter = (NewProductsAdapter) list.getAdapter();
            int row = 0;
            while (adapter.getItem(row).getId() != 9900 + screen.getScreenId()) {
                row++;
            }
            touchRow(list, row, false);
            AppHost.click(products.findViewById(R.id.btnSelect));
            BMGeneralActivity bm = AppHost.next(products, NEW_PRODUCT_SCREENS[(int) screen.getScreenId()]);
            if (screen == BillingScreenDefinitionEnum.BM1S) {
                assertOnlyServiceFieldsShown(bm);
                assertFalse(bm.findViewById(R.id.btnSelectDate).isShown());
            }
            for (int id : new int[]{R.id.editCirculatingInv, R.id.editBillingQty}) {
                EditText quantity = bm.findViewById(id);
                if (quantity != null && quantity.isShown() && quantity.isEnabled()) {
                    quantity.setText("4");
                }
            }
            EditText weeklyUsage = bm.findViewById(R.id.editWeeklyUsage);
            if (weeklyUsage != null && weeklyUsage.isShown()) {
                weeklyUsage.setText("10");
            }
            LinearLayout changes = bm.findViewById(R.id.layoutChangesRent);
            if (changes != null && changes.isShown() && changes.getChildCount() > 0) {
                ((CheckBox) ((LinearLayout) changes.getChildAt(0)).getChildAt(2)).setChecked(true);
            }
            LinearLayout monday = (LinearLayout) ((LinearLayout) bm.findViewById(R.id.layoutDeliveryDays)).getChildAt(0);
            if (monday.getChildAt(1) instanceof CheckBox) {
                ((CheckBox) monday.getChildAt(1)).setChecked(true);
            } else {
                ((EditText) monday.getChildAt(2)).setText("2");
            }
            debounce.advanceTimeBy(1, TimeUnit.SECONDS);
            AppHost.clickMenu(bm, R.id.action_saveProduct);
            assertTrue(screen.name(), bm.isFinishing());
        }
        List<TransactionDTO> added = transactions(500);
        assertEquals(LongStream.rangeClosed(9901, 9912).boxed().collect(Collectors.toSet()),
                added.stream().map(TransactionDTO::getLong1).collect(Collectors.toSet()));
        for (TransactionDTO billing : added) {
            assertEquals(-1L, billing.getCustomerProductDTO().getPlpcID());
            assertTrue(transactions(505).stream().anyMatch(t -> t.getCustomerProductDTO().getId() == billing.getCustomerProductDTO().getId()));
        }
        assertEquals(4, transactions(851).size());
    }
}

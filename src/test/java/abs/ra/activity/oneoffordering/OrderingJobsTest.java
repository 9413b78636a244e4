/*
 * Robolectric tests that drive the app's ordering, deliver-now and unique item service screens
 * against a back office server, then check the rows written to the local database. Each test
 * starts from a logged-in device at a stop or off-cycle customer, taps grid buttons and menu items
 * through AppHost, and fills fields as a user would. The static helpers share no state: they find
 * grid buttons, lay out RecyclerView rows, type quantities, draw signatures and read transactions
 * back by type. The server is started before and stopped after every test, so no test sees
 * another's data.
 */
package abs.ra.activity.oneoffordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.StopsActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActionActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.activity.oneoffordering.delivernow.OrderDeliveryActivity;
import abs.ra.activity.oneoffordering.delivernow.SettleDeliveryActivity;
import abs.ra.activity.uniqueitemservice.ItemDetailsActivity;
import abs.ra.activity.uniqueitemservice.ModifyServiceActivity;
import abs.ra.activity.uniqueitemservice.NewServiceActivity;
import abs.ra.activity.uniqueitemservice.RemoveServiceActivity;
import abs.ra.activity.uniqueitemservice.ScanServiceActivity;
import abs.ra.activity.uniqueitemservice.ServiceSelectActionsActivity;
import abs.ra.activity.uniqueitemservice.WithADeliveryServiceActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backoffice.BackOfficeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** One-off ordering, deliver now and unique item service, jobs J70–J72 (switched on in the plant's configuration). */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobsTest {

    /**
     * Set by startServer before each test and stopped by stopServer after it, so each test has a
     * fresh server.
     */
    private BackOfficeServer server;

    /**
     * JUnit runs this before every test method, so every test logs in against a newly started
     * server.
     */
    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    /**
     * Stopping after each test releases the server even when the test failed.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Logs in (REST or SOAP) on the given device, starts route 1 and arrives at stop 2 (Bravo Garage): the stop actions grid. */
    static StopActionsActivity bravo(BackOfficeServer server, boolean rest, String device) throws Exception {
        return AppHost.openStopActions(AppHost.loggedIn(server, rest, device), 0, 1);
    }

    /** Taps a button of the off-cycle customer's grid, as AppHost.tapGridButton taps the stop actions grid (refuses disabled). */
    static void tapOffCycle(OffCycleCustomerActionActivity actions, String code) {
        // Walks the adapter's items by position, so the clicked position is the index of the first
        // button whose code matches.
        GridView grid = actions.findViewById(R.id.gridViewOffCycleAction);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (code.equals(((StopActionsButton) grid.getAdapter().getItem(i)).getCode())) {
                // A disabled button fails the test here instead of being clicked silently, so a
                // test cannot pass through a button the user could not press.
                if (((StopActionsButton) grid.getAdapter().getItem(i)).getStatus() == StopActionsButton.DISABLED) {
                    throw new AssertionError(code + " is shown disabled");
                }
                // The view is null and position and id are both i, which is enough for an item
                // click listener that reads only the position.
                grid.performItemClick(null, i, i);
                // Runs the tasks the click posted to the main looper, so the next screen is
                // started before the caller looks for it.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no item's code matched, which tells an absent button apart from a
        // disabled one.
        throw new AssertionError(code + " is not on the grid");
    }

    /**
     * Reads every customer transaction of one type from the app's database singleton; tests call
     * it after a save to see which rows were written.
     */
    static List<TransactionDTO> transactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(type);
    }

    /**
     * Without a measure and layout pass the RecyclerView has no child views and getChildAt returns
     * null. The 4000 pixel height lays out many rows at once, and since the list is not scrolled
     * the child index equals the adapter position.
     */
    static <T extends android.view.View> T field(RecyclerView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(row).findViewById(id);
    }

    /**
     * Setting the text is all a user's typing does here; the row's own listeners update the order
     * and the total.
     */
    static void qty(RecyclerView list, int row, String value) {
        ((EditText) field(list, row, R.id.etOneOffQty)).setText(value);
    }

    /** A signature stroke on a pad (a GestureOverlayView or the signature pad view). */
    static void sign(android.view.View pad) {
        // Every event shares the down time t, so the pad sees one continuous stroke.
        long t = android.os.SystemClock.uptimeMillis();
        // The stroke starts at (10, 10); each of the ten moves comes 20 ms after the last and
        // shifts x by 15 and y by 5, ending at (160, 60), where the up event lands at t + 300 ms.
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 160, 60, 0));
    }

    /** Grid of stop 2 (Bravo Garage, one consumption point) → BTN_ORDERING → the ordering screen. */
    static OneOffOrderingActivity ordering(StopActionsActivity actions) {
        // With only one consumption point at the stop, the ordering screen opens directly, without
        // the point picker that test severalConsumptionPoints goes through.
        AppHost.tapGridButton(actions, "BTN_ORDERING");
        return AppHost.next(actions, OneOffOrderingActivity.class);
    }

    static void search(OneOffOrderingActivity ordering, String text) {
        // The search field lives in the action view of a menu item, which must be expanded before
        // the field can be found.
        android.view.MenuItem search = shadowOf(ordering).getOptionsMenu().findItem(R.id.action_seach);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText(text);
        // Lets the filter posted by the text change run, so the list holds the matches when the
        // caller reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneOffOrderIsRecordedWithoutZeroQuantities() throws Exception {
        OneOffOrderingActivity ordering = ordering(bravo(server, true, "PDA1"));
        RecyclerView list = ordering.findViewById(R.id.rvOneOffProducts);
        // One match for soap; a quantity of 3 gives the 15.00 total, so its unit price is 5.00,
        // the 5.0 stored in double1 below.
        search(ordering, "soap");
        assertEquals(1, list.getAdapter().getItemCount());
        qty(list, 0, "3");
        assertEquals("15.00", ((TextView) ordering.findViewById(R.id.txtTotal)).getText().toString());
        // The second search replaces the list, so row 0 is now the apron.
        search(ordering, "apron");
        qty(list, 0, "2");
        // Typing 2 and then 0 leaves the apron at zero, and a zero quantity is expected to produce
        // no order row, which is why exactly one row follows.
        qty(list, 0, "0");
        AppHost.clickMenu(ordering, R.id.action_save);
        List<TransactionDTO> orders = transactions(360);
        assertEquals(1, orders.size());
        // long1 holds the ordered quantity of the soap, 3.
        assertEquals(3L, (long) orders.get(0).getLong1());
        assertEquals(9108L, (long) orders.get(0).getLong3());
        assertEquals(5.0, orders.get(0).getDouble1(), 0.001);
        assertEquals(9501L, (long) orders.get(0).getLong12());
        // Saving closes the ordering screen.
        assertTrue(ordering.isFinishing());
    }

    /** The delivered mat (9701) has two delivery frequencies (weekly 2.00, every two weeks 1.80); its order is one line. */
    @Test
    public void aProductWithTwoFrequenciesIsOrderedOnOneRow() throws Exception {
        StopActionsActivity actions = bravo(server, true, "PDA1");
        OneOffOrderingActivity ordering = ordering(actions);
        search(ordering, "delivered mat");
        RecyclerView list = ordering.findViewById(R.id.rvOneOffProducts);
        assertEquals(1, list.getAdapter().getItemCount());
        qty(list, 0, "4");
        AppHost.clickMenu(ordering, R.id.action_save);

        // Reopening ordering from the same grid shows what was saved: still one row with quantity
        // 4.
        ordering = ordering(actions);
        search(ordering, "delivered mat");
        list = ordering.findViewById(R.id.rvOneOffProducts);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("4", ((EditText) field(list, 0, R.id.etOneOffQty)).getText().toString());
        // 8.00 is 4 × 2.00, the weekly price, and the saved row's price of 2.0 agrees with it.
        assertEquals("8.00", ((TextView) ordering.findViewById(R.id.txtTotal)).getText().toString());
        TransactionDTO order = transactions(360).get(0);
        assertEquals(4L, (long) order.getLong1());
        assertEquals(2.0, order.getDouble1(), 0.001);
    }

    @Test
    public void orderedItemsAreDeliveredNowAndSigned() throws Exception {
        // The controller is kept so the grid can be cycled through its lifecycle later, and false
        // selects the non-REST login that bravo also takes.
        ActivityController<StopActionsActivity> grid = AppHost.stopActions(AppHost.loggedIn(server, false), 0, 1);
        StopActionsActivity actions = grid.get();
        OneOffOrderingActivity ordering = ordering(actions);
        // In deliver-now mode the list shows two products without any search, and saving writes
        // one row per ordered line as type 361.
        AppHost.click(ordering.findViewById(R.id.rbDeliveryNow));
        RecyclerView list = ordering.findViewById(R.id.rvOneOffProducts);
        assertEquals(2, list.getAdapter().getItemCount());
        qty(list, 0, "2");
        qty(list, 1, "1");
        AppHost.clickMenu(ordering, R.id.action_save);
        assertEquals(2, transactions(361).size());

        // back on the grid, the order delivery button waits for the delivery
        grid.pause().stop().restart().resume();
        AppHost.tapGridButton(actions, "BTN_ORDER_DELIVERY");
        OrderDeliveryActivity delivery = AppHost.next(actions, OrderDeliveryActivity.class);
        // The net value 7.00 covers both lines, quantities 2 and 1.
        assertEquals("7.00", ((TextView) delivery.findViewById(R.id.tvNetSalesValue)).getText().toString());
        RecyclerView lines = delivery.findViewById(R.id.rvOrderDeliveryProducts);
        ((EditText) field(lines, 0, R.id.etOrderDeliveryQuantity)).setText("0");
        ((EditText) delivery.findViewById(R.id.txtPoNumber)).setText("PO6001");
        AppHost.clickMenu(delivery, R.id.action_save);
        List<TransactionDTO> lines361 = transactions(361);
        assertEquals(1, lines361.size());
        assertEquals("PO6001", lines361.get(0).getString1());

        SettleDeliveryActivity settle = AppHost.next(delivery, SettleDeliveryActivity.class);
        // The OK button starts disabled; the signature and the signer's name are entered before it
        // is clicked.
        assertEquals(false, settle.findViewById(R.id.btnSettleDeliveryOk).isEnabled());
        sign(settle.findViewById(R.id.signaturePadSettleDelivery));
        ((EditText) settle.findViewById(R.id.editSettleDeliverySignedBy)).setText("Bob Bravo");
        AppHost.click(settle.findViewById(R.id.btnSettleDeliveryOk));
        // The type 362 row keeps the signer in string3 and the signature image; its value 5.0 is
        // the 7.00 net less the zeroed line.
        TransactionDTO signed = transactions(362).get(0);
        assertEquals("Bob Bravo", signed.getString3());
        assertEquals(5.0, signed.getDouble1(), 0.001);
        assertNotNull(signed.getImageSignature());
        // After settling, control returns to the stop actions grid.
        AppHost.next(settle, StopActionsActivity.class);
    }

    @Test
    public void offCycleOrdersAreDeliveredNowBeforeLeaving() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        AppHost.clickMenu(stops, R.id.action_offCycleCustomer);
        OffCycleCustomerActivity customers = AppHost.next(stops, OffCycleCustomerActivity.class);
        ListView list = customers.findViewById(R.id.listCustomers);
        android.view.MenuItem search = ((androidx.appcompat.widget.Toolbar) customers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText("bravo");
        // Polls until the search has narrowed the customer list to the one match.
        AppHost.waitFor("the search", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Kept as a controller so the test can open ordering over it and come back with backTo.
        ActivityController<OffCycleCustomerActionActivity> offCycle = AppHost.controller(customers, OffCycleCustomerActionActivity.class);
        OffCycleCustomerActionActivity actions = offCycle.get();

        tapOffCycle(actions, "BTN_ORDERING");
        OneOffOrderingActivity ordering = AppHost.openOver(offCycle, OneOffOrderingActivity.class);
        // The delivery type choice is hidden for an off-cycle customer, and the saved line still
        // lands as type 361.
        assertEquals(android.view.View.GONE, ordering.findViewById(R.id.rgDeliveryType).getVisibility());
        search(ordering, "soap");
        qty(ordering.findViewById(R.id.rvOneOffProducts), 0, "2");
        AppHost.clickMenu(ordering, R.id.action_save);
        // Status 0 marks the saved order as not yet delivered; after the signed settlement both
        // the 361 and 362 rows read 1.
        assertEquals(0, (int) transactions(361).get(0).getStatus());
        AppHost.backTo(offCycle);

        // leaving the customer is refused until the order is delivered
        AppHost.clickMenu(actions, R.id.action_exitOffCycleMode);
        // Nothing was started, so the exit request was refused while the order was still
        // undelivered.
        assertNull(shadowOf(actions).getNextStartedActivity());
        tapOffCycle(actions, "BTN_ORDER_DELIVERY");
        // Bravo Garage's sales notes need a PO number: an empty one is refused
        OrderDeliveryActivity delivery = AppHost.next(actions, OrderDeliveryActivity.class);
        AppHost.clickMenu(delivery, R.id.action_save);
        // The refusal is shown as a toast with the msgPOCannotBeEmpty text, and no settlement
        // screen follows.
        assertEquals(delivery.getString(R.string.msgPOCannotBeEmpty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(delivery).getNextStartedActivity());
        ((EditText) delivery.findViewById(R.id.txtPoNumber)).setText("PO6002");
        AppHost.clickMenu(delivery, R.id.action_save);
        SettleDeliveryActivity settle = AppHost.next(delivery, SettleDeliveryActivity.class);
        sign(settle.findViewById(R.id.signaturePadSettleDelivery));
        ((EditText) settle.findViewById(R.id.editSettleDeliverySignedBy)).setText("Bob Bravo");
        AppHost.click(settle.findViewById(R.id.btnSettleDeliveryOk));
        assertEquals(1, (int) transactions(361).get(0).getStatus());
        assertEquals(1, (int) transactions(362).get(0).getStatus());
        // Settling returns to the off-cycle customer's grid rather than the stop actions grid.
        AppHost.next(settle, OffCycleCustomerActionActivity.class);
    }

    /** Device PDA7 gives Bravo Garage a second consumption point, the paint shop (no products of its own). */
    @Test
    public void severalConsumptionPointsArePickedByDepartmentAndFilterProducts() throws Exception {
        StopActionsActivity actions = bravo(server, true, "PDA7");
        AppHost.tapGridButton(actions, "BTN_ORDERING");
        // With two consumption points, BTN_ORDERING opens a picker first; its list holds three
        // rows, the first being Workshop.
        ConsPointLocationActivity points = AppHost.next(actions, ConsPointLocationActivity.class);
        RecyclerView list = points.findViewById(R.id.rvConsPoint);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Workshop", ((TextView) field(list, 0, R.id.tvTitle)).getText().toString());
        // Row 2 is the paint shop, whose name heads the ordering screen.
        AppHost.click(list.getChildAt(2));
        OneOffOrderingActivity ordering = AppHost.next(points, OneOffOrderingActivity.class);
        assertEquals("Paint shop", ((TextView) ordering.findViewById(R.id.tvCPName)).getText().toString());
        RecyclerView products = ordering.findViewById(R.id.rvOneOffProducts);
        // The paint shop has no products of its own yet the list is not empty, so the filter in
        // use at first does not restrict rows to the point.
        assertTrue(products.getAdapter().getItemCount() > 0);

        // only the products of this consumption point, stored as the default filter
        AppHost.clickMenu(ordering, R.id.action_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) filter.findViewById(R.id.rbConsumptionPoint)).setChecked(true);
        ((android.widget.CheckBox) filter.findViewById(R.id.cbStoreAsDefault)).setChecked(true);
        AppHost.click(filter.findViewById(R.id.btnOk));
        // Filtering by consumption point leaves the paint shop with no rows.
        assertEquals(0, ((RecyclerView) ordering.findViewById(R.id.rvOneOffProducts)).getAdapter().getItemCount());
        // Storing the choice as default keeps 2 as the app's product filter.
        assertEquals(2, RouteAssistantApp.getProductFilter());
    }

    /** Types an id into the scan field of a service screen as the keyboard-wedge scanner does, and waits for the scan. */
    static void scan(ScanServiceActivity screen, String id) throws InterruptedException {
        EditText field = screen.findViewById(R.id.txtIDCode);
        field.setText(id);
        // The DONE editor action starts the lookup; setting the text alone does not.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
    }

    /** The service screens run a scan on a thread that answers on the main thread after 200 ms. */
    static void settle() throws InterruptedException {
        // The deadline is twice the 200 ms reply delay, giving the background scan time to post
        // its answer before the caller checks the result.
        long end = System.currentTimeMillis() + 400;
        AppHost.waitFor("the scan", () -> System.currentTimeMillis() > end);
    }

    static TransactionDTO service(int type, String id) {
        // Looks a service row up by item id and type, passing -1L in the slot that the top-up
        // lookup below fills with 9108L.
        return DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(id, -1L, type);
    }

    @Test
    public void uniqueItemsAreServiced() throws Exception {
        StopActionsActivity actions = bravo(server, true, "PDA1");
        AppHost.tapGridButton(actions, "BTN_UNIQUE_ITEM_SERVICE");
        ServiceSelectActionsActivity select = AppHost.next(actions, ServiceSelectActionsActivity.class);
        // The item list holds four rows.
        assertEquals(4, ((RecyclerView) select.findViewById(R.id.listItems)).getAdapter().getItemCount());

        // an installed item: scanned, modified, then topped up by scanning its content (a top-up on order disables Modify)
        scan(select, "UIS6001");
        // Scanning a known installed item writes a type 855 row and opens the item details screen.
        assertNotNull(service(855, "UIS6001"));
        ActivityController<ItemDetailsActivity> details = AppHost.controller(select, ItemDetailsActivity.class);
        // each screen shows only its own part: the item's details here, not the other screens' fields and buttons
        assertTrue(details.get().findViewById(R.id.txtLocationName).isShown());
        assertFalse(details.get().findViewById(R.id.editTextModifyLocationName).isShown());
        assertFalse(details.get().findViewById(R.id.action_remove).isShown());
        AppHost.clickMenu(details.get(), R.id.action_modify);
        ModifyServiceActivity modify = AppHost.openOver(details, ModifyServiceActivity.class);
        assertTrue(modify.findViewById(R.id.editTextModifyIdCode).isShown());
        assertFalse(modify.findViewById(R.id.txtIDCode).isShown());
        assertFalse(modify.findViewById(R.id.action_remove).isShown());
        ((EditText) modify.findViewById(R.id.editTextModifyLocationName)).setText("Wash bay 2");
        AppHost.clickMenu(modify, R.id.action_service_save);
        // The modification is stored as a type 852 row whose string2 holds the new location name.
        assertEquals("Wash bay 2", service(852, "UIS6001").getString2());
        AppHost.backTo(details);
        // On the details screen, a scanned content code (6101) records a top-up as a type 850 row
        // for the product 9108, quantity 1 in long4.
        scan(details.get(), "6101");
        TransactionDTO topUp = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType("UIS6001", 9108L, 850);
        assertEquals(1L, (long) topUp.getLong4());
        assertFalse(((androidx.appcompat.widget.Toolbar) details.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_modify).isEnabled());

        // a new item to install, scanned by the camera
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppHost.click(select.findViewById(R.id.action_camera_scan));
        Intent camera = shadowOf(select).getNextStartedActivityForResult().intent;
        // The scan result comes back in the SCAN_RESULT extra, which is read on the scan thread,
        // hence the settle below.
        shadowOf(select).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "UIS6002"));
        settle();
        NewServiceActivity install = AppHost.next(select, NewServiceActivity.class);
        assertTrue(install.findViewById(R.id.editTextNewLocationName).isShown());
        assertFalse(install.findViewById(R.id.editTextModifyLocationName).isShown());
        assertFalse(install.findViewById(R.id.action_remove).isShown());
        ((EditText) install.findViewById(R.id.txtIDCode)).setText("UIS6012");
        ((EditText) install.findViewById(R.id.editTextNewLocationName)).setText("Office door");
        AppHost.clickMenu(install, R.id.action_service_save);
        // The type 851 row is filed under the typed id UIS6012 while string3 keeps the scanned
        // code UIS6002.
        TransactionDTO installed = service(851, "UIS6012");
        assertEquals("Office door", installed.getString2());
        assertEquals("UIS6002", installed.getString3());

        // an item to remove
        scan(select, "UIS6003");
        RemoveServiceActivity remove = AppHost.next(select, RemoveServiceActivity.class);
        assertTrue(remove.findViewById(R.id.action_cancel).isShown());
        assertFalse(remove.findViewById(R.id.txtIDCode).isShown());
        assertFalse(remove.findViewById(R.id.editTextNewLocationName).isShown());
        // Removing writes a type 854 row and closes the screen.
        AppHost.click(remove.findViewById(R.id.action_remove));
        assertNotNull(service(854, "UIS6003"));
        assertTrue(remove.isFinishing());
    }

    @Test
    public void serviceItemsAreDeletedDeliveredOrRefusedWhenUnknown() throws Exception {
        StopActionsActivity actions = bravo(server, false, "PDA1");
        AppHost.tapGridButton(actions, "BTN_UNIQUE_ITEM_SERVICE");
        ServiceSelectActionsActivity select = AppHost.next(actions, ServiceSelectActionsActivity.class);
        ((EditText) select.findViewById(R.id.txtIDCode)).setText("UIS9999");
        ((EditText) select.findViewById(R.id.txtIDCode)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView status = select.findViewById(R.id.msgScanningStatus);
        // An unknown id only sets msgNotValid in the status line; peekNextStartedActivity leaves
        // the queue untouched and shows no screen was started.
        AppHost.waitFor("the message", () -> select.getString(R.string.msgNotValid).equals(status.getText().toString()));
        assertNull(shadowOf(select).peekNextStartedActivity());

        scan(select, "UIS6004");
        // UIS6004 leads to the with-a-delivery screen, which hides the remove action and the
        // spacer.
        WithADeliveryServiceActivity delivery = AppHost.next(select, WithADeliveryServiceActivity.class);
        assertTrue(delivery.findViewById(R.id.txtLocationName).isShown());
        assertFalse(delivery.findViewById(R.id.action_remove).isShown());
        assertFalse(delivery.findViewById(R.id.spacer).isShown());
        AppHost.clickMenu(delivery, R.id.action_service_save);
        TransactionDTO delivered = DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(856).get(0);
        // The type 856 row holds 9108, 2 and 68001 in long1, long4 and long5.
        assertEquals(List.of(9108L, 2L, 68001L), List.of(delivered.getLong1(), delivered.getLong4(), delivered.getLong5()));

        scan(select, "UIS6001");
        ItemDetailsActivity details = AppHost.next(select, ItemDetailsActivity.class);
        AppHost.clickMenu(details, R.id.action_delete);
        // Delete asks for confirmation; the positive button writes a type 853 row and sets the
        // item's status code to 5.
        AppHost.click(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        assertNotNull(service(853, "UIS6001"));
        assertEquals("5", DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer("UIS6001").getStatusCode());
    }
}

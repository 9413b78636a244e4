package abs.ra.activity.oneoffordering;

import static org.junit.Assert.assertEquals;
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
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Issue 13: one-off ordering, deliver now and unique item service, jobs J70–J72. */
@RunWith(RobolectricTestRunner.class)
public class OrderingJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        com.j256.ormlite.dao.BaseDaoImpl.clearAllInternalObjectCaches();
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void config(String name, String value) {
        ConfigurationDTO dto = RouteAssistantApp.getConfigurationObject(name);
        if (dto == null) {
            dto = new ConfigurationDTO();
            dto.setPropertyName(name);
            dto.setMobileDeviceData(DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData());
        }
        dto.setPropertyValue(value);
        DatabaseHelper.getInstance().getConfigurationDbManager().createOrUpdate(dto);
    }

    /** Logs in, starts route 0, arrives at stop {@code stop}: the stop actions grid. */
    static StopActionsActivity grid(BackOfficeServer server, int stop, String... modules) throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true);
        for (String module : modules) {
            config(module, "true");
        }
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(routes, 0), "1200");
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(stop);
        StopDetailsActivity details = AppHost.next(stops, StopDetailsActivity.class);
        details.findViewById(R.id.btnArrive).performClick();
        return AppHost.next(details, StopActionsActivity.class);
    }

    static void tap(android.app.Activity actions, int gridId, String code) {
        GridView grid = actions.findViewById(gridId);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (code.equals(((StopActionsButton) grid.getAdapter().getItem(i)).getCode())) {
                grid.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(code + " is not on the grid");
    }

    static List<TransactionDTO> transactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().getAllCustomerTransactionsByType(type);
    }

    static EditText field(RecyclerView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(row).findViewById(id);
    }

    static void qty(RecyclerView list, int row, String value) {
        field(list, row, R.id.etOneOffQty).setText(value);
    }

    /** A signature stroke on a pad (a GestureOverlayView or the signature pad view). */
    static void sign(android.view.View pad) {
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 5, 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 300, android.view.MotionEvent.ACTION_UP, 160, 60, 0));
    }

    /** Grid of stop 2 (Bravo Garage, one consumption point) → BTN_ORDERING → the ordering screen. */
    static OneOffOrderingActivity ordering(StopActionsActivity actions) {
        tap(actions, R.id.gridViewStopActions, "BTN_ORDERING");
        return AppHost.next(actions, OneOffOrderingActivity.class);
    }

    static void search(OneOffOrderingActivity ordering, String text) {
        android.view.MenuItem search = shadowOf(ordering).getOptionsMenu().findItem(R.id.action_seach);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneOffOrderIsRecordedWithoutZeroQuantities() throws Exception {
        OneOffOrderingActivity ordering = ordering(grid(server, 1, "ROUTEASSISTANTONEOFFORDER"));
        RecyclerView list = ordering.findViewById(R.id.rvOneOffProducts);
        search(ordering, "soap");
        assertEquals(1, list.getAdapter().getItemCount());
        qty(list, 0, "3");
        assertEquals("15.00", ((TextView) ordering.findViewById(R.id.txtTotal)).getText().toString());
        search(ordering, "apron");
        qty(list, 0, "2");
        qty(list, 0, "0");
        shadowOf(ordering).clickMenuItem(R.id.action_save);
        List<TransactionDTO> orders = transactions(360);
        assertEquals(1, orders.size());
        assertEquals(3L, (long) orders.get(0).getLong1());
        assertEquals(9108L, (long) orders.get(0).getLong3());
        assertEquals(5.0, orders.get(0).getDouble1(), 0.001);
        assertEquals(9501L, (long) orders.get(0).getLong12());
        assertTrue(ordering.isFinishing());
    }

    @Test
    public void orderedItemsAreDeliveredNowAndSigned() throws Exception {
        StopActionsActivity actions = grid(server, 1, "ROUTEASSISTANTONEOFFORDER", "FACILITYSERVICE");
        OneOffOrderingActivity ordering = ordering(actions);
        ordering.findViewById(R.id.rbDeliveryNow).performClick();
        RecyclerView list = ordering.findViewById(R.id.rvOneOffProducts);
        assertEquals(2, list.getAdapter().getItemCount());
        qty(list, 0, "2");
        qty(list, 1, "1");
        shadowOf(ordering).clickMenuItem(R.id.action_save);
        assertEquals(2, transactions(361).size());

        // back on the grid, the order delivery button waits for the delivery
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(actions);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(actions);
        tap(actions, R.id.gridViewStopActions, "BTN_ORDER_DELIVERY");
        OrderDeliveryActivity delivery = AppHost.next(actions, OrderDeliveryActivity.class);
        assertEquals("7.00", ((TextView) delivery.findViewById(R.id.tvNetSalesValue)).getText().toString());
        RecyclerView lines = delivery.findViewById(R.id.rvOrderDeliveryProducts);
        field(lines, 0, R.id.etOrderDeliveryQuantity).setText("0");
        ((EditText) delivery.findViewById(R.id.txtPoNumber)).setText("PO6001");
        shadowOf(delivery).clickMenuItem(R.id.action_save);
        List<TransactionDTO> lines361 = transactions(361);
        assertEquals(1, lines361.size());
        assertEquals("PO6001", lines361.get(0).getString1());

        SettleDeliveryActivity settle = AppHost.next(delivery, SettleDeliveryActivity.class);
        assertEquals(false, settle.findViewById(R.id.btnSettleDeliveryOk).isEnabled());
        sign(settle.findViewById(R.id.signaturePadSettleDelivery));
        ((EditText) settle.findViewById(R.id.editSettleDeliverySignedBy)).setText("Bob Bravo");
        settle.findViewById(R.id.btnSettleDeliveryOk).performClick();
        TransactionDTO signed = transactions(362).get(0);
        assertEquals("Bob Bravo", signed.getString3());
        assertEquals(5.0, signed.getDouble1(), 0.001);
        assertNotNull(signed.getImageSignature());
        AppHost.next(settle, StopActionsActivity.class);

        OrderedItemsActivity items = org.robolectric.Robolectric.setupActivity(OrderedItemsActivity.class);
        assertEquals(1, ((RecyclerView) items.findViewById(R.id.rvOrderedItems)).getAdapter().getItemCount());
    }
}

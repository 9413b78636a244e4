/*
 * Drives the stop list and a stop's screens through Robolectric, then checks both what the screens
 * show and which transactions land in the local database. Before each test a back-office server is
 * started through AppHost, and most tests log in, open a route and start it before touching the
 * stop list. Tests share no state besides that server. Helpers read the DatabaseHelper singleton
 * to filter transactions by their type number and to look stops up by original id. GPS tests grant
 * fine location, enable the shadow GPS provider and feed one simulated fix, then let the main
 * looper run before asserting.
 */
package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.locationpicture.DisplayImageActivity;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActionActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import backoffice.BackOfficeServer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** The stop list and a stop's screens, jobs J17–J26. */
@RunWith(RobolectricTestRunner.class)
public class StopsJobsTest {

    /**
     * Assigned before each test and stopped after it; loggedIn and the upload checks both talk to
     * it.
     */
    private BackOfficeServer server;

    /**
     * Runs before every test, so each test logs in against a server started just for it.
     */
    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Logs in with the default device, opens the route at index 0 and starts it with "1200",
     * returning the stop list; most tests begin here.
     */
    private StopsActivity stops() throws Exception {
        return AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true), 0), "1200");
    }

    /** PDA10 (CAPTUREGPSLOCATION 2), route 1 started, the location permission granted and the GPS on: the stops screen. */
    private StopsActivity stopsWithGps() throws Exception {
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true, "PDA10"), 0), "1200");
        // The permission is granted on the application once the route has started, before any
        // arrival or undeliverable OK asks for a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Turns the shadow GPS provider on before any capture begins.
        shadowOf(stops.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return stops;
    }

    /** A GPS fix at 39.8017, -89.6436 reaching the app's location listeners, then two seconds for the capture to end. */
    private static void fix(StopsActivity stops) {
        // Built for the GPS provider; tests later read 39.8017 back as text from string1 of a
        // transaction and -89.6436 from string2.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.8017);
        here.setLongitude(-89.6436);
        // Hands the location to the listeners registered with the shadow location manager at this
        // moment.
        shadowOf(stops.getSystemService(LocationManager.class)).simulateLocation(here);
        // Moves the main looper two seconds ahead, so delayed work posted around the capture has
        // run before the caller asserts.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Clicks the given row of the stop list and returns the StopDetailsActivity that AppHost.next
     * yields; in route 1, row 0 is Alpha Bakery and row 2 is Charlie Hotel.
     */
    private static StopDetailsActivity details(StopsActivity stops, int row) {
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(row);
        return AppHost.next(stops, StopDetailsActivity.class);
    }

    /**
     * Reads every transaction and keeps those of one type number; tests treat the list size as a
     * count, so an empty list means none were written or all were removed again.
     */
    private static List<TransactionDTO> transactions(int type) {
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForAll().stream()
                .filter(t -> t.getType() == type).collect(Collectors.toList());
    }

    private static StopDTO stop(long originalId) throws Exception {
        // The original_id column is queried with the id as a string; get(0) throws when no stop
        // has that id, which fails the test.
        return DatabaseHelper.getInstance().getStopDbMgr().queryForEq("original_id", String.valueOf(originalId)).get(0);
    }

    /** Taps a control of the picture viewer's page that has room on it (not pushed below the page's bottom). */
    private static void tapOnPage(View control) {
        // A height of 0 means the control was laid out with no room on the page, so the assertion
        // stops the test instead of clicking a control a driver could not reach.
        assertTrue("on the page", control.getHeight() > 0);
        AppHost.click(control);
    }

    private static String name(ListView list, int row) {
        // Takes the name from the adapter's item rather than a row view, so it also works for rows
        // that were never laid out.
        return ((StopDTO) list.getAdapter().getItem(row)).getCustomername();
    }

    @Test
    public void j17BrowseFilterAndSearchStops() throws Exception {
        StopsActivity stops = stops();
        ListView list = stops.findViewById(R.id.listStop);
        // Route 1 holds three stops and Alpha Bakery comes first while no filter is set.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Alpha Bakery", name(list, 0));

        AppHost.clickMenu(stops, R.id.action_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        // Undeliverable only: no stop of the fresh route is undeliverable, so the list empties and
        // the filter bar appears.
        AppHost.click(filter.findViewById(R.id.rbShowUndeliverable));
        AppHost.click(filter.findViewById(R.id.btnOk));
        // Lets the posted list refresh run before the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, stops.findViewById(R.id.layoutFilter).getVisibility());
        assertTrue(stops.findViewById(R.id.txtFilter).isShown());

        AppHost.clickMenu(stops, R.id.action_filter);
        filter = ShadowDialog.getLatestDialog();
        // Show all stops: the count returns to 3 and the filter text is hidden again.
        AppHost.click(filter.findViewById(R.id.rbShowAllStops));
        AppHost.click(filter.findViewById(R.id.btnOk));
        ShadowLooper.idleMainLooper();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(stops.findViewById(R.id.txtFilter).isShown());

        android.view.MenuItem search = ((Toolbar) stops.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_seach);
        // The search text goes into the item's action view, which is shown once the item is
        // expanded.
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText("garage");
        // The search result arrives asynchronously, so the test polls until one row is left: Bravo
        // Garage is the only name containing "garage".
        AppHost.waitFor("the search", () -> list.getAdapter().getCount() == 1);
        assertEquals("Bravo Garage", name(list, 0));
    }

    @Test
    public void j20ArriveAtStopAndCancelTheArrival() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity details = details(stops, 0);
        AppHost.click(details.findViewById(R.id.btnArrive));
        // Runs the arrival's posted work so the started activity and the transaction exist before
        // the checks.
        ShadowLooper.idleMainLooper();
        AppHost.next(details, StopActionsActivity.class);
        // Exactly one type 200 transaction, tied to stop 2001 (row 0), and that stop's status goes
        // from 0 to 4.
        List<TransactionDTO> arrivals = transactions(200);
        assertEquals(1, arrivals.size());
        assertEquals(Long.valueOf(2001), arrivals.get(0).getStopID());
        assertEquals(4, stop(2001).getStatus());

        ListView list = stops.findViewById(R.id.listStop);
        // Calls the long-click listener directly with row 0's view and id, as a long press on the
        // arrived stop would.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming removes the arrival transaction and sets stop 2001's status back to 0.
        AppHost.click(ask.getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertTrue(transactions(200).isEmpty());
        assertEquals(0, stop(2001).getStatus());
    }

    /** PDA10 (CAPTUREGPSLOCATION 2): once the arrival has its position, the app stops listening to the GPS. */
    @Test
    public void j20ArrivalOnPda10StopsListeningToTheGpsOnceThePositionIsTaken() throws Exception {
        StopsActivity stops = stopsWithGps();
        StopDetailsActivity details = details(stops, 0);
        AppHost.click(details.findViewById(R.id.btnArrive));
        // The arrival waits for a position; fix supplies it and idles two seconds.
        fix(stops);
        assertEquals("39.8017", transactions(200).get(0).getString1());
        // An empty listener list shows the capture unregistered itself after its first fix.
        assertTrue(shadowOf(stops.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void arriveAtASecondStopWhileOneIsInProgressDoesNothing() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity first = details(stops, 0);
        AppHost.click(first.findViewById(R.id.btnArrive));
        // Stop 2001 is now in progress; row 1's details are opened from the same stop list.
        AppHost.next(first, StopActionsActivity.class);

        StopDetailsActivity second = details(stops, 1);
        AppHost.click(second.findViewById(R.id.btnArrive));
        ShadowLooper.idleMainLooper();
        // Nothing is started, the first arrival stays the only one, and stop 2002 keeps status 0.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(1, transactions(200).size());
        assertEquals(0, stop(2002).getStatus());
    }

    /** With a filter set, reordering is not allowed until the driver agrees to show all stops; the reorder is then saved. */
    @Test
    public void j18ReorderStopsTemporarily() throws Exception {
        StopsActivity stops = stops();
        ListView list = stops.findViewById(R.id.listStop);
        AppHost.clickMenu(stops, R.id.action_filter);
        // Outstanding stops only: with this filter active, the reorder menu asks before allowing a
        // drag.
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.rbShowOutstandingStops));
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOk));
        AppHost.clickMenu(stops, R.id.action_order_temp_stops);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(stops.getString(R.string.msgStopOrderChangeNotAllowed), ((TextView) ask.findViewById(R.id.txtMessageYesNo)).getText().toString());
        // Yes clears the filter, after which the rows can be dragged.
        AppHost.click(ask.findViewById(R.id.btnY));
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // Worked drag: y is the middle of row 0, and below is 2 pixels past the middle of row 1,
        // so the dragged row is released past Bravo Garage's midpoint and the two rows swap.
        int y = first.getTop() + first.getHeight() / 2;
        int below = second.getTop() + second.getHeight() / 2 + 2;
        // The down event marks where the drag starts; the long click then picks row 0 up, and the
        // move and up events carry it to below.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getItemIdAtPosition(0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, below, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, below, 0));
        assertEquals("Bravo Garage", name(list, 0));
        // Saving writes one type 208 transaction for each of the two stops whose place changed.
        AppHost.clickMenu(stops, R.id.action_saveOrderStop);

        List<TransactionDTO> moves = transactions(208);
        assertEquals(2, moves.size());
        // Worked check: stop 2001 now sits second and gets 2 in long1, while Bravo Garage's stop
        // gets 1.
        for (TransactionDTO move : moves) {
            assertEquals(move.getStopID() == 2001 ? 2L : 1L, (long) move.getLong1());
        }
        assertEquals("Bravo Garage", name(list, 0));
        assertEquals("Alpha Bakery", name(list, 1));
        // The stop row of 2001 keeps stop number 1 after the save; the new order lives only in the
        // type 208 transactions.
        assertEquals(1, stop(2001).getStopmumber());
    }

    /** PDA9's route 3 starts with a stop numbered 0 (Charlie Hotel): it cannot be dragged, asks for a free number and is uploaded combined. */
    @Test
    public void j18StopNumberedZeroAsksForAFreeNumberAndIsSavedCombined() throws Exception {
        RoutesActivity routes = AppHost.loggedIn(server, true, "PDA9");
        // The route screen's controller is kept because backFromStops returns to it and its upload
        // menu is used at the end.
        ActivityController<RouteDetailsActivity> route = AppHost.routeScreen(routes, 0);
        StopsActivity stops = AppHost.startRoute(route.get(), "1200");
        ListView list = stops.findViewById(R.id.listStop);
        assertEquals("Charlie Hotel", name(list, 0));

        // Permanent reordering this time, unlike j18ReorderStopsTemporarily.
        AppHost.clickMenu(stops, R.id.action_order_perm_stops);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Long-pressing the stop numbered 0 is refused with a toast instead of a drag.
        assertEquals(stops.getString(R.string.msgStopsWithNumber0CannotBeMoved), ShadowToast.getTextOfLatestToast());
        // A plain click on the same row opens the stop-number dialog.
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        Dialog number = ShadowDialog.getLatestDialog();
        ((EditText) number.findViewById(R.id.editStopNr)).setText("1");
        AppHost.click(number.findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        // Number 1 is not accepted: the dialog is still showing after OK.
        assertTrue(number.isShowing());
        ((EditText) number.findViewById(R.id.editStopNr)).setText("5");
        AppHost.click(number.findViewById(R.id.btnOK));
        ShadowLooper.idleMainLooper();
        // Number 5 is accepted, and Charlie Hotel moves from row 0 to row 1.
        assertEquals("Charlie Hotel", name(list, 1));

        AppHost.clickMenu(stops, R.id.action_saveOrderStop);
        // The save writes a single combined type 217 transaction and no type 203 transaction.
        assertEquals(1, transactions(217).size());
        assertTrue(transactions(203).isEmpty());

        AppHost.backFromStops(route, stops);
        AppHost.clickMenu(route.get(), R.id.action_upload);
        // The upload runs asynchronously, so the test polls the server until a type 217 record
        // from PDA9 has arrived.
        AppHost.waitFor("the upload", () -> server.uploadedTransactions("P1", "PDA9").stream().anyMatch(t -> t.get("type").getAsInt() == 217));
        JsonObject combined = server.uploadedTransactions("P1", "PDA9").stream().filter(t -> t.get("type").getAsInt() == 217).findFirst().get();
        // Worked check: the combined record carries stop 2005 in sID and the chosen number 5 in
        // l1.
        assertEquals(2005L, combined.get("sID").getAsLong());
        assertEquals(5L, combined.get("l1").getAsLong());
    }

    /** Alpha Bakery: baker shirts (garment) at two consumption points and roller towels (linen) at one; Bravo Garage: sale soap. */
    @Test
    public void j19StopDetailsAndProductTabs() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity details = details(stops, 0);
        assertEquals("Alpha Bakery", ((TextView) details.findViewById(R.id.txtCustomerName)).getText().toString());
        assertEquals("10 Mill Street", ((TextView) details.findViewById(R.id.txtStreet)).getText().toString());
        // two transport items wait at Alpha Bakery, and no colli
        assertTrue(details.findViewById(R.id.flBagContainer).isShown());
        assertFalse(details.findViewById(R.id.llNoOfColi).isShown());
        // Garment and linen products give the three tabs All, Non-garments and Garments, in that
        // order.
        assertEquals(Arrays.asList("All", "Non-garments", "Garments"), tabs(details));
        List<Fragment> tabFragments = details.getSupportFragmentManager().getFragments();
        assertEquals(3, tabFragments.size());
        // Rows per tab are sorted so the check ignores the fragment order: All lists both
        // products, and each group tab lists one.
        List<Integer> rows = tabFragments.stream().map(tab -> ((ListView) tab.requireView()
                .findViewById(R.id.listStopDetailsProducts)).getAdapter().getCount()).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(1, 1, 2), rows);

        assertEquals(View.VISIBLE, details.findViewById(R.id.layoutShowDetails).getVisibility());
        // The switch replaces the flat product lists with expandable lists grouped by consumption
        // point.
        AppHost.click(details.findViewById(R.id.switchShowDetailsYN));
        ShadowLooper.idleMainLooper();
        // Only expandable lists that are shown are counted, and their group counts, sorted, must
        // be 1, 2 and 2; the shirts' two consumption points account for the 2s.
        List<Integer> points = tabFragments.stream().map(tab -> (ExpandableListView) tab.requireView()
                .findViewById(R.id.expandableListStopDetailsProducts)).filter(View::isShown)
                .map(perPoint -> perPoint.getExpandableListAdapter().getGroupCount()).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(1, 2, 2), points);

        // Bravo Garage's sale soap gives only the All and Sales tabs.
        assertEquals(Arrays.asList("All", "Sales"), tabs(details(stops, 1)));
    }

    /** PDA9's route 3: Alpha Bakery's stop 2006 shows its roller towels, although its delivery record's ids run into the same digits as one of stop 2005. */
    @Test
    public void j19EachStopKeepsItsOwnDeliveryRecords() throws Exception {
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true, "PDA9"), 0), "1200");
        // Row 1 of PDA9's route 3 is Alpha Bakery; a missing Garments tab shows none of stop
        // 2005's records leaked into it.
        StopDetailsActivity details = details(stops, 1);
        assertEquals("Alpha Bakery", ((TextView) details.findViewById(R.id.txtCustomerName)).getText().toString());
        assertEquals(Arrays.asList("All", "Non-garments"), tabs(details));
    }

    /** J19: a product row shows its quantity to deliver in the deliver field: baker shirts 3 + 2, roller towels 4. */
    @Test
    public void j19ProductRowsShowTheQuantityToDeliver() throws Exception {
        StopDetailsActivity details = details(stops(), 0);
        // The All tab is the one whose flat list has two rows, the shirts and the towels.
        ListView all = details.getSupportFragmentManager().getFragments().stream()
                .map(tab -> (ListView) tab.requireView().findViewById(R.id.listStopDetailsProducts))
                .filter(list -> list.getAdapter().getCount() == 2).findFirst().get();
        // A ListView creates row views only when laid out, so it is measured and laid out at
        // 480x800 before getChildAt returns rows.
        all.measure(0, 0);
        all.layout(0, 0, 480, 800);
        List<String> deliver = IntStream.range(0, all.getChildCount()).mapToObj(i -> ((TextView) all.getChildAt(i)
                .findViewById(R.id.txtStopDetailsDelivQty)).getText().toString()).sorted().collect(Collectors.toList());
        // Worked check: shirts 3 + 2 = 5 across the two points, towels 4; sorted as strings that
        // is 4, then 5.
        assertEquals(Arrays.asList("4", "5"), deliver);
    }

    private static List<String> tabs(StopDetailsActivity details) {
        // Returns each tab's label in tab order, so callers compare the whole ordered list.
        TabLayout tabs = details.findViewById(R.id.tabLayout);
        return IntStream.range(0, tabs.getTabCount()).mapToObj(i -> tabs.getTabAt(i).getText().toString())
                .collect(Collectors.toList());
    }

    @Test
    public void j21MarkStopUndeliverableAndCancelIt() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity details = details(stops, 0);
        AppHost.clickMenu(details, R.id.action_undeliverable);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner reasons = dialog.findViewById(R.id.spUndelivReasonCode);
        // Index 1 of the reason spinner is the reason whose description the test expects to read
        // back as Closed.
        reasons.setSelection(1);
        ShadowLooper.idleMainLooper();
        AppHost.click(dialog.findViewById(R.id.btnOK));
        // Marking runs asynchronously, so the test polls until the details screen has started its
        // next activity, the stop list.
        AppHost.waitFor("the undeliverable stop", () -> shadowOf(details).peekNextStartedActivity() != null);
        AppHost.next(details, StopsActivity.class);
        List<TransactionDTO> undeliverable = transactions(202);
        assertEquals(1, undeliverable.size());
        assertEquals("Closed", undeliverable.get(0).getReasonCodeDTO().getDescription());
        // Stop 2001 gets status 2, and the current route counts one undeliverable stop.
        assertEquals(2, stop(2001).getStatus());
        assertEquals(1, RouteAssistantApp.getCurrentRoute().getUndeliverableStops());

        StopDetailsActivity again = details(stops, 0);
        // Arriving at an undeliverable stop asks first; confirming deletes the type 202 record,
        // writes an arrival, resets the route's count to 0 and sets status 4.
        AppHost.click(again.findViewById(R.id.btnArrive));
        ShadowLooper.idleMainLooper();
        AppHost.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        assertTrue(transactions(202).isEmpty());
        assertEquals(1, transactions(200).size());
        assertEquals(0, RouteAssistantApp.getCurrentRoute().getUndeliverableStops());
        assertEquals(4, stop(2001).getStatus());
    }

    /** J21 after J58: the trousers and the apron added to wearer 8102 (two type 302 lines) both go when the stop is marked undeliverable. */
    @Test
    public void j21UndeliverableStopRemovesEveryAddedProduct() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity details = details(stops, 0);
        AppHost.click(details.findViewById(R.id.btnArrive));
        // Uses the activity of the controller that AppHost returns for the actions grid the
        // arrival opened.
        StopActionsActivity grid = AppHost.controller(details, StopActionsActivity.class).get();
        AppHost.tapGridButton(grid, "BTN_WEARERS");
        WearersActivity wearers = AppHost.next(grid, WearersActivity.class);
        // The wearers list is matched by database id, so the id is looked up from wearerID 8102
        // first.
        long wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerID", 8102L).get(0).getId();
        ListView list = wearers.findViewById(R.id.listWearers);
        shadowOf(list).performItemClick(IntStream.range(0, list.getAdapter().getCount())
                .filter(i -> list.getAdapter().getItemId(i) == wearer).findFirst().getAsInt());
        Activity screen = AppHost.next(wearers, WearerInventoryActivity.class);
        // Adds products 8302 and 8303, each in size 8401 with 3 and 1 in the two fields; every
        // save returns to a new inventory screen, which the next round starts from.
        for (long product : new long[] {8302, 8303}) {
            AppHost.click(screen.findViewById(R.id.btnAddProduct));
            SelectProductActivity products = AppHost.next(screen, SelectProductActivity.class);
            ListView productList = products.findViewById(R.id.listWearerProducts);
            shadowOf(productList).performItemClick(IntStream.range(0, productList.getAdapter().getCount())
                    .filter(i -> productList.getAdapter().getItemId(i) == product).findFirst().getAsInt());
            SelectSizeActivity sizes = AppHost.next(products, SelectSizeActivity.class);
            ListView sizeList = sizes.findViewById(R.id.listSizesToPick);
            shadowOf(sizeList).performItemClick(IntStream.range(0, sizeList.getAdapter().getCount())
                    .filter(i -> sizeList.getAdapter().getItemId(i) == 8401).findFirst().getAsInt());
            AddWearerProductActivity add = AppHost.next(sizes, AddWearerProductActivity.class);
            ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("3");
            ((EditText) add.findViewById(R.id.editAddWearerProductChgWeek)).setText("1");
            AppHost.clickMenu(add, R.id.action_saveWearerProduct);
            ShadowLooper.idleMainLooper();
            screen = AppHost.next(add, WearerInventoryActivity.class);
        }
        assertEquals(2, transactions(302).size());
        // Worked count: the wearer's one existing inventory line plus the two added ones gives 3.
        assertEquals(3, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearer).size());

        StopDetailsActivity again = details(stops, 0);
        AppHost.clickMenu(again, R.id.action_undeliverable);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spUndelivReasonCode)).setSelection(1);
        ShadowLooper.idleMainLooper();
        AppHost.click(dialog.findViewById(R.id.btnOK));
        AppHost.waitFor("the undeliverable stop", () -> shadowOf(again).peekNextStartedActivity() != null);
        // Marking the stop undeliverable removes both type 302 lines and the two added inventory
        // lines, leaving 1.
        assertTrue(transactions(302).isEmpty());
        assertEquals(1, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearer).size());
    }

    /** PDA10 (CAPTUREGPSLOCATION 2): the OK of an undeliverable stop captures the position without asking and stores it. */
    @Test
    public void j21UndeliverableStopCapturesThePositionOnPda10() throws Exception {
        StopsActivity stops = stopsWithGps();
        StopDetailsActivity details = details(stops, 0);
        AppHost.clickMenu(details, R.id.action_undeliverable);
        // OK keeps the spinner's default reason; the capture starts on OK and fix completes it.
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        fix(stops);
        AppHost.waitFor("the undeliverable stop", () -> shadowOf(details).peekNextStartedActivity() != null);
        TransactionDTO undeliverable = transactions(202).get(0);
        // Latitude and longitude are stored as text, in string1 and string2 of the type 202
        // transaction.
        assertEquals("39.8017", undeliverable.getString1());
        assertEquals("-89.6436", undeliverable.getString2());
    }

    @Test
    public void j22CallOrTextTheContactPerson() throws Exception {
        StopDetailsActivity details = details(stops(), 0);
        // CALL_PHONE is granted before the dialog opens, so the call button can start ACTION_CALL
        // directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        AppHost.clickMenu(details, R.id.action_contact);
        Dialog contact = ShadowDialog.getLatestDialog();
        assertEquals("Ann Alpha", ((TextView) contact.findViewById(R.id.contactName)).getText().toString());

        AppHost.click(contact.findViewById(R.id.callMobile));
        // The mobile button dials 555-0201 for the contact shown as Ann Alpha.
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-0201", call.getDataString());

        AppHost.click(contact.findViewById(R.id.mail));
        // With no default SMS app, nothing is started and a toast explains why.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(details.getString(R.string.msgDefaultSmsAppNotFound), ShadowToast.getTextOfLatestToast());
        // Once a default SMS package is set, the same button opens smsto:555-0101.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        AppHost.click(contact.findViewById(R.id.mail));
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:555-0101", sms.getDataString());
    }

    @Test
    public void j23MapOpensWithItsMapFragment() throws Exception {
        StopDetailsActivity details = details(stops(), 0);
        // Fine location is granted before the map screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.clickMenu(details, R.id.action_map_location);
        MapActivity map = AppHost.next(details, MapActivity.class);
        assertTrue(map.getSupportFragmentManager().findFragmentById(R.id.map) instanceof SupportMapFragment);
        // Stop 2001 stores its latitude in gpsWidth, the same 39.8017 the GPS tests feed.
        assertEquals("39.8017", stop(2001).getGpsWidth());
        // Checks only that the app's manifest meta-data holds a Maps API key entry.
        assertNotNull(map.getPackageManager().getApplicationInfo("abs.ra", PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.geo.API_KEY"));
    }

    @Test
    public void j24EditDeliveryInstructionsAndUndo() throws Exception {
        StopDetailsActivity details = details(stops(), 0);
        AppHost.clickMenu(details, R.id.action_update_instruction);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.etEditInstructions)).setText("Ring twice");
        AppHost.click(edit.findViewById(R.id.btnOk));
        ShadowLooper.idleMainLooper();
        // the customer is served on more than one day: the text may hold for all of them
        AppHost.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ShadowLooper.idleMainLooper();
        // Confirming writes one type 223 transaction with the text in string5 and Y in string1,
        // and the details screen shows the new text under the updated label.
        List<TransactionDTO> edited = transactions(223);
        assertEquals(1, edited.size());
        assertEquals("Ring twice", edited.get(0).getString5());
        assertEquals("Y", edited.get(0).getString1());
        assertEquals("Ring twice", ((TextView) details.findViewById(R.id.txtDeliveryInstructions)).getText().toString());
        assertEquals(details.getString(R.string.txtInstructionsUpdated), ((TextView) details.findViewById(R.id.txtInstructions)).getText().toString());

        // Long-pressing the label offers an undo; Yes removes the transaction and restores the
        // plain label.
        details.findViewById(R.id.txtInstructions).performLongClick();
        ShadowLooper.idleMainLooper();
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        ShadowLooper.idleMainLooper();
        assertTrue(transactions(223).isEmpty());
        assertEquals(details.getString(R.string.instructions), ((TextView) details.findViewById(R.id.txtInstructions)).getText().toString());
    }

    @Test
    public void j25TakeDescribeAndDeleteLocationPictures() throws Exception {
        StopDetailsActivity details = details(stops(), 0);
        AppHost.click(details.findViewById(R.id.btnLocationPictures));
        ActivityController<LocationPicturesActivity> screen = AppHost.controller(details, LocationPicturesActivity.class);
        LocationPicturesActivity pictures = screen.get();
        RecyclerView grid = pictures.findViewById(R.id.listLocationPictures);
        // The grid may already hold pictures, so every later count and position is taken relative
        // to before.
        int before = grid.getAdapter().getItemCount();

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers an activity for ACTION_IMAGE_CAPTURE in the shadow package manager, so the
        // capture intent resolves to it.
        shadowOf(pictures.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter captures = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        captures.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pictures.getPackageManager()).addIntentFilterForActivity(camera, captures);
        // Camera permission is granted so the capture starts without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        for (int shot = 1; shot <= 3; shot++) {
            AppHost.clickMenu(pictures, R.id.actionAddImage);
            AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera));
            // Takes the intent started for a result, so that result can be delivered back to it
            // below.
            Intent capture = shadowOf(pictures).getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            // the camera writes its picture where EXTRA_OUTPUT points: the newest file of the app's pictures folder
            File[] shots = pictures.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
            // Sorted by modification time, oldest first, so the last entry is the file reserved
            // for this shot.
            Arrays.sort(shots, Comparator.comparingLong(File::lastModified));
            // Writes a 40x30 JPEG into that file, as the camera would, before the result is
            // delivered.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", shots[shots.length - 1]);
            // Delivers RESULT_OK with no data intent; the picture is already in the file.
            shadowOf(pictures).receiveResult(capture, Activity.RESULT_OK, null);
            // The description dialog appears after asynchronous work, so the test polls until its
            // field exists.
            AppHost.waitFor("the description dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.etDescription) != null);
            Dialog describe = ShadowDialog.getLatestDialog();
            // the viewer's first picture stays undescribed: on this 320x470 screen a description pushes delete off the page
            ((EditText) describe.findViewById(R.id.etDescription)).setText(shot == 3 ? "Gate code 1234" : "");
            AppHost.click(describe.findViewById(R.id.btnOk));
            ShadowLooper.idleMainLooper();
        }

        List<TransactionDTO> added = transactions(221);
        // One type 221 transaction per shot, in shot order; only the third carries a description
        // in string2.
        assertEquals(3, added.size());
        assertEquals("Gate code 1234", added.get(2).getString2());
        assertEquals(301L, (long) added.get(0).getLong1());
        assertEquals(before + 3, grid.getAdapter().getItemCount());

        // RecyclerView binds view holders only after layout, so the grid is measured and laid out
        // before a holder is looked up.
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        // Taps the first new picture, which sits at adapter position before.
        AppHost.click(grid.findViewHolderForAdapterPosition(before).itemView.findViewById(R.id.ivLocationPicture));
        DisplayImageActivity viewer = AppHost.openOver(screen, DisplayImageActivity.class);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The viewer opens on the tapped picture, so the pager's current page equals before.
        assertEquals(before, pager.getCurrentItem());
        ImageView shown = pager.findViewWithTag(before).findViewById(R.id.ivDisplayedImage);
        // Rotating left swaps the drawable's intrinsic sizes: wide by high becomes high by wide.
        int wide = shown.getDrawable().getIntrinsicWidth();
        int high = shown.getDrawable().getIntrinsicHeight();
        tapOnPage(pager.findViewWithTag(before).findViewById(R.id.layoutRotateLeft));
        assertEquals(Arrays.asList(high, wide), Arrays.asList(shown.getDrawable().getIntrinsicWidth(), shown.getDrawable().getIntrinsicHeight()));

        // Pages through the three new pictures and back to the first; each visited page must be
        // shown, and the loop ends on the first picture's page for the delete.
        for (int page : new int[] {1, 2, 1, 0}) {
            pager.setCurrentItem(before + page);
            ShadowLooper.idleMainLooper();
            assertTrue(pager.findViewWithTag(before + page).isShown());
        }
        tapOnPage(pager.findViewWithTag(before).findViewById(R.id.layoutDelete));
        // Confirming the delete finishes the viewer.
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnY));
        assertTrue(viewer.isFinishing());
        // Returns to the pictures screen so its grid reflects the deletion.
        AppHost.backTo(screen);
        List<TransactionDTO> deleted = transactions(222);
        assertEquals(1, deleted.size());
        // Worked check: type 222 records the first shot's string1, the two remaining type 221
        // lines are the second and third shots, and the grid drops from before + 3 to before + 2.
        assertEquals(added.get(0).getString1(), deleted.get(0).getString1());
        assertEquals(Arrays.asList(added.get(1).getString1(), added.get(2).getString1()),
                transactions(221).stream().map(TransactionDTO::getString1).collect(Collectors.toList()));
        assertEquals(before + 2, grid.getAdapter().getItemCount());
    }

    @Test
    public void j26OffCycleCustomerReachesItsActions() throws Exception {
        StopsActivity stops = stops();
        AppHost.clickMenu(stops, R.id.action_offCycleCustomer);
        // The menu item switches the app into off-cycle mode before the customer list opens.
        assertTrue(RouteAssistantApp.isOffCycleMode());
        OffCycleCustomerActivity customers = AppHost.next(stops, OffCycleCustomerActivity.class);
        ListView list = customers.findViewById(R.id.listCustomers);
        android.view.MenuItem search = ((Toolbar) customers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((EditText) search.getActionView().findViewById(R.id.actvSearch)).setText("charlie");
        // The search narrows the list to one customer; clicking it makes Charlie Hotel, customer
        // id 3, current.
        AppHost.waitFor("the search", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        OffCycleCustomerActionActivity actions = AppHost.next(customers, OffCycleCustomerActionActivity.class);
        assertEquals("Charlie Hotel", ((TextView) actions.findViewById(R.id.txtCustomerName)).getText().toString());
        assertEquals(3L, RouteAssistantApp.getCurrentCustomerID());

        GridView grid = actions.findViewById(R.id.gridViewOffCycleAction);
        // Finds the grid position whose button code is BTN_INFO; every item is scanned, and the
        // last match is the one kept.
        int info = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if ("BTN_INFO".equals(((StopActionsButton) grid.getAdapter().getItem(i)).getCode())) {
                info = i;
            }
        }
        shadowOf(grid).performItemClick(info);
        AppHost.next(actions, InfoActivity.class);

        AppHost.clickMenu(actions, R.id.action_exitOffCycleMode);
        // Leaving off-cycle mode starts the stop list again.
        assertEquals(StopsActivity.class.getName(), shadowOf(actions).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopWithoutMobileOrDeliveryPointOffersNeitherContactNorPictures() throws Exception {
        StopDetailsActivity details = details(stops(), 2);
        assertEquals("Charlie Hotel", ((TextView) details.findViewById(R.id.txtCustomerName)).getText().toString());
        // Row 2, Charlie Hotel, has no mobile number or delivery point, so the contact menu item
        // is disabled.
        assertTrue(!((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_contact).isEnabled());
        AppHost.click(details.findViewById(R.id.btnLocationPictures));
        // The pictures button starts nothing and shows a toast instead.
        assertNull(shadowOf(details).getNextStartedActivity());
        assertEquals(details.getString(R.string.msgDeliveryPointNotDefined), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arriveTappedTwiceWritesOneArrivalAndLaterReopensTheActions() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity details = details(stops, 0);
        AppHost.click(details.findViewById(R.id.btnArrive));
        // The second tap comes before the looper runs, yet only one arrival is written and only
        // one activity is started.
        AppHost.click(details.findViewById(R.id.btnArrive));
        ShadowLooper.idleMainLooper();
        assertEquals(1, transactions(200).size());
        AppHost.next(details, StopActionsActivity.class);
        assertNull(shadowOf(details).getNextStartedActivity());

        StopDetailsActivity again = details(stops, 0);
        // After arriving, the button shows the continue text and reopens the actions without
        // writing a second arrival.
        assertEquals(again.getString(R.string.btnContinue), ((TextView) again.findViewById(R.id.btnArrive)).getText().toString());
        AppHost.click(again.findViewById(R.id.btnArrive));
        AppHost.next(again, StopActionsActivity.class);
        assertEquals(1, transactions(200).size());
    }

    @Test
    public void undeliverableStopCannotBeMarkedAgain() throws Exception {
        StopsActivity stops = stops();
        StopDetailsActivity details = details(stops, 1);
        AppHost.clickMenu(details, R.id.action_undeliverable);
        AppHost.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
        AppHost.waitFor("the undeliverable stop", () -> shadowOf(details).peekNextStartedActivity() != null);
        // No reason is picked, so the spinner's default, Customer not available, is recorded.
        assertEquals("Customer not available", transactions(202).get(0).getReasonCodeDTO().getDescription());

        StopDetailsActivity again = details(stops, 1);
        // Once the stop is marked, its details screen disables the undeliverable menu item.
        assertTrue(!((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_undeliverable).isEnabled());
    }

    @Test
    public void filterStoredAsDefaultIsUsedByTheNextStopList() throws Exception {
        RouteDetailsActivity route = AppHost.openRoute(AppHost.loggedIn(server, true), 0);
        StopsActivity stops = AppHost.startRoute(route, "1200");
        AppHost.clickMenu(stops, R.id.action_filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        AppHost.click(filter.findViewById(R.id.rbShowOnlyDelivered));
        AppHost.click(filter.findViewById(R.id.cbStoreAsDefault));
        AppHost.click(filter.findViewById(R.id.btnOk));
        // Delivered only, stored as default, is kept on the application as filter value 3.
        assertEquals(3, RouteAssistantApp.getRouteStopFilter());

        // Starting the route again opens a new stop list that uses the stored filter; no stop has
        // been delivered yet, so the list is empty.
        AppHost.click(route.findViewById(R.id.btnStartRoute));
        StopsActivity next = AppHost.next(route, StopsActivity.class);
        assertEquals(0, ((ListView) next.findViewById(R.id.listStop)).getAdapter().getCount());
        // The filter label is the delivered text after a leading space.
        assertEquals(" " + next.getString(R.string.filterDelivered), ((TextView) next.findViewById(R.id.txtFilter)).getText().toString());
    }
}

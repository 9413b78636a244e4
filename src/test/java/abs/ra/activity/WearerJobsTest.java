package abs.ra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.AppHost;
import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.weareraccountability.CustomerAccountabilityActivity;
import abs.ra.activity.weareraccountability.WearerAccountabilityActivity;
import abs.ra.activity.workordervisibility.SelectGarmentOrderActivity;
import abs.ra.activity.workordervisibility.ViewGarmentOrderActivity;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;

import android.view.MenuItem;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import backoffice.BackOfficeServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Issue 11: wearers and their garments, jobs J53–J66 (wearers of Alpha Bakery, first stop of route 1). */
@RunWith(RobolectricTestRunner.class)
public class WearerJobsTest {

    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Login, route 1, stop 1, arrive, grid button BTN_WEARERS: the wearers screen. */
    private WearersActivity wearers() throws Exception {
        StopsActivity stops = AppHost.startRoute(AppHost.openRoute(AppHost.loggedIn(server, true), 0), "1200");
        shadowOf((ListView) stops.findViewById(R.id.listStop)).performItemClick(0);
        StopDetailsActivity details = AppHost.next(stops, StopDetailsActivity.class);
        details.findViewById(R.id.btnArrive).performClick();
        StopActionsActivity grid = AppHost.next(details, StopActionsActivity.class);
        GridView buttons = grid.findViewById(R.id.gridViewStopActions);
        for (int i = 0; i < buttons.getAdapter().getCount(); i++) {
            if ("BTN_WEARERS".equals(((StopActionsButton) buttons.getAdapter().getItem(i)).getCode())) {
                shadowOf(buttons).performItemClick(i);
            }
        }
        return AppHost.next(grid, WearersActivity.class);
    }

    private static List<TransactionDTO> transactions(int type) throws Exception {
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", type);
    }

    /** The row of the list whose adapter item id matches, clicked; fails when absent. */
    private static void clickRow(ListView list, java.util.function.LongPredicate id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.test(list.getAdapter().getItemId(i))) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("row not found");
    }

    private static long wearerId(long wearerID) throws Exception {
        return DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerID", wearerID).get(0).getId();
    }

    private static long inventoryId(long wearerInventoryID) throws Exception {
        return DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForEq("wearerInventoryID", wearerInventoryID).get(0).getId();
    }

    /** The inventory screen of the downloaded wearer with the given server id. */
    private WearerInventoryActivity inventory(WearersActivity wearers, long wearerID) throws Exception {
        long id = wearerId(wearerID);
        clickRow(wearers.findViewById(R.id.listWearers), i -> i == id);
        return AppHost.next(wearers, WearerInventoryActivity.class);
    }

    /** The garment screen of the given inventory line of wearer Mia (8101). */
    private ViewWearerProductActivity garment(long wearerInventoryID) throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8101);
        long id = inventoryId(wearerInventoryID);
        clickRow(inventory.findViewById(R.id.listWearerInventory), i -> i == id);
        return AppHost.next(inventory, ViewWearerProductActivity.class);
    }

    private static android.app.Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Each line of the select-sizes screen tapped and given the first size offered. */
    private static void pickSizes(SelectWearerInvSizesActivity select) {
        ListView lines = select.findViewById(R.id.listSelectSizes);
        for (int row = 0; row < lines.getAdapter().getCount(); row++) {
            shadowOf(lines).performItemClick(row);
            SelectSizeActivity sizes = AppHost.next(select, SelectSizeActivity.class);
            shadowOf((ListView) sizes.findViewById(R.id.listSizesToPick)).performItemClick(0);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(select);
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(select);
        }
    }

    @Test
    public void j53BrowseAndSearchWearersAndTheirInventory() throws Exception {
        WearersActivity wearers = wearers();
        ListView list = wearers.findViewById(R.id.listWearers);
        assertEquals(2, list.getAdapter().getCount());
        MenuItem search = ((Toolbar) wearers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_seach);
        search.expandActionView();
        EditText text = search.getActionView().findViewById(R.id.actvSearch);
        text.setText("ned");
        AppHost.waitFor("the search", () -> list.getAdapter().getCount() == 1);
        text.setText("");
        AppHost.waitFor("the full list", () -> list.getAdapter().getCount() == 2);
        WearerInventoryActivity inventory = inventory(wearers, 8101);
        ListView lines = inventory.findViewById(R.id.listWearerInventory);
        assertEquals(2, lines.getAdapter().getCount());
        long id = inventoryId(8201);
        clickRow(lines, i -> i == id);
        AppHost.next(inventory, ViewWearerProductActivity.class);
        assertEquals(id, RouteAssistantApp.getCurrentWearerInventoryID());
    }

    @Test
    public void j54AddWearerWithAProduct() throws Exception {
        WearersActivity wearers = wearers();
        shadowOf(wearers).clickMenuItem(R.id.action_add_wearer);
        WearerActivity wearer = AppHost.next(wearers, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("203");
        ((EditText) wearer.findViewById(R.id.txtWearerFirstName)).setText("Olga");
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Flour");
        wearer.findViewById(R.id.btnWearerAddProduct).performClick();
        SelectProductActivity products = AppHost.next(wearer, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8303);
        SelectSizeActivity sizes = AppHost.next(products, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == 8403);
        AddWearerProductActivity add = AppHost.next(sizes, AddWearerProductActivity.class);
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("3");
        ((EditText) add.findViewById(R.id.editAddWearerProductChgWeek)).setText("1");
        shadowOf(add).clickMenuItem(R.id.action_saveWearerProduct);
        ShadowLooper.idleMainLooper();
        WearerDTO added = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerNumber", 203L).get(0);
        assertEquals(300, (int) added.getTransaction().getType());
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(added.getId()).size());
    }

    @Test
    public void j54AddWearerByFunction() throws Exception {
        WearersActivity wearers = wearers();
        shadowOf(wearers).clickMenuItem(R.id.action_add_wearer);
        WearerActivity wearer = AppHost.next(wearers, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("204");
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Crust");
        ((Spinner) wearer.findViewById(R.id.cmbWearerFunction)).setSelection(1);
        ShadowLooper.idleMainLooper();
        wearer.findViewById(R.id.btnWearerAddProduct).performClick();
        SelectWearerInvSizesActivity select = AppHost.next(wearer, SelectWearerInvSizesActivity.class);
        ListView lines = select.findViewById(R.id.listSelectSizes);
        assertEquals(2, lines.getAdapter().getCount());
        pickSizes(select);
        shadowOf(select).clickMenuItem(R.id.action_selectsizes_save);
        ShadowLooper.idleMainLooper();
        WearerDTO added = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerNumber", 204L).get(0);
        assertEquals(300, (int) added.getTransaction().getType());
        assertEquals(2, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(added.getId()).size());
    }

    @Test
    public void j54MakeALikeCopiesTheInventory() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        shadowOf(inventory).clickMenuItem(R.id.action_make_a_like);
        WearerActivity wearer = AppHost.next(inventory, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("205");
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Dough");
        wearer.findViewById(R.id.btnWearerAddProduct).performClick();
        SelectWearerInvSizesActivity select = AppHost.next(wearer, SelectWearerInvSizesActivity.class);
        pickSizes(select);
        shadowOf(select).clickMenuItem(R.id.action_selectsizes_save);
        ShadowLooper.idleMainLooper();
        WearerDTO added = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerNumber", 205L).get(0);
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(added.getId()).size());
    }

    @Test
    public void j54WearerWithoutNumberOrTakenNumberIsRefused() throws Exception {
        WearersActivity wearers = wearers();
        shadowOf(wearers).clickMenuItem(R.id.action_add_wearer);
        WearerActivity wearer = AppHost.next(wearers, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Nobody");
        wearer.findViewById(R.id.btnWearerAddProduct).performClick();
        assertNull(shadowOf(wearer).getNextStartedActivity());
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("201");
        wearer.findViewById(R.id.btnWearerAddProduct).performClick();
        assertNull(shadowOf(wearer).getNextStartedActivity());
        assertEquals(wearer.getString(R.string.wearerNumberAlreadyInUse), ShadowToast.getTextOfLatestToast());
        assertTrue(transactions(300).isEmpty());
    }

    @Test
    public void j55ModifyWearerAndJ53CancelTheChange() throws Exception {
        WearersActivity wearers = wearers();
        WearerInventoryActivity inventory = inventory(wearers, 8101);
        shadowOf(inventory).clickMenuItem(R.id.action_modify_wearer);
        WearerActivity wearer = AppHost.next(inventory, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Mia Baker-Smith");
        shadowOf(wearer).clickMenuItem(R.id.action_wearerSave);
        assertEquals("Mia Baker-Smith", DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerId(8101)).getFullName());
        assertEquals(1, transactions(311).size());
        assertEquals(1, transactions(-311).size());
        ListView list = wearers.findViewById(R.id.listWearers);
        int row = 0;
        while (list.getAdapter().getItemId(row) != wearerId(8101)) row++;
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        dialog().findViewById(R.id.btnY).performClick();
        assertTrue(transactions(311).isEmpty());
    }

    @Test
    public void j56QuitWearerScanLater() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        shadowOf(inventory).clickMenuItem(R.id.action_quit_wearer);
        dialog().findViewById(R.id.btnReasonCodeReturnLater).performClick();
        ShadowLooper.idleMainLooper();
        List<TransactionDTO> quit = transactions(301);
        assertEquals(1, quit.size());
        assertEquals(8801L, quit.get(0).getReasonCodeDTO().getReasonCodeID());
    }

    @Test
    public void j56QuitRefusedWhileWorkOrdersAreInProgress() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8101);
        shadowOf(inventory).clickMenuItem(R.id.action_quit_wearer);
        assertEquals(inventory.getString(R.string.msgQuitWearerNotAllowedWhenWorkordersInProgress), ShadowToast.getTextOfLatestToast());
        assertTrue(transactions(301).isEmpty());
    }

    @Test
    public void j57TransferWearerToAnotherAccount() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        shadowOf(inventory).clickMenuItem(R.id.action_wearer_transfer);
        CreateMessageActivity message = AppHost.next(inventory, CreateMessageActivity.class);
        ((EditText) message.findViewById(R.id.editMessage)).setText("Ned moves to the Shelbyville shop");
        shadowOf(message).clickMenuItem(R.id.action_save);
        ShadowLooper.idleMainLooper();
        List<TransactionDTO> transfer = transactions(350);
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transfer.size());
    }

    @Test
    public void j58AddProductToWearer() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        inventory.findViewById(R.id.btnAddProduct).performClick();
        SelectProductActivity products = AppHost.next(inventory, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8302);
        SelectSizeActivity sizes = AppHost.next(products, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == 8401);
        AddWearerProductActivity add = AppHost.next(sizes, AddWearerProductActivity.class);
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("3");
        ((EditText) add.findViewById(R.id.editAddWearerProductChgWeek)).setText("1");
        shadowOf(add).clickMenuItem(R.id.action_saveWearerProduct);
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(302).size());
        assertEquals(2, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearerId(8102)).size());
    }

    @Test
    public void j59QuitProduct() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        shadowOf(garment).clickMenuItem(R.id.action_quit_wearer_product);
        dialog().findViewById(R.id.btnReasonCodeReturnLater).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(303).size());
    }

    @Test
    public void j60ExchangeSize() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        garment.findViewById(R.id.btnWearerProdSizeExchange).performClick();
        SelectSizeActivity sizes = AppHost.next(garment, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == 8403);
        ExchangeSizeActivity exchange = AppHost.next(sizes, ExchangeSizeActivity.class);
        shadowOf(exchange).clickMenuItem(R.id.action_save);
        dialog().findViewById(R.id.btnReasonCodeReturnLater).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(305).size());
    }

    @Test
    public void j60ExchangeStyle() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        garment.findViewById(R.id.btnWearerProdStyleExchange).performClick();
        SelectProductActivity products = AppHost.next(garment, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8303);
        dialog().findViewById(R.id.btnY).performClick();
        ExchangeStyleActivity exchange = AppHost.next(products, ExchangeStyleActivity.class);
        shadowOf(exchange).clickMenuItem(R.id.action_saveExchangeStyle);
        dialog().findViewById(R.id.btnReasonCodeReturnLater).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(304).size());
    }

    @Test
    public void j60ExchangeRefusedWhileWorkOrdersAreInProgress() throws Exception {
        ViewWearerProductActivity garment = garment(8201);
        garment.findViewById(R.id.btnWearerProdSizeExchange).performClick();
        assertNull(shadowOf(garment).getNextStartedActivity());
        assertEquals(garment.getString(R.string.msgExchangeNotAllowedDueToWorkOrders), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j61IncreaseMaximumKeepsChangesLinked() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        garment.findViewById(R.id.wearerProdbtnIncreaseDec).performClick();
        WearerIncreaseInventoryActivity increase = AppHost.next(garment, WearerIncreaseInventoryActivity.class);
        increase.findViewById(R.id.btnPlusChanges).performClick();
        assertEquals("3", ((EditText) increase.findViewById(R.id.editIncreaseInvChanges)).getText().toString());
        assertEquals("7", ((EditText) increase.findViewById(R.id.editIncreaseInvMax)).getText().toString());
        shadowOf(increase).clickMenuItem(R.id.action_save);
        dialog().findViewById(R.id.btnReasonCodeReturnLater).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(307).size());
    }

    @Test
    public void j62ReplaceCompleteInventoryLine() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        garment.findViewById(R.id.btnWearerProductReplaceCompleteInv).performClick();
        ReplaceWearerInventoryActivity replace = AppHost.next(garment, ReplaceWearerInventoryActivity.class);
        shadowOf(replace).clickMenuItem(R.id.action_saveReplace);
        dialog().findViewById(R.id.btnReasonCodeReturnLater).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(312).size());
    }

    @Test
    public void j63ReplaceLostGarment() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        garment.findViewById(R.id.btnReplaceLoss).performClick();
        android.app.Dialog loss = dialog();
        ((EditText) loss.findViewById(R.id.editLoss)).setText("1");
        loss.findViewById(R.id.btnLossOk).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, transactions(313).size());
    }

    @Test
    public void j64EditEmblemTemplate() throws Exception {
        ViewWearerProductActivity garment = garment(8201);
        shadowOf(garment).clickMenuItem(R.id.action_editEmblemTemplate);
        ShadowLooper.idleMainLooper();
        ((EditText) garment.findViewById(R.id.etWearerProdRemark)).setText("Left sleeve");
        shadowOf(garment).clickMenuItem(R.id.action_saveEmblemTemplate);
        ShadowLooper.idleMainLooper();
        assertEquals(1, transactions(314).size());
    }

    @Test
    public void j65WorkOrders() throws Exception {
        WearersActivity wearers = wearers();
        shadowOf(wearers).clickMenuItem(R.id.action_show_work_orders);
        SelectGarmentOrderActivity orders = AppHost.next(wearers, SelectGarmentOrderActivity.class);
        ListView list = orders.findViewById(R.id.listWorkOrders);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        AppHost.next(orders, ViewGarmentOrderActivity.class);
    }

    @Test
    public void j66Accountability() throws Exception {
        WearersActivity wearers = wearers();
        shadowOf(wearers).clickMenuItem(R.id.action_customer_accountability);
        CustomerAccountabilityActivity customer = AppHost.next(wearers, CustomerAccountabilityActivity.class);
        ListView list = customer.findViewById(R.id.listCustomerAccountabilityWearers);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        AppHost.next(customer, WearerAccountabilityActivity.class);
    }
}

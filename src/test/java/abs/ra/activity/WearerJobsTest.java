/*
 * Drives the wearer screens under Robolectric against a back-office server that is started before
 * each test and stopped after it. The private helpers chain the navigation: login on a device, the
 * stop actions grid, the wearers list, a wearer's inventory, then one garment or the add-product
 * flow. Each test performs one job on those screens. It then checks the outcome in the app's local
 * database, mostly by counting stored transactions of a given type, or by checking the latest
 * toast or whether a screen was started. Rows are found by adapter item id, not by position, so
 * list order does not affect which row is clicked.
 */
package abs.ra.activity;

import static abs.ra.AppHost.click;
import static abs.ra.AppHost.clickMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import backoffice.BackOfficeServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Wearers and their garments, jobs J53–J66 (wearers of Alpha Bakery, first stop of route 1, unless a test says otherwise). */
@RunWith(RobolectricTestRunner.class)
public class WearerJobsTest {

    /**
     * Assigned fresh in startServer and stopped in stopServer, so no server state carries over
     * between tests; the login inside wearers() relies on it already running.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // Must run before any navigation helper, because the login in wearers() goes through this
        // server.
        server = AppHost.startServer();
    }

    @After
    public void stopServer() {
        // Paired with startServer so each test leaves no running server behind.
        server.stop();
    }

    /** Login on the given device, route 1 started, the given stop arrived, grid button BTN_WEARERS: the wearers screen. */
    private WearersActivity wearers(String device, int stop) throws Exception {
        // Route index 0 and the stop argument are zero-based positions: wearers("PDA1", 2) opens
        // the third stop, which the J62 and J63 tests describe as stop 3.
        StopActionsActivity grid = AppHost.openStopActions(AppHost.loggedIn(server, true, device), 0, stop);
        // The wearers screen is reached only through the grid button, so the grid must have been
        // opened for an arrived stop first.
        AppHost.tapGridButton(grid, "BTN_WEARERS");
        return AppHost.next(grid, WearersActivity.class);
    }

    /** The wearers of Alpha Bakery (stop 1) on device PDA1. */
    private WearersActivity wearers() throws Exception {
        // Every test that needs no special device or stop goes through here, which keeps Alpha
        // Bakery as the default customer.
        return wearers("PDA1", 0);
    }

    private static List<TransactionDTO> transactions(int type) throws Exception {
        // Matches the "type" column exactly and returns every stored transaction of that type; an
        // empty list means none was recorded, which the refusal tests assert with isEmpty.
        return DatabaseHelper.getInstance().getTransactionDBManager().queryForEq("type", type);
    }

    /** The row of the list whose adapter item id matches, clicked; fails when absent. */
    private static void clickRow(ListView list, java.util.function.LongPredicate id) {
        // Scans each adapter position and compares its item id, so the click lands on the right
        // row whatever the sort or filter order; the first matching position wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.test(list.getAdapter().getItemId(i))) {
                // The click is sent at the found position, which is what the list's item click
                // listener receives.
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        // Failing loudly here keeps a missing seed row from passing silently as a click on
        // nothing.
        throw new AssertionError("row not found");
    }

    /** Answers the reason-code question with "return later" and expects one transaction of the given type. */
    private static void returnLaterRecordsOne(int type) throws Exception {
        // dialog() idles the main looper first, so the reason-code dialog opened by the preceding
        // save or menu click is shown before its button is looked up.
        click(dialog().findViewById(R.id.btnReasonCodeReturnLater));
        // Lets the work posted by the button run before the count is taken, or the new transaction
        // might not be stored yet.
        ShadowLooper.idleMainLooper();
        // Exactly one is required, not at least one; the latest toast text is the failure message,
        // so a refusal shows its reason instead of only a wrong count.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(type).size());
    }

    private static long wearerId(long wearerID) throws Exception {
        // Maps a server wearer id to the local row id that the wearers list uses as item id;
        // get(0) throws when the wearer was not downloaded. Example: wearerId(8101) yields Mia's
        // local id, which inventory() then matches in the list.
        return DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerID", wearerID).get(0).getId();
    }

    private static long inventoryId(long wearerInventoryID) throws Exception {
        // Same translation for an inventory line: wearerInventoryID 8202 becomes the local id that
        // the inventory list reports as item id.
        return DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForEq("wearerInventoryID", wearerInventoryID).get(0).getId();
    }

    /** The inventory screen of the downloaded wearer with the given server id. */
    private static WearerInventoryActivity inventory(WearersActivity wearers, long wearerID) throws Exception {
        // The list holds local ids, so the server id has to be translated before matching.
        long id = wearerId(wearerID);
        clickRow(wearers.findViewById(R.id.listWearers), i -> i == id);
        // The inventory screen is taken from what the wearers screen started, so the row click
        // must have opened it.
        return AppHost.next(wearers, WearerInventoryActivity.class);
    }

    /** The garment screen of the given inventory line of wearer Mia (8101). */
    private ViewWearerProductActivity garment(long wearerInventoryID) throws Exception {
        // Uses the default wearers screen, on PDA1 at the first stop, for wearer 8101.
        return garment(wearers(), 8101, wearerInventoryID);
    }

    /** The garment screen of the given inventory line of the given wearer. */
    private static ViewWearerProductActivity garment(WearersActivity wearers, long wearerID, long wearerInventoryID) throws Exception {
        WearerInventoryActivity inventory = inventory(wearers, wearerID);
        // Translated only after the inventory screen is open, but it relies only on the downloaded
        // data.
        long id = inventoryId(wearerInventoryID);
        // Clicking a line is what makes the inventory screen start the garment screen returned
        // below.
        clickRow(inventory.findViewById(R.id.listWearerInventory), i -> i == id);
        return AppHost.next(inventory, ViewWearerProductActivity.class);
    }

    /** The given product and size added to the given wearer with max 3 and 1 change a week, and saved; returns the add screen. */
    private static AddWearerProductActivity addProduct(WearersActivity wearers, long wearerID, long productID, long sizeID) throws Exception {
        // The steps run in the app's fixed order: inventory, Add, product, size, then the add
        // screen. Each next screen comes from the one before it.
        WearerInventoryActivity inventory = inventory(wearers, wearerID);
        click(inventory.findViewById(R.id.btnAddProduct));
        SelectProductActivity products = AppHost.next(inventory, SelectProductActivity.class);
        // Unlike wearers and inventory lines, products and sizes are matched against the ids
        // passed in as they are, with no local-id lookup.
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == productID);
        SelectSizeActivity sizes = AppHost.next(products, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == sizeID);
        AddWearerProductActivity add = AppHost.next(sizes, AddWearerProductActivity.class);
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("3");
        ((EditText) add.findViewById(R.id.editAddWearerProductChgWeek)).setText("1");
        clickMenu(add, R.id.action_saveWearerProduct);
        // The save's posted work must run before callers count transactions.
        ShadowLooper.idleMainLooper();
        // Returned so a caller can check what the add screen started after saving, as the
        // no-grades test does.
        return add;
    }

    private static android.app.Dialog dialog() {
        // Idling first lets dialogs posted by earlier clicks be created; otherwise the latest
        // dialog could be an older one.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** The select-sizes screen the given screen started, with its controller (Android pauses and resumes it). */
    private static ActivityController<SelectWearerInvSizesActivity> selectSizes(android.app.Activity from) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails here when the previous click started some other screen instead of the size
        // selection.
        assertEquals(SelectWearerInvSizesActivity.class.getName(), intent.getComponent().getClassName());
        // Built through a controller rather than AppHost.next because pickSizes has to pause and
        // resume this screen around each size choice.
        ActivityController<SelectWearerInvSizesActivity> controller = Robolectric.buildActivity(SelectWearerInvSizesActivity.class, intent).setup();
        // Lets the screen's setup work finish before its list is read.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Each line of the select-sizes screen tapped and given the first size offered; back on the list it shows the size. */
    private static void pickSizes(ActivityController<SelectWearerInvSizesActivity> controller) {
        SelectWearerInvSizesActivity select = controller.get();
        ListView lines = select.findViewById(R.id.listSelectSizes);
        // The adapter count is read on each pass, so every line present is visited once in
        // position order.
        for (int row = 0; row < lines.getAdapter().getCount(); row++) {
            // Tapping a line makes the select screen start the size picker that AppHost.next takes
            // below.
            shadowOf(lines).performItemClick(row);
            // The screen is paused while the picker is in front, as Android would do, so its
            // lifecycle matches the real app.
            controller.pause();
            SelectSizeActivity sizes = AppHost.next(select, SelectSizeActivity.class);
            // Position 0 is the first size offered for that line; no particular size id is chosen.
            shadowOf((ListView) sizes.findViewById(R.id.listSizesToPick)).performItemClick(0);
            // Resuming brings the select screen back to the front, after the size picker has been
            // used.
            controller.resume();
            // Runs the work the resume posted before the next line is tapped.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void j53BrowseAndSearchWearersAndTheirInventory() throws Exception {
        WearersActivity wearers = wearers();
        ListView list = wearers.findViewById(R.id.listWearers);
        // The first stop's seed data has two wearers.
        assertEquals(2, list.getAdapter().getCount());
        MenuItem search = ((Toolbar) wearers.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_seach);
        // The search field exists only inside the expanded action view, so it has to be expanded
        // before the lookup.
        search.expandActionView();
        EditText text = search.getActionView().findViewById(R.id.actvSearch);
        // "ned" narrows the list to one wearer; the count is awaited with waitFor instead of being
        // checked once after setText.
        text.setText("ned");
        AppHost.waitFor("the search", () -> list.getAdapter().getCount() == 1);
        // Clearing the text must bring back both wearers, not leave the last filter in place.
        text.setText("");
        AppHost.waitFor("the full list", () -> list.getAdapter().getCount() == 2);
        WearerInventoryActivity inventory = inventory(wearers, 8101);
        ListView lines = inventory.findViewById(R.id.listWearerInventory);
        // Wearer 8101 has two inventory lines, 8201 and 8202, both used by later tests.
        assertEquals(2, lines.getAdapter().getCount());
        long id = inventoryId(8201);
        clickRow(lines, i -> i == id);
        AppHost.next(inventory, ViewWearerProductActivity.class);
        // Opening the garment screen must leave the clicked line's local id as the application's
        // current wearer inventory id.
        assertEquals(id, RouteAssistantApp.getCurrentWearerInventoryID());
    }

    /** J53 [MERCHANDISEBUYOUTCHARGE, device PDA12]: Mia's trousers (not bought out) show their modification, group and modification rows. */
    @Test
    public void j53GarmentShowsItsModificationsUnderTheBuyoutModule() throws Exception {
        ViewWearerProductActivity garment = garment(wearers("PDA12", 0), 8101, 8202);
        assertEquals(2, ((android.view.ViewGroup) garment.findViewById(R.id.modificationGroupTable)).getChildCount());
    }

    @Test
    public void j54AddWearerWithAProduct() throws Exception {
        WearersActivity wearers = wearers();
        // A new wearer starts from the wearers screen's menu, not from the inventory screen.
        clickMenu(wearers, R.id.action_add_wearer);
        WearerActivity wearer = AppHost.next(wearers, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("203");
        ((EditText) wearer.findViewById(R.id.txtWearerFirstName)).setText("Olga");
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Flour");
        // Number, first and last name are set before Add Product, since the tests below show Add
        // Product refuses a missing or taken number.
        click(wearer.findViewById(R.id.btnWearerAddProduct));
        SelectProductActivity products = AppHost.next(wearer, SelectProductActivity.class);
        // Product 8303 and size 8403 are the apron in size 50 (see the J58 size test).
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8303);
        SelectSizeActivity sizes = AppHost.next(products, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == 8403);
        AddWearerProductActivity add = AppHost.next(sizes, AddWearerProductActivity.class);
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("3");
        ((EditText) add.findViewById(R.id.editAddWearerProductChgWeek)).setText("1");
        clickMenu(add, R.id.action_saveWearerProduct);
        ShadowLooper.idleMainLooper();
        // The new wearer is looked up by its number 203; get(0) fails if the save stored nothing.
        WearerDTO added = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerNumber", 203L).get(0);
        // The wearer's own transaction must be of type 300;
        // j54WearerWithoutNumberOrTakenNumberIsRefused checks that a refusal stores none of this
        // type.
        assertEquals(300, (int) added.getTransaction().getType());
        // Exactly one inventory line, the apron just chosen, is stored for the new wearer.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(added.getId()).size());
    }

    @Test
    public void j54AddWearerByFunction() throws Exception {
        WearersActivity wearers = wearers();
        clickMenu(wearers, R.id.action_add_wearer);
        WearerActivity wearer = AppHost.next(wearers, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("204");
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Crust");
        ((Spinner) wearer.findViewById(R.id.cmbWearerFunction)).setSelection(1);
        // Lets the spinner's selection handling run before Add Product is clicked.
        ShadowLooper.idleMainLooper();
        click(wearer.findViewById(R.id.btnWearerAddProduct));
        ActivityController<SelectWearerInvSizesActivity> select = selectSizes(wearer);
        ListView lines = select.get().findViewById(R.id.listSelectSizes);
        // The chosen function yields two lines, and each gets a size in pickSizes.
        assertEquals(2, lines.getAdapter().getCount());
        pickSizes(select);
        clickMenu(select.get(), R.id.action_selectsizes_save);
        ShadowLooper.idleMainLooper();
        WearerDTO added = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerNumber", 204L).get(0);
        assertEquals(300, (int) added.getTransaction().getType());
        // Both function lines become inventory lines of wearer 204.
        assertEquals(2, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(added.getId()).size());
    }

    @Test
    public void j54MakeALikeCopiesTheInventory() throws Exception {
        // Make-a-like starts from an existing wearer's inventory; wearer 8102 has one line.
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        clickMenu(inventory, R.id.action_make_a_like);
        WearerActivity wearer = AppHost.next(inventory, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("205");
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Dough");
        click(wearer.findViewById(R.id.btnWearerAddProduct));
        ActivityController<SelectWearerInvSizesActivity> select = selectSizes(wearer);
        pickSizes(select);
        clickMenu(select.get(), R.id.action_selectsizes_save);
        ShadowLooper.idleMainLooper();
        WearerDTO added = DatabaseHelper.getInstance().getWearerDBMgr().queryForEq("wearerNumber", 205L).get(0);
        // The copy has exactly as many lines as 8102's inventory: one.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(added.getId()).size());
    }

    @Test
    public void j54WearerWithoutNumberOrTakenNumberIsRefused() throws Exception {
        WearersActivity wearers = wearers();
        clickMenu(wearers, R.id.action_add_wearer);
        WearerActivity wearer = AppHost.next(wearers, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Nobody");
        click(wearer.findViewById(R.id.btnWearerAddProduct));
        // A null next intent means Add Product started no screen.
        assertNull(shadowOf(wearer).getNextStartedActivity());
        ((EditText) wearer.findViewById(R.id.txtWearerNr)).setText("201");
        click(wearer.findViewById(R.id.btnWearerAddProduct));
        assertNull(shadowOf(wearer).getNextStartedActivity());
        // The refusal is shown as the wearerNumberAlreadyInUse toast.
        assertEquals(wearer.getString(R.string.wearerNumberAlreadyInUse), ShadowToast.getTextOfLatestToast());
        // Neither refusal may have stored a wearer transaction of type 300.
        assertTrue(transactions(300).isEmpty());
    }

    @Test
    public void j55ModifyWearerAndJ53CancelTheChange() throws Exception {
        WearersActivity wearers = wearers();
        WearerInventoryActivity inventory = inventory(wearers, 8101);
        clickMenu(inventory, R.id.action_modify_wearer);
        WearerActivity wearer = AppHost.next(inventory, WearerActivity.class);
        ((EditText) wearer.findViewById(R.id.txtWearerLastName)).setText("Mia Baker-Smith");
        clickMenu(wearer, R.id.action_wearerSave);
        // The edited last name must show in the stored full name.
        assertEquals("Mia Baker-Smith", DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerId(8101)).getFullName());
        // Saving a modification stores one transaction of type 311 and one of type -311.
        assertEquals(1, transactions(311).size());
        assertEquals(1, transactions(-311).size());
        ListView list = wearers.findViewById(R.id.listWearers);
        int row = 0;
        while (list.getAdapter().getItemId(row) != wearerId(8101)) row++;
        // The long-click listener is called directly with the row position; the view is null and
        // the id 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
        // Yes in the confirmation dialog confirms the cancel.
        click(dialog().findViewById(R.id.btnY));
        // After the cancel no type 311 transaction is left.
        assertTrue(transactions(311).isEmpty());
    }

    @Test
    public void j56QuitWearerScanLater() throws Exception {
        // Wearer 8102 is the one with no work orders in progress, unlike 8101 in the next test.
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        clickMenu(inventory, R.id.action_quit_wearer);
        click(dialog().findViewById(R.id.btnReasonCodeReturnLater));
        ShadowLooper.idleMainLooper();
        List<TransactionDTO> quit = transactions(301);
        assertEquals(1, quit.size());
        // Return later stores the quit with reason code 8801.
        assertEquals(8801L, quit.get(0).getReasonCodeDTO().getReasonCodeID());
    }

    @Test
    public void j56QuitRefusedWhileWorkOrdersAreInProgress() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8101);
        clickMenu(inventory, R.id.action_quit_wearer);
        // Wearer 8101 has work orders in progress, so the quit is refused with this toast before
        // any reason is asked.
        assertEquals(inventory.getString(R.string.msgQuitWearerNotAllowedWhenWorkordersInProgress), ShadowToast.getTextOfLatestToast());
        assertTrue(transactions(301).isEmpty());
    }

    /** J57 [UNFCUSTOM, device PDA3]. */
    @Test
    public void j57TransferWearerToAnotherAccount() throws Exception {
        // Runs on device PDA3, where the transfer goes through a message screen.
        WearerInventoryActivity inventory = inventory(wearers("PDA3", 0), 8102);
        clickMenu(inventory, R.id.action_wearer_transfer);
        CreateMessageActivity message = AppHost.next(inventory, CreateMessageActivity.class);
        ((EditText) message.findViewById(R.id.editMessage)).setText("Ned moves to the Shelbyville shop");
        for (int id : new int[] {R.id.spinnerContactPerson, R.id.spinnerCategory}) {
            Spinner spinner = message.findViewById(id);
            // The last entry of each spinner is chosen, so the test does not depend on what the
            // spinners list first.
            spinner.setSelection(spinner.getAdapter().getCount() - 1);
        }
        click(message.findViewById(R.id.btnSelectFollowUpDate));
        // dialog() returns the date picker opened by the follow-up date button; the cast fails if
        // another dialog appeared.
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) dialog();
        java.time.LocalDate due = java.time.LocalDate.now().plusDays(7);
        // DatePickerDialog months are zero-based, so a due date in March is passed as month 2.
        picker.updateDate(due.getYear(), due.getMonthValue() - 1, due.getDayOfMonth());
        // The positive button applies the date to the message before saving.
        click(picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        clickMenu(message, R.id.action_save);
        List<TransactionDTO> transfer = transactions(350);
        // Saving the message stores exactly one type 350 transaction; the toast text explains a
        // failure.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transfer.size());
        // The transfer transaction refers to wearer 8102 by its local id.
        assertEquals(wearerId(8102), transfer.get(0).getWearerDto().getId());
    }

    @Test
    public void j58AddProductToWearer() throws Exception {
        addProduct(wearers(), 8102, 8302, 8401);
        // Adding a product stores one transaction of type 302.
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(302).size());
        // Wearer 8102 goes from one line to two, so the new line is stored next to the existing
        // one.
        assertEquals(2, DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearerId(8102)).size());
    }

    /** J58 [no grades, device PDA11]: the add screen still works and the product is saved with its transaction. */
    @Test
    public void j58AddProductWhenNoGradesAreDefined() throws Exception {
        // Device PDA11 has no grades defined; the same add flow must still save.
        AddWearerProductActivity add = addProduct(wearers("PDA11", 0), 8102, 8302, 8401);
        assertEquals(ShadowToast.getTextOfLatestToast(), 1, transactions(302).size());
        // After saving, the add screen must have started the wearer's inventory screen.
        AppHost.next(add, WearerInventoryActivity.class);
    }

    /** J58: without the changes-per-week setting, saving with only a max inventory marks changes per week as required and saves nothing. */
    @Test
    public void j58AddProductAsksForChangesPerWeek() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        click(inventory.findViewById(R.id.btnAddProduct));
        SelectProductActivity products = AppHost.next(inventory, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8302);
        SelectSizeActivity sizes = AppHost.next(products, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == 8401);
        AddWearerProductActivity add = AppHost.next(sizes, AddWearerProductActivity.class);
        ((EditText) add.findViewById(R.id.editAddWearerProductMaxInv)).setText("3");
        clickMenu(add, R.id.action_saveWearerProduct);
        // An error is set on the empty changes-per-week field, which marks it as required.
        assertTrue(((EditText) add.findViewById(R.id.editAddWearerProductChgWeek)).getError() != null);
        // No type 302 transaction is stored when the save is refused.
        assertEquals(0, transactions(302).size());
    }

    /** J58: the apron is offered in each of its sizes, 48, 50 and 52, beside the cap 830 in size 38403, whose ids run into the same digits. */
    @Test
    public void j58EachSizeOfTheProductIsOffered() throws Exception {
        WearerInventoryActivity inventory = inventory(wearers(), 8102);
        click(inventory.findViewById(R.id.btnAddProduct));
        SelectProductActivity products = AppHost.next(inventory, SelectProductActivity.class);
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8303);
        ListView sizes = AppHost.next(products, SelectSizeActivity.class).findViewById(R.id.listSizesToPick);
        // Product 8303 offers exactly three sizes.
        assertEquals(3, sizes.getAdapter().getCount());
        // Size 8403 must be one of the rows, found by its id.
        clickRow(sizes, i -> i == 8403);
    }

    @Test
    public void j59QuitProduct() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        // Quitting the garment opens the reason-code dialog answered in returnLaterRecordsOne.
        clickMenu(garment, R.id.action_quit_wearer_product);
        // A product quit is recorded as type 303.
        returnLaterRecordsOne(303);
    }

    @Test
    public void j60ExchangeSize() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        click(garment.findViewById(R.id.btnWearerProdSizeExchange));
        SelectSizeActivity sizes = AppHost.next(garment, SelectSizeActivity.class);
        clickRow(sizes.findViewById(R.id.listSizesToPick), i -> i == 8403);
        ExchangeSizeActivity exchange = AppHost.next(sizes, ExchangeSizeActivity.class);
        clickMenu(exchange, R.id.action_save);
        // A size exchange is recorded as type 305.
        returnLaterRecordsOne(305);
    }

    @Test
    public void j60ExchangeStyle() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        click(garment.findViewById(R.id.btnWearerProdStyleExchange));
        SelectProductActivity products = AppHost.next(garment, SelectProductActivity.class);
        // Product 8303 becomes the new style for the trousers line.
        clickRow(products.findViewById(R.id.listWearerProducts), i -> i == 8303);
        // Choosing another product asks for confirmation, and Yes continues to the exchange
        // screen.
        click(dialog().findViewById(R.id.btnY));
        // The exchange screen is started by the product list, not by the garment screen.
        ExchangeStyleActivity exchange = AppHost.next(products, ExchangeStyleActivity.class);
        clickMenu(exchange, R.id.action_saveExchangeStyle);
        // A style exchange is recorded as type 304.
        returnLaterRecordsOne(304);
    }

    @Test
    public void j60ExchangeRefusedWhileWorkOrdersAreInProgress() throws Exception {
        ViewWearerProductActivity garment = garment(8201);
        click(garment.findViewById(R.id.btnWearerProdSizeExchange));
        // The size picker is not started while work orders are in progress.
        assertNull(shadowOf(garment).getNextStartedActivity());
        assertEquals(garment.getString(R.string.msgExchangeNotAllowedDueToWorkOrders), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j61IncreaseMaximumKeepsChangesLinked() throws Exception {
        ViewWearerProductActivity garment = garment(8202);
        click(garment.findViewById(R.id.wearerProdbtnIncreaseDec));
        WearerIncreaseInventoryActivity increase = AppHost.next(garment, WearerIncreaseInventoryActivity.class);
        // A single tap on plus changes.
        click(increase.findViewById(R.id.btnPlusChanges));
        assertEquals("3", ((EditText) increase.findViewById(R.id.editIncreaseInvChanges)).getText().toString());
        // After that one tap, changes shows 3 and maximum 7, so the maximum moved along with the
        // changes.
        assertEquals("7", ((EditText) increase.findViewById(R.id.editIncreaseInvMax)).getText().toString());
        clickMenu(increase, R.id.action_save);
        // An increase is recorded as type 307.
        returnLaterRecordsOne(307);
    }

    /** J61 [no grades, device PDA11]: the increase screen opens and saves without a grade list. */
    @Test
    public void j61IncreaseWhenNoGradesAreDefined() throws Exception {
        ViewWearerProductActivity garment = garment(wearers("PDA11", 0), 8101, 8202);
        click(garment.findViewById(R.id.wearerProdbtnIncreaseDec));
        WearerIncreaseInventoryActivity increase = AppHost.next(garment, WearerIncreaseInventoryActivity.class);
        click(increase.findViewById(R.id.btnPlusChanges));
        clickMenu(increase, R.id.action_save);
        // Recorded as type 307 even without a grade list.
        returnLaterRecordsOne(307);
    }

    /** The shirt's customer product does not offer increase/decrease (the trousers' does), so its button stays disabled. */
    @Test
    public void j61IncreaseDecreaseOnlyWhereTheCustomerProductOffersIt() throws Exception {
        ViewWearerProductActivity garment = garment(8201);
        assertFalse(garment.findViewById(R.id.wearerProdbtnIncreaseDec).isEnabled());
    }

    /** J62 (UNFCUSTOM off): line 7712 of wearer 7702 at stop 3, which has unique garments. */
    @Test
    public void j62ReplaceCompleteInventoryLine() throws Exception {
        // Stop index 2 is the third stop on PDA1.
        ViewWearerProductActivity garment = garment(wearers("PDA1", 2), 7702, 7712);
        click(garment.findViewById(R.id.btnWearerProductReplaceCompleteInv));
        ReplaceWearerInventoryActivity replace = AppHost.next(garment, ReplaceWearerInventoryActivity.class);
        clickMenu(replace, R.id.action_saveReplace);
        // Replacing the complete line is recorded as type 312.
        returnLaterRecordsOne(312);
    }

    /** J63 [RAREPLACELOSSGARMENT=1]: at stop 3 (Charlie Hotel may charge loss, CL "Y") one garment of line 7711 replaced and charged 25.00. */
    @Test
    public void j63ReplaceLostGarment() throws Exception {
        ViewWearerProductActivity garment = garment(wearers("PDA1", 2), 7701, 7711);
        click(garment.findViewById(R.id.btnReplaceLoss));
        // dialog() returns the loss dialog opened by the replace-loss button.
        android.app.Dialog loss = dialog();
        ((EditText) loss.findViewById(R.id.editLoss)).setText("1");
        // The OK button reads chargeLossNow, which shows the loss will be charged at this stop.
        assertEquals(garment.getString(R.string.chargeLossNow), ((android.widget.Button) loss.findViewById(R.id.btnLossOk)).getText().toString());
        click(loss.findViewById(R.id.btnLossOk));
        ShadowLooper.idleMainLooper();
        // The type 313 replacement stores the one garment entered.
        assertEquals(1L, (long) transactions(313).get(0).getLong1());
        TransactionDTO charge = transactions(706).get(0);
        // A type 706 charge of 25.00 is stored alongside it.
        assertEquals(25.0, charge.getDouble1(), 0.001);
        // The charge's invoice line has line type 9.
        assertEquals(9, charge.getInvoiceLineDTO().getLineType());
        // After OK the garment screen has started the wearer's inventory screen.
        AppHost.next(garment, WearerInventoryActivity.class);
    }

    @Test
    public void j64EditEmblemTemplate() throws Exception {
        ViewWearerProductActivity garment = garment(8201);
        // The menu switches the garment screen into template editing; idling lets the remark field
        // become editable before text is typed.
        clickMenu(garment, R.id.action_editEmblemTemplate);
        ShadowLooper.idleMainLooper();
        ((EditText) garment.findViewById(R.id.etWearerProdRemark)).setText("Left sleeve");
        clickMenu(garment, R.id.action_saveEmblemTemplate);
        ShadowLooper.idleMainLooper();
        // Saving the template stores one type 314 transaction.
        assertEquals(1, transactions(314).size());
    }

    @Test
    public void j65WorkOrders() throws Exception {
        WearersActivity wearers = wearers();
        clickMenu(wearers, R.id.action_show_work_orders);
        SelectGarmentOrderActivity orders = AppHost.next(wearers, SelectGarmentOrderActivity.class);
        ListView list = orders.findViewById(R.id.listWorkOrders);
        // The stop has one work order.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Tapping it opens the garment order view.
        AppHost.next(orders, ViewGarmentOrderActivity.class);
    }

    @Test
    public void j66Accountability() throws Exception {
        WearersActivity wearers = wearers();
        clickMenu(wearers, R.id.action_customer_accountability);
        CustomerAccountabilityActivity customer = AppHost.next(wearers, CustomerAccountabilityActivity.class);
        ListView list = customer.findViewById(R.id.listCustomerAccountabilityWearers);
        // One wearer appears in the customer accountability list.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        // Tapping the wearer opens that wearer's accountability screen.
        AppHost.next(customer, WearerAccountabilityActivity.class);
    }
}

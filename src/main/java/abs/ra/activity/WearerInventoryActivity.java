/*
 * Shows one wearer's header data and inventory lines, lets the driver cancel a pending transaction
 * on a line by long-pressing it, and offers wearer-level menu actions such as add-a-like, modify,
 * quit, work orders, transfer and accountability. State is shared through RouteAssistantApp:
 * onCreate loads the stop, wearer and customer by their current IDs, and the long-press handler
 * stores the current wearer inventory ID and transaction type, which actionYes reads back later.
 * Quitting runs the menu checks, then refreshData, then a dialog, then onOkReasonCodeDialog, which
 * writes everything in one database transaction. Every refreshData reloads the wearer and
 * invalidates the menu, so onPrepareOptionsMenu recomputes which actions are enabled.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.InvoiceLineCreationProcess;
import abs.ra.activity.returntostock.ReturnItemsProcess;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.activity.weareraccountability.WearerAccountabilityActivity;
import abs.ra.activity.workordervisibility.SelectGarmentOrderActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.ContactPersonUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Implements two dialog callbacks: actionYes and actionNo answer the cancel-transaction question
 * raised by a long press, while onOkReasonCodeDialog and onNoReasonCodeDialog answer the
 * quit-wearer question raised from the menu.
 */
public class WearerInventoryActivity extends AppCompatActivity
        implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener, QuestionYesNoDialog.QuestionYesNoDialogListener {

    private static final String TAG = WearerInventoryActivity.class.getName();
    /**
     * Assigned in onStart and used as the context for CustomToast in the long-press handler, so it
     * is null until the first onStart has run.
     */
    protected Activity currentAct;

    /**
     * Replaced by a new adapter on every refreshData, so a position passed to getItemId always
     * refers to the most recently loaded list.
     */
    private WearerInventoriesAdapter wearerInventoriesAdapter;
    private ListView listView;

    private StopDTO currentStop;
    /**
     * Loaded only when the wearer's transaction has a non-null long11 and never cleared, so it
     * keeps an earlier value if a later refresh finds none.
     */
    private ConsumptionPointDTO consPoint;
    private WearerDTO currentWearer;
    private CustomerDTO currentCustomer;
    /**
     * isAddedWearer and hasWorkOrders are computed once in onCreate and not reloaded on resume;
     * onPrepareOptionsMenu uses them only to enable or disable the work-orders item.
     */
    private boolean isAddedWearer;
    private boolean hasWorkOrders;
    /**
     * hasShowWO, showAccountability and hasMerchandiseBuyoutCharge are set in refreshFieldValues,
     * from configuration and the module list.
     */
    private boolean hasShowWO;
    private boolean showAccountability;
    private boolean hasMerchandiseBuyoutCharge;
    /**
     * Becomes true once refreshData finds a line whose customer product is not MBYO, and it is
     * recomputed only while the merchandise buyout module flag is on.
     */
    private boolean existNonMBYO;
    /**
     * Holds the reason picked in the quit dialog, because the Callable inside
     * createQuitWearerTransaction() takes no arguments and reads this field instead.
     */
    private ReasonCodeDTO quitWearerReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every lookup uses RouteAssistantApp's current IDs, so the screen that starts this
        // activity has to set the current stop, wearer and customer first. Any exception, for
        // example a null wearer or customer at the getId calls, is only logged, and the activity
        // goes on with whatever fields were already set.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_wearer_inventory);
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
            isAddedWearer = DatabaseHelper.getInstance().getWearerDBMgr().isAddedWearer(currentWearer.getId());
            hasWorkOrders = DatabaseHelper.getInstance().getWorkOrderDBManager().hasWorkOrders(currentCustomer.getId(), currentWearer.getId());
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
    }

    @Override
    protected void onResume() {
        // Filling the fields before super.onResume means that each return from a child screen (add
        // product, modify wearer, view product) reloads the wearer, its inventory list and the
        // menu state.
        refreshFieldValues();
        super.onResume();
    }

    public void refreshFieldValues() {
        TextView customerNameHeader = findViewById(R.id.txtCustomerNameHeader);
        TextView accountNumHeader = findViewById(R.id.txtAccountNoHeader);
        LinearLayout wearerQuitDateLayout = findViewById(R.id.layoutWearerQuitDate);
        TextView wearerQuitDate = findViewById(R.id.txtWearerQuitDate);
        LinearLayout wearerConsPoint = findViewById(R.id.layoutWearerConsPointView);

        if (currentWearer != null) {
            // Function and department may come back null; populateTextViews then shows an empty
            // string for them.
            WearerFunctionDTO currentWearerFunction = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());
            DepartmentDTO currentDepartment = DatabaseHelper.getInstance().getDepartmentDBMgr().queryForId(currentWearer.getDepartmentID());

            // The consumption point ID sits in long11 of the wearer's own transaction, the same
            // field that actionAddProduct passes on as the current consumption point.
            if(currentWearer.getTransaction() != null && currentWearer.getTransaction().getLong11() != null) {
                consPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(currentWearer.getTransaction().getLong11().longValue());
            }

            // Goes through refreshData, which also reloads currentWearer from the database, so the
            // header below shows the reloaded wearer.
            initWearerInventoriesListView();

            if (currentCustomer != null && currentWearer != null) {
                customerNameHeader.setText(currentCustomer.getCustomerName());
                accountNumHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
                populateTextViews(wearerConsPoint, currentWearerFunction, currentDepartment);
                try {
                    // Boolean.valueOf gives true only for the text "true" in any letter case. A
                    // missing SHOWWO entry leaves hasShowWO unchanged, and an exception forces it
                    // to false.
                    ConfigurationDTO showWO = RouteAssistantApp.getConfigurationObject("SHOWWO");
                    if (showWO != null) {
                        this.hasShowWO = Boolean.valueOf(showWO.getPropertyValue());
                    }
                } catch (Exception ex) {
                    hasShowWO = false;
                    RaLog.e(TAG, ex);
                }
                showAccountability = RouteAssistantApp.hasModule("SHOWACCOUNTABILITY");
                hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
            }
            LinearLayout wearerGender = findViewById(R.id.layoutWearerGender);
            // The gender row appears only when HIDEGENDERFIELD is 0, the gender table has at least
            // one row and the wearer has a gender code. If any of these fails, the row is hidden.
            if ((RouteAssistantApp.getIntegerConfigurationValue("HIDEGENDERFIELD") == 0)
                    && !DatabaseHelper.getInstance().getGenderDBManager().queryForAll().isEmpty()
                    && currentWearer.getGender() != null) {
                wearerGender.setVisibility(View.VISIBLE);
                TextView genderSpinner = findViewById(R.id.txtWearerGender);
                genderSpinner.setText(DatabaseHelper.getInstance().getGenderDBManager().getGenderByCode(currentWearer.getGender()).getDescription());
            } else {
                wearerGender.setVisibility(View.GONE);
            }
            Button btnAddProduct = findViewById(R.id.btnAddProduct);
            // The quit-date row follows isInactiveWearer, so a wearer whose inactive date is today
            // already shows it.
            if (isInactiveWearer()) {
                wearerQuitDateLayout.setVisibility(View.VISIBLE);
                // Turns the stored inactive date into a LocalDate at the start of the day and
                // formats it with the device's date settings.
                wearerQuitDate.setText(ABSDateUtils
                        .formatDateUsingDeviceSettings(this,
                                ABSDateUtils.fromLongToLocalDate(currentWearer.getDateInactive()).atStartOfDay(), false));
            } else {
                wearerQuitDateLayout.setVisibility(View.GONE);
            }
            // Add Product is disabled when the wearer's own transaction is type 301 (the type
            // createQuitWearerTransaction writes) or 350, when the wearer is inactive, or when the
            // stop is in access mode 3.
            if (hasOneOfTransactions(301, 350) || isInactiveWearer() || isEndRouteViewMode()) {
                btnAddProduct.setEnabled(false);
            }
            // Set again on every refresh; the new listener replaces the previous one.
            btnAddProduct.setOnClickListener(v -> actionAddProduct());
        }
    }

    private void populateTextViews(LinearLayout wearerConsPoint, WearerFunctionDTO functionDTO, DepartmentDTO departmentDTO) {
        ((TextView) findViewById(R.id.txtWearerInventoryWearerNr)).setText(String.valueOf(currentWearer.getWearerNumber()));
        ((TextView) findViewById(R.id.txtWearerAdminNr)).setText(currentWearer.getAdminNumber());
        ((TextView) findViewById(R.id.txtWearerName)).setText(currentWearer.getFullName());
        ((TextView) findViewById(R.id.txtInventoryWearerEmblemName)).setText(currentWearer.getEmblemName());
        ((TextView) findViewById(R.id.txtWearerFunction)).setText(functionDTO != null ? functionDTO.getFunctionDescription() : "");
        ((TextView) findViewById(R.id.txtWearerDepartment)).setText(departmentDTO != null ? departmentDTO.getDepartmentDescription() : "");
        // The consumption point row is made visible only when the app shows consumption points and
        // consPoint has been loaded; otherwise its visibility stays as inflated.
        if (RouteAssistantApp.showWearerConsumptionPoint() && consPoint != null) {
            wearerConsPoint.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.txtWearerConsPoint)).setText(consPoint != null ? consPoint.getConsPointDescription() : "");
        }
        TextView txtBankLocker = findViewById(R.id.txtWearerBankLocker);
        String strBankLocker = "";
        // Both codes filled, e.g. bank "A" and locker "12", shows "A/12".
        if (currentWearer.getBankCode() != null && !"".equals(currentWearer.getBankCode()) &&
                currentWearer.getLockerCode() != null && !"".equals(currentWearer.getLockerCode())) {
            strBankLocker = currentWearer.getBankCode() + "/" + currentWearer.getLockerCode();
        } else if (!(currentWearer.getBankCode() != null && !"".equals(currentWearer.getBankCode()))) {
            strBankLocker = currentWearer.getLockerCode();
        } else if (currentWearer.getLockerCode() == null || "".equals(currentWearer.getLockerCode())) {
            strBankLocker = currentWearer.getBankCode();
        }
        txtBankLocker.setText(strBankLocker);
    }

    /**
     * Picks the transaction type that SelectProductActivity reads from RouteAssistantApp before it
     * starts.
     */
    private void actionAddProduct() {
        Intent newIntent = new Intent(this.getApplicationContext(), SelectProductActivity.class);
        // When the wearer's own transaction is type 300, the same type startAddWearer sets, the
        // product joins that transaction: type 300 is kept, the consumption point comes from its
        // long11, and its reason code ID goes along as an extra.
        if (currentWearer.getTransaction() != null && currentWearer.getTransaction().getType() == 300) {
            RouteAssistantApp.setCurrentTransactionType(300);
            if (RouteAssistantApp.showWearerConsumptionPoint()) {
                RouteAssistantApp.setCurrentConsumptionPointID(currentWearer.getTransaction().getLong11());
            }
            newIntent.putExtra("addProduct", true);
            if (currentWearer.getTransaction().getReasonCodeDTO() != null) {
                newIntent.putExtra("reasonCodeID", currentWearer.getTransaction().getReasonCodeDTO().getReasonCodeID());
            }
        } else {
            // Otherwise the product is added as type 302, the type the long-press handler labels
            // as an added product.
            RouteAssistantApp.setCurrentTransactionType(302);
        }
        startActivity(newIntent);
    }

    private boolean isEndRouteViewMode() {
        // Access mode 3 counts only outside off-cycle mode; currentStop has to be loaded, or this
        // throws.
        return !RouteAssistantApp.isOffCycleMode() && (currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS);
    }

    private boolean isViewOnlyAccessMode() {
        // Access mode 2 counts under the same off-cycle rule; it disables only the wearer transfer
        // item.
        return !RouteAssistantApp.isOffCycleMode() && (currentStop.getAccessMode() == StopDTO.MODE_VIEW_ONLY_ACCESS);
    }

    private boolean isInactiveWearer() {
        // Compares the stored inactive date with today's value from ABSDateUtils. For example, an
        // inactive date equal to today counts as inactive, while tomorrow's does not.
        return currentWearer.getDateInactive() <= ABSDateUtils.getLocalDateLong();
    }

    private void initWearerInventoriesListView() {
        refreshData();
        // A tap stores the line's ID globally and opens ViewWearerProductActivity, which reads
        // that ID instead of getting an extra.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent newIntent = new Intent(this.getApplicationContext(), ViewWearerProductActivity.class);
            RouteAssistantApp.setCurrentWearerInventoryID(wearerInventoriesAdapter.getItemId(position));
            startActivity(newIntent);
        });
        // A long press goes to wearerInventoryListViewListener to offer cancelling the line's
        // pending transaction.
        listView.setOnItemLongClickListener((parent, view, position, id) -> wearerInventoryListViewListener(parent, position));
    }

    /**
     * Returns true on every path, so the long press is always consumed and the plain item click
     * does not fire as well. The guards run in order: no transaction, access mode 3, off-cycle
     * wearer with RTS transactions, then status 2; each of the last three shows a toast.
     */
    private boolean wearerInventoryListViewListener(AdapterView<?> parent, int position) {
        // getChildCount covers only the rows on screen, so this clears the highlight of the
        // visible rows only.
        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
        // Stored globally because actionYes and the cancel helpers read the line ID from
        // RouteAssistantApp, not from a parameter.
        RouteAssistantApp.setCurrentWearerInventoryID(wearerInventoriesAdapter.getItemId(position));
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

        // A line without a pending transaction has nothing to cancel, so the long press ends
        // quietly.
        if (wearerInventoryDTO.getTransaction() == null) {
            return true;
        }

        if (isEndRouteViewMode()) {
            CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
            return true;
        }
        // In off-cycle mode, a wearer who already has RTS transactions is blocked before any
        // cancel question is asked.
        if (RouteAssistantApp.isOffCycleMode()) {
            if (DatabaseHelper.getInstance().getTransactionDBManager().existsRTSTransactions(currentWearer.getId())) {
                CustomToast.showLong(currentAct, getResources().getString(R.string.msgOffCycleWearer));
                return true;
            }
        }
        if (wearerInventoryDTO.getTransaction() != null) {
            if (wearerInventoryDTO.getTransaction().getStatus() == 2) {
                //There is a processed cancel transaction pending for upload
                CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionCancelUpload));
                return true;
            }
        }
        TransactionDTO transactionForLoad = wearerInventoryDTO.getTransaction();
        // The type has to be stored before the dialog opens: actionYes switches on it, and
        // actionNo sets it to -1.
        RouteAssistantApp.setCurrentTransactionType(transactionForLoad.getType());
        QuestionYesNoDialog questionTransactionDialog = new QuestionYesNoDialog();
        questionTransactionDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionTransactionDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        String title;
        String actionName;

        // Maps each cancellable transaction type to the label used in the question. For example,
        // type 306 uses the decrease-inventory label.
        switch (transactionForLoad.getType()) {
            case 302:
                actionName = getResources().getString(R.string.txtAddWearerInvAddProduct);
                break;
            case 303:
                actionName = getResources().getString(R.string.txtAddWearerInvQuitProduct);
                break;
            case 304:
                actionName = getResources().getString(R.string.txtAddWearerInvExchangeProduct);
                break;
            case 305:
                actionName = getResources().getString(R.string.txtAddWearerInvExchangeSize);
                break;
            case 306:
                actionName = getResources().getString(R.string.txtAddWearerInvDecreaseInv);
                break;
            case 307:
                actionName = getResources().getString(R.string.txtAddWearerInvIncreaseInv);
                break;
            case 312:
                actionName = getResources().getString(R.string.txtAddWearerInvReplaceWIL);
                break;
            case 313:
                actionName = getResources().getString(R.string.wearerProdBtnReplaceLoss);
                break;
            case 314:
                actionName = getResources().getString(R.string.titleModifyWearerInventory);
                break;
            // Any other type gets an empty label, so no dialog opens, yet the current transaction
            // type set above stays in place.
            default:
                actionName = "";
                break;
        }
        if (!"".equals(actionName)) {
            // Builds a question such as "<are-you-sure text> <action label>?", which is passed as
            // the dialog message.
            title = getResources().getString(R.string.msgAreyouSureCancelTransaction) + " " + actionName + "?";
            Bundle bundle = new Bundle();
            bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
            bundle.putString("PARAM_MESSAGE", title);
            questionTransactionDialog.setArguments(bundle);
            // The question text also serves as the fragment tag.
            questionTransactionDialog.show(getSupportFragmentManager(), title);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume, so currentAct is already set when the list and its long-press
        // handler are built.
        currentAct = this;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modifyWearer = menu.findItem(R.id.action_modify_wearer);
        // Modify is disabled while the wearer's transaction is 300, 301, 350 or 313, or when the
        // wearer is inactive or the stop is in access mode 3.
        if (hasOneOfTransactions(300, 301, 350, 313) || isInactiveWearer() || isEndRouteViewMode()) {
            modifyWearer.setEnabled(false);
            Drawable d = modifyWearer.getIcon();
            // mutate gives this icon its own drawable state, so lowering its alpha does not dim
            // other users of the same resource.
            d.mutate();
            // An alpha of 95 out of 255 leaves the icon at about 37 percent opacity.
            d.setAlpha(95);
            modifyWearer.setIcon(d);
        } else {
            modifyWearer.setEnabled(true);
        }

        MenuItem quitWearer = menu.findItem(R.id.action_quit_wearer);
        // The quit set differs from the modify set: it includes 311, the type the modify action
        // stores, but not 313.
        if (hasOneOfTransactions(300, 301, 311, 350) || isInactiveWearer() || isEndRouteViewMode()) {
            quitWearer.setEnabled(false);
            Drawable d = quitWearer.getIcon();
            d.mutate();
            d.setAlpha(95);
            quitWearer.setIcon(d);
        } else {
            quitWearer.setEnabled(true);
        }
        MaaTemplateUtils.applyTemplate(quitWearer, "action_quit_wearer");

        MenuItem addWearer = menu.findItem(R.id.action_make_a_like);
        // Add-a-like is disabled only in access mode 3; outside it, the item keeps its inflated
        // state.
        if (isEndRouteViewMode()) {
            addWearer.setEnabled(false);
            Drawable d = addWearer.getIcon();
            d.mutate();
            d.setAlpha(95);
            addWearer.setIcon(d);
        }
        MaaTemplateUtils.applyTemplate(addWearer, "action_make_a_like");

        MenuItem showWO = menu.findItem(R.id.action_show_work_orders);
        // Visibility follows the SHOWWO configuration. Enablement depends only on the two flags
        // read once in onCreate.
        showWO.setVisible(hasShowWO);
        if (isAddedWearer || !hasWorkOrders) {
            showWO.setEnabled(false);
            Drawable d = showWO.getIcon();
            d.mutate();
            // An alpha of 70 out of 255 dims the icon to roughly 27 percent opacity.
            d.setAlpha(70);
            showWO.setIcon(d);
        }

        MenuItem wiAccountability = menu.findItem(R.id.action_wi_route_accountability);
        // Visibility follows the SHOWACCOUNTABILITY module. The item is disabled in off-cycle
        // mode, or when existsWearerAccountability(null, true, false) returns false.
        wiAccountability.setVisible(showAccountability);
        if (RouteAssistantApp.isOffCycleMode() || !DatabaseHelper.getInstance().getWearerAccountabilityDBManager().existsWearerAccountability(null, true, false)) {
            wiAccountability.setEnabled(false);
            Drawable d = wiAccountability.getIcon();
            d.mutate();
            d.setAlpha(70);
            wiAccountability.setIcon(d);
        }
        MenuItem wearerTransfer = menu.findItem(R.id.action_wearer_transfer);
        String version = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getAbssoluteVersion();
        // Shown only with the UNFCUSTOM module and a stored server version that is non-null and
        // reduces to at least 90401 through getAbssoluteServerVersionNoReleaseOrPatch; a null
        // version hides it.
        wearerTransfer.setVisible(RouteAssistantApp.hasModule("UNFCUSTOM") && version != null && Utils.getAbssoluteServerVersionNoReleaseOrPatch(version) >= 90401);
        // Disabled when the wearer already has the specific transfer transactions, or when the
        // stop is in access mode 2.
        if (DatabaseHelper.getInstance().getTransactionDBManager().existsSpecificWearerTransferTransactionsForActiveWearer(currentWearer.getId())
                || isViewOnlyAccessMode()) {
            wearerTransfer.setEnabled(false);
            Drawable d = wearerTransfer.getIcon();
            d.mutate();
            d.setAlpha(70);
            wearerTransfer.setIcon(d);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_wearer_inventory_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void refreshData() {
        // Reloads every inventory line for the current wearer ID, then hands them to the list
        // overload.
        refreshData(DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(RouteAssistantApp.getCurrentWearerID()));
    }

    /**
     * The quit flow passes in the same list it has just checked, so existNonMBYO is computed on
     * exactly that data.
     */
    private void refreshData(List<WearerInventoryDTO> wearerInventoryDTOList) {
        // Reloading the wearer makes its transaction reflect changes saved by other screens or by
        // the cancel helpers.
        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        if (hasMerchandiseBuyoutCharge) {
            // The loop stops at the first non-MBYO line. For example, with lines A (MBYO), B (not
            // MBYO) and C, it ends at B with true, and with all lines MBYO it ends false. With an
            // empty list the loop does not run and existNonMBYO keeps its earlier value.
            for (WearerInventoryDTO wi : wearerInventoryDTOList) {
                existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(wi.getCustomerID(), wi.getProductDTO().getId());
                if (existNonMBYO) {
                    break;
                }
            }
        }
        // A new adapter and a new setAdapter call on every refresh make the list show the new rows
        // even without the notify below.
        wearerInventoriesAdapter = new WearerInventoriesAdapter(getApplicationContext(), this, wearerInventoryDTOList);
        listView = findViewById(R.id.listWearerInventory);
        listView.setAdapter(wearerInventoriesAdapter);
        wearerInventoriesAdapter.wearerInventoriesList = wearerInventoryDTOList;

        // runOnUiThread runs at once on the UI thread and otherwise posts the update to it.
        runOnUiThread(() -> wearerInventoriesAdapter.notifyDataSetChanged());
        // Triggers onPrepareOptionsMenu, so menu enablement follows the reloaded wearer
        // transaction.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_make_a_like:
                // When the customer must use lockers and has none free, add-a-like is refused with
                // a toast.
                if (currentCustomer.isUseLockerObligated() && (!DatabaseHelper.getInstance().getLockerDBMgr().hasCustomerAnyFreeLockers(currentCustomer.getId()))) {
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgNoAvailableLockers));
                    return true;
                }
                startAddWearer();
                return true;
            case R.id.action_modify_wearer:
                Intent newIntent = new Intent(this.getApplicationContext(), WearerActivity.class);
                // Type 311 and add-a-like mode false tell WearerActivity to edit this wearer
                // rather than create a copy.
                RouteAssistantApp.setCurrentTransactionType(311);
                RouteAssistantApp.setAddALikeMode(false);
                startActivity(newIntent);
                return true;
            case R.id.action_quit_wearer:
                // Loads a fresh list, so the loss check, the MBYO check and the quit dialog all
                // work on the same current rows.
                List<WearerInventoryDTO> wearerInventoryList = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                        .getAllWearerInventoriesForWearer(RouteAssistantApp.getCurrentWearerID());
                // A single line with loss status 3 blocks the quit; isWearerInventoryLossCharged
                // has already shown the toast.
                if (isWearerInventoryLossCharged(wearerInventoryList)) {
                    return true;
                }
                // The outstanding work order check is skipped entirely with the AUSCUSTOM module;
                // the three -1L arguments are passed to hasOutstandingWorkOrders as they stand.
                if (!RouteAssistantApp.hasModule("AUSCUSTOM") &&
                        DatabaseHelper.getInstance().getWorkOrderLineDBManager().hasOutstandingWorkOrders(RouteAssistantApp.getCurrentWearerID(), -1L, -1L, -1L)) {
                    // With QUITWEARERINVWITHWOINPROG set to 1 the driver is only warned and the
                    // quit goes on. Any other value blocks it and returns false.
                    if (RouteAssistantApp.getIntegerConfigurationValue("QUITWEARERINVWITHWOINPROG") == 1) {
                        CustomToast.showLong(getApplicationContext(), getString(R.string.msgQuitWearerOrProductInfoWhenWorkordersInProgress));
                    } else {
                        CustomToast.showLong(getApplicationContext(), getString(R.string.msgQuitWearerNotAllowedWhenWorkordersInProgress));
                        return false;
                    }
                }
                refreshData(wearerInventoryList);
                // Type 301 matches the type createQuitWearerTransaction writes, and it is set
                // before either dialog opens.
                RouteAssistantApp.setCurrentTransactionType(301);
                RouteAssistantApp.setAddALikeMode(false);
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The buyout-charge dialog is chosen only when the module is on and no non-MBYO
                // line was found, that is, every line is MBYO.
                if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
                    return showMerchandiseBuyoutChargeDialog(fragmentManager);
                } else {
                    return showQuestionReasonCodeDialog(fragmentManager);
                }
            case R.id.action_show_work_orders:
                Intent setMeasure = new Intent(this.getApplicationContext(), SelectGarmentOrderActivity.class);
                // The extra tells SelectGarmentOrderActivity that it was opened from this wearer
                // screen.
                setMeasure.putExtra("isCalledFromViewWearerActivity", true);
                startActivity(setMeasure);
                return true;
            case R.id.action_wearer_transfer:
                // A transfer message needs at least one contact person for the customer; otherwise
                // an explanatory message is shown instead.
                if (!DatabaseHelper.getInstance().getContactPersonDbMgr().getContactPersonsForCurrentCustomer(currentCustomer.getId()).isEmpty()) {
                    Intent intCreateMessage = new Intent(this.getApplicationContext(), CreateMessageActivity.class);
                    intCreateMessage.putExtra("mode", "wearerTransfer");
                    startActivity(intCreateMessage);
                } else {
                    ContactPersonUtils.showMessageNoContactPersonsDefined(getSupportFragmentManager());
                }
                return true;
            case R.id.action_wi_route_accountability:
                startActivity(new Intent(this.getApplicationContext(), WearerAccountabilityActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns on the first line with loss status 3; an empty list gives false.
     */
    private boolean isThereAWearerInventoryWithLossStatusCharged(List<WearerInventoryDTO> wearerInventoryDTOList) {
        for (WearerInventoryDTO wearerInventoryDTO : wearerInventoryDTOList) {
            if (wearerInventoryDTO.getLossStatus() == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the scan above with its toast, so callers only need to return when it gives true.
     */
    private boolean isWearerInventoryLossCharged(List<WearerInventoryDTO> wearerInventoryDTOList) {
        if (isThereAWearerInventoryWithLossStatusCharged(wearerInventoryDTOList)) {
            CustomToast.showLong(getApplicationContext(), getString(R.string.msgLossChargeNotAllowedDueToPayment));
            return true;
        }
        return false;
    }


    /**
     * Type 300 plus add-a-like mode true, together with this wearer's local ID as
     * originalWearerID, tells WearerActivity to create a new wearer from this one.
     */
    private void startAddWearer() {
        Intent newIntent = new Intent(this.getApplicationContext(), WearerActivity.class);
        RouteAssistantApp.setCurrentTransactionType(300);
        RouteAssistantApp.setAddALikeMode(true);
        newIntent.putExtra("originalWearerID", currentWearer.getId());
        startActivity(newIntent);
    }

    /**
     * Always returns true, so the menu selection counts as handled. The dialog's answer is not
     * handled in this class.
     */
    private boolean showMerchandiseBuyoutChargeDialog(FragmentManager fragmentManager) {
        MerchandiseBuyoutChargeDialog questionTransactionDialog = new MerchandiseBuyoutChargeDialog();
        String title = getResources().getString(R.string.questionQuitWearer) + " " + currentWearer.getFullName() + "?";
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        bundle.putString("PARAM_MESSAGE", title);
        questionTransactionDialog.setArguments(bundle);
        questionTransactionDialog.show(fragmentManager, getResources().getString(R.string.quitWearer) + "?");
        return true;
    }

    /**
     * The scan-now choice is hidden in off-cycle mode. The answer comes back through
     * onOkReasonCodeDialog or onNoReasonCodeDialog, and the method always returns true.
     */
    private boolean showQuestionReasonCodeDialog(FragmentManager fragmentManager) {
        QuestionReasonCodeDialog questionTransactionDialog = new QuestionReasonCodeDialog();
        questionTransactionDialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
        questionTransactionDialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        questionTransactionDialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        questionTransactionDialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());
        String title = getResources().getString(R.string.questionQuitWearer) + " " + currentWearer.getFullName() + "?";
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        bundle.putString("PARAM_MESSAGE", title);
        questionTransactionDialog.setArguments(bundle);
        questionTransactionDialog.show(fragmentManager, getResources().getString(R.string.quitWearer) + "?");
        return true;
    }

    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean hasToScanReturnedItems) {
        // Has to be stored before createQuitWearerTransaction(), because its Callable reads the
        // reason from this field.
        this.quitWearerReason = reasonCode;
        createQuitWearerTransaction();

        // Scanning now switches the global type to 804 before ScanReturnedItemsActivity starts, so
        // that screen does not see 301.
        if (hasToScanReturnedItems) {
            RouteAssistantApp.setCurrentTransactionType(804);
            Intent newIntent = new Intent(this.getApplicationContext(), ScanReturnedItemsActivity.class);
            newIntent.putExtra("backToSelectWearerActivity", true);
            newIntent.putExtra("scanReturnedItems", true);
            // Passes the wearer's WearerID, not its local getId, for smart barcode matching.
            newIntent.putExtra("wearerForSmartBarcode", currentWearer.getWearerID());
            startActivity(newIntent);
        }
        // Finishes on both paths, including after a failed database transaction, since
        // createQuitWearerTransaction() only logs its errors.
        finish();
    }

    /**
     * Uses ORMLite's callInTransaction, so any exception rolls back all three steps together. The
     * order matters: pending line transactions are cleared first, so lines added as type 302 are
     * deleted before quit transactions are created, and damaged items are processed only after
     * each line carries its quit transaction.
     */
    private void createQuitWearerTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            deleteAllWearerInventoryTransactions();
                            createQuitTransaction(quitWearerReason);
                            processAllDamagedItemsAsReturned();
                            return null;
                        }
                    });
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
    }

    private void processAllDamagedItemsAsReturned() {
        // Reloads the lines after the quit updates, so WearerUtils receives the lines as they
        // stand after the quit.
        List<WearerInventoryDTO> wiList = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(RouteAssistantApp.getCurrentWearerID());
        // A null or empty list means nothing to process, and the method returns.
        if (wiList == null || wiList.isEmpty()) {
            return;
        }

        for (WearerInventoryDTO wearerInventoryDTO : wiList) {
            WearerUtils.processDamagedItemsAsReturned(wearerInventoryDTO);
        }
    }

    /**
     * Writes one type 301 transaction per inventory line, or a single one for the wearer when
     * there are no lines, and links the wearer to one of them.
     */
    public final void createQuitTransaction(ReasonCodeDTO reasonCodeDTO) {

        List<WearerInventoryDTO> wiList = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(RouteAssistantApp.getCurrentWearerID());
        // With no lines, a header-only quit transaction is saved and attached directly to the
        // wearer.
        if (wiList == null || wiList.isEmpty()) {
            TransactionDTO quitWearerTransaction = createQuitWearerTransaction(reasonCodeDTO);
            DatabaseHelper.getInstance().getTransactionDBManager().create(quitWearerTransaction);
            currentWearer.setTransaction(quitWearerTransaction);
            DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
        } else {

            if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
                // Duplicate WearerInventoryIDs are removed before all matching garment IDs are
                // flagged "Y" in one call.
                List<Long> wiIDs = wiList.stream().map(WearerInventoryDTO::getWearerInventoryID).distinct().collect(Collectors.toList());
                DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(wiIDs, "Y");
            }
            // Makes only the first line's transaction become the wearer's own. For example, three
            // lines create three transactions, and the wearer points at the first.
            boolean keepWearerTransFor1stWIOnly = false;
            for (WearerInventoryDTO wearerInventoryDTO : wiList) {
                if (currentWearer != null && wearerInventoryDTO != null) {
                    // Builds a new transaction for each line. Each call also runs the
                    // smart-barcode replace cancel check inside createQuitWearerTransaction.
                    TransactionDTO quitWearerTransaction = createQuitWearerTransaction(reasonCodeDTO);
                    boolean isMBYOMerch = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(wearerInventoryDTO.getCustomerID(),
                            wearerInventoryDTO.getProductDTO().getId());
                    // Runs before the loss status and quantity changes below, so long9 and long10
                    // record the line's values from before this quit.
                    fillQuitTransaction(wearerInventoryDTO, quitWearerTransaction, isMBYOMerch);

                    DatabaseHelper.getInstance().getTransactionDBManager().create(quitWearerTransaction);
                    wearerInventoryDTO.setTransaction(quitWearerTransaction);
                    // With the buyout module on, an MBYO line gets loss status 0 and nothing to
                    // return.
                    if (hasMerchandiseBuyoutCharge && isMBYOMerch) {
                        wearerInventoryDTO.setLossStatus(0);
                        wearerInventoryDTO.setQtyToBeReturned(0);
                    } else {
                        // Otherwise loss statuses 2 and 3 are kept and any other becomes 1, and
                        // the whole circulating inventory is due back. For example, circInv 4 with
                        // status 0 becomes status 1 with qtyToBeReturned 4.
                        if (wearerInventoryDTO.getLossStatus() != 2 && wearerInventoryDTO.getLossStatus() != 3) {
                            wearerInventoryDTO.setLossStatus(1);
                        }
                        wearerInventoryDTO.setQtyToBeReturned(wearerInventoryDTO.getCircInv());
                    }
                    // The line's inactive date takes the quit transaction's longDate2, so every
                    // line shares the wearer's quit date.
                    wearerInventoryDTO.setDateInactive(quitWearerTransaction.getLongDate2());
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);
                    if (!keepWearerTransFor1stWIOnly) {
                        keepWearerTransFor1stWIOnly = true;
                        currentWearer.setTransaction(quitWearerTransaction);
                        DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
                    }
                }
            }
        }
    }

    /**
     * Copies the line into the transaction fields: long1 max inventory, long2 changes per week,
     * long3 product ID, long4 size ID, long5 finishing method ID, long9 quantity, long10 loss
     * status and long11 now-billed. For an MBYO product with the buyout module on, the last three
     * are written as 0.
     */
    private void fillQuitTransaction(WearerInventoryDTO wearerInventoryDTO, TransactionDTO quitWearerTransaction, boolean isMBYOMerch) {
        quitWearerTransaction.setWearerInvDto(wearerInventoryDTO);
        quitWearerTransaction.setWearerInvID(wearerInventoryDTO.getWearerInventoryID());
        quitWearerTransaction.setLong1((long) wearerInventoryDTO.getMaxInv());
        quitWearerTransaction.setLong2((long) wearerInventoryDTO.getChangesPerWeek());
        quitWearerTransaction.setLong3(wearerInventoryDTO.getProductDTO().getId());
        quitWearerTransaction.setLong4(wearerInventoryDTO.getSizeDTO().getId());
        quitWearerTransaction.setLong5(wearerInventoryDTO.getFinishingMethodDTO().getID());
        long qty = (hasMerchandiseBuyoutCharge && isMBYOMerch) ? 0L : wearerInventoryDTO.getQtyToBeReturned();
        quitWearerTransaction.setLong9(qty);
        long lossStatus = (hasMerchandiseBuyoutCharge && isMBYOMerch) ? 0L : wearerInventoryDTO.getLossStatus();
        quitWearerTransaction.setLong10(lossStatus);
        long nowBilled = (hasMerchandiseBuyoutCharge && isMBYOMerch) ? 0L : wearerInventoryDTO.getNowBilled();
        quitWearerTransaction.setLong11(nowBilled);
    }

    /**
     * Builds the transaction but does not save it; the caller creates it in the database. It also
     * needs the current route, stop (outside off-cycle mode), customer and wearer to be loaded.
     */
    public TransactionDTO createQuitWearerTransaction(ReasonCodeDTO reasonCodeDTO) {
        TransactionDTO resultTransaction = new TransactionDTO();

        /* HEADER relevant Data */
        RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        resultTransaction.setRouteDto(routeDTO);
        // The route and stop IDs stored are their original IDs, while the DTO references keep the
        // local objects.
        resultTransaction.setRouteID(routeDTO.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            resultTransaction.setStopDto(currentStop);
            resultTransaction.setStopID(currentStop.getOriginalID());
        }
        resultTransaction.setCustomerID(currentCustomer.getId());

        resultTransaction.setType(301);
        // Status 1 in off-cycle mode and 0 otherwise, and the stop is left unset in off-cycle
        // mode.
        resultTransaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        resultTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        resultTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        resultTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

        resultTransaction.setWearerDto(currentWearer);
        resultTransaction.setWearerID(currentWearer.getWearerID());
        // Uses the earlier of the route's driving date and today. For example, a driving date of
        // tomorrow gives today, and one of yesterday gives yesterday.
        resultTransaction.setLongDate2(routeDTO.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : routeDTO.getDrivingDate());

        resultTransaction.setReasonCodeDTO(reasonCodeDTO);
        // With smart barcodes, an existing garment replace transaction for this wearer leads to
        // cancelling the wearer's type 801 transactions. This runs on every call, once per
        // inventory line.
        if (RouteAssistantApp.hasModule("SMARTBARCODES") && DatabaseHelper.getInstance().getTransactionDBManager()
                .existsGarmentReplaceTransactionForQuitedWearer(currentWearer.getWearerID())) {
            DatabaseHelper.getInstance().getTransactionDBManager().cancelTransactionForWearerIDAndTransactionType(currentWearer.getWearerID(), 801L);
        }
        return resultTransaction;
    }

    @Override
    public void actionYes() {
        // Both values come from the long-press handler. If the dialog was never shown through it,
        // they are whatever was stored last.
        int transType = RouteAssistantApp.getCurrentTransactionType();
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance(). getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        WearerInventoryDTO wi = null;
        boolean isTransMBYO = false;

        // For a style or size exchange on a line with WearerInventoryID below 1, the partner line
        // sharing the same transaction ID is looked up with flag true.
        if (wearerInventoryDTO.getWearerInventoryID() < 1 && (transType == 304 || transType == 305)) {
            wi = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(wearerInventoryDTO.getTransaction().getId(), true);
        }
        // A type 314 transaction whose long1 is -1, on the partner when found and otherwise on the
        // selected line, marks the line as MBYO for the re-link steps below.
        TransactionDTO transModifyWearerInvOnly = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForWearerInventoryByType(wi != null ? wi : wearerInventoryDTO, 314);
        if (transModifyWearerInvOnly != null && transModifyWearerInvOnly.getLong1() == -1L) {
            isTransMBYO = true;
        }
        switch (transType) {
            case 302:
                // Removes the line row itself by its local ID.
                DatabaseHelper.getInstance().getWearerInventoryDBMgr().deleteById(Long.valueOf(RouteAssistantApp.getCurrentWearerInventoryID()));
                break;
            case 303:
                // The emblem template is looked up before the cancel runs, and the line is re-read
                // afterwards before its type 314 transaction is linked again.
                if (!noGarmentsBilledForLossTransactionExists()) {
                    break;
                }
                EmblemTemplateDTO emblemTemplateDTO = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), wearerInventoryDTO.getId());
                actionQuitWearerInventoryTransaction();
                if (emblemTemplateDTO != null || isTransMBYO) {
                    updateWearerInventoryTransaction(DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID()));
                }
                // With smart barcodes, the line's garment IDs are flagged "N" by its local ID.
                updateGarmentIDDtoToBeReturned(wearerInventoryDTO.getId());
                break;
            case 304:
            case 305:
                // Exchanges are cancelled only when no returned item is billed as charged. The
                // template is looked up for the partner line when one was found.
                if (noGarmentsBilledForLossTransactionExists()) {
                    EmblemTemplateDTO emblemTemplate = DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                            .getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(),
                                    wi != null ? wi.getId() : wearerInventoryDTO.getId());
                    cancelStyleOrSizeExchangeTrans();
                    updateWITransAfterCancelStyleOrSizeExchange(wearerInventoryDTO, wi, emblemTemplate, isTransMBYO);
                    // The garment flag uses the WearerInventoryID of the partner when present, not
                    // the local ID as in the other cases.
                    updateGarmentIDDtoToBeReturned((wi != null ? wi.getWearerInventoryID() : wearerInventoryDTO.getWearerInventoryID()));
                }
                break;
            case 306:
            case 307:
                if (!noGarmentsBilledForLossTransactionExists()) {
                    break;
                }
                actionIncreaseDecreaseWearerInventory();
                // Only a decrease (306) flags garments "N"; an increase (307) does not.
                if (transType == 306) {
                    updateGarmentIDDtoToBeReturned(wearerInventoryDTO.getId());
                }
                break;
            case 312:
                actionCancelReplaceTransaction();
                break;
            case 313:
                actionCancelLossReplaceTransaction();
                break;
            case 314:
                // Cancels the modify-inventory transaction for the selected line's local ID.
                DatabaseHelper.getInstance().getTransactionDBManager().cancelModifyWearerInventoryTrans(RouteAssistantApp.getCurrentWearerInventoryID(), false);
                break;
        }
        // Runs after every case, even when a helper has already refreshed or a billing guard
        // stopped the cancel.
        refreshData();
    }

    /**
     * The line itself is re-linked when its WearerInventoryID is above 1, for example 5. Otherwise
     * the partner wi is used, for example when the line's ID is 0 and wi's is 5. Both need an
     * emblem template or the MBYO mark.
     */
    private void updateWITransAfterCancelStyleOrSizeExchange(WearerInventoryDTO wearerInventoryDTO, WearerInventoryDTO wi, EmblemTemplateDTO emblemTemplateDTO, boolean isTransMBYO) {
        if ((emblemTemplateDTO != null || isTransMBYO) && wearerInventoryDTO.getWearerInventoryID() > 1) {
            updateWearerInventoryTransaction(wearerInventoryDTO);
        } else if ((emblemTemplateDTO != null || isTransMBYO) && wi != null && wi.getWearerInventoryID() > 1) {
            updateWearerInventoryTransaction(wi);
        }
    }

    /**
     * This helper and the three below only cancel and refresh when
     * noGarmentsBilledForLossTransactionExists allows it; otherwise its toast is the only effect.
     */
    private void actionQuitWearerInventoryTransaction() {
        if (noGarmentsBilledForLossTransactionExists()) {
            cancelQuitWearerInventoryTrans();
            refreshData();
        }
    }

    private void actionCancelReplaceTransaction() {
        if (noGarmentsBilledForLossTransactionExists()) {
            cancelReplaceTransaction();
            refreshData();
        }
    }

    private void actionCancelLossReplaceTransaction() {
        if (noGarmentsBilledForLossTransactionExists()) {
            cancelLossReplaceTransaction();
            refreshData();
        }
    }

    private void actionIncreaseDecreaseWearerInventory() {
        if (noGarmentsBilledForLossTransactionExists()) {
            cancelIncreaseDecreaseTrans();
            refreshData();
        }
    }

    /**
     * The invoice line is cancelled while the line still holds its transaction, and only then is
     * the transaction deleted.
     */
    private void cancelLossReplaceTransaction() {
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        if (wearerInventoryDTO.getTransaction() != null) {
            cancelLossReplaceInvoiceTransaction(wearerInventoryDTO);
            DatabaseHelper.getInstance().getTransactionDBManager().deleteById(wearerInventoryDTO.getTransaction().getId());
        }
    }

    /**
     * Returns false and shows a long toast when the current wearer's return items for this
     * customer include one that ReturnItemsProcess reports as billed charged.
     */
    private boolean noGarmentsBilledForLossTransactionExists() {
        if (ReturnItemsProcess.isBilledStatusCharged(DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(RouteAssistantApp.getCurrentWearerID(), currentCustomer.getId()))) {
            Toast.makeText(this, getResources().getString(R.string.msgUndoBillForCancelWearerTransaction), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void cancelLossReplaceInvoiceTransaction(WearerInventoryDTO wearerInventoryDTO) {
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        // Route and stop are passed through setValues before the cancel, since the process is
        // built with only its two numeric arguments.
        InvoiceLineCreationProcess invoiceLineCreationProcess = new InvoiceLineCreationProcess(706, 9);
        invoiceLineCreationProcess.setValues(currentRoute, currentStop);
        invoiceLineCreationProcess.cancelLossReplaceInvoiceTransaction(wearerInventoryDTO);
    }

    /**
     * Restores the line with type 303 and deletes its transaction, then cancels any return-garment
     * transactions, restores again and sets the line's replacement and damage transactions to
     * status 0. The steps after the if run even when the line has no transaction.
     */
    private void cancelQuitWearerInventoryTrans() {
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        if (wearerInventoryDTO.getTransaction() != null) {
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wearerInventoryDTO, 303, true);
            DatabaseHelper.getInstance().getTransactionDBManager().deleteById(wearerInventoryDTO.getTransaction().getId());
        }
        DatabaseHelper.getInstance().getTransactionDBManager().cancelReturnGarmentTransactionsIfExist(wearerInventoryDTO);
        DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wearerInventoryDTO, 303, true);
        WearerUtils.updateReplDamageTransactionsWithStatus(wearerInventoryDTO, 0);
    }

    @Override
    public void actionNo() {
        // Storing -1 keeps a declined cancel from leaving a stale type for later callbacks.
        RouteAssistantApp.setCurrentTransactionType(-1);
    }

    /**
     * A selected line below ID 1 is treated as the added side: the partner found with flag true is
     * restored and the selected line with its transaction is deleted. Otherwise the selected line
     * is restored and the partner found with flag false is deleted with its transaction.
     */
    private void cancelStyleOrSizeExchangeTrans() {
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        if (wearerInventoryDTO.getWearerInventoryID() < 1) {
            WearerInventoryDTO wi = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(wearerInventoryDTO.getTransaction().getId(), true);
            DatabaseHelper.getInstance().getTransactionDBManager().cancelReturnGarmentTransactionsIfExist(wi);
            // The restore receives the exchange type (304 or 305) from the global type, which
            // actionYes leaves unchanged.
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wi, RouteAssistantApp.getCurrentTransactionType(), false);
            DatabaseHelper.getInstance().getTransactionDBManager().delete(wearerInventoryDTO.getTransaction());
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().delete(wearerInventoryDTO);
            WearerUtils.updateReplDamageTransactionsWithStatus(wi, 0);
        } else {
            WearerInventoryDTO wi = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(wearerInventoryDTO.getTransaction().getId(), false);
            DatabaseHelper.getInstance().getTransactionDBManager().cancelReturnGarmentTransactionsIfExist(wearerInventoryDTO);
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wearerInventoryDTO, RouteAssistantApp.getCurrentTransactionType(), false);
            DatabaseHelper.getInstance().getTransactionDBManager().delete(wi.getTransaction());
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().delete(wi);
            WearerUtils.updateReplDamageTransactionsWithStatus(wearerInventoryDTO, 0);
        }
    }

    private void cancelIncreaseDecreaseTrans() {
        // Runs in one database transaction, so restoring the values and deleting the transaction
        // either both happen or neither does.
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {
                            WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
                            if (wearerInventoryDTO.getTransaction() != null) {
                                TransactionDTO transaction = wearerInventoryDTO.getTransaction();
                                boolean isDecreaseWearerInv = (transaction.getType() == 306);
                                // The previous values are kept in long6 and long7. For example,
                                // long6 4 and long7 2 restore max inventory 4 and 2 changes per
                                // week.
                                int oldMaxINV = transaction.getLong6().intValue();
                                int oldChangesPerWeek = transaction.getLong7().intValue();
                                wearerInventoryDTO.setMaxInv(oldMaxINV);
                                wearerInventoryDTO.setChangesPerWeek(oldChangesPerWeek);
                                DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);
                                DatabaseHelper.getInstance().getTransactionDBManager().deleteById(transaction.getId());
                                // A decrease also cancels its return-garment transactions and
                                // restores the line with type 308.
                                if (isDecreaseWearerInv) {
                                    DatabaseHelper.getInstance().getTransactionDBManager().cancelReturnGarmentTransactionsIfExist(wearerInventoryDTO);
                                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wearerInventoryDTO, 308, false);
                                }
                            }
                            return null;
                        }
                    });
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
    }

    private void cancelReplaceTransaction() {
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

        if (wearerInventoryDTO.getTransaction() != null) {
            // Order: return-garment transactions are cancelled, the transaction is deleted, the
            // line is restored with the current global type, and its replacement and damage
            // transactions get status 0.
            DatabaseHelper.getInstance().getTransactionDBManager().cancelReturnGarmentTransactionsIfExist(wearerInventoryDTO);
            DatabaseHelper.getInstance().getTransactionDBManager().delete(wearerInventoryDTO.getTransaction());
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wearerInventoryDTO, RouteAssistantApp.getCurrentTransactionType(), false);
            WearerUtils.updateReplDamageTransactionsWithStatus(wearerInventoryDTO, 0);
        }
    }

    /**
     * Called inside the quit database transaction to undo each line's pending change before quit
     * transactions are written. A null list returns at once, and lines without a transaction are
     * skipped.
     */
    public void deleteAllWearerInventoryTransactions() {
        List<WearerInventoryDTO> wearerInventoryDTOList = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(RouteAssistantApp.getCurrentWearerID());
        if(wearerInventoryDTOList == null) {
            return;
        }
        WearerInventoryDTO wearerInventoryDTO;
        for (Object wearerInventoryDTOObj : wearerInventoryDTOList) {
            wearerInventoryDTO = (WearerInventoryDTO) wearerInventoryDTOObj;
            if (wearerInventoryDTO.getTransaction() != null) {
                switch (wearerInventoryDTO.getTransaction().getType()) {
                    case 302:
                        // A line pending as added is removed entirely, so it never receives a quit
                        // transaction.
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().deleteById(wearerInventoryDTO.getId());
                        break;
                    case 303:
                        DatabaseHelper.getInstance().getTransactionDBManager().deleteById(wearerInventoryDTO.getTransaction().getId());
                        // refresh reloads the row after its transaction is deleted, so the
                        // in-memory object matches the database before the quit step reloads
                        // lines.
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(wearerInventoryDTO);
                        break;
                    case 314:
                        DatabaseHelper.getInstance().getTransactionDBManager().cancelModifyWearerInventoryTrans(wearerInventoryDTO.getId(), false);
                        break;
                    case 304:
                    case 305:
                        // Only the added side of an exchange (ID below 1) is deleted with its
                        // transaction. The original side keeps its exchange transaction here.
                        if (wearerInventoryDTO.getWearerInventoryID() < 1) {
                            DatabaseHelper.getInstance().getTransactionDBManager().deleteById(wearerInventoryDTO.getTransaction().getId());
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().deleteById(wearerInventoryDTO.getId());
                        }
                        break;
                    case 306:
                    case 307:
                        // Previous max inventory and changes per week come from long6 and long7,
                        // as in cancelIncreaseDecreaseTrans, but here without the return-garment
                        // cancel.
                        int oldMaxINV = wearerInventoryDTO.getTransaction().getLong6().intValue();
                        int oldChangesPerWeek = wearerInventoryDTO.getTransaction().getLong7().intValue();
                        wearerInventoryDTO.setMaxInv(oldMaxINV);
                        wearerInventoryDTO.setChangesPerWeek(oldChangesPerWeek);
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);
                        DatabaseHelper.getInstance().getTransactionDBManager().deleteById(wearerInventoryDTO.getTransaction().getId());
                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(wearerInventoryDTO);
                        break;
                    case 313:
                        // cancelLossReplaceTransaction reads the line from the global ID, so the
                        // ID is set first, and the global keeps pointing at this line afterwards.
                        RouteAssistantApp.setCurrentWearerInventoryID(wearerInventoryDTO.getId());
                        cancelLossReplaceTransaction();
                        break;
                }
            }
        }
    }

    /**
     * Returns false when the wearer has no transaction. For example, hasOneOfTransactions(301,
     * 350) is true for a wearer whose transaction type is 301.
     */
    private boolean hasOneOfTransactions(int... transTypes) {
        if (currentWearer.getTransaction() != null) {
            for (int type : transTypes) {
                if (currentWearer.getTransaction().getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Links the line to its type 314 transaction when one exists, inside a database transaction.
     * Any error is only logged, and the line is left unchanged.
     */
    private void updateWearerInventoryTransaction(WearerInventoryDTO wearerInventoryDTO) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {
                        TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForWearerInventoryByType(wearerInventoryDTO, 314);
                        if (transaction != null) {
                            wearerInventoryDTO.setTransaction(transaction);
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wearerInventoryDTO);
                        }
                        return null;
                    });
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
    }

    @Override
    public void onNoReasonCodeDialog() {
    }

    /**
     * Flags the line's garment IDs "N" by the given ID, only with the SMARTBARCODES module, while
     * the quit path flags whole lists "Y".
     */
    public void updateGarmentIDDtoToBeReturned(long wearerInventoryID) {
        if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
            DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(wearerInventoryID, "N");
        }
    }
}

/*
 * Shows the details of one unique service item loaded from the app-wide current UIS item id,
 * together with its location, its status and a list of service contents, on top of the scanning
 * screen it extends. Scanning a barcode either switches to another item of the current customer or
 * treats the barcode as content and tries to order it. The options menu offers no-scan, modify and
 * delete. Each option is disabled according to transactions already recorded for the item (types
 * 850, 851, 853, 854 and 855) and its status codes. Deleting records a type 853 transaction and
 * sets the status codes that later disable no-scan and modify, then closes the screen.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class ItemDetailsActivity extends ScanServiceActivity {
    /**
     * Logging *
     */
    private static final String TAG = ItemDetailsActivity.class.getName();

    TextView txtLocationName;
    TextView txtLocationStatus;
    /**
     * Set by refreshData and read by scanService, so a content scan is judged against the last
     * refresh.
     */
    private boolean isOrderDisabled;

    @Override
    protected void initViewAndData() {
        super.initViewAndData();
        LinearLayout layoutServiceContentDetails = (LinearLayout) findViewById(R.id.layoutServiceContentDetails);
        LinearLayout layoutHeaderListItemDetails = (LinearLayout) findViewById(R.id.layoutHeaderListItemDetails);
        txtLocationName = findViewById(R.id.txtLocationName);
        txtLocationStatus = findViewById(R.id.txtLocationStatus);
        View divider2 = findViewById(R.id.divider2);

        layoutHeaderListItemDetails.setVisibility(View.VISIBLE);
        layoutServiceContentDetails.setVisibility(View.VISIBLE);
        divider2.setVisibility(View.VISIBLE);

        // The item is reloaded from the database by id, so changes made on other screens are
        // picked up here.
        this.currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
    }

    private void showLocationAndStatus() {
        txtLocationName.setText(currentScannedItemService.getLocation());
        StatusDTO statusDTO = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(currentScannedItemService.getStatusCode(), "US");
        if (statusDTO != null)
            txtLocationStatus.setText(statusDTO.getStatusDescription());
        StatusDTO statusServiceDTO = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(currentScannedItemService.getServiceStatusCode(), "US");
        // Colors apply only when a service status is found: red by default, orange for "20" or
        // "23", green for "22". Otherwise the row is green when the item status is "5". For
        // example, service "21" with status "5" is green, and service "21" with status "1" is red.
        if (statusServiceDTO != null) {
            txtLocationStatus.setText(statusServiceDTO.getStatusDescription());
            txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorRed));
            if ("20".equals(currentScannedItemService.getServiceStatusCode()) ||
                    "23".equals(currentScannedItemService.getServiceStatusCode())) {
                txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
            } else if ("22".equals(currentScannedItemService.getServiceStatusCode())) {
                txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
            } else if ("5".equals(currentScannedItemService.getStatusCode())) {
                txtLocationStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
            }
        }
    }

    @Override
    protected void refreshData() {
        List<UISContentDTO> serviceContentList = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
        final TransactionDTO orderTransaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 853);

        // Ordering is blocked for status "2", "3", "4" or "5", or once a type 853 transaction
        // exists for this item, which is what createDeleteServiceTransaction writes.
        isOrderDisabled = "4".equals(currentScannedItemService.getStatusCode())
                || "2".equals(currentScannedItemService.getStatusCode())
                || "3".equals(currentScannedItemService.getStatusCode())
                || "5".equals(currentScannedItemService.getStatusCode()) || orderTransaction != null;

        // The adapter receives whether ordering is allowed.
        ServiceContentAdapter adapter = new ServiceContentAdapter(this, serviceContentList, !isOrderDisabled, false);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        showLocationAndStatus();
        // Forces onPrepareOptionsMenu to run again, so the enabled state of the menu follows the
        // data that was just reloaded.
        invalidateOptionsMenu();
    }

    @Override
    protected void scanService(String scannedBarcode) {
        UISItemDTO scannedItem = DatabaseHelper.getInstance().getUISItemDBManager().getUISForCurrentCustomer(scannedBarcode);
        // The barcode is not an item of the current customer, so it is tried as service content
        // instead.
        if (scannedItem == null) {
            this.changeStatus(2);
            etScannedId.requestFocus();
            UISContentDTO uisContentDTO = DatabaseHelper.getInstance().getUISContentDBManager().retrieveContent(scannedBarcode);
            // Found content with ordering allowed passes the result of
            // createOrderingTopUpTransaction to changeStatus. Found content with ordering blocked
            // gives 4, and unknown content gives 2.
            changeStatus(uisContentDTO != null ? !isOrderDisabled ? createOrderingTopUpTransaction(uisContentDTO, -1L) : 4 : 2);
            refreshData();
        } else if ("23".equals(scannedItem.getServiceStatusCode())) {
            this.currentScannedItemService = scannedItem;
            RouteAssistantApp.setCurrentUISItemId(this.currentScannedItemService.getId());
            changeStatus(6);
            etScannedId.setText(null);
            etScannedId.requestFocus();
            refreshData();
        } else {

            this.currentScannedItemService = scannedItem;
            // The id is stored app-wide before the transaction is created, so later screens and
            // reloads use the newly scanned item.
            RouteAssistantApp.setCurrentUISItemId(this.currentScannedItemService.getId());
            // A real scan passes false and 0; the no-scan dialog passes true with 1 or 2 instead.
            this.createServiceScanNoScanTransaction(false, 0L);
            refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_uis_itemdetails_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem noScanItem = menu.findItem(R.id.action_noScan);
        noScanItem.setVisible(true);
        // The type 853 lookup is shared by all three menu rules: once the item is deleted, every
        // action is disabled.
        TransactionDTO noScanTransaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 855);
        TransactionDTO deleteDTOTransaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 853);

        // "5" and "23" are the codes createDeleteServiceTransaction sets, so no-scan is also
        // disabled right after a delete, before any reload.
        if (noScanTransaction != null || deleteDTOTransaction != null || "5".equals(currentScannedItemService.getStatusCode()) || "23".equals(currentScannedItemService.getServiceStatusCode())) {
            noScanItem.setEnabled(false);
            Drawable d = noScanItem.getIcon();
            // mutate gives this item its own copy of the drawable, so the alpha of 70 out of 255
            // does not dim other uses of the same icon.
            d.mutate();
            d.setAlpha(70);
            noScanItem.setIcon(d);

        }

        MenuItem modifyItem = menu.findItem(R.id.action_modify);
        modifyItem.setVisible(true);
        TransactionDTO modifyTransaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 850);
        // Modify is disabled once a type 850 transaction exists, after a delete, or when the
        // status is "2", "3" or "5".
        if (modifyTransaction != null || deleteDTOTransaction != null || "3".equals(currentScannedItemService.getStatusCode()) || "2".equals(currentScannedItemService.getStatusCode()) || "5".equals(currentScannedItemService.getStatusCode())) {
            modifyItem.setEnabled(false);
            Drawable d = modifyItem.getIcon();
            d.mutate();
            d.setAlpha(70);
            modifyItem.setIcon(d);

        }

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        deleteItem.setVisible(true);
        TransactionDTO addItemTransaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 851);
        TransactionDTO addPhantomUnitTransaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 854);

        // Delete is disabled after a type 851 or 854 transaction, after a delete, for status "2"
        // or "3", or when the item has no id code. The delete message and transaction both need
        // that id code.
        if (addItemTransaction != null || addPhantomUnitTransaction != null || deleteDTOTransaction != null || "3".equals(currentScannedItemService.getStatusCode()) || "2".equals(currentScannedItemService.getStatusCode()) || currentScannedItemService.getIdCode() == null) {
            deleteItem.setEnabled(false);
            Drawable d = deleteItem.getIcon();
            d.mutate();
            d.setAlpha(70);
            deleteItem.setIcon(d);

        }

        MaaTemplateUtils.applyTemplate(deleteItem, "action_delete");

        // Both blank items are shown disabled on every prepare.
        MenuItem item1 = menu.findItem(R.id.menuitemblank1);
        item1.setVisible(true);
        item1.setEnabled(false);

        MenuItem item2 = menu.findItem(R.id.menuitemblank2);
        item2.setVisible(true);
        item2.setEnabled(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        AlertDialog.Builder alertBox;
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            alertBox = new AlertDialog.Builder(this);
            alertBox.setTitle(getResources().getString(R.string.titleDeleteServiceItem));
            // With the AUSCUSTOM module the delete message shows only the location; otherwise it
            // shows both the id code and the location.
            if (RouteAssistantApp.hasModule("AUSCUSTOM"))
                alertBox.setMessage(getResources().getString(R.string.msgDeleteServiceItemAUSCUSTOM, currentScannedItemService.getLocation()));
            else
                alertBox.setMessage(getResources().getString(R.string.msgDeleteServiceItem, currentScannedItemService.getIdCode(), currentScannedItemService.getLocation()));

            alertBox.setPositiveButton(getResources().getString(R.string.btnConfirmDelete), (dialog, id) -> {
                createDeleteServiceTransaction();
                dialog.dismiss();
            });

            alertBox.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.dismiss());

            alertBox.show();
        } else if (itemId == R.id.action_modify) {
            // The current id is stored before ModifyServiceActivity starts.
            RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
            intent = new Intent(getApplicationContext(), ModifyServiceActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.action_noScan) {
            alertBox = new AlertDialog.Builder(this);
            alertBox.setTitle(getResources().getString(R.string.titleUniqueItemService));
            alertBox.setMessage(getResources().getString(R.string.msgNoScanService));
            alertBox.setPositiveButton(getResources().getString(R.string.btnBarcodeUnreadable), (dialog, id) -> {
                // The two buttons record a no-scan with reason 1 or reason 2 through the same
                // method.
                createServiceScanNoScanTransaction(true, 1L);
                dialog.dismiss();
            });
            alertBox.setNegativeButton(getResources().getString(R.string.btnNoAccess), (dialog, id) -> {
                createServiceScanNoScanTransaction(true, 2L);
                dialog.dismiss();
            });
            alertBox.show();
        }
        // Every branch falls through to the superclass, so the result is its result.
        return super.onOptionsItemSelected(item);
    }

    private void createDeleteServiceTransaction() {
        // Existing type 850 transactions for the item are deleted first. This runs before, and
        // outside, the database transaction below.
        DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionsForServiceAndType(currentScannedItemService.getIdCode(), 850);
        // These codes are set in memory before saving, so they stay changed even if the save below
        // fails.
        currentScannedItemService.setStatusCode("5");
        currentScannedItemService.setServiceStatusCode("23");
        TransactionDTO deleteTransaction = new TransactionDTO();
        deleteTransaction.setRouteID(currentRoute.getOriginalRouteID());
        deleteTransaction.setRouteDto(currentRoute);
        deleteTransaction.setStopID(currentStop.getOriginalID());
        deleteTransaction.setStopDto(currentStop);
        deleteTransaction.setCustomerID(currentStop.getCustomerID());
        deleteTransaction.setType(853);
        deleteTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        deleteTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        deleteTransaction.setStatus(0);
        deleteTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        // string1 carries the item's id code, which links this transaction to the item.
        deleteTransaction.setString1(this.currentScannedItemService.getIdCode());
        try {
            // The item update and the new transaction are written in one database transaction, so
            // either both are stored or neither is.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {
                        DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
                        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(deleteTransaction);
                        return null;
                    });
        } catch (Exception e) {
            // A failure is only logged; the menu is still refreshed and the screen still closes.
            RaLog.e(TAG, e);
        }
        invalidateOptionsMenu();
        finish();
    }
}

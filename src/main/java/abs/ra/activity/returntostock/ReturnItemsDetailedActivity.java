/*
 * Shows one wearer inventory line at the current stop as it goes back to stock. The header shows
 * the customer, product and size, wearer, locker, counts, amount to be charged and weeks-to-go
 * text, and below it a list of garments not yet returned. onCreate inflates the layout, finds the
 * views and loads the stop, wearer and wearer inventory by the ids held in RouteAssistantApp.
 * refreshData then fills the list and the fields, and onResume runs it again so values scanned in
 * the next screen show on return. The loss status (1, 2 or 3) drives colours, the message text and
 * whether the bill-for-loss block shows. The scan button sets transaction type 804 and a reason
 * code, then opens ScanReturnedItemsActivity for this inventory.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Iterator;
import java.util.List;

/**
 * Activity that will show the inventory to be returned by wearer
 */
public class ReturnItemsDetailedActivity extends AppCompatActivity {

    private static final String TAG = ReturnItemsDetailedActivity.class.getCanonicalName();
    private Button btnScanReturns;
    private TextView txtProductSize;
    private TextView txtReplacementPrice;
    private TextView txtWearerNumberAndName;
    private TextView txtLocker;
    private TextView lblLocker;
    private TextView txtCircInventory;
    private TextView txtNowReturned;
    private TextView txtToBeReturned;
    private TextView txtWeeksToGo;
    private TextView txtMessage;
    private LinearLayout layoutBillForLossNow;
    private TextView txtBillLossNow;
    private TextView txtToBeChargedAmount;
    private TextView txtNotUniqueItems;
    private TextView txtNumberOfNotUniqueItems;

    /**
     * Copied from the wearer inventory in initializeData; 3 shows the bill-for-loss block.
     */
    private int lossStatus;
    /**
     * Overwritten on every initializeData call, so the initial value is only seen before the first
     * refresh.
     */
    private boolean isBilledForLossNow = true;
    private WearerInventoryDTO currentWearerInventory;
    private WearerDTO currentWearer;
    private StopDTO currentStop;
    /**
     * Set by populateListView; initializeData counts non-unique items only when it is non-null.
     */
    private List<GarmentIDDTO> notReturnedItems;
    private boolean hasSmartBarcodes;

    TextView customerName;
    TextView customerAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and logged here rather than rethrown.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_returnitems_detailed);
            hasSmartBarcodes = RouteAssistantApp.hasModule("SMARTBARCODES");

            // initializeView must run before initListeners, because the listener is attached to
            // the button it finds.
            initializeView();
            initListeners();
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start ReturnItemsActivity", e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refresh data if going back to this activity
        refreshData();
    }

    private void refreshData() {

        // Only null fields are reloaded, so objects loaded earlier are kept across resumes; the
        // wearer inventory is re-read separately in initializeData.
        if (this.currentStop == null) {
            this.currentStop = DatabaseHelper.getInstance().getStopDbMgr()
                    .queryForId(RouteAssistantApp.getCurrentStopID());
        }
        if (this.currentWearer == null) {
            this.currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerID());
        }
        if (this.currentWearerInventory == null) {
            this.currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        }
        // The list is filled first because initializeData reads notReturnedItems.
        populateListView();
        initializeData();
    }

    /**
     * Loads the not returned items of the current wearer inventory into the list view.
     */
    private void populateListView() {

        this.notReturnedItems = DatabaseHelper.getInstance().getGarmentIDDBMgr()
                .getNotReturnedItemsForDetailedActivity(this.currentWearerInventory);
        removeSmartBarcodes(notReturnedItems);
        // Two transaction checks on this inventory id are passed to the adapter as display flags.
        boolean showToggleButton = DatabaseHelper.getInstance().getTransactionDBManager()
                .existsInventoryTransactionsForExchange(
                        this.currentWearerInventory.getWearerInventoryID());
        boolean showTrashNew = DatabaseHelper.getInstance().getTransactionDBManager()
                .existsInventoryTransactionsForDecrease(
                        this.currentWearerInventory.getWearerInventoryID());

        NotReturnedItemsAdapter notReturnedItemsAdapter = new NotReturnedItemsAdapter(this,
                notReturnedItems, showToggleButton, showTrashNew);

        ListView notReturnedItemsListView = (ListView) findViewById(R.id.listNotReturnedItems);
        notReturnedItemsListView.setAdapter(notReturnedItemsAdapter);

    }

    /**
     * Drops smart-barcode garments from the list in place, only when the SMARTBARCODES module is
     * on.
     */
    private void removeSmartBarcodes(List<GarmentIDDTO> notReturnedItems) {
        if (!this.hasSmartBarcodes) {
            return;
        }
        Iterator<GarmentIDDTO> iter = notReturnedItems.iterator();
        while (iter.hasNext()) {
            GarmentIDDTO garmentIDDTO = iter.next();
            String idCode = garmentIDDTO.getIdCode();

            // Smart barcode ids has 10 characters only.
            if (idCode.length() == 10) {
                iter.remove();
            }
        }
    }

    private void initializeView() {
        customerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        customerAccount = (TextView) findViewById(R.id.txtAccountNoHeader);
        txtProductSize = (TextView) findViewById(R.id.txtProductAndSizeRTS);
        txtWearerNumberAndName = (TextView) findViewById(R.id.txtWearerRTS);
        txtReplacementPrice = (TextView) findViewById(R.id.txtReplacementPriceRTS);
        txtLocker = (TextView) findViewById(R.id.txtLockerRTS);
        lblLocker = (TextView) findViewById(R.id.txtLockerRTSLabel);
        txtCircInventory = (TextView) findViewById(R.id.txtCircInventoryRTS);
        txtNowReturned = (TextView) findViewById(R.id.txtNowReturnedRTS);
        txtToBeReturned = (TextView) findViewById(R.id.txtStillToBeReturnedRTS);
        txtWeeksToGo = (TextView) findViewById(R.id.txtWeeksToGo);
        btnScanReturns = (Button) findViewById(R.id.btnScanReturnsDetails);
        txtMessage = (TextView) findViewById(R.id.txtReturnItemDetailedMessage);
        layoutBillForLossNow = (LinearLayout) findViewById(R.id.layoutBillForLossNow);
        txtBillLossNow = (TextView) findViewById(R.id.txtBillForLossNowRTS);
        txtToBeChargedAmount = (TextView) findViewById(R.id.txtToBeChargedAmountRTS);
        txtNotUniqueItems = (TextView) findViewById(R.id.txtNotUniqueItems);
        txtNumberOfNotUniqueItems = (TextView) findViewById(R.id.txtNumberOfNotUniqueItems);

        // Because these fields are set here, the null checks in refreshData skip reloading unless
        // a query returned null.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr()
                .queryForId(RouteAssistantApp.getCurrentStopID());
        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr()
                .queryForId(RouteAssistantApp.getCurrentWearerID());
        currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // On first start refreshData runs here and again from onResume.
        refreshData();
    }

    private void initializeData() {
        // additional lines to refresh the wearerinventory data!!
        DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                .refresh(this.currentWearerInventory);

        lossStatus = currentWearerInventory.getLossStatus();
        if (lossStatus == 3) {
            isBilledForLossNow = true;
        } else {
            isBilledForLossNow = false;
        }

        // Computed once and used both in the bill-for-loss block and in the message.
        String stringToBeChargedAmount = Utils.formatDouble(computeToBeChargedAmount(),
                RouteAssistantApp.getNoOfAmountDecimals());

        customerName.setText(currentStop.getCustomername());
        customerAccount.setText(String.valueOf(currentStop.getCustomerNumber()));
        txtProductSize.setText(
                currentWearerInventory.getSizeDTO().getSizeDescription() + " " + currentWearerInventory.getProductDTO().getProductDescription());
        txtWearerNumberAndName
                .setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
        txtReplacementPrice.setText(Utils.formatDouble(
                currentWearerInventory.getReplacementPrice(), RouteAssistantApp.getNoOfAmountDecimals()));
        // Locker views are made visible only for a non-empty code; nothing in this method hides
        // them again.
        if (!"".equals(currentWearer.getLockerCode())) {
            txtLocker.setVisibility(View.VISIBLE);
            lblLocker.setVisibility(View.VISIBLE);
            txtLocker.setText(currentWearer.getLockerCode());
        }
        txtCircInventory.setText(String.valueOf(currentWearerInventory.getCircInv()));
        txtNowReturned.setText(String.valueOf(currentWearerInventory.getNowReturned()));
        // Status 3 shows the billed count and the charge and hides weeks-to-go; any other status
        // does the reverse.
        if (isBilledForLossNow) {
            layoutBillForLossNow.setVisibility(View.VISIBLE);
            txtBillLossNow.setText(String.valueOf(currentWearerInventory.getNowBilled()));
            txtToBeChargedAmount.setText("$ " + stringToBeChargedAmount);
            setTextColorByLossStatus(txtToBeChargedAmount, lossStatus);
            setTextColorByLossStatus(txtBillLossNow, lossStatus);
            txtWeeksToGo.setVisibility(View.GONE);
        } else {
            layoutBillForLossNow.setVisibility(View.GONE);
            txtWeeksToGo.setVisibility(View.VISIBLE);
        }
        txtToBeReturned.setText(String.valueOf(currentWearerInventory.getQtyToBeReturned()));
        // The message is "$ ", the formatted amount, then the status text, which starts with a
        // space.
        txtMessage.setText("$ "
                + stringToBeChargedAmount + getMessageByLossStatus(lossStatus));
        if (lossStatus == 1) {
            txtWeeksToGo.setText(String.valueOf(RouteAssistantApp.getWeeksWarnLossCharge() + 1));
        } else
            txtWeeksToGo.setText(String.valueOf(
                    DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineWeeksToGo()));

        // Sets the full sentence built by getWeeksToGoText.
        txtWeeksToGo.setText(getWeeksToGoText());
        setTextColorByLossStatus(txtToBeReturned, lossStatus);
        setTextColorByLossStatus(txtWeeksToGo, lossStatus);
        txtNotUniqueItems.setVisibility(View.GONE);
        txtNumberOfNotUniqueItems.setVisibility(View.GONE);

        if (this.notReturnedItems != null) {
            int numberOfUniqueItems = DatabaseHelper.getInstance().getGarmentIDDBMgr()
                    .getNumberOfUniqueItems(this.currentWearerInventory.getWearerInventoryID());
            // Items to return minus those with a unique garment id, e.g. 5 to return and 3 unique
            // shows 2; zero or less keeps both views hidden.
            int notUniqueItems = currentWearerInventory.getQtyToBeReturned() - numberOfUniqueItems;
            if (notUniqueItems > 0) {
                txtNotUniqueItems.setVisibility(View.VISIBLE);
                txtNumberOfNotUniqueItems.setVisibility(View.VISIBLE);
                txtNumberOfNotUniqueItems.setText(String.valueOf(notUniqueItems));
            }
        }
    }

    /**
     * Amount charged for unreturned items: by default the quantity still to be returned times the
     * replacement price. Loss-charge inventory type 2 can replace the quantity in two ways,
     * checked in order. First, a bill-on-max transaction gives maxInv minus nowReturned. Second, a
     * type 306 transaction gives long6 minus maxInv minus nowReturned. For example, maxInv 10,
     * nowReturned 4 and price 8.5 give 6 × 8.5 = 51, and long6 14, maxInv 10, nowReturned 1 give
     * 3. A negative result is returned as 0.
     */
    private double computeToBeChargedAmount() {
        int quantityAmount = currentWearerInventory.getQtyToBeReturned();
        if (RouteAssistantApp.getLossChargeInventoryType() == 2) {
            if (DatabaseHelper.getInstance().getTransactionDBManager().existsInventoryTransactionThatShouldBillOnMax(currentWearerInventory.getId())) {

                quantityAmount = currentWearerInventory.getMaxInv() - currentWearerInventory
                    .getNowReturned();

            } else if (currentWearerInventory.getTransaction() != null && currentWearerInventory.getTransaction().getType().intValue() == 306) {

                quantityAmount = (currentWearerInventory.getTransaction().getLong6().intValue() - currentWearerInventory.getMaxInv()) - currentWearerInventory
                    .getNowReturned();

            }
        }
        double lToBeReturned = quantityAmount * currentWearerInventory
                .getReplacementPrice();
        return (lToBeReturned < 0d ? 0d : lToBeReturned);
    }

    private void initListeners() {
        btnScanReturns.setOnClickListener(view -> {

            // set transactiontype to adjust returned items
            RouteAssistantApp.setCurrentTransactionType(804);
            long reasonCodeId = RouteAssistantApp.getAdjustReturnedItemsReasonCodeID();

            // With no configured reason code (0), nothing opens, although the transaction type has
            // already been set to 804.
            if (reasonCodeId != 0) {
                // set transaction reasoncode
                RouteAssistantApp.setCurrentReasonCodeID(reasonCodeId);
                Intent newIntent = new Intent(getApplicationContext(),
                        ScanReturnedItemsActivity.class);
                newIntent.putExtra("scanReturnedItems", true);
                // The inventory id goes along so the scan screen can tie smart barcodes to this
                // line.
                newIntent.putExtra("wearerInventoryForSmartBarcode", this.currentWearerInventory.getWearerInventoryID());
                startActivity(newIntent);
            }
        });
    }

    /**
     * Status 1 is green and 2 orange. 3 is red only while billed for loss now, which
     * initializeData sets for status 3. Any other value uses the list line colour.
     */
    private void setTextColorByLossStatus(TextView textView, int lossStatus) {
        int color = R.color.listTextLine2Color;
        switch (lossStatus) {
            case 1:
                color = R.color.textColorGreen;
                break;
            case 2:
                color = R.color.textColorOrange;
                break;
            case 3:
                if (isBilledForLossNow) {
                    color = R.color.textColorRed;
                }
                break;
        }
        textView.setTextColor(Utils.getColor(color));
    }

    /**
     * Statuses 1, 2 and any other value give the same "charged, not returned" text; only 3 uses
     * the "charged today" text.
     */
    private String getMessageByLossStatus(int lossStatus) {
        String message = " " + getResources().getString(R.string.msgChargedNotReturned);
        switch (lossStatus) {
            case 1:
                message = " " + getResources().getString(R.string.msgChargedNotReturned);
                break;
            case 2:
                message = " " + getResources().getString(R.string.msgChargedNotReturned);
                break;
            case 3:
                message = " " + getResources().getString(R.string.msgChargedTodayNotReturned);
                break;
        } // end switch
        return message;
    }

    private String getWeeksToGoText() {
        StringBuilder weeksToGo = new StringBuilder();
        // Status 1 uses the weeks-warn setting as the count, and any other status uses the
        // invoice-line weeks to go.
        int iWeeks = (lossStatus == 1 ? RouteAssistantApp.getWeeksWarnLossCharge() :
                DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineWeeksToGo());

        weeksToGo.append(getResources().getString(R.string.txtWeeksToGo1)).append(" ").append(iWeeks)
                .append(" ").append(getResources().getString(R.string.txtWeeksToGo2))
                .append(iWeeks > 1 ? "s" : "");

        return weeksToGo.toString();
    }

}

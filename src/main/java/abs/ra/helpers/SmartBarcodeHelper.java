/*
 * Shared helper for ten-digit smart barcodes scanned for the current customer. A value is first
 * checked with isSmartBarcodeFormat and then split by fixed positions. The first five digits look
 * up the customer history. Digits six to eight, together with the sort group taken from the last
 * two digits, key the wearer, inventory and MBYO queries. The helper also builds the intents for
 * the wearer, product and size selection screens, renders status codes into a label, shows an
 * already-scanned popup and supplies SQL fragments for wearer inventory queries.
 */
package abs.ra.helpers;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.activity.returntostock.SelectProductsForSmartBarcodeActivity;
import abs.ra.activity.returntostock.SelectSizesForSmartBarcodeActivity;
import abs.ra.activity.returntostock.SelectWearersForSmartBarcodeActivity;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionAlreadyScannedItemsYesNoDialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.Iterator;
import java.util.List;

public class SmartBarcodeHelper {

    /**
     * Exact digit count required by isSmartBarcodeFormat; the fixed substring positions used below
     * rely on it.
     */
    public static final int SMART_BARCODE_LENGTH = 10;
    /**
     * Status codes rendered by changeStatusForSmartBarcode; 1 is the only one drawn with the okay
     * background, and all others use the not-found background.
     */
    public static final int MESSAGE_OKAY_DO_NOT_RETURN = 1;
    public static final int MESSAGE_CUSTOMER_NOT_ON_THIS_ROUTE = 2;
    public static final int MESSAGE_THIS_GARMENT_IS_FOR_DIFFERENT_STOP = 3;
    public static final int MESSAGE_MULTIPLE_CUSTOMERS_HAVE_USED_THIS_CODE = 4;
    public static final int MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT = 5;
    public static final int MESSAGE_BELONGS_ANOTHER_WEARER_INVENTORY = 6;
    public static final int MESSAGE_MBYO_CANNOT_RETURN = 7;
    public static final int MESSAGE_CANNOT_SCAN_SMARTBARCODE_FOR_NEW_WEARER = 8;

    private static final int PRODUCT_SORT_GROUP_SHIRT = 1;
    private static final int PRODUCT_SORT_GROUP_PANTS = 3;
    private static final int PRODUCT_SORT_GROUP_OTHER = 6;

    private static SmartBarcodeHelper smartBarcodeHelper;

    private SmartBarcodeHelper() {
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static SmartBarcodeHelper getInstance() {
        if (smartBarcodeHelper == null) {
            smartBarcodeHelper = new SmartBarcodeHelper();
        }
        return smartBarcodeHelper;
    }

    /**
     * Reuses the given garment or creates one when it is null. It sets the customer from the stop,
     * the barcode as id code, returned to N, to be returned to Y and wearer inventory to 0. The
     * stop must not be null.
     */
    public GarmentIDDTO getInitializedCurrentScannedGarmentForSmartBarcode(GarmentIDDTO currentScannedItem, final String smartBarcode, StopDTO
        sd) {
        if(currentScannedItem == null) {
            currentScannedItem = new GarmentIDDTO();
        }
        currentScannedItem.setCustomerID(sd.getCustomerID());
        currentScannedItem.setIdCode(smartBarcode);
        currentScannedItem.setReturned("N");
        currentScannedItem.setTobereturned("Y");
        currentScannedItem.setWearerInventoryID(0l);
        currentScannedItem.setIdCode(smartBarcode);
        return currentScannedItem;
    }

    /**
     * matches tests the whole string, so only exactly ten digits pass: 0123456789 passes, while
     * 012345678 and 01234X6789 fail. Without the SMARTBARCODES module the result is false and the
     * value is not examined.
     */
    public boolean isSmartBarcodeFormat(String value) {
        return RouteAssistantApp.hasModule("SMARTBARCODES") && value.matches("\\d{" + SMART_BARCODE_LENGTH + "}");
    }

    /**
     * Passes digits six to eight (substring 5 to 8) and the derived sort group for the current
     * customer; for 0123456789 these are 567 and group 6. A value shorter than ten characters
     * makes substring throw.
     */
    public List<WearerDTO> getWearersMatchingLockerAndProduct(final String value, boolean defaultLocker) {
        return DatabaseHelper.getInstance().getWearerDBMgr().getWearersMatchingLockerAndProduct(RouteAssistantApp.getCurrentCustomerID(), value
            .substring(5, 8), getProductSortGroupId(value), defaultLocker);
    }

    /**
     * Uses the same digits and sort group as getWearersMatchingLockerAndProduct, without the
     * locker flag.
     */
    public boolean isUniqueMatchMBYOWearerInventory(final String value) {
        return DatabaseHelper.getInstance().getWearerDBMgr().isUniqueMatchMBYOWearerInventory(RouteAssistantApp.getCurrentCustomerID(), value
            .substring(5, 8), getProductSortGroupId(value));
    }

    // The last two digits of the smart barcode select the product sort group
    public int getProductSortGroupId(final String value) {
        // 00 to 29 give the shirt group 1, 30 to 59 the pants group 3, and 60 and above the other
        // group 6; for example, 45 gives 3. Non-digits here make parseInt throw
        // NumberFormatException.
        int code = Integer.parseInt(value.substring(8, 10));
        if(code <= 29) {
            return PRODUCT_SORT_GROUP_SHIRT;
        } else if(code <= 59) {
            return PRODUCT_SORT_GROUP_PANTS;
        } else {
            return PRODUCT_SORT_GROUP_OTHER;
        }
    }

    /**
     * Same barcode key as the wearer lookups, checked against a single wearer inventory id.
     */
    public boolean isForCurrentWearerInventory(final String value, final long currentWearerInventoryID) {
        return DatabaseHelper.getInstance().getWearerDBMgr().isForCurrentWearerInventory(RouteAssistantApp.getCurrentCustomerID(), value.substring
            (5, 8), getProductSortGroupId(value), currentWearerInventoryID);
    }

    /**
     * Same barcode key, checked against a single wearer id.
     */
    public boolean isForCurrentWearer(final String value, final long wearerId) {
        return DatabaseHelper.getInstance().getWearerDBMgr().isForCurrentWearer(RouteAssistantApp.getCurrentCustomerID(), value.substring(5, 8),
            getProductSortGroupId(value), wearerId);
    }

    public List<ProductDTO> getAllProductsForWearer(final long wearerId, final int productGroupId, boolean defaultLocker) {
        return DatabaseHelper.getInstance().getProductDbMgr().getAllProductsForWearer(wearerId, productGroupId, defaultLocker);
    }

    public List<SizeDTO> getAllSizesForWearerInventory(final long wearerId, final long wiid, boolean defaultLocker) {
        return DatabaseHelper.getInstance().getSizeDBMgr().getAllSizesForWearerInventory(wearerId, wiid, defaultLocker);
    }

    /**
     * True only for an MBYO inventory whose barcode matches exactly one wearer with the
     * default-locker flag set, and when that wearer has exactly one return row with zero quantity
     * still to be returned. No match, several matches, several rows or a positive quantity all
     * give false.
     */
    public boolean areEnoughItemsReturnedForWearer(final String value, boolean isMBYOWearerInventory) {
        boolean allItemsReturned = false;
        if(isMBYOWearerInventory) {
            List<WearerDTO> wearers = getWearersMatchingLockerAndProduct(value, true);
            if(wearers.size() == 1) {
                List<ReturnItemsData> list = DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(wearers.get(0).getId(), wearers.get(0)
                    .getCustomerID());
                if(list.size() == 1 && list.get(0).getQtyToBeReturned() == 0) {
                    allItemsReturned = true;
                }
            }
        }
        return allItemsReturned;
    }

    /**
     * The barcode is used only to derive the sort group extra; the two flags go under the same
     * extra keys as in the product and size screen intents.
     */
    public Intent getIntentMultipleWearersScreen(String smartBarcode, Context context, boolean isStartedFromScanReturnActivity,
                                                 boolean isOpenedFromMultipleSelectionScreens) {
        Intent intent = new Intent(context, SelectWearersForSmartBarcodeActivity.class);
        intent.putExtra("productSortGroupId", getInstance().getProductSortGroupId(smartBarcode));
        intent.putExtra("isStartedFromScanReturnedItemsActivity", isStartedFromScanReturnActivity);
        intent.putExtra("isOpenedFromMultipleSelectionScreens", isOpenedFromMultipleSelectionScreens);
        return intent;
    }

    public Intent getIntentMultipleProductsScreen(int productSortGroupId, Context context, boolean isStartedFromScanReturnActivity,
                                                  boolean isOpenedFromMultipleSelectionScreens) {
        Intent intent = new Intent(context, SelectProductsForSmartBarcodeActivity.class);
        intent.putExtra("productSortGroupId", productSortGroupId);
        intent.putExtra("isStartedFromScanReturnedItemsActivity", isStartedFromScanReturnActivity);
        intent.putExtra("isOpenedFromMultipleSelectionScreens", isOpenedFromMultipleSelectionScreens);
        return intent;
    }

    public Intent getIntentMultipleSizesScreen(Context context, boolean isStartedFromScanReturnActivity, boolean isOpenedFromMultipleSelectionScreens) {
        Intent intent = new Intent(context, SelectSizesForSmartBarcodeActivity.class);
        intent.putExtra("isStartedFromScanReturnedItemsActivity", isStartedFromScanReturnActivity);
        intent.putExtra("isOpenedFromMultipleSelectionScreens", isOpenedFromMultipleSelectionScreens);
        return intent;
    }

    /**
     * A status outside 1 to 8 matches no case and leaves the view unchanged; stopName is used only
     * for status 3, as the format argument of its message.
     */
    public void changeStatusForSmartBarcode(TextView textView, Resources resources, Context context, int status, String stopName) {
        switch(status) {
            case SmartBarcodeHelper.MESSAGE_OKAY_DO_NOT_RETURN:
                textView.setText(resources.getString(R.string.txtOkDoNotReturn));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_okay));
                break;
            case SmartBarcodeHelper.MESSAGE_CUSTOMER_NOT_ON_THIS_ROUTE:
                textView.setText(resources.getString(R.string.msgSmartBarcodeCustomerNotOnThisRoute));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
            case SmartBarcodeHelper.MESSAGE_THIS_GARMENT_IS_FOR_DIFFERENT_STOP:
                textView.setText(resources.getString(R.string.msgSmartBarcodeForDifferentStop, stopName));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
            case SmartBarcodeHelper.MESSAGE_MULTIPLE_CUSTOMERS_HAVE_USED_THIS_CODE:
                textView.setText(resources.getString(R.string.msgSmartBarcodeMultipleCustomersHaveUsedThisCode));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
            case SmartBarcodeHelper.MESSAGE_SMARTBARCODE_NOT_MATCHING_WEARER_WITH_PRODUCT:
                textView.setText(resources.getString(R.string.msgSmartBarcodeNotMatchingWearerWithProduct));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
            case SmartBarcodeHelper.MESSAGE_BELONGS_ANOTHER_WEARER_INVENTORY:
                textView.setText(resources.getString(R.string.msgItemBelongsToAnotherWearerInventory));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
            case SmartBarcodeHelper.MESSAGE_MBYO_CANNOT_RETURN:
                textView.setText(resources.getString(R.string.msgMBYOCannotReturn));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
            case MESSAGE_CANNOT_SCAN_SMARTBARCODE_FOR_NEW_WEARER:
                textView.setText(resources.getString(R.string.msgSmartBarcodeCannotBeScannedForNewWearer));
                textView.setBackground(ContextCompat.getDrawable(context, R.drawable.tv_rounded_corners_nf));
                break;
        }
    }

    /**
     * Changes the given list in place, and only when the MERCHANDISEBUYOUTCHARGE module is on and
     * defaultLocker is false. Wearers without an active wearer inventory for smart barcodes are
     * removed through the iterator, which avoids a ConcurrentModificationException; the list must
     * support remove.
     */
    public void filterWearersList(boolean defaultLocker, List<WearerDTO> wearers) {
        if(RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE") && !defaultLocker && wearers != null && !wearers.isEmpty()) {
            for(Iterator<WearerDTO> iterator = wearers.iterator(); iterator.hasNext(); ) {
                WearerDTO wd = iterator.next();
                if(!DatabaseHelper.getInstance().getTransactionDBManager().hasAnyActiveWearerInventoriesForSmartBarcode(wd.getId())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * The title and message reach the dialog as PARAM_TITLE and PARAM_MESSAGE arguments, and the
     * yes and no button texts are set directly.
     */
    public void showPopup(FragmentManager fragmentManager, Resources resources) {
        QuestionAlreadyScannedItemsYesNoDialog dialog = new QuestionAlreadyScannedItemsYesNoDialog();
        dialog.setBntYesMessage(resources.getString(R.string.msgYes));
        dialog.setBntNoMessage(resources.getString(R.string.msgNo));
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", resources.getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", resources.getString(R.string.titleSmartBarcodeAlreadyScanned));
        dialog.setArguments(args);
        dialog.show(fragmentManager, "");
    }

    /**
     * A transaction already of type 804 is cancelled directly. Otherwise the type 804 transaction
     * with the same id code (string1) and wearer inventory is looked up and cancelled if it
     * exists. The argument itself must not be null.
     */
    public void deleteScanReturnedTransactionIfExists(TransactionDTO transaction) {
        if(transaction.getType() != 804) {
            transaction = DatabaseHelper.getInstance().getTransactionDBManager().getCurrentTransactionTypeForIdCodeAndWearerInventory(transaction.getString1(),
                804, transaction.getWearerInvID());
        }
        if(transaction != null) {
            new ScanReturnItemProcess().cancelReturnedItemTransaction(transaction);
        }
    }

    public Intent getNextActivity(boolean isReturnedItems, Context context) {
        Class cls = isReturnedItems ? ScanReturnedItemsActivity.class : ScanItemActivity.class;
        return new Intent(context, cls);
    }

    /**
     * Returns a SQL fragment that begins with and, so it must follow an existing condition, and it
     * refers to the aliases CP and WI of the enclosing query. The default-locker form has one
     * placeholder. The other form has five: four for the type list and one for the type in the T2
     * subquery, which the caller must bind in that order.
     */
    public String queryForExcludingLossOrMBYO(boolean defaultLocker) {
        if(defaultLocker) {
            return " and CP.MERCHANDISEBUYOUTCHARGE = ?" + "\n";
        } else {
            return " and (WI.TRANSACTIONDTO_ID is null" + " or\n" + "       WI.TRANSACTIONDTO_ID not in\n" + "       (select T.ID\n" + "           from TRANSACTIONDTO T\n"
                + "          where T.TYPE in (?, ?, ?, ?)) or\n" + "       (WI.TRANSACTIONDTO_ID = (select T2.ID from TRANSACTIONDTO T2 where T2" +
                ".TYPE = ?) and WI.MAXINV > 0))";
        }
    }

    /**
     * Only the first five digits are looked up; for example, 0123456789 queries 01234.
     */
    public List<Long> getCustomersSBCHistoryList(String value) {
        return DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager().getCustomersSBCHistoryList(value.substring(0, 5));
    }
}

package abs.ra.activity.contract.processes;

import abs.ra.R;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * This class checks if the maximum QMG quantity is not exceeded
 * <p>
 * It also shows a warning when the max is exceeded
 *
 */
public class QMGMaximumCheckProcess {
    private Activity currentActivity;
    private RSContractProdQMGLDTO currentContractProdQMGLimit;

    /**
     * Passed to the database sums so that the current consumption point
     * can be left out of the already entered quantities
     */
    private boolean avoidCurrentConsumptionPoint;
    private CustomerProductDTO currentCustomerProduct;
    private int factorIncreasedWeeklyUsage;
    private boolean isBillingMethod6BillingScreen;

    public QMGMaximumCheckProcess(Activity currentActivity, RSContractProdQMGLDTO currentContractProdQMGLimit) {
        this.currentActivity = currentActivity;
        this.currentContractProdQMGLimit = currentContractProdQMGLimit;
        this.avoidCurrentConsumptionPoint = false;
    }

    public QMGMaximumCheckProcess(Activity currentActivity, RSContractProdQMGLDTO currentContractProdQMGLimit,
                                  CustomerProductDTO customerProduct, int factor) {
        this.currentActivity = currentActivity;
        this.currentContractProdQMGLimit = currentContractProdQMGLimit;
        this.currentCustomerProduct = customerProduct;
        this.avoidCurrentConsumptionPoint = false;
        this.factorIncreasedWeeklyUsage = factor;
        this.isBillingMethod6BillingScreen = true;
    }

    public QMGMaximumCheckProcess(Activity currentActivity, RSContractProdQMGLDTO currentContractProdQMGLimit,
                                  CustomerProductDTO customerProduct, boolean avoidCurrentConsumptionPoint) {
        this.currentActivity = currentActivity;
        this.currentContractProdQMGLimit = currentContractProdQMGLimit;
        this.currentCustomerProduct = customerProduct;
        this.avoidCurrentConsumptionPoint = avoidCurrentConsumptionPoint;
    }

    /**
     * Retrieves the sum up of all the previously entered type quantity
     *
     * @param type - the type of quantity to be retrieved (1 billing, 2 circulating inventory, 3 delivery)
     * @return the sum, or 0 when there is no current customer product
     */
    private int retrieveExistingQtyPerCheckType(int type) {
        if (currentCustomerProduct != null) {
            return retrieveExistingQtyPerCheckTypeAndCustomerProduct(type);
        }
        return 0;
    }

    /**
     * Retrieves the sum up of all the previously entered type quantity related
     * to the current customer product
     *
     * @param type - the type of quantity to be retrieved (1 billing, 2 circulating inventory, 3 delivery)
     * @return the sum, or 0 for an unknown type
     */
    private int retrieveExistingQtyPerCheckTypeAndCustomerProduct(int type) {
        switch (type) {
            case 3: // delivery
                return sumOfDeliveryQty();
            case 1: // billing
                return sumOfBillingQty();
            case 2: // circulating inventory
                return sumOfCircInventoryQty();
            default:
                return 0;
        }
    }

    private int sumOfDeliveryQty() {
        int sumOfDeliveryQty = DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
                .getSumOfDeliveryQty(currentCustomerProduct.getId(), avoidCurrentConsumptionPoint);

        if (this.currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()) {
            int days = this.factorIncreasedWeeklyUsage;

            sumOfDeliveryQty = sumOfDeliveryQty * days;
        }

        return sumOfDeliveryQty;
    }

    private int sumOfCircInventoryQty() {
        int sumOfCircInventoryQty = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                .getSumOfCircInventoryQty(currentCustomerProduct.getId(), true, avoidCurrentConsumptionPoint);

        if (this.currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()) {
            int days = this.factorIncreasedWeeklyUsage;

            sumOfCircInventoryQty = sumOfCircInventoryQty * days;
        }

        return sumOfCircInventoryQty;
    }

    private int sumOfBillingQty() {
        int sumOfBillingQty = 0;

        if (this.currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            sumOfBillingQty = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                    .getSumOfBillingQtyForSales(currentCustomerProduct.getId(), this.avoidCurrentConsumptionPoint);
        } else {
            sumOfBillingQty = DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                    .getSumOfBillingQty(currentCustomerProduct.getId(), avoidCurrentConsumptionPoint);

            if (this.currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()) {
                int days = this.factorIncreasedWeeklyUsage;

                sumOfBillingQty = sumOfBillingQty * days;
            }
        }

        return sumOfBillingQty;
    }

    private boolean hasQtyExceededMax(int qty, int type) {
        long maxQty = getMaxQtyPerType(type);
        return maxQty > 0 && (retrieveExistingQtyPerCheckType(type) + qty) > maxQty;
    }

    private long getMaxQtyPerType(int type) {
        long qty = 0; // by default 0, which means it can be ignored
        switch (type) {
            case 3: // delivery
                qty = currentContractProdQMGLimit.getMaxDeliveryQuantity();
                break;
            case 1: // billing
                qty = currentContractProdQMGLimit.getMaxBillingQuantity();
                break;
            case 2: // circulating inventory
                qty = currentContractProdQMGLimit.getMaxCirculatingInventory();
                break;
        }
        return qty;
    }

    /**
     * Checks if the quantity entered exceeds the negotiated QMG value for the type
     * and shows a warning if so
     *
     * @param qty
     * @param type
     * @return true - if exceeded, otherwise false
     */
    public boolean isMaxContractQtyExceeded(int qty, int type) {
        if (this.currentContractProdQMGLimit == null) {
            return false;
        }
        // Delivery, Circ Inv and/or Billing quantity exceeds the negotiated max
        boolean hasQtyExceededMax = hasQtyExceededMax(qty, type);
        if (hasQtyExceededMax) {
            showMaxCheckAlertDialog(type);
        }
        return hasQtyExceededMax;
    }

    /**
     * Checks if all the quantities entered exceed negotiated QMG values
     *
     * @param consPointProd
     * @return true - if exceeded, otherwise false
     */
    public boolean isMaxContractQtyExceeded(ConsumpPointProdDTO consPointProd) {
        if (this.currentContractProdQMGLimit == null) {
            return false;
        }
        // Delivery, Circ Inv and/or Billing quantity exceeds the negotiated max
        for (int type = 1; type <= 3; type++) {

            int qty = getQtyToCheckForType(consPointProd, type);
            if (hasQtyExceededMax(qty, type)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Checks if all the quantities entered exceed negotiated QMG values
     * and shows a warning for each exceeded type
     *
     * @param consPointProd
     */
    public void isMaxContractQtyExceededForBM6(ConsumpPointProdDTO consPointProd) {
        if (this.currentContractProdQMGLimit == null) {
            return;
        }
        // Delivery, Circ Inv and/or Billing quantity exceeds the negotiated max
        for (int type = 1; type <= 3; type++) {
            int qty = getQtyToCheckForType(consPointProd, type);
            if (hasQtyExceededMax(qty, type)) {
                showMaxCheckAlertDialog(type);
            }
        }
    }

    /**
     * Returns the quantity per type
     *
     * @param consPointProd
     * @param type
     * @return quantity value
     */
    public int getQtyToCheckForType(ConsumpPointProdDTO consPointProd, int type) {
        switch (type) {
            case 3: // delivery
                return DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().getDeliveryQty();
            case 1: // billing
                return consPointProd.getBillingQty();
            case 2: // circulating inventory
                return consPointProd.getCircInventory();
            default:
                return 0;
        }
    }

    /**
     * Show the alert dialog for max check QMG
     *
     * @param type
     */
    private void showMaxCheckAlertDialog(int type) {
        String screenName = "";
        switch (type) {
            case 3: // delivery
                if (this.isBillingMethod6BillingScreen) {
                    screenName = this.currentActivity.getResources().getString(R.string.txtBM6Delivery);
                }

                showAlertDialog(this.currentContractProdQMGLimit.getMaxDeliveryQuantity(), screenName);
                break;
            case 1: // billing
                if (this.isBillingMethod6BillingScreen) {
                    screenName = this.currentActivity.getResources().getString(R.string.txtBM6Billing);
                }

                showAlertDialog(this.currentContractProdQMGLimit.getMaxBillingQuantity(), screenName);
                break;
            case 2: // circulating inventory
                if (this.isBillingMethod6BillingScreen) {
                    screenName = this.currentActivity.getResources().getString(R.string.txtBM6CircInv);
                }

                showAlertDialog((int) this.currentContractProdQMGLimit.getMaxCirculatingInventory(), screenName);
                break;
        }
    }

    /**
     * Displays the alert dialog that warns the driver that the max product quantity was exceeded
     *
     * @param maxAllowed
     */
    public void showAlertDialog(int maxAllowed, String screenName) {
        String msgDB = this.currentActivity.getResources().getString(R.string.msgMaxAllowedExceeded, new Object[]{Integer.valueOf(maxAllowed)});

        if (this.isBillingMethod6BillingScreen) {
            msgDB = this.currentActivity.getResources().getString(R.string.msgMaxAllowedExceededBM6, new Object[]{screenName, Integer.valueOf(maxAllowed)});
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity).setCancelable(false)
                .setTitle(R.string.titleWarning).setMessage(msgDB)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                });

        alert.show();
    }
}

/*
 * Shows and edits the service-quantity contract product. On setup it counts the UIS items already
 * linked to this customer product and stop, and shows that count as the billing quantity. Total
 * cost and the changed-rental marker are worked out from the rental and quantity fields, and the
 * delivery, comment and gain-reason sections are hidden. Saving accepts only a quantity at least
 * that count. It then writes the edit billing transaction and stamps today's date on the product's
 * modify transaction. Last, it creates one UIS item with a matching transaction for each unit
 * added. serviceQty and difference carry the counts between these steps.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BM1ServiceCPActivity extends ContractProductDetailsActivity {

    private LinearLayout layoutDeliveryStartDateBM1ServiceCP;
    private LinearLayout layoutDeliveryCollection;

    private View divider;
    private View divider2;

    /**
     * Number of UIS item quantity ids found for this customer product at load time; it is the
     * lowest billing quantity a save accepts and the base from which difference is measured.
     */
    private int serviceQty;
    /**
     * Units added on the last save, entered quantity minus serviceQty;
     * createUISItemDTOAndTransactionEntries loops this many times.
     */
    private int difference;

    @Override
    protected void initViewAndData() {
        super.initViewAndData();

        // Reloads the customer product and customer by the ids held in RouteAssistantApp; the
        // customer must exist, since its id is read just below.
        currentCustomerProduct = DatabaseHelper.getInstance().getCustProdDBMgr()
                .queryForId(RouteAssistantApp.getCurrentCustomerProductId());

        currentCustomer =  DatabaseHelper.getInstance()
                .getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        // With no current stop, -1 is passed as the stop id; only the size of the returned id list
        // is kept.
        serviceQty = DatabaseHelper.getInstance().getUISItemDBManager().getQuantityIDsForCustomerProduct(
                currentStop != null ? currentStop.getId() : -1L, currentCustomer.getId(), currentCustomerProduct).size();

        layoutDeliveryStartDateBM1ServiceCP = (LinearLayout) findViewById(R.id.layoutDeliveryStartDate);
        layoutDeliveryCollection = (LinearLayout) findViewById(R.id.layoutDeliveryCollectionTitle);

        divider = findViewById(R.id.dividerContractProduct);
        divider2 = findViewById(R.id.divider2ContractProduct);

        TextView txtBillingQty = (TextView) findViewById(R.id.billingQuantity);
        // The quantity label is changed to read as a service quantity, and the field is preloaded
        // with the existing count.
        txtBillingQty.setText(getApplicationContext().getResources().getString(R.string.serviceQty));

        editBillingQty.setText(String.valueOf(serviceQty));

        // The consumption-point list is hidden but keeps its space (INVISIBLE, not GONE); it is
        // skipped when the field is null.
        if (recyclerConsPoint != null) {
            recyclerConsPoint.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void updateFields() {
        // Fills the billing method description and rental price, leaving the rental field blank
        // when the product has no rent price; rental editing follows isBillingEditable and
        // quantity editing follows isLogisticEditable.
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentCustomerProduct.getBillingScreenId(), currentCustomerProduct.getInventoryBillingType()));

        editRentalAmount.setText(currentCustomerProduct.getRentPrice() != null ? Utils.formatDouble(currentCustomerProduct.getRentPrice(),
                RouteAssistantApp.getNoOfPriceDecimals()) : "");

        editRentalAmount.setContractAndHeaderSettings(isBillingEditable);
        editBillingQty.setContractAndHeaderSettings(isLogisticEditable);
    }

    @Override
    protected void refreshData() {
        showRequiredFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Visibility is applied again each time the screen returns to the foreground, after the
        // parent's resume handling.
        refreshData();
    }

    @Override
    protected void showRequiredFields() {
        // Does not call the parent version; it sets every section itself, showing billing, rental,
        // quantity and total and hiding delivery, comment and gain reason.
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal marker shows only when the product has a season type id.
        txtSeasonalItem.setVisibility(currentCustomerProduct.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);

        divider.setVisibility(View.INVISIBLE);
        divider2.setVisibility(View.INVISIBLE);
        layoutDeliveryStartDateBM1ServiceCP.setVisibility(View.INVISIBLE);
        editBillingComment.setVisibility(View.INVISIBLE);
        layoutDeliveryCollection.setVisibility(View.INVISIBLE);
        layoutGainReason.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

       // Delete and save are fully handled here and return true, so the parent handler never sees
       // them.
       if (id == R.id.action_deleteProduct) {
            askQuitTransactionQuestion();
            return true;
        } else if (id == R.id.action_saveProduct) {
            // A quantity below the starting count is refused with a message and nothing is
            // written.
            if (Integer.parseInt(editBillingQty.getText().toString()) < serviceQty) {
                CustomToast.showLong(getApplicationContext(), getApplicationContext().getResources().getString(R.string.msgReductions));
            } else {
                // Example: starting count 3 and entered 5 give difference 2; entered 3 gives 0, so
                // the three calls below still run but the loop makes no items.
                difference = Integer.parseInt(editBillingQty.getText().toString()) - serviceQty;

                // Order: the edit billing transaction first, then the modify transaction's date,
                // then the per-unit items and transactions, each of which records
                // editTransactionID.
                createEditBillingTransaction();
                modifyDateForEditBillingTransaction();
                createUISItemDTOAndTransactionEntries();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds the customer product's modify transaction and, when one exists, refreshes it from the
     * database before setting its long date to today, so the update is applied to the stored copy.
     */
    private void modifyDateForEditBillingTransaction() {
        TransactionDTO modifyTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
                .getModifyTransactionForCustomerProduct(currentCustomerProduct.getId());

        if (modifyTransaction != null) {
            DatabaseHelper.getInstance().getTransactionDBManager().refresh(modifyTransaction);
            modifyTransaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()));
            DatabaseHelper.getInstance().getTransactionDBManager().update(modifyTransaction);
        }
    }

    @Override
    protected void updateCostAmount() {
        // Total cost is quantity times rental rate, e.g. 4 × 12.5 = 50.0, formatted to the app's
        // price decimals; a non-numeric quantity counts as 0.
        double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());

        int quantityValue = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;

        double totalCostAmount = quantityValue * rentalAmount;
        editTotalCostAmount.setText(Utils.formatDouble(totalCostAmount, RouteAssistantApp.getNoOfPriceDecimals()));

        // The original-rental marker shows when a rate above zero is entered for a product with no
        // rent price, or when the entered rate differs from the stored one.
        boolean isOriginalRentalChanged = (currentCustomerProduct.getRentPrice() == null && rentalAmount > 0.0) ||
                (currentCustomerProduct.getRentPrice() != null && rentalAmount != currentCustomerProduct.getRentPrice());
        txtOriginalRental.setVisibility(isOriginalRentalChanged ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected boolean isAnyFieldChanged() {

        // When the app flags an exceeded decrease adjustment, no change is ever reported.
        if (RouteAssistantApp.isExceedDecreaseAdjustment()) {
            return false;
        }

        Double valRentalRate = currentCustomerProduct.getRentPrice();
        // Rental counts as changed when a blank stored price now has text, or, when billing is
        // editable, the two values differ once formatted to the price decimals, so 12.5 and 12.50
        // compare equal.
        if ((valRentalRate == null && editRentalAmount.isShown() && !"".equals(editRentalAmount.getText().toString())) ||
                (isBillingEditable && Utils.isNumber(editRentalAmount.getText().toString())
                        && !"".equals(editRentalAmount.getText().toString())
                        && !Utils.formatDouble(valRentalRate, RouteAssistantApp.getNoOfPriceDecimals()).equals(
                                Utils.formatDouble(Double.parseDouble(editRentalAmount.getText().toString()), RouteAssistantApp.getNoOfPriceDecimals())))) {
            return true;
        }

        // Any quantity other than the starting count is a change, including a lower one.
        if (Utils.isNumber(editBillingQty.getText().toString())) {
            if ((Integer.parseInt(editBillingQty.getText().toString()) - serviceQty) != 0)
                return true;
        }

        return false;
    }

    private void createUISItemDTOAndTransactionEntries() {
        // The customer, customer product and product are refreshed first so every new item links
        // to their stored state.
        DatabaseHelper.getInstance().getCustomerDBManager().refresh(currentCustomer);
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(currentCustomerProduct);
        DatabaseHelper.getInstance().getProductDbMgr().refresh(currentCustomerProduct.getProductDTO());

        for (int i = 0; i < difference; i++) {
            UISItemDTO uisItem = new UISItemDTO();
            uisItem.setCustomerDTO(currentCustomer);
            // Each new item has no id code and uses the product description as its location.
            uisItem.setIdCode(null);
            uisItem.setLocation(currentCustomerProduct.getProductDTO().getProductDescription());
            uisItem.setProductDTO(currentCustomerProduct.getProductDTO());
            uisItem.setPlpcId(currentCustomerProduct.getPlpcID());
            uisItem.setStatusCode("2");
            uisItem.setServiceStatusCode("23");
            uisItem.setMobileDeviceDataDTO(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

            // The item is created and refreshed before its transaction is built, because the
            // transaction stores the item's id in long16.
            DatabaseHelper.getInstance().getUISItemDBManager().create(uisItem);
            DatabaseHelper.getInstance().getUISItemDBManager().refresh(uisItem);

            TransactionDTO transaction = new TransactionDTO();
            transaction.setRouteID(currentRoute.getOriginalRouteID());
            transaction.setRouteDto(currentRoute);

            // In off-cycle mode no stop is attached and the status is 1; otherwise the current
            // stop is attached and the status is 0.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transaction.setStopID(currentStop.getOriginalID());
                transaction.setStopDto(currentStop);
            }

            transaction.setCustomerID(currentCustomer.getId());
            transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transaction.setType(851);
            transaction.setString1(null);
            transaction.setString2(null);
            transaction.setString3(null);
            transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
            // long1 to long3 hold the product, size and finance method ids, and long14 holds
            // editTransactionID.
            transaction.setLong1(currentCustomerProduct.getProductDTO().getId());
            transaction.setLong2(currentCustomerProduct.getSizeDTO().getId());
            transaction.setLong3(currentCustomerProduct.getFinMethodDTO().getID());
            transaction.setLong14(editTransactionID);
            transaction.setLong16(uisItem.getId());

            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
        }
    }
}

/*
 * Plain holder for one item a wearer is to return, with no ORM or Gson annotations, so it is
 * neither stored nor parsed here. Besides its accessors, it works out the amount to bill by
 * reading the wearer's inventory and transactions through DatabaseHelper. The result is one of
 * three values: amountBasedOnMax, a unit count times a replacement price, or amount.
 */
package abs.ra.dao;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;

import java.sql.SQLException;

public class ReturnItemsData {
    /**
     * wearerInventoryDtoID is the key for both database lookups in
     * computeAmountBasedOnLossChargeInventoryType.
     */
    private Long wearerDtoID;
    private Long wearerInventoryDtoID;
    private Long wearerNumber;
    private String wearerName;
    private String bank;
    private String locker;
    private String adminNumber;
    private int qtyToBeReturned;
    private int minLossStatus;
    private int maxLossStatus;
    private double amount;
    private double replacementPrice;
    private String productDescription;
    private String sizeDescription;
    private String productCode;
    /**
     * This alternative to amount is returned when a transaction says the item should be billed on
     * max.
     */
    private double amountBasedOnMax;
    private String departmentNumber;

    public Long getWearerDtoID() {
        return wearerDtoID;
    }

    public void setWearerDtoID(Long wearerDtoID) {
        this.wearerDtoID = wearerDtoID;
    }

    public Long getWearerInventoryDtoID() {
        return wearerInventoryDtoID;
    }

    public void setWearerInventoryDtoID(Long wearerInventoryDtoID) {
        this.wearerInventoryDtoID = wearerInventoryDtoID;
    }

    public Long getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(Long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getWearerName() {
        return wearerName;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getLocker() {
        return locker;
    }

    public void setLocker(String locker) {
        this.locker = locker;
    }

    public int getQtyToBeReturned() {
        return qtyToBeReturned;
    }

    public void setQtyToBeReturned(int qtyToBeReturned) {
        this.qtyToBeReturned = qtyToBeReturned;
    }

    public int getMinLossStatus() {
        return minLossStatus;
    }

    public void setMinLossStatus(int minLossStatus) {
        this.minLossStatus = minLossStatus;
    }

    public int getMaxLossStatus() {
        return maxLossStatus;
    }

    public void setMaxLossStatus(int maxLossStatus) {
        this.maxLossStatus = maxLossStatus;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public double getAmountBasedOnMax() {
        return amountBasedOnMax;
    }

    public void setAmountBasedOnMax(double amountBasedOnMax) {
        this.amountBasedOnMax = amountBasedOnMax;
    }

    public String getDepartmentNumber() {
        return departmentNumber;
    }

    public void setDepartmentNumber(final String departmentNumber) {
        this.departmentNumber = departmentNumber;
    }

    /**
     * Both lookups run first, whatever the loss-charge inventory type. The result can differ from
     * amount only when that type is 2. In that case a bill-on-max transaction wins and returns
     * amountBasedOnMax. Otherwise an inventory row whose transaction type is 306 is billed per
     * unit, and anything else falls back to amount.
     */
    public double computeAmountBasedOnLossChargeInventoryType() {
        double result;
        boolean shouldBillOnMax = DatabaseHelper.getInstance().getTransactionDBManager().existsInventoryTransactionThatShouldBillOnMax(this.wearerInventoryDtoID);
        WearerInventoryDTO wearerInventoryDTO;
        try {
            wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(this.wearerInventoryDtoID);
        } catch (SQLException e) {
            wearerInventoryDTO = null;
            RaLog.e(ReturnItemsData.class.getName(), e.getMessage(), e);
        }
        if (RouteAssistantApp.getLossChargeInventoryType() == 2) {
            if (shouldBillOnMax) {
                result = this.amountBasedOnMax;
            } else if (wearerInventoryDTO != null && wearerInventoryDTO.getTransaction() != null && wearerInventoryDTO.getTransaction().getType().intValue() == 306) {
                // The billed units are the transaction's long6 minus maxInv and nowReturned. For
                // example, 10 - 6 - 1 = 3 units at a replacement price of 12.5 gives 37.5. The
                // price comes from the inventory row, not from this object's replacementPrice.
                double billableQty = wearerInventoryDTO.getTransaction().getLong6() - wearerInventoryDTO.getMaxInv() - wearerInventoryDTO.getNowReturned();
                result = billableQty * wearerInventoryDTO.getReplacementPrice();
            } else {
                result = this.amount;
            }
        } else {
            result = this.amount;
        }
        return result;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }
}

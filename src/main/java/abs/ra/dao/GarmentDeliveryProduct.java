/*
 * Holds one garment line of a delivery in memory: its product, size and finishing-method keys, the
 * names shown for it, its code, the scanned and expected counts, and whether it belongs to another
 * stop. It has no persistence or serialization annotations and no logic beyond getters and
 * setters.
 */
package abs.ra.dao;

public class GarmentDeliveryProduct {
    private long productID;
    private long sizeID;
    private long finishingMethodID;

    private String garmentName;
    private String garmentSize;

    /**
     * Both counts start at 0, and nothing here keeps the scanned count within the to-be-delivered
     * count or stops it going negative.
     */
    private int scannedQuantity;
    private int toBeDeliveredQuantity;
    /**
     * Defaults to false until a caller sets it.
     */
    private boolean belongsToOtherStop;
    private String garmentCode;

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getGarmentName() {
        return garmentName;
    }

    public void setGarmentName(String garmentName) {
        this.garmentName = garmentName;
    }

    public String getGarmentSize() {
        return garmentSize;
    }

    public void setGarmentSize(String garmentSize) {
        this.garmentSize = garmentSize;
    }

    public int getScannedQuantity() {
        return scannedQuantity;
    }

    public void setScannedQuantity(int scannedQuantity) {
        this.scannedQuantity = scannedQuantity;
    }

    public int getToBeDeliveredQuantity() {
        return toBeDeliveredQuantity;
    }

    public void setToBeDeliveredQuantity(int toBeDeliveredQuantity) {
        this.toBeDeliveredQuantity = toBeDeliveredQuantity;
    }

    public String getGarmentCode() {
        return garmentCode;
    }

    public void setGarmentCode(String garmentCode) {
        this.garmentCode = garmentCode;
    }

    public boolean isBelongsToOtherStop() {
        return belongsToOtherStop;
    }

    public void setBelongsToOtherStop(boolean belongsToOtherStop) {
        this.belongsToOtherStop = belongsToOtherStop;
    }
}

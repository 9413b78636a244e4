/*
 * Carries one accountability row as a plain mutable bean: each column is a private field with a
 * matching getter and setter, and no method validates, converts or derives anything, so the values
 * read back are exactly those last set. A caller fills only the columns its query returns, and the
 * rest keep Java defaults, 0 for the numeric fields and null for the strings.
 */
package abs.ra.dao;

/**
 * One row of the wearer accountability screens (per customer/department, per wearer or per product):
 * the quantities delivered (out) and returned (in), read by WearerAccountabilityDBManager.
 */
public class WearerAccountabilityInfo {

    private long customerId;
    private String customerName;
    /**
     * customerNumber is text, separate from the numeric customerId above; the two are set
     * independently and nothing here keeps them consistent.
     */
    private String customerNumber;
    private long departmentNr;
    private long wearerId;
    /**
     * wearerNumber is an int, unlike the long wearerId, so values beyond the int range cannot be
     * held here.
     */
    private int wearerNumber;
    private String adminNumber;
    private String wearerFullName;
    private long productId;
    private String productDesc;
    private String productCode;
    private String size;
    /**
     * deliveryDate is kept as a raw long with no conversion in this class, so its unit is whatever
     * the setter is given.
     */
    private long deliveryDate;
    /**
     * Both quantities are plain ints with no sign or range check; a balance such as qtyOut minus
     * qtyIn has to be computed by the caller.
     */
    private int qtyIn;
    private int qtyOut;

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(String customerNumber) {
        this.customerNumber = customerNumber;
    }

    public long getDepartmentNr() {
        return departmentNr;
    }

    public void setDepartmentNr(long departmentNr) {
        this.departmentNr = departmentNr;
    }

    public long getWearerId() {
        return wearerId;
    }

    public void setWearerId(long wearerId) {
        this.wearerId = wearerId;
    }

    public int getWearerNumber() {
        return wearerNumber;
    }

    public void setWearerNumber(int wearerNumber) {
        this.wearerNumber = wearerNumber;
    }

    public String getAdminNumber() {
        return adminNumber;
    }

    public void setAdminNumber(String adminNumber) {
        this.adminNumber = adminNumber;
    }

    public String getWearerFullName() {
        return wearerFullName;
    }

    public void setWearerFullName(String wearerFullName) {
        this.wearerFullName = wearerFullName;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public int getQtyIn() {
        return qtyIn;
    }

    public void setQtyIn(int qtyIn) {
        this.qtyIn = qtyIn;
    }

    public int getQtyOut() {
        return qtyOut;
    }

    public void setQtyOut(int qtyOut) {
        this.qtyOut = qtyOut;
    }
}

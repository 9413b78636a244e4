/*
 * Plain in-memory holder for one product line of a soil count, with no database or serialization
 * annotations. It carries a product code and descriptions, a size, inventory, nextDelQty and
 * nextDelDate, an auto-soil flag, a billing screen id, sysReplPerc and an attached TransactionDTO,
 * all reached through getters and setters.
 */
package abs.ra.dao;

public class SoilCountProduct {

    /**
     * Boxed Long, so id stays null until set, while the primitive fields below default to 0 or
     * false.
     */
    private Long id;
    private String productCode;
    private String productDescription;
    private String sizeDescription;
    private int inventory;
    private int nextDelQty;
    /**
     * Null until setTransactionDTO is called; the setter stores the given reference as is.
     */
    private TransactionDTO transactionDTO;
    private boolean autoSoil;
    private int billingScreenID;
    /**
     * Held as a float; the setter accepts any value without a range check.
     */
    private float sysReplPerc;
    private long nextDelDate;

    /**
     * Leaves every field at its Java default: null for id, strings and transactionDTO, 0 for
     * numbers and false for autoSoil. Callers fill it through the setters.
     */
    public SoilCountProduct() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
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

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public TransactionDTO getTransactionDTO() {
        return transactionDTO;
    }

    public void setTransactionDTO(TransactionDTO transactionDTO) {
        this.transactionDTO = transactionDTO;
    }

    public boolean isAutoSoil() {
        return autoSoil;
    }

    public void setAutoSoil(boolean autoSoil) {
        this.autoSoil = autoSoil;
    }

    public int getBillingScreenID() {
        return billingScreenID;
    }

    public void setBillingScreenID(int billingScreenID) {
        this.billingScreenID = billingScreenID;
    }

    public float getSysReplPerc() {
        return sysReplPerc;
    }

    public void setSysReplPerc(float sysReplPerc) {
        this.sysReplPerc = sysReplPerc;
    }

    public long getNextDelDate() {
        return nextDelDate;
    }

    public void setNextDelDate(long nextDelDate) {
        this.nextDelDate = nextDelDate;
    }

    public int getNextDelQty() {
        return nextDelQty;
    }

    public void setNextDelQty(int nextDelQty) {
        this.nextDelQty = nextDelQty;
    }
}

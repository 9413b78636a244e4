/*
 * Mutable in-memory holder for a product's codes, descriptions, planned and actual quantities and
 * yes/no flags, with no database or JSON mapping. Identity rests on the id alone, so equals and
 * hashCode agree, and two instances with equal ids, or with both ids null, count as equal.
 */
package abs.ra.dao;

import java.util.Objects;

/**
 * hashCode depends on the mutable id, so changing the id while an instance sits in a HashSet or
 * HashMap key makes it unfindable there.
 */
public class DeliveryProduct {
    /** The id. */
    private Long id;

    /** The product code. */
    private String productCode;

    /** The product description. */
    private String productDescription;

    private String tube;

    /** The size description. */
    private String sizeDescription;

    /**
     * The planned quantities are Strings while the actual ones are Longs, so comparing planned
     * with actual needs parsing first.
     */
    private String toDeliverQty;

    private String toPickUpQty;

    /** The deliver pick up type. */
    private Long deliverPickUpType;

    /**
     * Boxed Long fields start as null, so unboxing one before it is set throws
     * NullPointerException.
     */
    private Long transactionID;

    /**
     * Primitive booleans start as false until set.
     */
    private boolean confirmYN;

    private Long actualDeliverQty;

    private Long actualPickUpQty;

    private boolean enterPickYN;

    /** The source id. */
    private Long sourceID;

    /** The straight or even return. */
    private boolean straightEvenReturnYN;

    private String deliverySchemeCode;

    /**
     * Starts at 0 until setProductType is called.
     */
    private int productType;

    /**
     * Gets the id.
     *
     * @return the id
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets the id.
     *
     * @param id
     *            the new id
     */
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

    public Long getDeliverPickUpType() {
        return deliverPickUpType;
    }

    public void setDeliverPickUpType(Long deliverPickUpType) {
        this.deliverPickUpType = deliverPickUpType;
    }

    public Long getSourceID() {
        return sourceID;
    }

    public void setSourceID(Long sourceID) {
        this.sourceID = sourceID;
    }

    public boolean isConfirmYN() {
        return confirmYN;
    }

    public void setConfirmYN(boolean confirmYN) {
        this.confirmYN = confirmYN;
    }

    public boolean isEnterPickYN() {
        return enterPickYN;
    }

    public void setEnterPickYN(boolean enterPickYN) {
        this.enterPickYN = enterPickYN;
    }

    public boolean isStraightEvenReturnYN() {
        return straightEvenReturnYN;
    }

    public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
        this.straightEvenReturnYN = straightEvenReturnYN;
    }

    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }


    public String getTube() {
        return tube;
    }

    public void setTube(String tube) {
        this.tube = tube;
    }

    public String getToDeliverQty() {
        return toDeliverQty;
    }

    public void setToDeliverQty(String toDeliverQty) {
        this.toDeliverQty = toDeliverQty;
    }

    public String getToPickUpQty() {
        return toPickUpQty;
    }

    public void setToPickUpQty(String toPickUpQty) {
        this.toPickUpQty = toPickUpQty;
    }

    public Long getTransactionID() {
        return transactionID;
    }

    public void setTransactionID(Long transactionID) {
        this.transactionID = transactionID;
    }

    public Long getActualDeliverQty() {
        return actualDeliverQty;
    }

    public void setActualDeliverQty(Long actualDeliverQty) {
        this.actualDeliverQty = actualDeliverQty;
    }

    public Long getActualPickUpQty() {
        return actualPickUpQty;
    }

    public void setActualPickUpQty(Long actualPickUpQty) {
        this.actualPickUpQty = actualPickUpQty;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    @Override
    public boolean equals(Object obj) {
        // Only ids are compared, through Objects.equals, so all other fields are ignored and two
        // null ids match.
        return obj instanceof DeliveryProduct ? Objects.equals(getId(), ((DeliveryProduct) obj).getId()) : false;
    }

    @Override
    public int hashCode() {
        // Built from the id alone to match equals; for a null id, Objects.hash gives 31, since 31
        // * 1 + 0 = 31.
        return Objects.hash(id);
    }
}

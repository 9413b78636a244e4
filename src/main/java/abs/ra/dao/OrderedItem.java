/*
 * Plain holder of the text for one ordered line: product, custom, size and finishing-method
 * descriptions, the product and custom codes, and the ordered quantity. It has no database or JSON
 * annotations and no behaviour beyond getters and setters, so whatever fills it decides the format
 * of each string.
 */
package abs.ra.dao;

public class OrderedItem {
	private String productDesc ;
	private String customDesc ;
	private String sizeDesc ;
	private String finishingMethodDesc ;
	/**
	 * Kept as text rather than a number; nothing here parses or checks it.
	 */
	private String orderedQty ;
	private String customCode;
	private String productCode;
	
	public String getProductDesc() {
		return productDesc;
	}
	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}
	public String getCustomDesc() {
		return customDesc;
	}
	public void setCustomDesc(String customDesc) {
		this.customDesc = customDesc;
	}
	public String getCustomCode() {
		return customCode;
	}
	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}
	public String getProductCode() {
		return productCode;
	}
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}
	public String getSizeDesc() {
		return sizeDesc;
	}
	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}
	public String getFinishingMethodDesc() {
		return finishingMethodDesc;
	}
	public void setFinishingMethodDesc(String finishingMethodDesc) {
		this.finishingMethodDesc = finishingMethodDesc;
	}
	public String getOrderedQty() {
		return orderedQty;
	}
	public void setOrderedQty(String orderedQty) {
		this.orderedQty = orderedQty;
	}
}

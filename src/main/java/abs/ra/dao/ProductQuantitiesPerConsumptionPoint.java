/*
 * Holds, as plain strings, one product's size and its delivery and pick-up quantities for a single
 * consumption point; it has no database or Gson annotations and no logic of its own.
 */
package abs.ra.dao;

public class ProductQuantitiesPerConsumptionPoint {

	private String consPointID;
	
	private String consPointDescription;
	
	private String consPointNumber;
	
	private String productCode;
	
	private String productDesc;
	
	private String productSize;
	
	/**
	 * Both quantities are kept as text with no parsing or checks, so callers that need numbers
	 * must convert them and cope with null, empty or non-numeric values.
	 */
	private String toDeliverQty;
	
	private String toPickUpQty;

	public String getConsPointID() {
		return consPointID;
	}

	public void setConsPointID(String consPointID) {
		this.consPointID = consPointID;
	}

	public String getConsPointDescription() {
		return consPointDescription;
	}

	public void setConsPointDescription(String consPointDescription) {
		this.consPointDescription = consPointDescription;
	}

	public String getConsPointNumber() {
		return consPointNumber;
	}

	public void setConsPointNumber(String consPointNumber) {
		this.consPointNumber = consPointNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getProductSize() {
		return productSize;
	}

	public void setProductSize(String productSize) {
		this.productSize = productSize;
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
	
}

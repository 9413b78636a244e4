/*
 * Converts a wearer's inventory entries from a server payload into rows of an ORMLite table.
 * Entries arrive in one of two ways: as ksoap2 SoapObjects, which getDTOFromSoap reads attribute
 * by attribute, or as Gson-filled objects whose related ids sit in the *Temp fields, which
 * saveWearerInventoryList handles. Both paths build product, size, finishing, emblem and grade
 * references from bare ids and attach the wearer. They then reuse the local id and transaction of
 * a previously stored entry, found in a caller-supplied map keyed by wearerInventoryID, and save
 * the row. Finally they hand the entry to WearerInventoryModDTO to save its modifications.
 */
package abs.ra.dao;

import abs.ra.db.DatabaseHelper;
import abs.ra.db.WearerInventoryDBManager;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = WearerInventoryDBManager.class, tableName = "WearerInventoryDTO")
public class WearerInventoryDTO implements Serializable {

	public static final int NO_LOSS = 0;
	public static final int LOSS_NOT_CHARGED = 1;
	public static final int LOSS_WARNING_PERIOD = 2;
	public static final int LOSS_CHARGED = 3;

	/**
	 * These names must match the columns the annotations below produce. COLUMN_CUSTOMER_ID and
	 * COLUMN_LOSS_STATUS match customerID and lossStatus only because ORMLite names a column after
	 * its field when no columnName is given. COLUMN_FINISHINGMETHODDTO_ID repeats a literal in the
	 * finishingMethodDTO annotation. A rename on one side must therefore be made on the other.
	 */
	public static final String COLUMN_CUSTOMER_ID = "customerID";
	public static final String COLUMN_WEARERDTO_ID = "wearerDto_id";
	public static final String COLUMN_NAME_WEARERINVDTO_ID = "id";
	public static final String COLUMN_NAME_ORIGINAL_WEARERINV_ID = "wearerInventoryID";
	public static final String COLUMN_NAME_DATE_ACTIVE = "dateActive";
	public static final String COLUMN_NAME_DATE_INACTIVE = "dateInactive";
	public static final String COLUMN_NAME_MAX_INV = "maxInv";
	public static final String COLUMN_NAME_CIRC_INV = "circInv";
	public static final String COLUMN_NAME_CHANGES_PER_WEEK = "changesPerWeek";
	public static final String COLUMN_NAME_ACTIVEYN = "activeYN";
	public static final String COLUMN_PRODUCTDTO_ID = "productdtoID";
	public static final String COLUMN_SIZEDTO_ID = "sizedtoID";
	public static final String COLUMN_FINISHINGMETHODDTO_ID = "finishingmethoddtoID";
	public static final String COLUMN_NAME_TRANSACTION_ID = "transactionDto_id";
	public static final String COLUMN_NAME_REMARK = "remark";
	public static final String COLUMN_NOW_RETURNED = "nowReturned";
	public static final String COLUMN_QTY_TO_BE_RETURNED = "qtyToBeReturned";
	public static final String COLUMN_LOSS_CHARGE_INVOICE_LINE_ID = "lossChargeInvoiceLine_ID";
	public static final String COLUMN_NOW_BILLED = "nowBilled";
	public static final String COLUMN_REPLACEMENT_PRICE = "replacementPrice";
	public static final String COLUMN_LOSS_STATUS = "lossStatus";
	public static final String COLUMN_ORIGINAL_LOSS_STATUS = "originalLossStatus";
	public static final String COLUMN_SPECIAL_GRADE_ID = "specialGrade_id";
	public static final String COLUMN_EXT_LOSS_CHARGE_INVOICE_LINE_ID = "extLossChargeInvoiceLineID";
	public static final String COLUMN_SUPPRESS_STATE_TAX_LOSS = "suppressStateTaxLoss";
	public static final String COLUMN_EMBLEMTEMPLATEDTO_ID = "emblemTemplateDtoID";

	@SerializedName("AC")
	@DatabaseField(columnName = COLUMN_NAME_ACTIVEYN, dataType = DataType.BOOLEAN)
	private boolean activeYN;

	/**
	 * Server-side id of the entry, separate from the local generated id; it keys the map both
	 * import paths share, and neither path saves an entry whose value is 0.
	 */
	@SerializedName("WI")
	@DatabaseField(columnName = COLUMN_NAME_ORIGINAL_WEARERINV_ID, dataType = DataType.LONG)
	private long wearerInventoryID;

	@SerializedName("CU")
	@DatabaseField(canBeNull = false, dataType = DataType.LONG)
	private long customerID;

	@SerializedName("DA")
	@DatabaseField(canBeNull = false, columnName = COLUMN_NAME_DATE_ACTIVE, dataType = DataType.LONG)
	private long dateActive;

	@SerializedName("DI")
	@DatabaseField(columnName = COLUMN_NAME_DATE_INACTIVE, dataType = DataType.LONG)
	private long dateInactive;

	/**
	 * Gson-only, not a column: saveWearerInventoryList turns this id into productDTO, and FI, SI,
	 * SG and TI feed finishingMethodDTO, sizeDTO, specialGrade and emblemTemplateDTO the same way.
	 */
	@SerializedName("PI")
	private long productIDTemp;

	/**
	 * Deleting the referenced finishing method row sets this column to NULL rather than removing
	 * the entry; foreignAutoRefresh loads the full FinishingMethodDTO whenever this row is read.
	 */
	@DatabaseField(columnDefinition = "long references FinishingMethodDTO(id) on delete set NULL", foreign = true, columnName = "finishingmethoddtoID", foreignAutoRefresh = true)
	private FinishingMethodDTO finishingMethodDTO;

	@SerializedName("FI")
	private long finishingMethodIDTemp;

	/**
	 * Required column: both import paths always set a ProductDTO, even when the parsed id is 0.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references ProductDTO(id) on delete set NULL", foreign = true, columnName = COLUMN_PRODUCTDTO_ID, foreignAutoRefresh = true)
	private ProductDTO productDTO;

	@SerializedName("LCIL")
	@DatabaseField(columnName = COLUMN_EXT_LOSS_CHARGE_INVOICE_LINE_ID, dataType = DataType.LONG)
	private long extLossChargeInvoiceLineID;

	@DatabaseField(columnName = COLUMN_LOSS_CHARGE_INVOICE_LINE_ID, dataType = DataType.LONG)
	private long lossChargeInvoiceLineID;

	@DatabaseField(columnName = COLUMN_NOW_RETURNED, dataType = DataType.INTEGER)
	private int nowReturned;

	@DatabaseField(columnName = COLUMN_NOW_BILLED, dataType = DataType.INTEGER)
	private int nowBilled;

	@DatabaseField(columnName = COLUMN_QTY_TO_BE_RETURNED, dataType = DataType.INTEGER)
	private int qtyToBeReturned;

	@DatabaseField(dataType = DataType.INTEGER)
	private int lossStatus;

	@DatabaseField(columnName = COLUMN_ORIGINAL_LOSS_STATUS, dataType = DataType.INTEGER)
	private int originalLossStatus;

	@SerializedName("MI")
	@DatabaseField(columnName = COLUMN_NAME_MAX_INV, dataType = DataType.INTEGER)
	private int maxInv;

	@SerializedName("CI")
	@DatabaseField(columnName = COLUMN_NAME_CIRC_INV, dataType = DataType.INTEGER)
	private int circInv;

	@SerializedName("CW")
	@DatabaseField(columnName = COLUMN_NAME_CHANGES_PER_WEEK, dataType = DataType.INTEGER)
	private int changesPerWeek;

	/**
	 * Deleting the wearer's row deletes its inventory rows too, and through the cascade in
	 * WearerInventoryModDTO their modification rows as well.
	 */
	@DatabaseField(canBeNull = false, columnDefinition = "long references WearerDTO(id) on delete cascade", foreign = true, columnName = COLUMN_WEARERDTO_ID, foreignAutoRefresh = true)
	private WearerDTO wearerDTO;

	@SerializedName("WE")
	@DatabaseField(dataType = DataType.LONG)
	private long wearerEmploymentID;

	@SerializedName("WR")
	private long wearerIDTemp;

	/**
	 * Local primary key generated by the database; it stays -1 from the no-arg constructor until
	 * an earlier stored entry's id is copied in, or until createOrUpdate inserts the row and
	 * assigns one.
	 */
	@DatabaseField(generatedId = true, canBeNull = false, dataType = DataType.LONG)
	private long id;

	/**
	 * Not a column, so a count set here is lost when the entry is reloaded from the database.
	 */
	private int noOfScannedProducts;

	@SerializedName("SI")
	private long sizeIDTemp;

	@DatabaseField(columnDefinition = "long references SizeDTO(id) on delete set NULL", foreign = true, columnName = COLUMN_SIZEDTO_ID, foreignAutoRefresh = true)
	private SizeDTO sizeDTO;

	@SerializedName("RM")
	@DatabaseField(columnName = COLUMN_NAME_REMARK, dataType = DataType.STRING, width = 300)
	private String remark;

	@SerializedName("RPP")
	@DatabaseField(columnName = COLUMN_REPLACEMENT_PRICE, dataType = DataType.DOUBLE)
	private double replacementPrice;

	@SerializedName("SST")
	@DatabaseField(canBeNull = false, columnName = COLUMN_SUPPRESS_STATE_TAX_LOSS, dataType = DataType.BOOLEAN)
	private boolean suppressStateTaxLoss;

	@SerializedName("SG")
	private long specialGradeIDTemp;

	/**
	 * Being transient, it is neither stored nor carried by Java serialization or Gson.
	 */
	private transient long stopDtoID;

	@DatabaseField(columnDefinition = "long references GradeDTO(id)", foreign = true, columnName = COLUMN_SPECIAL_GRADE_ID, foreignAutoRefresh = true)
	private GradeDTO specialGrade;

	/**
	 * Not a column; the table keeps only customerID.
	 */
	private CustomerDTO customerDTO;

	@DatabaseField(columnDefinition = "long references TransactionDTO(id) on delete set NULL", foreign = true, columnName = COLUMN_NAME_TRANSACTION_ID, foreignAutoRefresh = true)
	private TransactionDTO transaction;

	/**
	 * Modifications sent with the entry in the Gson payload; not a column, and
	 * saveWearerInventoryModList stores them in their own table.
	 */
	@SerializedName("WIM")
	private List<WearerInventoryModDTO> wearerInvModifications;

	@SerializedName("TI")
	private long emblemTemplatIDTemp;

	@DatabaseField(columnDefinition = "long references EmblemTemplateDTO(id) on delete set NULL", foreign = true, columnName = COLUMN_EMBLEMTEMPLATEDTO_ID, foreignAutoRefresh = true)
	private EmblemTemplateDTO emblemTemplateDTO;

	/**
	 * Starts with id -1, which the import paths keep unless an earlier stored entry supplies its
	 * id.
	 */
	public WearerInventoryDTO() {
		this(-1);
	}

	public WearerInventoryDTO(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public WearerDTO getWearerDTO() {
		return wearerDTO;
	}

	public void setWearerDTO(WearerDTO wearerDTO) {
		this.wearerDTO = wearerDTO;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getWearerInventoryID() {
		return wearerInventoryID;
	}

	public void setWearerInventoryID(long wearerInventoryID) {
		this.wearerInventoryID = wearerInventoryID;
	}

	public ProductDTO getProductDTO() {
		return productDTO;
	}

	public void setProductDTO(ProductDTO productDTO) {
		this.productDTO = productDTO;
	}

	public SizeDTO getSizeDTO() {
		return sizeDTO;
	}

	public void setSizeDTO(SizeDTO sizeDTO) {
		this.sizeDTO = sizeDTO;
	}

	public FinishingMethodDTO getFinishingMethodDTO() {
		return finishingMethodDTO;
	}

	public void setFinishingMethodDTO(FinishingMethodDTO finishingMethodDTO) {
		this.finishingMethodDTO = finishingMethodDTO;
	}

	public EmblemTemplateDTO getEmblemTemplateDTO() {
		return emblemTemplateDTO;
	}

	public void setEmblemTemplateDTO(EmblemTemplateDTO emblemTemplateDTO) {
		this.emblemTemplateDTO = emblemTemplateDTO;
	}

	public int getMaxInv() {
		return maxInv;
	}

	public void setMaxInv(int maxInv) {
		this.maxInv = maxInv;
	}

	public int getCircInv() {
		return circInv;
	}

	public void setCircInv(int circInv) {
		this.circInv = circInv;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public boolean isActiveYN() {
		return activeYN;
	}

	public void setActiveYN(boolean activeYN) {
		this.activeYN = activeYN;
	}

	public TransactionDTO getTransaction() {
		return transaction;
	}

	public void setTransaction(TransactionDTO transaction) {
		this.transaction = transaction;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getQtyToBeReturned() {
		return qtyToBeReturned;
	}

	public void setQtyToBeReturned(int qtyToBeReturned) {
		this.qtyToBeReturned = qtyToBeReturned;
	}

	public long getExtLossChargeInvoiceLineID() {
		return extLossChargeInvoiceLineID;
	}

	public void setExtLossChargeInvoiceLineID(long extLossChargeInvoiceLineID) {
		this.extLossChargeInvoiceLineID = extLossChargeInvoiceLineID;
	}

	public long getLossChargeInvoiceLineID() {
		return lossChargeInvoiceLineID;
	}

	public void setLossChargeInvoiceLineID(long lossChargeInvoiceLineID) {
		this.lossChargeInvoiceLineID = lossChargeInvoiceLineID;
	}

	public int getNowReturned() {
		return nowReturned;
	}

	public void setNowReturned(int nowReturned) {
		this.nowReturned = nowReturned;
	}

	public int getNowBilled() {
		return nowBilled;
	}

	public void setNowBilled(int nowBilled) {
		this.nowBilled = nowBilled;
	}

	public double getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(double replacementPrice) {
		this.replacementPrice = replacementPrice;
	}

	public int getLossStatus() {
		return lossStatus;
	}

	public void setLossStatus(int lossStatus) {
		this.lossStatus = lossStatus;
	}

	public int getOriginalLossStatus() {
		return originalLossStatus;
	}

	public void setOriginalLossStatus(int originalLossStatus) {
		this.originalLossStatus = originalLossStatus;
	}

	public int getNoOfScannedProducts() {
		return noOfScannedProducts;
	}

	public void setNoOfScannedProducts(int noOfScannedProducts) {
		this.noOfScannedProducts = noOfScannedProducts;
	}

	public GradeDTO getSpecialGrade() {
		return specialGrade;
	}

	public void setSpecialGrade(GradeDTO specialGrade) {
		this.specialGrade = specialGrade;
	}

	public boolean isSuppressStateTaxLoss() {
		return suppressStateTaxLoss;
	}

	public void setSuppressStateTaxLoss(boolean suppressStateTaxLoss) {
		this.suppressStateTaxLoss = suppressStateTaxLoss;
	}

	public List<WearerInventoryModDTO> getWearerInvModifications() {
		return wearerInvModifications;
	}

	public void setWearerInvModifications(List<WearerInventoryModDTO> wearerInvModifications) {
		this.wearerInvModifications = wearerInvModifications;
	}

	public CustomerDTO getCustomerDTO() {
		return customerDTO;
	}

	public void setCustomerDTO(CustomerDTO customerDTO) {
		this.customerDTO = customerDTO;
	}

	public long getStopDtoID() {
		return stopDtoID;
	}

	public void setStopDtoID(long stopDtoID) {
		this.stopDtoID = stopDtoID;
	}

	/**
	 * Builds one entry per child of the wearerInventoriesList property, in order, and saves each
	 * at once rather than returning them. The list property is read and cast without a check, so a
	 * missing or non-SoapObject value fails the whole call, whereas wearerInvModList is checked
	 * with hasProperty. oldWearerInvMap is updated in place, so after the call it maps each server
	 * id to the newest saved entry.
	 */
	public static void getDTOFromSoap(SoapObject rootWearerDto, WearerDTO newWearerDTO, Map<Long, WearerInventoryDTO> oldWearerInvMap) {

		SoapObject wearerInventoriesList = (SoapObject) rootWearerDto.getProperty("wearerInventoriesList");
		for (int i = 0; i < wearerInventoriesList.getPropertyCount(); i++) {

			SoapObject root = (SoapObject) wearerInventoriesList.getProperty(i);
			WearerInventoryDTO newWearerInventoryDTO = new WearerInventoryDTO();
			newWearerInventoryDTO.setCustomerID(Utils.safelyParseLongAttr(root, "CU"));
			newWearerInventoryDTO.setWearerEmploymentID(Utils.safelyParseLongAttr(root, "WE"));
			newWearerInventoryDTO.setWearerInventoryID(Utils.safelyParseLongAttr(root, "WI"));
			newWearerInventoryDTO.setProductDTO(new ProductDTO(Utils.safelyParseLongAttr(root,
					"PI")));
			newWearerInventoryDTO.setSizeDTO(new SizeDTO(Utils.safelyParseLongAttr(root, "SI")));
			newWearerInventoryDTO.setFinishingMethodDTO(new FinishingMethodDTO(Utils.safelyParseLongAttr(root,
					"FI")));
			// A TI of 0 means no emblem template and leaves the nullable column empty, whereas PI,
			// SI and FI are wrapped even when 0.
			long value = Utils.safelyParseLongAttr(root, "TI");
			newWearerInventoryDTO.setEmblemTemplateDTO(value == 0 ? null : new EmblemTemplateDTO(value));

			newWearerInventoryDTO.setRemark(Utils.safelyParseStringAttr(root, "RM"));
			newWearerInventoryDTO.setMaxInv(Utils.safelyParseIntAttr(root, "MI"));
			newWearerInventoryDTO.setCircInv(Utils.safelyParseIntAttr(root, "CI"));
			newWearerInventoryDTO.setChangesPerWeek(Utils.safelyParseIntAttr(root, "CW"));
			newWearerInventoryDTO.setDateActive(Utils.safelyParseLongAttr(root, "DA"));
			newWearerInventoryDTO.setDateInactive(Utils.safelyParseLongAttr(root, "DI"));
			// AC from the payload is not read; every imported entry is stored as active.
			newWearerInventoryDTO.setActiveYN(true);
			newWearerInventoryDTO.setReplacementPrice(Utils.safelyParseDoubleAttr(root, "RPP"));

			// can be missing
			value = Utils.safelyParseLongAttr(root, "SG");
			// Only positive ids make a grade; 0 or a negative value leaves specialGrade null.
			if (value > 0) {
				newWearerInventoryDTO.setSpecialGrade(new GradeDTO(value));
			}

			newWearerInventoryDTO.setSuppressStateTaxLoss(Utils.safelyParseBooleanAttr(root, "SST"));

			newWearerInventoryDTO.setWearerDTO(newWearerDTO);

			// Entries whose WI is 0 are built but then dropped: they are not saved, not put in the
			// map, and their modifications are skipped.
			if (Utils.safelyParseLongAttr(root, "WI") != 0) {
				// Reusing the stored id makes createOrUpdate overwrite the existing row instead of
				// adding a second one. The transaction link is copied because nothing in the
				// payload sets it. Example: if the map holds 5012 with local id 7, the new entry
				// gets id 7 and row 7 is replaced.
				WearerInventoryDTO oldWearerInventoryDTO = oldWearerInvMap.get(newWearerInventoryDTO.getWearerInventoryID());
				if (oldWearerInventoryDTO != null) {
					newWearerInventoryDTO.setId(oldWearerInventoryDTO.getId());
					newWearerInventoryDTO.setTransaction(oldWearerInventoryDTO.getTransaction());
				}

				// The map keeps the object itself, so the id that createOrUpdate assigns on insert
				// is visible to a later entry with the same WI in this call, which then updates
				// the same row.
				oldWearerInvMap.put(newWearerInventoryDTO.getWearerInventoryID(), newWearerInventoryDTO);

				// The entry must be saved before its modifications, whose non-null foreign key
				// points at this entry's id.
				DatabaseHelper.getInstance().getWearerInventoryDBMgr().createOrUpdate(newWearerInventoryDTO);

				if (root.hasProperty("wearerInvModList")) {
					WearerInventoryModDTO.getDTOFromSoap(root, newWearerInventoryDTO);
				}
			}
		}
	}

	/**
	 * Gson counterpart of getDTOFromSoap: the entries already hold their scalar fields, so only
	 * the references are rebuilt from the *Temp ids before the same map-merge-and-save step. A
	 * null or empty list does nothing.
	 */
	public static void saveWearerInventoryList(WearerDTO wearerDTO, Map<Long, WearerInventoryDTO> oldWearerInventoryMap) {
		List<WearerInventoryDTO> wearerInventoriesList = wearerDTO.getWearerInventoriesList();

		if (!Utils.isEmptyList(wearerInventoriesList)) {
			for (WearerInventoryDTO wearerInventoryDTO : wearerInventoriesList) {
				// Every entry gets product, size and finishing references even for id 0, as in the
				// SOAP path.
				wearerInventoryDTO.setProductDTO(new ProductDTO(wearerInventoryDTO.productIDTemp));
				wearerInventoryDTO.setSizeDTO(new SizeDTO(wearerInventoryDTO.sizeIDTemp));
				wearerInventoryDTO.setFinishingMethodDTO(new FinishingMethodDTO(wearerInventoryDTO.finishingMethodIDTemp));
				long tiValue = wearerInventoryDTO.emblemTemplatIDTemp;
				wearerInventoryDTO.setEmblemTemplateDTO(tiValue == 0 ? null : new EmblemTemplateDTO(tiValue));

				wearerInventoryDTO.setActiveYN(true);

				// can be missing
				long value = wearerInventoryDTO.specialGradeIDTemp;
				if (value > 0) {
					wearerInventoryDTO.setSpecialGrade(new GradeDTO(value));
				}
				wearerInventoryDTO.setWearerDTO(wearerDTO);

				// Same rule as the SOAP path: a WI of 0 means the entry is not saved and its
				// modifications are ignored.
				if (wearerInventoryDTO.getWearerInventoryID() != 0) {

					WearerInventoryDTO oldWearerInventoryDTO = oldWearerInventoryMap.get(wearerInventoryDTO.getWearerInventoryID());
					if (oldWearerInventoryDTO != null) {
						wearerInventoryDTO.setId(oldWearerInventoryDTO.getId());
						wearerInventoryDTO.setTransaction(oldWearerInventoryDTO.getTransaction());
					}
					oldWearerInventoryMap.put(wearerInventoryDTO.getWearerInventoryID(), wearerInventoryDTO);
					DatabaseHelper.getInstance().getWearerInventoryDBMgr().createOrUpdate(wearerInventoryDTO);
					// Called for every saved entry; it returns without work when the entry has no
					// modifications.
					WearerInventoryModDTO.saveWearerInventoryModList(wearerInventoryDTO);
				}
			}
		}
	}

	/**
	 * Rounds up maxInv times the product's control percentage over 100; dividing by 100.0 keeps
	 * the fraction so that ceil can raise it. Example: maxInv 7 and 30 percent give 210 / 100.0 =
	 * 2.1, which rounds up to 3. A null customer product gives 0.
	 */
	public int determineWearerInventoryControlCircValue(CustomerProductDTO customerProductDTO) {
		return customerProductDTO != null ? (int) Math.ceil((getMaxInv() * customerProductDTO.getControlCircInventoryPerc()) / 100.0) : 0;
	}
}

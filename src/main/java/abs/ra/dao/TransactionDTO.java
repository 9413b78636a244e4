/*
 * Holds one driver transaction both as an ORMLite row and as a Gson upload record. Related rows
 * appear twice: as transient foreign objects stored by local id, and, for route, stop, invoice,
 * invoice line, wearer and wearer inventory, as plain id columns that Gson writes out. The
 * numbered date, string, long and double slots hold values whose meaning depends on the type code.
 * Transient fields, including the images and the status, are skipped by Gson and by Java
 * serialization, and the *Temp fields live only in memory, with no column.
 */
package abs.ra.dao;

import abs.ra.db.TransactionDBManager;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A transaction recorded by the driver (type codes in RouteAssistantTransactionType). Status 0 means
 * pending, 1 ready to export, 2 exported. The JSON names of the REST upload are the SOAP attribute
 * names; the foreign objects travel as the *Temp ids, filled just before the upload.
 */
@DatabaseTable(tableName = "TransactionDTO", daoClass = TransactionDBManager.class)
public class TransactionDTO implements Serializable {

    /**
     * Foreign-key columns, each holding the local id of the related row. Queries filter on these
     * names, so they must stay equal to the columnName values below.
     */
    public static final String COLUMN_NAME_ROUTE_ID = "routeDto_id";
    public static final String COLUMN_NAME_STOP_ID = "stopDto_id";
    public static final String COLUMN_NAME_MOBILEDEVICEDATA_ID = "mobileDeviceDataDto_id";
    public static final String COLUMN_NAME_INVOICE_ID = "invoiceDto_id";
    public static final String COLUMN_NAME_INVOICELINE_ID = "invoiceLineDto_id";
    public static final String COLUMN_NAME_REASONCODE_ID = "reasonCodeDto_id";
    public static final String COLUMN_NAME_WEARER_ID = "wearerDto_id";
    public static final String COLUMN_NAME_WEARERINV_ID = "wearerInvDto_id";
    public static final String COLUMN_NAME_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_NAME_CONSUMPPOINTPROD_ID = "consumpPointProdDto_id";
    /**
     * The four ORIGINAL_* columns keep ids as plain numbers beside the foreign keys above, so a
     * row can be matched by either.
     */
    public static final String COLUMN_NAME_ORIGINAL_ROUTE_ID = "route_id";
    public static final String COLUMN_NAME_ORIGINAL_STOP_ID = "stop_id";
    public static final String COLUMN_NAME_ORIGINAL_INVOICE_ID = "invoice_id";
    public static final String COLUMN_NAME_ORIGINAL_INVOICELINE_ID = "invoiceline_id";

    /**
     * Generated local key, yet not transient, so Gson writes it as tID. As a Long it stays null
     * until ORMLite inserts the row and fills it.
     */
    @SerializedName("tID")
    @DatabaseField(generatedId = true, dataType = DataType.LONG_OBJ)
    private Long id;

    /**
     * Without foreignAutoRefresh, a queried transaction gets a MobileDeviceDataDTO with only its
     * id set; deleting that data deletes the transaction.
     */
    @DatabaseField(columnName = COLUMN_NAME_MOBILEDEVICEDATA_ID, foreign = true, columnDefinition = "long references MobileDeviceDataDTO(id) on delete cascade")
    private transient MobileDeviceDataDTO mobileDeviceDataDto;

    /**
     * foreignAutoRefresh loads the whole route on every query, and the cascade removes the
     * transaction together with its route.
     */
    @DatabaseField(columnName = COLUMN_NAME_ROUTE_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references RouteDTO(id) on delete cascade")
    private transient RouteDTO routeDto;

    /**
     * Plain id kept beside routeDto and written as rID; setting one leaves the other unchanged.
     */
    @SerializedName("rID")
    @DatabaseField(columnName = COLUMN_NAME_ORIGINAL_ROUTE_ID, dataType = DataType.LONG_OBJ)
    private Long routeID;

    /**
     * Loaded on query like routeDto and deleted with its stop; stopID below is its plain
     * counterpart, written as sID.
     */
    @DatabaseField(columnName = COLUMN_NAME_STOP_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references StopDTO(id) on delete cascade")
    private transient StopDTO stopDto;

    @SerializedName("sID")
    @DatabaseField(columnName = COLUMN_NAME_ORIGINAL_STOP_ID, dataType = DataType.LONG_OBJ)
    private Long stopID;

    /**
     * Only a plain id is kept for the customer; there is no foreign customer object.
     */
    @SerializedName("cID")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long customerID;

    /**
     * Boxed, so an unset type stays null and Gson leaves it out of the upload.
     */
    @SerializedName("type")
    @DatabaseField(dataType = DataType.INTEGER_OBJ)
    private Integer type;

    /**
     * Transient, so only the database column keeps it and no upload carries it.
     */
    @DatabaseField(dataType = DataType.INTEGER_OBJ)
    private transient Integer status;

    /**
     * Written as cs; this class stores whatever value the caller passes and does no conversion.
     */
    @SerializedName("cs")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long creationTimestamp;

    /**
     * Plain id written as suID; no foreign user object is kept.
     */
    @SerializedName("suID")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long systemUserID;

    /**
     * Null until a caller sets it; written as et.
     */
    @SerializedName("et")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long exportedTimestamp;

    /**
     * Deleted with its invoice; invoiceID holds the plain id that Gson writes as ivID.
     */
    @DatabaseField(columnName = COLUMN_NAME_INVOICE_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references InvoiceDTO(id) on delete cascade")
    private transient InvoiceDTO invoiceDto;

    @SerializedName("ivID")
    @DatabaseField(columnName = COLUMN_NAME_ORIGINAL_INVOICE_ID, dataType = DataType.LONG_OBJ)
    private Long invoiceID;

    /**
     * Declared without a columnDefinition, so, unlike the other foreign fields here, this column
     * carries no on-delete rule.
     */
    @DatabaseField(columnName = COLUMN_NAME_INVOICELINE_ID, foreign = true, foreignAutoRefresh = true)
    private transient InvoiceLineDTO invoiceLineDto;

    @SerializedName("ilID")
    @DatabaseField(columnName = COLUMN_NAME_ORIGINAL_INVOICELINE_ID, dataType = DataType.LONG_OBJ)
    private Long invoiceLineID;

    /**
     * On delete set NULL: removing a reason code keeps the transaction and only clears the link,
     * and the upload carries the reason code through reasonCodeIDTemp.
     */
    @DatabaseField(columnName = COLUMN_NAME_REASONCODE_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references ReasonCodeDTO(id) on delete set NULL")
    private transient ReasonCodeDTO reasonCodeDto;

    /**
     * Deleted with its wearer; wearerID below holds the plain id written as wID.
     */
    @DatabaseField(columnName = COLUMN_NAME_WEARER_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references WearerDTO(id) on delete cascade")
    private transient WearerDTO wearerDto;

    @SerializedName("wID")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long wearerID;

    /**
     * Deleted with its wearer inventory row; wearerInvID holds the plain id written as wiID.
     */
    @DatabaseField(columnName = COLUMN_NAME_WEARERINV_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references WearerInventoryDTO(id) on delete cascade")
    private transient WearerInventoryDTO wearerInvDto;

    @SerializedName("wiID")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long wearerInvID;

    /**
     * This field and consumpPointProdDto are transient and have no *Temp field, so neither reaches
     * the upload; both cascade on delete.
     */
    @DatabaseField(columnName = COLUMN_NAME_CUSTOMERPRODUCT_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references CustomerProductDTO(id) on delete cascade")
    private transient CustomerProductDTO customerProduct;

    @DatabaseField(columnName = COLUMN_NAME_CONSUMPPOINTPROD_ID, foreign = true, foreignAutoRefresh = true, columnDefinition = "long references ConsumpPointProdDTO(id) on delete cascade")
    private transient ConsumpPointProdDTO consumpPointProdDto;

    /**
     * From here to double20 the slots are generic, and the type code decides what each holds. All
     * of them are objects, so unused slots stay null, and Gson omits null fields unless it is
     * configured otherwise.
     */
    @SerializedName("ld1")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long longDate1;

    @SerializedName("ld2")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long longDate2;

    @SerializedName("ld3")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long longDate3;

    @SerializedName("ld4")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long longDate4;

    @SerializedName("ld5")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long longDate5;

    /**
     * Ten string slots, written as s1 to s10.
     */
    @SerializedName("s1")
    @DatabaseField(dataType = DataType.STRING)
    private String string1;

    @SerializedName("s2")
    @DatabaseField(dataType = DataType.STRING)
    private String string2;

    @SerializedName("s3")
    @DatabaseField(dataType = DataType.STRING)
    private String string3;

    @SerializedName("s4")
    @DatabaseField(dataType = DataType.STRING)
    private String string4;

    @SerializedName("s5")
    @DatabaseField(dataType = DataType.STRING)
    private String string5;

    @SerializedName("s6")
    @DatabaseField(dataType = DataType.STRING)
    private String string6;

    @SerializedName("s7")
    @DatabaseField(dataType = DataType.STRING)
    private String string7;

    @SerializedName("s8")
    @DatabaseField(dataType = DataType.STRING)
    private String string8;

    @SerializedName("s9")
    @DatabaseField(dataType = DataType.STRING)
    private String string9;

    @SerializedName("s10")
    @DatabaseField(dataType = DataType.STRING)
    private String string10;

    /**
     * Sixteen long slots, written as l1 to l16; long9 and long10 also have primitive setters.
     */
    @SerializedName("l1")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long1;

    @SerializedName("l2")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long2;

    @SerializedName("l3")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long3;

    @SerializedName("l4")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long4;

    @SerializedName("l5")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long5;

    @SerializedName("l6")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long6;

    @SerializedName("l7")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long7;

    @SerializedName("l8")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long8;

    @SerializedName("l9")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long9;

    @SerializedName("l10")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long10;

    @SerializedName("l11")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long11;

    @SerializedName("l12")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long12;

    @SerializedName("l13")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long13;

    @SerializedName("l14")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long14;

    @SerializedName("l15")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long15;

    @SerializedName("l16")
    @DatabaseField(dataType = DataType.LONG_OBJ)
    private Long long16;

    /**
     * Twenty double slots, written as d1 to d20; double2 also has a primitive setter.
     */
    @SerializedName("d1")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double1;

    @SerializedName("d2")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double2;

    @SerializedName("d3")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double3;

    @SerializedName("d4")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double4;

    @SerializedName("d5")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double5;

    @SerializedName("d6")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double6;

    @SerializedName("d7")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double7;

    @SerializedName("d8")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double8;

    @SerializedName("d9")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double9;

    @SerializedName("d10")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double10;

    @SerializedName("d11")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double11;

    @SerializedName("d12")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double12;

    @SerializedName("d13")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double13;

    @SerializedName("d14")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double14;

    @SerializedName("d15")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double15;

    @SerializedName("d16")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double16;

    @SerializedName("d17")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double17;

    @SerializedName("d18")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double18;

    @SerializedName("d19")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double19;

    @SerializedName("d20")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ)
    private Double double20;

    /**
     * Stored as BLOBs but transient, so Gson skips them, and the images reach the upload only
     * through the string fields below.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] imageSignature;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private transient byte[] image1;

    // REST upload only: ids of the foreign objects and the Base64 images
    @SerializedName("mID")
    private Long mobileUserDtoIDTemp;
    /**
     * Having no DatabaseField, these fields get no column, so a transaction read from the database
     * starts with all of them null.
     */
    @SerializedName("rdID")
    private Long routeDtoIDTemp;
    @SerializedName("sdID")
    private Long stopDtoIDTemp;
    @SerializedName("ivdID")
    private Long invoiceDtoIDTemp;
    @SerializedName("ildID")
    private Long invoiceLineDtoIDTemp;
    @SerializedName("rcID")
    private Long reasonCodeIDTemp;
    /**
     * The *Temp fields have setters but no getters; Gson reads them by reflection.
     */
    @SerializedName("is")
    private String imageSignatureTemp;
    @SerializedName("i1")
    private String image1Temp;

    /**
     * ORMLite builds objects from query results through this no-argument constructor.
     */
    public TransactionDTO() {
    }


    /**
     * Null before the first insert.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MobileDeviceDataDTO getMobileDeviceData() {
        return mobileDeviceDataDto;
    }

    /**
     * Only the id of the given object is stored in the foreign column, so that id has to be set.
     */
    public void setMobileDeviceData(MobileDeviceDataDTO mobileDeviceDataDto) {
        this.mobileDeviceDataDto = mobileDeviceDataDto;
    }

    /**
     * The whole route after a query, thanks to foreignAutoRefresh; null when the column is empty.
     */
    public RouteDTO getRouteDto() {
        return routeDto;
    }

    public void setRouteDto(RouteDTO routeDto) {
        this.routeDto = routeDto;
    }

    /**
     * The plain id from the route_id column, not the id of routeDto.
     */
    public Long getRouteID() {
        return routeID;
    }

    public void setRouteID(Long routeID) {
        this.routeID = routeID;
    }

    public StopDTO getStopDto() {
        return stopDto;
    }

    public void setStopDto(StopDTO stopDto) {
        this.stopDto = stopDto;
    }

    public Long getStopID() {
        return stopID;
    }

    public void setStopID(Long stopID) {
        this.stopID = stopID;
    }

    public Long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(Long customerID) {
        this.customerID = customerID;
    }

    /**
     * Null when no type was set.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Kept only in the database; see the status field.
     */
    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Stored as given, null included.
     */
    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Long getSystemUserID() {
        return systemUserID;
    }

    public void setSystemUserID(Long systemUserID) {
        this.systemUserID = systemUserID;
    }

    public Long getExportedTimestamp() {
        return exportedTimestamp;
    }

    public void setExportedTimestamp(Long exportedTimestamp) {
        this.exportedTimestamp = exportedTimestamp;
    }

    public InvoiceDTO getInvoiceDTO() {
        return invoiceDto;
    }

    /**
     * Only this invoice's id goes into the invoiceDto_id column; invoiceID is left as it was.
     */
    public void setInvoiceDTO(InvoiceDTO invoiceDto) {
        this.invoiceDto = invoiceDto;
    }

    public Long getInvoiceID() {
        return invoiceID;
    }

    public void setInvoiceID(Long invoiceID) {
        this.invoiceID = invoiceID;
    }

    /**
     * Filled on query through foreignAutoRefresh.
     */
    public InvoiceLineDTO getInvoiceLineDTO() {
        return invoiceLineDto;
    }

    public void setInvoiceLineDTO(InvoiceLineDTO invoiceLineDto) {
        this.invoiceLineDto = invoiceLineDto;
    }

    public Long getInvoiceLineID() {
        return invoiceLineID;
    }

    /**
     * Does not touch invoiceLineDto; the two are set separately.
     */
    public void setInvoiceLineID(Long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }

    public ReasonCodeDTO getReasonCodeDTO() {
        return reasonCodeDto;
    }

    public void setReasonCodeDTO(ReasonCodeDTO reasonCodeDto) {
        this.reasonCodeDto = reasonCodeDto;
    }

    public WearerDTO getWearerDto() {
        return wearerDto;
    }

    public void setWearerDto(WearerDTO wearerDto) {
        this.wearerDto = wearerDto;
    }

    public Long getWearerID() {
        return wearerID;
    }

    /**
     * Does not touch wearerDto; the two are set separately.
     */
    public void setWearerID(Long wearerID) {
        this.wearerID = wearerID;
    }

    public WearerInventoryDTO getWearerInvDto() {
        return wearerInvDto;
    }

    public void setWearerInvDto(WearerInventoryDTO wearerInvDto) {
        this.wearerInvDto = wearerInvDto;
    }

    public Long getWearerInvID() {
        return wearerInvID;
    }

    public void setWearerInvID(Long wearerInvID) {
        this.wearerInvID = wearerInvID;
    }

    /**
     * Returns the customerProduct field, loaded on query through foreignAutoRefresh.
     */
    public CustomerProductDTO getCustomerProductDTO() {
        return customerProduct;
    }

    public void setCustomerProductDTO(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public ConsumpPointProdDTO getConsumpPointProdDTO() {
        return consumpPointProdDto;
    }

    public void setConsumpPointProdDTO(ConsumpPointProdDTO consumpPointProdDto) {
        this.consumpPointProdDto = consumpPointProdDto;
    }

    /**
     * Written as ld1 exactly as stored; no date conversion happens here.
     */
    public Long getLongDate1() {
        return longDate1;
    }

    public void setLongDate1(Long longDate1) {
        this.longDate1 = longDate1;
    }

    public Long getLongDate2() {
        return longDate2;
    }

    public void setLongDate2(Long longDate2) {
        this.longDate2 = longDate2;
    }

    public Long getLongDate3() {
        return longDate3;
    }

    public void setLongDate3(Long longDate3) {
        this.longDate3 = longDate3;
    }

    public Long getLongDate4() {
        return longDate4;
    }

    public void setLongDate4(Long longDate4) {
        this.longDate4 = longDate4;
    }

    public Long getLongDate5() {
        return longDate5;
    }

    public void setLongDate5(Long longDate5) {
        this.longDate5 = longDate5;
    }

    /**
     * Slot s1, whose content depends on the type code.
     */
    public String getString1() {
        return string1;
    }

    public void setString1(String string1) {
        this.string1 = string1;
    }

    public String getString2() {
        return string2;
    }

    public void setString2(String string2) {
        this.string2 = string2;
    }

    public String getString3() {
        return string3;
    }

    public void setString3(String string3) {
        this.string3 = string3;
    }

    public String getString4() {
        return string4;
    }

    public void setString4(String string4) {
        this.string4 = string4;
    }

    public String getString5() {
        return string5;
    }

    public void setString5(String string5) {
        this.string5 = string5;
    }

    public String getString6() {
        return string6;
    }

    public void setString6(String string6) {
        this.string6 = string6;
    }

    public String getString7() {
        return string7;
    }

    public void setString7(String string7) {
        this.string7 = string7;
    }

    public String getString8() {
        return string8;
    }

    public void setString8(String string8) {
        this.string8 = string8;
    }

    public String getString9() {
        return string9;
    }

    public void setString9(String string9) {
        this.string9 = string9;
    }

    public String getString10() {
        return string10;
    }

    public void setString10(String string10) {
        this.string10 = string10;
    }

    public Long getLong1() {
        return long1;
    }

    public void setLong1(Long long1) {
        this.long1 = long1;
    }

    public Long getLong2() {
        return long2;
    }

    public void setLong2(Long long2) {
        this.long2 = long2;
    }

    public Long getLong3() {
        return long3;
    }

    public void setLong3(Long long3) {
        this.long3 = long3;
    }

    public Long getLong4() {
        return long4;
    }

    public void setLong4(Long long4) {
        this.long4 = long4;
    }

    public Long getLong5() {
        return long5;
    }

    public void setLong5(Long long5) {
        this.long5 = long5;
    }

    public Long getLong6() {
        return long6;
    }

    public void setLong6(Long long6) {
        this.long6 = long6;
    }

    public Long getLong7() {
        return long7;
    }

    public void setLong7(Long long7) {
        this.long7 = long7;
    }

    public Long getLong8() {
        return long8;
    }

    public void setLong8(Long long8) {
        this.long8 = long8;
    }

    public Long getLong9() {
        return long9;
    }

    public void setLong9(Long long9) {
        // Accepts null, which clears the slot.
        this.long9 = long9;
    }

    // also called with primitive values (int/long) that do not box to Long
    public void setLong9(long long9) {
        // Example: setLong9(5) with an int literal selects this overload, and the value is boxed
        // into the field. Unlike the Long overload, this one cannot clear the slot.
        this.long9 = long9;
    }

    public Long getLong10() {
        return long10;
    }

    public void setLong10(Long long10) {
        this.long10 = long10;
    }

    // also called with primitive values (int/long) that do not box to Long
    public void setLong10(long long10) {
        // Same pair of overloads as long9: an int argument lands here and is boxed.
        this.long10 = long10;
    }

    public Long getLong11() {
        return long11;
    }

    public void setLong11(Long long11) {
        this.long11 = long11;
    }

    public Long getLong12() {
        return long12;
    }

    public void setLong12(Long long12) {
        this.long12 = long12;
    }

    public Long getLong13() {
        return long13;
    }

    public void setLong13(Long long13) {
        this.long13 = long13;
    }

    public Long getLong14() {
        return long14;
    }

    public void setLong14(Long long14) {
        this.long14 = long14;
    }

    public Long getLong15() {
        return long15;
    }

    public void setLong15(Long long15) {
        this.long15 = long15;
    }

    public Long getLong16() {
        return long16;
    }

    public void setLong16(Long long16) {
        this.long16 = long16;
    }

    public Double getDouble1() {
        return double1;
    }

    public void setDouble1(Double double1) {
        this.double1 = double1;
    }

    public Double getDouble2() {
        return double2;
    }

    public void setDouble2(Double double2) {
        // Accepts null, which clears the slot.
        this.double2 = double2;
    }

    // also called with primitive values (int/long) that do not box to Double
    public void setDouble2(double double2) {
        // An int argument widens here, so setDouble2(3) stores 3.0.
        this.double2 = double2;
    }

    public Double getDouble3() {
        return double3;
    }

    public void setDouble3(Double double3) {
        this.double3 = double3;
    }

    public Double getDouble4() {
        return double4;
    }

    public void setDouble4(Double double4) {
        this.double4 = double4;
    }

    public Double getDouble5() {
        return double5;
    }

    public void setDouble5(Double double5) {
        this.double5 = double5;
    }

    public Double getDouble6() {
        return double6;
    }

    public void setDouble6(Double double6) {
        this.double6 = double6;
    }

    public Double getDouble7() {
        return double7;
    }

    public void setDouble7(Double double7) {
        this.double7 = double7;
    }

    public Double getDouble8() {
        return double8;
    }

    public void setDouble8(Double double8) {
        this.double8 = double8;
    }

    public Double getDouble9() {
        return double9;
    }

    public void setDouble9(Double double9) {
        this.double9 = double9;
    }

    public Double getDouble10() {
        return double10;
    }

    public void setDouble10(Double double10) {
        this.double10 = double10;
    }

    public Double getDouble11() {
        return double11;
    }

    public void setDouble11(Double double11) {
        this.double11 = double11;
    }

    public Double getDouble12() {
        return double12;
    }

    public void setDouble12(Double double12) {
        this.double12 = double12;
    }

    public Double getDouble13() {
        return double13;
    }

    public void setDouble13(Double double13) {
        this.double13 = double13;
    }

    public Double getDouble14() {
        return double14;
    }

    public void setDouble14(Double double14) {
        this.double14 = double14;
    }

    public Double getDouble15() {
        return double15;
    }

    public void setDouble15(Double double15) {
        this.double15 = double15;
    }

    public Double getDouble16() {
        return double16;
    }

    public void setDouble16(Double double16) {
        this.double16 = double16;
    }

    public Double getDouble17() {
        return double17;
    }

    public void setDouble17(Double double17) {
        this.double17 = double17;
    }

    public Double getDouble18() {
        return double18;
    }

    public void setDouble18(Double double18) {
        this.double18 = double18;
    }

    public Double getDouble19() {
        return double19;
    }

    public void setDouble19(Double double19) {
        this.double19 = double19;
    }

    public Double getDouble20() {
        return double20;
    }

    public void setDouble20(Double double20) {
        this.double20 = double20;
    }

    /**
     * The bytes from the BLOB column; null when no signature was saved.
     */
    public byte[] getImageSignature() {
        return imageSignature;
    }

    /**
     * Keeps the caller's array, so later changes to that array show up in this object.
     */
    public void setImageSignature(byte[] imageSignature) {
        this.imageSignature = imageSignature;
    }

    public byte[] getImage1() {
        return image1;
    }

    public void setImage1(byte[] image1) {
        this.image1 = image1;
    }

    /**
     * Written as mID.
     */
    public void setMobileUserDtoIDTemp(Long mobileUserDtoIDTemp) {
        this.mobileUserDtoIDTemp = mobileUserDtoIDTemp;
    }

    /**
     * Written as rdID, next to rID, which carries routeID.
     */
    public void setRouteDtoIDTemp(Long routeDtoIDTemp) {
        this.routeDtoIDTemp = routeDtoIDTemp;
    }

    public void setStopDtoIDTemp(Long stopDtoIDTemp) {
        this.stopDtoIDTemp = stopDtoIDTemp;
    }

    /**
     * Written as ivdID.
     */
    public void setInvoiceDtoIDTemp(Long invoiceDtoIDTemp) {
        this.invoiceDtoIDTemp = invoiceDtoIDTemp;
    }

    /**
     * Written as ildID.
     */
    public void setInvoiceLineDtoIDTemp(Long invoiceLineDtoIDTemp) {
        this.invoiceLineDtoIDTemp = invoiceLineDtoIDTemp;
    }

    /**
     * Written as rcID; locally the reason code is only linked through reasonCodeDto.
     */
    public void setReasonCodeIDTemp(Long reasonCodeIDTemp) {
        this.reasonCodeIDTemp = reasonCodeIDTemp;
    }

    /**
     * Written as is; the byte array from getImageSignature stays in the database.
     */
    public void setImageSignatureTemp(String imageSignatureTemp) {
        this.imageSignatureTemp = imageSignatureTemp;
    }

    /**
     * Written as i1, in place of the transient image1 bytes.
     */
    public void setImage1Temp(String image1Temp) {
        this.image1Temp = image1Temp;
    }
}

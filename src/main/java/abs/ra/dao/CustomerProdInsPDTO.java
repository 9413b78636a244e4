/*
 * Maps a customer product's per-insurance-type price and percentage entries into ORMLite rows that
 * point at a CustomerProductDTO. There are two ways in. getDTOFromSoap reads the SOAP "cpipList"
 * children and returns unsaved objects that are already linked to the given product.
 * saveCustomerProdInstPList takes the product's temp list, filled elsewhere, links every entry to
 * that product, and then appends the entries to the product's "customerProdInsPList" collection.
 */
package abs.ra.dao;

import abs.ra.db.CustomerProdInsPDBManager;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Customer Product Insurance Type Percentage DTO
 */
@DatabaseTable(daoClass = CustomerProdInsPDBManager.class, tableName = "CustomerProdInsPDTO")
public class CustomerProdInsPDTO implements Serializable {
    /**
     * Marked transient, so Java serialization and Gson both skip it. The value is generated by the
     * database when the row is inserted.
     */
    @DatabaseField(dataType = DataType.LONG, generatedId = true, canBeNull = false)
    private transient long id;

    @SerializedName("IT")
    @DatabaseField(dataType = DataType.STRING, width = 3, canBeNull = false)
    private String insuranceTypeCode;

    /**
     * Boxed Double, so a missing price can stay null. The primitive percentage below falls back to
     * 0.0 even though its column allows null.
     */
    @SerializedName("IP")
    @DatabaseField(dataType = DataType.DOUBLE_OBJ, canBeNull = true)
    private Double price;

    @SerializedName("PE")
    @DatabaseField(dataType = DataType.DOUBLE, canBeNull = true)
    private double percentage;


    /**
     * Just for the rest (Gson) to pick up the parent id / foreign key.
     */
    @SerializedName("ID")
    private long customerProductIDTemp;

    /**
     * Stores only the product's id in customerProduct_id. foreignAutoRefresh loads the whole
     * parent when this row is read. foreignAutoCreate inserts a parent that has no id yet. The
     * column definition adds an on-delete-cascade reference to CustomerProductDTO(id).
     */
    @DatabaseField(
            columnName = COLUMN_CUSTOMERPRODUCT_ID,
            foreign = true,
            foreignAutoCreate = true,
            canBeNull = false,
            foreignAutoRefresh = true,
            columnDefinition = "long references CustomerProductDTO(id) on delete cascade")
    private CustomerProductDTO customerProduct;

    /**
     * Same name as the columnName in the annotation above, so queries can filter on the foreign
     * key without repeating the literal.
     */
    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public CustomerProductDTO getCustomerProduct() {
        return customerProduct;
    }

    public void setCustomerProduct(CustomerProductDTO customerProduct) {
        this.customerProduct = customerProduct;
    }

    public String getInsuranceTypeCode() {
        return insuranceTypeCode;
    }

    public void setInsuranceTypeCode(String insuranceTypeCode) {
        this.insuranceTypeCode = insuranceTypeCode;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    /**
     * Parse soap response and map to this class
     */
    public static List<CustomerProdInsPDTO> getDTOFromSoap(SoapObject soapObject, CustomerProductDTO customerProduct) {
        List<CustomerProdInsPDTO> customerProdInsPTOList = new ArrayList<>();
        // Each child of "cpipList" becomes one entry, in SOAP order; an empty list gives an empty
        // result.
        SoapObject cpipListSO = (SoapObject) soapObject.getProperty("cpipList");
        for (int i = 0; i < cpipListSO.getPropertyCount(); i++) {
            SoapObject cpipSO = (SoapObject) cpipListSO.getProperty(i);

            CustomerProdInsPDTO cpip = new CustomerProdInsPDTO();
            // Links each entry to the caller's product here, so the non-null foreign column is
            // already filled when the row is saved.
            cpip.setCustomerProduct(customerProduct);
            cpip.setInsuranceTypeCode(Utils.parseStringAttr(cpipSO, "IT"));
            // Price goes through the Double-object parser so that an absent value can remain null.
            // Percentage uses the primitive parser.
            cpip.setPrice(Utils.safelyParseDoubleObjWithNullAttr(cpipSO, "IP"));
            cpip.setPercentage(Utils.safelyParseDoubleAttr(cpipSO, "PE"));

            customerProdInsPTOList.add(cpip);
        }
        return customerProdInsPTOList;
    }

    /**
     * Assign the temp CPIP list to the customer product and add it to its CPIP collection
     *
     * @throws SQLException
     */
    public static void saveCustomerProdInstPList(CustomerProductDTO cp) throws SQLException {
        final List<CustomerProdInsPDTO> cpipListTemp = cp.getCustomerProdInsPListTemp();
        // A null or empty temp list does nothing at all, so the product's collection is left as it
        // was.
        if (!Utils.isEmptyList(cpipListTemp)) {
            for (CustomerProdInsPDTO cpip : cpipListTemp) {
                // These entries carry the parent only as customerProductIDTemp. The
                // customerProduct field stays null until it is set here, and its column is
                // declared not null.
                cpip.setCustomerProduct(cp);
            }
            // Runs before addAll, so the entries are added to the collection assigned for the
            // field named "customerProdInsPList".
            DatabaseHelper.getInstance().getCustProdDBMgr().assignEmptyForeignCollection(cp, "customerProdInsPList");
            cp.getCustomerProdInsPList().addAll(cpipListTemp);
        }
    }
}

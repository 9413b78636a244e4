/*
 * Records a change entry, made of a change count and an optional rent price, for one
 * CustomerProductDTO in a table whose rows get generated ids. getDTOFromSoap reads entries from
 * the "cpcList" child of a SOAP response and links each to the given product.
 * saveCustomerProdChngList instead takes the product's temporary decoded list and links each entry
 * to that product. It then inserts them by adding them to a fresh ORMLite foreign collection on
 * the product.
 */
package abs.ra.dao;

import abs.ra.db.CustomerProdChngDBManager;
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

@DatabaseTable(tableName = "CustomerProdChngDTO", daoClass = CustomerProdChngDBManager.class)
public class CustomerProdChngDTO implements Serializable {

    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_CHANGES = "changes";

    /**
     * transient keeps the generated id out of Gson and Java serialization; the database assigns it
     * on insert.
     */
    @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true)
    private transient long id;

    /**
     * foreignAutoCreate lets ORMLite create the product row if it has no id yet when this row is
     * created, and foreignAutoRefresh loads the product's fields whenever this row is read.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMERPRODUCT_ID, canBeNull = false, columnDefinition = "long references CustomerProductDTO(id) " +
            "on delete cascade", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    private CustomerProductDTO customerProduct;

    /**
     * Filled only by Gson from "ID" and has no column; the product link is set by the save method
     * instead.
     */
    @SerializedName("ID")
    private long customerProductIDTemp;

    @SerializedName("CH")
    @DatabaseField(columnName = COLUMN_CHANGES, canBeNull = false, dataType = DataType.INTEGER)
    private int changes;

    /**
     * DOUBLE_OBJ keeps null distinct from 0.0, so an absent price stays absent in the table.
     */
    @SerializedName("RP")
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

    // Not persisted
    private Double newRentPrice;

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

    public int getChanges() {
        return changes;
    }

    public void setChanges(int changes) {
        this.changes = changes;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public Double getNewRentPrice() {
        return newRentPrice;
    }

    public void setNewRentPrice(Double newRentPrice) {
        this.newRentPrice = newRentPrice;
    }

    public static List<CustomerProdChngDTO> getDTOFromSoap(SoapObject soap, CustomerProductDTO customerProductDTO) {
        List<CustomerProdChngDTO> dtoList = new ArrayList<>();
        SoapObject theListOfResults = (SoapObject) soap.getProperty("cpcList");
        CustomerProdChngDTO customerTransactionDTO;
        for (int i = 0; i < theListOfResults.getPropertyCount(); i++) {
            SoapObject aResult = (SoapObject) theListOfResults.getProperty(i);
            customerTransactionDTO = new CustomerProdChngDTO();
            customerTransactionDTO.setCustomerProduct(customerProductDTO);
            customerTransactionDTO.setChanges(Utils.parseIntAttr(aResult, "CH"));
            // The attribute check leaves the price null when "RP" is missing, without calling the
            // parser.
            customerTransactionDTO.setRentPrice(aResult.hasAttribute("RP") ? Utils.safelyParseDoubleAttr(aResult, "RP") : null);
            dtoList.add(customerTransactionDTO);
        }

        // Unlike the container and contact-resolution parsers, this returns an empty list rather
        // than null when nothing is present.
        return dtoList;
    }

    public static void saveCustomerProdChngList(CustomerProductDTO customerProduct) throws SQLException {
        List<CustomerProdChngDTO> customerProdChngList = customerProduct.getCustomerProdChngListTemp();

        if (!Utils.isEmptyList(customerProdChngList)) {
            for (CustomerProdChngDTO customerProdChng : customerProdChngList) {
                customerProdChng.setCustomerProduct(customerProduct);
            }

            // The string must match the collection field on CustomerProductDTO; assigning an empty
            // collection makes the getter non-null, and ORMLite inserts each item as it is added,
            // so parents must already be set.
            DatabaseHelper.getInstance().getCustProdDBMgr().assignEmptyForeignCollection(customerProduct, "customerProdChngList");
            customerProduct.getCustomerProdChngList().addAll(customerProdChngList);
        }
    }
}

/*
 * Records one delivery frequency with an optional rent price for a CustomerProductDTO, at most one
 * row per product and frequency pair. Entries come either from the "cpdfList" child of a SOAP
 * response or from the product's temporary decoded list. saveCustomerProdDelFList links that list
 * to the product and inserts it by adding to a fresh ORMLite foreign collection. toString shows
 * the frequency's description, and equality rests on the generated row id.
 */
package abs.ra.dao;

import abs.ra.db.CustomerProdDelFDBManager;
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
import java.util.Objects;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "CustomerProdDelFDTO", daoClass = CustomerProdDelFDBManager.class)
public class CustomerProdDelFDTO implements Serializable {

    public static final String COLUMN_CUSTOMERPRODUCT_ID = "customerProduct_id";
    public static final String COLUMN_ID = "id";

    @DatabaseField(dataType = DataType.LONG, canBeNull = false, generatedId = true)
    private transient long id;

    /**
     * uniqueCombo here and on deliveryFrequency makes the pair unique, so the database rejects a
     * second row with the same product and frequency.
     */
    @DatabaseField(columnName = COLUMN_CUSTOMERPRODUCT_ID, canBeNull = false, columnDefinition = "long references CustomerProductDTO(id) " +
            "on delete cascade", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, uniqueCombo = true)
    private CustomerProductDTO customerProduct;

    /**
     * Filled only by Gson from "ID" and has no column; the save method sets the product link
     * instead.
     */
    @SerializedName("ID")
    private long customerProductIDTemp;

    @SerializedName("DF")
    @DatabaseField(canBeNull = false, dataType = DataType.INTEGER, uniqueCombo = true)
    private int deliveryFrequency;

    @SerializedName("RP")
    @DatabaseField(canBeNull = true, dataType = DataType.DOUBLE_OBJ)
    private Double rentPrice;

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

    public int getDeliveryFrequency() {
        return deliveryFrequency;
    }

    public void setDeliveryFrequency(int deliveryFrequency) {
        this.deliveryFrequency = deliveryFrequency;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public static List<CustomerProdDelFDTO> getDTOFromSoap(SoapObject soap, CustomerProductDTO customerProductDTO) {
        List<CustomerProdDelFDTO> dtoList = new ArrayList<>();
        SoapObject theListOfResults = (SoapObject) soap.getProperty("cpdfList");
        CustomerProdDelFDTO customerProdDelFDTO;
        for (int i = 0; i < theListOfResults.getPropertyCount(); i++) {
            SoapObject aResult = (SoapObject) theListOfResults.getProperty(i);
            customerProdDelFDTO = new CustomerProdDelFDTO();
            customerProdDelFDTO.setCustomerProduct(customerProductDTO);
            customerProdDelFDTO.setDeliveryFrequency(Utils.parseIntAttr(aResult, "DF"));
            customerProdDelFDTO.setRentPrice(Utils.safelyParseDoubleObjWithNullAttr(aResult, "RP"));
            dtoList.add(customerProdDelFDTO);
        }

        // Returns an empty list, not null, when the SOAP list has no children.
        return dtoList;
    }

    public static void saveCustomerProdDelFList(CustomerProductDTO customerProduct) throws SQLException {
        List<CustomerProdDelFDTO> delFList = customerProduct.getCustomerProdDelFListTemp();

        // With a null or empty temporary list, no collection is assigned and nothing is inserted.
        if (!Utils.isEmptyList(delFList)) {
            for (CustomerProdDelFDTO delF : delFList) {
                delF.setCustomerProduct(customerProduct);
            }

            // Each entry gets its product before this, since adding to the collection inserts the
            // row and the foreign column is non-null; the "customerProdDelFList" string must name
            // the matching field in CustomerProductDTO.
            DatabaseHelper.getInstance().getCustProdDBMgr().assignEmptyForeignCollection(customerProduct, "customerProdDelFList");
            customerProduct.getCustomerProdDelFList().addAll(delFList);
        }
    }

    @Override
    public String toString() {
        // Delegates to DeliveryFrequencyDTO to turn the numeric frequency into its description
        // text.
        return DeliveryFrequencyDTO.getDescription(getDeliveryFrequency());
    }

    /**
     * Two instances are equal when their generated ids match, whatever their product, frequency or
     * price; before insertion each has id 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CustomerProdDelFDTO that = (CustomerProdDelFDTO) o;
        return getId() == that.getId();
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, keeping the two consistent.
        return Objects.hash(id);
    }
}

/*
 * Plain mutable holder filled through its setters. Nothing is validated, so unset strings stay
 * null and the numbers stay 0.
 */
package abs.ra.dao;

/**
 * A mat carry unit of the current route as listed on the confirm screen: its content count and weight.
 */
public class ConfirmMatCarryUnit {

    private String idCode;
    private String containerTypeDesc;
    private String containerUsage;
    /**
     * An int code; this class gives its values no meaning.
     */
    private int status;
    private int noOfItems;
    /**
     * Kept exactly as handed to setSumOfWeights; no unit or rounding is applied here.
     */
    private double sumOfWeights;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getContainerTypeDesc() {
        return containerTypeDesc;
    }

    public void setContainerTypeDesc(String containerTypeDesc) {
        this.containerTypeDesc = containerTypeDesc;
    }

    public String getContainerUsage() {
        return containerUsage;
    }

    public void setContainerUsage(String containerUsage) {
        this.containerUsage = containerUsage;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getNoOfItems() {
        return noOfItems;
    }

    public void setNoOfItems(int noOfItems) {
        this.noOfItems = noOfItems;
    }

    public double getSumOfWeights() {
        return sumOfWeights;
    }

    public void setSumOfWeights(double sumOfWeights) {
        this.sumOfWeights = sumOfWeights;
    }
}

package abs.ra.activity.contract.beans;

/**
 * The delivery quantity of one week day on the contract delivery screens: the value stored before
 * the edit (original) and the value entered now (new). A check box day uses 0/1.
 */
public class DeliveryDayData {

    private int originalValue;
    private int newValue;

    public DeliveryDayData(int newValue) {
        this(0, newValue);
    }

    public DeliveryDayData(int originalValue, int newValue) {
        this.originalValue = originalValue;
        this.newValue = newValue;
    }

    public int getOriginalValue() {
        return originalValue;
    }

    public int getNewValue() {
        return newValue;
    }

    public void setNewValue(int newValue) {
        this.newValue = newValue;
    }

    public void setValues(int originalValue, int newValue) {
        this.originalValue = originalValue;
        this.newValue = newValue;
    }
}

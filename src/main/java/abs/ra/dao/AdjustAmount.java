/*
 * Holds three double amounts (previous adjustment, adjustment and over amount) as a plain bean
 * with no logic; the fields are package-private, so classes in abs.ra.dao can read them without
 * the getters.
 */
package abs.ra.dao;

public class AdjustAmount {
    double prevAdjAmount;
    double adjAmount;
    double overAmount;

    public double getPrevAdjAmount() {
        return prevAdjAmount;
    }

    public void setPrevAdjAmount(double prevAdjAmount) {
        this.prevAdjAmount = prevAdjAmount;
    }

    public double getAdjAmount() {
        return adjAmount;
    }

    public void setAdjAmount(double adjAmount) {
        this.adjAmount = adjAmount;
    }

    public double getOverAmount() {
        return overAmount;
    }

    public void setOverAmount(double overAmount) {
        this.overAmount = overAmount;
    }
}

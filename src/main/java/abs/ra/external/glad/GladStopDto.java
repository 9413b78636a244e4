/*
 * Plain mutable holder pairing a route ID with a stop ID; both stay zero until their setters are
 * called.
 */
package abs.ra.external.glad;

public class GladStopDto {

    private long routeID;
    private long stopID;

    public long getRouteID() {
        return routeID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public long getStopID() {
        return stopID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }
}

package abs.ra.external.glad;

/**
 * A route returned to the Glad app as JSON: its original (server) id and driving date (yyyy-MM-dd).
 */
public class GladRouteDto {

    private final long routeID;
    private final String drivingDate;

    public GladRouteDto(long routeID, String drivingDate) {
        this.routeID = routeID;
        this.drivingDate = drivingDate;
    }
}

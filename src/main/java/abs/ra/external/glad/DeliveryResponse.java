package abs.ra.external.glad;

/**
 * The result of delivering a stop, returned to the Glad app as JSON: the stop's original id, its
 * status (StopDTO.getStopStatusForGlad) and the undeliverable reason ("" when none).
 */
public class DeliveryResponse {

    private final long stopID;
    private final String status;
    private final String reason;

    public DeliveryResponse(long stopID, String status, String reason) {
        this.stopID = stopID;
        this.status = status;
        this.reason = reason;
    }
}

package abs.ra.external.glad;

public class GladError {

    // user not logged in error
    public static final String USER_NOT_LOGGED_IN = "USER_NOT_LOGGED_IN";

    // route not found
    public static final String ROUTE_NOT_FOUND = "ROUTE_NOT_FOUND";

    // route has not been started yet
    public static final String ROUTE_NOT_STARTED = "ROUTE_NOT_STARTED";

    // route has not yet uploaded
    public static final String ROUTE_NOT_UPLOADED = "ROUTE_NOT_UPLOADED";

    // stop not found for the given route
    public static final String STOP_NOT_FOUND = "STOP_NOT_FOUND";

    // RASA application internal error
    public static final String RASA_INTERNAL_ERROR = "RASA_INTERNAL_ERROR";

    private GladError() {
    }
}

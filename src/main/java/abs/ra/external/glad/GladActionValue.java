/*
 * Fixed set of four actions: open login, start route, deliver stop, end route.
 */
package abs.ra.external.glad;

public enum GladActionValue {
    OPEN_LOGIN,

    START_ROUTE,

    DELIVER_STOP,

    END_ROUTE
}

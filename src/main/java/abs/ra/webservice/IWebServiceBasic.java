/*
 * Constants shared by web service calls: a namespace, operation names and two timeouts.
 */
package abs.ra.webservice;

/**
 * Defines constants used by all web service communication
 */
public interface IWebServiceBasic 
{
	/**
	 * Interface fields are implicitly static and final, so none of these values can be reassigned.
	 */
	public static String WS_NAMESPACE          = "http://routews.service.example/";
        
        public static String WS_DOWNLOAD_ROUTE_DATA                         = "downloadAllData";
        public static String WS_SYNCHRONIZE_DELIVERY_POINT_IMAGES            = "synchronizeDeliveryPointImages";
        public static String WS_UPLOAD_ROUTE_DATA                           = "uploadRouteData";
        public static String WS_MARK_ROUTE_AS_EXPORTED                      = "markRoutesAsExportedToPDA";
        public static String WS_LOAD_MAT_CARRY_UNIT_AS_EXTRA_UNIT			= "loadMatCarryUnitAsExtraUnit";
        public static String WS_TEST_CONNECTION                             = "testConnection";

        
	/**
	 * The connection test uses a timeout sixty times shorter than WS_TIMEOUT: 10000 against
	 * 600000.
	 */
	public static int     WS_TIMEOUT_TEST = 10000;
	public static int     WS_TIMEOUT = 600000;

}

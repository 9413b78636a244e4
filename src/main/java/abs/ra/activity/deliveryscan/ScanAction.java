/*
 * Enumerates the scan choices, from all options down to none.
 */
package abs.ra.activity.deliveryscan;

public enum ScanAction {
	ALL_OPTIONS,
	SOIL_SCAN_ONLY,
	DELIVERY_SCAN_ONLY,
	SOIL_AND_DELIVERY_SCAN,
	NO_SCAN_OPTION,
}

/*
 * Maps each scan outcome to how it is shown: a string resource for the text, a drawable for the
 * rounded message background, a drawable for the circle icon, and a display duration. A caller
 * picks a constant and reads these four values through the getters. All fields are final and set
 * once in a constructor, so each constant's values stay fixed.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;

public enum ScanStatusMessage {

	/**
	 * Three background drawables recur (_nf, _as and _okay). Almost every rejection-type outcome
	 * below pairs _nf with the cancel icon, so a new rejection case can copy that pair.
	 */
	MESSAGE_NOT_FOUND(R.string.msgNotFound, R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_ALREADY_SCANNED(R.string.msgAlreadyScannedWithTime,
			R.drawable.tv_rounded_corners_as, R.drawable.ic_hourglass),
	MESSAGE_UNEXPECTED(R.string.msgUnexpected, R.drawable.tv_rounded_corners_as,
			R.drawable.ic_warning),
	MESSAGE_OK(R.string.msgOkay, R.drawable.tv_rounded_corners_okay,
			R.drawable.ic_checked_blue),
	MESSAGE_COMPLETED_WITHOUT_SCANNER(
			R.string.msgCompletedWithoutScanner,
			R.drawable.tv_rounded_corners_as,
			R.drawable.ic_checked_orange),
	MESSAGE_ALL_SCANNED(R.string.msgComplete,
			R.drawable.tv_rounded_corners_okay,
			R.drawable.ic_checked),
	MESSAGE_MAT_CARRY_ALREADY_SCANNED(
			R.string.msgMatCarryUnitAlreadyScanned,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_CARRY_INVALID_SCAN(
			R.string.msgMatCarryUnitInvalidScan,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_CARRY_NOT_FOR_SOIL(
			R.string.msgMatCarryUnitNotForSoil,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_NOT_REQUESTED_FOR_STOP(
			R.string.msgMatNotRequestedForStop,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	/**
	 * Uses the four-argument constructor with 3000, longer than the DEFAULT_DURATION of 2000.
	 * MESSAGE_NO_MAT_CARRY_MARKED_FOR_SOIL and MESSAGE_MAT_CLEAN_NEEDS_TO_BE_TAKEN_BACK do the
	 * same.
	 */
	MESSAGE_MAT_IS_CUSTOMER_RELATED(
			R.string.msgMatIsCustomerRelated,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel, 3000),
	MESSAGE_MAT_SCAN_REJECTED(
			R.string.msgScanRejected,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_CARRY_UNKNOWN(
			R.string.msgMatCarryUnknown,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_CONTAINER_NOT_USED_AS_MAT_CARRY(
			R.string.msgContainerNotUsedAsMatCarry,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_CARRY_USED_FOR_CLEAN_OR_STILL_LOADED(
			R.string.msgMatCarryUsedForCleanOrStillLoaded,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_MEANT_TO_BE_DELIVERED_TO_DIF_STOP(
			R.string.msgMatMeantToBeDeliveredToDifStop,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_NO_MAT_CARRY_MARKED_FOR_SOIL(
			R.string.msgNoMatCarryMarkedForSoil,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel, 3000),
	MESSAGE_MAT_NEEDS_TO_BE_TAKEN_BACK(
			R.string.msgMatNeedsToBeTakenBack,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_CLEAN_NEEDS_TO_BE_TAKEN_BACK(
			R.string.msgMatCleanNeedsToBeTakenBack,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel, 3000),
	MESSAGE_MAT_CARRY_NOT_USED_FOR_CLEAN(
			R.string.msgMatCarryNotUsedForClean,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_MAT_NOT_EXPECTED_FOR_CLEAN_MAT_RETURN(
			R.string.msgMatNotExpectedForLoadCleanReturn,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	/**
	 * Carries -1 instead of a string resource ID. Code that shows this constant cannot take its
	 * text from getMessageResourceID as it does for the other constants.
	 */
	MESSAGE_UNDO_CLEAN_LOAD_SCAN(
			-1,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_LOAD_CLEAN_RETURN_CONTAINER_NOT_CARRY_UNIT(
			R.string.msgLoadCleanReturnContainerNotCarryUnit,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel),
	MESSAGE_LOAD_CLEAN_RETURN_CONTAINER_SOIL(
			R.string.msgLoadCleanReturnContainerSoil,
			R.drawable.tv_rounded_corners_nf,
			R.drawable.ic_cancel);

	/**
	 * Every constant built with the three-argument constructor gets this value. Only the three
	 * constants that pass 3000 differ.
	 */
	private static final int DEFAULT_DURATION = 2000;

	private final int messageResourceID;
	private final int messageBackgroundID;
	private final int circleImageResourceID;
	private final int duration;

	/**
	 * Leaves the duration at DEFAULT_DURATION. Example: MESSAGE_OK ends up with duration 2000.
	 */
	ScanStatusMessage(int messageResourceID, int messageBackgroundID,
					  int circleImageResourceID) {
		this.messageResourceID = messageResourceID;
		this.messageBackgroundID = messageBackgroundID;
		this.circleImageResourceID = circleImageResourceID;
		this.duration = DEFAULT_DURATION;
	}

	/**
	 * Takes the duration explicitly. The three-argument form has no way to set it.
	 */
	ScanStatusMessage(int messageResourceID, int messageBackgroundID,
					  int circleImageResourceID, int duration) {
		this.messageResourceID = messageResourceID;
		this.messageBackgroundID = messageBackgroundID;
		this.circleImageResourceID = circleImageResourceID;
		this.duration = duration;
	}

	public int getMessageResourceID() {
		return messageResourceID;
	}

	public int getMessageBackgroundID() {
		return messageBackgroundID;
	}

	public int getCircleImageResourceID() {
		return circleImageResourceID;
	}

	/**
	 * Returns 2000 for most constants and 3000 for the three that pass it explicitly.
	 */
	public int getDuration() {
		return duration;
	}
}

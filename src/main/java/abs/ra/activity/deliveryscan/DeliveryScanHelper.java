/*
 * Static helpers behind a garment delivery scan: they count scanned and outstanding units across a
 * list of delivery rows, match a scanned wearer inventory item to a row by product, size and
 * finishing method, store each scan as a transaction, and order the rows for display.
 * addScannedItemToList and sortProductList change the caller's list in place, and the count
 * methods read that same list. isScanExpected reads the scanned quantity that addScannedItemToList
 * raises, so for one scan it must run first, or the last outstanding unit reads as unexpected.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DeliveryScanHelper {

	private DeliveryScanHelper() {

	}

	/**
	 * Adds only each row's positive remainder, so over-scanned rows do not lower the total: rows
	 * (5 due, 2 scanned) and (1 due, 3 scanned) give 3, not 1.
	 */
	static int getNumberLeftToScan(List<GarmentDeliveryProduct> listFromDB) {
		int leftToScan = 0;

		for (GarmentDeliveryProduct garmentDeliveryProduct : listFromDB) {
			// If we don't have a positive number we should not count it
			if (garmentDeliveryProduct.getToBeDeliveredQuantity() - garmentDeliveryProduct.getScannedQuantity() > 0) {
				leftToScan += (garmentDeliveryProduct.getToBeDeliveredQuantity() - garmentDeliveryProduct
						.getScannedQuantity());
			}
		}
		return leftToScan;
	}

	/**
	 * Caps each row at its due quantity, so extra scans are not counted: rows (5 due, 2 scanned)
	 * and (1 due, 3 scanned) give 2 + 1 = 3. Rows added for unlisted garments have 0 due and so
	 * add nothing.
	 */
	static int getNumberOfScannedItems(List<GarmentDeliveryProduct> listFromDB) {
		int scannedItems = 0;

		for (GarmentDeliveryProduct garmentDeliveryProduct : listFromDB) {
			if ((garmentDeliveryProduct.getToBeDeliveredQuantity() - garmentDeliveryProduct.getScannedQuantity()) < 0) {
				scannedItems += garmentDeliveryProduct.getToBeDeliveredQuantity();
			} else {
				scannedItems += garmentDeliveryProduct.getScannedQuantity();
			}
		}

		return scannedItems;
	}

	/**
	 * Rows added by addScannedItemToList have 0 due, so unlisted scans never raise this total.
	 */
	static int getTotalNumberOfToBeDelivered(List<GarmentDeliveryProduct> listFromDB) {
		int toBeDelivered = 0;

		for (GarmentDeliveryProduct garmentDeliveryProduct : listFromDB) {
			toBeDelivered += garmentDeliveryProduct.getToBeDeliveredQuantity();
		}
		return toBeDelivered;
	}

	/**
	 * Builds and saves one transaction for a scan. route and stopDetails are dereferenced and must
	 * not be null, and their original IDs are stored. Wearer fields are set only when an inventory
	 * item is given.
	 */
	static void createScanTransaction(RouteDTO route, StopDTO stopDetails, String idCode, WearerInventoryDTO wearerInv,
			boolean isExpected) {
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(route);
		transaction.setRouteID(route.getOriginalRouteID());
		transaction.setStopDto(stopDetails);
		transaction.setStopID(stopDetails.getOriginalID());
		transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		// Garment delivery scan transaction type
		transaction.setType(808);
		if (wearerInv != null) {
			transaction.setWearerID(wearerInv.getWearerDTO().getWearerID());
			transaction.setWearerInvID(wearerInv.getWearerInventoryID());
		}
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);

		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setString1(idCode);
		// Stores the expected flag as 0 for expected and 1 for unexpected, using the constants at
		// the end of the class.
		transaction.setLong2((isExpected) ? EXPECTED : UNEXPECTED);
		// Store also the time of scan in another date field
		transaction.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
		transaction.setExportedTimestamp(null);

		DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
	}

	/**
	 * Returns true only while a matching row still has an outstanding unit. A garment whose row is
	 * already fully scanned counts as unexpected. wearerInv and its product, size and finishing
	 * method are dereferenced and must not be null.
	 */
	static boolean isScanExpected(List<GarmentDeliveryProduct> list, WearerInventoryDTO wearerInv) {
		for (GarmentDeliveryProduct garmentDeliveryProduct : list) {
			if (garmentDeliveryProduct.getProductID() == wearerInv.getProductDTO().getId()
					&& garmentDeliveryProduct.getSizeID() == wearerInv.getSizeDTO().getId()
					&& garmentDeliveryProduct.getFinishingMethodID() == wearerInv.getFinishingMethodDTO().getID()
					&& garmentDeliveryProduct.getToBeDeliveredQuantity()
							- garmentDeliveryProduct.getScannedQuantity() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each matching row gets one more scan, so if the list holds duplicate rows, every one of them
	 * is raised.
	 */
	static void addScannedItemToList(WearerInventoryDTO wearerInv, List<GarmentDeliveryProduct> list,
			boolean dontCheckBelongingStop) {
		boolean productInGarmentlist = false;

		for (GarmentDeliveryProduct garmentDeliveryProduct : list) {
			if (garmentDeliveryProduct.getProductID() == wearerInv.getProductDTO().getId()
					&& garmentDeliveryProduct.getSizeID() == wearerInv.getSizeDTO().getId()
					&& garmentDeliveryProduct.getFinishingMethodID() == wearerInv.getFinishingMethodDTO().getID()) {
				garmentDeliveryProduct.setScannedQuantity(garmentDeliveryProduct.getScannedQuantity() + 1);
				productInGarmentlist = true;
			}
		}

		// If list doesn't contain the scanned garment, add it to the list
		if (productInGarmentlist == false) {
			GarmentDeliveryProduct garmentDeliveryProduct = new GarmentDeliveryProduct();
			garmentDeliveryProduct.setScannedQuantity(1);
			garmentDeliveryProduct.setGarmentSize(wearerInv.getSizeDTO().getSizeDescription());
			garmentDeliveryProduct.setGarmentName(wearerInv.getProductDTO().getProductDescription());
			garmentDeliveryProduct.setProductID(wearerInv.getProductDTO().getId());
			garmentDeliveryProduct.setGarmentCode(wearerInv.getProductDTO().getProductCode());
			garmentDeliveryProduct.setSizeID(wearerInv.getSizeDTO().getId());
			garmentDeliveryProduct.setFinishingMethodID(wearerInv.getFinishingMethodDTO().getID());
			// A due quantity of 0 marks the row as an extra: it adds nothing to the
			// to-be-delivered or scanned totals.
			garmentDeliveryProduct.setToBeDeliveredQuantity(0);
			// When the flag is set, the database lookup is skipped and the belongs-to-other-stop
			// value stays at its default.
			if (!dontCheckBelongingStop) {
				garmentDeliveryProduct.setBelongsToOtherStop(
						DatabaseHelper.getInstance().getWearerInventoryDBMgr().garmentDeliveryBelongsToOtherStop(
								garmentDeliveryProduct));
			}
			list.add(garmentDeliveryProduct);
		}
	}

	/**
	 * Puts rows with units left ahead of fully scanned ones, each group ordered by name then size.
	 * The stable stop split then gives: this stop outstanding, this stop done, other stop
	 * outstanding, other stop done.
	 */
	static void sortProductList(List<GarmentDeliveryProduct> list) {
		List<GarmentDeliveryProduct> tmp = new ArrayList<>();
		List<GarmentDeliveryProduct> scannedList = new ArrayList<>();
		// Dividing list based on number of items left to be picked/scan
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getToBeDeliveredQuantity() - list.get(i).getScannedQuantity() <= 0) {
				scannedList.add(list.get(i));
			} else {
				tmp.add(list.get(i));
			}
		}
		// Sort list after name
		Collections.sort(tmp, new GarmentDeliveryListComparator());
		Collections.sort(scannedList, new GarmentDeliveryListComparator());
		list.clear();
		list.addAll(tmp);
		list.addAll(scannedList);
		sortBasedOnBelongingStop(list);
	}

	/**
	 * A stable split that keeps the order from sortProductList within each group and moves rows of
	 * other stops to the end.
	 */
	private static void sortBasedOnBelongingStop(List<GarmentDeliveryProduct> list) {
		List<GarmentDeliveryProduct> tmpList = new ArrayList<>(list);
		list.clear();
		List<GarmentDeliveryProduct> tmpListNotBelongingToStop = new ArrayList<>();
		List<GarmentDeliveryProduct> tmpListBelongingToStop = new ArrayList<>();
		for (GarmentDeliveryProduct garmentDeliveryProduct : tmpList) {
			if (garmentDeliveryProduct.isBelongsToOtherStop()) {
				tmpListNotBelongingToStop.add(garmentDeliveryProduct);
			} else {
				tmpListBelongingToStop.add(garmentDeliveryProduct);
			}
		}
		list.addAll(tmpListBelongingToStop);
		list.addAll(tmpListNotBelongingToStop);
	}

	/**
	 * If no valid lengths are configured, any length passes. Otherwise the length must equal one
	 * of them: with lengths [8, 10], "ABCDEFGH" passes and "ABC" fails.
	 */
	static boolean isIDCodeLengthValid(String idCode) {
		List<Integer> validLengths = RouteAssistantApp.getValidCodeLengths("IDCode");
		boolean valid = true;
		if (!validLengths.isEmpty()) {
			valid = false;
			for (Integer integer : validLengths) {
				if (integer == idCode.length()) {
					valid = true;
				}
			}
		}
		return valid;
	}

	/**
	 * Orders rows by garment name, and by garment size when the names are equal.
	 */
	static class GarmentDeliveryListComparator implements Comparator<GarmentDeliveryProduct> {

		@Override
		public int compare(GarmentDeliveryProduct o1, GarmentDeliveryProduct o2) {
			int value = o1.getGarmentName().compareTo(o2.getGarmentName());
			if (value == 0) {
				return o1.getGarmentSize().compareTo(o2.getGarmentSize());
			}
			return value;
		}
	}

	private static final Long EXPECTED = 0L;
	private static final Long UNEXPECTED = 1L;
}

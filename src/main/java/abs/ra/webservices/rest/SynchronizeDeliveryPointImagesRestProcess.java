/*
 * Builds a request that lists the delivery point image IDs already stored on the device, plus one
 * entry per route with its original route ID and a last-upload timestamp, then sends it through
 * Retrofit and applies the answer. With a route given, only that route is listed; with null, every
 * route of the current mobile device is listed, and -1 stands for all routes in the database
 * queries. On the OK code, the returned images are parsed and passed to the image DB manager, and
 * the shared last-upload timestamps are cleared. Then either a contact sync is chained or the view
 * model is told to go back.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.rest.DeliveryPointImageRouteDTO;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeRequest;
import abs.ra.dao.DeliveryPointImagesSynchronizeResponse;
import abs.ra.db.DatabaseHelper;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class SynchronizeDeliveryPointImagesRestProcess {

	/**
	 * Private so the class is used only through its static entry point.
	 */
	private SynchronizeDeliveryPointImagesRestProcess() {
	}

	/**
	 * Builds the request synchronously on the calling thread; the response is handled later in the
	 * enqueued callback. A null currentRoute means all routes of the device, and in that case a
	 * transaction download follows the response.
	 */
	public static void callSynchronizeDeliveryPointImages(final Context context, final boolean showProgressDialog,
			final RouteDTO currentRoute, final boolean syncContacts, final GladViewModel gladViewModel) {

		final DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest = getDeliveryPointImagesSynchronizeRequest(
				context, currentRoute);

		RetrofitClient.getApiRestService()
				.synchronizeDeliveryPointImages(RouteAssistantApp.getWSPath(), deliveryPointImagesSynchronizeRequest)
				.enqueue(new AbsRetrofitCallback<DeliveryPointImagesSynchronizeResponse>(context,
						(showProgressDialog ? context.getString(R.string.txtSynchronizeDeliveryPointImages) : null),
						showProgressDialog) {

					@Override
					public void onSuccessResponse(DeliveryPointImagesSynchronizeResponse response) {

						// Only the OK code triggers parsing, storing and clearing of the shared
						// upload timestamps; any other code shows a generic error and sends the
						// view model back.
						if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(response.getErrorCode())) {

							// Parse response callback
							DeliveryPointImageDTO.parseDeliveryPointImageList(response.getDeliveryPointImages(),
									RouteAssistantApp.getMobileDeviceData());

							// Process server response
							DatabaseHelper.getInstance().getDeliveryPointImageDBManager().processSyncedImages(
									response.getDeliveryPointImages(),
									(currentRoute != null ? currentRoute.getOriginalRouteID() : -1));

							// Reset lastUploadTs (for future sync operations)
							RouteAssistantApp.getRoutesLastUploadTs().clear();

							// Check if it will update contacts
							if (syncContacts && currentRoute != null) {
								// Contact sync is chained only when a concrete route exists,
								// because it needs that route's original ID; with contact sync
								// chained, the view model is not signalled here.
								final List<TransactionDTO> transactionsTypeUpdateContactMessage = DatabaseHelper
										.getInstance().getTransactionDBManager()
										.getTransactionsTypeUpdateContactMessage();
								ContactDataSyncRestProcess.callSynchronizeContactData(context, false,
										transactionsTypeUpdateContactMessage, currentRoute.getOriginalRouteID(),
										gladViewModel);
							} else if (gladViewModel != null) {
								gladViewModel.setReturnToPreviousScreen(true);

							}

						} else {

							ErrorCodes.checkAndShowGenericErrors(context, response.getErrorCode());

							if (gladViewModel != null) {
								gladViewModel.setReturnToPreviousScreen(true);
							}
						}

						// Runs after both the OK and the error branch, so a null-route sync always
						// continues with the transaction download once a response reaches this
						// handler.
						if (currentRoute == null) {
							/*
							 * no specific route: the transactions are
							 * downloaded afterwards
							 */
							DownloadWorkerRestProcess.callDownloadTransactionsWebService(context);
						}
					}

					// On failure only the view model is signalled; the null-route transaction
					// download is not started.
					@Override
					public void onFailure(Call<DeliveryPointImagesSynchronizeResponse> call, Throwable t) {
						super.onFailure(call, t);

						if (gladViewModel != null) {
							gladViewModel.setReturnToPreviousScreen(true);
						}
					}

					@Override
					public void onHttpFailureResponse() {
						super.onHttpFailureResponse();

						if (gladViewModel != null) {
							gladViewModel.setReturnToPreviousScreen(true);
						}
					}
				});

	}

	/**
	 * Reads app version and device codes from preferences and the image IDs and route controls
	 * from the database; routeControlIDs and routeControls are filled in parallel, one entry each
	 * per route.
	 */
	private static DeliveryPointImagesSynchronizeRequest getDeliveryPointImagesSynchronizeRequest(
			final Context context, final RouteDTO currentRoute) {

		final DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest = new DeliveryPointImagesSynchronizeRequest();
		deliveryPointImagesSynchronizeRequest.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
		deliveryPointImagesSynchronizeRequest
				.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
		deliveryPointImagesSynchronizeRequest
				.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());

		// -1 marks "no route" for both the image ID query and the branch below.
		long originalRouteID = -1;
		if (currentRoute != null) {
			originalRouteID = currentRoute.getOriginalRouteID();
		}

		// Get images that already exist in DB
		deliveryPointImagesSynchronizeRequest.setCurrentDeliveryPointImageIDs(DatabaseHelper.getInstance()
				.getDeliveryPointImageDBManager().getCurrentDeliveryPointImageIDsForSync(originalRouteID));

		// Get routes for that op
		deliveryPointImagesSynchronizeRequest.setRouteControlIDs(new ArrayList<Long>());
		deliveryPointImagesSynchronizeRequest.setRouteControls(new ArrayList<DeliveryPointImageRouteDTO>());

		// Lists every route of the current mobile device, each with the timestamp looked up by its
		// local ID.
		if (originalRouteID == -1) {
			for (RouteDTO routeDTO : DatabaseHelper.getInstance().getRouteDbMgr()
					.getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID())) {
				deliveryPointImagesSynchronizeRequest.getRouteControlIDs().add(routeDTO.getOriginalRouteID());
				deliveryPointImagesSynchronizeRequest.getRouteControls().add(new DeliveryPointImageRouteDTO(
						routeDTO.getOriginalRouteID(), getLastUploadTimestamp(routeDTO.getId())));
			}

		} else {
			// The list entry uses the original route ID, while the timestamp lookup uses the local
			// ID from getId.
			deliveryPointImagesSynchronizeRequest.getRouteControlIDs().add(originalRouteID);
			deliveryPointImagesSynchronizeRequest.getRouteControls().add(new DeliveryPointImageRouteDTO(
					currentRoute.getOriginalRouteID(), getLastUploadTimestamp(currentRoute.getId())));

		}
		return deliveryPointImagesSynchronizeRequest;
	}

	/**
	 * Prefers the stored last-upload time for the local route ID; a missing, zero or negative
	 * value falls back to the first stop's imported timestamp.
	 */
	private static long getLastUploadTimestamp(long routeID) {
		// Check routesLastUploadTs to see if there was any upload
		Long lastParcelUploadTs = RouteAssistantApp.getRoutesLastUploadTs().get(routeID);

		// If there was no upload, get the first stop of the route
		if (lastParcelUploadTs == null || lastParcelUploadTs <= 0) {
			// This fallback is also the only source after a successful sync, because the OK branch
			// clears the shared map.
			lastParcelUploadTs = DatabaseHelper.getInstance().getStopDbMgr().getFirstStopOfTheRoute(routeID)
					.getImportedTimeStamp();
		}

		return lastParcelUploadTs;
	}

}

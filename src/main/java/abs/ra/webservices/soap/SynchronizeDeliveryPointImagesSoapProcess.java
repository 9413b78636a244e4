/*
 * Runs the delivery point image sync for one route, or for every route when none is selected, and
 * then applies the result on the success callback. The request is built on the calling thread, and
 * the call goes through the AsyncTaskManager. On an OK code, the returned images go to the image
 * DB manager under the same route code used in the request. When no route was selected, the sync
 * is chained into the transaction download.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImagesSynchronizeResponse;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryPointImageDBManager;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class SynchronizeDeliveryPointImagesSoapProcess {

    /**
     * private constructor
     */
    private SynchronizeDeliveryPointImagesSoapProcess() {

    }

    /**
     * SYNCHRONIZE DELIVERY POINT IMAGES
     */
    public static void callSynchronizeDeliveryPointImages(final Context context, final boolean isWSCalledFromMenu, final RouteDTO selectedRoute,
                                                          AsyncTaskManager twrManager, GladViewModel gladViewModel) {
        // The boolean both sets whether the task shows progress and, further down, whether a
        // progress title string is passed, so calls from the menu are the only visible ones.
        final SynchronizeDeliveryPointImagesWebService synchronizeDeliveryPointImagesWebService = new SynchronizeDeliveryPointImagesWebService(context, isWSCalledFromMenu);

        // createRequest is evaluated before executeTask runs, so its database reads for image IDs
        // and routes happen synchronously on the caller's thread.
        twrManager.executeTask(synchronizeDeliveryPointImagesWebService,
                synchronizeDeliveryPointImagesWebService.createRequest(RouteAssistantApp.retrieveApplicationVersion(context),
                        selectedRoute != null ? selectedRoute.getOriginalRouteID() : -1),
                isWSCalledFromMenu ? context.getString(R.string.txtSynchronizeDeliveryPointImages) : null,
                new OnAsyncTaskCompleteListener<DeliveryPointImagesSynchronizeResponse>() {
                    @Override
                    public void onTaskCompleteSuccess(DeliveryPointImagesSynchronizeResponse result) {
                        String resError = result.getErrorCode();

                        // The constant is compared first, so a null error code falls into the
                        // generic error branch instead of throwing.
                        if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(resError)) {
                            DeliveryPointImageDBManager deliveryPointImageDBManager = DatabaseHelper.getInstance().getDeliveryPointImageDBManager();

                            // PROCESS SYNCHRONIZED DELIVERY POINT IMAGES
                            deliveryPointImageDBManager.processSyncedImages(result.getDeliveryPointImages(),
                                    selectedRoute != null ? selectedRoute.getOriginalRouteID() : -1);
                        } else {
                            ErrorCodes.checkAndShowGenericErrors(context, resError);
                        }

                        // IF NO ROUTE WAS SELECTED THEN DOWNLOAD TRANSACTIONS
                        if (selectedRoute == null) {
                            // This runs whatever the error code was, so a failed image sync still
                            // triggers the transaction download when no route was chosen.
                            DownloadWorkerSoapProcess.callDownloadTransactionsWebService(context, twrManager);
                        }
                    }

                    @Override
                    public void onTaskFailed(Exception e) {
                        // The context must be an AppCompatActivity here, otherwise the cast throws
                        // a ClassCastException inside the failure callback.
                        ErrorCodes.showConnectionErrorsOnTaskFail((AppCompatActivity) context, e, false);
                    }
                });
    }

}

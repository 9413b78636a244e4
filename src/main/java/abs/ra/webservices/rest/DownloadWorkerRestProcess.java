/*
 * Downloads the device's full data set from the server and stores it. The request is built from
 * device preferences, and the reply is handed to a background task that writes it inside one
 * database transaction. The stored result is then passed to DownloadWorkerProcess on the main
 * thread. Two progress dialogs follow each other: one during the network call and one while
 * saving.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.dao.rest.DownloadRequestDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.webservices.DownloadWorkerProcess;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;

public class DownloadWorkerRestProcess {
    private static final String TAG = DownloadWorkerRestProcess.class.getName();

    private DownloadWorkerRestProcess() {
    }

    public static void callDownloadTransactionsWebService(Context context) {
        var downloadRequestDTO = new DownloadRequestDTO();
        downloadRequestDTO.setAppCode("RA");
        downloadRequestDTO.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        downloadRequestDTO.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        downloadRequestDTO.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        downloadRequestDTO.setUuid(RouteAssistantApp.getDevicePreferences().getUuid());
        downloadRequestDTO.setOsVersion(Build.VERSION.RELEASE);

        RetrofitClient.getApiRestService().downloadAllData(RouteAssistantApp.getWSPath(), downloadRequestDTO)
                .enqueue(new AbsRetrofitCallback<>(context, context.getString(R.string.msgDownloadingData)) {
                    @Override
                    public void onSuccessResponse(MobileDeviceRestDataDTO response) {
                        // The catch covers creating and starting the task; errors inside the
                        // background save are handled in saveRestMobileDeviceData.
                        try {
                            var saveDownloadedData = new SavingDownloadedData(context);
                            saveDownloadedData.execute(response);
                        } catch (Exception ex) {
                            RaLog.e(TAG, ex.getMessage(), ex);
                        }
                    }
                });
    }

    /**
     * ORMLite's callInTransaction commits when the callable returns and rolls back when it throws,
     * so a failed save keeps none of the downloaded rows. On SQLException this returns null, and
     * that null is what reaches DownloadWorkerProcess.
     */
    private static MobileDeviceRestDataDTO saveRestMobileDeviceData(MobileDeviceRestDataDTO mobileDeviceRestDataDTO, Context context) {
        try {
            var connectionSource = DatabaseHelper.getInstance().getConnectionSource();
            return TransactionManager.callInTransaction(connectionSource, () -> getAndSaveMobileDeviceRestData(mobileDeviceRestDataDTO, context));
        } catch (SQLException ex) {
            RaLog.e(TAG, ex.getMessage(), ex);
            return null;
        }
    }

    private static MobileDeviceRestDataDTO getAndSaveMobileDeviceRestData(MobileDeviceRestDataDTO response, Context context) throws SQLException {
        var mobileDeviceRestDataDTO = MobileDeviceRestDataDTO.storeDownloadInfo(response, context);

        // Link post-processing runs only when the stored reply carries the OK code, and it runs
        // inside the same transaction as the store.
        if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(mobileDeviceRestDataDTO.getErrorCode())) {
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
        }
        return mobileDeviceRestDataDTO;
    }

    /**
     * Runs the save off the main thread; onPreExecute and onPostExecute run on the main thread, so
     * the saving dialog is shown and dismissed there.
     */
    private static class SavingDownloadedData extends AsyncTask<MobileDeviceRestDataDTO, Void, Void> {

        private MaterialProgressDialog materialProgressDialog;

        private Context context;

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask orders the two, so no
         * other synchronisation is used.
         */
        private MobileDeviceRestDataDTO mobileDeviceRestDataDTO;

        private SavingDownloadedData(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            materialProgressDialog = new MaterialProgressDialog(context, context.getResources().getString(R.string.msgSavingData));
            materialProgressDialog.show();
        }

        @Override
        protected Void doInBackground(MobileDeviceRestDataDTO... params) {
            // Only the first argument is used; execute is called with exactly one reply.
            mobileDeviceRestDataDTO = saveRestMobileDeviceData(params[0], context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            materialProgressDialog.dismiss();

            DownloadWorkerProcess.onSuccessfullyResponse(mobileDeviceRestDataDTO, context, null);
        }
    }
}

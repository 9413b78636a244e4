/*
 * Runs an upload in three steps: onPreExecute may show a progress dialog on the UI thread,
 * doInBackground waits half a second and then builds the request off the main thread, and
 * onPostExecute dismisses the dialog and calls onFinishRequest on the UI thread. This order
 * ensures the request is built before onFinishRequest runs.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.customviews.MaterialProgressDialog;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Rest asynctask to execute asynchronous upload(s)
 *
 */
public class UploadWorkerRestTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = UploadWorkerRestTask.class.getCanonicalName();

    private final Context context;
    /**
     * Set only when showProgressDialog is true, so it stays null otherwise.
     */
    private MaterialProgressDialog materialProgressDialog;
    private final boolean showProgressDialog;
    private final UploaderWorkerRestProcess uploaderWorkerRestProcess;

    // Rest callback
    public interface UploadRequest {
        /**
         * Called on the background thread; it must finish building the request before
         * onFinishRequest can run.
         */
        void onCreateRequest();

        /**
         * Called on the main thread after onCreateRequest has returned.
         */
        void onFinishRequest();
    }

    public UploadWorkerRestTask(final Context context, final boolean showProgressDialog,
                                final UploaderWorkerRestProcess uploaderWorkerRestProcess) {
        this.context = context;
        this.showProgressDialog = showProgressDialog;
        this.uploaderWorkerRestProcess = uploaderWorkerRestProcess;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            // If the pause is interrupted, the interruption is swallowed and the request is still
            // built.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // ignored
        }
        uploaderWorkerRestProcess.onCreateRequest();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (materialProgressDialog != null) {
            // A failing dismiss is only logged, so onFinishRequest still runs.
            try {
                materialProgressDialog.dismiss();
            } catch (Exception e) {

                RaLog.e(TAG, e);
            }
        }

        uploaderWorkerRestProcess.onFinishRequest();
    }

    @Override
    protected void onPreExecute() {

        if (showProgressDialog) {
            materialProgressDialog = new MaterialProgressDialog(context, context.getString(R.string.txtPreparingData));
            materialProgressDialog.show();
        }
    }

}

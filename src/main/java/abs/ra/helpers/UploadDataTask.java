package abs.ra.helpers;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.customviews.MaterialProgressDialog;

import android.app.Activity;
import android.os.AsyncTask;

public class UploadDataTask extends AsyncTask<Long, Void, Void> {

    /**
     * Tag representing this class
     */
    private static final String TAG = UploadDataTask.class.getName();

    private MaterialProgressDialog materialProgressDialog;
    private final boolean showProgressDialog;
    private final Activity activity;

    /**
     * Creates a new data upload task
     *
     * @param activity           is the activity from which this task is created
     * @param showProgressDialog boolean value when true progress dialog will be shown, otherwise not
     */
    public UploadDataTask(Activity activity, boolean showProgressDialog) {
        this.activity = activity;
        this.showProgressDialog = showProgressDialog;
    }

    @Override
    protected Void doInBackground(Long... params) {
        try {
            // Short delay before preparing the upload data
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            // Do nothing . . .
        }

        if (activity instanceof RoutesActivity) {
            ((RoutesActivity) activity).prepareUploadData();
        } else if (activity instanceof RouteDetailsActivity) {
            ((RouteDetailsActivity) activity).prepareUploadData();
        } else if (activity instanceof StopActionsActivity) {
            ((StopActionsActivity) activity).prepareUploadData();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void Void) {
        // Close and dispose the progress dialog!
        if (materialProgressDialog != null) {
            try {
                materialProgressDialog.dismiss();
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }

        if (activity instanceof RoutesActivity) {
            ((RoutesActivity) activity).callUploadAndDownloadAllDataWebService();
        } else if (activity instanceof RouteDetailsActivity) {
            ((RouteDetailsActivity) activity).callUploadWorkerProcess();
        } else if (activity instanceof StopActionsActivity) {
            ((StopActionsActivity) activity).callUploadWorkerProcess();
        }

    }

    @Override
    protected void onPreExecute() {
        // Show a progress dialog
        if (showProgressDialog) {
            materialProgressDialog = new MaterialProgressDialog(activity, activity.getString(R.string.txtPreparingData));
            materialProgressDialog.show();
        }
    }
}

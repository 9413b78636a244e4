/*
 * Shows a preparing-routes progress dialog, waits half a second on the background thread, then
 * calls the routes screen's refreshData with the first route id and dismisses the dialog
 * afterwards.
 */
package abs.ra.helpers;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.activity.RoutesActivity;
import abs.ra.customviews.MaterialProgressDialog;

import android.os.AsyncTask;

public class OldRouteDeletionTask extends AsyncTask<Long, Void, Void> {
    private final static String TAG = OldRouteDeletionTask.class.getName();
    private final RoutesActivity activity;
    private MaterialProgressDialog materialProgressDialog;

    public OldRouteDeletionTask(RoutesActivity activity) {
        this.activity = activity;
    }

    protected Void doInBackground(Long... routeIds) {
        try {
            // An interruption of this pause is ignored and the refresh still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        activity.refreshData(routeIds[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Dismissal errors are only logged, so they never escape onPostExecute.
        if (materialProgressDialog != null) {
            try {
                materialProgressDialog.dismiss();
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        materialProgressDialog = new MaterialProgressDialog(activity, activity.getString(R.string.lblPreparingRoutes));
        materialProgressDialog.show();
    }
}

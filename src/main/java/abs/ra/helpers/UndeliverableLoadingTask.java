/*
 * Shows a loading-undeliverable progress dialog over the fragment's activity and waits 100 ms on
 * the background thread. It then runs the dialog's undeliverable action with the first given
 * location and dismisses the progress dialog.
 */
package abs.ra.helpers;

import abs.ra.R;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.fragment.UndeliverableStopDialog;

import android.location.Location;
import android.os.AsyncTask;

import androidx.fragment.app.DialogFragment;

public class UndeliverableLoadingTask extends AsyncTask<Location, Void, Void> {
    private final DialogFragment dialogFragment;
    private MaterialProgressDialog progressDialog;

    public UndeliverableLoadingTask(DialogFragment dialogFragment) {
        this.dialogFragment = dialogFragment;
    }

    /**
     * The fragment must be an UndeliverableStopDialog, or the cast throws ClassCastException; the
     * action itself runs on the background thread.
     */
    protected Void doInBackground(Location... location) {
        try {
            Thread.sleep(100);
        } catch(InterruptedException e) {
        }
        ((UndeliverableStopDialog)dialogFragment).actionUndeliverable(location[0]);
        return null;
    }

    @Override
    protected void onPreExecute() {
        // requireActivity throws IllegalStateException if the fragment is not attached when the
        // task starts.
        progressDialog = new MaterialProgressDialog(dialogFragment.requireActivity(), dialogFragment.requireActivity().getString(R.string
            .txtLoadingUndeliverable));
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
    }
}

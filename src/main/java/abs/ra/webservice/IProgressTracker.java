package abs.ra.webservice;

/**
 * Interface through which the AsyncTask signals its lifecycle progress (start/end) to the class that invoked the
 * task - place to trigger "hide/show" progress UI elements like progress bar/progress dialog
 */
public interface IProgressTracker {

    public void onStartProgress();

    public void onStopProgress();

}

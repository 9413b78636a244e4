/*
 * Drives each task through AsyncTask's phases: the constructor optionally builds the progress
 * dialog, onPreExecute starts progress, doInBackground obtains the request and calls the
 * subclass's work, and onPostExecute stops progress and dispatches the outcome. An exception
 * thrown in the background is kept in a field rather than passed to the caller, and onPostExecute
 * sends it to both listeners. A cancelled task only stops progress and notifies neither listener.
 */
package abs.ra.webservice;

import abs.ra.customviews.MaterialProgressDialog;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Base of the SOAP web service tasks: runs performTaskInBackground off the UI thread, shows the progress
 * dialog around it (IProgressTracker) and reports the result or the failure to the registered listener.
 *
 * @param <P> request type
 * @param <T> result type
 */
public abstract class AbstractProgressableAsyncTask<P, T> extends AsyncTask<P, String, T> implements IProgressTracker {

    protected final String wsMethodName;
    protected Context requesterContext;
    /**
     * Null when progress was turned off or the context is not an Activity, so code using it has to
     * check for null.
     */
    protected MaterialProgressDialog materialProgressDialog;

    private OnAsyncTaskCompleteListener<T> onTaskCompletionListener;
    private OnAsyncTaskUploadListener<P, T> taskUploadListener;
    /**
     * Set on the background thread and read in onPostExecute; AsyncTask runs them in that order,
     * so the value is visible there.
     */
    private Exception failure;

    protected AbstractProgressableAsyncTask(String wsMethodName, Context requesterContext) {
        this(wsMethodName, requesterContext, true);
    }

    protected AbstractProgressableAsyncTask(String wsMethodName, Context requesterContext, boolean showProgress) {
        this.wsMethodName = wsMethodName;
        this.requesterContext = requesterContext;
        if (showProgress && requesterContext instanceof Activity) {
            materialProgressDialog = new MaterialProgressDialog(requesterContext, "");
        }
    }

    /** Request without parameters; tasks that need one build it themselves. */
    public P createRequest() {
        return null;
    }

    protected abstract T performTaskInBackground(P request) throws Exception;

    public MaterialProgressDialog getMaterialProgressDialog() {
        return materialProgressDialog;
    }

    public void setOnTaskCompletionListener(OnAsyncTaskCompleteListener<T> listener) {
        this.onTaskCompletionListener = listener;
    }

    public void setTaskUploadListener(OnAsyncTaskUploadListener<P, T> listener) {
        this.taskUploadListener = listener;
    }

    /** Changes the progress message; may be called from performTaskInBackground. */
    protected void setMessage(String message) {
        publishProgress(message);
    }

    @Override
    protected void onPreExecute() {
        onStartProgress();
    }

    @SafeVarargs
    @Override
    protected final T doInBackground(P... params) {
        try {
            // An upload listener's onCreateRequest takes precedence over any execute() argument;
            // with neither, the request is null.
            P request = taskUploadListener != null ? taskUploadListener.onCreateRequest() : (params.length > 0 ? params[0] : null);
            return performTaskInBackground(request);
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(String... messages) {
        // Only the first message is shown; a task without a dialog ignores progress messages.
        if (materialProgressDialog != null && messages.length > 0) {
            materialProgressDialog.setMessage(messages[0]);
        }
    }

    @Override
    protected void onPostExecute(T result) {
        onStopProgress();
        // Both listeners may be registered at once, and each gets the same outcome, the completion
        // listener first.
        if (failure != null) {
            if (onTaskCompletionListener != null) {
                onTaskCompletionListener.onTaskFailed(failure);
            }
            if (taskUploadListener != null) {
                taskUploadListener.onTaskFailed(failure);
            }
        } else {
            if (onTaskCompletionListener != null) {
                onTaskCompletionListener.onTaskCompleteSuccess(result);
            }
            if (taskUploadListener != null) {
                taskUploadListener.onTaskCompleteSuccess(result);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Neither listener is told about a cancelled task.
        onStopProgress();
    }
}

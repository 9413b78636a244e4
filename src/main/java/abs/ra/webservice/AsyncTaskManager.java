/*
 * Starts progress-reporting async tasks: each method optionally sets the task's dialog message,
 * attaches the listener, then executes the task with the given parameters.
 */
package abs.ra.webservice;


public final class AsyncTaskManager {

	// constructor
	public AsyncTaskManager() {
	}

	public <T, P> void executeTask(AbstractProgressableAsyncTask<P, T> pTask, P pParameters, String pProgressDialogMessage, OnAsyncTaskCompleteListener<T> pListener) {
		if (pProgressDialogMessage != null) {
			abs.ra.customviews.MaterialProgressDialog pd = pTask.getMaterialProgressDialog();

			// A task without a dialog keeps running; only the message is skipped.
			if (pd != null) {
				pd.setMessage(pProgressDialogMessage);
			}
		}

		// Starts the Async Task
		pTask.setOnTaskCompletionListener(pListener);
		// Null parameters leave the listener attached but the task never started.
		if (pParameters != null) {
			pTask.execute(pParameters);
		}
	}

	/**
	 * Same steps as executeTask, but with a listener that can also create the request.
	 */
	public <T, P> void executeUploadTask(AbstractProgressableAsyncTask<P, T> pTask, P pParameters, String pProgressDialogMessage, OnAsyncTaskUploadListener<P, T> pListener) {
		if (pProgressDialogMessage != null) {
			abs.ra.customviews.MaterialProgressDialog pd = pTask.getMaterialProgressDialog();

			if (pd != null) {
				pd.setMessage(pProgressDialogMessage);
			}
		}

		// Starts the Async Task
		pTask.setTaskUploadListener(pListener);
		if (pParameters != null) {
			pTask.execute(pParameters);
		}
	}

}

/*
 * Completion callbacks plus onCreateRequest, which supplies a request of parameter type P.
 */
package abs.ra.webservice;

public interface OnAsyncTaskUploadListener<P, T> {
	public P onCreateRequest();

	public void onTaskCompleteSuccess(T result);

	public void onTaskFailed(Exception exception);
}

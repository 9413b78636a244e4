/*
 * Receives a task's result on success, or its exception on failure.
 */
package abs.ra.webservice;

public interface OnAsyncTaskCompleteListener<T> {
	public void onTaskCompleteSuccess(T result);
	public void onTaskFailed(Exception exception);
}

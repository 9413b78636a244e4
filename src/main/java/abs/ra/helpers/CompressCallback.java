/*
 * Callback contract that reports either the resulting file on success or the error on failure.
 */
package abs.ra.helpers;

import java.io.File;

public interface CompressCallback {

    void onSuccess(File file);

    void onFailure(Throwable error);

}

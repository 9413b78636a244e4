/*
 * Enum of named intent-extra keys, each holding its string value, plus a helper that launches an
 * activity with one such key set to true.
 */
package abs.ra.helpers;

import android.app.Activity;
import android.content.Intent;

public enum ExportedIntent {
    STOPS_ACTIVITY("STOPS_ACTIVITY");

    private String exportedValue;

    ExportedIntent(String val) {
        this.exportedValue = val;
    }

    public String getExportedValue() {
        return exportedValue;
    }

    /**
     * If the target activity is already in the task, the activities above it are closed; the given
     * string becomes a boolean extra with the value true.
     */
    public static void goToNextActivityAndClearTop(Activity currentActivity, Class<?> nextActivityClass, String exportedIntent) {
        Intent intent = new Intent(currentActivity, nextActivityClass);
        intent.putExtra(exportedIntent, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(intent);
    }
}

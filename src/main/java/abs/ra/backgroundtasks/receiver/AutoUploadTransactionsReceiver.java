/*
 * Runs a periodic automatic upload of route transactions. start enables this receiver and sets a
 * repeating alarm whose broadcast, carrying ACTION_AUTO_UPLOAD, arrives at onReceive. onReceive
 * marks undelivered stop transactions ready to export and sends them through the upload web
 * service call. cancelAlarm removes that alarm and disables the receiver again. Both start and
 * onReceive require the PDAAUTOSYNCSTOP configuration value to parse as true, so turning that
 * value off stops uploads even while an alarm is still set.
 */
package abs.ra.backgroundtasks.receiver;

import abs.ra.RouteAssistantApp;
import abs.ra.activity.LogInActivity;
import abs.ra.activity.SettingsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.UploadWorkerProcess;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.List;

public class AutoUploadTransactionsReceiver extends BroadcastReceiver {

    /**
     * scheduleAlarm and cancelAlarm both set this action, so the cancel intent matches the
     * scheduled one, and onReceive can ignore any other broadcast.
     */
    public static final String ACTION_AUTO_UPLOAD = "ABS_STOP_SYNC_ACTION_AUTO_UPLOAD";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Uploads only for the alarm action, only when a user name is set, and only when the
        // current screen is neither the login nor the settings screen.
        if (ACTION_AUTO_UPLOAD.equals(intent.getAction()) && RouteAssistantApp.getCurrentUserName() != null
                && !LogInActivity.TAG.equals(RouteAssistantApp.getCurrentActivityName()) && !SettingsActivity.TAG.equals(RouteAssistantApp.getCurrentActivityName())){
            List<TransactionDTO> transactionsForRoutesReadyToExport = null;
            ConfigurationDTO isGoalinksUser = RouteAssistantApp.getConfigurationObject("PDAAUTOSYNCSTOP");
            if (isGoalinksUser != null && Boolean.parseBoolean(isGoalinksUser.getPropertyValue())) {
                // Skips this tick while an autosync upload is already in progress, so repeated
                // alarms do not start overlapping uploads.
                if (!RouteAssistantApp.isUploadWithAutosyncInProgress()) {
                    // Marking comes first so that the query just below can return these
                    // transactions as ready to export.
                    DatabaseHelper.getInstance().getTransactionDBManager().markReadyToExportAllUndeliveredStopsTransForRoute(-1L);
                    transactionsForRoutesReadyToExport = DatabaseHelper.getInstance()
                            .getTransactionDBManager().getAllTransForRoutesReadyToExport();
                    AsyncTaskManager task = null;
                    // A task manager is built only for the non-REST web service; with REST, null
                    // is passed on to the upload call.
                    if (!Utils.isRestWebservice()){
                        task = new AsyncTaskManager();
                    }
                    // A null or empty list makes no web service call at all.
                    if(transactionsForRoutesReadyToExport != null && !transactionsForRoutesReadyToExport.isEmpty()) {
                        UploadWorkerProcess.callUploadTransactionsWebService(context, task, null, transactionsForRoutesReadyToExport,
                                false, null, true, RouteAssistantApp.hasModule("ROUTEASSISTANTCONTACTSYNC") && RouteAssistantApp.getDevicePreferences().isRestWebService(), true, null);
                    }
                }
            }
        }

    }


    private static void scheduleAlarm(Context context, int interval) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //creating the intent and setting its action
        final Intent intent = new Intent(context, AutoUploadTransactionsReceiver.class);
        intent.setAction(ACTION_AUTO_UPLOAD);

        // Request code 0 together with the action identifies this PendingIntent, and
        // FLAG_UPDATE_CURRENT reuses a matching one, so calling this again replaces the earlier
        // schedule instead of adding a second alarm.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // interval is given in minutes
        long firstInterval = interval * 1000L * 60;
        // The first broadcast comes one interval from now, then every interval after that; for
        // example, an interval of 15 gives 15 * 1000 * 60 = 900000 ms. The elapsed-realtime wakeup
        // clock counts time spent asleep and wakes the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstInterval,
                firstInterval, pIntent);
    }


    public static void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AutoUploadTransactionsReceiver.class);
        // the action must match the scheduled intent for the alarm to be cancelled
        intent.setAction(ACTION_AUTO_UPLOAD);
        // Built the same way as in scheduleAlarm so AlarmManager can match it to the alarm that
        // was set.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        alarmManager.cancel(sender);
        // Disabling after cancelling means the receiver takes no further broadcasts until start
        // enables it again.
        disableReceiver(context);
    }

    public static void start(final Context context) {
        DevicePreferences devicePreferences = RouteAssistantApp.getDevicePreferences();

        if (devicePreferences != null) {
            ConfigurationDTO isGoalinksUser = RouteAssistantApp.getConfigurationObject("PDAAUTOSYNCSTOP");
            if (isGoalinksUser != null && Boolean.parseBoolean(isGoalinksUser.getPropertyValue())) {
                if (devicePreferences.isAutoUpload()) {
                    // The receiver is enabled before the alarm is set, since a disabled receiver
                    // would not get the alarm's broadcasts; the interval is passed in minutes, as
                    // scheduleAlarm expects.
                    enableReceiver(context);
                    scheduleAlarm(context, devicePreferences.getAutoUploadInterval());
                }
            }
        }
    }

    private static void enableReceiver(final Context context) {
        ComponentName receiver = new ComponentName(context, AutoUploadTransactionsReceiver.class);
        PackageManager pm = context.getPackageManager();

        // DONT_KILL_APP keeps the running app process alive while the component state changes.
        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
        );
    }

    private static void disableReceiver(final Context context) {
        ComponentName receiver = new ComponentName(context, AutoUploadTransactionsReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
        );
    }
}

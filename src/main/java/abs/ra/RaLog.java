/*
 * Sends each log line to Android's Log and, when the DatabaseHelper instance and its log manager
 * exist, also stores it as a LogDb row stamped with the current mobile device ID, system user ID
 * and UTC local date-time from ABSDateUtils. Debug lines are stored only when device preferences
 * exist and debug mode is on, while error lines are stored whenever the database is reachable. The
 * overloads that take a Throwable also store its stack trace string.
 */
package abs.ra;

import abs.ra.dao.LogDb;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.util.Log;

/**
 * Intercept logs and add them in the db
 */
public class RaLog {

  /**
   * Private so the class is used only through its static methods.
   */
  private RaLog() {
  }

  public static void d(String tag, String msg, Throwable tr) {
    Log.d(tag, msg, tr);
    // The null checks let logging run before preferences or the database are set up; the line
    // still reaches logcat but no row is stored.
    if(RouteAssistantApp.getDevicePreferences() != null && RouteAssistantApp.getDevicePreferences().isDebugMode() 
    		&& DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
	    DatabaseHelper.getInstance().getLogDbManager()
	        .create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(), RouteAssistantApp.getCurrentSystemUserID(),
	            tag, msg, Log.getStackTraceString(tr), ABSDateUtils.getLocalDateTimeUTC()));
    }

  }

  public static void d(String tag, String msg) {
    Log.d(tag, msg);
    if(RouteAssistantApp.getDevicePreferences() != null && RouteAssistantApp.getDevicePreferences().isDebugMode() 
    		&& DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
	    DatabaseHelper.getInstance().getLogDbManager()
	        .create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(), RouteAssistantApp.getCurrentSystemUserID(),
	            tag, msg, ABSDateUtils.getLocalDateTimeUTC()));
    }
  }

  public static void e(String tag, String msg, Throwable tr) {
    Log.e(tag, msg, tr);
    // Unlike the debug methods there is no debug-mode check, so errors are stored whenever the
    // database manager exists.
    if(DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
	    DatabaseHelper.getInstance().getLogDbManager()
	        .create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(), RouteAssistantApp.getCurrentSystemUserID(),
	            tag, msg, Log.getStackTraceString(tr), ABSDateUtils.getLocalDateTimeUTC()));
    }

  }

  @Deprecated
  public static void e(String tag, String msg) {
    Log.e(tag, msg);
    if(DatabaseHelper.getInstance() != null && DatabaseHelper.getInstance().getLogDbManager() != null) {
	    DatabaseHelper.getInstance().getLogDbManager()
	        .create(new LogDb(RouteAssistantApp.getCurrentMobileDeviceID(), RouteAssistantApp.getCurrentSystemUserID(),
	            tag, msg, ABSDateUtils.getLocalDateTimeUTC()));
    }
  }

  /**
   * Delegates with an empty message, so the stored row holds the stack trace but blank message
   * text.
   */
  public static void e(String tag, Throwable tr) {
    e(tag, "", tr);
  }

}

/*
 * Serves as the Android application object and, through static methods, as a process-wide store of
 * session state for the rest of the app. Most of that state lives in the database as name/value
 * rows. Getters read a row with queryForPropertyValue and parse the text. Setters look the row up
 * by name, create it if absent, store the value as text and call createOrUpdate inside an ORMLite
 * transaction, and several of them then reset dependent selections, so choosing a route clears the
 * stop and choosing a stop clears the invoice, wearer and contract. Configuration values are read
 * per mobile device through getConfigurationObject. Some flags, lists, the stop-action order and
 * the commander live only in static fields and are lost when the process ends. Server URLs are
 * built from cached DevicePreferences, and lifecycle callbacks track the resumed activity.
 */
package abs.ra;

import abs.ra.activity.StopActionsButton;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConfigurationDetailDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.GlobalDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StopActionOrderDTO;
import abs.ra.util.ABSCripto;
import abs.ra.util.AESCripto;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDex;

import com.j256.ormlite.misc.TransactionManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class RouteAssistantApp extends Application {
    public static final String APP_CODE = "RA";
    public static final String APP_NAME = "RouteAssistantAndroid";
    /**
     * Lower bound that isABSSoluteVersionCompatible compares with the number Utils derives from a
     * server version string.
     */
    public static final int MIN_ABSSOLUTE_VERSION = 90303;
    public static final int OPACITY_FACTOR_ACTION_BAR = 95;
    private static final String TAG = RouteAssistantApp.class.getName();
    /**
     * Application context captured in onCreate; it is null until then, and the static helpers that
     * use it (token preferences, version lookups, updateCurrentMobileDeviceAppVersion) need
     * onCreate to have run first.
     */
    private static Context mContext;
    /**
     * In-memory copy of the device preferences row. getDevicePreferences always reloads and
     * overwrites it, while getWSDL_URL and getServerURL load it only when it is still null, so
     * those URLs keep using an older copy until something reloads or replaces it.
     */
    private static DevicePreferences devicePreferences;
    /**
     * The autosync and download flags live only in memory, unlike the DB-backed values, and start
     * as false in every new process.
     */
    private static boolean uploadWithAutosyncInProgress;
    private static boolean downloadInProgress;
    /**
     * Both decimal counts start at 2 and keep the last value parsed from configuration, so a later
     * unparsable setting leaves the previous count in force instead of going back to 2.
     */
    private static int noOfAmountDecimals = 2;
    private static int noOfPriceDecimals = 2;
    private static boolean showRouteTasks;
    private static List<DeliveryPointImageDTO> deliveryPointImageList;
    private static List<Long> closedContactsIDsList;
    private static AsciiCommander commander;
    /**
     * Starts empty. getStopActionsOrder fills it lazily from the database, replacing this TreeMap
     * with the HashMap that loadStopActionsOrder builds, so iteration order is not sorted by key
     * afterwards.
     */
    private static Map<String, Integer> stopActionsOrder = new TreeMap<>();
    /**
     * getRoutesLastUploadTs returns this map itself, so every caller reads and writes one shared
     * instance, held in memory only.
     */
    private static Map<Long, Long> routesLastUploadTs = new HashMap<>();
    /**
     * Holds a weak reference so that a finished activity can still be garbage collected. The
     * atomic wrapper lets the lifecycle callbacks swap the reference while other threads read it
     * through getCurrentActivityName.
     */
    private static final AtomicReference<WeakReference<Activity>> currentActivity = new AtomicReference<>(new WeakReference<>(null));

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before anything else in onCreate so that the static helpers needing a Context
        // work from this point on.
        mContext = getApplicationContext();
        // On every process start, before any activity runs, this replaces the stored
        // currentPassword value with ABSCripto.encryptPassword(null). If that call throws, the
        // setter only logs it and the earlier value stays.
        setCurrentPassword(null);
        // Only the resume and pause callbacks act; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The resumed activity becomes the current one and replaces any earlier reference.
                currentActivity.set(new WeakReference<>(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The reference is cleared only when the paused activity is the one recorded. This
                // way a pause that arrives after another activity has already resumed does not
                // wipe out the newer reference.
                if (currentActivity.get().get() == activity) {
                    currentActivity.set(new WeakReference<>(null));
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @SuppressWarnings(value = {"unused", "RedundantSuppression"})
    @Nullable
    public static String getCurrentActivityName() {
        final Activity activity = currentActivity.get().get();
        // Returns the fully qualified class name, or null when no activity is resumed or the
        // recorded one has been collected.
        return activity != null ? activity.getClass().getName() : null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate and before any class from a secondary
        // dex file is loaded.
        MultiDex.install(this);
    }

    public static long getCurrentMobileDeviceID() {
        // Parses the stored text as a long; a value that is not a decimal long throws
        // NumberFormatException to the caller. Throughout this class -1 is the value stored for no
        // selection.
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentMobileDeviceID"));
    }

    public static void setCurrentMobileDeviceID(final long currentMobileDeviceID) {
        try {
            // This is the read-create-write pattern every DB-backed setter in this class follows:
            // look up the row by name, create it with that name when absent, set the value as text
            // and createOrUpdate it within one transaction. Any failure is logged and swallowed,
            // so callers never get an exception and cannot tell whether the write happened.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentMobileDeviceID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentMobileDeviceID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentMobileDeviceID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentRouteID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentRouteID"));
    }

    public static void setCurrentRouteID(final long currentRouteID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentRouteID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentRouteID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentRouteID));
                    // The dependent resets below run only after this row is written. Each one is a
                    // separate setter that opens its own transaction call and catches its own
                    // errors, so a failing reset neither rolls back the route change nor stops the
                    // resets that follow it.
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    //Using -1 as default value, this means that no other object has been selected
                    RouteAssistantApp.setCurrentStopID(-1);
                    // setCurrentStopID(-1) above already resets invoice, invoice line, customer,
                    // wearer, transaction type, wearer inventory and contract, so those keys are
                    // written twice here; setCurrentInvoiceID and setCurrentContract also trigger
                    // their own nested resets.
                    RouteAssistantApp.setCurrentInvoiceID(-1);
                    RouteAssistantApp.setCurrentInvoiceLineID(-1);
                    RouteAssistantApp.setCurrentCustomerID(-1);
                    RouteAssistantApp.setCurrentWearerID(-1);
                    RouteAssistantApp.setCurrentTransactionType(-1);
                    RouteAssistantApp.setCurrentWearerInventoryID(-1);
                    // Only a route change clears previousStopID; setCurrentStopID leaves it as it
                    // was.
                    RouteAssistantApp.setPreviousStopID(-1);
                    RouteAssistantApp.setCurrentContract(-1);

                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentStopID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentStopID"));
    }

    public static void setCurrentStopID(final long currentStopID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentStopID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentStopID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentStopID));
                    // Besides the IDs, changing the stop also clears the add-a-like and
                    // add-by-function modes, sets both selected indexes back to 0 and clears the
                    // exceed-decrease flag, all after this row is written. previousStopID is left
                    // as it was.
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    //Using -1 as default value, this means that no other object has been selected
                    RouteAssistantApp.setCurrentInvoiceID(-1);
                    RouteAssistantApp.setCurrentInvoiceLineID(-1);
                    RouteAssistantApp.setCurrentCustomerID(-1);
                    RouteAssistantApp.setCurrentWearerID(-1);
                    RouteAssistantApp.setCurrentTransactionType(-1);
                    RouteAssistantApp.setCurrentWearerInventoryID(-1);
                    RouteAssistantApp.setAddALikeMode(false);
                    RouteAssistantApp.setAddByFunctionMode(false);
                    // These indexes are reset to 0 rather than -1, unlike the ID keys, so readers
                    // of the index get 0 after a stop change.
                    RouteAssistantApp.setSelectedInvoiceLineIndex(0);
                    RouteAssistantApp.setSelectedWearerIndex(0);
                    RouteAssistantApp.setCurrentContract(-1);
                    RouteAssistantApp.setExceedDecreaseAdjustment(false);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getPreviousStopID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("previousStopID"));
    }

    public static void setPreviousStopID(final long previousStopID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("previousStopID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("previousStopID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(previousStopID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentInvoiceID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentInvoiceID"));
    }

    public static void setCurrentInvoiceID(final long currentInvoiceID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentInvoiceID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentInvoiceID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentInvoiceID));
                    // Changing the invoice makes the selected invoice line stale, and the call
                    // below clears it once this row is written.
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    //Using -1 as default value, this means that no other object has been selected
                    RouteAssistantApp.setCurrentInvoiceLineID(-1);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentInvoiceLineID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentInvoiceLineID"));
    }

    public static void setCurrentInvoiceLineID(final long currentInvoiceLineID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentInvoiceLineID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentInvoiceLineID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentInvoiceLineID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentContactID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentContactID"));
    }

    public static void setCurrentContactID(final long currentContactID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentContactID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentContactID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentContactID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentSystemUserID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentSystemUserID"));
    }

    public static void setCurrentSystemUserID(final long currentSystemUserID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentSystemUserID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentSystemUserID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentSystemUserID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static String getCurrentUserName() {
        String userName = DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentUserName");
        // A stored "-1" means no user and comes back as null. Any other value, including an empty
        // string, is returned unchanged.
        if ("-1".equals(userName)) {
            userName = null;
        }
        return userName;
    }

    public static void setCurrentUserName(final String userName) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentUserName");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentUserName");
                    }
                    // The user name is stored as given, null included, and without encryption,
                    // unlike the password.
                    globalDTO.setPropertyValue(userName);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
    
    public static String getCurrentPassword() {
        // Non-strict read, so a stored "-1" also triggers the device-data fallback.
        return getCurrentPassword(false);
    }

    public static String getCurrentPassword(boolean strict) {
        String password = DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentPassword");
        // Falls back to the mobile device data password when the stored value is empty, or, in
        // non-strict mode only, when it is "-1". Example: with stored "-1" and a device password
        // "p", non-strict returns "p", while strict skips the fallback and the check below turns
        // "-1" into null.
        if ((!strict  && "-1".equals(password)) || Utils.isEmptyString(password)) {
            MobileDeviceDataDTO dto = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
            if (dto != null && !Utils.isEmptyString(dto.getPassword())) {
                password = dto.getPassword();
            }
        }
        // Whichever source won, "-1" or an empty value becomes null, so callers get either a real
        // value or null.
        if ("-1".equals(password) || Utils.isEmptyString(password)) {
            password = null;
        }
        return password;
    }

    public static void setCurrentPassword(final String password) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentPassword");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentPassword");
                    }
                    // The stored text is the output of ABSCripto.encryptPassword;
                    // getPasswordDecrypted reverses it with decryptPassword.
                    globalDTO.setPropertyValue(ABSCripto.encryptPassword(password));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static DevicePreferences getDevicePreferences() {
        // Always queries the database and refreshes the static cache as a side effect, so calling
        // it picks up preference changes that getWSDL_URL and getServerURL would otherwise not
        // see.
        devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        return devicePreferences;
    }

    public static void setDevicePreferences(DevicePreferences devicePreferences) {
        // Replaces only the in-memory cache and writes nothing to the database; the next
        // getDevicePreferences call overwrites it with the stored row.
        RouteAssistantApp.devicePreferences = devicePreferences;
    }

    public static long getCurrentContactPersonID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentContactPersonID"));
    }

    public static void setCurrentContactPersonID(final long currentContactPersonID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentContactPersonID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentContactPersonID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentContactPersonID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    @SuppressWarnings("unused")
    @Nullable
    public static String getWSDL_URL() {
        String wsdlUrl = null;
        // Preferences are loaded only when no cached copy exists; if loading yields null, the
        // method returns null.
        if (devicePreferences == null) {
            devicePreferences = getDevicePreferences();
        }
        if (devicePreferences != null) {
            final String serverAddres;
            if (devicePreferences.isSecureConnection()) {
                serverAddres = "https://";
            } else {
                serverAddres = "http://";
            }
            // Joins scheme, host, a colon, the port, a slash, the path segment and the fixed WSDL
            // suffix, and an empty custom path selects the default segment. Example: a secure
            // connection with host "srv", port 8443 and custom path "" yields
            // srv:8443/absws4mobileapps/absws4mobile?wsdl after the https prefix.
            wsdlUrl = serverAddres + devicePreferences.getHostIP() + ":"
                    + devicePreferences.getPortNumber() + "/" + ("".equals(devicePreferences.getCustomPath()) ? "absws4mobileapps" : devicePreferences.getCustomPath()) + "/absws4mobile?wsdl";
            // Removes every run of whitespace from the whole string, so stray spaces typed into
            // host, port or path do not end up in the URL; host "srv 1" becomes "srv1".
            wsdlUrl = wsdlUrl.replaceAll("\\s+", "");
        }
        return wsdlUrl;
    }

    public static void resetParams() {
        // Clears the session: user name and password first, then the IDs to -1.
        // setCurrentRouteID(-1) cascades through stop, invoice, customer, wearer, contract and
        // previous stop, and through the stop reset it also clears the modes and indexes. Contact,
        // contact person, system user and the off-cycle origin are outside that cascade and are
        // cleared by direct calls here.
        setCurrentUserName(null);
        setCurrentPassword(null);
        setCurrentMobileDeviceID(-1);
        setCurrentSystemUserID(-1);
        setCurrentRouteID(-1);
        setCurrentContactID(-1);
        setCurrentContactPersonID(-1);
        setAddByFunctionMode(false);
        setSelectedInvoiceLineIndex(0);
        setSelectedWearerIndex(0);
        setOffCycleCalledFromActivity(null);
    }

    @SuppressWarnings(value = "deprecation")
    @NonNull
    public static String retrieveApplicationVersion(Context context) {
        String versionCode = "";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns the integer versionCode as text, or an empty string when the package lookup
            // fails; versionCode is deprecated on newer platform levels, which is why deprecation
            // warnings are suppressed.
            versionCode = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            RaLog.e(TAG, "Error getting version", e);
        }
        return versionCode;
    }

    public static String retreiveInternalApplicationVersion(Context context) {
        String versionName = "";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName is the display string from the package info, separate from the numeric
            // code that retrieveApplicationVersion returns, and the platform allows it to be null
            // when the package declares none.
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RaLog.e(TAG, "Error getting internal version", e);
        }
        return versionName;
    }

    @NonNull
    public static String retrieveApplicatioName(Context context) {
        String packageName = "";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Returns the package name, not the user-visible label, or an empty string when the
            // lookup fails.
            packageName = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            RaLog.e(TAG, "Error getting app name", e);
        }
        return packageName;
    }

    public static int getNoOfAmountDecimals() {
        try {
            ConfigurationDTO decimalsConfig = getConfigurationObject("AMOUNTDECIMALS");

            if (decimalsConfig != null) {
                // Example: AMOUNTDECIMALS "3" makes this return 3 and stores 3 in the static
                // field. A later value "x" throws NumberFormatException, which is logged, and the
                // method still returns 3. With no setting, the last known count (2 at start) is
                // returned.
                noOfAmountDecimals = Integer.parseInt(decimalsConfig.getPropertyValue());
            }
        } catch (NumberFormatException e) {
            RaLog.e(TAG, e);
        }
        return noOfAmountDecimals;
    }

    public static int getNoOfPriceDecimals() {
        try {
            ConfigurationDTO decimalsConfig = getConfigurationObject("PRICEDECIMALS");

            if (decimalsConfig != null) {
                noOfPriceDecimals = Integer.parseInt(decimalsConfig.getPropertyValue());
            }
        } catch (NumberFormatException e) {
            RaLog.e(TAG, e);
        }
        return noOfPriceDecimals;
    }

    public static int getSelectedInvoiceLineIndex() {
        // Indexes are stored as text and parsed with Integer.parseInt, so a non-numeric stored
        // value throws to the caller.
        return Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("selectedInvoiceLineIndex"));
    }

    public static void setSelectedInvoiceLineIndex(final int selectedInvoiceLineIndex) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("selectedInvoiceLineIndex");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("selectedInvoiceLineIndex");
                    }
                    globalDTO.setPropertyValue(String.valueOf(selectedInvoiceLineIndex));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getSelectedWearerInvoiceLineIndex() {
        // The key is spelled with a lower-case "index"; getter and setter have to keep exactly
        // this spelling, or rows already stored under it are no longer found.
        return Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("selectedWearerInvoiceLineindex"));
    }

    public static void setSelectedWearerInvoiceLineIndex(final int selectedWearerInvoiceLineIndex) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("selectedWearerInvoiceLineindex");
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName("selectedWearerInvoiceLineindex");
                }
                globalDTO.setPropertyValue(String.valueOf(selectedWearerInvoiceLineIndex));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    @Nullable
    public static String getLaundryCode() {
        @Nullable String laundryCode = null;
        // There is no try here, so an exception from reading the current device ID reaches the
        // caller; an absent setting gives null.
        ConfigurationDTO laundryCodeConfiguration = getConfigurationObject("LAUNDRYCODE");
        if (laundryCodeConfiguration != null) {
            laundryCode = laundryCodeConfiguration.getPropertyValue();
        }
        return laundryCode;
    }

    public static List<Integer> getValidCodeLengths(String codeName) {
        List<Integer> validList = new ArrayList<>();
        try {
            // Collects every configured length whose detail name equals codeName, in the order the
            // detail collection yields them. Example: details EAN=8, EAN=13, UPC=12 with codeName
            // "EAN" give [8, 13]. A non-numeric length ends the loop at that entry but keeps the
            // lengths added before it. A missing setting or a null codeName gives an empty list.
            ConfigurationDTO idCodeLengthsConfiguration = getConfigurationObject("IDCodeLengths");

            if (idCodeLengthsConfiguration != null) {
                final java.util.Collection<ConfigurationDetailDTO> idCodeDetailsList = idCodeLengthsConfiguration.getConfigDetailList();
                for (ConfigurationDetailDTO idCodeDetail : idCodeDetailsList) {
                    if (codeName.equals(idCodeDetail.getPropertyName())) {
                        validList.add(Integer.parseInt(idCodeDetail.getPropertyValue()));
                    }
                }
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return validList;
    }

    public static long getCurrentWearerID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentWearerID"));
    }

    public static void setCurrentWearerID(final long currentWearerID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentWearerID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentWearerID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentWearerID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    //Using -1 as default value, this means that no other object has been selected
                    RouteAssistantApp.setCurrentWearerInventoryID(-1);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getCurrentTransactionType() {
        return Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentTransactionType"));
    }

    public static void setCurrentTransactionType(final int currentTransactionType) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentTransactionType");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentTransactionType");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentTransactionType));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isAddALikeMode() {
        boolean resp = false;
        String value = DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("addALikeMode");
        // A stored "-1" reads as false. Otherwise Boolean.parseBoolean applies, so only "true" in
        // any letter case gives true.
        if (!"-1".equals(value)) {
            resp = Boolean.parseBoolean(value);
        }
        return resp;
    }

    public static void setAddALikeMode(final boolean addALikeMode) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("addALikeMode");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("addALikeMode");
                    }
                    globalDTO.setPropertyValue(String.valueOf(addALikeMode));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isAddByFunctionMode() {
        boolean resp = false;
        String value = DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("addByFunctionMode");
        if (!"-1".equals(value)) {
            resp = Boolean.parseBoolean(value);
        }
        return resp;
    }

    public static void setAddByFunctionMode(final boolean addByFunctionMode) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("addByFunctionMode");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("addByFunctionMode");
                    }
                    globalDTO.setPropertyValue(String.valueOf(addByFunctionMode));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentWearerInventoryID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentWearerInventoryID"));
    }

    public static void setCurrentWearerInventoryID(final long currentWearerInventoryID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentWearerInventoryID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentWearerInventoryID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentWearerInventoryID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getSelectedWearerIndex() {
        return Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("selectedWearerIndex"));
    }

    public static void setSelectedWearerIndex(final int selectedWearerIndex) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("selectedWearerIndex");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("selectedWearerIndex");
                    }
                    globalDTO.setPropertyValue(String.valueOf(selectedWearerIndex));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static Context getContext() {
        // Returns the context captured in onCreate, which is null before onCreate has run.
        return mContext;
    }

    public static boolean hasModule(String moduleName) {
        boolean hasModule = false;
        try {
            ConfigurationDTO dto;
            // Uses the device-scoped lookup when a device is selected and the name-only lookup
            // when the ID is -1. The result is true only for "true" in any letter case. A missing
            // setting or any exception, such as a stored device ID that won't parse, yields false.
            if (RouteAssistantApp.getCurrentMobileDeviceID() != -1) {
                dto = DatabaseHelper.getInstance().getConfigurationDbManager().getConfigurationByPropertyNameForMobileDevice(RouteAssistantApp.getCurrentMobileDeviceID(), moduleName);
            } else {
                dto = DatabaseHelper.getInstance().getConfigurationDbManager().getConfigurationByPropertyName(moduleName);
            }
            if (dto != null) {
                hasModule = Boolean.valueOf(dto.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return hasModule;
    }

    public static boolean hasBooleanSystemSetting(String settingName) {
        // Passes the call unchanged to hasModule, with the same lookup and the same defaults.
        return hasModule(settingName);
    }

    /**
     * In-memory flag only; it is not persisted and is false after a restart.
     */
    public static boolean isUploadWithAutosyncInProgress() {
        return uploadWithAutosyncInProgress;
    }

    public static void setUploadWithAutosyncInProgress(boolean uploadWithAutosyncInProgress) {
        RouteAssistantApp.uploadWithAutosyncInProgress = uploadWithAutosyncInProgress;
    }

    public static boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    public static void setDownloadInProgress(boolean downloadInProgress) {
        RouteAssistantApp.downloadInProgress = downloadInProgress;
    }

    public static long getCurrentDeliveryPointID() {
        // The key "currentDelivPointID" differs from the method name. Rows are stored under this
        // exact text, so renaming the key would orphan existing values.
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentDelivPointID"));
    }

    public static void setCurrentDeliveryPointID(final long currentDeliveryPointID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentDelivPointID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentDelivPointID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentDeliveryPointID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentConsumptionPointID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentConsPointID"));
    }

    public static void setCurrentConsumptionPointID(final long currentConsumptionPointID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentConsPointID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentConsPointID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentConsumptionPointID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentDeliveryProductID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentDelivProdID"));
    }

    public static void setCurrentDeliveryProductID(final long currentDeliveryProductID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentDelivProdID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentDelivProdID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentDeliveryProductID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isShownReplyMessageForBDE() {
        // No "-1" check is needed, because parseBoolean returns false for anything other than
        // "true".
        return Boolean.parseBoolean(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("showReplyMessageBDE"));
    }

    public static void setShowReplyMessageBDE(final boolean value) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("showReplyMessageBDE");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("showReplyMessageBDE");
                    }

                    globalDTO.setPropertyValue(String.valueOf(value));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getWeeksWarnLossCharge() {
        // Defaults to 0 when the setting is absent or not an integer, and the parse failure is
        // logged.
        int weekWarnLossCharge = 0;
        try {
            final ConfigurationDTO warnLossCharge = getConfigurationObject("WEEKSWARNLOSSCHARGE");
            if (warnLossCharge != null) {
                weekWarnLossCharge = Integer.parseInt(warnLossCharge.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return weekWarnLossCharge;
    }

    public static ReasonCodeDTO getAdjustReturnedItemsReasonCode() {
        // Looks up the reason code by the configured ID; without a setting the lookup is done with
        // -1.
        return DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(getAdjustReturnedItemsReasonCodeID());
    }

    public static long getAdjustReturnedItemsReasonCodeID() {
        // "-1" is the default when the setting is absent. The parse runs after the try, so a
        // non-numeric configured value throws NumberFormatException out of this method even though
        // the lookup itself is guarded.
        String reasonCodeID = "-1";
        try {
            final ConfigurationDTO reasonCode = getConfigurationObject("AdjustReturnedItemsReasonCode_ID");
            if (reasonCode != null) {
                reasonCodeID = reasonCode.getPropertyValue();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return Long.parseLong(reasonCodeID);
    }

    public static ReasonCodeDTO getAdjustLossChargeReasonCode() {
        return DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(getAdjustLossChargeReasonCodeID());
    }

    public static long getAdjustLossChargeReasonCodeID() {
        // Same default and the same unguarded final parse as the returned-items reason code above.
        String id = "-1";
        try {
            final ConfigurationDTO lossChargeReasonCodeObject = getConfigurationObject("AdjustLossChargeReasonCode_ID");
            if (lossChargeReasonCodeObject != null) {
                id = lossChargeReasonCodeObject.getPropertyValue();
            }
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return Long.parseLong(id);
    }

    @NonNull
    public static String getLossChargeLineTypeDesc() {
        // Falls back to an empty string, never null, when the setting is absent or the lookup
        // fails.
        String lossChargeLineTypeDesc = "";
        try {
            ConfigurationDTO lossChargeLineType = getConfigurationObject("LossChargeLineTypeDesc");
            if (lossChargeLineType != null) {
                lossChargeLineTypeDesc = lossChargeLineType.getPropertyValue();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return lossChargeLineTypeDesc;
    }

    public static boolean getSettlementActive() {
        boolean settlemetActiveValue = false;
        try {
            final ConfigurationDTO settlementActive = getConfigurationObject("SETTLEMENTACTIVE");
            if (settlementActive != null) {
                // Boolean.valueOf is true only for "true" in any letter case, so values such as
                // "Y" or "1" read as false here.
                settlemetActiveValue = Boolean.valueOf(settlementActive.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return settlemetActiveValue;
    }

    /**
     * Instance accessors for a static field, so every instance shares one commander, which lasts
     * only as long as the process.
     */
    public AsciiCommander getCommander() {
        return commander;
    }

    public void setCommander(AsciiCommander commander) {
        RouteAssistantApp.commander = commander;
    }

    public static boolean isLoadOffCycleCustomersActive() {
        boolean isActive = false;
        try {
            final ConfigurationDTO loadOCCustomers = getConfigurationObject("LOADOFFCYCLECUSTOMERS");
            if (loadOCCustomers != null) {
                isActive = Boolean.valueOf(loadOCCustomers.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return isActive;
    }

    public static long getCurrentCustomerID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentCustomerID"));
    }

    public static void setCurrentCustomerID(final long currentCustomerID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentCustomerID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentCustomerID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentCustomerID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isOffCycleMode() {
        // parseBoolean reads a missing or "-1" value as false.
        return Boolean.parseBoolean(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("offCycleMode"));
    }

    public static void setOffCycleMode(final boolean offCycleMode) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("offCycleMode");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("offCycleMode");
                    }
                    globalDTO.setPropertyValue(String.valueOf(offCycleMode));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
    
    public static String getOffCycleCalledFromActivity() {
        // Returns the stored class name as text, under the key "offCycleCalledFromScreen";
        // resetParams clears it by storing null.
        return DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("offCycleCalledFromScreen");
    }

    public static void setOffCycleCalledFromActivity(final String classNameActivity) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("offCycleCalledFromScreen");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("offCycleCalledFromScreen");
                    }
                    globalDTO.setPropertyValue(classNameActivity);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static double getSoilDeviationPercentage() {
        double soilDeviationPercentage = 0;
        try {
            final ConfigurationDTO soilDeviation = getConfigurationObject("SOILDEVIATIONPERCENTAGE");
            if (soilDeviation != null) {
                // Parsed with Double.valueOf; an absent or non-numeric setting leaves 0, and parse
                // failures are logged.
                soilDeviationPercentage = Double.valueOf(soilDeviation.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return soilDeviationPercentage;
    }

    public static int getMaxWearersPda() {
        int maxWearersPda = 0;
        try {
            final ConfigurationDTO maxWearers = getConfigurationObject("MAXWEARERSPDA");
            if (maxWearers != null) {
                maxWearersPda = Integer.parseInt(maxWearers.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return maxWearersPda;
    }

    public static boolean isABSSoluteVersionCompatible(String softVersion) {
        if (softVersion == null) {
            return false;
        } else {
            // A null version is treated as incompatible. Otherwise the number that Utils extracts
            // from the version string must be at least MIN_ABSSOLUTE_VERSION.
            return Utils.getAbssoluteServerVersionNoReleaseOrPatch(softVersion) >= MIN_ABSSOLUTE_VERSION;
        }
    }

    public static boolean isEmailStatementActive() {
        boolean isEmailStatementActive = false;
        try {
            final ConfigurationDTO emailStatementYN = getConfigurationObject("EmailStatementYN");
            if (emailStatementYN != null) {
                isEmailStatementActive = Boolean.valueOf(emailStatementYN.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return isEmailStatementActive;
    }

    @Nullable
    public static ConfigurationDTO getConfigurationObject(final String propertyName) {
        // When no device is selected yet, this falls back to the ID of the stored mobile device
        // data row; if there is no such row, the query below runs with -1. Reading the current ID
        // is not guarded, so a non-numeric stored value throws here, and most configuration
        // getters in this class catch that and return their default.
        long mobileDeviceId = getCurrentMobileDeviceID();
        if (mobileDeviceId == -1) {
            //Read mobile device at first time, when the mobileDeviceID hasn't set.
            MobileDeviceDataDTO mobileDevice = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
            if (mobileDevice != null) {
                mobileDeviceId = mobileDevice.getId();
            }
        }
        // Every configuration read in this class goes through this device-scoped query, except
        // hasModule, which can also read by name alone.
        return DatabaseHelper.getInstance().getConfigurationDbManager().getConfigurationByPropertyNameForMobileDevice(mobileDeviceId, propertyName);
    }

    public static long getCurrentContractProductId() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentContractProduct"));
    }

    public static void setCurrentContractProduct(final long contractProductId) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentContractProduct");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentContractProduct");
                    }
                    globalDTO.setPropertyValue(String.valueOf(contractProductId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentContractId() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentContract"));
    }

    public static void setCurrentContract(final long contractId) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentContract");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentContract");
                    }
                    globalDTO.setPropertyValue(String.valueOf(contractId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    // Changing the contract clears the selected contract product and sets its list
                    // index back to 0, after this row is written.
                    RouteAssistantApp.setCurrentContractProduct(-1);
                    RouteAssistantApp.setSelectedContractProductIndex(0);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getSelectedContractProductIndex() {
        return Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("selectContractProductIndex"));
    }

    public static void setSelectedContractProductIndex(final int index) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("selectContractProductIndex");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("selectContractProductIndex");
                    }
                    globalDTO.setPropertyValue(String.valueOf(index));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    @Nullable
    public static RouteDTO getCurrentRoute() {
        // Resolved from the stored ID on every call, so it follows the latest setCurrentRouteID;
        // the result can be null, for example when the ID is -1.
        return DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
    }

    @Nullable
    public static StopDTO getCurrentStop() {
        return DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
    }

    @SuppressWarnings({"unused"})
    @Nullable
    public static MobileDeviceDataDTO getMobileDeviceData() {
        return DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID());
    }

    public static long getCurrentCustomerProductId() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentCustomerProduct"));
    }

    public static void setCurrentCustomerProductId(final long customerProductId) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentCustomerProduct");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentCustomerProduct");
                    }
                    globalDTO.setPropertyValue(String.valueOf(customerProductId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    // A new customer product makes the selected DelF entry stale, so it is reset
                    // to -1 once this row is written.
                    RouteAssistantApp.setCurrentCustomerProductDelFId(-1);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentCustomerProductDelFId() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentCustomerProductDelF"));
    }

    public static void setCurrentCustomerProductDelFId(final long currentCustomerProductDelFId) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentCustomerProductDelF");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentCustomerProductDelF");
                    }
                    globalDTO.setPropertyValue(String.valueOf(currentCustomerProductDelFId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentConsumpPointProductId() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentConsumpPointProduct"));
    }

    public static void setCurrentConsumpPointProductId(final long consumpPointProductId) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentConsumpPointProduct");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentConsumpPointProduct");
                    }
                    globalDTO.setPropertyValue(String.valueOf(consumpPointProductId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    // Resets the same DelF key as setCurrentCustomerProductId, so choosing either
                    // kind of product clears that shared dependent value.
                    RouteAssistantApp.setCurrentCustomerProductDelFId(-1);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isReliefDriver() {
        final ConfigurationDTO reliefDriver = getConfigurationObject("RELIEFDRIVER");
        // True only for "Y" in either letter case. There is no try, so errors from the
        // device-scoped lookup reach the caller.
        return reliefDriver != null && "Y".equalsIgnoreCase(reliefDriver.getPropertyValue());

    }

    public static Integer getIntegerConfigurationValue(String configName) {
        // A missing setting makes getPropertyValue throw NullPointerException, and a non-numeric
        // value throws NumberFormatException. Both are caught without logging, unlike most getters
        // here, and the method returns 0.
        int value = 0;
        try {
            ConfigurationDTO config = getConfigurationObject(configName);
            value = Integer.parseInt(config.getPropertyValue());
        } catch (Exception ignored) {
        }
        return value;
    }

    /***
     * Returns the currently defined Route/Stop filter. Values below 1 mean "not defined"
     * @return currently defined Route/Stop filter
     */
    public static int getRouteStopFilter() {
        // Example: a stored "0" or "-1" reads as 4, while a stored "2" stays 2. A non-numeric
        // value throws NumberFormatException to the caller.
        int filter = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("RouteStopFilter"));
        if (filter < 1) {
            //Use 4 as default when not defined.
            filter = 4;
        }
        return filter;
    }

    /***
     * Returns the currently defined Product filter. Values below 1 mean "not defined"
     * @return currently defined Product filter
     */
    public static int getProductFilter() {
        // Example: a stored "0" or "-1" reads as 1, while a stored "3" stays 3. A non-numeric
        // value throws to the caller.
        int filter = Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("ProductFilter"));
        if (filter < 1) {
            //Use 1 as default when not defined.
            filter = 1;
        }
        return filter;
    }

    /**
     * Writes any key with the same pattern as the named setters, and its values can be read back
     * by parsers of the same key, such as getRouteStopFilter or getProductFilter.
     */
    public static void setIntegerGlobalValue(final int value, final String valueName) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty(valueName);
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName(valueName);
                }
                globalDTO.setPropertyValue(String.valueOf(value));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean getBooleanConfigurationValue(String configName) {
        boolean value = false;
        try {
            ConfigurationDTO config = getConfigurationObject(configName);
            // A missing setting is caught as NullPointerException and reads as false; parseBoolean
            // itself never throws.
            value = Boolean.parseBoolean(config.getPropertyValue());
        } catch (Exception ignored) {
        }
        return value;
    }

    public static String getCurrentScannedSmartBarcode() {
        // Returns the stored text as is, with no "-1" handling, so callers see whatever value was
        // last written.
        return DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentScannedIDCode");
    }

    public static void setCurrentScannedSmartBarcode(final String smartBarcode) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentScannedIDCode");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentScannedIDCode");
                    }
                    globalDTO.setPropertyValue(smartBarcode);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getLossChargeInventoryType() {
        int lossChargeInventoryType = 0;
        try {
            final ConfigurationDTO lossChargeInventoryTypeConf = getConfigurationObject("LOSSCHARGEINVENTORYTYPE");
            // Defaults to 0 when the setting is absent or not an integer.
            if (lossChargeInventoryTypeConf != null) {
                lossChargeInventoryType = Integer.parseInt(lossChargeInventoryTypeConf.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return lossChargeInventoryType;
    }

    public static long getCurrentReasonCodeID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentReasonCodeID"));
    }

    public static void setCurrentReasonCodeID(final long reasonCodeID) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentReasonCodeID");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentReasonCodeID");
                    }
                    globalDTO.setPropertyValue(String.valueOf(reasonCodeID));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    @NonNull
    public static String getDamageChargeLineTypeDesc() {
        String damageChargeLineTypeDesc = "";
        try {
            ConfigurationDTO damageChargeLineType = getConfigurationObject("DamageChargeLineTypeDesc");
            if (damageChargeLineType != null) {
                damageChargeLineTypeDesc = damageChargeLineType.getPropertyValue();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return damageChargeLineTypeDesc;
    }

    public static long getSizeStarID() {
        // Returns -1 when the setting is absent. There is no try, so a non-numeric value throws
        // NumberFormatException.
        ConfigurationDTO sizeStarsConfiguration = getConfigurationObject("SizeStar_ID");
        if (sizeStarsConfiguration != null) {
            return Long.parseLong(sizeStarsConfiguration.getPropertyValue());
        } else {
            return -1;
        }
    }

    public static boolean isShowRouteTasks() {
        return showRouteTasks;
    }

    public static void setShowRouteTasks(boolean showRouteTasks) {
        RouteAssistantApp.showRouteTasks = showRouteTasks;
    }

    public static boolean showWearerConsumptionPoint() {
        // True only when the setting parses to exactly 1; absent or non-numeric settings read as 0
        // through getIntegerConfigurationValue and so as false.
        return getIntegerConfigurationValue("RASELECTWEARERCPL") == 1;
    }

    public static boolean hasBooleanGlobalProperty(@NonNull String propertyName) {
        // Generic reader for any key: "-1" reads as false, and otherwise only "true" in any letter
        // case reads as true.
        String value = DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue(propertyName);
        boolean resp = false;
        if (!"-1".equals(value)) {
            resp = Boolean.parseBoolean(value);
        }
        return resp;
    }

    public static void setBooleanGlobalProperty(@NonNull final String propertyName, final boolean value) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty(propertyName);
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName(propertyName);
                }
                globalDTO.setPropertyValue(String.valueOf(value));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isReplaceLossGarment() {
        boolean isReplaceLossGarment = false;
        try {
            final ConfigurationDTO isReplaceLossGarmentConf = getConfigurationObject("RAREPLACELOSSGARMENT");
            if (isReplaceLossGarmentConf != null) {
                // The setting has to be numeric: 1 means true and any other number false. A value
                // such as "true" fails to parse, is logged and reads as false.
                isReplaceLossGarment = (Integer.parseInt(isReplaceLossGarmentConf.getPropertyValue()) == 1);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return isReplaceLossGarment;
    }

    public static long getCurrentUISItemId() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentUISItem"));
    }

    public static void setCurrentUISItemId(long uisItemId) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentUISItem");
                    if (globalDTO == null) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("currentUISItem");
                    }
                    globalDTO.setPropertyValue(String.valueOf(uisItemId));
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static boolean isPdaInvoiceAdjust() {
        // Defaults to true when the setting is absent or the lookup fails. Once the setting
        // exists, only "true" in any letter case keeps it true, and any other text turns it off.
        boolean isPdaInvoiceAdjust = true;
        try {
            final ConfigurationDTO isPdaInvoiceAdjustConf = getConfigurationObject("PDAINVOICEADJUST");
            if (isPdaInvoiceAdjustConf != null) {
                isPdaInvoiceAdjust = Boolean.parseBoolean(isPdaInvoiceAdjustConf.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return isPdaInvoiceAdjust;
    }

    public static void setCurrentScanFlagID(final long value) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("currentScanFlagID");
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName("currentScanFlagID");
                }
                globalDTO.setPropertyValue(String.valueOf(value));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static long getCurrentScanFlagID() {
        return Long.parseLong(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("currentScanFlagID"));
    }

    public static List<DeliveryPointImageDTO> getDeliveryPointImageList() {
        // Returns the stored list object itself, not a copy, so changes made by callers are seen
        // by everyone; it is held in memory only.
        return deliveryPointImageList;
    }

    public static void setDeliveryPointImageList(List<DeliveryPointImageDTO> deliveryPointImageList) {
        // Keeps a reference to the caller's list without copying it.
        RouteAssistantApp.deliveryPointImageList = deliveryPointImageList;
    }

    public static List<Long> getClosedContactsIDsList() {
        return closedContactsIDsList;
    }

    public static void setClosedContactsIDsList(List<Long> closedContactsIDsList) {
        RouteAssistantApp.closedContactsIDsList = closedContactsIDsList;
    }

    public static boolean isExceedDecreaseAdjustment() {
        // A missing or "-1" value reads as false.
        return Boolean.parseBoolean(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("exceedDecreaseAdjustment"));
    }

    public static void setExceedDecreaseAdjustment(final boolean exceedDecreaseAdjustment) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("exceedDecreaseAdjustment");
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName("exceedDecreaseAdjustment");
                }
                globalDTO.setPropertyValue(String.valueOf(exceedDecreaseAdjustment));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static String getServerURL() {
        String serverURL = null;
        // Uses the same lazy preference cache as getWSDL_URL, so it may use an older copy until
        // getDevicePreferences reloads it.
        if (devicePreferences == null) {
            devicePreferences = getDevicePreferences();
        }

        if (devicePreferences != null) {
            String serverAddress;
            if (devicePreferences.isSecureConnection()) {
                serverAddress = "https://";
            } else {
                serverAddress = "http://";
            }
            // Example: with a connection that is not secure, host "srv", port 8080 and an empty
            // custom path, this yields srv:8080/absmobilerestservices/ after the http prefix. The
            // trailing slash lets getWSPath append to it directly.
            serverURL = serverAddress + devicePreferences.getHostIP() + ":"
                    + devicePreferences.getPortNumber() + "/" + ("".equals(devicePreferences.getCustomPath())
                    ? "absmobilerestservices"
                    : devicePreferences.getCustomPath()) + "/";

            serverURL = serverURL.replaceAll("\\s+", "");
        }
        return serverURL;
    }

    public static String getWSPath() {
        // Appends the REST segment to the server URL, ending in absmobilerestservices/rest/ra with
        // the default path.
        return getServerURL() + "rest/ra";
    }

    public static String getPasswordDecrypted() {
        try {
            // Decrypts whichever value getCurrentPassword returned, the stored one or the device
            // fallback; any exception is logged and the method returns null.
            String password = getCurrentPassword();
            return ABSCripto.decryptPassword(password);
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return null;
        }
    }

    public static String getAES256EncryptedPassword() {
        try {
            // Re-encrypts the plain password with AES-256; a null plain password or any failure
            // gives null.
            String password = getPasswordDecrypted();
            if (password != null) {
                return AESCripto.encryptAES256(password);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    public static String getAES256EncryptedUsername() {
        try {
            // The user name goes straight into AES-256, since it is stored without encryption.
            String username = getCurrentUserName();
            if (username != null) {
                return AESCripto.encryptAES256(username);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    public static void updateDevicePreferencesAppVersion() {
        String appVersion = retrieveApplicationVersion(mContext);
        // Stamps the current versionCode and the literal DB version onto the stored preferences
        // row, and writes nothing when there is no row. The static cache is not refreshed here, so
        // getDevicePreferences is needed to see the update.
        DevicePreferences preferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        if (preferences != null) {
            preferences.setAppVersion(appVersion);
            preferences.setDbVersion(String.valueOf(1317));
            DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(preferences);
        }
    }

    public static void setBM6SumOfDeliveryQtys(final int sumOfDeliveryQty) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("sumOfDeliveryQty");
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName("sumOfDeliveryQty");
                }

                globalDTO.setPropertyValue(String.valueOf(sumOfDeliveryQty));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static int getBM6SumOfDeliveryQtys() {
        // Parses the value under "sumOfDeliveryQty" as an int, so a missing or non-numeric value
        // throws to the caller.
        return Integer.parseInt(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("sumOfDeliveryQty"));
    }

    public static String getRaFirebaseToken() {
        // Reads a private shared preference; an empty string means no token has been stored.
        return mContext.getSharedPreferences("RAFirebaseTokenPref", MODE_PRIVATE).getString("RAFirebaseToken", "");
    }

    public static void setRaFirebaseToken(String raFirebaseToken) {
        // Empty input is ignored, so an earlier token is kept. apply() writes asynchronously and
        // reports no failure.
        if (!Utils.isEmptyString(raFirebaseToken)) {
            mContext.getSharedPreferences("RAFirebaseTokenPref", MODE_PRIVATE).edit().putString("RAFirebaseToken", raFirebaseToken).apply();
        }
    }

    public static void updateRAFirebaseTokenInDatabase() {
        final String raFirebaseToken = getRaFirebaseToken();
        // Only a non-empty token from the shared preferences is copied into the database.
        if (!Utils.isEmptyString(raFirebaseToken)) {
            //Save firebase token into DB
            try {
                TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                    GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("firebaseToken");
                    // A row with an empty value is not reused; a fresh object with the same name
                    // is built and passed to createOrUpdate. Only SQLException is caught here,
                    // unlike the other setters, which catch every Exception.
                    if (globalDTO == null || "".equals(globalDTO.getPropertyValue())) {
                        globalDTO = new GlobalDTO();
                        globalDTO.setPropertyName("firebaseToken");
                    }

                    globalDTO.setPropertyValue(raFirebaseToken);
                    DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                    return null;
                });
            } catch (SQLException e) {
                RaLog.e(TAG, e);
            }
        }
    }

    @Nullable
    public static CustomerDTO getCurrentCustomer() {
        // Resolved from the stored customer ID on every call, and null when no row matches.
        return DatabaseHelper.getInstance().getCustomerDBManager().queryForId(getCurrentCustomerID());
    }

    @NonNull
    public static Map<String, Integer> getStopActionsOrder() {
        // Loads lazily. If the table yields no usable rows the map stays empty, so the query runs
        // again on every call.
        if (stopActionsOrder.isEmpty()) {
            setStopActionsOrder(loadStopActionsOrder());
        }
        return stopActionsOrder;
    }

    public static void setStopActionsOrder(Map<String, Integer> stopActionsOrder) {
        RouteAssistantApp.stopActionsOrder = stopActionsOrder;
    }

    @NonNull
    private static Map<String, Integer> loadStopActionsOrder() {
        // Reads every stop-action order row and keeps the first order met for each internal
        // reference, skipping null references. Example: rows (A,3), (A,5), (B,1) in that order
        // give {A=3, B=1}.
        Iterable<StopActionOrderDTO> stopActionsOrderIt = DatabaseHelper.getInstance().getStopActionOrderDBManager().queryForAll();
        Map<String, Integer> resultMap = new HashMap<>();
        stopActionsOrderIt.forEach(action -> {
            String code = action.getInternalRef();
            if (code != null && !resultMap.containsKey(code)) {
                resultMap.put(code, action.getOrder());
            }
        });
        return resultMap;
    }

    private static void setGridButtonsOrder(Map<String, Integer> buttonsOrder, ArrayList<StopActionsButton> list) {
        list.stream().forEach(b -> {
            String code = b.getCode();
            if (code != null && buttonsOrder.containsKey(code)) {
                Integer sequence = buttonsOrder.get(code);
                b.setOrderSequence(sequence);
            } else {
                // Buttons whose code is null or has no configured order get 999, which places them
                // after any configured order lower than that.
                b.setOrderSequence(999);
            }
        });
    }

    @NonNull
    public static ArrayList<StopActionsButton> reorderGridButtons(ArrayList<StopActionsButton> list) {
        // Example: buttons X (code A), Y (code C) and Z (code B) with order {A=3, B=1} get 3, 999
        // and 1, and come back as Z, X, Y.
        Map<String, Integer> buttonsOrder = getStopActionsOrder();
        // With no order configured, the list is returned as given and no button gets a sequence
        // assigned.
        if (buttonsOrder != null && !buttonsOrder.isEmpty()) {
            setGridButtonsOrder(buttonsOrder, list);
            // Stream sorting of an ordered list is stable, so buttons with equal sequences,
            // including every unconfigured one at 999, keep their incoming relative order.
            list = (ArrayList<StopActionsButton>) list.stream()
                    .sorted(Comparator.comparing(StopActionsButton::getOrderSequence))
                    .collect(Collectors.toList());
        }
        return list;
    }

    public static void updateCurrentMobileDeviceAppVersion() {
        // Updates the row returned by getMobileDeviceData rather than looking one up by
        // getCurrentMobileDeviceID, and does nothing when there is no row.
        MobileDeviceDataDTO mobileDeviceDataDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
        if (mobileDeviceDataDTO != null) {
            mobileDeviceDataDTO.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(mContext));
            DatabaseHelper.getInstance().getMobileDeviceDataDbManager().update(mobileDeviceDataDTO);
        }
    }

    public static boolean shouldReturnToGladActivity() {
        // Stored under the key "gladActivityCleared"; a missing or "-1" value reads as false.
        return Boolean.parseBoolean(DatabaseHelper.getInstance().getGlobalDbManager().queryForPropertyValue("gladActivityCleared"));
    }

    public static void setShouldReturnToGladActivity(final boolean gladActivityCleared) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                GlobalDTO globalDTO = DatabaseHelper.getInstance().getGlobalDbManager().queryForProperty("gladActivityCleared");
                if (globalDTO == null) {
                    globalDTO = new GlobalDTO();
                    globalDTO.setPropertyName("gladActivityCleared");
                }
                globalDTO.setPropertyValue(String.valueOf(gladActivityCleared));
                DatabaseHelper.getInstance().getGlobalDbManager().createOrUpdate(globalDTO);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public static Map<Long, Long> getRoutesLastUploadTs() {
        // Returns the shared in-memory map itself, so updates made through it are seen by all
        // callers until the process ends.
        return routesLastUploadTs;
    }
}

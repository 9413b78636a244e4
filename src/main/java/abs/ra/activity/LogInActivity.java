/*
 * Handles sign-in for the route application. It validates the typed credentials and device
 * settings, then either logs in offline against the locally stored mobile device record or
 * downloads data from the server. Downloads go over SOAP through AsyncTaskManager or over REST
 * through Retrofit, as Utils.isRestWebservice chooses. Each chain tests the connection, downloads
 * all data, marks the downloaded routes as exported and then opens RoutesActivity; the REST chain
 * also saves the response in one database transaction on a background AsyncTask before marking
 * routes. Remembered credentials live in the loginPrefs shared preferences, and a launch with the
 * GLAD_RASA_ACTION extra hands the routes screen's result back to the caller.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.backgroundtasks.receiver.AutoUploadTransactionsReceiver;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.IntegrityDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.RouteDownloadedDTO;
import abs.ra.dao.rest.DownloadRequestDTO;
import abs.ra.dao.rest.MarkRoutesAsExportedRequestDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.external.glad.GladActionValue;
import abs.ra.fragment.SettingsPasswordDialog;
import abs.ra.helpers.ExportedIntent;
import abs.ra.util.ABSCripto;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.DownloadAllDataWebService;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.MarkRoutesAsExportedWebService;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import retrofit2.Call;

public class LogInActivity extends AppCompatActivity {

    public static final String TAG = LogInActivity.class.getName();
    /**
     * Set in onStart and cleared in onStop, so it is non-null only while the activity is started;
     * the flows pass it to Utils.closeKeyboard and IntegrityDTO.handleIntegrityResponse.
     */
    private static LogInActivity currentAct;

    private EditText editLogin, editPass;
    private Button btnLogin;
    private Button btnSettings;
    private CheckBox saveLoginCheckBox;

    /**
     * Set by goToSpecificIntent when a stops-screen request arrives before anyone is logged in and
     * routes exist; the next successful offline login consumes it and opens the stops flow instead
     * of the plain routes list.
     */
    private boolean goToStopScreen;

    /**
     * Created lazily in onResume and reused by every SOAP call, which therefore must not be
     * reached before the first onResume.
     */
    private AsyncTaskManager taskManager;

    /**
     * Obtained in fillRememberedLoginCredentials and used by saveLoginPreferences; both are only
     * reached while the remember-me checkbox is visible, so the editor exists whenever it is used.
     */
    private SharedPreferences.Editor loginPrefsEditor;

    /**
     * True only when onCreate saw GLAD_RASA_ACTION equal to OPEN_LOGIN; it routes every navigation
     * to RoutesActivity through routesActivityLauncher and enables the back-press handler.
     */
    private boolean openedFromGlad;

    /**
     * Registered only in actionWhenCalledFromGlad, so it is non-null exactly when openedFromGlad
     * is true, and that is the only case in which it is launched.
     */
    private ActivityResultLauncher<Intent> routesActivityLauncher;

    /**
     * Inflates the layout, handles the GLAD entry, binds views, shows the app version, requests
     * the Firebase messaging token and starts the automatic transaction upload receiver. Any
     * exception in this sequence is logged and reported with the unexpected-error dialog instead
     * of crashing the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            final View decorView = getWindow().getDecorView();
            // Lets the layout extend behind the system bars while keeping the insets stable.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            setContentView(R.layout.activity_login);

            // The GLAD check has to run here in onCreate because registerForActivityResult must be
            // called before the activity reaches the started state.
            if (getIntent().getExtras() != null) {
                String action = getIntent().getStringExtra("GLAD_RASA_ACTION");
                if (!Utils.isEmptyString(action) && GladActionValue.OPEN_LOGIN.toString().equals(action)) {
                    actionWhenCalledFromGlad();
                }
            }

            this.btnLogin = (Button) findViewById(R.id.btnLogin);
            this.btnSettings = (Button) findViewById(R.id.btnSettings);
            editLogin = (EditText) findViewById(R.id.editUserName);
            Utils.forceCapitalLetters(editLogin);
            editPass = findViewById(R.id.editPassword);
            saveLoginCheckBox = findViewById(R.id.saveLoginCheckBox);

            TextView txtAppVersion = findViewById(R.id.txtAppVersion);
            txtAppVersion.setText(getString(R.string.txtAppVersion) + " " + RouteAssistantApp.retreiveInternalApplicationVersion(this));

            // The token arrives later on a completion listener; a failed task leaves the stored
            // token untouched, and the token is only sent to the server by
            // callMarkRoutesAsExportedRestService.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult() != null ? task.getResult() : null;
                RouteAssistantApp.setRaFirebaseToken(token);
            });

            // Started on every creation, and started again after a successful REST download has
            // been saved.
            AutoUploadTransactionsReceiver.start(getApplicationContext());

        } catch (Exception e) {
            Utils.showSimpleMessageDialog(this, R.string.CODE_UNEXPECTED, null);
            RaLog.e(TAG, "Failed to initialize LogInActivity ", e);
        }
    }

    /**
     * Marks the activity as opened from GLAD, registers the launcher that receives
     * RoutesActivity's result and installs the back-press handler. When RoutesActivity returns
     * RESULT_OK with OPENED_FROM_GLAD set, its GLAD_RASA_RESULT is forwarded to this activity's
     * caller under the OPEN_LOGIN action and this activity finishes; any other result leaves the
     * login screen open.
     */
    private void actionWhenCalledFromGlad() {
        openedFromGlad = true;
        routesActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // This local shadows the field and holds the flag echoed back by
                            // RoutesActivity, not this activity's own state.
                            boolean openedFromGlad = data.getBooleanExtra("OPENED_FROM_GLAD", false);
                            String gladRasaResult = data.getStringExtra("GLAD_RASA_RESULT");
                            if (openedFromGlad) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("GLAD_RASA_ACTION", GladActionValue.OPEN_LOGIN.toString());
                                resultIntent.putExtra("GLAD_RASA_RESULT", gladRasaResult);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        }
                    }
                });
        registOnBackPressed();
    }

    /**
     * Runs goToSpecificIntent on every resume, so a stops-screen request in the launching intent
     * is handled again each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (taskManager == null) {
            taskManager = new AsyncTaskManager();
        }

        goToSpecificIntent();
    }

    /**
     * Binds the button listeners here rather than in onCreate, so they are bound again on each
     * start and capture the device preferences current at that moment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        currentAct = this;

        // Initialised before any DatabaseHelper.getInstance call made by the listeners or by
        // goToSpecificIntent, which runs later in onResume.
        DatabaseHelper.init();

        final DevicePreferences devicePref = RouteAssistantApp.getDevicePreferences();

        ConfigurationDTO config;
        // The remember-me checkbox is hidden when there are no device preferences, no
        // SHOWREMEMBERMECREDENTIALS configuration or value, or a value that parses to 0; for
        // example "0" hides it, while "1" leaves its layout visibility as it is.
        if (devicePref == null
                || (config = RouteAssistantApp.getConfigurationObject("SHOWREMEMBERMECREDENTIALS")) == null
                || config.getPropertyValue() == null || Integer.parseInt(config.getPropertyValue()) == 0) {
            saveLoginCheckBox.setVisibility(View.GONE);
        }

        if (saveLoginCheckBox.getVisibility() == View.VISIBLE) {
            fillRememberedLoginCredentials();
        }

        // Validates the input, optionally saves remembered credentials and stores the credentials
        // on the application, then tries an offline login against the stored mobile device record.
        // The offline path succeeds only if the user name matches case-insensitively, the
        // encrypted password matches the stored one and at least one route is stored for that
        // device; every other outcome falls back to callDownloadWebservice.
        btnLogin.setOnClickListener(view1 -> {

            final String userName = editLogin.getText().toString().trim();
            final String password = editPass.getText().toString().trim();

            if (performValidation(userName, password)) {
                if (saveLoginCheckBox.getVisibility() == View.VISIBLE) {
                    saveLoginPreferences();
                }
                RouteAssistantApp.setCurrentUserName(userName);
                RouteAssistantApp.setCurrentPassword(password);
                MobileDeviceDataDTO mddTempDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
                // -1 marks that no mobile device record is stored yet; hasResponseErrors later
                // looks up routes by this ID.
                RouteAssistantApp.setCurrentMobileDeviceID((mddTempDTO != null) ? mddTempDTO.getId() : -1);

                if (mddTempDTO != null && mddTempDTO.getUserName().equalsIgnoreCase(userName)) {
                    // If encryption fails, the dialog is shown and the empty initial value is what
                    // gets compared with the stored password.
                    String passwordTemp = "";
                    try {
                        passwordTemp = ABSCripto.encryptPassword(password);
                    } catch (Exception e) {
                        Utils.showSimpleMessageDialog(LogInActivity.this, R.string.CODE_UNEXPECTED, null);
                        RaLog.e(TAG, "Failed to encrypt password", e);
                    }

                    if (mddTempDTO.getPassword().equalsIgnoreCase(passwordTemp)) {
                        RouteAssistantApp.setCurrentSystemUserID(mddTempDTO.getSystemUserID());
                        List<RouteDTO> routeList = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(mddTempDTO.getId());
                        if (routeList != null && !routeList.isEmpty()) {
                            Utils.closeKeyboard(currentAct);
                            // A pending stops-screen request takes priority over the routes list
                            // and is cleared first, so it fires only once.
                            if (goToStopScreen) {
                                goToStopScreen = false;
                                goToStopScreen(routeList);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), RoutesActivity.class);

                                // From GLAD the routes screen is launched for a result so it can
                                // be forwarded; otherwise it replaces the whole task, so back does
                                // not return to login.
                                if (openedFromGlad) {
                                    intent.putExtra("OPENED_FROM_GLAD", true);
                                    routesActivityLauncher.launch(intent);
                                } else {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        } else {
                            // Matching credentials with no stored routes leave nothing to work
                            // with offline, so data is downloaded anyway.
                            callDownloadWebservice();
                        }
                    } else {
                        callDownloadWebservice();
                    }
                } else {
                    callDownloadWebservice();
                }
            }
        });

        // With device preferences and a stored device record, settings are protected by
        // SettingsPasswordDialog; if either is missing, SettingsActivity opens directly with
        // PARAM_ACCESS_MODE 2.
        btnSettings.setOnClickListener(v -> {
            if (devicePref != null) {
                MobileDeviceDataDTO mobileDeviceData = DatabaseHelper.getInstance()
                        .getMobileDeviceDataDbManager().getMobileDeviceData();
                if (mobileDeviceData != null) {
                    SettingsPasswordDialog diag = new SettingsPasswordDialog();
                    Bundle args = new Bundle();
                    diag.setArguments(args);
                    diag.show(getSupportFragmentManager(), "");
                } else {
                    final Intent settingsIntent = new Intent(LogInActivity.this,
                            SettingsActivity.class);
                    settingsIntent.putExtra("PARAM_ACCESS_MODE", 2);
                    startActivity(settingsIntent);
                }
            } else {
                final Intent settingsIntent = new Intent(LogInActivity.this,
                        SettingsActivity.class);
                settingsIntent.putExtra("PARAM_ACCESS_MODE", 2);
                startActivity(settingsIntent);
            }

        });
    }

    /**
     * Clears the static reference before the superclass call, so it never outlives the started
     * state.
     */
    @Override
    protected void onStop() {
        currentAct = null;
        super.onStop();
    }

    /**
     * Persists the checkbox state and fields whenever the activity leaves the foreground, so
     * unchecking the box clears saved credentials even without logging in.
     */
    @Override
    protected void onPause() {
        if (saveLoginCheckBox.getVisibility() == View.VISIBLE) {
            saveLoginPreferences();
        }
        super.onPause();
    }

    /**
     * SOAP download step, reached only after a successful connection test. It sends the app
     * version, current credentials and plant and PDA codes; with no response errors and a
     * non-empty latest downloaded route list it continues to
     * callMarkRoutesAsExportedDataWebService. Transport failures show the connection error dialog,
     * and exceptions while building the request are only logged. Device preferences must be
     * non-null, which performValidation checks before any download.
     */
    private void callDownloadAllDataSoapWebService() {
        Utils.closeKeyboard(currentAct);
        RaLog.d(TAG, "callDownloadAllDataWebService");

        final DownloadAllDataWebService wb = new DownloadAllDataWebService(this);
        try {
            final SoapObject request = wb.createRequest(
                    RouteAssistantApp.retrieveApplicationVersion(this),
                    RouteAssistantApp.getCurrentUserName(),
                    RouteAssistantApp.getCurrentPassword(),
                    RouteAssistantApp.getDevicePreferences().getPlantCode(),
                    RouteAssistantApp.getDevicePreferences().getPdaCode());

            taskManager.executeTask(wb, request, getResources().getString(R.string.loading),
                    new OnAsyncTaskCompleteListener<MobileDeviceDataDTO>() {

                        @Override
                        public void onTaskCompleteSuccess(MobileDeviceDataDTO mobileDeviceData) {
                            if (!hasResponseErrors(mobileDeviceData)) {
                                RaLog.d(TAG,
                                        "callDownloadAllDataWebService - onTaskCompleteSuccess");
                                // When the latest downloaded route list is null or empty, nothing
                                // further happens and the user stays on the login screen.
                                if (MobileDeviceDataDTO.getLatestRoutesDownloaded() != null
                                        && !MobileDeviceDataDTO.getLatestRoutesDownloaded()
                                        .isEmpty()) {
                                    callMarkRoutesAsExportedDataWebService(
                                            MobileDeviceDataDTO.getLatestRoutesDownloaded());
                                }
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception failedException) {
                            RaLog.e(TAG, failedException.getMessage(), failedException);
                            ErrorCodes.showConnectionErrorsOnTaskFail(LogInActivity.this,
                                    failedException, false);
                        }
                    });

        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Checks in order that both fields are non-empty, that device preferences exist, and then that
     * the host IP, plant code and PDA code are each non-null and non-empty. The first failing
     * check shows its toast and returns false, so only one message appears; callers pass trimmed
     * text, so a name made only of spaces counts as empty.
     */
    private boolean performValidation(final String userName, final String password) {

        final Context _ctx = getApplicationContext();

        if (Utils.isEmptyString(userName) || Utils.isEmptyString(password)) {
            CustomToast.showLong(_ctx, R.string.CODE_LOGIN_EMPTY_USER);
            return false;
        }

        if (RouteAssistantApp.getDevicePreferences() == null) {
            CustomToast.showLong(_ctx, R.string.CODE_LOGIN_EMPTY_DEVICE_PREFERENCES);
            return false;
        } else {
            if ((RouteAssistantApp.getDevicePreferences().getHostIP() == null)
                    || "".equals(RouteAssistantApp.getDevicePreferences().getHostIP())) {
                CustomToast.showLong(_ctx, R.string.CODE_LOGIN_EMPTY_HOST);
                return false;
            } else if ((RouteAssistantApp.getDevicePreferences().getPlantCode() == null)
                    || "".equals(RouteAssistantApp.getDevicePreferences().getPlantCode())) {
                CustomToast.showLong(_ctx, R.string.CODE_LOGIN_EMPTY_PLANT);
                return false;
            } else if (RouteAssistantApp.getDevicePreferences().getPdaCode() == null ||
                    "".equals(RouteAssistantApp.getDevicePreferences().getPdaCode())) {
                CustomToast.showLong(_ctx, R.string.CODE_LOGIN_EMPTY_PDA);
                return false;
            }
        }

        return true;
    }

    /**
     * Returns true when the download response should stop the flow; a null response returns false.
     * Integrity data is handled first for every non-null response. CODE_OK returns false, and any
     * other code except no-data-found returns true if ErrorCodes.checkAndShowGenericErrors shows
     * it. No-data-found with stored routes saves the current credentials onto the stored device
     * record, shows the no-new-information message and returns false; without stored routes it
     * shows its message and returns true. An incorrect server version shows its message but
     * returns false.
     */
    private boolean hasResponseErrors(final MobileDeviceDataDTO mddtoTemp) {

        final Context _ctx = getApplicationContext();

        if (mddtoTemp != null) {

            final String errorCode = mddtoTemp.getErrorCode();
            RaLog.d(TAG, "callDownloadAllDataWebService - hasResponseErrors" + errorCode);

            IntegrityDTO.handleIntegrityResponse(currentAct, mddtoTemp.getIntegrityList());

            // The error code must be non-null here, since equals is called on it.
            if (errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                return false;
            }

            if (!errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode())
                    && ErrorCodes.checkAndShowGenericErrors(_ctx, errorCode)) {
                return true;
            }

            // Routes are looked up by the mobile device ID set during login, which is -1 when no
            // device record existed.
            List<RouteDTO> routeList = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID());
            if (errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode())
                    && (routeList != null && !routeList.isEmpty())) {

                MobileDeviceDataDTO mobileDeviceDataToUpdate = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID());

                mobileDeviceDataToUpdate.setUserName(RouteAssistantApp.getCurrentUserName());
                // setPassword is declared to throw; if it fails, the dialog is shown and the
                // record is still updated with the new user name.
                try {
                    mobileDeviceDataToUpdate.setPassword(RouteAssistantApp.getCurrentPassword());
                } catch (Exception e) {
                    Utils.showSimpleMessageDialog(LogInActivity.this,
                            ErrorCodesEnum.CODE_UNEXPECTED.getErrorValue(), null);
                    RaLog.e(TAG, "Failed to encrypt password", e);
                }

                DatabaseHelper.getInstance().getMobileDeviceDataDbManager().update(mobileDeviceDataToUpdate);

                Utils.showSimpleMessageDialog(this, R.string.msgNoNewInformationDownloaded, null);
                return false;
            } else if (errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode())
                    && (routeList == null || routeList.isEmpty())) {
                Utils.showSimpleMessageDialog(this,
                        ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorValue(), null);
                return true;
            } else if (errorCode.equals(ErrorCodesEnum.CODE_INCORRECT_SERVER_VERSION.getErrorCode())) {
                Utils.showSimpleMessageDialog(this,
                        ErrorCodesEnum.CODE_INCORRECT_SERVER_VERSION.getErrorValue(), null);
            }

        }

        return false;

    }

    /**
     * With the box checked, it writes the saveLogin flag, the trimmed user name and the encrypted
     * password, then commits synchronously; if encryption fails, the password key keeps its
     * earlier value while the other two are still written. With the box unchecked, every key in
     * loginPrefs is cleared and committed.
     */
    private void saveLoginPreferences() {
        final String loginINput = editLogin.getText().toString().trim();
        final String passINput = editPass.getText().toString().trim();

        // Save preferences
        if (saveLoginCheckBox.isChecked()) {
            // Save username, password
            loginPrefsEditor.putBoolean("saveLogin", true);
            loginPrefsEditor.putString("username", loginINput);
            try {
                loginPrefsEditor.putString("password", ABSCripto.encryptPassword(passINput));
            } catch (Exception e) {
                RaLog.e(TAG, "Failed to encrypt password", e);
            }
            loginPrefsEditor.commit();
        } else {
            // Clear saved preferences
            loginPrefsEditor.clear();
            loginPrefsEditor.commit();
        }
    }

    /**
     * Opens the private loginPrefs file and keeps its editor for saveLoginPreferences. It refills
     * the fields and ticks the box only if saveLogin is true. A decryption failure is logged and
     * leaves the password field unchanged, while the user name is still filled in.
     */
    private void fillRememberedLoginCredentials() {
        final SharedPreferences loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        // Set login input if it was saved before
        final boolean saveLogin = loginPreferences.getBoolean("saveLogin", false);
        if (saveLogin) {
            editLogin.setText(loginPreferences.getString("username", ""));
            try {
                editPass.setText(ABSCripto.decryptPassword(loginPreferences.getString("password", "")));
            } catch (Exception e) {
                RaLog.e(TAG, "Failed to decrypt password", e);
            }
            saveLoginCheckBox.setChecked(true);
        }
    }

    /**
     * SOAP connection test. Only a response equal to the CODE_OK error code continues to
     * callDownloadAllDataSoapWebService; any other string shows the connection-not-OK dialog, and
     * transport failures show the connection error dialog.
     */
    private void callTestAndDownloadSoapWebService() {
        RaLog.d(TAG, "callTestAndDownloadWebService");
        Utils.closeKeyboard(currentAct);

        final TestConnectionWebService wb = new TestConnectionWebService(this);
        try {
            final SoapObject request = wb.createRequest();

            taskManager.executeTask(wb, request, getResources().getString(R.string.loading),
                    new OnAsyncTaskCompleteListener<String>() {

                        @Override
                        public void onTaskCompleteSuccess(String response) {
                            RaLog.d(TAG, response);

                            if (response.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                                callDownloadAllDataSoapWebService();
                            } else {
                                Utils.showSimpleMessageDialog(LogInActivity.this,
                                        R.string.CODE_TEST_CONNECTION_NOT_OK, null);
                            }

                        }

                        @Override
                        public void onTaskFailed(Exception failedException) {
                            ErrorCodes.showConnectionErrorsOnTaskFail(LogInActivity.this,
                                    failedException, false);
                        }
                    });

        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends the list of routes just downloaded along with the current credentials and device
     * codes. When hasMarkRoutesAsExportedResponseErrors finds nothing to stop on, it opens
     * RoutesActivity, through the launcher for GLAD or as a cleared new task otherwise.
     */
    private void callMarkRoutesAsExportedDataWebService(
            final List<RouteDownloadedDTO> rddTempList) {
        RaLog.d(TAG, "callMarkRoutesAsExportedDataWebService");

        final MarkRoutesAsExportedWebService wb = new MarkRoutesAsExportedWebService(this);
        try {
            final SoapObject request = wb.createRequest(
                    RouteAssistantApp.retrieveApplicationVersion(this),
                    RouteAssistantApp.getCurrentUserName(),
                    RouteAssistantApp.getCurrentPassword(),
                    RouteAssistantApp.getDevicePreferences().getPlantCode(),
                    RouteAssistantApp.getDevicePreferences().getPdaCode(), rddTempList);

            taskManager.executeTask(wb, request,
                    getResources().getString(R.string.msgMarkAsExported),
                    new OnAsyncTaskCompleteListener<String>() {

                        @Override
                        public void onTaskCompleteSuccess(String response) {
                            if (!hasMarkRoutesAsExportedResponseErrors(response)) {
                                Intent i = new Intent(getApplicationContext(),
                                        RoutesActivity.class);

                                if (openedFromGlad) {
                                    i.putExtra("OPENED_FROM_GLAD", true);
                                    routesActivityLauncher.launch(i);
                                } else {
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            }
                        }

                        @Override
                        public void onTaskFailed(Exception failedException) {
                            ErrorCodes.showConnectionErrorsOnTaskFail(LogInActivity.this,
                                    failedException, false);
                        }
                    });

        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Only a generic error that ErrorCodes recognises and shows counts as an error. Null, empty,
     * CODE_OK and any unrecognised code all return false, so an unknown code, for example, lets
     * the caller continue to RoutesActivity.
     */
    private boolean hasMarkRoutesAsExportedResponseErrors(final String errorCode) {

        final Context _ctx = getApplicationContext();
        if (errorCode != null && !"".equals(errorCode)) {
            if (errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                return false;
            }

            if (ErrorCodes.checkAndShowGenericErrors(_ctx, errorCode)) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Picks the transport for this login; both branches run the same sequence of connection test,
     * download and mark-as-exported.
     */
    private void callDownloadWebservice() {
        if (Utils.isRestWebservice()) {
            callTestAndDownloadRestWebService();
        } else {
            callTestAndDownloadSoapWebService();
        }
    }

    /**
     * REST connection test through Retrofit. AbsRetrofitCallback receives this activity and the
     * loading text, and only a CODE_OK response continues to callRestDownloadWebService.
     */
    private void callTestAndDownloadRestWebService() {
        Utils.closeKeyboard(currentAct);

        Call<String> call = RetrofitClient.testConnection();
        call.enqueue(new AbsRetrofitCallback<String>(this, getString(R.string.loading)) {
            @Override
            public void onSuccessResponse(String response) {
                RaLog.d(TAG, response);

                if (response.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                    callRestDownloadWebService();
                } else {
                    Utils.showSimpleMessageDialog(LogInActivity.this,
                            R.string.CODE_TEST_CONNECTION_NOT_OK, null);
                }
            }
        });
    }

    /**
     * Builds the download request from the device preferences and the OS release and posts it to
     * the configured web service path. A response without errors is saved by SavingDownloadedData
     * off the UI thread; errors are reported by hasResponseErrors, and any exception in this
     * handler is only logged.
     */
    private void callRestDownloadWebService() {
        DownloadRequestDTO request = new DownloadRequestDTO();
        request.setAppCode("RA");
        request.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(this));
        request.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        request.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        request.setUuid(RouteAssistantApp.getDevicePreferences().getUuid());
        request.setOsVersion(Build.VERSION.RELEASE);

        Call<MobileDeviceRestDataDTO> call = RetrofitClient.getApiRestService().downloadAllData(
                RouteAssistantApp.getWSPath(), request);
        call.enqueue(new AbsRetrofitCallback<MobileDeviceRestDataDTO>(this,
                getString(R.string.msgDownloadingData)) {
            @Override
            public void onSuccessResponse(MobileDeviceRestDataDTO response) {
                try {
                    if (!hasResponseErrors(response)) {
                        new SavingDownloadedData().execute(response);
                    }
                } catch (Exception e) {
                    RaLog.e(TAG, e);
                }
            }
        });
    }

    // Stores the downloaded data within a single database transaction
    private MobileDeviceRestDataDTO saveRestMobileDeviceData(MobileDeviceRestDataDTO mddtoTemp) {
        // callInTransaction commits only if the lambda returns normally, so storing the data and
        // post-processing the wearer inventory links succeed or fail together. Post-processing
        // runs only when the stored result carries CODE_OK. A SQLException is logged and null is
        // returned, which checkForSavingErrorsAndCallMarkRoutesAsExported reports as an unexpected
        // error.
        try {
            return TransactionManager.callInTransaction(
                    DatabaseHelper.getInstance().getConnectionSource(), () -> {
                        MobileDeviceRestDataDTO mddtoTemp1 = getAndSaveMobileDeviceRestData(
                                mddtoTemp);
                        if (ErrorCodesEnum.CODE_OK.getErrorCode()
                                .equals(mddtoTemp1.getErrorCode())) {
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                                    .postProcessUpdateLinkWearerInvAndInvLines();
                        }

                        return mddtoTemp1;
                    });
        } catch (final SQLException e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Delegates to MobileDeviceRestDataDTO.storeDownloadInfo with this activity as context, inside
     * the transaction opened by saveRestMobileDeviceData.
     */
    private MobileDeviceRestDataDTO getAndSaveMobileDeviceRestData(
            MobileDeviceRestDataDTO mddtoTemp) throws SQLException {
        return MobileDeviceRestDataDTO.storeDownloadInfo(mddtoTemp, this);
    }

    /**
     * Runs on the UI thread after saving. The saved result is checked again with
     * hasResponseErrors, so its integrity list is handled and error dialogs can appear a second
     * time after the check made before saving. On success it restarts the upload receiver and
     * marks routes as exported only when the latest downloaded route list is non-empty.
     */
    private void checkForSavingErrorsAndCallMarkRoutesAsExported(
            MobileDeviceRestDataDTO mddtoTemp) {
        if (mddtoTemp == null) {
            Utils.showSimpleMessageDialog(this, R.string.CODE_UNEXPECTED, null);
            return;
        }
        if (!hasResponseErrors(mddtoTemp)) {
            RaLog.d(TAG, "loginWebService - onSuccessResponse");

            AutoUploadTransactionsReceiver.start(getApplicationContext());

            if (MobileDeviceDataDTO.getLatestRoutesDownloaded() != null &&
                    !MobileDeviceDataDTO.getLatestRoutesDownloaded().isEmpty()) {
                callMarkRoutesAsExportedRestService();
            }
        }
    }

    /**
     * REST counterpart of callMarkRoutesAsExportedDataWebService, with the same navigation on
     * success. The Firebase token is added only when the ROUTEASSISTANTFIREBASE module is enabled,
     * and it is whatever value the token listener in onCreate last stored.
     */
    private void callMarkRoutesAsExportedRestService() {

        MarkRoutesAsExportedRequestDTO request = new MarkRoutesAsExportedRequestDTO();
        request.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(this));
        request.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        request.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        request.setRoutesList(MobileDeviceDataDTO.getLatestRoutesDownloaded());
        if (RouteAssistantApp.hasModule("ROUTEASSISTANTFIREBASE")) {
            request.setFirebaseToken(RouteAssistantApp.getRaFirebaseToken());
        }
        Call<String> call = RetrofitClient.getApiRestService().markRoutesAsExportedToPDA(
                RouteAssistantApp.getWSPath(), request);
        call.enqueue(new AbsRetrofitCallback<String>(this,
                getString(R.string.msgMarkAsExported)) {
            @Override
            public void onSuccessResponse(String response) {
                if (!hasMarkRoutesAsExportedResponseErrors(response)) {
                    Intent i = new Intent(getApplicationContext(),
                            RoutesActivity.class);

                    if (openedFromGlad) {
                        i.putExtra("OPENED_FROM_GLAD", true);
                        routesActivityLauncher.launch(i);
                    } else {
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
            }
        });

    }

    /**
     * Acts only on a launch carrying the STOPS_ACTIVITY boolean extra. Routes are loaded with
     * minimal info only when device preferences and a stored device record with a positive ID
     * exist. With no logged-in user (no name, no password or a system user ID of 0 or less), it
     * shows the not-logged-in message and, if routes exist, sets goToStopScreen for the next
     * login; otherwise it opens the stops flow or reports that no route is downloaded.
     */
    private void goToSpecificIntent() {
        if (getIntent().getExtras() != null
                && getIntent().getBooleanExtra(ExportedIntent.STOPS_ACTIVITY.getExportedValue(),
                false)) {
            List<RouteDTO> routeList = null;
            MobileDeviceDataDTO mobileDataDto;
            if (RouteAssistantApp.getDevicePreferences() != null &&
                    (mobileDataDto = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData()) != null &&
                    mobileDataDto.getId() > 0L) {
                RouteAssistantApp.setCurrentMobileDeviceID(mobileDataDto.getId());
                routeList = DatabaseHelper.getInstance().getRouteDbMgr()
                        .getRouteListMinInfo(mobileDataDto.getId());
            }

            if (RouteAssistantApp.getCurrentUserName() == null
                    || RouteAssistantApp.getCurrentPassword(true) == null
                    || RouteAssistantApp.getCurrentSystemUserID() <= 0) {
                if (!Utils.isEmptyList(routeList)) {
                    goToStopScreen = true;
                }
                Utils.showSimpleMessageDialog(this, R.string.msgUserNotLoggedIn, null);
            } else {
                if (!Utils.isEmptyList(routeList)) {
                    goToStopScreen(routeList);
                } else {
                    Utils.showSimpleMessageDialog(this, R.string.msgNoRouteDownloaded, null);
                }
            }
        }
    }

    /**
     * Callers pass a non-empty list. A single route becomes the current route and opens
     * RoutesActivity when its status is 0, or StopsActivity for any other status; two or more
     * routes always open RoutesActivity. For example, one route with status 2 goes straight to
     * StopsActivity, and each target receives the STOPS_ACTIVITY value with the top cleared.
     */
    private void goToStopScreen(List<RouteDTO> routeList) {
        if (routeList.size() == 1) {
            RouteDTO routeDTO = routeList.get(0);
            RouteAssistantApp.setCurrentRouteID(routeDTO.getId());

            if (routeDTO.getRouteStatus() == 0) {
                ExportedIntent.goToNextActivityAndClearTop(this, RoutesActivity.class,
                        ExportedIntent.STOPS_ACTIVITY.getExportedValue());
            } else {
                ExportedIntent.goToNextActivityAndClearTop(this, StopsActivity.class,
                        ExportedIntent.STOPS_ACTIVITY.getExportedValue());
            }
        } else {
            ExportedIntent.goToNextActivityAndClearTop(this, RoutesActivity.class,
                    ExportedIntent.STOPS_ACTIVITY.getExportedValue());
        }
    }

    /**
     * Installed only for GLAD launches. Back then returns RESULT_OK with the OPEN_LOGIN action and
     * a USER_NOT_LOGGED_IN error extra to the caller and finishes this activity.
     */
    private void registOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (openedFromGlad) {
                    Intent intent = new Intent();
                    intent.putExtra("GLAD_RASA_ACTION", GladActionValue.OPEN_LOGIN.toString());
                    intent.putExtra("GLAD_RASA_ERROR", "USER_NOT_LOGGED_IN");
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    /**
     * AsyncTask that shows a saving dialog, stores the REST download on a worker thread, then
     * dismisses the dialog and continues the flow on the UI thread. doInBackground returns Void,
     * so the saved result reaches onPostExecute through the mobileDeviceRestDataDTO field, which
     * is null when the transaction failed.
     */
    private class SavingDownloadedData
            extends AsyncTask<MobileDeviceRestDataDTO, Void, Void> {

        private MaterialProgressDialog materialProgressDialog;
        private MobileDeviceRestDataDTO mobileDeviceRestDataDTO;

        @Override
        protected void onPreExecute() {
            materialProgressDialog = new MaterialProgressDialog(LogInActivity.this,
                    getResources().getString(R.string.msgSavingData));
            materialProgressDialog.show();
        }

        @Override
        protected Void doInBackground(MobileDeviceRestDataDTO... rest) {
            // Only the first argument is used; the single call site passes exactly one response.
            mobileDeviceRestDataDTO = saveRestMobileDeviceData(rest[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            materialProgressDialog.dismiss();
            checkForSavingErrorsAndCallMarkRoutesAsExported(mobileDeviceRestDataDTO);
        }
    }
}

/*
 * Exports the app's database into a password-encrypted file in the device's Downloads folder,
 * started from the settings screen. A progress dialog is shown on the UI thread before the work
 * and dismissed after it. The background step builds a file name from stored device preferences
 * and the current time, then hands the database path, a destination and the password to AESCripto.
 * It then posts either a success dialog naming the file or a failure toast back to the UI thread.
 */
package abs.ra.helpers;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettingsActivity;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.AESCripto;
import abs.ra.util.CustomToast;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ExportingDatabaseTask extends AsyncTask<String, Void, Void> {
    private final static String TAG = ExportingDatabaseTask.class.getName();
    MaterialProgressDialog progressDialog;

    private final SettingsActivity settingsActivity;

    public ExportingDatabaseTask(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    /**
     * Expects the export password as the first parameter; executing with no arguments throws
     * ArrayIndexOutOfBoundsException.
     */
    protected Void doInBackground(String... params) {
        String password = params[0];
        exportDatabaseToFile(password);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new MaterialProgressDialog(settingsActivity, this.settingsActivity.getResources().getString(R.string.lblExporting));
        progressDialog.show();
    }

    /**
     * Any exception, including one from building the file name or opening the destination, is
     * caught here, so the task ends normally and onPostExecute still dismisses the progress
     * dialog.
     */
    private void exportDatabaseToFile(String password) {
        try {
            String databasePath = DatabaseHelper.getInstance().getReadableDatabase().getPath();
            String outputFileName = getOutputFileName();
            // From Android 10 (API 29) the file is written through a MediaStore stream, because
            // direct paths into shared storage are restricted there; older versions write to a
            // fixed Download path under sdcard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AESCripto.writeOutputFile(databasePath, getOutputStream(outputFileName), password);
            } else {
                AESCripto.writeOutputFile(databasePath,
                        File.separatorChar + "sdcard" + File.separatorChar + "Download" + File.separatorChar + outputFileName,
                        password);
            }
            // Both outcomes go through runOnUiThread because this method runs on the background
            // thread, and dialogs and toasts must be shown from the UI thread.
            this.settingsActivity.runOnUiThread(() -> showMessageDialog(settingsActivity.getString(R.string.txtDownloads) + File.separatorChar + outputFileName));
        } catch (Exception e) {
            this.settingsActivity.runOnUiThread(() -> CustomToast.showLong(settingsActivity.getApplicationContext(), R.string.msgExportDBCancel));
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * The result is RouteAssistantAndroid, then the optional parts, then an underscore and a
     * yyyyMMdd_HHmmss timestamp. For example, version 5.1, laundry code L2, plant 03 and PDA 12
     * give RouteAssistantAndroid_v5.1_L2_Plant_03_PDA_12_ followed by the timestamp. Without
     * device preferences the result is RouteAssistantAndroid_ followed by the timestamp.
     */
    private String getOutputFileName() {
        String format = "";
        DevicePreferences dp = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
        if (dp != null) {
            String laundryCode = "";
            MobileDeviceDataDTO mddDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
            // Without stored device data the laundry code stays empty, so it is left out of the
            // name, and the app version is refreshed through the app class instead.
            if (mddDTO == null) {
                RouteAssistantApp.updateDevicePreferencesAppVersion();
            } else {
                laundryCode = RouteAssistantApp.getLaundryCode();
                // When the stored version differs from the one in the device data, the preference
                // is reset to the running app's version and saved before it goes into the name.
                if (dp.getAppVersion() == null || !dp.getAppVersion().equals(mddDTO.getAppVersion())) {
                    dp.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(RouteAssistantApp.getContext()));
                    DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(dp);
                }
                updateMobileDeviceData(mddDTO);
            }

            format = "_v" + dp.getAppVersion();
            if (!"".equals(laundryCode)) {
                format += "_" + laundryCode;
            }
            if (!"".equals(dp.getPlantCode())) {
                format += "_Plant_" + dp.getPlantCode();
            }

            if (!"".equals(dp.getPdaCode())) {
                format += "_PDA_" + dp.getPdaCode();
            }
        }

        LocalDateTime myObj = LocalDateTime.now();
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        String timeSufix = myObj.format(myFormatObj);

        return "RouteAssistantAndroid" + format + "_" + timeSufix;
    }

    private static void updateMobileDeviceData(MobileDeviceDataDTO mddDTO) {
        mddDTO.setManufacturer(Build.MANUFACTURER);
        mddDTO.setPhoneModel(Build.MODEL);
        mddDTO.setSdk(Build.VERSION.SDK_INT);
        mddDTO.setAndroidVersion(Build.VERSION.RELEASE);
        DatabaseHelper.getInstance().getMobileDeviceDataDbManager().update(mddDTO);
    }

    private void showMessageDialog(String fileName) {
        SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog();
        String msg = settingsActivity.getString(R.string.msgExportDBOk) + "\n\n" + settingsActivity.getString(R.string.msgPath) + "\n\n" + fileName + "\n\n";
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", settingsActivity.getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", msg);
        simpleMessageDialog.setArguments(args);
        simpleMessageDialog.show(settingsActivity.getSupportFragmentManager(), "");
    }

    /**
     * Inserts a new Downloads entry with the given display name into the external Files collection
     * and opens a write stream on the Uri that the insert returns.
     */
    private OutputStream getOutputStream(String fileName) throws FileNotFoundException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.DownloadColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.DownloadColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

        ContentResolver resolver = settingsActivity.getApplicationContext().getContentResolver();
        return resolver.openOutputStream(resolver.insert(MediaStore.Files.getContentUri("external"), values));
    }
}

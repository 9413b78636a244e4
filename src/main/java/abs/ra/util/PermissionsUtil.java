/*
 * Wraps Android runtime permission handling for activities and dialog fragments. Each constant
 * pairs a platform permission string with a display name and an integer that also serves as the
 * request code. checkPermissionAndDoAction either calls the caller's PermissionListener at once or
 * starts a system request. The request's result is then matched by actionOnPermissionGranted,
 * which calls the listener on success or shows PermissionDialog when the user can no longer be
 * asked. getStoragePermission picks the storage constant that fits the running API level.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.fragment.PermissionDialog;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Display names are looked up through RouteAssistantApp.getContext() while the enum class is
 * initialized. The application context must therefore be ready before any constant is first used,
 * and the strings stay in the language active at that moment.
 */
public enum PermissionsUtil {

    @Deprecated(since = "API 10")
    REQUEST_STORAGE_9(0,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtStorage)),
    REQUEST_LOCATION(1,
            Manifest.permission.ACCESS_FINE_LOCATION,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtLocation)),
    REQUEST_CAMERA(2,
            Manifest.permission.CAMERA,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtCamera)),
    REQUEST_PHONE(3,
            Manifest.permission.CALL_PHONE,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtPhone)),
    /**
     * Both Bluetooth constants share one display name, so a denial of either shows the same text
     * in PermissionDialog.
     */
    REQUEST_BLUETOOTH_CONNECT(4,
            Manifest.permission.BLUETOOTH_CONNECT,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtNearbyDevices)),
    REQUEST_BLUETOOTH_SCAN(5,
            Manifest.permission.BLUETOOTH_SCAN,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtNearbyDevices)),

    @Deprecated(since = "API 13")
    REQUEST_STORAGE_12(6,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtStorage)),
    REQUEST_IMAGE_STORAGE(7,
            Manifest.permission.READ_MEDIA_IMAGES,
            RouteAssistantApp.getContext().getResources().getString(R.string.txtStorage)),
        ;

    private final String androidPermission;
    private final String permissionName;
    /**
     * Passed to the system as the request code, so it must differ between constants; otherwise a
     * result for one permission would match another in actionOnPermissionGranted.
     */
    private final int permissionID;

    PermissionsUtil(int permissionID, String androidPermission, String permissionName){
        this.permissionID = permissionID;
        this.permissionName = permissionName;
        this.androidPermission = androidPermission;
    }

    public int getPermissionID() {
        return permissionID;
    }

    public String getPermissionName() {
        return permissionName;
    }

    public static void checkPermissionAndDoAction(Activity activity, PermissionsUtil permission) {
        // The listener runs immediately below API M, where permissions are granted at install, or
        // when the permission is already held. The caller must implement PermissionListener or the
        // cast throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, permission.androidPermission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission.androidPermission}, permission.permissionID);
        } else {
            ((PermissionListener)activity).onPermissionGranted(permission);
        }
    }

    public static void checkPermissionAndDoAction(DialogFragment fragment, PermissionsUtil permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(fragment.requireActivity(), permission.androidPermission) != PackageManager.PERMISSION_GRANTED) {
            // Requesting through the fragment rather than its activity delivers the result to the
            // fragment's own onRequestPermissionsResult.
            fragment.requestPermissions(new String[]{permission.androidPermission}, permission.permissionID);
        } else {
            ((PermissionListener)fragment).onPermissionGranted(permission);
        }
    }

    // Shown when the user denied the permission and chose "Don't ask again",
    // so the user is told what to do to grant it.
    private static void showPermissionDialog(String permissionName, FragmentActivity activity) {
        PermissionDialog permissionDialog = new PermissionDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_PERMISSION_NAME", permissionName);
        permissionDialog.setArguments(args);
        permissionDialog.show(activity.getSupportFragmentManager(), "");
    }

    public static void actionOnPermissionGranted(int requestCode, int[] grantResults, AppCompatActivity activity, PermissionsUtil permission) {
        // Results for other request codes are ignored, so one callback can pass the same arguments
        // once for each permission it uses.
        if (requestCode == permission.permissionID) {
            // An empty result array, which the platform gives when a request is interrupted,
            // counts as a denial. Only the first entry is read because each call requests exactly
            // one permission.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ((PermissionListener)activity).onPermissionGranted(permission);
            } else {
                // While the rationale flag is still true the user can be asked again, so nothing
                // happens and the listener is not called.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.androidPermission)) {
                    showPermissionDialog(permission.getPermissionName(), activity);
                }
            }
        }
    }

    public static void actionOnPermissionGranted(int requestCode, int[] grantResults, DialogFragment fragment, PermissionsUtil permission) {
        if (requestCode == permission.permissionID) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                ((PermissionListener)fragment).onPermissionGranted(permission);
            } else {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(fragment.requireActivity(), permission.androidPermission)) {
                    showPermissionDialog(permission.getPermissionName(), fragment.requireActivity());
                }
            }
        }
    }

    public static boolean arePermissionsGranted(AppCompatActivity activity, PermissionsUtil... permissions) {
        boolean granted = true;
        for (PermissionsUtil permission : permissions) {
            // Short-circuits: after the first missing permission the rest are not checked. An
            // empty argument list returns true, and unlike the check methods no API-level test is
            // made.
            granted = granted && ContextCompat.checkSelfPermission(activity, permission.androidPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    public static PermissionsUtil getStoragePermission() {
        // Example: API 28 gives REQUEST_STORAGE_9 (write external storage), API 30 gives
        // REQUEST_STORAGE_12 (read external storage), and API 33 or later gives
        // REQUEST_IMAGE_STORAGE (read media images).
        if (Build.VERSION.SDK_INT <= 28) {
            return PermissionsUtil.REQUEST_STORAGE_9;
        } else if (Build.VERSION.SDK_INT < 33) {
            return PermissionsUtil.REQUEST_STORAGE_12;
        } else {
            return PermissionsUtil.REQUEST_IMAGE_STORAGE;
        }
    }

    public interface PermissionListener {
        void onPermissionGranted(PermissionsUtil permission);
    }
}

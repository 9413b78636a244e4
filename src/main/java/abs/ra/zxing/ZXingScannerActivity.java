package abs.ra.zxing;

import abs.ra.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * This displays the zxing barcode-scanner view.
 */
public class ZXingScannerActivity extends Activity {


    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;
    public static final String SCAN_RESULT = "SCAN_RESULT";


    // -----------------------------------------------------------------------------------------------------------------
    //  Activity Life Cycle Methods
    // -----------------------------------------------------------------------------------------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);
        initViewsAndData(savedInstanceState);
    }


    /**
     * Initializes the views and data of the activity
     *
     * @param savedInstanceState the saved instance state bundle (if any).
     */
    private void initViewsAndData(Bundle savedInstanceState) {
        barcodeScannerView = (this).findViewById(R.id.zxing_barcode_scanner);
        capture = new CaptureManager((this), barcodeScannerView);
        capture.initializeFromIntent((this).getIntent(), savedInstanceState);
        capture.decode();
        barcodeScannerView.getCameraSettings().setAutoTorchEnabled(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }


    //------------------------------------------------------------------------------------------------------------------
    //  Public Method
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Opens the ZXing Scanner Activity with the default request code.
     *
     * @param activity the activity from which this method was called
     */
    public static void openZXingScannerActivity(final Activity activity) {
        openZXingScannerActivity(activity, -1);
    }


    /**
     * Opens the ZXing Scanner Activity with a custom request code.
     * A request code of -1 keeps the default request code.
     *
     * @param activity    the activity from which this method was called
     * @param requestCode custom request code
     */
    public static void openZXingScannerActivity(final Activity activity, int requestCode) {
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setCaptureActivity(ZXingScannerActivity.class);
        if (requestCode != -1) {
            integrator.setRequestCode(requestCode);
        }
        integrator.setOrientationLocked(false);
        integrator.setPrompt("");
        integrator.setBeepEnabled(false);
        integrator.initiateScan();
    }
}

/*
 * Marks the current stop as undeliverable once the user has picked a reason code. The reason codes
 * come from the "undeliverableReason" category and fill a spinner, and the OK button stays
 * disabled until a reason is selected. On OK, when the CAPTUREGPSLOCATION setting equals 2,
 * location permission is checked and a location is captured first. The location, which may be
 * null, is then passed to UndeliverableLoadingTask. actionUndeliverable writes the records,
 * notifies the host activity and closes the dialog.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.invoice.InvoiceSettlementProcess;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.gps.LocationCapture;
import abs.ra.helpers.UndeliverableLoadingTask;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.PermissionsUtil;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

/**
 * Implements PermissionListener so that location permission results come back to
 * onPermissionGranted.
 */
public class UndeliverableStopDialog extends DialogFragment implements PermissionsUtil.PermissionListener {

	private Spinner spinnerUndeliverableReasonCode;
	private Activity routeActivity;
	
	/**
	 * Loaded from the app's current stop ID only when no stop is already set on this instance.
	 */
	private StopDTO currentStop;
	/**
	 * Stays null until the spinner reports a selection, and enableOkButton keeps OK disabled while
	 * it is null.
	 */
	private ReasonCodeDTO undeliverableReason;
	private Button btnOk;
	List<ReasonCodeDTO> orderingReasons;
	/**
	 * Starts at 0, so the first tap always passes the debounce check.
	 */
	private long lastClickTime;

    public interface UndeliverableStopDialogListener {
		void onOKUndeliverableStop();
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Kept so that actionUndeliverable and onPermissionGranted can use it later, so both need
		// onCreateDialog to have run first.
		routeActivity = getActivity();
		
		if (currentStop == null) {
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		}
				
		View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_undeliverablestop, null);

		// init must run before initListeners, because enableOkButton reads btnOk and
		// orderingReasons, which init assigns.
		init(dialogView);
		initListeners();
		
		AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext()).
				setView(dialogView).
				create();

		// Back and outside taps cannot dismiss the dialog; it closes only through Close or a
		// completed OK.
		dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public void init(View view) {
		btnOk = (Button) view.findViewById(R.id.btnOK);
		btnOk.setOnClickListener(view1 -> onOkPressed());

		Button btnCancel = (Button) view.findViewById(R.id.btnClose);
		btnCancel.setOnClickListener(view12 -> dismiss());

		spinnerUndeliverableReasonCode = (Spinner) view.findViewById(R.id.spUndelivReasonCode);		
		// If this list is empty, enableOkButton keeps OK disabled.
		orderingReasons = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllCategoryReasons("undeliverableReason");
		
		ArrayAdapter<ReasonCodeDTO> adapter = new ArrayAdapter<> (requireActivity(), android.R.layout.simple_spinner_dropdown_item, orderingReasons);
		spinnerUndeliverableReasonCode.setAdapter(adapter);
		
	}
    private void onOkPressed() {
        // ignore repeated taps within 3 seconds
        if(System.currentTimeMillis() - lastClickTime > 3000) {
            lastClickTime = System.currentTimeMillis();
            if(RouteAssistantApp.getIntegerConfigurationValue("CAPTUREGPSLOCATION") == 2) {
                PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
            }
            else {
               // Without GPS capture the task receives a null location.
               actionOK(null);
            }
        }
    }
    private void actionOK(Location location) {
        UndeliverableLoadingTask undeliverableLoadingTask = new UndeliverableLoadingTask(this);
        undeliverableLoadingTask.execute(location);
    }


	
	/**
	 * The host is notified and the dialog dismissed even when the write failed, because
	 * createUndeliverableTransaction logs exceptions rather than rethrowing them. The cast throws
	 * ClassCastException if the host activity does not implement UndeliverableStopDialogListener.
	 */
	public void actionUndeliverable(Location location) {
		createUndeliverableTransaction(location);
		((UndeliverableStopDialogListener) routeActivity).onOKUndeliverableStop();
		dismiss();
	}
		
	public void initListeners() {
		// On first creation undeliverableReason is still null, so this starts OK disabled.
		enableOkButton();
				
		spinnerUndeliverableReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				undeliverableReason = (ReasonCodeDTO) spinnerUndeliverableReasonCode.getItemAtPosition(position);
				enableOkButton();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void enableOkButton() {
		if ((orderingReasons != null && !orderingReasons.isEmpty()) && (undeliverableReason != null && !"".equals(undeliverableReason.getDescription()))) {
			btnOk.setEnabled(true);
			btnOk.setAlpha(1f);
		} else {
			btnOk.setEnabled(false);
			// 70 / 255 gives an alpha of about 0.27 for the disabled look.
			btnOk.setAlpha(70 / 255f);
		}
	}
	
	private void createUndeliverableTransaction(Location location) {
		try {
			// The stop, route and transaction writes commit together or roll back together, and
			// any exception is only logged.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getTransactionDBManager().deleteAllTransactionsForStopExceptServerOrigin(currentStop.getId());
				RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

				TransactionDTO undeliverableTransaction = getTransaction(currentRoute);

				// With a null location, String1 and String2 are left unset.
				if(location != null) {
					undeliverableTransaction.setString1(String.valueOf(location.getLatitude()));
					undeliverableTransaction.setString2(String.valueOf(location.getLongitude()));
				}

				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(undeliverableTransaction);

				// mark the stop as undeliverable
				currentStop.setStatus(2);
				// The route's counter rises by exactly one per call, with no check for a stop that
				// was already undeliverable.
				currentRoute.setUndeliverableStops(currentRoute.getUndeliverableStops() + 1);

				DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
				DatabaseHelper.getInstance().getRouteDbMgr().update(currentRoute);
				RouteAssistantApp.setPreviousStopID(currentStop.getId());

				InvoiceSettlementProcess.createSettleTransactionForLockedInvoices(currentStop);

				return null;
			});
		} catch (Exception e) {
            RaLog.e(TransactionDBManager.class.getName(),
                    "exception during create Stop Undeliverable Transaction", e);
		}
	}

	/**
	 * Builds an unsaved transaction. The stop and route are referenced by their original IDs,
	 * while the travel-minute lookup uses the route's local ID. The creation timestamp and
	 * longDate1 read the clock separately.
	 */
	private TransactionDTO getTransaction(RouteDTO currentRoute) {
		TransactionDTO undeliverableTransaction = new TransactionDTO();
		undeliverableTransaction.setType(202);
		undeliverableTransaction.setStatus(0);
		undeliverableTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		undeliverableTransaction.setStopID(currentStop.getOriginalID());
		undeliverableTransaction.setStopDto(currentStop);
		undeliverableTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		undeliverableTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		undeliverableTransaction.setRouteID(currentRoute.getOriginalRouteID());
		undeliverableTransaction.setRouteDto(currentRoute);
		undeliverableTransaction.setReasonCodeDTO(undeliverableReason);
		undeliverableTransaction.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
		undeliverableTransaction.setLong1(DatabaseHelper.getInstance().
				getTransactionDBManager().
				getTravelMinutes(currentRoute.getId(), ABSDateUtils.getLocalDateTime()));
		return undeliverableTransaction;
	}

    @Override
    public void onPermissionGranted(PermissionsUtil requestCode) {
        // Any other request code is ignored.
        if(requestCode == PermissionsUtil.REQUEST_LOCATION) {
            // LocationCapture hands the captured location to actionOK.
            new LocationCapture(routeActivity, this::actionOK);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the grant results to PermissionsUtil with this dialog as the listener.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_LOCATION);
    }
}

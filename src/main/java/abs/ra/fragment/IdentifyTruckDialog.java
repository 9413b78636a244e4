/*
 * Shows a dialog that cannot be cancelled and asks for the current route's truck code, either
 * typed or read by the camera scanner. It hands control back to the hosting activity once a code
 * is accepted. The OK button trims and uppercases the input and looks it up in the truck table. A
 * known code is accepted at once; an unknown one is rejected the first time, and entering the same
 * code again brings up a yes/no question that can accept it. Accepting records the route start for
 * the truck, clears safety check data when the truck differs from the route's stored one,
 * dismisses the dialog and notifies the activity.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.PermissionsUtil;
import abs.ra.zxing.ZXingScannerActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class IdentifyTruckDialog extends DialogFragment implements SimpleMessageDialog.SimpleMessageDialogListener, 
																   PermissionsUtil.PermissionListener,
																   QuestionYesNoDialogFromFragment.QuestionYesNoDialogFromFragmentListener  {

	/**
	 * The hosting activity must implement this; closeDialogAndReturnControl casts the activity to
	 * it, so any other host gets a ClassCastException there.
	 */
	public interface IdentifyTruckDialogListener {
		void onOKIdentifyTruck();
	}	
	
	/**
	 * Request code passed to the scanner activity when the camera permission is granted.
	 */
	public static final int TRUCK_SCAN_REQUEST_CODE = 555;
	private EditText txtTruckCode;
	private RouteDTO routeDTO;
	private Activity routeActivity;
	/**
	 * Last rejected non-empty code; pressing OK again with the same code swaps the plain error for
	 * the yes/no question.
	 */
	private String prevTruckCode;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		this.routeActivity = requireActivity();
		// Loaded on every dialog creation from the current route id; initComponents reads its
		// description, so it must be set before that call.
		this.routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_identify_truck, null);

		initComponents(dialogView);
		initListeners(dialogView);

		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
		builder.setView(dialogView);
		
		AlertDialog alertDialog = builder.create();
		// Back presses and outside taps do not close the dialog; the only dismiss call in this
		// class is in closeDialogAndReturnControl.
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}
	
	private void initComponents(final View dialogView) {
		TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
		txtTitle.setText(routeDTO.getRouteDescription());
		
		this.txtTruckCode = dialogView.findViewById(R.id.editTruckCode);
		// The field starts empty each time the dialog is built.
		txtTruckCode.setText(null);
	}
    
    private void initListeners(final View dialogView) {
		txtTruckCode.requestFocus();
		Button  bntSet = dialogView.findViewById(R.id.btnOK),
				btnCameraScan = dialogView.findViewById(R.id.btnCameraScan);
		bntSet.setOnClickListener(view -> btnOKOnClickListener());
		btnCameraScan.setOnClickListener(view -> {
			if(isCameraAvailable()) {
				// Clears any typed code before the permission check and scanner launch; on a
				// device without a camera the button does nothing.
				txtTruckCode.setText(null);
				PermissionsUtil.checkPermissionAndDoAction(this,  PermissionsUtil.REQUEST_CAMERA);
			}
		});
    }
    
    public EditText getTxtTruckCode() {
    	return txtTruckCode;
    }
    
    public boolean isCameraAvailable() {
        return (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
    }
    
    private void btnOKOnClickListener() {
    	// Normalised before validation and saving, e.g. " ab12 " becomes "AB12".
    	String truckCode = txtTruckCode.getText().toString().trim().toUpperCase();
    	if (validateTruckCode(truckCode)) {
    		closeDialogAndReturnControl(truckCode);
    	} else {
        	if (truckCode.isEmpty()) {
        		openConfirmationMessageSimple(getResources().getString(R.string.msgEmptyTruckCodePlsTry));
        	} else {
        		// Trace: OK with unknown "XY9" shows the invalid message, clears the field and
        		// remembers "XY9"; typing "XY9" again and pressing OK opens the yes/no question,
        		// while any other unknown code gets the plain message again.
        		if (prevTruckCode != null && prevTruckCode.equals(truckCode)) {
        			openConfirmationMessage();
        		} else {
        			openConfirmationMessageSimple(getResources().getString(R.string.msgInvalidTruckCodePlsTry));
        			this.txtTruckCode.setText("");
        		}
        		this.prevTruckCode = truckCode;
        	}
        }	

    }
    
    /**
     * Info dialog with this fragment as listener; its OK callback is empty, so the user simply
     * stays on the truck dialog.
     */
    private void openConfirmationMessageSimple(String message) {
		SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog(this);
		
		Bundle bundle = new Bundle();
		bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
		bundle.putString("PARAM_MESSAGE", message);		
		simpleMessageDialog.setArguments(bundle);

		simpleMessageDialog.show(requireActivity().getSupportFragmentManager(), 
    		     	   			 getResources().getString(R.string.titleInvalidTruck));
	}

	/**
	 * The answers come back through actionYesD, which accepts the code still in the field, and
	 * actionNoD, which clears it.
	 */
	private void openConfirmationMessage() {
    	Bundle bundle = new Bundle();
    	
    	QuestionYesNoDialogFromFragment questionYesNoDialogFromListDialog = new QuestionYesNoDialogFromFragment();
    	questionYesNoDialogFromListDialog.setParentDialogFragment(this);
    	questionYesNoDialogFromListDialog.setCancelable(false);
    	// Customize buttons text
        questionYesNoDialogFromListDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        questionYesNoDialogFromListDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        // Set text on dialog
    	bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
    	bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgInvalidTruckCodeWantToContinue));
		questionYesNoDialogFromListDialog.setArguments(bundle);

		questionYesNoDialogFromListDialog.show(requireActivity().getSupportFragmentManager(), 
	   						 				   getResources().getString(R.string.titleInvalidTruck));
    }
    
    private void saveRouteStartTransaction(String truckCode) {
    	// Skips the save when the route could not be loaded.
    	if (this.routeDTO == null) return;
    	DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdateRouteStartTransactionForTruck(routeDTO, truckCode);
    }
        
    /**
     * Removes the route's transactions of type 102L and all of its safety checks; only reached
     * when the accepted code differs from the route's stored truck code.
     */
    private void deleteSafetyCheckInformation() {
        //Delete any safety check information related to a previous truck
        DatabaseHelper.getInstance().getTransactionDBManager()
                .deleteTransactionForRouteIDAndTransactionType(routeDTO.getId(),
                                                               102L);
        //Permanently delete all SafetyCheck records
        DatabaseHelper.getInstance().getSafetyDbMgr().removeAllSafetyChecksForRoute(routeDTO.getId());
    }
    
    /**
     * Codes longer than 12 characters fail without a database lookup, e.g. a 13-character code;
     * shorter ones, including empty, go to the truck table check.
     */
    private boolean validateTruckCode(String truckCode) {
        if (truckCode.length() > 12) {
            return false;
        }// truck code has to exist in the entry table in DB
        if (!DatabaseHelper.getInstance().getTruckDBManager().truckCodeExists(truckCode)) {
        	return false;
    	}
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the camera request result to PermissionsUtil; onPermissionGranted is the callback
        // that opens the scanner.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this,  PermissionsUtil.REQUEST_CAMERA);
    }

    @Override
    public void onPermissionGranted(PermissionsUtil permission) {
    	ZXingScannerActivity.openZXingScannerActivity(getActivity(), TRUCK_SCAN_REQUEST_CODE);
    }

    /**
     * Called when the user confirms to continue with the unrecognised truck code
     */
	@Override
	public void actionYesD() {
		// Rereads the field with the same trim and uppercase as the OK button, so a code accepted
		// this way is saved in the same form.
		closeDialogAndReturnControl(txtTruckCode.getText().toString().trim().toUpperCase());
	}

	/**
	 * Called when the user declines to continue with the unrecognised truck code
	 */
	@Override
	public void actionNoD() {
        // Clears the field for a new entry; prevTruckCode keeps the rejected code.
        txtTruckCode.setText("");
	}

	/**
	 * This is an interface method
	 */
	@Override
	public void actionOkSimpleMessageDialog() {}

	/**
	 * Order matters: the listener cast comes first, then the route start is saved, then safety
	 * data may be deleted, and the activity is notified only after dismiss. Example: route truck
	 * "T1", accepted "t2" deletes safety data, accepted "t1" keeps it.
	 */
	private void closeDialogAndReturnControl(String truckCode) {
		//Save RouteStart code for this truck
		IdentifyTruckDialogListener listener = (IdentifyTruckDialogListener) routeActivity;
		saveRouteStartTransaction(truckCode);

		if (!truckCode.equalsIgnoreCase(this.routeDTO.getTruckCode())) {
			deleteSafetyCheckInformation();
		}

		this.dismiss();
		listener.onOKIdentifyTruck();
	}
}

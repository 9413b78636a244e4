/*
 * Lets the user edit the delivery instructions of the current stop and saves them as a transaction
 * of type 223. initData takes the route, stop and customer from app state, looks the customer up
 * by the stop if needed, and loads any existing type-223 transaction for the stop. initComponents
 * prefills the text from that transaction, or from the stop's own instructions, so initData must
 * run first. When the customer has a route-days value longer than one character, OK first asks
 * whether the change covers all days. The save then notifies the host activity and dismisses.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class UpdateRouteListInstructionsDialog extends DialogFragment{
	
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private CustomerDTO currentCustomer;
	/**
	 * Holds an existing transaction when one was found, so saving updates it instead of creating a
	 * second.
	 */
	private TransactionDTO transactionDTO;
	
	private EditText etEditInstructions;
	private Button btnOk;
	private Button btnCancel;
	
	public interface UpdateRouteListInstructionsListener {
		void onRouteListInstructionTransactionUpdate();
	}

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_edit_instructions, null);
	
		initData();
		
		initComponents(dialogView);
		
		initListeners();
		
		AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext()).
				setView(dialogView).
				create();

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	
	
	private void initData() {
		currentRoute = RouteAssistantApp.getCurrentRoute();
		currentStop = RouteAssistantApp.getCurrentStop();
		currentCustomer = RouteAssistantApp.getCurrentCustomer();
		
		// The database fallback runs only when there is a stop to take the customer ID from.
		if(currentCustomer == null && currentStop != null){
			currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(currentStop.getCustomerID());			
		}
		
		if(currentStop !=  null){
			// existing delivery instructions transaction for this stop
			transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getRoute().getId(), currentStop.getId(), 
					223);
		}
	}


	private void initListeners() {
		btnOk.setOnClickListener(view -> {
			// A routeDays value of "MW" (length 2) triggers the prompt, while "M" or null saves
			// directly as a single day.
			if(currentCustomer.getRouteDays() != null && currentCustomer.getRouteDays().length() > 1){
				showMultipleDaysDialog();
			}else{
				createOrUpdateTransaction(false);	
			}
		});
		
		btnCancel.setOnClickListener(view -> dismiss());
	}

	private void showMultipleDaysDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(requireActivity());
		builder.setMessage(requireActivity().getString(R.string.msgUpdateAllDeliveryInstructions));
		builder.setTitle(requireActivity().getString(R.string.titleWarning));
		
		// Yes and No both save, differing only in the flag. Because the prompt is cancelable,
		// backing out of it saves nothing and leaves the edit dialog open.
		builder.setPositiveButton(requireActivity().getString(R.string.msgYes),
				(DialogInterface.OnClickListener) (dialog, which) -> createOrUpdateTransaction(true));
		
		builder.setNegativeButton(
				requireActivity().getString(R.string.msgNo),
				(DialogInterface.OnClickListener) (dialog, which) -> createOrUpdateTransaction(false));
		
				
		builder.setCancelable(true);
		android.app.AlertDialog alert=builder.create();
		alert.show();
	}



	private void createOrUpdateTransaction(boolean isMultipleDays) {
		// When a transaction was loaded, its fields are overwritten in place, which keeps its
		// identity for createOrUpdate.
		if (transactionDTO == null) {
			transactionDTO = new TransactionDTO();				
		}
		
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionDTO.setStatus(0);
		transactionDTO.setType(223);
		transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		transactionDTO.setRouteDto(currentRoute);
		transactionDTO.setStopID(currentStop.getOriginalID());
		transactionDTO.setStopDto(currentStop);
		transactionDTO.setCustomerID(currentCustomer.getId());
		transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		// Records the all-days answer as "Y" or "N".
		transactionDTO.setString1(isMultipleDays ? "Y" : "N");
		
		// String5 carries the text, and initComponents reads it back to prefill on the next open.
		transactionDTO.setString5(etEditInstructions.getText().toString());
		
		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
		
		((UpdateRouteListInstructionsListener) requireActivity()).onRouteListInstructionTransactionUpdate();
		dismiss();
	}

	private void initComponents(View dialogView) {
		etEditInstructions = (EditText) dialogView.findViewById(R.id.etEditInstructions);
		// Text saved in the transaction takes precedence over the stop's original delivery
		// instructions.
		etEditInstructions.setText((transactionDTO != null) ? transactionDTO.getString5() : currentStop.getDeliveryInstructions());
		
		btnOk = (Button) dialogView.findViewById(R.id.btnOk);
		btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);				
	}

}

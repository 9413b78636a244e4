/*
 * Lets the user view and edit the remarks text for the current route, kept in string1 of a
 * transaction of the remarks type. onCreateDialog loads the first such transaction for the route
 * or prepares a new one linked to the current route, device and user, and initViewsAndData shows
 * its text. OK writes the edited text back and hands the transaction to the host activity through
 * RemarksDialogListener, while Close drops the edits. Both buttons hide the soft keyboard before
 * dismissing.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class RemarksDialog extends DialogFragment {
	TransactionDTO remarkTransaction;
	EditText remarks;
	RouteDTO routeDTO;
	Button btnOk;
	Button btnClose;
	Activity safetyChecksActivity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		safetyChecksActivity = requireActivity();

		// The route is always queried but only used below when no remarks transaction exists yet,
		// to link the new one.
		routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		remarkTransaction = new TransactionDTO();
		// 103: tipo de transaccion de remarks
		ArrayList<TransactionDTO> transactions = (ArrayList<TransactionDTO>) DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(RouteAssistantApp.getCurrentRouteID(), 103, -1);
		// When several remarks transactions exist for the route, only the first in the returned
		// list is edited.
		if (transactions != null && !transactions.isEmpty())
			remarkTransaction = transactions.get(0);
		else {
			remarkTransaction.setRouteDto(routeDTO);
			// The new transaction stores the route's original ID, not the current route ID used
			// for the lookup above.
			remarkTransaction.setRouteID(routeDTO.getOriginalRouteID());
			remarkTransaction.setType(103);
			remarkTransaction.setStatus(1);
			MobileDeviceDataDTO mobileDeviceDTO = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
			remarkTransaction.setMobileDeviceData(mobileDeviceDTO);
			remarkTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		}

		LayoutInflater inflater = requireActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_remarks, null);

		initViewsAndData(dialogView);

		// Crear dialog
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
		builder.setView(dialogView);

		AlertDialog dialog = builder.create();

		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}
	
	private void initViewsAndData(View dialogView) {
		remarks = dialogView.findViewById(R.id.editStartMileage);
		// Pre-fills the editor with existing remarks, or null for a new transaction; select-all on
		// focus lets typing replace them in one step.
		remarks.setText(remarkTransaction.getString1());
		remarks.setSelectAllOnFocus(true);

		btnOk = dialogView.findViewById(R.id.btnOK);
		btnOk.setOnClickListener((v) -> {
			String toReturn = remarks.getText().toString();
			// The transaction object changes only on OK, so Close leaves it untouched; this dialog
			// itself makes no database write.
			remarkTransaction.setString1(toReturn);
			((RemarksDialogListener) safetyChecksActivity).onOKRemarks(remarkTransaction);
			// The keyboard is hidden after the listener call, using the editor's window token so
			// the request targets this dialog's window.
			if (remarks != null)
				closeKeyboard(getActivity(), remarks.getWindowToken());
			dismiss();
		});

		btnClose = dialogView.findViewById(R.id.btnClose);
		btnClose.setOnClickListener((v) -> {
			if (remarks != null)
				closeKeyboard(getActivity(), remarks.getWindowToken());
			dismiss();
		});
	}
	
	/**
	 * Static so it can hide the keyboard for any window token; flags 0 hides it even if the user
	 * opened it explicitly.
	 */
	public static void closeKeyboard(Context c, IBinder windowToken) {
		InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(windowToken, 0);
	}
	
	/**
	 * Implemented by the host activity, which receives the updated transaction on OK; the cast in
	 * the OK handler throws ClassCastException otherwise.
	 */
	public interface RemarksDialogListener {
        void onOKRemarks(TransactionDTO remarkTransaction);
    }
}

/*
 * Shows a message comparing the max inventory with the circulating inventory, both passed as
 * arguments. It forwards the user's choice to the hosting activity, which must implement
 * MaxInvCheckDialogListener. Each of the three buttons calls its listener method and then
 * dismisses the dialog.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MaxInvCheckDialog extends DialogFragment {

	public static final String PARAM_MAX_INV = "PARAM_MAX_INV";
	public static final String PARAM_CIRC_INV = "PARAM_CIRC_INV";
	private String message;
	private Activity routeActivity;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		routeActivity = requireActivity();
		Bundle bundle = getArguments();
		if(bundle != null) {
			// Example: max 12 and circulating 10 give the max-inventory text, 12, the
			// different-than text, 10 and a final period; a missing key reads as 0.
			message = getResources().getString(R.string.messageMaxInv) + " " +
					bundle.getLong(MaxInvCheckDialog.PARAM_MAX_INV) + " " + getResources().getString(R.string.messageDifferentThan) +
					" " + bundle.getLong(MaxInvCheckDialog.PARAM_CIRC_INV) + ".";
		}

		View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_max_inv_check,null);
		initViewsAndData(view);

		AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
				.setView(view)
				.create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private void initViewsAndData(View root){

		TextView txtMessage = (TextView) root.findViewById(R.id.txtDialogMaxCircMessage);
		txtMessage.setText(this.message);

		Button btnReplaceMax = (Button) root.findViewById(R.id.btnReplaceMax);
		// The host activity is cast at click time, so a host that does not implement the listener
		// fails only when a button is pressed.
		btnReplaceMax.setOnClickListener(view -> {
			((MaxInvCheckDialogListener)routeActivity).onPressReplaceMax();
			dismiss();
		});

		Button btnReplaceCirc = (Button) root.findViewById(R.id.btnReplaceCirc);
		btnReplaceCirc.setOnClickListener(view -> {
			((MaxInvCheckDialogListener)routeActivity).onPressReplaceCirc();
			dismiss();
		});

		Button btnCancel = (Button) root.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(view -> {
			((MaxInvCheckDialogListener)routeActivity).onPressCancel();
			dismiss();
		});
	}

	public interface MaxInvCheckDialogListener{

		void onPressReplaceMax();
		void onPressReplaceCirc();
		void onPressCancel();
	}
}

/*
 * Lets the user scan or type a mat carry unit ID code and, once it is accepted, opens
 * LoadCleanReturnMatsActivity for that unit. A code submitted through the editor action, or ended
 * by a line break in the text watcher, goes to scanAction. There it is checked on a background
 * thread against the ID range for pack type 3 and the current route's units, then a timed status
 * message is shown on the UI thread. When the timer ends, a MESSAGE_OK result enables OK, while
 * any other result clears and re-enables the input. OK sends the unit stored during validation.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.activity.mattransport.LoadCleanReturnMatsActivity;
import abs.ra.customviews.AutoResizeTextView;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadCleanReturnMatsDialog extends DialogFragment {

	private AutoResizeTextView txtScanningStatus;
	private LinearLayout idCodeLayout;
    private ImageView keyboardImage;
    private EditText etIDCode;
    private Button btnOk, btnCancel;
    /**
     * True after the keyboard icon forced the keyboard open; hideKeyboard resets it, so the icon
     * toggles.
     */
    private boolean keyboardDisplayed;
	/**
	 * Written by validateIDCode on the worker thread, set to null for an unknown code; actionOK
	 * reads its id when OK is pressed.
	 */
	private MatCarryUnitDTO currentMatCarryUnitDTO;
    private Activity activity;
			
	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		this.activity = requireActivity();
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_load_clean_return_mats, null);		
	    
		initViews(dialogView);
	    initListeners();

	    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
		builder.setView(dialogView);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);

		return alertDialog;
	}
	
	private void initViews(View v) {
		idCodeLayout = v.findViewById(R.id.idCodeLayout);
        etIDCode = v.findViewById(R.id.etIDCode);
        keyboardImage = v.findViewById(R.id.keyboardImage);
	    txtScanningStatus = v.findViewById(R.id.txtScanningStatus);
	    this.btnOk = v.findViewById(R.id.btnQYes);//default reused yes button id of dialog 
	    this.btnCancel = v.findViewById(R.id.btnQNo);//default reused no button id of dialog
	}
	
	private void actionOK() {
		Intent returnIntent = new Intent(activity, LoadCleanReturnMatsActivity.class);
    	// The unit id travels under the "MCU" extra.
    	returnIntent.putExtra("MCU", currentMatCarryUnitDTO.getId());
	    // Started from the host activity with request code 3, so the result is delivered to that
	    // activity; the dialog closes right after.
	    activity.startActivityForResult(returnIntent, 3);
	    
	    dismiss();
	}
	
	public void initListeners() {
		btnOk.setOnClickListener(view -> actionOK());
		btnCancel.setOnClickListener(view -> dismiss());
		//On idCode change listener
        etIDCode.addTextChangedListener(new EditTextWatcher());
        //Action on Enter
        etIDCode.setOnEditorActionListener((v, actionId, event) -> {
            // Runs on a null event (soft keyboard action) or on key down, so a hardware Enter's
            // down/up pair triggers one scan; whitespace is stripped first, e.g. " AB 12 " becomes
            // "AB12".
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                scanAction(etIDCode.getText().toString().replaceAll("\\s", ""));
            }
            // Key events are consumed; soft keyboard actions return false and keep their default
            // handling.
            return event != null;
        });
        //Request focus
        etIDCode.requestFocus();
        //Show keyboard action
        keyboardImage.setOnClickListener(v -> {
            if (!keyboardDisplayed){
                Utils.showKeyboardForced(activity);
                keyboardDisplayed = true;
            }else {
                hideKeyboard();
            }
        });
	}
	
	private void scanAction(String idCode){
		// A new single-thread executor per scan; shutdown after submit lets the queued task finish
		// and then frees the thread.
		ExecutorService scanAction = Executors.newSingleThreadExecutor();
        scanAction.submit(() -> {

            // View changes must run on the UI thread; disabling the field blocks another entry
            // while the lookup runs.
            activity.runOnUiThread(() -> {
                hideKeyboard();
                //Disabled idCode edit text
                etIDCode.setEnabled(false);
            });
            //Validate idCode and get message
            ScanStatusMessage message = validateIDCode(idCode);
            //Show message on UI thread
            activity.runOnUiThread(() -> showScanMessage(message));
        });

        scanAction.shutdown();
	}
	
	/**
	 * Runs on the worker thread, so button changes are posted to the UI thread. Outcomes: outside
	 * the range gives INVALID_SCAN; in range but not on the current route gives UNKNOWN; status 1
	 * or 2 with usage 2 gives CONTAINER_SOIL; status 1 or 2 otherwise gives OK; any other status
	 * gives NOT_CARRY_UNIT.
	 */
	private ScanStatusMessage validateIDCode(String idCode){
        ScanStatusMessage result;
        // 3 is the mat carry unit pack type
        if (!DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 3)) {
            result = ScanStatusMessage.MESSAGE_MAT_CARRY_INVALID_SCAN;
            activity.runOnUiThread(() -> btnOk.setEnabled(false));
        } else {
        	MatCarryUnitDTO matCarryUnitDTO = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute(idCode);
        	// Stored even when null, replacing the unit from an earlier scan.
        	this.currentMatCarryUnitDTO = matCarryUnitDTO;
            if (matCarryUnitDTO == null) {
                result = ScanStatusMessage.MESSAGE_MAT_CARRY_UNKNOWN;
                activity.runOnUiThread(() -> btnOk.setEnabled(false));
            } else if (currentMatCarryUnitDTO.getStatus() == 1 || currentMatCarryUnitDTO.getStatus() == 2) {
            	
            	if (currentMatCarryUnitDTO.getUsage() == 2) {
            		result = ScanStatusMessage.MESSAGE_LOAD_CLEAN_RETURN_CONTAINER_SOIL;
            	} else {
            		// Drop off at the last delivery point and loading at the store
            		//or, Unloading at a delivery point while on delivery
            		result = ScanStatusMessage.MESSAGE_OK;
            	}
        	} else {
            	result = ScanStatusMessage.MESSAGE_LOAD_CLEAN_RETURN_CONTAINER_NOT_CARRY_UNIT;
            }
        }
        return result;
    }
	
	 /**
     * Set up valid message, change visibility for EditText and Button
     *
     * @param message message should be shown
     */
    private void showScanMessage(final ScanStatusMessage message){
         //Display status message
        txtScanningStatus.setVisibility(View.VISIBLE);
        txtScanningStatus.setText(message.getMessageResourceID());
        txtScanningStatus.setBackgroundResource(message.getMessageBackgroundID());
       
        // INVISIBLE keeps the input's space, so the dialog does not change size while the message
        // shows.
        idCodeLayout.setVisibility(View.INVISIBLE);//<- Invisible to occupy space
        // OK stays off for the whole message time, whatever the result.
        btnOk.setEnabled(false);

        // Only onFinish matters; e.g. a 3000 ms duration shows the message for about three
        // seconds, then the input comes back.
        new CountDownTimer(message.getDuration(), 1000) {
            public void onTick(long ms) {}
            public void onFinish() {
            	txtScanningStatus.setVisibility(View.GONE);
            	idCodeLayout.setVisibility(View.VISIBLE);
                //Reset widget if not valid label id
                if (message != ScanStatusMessage.MESSAGE_OK) {
                    etIDCode.setText("");
                    etIDCode.setEnabled(true);
                    etIDCode.requestFocus();
                    btnOk.setEnabled(false);
                } else {
                    btnOk.setEnabled(true);
                }
            }
        }.start();
    }

	/**
     * Hide keyboard from the screen
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Uses the icon's window token; the flag is reset even when no input manager is
            // available.
            inputMethodManager.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
        }
        keyboardDisplayed = false;
    }
    
    class EditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A scanner that ends its output with a line break triggers the scan here rather than
            // through the editor action.
            if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
                String id = etIDCode.getText().toString();
                // Drops the final character, then keeps only the first line, e.g. "AB12\r\n"
                // becomes "AB12\r" and then "AB12".
                id = id.substring(0, id.length() - 1); //Remove the last \n appended at the end

                // Detached around setText so rewriting the field does not call this method again.
                etIDCode.removeTextChangedListener(this);
                String[] splitString = id.split("[\r\n]");
                if (splitString.length > 0) {
                    id = splitString[0];
                }

                etIDCode.setText(id);
                etIDCode.addTextChangedListener(this);
                scanAction(etIDCode.getText().toString());
            }
        }
    }  
}

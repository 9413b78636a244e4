/*
 * Shows a non-cancelable dialog that asks a yes/no question and, unless hidden, lets the user pick
 * a reason code from those stored for the current transaction type. Callers set labels and flags
 * through the setters. The dialog then builds its view once in onCreateDialog. After that, only
 * enableOkButton changes button state, driven by spinner selections. Each button reports back
 * through QuestionReasonCodeDialogListener, which the host activity must implement, passing the
 * chosen reason code and whether to scan now.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class QuestionReasonCodeDialog extends DialogFragment {

	public static final String PARAM_TITLE = "PARAM_TITLE";
	public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
	private static final String STATE_SHOW_BTN_YES_SCAN_NOW = "STATE_SHOW_BTN_YES_SCAN_NOW";
	private static final String STATE_COMES_FROM_EXCH_OR_INCR = "STATE_COMES_FROM_EXCH_OR_INCR";

    private String title;
    private String message;

    private String btnNoMessage;
    private String btnYesScanNowMessage;
    private String btnYesScanLaterMessage;

    private Spinner spinnerReasonCode;
    private Button btnYesScanNow;
    private Button btnYesScanLater;

    /**
     * When false, the scan-now button is hidden and the scan-later button is relabelled as a plain
     * yes.
     */
    private boolean showBtnYesScanNow = true;
	/**
	 * When true, the spinner is hidden and both yes buttons are always enabled, so the listener
	 * may receive a null reasonCode unless setReasonCode supplied one.
	 */
	private boolean comesFromExchOrIncrActivity = false;
	
	private Activity currentActivity;
	/**
	 * Holds the latest spinner selection; it starts as whatever setReasonCode stored, or null.
	 */
	private ReasonCodeDTO reasonCode;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
    	// Stored for the click listeners, which cast it to QuestionReasonCodeDialogListener; a
    	// host activity that does not implement it makes any button click throw
    	// ClassCastException.
    	currentActivity = requireActivity();

        //Leer si se enviaron algun parametro
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString (PARAM_TITLE);
            message = args.getString(PARAM_MESSAGE);
        }
        // The two flags are restored so a recreated dialog keeps the same visible buttons and the
        // same enabling rule the caller configured.
        if (savedInstanceState != null) {
            showBtnYesScanNow = savedInstanceState.getBoolean(STATE_SHOW_BTN_YES_SCAN_NOW);
            comesFromExchOrIncrActivity = savedInstanceState.getBoolean(STATE_COMES_FROM_EXCH_OR_INCR);
        }

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_question_reasoncode, null);

		// Posteriormente nunca modifico ninguna vista, todo lo manejo desde el listener
		initViewsAndData (dialogView);

        // Crear dialog
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        // Back press and outside touches are blocked, so the dialog closes only through one of its
        // three buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_BTN_YES_SCAN_NOW, showBtnYesScanNow);
        outState.putBoolean(STATE_COMES_FROM_EXCH_OR_INCR, comesFromExchOrIncrActivity);
    }

    /**
     * Reason codes for the current transaction type; enableOkButton treats a null or empty list as
     * having no valid choice.
     */
    ArrayList<ReasonCodeDTO> orderingReasons;
    
    private void initViewsAndData(View dialogView) {
        TextView txtTitle = dialogView.findViewById(R.id.txtTitle);
        txtTitle.setText(title);

        btnYesScanNow = dialogView.findViewById(R.id.btnReasonCodeReturnNow);
        // Each label falls back to a string resource when its setter was not called, so setters
        // take effect only if called before the dialog is created.
        btnYesScanNow.setText(btnYesScanNowMessage == null ? getResources().getString(R.string.btnYesScanNowMessage) : btnYesScanNowMessage);

        btnYesScanLater = dialogView.findViewById(R.id.btnReasonCodeReturnLater);
        btnYesScanLater.setText(btnYesScanLaterMessage == null ? getResources().getString(R.string.btnYesScanLaterMessage) : btnYesScanLaterMessage);

        Button btnClose = dialogView.findViewById(R.id.btnReasonCodeClose);
        spinnerReasonCode = dialogView.findViewById(R.id.spinnerReasonCode);

        btnClose.setText(btnNoMessage == null ? getResources().getString(R.string.msgNo) : btnNoMessage);

        TextView txtQuestion = dialogView.findViewById(R.id.txtQuestion);
        txtQuestion.setText(message);

        if(!showBtnYesScanNow) {
            //Ocultar el boton de Yes, ScanNow
            btnYesScanNow.setVisibility(View.GONE);
            // This replaces any custom scan-later label, since the remaining button now stands for
            // the only yes answer.
            btnYesScanLater.setText(getResources().getString(R.string.msgYes));
        }

        // Scan-now passes true and scan-later passes false as the second argument; both hand over
        // the current reasonCode and then dismiss.
        this.btnYesScanNow.setOnClickListener((v) -> {
            ((QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode,true);
            dismiss();
        });

        this.btnYesScanLater.setOnClickListener((v) -> {
            ((QuestionReasonCodeDialogListener) currentActivity).onOkReasonCodeDialog(reasonCode,false);
            dismiss();
        });

        // Close reports a refusal without any reason code.
        btnClose.setOnClickListener((v) -> {
            ((QuestionReasonCodeDialogListener) currentActivity).onNoReasonCodeDialog();
            dismiss();
        });

		// Loaded after the buttons exist because enableOkButton, called next, enables or disables
		// them based on this list and the current reasonCode.
		orderingReasons = (ArrayList<ReasonCodeDTO>)DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

		//Estado inicial de los botones
        enableOkButton();

        spinnerReasonCode.setVisibility(!comesFromExchOrIncrActivity ? View.VISIBLE : View.GONE );

		if (orderingReasons !=null && !orderingReasons.isEmpty()) {
			ArrayAdapter<ReasonCodeDTO> reasonCodeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, orderingReasons);
			spinnerReasonCode.setAdapter(reasonCodeAdapter);
			
			//Si solo hay un Reason Code para el tipo de transaccion, se selecciona directamente
			if (orderingReasons != null && orderingReasons.size() == 1){
				// With exactly one reason, getCount()-1 is 0, which selects that single item.
				spinnerReasonCode.setSelection(reasonCodeAdapter.getCount()-1);
				enableOkButton();
			}
	
			// The listener is attached after any programmatic selection. Each selection it
			// delivers stores the item in reasonCode and re-evaluates the yes buttons.
			spinnerReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long idItem) {
					reasonCode = (ReasonCodeDTO) spinnerReasonCode.getItemAtPosition(position);
					enableOkButton();
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		} else {
				//Adapter con lista vacia cuando no existen Reason Codes definidos / dados de alta
				//para un tipo de transaccion
			ArrayAdapter<String> reasonCodeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
			// No selection listener is set on this placeholder. Because orderingReasons is null or
			// empty, enableOkButton keeps both yes buttons disabled unless
			// comesFromExchOrIncrActivity is true, leaving Close as the only answer.
			reasonCodeAdapter.add(getResources().getString(R.string.txtNoReasonDefined));
			spinnerReasonCode.setAdapter(reasonCodeAdapter);
		    spinnerReasonCode.setSelection(0);
		}
    }
    
    /**
     * enable button ok if reason code exists
     */
    private void enableOkButton(){
    	boolean enable = false;
		//Si viene de Exchange/Increment siempre se habilita
		if (!comesFromExchOrIncrActivity) {
    		// A reason code whose description is "" disables the buttons, while a null description
    		// passes this check because "".equals(null) is false.
    		if (orderingReasons != null && !orderingReasons.isEmpty() && reasonCode != null && !"".equals(reasonCode.getDescription())){
	            enable = true;
	    	}
		}else
			enable = true;

		btnYesScanNow.setEnabled(enable);
        btnYesScanLater.setEnabled(enable);
    }
    
    /**
     * Implemented by the host activity; the ok callback carries the selected reason code, which
     * can be null when the spinner is hidden, and the scan-now choice.
     */
    public interface QuestionReasonCodeDialogListener {
        void onOkReasonCodeDialog(ReasonCodeDTO reasonCode,boolean scanNow);
        void onNoReasonCodeDialog();
    }

    public ReasonCodeDTO getReasonCode() {
    	return reasonCode;
    }
    
    /**
     * Presets the reason code used before any spinner selection, for example when the spinner is
     * hidden.
     */
    public void setReasonCode(ReasonCodeDTO reasonCode) {
    	this.reasonCode=reasonCode;
    }

    public void setBtnNoMessage(String btnNoMessage) {
        this.btnNoMessage = btnNoMessage;
    }

    public void setBtnYesScanNowMessage(String btnYesScanNowMessage) {
        this.btnYesScanNowMessage = btnYesScanNowMessage;
    }

    public void setBtnYesScanLaterMessage(String btnYesScanLaterMessage) {
        this.btnYesScanLaterMessage = btnYesScanLaterMessage;
    }

    public void setShowBtnYesScanNow(boolean showBtnYesScanNow) {
        this.showBtnYesScanNow = showBtnYesScanNow;
    }

	public void setComesFromExchOrIncrActivity (boolean comesFromExchangeIncrActivity){
		this.comesFromExchOrIncrActivity = comesFromExchangeIncrActivity;
	}
}

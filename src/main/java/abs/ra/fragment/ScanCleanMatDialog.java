package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.customviews.AutoResizeTextView;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.MatCarryUnitContentDTO;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MatIDDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * The Class ScanCleanMatDialog.
 */
public class ScanCleanMatDialog extends DialogFragment {

  /** The Constant PARAM_TITLE. */
  public static final String PARAM_TITLE = "PARAM_TITLE";

  /** The keys under which the mat and the delivery pick up are kept while the dialog is recreated. */
  private static final String STATE_MAT_ID = "STATE_MAT_ID";
  private static final String STATE_DELIVERY_PICK_UP = "STATE_DELIVERY_PICK_UP";

  /** The activity. */
  private Activity activity;

  /** The title. */
  private String title;

  /** The btn ok. */
  private Button btnOk;

  /** The btn clean scan later. */
  private Button btnCleanScanLater;

  /** The id code layout. */
  private LinearLayout idCodeLayout;

  /** The et id code. */
  private EditText etIDCode;

  /** The keyboard image. */
  private ImageView keyboardImage;

  /** The keyboard displayed. */
  private boolean keyboardDisplayed;

  /** The txt scanning status. */
  private AutoResizeTextView txtScanningStatus;

  /** The current mat id dto. */
  private MatIDDTO currentMatIDDTO;

  /** The mat carryunit dto. */
  private MatCarryUnitDTO currentMatCarryUnitDTO;

  /** The current delivery pick up DTO. */
  private DeliveryPickUpDTO currentDeliveryPickUpDTO;

  /*
   * (non-Javadoc)
   * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    activity = requireActivity();
    final Bundle bundle = getArguments();
    // Get title
    if (bundle != null) {
      title = bundle.getString(PARAM_TITLE);
    }
    if (savedInstanceState != null) {
      currentMatIDDTO = (MatIDDTO) savedInstanceState.getSerializable(STATE_MAT_ID);
      currentDeliveryPickUpDTO = (DeliveryPickUpDTO) savedInstanceState.getSerializable(STATE_DELIVERY_PICK_UP);
    }
    View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_scan_clean_mat, null);
    initViewsAndData(view);
    initListeners();
    AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext()).setView(view).create();
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /*
   * (non-Javadoc)
   * @see androidx.fragment.app.DialogFragment#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(STATE_MAT_ID, currentMatIDDTO);
    outState.putSerializable(STATE_DELIVERY_PICK_UP, currentDeliveryPickUpDTO);
  }

  /**
   * Inits components and data set to components.
   * 
   * @param view the view
   */
  private void initViewsAndData(View view) {
    TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
    txtTitle.setText(title);
    idCodeLayout = (LinearLayout) view.findViewById(R.id.idCodeLayout);
    etIDCode = (EditText) view.findViewById(R.id.etIDCode);
    keyboardImage = (ImageView) view.findViewById(R.id.keyboardImage);
    txtScanningStatus = (AutoResizeTextView) view.findViewById(R.id.txtScanningStatus);
    btnOk = (Button) view.findViewById(R.id.btnQYes);
    btnOk.setOnClickListener(v -> undoAction());
    btnCleanScanLater = (Button) view.findViewById(R.id.btnCleanScanLater);
    btnCleanScanLater.setOnClickListener(v -> undoAction());
    Button btnClose = (Button) view.findViewById(R.id.btnQNo);
    btnClose.setOnClickListener(v -> dismiss());
  }

  /**
   * Undo action.
   */
  private void undoAction() {
    processUndoDeliveryScan();
    if (activity instanceof DeliveryProductActivity) {
      ((DeliveryProductActivity) activity).refreshData();
    }
    dismiss();
  }

  /**
   * Sets the current mat id DTO.
   * 
   * @param currentMatIDDTO the new current mat id DTO
   */
  public void setCurrentMatIDDTO(MatIDDTO currentMatIDDTO) {
    this.currentMatIDDTO = currentMatIDDTO;
  }

  /**
   * Sets the current delivery pick up DTO.
   * 
   * @param currentDeliveryPickUpDTO the new current delivery pick up DTO
   */
  public void setCurrentDeliveryPickUpDTO(DeliveryPickUpDTO currentDeliveryPickUpDTO) {
    this.currentDeliveryPickUpDTO = currentDeliveryPickUpDTO;
  }

  /**
   * Process undo delivery scan.
   */
  private void processUndoDeliveryScan() {
    // MatCarryUnitContentRecord
    if (currentMatCarryUnitDTO != null) {
      // MatCarryUnitID is read from the currently scanned mat carryunit
      // record so
      // ensure to create a mat
      if (currentMatCarryUnitDTO.getUsage() == 1) {
        currentMatIDDTO.setStatus(0);
      } else {
        currentMatIDDTO.setStatus(2);
      }
      DatabaseHelper.getInstance().getMatIDDBManager().update(currentMatIDDTO);
      createMatCarryUnitContentRecord(0);
    } else {
      currentMatIDDTO.setStatus(0);
      DatabaseHelper.getInstance().getMatIDDBManager().update(currentMatIDDTO);
      createMatCarryUnitContentRecord(1);
    }

    // CurrentDeliveryPickUpID
    TransactionDTO delOrPickUpTransaction;
    delOrPickUpTransaction =
      DatabaseHelper.getInstance().getTransactionDBManager()
                    .getDelOrPickUpTransactionByDeliveryPickUpID(currentDeliveryPickUpDTO.getId());
    delOrPickUpTransaction.setLong4(delOrPickUpTransaction.getLong4() != null
                                                                              ? delOrPickUpTransaction.getLong4() - 1L
                                                                              : 0L);
    if (delOrPickUpTransaction.getLong4() == 0 && delOrPickUpTransaction.getLong5() == 0) {
      // Delete transaction
      DatabaseHelper.getInstance().getTransactionDBManager()
                    .deleteById(delOrPickUpTransaction.getId());
    } else {
      DatabaseHelper.getInstance().getTransactionDBManager().update(delOrPickUpTransaction);
    }
    // ERMatIDTran - all trans related in case of clean mats
    DatabaseHelper.getInstance()
                  .getTransactionDBManager()
                  .removeMatTransactionByTypeAndDeliveryPickUpID(423,
                                                                 currentDeliveryPickUpDTO.getId(),
                                                                 currentMatIDDTO.getId());
  }

  /**
   * Creates the MatCarryUnitContent record.
   */
  private void createMatCarryUnitContentRecord(int newMatIdStatus) {
    MatCarryUnitContentDTO matCarryUnitContentDTO = new MatCarryUnitContentDTO();
    matCarryUnitContentDTO.setMatCarryUnitDTO(currentMatCarryUnitDTO);
    matCarryUnitContentDTO.setMatIDDTO(currentMatIDDTO);
    matCarryUnitContentDTO.setIdCode(currentMatIDDTO.getIdCode());
    if (currentMatIDDTO.getRelatedCustomerDTO() != null) {
      matCarryUnitContentDTO.setStopDTO(RouteAssistantApp.getCurrentStop());
    } else {
      matCarryUnitContentDTO.setStopDTO(null);
    }
    matCarryUnitContentDTO.setStatus(newMatIdStatus);
    DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().create(matCarryUnitContentDTO);
  }

  /**
   * Inits listeners.
   */
  public void initListeners() {
    etIDCode.addTextChangedListener(new EditTextWatcher());
    etIDCode.setOnEditorActionListener((v, actionId, event) -> {
      if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
        scanAction(etIDCode.getText().toString().replaceAll("\\s", ""));
      }
      return event != null;
    });
    etIDCode.requestFocus();
    keyboardImage.setOnClickListener(v -> {
      if (!keyboardDisplayed) {
        Utils.showKeyboardForced(activity);
        keyboardDisplayed = true;
      } else {
        hideKeyboard();
      }
    });
  }

  /**
   * Scan actions.
   * 
   * @param idCode the id code
   */
  private void scanAction(final String idCode) {
    Thread scanProcessingThread = new Thread() {

      @Override
      public void run() {
        activity.runOnUiThread(() -> {
          hideKeyboard();
          etIDCode.setEnabled(false);
        });
        final ScanStatusMessage message = validateIDCode(idCode);
        activity.runOnUiThread(() -> showScanMessage(message));
      }
    };
    scanProcessingThread.start();
  }

  /**
   * Validate id code.
   * 
   * @param idCode the id code
   * @return the scan status message
   */
  private ScanStatusMessage validateIDCode(String idCode) {
    if (!(DatabaseHelper.getInstance().getUniqueIdConfigDBManager()
                        .isPrimayIDInRangeForPackType(idCode, 3))) {
      activity.runOnUiThread(() -> btnOk.setEnabled(false));
      return ScanStatusMessage.MESSAGE_MAT_CARRY_INVALID_SCAN;
    }
    currentMatCarryUnitDTO =
      DatabaseHelper.getInstance().getMatCarryUnitDBManager()
                    .getMatCarryUnitByIDCodeForCurrentRoute(idCode);
    if (currentMatCarryUnitDTO == null) {
      activity.runOnUiThread(() -> btnOk.setEnabled(false));
      return ScanStatusMessage.MESSAGE_MAT_CARRY_UNKNOWN;
    }
    return ScanStatusMessage.MESSAGE_OK;
  }

  /**
   * Shows message on txtScaningStat.
   * 
   * @param message the message
   */
  private void showScanMessage(final ScanStatusMessage message) {
    txtScanningStatus.setVisibility(View.VISIBLE);
    txtScanningStatus.setText(message.getMessageResourceID());
    txtScanningStatus.setBackgroundResource(message.getMessageBackgroundID());
    idCodeLayout.setVisibility(View.INVISIBLE);
    btnOk.setEnabled(false);
    btnCleanScanLater.setEnabled(false);
    new CountDownTimer(message.getDuration(), 1000) {

      @Override
      public void onTick(long millisUntilFinished) {
      }

      @Override
      public void onFinish() {
        txtScanningStatus.setVisibility(View.GONE);
        idCodeLayout.setVisibility(View.VISIBLE);
        if (message != ScanStatusMessage.MESSAGE_OK) {
          etIDCode.setText("");
          etIDCode.setEnabled(true);
          etIDCode.requestFocus();
          btnOk.setEnabled(false);
          btnCleanScanLater.setEnabled(true);
        } else {
          // enable the ok button
          btnOk.setEnabled(true);
          btnCleanScanLater.setEnabled(false);
        }
      }
    }.start();
  }

  /**
   * Hide keyboard.
   */
  private void hideKeyboard() {
    InputMethodManager imm =
      ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
    if (imm != null) {
      imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
    }
    keyboardDisplayed = false;
  }

  /**
   * Watches the id code field for a line feed sent by the scanner and then starts the scan.
   */
  class EditTextWatcher implements TextWatcher {

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /*
     * (non-Javadoc)
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable s) {
      if (etIDCode.getText().toString().contains("\n")
          || etIDCode.getText().toString().contains("\r\n")) {
        String newIDCode = etIDCode.getText().toString();
        // removing the last return feed in the etIDCode text
        newIDCode = newIDCode.substring(0, newIDCode.length() - 1);
        etIDCode.removeTextChangedListener(this);
        // if the string contains 'ctrl+line feed', we remove the additional data from the string
        String[] newIDCodeArray = newIDCode.split("[\r\n]+");
        if (newIDCodeArray.length > 0) {
          // assigning only the first part after the split to the variable
          newIDCode = newIDCodeArray[0];
        }
        etIDCode.setText(newIDCode);
        etIDCode.addTextChangedListener(this);
        scanAction(etIDCode.getText().toString());
      }
    }
  }
}

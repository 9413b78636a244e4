package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ScanItemActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class ReplacementDialog.
 */
public class ReplacementDialog extends DialogFragment {

  /** The TAG. */
  private static final String TAG = ReplacementDialog.class.getName();

  /** The keys under which the scanned garment and the reason code are kept while the dialog is recreated. */
  private static final String STATE_SCANNED_GARMENT = "STATE_SCANNED_GARMENT";
  private static final String STATE_REASON_CODE = "STATE_REASON_CODE";

  /** The btn cancel. */
  private Button btnCancel;

  /** The btn OK. */
  private Button btnOK;

  /** The et remark. */
  private EditText etRemark;

  /** The spinner grade. */
  private Spinner spinnerGrade;

  /** The txt grade. */
  private TextView txtGrade;

  /** The txt overrule grade. */
  private TextView txtOverruleGrade;

  /** The txt wearer and product. */
  private TextView txtWearerAndProduct;

  /** The default grade. */
  private GradeDTO defaultGrade;

  /** The current customer. */
  private CustomerDTO currentCustomer;

  /** The current scanned garment. */
  private GarmentIDDTO currentScannedGarment;

  /** The selected reason code. */
  private ReasonCodeDTO selectedReasonCode;

  /** The wearer inventory. */
  private WearerInventoryDTO wearerInventory;

/** The wearer function. */
  private WearerFunctionDTO wearerFunction;

  /** The RA replacement autoreturn. */
  private int raReplacementAutoreturn;

  /** The layout view emblem template. */
  private LinearLayout layoutViewEmblemTemplate;

  /** The txt emblem template. */
  private TextView txtEmblemTemplate;

  /** The txt emblem template description. */
  private TextView txtEmblemTemplateDescription;

  /** The Constant REQUEST_EMBLEM_TEMPLATE. */
  public static final int REQUEST_EMBLEM_TEMPLATE = 1;

  /** The Constant RESULT_EMBLEM_TEMPLATE. */
  public static final int RESULT_EMBLEM_TEMPLATE = 2;

  /** The current activity. */
  private Activity currentActivity;

  /** The current transaction type. */
  private int currentTransactionType;

  /** The txt emblem template warning. */
  private TextView txtEmblemTemplateWarning;

  /*
   * (non-Javadoc)
   * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    currentActivity = requireActivity();
    currentTransactionType = RouteAssistantApp.getCurrentTransactionType();
    if (savedInstanceState != null) {
      currentScannedGarment = (GarmentIDDTO) savedInstanceState.getSerializable(STATE_SCANNED_GARMENT);
      selectedReasonCode = (ReasonCodeDTO) savedInstanceState.getSerializable(STATE_REASON_CODE);
    }
    // Use the Builder class for convenient dialog construction
    View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_replacement, null);
    initComponents(view);
    initListeners();
    populateWithData();
    loadSettings();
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
    outState.putSerializable(STATE_SCANNED_GARMENT, currentScannedGarment);
    outState.putSerializable(STATE_REASON_CODE, selectedReasonCode);
  }

  /**
   * Inits the components.
   * 
   * @param view the view
   */
  private void initComponents(View view) {
    String dialogTitle;
    if (RouteAssistantApp.getCurrentTransactionType() == 806) {
      dialogTitle = getResources().getString(R.string.titleAbuseRemark);
    } else {
      dialogTitle = getResources().getString(R.string.titleReplacementRemark);
    }
    TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
    txtTitle.setText(dialogTitle);
    txtWearerAndProduct = (TextView) view.findViewById(R.id.txtWearerAndProduct);
    etRemark = (EditText) view.findViewById(R.id.etRemark);
    txtGrade = (TextView) view.findViewById(R.id.txtGrade);
    txtOverruleGrade = (TextView) view.findViewById(R.id.txtOverruleGrade);
    spinnerGrade = (Spinner) view.findViewById(R.id.spinnerGrade);
    txtEmblemTemplate = (TextView) view.findViewById(R.id.txtEmblemTemplate);
    txtEmblemTemplateDescription =
      (TextView) view.findViewById(R.id.txtEmblemTemplateDescription);
    btnOK = (Button) view.findViewById(R.id.btnOK);
    btnCancel = (Button) view.findViewById(R.id.btnCancel);
    layoutViewEmblemTemplate = (LinearLayout) view.findViewById(R.id.layoutEmblemTemplate);
    txtEmblemTemplateWarning = (TextView) view.findViewById(R.id.txtEmblemTemplateWarning);
    initData();
  }

  /**
   * Inits the data.
   */
  public void initData() {
    currentCustomer =
      DatabaseHelper.getInstance().getCustomerDBManager()
                    .queryForId(RouteAssistantApp.getCurrentCustomerID());
    try {
      wearerInventory =
        DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                      .queryForEq("wearerInventoryID", currentScannedGarment.getWearerInventoryID())
                      .get(0);
    } catch (SQLException e) {
      RaLog.e(TAG, e.getMessage(), e);
    }
    wearerFunction =
      DatabaseHelper.getInstance().getWearerFunctionDBMgr()
                    .queryForId(wearerInventory.getWearerDTO().getFunctionID());
    defaultGrade = getDefaultGrade();
    List<EmblemTemplateDTO> emblemTemplates =
      DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                    .getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
    txtWearerAndProduct.setText(wearerInventory.getWearerDTO().getFullName() + " "
                                + wearerInventory.getProductDTO().getProductDescription());
    // When there's no grade(s) defined for the current Customer, Department, Function and
    // Pack type AND no default grade present in the Global Code settings then we need to show the
    // text "None" in the "Grade:" label
    txtGrade.setText((defaultGrade != null ? getDefaultGradeText()
                                           : currentActivity.getString(R.string.txtNone)));
    if (Utils.isABSSoluteVersionGreaterThan(90403)) {
      if (!emblemTemplates.isEmpty()) {
        layoutViewEmblemTemplate.setVisibility(View.VISIBLE);
        txtEmblemTemplate.setVisibility(View.VISIBLE);
        txtEmblemTemplateDescription.setVisibility(View.VISIBLE);
        EmblemTemplateDTO emblemTemplate =
          DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                        .getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(),
                                                                              wearerInventory.getId());
        if (null != emblemTemplate) {
          txtEmblemTemplateDescription.setText(emblemTemplate.getTemplateDescription());
        } else if (null != wearerInventory.getEmblemTemplateDTO()) {
          txtEmblemTemplateDescription.setText(wearerInventory.getEmblemTemplateDTO()
                                                              .getTemplateDescription());
        }
        TransactionDTO transactionDTO =
          DatabaseHelper.getInstance().getTransactionDBManager()
                        .getTransactionForWearerInventoryByType(wearerInventory, 314);
        if (transactionDTO != null && transactionDTO.getLong1() != null
            && transactionDTO.getLong2() != null
            && !transactionDTO.getLong1().equals(transactionDTO.getLong2())) {
          txtEmblemTemplateWarning.setVisibility(View.VISIBLE);
          txtEmblemTemplateWarning.setTextColor(Utils.getColor(R.color.textColorRed));
        }
      }
    }
  }

  /**
   * Gets the default grade text.
   *
   * @return the default grade text
   */
  private String getDefaultGradeText() {
    return defaultGrade.getGradeCode() != null
                                               ? defaultGrade.getGradeCode()
                                                 + getDefaultGradeDescription()
                                               : getResources().getString(R.string.txtNone);
  }

  /**
   * Gets the default grade description.
   *
   * @return the default grade description
   */
  private String getDefaultGradeDescription() {
    String defaultGradeDescription = "";
    if (defaultGrade.getGradeDescription() != null) {
      defaultGradeDescription = "-" + defaultGrade.getGradeDescription();
    }
    return defaultGradeDescription;
  }

  /**
   * Inits the listeners.
   */
  private void initListeners() {
    btnOK.setOnClickListener(v -> createScanTransactionAndProcessReturnItem());

    btnCancel.setOnClickListener(v -> dismiss());
  }

  /**
   * Populate with data.
   */
  private void populateWithData() {
    // populate the grades spinner
    List<GradeDTO> grades = new ArrayList<GradeDTO>();
    if (defaultGrade != null) {
      grades.add(defaultGrade);
    } else if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
      grades.add(new GradeDTO());
    }
    if (!RouteAssistantApp.hasModule("AUSCUSTOM")) {
      grades.add(new GradeDTO());
      grades.addAll(DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority());
      grades.remove(defaultGrade);
    }
    ArrayAdapter<GradeDTO> adapter =
      new ArrayAdapter<GradeDTO>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                                 grades);
    spinnerGrade.setAdapter(adapter);
  }

  /**
   * Gets the default grade.
   * 
   * @return the default grade
   */
  public GradeDTO getDefaultGrade() {
    GradeDTO defaultGrade = null;
    if (wearerInventory.getSpecialGrade() != null) {
      defaultGrade = wearerInventory.getSpecialGrade();
    } else {
      defaultGrade =
        DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer,
                                                                               selectedReasonCode,
                                                                               wearerFunction,
                                                                               wearerInventory);
    }
    return defaultGrade;
  }

  /**
   * Sets the selected reason code.
   * 
   * @param selectedReasonCode the new selected reason code
   */
  public void setSelectedReasonCode(ReasonCodeDTO selectedReasonCode) {
    this.selectedReasonCode = selectedReasonCode;
  }

  /**
   * Load settings.
   */
  private void loadSettings() {
    if (RouteAssistantApp.getConfigurationObject("RAREPLACEMENTAUTORETURN") != null) {
      raReplacementAutoreturn =
        Integer.valueOf(RouteAssistantApp.getConfigurationObject("RAREPLACEMENTAUTORETURN")
                                         .getPropertyValue());
    }
    if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
      txtOverruleGrade.setVisibility(View.GONE);
      spinnerGrade.setVisibility(View.GONE);
    }
  }

  /**
   * Sets the current scanned garment.
   * 
   * @param garment the new current scanned garment
   */
  public void setCurrentScannedGarment(GarmentIDDTO garment) {
    this.currentScannedGarment = garment;
  }

  /**
   * Creates the scan transaction and process return item.
   */
  private void createScanTransactionAndProcessReturnItem() {
    ((ScanItemActivity) getActivity()).createScanTransaction(((ScanItemActivity) getActivity()).getScannedID(),
                                                             ((GradeDTO) spinnerGrade.getSelectedItem()).getId(),
                                                             String.valueOf(etRemark.getText()));
    if (raReplacementAutoreturn == 1 && !isMBYO()) {
      ((ScanItemActivity) getActivity()).processReturnItem();
    }
    dismiss();
  }

  /*
   * (non-Javadoc)
   * @see
   * androidx.fragment.app.Fragment#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_EMBLEM_TEMPLATE) {
      EmblemTemplateDTO emblemTemplate =
        DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                      .getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(),
                                                                            wearerInventory.getId());
      if (null != emblemTemplate) {
        txtEmblemTemplateDescription.setText(emblemTemplate.getTemplateDescription());
      }
      RouteAssistantApp.setCurrentTransactionType(currentTransactionType);
    }
  }

  /**
   * This method allows to determine if product is MBYO.
   * 
   * @return true, if is merchandise buy out product
   */
  protected boolean isMBYO() {
    return RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE")
           && DatabaseHelper.getInstance().getCustProdDBMgr()
                            .isCustomerProductMBYO(currentCustomer.getId(),
                                                   wearerInventory.getProductDTO().getId());
  }

}

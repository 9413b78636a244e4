/*
 * Abstract screen that loads one contract customer product with its consumption point products,
 * shows its billing, logistic and insurance values for editing, and stores edits as transactions.
 * onCreate binds views, reads data from DatabaseHelper and RouteAssistantApp, and wires listeners
 * before calling the subclass refreshData. onResume reloads the pending transaction, default
 * frequency and contract limit, then rebuilds the list and the struck-through original-value
 * labels before calling updateFields. Text watchers keep derived cost fields and original-value
 * labels in step with the input. Saving writes an edit transaction and the updated customer
 * product in one database transaction, and quitting writes billing and delivery quit transactions
 * the same way.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredActivity;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.fragment.QuestionReasonCodeContractDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.DividerItemDecoration;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the details of a contract customer product. Subclasses decide which fields are shown
 * depending on the billing method of the product.
 */
public abstract class ContractProductDetailsActivity extends AppCompatActivity
        implements QuestionReasonCodeContractDialog.QuestionReasonCodeDialogListener,
        QuestionYesNoDialog.QuestionYesNoDialogListener {

    protected LinearLayout layoutBillingMethod;
    protected LinearLayout layoutRental;
    protected LinearLayout layoutCirculatingInv;
    protected LinearLayout layoutRentalCost;
    protected LinearLayout layoutWash;
    protected LinearLayout layoutReplacement;
    protected LinearLayout layoutSrc;
    protected LinearLayout layoutFrequency;
    protected LinearLayout layoutBillingQty;
    protected LinearLayout layoutTotalCost;
    protected LinearLayout layoutMinimumUsage;
    protected LinearLayout layoutMinimumCost;
    protected LinearLayout layoutGainReason;
    protected LinearLayout layoutBtnAddChanges;
    protected LinearLayout layoutChanges;
    protected LinearLayout layoutChangesRent;
    protected LinearLayout layoutDeliveryStartDate;
    protected LinearLayout layoutWeeklyUsage;
    protected LinearLayout layoutSale;
    protected TextView txtProductDesc;
    protected TextView txtBillingMethod;
    protected TextView txtOriginalRental;
    protected TextView txtOriginalReplacement;
    protected TextView txtOriginalSrc;
    protected TextView txtOriginalWash;
    protected TextView txtOriginalMinUsage;
    protected TextView txtOriginalWeeklyUsage;
    protected AccessRestrictedEditText editRentalAmount;
    protected TextView txtSeasonalItem, txtCircInvStar;
    protected EditText editCirculatingInv, editTotalCostAmount, editRentalCost;
    protected AccessRestrictedEditText editWash, editMinUsage, editSrc, editReplacementAmount, editBillingQty;
    protected TextView txtBillingQtyStar, txtSurcharge;
    protected RecyclerView recyclerConsPoint;
    protected Spinner spinnerFrequency;
    protected TextView txtOriginalSale, txtDeliveryStartDate, txtBM6Frequency;
    protected TextView editBillingComment;
    protected ImageButton btnAddConsumPoint, btnAddChanges, btnAddFrequency;
    private ImageButton btnSelectDate;
    protected EditText editMinimumCost;
    protected AccessRestrictedEditText editSale, editWeeklyUsage;
    protected CustomerDTO currentCustomer;
    protected CustomerProductDTO currentCustomerProduct;
    protected ConsumpPointProdDTO selectedConsPointProduct;
    protected CustomerProdDelFDTO currentDeliveryFrequency;
    protected ContractProductConsPointAdapter contractProductConsPointAdapter;
    protected List<ConsumptionPointDTO> consPointWithoutProducts;
    protected List<ConsumpPointProdDTO> consumptionPointProdList;
    protected List<RSContractProdDelFDTO> remainedRSContractProdDelFreq;
    protected RouteDTO currentRoute;
    protected StopDTO currentStop;
    protected List<CustomerProdInsPDTO> customerProdInsPList;
    /* Below fields are the insurance fields */
    protected LinearLayout layoutProductInsuranceType;
    protected LinearLayout layoutMaterialMaintenanceProtection;
    protected LinearLayout layoutGarmentSetupProtection;
    protected LinearLayout layoutGarmentMaintenanceProtection;
    protected LinearLayout layoutGarmentLossProtection;
    protected LinearLayout layoutGarmentRepairProtection;
    protected LinearLayout layoutImageCareInsurance;
    protected AccessRestrictedEditText editMMP;
    protected AccessRestrictedEditText editGSP;
    protected AccessRestrictedEditText editGMP;
    protected AccessRestrictedEditText editGLP;
    protected AccessRestrictedEditText editGRP;
    protected AccessRestrictedEditText editImageCareIns;
    protected AccessRestrictedEditText editMLP;
    /**
     * Reason code chosen in the quit dialog, held while the return-inventory question is open so
     * that actionYes or actionNo can pass it on to processQuitContractProduct.
     */
    private ReasonCodeDTO selectedQuitReasonCode;
    /**
     * One picker instance is kept for the screen's lifetime so the listener attached in
     * initListeners stays bound to the fragment that btnSelectDate shows.
     */
    private DatePickerFragment datePickerFragment = new DatePickerFragment();
    /* below labels show the original price */
    protected TextView txtOriginalMMP;
    protected TextView txtOriginalGSP, txtOriginalGMP, txtOriginalGLP, txtOriginalGRP, txtOriginalImageCreIns, txtImageCareInsuranceType, txtOriginalMLP;
    protected LinearLayout layoutMaterialLossProtection;
    // Edit permissions of the customer
    protected boolean isBillingEditable, isInsuranceEditable;
    protected boolean isLogisticEditable;
    /**
     * Routes the shared yes/no callbacks: false means the dialog on screen is the
     * cancel-transactions question, true means it is the return-all-inventory question. Only
     * onOkReasonCodeDialog sets it to true.
     */
    private boolean showQuitContractProductQuestion;
    /**
     * Frequency named by the launching intent's "defaultFrequency" extra, loaded in onResume and
     * used by fillSpinnerFrequency to preselect a spinner entry when several frequencies exist.
     */
    protected CustomerProdDelFDTO defaultCustomerProdDelFDTO;
    /**
     * Pending contract transaction for this customer product, or null. Its type (500, 504, 505 and
     * so on) drives menu visibility, the source of the original-value labels, and whether saving
     * reuses it or creates a new 504 record.
     */
    protected TransactionDTO currentTransactionForCustomerProduct;
    /**
     * Contract quantity limit for the customer's contract group and this contract product, passed
     * to QMGMaximumCheckProcess when cancelling transactions and when a BM6 weekly usage is
     * raised. It may be null, which skips the BM6 check.
     */
    protected RSContractProdQMGLDTO currentCustomerProdQMGLimit;
    // Insurance variables that keep initial price of the Insurance
    protected double mmpPrice, gspPrice, gmpPrice, glpPrice, grpPrice, imageCarePrice, mlpPrice;
    /**
     * Assigned at the end of onCreate and used by dialogs built from inner classes, such as the
     * BM6 weekly usage warning and QMGMaximumCheckProcess.
     */
    protected Activity currentActivity;
    protected ArrayAdapter<CustomerProdDelFDTO> adapter;
    /**
     * Set to true when the quit flow asks the return-all-inventory question, cleared by a No
     * answer, and reset again after quitAllDeliveryConsPointProducts has used it.
     */
    protected boolean returnAllInventoryOnQuitProduct;
    /**
     * Id of the transaction saved by createEditBillingTransaction, read back after the refresh so
     * that any generated id is available.
     */
    protected long editTransactionID;
    /**
     * Delivery start date, defaulting to tomorrow. onDatePicked replaces it only with dates later
     * than today, and non-BM6 edit transactions use it as their date.
     */
    private LocalDate startDate = ABSDateUtils.getLocalDate().plusDays(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_product_details);
        // The views must be bound and the data loaded before the subclass refreshData runs,
        // because refreshData fills the fields that the listeners registered here react to.
        initViewAndData();
        refreshData();
        // Set only after refreshData returns, so code reached while refreshData runs cannot rely
        // on currentActivity yet.
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pending transaction is reloaded first because populateOriginalValues and the menu
        // read it. Screens started from here can create or delete transactions before this screen
        // resumes.
        currentTransactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());
        //Get updated info
        DatabaseHelper.getInstance().getCustProdDBMgr().refresh(currentCustomerProduct);

        // A missing extra falls back to id 0 for the lookup. The result may then be null, and
        // fillSpinnerFrequency skips the preselection.
        defaultCustomerProdDelFDTO = DatabaseHelper.getInstance().getCustomerProdDelFDBManager()
                .queryForId(getIntent().getLongExtra("defaultFrequency", 0L));

        // The limit is fetched again on every resume so that cancel and weekly usage checks use
        // the current contract group of the customer.
        currentCustomerProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager()
                .retrieveContractProdQMGroupLimit(currentCustomer.getContractQMGroupId(),
                        currentCustomerProduct.getContractProductId());
        // List, labels and button visibility are rebuilt in this order before the subclass
        // updateFields, which can depend on the refreshed list and transaction.
        populateRecycleView();
        populateOriginalValues();
        refreshBtnAddConsumPointVisibility();
        updateFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_billing_delivery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_deleteProduct:
                askQuitTransactionQuestion();
                return true;

            case R.id.action_saveProduct:

                // If any restricted field still has a last-minute decrease restriction to apply,
                // returning false leaves the screen open and skips saving entirely.
                if (areThereLastMinuteRestrictionsToApply()) return false;
                // in case of BM6 with no weekly usage set, warn before saving
                if ((currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()
                        && "0".equals(editWeeklyUsage.getText().toString()))) {
                    // For BM6 with the weekly usage text exactly "0", a non-cancelable warning is
                    // shown. Its only button still saves, so the warning informs but never blocks.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(getResources().getString(R.string.titleWarning));
                    alertDialog.setMessage(getResources().getString(R.string.msgNoWeeklyUsageHasBeenSet));
                    alertDialog.setCancelable(false);
                    alertDialog.setNeutralButton(
                            getResources().getString(R.string.ok),
                            (dialog, which) -> {
                                createEditBillingTransaction();
                                dialog.dismiss();
                            }).show();
                } else {
                    // Every other case saves at once. createEditBillingTransaction finishes the
                    // activity after its database transaction ends.
                    createEditBillingTransaction();
                }
                return true;

            case R.id.action_addFrequencyChanges:
                addNewFreqOrChanges();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void addNewFreqOrChanges() {
        // Opens the extra-products screen that matches the billing screen: BM1D goes to
        // BM1DeliveredActivity and BM1G goes to BM1GarmentsActivity. Any other billing screen
        // leaves the intent null, so nothing starts.
        Intent intent = null;

        if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            intent = new Intent(
                    getApplicationContext(),
                    BM1DeliveredActivity.class
            );
        } else if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1G.getScreenId()) {
            intent = new Intent(
                    getApplicationContext(),
                    BM1GarmentsActivity.class
            );
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Disable save button while no field has been changed
        MenuItem saveMenuItem = menu.findItem(R.id.action_saveProduct);
        // invalidateOptionsMenu, called by many listeners, re-runs this method, so the save item
        // tracks isAnyFieldChanged after every edit.
        if (!isAnyFieldChanged()) {
            saveMenuItem.setEnabled(false);
            Drawable drawable = saveMenuItem.getIcon();
            // mutate gives this menu item its own drawable state, so the alpha of 70 (out of 255)
            // dims only this icon and not other users of the same drawable. The enabled branch
            // loads a fresh check256 drawable to restore full opacity.
            drawable.mutate().setAlpha(70);
            saveMenuItem.setIcon(drawable);
        } else {
            saveMenuItem.setEnabled(true);
            saveMenuItem.setIcon(ContextCompat.getDrawable(this, R.drawable.check256));
        }

        // Hide the delete option for billing screen 11, pending transactions of type 500/505,
        // merchandise type 2 or when quitting contracts is not allowed
        MenuItem actionDeleteProduct = menu.findItem(R.id.action_deleteProduct);
        // The delete item is hidden for billing screen 11. Otherwise, because && binds tighter
        // than ||, it is hidden when a pending 500 or 505 transaction exists, when the product's
        // merchandise type is 2, or when the PDAALLOWQUITCONTRACT module is absent.
        if (currentCustomerProduct.getBillingScreenId() == 11) {
            actionDeleteProduct.setVisible(false);
        } else if (currentTransactionForCustomerProduct != null
                && (currentTransactionForCustomerProduct.getType() == 500
                || currentTransactionForCustomerProduct.getType() == 505)
                || currentCustomerProduct.getProductDTO().getTypeOfMerchandise() == 2
                || !RouteAssistantApp.hasModule("PDAALLOWQUITCONTRACT")) {
            actionDeleteProduct.setVisible(false);
        }

        // The template is applied after the visibility decision, so it works on the already chosen
        // state of the delete item.
        MaaTemplateUtils.applyTemplate(actionDeleteProduct, "action_deleteProduct");

        return super.onPrepareOptionsMenu(menu);
    }

    protected void askQuitTransactionQuestion() {
        QuestionReasonCodeContractDialog questionReasonCodeRentalDialog = new QuestionReasonCodeContractDialog();

        Bundle args = new Bundle();
        // The title puts the first letter of the quit text in upper case and the rest in lower
        // case before the product description, so "QUIT" becomes "Quit". The answer comes back
        // through onOkReasonCodeDialog or onNoReasonCodeDialog.
        String quitStr = getResources().getString(R.string.textWearerStatusQuit);
        args.putString("PARAM_TITLE",
                quitStr.substring(0, 1).toUpperCase() + quitStr.substring(1).toLowerCase()
                        + " " + currentCustomerProduct.getCustomerProductMinDesc());
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.txtPleaseSelectReasonCodeQuit));
        questionReasonCodeRentalDialog.setArguments(args);
        questionReasonCodeRentalDialog.show(getSupportFragmentManager(),
                getResources().getString(R.string.txtPleaseSelectReasonCodeQuit));
    }

    //Initialization of Views
    protected void initViewAndData() {
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutRentalCost = (LinearLayout) findViewById(R.id.layoutRentalCost);
        layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
        layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);
        layoutFrequency = (LinearLayout) findViewById(R.id.layoutBillingFrequency);
        layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
        layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
        layoutMinimumUsage = (LinearLayout) findViewById(R.id.layoutMinUsage);
        layoutMinimumCost = (LinearLayout) findViewById(R.id.layoutMinimumCost);
        layoutGainReason = (LinearLayout) findViewById(R.id.layoutGainReason);
        layoutChanges = (LinearLayout) findViewById(R.id.layoutChanges);
        layoutChangesRent = (LinearLayout) findViewById(R.id.layoutChangesRent);
        layoutBtnAddChanges = (LinearLayout) findViewById(R.id.layoutBtnAddChanges);
        layoutSale = (LinearLayout) findViewById(R.id.layoutSale);
        layoutDeliveryStartDate = (LinearLayout) findViewById(R.id.layoutDeliveryStartDate);
        layoutWeeklyUsage = (LinearLayout) findViewById(R.id.layoutWeeklyUsage);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
        txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);
        txtOriginalWash = (TextView) findViewById(R.id.txtOriginalWash);
        txtOriginalWeeklyUsage = (TextView) findViewById(R.id.txtOriginalWeeklyUsage);
        txtCircInvStar = (TextView) findViewById(R.id.txtCircInvStar);
        txtDeliveryStartDate = (TextView) findViewById(R.id.txtDeliveryStartDate);

        editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
        // Price inputs allow at most 7 integer digits and the app's configured number of price
        // decimals. The same filter is used for wash, replacement, total cost, minimum cost, sale
        // and all insurance fields.
        editRentalAmount.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editRentalCost = (EditText) findViewById(R.id.editRentalCost);
        editRentalCost.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);

        editWash = (AccessRestrictedEditText) findViewById(R.id.editWash);
        editWash.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editSrc = (AccessRestrictedEditText) findViewById(R.id.editSrc);
        // SRC is a percentage with a fixed 2 decimals, matching the 2-decimal formatting used for
        // it in the watchers, isAnyFieldChanged and populateOriginalValues. Billing quantity,
        // minimum usage, circulating inventory and weekly usage get no decimal filter.
        editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

        editBillingQty = (AccessRestrictedEditText) findViewById(R.id.editBillingQty);

        editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
        editTotalCostAmount.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editMinUsage = (AccessRestrictedEditText) findViewById(R.id.editMinUsage);

        editMinimumCost = (EditText) findViewById(R.id.editMinimumCost);
        editMinimumCost.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editSale = (AccessRestrictedEditText) findViewById(R.id.editSale);
        editSale.setFilters(
                new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editWeeklyUsage = (AccessRestrictedEditText) findViewById(R.id.editWeeklyUsage);
        editBillingComment = (TextView) findViewById(R.id.editBillingComment);
        txtOriginalMinUsage = (TextView) findViewById(R.id.txtOriginalMinUsage);
        recyclerConsPoint = (RecyclerView) findViewById(R.id.recyclerConsPoint);

        spinnerFrequency = (Spinner) findViewById(R.id.spinnerFrequency);

        txtBM6Frequency = (TextView) findViewById(R.id.txtBM6Frequency);

        btnAddConsumPoint = (ImageButton) findViewById(R.id.btnAddConsumPoint);
        txtBillingQtyStar = (TextView) findViewById(R.id.txtBillingQtyStar);

        txtSurcharge = (TextView) findViewById(R.id.txtSurcharge);
        btnAddChanges = (ImageButton) findViewById(R.id.btnAddChanges);

        txtOriginalSale = (TextView) findViewById(R.id.txtOriginalSale);
        btnSelectDate = (ImageButton) findViewById(R.id.btnSelectDate);
        btnAddFrequency = (ImageButton) findViewById(R.id.btnAddFrequency);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Order matters: initData writes into views bound above, initInsuranceFields binds the
        // insurance views and loads their list, and initListeners (through initInsuranceListeners)
        // attaches watchers to those insurance views.
        initData();
        initInsuranceFields();
        initListeners();
    }

    private void initData() {
        // The customer product and customer come from ids held by RouteAssistantApp. The
        // consumption point product list loaded here is replaced on every populateRecycleView.
        consumptionPointProdList = DatabaseHelper.getInstance()
                .getConsumpPointProdDBManager().getConsumptionPointProducts();
        currentCustomerProduct = DatabaseHelper.getInstance().getCustProdDBMgr()
                .queryForId(RouteAssistantApp.getCurrentCustomerProductId());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
                .queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentRoute = RouteAssistantApp.getCurrentRoute();
        currentStop = RouteAssistantApp.getCurrentStop();

        // These three flags limit which edits isAnyFieldChanged counts and which insurance fields
        // are editable: billing covers prices, logistic covers SRC, and insurance covers the
        // per-type insurance fields.
        isBillingEditable = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().isBillingEditable();
        isLogisticEditable = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().isLogisticEditable();
        isInsuranceEditable = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().isInsuranceEditable();

        consPointWithoutProducts = DatabaseHelper.getInstance().getConsumptionPointDBManager()
                .getConsumptionPointsWithoutProducts();

        // The start date label first shows tomorrow. setStartDateAndComment and onDatePicked can
        // replace it later.
        txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                getApplicationContext(), startDate.atStartOfDay(), false));

        txtProductDesc.setText(currentCustomerProduct.getCustomerProductMinDesc());

        currentTransactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());
    }

    /**
     * Shows fields which are required to show for all Billing Screens
     */
    protected void showRequiredFields() {
        // Subclasses call this for fields common to every billing screen. It also fills the
        // insurance section, so it must run after initInsuranceFields has loaded
        // customerProdInsPList.
        refreshBtnAddConsumPointVisibility();
        layoutGainReason.setVisibility(View.GONE);
        layoutDeliveryStartDate.setVisibility(View.VISIBLE);

        showAndPopulateInsuranceFields();
    }

    /**
     * Initialisation of the listeners of the views
     */
    protected void initListeners() {
        // click opens the delivery details of the consumption point product, long press cancels its transactions
        recyclerConsPoint.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerConsPoint,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A tap opens delivery details only when the consumption point product has
                        // no transaction or a transaction of a type other than 506. With a 506
                        // transaction the tap does nothing.
                        TransactionDTO trnCPProduct = DatabaseHelper.getInstance().getTransactionDBManager()
                                .getTransactionForConsPointProduct(
                                        contractProductConsPointAdapter.getItemId(position));
                        //if no transaction is related with the consumption point product or it is not a quit product delivery (506)
                        if (trnCPProduct == null
                                || trnCPProduct.getType() != 506) {
                            RouteAssistantApp.setCurrentConsumpPointProductId(contractProductConsPointAdapter
                                    .getItemId(position));
                            List<ConsumpPointProdDelDTO> consumpPointProdDelList = DatabaseHelper.getInstance()
                                    .getConsumpPointProdDelDBManager().getConsumpPointProdDelList();

                            // The delivery screen opens only if at least one delivery row exists
                            // and the rows are not exactly one entry with day id 0. For example, a
                            // single row with day 0 shows the no-delivery-days error, while two
                            // rows open the screen.
                            if (consumpPointProdDelList != null && !consumpPointProdDelList.isEmpty() &&
                                    (consumpPointProdDelList.size() != 1 || consumpPointProdDelList.get(0).getDayId() != 0)) {
                                Intent intent = new Intent(getApplicationContext(), ContractProductsDeliveryActivity.class);
                                intent.putExtra("isAddMode", false);
                                if (currentDeliveryFrequency != null) {
                                    intent.putExtra("billingScreenFrequency", currentDeliveryFrequency.getDeliveryFrequency());
                                }
                                startActivity(intent);
                            } else {
                                showConsumptionPointHasNoDeliveryDaysWarning();
                            }
                        }
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                        // A long press remembers the row and starts the cancel flow. actionYes
                        // later uses selectedConsPointProduct to find the transactions to delete.
                        selectedConsPointProduct = contractProductConsPointAdapter.getItem(position);
                        cancelTransactions();
                    }
                }
        ));

        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                updateCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // when Bill QTY is modified, Cost Amount is updated automatically
        editBillingQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                updateCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // when replacement amount is modified, original price warning will be shown
        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

                // The original replacement label shows when a stored price exists and the typed
                // value differs from it after formatting to price decimals and parsing back, or
                // when no price is stored and the typed value is above 0. With 2 decimals, stored
                // 4.5 becomes 4.50, so typing 4.5 hides the label and 4.6 shows it.
                double replPrice = Utils.getDouble(editReplacementAmount.getText().toString());
                txtOriginalReplacement.setVisibility(
                        (currentCustomerProduct.getReplacementPrice() != null
                                && replPrice != Double.parseDouble(
                                Utils.formatDouble(currentCustomerProduct.getReplacementPrice().doubleValue(),
                                        RouteAssistantApp.getNoOfPriceDecimals())))
                                || (currentCustomerProduct.getReplacementPrice() == null
                                && replPrice > 0) ? TextView.VISIBLE : TextView.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        //When Circ Inv is modified, Rental cost is updated automatically
        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // This first circulating-inventory watcher writes an unformatted product of rent
                // and inventory. The second watcher added below runs after it and calls
                // updateCostAmount, which writes the same value formatted to price decimals.
                editRentalCost.setText(String.valueOf(getRentalCost()));
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //when Min Usage is modified, Min Cost is updated automatically
        editMinUsage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                updateCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editSrc.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // when origin Replacement Percent Amount is modified, original value will be shown in the label.
                double sysReplPercent = Utils.getDouble(editSrc.getText().toString());
                // With no stored SRC the label keeps whatever visibility it had. Otherwise it
                // shows when the typed percentage differs from the stored one rounded to 2
                // decimals.
                if (currentCustomerProduct.getSysReplPerc() != null) {
                    txtOriginalSrc.setVisibility(
                            sysReplPercent != Double.parseDouble(
                                    Utils.formatDouble(currentCustomerProduct.getSysReplPerc().doubleValue(), 2))
                                    ? TextView.VISIBLE : TextView.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Besides recomputing total, minimum and rental cost, this watcher refreshes the menu so a
        // change in inventory can enable or disable saving.
        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                updateCostAmount();
                invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editWash.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                /* when wash is modified, original price warning will be shown */
                double washPrice = Utils.getDouble(editWash.getText().toString());
                // Wash uses the same rule as replacement: differs from the formatted stored price,
                // or no stored price and a typed value above 0.
                txtOriginalWash.setVisibility(
                        (currentCustomerProduct.getWashPrice() != null
                                && washPrice != Double.parseDouble(
                                Utils.formatDouble(currentCustomerProduct.getWashPrice().doubleValue(),
                                        RouteAssistantApp.getNoOfPriceDecimals())))
                                || (currentCustomerProduct.getWashPrice() == null && washPrice > 0)
                                ? TextView.VISIBLE : TextView.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The weekly usage watcher is a named class because it must detach and reattach itself
        // when it rewrites the field, which anonymous watchers here never need to do.
        editWeeklyUsage.addTextChangedListener(new EditWeeklyUsageTextWatcher(editWeeklyUsage));

        btnAddConsumPoint.setOnClickListener((view) -> {
            // Add mode tells the delivery screen to create a new consumption point product. The
            // frequency extra is sent only when a frequency is selected.
            Intent intent = new Intent(getApplicationContext(), ContractProductsDeliveryActivity.class);
            intent.putExtra("isAddMode", true);
            if (currentDeliveryFrequency != null) {
                intent.putExtra("billingScreenFrequency", currentDeliveryFrequency.getDeliveryFrequency());
            }
            startActivity(intent);
        });

        btnSelectDate.setOnClickListener((view -> {
            // The chosen date arrives asynchronously in onDatePicked, which refreshes the menu
            // again. The refresh here runs before the user has picked anything.
            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
            invalidateOptionsMenu();
        }));

        // Binds the picker result to onDatePicked. The fragment instance is created with the
        // field, so this binding exists before the first show.
        datePickerFragment.setDatePickerListener(this::onDatePicked);

        spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The menu is refreshed only when a frequency was already held. The new item then
                // becomes current and updateFieldsForFrequency resets the replacement and rent
                // fields and their labels.
                if (currentDeliveryFrequency != null) {
                    invalidateOptionsMenu();
                }
                currentDeliveryFrequency = (CustomerProdDelFDTO) spinnerFrequency.getItemAtPosition(position);
                updateFieldsForFrequency();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                //no effect
            }
        });

        editBillingComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The save enable state depends on the billing comment through isAnyFieldChanged,
                // so every comment edit re-evaluates the menu.
                invalidateOptionsMenu();
            }
        });

        btnAddFrequency.setOnClickListener(view -> {

            // The contract product for the current customer product is published on
            // RouteAssistantApp before BM1DeliveredActivity starts.
            RouteAssistantApp.setCurrentContractProduct(DatabaseHelper.getInstance().getContractProdDBManager()
                    .getContractProductForCustomerProductId());
            Intent intent = new Intent(getApplicationContext(), BM1DeliveredActivity.class);
            startActivity(intent);

        });

        // Insurance watchers are attached last, after their views were bound in
        // initInsuranceFields.
        initInsuranceListeners();
    }

    /**
     * This method shows an error when the selected consumption point product has no delivery days.
     */
    public void showConsumptionPointHasNoDeliveryDaysWarning() {
        // Non-cancelable error whose only button dismisses it. It is shown when a tapped
        // consumption point product has no usable delivery days.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.titleError));
        dialog.setMessage(getResources().getString(R.string.msgConsumptionPointHasNoDeliveryDays));
        dialog.setCancelable(false);
        dialog.setNeutralButton(
                getResources().getString(R.string.ok),
                (alrDialog, which) -> alrDialog.dismiss()).show();
    }

    private void onDatePicked(int year, int month, int day) {
        // LocalDate.of takes a month from 1 to 12, so the picker listener must pass a 1-based
        // month. An out-of-range value throws DateTimeException. compareTo is positive only for a
        // later date, so picking today is rejected with a toast and picking tomorrow is accepted.
        LocalDate localDate = LocalDate.of(year, month, day);
        // Only dates after today are accepted
        if (localDate.compareTo(ABSDateUtils.getLocalDate()) >= 1) {
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                    getApplicationContext(), localDate.atStartOfDay(), false));
            startDate = localDate;
        } else {
            CustomToast.showLong(getApplicationContext(), getApplicationContext().getResources().getString(R.string.msgDateHigher)
                    + " " + ABSDateUtils.formatDateUsingDeviceSettings(
                    getApplicationContext(), ABSDateUtils.getLocalDate().atStartOfDay(), false));
        }
        invalidateOptionsMenu();
    }

    protected void updateFieldsForFrequency() {

        // Each setText fires the replacement and rental watchers, which recompute costs and
        // original labels. A missing replacement price shows as 0 in price decimals, and a missing
        // frequency rent leaves the rental field empty.
        editReplacementAmount.setText(Utils.formatDouble(
                currentCustomerProduct.getReplacementPrice() != null
                        ? currentCustomerProduct.getReplacementPrice().doubleValue()
                        : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));

        if (currentDeliveryFrequency != null) {
            editRentalAmount.setText(currentDeliveryFrequency.getRentPrice() != null
                    ? Utils.formatDouble(currentDeliveryFrequency.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals())
                    : "");
        }

        populateOriginalValues();
    }

    protected void populateRecycleView() {
        // The adapter is rebuilt from a fresh query on every call, so rows added or deleted by
        // other screens or by actionYes appear. The list field is replaced at the same time, which
        // also changes what the star checks and refreshBtnAddConsumPointVisibility see.
        recyclerConsPoint.setHasFixedSize(true);
        consumptionPointProdList = DatabaseHelper.getInstance()
                .getConsumpPointProdDBManager().getConsumptionPointProducts();
        contractProductConsPointAdapter = new ContractProductConsPointAdapter(this, consumptionPointProdList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerConsPoint.setLayoutManager(layoutManager);
        recyclerConsPoint.setItemAnimator(new DefaultItemAnimator());
        recyclerConsPoint.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerConsPoint.setAdapter(contractProductConsPointAdapter);
        runOnUiThread(() -> contractProductConsPointAdapter.notifyDataSetChanged());

    }

    protected int getSumOfCircInventory() {

        // Sums circulating inventory over the consumption point products of the current customer
        // product. updateFieldsBillingQtyAndCircInvQty puts this sum into the field.
        return DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                .getSumOfCircInventoryQty(currentCustomerProduct.getId(), false, false);
    }

    protected int getSumOfBillingQty() {
        // For billing screen SAL with a delivery screen other than 2, the sales-specific sum is
        // used. Every other combination uses the plain billing quantity sum.
        if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()
                && (int) currentCustomerProduct.getDeliveryScreenId() != 2) {
            return DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                    .getSumOfBillingQtyForSales(currentCustomerProduct.getId(), false);
        } else {
            return DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                    .getSumOfBillingQty(currentCustomerProduct.getId(), false);
        }

    }

    /**
     * Methods which decides we should show circ inv star or not.<br/>
     *
     * @return true if at least one consumption point product has circ inv future change
     */
    protected boolean showCircInvStar() {
        // A null list counts as no future change, and the loop stops at the first product flagged
        // with a future circulating inventory change.
        if (consumptionPointProdList != null) {
            for (ConsumpPointProdDTO consumpPointProdDTO : consumptionPointProdList) {
                if (consumpPointProdDTO.isFutureCIChange()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Methods which decides we should show billing qty star or not.<br/>
     *
     * @return true if at least one consumption point product has billing qty future change
     */
    protected boolean showBillingQtyStar() {
        // Same scan as showCircInvStar, but for future billing quantity changes.
        if (consumptionPointProdList != null) {
            for (ConsumpPointProdDTO consumpPointProdDTO : consumptionPointProdList) {
                if (consumpPointProdDTO.isFutureBQChange()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void updateCostAmount() {
        // Empty or non-numeric text counts as 0. For example, rent 2.50 and billing quantity 4
        // give a total of 10.00, but the total is written again further down from getTotalCost,
        // which can use circulating inventory instead.
        double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
        int billingQty = Utils.isNumber(editBillingQty.getText().toString())
                ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
        double totalCostAmount = rentalAmount * billingQty;

        editTotalCostAmount.setText(
                Utils.formatDouble(totalCostAmount, RouteAssistantApp.getNoOfPriceDecimals()));

        //
        // With a delivery frequency, show original warning if rental amount does not match frequency price.
        //
        if (currentDeliveryFrequency != null) {
            // With a frequency, the rent is compared against the frequency price. Without one, it
            // is compared against the customer product rent price, except for BM1F, where the
            // label keeps its current visibility.
            txtOriginalRental.setVisibility(
                    (currentDeliveryFrequency.getRentPrice() != null
                            && rentalAmount != Double.parseDouble(
                            Utils.formatDouble(currentDeliveryFrequency.getRentPrice().doubleValue(),
                                    RouteAssistantApp.getNoOfPriceDecimals())))
                            || (currentDeliveryFrequency.getRentPrice() == null
                            && rentalAmount > 0) ? TextView.VISIBLE : TextView.INVISIBLE);
        } else if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM1F.getScreenId()) {

            //
            // For all other screens but BM1F, compare against the customer product rent price
            //
            txtOriginalRental.setVisibility(
                    (currentCustomerProduct.getRentPrice() != null
                            && rentalAmount != Double.parseDouble(
                            Utils.formatDouble(currentCustomerProduct.getRentPrice().doubleValue(),
                                    RouteAssistantApp.getNoOfPriceDecimals())))
                            || (currentCustomerProduct.getRentPrice() == null && rentalAmount > 0) ? TextView.VISIBLE : TextView.INVISIBLE);

        }

        // Minimum cost is rent times circulating inventory times minimum usage percent divided by
        // 100. For example, 2.5 × 40 × 10 / 100 = 10.
        int circInvQty = Utils.isNumber(editCirculatingInv.getText().toString())
                ? Integer.parseInt(editCirculatingInv.getText().toString()) : 0;
        int minUsage = Utils.isNumber(editMinUsage.getText().toString())
                ? Integer.parseInt(editMinUsage.getText().toString()) : 0;

        double minCostAmount = rentalAmount * circInvQty * minUsage / 100;
        editMinimumCost.setText(Utils.formatDouble(minCostAmount, RouteAssistantApp.getNoOfPriceDecimals()));

        // This value replaces the total written at the start of the method. For BM3R it is rent
        // times circulating inventory, otherwise rent times billing quantity, and 0 if either text
        // fails to parse.
        editTotalCostAmount.setText(
                Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
        // Rental cost is rewritten formatted. The min usage label then shows whenever the typed
        // percentage differs from the product's minimum turnaround, 0 included.
        editRentalCost.setText(
                Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

        //If Min Usage is different from the customer product one, show original warning
        txtOriginalMinUsage.setVisibility(minUsage == currentCustomerProduct.getMinimumTurnAround()
                ? TextView.INVISIBLE : TextView.VISIBLE);
    }

    // Populates the spinner with the frequencies configured for the customer;
    // with a single frequency the spinner is disabled
    protected void fillSpinnerFrequency() {
        // It must run after onResume has loaded defaultCustomerProdDelFDTO for the preselection to
        // apply. Setting the adapter also causes the spinner's item-selected listener to fire.
        List<CustomerProdDelFDTO> list = DatabaseHelper.getInstance().getCustomerProdDelFDBManager().getCustomerProductDelFreqs(currentCustomer);
        //Setting freq spinner
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, list);

        spinnerFrequency.setAdapter(adapter);

        // A single frequency locks the spinner and becomes current directly.
        if (list.size() == 1) {
            spinnerFrequency.setEnabled(false);
            currentDeliveryFrequency = list.get(0);
        } else {
            // With several frequencies, the default is preselected when known. The current
            // frequency is whatever the spinner then reports, which is null for an empty list.
            if (defaultCustomerProdDelFDTO != null) {
                spinnerFrequency.setSelection(adapter.getPosition(defaultCustomerProdDelFDTO));
            }
            currentDeliveryFrequency = (CustomerProdDelFDTO) spinnerFrequency.getSelectedItem();
        }

    }

    /**
     * Returns the Total cost value
     */
    protected double getTotalCost() {
        // Empty or malformed text makes Double.parseDouble throw NumberFormatException, which is
        // caught so the method returns 0.0.
        try {
            if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM3R.getScreenId()) {
                return Utils.multiplyDoubles(
                        Double.parseDouble(editRentalAmount.getText().toString()),
                        Double.parseDouble(editCirculatingInv.getText().toString())
                );
            } else {
                return Utils.multiplyDoubles(
                        Double.parseDouble(editRentalAmount.getText().toString()),
                        Double.parseDouble(editBillingQty.getText().toString())
                );
            }
        } catch (NumberFormatException e) {
            //Do nothing
        }
        return 0.0;
    }

    /**
     * Returns the Rental cost amount
     */
    protected double getRentalCost() {
        try {
            // Rent times circulating inventory, or 0.0 when either field is empty or unparsable.
            double rentalAmount = Double.parseDouble(editRentalAmount.getText().toString());
            double circInvQty = Double.parseDouble(editCirculatingInv.getText().toString());
            return rentalAmount * circInvQty;
        } catch (NumberFormatException e) {
            //Do nothing
        }
        return 0.0;
    }

    //Returns the pending transaction (500 or 504) if any, otherwise creates a new 504 transaction
    protected TransactionDTO createNewEditBillingTransaction() {
        // A pending 500 or 504 transaction is reused so repeated edits update one record. Its id
        // is then non-null, which createEditBillingTransaction and setRentPriceForTransAndCustProd
        // check to keep the first-seen original prices.
        if (currentTransactionForCustomerProduct != null &&
                (currentTransactionForCustomerProduct.getType() == 500
                        || currentTransactionForCustomerProduct.getType() == 504)) {
            return currentTransactionForCustomerProduct;
        }
        // The new transaction is not saved here. Its id stays null until createOrUpdate in
        // createEditBillingTransaction stores it.
        TransactionDTO trnEditBillingSetup = new TransactionDTO();
        trnEditBillingSetup.setRouteDto(currentRoute);
        trnEditBillingSetup.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            trnEditBillingSetup.setStopID(currentStop.getOriginalID());
            trnEditBillingSetup.setStopDto(currentStop);
        }

        // New edit transactions are type 504. Status is 1 in off-cycle mode and 0 otherwise, and
        // the stop is linked only outside off-cycle mode. The same pattern is used by every
        // transaction created on this screen.
        trnEditBillingSetup.setType(504);
        trnEditBillingSetup.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        trnEditBillingSetup.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        trnEditBillingSetup.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        trnEditBillingSetup.setExportedTimestamp(null);
        trnEditBillingSetup.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        trnEditBillingSetup.setCustomerID(RouteAssistantApp.getCurrentCustomerID());

        trnEditBillingSetup.setCustomerProductDTO(currentCustomerProduct);
        // BM6 edits take today's date, while every other billing screen takes the chosen
        // startDate.
        trnEditBillingSetup.setLongDate1(
                currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()
                        ? ABSDateUtils.getLocalDateLong()
                        : ABSDateUtils.fromLocalDateToLong(startDate)
        );
        // Set PlpcID when creating transaction
        trnEditBillingSetup.setLong1(currentCustomerProduct.getPlpcID());
        trnEditBillingSetup.setLong2(currentCustomerProduct.getBillingScreenId());
        trnEditBillingSetup.setString1(editBillingComment.getText().toString());
        return trnEditBillingSetup;
    }

    public void quitAllDeliveryConsPointProducts() {
        // Called inside the quit database transaction. Each consumption point product gets a 506
        // quit delivery transaction, plus a 507 modify transaction when all inventory is to be
        // returned.
        for (ConsumpPointProdDTO consPointProduct : consumptionPointProdList) {
            createQuitProdDeliveryTrans(consPointProduct, returnAllInventoryOnQuitProduct);
            if (returnAllInventoryOnQuitProduct) {
                createModifyProdDeliveryTrans(consPointProduct);
            }
        }
        // Reset so that a later quit on this screen starts from No unless the question is asked
        // again.
        returnAllInventoryOnQuitProduct = false;
    }

    private void deleteOrdersForContractProduct() {
        // Looks up one-off ordering transactions for this product and the consumption point
        // currently set on RouteAssistantApp.
        List<TransactionDTO> listOrderingTrans = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionsOneOffOrdering(currentCustomerProduct,
                        RouteAssistantApp.getCurrentConsumptionPointID(), false);
        // Only the first transaction returned is deleted. Any further ones remain.
        if (!listOrderingTrans.isEmpty()) {
            TransactionDTO trn = listOrderingTrans.get(0);
            DatabaseHelper.getInstance().getTransactionDBManager().delete(trn);
        }
    }

    private void createQuitProdDeliveryTrans(ConsumpPointProdDTO consPointProduct, boolean anyPromptReturnInv) {
        // Builds and stores a 506 quit delivery transaction dated today: Long1 is the consumption
        // point id, Long2 the product's PlpcID, Long3 the product's PlpdId, and Long4 the delivery
        // screen.
        TransactionDTO transaction = new TransactionDTO();
        transaction.setRouteID(currentRoute.getOriginalRouteID());
        transaction.setRouteDto(currentRoute);
        if (!RouteAssistantApp.isOffCycleMode()) {
            transaction.setStopID(currentStop.getOriginalID());
            transaction.setStopDto(currentStop);
        }
        transaction.setType(506);
        transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transaction.setCustomerProductDTO(currentCustomerProduct);
        transaction.setConsumpPointProdDTO(consPointProduct);
        transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
        transaction.setLong1(consPointProduct.getConsumptionPoint().getId());
        transaction.setLong2(currentCustomerProduct.getPlpcID());
        // Set PlpdID of the consumption point product, when creating a new transaction
        transaction.setLong3(consPointProduct.getPlpdId());
        transaction.setLong4(currentCustomerProduct.getDeliveryScreenId());
        transaction.setLong8(0L);


        // When all inventory is returned, Long11 is 0. Otherwise it carries the product's current
        // circulating inventory, so a product with 12 pieces records 12.
        if (anyPromptReturnInv) {
            transaction.setLong11(0L);
        } else {
            transaction.setLong11((long) consPointProduct.getCircInventory());
        }

        transaction.setLong13(0L);
        transaction.setString1(editBillingComment.getText().toString());

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
    }

    /**
     * Creates a 507 transaction and stores it into database
     *
     * @param consPointProduct ComsumptionPointProduct
     */
    public void createModifyProdDeliveryTrans(ConsumpPointProdDTO consPointProduct) {
        // Builds a 507 modify delivery transaction dated today. Long1 to Long5 are the contract
        // product, consumption point, PlpdId, size and delivery screen, and the optional slots
        // below depend on the screen ids.
        TransactionDTO transaction = new TransactionDTO();
        transaction.setRouteDto(currentRoute);
        transaction.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            transaction.setStopID(currentStop.getOriginalID());
            transaction.setStopDto(currentStop);
        }
        transaction.setType(507);
        transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
        transaction.setLong1(currentCustomerProduct.getContractProductId());
        transaction.setLong2(consPointProduct.getConsumptionPoint().getId());
        // Set PlpdID of the consumption point product, when creating a new transaction
        transaction.setLong3(consPointProduct.getPlpdId());
        transaction.setLong4(currentCustomerProduct.getSizeDTO().getId());
        transaction.setLong5(currentCustomerProduct.getDeliveryScreenId());

        long deliveryScreenId = currentCustomerProduct.getDeliveryScreenId();

        /*
            When SER, STO, SAL or BM6.
         */
        if (deliveryScreenId == DeliveryScreenDefinitionEnum.SER.getScreenId()
                || deliveryScreenId == DeliveryScreenDefinitionEnum.STO.getScreenId()
                || deliveryScreenId == DeliveryScreenDefinitionEnum.SAL.getScreenId()
                || deliveryScreenId == DeliveryScreenDefinitionEnum.BM6.getScreenId()) {
            // For SER, STO, SAL and BM6 delivery screens, Long9 is the selected delivery
            // frequency, or 0 when none is selected.
            transaction.setLong9(currentDeliveryFrequency != null
                    ? (long) currentDeliveryFrequency.getDeliveryFrequency() : 0L
            );
        }

        // Except for BM1M and SAL billing, Long10 keeps the current circulating inventory and
        // Long11 is set to 0.
        if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.getScreenId()
                && currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()) {
            transaction.setLong10((long) consPointProduct.getCircInventory());
            transaction.setLong11(0L);
        }

        // For BM1F, BM1M and BM1D, Long12 is the product's stored billing quantity and Long13 the
        // typed one. For example, stored 5 and typed "8" give 5 and 8, and non-numeric text gives
        // 0.
        if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            transaction.setLong12((long) consPointProduct.getBillingQty());
            transaction.setLong13(Utils.isNumber(editBillingQty.getText().toString())
                    ? Long.parseLong(editBillingQty.getText().toString()) : 0L
            );
        }

        // The return schedule goes into Long14 only for DEX and GARM delivery screens.
        if (deliveryScreenId == DeliveryScreenDefinitionEnum.DEX.getScreenId()
                || deliveryScreenId == DeliveryScreenDefinitionEnum.GARM.getScreenId()) {
            transaction.setLong14((long) currentCustomerProduct.getReturnSchedule());
        }

        transaction.setString1(editBillingComment.getText().toString());
        transaction.setConsumpPointProdDTO(consPointProduct);
        transaction.setCustomerProductDTO(currentCustomerProduct);

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
    }

    private void cancelTransactions() {
        // Nothing happens when the long-pressed product has no transactions. Otherwise its id is
        // published on RouteAssistantApp before the checks run.
        boolean existsTransactionsForConsPointProduct = DatabaseHelper
                .getInstance().getTransactionDBManager()
                .existsTransactionsForConsPointProduct(selectedConsPointProduct.getId());
        if (existsTransactionsForConsPointProduct) {
            RouteAssistantApp.setCurrentConsumpPointProductId(selectedConsPointProduct.getId());

            // The contract maximum is checked first, then transactions of another consumption
            // point product with the same frequency. Either one blocks cancelling with a warning.
            // Only when both pass is the yes/no question asked.
            QMGMaximumCheckProcess qmgMaximumCheckProcess = new QMGMaximumCheckProcess(this,
                    currentCustomerProdQMGLimit, currentCustomerProduct, true);

            if (qmgMaximumCheckProcess.isMaxContractQtyExceeded(selectedConsPointProduct)) {
                showCannotCancelTransactionWarning(R.string.msgCannotCancelAsQtyExceeded);
            } else if (DatabaseHelper.getInstance().getTransactionDBManager()
                    .existsTransactionForDifCPPSameFrequency(selectedConsPointProduct)) {
                showCannotCancelTransactionWarning(R.string.msgCannotCancelAsSameFrequency);
            } else {
                askCancelTransactionQuestion();
            }
        }
    }

    private void showCannotCancelTransactionWarning(int msg) {
        // Non-cancelable warning whose text is the given string resource. The OK button only
        // dismisses it.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.titleWarning));
        alertDialog.setMessage(getResources().getString(msg));
        alertDialog.setCancelable(false);
        alertDialog.setNeutralButton(
                getResources().getString(R.string.ok),
                (alrDialog, which) -> alrDialog.dismiss()).show();
    }


    /**
     * update fields of billing qty and circ inventory
     */
    public void updateFieldsBillingQtyAndCircInvQty() {
        // Only visible fields are refreshed. Each setText fires the watchers, so total, minimum
        // and rental cost follow the new sums.
        if (editCirculatingInv.getVisibility() == View.VISIBLE) {
            editCirculatingInv.setText(String.valueOf(getSumOfCircInventory()));
        }

        if (editBillingQty.getVisibility() == View.VISIBLE) {
            editBillingQty.setText(String.valueOf(getSumOfBillingQty()));
        }
    }

    private void askCancelTransactionQuestion() {

        // The answer is handled by actionYes and actionNo, which treat it as the cancel question
        // while showQuitContractProductQuestion is false.
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
        questionYesNoDialog.setArguments(args);
        questionYesNoDialog.show(getSupportFragmentManager(),
                getResources().getString(R.string.msgAreyouSureCancelTransactionForProduct));
    }

    private void askReturnAllInventoryOnQuit() {

        // Same title format as the quit reason dialog. Yes keeps returnAllInventoryOnQuitProduct
        // true and No clears it, and both then quit the product.
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle args = new Bundle();
        String quitStr = getResources().getString(R.string.textWearerStatusQuit);
        args.putString("PARAM_TITLE",
                quitStr.substring(0, 1).toUpperCase() + quitStr.substring(1).toLowerCase()
                        + " " + currentCustomerProduct.getCustomerProductMinDesc()
        );
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.titleReturnAllInventoryOnQuit));
        questionYesNoDialog.setArguments(args);
        questionYesNoDialog
                .show(getSupportFragmentManager(),
                        getResources().getString(R.string.titleReturnAllInventoryOnQuit));
    }

    /**
     * Guards the BM6 weekly usage field. When a BM6 delivery quantity was already modified, any
     * change is reverted to the stored value. Otherwise it shows the original label and checks the
     * contract limit on increases.
     */
    private class EditWeeklyUsageTextWatcher implements TextWatcher {
        View view;

        private EditWeeklyUsageTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //If weekly usage is modified, original warning will be shown

            int weeklyUsage = Utils.getInteger(editWeeklyUsage.getText().toString());
            // With no stored weekly usage the watcher does nothing. A value equal to the stored
            // one is rewritten as the stored number.
            if (currentCustomerProduct.getWeeklyUsage() != null) {
                if (weeklyUsage != currentCustomerProduct.getWeeklyUsage()) {
                    if (isBM6DeliveryModified()) {
                        showBM6WeeklyUsageNotAllowedToModify();
                        rewriteWeeklyUsage();
                    } else {
                        processTextChangeWeeklyUsageBM6();
                    }
                } else {
                    // Rewrites the field from the stored value even when the parsed numbers
                    // already match.
                    rewriteWeeklyUsage();
                }
            }
        }

        private void rewriteWeeklyUsage() {
            // The watcher removes itself before setText and adds itself back afterwards. Without
            // that, setText would call onTextChanged again and recurse.
            editWeeklyUsage.removeTextChangedListener(this);
            editWeeklyUsage.selectAll();
            editWeeklyUsage.setText(String.valueOf(currentCustomerProduct.getWeeklyUsage()));
            editWeeklyUsage.addTextChangedListener(this);
        }

        private void processTextChangeWeeklyUsageBM6() {
            int weeklyUsage = Utils.getInteger(editWeeklyUsage.getText().toString());
            // The label shows whenever the parsed value differs from the stored weekly usage.
            txtOriginalWeeklyUsage.setVisibility(
                    (weeklyUsage != currentCustomerProduct.getWeeklyUsage()) ?
                            TextView.VISIBLE : TextView.INVISIBLE);

            //Check contract limit here

            if (weeklyUsage > currentCustomerProduct.getWeeklyUsage() &&
                    currentCustomerProdQMGLimit != null) {
                //Gets how many times the original weekly usage fits into the new weekly usage

                if (currentCustomerProduct.getWeeklyUsage() != 0) {
                    // Integer division gives how many whole times the stored usage fits into the
                    // new one. For example, stored 10 and new 25 give 2. A stored 0 leaves the
                    // typed value unchanged.
                    weeklyUsage = weeklyUsage / currentCustomerProduct.getWeeklyUsage();
                }


                // The limit is checked only with exactly one consumption point product, a positive
                // stored usage and a pending transaction whose Long8 is positive. This branch
                // reads currentTransactionForCustomerProduct, so that transaction must exist when
                // it is reached.
                if (consumptionPointProdList.size() == 1 && currentCustomerProduct.getWeeklyUsage() > 0 && currentTransactionForCustomerProduct.getLong8() > 0) {
                    QMGMaximumCheckProcess content = new QMGMaximumCheckProcess(currentActivity, currentCustomerProdQMGLimit, currentCustomerProduct, weeklyUsage);
                    content.isMaxContractQtyExceededForBM6(consumptionPointProdList.get(0));
                }
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Action for YES: deletes the transactions of the selected consumption point product,
     * or quits the contract product when the "Return All Inventory" question was asked.
     */
    @Override
    public void actionYes() {
        // In the cancel flow, every transaction of the selected consumption point product is
        // deleted. Extra records tied to some types are removed first.
        if (!showQuitContractProductQuestion) {
            //Method triggered when YES is clicked on the cancelTransaction warning.
            //It deletes all transactions related to the consumptionPointProduct
            List<TransactionDTO> listSelectedTrnProd = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getTransactionsForConsPointProduct(selectedConsPointProduct.getId());

            for (TransactionDTO trnSelectedProduct : listSelectedTrnProd) {
                // delete the consumption point product for transactions of type 505
                if (trnSelectedProduct.getType() == 505) {
                    // A 505 transaction's consumption point product is deleted with it.
                    DatabaseHelper.getInstance().getConsumpPointProdDBManager().delete(trnSelectedProduct.getConsumpPointProdDTO());
                }

                // delete newly added CP product delivery for modify delivery transactions (507)
                if (trnSelectedProduct.getType() == 507
                        && trnSelectedProduct.getLong6() != null) {
                    // For a 507 transaction with Long6 set, its delivery row is passed to
                    // deleteConsPointProdDelIfNewlyAdded before the transaction itself is deleted.
                    DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().deleteConsPointProdDelIfNewlyAdded(trnSelectedProduct);
                }

                // Each transaction is deleted after its dependent records have been handled.
                DatabaseHelper.getInstance().getTransactionDBManager().delete(trnSelectedProduct);
            }

            //Gets current transactions since they have been deleted
            currentTransactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());

            //Populates the Recycle View again since the list has changed
            populateRecycleView();
            //Calls the method that checks whether the button 'Add new Consumption Point' has to be showed.
            refreshBtnAddConsumPointVisibility();
            // After the deletes, the pending transaction, list, add button and quantity sums are
            // all rebuilt from the database.
            updateFieldsBillingQtyAndCircInvQty();

        } else {
            //Method triggered when YES is clicked on the "Return All Inventory" Question.
            processQuitContractProduct(selectedQuitReasonCode);
        }

    }

    @Override
    public void actionNo() {
        // In the quit flow, No means the inventory is not returned, so the flag is cleared before
        // quitting. In the cancel flow, No only resyncs the quantity fields.
        if (showQuitContractProductQuestion) {
            returnAllInventoryOnQuitProduct = false;
            processQuitContractProduct(selectedQuitReasonCode);
        } else {
            updateFieldsBillingQtyAndCircInvQty();
        }
    }

    /**
     * Method that shows the button 'Add new Consumption Point' in case there are more Consumption Points that don't have products.
     */
    protected void refreshBtnAddConsumPointVisibility() {
        // The cached list of consumption points without products is refreshed as well, and the
        // button is visible only when that list is non-empty.
        List<ConsumptionPointDTO> listConsPointWithoutProd = DatabaseHelper.getInstance()
                .getConsumptionPointDBManager()
                .getConsumptionPointsWithoutProducts();
        consPointWithoutProducts = listConsPointWithoutProd;
        btnAddConsumPoint.setVisibility(
                listConsPointWithoutProd != null && !listConsPointWithoutProd.isEmpty()
                        ? View.VISIBLE : View.GONE
        );
        // With the BILLINGMETHOD6 module and more than one consumption point product, the button
        // is hidden whatever the first check decided. This reads consumptionPointProdList, which
        // must already be loaded.
        btnAddConsumPoint.setVisibility(RouteAssistantApp.hasModule("BILLINGMETHOD6")
                && consumptionPointProdList.size() > 1 ? View.GONE : btnAddConsumPoint.getVisibility());
    }

    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode) {
        // With a positive circulating inventory, the reason code is held and the return-all
        // question is asked with Yes as the default answer. Empty, non-numeric or 0 inventory
        // quits at once.
        if (Utils.isNumber(editCirculatingInv.getText().toString())
                && Integer.parseInt(editCirculatingInv.getText().toString()) > 0) {
            returnAllInventoryOnQuitProduct = true;
            showQuitContractProductQuestion = true;
            selectedQuitReasonCode = reasonCode;
            askReturnAllInventoryOnQuit();
        } else {
            processQuitContractProduct(reasonCode);
        }
    }

    private void processQuitContractProduct(ReasonCodeDTO selectedQuitReasonCode) {
        try {
            // All four steps run in one ORMLite database transaction, so an exception rolls them
            // back together. The 507 dates are moved to today before
            // quitAllDeliveryConsPointProducts adds new 507 records, which are already dated
            // today.
            TransactionManager
                    .callInTransaction(
                            DatabaseHelper.getInstance().getConnectionSource(),
                            () -> {
                                createQuitProdBillingTrans(selectedQuitReasonCode);
                                changeDateOfModifyProductDeliveryTransToMatchProductQuitDate();
                                quitAllDeliveryConsPointProducts();
                                deleteOrdersForContractProduct();
                                return null;
                            });
        } catch (Exception e) {
            // A failure is only logged. The screen finishes whether or not the quit was stored.
            RaLog.e("", e.getMessage(), e);
        }
        // Close this screen
        finish();
    }

    private void createQuitProdBillingTrans(ReasonCodeDTO selectedQuitReasonCode) {

        // Creates a 501 quit billing transaction dated today with the product's PlpcID, billing
        // screen and the reason code id. It uses create rather than createOrUpdate, and the reason
        // code must be non-null.
        TransactionDTO transaction = new TransactionDTO();
        transaction.setRouteDto(currentRoute);
        transaction.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            transaction.setStopID(currentStop.getOriginalID());
            transaction.setStopDto(currentStop);
        }
        transaction.setType(501);
        transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transaction.setExportedTimestamp(null);
        transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transaction.setCustomerProductDTO(currentCustomerProduct);
        transaction.setLongDate1(ABSDateUtils.getLocalDateLong());
        transaction.setLong1(currentCustomerProduct.getPlpcID());
        transaction.setLong2(currentCustomerProduct.getBillingScreenId());
        transaction.setLong3(selectedQuitReasonCode.getReasonCodeID());

        DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
    }

    /**
     * Method that changes the date of the modify product delivery transactions to the productQuit one.
     */
    private void changeDateOfModifyProductDeliveryTransToMatchProductQuitDate() {

        // Every existing 507 transaction of this customer product gets today's date and is updated
        // in place.
        List<TransactionDTO> listTransDelivery = DatabaseHelper.getInstance().getTransactionDBManager().
                getTransactionsForCustomerProductAndType(currentCustomerProduct.getId(), 507);

        for (TransactionDTO delTran : listTransDelivery) {
            delTran.setLongDate1(ABSDateUtils.getLocalDateLong());
            DatabaseHelper.getInstance().getTransactionDBManager().update(delTran);
        }
    }

    /**
     * Checks if any field on the activity has been changed (Rental Amount, Replacement, Sale, Wash,
     * SRC, insurances and billing comment).
     *
     * @return a boolean that indicates if any field has been modified, or not.
     */
    protected boolean isAnyFieldChanged() {

        // While an exceed-decrease adjustment is flagged on RouteAssistantApp, nothing counts as
        // changed, so saving stays disabled.
        if (RouteAssistantApp.isExceedDecreaseAdjustment()) {
            return false;
        }

        Double rentPrice = getCurrentCustomerProductRentPrice();

        // A price counts as changed when no price is stored and the field is visible with text, or
        // when billing is editable and the typed number differs after both are formatted to price
        // decimals. For example, stored 3.5 and typed "3.50" both format to 3.50, so they are
        // unchanged. Rent compares against the frequency price when a frequency is selected.
        if ((rentPrice == null
                && editRentalAmount.isShown()
                && !"".equals(editRentalAmount.getText().toString()))
                || (isBillingEditable
                && Utils.isNumber(editRentalAmount.getText().toString())
                && !"".equals(editRentalAmount.getText().toString())
                && !Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals())
                .equals(Utils.formatDouble(Double.parseDouble(editRentalAmount.getText().toString()),
                        RouteAssistantApp.getNoOfPriceDecimals())))) {
            return true;
        }

        if (((currentCustomerProduct.getReplacementPrice() == null && editReplacementAmount.isShown()
                && !"".equals(editReplacementAmount.getText().toString())) || (isBillingEditable
                && Utils.isNumber(editReplacementAmount.getText().toString())
                && !"".equals(editReplacementAmount.getText().toString())
                && !Utils.formatDouble(currentCustomerProduct.getReplacementPrice(),
                RouteAssistantApp.getNoOfPriceDecimals())
                .equals(Utils.formatDouble(Double.parseDouble(editReplacementAmount.getText().toString()),
                        RouteAssistantApp.getNoOfPriceDecimals()))))) {
            return true;
        }

        if ((currentCustomerProduct.getSalesPrice() == null && editSale.isShown()
                && !"".equals(editSale.getText().toString())) || (isBillingEditable
                && Utils.isNumber(editSale.getText().toString()) && !"".equals(editSale.getText().toString())
                && !Utils.formatDouble(currentCustomerProduct.getSalesPrice(),
                RouteAssistantApp.getNoOfPriceDecimals())
                .equals(Utils.formatDouble(Double.parseDouble(editSale.getText().toString()),
                        RouteAssistantApp.getNoOfPriceDecimals())))) {
            return true;
        }

        if ((currentCustomerProduct.getWashPrice() == null && editWash.isShown()
                && !"".equals(editWash.getText().toString())) || (isBillingEditable
                && Utils.isNumber(editWash.getText().toString()) && !"".equals(editWash.getText().toString())
                && !Utils.formatDouble(currentCustomerProduct.getWashPrice(),
                RouteAssistantApp.getNoOfPriceDecimals())
                .equals(Utils.formatDouble(Double.parseDouble(editWash.getText().toString()),
                        RouteAssistantApp.getNoOfPriceDecimals())))) {
            return true;
        }

        // SRC follows the logistic flag and compares at 2 decimals.
        if ((currentCustomerProduct.getSysReplPerc() == null && editSrc.isShown()) || (isLogisticEditable
                && Utils.isNumber(editSrc.getText().toString()) && !"".equals(editSrc.getText().toString())
                && !Utils.formatDouble(currentCustomerProduct.getSysReplPerc(), 2)
                .equals(Utils.formatDouble(Double.parseDouble(editSrc.getText().toString()), 2)))) {
            return true;
        }

        // If insurances are read only or not modified, only the billing comment is checked
        if ((!isInsuranceEditable && RouteAssistantApp.hasModule("INSURANCEMMPREADONLY")
                && RouteAssistantApp.hasModule("INSURANCEMLPREADONLY")) || !isInsuranceModified()) {
            // With a pending transaction, the comment counts as changed when it differs from the
            // transaction's String1. Without one, any non-empty comment counts as a change. If
            // insurance is editable and modified, the method returns true without looking at the
            // comment.
            if (currentTransactionForCustomerProduct != null || !"".equals(editBillingComment.getText().toString())) {
                if (currentTransactionForCustomerProduct == null || !currentTransactionForCustomerProduct.getString1().equals(editBillingComment.getText().toString())) {
                    return true; // It is true so Billing comment has been modified
                }
            }
            return false;
        }

        return true;
    }

    private Double getCurrentCustomerProductRentPrice() {
        // The selected frequency's rent takes precedence over the product's own rent price.
        return currentDeliveryFrequency != null
                ? currentDeliveryFrequency.getRentPrice()
                : currentCustomerProduct.getRentPrice();
    }

    protected void createEditBillingTransaction() {
        // Everything runs in one ORMLite database transaction. The transaction is fetched or
        // built, insurance rows are updated, prices and the product are changed in memory, and
        // then the product and transaction are stored together.
        try {
            TransactionManager
                    .callInTransaction(
                            DatabaseHelper.getInstance().getConnectionSource(),
                            () -> {
                                TransactionDTO trnEditBillingSetup = createNewEditBillingTransaction();
                                // This must come after createNewEditBillingTransaction, because
                                // populateInsuranceType acts only on 504 or 500 transactions and
                                // every transaction returned above has one of these types.
                                populateInsuranceType(trnEditBillingSetup);


                                // Set the Rent price on the transaction and the customerProduct
                                setRentPriceForTransAndCustProd(trnEditBillingSetup);

                                // If replacement transaction is new, first replacement price of
                                // currentCustomerProduct must be saved in trn field 3.
                                if (trnEditBillingSetup.getId() == null) {
                                    // Only a new transaction records the product's current
                                    // replacement price as the old price. A reused one keeps the
                                    // old price from its first save.
                                    trnEditBillingSetup.setDouble3(currentCustomerProduct.getReplacementPrice());
                                }

                                // The stored full-precision price is kept when the typed value
                                // equals its formatted form. Otherwise the typed value is used,
                                // and it also becomes the product's new replacement price.
                                trnEditBillingSetup.setDouble4(getCorrectPrice(trnEditBillingSetup.getDouble3(),
                                        Utils.getDouble(editReplacementAmount.getText().toString())));

                                // Update Replacement on current CustomerProductDTO
                                currentCustomerProduct.setReplacementPrice(trnEditBillingSetup.getDouble4());
                                trnEditBillingSetup.setLongDate1(
                                        currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()
                                                ? ABSDateUtils.getLocalDateLong()
                                                : ABSDateUtils.fromLocalDateToLong(startDate)
                                );

                                // The product's active date follows the transaction date: today
                                // for BM6 and startDate otherwise.
                                currentCustomerProduct.setDateActive(trnEditBillingSetup.getLongDate1());
                                trnEditBillingSetup.setString1(editBillingComment.getText().toString());
                                currentCustomerProduct.setBillingComment(editBillingComment.getText().toString());

                                // Subclasses may add screen-specific values here. The returned
                                // object is the one that gets stored.
                                trnEditBillingSetup = addOnTransactionParticularPerScreen(trnEditBillingSetup);

                                // The product is updated before createOrUpdate inserts or updates
                                // the transaction.
                                DatabaseHelper.getInstance().getCustProdDBMgr().update(currentCustomerProduct);
                                DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(trnEditBillingSetup);
                                // The refresh reloads the stored row, and its id is then kept in
                                // editTransactionID.
                                DatabaseHelper.getInstance().getTransactionDBManager().refresh(trnEditBillingSetup);
                                editTransactionID = trnEditBillingSetup.getId();

                                return null;
                            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
        // The screen closes whether the database transaction succeeded or only logged an
        // exception.
        finish();
    }

    private void setRentPriceForTransAndCustProd(TransactionDTO trnEditBillingSetup) {
        if (currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM3W.getScreenId()
                || currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId()
                || currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM4W.getScreenId()
                || currentCustomerProduct.getBillingScreenId() != BillingScreenDefinitionEnum.BM1D.getScreenId()) {
            // If rental transaction is new, first rent price of
            // currentCustomerProduct must be saved in trn field 1.
            if (trnEditBillingSetup.getId() == null) {
                // As with replacement, Double1 keeps the first rent seen when the transaction is
                // new. Double2 receives the chosen price, which also becomes the product's rent.
                trnEditBillingSetup.setDouble1(currentCustomerProduct.getRentPrice());
            }

            // Add DTO properties
            trnEditBillingSetup.setDouble2(getCorrectPrice(trnEditBillingSetup.getDouble1(),
                    Utils.getDouble(editRentalAmount.getText().toString())));

            // Update Rent on current CustomerProductDTO
            currentCustomerProduct.setRentPrice(trnEditBillingSetup.getDouble2());
        }
    }

    /**
     * Gets the corrects price.
     *
     * @param mandatoryPrice Price field from dto
     * @param editTextValue  Value from edit text
     * @return the mandatory price if mandatory price is not null and both of them have the same values, if not return the editTextValue
     */
    protected Double getCorrectPrice(Double mandatoryPrice, Double editTextValue) {
        // A null typed value gives null. When the stored price, formatted to price decimals and
        // parsed back, equals the typed value, the stored price is returned unchanged, keeping any
        // extra decimals. For example, stored 10.0 and typed 10.0 return the stored object, while
        // typed 12.0 returns 12.0.
        if (editTextValue == null) {
            return null;
        }

        if (mandatoryPrice != null &&
                Double.parseDouble(Utils.formatDouble(mandatoryPrice.doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()))
                        == editTextValue) {
            return mandatoryPrice;
        }
        return editTextValue;
    }

    /**
     * Shows the insurance fields and populates them with its values checking for CustomerProdInsPDTO object.
     */
    protected void showAndPopulateInsuranceFields() {
        // The insurance section shows only when at least one row exists. MMP and MLP carry
        // percentages and the other types carry prices. MLP stays hidden when the
        // BUDGETPROTECTIONMLP module is absent. Any other non-empty code fills the single
        // image-care slot, and the last such row wins.
        layoutProductInsuranceType.setVisibility(customerProdInsPList != null && !customerProdInsPList.isEmpty()
                ? View.VISIBLE : View.GONE);
        if (customerProdInsPList != null) {
            for (CustomerProdInsPDTO custProdInsP : customerProdInsPList) {
                if (custProdInsP.getInsuranceTypeCode().equals("MMP")) {
                    layoutMaterialMaintenanceProtection.setVisibility(View.VISIBLE);
                    mmpPrice = custProdInsP.getPercentage();
                    editMMP.setText(Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    // MMP is enabled or disabled directly by the INSURANCEMMPREADONLY module,
                    // while the other fields go through setContractAndHeaderSettings with their
                    // module or the insurance-editable flag.
                    editMMP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMMPREADONLY"));
                } else if (custProdInsP.getInsuranceTypeCode().equals("MLP")) {
                    layoutMaterialLossProtection.setVisibility(RouteAssistantApp.hasModule("BUDGETPROTECTIONMLP") ? View.VISIBLE : View.GONE);
                    mlpPrice = custProdInsP.getPercentage();
                    editMLP.setText(Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editMLP.setContractAndHeaderSettings(!RouteAssistantApp.hasModule("INSURANCEMLPREADONLY"));
                } else if (custProdInsP.getInsuranceTypeCode().equals("GMP")) {
                    layoutGarmentMaintenanceProtection.setVisibility(View.VISIBLE);
                    gmpPrice = custProdInsP.getPrice();
                    editGMP.setText(Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editGMP.setContractAndHeaderSettings(isInsuranceEditable);
                } else if (custProdInsP.getInsuranceTypeCode().equals("GSP")) {
                    layoutGarmentSetupProtection.setVisibility(View.VISIBLE);
                    gspPrice = custProdInsP.getPrice();
                    editGSP.setText(Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editGSP.setContractAndHeaderSettings(isInsuranceEditable);
                } else if (custProdInsP.getInsuranceTypeCode().equals("GLP")) {
                    layoutGarmentLossProtection.setVisibility(View.VISIBLE);
                    glpPrice = custProdInsP.getPrice();
                    editGLP.setText(Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editGLP.setContractAndHeaderSettings(isInsuranceEditable);
                } else if (custProdInsP.getInsuranceTypeCode().equals("GRP")) {
                    layoutGarmentRepairProtection.setVisibility(View.VISIBLE);
                    grpPrice = custProdInsP.getPrice();
                    editGRP.setText(Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editGRP.setContractAndHeaderSettings(isInsuranceEditable);
                } else if (custProdInsP.getInsuranceTypeCode() != null && !custProdInsP.getInsuranceTypeCode().isEmpty()) {

                    // The image-care label shows the raw type code of the row.
                    layoutImageCareInsurance.setVisibility(View.VISIBLE);
                    imageCarePrice = custProdInsP.getPrice();
                    txtImageCareInsuranceType.setText(custProdInsP.getInsuranceTypeCode());
                    editImageCareIns.setText(Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editImageCareIns.setContractAndHeaderSettings(isInsuranceEditable);
                }
            }
        }

        // show original values
        refreshInsuranceFieldsData();
    }

    /**
     * Initializes View and Layout elements for the insurance fields.<br/>
     */
    protected void initInsuranceFields() {

        // Binds the insurance views, filters them like other price fields and loads the insurance
        // rows for the current product. initListeners and showAndPopulateInsuranceFields use these
        // afterwards.
        layoutProductInsuranceType = (LinearLayout) findViewById(R.id.layoutProductInsuranceType);

        layoutMaterialMaintenanceProtection = (LinearLayout) findViewById(R.id.layoutMaterialMaintenanceProtection);
        layoutGarmentSetupProtection = (LinearLayout) findViewById(R.id.layoutGarmentSetupProtection);
        layoutGarmentMaintenanceProtection = (LinearLayout) findViewById(R.id.layoutGarmentMaintenanceProtection);
        layoutGarmentLossProtection = (LinearLayout) findViewById(R.id.layoutGarmentLossProtection);
        layoutGarmentRepairProtection = (LinearLayout) findViewById(R.id.layoutGarmentRepairProtection);
        layoutImageCareInsurance = (LinearLayout) findViewById(R.id.layoutImageCareInsurance);
        layoutMaterialLossProtection = (LinearLayout) findViewById(R.id.layoutMaterialLossProtection);

        editMMP = (AccessRestrictedEditText) findViewById(R.id.editMMP);
        editMMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editGSP = (AccessRestrictedEditText) findViewById(R.id.editGSP);
        editGSP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editGMP = (AccessRestrictedEditText) findViewById(R.id.editGMP);
        editGMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editGLP = (AccessRestrictedEditText) findViewById(R.id.editGLP);
        editGLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editGRP = (AccessRestrictedEditText) findViewById(R.id.editGRP);
        editGRP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editImageCareIns = (AccessRestrictedEditText) findViewById(R.id.editImageCareIns);
        editImageCareIns.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editMLP = (AccessRestrictedEditText) findViewById(R.id.editMLP);
        editMLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        txtOriginalMMP = (TextView) findViewById(R.id.txtOriginalMMP);
        txtOriginalGSP = (TextView) findViewById(R.id.txtOriginalGSP);
        txtOriginalGMP = (TextView) findViewById(R.id.txtOriginalGMP);
        txtOriginalGLP = (TextView) findViewById(R.id.txtOriginalGLP);
        txtOriginalGRP = (TextView) findViewById(R.id.txtOriginalGRP);
        txtOriginalImageCreIns = (TextView) findViewById(R.id.txtOriginalImageCreIns);
        txtImageCareInsuranceType = (TextView) findViewById(R.id.txtImageCareInsuranceType);
        txtOriginalMLP = (TextView) findViewById(R.id.txtOriginalMLP);

        // The rows loaded here are the ones populateInsuranceType edits in place and saves.
        customerProdInsPList = DatabaseHelper.getInstance().getCustomerProdInsPDBManager().getCustProdInsPList();
    }

    /**
     * Sets the label for the original prices of insurance fields.
     */
    protected void refreshInsuranceFieldsData() {
        // Original-value labels are struck through so they read as the previous value next to the
        // edited field.
        txtOriginalMMP.setPaintFlags(txtOriginalMMP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGSP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGMP.setPaintFlags(txtOriginalGMP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGLP.setPaintFlags(txtOriginalGLP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGRP.setPaintFlags(txtOriginalGRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalImageCreIns.setPaintFlags(txtOriginalImageCreIns.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalMLP.setPaintFlags(txtOriginalMLP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // Percentage types MMP and MLP get a "% " prefix and price types get "$ ". Types absent
        // from the list show their baseline of 0.
        txtOriginalMMP.setText("% " + Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGSP.setText("$ " + Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGMP.setText("$ " + Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGLP.setText("$ " + Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGRP.setText("$ " + Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalImageCreIns.setText("$ " + Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalMLP.setText("% " + Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
    }

    /**
     * Adds the listeners for the insurance EditTexts that show the original price of the insurance
     * when its value has been modified.
     */
    protected void initInsuranceListeners() {
        editMMP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Each insurance watcher shows its label when the typed value differs from the
                // baseline formatted to price decimals and parsed back. For example, with 2
                // decimals a baseline of 1.5 hides the label for 1.5 and shows it for 1.6.
                double value = Utils.getDouble(editMMP.getText().toString());
                txtOriginalMMP.setVisibility((value != Double.valueOf(
                        Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                        TextView.VISIBLE : TextView.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editGSP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                double value = Utils.getDouble(editGSP.getText().toString());
                txtOriginalGSP.setVisibility(
                        (value != Double.valueOf(
                                Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                                TextView.VISIBLE : TextView.INVISIBLE
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editGMP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                double value = Utils.getDouble(editGMP.getText().toString());
                txtOriginalGMP.setVisibility(
                        (value != Double.valueOf(
                                Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                                TextView.VISIBLE : TextView.INVISIBLE
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editGLP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                double value = Utils.getDouble(editGLP.getText().toString());
                txtOriginalGLP.setVisibility(
                        (value != Double.valueOf(
                                Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                                TextView.VISIBLE : TextView.INVISIBLE
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editGRP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                double value = Utils.getDouble(editGRP.getText().toString());
                txtOriginalGRP.setVisibility(
                        (value != Double.valueOf(
                                Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                                TextView.VISIBLE : TextView.INVISIBLE
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editImageCareIns.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                double value = Utils.getDouble(editImageCareIns.getText().toString());
                txtOriginalImageCreIns.setVisibility(
                        (value != Double.valueOf(
                                Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                                TextView.VISIBLE : TextView.INVISIBLE
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        editMLP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                double value = Utils.getDouble(editMLP.getText().toString());
                txtOriginalMLP.setVisibility(
                        (value != Double.valueOf(
                                Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()))) ?
                                TextView.VISIBLE : TextView.INVISIBLE
                );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Assign percentage or price of the Insurances into a transaction before saving to db.
     *
     * @param trnEditBillingSetup Transacation to Update
     */
    protected void populateInsuranceType(TransactionDTO trnEditBillingSetup) {
        // Runs only for 504 or 500 transactions. Each row's code goes into a string slot and its
        // old and new values into a pair of double slots, then the row takes the new value and is
        // saved, changed or not.
        if (customerProdInsPList != null) {
            if (trnEditBillingSetup.getType() == 504
                    || trnEditBillingSetup.getType() == 500) {
                for (CustomerProdInsPDTO custProdInsP : customerProdInsPList) {
                    // Slots are shared: MMP, GSP and image care use String2, Double11 and
                    // Double12, and MLP and GMP use String3, Double13 and Double14. A later row in
                    // the list overwrites an earlier one in the same slot. Old MMP and MLP values
                    // come from the row, the others from the baselines.
                    if (custProdInsP.getInsuranceTypeCode().equals("MMP")) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString2(custProdInsP.getInsuranceTypeCode());
                        // Set old percentage of Insurance
                        trnEditBillingSetup.setDouble11(custProdInsP.getPercentage());
                        // Set new percentage of Insurance
                        trnEditBillingSetup.setDouble12(Utils.getDouble(editMMP.getText().toString()));
                        // Set percentage into the Insurance
                        custProdInsP.setPercentage(trnEditBillingSetup.getDouble12());
                    } else if (custProdInsP.getInsuranceTypeCode().equals("MLP")) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString3(custProdInsP.getInsuranceTypeCode());
                        // Set old percentage of Insurance
                        trnEditBillingSetup.setDouble13(custProdInsP.getPercentage());
                        // Set new percentage of Insurance
                        trnEditBillingSetup.setDouble14(Utils.getDouble(editMLP.getText().toString()));
                        // Set percentage into the Insurance
                        custProdInsP.setPercentage(trnEditBillingSetup.getDouble14());
                    } else if (custProdInsP.getInsuranceTypeCode().equals("GSP")) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString2(custProdInsP.getInsuranceTypeCode());
                        // Set old price of Insurance
                        trnEditBillingSetup.setDouble11(gspPrice);
                        // Set new price of Insurance
                        trnEditBillingSetup.setDouble12(Utils.getDouble(editGSP.getText().toString()));
                        // Set price into the Insurance
                        custProdInsP.setPrice(trnEditBillingSetup.getDouble12());
                    } else if (custProdInsP.getInsuranceTypeCode().equals("GMP")) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString3(custProdInsP.getInsuranceTypeCode());
                        // Set old price of Insurance
                        trnEditBillingSetup.setDouble13(gmpPrice);
                        // Set new price of Insurance
                        trnEditBillingSetup.setDouble14(Utils.getDouble(editGMP.getText().toString()));
                        // Set price into the Insurance
                        custProdInsP.setPrice(trnEditBillingSetup.getDouble14());
                    } else if (custProdInsP.getInsuranceTypeCode().equals("GLP")) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString4(custProdInsP.getInsuranceTypeCode());
                        // Set old price of Insurance
                        trnEditBillingSetup.setDouble15(glpPrice);
                        // Set new price of Insurance
                        trnEditBillingSetup.setDouble16(Utils.getDouble(editGLP.getText().toString()));
                        // Set price into the Insurance
                        custProdInsP.setPrice(trnEditBillingSetup.getDouble16());
                    } else if (custProdInsP.getInsuranceTypeCode().equals("GRP")) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString5(custProdInsP.getInsuranceTypeCode());
                        // Set old price of Insurance
                        trnEditBillingSetup.setDouble17(grpPrice);
                        // Set new price of Insurance
                        trnEditBillingSetup.setDouble18(Utils.getDouble(editGRP.getText().toString()));
                        // Set price into the Insurance
                        custProdInsP.setPrice(trnEditBillingSetup.getDouble18());
                    } else if (custProdInsP.getInsuranceTypeCode() != null && !custProdInsP.getInsuranceTypeCode().isEmpty()) {
                        // Set Insurance type instance in transaction fields
                        trnEditBillingSetup.setString2(custProdInsP.getInsuranceTypeCode());
                        // Set old price of Insurance
                        trnEditBillingSetup.setDouble11(imageCarePrice);
                        // Set new price of Insurance
                        trnEditBillingSetup.setDouble12(Utils.getDouble(editImageCareIns.getText().toString()));
                        // Set price into the Insurance
                        custProdInsP.setPrice(trnEditBillingSetup.getDouble12());
                    }

                    // Updates the insurance field on DB
                    DatabaseHelper.getInstance().getCustomerProdInsPDBManager().update(custProdInsP);
                }
            }
        }
    }

    /**
     * Compares the values in database and the ones displayed in the screens for insurance amd percentages.
     *
     * @return true If are different or false in other cases
     */
    protected boolean isInsuranceModified() {
        // Stops at the first row whose field text differs from the stored value formatted to price
        // decimals. A null list or all matching rows give false.
        if (customerProdInsPList != null) {
            for (CustomerProdInsPDTO custProdInsP : customerProdInsPList) {
                boolean modifiedField = true;
                if (custProdInsP.getInsuranceTypeCode().equals("MMP")) {
                    // modifiedField holds true when the texts match, so a mismatch makes the check
                    // below return true. The comparison is textual: with 2 decimals, "2.5" against
                    // "2.50" counts as modified.
                    modifiedField = editMMP.getText().toString().equals(Utils.formatDouble(custProdInsP.getPercentage(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (custProdInsP.getInsuranceTypeCode().equals("MLP")) {
                    modifiedField = editMLP.getText().toString().equals(Utils.formatDouble(custProdInsP.getPercentage(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (custProdInsP.getInsuranceTypeCode().equals("GMP")) {
                    modifiedField = editGMP.getText().toString().equals(Utils.formatDouble(custProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (custProdInsP.getInsuranceTypeCode().equals("GSP")) {
                    modifiedField = editGSP.getText().toString().equals(Utils.formatDouble(custProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (custProdInsP.getInsuranceTypeCode().equals("GLP")) {
                    modifiedField = editGLP.getText().toString().equals(Utils.formatDouble(custProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (custProdInsP.getInsuranceTypeCode().equals("GRP")) {
                    modifiedField = editGRP.getText().toString().equals(Utils.formatDouble(custProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                } else if (custProdInsP.getInsuranceTypeCode() != null && !custProdInsP.getInsuranceTypeCode().isEmpty()) {
                    modifiedField = editImageCareIns.getText().toString().equals(Utils.formatDouble(custProdInsP.getPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
                }

                // Rows whose code matches no branch keep the initial true and never count as
                // modified.
                if (!modifiedField) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Populates the original values of the fields on the Layout and make visible some others if has
     * to capture more data
     */
    protected void populateOriginalValues() {

        // Labels come from the pending 500 or 504 transaction when one exists and from the
        // customer product otherwise. Which labels are visible is left to the watchers.
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalMinUsage.setPaintFlags(txtOriginalMinUsage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSale.setPaintFlags(txtOriginalSale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalWeeklyUsage.setPaintFlags(txtOriginalWeeklyUsage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        //When there is a pending transaction of type 500 or 504


        if (currentTransactionForCustomerProduct != null &&
                (currentTransactionForCustomerProduct.getType() == 500
                        || currentTransactionForCustomerProduct.getType() == 504)) {

            //Use the frequency price when the transaction was made for another frequency
            if (currentDeliveryFrequency != null
                    && currentTransactionForCustomerProduct.getLong4().longValue() != currentDeliveryFrequency.getDeliveryFrequency()) {

                // When the transaction's Long4 frequency differs from the selected frequency, the
                // rent label uses the frequency price. Otherwise it uses the transaction's Double2
                // rent, with null shown as 0.
                txtOriginalRental.setText("$ " + Utils.formatDouble((currentDeliveryFrequency.getRentPrice() != null
                        ? currentDeliveryFrequency.getRentPrice() : 0.0), RouteAssistantApp.getNoOfPriceDecimals()));
            } else {
                txtOriginalRental.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble2() != null
                                ? currentTransactionForCustomerProduct.getDouble2() : 0.0,
                        RouteAssistantApp.getNoOfPriceDecimals()));
            }

            // From the pending transaction, Double4 gives the replacement label, Double7 gives SRC
            // at 2 decimals, Double5 gives min usage and Double9 gives wash. Each null value shows
            // as 0.
            txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble4() != null
                            ? currentTransactionForCustomerProduct.getDouble4() : 0.0,
                    RouteAssistantApp.getNoOfPriceDecimals()));

            txtOriginalSrc.setText(Utils.formatDouble(currentTransactionForCustomerProduct.getDouble7() != null
                    ? currentTransactionForCustomerProduct.getDouble7() : 0.0, 2) + "%");

            txtOriginalMinUsage.setText(currentTransactionForCustomerProduct.getDouble5() != null
                    ? (currentTransactionForCustomerProduct.getDouble5()) + "%" : "0.0%");

            txtOriginalWash.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble9() != null
                    ? currentTransactionForCustomerProduct.getDouble9() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));
            if (currentTransactionForCustomerProduct.getCustomerProductDTO().getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
                txtOriginalSale.setText("$ " + Utils.formatDouble(currentTransactionForCustomerProduct.getDouble1() != null
                                ? currentTransactionForCustomerProduct.getDouble1() : 0.0,
                        RouteAssistantApp.getNoOfPriceDecimals()));
            }

            // For BM4W the wash label is replaced with Double1. For SAL, Double1 instead fills the
            // sale label.
            if (currentTransactionForCustomerProduct.getCustomerProductDTO().getBillingScreenId() == BillingScreenDefinitionEnum.BM4W.getScreenId()) {
                txtOriginalWash.setText("$ " + Utils.formatDouble(
                        currentTransactionForCustomerProduct.getDouble1() != null
                                ? currentTransactionForCustomerProduct.getDouble1() : 0,
                        RouteAssistantApp.getNoOfPriceDecimals()));
            }

            // BM6 takes its original weekly usage from the transaction's Long9, with null shown as
            // 0.
            if (currentTransactionForCustomerProduct.getCustomerProductDTO().getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()) {
                txtOriginalWeeklyUsage.setText(String.valueOf(currentTransactionForCustomerProduct.getLong9() != null
                        ? currentTransactionForCustomerProduct.getLong9() : 0));
            }


        } else {
            //If there is not transaction related to the CustomerProduct

            if (currentDeliveryFrequency != null) {
                // Without a pending transaction, rent comes from the selected frequency or from
                // the product, and the other labels come from the product's stored prices, with
                // null shown as 0.
                txtOriginalRental.setText("$ " + Utils.formatDouble(currentDeliveryFrequency.getRentPrice() != null
                                ? currentDeliveryFrequency.getRentPrice() : 0.0,
                        RouteAssistantApp.getNoOfPriceDecimals()));
            } else {
                txtOriginalRental.setText("$ " + Utils.formatDouble(currentCustomerProduct.getRentPrice() != null
                                ? currentCustomerProduct.getRentPrice() : 0.0,
                        RouteAssistantApp.getNoOfPriceDecimals()));
            }

            txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentCustomerProduct.getReplacementPrice() != null
                            ? currentCustomerProduct.getReplacementPrice() : 0.0,
                    RouteAssistantApp.getNoOfPriceDecimals()));

            txtOriginalMinUsage.setText(currentCustomerProduct.getMinimumTurnAround() + "%");

            txtOriginalSrc.setText(Utils.formatDouble(currentCustomerProduct.getSysReplPerc() != null
                    ? currentCustomerProduct.getSysReplPerc() : 0.0, 2) + "%");

            txtOriginalWash.setText("$ " + Utils.formatDouble(currentCustomerProduct.getWashPrice() != null
                    ? currentCustomerProduct.getWashPrice() : 0.0, RouteAssistantApp.getNoOfPriceDecimals()));

            txtOriginalSale.setText("$ " + Utils.formatDouble(currentCustomerProduct.getSalesPrice() != null
                    ? currentCustomerProduct.getSalesPrice() : 0.0,
                    RouteAssistantApp.getNoOfPriceDecimals()));

            if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()) {
                txtOriginalWeeklyUsage.setText(String.valueOf(currentCustomerProduct.getWeeklyUsage()));
            }
        }
    }

    /**
     * Method to set the start date and the comment of the contract from a Transaction if its available.
     */
    public void setStartDateAndComment() {
        // A product with PlpcID -1 first shows its active date. A pending transaction's date, when
        // present, then overrides it, and its comment fills the billing comment field.
        if (currentCustomerProduct.getPlpcID() == -1) {
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                    getApplicationContext(),
                    ABSDateUtils.fromLongToLocalDate(currentCustomerProduct.getDateActive()).atStartOfDay(),
                    false));
        }

        if (currentTransactionForCustomerProduct != null) {
            // Filling the comment fires its watcher, which refreshes the menu.
            editBillingComment.setText(currentTransactionForCustomerProduct.getString1());

            // add transaction start date
            if (currentTransactionForCustomerProduct.getLongDate1() != null) {
                txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                        getApplicationContext(),
                        ABSDateUtils.fromLongToLocalDate(
                                currentTransactionForCustomerProduct.getLongDate1()).atStartOfDay(),
                        false));
            }
        }
    }

    public LocalDate getStartDate() {
        // Tomorrow unless a later date was picked. onDatePicked rejects today and earlier dates.
        return startDate;
    }

    /**
     * Returns true when BM6 delivery QTY has been modified.
     *
     * @return BM6 Delivery QTY has been modified.
     */
    public boolean isBM6DeliveryModified() {
        // True when any 507 transaction of this product has Long8 different from Long7. The weekly
        // usage watcher blocks edits in that case.
        TransactionDTO transBM6DelMod = DatabaseHelper.getInstance().getTransactionDBManager().
                getTransactionsForCustomerProductAndType(currentCustomerProduct.getId(), 507
                ).stream().filter(trn -> !trn.getLong8().equals(trn.getLong7())).findFirst().orElse(null);

        return transBM6DelMod != null;
    }

    /**
     * Shows a warning when a BM6 weekly usage tries to be modified and has already modified delivery qty
     */
    public void showBM6WeeklyUsageNotAllowedToModify() {
        // Built on currentActivity, so it must not be reached before onCreate has assigned it.
        new AlertDialog.Builder(currentActivity)
                .setCancelable(false)
                .setTitle(R.string.titleWarning)
                .setMessage(currentActivity.getResources().getString(R.string.msgBM6DeliveryQtyModified))
                .setPositiveButton(R.string.yes, (alrtDialog, which) -> alrtDialog.dismiss()).show();
    }

    /**
     * Searches in the transaction table the RSContractProdDTO used for the CustomerProductDTO and
     * it gets it from there
     *
     * @return retrieved contract from the CustomerProductDTO, null if not found
     */
    public RSContractProdDTO getContractProductFromTransaction() {
        // As a side effect, it reloads the customer product and the pending transaction into their
        // fields, replacing any unsaved in-memory changes to them.
        currentCustomerProduct = DatabaseHelper.getInstance()
                .getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());

        currentTransactionForCustomerProduct = DatabaseHelper.getInstance()
                .getTransactionDBManager().getTransactionForCustomerProductForContracts(currentCustomerProduct.getId());
        if (currentTransactionForCustomerProduct != null) {
            try {
                // Only a 500 transaction with Long1 set yields a contract product. Any exception
                // during the lookup is swallowed and results in null.
                if (currentTransactionForCustomerProduct.getType() == 500
                        && currentTransactionForCustomerProduct.getLong1() != null) {
                    return DatabaseHelper.getInstance()
                            .getContractProdDBManager().queryForId(currentTransactionForCustomerProduct.getLong1());
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Verify any {@link AccessRestrictedEditText} has any last minute restriction to apply.
     *
     * @return <code>true</code> if any edittext has any last minute decrease restriction to apply,
     * <code>false</code> otherwise.
     */
    public boolean areThereLastMinuteRestrictionsToApply() {
        // Collects the fifteen restricted inputs. Plain EditText fields such as circulating
        // inventory, total cost, rental cost and minimum cost are not included.
        List<AccessRestrictedEditText> editTextList = new ArrayList<>();
        editTextList.add(editRentalAmount);
        editTextList.add(editWash);
        editTextList.add(editReplacementAmount);
        editTextList.add(editSrc);
        editTextList.add(editBillingQty);
        editTextList.add(editMinUsage);
        editTextList.add(editMMP);
        editTextList.add(editGSP);
        editTextList.add(editGMP);
        editTextList.add(editGLP);
        editTextList.add(editGRP);
        editTextList.add(editImageCareIns);
        editTextList.add(editMLP);
        editTextList.add(editWeeklyUsage);
        editTextList.add(editSale);

        // anyMatch stops at the first field with a pending restriction. The menu save handler then
        // aborts the save.
        return editTextList.stream().anyMatch(AccessRestrictedEditText::areLastMinuteDecreaseRestrictionsApplied);
    }

    /**
     * Does nothing by default, method to be overridden if we need to add some extra things to the transaction.
     *
     * @param transaction transaction to complete
     * @return the transaction to be saved
     */
    protected TransactionDTO addOnTransactionParticularPerScreen(TransactionDTO transaction) {
        // The base screen stores the transaction as given. It is called inside the save's database
        // transaction, after prices, date and comment are set and before anything is stored.
        return transaction;
    }

    // ****************************** ABSTRACT METHODS **********************************************

    /**
     * Each concrete class will track each one of the billing screens shown in the Activity. It will
     * decide the text setting based on the billing screen/ delivery screen configured
     */
    protected abstract void refreshData();

    /**
     * Each concrete class will track each one of the billing screens shown in the Activity. It will
     * decide the fields to be displayed based on the billing screen/ delivery screen configured
     */
    protected abstract void updateFields();

    // *********************************** OVERRIDE METHODS ***************************************

    @Override
    public void onNoReasonCodeDialog() {
        /* Intentionally left blank*/
    }
}

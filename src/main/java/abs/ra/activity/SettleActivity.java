/*
 * Runs the settlement screen for the current invoice at a stop. It loads the stop, route and
 * invoice, shows the amount due, and takes the collected amount, an optional payment type and
 * check number, and a drawn or waived signature. On OK it writes a type 700 settlement
 * transaction, then opens the invoice list or the stop actions. onCreate must run initViewsAndData
 * before initListeners, and onResume's refreshData recomputes the totals. enableSignatureForm is
 * the central gate that decides which controls and OK are enabled; shared flags tell actionYes and
 * actionNo which yes/no dialog answered.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.emailinvoices.MarkOtherInvoicesActivity;
import abs.ra.activity.invoice.InvoiceSettlementProcess;
import abs.ra.customviews.AccessRestrictedButton;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.PaymentCompletionDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the yes/no dialog listener, so the confirm-amount, unmarked-other-invoices and cancel
 * questions all answer through the same actionYes and actionNo methods.
 */
public class SettleActivity
    extends AppCompatActivity
    implements QuestionYesNoDialog.QuestionYesNoDialogListener
{

    private static final String TAG = SettleActivity.class.getCanonicalName();

    /**
     * String used to identify in the Bundle(or in String) the parameter signature required
     */
    public static final String PARAM_SIGNATURE_REQUIRED = "PARAM_SIGNATURE_REQUIRED";
    /**
     * String used to identify in the Bundle(or in String) the parameter called from Settled Button
     */
    public static final String PARAM_CALLED_FROM_BTN_SETTLED = "PARAM_CALLED_FROM_BTN_SETTLED";

    /**
     * Compared against the amount text to catch a lone decimal point, which Double.parseDouble
     * would reject.
     */
    private static final String DOT = ".";

    // -------------------------- Constants for activities launching -------------------------- //
    public static final int LAUNCH_MARK_OTHER_INVOICES = 1;

    // screen components

    Button btnClear;
    Button btnOk;
    Button btnCancel;
    Button btnMarkOtherInvoices;

    /**
     * Made visible only when RAALLOWNOSIGNSETTLEMENT is 1; pressing it sets
     * isSignedWithNoSignature.
     */
    AccessRestrictedButton btnNoSignatureAvailable;

    TextView txtInvoiceNumber;
    TextView txtDate;
    TextView txtAmountValue;
    TextView textSignedBy;
    TextView txtPleaseSignHere;

    /**
     * Looked up only when raShowTotalToPay is 1 and stays null otherwise, so each use checks the
     * same setting.
     */
    TextView txtTotalToPayValue;
    TextView txtPayThisAmount;

    /**
     * Assigned only when isToShowPreviousPayment holds at load time.
     */
    TextView txtPreviousPaymentValue;

    /**
     * Assigned only when the stop has a next credit card payment date other than -1.
     */
    TextView txtNextCreditCardPaymentInfo;

    LinearLayout layoutPaymentType;
    LinearLayout layoutTotalToPay;
    LinearLayout layoutPreviousPayment;

    EditText editCheck;
    EditText editSignedBy;

    /**
     * The group, cash and check buttons are found only when showPaymentBy is set; rbCreditCard
     * also needs a next credit card date, and every use repeats these checks.
     */
    RadioGroup rgPayment;

    RadioButton rbCreditCard;

    RadioButton rbCash;

    RadioButton rbCheck;

    /**
     * AccessRestrictedEditText; setCheckInputTextHint relies on its isFieldEnabled rather than the
     * plain enabled state.
     */
    AccessRestrictedEditText editAmountCollected;

    GestureOverlayView gestureView;

    // values
    String signedBy;
    String checkNumber;
    /**
     * -1 means the amount field is empty or does not parse; updateCashCollected and
     * enableSignatureForm both write it.
     */
    double amountCollected;
    /**
     * Prebilled amount plus adjustments, rounded, and forced to 0 when a full credit transaction
     * exists for the invoice.
     */
    double totalDueCurrentInvoice;
    private InvoiceDTO currentInvoice;
    private StopDTO currentStop;
    private boolean signatureRequired;
    private boolean isCalledFromBtnSettled;
    private long nextCreditCardPaymentDate;
    private boolean showPaymentBy;
    private boolean enableMarkOtherInvoices;
    private boolean hasModuleUNFCUSTOM = false;
    private boolean hasModuleVertexTax = false;
    private List<OpenInvoiceDTO> openInvoiceList;
    private double previousPaymentValue;
    /**
     * Set just before the confirm-collected dialog is shown, so actionYes and actionNo can tell
     * that dialog's answer apart from the other questions.
     */
    private boolean isFromConfirmCollected;
    private int raShowTotalToPay;
    private int raAutoUseCodOpenPayment;
    private RouteDTO currentRoute;
    /**
     * True when the unmarked-other-invoices question was asked and no type 700 transaction existed
     * yet; in that case a yes answer creates the settlement.
     */
    private boolean isFromOtherInvoicesMarked;
    private boolean existsFullCreditTrans;
    /**
     * null means the current amount has not been confirmed; confirmCollectedAmountAction returns
     * early while it holds a value, and it is reset when the typed value differs.
     */
    private Double collectedAmountConfirmed;
    private boolean markOtherInvoicesClicked;
    /**
     * Set when MarkOtherInvoicesActivity returns, so later refreshes stop overwriting the amount
     * field.
     */
    private boolean isBackFromMarkOtherInvoices;
    /**
     * Set by the IME Done handler so the focus loss that follows does not confirm the same amount
     * a second time.
     */
    private boolean isConfirmedFromEditor;
    private boolean shouldShowMarkOtherInvoices;
    /**
     * Alternates on every amount text change; only changes that arrive while it is false are
     * compared with oldCashCollected, so the restoring setText does not trigger the dialog again.
     */
    boolean flag;
    private String oldCashCollected;
    /**
     * Type 752 transaction for this invoice, loaded in refreshData; while it exists, edits to the
     * amount are reverted to oldCashCollected.
     */
    private TransactionDTO applyPaymentTransaction;
    private boolean isSignedWithNoSignature;
    /**
     * -1 means the user has not typed a COD amount; otherwise refreshes prefill this value instead
     * of the computed total to pay.
     */
    private double totalToPayCached = -1d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerOnBackPressed();
        // The layout must be set before initViewsAndData looks up views, and initListeners
        // attaches to those views, so the order matters.
        setContentView(R.layout.activity_settle);
        // load data
        initViewsAndData();
        // listeners
        initListeners();
    }

    /**
     * Sends the back key to the cancel confirmation instead of closing the screen directly; the
     * callback is tied to this activity's lifecycle.
     */
    private void registerOnBackPressed() {
        getOnBackPressedDispatcher()
            .addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    showCancelSignatureQuestion();
                }
            });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Runs on every resume, including the return from MarkOtherInvoicesActivity, and recomputes
     * all totals from the database.
     */
    public void refreshData() {
        txtDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(SettleActivity.this, ABSDateUtils.fromLongToLocalDate(currentInvoice.getInvoiceDate()).atStartOfDay(), false));
        txtInvoiceNumber.setText(currentInvoice.getInvoiceNumber() + " " + currentInvoice.getPaymentTypeDescription());

        // For example, a prebilled amount of 100 with an adjustment of -15 gives 85 due.
        totalDueCurrentInvoice = Utils.round(currentInvoice.getPrebilledAmount() + currentInvoice.getTotalAdjustment(), RouteAssistantApp.getNoOfAmountDecimals());

        totalDueCurrentInvoice = existsFullCreditTrans ? 0d : totalDueCurrentInvoice;

        txtAmountValue.setText(Utils.formatDouble(totalDueCurrentInvoice, RouteAssistantApp.getNoOfAmountDecimals()));

        previousPaymentValue = isToShowPreviousPayment() ? DatabaseHelper.getInstance().getOpenInvoiceDBManager().getTotalPreviousPaymentValueAmounts() : 0d;

        if (isToShowPreviousPayment()) {
            txtPreviousPaymentValue.setText(Utils.formatDouble(previousPaymentValue, RouteAssistantApp.getNoOfAmountDecimals()));
        }

        // Resetting flag makes the next amount change be compared again, and the type 752
        // transaction is reloaded in case it changed while this screen was paused.
        if (enableMarkOtherInvoices) {
            flag = false;
            applyPaymentTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceTransactionByType(currentInvoice.getId(), 752);
        }

        // Must follow the computation of totalDueCurrentInvoice and previousPaymentValue above,
        // because the total to pay is derived from both.
        refreshEditAmounts();

        enableSignatureForm();
    }

    /**
     * Fills the amount from the total to pay, then blanks it for COD under UNFCUSTOM until the
     * user comes back from marking other invoices. updateCashCollected then syncs amountCollected
     * and oldCashCollected to whatever the field holds.
     */
    private void refreshEditAmounts() {
        refreshAmountsBasedOnRaShowTotalToPay();
        if (isCOD() && hasModuleUNFCUSTOM && !isBackFromMarkOtherInvoices) {
            editAmountCollected.setText("");
        }
        updateCashCollected();
    }

    /**
     * Does nothing unless RASHOWTOTALTOPAY is 1.
     */
    private void refreshAmountsBasedOnRaShowTotalToPay() {
        final int raShowTotalToPayON = 1;
        if (raShowTotalToPay != raShowTotalToPayON) {
            return;
        }
        txtPayThisAmount.setText(getResources().getString(R.string.txtPayThisAmount));
        // calculate total to pay value
        final double totalToPay = currentInvoice.getPaymentType() == 2 ? 0d : totalDueCurrentInvoice + DatabaseHelper.getInstance().getOpenInvoiceDBManager().getTotalToPay() - previousPaymentValue;
        // Negative totals, or any full credit, clamp to 0; for example, 10 due with 30 previously
        // paid gives -20, which shows as 0.
        double totalToPayValue = totalToPay > 0d && !existsFullCreditTrans ? totalToPay : 0d;

        txtTotalToPayValue.setText(Utils.formatDouble(totalToPayValue, RouteAssistantApp.getNoOfAmountDecimals()));

        if (isCOD() && !isBackFromMarkOtherInvoices) {
            // COD prefill prefers the amount the user typed earlier over the recomputed total.
            editAmountCollected.setText(Utils.formatDouble(totalToPayCached != -1d ? totalToPayCached : totalToPayValue, RouteAssistantApp.getNoOfAmountDecimals()));
        }

    }

    /**
     * Previous payment applies only to invoice type 1 paid COD while RAAUTOUSECODOPENPAYMENT is 1.
     */
    private boolean isToShowPreviousPayment() {
        return currentInvoice != null && currentInvoice.getInvoiceType() == 1 && isCOD() && raAutoUseCodOpenPayment == 1;
    }

    /**
     * Reads the intent flags and configuration, loads the stop, route and invoice, looks up and
     * shows or hides views by configuration, and sets defaults. It runs before any listener is
     * attached, so the text it sets and the radio buttons it checks fire no watcher.
     */
    public void initViewsAndData() {


        Bundle bundle = getIntent().getExtras();
        // Without extras both flags stay false, so no signature is required.
        if (bundle != null) {
            signatureRequired = bundle.getBoolean(SettleActivity.PARAM_SIGNATURE_REQUIRED);
            isCalledFromBtnSettled = bundle.getBoolean(SettleActivity.PARAM_CALLED_FROM_BTN_SETTLED);
        }

        showPaymentBy = RouteAssistantApp.hasModule("PDAALLOWCASHPAYMENT");

        boolean isAMMLaundryCode = CustomerCode.AMM.getCode().equals(RouteAssistantApp.getLaundryCode());

        raShowTotalToPay = RouteAssistantApp.getIntegerConfigurationValue("RASHOWTOTALTOPAY");

        raAutoUseCodOpenPayment = RouteAssistantApp.getIntegerConfigurationValue("RAAUTOUSECODOPENPAYMENT");

        hasModuleUNFCUSTOM = RouteAssistantApp.hasModule("UNFCUSTOM");
        enableMarkOtherInvoices = CustomerCode.CUS.getCode().equals(RouteAssistantApp.getLaundryCode()) || hasModuleUNFCUSTOM;

        hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");

        int allowNoSignSettlement = RouteAssistantApp.getIntegerConfigurationValue("RAALLOWNOSIGNSETTLEMENT");

        // Stop and route are loaded only if not already set.
        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }

        if (currentRoute == null) {
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        }

        // An invoice ID of -1 means no invoice was chosen, so the stop's invoice is loaded
        // instead.
        if (RouteAssistantApp.getCurrentInvoiceID() == -1) {
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(currentStop.getId());
        } else {
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
        }

        existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(currentInvoice.getId());

        //get all components
        btnClear = findViewById(R.id.btnSettleClear);
        btnOk = findViewById(R.id.btnSettleOk);
        btnCancel = findViewById(R.id.btnSettleCancel);
        gestureView = findViewById(R.id.signaturePad);

        txtDate = findViewById(R.id.txtDate);
        txtInvoiceNumber = findViewById(R.id.txtInvoiceNumber);
        txtAmountValue = findViewById(R.id.txtAmountValue);
        // The total-to-pay row is looked up and shown only when the setting is 1.
        if (raShowTotalToPay == 1) {
            txtPayThisAmount = findViewById(R.id.txtPayThisAmount);

            layoutTotalToPay = findViewById(R.id.layoutTotalToPay);
            layoutTotalToPay.setVisibility(View.VISIBLE);

            txtTotalToPayValue = findViewById(R.id.txtTotalToPayValue);
        }

        if (isToShowPreviousPayment()) {
            layoutPreviousPayment = findViewById(R.id.layoutPreviousPayment);
            layoutPreviousPayment.setVisibility(View.VISIBLE);

            txtPreviousPaymentValue = findViewById(R.id.txtPreviousPaymentValue);
        }

        editAmountCollected = findViewById(R.id.editSettleAmountCollected);
        // Select-all on focus lets a new value replace the prefilled amount instead of appending
        // to it.
        editAmountCollected.setSelectAllOnFocus(true);
        editAmountCollected.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfAmountDecimals())});
        editCheck = findViewById(R.id.editSettleCheckNo);
        textSignedBy = findViewById(R.id.txtSignedBy);
        txtPleaseSignHere = findViewById(R.id.txtPleaseSignHere);
        editSignedBy = findViewById(R.id.editSettleSignedBy);

        // -1 means the stop has no scheduled credit card payment; any other value shows that date
        // and offers the credit card option.
        nextCreditCardPaymentDate = currentStop.getNextCreditCardPayment();
        if (nextCreditCardPaymentDate != -1) {
            txtNextCreditCardPaymentInfo = findViewById(R.id.txtNextCreditCardPaymentInfo);
            txtNextCreditCardPaymentInfo.setVisibility(View.VISIBLE);
            txtNextCreditCardPaymentInfo.setText(getResources().getString(R.string.nextCreditCardPaymentInfo) + "\n" + getResources().getString(R.string.nextCreditCardPaymentInfo2) + " " + ABSDateUtils.formatDateUsingDeviceSettings(SettleActivity.this, ABSDateUtils.fromLongToLocalDate(nextCreditCardPaymentDate).atStartOfDay(), false));
        }

        this.layoutPaymentType = findViewById(R.id.layoutPaymentType);
        // The payment type choice exists only with the PDAALLOWCASHPAYMENT module; otherwise the
        // whole row is hidden.
        if (showPaymentBy) {
            rgPayment = findViewById(R.id.rgPaymentBy);
            if (nextCreditCardPaymentDate != -1) {
                rbCreditCard = findViewById(R.id.rbSettleCreditCard);
                rbCreditCard.setVisibility(View.VISIBLE);
            }
            rbCash = findViewById(R.id.rbSettleCash);
            rbCheck = findViewById(R.id.rbSettleCheck);
        } else {
            this.layoutPaymentType.setVisibility(View.GONE);
        }

        if (enableMarkOtherInvoices) {
            btnMarkOtherInvoices = findViewById(R.id.btnMarkOtherInvoices);
            btnMarkOtherInvoices.setVisibility(View.VISIBLE);
        }

        // Keeps the keyboard hidden for AMM when a signature is required, so the signature pad is
        // not covered.
        if (isAMMLaundryCode && signatureRequired) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }

        btnNoSignatureAvailable = findViewById(R.id.btnNoSignatureAvailable);
        btnNoSignatureAvailable.setVisibility(allowNoSignSettlement == 1 ? View.VISIBLE : View.GONE);

        // Without a required signature the pad, signer and clear button are hidden and a
        // no-signature message shows in their place.
        if (!signatureRequired) {
            textSignedBy.setVisibility(View.GONE);
            editSignedBy.setVisibility(View.GONE);
            gestureView.setVisibility(View.GONE);
            txtPleaseSignHere.setText(getResources().getString(R.string.txtNoSignatureRequired));
            btnClear.setVisibility(View.GONE);
        } else {
            textSignedBy.setVisibility(View.VISIBLE);
            editSignedBy.setVisibility(View.VISIBLE);
            gestureView.setVisibility(View.VISIBLE);
            txtPleaseSignHere.setVisibility(View.GONE);
            btnClear.setVisibility(View.VISIBLE);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        updateTextForEditAmountCollected();

        editAmountCollected.selectAll();

        // Kept for isEnabledMarkOtherInvoices, which disables the button when the list is empty.
        openInvoiceList = DatabaseHelper.getInstance().getOpenInvoiceDBManager().getAllOpenInvoices(true);

        defaultValues();

    }

    /**
     * Only fills an empty field. COD under UNFCUSTOM stays blank, charge invoices get 0, and COD
     * gets the due amount clamped at 0; other payment types are left empty.
     */
    private void updateTextForEditAmountCollected() {
        if (!isAmountCollectedEmpty()) return;

        if (isCOD() && hasModuleUNFCUSTOM) {
            editAmountCollected.setText("");
            return;
        }

        if (currentInvoice.getPaymentType() == 2) {
            editAmountCollected.setText(Utils.formatDouble(0.0, RouteAssistantApp.getNoOfAmountDecimals()));
            return;
        }

        if (isCOD()) {
            editAmountCollected.setText(Utils.formatDouble(totalDueCurrentInvoice >= 0 ? totalDueCurrentInvoice : 0.00, RouteAssistantApp.getNoOfAmountDecimals()));
        }
    }

    /**
     * Whitespace alone counts as empty.
     */
    private boolean isAmountCollectedEmpty() {
        return editAmountCollected.getText().toString().trim().equals("");
    }

    /**
     * Payment type 1 counts as COD and type 2 as charge; any other type is neither.
     */
    private boolean isCOD() {
        return currentInvoice.getPaymentType() == 1;
    }

    private boolean isCharge() {
        return currentInvoice.getPaymentType() == 2;
    }

    /**
     * With payment types, credit card is preselected when a card date exists, otherwise cash. The
     * check number stays disabled until Check is chosen, and signed-by is enabled only after a
     * stroke, in enableSignatureForm.
     */
    public void defaultValues() {
        if (showPaymentBy) {
            if (nextCreditCardPaymentDate != -1) {
                rbCreditCard.setChecked(true);
            } else {
                rbCash.setChecked(true);
            }
            editCheck.setEnabled(false);
            editSignedBy.setEnabled(false);
        } else {
            editCheck.setEnabled(true);
            editSignedBy.setEnabled(false);
        }

        if (enableMarkOtherInvoices) {
            btnMarkOtherInvoices.setEnabled(isEnabledMarkOtherInvoices());
        }
    }

    /**
     * All four conditions must hold: not (auto open payment on with a nonzero previous payment),
     * no apply-payment transactions for other invoices, an amount above 0, and at least one open
     * invoice. An empty amount (-1) disables the button.
     */
    private boolean isEnabledMarkOtherInvoices() {
        return !(raAutoUseCodOpenPayment == 1 && previousPaymentValue != 0d) && !DatabaseHelper.getInstance().getTransactionDBManager().existsApplyPaymentTransactionsForOtherInvoices() && amountCollected > 0f && !openInvoiceList.isEmpty();
    }

    /**
     * Normalizes the typed amount to the configured decimals before passing it as collectedAmount;
     * the result comes back through onActivityResult.
     */
    public void openMarkOtherInvoicesActivity() {
        editAmountCollected.setText(Utils.formatDouble(Double.parseDouble(editAmountCollected.getText().toString()), RouteAssistantApp.getNoOfAmountDecimals()));
        Intent intent = new Intent(getApplicationContext(), MarkOtherInvoicesActivity.class);
        intent.putExtra("collectedAmount", Utils.isNumber(editAmountCollected.getText().toString()) ? Double.parseDouble(editAmountCollected.getText().toString()) : 0d);
        startActivityForResult(intent, LAUNCH_MARK_OTHER_INVOICES);
    }

    public void initListeners() {
        if (enableMarkOtherInvoices) {
            btnMarkOtherInvoices.setOnClickListener(v -> checkAndOpenMarkOtherInvoicesActivity());
        }

        btnClear.setOnClickListener(v -> clearAction());

        // Disabled at once to block double taps; createSettlementTransaction re-enables it on
        // failure, and clearAction or enableSignatureForm may re-enable it.
        btnOk.setOnClickListener(v -> {
            btnOk.setEnabled(false);

            // An existing type 700 transaction for the invoice means the settlement is already
            // recorded, so no second one is created.
            TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceTransactionByType(currentInvoice.getId(), 700);

            // A check payment needs a nonzero amount; the short-circuit tests for empty and "."
            // before parsing, and clearAction wipes the signature so the user must sign again.
            if (showPaymentBy && rbCheck.isChecked() && (editAmountCollected.getText().toString().isEmpty() || DOT.equals(editAmountCollected.getText().toString()) || Double.parseDouble(editAmountCollected.getText().toString()) == 0)) {
                CustomToast.showLong(getApplicationContext(), R.string.msgCollectedAmount);
                editAmountCollected.requestFocus();
                clearAction();
            } else {
                settleRouteWithOrWithoutMarkOtherInvoices(transaction);
            }
        });

        btnCancel.setOnClickListener(v -> showCancelSignatureQuestion());

        editAmountCollected.setOnFocusChangeListener(this::confirmCollectedAmountOnFocusChange);

        editAmountCollected.setOnEditorActionListener(this::confirmCollectedAmountOnEditorAction);

        editAmountCollected.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                enableSignatureForm();
                if (enableMarkOtherInvoices) {
                    btnMarkOtherInvoices.setEnabled(isEnabledMarkOtherInvoices());
                }

                // Caches a parseable COD amount so that refreshes after resume keep it.
                if (!editAmountCollected.getText().toString().isEmpty() && !DOT.equals(editAmountCollected.getText().toString()) && isCOD()) {
                    totalToPayCached = Double.parseDouble(editAmountCollected.getText().toString());
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the required-field hint only while an amount is typed and the check field
                // is open.
                if (s.length() > 0 && editCheck.isEnabled()) {
                    setCheckInputTextHint();
                } else {
                    editCheck.setHint("");
                }

                if (flag) {
                    flag = false;
                } else {
                    flag = true;
                    // Once a payment has been applied across invoices, any other value is rejected
                    // with a warning and the old amount is put back; that setText re-enters here
                    // with flag true and is skipped.
                    if (enableMarkOtherInvoices && applyPaymentTransaction != null && !s.toString().equals(oldCashCollected)) {
                        showSimpleMessageDialog();
                        editAmountCollected.setText(oldCashCollected);
                    }
                }
            }
        });

        editCheck.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                enableSignatureForm();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        editSignedBy.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                enableSignatureForm();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Any drawing locks the amount, check number and payment type so the signed values cannot
        // change, and it disables the no-signature choice; clearAction unlocks them.
        gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {

            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
                editAmountCollected.setEnabled(false);
                editCheck.setEnabled(false);
                if (showPaymentBy) {
                    if (nextCreditCardPaymentDate != -1) {
                        rbCreditCard.setEnabled(false);
                    }
                    rbCash.setEnabled(false);
                    rbCheck.setEnabled(false);
                }
                enableSignatureForm();
                btnNoSignatureAvailable.setEnabled(false);
            }

            public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
            }

            public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
                // Stops a scrolling parent from taking touch events mid-stroke and releases them
                // when the stroke ends.
                gestureView.getParent().requestDisallowInterceptTouchEvent(false);
            }

            public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
                gestureView.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });

        if (showPaymentBy) {
            if (nextCreditCardPaymentDate != -1) {
                // A credit card payment collects nothing now, so the amount is forced to 0 and
                // locked, and the check is cleared; signing or OK becomes possible straight away.
                rbCreditCard.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        editAmountCollected.setText(Utils.formatDouble(0.0, RouteAssistantApp.getNoOfAmountDecimals()));
                        editAmountCollected.setEnabled(false);
                        editCheck.setText("");
                        editCheck.setHint("");
                        editCheck.setEnabled(false);
                        if (signatureRequired) {
                            gestureView.setEnabled(true);
                            btnNoSignatureAvailable.setEnabled(true);
                        } else {
                            btnOk.setEnabled(true);
                        }
                    }
                });
            }

            // Cash clears and locks the check number and opens the amount; signing or OK is
            // enabled only once an amount is present.
            rbCash.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editCheck.setText("");
                    editCheck.setHint("");
                    editCheck.setEnabled(false);

                    editAmountCollected.setEnabled(true);
                    editAmountCollected.requestFocus();
                    if (!isAmountCollectedEmpty()) {
                        if (signatureRequired) {
                            gestureView.setEnabled(true);
                            btnNoSignatureAvailable.setEnabled(true);
                        } else {
                            btnOk.setEnabled(true);
                        }
                    }
                }
            });

            // Check opens both the amount and the check number, and leaves enabling to the gate.
            rbCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    editAmountCollected.setEnabled(true);

                    editCheck.setEnabled(true);
                    setCheckInputTextHint();
                    editCheck.requestFocus();

                    enableSignatureForm();
                }
            });
        }

        gestureView.setOnClickListener(v -> {
            enableSignatureForm();
            btnNoSignatureAvailable.setEnabled(false);
        });

        // Waives the signature; the gate then keeps the pad and signer disabled and lets OK
        // through.
        btnNoSignatureAvailable.setOnClickListener(v -> {
            isSignedWithNoSignature = true;
            enableSignatureForm();
        });

    }

    /**
     * Sets shouldShow first; confirmCollectedAmountAction clears it whenever it shows a
     * confirmation or payment dialog. The activity therefore opens here only when the amount is
     * already confirmed or no dialog is configured. markOtherInvoicesClicked is reset in
     * onActivityResult.
     */
    private void checkAndOpenMarkOtherInvoicesActivity() {
        setShouldShowMarkOtherInvoices(true);
        setMarkOtherInvoicesClicked(true);
        confirmCollectedAmountAction();

        if (isShouldShowMarkOtherInvoices()) {
            openMarkOtherInvoicesActivity();
        }
    }

    /**
     * For a charge invoice with the mark button enabled and no type 752 transaction, asks before
     * settling. If a type 700 transaction already exists, isFromOtherInvoicesMarked stays false,
     * and a yes answer falls to actionYes's last branch. Otherwise it settles, navigates and
     * finishes.
     */
    private void settleRouteWithOrWithoutMarkOtherInvoices(TransactionDTO transaction) {
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceTransactionByType(currentInvoice.getId(), 752);
        final boolean invoiceTypeChargeWithNoMarkedOtherInvoices = btnMarkOtherInvoices != null && btnMarkOtherInvoices.isEnabled() && isCharge() && transactionDTO == null;
        if (invoiceTypeChargeWithNoMarkedOtherInvoices) {
            isFromOtherInvoicesMarked = transaction == null;
            Bundle args = new Bundle();
            QuestionYesNoDialog mDialog = new QuestionYesNoDialog();
            mDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
            mDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
            args.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
            args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgOtherInvoicesNotMarkedForPayment));
            mDialog.setArguments(args);
            mDialog.show(getSupportFragmentManager(), "");
        } else {

            // On failure createSettlementTransaction has already shown an error and re-enabled OK,
            // so the screen stays open.
            if (transaction == null && !createSettlementTransaction()) {
                return;
            }

            returnToScreen();
            finish();
        }
    }

    /**
     * Skips when gaining focus, right after IME Done (clearing that marker), or for a blank or "."
     * amount. A value that differs from the confirmed one voids the confirmation: for example, 50
     * confirmed and now 45 typed asks again.
     */
    private void confirmCollectedAmountOnFocusChange(View v, boolean hasFocus) {
        if (hasFocus || isConfirmedFromEditor || "".equals(editAmountCollected.getText().toString().trim()) || DOT.equals(editAmountCollected.getText().toString().trim())) {
            isConfirmedFromEditor = false;
            return;
        }

        if (!Double.valueOf(editAmountCollected.getText().toString()).equals(getCollectedAmountConfirmed())) {
            setCollectedAmountConfirmed(null);
        }
        confirmCollectedAmountAction();
    }

    /**
     * Consumes only the Done action; other actions return false so the default handling runs. It
     * marks the confirmation as done so the following focus loss does not repeat it.
     */
    private boolean confirmCollectedAmountOnEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            boolean hasAmount = !(Utils.isEmptyString(editAmountCollected.getText().toString()) || DOT.equals(editAmountCollected.getText().toString()));
            if (hasAmount &&
                    !Double.valueOf(editAmountCollected.getText().toString()).equals(getCollectedAmountConfirmed())) {
                setCollectedAmountConfirmed(null);
            }
            if (hasAmount) {
                confirmCollectedAmountAction();
            }
            isConfirmedFromEditor = true;
            return true;
        }

        return false;
    }

    /**
     * Returns at once while an amount is confirmed. Setting 0 only syncs the amount, except COD
     * under UNFCUSTOM, which matches neither 1 nor 2 and does nothing. Setting 1 asks a yes/no
     * question, and setting 2 shows the payment verification dialog.
     */
    private void confirmCollectedAmountAction() {
        if (getCollectedAmountConfirmed() != null) return;

        boolean rawPaymentCollectionConf = currentRoute.getPaymentCollectionConf() == 0;

        if (rawPaymentCollectionConf && !(isCOD() && hasModuleUNFCUSTOM)) {
            updateCashCollected();
            return;
        }
        if (currentRoute.getPaymentCollectionConf() == 1) {
            isFromConfirmCollected = true;
            setShouldShowMarkOtherInvoices(false);
            FragmentManager fm = getSupportFragmentManager();
            Bundle args = new Bundle();
            QuestionYesNoDialog mDialog = new QuestionYesNoDialog();
            mDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
            mDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
            String value = Utils.formatDouble(getAmountToCollect(), RouteAssistantApp.getNoOfAmountDecimals());
            String valueCollected = Utils.formatDouble(Double.valueOf(editAmountCollected.getText().toString().trim()), RouteAssistantApp.getNoOfAmountDecimals());

            if (isCharge()) {
                args.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
                args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgSameCollectedAmount, valueCollected));
            } else if (amountCollected > -1 && value.equals(valueCollected)) {
                args.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
                args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgSameCollectedAmount, valueCollected));
            } else {
                args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgDifferentCollectedAmount, valueCollected, value));
            }

            mDialog.setArguments(args);
            mDialog.show(fm, getResources().getString(R.string.titleConfirmCollectedAmount));
        }
        // Skipped for a charge invoice where nothing is collected; the dialog is placed 10 pixels
        // below the amount row.
        if (currentRoute.getPaymentCollectionConf() == 2 && !(isCharge() && amountCollected == 0.0d)) {
            setShouldShowMarkOtherInvoices(false);
            FragmentManager fm = getSupportFragmentManager();
            PaymentCompletionDialog fragment = new PaymentCompletionDialog();
            Bundle args = new Bundle();
            args.putString("PARAM_TITLE", this.getString(R.string.txtPaymentVerification));
            args.putString("COLLECTED_AMOUNT", editAmountCollected.getText().toString());
            args.putInt("POSITION_RELATIVE_TO_COMPONENT_VERTICAL", findViewById(R.id.layoutAmountCollected).getBottom() + 10);
            fragment.setArguments(args);
            fragment.show(fm, "");
        }
    }

    /**
     * Empty gives -1 and "", otherwise the parsed amount and its text formatted to the configured
     * decimals; that text is what the amount watcher restores.
     */
    private void updateCashCollected() {
        if (isAmountCollectedEmpty()) {
            amountCollected = -1d;
            oldCashCollected = "";
            return;
        }
        amountCollected = Double.parseDouble(editAmountCollected.getText().toString().trim());
        oldCashCollected = Utils.formatDouble(amountCollected, RouteAssistantApp.getNoOfAmountDecimals());
    }

    /**
     * Wipes the strokes, undoes a waived signature (the pad comes back and OK is disabled), clears
     * the signer, and unlocks the amount, payment types and check field. A credit card payment
     * keeps the amount locked, and the check field opens only for Check or when there are no
     * payment types.
     */
    private void clearAction() {
        gestureView.clear(false);
        editSignedBy.setEnabled(false);
        btnNoSignatureAvailable.setEnabled(true);
        if (isSignedWithNoSignature) {
            isSignedWithNoSignature = false;
            gestureView.setEnabled(true);
            btnOk.setEnabled(false);
        }
        if (!"".equals(editSignedBy.getText().toString().trim())) {
            editSignedBy.setText("");
        }

        editAmountCollected.setEnabled(true);

        if (showPaymentBy) {
            if (nextCreditCardPaymentDate != -1) {
                rbCreditCard.setEnabled(true);

                if (rbCreditCard.isChecked()) {
                    editAmountCollected.setEnabled(false);
                }
            }

            rbCheck.setEnabled(true);
            rbCash.setEnabled(true);
            if (rbCheck.isChecked()) {
                editCheck.setEnabled(true);
                setCheckInputTextHint();
            }
        } else {
            editCheck.setEnabled(true);
        }
    }

    /**
     * Re-reads the amount, check number and signer, then decides which signature controls and
     * whether OK are enabled; an unparsable amount becomes -1.
     */
    public void enableSignatureForm() {

        try {
            amountCollected = Double.parseDouble(editAmountCollected.getText().toString().trim());
        } catch (Exception e) {
            amountCollected = -1.0d;
        }
        checkNumber = editCheck.getText().toString().trim();

        // When the signature is waived, the pad and signer stay disabled, and signedBy keeps its
        // last value.
        if (isSignedWithNoSignature) {
            editSignedBy.setEnabled(false);
            gestureView.setEnabled(false);
        } else {
            signedBy = editSignedBy.getText().toString().trim();
            // The drawing cache is enabled so createSettlementTransaction can read the signature
            // bitmap.
            gestureView.setDrawingCacheEnabled(true);
        }

        // true while a required signature has no drawn stroke
        boolean signatureChecked = false;

        if (signatureRequired) {
            // No gesture, no stroke list, an empty list, or only zero-length strokes leave the
            // signature missing; one stroke with positive length counts as signed.
            if (gestureView.getGesture() != null && gestureView.getGesture().getStrokes() != null) {
                ArrayList<GestureStroke> mGestures = gestureView.getGesture().getStrokes();
                if (mGestures.isEmpty()) {
                    signatureChecked = true;
                } else {
                    signatureChecked = true;
                    for (GestureStroke mGesture : mGestures)
                        if (mGesture.length > 0f) {
                            signatureChecked = false;
                            break;
                        }
                }
            } else {
                signatureChecked = true;
            }
        }

        // Nothing collected without full payment on delivery and without payment types exempts the
        // check number; for example, an amount of 0 there skips the check rule.
        boolean amountFullyCollected = false;
        if (!currentStop.isFullPaymentOnDelivery() && !showPaymentBy && amountCollected <= 0.0d) {
            amountFullyCollected = true;
        }

        boolean checkNumberNeeded = false;
        // Checked in order: a shortfall on a full-payment stop needs a check number; a non-check
        // payment type or a typed number does not; anything else does. For example, with no
        // payment types, 20 collected and no number, the number is needed.
        if (currentStop.isFullPaymentOnDelivery() && amountCollected < totalDueCurrentInvoice) {
            checkNumberNeeded = true;
        } else if ((showPaymentBy && !rbCheck.isChecked())
                || checkNumber.length() > 0) {
            checkNumberNeeded = false;
        } else {
            checkNumberNeeded = true;
        }

        boolean isCollectedLessThanAmountToCollect = false;
        // Compared with the displayed amount to collect, which is the total to pay when that
        // setting is on; for example, 80 collected against 100 locks the form.
        if (currentStop.isFullPaymentOnDelivery()
                && Double.compare(amountCollected, getAmountToCollect()) < 0) {
            isCollectedLessThanAmountToCollect = true;
        }

        // Any failed rule clears and locks the signature side and disables OK.
        if ((!amountFullyCollected && checkNumberNeeded)
                || isCollectedLessThanAmountToCollect
                || isAmountCollectedEmpty()) {
            btnClear.setEnabled(false);
            btnOk.setEnabled(false);
            gestureView.setEnabled(false);
            gestureView.clear(false);
            editSignedBy.setEnabled(false);
            if (!"".equals(signedBy)) {
                editSignedBy.setText("");
            }
        } else if (!gestureView.isEnabled() && signatureChecked && !isSignedWithNoSignature) {
            gestureView.setEnabled(true);
        } else {
            // No gesture yet: OK is allowed only when no signature is required or it was waived.
            if (gestureView.getGesture() == null) {
                if (!"".equals(signedBy)) {
                    editSignedBy.setText("");
                }
                btnOk.setEnabled(!signatureRequired || (signatureRequired && signedBy != null && !"".equals(signedBy) && !signatureChecked) || isSignedWithNoSignature);
            } else {
                // With strokes, the signer and clear button open; OK needs a signer name plus a
                // real stroke when a signature is required.
                editSignedBy.setEnabled(true);
                btnClear.setEnabled(true);
                btnOk.setEnabled(!signatureRequired || (signatureRequired && signedBy != null && !"".equals(signedBy) && !signatureChecked) || isSignedWithNoSignature);
            }
        }
    }

    /**
     * Parses the displayed text (the total to pay when RASHOWTOTALTOPAY is 1, otherwise the amount
     * due), returning -1 if it does not parse.
     */
    private Double getAmountToCollect() {
        try {
            return Double.valueOf((raShowTotalToPay == 1 ? txtTotalToPayValue.getText().toString() : txtAmountValue.getText().toString()).trim());
        } catch (Exception e) {
            return -1d;
        }
    }

    /**
     * Builds the type 700 transaction and hands it to InvoiceSettlementProcess; only its success
     * returns true. An exception is logged, and both failures show an error and re-enable OK.
     */
    private boolean createSettlementTransaction() {
        try {

            gestureView.setDrawingCacheEnabled(true);

            Bitmap bitmap;
            byte[] byteArray = null;
            bitmap = gestureView.getDrawingCache();
            // A signature image is stored only when one is required: scaled to 235 by 71 and
            // compressed as PNG, a lossless format that ignores the quality argument.
            if (bitmap != null && signatureRequired) {
                bitmap = Bitmap.createScaledBitmap(gestureView.getDrawingCache(), 235, 71, false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byteArray = stream.toByteArray();
            }

            TransactionDTO tr = new TransactionDTO();

            tr.setType(700);
            tr.setStatus(0);
            tr.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            tr.setInvoiceID(currentInvoice.getOriginalID());
            tr.setInvoiceDTO(currentInvoice);
            tr.setStopID(currentStop.getOriginalID());
            tr.setStopDto(currentStop);
            tr.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            tr.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            tr.setRouteID(currentRoute.getOriginalRouteID());
            tr.setRouteDto(currentRoute);
            // With VERTEXTAX the due amount goes in double6 instead of double1.
            if (hasModuleVertexTax) {
                tr.setDouble6(Utils.round(totalDueCurrentInvoice, RouteAssistantApp.getNoOfAmountDecimals()));
            } else {
                tr.setDouble1(Utils.round(totalDueCurrentInvoice, RouteAssistantApp.getNoOfAmountDecimals()));
            }
            // An empty amount (-1) is stored as 0.
            tr.setDouble2(amountCollected > 0 ? amountCollected : 0.0);
            tr.setString1(currentInvoice.getPaymentTypeDescription());
            // An empty check number is stored as null.
            if (checkNumber != null && checkNumber.equals("")) {
                checkNumber = null;
            }
            tr.setString2(checkNumber);
            tr.setString3(signedBy);
            tr.setString4(isSignedWithNoSignature ? "Y" : "N");
            tr.setLongDate1(currentInvoice.getInvoiceDate());

            // set previous payment value
            if (raAutoUseCodOpenPayment == 1) {
                // The previous payment is capped at the amount due; for example, 30 paid before
                // against 20 due stores 20.
                tr.setDouble3(previousPaymentValue >= totalDueCurrentInvoice ? totalDueCurrentInvoice : previousPaymentValue);
            }

            if (byteArray != null) {
                tr.setImageSignature(byteArray);
            }

            if (InvoiceSettlementProcess.createSettleTransactionAndSettleInvoice(tr, currentInvoice)) {
                return true;
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_UNEXPECTED));
        btnOk.setEnabled(true);
        return false;
    }

    /**
     * Confirm-collected yes stores the confirmed amount; other-invoices yes settles, navigates and
     * finishes. Any other yes, such as the cancel question, deletes the invoice's type 752
     * transaction and closes without navigating.
     */
    public void actionYes() {
        if (isFromConfirmCollected) {
            isFromConfirmCollected = false;
            setCollectedAmountConfirmed(Double.valueOf(editAmountCollected.getText().toString().trim()));
            try {
                updateCashCollected();
            } catch (Exception e) {
                amountCollected = -1d;
            }
        } else if (isFromOtherInvoicesMarked) {
            isFromOtherInvoicesMarked = false;
            if (!createSettlementTransaction()) {
                return;
            }
            returnToScreen();
            finish();
        } else {
            DatabaseHelper.getInstance().getTransactionDBManager().deleteInvoiceTransactionByType(currentInvoice.getId(), 752);
            finish();
        }
    }

    /**
     * Rejecting the amount blanks the field for re-entry and keeps Mark Other Invoices from
     * opening; rejecting the other-invoices question only clears its flag, and a no to cancel does
     * nothing.
     */
    public void actionNo() {
        if (isFromConfirmCollected) {
            editAmountCollected.setText("");
            editAmountCollected.setSelectAllOnFocus(true);
            editAmountCollected.setEnabled(true);
            isFromConfirmCollected = false;
            setShouldShowMarkOtherInvoices(false);
        } else if (isFromOtherInvoicesMarked) {
            isFromOtherInvoicesMarked = false;
        }
    }

    /**
     * actionYes treats the answer as a cancel only when neither isFromConfirmCollected nor
     * isFromOtherInvoicesMarked is set.
     */
    public void showCancelSignatureQuestion() {
        FragmentManager fm = getSupportFragmentManager();
        Bundle args = new Bundle();
        QuestionYesNoDialog mDialog = new QuestionYesNoDialog();
        mDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        mDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgCancelSignature));
        mDialog.setArguments(args);
        mDialog.show(fm, getResources().getString(R.string.titleCancelSignature));
    }

    /**
     * Returns to the invoice list while at least one unsettled, unlocked invoice remains at the
     * stop, otherwise to the stop actions. CLEAR_TOP drops any activities stacked above an
     * existing instance.
     */
    private void returnToScreen() {
        Intent intent;

        if (DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesNotSettledUnLockedByStop(currentStop.getId()) >= 1) {
            intent = new Intent(getApplicationContext(), InvoicesActivity.class);
            intent.putExtra(PARAM_CALLED_FROM_BTN_SETTLED, isCalledFromBtnSettled);
        } else {
            intent = new Intent(getApplicationContext(), StopActionsActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shown when the amount is edited after a payment was applied to several invoices.
     */
    private void showSimpleMessageDialog() {
        SimpleMessageDialog mDialog = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgMultipleInvoicesAppliedWithCurrentPayment));
        mDialog.setArguments(args);
        mDialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Handles any result code; it runs before the next onResume, so the flag set here already
     * stops that refresh from overwriting the typed amount.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == LAUNCH_MARK_OTHER_INVOICES) {
            setMarkOtherInvoicesClicked(false);
            isBackFromMarkOtherInvoices = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The amount watcher then runs again and re-evaluates the signature gate.
     */
    public void clearCollectedAmount() {
        editAmountCollected.setText("");
        editAmountCollected.requestFocus();
    }

    public Double getCollectedAmountConfirmed() {
        return collectedAmountConfirmed;
    }

    public void setCollectedAmountConfirmed(Double collectedAmountConfirmed) {
        this.collectedAmountConfirmed = collectedAmountConfirmed;
    }

    public boolean isMarkOtherInvoicesClicked() {
        return markOtherInvoicesClicked;
    }

    public boolean isShouldShowMarkOtherInvoices() {
        return shouldShowMarkOtherInvoices;
    }

    public void setShouldShowMarkOtherInvoices(boolean shouldShowMarkOtherInvoices) {
        this.shouldShowMarkOtherInvoices = shouldShowMarkOtherInvoices;
    }

    public void setMarkOtherInvoicesClicked(boolean markOtherInvoicesClicked) {
        this.markOtherInvoicesClicked = markOtherInvoicesClicked;
    }

    /**
     * Set hint for the check number field depending on the amount collected field state
     */
    private void setCheckInputTextHint() {
        if (editAmountCollected.isFieldEnabled()) {
            editCheck.setHint(R.string.requiredFieldRed);
        } else {
            editCheck.setHint("");
        }
    }

}

/*
 * Shows one wearer inventory line (product, size, finishing method, quantities, emblem template,
 * remark and modifications) for the current stop and customer, and starts the actions that change
 * it. onCreate loads the stop, customer, wearer and wearer inventory by the IDs held in
 * RouteAssistantApp, fills the views and enables each action button from the stop and inventory
 * state; onPrepareOptionsMenu does the same for the menu items. Exchanges, increase/decrease and
 * full replacement set a global transaction type on RouteAssistantApp before starting the next
 * activity, which reads it. Quitting the product and saving an emblem or remark edit write
 * transactions inside ORMLite database transactions, and the dialogs report back through the
 * listener methods, with yesNoDialogCalledFrom telling actionYes which question was asked.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.customviews.AccessRestrictedButton;
import abs.ra.customviews.AccessRestrictedControlWearerInventory;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.dao.WearerInventoryModDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.fragment.LossReplacementDialog;
import abs.ra.fragment.MaxInvCheckDialog;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * The three listener interfaces let the dialogs shown here call back into onOkReasonCodeDialog,
 * onPressReplaceMax, onPressReplaceCirc, onPressCancel, actionYes and actionNo.
 */
public class ViewWearerProductActivity extends AppCompatActivity implements
   QuestionReasonCodeDialog.QuestionReasonCodeDialogListener,
   MaxInvCheckDialog.MaxInvCheckDialogListener, QuestionYesNoDialog.QuestionYesNoDialogListener {

    private static final String TAG = "abs.ra.activity.ViewWearerProductActivity";

    /**
     * True when the wearer inventory is inactive or already has a transaction. It feeds the
     * closed-stop test in onCreate and onPrepareOptionsMenu, and saving a modify transaction sets
     * it so the rebuilt menu locks editing and quitting.
     */
    private boolean isWearerInvInactiveOrHasTrans = false;

    private StopDTO currentStop;
    private CustomerDTO currentCustomer;
    private WearerDTO currentWearer;
    private WearerInventoryDTO currentWearerInventory;
    private ProductDTO currentProduct;

    private Button btnSizeExchange;
    private AccessRestrictedButton btnStyleExchange;
    private Button btnIncreaseDecrease;
    private Button btnReplaceCompleteInventory;
    private Button btnReplaceLoss;
    private AccessRestrictedControlWearerInventory wearerInventoryControlMax;
    private AccessRestrictedControlWearerInventory wearerInventoryControlCirc;
    private Spinner spinnerEmblemTemplate;
    private EditText etWearerProdRemark;
    private EmblemTemplateDTO selectedEmblemTemplate;
    private EmblemTemplateDTO currentEmblemTemplate;
    /**
     * Emblem template carried by an existing modify wearer inventory transaction for this customer
     * and inventory, or null. When present it is shown instead of the inventory's own template and
     * keeps editing locked.
     */
    private EmblemTemplateDTO emblemTemplateIfTransactionExists;
    /**
     * True when the inventory's transaction is type 314 with long1 equal to -1, which is what
     * setValuesOnModifyWITransaction writes when no template is selected; the spinner then shows
     * an empty template and editing stays locked.
     */
    private boolean hasModifyWITransForEmptyEmblem;
    /**
     * Remark stored on an existing modify transaction, or null; refreshRemark shows it in place of
     * the inventory's remark.
     */
    private String remarkIfTransactionExists;
    private TableLayout modificationGroupTable;
    private MenuItem itemEditEmblemTemplate;
    private MenuItem itemSaveEmblemTemplate;

    /**
     * Holds the key of the product ID extra in the exchange intents, not an ID itself.
     */
    private String productID = "productID";
    private ReasonCodeDTO quitProductReason;
    /**
     * Records which yes/no question is open; it is set when a dialog is shown and read by
     * actionYes when the answer arrives.
     */
    private int yesNoDialogCalledFrom;

    FragmentManager manager;

    private final static int CALLED_FROM_CONFIRM_STYLESIZE_EXCHANGE = 0;
    private final static int CALLED_FROM_CONFIRM_NO_REPLACEMENTPRICE = 1;

    /**
     * MBYO
     */
    private boolean existNonMBYO;
    /**
     * Read once in onCreate from the MERCHANDISEBUYOUTCHARGE module; it decides whether the MBYO
     * row is shown, how refreshData computes existNonMBYO and how the quit transaction stores
     * return data.
     */
    private boolean hasMerchandiseBuyoutCharge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole setup sits in one try block, so a failure is only logged and the activity
        // keeps whatever views were set up before it.
        try {
            super.onCreate(savedInstanceState);
            // The back callback uses menu items that onPrepareOptionsMenu assigns later, so it
            // relies on the menu being prepared before any back press.
            registerOnBackPressed();
            setContentView(R.layout.activity_wearer_product_view);
            manager = getSupportFragmentManager();

            TextView txtCustomerNameHeader = findViewById(R.id.txtCustomerNameHeader);
            TextView txtAccountNoHeader = findViewById(R.id.txtAccountNoHeader);
            btnStyleExchange = findViewById(R.id.btnWearerProdStyleExchange);
            btnSizeExchange = findViewById(R.id.btnWearerProdSizeExchange);
            btnIncreaseDecrease = findViewById(R.id.wearerProdbtnIncreaseDec);
            btnReplaceCompleteInventory = findViewById(R.id.btnWearerProductReplaceCompleteInv);
            btnReplaceLoss = findViewById(R.id.btnReplaceLoss);
            spinnerEmblemTemplate = findViewById(R.id.spinnerModifyEmblemTemplate);

            // Each record is loaded by the ID held globally in RouteAssistantApp;
            // currentWearerInventory is dereferenced right away, so its ID must point to an
            // existing row.
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().
                    queryForId(RouteAssistantApp.getCurrentStopID());
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().
                    queryForId(RouteAssistantApp.getCurrentCustomerID());
            currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().
                    queryForId(RouteAssistantApp.getCurrentWearerID());
            currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                    queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            currentProduct = currentWearerInventory.getProductDTO();

            SizeDTO currentSize = currentWearerInventory.getSizeDTO();
            FinishingMethodDTO currentFinishingMethod = currentWearerInventory.getFinishingMethodDTO();

            // Both lookups run once here; a later save changes the inventory but leaves these
            // fields as they were, and only the rebuilt menu reflects the new state.
            emblemTemplateIfTransactionExists =
                    DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(
                            currentCustomer.getId(), currentWearerInventory.getId());
            remarkIfTransactionExists =
                    DatabaseHelper.getInstance().getTransactionDBManager().getRemarkForModifyWearerInventoryTransaction(
                            currentWearerInventory.getId());

            // 314: modify wearer inventory transaction
            hasModifyWITransForEmptyEmblem =
                    currentWearerInventory.getTransaction() != null
                            && currentWearerInventory.getTransaction().getType() == 314
                            && currentWearerInventory.getTransaction().getLong1() == -1L;

            isWearerInvInactiveOrHasTrans = DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                    isWearerInventoryInactiveOrHasATransactionDefined(currentWearerInventory.getId());

            hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");

            // Whether the customer product is MBYO only affects the displayed Y/N here;
            // refreshData and createQuitTransaction query it again.
            boolean isCustomerProductMBYO = DatabaseHelper.getInstance().getCustProdDBMgr()
                    .isCustomerProductMBYO(currentCustomer.getId(), currentProduct.getId());

            boolean enabledIncreaseDecreaseBtn = DatabaseHelper.getInstance().getCustProdDBMgr()
                    .enableIncreaseDecreaseBtn(currentCustomer.getId(), currentProduct.getId());
            boolean hasUniqueGarments = DatabaseHelper.getInstance()
                    .getWearerInventoryDBMgr().hasUniqueGarments(currentWearerInventory.getId());

            initializeAndSetWearerComponents(txtCustomerNameHeader, txtAccountNoHeader, currentSize,
                    currentFinishingMethod, isCustomerProductMBYO);

            modificationGroupTable = findViewById(R.id.modificationGroupTable);
            wearerInventoryControlMax = findViewById(R.id.txtWearerProductControlMaxInv2);
            wearerInventoryControlCirc = findViewById(R.id.txtWearerProductControlCircInv);

            // The stop counts as closed when the inventory is inactive or has a transaction, or,
            // outside off-cycle mode, when the stop's access mode is 3. onPrepareOptionsMenu
            // repeats the same expression, so the two must change together.
            boolean isStopEffectivelyClosed =
                    isWearerInvInactiveOrHasTrans || (!RouteAssistantApp.isOffCycleMode()
                            && currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS);

            if (!enabledIncreaseDecreaseBtn || isStopEffectivelyClosed) {
                btnIncreaseDecrease.setEnabled(false);
            }

            // Exchanges need a nonzero maximum inventory, so an item with maxInv 0 cannot be
            // exchanged even on an open stop.
            if (isStopEffectivelyClosed || currentWearerInventory.getMaxInv() == 0) {
                btnSizeExchange.setEnabled(false);
                btnStyleExchange.setEnabled(false);
            }

            // Listeners are attached only to buttons that are enabled at this point, so a
            // setEnabled(false) meant to leave a button without a listener must come before this
            // call.
            addButtonListeners();

            // Full replacement needs an open stop, unique garments and a positive maximum; for
            // example maxInv 0 alone makes it false.
            boolean canReplaceFullInventory = !(isStopEffectivelyClosed || !hasUniqueGarments ||
                    currentWearerInventory.getMaxInv() <= 0);
            btnReplaceCompleteInventory.setEnabled(canReplaceFullInventory);
            // With either custom module the button keeps its enabled state but cannot be seen,
            // while INVISIBLE still holds its place in the layout.
            if (RouteAssistantApp.hasModule("UNFCUSTOM") ||
                    RouteAssistantApp.hasModule("AUSCUSTOM")) {
                // The button must be invisible
                btnReplaceCompleteInventory.setVisibility(View.INVISIBLE);
            }

            if (RouteAssistantApp.isReplaceLossGarment()) {
                btnReplaceLoss.setVisibility(View.VISIBLE);
                // Loss replacement also needs isEnabledBtnReplaceLoss to pass and normal, not
                // off-cycle, mode; when the feature is off the button is removed from the layout.
                btnReplaceLoss.setEnabled(!(isStopEffectivelyClosed || !isEnabledBtnReplaceLoss()
                        || !hasUniqueGarments || RouteAssistantApp.isOffCycleMode()));
            } else {
                btnReplaceLoss.setVisibility(View.GONE);
            }

            setSupportActionBar(findViewById(R.id.toolbar));

            // When opened from the replacement dialog every action button is disabled after the
            // listeners were attached; disabled buttons do not deliver clicks, so those listeners
            // stay idle.
            if (getIntent().hasExtra("fromReplacementDialog")) {
                disableButtonsForReplacement();
            }
            refreshWearerInventoryControls(currentProduct.getId(), currentSize.getId(),
                    currentFinishingMethod.getID());

        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start WearerInventoryActivity", e);
        }
    }

    private void registerOnBackPressed() {

        // Passing true makes the callback active at once, so every back press comes here first.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Leaving is refused with a toast while the save item is visible and either it or
                // the remark field is still enabled, that is while an emblem or remark edit has
                // not been saved.
                if(itemSaveEmblemTemplate.isVisible() && (itemSaveEmblemTemplate.isEnabled() ||
                        etWearerProdRemark.isEnabled())) {
                    Toast.makeText(getApplicationContext(), R.string.msgSaveEmblemTemplateChanges,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // Clearing the global inventory ID to -1 tells later screens that no wearer
                    // inventory is selected.
                    RouteAssistantApp.setCurrentWearerInventoryID(-1L);
                    // Disabling this callback before dispatching again lets the dispatcher fall
                    // through to the default back handling instead of re-entering this method.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Fills the header and detail views from the loaded records. Nothing happens when the customer
     * or wearer is missing, and then the remark field is never looked up either.
     */
    private void initializeAndSetWearerComponents(TextView txtCustomerNameHeader,
                                                  TextView txtAccountNoHeader,
                                                  SizeDTO currentSize,
                                                  FinishingMethodDTO currentFinishingMethod,
                                                  boolean isCustomerProductMBYO) {

        if (currentCustomer != null && currentWearer != null) {
            /**
             * set the current customer name
             */
            txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
            txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));

            TextView txtWearerProdNrAndName = findViewById(R.id.txtWearerProdNrAndName);
            txtWearerProdNrAndName.setText(currentWearer.getWearerNumber() + " " +
                    currentWearer.getFullName());

            TextView txtWearerProdDescription = findViewById(R.id.txtWearerProdDescription);
            txtWearerProdDescription.setText(currentProduct.getProductDescription());

            TextView txtWearerProdNr = findViewById(R.id.txtWearerProdWearerNr);
            txtWearerProdNr.setText(currentProduct.getProductCode());

            TextView txtWearerSize = findViewById(R.id.wearerProductSize);
            txtWearerSize.setText(currentSize.getSizeDescription());

            TextView txtWearerProdFinMethod = findViewById(R.id.wearerProductFinMethod);
            txtWearerProdFinMethod.setText(currentFinishingMethod.getFinishingMethodDescription());

            // The emblem template row is built only when the version check against 90403 passes;
            // otherwise the row keeps the visibility from the layout file.
            if (Utils.isABSSoluteVersionGreaterThan(90403)) {
                refreshEmblemTemplateSpinner();
            }

            TextView txtWearerProdChanges = findViewById(R.id.wearerProdChanges);
            txtWearerProdChanges.setText("" + currentWearerInventory.getChangesPerWeek());

            TextView wearerProdMaxInv = findViewById(R.id.wearerProdMaxInv);
            wearerProdMaxInv.setText("" + currentWearerInventory.getMaxInv());

            TextView wearerCircInv = findViewById(R.id.wearerProdCircInv);
            wearerCircInv.setText("" + currentWearerInventory.getCircInv());

            // The grade row is shown only when a special grade exists and is removed from the
            // layout otherwise.
            if (currentWearerInventory.getSpecialGrade() != null) {
                wearerCircInv = findViewById(R.id.wearerProdGrade);
                wearerCircInv.setText("" + currentWearerInventory.getSpecialGrade());
            } else {
                LinearLayout txtWearerProdGrade = findViewById(R.id.layoutWearerProductViewGrade);
                txtWearerProdGrade.setVisibility(View.GONE);
            }
            // When items are now returned the quantity gets a strike-through and the remaining
            // count appears beside it, for example circInv 6 with nowReturned 2 shows 4.
            if (currentWearerInventory.getNowReturned() != 0) {
                wearerCircInv.setPaintFlags(wearerCircInv.getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG);
                TextView circInvToReturn = findViewById(R.id.wearerProdCircInvToReturn);
                circInvToReturn.setVisibility(View.VISIBLE);
                circInvToReturn.setText(String.valueOf(currentWearerInventory.getCircInv() -
                        currentWearerInventory.getNowReturned()));
            }
            if (hasMerchandiseBuyoutCharge) {
                TextView txtWearerProdMbyo = findViewById(R.id.wearerProdMBYO);
                txtWearerProdMbyo.setText(isCustomerProductMBYO ? "Y" : "N");
            } else {
                LinearLayout txtWearerProdMbyo = findViewById(R.id.layoutWearerProductMBYO);
                txtWearerProdMbyo.setVisibility(View.GONE);
            }

            // The quit date row is shown only when the inactive date is today or earlier; a future
            // inactive date hides it.
            if (currentWearerInventory.getDateInactive() <= ABSDateUtils.getLocalDateLong()) {
                TextView wearerProdQuitDate = findViewById(R.id.wearerProdQuitDate);
                wearerProdQuitDate.setText("" + ABSDateUtils.fromLongToLocalDate(
                        currentWearerInventory.getDateInactive()));
            } else {
                LinearLayout txtWearerProdMbyo = findViewById(R.id.layoutViewWearerProductQuitDate);
                txtWearerProdMbyo.setVisibility(View.GONE);
            }
            onCreateRemark();
        }
    }

    private void onCreateRemark() {
        // The remark stays read-only until the edit menu item enables it.
        etWearerProdRemark = findViewById(R.id.etWearerProdRemark);
        etWearerProdRemark.setEnabled(false);
        // The stored text is set before the watcher is added, so filling the field here does not
        // reveal the save item; any later text change does.
        refreshRemark();
        etWearerProdRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // DO NOTHING
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit of the remark makes the save item visible and enabled, which also makes
                // the back handler refuse to leave.
                setVisibilityForSaveEmblemTemplateButton(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // DO NOTHING
            }
        });
    }

    private void refreshRemark() {
        // The remark of a pending modify transaction wins over the inventory's own remark.
        etWearerProdRemark.setText(remarkIfTransactionExists == null ?
                currentWearerInventory.getRemark() : remarkIfTransactionExists);
    }

    /**
     * Disables every action button at once for the replacement flow; it changes enabled state only
     * and leaves attached listeners in place.
     */
    private void disableButtonsForReplacement() {
        btnStyleExchange.setEnabled(false);
        btnSizeExchange.setEnabled(false);
        btnIncreaseDecrease.setEnabled(false);
        btnReplaceCompleteInventory.setEnabled(false);
        btnReplaceLoss.setEnabled(false);
        btnIncreaseDecrease.setEnabled(false);
    }

    private void addButtonListeners() {
        if (btnStyleExchange.isEnabled()) {
            btnStyleExchange.setOnClickListener(view -> actionStyleExchange());
        }

        if (btnSizeExchange.isEnabled()) {
            btnSizeExchange.setOnClickListener(view -> actionSizeExchange());
        }

        if (btnIncreaseDecrease.isEnabled()) {
            btnIncreaseDecrease.setOnClickListener(view -> {
                // The transaction type is global state read by the next activity, so it is set
                // before the activity starts.
                RouteAssistantApp.setCurrentTransactionType(306);
                Intent increaseDecreaseActivityIntent = new Intent(getApplicationContext(),
                        WearerIncreaseInventoryActivity.class);
                startActivity(increaseDecreaseActivityIntent);
            });
        }

        if (btnReplaceCompleteInventory.isEnabled()) {
            btnReplaceCompleteInventory.setOnClickListener(view -> {
                // Each guard that returns true stops the action before any transaction type is set
                // or activity started.
                if (WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)) {
                    return;
                }

                if (checkProductCodeConverted()) {
                    return;
                }

                // Type 312 is set only after both guards passed, so a refused click leaves the
                // previous global type untouched.
                RouteAssistantApp.setCurrentTransactionType(312);
                Intent replacementWearerInventoryActivityIntent = new Intent(getApplicationContext(),
                        ReplaceWearerInventoryActivity.class);
                startActivity(replacementWearerInventoryActivityIntent);
            });
        }

        if (btnReplaceLoss.isEnabled()) {
            btnReplaceLoss.setOnClickListener(view -> {
                if (checkProductCodeConverted()) {
                    return;
                }
                actionButtonLoss();
            });
        }
    }

    /**
     * Style exchange sets type 304 after the loss-charge and open work-order checks; unlike size
     * exchange it does not check for a product code conversion.
     */
    private void actionStyleExchange() {
        if (WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)) {
            return;
        }

        if (WearerUtils.hasWorkOrdersNotCompleted(currentWearerInventory)) {
            return;
        }

        RouteAssistantApp.setCurrentTransactionType(304);
        startStyleSizeExchangeProcess();
    }

    /**
     * Size exchange sets type 305 after the same checks as style exchange plus the product code
     * conversion check.
     */
    private void actionSizeExchange() {
        if (WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)) {
            return;
        }

        if (WearerUtils.hasWorkOrdersNotCompleted(currentWearerInventory)) {
            return;
        }

        if (checkProductCodeConverted()) {
            return;
        }

        RouteAssistantApp.setCurrentTransactionType(305);
        startStyleSizeExchangeProcess();
    }


    /**
     * Returns true, after a toast naming the new code, when the customer product has a converted
     * product code; callers treat true as a reason to stop.
     */
    private boolean checkProductCodeConverted() {
        String convertedProductCode
                = DatabaseHelper.getInstance().getCustProdDBMgr()
                .getProductCodeConverted(currentCustomer.getId(), currentProduct.getId());
        if (convertedProductCode != null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.msgProductMarkedForConversion, convertedProductCode), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Loss replacement needs at least one reason code for transaction type 313; with none a
     * warning is shown and nothing else happens.
     */
    private void actionButtonLoss() {
        List<ReasonCodeDTO> listBillLossReplaceReasonCodes =
                DatabaseHelper.getInstance().getAdjustmentReasonDBManager().
                getAllReasonCodesByTransactionType(313L);
        if (listBillLossReplaceReasonCodes == null || listBillLossReplaceReasonCodes.isEmpty()) {
            showSimpleMessageDialog(getResources().getString(R.string.msgNoBillLossReplaceReasonCode));
        } else {
            CustomerProductDTO customerProduct =
                    DatabaseHelper.getInstance().getCustProdDBMgr()
                            .getCustomerProduct(currentWearerInventory.getCustomerID(), currentWearerInventory);
            // Any nonzero loss insurance value counts as insured.
            boolean hasLossInsurance = customerProduct.getLossInsurance() != 0;

            // An uninsured item on a stop that charges for loss but with a replacement price of 0
            // needs confirmation first; a yes in actionYes opens the same loss dialog the else
            // branch opens directly.
            if (!hasLossInsurance && currentStop != null && "Y".equals(currentStop.getChargeForLoss()) && currentWearerInventory.getReplacementPrice() == 0) {
                openConfirmNoReplacementPriceForReplaceLossConfirmDialog();
            } else {
                showLossReplaceDialog();
            }
        }
    }

    /**
     * Decides how much inventory the exchange covers. Example: maxInv 5 and circInv 3 differ and
     * are both positive, so MaxInvCheckDialog asks; circInv 0 replaces the maximum; maxInv 0
     * replaces the circulating quantity; equal values such as 5 and 5 start the selection without
     * a replaceQty extra. With AUSCUSTOM every case takes that last path.
     */
    private void styleSizeExchangeCurrentInventory() {
        if ((currentWearerInventory.getMaxInv() != currentWearerInventory.getCircInv()) &&
                (currentWearerInventory.getMaxInv() > 0) && (currentWearerInventory.getCircInv() > 0)
                && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
            displayMaxInventoryCheckDialog();
        } else if (currentWearerInventory.getCircInv() == 0 && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
            replaceMaxInventory();
        } else if (currentWearerInventory.getMaxInv() == 0 && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
            replaceCircInventory();
        } else {
            // Type 304 opens product selection and any other type opens size selection.
            Intent actionIntent = new Intent(getApplicationContext(),
                    (RouteAssistantApp.getCurrentTransactionType() == 304 ?
                            SelectProductActivity.class : SelectSizeActivity.class));
            actionIntent.putExtra(productID, currentProduct.getId());
            startActivity(actionIntent);
        }
    }

    /**
     * The dialog receives both quantities and answers through onPressReplaceMax,
     * onPressReplaceCirc or onPressCancel.
     */
    private void displayMaxInventoryCheckDialog() {
        DialogFragment dialog = new MaxInvCheckDialog();
        Bundle args = new Bundle();
        args.putLong("PARAM_MAX_INV", currentWearerInventory.getMaxInv());
        args.putLong("PARAM_CIRC_INV", currentWearerInventory.getCircInv());
        dialog.setArguments(args);
        dialog.show(manager, getResources().getString(R.string.titleMaxInvCheck));
    }


    /**
     * Asks whether to continue with a loss replacement although the item has no replacement price;
     * the answer reaches actionYes or actionNo.
     */
    private void openConfirmNoReplacementPriceForReplaceLossConfirmDialog(){
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgNoReplacementPriceforLossReplaceBilling));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleWarning));
        // Setting the marker after show still works because the answer only arrives later through
        // actionYes on the main thread.
        yesNoDialogCalledFrom = CALLED_FROM_CONFIRM_NO_REPLACEMENTPRICE;
    }

    /**
     * The loss dialog gets the customer name and product code as its message and the wearer
     * inventory it acts on.
     */
    private void showLossReplaceDialog() {
        FragmentManager fm = getSupportFragmentManager();
        LossReplacementDialog lossReplaceDialog = new LossReplacementDialog();
        Bundle arg = new Bundle();
        arg.putString("PARAM_MESSAGE", currentCustomer.getCustomerName() + "\n" +
                currentWearerInventory.getProductDTO().getProductCode());
        lossReplaceDialog.setArguments(arg);
        lossReplaceDialog.setWearerInventory(currentWearerInventory);
        lossReplaceDialog.show(fm, getResources().getString(R.string.LossReplacementTitle));
    }

    @Override
    public void onPressReplaceMax() {
        replaceMaxInventory();
    }

    /**
     * Passes the maximum inventory as replaceQty. Only types 304 and 305 start an activity; with
     * any other current type the call has no effect.
     */
    private void replaceMaxInventory() {
        Intent selectSizeIntent = null;
        if (RouteAssistantApp.getCurrentTransactionType() == 304) {
            selectSizeIntent = new Intent(getApplicationContext(), SelectProductActivity.class);
        } else if (RouteAssistantApp.getCurrentTransactionType() == 305) {
            selectSizeIntent = new Intent(getApplicationContext(), SelectSizeActivity.class);
        }
        if (selectSizeIntent != null) {
            selectSizeIntent.putExtra(productID, currentProduct.getId());
            selectSizeIntent.putExtra("replaceQty", currentWearerInventory.getMaxInv());
            startActivity(selectSizeIntent);
        }
    }

    @Override
    public void onPressReplaceCirc() {
        replaceCircInventory();
    }

    /**
     * Same as replaceMaxInventory but passes the circulating quantity as replaceQty.
     */
    private void replaceCircInventory() {
        Intent selectSizeIntent = null;
        if (RouteAssistantApp.getCurrentTransactionType() == 304) {
            selectSizeIntent = new Intent(getApplicationContext(), SelectProductActivity.class);
        } else if (RouteAssistantApp.getCurrentTransactionType() == 305) {
            selectSizeIntent = new Intent(getApplicationContext(), SelectSizeActivity.class);
        }
        if (selectSizeIntent != null) {
            selectSizeIntent.putExtra("replaceQty", currentWearerInventory.getCircInv());
            selectSizeIntent.putExtra(productID, currentProduct.getId());
            startActivity(selectSizeIntent);
        }
    }

    @Override
    public void onPressCancel() {
        // DO NOTHING
    }


    /**
     * When replacement transactions of types 801 or 806 already exist for this inventory the user
     * must confirm first; actionYes then updates them through WearerUtils and continues with the
     * exchange.
     */
    private void startStyleSizeExchangeProcess () {
        List<TransactionDTO> replacementTransactions
                = DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionsForWearerInventoryByType(currentWearerInventory, 801, 806);
        if (replacementTransactions != null && !replacementTransactions.isEmpty()) {
            DialogFragment dialog = new QuestionYesNoDialog();
            Bundle args = new Bundle();
            args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
            args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgReplTransAlreadyExists));
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleWarning));
            yesNoDialogCalledFrom = CALLED_FROM_CONFIRM_STYLESIZE_EXCHANGE;
        } else {
            styleSizeExchangeCurrentInventory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume shows modifications made by activities started from here.
        refreshData();
    }

    /**
     * Rebuilds the modification table, adding for each record a group row and below it an indented
     * modification row.
     */
    private void refreshData() {
        // Old rows are removed first so repeated resumes do not duplicate them.
        modificationGroupTable.removeAllViews();
        // existNonMBYO is recomputed here on every resume: it stays true unless the buyout module
        // is on and the customer product is MBYO, and the quit menu item reads it.
        existNonMBYO = true;
        if (hasMerchandiseBuyoutCharge) {
            existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr()
                    .isCustomerProductMBYO(currentWearerInventory.getCustomerID(),
                            currentWearerInventory.getProductDTO().getId());
        }
        List<WearerInventoryModDTO> listOfWIModifications
                = DatabaseHelper.getInstance().getWearerInventoryModDBManager()
                .getAllModificationsForWearerInventory(currentWearerInventory.getWearerInventoryID());
        for (WearerInventoryModDTO wearerInventoryModDTO : listOfWIModifications) {
            TableRow modGroupTableRow = UIFactory.createTableRow(this);
            TextView modGroupDescTextView = UIFactory.createTextViewForTableRow(this,
                    wearerInventoryModDTO.getModificationGroupDTO().getModGroupDesc(),
                    R.style.textViewListLine3Style, 2.4f);
            modGroupTableRow.addView(modGroupDescTextView);
            modificationGroupTable.addView(modGroupTableRow,
                    new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));

            TableRow modTableRow = UIFactory.createTableRow(this);
            TextView modDescTextView = UIFactory.createTextViewForTableRow(this,
                    wearerInventoryModDTO.getModificationDTO().getModificationDesc(),
                    R.style.textViewListLine3BlueStyle, 2.4f);
            LinearLayout.LayoutParams layoutParams =
                    (LinearLayout.LayoutParams) modDescTextView.getLayoutParams();
            // The 20 pixel left margin indents the modification under its group; the cast works
            // because TableRow's layout params extend LinearLayout's.
            layoutParams.setMargins(20,0,0,0);
            modDescTextView.setLayoutParams(layoutParams);
            modTableRow.addView(modDescTextView);
            modificationGroupTable.addView(modTableRow,
                    new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_view_wearer_product_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Edit unlocks the spinner and the remark; the save item only appears once something
        // actually changes.
        if (id == R.id.action_editEmblemTemplate) {
            spinnerEmblemTemplate.setEnabled(true);
            enableTxtWearerProdRemark(true);
            return true;
        }
        else if (id == R.id.action_saveEmblemTemplate) {
            // Save writes a transaction only if something changed, then hides the save item and
            // locks both inputs in either case.
            saveWearerInventoryDetails();
            itemSaveEmblemTemplate.setVisible(false);
            spinnerEmblemTemplate.setEnabled(false);
            enableTxtWearerProdRemark(false);
            return true;
        }
        if (id == R.id.action_quit_wearer_product) {
            // A loss-charged inventory cannot be quit; the click is still reported as handled.
            if (WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)) {
                return true;
            }

            if (!RouteAssistantApp.hasModule("AUSCUSTOM")) {
                // Open work orders for this exact product, size and finishing method block
                // quitting unless configuration QUITWEARERINVWITHWOINPROG is 1, in which case the
                // user is only warned.
                boolean hasOutstandingWorkorders = DatabaseHelper.getInstance().getWorkOrderLineDBManager()
                        .hasOutstandingWorkOrders(RouteAssistantApp.getCurrentWearerID(),
                                currentWearerInventory.getProductDTO().getId(), currentWearerInventory.getSizeDTO().getId(),
                                currentWearerInventory.getFinishingMethodDTO().getID());
                if (hasOutstandingWorkorders) {
                    int quitWinvWithWoinvprog = RouteAssistantApp.getIntegerConfigurationValue("QUITWEARERINVWITHWOINPROG");
                    if (quitWinvWithWoinvprog != 1) {
                        CustomToast.showLong(getApplicationContext(), getString(R.string.msgQuitProductNotAllowedWhenWorkordersInProgress));
                        return false;
                    }
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgQuitWearerOrProductInfoWhenWorkordersInProgress));
                }
            }

            // Type 303 is set before either dialog opens, and onOkReasonCodeDialog sets it again
            // before writing.
            RouteAssistantApp.setCurrentTransactionType(303);
            // The buyout dialog replaces the reason-code dialog only for MBYO products under the
            // buyout module, using existNonMBYO from the last onResume.
            if(hasMerchandiseBuyoutCharge && !existNonMBYO){
                showMerchaniseBuyoutChargeDialog();
            }
            else {
                showQuestionReasonCodeDialog();
            }
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * A transaction is created only when the inventory has none yet and the emblem or remark
     * differs from its stored values; afterwards the inventory counts as having a transaction and
     * the menu rebuild disables editing and quitting.
     */
    private void saveWearerInventoryDetails() {
        if(currentWearerInventory.getTransaction() == null && areWearerInventoryDetailsChanged()) {

            createModifyWearerInventoryTransaction();
            isWearerInvInactiveOrHasTrans = true;
            disableItemEditEmblemTemplate();
            invalidateOptionsMenu();
        }
    }

    /**
     * A missing selection counts as ID -1. Examples: no stored template and selected ID 7 is a
     * change; stored 7 and selected 7 is not; stored 7 and nothing selected is. The remark counts
     * only when a stored remark exists and differs from the field text.
     */
    private boolean areWearerInventoryDetailsChanged() {
        long selectedEmblemTemplateID = selectedEmblemTemplate != null ?
                selectedEmblemTemplate.getId() : -1L;

        String remark = etWearerProdRemark.getText().toString();
        return (currentWearerInventory.getEmblemTemplateDTO() == null && selectedEmblemTemplateID > 0)
                || (currentWearerInventory.getEmblemTemplateDTO() != null &&
                    currentWearerInventory.getEmblemTemplateDTO().getId() != selectedEmblemTemplateID)
                 || (currentWearerInventory.getRemark() != null &&
                      !currentWearerInventory.getRemark().equals(remark));
    }

    /**
     * The remark field is only touched when customer and wearer were loaded, the same condition
     * under which it was set up.
     */
    private void enableTxtWearerProdRemark(boolean isEnabled) {
        if (currentCustomer != null && currentWearer != null) {
            etWearerProdRemark.setEnabled(isEnabled);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemQuitWearerProduct = menu.findItem(R.id.action_quit_wearer_product);
        boolean isStopEffectivelyClosed =
                isWearerInvInactiveOrHasTrans || (!RouteAssistantApp.isOffCycleMode()
                        && currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS);
        // Quitting needs a saved inventory with a positive ID and an open stop; otherwise the item
        // is disabled and its icon dimmed.
        if (currentWearerInventory.getId() > 0 && !isStopEffectivelyClosed) {
            itemQuitWearerProduct.setEnabled(true);
        } else {
            itemQuitWearerProduct.setEnabled(false);
            Drawable itemQuitWearerProductIcon = itemQuitWearerProduct.getIcon();
            // mutate gives this icon its own drawable state, so lowering alpha to 95 of 255 does
            // not dim other users of the same drawable.
            itemQuitWearerProductIcon.mutate().setAlpha(95);
            itemQuitWearerProduct.setIcon(itemQuitWearerProductIcon);
        }

        // These menu fields are assigned here and used by the back handler, the remark watcher and
        // the spinner listener, which all rely on the menu having been prepared first.
        itemEditEmblemTemplate = menu.findItem(R.id.action_editEmblemTemplate);
        itemSaveEmblemTemplate = menu.findItem(R.id.action_saveEmblemTemplate);
        if(Utils.isABSSoluteVersionGreaterThan(90403)) {
            if (isStopEffectivelyClosed || emblemTemplateIfTransactionExists != null ||
                    hasModifyWITransForEmptyEmblem) {
                // Editing is locked on a closed stop or when a modify transaction already exists,
                // with or without an emblem.
                disableItemEditEmblemTemplate();
            } else {
                itemEditEmblemTemplate.setEnabled(true);
            }
        }
        else {
            itemEditEmblemTemplate.setVisible(false);
        }
        // The save item always starts hidden; only setVisibilityForSaveEmblemTemplateButton shows
        // it again after an edit.
        itemSaveEmblemTemplate.setVisible(false);

        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Dims the edit icon the same way as the quit icon and disables the item.
     */
    private void disableItemEditEmblemTemplate() {
        Drawable itemEditEmblemTemplateIcon = itemEditEmblemTemplate.getIcon();
        itemEditEmblemTemplateIcon.mutate().setAlpha(95);
        itemEditEmblemTemplate.setIcon(itemEditEmblemTemplateIcon);
        itemEditEmblemTemplate.setEnabled(false);
    }

    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean withScanning) {
        // Called when the user confirms the quit with a reason: the quit transaction is written
        // first, then with scanning the global type switches to 804 before the returned-items scan
        // opens for this inventory.
        RouteAssistantApp.setCurrentTransactionType(303);
        quitProductReason = reasonCode;
        createQuitInventoryTransaction();
        if (withScanning) {
            // go to scan the items
            RouteAssistantApp.setCurrentTransactionType(804);
            Intent barcodeScanIntent = new Intent(getApplicationContext(),
                    ScanReturnedItemsActivity.class);
            barcodeScanIntent.putExtra("backToWearerActivity", true);
            barcodeScanIntent.putExtra("scanReturnedItems", true);
            barcodeScanIntent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
            startActivity(barcodeScanIntent);
        }
        // The activity finishes whether or not scanning was chosen, so the screen closes after a
        // quit.
        finish();
    }

    @Override
    public void onNoReasonCodeDialog() {
        // DO NOTHING
    }

    /**
     * The quit transaction and the damaged-items processing run in one ORMLite database
     * transaction, so a failure in either rolls back both; the exception is only logged.
     */
    private void createQuitInventoryTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            createQuitTransaction(quitProductReason);
                            WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);
                            return null;
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TransactionDBManager.class.getName(), "", e);
        }
    }

    /**
     * QuitProduct transaction
     */
    public final void createQuitTransaction(ReasonCodeDTO selectedQuitReason) {
        // Reloads the inventory from the database by the global ID and replaces the field, so the
        // transaction is built from stored values; if the row is missing nothing is written.
        currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().
                queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        if (currentWearerInventory != null) {

            TransactionDTO transDTO = new TransactionDTO();
            RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
                    .queryForId(RouteAssistantApp.getCurrentRouteID());

            boolean isCustomerProductMBYO =
                    DatabaseHelper.getInstance().getCustProdDBMgr()
                    .isCustomerProductMBYO(currentWearerInventory.getCustomerID(),
                            currentWearerInventory.getProductDTO().getId());

            transDTO.setRouteDto(currentRoute);
            transDTO.setRouteID(currentRoute.getOriginalRouteID());
            // Stop data is attached only outside off-cycle mode, where currentStop belongs to the
            // current route.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transDTO.setStopDto(currentStop);
                transDTO.setStopID(currentStop.getOriginalID());
            }
            transDTO.setCustomerID(currentCustomer.getId());
            transDTO.setType(303);
            // Off-cycle quits get status 1 and normal quits status 0, while the type is always
            // 303.
            transDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);

            transDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transDTO.setWearerDto(currentWearer);
            transDTO.setWearerID(currentWearer.getWearerID());
            transDTO.setWearerInvDto(currentWearerInventory);
            transDTO.setWearerInvID(currentWearerInventory.getWearerInventoryID());
            transDTO.setReasonCodeDTO(selectedQuitReason);
            // The effective date is the earlier of the route's driving date and today; for example
            // a driving date tomorrow gives today. It later becomes the inventory's inactive date.
            transDTO.setLongDate2(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ?
                    ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());

            /* Data for the transaction */
            transDTO.setLong1((long) currentWearerInventory.getMaxInv());
            // long1 to long5 record the quit line: maximum inventory, changes per week, then
            // product, size and finishing method IDs.
            transDTO.setLong2((long) currentWearerInventory.getChangesPerWeek());
            transDTO.setLong3(currentWearerInventory.getProductDTO().getId());
            transDTO.setLong4(currentWearerInventory.getSizeDTO().getId());
            transDTO.setLong5(currentWearerInventory.getFinishingMethodDTO().getID());
            // store in Long 9 the original qty to be returned
            transDTO.setLong9((hasMerchandiseBuyoutCharge && isCustomerProductMBYO) ? 0L :
                    Long.valueOf(currentWearerInventory.getQtyToBeReturned()));
            // For an MBYO product under the buyout module both the quantity to return (long9) and
            // the loss status (long10) are stored as 0, matching what the branch below writes on
            // the inventory.
            transDTO.setLong10((hasMerchandiseBuyoutCharge && isCustomerProductMBYO) ? 0L :
                    currentWearerInventory.getLossStatus());

            DatabaseHelper.getInstance().getTransactionDBManager().create(transDTO);
            currentWearerInventory.setTransaction(transDTO);

            // MBYO products expect nothing back; otherwise the whole circulating quantity becomes
            // due for return and the loss status becomes 1 unless it is already 2 or 3, which are
            // kept.
            if (hasMerchandiseBuyoutCharge && isCustomerProductMBYO) {
                currentWearerInventory.setLossStatus(0);
                currentWearerInventory.setQtyToBeReturned(0);
            } else {
                if (currentWearerInventory.getLossStatus() != 2
                        && currentWearerInventory.getLossStatus() != 3) {
                    currentWearerInventory.setLossStatus(1);
                }
                currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
            }
            // The inventory becomes inactive on the transaction's date, which the quit date row in
            // initializeAndSetWearerComponents reads.
            currentWearerInventory.setDateInactive(transDTO.getLongDate2());
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);

            // if the product has smartbarcodes module the garmentIDs should be set as toBeReturned
            if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
                // With smart barcodes every garment ID of the inventory is flagged Y for return,
                // then open type 801 transactions found for this inventory are cancelled one
                // customer product at a time.
                DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(
                        currentWearerInventory.getWearerInventoryID(), "Y");

                // open garment replacement transactions for the quitted item are cancelled
                List<CustomerProductDTO> wearerInventoriesWithReplacementTransaction
                        = DatabaseHelper.getInstance().getCustProdDBMgr()
                        .existsGarmentReplaceTransactionForQuitedWearerInventory(801,
                                currentWearerInventory.getWearerInventoryID(), currentProduct.getId());
                if (wearerInventoriesWithReplacementTransaction != null
                        && !wearerInventoriesWithReplacementTransaction.isEmpty()) {
                    for (CustomerProductDTO cp : wearerInventoriesWithReplacementTransaction) {
                        // Only customer products of the quit product are cancelled, whatever else
                        // the query returned.
                        if (cp.getProductDTO().getId() == currentProduct.getId()) {
                            DatabaseHelper.getInstance().getTransactionDBManager()
                                    .cancelTransactionForWearerInventoryIDAndTransactionType(
                                            currentWearerInventory.getWearerInventoryID(),
                                            cp.getId(), 801L
                                    );
                        }
                    }
                }
            }
        }
    }

    @Override
    public void actionYes() {
        // actionYes serves two questions; the marker set when the dialog opened picks the branch,
        // and actionNo does nothing for either.
        if (yesNoDialogCalledFrom == CALLED_FROM_CONFIRM_STYLESIZE_EXCHANGE) {
            // Existing replacement transactions are moved to status 2 before the exchange
            // continues, as the warning asked the user to accept.
            WearerUtils.updateReplDamageTransactionsWithStatus(currentWearerInventory, 2);
            styleSizeExchangeCurrentInventory();
        }
        else if (yesNoDialogCalledFrom == CALLED_FROM_CONFIRM_NO_REPLACEMENTPRICE) {
            showLossReplaceDialog();
        }
    }
    @Override
    public void actionNo() {
        // DO NOTHING
    }

    /**
     * The scan-now button is offered only outside off-cycle mode; the choice reaches
     * onOkReasonCodeDialog or onNoReasonCodeDialog.
     */
    public void showQuestionReasonCodeDialog() {

        DialogFragment dialog = new QuestionReasonCodeDialog();
        ((QuestionReasonCodeDialog)dialog).setBtnNoMessage(getResources().getString(R.string.msgNo));
        ((QuestionReasonCodeDialog)dialog).setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        ((QuestionReasonCodeDialog)dialog).setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        ((QuestionReasonCodeDialog)dialog).setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.quitWearerProduct));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.questionQuitWearerProduct));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.quitWearerProduct));
    }

    /**
     * Shown instead of the reason-code dialog for MBYO products under the buyout module, with the
     * same title and question.
     */
    public void showMerchaniseBuyoutChargeDialog() {
        DialogFragment dialog = new MerchandiseBuyoutChargeDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.quitWearerProduct));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.questionQuitWearerProduct));
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.quitWearerProduct));
    }

    private void showSimpleMessageDialog(String message) {
        DialogFragment dialog = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", message);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "");
    }

    /**
     * Loss replacement is allowed only on a stop whose status is not 1, for an active inventory
     * whose inactive date is today or later, and only without blocking transactions: a type 700
     * stop transaction on a stop that charges for loss, a type 303, 304, 305, 312 or 703 on this
     * inventory, or a type 300 or 301 for the wearer.
     */
    private boolean isEnabledBtnReplaceLoss() {
        boolean isEnabled = false;
        if (currentStop != null && currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED &&
                currentWearerInventory.isActiveYN()
                && currentWearerInventory.getDateInactive() >= ABSDateUtils.getLocalDateLong()){
            List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getAllStopTransactionsByType(700);
            if ("Y".equals(currentStop.getChargeForLoss()) && transactions != null &&
                    !transactions.isEmpty()){
                return false;
            }

            transactions = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getTransactionsForWearerInventoryByType(currentWearerInventory,
                            303, 304, 305, 312, 703);
            if (transactions != null && !transactions.isEmpty()) {
                return false;
            }

            transactions = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getTransactionDTOforWearerIDAndTransactionTypes(currentWearer.getId(),
                            300, 301);
            if (transactions != null && !transactions.isEmpty()) {
                return false;
            }

            int nofDistinctQuitProductTrans =
                    DatabaseHelper.getInstance().getTransactionDBManager().
                            getNumberOfDistinctTransactionsDoneForWiUniqueIDs(currentStop,currentWearerInventory);

            // Example: maxInv 4 with 1 distinct transaction already done leaves 3, so with items
            // in circulation the button is enabled; 4 of 4 leaves 0 and keeps it disabled.
            int allowedQtyToLoss = currentWearerInventory.getMaxInv() - nofDistinctQuitProductTrans;
            if (currentWearerInventory.getCircInv() != 0 && allowedQtyToLoss != 0) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    @Override
    public void finish() {
        // Result code 2 is set only when this activity was started for a result, before finishing
        // hands the result to the caller.
        if (getCallingActivity() != null) {
            setResult(2);
        }
        super.finish();
    }

    /**
     * Chooses the template to show: a pending modify transaction's template first, then an empty
     * template if such a transaction cleared the emblem, else the inventory's own template, which
     * may be null.
     */
    private void refreshEmblemTemplateSpinner() {
        if (emblemTemplateIfTransactionExists != null) {
            currentEmblemTemplate = emblemTemplateIfTransactionExists;
        }
        else {
            currentEmblemTemplate = hasModifyWITransForEmptyEmblem ? new EmblemTemplateDTO() :
                    currentWearerInventory.getEmblemTemplateDTO();
        }

        // The current template's ID, or -1 when there is none, is passed to the query together
        // with the customer.
        List<EmblemTemplateDTO> listEmblemTemplates =
                DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                        .getAllActiveEmblemTemplatesForCustomerAndExtraEmblem(
                            currentCustomer.getId(),
                            currentEmblemTemplate != null  ? currentEmblemTemplate.getId() : -1L);

        int selectedEmblemTemplatePos = -1;

        if(listEmblemTemplates != null && !listEmblemTemplates.isEmpty()) {

            LinearLayout layoutEmblemTemplates =
                    findViewById(R.id.layoutWearerProductViewEmblemTemplate);
            layoutEmblemTemplates.setVisibility(View.VISIBLE);
            // The spinner is shown but stays locked until the edit menu item enables it.
            spinnerEmblemTemplate.setEnabled(false);

            EmblemTemplateDTO defaultItem = new EmblemTemplateDTO();
            // A blank template appended as the last entry stands for no emblem.
            listEmblemTemplates.add(defaultItem);

            // indexOf relies on EmblemTemplateDTO equality; when the current template is not found
            // the blank last entry is selected, for example position 3 in a list of three
            // templates plus the blank.
            selectedEmblemTemplatePos = listEmblemTemplates.indexOf(currentEmblemTemplate);

            ArrayAdapter<EmblemTemplateDTO> spinnerArrayAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, listEmblemTemplates);
            spinnerEmblemTemplate.setAdapter(spinnerArrayAdapter);
            spinnerEmblemTemplate.setSelection(selectedEmblemTemplatePos < 0
                    ? listEmblemTemplates.size() - 1 : selectedEmblemTemplatePos);

            if(RouteAssistantApp.hasModule("UNFCUSTOM")) {

                List<EmblemTemplateDTO> listExtraEmblems =
                        DatabaseHelper.getInstance().getEmblemTemplateDBMgr()
                                .getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());

                // Sort group empty or 3 counts as stop level; only for other sort groups, with
                // customer templates available and no current template, does the spinner
                // background turn orange.
                boolean sortStopLevel1 = "".equals(currentProduct.getProductSortGroup()) || "3".equals(currentProduct.getProductSortGroup());
                if(!listExtraEmblems.isEmpty() && !sortStopLevel1
                        && currentEmblemTemplate == null) {

                    RelativeLayout layoutSpinner = findViewById(R.id.relativeLayoutSpinnerEmblemTemplate);
                    layoutSpinner.setBackgroundColor(Utils.getColor(R.color.textColorOrange));
                }
            }

            spinnerEmblemTemplate.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                   long id) {
                            // The save item appears when the selection's description differs from
                            // the current template, or when there is no current template and an
                            // entry with an ID other than -1 is picked, and only while no modify
                            // transaction exists.
                            selectedEmblemTemplate =
                                    (EmblemTemplateDTO) spinnerEmblemTemplate.getItemAtPosition(position);
                            //enable/disable btnSave
                            if(((currentEmblemTemplate != null &&
                                    !Objects.equals(selectedEmblemTemplate.getTemplateDescription(),
                                                    currentEmblemTemplate.getTemplateDescription()))
                                            || (currentEmblemTemplate == null
                                                && selectedEmblemTemplate.getId() != -1L))
                                        && emblemTemplateIfTransactionExists == null
                                        && !hasModifyWITransForEmptyEmblem) {
                                setVisibilityForSaveEmblemTemplateButton(true);
                            } else {
                                // keep the spinner editable only when opened with a wearer ID
                                if(getIntent().hasExtra("wearerID")) {
                                    // When opened with a wearerID extra, a selection matching the
                                    // current template keeps the spinner editable and hides the
                                    // save item again.
                                    spinnerEmblemTemplate.setEnabled(true);
                                    setVisibilityForSaveEmblemTemplateButton(false);
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
        }
    }

    /**
     * Visibility and enabled state always change together; the back handler checks both.
     */
    private void setVisibilityForSaveEmblemTemplateButton(boolean isVisible) {
        itemSaveEmblemTemplate.setVisible(isVisible);
        itemSaveEmblemTemplate.setEnabled(isVisible);
    }

    /**
     *
     * @param prodID The ID of the product
     * @param sizeID The ID of the size
     * @param finMethodID The ID of the finishing method
     */
    private void refreshWearerInventoryControls(long prodID, long sizeID, long finMethodID) {
        // Without the WEARERINVENTORYCONTROL module the controls keep their layout defaults.
        if (!RouteAssistantApp.hasModule("WEARERINVENTORYCONTROL")) {
            // nothing to show without the module
            return;
        }

        CustomerProductDTO customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr()
                .getCustomerProductExtended(prodID, sizeID, finMethodID);

        // Without a matching customer product both controls get limit 0 and are hidden.
        if (customerProductDTO == null) {
            wearerInventoryControlMax.setWearerInventoryControl(0);
            wearerInventoryControlMax.setVisibility(View.GONE);
            wearerInventoryControlCirc.setWearerInventoryControl(0);
            wearerInventoryControlCirc.setVisibility(View.GONE);
            return;
        }


        // A positive max control shows as a slash and the limit beside the maximum, for example "/
        // 6", and the control also gets the current maximum to compare against.
        if (customerProductDTO.getControlMaxInventory() > 0) {
            wearerInventoryControlMax.setWearerInventoryValue(currentWearerInventory.getMaxInv());
            wearerInventoryControlMax.setWearerInventoryControl(customerProductDTO.getControlMaxInventory());
            wearerInventoryControlMax.setText("/ " + customerProductDTO.getControlMaxInventory());
            wearerInventoryControlMax.setVisibility(View.VISIBLE);
        } else {
            wearerInventoryControlMax.setWearerInventoryControl(0);
            wearerInventoryControlMax.setVisibility(View.GONE);
        }

        // A circulation percentage of 0 means no control; otherwise the limit comes from the
        // inventory's own calculation and is shown only when positive.
        int circInventoryControl = customerProductDTO.getControlCircInventoryPerc() == 0 ?
                0 : currentWearerInventory.determineWearerInventoryControlCircValue(customerProductDTO);

        if (circInventoryControl > 0) {
            wearerInventoryControlCirc.setWearerInventoryValue(currentWearerInventory.getCircInv());
            wearerInventoryControlCirc.setWearerInventoryControl(circInventoryControl);
            wearerInventoryControlCirc.setText("/ " + circInventoryControl);
            wearerInventoryControlCirc.setVisibility(View.VISIBLE);
        } else {
            wearerInventoryControlCirc.setWearerInventoryControl(0);
            wearerInventoryControlCirc.setVisibility(View.GONE);
        }
    }

    /**
     * The modify transaction is created and linked to the inventory in one ORMLite transaction, so
     * either both writes land or neither does; a failure is only logged.
     */
    private void createModifyWearerInventoryTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    (Callable<Void>) () -> {
                        TransactionDTO transDTO = setValuesOnModifyWITransaction();
                        DatabaseHelper.getInstance().getTransactionDBManager().create(transDTO);
                        currentWearerInventory.setTransaction(transDTO);

                        DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
                        return null;
                    });
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Builds a type 314 modify transaction: long1 holds the selected template ID and long2 the
     * previous one, each -1 when absent, and string7 the remark as typed. A -1 in long1 is what
     * onCreate later reads as hasModifyWITransForEmptyEmblem.
     */
    private TransactionDTO setValuesOnModifyWITransaction() {
        TransactionDTO transDTO = new TransactionDTO();
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(
                RouteAssistantApp.getCurrentRouteID());
        transDTO.setRouteDto(currentRoute);
        transDTO.setRouteID(currentRoute.getOriginalRouteID());
        if (!RouteAssistantApp.isOffCycleMode()) {
            transDTO.setStopDto(currentStop);
            transDTO.setStopID(currentStop.getOriginalID());
        }
        transDTO.setType(314);
        transDTO.setStatus(0);

        transDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transDTO.setExportedTimestamp(null);

        transDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transDTO.setCustomerID(currentCustomer.getId());
        transDTO.setWearerDto(currentWearer);
        transDTO.setWearerID(currentWearer.getWearerID());
        transDTO.setWearerInvDto(currentWearerInventory);
        transDTO.setWearerInvID(currentWearerInventory.getWearerInventoryID());

        transDTO.setLong1(selectedEmblemTemplate != null ? selectedEmblemTemplate.getId() : -1L);
        transDTO.setLong2(currentWearerInventory.getEmblemTemplateDTO() != null
                ? currentWearerInventory.getEmblemTemplateDTO().getId() : -1L);

        /* Data for the transaction */
        transDTO.setString7(etWearerProdRemark.getText().toString());
        return transDTO;
    }
}

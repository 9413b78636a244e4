/*
 * Edits or adds one product at a consumption point, on a screen that switches between add mode and
 * edit mode from an intent flag. onCreate loads the current customer product and consumption point
 * product by the IDs held in RouteAssistantApp, then builds exactly one mode helper, either
 * DeliveryFullProcessingAddMode or DeliveryFullProcessingEditMode. The activity keeps the menu,
 * dialogs and shared layout visibility, and hands field handling, saving and quitting to that
 * helper. Every onResume refreshes the description and the field visibility, and
 * onPrepareOptionsMenu turns the save and quit actions on or off from the helper's state. Saving
 * or quitting ends by going back, sometimes after a warning dialog.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryFrequencyEnum;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.UIContractFactory;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class ContractProductsDeliveryActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Protected so that the mode helpers and subclasses can reach these views and records.
     */
    protected TextView txtProductDesc;
    private LinearLayout layoutCirculatingInvDel;
    private LinearLayout layoutBillingQtyDel;

    protected CustomerProductDTO currentCustomerProduct;
    protected ConsumpPointProdDTO consumpPointProdDTO;

    /**
     * Only one of these two helpers is ever created. The other stays null, and several methods use
     * that null to tell the modes apart.
     */
    protected DeliveryFullProcessingEditMode deliveryFullProcessingEditMode;
    protected DeliveryFullProcessingAddMode deliveryFullProcessingAddMode;

    private boolean isAddMode;
    /**
     * Stays 0 when the intent has no such extra.
     */
    private int billingScreenFrequency;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_products_delivery);

        // The intent must carry extras, otherwise getExtras() is null here.
        isAddMode = getIntent().getExtras().getBoolean("isAddMode");

        if (getIntent().hasExtra("billingScreenFrequency")) {
            billingScreenFrequency = getIntent().getExtras().getInt("billingScreenFrequency");
        }

        // Views and records have to be loaded before onResume, because refreshData reads them.
        initViewAndData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_billing_delivery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_deleteProduct:

                // Quitting is only possible in edit mode; in add mode the item only consumes the
                // click.
                if (!isAddMode) {
                    //ask if all inventory needs to be returned
                    if (currentCustomerProduct.getSeasonTypeID() != null && deliveryFullProcessingEditMode.isSEROrSTO()) {
                        shoQuitAllSeasonsWarning();
                    } else {
                        askReturnAllInventoryOnQuit();
                    }
                }

                return true;
            case R.id.action_saveProduct:

                // Focus is cleared before validation and saving.
                clearFocusOnTextFields();

                if (isAddMode) {
                    // If the maximum quantity is exceeded, nothing is saved and the screen stays
                    // open.
                    if (!UIContractFactory.maxQtyHasBeenExceeded(this)) {
                        deliveryFullProcessingAddMode.addNewConsumptionPointProduct();

                        // A one-off order (module present, ONCE frequency, SAL billing screen)
                        // shows a warning, and the screen closes only after OK. Otherwise it
                        // closes straight away.
                        if (RouteAssistantApp.hasModule("ROUTEASSISTANTONEOFFORDER") &&
                                deliveryFullProcessingAddMode.selectedDeliveryFrequency == DeliveryFrequencyEnum.ONCE.getFrequencyId() &&
                                currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {

                            showOrderingWarning(R.string.msgOneOffOrder);
                        } else {
                            super.onBackPressed();
                        }
                    }
                } else {
                    // Edit mode also blocks saving when the BM6 sum of delivery quantities is
                    // exceeded.
                    if (!UIContractFactory.maxQtyHasBeenExceeded(this)
                            && !deliveryFullProcessingEditMode.isBM6SumOfDeliveryQtyExceeded()) {

                        deliveryFullProcessingEditMode.addNewModifyTransaction();

                        if (RouteAssistantApp.hasModule("ROUTEASSISTANTONEOFFORDER") &&
                                deliveryFullProcessingEditMode.selectedDeliveryFrequency == DeliveryFrequencyEnum.ONCE.getFrequencyId() &&
                                currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {

                            showOrderingWarning(R.string.msgOneOffOrder);
                        } else {
                            super.onBackPressed();
                        }
                    }
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it also closes the screen.
     */
    private void showOrderingWarning(int p_ResId) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(getResources().getString(R.string.titleWarning));
        builder1.setMessage(getResources().getString(p_ResId));
        builder1.setCancelable(false);

        builder1.setNeutralButton(
                getResources().getString(R.string.ok),
                (dialog, id) -> {
                    dialog.dismiss();
                    super.onBackPressed();
        }).show();
    }

    /**
     * Shown before the return-inventory question when quitting a seasonal product.
     */
    private void shoQuitAllSeasonsWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.titleWarning));
        builder.setMessage(getResources().getString(R.string.msgQuitAllSeasons));
        builder.setCancelable(false);

        builder.setNeutralButton(
                getResources().getString(R.string.ok),
                (dialog, id) -> {
                    dialog.dismiss();
                    askReturnAllInventoryOnQuit();
        }).show();
    }

    /**
     * The answer comes back through actionYes or actionNo, which this activity implements as the
     * dialog listener.
     */
    private void askReturnAllInventoryOnQuit() {
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle dialogParams = new Bundle();
        String statusString = this.getResources().getString(R.string.textWearerStatusQuit);

        // The title has the status word with only its first letter upper case, followed by the
        // product description, so "ABC" becomes "Abc". An empty status string would throw here.
        dialogParams.putString("PARAM_TITLE", statusString.substring(0,1).toUpperCase() + statusString.substring(1).toLowerCase() + " " + currentCustomerProduct.getCustomerProductMinDesc());
        dialogParams.putString("PARAM_MESSAGE", this.getResources().getString(R.string.titleReturnAllInventoryOnQuit));

        questionYesNoDialog.setArguments(dialogParams);
        questionYesNoDialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleReturnAllInventoryOnQuit));
    }

    /**
     * Yes quits the product and returns all its inventory; No quits it without returning
     * inventory. Both then close the screen.
     */
    @Override
    public void actionYes() {
        deliveryFullProcessingEditMode.quitDeliveryConsPointProduct(true);
        super.onBackPressed();
    }

    @Override
    public void actionNo() {
        deliveryFullProcessingEditMode.quitDeliveryConsPointProduct(false);
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveItem = menu.findItem(R.id.action_saveProduct);
        MenuItem deleteItem = menu.findItem(R.id.action_deleteProduct);

        // Save is enabled only when areAllFieldsFilled reports true. Otherwise its icon is dimmed
        // to alpha 70 of 255.
        if (areAllFieldsFilled()) {
            saveItem.setEnabled(true);
            saveItem.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.check256));
        } else {
            saveItem.setEnabled(false);
            Drawable iconCopy = saveItem.getIcon();
            // mutate() stops the alpha change from affecting other users of the same drawable.
            iconCopy.mutate().setAlpha(70);
            saveItem.setIcon(iconCopy);
        }

        // Without this module the quit item is hidden completely, but the checks below still run.
        if (!RouteAssistantApp.hasModule("PDAALLOWQUITCONTRACT")){
            deleteItem.setVisible(false);
        }

        //If we are in 'add' mode or in 'edit' mode and a transaction was already added
        //for this product, or this is a BM6 delivery screen, the quit button should not be active
        if (isAddMode || DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForConsPointProduct(consumpPointProdDTO.getId()) != null ||
                currentCustomerProduct.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.BM6.getScreenId()){

            deleteItem.setEnabled(false);
            Drawable iconCopy = deleteItem.getIcon();
            iconCopy.mutate().setAlpha(70);
            deleteItem.setIcon(iconCopy);
        }

        // The template is applied after the enabled and visible state has been set.
        MaaTemplateUtils.applyTemplate(deleteItem, "action_deleteProduct_consPoint");

        return super.onPrepareOptionsMenu(menu);
    }

    public void initViewAndData() {
        txtProductDesc = findViewById(R.id.txtProductDesc);
        layoutCirculatingInvDel = findViewById(R.id.layoutCirculatingInvDel);
        layoutBillingQtyDel = findViewById(R.id.layoutBillingQtyDel);

        // Both records come from IDs that must already be stored in RouteAssistantApp before this
        // screen opens.
        currentCustomerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());
        consumpPointProdDTO = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryForId(RouteAssistantApp.getCurrentConsumpPointProductId());

        if (isAddMode) {
            // Constructing a helper, then initViewAndData, then initListeners is the order used
            // for both modes.
            deliveryFullProcessingAddMode = new DeliveryFullProcessingAddMode(this, (int) currentCustomerProduct.getDeliveryScreenId(), billingScreenFrequency);
            deliveryFullProcessingAddMode.initViewAndData();
            deliveryFullProcessingAddMode.initListeners();
        } else if (!isAddMode){
            deliveryFullProcessingEditMode = new DeliveryFullProcessingEditMode(this, (int) currentCustomerProduct.getDeliveryScreenId(), billingScreenFrequency);
            deliveryFullProcessingEditMode.initViewAndData();
            deliveryFullProcessingEditMode.initListeners();
        }

        // The toolbar is installed after the helpers are set up, and the options menu is built on
        // it.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * Runs on every resume, so the visibility rules and the helper's data follow changes made on
     * other screens.
     */
    private void refreshData() {

        showRequiredFields();

        txtProductDesc.setText(currentCustomerProduct.getCustomerProductMinDesc());

        if (isAddMode) {
            deliveryFullProcessingAddMode.refreshData();
        } else if (!isAddMode){
            deliveryFullProcessingEditMode.refreshData();
        }
    }

    private void showRequiredFields() {
        // The circulating inventory layout is hidden for the BM6 billing screen and shown for all
        // other billing screens.
        layoutCirculatingInvDel.setVisibility(currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId() ? View.GONE : View.VISIBLE);

        //Billing qty for delivery
        if (currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()
                || currentCustomerProduct.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {

            if ((int) currentCustomerProduct.getDeliveryScreenId() != 2) {
                layoutBillingQtyDel.setVisibility(View.VISIBLE);
            }
        }

        // The helper then adjusts its own fields after these shared layouts are set.
        if (isAddMode) {
            deliveryFullProcessingAddMode.showRequiredFields();
        } else if (!isAddMode){
            deliveryFullProcessingEditMode.showRequiredFields();
        }
    }

    /**
     * In add mode, this returns the add helper's check. If that check fails, it falls through to
     * the null edit helper and returns false. In edit mode, it reports whether any field was
     * modified.
     */
    protected boolean areAllFieldsFilled() {

        if (getDeliveryFullProcessingAddMode() != null && getDeliveryFullProcessingAddMode().areAllFieldsFilled()) {
            return true;
        } else if (getDeliveryFullProcessingEditMode() != null) {
            return getDeliveryFullProcessingEditMode().isAnyFieldModified();
        }

        return false;
    }

    /**
     * Delegates to whichever helper exists, the add helper first.
     */
    protected void clearFocusOnTextFields() {

        if (getDeliveryFullProcessingAddMode() != null) {
            getDeliveryFullProcessingAddMode().clearFocusOnTextFields();
        } else if (getDeliveryFullProcessingEditMode() != null) {
            getDeliveryFullProcessingEditMode().clearFocusOnTextFields();
        }
    }

    public DeliveryFullProcessingAddMode getDeliveryFullProcessingAddMode() {
        return deliveryFullProcessingAddMode;
    }

    public DeliveryFullProcessingEditMode getDeliveryFullProcessingEditMode() {
        return deliveryFullProcessingEditMode;
    }

    public CustomerProductDTO getCurrentCustomerProduct() {
        return currentCustomerProduct;
    }
}

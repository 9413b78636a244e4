/*
 * Shows a grid of actions for the customer chosen in off-cycle mode and opens the matching screen
 * when one is tapped. On every resume, refreshData reloads that customer by the app-wide current
 * customer ID and rebuilds the button list from enabled modules and database checks. It then
 * reorders the list and installs a fresh adapter; the click listener dispatches on each button's
 * code string. Both the back gesture and the exit menu item are refused while
 * existsOrderNowTransactionsNotConfirmed reports pending order transactions. Screens opened from
 * here take their context from RouteAssistantApp state, such as the current contract, consumption
 * point or wearer index, which is set just before startActivity.
 */
package abs.ra.activity.offcyclecustomer;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.BusinessHoursActivity;
import abs.ra.activity.ContactsActivity;
import abs.ra.activity.FinancialDetailsActivity;
import abs.ra.activity.InfoActivity;
import abs.ra.activity.MessagesActivity;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.StopActionsGridViewAdapter;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.activity.StopsActivity;
import abs.ra.activity.WearersActivity;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsActivity;
import abs.ra.activity.oneoffordering.ConsPointLocationActivity;
import abs.ra.activity.oneoffordering.OneOffOrderingActivity;
import abs.ra.activity.oneoffordering.delivernow.OrderDeliveryActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class OffCycleCustomerActionActivity extends AppCompatActivity {

    private static final String TAG = OffCycleCustomerActionActivity.class.getName();

    /**
     * Reloaded on every refreshData; the additional-products click handler reads it, so it
     * reflects the customer as of the last resume.
     */
    private CustomerDTO currentCustomer;
    private TextView txtCustomerName, txtAccountNumber, txtAccountRank;
    private GridView gridView;
    private StopActionsGridViewAdapter offCycleGridAdapter;
    /**
     * Cleared at the start of each refresh and then replaced by the reordered list, so every
     * rebuild starts from empty.
     */
    private ArrayList<StopActionsButton> gridButtons = new ArrayList<StopActionsButton>();
    /**
     * Icon and title pairs are built once in initViewAndData and reused for the new button objects
     * created on each refresh.
     */
    private Drawable messagesIcon;
    private TextView messagesTitle;
    private Drawable infoIcon;
    private TextView infoTitle;
    private Drawable openHrsIcon;
    private TextView openHrsTitle;
    private Drawable contactsIcon;
    private TextView contactsTitle;
    private Drawable wearersIcon;
    private TextView wearersTitle;
    private Drawable balanceIcon;
    private TextView balanceTitle;
    private Drawable additionalProductsIcon;
    private TextView additionalProductsTitle;
    private Drawable contractProductsIcon;
    private TextView contractProductsTitle;
    private Drawable orderingIcon;
    private TextView orderingTitle;
    private Drawable orderDeliveryIcon;
    private TextView orderDeliveryTitle;
    /**
     * Set only when the customer is found; otherwise it keeps its previous value, which starts as
     * false.
     */
    private boolean isOpenHoursScreenEnabled;
    /**
     * Passed to the order delivery button as its extra drawable only when that button gets the
     * enabled value.
     */
    private Drawable markSignIcon;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // Any exception during setup is logged and swallowed, so the activity can stay open
            // with views or listeners missing.
            super.onCreate(savedInstanceState);

            // The back callback is bound to this activity's lifecycle, so it is removed
            // automatically when the activity is destroyed.
            registerOnBackPressed();

            setContentView(R.layout.activity_off_cycle_customer_action);

            // Views must exist before initListeners attaches to gridView; data is not loaded here
            // but in onResume.
            initViewAndData();
            initListeners();
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start OffCycleCustomerActionActivity", e);
        }
    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is consumed with a toast while unconfirmed order transactions exist, so the
                // user cannot leave this screen by going back.
                if (existsOrderNowTransactionsNotConfirmed()) {
                    CustomToast.showShort(getApplicationContext(), getString(R.string.msgOffcycleActionMandatory));
                } else {
                    // Disabling this callback first makes the dispatcher's onBackPressed fall
                    // through to the default handling instead of re-entering this callback in a
                    // loop.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume lets the grid reflect changes made on child screens, for
        // example a new order transaction that enables the delivery button.
        refreshData();
    }

    private void initViewAndData() {
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtAccountNumber = (TextView) findViewById(R.id.accountNumberValue);
        txtAccountRank = (TextView) findViewById(R.id.txtAccountRank);
        gridView = (GridView) findViewById(R.id.gridViewOffCycleAction);

        messagesIcon = Utils.getDrawable(R.drawable.message_6);
        // Titles are standalone TextViews outside the layout; they only carry a label into
        // StopActionsButton.
        messagesTitle = new TextView(getApplicationContext());
        messagesTitle.setText(getString(R.string.btnMessages));

        infoIcon = Utils.getDrawable(R.drawable.info256);
        infoTitle = new TextView(getApplicationContext());
        infoTitle.setText(getString(R.string.btnInfo));

        openHrsIcon = Utils.getDrawable(R.drawable.open256);
        openHrsTitle = new TextView(getApplicationContext());
        openHrsTitle.setText(getString(R.string.btnClock));

        contactsIcon = Utils.getDrawable(R.drawable.contact_6);
        contactsTitle = new TextView(getApplicationContext());
        contactsTitle.setText(getString(R.string.btnContacts));

        wearersIcon = Utils.getDrawable(R.drawable.shirt);
        wearersTitle = new TextView(getApplicationContext());
        wearersTitle.setText(getString(R.string.btnGarments));

        balanceIcon = Utils.getDrawable(R.drawable.due);
        balanceTitle = new TextView(getApplicationContext());
        balanceTitle.setText(getString(R.string.btnFinancialDetails));

        additionalProductsIcon = Utils.getDrawable(R.drawable.additional_products256);
        additionalProductsTitle = new TextView(getApplicationContext());
        additionalProductsTitle.setText(getString(R.string.btnAdditionalProducts));

        contractProductsIcon = Utils.getDrawable(R.drawable.contract_products256);
        contractProductsTitle = new TextView(getApplicationContext());
        contractProductsTitle.setText(getString(R.string.btncontractProducts));

        orderingIcon = Utils.getDrawable(R.drawable.shoppingcart256);
        // Only the ordering icon is tinted, using the green text colour resource.
        Utils.setColorFilter(orderingIcon, ContextCompat.getColor(getApplicationContext(), R.color.textColorGreen));
        orderingTitle = new TextView(getApplicationContext());
        orderingTitle.setText(getString(R.string.btnOrdering));

        initOrderDeliveryButton();
        markSignIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.mark_1_new);

        // Toolbar setup
        // -----------------------------------------------
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so the items inflated in onCreateOptionsMenu appear
        // on it.
        setSupportActionBar(toolbar);
    }

    private void initOrderDeliveryButton() {
        orderDeliveryIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_order_delivery);
        orderDeliveryTitle = new TextView(getApplicationContext());
        orderDeliveryTitle.setText(R.string.btnOrderDeliveryTitle);
    }

    private void refreshData() {

        // Without this, each resume would append a second copy of every button.
        gridButtons.clear();

        // The ID is the one OffCycleCustomerActivity stores before starting this screen;
        // queryForId looks the customer up by that key.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        if (currentCustomer != null) {
            isOpenHoursScreenEnabled = DatabaseHelper.getInstance().getBusinessHourDbManager().hasBusinessHoursDefined(currentCustomer.getId());
            txtCustomerName.setText(currentCustomer.getCustomerName());
            txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            // A null ranking is shown as an empty string.
            txtAccountRank.setText(currentCustomer.getCustomerRanking() != null ? currentCustomer.getCustomerRanking() : "");
        }

        // Module flags decide which buttons are added; a button object is built even when its flag
        // is off and is then simply not added.
        boolean hasMessages = RouteAssistantApp.hasModule("CONTACTMANAGER");
        boolean hasPayments = RouteAssistantApp.hasModule("RAS");
        boolean settlementActive = RouteAssistantApp.getSettlementActive();
        boolean hasGarments = RouteAssistantApp.hasModule("PDAGARMENTORDER");

        StopActionsButton messagesButton = new StopActionsButton(getApplicationContext(), messagesIcon, messagesTitle, null, null, "BTN_MESG", 1);


        if (hasMessages)
            gridButtons.add(messagesButton);

        StopActionsButton infoButton = new StopActionsButton(getApplicationContext(), infoIcon, infoTitle, null, null, "BTN_INFO", 1);
        // Info, business hours and contacts are always added; only their last constructor argument
        // varies.
        gridButtons.add(infoButton);

        StopActionsButton openHrsButton;
        // The last argument is 1 when business hours are defined for this customer and 2
        // otherwise; the button is added in both cases.
        openHrsButton = new StopActionsButton(getApplicationContext(), openHrsIcon, openHrsTitle, null, null, "BTN_BSN_HOURS", isOpenHoursScreenEnabled ? 1 : 2);

        gridButtons.add(openHrsButton);

        StopActionsButton contactsButton = new StopActionsButton(getApplicationContext(), contactsIcon, contactsTitle, null, null, "BTN_CONTACTS", 1);

        gridButtons.add(contactsButton);

        // True if the current stop has wearers for this customer or the customer has garment
        // products; this picks 1 or 2 for the wearers button.
        boolean isWearersScreenEnabled = currentCustomer != null && (DatabaseHelper.getInstance().getWearerDBMgr().hasCurrentStopWearers(currentCustomer.getId(), false)
                || DatabaseHelper.getInstance().getCustProdDBMgr().hasCustomerGarments(currentCustomer.getId()));

        StopActionsButton wearersButton;
        wearersButton = new StopActionsButton(getApplicationContext(), wearersIcon, wearersTitle, null, null, "BTN_WEARERS", isWearersScreenEnabled ? 1 : 2);

        if (hasGarments)
            gridButtons.add(wearersButton);

        StopActionsButton balanceButton = new StopActionsButton(getApplicationContext(), balanceIcon, balanceTitle, null, null, "BTN_FINANCIAL_DETAILS", 1);
        // Financial details need both the RAS module and an active settlement.
        if (hasPayments && settlementActive)
            gridButtons.add(balanceButton);


        boolean hasContract = RouteAssistantApp.hasModule("ROUTEASSISTANTCONTRACT");
        boolean hasOneOffOrder = RouteAssistantApp.hasModule("ROUTEASSISTANTONEOFFORDER");


        // existRecordsForContract takes no customer ID, so it is true whenever any route-service
        // contract record exists.
        boolean existRecordsForProducts = currentCustomer != null && DatabaseHelper.getInstance().getRSCPerCustomerDBManager().existRecordsForCustomer(currentCustomer.getId());
        boolean existRecordsForContract = DatabaseHelper.getInstance().getContractDBManager().existRecordsWithRouteServiceContract();
        boolean existContractProducts = currentCustomer != null && DatabaseHelper.getInstance().getCustProdDBMgr().existRecordsForCustomer(currentCustomer.getId());


        List<RSContractDTO> contractList = currentCustomer == null ? new ArrayList<RSContractDTO>() : DatabaseHelper.getInstance().getContractDBManager()
                .getAllContractForCustomerID(currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());

        // A non-empty contract list picks 1 for the additional products button, otherwise 2;
        // whether it is added is decided separately below.
        boolean addProductsButtonVisible = contractList.isEmpty() ? false : true;


        StopActionsButton addproducts = new StopActionsButton(getApplicationContext(), additionalProductsIcon, additionalProductsTitle, null, null, "BTN_ADDITIONAL_PRODUCTS", addProductsButtonVisible ? 1 : 2);
        // Example: with the contract module on, no per-customer records, but some route-service
        // contract present, the button is added, and with an empty contract list it carries 2.
        if (hasContract && (existRecordsForProducts || existRecordsForContract))
            gridButtons.add(addproducts);


        StopActionsButton contractProducts = new StopActionsButton(getApplicationContext(), contractProductsIcon, contractProductsTitle, null, null, "BTN_CONTRACT_PRODUCTS", 1);
        if (hasContract && existContractProducts)
            gridButtons.add(contractProducts);


        StopActionsButton ordering = new StopActionsButton(getApplicationContext(), orderingIcon, orderingTitle, null, null, "BTN_ORDERING", 1);
        // The delivery button is added only after ordering and only with the one-off order module;
        // addOrderDeliveryButton also requires FACILITYSERVICE.
        if (hasOneOffOrder) {
            gridButtons.add(ordering);
            addOrderDeliveryButton();
        }

        // The field now refers to the returned list, and that list is the one cleared on the next
        // refresh.
        gridButtons = RouteAssistantApp.reorderGridButtons(gridButtons);

        // A new adapter is built on each refresh; the click listener reads the offCycleGridAdapter
        // field, so it always sees the latest one.
        offCycleGridAdapter = new StopActionsGridViewAdapter(this, R.layout.activity_stopactions_row_grid, gridButtons);
        gridView.setAdapter(offCycleGridAdapter);

    }

    private void addOrderDeliveryButton() {
        if (RouteAssistantApp.hasModule("FACILITYSERVICE")) {
            // Looks up the off-cycle customer transaction for the fixed ID argument; the same call
            // and argument appear in existsOrderNowTransactionsNotConfirmed.
            TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForOffCycleCustomer(362L);
            boolean existsOrderTransactions = DatabaseHelper.getInstance().getTransactionDBManager().existsOrderTransactions();
            // Example: order transactions exist and no transaction is found, so it is enabled with
            // the mark icon and value 1; otherwise there is no mark and the value is 2. This
            // matches the condition that blocks leaving the screen.
            boolean isButtonEnabled = (transactionDTO == null && existsOrderTransactions);
            StopActionsButton orderDelivery = new StopActionsButton(getApplicationContext(), orderDeliveryIcon, orderDeliveryTitle, isButtonEnabled ? markSignIcon : null, null, "BTN_ORDER_DELIVERY", isButtonEnabled ? 1 : 2);
            gridButtons.add(orderDelivery);
        }
    }


    private void initListeners() {
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The code comes from the adapter item at the tapped position; codes not listed below
            // do nothing.
            String btnCode = offCycleGridAdapter.getItem(position).getCode();
            switch (btnCode) {
                case "BTN_MESG":
                    startActivity(new Intent(getApplicationContext(), MessagesActivity.class));
                    break;

                case "BTN_INFO":
                    startActivity(new Intent(getApplicationContext(), InfoActivity.class));
                    break;

                case "BTN_BSN_HOURS":
                    startActivity(new Intent(getApplicationContext(), BusinessHoursActivity.class));
                    break;

                case "BTN_CONTACTS":
                    startActivity(new Intent(getApplicationContext(), ContactsActivity.class));
                    break;

                case "BTN_WEARERS":
                    Intent intent = new Intent(getApplicationContext(), WearersActivity.class);
                    // The wearer index is reset to the first wearer before the wearers screen
                    // opens.
                    RouteAssistantApp.setSelectedWearerIndex(0);
                    startActivity(intent);
                    break;

                case "BTN_FINANCIAL_DETAILS":
                    startActivity(new Intent(getApplicationContext(), FinancialDetailsActivity.class));
                    break;

                case "BTN_ADDITIONAL_PRODUCTS":

                    // Contracts are queried again at click time. With more than one, a selection
                    // list opens; with exactly one, it is made the current contract and
                    // NewProductsActivity opens; with none, nothing happens.
                    List<RSContractDTO> allContractForCustomerID = DatabaseHelper.getInstance().getContractDBManager()
                            .getAllContractForCustomerID(currentCustomer.getId(), currentCustomer.isAllowNonContractProducts());


                    if (allContractForCustomerID.size() > 1) {

                        startActivity(new Intent(getApplicationContext(), SelectProductListActivity.class));

                    } else if (allContractForCustomerID.size() == 1) {

                        Intent contractProductsIntent = new Intent(getApplicationContext(), NewProductsActivity.class);
                        RouteAssistantApp.setCurrentContract(allContractForCustomerID.get(0).getId());
                        startActivity(contractProductsIntent);
                    }
                    break;

                case "BTN_CONTRACT_PRODUCTS":
                    // The current customer product ID is set to -1 before opening the contract
                    // products screen.
                    RouteAssistantApp.setCurrentCustomerProductId(-1L);
                    startActivity(new Intent(getApplicationContext(), ContractProductsActivity.class));
                    break;

                case "BTN_ORDERING":
                    openOrderingScreen();
                    break;

                case "BTN_ORDER_DELIVERY":
                    openOrderDeliveryScreen();
                    break;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_off_cycle_customer_action_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Exiting off-cycle mode is refused with the same toast as back while unconfirmed order
        // transactions exist.
        if (id == R.id.action_exitOffCycleMode) {
            if (existsOrderNowTransactionsNotConfirmed()) {
                CustomToast.showShort(getApplicationContext(), getString(R.string.msgOffcycleActionMandatory));
            } else {
                Intent intent = null;
                // The stored caller name is compared against five screen classes; if none matches,
                // intent stays null and nothing is started.
                String activityName = RouteAssistantApp.getOffCycleCalledFromActivity();

                if (activityName.equals(RoutesActivity.class.getName()))
                    intent = new Intent(getApplicationContext(), RoutesActivity.class);
                else if (activityName.equals(RouteDetailsActivity.class.getName()))
                    intent = new Intent(getApplicationContext(), RouteDetailsActivity.class);
                else if (activityName.equals(StopsActivity.class.getName()))
                    intent = new Intent(getApplicationContext(), StopsActivity.class);
                else if (activityName.equals(StopDetailsActivity.class.getName()))
                    intent = new Intent(getApplicationContext(), StopDetailsActivity.class);
                else if (activityName.equals(StopActionsActivity.class.getName()))
                    intent = new Intent(getApplicationContext(), StopActionsActivity.class);

                if (intent != null) {
                    // CLEAR_TOP finishes the activities above the target if it is already in the
                    // back stack, including this one, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            // The event is reported as handled even when the exit was refused.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void openOrderingScreen() {

        // More than one consumption point opens a location picker; exactly one is stored as
        // current and ordering opens directly; none does nothing.
        List<ConsumptionPointDTO> consPointsPerCustomer = DatabaseHelper.getInstance().getConsumptionPointDBManager()
                .getAllConsumptionPointsPerCustomer(RouteAssistantApp.getCurrentCustomerID());

        if (consPointsPerCustomer.size() > 1) {
            Intent consPointLocationIntent = new Intent(getApplicationContext(), ConsPointLocationActivity.class);
            startActivity(consPointLocationIntent);
        } else if (consPointsPerCustomer.size() == 1) {
            RouteAssistantApp.setCurrentConsumptionPointID(consPointsPerCustomer.get(0).getId());
            Intent orderingIntent = new Intent(getApplicationContext(), OneOffOrderingActivity.class);
            startActivity(orderingIntent);
        }
    }

    private void openOrderDeliveryScreen() {
        // Takes no customer ID; it returns every consumption point with ordered products. More
        // than one opens the picker flagged with fromOrderDelivery, and exactly one is stored as
        // current before OrderDeliveryActivity opens.
        List<ConsumptionPointDTO> locations = DatabaseHelper.getInstance().getConsumptionPointDBManager()
                .getAllConsumptionPointsWithOrderedProducts();
        if (locations.size() > 1) {
            Intent orderDeliveryLocations = new Intent(getApplicationContext(), ConsPointLocationActivity.class);
            orderDeliveryLocations.putExtra("fromOrderDelivery", true);
            startActivity(orderDeliveryLocations);
        } else if (locations.size() == 1) {
            Intent orderDelivery = new Intent(getApplicationContext(), OrderDeliveryActivity.class);
            RouteAssistantApp.setCurrentConsumptionPointID(locations.get(0).getId());
            startActivity(orderDelivery);
        }
    }

    /**
     * Returns true only when both modules are enabled, order transactions exist and no transaction
     * is found for the fixed ID; the back callback and the exit menu item both rely on it.
     */
    private boolean existsOrderNowTransactionsNotConfirmed() {
        boolean hasOrderNow = RouteAssistantApp.hasModule("FACILITYSERVICE");
        boolean hasOneOffOrder = RouteAssistantApp.hasModule("ROUTEASSISTANTONEOFFORDER");

        if (hasOrderNow && hasOneOffOrder) {
            TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForOffCycleCustomer(362L);
            boolean existsOrderNowTransactionsNotConfirmed = DatabaseHelper.getInstance().getTransactionDBManager().existsOrderTransactions();
            if (existsOrderNowTransactionsNotConfirmed && transactionDTO == null)
                return true;
        }
        return false;
    }
}

/*
 * Shows the action grid for the current stop of a route and handles leaving that stop. init builds
 * the icon and title pairs once, and loadScreenData rebuilds the grid on each call. A rebuild
 * reloads the stop, route, customer and stop data from the database, reads configuration values
 * and modules, and creates buttons that each carry a code, an optional mark icon and a state of 1
 * or 2. Tapping a grid item dispatches on its code, either to another screen or to an in-place
 * action. Depart writes a type 201 transaction and updates the stop and route in one database
 * transaction, optionally with a GPS fix taken after a location permission check. It then may test
 * the connection and upload, and returns to StopDetailsActivity in one of two ways decided by the
 * Glad flags.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.NewProductsActivity;
import abs.ra.activity.contract.additionalproducts.SelectProductListActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsActivity;
import abs.ra.activity.deliveryscan.ScanAction;
import abs.ra.activity.invoice.InvoiceSettlementProcess;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.activity.mattransport.ScanMatCarryUnitActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.activity.oneoffordering.ConsPointLocationActivity;
import abs.ra.activity.oneoffordering.OneOffOrderingActivity;
import abs.ra.activity.oneoffordering.delivernow.OrderDeliveryActivity;
import abs.ra.activity.returntostock.ReturnItemsActivity;
import abs.ra.activity.soilcount.SoilCountEntryActivity;
import abs.ra.activity.soilcount.SoilCountProductActivity;
import abs.ra.activity.uniqueitemservice.ServiceSelectActionsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.gps.GPSCapture;
import abs.ra.gps.LocationCapture;
import abs.ra.helpers.UploadDataTask;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.DeliveryUtils;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.ContactDataSyncRestProcess;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import retrofit2.Call;

/**
 * Fields are filled in two phases. init fills the icon and title views, and loadScreenData fills
 * the stop data and flags. The click handler and the depart path read fields such as productLists,
 * currentStop and noOfinvoicesNotSettled, which only loadScreenData or its helpers set. Location
 * permission results come back through onPermissionGranted because this class is the
 * PermissionListener.
 */
public class StopActionsActivity extends BasicActivity implements PermissionsUtil.PermissionListener {

    /**
     * Used as the log tag and also passed to setOffCycleCalledFromActivity, so the off-cycle
     * screen can tell it was started from here.
     */
    private static final String TAG = StopActionsActivity.class.getName();

    private TextView txtCustomerName;
    private Button departBtn;
    private GridView gridView;
    private TextView accountNr;

    /**
     * One drawable shared by many buttons as their fourth constructor argument, passed when that
     * action still has something pending and null otherwise.
     */
    private Drawable markSignIcon;
    private Drawable proofOfVisitIcon;
    private TextView proofOfVisitTitle;
    private Drawable messagesIcon;
    private TextView messagesTitle;
    private Drawable infoIcon;
    private TextView infoTitle;
    private Drawable openHrsIcon;
    private TextView openHrsTitle;
    private Drawable contactsIcon;
    private TextView contactsTitle;
    private Drawable adjustIcon;
    private TextView adjustTitle;
    private Drawable settleIcon;
    private TextView settleTitle;
    private Drawable financialDetailsIcon;
    private TextView financialDetailsTitle;
    private Drawable surveyIcon;
    private TextView surveyTitle;
    private Drawable unloadIcon;
    private TextView unloadTitle;
    private Drawable wearersIcon;
    private TextView wearersTitle;
    private Drawable scanActionsIcon;
    private TextView scanActionsTitle;
    private Drawable scanContainerIcon;
    private TextView scanContainerTitle;
    private Drawable signIcon;
    private TextView signTitle;
    private Drawable captureGpsIcon;
    private TextView captureGpsTitle;
    private Drawable deliveryPickUpIcon;
    private TextView deliveryPickUpTitle;
    private TextView matCarryUnitTitle;
    private Drawable orderingIcon;
    private TextView orderingTitle;
    private Drawable soilCountEntryIcon;
    private TextView soilCountEntryTitle;
    private Drawable uniqueItemServiceIcon;
    private TextView uniqueItemServiceTitle;
    private Drawable orderDeliveryIcon;
    private TextView orderDeliveryTitle;
    private Drawable locationPicturesIcon;
    private TextView locationPicturesTitle;
    private Drawable matCarryUnitIcon;

    /**
     * Assigned in loadScreenData only for satisfaction survey values 1 and 2, and added to the
     * grid only when the survey flag computed there is true.
     */
    private StopActionsButton surveyBtn;

    /**
     * Recreated on every loadScreenData, and the click handler resolves positions through it, so
     * positions always match the reordered button list.
     */
    private StopActionsGridViewAdapter stopActionsGridAdapter;
    /**
     * Cleared and refilled on each load, then replaced by the list that
     * RouteAssistantApp.reorderGridButtons returns.
     */
    private ArrayList<StopActionsButton> gridButtons = new ArrayList<>();

    private StopDTO currentStop;
    private RouteDTO currentRoute;

    private CustomerDTO currentCustomer;
    private StopDataDTO currentStopData;
    private TextView returnItemsTitle;
    private Drawable returnItemsIcon;

    /**
     * Created lazily in onResume and reused afterwards; the SOAP connection test and the upload
     * worker both run their tasks through it.
     */
    private AsyncTaskManager taskManager;
    /**
     * Overwritten before each step inside the depart database transaction, so the catch block logs
     * a message naming the step that threw.
     */
    private String errorMessage;

    /**
     * Time of the last accepted depart tap; it starts at 0, so the first tap is always accepted.
     */
    private long lastClickTime;

    /**
     * Filled by prepareUploadData and read by callUploadWorkerProcess, which skips the upload when
     * the list is null or empty.
     */
    private List<TransactionDTO> transactionsListToUpload;

    /**
     * Starts as ALL_OPTIONS. getScanAction overwrites it only in its three matching cases, so
     * otherwise the value from an earlier load stays in place.
     */
    private ScanAction scanAction = ScanAction.ALL_OPTIONS;

    /**
     * Refreshed from RouteAssistantApp on each load. When it is true, depart marks the stop
     * visited only if no unlocked unsettled invoices remain.
     */
    private boolean settlementActive;

    /**
     * Contracts for the current customer, reloaded on each load; the additional products click
     * branches on how many there are.
     */
    private List<RSContractDTO> productLists;

    /**
     * Set only by isSettlementScreenEnabled when the stop has full access and invoices; otherwise
     * it keeps its previous value, 0 at first. The settle click opens SettleActivity for exactly 1
     * and InvoicesActivity for more.
     */
    private long noOfinvoicesNotSettled;
    /**
     * Shows noOfinvoicesNotSettled in the corner of the settle button.
     */
    private TextView topRightTextSettle;
    /**
     * Soil count products loaded on each rebuild; the soil count click opens the entry screen
     * directly only when the list has exactly one element.
     */
    private List<SoilCountProduct> soilCountProductsList;

    /**
     * Integer value of CAPTUREGPSLOCATION; the capture GPS button is added only when it is
     * non-zero.
     */
    private int captureGpsSS;
    /**
     * Set once the user confirms being at the customer, so later GPS captures in this activity
     * instance skip that question.
     */
    private boolean confirmedPositionAtCurrentCustomer;

    /**
     * From PDAGARMENTORDER. It gates the wearers, scan actions and return items buttons, and falls
     * back to true when reading the value throws.
     */
    private boolean garmentOrderingActive;

    /**
     * From PDADELIVERPICKUP. It lets the delivery/pickup button appear even while settlement is
     * active, and falls back to false on error.
     */
    private boolean pdaDelPickUp;

    /**
     * Created only in Glad mode and null otherwise. This class checks it for null before
     * signalling return, and passes it as is to the upload and contact sync processes.
     */
    private GladViewModel gladViewModel;
    /**
     * From PDAAUTOSYNCSTOP. When true, depart tests the connection and uploads, and in Glad mode
     * it leaves the return navigation to the view model observer.
     */
    private boolean autoSyncStop;
    /**
     * True when the intent carried OPENED_FROM_GLAD or the app-wide Glad flag was already set when
     * checkForGlad ran.
     */
    private boolean openedFromGlad;

    private TextView additionalProductsTitle;
    private TextView contractProductsTitle;

    private Drawable additionalProductsIcon;
    private Drawable contractProductsIcon;
    private TextView txtAccountRank;

    /**
     * Tells onPermissionGranted which flow asked for location: true for depart and false for the
     * capture GPS button.
     */
    private boolean checkLocationPermissionAtDepart;
    /**
     * Defaults to true; getPOVBypassStatus can override it from the first character of
     * RAPOVSCANBYPASSALLOWED.
     */
    private boolean bypassStopPov = true;

    /**
     * Passes the layout id to BasicActivity. Any exception from that setup is logged and swallowed
     * rather than rethrown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.activity_stopactions);
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to initialize StopActionsActivity ", e);
        }
    }

    /**
     * Reads the POV bypass setting first, then binds the header views and creates each icon and
     * title pair that loadScreenData later hands to StopActionsButton. The titles are TextViews
     * built in code with the application context, not inflated from layout.
     */
    @Override
    public void init() {
        getPOVBypassStatus();
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtAccountRank = findViewById(R.id.txtAccountRank);
        departBtn = findViewById(R.id.btnDepart);
        accountNr = findViewById(R.id.accountNumberStopActions);

        gridView = findViewById(R.id.gridViewStopActions);

        markSignIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.mark_1_new);
        messagesIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.message_6);
        messagesTitle = new TextView(getApplicationContext());
        messagesTitle.setText(getString(R.string.btnMessages));
        TextView topText = new TextView(getApplicationContext());
        topText.setText("8");
        infoIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.info256);
        infoTitle = new TextView(getApplicationContext());
        infoTitle.setText(getString(R.string.btnInfo));
        openHrsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.open256);
        openHrsTitle = new TextView(getApplicationContext());
        openHrsTitle.setText(getString(R.string.btnClock));
        contactsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.contact_6);
        contactsTitle = new TextView(getApplicationContext());
        contactsTitle.setText(getString(R.string.btnContacts));
        adjustIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.adjust_stopactions256);
        adjustTitle = new TextView(getApplicationContext());
        adjustTitle.setText(getString(R.string.btnAdjust));
        settleIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.settle);
        settleTitle = new TextView(getApplicationContext());
        settleTitle.setText(getString(R.string.btnSettle));
        topRightTextSettle = new TextView(getApplicationContext());
        financialDetailsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.due);
        financialDetailsTitle = new TextView(getApplicationContext());
        financialDetailsTitle.setText(getString(R.string.btnFinancialDetails));
        surveyIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.survey);
        surveyTitle = new TextView(getApplicationContext());
        surveyTitle.setText(getString(R.string.btnSurvey));
        proofOfVisitIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.proof_256);
        proofOfVisitTitle = new TextView(getApplicationContext());
        proofOfVisitTitle.setText(getString(R.string.btnProof));
        unloadIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unload256);
        unloadTitle = new TextView(getApplicationContext());
        unloadTitle.setText(getString(R.string.btnUnload));
        unloadIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.unload256);
        unloadTitle = new TextView(getApplicationContext());
        unloadTitle.setText(getString(R.string.btnUnload));
        wearersIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.shirt);
        wearersTitle = new TextView(getApplicationContext());
        wearersTitle.setText(getString(R.string.btnGarments));
        scanActionsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.barcode256);
        scanActionsTitle = new TextView(getApplicationContext());
        scanActionsTitle.setText(getString(R.string.btnScanActions));
        scanContainerIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.container256);
        scanContainerTitle = new TextView(getApplicationContext());
        scanContainerTitle.setText(getString(R.string.btnScanContainers));
        signIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.sign);
        signTitle = new TextView(getApplicationContext());
        signTitle.setText(getString(R.string.btnSign));
        captureGpsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.gpslocation);
        captureGpsTitle = new TextView(getApplicationContext());
        captureGpsTitle.setText(getString(R.string.btnCaptureGps));
        deliveryPickUpIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.deliverandpickup);
        deliveryPickUpTitle = new TextView(getApplicationContext());
        deliveryPickUpTitle.setText(getString(R.string.btnDeliveryPickup));
        returnItemsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.returnitems);
        returnItemsTitle = new TextView(getApplicationContext());
        returnItemsTitle.setText(getString(R.string.btnReturnItems));
        soilCountEntryIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.soilcountentry);
        soilCountEntryTitle = new TextView(getApplicationContext());
        soilCountEntryTitle.setText(getString(R.string.btnSoilCountEntry));

        Toolbar toolbar =  findViewById(R.id.toolbar);
        // Installing the toolbar as the action bar is what makes the menu callbacks below populate
        // it.
        setSupportActionBar(toolbar);
        initContractButtons();

        initLocationPicturesButton();

        initUniqueItemServiceButton();

        initOrderingButton();

        initMatCarryUnitButton();

        initOrderDeliveryButton();

        // Runs last, so the Glad observer is registered only after all views exist.
        checkForGlad();
    }

    /**
     * Glad mode holds when the starting intent had OPENED_FROM_GLAD or the app-wide flag was
     * already set. In that mode it observes the view model's return signal; a true value restarts
     * StopDetailsActivity with CLEAR_TOP and the Glad extra, after clearing the app-wide flag. The
     * flag is then set so that returnToStopsActivity and createDepartTransactionAndUploadData
     * still see Glad mode until one of the return paths clears it.
     */
    private void checkForGlad() {
        Intent originIntent = getIntent();
        openedFromGlad = originIntent.getBooleanExtra("OPENED_FROM_GLAD", false) || RouteAssistantApp.shouldReturnToGladActivity();
        if (openedFromGlad) {
            gladViewModel = new ViewModelProvider(this).get(GladViewModel.class);
            gladViewModel.getReturnToPreviousScreen().observe(this, returnToPrevious -> {
                if (returnToPrevious && (openedFromGlad || RouteAssistantApp.shouldReturnToGladActivity())) {
                    Intent intent = new Intent(getApplicationContext(), StopDetailsActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RouteAssistantApp.setShouldReturnToGladActivity(false);
                    intent.putExtra("OPENED_FROM_GLAD", true);
                    startActivity(intent);
                }
            });
            RouteAssistantApp.setShouldReturnToGladActivity(true);
        }
    }

    /**
     * Builds the icon and title for the order delivery button, which addOrderDeliveryButton adds
     * only with the FACILITYSERVICE module.
     */
    private void initOrderDeliveryButton() {
        orderDeliveryIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_order_delivery);
        orderDeliveryTitle = new TextView(getApplicationContext());
        orderDeliveryTitle.setText(R.string.btnOrderDeliveryTitle);
    }

    /**
     * Builds the icon and title for the location pictures button, which loadScreenData adds on
     * every rebuild.
     */
    private void initLocationPicturesButton() {
        locationPicturesIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pictures);
        locationPicturesTitle = new TextView(getApplicationContext());
        locationPicturesTitle.setText(getString(R.string.locationPictures));
    }

    /**
     * Builds the icon and title for the unique item service button, which is added only with the
     * UNIQUEITEMSERVICE module.
     */
    private void initUniqueItemServiceButton() {
        uniqueItemServiceIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_service);
        uniqueItemServiceTitle = new TextView(getApplicationContext());
        uniqueItemServiceTitle.setText(getString(R.string.btnUniqueItemService));
    }

    /**
     * Builds the icon and title for the button whose click opens ScanMatCarryUnitActivity, added
     * only with MATTRANSPORT.
     */
    private void initMatCarryUnitButton() {
        matCarryUnitIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pallet_green);
        matCarryUnitTitle = new TextView(getApplicationContext());
        matCarryUnitTitle.setText(getString(R.string.btnMatCarryUnit));
    }

    /**
     * The ordering icon is tinted with the green text colour through Utils.setColorFilter before
     * it is handed to its button.
     */
    private void initOrderingButton() {
        orderingIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.shoppingcart256);
        Utils.setColorFilter(orderingIcon, ContextCompat.getColor(getApplicationContext(), R.color.textColorGreen));
        orderingTitle = new TextView(getApplicationContext());
        orderingTitle.setText(getString(R.string.btnOrdering));
    }

    /**
     * Builds both contract related buttons together, the additional products button and the
     * contract products button.
     */
    private void initContractButtons() {
        additionalProductsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.additional_products256);
        additionalProductsTitle = new TextView(getApplicationContext());
        additionalProductsTitle.setText(getString(R.string.btnAdditionalProducts));

        contractProductsIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.contract_products256);
        contractProductsTitle = new TextView(getApplicationContext());
        contractProductsTitle.setText(getString(R.string.btncontractProducts));
    }

    /**
     * Depart goes through onDepart. Grid taps switch on the code of the adapter item at that
     * position, so each case string must match a code given to StopActionsButton in
     * loadScreenData, and any unknown code does nothing.
     */
    @Override
    public void initListeners() {
        departBtn.setOnClickListener(v -> onDepart());

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            switch (stopActionsGridAdapter.getItem(position).getCode()) {

                case "BTN_PROOF_OF_VISIT":
                    startActivity(new Intent(getApplicationContext(), ProofOfVisitActivity.class));
                    break;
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
                case "BTN_ADJUST":
                    startActivity(new Intent(getApplicationContext(), InvoicesActivity.class));
                    break;
                // With exactly one unsettled unlocked invoice, its id becomes the current invoice
                // and SettleActivity opens with the stop's signature flag. With more than one,
                // InvoicesActivity opens flagged as called from settle.
                case "BTN_SETTLE": {
                    Intent settle = null;
                    if (noOfinvoicesNotSettled == 1) {
                        RouteAssistantApp.setCurrentInvoiceID(DatabaseHelper.getInstance().getInvoiceDbMgr().getNotSettledInvoicePerStop(currentStop.getId()).getId());
                        settle = new Intent(getApplicationContext(), SettleActivity.class);
                        settle.putExtra("PARAM_SIGNATURE_REQUIRED", currentStopData.isSignatureRequired());
                    } else if (noOfinvoicesNotSettled > 1) {
                        settle = new Intent(getApplicationContext(), InvoicesActivity.class);
                        settle.putExtra("PARAM_CALLED_FROM_BTN_SETTLED", true);
                    }
                    startActivity(settle);
                    break;
                }
                case "BTN_UNLOAD":
                    startActivity(new Intent(getApplicationContext(), UnloadActivity.class));
                    break;
                case "BTN_SCAN_CONTAINERS":
                    startActivity(new Intent(getApplicationContext(), SelectContainerScanActionActivity.class));
                    break;
                case "BTN_FINANCIAL_DETAILS":
                    startActivity(new Intent(getApplicationContext(), FinancialDetailsActivity.class));
                    break;
                case "BTN_SURVEY":
                    // Besides the toast, this stores satisfaction survey value 2 for the stop and
                    // reloads, so the survey button is rebuilt in state 2 without the mark.
                    CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.surveymsg1) + "\n\r" + getResources().getString(R.string.surveymsg2));

                    StopDataDTO stopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
                    stopData.setSatisfactionSurvey(2);
                    DatabaseHelper.getInstance().getStopDataDbMgr().update(stopData);

                    mapObjectToView();
                    break;
                case "BTN_MATS":
                    startActivity(new Intent(getApplicationContext(), ScanMatCarryUnitActivity.class));
                    break;
                case "BTN_WEARERS":
                    // The customer's too-many-wearers flag blocks the wearers screen with a
                    // dialog; otherwise the selected wearer index is reset to 0 so the list starts
                    // at the first wearer.
                    if (currentCustomer.isTooManyWearersYN()) {
                        showMaxWearersReachedMessage();
                    } else {
                        Intent wearers = new Intent(getApplicationContext(), WearersActivity.class);
                        RouteAssistantApp.setSelectedWearerIndex(0);
                        startActivity(wearers);
                    }
                    break;
                case "BTN_SCAN_ACTIONS":
                    // Passes the scanAction chosen in getScanAction, and a current wearer id of
                    // -1, to the scan action selection screen.
                    Intent intent = new Intent(getApplicationContext(), SelectScanActionActivity.class);
                    intent.putExtra("scanActions", scanAction);
                    RouteAssistantApp.setCurrentWearerID(-1);
                    startActivity(intent);
                    break;
                case "BTN_RETURN_ITEMS":
                    startActivity(new Intent(getApplicationContext(), ReturnItemsActivity.class));
                    break;
                case "BTN_SIGN":
                    Intent sign = new Intent(getApplicationContext(), SignActivity.class);
                    StopDataDTO stopData2 = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
                    sign.putExtra("PARAM_SIGNATURE_REQUIRED", stopData2.isSignatureRequired());
                    startActivity(sign);
                    break;
                case "BTN_CAPTURE_GPS":
                    // Clearing this flag routes the permission result to actionCaptureGPS instead
                    // of the depart flow.
                    checkLocationPermissionAtDepart = false;
                    PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
                    break;
                case "BTN_DELIVERY_PICKUP":
                    DeliveryUtils.openDeliveryScreen(this);
                    break;
                case "BTN_CONTRACT_PRODUCTS":
                    // Resets the current customer product id to -1 before opening the contract
                    // products screen.
                    RouteAssistantApp.setCurrentCustomerProductId(-1);
                    startActivity(new Intent(getApplicationContext(), ContractProductsActivity.class));
                    break;
                case "BTN_ADDITIONAL_PRODUCTS":
                    // More than one product list opens a selection screen, and exactly one becomes
                    // the current contract directly. An empty list does nothing, although the
                    // button stays in state 2 then.
                    if (productLists.size() > 1) {
                        startActivity(new Intent(getApplicationContext(), SelectProductListActivity.class));
                    } else if (productLists.size() == 1) {
                        Intent intentAddProducts = new Intent(getApplicationContext(), NewProductsActivity.class);
                        RouteAssistantApp.setCurrentContract(productLists.get(0).getId());
                        startActivity(intentAddProducts);
                    }
                    break;
                case "BTN_ORDERING":
                    openOrderingScreen();

                    break;
                case "BTN_SOILCOUNT_ENTRY":
                    // Full or limited access with exactly one soil count product opens the entry
                    // screen directly; every other case, view-only access included, goes to
                    // product selection first.
                    if (currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS || currentStop.getAccessMode() == StopDTO.MODE_LIMITED_ACCESS) {
                        if (soilCountProductsList != null && soilCountProductsList.size() == 1) {
                            startActivity(new Intent(getApplicationContext(), SoilCountEntryActivity.class));
                        } else {
                            startActivity(new Intent(getApplicationContext(), SoilCountProductActivity.class));
                        }
                    } else {
                        startActivity(new Intent(getApplicationContext(), SoilCountProductActivity.class));
                    }
                    break;
                case "BTN_UNIQUE_ITEM_SERVICE":
                    startActivity(new Intent(getApplicationContext(), ServiceSelectActionsActivity.class));
                    break;
                case "BTN_ORDER_DELIVERY":
                    openOrderDeliveryScreen();
                    break;
                case "BTN_LOCATION_PICTURES":
                    // The delivery point is checked again at tap time, because the button state
                    // was computed at the last reload.
                    if (isDeliveryPointDefined()) {
                        startActivity(new Intent(getApplicationContext(), LocationPicturesActivity.class));
                    } else {
                        CustomToast.showLong(getApplicationContext(), getString(R.string.msgDeliveryPointNotDefined));
                    }
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Taps closer than 3000 ms to the last accepted one are ignored. For example, taps at 10000,
     * 11500 and 13001 ms: the first is accepted, the second is dropped because 1500 is not over
     * 3000, and the third is accepted. A null or already visited stop just returns to the stops
     * screen; anything else departs.
     */
    private void onDepart() {
        if (System.currentTimeMillis() - lastClickTime > 3000) {
            lastClickTime = System.currentTimeMillis();
            //Exit Stop
            if (currentStop == null || currentStop.getStatus() == StopDTO.STOPSTATUS_VISITED) {
                //Exit Stop
                returnToStopsActivity();
            } else {
                //Depart from stop.
                String msgDepartedFrom = getResources().getString(R.string.departedFrom) + " " + currentStop.getCustomername() + "\n\r" + ABSDateUtils.formatCurrentTimeUsingDeviceSettings(getApplicationContext(), ABSDateUtils.getLocalDateTime());

                // The BDE laundry code gets no departure toast; every other code sees the customer
                // name and the current time.
                if (!CustomerCode.BDE.getCode().equals(RouteAssistantApp.getLaundryCode())) {
                    CustomToast.showLong(getApplicationContext(), msgDepartedFrom);
                }

                // Configuration value 2 demands a GPS fix on departure, so the depart transaction
                // is written only after the permission check and location capture call back. Any
                // other value departs at once with no location.
                if (RouteAssistantApp.getIntegerConfigurationValue("CAPTUREGPSLOCATION") == 2) {
                    checkLocationPermissionAtDepart = true;
                    PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
                } else {
                    createDepartTransactionAndUploadData(null);
                }
            }
        }
    }

    /**
     * In Glad mode it clears the app-wide flag and uses CLEAR_TOP with the Glad extra. Otherwise
     * it uses CLEAR_TOP with SINGLE_TOP, so an existing StopDetailsActivity at the top receives
     * the intent through onNewIntent instead of being recreated, and it marks the intent with
     * returnToStopsActivity.
     */
    private void returnToStopsActivity() {
        Intent nextScreen = new Intent(this, StopDetailsActivity.class);
        if (openedFromGlad || RouteAssistantApp.shouldReturnToGladActivity()) {
            RouteAssistantApp.setShouldReturnToGladActivity(false);
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            nextScreen.putExtra("OPENED_FROM_GLAD", true);
        } else {
            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nextScreen.putExtra("returnToStopsActivity", true);
        }
        startActivity(nextScreen);
    }

    /**
     * All depart writes run inside one ORMLite callInTransaction, so an exception rolls them back
     * together and is logged with the last errorMessage. The connection test and upload are
     * started from inside the callable, before the transaction commits. Navigation runs after the
     * try block whether the transaction succeeded or not.
     */
    private void createDepartTransactionAndUploadData(Location coordinatesLocation) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                errorMessage = "exception during saving depart transaction";
                saveDepartFromStopTransaction(ABSDateUtils.getLocalDateTime(), coordinatesLocation);

                errorMessage = "exception during updating trans linked to stop";
                // Sets status 1 on every transaction linked to the stop, the same status the new
                // depart transaction carries.
                updateStopLinkedTransactions();

                errorMessage = "exception during saving settle transaction";
                InvoiceSettlementProcess.createSettleTransactionForLockedInvoices(currentStop);
                // The route date is adjusted only when the stop manager reports no departed stop.
                if (!DatabaseHelper.getInstance().getStopDbMgr().existsDepartedStop()) {
                    updateRouteDateAfterDepartFirstStop();
                }

                // With settlement active, the stop becomes visited and the route's settled stop
                // count rises only if no unlocked unsettled invoices remain after the settle
                // transactions above. For example, 2 remaining invoices leave both unchanged,
                // while the depart transaction is still saved.
                if (settlementActive) {
                    errorMessage = "exception calling countInvoicesNotSettledUnLockedByStop";
                    long invoicesNotSettled = DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesNotSettledUnLockedByStop(currentStop.getId());
                    if (invoicesNotSettled == 0) {
                        currentRoute.setSettledStops(currentRoute.getSettledStops() + 1);
                        currentStop.setStatus(StopDTO.STOPSTATUS_VISITED);
                    }
                } else {
                    currentRoute.setSettledStops(currentRoute.getSettledStops() + 1);
                    currentStop.setStatus(StopDTO.STOPSTATUS_VISITED);
                }
                DatabaseHelper.getInstance().getRouteDbMgr().update(currentRoute);
                DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);

                // Remembers this stop's id as the previous stop for later screens.
                RouteAssistantApp.setPreviousStopID(currentStop.getId());

                callTestAndUploadWebService();

                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, errorMessage, e);
        }

        // The condition reduces to navigating back unless Glad mode and autoSyncStop are both
        // true. In that case the Glad observer navigates once the upload, or its failure, sets the
        // view model's return signal.
        if ((!(openedFromGlad || RouteAssistantApp.shouldReturnToGladActivity())) ||
                ((openedFromGlad || RouteAssistantApp.shouldReturnToGladActivity()) && !autoSyncStop)) {
            returnToStopsActivity();
        }
    }

    /**
     * Skipped for the AUSCUSTOM module. It acts only while the route's driving date still equals
     * its original date and differs from today. Then the route's first type 100 transaction gets
     * today in LongDate2 and the route's driving date becomes today. For example, driving and
     * original both hold yesterday's value, so both updates happen; if the driving date was
     * already changed, nothing happens.
     */
    private void updateRouteDateAfterDepartFirstStop() {
        if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
            return;
        }

        long currentDateLongNumber = ABSDateUtils.fromLocalDateToLong(LocalDate.now());

        RouteDTO route = currentStop.getRoute();
        if (route.getDrivingDate() == route.getOriginalDrivingDate()) {
            if (route.getDrivingDate() != currentDateLongNumber) {
                TransactionDTO trann = DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(currentStop.getRoute().getId(), 100);
                trann.setLongDate2(currentDateLongNumber);
                DatabaseHelper.getInstance().getTransactionDBManager().update(trann);

                currentStop.getRoute().setDrivingDate(currentDateLongNumber);
                DatabaseHelper.getInstance().getRouteDbMgr().update(currentStop.getRoute());
            }
        }
    }

    /**
     * The current-location question is asked only until the user confirms once; after that the
     * capture runs directly.
     */
    private void actionCaptureGPS() {
        if (confirmedPositionAtCurrentCustomer) {
            captureGPSCoordinates();
        } else {
            askForCurrentCustomerPosition();
        }
    }

    /**
     * Shows the PDA's maximum wearer count between two message parts in a cancelable dialog that
     * only dismisses.
     */
    private void showMaxWearersReachedMessage() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.titleTooManyWearers));
        builder.setMessage(getResources().getString(R.string.msgTooManyWearers1) + " " + RouteAssistantApp.getMaxWearersPda() + " " + getResources().getString(R.string.msgTooManyWearers2));
        builder.setCancelable(true);
        builder.setNeutralButton(getResources().getString(R.string.yes), (dialog, which) -> {
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * Every refresh, including those after the survey tap and the GPS skip callback, goes through
     * loadScreenData.
     */
    @Override
    public void mapObjectToView() {
        loadScreenData();
    }

    /**
     * Rebuilds the whole grid from the database and configuration on each call. Each button is
     * always constructed, but it is added to gridButtons only when its module or configuration
     * gate holds. The mark icon shows pending work, and the last argument is state 1 or 2. The
     * depart button's enabled state comes from the final adapter.
     */
    public void loadScreenData() {
        TransactionDTO arriveTran;
        boolean contactManager = RouteAssistantApp.hasModule("CONTACTMANAGER");
        boolean ras = RouteAssistantApp.hasModule("RAS");

        settlementActive = RouteAssistantApp.getSettlementActive();

        boolean matTransport = RouteAssistantApp.hasModule("MATTRANSPORT");

        // A missing PDAGARMENTORDER leaves the previous value, which is false on the first load;
        // an exception falls back to true.
        try {
            ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("PDAGARMENTORDER");
            if (config != null) {
                garmentOrderingActive = Boolean.valueOf(config.getPropertyValue());
            }
        } catch (Exception e) {
            garmentOrderingActive = true;
            RaLog.e(TAG, e.getMessage(), e);
        }

        // Boolean.valueOf returns false for anything but a case-insensitive true, null included,
        // so odd values switch auto sync off.
        ConfigurationDTO config = RouteAssistantApp.getConfigurationObject("PDAAUTOSYNCSTOP");
        if (config != null) {
            autoSyncStop = Boolean.valueOf(config.getPropertyValue());
        }

        // This parse sits outside any try, so a non-numeric CAPTUREGPSLOCATION throws out of
        // loadScreenData.
        config = RouteAssistantApp.getConfigurationObject("CAPTUREGPSLOCATION");
        if (config != null) {
            captureGpsSS = Integer.parseInt(config.getPropertyValue());
        }

        // ss holds UNLOAD_ACTIVE. 0 keeps the unload button out of the grid, while 1 and 2 choose
        // the ticket check used for its mark below.
        int ss = 0;
        boolean scanContainerActive = false;
        try {
            config = RouteAssistantApp.getConfigurationObject("UNLOAD_ACTIVE");
            if (config != null) {
                ss = Integer.parseInt(config.getPropertyValue());
            }

            config = RouteAssistantApp.getConfigurationObject("SCAN_CONTAINER_ACTIVE");
            if (config != null) {
                scanContainerActive = Boolean.valueOf(config.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }

        try {
            config = RouteAssistantApp.getConfigurationObject("PDADELIVERPICKUP");
            if (config != null) {
                pdaDelPickUp = Boolean.valueOf(config.getPropertyValue());
            }
        } catch (Exception e) {
            pdaDelPickUp = false;
            RaLog.e(TAG, e.getMessage(), e);
        }

        // Loads the stop and route by the ids kept in RouteAssistantApp. It then makes the stop's
        // customer current and switches off-cycle mode off, so screens opened from here work on
        // this stop's customer.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        RouteAssistantApp.setCurrentCustomerID(currentStop.getCustomerID());
        RouteAssistantApp.setOffCycleMode(false);

        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        // The header is filled only when the customer row exists.
        if (currentCustomer != null) {
            txtCustomerName.setText(currentCustomer.getCustomerName());
            accountNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            txtAccountRank.setText(currentCustomer.getCustomerRanking() != null ? currentCustomer.getCustomerRanking() : "");
        }

        currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());

        //set the text for exit/depart
        if (currentStop.getStatus() == StopDTO.STOPSTATUS_VISITED) {
            departBtn.setText(getResources().getString(R.string.exitStop));
        }

        gridButtons.clear();

        boolean messagesState;
        // The AMM laundry code marks messages only for unreplied block-on-depart messages; other
        // codes count contacts not yet replied for the route's driving date.
        if (CustomerCode.AMM.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            messagesState = existNotViewedMessages(true);
        } else {
            messagesState = existNotRepliedMessages();
        }
        // Built every time but added only with the CONTACTMANAGER module; its state is 2 when no
        // contact categories exist.
        StopActionsButton messages = new StopActionsButton(getApplicationContext(), messagesIcon, messagesTitle, messagesState ? markSignIcon : null, null, "BTN_MESG", getMessageBtnState());

        if (contactManager) {
            gridButtons.add(messages);
        }

        StopActionsButton info = new StopActionsButton(getApplicationContext(), infoIcon, infoTitle, null, null, "BTN_INFO", 1);
        gridButtons.add(info);

        StopActionsButton openHrs = new StopActionsButton(getApplicationContext(), openHrsIcon, openHrsTitle, null, null, "BTN_BSN_HOURS", isOpenHoursScreenEnabled() ? 1 : 2);
        gridButtons.add(openHrs);

        StopActionsButton contacts = new StopActionsButton(getApplicationContext(), contactsIcon, contactsTitle, null, null, "BTN_CONTACTS", 1);
        gridButtons.add(contacts);

        // Adjust, settle and financial details all need both the RAS module and active settlement.
        boolean adjust = ras && settlementActive;
        StopActionsButton adjustBtn = new StopActionsButton(getApplicationContext(), adjustIcon, adjustTitle, null, null, "BTN_ADJUST", !currentStop.hasNoInvoices() ? 1 : 2);
        if (adjust) {
            gridButtons.add(adjustBtn);
        }

        boolean enableSettlementForm = ras && settlementActive;

        // Called before the count is shown, because it is what refreshes noOfinvoicesNotSettled
        // for full access stops.
        boolean settlementScreenEnabled = isSettlementScreenEnabled();
        topRightTextSettle.setText(String.valueOf(noOfinvoicesNotSettled));
        StopActionsButton settleBtn = new StopActionsButton(getApplicationContext(), settleIcon, settleTitle,
                settlementScreenEnabled ? markSignIcon : null, topRightTextSettle,
                "BTN_SETTLE",
                settlementScreenEnabled ? 1 : 2);
        if (enableSettlementForm) {
            gridButtons.add(settleBtn);
        }

        boolean financialDetails = ras && settlementActive;
        StopActionsButton financialDetailsBtn = new StopActionsButton(getApplicationContext(), financialDetailsIcon, financialDetailsTitle, null, null, "BTN_FINANCIAL_DETAILS", 1);
        if (financialDetails) {
            gridButtons.add(financialDetailsBtn);
        }

        // The survey button appears only with CONTACTMANAGER and a non-zero survey value. Value 1
        // is marked unless access is view-only, and value 2 is shown in state 2.
        boolean survey = contactManager && (currentStopData.getSatisfactionSurvey() != 0);

        switch (currentStopData.getSatisfactionSurvey()) {
            case 1:
                StopActionsButton surveyBtn = new StopActionsButton(getApplicationContext(), surveyIcon, surveyTitle,
                        currentStop.getAccessMode() != StopDTO.MODE_VIEW_ONLY_ACCESS ? markSignIcon : null, null, "BTN_SURVEY", 1);
                this.surveyBtn = surveyBtn;
                break;
            case 2:
                StopActionsButton surveyCompletedBtn = new StopActionsButton(getApplicationContext(), surveyIcon, surveyTitle, null, null, "BTN_SURVEY", 2);
                this.surveyBtn = surveyCompletedBtn;
                break;
        }

        if (survey) {
            gridButtons.add(surveyBtn);
        }

        // The POV button exists only when the stop has a POV barcode and no signature is required.
        // It is marked when isPOVRequired finds no matching type 206 transaction, and has state 1
        // only with full access.
        boolean isPOVScanned = currentStop.getPovBarCode() != null && !"".equals(currentStop.getPovBarCode()) && !currentStopData.isSignatureRequired();
        TransactionDTO povTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getId(), 206);

        StopActionsButton pov = new StopActionsButton(getApplicationContext(), proofOfVisitIcon, proofOfVisitTitle,
                isPOVScanned && isPOVRequired(povTransaction) ? markSignIcon : null, null, "BTN_PROOF_OF_VISIT", isFullAccess() ? 1 : 2);
        if (isPOVScanned) {
            gridButtons.add(pov);
        }

        List<TransactionDTO> transactions = DatabaseHelper.getInstance()
                .getTransactionDBManager()
                .getAllStopTransactionsByType(
                        currentRoute.getId(),
                        currentStop.getId(),
                        212
                );

        // The unload ticket counts as scanned when the stop has transport items and at least one
        // type 212 transaction, and also a POV barcode when ss is 2. For example, ss 2 with
        // transactions but a null POV barcode gives false.
        boolean unloadTicketScanned = currentStop.getTransportItemsList() != null && !currentStop.getTransportItemsList().isEmpty() && (ss == 1 && transactions != null && !transactions.isEmpty() || ss == 2 && transactions != null && !transactions.isEmpty() && currentStop.getPovBarCode() != null);

        // Because && binds tighter than ||, the mark shows when the unload button is unvisited on
        // a non view-only stop, or whenever the ticket is not scanned. For example, a visited
        // unload with no ticket is still marked.
        StopActionsButton unloadBtn = new StopActionsButton(getApplicationContext(), unloadIcon, unloadTitle, !currentStop.isUnloadBtnVisited() && currentStop.getAccessMode() != StopDTO.MODE_VIEW_ONLY_ACCESS || !unloadTicketScanned ? markSignIcon : null, null, "BTN_UNLOAD", isFullAccess() ? 1 : 2);

        // A container scan is still to confirm when transport items exist but no type 212
        // transaction does.
        boolean scanContainerToConfirm = currentStop.getTransportItemsList() != null && !currentStop.getTransportItemsList().isEmpty() && (transactions == null || transactions.isEmpty());
        StopActionsButton scanContainerBtn = new StopActionsButton(getApplicationContext(), scanContainerIcon, scanContainerTitle, !currentStop.isUnloadBtnVisited() && currentStop.getAccessMode() != StopDTO.MODE_VIEW_ONLY_ACCESS && scanContainerToConfirm ? markSignIcon : null, null, "BTN_SCAN_CONTAINERS", 1);

        if (ss > 0 && currentStop.getTransportItemsList() != null && !currentStop.getTransportItemsList().isEmpty()) {
            gridButtons.add(unloadBtn);
        }

        if (scanContainerActive) {
            gridButtons.add(scanContainerBtn);
        }

        // RABLOCKWEARERACTIONS 0 allows the wearers button, and value 2 changes the scan action
        // choice in getScanAction.
        int ras_world = RouteAssistantApp.getIntegerConfigurationValue("RABLOCKWEARERACTIONS");

        // Wearers are in state 1 when the stop's customer has wearers or customer garments.
        boolean wearersAssigned = DatabaseHelper.getInstance().getWearerDBMgr().hasCurrentStopWearers(currentStop.getCustomerID(), false) || DatabaseHelper.getInstance().getCustProdDBMgr().hasCustomerGarments(currentStop.getCustomerID());

        StopActionsButton wearersBtn = new StopActionsButton(getApplicationContext(), wearersIcon, wearersTitle, null, null, "BTN_WEARERS", wearersAssigned ? 1 : 2);
        if (garmentOrderingActive && ras_world == 0) {
            gridButtons.add(wearersBtn);
        }

        boolean isSoilCountEmpty = DatabaseHelper.getInstance().getWearerDBMgr().hasCurrentStopWearers(currentStop.getCustomerID(), true);
        boolean hasDeliveryScans = hasDeliveryScans();
        getScanAction(ras_world, isSoilCountEmpty, hasDeliveryScans);


        // Scan actions get state 1 when the wearer check passed with true is positive or the
        // choice is soil scan only, and never with NO_SCAN_OPTION.
        boolean scanActions = (isSoilCountEmpty || this.scanAction == ScanAction.SOIL_SCAN_ONLY) && this.scanAction != ScanAction.NO_SCAN_OPTION;

        arriveTran = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentRoute.getId(), currentStop.getId(), 200);
        TransactionDTO tran808 = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getId(), 808);
        boolean scanActonTrue = hasDeliveryScans && DatabaseHelper.getInstance().getDeliveryPickUpDBManager().existProductsToBeScanned(currentStop.getOriginalID());

        // The mark needs no type 200 transaction or one with an empty Long2, delivery scans with
        // products left to scan, and no type 808 transaction for the stop.
        boolean scanActionPending = ((arriveTran == null || arriveTran.getLong2() == null) && scanActonTrue) && tran808 == null;
        StopActionsButton scanActionsBtn = new StopActionsButton(getApplicationContext(), scanActionsIcon, scanActionsTitle, scanActionPending ? markSignIcon : null, null, "BTN_SCAN_ACTIONS", scanActions ? 1 : 2);
        if (garmentOrderingActive) {
            gridButtons.add(scanActionsBtn);
        }

        // Sign is marked, and in state 1, while no sign transaction exists, a signature is
        // required and the stop is not visited. The button is added only when settlement is
        // inactive.
        boolean signMarked = !DatabaseHelper.getInstance().getTransactionDBManager().exitsTransactionSignForStop(currentStop)
                && currentStopData.isSignatureRequired() && currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED;
        StopActionsButton signBtn = new StopActionsButton(getApplicationContext(), signIcon, signTitle,
                signMarked ? markSignIcon : null, null, "BTN_SIGN", signMarked ? 1 : 2);

        if (!settlementActive) {
            gridButtons.add(signBtn);
        }

        // The GPS mark clears once a type 209 transaction exists, both coordinates are non-empty,
        // or capture was skipped through the GPSCapture callback.
        boolean markGPS = DatabaseHelper.getInstance().getTransactionDBManager()
                .getStopTransactionByType(currentStop.getId(), 209) != null;

        boolean gpsCoordinatesCaptured = currentStop.getGpsWidth() != null && currentStop.getGpsLength() != null
                && !"".equals(currentStop.getGpsWidth()) && !"".equals(currentStop.getGpsLength());

        markGPS = markGPS || gpsCoordinatesCaptured
                || currentStop.isGpsCoordinatesSkipped();

        StopActionsButton captureGpsBtn = new StopActionsButton(getApplicationContext(), captureGpsIcon, captureGpsTitle,
                markGPS ? null : markSignIcon, null, "BTN_CAPTURE_GPS",
                currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS ? 1 : 2);

        if (captureGpsSS != 0) {
            gridButtons.add(captureGpsBtn);
        }

        // Delivery/pickup needs WISBASIS, plus either settlement off or PDADELIVERPICKUP on; it is
        // marked while products await confirmation and the stop manager reports the stop not
        // visited.
        boolean deliveryPickUp = RouteAssistantApp.hasModule("WISBASIS") && (!settlementActive || pdaDelPickUp);
        boolean deliveryPickUpToConfirm = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().existProductsToConfirm(currentStop.getOriginalID())
                && !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited();

        StopActionsButton deliveryPickUp1 = new StopActionsButton(getApplicationContext(), deliveryPickUpIcon, deliveryPickUpTitle,
                deliveryPickUpToConfirm ? markSignIcon : null, null, "BTN_DELIVERY_PICKUP", 1);
        if (deliveryPickUp) {
            gridButtons.add(deliveryPickUp1);
        }

        // Return items need RAS, settlement and garment ordering; the mark shows until the button
        // is visited while wearer inventory with loss status exists.
        boolean returnItem = ras && settlementActive && garmentOrderingActive;
        boolean hasReturnItemsPending = !currentStop.isReturnItemsVisited() && DatabaseHelper.getInstance().getWearerInventoryDBMgr().existsWearerInventoryWithLossStatus(currentStop.getCustomerID());

        StopActionsButton returnItemsBtn = new StopActionsButton(getApplicationContext(),
                returnItemsIcon,
                returnItemsTitle,
                hasReturnItemsPending ? markSignIcon : null,
                null,
                "BTN_RETURN_ITEMS",
                1);
        if (returnItem) {
            gridButtons.add(returnItemsBtn);
        }

        boolean soilCountEntry = RouteAssistantApp.hasModule("RAS") && settlementActive;
        boolean soilCountLinesPending = DatabaseHelper.getInstance().getSoilTicketLineDBManager().existsSoilCountLinesWithoutCountEntered();
        soilCountProductsList = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
        boolean soilCountEntryProduct = soilCountProductsList != null && !soilCountProductsList.isEmpty();

        boolean soilCountEntryPending;
        // With RAMANDATORYSOILCOUNT 1, pending means not visited, products present, settlement
        // active and lines still lacking a count. Otherwise it means the button is unvisited, the
        // stop is not visited and products are present, whatever the counts are.
        int soilCountMandatoryYN = RouteAssistantApp.getIntegerConfigurationValue("RAMANDATORYSOILCOUNT");
        if (soilCountMandatoryYN == 1) {
            soilCountEntryPending = !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited() && soilCountEntryProduct && RouteAssistantApp.getSettlementActive() && soilCountLinesPending;
        } else {
            soilCountEntryPending = !currentStop.isSoilCountBtnVisited() && !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited() && soilCountEntryProduct;
        }

        StopActionsButton soilCountEntryBtn = new StopActionsButton(getApplicationContext(),
                soilCountEntryIcon,
                soilCountEntryTitle,
                soilCountEntryPending ? markSignIcon : null,
                null,
                "BTN_SOILCOUNT_ENTRY",
                soilCountEntryProduct ? 1 : 2);
        if (soilCountEntry) {
            gridButtons.add(soilCountEntryBtn);
        }

        CustomerDTO customer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        boolean contractModule = RouteAssistantApp.hasModule("ROUTEASSISTANTCONTRACT");

        boolean customerProductsAdditional = DatabaseHelper.getInstance().getRSCPerCustomerDBManager().existRecordsForCustomer(currentStop.getCustomerID());
        boolean routeContractAdditional = DatabaseHelper.getInstance().getContractDBManager().existRecordsWithRouteServiceContract();
        boolean contractProduct = DatabaseHelper.getInstance().getCustProdDBMgr().existRecordsForCustomer(currentStop.getCustomerID());

        // Contract lists honour the customer's allow non-contract products setting; the result
        // also drives the additional products click.
        productLists = DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(customer.getId(), customer.isAllowNonContractProducts());
        StopActionsButton additionalProductsBtn = new StopActionsButton(getApplicationContext(), additionalProductsIcon, additionalProductsTitle,
                null, null, "BTN_ADDITIONAL_PRODUCTS", currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS && !productLists.isEmpty() ?
                1 : 2);
        // Additional products appear with the contract module when either customer or route
        // service contract records exist, and have state 1 only with full access and at least one
        // list.
        if (contractModule && (customerProductsAdditional || routeContractAdditional)) {
            gridButtons.add(additionalProductsBtn);
        }

        StopActionsButton contractProductsBtn = new StopActionsButton(getApplicationContext(), contractProductsIcon, contractProductsTitle,
                null, null, "BTN_CONTRACT_PRODUCTS",
                currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS ? 1 : 2);
        if (contractModule && contractProduct) {
            gridButtons.add(contractProductsBtn);
        }
        // Unique item service has state 1 only with full access and services on the current
        // customer; it is marked when any item needs action.
        int uisAccessMode = currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS &&
                DatabaseHelper.getInstance().getUISItemDBManager().existsUniqueItemServicesOnCurrentCustomer() ?
                1 : 2;
        boolean pendingUISActions = DatabaseHelper.getInstance().getUISItemDBManager().existsUISItemNeedAction();
        StopActionsButton uisBtn = new StopActionsButton(getApplicationContext(), uniqueItemServiceIcon, uniqueItemServiceTitle,
                pendingUISActions ? markSignIcon : null, null, "BTN_UNIQUE_ITEM_SERVICE", uisAccessMode);
        if (RouteAssistantApp.hasModule("UNIQUEITEMSERVICE")) {
            gridButtons.add(uisBtn);
        }

        int matCarryAccessMode = currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS ?
                1 :
                2;
        StopActionsButton matCarryUnitBtn = new StopActionsButton(getApplicationContext(), matCarryUnitIcon, matCarryUnitTitle,
                null, null, "BTN_MATS", matCarryAccessMode);
        if (matTransport) {
            gridButtons.add(matCarryUnitBtn);
        }

        // The BDE reply prompt is shown once: the app flag is cleared before the dialog, so later
        // reloads do not repeat it while the flag stays false.
        if (CustomerCode.BDE.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            if (messagesState && RouteAssistantApp.isShownReplyMessageForBDE()) {
                RouteAssistantApp.setShowReplyMessageBDE(false);
                showNewMessagesToReplyMessage();
            }
        }
        // Repeats on each reload until the dialog's button stores ConfirmPODMsg for the stop.
        if (currentStop.isFullPaymentOnDelivery() && !currentStop.isConfirmPODMsg()) {
            showFullPaymentOnDeliveryNotice();
        }

        StopActionsButton locationPictures = new StopActionsButton(getApplicationContext(), locationPicturesIcon, locationPicturesTitle,
                null, null, "BTN_LOCATION_PICTURES", isDeliveryPointDefined() ?
                1 : 2);
        // Location pictures are always added, with state 2 when the stop has no delivery point.
        gridButtons.add(locationPictures);

        StopActionsButton ordering = new StopActionsButton(getApplicationContext(), orderingIcon, orderingTitle,
                null, null, "BTN_ORDERING", currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED ?
                1 : 2);
        // Ordering, and the optional order delivery button, need the one-off order module;
        // ordering has state 2 on visited stops.
        if (RouteAssistantApp.hasModule("ROUTEASSISTANTONEOFFORDER")) {
            gridButtons.add(ordering);
            addOrderDeliveryButton();
        }
        // Reordering happens after every add, so the adapter and click positions follow the
        // reordered list.
        gridButtons = RouteAssistantApp.reorderGridButtons(gridButtons);

        stopActionsGridAdapter = new StopActionsGridViewAdapter(this, R.layout.activity_stopactions_row_grid, gridButtons);
        gridView.setAdapter(stopActionsGridAdapter);

        // Depart is enabled only when the adapter reports all items enabled.
        departBtn.setEnabled(stopActionsGridAdapter.areAllItemsEnabled());
    }

    /**
     * Only with FACILITYSERVICE. The button is marked while order transactions exist and the stop
     * has no type 362 transaction, and it has state 1 only if the stop is also not visited. For
     * example, a visited stop with pending orders and no type 362 is marked but in state 2.
     */
    private void addOrderDeliveryButton() {
        if (RouteAssistantApp.hasModule("FACILITYSERVICE")) {
            TransactionDTO orderDeliveryForStop = DatabaseHelper.getInstance().getTransactionDBManager()
                    .getStopTransactionByType(currentStop.getId(), 362);
            boolean pendingOrderTrOnRoute = DatabaseHelper.getInstance().getTransactionDBManager()
                    .existsOrderTransactions();
            boolean actualOrderDeliveryPending = currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED && orderDeliveryForStop == null && pendingOrderTrOnRoute;
            boolean actualOrderDeliveryMarked = pendingOrderTrOnRoute && orderDeliveryForStop == null;
            StopActionsButton orderDeliveryBtn = new StopActionsButton(getApplicationContext(),
                    orderDeliveryIcon,
                    orderDeliveryTitle,
                    actualOrderDeliveryMarked ? markSignIcon : null,
                    null,
                    "BTN_ORDER_DELIVERY",
                    actualOrderDeliveryPending ?
                            1 :
                            2);
            gridButtons.add(orderDeliveryBtn);
        }
    }

    /**
     * State 2 when no contact categories are stored, and 1 otherwise.
     */
    private int getMessageBtnState() {
        return DatabaseHelper.getInstance().getContactCategoryDBManager().getAllContactCategories().isEmpty() ?
                2 :
                1;
    }

    /**
     * Picks scanAction from the soil scan, delivery scan, on-site check and ras_world inputs, and
     * leaves it unchanged when no branch matches. For example, soil scans on, no delivery scans,
     * isSoilCountEmpty false and no on-site check give SOIL_SCAN_ONLY. ras_world 2 with
     * isSoilCountEmpty, delivery scans and soil scans off gives DELIVERY_SCAN_ONLY, and with soil
     * scans on gives SOIL_AND_DELIVERY_SCAN.
     */
    private void getScanAction(int ras_world, boolean isSoilCountEmpty, boolean hasDeliveryScans) {
        boolean scanSoilCountForStopEnabled = hasSoilScans();
        boolean checkSoilCountOnSite = RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan();
        if (scanSoilCountForStopEnabled && !hasDeliveryScans && (!isSoilCountEmpty && !checkSoilCountOnSite || ras_world == 2 && isSoilCountEmpty))
            scanAction = ScanAction.SOIL_SCAN_ONLY;
        else if (isSoilCountEmpty && ras_world == 2 && hasDeliveryScans)
            scanAction = scanSoilCountForStopEnabled ? ScanAction.SOIL_AND_DELIVERY_SCAN : ScanAction.DELIVERY_SCAN_ONLY;
        else if (ras_world == 2 && (!hasDeliveryScans && !scanSoilCountForStopEnabled || (scanSoilCountForStopEnabled && checkSoilCountOnSite)))
            scanAction = ScanAction.NO_SCAN_OPTION;
    }

    /**
     * Soil scanning needs both the module and the stop data's on-site soil scan permission.
     */
    private boolean hasSoilScans() {
        return RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN") && currentStopData.isOnSiteSoilScanAllowed();
    }

    /**
     * Delivery scanning needs the module, the customer's on-site delivery scan permission and
     * garment delivery products; it reads currentCustomer without a null check.
     */
    private boolean hasDeliveryScans() {
        boolean deliveryPickUp = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().hasGarmentDeliveryProducts();
        return RouteAssistantApp.hasModule("ROUTEASSISTANTDELIVERYSCAN") && currentCustomer.isOnSiteDeliveryScanAllowed() && deliveryPickUp;
    }

    private boolean isOpenHoursScreenEnabled() {
        return DatabaseHelper.getInstance().getBusinessHourDbManager().hasBusinessHoursDefined(currentStop.getCustomerID());
    }

    /**
     * Returns true only for full access stops with invoices and at least one unsettled unlocked
     * invoice. It stores that count in noOfinvoicesNotSettled as a side effect, and the settle
     * click depends on it.
     */
    private boolean isSettlementScreenEnabled() {
        if (currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS) {
            if (currentStop.hasNoInvoices()) {
                return false;
            }

            noOfinvoicesNotSettled = DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesNotSettledUnLockedByStop(currentStop.getId());
            return noOfinvoicesNotSettled >= 1;
        }

        return false;
    }

    /**
     * True when at least one contact for this customer is not yet replied for the route's driving
     * date.
     */
    private boolean existNotRepliedMessages() {
        return DatabaseHelper.getInstance().getContactDBManager().countContactNotYetReplied(currentStop.getCustomerID(), currentRoute.getDrivingDate()) >= 1;
    }

    /**
     * With true, the result comes only from block-on-depart messages; the not-viewed count is
     * queried either way but used only for false.
     */
    private boolean existNotViewedMessages(boolean includeBlockOnDepartMessages) {
        boolean pendingNonBlockMessages = DatabaseHelper.getInstance().getContactDBManager().countContactNotYetViewed(currentStop.getCustomerID()) >= 1;
        return includeBlockOnDepartMessages ? existsNotRepliedBlockOnDepartMessages() : pendingNonBlockMessages;
    }

    /**
     * Counts unreplied block-on-depart messages for the stop's customer, true when there is at
     * least one.
     */
    private boolean existsNotRepliedBlockOnDepartMessages() {
        return DatabaseHelper.getInstance().getContactDBManager().countNotRepliedBlockOnDepartMessages(currentStop.getCustomerID()) > 0;
    }

    /**
     * True only for MODE_FULL_ACCESS, so limited and view-only access both give false.
     */
    private boolean isFullAccess() {
        if (currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS)
            return true;

        return false;
    }

    /**
     * Builds the depart transaction, type 201 with status 1, using the original stop and route ids
     * from the database route. Long1 holds the whole minutes since the type 200 transaction's
     * LongDate1, and both times are truncated to the minute first. For example, 10:05:50 to
     * 10:42:10 gives 37, where an untruncated count would give 36. A missing type 200 transaction
     * or a null date gives 0. Latitude goes to String1 and longitude to String2 when a location is
     * supplied.
     */
    public final void saveDepartFromStopTransaction(LocalDateTime currentDate, Location coordinatesLocation) {
        if (null != currentStop) {
            TransactionDTO dto = new TransactionDTO();

            RouteDTO route = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
            dto.setStopDto(currentStop);
            dto.setStopID(currentStop.getOriginalID());
            dto.setRouteDto(route);
            dto.setRouteID(route.getOriginalRouteID());
            dto.setType(201);
            dto.setStatus(1);

            dto.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            dto.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            dto.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

            TransactionDTO arrivedTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(route.getId(), currentStop.getId(), 200);
            long departLongDate1 = 0;
            if (arrivedTransaction != null) {
                departLongDate1 = arrivedTransaction.getLongDate1();
            }

            // minutes spent at the stop, 0 when the arrival time is unknown
            long minutesAtStop = 0;
            if (departLongDate1 != 0 && currentDate != null) {
                minutesAtStop = ABSDateUtils.fromLongToLocalDateTime(departLongDate1).truncatedTo(ChronoUnit.MINUTES).until(currentDate.truncatedTo(ChronoUnit.MINUTES), ChronoUnit.MINUTES);
            }

            dto.setLong1(minutesAtStop);
            dto.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(currentDate));

            if (coordinatesLocation != null) {
                dto.setString1(String.valueOf(coordinatesLocation.getLatitude()));
                dto.setString2(String.valueOf(coordinatesLocation.getLongitude()));
            }

            DatabaseHelper.getInstance().getTransactionDBManager().create(dto);
        }
    }

    /**
     * Does nothing when no stop is loaded.
     */
    public final void updateStopLinkedTransactions() {
        if (currentStop != null)
            DatabaseHelper.getInstance().getTransactionDBManager().updateStatusForAllTransactionsLinkedToStop(currentStop.getId(), 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuMain) {
        getMenuInflater().inflate(R.menu.activity_stopactions_menu, menuMain);
        return super.onCreateOptionsMenu(menuMain);
    }

    /**
     * Writes the stop's status description into the action view of the status item, and shows the
     * off-cycle item only when loading off-cycle customers is active.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menuMain) {
        MenuItem statusItem = menuMain.findItem(R.id.item_text);

        if (null != currentStop) {
            if (statusItem.getActionView() != null) {
                TextView tv = statusItem.getActionView().findViewById(R.id.ab_text);
                tv.setText(currentStop.getStatusDescription(this));
            }
        }

        menuMain.findItem(R.id.action_offCycleCustomer).setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());

        return super.onPrepareOptionsMenu(menuMain);
    }

    /**
     * Off-cycle customers open only while no autosync upload is running and the current route is
     * not exported. Before the screen starts, off-cycle mode is switched on and this activity's
     * tag is recorded as the caller.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_offCycleCustomer) {

            if (!RouteAssistantApp.isUploadWithAutosyncInProgress() && !DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())) {
                Intent intent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
                RouteAssistantApp.setOffCycleMode(true);
                RouteAssistantApp.setOffCycleCalledFromActivity(StopActionsActivity.TAG);
                startActivity(intent);
            } else {
                CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));
            }

            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Collects the route's transactions with the filter values -1 and 1 for
     * callUploadWorkerProcess.
     */
    public void prepareUploadData() {
        transactionsListToUpload = DatabaseHelper.getInstance()
                .getTransactionDBManager()
                .getAllTransactionsForRoute(
                        RouteAssistantApp.getCurrentRouteID(),
                        -1,
                        1
                );
    }

    /**
     * Starts the upload through UploadDataTask with false as its second argument; it runs only
     * after a successful connection test.
     */
    private void uploadTransactionsForAutoSync() {
        new UploadDataTask(this, false).execute();
    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    /**
     * Marks an autosync upload as in progress before handing the route and transactions to
     * UploadWorkerProcess, along with the Glad flag and contact sync choice. With nothing to
     * upload, Glad mode signals the view model at once so the screen still returns.
     */
    public void callUploadWorkerProcess() {
        if (transactionsListToUpload != null && !transactionsListToUpload.isEmpty()) {
            RouteAssistantApp.setUploadWithAutosyncInProgress(true);
            UploadWorkerProcess.callUploadTransactionsWebService(
                    this,
                    taskManager,
                    currentRoute,
                    transactionsListToUpload, (openedFromGlad || RouteAssistantApp.shouldReturnToGladActivity()),
                    getResources().getString(R.string.msgUploading),
                    true,
                    RouteAssistantApp.hasModule("ROUTEASSISTANTCONTACTSYNC") &&
                            RouteAssistantApp.getDevicePreferences().isRestWebService(),
                    false,
                    gladViewModel);
        } else if (gladViewModel != null) {
            gladViewModel.setReturnToPreviousScreen(true);
        }
    }

    /**
     * The task manager survives later resumes because it is created only when null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (taskManager == null) {
            taskManager = new AsyncTaskManager();
        }
    }

    /**
     * Yes records the confirmation and starts the capture; No only cancels, so the next tap asks
     * again.
     */
    private void askForCurrentCustomerPosition() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.msgCaptureGPS));
        builder.setMessage(getResources().getString(R.string.msgCurrentLocation));
        builder.setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.msgYes), (dialog, which) -> {
            dialog.dismiss();
            confirmedPositionAtCurrentCustomer = true;
            captureGPSCoordinates();
        });

        builder.setNegativeButton(getResources().getString(R.string.msgNo), (dialog, which) -> {
            dialog.cancel();
        });

        builder.show();
    }

    /**
     * The callback given to GPSCapture marks the coordinates as skipped, saves the stop and
     * reloads, which clears the GPS mark.
     */
    private void captureGPSCoordinates() {
        new GPSCapture(this, () -> {
            currentStop.setGpsCoordinatesSkipped(true);
            DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
            mapObjectToView();
        }).tryRetrieveCurrentLocation();
    }

    /**
     * More than one consumption point opens a location chooser, and exactly one is made current
     * before opening ordering. With none, nothing opens.
     */
    public void openOrderingScreen() {
        List<ConsumptionPointDTO> consumptionPoints = DatabaseHelper.getInstance().getConsumptionPointDBManager().
                getAllConsumptionPointsPerCustomer(RouteAssistantApp.getCurrentCustomerID());
        if (consumptionPoints.size() > 1) {
            startActivity(new Intent(getApplicationContext(), ConsPointLocationActivity.class));
        } else if (consumptionPoints.size() == 1) {
            RouteAssistantApp.setCurrentConsumptionPointID(consumptionPoints.get(0).getId());
            startActivity(new Intent(getApplicationContext(), OneOffOrderingActivity.class));
        }
    }

    /**
     * Uses only consumption points with ordered products, and the chooser gets fromOrderDelivery
     * so it continues to delivery. With none, nothing opens.
     */
    private void openOrderDeliveryScreen() {
        List<ConsumptionPointDTO> consumptionPoints = DatabaseHelper.getInstance()
                .getConsumptionPointDBManager()
                .getAllConsumptionPointsWithOrderedProducts();
        if (consumptionPoints.size() > 1) {
            Intent intent = new Intent(getApplicationContext(), ConsPointLocationActivity.class);
            intent.putExtra("fromOrderDelivery", true);
            startActivity(intent);
        } else if (consumptionPoints.size() == 1) {
            Intent intent = new Intent(getApplicationContext(), OrderDeliveryActivity.class);
            RouteAssistantApp.setCurrentConsumptionPointID(consumptionPoints.get(0).getId());
            startActivity(intent);
        }
    }

    /**
     * A non-cancelable prompt whose only button opens MessagesActivity; its window is moved to the
     * top centre before it is shown.
     */
    public void showNewMessagesToReplyMessage() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.msgReplyMessageTitle));
        alertDialogBuilder
                .setMessage(getResources().getString(R.string.msgNewMessagesToReply))
                .setCancelable(false)
                .setNeutralButton(getResources().getString(R.string.btnView), (dialog, id) -> {
                    dialog.dismiss();
                    Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
                    this.startActivity(intent);
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        wmlp.x = 0;   //x position
        wmlp.y = 0;   //y position
        alertDialog.show();
    }

    /**
     * Tests the connection over REST and uploads only when the response equals the OK code; any
     * other response shows a toast. Transport and HTTP failures both signal the Glad view model,
     * so Glad mode still returns when the upload cannot start.
     */
    private void callTestAndUploadRestWebService(boolean autoSync) {
        Call<String> task = RetrofitClient.testConnection();
        AbsRetrofitCallback callback = new AbsRetrofitCallback<String>(this, null, openedFromGlad || RouteAssistantApp.shouldReturnToGladActivity()) {
            @Override
            public void onSuccessResponse(String response) {
                RaLog.d(StopActionsActivity.TAG, response);
                if (response.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                    uploadTransactionsForAutoSync();
                } else {
                    CustomToast.showLong(StopActionsActivity.this.getApplicationContext(), StopActionsActivity.this.getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                ErrorCodes.showConnectionErrorsOnTaskFail(StopActionsActivity.this, t instanceof Exception ? (Exception) t : new Exception(t), autoSync);
                if (gladViewModel != null) {
                    gladViewModel.setReturnToPreviousScreen(true);
                }
            }

            @Override
            public void onHttpFailureResponse() {
                super.onHttpFailureResponse();
                if (gladViewModel != null) {
                    gladViewModel.setReturnToPreviousScreen(true);
                }
            }
        };
        task.enqueue(callback);
    }

    /**
     * The SOAP test runs through taskManager and uploads only on the OK code. An exception while
     * building the request is logged, and nothing is started then.
     */
    private void callTestAndUploadSoapWebService(boolean autoSync) {
        TestConnectionWebService task = new TestConnectionWebService(this);
        try {
            SoapObject testSoapObject = task.createRequest();
            taskManager.executeTask(task, testSoapObject, getString(R.string.loading), new OnAsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskCompleteSuccess(String result) {
                    RaLog.d(StopActionsActivity.TAG, result);
                    if (result.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                        uploadTransactionsForAutoSync();
                    } else {
                        CustomToast.showLong(StopActionsActivity.this.getApplicationContext(), StopActionsActivity.this.getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                    }
                }

                @Override
                public void onTaskFailed(Exception e) {
                    ErrorCodes.showConnectionErrorsOnTaskFail(StopActionsActivity.this, e, autoSync);
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * With autoSyncStop it closes the keyboard and picks REST or SOAP for the test and upload.
     * Without it, contact messages are synchronised over REST only when the contact sync module
     * and the REST preference are both set.
     */
    private void callTestAndUploadWebService() {
        if (autoSyncStop) {
            RaLog.d(TAG, "callTestAndDownloadWebService");
            Utils.closeKeyboard(currentAct);
            if (Utils.isRestWebservice()) {
                callTestAndUploadRestWebService(true);
            } else {
                callTestAndUploadSoapWebService(true);
            }
        } else if (RouteAssistantApp.hasModule("ROUTEASSISTANTCONTACTSYNC") &&
                RouteAssistantApp.getDevicePreferences().isRestWebService()) {
            ContactDataSyncRestProcess.callSynchronizeContactData(this,
                    false,
                    DatabaseHelper.getInstance()
                            .getTransactionDBManager()
                            .getTransactionsTypeUpdateContactMessage(),
                    currentRoute.getOriginalRouteID(), gladViewModel);
        }
    }

    /**
     * The confirming button stores ConfirmPODMsg on the stop, which stops loadScreenData from
     * showing this notice again.
     */
    private void showFullPaymentOnDeliveryNotice() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.titleFullPaymentOnDelivery));
        builder.setMessage(getResources().getString(R.string.msgFullPaymentOnDelivery));
        builder.setCancelable(true);
        builder.setNeutralButton(getResources().getString(R.string.yes), (dialog, which) -> {
            currentStop.setConfirmPODMsg(true);
            DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * Depart asked for permission, so LocationCapture gets createDepartTransactionAndUploadData as
     * its callback to receive the location; otherwise the capture GPS flow continues.
     */
    @Override
    public void onPermissionGranted(PermissionsUtil permissionsUtil) {
        if (checkLocationPermissionAtDepart) {
            new LocationCapture(this, this::createDepartTransactionAndUploadData);
        } else {
            actionCaptureGPS();
        }
    }

    /**
     * Passes every request result to PermissionsUtil with this listener, expecting the location
     * request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_LOCATION);
    }

    /**
     * Looks up the delivery point by the current stop id from RouteAssistantApp, not by
     * currentStop.
     */
    private boolean isDeliveryPointDefined() {
        return DatabaseHelper.getInstance().getDeliveryPointDBManager()
                .existDeliveryPointDefined(RouteAssistantApp.getCurrentStopID());
    }

    /**
     * True when no type 206 transaction exists. With bypass off, it is also true when the
     * transaction's String1 differs from the stop's non-empty POV barcode. For example, with
     * bypass off, barcode A and String1 B give true, while with bypass on the same case gives
     * false.
     */
    private boolean isPOVRequired(TransactionDTO transactionDTO) {
        if (!bypassStopPov
                && currentStop.getPovBarCode() != null
                && !currentStop.getPovBarCode().isEmpty()
                && transactionDTO != null
                && !transactionDTO.getString1().equals(currentStop.getPovBarCode())) {
            return true;
        }
        return transactionDTO == null;
    }

    /**
     * Only values of at least two characters are read, and a first character Y sets bypass on
     * while anything else sets it off. For example, YN gives true and NY gives false. Shorter or
     * missing values keep the default true.
     */
    private void getPOVBypassStatus() {
        ConfigurationDTO configurationDTO = RouteAssistantApp.getConfigurationObject("RAPOVSCANBYPASSALLOWED");
        if (configurationDTO != null && configurationDTO.getPropertyValue().length() >= 2) {
            bypassStopPov = "Y".equals(configurationDTO.getPropertyValue().substring(0, 1));
        }
    }
}

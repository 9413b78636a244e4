/*
 * Shows one delivery stop of the current route and drives the driver's arrival at it. onCreate
 * loads the stop from the app-wide current stop ID and builds one product tab per product type
 * found. onResume re-reads the stop, customer, stop data and today's business hours to fill the
 * header. The Arrive button branches on stop status: it records an arrival and marks the stop in
 * progress, opens the stop actions screen, or offers to cancel an undeliverable state inside one
 * database transaction. An external Glad caller can launch the screen with a DELIVER_STOP action;
 * it then takes the route and stop from a JSON payload and answers with a JSON DeliveryResponse or
 * an error code instead of returning to the stops list.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.adapter.StopProductsAdapter;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.MatCarryUnitContentDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.TransactionDBManager;
import abs.ra.external.glad.DeliveryResponse;
import abs.ra.external.glad.GladActionValue;
import abs.ra.external.glad.GladStopDto;
import abs.ra.fragment.ContactDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.fragment.UndeliverableStopDialog;
import abs.ra.fragment.UpdateRouteListInstructionsDialog;
import abs.ra.fragment.tabs.StopProductsFragment;
import abs.ra.gps.LocationCapture;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.viewmodel.StopProductsSharedViewModel;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class represents Stop Details Activity
 *
 */
public class StopDetailsActivity extends AppCompatActivity
        implements ContactDialog.ContactDialogListener, UndeliverableStopDialog.UndeliverableStopDialogListener, PermissionsUtil.PermissionListener, QuestionYesNoDialog.QuestionYesNoDialogListener, UpdateRouteListInstructionsDialog.UpdateRouteListInstructionsListener {

    /**
     * Also passed as the caller marker when the off-cycle customer screen is opened.
     */
    private static final String TAG = StopDetailsActivity.class.getName();

    /**
     * Result extra: when a child screen returns RESULT_OK with this set to true, the
     * activityLauncher callback finishes this screen too.
     */
    public static final String FINISH_ACTIVITY = "FINISH_ACTIVITY";
    /**
     * onNewIntent extras: the first sends the driver back to the stops list (or to Glad), the
     * second forces refreshData.
     */
    public static final String RETURN_TO_STOPS_ACTIVITY = "returnToStopsActivity";
    public static final String REFRESH_DATA = "refreshData";
    /**
     * Number chosen in the contact dialog, held while the phone permission is requested so
     * openCallIntent can dial it after the grant arrives.
     */
    private String phoneNr;
    private TextView txtCustomerName;
    private TextView txtCustomerNr;
    private Button btnArrive;
    private Button btnLocationPictures;
    private TextView txtCity;
    private TextView txtStreet;
    private TextView txtStreet2;
    private TextView txtStreet3;
    private TextView txtDrivingInstruction;
    private TextView txtDeliveryInstructions;
    private TextView txtFullPaymentOnDelivery;
    private TextView txtRanking;
    private TextView txtCashOnDelivery;
    private TextView txtSignatureRequired;
    private TextView txtProofOfVistRequired;
    private TextView txtOpen;
    private TextView txtDeliveryPointDesc;
    private TextView txtBreakHours;
    private LinearLayout layoutBanner;
    private FrameLayout flBagContainer;
    private TextView txtBagContainer;
    private LinearLayout llNoOfColi;
    private TextView txtNoOfColi;
    /**
     * Launcher for child screens in the normal flow; it is registered only when the screen was not
     * opened by Glad.
     */
    private ActivityResultLauncher<Intent> activityLauncher;
    private MaterialSwitch switchShowDetailsYN;
    /**
     * Re-read from the database in initViewAndData, refreshData and both menu-enable checks, so it
     * always reflects the latest saved status.
     */
    private StopDTO currentStop;
    /**
     * Configuration switch: when 1, the delivery point description is shown even if the customer
     * has a single delivery point.
     */
    private int raShowDelPointDesc;
    private StopProductsSharedViewModel stopProductsSharedViewModel;
    /**
     * Set when arrival requires GPS, so a granted location permission triggers location capture
     * and the arrival rather than the map.
     */
    private boolean checkLocationPermission;
    /**
     * Set while an undeliverable cancellation waits for its arrival to be recorded.
     */
    private boolean cancelUndeliverablePending;
    private TextView txtInstructions;
    private LinearLayout headerAddress, headerInstructions;
    private ImageView imgToggleAddress, imgToggleInstructions;
    private LinearLayout layoutAddress, layoutInstructions, layoutProductList;
    /**
     * Set when the intent carried the Glad DELIVER_STOP action; every exit path then answers the
     * caller through returnToGlad.
     */
    private boolean openedFromGlad;
    /**
     * Set in onNewIntent from OPENED_FROM_GLAD; the next refreshData (onResume) answers Glad
     * immediately.
     */
    private boolean returnToGlad;
    /**
     * Launcher used in Glad mode; when the stop actions screen returns OPENED_FROM_GLAD, the
     * result is passed on to Glad.
     */
    private ActivityResultLauncher<Intent> stopActionsActivityLauncherForGlad;
    /**
     * Time of the last accepted Arrive click, used for the three-second debounce.
     */
    private long lastClickTime;
    /**
     * Type 223 transaction holding driver-edited instructions for this stop, or null. It is
     * reloaded by setDeliveryInstructions and removed by actionYes.
     */
    private TransactionDTO updateRouteListInstructionTrans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the content view so back presses are intercepted for the whole
        // lifetime of the screen.
        registerOnBackPressed();
        setContentView(R.layout.stopdetailsheader);
        initViewAndData();
        initListeners();
    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // A Glad caller must get a result back, so back press answers it and finishes
                // instead of plain navigation.
                if (openedFromGlad) {
                    returnToGlad();
                } else {
                    // Disabling this callback first makes the dispatcher fall through to the
                    // default behaviour; without it, onBackPressed would call this same callback
                    // again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return from child screens, so status changes made there (arrival,
        // undeliverable) show up in the header and button text.
        refreshData();
    }

    public void initViewAndData() {
        btnArrive = findViewById(R.id.btnArrive);
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerNr = findViewById(R.id.customerNr);
        txtDeliveryPointDesc = findViewById(R.id.txtDeliveryPointDesc);
        txtCity = findViewById(R.id.txtCity);
        txtStreet = findViewById(R.id.txtStreet);
        txtStreet2 = findViewById(R.id.txtStreet2);
        txtStreet3 = findViewById(R.id.txtStreet3);
        txtDrivingInstruction = findViewById(R.id.txtDrivingInstruction);
        txtDeliveryInstructions = findViewById(R.id.txtDeliveryInstructions);
        txtFullPaymentOnDelivery = findViewById(R.id.txtFullPaymentOnDelivery);
        txtRanking = findViewById(R.id.txtRanking);
        txtCashOnDelivery = findViewById(R.id.txtCashOnDelivery);
        txtSignatureRequired = findViewById(R.id.signatureRequired);
        txtProofOfVistRequired = findViewById(R.id.proofOfVisitRequired);
        txtOpen = findViewById(R.id.txtOpen);
        txtBreakHours = findViewById(R.id.breakHours);
        layoutBanner = findViewById(R.id.layoutBanner);
        btnLocationPictures = findViewById(R.id.btnLocationPictures);
        flBagContainer = findViewById(R.id.flBagContainer);
        txtBagContainer = findViewById(R.id.bag_container_text_right_top);
        llNoOfColi = findViewById(R.id.llNoOfColi);
        txtNoOfColi = findViewById(R.id.txtNoOfColi);
        switchShowDetailsYN = findViewById(R.id.switchShowDetailsYN);
        txtInstructions = findViewById(R.id.txtInstructions);
        headerAddress = findViewById(R.id.headerAddress);
        imgToggleAddress = findViewById(R.id.imgToggleAddress);
        layoutAddress = findViewById(R.id.layoutAddress);
        headerInstructions = findViewById(R.id.headerInstructions);
        imgToggleInstructions = findViewById(R.id.imgToggleInstructions);
        layoutInstructions = findViewById(R.id.layoutInstructions);
        layoutProductList = findViewById(R.id.layoutProductList);

        // Activity-scoped view model shared with the product tab fragments; the details switch
        // writes into it.
        stopProductsSharedViewModel = new ViewModelProvider(this).get(StopProductsSharedViewModel.class);

        raShowDelPointDesc = RouteAssistantApp.getIntegerConfigurationValue("RASHOWDELPOINTDESC");

        setSupportActionBar(findViewById(R.id.toolbar));

        // The Glad branch must run before the stop query below, because it may change the app-wide
        // current route and stop IDs that the query reads.
        String gladAction = getIntent().getStringExtra("GLAD_RASA_ACTION");
        if (!Utils.isEmptyString(gladAction) && GladActionValue.DELIVER_STOP.toString().equals(gladAction)) {
            actionWhenCalledFromGlad();
            if (isFinishing()) { // Glad already has its error; there may be no current stop to show
                return;
            }
        } else {
            // registerForActivityResult has to be called while the activity is being created,
            // which is why both launchers are registered from onCreate.
            activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        if (result.getResultCode() == RESULT_OK) {
                            if (result.getData() != null && result.getData().getBooleanExtra(StopDetailsActivity.FINISH_ACTIVITY, false)) {
                                finish();
                            }
                        }
                    }
            );
        }


        // Looked up by the current stop ID kept in RouteAssistantApp, not by anything in the
        // intent.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        initViewPager();
    }

    private void initViewPager() {
        ViewPager2 viewPager  = findViewById(R.id.pager);
        // Products for this stop, keyed by the stop's original ID; the -1 argument is passed
        // unchanged to the manager.
        Collection<DeliveryProduct> deliveryProducts  = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getProductsDeliverStopDetails(currentStop.getOriginalID(), -1);

        // Three parallel lists: the index in each equals the pager position, which the mediator
        // below relies on to pick title and icon.
        List<Fragment> tabFragments = new ArrayList<>();
        List<Integer> tabTitles = new ArrayList<>();
        List<Integer> tabIcons = new ArrayList<>();

        // tab types: 0 - all, 1 - non garments, 2 - garments, 3 - sales
        tabFragments.add(StopProductsFragment.newInstance(0));
        tabTitles.add(R.string.txtTabAll);
        tabIcons.add(R.drawable.ic_all);

        // Optional tabs are added only when at least one product of that type exists. For example,
        // a stop with only type 2 products gets two tabs, All and garments, at positions 0 and 1.
        if (deliveryProducts.stream().anyMatch(p -> p.getProductType() == 1)) {
            tabFragments.add(StopProductsFragment.newInstance(1));
            tabTitles.add(R.string.txtTabNonGarments);
            tabIcons.add(R.drawable.ic_linen);
        }

        if (deliveryProducts.stream().anyMatch(p -> p.getProductType() == 2)) {
            tabFragments.add(StopProductsFragment.newInstance(2));
            tabTitles.add(R.string.txtGARMDesc);
            tabIcons.add(R.drawable.ic_garment);
        }

        if (deliveryProducts.stream().anyMatch(p -> p.getProductType() == 3)) {
            tabFragments.add(StopProductsFragment.newInstance(3));
            tabTitles.add(R.string.txtTabSales);
            tabIcons.add(R.drawable.ic_sales);
        }

        viewPager.setAdapter(new StopProductsAdapter(this, tabFragments));
        // Four is the largest tab count, so every tab fragment stays alive while the driver
        // swipes.
        viewPager.setOffscreenPageLimit(4);

        TabLayout tabLayout = findViewById(R.id.tabLayout);

        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            tab.setText(getString(tabTitles.get(position)));
            tab.setIcon(tabIcons.get(position));
        }).attach();
    }

    private void actionWhenCalledFromGlad() {
        // Set first so back press and later exits answer Glad even if one of the checks below
        // fails.
        openedFromGlad = true;

        // Any missing login item makes the caller receive USER_NOT_LOGGED_IN through a RESULT_OK
        // result; the error travels in the GLAD_RASA_ERROR extra, not in the result code.
        if (RouteAssistantApp.getCurrentUserName() == null || RouteAssistantApp.getCurrentPassword(true) == null || RouteAssistantApp.getCurrentSystemUserID() <= 0) {
            Intent result = new Intent();
            result.putExtra("GLAD_RASA_ACTION", GladActionValue.DELIVER_STOP.toString());
            result.putExtra("GLAD_RASA_ERROR", "USER_NOT_LOGGED_IN");
            setResult(RESULT_OK, result);
            finish();
            return;
        }

        // The GLAD_RASA_DATA extra is a JSON GladStopDto carrying the route and stop IDs known to
        // the caller.
        GladStopDto gladStopDto = new Gson().fromJson(getIntent().getStringExtra("GLAD_RASA_DATA"), new TypeToken<GladStopDto>() {}.getType());
        long gladRouteId = gladStopDto.getRouteID();

        // A route ID of -1 skips both lookups, so the route and stop already current in the app
        // stay in use.
        if (gladRouteId != -1) {
            RouteDTO routeDTO = null;
            try {
                // Glad IDs are matched against the local originalRouteID column. A database error
                // is treated like no match and ends in ROUTE_NOT_FOUND.
                List<RouteDTO> routes = DatabaseHelper.getInstance().getRouteDbMgr().queryForEq("originalRouteID", String.valueOf(gladRouteId));
                if (!Utils.isEmptyList(routes)) {
                    routeDTO = routes.get(0);
                }
            } catch (SQLException ignored) {
            }
            if (routeDTO == null) {
                Intent result = new Intent();
                result.putExtra("GLAD_RASA_ACTION", GladActionValue.DELIVER_STOP.toString());
                result.putExtra("GLAD_RASA_ERROR", "ROUTE_NOT_FOUND");
                setResult(RESULT_OK, result);
                finish();
            } else if (routeDTO.getRouteStatus() == 0) {// route was not started on mobile device
                Intent result = new Intent();
                result.putExtra("GLAD_RASA_ACTION", GladActionValue.DELIVER_STOP.toString());
                result.putExtra("GLAD_RASA_ERROR", "ROUTE_NOT_STARTED");
                setResult(RESULT_OK, result);
                finish();
            } else {
                StopDTO stopDTO = null;
                try {
                    // Stops are matched on original_id, the same ID space Glad uses.
                    List<StopDTO> stops = DatabaseHelper.getInstance().getStopDbMgr().queryForEq("original_id", String.valueOf(gladStopDto.getStopID()));
                    if (!Utils.isEmptyList(stops)) {
                        stopDTO = stops.get(0);
                    }
                } catch (SQLException ignored) {
                }
                if (stopDTO == null) {
                    Intent result = new Intent();
                    result.putExtra("GLAD_RASA_ACTION", GladActionValue.DELIVER_STOP.toString());
                    result.putExtra("GLAD_RASA_ERROR", "STOP_NOT_FOUND");
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    // Switching the app-wide current route and stop makes the rest of the screen,
                    // and every child screen, work on the stop Glad asked for.
                    RouteAssistantApp.setCurrentRouteID(routeDTO.getId());
                    RouteAssistantApp.setCurrentStopID(stopDTO.getId());
                }
            }
        }
        // Registered in every Glad case past the login check, including the error paths that already called finish.
        stopActionsActivityLauncherForGlad = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null && data.getBooleanExtra("OPENED_FROM_GLAD", false)) {
                            returnToGlad();
                        }
                    }
                }
        );
        // In Glad mode the screen's other launches (pictures, map, phone, SMS) go through this launcher too.
        activityLauncher = stopActionsActivityLauncherForGlad;

    }

    /**
     * Method that initializes UI components action listeners.
     */
    public void initListeners() {
        // Every status-specific action behind this button goes through actionArriveAtStop, which
        // also applies the click debounce.
        btnArrive.setOnClickListener(view -> {
            actionArriveAtStop();
        });

        btnLocationPictures.setOnClickListener(view -> actionLocationPictures());

        // Both count badges only explain themselves on tap; they trigger no action.
        llNoOfColi.setOnClickListener(v -> CustomToast.showLong(this, getString(R.string.txtAmountsToDeliver)));

        flBagContainer.setOnClickListener(v -> CustomToast.showLong(this, getString(R.string.txtAmountsToDeliver)));

        // Toggling the switch only publishes the flag; the product fragments observing the shared
        // view model decide what to show.
        switchShowDetailsYN.setOnCheckedChangeListener((buttonView, isChecked) -> stopProductsSharedViewModel.setShowDetails(isChecked));

        txtInstructions.setOnLongClickListener(v -> {
            // Undo is offered only when an edited-instructions transaction exists and the stop's
            // access mode is 0; actionYes then deletes it.
            if (updateRouteListInstructionTrans != null && currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS) {
                QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
                Bundle args = new Bundle();
                args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                args.putString("PARAM_MESSAGE", getResources().getString(R.string.undoUpdateMsg));
                questionYesNoDialog.setArguments(args);

                questionYesNoDialog.show(getSupportFragmentManager(), "deleteEditInstructionsDialog");
            }
            // Returning true consumes the long press in every case, so no click follows it.
            return true;
        });

        headerAddress.setOnClickListener(v -> {
            if (layoutAddress.getVisibility() == View.VISIBLE) {
                layoutAddress.setVisibility(View.GONE);
                imgToggleAddress.setImageResource(R.drawable.ic_arrow_drop_down);
            } else {
                layoutAddress.setVisibility(View.VISIBLE);
                imgToggleAddress.setImageResource(R.drawable.ic_arrow_drop_up);
            }
            // Collapsing or expanding a section hands its share of the height to the product list.
            refreshWeightParamForLayoutProductList();
        });

        headerInstructions.setOnClickListener(v -> {
            if (layoutInstructions.getVisibility() == View.VISIBLE) {
                layoutInstructions.setVisibility(View.GONE);
                imgToggleInstructions.setImageResource(R.drawable.ic_arrow_drop_down);
            } else {
                layoutInstructions.setVisibility(View.VISIBLE);
                imgToggleInstructions.setImageResource(R.drawable.ic_arrow_drop_up);
            }
            refreshWeightParamForLayoutProductList();
        });
    }

    public void refreshWeightParamForLayoutProductList() {
        // The weights assume the sections share 100 units: the list keeps 55, address adds 20 when
        // collapsed, instructions 25. For example, with only the address collapsed the list gets
        // 75, and with both collapsed 100.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layoutProductList.getLayoutParams();
        layoutParams.weight = 55;
        if (layoutAddress.getVisibility() == View.GONE) {
            layoutParams.weight += 20;
        }
        if (layoutInstructions.getVisibility() == View.GONE) {
            layoutParams.weight += 25;
        }
        layoutProductList.setLayoutParams(layoutParams);
    }


    private void actionLocationPictures() {
        // Without a delivery point the button stays clickable but only shows a toast;
        // initLocationPicturesView dims it to signal this.
        if (isDeliveryPointDefined()) {
            Intent intent = new Intent(getApplicationContext(), LocationPicturesActivity.class);
            activityLauncher.launch(intent);
        } else {
            CustomToast.showLong(getApplicationContext(), getString(R.string.msgDeliveryPointNotDefined));
        }
    }


    /**
     * Method that handles the arrive button depending on the status of the current stop.
     * For statuses 0 and 3 an Arrive At Stop Transaction is created, if no other stop is in progress.
     * For statuses 1 and 4 the Stop Actions Activity is started.
     * For status 2 (undeliverable) it treats the case when the app user needs to decide if the undeliverable state should be cancelled.
     * Clicks repeated within 3 seconds are ignored.
     */
    private void actionArriveAtStop() {
        // Clicks closer than 3000 ms to the last accepted one are dropped, which prevents two
        // arrival transactions from a double tap. lastClickTime is updated before any branch runs.
        if (currentStop != null && (System.currentTimeMillis() - lastClickTime) > 3000) {
            lastClickTime = System.currentTimeMillis();
            // Finds a stop of the current route other than this one that is already in progress;
            // null means the driver is free to arrive here.
            StopDTO stopDTO = DatabaseHelper.getInstance().getStopDbMgr().getStopAlreadyInProgress(RouteAssistantApp.getCurrentRouteID(), currentStop.getId());
            switch (currentStop.getStatus()) {
                case 0:
                case 3:
                    // With another stop in progress nothing happens for statuses 0 and 3, not even
                    // a message.
                    if (stopDTO == null) {//no other stop in progress
                        createArriveAtStopTransaction();
                    }
                    break;
                case 1:
                    Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
                    // The stop actions screen reads the current customer ID, so it is set before
                    // launching.
                    RouteAssistantApp.setCurrentCustomerID(currentStop.getCustomerID());
                    if (openedFromGlad) {
                        intent.putExtra("OPENED_FROM_GLAD", true);
                        stopActionsActivityLauncherForGlad.launch(intent);
                    } else {
                        activityLauncher.launch(intent);
                    }
                    break;
                case 2:
                    // Looks up this stop's undeliverable transaction (type 202) to decide whether
                    // the state can still be cancelled.
                    TransactionDTO stopUndeliverableTranDTO = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), 202);
                    if (currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
                        CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgArriveAtUndeliveredStopRouteCompleted));
                    } else if (stopUndeliverableTranDTO != null && stopUndeliverableTranDTO.getStatus() != 2) {
                        if (stopDTO != null) {//other stop arrived
                            intent = new Intent(getApplicationContext(), StopActionsActivity.class);
                            if (openedFromGlad) {
                                intent.putExtra("OPENED_FROM_GLAD", true);
                                stopActionsActivityLauncherForGlad.launch(intent);
                            } else {
                                activityLauncher.launch(intent);
                            }
                        } else {
                            askForCancelUndeliverable();
                        }
                    } else {
                        // Reached when no type 202 transaction exists or its status is 2; only a
                        // message is shown.
                        CustomToast.showLong(getApplicationContext(), R.string.msgArriveAtUndeliveredStop);
                    }
                    break;
                case 4:
                    // Status 4 (in progress) reopens the stop actions screen; the code then
                    // continues into default, which only breaks.
                    intent = new Intent(getApplicationContext(), StopActionsActivity.class);
                    RouteAssistantApp.setCurrentCustomerID(currentStop.getCustomerID());
                    if (openedFromGlad) {
                        intent.putExtra("OPENED_FROM_GLAD", true);
                        stopActionsActivityLauncherForGlad.launch(intent);
                    } else {
                        activityLauncher.launch(intent);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Method updates the layouts for the fragment.
     */
    public void refreshData() {
        // Set by onNewIntent when a child screen came back from a Glad flow; the Glad caller is
        // answered and this screen finishes.
        if (returnToGlad) {
            returnToGlad();
        }
        // Re-read on every resume because child screens change the stop's status in the database.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(currentStop.getCustomerID());
        StopDataDTO stopDataDTO = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
        // Business hours are looked up by the app's current customer ID, which the Arrive and
        // stop-actions paths keep in line with the stop.
        BusinessHoursDTO businessHoursDTO = DatabaseHelper.getInstance().getBusinessHourDbManager().getTodayBusinessHours(RouteAssistantApp.getCurrentCustomerID());

        setDeliveryInstructions();

        // Preview mode hides the Arrive button, so no transaction can be created while previewing
        // a route.
        btnArrive.setVisibility(RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode") ? View.GONE : View.VISIBLE);

        // Button text by status: 0, 2 and 3 read Arrive, 1 reads View, 4 reads Continue; other
        // values keep the previous text.
        if (currentStop.getStatus() == StopDTO.STOPSTATUS_TOBEVISITED || currentStop.getStatus() == StopDTO.STOPSTATUS_NO_INVOICES || currentStop.getStatus() == StopDTO.STOPSTATUS_UNDELIVERABLE) {
            btnArrive.setText(getResources().getString(R.string.arrive));
        }
        if (currentStop.getStatus() == StopDTO.STOPSTATUS_VISITED) {
            btnArrive.setText(getResources().getString(R.string.btnView));
        }
        if (currentStop.getStatus() == StopDTO.STOPSTATUS_IN_PROGRESS) {
            btnArrive.setText(getResources().getString(R.string.btnContinue));
        }


        if (currentStop != null) {
            setCurrentStopData(customerDTO);
        }

        // Cash-on-delivery, signature, proof of visit, opening and break labels are refreshed only
        // when stop data exists for the stop; otherwise they keep their current state.
        if (stopDataDTO != null) {
            setStopDataValues(stopDataDTO, businessHoursDTO);
        }

        showPreviewBanner();
        // Forces onPrepareOptionsMenu to run again, so enabled and disabled items follow the
        // freshly loaded stop.
        invalidateOptionsMenu();
        initLocationPicturesView();
        initBagCotainerTagsViews();
        setDeliveryInstructions();

        // Reset on each refresh; if the switch was on, its listener also pushes false to the
        // shared view model.
        switchShowDetailsYN.setChecked(false);
        LinearLayout layoutShowDetails = findViewById(R.id.layoutShowDetails);

        List<ConsumptionPointDTO> consumptionPointDTOList = DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsPerCustomer(currentStop.getCustomerID());
        // The details switch is only meaningful when the customer has more than one consumption
        // point; a null or single-entry list hides it.
        layoutShowDetails.setVisibility(consumptionPointDTOList != null && consumptionPointDTOList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private void setDeliveryInstructions() {
        // A type 223 transaction for this route and stop means the driver has edited the
        // instructions.
        updateRouteListInstructionTrans = DatabaseHelper.getInstance().getTransactionDBManager()
                .getStopTransactionByType(currentStop.getRoute().getId(), currentStop.getId(), 223);
        if (updateRouteListInstructionTrans != null) {
            txtInstructions.setText(getString(R.string.txtInstructionsUpdated));
        } else {
            txtInstructions.setText(getString(R.string.instructions));
        }

        // The edited text from string5 takes precedence over the stop's own delivery instructions;
        // the field hides only when neither exists.
        if (currentStop.getDeliveryInstructions() == null && updateRouteListInstructionTrans == null) {
            txtDeliveryInstructions.setVisibility(View.GONE);
        } else {
            txtDeliveryInstructions.setVisibility(View.VISIBLE);
            if (updateRouteListInstructionTrans != null) {
                txtDeliveryInstructions.setText(updateRouteListInstructionTrans.getString5());
            } else {
                txtDeliveryInstructions.setText(currentStop.getDeliveryInstructions());
            }
        }
    }

    private void initLocationPicturesView() {
        if (!isDeliveryPointDefined()) {
            // mutate() gives this button its own drawable state, so the alpha of 70 (out of 255)
            // does not dim other views sharing the background. The dim is applied but never
            // removed here.
            btnLocationPictures.getBackground().mutate().setAlpha(70);
        }
    }

    private void initBagCotainerTagsViews() {
        long nrOfItems = DatabaseHelper.getInstance().getTransportItemsDBManager().getCountTransportItems();
        // Each badge is shown only for a count above zero; nothing here hides it again if a count
        // drops to zero while the screen is open.
        if (nrOfItems > 0) {
            flBagContainer.setVisibility(View.VISIBLE);
            txtBagContainer.setText(String.valueOf(nrOfItems));
        }
        long nrOfColi = DatabaseHelper.getInstance().getDeliveryNoteDBManager().getNoOfColli();
        if (nrOfColi > 0) {
            llNoOfColi.setVisibility(View.VISIBLE);
            txtNoOfColi.setText(String.valueOf(nrOfColi));
        }
    }

    private void showPreviewBanner() {
        layoutBanner.setVisibility(RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode") ? View.VISIBLE : View.GONE);
    }

    /**
     * Method that populates UI components of the current stop details.
     *
     * @param customerDTO - current customer information, if is null the ranking is not displayed.
     */
    private void setCurrentStopData(CustomerDTO customerDTO) {
        txtCustomerName.setText(currentStop.getCustomername());
        txtCustomerNr.setText(String.valueOf(currentStop.getCustomerNumber()));
        displayDeliveryPointDescription();

        if (RouteAssistantApp.hasModule("SETTLEMENTACTIVE")) {
            // Two address orders, chosen by module. With SETTLEMENTACTIVE: "Lyon, RH, 69001".
            // Without it: "69001, Lyon, RH". A null state or zip is simply left out together with
            // its comma.
            txtCity.setText(currentStop.getCustomerCity()
                    + (currentStop.getCustomerState() != null ? ", " + currentStop.getCustomerState() : "")
                    + (currentStop.getCustomerZipcode() != null ? ", " + currentStop.getCustomerZipcode() : ""));
        } else {
            txtCity.setText((currentStop.getCustomerZipcode() != null ? currentStop.getCustomerZipcode() + ", " : "")
                    + currentStop.getCustomerCity()
                    + (currentStop.getCustomerState() != null ? ", " + currentStop.getCustomerState() : ""));
        }

        txtStreet.setText(currentStop.getAddress1());

        MobileDeviceDataDTO mobileDeviceDataDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();

        // The server version reported by the device data is reduced to a number that is compared
        // with 90703 below.
        int abssoluteServerVersionNoRelease = Utils.getAbssoluteServerVersionNoReleaseOrPatch(mobileDeviceDataDTO.getAbssoluteVersion());

        // from server version 90703 street 2 is shown only if configured and filled
        if (abssoluteServerVersionNoRelease >= 90703 && (!RouteAssistantApp.getBooleanConfigurationValue("DISPLAYSTREET2") || !Utils.isValueFilledAndDifferentThanDash(currentStop.getAddress2()))) {
            txtStreet2.setVisibility(View.GONE);
        } else {
            txtStreet2.setVisibility(View.VISIBLE);
            txtStreet2.setText(currentStop.getAddress2());
        }

        if (RouteAssistantApp.getBooleanConfigurationValue("DISPLAYSTREET3") && Utils.isValueFilledAndDifferentThanDash(currentStop.getAddress3())) {
            txtStreet3.setVisibility(View.VISIBLE);
            txtStreet3.setText(currentStop.getAddress3());
        } else {
            txtStreet3.setVisibility(View.GONE);
        }

        // The text is set only when instructions exist; an empty value hides the view, and nothing
        // here makes it visible again.
        if (Utils.isEmptyString(currentStop.getDrivingInstructions())) {
            txtDrivingInstruction.setVisibility(View.GONE);
        } else {
            txtDrivingInstruction.setText(currentStop.getDrivingInstructions());
        }

        txtFullPaymentOnDelivery.setVisibility(currentStop.isFullPaymentOnDelivery() ? View.VISIBLE : View.GONE);

        // A null customer leaves the ranking text unchanged.
        if (customerDTO != null) {
            txtRanking.setText(customerDTO.getCustomerRanking());
        }

    }

    private void displayDeliveryPointDescription() {
        // The delivery point count is stored on the in-memory stop before it is read back in the
        // checks below.
        currentStop.setNrOfDeliveryPoints(DatabaseHelper.getInstance().getStopDbMgr().getNumberOfDeliveryPoints(currentStop.getCustomerID()));
        // A count of -1, or a description shorter than two characters, hides the field. Otherwise
        // it shows for more than one delivery point, or for exactly one when raShowDelPointDesc is
        // 1; for example, a count of 1 with the setting at 0 hides it.
        if (currentStop.getNrOfDeliveryPoints() != -1 && !Utils.isEmptyString(currentStop.getDeliveryPointDesc()) && currentStop.getDeliveryPointDesc().length() > 1) {
            //if nr of delivery point is greater than 1 then show whatever is in the field
            if (currentStop.getNrOfDeliveryPoints() > 1 || (currentStop.getNrOfDeliveryPoints() == 1 && raShowDelPointDesc == 1)) {
                txtDeliveryPointDesc.setVisibility(View.VISIBLE);
                txtDeliveryPointDesc.setText(currentStop.getDeliveryPointDesc());
            } else {
                txtDeliveryPointDesc.setVisibility(View.GONE);
            }
        } else {
            txtDeliveryPointDesc.setVisibility(View.GONE);
        }
    }


    /**
     * Method that populates UI components of the current stop details.
     *
     * @param stopDataDTO - fetched StopDataDTO object
     * @param businessHoursDTO - fetched BusinessHoursDTO object
     */
    private void setStopDataValues(StopDataDTO stopDataDTO, BusinessHoursDTO businessHoursDTO) {
        // Cash on delivery is taken from the stop's invoices, not from stopDataDTO.
        txtCashOnDelivery.setVisibility(DatabaseHelper.getInstance().getInvoiceDbMgr().hasCOD(RouteAssistantApp.getCurrentStopID()) ? View.VISIBLE : View.GONE);
        txtSignatureRequired.setVisibility(stopDataDTO.isSignatureRequired() ? View.VISIBLE : View.GONE);
        // Proof of visit counts as required when either the stop or its consumption point has a
        // barcode; see hasPOVBarcodeDefined.
        txtProofOfVistRequired.setVisibility(hasPOVBarcodeDefined() ? View.VISIBLE : View.GONE);
        if (businessHoursDTO != null) {
            txtOpen.setVisibility(View.VISIBLE);
            txtOpen.setText(getResources().getString(R.string.Open) + " " + businessHoursDTO.getStartTime() + " - " + businessHoursDTO.getEndTime());
        } else {
            txtOpen.setVisibility(View.GONE);
        }

        String breakTime = DatabaseHelper.getInstance().getBusinessHourDbManager().getBreakingHours(RouteAssistantApp.getCurrentStopID());
        // An empty string from the manager means no break is defined, and the line is hidden.
        if (!("".equals(breakTime))) {
            txtBreakHours.setVisibility(View.VISIBLE);
            txtBreakHours.setText(getResources().getString(R.string.breakTime) + " " + breakTime);
        } else {
            txtBreakHours.setVisibility(View.GONE);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_stopdetails_menu, menu);
        // The inflated items are enabled, hidden or dimmed afterwards in onPrepareOptionsMenu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Method that is called when an options menu item is selected.
     * <p>
     * If the Contact option is selected a dialog opens to choose a contact person.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_contact:
                ContactDialog contactPersonDialog = new ContactDialog();
                contactPersonDialog.show(getSupportFragmentManager(), "Contact");
                return true;

            case R.id.action_undeliverable:
                UndeliverableStopDialog undeliverableStopDialog = new UndeliverableStopDialog();
                undeliverableStopDialog.show(getSupportFragmentManager(), "Undeliverable");
                return true;
            case R.id.action_map_location:
                // The map opens only after the location permission is granted, in
                // onPermissionGranted, and only while checkLocationPermission is false.
                PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
                return true;
            case R.id.action_offCycleCustomer:
                // Off-cycle loading is blocked during an autosync upload or once the current route
                // has been exported. The app-wide off-cycle flags are set before the screen opens,
                // so it can tell where it came from.
                if (!RouteAssistantApp.isUploadWithAutosyncInProgress() && !DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())) {
                    Intent intent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
                    RouteAssistantApp.setOffCycleMode(true);
                    RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
                    activityLauncher.launch(intent);
                } else {
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));
                }
                return true;
            case R.id.action_update_instruction:
                UpdateRouteListInstructionsDialog updateRouteListInstructionsDialog = new UpdateRouteListInstructionsDialog();
                updateRouteListInstructionsDialog.show(getSupportFragmentManager(), "editInstructionsDialog");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openMapActivity() {
        Intent intent = new Intent(this, MapActivity.class);
        activityLauncher.launch(intent);
    }

    private void openCallIntent() {
        Intent intent = new Intent(Intent.ACTION_CALL);
        // Uses the number stored by onDialWork; this runs only from onPermissionGranted after the
        // phone permission is granted.
        intent.setData(Uri.parse("tel:" + phoneNr));
        activityLauncher.launch(intent);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem undeliverable = menu.findItem(R.id.action_undeliverable);
        // Disabled items are also dimmed to alpha 70; mutate() keeps the change off shared
        // drawable instances.
        if (!isUndeliverableScreenEnabled()) {
            undeliverable.setEnabled(false);
            Drawable menuIcon = undeliverable.getIcon();
            menuIcon.mutate().setAlpha(70);
            undeliverable.setIcon(menuIcon);
        }
        // The access template is applied to the undeliverable item whether or not
        // MOBILEAPPACCESSTEMPLATE is active, unlike the instruction item below.
        MaaTemplateUtils.applyTemplate(undeliverable, "action_undeliverable");


        MenuItem action_contact = menu.findItem(R.id.action_contact);
        if (!isContactPersonScreenEnabled()) {
            action_contact.setEnabled(false);
            Drawable menuIcon = action_contact.getIcon();
            menuIcon.mutate().setAlpha(70);
            action_contact.setIcon(menuIcon);
        }

        MenuItem action_map_location = menu.findItem(R.id.action_map_location);
        // The map item is hidden, not just disabled, unless GOOGLEMAPSNAVIGATION is 1.
        if (!shouldGoogleMapsNavigationBeVisible()) {
            action_map_location.setVisible(false);
        }

        MenuItem action_offCycleCustomer = menu.findItem(R.id.action_offCycleCustomer);
        action_offCycleCustomer.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());

        MenuItem actionUpdateInstruction = menu.findItem(R.id.action_update_instruction);
        // Instruction editing stays enabled only for access mode 0, the same condition the
        // long-press undo uses.
        if (currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS) {
            actionUpdateInstruction.setEnabled(false);
            Drawable menuIcon = actionUpdateInstruction.getIcon();
            menuIcon.mutate().setAlpha(70);
            actionUpdateInstruction.setIcon(menuIcon);
        }

        if (RouteAssistantApp.hasModule("MOBILEAPPACCESSTEMPLATE")) {
            MaaTemplateUtils.applyTemplate(actionUpdateInstruction, "action_update_instruction");
        }

        return true;
    }

    /**
     * Method that checks if Undeliverable screen should be enabled.
     *
     * @return {@code true} - if configuration for undeliverable screen is enabled and if is possible to arrive at stop
     * otherwise, returns {@code false}.
     */
    private boolean isUndeliverableScreenEnabled() {
        // Counts settled invoices for the stop; any settlement blocks marking it undeliverable.
        long paymentsNr = DatabaseHelper.getInstance().getInvoiceDbMgr().countInvoicesSettledByStop(RouteAssistantApp.getCurrentStopID());
        // Besides answering, this call also refreshes the currentStop field from the database.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        // For example, a stop with status 1, access mode 0, no settled invoices and no preview
        // mode is enabled. Status 2 (already undeliverable) or any other access mode disables it.
        boolean isActive = currentStop != null && currentStop.getStatus() != StopDTO.STOPSTATUS_UNDELIVERABLE
                && currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS && paymentsNr < 1
                && !RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode");

        // With UNFCUSTOM active, a stop flagged with block-undeliverable is disabled as well.
        if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
            boolean blockedExists = currentStop != null && currentStop.isBlockUndeliverable();
            return isActive && !blockedExists;
        } else {
            return isActive;
        }
    }

    /**
     * Method that checks if Contact Person should be enabled.
     *
     * @return {@code true} - if current stop has specified values for both contact person phone and mobile numbers;
     * otherwise, returns {@code false}.
     */
    private boolean isContactPersonScreenEnabled() {
        // Also refreshes currentStop; both the phone and the mobile number must be non-null and
        // non-empty for the item to be enabled.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        return currentStop != null && currentStop.getContactPersonPhone() != null && !"".equals(currentStop.getContactPersonPhone())
                && currentStop.getContactPersonMobile() != null && !"".equals(currentStop.getContactPersonMobile());
    }

    @Override
    public void onDialMobile(String phoneNr) {
        // Mobile and work numbers share one path; only the number differs.
        onDialWork(phoneNr);
    }

    @Override
    public void onDialWork(String phoneNr) {
        this.phoneNr = phoneNr;
        // Dialing is deferred: the permission result comes back through onPermissionGranted, which
        // calls openCallIntent.
        PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_PHONE);
    }

    @Override
    public void onSmsWork(String phoneNr) {
        // Work and mobile SMS share one path.
        onSmsMobile(phoneNr);
    }

    @Override
    public void onSmsMobile(String phoneNr) {
        String smsUri = "smsto:" + phoneNr;
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse(smsUri));

        // Without a default SMS app, nothing is launched and a toast explains why.
        if (Utils.isDefaultSmsAppEnabled(this)) {
            activityLauncher.launch(smsIntent);
        } else {
            CustomToast.showLong(getApplicationContext(), getString(R.string.msgDefaultSmsAppNotFound));
        }
    }

    private void createArriveAtStopTransaction() {
        // mode 2: capture the GPS location when arriving at the stop
        if (RouteAssistantApp.getIntegerConfigurationValue("CAPTUREGPSLOCATION") == 2) {
            // The flag makes the location permission result start GPS capture and the arrival
            // instead of opening the map.
            checkLocationPermission = true;
            PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_LOCATION);
        } else {
            // Any other configuration value arrives without coordinates; string1 and string2 then
            // stay unset on the transaction.
            createTransactionAndStartActivity(null);
        }
    }

    /**
     * Method that creates Arrive at Stop Transaction and starts the Stop Actions Activity
     *
     * @param location - location captured
     */
    private void createTransactionAndStartActivity(Location location) {
        LocalTime currentTime = LocalTime.now();

        // A pending undeliverable cancellation saves the arrival inside its own database transaction.
        boolean cancelling = cancelUndeliverablePending;
        cancelUndeliverablePending = false;
        if (cancelling && !cancelUndeliverableInTransaction(location)) {
            return;
        }

        // Confirms the arrival with the customer name and the local arrival time as hours and
        // minutes.
        CustomToast.showLong(this,
                getResources().getString(R.string.arrivedAt)
                        + " " + currentStop.getCustomername() + "\n\r\n\r"
                        + ABSDateUtils.formatTimeHoursMinutes(currentTime));

        // Order matters: the arrival transaction and the status change to 4 are saved before the
        // stop actions screen opens, so that screen finds the stop in progress.
        if (!cancelling) {
            saveArriveAtStopTransaction(location);
            updateStopStatusInProgress();
        }

        Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
        if (openedFromGlad) {
            intent.putExtra("OPENED_FROM_GLAD", true);
            stopActionsActivityLauncherForGlad.launch(intent);
        } else {
            activityLauncher.launch(intent);
        }
    }

    /**
     * Method that creates an Arrive At Stop Transaction for the current stop.
     *
     * @param newCapturedLocation captured GPS Location for current stop.
     */
    public final void saveArriveAtStopTransaction(Location newCapturedLocation) {
        // A null stop writes nothing.
        if (currentStop != null) {
            LocalDateTime localDateTime = ABSDateUtils.getLocalDateTime();
            TransactionDTO arriveAtStopTransactionDTO = new TransactionDTO();
            arriveAtStopTransactionDTO.setStopDto(currentStop);
            // Transactions store the stop's and route's original IDs, while setStopDto and
            // setRouteDto link the local records.
            arriveAtStopTransactionDTO.setStopID(currentStop.getOriginalID());
            RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
            arriveAtStopTransactionDTO.setRouteDto(routeDTO);
            arriveAtStopTransactionDTO.setRouteID(routeDTO.getOriginalRouteID());

            // Type 200 marks an arrival, created with status 0. longDate1 keeps the arrival time,
            // and long1 the travel minutes the manager computes from this route and that time.
            arriveAtStopTransactionDTO.setType(200);
            arriveAtStopTransactionDTO.setStatus(0);
            arriveAtStopTransactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            arriveAtStopTransactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            arriveAtStopTransactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            arriveAtStopTransactionDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(localDateTime));

            long travelMinutes = DatabaseHelper.getInstance().getTransactionDBManager().getTravelMinutes(routeDTO.getId(), localDateTime);
            arriveAtStopTransactionDTO.setLong1(travelMinutes);

            // Coordinates are stored as decimal strings: latitude in string1, longitude in
            // string2.
            if (newCapturedLocation != null) {
                arriveAtStopTransactionDTO.setString1(String.valueOf(newCapturedLocation.getLatitude()));
                arriveAtStopTransactionDTO.setString2(String.valueOf(newCapturedLocation.getLongitude()));
            }

            DatabaseHelper.getInstance().getTransactionDBManager().create(arriveAtStopTransactionDTO);
        }
    }

    /**
     * Method that updates Stop Status to 'in progress'.
     */
    private void updateStopStatusInProgress() {
        if (currentStop == null) {
            return;
        }
        // Status 4 is the in-progress state the Arrive button later reads to show Continue and
        // reopen the stop actions screen.
        currentStop.setStatus(StopDTO.STOPSTATUS_IN_PROGRESS);
        DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
    }

    /**
     * In case of MAT Transport shows the message about the mats to be removed, if not, returns to the Stops activity.
     */
    @Override
    public void onOKUndeliverableStop() {

        // The undeliverable dialog has already done its work; this only decides what the driver
        // sees next.
        if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
            showRemoveMatsMessage();
        } else {
            returnToStopsActivity();
        }
    }

    private void showRemoveMatsMessage() {
        List<MatCarryUnitContentDTO> matCarryUnitContentDTOList = DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getMatsToBeDelivered(currentStop.getId());
        // Every mat still planned for this stop gets status 1 in one batch update, and the dialog
        // reports how many; with no mats the driver returns directly.
        if (!matCarryUnitContentDTOList.isEmpty()) {
            for (MatCarryUnitContentDTO matCarryUnitContentDTO : matCarryUnitContentDTOList) {
                matCarryUnitContentDTO.setStatus(1);
            }
            DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().updateListOfRecordsInBatch(matCarryUnitContentDTOList);

            // returnToStopsActivity runs as the dialog's callback, so navigation waits until the
            // driver acknowledges the message.
            SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog(this::returnToStopsActivity);
            Bundle args = new Bundle();

            args.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
            args.putString("PARAM_MESSAGE", getString(R.string.msgUndeliverableExistingMats, matCarryUnitContentDTOList.size()));
            simpleMessageDialog.setArguments(args);

            simpleMessageDialog.show(getSupportFragmentManager(), "");
        } else {
            returnToStopsActivity();
        }
    }

    private void returnToStopsActivity() {
        if (openedFromGlad) {
            returnToGlad();
        } else {
            Intent stopActivity = new Intent(getApplicationContext(), StopsActivity.class);
            // CLEAR_TOP brings an existing stops screen to the front and removes the screens above
            // it, and finish() closes this one as well.
            startActivity(stopActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    private void returnToGlad() {
        // The undeliverable transaction (type 202), if any, supplies the reason description sent
        // back; otherwise an empty reason is sent.
        TransactionDTO undeliverableStopTran = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(RouteAssistantApp.getCurrentRouteID(), RouteAssistantApp.getCurrentStopID(), 202);
        Intent result = new Intent();
        result.putExtra("GLAD_RASA_ACTION", GladActionValue.DELIVER_STOP.toString());
        // The response carries the stop's original ID and its Glad status, serialised as JSON in
        // GLAD_RASA_DATA with a RESULT_OK code.
        DeliveryResponse deliveryResponse = new DeliveryResponse(currentStop.getOriginalID(), currentStop.getStopStatusForGlad(),
                (undeliverableStopTran != null && undeliverableStopTran.getReasonCodeDTO() != null) ? undeliverableStopTran.getReasonCodeDTO().getDescription() : "");
        result.putExtra("GLAD_RASA_DATA", new Gson().toJson(deliveryResponse));
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Cancels the undeliverable state of the current stop: the Undeliverable Stop Transaction is deleted,
     * a normal Arrive Transaction is registered and the linked service transactions become available for upload.
     */
    public void cancelUndeliverable() {
        // The arrival, with its location when configured, is saved by cancelUndeliverableInTransaction.
        cancelUndeliverablePending = true;
        createArriveAtStopTransaction();
    }

    private boolean cancelUndeliverableInTransaction(Location location) {
        try {
            // Runs all steps in one ORMLite database transaction: if any step throws, the changes
            // made so far are rolled back, and the exception is logged and reported below.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {

                        //1.Delete the Undeliverable Stop record.
                        DatabaseHelper.getInstance().getTransactionDBManager().deleteStopTransactionByType(currentStop.getId(),
                                202);

                        //2.Process a new Arrive At Stop Transaction
                        saveArriveAtStopTransaction(location);
                        updateStopStatusInProgress();

                        //3.Decrement the undeliverableStops field on RouteDTO.
                        RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                        // Keeps the route's undeliverable counter in step with the deleted type
                        // 202 record; for example, 3 becomes 2.
                        routeDTO.setUndeliverableStops(routeDTO.getUndeliverableStops() - 1);
                        DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);

                        //4. If there are service transactions linked to the stop, make them available for upload
                        DatabaseHelper.getInstance().getTransactionDBManager().updateStatusForServiceTransactionsLinkedToStop(currentStop.getId(), -1, 0);

                        // Set previousStopID to the current stop ID.
                        RouteAssistantApp.setPreviousStopID(currentStop.getId());

                        return null;
                    }
            );
        } catch (Exception e) {
            RaLog.e(TransactionDBManager.class.getName(), "exception during create Settlement Transaction", e);
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            CustomToast.showLong(getApplicationContext(), R.string.msgArriveAtUndeliveredStop);
            return false;
        }
        return true;
    }

    /**
     * Method that displays a dialog to the user to make sure a transaction needs to be canceled.
     */
    public void askForCancelUndeliverable() {
        android.app.AlertDialog.Builder msgAlert = new android.app.AlertDialog.Builder(this);
        msgAlert.setTitle(currentStop.getCustomername());
        msgAlert.setMessage(getResources().getString(R.string.msgCancelUndeliverableTransaction));
        // Confirming runs the full cancellation; the negative button only closes the dialog and
        // changes nothing.
        msgAlert.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
            dialog.dismiss();
            cancelUndeliverable();
        });

        msgAlert.setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> dialog.cancel());
        msgAlert.show();
    }

    /**
     * Method that checks if current stop has POV Barcode value.
     *
     * @return {@code true} - if POV barcode from stop table or consumption point is filled.
     * otherwise, {@code false}.
     */
    private boolean hasPOVBarcodeDefined() {
        String povBarcode = DatabaseHelper.getInstance().getConsumptionPointDBManager().getPOVBarcode(currentStop.getId());
        // Either source is enough: a non-empty barcode on the stop or a non-empty one from the
        // consumption point.
        return (currentStop.getPovBarCode() != null && !"".equals(currentStop.getPovBarCode())) || (povBarcode != null && !"".equals(povBarcode));
    }

    private boolean shouldGoogleMapsNavigationBeVisible() {
        ConfigurationDTO configurationDTO = RouteAssistantApp.getConfigurationObject("GOOGLEMAPSNAVIGATION");
        // The property value goes through Integer.parseInt, so it must hold a number; only 1 makes
        // the map item visible.
        return (configurationDTO != null) && (Integer.parseInt(configurationDTO.getPropertyValue()) == 1);
    }

    @Override
    public void onPermissionGranted(PermissionsUtil permission) {
        if (permission == PermissionsUtil.REQUEST_LOCATION) {
            // The same location permission serves two purposes; checkLocationPermission decides
            // between capturing the arrival position and opening the map.
            if (checkLocationPermission) {
                checkLocationPermission = false;
                // LocationCapture calls createTransactionAndStartActivity back with the captured
                // location once it has one.
                new LocationCapture(this, this::createTransactionAndStartActivity);
            } else {
                openMapActivity();
            }
        } else if (permission == PermissionsUtil.REQUEST_PHONE) {
            openCallIntent();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both permission types are passed the same result; PermissionsUtil decides which one, if
        // any, matches the request code and calls onPermissionGranted.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_LOCATION);
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_PHONE);
    }

    /**
     * Method that checks if is an delivery point defined for the current stop.
     *
     * @return {@code true} - if there are associated locations to the stop with start delivery or delivery point
     * otherwise {@code false}.
     */
    private boolean isDeliveryPointDefined() {
        // True when locations with a start-delivery or delivery point exist for the current stop;
        // this gates the location pictures screen.
        return DatabaseHelper.getInstance().getDeliveryPointDBManager().existDeliveryPointDefined(RouteAssistantApp.getCurrentStopID());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Extras are read before the super call. The Glad flag is only stored here, because
        // refreshData, run on the following onResume, acts on it.
        returnToGlad = intent.getBooleanExtra("OPENED_FROM_GLAD", false);
        boolean returnToStopsActivity = intent.getBooleanExtra(StopDetailsActivity.RETURN_TO_STOPS_ACTIVITY, false);
        boolean refreshData = intent.getBooleanExtra(StopDetailsActivity.REFRESH_DATA, false);
        super.onNewIntent(intent);
        // Both flags may be set; the return to the stops list runs before the refresh.
        if (returnToStopsActivity) {
            returnToStopsActivity();
        }
        if (refreshData) {
            refreshData();
        }
    }

    @Override
    public void actionYes() {
        // Deleting the edited-instructions transaction restores the stop's own delivery
        // instructions on the reload below.
        DatabaseHelper.getInstance().getTransactionDBManager().delete(updateRouteListInstructionTrans);
        updateRouteListInstructionTrans = null;
        setDeliveryInstructions();
    }

    /**
     * Declining the undo leaves the edited instructions in place.
     */
    @Override
    public void actionNo() {

    }

    @Override
    public void onRouteListInstructionTransactionUpdate() {
        // Called by the instructions dialog after it saves; the reload reads the new type 223
        // transaction and shows its text.
        setDeliveryInstructions();
    }
}

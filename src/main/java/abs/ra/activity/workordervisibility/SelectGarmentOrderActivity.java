/*
 * Lists a customer's work orders, lets the user switch between two sets with a toggle, and opens
 * the detail screen for a tapped order. Customer, route and wearer are loaded from the IDs held in
 * RouteAssistantApp, and the header is filled once in initViewAndData. refreshData rebuilds the
 * list on every resume and on every toggle change. The toggle state and the
 * isCalledFromViewWearerActivity extra decide which status and which wearer the database query
 * uses. A tap stores the row's wearer ID and index in RouteAssistantApp before starting
 * ViewGarmentOrderActivity with the order's ID.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WorkOrderDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.List;

public class SelectGarmentOrderActivity extends AppCompatActivity {

    private static final String TAG = SelectGarmentOrderActivity.class.getName();

    private ListView listViewWorkOrders;
    /**
     * Replaced on each populateListView call, and the new adapter is given this same list.
     */
    List<WorkOrderDTO> workOrdersList;
    private SelectGarmentOrderAdapter selectGarmentOrderAdapter;
    private MaterialButtonToggleGroup toggleButtonGroup;
    private MaterialButton btnWoOpened;

    /**
     * True while btnWoOpened is the checked button, and passed as the status argument to
     * getWorkOrders. It starts true because initViewAndData checks btnWoOpened.
     */
    boolean isWorkOrederOpenedOrInProgress;
    /**
     * Stays false unless the starting intent carries this extra; when true, the list is limited to
     * currentWearer.
     */
    boolean isCalledFromViewWearerActivity;

    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private WearerDTO currentWearer;

    protected Activity currentAct;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only logged, so the activity stays open with whatever was
        // set up before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_select_garment_order);
            initViewAndData();
            initWorkOrdersListView();
            initButtonListeners();

            // The flag is read after initWorkOrdersListView has already filled the list once with
            // the default false. The refreshData call in onResume, which follows onCreate,
            // repopulates the list with the flag applied.
            if (getIntent().hasExtra("isCalledFromViewWearerActivity"))
                isCalledFromViewWearerActivity = (boolean) getIntent().getSerializableExtra("isCalledFromViewWearerActivity");

        } catch (Exception ex) {
            RaLog.e(TAG, "Failed to start SelectGarmentOrderActivity", ex);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        currentAct = this;
        // Reloading here makes orders changed on other screens show up when the user comes back.
        refreshData();
    }

    private void initViewAndData() {

        TextView txtCustomerNameHeaderWO = findViewById(R.id.txtCustomerNameHeaderWO);
        TextView txtAccountNoHeaderWO = findViewById(R.id.txtAccountNoHeaderWO);
        toggleButtonGroup = findViewById(R.id.toggleButtonWO);
        btnWoOpened = findViewById(R.id.btnWoOpened);
        // With single selection and selection required, exactly one button stays checked, so the
        // user can switch sets but cannot clear the choice.
        toggleButtonGroup.setSingleSelection(true);
        toggleButtonGroup.setSelectionRequired(true);

        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());

        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        // If no customer record is found, this dereference throws and the catch in onCreate logs
        // it.
        txtCustomerNameHeaderWO.setText(currentCustomer.getCustomerName());
        txtAccountNoHeaderWO.setText(String.valueOf(currentCustomer.getCustomerNumber()));

        // The button is checked before initButtonListeners attaches its listener, so this triggers
        // no refresh; the flag is set by hand to match.
        btnWoOpened.setChecked(true);
        isWorkOrederOpenedOrInProgress = true;

        setSupportActionBar(findViewById(R.id.toolbar));

    }

    private void initWorkOrdersListView() {
        // This must run first because populateListView is what assigns listViewWorkOrders; without
        // it the next line would use a null field.
        refreshData();
        listViewWorkOrders.setOnItemClickListener((AdapterView.OnItemClickListener) (parent, view, position, id) -> {
            // getItemId returns the row's wearer ID, not the work order ID, so this makes the
            // tapped order's wearer current for ViewGarmentOrderActivity's header.
            RouteAssistantApp.setCurrentWearerID(selectGarmentOrderAdapter.getItemId(position));
            Intent intent = new Intent(getApplicationContext(), ViewGarmentOrderActivity.class);
            RouteAssistantApp.setSelectedWearerIndex(position);
            // The work order's own ID travels in this extra, which ViewGarmentOrderActivity reads
            // in onCreate.
            intent.putExtra("workOrderID", selectGarmentOrderAdapter.getItem(position).getId());
            startActivity(intent);
        });
    }

    private void initButtonListeners() {
        toggleButtonGroup.addOnButtonCheckedListener((MaterialButtonToggleGroup.OnButtonCheckedListener) (group, checkedId, isChecked) -> {
            if (isChecked) {
                // Only the event for the newly checked button is handled; the uncheck event for
                // the previous button is skipped, so each switch refreshes once. Any button other
                // than btnWoOpened sets the flag false.
                isWorkOrederOpenedOrInProgress = checkedId == R.id.btnWoOpened;
                refreshData();
            }
        });
    }

    /**
     * Customer and route are reloaded only when missing, and currentWearer is never reloaded here;
     * the list is then rebuilt.
     */
    public void refreshData() {
        if (currentCustomer == null)
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        if (currentRoute == null)
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        populateListView();
    }

    private void populateListView() {

        // When opened from the wearer screen, the query is limited to currentWearer's ID.
        // Otherwise the same query runs with -1 in the wearer argument.
        if (isCalledFromViewWearerActivity)
            workOrdersList = DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrders(currentCustomer.getId(), currentWearer.getWearerID(), isWorkOrederOpenedOrInProgress);
        else
            workOrdersList = DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrders(currentCustomer.getId(), -1, isWorkOrederOpenedOrInProgress);

        // A new adapter is built on every refresh, so any filter applied to the previous adapter
        // is dropped.
        selectGarmentOrderAdapter = new SelectGarmentOrderAdapter(this, workOrdersList);
        listViewWorkOrders = findViewById(R.id.listWorkOrders);
        listViewWorkOrders.setAdapter(selectGarmentOrderAdapter);

    }

}

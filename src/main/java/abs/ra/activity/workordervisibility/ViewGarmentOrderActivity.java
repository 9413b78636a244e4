/*
 * Shows one work order: a header with customer, wearer, order number, status and reason, above a
 * list of its lines. The order ID comes in the "workOrderID" intent extra set by
 * SelectGarmentOrderActivity, and the customer, route and wearer come from the IDs held in
 * RouteAssistantApp. initViewAndData fills the header once in onCreate. The refreshData call in
 * onResume rebuilds the lines list each time the screen is shown.
 */
package abs.ra.activity.workordervisibility;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WorkOrderLineDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class ViewGarmentOrderActivity extends AppCompatActivity {

    private static final String TAG = ViewGarmentOrderActivity.class.getName();
    /**
     * Stays 0 when the intent has no "workOrderID" extra; every work order query on this screen
     * uses it.
     */
    private long workOrderID;

    private RouteDTO currentRoute;
    private CustomerDTO currentCustomer;

    protected Activity currentAct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Failures during setup are only logged, so the screen stays open with whatever was filled
        // before the error.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_view_garment_order);

            // This is read before initViewAndData because the header's number, status and reason
            // lookups all depend on it.
            if (getIntent().hasExtra("workOrderID"))
                workOrderID = (long) getIntent().getSerializableExtra("workOrderID");

            initViewAndData();

        } catch (Exception ex) {
            RaLog.e(TAG, "Failed to start ViewGarmentOrderActivity", ex);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        currentAct = this;
        refreshData();
    }

    private void initViewAndData() {

        TextView txtCustomerNameHeader = findViewById(R.id.txtCustomerNameHeader);
        TextView txtAccountNoHeader = findViewById(R.id.txtAccountNoHeader);
        TextView txtGarmentOrderNumber = findViewById(R.id.txtGarmentOrderNumber);
        TextView txtWearerNumberAndName = findViewById(R.id.txtWearerNumberAndName);
        TextView txtStatus = findViewById(R.id.txtStatus);
        TextView txtReason = findViewById(R.id.txtReason);

        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        // This is the wearer that SelectGarmentOrderActivity made current from the tapped row.
        WearerDTO wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());

        txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
        txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));

        // A missing wearer leaves this field with its layout text instead of failing.
        if (wearer != null) txtWearerNumberAndName.setText(wearer.getWearerNumber() + " " + wearer.getFullName());

        // Number, status and reason come from three separate lookups keyed by the same
        // workOrderID.
        txtGarmentOrderNumber.setText(DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrderNumber(workOrderID));
        txtStatus.setText(DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrderStatus(workOrderID));
        txtReason.setText(DatabaseHelper.getInstance().getWorkOrderDBManager().getWorkOrderReason(workOrderID));

        setSupportActionBar(findViewById(R.id.toolbar));

    }

    /**
     * Customer and route are reloaded only when missing, and the header is not redrawn; only the
     * order lines are rebuilt.
     */
    public void refreshData() {
        if (currentCustomer == null)
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        if (currentRoute == null)
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        populateListView();
    }

    private void populateListView() {
        // A fresh adapter is built on every call, so the lines list reflects the database as of
        // each resume.
        List<WorkOrderLineDTO> workOrdersLineList = DatabaseHelper.getInstance().getWorkOrderLineDBManager().getWorkOrderLines(workOrderID);
        ViewGarmentOrderAdapter viewGarmentOrderAdapter = new ViewGarmentOrderAdapter(this, workOrdersLineList);
        ListView listViewWorkOrdersLine = findViewById(R.id.listOrderedItems);
        listViewWorkOrdersLine.setAdapter(viewGarmentOrderAdapter);
    }
}

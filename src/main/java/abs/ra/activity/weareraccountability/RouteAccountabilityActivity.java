/*
 * Shows the current route's driving date and description and lists the customers on that route
 * with their accountability quantities. The route is looked up by the app-wide current route ID in
 * onResume, so the header and list reload whenever the screen comes back. No click listener is
 * set, so the rows are display only.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class RouteAccountabilityActivity extends AppCompatActivity {

    private ListView listCustomers;

    private TextView txtDrivingDate;

    private TextView txtRouteDesc;

    private RouteDTO currentRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_accountability);

        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshData();
    }

    private void initComponents() {
        txtDrivingDate = findViewById(R.id.txtDrivingDate);
        txtRouteDesc = findViewById(R.id.txtRouteDesc);
        listCustomers = findViewById(R.id.listCustomers);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    private void refreshData() {
        // Must run before populateListView, which passes this route to the customer query.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        // The driving date is stored as a long and converted to a date before being turned into
        // text.
        txtDrivingDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(currentRoute.getDrivingDate())));
        txtRouteDesc.setText(currentRoute.getRouteDescription());

        populateListView();
    }

    private void populateListView() {
        List<WearerAccountabilityInfo> customers = DatabaseHelper.getInstance().getWearerAccountabilityDBManager().getRouteAccCustomers(currentRoute);
        // A fresh adapter on each refresh keeps the list in step with the latest query.
        RouteAccountabilityAdapter listAdapter = new RouteAccountabilityAdapter(getApplicationContext(), this, customers);
        listCustomers.setAdapter(listAdapter);
    }
}

/*
 * Shows the current customer, the wearer's department number and the wearer's number and name,
 * then lists products with their accountability quantities. Customer and wearer are looked up by
 * the app-wide current customer and wearer IDs, which the customer accountability screen sets
 * before opening this one. Everything reloads in onResume.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class WearerAccountabilityActivity extends AppCompatActivity {
    private ListView listProducts;
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtDepartmentNumber;
    private TextView txtWearerNrAndName;
    long wearerInventoryID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wearer_accountability);

        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshData();
    }

    private void initComponents() {
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtAccountNumber = findViewById(R.id.txtAccountNumber);
        txtDepartmentNumber = findViewById(R.id.txtDepartmentNumber);
        txtWearerNrAndName = findViewById(R.id.txtWearerNrAndName);
        listProducts = findViewById(R.id.listProducts);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    private void refreshData() {
        // Both IDs are read from app state on every resume, and the header texts need both
        // records.
        CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        WearerDTO currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());

        txtCustomerName.setText(currentCustomer.getCustomerName());
        txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
        // Called with no arguments, so the text shown is whatever the department manager returns.
        txtDepartmentNumber.setText(DatabaseHelper.getInstance().getDepartmentDBMgr().getDepartmentNumberForWearer());
        // The number and name are joined by a single space, as in the customer accountability
        // rows.
        txtWearerNrAndName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());

        populateListView();
    }

    private void populateListView() {
        // The query takes no arguments here, so the rows are whatever the manager returns.
        List<WearerAccountabilityInfo> products = DatabaseHelper.getInstance().getWearerAccountabilityDBManager().getWearerAccProducts();
        WearerAccountabilityAdapter listAdapter = new WearerAccountabilityAdapter(getApplicationContext(), this, products);
        listProducts.setAdapter(listAdapter);
    }
}

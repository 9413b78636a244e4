/*
 * Shows one customer's wearers with their in and out quantities, filtered by the department chosen
 * in a spinner, and opens a wearer's detail screen when a row is tapped. The customer is looked up
 * by the app-wide current customer ID. onResume reloads the customer, its departments and the list
 * each time the screen comes back. Tapping a row stores that row's wearer ID as the app-wide
 * current wearer before WearerAccountabilityActivity starts, and that screen reads both IDs.
 */
package abs.ra.activity.weareraccountability;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.WearerAccountabilityInfo;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class CustomerAccountabilityActivity extends AppCompatActivity {
    private ListView listCustomerAccountabilityWearers;

    private TextView txtCustomerName;

    private TextView txtAccountNumber;

    private Spinner cmbDepartment;

    /**
     * Loaded in refreshData and read by fillSpinnerDepartment and refreshListView, so it must be
     * set before either of them runs.
     */
    private CustomerDTO currentCustomer;

    /**
     * Replaced on every list rebuild; the row click listener asks it for the wearer ID at the
     * tapped position.
     */
    private CustomerAccountabilityAdapter listAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_accountability);
        initComponents();
        initListeners();
    }

    @Override
    protected void onResume() {
        // Loading here rather than in onCreate lets the header, departments and list pick up
        // database changes made while another screen was in front.
        super.onResume();
        refreshData();
    }

    private void initComponents() {
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        cmbDepartment = findViewById(R.id.cmbCustomerAccountabilityDepartment);
        listCustomerAccountabilityWearers = findViewById(R.id.listCustomerAccountabilityWearers);
        setSupportActionBar(findViewById(R.id.toolbar));
    }

    private void initListeners(){
        cmbDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Every new department selection rebuilds the list for that department.
                refreshListView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        listCustomerAccountabilityWearers.setOnItemClickListener((l, v, position, id) -> {
            Intent intent = new Intent(getApplicationContext(), WearerAccountabilityActivity.class);
            // Must be set before the started activity resumes, because it reads the current wearer
            // ID then; a position past the adapter's end gives 0.
            RouteAssistantApp.setCurrentWearerID(listAdapter.getWearerId(position));
            startActivity(intent);
        });
    }

    /**
     * Queries the current customer's departments, selects the first one and rebuilds the list at
     * once, without waiting only for the selection listener. With no departments the spinner is
     * empty, and refreshListView then clears the list.
     */
    public void fillSpinnerDepartment() {
        List<DepartmentDTO> departments = DatabaseHelper.getInstance().getDepartmentDBMgr()
                .getAllDepartmentsPerCustomer(currentCustomer.getId());
        ArrayAdapter<DepartmentDTO> spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, departments);
        cmbDepartment.setAdapter(spinnerAdapter);
        cmbDepartment.setSelection(0);
        refreshListView();
    }

    public void refreshData() {

        // Runs first because fillSpinnerDepartment needs this customer's ID.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        txtCustomerName.setText(currentCustomer.getCustomerName());
        txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
        fillSpinnerDepartment();
    }

    public void refreshListView(){
        DepartmentDTO department = (DepartmentDTO) cmbDepartment.getSelectedItem();
        // The selected item is null when the spinner has no entries, and the list is emptied
        // instead of being queried without a department.
        if (department == null) {
            listCustomerAccountabilityWearers.setAdapter(null);
            return;
        }
        List<WearerAccountabilityInfo> customers = DatabaseHelper.getInstance().getWearerAccountabilityDBManager()
                .getWearerAccountabilitiesForCustomerIdAndDepartmentId(currentCustomer.getId(),
                        department.getId());
        // A new adapter is built on each call, so the rows match the latest query for this
        // customer and department.
        listAdapter = new CustomerAccountabilityAdapter(getApplicationContext(), this, customers);
        listCustomerAccountabilityWearers.setAdapter(listAdapter);
    }
}

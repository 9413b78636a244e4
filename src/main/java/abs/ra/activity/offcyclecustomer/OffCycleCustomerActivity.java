/*
 * Lists every customer by name so one can be picked for off-cycle work, with a search action that
 * filters the list as text is typed. Tapping a row stores the customer's ID in RouteAssistantApp
 * and opens OffCycleCustomerActionActivity, which reads that ID in its onResume. The list and
 * adapter are rebuilt on every resume, and destroying this screen turns off-cycle mode off.
 */
package abs.ra.activity.offcyclecustomer;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class OffCycleCustomerActivity extends AppCompatActivity {

    private static final String TAG = OffCycleCustomerActivity.class.getName();

    protected Activity currentAct;
    private ListView listCustomers;
    private OffCycleCustomerAdapter offCycleCustomerAdapter;
    private AppCompatAutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            // Any exception during setup is logged and swallowed, leaving the screen open without
            // a guaranteed list or listener.
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_off_cycle_customer);

            initComponents();
            initListeners();
        } catch (Exception e) {
            RaLog.e(TAG, "Failed to start OffCycleCustomerActivity", e);
        }
    }

    protected void onResume() {
        super.onResume();

        // Set to this activity on each resume.
        currentAct = this;

        // A new adapter replaces the old one, so any search text still shown is applied to it again.
        refreshData();
        if (editSearch != null && editSearch.getText().length() > 0) {
            offCycleCustomerAdapter.getFilter().filter(editSearch.getText());
        }

    }

    private void initComponents() {
        listCustomers = (ListView) findViewById(R.id.listCustomers);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initListeners() {
        listCustomers.setOnItemClickListener((adapterView, view, index, arg3) -> {
            Intent customerDetailsIntent = new Intent(OffCycleCustomerActivity.this, OffCycleCustomerActionActivity.class);
            // The customer is read from the adapter at the tapped position, and its ID is set
            // before startActivity so the action screen can load it.
            RouteAssistantApp.setCurrentCustomerID(offCycleCustomerAdapter.getItem(index).getId());
            startActivity(customerDetailsIntent);
        });
    }

    private void refreshData() {
        // Getting all the customers
        populateListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_off_cycle_customer_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // On collapse the search text is cleared, the adapter's filter is given null, and
                // the soft keyboard is hidden.
                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);

                editSearch.setText("");

                if (offCycleCustomerAdapter != null) {
                    offCycleCustomerAdapter.getFilter().filter(null);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                // Every text change passes the full current text to the adapter's filter; the null
                // check covers the case where no adapter exists yet.
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        if (offCycleCustomerAdapter != null)
                            offCycleCustomerAdapter.getFilter().filter(s);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);

                editSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The search box is focused first so the forced soft keyboard types into it.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    private void populateListView() {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        // Loads the whole customer table sorted by name; the search only narrows this list within
        // the adapter.
        List<CustomerDTO> customerData = helper.getCustomerDBManager().getAllCustomersOrderedByName();

        offCycleCustomerAdapter = new OffCycleCustomerAdapter(this, customerData);
        listCustomers.setAdapter(offCycleCustomerAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Off-cycle mode is switched off after the base class finishes its own destroy handling.
        RouteAssistantApp.setOffCycleMode(false);
    }
}

/*
 * Lists the current customer's contracts as product lists, behind a leading see-all entry with id
 * -999, and rebuilds them from the database on every onResume. Tapping a row stores that row's id
 * as the current contract in RouteAssistantApp and opens NewProductsActivity. For the see-all row
 * it also passes a comma-separated list of the real contract ids. When the customer has exactly
 * one contract, refreshData skips the choice and leaves through returnToPreviousActivity. Back
 * press reports RESULT_OK when the screen was opened from a one-off order.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DividerItemDecoration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectProductListActivity extends AppCompatActivity {

    private final static String TAG = SelectProductListActivity.class.getName();

    protected Activity currentAct;
    private RecyclerView listViewProductLists;
    private ProductListsAdapter productListAdapter;
    private List<RSContractDTO> productLists;
    /**
     * Set from the intent extra and false when the extra is absent; only the back handler reads
     * it.
     */
    private boolean calledFromOneOffOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and not rethrown, so the activity stays open.
        try {
            super.onCreate(savedInstanceState);
            this.registerOnBackPressed();
            setContentView(R.layout.activity_select_product_list);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getIntent().hasExtra("calledFromOneOffOrder")) {
                calledFromOneOffOrder = getIntent().getBooleanExtra("calledFromOneOffOrder", false);
            }

            initViewsAndData();
            initListeners();
        } catch (Exception ex) {
            RaLog.e(TAG, "Failed to start SelectProductListActivity", ex);
        }
    }

    private void registerOnBackPressed() {
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (calledFromOneOffOrder) {
                    setResult(RESULT_OK);
                }
                // The callback disables itself before redispatching, so the dispatcher falls
                // through to default back handling and finishes the activity instead of calling
                // this callback again.
                this.setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    private void initViewsAndData() {
        listViewProductLists = (RecyclerView) findViewById(R.id.listProductLists);
        listViewProductLists.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        listViewProductLists.setLayoutManager(llm);
        listViewProductLists.setItemAnimator(new DefaultItemAnimator());
        listViewProductLists.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    private void initListeners() {
        listViewProductLists.addOnItemTouchListener(new RecyclerItemClickListener(SelectProductListActivity.this, listViewProductLists, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, int position) {
                // The item id is the contract id, -999 for the see-all row and 0 for a null entry.
                RouteAssistantApp.setCurrentContract(productListAdapter.getItemId(position));
                Intent intent = new Intent(getApplicationContext(), NewProductsActivity.class);
                // The see-all row needs every real contract id because it has no single contract
                // of its own.
                if (productListAdapter.getItemId(position) == -999) {
                    intent.putExtra("contractIds", getContractIds());
                }
                startActivity(intent);
            }

            @Override
            public void onItemLongPress(View v, int position) {
                // nothing to do here
            }
        }));
    }

    @Override
    protected void onResume() {
        super.onResume();

        currentAct = this;
        refreshData();
    }

    private void populateProductsRecyclerview() {
        // A new adapter replaces the previous one on each refresh, so it always wraps the current
        // list.
        productListAdapter = new ProductListsAdapter(productLists);
        listViewProductLists.setAdapter(productListAdapter);
    }

    private void refreshData() {
        // Read Product Lists assigned to this Customer
        CustomerDTO currentCustomerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        // Rebuilt from scratch on each resume; index 0 is always the see-all dummy.
        productLists = new ArrayList<RSContractDTO>();
        productLists.add(getDummySeeAllProducts());
        productLists.addAll(DatabaseHelper.getInstance().getContractDBManager().getAllContractForCustomerID(currentCustomerDTO.getId(), currentCustomerDTO.isAllowNonContractProducts()));

        // Size 2 means the dummy plus exactly one contract, so there is nothing to choose.
        if (productLists.size() == 2) {
            returnToPreviousActivity();
        }

        populateProductsRecyclerview();

        runOnUiThread(() -> productListAdapter.notifyDataSetChanged());
    }

    public RSContractDTO getDummySeeAllProducts() {
        RSContractDTO dummyContract = new RSContractDTO();
        dummyContract.setId(-999);
        dummyContract.setDescription(getResources().getString(R.string.txtSeeAll));
        return dummyContract;
    }

    /**
     * Example: ids [-999, 12, 30] give "12,30"; a list holding only the dummy gives "".
     */
    public String getContractIds() {
        StringBuilder ids = new StringBuilder();
        for (RSContractDTO aContract : this.productLists) {
            if (aContract.getId() != -999) {
                ids.append(aContract.getId())
                        .append(",");
            }
        }
        // drop the trailing separator
        if (ids.length() > 0) {
            ids.setLength(ids.length() - 1);
        }
        return ids.toString();
    }

    private void returnToPreviousActivity() {
        // When the current contract is the see-all id, no new screen is started; in both cases
        // this activity finishes.
        if (RouteAssistantApp.getCurrentContractId() != -999) {
            Intent intent;
            intent = new Intent(getApplicationContext(), NewProductsActivity.class);
            // CLEAR_TOP clears any activities above an existing NewProductsActivity in the task
            // and brings it to the front.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("contractIds", getContractIds());
            startActivity(intent);
        }
        finish();
    }
}

/*
 * Shows the current customer's soil count products in a list and opens SoilCountEntryActivity for
 * a tapped row. Each onResume reloads the customer header, the list and the click listener from
 * the database. The ruin and lost column titles are shown only when SOILCOUNTLOSS is on, which
 * matches the row columns hidden by SoilCountProductAdapter. Opening the screen also records on
 * the current stop that the soil count screen was visited.
 */
package abs.ra.activity.soilcount;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

public class SoilCountProductActivity extends AppCompatActivity {
    private static final String TAG = SoilCountEntryActivity.class.getName();
    private TextView txtAccountNumber;
    private TextView txtCustomerName;
    private TextView txtRuinTitle;
    private TextView txtLostTitle;
    private ListView listViewSoilCountProducts;
    /**
     * Reloaded on each resume; the click listener reads its access mode when a row is tapped.
     */
    private StopDTO currentStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soil_count_product);
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate means counts saved on the entry screen appear
        // when the user returns.
        refreshData();
    }

    private void refreshData() {
        initData();
    }

    private void initComponents() {
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        listViewSoilCountProducts = findViewById(R.id.listSoilCountProducts);
        txtRuinTitle = findViewById(R.id.txtRuin);
        txtLostTitle = findViewById(R.id.txtLost);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initData(){
        CustomerDTO dto = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        txtCustomerName.setText(dto.getCustomerName());
        txtAccountNumber.setText(String.valueOf(dto.getCustomerNumber()));
        txtRuinTitle.setVisibility((RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS")) ? View.VISIBLE : View.GONE);
        txtLostTitle.setVisibility(!(RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS")) ? View.GONE: View.VISIBLE);
        populateListView();
        initListeners();
        updateStopSoilCountStatus();
    }

    private void populateListView() {
        // Queried fresh on each call, so the adapter never shows a list older than the last
        // resume.
        List<SoilCountProduct> soilCountProductList = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
        SoilCountProductAdapter myAdapter = new SoilCountProductAdapter(this, soilCountProductList);
        listViewSoilCountProducts = this.findViewById(R.id.listSoilCountProducts);
        listViewSoilCountProducts.setAdapter(myAdapter);
    }

    private void initListeners() {
        listViewSoilCountProducts.setOnItemClickListener((parent, view, position, id) -> {
            // access mode 3 disables soil count entry
            if (currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS)
                return;
            final Intent intent = new Intent(getApplicationContext(), SoilCountEntryActivity.class);
            // The row index refers to the list that populateListView loaded, not to any database
            // id.
            intent.putExtra("position", position);
            startActivity(intent);
        });
    }

    /**
     * The flag is written only when it is still false, so resuming again causes no further
     * database write.
     */
    private void updateStopSoilCountStatus() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    if (!currentStop.isSoilCountBtnVisited()) {
                        currentStop.setSoilCountBtnVisited(true);
                        DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
                    }
                    return null;
                }
            });

        } catch (SQLException e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
    }
}

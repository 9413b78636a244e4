/*
 * Shows the delivery points of the current stop and sends the user to the next screen when one is
 * tapped. onCreate loads the stop using the ID held in RouteAssistantApp, fills the customer
 * header and builds the list. onResume rebuilds the list adapter from the database each time the
 * screen comes back. A tap stores the chosen delivery point ID in RouteAssistantApp, and
 * openNextActivity then picks the next screen from the stop's consumption point counts.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ProofOfVisitActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class DeliveryPointsActivity extends AppCompatActivity {
    private static final String TAG = DeliveryPointsActivity.class.getName();
    private ListView listViewDeliveryPoint;
    private StopDTO currentStop;
    private DeliveryPointAdapter delivPointAdapter;
    /**
     * Set in onStart and cleared in onStop, so it is non-null only between those two callbacks.
     */
    protected Activity currentAct;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception here, such as a null stop from queryForId, is logged and swallowed, so the
        // screen can be left partly filled.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_delivery_point);
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            TextView customerNameView = findViewById(R.id.txtCustomerName);
            TextView accountNumberView = findViewById(R.id.accountNumber);
            customerNameView.setText(currentStop.getCustomername());
            accountNumberView.setText(String.valueOf(currentStop.getCustomerNumber()));
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            
            // listViewDeliveryPoint is first assigned inside refreshData, so refreshData must run
            // before the click listener is attached below.
            initDeliveryPointsListView();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
    
    @Override
    protected void onResume() {
        // refreshData also runs from onCreate, so on first show the list is built twice;
        // rebuilding here picks up status changes made on the screens started from this one.
        refreshData();
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        currentAct = this;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        currentAct = null;
    }
    
    private void initDeliveryPointsListView() {
        refreshData();
        // The listener is attached once to the same ListView that refreshData later finds again;
        // it reads the delivPointAdapter field, so it always uses the latest adapter.
        listViewDeliveryPoint.setOnItemClickListener((parent, view, position, id) -> {
            RouteAssistantApp.setCurrentDeliveryPointID(delivPointAdapter.getItemId(position));
            openNextActivity();
        });
    }
    
    private void refreshData() {
        // Reloads the stop in case onCreate did not set it; a null result from the query would
        // still fail on the next line.
        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }
        List<DeliveryPointDTO> deliveryPointDTOList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginalID());
        delivPointAdapter = new DeliveryPointAdapter(getApplicationContext(), this, deliveryPointDTOList);
        listViewDeliveryPoint = findViewById(R.id.listDeliveryPoint);
        listViewDeliveryPoint.setAdapter(delivPointAdapter);
    }
    
    private void openNextActivity() {
        // Both counts are taken for the current stop with the flag true, and the branch below
        // follows from them: more than one point opens the consumption point list, and otherwise
        // the first point is selected directly.
        long consPointSum = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfConsumptionPoints(currentStop.getOriginalID(), true);
        long consPointWithPOV = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().sumOfConsumptionPointWithPOV(currentStop.getOriginalID(), true);
        // For example, a sum of 3 opens ConsumptionPointsActivity, and a sum of 1 with a POV count
        // of 1 takes the next branch.
        if (consPointSum > 1) {
            Intent intent = new Intent(getApplicationContext(), ConsumptionPointsActivity.class);
            startActivity(intent);
            
        } else if (consPointWithPOV >= 1) {
            //Single consumption point with a POV type: select it and continue directly
            List<ConsumptionPointDTO> consumptionPointDTOList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(currentStop.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());
            RouteAssistantApp.setCurrentConsumptionPointID(consumptionPointDTOList.get(0).getId());
            // This check runs only after the current consumption point ID has been stored on the
            // line above.
            boolean isPOVAlrdTaken = DatabaseHelper.getInstance().getConsumptionPointDBManager().isConsumptionPointAlreadyPOVisited();
            if (isPOVAlrdTaken) {
                Intent delivIntent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
                startActivity(delivIntent);
            } else {
                Intent povAct = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
                // Only this branch sets the "deliveryFlow" extra, to true.
                povAct.putExtra("deliveryFlow", true);
                startActivity(povAct);
            }
        } else {
            List<ConsumptionPointDTO> consumptionPointDTOList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(currentStop.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());
            // If the stop has no consumption points for this delivery point, no screen is started
            // and the user stays on the list.
            if (consumptionPointDTOList != null && !consumptionPointDTOList.isEmpty()) {
                RouteAssistantApp.setCurrentConsumptionPointID(consumptionPointDTOList.get(0).getId());
                Intent delivIntent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
                startActivity(delivIntent);
            }
        }
    }
    
}

/*
 * Shows the consumption points of the current delivery point for the current stop, both found
 * through ids held by RouteAssistantApp, and sends the driver on to the next step for the chosen
 * point. The list is rebuilt from the database on every resume, so statuses changed on later
 * screens show when the driver returns. Tapping a point leads either to the proof-of-visit screen
 * or straight to product delivery. While points are still open and the stop is not visited, the
 * back button asks for confirmation before leaving.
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
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

/**
 * Consumption Points Screen
 * The truck drivers access this screen in order to select a consumption point
 * and to enter the delivery details
 */
public class ConsumptionPointsActivity extends AppCompatActivity {

    /**
     * Set in onStart and cleared in onStop, so it points at this activity only while it is
     * started, which is when the back callback can run.
     */
    protected Activity currentAct;

    private static final String TAG = ConsumptionPointsActivity.class
            .getName();

    private ListView listViewConsPoint;
    private ConsumptionPointAdapter consPointAdapter;
    private StopDTO currentStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while loading the stop or delivery point or building the header and list is
        // logged and closes the screen instead of leaving it half filled.
        try {
            super.onCreate(savedInstanceState);
            registerOnBackPressed();
            setContentView(R.layout.activity_consumption_point);
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            DeliveryPointDTO currentDeliverPoint = DatabaseHelper.getInstance()
                    .getDeliveryPointDBManager().queryForId(RouteAssistantApp.getCurrentDeliveryPointID());

            TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
            TextView txtAccountNumber = (TextView) findViewById(R.id.accountNumber);
            TextView txtDeliveryPoint = (TextView) findViewById(R.id.txtDeliveryPoint);
            txtCustomerName.setText(currentStop.getCustomername());
            txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
            txtDeliveryPoint.setText(currentDeliverPoint.getDeliveryPointDescription());

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            initConsPointsListView();
        } catch (Exception ex) {
            RaLog.e(TAG, "", ex);
            finish();
        }
    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {

                        // If all consumption points are done or the stop is visited, allow the use of device back button, otherwise ask for confirmation
                        if (hasConsPointsNotDone() &&
                                !DatabaseHelper.getInstance().getStopDbMgr().isStopVisited()) {
                            askForProdNotCountedForDelivPoint();
                        } else {

                            // After finishing, the callback disables itself and re-dispatches the
                            // back press, so the dispatcher falls through to the default handling
                            // instead of calling this callback again.
                            currentAct.finish();

                            // disable callback so back button works as expected
                            this.setEnabled(false);

                            // call back to activity onBackPressed()
                            getOnBackPressedDispatcher().onBackPressed();
                        }
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        // Rebuilds the adapter before the activity resumes; on first launch this repeats the load
        // that onCreate already did.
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

    /**
     * Initialize the List View with Consumption Points
     */
    private void initConsPointsListView() {
        // refreshData must run first because it is what finds the ListView the listener is
        // attached to below; the listener stays on that same view when later refreshes replace
        // only the adapter.
        refreshData();

        /**
         * list view item click listener
         */
        listViewConsPoint.setOnItemClickListener((parent, view, position, id) -> {
            ConsumptionPointDTO selectedConsPoint = consPointAdapter
                    .getItem(position);
            //send the consumption Point number to the next screen through Global Variable

            RouteAssistantApp.setCurrentConsumptionPointID(selectedConsPoint.getId());
            // A point with a barcode needs proof of visit first: if it was already visited the
            // driver goes straight to products, otherwise to the proof-of-visit screen flagged as
            // part of the delivery flow.
            if (selectedConsPoint.getPovBarcode() != null && !"".equals(selectedConsPoint.getPovBarcode())) {

                if (DatabaseHelper.getInstance().getConsumptionPointDBManager()
                        .isConsumptionPointAlreadyPOVisited()) {
                    startActivity(new Intent(getApplicationContext(),
                            DeliveryProductActivity.class));
                } else {
                    Intent povIntent = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
                    povIntent.putExtra("deliveryFlow", true);
                    startActivity(povIntent);
                }
            } else {
                startActivity(new Intent(getApplicationContext(),
                        DeliveryProductActivity.class));
            }
        });
    }

    private void refreshData() {
        // Loads the stop again only when it has not been loaded yet.
        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }
        List<ConsumptionPointDTO> departmentConsPointAndStatus = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(
                        currentStop.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());

        // A new adapter is built on each refresh rather than updating the old one, so the list
        // always shows the freshly queried statuses.
        consPointAdapter = new ConsumptionPointAdapter(getApplicationContext(),
                this, departmentConsPointAndStatus);

        listViewConsPoint = findViewById(R.id.listConsumptionPoint);
        listViewConsPoint.setAdapter(consPointAdapter);
    }

    /**
     * Queries the statuses again rather than reading the adapter and treats any status other than
     * 2 as not done; with no consumption points it returns false, so back leaves without asking.
     */
    private boolean hasConsPointsNotDone() {

        List<ConsumptionPointDTO> departmentConsPointAndStatus = DatabaseHelper.getInstance()
                .getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(
                        currentStop.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());

        for (ConsumptionPointDTO consPoint : departmentConsPointAndStatus) {
            if (consPoint.getStatus() != 2 ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ask for confirmation to leave although not all consumption points of the delivery point were counted
     */
    public void askForProdNotCountedForDelivPoint() {
        AlertDialog.Builder delbuilder = new AlertDialog.Builder(this);
        delbuilder.setTitle(getResources().getString(R.string.titleWarning));
        delbuilder.setMessage(getResources().getString(R.string.msgNotAllCPCounted));
        // No only closes the dialog and keeps the driver on this screen with the back callback
        // still active; Yes closes it and finishes the activity.
        delbuilder.setNegativeButton(getResources().getString(R.string.msgNo),
                (dialog, which) -> {
                    dialog.cancel();
                });

        delbuilder.setPositiveButton(getResources().getString(R.string.msgYes),
                (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });

        delbuilder.create();
        delbuilder.show();
    }
}

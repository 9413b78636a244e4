/*
 * Lets the user choose between delivering and picking up containers at the current stop, and shows
 * progress counts on the two buttons. onCreate loads the current stop and route by the IDs held in
 * RouteAssistantApp, fills the header and wires the buttons to UnloadActivity and
 * ScanReturnedContainersActivity. displayTextOnButtons recounts from the database on create, start
 * and resume, so the counts are fresh after returning from either screen; on first launch it runs
 * three times. Back returns to StopActionsActivity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.TransportItemDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SelectContainerScanActionActivity  extends AppCompatActivity{

	public static final String TAG = SelectContainerScanActionActivity.class.getName();

	private Button deliverButton, pickUpButton ;
	private StopDTO currentStop;
	private RouteDTO currentRoute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerOnBackPressed();
		setContentView(R.layout.activity_select_container_scan_action);

		TextView txtCustomerNameHeader = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNoHeader = (TextView) findViewById(R.id.txtAccountNoHeader);

		deliverButton = findViewById(R.id.btnDeliver);
		pickUpButton = findViewById(R.id.btnPickUp);

		// Both lookups must succeed, because the header and every refresh of the button counts
		// read the stop's and route's ids and the stop's transport items.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

		txtCustomerNameHeader.setText(currentStop.getCustomername());
		txtAccountNoHeader.setText(String.valueOf(currentStop.getCustomerNumber()));

		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);

		deliverButton.setOnClickListener(v -> {
			SelectContainerScanActionActivity.this.actionDeliver();
		});

		pickUpButton.setOnClickListener(v -> {
			SelectContainerScanActionActivity.this.actionPickUp();
		});

		displayTextOnButtons();
	}

	private void registerOnBackPressed() {
		OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Clear-top with single-top reuses an existing StopActionsActivity and drops the
				// screens above it instead of stacking a new copy.
				Intent intent = new Intent(getApplicationContext(),StopActionsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		};
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
	}

	@Override
	protected void onStart() {
		super.onStart();
		displayTextOnButtons();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		displayTextOnButtons();
	}

	private void actionDeliver() {
		Intent intent = new Intent(this, UnloadActivity.class);
		startActivity(intent);
	}

	private void actionPickUp() {
		Intent intent = new Intent(this, ScanReturnedContainersActivity.class);
		startActivity(intent);
	}

	private void displayTextOnButtons() {

		int noOfDeliverDone = 0;
		int noOfPickUpDone = 0;
		int noOfDeliverToDo = 0;
		int nrOfContainerTypeItemsUnscheduled = 0;

		// The done counts are the numbers of transactions of type 212 (deliver button) and type
		// 213 (pick-up button) already recorded for this route and stop.
		List<TransactionDTO> listTransactionDeliver = DatabaseHelper.getInstance().getTransactionDBManager().
				getAllStopTransactionsByType(currentRoute.getId(), currentStop.getId(), 212);
		List<TransactionDTO> listTransactionPickUp = DatabaseHelper.getInstance().getTransactionDBManager().
				getAllStopTransactionsByType(currentRoute.getId(), currentStop.getId(), 213);

		if (listTransactionDeliver != null && !listTransactionDeliver.isEmpty())
			noOfDeliverDone = listTransactionDeliver.size();

		// To-do stays 0 when the stop has no transport items, even if unscheduled container-type
		// items exist, because those are only added inside this block.
		if (currentStop.getTransportItemsList() != null && !currentStop.getTransportItemsList().isEmpty()){
			try {
				nrOfContainerTypeItemsUnscheduled = DatabaseHelper.getInstance().getContainerTypeDBManager().
						getNrOfItemsForContainerTypeUnscheduled(currentStop.getId(), 212L);
			} catch (SQLException e) {
				// When the query fails, the error is logged and the unscheduled count stays 0.
				RaLog.e(TAG, e);
			}

			// Transport items are counted once per distinct id code
			Set<TransportItemDTO> noTransportItemsPerStopSet = new TreeSet<TransportItemDTO>((o1, o2) -> o1.getIdCode().compareTo(o2.getIdCode()));
			ArrayList<TransportItemDTO> listTransportItems = new ArrayList<>(currentStop.getTransportItemsList());
			noTransportItemsPerStopSet.addAll(listTransportItems);

			// For example, id codes A, A, B and C give 3 distinct items; with 1 delivered and 2
			// unscheduled, the to-do count is 3 - 1 + 2 = 4.
			noOfDeliverToDo = noTransportItemsPerStopSet.size() - noOfDeliverDone + nrOfContainerTypeItemsUnscheduled;
		}
		
		if (listTransactionPickUp != null && !listTransactionPickUp.isEmpty())
			noOfPickUpDone = listTransactionPickUp.size();

		deliverButton.setText(getResources().getText(R.string.btnDeliver) + "\n" + getResources().getString(R.string.lblToDo) + " " + noOfDeliverToDo + "\n" +
				getResources().getString(R.string.lblDone) + " " + noOfDeliverDone);

		// The blank line gives the pick-up text three lines, like the deliver text, which has a
		// to-do line that this button lacks.
		pickUpButton.setText(getResources().getText(R.string.btnPickUp) + "\n\n" + getResources().getString(R.string.lblDone) + " " + noOfPickUpDone);
	}
}

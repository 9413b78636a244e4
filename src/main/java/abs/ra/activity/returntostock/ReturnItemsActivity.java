/*
 * Lists the return items of the current stop's customer in either a pieces view or a second view
 * chosen by a toggle, shows a total, and offers one action button whose meaning depends on the
 * view. onCreate loads the stop and route, marks the stop as visited for returns, builds the list
 * and wires listeners in that order, since the current stop and the list view must exist before
 * later steps use them; onResume reloads the list so changes made on child screens show up. In
 * pieces view the button opens scanning; otherwise it checks earlier abuse charges and runs the
 * bill-for-loss process. A toolbar search filters the current adapter as the user types.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class ReturnItemsActivity extends AppCompatActivity
{
	private static final String TAG = ReturnItemsActivity.class.getName();
	/**
	 * Holds this activity for dialogs, toasts and the bill-for-loss process.
	 */
	protected Activity currentAct;
	private TextView txtPiecesAmount;
	private AppCompatAutoCompleteTextView editSearch;
	private TextWatcher searchWatcher;
	private Button btnScanReturns;
	private MaterialButtonToggleGroup toggleButtonGroup;
	private MaterialButton btnPieces;
	/**
	 * True while the pieces button is the checked toggle; selects both the list contents and what
	 * the action button does.
	 */
	private boolean isPiecesShown;
	private ReturnItemsAdapter returnItemsAdapter;
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private ListView listViewReturnedItems;
	private boolean isBilled;
	/**
	 * Reloaded from the database on every refresh and shared with the button and total updates.
	 */
	List<ReturnItemsData> returnItemsList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			// All start-up steps run inside one try, so a failure in any of them is logged and the
			// remaining steps are skipped.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_returnitems);
			initViewAndData();
			updateStopReturnStatus();

			initReturnItemsListView();

			initButtonListeners();
		}
		catch (Exception e)
		{
			RaLog.e(TAG, "Failed to start ReturnItemsActivity", e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// refreshData here also runs on the first start, so the list is built twice then: once in
		// onCreate and once on resume.
		currentAct = this;
		refreshData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_returnitems_menu, menu);

		MenuItem mi = menu.findItem(R.id.action_seach);
		mi.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
		{
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item)
			{
				// Clears the search field and passes null to the filter to show all rows again,
				// then hides the keyboard.
				editSearch = item.getActionView().findViewById(R.id.actvSearch);
				editSearch.setText("");
				// Uses the adapter created by the latest refresh.
				returnItemsAdapter.getFilter().filter(null);
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item)
			{
				editSearch = item.getActionView().findViewById(R.id.actvSearch);
				// Removes the watcher from an earlier expansion so repeated openings do not stack
				// watchers that filter twice.
				if (searchWatcher != null)
				{
					editSearch.removeTextChangedListener(searchWatcher);
				}
				searchWatcher = new TextWatcher()
				{
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Each change in the search text refilters the list at once.
						returnItemsAdapter.getFilter().filter(s);
					}

					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
					}

					public void afterTextChanged(Editable editable)
					{
					}
				};
				editSearch.addTextChangedListener(searchWatcher);
				editSearch.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Forces the keyboard open since the search field has just taken focus.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				return true;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	private void updateStopReturnStatus()
	{
		try
		{
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>()
			{
				public Void call() throws Exception
				{
					// Writes only when the flag is not yet set, so later visits do no update.
					if (!currentStop.isReturnItemsVisited())
					{
						currentStop.setReturnItemsVisited(true);
						DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
					}
					return null;
				}
			});
		}
		catch (SQLException e)
		{
			// A database failure is only logged; the screen still opens.
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Call this for initializing all the view and variables
	 */
	private void initViewAndData()
	{
		currentAct = this;

		TextView txtCustomer = (TextView) findViewById(R.id.txtCustomerNameHeaderRTS);
		TextView txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeaderRTS);
		btnScanReturns = (Button) findViewById(R.id.btnScanReturnsRTS);
		txtPiecesAmount = (TextView) findViewById(R.id.txtReturnedAmountRTS);
		toggleButtonGroup = findViewById(R.id.toggleButtonRTS);
		btnPieces = findViewById(R.id.btnPieces);
		// One button is always checked, so isPiecesShown always matches a single toggle.
		toggleButtonGroup.setSingleSelection(true);
		toggleButtonGroup.setSelectionRequired(true);

		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		// -1 clears any wearer chosen earlier so this screen starts with none selected.
		RouteAssistantApp.setCurrentWearerID(-1);

		txtCustomer.setText(currentStop.getCustomername());
		txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
		// Pieces view is the default on every start.
		btnPieces.setChecked(true);
		isPiecesShown = true;

		setSupportActionBar(findViewById(R.id.toolbar));
	}

	/**
	 * Call this for defining all the button on click listeners
	 */
	private void initButtonListeners()
	{
		btnScanReturns.setOnClickListener(view ->
		{
			if (isPiecesShown)
			{
				// Clears the wearer and sets transaction type 804 before scanning, since the scan
				// screen is opened for no particular wearer.
				RouteAssistantApp.setCurrentWearerID(-1);
				RouteAssistantApp.setCurrentTransactionType(804);
				Intent intent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
				intent.putExtra("scanReturnedItems", true);
				startActivity(intent);
			}
			else
			{
				// A stop opened in end-route view-only mode only gets a toast; nothing is billed.
				if (currentStop.getAccessMode() != StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS)
				{
					// isBilled is assigned inside the condition; when the items are already
					// charged the abuse check is skipped and error is null.
					String error = (isBilled = ReturnItemsProcess.isBilledStatusCharged(returnItemsList)) ?
							null : getErrorMsgForBillAllForLoss();

					// Any earlier abuse charge blocks billing and shows the error instead.
					if (error != null)
					{
						showAlertLossError(error);
					}

					else
					{
						ReturnItemsProcess billAllForLoss = new ReturnItemsProcess();
						billAllForLoss.setValues(currentAct);
						// The computed isBilled flag is passed on so the process knows whether the
						// items were already charged.
						billAllForLoss.processBillForLossNow(returnItemsList, isBilled, false);
					}

				}
				else
				{
					CustomToast.showLong(currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
				}
			}
		});

		toggleButtonGroup.addOnButtonCheckedListener((group, checkedId, isChecked) ->
		{
			// The group reports both the newly checked and the unchecked button; only the checked
			// one triggers a reload.
			if (isChecked)
			{
				isPiecesShown = (checkedId == R.id.btnPieces);
				refreshData();
			}
		});

	}

	private void showAlertLossError(String error)
	{
		// The dialog cannot be cancelled by back or outside taps; only its button closes it, and
		// it does nothing else.
		new AlertDialog.Builder(currentAct).setCancelable(false)
				.setTitle(R.string.titleError).setMessage(error).setPositiveButton(R.string.yes, (dialog, which) -> {

				}).show();
	}

	public String getErrorMsgForBillAllForLoss()
	{
		String error = null;
		String customers = null;
		String garments = null;

		// Collects the wearer number of every listed item for the two abuse lookups.
		List<Long> wearerids = returnItemsList.stream().map(ReturnItemsData::getWearerNumber).collect(Collectors.toList());
		customers = DatabaseHelper.getInstance().getTransactionDBManager().getWearersForScannedAbuse(wearerids);
		garments = DatabaseHelper.getInstance().getTransactionDBManager().getProductsForScannedAbuse(wearerids);
		// An error is built when either lookup finds something; both results go into the message.
		if (customers != null || garments != null)
		{
			error = getResources().getString(R.string.msgAlreadyChargedAbuse, customers, garments);
		}

		return error;
	}

	private void initReturnItemsListView()
	{
		// Runs first because populateListView assigns listViewReturnedItems, which the next step
		// needs.
		refreshData();

		listViewReturnedItems.setOnItemClickListener((parent, clickedView, position, id) ->
		{
			// The id the adapter reports for the tapped row becomes the current wearer ID read by
			// the wearer screen.
			RouteAssistantApp.setCurrentWearerID(returnItemsAdapter.getItemId(position));
			startActivity(new Intent(getApplicationContext(), ReturnWearerItemsActivity.class));
		});
	}

	/**
	 * Reloads the stop and route if needed, then refreshes the list, the button state and the total amount
	 */
	public void refreshData()
	{
		// The stop and route are loaded only if missing; once set they are not reloaded here.
		if (currentStop == null)
		{
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		}

		if (currentRoute == null)
		{
			currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		}

		// The list must be rebuilt first, since the button state and total are computed from the
		// fresh returnItemsList.
		populateListView();

		ReturnItemsProcess.updateButtonState(currentStop, btnScanReturns, returnItemsList, isPiecesShown);
		ReturnItemsProcess.updateTotalAmount(txtPiecesAmount, returnItemsList, isPiecesShown);
	}

	/**
	 * This is for populating the listview on this screen
	 */
	private void populateListView()
	{
		// -1 is passed as the wearer argument, with the stop's customer ID, to load the items
		// shown in the list.
		returnItemsList = DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(-1, currentStop.getCustomerID());
		// A new adapter is created on each refresh, dropping any filter applied to the previous
		// one.
		returnItemsAdapter = new ReturnItemsAdapter(getApplicationContext(), this, returnItemsList, isPiecesShown);
		listViewReturnedItems = (ListView) findViewById(R.id.listReturnItems);
		listViewReturnedItems.setAdapter(returnItemsAdapter);
	}

	public boolean isPiecesShown()
	{
		return isPiecesShown;
	}
}

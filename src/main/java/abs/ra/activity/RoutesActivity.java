/*
 * Shows the routes stored for the current mobile device in a list and drives the toolbar actions:
 * logout, synchronise, off-cycle customer and deleting a long-pressed route. Route rows come from
 * DatabaseHelper's route manager into a RoutesAdapter, and each refresh replaces that adapter's
 * routesList field directly. Synchronise first tests the connection, over REST or SOAP as
 * Utils.isRestWebservice decides, and on success starts UploadDataTask. prepareUploadData must run
 * before callUploadAndDownloadAllDataWebService to fill the transaction list; otherwise only a
 * download runs. The list listeners and the menu share selection state through routeSelectedPos
 * and the current route ID held in RouteAssistantApp.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.mattransport.ConfirmMatCarryUnitActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.external.glad.GladRouteDto;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.helpers.ExportedIntent;
import abs.ra.helpers.OldRouteDeletionTask;
import abs.ra.helpers.RouteDeletionTask;
import abs.ra.helpers.UploadDataTask;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.DownloadWorkerProcess;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;

import java.util.List;
import java.util.stream.Collectors;

import org.ksoap2.serialization.SoapObject;

/**
 * Implements the yes/no dialog listener so that actionYes and actionNo receive the answer to the
 * delete confirmation opened from the menu.
 */
public class RoutesActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
	private static final String TAG = RoutesActivity.class.getName();
	/**
	 * Filled by prepareUploadData and read by callUploadAndDownloadAllDataWebService; when it is
	 * null or empty the upload is skipped and only a download runs.
	 */
	private List<TransactionDTO> transactionsListToUpload;
	private ListView listView;

	private MenuItem itemDelete;
	private MenuItem itemLogout;
	private MenuItem itemSync;
	private MenuItem itemOffCycle;
	private RoutesAdapter routeAdapter;
	private TextView textSyncStatus;

	/**
	 * While the delete confirmation is open, onResume skips refreshData and mapObjectToView skips
	 * rebuilding the adapter, so the list is not reloaded under the dialog; actionNo and
	 * deleteSelectedRoute clear it.
	 */
	private boolean isQuestionYesNoPopVisible;
	/**
	 * One-shot flag read from the launching intent; the first refreshScreenData consumes it and
	 * sets goDirectlyToStopsScreen for the next tap on a route.
	 */
	private boolean openedFromOtherApp;
	private boolean openedFromGladApp;
	private boolean goDirectlyToStopsScreen;

	private AsyncTaskManager taskManager;

	/**
	 * -1 means no row is long-press selected; otherwise it holds the list position highlighted for
	 * deletion.
	 */
	int routeSelectedPos = -1;

	/**
	 * True for 2500 ms after a first back press; a second press inside that window exits.
	 */
	private boolean doubleBackToExitPressedOnce;

	public void setQuestionYesNoPopVisible(boolean isQuestionYesNoPopVisible) {
		this.isQuestionYesNoPopVisible = isQuestionYesNoPopVisible;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_routes);
		registerOnBackPressed();
		RouteAssistantApp.updateRAFirebaseTokenInDatabase();
		// The extra's key is STOPS_ACTIVITY's exported value, and the flag defaults to false when
		// the extra is absent.
		openedFromOtherApp = getIntent().getBooleanExtra(ExportedIntent.STOPS_ACTIVITY.getExportedValue(), false);
		openedFromGladApp = getIntent().getBooleanExtra("OPENED_FROM_GLAD", false);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private void registerOnBackPressed() {
		final OnBackPressedDispatcher dispatcher = getOnBackPressedDispatcher();
		OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// When launched with OPENED_FROM_GLAD, back always returns the shown routes as a
				// JSON result and finishes, skipping the double-press rule.
				if (openedFromGladApp) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("OPENED_FROM_GLAD", true);
					// Each route becomes its original route ID plus its driving date as text; the
					// regex splits the first eight digits 4-2-2 with dashes, so a yyyyMMdd value
					// becomes yyyy-MM-dd.
					List<GladRouteDto> gladRouteDtoList = routeAdapter.routesList.stream()
							.map(dto -> new GladRouteDto(dto.getOriginalRouteID(), Long.toString(dto.getDrivingDate())
									.replaceFirst("(\\d{4})(\\d{2})(\\d{2})", "$1-$2-$3")))
							.collect(Collectors.toList());
					returnIntent.putExtra("GLAD_RASA_RESULT", new Gson().toJson(gladRouteDtoList));
					setResult(RESULT_OK, returnIntent);
					finish();
					return;
				}
				// The callback disables itself before re-dispatching; otherwise the dispatcher
				// would call this same callback again instead of the default back handling.
				if (doubleBackToExitPressedOnce) {
					setEnabled(false);
					dispatcher.onBackPressed();
					return;
				}
				doubleBackToExitPressedOnce = true;
				CustomToast.showShort(RoutesActivity.this, getResources().getString(R.string.msgPressBack));

				// The Handler is bound to the calling thread's looper (the UI thread here) and
				// clears the flag after 2500 ms, which reopens the window.
				new Handler().postDelayed(() -> doubleBackToExitPressedOnce = false, 2500);
			}
		};
		dispatcher.addCallback(this, onBackPressedCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this list clears the current route, so no route stays selected from a
		// previous screen.
		RouteAssistantApp.setCurrentRouteID(-1L);
		if (!isQuestionYesNoPopVisible)
			refreshData();
		routeSelectedPos = -1;

		// Created once and kept for the activity's life; the SOAP connection test and the upload
		// and download calls use it.
		if (taskManager == null)
			taskManager = new AsyncTaskManager();
	}

	public void refreshData() {
		long selectedMobileDataID = RouteAssistantApp.getCurrentMobileDeviceID();
		// -1 means no mobile device is selected, and then nothing is pruned or reloaded.
		if (selectedMobileDataID != -1) {
			new OldRouteDeletionTask(this).execute(selectedMobileDataID);
		}
	}

	public void refreshData(long selectedMobileDataID) {
		// Deletes the old routes and reloads on the caller's thread.
		DatabaseHelper.getInstance().getRouteDbMgr().deleteOldRoutes(selectedMobileDataID);
		refreshScreenData(selectedMobileDataID);
	}

	public void refreshScreenData(long selectedMobileDataID) {
		// Relies on routeAdapter having been created by mapObjectToView, and swaps its list
		// without building a new adapter.
		routeAdapter.routesList = DatabaseHelper.getInstance().getRouteDbMgr()
				.getAllRoutesForMobileDeviceData(selectedMobileDataID);
		// Only notifyDataSetChanged is posted through runOnUiThread, which lets this method also
		// be reached from a worker thread.
		runOnUiThread(routeAdapter::notifyDataSetChanged);
		// Makes onPrepareOptionsMenu run again, so the off-cycle item follows whether an
		// unexported route still exists.
		invalidateOptionsMenu();
		if (openedFromOtherApp) {
			openedFromOtherApp = false;
			goDirectlyToStopsScreen = true;
			// A single route with status 0 gets one message; any other count or status gets the
			// other message, shown once per launch.
			if (routeAdapter.routesList.size() == 1
					&& routeAdapter.routesList.get(0).getRouteStatus() == 0) {
				Utils.showSimpleMessageDialog(this, R.string.msgRouteNotStarted, null);
			} else {
				Utils.showSimpleMessageDialog(this, R.string.msgMultipleRoutes, null);
			}
		}
	}

	@Override
	public Object mapViewToObject() {
		return null; // No need to load the forms is this case
	}

	@Override
	protected void onStart() {
		super.onStart();
		// currentAct points at this activity only while it is started; the connection tests pass
		// it to Utils.closeKeyboard.
		currentAct = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		currentAct = null;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_routes_menu, menu);
		// The items are cached for onPrepareOptionsMenu and the list listeners, which assume the
		// menu has already been created.
		itemLogout = menu.findItem(R.id.action_logout);
		itemSync = menu.findItem(R.id.action_synchronise);
		itemDelete = menu.findItem(R.id.action_delete);
		itemOffCycle = menu.findItem(R.id.action_offCycleCustomer);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Delete is hidden every time the menu is prepared; only a long-press shows it again.
		itemDelete.setVisible(false);
		itemOffCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
		// The off-cycle item is disabled and dimmed when the feature is off or no route remains
		// unexported; mutate keeps the alpha change from reaching other users of the same
		// drawable.
		if (!RouteAssistantApp.isLoadOffCycleCustomersActive()
				|| DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported() == null) {
			itemOffCycle.setEnabled(false);
			Drawable icon = itemOffCycle.getIcon();
			icon.mutate().setAlpha(95);
			itemOffCycle.setIcon(icon);
		} else {
			itemOffCycle.setEnabled(true);
			Drawable icon = itemOffCycle.getIcon();
			icon.mutate().setAlpha(255);
			itemOffCycle.setIcon(icon);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_logout:
				RouteAssistantApp.resetParams();
				Intent i = new Intent(getApplicationContext(), LogInActivity.class);
				// CLEAR_TASK together with NEW_TASK starts login in a fresh task and removes this
				// activity's task.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return true;
			case R.id.action_synchronise:
				actionSyncronise(item);
				return true;
			case R.id.action_offCycleCustomer:
				// Off-cycle opens only when no autosync upload is running and an unexported route
				// exists; the current route is set to the oldest unexported one.
				if (!RouteAssistantApp.isUploadWithAutosyncInProgress()
						&& DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported() != null) {
					Intent iAddRoute = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
					RouteAssistantApp.setOffCycleMode(true);
					RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
					RouteAssistantApp.setCurrentRouteID(
							DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported().getId());

					startActivity(iAddRoute);
				} else {
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));

				}
				return true;
			case R.id.action_delete:
				QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
				Bundle args = new Bundle();
				args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
				args.putString("PARAM_MESSAGE", getResources().getString(R.string.deleteRoute));
				questionYesNoDialog.setArguments(args);
				questionYesNoDialog.show(getSupportFragmentManager(), getResources().getString(R.string.deleteRoute));
				// Setting this flag blocks list reloads while the dialog is open. The menu is
				// restored and the selection position cleared at once, but the current route ID
				// set by the long-press stays for deleteSelectedRoute.
				setQuestionYesNoPopVisible(true);
				itemSync.setVisible(true);
				itemOffCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
				itemLogout.setVisible(true);
				itemDelete.setVisible(false);
				routeSelectedPos = -1;
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void actionSyncronise(MenuItem item) {
		// The app-wide flag ignores repeated taps while a sync is marked in progress; it is set
		// before the connection test starts.
		if (!RouteAssistantApp.isDownloadInProgress()) {
			disableItemSync(item);
			RouteAssistantApp.setDownloadInProgress(true);
			callTestAndDownloadWebService();
		}
	}

	/**
	 * Dims the icon by lowering its alpha on a mutated copy and disables the item.
	 */
	private static void disableItemSync(MenuItem item) {
		item.setEnabled(false);
		Drawable icon = item.getIcon();
		icon.mutate().setAlpha(95);
		item.setIcon(icon);
	}

	public void enableItemSync() {
		// Acts only on a visible, disabled item; setting the icon from its resource also removes
		// the dimming applied by disableItemSync.
		if (this.itemSync.isVisible() && !this.itemSync.isEnabled()) {
			this.itemSync.setEnabled(true);
			this.itemSync.setIcon(R.drawable.download256);
		}
	}

	public void prepareUploadData() {
		RaLog.d(TAG, "callUploadAndDownloadAllDataWebService");

		// Marks undelivered-stop transactions ready to export first, so the following query also
		// returns them.
		DatabaseHelper.getInstance().getTransactionDBManager().markReadyToExportAllUndeliveredStopsTransForRoute(-1L);

		transactionsListToUpload = DatabaseHelper.getInstance().getTransactionDBManager()
				.getAllTransForRoutesReadyToExport();
	}

	public void callUploadAndDownloadAllDataWebService() {
		// Uploads only for users other than DEMO (case-insensitive) and only with a non-empty
		// list; every other case goes straight to download.
		if (!"DEMO".equalsIgnoreCase(RouteAssistantApp.getCurrentUserName())
				&& transactionsListToUpload != null
				&& !transactionsListToUpload.isEmpty()) {
			UploadWorkerProcess.callUploadTransactionsWebService(this, taskManager, null, transactionsListToUpload,
					true, getResources().getString(R.string.msgUploading), false, false, false, null);

		} else {
			DownloadWorkerProcess.callDownloadTransactionsWebService(this, taskManager);
		}
	}

	@Override
	public void init() {
		this.listView = (ListView) findViewById(R.id.listRoute);
		textSyncStatus = (TextView) findViewById(R.id.txtSyncStatus);
		RouteAssistantApp.setOffCycleMode(false);
		// Clears any stale true value that would keep actionSyncronise from starting a sync.
		RouteAssistantApp.setDownloadInProgress(false);

		refreshSyncStatus();
	}

	@Override
	public void initListeners() {
		// INIT LISTENERS

		listView.setOnItemClickListener((parent, view, position, id) -> {
			// Only visible children exist in the ListView, so this clears the highlight of
			// on-screen rows only.
			for (int i = 0; i < parent.getChildCount(); i++) {
				parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
			itemSync.setVisible(true);
			itemLogout.setVisible(true);
			itemDelete.setVisible(false);
			itemOffCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
			// When a row is long-press selected, a tap only cancels the selection and opens
			// nothing.
			if (routeSelectedPos < 0) {
				RouteAssistantApp.setCurrentRouteID(routeAdapter.getItemId(position));
				// Opens route details unless goDirectlyToStopsScreen is set and the route's status
				// is not 0; in that case StopsActivity opens with clear-top.
				if (routeAdapter.getItem(position).getRouteStatus() == 0
						|| !goDirectlyToStopsScreen) {
					Intent routeDetailIntent;
					// With MATTRANSPORT on and the route at status 0, transactions for missing mat
					// carry units are removed before the confirmation screen opens.
					if (RouteAssistantApp.getBooleanConfigurationValue("MATTRANSPORT")
							&& RouteAssistantApp.getCurrentRoute().getRouteStatus() == 0) {
						DatabaseHelper.getInstance().getTransactionDBManager()
								.removeAllTransactionsForMissingMatCarryUnitsForCurrentRoute();
						routeDetailIntent = new Intent(getApplicationContext(), ConfirmMatCarryUnitActivity.class);
					} else {
						routeDetailIntent = new Intent(getApplicationContext(), RouteDetailsActivity.class);
					}
					openedFromOtherApp = false;
					goDirectlyToStopsScreen = false;
					startActivity(routeDetailIntent);
				} else {
					ExportedIntent.goToNextActivityAndClearTop(this, StopsActivity.class,
							ExportedIntent.STOPS_ACTIVITY.getExportedValue());
				}
			}
			// Both flags are reset after every tap, so a direct jump to stops happens at most
			// once.
			routeSelectedPos = -1;
			goDirectlyToStopsScreen = false;

		});

		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			for (int i = 0; i < parent.getChildCount(); i++) {
				parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			}
			// A long-press on the selected row toggles the selection off and restores the menu; a
			// press on another row highlights it, leaves only delete in the menu and makes that
			// route current.
			if (routeSelectedPos == position) {
				itemSync.setVisible(true);
				itemLogout.setVisible(true);
				itemOffCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
				itemDelete.setVisible(false);
				routeSelectedPos = -1;
			} else {
				view.setBackgroundColor(Color.LTGRAY);
				itemSync.setVisible(false);
				itemLogout.setVisible(false);
				itemOffCycle.setVisible(false);
				itemDelete.setVisible(true);
				routeSelectedPos = position;
				RouteAssistantApp.setCurrentRouteID(routeAdapter.getItemId(position));
			}
			// Returning true consumes the long-press, so the item click listener does not also
			// fire.
			return true;
		});
	}

	@Override
	public void mapObjectToView() {
		if (!isQuestionYesNoPopVisible) {
			// Loads every route, not filtered by device; later refreshes through refreshScreenData
			// narrow the list to the current device.
			final List<RouteDTO> list = DatabaseHelper.getInstance().getRouteDbMgr().queryForAll();
			routeAdapter = new RoutesAdapter(getApplicationContext(), this, list);
			routeAdapter.notifyDataSetChanged();
			listView.setAdapter(routeAdapter);
		}
	}

	@Override
	public void actionYes() {
		// Deletion runs in RouteDeletionTask, which receives this activity.
		new RouteDeletionTask(this).execute();
	}

	/**
	 * Deletes the current route and reloads the list for the current device. Errors are logged
	 * only, and the dialog flag and row highlights are cleared in every case.
	 */
	public void deleteSelectedRoute() {
		try {
			RouteDTO itemToDelete = DatabaseHelper.getInstance().getRouteDbMgr()
					.queryForId(RouteAssistantApp.getCurrentRouteID());
			DatabaseHelper.getInstance().getRouteDbMgr().delete(itemToDelete);
			long mobileDeviceID = RouteAssistantApp.getCurrentMobileDeviceID();
			if (mobileDeviceID != -1) {
				refreshScreenData(mobileDeviceID);
			}
		} catch (Exception e) {
			RaLog.e(TAG, "Error deleting route", e);
		}
		setQuestionYesNoPopVisible(false);
		for (int i = 0; i < listView.getChildCount(); i++) {
			listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	@Override
	public void actionNo() {
		setQuestionYesNoPopVisible(false);
		for (int i = 0; i < listView.getChildCount(); i++) {
			listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void refreshSyncStatus() {
		MobileDeviceDataDTO mobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager()
				.queryForId(RouteAssistantApp.getCurrentMobileDeviceID());
		// Before init has run the view is null and nothing is set. The label alone shows when no
		// device record exists, and the last sync time is added when one does.
		if (textSyncStatus != null) {
			textSyncStatus.setText(getResources().getString(R.string.lastSuccesffullSync));
		}
		if (textSyncStatus != null && mobileDeviceData != null) {
			textSyncStatus.setText(getResources().getString(R.string.lastSuccesffullSync) + "\n"
					+ ABSDateUtils
							.formatDateUsingDeviceSettings(this,
									ABSDateUtils.fromLongToLocalDateTime(mobileDeviceData.getLastTimestamp()), true));
		}
	}

	// SERVICE CALL PART
	/**
	 * Test and Download data procedure
	 */
	private void callTestAndDownloadWebService() {
		if (Utils.isRestWebservice()) {
			callTestAndDownloadRestWebService();
		} else {
			callTestAndDownloadSoapWebService();
		}
	}

	private void callTestAndDownloadRestWebService() {
		RaLog.d(TAG, "callTestAndDownloadRestWebService");

		Utils.closeKeyboard(currentAct);

		// A CODE_OK reply starts UploadDataTask; any other reply only shows a toast.
		RetrofitClient.testConnection()
				.enqueue(new AbsRetrofitCallback<String>(this, getString(R.string.loading)) {
					@Override
					public void onSuccessResponse(String result) {
						RaLog.d(TAG, result);
						if (result.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
							new UploadDataTask(RoutesActivity.this, true).execute();
						} else {
							CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
							RouteAssistantApp.setDownloadInProgress(false);
							enableItemSync();
						}
					}
				});
	}

	private void callTestAndDownloadSoapWebService() {
		RaLog.d(TAG, "callTestAndDownloadSoapWebService");
		Utils.closeKeyboard(currentAct);
		TestConnectionWebService wsMethod = new TestConnectionWebService(this);

		try {
			SoapObject request = wsMethod.createRequest();

			// The test runs through taskManager. Task failures show connection errors, and
			// exceptions while building the request are only logged.
			taskManager.executeTask(wsMethod, request, getResources().getString(R.string.loading),
					new OnAsyncTaskCompleteListener<String>() {
						@Override
						public void onTaskCompleteSuccess(String responseString) {
							RaLog.d(TAG, responseString);

							// verifica raspuns
							if (responseString
									.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
								// service call
								new UploadDataTask(RoutesActivity.this, true).execute();
							} else {
								CustomToast.showLong(getApplicationContext(),
										getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
								RouteAssistantApp.setDownloadInProgress(false);
								enableItemSync();
							}
						}

						@Override
						public void onTaskFailed(Exception ex) {
							ErrorCodes.showConnectionErrorsOnTaskFail(RoutesActivity.this, ex, false);

						}
					});
		} catch (Exception e) {
			RaLog.e(TAG, e.getMessage(), e);
		}
	}

}

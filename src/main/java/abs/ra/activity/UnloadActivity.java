package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.TransportItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unload scan (212) of the transport items (containers) delivered at the current stop. A code of a
 * transport item of this stop is unloaded at once; any other unknown code is unloaded as an
 * unscheduled item (container type 0) after a confirmation.
 */
public class UnloadActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final String TAG = UnloadActivity.class.getName();
	private static final int STATUS_DURATION = 2000;

	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private EditText editBarcode;
	private TextView txtStatus;
	private ListView listUnloadItems;
	private ListView listStillToScan;
	private String unscheduledIDCode;
	private final Handler statusHandler = new Handler(Looper.getMainLooper());
	private final Runnable clearStatus = () -> showStatus(null, R.drawable.tv_rounded_corners);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unload);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		((TextView) findViewById(R.id.customerNameunload)).setText(currentStop.getCustomername());
		((TextView) findViewById(R.id.accountNumberunload)).setText(String.valueOf(currentStop.getCustomerNumber()));
		editBarcode = findViewById(R.id.editBarcodeunload);
		txtStatus = findViewById(R.id.txtScanningStatus);
		listUnloadItems = findViewById(R.id.listUnloadItems);
		listStillToScan = findViewById(R.id.listIDCodesUnload);

		currentStop.setUnloadBtnVisited(true);
		DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);

		editBarcode.setOnEditorActionListener((v, actionId, event) -> {
			scanAction(editBarcode.getText().toString().trim());
			return false;
		});
		editBarcode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// a keyboard-wedge scanner ends the code with a new line
				if (s.toString().contains("\n")) {
					String[] codes = s.toString().split("\n");
					scanAction(codes.length > 0 ? codes[0].trim() : "");
				}
			}
		});
		editBarcode.requestFocus();
		refreshData();
	}

	private void refreshData() {
		try {
			listUnloadItems.setAdapter(new UnloadItemsAdapter(getApplicationContext(), this, DatabaseHelper.getInstance()
					.getContainerTypeDBManager().getContainerTypesToDelivForStop(currentStop.getId(), 212L), currentStop.getId()));
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		List<Map<String, String>> rows = new ArrayList<>();
		for (TransportItemDTO item : DatabaseHelper.getInstance().getTransportItemsDBManager().getTransportItemsStillToScanForStop(currentStop.getId())) {
			Map<String, String> row = new HashMap<>();
			row.put("idCode", item.getIdCode());
			row.put("description", item.getContainerDesc());
			rows.add(row);
		}
		listStillToScan.setAdapter(new SimpleAdapter(this, rows, R.layout.list_idcodes_unload,
				new String[]{"idCode", "description"}, new int[]{R.id.txtIDCodeUnload, R.id.txtContainerTypeUnload}));
	}

	private void scanAction(String idCode) {
		editBarcode.setText(null);
		if (idCode == null || idCode.isEmpty()) {
			return;
		}
		TransactionDTO unloaded = DatabaseHelper.getInstance().getTransactionDBManager().getUnloadTransForTransportItemIDCode(idCode, currentStop.getId());
		if (unloaded != null) {
			showStatus(getString(R.string.msgAlreadyScannedWithTime, ABSDateUtils.formatTimeHoursMinutes(
					ABSDateUtils.fromLongToLocalDateTime(unloaded.getCreationTimestamp()).toLocalTime())), R.drawable.tv_rounded_corners_as);
			return;
		}
		TransportItemDTO item = DatabaseHelper.getInstance().getTransportItemsDBManager().getTransportItemByCodeForStop(idCode, currentStop.getId());
		if (item != null) {
			createUnloadTransaction(idCode, item.getId(), item.getContainerType() != null ? item.getContainerType().getId() : 0L);
		} else if (DatabaseHelper.getInstance().getTransactionDBManager().getUnloadTransForTransportItemIDCode(idCode) != null) {
			showStatus(getString(R.string.msgThisContainerWasUnloaded), R.drawable.tv_rounded_corners_nf);
		} else {
			unscheduledIDCode = idCode;
			QuestionYesNoDialog dialog = new QuestionYesNoDialog();
			dialog.setBntYesMessage(getString(R.string.msgYes));
			dialog.setBntNoMessage(getString(R.string.msgNo));
			Bundle args = new Bundle();
			args.putString(QuestionYesNoDialog.PARAM_TITLE, getString(R.string.titleQuestion));
			args.putString(QuestionYesNoDialog.PARAM_MESSAGE, getString(R.string.msgAreYouSureWouWantToUnload, idCode));
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "UnloadUnscheduled");
		}
	}

	private void createUnloadTransaction(String idCode, Long transportItemID, long containerTypeID) {
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(currentRoute);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setStopDto(currentStop);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(212);
		transaction.setStatus(0);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
		transaction.setString1(idCode);
		transaction.setLong1(transportItemID);
		transaction.setLong2(containerTypeID);
		DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
		showStatus(getString(R.string.msgOkay), R.drawable.tv_rounded_corners_okay);
		refreshData();
	}

	private void showStatus(String text, int backgroundId) {
		statusHandler.removeCallbacks(clearStatus);
		txtStatus.setText(text);
		txtStatus.setBackgroundResource(backgroundId);
		if (text != null) {
			statusHandler.postDelayed(clearStatus, STATUS_DURATION);
		}
	}

	@Override
	public void actionYes() {
		if (unscheduledIDCode != null) {
			createUnloadTransaction(unscheduledIDCode, null, 0L);
			unscheduledIDCode = null;
		}
	}

	@Override
	public void actionNo() {
		unscheduledIDCode = null;
	}

	@Override
	protected void onDestroy() {
		statusHandler.removeCallbacks(clearStatus);
		super.onDestroy();
	}
}

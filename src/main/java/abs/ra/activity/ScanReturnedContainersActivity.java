package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pick-up scan (213) of the empty containers the customer returns at the current stop. A long
 * click on a scanned container undoes its scan.
 */
public class ScanReturnedContainersActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final int STATUS_DURATION = 2000;

	private StopDTO currentStop;
	private RouteDTO currentRoute;
	private EditText editBarcode;
	private TextView txtStatus;
	private TextView txtScannedQty;
	private ListView listContainers;
	private List<TransactionDTO> scannedContainers = new ArrayList<>();
	private TransactionDTO selectedContainer;
	private final Handler statusHandler = new Handler(Looper.getMainLooper());
	private final Runnable clearStatus = () -> showStatus(null, R.drawable.tv_rounded_corners);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_returned_containers);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		((TextView) findViewById(R.id.txtCustomerNameHeader)).setText(currentStop.getCustomername());
		((TextView) findViewById(R.id.txtAccountNoHeader)).setText(String.valueOf(currentStop.getCustomerNumber()));
		editBarcode = findViewById(R.id.etIDCode);
		txtStatus = findViewById(R.id.txtScanningStatus);
		txtScannedQty = findViewById(R.id.txtScannedQty);
		listContainers = findViewById(R.id.listContainers);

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
		listContainers.setOnItemLongClickListener((parent, view, position, id) -> {
			selectedContainer = scannedContainers.get(position);
			QuestionYesNoDialog dialog = new QuestionYesNoDialog();
			dialog.setBntYesMessage(getString(R.string.msgYes));
			dialog.setBntNoMessage(getString(R.string.msgNo));
			Bundle args = new Bundle();
			args.putString(QuestionYesNoDialog.PARAM_TITLE, getString(R.string.titleQuestion));
			args.putString(QuestionYesNoDialog.PARAM_MESSAGE, getString(R.string.msgAreYouSureYouWantToUndoPickup));
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "UndoPickUp");
			return true;
		});
		editBarcode.requestFocus();
		refreshData();
	}

	private void refreshData() {
		scannedContainers = DatabaseHelper.getInstance().getTransactionDBManager()
				.getScannedReturnedContainers(currentRoute.getId(), currentStop.getId(), 213);
		List<Map<String, String>> rows = new ArrayList<>();
		for (TransactionDTO container : scannedContainers) {
			Map<String, String> row = new HashMap<>();
			row.put("idCode", container.getString1());
			row.put("description", container.getString2());
			rows.add(row);
		}
		listContainers.setAdapter(new SimpleAdapter(this, rows, R.layout.list_containers_scanned,
				new String[]{"idCode", "description"}, new int[]{R.id.txtContainerIDCode, R.id.txtContainerType}));
		txtScannedQty.setText(String.valueOf(scannedContainers.size()));
	}

	private void scanAction(String idCode) {
		editBarcode.setText(null);
		if (idCode == null || idCode.isEmpty()) {
			return;
		}
		TransactionDTO pickedUp = DatabaseHelper.getInstance().getTransactionDBManager().getPickUpTransForTransportItemIDCode(idCode);
		if (pickedUp != null) {
			showStatus(getString(R.string.msgAlreadyScannedWithTime, ABSDateUtils.formatTimeHoursMinutes(
					ABSDateUtils.fromLongToLocalDateTime(pickedUp.getCreationTimestamp()).toLocalTime())), R.drawable.tv_rounded_corners_as);
			return;
		}
		ContainerDTO container = DatabaseHelper.getInstance().getContainerDBManager().getContainerByIDCodeForCustomer(idCode, currentStop.getCustomerID());
		if (container == null) {
			container = DatabaseHelper.getInstance().getContainerDBManager().getContainerByIDCode(idCode);
		}
		if (container == null || container.getContainerTypeID() == null) {
			showStatus(getString(R.string.titleContainerIDNotFound), R.drawable.tv_rounded_corners_nf);
			return;
		}
		TransactionDTO transaction = new TransactionDTO();
		transaction.setRouteDto(currentRoute);
		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setStopDto(currentStop);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setCustomerID(currentStop.getCustomerID());
		transaction.setType(213);
		transaction.setStatus(0);
		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
		transaction.setString1(idCode);
		transaction.setLong1(container.getId());
		transaction.setLong2(container.getContainerTypeID().getId());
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
		if (selectedContainer != null) {
			DatabaseHelper.getInstance().getTransactionDBManager().deleteById(selectedContainer.getId());
			selectedContainer = null;
			refreshData();
		}
	}

	@Override
	public void actionNo() {
		selectedContainer = null;
	}

	@Override
	protected void onDestroy() {
		statusHandler.removeCallbacks(clearStatus);
		super.onDestroy();
	}
}

/*
 * Edits the stored DevicePreferences row: server host, port and path, REST or SOAP, plant and PDA
 * codes and debug mode, plus reader, soil-scan and auto-upload sections that exist only when their
 * module or system setting is on. Data goes from the database into the views through
 * mapObjectToView and the mapObjectToView* helpers, and back through mapViewToObject into the same
 * object, which saveDevicePreferences persists. On Save the input is validated and the plant and
 * PDA codes are compared with the loaded ones; a change opens a confirmation whose yes wipes the
 * database before saving. Dialog answers and permission grants come back as callbacks, so
 * optionForDialogYesNo and the Bluetooth permission chain carry state between request and answer.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.backgroundtasks.receiver.AutoUploadTransactionsReceiver;
import abs.ra.dao.BlueToothDevice;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ExportDatabaseDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.helpers.ExportingDatabaseTask;
import abs.ra.reading.rfid.InventoryModel;
import abs.ra.util.CustomToast;
import abs.ra.util.DeviceUuidFactory;
import abs.ra.util.InputFilterMinMax;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.rest.TestConnectionWs;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.j256.ormlite.dao.Dao;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

/**
 * Settings menu screen
 */

public class SettingsActivity extends BasicActivity
		implements QuestionYesNoDialog.QuestionYesNoDialogListener, PermissionsUtil.PermissionListener {

	public static final String TAG = SettingsActivity.class.getCanonicalName();
	/**
	 * Values stored in optionForDialogYesNo so the shared actionYes callback knows which
	 * confirmation the user answered.
	 */
	private static final int OPTION_EMPTY_DB = 1;
	private static final int OPTION_CHANGE_DEVICE_IDENTIFICATION = 2;

	/**
	 * Port bounds used by the input filter and by the isPortValid message; isPortValid itself
	 * rejects only values below MIN_PORT_NUMBER.
	 */
	private static final int MAX_PORT_NUMBER = 65535;
	private static final int MIN_PORT_NUMBER = 1;

	private EditText editHostIP, editPort, editCustomPath, editPlantCode, editPDACode, edittUploadInterval;

	private MaterialSwitch switchMobileRestServices, switchCustomWebPath, switchDebugMode, switchSecureConnection,
			switchAutoUpload, uhfScanMultiRead;
	private Button btnEmptyDB, btnExportDB;
	private CheckBox soundNotificationCb, scanMultiReadAllCustomersCB;
	private CheckBox onSiteSoilCheck;

	private Spinner uhfDeviceSpinner, uhfDeviceTypeSpinner;
	private SeekBar antennaPowerSeekBar;
	private TextView txtAntennaPower;

	/**
	 * One preferences instance reused across loads and saves: mapViewToObject writes into it and
	 * creates a new one only when it is null.
	 */
	private DevicePreferences devicePreferences;

	/**
	 * Codes as loaded by mapObjectToView, compared on save to decide whether the identification
	 * changed; null or empty means the app was never configured.
	 */
	private String initialPlantCode;
	private String initialPDACode;
	/**
	 * Set just before a QuestionYesNoDialog is shown and read in actionYes; it is the only link
	 * between a dialog and the action it confirms.
	 */
	private int optionForDialogYesNo;

	/**
	 * Created in onResume; callSoapTestConnectionWs uses it, so the SOAP test needs the activity
	 * to have resumed at least once.
	 */
	private AsyncTaskManager taskManager;
	/**
	 * Built by init from the five required text fields; used on Save and again in actionYes to
	 * check that all of them are filled.
	 */
	private Map<EditText, String> requiredFields;

	// for UHF Reader
	private ArrayAdapter<String> uhfTypeAdapter;
	private BroadcastReceiver mReceiver;
	private BluetoothAdapter mBtAdapter;
	/**
	 * Reader list for the spinner: index 0 is always the txtNone placeholder with a null address,
	 * then paired and discovered devices, which is why the listeners treat position 0 as no
	 * reader.
	 */
	private ArrayAdapter<BlueToothDevice> mNewDevicesArrayAdapter;
	/**
	 * Becomes true only in onBluetoothPermissionGranted when bonded devices could be read, and
	 * gates the multi-read switch in setAccessMode.
	 */
	private boolean deviceHasBluetooth;

	private int mPowerLevel = 30; // Maximum power by default

	public static final String PARAM_ACCESS_MODE = "PARAM_ACCESS_MODE";
	public static final int ACCESS_MODE_VIEW = 1, ACCESS_MODE_EDIT = 2;
	private int accessMode = ACCESS_MODE_VIEW;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_settings);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			// Extras without this key give getInt 0, which matches neither mode; every control is
			// then disabled, because controls are enabled only when accessMode equals
			// ACCESS_MODE_EDIT.
			accessMode = bundle.getInt(PARAM_ACCESS_MODE);
		}

		// Change view depending on accessMode; if VIEW disable all inputs
		setAccessMode();

		// Loaded after setAccessMode, which depends only on accessMode and the module checks; the
		// two mapping calls below need this object and use defaults when it is null.
		devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

		// Calls getBluetoothDevices, which fills the reader list at once on older platforms and
		// starts the permission chain on API 31+; deviceHasBluetooth was therefore still false
		// when setAccessMode ran above.
		mapObjectToViewForDeviceIdentification();
		mapObjectToViewForAutoUpload();

		setSupportActionBar((MaterialToolbar) findViewById(R.id.toolbar));
	}

	/**
	 * Only under PDAAUTOSYNCSTOP, because init looks up the switch and interval views only then
	 * and they stay null otherwise.
	 */
	private void mapObjectToViewForAutoUpload() {
		if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
			if (devicePreferences != null) {
				switchAutoUpload.setChecked(devicePreferences.isAutoUpload());
				edittUploadInterval.setText(String.valueOf(devicePreferences.getAutoUploadInterval()));
			}
		}

	}

	@Override
	public void initListeners() {

		// Enabling the custom path makes it required, so focus and the red hint are set; disabling
		// clears the text, so mapViewToObject then stores an empty path.
		switchCustomWebPath.setOnCheckedChangeListener((buttonView, isChecked) -> {
			editCustomPath.setEnabled(isChecked);

			if (isChecked) {
				editCustomPath.requestFocus();
				editCustomPath.setHint((R.string.requiredFieldRed)); // set red color to the hint if the field is
				// enabled and empty
			} else {
				editCustomPath.setText(null);
				editCustomPath.setHint("Custom web ic_service path is disabled");
			}
		});

		btnEmptyDB.setOnClickListener(v -> {
			QuestionYesNoDialog questionDialog = new QuestionYesNoDialog();
			// The warning gains a second paragraph when transactions are still waiting to upload,
			// since the wipe affects them too.
			boolean existsTranscation = DatabaseHelper.getInstance().getTransactionDBManager()
					.existsTransactionsReadyToUpload();
			String messageTransaction = existsTranscation ? "\n \n" + getString(R.string.msgTransactionsNotUploaded)
					: "";
			String message = getString(R.string.msgEraseDB) + messageTransaction;

			Bundle extras = new Bundle();
			extras.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
			extras.putString("PARAM_MESSAGE", message);
			questionDialog.setArguments(extras);

			// Set before show so that the user's yes takes the empty-database branch in actionYes.
			optionForDialogYesNo = OPTION_EMPTY_DB;

			questionDialog.show(getSupportFragmentManager(), ""); // do nothing here, listener will handle it
			// in actionYes method
		});

		// Export goes on only through onPermissionGranted with the storage permission, which then
		// asks for the file password.
		btnExportDB.setOnClickListener(v -> {
			// Check storage permission before exporting
			PermissionsUtil.checkPermissionAndDoAction(SettingsActivity.this, PermissionsUtil.getStoragePermission());
		});

		if (RouteAssistantApp.hasModule("UHFREADER")) {

			// On, both spinners are refilled with real choices; off, each holds only the txtNone
			// entry, so a later save stores type position 0 and a null reader address.
			uhfScanMultiRead.setOnCheckedChangeListener((compoundButton, isChecked) -> {
				if (isChecked) {
					uhfDeviceTypeSpinner.setEnabled(true);
					uhfDeviceSpinner.setEnabled(true);
					antennaPowerSeekBar.setEnabled(true);
					soundNotificationCb.setEnabled(true);
					scanMultiReadAllCustomersCB.setEnabled(true);
					populateTSLTypes();
					populateBluetoothReaders();
				} else {
					uhfDeviceTypeSpinner.setEnabled(false);
					uhfDeviceSpinner.setEnabled(false);
					antennaPowerSeekBar.setEnabled(false);
					soundNotificationCb.setEnabled(false);
					scanMultiReadAllCustomersCB.setEnabled(false);
					uhfTypeAdapter.clear();
					uhfTypeAdapter.add(getResources().getString(R.string.txtNone));
					mNewDevicesArrayAdapter.clear();
					mNewDevicesArrayAdapter.add(new BlueToothDevice(getResources().getString(R.string.txtNone), null));
				}
			});

			uhfDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
					// Position 0 is the txtNone placeholder, so power can be set only once a real
					// reader is chosen, and still only in edit mode.
					if (i > 0) {
						antennaPowerSeekBar.setEnabled(accessMode == ACCESS_MODE_EDIT);
					} else {
						antennaPowerSeekBar.setEnabled(false);
					}

				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					// do nothing
				}
			});

			SeekBar.OnSeekBarChangeListener powerChangeListener = new SeekBar.OnSeekBarChangeListener() {

				public void onProgressChanged(SeekBar seekbar, int value, boolean fromTouch) {
					// Worked range: the bar's max is 28, so progress 0..28 maps to 2..30 dBm;
					// progress 13 gives 15 dBm.
					updatePowerSetting(value + 2); // progress is 0 based, power starts at 2
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			};
			antennaPowerSeekBar.setOnSeekBarChangeListener(powerChangeListener);

			// The BroadcastReceiver that listens for discovered bluetooth devices
			mReceiver = new BroadcastReceiver() {
				// Only ACTION_FOUND adds entries; discovered readers are appended after the
				// placeholder and the paired devices already in the adapter.
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					// When discovery finds a device
					if (BluetoothDevice.ACTION_FOUND.equals(action)) {
						// Get the BluetoothDevice object from the Intent
						BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						// If it's already paired, skip it, because it's been listed already
						if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
							mNewDevicesArrayAdapter
									.add(new BlueToothDevice(device.getName(), device.getAddress()));
						}
					}
				}
			};

			// One receiver is registered for two actions; the single unregisterReceiver in
			// onDestroy removes both registrations.
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			registerReceiver(mReceiver, filter);
			filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			registerReceiver(mReceiver, filter);
		}

		// The interval is enabled only when the switch is both checked and itself enabled.
		if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
			switchAutoUpload.setOnCheckedChangeListener((compoundButton, isChecked) -> edittUploadInterval
					.setEnabled(isChecked && switchAutoUpload.isEnabled()));
		}

	}

	/**
	 * Clearing first keeps repeated toggles from listing the same devices twice; the adapter is
	 * then attached to the spinner again.
	 */
	private void populateBluetoothReaders() {
		mNewDevicesArrayAdapter.clear();
		getBluetoothDevices();
		uhfDeviceSpinner.setAdapter(mNewDevicesArrayAdapter);
	}

	/**
	 * The saved reader type is the spinner position, so the order of these three entries defines
	 * the stored values 0, 1 and 2; reordering them changes what existing preferences select.
	 */
	private void populateTSLTypes() {
		uhfTypeAdapter.clear();
		uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1128));
		uhfTypeAdapter.add("TSL 1153");
		uhfTypeAdapter.add(getResources().getString(R.string.typeTSL1166));
	}

	@Override
	public void init() {
		editHostIP = (EditText) findViewById(R.id.editHostIP);

		editPort = (EditText) findViewById(R.id.editPort);
		// Set filters for Port number: Max Length = 5 and Range of value only up to
		// 65,535
		InputFilterMinMax filterMinMax = new InputFilterMinMax(this, MIN_PORT_NUMBER, MAX_PORT_NUMBER,
				getResources().getString(R.string.portnr));
		// Five characters are enough for 65535; isPortValid separately rejects a typed value below
		// 1, such as 0.
		InputFilter maxLength = new InputFilter.LengthFilter(5);
		editPort.setFilters(new InputFilter[]{filterMinMax, maxLength});

		switchMobileRestServices = (MaterialSwitch) findViewById(R.id.switchMobileRestServices);
		switchCustomWebPath = (MaterialSwitch) findViewById(R.id.switchCustomWebPath);
		switchSecureConnection = (MaterialSwitch) findViewById(R.id.switchSecureConnection);
		editCustomPath = (EditText) findViewById(R.id.editCustomPath);
		editPlantCode = (EditText) findViewById(R.id.editPlantCode);
		RelativeLayout layoutUpload = (RelativeLayout) findViewById(R.id.layoutUpload);

		Utils.forceCapitalLetters(editPlantCode); // force Caps letter on plant code

		editPDACode = (EditText) findViewById(R.id.editPDACode);
		Utils.forceCapitalLetters(editPDACode); // force Caps letter on PDA code
		switchDebugMode = (MaterialSwitch) findViewById(R.id.switchDebugMode);
		btnEmptyDB = (Button) findViewById(R.id.btnEmptyDB);
		btnExportDB = (Button) findViewById(R.id.btnExportDB);
		onSiteSoilCheck = findViewById(R.id.onSiteSoilCheck);

		// Shown only with the soil-scan module; when the module is absent, mapViewToObject always
		// stores true for this setting.
		if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
			onSiteSoilCheck.setVisibility(View.VISIBLE);
		} else {
			onSiteSoilCheck.setVisibility(View.GONE);
		}

		// Reader views and adapters exist only with this module, and every later use is guarded by
		// the same hasModule check; without the module the whole identification section is hidden.
		if (RouteAssistantApp.hasModule("UHFREADER")) {
			uhfScanMultiRead = (MaterialSwitch) findViewById(R.id.switchMultiReadYN);
			uhfDeviceSpinner = (Spinner) findViewById(R.id.uhfAddressSpinner);
			uhfDeviceTypeSpinner = (Spinner) findViewById(R.id.uhfTypeSpinner);
			uhfTypeAdapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item);
			mNewDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
			antennaPowerSeekBar = (SeekBar) findViewById(R.id.seekBarMaxPower);
			txtAntennaPower = (TextView) findViewById(R.id.txtValueMaxPowerAntenna);
			soundNotificationCb = (CheckBox) findViewById(R.id.soundNotificationCb);
			scanMultiReadAllCustomersCB = (CheckBox) findViewById(R.id.scanMultiReadAllCustomersCB);

		} else {
			findViewById(R.id.item_identification).setVisibility(View.GONE);
		}

		// The auto-upload views are found only under this setting, so they stay null without it.
		if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
			layoutUpload.setVisibility(View.VISIBLE);
			switchAutoUpload = findViewById(R.id.switchAutoUpload);
			edittUploadInterval = findViewById(R.id.editUploadInterval);
		}

		// Must come after the text fields are found, because the map's keys are those view
		// references.
		createRequiredFieldsMap();

	}

	/**
	 * Relies on init having already assigned the view fields; each control is enabled only when
	 * accessMode equals ACCESS_MODE_EDIT.
	 */
	private void setAccessMode() {
		editHostIP.setEnabled(accessMode == ACCESS_MODE_EDIT);
		editPort.setEnabled(accessMode == ACCESS_MODE_EDIT);
		editPort.setEnabled(accessMode == ACCESS_MODE_EDIT);
		switchMobileRestServices.setEnabled(accessMode == ACCESS_MODE_EDIT);
		switchCustomWebPath.setEnabled(accessMode == ACCESS_MODE_EDIT);
		switchSecureConnection.setEnabled(accessMode == ACCESS_MODE_EDIT);
		editPlantCode.setEnabled(accessMode == ACCESS_MODE_EDIT);
		editPDACode.setEnabled(accessMode == ACCESS_MODE_EDIT);
		switchDebugMode.setEnabled(accessMode == ACCESS_MODE_EDIT);
		btnEmptyDB.setEnabled(accessMode == ACCESS_MODE_EDIT);
		btnExportDB.setEnabled(accessMode == ACCESS_MODE_EDIT);
		if (RouteAssistantApp.hasModule("UHFREADER")) {
			uhfDeviceTypeSpinner.setEnabled(accessMode == ACCESS_MODE_EDIT);
			antennaPowerSeekBar.setEnabled(accessMode == ACCESS_MODE_EDIT);
			uhfDeviceSpinner.setEnabled(accessMode == ACCESS_MODE_EDIT);
			soundNotificationCb.setEnabled(accessMode == ACCESS_MODE_EDIT);
			// Multi-read also needs Bluetooth; during onCreate deviceHasBluetooth is still false
			// here, and onBluetoothPermissionGranted enables the switch later.
			uhfScanMultiRead.setEnabled(accessMode == ACCESS_MODE_EDIT && deviceHasBluetooth);
		}

		if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
			switchAutoUpload.setEnabled(accessMode == ACCESS_MODE_EDIT);
			edittUploadInterval.setEnabled(accessMode == ACCESS_MODE_EDIT);
		}

		if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
			onSiteSoilCheck.setEnabled(accessMode == ACCESS_MODE_EDIT);
		}
	}

	/**
	 * Map object properties to view (UI Controls)
	 */
	@Override
	public void mapObjectToView() {
		// Reloads from the database on every call and replaces the held object; with no stored row
		// the fields keep their layout defaults.
		devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();

		if (devicePreferences != null) {
			editHostIP.setText(devicePreferences.getHostIP());
			editPort.setText(Integer.toString(devicePreferences.getPortNumber()));

			switchMobileRestServices.setChecked(devicePreferences.isRestWebService());
			switchCustomWebPath.setChecked(devicePreferences.isCustomWebPath());
			switchSecureConnection.setChecked(devicePreferences.isSecureConnection());

			editCustomPath.setText(devicePreferences.getCustomPath());

			initialPlantCode = devicePreferences.getPlantCode();
			editPlantCode.setText(initialPlantCode);
			initialPDACode = devicePreferences.getPdaCode();
			editPDACode.setText(initialPDACode);
			switchDebugMode.setChecked(devicePreferences.isDebugMode());

			if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
				onSiteSoilCheck.setChecked(devicePreferences.isCheckOnSiteSoilScan());
			}
		}

		// Follows the switch after loading, so a stored custom path is shown but is read-only
		// while the switch is off.
		editCustomPath.setEnabled(switchCustomWebPath.isChecked());

		if (switchCustomWebPath.isChecked()) {
			editCustomPath.setHint((R.string.requiredFieldRed)); // set red color to the hint if the field is enabled
			// and empty
		} else {
			editCustomPath.setHint(R.string.hintCustomWebServiceDisabled);
		}
	}

	/**
	 * Copies the screen into devicePreferences and persists it with createOrUpdate; the app-wide
	 * copy is replaced only when exactly one row changed. It returns true in every path, so
	 * callers' checks on it always go on.
	 */
	public boolean saveDevicePreferences() {
		// Save changes to Device preferences
		devicePreferences = (DevicePreferences) mapViewToObject();

		// createOrUpdate handles both the insert and the update case
		Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance().getDevicePreferencesDbManager()
				.createOrUpdate(devicePreferences);

		if (status != null && status.getNumLinesChanged() == 1) {
			RouteAssistantApp.setDevicePreferences(devicePreferences);
		}

		// The alarm follows the saved switch state.
		if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
			if (switchAutoUpload.isChecked()) {
				AutoUploadTransactionsReceiver.start(getApplicationContext());
			} else {
				AutoUploadTransactionsReceiver.cancelAlarm(getApplicationContext());
			}
		}

		return true;
	}

	/**
	 * Decides what Save does: on a first configuration or with unchanged codes it saves and opens
	 * login at once; with changed codes it only opens a confirmation, and the save happens later
	 * in actionYes.
	 */
	public void checkPDAIdentificationWasChanged() {
		// Check if PDA code was changed
		String currentPDACode = editPDACode.getText().toString().trim();
		String currentPlantCode = editPlantCode.getText().toString().trim();

		// From Time of first accessing Settings Activity
		if (initialPDACode == null || "".equals(initialPDACode) || initialPlantCode == null
				|| "".equals(initialPlantCode)) { // first time an user configure the app
			// Example: the loaded plant code is empty, so any entered codes are saved without a
			// wipe or a dialog.
			if (saveDevicePreferences()) {
				openLoginAsNewTask();
			}
			return;
		} else if (currentPDACode.equals(initialPDACode) && currentPlantCode.equals(initialPlantCode)) { // same codes,
			// we jump to
			// login screen
			if (saveDevicePreferences()) {
				// Example: plant P1 and PDA A were loaded and the screen still shows P1 and A
				// after trimming, so the preferences are saved with no dialog.
				openLoginAsNewTask();
			}
			return;
		}

		// When codes were changed, ask the user to confirm emptying the database

		QuestionYesNoDialog questionDialog = new QuestionYesNoDialog();
		// Example: PDA A was loaded and the screen now shows B; only this dialog appears, and
		// nothing is saved unless the user answers yes.
		boolean existsTranscation = DatabaseHelper.getInstance().getTransactionDBManager()
				.existsTransactionsReadyToUpload();
		String messageTransaction = existsTranscation ? "\n \n" + getString(R.string.msgTransactionsNotUploaded) : "";
		String message = getString(R.string.msgPlantPDAChanged) + "\n \n" + getString(R.string.msgInfoLinkedDelete)
				+ messageTransaction;

		Bundle extras = new Bundle();
		extras.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
		extras.putString("PARAM_MESSAGE", message);
		questionDialog.setArguments(extras);

		optionForDialogYesNo = OPTION_CHANGE_DEVICE_IDENTIFICATION;
		questionDialog.show(getSupportFragmentManager(), ""); // do nothing here, listener will handle it
		// in actionYes method
	}

	/**
	 * Map view to a new object's properties (UI Controls)
	 */
	@Override
	public Object mapViewToObject() {
		// Reusing the loaded object keeps fields this screen does not show at their stored values.
		if (devicePreferences == null) {
			devicePreferences = new DevicePreferences();
		}

		String hostIP = editHostIP.getText() != null ? editHostIP.getText().toString().trim() : null;
		String customPath = editCustomPath.getText() != null ? editCustomPath.getText().toString().trim() : null;

		// Port outcomes: digits are parsed as typed, empty or non-numeric text throws and leaves
		// -999, and -1 is used only when getText returns null. Example: an empty field gives -999,
		// 8080 gives 8080.
		int portNumber = -999; // invalid value kept when the port is not numeric

		try {
			portNumber = editPort.getText() != null ? Integer.parseInt(editPort.getText().toString()) : -1;
		} catch (NumberFormatException e) {
			// if port is not numeric the invalid value is kept
		}

		String plantCode = editPlantCode.getText() != null ? editPlantCode.getText().toString().trim() : null;
		String pdaCode = editPDACode.getText() != null ? editPDACode.getText().toString().trim() : null;

		devicePreferences.setHostIP(hostIP);
		devicePreferences.setPortNumber(portNumber);
		devicePreferences.setRestWebService(switchMobileRestServices.isChecked());
		devicePreferences.setCustomWebPath(switchCustomWebPath.isChecked());
		devicePreferences.setSecureConnection(switchSecureConnection.isChecked());
		devicePreferences.setCustomPath(customPath);
		devicePreferences.setPlantCode(plantCode);
		devicePreferences.setPdaCode(pdaCode);
		devicePreferences.setDebugMode(switchDebugMode.isChecked());
		// App version, a fixed database version string and the device UUID are refreshed on every
		// save rather than taken from the screen.
		devicePreferences.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(this));
		devicePreferences.setDbVersion(String.valueOf(1317));
		devicePreferences.setUuid(new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString());

		if (RouteAssistantApp.hasModule("UHFREADER")) {
			devicePreferences.setMultiread(uhfScanMultiRead.isChecked());
			// The type is stored as the spinner position and the reader as the selected item's
			// address, which is null for the placeholder.
			devicePreferences.setUhfTagReaderType(uhfDeviceTypeSpinner.getSelectedItemPosition());
			devicePreferences.setBlueToothDeviceAddress(((uhfDeviceSpinner.getSelectedItem() != null)
					? ((BlueToothDevice) uhfDeviceSpinner.getSelectedItem()).getAddress()
					: null));
			// mPowerLevel changes only through updatePowerSetting, driven by the seek bar
			// listener; otherwise it keeps 30.
			devicePreferences.setAntennaPower(mPowerLevel);
			devicePreferences.setSoundNotification(soundNotificationCb.isChecked());
			devicePreferences.setScanMultiReadAllCust(scanMultiReadAllCustomersCB.isChecked());
		}

		if (RouteAssistantApp.hasModule("ROUTEASSISTANTSOILSCAN")) {
			devicePreferences.setCheckOnSiteSoilScan(onSiteSoilCheck.isChecked());
		} else {
			devicePreferences.setCheckOnSiteSoilScan(true);
		}
		if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
			// Same rule as the port: empty or non-numeric text leaves -999, and a null text gives
			// -1.
			int interval = -999; // invalid value kept when the interval is not numeric

			try {
				interval = edittUploadInterval.getText() != null ? Integer.parseInt(edittUploadInterval.getText().toString())
						: -1;
			} catch (NumberFormatException e) {
				// if interval is not numeric the invalid value is kept
			}

			devicePreferences.setAutoUpload(switchAutoUpload.isChecked());
			devicePreferences.setAutoUploadInterval(interval);
		}

		return devicePreferences;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_saveSettings) {

			// Validation order: port floor first, then required fields; the interval check runs
			// only when auto-upload exists.
			if (isPortValid() // -- Validate if has a correct port
					&& (Utils.areAllRequiredFieldsFilled(requiredFields))) { // Make sure all required fields are filled

				if (RouteAssistantApp.hasBooleanSystemSetting("PDAAUTOSYNCSTOP")) {
					if (!isIntervalInMinutesValid()) {
						return true;
					}
				}
				// Does not always save: with changed codes it only shows the confirmation dialog.
				checkPDAIdentificationWasChanged();
			}

			return true;
		} else if (id == R.id.action_cancelSettings) {
			// go back to login screen
			openLoginAsNewTask();
			return true;
		} else if (id == R.id.action_testConnection) {
			// The test call also saves the preferences, so the port floor is checked first.
			if (isPortValid()) {
				callTestWebService();
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rejects only a typed value below 1; an empty port passes here and is caught by the
	 * required-field check or by callTestWebService.
	 */
	private boolean isPortValid() {
		if (!(editPort.getText().toString().isEmpty())
				&& Long.parseLong(editPort.getText().toString()) < MIN_PORT_NUMBER) {
			CustomToast.showLong(this, getResources().getString(R.string.msgMinMaxValue,
					getResources().getString(R.string.portnr), MIN_PORT_NUMBER, MAX_PORT_NUMBER));
			return false;
		}
		return true;
	}

	/**
	 * Empty text is accepted; 0 or less is refused with a toast. Example: 0 fails, 15 passes.
	 */
	private boolean isIntervalInMinutesValid() {
		if (!(edittUploadInterval.getText().toString().isEmpty())
				&& Long.parseLong(edittUploadInterval.getText().toString()) <= 0) {
			CustomToast.showLong(this, getResources().getString(R.string.msgAutoUploadInterval));
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Created once and kept across later resumes.
		if (taskManager == null) {
			taskManager = new AsyncTaskManager();
		}
	}

	/* for bluetooth device */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore

		if (RouteAssistantApp.hasModule("UHFREADER")) {
			// Cancelling discovery needs the scan permission, so it is skipped when that was never
			// granted.
			if (mBtAdapter != null
					&& PermissionsUtil.arePermissionsGranted(this, PermissionsUtil.REQUEST_BLUETOOTH_SCAN)) {
				mBtAdapter.cancelDiscovery();
			}

			// Unregister broadcast listeners
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// currentAct is set only between onStart and onStop; callTestWebService passes it to
		// Utils.closeKeyboard.
		currentAct = this;
	}

	@Override
	protected void onStop() {
		super.onStop();
		currentAct = null;
	}

	/**
	 * Opens the login screen as a new task
	 */
	private void openLoginAsNewTask() {
		// CLEAR_TOP removes any activities stacked above an existing login screen in the task.
		Intent intent = new Intent(getApplicationContext(), LogInActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void actionYes() {

		// Order matters: the mobile device row is read before the wipe so it can be deleted
		// explicitly, then all tables are emptied and login data cleared, and only then are the
		// on-screen preferences saved and login opened.
		if (optionForDialogYesNo == OPTION_CHANGE_DEVICE_IDENTIFICATION) {

			MobileDeviceDataDTO mobileDeviceDataDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager()
					.getMobileDeviceData();

			// delete Mobile info row
			DatabaseHelper.getInstance().getMobileDeviceDataDbManager().delete(mobileDeviceDataDTO);

			// clean database
			DatabaseHelper.getInstance().deleteAllDataFromAllTables();

			resetLoginCredentials();

			// Save and redirect to Login
			if (Utils.areAllRequiredFieldsFilled(requiredFields)) {
				// Required fields are checked again here; if one is empty the data is already
				// wiped but nothing is saved and the screen stays open.
				if (saveDevicePreferences()) {
					openLoginAsNewTask();
				}
			}
		} else if (optionForDialogYesNo == OPTION_EMPTY_DB) {
			// clean database, reset params
			DatabaseHelper.getInstance().deleteAllDataFromAllTables();

			// Unlike the identification branch, this one neither saves preferences nor leaves the
			// screen; resetParams runs after the wipe.
			resetLoginCredentials();
			RouteAssistantApp.resetParams();
		}
	}

	@Override
	public void actionNo() {
		// do nothing
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuSave = menu.findItem(R.id.action_saveSettings);
		// Hiding Save keeps view mode from reaching checkPDAIdentificationWasChanged.
		if (accessMode == ACCESS_MODE_VIEW) {
			menuSave.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	private void resetLoginCredentials() {
		// Clear the stored login credentials
		SharedPreferences tokenSp = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor tokenSpe = tokenSp.edit();
		tokenSpe.clear();
		tokenSpe.commit();
	}

	/**
	 * Validates host and port, saves the preferences and calls the test connection
	 * service (REST or SOAP)
	 */
	private void callTestWebService() {
		RaLog.d(TAG, "callTestWebService");

		// Host and port must be non-empty because the screen is saved next and the test needs
		// them; the port floor was already checked by the caller.
		if ((editHostIP.getText() == null) || "".equals(editHostIP.getText().toString().trim())) {
			CustomToast.showLong(getApplicationContext(), R.string.msgEmptyHostIP);
			editHostIP.requestFocus();
			return;
		}
		if ((editPort.getText() == null) || "".equals(editPort.getText().toString().trim())) {
			CustomToast.showLong(getApplicationContext(), R.string.msgEmptyPort);
			editPort.requestFocus();
			return;
		}

		// The screen is saved before the test call in both REST and SOAP modes.
		saveDevicePreferences();

		Utils.closeKeyboard(currentAct);

		if (switchMobileRestServices.isChecked()) {
			// Call testConnection REST
			TestConnectionWs.testConnection(this);
		} else {
			// Call testConnection SOAP
			callSoapTestConnectionWs();
		}
	}

	private void callSoapTestConnectionWs() {

		TestConnectionWebService testConnectionService = new TestConnectionWebService(this);
		try {

			// An exception while building or submitting the request is logged and shown to the
			// user as a connection error.
			SoapObject soapRequest = testConnectionService.createRequest();

			taskManager.executeTask(testConnectionService, soapRequest,
					getResources().getString(R.string.loading), new OnAsyncTaskCompleteListener<String>() {
						@Override
						public void onTaskCompleteSuccess(String result) {
							RaLog.d(TAG, result);

							// Only the CODE_OK string counts as success; any other returned code
							// shows the not-OK dialog, while failures of the call itself go to
							// onTaskFailed.
							if (result.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
								CustomToast.showLong(getApplicationContext(),
										getString(R.string.CODE_TEST_CONNECTION_OK));
							} else {
								Utils.showSimpleMessageDialog(SettingsActivity.this, -1,
										getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
							}
						}

						@Override
						public void onTaskFailed(Exception e) {
							ErrorCodes.showConnectionErrorsOnTaskFail(SettingsActivity.this, e, false);
						}
					});
		} catch (Exception e) {
			RaLog.e(TAG, e);
			ErrorCodes.showConnectionErrorsOnTaskFail(SettingsActivity.this, e, false);
		}
	}

	/**
	 * Stores the dBm value that mapViewToObject reads back, and shows it with the dBm suffix.
	 */
	private void updatePowerSetting(int value) { // value in dBm
		mPowerLevel = value;
		txtAntennaPower.setText(mPowerLevel + getResources().getString(R.string.dBm));
	}

	protected AsciiCommander getCommander() {
		return ((RouteAssistantApp) getApplication()).getCommander();
	}

	private void getBluetoothDevices() {
		// Without an adapter the device has no Bluetooth and multi-read stays off. From API 31 the
		// connect and scan permissions come first and listing goes on in onPermissionGranted;
		// earlier versions list at once.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			if (Build.VERSION.SDK_INT >= 31) {
				PermissionsUtil.checkPermissionAndDoAction(SettingsActivity.this,
						PermissionsUtil.REQUEST_BLUETOOTH_CONNECT);
			} else {
				onBluetoothPermissionGranted();
			}
		} else {
			uhfScanMultiRead.setEnabled(false);
			deviceHasBluetooth = false;
		}

	}

	public void mapObjectToViewForDeviceIdentification() {
		if (RouteAssistantApp.hasModule("UHFREADER")) {
			getBluetoothDevices();
			uhfDeviceTypeSpinner.setAdapter(uhfTypeAdapter);
			uhfDeviceSpinner.setAdapter(mNewDevicesArrayAdapter);
			// Range 0..28 holds 2..30 dBm; starting at max matches mPowerLevel's default of 30.
			antennaPowerSeekBar.setMax(28); // 0 based 2-30
			antennaPowerSeekBar.setProgress(antennaPowerSeekBar.getMax());

			InventoryModel model = new InventoryModel();
			model.setCommander(getCommander());

			if (devicePreferences != null) {

				// Position 0 is the placeholder, so the power bar stays disabled until a reader is
				// selected.
				if (uhfDeviceSpinner.getSelectedItemPosition() == 0) {
					antennaPowerSeekBar.setEnabled(false);
				}

				uhfScanMultiRead.setChecked(devicePreferences.isMultiread());

				uhfDeviceTypeSpinner.setSelection(devicePreferences.getUhfTagReaderType());

				// Example: with placeholder, A and B listed and B stored, position 2 is selected;
				// index 0 is skipped because its address is null. If two entries share an address,
				// the last one wins.
				if (mNewDevicesArrayAdapter != null && mNewDevicesArrayAdapter.getCount() > 1) { // skip dummy value,
					// start with the 2nd value in
					// index 1
					for (int i = 1; i < mNewDevicesArrayAdapter.getCount(); i++) {
						if (mNewDevicesArrayAdapter.getItem(i).getAddress()
								.equals(devicePreferences.getBlueToothDeviceAddress())) {
							uhfDeviceSpinner.setSelection(i);
						}
					}
				}

				uhfDeviceTypeSpinner.setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);
				antennaPowerSeekBar.setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);

				uhfDeviceSpinner.setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);
				// The stored dBm minus 2 gives the progress; 30 dBm becomes progress 28.
				antennaPowerSeekBar.setProgress(devicePreferences.getAntennaPower() - 2); // progress is 0 based,
				// power starts at 2
				soundNotificationCb.setChecked(devicePreferences.isSoundNotification());
				soundNotificationCb.setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);
				scanMultiReadAllCustomersCB.setChecked(devicePreferences.isScanMultiReadAllCust());
				scanMultiReadAllCustomersCB.setEnabled(devicePreferences.isMultiread() && accessMode == ACCESS_MODE_EDIT);
				onSiteSoilCheck.setChecked(devicePreferences.isCheckOnSiteSoilScan());
				onSiteSoilCheck.setEnabled(accessMode == ACCESS_MODE_EDIT);

			} else {
				// With no stored preferences the defaults are: sound on, multi-read off with its
				// controls disabled, and soil check on.
				soundNotificationCb.setChecked(true);
				uhfScanMultiRead.setChecked(false);
				uhfDeviceTypeSpinner.setEnabled(false);
				uhfDeviceSpinner.setEnabled(false);
				antennaPowerSeekBar.setEnabled(false);
				soundNotificationCb.setEnabled(false);
				scanMultiReadAllCustomersCB.setEnabled(false);
				onSiteSoilCheck.setChecked(true);
			}
		}

	}

	/**
	 * Runs ExportingDatabaseTask with the password it is given.
	 */
	public void startExportingDatabase(String password) {
		new ExportingDatabaseTask(this).execute(password);
	}

	private void createRequiredFieldsMap() {

		// LinkedHashMap keeps insertion order, host first and PDA code last, for the code that
		// walks these fields.
		requiredFields = new LinkedHashMap<EditText, String>();

		// This hint is use if a required field by default is empty and also is
		// disabled
		// don't touch them
		requiredFields.put(editHostIP, getResources().getString(R.string.msgEmptyHostIP));
		requiredFields.put(editPort, getResources().getString(R.string.msgEmptyPort));
		requiredFields.put(editCustomPath, getResources().getString(R.string.msgEmptyCustomPath));
		requiredFields.put(editPlantCode, getResources().getString(R.string.msgEmptyPlantCode));
		requiredFields.put(editPDACode, getResources().getString(R.string.msgEmptyPDAcode));
	}

	/**
	 * After a request permission are granted we need to take an action depending on
	 * permission granted
	 */
	@Override
	public void onPermissionGranted(PermissionsUtil permission) {
		// Listing readers needs both connect and scan: whichever grant arrives first requests the
		// other, and the second grant lists the devices.
		if (permission == PermissionsUtil.REQUEST_BLUETOOTH_CONNECT) {
			if (PermissionsUtil.arePermissionsGranted(this, PermissionsUtil.REQUEST_BLUETOOTH_SCAN)) {
				onBluetoothPermissionGranted();
			} else {
				PermissionsUtil.checkPermissionAndDoAction(SettingsActivity.this, PermissionsUtil.REQUEST_BLUETOOTH_SCAN);
			}
		} else if (permission == PermissionsUtil.REQUEST_BLUETOOTH_SCAN) {
			if (PermissionsUtil.arePermissionsGranted(this, PermissionsUtil.REQUEST_BLUETOOTH_CONNECT)) {
				onBluetoothPermissionGranted();
			} else {
				PermissionsUtil.checkPermissionAndDoAction(SettingsActivity.this,
						PermissionsUtil.REQUEST_BLUETOOTH_CONNECT);
			}
		} else if (permission == PermissionsUtil.getStoragePermission()) {
			// Now we ask user to insert a password to encrypt the file
			// exported
			String message = getResources().getString(R.string.txtInsertPassForDB);

			// Storage was granted: ask for a password to encrypt the exported file.
			ExportDatabaseDialog exportDBDialog = new ExportDatabaseDialog();
			Bundle paramToSend = new Bundle();
			paramToSend.putString("PARAM_MESSAGE", message);
			exportDBDialog.setArguments(paramToSend);

			exportDBDialog.show(getSupportFragmentManager(), "");
		}
	}

	/**
	 * Callback method that is called when a user choose "allow" or "deny"
	 * permission showing runtime permission It also take into account we have
	 * several permission requests and each one can have an action depending on
	 * which permission was accepted
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The result is offered once for each of the three permissions this screen requests.
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this,
				PermissionsUtil.getStoragePermission());
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this,
				PermissionsUtil.REQUEST_BLUETOOTH_CONNECT);
		PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this,
				PermissionsUtil.REQUEST_BLUETOOTH_SCAN);

	}

	/**
	 * Uses mBtAdapter as set by getBluetoothDevices. The placeholder goes in before the paired
	 * devices so it is always position 0; populateBluetoothReaders clears the adapter before
	 * listing again.
	 */
	public void onBluetoothPermissionGranted() {
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		mNewDevicesArrayAdapter.add(new BlueToothDevice(getResources().getString(R.string.txtNone), null));
		// If there are paired devices
		if (pairedDevices != null) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				// Add the name and address to the spinner adapter
				mNewDevicesArrayAdapter.add(new BlueToothDevice(device.getName(), device.getAddress()));
			}
			// Bluetooth counts as available only when the bonded set was returned; multi-read is
			// then enabled in edit mode.
			uhfScanMultiRead.setEnabled(accessMode == ACCESS_MODE_EDIT);
			deviceHasBluetooth = true;
		}
		if (devicePreferences != null) {
			for (int i = 1; i < mNewDevicesArrayAdapter.getCount(); i++) {
				if (mNewDevicesArrayAdapter.getItem(i).getAddress()
						.equals(devicePreferences.getBlueToothDeviceAddress())) {
					uhfDeviceSpinner.setSelection(i);
				}
			}
		}
	}
}

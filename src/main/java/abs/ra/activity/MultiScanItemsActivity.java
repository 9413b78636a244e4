/*
 * Runs the multi-read soil-scan screen that drives a Bluetooth RFID reader and counts the garments
 * it reads at the current stop. onCreate loads the stop and seeds the counters from stored
 * transactions. onStart wires the reader commander and an InventoryModel to the message handler
 * and, if Bluetooth is on, starts a connection task and two worker threads. Each new EPC read
 * reaching the handler is checked against known garments, stored as a transaction, counted and
 * queued. The scanning thread drains that queue once reads pause, and onStop tells both threads to
 * stop, wakes and joins them before disconnecting the reader.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.reading.rfid.InventoryModel;
import abs.ra.reading.rfid.ReadingHandler;
import abs.ra.util.ABSDateUtils;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

/**
 * Screen for soil scans read in bulk from a TSL reader; connection handling comes from
 * TSLBluetoothDeviceActivity, which calls back into doWhileConnecting, doAfterConnection,
 * doAfterDisconnect and doAfterConnectionFailed.
 */
@SuppressWarnings("rawtypes")
public class MultiScanItemsActivity extends TSLBluetoothDeviceActivity{

	/*
	 * Tag used to identify the log messages form this object in the logger.
	 */
	private static final String TAG = MultiScanItemsActivity.class.getName();
	
	/**
	 * Last slider value in dBm, used only for the label; the power sent to the reader is read from
	 * the application's device preferences instead.
	 */
	private int mPowerLevel = 30;

	/*
	 * Layout elements
	 */
	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtWorkingIndicator;
	private ImageView connectivityIndicator;
	private TextView txtScanned;
	private TextView txtApproved;
	private LinearLayout layoutPool;
	private TextView txtPool;
	private TextView txtAlreadyScanned;
	private TextView txtUnknown;
	private TextView txtOtherCustomerScanned;
	private TextView txtAntennaPower;
	private SeekBar antennaPowerSeekBar;
		
	
	/**
	 * Set on the UI thread when the reader connects or disconnects, and read by the scanning
	 * thread to choose between the connected label and a hidden indicator.
	 */
	private boolean connected;
	/**
	 * Flipped on every doWhileConnecting call, so the indicator and label show and hide in turn.
	 */
	private boolean green = false;
	/**
	 * Time of the last sound played, so at most one sound plays per 100 ms however fast tags
	 * arrive.
	 */
	private long lastSoundTimeout = 0;
	/**
	 * Time of the latest EPC response; the scanning thread leaves the queue alone until 1000 ms
	 * have passed since it.
	 */
	private long lastItemsScannedItemTime = 0;
	/**
	 * Set by the handler for each new read and cleared by the scanning thread once the queue is
	 * empty, so refreshData runs once per burst of reads.
	 */
	private boolean somethingScanned = false;
	/**
	 * Each new UI raises scannedQty and exactly one of approved, pool, other customer, already
	 * scanned or unknown.
	 */
	private int scannedQty = 0;
	private int approvedQty = 0;
	private int poolQty = 0;
	private int alreadyScannedQty = 0;
	private int unknownQty = 0;
	/**
	 * Number of items scanned from other customers. This number is incremented like the
	 * other figures in this screen (Scanned counter, the already approved counter, etc.)
	 */
	private int otherCustomerQty = 0;
	private InventoryModel mModel;
	private StopDTO currentStop;
	private RouteDTO currentRoute;
	
	private DevicePreferences devicePreferences;
	
	/**
	 * Set by isValid and read by createScanTransaction right after it for the same UI, so the two
	 * calls must stay in that order.
	 */
	protected GarmentIDDTO currentScannedGarment;
	protected long scanTimestamp;
	
	/**
	 * Queue shared by the handler, which adds, and the scanning thread, which removes; it is also
	 * the monitor for their wait and notify.
	 */
	private ArrayList<String> scannedUIs = new ArrayList<String>();
	/**
	 * Emptied by the validate thread inside a database transaction; disconnectBluetoothDevice
	 * notifies on it while stopping that thread.
	 */
	private ArrayList<TransactionDTO> scannedProducts = new ArrayList<TransactionDTO>();
	
	/**
	 * Read once in onCreate; when true, unknown garments count as unknown and the pool counter and
	 * row are not used.
	 */
	private boolean isCheckOnSiteSoilScan;

	private ScanningThread scanningThread;
	
	private ValidateAndProcessThread validateAndProcessThread;
	
	/**
	 * Single permit that the scanning thread holds while removing from the queue.
	 */
	private Semaphore sem = new Semaphore(1);
	
	private BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * Default constructor.
	 */
	public MultiScanItemsActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multireaditems);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must be read before initComponents, which uses it to decide whether pool items are
		// subtracted from the approved count.
		isCheckOnSiteSoilScan = RouteAssistantApp.getDevicePreferences().isCheckOnSiteSoilScan();
		initComponents();
		initListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with disconnectBluetoothDevice in onStop, so the reader connects and the threads
		// start again each time the screen becomes visible.
		configureCommanderAndStartConnectingThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads stop, route and preferences, which createScanTransaction and the slider rely on,
		// every time the screen returns.
		refreshData();
	}

	@Override
	public void onStop() {
		// Worker threads are stopped and joined before the activity finishes stopping.
		disconnectBluetoothDevice();
		super.onStop();
	}

	public void initComponents(){
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
		txtWorkingIndicator = (TextView) findViewById(R.id.workingIndicator);
		connectivityIndicator = (ImageView) findViewById(R.id.connectivityIndicator);
		txtScanned = (TextView) findViewById(R.id.txtScannedQty);
		txtApproved = (TextView) findViewById(R.id.txtApprovedQty);
		layoutPool = (LinearLayout) findViewById(R.id.layoutPool);
		txtPool = (TextView) findViewById(R.id.txtPoolQty);
		txtAlreadyScanned = (TextView) findViewById(R.id.txtAlreadyScannedQty);
		txtUnknown = (TextView) findViewById(R.id.txtUnknownQty);
		txtOtherCustomerScanned = (TextView) findViewById(R.id.txtOtherCustomerQty);
		txtAntennaPower = (TextView) findViewById(R.id.txtValueMaxPowerAntenna);
		antennaPowerSeekBar = (SeekBar)findViewById(R.id.seekBarMaxPower);
		
		// With the +2 offset used by the listeners, slider positions 0..28 map to 2..30 dBm.
		antennaPowerSeekBar.setMax(28); // min-max power range
		// Stays disabled until doAfterConnection, so power changes are only sent to a connected
		// reader.
		antennaPowerSeekBar.setEnabled(false);

		// Seeds the counters from transactions already stored; for example 10 scans, 2 from other
		// customers and 3 pool items give 10 - 2 - 3 = 5 approved.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		
		if (currentStop != null){
			scannedQty = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScanTransactions(currentStop);
			otherCustomerQty = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScansFromOtherCustomers();
			approvedQty = scannedQty - otherCustomerQty;
			if(!isCheckOnSiteSoilScan){
				poolQty = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScanTransactionsForPoolItems();
				approvedQty -= poolQty;
				txtPool.setText(String.valueOf(poolQty));
			}
			txtScanned.setText(String.valueOf(scannedQty));
			txtApproved.setText(String.valueOf(approvedQty));
			txtOtherCustomerScanned.setText(String.valueOf(otherCustomerQty));
		}
		
		// Adapter whose enabled state decides whether the reader is connected and whether the
		// connectivity indicator is shown.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();// Method to get BlueToothAdapter		
		
        this.setSupportActionBar((Toolbar)this.findViewById(R.id.toolbar));	
        
	}

	private void initListeners() {
		antennaPowerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saves the new power, for example position 28 stored as 30 dBm, then
				// setOutputPower sends the application's stored antenna power to the reader.
				updateDatabaseValue(seekBar.getProgress() + 2);
				setOutputPower();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only updates the label while dragging; nothing is saved until the touch ends.
				updatePowerSetting(progress + 2);
			}
		});
		
	}

	public void refreshData(){

        // The pool row is shown only when on-site checking is off, matching the counting in the
        // handler.
        layoutPool.setVisibility(isCheckOnSiteSoilScan ? View.GONE : View.VISIBLE);
	    
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		devicePreferences = DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences();
		
		if (currentStop != null){
			txtCustomerName.setText(currentStop.getCustomername());
			txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
		}
		if(!mBluetoothAdapter.isEnabled()) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.msgBluetooth), Toast.LENGTH_LONG).show();
        }
		// The indicator is hidden when multi-read is off or Bluetooth is disabled, since no
		// connection is attempted in those cases.
		connectivityIndicator.setVisibility((!RouteAssistantApp.getDevicePreferences().isMultiread() || !mBluetoothAdapter.isEnabled())?View.INVISIBLE : View.VISIBLE);
		
		// Reverses the +2 offset, so a stored 30 dBm sets position 28; this also fires
		// onProgressChanged, which refreshes the label.
		antennaPowerSeekBar.setProgress(devicePreferences.getAntennaPower()-2);
	}
	
	/*
	 * Options menu management
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_multiscanitems_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		MenuItem viewScannedItemsMenuItem = menu.findItem(R.id.action_view_scanned_products);
		
		// 803: soil scan transaction type
		if (RouteAssistantApp.getCurrentTransactionType() == 803){
			setTitle(R.string.titleSoilScanItemsMultiRead);
			viewScannedItemsMenuItem.setVisible(true);
			boolean haveScannedItems = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfSoilScanTransactionsForPoolItems() >= 1;
			if (haveScannedItems){
				viewScannedItemsMenuItem.setEnabled(true);
			} else {
				viewScannedItemsMenuItem.setEnabled(false);
				Drawable menuIcon = viewScannedItemsMenuItem.getIcon(); 
				// mutate keeps the dimming (alpha 70 of 255) from changing other users of the same
				// drawable.
				menuIcon.mutate().setAlpha(70);
				viewScannedItemsMenuItem.setIcon(menuIcon);
			}
		} else {
			viewScannedItemsMenuItem.setVisible(false);
		}		
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		int id = item.getItemId();
		// Opens the list of scanned products; other items go to the default handling.
		if (id == R.id.action_view_scanned_products) {
			startActivity(new Intent(getApplicationContext(), ViewScannedProductsActivity.class));
			returnValue = true;
		} else {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	
    /**
     * Method to configure the Bluetooth Device before start scanning
     */
	private void configureCommanderAndStartConnectingThread() {
		String btDevice = RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress();
		// Multi-read off or no device address means no model and no threads, so mModel stays null
		// and the seek bar is never enabled.
		if(!RouteAssistantApp.getDevicePreferences().isMultiread() || btDevice==null || "".equals(btDevice.trim())){
			return;
		}
		
		AsciiCommander commander = getCommander();
		commander.addResponder(new LoggerResponder());
		commander.addSynchronousResponder();

		// The model sends read responses to getScannerHandler, which is where every scanned tag is
		// processed.
		mModel = new InventoryModel();
		mModel.setCommander(getCommander());
		mModel.setHandler(getScannerHandler());
		mModel.setEnabled(true);

		// The worker threads start only when Bluetooth is on; otherwise their fields stay null and
		// disconnectBluetoothDevice skips them.
		if(mBluetoothAdapter.isEnabled()) {
			connectToTSLDevice();
			TSLAsyncTaskConnecting connectionTask = new TSLAsyncTaskConnecting();
			//after connection start the process of scanning UIs and verifying them
			connectionTask.execute();
			validateAndProcessThread = new ValidateAndProcessThread();
			// The validate thread runs at minimum priority and the scanning thread at maximum, so
			// draining the queue of UIs is favoured.
			validateAndProcessThread.setPriority(Thread.MIN_PRIORITY);
			validateAndProcessThread.start();
			
			scanningThread = new ScanningThread();
			scanningThread.setPriority(Thread.MAX_PRIORITY);
			scanningThread.start();
			
		}
	}

	/*
	 * Show connecting state blinking the indicator
	 */
	@Override
	protected void doWhileConnecting() {
		// Called repeatedly while connecting; each call toggles green, which makes the indicator
		// blink.
		runOnUiThread(()-> {
			if (green) {
				connectivityIndicator.setVisibility(View.VISIBLE);
				txtWorkingIndicator.setText(getResources().getString(R.string.lblConnecting));
				txtWorkingIndicator.setVisibility(View.VISIBLE);
				green = false;	
			}
			else {
				connectivityIndicator.setVisibility(View.INVISIBLE);
				txtWorkingIndicator.setVisibility(View.INVISIBLE);
				green = true;
			}
		});
	}

	/*
	 * Show connected state
	 */
	@Override
	protected void doAfterConnection() {
		// Runs on the UI thread because it changes views; the seek bar is enabled here, which lets
		// the slider send power to the reader.
		runOnUiThread(()-> {
			connected = true;
			antennaPowerSeekBar.setEnabled(true);
			connectivityIndicator.setVisibility(View.VISIBLE);
			txtWorkingIndicator.setText(getResources().getString(R.string.lblConnected));
			txtWorkingIndicator.setVisibility(View.VISIBLE);
			//warn that the device is connected
			alertOnDevice();
			//turn off the red lights and vibrator after connection with the Device
			stopAlertOnDevice();
			// apply the stored antenna power once connected
			setOutputPower();
		});
	}
	
	/**
	 * Needs a non-null mModel, which is only the case when
	 * configureCommanderAndStartConnectingThread got past its early return.
	 */
	private void setOutputPower() {
		mModel.getCommand().setOutputPower(RouteAssistantApp.getDevicePreferences().getAntennaPower());
		mModel.updateConfiguration();
	}

	@Override
	protected void doAfterDisconnect() {
		// Disables the slider again so no power change is sent while disconnected.
		runOnUiThread(()-> {
			connected = false;
			antennaPowerSeekBar.setEnabled(false);
		});
	}

	/**
	 * The Handler used by this app to handle the RFID scanner messages.
	 * 
	 * @return The scanner messages handler.
	 */
	private ReadingHandler getScannerHandler() {
		// Message code 1 marks a connection state change and code 2 a read response; all other
		// codes are ignored.
		ReadingHandler readingHandler = new ReadingHandler<MultiScanItemsActivity>(this) {

			@Override
			public void handleMessage(Message msg, MultiScanItemsActivity context) {
				String text;
				switch (msg.what) {
				case 1:
					// connection state changed
					System.err.println("STATE CHANGED");
					// Wakes any thread waiting on the reconnect monitor so it can check the new
					// connection state.
					synchronized(reconnectThreadMonitor) {							
						reconnectThreadMonitor.notifyAll();
					}
					break;
				case 2:
					// read response
					text = (String) msg.obj;
					if (text == null) {
						break;
					}
										
					// Only responses starting with EPC: are tag reads; anything else is dropped.
					if (text.startsWith("EPC:")) {
						lastItemsScannedItemTime = System.currentTimeMillis();
						String scannedUI = getBarCode(text);
						// A UI already seen on this screen changes no counter, so repeated reads
						// of the same tag are ignored.
						if (!isAlreadyScanned(scannedUI)) {
							if (isValid(scannedUI)) {
								// check if was used already to avoid quantity adding on key press
								if (DatabaseHelper.getInstance().getTransactionDBManager().existsSoilScanTransaction(scannedUI)) {
									alreadyScannedQty++;
								} else {
									TransactionDTO scannedProduct = createScanTransaction(scannedUI);

									// pool items have no wearer
									if (!isCheckOnSiteSoilScan && scannedProduct.getWearerID() == null) {
										poolQty++;
									} else if (scannedProduct.getLong1() != null) {
										// counter for scanned items of other customers
										otherCustomerQty++;
									} else {
										approvedQty++;
									}
								}
							} else {
								unknownQty++;
							}
							// Adds and notifies under the queue lock so the scanning thread,
							// waiting on the same monitor, wakes up.
							synchronized (scannedUIs) {
								scannedUIs.add(scannedUI);
								runOnUiThread(()->{
									txtWorkingIndicator.setText(getResources().getString(R.string.lblReading));
									txtWorkingIndicator.setVisibility(View.VISIBLE);
								});
								scannedUIs.notifyAll();
							}

							somethingScanned = true;
							// Counters are changed on the handler thread; the UI runnable reads
							// their values when it runs.
							scannedQty++;
							runOnUiThread(()->{
								txtScanned.setText(String.valueOf(scannedQty));
								txtApproved.setText(String.valueOf(approvedQty));
								txtOtherCustomerScanned.setText(String.valueOf(otherCustomerQty));
								if(!isCheckOnSiteSoilScan){
									txtPool.setText(String.valueOf(poolQty));
								}
								txtAlreadyScanned.setText(String.valueOf(alreadyScannedQty));
								txtUnknown.setText(String.valueOf(unknownQty));
							});
							// Sound plays only when enabled and more than 100 ms have passed since
							// the last one.
							if (RouteAssistantApp.getDevicePreferences().isSoundNotification()
									&& (System.currentTimeMillis() - lastSoundTimeout) > 100) {
								playSound();
								lastSoundTimeout = System.currentTimeMillis();
							}
							addUniqueItemScanned(scannedUI);
						}// end if already scanned (checking duplicated data feed)
					}
					break;
				default:
				}
			}
		};

		return readingHandler;
	}

	/**
	 *  Check if integrity constraints are all successful for having a valid Garment ID for a soil scan transaction.
	 * @param scannedCode The BarCode as String.
	 * @return true if the garment is known or on-site checking is disabled.
	 */
	protected boolean isValid(String scannedCode) {
		// Also stores the garment and a timestamp in fields that createScanTransaction reads next.
		currentScannedGarment = DatabaseHelper.getInstance().getGarmentIDDBMgr().getGarmentByIDCode(scannedCode, true);
		scanTimestamp = ABSDateUtils.getLocalDateTimeLong();		
		// Valid when the garment is known, or when on-site checking is off, in which case an
		// unknown code still passes.
		return (currentScannedGarment != null || !isCheckOnSiteSoilScan);
	}
	
	/**
	 * Creates and stores the transaction of the recently scanned UI.
	 * 
	 * @param scannedUI
	 * @return the stored transaction
	 */
	protected TransactionDTO createScanTransaction(String scannedUI){
		// Builds a soil-scan transaction linked to the current route, stop, customer and user, and
		// stores it right away.
		TransactionDTO scannedProduct = new TransactionDTO();
		scannedProduct.setRouteDto(currentRoute);
		scannedProduct.setRouteID(currentRoute.getOriginalRouteID());
		scannedProduct.setStopDto(currentStop);
		scannedProduct.setStopID(currentStop.getOriginalID());
		scannedProduct.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		scannedProduct.setType(RouteAssistantApp.getCurrentTransactionType());
		// When checking is on, isValid has already ensured the garment is known, so the wearer
		// lookup has a garment; when off, only known garments get a wearer.
		if(isCheckOnSiteSoilScan || currentScannedGarment!=null){
			scannedProduct.setWearerID(DatabaseHelper.getInstance().getWearerInventoryDBMgr().getWearerInventoryById(currentScannedGarment.getWearerInventoryID()).getWearerDTO().getWearerID());
			scannedProduct.setWearerInvID(currentScannedGarment.getWearerInventoryID());
			// If the garment belongs to another customer, its customer ID goes into long1, which
			// the handler counts as other customer.
			if(currentScannedGarment.getCustomerID()!=RouteAssistantApp.getCurrentCustomerID()){
				scannedProduct.setLong1(currentScannedGarment.getCustomerID());
			}
		}
		scannedProduct.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		scannedProduct.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		scannedProduct.setString1(scannedUI);
		scannedProduct.setStatus(1);
		DatabaseHelper.getInstance().getTransactionDBManager().create(scannedProduct);
		
		// Re-runs onPrepareOptionsMenu so the view-scanned item can become enabled.
		invalidateOptionsMenu(); //Enables the menu when the first product is scanned.
		
		return scannedProduct;
	}
	/*
	 * When the activity is stopped disconnect the Bluetooth device
	 */
	private void disconnectBluetoothDevice(){
		//disable the model and stop the worker threads
		if(mModel != null){
			// The model is disabled first so no further responses reach the handler while the
			// threads wind down.
			mModel.setEnabled(false);
		}
		if(validateAndProcessThread != null){
			// The flag is set before notifying, so the woken thread sees it; join then waits until
			// the thread has emptied its list.
			validateAndProcessThread.setShouldStop(true);
			try {
				synchronized (scannedProducts) {
					scannedProducts.notifyAll();
				}
				validateAndProcessThread.join();
			} catch (InterruptedException e) {
				// nothing to do
			}
			validateAndProcessThread = null;
		}
		
		if(scanningThread != null){
			scanningThread.setShouldStop(true);
			try {
				// Wakes a scanning thread waiting up to 1000 ms; it still drains remaining UIs
				// before leaving its loop.
				synchronized (scannedUIs) {
					scannedUIs.notifyAll();
				}
				scanningThread.join();
			} catch (InterruptedException e) {
				// nothing to do
			}
			scanningThread = null;
		}
		// Leaves an empty queue, so duplicate checks start fresh on the next start.
		scannedUIs.clear();
		
		// A connected reader is disconnected directly, while one still connecting is handed to a
		// separate disconnecting thread.
		if(RouteAssistantApp.getDevicePreferences().isMultiread() && RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress()!=null){
			if(getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED){
				disconnectDeviceNew();
			}else if (getCommander().getConnectionState()== AsciiCommander.ConnectionState.CONNECTING){
				new DisconnectingThread().start();
			}
		}
	}
	
	@Override
	public void doAfterConnectionFailed() {
		// Shown when the connection attempt fails.
		Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtCheckStatus), Toast.LENGTH_LONG).show();
		
	}
	private void updatePowerSetting(int value) {
		// Holds the value shown in the label; sending it to the reader happens in the
		// stop-tracking listener.
		mPowerLevel = value;

		txtAntennaPower.setText(mPowerLevel + getResources().getString(R.string.dBm));
        
	}
	/**
	 * Method to update the database once the slider is updated
	 */
	private void updateDatabaseValue(int sliderValue) {
		// Stores the power on the preferences loaded in refreshData and writes them to the
		// database.
		devicePreferences.setAntennaPower(sliderValue);
		DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(devicePreferences);
	}
	
	/**
	 * Thread that drains the temporary list of scanned UIs and updates the working indicator.
	 *
	 */
	private class ScanningThread extends Thread{

		/**
		 * Set from the UI thread; the run loop checks it only between passes.
		 */
		private boolean shouldStop;
		
		public ScanningThread(){
			super("SCANNING THREAD");
		}
		
		/**
		 * Loops until a stop is requested and the queue is empty, so queued UIs are drained before
		 * the thread ends.
		 */
		@Override
		public void run() {
			do {
				synchronized (scannedUIs) {
					// Waits while the queue is empty or a read came within the last 1000 ms; for
					// example a read 400 ms ago makes it wait even with 5 items queued.
					if (scannedUIs.isEmpty() || System.currentTimeMillis() - lastItemsScannedItemTime <= 1000) {
						try {
							if(scannedUIs.isEmpty()){
								runOnUiThread(()-> {
									if (somethingScanned) {
										somethingScanned = false;
										refreshData();
									}
									if(connected){
										txtWorkingIndicator.setVisibility(View.VISIBLE);
										txtWorkingIndicator.setText(getResources().getString(R.string.lblConnected));
									}else{
										txtWorkingIndicator.setVisibility(View.INVISIBLE);
									}
								});
							}
							// wait releases the lock, so the handler can keep adding UIs while
							// this thread sleeps.
							scannedUIs.wait(1000);
						} catch (InterruptedException e) {
							RaLog.e(TAG, e.getMessage(), e);
						}
					} else {
						try {
							// One UI is removed per pass; the permit is released in finally even
							// if acquiring or removing fails.
							sem.acquire();
							scannedUIs.remove(0);
						}

						catch (Exception e) {
							RaLog.e(TAG, e.getMessage(), e);
						} finally {
							sem.release();
						}
						// Shows the processing label while the queue is being drained.
						runOnUiThread(()->{
							txtWorkingIndicator.setText(getString(R.string.lblProcessing));
							txtWorkingIndicator.setVisibility(View.VISIBLE);
						});
					}
				}

			} while (!shouldStop || !scannedUIs.isEmpty());
		}//end run
		
		
		/**
		 * Read by run only between passes, so a waiting thread still needs a notify or its 1000 ms
		 * timeout to see it.
		 */
		public void setShouldStop(boolean shouldStop){
			this.shouldStop = shouldStop;
		}
		
	}
	
	/**
	 * Thread that empties the list of scanned products inside a database transaction.
	 *
	 */
	private class ValidateAndProcessThread extends Thread{

		/**
		 * Milliseconds to sleep when the list is empty, before trying again.
		 */
		private static final int STABLE_COUNT_TIME = 100;
		
		private boolean shouldStop;
		
		public ValidateAndProcessThread(){
			super("VALIDATE AND PROCESS THREAD");
		}
		
		@Override
		public void run() {
			try{
				do{
					// Sleeps only when nothing is pending, so a list that already has entries is
					// emptied at once.
					if(scannedProducts.isEmpty()){
						Thread.sleep(STABLE_COUNT_TIME);
					}
					synchronized (scannedProducts) {
						try {
							// Empties the list inside one database transaction; an SQLException is
							// logged and the loop keeps going.
							TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
								
								@Override
								public Void call() throws Exception {
									while(!scannedProducts.isEmpty()){
										scannedProducts.remove(0);
									}
									return null;
								}
							});
						} catch (SQLException e) {
							RaLog.e(TAG, e.getMessage(), e);
						}
					}
				}while(!shouldStop||!scannedProducts.isEmpty());
			}catch(InterruptedException ie){
				// An interrupt during the sleep ends the thread, leaving anything still in the
				// list.
				RaLog.e(TAG, "Validate and process thread interrupted", ie);
			}
		}//end run 
		
		/**
		 * Checked by the loop together with the list, so the thread ends only once the list is
		 * empty.
		 */
		public void setShouldStop(boolean shouldStop){
			this.shouldStop = shouldStop;
		}
		
	}
	
	
}

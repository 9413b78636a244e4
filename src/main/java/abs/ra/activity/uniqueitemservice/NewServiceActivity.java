/*
 * Screen for installing a new service on the current unique item service by entering a location
 * and scanning or typing an id code. Both a scan and every edit of the id field run scanService,
 * which flags the code when it already exists on the current route and refreshes the menu. Save
 * stays disabled while either field is empty or the code is flagged. Saving fills a type-851
 * transaction with the new id code, the location, any previous id code, the product id and the
 * item id. It sets the item's status, location and id code and writes both in one database
 * transaction. The screen closes after the attempt, and a failure is only logged.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class NewServiceActivity extends ScanServiceActivity
{
	public final static String TAG = NewServiceActivity.class.getName();

	private EditText editTextLocationName;
	/**
	 * True while the entered id code exists on the current route; while true, save is disabled.
	 */
	private boolean isSameBarcode = false;

	@Override
	protected void refreshData()
	{
		// Rebuilds the content list from the database on every call.
		List<UISContentDTO> list = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		ServiceContentAdapter serviceContentAdapter = new ServiceContentAdapter(this, list, false, false);
		recyclerView.setAdapter(serviceContentAdapter);
		serviceContentAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViewAndData()
	{
		super.initViewAndData();

		LinearLayout newItemLayout = findViewById(R.id.layoutNewService);
		LinearLayout detailsLayout = findViewById(R.id.layoutHeaderListItemDetails);
		editTextLocationName = findViewById(R.id.editTextNewLocationName);

		newItemLayout.setVisibility(View.VISIBLE);
		detailsLayout.setVisibility(View.VISIBLE);

		// The scanning status message is hidden because input happens in the layouts shown just
		// above.
		msgScanningStatus.setVisibility(View.GONE);

		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());

		editTextLocationName.setHint(R.string.requiredFieldRed);
		etScannedId.setHint(R.string.requiredFieldRed);
	}

	@Override
	protected void scanAction(final String scannedIdCode)
	{
		// Null or blank scans are ignored entirely.
		if (scannedIdCode != null && !"".equals(scannedIdCode.trim()))
		{

			// The 200 ms pause runs on a background thread so the UI thread is not blocked. Both
			// UI steps are posted to the main thread, with the status change and focus first and
			// the duplicate check afterwards.
			new Thread()
			{

				public void run()
				{
					try
					{
						NewServiceActivity.this.runOnUiThread(
								() -> {
									changeStatus(7);
									etScannedId.requestFocus();
								});

						sleep(200);

						NewServiceActivity.this.runOnUiThread(
								() -> {
									scanService(scannedIdCode);
								});

					}
					catch (InterruptedException e)
					{
						RaLog.e(TAG, e.getMessage(), e);
					}
				}
			}.start();
		}
	}

	@Override
	protected void scanService(String scannedIdCode)
	{
		isSameBarcode = false;
		// Unlike the modify screen, there is no exemption for the item's own current id code; any
		// code found on the route is flagged.
		if (DatabaseHelper.getInstance().getUISItemDBManager().existsUISItemForCurrentRoute(scannedIdCode))
		{
			changeStatus(7);
			etScannedId.requestFocus();
			CustomToast.showLong(NewServiceActivity.this, R.string.msgIDCodeAlreadyExists);
			isSameBarcode = true;
		}

		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem saveItem = menu.findItem(R.id.action_service_save);
		saveItem.setVisible(true);

		// As on the modify screen, the empty checks are untrimmed and the disabled icon is dimmed
		// through a mutated drawable.
		if ("".equals(editTextLocationName.getText().toString()) || ("".equals(etScannedId.getText().toString())) || isSameBarcode)
		{
			saveItem.setEnabled(false);

			Drawable drawable = saveItem.getIcon();
			drawable.mutate().setAlpha(70);
			saveItem.setIcon(drawable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_service_save)
		{
			createInstallNewServiceTransaction();
		}

		return super.onOptionsItemSelected(item);
	}

	private void createInstallNewServiceTransaction()
	{

		TransactionDTO transaction = null;

		// An existing install transaction for the item's current id code and id is reused and
		// refilled; otherwise a new one is created.
		transaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveInstallTransactionForUISItem(currentScannedItemService.getIdCode(), currentScannedItemService.getId());

		if (transaction == null)
		{
			transaction = new TransactionDTO();
		}

		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setRouteDto(currentRoute);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setStopDto(currentStop);
		transaction.setCustomerID(currentStop.getCustomerID());


		// Type, timestamp, user and status are rewritten on a reused transaction as well.
		transaction.setType(851);
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);

		MobileDeviceDataDTO mobileDeviceDataDTO = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
		transaction.setMobileDeviceData(mobileDeviceDataDTO);

		// The trimmed code goes both into the transaction and onto the item, so surrounding spaces
		// from the scan are not stored.
		String idCode = etScannedId.getText().toString().trim();
		transaction.setString1(idCode);
		transaction.setString2(editTextLocationName.getText().toString());
		if(currentScannedItemService.getIdCode() != null) {
			transaction.setString3(currentScannedItemService.getIdCode().trim());			//previous id_code, only if the service had one
		}
		// The item must have a product; a null product throws here, before anything is written.
		transaction.setLong1(currentScannedItemService.getProductDTO().getId());						//PRODUCT_DTO ID
		transaction.setLong16(currentScannedItemService.getId());										//UIS ITEM


		currentScannedItemService.setStatusCode("6");                      							//new status
		currentScannedItemService.setLocation(editTextLocationName.getText().toString());
		currentScannedItemService.setIdCode(idCode);  								//Update  new id_code

		try
		{
			final TransactionDTO finalTransaction = transaction;
			// The item and its transaction are committed or rolled back together.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(finalTransaction);
				return null;
			});

		}
		catch (Exception e)
		{
			// On failure the error is only logged: the in-memory item keeps its new values and the
			// screen still closes below.
			RaLog.e(TAG, e);
		}

		this.finish();

	}

	@Override
	protected void initListeners()
	{
		super.initListeners();
		editTextLocationName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2)
			{

			}

			@Override
			public void afterTextChanged(final Editable editable)
			{

			}
		});

		etScannedId.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Every keystroke runs the full duplicate check and menu refresh, so the toast can
				// appear for codes that are still being typed.
				scanService(etScannedId.getText().toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});

	}
}

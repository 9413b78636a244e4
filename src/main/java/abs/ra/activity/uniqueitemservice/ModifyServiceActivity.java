/*
 * Screen for editing the location and id code of the current unique item service. initViewAndData
 * loads the item whose id the app holds as current and fills both fields. Text watchers refresh
 * the options menu, so save is disabled while either field is empty or the typed id code already
 * belongs to another item on the current route. Saving fills a type-852 transaction with the old
 * id code, the new location and the new id code. It writes that transaction and the updated item
 * in one database transaction, closes the screen on success, and on failure restores the old
 * values and stays open.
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class ModifyServiceActivity extends ScanServiceActivity
{
	private static final String TAG = ModifyServiceActivity.class.getName();

	private EditText editTextModifyLocationName;
	private EditText editTextModifyIdCode;
	/**
	 * Set when the typed id code differs from the item's own code and already exists on the
	 * current route; while true, save stays disabled.
	 */
	private boolean isSameBarcode = false;

	@Override
	protected void refreshData()
	{
		// Rebuilds the content list from the database on every call, replacing the previous
		// adapter.
		List<UISContentDTO> list = DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(false);
		ServiceContentAdapter serviceContentAdapter = new ServiceContentAdapter(this, list, false, false);
		recyclerView.setAdapter(serviceContentAdapter);
		serviceContentAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViewAndData()
	{
		super.initViewAndData();

		RelativeLayout scanItemLayout = findViewById(R.id.layoutServiceItemScan);
		RelativeLayout modifyItemLayout = findViewById(R.id.layoutModifyService);
		editTextModifyLocationName = findViewById(R.id.editTextModifyLocationName);
		editTextModifyIdCode = findViewById(R.id.editTextModifyIdCode);

		scanItemLayout.setVisibility(View.GONE);
		modifyItemLayout.setVisibility(View.VISIBLE);

		// The item is chosen by the id stored app-wide as current, not by anything passed to this
		// screen.
		currentScannedItemService = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());

		editTextModifyLocationName.setText(currentScannedItemService.getLocation());
		editTextModifyIdCode.setText(currentScannedItemService.getIdCode());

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

		// The empty checks do not trim, so a field holding only spaces counts as filled.
		if ("".equals(editTextModifyLocationName.getText().toString()) || "".equals(editTextModifyIdCode.getText().toString()) || isSameBarcode)
		{
			saveItem.setEnabled(false);

			Drawable drawable = saveItem.getIcon();
			// mutate() gives this icon its own drawable state, so the 70 alpha dims only this menu
			// item and not other users of the same drawable.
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
			createModifyServiceTransaction();
		}

		return super.onOptionsItemSelected(item);
	}

	private void createModifyServiceTransaction()
	{
		TransactionDTO transaction = null;

		// An existing type-852 transaction found for the item's current id code and -1 is reused
		// and refilled; when none is found, a new one is built.
		transaction = DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentScannedItemService.getIdCode(), -1L, 852);

		if (transaction == null)
		{
			transaction = new TransactionDTO();
		}

		transaction.setRouteID(currentRoute.getOriginalRouteID());
		transaction.setRouteDto(currentRoute);
		transaction.setStopID(currentStop.getOriginalID());
		transaction.setStopDto(currentStop);
		transaction.setCustomerID(currentStop.getCustomerID());

		// Type, timestamp, user and status are set on a reused transaction as well, so each save
		// refreshes its creation time and resets its status to 0.
		transaction.setType(852);
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transaction.setStatus(0);

		MobileDeviceDataDTO mobileDeviceDataDTO = new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID());
		transaction.setMobileDeviceData(mobileDeviceDataDTO);

		// The old values are captured before the item is changed, so the catch block can put them
		// back.
		String oldIdCode = currentScannedItemService.getIdCode();
		String oldLocation = currentScannedItemService.getLocation();
		transaction.setString1(oldIdCode == null ? null : oldIdCode.trim()); //pre update - id_code
		transaction.setString2(editTextModifyLocationName.getText().toString()); //post update - location
		String idCode = editTextModifyIdCode.getText().toString().trim();
		transaction.setString3(idCode);      //post update - id_code

		// The in-memory item is changed before the write; a failed write is undone only by the
		// restore in the catch block.
		currentScannedItemService.setIdCode(idCode);
		currentScannedItemService.setLocation(editTextModifyLocationName.getText().toString());

		try
		{
			final TransactionDTO finalTransaction = transaction;
			// Both writes commit together or roll back together, so the item and its transaction
			// record cannot diverge.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(finalTransaction);
				return null;
			});

		}
		catch (Exception e)
		{
			RaLog.e(TAG, e);
			// Restores the in-memory item to match the rolled-back database and keeps the screen
			// open. String.valueOf turns a null message into the text "null" instead of failing.
			currentScannedItemService.setIdCode(oldIdCode);
			currentScannedItemService.setLocation(oldLocation);
			Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
			return;
		}

		// Reached only when the database transaction succeeded.
		this.finish();

	}

	@Override
	protected void initListeners()
	{
		super.initListeners();
		editTextModifyLocationName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke re-runs onPrepareOptionsMenu so the save state follows the field
				// contents.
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

		editTextModifyIdCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String barcode = editTextModifyIdCode.getText().toString();
				// The flag is recomputed on every change, so editing away from a duplicate code
				// clears it.
				isSameBarcode = false;

				// A code equal to the item's own stored code is never flagged. For example, if the
				// item holds "A1" and "B2" already exists on the route, typing "B2" sets the flag,
				// shows the toast and selects the text, while retyping "A1" does not.
				if (!barcode.equals(currentScannedItemService.getIdCode()))
				{
					// Runs a database query on every keystroke, including on partially typed
					// codes.
					if (DatabaseHelper.getInstance().getUISItemDBManager().existsUISItemForCurrentRoute(barcode))
					{
						isSameBarcode = true;
						CustomToast.showLong(ModifyServiceActivity.this, R.string.msgIDCodeAlreadyExists);
						editTextModifyIdCode.selectAll();

						editTextModifyIdCode.requestFocus();
					}
				}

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
	}

	/**
	 * Overridden with an empty body, so any call to it does nothing on this screen.
	 */
	@Override
	protected void scanService(String scannedIdCode)
	{

	}
}

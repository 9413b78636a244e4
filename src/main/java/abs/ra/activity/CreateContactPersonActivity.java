/*
 * Creates a new contact person for the current customer, or edits the current one, and records the
 * change as a pending TransactionDTO linked to the contact row. onCreate reads the "mode" extra
 * and loads stop, route, customer and, in edit mode, the contact through RouteAssistantApp's
 * current IDs. It then fills the form and the function spinner. The save item starts disabled and
 * is enabled by the field listeners once a name is present. Saving writes the new values into the
 * contact and keeps the old ones in the transaction, so ContactsActivity can undo them later.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CreateContactPersonActivity extends BasicActivity {

	private static final String TAG = CreateContactPersonActivity.class.getName();

	// GUI Components
	private Spinner spinnerContactPersonFunction;
	private EditText editName;
	private EditText editMobilePhone;
	private EditText editWorkPhone;
	private EditText editEmail;

	/**
	 * Maps each required input to the message shown for it; only the name is required.
	 */
	private Map<EditText, String> requiredFields;

	StopDTO currentStop;
	RouteDTO currentRoute;
	CustomerDTO currentCustomer;
	ContactPersonDTO currentContactPerson;

	MenuItem itemSave;
	private TransactionDTO transactionDTO;
	List<ContactPersonFunctionDTO> contactPersonFunctionList;
	ArrayAdapter<String> aaContactPersonFunction;

	/**
	 * "edit" selects edit mode; any other value, or no extras, means a new contact.
	 */
	private String mode;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_createcontactperson);
		Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			mode = extras.getString("mode");
		}

		if ("edit".equals(mode)) {
			this.setTitle(getResources().getString(R.string.titleEditContactPerson));
		}

		editEmail = (EditText) findViewById(R.id.editEmail);
		editName = (EditText) findViewById(R.id.editName);
		editMobilePhone = (EditText) findViewById(R.id.editMobilePhone);
		editWorkPhone = (EditText) findViewById(R.id.editWorkPhone);
		spinnerContactPersonFunction = (Spinner) findViewById(R.id.spinnerFunction);

		try {
			// The four lookups share one database transaction. If it throws, the exception is only
			// logged and onCreate carries on.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					() -> {
						currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
						currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
						currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
						if ("edit".equals(mode)) {
							currentContactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(RouteAssistantApp.getCurrentContactPersonID());
						}
						return null;

			});
		} catch (Exception e1) {
			RaLog.e(TAG, "", e1);
		}

		contactPersonFunctionList = DatabaseHelper.getInstance().getContactPersonFunctionDBMgr()
				.getAllContactPersonFunctions();
		List<String> contactPersonFunctionArrayList = new ArrayList<>();
		// Descriptions are added in the same order as contactPersonFunctionList, so a spinner
		// position indexes that list directly when saving.
		for (ContactPersonFunctionDTO contactPersonFunction : contactPersonFunctionList) {
			contactPersonFunctionArrayList.add(contactPersonFunction.getFunctionDescription());

		}

		aaContactPersonFunction = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
				contactPersonFunctionArrayList);

		aaContactPersonFunction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerContactPersonFunction.setAdapter(aaContactPersonFunction);

		TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNo = (TextView) findViewById(R.id.txtAccountNoHeader);

		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtAccountNo.setText(String.valueOf(currentCustomer.getCustomerNumber()));

		if ("edit".equals(mode) && currentContactPerson != null) {
			// Render the contact person's information
			editName.setText(currentContactPerson.getName());
			editMobilePhone.setText(currentContactPerson.getMobileNumber());
			editWorkPhone.setText(currentContactPerson.getPhoneNumber());
			editEmail.setText(currentContactPerson.getEmail());

			// Render the contact person function dropdown list
			if (currentContactPerson.getContactPersonFunction() != null
					&& currentContactPerson.getContactPersonFunction().getFunctionDescription() != null) {
				// The spinner entry is matched by description text; ArrayAdapter.getPosition
				// returns -1 when the text is not among its items.
				final int i = aaContactPersonFunction
						.getPosition(currentContactPerson.getContactPersonFunction().getFunctionDescription());
				spinnerContactPersonFunction.setSelection(i);
			}
		}

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		createRequiredFieldsMap();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Each listener enables save after any change as long as the name is non-empty. None of
		// them disables it again, so clearing the name leaves save enabled until the menu is
		// prepared again.
		editName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Check if there is text
				if (editName.getText() != null && !"".equals(editName.getText().toString())) {
					enableItemSave();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		editMobilePhone.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Check if there is text
				if (editName.getText() != null && !"".equals(editName.getText().toString())) {
					enableItemSave();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		editWorkPhone.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Check if there is text
				if (editName.getText() != null && !"".equals(editName.getText().toString())) {
					enableItemSave();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		editEmail.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Check if there is text
				if (editName.getText() != null && !"".equals(editName.getText().toString())) {
					enableItemSave();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Watch for item selections and only enable the save when the name is filled
		spinnerContactPersonFunction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Choosing a function enables save under the same name check as the text fields.
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Check if there is text
				if (editName.getText() != null && !"".equals(editName.getText().toString())) {
					enableItemSave();
				}
			}

			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
		return super.onCreateOptionsMenu(R.menu.activity_createcontactperson_menu, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		itemSave = menu.findItem(R.id.action_save);
		// Each time the menu is prepared, itemSave is looked up again and disabled; enableItemSave
		// and disableItemSave need this to have run first.
		disableItemSave();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		// Action Bar -> Save Button
		if (item.getItemId() == R.id.action_save) {
			// Check if all required information is filled
			if (Utils.areAllRequiredFieldsFilled(requiredFields)) {
				// Spinner gives -1 when nothing is selected. The bounds check then leaves
				// contactFunction null, as it does for any position outside the list.
				int selectedContactFuncPos = spinnerContactPersonFunction.getSelectedItemPosition();
				ContactPersonFunctionDTO contactFunction = null;
				if (selectedContactFuncPos >= 0 && contactPersonFunctionList.size() > selectedContactFuncPos) {
					contactFunction = contactPersonFunctionList.get(selectedContactFuncPos);
				}

				// A new contact gets the current customer, absolute ID -1 and the active flag.
				// ContactsActivity treats an absolute ID of zero or less as deletable.
				if (currentContactPerson == null) {
					currentContactPerson = new ContactPersonDTO();
					currentContactPerson.setCustomerID(currentCustomer.getId());
					currentContactPerson.setAbssoluteID(-1L);
					currentContactPerson.setActiveYN(true);
				}

				// An existing pending transaction is reused and keeps its creation time, status
				// and type. Only a contact without one gets a fresh transaction with status 1.
				transactionDTO = currentContactPerson.getTransaction();
				final boolean isNewTransaction = transactionDTO == null;

				if (transactionDTO == null) {

					transactionDTO = new TransactionDTO();
					transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
					transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
					transactionDTO.setStatus(1);

					if ("edit".equals(mode)) {
						// ContactsActivity restores old values on undo only for type 215; undoing
						// type 214 deletes the contact.
						transactionDTO.setType(215);
					} else {
						transactionDTO.setType(214);
					}

					transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
					transactionDTO.setRouteDto(currentRoute);
					// In off cycle mode no stop is stored on the transaction.
					if (!RouteAssistantApp.isOffCycleMode()) {
						transactionDTO.setStopID(currentStop.getOriginalID());
						transactionDTO.setStopDto(currentStop);
					}
					transactionDTO.setCustomerID(currentCustomer.getId());
					MobileDeviceDataDTO mobileDeviceDataDTO = new MobileDeviceDataDTO(
							RouteAssistantApp.getCurrentMobileDeviceID());

					transactionDTO.setMobileDeviceData(mobileDeviceDataDTO);
				}
				// long1 holds the absolute ID, long2 the local id, long3 the chosen function id
				// and long4 the function id before the first save. long3 and long4 keep their earlier
				// values when their source is null.
				transactionDTO.setLong1(currentContactPerson.getAbssoluteID());
				transactionDTO.setLong2(currentContactPerson.getId());

				// new contactPerson function
				if (contactFunction != null) {
					transactionDTO.setLong3(contactFunction.getId());
				}

				// old contactPerson function, only for a new transaction
				if (isNewTransaction && currentContactPerson.getContactPersonFunction() != null) {
					transactionDTO.setLong4(currentContactPerson.getContactPersonFunction().getId());
				}

				// string1 to string4 take the form's name, work phone, mobile and email. string5
				// to string8 take the contact's values before the lines below overwrite them,
				// only for a new transaction, so a reused one keeps the original values;
				// renaming "A" to "B" stores "B" in string1 and "A" in string5.
				transactionDTO.setString1(editName.getText().toString());
				transactionDTO.setString2(editWorkPhone.getText().toString());
				transactionDTO.setString3(editMobilePhone.getText().toString());
				transactionDTO.setString4(editEmail.getText().toString());

				if (isNewTransaction) {
					transactionDTO.setString5(currentContactPerson.getName());
					transactionDTO.setString6(currentContactPerson.getPhoneNumber());
					transactionDTO.setString7(currentContactPerson.getMobileNumber());
					transactionDTO.setString8(currentContactPerson.getEmail());
				}
				currentContactPerson.setName(editName.getText().toString());
				currentContactPerson.setEmail(editEmail.getText().toString());
				currentContactPerson.setMobileNumber(editMobilePhone.getText().toString());
				currentContactPerson.setPhoneNumber(editWorkPhone.getText().toString());
				// A null function clears the contact's function.
				currentContactPerson.setContactPersonFunction(contactFunction);

				try {
					TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
							new Callable<Void>() {

								@Override
								public Void call() throws Exception {
									// The transaction is stored first so the contact can reference
									// it. After the contact is stored, long2 is set again from its
									// id, which matters for a contact that had no row before this
									// save, and the transaction is stored a second time.
									DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
									currentContactPerson.setTransaction(transactionDTO);
									DatabaseHelper.getInstance().getContactPersonDbMgr()
											.createOrUpdate(currentContactPerson);
									transactionDTO.setLong2(currentContactPerson.getId());
									DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
									return null;
								}
							});
				} catch (Exception e) {
					// On failure the exception is only logged; the keyboard is still closed and
					// the activity still finishes.
					RaLog.e(TAG, e);
				}
				Utils.closeKeyboard(currentAct);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Restores the icon to full alpha, 255, while disableItemSave dims it to 70. mutate keeps the
	 * change off other users of the drawable.
	 */
	private void enableItemSave() {
		itemSave.setEnabled(true);
		Drawable drawable = itemSave.getIcon();
		drawable.mutate().setAlpha(255);
		itemSave.setIcon(drawable);
	}

	private void disableItemSave() {
		itemSave.setEnabled(false);
		Drawable drawable = itemSave.getIcon();
		drawable.mutate().setAlpha(70);
		itemSave.setIcon(drawable);
	}

	private void createRequiredFieldsMap() {
		// LinkedHashMap keeps the required fields in the order they are added.
		requiredFields = new LinkedHashMap<>();
		requiredFields.put(editName, getResources().getString(R.string.msgContactPersonName));

	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

	@Override
	public void mapObjectToView() {

	}

	@Override
	public void init() {

	}

	@Override
	public void initListeners() {

	}

}

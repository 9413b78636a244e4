/*
 * Provides the screen for writing a customer contact message, for a new contact, an edited
 * contact, or a wearer transfer, and stores it with a matching transaction record. The mode comes
 * from the launching intent and decides the title, which records are loaded, and how saving writes
 * the data. The spinners are filled from the database. Their displayed positions are mapped back
 * to the backing lists on save, accounting for any placeholder "?" entry. The save menu item is
 * enabled only while the message, contact person, category and follow-up date are all set. Saving
 * stores or updates the contact and its transaction, then closes the activity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.adapter.CustomSpinnerAdapter;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class CreateMessageActivity extends AppCompatActivity
{
	private static final String	TAG	= CreateMessageActivity.class.getName();

	/**
	 * Looked up in onPrepareOptionsMenu; itemSaveEnabled dereferences it, so it must be set before
	 * any enable or disable call reaches it.
	 */
	private MenuItem menuItemSave;

	private RouteDTO	currentRoute;
	private StopDTO		currentStop;
	private CustomerDTO	currentCustomer;
	private ContactDTO	currentContact;
	/**
	 * Shared by createNewMessageTransaction, updateNewMessageTransaction and storeTransaction; the
	 * first two fill it and storeTransaction writes whatever it holds.
	 */
	private TransactionDTO transactionDTO;

	private EditText	editMessage;
	private TextView	txtCustomerName;
	private TextView	txtCustomerNr;
	private TextView	txtFollowUpDate;
	private TextView	txtCause;
	private Spinner		spinnerContactCategory;
	private Spinner		spinnerContactPerson;
	private Spinner		spinnerCause;
	private ImageButton	btnSelectFollowUpDate;
	/**
	 * Follow-up date as a long from ABSDateUtils.fromLocalDateToLong. It stays 0 until a date is
	 * picked or restored, and setItemSaveEnabled treats 0 as unset.
	 */
	private long		followUpDate;

	private ArrayAdapter<String>	daCause;
	private ArrayAdapter<String>	daContactPerson;
	private ArrayAdapter<String>	aaContactCategory;

	private DatePickerFragment			datePickerFragment;

	/**
	 * The spinner lists below hold only descriptions; these lists keep the DTOs in the same order
	 * so a selected position can be turned back into an object.
	 */
	private List<ContactPersonDTO>	contactPersonsList;
	private List<ContactCategoryDTO>	contactCategoriesList;
	private List<ContactCauseDTO>		contactCauseList;
	private List<ContactPhraseDTO>		phrasesList;
	private Map<EditText, String> requiredFields;

	private ContactCategoryDTO defaultContactCategory;
	private int defaultCategoryPos;
	/**
	 * True when a "?" entry sits at position 0 of the contact person spinner, shifting every
	 * person one position down.
	 */
	private boolean redQuestionMarkContactPersonAdded;
	/**
	 * Mirrors the last enabled state of the save item so onPrepareOptionsMenu, which runs again
	 * whenever the menu is rebuilt, does not disable an item the user already made saveable.
	 */
	private boolean somethingChanged = false;

	/**
	 * Holds "edit", "wearerTransfer", or anything else for a new contact; null from the intent
	 * behaves like a new contact because every check uses "literal".equals(mode).
	 */
	private String mode = "";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_createmessage);

		// Views and data must exist before listeners attach, and initViewAndData already fills the
		// spinners.
		initViewAndData();
		initListeners();
		createRequiredFieldsMap();
	}

	private void refreshData()
	{
		try
		{
			// Loads the stop, route, customer and, in edit mode, the contact inside one database
			// transaction. A failure is only logged, so these fields can stay null afterwards.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), (Callable<Void>) () -> {
				currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
				currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
				currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

				if ("edit".equals(mode))
				{
					currentContact = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());
				}
				return null;
			});
		}
		catch (Exception e)
		{
			RaLog.e(TAG, e);
		}

		// Category is populated first because populateContactCategory also writes the customer
		// name and number into the header.
		populateContactCategory();
		populateContactPerson();
		populateContactCause();

		phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();

		// In edit mode the stored contact's values select the spinner entries by matching the
		// displayed text, so a renamed person or category is not found by this lookup.
		if ("edit".equals(mode) && currentContact != null)
		{
			if (currentContact.getContactPerson() != null && currentContact.getContactPerson().getName() != null)
			{
				int indexContactPerson = daContactPerson.getPosition(currentContact.getContactPerson().getName());
				spinnerContactPerson.setSelection(indexContactPerson);
			}
			if (currentContact.getCategory() != null && currentContact.getCategory().getDescription() != null) 
			{
				int indexContactCategory = aaContactCategory.getPosition(currentContact.getCategory().getDescription());
				spinnerContactCategory.setSelection(indexContactCategory);
			}
			if (currentContact.getCause() != null && currentContact.getCause().getDescription() != null)
			{
				int indexContactCause = daCause.getPosition(currentContact.getCause().getDescription());
				spinnerCause.setSelection(indexContactCause);
			}
			// The follow-up date is restored only when the contact has a transaction; otherwise
			// followUpDate stays 0 and the save item stays disabled until a date is picked.
			if (currentContact.getTransaction() != null)
			{
				followUpDate = currentContact.getFollowUpDate();
				String followUpDateString = ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(followUpDate)) +
											" " +
											ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(followUpDate).atStartOfDay(), false);
				txtFollowUpDate.setText(followUpDateString);
			}
			editMessage.setText(currentContact.getContactNotes());
			editMessage.setSelection(editMessage.getText().length());
		} else if (currentStop != null && currentStop.getContactPersonName() != null) {
			int indexContactPerson = daContactPerson.getPosition(currentStop.getContactPersonName());
			spinnerContactPerson.setSelection(indexContactPerson);
		}
	}

	private void populateContactCause()
	{
		contactCauseList = DatabaseHelper.getInstance().getContactCauseDBManager().getAllContactCauses();
		List<String> contactCauseDescList = new ArrayList<String>();
		for (ContactCauseDTO val : contactCauseList)
		{
			contactCauseDescList.add(val.getDescription());
		}

		// The cause spinner has no "?" entry, so its positions match contactCauseList directly.
		// With no causes, the spinner and its label are hidden instead of being given an adapter.
		if (!contactCauseDescList.isEmpty())
		{
			daCause = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, contactCauseDescList);
			daCause.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerCause.setAdapter(daCause);
		}
		else
		{
			spinnerCause.setVisibility(View.INVISIBLE);
			txtCause.setVisibility(View.INVISIBLE);
		}
	}

	private void populateContactPerson()
	{
		contactPersonsList = new ArrayList<>();

		List<ContactPersonDTO> contactPersons = DatabaseHelper.getInstance()
															  .getContactPersonDbMgr()
															  .getContactPersonsForCurrentCustomer(currentCustomer.getId());
		// Keeps persons with no transaction, and persons whose transaction type is anything other
		// than 216.
		for (ContactPersonDTO p : contactPersons)
		{
			TransactionDTO contactPersonTransaction = p.getTransaction();
			if (contactPersonTransaction == null)
			{
				contactPersonsList.add(p);
				continue;
			}

			if (contactPersonTransaction != null && contactPersonTransaction.getType() != 216)
			{
				contactPersonsList.add(p);
			}
		}

		List<String> contactPersonsListDesc = new ArrayList<String>();

		// The "?" placeholder is added only for two or more persons. With one person the spinner
		// shows just that name, already selected, so the person counts as filled. With three
		// persons the spinner shows "?", A, B, C.
		if (contactPersonsList.size() > 1)
		{
			redQuestionMarkContactPersonAdded = true;
			contactPersonsListDesc.add("?");
		}

		for (ContactPersonDTO val : contactPersonsList)
		{
			contactPersonsListDesc.add(val.getName());
		}
		daContactPerson = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, contactPersonsListDesc);
		daContactPerson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerContactPerson.setAdapter(daContactPerson);
	}

	private void populateContactCategory()
	{
		// Only categories flagged selectable on RA are offered; the order of this filtered list
		// defines the spinner positions used on save.
		contactCategoriesList = DatabaseHelper.getInstance()
											  .getContactCategoryDBManager()
											  .getAllContactCategories()
											  .stream()
											  .filter(ContactCategoryDTO::isSelectableOnRA)
											  .collect(Collectors.toList());
		aaContactCategory = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, getContactCategoryDescList());
		aaContactCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerContactCategory.setAdapter(aaContactCategory);
		// defaultCategoryPos is set inside getContactCategoryDescList, which runs in the adapter
		// construction just above, so it is current here.
		spinnerContactCategory.setSelection(defaultCategoryPos);
		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtCustomerNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
	}

	private List<String> getContactCategoryDescList()
	{
		List<String> contactCategoryDescList = new ArrayList<>();

		// Only the first category flagged as default is used. Without one, "?" is placed at
		// position 0 and preselected, so the user must choose a category.
		defaultContactCategory = contactCategoriesList.stream()
													  .filter(ContactCategoryDTO::isbDefault)
													  .findFirst()
													  .orElse(null);

		if (defaultContactCategory == null)
		{
			contactCategoryDescList.add("?");
			defaultCategoryPos = 0;
		}
		else
		{
			// without the "?" entry the spinner positions match the category list
			defaultCategoryPos = contactCategoriesList.indexOf(defaultContactCategory);
		}

		for (ContactCategoryDTO val : contactCategoriesList)
		{
			contactCategoryDescList.add(val.getDescription());
		}

		return contactCategoryDescList;
	}

	private void initViewAndData()
	{
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Other extras are ignored; only "mode" is read here.
			mode = bundle.getString("mode");
		}

		if ("edit".equals(mode))
		{
			setTitle(getString(R.string.titleEditMessage));
		}
		else if ("wearerTransfer".equals(mode))
		{
			setTitle(getString(R.string.titleWearerTransfer));
		}

		editMessage = findViewById(R.id.editMessage);
		txtCustomerName = findViewById(R.id.txtCustomerName);
		txtCustomerNr = findViewById(R.id.customerNr);
		spinnerContactPerson = findViewById(R.id.spinnerContactPerson);
		spinnerContactCategory = findViewById(R.id.spinnerCategory);
		spinnerCause = findViewById(R.id.spinnerCause);
		btnSelectFollowUpDate = findViewById(R.id.btnSelectFollowUpDate);
		txtFollowUpDate = findViewById(R.id.txtFollowUpDate);
		txtCause =  findViewById(R.id.txtCause);
		datePickerFragment = new DatePickerFragment();

		MobileDeviceDataDTO mobileDeviceData = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
		String abssoluteServerVersionString = mobileDeviceData.getAbssoluteVersion();
		// Message length is capped at 500 characters when the server version is above 90504, or
		// when its base version without release or patch is exactly 90502; other versions get no
		// length filter.
		if (Utils.isABSSoluteVersionGreaterThan(90504)
			|| 90502 == Utils.getAbssoluteServerVersionNoReleaseOrPatch(abssoluteServerVersionString))
		{
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(500);
			editMessage.setFilters(filterArray);
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// refreshData needs the views found above and the mode read from the intent.
		refreshData();
	}

	private void initListeners()
	{
		// The picked date goes through onDateChangedDatePickerFragment, which validates and stores
		// it.
		datePickerFragment.setDatePickerListener(this::onDateChangedDatePickerFragment);
		btnSelectFollowUpDate.setOnClickListener(v -> showDatePicketFragment());
		editMessage.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}		
			// Every edit re-evaluates whether saving is allowed, so clearing the text disables the
			// save item again.
			@Override public void afterTextChanged(Editable s)
			{
				setItemSaveEnabled();
			}
		});
		// Selection listeners also fire when the spinner positions are set programmatically in
		// refreshData.
		spinnerContactPerson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				setItemSaveEnabled();
			}
			
			@Override public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		spinnerContactCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				setItemSaveEnabled();
			}
			
			@Override public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		spinnerCause.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				setItemSaveEnabled();				
			}
			
			@Override public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

	}
	
	private void onDateChangedDatePickerFragment(int year, int month, int day)
	{
		LocalDate selectedDate = LocalDate.of(year, month, day);

		// LocalDate.compareTo returns a signed difference, so "> -1" accepts today and later dates
		// and rejects past dates. A rejected date leaves the previous followUpDate and text
		// unchanged.
		if (selectedDate.compareTo(LocalDate.now()) > -1)
		{
			String followUpDate = ABSDateUtils.getDayNameShortOfWeek(selectedDate) +
								  " " +
								  ABSDateUtils.formatDateUsingDeviceSettings(this, selectedDate.atStartOfDay(), false);
			txtFollowUpDate.setText(followUpDate);
			this.followUpDate = ABSDateUtils.fromLocalDateToLong(selectedDate);
		}
		else
		{
			CustomToast.showLong(getApplicationContext(), getString(R.string.msgDateCanotBeInThePast));
		}

		// Runs for both outcomes, so a rejected date cannot enable saving while followUpDate is
		// still 0.
		setItemSaveEnabled();
	}

	private void showDatePicketFragment()
	{
		// Guards against showing the same fragment twice after a quick second tap.
		if (!datePickerFragment.isAdded())
		{
			datePickerFragment.show(getSupportFragmentManager(), "datePicker");
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		super.getMenuInflater().inflate(R.menu.activity_createmessage_menu, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		final int itemID = item.getItemId();
		if (itemID == R.id.action_phrase)
		{
			Intent i = new Intent(getApplicationContext(), PhrasesActivity.class);
			// The phrase chosen there comes back through onActivityResult.
			startActivityForResult(i, 1);
			return true;
		}
		if (itemID == R.id.action_save)
		{
			// Only the message field is in requiredFields; the method stays on screen and returns
			// false when it is empty.
			if (!Utils.areAllRequiredFieldsFilled(requiredFields))
			{
				return false;
			}

			int positionContactPerson = spinnerContactPerson.getSelectedItemPosition();
			// Removes the "?" offset. With the spinner "?", A, B, position 2 becomes index 1,
			// which is B. Position 0 stays 0, but the save item is disabled while "?" is selected.
			if (redQuestionMarkContactPersonAdded && positionContactPerson >= 1)
			{
				positionContactPerson = positionContactPerson - 1;
			}

			ContactPersonDTO contactPerson = null;
			// An out-of-range or empty selection leaves contactPerson null, and the contact then
			// keeps any person it already had.
			if (positionContactPerson >= 0 && contactPersonsList.size() > positionContactPerson)
			{
				contactPerson = contactPersonsList.get(positionContactPerson);
			}	

			int positionContactCategory = spinnerContactCategory.getSelectedItemPosition();
			// The "?" entry exists only when there is no default category, so the offset is
			// removed only in that case.
			if (defaultContactCategory == null && positionContactCategory >= 1)
			{
				positionContactCategory = positionContactCategory - 1;
			}

			ContactCategoryDTO contactCategory = null;
			if (positionContactCategory >= 0 && contactCategoriesList.size() > positionContactCategory)
			{
				contactCategory = contactCategoriesList.get(positionContactCategory);
			}

			int positionContactCause = spinnerCause.getSelectedItemPosition();
			ContactCauseDTO contactCause = null;
			if (positionContactCause >= 0 && contactCauseList.size() > positionContactCause)
			{
				contactCause = contactCauseList.get(positionContactCause);
			}

			if (currentContact == null)
			{
				currentContact = new ContactDTO();
			}

			// The fields set below are overwritten on every save, including in edit mode, so an
			// edited contact also gets today's date as its new date.
			currentContact.setContactNotes(editMessage.getText().toString());
			currentContact.setCustomerID(currentCustomer.getId());
			currentContact.setAbssoluteID(-1L);
			currentContact.setNewDate(ABSDateUtils.fromLocalDateToLong(LocalDate.now()));
			currentContact.setNumber(-1L);
			currentContact.setPriority(1);
			if (contactPerson != null)
			{
				currentContact.setContactPerson(contactPerson);
			}
			if (contactCategory != null)
			{
				currentContact.setCategory(contactCategory);
			}
			currentContact.setStatus(ContactDTO.CONTACTSTATUS_NEW);
			if (contactCause != null)
			{
				currentContact.setCause(contactCause);
			}
			currentContact.setMessageViewed(true);
			currentContact.setFollowUpDate(followUpDate);

			// Edit updates the linked transaction or creates a missing one, then updates the
			// contact. A wearer transfer stores only a transaction, linked to the wearer, and
			// never writes the contact.
			if ("edit".equals(mode))
			{
				transactionDTO = currentContact.getTransaction();
				if (transactionDTO != null)
				{
					updateNewMessageTransaction();
				}
				else
				{
					createNewMessageTransaction();
				}
				DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
			}
			else if ("wearerTransfer".equals(mode))
			{
				createNewMessageTransaction();
			}
			else
			{
				// A new contact is created first so it has an id for the transaction's long7. It
				// is updated afterwards to persist the transaction link set in
				// createNewMessageTransaction.
				DatabaseHelper.getInstance().getContactDBManager().create(currentContact);
				createNewMessageTransaction();
				DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
			}
			Utils.closeKeyboard(this);
			// The activity closes even if the transaction step failed, because those failures are
			// only logged.
			finish();

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any returned intent is used regardless of request or result code; the phrase comes from
		// the "someValue" extra.
		if (data != null)
		{
			insertPhrase(data.getStringExtra("someValue"));
		}
	}

	public void insertPhrase(String phrase)
	{
		String message = editMessage.getText().toString();
		// Inserts at the selection start without replacing selected text. For "Hello world" with
		// the cursor at 5 and phrase "X", the result is "HelloX world". A missing cursor (-1)
		// inserts at the front.
		int selectionStartPos = editMessage.getSelectionStart();
		if (selectionStartPos < 0)
		{
			selectionStartPos = 0;
		}

		StringBuilder sb = new StringBuilder(message);
		sb.insert(selectionStartPos, phrase);
		editMessage.setText(sb.toString());
		// The cursor moves to the end of the text, not to the end of the inserted phrase.
		editMessage.setSelection(editMessage.getText().length());
	}

	private void createNewMessageTransaction()
	{
		try
		{
			transactionDTO = new TransactionDTO();
			transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			// Status is 1 in off-cycle mode and 0 otherwise; the stop is attached only outside
			// off-cycle mode.
			transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
			// Type 350 is used for a wearer transfer and 204 for every other message.
			transactionDTO.setType("wearerTransfer".equals(mode) ? 350 : 204);
			transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
			transactionDTO.setRouteDto(currentRoute);
			if (!RouteAssistantApp.isOffCycleMode())
			{
				transactionDTO.setStopID(currentStop.getOriginalID());
				transactionDTO.setStopDto(currentStop);
			}
			transactionDTO.setCustomerID(currentCustomer.getId());
			transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			// The contact must already have a person and a category; otherwise the exception is
			// caught below and no transaction is created.
			transactionDTO.setLong1(currentContact.getContactPerson().getId());
			transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
			if (currentContact.getCause() != null)
			{
				transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
			}
			if (!"wearerTransfer".equals(mode))
			{
				// A wearer-transfer contact is never stored, so it has no id to record.
				transactionDTO.setLong7(currentContact.getId());
			}
			transactionDTO.setLong8(currentContact.getContactPerson().getAbssoluteID());
			transactionDTO.setString1(currentContact.getContactNotes());
			transactionDTO.setLongDate1(followUpDate);

			WearerDTO wearer = null;
			if ("wearerTransfer".equals(mode))
			{
				wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
				transactionDTO.setWearerDto(wearer);
				transactionDTO.setWearerID(wearer.getWearerID());
				transactionDTO.setLong10(wearer.getWearerNumber());
				transactionDTO.setString2(wearer.getFullName());
			}

			// The transaction is created before it is linked, so the wearer or contact refers to a
			// stored record.
			DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

			if ("wearerTransfer".equals(mode) && wearer != null)
			{
				wearer.setTransaction(transactionDTO);
				DatabaseHelper.getInstance().getWearerDBMgr().update(wearer);
			}
			else
			{
				// The contact link is only set in memory here; the caller's later contact update
				// persists it.
				currentContact.setTransaction(transactionDTO);
			}
		}
		catch (Exception e)
		{
			RaLog.e(TAG, "" , e);
		}
	}

	private void updateNewMessageTransaction()
	{
		try
		{
			// Refreshes the timestamp, user and message payload, but leaves the type, status,
			// route, stop and customer set at creation.
			transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			transactionDTO.setLong1(currentContact.getContactPerson().getId());
			transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
			if (currentContact.getCause() != null)
			{
				transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
			}
			transactionDTO.setLong7(currentContact.getId());
			transactionDTO.setLong8(currentContact.getContactPerson().getAbssoluteID());
			transactionDTO.setString1(currentContact.getContactNotes());
			transactionDTO.setLongDate1(followUpDate);

			storeTransaction();
		}
		catch (Exception e)
		{
			RaLog.e(TAG, e);
		}
	}

	private void storeTransaction()
	{
		try
		{
			// The update runs inside a database transaction; a failure is logged and the contact
			// update in the caller still runs.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), (Callable<Void>) () -> {
				DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
				return null;
			});
		}
		catch (Exception e)
		{
			RaLog.e(TAG, e);
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menuItemSave = menu.findItem(R.id.action_save);
		if (!somethingChanged)
		{
			itemSaveEnabled(false);
		}
		
		// The phrase action is hidden when no phrases exist, since the phrase picker would offer
		// nothing.
		if (phrasesList.isEmpty())
		{
			final MenuItem menuItemPhrase = menu.findItem(R.id.action_phrase);
			menuItemPhrase.setVisible(false);
		}
		return true;
	}

	private static boolean isSpinnerFilled(Spinner spinner)
	{
		// Only the literal "?" placeholder counts as unfilled. A spinner with no items returns
		// null here, which counts as filled.
		return spinner != null && !"?".equals(spinner.getSelectedItem());
	}	
	
	private void setItemSaveEnabled()
	{
		// The cause spinner is not checked, so saving is possible without a cause.
		boolean cond = editMessage.getText() != null && !"".equals(editMessage.getText().toString())
						&& isSpinnerFilled(spinnerContactPerson)
						&& (spinnerContactPerson.getSelectedItem() != null
							|| currentContact != null && currentContact.getContactPerson() != null)
						&& followUpDate > 0
						&& isSpinnerFilled(spinnerContactCategory);
		itemSaveEnabled(cond);
	}
	
	private void itemSaveEnabled(boolean enabled)
	{
		menuItemSave.setEnabled(enabled);
		somethingChanged = enabled;
		final Drawable menuItemSaveIcon = menuItemSave.getIcon();
		// mutate() makes the alpha change apply to this icon only, not to other users of the same
		// drawable. Alpha 70 dims the disabled icon, and 255 makes it fully opaque.
		menuItemSaveIcon.mutate().setAlpha(enabled ? 255 : 70);
		menuItemSave.setIcon(menuItemSaveIcon);		
	}

	private void createRequiredFieldsMap()
	{
		// A LinkedHashMap keeps the insertion order of the fields and their empty-field messages.
		requiredFields = new LinkedHashMap<>();
		requiredFields.put(editMessage,
						   getResources().getString(R.string.msgEmptyMessage));
	}
}

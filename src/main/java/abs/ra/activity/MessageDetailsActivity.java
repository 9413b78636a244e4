/*
 * Shows one contact message, whose ID RouteAssistantApp holds as the current contact, together
 * with its customer, priority, title and follow-up note history. onCreate registers the back
 * handler and binds the views. onResume then reloads the stop, customer and contact inside one
 * database transaction, marks the message viewed and fills every field from those objects. The
 * intent extras calledFromRouteTasks and customerId change where the customer is read from, and
 * they make the back action clear the contact's check-before-route-start flag. Outside preview
 * route mode these changes are written back to the contact table.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Controller for the message details view.
 * 
 */
public class MessageDetailsActivity extends AppCompatActivity {

	private static final String TAG = MessageDetailsActivity.class.getName();
	private TextView txtCustomerNr, label, txtCallNr, txtDateDesc, labelDateDesc, txtCategory, txtMessage, txtContactPerson, txtContactPhone,
			txtPriority, txtFollowUpNotes, txtTitle;
	private TextView txtCustomerName;
	private LinearLayout layoutFollowUpNotes;
	private LinearLayout layoutBanner;
	private LinearLayout layoutTitle;
	/**
	 * Filled by refreshData; it may stay null, which onPrepareOptionsMenu checks before reading
	 * the access mode.
	 */
	private StopDTO currentStop;
	private CustomerDTO currentCustomer;
	private boolean calledFromRouteTasks;
	/**
	 * Read only from the intent, so it stays 0 when the extra is absent; it is used only when
	 * calledFromRouteTasks is true.
	 */
	private long customerId;
	private ContactDTO currentContact;

	private MenuItem itemReplyMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerOnBackPressed();
		setContentView(R.layout.activity_messagedetails);
		initViewsAndData();
	}

	/**
	 * Register listener to run callback function when back button is pressed.
	 */
	private void registerOnBackPressed() {
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Only when opened from route tasks and not in preview route mode is the contact's
				// check-before-route-start flag cleared and stored on leaving; in preview mode the
				// database is left untouched.
				if (calledFromRouteTasks) {
					if (!RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode")) {
						currentContact.setCheckBeforeRouteStart(false);
						DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
					}
				}
				// Disabling this callback before dispatching again lets the dispatcher fall
				// through to the default back handling, which closes the screen; while it is still
				// enabled, onBackPressed would call this same handler again.
				setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();
			}
		});
	}

	/**
	 * Initialize views and retrieve data.
	 */
	private void initViewsAndData() {
		txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
		txtCustomerNr = (TextView) findViewById(R.id.customerNr);
		label = (TextView) findViewById(R.id.txtCallNr);
		txtCallNr = (TextView) findViewById(R.id.callNr);
		txtDateDesc = (TextView) findViewById(R.id.date);
		labelDateDesc = (TextView) findViewById(R.id.txtDatum);
		txtCategory = (TextView) findViewById(R.id.category);
		txtMessage = (TextView) findViewById(R.id.message);
		txtContactPerson = (TextView) findViewById(R.id.contactPerson);
		txtContactPhone = (TextView) findViewById(R.id.txtContactPhone);
		txtPriority = (TextView) findViewById(R.id.prio);
		txtFollowUpNotes = (TextView) findViewById(R.id.txtFollowUpNotes);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		layoutBanner = (LinearLayout) findViewById(R.id.layoutBanner);

		// An absent extra leaves the flag false; the value is read as a Serializable and unboxed
		// through the Boolean cast.
		if (getIntent().hasExtra("calledFromRouteTasks"))
			calledFromRouteTasks = (Boolean) getIntent().getSerializableExtra("calledFromRouteTasks");
		if (getIntent().hasExtra("customerId")) {
			// The cast unboxes a Long; an extra of another type would throw ClassCastException
			// here.
			customerId = (long) getIntent().getSerializableExtra("customerId");
		}

		layoutFollowUpNotes = (LinearLayout) findViewById(R.id.layoutFollowUpNotes);
		layoutTitle = (LinearLayout) findViewById(R.id.layoutTitle);

		// get Data
		currentContact = DatabaseHelper.getInstance().getContactDBManager()
				.queryForId(RouteAssistantApp.getCurrentContactID());

		// Installing the toolbar as the action bar is what makes onCreateOptionsMenu populate it.
		setSupportActionBar(findViewById(R.id.toolbar));
		// Notes are drawn here once and again on every refreshFields.
		showFollowUpNotes();
	}

	/**
	 * Shows follow up notes.
	 */
	private void showFollowUpNotes() {
		// Clears earlier rows, because this runs on every resume and would otherwise duplicate
		// each note.
		layoutFollowUpNotes.removeAllViewsInLayout();
		// Re-reads the contact so that notes stored since the last call appear.
		currentContact = DatabaseHelper.getInstance().getContactDBManager()
				.queryForId(RouteAssistantApp.getCurrentContactID());
		// A pending transaction on the contact is shown first as a note, credited to the current
		// user with the transaction's creation time; string3 supplies the customer communication
		// name and string2 the note text.
		if (currentContact.getTransaction() != null) {
			String comsName = currentContact.getTransaction().getString3();
			String comsNameText = "";
			if (!Utils.isEmptyString(comsName)) {
				comsNameText = getResources().getString(R.string.lblCustomerComsName) + " " + comsName;
			} else {
				// An empty communication name yields null here rather than an unlabelled string.
				comsNameText = null;
			}
			LinearLayout followUpMessage = UIFactory.createFollowUpMessage(this, RouteAssistantApp.getCurrentUserName(),
					ABSDateUtils.formatMonthDayYearTimeFormat(currentContact.getTransaction().getCreationTimestamp()),
					comsNameText, currentContact.getTransaction().getString2());
			layoutFollowUpNotes.addView(followUpMessage);
		}
		// Stored notes follow the pending one, looked up by getAbssoluteID and shown in the order
		// getFollowUpNotes returns them.
		List<ContactFollowUpNoteDTO> noteList = DatabaseHelper.getInstance().getContactFollowUpNoteDBManager()
				.getFollowUpNotes(currentContact.getAbssoluteID());
		for (ContactFollowUpNoteDTO note : noteList) {
			String comsName = note.getCustomerComsNameWithLabel(this);
			LinearLayout followUpMessage = UIFactory.createFollowUpMessage(this, note.getUserFullName(),
					ABSDateUtils.formatMonthDayYearTimeFormat(note.getCreationTimestamp()), comsName, note.getNote());
			layoutFollowUpNotes.addView(followUpMessage);
		}
		// The header and list show when at least one note or a pending transaction exists;
		// otherwise they become INVISIBLE, which still keeps their space in the layout.
		txtFollowUpNotes.setVisibility(!noteList.isEmpty() || currentContact.getTransaction() != null ? LinearLayout.VISIBLE
				: LinearLayout.INVISIBLE);
		layoutFollowUpNotes.setVisibility(
				!noteList.isEmpty() || currentContact.getTransaction() != null ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume means changes made in ReplyMessageActivity show on return.
		refreshData();
	}

	/**
	 * Refresh data.
	 */
	private void refreshData() {
		try {
			// All reads and the contact update run in one ORMLite transaction; an exception is
			// only logged, and refreshFields still runs with whatever objects were loaded.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
					// From route tasks the customer comes from the intent's customerId; otherwise
					// it is the app-wide current customer.
					currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
							.queryForId(calledFromRouteTasks ? customerId : RouteAssistantApp.getCurrentCustomerID());
					if (calledFromRouteTasks) {
						// From route tasks the contact is read again by its own id instead of
						// reusing the object loaded in initViewsAndData.
						currentContact = DatabaseHelper.getInstance().getContactDBManager()
								.queryForId(currentContact.getId());
					}
					// The viewed flag is set on the object in every mode but is stored only
					// outside preview route mode.
					currentContact.setMessageViewed(true);
					if (calledFromRouteTasks) {
						// When the current stop ID is -1, the stop is looked up through the
						// customer so that onPrepareOptionsMenu can still check its access mode.
						if (RouteAssistantApp.getCurrentStopID() == -1) {
							currentStop = DatabaseHelper.getInstance().getStopDbMgr()
									.getStopDTOforCustomer(currentCustomer.getId());
						}
					}
					if (!RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode")) {
						DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
					}
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		refreshFields();
	}

	/**
	 * Fills fields with the message details.
	 */
	private void refreshFields() {
		layoutBanner.setVisibility(
				RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode") ? View.VISIBLE : View.GONE);
		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtCustomerNr.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		// A teleservices contact swaps labels and sources: SR number instead of call number, and
		// follow-up date instead of new date.
		label.setText(getResources().getString(isTeleservicesContact() ? R.string.txtSrNr : R.string.callnr));
		txtCallNr.setText(isTeleservicesContact() ? currentContact.getSrNumber() : String.valueOf(currentContact.getNumber()));
		labelDateDesc.setText(getResources().getString(isTeleservicesContact() ? R.string.txtErdDate : R.string.date));
		long date = isTeleservicesContact() ? currentContact.getFollowUpDate() : currentContact.getNewDate();
		date = date == 0 ? ABSDateUtils.getMaxDateLong() : date; // no date set: use max date
		// The stored long is turned into a LocalDate at start of day and formatted by device
		// settings, so any time of day is dropped.
		txtDateDesc.setText(ABSDateUtils.formatDateUsingDeviceSettings(this,
				ABSDateUtils.fromLongToLocalDate(date).atStartOfDay(), false));
		txtCategory.setText(currentContact.getCategory() != null ? currentContact.getCategory().getDescription() : "");
		txtMessage.setText(currentContact.getContactNotes());
		txtContactPerson.setText(getContactPersonName());
		txtContactPhone.setText(getContactPersonPhone());

		// Red is the default; a follow-up date of 0 is checked first and shows the notification
		// text in blue, priority 3 shows urgent, and anything else hides the view. For example,
		// follow-up date 0 with priority 3 shows the notification text, not urgent.
		txtPriority.setTextColor(Utils.getColor(R.color.textColorRed));
		txtPriority.setVisibility(View.VISIBLE);
		if (currentContact.getFollowUpDate() == 0) {
			txtPriority.setText(getResources().getString(R.string.msgNotification));
			txtPriority.setTextColor(Utils.getColor(R.color.textColorBlue));
		} else if (currentContact.getPriority() == 3) {
			txtPriority.setText(getResources().getString(R.string.urgent));
		} else {
			txtPriority.setVisibility(View.GONE);
		}
		// The title row shows only for a non-empty titles value.
		if (!Utils.isEmptyString(currentContact.getTitles())) {
			layoutTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(currentContact.getTitles());
		} else {
			layoutTitle.setVisibility(View.GONE);
		}
		showFollowUpNotes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_viewmessage_menu, menu);
		// Kept so that onPrepareOptionsMenu can hide the reply action.
		itemReplyMessage = menu.findItem(R.id.action_replymessage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_replymessage) {
			Intent replyMessage = new Intent(getApplicationContext(), ReplyMessageActivity.class);
			// Passes on the same source flags so that the reply screen resolves the same customer.
			replyMessage.putExtra("calledFromRouteTasks", calledFromRouteTasks);
			replyMessage.putExtra("customerId", customerId);
			if (calledFromRouteTasks)
				replyMessage.putExtra("calledFromRouteTasks", true);
			startActivity(replyMessage);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Outside off-cycle mode, a stop with access mode 3 hides reply; a null stop leaves it
		// visible.
		if (!RouteAssistantApp.isOffCycleMode()) {
			if (currentStop != null) {
				if (currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
					itemReplyMessage.setVisible(false);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Checks if this is a teleservices contact.
	 * 
	 * @return the boolean
	 */
	boolean isTeleservicesContact() {
		// Needs a loaded contact, the TELESERVICES module and a non-empty SR number; any one
		// missing gives false.
		return (currentContact != null) && RouteAssistantApp.hasModule("TELESERVICES") && !Utils.isEmptyString(currentContact.getSrNumber());
	}

	/**
	 * Free-text contact name wins over the linked contact person; an empty string is returned when
	 * neither is set.
	 */
	private String getContactPersonName() {
		if (!Utils.isEmptyString(currentContact.getContactName())) {
			return currentContact.getContactName();
		} else if (currentContact.getContactPerson() != null && currentContact.getContactPerson().getName() != null) {
			return currentContact.getContactPerson().getName();
		} else {
			return "";
		}
	}

	/**
	 * Same precedence as the name: free-text phone first, then the linked person's phone, else an
	 * empty string.
	 */
	private String getContactPersonPhone() {
		if (!Utils.isEmptyString(currentContact.getContactPhone())) {
			return currentContact.getContactPhone();
		} else if (currentContact.getContactPerson() != null && currentContact.getContactPerson().getPhoneNumber() != null) {
			return currentContact.getContactPerson().getPhoneNumber();
		} else {
			return "";
		}
	}

}

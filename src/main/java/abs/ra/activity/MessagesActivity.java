/*
 * Lists the current customer's contact messages and sends taps to the details, reply or edit
 * screens. refreshData loads the current stop and the customer's messages into a MessagesAdapter.
 * Selecting an item stores that message's ID as the app-wide current contact ID, which the opened
 * activity and actionYes read back. A long press may open a yes/no dialog; while it shows,
 * isQuestionYesNoPopVisible stops the list from reloading, and actionYes then deletes or reverts
 * the local change and its transaction. A stop with access mode 3 outside off-cycle mode blocks
 * creating and editing.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ContactPersonUtils;
import abs.ra.util.CustomToast;
import abs.ra.webservices.rest.ContactDataSyncRestProcess;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class MessagesActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
	private static final String TAG = MessagesActivity.class.getName();
	private RouteDTO currentRoute;
	private StopDTO currentStop;
	private ListView listView;
	private MessagesAdapter messagesAdapter;
	private MenuItem itemCreateMessage;
	private MenuItem itemSyncContactsMessages;
	/**
	 * Set when the delete dialog is shown; actionYes and actionNo clear it.
	 */
	private boolean isQuestionYesNoPopVisible;

	public void setQuestionYesNoPopVisible(boolean value) {
		this.isQuestionYesNoPopVisible = value;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState, R.layout.activity_messages);
			// The route is loaded once here; its original route ID is used for contact sync.
			// Failures are only logged.
			this.currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
					.queryForId(RouteAssistantApp.getCurrentRouteID());
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	@Override
	protected void onResume() {
		// Skips the reload while the dialog is open, so the list is not rebuilt under it.
		if(!isQuestionYesNoPopVisible ) {
			refreshData();
		}
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_messages_menu, menu);
		itemCreateMessage = menu.findItem(R.id.action_createmessage);
		itemSyncContactsMessages = menu.findItem(R.id.action_synccontactmessages);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!RouteAssistantApp.isOffCycleMode()) {
			// Access mode 3 disables create and dims its icon to alpha 70 of 255; mutate keeps
			// that alpha from changing other users of the same drawable.
			if (currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
				itemCreateMessage.setEnabled(false);
				Drawable itemIcon = itemCreateMessage.getIcon();
				itemIcon.mutate().setAlpha(70);
				itemCreateMessage.setIcon(itemIcon);
			} else {
				itemCreateMessage.setEnabled(true);
			}
		} else {
			itemCreateMessage.setEnabled(true);
		}
		// Sync shows only with the ROUTEASSISTANTCONTACTSYNC module and the REST web service
		// setting both on.
		itemSyncContactsMessages.setVisible(RouteAssistantApp.hasModule("ROUTEASSISTANTCONTACTSYNC") && RouteAssistantApp.getDevicePreferences().isRestWebService());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == R.id.action_createmessage) {
			// A message can be created only when the customer has at least one contact person;
			// otherwise a notice is shown.
			List<ContactPersonDTO> customerContactPersonList = DatabaseHelper.getInstance().getContactPersonDbMgr()
					.getContactPersonsForCurrentCustomer(RouteAssistantApp.getCurrentCustomerID());
			if (customerContactPersonList.isEmpty()) {
				ContactPersonUtils.showMessageNoContactPersonsDefined(getSupportFragmentManager());
			} else {
				Intent createMessage = new Intent(getApplicationContext(), CreateMessageActivity.class);
				startActivity(createMessage);
			}
			return true;
		} else if (item.getItemId() == R.id.action_synccontactmessages) {
			// Sends the stored update-contact-message transactions with the route's original ID.
			ContactDataSyncRestProcess.callSynchronizeContactData(this, true, DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsTypeUpdateContactMessage(), currentRoute.getOriginalRouteID(), null);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	public void refreshData() {
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());
		List<ContactDTO> messagesList = DatabaseHelper.getInstance().getContactDBManager()
				.getMessages(currentCustomer.getId());
		// The adapter and list binding are created once; later calls only swap the list and
		// notify.
		if (messagesAdapter == null) {
			this.messagesAdapter = new MessagesAdapter(this.getApplicationContext(), this,
					messagesList);
			this.listView = (ListView) findViewById(R.id.listMessages);
			this.listView.setAdapter(messagesAdapter);
		}

		messagesAdapter.messagesList = messagesList;

		// Notifying through runOnUiThread puts the update on the UI thread whatever thread calls
		// refreshData.
		runOnUiThread(() -> messagesAdapter.notifyDataSetChanged());
	}

	@Override
	public void init() {
		this.listView = (ListView) findViewById(R.id.listMessages);
		setSupportActionBar(findViewById(R.id.toolbar));
	}

	@Override
	public void initListeners() {
		this.listView.setOnItemClickListener((parent, view, position, id) -> onItemClickListenerForListView(parent, position));
		this.listView.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> onItemLongClickListenerForListView(position));
	}

	/**
	 * A long press stores the pressed contact, blocks with a toast for access mode 3 or
	 * transaction status 2, offers deletion for a negative abssoluteID and an undo for transaction
	 * type 205; other messages get no dialog.
	 */
	private boolean onItemLongClickListenerForListView(int position) {
		RouteAssistantApp.setCurrentContactID(messagesAdapter.getItemId(position));
		ContactDTO currentContact = DatabaseHelper.getInstance().getContactDBManager()
				.queryForId(RouteAssistantApp.getCurrentContactID());
		if (!RouteAssistantApp.isOffCycleMode()) {
			if (currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
				CustomToast.showLong(getApplicationContext(),
						getResources().getString(R.string.msgTransactionRouteCompleted));
				return true;
			}
		}

		if (currentContact.getTransaction() != null
				&& currentContact.getTransaction().getStatus().intValue() == 2) {
			CustomToast.showLong(getApplicationContext(),
					getResources().getString(R.string.msgTransactionCancelUpload));
			return true;
		} else {
			Bundle arg0 = new Bundle();
			FragmentManager fragManager = getSupportFragmentManager();
			QuestionYesNoDialog questionYesNoDialog = null;
			if (currentContact.getAbssoluteID() < 0) {
				questionYesNoDialog = new QuestionYesNoDialog();
				arg0.putString("PARAM_TITLE",
						getResources().getString(R.string.titleWarning));
				arg0.putString("PARAM_MESSAGE",
						getResources().getString(R.string.deleteMessage));
				questionYesNoDialog.setArguments(arg0);
				questionYesNoDialog.show(fragManager, getResources().getString(R.string.deleteMessage));
				setQuestionYesNoPopVisible(true);
			} else if (currentContact.getTransaction() != null
					&& currentContact.getTransaction().getType().intValue() == 205) {
				questionYesNoDialog = new QuestionYesNoDialog();
				arg0.putString("PARAM_TITLE",
						getResources().getString(R.string.titleWarning));
				arg0.putString("PARAM_MESSAGE",
						getResources().getString(R.string.undoUpdateMsg));
				questionYesNoDialog.setArguments(arg0);
				questionYesNoDialog.show(fragManager, getResources().getString(R.string.deleteContactPerson));
			}
		}
		// The current contact ID is set again after refreshing so that actionYes acts on the
		// pressed message.
		refreshData();
		RouteAssistantApp.setCurrentContactID(messagesAdapter.getItemId(position));
		return true;
	}

	private void onItemClickListenerForListView(AdapterView<?> parent, int position) {
		// Clears the highlight on every visible row before opening the new one.
		for (int i = 0; i < parent.getChildCount(); i++) {
			// set the background to @android:color/transparent programmatically
			parent.getChildAt(i).setBackgroundColor(
					Color.TRANSPARENT);
		}
		itemCreateMessage.setVisible(true);
		RouteAssistantApp.setCurrentContactID(messagesAdapter.getItemId(position));

		ContactDTO contactDTO;
		contactDTO = DatabaseHelper.getInstance().getContactDBManager()
				.queryForId(messagesAdapter.getItemId(position));

		// Off-cycle or non-mode-3 stops allow editing: a positive ID with a transaction and a
		// follow-up date above 0 opens reply, other positive IDs open details, and 0 or negative
		// IDs open CreateMessageActivity in edit mode. A blocked stop always opens details.
		if (RouteAssistantApp.isOffCycleMode() || !(currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS)) {
			if (contactDTO.getAbssoluteID() > 0) {
				if (contactDTO.getTransaction() != null && contactDTO.getFollowUpDate() > 0) {
					Intent replyMessageIntent = new Intent(getApplicationContext(), ReplyMessageActivity.class);
					startActivity(replyMessageIntent);
				} else {
					Intent viewMessageIntent = new Intent(getApplicationContext(), MessageDetailsActivity.class);
					startActivity(viewMessageIntent);
				}
			} else {
				Intent editContactMessageIntent = new Intent(getApplicationContext(), CreateMessageActivity.class);
				editContactMessageIntent.putExtra("mode", "edit");
				startActivity(editContactMessageIntent);
			}
		} else {
			Intent viewMessage = new Intent(getApplicationContext(), MessageDetailsActivity.class);
			startActivity(viewMessage);
		}
	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

	@Override
	public void mapObjectToView() {
		// Builds a new adapter each call unless the dialog is showing.
		if(!isQuestionYesNoPopVisible) {
			CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
					.queryForId(RouteAssistantApp.getCurrentCustomerID());
			List<ContactDTO> messagesList = DatabaseHelper.getInstance().getContactDBManager()
					.getMessages(currentCustomer.getId());
			this.messagesAdapter = new MessagesAdapter(this.getApplicationContext(), this,
					messagesList);
			this.messagesAdapter.notifyDataSetChanged();
			this.listView.setAdapter(messagesAdapter);
		}
	}

	@Override
	public void actionYes() {
		// Inside one transaction, type 204 deletes the contact, type 205 restores follow-up notes
		// from string10 and unlinks the transaction, and the transaction row is deleted for any
		// type. The list refreshes only on success, while the dialog flag is cleared either way.
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					ContactDTO currentContact = DatabaseHelper.getInstance().getContactDBManager()
							.queryForId(RouteAssistantApp.getCurrentContactID());
					TransactionDTO transaction = currentContact.getTransaction();

					if (transaction != null) {
						if (transaction.getType().intValue() == 204) {
							DatabaseHelper.getInstance().getContactDBManager().delete(currentContact);
						}
						if (transaction.getType().intValue() == 205) {
							currentContact.setFollowUpNotes(transaction.getString10());
							currentContact.setTransaction(null);
							DatabaseHelper.getInstance().getContactDBManager().update(currentContact);

						}
						DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
					}
					return null;
				}
			});
			refreshData();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		setQuestionYesNoPopVisible(false);
	}

	@Override
	public void actionNo() {
		setQuestionYesNoPopVisible(false);
	}
}

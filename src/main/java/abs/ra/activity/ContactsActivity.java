/*
 * Shows the contact persons of the current customer and lets the user open, delete or undo them.
 * Route, stop, customer and contact person are identified through the current IDs held by
 * RouteAssistantApp. init loads the customer that refreshData needs, and refreshData reloads the
 * stop and the list whenever the screen is mapped or resumed. A tap stores the chosen contact ID
 * and opens ViewContactPersonActivity. A long press stores that ID, checks whether a change is
 * allowed and may show a QuestionYesNoDialog, whose answer arrives in actionYes or actionNo;
 * actionYes re-reads the stored ID.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.CustomToast;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class ContactsActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

	private static final String TAG = ContactsActivity.class.getName();

	private ListView listView;
	private ContactPersonsAdapter contactPersonsAdapter;
	CustomerDTO customerDTO;
	private MenuItem itemCreateContactPerson;
	StopDTO stopDTO;
	RouteDTO currentRoute;
	/**
	 * While true, onResume and mapObjectToView skip reloading the list; actionYes and actionNo set
	 * it back to false.
	 */
	private boolean isQuestionYesNoPopVisible;

	public void setQuestionYesNoPopVisible(boolean val) {
		this.isQuestionYesNoPopVisible = val;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_contacts);
	}

	@Override
	protected void onResume() {
		if (!isQuestionYesNoPopVisible) {
			refreshData();
		}
		super.onResume();
	}

	@Override
	public void init() {

		listView = (ListView) findViewById(R.id.listContacts);

		TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNo = (TextView) findViewById(R.id.txtAccountNoHeader);

		// These lookups must come first: refreshData reads customerDTO's id, and
		// onPrepareOptionsMenu reads stopDTO's access mode.
		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		customerDTO = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		txtCustomerName.setText(customerDTO.getCustomerName());
		txtAccountNo.setText(String.valueOf(customerDTO.getCustomerNumber()));

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	@Override
	public void initListeners() {

		listView.setOnItemClickListener((parent, view, position, id) -> {
			for (int index = 0; index < parent.getChildCount(); index++) {
				parent.getChildAt(index).setBackgroundColor(Color.TRANSPARENT);
			}
			// Needs itemCreateContactPerson, which onCreateOptionsMenu sets.
			itemCreateContactPerson.setVisible(true);

			// The chosen contact reaches the next screen only through this stored ID, because the
			// intent carries no extras.
			RouteAssistantApp.setCurrentContactPersonID(contactPersonsAdapter.getItemId(position));
			Intent viewContactPersonIntent = new Intent(getApplicationContext(), ViewContactPersonActivity.class);
			startActivity(viewContactPersonIntent);
		});

		listView.setOnItemLongClickListener((parent, view, position, id) -> {
			// Completed stops can't be changed outside off cycle mode
			if (!RouteAssistantApp.isOffCycleMode()) {
				// Outside off cycle mode, a stop whose access mode is 3 blocks any change, and the
				// press is consumed.
				if (stopDTO.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
					CustomToast.showLong(getApplicationContext(),
							getResources().getString(R.string.msgTransactionRouteCompleted));
					return true;
				}
			}

			// Stored before the lookup so that the dialog answer handled in actionYes works on
			// this same contact.
			RouteAssistantApp.setCurrentContactPersonID(contactPersonsAdapter.getItemId(position));

			final ContactPersonDTO contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr()
					.queryForId(RouteAssistantApp.getCurrentContactPersonID());

			// A linked transaction with status 2 stops the long press here with a toast.
			if (contactPerson.getTransaction() != null && contactPerson.getTransaction().getStatus() == 2) {
				CustomToast.showLong(getApplicationContext(),
						getResources().getString(R.string.msgTransactionCancelUpload));
				return true;
			}

			final FragmentManager fragmentManager = getSupportFragmentManager();
			Bundle bundle = new Bundle();

			// An absolute ID of zero or less includes contacts made by
			// CreateContactPersonActivity, which sets it to -1. Such a contact is offered for
			// deletion only when no replacement transaction and no linked transaction point at it.
			// If both exist, the replacement warning wins.
			if (contactPerson.getAbssoluteID() <= 0) {
				TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager()
						.getLinkedTransaction(contactPerson.getId());

				if (DatabaseHelper.getInstance().getTransactionDBManager()
						.getReplacementTransaction(contactPerson.getId()) != null) {
					CustomToast.showLong(getApplicationContext(),
							getResources().getString(R.string.WarningDeleteReplaced));
				} else if (transaction != null) {
					CustomToast.showLong(getApplicationContext(),
							getResources().getString(R.string.msgContactLinkedTrans));
				} else {
					QuestionYesNoDialog questionDialog = new QuestionYesNoDialog();

					bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
					bundle.putString("PARAM_MESSAGE",
							getResources().getString(R.string.deleteContactPersonMsg2));
					questionDialog.setArguments(bundle);
					questionDialog.show(fragmentManager,
							getResources().getString(R.string.deleteContactPerson));
				}

			} else if (contactPerson.getTransaction() != null) {
				// A contact with a positive absolute ID and a pending transaction is offered an
				// undo. With a positive ID and no transaction, no dialog is shown.
				QuestionYesNoDialog questionDialog = new QuestionYesNoDialog();

				if (contactPerson.getTransaction().getType() == 215) {
					bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
					bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.undoUpdateMsg));
				} else if (contactPerson.getTransaction().getType() == 216) {
					bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
					bundle.putString("PARAM_MESSAGE",
							getResources().getString(R.string.undoReplacementMsg));
				}

				questionDialog.setArguments(bundle);
				questionDialog.show(fragmentManager, getResources().getString(R.string.deleteContactPerson));
			}

			// Runs before the dialog is answered; actionYes reloads the list again after the
			// change.
			refreshData();

			RouteAssistantApp.setCurrentContactPersonID(contactPerson.getId());
			return true;
		});
	}

	@Override
	public void mapObjectToView() {
		if (!isQuestionYesNoPopVisible) {
			refreshData();
		}
	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

	private void refreshData() {
		stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		List<ContactPersonDTO> contactPersonsList = DatabaseHelper.getInstance().getContactPersonDbMgr()
				.getContactPersonsForCurrentCustomer(customerDTO.getId());
		// Display the result in a listview
		if (contactPersonsAdapter == null) {
			// The adapter is built once; later calls only swap its list and notify it, keeping the
			// same adapter on the list view.
			contactPersonsAdapter = new ContactPersonsAdapter(getApplicationContext(), this, contactPersonsList);
			listView = (ListView) findViewById(R.id.listContacts);
			listView.setAdapter(contactPersonsAdapter);
		}
		contactPersonsAdapter.contactPersonsList = contactPersonsList;
		// runOnUiThread runs the notify at once when already on the UI thread, and otherwise posts
		// it.
		runOnUiThread(() -> contactPersonsAdapter.notifyDataSetChanged());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Triggers creation of options menu.
		getMenuInflater().inflate(R.menu.activity_contactpersons_menu, menu);
		itemCreateContactPerson = menu.findItem(R.id.action_create);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		if (item.getItemId() == R.id.action_create) {
			Intent createContactPerson = new Intent(getApplicationContext(), CreateContactPersonActivity.class);
			startActivity(createContactPerson);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!RouteAssistantApp.isOffCycleMode()) {
			// The create action is disabled and its icon dimmed to alpha 70 out of 255. mutate
			// keeps the alpha change from reaching other users of the same drawable.
			if (stopDTO.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
				itemCreateContactPerson.setEnabled(false);
				Drawable drawable = itemCreateContactPerson.getIcon();
				drawable.mutate().setAlpha(70);
				itemCreateContactPerson.setIcon(drawable);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void actionYes() {
		try {
			// All reverting and deleting runs in one database transaction, so a failure rolls back
			// every step. The error is only logged, and the list is refreshed anyway.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {

							ContactPersonDTO contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr()
									.queryForId(RouteAssistantApp.getCurrentContactPersonID());

							TransactionDTO t = contactPerson.getTransaction();

							if (t != null) {
								// CreateContactPersonActivity gives an edit type 215 and stores
								// the previous name, work phone, mobile and email in string5 to
								// string8 and the previous function id in long4. These values are
								// written back before the transaction is deleted.
								if (t.getType() == 215) {
									contactPerson.setName(t.getString5());
									contactPerson.setPhoneNumber(t.getString6());
									contactPerson.setMobileNumber(t.getString7());
									contactPerson.setEmail(t.getString8());
									ContactPersonFunctionDTO contactPersonFunc = DatabaseHelper
											.getInstance().getContactPersonFunctionDBMgr()
											.queryForId(t.getLong4());
									contactPerson.setContactPersonFunction(contactPersonFunc);
									contactPerson.setTransaction(null);
									DatabaseHelper.getInstance().getContactPersonDbMgr()
											.update(contactPerson);

									DatabaseHelper.getInstance().getTransactionDBManager().delete(t);
								}

								// With type 216 the contact keeps its data and only loses the link
								// to the transaction.
								if (t.getType() == 216) {
									contactPerson.setTransaction(null);
									DatabaseHelper.getInstance().getContactPersonDbMgr().update(contactPerson);

									DatabaseHelper.getInstance().getTransactionDBManager().delete(t);
								}

								// CreateContactPersonActivity gives a new contact type 214. The
								// transaction is deleted, and because such a contact has absolute
								// ID -1, the check below deletes the contact too.
								if (t.getType() == 214) {
									DatabaseHelper.getInstance().getTransactionDBManager().delete(t);
								}
							}
							// Any contact with an absolute ID of zero or less is deleted, with or
							// without a transaction; this is the path the plain delete prompt
							// leads to.
							if (contactPerson.getAbssoluteID() <= 0) {
								DatabaseHelper.getInstance().getContactPersonDbMgr().delete(contactPerson);
							}
							return null;
						}
					});

		} catch (Exception e) {
			RaLog.e(TAG, "Error deleting contact Person", e);
		}

		refreshData();
		setQuestionYesNoPopVisible(false);
	}

	@Override
	public void actionNo() {
		// Declining leaves the database untouched.
		setQuestionYesNoPopVisible(false);
	}
}

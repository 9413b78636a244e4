/*
 * Shows one contact person of the current customer, lets the user phone them, and offers edit and
 * replace actions. mapObjectToView loads the person, stop, route and customer by the IDs held in
 * RouteAssistantApp. The menu callbacks and actionReplace then read these fields, so they depend
 * on that load having succeeded. Replacing goes through DeleteContactPersonDialog, which calls
 * back into actionReplace or actionNoDelete. A replacement is stored as a type-216 transaction
 * linked to the person, and that link later disables edit and replace. Phone calls pass through
 * PermissionsUtil and end in onPermissionGranted.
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
import abs.ra.fragment.DeleteContactPersonDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.PermissionsUtil;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class ViewContactPersonActivity extends BasicActivity implements DeleteContactPersonDialog.OnDeleteContactPersonListener, PermissionsUtil.PermissionListener {
	
	private static final String TAG = ViewContactPersonActivity.class.getName();
	ContactPersonDTO currentContactPerson;
	StopDTO currentStop;
	RouteDTO currentRoute;
	CustomerDTO currentCustomer;
	TransactionDTO transactionDTO;

	/**
	 * Records which number the last tapped call link asked for. It is set before the permission
	 * check and read in onPermissionGranted, because the permission flow does not carry it.
	 */
	private boolean isMobileNumber;


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_viewcontactperson);		
	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

	@Override
	public void mapObjectToView() {
		try {
			// All four records load in one database transaction. Any failure logs the error and
			// closes the screen, so the view code below never runs with unloaded fields.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance()
					.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					currentContactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr()
							.queryForId(RouteAssistantApp.getCurrentContactPersonID());
					
					currentStop = DatabaseHelper.getInstance().getStopDbMgr()
							.queryForId(RouteAssistantApp.getCurrentStopID());
					
					currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
							.queryForId(RouteAssistantApp.getCurrentRouteID());
					
					currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
							.queryForId(RouteAssistantApp.getCurrentCustomerID());
					
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, "", e);
			finish();
			return;
		}
		
		TextView headerEditText = (TextView) this.findViewById(R.id.txtCustomerNameHeader);
		TextView headerEditNumber = (TextView) this.findViewById(R.id.txtAccountNoHeader);			
		headerEditText.setText(currentCustomer.getCustomerName());
		headerEditNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		
		TextView txtViewContactPersonName = (TextView) this.findViewById(R.id.name);
		txtViewContactPersonName.setText(String.valueOf(currentContactPerson.getName()));
		
		TextView txtViewContactPersonFunction = (TextView) this.findViewById(R.id.function);
		ContactPersonFunctionDTO cpf = currentContactPerson.getContactPersonFunction();
		if (null != cpf) {
			txtViewContactPersonFunction.setText(String.valueOf(cpf.getFunctionDescription()));
		}

		TextView txtViewMobilePhone = (TextView) this.findViewById(R.id.mobilePhone);
		txtViewMobilePhone.setText(String.valueOf(currentContactPerson.getMobileNumber()));

		TextView txtViewWorkPhone = (TextView) this.findViewById(R.id.workPhone);
		txtViewWorkPhone.setText(String.valueOf(currentContactPerson.getPhoneNumber()));
				
		TextView txtViewEmail = (TextView) this.findViewById(R.id.email);
		txtViewEmail.setText(String.valueOf(currentContactPerson.getEmail()));
		
		// Long2 of a type-216 transaction holds the replacing person's ID, as written by
		// actionReplace, so that person's name is looked up and shown. Otherwise the replacement
		// label and its value are hidden.
		if (currentContactPerson.getTransaction() != null && currentContactPerson.getTransaction().getType().intValue() == 216) {
			TextView txtViewReplacedBy = (TextView) this.findViewById(R.id.replaceByPerson);
			long contactPersonID = currentContactPerson.getTransaction().getLong2();
			txtViewReplacedBy.setText((DatabaseHelper.getInstance().getContactPersonDbMgr().queryForId(contactPersonID).getName()));
		} else {
			TextView txtViewReplaced = (TextView) this.findViewById(R.id.txtReplaced);
			txtViewReplaced.setVisibility(View.GONE);
			
			TextView txtViewReplacedBy = (TextView) this.findViewById(R.id.replaceByPerson);
			txtViewReplacedBy.setVisibility(View.GONE);
		}

		TextView txtViewWorkPhoneLink = this.findViewById(R.id.callWorkPhone);
		 txtViewWorkPhoneLink.setOnClickListener(view -> {
			 // The flag is set before the permission check because the grant may arrive later,
			 // through onRequestPermissionsResult.
			 isMobileNumber = false;
			PermissionsUtil.checkPermissionAndDoAction(ViewContactPersonActivity.this, PermissionsUtil.REQUEST_PHONE);
		});

		TextView txtMobilePhoneLink = this.findViewById(R.id.callMobilePhone);
		txtMobilePhoneLink.setOnClickListener(view -> {
			isMobileNumber = true;
			PermissionsUtil.checkPermissionAndDoAction(ViewContactPersonActivity.this, PermissionsUtil.REQUEST_PHONE);
		});

		// Makes onPrepareOptionsMenu run again now that the person and stop are loaded.
		this.invalidateOptionsMenu();

	
	}

	/**
	 * ACTION_CALL dials directly, which is why the links check the phone permission first.
	 */
	private void openCallIntent(String phone) {
		Intent intentPhone = new Intent(Intent.ACTION_CALL);
		intentPhone.setData(Uri.parse("tel:" + phone));
		this.startActivity(intentPhone);
	}

	@Override
	public void initListeners() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(R.menu.activity_viewcontactperson_menu, menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		//must disable "Edit" and "Replace" if there is a replacement ALREADY pending
		//also disable these options outside off-cycle mode when the stop's access mode is 3
		if ((currentContactPerson.getTransaction() != null && currentContactPerson.getTransaction().getType().intValue() == 216) || 
				(!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS)) {
			// Edit is disabled rather than hidden, so it stays visible but cannot be chosen.
			MenuItem ediMenuItem = menu.findItem(R.id.action_edit);	
			ediMenuItem.setEnabled(false);
			
			//Make the disabled item look faded!!!
			Drawable drawable = ediMenuItem.getIcon();
			// mutate gives this icon its own drawable state, so the alpha of 70 (out of 255) does
			// not fade other uses of the same resource.
			drawable.mutate().setAlpha(70);
			ediMenuItem.setIcon(drawable);
		}

		// Replace has stricter conditions than edit: any linked transaction blocks it, and so does
		// a negative absolute ID.
		if ((currentContactPerson.getAbssoluteID() < 0) || (currentContactPerson.getTransaction() != null) || 
				(!RouteAssistantApp.isOffCycleMode() && currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS)) {
			MenuItem replaceMenuItem = menu.findItem(R.id.action_replace);	
			replaceMenuItem.setEnabled(false);
			
			//Make the disabled item look faded!!!
			Drawable drawable = replaceMenuItem.getIcon();
			drawable.mutate().setAlpha(70);
			replaceMenuItem.setIcon(drawable);
		
		}
			
		super.onPrepareOptionsMenu(menu);
		
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemID = menuItem.getItemId();
		if (itemID == R.id.action_edit) {
			final Intent intent = new Intent(this.getApplicationContext(),
					CreateContactPersonActivity.class);
			intent.putExtra("mode", "edit");
			startActivity(intent);
		} else if (itemID == R.id.action_replace) {
			Bundle bundle = new Bundle();
			// Replacement proceeds only for a positive absolute ID with no linked transaction.
			// Otherwise the tap does nothing but still reports the item as handled.
			if (currentContactPerson.getAbssoluteID() > 0 && currentContactPerson.getTransaction() == null) {
				//warn if there is already a pending replacement for this contact person
				TransactionDTO transaction;
				// The database is also checked for a replacement transaction, which covers one not
				// linked on the in-memory person.
				transaction = DatabaseHelper.getInstance().getTransactionDBManager()
								.getReplacementTransaction(currentContactPerson.getId());
				if (null != transaction){
					CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.WarningReplaceReplaced));
				}//replace action would be possible only if there are 2 or more contact persons
				else if(!onlyOneContactPerson()){
					// The dialog reports the chosen replacement through actionReplace, or
					// cancellation through actionNoDelete.
					DeleteContactPersonDialog dialog = new DeleteContactPersonDialog();					
					bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.deleteContactPersonMsg));
					dialog.setArguments(bundle);
					dialog.show(getSupportFragmentManager(), getResources().getString(R.string.deleteContactPerson));	
				}
				else{
					CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReplaceTheOnlyContact));	
				}
			}
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}	

	@Override
	public void init() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	@Override
	public void actionReplace(long replacedByContactPersonID, long replacementValue) {
		transactionDTO = new TransactionDTO();
		
		transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		transactionDTO.setStatus(1);
		transactionDTO.setType(216);
		transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
		transactionDTO.setRouteDto(currentRoute);
		
		if(!RouteAssistantApp.isOffCycleMode()) {
			transactionDTO.setStopID(currentStop.getOriginalID());
			transactionDTO.setStopDto(currentStop);
		}
		
		transactionDTO.setCustomerID(currentCustomer.getId());
		transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transactionDTO.setLong1(currentContactPerson.getAbssoluteID());
		transactionDTO.setLong2(replacedByContactPersonID);
		transactionDTO.setLong3(replacementValue);
		
		try {
			// Creating the transaction and linking it to the person run in one database
			// transaction, so either both are stored or neither is.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance()
					.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					
					DatabaseHelper.getInstance()
							.getTransactionDBManager().create(transactionDTO);
					
					currentContactPerson.setTransaction(transactionDTO);
					 
					DatabaseHelper.getInstance().getContactPersonDbMgr().update(currentContactPerson);
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
			// Clears the in-memory link set inside the callable so the object matches the
			// rolled-back data. The screen stays open and shows the error text.
			currentContactPerson.setTransaction(null);
			CustomToast.showLong(getApplicationContext(), String.valueOf(e.getLocalizedMessage()));
			return;
		}
		// On success the screen closes, leaving the replacement pending.
		finish();
	}
	
	@Override
	public void actionNoDelete() {
		this.finish();
	}
		
	
	/**
	 * Returns true when getOtherContactPersons yields no element, meaning this person is the
	 * customer's only contact.
	 */
	private boolean onlyOneContactPerson() {
		return !DatabaseHelper.getInstance().getContactPersonDbMgr()
										.getOtherContactPersons(currentContactPerson).iterator().hasNext();
	}

	@Override
	public void onPermissionGranted(PermissionsUtil requestContext) {
		// Chooses the number according to the flag set by the tapped link.
		openCallIntent(isMobileNumber ? currentContactPerson.getMobileNumber() : currentContactPerson.getPhoneNumber());
	}

	/**
	 * Handle permissions
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {

		// Hands the result for REQUEST_PHONE to PermissionsUtil, which checks grantResults and
		// acts on this listener.
		PermissionsUtil.actionOnPermissionGranted(requestCode,
				grantResults,
				this,
				PermissionsUtil.REQUEST_PHONE);
	}

}

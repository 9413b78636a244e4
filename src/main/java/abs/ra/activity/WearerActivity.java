/*
 * Drives a screen that adds a wearer to the current customer, copies an existing wearer ("make
 * alike"), or modifies one. The mode is picked in init from the app's current transaction type and
 * add-alike flag. init loads the route, stop, customer and wearer and builds the form and its
 * spinners. initListeners wires those spinners and fields so that edits enable the save item, and
 * mapObjectToView copies a stored wearer into the form. In add and make-alike modes, the
 * add-product button validates with isObjectValid, builds a WearerDTO with mapViewToObject, saves
 * it as an inactive wearer and opens product or size selection. In modify mode, the save item
 * writes a -311 transaction with the pre-edit values (only if none exists yet) and a 311
 * transaction with the new values, then updates the wearer; it may first ask whether to flag the
 * wearer's garments.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.GenderDTO;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.InputFilterMinMax;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Implements the yes/no dialog listener so the garment-flag question asked during a modify save
 * can call back into actionYes or actionNo.
 */
public class WearerActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener{

	private Button btnWearerAddProduct;
	private EditText txtNumber, txtFirstName, txtLastName, txtEmblemName, txtAdmin, txtBank, txtLocker, txtRemark;
	private Spinner spinnerFunction, spinnerDepartment, spinnerConsPoint, spinnerGender, spinnerReason, spinnerBank, spinnerLocker;

	private CustomerDTO currentCustomer;
	private RouteDTO currentRoute;
	private ArrayAdapter<ConsumptionPointDTO> adapterConsPoint;
	
	/**
	 * 0 adds a wearer, 1 modifies the stored wearer, 2 makes a new wearer like an existing one;
	 * set in init and read throughout to choose fields, titles and save paths.
	 */
	private Integer mode = 0;
	private WearerDTO wearerDTO = null;
	private StopDTO currentStop = null;
	
	
	private MenuItem itemSaveWearer;
	
	private LinearLayout layoutWearerConsPoint;
	
	/**
	 * Existing 311 (new values) and -311 (pre-edit values) transactions for the wearer, located by
	 * setTransModifWearer just before a save; null when none exist yet.
	 */
	private TransactionDTO trans311;
	private TransactionDTO trans311neg;
	/**
	 * The -311 transaction of the current wearer, kept only when exactly one exists;
	 * refreshLockerCmb reads its string10, the pre-edit locker code, so that locker stays
	 * selectable.
	 */
	private TransactionDTO oldWearerValues = null;
	
	/**
	 * Suggested number for a new wearer; stays -1 when the transaction type is 311, because the
	 * wearer's own number is shown then.
	 */
	private long defaultWearerNr = -1;
	/**
	 * Bank choices for the bank spinner; after init it holds the empty string as the "no bank"
	 * entry and is sorted.
	 */
	private ArrayList<String> wearerBanksList;
	
	private List<ConsumptionPointDTO> wearerConsPointsList;
	List<DepartmentDTO> wearerDepartmentsList;
	List<WearerFunctionDTO> wearerFunctionsList;
	List<GenderDTO> wearerGendersList;
	List<ReasonCodeDTO> wearerReasonCodesList;
	/**
	 * Lockers offered for the selected bank, rebuilt by refreshLockerCmb each time the bank
	 * changes.
	 */
	List<String> wearerLockersListPerBank;
	
	private WearerFunctionDTO wearerFunction = null;
	
	/**
	 * Maps each field that must be filled to the message shown when it is empty;
	 * textChangedForBank adds and removes the locker field at run time.
	 */
	private Map<EditText, String> requiredFields;
	/**
	 * Database ID of the wearer opened on this screen, taken in init before
	 * deleteTemporaryWearersForThisCustomer can reset the current wearer ID; sent to size
	 * selection in make-alike mode.
	 */
	private long parentWearerId = -1;
	
	/**
	 * Wearer copied in make-alike mode; stays 0 when the intent has no "originalWearerID" extra.
	 */
	private long makeAlikeOriginalWearerID;
	/**
	 * Any non-zero configured value switches the free-text locker field to a numeric keyboard.
	 */
	private long lockerNumberNumeric;
	/**
	 * Locker position recorded by the first locker-spinner callback; -1 until then, and kept as a
	 * field so it survives when the listener is installed again.
	 */
	private int initialLockerPosition = -1;
	
	private void registerOnBackPressed()
	{
		// The callback disables itself before calling the dispatcher, so the dispatcher runs the
		// default back handling instead of calling this callback again.
		this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();

				// Runs after the back dispatch; the helper only deletes anything when the
				// transaction type is 300.
				deleteTemporaryWearersForThisCustomer();
				// Leaving a make-alike copy clears the add-alike flag and brings the wearer list
				// back; CLEAR_TOP removes the activities stacked above it.
				if(mode == 2) {
					RouteAssistantApp.setAddALikeMode(false);
					Intent i = new Intent(getApplicationContext(), WearersActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_wearer_add);

		registerOnBackPressed();
		
		// The extra holds a Long; mapObjectToView uses it in mode 2 to read the source wearer's
		// department.
		if (getIntent().hasExtra("originalWearerID")) {
			this.makeAlikeOriginalWearerID = (Long) getIntent().getSerializableExtra("originalWearerID");
		}	
		
		// The map is keyed by the txtNumber and txtLastName view references and its message
		// depends on mode, so those must already be set when this runs.
		createRequiredFieldsMap();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wearer_add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		itemSaveWearer = menu.findItem(R.id.action_wearerSave);
		// Only modify mode saves through the menu; the item starts disabled and dimmed until an
		// edit calls enableItemSave.
		itemSaveWearer.setVisible((mode == 1)? true : false);
		disableItemSave();
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public void init() {
		// Example: type 300 with the add-alike flag gives mode 2, type 300 without it gives mode
		// 0, and any other type, such as 311, gives mode 1.
		if(RouteAssistantApp.getCurrentTransactionType() == 300)
			this.mode = RouteAssistantApp.isAddALikeMode()? 2 : 0;
		else
			this.mode = 1;

		// Looks up the stored pre-edit snapshot (type -311) of the current wearer; more than one
		// match is ignored.
		ArrayList<TransactionDTO> transFilteredPerModifyWearer = (ArrayList<TransactionDTO>) DatabaseHelper.getInstance().getTransactionDBManager().getTransactionDTOforWearerIDAndTransactionTypes(RouteAssistantApp.getCurrentWearerID(), -311);
		if(transFilteredPerModifyWearer != null && transFilteredPerModifyWearer.size() == 1){
			oldWearerValues = transFilteredPerModifyWearer.get(0);
		}
	
		this.currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
		this.currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		this.currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		
		TextView txtCustomerNameHeader = (TextView)findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNoHeader = (TextView)findViewById(R.id.txtAccountNoHeader);
		
		if(currentCustomer!=null){
			txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
			txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		}
		
		this.wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		
		// An existing wearer means modify or make-alike; its ID is saved as parentWearerId first
		// because the delete below sets the current wearer ID to -1 when the type is 300.
		if(this.wearerDTO != null){			
			parentWearerId = RouteAssistantApp.getCurrentWearerID(); 
			deleteTemporaryWearersForThisCustomer();	
			this.wearerFunction = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(wearerDTO.getFunctionID()); 
		}
		
		txtNumber = (EditText)findViewById(R.id.txtWearerNr);
		// Accepts only numbers from 1 to 999999999999 and at most 12 characters.
		txtNumber.setFilters(new InputFilter[]{ new InputFilterMinMax(this, 1, 999999999999L, getResources().getString(R.string.txtWearerNr)), new InputFilter.LengthFilter(12)});
		// Outside modify (type 311) a fresh number is proposed: the configured DEFAULTWEARERNR
		// value selects how the DB manager derives it, and for value 2 a non-zero result is
		// incremented, e.g. 1205 becomes 1206. A result of 0 leaves the field empty.
		if(RouteAssistantApp.getCurrentTransactionType() != 311){
			ConfigurationDTO configValue = RouteAssistantApp.getConfigurationObject("DEFAULTWEARERNR");
			defaultWearerNr = DatabaseHelper.getInstance().getWearerDBMgr().getDefaultNewWearerNumber(Integer.parseInt(configValue.getPropertyValue()), currentCustomer.getId());
			if(defaultWearerNr != 0 && Integer.parseInt(configValue.getPropertyValue()) == 2)
				defaultWearerNr ++;
			txtNumber.setText((defaultWearerNr == 0)? "" : ""+defaultWearerNr);
		}
		
		ConfigurationDTO configValue = RouteAssistantApp.getConfigurationObject("LOCKERNUMBERNUMERIC");
		if (configValue != null) lockerNumberNumeric = Integer.parseInt(configValue.getPropertyValue());
		
		TextView labelWearerLastName = (TextView)findViewById(R.id.labelWearerLastName); 
		// In modify mode the last-name field holds the full name; mapViewToObject and
		// isObjectValid treat it the same way.
		if(mode == 1)
			labelWearerLastName.setText(getResources().getString(R.string.txtFullName));

		this.txtFirstName = (EditText)findViewById(R.id.txtWearerFirstName);
		this.txtLastName = (EditText)findViewById(R.id.txtWearerLastName);
		this.txtEmblemName = (EditText)findViewById(R.id.txtWearerEmblemName);  
		
		TextView txtWearerFunction = (TextView)findViewById(R.id.txtWearerFunction);
		this.spinnerFunction = (Spinner)findViewById(R.id.cmbWearerFunction);
		this.wearerFunctionsList = DatabaseHelper.getInstance().getWearerFunctionDBMgr().getAllWearerFunctionPerCustomer(currentCustomer.getId());
		// A blank WearerFunctionDTO goes to index 0 as the "no function" choice; the click handler
		// and function listener act only on a function whose id is above 0.
		if(wearerFunctionsList != null && !wearerFunctionsList.isEmpty())
			this.wearerFunctionsList.add(0, new WearerFunctionDTO());
		ArrayAdapter adapterWearerFunction = new ArrayAdapter<WearerFunctionDTO>(this, android.R.layout.simple_spinner_dropdown_item,wearerFunctionsList);
		spinnerFunction.setAdapter(adapterWearerFunction);
		
		// With no functions for the customer, the label and spinner are hidden.
		if(wearerFunctionsList == null || wearerFunctionsList.isEmpty()){
			txtWearerFunction.setVisibility(View.GONE);
			spinnerFunction.setVisibility(View.GONE);				
		}
		spinnerDepartment = (Spinner)findViewById(R.id.cmbWearerDepartment);
		wearerDepartmentsList = DatabaseHelper.getInstance().getDepartmentDBMgr().getAllDepartmentsPerCustomer(currentCustomer.getId());
		ArrayAdapter adapterDepartment = new ArrayAdapter<DepartmentDTO>(this, android.R.layout.simple_spinner_dropdown_item,wearerDepartmentsList);
		spinnerDepartment.setAdapter(adapterDepartment);   
		
		layoutWearerConsPoint = (LinearLayout)findViewById(R.id.layoutWearerConsPointEdit);
		spinnerConsPoint = (Spinner)findViewById(R.id.cmbWearerConsPoint);
		// Creates adapterConsPoint only under the same condition that the department listener
		// checks before it uses that adapter.
		initConsumptionPoint();
		
		LinearLayout layoutWearerBankLocker = (LinearLayout)findViewById(R.id.layoutWearerBankLocker);
		LinearLayout layoutCmbWearerBankLocker = (LinearLayout)findViewById(R.id.layoutCmbWearerBankLocker);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		
		txtAdmin = (EditText)findViewById(R.id.txtWearerAddAdminNr);
		
		// On every keystroke the emblem name is replaced by the whole first name, overwriting
		// anything typed into the emblem field.
		this.txtFirstName.addTextChangedListener(new TextWatcher() {       	 
			
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				txtEmblemName.setText(txtFirstName.getText());
			}
		});	
		
		// Gender is shown unless hidden by configuration, no genders exist or the existing wearer has none
		WearerDTO wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		if(RouteAssistantApp.getIntegerConfigurationValue("HIDEGENDERFIELD") == 0 
				&& !DatabaseHelper.getInstance().getGenderDBManager().queryForAll().isEmpty() 
				&& (wearer == null || wearer.getGender() != null)){
			this.spinnerGender = (Spinner)findViewById(R.id.cmbWearerGender);
			this.wearerGendersList = DatabaseHelper.getInstance().getGenderDBManager().queryForAll();
			if(wearerGendersList != null && !wearerGendersList.isEmpty()){
				ArrayAdapter gendersDataAdapter = new ArrayAdapter<GenderDTO>(this,	android.R.layout.simple_spinner_dropdown_item, wearerGendersList);
				spinnerGender.setAdapter(gendersDataAdapter);
				// Preselects the gender whose code is "N"; getIndexForGender falls back to index 0
				// when no gender has that code.
				spinnerGender.setSelection(getIndexForGender(spinnerGender, "N"));
			}else{
				ArrayAdapter gendersDataAdapter = new ArrayAdapter(this,	android.R.layout.simple_spinner_item);
				gendersDataAdapter.add(getResources().getString(R.string.txtNoGenderDefined));
				spinnerGender.setAdapter(gendersDataAdapter);
				spinnerGender.setSelection(0);
			}
		}else 				 
			findViewById(R.id.layoutGender).setVisibility(View.GONE);
		
		TextView txtWearerViewReason = (TextView)findViewById(R.id.txtWearerViewReason);
		this.spinnerReason = (Spinner)findViewById(R.id.cmbWearerReason);
		
		wearerReasonCodesList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(300);
		// Reason codes are those defined for transaction type 300.
		if(wearerReasonCodesList != null && !wearerReasonCodesList.isEmpty()){
			ArrayAdapter<ReasonCodeDTO> reasonsDataAdapter = new ArrayAdapter<ReasonCodeDTO>(this,	android.R.layout.simple_spinner_dropdown_item, wearerReasonCodesList);
			spinnerReason.setAdapter(reasonsDataAdapter);    		
		}else{
			// The placeholder is a String, not a ReasonCodeDTO, so isObjectValid rejects it in add
			// and make-alike modes.
			ArrayAdapter reasonsDataAdapter = new ArrayAdapter(this,	android.R.layout.simple_spinner_item);
			reasonsDataAdapter.add(getResources().getString(R.string.txtNoReasonDefined));
			spinnerReason.setAdapter(reasonsDataAdapter);
			spinnerReason.setSelection(0);
		}			
		
		TextView txtWearerTextRemark = (TextView)findViewById(R.id.txtWearerTextRemark);
		this.txtRemark = (EditText)findViewById(R.id.txtWearerRemark);  
    		
    	btnWearerAddProduct = (Button) findViewById(R.id.btnWearerAddProduct);
		
		// Customers with locker management choose bank and locker from spinners; others type them
		// into free-text fields.
		if(currentCustomer.isLockerManagement()){
			layoutWearerBankLocker.setVisibility(View.GONE);
			this.spinnerBank = (Spinner)findViewById(R.id.cmbWearerBank);
			// In modify mode the wearer's own bank goes into the list first, so it is offered even
			// without free lockers; an empty bank code is kept only when a locker code is set.
			if(mode == 1 && wearerDTO != null && wearerDTO.getBankCode() != null
				&& (!"".equals(wearerDTO.getBankCode()) || ("".equals(wearerDTO.getBankCode()) && wearerDTO.getLockerCode()!= null && !"".equals(wearerDTO.getLockerCode())))){
					wearerBanksList = new ArrayList<String>();
					wearerBanksList.add(((!"".equals(wearerDTO.getBankCode()))? wearerDTO.getBankCode() : wearerDTO.getBankCode()));
			}
			
			// Banks that have free lockers are appended, skipping ones already listed.
			ArrayList<LockerDTO> inventoryLockerList = DatabaseHelper.getInstance().getLockerDBMgr().getAllBanksWithFreeLockers(currentCustomer.getId());
			if(inventoryLockerList!=null){
				if(wearerBanksList==null){
					wearerBanksList = new ArrayList<String>();
				}
				for(LockerDTO item: inventoryLockerList){
					if(!wearerBanksList.contains(item.getBank())){
						wearerBanksList.add(item.getBank());
					}

				}
			
			}
			String bank = null;
			
			// The empty string is added once as the "no bank" entry; sorting puts it first, so
			// position 0 and the initial bank are "".
			if(wearerBanksList!=null){
				if(!wearerBanksList.contains(""))
					wearerBanksList.add("");
				Collections.sort(wearerBanksList);
			}
			
			if(wearerBanksList != null && !wearerBanksList.isEmpty()){
				ArrayAdapter<String> banksDataAdapter = new ArrayAdapter<String>(this,	android.R.layout.simple_spinner_dropdown_item, wearerBanksList);
				spinnerBank.setAdapter(banksDataAdapter);
				bank = (String)spinnerBank.getSelectedItem();
			}    		
			
			this.spinnerLocker = (Spinner)findViewById(R.id.cmbWearerLocker);  
			// Needs spinnerLocker assigned just above, since refreshLockerCmb sets its adapter.
			refreshLockerCmb(bank);
			// Modify mode selects the wearer's bank and locker by counting positions in the lists;
			// the locker list at this point is the one built for the initially selected bank, and
			// the bank listener rebuilds it for the bank selected here.
			if(mode == 1 && wearerDTO != null){
				if(wearerBanksList != null && !wearerBanksList.isEmpty()){	
					if(wearerLockersListPerBank != null && !wearerLockersListPerBank.isEmpty()){
						int bankPosition = -1;
						int lockerPositionSelection = -1;
						for (String bankName : wearerBanksList) {
							bankPosition += 1;
							if(bankName.equals(wearerDTO.getBankCode()))
								break;    								
						}
						if(spinnerBank != null && spinnerBank.getVisibility() == View.VISIBLE)
							spinnerBank.setSelection(bankPosition);
						
						for (String lockerName : wearerLockersListPerBank) {
							lockerPositionSelection += 1;
							if(lockerName.equals(wearerDTO.getLockerCode()))
								break;    								
						}
						if(spinnerLocker != null && spinnerLocker.getVisibility() == View.VISIBLE)
							spinnerLocker.setSelection(lockerPositionSelection);
					}
				}
			}		
			
		}else{
			layoutCmbWearerBankLocker.setVisibility(View.GONE);
			this.txtBank = (EditText) findViewById(R.id.txtWearerBank);
			this.txtLocker = (EditText) findViewById(R.id.txtWearerLocker);
			if(lockerNumberNumeric != 0)
				txtLocker.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
    		    	
    	// Sets title and button label per mode; modify hides reason, remark and the add-product
    	// button, since it saves only through the menu.
    	switch (mode) {
    	case 0:
			setTitle(R.string.addWearer);
			btnWearerAddProduct.setText(R.string.btnAddProduct);
			break;
		case 1:
			setTitle(R.string.modifyWearer);
    		txtWearerViewReason.setVisibility(View.GONE);
    		spinnerReason.setVisibility(View.GONE);
    		txtWearerTextRemark.setVisibility(View.GONE);
    		txtRemark.setVisibility(View.GONE);
    		btnWearerAddProduct.setVisibility(View.GONE);
			break;
		case 2:
			setTitle(R.string.makeLikeWearer);
			btnWearerAddProduct.setText(R.string.btnSelectSizes);
			break;
		default:
			break;
		}
    	
    	
	}
	
	private void initConsumptionPoint(){
		// Consumption points appear only in add and make-alike modes when enabled; the list starts
		// empty and the department listener fills it.
		if(RouteAssistantApp.showWearerConsumptionPoint() && mode != 1){
			this.wearerConsPointsList = new ArrayList<ConsumptionPointDTO>();
			this.adapterConsPoint = new ArrayAdapter<ConsumptionPointDTO>(this, android.R.layout.simple_spinner_dropdown_item,this.wearerConsPointsList);
			this.spinnerConsPoint.setAdapter(adapterConsPoint);
			this.layoutWearerConsPoint.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void initListeners() {
		
		setItemSelectedListenerOnSpinnerBank();
		
		if (btnWearerAddProduct != null) {
			// Mode 1 hides this button, so only modes 0 and 2 do anything here.
			btnWearerAddProduct.setOnClickListener((View v) -> {
				Intent myIntent;
				long reasonCodeID;
			 	switch (mode) {
                    case 0:
                        // Add mode: validate, save the new wearer, then open size selection when
                        // the chosen function has standard inventories, or product selection
                        // otherwise.
                        if (!isObjectValid()) {
							break;
                        }
                        {
                            WearerDTO wearer = (WearerDTO) mapViewToObject();
                            reasonCodeID = ((ReasonCodeDTO) spinnerReason.getSelectedItem()).getReasonCodeID();
                            // isObjectValid has already required a consumption point when they are
                            // shown, so the selected item is non-null here.
                            if (RouteAssistantApp.showWearerConsumptionPoint())
                                RouteAssistantApp.setCurrentConsumptionPointID(((ConsumptionPointDTO) spinnerConsPoint.getSelectedItem()).getId());
                            // Saves the wearer and makes its new ID the app's current wearer ID
                            // before the next screen opens.
                            if (wearer != null) createOrUpdateNewWearer(wearer);
                            WearerFunctionDTO wFunction = (WearerFunctionDTO) spinnerFunction.getSelectedItem();
                            // Only a real function (id above 0) with standard inventories sets
                            // add-by-function mode and passes the function ID to size selection.
                            if (wFunction != null && wFunction.getId() > 0) {
                                boolean wearerHasInventories = DatabaseHelper.getInstance().getStandardInventoryDBMgr().hasStandardInventoriesAssigned(wFunction.getId());
                                if (wearerHasInventories) {
                                    RouteAssistantApp.setAddByFunctionMode(true);
                                    myIntent = new Intent(getApplicationContext(), SelectWearerInvSizesActivity.class);
                                    myIntent.putExtra("wearerFunctionID", wFunction.getId());
                                    myIntent.putExtra("reasonCodeID", reasonCodeID);
                                    startActivity(myIntent);
                                } else {
                                    RouteAssistantApp.setAddByFunctionMode(false);
                                    myIntent = new Intent(getApplicationContext(), SelectProductActivity.class);
                                    if (RouteAssistantApp.getCurrentTransactionType() == 300)
                                        myIntent.putExtra("reasonCodeID", reasonCodeID);
                                    startActivity(myIntent);
                                }
                            } else {
                                RouteAssistantApp.setAddByFunctionMode(false);
                                myIntent = new Intent(getApplicationContext(), SelectProductActivity.class);
                                myIntent.putExtra("reasonCodeID", reasonCodeID);
                                startActivity(myIntent);
                            }
							return;
                        }
                    // Make-alike mode: mapViewToObject always builds a new WearerDTO, so the
                    // source wearer is not changed; size selection gets the source's ID as
                    // parentWearerID.
                    case 2:
                        if (!isObjectValid()) {
							return;
                        }
                        myIntent = new Intent(getApplicationContext(), SelectWearerInvSizesActivity.class);
                        myIntent.putExtra("parentWearerID", parentWearerId);
                        WearerDTO newAlikeWearer = (WearerDTO) WearerActivity.this.mapViewToObject();
                        myIntent.putExtra("reasonCodeID", ((ReasonCodeDTO) spinnerReason.getSelectedItem()).getReasonCodeID());
                        if (newAlikeWearer != null) {
                            createOrUpdateNewWearer(newAlikeWearer);
                        }
                        if (RouteAssistantApp.showWearerConsumptionPoint())
                            RouteAssistantApp.setCurrentConsumptionPointID(((ConsumptionPointDTO) spinnerConsPoint.getSelectedItem()).getId());
                        startActivity(myIntent);
					break;
					default:
						break;
				}  	
			});
		}
		
		if (spinnerFunction != null) {
			spinnerFunction.setOnItemSelectedListener(new OnItemSelectedListener(){
				// The first onItemSelected after the adapter is set only records the starting
				// position; later moves to a different position enable save, and moving back does
				// not disable it. The department, consumption-point and gender listeners follow
				// the same pattern.
				private boolean isSpinnerInitialized = false;
				private int lastFunctionPosition = -1;
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1,
						int position, long arg3) {
					if (!isSpinnerInitialized) {
						isSpinnerInitialized = true;
						lastFunctionPosition = position;
					} else {
						if (position != lastFunctionPosition) {
							lastFunctionPosition = position;
							enableItemSave();
						}
					}			
					// The button reads "select sizes" when the chosen function has standard
					// inventories or in make-alike mode, otherwise "add product".
					WearerFunctionDTO wFunction = (WearerFunctionDTO) spinnerFunction.getSelectedItem();
					if( wFunction != null && wFunction.getId() > 0){
						boolean wearerHasInventories = DatabaseHelper.getInstance().getStandardInventoryDBMgr().hasStandardInventoriesAssigned(wFunction.getId());
						if(wearerHasInventories)
							btnWearerAddProduct.setText(R.string.btnSelectSizes);
						else{
							btnWearerAddProduct.setText((mode == 2)? R.string.btnSelectSizes : R.string.btnAddProduct);
						}
					}else{
						btnWearerAddProduct.setText((mode == 2)? R.string.btnSelectSizes : R.string.btnAddProduct);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {					
				}
			});
		}
		
		if (spinnerDepartment != null) {
			spinnerDepartment.setOnItemSelectedListener(new OnItemSelectedListener(){
				private boolean isSpinnerInitialized = false;
				private int lastDepartmentPosition = -1;
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1,
						int position, long arg3) {
					if (!isSpinnerInitialized) {
						isSpinnerInitialized = true;
						lastDepartmentPosition = position;
					} else {
						if (position != lastDepartmentPosition) {
							lastDepartmentPosition = position;
							enableItemSave();
						}
					}			
					DepartmentDTO department = (DepartmentDTO) spinnerDepartment.getSelectedItem();
					// This condition matches the one in initConsumptionPoint, so adapterConsPoint
					// exists whenever it is cleared and refilled here with the department's
					// consumption points.
					if(RouteAssistantApp.showWearerConsumptionPoint() && department != null && department.getId() > 0 && mode != 1){												
						adapterConsPoint.clear();
						wearerConsPointsList = DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsPerDepartment(department.getId());
						adapterConsPoint.addAll(wearerConsPointsList);
						adapterConsPoint.notifyDataSetChanged();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {					
				}
			});
		}
		
		if (spinnerConsPoint != null) {
			spinnerConsPoint.setOnItemSelectedListener(new OnItemSelectedListener(){
				private boolean isSpinnerInitialized = false;
				private int lastConsPointPosition = -1;
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1,
						int position, long arg3) {
					if (!isSpinnerInitialized) {
						isSpinnerInitialized = true;
						lastConsPointPosition = position;
					} else {
						if (position != lastConsPointPosition) {
							lastConsPointPosition = position;
							enableItemSave();
						}
					}								
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {					
				}
			});
		}		

		if (spinnerGender != null) {
			spinnerGender.setOnItemSelectedListener(new OnItemSelectedListener(){
				private boolean isSpinnerInitialized = false;
				private int lastGenderPosition = -1;
				@Override
				public void onItemSelected(AdapterView<?> parent, View arg1,
						int position, long arg3) {
					if (!isSpinnerInitialized) {
						isSpinnerInitialized = true;
						lastGenderPosition = position;
					} else {
						if (position != lastGenderPosition) {
							lastGenderPosition = position;
							enableItemSave();
						}
					}	
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapter) {					
				}
			});
		}	
		
		// One shared watcher: any completed text change in these fields enables the save item.
		TextWatcher textChangeListener = new TextWatcher(){
		
		    @Override
		    public void afterTextChanged(Editable arg0) {
		    	enableItemSave();
		    }
		 
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		 
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		};		
		txtNumber.addTextChangedListener(textChangeListener);
		txtFirstName.addTextChangedListener(textChangeListener);
		txtLastName.addTextChangedListener(textChangeListener);
		txtEmblemName.addTextChangedListener(textChangeListener);
		// Bank and locker text fields only exist for customers without locker management.
		if(txtBank != null && txtLocker != null){
			txtBank.addTextChangedListener(textChangeListener);
			txtLocker.addTextChangedListener(textChangeListener);
		}
		txtAdmin.addTextChangedListener(textChangeListener);
						
		// A second watcher on the bank keeps the locker-required rule in step with the bank text.
		if(txtBank != null)
			txtBank.addTextChangedListener(new TextWatcher() {
				@Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
			    public void afterTextChanged(Editable s) {
					textChangedForBank(s);
				}
			}); 
	}

    /**
     * Choosing a bank rebuilds the locker list for it; in modify mode the wearer's locker is then
     * located and the locker listener installed, which selects it.
     */
    private void setItemSelectedListenerOnSpinnerBank(){
    	if (spinnerBank != null) {
    		spinnerBank.setOnItemSelectedListener(new OnItemSelectedListener(){    			
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View arg1,
    					int position, long arg3) {

					refreshLockerCmb((String)spinnerBank.getSelectedItem());
    				if(mode == 1 && wearerDTO != null && wearerLockersListPerBank != null && !wearerLockersListPerBank.isEmpty()){
    					int lockerPositionSelection = -1;
    					for (String lockerName : wearerLockersListPerBank) {
    						lockerPositionSelection += 1;
    						if(lockerName.equals(wearerDTO.getLockerCode()))
    								break;
						}
    					setItemSelectedListenerOnSpinnerLocker(lockerPositionSelection);
    				}
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> adapter) {					
    			}
    		});
    	}
    }
    
    /**
     * Selects the given position before installing the listener, and initialLockerPosition takes
     * the first position the listener reports as its baseline.
     */
    private void setItemSelectedListenerOnSpinnerLocker(int lockerPositionSelection){
    	if (spinnerLocker != null && spinnerLocker.getVisibility() == View.VISIBLE) {    			
			spinnerLocker.setSelection(lockerPositionSelection);

    		spinnerLocker.setOnItemSelectedListener(new OnItemSelectedListener(){    			
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View arg1,
    					int position, long arg3) {
    				
    				// The first callback only records the baseline, so the initial selection does
    				// not enable save.
    				if(initialLockerPosition == -1) {
    					initialLockerPosition = position;
    					return;
    				}
    				
    				// Save is enabled while the locker differs from the baseline; returning to the
    				// baseline locker disables the save item.
    				if(position != initialLockerPosition) {
    					enableItemSave();
    				} else if(position == initialLockerPosition) {
    					disableItemSave();
    				}
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> adapter) {					
    			}
    		});	
    	}
    }
    
    /**
     * A non-empty bank makes the locker required, shown by the red hint and a required-field
     * entry; an empty bank drops the rule and clears the locker text, which in turn fires the
     * shared watcher.
     */
    private void textChangedForBank(CharSequence s){
    	if(s.length() > 0){
    		txtLocker.setHint(R.string.requiredFieldRed);
    		if(!requiredFields.containsKey(txtLocker))
    			requiredFields.put(txtLocker, getResources().getString(R.string.emptyLockerNotAllowed));
    	}else{
    		requiredFields.remove(txtLocker);
    		txtLocker.setText("");
    		txtLocker.setHint("");
    	}
    }
    
	/**
	 * Builds the locker choices for a bank: in modify mode, for the wearer's own bank, the current
	 * locker and the pre-edit locker from the -311 snapshot come first, then the customer's
	 * lockers for the bank, without duplicates.
	 */
	public void refreshLockerCmb(String bank){
		if(wearerLockersListPerBank != null) wearerLockersListPerBank.clear();

		wearerLockersListPerBank = new ArrayList<String>();
		if(mode == 1 && wearerDTO != null 
			&& wearerDTO.getLockerCode() != null 
			&& !"".equals(wearerDTO.getLockerCode())
			&& bank.equals(wearerDTO.getBankCode())){
				wearerLockersListPerBank.add(wearerDTO.getLockerCode());
				if(oldWearerValues != null && !wearerLockersListPerBank.contains(oldWearerValues.getString10()) && !"".equals(oldWearerValues.getString10())){
					wearerLockersListPerBank.add(oldWearerValues.getString10());
				}
		}
		List<LockerDTO> lockerList = null;
		// Without a bank no lookup happens, and a null result adds only the empty entry; an empty
		// non-null result adds nothing.
		if(bank != null)
			lockerList = DatabaseHelper.getInstance().getLockerDBMgr().getAllLockersForCustomerAndBank(currentCustomer.getId(), bank);
		if(lockerList != null){
			for(LockerDTO item: lockerList){
				if(!wearerLockersListPerBank.contains(item.getLocker())){
					wearerLockersListPerBank.add(item.getLocker());
				}
			}
		}else
			wearerLockersListPerBank.add("");
				
		// Sorting compares strings, so ["9","10","2"] becomes ["10","2","9"].
		Collections.sort(wearerLockersListPerBank);

		// The spinner keeps its previous adapter when the new list is empty.
		if(!wearerLockersListPerBank.isEmpty()){
			ArrayAdapter<String> bankLockersListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, wearerLockersListPerBank);
			spinnerLocker.setAdapter(bankLockersListAdapter);	
		}
	}

	@Override
	public void mapObjectToView() {
		if(this.wearerDTO==null)
			return;
			
		// Type 311 shows the wearer's own number; other types show the proposed new number,
		// including make-alike copies.
		txtNumber.setText((RouteAssistantApp.getCurrentTransactionType() == 311)? String.valueOf(wearerDTO.getWearerNumber()) : String.valueOf(defaultWearerNr));
		
		if(mode != 2){
			txtFirstName.setText(wearerDTO.getFirstName());
			txtLastName.setText((mode == 1)? wearerDTO.getFullName() : wearerDTO.getLastName());
			txtEmblemName.setText(wearerDTO.getEmblemName());
		}
		
		if(wearerFunction != null && spinnerFunction != null)
			spinnerFunction.setSelection(getIndexForWearerFunction(spinnerFunction, wearerFunction));
		
		// The department comes from the copied wearer, loaded by refreshing a DTO built from its
		// ID.
		if(mode == 2){
			WearerDTO originalWearer = new WearerDTO(makeAlikeOriginalWearerID);
			DatabaseHelper.getInstance().getWearerDBMgr().refresh(originalWearer);
			this.spinnerDepartment.setSelection(getIndexForDepartment(spinnerDepartment,originalWearer.getDepartmentID()));
		}

		if(mode == 1)
			this.spinnerDepartment.setSelection(getIndexForDepartment(spinnerDepartment,wearerDTO.getDepartmentID()));

		if(txtBank != null && txtLocker != null){
			txtBank.setText((mode == 2)? "" : wearerDTO.getBankCode());
			txtLocker.setText((mode == 2)? "" :wearerDTO.getLockerCode());
		}
		else if(spinnerBank != null && spinnerLocker != null){
			// getIndex matches ignoring case and returns 0, the "" entry after sorting, when the
			// code is not in the list.
			spinnerBank.setSelection(getIndex(spinnerBank, wearerDTO.getBankCode()));
			spinnerLocker.setSelection(getIndex(spinnerLocker, wearerDTO.getLockerCode()));
		}
		
		txtAdmin.setText(wearerDTO.getAdminNumber());

		if(spinnerGender != null && wearerDTO.getGender() != null){
			spinnerGender.setSelection(getIndexForGender(spinnerGender, wearerDTO.getGender()));
		}
		if(txtRemark != null)
			txtRemark.setText(wearerDTO.getRemark());
	}

	@Override
	public Object mapViewToObject() {
		// Add mode without a wearer and every make-alike copy get a new object; modify mode writes
		// into the loaded wearer, so earlier values are lost once this runs.
		if(this.wearerDTO == null || mode == 2)
			this.wearerDTO = new WearerDTO();
		
		// Long.parseLong throws on empty or non-numeric text; the button and save paths call
		// isObjectValid first.
		wearerDTO.setWearerNumber(Long.parseLong(txtNumber.getText().toString()));
		wearerDTO.setFirstName(txtFirstName.getText().toString());
		
		// In modify mode the single field becomes the full name and the last name is cleared;
		// otherwise first "Ann" and last "Lee" give the full name "Ann Lee".
		wearerDTO.setLastName((mode == 1)? "" : txtLastName.getText().toString());
		wearerDTO.setFullName((mode == 1)? 
									txtLastName.getText().toString() 
									: txtFirstName.getText().toString() + " " + wearerDTO.getLastName());
		
		wearerDTO.setEmblemName(txtEmblemName.getText().toString());
		if(spinnerFunction != null){
			WearerFunctionDTO wearerFunction = (WearerFunctionDTO) spinnerFunction.getSelectedItem();
			if(wearerFunction != null)
				wearerDTO.setFunctionID(wearerFunction.getId());
		}
		DepartmentDTO selectedDepartment = (DepartmentDTO) spinnerDepartment.getSelectedItem();
		if(selectedDepartment != null)
			wearerDTO.setDepartmentID(selectedDepartment.getId());
		
		// With spinners, the locker ID is also looked up from bank, locker code and customer;
		// free-text entry stores only the codes.
		if(spinnerLocker != null && spinnerBank != null){
			wearerDTO.setLockerCode((String)spinnerLocker.getSelectedItem());
			wearerDTO.setBankCode((String)spinnerBank.getSelectedItem());
			LockerDTO locker = DatabaseHelper.getInstance().getLockerDBMgr().getLockerByBankAndLockerCodes(wearerDTO.getBankCode(), wearerDTO.getLockerCode(), currentCustomer.getId());
			if(locker != null)
				wearerDTO.setLockerID(locker.getId());
		}else if(txtLocker != null && txtBank != null){
			wearerDTO.setLockerCode(txtLocker.getText().toString());
			wearerDTO.setBankCode(txtBank.getText().toString());
		}
		
		wearerDTO.setAdminNumber(txtAdmin.getText().toString());

		wearerDTO.setRemark(txtRemark.getText().toString());

		// Without a gender spinner, new wearers get "N" when genders exist, and modify mode keeps
		// the stored gender.
		if(spinnerGender != null)
			wearerDTO.setGender(((GenderDTO)spinnerGender.getSelectedItem()).getCode());
		else if(mode != 1 && !DatabaseHelper.getInstance().getGenderDBManager().queryForAll().isEmpty())
			wearerDTO.setGender("N");
		
		return this.wearerDTO;
	}

	/**
	 * Runs the checks in order and stops at the first failure, showing a toast for each failure
	 * after the required-field check.
	 */
	public boolean isObjectValid() {

		if(!Utils.areAllRequiredFieldsFilled(requiredFields))
			return false;
		
		// Parsed after the required-field check.
		Long newNumber = Long.parseLong(txtNumber.getText().toString());
		if(newNumber <= 0){
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgMinMaxValue, getResources().getString(R.string.txtWearerNr), Long.valueOf(1), 999999999999L));
			return false;
		}
		
		// The number must be unused within the customer; the current wearer ID is passed so a
		// wearer is not counted against its own number.
		if(DatabaseHelper.getInstance().getWearerDBMgr().isWearerNumberAlreadyInUse(currentCustomer.getId(), RouteAssistantApp.getCurrentWearerID(), newNumber)){
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.wearerNumberAlreadyInUse));
			return false;
		}
		
		// Length counts first name, last name and the joining space, e.g. 25 + 15 + 1 = 41 exceeds
		// 40 and is rejected; in modify mode only the full-name field is counted.
		if(((mode == 1)? txtLastName.getText().toString().length() : txtFirstName.getText().toString().length()+txtLastName.getText().toString().length()+1) > 40){
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.firstNameAndLastNameSizeCheck));
			return false;
		}

		// Add and make-alike modes need a real reason code, not the placeholder string.
		if(mode != 1 && spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)){
			CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
			return false;
		}	
		
		// Only for typed bank and locker: finds another wearer on that bank and locker, excluding
		// the current wearer except in make-alike mode, where -1 is passed.
		if(txtBank != null && txtLocker != null
				&& !"".equals(txtBank.getText().toString()) && !"".equals(txtLocker.getText().toString()) ){
			WearerDTO wearerToBeCopied = DatabaseHelper.getInstance().getWearerDBMgr().isBankAndLockerOccupied(txtBank.getText().toString(), txtLocker.getText().toString(), currentCustomer.getId(), (wearerDTO != null && mode != 2)?wearerDTO.getWearerID() : -1);
			if(wearerToBeCopied != null){
				// An occupied pair is rejected unless both bank and locker equal the current
				// wearer's stored values.
				if(!(txtBank.getText().toString().equals((wearerDTO != null)? wearerDTO.getBankCode() : null))){
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgAlreadyUsedBankLockerWearer, txtBank.getText().toString(), txtLocker.getText().toString(), wearerToBeCopied.getWearerNumber(), wearerToBeCopied.getFullName()));
					return false;
				}else if(!(txtLocker.getText().toString().equals((wearerDTO != null)? wearerDTO.getLockerCode() : null))){
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgAlreadyUsedBankLockerWearer, txtBank.getText().toString(), txtLocker.getText().toString(), wearerToBeCopied.getWearerNumber(), wearerToBeCopied.getFullName()));
					return false;
				}
			}
		}
		
		// When consumption points are shown (not in modify mode) one must be selected.
		if(RouteAssistantApp.showWearerConsumptionPoint() && mode != 1){
			if(spinnerConsPoint != null && spinnerConsPoint.getSelectedItem() == null){
				CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgRConsumptionPoint));
				return false;
			}
		}
			
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only modify mode saves here, matching the item's visibility; the keyboard closes either
		// way.
		if (id == R.id.action_wearerSave) {
			if(mode == 1){
				try {
					// ORMLite commits when call() returns and rolls back if it throws; the
					// exception is then logged here.
					TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
								public Void call() throws Exception {

									if (isObjectValid()) {
										setTransModifWearer();
										// When the flag is configured and the wearer's employment
										// has garments to flag, the user is asked first.
										if (RouteAssistantApp.getBooleanConfigurationValue("AllowFlagOnWearerModify")) {
											int garmentsWithoutFlag = DatabaseHelper.getInstance().getGarmentIDDBMgr().countGarmentsByWearerEmployment(wearerDTO.getWearerEmploymentID());
											if (garmentsWithoutFlag > 0) {
												// The dialog returns at once; actionYes or actionNo
												// later builds the transactions, outside this
												// database transaction.
												buildModifyWearerTransactionWithConfirmationForAddAutomaticFlagToAllGarments(garmentsWithoutFlag);
											} else {
												buildModifyWearerTransaction(false);
											}
										} else {
											buildModifyWearerTransaction(false);
										}
									}

									return null;
								}
							});
				} catch (Exception e) {
					RaLog.e("", e.getMessage(), e);
				}
			}
			Utils.closeKeyboard(currentAct);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Finds the wearer's existing -311 and 311 transactions by database ID; if several share a
	 * type, the last one in the list is used.
	 */
	private void setTransModifWearer() {
		trans311 = null;
		trans311neg = null;

		ArrayList<TransactionDTO> trWearer311 = 
				(ArrayList<TransactionDTO>) DatabaseHelper.getInstance().getTransactionDBManager().getTransactionDTOforWearerIDAndTransactionTypes(wearerDTO.getId(), -311, 311);
		if(trWearer311 != null && !trWearer311.isEmpty()){
			for(TransactionDTO t : trWearer311){
				if(t.getType() == -311)
					trans311neg = t;
				else if(t.getType() == 311)
					trans311 = t;
			}
		}			
	}
	
	
	/**
	 * Order matters: the -311 snapshot is written from wearerDTO before mapViewToObject overwrites
	 * that same object with the form values.
	 */
	private void buildModifyWearerTransaction(boolean flagItemsWithPriceRegEmployeeType) {

		// The -311 snapshot is written only once; the global type is set first because
		// createEditWearerTransaction copies it into the transaction.
		if (trans311neg == null) {
			trans311neg = new TransactionDTO();
			RouteAssistantApp.setCurrentTransactionType(-311);
			createEditWearerTransaction(trans311neg, wearerDTO, flagItemsWithPriceRegEmployeeType);
		}
		// Switches the global type to 311 so the next transaction is typed 311 and linked to the
		// wearer.
		RouteAssistantApp.setCurrentTransactionType(311);
		wearerDTO = (WearerDTO) mapViewToObject();
		if (wearerDTO != null) {
			// A null trans311 makes createEditWearerTransaction create a new transaction; the
			// field itself stays null.
			createEditWearerTransaction(trans311, wearerDTO, flagItemsWithPriceRegEmployeeType);
			DatabaseHelper.getInstance().getWearerDBMgr().update(wearerDTO);
		}
		currentAct.finish();
	}
	
	/**
	 * Shows a yes/no question with the number of garments to flag; the answer arrives through
	 * actionYes or actionNo.
	 */
	private void buildModifyWearerTransactionWithConfirmationForAddAutomaticFlagToAllGarments(int garmentToBeFlaggedCount) {
		QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
		Bundle args = new Bundle();
	    args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));		
		args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgDoYouWantToFlagAllWearerUniqueItems, garmentToBeFlaggedCount));
		questionYesNoDialog.setArguments(args);		
		questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
		questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
		questionYesNoDialog.show(getSupportFragmentManager(), "confirmationForAddAutomaticFlagToAllGarmentsDialog");
	}
	
	@Override
	public void actionYes() {
		// "Yes" saves with long1 set to 1 on both transactions; "No" saves with 0.
		buildModifyWearerTransaction(true);
	}

	@Override
	public void actionNo() {
		buildModifyWearerTransaction(false);
	}

	/**
	 * Index of the first item whose text equals the code ignoring case; 0 when none match.
	 */
	private int getIndex(Spinner spinner, String bank){
		int index = 0;
		for (int i=0;i<spinner.getCount();i++){
			if(spinner.getItemAtPosition(i).toString().equalsIgnoreCase(bank)){			
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Matches by function ID; 0 (the blank choice when functions exist) when none match.
	 */
	private int getIndexForWearerFunction(Spinner spinner, WearerFunctionDTO wearerFunction){
		int index = 0;
		for (int i=0;i<spinner.getCount();i++){
			if(((WearerFunctionDTO)spinner.getItemAtPosition(i)).getId() == wearerFunction.getId()){
			index = i;
			break;
			}
		}
		return index;
	}
	/**
	 * Matches by department ID; 0 when none match.
	 */
	private int getIndexForDepartment(Spinner spinner, long departmentId){
		for (int i=0;i<spinner.getCount();i++){
			if(((DepartmentDTO)spinner.getItemAtPosition(i)).getId() == departmentId){
				return i;				
			}
		}
		return 0;
	}
	/**
	 * Matches gender codes case-sensitively; 0 when none match.
	 */
	private int getIndexForGender(Spinner spinner, String code){
		int index = 0;
		for (int i=0;i<spinner.getCount();i++){
			if(((GenderDTO)spinner.getItemAtPosition(i)).getCode().equals(code)){
				index = i;
				break;
			}
		}
		return index;
	}	
	/**
	 * Stamps a wearer from this screen: device, customer, wearer and employment IDs set to -1,
	 * inactive when not yet stored (id below 1), and active until the maximum date; then saves it
	 * and makes it the current wearer.
	 */
	private void createOrUpdateNewWearer(WearerDTO wearer){
		try {
			wearer.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));				
			wearer.setCustomerID(currentCustomer.getId());
			wearer.setWearerEmploymentID(-1);
			wearer.setWearerID(-1);
			if(wearer.getId() < 1)
				wearer.setActiveYN(false);
			// The active date is the earlier of the route's driving date and today, e.g. a driving
			// date of tomorrow gives today.
			wearer.setDateActive((currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong()) 
									? ABSDateUtils.getLocalDateLong()
									: currentRoute.getDrivingDate());
			wearer.setDateInactive(ABSDateUtils.getMaxDateLong());
			DatabaseHelper.getInstance().getWearerDBMgr().createOrUpdate(wearer);
			RouteAssistantApp.setCurrentWearerID(wearer.getId());
		} catch (Exception e) {
			RaLog.e("",e.getMessage(), e);
		}	
	}
	
	/**
	 * Copies wearer values into a transaction's numbered fields and saves it; only a 311
	 * transaction is then linked to the wearer.
	 */
	private void createEditWearerTransaction( TransactionDTO wearerModTrans, WearerDTO wearer , boolean flagItemsWithPriceRegEmployeeType) {
		try {		
				// A null argument gets a new local transaction; the caller's variable is not
				// changed.
				if(wearerModTrans == null)
					wearerModTrans = new TransactionDTO();
				
				wearerModTrans.setRouteDto(currentRoute);
				wearerModTrans.setRouteID(currentRoute.getOriginalRouteID());
				// In off-cycle mode the transaction carries no stop.
				if(!RouteAssistantApp.isOffCycleMode()){
					wearerModTrans.setStopDto(currentStop); 
					wearerModTrans.setStopID(currentStop.getOriginalID()); 
				}
				// The type comes from the global current transaction type, so callers must set it
				// before calling.
				wearerModTrans.setType(RouteAssistantApp.getCurrentTransactionType());  			 				
				wearerModTrans.setStatus(1);
				wearerModTrans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));					 				
				wearerModTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
				wearerModTrans.setExportedTimestamp(null);
				wearerModTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
				wearerModTrans.setCustomerID(currentCustomer.getId());
				wearerModTrans.setWearerDto(wearer);
				wearerModTrans.setWearerID(wearer.getWearerID());
				wearerModTrans.setWearerInvDto(null);
				wearerModTrans.setReasonCodeDTO(null);
				if(currentCustomer.isLockerManagement())
					wearerModTrans.setDouble2((double)wearer.getLockerID());
				
				wearerModTrans.setString1(wearer.getFullName());
				wearerModTrans.setString2(wearer.getEmblemName());
				// string3 holds at most 20 characters of the full name, e.g. a 25-character name
				// keeps its first 20.
				wearerModTrans.setString3((wearer.getFullName().length() >= 20) ? wearer.getFullName().substring(0, 20) : wearer.getFullName());
				wearerModTrans.setString4(wearer.getFirstName());
				wearerModTrans.setString5(wearer.getRemark());							
				wearerModTrans.setString6(null);
				wearerModTrans.setString7(null);
				wearerModTrans.setString8(wearer.getAdminNumber());
				wearerModTrans.setString9(wearer.getBankCode());
				wearerModTrans.setString10(wearer.getLockerCode());
				wearerModTrans.setLong7(wearer.getWearerNumber());
				wearerModTrans.setLong8(wearer.getDepartmentID());
				wearerModTrans.setLong10(wearer.getFunctionID());
				if(spinnerGender != null)
					wearerModTrans.setLong12(((GenderDTO)spinnerGender.getSelectedItem()).getId());
				wearerModTrans.setLong1((flagItemsWithPriceRegEmployeeType)?1L:0L);

				DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(wearerModTrans);
				// The 311 transaction is stored on wearerDTO and the wearer is updated; -311
				// snapshots are not linked.
				if(RouteAssistantApp.getCurrentTransactionType() == 311){
					wearerDTO.setTransaction(wearerModTrans);
					DatabaseHelper.getInstance().getWearerDBMgr().update(wearerDTO);
				}

		
		} catch (Exception e) {
			RaLog.e("",e.getMessage(), e);
		}
	}
	
	/**
	 * Only acts when the customer is known and the transaction type is 300, and then also resets
	 * the current wearer ID to -1.
	 */
	private void deleteTemporaryWearersForThisCustomer(){
		if(currentCustomer == null || RouteAssistantApp.getCurrentTransactionType() != 300)
			return;
		
		DatabaseHelper.getInstance().getWearerDBMgr().deleteTemporaryWearersForCustomer(currentCustomer.getId());
		RouteAssistantApp.setCurrentWearerID(-1);
	}
	
	/**
	 * mutate() keeps the alpha change from affecting other users of the same drawable; 255 is
	 * fully opaque.
	 */
	private void enableItemSave(){
		if(itemSaveWearer!=null){
			itemSaveWearer.setEnabled(true);
			Drawable icon = itemSaveWearer.getIcon();
			icon.mutate().setAlpha(255);
			itemSaveWearer.setIcon(icon);
		}
	}

	/**
	 * No null check: itemSaveWearer must already be assigned, as onPrepareOptionsMenu does before
	 * calling this. Alpha 70 dims the icon.
	 */
	private void disableItemSave(){
		itemSaveWearer.setEnabled(false);
		Drawable icon = itemSaveWearer.getIcon();
		icon.mutate().setAlpha(70);
		itemSaveWearer.setIcon(icon);
	}
	
	/**
	 * LinkedHashMap keeps insertion order, so the number is listed before the name; in modify mode
	 * the name message refers to the full name.
	 */
	private void createRequiredFieldsMap(){
		requiredFields =  new LinkedHashMap<>();
		requiredFields.put(txtNumber, getResources().getString(R.string.emptyWearerNumberNotAllow));
		requiredFields.put(txtLastName, (mode == 1)? getResources().getString(R.string.msgFullNameFilled) : getResources().getString(R.string.msgLastNameFilled));
	}
}

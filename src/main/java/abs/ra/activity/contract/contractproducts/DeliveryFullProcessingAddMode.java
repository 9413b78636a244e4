package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.activity.contract.beans.ReturnSchedulesEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.customviews.AccessRestrictedLayout;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SeasonDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDate;
import java.util.List;

/**
 * Class which provides methods which support adding a new {@link ConsumpPointProdDelDTO}.
 * 
 */
public class DeliveryFullProcessingAddMode{
	
	/**
	 * The current Activity
	 */
	private AppCompatActivity currentActivity;

	private DatePickerFragment					datePickerFragment;
	private int									currentDeliveryType;
	// customer
	private CustomerDTO							currentCustomer;
	protected RSContractProdQMGLDTO				currentCustomerProdQMGLimit;

	// customer product
	private CustomerProductDTO					customerProductDTO;
	private List<DepartmentDTO>					customerDepartmentsList;

	// Department
	private DepartmentDTO						selectedDepartment;
	private SparseArray<DeliveryDayData>		deliveryDayData				= new SparseArray<>();
	protected boolean									isDeliveryDayCheckBox;						// used to
																									// determine
																									// the row
																									// display
																									// ( CHECKBOX
																									// or
																									// BUTTON)
	// Season
	private SeasonDTO							selectedSeasonDTO;

	// Date
	private LocalDate								startDate;

	private int									billingScreenFrequency;

	private Long								selectedDeliveryReturnId;
	protected int								selectedDeliveryFrequency;

	// UI Elements
	private TextView							txtDeliveryScreenDescription;
	private TextView							txtDeliveryDepartment;
	private Spinner								spinnerDeliveryDepartment;
	private TextView							txtDeliveryConsumptionPoint;
	private Spinner								spinnerDeliveryConsumptionPoint;
	private LinearLayout						layoutDeliveryDays;

	private EditText							editDeliveryRemark;
	private TextView							txtDeliveryStartDate;
	private EditText							editCirculatingInvDel;
	private EditText							editBillingQtyDel;
	private ImageButton							btnSelectDate;

	private LinearLayout						layoutDelivery;
	private LinearLayout						layoutDeliveryStartDate;
	private LinearLayout						layoutCirculatingInvDel;
	private LinearLayout						layoutDeliveryReturn;
	private AccessRestrictedLayout				layoutDeliveryFrequency;
	private LinearLayout						layoutSeason;

	private Spinner								spinnerDeliveryReturn;
	private Spinner								spinnerDeliveryFrequency;
	private TextView							txtDeliveryFrequency;
	private TextView							etDeliveryFrequency;
	private TextView							txtSeasonDescription;

	public DeliveryFullProcessingAddMode(AppCompatActivity currentActivity,int currentDeliveryType,int billingScreenFrequency){
		this.currentActivity=currentActivity;
		this.currentDeliveryType=currentDeliveryType;
		this.billingScreenFrequency=billingScreenFrequency;
	}

	public void initViewAndData(){

		// Entities
		currentCustomer=DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		customerProductDTO=DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());

		customerDepartmentsList=DatabaseHelper.getInstance().getDepartmentDBMgr().getDepartmentsForDeliveryCP();

		// Get contract product's QmGroup Limits
		currentCustomerProdQMGLimit=DatabaseHelper.getInstance().getRSContractProdQmglDBManager().retrieveContractProdQMGroupLimit(currentCustomer.getContractQMGroupId(),customerProductDTO.getContractProductId());

		datePickerFragment=new DatePickerFragment();

		// Init UI
		txtDeliveryDepartment=(TextView)currentActivity.findViewById(R.id.txtDeliveryDepartment);
		spinnerDeliveryDepartment=(Spinner)currentActivity.findViewById(R.id.spinnerDeliveryDepartment);
		layoutDeliveryDays=(LinearLayout)currentActivity.findViewById(R.id.layoutDeliveryDays);
		txtDeliveryConsumptionPoint=(TextView)currentActivity.findViewById(R.id.txtDeliveryConsumptionPoint);
		spinnerDeliveryConsumptionPoint=(Spinner)currentActivity.findViewById(R.id.spinnerDeliveryConsumptionPoint);
		layoutDelivery=(LinearLayout)currentActivity.findViewById(R.id.layoutDelivery);
		txtDeliveryScreenDescription=(TextView)currentActivity.findViewById(R.id.txtDeliveryScreenDescription);
		layoutSeason=(LinearLayout)currentActivity.findViewById(R.id.layoutSeason);
		txtSeasonDescription=(TextView)currentActivity.findViewById(R.id.txtSeasonDescription);
		layoutCirculatingInvDel=(LinearLayout)currentActivity.findViewById(R.id.layoutCirculatingInvDel);
		layoutDeliveryStartDate=(LinearLayout)currentActivity.findViewById(R.id.layoutDeliveryStartDate);

		editDeliveryRemark=(EditText)currentActivity.findViewById(R.id.editDeliveryRemark);
		btnSelectDate=(ImageButton)currentActivity.findViewById(R.id.btnSelectDate);
		txtDeliveryStartDate=(TextView)currentActivity.findViewById(R.id.txtDeliveryStartDate);
		editCirculatingInvDel=(EditText)currentActivity.findViewById(R.id.editCirculatingInvDel);

		editBillingQtyDel=(EditText)currentActivity.findViewById(R.id.editBillingQtyDel);
		layoutDeliveryReturn=(LinearLayout)currentActivity.findViewById(R.id.layoutDeliveryReturn);
		spinnerDeliveryReturn=(Spinner)currentActivity.findViewById(R.id.spinnerDeliveryReturn);
		layoutDeliveryFrequency=(AccessRestrictedLayout)currentActivity.findViewById(R.id.layoutFrequency);
		// access to the delivery frequency is not restricted here
		layoutDeliveryFrequency.setAccessRestricted(false);
		spinnerDeliveryFrequency=(Spinner)currentActivity.findViewById(R.id.spinnerDeliveryFrequency);
		txtDeliveryFrequency=(TextView)currentActivity.findViewById(R.id.txtDeliveryFrequency);
		etDeliveryFrequency=(TextView)currentActivity.findViewById(R.id.etDeliveryFrequency);

		setDepartmentAndConsPointsVisibility(View.VISIBLE);
		loadDepartmentsAndShowDepartmentSpinner();
		loadConsumptionPointsAndShowConsPointSpinner();
		populateDeliveryDayButtons();

		// Depending on delivery day type change data model (checkbox boolean vs
		// button int)
		isDeliveryDayCheckBox=currentDeliveryType==2||currentDeliveryType==5||currentDeliveryType==7;
		createDayLine((((DepartmentDTO)spinnerDeliveryDepartment.getSelectedItem()).getServiceDays()));

		// set initial date
		startDate = ABSDateUtils.getLocalDate().plusDays(1);
		txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity,startDate.atStartOfDay(),false));

	}

	/**
	 * Method triggered to refresh / initialize data before add mode.
	 */
	public void refreshData(){
		showRequiredFields();
		// set delivery screen text label which depends on the delivery on delivery screen id
		setDeliveryScreenDescription();
		// determine the season for the season type and the department driving date
		if(isSEROrSTO() && customerProductDTO.getSeasonTypeID()!=null){
			List<SeasonDTO> allSeasonsForSeasonTypeAndWeekOfDrivingDate=DatabaseHelper.getInstance().getSeasonDBManager().getAllSeasonsForSeasonTypeAndWeekOfDrivingDate(customerProductDTO.getSeasonTypeID());
			if(allSeasonsForSeasonTypeAndWeekOfDrivingDate!=null&&allSeasonsForSeasonTypeAndWeekOfDrivingDate.size()==1){
				layoutSeason.setVisibility(View.VISIBLE);
				txtSeasonDescription.setText(allSeasonsForSeasonTypeAndWeekOfDrivingDate.get(0).getCode());
				selectedSeasonDTO=allSeasonsForSeasonTypeAndWeekOfDrivingDate.get(0);
			}else{
				layoutSeason.setVisibility(View.GONE);
				selectedSeasonDTO=null;
			}
		}else{
			layoutSeason.setVisibility(View.GONE);
			selectedSeasonDTO=null;
		}

		// Populate return schedules
		if(currentDeliveryType==2||currentDeliveryType==5){
			ArrayAdapter<ReturnSchedulesEnum> returnAdapter=new ArrayAdapter<>(currentActivity,android.R.layout.simple_spinner_dropdown_item,ReturnSchedulesEnum.values());
			spinnerDeliveryReturn.setAdapter(returnAdapter);
			selectDefaultReturnSchedule();
		}
		if(currentDeliveryType==1||currentDeliveryType==3||currentDeliveryType==4||currentDeliveryType==7){
			populateDeliveryFrequency();
		}

		editBillingQtyDel.setEnabled(customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.SAL.getScreenId()?false:true);

	}

	/**
	 * based on billing screen, populate the delivery frequency
	 */
	private void populateDeliveryFrequency(){
		// BM1F - take the frequency given for the billing screen
		if(customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM1F.getScreenId()){
			populateFrequencyTextView(new DeliveryFrequencyDTO(billingScreenFrequency));
		}else{

			// Get delivery frequencies for delivery screen
			List<DeliveryFrequencyDTO> deliveryFrequencies=DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(),false,-1L,-1L);

			if(currentDeliveryType==4)
				deliveryFrequencies.add(new DeliveryFrequencyDTO(-1));
			// If there is single delivery frequency, display text view else spinner
			if(deliveryFrequencies.size()==1){
				populateFrequencyTextView(deliveryFrequencies.get(0));
			}else{

				ArrayAdapter<DeliveryFrequencyDTO> frequencyAdapter=new ArrayAdapter<>(currentActivity,android.R.layout.simple_spinner_dropdown_item,deliveryFrequencies);
				spinnerDeliveryFrequency.setAdapter(frequencyAdapter);
				if(RouteAssistantApp.hasModule("FACILITYSERVICE")&&currentDeliveryType==4){
					spinnerDeliveryFrequency.setSelection(deliveryFrequencies.size()-1);
				}
			}
		}
	}

	/**
	 * Shows the given delivery frequency in the text view instead of the spinner and selects it.
	 * 
	 * @param deliveryFrequencyDTO
	 *            the delivery frequencyDTO to display.
	 */
	private void populateFrequencyTextView(DeliveryFrequencyDTO deliveryFrequencyDTO){
		// display text view and hide spinner
		spinnerDeliveryFrequency.setVisibility(View.GONE);
		txtDeliveryFrequency.setVisibility(View.VISIBLE);
		txtDeliveryFrequency.setText(DeliveryFrequencyDTO.getDescription(deliveryFrequencyDTO.getDelf()));
		selectedDeliveryFrequency=deliveryFrequencyDTO.getDelf();
	}

	private void setDeliveryScreenDescription(){
		switch(currentDeliveryType){
		case 1:
			txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SER.getDescription());
			break;
		case 2:
			txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.DEX.getDescription());
			break;
		case 3:
			txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.STO.getDescription());
			break;
		case 4:
			txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SAL.getDescription());
			break;
		case 5:
			txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.GARM.getDescription());
			break;
		case 7:
			txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.BM6.getDescription());
			break;
		default:
			break;
		}
	}

	/**
	 * Method triggered to init listeners.
	 */
	public void initListeners(){
		btnSelectDate.setOnClickListener(view -> datePickerFragment.show(currentActivity.getSupportFragmentManager(),"datePicker"));
		datePickerFragment.setDatePickerListener(this::onDatePicked);

		spinnerDeliveryDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedView,int position,long id){
				layoutDeliveryDays.removeAllViews();
				populateDeliveryDayButtons();
				selectedDepartment=(DepartmentDTO)spinnerDeliveryDepartment.getSelectedItem();
				createDayLine(selectedDepartment.getServiceDays());
				loadConsumptionPointsAndShowConsPointSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView){
			}
		});

		spinnerDeliveryFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedView,int position,long id){
				DeliveryFrequencyDTO freqs=(DeliveryFrequencyDTO)spinnerDeliveryFrequency.getItemAtPosition(position);
				selectedDeliveryFrequency=freqs.getDelf();
				if(hasFacilityServiceAndIsSales()){
					if(layoutDeliveryDays instanceof AccessRestrictedLayout)
						enableDeliveryDaysForFrequencyOnce(selectedDeliveryFrequency==-1);
				}
				currentActivity.invalidateOptionsMenu();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView){
			}
		});

		spinnerDeliveryReturn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedView,int position,long id){
				ReturnSchedulesEnum deliveryReturn;
				deliveryReturn=(ReturnSchedulesEnum)spinnerDeliveryReturn.getItemAtPosition(position);
				selectedDeliveryReturnId=deliveryReturn.getReturnScheduleID();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView){
			}
		});

		editCirculatingInvDel.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s,int start,int before,int count){
				currentActivity.invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s,int start,int count,int after){
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s){
				// do nothing
			}
		});

		editBillingQtyDel.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s,int start,int before,int count){
				currentActivity.invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s,int start,int count,int after){
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s){
				// do nothing
			}
		});

		// When focus leaves a quantity field and the quantity exceeds the maximum, reset it to 0

		editBillingQtyDel.setOnFocusChangeListener((v,hasFocus) -> {
			Integer billingQty=Utils.getInteger(editBillingQtyDel.getText().toString());

			boolean isMaxQuantity;
			isMaxQuantity=billingQty>0;

			// currentCustomer contract group should be greater than zero
			if(!hasFocus&&currentCustomer.getContractQMGroupId()>0&&isMaxContractQtyExceeded(billingQty,1)){
				editBillingQtyDel.setText(String.valueOf(0));
			}
		});

		editCirculatingInvDel.setOnFocusChangeListener((v,hasFocus) -> {
			Integer circInvQty=Utils.getInteger(editCirculatingInvDel.getText().toString());

			boolean isMaxQuantity;
			isMaxQuantity=circInvQty>0;
			// currentCustomer contract group should be greater than zero
			if(!hasFocus&&currentCustomer.getContractQMGroupId()>0&&isMaxContractQtyExceeded(circInvQty,2)){
				editCirculatingInvDel.setText(String.valueOf(0));
			}
		});

	}

	/**
	 * Called when the date is picked
	 * 
	 * @param year
	 * @param month
	 * @param day
	 */
	private void onDatePicked(int year,int month,int day){
		LocalDate date=LocalDate.of(year,month,day);
		if(date.compareTo(ABSDateUtils.getLocalDate())>=1){
			txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity,date.atStartOfDay(),false));
			startDate=date;
		}else{
			CustomToast.showLong(currentActivity,currentActivity.getResources().getString(R.string.msgDateHigher)+" "+ABSDateUtils.formatDateUsingDeviceSettings(currentActivity,ABSDateUtils.getLocalDate().atStartOfDay(),false));
		}
		currentActivity.invalidateOptionsMenu();
	}

	/**
	 * Initially show the required fields ( depends on delivery screen ) and hide others
	 */
	public void showRequiredFields(){
		layoutDelivery.setVisibility(View.VISIBLE);
		layoutDeliveryStartDate.setVisibility(currentDeliveryType==7?View.GONE:View.VISIBLE);
		editDeliveryRemark.setVisibility(View.VISIBLE);
		etDeliveryFrequency.setVisibility(View.GONE);
		if(currentDeliveryType==2||currentDeliveryType==5){
			layoutDeliveryReturn.setVisibility(View.VISIBLE);
		}
		if(currentDeliveryType==1||currentDeliveryType==3||currentDeliveryType==4||currentDeliveryType==7){
			layoutDeliveryFrequency.setVisibility(View.VISIBLE);
			spinnerDeliveryFrequency.setVisibility(View.VISIBLE);
		}
		if(customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM1M.getScreenId()||customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.SAL.getScreenId()||customerProductDTO.getDeliveryScreenId()==5L||customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM6.getScreenId()){
			layoutCirculatingInvDel.setVisibility(View.GONE);
		}

	}

	/**
	 * Method called to create a line for each delivery day. In the layout the dependable object will be either a {@link Button} or a subclass of {@link Button} or {@link CheckBox}
	 * 
	 * @param deliveryDays
	 */
	private void createDayLine(String deliveryDays){

		String[] deliveryDaysArray=deliveryDays.split("(?!^)");

		for(int i=0;i<deliveryDaysArray.length;i++){
			View view;
			if(isDeliveryDayCheckBox){
				view=UIContractFactory.createNewDeliveryDayLine(currentActivity,deliveryDaysArray[i],false);
			}else{
				view=UIContractFactory.createNewModifiableDayLine(currentActivity,deliveryDaysArray[i]);
			}
			layoutDeliveryDays.addView(view);
		}

	}

	/**
	 * Sets the visibility of the department and consumption point views
	 * 
	 * @param visibility
	 *            the visibility of the views, must be either {@link View#GONE}, {@link View#INVISIBLE}, or {@link View#VISIBLE}
	 */
	public void setDepartmentAndConsPointsVisibility(int visibility){
		txtDeliveryDepartment.setVisibility(visibility);
		spinnerDeliveryDepartment.setVisibility(visibility);

		txtDeliveryConsumptionPoint.setVisibility(visibility);
		spinnerDeliveryConsumptionPoint.setVisibility(visibility);

	}

	/**
	 * Load the departments and show the spinner
	 */
	private void loadDepartmentsAndShowDepartmentSpinner(){
		ArrayAdapter<DepartmentDTO> departmentArrayAdapter=new ArrayAdapter<>(currentActivity,android.R.layout.simple_spinner_dropdown_item,customerDepartmentsList);
		spinnerDeliveryDepartment.setAdapter(departmentArrayAdapter);
	}

	/**
	 * Load the consumption point based on selected department and show the spinner
	 */
	private void loadConsumptionPointsAndShowConsPointSpinner(){
		List<ConsumptionPointDTO> customerConsumptionPoints=DatabaseHelper.getInstance().getConsumptionPointDBManager().getConsumptionPointsForDepartmentCP(((DepartmentDTO)spinnerDeliveryDepartment.getSelectedItem()).getId());
		ArrayAdapter<ConsumptionPointDTO> consumptionPointArrayAdapter=new ArrayAdapter<>(currentActivity,android.R.layout.simple_spinner_dropdown_item,customerConsumptionPoints);
		spinnerDeliveryConsumptionPoint.setAdapter(consumptionPointArrayAdapter);

	}

	/**
	 * Select the customer products return schedule in the combo on ADD mode
	 */
	public void selectDefaultReturnSchedule(){
		// Select the customer products return schedule by default
		spinnerDeliveryReturn.setSelection(customerProductDTO.getReturnSchedule()-1);
	}

	/**
	 * Initializes empty data for all seven week days, once.
	 */
	private void populateDeliveryDayButtons(){
		if(deliveryDayData.size()==0){
			for(int i=1;i<=7;i++){
				deliveryDayData.put(i,new DeliveryDayData(0));
			}
		}
	}

	/**
	 * Method which sets the data for a correct day and sets the startDate
	 * 
	 * @param dayId
	 * @param deliveryDayData
	 */
	public void setDeliveryDayCheckedOrIncreased(int dayId,DeliveryDayData deliveryDayData){
		this.deliveryDayData.put(dayId,deliveryDayData);

		LocalDate tomorrow=ABSDateUtils.getLocalDate().plusDays(1);

		if(startDate==null||startDate.compareTo(tomorrow)!=0){
			startDate=tomorrow;
			txtDeliveryStartDate.setText(startDate!=null?ABSDateUtils.formatDateUsingDeviceSettings(currentActivity,startDate.atStartOfDay(),false):null);

			txtDeliveryStartDate.setVisibility(startDate==null?View.INVISIBLE:View.VISIBLE);

		}
	}

	private void createDeliveryDaysTrans(ConsumpPointProdDTO newConsumpPointProd){
		DepartmentDTO selectedDepartment=(DepartmentDTO)spinnerDeliveryDepartment.getSelectedItem();

		String[] deliveryDaysArray=selectedDepartment.getServiceDays().split("(?!^)");
		for(int i=0;i<deliveryDaysArray.length;i++){
			DeliveryDayData ddd=deliveryDayData.get(Integer.parseInt(deliveryDaysArray[i]));

			if(ddd.getNewValue()>0||isSalesWithFrequencyOnce()){

				createNewConsumptionPointProductTransaction(newConsumpPointProd,Long.parseLong(deliveryDaysArray[i]),ddd);
				createNewConsumpPointProdDel(newConsumpPointProd,Integer.parseInt(deliveryDaysArray[i]),ddd.getNewValue());
			}

		}

	}

	public void addNewConsumptionPointProduct(){
		ConsumpPointProdDTO newConsumpPointProd=new ConsumpPointProdDTO();
		newConsumpPointProd.setConsumptionPoint((ConsumptionPointDTO)spinnerDeliveryConsumptionPoint.getSelectedItem());

		newConsumpPointProd.setCustomerProduct(customerProductDTO);
		newConsumpPointProd.setCircInventory(Utils.isNumber(editCirculatingInvDel.getText().toString())?Integer.parseInt(editCirculatingInvDel.getText().toString()):0);
		newConsumpPointProd.setBillingQty(Utils.isNumber(editBillingQtyDel.getText().toString())?Integer.parseInt(editBillingQtyDel.getText().toString()):0);
		newConsumpPointProd.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());

		newConsumpPointProd.setDeliveryFreq((selectedDeliveryFrequency==0)?1:selectedDeliveryFrequency);

		// set season for delivery screen SER or STO when seasonTypeID not null
		if(isSEROrSTO() && customerProductDTO.getSeasonTypeID()!=null){
			List<SeasonDTO> allSeasonsForSeasonTypeAndWeekOfDrivingDate=DatabaseHelper.getInstance().getSeasonDBManager().getAllSeasonsForSeasonTypeAndWeekOfDrivingDate(customerProductDTO.getSeasonTypeID());
			if(allSeasonsForSeasonTypeAndWeekOfDrivingDate!=null&&allSeasonsForSeasonTypeAndWeekOfDrivingDate.size()==1){
				newConsumpPointProd.setSeasonDTO(allSeasonsForSeasonTypeAndWeekOfDrivingDate.get(0));
			}
		}

		DatabaseHelper.getInstance().getConsumpPointProdDBManager().createOrUpdate(newConsumpPointProd);

		createDeliveryDaysTrans(newConsumpPointProd);
	}

	/**
	 * When delivering a customer product a transaction is recorded
	 * 
	 * @param CPPdto
	 * @param dayId
	 * @param ddd
	 */
	public void createNewConsumptionPointProductTransaction(ConsumpPointProdDTO CPPdto,long dayId,DeliveryDayData ddd){
		TransactionDTO delDto=new TransactionDTO();
		RouteDTO deliveredRoute=RouteAssistantApp.getCurrentRoute();
		delDto.setRouteDto(deliveredRoute);
		delDto.setRouteID(deliveredRoute.getOriginalRouteID());

		// Only to be set for in-cycle mode
		if(!RouteAssistantApp.isOffCycleMode()){
			StopDTO deliveredStop=RouteAssistantApp.getCurrentStop();
			delDto.setStopID(deliveredStop.getOriginalID());
			delDto.setStopDto(deliveredStop);
		}

		delDto.setType(505);
		delDto.setStatus(RouteAssistantApp.isOffCycleMode()?1:0);
		delDto.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
		delDto.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
		delDto.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

		delDto.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());

		// Start date
		delDto.setLongDate1(currentDeliveryType==7?ABSDateUtils.getLocalDateLong():ABSDateUtils.fromLocalDateToLong(startDate));

		// ContractProdId / parent plpcId
		if(customerProductDTO.getPlpcID()==-1){
			TransactionDTO oldestRSCreateTrans=DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForCustomerProductForContracts(customerProductDTO.getId());

			delDto.setLong1(oldestRSCreateTrans!=null?oldestRSCreateTrans.getLong1():customerProductDTO.getContractProductId());
		}else{
			delDto.setLong1(customerProductDTO.getContractProductId());
		}

		// PlpcId
		delDto.setLong3(customerProductDTO.getPlpcID()<0?null:Long.valueOf(customerProductDTO.getPlpcID()));

		// ConsPOintId
		delDto.setLong2(((ConsumptionPointDTO)spinnerDeliveryConsumptionPoint.getSelectedItem()).getId());
		// Size
		delDto.setLong4(customerProductDTO.getSizeDTO().getId());
		// Delivery screen Id
		delDto.setLong5(customerProductDTO.getDeliveryScreenId());
		// Day id
		delDto.setLong6(dayId);

		// Monitor the shipped qty of the actual transaction
		delDto.setLong8(ddd!=null?Long.valueOf(ddd.getNewValue()):null);

		// Delivery Frequency depending on Delivery type
		if(currentDeliveryType==1||currentDeliveryType==3||currentDeliveryType==4||currentDeliveryType==7){
			delDto.setLong9((long)selectedDeliveryFrequency);
		}

		// Circ Inventory (Circulating Inventory), not set for Billing M (nonfillable) and SAL screens
		if(!(customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM1M.getScreenId()||customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.SAL.getScreenId())){
			delDto.setLong11(Utils.isNumber(editCirculatingInvDel.getText().toString())?Long.parseLong(editCirculatingInvDel.getText().toString()):0);
		}

		if(customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM1F.getScreenId()||customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM1M.getScreenId()||customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.BM1D.getScreenId()){
			delDto.setLong13(Utils.isNumber(editBillingQtyDel.getText().toString())?Long.parseLong(editBillingQtyDel.getText().toString()):0);
		}

		if(currentDeliveryType==2||currentDeliveryType==5){
			delDto.setLong14((long)customerProductDTO.getReturnSchedule());
			delDto.setLong15(selectedDeliveryReturnId);
		}

		delDto.setString1(editDeliveryRemark.getText().toString());

		// set the selected season for SER or STO screens
		if(isSEROrSTO() && selectedSeasonDTO!=null){
			delDto.setDouble1((double)selectedSeasonDTO.getSeasonID());
		}

		delDto.setConsumpPointProdDTO(CPPdto);
		delDto.setCustomerProductDTO(CPPdto.getCustomerProduct());

		DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(delDto);

	}

	public DeliveryDayData getDeliveryDayData(int dayId){
		if(deliveryDayData==null||deliveryDayData.size()==0){
			return new DeliveryDayData(0);
		}else{
			return deliveryDayData.get(dayId);
		}
	}

	public boolean isThereAtLeastOneDeliveryDay(){
		if(deliveryDayData==null||deliveryDayData.size()==0){
			return false;
		}else{
			for(int i=1;i<=deliveryDayData.size();i++){
				DeliveryDayData tmpdayData=deliveryDayData.get(i);
				if((tmpdayData.getNewValue()!=0&&(isDeliveryDayCheckBox||tmpdayData.getNewValue()!=tmpdayData.getOriginalValue()))||isSalesWithFrequencyOnce()){
					return true;
				}
			}
			return false;
		}
	}

	public void enableDeliveryDaysForFrequencyOnce(boolean enable){
		// Disable/Enable the quantity field and change buttons for all the delivery days
		for(int i=0;i<layoutDeliveryDays.getChildCount();i++){
			final LinearLayout parent=(LinearLayout)layoutDeliveryDays.getChildAt(i);
			if(parent.getChildCount()==4){
				final LinearLayout right=(LinearLayout)parent.getChildAt(1);
				final Button left=(Button)right.getChildAt(0);
				final EditText editQty=(EditText)parent.getChildAt(2);
				final LinearLayout right2=(LinearLayout)parent.getChildAt(3);
				final Button right3=(Button)right2.getChildAt(0);

				left.setEnabled(false);
				right3.setEnabled(!enable);
				editQty.setText(enable?"0":editQty.getText());
				editQty.setEnabled(!enable);
				parent.getChildAt(2).clearFocus();
			}
		}
	}

	public boolean hasFacilityServiceAndIsSales(){
		return RouteAssistantApp.hasModule("FACILITYSERVICE")&&currentDeliveryType==4;
	}

	public boolean isSalesWithFrequencyOnce(){
		return hasFacilityServiceAndIsSales()&&selectedDeliveryFrequency==-1;
	}

	/**
	 * Method to validate whether all fields are filled
	 * 
	 * @return
	 */
	public boolean areAllFieldsFilled(){
		// in case star date was not set or no days selected
		if(!isThereAtLeastOneDeliveryDay()){
			return false;
		}
		return currentDeliveryType!=7?!"".equals(txtDeliveryStartDate.getText().toString()):true;
	}

	/**
	 * Sets the billing quantity to the total of all delivery days for the SAL billing screen.
	 */
	public void setBillingQty(){
		if(customerProductDTO.getBillingScreenId()==BillingScreenDefinitionEnum.SAL.getScreenId()){
			editBillingQtyDel.setText(String.valueOf(getBillingQty()));
		}
	}

	/**
	 * Method used to get the total billing qty
	 * 
	 * @return
	 */
	public int getBillingQty(){
		int totalQty=0;
		for(int i=1;i<=deliveryDayData.size();i++){
			DeliveryDayData tmpdayData=deliveryDayData.get(i);
			totalQty+=tmpdayData.getNewValue();
		}

		return totalQty;
	}

	/**
	 * Method used to create a new associated days transaction
	 * 
	 * @param cppdto
	 * @param day
	 * 
	 */
	public void createNewConsumpPointProdDel(ConsumpPointProdDTO cppdto,int day,int quantity){

		ConsumpPointProdDelDTO newConsumpPointProdDel=new ConsumpPointProdDelDTO();
		newConsumpPointProdDel.setPlpdId(cppdto.getPlpdId());

		newConsumpPointProdDel.setConsumptionPointProd(cppdto);

		newConsumpPointProdDel.setDeliveryFreq((selectedDeliveryFrequency==0)?1:selectedDeliveryFrequency);
		newConsumpPointProdDel.setDayId(day);
		newConsumpPointProdDel.setQuantity(quantity);

		DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdate(newConsumpPointProdDel);
	}

	/**
	 * Method used to verify if max contract quantity was not exceeded
	 * 
	 * @param value
	 *            the value which needs to be verified.
	 * @param valuesToAdd
	 *            the type of quantity to be checked.
	 * @return true or false
	 */
	public boolean isMaxContractQtyExceeded(Integer value,int valuesToAdd){
		return new QMGMaximumCheckProcess(currentActivity,currentCustomerProdQMGLimit,customerProductDTO,false).isMaxContractQtyExceeded(value.intValue(),valuesToAdd);

	}

	/**
	 * Method which clears focus for all entry fields for this screen
	 */
	public void clearFocusOnTextFields(){
		if(editBillingQtyDel!=null){
			editBillingQtyDel.clearFocus();
		}
		if(editCirculatingInvDel!=null){
			editCirculatingInvDel.clearFocus();
		}

		for(int i=0;i<layoutDeliveryDays.getChildCount();i++){
			final LinearLayout parent=(LinearLayout)layoutDeliveryDays.getChildAt(i);
			if(parent.getChildCount()==4){
				parent.getChildAt(2).clearFocus();
			}
		}

	}

	/**
	 * Method used to determine whether its a delivery screen is SER or STO to customize delivery screen properly.
	 * @return is the delivery screen id SER or STO
	 */
	public boolean isSEROrSTO(){
		return currentDeliveryType==DeliveryScreenDefinitionEnum.SER.getScreenId()||currentDeliveryType==DeliveryScreenDefinitionEnum.STO.getScreenId();
	}

}

/*
 * Lets the user change a wearer inventory item's maximum inventory and changes per week, then
 * records that change as transactions. onCreate loads the current stop, wearer, inventory and
 * customer by the IDs held in RouteAssistantApp and fills the views. The plus/minus buttons and
 * the two text watchers keep both fields in step while linked (max = changes × 2 + 1), pick
 * transaction type 307 or 306 by comparing the new max with the current one, and refill the reason
 * and grade spinners. Save validates the input, then opens either the buyout-charge dialog or the
 * reason-code dialog. onOkReasonCodeDialog writes everything inside database transactions and
 * moves on to another screen. UI callbacks set the shared fields (linkedState, transactionType,
 * isDecreasedInventory, futureMaxInv, futureChangesWeek, reasonCode, selectedGrade) before the
 * dialog callback reads them.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.customviews.AccessRestrictedControlWearerInventory;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class WearerIncreaseInventoryActivity extends AppCompatActivity implements
		QuestionReasonCodeDialog.QuestionReasonCodeDialogListener {
	/**
	 * Tag passed to RaLog for every log entry from this screen.
	 */
	private static final String TAG = WearerIncreaseInventoryActivity.class.getCanonicalName();

	/**
	 * One watcher instance per activity; it is registered on editInvChanges in addButtonsListeners
	 * and reads the activity's fields directly.
	 */
	private TextWatcher editInvChangesTextListener = new EditInvChangesTextWatcher();

	/**
	 * Registered on editInvMax; it drives transactionType and the spinners whenever the max text
	 * changes.
	 */
	private TextWatcher editInvMaxTextListener = new EditInvMaxTextWatcher();

	private CustomerDTO currentCustomer;

	private WearerDTO currentWearer;
	private WearerInventoryDTO currentWearerInventory;
	private StopDTO currentStop;

	private TextView txtMaxCurrent;

	private Button btnMinusChanges;
	private Button btnPlusChanges;

	private Button btnMinusMaxInv;
	private Button btnPlusMaxInv;

	private EditText editInvChanges;
	private EditText editInvMax;

	private ArrayAdapter<GradeDTO> adapterGrade;
	private GradeDTO defaultGrade;

	private Spinner spinnerReason;

	private Spinner spinnerGrade;

	private EditText editRemark;

	/**
	 * When true, max inventory is tied to changes per week by max = changes × 2 + 1, and the
	 * minimum allowed max is 3 instead of 1.
	 */
	private boolean linkedState;

	/**
	 * Maps each required EditText to the message shown when it is empty; LinkedHashMap keeps the
	 * insertion order, changes first, then max.
	 */
	private Map<EditText, String> requiredFields;

	/**
	 * Set in onCreateOptionsMenu; enableItemSave dereferences it, so it may only be called once
	 * the menu exists.
	 */
	private MenuItem itemSave;

	private ImageView btnIncreaseInvLink;

	private EmblemTemplateDTO selectedEmbTempl;
	/**
	 * Captured when Save is pressed or the link is toggled; written to the transaction as long1
	 * and to the inventory as its new max.
	 */
	private int futureMaxInv;
	/**
	 * Captured alongside futureMaxInv; written to the transaction as long2 and to the inventory as
	 * its new changes per week.
	 */
	private int futureChangesWeek;
	private ReasonCodeDTO selectedReasonCode;
	/**
	 * Set by the max watcher: 307 when the new max is above the value shown at screen open, 306
	 * otherwise. It selects the reason codes and becomes the transaction type.
	 */
	private int transactionType;
	/**
	 * Set in validateAndSetFutureMaxInvAndChangesPerWeek; it decides which dialog opens and
	 * whether a quantity to be returned is computed.
	 */
	private boolean isDecreasedInventory;
	private GradeDTO selectedGrade;
	ArrayList<ReasonCodeDTO> orderingReasons;
	/**
	 * Last reason picked in the reason spinner; stored on the increase/decrease transaction.
	 */
	private ReasonCodeDTO reasonCode;

	/**
	 * Module flag read once in onCreate.
	 */
	private boolean hasMerchandiseBuyoutCharge;
	/**
	 * True only when the buyout-charge module is on and this customer product is not MBYO; in that
	 * case the buyout dialog is skipped.
	 */
	private boolean existNonMBYO;

	private WearerFunctionDTO wearerFunctionDTO;

	private AccessRestrictedControlWearerInventory wearerInventoryControlMax;
	private AccessRestrictedControlWearerInventory wearerInventoryControlCirc;
	private TextView wearerInventoryControlMaxNon;

	/**
	 * Loaded only when the WEARERINVENTORYCONTROL module is on. While null, shouldRestrictForWIC
	 * is false and no control limits apply.
	 */
	private CustomerProductDTO customerProductExtended;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_wearer_increase_inventory);
			// Read before anything else so the flag is ready for existNonMBYO and the save path.
			hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
			initComponents();
			addButtonsListeners();
			// Must follow initComponents, because the map keys are the EditText references found
			// there.
			createRequiredFieldsMap();
			// Depends on currentWearerInventory, which initComponents loads.
			existNonMBYO = hasMerchandiseBuyoutCharge && !DatabaseHelper.getInstance().getCustProdDBMgr().
					isCustomerProductMBYO(currentWearerInventory.getCustomerID(), currentWearerInventory.getProductDTO().getId());
		} catch (Exception e) {
			// A missing record or view throws here; the error is logged and the screen stays
			// partly initialised.
			RaLog.e(TAG, "", e);
		}
	}

	private void initComponents() {

		TextView txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNo = findViewById(R.id.txtAccountNoHeader);
		TextView txtProdNrAndName = findViewById(R.id.txtIncreaseInvProdNrAndName);
		TextView txtProdDescription = findViewById(R.id.txtIncreaseInvProdDescription);

		TextView txtChangesCurrent = findViewById(R.id.txtIncreaseInvChangesCurrent);

		btnMinusChanges = findViewById(R.id.btnMinusChanges);
		editInvChanges = findViewById(R.id.editIncreaseInvChanges);
		btnPlusChanges = findViewById(R.id.btnPlusChanges);

		txtMaxCurrent = findViewById(R.id.txtIncreaseInvMaxCurrent);
		btnMinusMaxInv = findViewById(R.id.btnMinusMaxInv);
		editInvMax = findViewById(R.id.editIncreaseInvMax);
		btnPlusMaxInv = findViewById(R.id.btnPlusMaxInv);

		TextView txtCirc = findViewById(R.id.txtIncreaseCircInv);
		TextView txtReturned = findViewById(R.id.txtIncreaseCircInvReturned);

		btnIncreaseInvLink = findViewById(R.id.btnIncreaseInvLink);

		TextView txtEmblemTempl = findViewById(R.id.txtEmblemTemplate);

		spinnerReason = findViewById(R.id.spinnerIncreaseInvReason);
		spinnerGrade = findViewById(R.id.spinnerGrade);
		editRemark = findViewById(R.id.editIncreaseInvRemark);

		// Each record is loaded by the ID the app holds for the current selection; a missing
		// record makes a later dereference throw into onCreate's catch.
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
		currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
				.queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());
		wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr()
				.queryForId(currentWearer.getFunctionID());

		ProductDTO product = currentWearerInventory.getProductDTO();
		SizeDTO size = currentWearerInventory.getSizeDTO();
		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtAccountNo.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		txtProdNrAndName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
		txtProdDescription.setText(size.getSizeDescription() + " " + product.getProductDescription());
		txtChangesCurrent.setText(String.valueOf(currentWearerInventory.getChangesPerWeek()));
		editInvChanges.setText(String.valueOf(currentWearerInventory.getChangesPerWeek()));

		txtMaxCurrent.setText(String.valueOf(currentWearerInventory.getMaxInv()));
		editInvMax.setText(String.valueOf(currentWearerInventory.getMaxInv()));

		txtCirc.setText(String.valueOf(currentWearerInventory.getCircInv()));
		// When items were returned, the circulating count is struck through and the remainder is
		// shown beside it: circ 5 with 2 returned shows 3.
		if (currentWearerInventory.getNowReturned() != 0) {
			txtCirc.setPaintFlags(txtCirc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			txtReturned.setVisibility(View.VISIBLE);
			txtReturned.setText(String.valueOf(currentWearerInventory.getCircInv() - currentWearerInventory.getNowReturned()));
		}

		// The link state is chosen here. UNFCUSTOM hides the link button and stays unlinked. The
		// AUS laundry code forces linked and locks the changes field. Otherwise the state is
		// linked when the current max equals changes × 2 + 1, e.g. changes 2 and max 5.
		linkedState = false;
		if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
			btnIncreaseInvLink.setVisibility(View.GONE);
		}else if(CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())){
			editInvChanges.setEnabled(false);
			btnIncreaseInvLink.setEnabled(false);
			linkedState = true;
		} else {
			linkedState = Integer.parseInt(txtMaxCurrent.getText().toString()) ==
					(Integer.parseInt(txtChangesCurrent.getText().toString()) * 2 + 1);
		}

		// Called only for the minus-button states, which is why the return values are ignored. It
		// must run after linkedState is set, because the max floor depends on it.
		retrieveValueChangedPerWeekAndEnableBtn();
		retrieveValueMaxInvAndEnableBtn();

		// Icon reflects the link state chosen above.
		btnIncreaseInvLink.setImageResource(linkedState ? R.drawable.link256 : R.drawable.unlink256);

		txtEmblemTempl.setText(currentWearerInventory.getEmblemTemplateDTO() != null
				? String.valueOf(currentWearerInventory.getEmblemTemplateDTO().getTemplateDescription()) : "");

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// Both spinners stay disabled until the max watcher fills them after a valid edit.
		spinnerGrade.setEnabled(false);
		spinnerReason.setEnabled(false);

		wearerInventoryControlMaxNon = findViewById(R.id.txtWearerProductControlMaxInv3Non);

		// The control views and customerProductExtended are set only under this module; otherwise
		// they stay null and every WIC path is skipped.
		if(RouteAssistantApp.hasModule("WEARERINVENTORYCONTROL")){
			wearerInventoryControlMax = findViewById(R.id.txtWearerProductControlMaxInv3);
			wearerInventoryControlCirc = findViewById(R.id.txtWearerProductControlCircInv3);

			customerProductExtended =
					DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductExtended(product.getId(),
							size.getId(), currentWearerInventory.getFinishingMethodDTO().getID());

			refreshWearerInventoryControls();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Save starts disabled each time the menu is prepared; the reason spinner listener enables
		// it once a reason is picked.
		enableItemSave(false);
		
		return true;
	}

	private void enableItemSave(boolean enabled) {
		itemSave.setEnabled(enabled);

		// dim the icon while the item is disabled
		Drawable icon = itemSave.getIcon();
		// mutate() keeps the alpha change from reaching other users of the same drawable state.
		icon.mutate().setAlpha(enabled ? 255 : 70);
		itemSave.setIcon(icon);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_wearer_inventory_increase_menu, menu);

		// Cached so enableItemSave can toggle the item later.
		itemSave = menu.findItem(R.id.action_save);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Method for item selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_save) {
			// Falls through to super, so the event is still reported to the base class.
			actionSave();
		}

		return super.onOptionsItemSelected(item);
	}

	private void actionSave() {
		if (!isObjectValid()) {
			return;
		}

		// The current max comes from the label, which holds the value at screen open, not from any
		// edited field.
		int currentValueMaxInv = Integer.parseInt(txtMaxCurrent.getText().toString());
		int futureValueMaxInv = getIntValue(editInvMax, -1);

		String convertedProductName = DatabaseHelper
				.getInstance()
				.getCustProdDBMgr()
				.getProductCodeConverted(currentCustomer.getId(), currentWearerInventory.getProductDTO().getId());
		// A product marked for conversion blocks only increases; decreases and equal values
		// continue to the checks below.
		if (convertedProductName != null) {
			if (futureValueMaxInv > currentValueMaxInv) {
				Toast.makeText(getApplicationContext(), getString(R.string.msgProductMarkedForConversion, convertedProductName), Toast.LENGTH_LONG).show();
				return;
			}
		}

		// Empty or non-numeric text becomes -1, which fails every range check below.
		futureMaxInv = getIntValue(editInvMax, -1);
		futureChangesWeek = getIntValue(editInvChanges, -1);

		// Linked mode needs max ≥ 3 and changes ≥ 1; unlinked mode needs both ≥ 1. For example,
		// linked with max 2 shows msgMaxInvGreaterOrEqual3.
		if(linkedState){
			if(futureMaxInv >= 3 && futureChangesWeek > 0){
				validateAndSetFutureMaxInvAndChangesPerWeek(futureMaxInv, currentValueMaxInv);
			} else if(futureMaxInv < 3) {
				CustomToast.showLong(getApplicationContext(), R.string.msgMaxInvGreaterOrEqual3);
			} else {
				CustomToast.showLong(getApplicationContext(), R.string.msgChangesPerWeakGreaterOrEqual1);
			}
		} else {
			if (futureMaxInv > 0 && futureChangesWeek > 0) {
				validateAndSetFutureMaxInvAndChangesPerWeek(futureMaxInv, currentValueMaxInv);
			} else if(futureMaxInv <= 0) {
				CustomToast.showLong(getApplicationContext(), R.string.msgMaxInvGreaterOrEqual1);
			} else {
				CustomToast.showLong(getApplicationContext(), R.string.msgChangesPerWeakGreaterOrEqual1);
			}
		}
	}

	private void validateAndSetFutureMaxInvAndChangesPerWeek(int futureValueMaxInv, int currentValueMaxInv){
		if (futureValueMaxInv == currentValueMaxInv) {
			// new and current values are equals, nothing is changed!
			CustomToast.showLong(getApplicationContext(), R.string.msgEnterdiffMaxQty);
		} else {
			// For example, current 7 and new 5 give a decrease; current 5 and new 7 give an
			// increase.
			isDecreasedInventory = (futureValueMaxInv < currentValueMaxInv);
			// The buyout dialog opens only for a decrease when the module is on and the product is
			// MBYO; every other case goes to the reason-code dialog.
			if (hasMerchandiseBuyoutCharge && !existNonMBYO && isDecreasedInventory) {
				showMerchaniseBuyoutChargeDialog();
			} else {
				showQuestionReasonCodeDialog();
			}
		}
	}

	public void fillSpinnerWithData(int transactionType) {
		spinnerReason.setEnabled(true);
		// The adapter is cleared first so the old list never shows while the new one loads.
		spinnerReason.setAdapter(null);

		// Get all reason codes
		orderingReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
				.getAllReasonCodesByTransactionType(transactionType);

		// With no reasons, a placeholder string is shown. Its selected item is not a
		// ReasonCodeDTO, so isObjectValid rejects the save, and no listener ever enables Save.
		if (orderingReasons.isEmpty()) {
			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item);
			dataAdapter.add(getResources().getString(R.string.txtNoReasonDefined));
			spinnerReason.setAdapter(dataAdapter);
			spinnerReason.setSelection(0);
		} else {
			
			// Creating adapter for spinner
			ArrayAdapter<ReasonCodeDTO> dataAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, orderingReasons);
			
			spinnerReason.setAdapter(dataAdapter);
			// If reason code list has only 1 value, set that as selection
			if (orderingReasons.size() == 1) {
				// The count is 1 here, so this selects index 0.
				spinnerReason.setSelection(dataAdapter.getCount()-1);
			}

			spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Storing the reason recomputes the default grade, because
					// determineDefaultGrade may depend on it, and then allows saving.
					reasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(position);
					selectedReasonCode = reasonCode;
					determineAndSelectDefaultGrade();
					
					enableItemSave(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		// Grades are listed in priority order.
		List<GradeDTO> gradeDtoList = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();

		if (gradeDtoList.isEmpty()) {
			// Creating adapter for spinner
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item);
			dataAdapter.add(getResources().getString(R.string.txtNoGradeDefined));
			spinnerGrade.setAdapter(dataAdapter);
			spinnerGrade.setSelection(0);
		} else {
			adapterGrade = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_dropdown_item, gradeDtoList);
			spinnerGrade.setAdapter(adapterGrade);

			spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		
		// On the first fill, or under AUSCUSTOM, the default grade is applied; otherwise the
		// user's earlier grade is kept when the spinners are refilled after another edit.
		if (selectedGrade == null || RouteAssistantApp.hasModule("AUSCUSTOM")) {
			determineAndSelectDefaultGrade();
		} else {
			spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
		}
	}

	public void addButtonsListeners() {
		btnMinusChanges.setOnClickListener(view -> actionBtnMinusChanges());
		btnPlusChanges.setOnClickListener(view -> actionBtnPlusChanges());
		btnMinusMaxInv.setOnClickListener(view -> actionBtnMinusMaxInv());
		btnPlusMaxInv.setOnClickListener(view -> actionBtnPlusMaxInv());

		// The watchers are added after initComponents has set the initial texts, so those first
		// setText calls do not trigger them.
		editInvChanges.addTextChangedListener(editInvChangesTextListener);
		editInvMax.addTextChangedListener(editInvMaxTextListener);
		
		btnIncreaseInvLink.setOnClickListener(view -> actionBtnIncreaseInvLink());
	}

	private int retrieveValueChangedPerWeekAndEnableBtn() {
		// Returns -1 for empty or invalid text. Values of 1 or less are clamped to 1 (0 becomes 1)
		// in the return value only; the field text is left as it is.
		int value = getIntValue(editInvChanges, -1);
		if (value <= 1 && value != -1) {
			value = 1;
		}
		btnMinusChanges.setEnabled(value > 1);
		return value;
	}

	private int retrieveValueMaxInvAndEnableBtn() {
		int value = getIntValue(editInvMax, -1);

		// In linked mode the floor is 3: text "2" returns 3 and disables minus. In unlinked mode
		// minus is enabled only above 1.
		if (linkedState && value <= 3 && value != -1) {
			value = 3;
		}
		
		if (linkedState) {
			btnMinusMaxInv.setEnabled(value > 3);
		} else {
			btnMinusMaxInv.setEnabled(value > 1);
		}
		return value;
	}

	/**
	 * Creates Transaction in object modification change by user
	 */
	private void createIncrDecrTransaction() {
		try {
			// Every write below runs in one ORMLite database transaction, so an exception rolls
			// all of them back; it is then logged by the catch.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					if (currentWearer != null && currentWearerInventory != null) {
						// Used only for the rent price stored in double1.
						CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(
								RouteAssistantApp.getCurrentCustomerID(), currentWearerInventory);
						TransactionDTO transaction = new TransactionDTO();
						
						boolean existMBYO = DatabaseHelper.getInstance().getCustProdDBMgr()
								.isCustomerProductMBYO(currentWearerInventory.getCustomerID(),
										currentWearerInventory.getProductDTO().getId());

						// The stored route ID is the route's original ID, not the local record ID.
						RouteDTO routeDto = DatabaseHelper.getInstance().getRouteDbMgr()
								.queryForId(RouteAssistantApp.getCurrentRouteID());
						transaction.setRouteDto(routeDto);
						transaction.setRouteID(routeDto.getOriginalRouteID());

						// Off-cycle transactions carry no stop.
						if (!RouteAssistantApp.isOffCycleMode()) {
							transaction.setStopDto(currentStop);
							transaction.setStopID(currentStop.getOriginalID());
						}
						
						transaction.setCustomerID(currentCustomer.getId());
						// 306 or 307, as last set by the max watcher.
						transaction.setType(transactionType);
						transaction.setStatus(1);
						
						transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
						transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
						transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
						
						transaction.setWearerDto(currentWearer);
						transaction.setWearerID(currentWearer.getWearerID());
						transaction.setWearerInvDto(currentWearerInventory);
						transaction.setWearerInvID(currentWearerInventory.getWearerInventoryID());

						// Long fields: long1/long2 hold the new max and changes, long3 to long5
						// the product, size and finishing IDs, and long6/long7 the old max and
						// changes.
						transaction.setReasonCodeDTO(reasonCode);
						transaction.setString7(editRemark.getText().toString());
						transaction.setLong1(Long.valueOf(futureMaxInv));
						transaction.setLong2(Long.valueOf(futureChangesWeek));
						transaction.setLong3(currentWearerInventory.getProductDTO().getId());
						transaction.setLong4(currentWearerInventory.getSizeDTO().getId());
						transaction.setLong5(currentWearerInventory.getFinishingMethodDTO().getID());
						transaction.setLong6(Long.valueOf(currentWearerInventory.getMaxInv()));
						transaction.setLong7(Long.valueOf(currentWearerInventory.getChangesPerWeek()));

						// long9 and long10 keep the quantity to be returned and the loss status
						// from before the change, or 0 for an MBYO product under the buyout
						// module.
						transaction.setLong9((hasMerchandiseBuyoutCharge && existMBYO) ? Long.valueOf(0) : Long.valueOf(currentWearerInventory.getQtyToBeReturned()));
						transaction.setLong10((hasMerchandiseBuyoutCharge && existMBYO) ? Long.valueOf(0) : Long.valueOf(currentWearerInventory.getLossStatus()));

						// A special grade is recorded only on increases where a real grade is
						// selected that differs from the default; double3 gets its ID and the
						// inventory keeps the grade.
						if (!isDecreasedInventory && spinnerGrade.getSelectedItem() instanceof GradeDTO
								&& (defaultGrade == null || selectedGrade.getId() != defaultGrade.getId())) {
							transaction.setDouble3((double) selectedGrade.getId());
							currentWearerInventory.setSpecialGrade(selectedGrade);
						}

						// Rent price, or 0 when there is no customer product or no price.
						transaction.setDouble1(
								(customerProduct != null && customerProduct.getRentPrice() != null)
										? customerProduct.getRentPrice().doubleValue()
										: 0);
						
						// The transaction is created first so the inventory can reference it.
						DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
						
						currentWearerInventory.setTransaction(transaction);
						currentWearerInventory.setMaxInv(futureMaxInv);
						currentWearerInventory.setChangesPerWeek(futureChangesWeek);

						// On a decrease the quantity to be returned is qtyToUse minus the new max:
						// circ 8 with new max 5 gives 3. The loss status becomes 1 unless it is
						// already 2 or 3.
						if (isDecreasedInventory) {
							if (hasMerchandiseBuyoutCharge && existMBYO) {
								currentWearerInventory.setQtyToBeReturned(0);
								currentWearerInventory.setLossStatus(0);
							} else {
								int qtyToUse = getQtyToUse(transaction);
								currentWearerInventory.setQtyToBeReturned(qtyToUse - currentWearerInventory.getMaxInv());
								if(currentWearerInventory.getLossStatus() != 2 &&
										currentWearerInventory.getLossStatus() != 3) {

									currentWearerInventory.setLossStatus(1);

								}
							}
						}

						// refresh reloads the row so the in-memory object matches what was stored.
						DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
						DatabaseHelper.getInstance().getWearerInventoryDBMgr().refresh(currentWearerInventory);

					}
					return null;
				}
			});
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	private int getQtyToUse(TransactionDTO transaction) {
		// A config value of 0 uses the circulating inventory; otherwise it uses the old max from
		// long6. For example, old max 7 and new max 5 give 2 to return.
		return RouteAssistantApp.getIntegerConfigurationValue("MAKECIRC=MAXONCHANGEMAX").intValue() == 0
				? currentWearerInventory.getCircInv()
				: transaction.getLong6().intValue();
	}

	private void createModifyWearerInventoryTransaction() {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {

                // A type 314 transaction is written only when an emblem template is selected and
                // its ID is not -1.
                if (selectedEmbTempl != null && selectedEmbTempl.getId() != -1L) {
                    TransactionDTO transactionModifyWI = setValuesOnModifyWITransaction();
                    DatabaseHelper.getInstance().getTransactionDBManager().create(transactionModifyWI);

                    currentWearerInventory.setTransaction(transactionModifyWI);

                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
                }
                return null;
            });
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	private TransactionDTO setValuesOnModifyWITransaction() {
		TransactionDTO transaction = new TransactionDTO();

		RouteDTO routeDto = DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		transaction.setRouteDto(routeDto);
		transaction.setRouteID(routeDto.getOriginalRouteID());

		if (!RouteAssistantApp.isOffCycleMode()) {
			transaction.setStopDto(currentStop);
			transaction.setStopID(currentStop.getOriginalID());
		}

		transaction.setCustomerID(currentCustomer.getId());
		transaction.setType(314);
		transaction.setStatus(1);

		transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
		transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
		transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

		transaction.setWearerDto(currentWearer);
		transaction.setWearerID(currentWearer.getWearerID());
		transaction.setWearerInvDto(currentWearerInventory);
		transaction.setWearerInvID(currentWearerInventory.getWearerInventoryID());

		// long1 holds the new template ID, long2 the current one or -1 when none is set, and long3
		// to long5 are -1.
		transaction.setLong1(selectedEmbTempl.getId());
		transaction.setLong2(currentWearerInventory.getEmblemTemplateDTO() != null ?
				currentWearerInventory.getEmblemTemplateDTO().getId() : -1L);
		transaction.setLong3(-1L);
		transaction.setLong4(-1L);
		transaction.setLong5(-1L);
		return transaction;
	}


	/**
	 * Method for checking is Transaction screen valid
	 *
	 */
	public boolean isObjectValid() {
		// Three checks run in order: required fields, a real reason code, then the control
		// maximum.
		if (!Utils.areAllRequiredFieldsFilled(requiredFields))
			return false;

		if (spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }

        // A positive control maximum caps the new max: with control 6, an entered 7 is rejected.
        if(customerProductExtended != null &&
                customerProductExtended.getControlMaxInventory() > 0) {
            if (getIntValue(editInvMax, -1) > customerProductExtended.getControlMaxInventory()) {
                CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgMaxInventoryCannotExceedControl));
                return false;
            }
        }
		return true;
	}

	@Override
	public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean scanParam) {

		// When the version check passes, the modify transaction is written before the
		// increase/decrease transaction, each in its own database transaction.
		if(Utils.isABSSoluteVersionGreaterThan(90403)) {
			createModifyWearerInventoryTransaction();
		}

		createIncrDecrTransaction();

		// For a decrease (type 306) under SMARTBARCODES, the garment IDs of this inventory are
		// flagged "Y" to be returned.
		if (RouteAssistantApp.hasModule("SMARTBARCODES")
				&& transactionType == 306) {
			DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(
					currentWearerInventory.getWearerInventoryID(), "Y");
		}

		// Scan-now opens the returned-items scanner with transaction type 804 and this inventory's
		// ID; any other answer goes back to the wearer product screen.
		if (scanParam) {
			RouteAssistantApp.setCurrentTransactionType(804);
			Intent intentScanReturnedItems = new Intent(getApplicationContext(),
					ScanReturnedItemsActivity.class);
			intentScanReturnedItems.putExtra("backToWearerActivity", true);
			intentScanReturnedItems.putExtra("scanReturnedItems", true);
			intentScanReturnedItems.putExtra("wearerInventoryForSmartBarcode",
					currentWearerInventory.getWearerInventoryID());
			startActivity(intentScanReturnedItems);
		} else {
			onNoReasonCodeDialog();
		}
	}

	@Override
	public void onNoReasonCodeDialog() {
		Intent myIntent = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
		// CLEAR_TOP removes activities above an existing ViewWearerProductActivity, so this screen
		// is not left on the back stack.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

	public void showMerchaniseBuyoutChargeDialog() {
		MerchandiseBuyoutChargeDialog dialog = new MerchandiseBuyoutChargeDialog();

		Bundle arguments = new Bundle();
		// Title and message reach the dialog through its arguments; the title also serves as the
		// fragment tag.
		arguments.putString("PARAM_TITLE",
				getResources().getString(R.string.titleDecreaseInventory));
		arguments.putString("PARAM_MESSAGE",
				(getResources().getString(R.string.msgDecreaseInventory) + " " + currentWearer.getFullName()));
		dialog.setArguments(arguments);
		dialog.show(WearerIncreaseInventoryActivity.this.getSupportFragmentManager(), arguments.getString("PARAM_TITLE"));
	}

	/**
	 * Displays Dialog for that asks you if you want to scan that product
	 */
	public void showQuestionReasonCodeDialog() {
		QuestionReasonCodeDialog dialog = new QuestionReasonCodeDialog();
		dialog.setComesFromExchOrIncrActivity(true);

		dialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
		dialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
		dialog.setBtnNoMessage(getResources().getString(R.string.msgNo));

		// Scan-now is offered only for decreases outside off-cycle mode.
		dialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode() && isDecreasedInventory);

		Bundle arguments = new Bundle();
		arguments.putString("PARAM_TITLE",
				isDecreasedInventory ? getResources().getString(R.string.titleDecreaseInventory)
						: getResources().getString(R.string.titleIncreaseInventory));
		// The message ends with the wearer's full name and a question mark.
		arguments.putString("PARAM_MESSAGE",
				(isDecreasedInventory ? getResources().getString(R.string.msgDecreaseInventory)
						: getResources().getString(R.string.msgIncreaseInventory)) + " " + currentWearer.getFullName() + "?");
		dialog.setArguments(arguments);

		dialog.show(WearerIncreaseInventoryActivity.this.getSupportFragmentManager(), arguments.getString("PARAM_TITLE"));
	}

	/**
	 * Method for auto selection of defaults grade in spinner
	 */
	public void determineAndSelectDefaultGrade() {
		// The inventory's special grade takes priority; otherwise the grade is derived from the
		// customer, reason code, wearer function and inventory.
		if (currentWearerInventory.getSpecialGrade() != null) {
			defaultGrade = currentWearerInventory.getSpecialGrade();
		} else {
			defaultGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer,
					selectedReasonCode, wearerFunctionDTO, currentWearerInventory);
		}

		if (adapterGrade != null)
			spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
		// selectedGrade matches the default, so no grade is recorded unless the user picks a
		// different one.
		selectedGrade = defaultGrade;

		// disable spinner for AUS custom
		if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
			spinnerGrade.setEnabled(false);
			spinnerGrade.setBackground(null);
		}
	}

	/**
	 * Creates required fields map, it does so to help us with validations and
	 * some other operations
	 */
	private void createRequiredFieldsMap() {
		// Insertion order puts changes per week before max inventory.
		requiredFields = new LinkedHashMap<>();
		requiredFields.put(editInvChanges, getResources().getString(R.string.msgChgWeekFilled));
		requiredFields.put(editInvMax, getResources().getString(R.string.msgMaxInvFilled));
	}

	public void actionBtnMinusMaxInv() {

		// A decrease is refused silently when the inventory's loss is charged.
		if(WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)){
			return;
		}

		// A decrease is also refused, with a message, while work orders are outstanding for the
		// same wearer, product, size and finishing method.
		if(DatabaseHelper.getInstance().getWorkOrderLineDBManager().hasOutstandingWorkOrders(
			currentWearerInventory.getWearerDTO().getId(),
			currentWearerInventory.getProductDTO().getId(),
			currentWearerInventory.getSizeDTO().getId(),
			currentWearerInventory.getFinishingMethodDTO().getID())){

			CustomToast.showLong(getApplicationContext(), getString(R.string.msgMaxInventoryDecreaseNotAllowedWhenWorkordersInProgress));
			return;
		}

		// Focus is taken first because the watcher syncs the linked field only while this field
		// has focus.
		editInvMax.requestFocus();
		editInvMax.setText(String.valueOf((Integer
				.parseInt(editInvMax.getText().toString()) - 1)));
	}

	private void actionBtnPlusMaxInv() {
		editInvMax.requestFocus();
		// Empty or invalid text counts as 0, so the first press gives 1.
		int value = getIntValue(editInvMax, 0);
		value++;
		editInvMax.setText(String.valueOf(value));
	}

	private void actionBtnMinusChanges() {
		// The loss-charged check applies only when linked, since only then does lowering changes
		// also lower the max.
		if (linkedState) {
			if(WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)){
				return;
			}
		}

		editInvChanges.requestFocus();
		editInvChanges.setText(String.valueOf((Integer
				.parseInt(editInvChanges.getText().toString()) - 1)));
	}

	private void actionBtnPlusChanges() {
		editInvChanges.requestFocus();
		int value = getIntValue(editInvChanges, 0);
		value++;
		editInvChanges.setText(String.valueOf(value));
	}

	/**
	 * Support method for getting int value of editText
	 *
	 * @param ediTextInt
	 *            EditText from which we wish to get data from
	 * @param returnOnFail
	 *            int value that function will return if processing of EditText
	 *            text failed for any reason.
	 * @return Int value of EditText text, or returnOnFail if operation failed.
	 */
	private static int getIntValue(EditText ediTextInt, int returnOnFail) {
		// parseInt throws on empty text, so an empty field also returns returnOnFail.
		int retVal = returnOnFail;

		if (ediTextInt != null) {
			if (ediTextInt.getText() != null) {
				try {
					retVal = Integer.parseInt(ediTextInt.getText().toString());
				} catch (NumberFormatException fe) {
					retVal = returnOnFail;
				}
			}
		}

		return retVal;
	}

	private void actionBtnIncreaseInvLink() {
		if (linkedState) {
			// Unlinking discards the captured values and recomputes the minus buttons with the
			// lower floor of 1.
			linkedState = false;
			futureChangesWeek = -1;
			futureMaxInv = -1;

			retrieveValueChangedPerWeekAndEnableBtn();
			retrieveValueMaxInvAndEnableBtn();

		} else {
			// Linking derives max from changes: changes 3 gives max 7, capped to the control
			// maximum when one applies (control 6 gives 6).
			linkedState = true;
			futureMaxInv = getIntValue(editInvMax, -1);
			futureChangesWeek = getIntValue(editInvChanges, -1);

			if (futureChangesWeek >= 0) {
				futureMaxInv = (futureChangesWeek * 2 + 1);

				if(shouldRestrictForWIC()){
					if(futureMaxInv > customerProductExtended.getControlMaxInventory()){
						futureMaxInv = customerProductExtended.getControlMaxInventory();
					}
					enablePlusButtonsForWIC(futureMaxInv);
				}
				if (editInvMax != null) {
					// Writing the max field runs its watcher, which refreshes the transaction type
					// and spinners.
					editInvMax.setText(String.valueOf(futureMaxInv));
				}
			} else if (futureMaxInv >= 0) {
				futureChangesWeek = getChangesWeekFromMaxInv(futureMaxInv);
				if (editInvChanges != null) {
					editInvChanges.setText(String.valueOf(futureChangesWeek));
				}
			}
		}
		btnIncreaseInvLink.setImageResource(linkedState ? R.drawable.link256 : R.drawable.unlink256);
	}

	private static int getChangesWeekFromMaxInv(int maxInv) {

		int changesPerWeek;
		// 0 maps to 0, up to 2 (including negatives) maps to 1, and above that the result is max /
		// 2 rounded down: 7 gives 3, 8 gives 4.
		if (maxInv == 0) {
			changesPerWeek = 0;
		} else if (maxInv <= 2) {
			changesPerWeek = 1;
		} else {
			boolean isEven = maxInv % 2 == 0;

			changesPerWeek = isEven ? (maxInv / 2) :
								(maxInv - 1) / 2;
		}

		return changesPerWeek;
	}

	/**
	 * Text watcher for ChangesPerWeek text field
	 */
	private class EditInvChangesTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Also refreshes the minus-changes button state.
			int value = retrieveValueChangedPerWeekAndEnableBtn();

			// Syncing runs only while the changes field has focus, so text set from the max side
			// does not bounce back.
			if (linkedState && editInvChanges.hasFocus()) {
				int maxInvCalculated = 0;

				// Invalid text (-1) leaves the computed max at 0.
				if(value >= 0){
					maxInvCalculated = value * 2
							+ 1;
				}

				// When the loss is charged, a change that would lower the max is undone by
				// restoring the current changes per week.
				if (maxInvCalculated < currentWearerInventory.getMaxInv() &&
						WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)) {
					editInvChanges.setText(String.valueOf(currentWearerInventory.getChangesPerWeek()));
					return;
				}

				// The computed max is capped to the control maximum, and the plus buttons are
				// updated for the capped value.
				if (shouldRestrictForWIC()) {
					if (maxInvCalculated > customerProductExtended.getControlMaxInventory()) {
						maxInvCalculated = customerProductExtended.getControlMaxInventory();
					}

					enablePlusButtonsForWIC(maxInvCalculated);
				}

				editInvMax.removeTextChangedListener(this);
				// A value of 0 or less clears max. Setting the text runs the max watcher, which
				// updates type and spinners; its own link sync is skipped because the max field
				// lacks focus.
				editInvMax.setText(value > 0 ? String.valueOf(maxInvCalculated) : "");
				editInvMax.addTextChangedListener(this);
			}

			// Grade can be changed only for increases, and never under AUSCUSTOM.
			spinnerGrade.setEnabled(
					transactionType == 307
							&& !RouteAssistantApp.hasModule("AUSCUSTOM"));
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Text watcher for MaxInvValue text field
	 */
	private class EditInvMaxTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Also refreshes the minus-max button state, applying the linked floor.
			int value = retrieveValueMaxInvAndEnableBtn();

			// When the loss is charged, any max below the current one is reverted to the current
			// value.
			if (value < currentWearerInventory.getMaxInv() &&
					WearerUtils.isWearerInventoryLossCharged(currentWearerInventory)) {

				editInvMax.setText(String.valueOf(currentWearerInventory.getMaxInv()));
				return;
			}

			// When linked and edited directly, changes follows max: max 8 gives changes 4.
			if (linkedState && editInvMax.hasFocus()) {
				int changesWeek = getChangesWeekFromMaxInv(value);

				editInvChanges.removeTextChangedListener(this);
				editInvChanges.setText(value > 0 ? String.valueOf(changesWeek) : "");
				editInvChanges.addTextChangedListener(this);
			}
			// Type 307 applies only when the new max exceeds the label value; an equal value gives
			// 306 and is later rejected by save.
			if (value > 0) {
				long maxInv = Long.parseLong(txtMaxCurrent.getText().toString());
				transactionType = value > maxInv ? 307 : 306;

				fillSpinnerWithData(transactionType);
				// Remarks are allowed only for increases and are cleared otherwise.
				editRemark.setEnabled(transactionType == 307);
				editRemark.setText(transactionType == 307 ? editRemark.getText() : "");

			} else {
				// With max 0 or invalid, no reason is selectable, so isObjectValid blocks saving.
				spinnerReason.setAdapter(null);
			}
			spinnerGrade.setEnabled(transactionType == 307
					&& !RouteAssistantApp.hasModule("AUSCUSTOM"));

			// Plus buttons are rechecked against the control maximum for the text now in the
			// field.
			enablePlusButtonsForWIC(getIntValue(editInvMax, -1));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// nothing
		}

		@Override
		public void afterTextChanged(Editable s) {
			// nothing
		}
	}

	private void refreshWearerInventoryControls(){
		if(!shouldRestrictForWIC()){
			return;
		}

		if(customerProductExtended == null){
			wearerInventoryControlMax.setWearerInventoryControl(0);
			wearerInventoryControlMax.setVisibility(View.GONE);

			wearerInventoryControlCirc.setWearerInventoryControl(0);
			wearerInventoryControlCirc.setVisibility(View.GONE);

			wearerInventoryControlMaxNon.setVisibility(View.VISIBLE);
			return;
		}

		// Case 1 - control is set:
		if(customerProductExtended.getControlMaxInventory() > 0){
			wearerInventoryControlMax.setWearerInventoryValue(currentWearerInventory.getMaxInv());
			wearerInventoryControlMax.setWearerInventoryControl(customerProductExtended.getControlMaxInventory());
			wearerInventoryControlMax.setText("/ " + customerProductExtended.getControlMaxInventory());

			wearerInventoryControlMax.setVisibility(View.VISIBLE);
			wearerInventoryControlMaxNon.setVisibility(View.GONE);
		}else {
			wearerInventoryControlMax.setWearerInventoryControl(0);
			wearerInventoryControlMax.setVisibility(View.GONE);

			wearerInventoryControlMaxNon.setVisibility(View.VISIBLE);
		}

		// A circulating control percentage of 0 means no circ control; otherwise the inventory
		// computes the limit.
		int controlCirc = customerProductExtended.getControlCircInventoryPerc() == 0 ? 0
				: currentWearerInventory.determineWearerInventoryControlCircValue(customerProductExtended);
		if(controlCirc > 0){

			wearerInventoryControlCirc.setWearerInventoryValue(currentWearerInventory.getCircInv());
			wearerInventoryControlCirc.setWearerInventoryControl(controlCirc);
			wearerInventoryControlCirc.setText("/ " + controlCirc);

			wearerInventoryControlCirc.setVisibility(View.VISIBLE);
		}else{
			//NO Control is set!
			wearerInventoryControlCirc.setWearerInventoryControl(0);

			wearerInventoryControlCirc.setVisibility(View.GONE);
		}

		// Plus buttons start limited by the stored max.
		enablePlusButtonsForWIC(currentWearerInventory.getMaxInv());

	}

	private boolean shouldRestrictForWIC(){
		// All three must hold: the module is on, an extended customer product exists, and its
		// control maximum is positive.
		return RouteAssistantApp.hasModule("WEARERINVENTORYCONTROL") &&
				customerProductExtended != null &&
				customerProductExtended.getControlMaxInventory() > 0;
	}

	private void enablePlusButtonsForWIC(int invMaxValue){

		if (shouldRestrictForWIC()){

			wearerInventoryControlMax.setWearerInventoryValue(invMaxValue);

			// Plus-max is disabled once the limit is reached: with control 6 and value 6 it is
			// off. Plus-changes is limited only while linked, since only then does it raise max.
			btnPlusMaxInv.setEnabled(invMaxValue < customerProductExtended.getControlMaxInventory());
			if(linkedState) {
				btnPlusChanges.setEnabled(invMaxValue < customerProductExtended.getControlMaxInventory());
			}
		}
	}
}

/*
 * Shows a stop's delivery and pick-up products one at a time, lets the user enter delivered and
 * picked-up counts, and stores each product's counts as one transaction row. onCreate loads the
 * stop, its product list, the delivery point and the consumption point through DatabaseHelper,
 * using ids held by RouteAssistantApp. initProduct fills the views for the product at position,
 * and enableDisableButtons sets the navigation and +/- buttons. Previous, Next/Done and the save
 * menu item all go through populateEmptyFields and then createOrUpdatePickUpDeliveryTrans before
 * moving or closing. When the "MATTRANSPORT" module is present, matDeliveryTrans and
 * matPickUpTrans act as a lower bound that the text watchers, focus listeners and minus buttons
 * enforce; without it, checkIfAllProductsWereConfirmed decides which screen follows the last save.
 */
package abs.ra.activity.delivery;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class EnterPickedUpDeliverQtyActivity extends AppCompatActivity {

	private static final String TAG = EnterPickedUpDeliverQtyActivity.class.getName();
	private TextView txtProdDescription, txtSizeDescription, txtProdCode,txtTube,txtTubeValue;
	private TextView txtDeliveryScheme, txtPlannedDeliveryQty, txtPlannedPickedUpQty;
	private Button btnMinusDeliveredQty;
	private EditText editDeliveredQty;
	private Button btnPlusDeliveredQty;
	private Button btnMinusPickedUpQty;
	private EditText editPickedUpQty;
	private Button btnPlusPickedUpQty;
	private Button btnPrevious;
	private Button btnNext;
	private View horizontalLine;
	private LinearLayout pickUpLayout;
	private InputMethodManager inputMethodManager;
	/**
	 * Products of the current stop in a fixed order; position indexes into this list and must stay
	 * between 0 and size - 1.
	 */
	private List<DeliveryProduct> deliveryPickUpProducts;
	private DeliveryProduct currentDeliveryPickUp;
	private int position;
	/**
	 * Set by updateActualQty just before saving; -1 means the field was empty or not a valid
	 * integer.
	 */
	private int actualPickedUpQty;
	private int actualDeliveredQty;
	private StopDTO currentStop;
	private ConsumptionPointDTO currentLocation;
	private DeliveryPointDTO currentDeliveryPoint;
	/**
	 * Counts returned for type codes 423 and 424; they stay 0 unless the "MATTRANSPORT" module is
	 * present, and a positive value is the minimum the matching field may hold.
	 */
	private int matDeliveryTrans, matPickUpTrans;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only logged through RaLog and is not rethrown, so the
		// screen still opens.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_enter_picked_up_deliver_qty);

			txtProdDescription = findViewById(R.id.txtProdDescription);
			txtSizeDescription = findViewById(R.id.txtSizeDescription);
			txtProdCode = findViewById(R.id.txtProdCode);
			txtTube=findViewById(R.id.txtTube);
			txtTubeValue=findViewById(R.id.txtTubeValue);
			txtDeliveryScheme = findViewById(R.id.txtDeliveryScheme);
			txtPlannedDeliveryQty = findViewById(R.id.txtPlannedDeliveryQty);
			btnMinusDeliveredQty = findViewById(R.id.btnMinusDeliveredQty);
			editDeliveredQty = findViewById(R.id.editDeliveredQty);
			btnPlusDeliveredQty = findViewById(R.id.btnPlusDeliveredQty);
			txtPlannedPickedUpQty = findViewById(R.id.txtPlannedPickedUpQty);
			btnMinusPickedUpQty = findViewById(R.id.btnMinusPickedUpQty);
			editPickedUpQty = findViewById(R.id.editPickedUpQty);
			btnPlusPickedUpQty = findViewById(R.id.btnPlusPickedUpQty);
			btnPrevious = findViewById(R.id.btnPrevious);
			btnNext = findViewById(R.id.btnNext);
			horizontalLine = findViewById(R.id.dividerDeliveryPickedUp);
			pickUpLayout = findViewById(R.id.layoutPickedUpQty);
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// Defaults to 0 when the intent has no "position" extra; an index outside the list
			// makes get() throw, which the surrounding catch logs.
			position = getIntent().getIntExtra("position", 0);
			currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
			deliveryPickUpProducts = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginalID());
			currentDeliveryPoint  = DatabaseHelper.getInstance().getDeliveryPointDBManager().queryForId(RouteAssistantApp.getCurrentDeliveryPointID());
			currentLocation = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());

			// initProduct runs before the listeners are attached, so filling the fields with their
			// first values does not trigger the text watchers.
			currentDeliveryPickUp = deliveryPickUpProducts.get(position);
			initProduct(currentDeliveryPickUp);

			addButtonsListeners();
			// Needs the field texts that initProduct just set, because it reads them to enable or
			// disable the +/- buttons.
			enableDisableButtons();

			// The counts are computed after the fields are filled, so the watchers only start
			// enforcing them on later edits.
			if(RouteAssistantApp.hasModule("MATTRANSPORT")) {
				matDeliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfTransactionsForMatCarryUnitsByTrans(currentDeliveryPickUp.getId(),
						423);
				matPickUpTrans = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfTransactionsForMatCarryUnitsByTrans(currentDeliveryPickUp.getId(),
						424);
			}
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
		} catch (Exception ex) {
			RaLog.e(TAG,"", ex);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_enter_delivery_pickup_qty, menu);

		// Retain default behaviour.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Update an entry to a stop's delivery pickup
		if (item.getItemId() == R.id.action_save) {
			// When populateEmptyFields had to fill a field, nothing is saved and the screen stays
			// open so the user can see the filled value and the toast.
			if (populateEmptyFields())
				return false;
			createOrUpdatePickUpDeliveryTrans();
			// checkIfAllProductsWereConfirmed may start another screen; finish() then closes this
			// one in every case.
			if (!RouteAssistantApp.hasModule("MATTRANSPORT"))
				checkIfAllProductsWereConfirmed("save");
			finish();
		}

		// Retain default behaviour.
		return super.onOptionsItemSelected(item);
	}

	public void addButtonsListeners() {
		btnMinusDeliveredQty.setOnClickListener(view -> {
			actionMinusDelivery();
		});
		btnPlusDeliveredQty.setOnClickListener(view -> {
			actionPlusDelivery();
		});

		btnMinusPickedUpQty.setOnClickListener(view -> {
			actionMinusPickedUpQty();
		});

		btnPlusPickedUpQty.setOnClickListener(view -> {
			actionPlusPickedUpQty();
		});
		editDeliveredQty.addTextChangedListener(new EditDeliverQtyTextWatcher());
		// On leaving the field, a positive count replaces empty, non-numeric or larger input.
		// Example: count 3 and input 5 gives 3 with a toast; together with the watcher's lower
		// bound, the value ends up equal to the count.
		editDeliveredQty.setOnFocusChangeListener((v, hasFocus) -> {
			if (!hasFocus) {
				int deliverQty = -1;
				if (Utils.isNumber(editDeliveredQty.getText().toString()))
					deliverQty = Integer.parseInt(editDeliveredQty.getText().toString());

				if (matDeliveryTrans > 0 && (deliverQty == -1 || deliverQty > matDeliveryTrans)) {
					editDeliveredQty.setText(String.valueOf(matDeliveryTrans));
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgDifferentDeliver, String.valueOf(matDeliveryTrans)));
				}
			}
		});

		editPickedUpQty.addTextChangedListener(new EditPickUpQtyTextWatcher());
		editPickedUpQty.setOnFocusChangeListener((v, hasFocus) -> onEditPickedUpQtyFocusChanged(hasFocus));

		btnPrevious.setOnClickListener(view -> {
			selectPrevious();
		});

		btnNext.setOnClickListener(view -> {
			// On the last product the button is labelled Done and saves and closes instead of
			// moving on.
			if (position >= deliveryPickUpProducts.size() - 1) {
				if (populateEmptyFields())
					return;
				createOrUpdatePickUpDeliveryTrans();
				if (!RouteAssistantApp.hasModule("MATTRANSPORT"))
					checkIfAllProductsWereConfirmed("done");
				finish();
			} else {
				selectNext();
			}
		});
	}

	/**
	 * Same rule as the delivered-quantity focus listener, applied to the picked-up field and
	 * matPickUpTrans.
	 */
	private void onEditPickedUpQtyFocusChanged(boolean hasFocus) {
		if (!hasFocus) {
			int pickedUpQty = -1;
			if (Utils.isNumber(editPickedUpQty.getText().toString()))
				pickedUpQty = Integer.parseInt(editPickedUpQty.getText().toString());

			if (matPickUpTrans > 0 && (pickedUpQty == -1 || pickedUpQty > matPickUpTrans)) {
				editPickedUpQty.setText(String.valueOf(matPickUpTrans));
				CustomToast.showLong(getApplicationContext(), getString(R.string.msgDifferentPickUp, String.valueOf(matPickUpTrans)));
			}
		}
	}

	/*
	 * EditPickedUpQuantity block
	 * */
	private void actionPlusPickedUpQty() {
		// Focus is taken first so the focus listener of the other field runs its check before the
		// value changes.
		editPickedUpQty.requestFocus();
		// Empty or non-numeric text counts as 0, so the first press shows 1; the watcher disables
		// the plus button at 9999.
		int quantity = 0;
		if (editPickedUpQty.getText() != null) {
			try {
				quantity = Integer.parseInt(editPickedUpQty.getText().toString());
			} catch (NumberFormatException ex) {
				quantity = 0;
			}
		}
		editPickedUpQty.setText(String.valueOf(++quantity));
	}

	private void actionMinusPickedUpQty() {
		editPickedUpQty.requestFocus();
		int quantity;
		try {
			quantity = Integer.parseInt(editPickedUpQty.getText().toString());
		} catch (NumberFormatException ex) {
			return;
		}
		// At the minimum the value is set again unchanged and the toast explains why it cannot go
		// lower; setText still fires the watcher, which finds nothing to change.
		if (matPickUpTrans > 0 && quantity == matPickUpTrans) {
			editPickedUpQty.setText(String.valueOf(matPickUpTrans));
			CustomToast.showLong(getApplicationContext(), getString(R.string.msgDifferentPickUp, String.valueOf(matPickUpTrans)));
		} else
			editPickedUpQty.setText(String.valueOf(Integer.parseInt(editPickedUpQty.getText().toString()) - 1));
	}


	private void actionPlusDelivery() {
		editDeliveredQty.requestFocus();
		// Same as actionPlusPickedUpQty: empty or invalid text starts from 0.
		int quantity = 0;
		if (editDeliveredQty.getText() != null) {
			try {
				quantity = Integer.parseInt(editDeliveredQty.getText().toString());
			} catch (NumberFormatException ex) {
				quantity = 0;
			}
		}
		editDeliveredQty.setText(String.valueOf(++quantity));
	}

	private void actionMinusDelivery() {
		editDeliveredQty.requestFocus();
		int quantity;
		try {
			quantity = Integer.parseInt(editDeliveredQty.getText().toString());
		} catch (NumberFormatException ex) {
			return;
		}
		// Same minimum rule as the picked-up minus button, using matDeliveryTrans.
		if (matDeliveryTrans > 0 && quantity == matDeliveryTrans) {
			editDeliveredQty.setText(String.valueOf(matDeliveryTrans));
			CustomToast.showLong(getApplicationContext(), getString(R.string.msgDifferentDeliver, String.valueOf(matDeliveryTrans)));
		} else
			editDeliveredQty.setText(String.valueOf(Integer.parseInt(editDeliveredQty.getText().toString()) - 1));
	}


	private void createOrUpdatePickUpDeliveryTrans() {
		try {
			// The lookup and the write run in one ORMLite database transaction, so a failure
			// part-way commits nothing and is only logged.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
				updateActualQty();

				// Nothing is written when both fields are empty or invalid, so skipping a product
				// leaves no row for it.
				if (currentDeliveryPickUp != null && (actualPickedUpQty != -1 || actualDeliveredQty != -1)) {
					// An existing row for this stop and product is reused, so moving back and
					// forth updates one row instead of adding duplicates.
					TransactionDTO trans = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryPickupTransForProduct(currentStop.getId(), currentDeliveryPickUp.getId());
					if (trans == null)
						trans = new TransactionDTO();
					RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
					trans.setRouteDto(routeDTO);
					trans.setRouteID(routeDTO.getOriginalRouteID());
					trans.setStopDto(currentStop);
					trans.setStopID(currentStop.getOriginalID());
					// Fixed type 400 and status 1; long1 to long3 carry the product id, its
					// deliver/pick-up type and its source id.
					trans.setType(400);
					trans.setStatus(1);
					trans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
					trans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
					trans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
					trans.setLong1(currentDeliveryPickUp.getId());
					trans.setLong2(currentDeliveryPickUp.getDeliverPickUpType());
					trans.setLong3(currentDeliveryPickUp.getSourceID());
					addDeliveryPickUpQuantities(trans);
					// long6 takes the delivery scheme id read from the stored DeliveryPickUpDTO,
					// not from the list item.
					DeliveryPickUpDTO deliveryPickUpDTO = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().queryForId(currentDeliveryPickUp.getId());
					trans.setLong6(deliveryPickUpDTO.getDeliverySchemeId());
					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(trans);
				}
				return null;
			});
		} catch (Exception ex) {
			RaLog.e(TAG ,"",ex);
		}
	}

	/**
	 * Maps the -1 marker to null, or to 0 when the "MATTRANSPORT" module is present. Example:
	 * delivered "7" and picked-up empty give long4 = 7 and long5 = null (0 with the module).
	 */
	private void addDeliveryPickUpQuantities(TransactionDTO trans) {
		if (actualDeliveredQty > -1)
			trans.setLong4((long) actualDeliveredQty);
		else
			trans.setLong4(RouteAssistantApp.hasModule("MATTRANSPORT") ? 0L : null);
		if (actualPickedUpQty > -1)
			trans.setLong5((long) actualPickedUpQty);
		else
			trans.setLong5(RouteAssistantApp.hasModule("MATTRANSPORT") ? 0L : null);
	}

	private void enableDisableButtons() {
		// Previous is disabled on the first product; the Done label set on the last product is
		// also what checkIfAllProductsWereConfirmed compares against.
		btnPrevious.setEnabled(position != 0);
		if (position == deliveryPickUpProducts.size() - 1) {
			btnNext.setText(getResources().getString(R.string.lblDone));
		} else {
			btnNext.setText(getResources().getString(R.string.btnNext));
		}

		// Only type 1 allows editing the delivered quantity; minus is enabled above 0 and plus
		// below 9999.
		if (currentDeliveryPickUp.getDeliverPickUpType() == 1) {
			if (editDeliveredQty.getText() != null && !"".equals(editDeliveredQty.getText().toString())) {
				btnMinusDeliveredQty.setEnabled(Long.parseLong(editDeliveredQty.getText().toString()) > 0);
				btnPlusDeliveredQty.setEnabled(Long.parseLong(editDeliveredQty.getText().toString()) < 9999);
			} else
				btnMinusDeliveredQty.setEnabled(false);
		} else {
			// Other types lock the delivery controls and move focus and the soft keyboard to the
			// picked-up field when it is on screen.
			editDeliveredQty.setEnabled(false);
			btnMinusDeliveredQty.setEnabled(false);
			btnPlusDeliveredQty.setEnabled(false);
			if (pickUpLayout.isShown()) {
				editPickedUpQty.requestFocus();
				editPickedUpQty.selectAll();
				inputMethodManager.showSoftInput(editPickedUpQty, InputMethodManager.SHOW_IMPLICIT);
			}
		}

		// An empty picked-up field leaves minus disabled, since there is nothing to decrease.
		if (editPickedUpQty.getText() != null && !"".equals(editPickedUpQty.getText().toString())) {
			btnMinusPickedUpQty.setEnabled(Long.parseLong(editPickedUpQty.getText().toString()) > 0);
			btnPlusPickedUpQty.setEnabled(Long.parseLong(editPickedUpQty.getText().toString()) < 9999);
		} else
			btnMinusPickedUpQty.setEnabled(false);
	}

	/**
	 * Saves the current product before moving, so each product's counts are written as soon as the
	 * user leaves it; only called when position is below the last index.
	 */
	private void selectNext() {
		if (populateEmptyFields())
			return;
		createOrUpdatePickUpDeliveryTrans();
		position++;
		currentDeliveryPickUp = deliveryPickUpProducts.get(position);
		loadMatTransCounts();
		initProduct(currentDeliveryPickUp);
		enableDisableButtons();
	}

	private void selectPrevious() {
		if (populateEmptyFields())
			return;
		createOrUpdatePickUpDeliveryTrans();
		// The guard keeps position at 0; the Previous button is also disabled there.
		if (position > 0) position--;
		currentDeliveryPickUp = deliveryPickUpProducts.get(position);
		loadMatTransCounts();
		initProduct(currentDeliveryPickUp);
		enableDisableButtons();
	}

	private void loadMatTransCounts() {
		if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
			matDeliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfTransactionsForMatCarryUnitsByTrans(currentDeliveryPickUp.getId(),
					423);
			matPickUpTrans = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfTransactionsForMatCarryUnitsByTrans(currentDeliveryPickUp.getId(),
					424);
		}
	}

	private void initProduct(DeliveryProduct product) {
		this.currentDeliveryPickUp = product;
		// If any stop context failed to load, the views keep the previous product's values and
		// only currentDeliveryPickUp changes.
		if(currentStop == null || currentDeliveryPoint == null || currentLocation == null || currentDeliveryPickUp == null)
			return;
		TransactionDTO trans = null;

		txtProdDescription.setText(currentDeliveryPickUp.getProductDescription());
		// A size description of only "-" or "." is shown as blank.
		if ("-".equals(currentDeliveryPickUp.getSizeDescription()) || ".".equals(currentDeliveryPickUp.getSizeDescription()))
			txtSizeDescription.setText("");
		else
			txtSizeDescription.setText(currentDeliveryPickUp.getSizeDescription());
		txtProdCode.setText(currentDeliveryPickUp.getProductCode());
		// The tube is only shown for the "BDE" laundry
		if("BDE".equalsIgnoreCase(RouteAssistantApp.getLaundryCode())) {
			txtTube.setVisibility(View.VISIBLE);
			txtTubeValue.setVisibility(View.VISIBLE);
			txtTubeValue.setText(String.valueOf(currentDeliveryPickUp.getTube()));
		}else {
			txtTube.setVisibility(View.GONE);
			txtTubeValue.setVisibility(View.GONE);
		}
		txtDeliveryScheme.setText(String.valueOf(currentDeliveryPickUp.getDeliverySchemeCode()));
		txtPlannedDeliveryQty.setText(String.valueOf(currentDeliveryPickUp.getToDeliverQty()));

		// The saved transaction, if any, is looked up once and prefills both fields.
		trans = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryPickupTransForProduct(currentStop.getId(), currentDeliveryPickUp.getId());
		ConfigurationDTO editdeliverqtyDTO = RouteAssistantApp.getConfigurationObject("PDAEDITDELIVERQTY");
		// Delivery controls are shown only when configuration "PDAEDITDELIVERQTY" is the string
		// "true"; otherwise the text is cleared so updateActualQty reads -1.
		if (editdeliverqtyDTO != null && Boolean.parseBoolean(editdeliverqtyDTO.getPropertyValue())) {
			btnMinusDeliveredQty.setVisibility(View.VISIBLE);
			btnPlusDeliveredQty.setVisibility(View.VISIBLE);
			editDeliveredQty.setVisibility(View.VISIBLE);
			editDeliveredQty.setEnabled(true);
			// Prefill order is the saved long4, else empty with the "MATTRANSPORT" module, else
			// the planned delivery quantity.
			if (trans != null) {
				if (trans.getLong4() != null)
					editDeliveredQty.setText(String.valueOf(trans.getLong4()));
				else editDeliveredQty.setText("");
			} else {
				if (RouteAssistantApp.hasModule("MATTRANSPORT"))
					editDeliveredQty.setText("");
				else  editDeliveredQty.setText(String.valueOf(currentDeliveryPickUp.getToDeliverQty()));
			}
		} else {
			btnMinusDeliveredQty.setVisibility(View.GONE);
			btnPlusDeliveredQty.setVisibility(View.GONE);
			editDeliveredQty.setVisibility(View.GONE);
			editDeliveredQty.setText(null);
		}

		horizontalLine.setVisibility(View.VISIBLE);
		pickUpLayout.setVisibility(View.VISIBLE);
		editPickedUpQty.setVisibility(View.VISIBLE);
		btnPlusPickedUpQty.setVisibility(View.VISIBLE);
		btnMinusPickedUpQty.setVisibility(View.VISIBLE);
		// Both flags set: show the planned pick-up and prefill with the saved long5, or with the
		// planned quantity when no row exists.
		if (currentDeliveryPickUp.isStraightEvenReturnYN() && currentDeliveryPickUp.isEnterPickYN()) {
			txtPlannedPickedUpQty.setVisibility(View.VISIBLE);
			txtPlannedPickedUpQty.setText(String.valueOf(product.getToPickUpQty()));
			if (trans != null) {
				if (trans.getLong5() != null)
					editPickedUpQty.setText(String.valueOf(trans.getLong5()));
				else
					editPickedUpQty.setText("");
			} else
				editPickedUpQty.setText(String.valueOf(product.getToPickUpQty()));
		} else if (!currentDeliveryPickUp.isStraightEvenReturnYN() && currentDeliveryPickUp.isEnterPickYN()) {
			txtPlannedPickedUpQty.setVisibility(View.INVISIBLE);
			if (trans != null && trans.getLong5() != null)
				editPickedUpQty.setText(String.valueOf(trans.getLong5()));
			else
				editPickedUpQty.setText("");
		} else if (!currentDeliveryPickUp.isStraightEvenReturnYN() && !currentDeliveryPickUp.isEnterPickYN()) {
			pickUpLayout.setVisibility(View.GONE);
			horizontalLine.setVisibility(View.GONE);
			editPickedUpQty.setText(null);
		} else {
			txtPlannedPickedUpQty.setVisibility(View.VISIBLE);
			txtPlannedPickedUpQty.setText(String.valueOf(product.getToPickUpQty()));
			editPickedUpQty.setVisibility(View.GONE);
			editPickedUpQty.setText(null);
			btnPlusPickedUpQty.setVisibility(View.GONE);
			btnMinusPickedUpQty.setVisibility(View.GONE);
		}

		// Puts focus and the keyboard on the picked-up field when its block is visible, otherwise
		// on the delivered field.
		if (pickUpLayout.getVisibility() == View.VISIBLE) {
			editPickedUpQty.requestFocus();
			editPickedUpQty.selectAll();
			inputMethodManager.showSoftInput(editPickedUpQty, InputMethodManager.SHOW_IMPLICIT);
		} else {
			editDeliveredQty.requestFocus();
			editDeliveredQty.selectAll();
			inputMethodManager.showSoftInput(editDeliveredQty, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Turns field text into the counts saved by createOrUpdatePickUpDeliveryTrans: "12" gives 12,
	 * while "" or "abc" gives -1.
	 */
	private void updateActualQty() {
		if (editDeliveredQty.getText() != null && !"".equals(editDeliveredQty.getText().toString())) {
			try {
				actualDeliveredQty = Integer.parseInt(editDeliveredQty.getText().toString());
			} catch (NumberFormatException ex) {
				actualDeliveredQty = -1;
			}
		} else actualDeliveredQty = -1;
		if (editPickedUpQty.getText() != null && !"".equals(editPickedUpQty.getText().toString())) {
			try {
				actualPickedUpQty = Integer.parseInt(editPickedUpQty.getText().toString());
			} catch (NumberFormatException ex) {
				actualPickedUpQty = -1;
			}
		} else actualPickedUpQty = -1;

	}

	private boolean existsProductsNotConfirmed() {
		// Reads the list from the database again so transaction ids written by the save that just
		// ran are seen.
		List<DeliveryProduct> products = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPickProducts(currentStop.getOriginalID());

		for (DeliveryProduct product : products) {
			// A product counts as confirmed once it has a transaction id; one missing id is enough
			// to return true.
			if (product.getTransactionID() == null)
				return true;
		}
		return false;
	}

	private boolean hasConsPointsNotDone() {
		List<ConsumptionPointDTO> consumptionPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(currentStop.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());

		for (ConsumptionPointDTO point : consumptionPoints) {
			// Any consumption point of this stop and delivery point whose status is not 2 counts
			// as not done.
			if (point.getStatus() != 2)
				return true;
		}
		return false;
	}

	private boolean hasDeliveryPointsNotDone() {
		List<DeliveryPointDTO> deliveryPoints = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStop.getOriginalID());
		for (DeliveryPointDTO point : deliveryPoints) {
			// Same check as hasConsPointsNotDone, over all delivery points of the stop.
			if (point.getStatus() != 2)
				return true;
		}
		return false;
	}

	private void checkIfAllProductsWereConfirmed(String actionCall) {
		long deliveryPointsQty = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfDeliveryPoints(currentStop.getOriginalID());
		long consumptionPointsQty = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfConsumptionPoints(currentStop.getOriginalID(), false);

		// Acts only when every product is confirmed and the call is either a save or a Done press
		// while the button shows the Done label; otherwise it does nothing and the caller just
		// finishes.
		if (!existsProductsNotConfirmed() && (("done".equals(actionCall) && btnNext.getText().equals(getResources().getString(R.string.lblDone))) || "save".equals(actionCall))) {
			// With a single consumption point and a single delivery point the point lists are
			// skipped and the flow goes straight to StopActionsActivity.
			if(consumptionPointsQty>1L || deliveryPointsQty>1L )
			{
			if (hasConsPointsNotDone()) {
				finish();
				Intent intent = new Intent(getApplicationContext(), ConsumptionPointsActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP returns to an existing instance of the target screen and
				// closes those above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return;
			}

			// Delivery points are checked only after every consumption point is done, and only
			// when the stop has more than one.
			if (deliveryPointsQty > 1L) {
				if (hasDeliveryPointsNotDone()) {
					finish();
					Intent intent = new Intent(getApplicationContext(), DeliveryPointsActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					return;
				}
			}
		  }

			finish();
			Intent intent = new Intent(getApplicationContext(), StopActionsActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	private boolean populateEmptyFields() {
		// Applies only with the "MATTRANSPORT" module; a true result makes every caller skip
		// saving and navigation.
		if (RouteAssistantApp.hasModule("MATTRANSPORT")) {
			boolean isEmptyField = false;

			// A non-numeric delivered field is filled with matDeliveryTrans when that count is
			// positive.
			if (matDeliveryTrans > 0 && !Utils.isNumber(editDeliveredQty.getText().toString())) {
				editDeliveredQty.setText(String.valueOf(matDeliveryTrans));
				isEmptyField = true;
			}

			// The picked-up field is filled with matPickUpTrans when that count is positive and
			// the field is not numeric; returns false only when neither field was filled.
			if (matPickUpTrans > 0 && !Utils.isNumber(editPickedUpQty.getText().toString())) {
				editPickedUpQty.setText(String.valueOf(matPickUpTrans));
			} else if (!isEmptyField) return false;

			CustomToast.showLong(getApplicationContext(), getString(R.string.msgDeliveryPickUpEmpty));
			return true;
		}
		return false;
	}

	/* ==================================
	 *
	 *    EditText Watchers implementations
	 *
	 * ================================== */

	private class EditDeliverQtyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int quantity;
			try {
				quantity = Integer.parseInt(editDeliveredQty.getText().toString());
				// Raises a value below the minimum to the minimum, e.g. count 4 and input "2" give
				// "4"; the nested setText fires this method again, which then finds 4 and stops.
				if (matDeliveryTrans > 0 && quantity < matDeliveryTrans) {
					quantity = matDeliveryTrans;
					editDeliveredQty.setText(String.valueOf(quantity));
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgDifferentDeliver, String.valueOf(matDeliveryTrans)));
				}
			} catch (NumberFormatException ex) {
				// Empty or non-numeric text sets the buttons as if the field held the minimum, or
				// -1 when there is none, which disables minus.
				quantity = matDeliveryTrans > 0 ? matDeliveryTrans : -1;
			}
			// Minus is enabled above 0 and plus below 9999, the bounds used by
			// enableDisableButtons.
			btnMinusDeliveredQty.setEnabled(quantity > 0);
			btnPlusDeliveredQty.setEnabled(quantity < 9999);
		}

		@Override
		public void afterTextChanged(Editable s) {}
	}

	private class EditPickUpQtyTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			int quantity;
			try {
				quantity = Integer.parseInt(editPickedUpQty.getText().toString());
				// Same lower bound as the delivered watcher, applied to matPickUpTrans; the nested
				// setText also ends after one more call.
				if (matPickUpTrans > 0 && quantity < matPickUpTrans) {
					quantity = matPickUpTrans;
					editPickedUpQty.setText(String.valueOf(quantity));
					CustomToast.showLong(getApplicationContext(), getString(R.string.msgDifferentPickUp, String.valueOf(matPickUpTrans)));
				}
			} catch (NumberFormatException ex) {
				quantity = matPickUpTrans > 0 ? matPickUpTrans : -1;
			}
			// Same button bounds as the delivered watcher: minus above 0, plus below 9999.
			btnMinusPickedUpQty.setEnabled(quantity > 0);
			btnPlusPickedUpQty.setEnabled(quantity < 9999);
		}

		@Override
		public void afterTextChanged(Editable s) {}
	}

}

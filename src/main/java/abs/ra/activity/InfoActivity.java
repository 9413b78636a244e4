/*
 * Shows the current stop and customer: name, number, delivery instructions, rank, today's opening
 * and break hours, and payment, signature, proof-of-visit and access-template indicators.
 * refreshData reloads the customer, stop, stop data and business hours on each resume and then
 * calls one helper per row, each of which shows or hides its row from those loaded fields, so the
 * helpers must run after the loads. Delivery instructions can be overridden by a stored
 * transaction of type 223; the options menu opens a dialog to create it, and a long press on the
 * instructions offers to delete it. Both dialogs report back through the listener methods at the
 * end of the class.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.UpdateRouteListInstructionsDialog;
import abs.ra.util.MaaTemplateUtils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class InfoActivity extends AppCompatActivity implements UpdateRouteListInstructionsDialog.UpdateRouteListInstructionsListener, QuestionYesNoDialog.QuestionYesNoDialogListener {

	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtDeliveryInstructions;
	private TextView txtAccountRank;
	private TextView txtAccountRankValue;
	private TextView txtOpenInfo;
	private TextView txtBreakHoursInfo;
	private TextView txtCashOnDelivery;
	private TextView txtSignatureRequired;
	private TextView txtProofOfVisitRequired;
	private TextView txtFullPaymentOfDelivery;
	private TextView txtApplicableAccessTemplate;
	private TextView txtTemplateDescription;
	private LinearLayout layoutDeliveryInstructions;
	private TextView txtDeliveryInstructionsStatus;
	/**
	 * The type 223 transaction for the current stop, or null; set by
	 * setTextAndVisibilityForDeliveryInstructions and read by the long-press handler and
	 * actionYes.
	 */
	private TransactionDTO updateRouteListInstructionTrans;
	private StopDTO currentStop;
	private CustomerDTO currentCustomer;
	private BusinessHoursDTO businessHoursDTO;
	StopDataDTO stopDataDTO;
	private String breakHoursString;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_info);

		initComponents();
		initListeners();
	}

	private void initListeners() {
		layoutDeliveryInstructions.setOnLongClickListener(v -> {
			// access mode 0: the stop may be edited
			if (updateRouteListInstructionTrans != null
				&& currentStop != null
				&& currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS) {

				QuestionYesNoDialog deleteRouteListInstructionDialog = new QuestionYesNoDialog();
				Bundle bundle = new Bundle();

				bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
				bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.undoUpdateMsg));

				deleteRouteListInstructionDialog.setArguments(bundle);
				deleteRouteListInstructionDialog.show(getSupportFragmentManager(), "deleteEditInstructionsDialog");
			}
			return true;
		});
	}

	/**
	 * Reloading on resume keeps the rows and the stored override in step with the database each
	 * time the screen returns.
	 */
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem editRouteListInstructionitem = menu.findItem(R.id.action_update_instruction);

		// Without a stop or without full access the item is disabled and its icon dimmed to alpha
		// 70 of 255; mutate keeps the change from affecting other users of the same drawable.
		if (currentStop == null || currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS) {
			editRouteListInstructionitem.setEnabled(false);
			final Drawable drawable = editRouteListInstructionitem.getIcon();
			drawable.mutate().setAlpha(70);
			editRouteListInstructionitem.setIcon(drawable);
		}

		// Off-cycle mode hides the item completely; otherwise the access template is applied after
		// the access check above.
		if (RouteAssistantApp.isOffCycleMode()) {
			editRouteListInstructionitem.setVisible(false);
		} else if (RouteAssistantApp.hasModule("MOBILEAPPACCESSTEMPLATE")) {
			MenuItem item = menu.findItem(R.id.action_update_instruction);
			MaaTemplateUtils.applyTemplate(item, "action_update_instruction");
		}

		// Returning true lets the menu be displayed.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_update_instruction) {
			// The dialog reports a saved instruction through
			// onRouteListInstructionTransactionUpdate.
			UpdateRouteListInstructionsDialog d = new UpdateRouteListInstructionsDialog();
			d.show(getSupportFragmentManager(), "editInstructionsDialog");

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initComponents() {
		txtCustomerName = findViewById(R.id.customerName);
		txtAccountNumber = findViewById(R.id.accountNumber);
		txtDeliveryInstructions = findViewById(R.id.deliveryInstructions);
		txtAccountRank = findViewById(R.id.txtAccountRank);
		txtAccountRankValue = findViewById(R.id.accountRank);
		txtOpenInfo = findViewById(R.id.txtOpenInfo);
		txtBreakHoursInfo = findViewById(R.id.breakHoursInfo);
		txtCashOnDelivery = findViewById(R.id.cashOnDelivery);
		txtSignatureRequired = findViewById(R.id.signatureRequired);
		txtProofOfVisitRequired = findViewById(R.id.proofOfVisitRequired);
		txtFullPaymentOfDelivery = findViewById(R.id.fullPaymentOnDelivery);
		txtApplicableAccessTemplate = findViewById(R.id.txtApplicableAccessTemplate);
		txtTemplateDescription = findViewById(R.id.txtTemplateDescription);
		layoutDeliveryInstructions = findViewById(R.id.layoutDeliveryInstructions);
		txtDeliveryInstructionsStatus = findViewById(R.id.txtDeliveryInstructionsStatus);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	/**
	 * The customer is used without a null check, while the stop and stop data may be null and each
	 * helper checks for that.
	 */
	private void refreshData() {
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		stopDataDTO = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
		businessHoursDTO = DatabaseHelper.getInstance().getBusinessHourDbManager()
			.getTodayBusinessHours(RouteAssistantApp.getCurrentCustomerID());
		breakHoursString = DatabaseHelper.getInstance().getBusinessHourDbManager()
			.getBreakingHours(RouteAssistantApp.getCurrentCustomerID());

		txtCustomerName.setText(currentCustomer.getCustomerName());
		txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));

		setTextAndVisibilityForDeliveryInstructions();

		setTextAndVisibilityForProofOfVisit();

		setTextAndVisibilityForAccountRank();

		setTextAndVisibilityForOpenInfo();

		setTextAndVisibilityForBreakHoursInfo();

		setTextAndVisibilityForCashOnDelivery();

		setVisibilityForSignatureRequired();

		// With no stop these three rows keep whatever visibility they already had.
		if (currentStop != null) {
			txtFullPaymentOfDelivery.setVisibility(currentStop.isFullPaymentOnDelivery() ? View.VISIBLE : View.GONE);

			txtApplicableAccessTemplate.setVisibility(currentStop.getMaaTemplateHeader() != null ? View.VISIBLE : View.GONE);

			txtTemplateDescription.setVisibility(currentStop.getMaaTemplateHeader() != null ? View.VISIBLE : View.GONE);
		}

		// Runs separately from the visibility checks above, so the description text is set only
		// when a template header exists.
		setTextForTemplateDescription();
	}

	private void setTextForTemplateDescription() {
		if (currentStop != null && currentStop.getMaaTemplateHeader() != null) {
			txtTemplateDescription.setText(currentStop.getMaaTemplateHeader().getDescription());
		}
	}

	private void setVisibilityForSignatureRequired() {
		if (stopDataDTO != null && stopDataDTO.isSignatureRequired()) {
			txtSignatureRequired.setVisibility(View.VISIBLE);
		} else {
			txtSignatureRequired.setVisibility(View.GONE);
		}
	}

	private void setTextAndVisibilityForDeliveryInstructions() {
		if (currentStop != null) {
			// transaction type 223: updated route list instruction
			updateRouteListInstructionTrans = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentStop.getRoute().getId(), currentStop.getId(), 223);

			if (updateRouteListInstructionTrans != null) {
				txtDeliveryInstructions.setText(updateRouteListInstructionTrans.getString5());
				layoutDeliveryInstructions.setVisibility(View.VISIBLE);
				txtDeliveryInstructionsStatus.setVisibility(View.VISIBLE);
			} else if (currentStop.getDeliveryInstructions() != null) {
				txtDeliveryInstructions.setText(currentStop.getDeliveryInstructions());
				layoutDeliveryInstructions.setVisibility(View.VISIBLE);
				txtDeliveryInstructionsStatus.setVisibility(View.GONE);
			} else {
				layoutDeliveryInstructions.setVisibility(View.GONE);
			}
		} else {
			layoutDeliveryInstructions.setVisibility(View.GONE);
		}
	}

	private void setTextAndVisibilityForProofOfVisit() {
		// A null or empty proof-of-visit barcode means proof of visit is not required.
		if (currentStop == null || currentStop.getPovBarCode() == null || currentStop.getPovBarCode().isEmpty()) {
			txtProofOfVisitRequired.setVisibility(View.GONE);
		} else {
			txtProofOfVisitRequired.setVisibility(View.VISIBLE);
		}
	}

	private void setTextAndVisibilityForCashOnDelivery() {
		// Reuses the cash-on-delivery code defined in FinancialDetailsActivity.
		if (currentCustomer.getPaymentMethod() == FinancialDetailsActivity.CASH_ON_DELIVERY) {
			txtCashOnDelivery.setText(R.string.cashOnDelivery);
			txtCashOnDelivery.setVisibility(View.VISIBLE);
		} else {
			txtCashOnDelivery.setVisibility(View.GONE);
		}
	}

	private void setTextAndVisibilityForBreakHoursInfo() {
		// Null and empty break hours are treated alike and hide the row.
		if (breakHoursString != null && !"".equals(breakHoursString)) {
			txtBreakHoursInfo.setText(getResources().getString(R.string.breakTime) + " " + breakHoursString);
			txtBreakHoursInfo.setVisibility(View.VISIBLE);
		} else {
			txtBreakHoursInfo.setVisibility(View.GONE);
		}
	}

	private void setTextAndVisibilityForOpenInfo() {
		if (businessHoursDTO != null) {
			// The text is the Open label followed by start and end time joined by " - "; with no
			// record for today the row is hidden.
			txtOpenInfo.setText(getResources().getString(R.string.Open) + " " + businessHoursDTO.getStartTime() + " - " + businessHoursDTO.getEndTime());
			txtOpenInfo.setVisibility(View.VISIBLE);
		} else {
			txtOpenInfo.setVisibility(View.GONE);
		}
	}

	private void setTextAndVisibilityForAccountRank() {
		if (currentCustomer.getCustomerRanking() != null && !currentCustomer.getCustomerRanking().isEmpty()) {
			txtAccountRank.setText(getString(R.string.txtRanking));
			txtAccountRankValue.setText(currentCustomer.getCustomerRanking());
			txtAccountRank.setVisibility(View.VISIBLE);
			txtAccountRankValue.setVisibility(View.VISIBLE);
		} else {
			txtAccountRank.setVisibility(View.GONE);
			txtAccountRankValue.setVisibility(View.GONE);
		}
	}

	/**
	 * Queries the transaction again so the new override and its status label appear straight away.
	 */
	@Override
	public void onRouteListInstructionTransactionUpdate() {
		setTextAndVisibilityForDeliveryInstructions();
	}

	@Override
	public void actionYes() {
		// After the delete the field is cleared, so redrawing falls back to the stop's own
		// instructions or hides the row.
		DatabaseHelper.getInstance().getTransactionDBManager().delete(updateRouteListInstructionTrans);
		updateRouteListInstructionTrans = null;

		setTextAndVisibilityForDeliveryInstructions();
	}

	@Override
	public void actionNo() {
		// nothing
	}
}

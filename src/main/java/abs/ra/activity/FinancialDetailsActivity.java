/*
 * Shows the current customer's payment type, aging amounts, open balance and last payment, and
 * lets the user open the last statement or the open invoices. onCreate binds every view and wires
 * the two buttons once; onResume then calls refreshData, which writes into those bound views and
 * so depends on setup having run first. The customer is looked up by the ID held in
 * RouteAssistantApp, so each resume shows whichever customer is current at that moment. An app
 * module flag chosen at creation decides whether the open-credit row or the 120-plus aging row is
 * shown.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.AccessRestrictedButton;
import abs.ra.customviews.AccessRestrictedRelativeLayout;
import abs.ra.dao.CustomerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class FinancialDetailsActivity extends AppCompatActivity {

	private static final String TAG = FinancialDetailsActivity.class.getName();
	/**
	 * Payment method codes compared with the customer's payment method here and in InfoActivity.
	 */
	public final static int CASH_ON_DELIVERY = 1;
	public final static int CHARGE = 2;

	private TextView txtCustomerName;
	private TextView txtAccountNumber;
	private TextView txtPaymentType;
	private TextView txtCurrentAmount;
	private TextView txt30Amount;
	private TextView txt60Amount;
	private TextView txt90Amount;
	private TextView txt120Amount;
	private TextView txt120PAmount;
	private TextView txtOpenCreditAmount;
	private TextView txtOpenBalanceAmount;
	private TextView txtLastPaymentAmount;
	private TextView txtLastPaymentDate;
	private TextView txtLastPaymentReference;
	private Button btnLastStatement;
	private AccessRestrictedButton btnAllOpenInvoices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup, including one from super.onCreate, is logged here instead of
		// propagating.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_financialdetails);
			initViewsAndData();
			initListeners();
		} catch (Exception e) {
			RaLog.e(TAG, "Failed to start FinancialDetailsActivity", e);
		}
	}

	/**
	 * Loading in onResume rather than onCreate re-reads the customer each time the screen comes
	 * back to the front, for example after returning from the statement or invoices screens.
	 */
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	private void initViewsAndData() {
		txtCustomerName = findViewById(R.id.txtCustomerName);
		txtAccountNumber = findViewById(R.id.accountNumber);
		txtPaymentType = findViewById(R.id.txtPaymentType);
		txtCurrentAmount = findViewById(R.id.txtCurrentAmount);
		txt30Amount = findViewById(R.id.txt30Amount);
		txt60Amount = findViewById(R.id.txt60Amount);
		txt90Amount = findViewById(R.id.txt90Amount);
		txt120Amount = findViewById(R.id.txt120Amount);
		txt120PAmount = findViewById(R.id.txt120PAmount);
		txtOpenCreditAmount = findViewById(R.id.txtOpenCreditAmount);
		LinearLayout layoutOpenCredit = findViewById(R.id.layoutOpenCredit);
		txtOpenBalanceAmount = findViewById(R.id.txtOpenBalanceAmount);
		txtLastPaymentAmount = findViewById(R.id.lastPaymentAmount);
		txtLastPaymentDate = findViewById(R.id.lastPaymentDate);
		txtLastPaymentReference = findViewById(R.id.lastPaymentReference);
		btnLastStatement = findViewById(R.id.btnLastStatement);
		btnAllOpenInvoices = findViewById(R.id.btnAllOpenInvoices);
		AccessRestrictedRelativeLayout layoutLastPayment = findViewById(R.id.layoutLastPaymentInfo);
		// The last-payment section is made visible here whatever its default is in the layout.
		layoutLastPayment.setVisibility(View.VISIBLE);

		// With this module the open-credit row is hidden and the 120-plus row shown; refreshData
		// still fills both text views either way.
		if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
			layoutOpenCredit.setVisibility(View.GONE);
			LinearLayout layout120P = findViewById(R.id.layout120P);
			layout120P.setVisibility(View.VISIBLE);
		}

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	public void refreshData() {
		final int noOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
		CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		txtCustomerName.setText(currentCustomer.getCustomerName());

		// A payment method other than these two codes leaves the payment type text as it was.
		if (currentCustomer.getPaymentMethod() == CASH_ON_DELIVERY) {
			txtPaymentType.setText(getString(R.string.cashOnDelivery));
		} else if (currentCustomer.getPaymentMethod() == CHARGE) {
			txtPaymentType.setText(getString(R.string.charge));
		}

		txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
		txtCurrentAmount.setText(Utils.formatDouble(currentCustomer.getAgingCurrent(), noOfAmountDecimals));
		txt30Amount.setText(Utils.formatDouble(currentCustomer.getAging30(), noOfAmountDecimals));
		txt60Amount.setText(Utils.formatDouble(currentCustomer.getAging60(), noOfAmountDecimals));
		txt90Amount.setText(Utils.formatDouble(currentCustomer.getAging90(), noOfAmountDecimals));
		txt120Amount.setText(Utils.formatDouble(currentCustomer.getAging120(), noOfAmountDecimals));
		txt120PAmount.setText(Utils.formatDouble(currentCustomer.getAging120P(), noOfAmountDecimals));
		txtOpenCreditAmount.setText(Utils.formatDouble(currentCustomer.getOpenCredit(), noOfAmountDecimals));

		// Open balance is all aging buckets minus open credit, even when the open-credit row is
		// hidden; e.g. current 100, 30-day 50, the rest 0 and open credit 20 give 130.
		double openBalance = currentCustomer.getAgingCurrent() + currentCustomer.getAging30()
			+ currentCustomer.getAging60() + currentCustomer.getAging90() + currentCustomer.getAging120()
			+ currentCustomer.getAging120P() - currentCustomer.getOpenCredit();

		txtOpenBalanceAmount.setText(Utils.formatDouble(openBalance, noOfAmountDecimals));

		String strLastPaymentAmount = null;
		// The last payment amount is stored as a string; null leaves strLastPaymentAmount null so
		// the view shows empty text, and a non-numeric string makes parseDouble throw
		// NumberFormatException.
		if (currentCustomer.getLastPaymentAmount() != null) {
			double lastPaymentAmount = Double.parseDouble(currentCustomer.getLastPaymentAmount());
			strLastPaymentAmount = Utils.formatDouble(lastPaymentAmount, noOfAmountDecimals);
		}
		txtLastPaymentAmount.setText(strLastPaymentAmount);

		String strLastPaymentDate = "";
		// A stored date of zero or less counts as no payment and shows an empty string.
		if (currentCustomer.getLastPaymentDate() > 0) {
			strLastPaymentDate = ABSDateUtils.formatDateUsingDeviceSettings(this,
				ABSDateUtils.fromLongToLocalDate(currentCustomer.getLastPaymentDate()).atStartOfDay(), false);
		}
		txtLastPaymentDate.setText(strLastPaymentDate);
		txtLastPaymentReference.setText(String.valueOf(currentCustomer.getLastPaymentNumber()));

		// Each button is enabled only when the matching records exist; neither check is passed a
		// customer ID.
		btnLastStatement.setEnabled(DatabaseHelper.getInstance().getStatementDBManager().existsStatementForCustomer());
		btnAllOpenInvoices.setEnabled(DatabaseHelper.getInstance().getOpenInvoiceDBManager().existsOpenInvoicesForCustomer());
	}

	public void initListeners() {
		btnLastStatement.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), LastStatementActivity.class)));

		btnAllOpenInvoices.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), OpenInvoicesActivity.class)));
	}
}

/*
 * Shows the details of one invoice line and controls which actions can be taken on it.
 * mapObjectToView reads the current line, invoice and stop IDs from RouteAssistantApp, loads those
 * records through DatabaseHelper and fills the screen. It shows or hides layout sections by the
 * line type and by whether an adjustment transaction exists for the line. The loaded records stay
 * in fields that the menu code reads again to enable or dim the ordering and adjustment actions.
 * Choosing adjustment opens InvoiceLineAdjustmentActivity, and choosing ordering opens an
 * OrderingDialog for the line's code, size and description.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.OrderingDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomerCode;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/**
 * Responsible for showing the details for an invoice line.
 */
public class InvoiceLineDetailsActivity extends BasicActivity {

    public static final String NUMBER = "#";
    /**
     * Separator between code and description. It is also the sign placeholder for non-positive
     * adjustment quantities, where the number already carries its own minus.
     */
    public static final String SPACE = " ";
	/**
	 * Loaded in mapObjectToView. The menu code null-checks it, and when it is null the full-credit
	 * lookup is skipped.
	 */
	private InvoiceDTO currentInvoice;
	/**
	 * When no line is found for the stored ID, mapObjectToView returns before filling any view, so
	 * the layout keeps its defaults.
	 */
	private InvoiceLineDTO currentInvoiceLine;
	/**
	 * Supplies the access mode for both menu items and the customer ID used by the quantity-group
	 * lookup.
	 */
	private StopDTO currentStop;

	/**
	 * View references bound once in init() and then filled or hidden by mapObjectToView.
	 */
	TextView txtInvLineDetailsProductName;
	TextView txtProdAndWearerDetails;
	TextView txtValueSize;
	TextView txtValueFinishingMethod;
	TextView txtValueProdCode;
	TextView txtValueWearerNo;
	TextView txtValueWeareName;
	TextView txtValueLocker;
	TextView txtValueSalesWearerName;
	TextView txtInvLineDetailsBillingDetails;
	TextView txtPrebilledAmount;
	LinearLayout layoutTitleAdjustments;
	LinearLayout layoutTitleAdjustments2;
	LinearLayout layoutTransactionDate;
	TextView txtAdjustedTitle;
	TextView txtAdjustmentTitle;
	TextView txtPrebTitle;
	TextView txtValueAdjustmentQty;
	TextView txtValuePrebQty;
	TextView txtValueAdjustedQty;
	TextView txtValueUnitPrice;
	TextView txtValueAdjustmentAmount;
	TextView txtValuePrebAmount;
	TextView txtValueAdjustedAmount;
	TextView txtDeliveredQuantity;
	TextView txtValueAdjustmentDeliveredQty;
	TextView txtValuePrebDeliveredQty;
	TextView txtValueAdjustedDeliveredQty;
	TextView txtAdjustmReason;
	TextView txtValueAdjustmReason;
	TextView txtValueBillingMethod;
	TextView txtValueFrequency;
	TextView txtValueInventoryQty;
	TextView txtMinimumQty;
	TextView txtValueMinimumQty;
	TextView txtValueTax;
	TextView txtValueTaxBilling;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Passes the layout resource to BasicActivity's own onCreate overload. currentAct is later
		// used as the Context when formatting the transaction date for line type 13.
		super.onCreate(savedInstanceState, R.layout.activity_invoicelinedetails);
		currentAct = this;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu inflation is handled by the base class, given this screen's menu resource.
		return super.onCreateOptionsMenu(R.menu.activity_invoicelinedetails_menu, menu);
	}

	/**
	 * Recomputes both menu items each time the menu is prepared, using the records loaded into the
	 * fields.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Defaults to false, so when no invoice is loaded a full credit never blocks either
		// action.
		boolean existFullCredit = false;

		if (currentInvoice != null) {
			existFullCredit = DatabaseHelper.getInstance()
				.getTransactionDBManager()
				.existsFullCreditTransForInvoice(currentInvoice.getId());
		}

		// If either module is present, ordering from this screen is always disabled, whatever the
		// line allows.
		boolean uafOneOffOrderingModule = RouteAssistantApp.hasModule("ROUTEASSISTANTONEOFFORDER") ||
				RouteAssistantApp.hasModule("UNFCUSTOM");

		MenuItem menuItem = menu.findItem(R.id.action_ordering);
		// Ordering needs all four conditions: an eligible line, a stop not in end-of-route
		// view-only mode, no full credit on the invoice, and neither module present.
		if (isLineAvailableForOrder() &&
				currentStop.getAccessMode() != StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS &&
				!existFullCredit &&
				!uafOneOffOrderingModule) {
			menuItem.setEnabled(true);
		} else {
			menuItem.setEnabled(false);
			// mutate() gives this icon its own drawable state, so lowering its alpha does not also
			// fade other icons built from the same resource. On the 0–255 alpha scale, 95 leaves
			// the icon faded.
			Drawable chartIcon = menuItem.getIcon();
			chartIcon.mutate().setAlpha(95);
			menuItem.setIcon(chartIcon);
		}

		MenuItem menuItem2 = menu.findItem(R.id.action_adjustInvoiceLine);
		// Any single true condition in isAdjustButtonDisabled disables the adjustment action and
		// dims its icon the same way as ordering.
		if (isAdjustButtonDisabled(existFullCredit)) {
			menuItem2.setEnabled(false);
			Drawable chartIcon = menuItem2.getIcon();
			chartIcon.mutate().setAlpha(95);
			menuItem2.setIcon(chartIcon);
		} else {
			menuItem2.setEnabled(true);
		}

		// Runs after the enable logic so that anything the access template does to the adjustment
		// item is not overwritten. Passes line type 0 when no line is loaded.
		MaaTemplateUtils.applyAccessTemplateForInvoiceLine(menuItem2, getCurrentInvoiceLineType());
		return true;
	}

	/**
	 * Returns true as soon as any condition blocks adjusting: a loaded stop without full access, a
	 * loaded invoice with status 1, a line that isLineAdjustable rejects, PDA invoice adjustment
	 * turned off, a full credit, a type 9 line that already has a lost-adjust transaction, or a
	 * locked, auto-settled invoice. A null stop or invoice skips only its own checks.
	 */
	private boolean isAdjustButtonDisabled(boolean existFullCredit) {
		return
			(currentStop != null && currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS) ||
			(currentInvoice != null && currentInvoice.getStatus() == 1) ||
			!isLineAdjustable() ||
			!RouteAssistantApp.isPdaInvoiceAdjust() ||
			existFullCredit ||
			(currentInvoiceLine.getLineType() == 9 &&
				DatabaseHelper.getInstance().getTransactionDBManager().existLostAdjustTransactionForCurrentInvoiceLine()) ||
			(currentInvoice != null && currentInvoice.isLockAndAutoSettleOnRA());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Starts the adjustment screen with no extras attached to the Intent.
			case R.id.action_adjustInvoiceLine: {
				final Intent adjustmentIntent = new Intent(getApplicationContext(), InvoiceLineAdjustmentActivity.class);
				startActivity(adjustmentIntent);
				return true;
			}
			// The dialog receives the line's code, size code and description as string arguments
			// under the PARAM_ keys and is shown under the "OrderingDialog" tag.
			case R.id.action_ordering: {
				OrderingDialog ordering = new OrderingDialog();
				Bundle bundle = new Bundle();

				bundle.putString("PARAM_LINE_CODE", currentInvoiceLine.getCode());
				bundle.putString("PARAM_SIZE_CODE", currentInvoiceLine.getSizeCode());
				bundle.putString("PARAM_LINE_DESC", currentInvoiceLine.getDescription());

				ordering.setArguments(bundle);
				ordering.show(getSupportFragmentManager(), "OrderingDialog");
				return true;
			}
			default:
				// Any other item, such as the toolbar's own buttons, goes to the base class.
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Binds every view field to its layout ID. This must happen before mapObjectToView writes to
	 * those fields.
	 */
	@Override
	public void init() {
		txtProdAndWearerDetails = (TextView) findViewById(R.id.txtInvLineDetailsProductDetails);
		txtInvLineDetailsProductName = (TextView) findViewById(R.id.txtInvLineDetailsProductName);
		txtValueSize = (TextView) findViewById(R.id.txtValueSize);
		txtValueFinishingMethod = (TextView) findViewById(R.id.txtValueFM);
		txtValueProdCode = (TextView) findViewById(R.id.txtValueCode);
		txtValueWearerNo = (TextView) findViewById(R.id.txtValueWearerNo);
		txtValueWeareName = (TextView) findViewById(R.id.txtValueWeareName);
		txtValueLocker = (TextView) findViewById(R.id.txtValueLocker);
		txtValueSalesWearerName = (TextView) findViewById(R.id.txtValueSalesWearerName);
		txtInvLineDetailsBillingDetails = (TextView) findViewById(R.id.txtInvLineDetailsBillingDetails);
		txtPrebilledAmount = (TextView) findViewById(R.id.txtPrebilledAmount);
		txtValueAdjustmentQty = (TextView) findViewById(R.id.txtValueAdjustmentQty);
		txtValuePrebQty = (TextView) findViewById(R.id.txtValuePrebQty);
		txtValueAdjustedQty = (TextView) findViewById(R.id.txtValueAdjustedQty);
		txtPrebTitle = (TextView) findViewById(R.id.txtPrebTitle);
		txtAdjustmentTitle = (TextView) findViewById(R.id.txtAdjustmentTitle);
		txtAdjustedTitle = (TextView) findViewById(R.id.txtAdjustedTitle);
		layoutTitleAdjustments = (LinearLayout) findViewById(R.id.layoutTitleAdjustments);
		layoutTitleAdjustments2 = (LinearLayout) findViewById(R.id.layoutTitleAdjustments2);
		txtValueUnitPrice = (TextView) findViewById(R.id.txtValueUnitPrice);
		txtValueAdjustmentAmount = (TextView) findViewById(R.id.txtValueAdjustmentAmount);
		txtValuePrebAmount = (TextView) findViewById(R.id.txtValuePrebAmount);
		txtValueAdjustedAmount = (TextView) findViewById(R.id.txtValueAdjustedAmount);
		txtDeliveredQuantity = (TextView) findViewById(R.id.txtDeliveredQuantity);
		txtValueAdjustmentDeliveredQty = (TextView) findViewById(R.id.txtValueAdjustmentDeliveredQty);
		txtValuePrebDeliveredQty = (TextView) findViewById(R.id.txtValuePrebDeliveredQty);
		txtValueAdjustedDeliveredQty = (TextView) findViewById(R.id.txtValueAdjustedDeliveredQty);
		txtAdjustmReason = (TextView) findViewById(R.id.txtAjustmentReason);
		txtValueAdjustmReason = (TextView) findViewById(R.id.txtValueAdjustmReason);
		txtValueBillingMethod = (TextView) findViewById(R.id.txtValueBillingMethod);
		txtValueFrequency = (TextView) findViewById(R.id.txtValueFrequency);
		txtValueInventoryQty = (TextView) findViewById(R.id.txtValueInventoryQty);
		txtMinimumQty = (TextView) findViewById(R.id.txtMinimumQty);
		txtValueMinimumQty = (TextView) findViewById(R.id.txtValueMinimumQty);
		txtValueTax = (TextView) findViewById(R.id.txtValueTax);
		txtValueTaxBilling = (TextView) findViewById(R.id.txtValueTaxBilling);

		// Kept as a field because several line-type cases hide the transaction date row.
		layoutTransactionDate = (LinearLayout) findViewById(R.id.layoutTransactionDate);

		// The toolbar becomes the action bar, which is where the menu items built in
		// onCreateOptionsMenu appear.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	public void initListeners() { }

	/**
	 * Loads the current records and fills the views in two passes. First it fills the common
	 * product, billing and adjustment columns. Then a switch on the line type rearranges sections
	 * and relabels fields for the special line types.
	 */
	@Override
	public void mapObjectToView() {
		// Money amounts use the amount-decimals setting, while only the unit price, and the price
		// in fixed-amount special charges, use the price-decimals setting.
		int decimalAmountPrecision = RouteAssistantApp.getNoOfAmountDecimals();
		int decimalPricePrecision = RouteAssistantApp.getNoOfPriceDecimals();
		final long currentInvoiceLineID = RouteAssistantApp.getCurrentInvoiceLineID();
		currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(currentInvoiceLineID);
		final long currentInvoiceID = RouteAssistantApp.getCurrentInvoiceID();
		currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(currentInvoiceID);
		final long currentStopID = RouteAssistantApp.getCurrentStopID();
		currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(currentStopID);
		final long currentRouteID = RouteAssistantApp.getCurrentRouteID();
		DatabaseHelper.getInstance().getRouteDbMgr().queryForId(currentRouteID);

		// Everything below dereferences the line, so nothing is shown when it is missing.
		if (currentInvoiceLine == null) {
			return;
		}

		txtValueProdCode.setText(currentInvoiceLine.getCode());
		txtValueSize.setText(currentInvoiceLine.getSizeCode());
		txtValueFinishingMethod.setText(currentInvoiceLine.getFinMethodCode());
		txtValueWearerNo.setText(Long.toString(currentInvoiceLine.getWearerNumber()));
		txtValueWeareName.setText(currentInvoiceLine.getWearerName());
		txtValueLocker.setText(currentInvoiceLine.getWearerLocker());

		// Zero is the threshold for every sign and blank decision below.
		int blankValue = 0;

		// isExtend picks both labels together: this-invoice and prebilled wording, or
		// future-invoice and to-be-billed wording.
		txtInvLineDetailsBillingDetails.setText(getResources().getString(
				currentInvoiceLine.isExtend() ? R.string.chargesThisInvoice : R.string.chargesFutureInvoice));
		txtPrebilledAmount.setText(getResources().getString(
				currentInvoiceLine.isExtend() ? R.string.prebilledAmount : R.string.toBeBilledAmount));
		
		// This is a single transaction, not a list. A null result means the line has no
		// adjustment, and that null check decides whether the adjustment columns are shown, both
		// here and in the type cases below. Further down, getLong2 is used as the
		// delivered-quantity change, getDouble1 as the adjustment amount, and getDouble2 as an
		// override for the base amount.
		TransactionDTO transactionList = DatabaseHelper.getInstance().getTransactionDBManager()
				.getInvoiceLineTransactionByTypes(currentInvoice.getId(),
												currentInvoiceLine.getId(), 701,
												706);

		// These totals are computed per line from the transaction manager and do not depend on the
		// single transaction fetched above.
		double adjAmount = DatabaseHelper.getInstance().getTransactionDBManager()
				.computeAdjustmentAmountPerInvoiceLine(currentInvoiceLine.getId());
		long adjQty = DatabaseHelper.getInstance().getTransactionDBManager()
				.computeAdjustmentQtyPerInvoiceLine(currentInvoiceLine.getId());

		// A double, despite its name. It is the prebilled amount plus the adjustment total rounded
		// to the amount precision. For example, 40.00 prebilled plus 5.25 adjusted gives 45.25. It
		// feeds every "adjusted amount" or "amount due" field below.
		double adjustedStr = currentInvoiceLine.getPrebilledAmt() + Utils.round(adjAmount, decimalAmountPrecision);

		// Working copies. They start at the prebilled values, gain the adjustment in the
		// transaction branch, and end up in the adjusted column.
		int prebilledQty = currentInvoiceLine.getPrebilledQty();
		int delQty = currentInvoiceLine.getDelQty();

		txtValuePrebQty.setText(Long.toString(prebilledQty));
		txtValuePrebAmount.setText("$" + Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), decimalAmountPrecision));

		// The prebilled column always shows the raw line values, before any adjustment.
		txtValuePrebDeliveredQty.setText(Long.toString(currentInvoiceLine.getDelQty()));
		String stringSign;
		if (transactionList != null) {
			layoutTitleAdjustments.setVisibility(View.VISIBLE);
			txtValuePrebQty.setVisibility(View.VISIBLE);
			txtValueAdjustmentQty.setVisibility(View.VISIBLE);
			txtValueAdjustedQty.setVisibility(View.VISIBLE);
			txtValuePrebAmount.setVisibility(View.VISIBLE);
			txtValueAdjustmentAmount.setVisibility(View.VISIBLE);
			txtValueAdjustedAmount.setVisibility(View.VISIBLE);
			txtValuePrebDeliveredQty.setVisibility(View.VISIBLE);
			txtValueAdjustmentDeliveredQty.setVisibility(View.VISIBLE);
			txtValueAdjustedDeliveredQty.setVisibility(View.VISIBLE);
			txtAdjustmReason.setVisibility(View.VISIBLE);
			txtValueAdjustmReason.setVisibility(View.VISIBLE);

			// Positive changes get " +" and non-positive ones get a space, because a negative
			// number already prints its minus. For example, 3 becomes " +3" and -2 becomes " -2".
			if (transactionList.getLong2() != null && transactionList.getLong2() > blankValue) {
				stringSign = " +";
			} else {
				stringSign = SPACE;
			}

			// A null or zero delivered-quantity change leaves the field empty instead of showing
			// "0".
			String adjustedDelQty = transactionList.getLong2() != null && transactionList.getLong2() != blankValue ? stringSign + transactionList.getLong2() : "";
			txtValueAdjustmentDeliveredQty.setText(adjustedDelQty);

			// Zero counts as non-negative, so a zero adjustment total shows as "+$" followed by
			// the formatted zero.
			if (adjAmount >= blankValue) {
				txtValueAdjustmentAmount.setText(" +$" + Utils.formatDouble(adjAmount, decimalAmountPrecision));
			} else {
				txtValueAdjustmentAmount.setText(" $" + Utils.formatDouble(adjAmount, decimalAmountPrecision));
			}

			if (adjQty > blankValue) {
				stringSign = " +";
			} else {
				stringSign = SPACE;
			}

			// A zero quantity total leaves the field empty. For example, adjQty 4 shows " +4".
			String adjustedQty = adjQty != blankValue ? stringSign + adjQty : "";
			txtValueAdjustmentQty.setText(adjustedQty);

			// The reason is looked up by its ID. If the lookup finds nothing, the field keeps its
			// layout text; only a missing reason reference shows the not-exist message.
			if (transactionList.getReasonCodeDTO() != null) {
				ReasonCodeDTO reasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
						.queryForId(transactionList.getReasonCodeDTO().getReasonCodeID());
				if (reasonCode != null) {
					txtValueAdjustmReason.setText(reasonCode.getCode() + " " + reasonCode.getDescription());
				}
			} else {
				txtValueAdjustmReason.setText(getResources().getString(R.string.adjReasonNotExist));
			}

			// Adds the changes to get the adjusted values. For example, delivered 12 plus a change
			// of 3 gives 15, and prebilled 10 plus adjQty -2 gives 8.
			if (transactionList.getLong2() != null) {
				delQty += transactionList.getLong2();
			}
			prebilledQty += adjQty;
		} else {
			// Without a transaction only the prebilled column stays visible; the adjustment and
			// adjusted columns and the reason row are hidden.
			layoutTitleAdjustments.setVisibility(View.GONE);

			txtValueAdjustmentQty.setVisibility(View.GONE);
			txtValueAdjustedQty.setVisibility(View.GONE);
			txtValueAdjustmentAmount.setVisibility(View.GONE);
			txtValueAdjustedAmount.setVisibility(View.GONE);
			txtValueAdjustmentDeliveredQty.setVisibility(View.GONE);
			txtValueAdjustedDeliveredQty.setVisibility(View.GONE);
			txtAdjustmReason.setVisibility(View.GONE);
			txtValueAdjustmReason.setVisibility(View.GONE);
		}
		// Set in both branches. Without a transaction the counts are unchanged and the target
		// views are already hidden.
		txtValueAdjustedQty.setText(Long.toString(prebilledQty));
		txtValueUnitPrice.setText("$ " + Utils.formatDouble(currentInvoiceLine.getPrice(), decimalPricePrecision));
		txtValueAdjustedAmount.setText("$" + Utils.formatDouble(adjustedStr, decimalAmountPrecision));
		txtValueAdjustedDeliveredQty.setText(Integer.toString(delQty));
		// Line type 8 hides the whole delivered-quantity row, including the prebilled column that
		// the transaction branch may have made visible.
		if (currentInvoiceLine.getLineType() == 8){
			txtDeliveredQuantity.setVisibility(View.GONE);
			txtValueAdjustmentDeliveredQty.setVisibility(View.GONE);
			txtValuePrebDeliveredQty.setVisibility(View.GONE);
			txtValueAdjustedDeliveredQty.setVisibility(View.GONE);
		}

		txtValueBillingMethod.setText(currentInvoiceLine.getBillingMethodDescription(getApplicationContext()));
		txtValueFrequency.setText(currentInvoiceLine.getFrequencyCode());
		txtValueInventoryQty.setText(Integer.toString(currentInvoiceLine.getInvQty()));
		// The minimum row is shown only for billing method 2. Both numbers are cast to int, which
		// truncates: a minimum of 5.0 at 80.0 percent shows "5 (80%)", and 4.9 would show as 4.
		if (currentInvoiceLine.getBillingMethod() != 2) {
			txtMinimumQty.setVisibility(View.GONE);
			txtValueMinimumQty.setVisibility(View.GONE);
		} else {
			txtValueMinimumQty.setText((int) currentInvoiceLine.getMinQty() + " (" + (int) currentInvoiceLine.getMinPerc() + "%)");
		}
		// The same tax description goes into both the line section field and the billing section
		// field.
		txtValueTax.setText(currentInvoiceLine.getTaxTypeDescription(getApplicationContext()));
		txtValueTaxBilling.setText(currentInvoiceLine.getTaxTypeDescription(getApplicationContext()));

		// Section layouts are looked up here because only this method changes them. The cash-delay
		// section starts hidden and only case 14 shows it.
		LinearLayout layoutProduct = (LinearLayout) findViewById(R.id.layoutProduct);
		LinearLayout layoutWearer = (LinearLayout) findViewById(R.id.layoutWearer);
		LinearLayout layoutSalesWearer = (LinearLayout) findViewById(R.id.layoutSalesWearer);
		LinearLayout layoutLine = (LinearLayout) findViewById(R.id.layoutLine);
		LinearLayout layoutChargesThisInvoice = (LinearLayout) findViewById(R.id.layoutChargesThisInvoice_1);
		LinearLayout layoutChargesThisInvoice2 = (LinearLayout) findViewById(R.id.layoutChargesThisInvoice_2);
		LinearLayout layoutBillingSetup = (LinearLayout) findViewById(R.id.layoutBillingSetup);
		LinearLayout layoutDeliveredQty = (LinearLayout) findViewById(R.id.layoutDeliveredQty);
		LinearLayout layoutCashDelay = (LinearLayout) findViewById(R.id.layoutCashDelay);
		LinearLayout layoutBilledQty = (LinearLayout) findViewById(R.id.layoutBilledQty);
		LinearLayout layoutPrice = (LinearLayout) findViewById(R.id.layoutPrice);
		layoutCashDelay.setVisibility(View.GONE);
		TextView invoiceLineDesc;

		// Each case overrides the defaults set above for one line type. The default branch handles
		// product lines and is the only one that shows the billing setup and delivered-quantity
		// sections.
		switch (currentInvoiceLine.getLineType()) {
			// Shows only the second charges section, with base amount, rate, prebilled and
			// adjusted amounts, plus the transaction date.
			case 13:
				txtInvLineDetailsProductName.setText(currentInvoiceLine.getDescription());
				txtProdAndWearerDetails.setText(getResources().getString(R.string.lineDetails));
				layoutProduct.setVisibility(View.GONE);
				layoutWearer.setVisibility(View.GONE);
				layoutLine.setVisibility(View.GONE);
				layoutBillingSetup.setVisibility(View.GONE);
				layoutChargesThisInvoice.setVisibility(View.GONE);
				layoutChargesThisInvoice2.setVisibility(View.VISIBLE);

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueBaseAmount));
				// The transaction's base amount wins when a transaction exists and its value is
				// non-null. Otherwise the line's own amount is used. Cases 16 and 18 follow the
				// same rule.
				double valueBaseAmount = transactionList != null && transactionList.getDouble2() != null ? transactionList.getDouble2() : currentInvoiceLine.getOverAmt();
				invoiceLineDesc.setText(getString(R.string.txtDollarAmount, Utils.formatDouble(valueBaseAmount, decimalAmountPrecision)));

				double rate = currentInvoiceLine.getPercentage();
				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueRate));
				// The rate is concatenated unformatted, so 2.5 shows as "2.5 %". Cases 16 and 18
				// format it with the amount precision instead.
				invoiceLineDesc.setText(rate + " %");

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValuePrebillAmount2));
				invoiceLineDesc.setText(getString(R.string.txtDollarAmount, Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), decimalAmountPrecision)));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueAdjustedAmount2));
				invoiceLineDesc.setText(getString(R.string.txtDollarAmount, Utils.formatDouble(adjustedStr, decimalAmountPrecision)));

				// A stored date of 0 means there is none, and the row is hidden. Otherwise the
				// long value is converted to a LocalDate and formatted at the start of that day
				// using the device's date settings.
				if (currentInvoiceLine.getTransactionDate() != 0) {
					invoiceLineDesc = ((TextView) findViewById(R.id.txtValueTransactionDate));
					invoiceLineDesc.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentAct,
							ABSDateUtils.fromLongToLocalDate(currentInvoiceLine.getTransactionDate()).atStartOfDay(), false));
				} else {
					layoutTransactionDate.setVisibility(View.GONE);
				}

				// Here the adjustment fields follow only whether the transaction exists. A zero
				// amount is still shown, whereas cases 16 and 18 also hide a zero amount.
				int visibility = transactionList == null ? View.GONE : View.VISIBLE;
				layoutTitleAdjustments2.setVisibility(visibility);
				((TextView) findViewById(R.id.txtValueAdjustedAmount2)).setVisibility(visibility);
				((TextView) findViewById(R.id.txtValueAdjustmentAmount2)).setVisibility(visibility);
				((TextView) findViewById(R.id.txtAjustReason)).setVisibility(visibility);
				((TextView) findViewById(R.id.txtValueAdjustReason)).setVisibility(visibility);
				if (transactionList != null) {
					setTextToSignedAmount((TextView) findViewById(R.id.txtValueAdjustmentAmount2), transactionList.getDouble1(), decimalAmountPrecision);
					setTextToAdjustmentReason((TextView) findViewById(R.id.txtValueAdjustReason), transactionList);
				}
				break;

			// Reuses the cash-delay section's fields: the invoice number comes from the invoice,
			// and the date label and value are replaced with "description" and the line's
			// description.
			case 14:
				txtInvLineDetailsProductName.setText(getResources().getString(R.string.cashDelays));
				txtProdAndWearerDetails.setText(getResources().getString(R.string.lineDetails));
				layoutCashDelay.setVisibility(View.VISIBLE);
				layoutProduct.setVisibility(View.GONE);
				layoutWearer.setVisibility(View.GONE);
				layoutLine.setVisibility(View.GONE);
				layoutBillingSetup.setVisibility(View.GONE);
				layoutDeliveredQty.setVisibility(View.GONE);
				layoutChargesThisInvoice.setVisibility(View.GONE);
				layoutChargesThisInvoice2.setVisibility(View.GONE);

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueInvoiceNo));
				invoiceLineDesc.setText(Long.toString(currentInvoice.getInvoiceNumber()));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtInvoiceDate));
				invoiceLineDesc.setText(getResources().getString(R.string.description));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueInvoiceDate));
				invoiceLineDesc.setText(currentInvoiceLine.getDescription());

				// The amount due includes any adjustment, because adjustedStr already does.
				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueAmountDue));
				invoiceLineDesc.setText("$ " + Utils.formatDouble(adjustedStr, decimalAmountPrecision));
				break;

			// The header combines code and description. The line section's tax-code label is
			// relabelled as a plain code.
			case 16:
				invoiceLineDesc = ((TextView) findViewById(R.id.txtInvLineDetailsProductName));
				invoiceLineDesc.setText(currentInvoiceLine.getCode() + SPACE + currentInvoiceLine.getDescription());

				invoiceLineDesc = ((TextView) findViewById(R.id.txtInvLineDetailsProductDetails));
				invoiceLineDesc.setText(getResources().getString(R.string.lineDetails));

				layoutProduct.setVisibility(View.GONE);
				layoutWearer.setVisibility(View.GONE);
				layoutLine.setVisibility(View.VISIBLE);
				layoutBillingSetup.setVisibility(View.GONE);
				layoutDeliveredQty.setVisibility(View.GONE);
				layoutChargesThisInvoice.setVisibility(View.GONE);
				layoutChargesThisInvoice2.setVisibility(View.VISIBLE);
				layoutTransactionDate.setVisibility(View.GONE);

				invoiceLineDesc = ((TextView) findViewById(R.id.txtTaxCode));
				invoiceLineDesc.setText(getResources().getString(R.string.code));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueTaxCode));
				invoiceLineDesc.setText(currentInvoiceLine.getCode());

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueTax));
				invoiceLineDesc.setText(currentInvoiceLine.getTaxTypeDescription(this));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueAdjustedAmount2));
				invoiceLineDesc.setText("$ " + Utils.formatDouble(adjustedStr, decimalAmountPrecision));
				invoiceLineDesc.setVisibility(View.VISIBLE);

				// Percentage charges show the base amount and rate. Fixed-amount charges relabel
				// the same two fields as billed quantity and price, using prebilledQty, which
				// already includes adjQty when a transaction exists.
				if (!currentInvoiceLine.isFixedAmountSpecialCharge()) {
					double value = transactionList != null && transactionList.getDouble2() != null ? transactionList.getDouble2() : currentInvoiceLine.getOverAmt();
					invoiceLineDesc = ((TextView) findViewById(R.id.txtValueBaseAmount));
					invoiceLineDesc.setText("$ " + Utils.formatDouble(value, decimalAmountPrecision));

					double percentage = currentInvoiceLine.getPercentage();
					invoiceLineDesc = ((TextView) findViewById(R.id.txtValueRate));
					invoiceLineDesc.setText(Utils.formatDouble(percentage, decimalAmountPrecision) + " %");
				} else {
					invoiceLineDesc = ((TextView) findViewById(R.id.txtBaseAmount));
					invoiceLineDesc.setText(getResources().getString(R.string.billqty));

					invoiceLineDesc = ((TextView) findViewById(R.id.txtValueBaseAmount));
					invoiceLineDesc.setText(Utils.formatDouble(prebilledQty, decimalAmountPrecision));

					invoiceLineDesc = ((TextView) findViewById(R.id.txtRate));
					invoiceLineDesc.setText(getResources().getString(R.string.price));

					invoiceLineDesc = ((TextView) findViewById(R.id.txtValueRate));
					invoiceLineDesc.setText("$ " + Utils.formatDouble(currentInvoiceLine.getPrice(), decimalPricePrecision));
				}

				// Unlike case 18, the prebilled amount here is shown whether or not an adjustment
				// exists.
				invoiceLineDesc = ((TextView) findViewById(R.id.txtValuePrebillAmount2));
				invoiceLineDesc.setVisibility(View.VISIBLE);
				invoiceLineDesc.setText("$" + Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), decimalAmountPrecision));

				// Hidden when there is no transaction or its amount is exactly 0.0.
				if (transactionList == null || transactionList.getDouble1() == 0.0) {
					layoutTitleAdjustments2.setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtValueAdjustmentAmount2)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtValueAdjustedAmount2)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtAjustReason)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtValueAdjustReason)).setVisibility(View.GONE);
				} else {
					layoutTitleAdjustments2.setVisibility(View.VISIBLE);
					TextView adjustAmount = ((TextView) findViewById(R.id.txtValueAdjustmentAmount2));
					adjustAmount.setVisibility(View.VISIBLE);
					setTextToSignedAmount(adjustAmount, transactionList.getDouble1(), decimalAmountPrecision);
					setTextToAdjustmentReason((TextView) findViewById(R.id.txtValueAdjustReason), transactionList);
				}
				break;

			// Reuses the unit price row for the invoice's minimum invoice amount and the prebilled
			// label for the description. The billed-quantity row is hidden and the price row stays
			// visible.
			case 17:
				invoiceLineDesc = ((TextView) findViewById(R.id.txtInvLineDetailsProductName));
				invoiceLineDesc.setText(currentInvoiceLine.getDescription());

				invoiceLineDesc = ((TextView) findViewById(R.id.txtUnitPrice));
				invoiceLineDesc.setText(getResources().getString(R.string.accountMinInvAmount));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueUnitPrice));
				invoiceLineDesc.setText("$ " + Utils.formatDouble(currentInvoice.getMinInvoiceAmount(),
						RouteAssistantApp.getNoOfAmountDecimals()));

				invoiceLineDesc = ((TextView) findViewById(R.id.txtPrebilledAmount));
				invoiceLineDesc.setText(currentInvoiceLine.getDescription());

				layoutProduct.setVisibility(View.GONE);
				layoutWearer.setVisibility(View.GONE);
				layoutLine.setVisibility(View.GONE);
				layoutChargesThisInvoice.setVisibility(View.VISIBLE);
				layoutChargesThisInvoice2.setVisibility(View.GONE);
				layoutBillingSetup.setVisibility(View.GONE);
				layoutDeliveredQty.setVisibility(View.GONE);
				layoutBilledQty.setVisibility(View.GONE);
				layoutPrice.setVisibility(View.VISIBLE);
				break;

			// Same layout as case 16, but without relabelling the code field or handling
			// fixed-amount charges.
			case 18:
				invoiceLineDesc = ((TextView) findViewById(R.id.txtInvLineDetailsProductName));
				// Avoids repeating the code: with code "X1", the description "X1 Charge" shows
				// unchanged, while "Charge" shows as "X1 Charge".
				if (currentInvoiceLine.getDescription().startsWith(currentInvoiceLine.getCode())) {
					invoiceLineDesc.setText(currentInvoiceLine.getDescription());
				} else {
					invoiceLineDesc.setText(currentInvoiceLine.getCode() + SPACE + currentInvoiceLine.getDescription());
				}

				invoiceLineDesc = ((TextView) findViewById(R.id.txtInvLineDetailsProductDetails));
				invoiceLineDesc.setText(getResources().getString(R.string.lineDetails));

				layoutProduct.setVisibility(View.GONE);
				layoutWearer.setVisibility(View.GONE);
				layoutLine.setVisibility(View.VISIBLE);
				layoutChargesThisInvoice.setVisibility(View.GONE);
				layoutChargesThisInvoice2.setVisibility(View.VISIBLE);
				layoutBillingSetup.setVisibility(View.GONE);
				layoutDeliveredQty.setVisibility(View.GONE);
				layoutTransactionDate.setVisibility(View.GONE);

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueTaxCode));
				invoiceLineDesc.setText(currentInvoiceLine.getCode());

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueTax));
				invoiceLineDesc.setText(currentInvoiceLine.getTaxTypeDescription(this));

				double value = transactionList != null && transactionList.getDouble2() != null ? transactionList.getDouble2() : currentInvoiceLine.getOverAmt();
				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueBaseAmount));
				invoiceLineDesc.setText("$ " + Utils.formatDouble(value, decimalAmountPrecision));

				double percentage = currentInvoiceLine.getPercentage();
				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueRate));
				invoiceLineDesc.setText(Utils.formatDouble(percentage, decimalAmountPrecision) + "%");

				invoiceLineDesc = ((TextView) findViewById(R.id.txtValueAdjustedAmount2));
				invoiceLineDesc.setText("$ " + Utils.formatDouble(adjustedStr, decimalAmountPrecision));

				// With no transaction, or a zero amount, this case also hides the prebilled
				// amount. So the section then shows only the adjusted amount, which equals the
				// prebilled amount.
				if (transactionList == null || transactionList.getDouble1() == 0.0) {
					layoutTitleAdjustments2.setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtValuePrebillAmount2)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtValueAdjustmentAmount2)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtAjustReason)).setVisibility(View.GONE);
					((TextView) findViewById(R.id.txtValueAdjustReason)).setVisibility(View.GONE);
				} else {
					invoiceLineDesc = ((TextView) findViewById(R.id.txtValuePrebillAmount2));
					invoiceLineDesc.setText("$" + Utils.formatDouble(currentInvoiceLine.getPrebilledAmt(), decimalAmountPrecision));

					TextView adjustAmount2 = ((TextView) findViewById(R.id.txtValueAdjustmentAmount2));
					setTextToSignedAmount(adjustAmount2, transactionList.getDouble1(), decimalAmountPrecision);

					setTextToAdjustmentReason((TextView) findViewById(R.id.txtValueAdjustReason), transactionList);
				}
				break;
				
			// Any line type not listed above. The product section is always shown; the wearer and
			// sales-wearer sections depend on the wearer data.
			default:
				layoutChargesThisInvoice2.setVisibility(View.GONE);
				txtInvLineDetailsProductName.setText(NUMBER +
						currentInvoiceLine.getLineNumber() + SPACE + currentInvoiceLine.getDescription());
				// A wearer number of 0 or less means no wearer. A sales wearer is shown only when
				// its module is present and the line has a non-empty wearer name.
				if (currentInvoiceLine.getWearerNumber() <= 0) {
					if (RouteAssistantApp.hasModule("TRADESALESWEARER")
							&& currentInvoiceLine.getWearerName() != null && !"".equals(currentInvoiceLine.getWearerName())) {
						txtProdAndWearerDetails.setText(getResources().getString(R.string.productAndSalesWearerDetails));
						layoutProduct.setVisibility(View.VISIBLE);
						layoutWearer.setVisibility(View.GONE);
						layoutSalesWearer.setVisibility(View.VISIBLE);
						txtValueSalesWearerName.setText(this.currentInvoiceLine.getWearerName());
						layoutLine.setVisibility(View.GONE);
					} else {
						txtProdAndWearerDetails.setText(getResources().getString(R.string.productDetails));
						layoutProduct.setVisibility(View.VISIBLE);
						layoutWearer.setVisibility(View.GONE);
						layoutLine.setVisibility(View.GONE);
					}
				} else {
					txtProdAndWearerDetails.setText(getResources().getString(R.string.productWearerDetails));
					layoutProduct.setVisibility(View.VISIBLE);
					layoutWearer.setVisibility(View.VISIBLE);
					layoutLine.setVisibility(View.GONE);
				}
				// Only these line types show the billing setup and delivered-quantity sections.
				layoutBillingSetup.setVisibility(View.VISIBLE);
				layoutDeliveredQty.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Sets the text to the passed TextView <code>tv</code> the amount.
	 *
	 * @param tv TextView to set text in
	 * @param amount Value to set to the text in the TextView
	 * @param numberOfDecimals Number of decimals to use in formatting the monetary amount
	 */
	private static void setTextToSignedAmount(final TextView tv, final double amount, final int numberOfDecimals) {
		// Zero and positive amounts get "+$". Negative amounts get only "$", and their minus comes
		// from the formatted number.
		tv.setText((amount >= 0 ? "+$" : "$") + Utils.formatDouble(amount, numberOfDecimals));
	}

	/**
	 * Sets the text to the passed TextView the adjustment reason.
	 *
	 * @param tv TextView to set text in
	 * @param transaction Transaction to fetch reason info from to set in the text view
	 */
	private static void setTextToAdjustmentReason(final TextView tv, final TransactionDTO transaction) {
		// Unlike the main adjustment section, a missing reason reference or a failed lookup leaves
		// the text untouched, with no not-exist message.
		if (transaction.getReasonCodeDTO() != null) {
			ReasonCodeDTO reasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
					.queryForId(transaction.getReasonCodeDTO().getReasonCodeID());
			if (reasonCode != null) {
				tv.setText(reasonCode.getCode() + SPACE + reasonCode.getDescription());
			}
		}

	}

	/**
	 * Method for checking if the current Invoice Line is available for order or not.
	 * @return
	 * 		<code>false</code> if the Invoice Line is not available for order, <code>true</code> otherwise.
	 */
	private boolean isLineAvailableForOrder() {

		//lineType = 1, lineType = 2, lineType = 5, lineType = 22 - ordering
		if (currentInvoiceLine != null && (currentInvoiceLine.getLineType() == 1
				|| currentInvoiceLine.getLineType() == 2
				|| currentInvoiceLine.getLineType() == 5
				|| currentInvoiceLine.getLineType() == 22)) {

			// Among the four orderable types, only lines with no wearer name qualify, and then
			// only if the product has no active quantity-group limit.
			if (currentInvoiceLine.getWearerName() == null || "".equals(currentInvoiceLine.getWearerName())){

				if (isProductNotQMGControlled()) {
					return true;
				} else {
					return false;
				}
			}
			return false;
		}else {
			return false;
		}
	}

	/**
	 * Check if the carried product is part of an QMG Group having a quantity equal to 0

	 * @return true if no QMG group limit applies or its maximum delivery quantity is 0 - false otherwise.
	 **/
	private boolean isProductNotQMGControlled() {
		// The limit is found from the stop's customer and the current line.
		RSContractProdQMGLDTO qmgldto = DatabaseHelper.getInstance().getRSContractProdQmglDBManager().retrieveContractProdQMGroupLimitForWearerInventory(currentStop.getCustomerID(), currentInvoiceLine);
		// A null result or a maximum of 0 means no limit applies. A maximum of 5, for example,
		// returns false and disables ordering.
		return qmgldto == null || qmgldto.getMaxDeliveryQuantity() == 0;
	}

	/**
	 * Checks module- and laundry-specific rules first, then falls back to the general rule in
	 * isCurrentInvoiceLineAdjustable. Both branches do nothing when there is no current line.
	 */
	public boolean isLineAdjustable() {
		if (RouteAssistantApp.hasModule("UNFCUSTOM") && currentInvoiceLine != null) {
			// With the UNFCUSTOM module, a negative prebilled quantity is never adjustable.
			if (currentInvoiceLine.getPrebilledQty() < 0) {
				return false;
			}
			// Types 16 and 13 are accepted here even though the general rule rejects 16 and
			// accepts 13 only with the matching type description. Other types fall through to the
			// general rule.
			if (currentInvoiceLine.getLineType() == 16 || currentInvoiceLine.getLineType() == 13){
				return true;
			}
		} else if (CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())
				&& currentInvoiceLine != null
				&& currentInvoiceLine.getLineType() == 9) {
			// When the laundry code equals CustomerCode.AUS, type 9 lines are never adjustable.
			// This check applies only without the UNFCUSTOM module.
			return false;
		}
		return isCurrentInvoiceLineAdjustable();
	}

	/**
	 * Check if current invoice line is adjustable.
	 *
	 * @return true if line is adjustable
	 */
	private boolean isCurrentInvoiceLineAdjustable() {
		// Adjustable only when the line is present and extends, and it is not type 14, 33 or
		// 16–18. A type 13 line qualifies only with the exact type description "Cash Delay
		// Charge", and a size code of "*" always excludes the line.
		return currentInvoiceLine != null &&
				currentInvoiceLine.isExtend() &&
				currentInvoiceLine.getLineType() != 14 &&
				(currentInvoiceLine.getLineType() != 13
				|| "Cash Delay Charge".equals(currentInvoiceLine.getLineTypeDesc())) &&
				currentInvoiceLine.getLineType() != 33 &&
				!(currentInvoiceLine.getLineType() >= 16 &&
				currentInvoiceLine.getLineType() <= 18) &&
				!"*".equals(currentInvoiceLine.getSizeCode());
	}

	private int getCurrentInvoiceLineType() {
		// Returns 0 as the line type when no line is loaded, for the access template call.
		return currentInvoiceLine != null ? currentInvoiceLine.getLineType() : 0;
	}

	@Override
	public Object mapViewToObject() {
		// The screen only displays data, so nothing is mapped back and null is returned.
		return null;
	}

}

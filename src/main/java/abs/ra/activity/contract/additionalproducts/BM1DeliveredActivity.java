/*
 * Screen for billing an extra contract product: the user picks a delivery frequency, may override
 * rental and replacement prices, and enters circulating inventory and billing quantity. Rental
 * times quantity is shown as the total cost. Saving creates the customer product, a customer
 * frequency record when a frequency is chosen, and a billing transaction inside one database
 * transaction. The screen's main state is the contract product, loaded in initViewAndData, and
 * currentDeliveryFrequency, which only the spinner listener sets. Both feed updateFields and the
 * save path. Several fields and helpers come from BMGeneralActivity.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class BM1DeliveredActivity extends BMGeneralActivity {

	// Billing method screen fields
	private LinearLayout layoutBillingMethod;
	private TextView txtSeasonalItem;
	private LinearLayout layoutFinishing;
	private LinearLayout layoutFrequency;
	private Spinner spinnerFrequency;
	private LinearLayout layoutRental;
	private LinearLayout layoutCirculatingInv;
	private LinearLayout layoutBillingQty;
	private EditText editTotalCostAmount;
	private LinearLayout layoutTotalCost;
	private TextView txtProductDesc;
	private TextView txtBillingMethod;
	private TextView txtFinishingMethod;
	private TextView txtOriginalRental;
	private AccessRestrictedEditText editRentalAmount;

	private LinearLayout layoutReplacement;
	private AccessRestrictedEditText editReplacementAmount;
	private TextView txtOriginalReplacement;
	/**
	 * Null until the spinner reports a selection. While null, the rental fields show 0, the
	 * original-rental label is not updated, and saving uses the contract's rent price instead.
	 */
	private RSContractProdDelFDTO currentDeliveryFrequency;
	/**
	 * Created during save by createCustomerProdDelFDTO and read right afterwards for the
	 * transaction's long4.
	 */
	private CustomerProdDelFDTO customerProdDelFDTO;

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public void initViewAndData() {
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
		layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutFrequency = (LinearLayout) findViewById(R.id.layoutBillingFrequency);
		layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
		layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
		layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
		layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
		layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);

		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);

		spinnerFrequency = (Spinner) findViewById(R.id.spinnerFrequency);
		editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
		// Rental, total cost and replacement inputs all use the same decimal filter, sized by the
		// app's configured number of price decimals.
		editRentalAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()),
		});
		
		editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
		editBillingQty = (EditText) findViewById(R.id.editBillingQty);
		editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
		editTotalCostAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()), });
		editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
		editReplacementAmount.setFilters(new InputFilter[] {
				new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()),
		});
		txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
		txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
		// Must run before the following lines, since deliveryFullProcessing is built from this
		// product's delivery screen id and every refresh reads currentContractProd.
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager()
				.queryForId(RouteAssistantApp.getCurrentContractProductId());
		deliveryFullProcessing = new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId());
		initInsuranceFields();
		initAndPopulateGainReason();

	}

	/**
	 * Runs on each resume: visibility first, then the frequency list, then field values. Field
	 * values depend on the current frequency selection.
	 */
	private void refreshData() {
		showRequiredFields();
		fillSpinnerFrequency();
		updateFields();
		refreshInsuranceFieldsData();
		deliveryFullProcessing.refreshData();
	}

	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		// The seasonal label appears only when the contract product has a season type id.
		txtSeasonalItem.setVisibility(currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
		layoutFrequency.setVisibility(View.VISIBLE);
		layoutRental.setVisibility(View.VISIBLE);
		layoutCirculatingInv.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		showAndPopulateInsuranceFields();
		deliveryFullProcessing.showRequiredFields();
	}

	public void fillSpinnerFrequency() {
		List<RSContractProdDelFDTO> contractProductDelFreqs = DatabaseHelper.getInstance().getContractProdDelFDBManager()
				.getRemainedContractProductDelFreqs(0L, currentContractProd.getId(), currentCustomerDTO);
		ArrayAdapter<RSContractProdDelFDTO> dataAdapter = new ArrayAdapter<RSContractProdDelFDTO>(this, android.R.layout.simple_spinner_dropdown_item,
				contractProductDelFreqs);
		spinnerFrequency.setAdapter(dataAdapter);
		// With zero or one remaining frequency there is nothing to choose, so the spinner is
		// disabled.
		if (contractProductDelFreqs.size() == 1 || contractProductDelFreqs.isEmpty()) {
			spinnerFrequency.setEnabled(false); // No modification for a single
												// delivery frequency
		}
		// The first entry is handed to deliveryFullProcessing as the default frequency, matching
		// the spinner's first position.
		if (!contractProductDelFreqs.isEmpty()) {
			deliveryFullProcessing.setSelectedDeliveryFrequency(contractProductDelFreqs.get(0).getDeliveryFrequency());
		}
	}

	private void updateFields() {
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(),
				currentContractProd.getInventoryBillingType()));
		// The finishing section is made visible only for a real description; a "-" description
		// leaves its visibility unchanged.
		if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}
		// OR-ing keeps the label's existing paint flags while adding strike-through, so the
		// original prices read as crossed out.
		txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// A missing contract replacement price is shown as 0 in both the editor and the "$ "
		// original label.
		editReplacementAmount.setText(
				Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0.00,
						RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalReplacement.setText(new StringBuilder().append("$ ")
				.append(Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0.00,
						RouteAssistantApp.getNoOfPriceDecimals()))
				.toString());
		// Setting this text fires the rental TextWatcher, which recomputes the total cost.
		editRentalAmount.setText(Utils.formatDouble(currentDeliveryFrequency != null ? currentDeliveryFrequency.getRentPrice() : 0.00,
				RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalRental.setText(new StringBuilder().append("$ ")
				.append(Utils.formatDouble(currentDeliveryFrequency != null ? currentDeliveryFrequency.getRentPrice() : 0.00,
						RouteAssistantApp.getNoOfPriceDecimals()))
				.toString());
		// Both price editors get the contract's billing-editable setting.
		editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
		editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
	}

	@Override
	public void initListeners() {
		super.initListeners();

		spinnerFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				// The options menu is refreshed only when a frequency was already selected, not on
				// the first selection.
				if (currentDeliveryFrequency != null) {
					invalidateOptionsMenu();
				}
				currentDeliveryFrequency = (RSContractProdDelFDTO) spinnerFrequency.getItemAtPosition(position);
				// updateFields rewrites both price editors from stored prices, so changing
				// frequency discards any rental or replacement value the user typed.
				updateFields();
				deliveryFullProcessing.populateFrequencyTextView(
						new DeliveryFrequencyDTO(((RSContractProdDelFDTO) spinnerFrequency.getItemAtPosition(position)).getDeliveryFrequency()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// nothing

			}
		});
		editRentalAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateTotalCostAmount();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editReplacementAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The crossed-out original shows when the typed value differs from the contract
				// price, or when there is no contract price and the value is above 0. With a
				// contract price of 20, typing 18 shows it and typing 20 hides it.
				double replacement = Utils.getDouble(editReplacementAmount.getText().toString());
				txtOriginalReplacement.setVisibility(((currentContractProd.getReplacementPrice() != null && replacement != currentContractProd.getReplacementPrice()))
						|| (currentContractProd.getReplacementPrice() == null && replacement > 0) ? View.VISIBLE : View.INVISIBLE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		editCirculatingInv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				invalidateOptionsMenu();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		initInsuranceListeners();
	}

	@Override
	protected void updateTotalCostAmount() {
		double rental = Utils.getDouble(editRentalAmount.getText().toString());
		int qty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
		editTotalCostAmount.setText(Utils.formatDouble(rental * qty, RouteAssistantApp.getNoOfPriceDecimals()));
		if (currentDeliveryFrequency != null) {
			// Same visibility rule as for replacement, applied against the selected frequency's
			// rent price.
			txtOriginalRental.setVisibility((currentDeliveryFrequency.getRentPrice() != null && rental != currentDeliveryFrequency.getRentPrice())
					|| (currentDeliveryFrequency.getRentPrice() == null && rental > 0) ? View.VISIBLE : View.INVISIBLE);

		}
	}

	/**
	 * Links the new customer product to the spinner's selected frequency and the typed rental. It
	 * is called only when a frequency is selected.
	 */
	private void createCustomerProdDelFDTO() {
		customerProdDelFDTO = new CustomerProdDelFDTO();
		customerProdDelFDTO.setCustomerProduct(customerProductDTO);
		customerProdDelFDTO.setDeliveryFrequency(((RSContractProdDelFDTO) spinnerFrequency.getSelectedItem()).getDeliveryFrequency());
		customerProdDelFDTO.setRentPrice(Utils.getDouble(editRentalAmount.getText().toString()));
		DatabaseHelper.getInstance().getCustomerProdDelFDBManager().create(customerProdDelFDTO);
	}

	@Override
	public void createBillingTransaction() {
		// If any step throws, ORMLite rolls back every write in the callable; the error is logged
		// and the method returns normally.
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				public Void call() throws Exception {
					// This must come first, because the later steps read customerProductDTO.
					createCustomerProduct();
					TransactionDTO transaction = createNewBillingTransaction();
					if (currentDeliveryFrequency != null) {
						createCustomerProdDelFDTO();
						// long3 holds the chosen contract frequency and long4 the frequency stored
						// on the customer record. double1 holds the original rent price and
						// double2 the typed rental; double3 and double4 hold the contract and
						// customer replacement prices.
						transaction.setLong3((long) currentDeliveryFrequency.getDeliveryFrequency());
						transaction.setLong4((long) customerProdDelFDTO.getDeliveryFrequency());
						transaction.setDouble1(currentDeliveryFrequency.getRentPrice());
					} else {
						transaction.setDouble1(currentContractProd.getRentPrice());
					}
					transaction.setDouble2(Utils.getDouble(editRentalAmount.getText().toString()));
					transaction.setDouble3(currentContractProd.getReplacementPrice());
					transaction.setDouble4(customerProductDTO.getReplacementPrice());
					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transaction);
					return null;
				}
			});
		} catch (Exception ex) {
			RaLog.e("", ex.getMessage(), ex);
		}
	}

	@Override
	protected void createCustomerProduct() {
		// Builds the base customer product, then applies prices chosen by getCorrectPrice from the
		// original and typed values. Rent is set only when a frequency is selected.
		createCustomerProductObjectWithMinData();
		// Update customer product with selected parameters.
		if (currentDeliveryFrequency != null) {
			customerProductDTO.setRentPrice(
					getCorrectPrice(currentDeliveryFrequency.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
		}
		customerProductDTO
				.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}

	public long getCircInventory() {

		// Non-numeric text yields 0.
		return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
	}

	public long getBillingQty() {
		return Utils.isNumber(editBillingQty.getText().toString()) ? Long.parseLong(editBillingQty.getText().toString()) : 0;
	}

	@Override
	protected boolean areAllFieldsFilled() {
		// Plain text comparison: empty or exactly "0" circulating inventory fails. Billing
		// quantity is checked the same way, but only while its field is enabled. Delivery and
		// parent checks follow.
		if ("0".equals(editCirculatingInv.getText().toString()) || "".equals(editCirculatingInv.getText().toString())) {
			return false;
		} else if (editBillingQty.isEnabled() && (("0".equals(editBillingQty.getText().toString())) || "".equals(editBillingQty.getText().toString()))) {
			return false;
		} else if (!deliveryFullProcessing.areAllFieldsFilled()) {
			return false;
		}
		return super.areAllFieldsFilled();
	}

	@Override
	public boolean areThereLastMinuteRestrictionsToApply() {
		// True as soon as either price editor reports last-minute decrease restrictions; rental is
		// checked first.
		if (editRentalAmount.areLastMinuteDecreaseRestrictionsApplied()) {
			return true;
		} else if (editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied()) {
			return true;
		}
		return false;
	}
}

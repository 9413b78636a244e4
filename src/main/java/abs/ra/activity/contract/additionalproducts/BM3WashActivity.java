/*
 * Shows one contract product's wash price, replacement amount, SRC and circulating-inventory
 * count, and turns the entered values into a customer product and a billing transaction.
 * initViewAndData binds the views and loads the current contract product by the id held in
 * RouteAssistantApp. Each onResume then calls refreshData, which shows the sections, fills the
 * labels and seeds the edit fields only once per activity instance through the editValuesLoaded
 * flag, so values typed before a pause survive. The text watchers compare each edited price with
 * the stored one and show the struck-through original when they differ. createBillingTransaction
 * writes the customer product and the transaction inside a single ORMLite database transaction.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class BM3WashActivity extends BMGeneralActivity {



	/* --------------------------------------------------
	//					Class ATTRIBUTES
	----------------------------------------------------*/ 
	/*--- UI --- */
	private TextView txtProductDesc, txtFinishingMethod, txtBillingMethod, txtSeasonalItem, 
					 txtOriginalWash, txtOriginalReplacement, txtOriginalSrc;
	/**
	 * Circulating-inventory count; its text decides whether confirmation is allowed, and
	 * getCircInventory reads it as a long.
	 */
	private EditText editCirculatingInv;
	/**
	 * Price inputs whose editability refreshData ties to the contract's billing flag (wash,
	 * replacement) or logistics flag (SRC); they also report last-minute decrease restrictions.
	 */
	private AccessRestrictedEditText editWash, editSrc, editReplacementAmount;

	/**
	 * Section containers; showRequiredFields makes all of them visible except layoutFinishing and
	 * layoutSrc, which refreshData shows only on a condition.
	 */
	private LinearLayout layoutFinishing, layoutSrc, layoutCirculatingInv, layoutReplacement, layoutWash, layoutBillingMethod;
	

	/* --------------------------------------------------
	//					Default Methods
	----------------------------------------------------*/ 	
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so labels and access permissions follow the contract product each
        // time; the edit fields are seeded only on the first pass.
        refreshData();
    }
	
	/* --------------------------------------------------
	//					Parent Overriden Methods
	----------------------------------------------------*/
	
	@Override
	protected void initViewAndData() {
		
		/* --------------- Layouts -----------------*/
		layoutBillingMethod = (LinearLayout) findViewById ( R.id.layoutBilling );	
		txtSeasonalItem = (TextView) findViewById( R.id.txtSeasonalItem);
		layoutFinishing = (LinearLayout) findViewById ( R.id.layoutFinishing );
		layoutCirculatingInv = (LinearLayout) findViewById ( R.id.layoutCirculatingInv);
		layoutWash = (LinearLayout) findViewById ( R.id.layoutWash);		
		layoutReplacement = (LinearLayout) findViewById ( R.id.layoutReplacement);	
		layoutSrc = (LinearLayout) findViewById ( R.id.layoutSrc);		
		
		// ---> Text Views + EditTexts
		txtProductDesc = (TextView) 			findViewById ( R.id.txtProductDesc );
		txtBillingMethod = (TextView) 			findViewById ( R.id.txtBillingMethod );
		txtFinishingMethod = (TextView) 		findViewById ( R.id.txtFinishingMethod );
		
		txtOriginalWash = (TextView) 			findViewById ( R.id.txtOriginalWash );	
		txtOriginalSrc = (TextView) 			findViewById ( R.id.txtOriginalSRC );
		txtOriginalReplacement = (TextView) 	findViewById ( R.id.txtOriginalReplacement );		
		
		
		editCirculatingInv = (EditText) 		findViewById ( R.id.editCirculatingInv );
		
		editWash = (AccessRestrictedEditText) findViewById ( R.id.editWash );
		// Wash and replacement take the app-wide price decimal count, the same precision
		// refreshData uses when it formats their stored values.
		InputFilter[] filters = { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()) };
		editWash.setFilters(filters);		
		
		editReplacementAmount = (AccessRestrictedEditText) findViewById ( R.id.editReplacementAmount);
		InputFilter[] filters2 = { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()) };
		editReplacementAmount.setFilters(filters2);		
		
		editSrc = (AccessRestrictedEditText) findViewById ( R.id.editSrc );
		// SRC is fixed at 2 decimals, matching the 2 decimals used to format the stored SRC and
		// its original label.
		InputFilter[] filters3 = { new DecimalDigitsInputFilter(7, 2) };
		editSrc.setFilters(filters3);		
		
		// Retrieve current contract product from DB
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());	
		
		// Delivery Full processing initialization
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId() ) );
		
		// insurance fields init
		initInsuranceFields();
		
		// gain reason init
		initAndPopulateGainReason();
	}



	
	@Override
	protected void initListeners() {
		
		// TextChangedListener for Replacement 
		editReplacementAmount.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Re-parses the whole field text on each change rather than using the changed
				// range.
				double replacementAmt = Utils.getDouble(editReplacementAmount.getText().toString() );
				
				// Shows the original replacement price when the typed amount differs from a stored
				// price, or when none is stored and the amount is positive; with no stored price
				// and a zero amount, the original stays hidden.
				txtOriginalReplacement.setVisibility(    ( ( currentContractProd.getReplacementPrice() != null && currentContractProd.getReplacementPrice() != replacementAmt ) 
															|| ( currentContractProd.getReplacementPrice() == null && replacementAmt > 0 ) )  
														? View.VISIBLE : View.INVISIBLE );
			}
			
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override 
			public void afterTextChanged(Editable s) {}
		});
		
		// TextChangedListener for SRC
		editSrc.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double srcAmount = Utils.getDouble(editSrc.getText().toString() );
				
				// Unlike wash and replacement there is no null branch, so any difference from the
				// stored SRC shows the original.
				txtOriginalSrc.setVisibility( currentContractProd.getSrc() != srcAmount? View.VISIBLE : View.INVISIBLE );
			}
			
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override 
			public void afterTextChanged(Editable s) {}
		});	
		
		// TextChangedListener for Wash Price
		editWash.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double washAmount = Utils.getDouble(editWash.getText().toString() );
				
				// Same rule as replacement: with a stored wash price of 12, the original appears
				// once the field parses to anything but 12; with no stored price only a positive
				// entry shows it.
				txtOriginalWash.setVisibility( (currentContractProd.getWashPrice() != null && currentContractProd.getWashPrice() != washAmount) 
												|| (currentContractProd.getWashPrice() == null && washAmount > 0) ?  View.VISIBLE : View.INVISIBLE );
			}
			
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override 
			public void afterTextChanged(Editable s) {}
		});	
		
		// TextChangedListener for Circ Inventory - controls confirmation button
		editCirculatingInv.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Rebuilds the options menu on every edit so its state follows the current
				// inventory text.
				invalidateOptionsMenu();
			}
			
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override 
			public void afterTextChanged(Editable s) {}
		});		
		
		// insurance fields listeners
		initInsuranceListeners();
	}	
	

	private void showRequiredFields() {		
		layoutBillingMethod.setVisibility(View.VISIBLE);
		// The seasonal label appears only when the product has a season type; otherwise it takes
		// no space.
		txtSeasonalItem.setVisibility( currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
		layoutCirculatingInv.setVisibility( View.VISIBLE);
		layoutWash.setVisibility( View.VISIBLE);
		layoutReplacement.setVisibility( View.VISIBLE);
		
		// insurance fields
		showAndPopulateInsuranceFields();
		
		// delivery full processing
		deliveryFullProcessing.showRequiredFields();
	}
		
	/**
	 * Each setText on a watched field fires its watcher, so the original-price labels are resolved
	 * as soon as the stored values are seeded.
	 */
	private void refreshData() {	
		
		// =============================================================================
		// show required fields
		showRequiredFields();
		
		// =============================================================================
		txtProductDesc.setText( currentContractProd.getContractProductMinInfo());
		
		txtBillingMethod.setText( BillingScreenDefinitionEnum.getDescription( currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType() ) );
		
		// only if set, finishing method will be shown
		if ( !"-".equals( currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription() ) ) {
			// Only ever made visible here; when the description is "-" the layout keeps whatever
			// visibility it already had.
			layoutFinishing.setVisibility( View.VISIBLE);
			txtFinishingMethod.setText( currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}
		
		// paint flags for originals
		txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);		
		// ORing the strike-through flag changes nothing after the first time, so repeating it on
		// every resume is harmless.
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		// edit texts
		if (!editValuesLoaded) {
			// The count starts at "0", which areAllFieldsFilled rejects unless the product is
			// uniquely coded, so the user must usually enter a count.
			editCirculatingInv.setText("0");		
		}
		
		if (!editValuesLoaded) {
			editWash.setText(  currentContractProd.getWashPrice() != null ? Utils.formatDouble( currentContractProd.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "" );		
		}
		// With no stored wash price the label reads $ 0 at price decimals, but the watcher keeps
		// it hidden until a positive price is typed.
		txtOriginalWash.setText( "$ " + Utils.formatDouble( currentContractProd.getWashPrice() != null ? currentContractProd.getWashPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()) );
		
		txtOriginalReplacement.setText( "$ " + Utils.formatDouble( currentContractProd.getReplacementPrice() != null ?  currentContractProd.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()) );
		if (!editValuesLoaded) {
			editReplacementAmount.setText( currentContractProd.getReplacementPrice() != null ? Utils.formatDouble( currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
		}
		
		txtOriginalSrc.setText( "$ " + Utils.formatDouble( currentContractProd.getSrc(), 2 ) );
		layoutSrc.setVisibility( currentContractProd.getSrc() > 0 ? View.VISIBLE : View.GONE);
		if (!editValuesLoaded) {
			editSrc.setText( Utils.formatDouble( currentContractProd.getSrc(), 2 ) );
			// Flipped only after the last seeding block, so every check earlier in this same call
			// still sees false and all four fields are filled on the first refresh.
			editValuesLoaded = true;
		}
	
		
		deliveryFullProcessing.refreshData();
		
		
		// set access permissions over editTexts
		editWash.setContractAndHeaderSettings( currentContractProd.getContractDTO().isBillingEditable() );
		// SRC follows the logistics flag, while both prices follow the billing flag.
		editSrc.setContractAndHeaderSettings( currentContractProd.getContractDTO().isLogisticsEditable());
		editReplacementAmount.setContractAndHeaderSettings( currentContractProd.getContractDTO().isBillingEditable());
		
		refreshInsuranceFieldsData();
		
		
	}


	@Override
	protected  boolean areAllFieldsFilled() {
		// An empty count is always rejected, and a literal "0" is rejected unless the product is
		// uniquely coded; for example "0" passes for a uniquely coded product, but "" never does.
		if ( ( ("0").equals(editCirculatingInv.getText().toString()) && !currentContractProd.isUniquelyCoded() )
				|| ("").equals(editCirculatingInv.getText().toString() ) ) {
			return false;
		}
		
		// delivery full processing
		if ( !deliveryFullProcessing.areAllFieldsFilled() ) {
			return false;
		}
		
		// insurance part
		if ( !super.areAllFieldsFilled() ) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void createBillingTransaction() { 
		
		try {	
			
			// callInTransaction commits only if call returns normally; any exception rolls back
			// the customer product and transaction rows together and is then caught below.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					
					// create customerProductDTO with minimum required data
					createCustomerProductObjectWithMinData();

					// update customerProductDTO and insert it in DB 
					createCustomerProduct();
				
					
					// create new transaction and save it in DB
					TransactionDTO newTransactionDTO = createNewBillingTransaction();

					// update transaction values specific for BM
					newTransactionDTO.setDouble5( currentContractProd.getWashPrice());
					// double5/double6 hold the stored versus entered wash price, and
					// double7/double8 hold the stored SRC versus the entered SRC that
					// createCustomerProduct saved as the system replacement percentage.
					newTransactionDTO.setDouble6( customerProductDTO.getWashPrice() );
					newTransactionDTO.setDouble7( currentContractProd.getSrc());
					newTransactionDTO.setDouble8( customerProductDTO.getSysReplPerc());
					
					
					// save updated transaction into DB
					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate( newTransactionDTO );
					
					return null;
				}
			});			 

			
		} catch (Exception e) { 
			// Failures are only logged; the void method gives its caller no indication that the
			// writes were rolled back.
			RaLog.e("", e.getMessage(), e);
		}		
	}

	/**
	 * Expects customerProductDTO to be built already by createCustomerProductObjectWithMinData, as
	 * the transaction does just before; each price is resolved from the stored contract value and
	 * the parsed field through getCorrectPrice before the single insert.
	 */
	@Override
	protected void createCustomerProduct() {
		// change customerProductDTO data with required values
		customerProductDTO.setReplacementPrice(  getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble( editReplacementAmount.getText().toString() ) ) );
		customerProductDTO.setSysReplPerc(  getCorrectPrice(currentContractProd.getSrc(), Utils.getDouble( editSrc.getText().toString() ) ) );
		customerProductDTO.setWashPrice(  getCorrectPrice(currentContractProd.getWashPrice(), Utils.getDouble( editWash.getText().toString() ) ) );
		
		// insert customerProductDTO in DB
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}
	
	public long getCircInventory() {
			// Utils.isNumber guards Long.parseLong, so empty or non-numeric text yields 0 instead
			// of throwing.
			return Utils.isNumber( editCirculatingInv.getText().toString() ) ? Long.parseLong( editCirculatingInv.getText().toString() ) : 0;
	}
	
	@Override
	public boolean areThereLastMinuteRestrictionsToApply() {
		// True when any one of the three restricted price fields reports an applied decrease
		// restriction.
		if ( editWash.areLastMinuteDecreaseRestrictionsApplied() || editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied() ||
			 editSrc.areLastMinuteDecreaseRestrictionsApplied()) {
			return true;
		}
		
		return false;
	}
	
}

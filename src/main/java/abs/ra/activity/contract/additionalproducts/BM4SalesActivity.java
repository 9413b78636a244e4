/*
 * Shows a sales-priced contract product with a sale price, a billing quantity and a read-only
 * total, and records the result as a customer product plus a billing transaction. initViewAndData
 * binds the views and loads the current contract product. Each onResume runs refreshData, which
 * shows the sections, calls updateFields to seed price and quantity once through editValuesLoaded,
 * then refreshes the insurance and delivery-full data. The sale-price watcher calls
 * updateTotalCostAmount, which recomputes the total and toggles the struck-through original price.
 * createBillingTransaction writes both rows inside one ORMLite transaction.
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

public class BM4SalesActivity extends BMGeneralActivity {



	/* --------------------------------------------------
	//					Class ATTRIBUTES
	----------------------------------------------------*/ 
	/*--- UI ---*/ 
	private TextView txtProductDesc, txtFinishingMethod, txtBillingMethod, txtSeasonalItem, txtOriginalSale;

	/**
	 * Display-only total; showRequiredFields disables it, and only updateTotalCostAmount writes to
	 * it.
	 */
	private EditText editTotalCostAmount;
	
	/**
	 * Sale price input; its editability follows the contract's billing flag, and it alone decides
	 * last-minute restrictions on this screen.
	 */
	private AccessRestrictedEditText editSale;
	
	private LinearLayout layoutFinishing, layoutSale, layoutBillingMethod,
						 layoutBillingQty, layoutTotalCost;


	/* --------------------------------------------------
	//					Default Methods
	----------------------------------------------------*/ 	
	
	@Override
    protected void onResume() {
        super.onResume();
        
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
		layoutSale = (LinearLayout) findViewById ( R.id.layoutSale );		
		layoutBillingQty = (LinearLayout) findViewById ( R.id.layoutBillingQty );		
		layoutTotalCost = (LinearLayout) findViewById ( R.id.layoutTotalCost );		
		
		
		// ---> Text Views + EditTexts
		txtProductDesc = (TextView) 			findViewById ( R.id.txtProductDesc );
		txtBillingMethod = (TextView) 			findViewById ( R.id.txtBillingMethod );
		txtFinishingMethod = (TextView) 		findViewById ( R.id.txtFinishingMethod );		
		
		editSale = (AccessRestrictedEditText) 			findViewById ( R.id.editSale );
		InputFilter[] filters = { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()) };
		editSale.setFilters(filters);
		
		// editBillingQty and editCirculatingInv are assigned here but not declared in this class;
		// getBillingQty, the total and the fill check all read editBillingQty.
		editBillingQty = (EditText) 			findViewById ( R.id.editBillingQty );
		editCirculatingInv = (EditText) 		findViewById ( R.id.editCirculatingInv );
		editTotalCostAmount = (EditText) 	findViewById ( R.id.editTotalCostAmount);
		// Built with the same price-decimal setting as the sale field.
		InputFilter[] filters2 = { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()) };
		editTotalCostAmount.setFilters(filters2);
			
		txtOriginalSale = (TextView) findViewById( R.id.txtOriginalSale);		
		
		// Retrieve current contract product from DB
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());	
		
		// Delivery Full processing initialization
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId() ) );

		// insurance fields init
		initInsuranceFields();
		
		// gain reason init
		initAndPopulateGainReason();
	}




	
	/**
	 * Also disables the total field on every pass, so it shows a value but never accepts typing.
	 */
	private void showRequiredFields() {		
		// Billing method
		layoutBillingMethod.setVisibility(View.VISIBLE);
		txtSeasonalItem.setVisibility( currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
		layoutSale.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		
		// paint flags for originals
		txtOriginalSale.setPaintFlags(txtOriginalSale.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		
		//input disabled
		editTotalCostAmount.setEnabled(false);
		
		
		// insurance fields
		showAndPopulateInsuranceFields();

		// delivery full processing
		deliveryFullProcessing.showRequiredFields();
	}
		
	/**
	 * Sections are shown before updateFields fills them; insurance and delivery-full data refresh
	 * afterwards.
	 */
	private void refreshData() {	
		
		// ==============================================================================
		// show as required and load data
		showRequiredFields();
		// ==============================================================================
		
		updateFields();
		
		// insurance fields check
		refreshInsuranceFieldsData();
		
		// delivery full processing check
		deliveryFullProcessing.refreshData();
	}


	private void updateFields() {
		txtProductDesc.setText( currentContractProd.getContractProductMinInfo());
				
		txtBillingMethod.setText( BillingScreenDefinitionEnum.getDescription( currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType() ) );
		
		 //only if set, finishing method will be shown
		if ( !"-".equals( currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription()) ) {
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText( currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}		
		
		// sale price
		if (!editValuesLoaded) {
			// Seeding editSale fires its watcher, which recomputes the total at once.
			editSale.setText( currentContractProd.getSalesPrice() != null ? Utils.formatDouble( currentContractProd.getSalesPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "" );
			editBillingQty.setText("0");
			// Set inside the same block, so later resumes leave the user's price and quantity
			// untouched.
			editValuesLoaded = true;
		}
		// Refreshed on every pass, unlike the editable fields.
		txtOriginalSale.setText( "$ " + Utils.formatDouble( currentContractProd.getSalesPrice() != null ? currentContractProd.getSalesPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()) );

		// set access and billing qty in accordance with billing screen
		editSale.setContractAndHeaderSettings( currentContractProd.getContractDTO().isBillingEditable() );
		
		// Quantity is locked on the SAL billing screen, and areAllFieldsFilled then skips its zero
		// check.
		editBillingQty.setEnabled( currentContractProd.getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId() );
	}
	
	
	@Override
	protected void initListeners() {
		// Runs the parent's listeners first, then adds the sale watcher here.
		super.initListeners();
		
		// TextChangedListener for Sale 
		editSale.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateTotalCostAmount();
			}
			
			@Override 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override 
			public void afterTextChanged(Editable s) {}
		});
		
		// insurance fields listeners
		initInsuranceListeners();
	}	
	
	
	@Override
	protected void updateTotalCostAmount() {
		double sale =  Utils.getDouble( editSale.getText().toString() );	
		// Non-numeric quantity counts as 0, so the total drops to 0 instead of throwing.
		int billingQty = Utils.isNumber( editBillingQty.getText().toString() ) ? Integer.parseInt( editBillingQty.getText().toString() ) : 0;
		// Example: a sale of 2.5 and a quantity of 4 give 10.0, formatted to the app's price
		// decimals.
		editTotalCostAmount.setText( Utils.formatDouble(sale * billingQty, RouteAssistantApp.getNoOfPriceDecimals()) );

		// The original appears when the sale differs from a stored price, or when none is stored
		// and the sale is positive.
		txtOriginalSale.setVisibility( ( ( currentContractProd.getSalesPrice() != null && sale != currentContractProd.getSalesPrice() ) 
										|| ( currentContractProd.getSalesPrice() == null && sale > 0 ) )  
										? View.VISIBLE : View.INVISIBLE );
		
	}
	
	
	@Override
	protected void createBillingTransaction() {			
		try {	
			
			// All writes commit together or roll back on any exception; createCustomerProduct runs
			// first, so customerProductDTO already holds the entered price when the transaction
			// fields are set.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					
					// update customerProductDTO and insert it in DB 
					createCustomerProduct();
				
					
					// create new transaction and save it in DB
					TransactionDTO newTransactionDTO = createNewBillingTransaction();

					// update transaction values specific for BM
					newTransactionDTO.setLong5( null);
					// long5/long6 are cleared; double9 keeps the contract's sales price and
					// double10 the price saved on the customer product.
					newTransactionDTO.setLong6( null);
					newTransactionDTO.setDouble9( currentContractProd.getSalesPrice());
					newTransactionDTO.setDouble10( customerProductDTO.getSalesPrice());
					
					// save updated transaction into DB
					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate( newTransactionDTO );
					
					return null;
				}
			});			 

			
		} catch (Exception e) { 
			// The exception is logged and swallowed after the rollback.
			RaLog.e("", e.getMessage(), e);
		}
	}

	@Override
	protected void createCustomerProduct() {
		// Builds the base object inside this method, so the transaction needs only this one call
		// before the sales price is set and the row inserted.
		createCustomerProductObjectWithMinData();
		
		// change customerProductDTO data
		customerProductDTO.setSalesPrice(  getCorrectPrice(currentContractProd.getSalesPrice(), Utils.getDouble( editSale.getText().toString() ) ) );
		
		// insert customerProductDTO in DB
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}
	
	public int getBillingQty()
	{
		// Same isNumber guard as the total calculation, so invalid text yields 0.
		return  Utils.isNumber( editBillingQty.getText().toString() ) ? Integer.parseInt(editBillingQty.getText().toString()) : 0 ;
	}
		
	@Override
	protected  boolean areAllFieldsFilled() {
		// An empty or "0" quantity blocks confirmation only while the field is enabled; on the SAL
		// screen a zero quantity passes this check.
		if ( editBillingQty.isEnabled() && 
			 (("0").equals(editBillingQty.getText().toString()) || ("").equals(editBillingQty.getText().toString()) ) ) {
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
	public boolean areThereLastMinuteRestrictionsToApply() {
		// Only the sale field can impose last-minute decrease restrictions here.
		if (editSale.areLastMinuteDecreaseRestrictionsApplied()){
			return true;
		}
		
		return false;
	}
}

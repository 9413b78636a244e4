/*
 * Lists the garments scanned for soil pickup for the current customer. When any exist, it follows
 * them with a titled section of garments scanned that belong to other customers. The data is
 * reloaded on every resume, so scans made on other screens appear on return. If the current
 * customer cannot be found, the list is not rebuilt.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class ViewScannedProductsActivity extends AppCompatActivity {
		
	private static final String TAG = ViewScannedProductsActivity.class.getName();
	private List<WearerInventoryDTO> listScannedProducts;
		
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Setup errors are logged instead of propagated, so the activity still starts.
        try {
    	
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_view_scanned_products);        
	        
	        Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
		 
        } catch (Exception e){
        	RaLog.e(TAG, e.getMessage(), e);
        }      
    }
	

	@Override
	protected void onResume() {
		super.onResume();
		refreshData();
	}
	
	
	/**
	 * Refresh activity data
	 */
	private void refreshData() {
		CustomerDTO currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager()
				.queryForId(RouteAssistantApp.getCurrentCustomerID());

		if (null != currentCustomer) {

			//init header with current customer info
			TextView headerEditText = (TextView) this.findViewById(R.id.txtCustomerNameHeader);
			headerEditText.setText(currentCustomer.getCustomerName());
			
			// This list must be assigned before addGarmentsScannedFromOtherCustomers runs, because
			// that method appends to it.
			listScannedProducts = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                    .getListOfScannedGarmentsForSoil();
			
			addGarmentsScannedFromOtherCustomers();
			
	        final ListView listViewScannedProducts = this.findViewById(R.id.listScannedProducts);
	        final ScannedProductsAdapter scannedProductsAdapter = new ScannedProductsAdapter(this,listScannedProducts);
	        listViewScannedProducts.setAdapter(scannedProductsAdapter);
	        
		}
    }
		
	private void addGarmentsScannedFromOtherCustomers() {
		List<WearerInventoryDTO> listOfScannedGarmentsForSoilForOtherCustomers = 
								DatabaseHelper.getInstance().getWearerInventoryDBMgr().getListOfScannedGarmentsForSoilForOtherCustomers();
		
		if (listOfScannedGarmentsForSoilForOtherCustomers.isEmpty())
			return;
		
		WearerInventoryDTO wearerInventoryDTO;		
		// A heading row rather than a garment: it has ID -1, customer number -999, and the section
		// title stored as its customer name.
		wearerInventoryDTO = new WearerInventoryDTO(-1L);
		wearerInventoryDTO.setCustomerDTO(new CustomerDTO());
		wearerInventoryDTO.getCustomerDTO().setCustomerNumber(-999L);
		wearerInventoryDTO.getCustomerDTO().setCustomerName(this.getString(R.string.listItemTitleGarmentsFromOtherCustomer));
		// Reached only when other customers' scans exist, so the heading is never shown over an
		// empty section.
		listScannedProducts.add(wearerInventoryDTO);
		listScannedProducts.addAll(listOfScannedGarmentsForSoilForOtherCustomers);		
	}
}

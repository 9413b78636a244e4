/*
 * Lists the unique item services and lets the user pick one by tapping a row or by scanning its
 * barcode. A tap always stores the chosen id on RouteAssistantApp and goes to the next screen. A
 * scan looks the barcode up for the current customer: a miss shows a status and clears the field,
 * and a hit goes on by the service status code, either straight to the next screen or after
 * recording a scan transaction.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RecyclerItemClickListener;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DividerItemDecoration;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.List;

public class ServiceSelectActionsActivity extends ScanServiceActivity {
	private ItemServiceAdapter recyclerViewAdapter;

	@Override
	protected void initViewAndData() {
		// The base class runs first, so the ID label exists before its text is replaced.
		super.initViewAndData();
		((TextView)findViewById(R.id.lblIDCode)).setText(getResources().
				getString(R.string.ServiceIDCode));
	}

	@Override
	protected void refreshData() {
		List<UISItemDTO> uuidList = DatabaseHelper.getInstance().getUISItemDBManager().
				retrieveListOfUniqueItemService();
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(
				this,1));
		// A new adapter is built from the fresh query on each refresh; the click listener reads
		// rows through this field.
		recyclerViewAdapter=new ItemServiceAdapter(uuidList);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewAdapter.notifyDataSetChanged();
		// Keeps focus on the scan field so that the next barcode goes there.
		etScannedId.requestFocus();
	}

	@Override
	protected void scanService(String barcode) {
		UISItemDTO uisItem=DatabaseHelper.getInstance().getUISItemDBManager().
				getUISForCurrentCustomer(barcode);
		if(uisItem==null){
			// An unknown barcode sets status 2, then clears and refocuses the field for a new
			// scan.
			changeStatus(2);
			etScannedId.setText(null);
			etScannedId.requestFocus();
		}else if("23".equals(uisItem.getServiceStatusCode())){
			currentScannedItemService=uisItem;
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			changeStatus(6);
			goToNextScreen(currentScannedItemService);
		}else{
			currentScannedItemService=uisItem;
			createServiceScanNoScanTransaction(false,0);
			goToNextScreen(currentScannedItemService);
		}
	}

	@Override
	protected void initListeners() {
		super.initListeners();

		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this,
				recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// Looks the row up in the adapter built by the latest refreshData.
				UISItemDTO currentService=recyclerViewAdapter.getItem(position);
				RouteAssistantApp.setCurrentUISItemId(currentService.getId());
				goToNextScreen(currentService);
			}
			@Override
			public void onItemLongPress(View view, int position) {}
		}));
	}
}

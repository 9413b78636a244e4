/*
 * Shows the contents of the current unique item service with their quantities to deliver,
 * read-only at first. The modify menu action sets the edit flag and rebuilds the adapter, which
 * enables the spinners; changes are written into each content's delivery data in memory. Save sets
 * the service status code to "7" and writes one type 856 transaction per content, each together
 * with the service in its own database transaction, then closes the screen. A scan is accepted
 * only when the barcode matches the service already shown.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;

import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class WithADeliveryServiceActivity extends ScanServiceActivity {
	private List<UISContentDTO> contentList;
	/**
	 * Passed to the adapter's int constructor: 1 turns on editing and any other value leaves it
	 * off.
	 */
	private int enableEditDelivery=0;

	@Override
	protected void refreshData() {
		// A new adapter is built from the same contentList, so quantities already edited in memory
		// stay shown.
		ServiceContentAdapter recyclerViewAdapter=new ServiceContentAdapter(this,contentList,true,enableEditDelivery);
		recyclerView.setAdapter(recyclerViewAdapter);
		recyclerViewAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViewAndData() {
		super.initViewAndData();
		LinearLayout serviceContainer=findViewById(R.id.layoutServiceContentDetails);
		LinearLayout l=findViewById(R.id.layoutHeaderListItemDetails);
		TextView locationName = findViewById(R.id.txtLocationName);
		TextView locationStatus = findViewById(R.id.txtLocationStatus);
		View dividerView=findViewById(R.id.divider2);
		l.setVisibility(View.VISIBLE);
		serviceContainer.setVisibility(View.VISIBLE);
		dividerView.setVisibility(View.VISIBLE);
		msgScanningStatus.setVisibility(View.GONE);
		((TextView)findViewById(R.id.headerListOrderColumn)).setText(R.string.tableHeaderDelivery);
		// Relies on the service id already stored on RouteAssistantApp.
		currentScannedItemService= DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
		locationName.setText(currentScannedItemService.getLocation());
		StatusDTO status = DatabaseHelper.getInstance().getStatusDBManager().
				findStatusByCodeAndType(currentScannedItemService.getStatusCode(), "US");
		if(status != null) locationStatus.setText(status.getStatusDescription());
		// refreshData builds its adapter from this list, so the list has to be loaded before that.
		contentList=DatabaseHelper.getInstance().getUISContentDBManager().retrieveListOfUniqueItemContents(true);
	}

	@Override
	protected void scanService(String barcode) {
		UISItemDTO uisItem=DatabaseHelper.getInstance().getUISItemDBManager().
				getUISForCurrentCustomer(barcode);
		// A barcode that is unknown or names another service only shows a toast.
		if(uisItem!=null && uisItem.getId()==currentScannedItemService.getId()){
			currentScannedItemService=uisItem;
			RouteAssistantApp.setCurrentUISItemId(currentScannedItemService.getId());
			createServiceScanNoScanTransaction(false,0);
		}else{
			CustomToast.showLong(this,R.string.msgScanCurrentItemInDelivery);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_uis_itemdetails_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem setRealItems=menu.findItem(R.id.action_service_save);
		setRealItems.setVisible(true);
		MenuItem modifyItem=menu.findItem(R.id.action_modify);
		modifyItem.setVisible(true);
		// While editing, show the modify action as disabled
		if(enableEditDelivery==1) {
			modifyItem.setEnabled(false);
			Drawable modifyIcon=modifyItem.getIcon();
			// mutate keeps the alpha change (70 of 255) off other users of the same drawable.
			modifyIcon.mutate().setAlpha(70);
			modifyItem.setIcon(modifyIcon);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_service_save) {
			createDeliveryContentServiceTransactions();
		}else{
			enableEditDelivery=1;
			refreshData();
			// Rebuilds the menu so that onPrepareOptionsMenu shows modify as disabled.
			invalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	private void createDeliveryContentServiceTransactions() {
		// Set once before the loop; the same service is saved again with each content's
		// transaction.
		currentScannedItemService.setStatusCode("7");
		enableEditDelivery=0;
		for (UISContentDTO uuidContent :contentList) {
			TransactionDTO delivTrans = new TransactionDTO();
			delivTrans.setRouteID(currentRoute.getOriginalRouteID());
			delivTrans.setRouteDto(currentRoute);
			delivTrans.setStopID(currentStop.getOriginalID());
			delivTrans.setStopDto(currentStop);
			delivTrans.setCustomerID(currentStop.getCustomerID());
			delivTrans.setType(856);
			delivTrans.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
			delivTrans.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
			delivTrans.setStatus(0);
			delivTrans.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
			delivTrans.setString1(currentScannedItemService.getIdCode());
			// Long1 to long5 hold the product id, size id, fin method id, quantity to deliver and
			// note number; long4 parses the string the adapter edited.
			delivTrans.setLong1(uuidContent.getContentProductId());
			delivTrans.setLong2(uuidContent.getDeliveryPickUpDTO().getSize().getId());
			delivTrans.setLong3(uuidContent.getDeliveryPickUpDTO().getFinMethod().getID());
			delivTrans.setLong4(Long.valueOf(uuidContent.getDeliveryPickUpDTO().getToDeliverQty()));
			delivTrans.setLong5(uuidContent.getNoteNumber());
			// Each content is saved in its own database transaction; a failure is logged and the
			// loop goes on, so contents saved earlier stay committed.
			try {
				TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),()-> {
					DatabaseHelper.getInstance().getUISItemDBManager().createOrUpdate(currentScannedItemService);
					DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(delivTrans);
					return null;
				});
			} catch (Exception e) {
				RaLog.e(TAG,e);
			}
		}
		// Closes the screen even when some saves failed.
		finish();
	}

	public static final String TAG = WithADeliveryServiceActivity.class.getName();
}

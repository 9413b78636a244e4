/*
 * Shows scanned garment inventories as list rows and picks one of four row forms for each item. An
 * item of the current customer shows either a wearer header (id -1) or the garment with its size,
 * description, optional product code and scanned count. An item of another customer shows either
 * an orange customer header, when it carries a customer, or the same garment data in a separate
 * layout. The list is fixed at construction, and getView reuses recycled rows through a ViewHolder
 * stored as the view tag, resetting visibility and background before each bind.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ScannedProductsAdapter extends BaseAdapter implements Filterable{

	//Hold a reference to the LayoutInflater
	LayoutInflater inflater;

	//Temporary holds a WearerInventoryDTO list
	private final List<WearerInventoryDTO> temporaryList;
	ViewHolder holder;
	
	/**
	 * Read once at construction; the value 1 shows product codes in both garment layouts.
	 */
	private final int raShowGarmentInfo; 
	
	private static final int COLOR_TRANSPARENT = 0x00FFFFFF;

	public ScannedProductsAdapter( Activity sc, List<WearerInventoryDTO> list){
		this.temporaryList = list;
		inflater=( LayoutInflater ) sc.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		this.raShowGarmentInfo = RouteAssistantApp.getIntegerConfigurationValue("RASHOWGARMENTINFO");		
	}

	@Override
	public int getCount() {
		if(temporaryList!=null)
			return temporaryList.size();
		else
			return 0;
	}

	@Override
	public WearerInventoryDTO getItem( int position ) {
		// Positions at or past the end give null instead of throwing.
		if (temporaryList.size() > position)
			return temporaryList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		WearerInventoryDTO wearerInventoryDTO = getItem(position);

		// A missing row maps to id 0.
		if(wearerInventoryDTO != null)
			return wearerInventoryDTO.getId();
		else
			return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Views are looked up once per inflated row and cached in the tag; recycled rows take the
		// cached holder.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.list_scanned_products, null);
			holder = new ViewHolder();

			holder.txtWearerNoAndName = (TextView) convertView.findViewById(R.id.txtWearerNoAndName);
			holder.txtProductDesc = (TextView) convertView.findViewById(R.id.txtProductDesc);
			holder.txtProductCode = (TextView) convertView.findViewById(R.id.txtProductCode);
			holder.txtProductSize = (TextView) convertView.findViewById(R.id.txtProductSize);
			holder.txtSoilCountValue = (TextView) convertView.findViewById(R.id.txtSoilCountValue);
			holder.layoutWearerInventory = (LinearLayout)convertView.findViewById(R.id.layoutWearerInventory);
			holder.layoutOtherCustomerProducts = (LinearLayout)convertView.findViewById(R.id.layoutOtherCustomerProducts);
			holder.txtOtherCustomerProductDesc = (TextView)convertView.findViewById(R.id.txtOtherCustomerProductDesc);
			holder.txtOtherCustomerProductCode = (TextView)convertView.findViewById(R.id.txtOtherCustomerProductCode);
			holder.txtOtherCustomerSoilCountValue = (TextView)convertView.findViewById(R.id.txtOtherCustomerSoilCountValue);
			holder.txtCustomerNumberAndName = (TextView)convertView.findViewById(R.id.txtCustomerNumberAndName);
			holder.txtOtherCustomerProductSize = (TextView)convertView.findViewById(R.id.txtOtherCustomerProductSize);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}

		WearerInventoryDTO inventoryDTO = temporaryList.get(position);

		if(inventoryDTO == null)
			return convertView;

		// Every bind starts from the current-customer garment layout with a transparent
		// background, and the branches then hide what they don't use, so nothing from a recycled
		// row's earlier form stays visible.
		holder.txtWearerNoAndName.setVisibility(View.VISIBLE);
		holder.txtCustomerNumberAndName.setVisibility(View.GONE);
		holder.layoutOtherCustomerProducts.setVisibility(View.GONE);
		holder.layoutWearerInventory.setVisibility(View.VISIBLE);
		//Set background transparent for garments from current customer. 
		convertView.setBackgroundColor(COLOR_TRANSPARENT);
		//If the inventory is from current customer, then layout wearerInventory will be used. 
		if (inventoryDTO.getCustomerID() == RouteAssistantApp.getCurrentCustomerID()) {
			// Id -1 marks a wearer header row: only the wearer number and name are shown, and the
			// garment layout is hidden.
			if (inventoryDTO.getId() == -1) {
				WearerDTO wearerDTO = inventoryDTO.getWearerDTO();
				holder.txtWearerNoAndName.setText(wearerDTO.getWearerNumber() + " "	+ wearerDTO.getFullName());
				holder.layoutWearerInventory.setVisibility(View.GONE);
			} else {
				holder.txtWearerNoAndName.setVisibility(View.GONE);
				holder.txtProductSize.setText(inventoryDTO.getSizeDTO().getSizeDescription());
				holder.txtProductDesc.setText(inventoryDTO.getProductDTO()
						.getProductDescription());
				// The product code is shown only when the setting is 1; otherwise it is hidden
				// again, because the view may be recycled.
				if(raShowGarmentInfo == 1){
					holder.txtProductCode.setVisibility(View.VISIBLE);
					holder.txtProductCode.setText(inventoryDTO.getProductDTO().getProductCode());					
				} else{
					holder.txtProductCode.setVisibility(View.GONE);
				}	
				// The count is converted to text because setText with an int would be read as a
				// resource id.
				holder.txtSoilCountValue.setText(String.valueOf(inventoryDTO.getNoOfScannedProducts()));
			}
		} else {
			//Inventories from other customers: the customer header gets an orange background,
			//otherwise layoutOtherCustomerProducts is used for displaying data.
			holder.layoutWearerInventory.setVisibility(View.GONE);
			holder.txtWearerNoAndName.setVisibility(View.GONE);
			
			// A customer DTO on the item marks a header for another customer's group, shown as an
			// orange background with the customer text and with the garment layout hidden.
			if (inventoryDTO.getCustomerDTO() != null) {
				holder.txtCustomerNumberAndName.setVisibility(View.VISIBLE);
				holder.layoutOtherCustomerProducts.setVisibility(View.GONE);
				convertView.setBackgroundColor(Utils.getColor(R.color.textColorOrange));
				// Customer number -999 shows only the name; any other number is printed before the
				// name.
				if (inventoryDTO.getCustomerDTO().getCustomerNumber() != -999)	
					holder.txtCustomerNumberAndName.setText(inventoryDTO.getCustomerDTO()
						.getCustomerNumber() + " " + inventoryDTO.getCustomerDTO().getCustomerName());
				else
					holder.txtCustomerNumberAndName.setText(inventoryDTO.getCustomerDTO().getCustomerName());
			} else {
				// Without a customer DTO, the item is another customer's garment, shown in
				// layoutOtherCustomerProducts with the same fields as a current-customer garment.
				holder.txtCustomerNumberAndName.setVisibility(View.GONE);
				holder.layoutOtherCustomerProducts.setVisibility(View.VISIBLE);
				holder.txtOtherCustomerProductSize
						.setText(inventoryDTO.getSizeDTO().getSizeDescription());
				holder.txtOtherCustomerProductDesc.setText(inventoryDTO
						.getProductDTO().getProductDescription());
				if(raShowGarmentInfo == 1){
					holder.txtOtherCustomerProductCode.setVisibility(View.VISIBLE);
					holder.txtOtherCustomerProductCode.setText(inventoryDTO.getProductDTO().getProductCode());					
				} else{
					holder.txtOtherCustomerProductCode.setVisibility(View.GONE);
				}	
				holder.txtOtherCustomerSoilCountValue.setText(String.valueOf(inventoryDTO.getNoOfScannedProducts()));
			}
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

	static class ViewHolder{
		TextView	txtWearerNoAndName;
		TextView	txtProductDesc;
		TextView    txtProductCode;
		TextView	txtSoilCountValue;
		TextView    txtProductSize;
		LinearLayout layoutWearerInventory;
		LinearLayout layoutOtherCustomerProducts;
		TextView	txtOtherCustomerProductDesc;
		TextView    txtOtherCustomerProductCode;
		TextView	txtOtherCustomerSoilCountValue;
		TextView	txtCustomerNumberAndName;
		TextView    txtOtherCustomerProductSize;
	}
}

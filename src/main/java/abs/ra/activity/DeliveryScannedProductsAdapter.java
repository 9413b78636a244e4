/*
 * Binds scanned inventory entries to list rows, choosing for each entry which parts of a shared
 * row layout are visible. Entries of the current stop show either a wearer header, marked by id
 * -1, or a product line with size, optional code and scanned count. Entries of other stops get an
 * orange background and show a customer line, a wearer header in white, or the product in a
 * separate other-customer block. The RASHOWGARMENTINFO configuration value, read once in the
 * constructor, decides whether product codes appear. Each bind first resets visibility, text color
 * and background, because recycled rows keep the settings of the entry they showed before.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.Utils;

import android.annotation.SuppressLint;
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

public class DeliveryScannedProductsAdapter extends BaseAdapter implements Filterable {

	/**
	 * Alpha is 0, so the row background is fully transparent; used to clear the orange highlight
	 * on recycled rows.
	 */
	private final static int				COLOR_TRANSPARENT	= 0x00FFFFFF;

	private final List<WearerInventoryDTO>	temporaryList;

	LayoutInflater							inflater;

	/**
	 * Read once at construction, so a later change to the setting only takes effect in a new
	 * adapter.
	 */
	private final int						raShowGarmentInfo;

	static class ViewHolder {
		TextView		txtWearerNoAndName;
		LinearLayout	layoutWearerInventory;
		TextView		txtProductDesc;
		TextView		txtProductSize;
		TextView		txtProductCode;
		TextView		txtDeliveryValue;
		LinearLayout	layoutOtherCustomerProducts;
		TextView		txtOtherCustomerProductDesc;
		TextView		txtOtherCustomerProductCode;
		TextView		txtOtherCustomerDeliveryValue;
		TextView		txtCustomerNumberAndName;
		TextView		txtOtherCustomerProductSize;
	}

	/**
	 * Shared across calls and only meaningful for the row being bound in the current getView call.
	 */
	ViewHolder	holder;

	public DeliveryScannedProductsAdapter(Activity activity,
												List<WearerInventoryDTO> wearerInventoryList) {
		this.temporaryList = wearerInventoryList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		raShowGarmentInfo = RouteAssistantApp.getIntegerConfigurationValue("RASHOWGARMENTINFO");
	}

	@Override
	public int getCount() {
		return temporaryList != null ? temporaryList.size() : 0;
	}

	@Override
	public WearerInventoryDTO getItem(int position) {
		return temporaryList.size() > position ? temporaryList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		final WearerInventoryDTO item = getItem(position);
		// Falls back to 0 when the position is past the end and getItem returns null.
		return item != null ? item.getId() : 0;
	}

	/**
	 * The row is inflated without a parent, and the annotation silences the lint warning about
	 * that null root.
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_delivery_scanned_products, null);

			holder = new ViewHolder();
			holder.txtWearerNoAndName = (TextView) convertView.findViewById(R.id.txtWearerNoAndName);
			holder.txtProductDesc = (TextView) convertView.findViewById(R.id.txtProductDesc);
			holder.txtProductCode = (TextView) convertView.findViewById(R.id.txtProductCode);
			holder.txtProductSize = (TextView) convertView.findViewById(R.id.txtProductSize);
			holder.txtDeliveryValue = (TextView) convertView.findViewById(R.id.txtDeliveryValue);
			holder.layoutWearerInventory = (LinearLayout) convertView.findViewById(R.id.layoutWearerInventory);
			holder.layoutOtherCustomerProducts = (LinearLayout) convertView.findViewById(R.id.layoutOtherCustomerProducts);
			holder.txtOtherCustomerProductDesc = (TextView) convertView.findViewById(R.id.txtOtherCustomerProductDesc);
			holder.txtOtherCustomerProductCode = (TextView) convertView.findViewById(R.id.txtOtherCustomerProductCode);
			holder.txtOtherCustomerDeliveryValue = (TextView) convertView.findViewById(R.id.txtOtherCustomerDeliveryValue);
			holder.txtCustomerNumberAndName = (TextView) convertView.findViewById(R.id.txtCustomerNumberAndName);
			holder.txtOtherCustomerProductSize = (TextView) convertView.findViewById(R.id.txtOtherCustomerProductSize);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final WearerInventoryDTO wearerInventory = temporaryList.get(position);

		// A null entry returns the row as it is, so it keeps whatever a previous entry set.
		if (wearerInventory == null) {
			return convertView;
		}

		// Resets every view the branches below may hide, show or recolor, so nothing carries over
		// from the previous entry of a recycled row.
		holder.txtWearerNoAndName.setVisibility(View.VISIBLE);
		holder.txtWearerNoAndName.setTextColor(Utils.getColor(R.color.listTextLine1Color));

		holder.txtCustomerNumberAndName.setVisibility(View.GONE);
		holder.layoutOtherCustomerProducts.setVisibility(View.GONE);
		holder.layoutWearerInventory.setVisibility(View.VISIBLE);
		convertView.setBackgroundColor(COLOR_TRANSPARENT);

		// Entries of the current stop use the first block of the layout; all other stops use the
		// customer and other-customer views.
		if (wearerInventory.getStopDtoID() == RouteAssistantApp.getCurrentStopID()) {
			// Id -1 marks a wearer header: only wearer number and full name show, e.g. "17 Anna
			// Smith", and the product block is hidden.
			if (wearerInventory.getId() == -1) {
				final WearerDTO wearer = wearerInventory.getWearerDTO();
				holder.txtWearerNoAndName.setText(wearer.getWearerNumber() + " " + wearer.getFullName());
				holder.layoutWearerInventory.setVisibility(View.GONE);
			} else {
				holder.txtWearerNoAndName.setVisibility(View.GONE);
				holder.txtProductDesc.setText(wearerInventory.getProductDTO().getProductDescription());
				holder.txtProductSize.setText(wearerInventory.getSizeDTO().getSizeDescription());
				// Only the value 1 shows the product code; any other value hides it.
				if (raShowGarmentInfo == 1) {
					holder.txtProductCode.setVisibility(View.VISIBLE);
					holder.txtProductCode.setText(wearerInventory.getProductDTO().getProductCode());
				} else {
					holder.txtProductCode.setVisibility(View.GONE);
				}
				// Shows the count of scanned products for this entry.
				holder.txtDeliveryValue.setText(String.valueOf(wearerInventory.getNoOfScannedProducts()));
			}

		} else {

			holder.txtWearerNoAndName.setVisibility(View.GONE);
			holder.layoutWearerInventory.setVisibility(View.GONE);
			// This branch runs only when the first stop comparison failed, so the ternary picks
			// the orange color resource.
			convertView.setBackgroundColor(Utils.getColor(wearerInventory.getStopDtoID() != RouteAssistantApp.getCurrentStopID() ? R.color.textColorOrange
																																: COLOR_TRANSPARENT));

			// A customer on the entry takes priority, so wearer and product details are not shown
			// for it.
			if (wearerInventory.getCustomerDTO() != null) {
				holder.txtCustomerNumberAndName.setVisibility(View.VISIBLE);
				holder.layoutOtherCustomerProducts.setVisibility(View.GONE);
				// Customer number -999 is shown as the name alone; any other number is prefixed,
				// e.g. 1205 and "Hotel" give "1205 Hotel".
				if (wearerInventory.getCustomerDTO().getCustomerNumber() != -999) {
					holder.txtCustomerNumberAndName.setText(wearerInventory.getCustomerDTO().getCustomerNumber() + " " + wearerInventory.getCustomerDTO().getCustomerName());
				} else {
					holder.txtCustomerNumberAndName.setText(wearerInventory.getCustomerDTO().getCustomerName());
				}
			} else if (wearerInventory.getId() == -1) {
				final WearerDTO wearer = wearerInventory.getWearerDTO();
				holder.txtWearerNoAndName.setText(wearer.getWearerNumber() + " " + wearer.getFullName());
				holder.txtWearerNoAndName.setVisibility(View.VISIBLE);
				// White text on the orange background; the next bind resets it to
				// listTextLine1Color.
				holder.txtWearerNoAndName.setTextColor(Utils.getColor(R.color.textColorWhite));
			} else {
				// Product entries of other stops use the separate other-customer block, with the
				// same code visibility rule as the current stop.
				holder.txtCustomerNumberAndName.setVisibility(View.GONE);
				holder.layoutOtherCustomerProducts.setVisibility(View.VISIBLE);
				holder.txtOtherCustomerProductDesc.setText(wearerInventory.getProductDTO().getProductDescription());
				holder.txtOtherCustomerProductSize.setText(wearerInventory.getSizeDTO().getSizeDescription());
				if (raShowGarmentInfo == 1) {
					holder.txtOtherCustomerProductCode.setVisibility(View.VISIBLE);
					holder.txtOtherCustomerProductCode.setText(wearerInventory.getProductDTO().getProductCode());
				} else {
					holder.txtOtherCustomerProductCode.setVisibility(View.GONE);
				}

				holder.txtOtherCustomerDeliveryValue.setText(String.valueOf(wearerInventory.getNoOfScannedProducts()));
			}
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		return null;
	}

}

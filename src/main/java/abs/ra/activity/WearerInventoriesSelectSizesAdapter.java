/*
 * Shows wearer inventory entries on the select sizes page using list_wearer_inventory_selectsizes
 * rows. Count, item and id lookups read the constructor's list by reference, the same way as the
 * other inventory adapter. getView fills in the product description, changes per week and max
 * inventory, then turns the size cell into a button. That button shows the chosen size on green,
 * or the btnSelectSize prompt on blue when no size is set.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter for the select sizes page, for Wearer Inventory products.
 *
 */
public class WearerInventoriesSelectSizesAdapter extends BaseAdapter {

	/**
	 * Used to read the btnSelectSize string when no size is chosen.
	 */
	Context context;
	LayoutInflater inflater;
	List<WearerInventoryDTO> wearerInventoriesList = null;
	private final List<WearerInventoryDTO> temporaryList;

	public WearerInventoriesSelectSizesAdapter(Context con, Activity act,
			List<WearerInventoryDTO> wearerInventoryDTOs) {
		this.context=con;
		wearerInventoriesList = wearerInventoryDTOs;
		temporaryList = wearerInventoriesList;
		inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		// A null list counts as empty.
		if (temporaryList != null)
			return temporaryList.size();
		return 0;
	}

	@Override
	public WearerInventoryDTO getItem(int position) {
		// A position at or past the end gives null.
		if (temporaryList.size() > position)
			return temporaryList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		WearerInventoryDTO dto = getItem(position);
		// Gives 0 when no item exists at the position.
		return dto != null ? dto.getId() : 0;

	}

	static class ViewHolder {
		TextView wearerInv;
		TextView valInvChanges;
		TextView valInvMax;
		TextView txtSelectSize;
	}

	/**
	 * Shared by all getView calls and reassigned on each one, so it only ever holds the holder of
	 * the row bound last.
	 */
	ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_wearer_inventory_selectsizes,
					null);
			holder = new ViewHolder();
			holder.wearerInv = (TextView) vi
					.findViewById(R.id.txtSelectSizesWearerInv);
			holder.valInvChanges = (TextView) vi
					.findViewById(R.id.valSelectSizesInvChanges);
			holder.valInvMax = (TextView) vi
					.findViewById(R.id.valSelectSizesInvMax);
			holder.txtSelectSize = (TextView) vi.findViewById(R.id.txtSelectSize);
			// Stores the holder so recycled views skip the findViewById lookups.
			vi.setTag(holder);

		} else {
			holder = (ViewHolder) vi.getTag();
		}

		WearerInventoryDTO data = temporaryList.get(position);

		if (data == null)
			return vi;

		ProductDTO oProduct = data.getProductDTO();
		
		// Needs the entry's product to be set, because its description is read directly.
		holder.wearerInv.setText(oProduct.getProductDescription());

		holder.valInvChanges.setText(String.valueOf(data.getChangesPerWeek()));
		holder.valInvMax.setText(String.valueOf(data.getMaxInv()));
		
		//Color the size button text if there's a size selected.
		if(data.getSizeDTO() != null)
		{
			// Both branches set the text and the background, so a recycled row never keeps the
			// previous row's size or colour.
			holder.txtSelectSize.setText(data.getSizeDTO().getSizeDescription());
			holder.txtSelectSize.setBackgroundColor(Utils.getColor(R.color.textColorGreen));
		}else
		{
			holder.txtSelectSize.setBackgroundColor(Utils.getColor(R.color.textColorBlue));
			holder.txtSelectSize.setText(context.getResources().getString(R.string.btnSelectSize));
		}

		return vi;

	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}

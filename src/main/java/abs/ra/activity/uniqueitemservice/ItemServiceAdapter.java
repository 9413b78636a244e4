/*
 * RecyclerView adapter that shows one row per unique item service record, with its location, its
 * status and its service status, and colours each status according to its code. Each bound row
 * first re-reads the item from the database by id. It then looks up both of its codes as type "US"
 * statuses, so the row reflects stored values rather than the element held in the list.
 * getItemCount reads newItemList, while getItem and onBindViewHolder read temporaryList. The
 * constructor points both fields at the same list.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ItemServiceAdapter extends RecyclerView.Adapter<ItemServiceAdapter.ServicesViewHolder> {

	/**
	 * Supplies the row count; null means an empty list.
	 */
	private List<UISItemDTO> newItemList;
	/**
	 * Supplies row lookup and binding; it starts out as the very same instance as newItemList.
	 */
	private List<UISItemDTO> temporaryList;

	public static class ServicesViewHolder extends RecyclerView.ViewHolder {

		TextView txtLocationName;
		TextView txtStatus;
		TextView txtServiceStatus;

		public ServicesViewHolder(View itemView) {
			super(itemView);
			txtLocationName = (TextView) itemView.findViewById(R.id.txtLocationName);
			txtStatus = (TextView) itemView.findViewById(R.id.txtStatus);
			txtServiceStatus = (TextView) itemView.findViewById(R.id.txtServiceStatus);
		}
	}

	/**
	 * Both fields hold the same reference, so the count and the lookups always agree until one of
	 * them is reassigned.
	 */
	public ItemServiceAdapter(List<UISItemDTO> list) {
		this.newItemList = list;
		this.temporaryList = this.newItemList;
	}

	@Override
	public int getItemCount() {
		return newItemList != null ? newItemList.size() : 0;
	}

	/**
	 * An index at or past the end yields null instead of throwing; getItemId relies on this.
	 */
	public UISItemDTO getItem(int i) {
		return temporaryList.size() > i ? temporaryList.get(i) : null;
	}

	@Override
	public ServicesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_uis_selectactions, parent, false);

		return new ServicesViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(ServicesViewHolder holder, int position) {

		UISItemDTO uisItem = temporaryList.get(position);

		// Replaces the list element with a fresh database copy looked up by id, so edits saved
		// elsewhere show without rebuilding the list.
		uisItem = DatabaseHelper.getInstance().getUISItemDBManager().queryForId(uisItem.getId());

		holder.txtLocationName.setText(uisItem.getLocation());

		StatusDTO items = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(uisItem.getStatusCode(), "US");

		// Text and colour are reset before the branches because holders are recycled; otherwise a
		// row with no matching status would keep the previous row's text and colour. With no
		// status found, the row stays blank and red.
		holder.txtStatus.setText(null);
		holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorRed));
		if (items != null) {
			String statusCode = items.getStatusCode();
			// Code "1" shows no description text, though its colour is still decided below.
			if (!"1".equals(statusCode)) {
				holder.txtStatus.setText(items.getStatusDescription());
			}
			if ("5".equals(statusCode) || "6".equals(statusCode) || "7".equals(statusCode) || "8".equals(statusCode) || "9".equals(statusCode)) {
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
			}
			// This check runs after the green one and overrides it. For example, code "6" with
			// plpcId -1 first turns green and then ends orange, while code "6" with any other
			// plpcId stays green.
			if (!"2".equals(items.getStatusCode()) && (uisItem.getPlpcId() == -1L)) {
				holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
			}
			// For code "2", a missing id code turns the text orange; otherwise it stays red.
			if ("2".equals(items.getStatusCode())) {
				if (uisItem.getIdCode() == null) {
					holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
				}
			}
		}

		StatusDTO items1 = DatabaseHelper.getInstance().getStatusDBManager().findStatusByCodeAndType(uisItem.getServiceStatusCode(), "US");

		// Only the text is cleared here; the colour is set solely inside the branch below.
		holder.txtServiceStatus.setText(null);
		if (items1 != null) {
			// Code "23" leaves the service status empty; every other found code shows its
			// description, orange by default.
			if (!"23".equals(items1.getStatusCode())) {
				holder.txtServiceStatus.setText(items1.getStatusDescription());
				holder.txtServiceStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
				// These comparisons use the item's own service status code rather than the
				// looked-up status object: "21" gives red, "22" gives green and any other code
				// stays orange.
				if ("21".equals(uisItem.getServiceStatusCode())) {
					holder.txtServiceStatus.setTextColor(Utils.getColor(R.color.textColorRed));
				}
				else if ("22".equals(uisItem.getServiceStatusCode())) {
					holder.txtServiceStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				}
			}
		}


	}

	@Override
	public long getItemId(int i) {
		// Falls back to 0 when the position has no item.
		UISItemDTO item = getItem(i);
		return item != null ? item.getId() : 0;
	}


}

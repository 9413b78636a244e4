/*
 * Feeds a list view with garment IDs, one row per item, showing the primary code plus any
 * secondary code and a return message whose visibility depends on the item's return flag and two
 * flags given at construction. Both list fields start as the same list passed in, and counts,
 * items and rows are all read from temporarylist.
 */
package abs.ra.activity.returntostock;

import abs.ra.R;
import abs.ra.dao.GarmentIDDTO;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NotReturnedItemsAdapter extends BaseAdapter
{
	List<GarmentIDDTO> notReturnedItemsList, temporarylist;
	boolean existsInventoryTransactionsForExchange;
	boolean existsInventoryTransactionsForDecrease;
	ViewHolder holder;
	LayoutInflater inflater;

	public NotReturnedItemsAdapter(Activity context, List<GarmentIDDTO> garmentIDList, boolean existsForExchange, boolean existsForDecrease)
	{
		notReturnedItemsList = garmentIDList;
		temporarylist = garmentIDList;
		existsInventoryTransactionsForExchange = existsForExchange;
		existsInventoryTransactionsForDecrease = existsForDecrease;
		inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount()
	{
		// A null list is treated as empty rather than failing.
		return temporarylist != null ? temporarylist.size() : 0;
	}

	@Override
	public GarmentIDDTO getItem(int i)
	{
		// Positions at or past the end give null instead of throwing.
		return (temporarylist.size() > i) ? temporarylist.get(i) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so callers cannot tell rows apart by id.
		return 0;
	}

	/**
	 * THIS IS OVERRIDDEN TO MAKE THE LIST ITEMS ENABLED
	 */
	@Override
	public boolean isEnabled(int position)
	{
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated only when no recycled view is offered; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.list_notreturned_items, null);
			holder = new ViewHolder();
			holder.txtGarmentID = (TextView) convertView.findViewById(R.id.txtGarmentID);
			holder.txtGarmentReturnMessage = (TextView) convertView.findViewById(R.id.txtGarmentReturnMessage);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		GarmentIDDTO garmentID = temporarylist.get(position);
		if (garmentID == null)
		{
			// A null entry returns the row without setting its text or message.
			return convertView;
		}

		// The secondary code is appended only when it is non-null and non-empty; codes A123 and B7
		// show as "A123 / B7".
		holder.txtGarmentID.setText(garmentID.getIdCode() + ((garmentID.getSecondaryidCode() != null && !"".equals(garmentID.getSecondaryidCode())) ? " / " + garmentID.getSecondaryidCode() : ""));
		// The message shows for every row when exchange transactions exist; otherwise only for
		// items flagged "Y" and only when no decrease transactions exist.
		if (("Y".equals(garmentID.getTobereturned()) && !existsInventoryTransactionsForDecrease) || (existsInventoryTransactionsForExchange))
		{
			holder.txtGarmentReturnMessage.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the message's space in the row so rows keep the same layout.
			holder.txtGarmentReturnMessage.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	static class ViewHolder
	{
		TextView txtGarmentID;
		TextView txtGarmentReturnMessage;
	}
}

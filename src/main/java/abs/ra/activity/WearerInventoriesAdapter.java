/*
 * Shows a list of wearer inventory entries as rows built from list_wearer_inventory. getCount,
 * getItem and getItemId all read the list given to the constructor. getView reuses recycled rows
 * through a ViewHolder kept in the view tag, then fills in the size and product text and colours
 * it by the inactive date and by whether modifications exist. It passes the status label to
 * adjustWearerInventoryStatus and shows the inventory counts, striking through the circulating
 * count when items are marked as returned. The list is kept by reference, so changes the caller
 * makes appear after notifyDataSetChanged.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class WearerInventoriesAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
    List<abs.ra.dao.WearerInventoryDTO> wearerInventoriesList = null;
    /**
     * Points at the same list as wearerInventoriesList, and every read in this class goes through
     * this field.
     */
    private final List<WearerInventoryDTO> temporaryList;
    /**
     * Used only to look up the status strings in adjustWearerInventoryStatus.
     */
    private final Context context;
	
    /**
     * The Activity is used only to get the inflater service, while con is kept for string lookups.
     */
    public WearerInventoriesAdapter(Context con, Activity act, List<abs.ra.dao.WearerInventoryDTO> wearerInventoryDTOs)
    {
    	wearerInventoriesList = wearerInventoryDTOs;
    	temporaryList = wearerInventoriesList;
        inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = con;
    }

    @Override
    public int getCount() {

        // A null list is shown as an empty list.
        if (temporaryList!=null)
        	return temporaryList.size();
        return 0;
    }

    @Override
    public WearerInventoryDTO getItem(int position)
    {
    	// A position at or past the end returns null instead of throwing.
    	if(temporaryList.size() > position)
    		return temporaryList.get(position);
    	else return null;
    }
    
    @Override
    public long getItemId(int position) 
    {
    	WearerInventoryDTO dto = getItem(position);
        // Gives 0 when there is no item at the position.
        return dto != null ? dto.getId() : 0;

    }
    
    /**
     * Holds the row's six TextViews so findViewById runs once per inflated row, not on every bind.
     */
    static class ViewHolder 
	{
		TextView wearerInvAndSize;
		TextView wearerInvStatus;
        TextView valInvChanges;
        TextView valInvMax;
        TextView valInvCirc;
        TextView valInvCirc2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_wearer_inventory, null);
			holder = new ViewHolder();
			holder.wearerInvAndSize = (TextView) vi.findViewById(R.id.txtWearerInvAndSize);
			holder.wearerInvStatus = (TextView) vi.findViewById(R.id.txtWearerInvStatus);
			holder.valInvChanges = (TextView) vi.findViewById(R.id.valInvChanges);
			holder.valInvMax = (TextView) vi.findViewById(R.id.valInvMax);
			holder.valInvCirc = (TextView) vi.findViewById(R.id.valInvCirculating);
			holder.valInvCirc2 = (TextView) vi.findViewById(R.id.valInvCirculating2);
			
			// The holder is stored in the tag so the else branch can get it back when the view is
			// recycled.
			vi.setTag(holder);
			
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		WearerInventoryDTO data = temporaryList.get(position);
		
		// A null entry returns the row without binding anything.
		if (data == null) return vi;

		try {
			DatabaseHelper.getInstance()
					.getWearerInventoryDBMgr().queryForId(data.getId());
		} catch (Exception e1) {
			RaLog.e("", "", e1);
		}
		
		SizeDTO sizeDTO = data.getSizeDTO(); 
		ProductDTO productDTO = data.getProductDTO(); 
        // Builds size, a space, then product, for example "M Shirt"; a missing size or product
        // gives an empty part, for example " Shirt".
        holder.wearerInvAndSize.setText(
        		(sizeDTO != null ? sizeDTO.getSizeDescription() : "") 
        		+ " "
        		+ (productDTO != null ? productDTO.getProductDescription() : "")
		);
        
        // The checks run in order, so an entry whose inactive date is at or before the current
        // local date is greyed even if it has modifications. Otherwise the text is blue when
        // modifications exist and the normal line colour when none do.
        if(data.getDateInactive() <= ABSDateUtils.getLocalDateLong())
		{
        	holder.wearerInvAndSize.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
		}else if(!DatabaseHelper.getInstance().getWearerInventoryModDBManager().existsModificationsForWearerInventory(data.getId()))
		{
			holder.wearerInvAndSize.setTextColor(Utils.getColor(R.color.listTextLine1Color));
		}else
		{
			holder.wearerInvAndSize.setTextColor(Utils.getColor(R.color.textColorBlue));
		}
        

		//Wearer Inventory Status
		adjustWearerInventoryStatus(holder, data);

        holder.valInvChanges.setText(String.valueOf(data.getChangesPerWeek()));
		holder.valInvMax.setText(String.valueOf(data.getMaxInv()));
		holder.valInvCirc.setText(String.valueOf(data.getCircInv()));
        
		// Cleared on every bind because rows are recycled; without this, a strike-through from an
		// earlier row would stay on this one.
		holder.valInvCirc.setPaintFlags(0); //No flags
		holder.valInvCirc2.setVisibility(View.GONE); //Default
		
        // Example: circulating 10 with 3 returned shows 10 struck through and 7 in the second
        // field.
        if (data.getNowReturned() != 0)
        {
        	holder.valInvCirc.setPaintFlags(holder.valInvCirc.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG); //Set strike thru text flag
        	holder.valInvCirc2.setVisibility(View.VISIBLE);
        	holder.valInvCirc2.setText(String.valueOf(data.getCircInv() - data.getNowReturned()));
        	
        }

        return vi;
        
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	/**
	 * Hides the label when there is no transaction. Otherwise the transaction type code picks the
	 * string and colour. For codes 304 and 305, a wearer inventory ID of 0 or less picks the green
	 * add text, and a positive ID picks the red quit text. Each branch sets both the text and the
	 * colour, so a recycled row keeps nothing from before.
	 */
	private void adjustWearerInventoryStatus(ViewHolder holder, WearerInventoryDTO data)
	{
		if(data.getTransaction() == null)
		{
			holder.wearerInvStatus.setVisibility(View.GONE);
		}else
		{
			holder.wearerInvStatus.setVisibility(View.VISIBLE);
			if(data.getTransaction().getType().intValue() == 302)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusAdded));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 304 && data.getWearerInventoryID() <= 0)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusStyleChgAdd));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 304 && data.getWearerInventoryID() > 0)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusStyleChgQuit));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorRed));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 305 && data.getWearerInventoryID() <= 0)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusSizeChgAdd));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 305 && data.getWearerInventoryID() > 0)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusSizeChgQuit));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorRed));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 306)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusDecrease));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 307)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusIncrease));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorBlue));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 312)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusReplace));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 303)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusQUIT));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorRed));
				
			}
			
			else if(data.getTransaction().getType().intValue() == 313)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWeareInvStatusLossReplaced));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				
			}
			
			
			else if(data.getTransaction().getType().intValue() == 314)
			{
				holder.wearerInvStatus.setText(this.context.getString(R.string.textWearerInvStatusModified));
				holder.wearerInvStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
				
			}else
			{
				// Any code not listed hides the label again after it was made visible above.
				holder.wearerInvStatus.setVisibility(View.GONE);
			}		
		}
	}
}

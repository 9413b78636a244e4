/*
 * Feeds a list view with one row per container type of a stop, showing its description, how many
 * are scheduled for delivery, how many were scanned and how many remain. The scanned and remaining
 * counts are queried from the database each time a row is drawn, keyed by the stop ID given to the
 * constructor, so they reflect the scans stored at that moment.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.List;

public class UnloadItemsAdapter extends BaseAdapter { 

	LayoutInflater inflater; 
	Context context;	
	List<ContainerTypeDTO> containerTypes;
	private static final String TAG = UnloadItemsAdapter.class.getName();
	/**
	 * Holds the row currently being bound; it is reassigned on every getView call, either from a
	 * fresh inflate or from the recycled view's tag.
	 */
	ViewHolder holder;
	long stopID;
	 public UnloadItemsAdapter() {
		 
	 }
	 public UnloadItemsAdapter(Context c, Activity activity, List<ContainerTypeDTO>  listcontainerTypes, long stopID ) {	
		 super();
		 context = c;
		 containerTypes = listcontainerTypes;
		 inflater = (LayoutInflater)activity.getSystemService(
		  Context.LAYOUT_INFLATER_SERVICE);
		 this.stopID = stopID;
	 }	 

	 @Override
	 public int getCount() {
		 return containerTypes.size();
	 }

	 @Override
	 public ContainerTypeDTO getItem(int position) {		 
		 // An out-of-range position gives null instead of an exception, and getItemId then yields
		 // 0.
		 return containerTypes.size() > position ? containerTypes.get(position) : null;
	 }

	 @Override
	 public long getItemId(int position) {
		 ContainerTypeDTO id = getItem(position);
		 return id != null ? id.getId() : 0;
	 }
	 
	 @Override
	 public boolean isEnabled(int position) {
		 return true;
	 }
	 @Override
	 public View getView(int position, View v, ViewGroup parent) {
	
	  if (v == null) {			  
		  v = inflater.inflate(R.layout.list_items_unload, null);
		  holder = new ViewHolder();
		  holder.txtItemUnloadList = (TextView) v.findViewById(R.id.txtItemUnloadList);
		  holder.txtItemToDeliverList = (TextView) v.findViewById(R.id.txtItemToDeliverList);
		  holder.txtItemScannedUnloadList = (TextView) v.findViewById(R.id.txtItemScannedUnloadList);		
		  holder.txtItemTodoList = (TextView)v.findViewById(R.id.txtItemTodoList);
	      // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
	      v.setTag(holder);	
	  } else {
		  holder = (ViewHolder)v.getTag();
	  }	
	  
	  ContainerTypeDTO containerTypeDTO = containerTypes.get(position); 
	  if (containerTypeDTO == null) { //added to avoid NullPointerException
		  return v;
	  }
	
	  int nrOfItemsForContainerType = 0;
	  int totalToDo = 0;
	  // For a scheduled type, remaining is scheduled minus scanned. With 10 to deliver and 3
	  // scanned, the row shows 7 in red; with 12 scanned, it shows -2 in blue. If the query fails,
	  // scanned stays 0 and remaining equals the scheduled count.
	  if (containerTypeDTO.getToDeliver()>0)
	  {
		  totalToDo = containerTypeDTO.getToDeliver();
		  try {
			  nrOfItemsForContainerType = DatabaseHelper.getInstance()
				 				.getContainerTypeDBManager().getNrOfItemsForContainerType(stopID,containerTypeDTO.getId());
			  totalToDo = containerTypeDTO.getToDeliver() - nrOfItemsForContainerType;
			  
		  } catch (SQLException e) {
				RaLog.e(TAG, e);
		  }
		  
	  }
	  else
	  {
		  //nothing scheduled -> count unscheduled items for container type 212
		  try {
			  // On this path remaining stays 0, so the to-do cell is always blue, and the scanned
			  // cell shows the stop's unscheduled count.
			  nrOfItemsForContainerType = DatabaseHelper.getInstance()
				 				.getContainerTypeDBManager().getNrOfItemsForContainerTypeUnscheduled(stopID,212L);
			  
		  } catch (SQLException e) {
				RaLog.e(TAG, e);
		  } 
	  }
	 
	  
	  holder.txtItemUnloadList.setText(containerTypeDTO.getDescription());
	  holder.txtItemToDeliverList.setText(String.valueOf(containerTypeDTO.getToDeliver()));
	  holder.txtItemScannedUnloadList.setText(String.valueOf(nrOfItemsForContainerType));
	  holder.txtItemTodoList.setText(String.valueOf(totalToDo));
	  
	  // Red marks outstanding items; zero or a negative value (more scanned than scheduled) shows
	  // blue.
	  if(totalToDo > 0) {
		  holder.txtItemTodoList.setTextColor(Utils.getColor(R.color.textColorRed));
	  } else {
		  holder.txtItemTodoList.setTextColor(Utils.getColor(R.color.textColorBlue));
	  }
			 
	  
	  return v;
	 }
	 
	 static class ViewHolder {
		 TextView txtItemUnloadList;
		 TextView txtItemToDeliverList;
		 TextView txtItemScannedUnloadList;
		 TextView txtItemTodoList;
	 }
}

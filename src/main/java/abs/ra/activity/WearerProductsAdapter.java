/*
 * Lists products in list_wearerproducts rows and supports text filtering. productsList keeps the
 * full list and temporaryList holds what is shown. Count, item and id all read temporaryList.
 * getView reloads each product from the database by id to show its description and code. The
 * Filter from getFilter builds a matching subset, swaps it into temporaryList and calls
 * notifyDataSetChanged so the list redraws.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ProductDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class WearerProductsAdapter extends BaseAdapter {

	LayoutInflater inflater;
	List<ProductDTO> productsList = null;
	/**
	 * Not final because the filter's publishResults replaces it with the filtered list.
	 */
	List<ProductDTO> temporaryList;
	
	public WearerProductsAdapter(Activity act, List<ProductDTO> products)
	{
		this.productsList = products;
		this.temporaryList = this.productsList;
        inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	  @Override
	  public int getCount() 
	  {
	  	// A null list counts as empty.
	  	if (temporaryList!=null)
	    	return temporaryList.size();
	    
	     return 0;
	  }
	  
	  @Override
	  public ProductDTO getItem(int position) 
	  {
	  	// A position at or past the end of the shown list gives null.
	  	if(temporaryList.size() > position)
	  		return temporaryList.get(position);
	  	else return null;
	  }
	  
	  @Override
	  public long getItemId(int position) 
	  {
	  	  ProductDTO dto = getItem(position);
	  	  return dto != null? dto.getId(): 0;
	  }
	
	  static class ViewHolder 
		{
			TextView txtWearerProductsProductDesc;
			TextView txtWearerProductsProductCode;
		}
	  
	  /**
	   * Reassigned on every getView call, so it holds only the row bound most recently.
	   */
	  ViewHolder holder;
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_wearerproducts, null);
			holder = new ViewHolder();
			holder.txtWearerProductsProductDesc = (TextView) vi.findViewById(R.id.txtWearerProductsProductDesc);
			holder.txtWearerProductsProductCode = (TextView) vi.findViewById(R.id.txtWearerProductsProductCode);
			vi.setTag(holder);
			
		} else {
			holder = (ViewHolder) vi.getTag();
		}
		
		ProductDTO data = temporaryList.get(position);
		
		if (data == null) return vi;				
		
		// Reads the product again from the database on every bind; the result must be non-null for
		// the two setText calls.
		ProductDTO wearerProductsDomObj = DatabaseHelper.getInstance().getProductDbMgr().queryForId(data.getId());
        holder.txtWearerProductsProductDesc.setText(wearerProductsDomObj.getProductDescription());
        holder.txtWearerProductsProductCode.setText(wearerProductsDomObj.getProductCode());
        		
	    return vi;
	    
	  }
	  
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		/**
		 * Returns a new Filter on each call. Android runs performFiltering on a worker thread and
		 * publishResults on the UI thread.
		 */
		public Filter getFilter() {
			
			 Filter filter = new Filter() {

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					
					// After this, positions refer to the filtered list until another filter pass
					// replaces it.
					temporaryList = (List<ProductDTO>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults results = new FilterResults();
					List<ProductDTO> filterList = new ArrayList<ProductDTO>();
					
					// A null or empty constraint shows the full list again, using the same list
					// object.
					if (constraint == null || constraint.length() == 0) 
					{
						results.values = productsList;
						results.count = productsList.size();
					} else 
					{
												
						for (int i = 0; i < productsList.size(); i++)
						{
 							
 							// Description and code are joined with no separator, so a match can
 							// span both. For example, "Shirt" and "A1" give "shirta1", which
 							// matches "rta".
 							String cls = productsList.get(i).getProductDescription() + productsList.get(i).getProductCode();
							if(cls.toLowerCase().contains(constraint.toString().toLowerCase()))
							{
								
								filterList.add(productsList.get(i));
								
							}
						}
						 
						results.values = filterList;
						results.count = filterList.size();
						
					}
					
					return results;
				}
				
				};

				return filter;
		}

}

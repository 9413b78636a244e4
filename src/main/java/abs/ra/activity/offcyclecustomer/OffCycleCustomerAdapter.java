package abs.ra.activity.offcyclecustomer;

import abs.ra.R;
import abs.ra.dao.CustomerDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OffCycleCustomerAdapter extends BaseAdapter implements Filterable {

    //List that contains all customers
    List<CustomerDTO> customersList;

    //Temporary List used that contains search results when a filter is applied
    List<CustomerDTO> temporaryList;

    //Layout Inflater
    LayoutInflater inflater;

    ViewHolder holder;

    //Single filter instance so a new request replaces any pending one
    Filter filter;

    /*************  OffCycleCustomerAdapter Constructor *****************/
    public OffCycleCustomerAdapter(Activity activity,  List<CustomerDTO> customersList) {
        this.customersList = customersList;
        temporaryList = customersList;

        inflater =  ( LayoutInflater )activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /******** Size of the currently shown list ************/
    public int getCount() {

        return temporaryList != null ?  temporaryList.size() : 0;

    }

    public CustomerDTO getItem(int position) {

        return temporaryList.size() > position ? temporaryList.get(position) : null;

    }

    public long getItemId(int position) {

        CustomerDTO customerDto = getItem(position);

        return customerDto != null ? customerDto.getId() : 0;
    }

    /****** Called for each row, creates each ListView row *****/
    public View getView(int position, View convertView, ViewGroup parent) {

		/* Create a new row view */
        if(convertView == null){

            convertView = inflater.inflate(R.layout.list_customers, null);

            // Find the child views.
            holder = new ViewHolder();
            holder.txtCustomerNameAndNr = (TextView) convertView.findViewById(R.id.txtCustomerNrAndName);
            holder.txtAddress = (TextView) convertView.findViewById(R.id.txtAddress);

            // Store the holder with the view.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final CustomerDTO customerDto = temporaryList.get(position);
        if (customerDto == null) return convertView;

        holder.txtCustomerNameAndNr.setText(customerDto.getCustomerName()+" ("+customerDto.getCustomerNumber()+")");
        holder.txtAddress.setText(customerDto.getCustomerAddress1()+", "+customerDto.getCustomerCity()+", "+customerDto.getCustomerZipCode());

        return convertView;
    }

    public Filter getFilter(){
        //Search button filter functionality
        if (filter != null) return filter;
        filter = new Filter(){

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
				/* Now we have to inform the adapter about the new list filtered */
                temporaryList = (List<CustomerDTO>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<CustomerDTO> FilteredCustomers = new ArrayList<>();

				/*constraint is the result from text you want to filter against. */

                if(constraint != null && constraint.length() != 0) {

                    for(int i = 0; i < customersList.size(); i++) {
                        CustomerDTO customerDto = customersList.get(i);
                        String allCustomerAttributes = customerDto.getCustomerNumber() +" "+customerDto.getCustomerName()+" "+customerDto.getCustomerAddress1()+" "
                                + customerDto.getCustomerCity()+" "+customerDto.getCustomerZipCode();

                       if (allCustomerAttributes.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            FilteredCustomers.add(customerDto);
                        }
                    }
                    results.values = FilteredCustomers;
                    results.count = FilteredCustomers.size();
                } else {
                    results.values = customersList;
                    results.count = customersList.size();
                }
                return results;
            }
        };
        return filter;
    }

    static class ViewHolder {
        TextView txtCustomerNameAndNr;
        TextView txtAddress;
    }
}

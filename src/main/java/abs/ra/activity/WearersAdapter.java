/*
 * Binds a customer's wearers to list rows and filters them by search text. The full list from the
 * activity is kept in wearersList. Rows come from temporaryList, which starts as the same list and
 * is replaced by CustomFilter when a search result is published. Each row shows the department
 * (optional), number and name, a status label from the wearer's pending transaction, locker,
 * function and admin number, greyed out when the wearer is inactive. Positions given to getItem
 * and getItemId refer to the filtered list, which is how the activity maps taps to wearer IDs.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the wearers of a customer
 */
public class WearersAdapter extends BaseAdapter implements Filterable{

    LayoutInflater inflater;
    //Store the data of the list
    List<WearerDTO> wearersList;
    //The result after filtering
    private List<WearerDTO> temporaryList;
    /**
     * Shared across calls; getView reassigns it to the row being bound before any use.
     */
    ViewHolder holder;
    Resources res;
    //Holds the holder for each row
    static class ViewHolder {
        TextView wearerDeptAndNrAndName;
        TextView wearerStatus;
        TextView lockerLabelAndValue;
        TextView wearerFunction;
        TextView adminLabelAndValue;
    }
    /**
     * Created on the first getFilter call and reused after that.
     */
    private CustomFilter filter;
    /**
     * When true, each row's first line starts with the department number.
     */
    private final boolean raShowDepartment ;
    /**
     * The context supplies string resources and the activity supplies the inflater. The list is
     * stored by reference in both fields, so both start as the same list.
     */
    public WearersAdapter(Context context, Activity activity, List<WearerDTO> wears, boolean showDepartement) {
        //Store the list of wearer
        this.wearersList = wears;
        this.raShowDepartment = showDepartement;
        //Also store them in the temporary list
        this.temporaryList = wears;
        //Set the inflater so we can load the list_wearers layout for each row
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return temporaryList != null ? temporaryList.size() : 0;
    }

    @Override
    public WearerDTO getItem(int position) {
        // Out-of-range positions return null instead of throwing, and getItemId turns that into ID
        // 0.
        return temporaryList.size() > position ? temporaryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        WearerDTO wearer = getItem(position);
        return wearer != null ? wearer.getId() : 0;
    }

    /**
     * Rows are recycled: a view is inflated only when convertView is null. Its ViewHolder travels
     * in the view tag, so the findViewById lookups happen once per row view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //Check if we already filled this row
        if (convertView == null) {

            //Create the row using the list_wearers layout file
            convertView = this.inflater.inflate(R.layout.list_wearers, null);

            //Populate the holder attributes
            holder = new ViewHolder();
            holder.wearerDeptAndNrAndName = (TextView) convertView.findViewById(R.id.txtWearerDeptAndNrAndName);
            holder.wearerStatus = (TextView) convertView.findViewById(R.id.txtWearerStatus);
            holder.lockerLabelAndValue = (TextView) convertView.findViewById(R.id.txtLockerLabelAndValue);
            holder.wearerFunction = (TextView) convertView.findViewById(R.id.txtWearerFunction);
            holder.adminLabelAndValue = (TextView) convertView.findViewById(R.id.txtAdminLabelAndValue);

            //Associate the holder with this row view
            convertView.setTag(holder);
        }
        //Check if this row already have an view associate to it.
        else {

            //get the holder for this row
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads temporaryList directly, so the position must be below getCount.
        WearerDTO wearer = temporaryList.get(position);

        if (wearer == null) {
            //Return the rows view
            return convertView;
        }
        // Example: department 12, wearer 345 and name X give "12 - 345 X"; without departments the
        // line is "345 X".
        if(raShowDepartment){
            StringBuilder name = new StringBuilder();
            name.append(wearer.getDepartmentNumber())
                    .append(" - ")
                    .append(wearer.getWearerNumber())
                    .append(" ")
                    .append(wearer.getFullName());
            holder.wearerDeptAndNrAndName.setText(name);
        }else{
            //Set wear number and last first name on the first row
            holder.wearerDeptAndNrAndName.setText(wearer.getWearerNumber() + " " + wearer.getFullName());
        }

        // A wearer whose inactive date is today or earlier is greyed out on every line except the
        // status label.
        if(wearer.getDateInactive() <= ABSDateUtils.getLocalDateLong()){
            holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
            holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
            holder.wearerFunction.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));
            holder.adminLabelAndValue.setTextColor(Utils.getColor(R.color.buttonBackColorDisable));

        }else{
            holder.wearerDeptAndNrAndName.setTextColor(Utils.getColor(R.color.listTextLine1Color));
            holder.lockerLabelAndValue.setTextColor(Utils.getColor(R.color.listTextLine2Color));
            holder.wearerFunction.setTextColor(Utils.getColor(R.color.listTextLine2Color));
            holder.adminLabelAndValue.setTextColor(Utils.getColor(R.color.listTextLine2Color));
        }

        //Set the wearer status
        if (wearer.getTransaction() == null) {

            //Hide the status view
            holder.wearerStatus.setVisibility(View.GONE);
        } else {

            //Show the status view
            holder.wearerStatus.setVisibility(View.VISIBLE);

            // Status text and colour by type: 300 added in green, 311 updated in blue, 301 quit in
            // red, 350 transfer in green.
            if (wearer.getTransaction().getType() == 300) {
                holder.wearerStatus.setText(res.getString(R.string.textWearerStatusAdded));
                holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
            }

            if (wearer.getTransaction().getType() == 311) {
                holder.wearerStatus.setText(res.getString(R.string.textWearerStatusUpdated));
                holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorBlue));
            }

            if (wearer.getTransaction().getType() == 301) {
                holder.wearerStatus.setText(res.getString(R.string.textWearerStatusQuit));
                holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorRed));

            }
            if (wearer.getTransaction().getType() == 350) { //wearer transfer
                holder.wearerStatus.setText(res.getString(R.string.textWearerStatusTransfer));
                holder.wearerStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
            }
        }

        //set the locker number
        String lockerValueText = "";
        // The locker line appears only with a non-empty locker code. With a bank code it shows
        // bank/locker, so bank B2 and locker 14 give the locker label then "B2/14"; otherwise it
        // shows the locker code alone.
        if (wearer.getLockerCode() != null && !"".equals(wearer.getLockerCode())) {
            holder.lockerLabelAndValue.setVisibility(View.VISIBLE);
            if (wearer.getBankCode() != null && !"".equals(wearer.getBankCode())) {
                lockerValueText += wearer.getBankCode() + (!"".equals(wearer.getLockerCode())? "/" + wearer.getLockerCode() : "");
                holder.lockerLabelAndValue.setText(res.getString(R.string.locker) + " " + lockerValueText);
            } else {
                lockerValueText = wearer.getLockerCode();
                holder.lockerLabelAndValue.setText(res.getString(R.string.locker) + " " + lockerValueText);
            }
        } else {
            holder.lockerLabelAndValue.setText("");
            // INVISIBLE keeps the view's space in the row, unlike the status label, which uses
            // GONE.
            holder.lockerLabelAndValue.setVisibility(View.INVISIBLE);
        }

        //Set wearer function
        if (wearer.getFunctionID() > 0) {
            holder.wearerFunction.setVisibility(View.VISIBLE);
            holder.wearerFunction.setText(wearer.getFunctionDescription());
        } else {
            holder.wearerFunction.setText("");
            holder.wearerFunction.setVisibility(View.INVISIBLE);
        }
        //Set wearer admin
        String adminValueText = "";
        // Shown when the admin number is not the empty string, as the admin label followed by "# "
        // and the number.
        if (!"".equals(wearer.getAdminNumber())) {
            holder.adminLabelAndValue.setVisibility(View.VISIBLE);
            adminValueText += wearer.getAdminNumber();
            holder.adminLabelAndValue.setText(res.getString(R.string.lblWearerAdmin) + "# " + adminValueText);
        } else {
            holder.adminLabelAndValue.setText("");
            holder.adminLabelAndValue.setVisibility(View.INVISIBLE);
        }
        //Return the rows view
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if(filter == null){
            filter = new CustomFilter();
        }
        return filter;
    }

    //Get the filter functionality
    private class CustomFilter extends Filter{

        /**
         * Runs on the UI thread after filtering; replacing temporaryList and notifying makes
         * getCount, getItem and getView use the result.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            temporaryList = (List<WearerDTO>) filterResults.values;
            notifyDataSetChanged();
        }

        /**
         * Runs off the UI thread. A null or empty constraint returns the full wearersList itself.
         * Otherwise each wearer's function is looked up in the database and a case-insensitive
         * substring test runs against one joined string.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            //Construct a filter object
            FilterResults results = new FilterResults();
            List<WearerDTO> filteredWear = new ArrayList<WearerDTO>();
            //If there is not text to be found
            if (constraint == null || constraint.length() == 0){

                //Return the original list
                results.values = wearersList;
                results.count = wearersList.size();
            }
            //When the is searchable text
            else{

                //Check every wearer against the searched text
                for(int i = 0; i < wearersList.size(); i++){

                    //Current wearer
                    WearerDTO currentWear = wearersList.get(i);
                    WearerFunctionDTO wearerFunction = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWear.getFunctionID());
                    String title = "";
                    if(wearerFunction!=null){
                        title = wearerFunction.getFunctionDescription();
                    }
                    // Fields are joined without separators, so a match can span two of them. Bank
                    // and locker also appear as bank/locker, so "b2/14" finds bank B2 with locker
                    // 14.
                    String name = currentWear.getFullName() + currentWear.getWearerNumber() + title + currentWear.getBankCode() + currentWear.getLockerCode() + currentWear.getBankCode() + "/"+currentWear.getLockerCode() + currentWear.getAdminNumber();
                    if(name.toLowerCase().contains(constraint.toString().toLowerCase())){
                        //Add the wear to the list
                        filteredWear.add(currentWear);
                    }
                }
                //Set the list of wearer
                results.values = filteredWear;
                results.count = filteredWear.size();
            }
            // Return the list of wearer
            return results;
        }

    }
}

/*
 * BaseAdapter that renders ContactPersonDTO items into list_contacts rows, showing the name, the
 * function description, the mobile and work numbers and a coloured status flag. Each inflated row
 * caches its views in a ViewHolder stored as the view's tag. The status depends on the contact's
 * absolute ID and on its transaction type. getCount and getItem accept a null list, and item ids
 * come from the contact's getId, with 0 when no item exists at that position.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ContactPersonsAdapter extends BaseAdapter {

    List<ContactPersonDTO> contactPersonsList;
    LayoutInflater inflater;
    ViewHolder holder;
    /**
     * Placeholder shown when a phone number is missing.
     */
    String emptyNumber = "-";
    /**
     * Taken from the context in the constructor and used for the status strings; the inflater
     * comes from the activity instead.
     */
    Resources res;

    /**
     * Leaves the list, inflater and resources null; getCount then returns 0.
     */
    public ContactPersonsAdapter() {
    }

    public ContactPersonsAdapter(Context context, Activity activity, List<ContactPersonDTO> contactPersonsList) {
        this.contactPersonsList = contactPersonsList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //inflate layout
        this.res = context.getResources();
    }

    static class ViewHolder {
        TextView contactPerson;
        TextView function;
        TextView mobile;
        TextView work;
        TextView status;
    }

    public int getCount() {
        // A null list counts as empty.
        return contactPersonsList != null ? contactPersonsList.size() : 0;
    }

    public ContactPersonDTO getItem(int position) {
        // A null list or a position at or past the end yields null, which getItemId turns into 0.
        if (contactPersonsList != null && contactPersonsList.size() > position) {
            return contactPersonsList.get(position);
        }
        return null;
    }

    //Get and set the view from the list_contacts layout file
    public View getView(int position, View convertView, ViewGroup parent) {

        // Views are looked up once per inflated row, and recycled rows reuse the holder read back
        // from the tag; the holder field is overwritten on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_contacts, null);
            holder = new ViewHolder();
            holder.contactPerson = convertView.findViewById(R.id.contactPerson);
            holder.function = convertView.findViewById(R.id.contactPersonFunction);
            holder.mobile = convertView.findViewById(R.id.mobilenr);
            holder.work = convertView.findViewById(R.id.worknr);
            holder.status = convertView.findViewById(R.id.txtStatus);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactPersonDTO contactpersons = contactPersonsList.get(position);

        if (contactpersons == null) {
            return convertView;
        }

        holder.contactPerson.setText(contactpersons.getName()); //Get the Name of contactPerson
        ContactPersonFunctionDTO contactPersFun = contactpersons.getContactPersonFunction(); //Get the contactPersonFunction
        // The text is cleared when there is no function, so a recycled row does not show the
        // previous contact's function.
        if (contactPersFun != null){
            holder.function.setText(contactPersFun.getFunctionDescription()); //Set the Function for a contactPerson
        } else {
            holder.function.setText("");
        }

        // An empty mobile number counts as missing, just like null. The work number below checks
        // only for null, so an empty work number shows blank rather than "-".
        if(contactpersons.getMobileNumber() != null && !"".equals(contactpersons.getMobileNumber())){ //Check if mobileNumber is not null or empty
            holder.mobile.setText(contactpersons.getMobileNumber()); //Set the mobile for a contactPerson
        } else {
            holder.mobile.setText(emptyNumber); //Set emptyNumber when mobile is null or empty
        }

        if(contactpersons.getPhoneNumber() != null) { //Check if work/phoneNumber is not null
            holder.work.setText(contactpersons.getPhoneNumber()); //Set the work for a contactPerson
        } else { //Set emptyNumber when work/phoneNumber is null
            holder.work.setText(emptyNumber);
        }
        // With a positive absolute ID the status follows the transaction type: 216 shows the red
        // replaced text, 215 shows the grey updated text, and any other type or no transaction
        // shows no text. An ID of 0 or below shows the green added text.
        if(contactpersons.getAbssoluteID() > 0){ //Show status flags
            if(contactpersons.getTransaction() != null && contactpersons.getTransaction().getType().intValue() == 216) {
                holder.status.setTextColor(Utils.getColor(R.color.textColorRed));
                holder.status.setText(res.getString(R.string.textContactPersStatusReplaced));
            } else if (contactpersons.getTransaction() != null && contactpersons.getTransaction().getType().intValue() == 215) {
                holder.status.setTextColor(Utils.getColor(R.color.textColorGrey));
            	holder.status.setText(res.getString(R.string.textWearerStatusUpdated));
            } else {
                holder.status.setText("");
            }

        } else{
            holder.status.setTextColor(Utils.getColor(R.color.textColorGreen));
        	holder.status.setText(res.getString(R.string.textWearerStatusAdded));
        }

        return convertView;
    }

    //Returns the id of the contact person
    public long getItemId(int position) {
        // Reuses getItem's range check, so an invalid position gives id 0.
        ContactPersonDTO contactPerson = getItem(position);
        return (contactPerson != null) ? contactPerson.getId() : 0;
    }

    /**
     * Every row is enabled, so each one can receive clicks.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}

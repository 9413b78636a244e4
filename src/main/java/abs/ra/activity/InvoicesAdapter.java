/*
 * Binds a list of InvoiceDTO objects to rows of the list_invoices layout, showing number, type,
 * status, payment type and the amount to pay. Rows are reused through a ViewHolder stored as the
 * view's tag, so the child views are looked up only when a row is first inflated. For each row it
 * binds, the adapter asks the database whether a full-credit transaction exists. That answer
 * changes both the status shown and how the amount is computed.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.db.DatabaseHelper;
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

public class InvoicesAdapter extends BaseAdapter {

    /** Number **/
    public static final String NUMBER = "#";

    /** The context used to load descriptions. */
    Context context;

    /** Used to inflate the list row. */
    LayoutInflater inflater;

    Resources res;

    /** The list of invoices. */
    List<InvoiceDTO> invoicesList;

    /**
     * Stays at 2 only when the no-argument constructor is used; the full constructor replaces it
     * with the configured number of decimals.
     */
    int nrOfAmountDecimals = 2;

    /**
     * A single holder field is shared by all rows, and getView sets it again on every call before
     * using it.
     */
    ViewHolder holder;

    public InvoicesAdapter() {}

    /**
     * Creates a new instance of the adapter.
     *
     * @param context - the context from which this object is called.
     * @param activity - activity from which this object is called
     * @param invoiceList - the invoice list.
     */
    public InvoicesAdapter(Context context, Activity activity, List<InvoiceDTO> invoiceList) {
        this.context = context;
        this.invoicesList = invoiceList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();

        nrOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
    }

    @Override
    public int getCount() {
        return invoicesList.size();
    }

    @Override
    public InvoiceDTO getItem(int position) {
        // Returns null for a position past the end instead of throwing.
        return invoicesList.size() > position ? invoicesList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        InvoiceDTO invoiceDTO = getItem(position);
        // Returns 0 when there is no invoice at the position, and callers then use 0 as the
        // invoice ID.
        return invoiceDTO != null ? invoiceDTO.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_invoices, null);
            holder = new ViewHolder();

            holder.invoiceNumber = (TextView) convertView.findViewById(R.id.invoiceNumber);
            holder.invoiceType = (TextView) convertView.findViewById(R.id.invoiceType);
            holder.status = (TextView) convertView.findViewById(R.id.txtInvoiceStatus);
            holder.paymentType = (TextView) convertView.findViewById(R.id.paymentType);
            holder.payThisAmount = (TextView) convertView.findViewById(R.id.valPayThisAmount);

            convertView.setTag(holder);

        } else {
            // A reused row already carries its holder, so only the texts and colors below are
            // replaced.
            holder = (ViewHolder) convertView.getTag();
        }

        InvoiceDTO invoice = invoicesList.get(position);
        if (invoice == null) {
           return convertView;
        }

        boolean existsFullCreditTrans = DatabaseHelper.getInstance()
                .getTransactionDBManager()
                .existsFullCreditTransForInvoice(invoice.getId());
        holder.invoiceNumber.setText(NUMBER + invoice.getInvoiceNumber());
        holder.invoiceType.setText(invoice.getInvoiceTypeDescription(context));
        holder.status.setText(invoice.getStatusDescription(context));
        // A fully credited, unsettled invoice shows the credited label in red in place of its
        // status; otherwise status 0 is shown in orange and status 1 in green.
        if (existsFullCreditTrans && invoice.getStatus() != 1) {
            holder.status.setText(convertView.getContext().getResources().getString(R.string.invoiceStatusCredited));
            holder.status.setTextColor(Utils.getColor(R.color.textColorRed));
        } else {
            if (invoice.getStatus() == 0) {
                holder.status.setTextColor(Utils.getColor(R.color.textColorOrange));
            } else if (invoice.getStatus() == 1) {
                holder.status.setTextColor(Utils.getColor(R.color.textColorGreen));
            }
        }
        holder.paymentType.setText(invoice.getPaymentTypeDescription());
        if (existsFullCreditTrans) {
            // With a full credit, pay-this 80 minus a total minus adjustment of 80 shows 0.00 at
            // two decimals; without one, pay-this 80 plus a total adjustment of -5 shows 75.00.
            holder.payThisAmount.setText(Utils.formatDouble(invoice.getPayThisAmount() - invoice.getTotalMinusAdjustment(), nrOfAmountDecimals));
        } else {
            holder.payThisAmount.setText(Utils.formatDouble(invoice.getPayThisAmount() + invoice.getTotalAdjustment(), nrOfAmountDecimals));
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row accepts clicks, settled ones included; the activity's listeners decide what a
        // tap does.
        return true;
    }

    /** A holder for the invoice list item containing labels. */
    static class ViewHolder {
        TextView invoiceNumber;
        TextView invoiceType;
        TextView payThisAmount;
        TextView paymentType;
        TextView status;
    }

}

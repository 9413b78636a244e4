/*
 * Shows open invoices in a list with checkboxes and spreads a fixed amount across the checked
 * ones. The constructor takes that amount and sums what the invoices already carry. Checking a row
 * gives that invoice whatever is left, up to its open amount, and unchecking gives its share back.
 * After each toggle the adapter sends the new total to the hosting MarkOtherInvoicesActivity, asks
 * it to refresh its button and rebinds every row, so each checkbox's enabled state follows the new
 * total. The context must be that activity, because every bind and every toggle casts to it.
 */
package abs.ra.activity.emailinvoices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MarkOtherInvoicesAdapter extends RecyclerView.Adapter<MarkOtherInvoicesAdapter.ViewHolder> {

    /**
     * The adapter changes these DTOs in place (checked flag and applied amount), so the caller's
     * list holds the result.
     */
    private List<OpenInvoiceDTO> openInvoiceList;
    private Context context;
    /**
     * The amount to spread; it stays fixed after construction.
     */
    private double totalToApply;
    /**
     * Running sum of applied amounts; the toggle listener adds and subtracts to keep it current.
     */
    private double totalApplied;
    /**
     * The part of the amount not yet given to any invoice.
     */
    private double toApply;

    public MarkOtherInvoicesAdapter(Context context, List<OpenInvoiceDTO> openInvoiceList,
                                    double amountToApply) {
        this.openInvoiceList = openInvoiceList;
        this.context = context;
        this.toApply = amountToApply;
        totalToApply = amountToApply;
        // This walks the list, so the list must not be null here, even though getItemCount allows
        // null.
        totalApplied = getTotalApplied();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox chkInvoice;
        private TextView txtInvoiceNr, txtInvoiceDate, txtOpenAmount, txtAppliedAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            chkInvoice = itemView.findViewById(R.id.chkInvoice);
            txtInvoiceNr = itemView.findViewById(R.id.txtInvoiceNr);
            txtInvoiceDate = itemView.findViewById(R.id.txtInvoiceDate);
            txtOpenAmount = itemView.findViewById(R.id.txtInvoiceAmount);
            txtAppliedAmount = itemView.findViewById(R.id.txtAppliedAmount);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_applied_invoices, parent, false);
        return new MarkOtherInvoicesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A recycled holder still has the listener of the row it showed before, so setChecked
        // below would otherwise fire it and change that other invoice.
        holder.chkInvoice.setOnCheckedChangeListener(null); // !HAVE TO BE INIT TO AVOID BUG!
        final OpenInvoiceDTO openInvoice = openInvoiceList.get(position);
        holder.txtInvoiceNr.setText(openInvoice.getDescription());
        holder.txtInvoiceDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(openInvoice.getTransactionDate())));
        holder.txtOpenAmount.setText(Utils.formatDouble(openInvoice.getOpenAmount(), RouteAssistantApp.getNoOfAmountDecimals()));
        holder.txtAppliedAmount.setText(Utils.formatDouble(openInvoice.getAppliedAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

        holder.chkInvoice.setChecked(openInvoice.isChecked());
        // Rows with zero or negative open amount hide the checkbox, and INVISIBLE keeps its space
        // in the layout.
        holder.chkInvoice.setVisibility(openInvoice.getOpenAmount() > 0 ? View.VISIBLE : View.INVISIBLE);
        holder.txtOpenAmount.setTextColor(Utils.getColor(openInvoice.getOpenAmount() >
                0 ? R.color.textColorBlue : R.color.textColorRed));

        holder.chkInvoice.setEnabled(true);
        // Once the whole amount is applied, unchecked rows cannot be checked, and checked rows
        // stay enabled only while isBtnApply returns true.
        if (totalApplied == totalToApply) {
            if (!openInvoice.isChecked() || !((MarkOtherInvoicesActivity) context).isBtnApply()) {
                holder.chkInvoice.setEnabled(false);
            }
        }

        ((MarkOtherInvoicesActivity) context).updateAppliedQuantities(totalApplied);

        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //quantity to be added
                    toApply = Utils.subtractDoubles(totalToApply, getTotalApplied());
                    openInvoice.setChecked(true);

                    if (toApply > 0) {
                        if (toApply <= openInvoice.getOpenAmount()) {
                            openInvoice.setAppliedAmount(toApply);
                            toApply = 0;
                        } else {
                            openInvoice.setAppliedAmount(openInvoice.getOpenAmount());
                            toApply = Utils.subtractDoubles(toApply, openInvoice.getOpenAmount());
                        }
                    }
                    // When nothing remains, the invoice keeps its old applied amount (normally 0),
                    // and that amount is added here.
                    totalApplied = Utils.sumDoubles(totalApplied, openInvoice.getAppliedAmount());
                } else {
                    //quantity to be subtracted
                    totalApplied = Utils.subtractDoubles(totalApplied, openInvoice.getAppliedAmount());
                    // Unchecking moves the invoice's share back into the remainder before the
                    // share is cleared.
                    toApply = Utils.sumDoubles(toApply, openInvoice.getAppliedAmount());
                    openInvoice.setChecked(false);
                    openInvoice.setAppliedAmount(0.0);
                }

                //remove the listener while updating other UI items to avoid producing an endless loop
                holder.chkInvoice.setOnCheckedChangeListener(null);
                ((MarkOtherInvoicesActivity) context).updateAppliedQuantities(totalApplied);
                // The listener is detached, so re-syncing the box to the DTO cannot re-enter this
                // method.
                holder.chkInvoice.setChecked(openInvoice.isChecked());
                holder.txtAppliedAmount.setText(Utils.formatDouble(openInvoice.getAppliedAmount(), RouteAssistantApp.getNoOfAmountDecimals()));
                holder.chkInvoice.setOnCheckedChangeListener(this);

                ((MarkOtherInvoicesActivity) context).refreshButtonState();
                // A full rebind applies the enable rule above to every row with the new totals.
                notifyDataSetChanged();
            }
        };
        holder.chkInvoice.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    public int getItemCount() {
        if (openInvoiceList != null) {
            return openInvoiceList.size();
        }
        return 0;
    }

    /**
     * calculates the amount that has been applied
     */
    private double getTotalApplied() {
        double totalApplied = 0;

        for (OpenInvoiceDTO openInvoice : openInvoiceList) {
            // Only positive applied amounts count toward the total.
            if (openInvoice.getAppliedAmount() > 0) {
                totalApplied = Utils.sumDoubles(totalApplied, openInvoice.getAppliedAmount());
            }
        }

        return totalApplied;
    }
}

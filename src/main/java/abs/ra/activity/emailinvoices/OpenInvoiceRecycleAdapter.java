/*
 * Binds open invoices to rows, with an optional checkbox that marks invoices for selection.
 * Toggling a box writes the checked flag into the DTO and, when the host is OpenInvoicesActivity,
 * asks it to refresh its button. The constructor loads transactions of type 751 once. While
 * binding, any invoice whose id matches a loaded transaction's long1 is forced checked, and its
 * box is disabled when that transaction's status is 2. Rows that are not invoices, or all rows
 * when the flag is off, get no visible checkbox.
 */
package abs.ra.activity.emailinvoices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.OpenInvoicesActivity;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OpenInvoiceRecycleAdapter extends RecyclerView.Adapter<OpenInvoiceRecycleAdapter.ViewHolder> {

    private List<OpenInvoiceDTO> openInvoiceList;
    private Context context;
    private boolean shouldCheckBoxInvoiceBeVisible;
    private List<TransactionDTO> emailTransactionsList;

    public OpenInvoiceRecycleAdapter(Context context,
                                     List<OpenInvoiceDTO> list,
                                     boolean shouldCheckBoxInvoiceBeVisible) {
        openInvoiceList = list;
        this.context = context;
        this.shouldCheckBoxInvoiceBeVisible = shouldCheckBoxInvoiceBeVisible;

        // Loaded once, so transactions created later are not seen until a new adapter is built.
        emailTransactionsList = getEmailTransactionsList();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox chkInvoice;
        private TextView txtInvoiceNr, txtInvoiceDate, txtInvoiceAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            chkInvoice = itemView.findViewById(R.id.chkInvoice);
            txtInvoiceNr = itemView.findViewById(R.id.txtInvoiceNr);
            txtInvoiceDate = itemView.findViewById(R.id.txtInvoiceDate);
            txtInvoiceAmount = itemView.findViewById(R.id.txtInvoiceAmount);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_open_invoices, parent, false);
        return new OpenInvoiceRecycleAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OpenInvoiceDTO openInvoice = openInvoiceList.get(position);

        holder.txtInvoiceNr.setText(openInvoice.getDescription());
        holder.txtInvoiceDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(openInvoice.getTransactionDate())));
        holder.txtInvoiceAmount.setText(Utils.formatDouble(openInvoice.getOpenAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

        // A checkbox listener is attached only to rows that pass this test.
        if (shouldCheckBoxInvoiceBeVisible && openInvoice.isInvoiceYN()) {
            // The listener is attached before the box state is set, so the setChecked calls below
            // run it for this invoice. Forcing the box checked therefore also sets the DTO's flag
            // and refreshes the activity button.
            holder.chkInvoice.setOnCheckedChangeListener((buttonView, isChecked) -> {
                openInvoice.setChecked(isChecked);

                if (context instanceof OpenInvoicesActivity) {
                    ((OpenInvoicesActivity) context).refreshButtonState();
                }
            });

            if (openInvoice.isInvoiceYN()) {
                holder.chkInvoice.setVisibility(View.VISIBLE);
                holder.chkInvoice.setChecked(openInvoice.isChecked());
                holder.chkInvoice.setEnabled(true);

                // an invoice that already has an email transaction stays checked
                for (TransactionDTO emailTransaction : emailTransactionsList) {
                    // The transaction's long1 holds the invoice id it is matched against, and only
                    // the first match is used.
                    if (emailTransaction.getLong1() == openInvoice.getId()) {
                        holder.chkInvoice.setEnabled(emailTransaction.getStatus() != 2);
                        holder.chkInvoice.setChecked(true);
                        break;
                    }
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the row layout aligned.
            holder.chkInvoice.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (openInvoiceList != null) {
            return openInvoiceList.size();
        }
        return 0;
    }

    /**
     * list containing all email transactions
     *
     * @return all transactions of the email type
     */
    private List<TransactionDTO> getEmailTransactionsList() {
        // Takes no customer argument; the whole result is scanned for every eligible row bound.
        return DatabaseHelper.getInstance().getTransactionDBManager()
                .getTransactionsForCustomerByType(751);
    }
}

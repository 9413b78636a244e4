/*
 * Lists a contract product's consumption points in a RecyclerView, one row per ConsumpPointProdDTO
 * showing its description, department and a status. The status comes from a database lookup of the
 * transaction for the item's id on each bind, and its type is mapped to a coloured label.
 * ViewHolder caches the row's three text views so binding only sets text.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ContractProductConsPointAdapter extends RecyclerView.Adapter<ContractProductConsPointAdapter.ViewHolder> {

    private Context context;
    private  List<ConsumpPointProdDTO> consPointProdList;

    /**
     * The list is kept as passed, not copied, so changes the caller makes to it are what the
     * adapter shows once notified.
     */
    public ContractProductConsPointAdapter(Context context, List<ConsumpPointProdDTO> wearers) {
        this.context = context;
        this.consPointProdList = wearers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself while
        // taking layout params from the parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cp_cons_point, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConsumpPointProdDTO result = consPointProdList.get(position);
        holder.txtConsPoint.setText(result.getConsumptionPoint().getConsPointDescription());
        holder.txtDepartment.setText(result.getConsumptionPoint().getDepartment().getDepartmentDescription());

        // The lookup is keyed by the consumption point product's id and runs on every bind, so the
        // status reflects the database at that moment.
        TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForConsPointProduct(result.getId());
        // Clearing the text first stops a recycled row from keeping an earlier item's status when
        // this item has no transaction or an unlisted type.
        holder.txtStatus.setText("");
        if (transaction != null ) {
            // Transaction types: 505 added, 506 deleted, 507 updated consumption point
            switch (transaction.getType()) {
                case 505:
                    holder.txtStatus.setText(context.getResources().getString(R.string.textWearerStatusAdded));
                    holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
                    break;
                case 506:
                    holder.txtStatus.setText(context.getResources().getString(R.string.textWearerStatusQuit));
                    holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorRed));
                    break;
                case 507:
                    holder.txtStatus.setText(context.getResources().getString(R.string.textWearerStatusUpdated));
                    holder.txtStatus.setTextColor(Utils.getColor(R.color.textColorBrown));
                    break;
            }
        }
    }


    @Override
    public int getItemCount() {
        // A null list yields an empty adapter instead of an exception.
        return consPointProdList != null ? consPointProdList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the DTO id, the same id used for the transaction lookup.
        return consPointProdList.get(position).getId();
    }

    public ConsumpPointProdDTO getItem(int position) {
        // Returns null for a position at or past the end instead of throwing, though the list
        // itself must not be null here.
        return consPointProdList.size() > position ? consPointProdList.get(position) : null;
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtConsPoint;
        TextView txtStatus;
        TextView txtDepartment;

        public ViewHolder(@NonNull View view) {
            super(view);
            txtConsPoint = view.findViewById(R.id.txtConsPoint);
            txtStatus = view.findViewById(R.id.txtStatus);
            txtDepartment = view.findViewById(R.id.txtDepartment);
        }
    }



}

/*
 * Shows one row per RSContractDTO holding its description, and reports each contract's id as the
 * item id. Click handlers can therefore turn a row position straight into a contract id.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.dao.RSContractDTO;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ProductListsAdapter extends RecyclerView.Adapter<ProductListsAdapter.ViewHolder> {

    private List<RSContractDTO> temporarylist;

    public ProductListsAdapter(List<RSContractDTO> contractsList) {
        this.temporarylist = contractsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_product_lists, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RSContractDTO contractDTO = temporarylist.get(position);
        // A null entry leaves the reused row's earlier text in place.
        if (contractDTO != null) {
            holder.productListDescription.setText(contractDTO.getDescription());
        }
    }

    public RSContractDTO getItem(int position) {
        // A position past the end of the list gives null instead of throwing.
        return temporarylist.size() > position ? temporarylist.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        RSContractDTO contract = getItem(position);
        // A null entry maps to id 0; the see-all row built by SelectProductListActivity reports
        // -999 here.
        return contract != null ? contract.getId() : 0;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows.
        return temporarylist != null ? temporarylist.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView productListDescription;

        public ViewHolder(View itemView) {
            super(itemView);

            productListDescription = (TextView) itemView.findViewById(R.id.txtProductListDescription);
        }

    }

}

/*
 * Shows each scanned mat as a row with its product code, size description and ID code. The
 * activity passes in its own scanned-mat list, so adding or removing a mat there and then calling
 * notifyDataSetChanged is what updates the rows.
 */
package abs.ra.activity.mattransport;

import abs.ra.R;
import abs.ra.dao.MatIDDTO;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LoadCleanReturnMatsAdapter extends RecyclerView.Adapter<LoadCleanReturnMatsAdapter.LoadCleanReturnMatsViewHolder> {

    /**
     * The same list instance the caller owns; final only fixes the reference, and the contents
     * still change from outside.
     */
    private final List<MatIDDTO> matIDDTOList;

    LoadCleanReturnMatsAdapter(List<MatIDDTO> matIDDTOList) {
        this.matIDDTOList = matIDDTOList;
    }

    @Override
    public LoadCleanReturnMatsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_clean_return_mats, parent, false);

       return new LoadCleanReturnMatsViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LoadCleanReturnMatsViewHolder holder, int position) {
        MatIDDTO matIDDTO = matIDDTOList.get(position);

        // Each mat must carry its product and size objects, because the row reads their fields
        // directly.
        holder.txtProductCode.setText(matIDDTO.getProductDTO().getProductCode());
        holder.txtSizeDesc.setText(matIDDTO.getSizeDTO().getSizeDescription());
        holder.txtIDCode.setText(String.valueOf(matIDDTO.getIdCode()));
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of failing.
        return (matIDDTOList != null ? matIDDTOList.size() : 0);
    }

    static class LoadCleanReturnMatsViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtProductCode;
        private final TextView txtSizeDesc;
        private final TextView txtIDCode;

        /**
         * Resolves the three text views once per created row.
         */
        LoadCleanReturnMatsViewHolder(View view) {
            super(view);

            txtProductCode = (TextView) view.findViewById(R.id.txtProductCode);
            txtSizeDesc = (TextView) view.findViewById(R.id.txtSizeDesc);
            txtIDCode = (TextView) view.findViewById(R.id.txtIDCode);
        }
    }
}

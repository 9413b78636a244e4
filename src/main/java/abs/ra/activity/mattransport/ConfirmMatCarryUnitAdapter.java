/*
 * Binds a list of ConfirmMatCarryUnit records into RecyclerView rows, one row per record, showing
 * its ID code, type, usage, item count and weight sum plus a status icon. The list is kept by
 * reference, so the caller changes the rows by changing that same list and notifying the adapter.
 */
package abs.ra.activity.mattransport;

import abs.ra.R;
import abs.ra.dao.ConfirmMatCarryUnit;
import abs.ra.util.Utils;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ConfirmMatCarryUnitAdapter extends RecyclerView.Adapter<ConfirmMatCarryUnitAdapter.ConfirmMatCarryUnitViewHolder> {

    /**
     * Kept exactly as passed in, with no copy made here; it may be null, and getItemCount then
     * reports no rows.
     */
    private List<ConfirmMatCarryUnit> confirmMatCarryUnitList;

    ConfirmMatCarryUnitAdapter(List<ConfirmMatCarryUnit> confirmMatCarryUnitList) {
        this.confirmMatCarryUnitList = confirmMatCarryUnitList;
    }

    @Override
    public ConfirmMatCarryUnitViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_confirm_mat_carry_unit, parent, false);

        return new ConfirmMatCarryUnitViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ConfirmMatCarryUnitViewHolder holder, int position) {
        ConfirmMatCarryUnit dto = confirmMatCarryUnitList.get(position);

        holder.txtIDCode.setText(dto.getIdCode());
        holder.txtMatCarryUnitType.setText(dto.getContainerTypeDesc());
        holder.txtMatCarryUnitUsage.setText(dto.getContainerUsage());
        // Counts and weights go through String.valueOf because setText with a bare int would be
        // read as a string resource ID and fail.
        holder.txtNoOfItems.setText(String.valueOf(dto.getNoOfItems()));
        holder.txtWeight.setText(String.valueOf(dto.getSumOfWeights()));

        // SET ICON
        holder.imgExtraUnit.setVisibility((dto.getStatus() == 2 ||
                                           dto.getStatus() == 1) ? View.VISIBLE : View.INVISIBLE );
        // Statuses 1 and 2 both show the icon, and any other status hides it while keeping its
        // space, since INVISIBLE is used rather than GONE; status 2 replaces the drawable here,
        // and any other status gets back the drawable the layout gave the row.
        if (dto.getStatus() == 2) {
            holder.imgExtraUnit.setImageDrawable(Utils.getDrawable(R.drawable.ic_add_extra_unit));
        } else {
            holder.imgExtraUnit.setImageDrawable(holder.defaultExtraUnitDrawable);
        }
    }


    @Override
    public int getItemCount() {
        return (confirmMatCarryUnitList != null ? confirmMatCarryUnitList.size() : 0);
    }

    /**
     * Looks up each row's views once, when the row is created, so that binding a recycled row only
     * has to set values.
     */
    static class ConfirmMatCarryUnitViewHolder extends RecyclerView.ViewHolder {

        private TextView txtIDCode;
        private TextView txtMatCarryUnitType;
        private TextView txtMatCarryUnitUsage;
        private TextView txtNoOfItems;
        private TextView txtWeight;
        private ImageView imgExtraUnit;
        private Drawable defaultExtraUnitDrawable;

        ConfirmMatCarryUnitViewHolder(View view) {
            super(view);

            txtIDCode = (TextView) view.findViewById(R.id.txtIDCode);
            txtMatCarryUnitType = (TextView) view.findViewById(R.id.txtMatCarryUnitType);
            txtMatCarryUnitUsage = (TextView) view.findViewById(R.id.txtMatCarryUnitUsage);
            txtNoOfItems = (TextView) view.findViewById(R.id.txtNoOfItems);
            txtWeight = (TextView) view.findViewById(R.id.txtWeight);
            imgExtraUnit = (ImageView) view.findViewById(R.id.imgAddExtraUnit);
            defaultExtraUnitDrawable = imgExtraUnit.getDrawable();
        }
    }
}

/*
 * One collapsible section of the consumption point list: a header with a department title and an
 * arrow, and one row per consumption point beneath it. The section holds its own expansion state.
 * When collapsed it reports zero content items, and the listener toggles the state and notifies
 * the adapter. Taps on the header or a row go to the ClickListener, which decides what happens. In
 * delivery mode each row also shows a delivered label, based on a database check made when the row
 * is bound.
 */
package abs.ra.activity.oneoffordering;

import abs.ra.R;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.db.DatabaseHelper;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

public class ExpandableCPSection extends Section {

    /**
     * Sections start expanded, so every point is visible until its header is tapped.
     */
    private boolean expanded = true;
    private final String title;
    private final List<ConsumptionPointDTO> list;
    private final ClickListener clickListener;
    private final boolean fromOrderDelivery;

    ExpandableCPSection(@NonNull final String title, @NonNull final List<ConsumptionPointDTO> list,
                final ClickListener clickListener, final boolean fromOrderDelivery) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.item_department_cpl)
                .headerResourceId(R.layout.list_department_cpl_header)
                .build());
        this.title = title;
        this.list = list;
        this.clickListener = clickListener;
        this.fromOrderDelivery = fromOrderDelivery;
    }

    @Override
    public int getContentItemsTotal() {
        return expanded ? list.size() : 0; // Shows all contents when expanded and nothing when collapsed
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(final View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        ConsumptionPointDTO clickedCPL = list.get(position);
        itemHolder.tvItem.setText(clickedCPL.getConsPointDescription());
        // The delivered label shows only in delivery mode, and only when the database reports no
        // unfilled order transactions for this point. This query runs on every bind.
        if (fromOrderDelivery &&
                !DatabaseHelper.getInstance().getTransactionDBManager().existsNotFilledOrderTransactionsForConsumptionPoint(clickedCPL.getId(), false)) {
            itemHolder.txtDelivered.setVisibility(View.VISIBLE);
        } else {
            itemHolder.txtDelivered.setVisibility(View.GONE);
        }

        // The position is read when the click happens, not at bind time, so it stays correct after
        // items shift. The listener converts it to an index within the section.
        itemHolder.rootView.setOnClickListener(v -> clickListener.onItemRootViewClicked(this, itemHolder.getAdapterPosition()));
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(final View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(final RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerHolder = (HeaderViewHolder) holder;

        headerHolder.tvTitle.setText(title);

        // Up arrow while expanded, down arrow while collapsed. The icon is set again each time the
        // header is rebound.
        final int imageResourceId = expanded ? R.drawable.ic_keyboard_arrow_up_black_18dp : R.drawable.ic_keyboard_arrow_down_black_18dp;
        headerHolder.imgArrow.setImageResource(imageResourceId);

        headerHolder.rootView.setOnClickListener(v -> clickListener.onHeaderRootViewClicked(this));
    }

    boolean isExpanded() {
        return expanded;
    }

    void setExpanded(final boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * The index is relative to this section's list, not an adapter position.
     */
    public ConsumptionPointDTO getClickedCPL(final int itemRelativePosition) {
        return list.get(itemRelativePosition);
    }

    /**
     * Implemented by ConsPointLocationActivity, which handles expanding, collapsing and
     * navigation.
     */
    interface ClickListener {

        void onHeaderRootViewClicked(@NonNull ExpandableCPSection section);

        void onItemRootViewClicked(@NonNull ExpandableCPSection section, final int itemAdapterPosition);
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView tvTitle;
        final ImageView imgArrow;

        HeaderViewHolder(final View view) {
            super(view);
            rootView = view;
            tvTitle = view.findViewById(R.id.tvTitle);
            imgArrow = view.findViewById(R.id.imgArrow);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView tvItem;
        final TextView txtDelivered;

        ItemViewHolder(final View view) {
            super(view);
            rootView = view;
            tvItem = view.findViewById(R.id.tvItem);
            txtDelivered = view.findViewById(R.id.txtDelivered);
        }
    }
}

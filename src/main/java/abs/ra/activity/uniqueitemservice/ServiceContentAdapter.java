/*
 * Shows one row per content item of a unique item service, with its description, inventory
 * quantity and a spinner of quantities from zero up to a limit. One constructor takes the ordering
 * flags directly; the other, for delivery, works them out from its delivery flags. On each bind
 * the spinner is preselected from a stored type 850 transaction for the current service and
 * content product or, in delivery mode, from the quantity to deliver. Row clicks and spinner picks
 * go back to the host activity, either to ItemDetailsActivity to create ordering top-up
 * transactions or to WithADeliveryServiceActivity to store a new quantity to deliver. The touch
 * flag and the touched spinner view are shared by all rows so that only selections made by hand
 * act.
 */
package abs.ra.activity.uniqueitemservice;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ServiceContentAdapter extends RecyclerView.Adapter<ServiceContentAdapter.ContentsViewHolder> {
    private Activity currentAct;
    private List<UISContentDTO> newItemList;
    private List<UISContentDTO> temporaryList;
    /**
     * Enables the spinner in each row; isOrderHidden only sets whether the spinner is shown.
     */
    private boolean isOrderEnabled;
    private boolean isOrderHidden;
    private boolean showDelivery;
    private boolean enableEditDelivery;
    private boolean spinnerTouched;
    private View touchedSpinner;

    public ServiceContentAdapter(Activity act, List<UISContentDTO> uisContentList, boolean isOrderEnabled,
                                 boolean isOrderHidden) {
        this.newItemList = uisContentList;
        // Both fields point to the same list, so getItemCount, getItem and onBindViewHolder all
        // read the same data.
        this.temporaryList = this.newItemList;
        this.isOrderEnabled = isOrderEnabled;
        this.isOrderHidden = isOrderHidden;
        currentAct = act;
    }

    public ServiceContentAdapter(Activity act, List<UISContentDTO> uisContentList, boolean showDelivery, int enableEditDelivery) {
        this.newItemList = uisContentList;
        this.temporaryList = this.newItemList;
        this.showDelivery=showDelivery;
        this.enableEditDelivery=enableEditDelivery==1;
        // True only when showDelivery is set and enableEditDelivery was passed as 1; for example
        // showDelivery true with 0 gives a disabled spinner.
        this.isOrderEnabled=(!this.showDelivery || !this.enableEditDelivery)?false:true;
        this.isOrderHidden=false;
        currentAct = act;
    }

    @Override
    public int getItemCount() {
        return newItemList != null ? newItemList.size() : 0;
    }

    public UISContentDTO getItem(int position) {
        // Returns null for any position at or past the end of the list.
        return (temporaryList.size() > position) ? temporaryList.get(position) : null;
    }

    @Override
    public ContentsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_uis_itemdetails, parent, false);
        return new ContentsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContentsViewHolder holder, int position) {
        UISContentDTO currentItem = temporaryList.get(position);
        // A recycled holder now shows another item, so a touch remembered on its spinner must not
        // carry over to the new item.
        if (touchedSpinner == holder.spinnerOrder) touchedSpinner = null;
        holder.txtContentItem.setText(currentItem.getDescription());
        holder.txtInventory.setText(String.valueOf(currentItem.getInventoryQuantity()));
        holder.spinnerOrder.setVisibility(View.VISIBLE);
        holder.spinnerOrder.setEnabled(isOrderEnabled);
        // Overrides the VISIBLE set just above whenever isOrderHidden is set.
        holder.spinnerOrder.setVisibility(isOrderHidden?View.GONE:View.VISIBLE);
        // The quantity to deliver is held as a string and parsed here, so a value that is not a
        // number throws NumberFormatException.
        int toDeliver=(showDelivery)?Integer.valueOf(currentItem.getDeliveryPickUpDTO().getToDeliverQty()):0;
        // In delivery mode the choices run up to the quantity to deliver; otherwise up to the
        // inventory quantity, so inventory 3 gives 0, 1, 2, 3.
        int limitSpinner=(showDelivery)?toDeliver:currentItem.getInventoryQuantity();
        List<Integer> list = this.generateSpinnerList(limitSpinner);
        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(currentAct, android.R.layout.simple_spinner_dropdown_item, list);
        holder.spinnerOrder.setAdapter(adapter);

        // Both lookups run on every bind, keyed by the service id held on RouteAssistantApp and by
        // this row's content product.
        UISItemDTO currentUis= DatabaseHelper.getInstance().getUISItemDBManager().queryForId(RouteAssistantApp.getCurrentUISItemId());
        TransactionDTO servTrans =DatabaseHelper.getInstance().getTransactionDBManager().retrieveTransactionForServiceAndType(currentUis.getIdCode(),currentItem.getContentProductId(),850);
        // Preselect the quantity already recorded for this content item
        if (servTrans != null && servTrans.getLong4() != null) {
            int position2 = adapter.getPosition(servTrans.getLong4().intValue());
            holder.spinnerOrder.setSelection(position2);
            // Clears the touch flag so that the selection callback fired by setSelection is not
            // taken as a user choice.
            setSpinnerTouched(false);
        }
        // In delivery mode this overrides any preselection made from the stored transaction.
        if(showDelivery) holder.spinnerOrder.setSelection(adapter.getPosition(toDeliver));

        holder.txtContentItem.setOnClickListener(view -> {
            if (currentAct instanceof ItemDetailsActivity && isOrderEnabled) {
                // Passes -1 as the spinner position; the result is passed to changeStatus unless
                // it equals 1, and the list is then redrawn.
                int id = ((ItemDetailsActivity) currentAct).createOrderingTopUpTransaction(currentItem, -1);
                if(id!=1)((ItemDetailsActivity)currentAct).changeStatus(id);
                notifyDataSetChanged();
            }
        });
        holder.txtInventory.setOnClickListener(view -> {
            if (currentAct instanceof ItemDetailsActivity && isOrderEnabled) {
                int id = ((ItemDetailsActivity) currentAct).createOrderingTopUpTransaction(currentItem, -1);
                if(id!=1)((ItemDetailsActivity)currentAct).changeStatus(id);
                notifyDataSetChanged();
            }
        });
        // Only react to selections the user made by touching the spinner
        holder.spinnerOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The list holds value i at index i, so the position passed on equals the chosen
                // quantity.
                if (currentAct instanceof ItemDetailsActivity && isSpinnerTouched() && parent == touchedSpinner) {
                    ((ItemDetailsActivity) currentAct).createOrderingTopUpTransaction(currentItem, position);
                    setSpinnerTouched(false);
                    notifyDataSetChanged();
                }
                if(currentAct instanceof WithADeliveryServiceActivity && isSpinnerTouched() && parent == touchedSpinner){
                    // Only changes the item in memory; the activity reads this value back when it
                    // saves the delivery.
                    currentItem.getDeliveryPickUpDTO().setToDeliverQty(String.valueOf(position));
                    setSpinnerTouched(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Returning false lets the spinner go on to handle the touch and open its dropdown.
        holder.spinnerOrder.setOnTouchListener((v, event) -> {
            touchedSpinner = v;
            setSpinnerTouched(true);
            return false;
        });
    }

    /**
     * Gives max + 1 entries from 0 to max inclusive; a negative max gives an empty list.
     */
    private List<Integer> generateSpinnerList(int max) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(i);
        }
        return list;
    }

    @Override
    public long getItemId(int position) {
        UISContentDTO item = getItem(position);
        // Positions past the end of the list give id 0.
        return (item != null) ? item.getId() : 0;
    }

    public static class ContentsViewHolder extends RecyclerView.ViewHolder {
        TextView txtContentItem;
        TextView txtInventory;
        Spinner spinnerOrder;

        public ContentsViewHolder(View view) {
            super(view);
            txtContentItem = view.findViewById(R.id.txtContentItem);
            txtInventory = view.findViewById(R.id.txtInventory);
            spinnerOrder = view.findViewById(R.id.spinnerOrder);
        }
    }

    public Activity getCurrentAct() {
        return currentAct;
    }

    public boolean isSpinnerTouched() {
        return spinnerTouched;
    }
    public void setSpinnerTouched(boolean spinnerTouched) {
        this.spinnerTouched = spinnerTouched;
    }
}

/*
 * Binds each RouteTaskDTO into a card showing stop number, customer, message, priority or
 * notification label, due date, a new marker, a departure-blocking note and a category. Tapping a
 * card opens MessageDetailsActivity for that contact. The list is held by reference, so changes
 * the activity makes to it appear after notifyDataSetChanged. A contact counts as a follow-up when
 * its follow-up date is nonzero.
 */
package abs.ra.activity.routetasks;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.MessageDetailsActivity;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.RouteTaskDTO;
import abs.ra.dao.StopDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.LocalDate;
import java.util.List;

public class RouteTasksAdapter extends RecyclerView.Adapter<RouteTasksAdapter.ViewHolder> {

    private List<RouteTaskDTO> routeTaskList;
    private Context context;

    public RouteTasksAdapter(Context context, List<RouteTaskDTO> routeTaskList) {
        this.context = context;
        this.routeTaskList = routeTaskList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_route_tasks, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RouteTasksAdapter.ViewHolder holder, int position) {
        RouteTaskDTO taskDTO = routeTaskList.get(position);
        boolean isContactFollowUp = taskDTO.getContactDTO().getFollowUpDate() != 0;

        StopDTO stopDTO = taskDTO.getStopDTO();
        // A task without a stop shows an empty stop number.
        holder.txtStopNr.setText(stopDTO != null ? String.valueOf(taskDTO.getStopDTO().getStopmumber()) : "");
        holder.txtCustomer.setText(taskDTO.getCustomerDTO().getCustomerName());

        // if title is not set - display notes instead
        holder.txtMessage.setText(!Utils.isEmptyString(taskDTO.getContactDTO().getTitles()) ? taskDTO.getContactDTO().getTitles() : taskDTO.getContactDTO().getContactNotes());

        // Only contacts with a follow-up date above 0 show a priority word; the others show the
        // notification label. The colour is chosen separately: priority 3 is red even on
        // notifications, and everything else is blue.
        holder.txtPriority.setText(taskDTO.getContactDTO().getFollowUpDate() > 0 ? getPriority(taskDTO.getContactDTO().getPriority()) : context.getString(R.string.msgNotification));
        holder.txtPriority.setTextColor(Utils.getColor(taskDTO.getContactDTO().getPriority() == 3 ? R.color.textColorRed : R.color.textColorBlue));

        // INVISIBLE keeps the due area's space, so cards line up whether or not they are
        // follow-ups.
        holder.txtDue.setVisibility(isContactFollowUp ? View.VISIBLE : View.INVISIBLE);
        holder.txtDueDate.setVisibility(isContactFollowUp ? View.VISIBLE : View.INVISIBLE);
        holder.txtNew.setVisibility(taskDTO.getContactDTO().getStatus() == ContactDTO.CONTACTSTATUS_NEW ? View.VISIBLE : View.INVISIBLE);
        if (isContactFollowUp) {
            // A positive compareTo means today is after the due date. Due yesterday shows the red
            // overdue text, while due today gives 0 and shows the formatted date in blue.
            if (LocalDate.now().compareTo(ABSDateUtils.fromLongToLocalDate(taskDTO.getContactDTO().getFollowUpDate())) >= 1) {
                holder.txtDueDate.setTextColor(Utils.getColor(R.color.textColorRed));
                holder.txtDueDate.setText(context.getString(R.string.txtOverdue));
            } else {
                holder.txtDueDate.setTextColor(Utils.getColor(R.color.textColorBlue));
                holder.txtDueDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(context, ABSDateUtils.fromLongToLocalDate(taskDTO.getContactDTO().getFollowUpDate()).atStartOfDay(), false));
            }
        }

        // GONE removes the departure-blocking line entirely when the contact does not need a check
        // before route start.
        holder.txtBlockDeparture.setVisibility(taskDTO.getContactDTO().isCheckBeforeRouteStart() ? View.VISIBLE : View.GONE);
        // A category is shown only for status values below 4 that also have a category; an empty
        // name hides the view.
        String categoryName = (taskDTO.getContactDTO().getStatus() < 4 && taskDTO.getContactDTO().getCategory() != null) ? taskDTO.getContactDTO().getCategory().getTextToShow() : "";
        holder.txtContactCategoryTextToShow.setText(categoryName);
        holder.txtContactCategoryTextToShow.setVisibility(Utils.isEmptyString(categoryName) ? View.GONE : View.VISIBLE);

        // The contact id is stored globally before starting the details screen, which receives the
        // customer id and the route-tasks flag as extras.
        holder.itemView.setOnClickListener((view) -> {
            Intent intent = new Intent(context, MessageDetailsActivity.class);
            intent.putExtra("calledFromRouteTasks", true);
            intent.putExtra("customerId", taskDTO.getCustomerDTO().getId());
            RouteAssistantApp.setCurrentContactID(taskDTO.getContactDTO().getId());
            context.startActivity(intent);

        });

    }

    /**
     * Maps 1, 2 and 3 to low, medium and high; any other value gives an empty label.
     */
    private String getPriority(int priority) {
        switch (priority) {
            case 1:
                return context.getString(R.string.txtLow);
            case 2:
                return context.getString(R.string.txtMedium);
            case 3:
                return context.getString(R.string.txtHigh);
            default:
                return "";

        }
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read directly.
        return routeTaskList.size();
    }


    /**
     * Caches the card's text views once per inflated card, so binding does not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtStopNr;
        private TextView txtCustomer;
        private TextView txtMessage;
        private TextView txtPriority;
        private TextView txtDue;
        private TextView txtDueDate;
        private TextView txtBlockDeparture;
        private TextView txtNew;
        private TextView txtContactCategoryTextToShow;

        ViewHolder(View v) {
            super(v);
            txtStopNr = v.findViewById(R.id.txtStopNr);
            txtCustomer = v.findViewById(R.id.txtCustomer);
            txtMessage = v.findViewById(R.id.txtMessage);
            txtPriority = v.findViewById(R.id.txtPriority);
            txtDue = v.findViewById(R.id.txtDue);
            txtDueDate = v.findViewById(R.id.txtDueDate);
            txtBlockDeparture = v.findViewById(R.id.txtBlockDeparture);
            txtNew = v.findViewById(R.id.txtNew);

            // message category
            txtContactCategoryTextToShow= v.findViewById(R.id.txtContactCategoryTextToShow);
        }
    }

}

/*
 * Lets the user choose which route stops to list: outstanding, undeliverable, delivered, or all.
 * The choice is handed to StopsActivity. The initial filter comes from the PARAM_SELECTED_FILTER
 * argument, and setCheckedFilter ticks the matching radio button. initListeners then attaches a
 * radio group listener that maps each later pick back to a filter constant. OK can store the value
 * as the default before calling the activity, and Cancel only dismisses. Both dialog ends go
 * through these buttons, because back presses and outside taps are disabled.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopsActivity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FilterStopsDialog extends DialogFragment {
    /**
     * Starts as the argument value, or 0 when there are no arguments or the key is missing; radio
     * changes replace it with one of the four constants below.
     */
    private int selectedFilter;
    /**
     * Filter codes shared with the caller through the argument, the stored default and
     * onStopFilterSelected.
     */
    public static final int OUTSTANDING_STOPS = 1;
    public static final int UNDELIVERABLE_STOPS = 2;
    public static final int DELIVERED_STOPS = 3;
    public static final int ALL_STOPS = 4;


    public static final String PARAM_SELECTED_FILTER = "SELECTED_FILTER";
    private RadioButton rbShowAllStops;
    private RadioButton rbShowOnlyDelivered;
    private RadioButton rbShowOutstandingStops;
    private RadioButton rbShowUndeliverable;
    private RadioGroup rgFilter;
    private CheckBox cbStoreAsDefault;
    private Button btnCancel;
    private Button btnOk;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is missing, which setCheckedFilter treats like
            // ALL_STOPS.
            selectedFilter = bundle.getInt(PARAM_SELECTED_FILTER);
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_filter_stops, null);
        initComponents(dialogView);
        initListeners();
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(dialogView)
                .create();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return  alertDialog;
    }

    private void initComponents(View dialogView) {
        rgFilter = dialogView.findViewById(R.id.rgFilter);
        rbShowOutstandingStops = dialogView.findViewById(R.id.rbShowOutstandingStops);
        rbShowUndeliverable = dialogView.findViewById(R.id.rbShowUndeliverable);
        rbShowOnlyDelivered = dialogView.findViewById(R.id.rbShowOnlyDelivered);
        rbShowAllStops = dialogView.findViewById(R.id.rbShowAllStops);
        cbStoreAsDefault = dialogView.findViewById(R.id.cbStoreAsDefault);
        btnOk = dialogView.findViewById(R.id.btnOk);
        btnCancel = dialogView.findViewById(R.id.btnCancel);

        setCheckedFilter();
    }

    private void setCheckedFilter() {
        // Values 1 to 3 check their own button; anything else, such as 0 or ALL_STOPS, checks the
        // all-stops button.
        switch (selectedFilter) {
            case OUTSTANDING_STOPS:
                rbShowOutstandingStops.setChecked(true);
                break;
            case UNDELIVERABLE_STOPS:
                rbShowUndeliverable.setChecked(true);
                break;
            case DELIVERED_STOPS:
                rbShowOnlyDelivered.setChecked(true);
                break;
            default:
                rbShowAllStops.setChecked(true);
                break;
        }
    }

    private void initListeners() {
        // Attached after setCheckedFilter, so the initial check does not change selectedFilter.
        rgFilter.setOnCheckedChangeListener((group, checkedId) -> setSelectedFilter(checkedId));

        btnOk.setOnClickListener(v -> {
            if (cbStoreAsDefault.isChecked()) {
                // Saved under the "RouteStopFilter" key only when the store-as-default box is
                // ticked.
                RouteAssistantApp.setIntegerGlobalValue(selectedFilter, "RouteStopFilter");
            }

            ((StopsActivity) getActivity()).onStopFilterSelected(selectedFilter);
            dismiss();
        });
        btnCancel.setOnClickListener(v -> dismiss());
    }

    private void setSelectedFilter(int checkedId) {
        // R.id values can be case labels only while they are compile-time constants; an ID
        // matching no case leaves selectedFilter unchanged.
        switch (checkedId) {
            case R.id.rbShowOutstandingStops:
                selectedFilter = OUTSTANDING_STOPS;
                break;
            case R.id.rbShowUndeliverable:
                selectedFilter = UNDELIVERABLE_STOPS;
                break;
            case R.id.rbShowOnlyDelivered:
                selectedFilter = DELIVERED_STOPS;
                break;
            case R.id.rbShowAllStops:
                selectedFilter = ALL_STOPS;
                break;
        }

    }
}

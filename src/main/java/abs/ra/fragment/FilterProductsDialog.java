/*
 * Lets the user choose whether the product list shows all products or only those for this
 * consumption point, then hands the choice to OneOffOrderingActivity. The starting value comes
 * from the PARAM_SELECTED_FILTER argument, and setCheckedFilter ticks the matching radio button.
 * After that, the radio group listener keeps selectedFilter in step with the user's picks. OK can
 * store the value as the default, then calls the activity; Cancel only dismisses.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.oneoffordering.OneOffOrderingActivity;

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

public class FilterProductsDialog extends DialogFragment {
    public static final String PARAM_SELECTED_FILTER = "SELECTED_FILTER";
    public static final int ALL_PRODUCTS = 1;
    public static final int THIS_CONSUMPTION_POINT = 2;
    private RadioButton rbAllProducts;
    private RadioButton rbConsumptionPoint;
    private RadioGroup rgFilter;
    private CheckBox cbStoreAsDefault;
    private Button btnCancel;
    private Button btnOk;
    /**
     * Starts as the argument value, or 0 if there are no arguments or the key is missing; any
     * radio change sets it to ALL_PRODUCTS or THIS_CONSUMPTION_POINT.
     */
    private int selectedFilter;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedFilter = bundle.getInt(PARAM_SELECTED_FILTER);
        }
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_filter_products, null);
        // Runs before initListeners, so ticking the initial radio button does not pass through
        // setSelectedFilter.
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
        rbAllProducts = dialogView.findViewById(R.id.rbAllProducts);
        rbConsumptionPoint = dialogView.findViewById(R.id.rbConsumptionPoint);
        cbStoreAsDefault = dialogView.findViewById(R.id.cbStoreAsDefault);
        btnOk = dialogView.findViewById(R.id.btnOk);
        btnCancel = dialogView.findViewById(R.id.btnCancel);

        setCheckedFilter();
    }

    private void initListeners() {
        rgFilter.setOnCheckedChangeListener((group, checkedId) -> setSelectedFilter(checkedId));

        btnOk.setOnClickListener(v -> {
            if (cbStoreAsDefault.isChecked()) {
                // Saved under the "ProductFilter" key only when the store-as-default box is
                // ticked; the activity is told either way.
                RouteAssistantApp.setIntegerGlobalValue(selectedFilter, "ProductFilter");
            }

            ((OneOffOrderingActivity) getActivity()).onProductFilterSelected(selectedFilter);
            dismiss();
        });
        btnCancel.setOnClickListener(v -> dismiss());
    }

    private void setCheckedFilter() {
        // Any value other than THIS_CONSUMPTION_POINT, including 0, shows all products as checked.
        if (selectedFilter != THIS_CONSUMPTION_POINT) {
            rbAllProducts.setChecked(true);
        } else {
            rbConsumptionPoint.setChecked(true);
        }
    }

    private void setSelectedFilter(int checkedId) {
        // Any checked ID other than the consumption-point button maps to ALL_PRODUCTS.
        if (checkedId == R.id.rbConsumptionPoint) {
            selectedFilter = THIS_CONSUMPTION_POINT;
        } else {
            selectedFilter = ALL_PRODUCTS;
        }
    }
}

/*
 * Shows the products of the current stop for one product type, either as a flat list or grouped by
 * consumption point in an expandable list. The product type comes from the fragment arguments, and
 * the flat list is loaded from the database once, when the view is created. The shared view
 * model's showDetails value picks which list is visible. Each adapter is built the first time its
 * mode is shown and is reused on later toggles.
 */
package abs.ra.fragment.tabs;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ConsumptionPointQuantitiesExpandableListAdapter;
import abs.ra.activity.ProductsAdapter;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.ProductQuantitiesPerConsumptionPoint;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.viewmodel.StopProductsSharedViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StopProductsFragment extends Fragment {

    /**
     * Key under which newInstance stores the product type and onCreateView reads it back.
     */
    private static final String ARG_PRODUCT_TYPE = "productType";

    private ListView listViewProducts;
    private ExpandableListView expandableListStopDetailsProducts;
    private List<DeliveryProduct> productList;
    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    private int productType;
    private StopDTO currentStop;
    private StopProductsSharedViewModel stopProductsSharedViewModel;
    private TextView txtProducts;
    private TextView txtPickUp;

    public StopProductsFragment() {
        // Required empty public constructor
    }

    /**
     * Passes the product type through the arguments bundle because the framework recreates
     * fragments with the empty constructor, which keeps the arguments but not fields.
     */
    public static StopProductsFragment newInstance(int productType) {
        final StopProductsFragment fragment = new StopProductsFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_PRODUCT_TYPE, productType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the product type passed as an argument
        Bundle args = getArguments();
        if (args != null) {
            productType = args.getInt(ARG_PRODUCT_TYPE);
        }
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.list_stop_details_products, container, false);
        // Initialize views and data
        initViewsAndData(view);
        // Must run after initViewsAndData, because it reads stopProductsSharedViewModel, which is
        // only assigned there; called earlier it would throw NullPointerException.
        initObservers();

        return view;

    }


    private void initObservers() {
        // Ties the observer to the view's lifecycle, so each toggle of showDetails re-runs
        // populateLists only while this view exists.
        stopProductsSharedViewModel.getShowDetails().observe(getViewLifecycleOwner(), this::populateLists);
    }


    private void initViewsAndData(View view) {
        // Initialize views and data here
        listViewProducts = view.findViewById(R.id.listStopDetailsProducts);
        expandableListStopDetailsProducts = view.findViewById(R.id.expandableListStopDetailsProducts);
        // Returning true consumes group clicks, so the groups expanded in populateLists cannot be
        // collapsed.
        expandableListStopDetailsProducts.setOnGroupClickListener((parent, v, groupPosition, id) -> true);
        txtProducts = view.findViewById(R.id.txtProducts);
        txtPickUp = view.findViewById(R.id.txtPickUp);
        stopProductsSharedViewModel = new ViewModelProvider(requireActivity()).get(StopProductsSharedViewModel.class);

        currentStop = RouteAssistantApp.getCurrentStop();
        // Loaded once per view creation; both modes and every later toggle back to the flat list
        // reuse this list.
        productList = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getProductsDeliverStopDetails(currentStop.getOriginalID(), productType);
        // Hides the pick-up label when no product has isStraightEvenReturnYN set;
        // populateLists(false) below repeats the same check.
        if (productList.stream().filter(DeliveryProduct::isStraightEvenReturnYN).count() == 0) {
            txtPickUp.setVisibility(View.GONE);
        }

        // Always starts in flat-list mode; the grouped view appears only when the observer
        // delivers true.
        populateLists(false);
    }

    private void populateLists(boolean showDetails) {
        if (showDetails) {
            txtProducts.setText(R.string.txtConsumptionPoint);
            // Create an instance of the custom ExpandableListAdapter
            if(expandableListStopDetailsProducts.getAdapter() == null) {
                // Queried only while no adapter is set, so later switches to detail mode show the
                // first result without reading the database again.
                Collection<ProductQuantitiesPerConsumptionPoint> groupedProducts = DatabaseHelper.getInstance()
                        .getDeliveryPickUpDBManager().getProductsDeliverByConsumptionPoint(currentStop.getOriginalID(), productType);
                // For each Consumption Point Create List
                // Group products using Java 8 streams
                List<String> listDataHeader = groupedProducts.stream()
                        .map(ProductQuantitiesPerConsumptionPoint::getConsPointDescription)
                        .distinct()
                        .collect(Collectors.toList());
                Map<String, List<ProductQuantitiesPerConsumptionPoint>> listDataChild =
                        groupedProducts.stream().collect(Collectors.groupingBy(ProductQuantitiesPerConsumptionPoint::getConsPointDescription));
                ConsumptionPointQuantitiesExpandableListAdapter listAdapter = new ConsumptionPointQuantitiesExpandableListAdapter(requireContext(), listDataHeader, listDataChild);
                expandableListStopDetailsProducts.setAdapter(listAdapter);
                // Expand all parent items
                for (int i = 0; i < listDataHeader.size(); i++) {
                    expandableListStopDetailsProducts.expandGroup(i);
                }
            }
            listViewProducts.setVisibility(View.GONE);
            expandableListStopDetailsProducts.setVisibility(View.VISIBLE);
        } else {
            txtProducts.setText(R.string.txtProductsToDeliver);
            // Recomputed on each switch back, because detail mode leaves the label as it was.
            txtPickUp.setVisibility(productList.stream().filter(DeliveryProduct::isStraightEvenReturnYN).count() == 0 ? View.GONE : View.VISIBLE);
            // Adapter is created once; later calls only change visibility.
            if(listViewProducts.getAdapter() == null) {
                ProductsAdapter productsAdapter = new ProductsAdapter(requireActivity(), productList);
                listViewProducts.setAdapter(productsAdapter);
            }
            listViewProducts.setVisibility(View.VISIBLE);
            expandableListStopDetailsProducts.setVisibility(View.GONE);
        }
    }

}

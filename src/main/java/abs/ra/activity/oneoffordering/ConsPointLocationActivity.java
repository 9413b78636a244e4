/*
 * Lists the current customer's consumption points grouped under department headers that can be
 * collapsed, and opens an ordering or delivery screen for the tapped point. The delivery flag from
 * the launching intent decides both which points are loaded and which screen a tap opens. On every
 * resume the data is reloaded and a new adapter is built, so changes made on the screen opened
 * from here show on return. The activity is the click listener for every section it creates.
 */
package abs.ra.activity.oneoffordering;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.oneoffordering.delivernow.OrderDeliveryActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class ConsPointLocationActivity extends AppCompatActivity implements ExpandableCPSection.ClickListener {

    /**
     * Intent extra key. When true the screen works in delivery mode; otherwise it lists points for
     * ordering.
     */
    public static final String KEY_FROM_ORDER_DELIVERY = "fromOrderDelivery";

    /**
     * Departments in key order, each with its consumption points. Rebuilt by refreshData on every
     * resume.
     */
    private Map<DepartmentDTO, List<ConsumptionPointDTO>> departmentCPLMap;
    private SectionedRecyclerViewAdapter sectionedAdapter;
    /**
     * Stays false when the intent has no extras, which selects the ordering mode.
     */
    private boolean fromOrderDelivery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cons_point_location);
        initViewAndData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here rather than in onCreate picks up changes made on the screen that was
        // opened from this list.
        refreshData();
    }

    /**
     * <p>
     * This method initializes the views and data for the screen
     */
    private void initViewAndData() {

        if(getIntent().getExtras() != null)
            fromOrderDelivery = getIntent().getBooleanExtra(KEY_FROM_ORDER_DELIVERY, false);

        //Retrieve the Customer from the current context
        CustomerDTO customerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        TextView accountNumber = (TextView) findViewById(R.id.accountNumber);

        if (customerDTO != null){
            txtCustomerName.setText(customerDTO.getCustomerName());
            accountNumber.setText(String.valueOf(customerDTO.getCustomerNumber()));
        }

        //SET THE ACTIONBAR
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    private void refreshData() {

        List<ConsumptionPointDTO> consumptionPointList;

        //cons points are only those with ordered products - through a delivery perspective
        if (fromOrderDelivery) {
            // In delivery mode only points with ordered products are listed. Unlike the ordering
            // branch, this query takes no customer ID.
            consumptionPointList = DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsWithOrderedProducts();

            // With exactly one point there is nothing to choose, so that point becomes current and
            // the delivery screen opens in place of this one.
            if (consumptionPointList.size() == 1) {
                RouteAssistantApp.setCurrentConsumptionPointID(consumptionPointList.get(0).getId());
                startActivity(new Intent(getApplicationContext(), OrderDeliveryActivity.class));
                finish();
            }
        } else {
            consumptionPointList = DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsPerCustomer(RouteAssistantApp.getCurrentCustomerID());
        }

        //Group the consumption points by department
        Map<DepartmentDTO, List<ConsumptionPointDTO>> groupByDepMap = consumptionPointList.stream().collect(Collectors.groupingBy(ConsumptionPointDTO::getDepartment));
        // A TreeMap without a comparator orders departments by their natural ordering, so
        // DepartmentDTO must be Comparable or putAll throws ClassCastException.
        departmentCPLMap = new TreeMap<>(); //will be sorted based upon the keys, ascending by default, by using the natural comparator of the keys
        departmentCPLMap.putAll(groupByDepMap);
        refreshRecyclerView();
    }

    private void refreshRecyclerView() {
        // A fresh adapter with fresh sections is built each time, so every section starts expanded
        // again after a refresh.
        sectionedAdapter = new SectionedRecyclerViewAdapter();

        for(Map.Entry<DepartmentDTO, List<ConsumptionPointDTO>> depCPLEntry : departmentCPLMap.entrySet()) {
            if (!depCPLEntry.getValue().isEmpty()) {
                sectionedAdapter.addSection(new ExpandableCPSection(String.valueOf(depCPLEntry.getKey().getDepartmentDescription()),
                        depCPLEntry.getValue(), this, fromOrderDelivery));
            }
        }
        RecyclerView recyclerView = findViewById(R.id.rvConsPoint);
        recyclerView.setLayoutManager(new LinearLayoutManager(RouteAssistantApp.getContext()));
        recyclerView.setAdapter(sectionedAdapter);
    }

    @Override
    public void onHeaderRootViewClicked(@NonNull ExpandableCPSection section) {
        final SectionAdapter sectionAdapter = sectionedAdapter.getAdapterForSection(section);

        final boolean oldExpandedState = section.isExpanded();
        // The size must be read before toggling, because getContentItemsTotal returns zero once
        // collapsed. For example, a section of 4 points collapses with notifyItemRangeRemoved(0,
        // 4).
        final int sizeBeforeCollapsing = section.getContentItemsTotal();

        section.setExpanded(!oldExpandedState);
        // Rebinding the header makes its arrow icon follow the new state.
        sectionAdapter.notifyHeaderChanged();

        if (oldExpandedState) {
            sectionAdapter.notifyItemRangeRemoved(0, sizeBeforeCollapsing);
        } else {
            sectionAdapter.notifyAllItemsInserted();
        }
    }

    @Override
    public void onItemRootViewClicked(@NonNull ExpandableCPSection section, int itemAdapterPosition) {
        // The adapter position counts all headers and items, so it is first converted to an index
        // inside this section's list.
        final int itemRelativePosition = sectionedAdapter.getPositionInSection(itemAdapterPosition);
        ConsumptionPointDTO clickedConsumpPoint = section.getClickedCPL(itemRelativePosition);
        // The chosen point is stored as current before the delivery or ordering screen starts.
        RouteAssistantApp.setCurrentConsumptionPointID(clickedConsumpPoint.getId());
        startActivity(fromOrderDelivery ? (new Intent(getApplicationContext(), OrderDeliveryActivity.class)) : (new Intent(getApplicationContext(), OneOffOrderingActivity.class)));
    }
}

/*
 * Shows the pending order delivery lines for the current customer's selected consumption point,
 * lets the user edit their quantities, and saves them. The transaction list loaded in
 * initViewAndData is shared with OrderDeliveryAdapter. Its quantity fields write each line's long1
 * back into that list and call refreshTotalPrice, so the total and the later save always work on
 * the same in-memory objects. Saving deletes zero-quantity lines and stamps the rest with the PO
 * number. It then moves on to settlement, returns to the customer's action screen, or simply
 * closes. Pressing back only warns and closes without writing anything.
 */
package abs.ra.activity.oneoffordering.delivernow;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActionActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.DividerItemDecoration;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class OrderDeliveryActivity extends AppCompatActivity {

    private CustomerDTO currentCustomer;
    private TextView tvNetSalesValue;
    private EditText txtPoNumber;

    private ConsumptionPointDTO selectedConsumptionPointDTO;
    /**
     * Number of price decimal places from the app settings, read once when the activity is
     * constructed.
     */
    private final int numberOfDecimals = RouteAssistantApp.getNoOfPriceDecimals();

    /**
     * Loaded once per screen. The adapter edits these rows in place, and they are persisted only
     * in onSaveAction.
     */
    private List<TransactionDTO> orderTransactions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerOnBackPressed();
        setContentView(R.layout.activity_order_delivery);
        initViewAndData();
    }

    /**
     * The enabled callback replaces the default back behaviour. The user must acknowledge a
     * warning that cannot be cancelled, and OK finishes the screen without saving the edited
     * quantities.
     */
    private void registerOnBackPressed()
    {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                AlertDialog.Builder builder = new AlertDialog.Builder(OrderDeliveryActivity.this);
                builder.setTitle(getResources().getString(R.string.titleWarning));
                builder.setMessage(getResources().getString(R.string.msgConfirmDeliveryMade));
                builder.setCancelable(false);
                builder.setNeutralButton(getResources().getString(R.string.ok), (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                }).show();
            }
        });
    }

    private void initViewAndData() {

        // Everything on this screen is keyed by the customer and consumption point ids held in
        // RouteAssistantApp.
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        TextView accountNumber = (TextView) findViewById(R.id.accountNumber);
        TextView tvDepartmentName = (TextView) findViewById(R.id.tvDepartmentName);
        TextView tvCPName = (TextView) findViewById(R.id.tvCPName);
        tvNetSalesValue = (TextView) findViewById(R.id.tvNetSalesValue);
        txtPoNumber = (EditText) findViewById(R.id.txtPoNumber);

        RelativeLayout layoutDepartment = (RelativeLayout) findViewById(R.id.layoutDepartment);

        txtCustomerName.setText(currentCustomer.getCustomerName());
        accountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));

        selectedConsumptionPointDTO = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());

        List<ConsumptionPointDTO> consPointList = DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsPerCustomer(RouteAssistantApp.getCurrentCustomerID());
        // With a single consumption point the department block is hidden. Otherwise the selected
        // point's department and description are filled in.
        if(consPointList.size()==1)
        {
            layoutDepartment.setVisibility(View.GONE);
        }else
        {
            String departmentDesc = selectedConsumptionPointDTO.getDepartment().getDepartmentDescription();
            String cpDesc = selectedConsumptionPointDTO.getConsPointDescription();
            tvDepartmentName.setText(departmentDesc);
            tvCPName.setText(cpDesc);
        }
        orderTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllOrderDeliveryTransactions(selectedConsumptionPointDTO.getId());
        // Must run after tvNetSalesValue has been found, because refreshTotalPrice writes into it.
        refreshTotalPrice();

        createRecyclerView();

        String poNumber;
        // Reads the first transaction, so the list must hold at least one line. A PO already
        // stored on that line wins; otherwise the customer's sales note PO is prefilled. A null or
        // empty result leaves the field blank.
        if (Utils.isEmptyString(orderTransactions.get(0).getString1())) {
            poNumber = currentCustomer.getSalesNotPO();
        } else {
            poNumber = orderTransactions.get(0).getString1();
        }
        if (poNumber != null && !poNumber.isEmpty()) {
            txtPoNumber.setText(poNumber);
        }

        // Only the hint marks the field as required here; the check itself happens on save.
        if (currentCustomer.isSalesNotePOMandatory()) {
            txtPoNumber.setHint(R.string.requiredFieldRed);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void createRecyclerView() {
        OrderDeliveryAdapter orderDeliveryAdapter = new OrderDeliveryAdapter(this, orderTransactions, selectedConsumptionPointDTO);
        RecyclerView rvOrderDeliveryProducts = (RecyclerView) findViewById(R.id.rvOrderDeliveryProducts);
        rvOrderDeliveryProducts.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        rvOrderDeliveryProducts.setItemAnimator(new DefaultItemAnimator());
        rvOrderDeliveryProducts.addItemDecoration(new DividerItemDecoration(this, 1));
        rvOrderDeliveryProducts.setAdapter(orderDeliveryAdapter);
    }

    /**
     * Sums unit price (double1) times quantity (long1) over all lines, rounds to the configured
     * price decimals and formats the result with two decimals. For example, lines of 1.5 x 4 and
     * 2.25 x 2 give 6.0 + 4.5 = 10.5. The adapter calls this each time a quantity changes.
     */
    public void refreshTotalPrice() {
        double sumProdPrice = orderTransactions.stream()
                .mapToDouble(transaction -> transaction.getDouble1() * transaction.getLong1()).sum();
        double roundSalesValue = Utils.round(sumProdPrice, numberOfDecimals);

        String formattedSalesValue = Utils.formatDouble(roundSalesValue, 2);

        tvNetSalesValue.setText(formattedSalesValue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_order_delivery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // A mandatory PO must be non-empty before saving. On failure the toast is shown and
            // the item still counts as handled. Whitespace-only text passes this check.
            if (currentCustomer.isSalesNotePOMandatory() && txtPoNumber.getText().toString().isEmpty()) {
                CustomToast.showShort(this, getString(R.string.msgPOCannotBeEmpty));
                return true;
            } else {
                onSaveAction();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSaveAction() {
        for (TransactionDTO transaction : orderTransactions) {
            // Lines left at quantity 0 are removed from the database. The rest get the PO text in
            // string1 and long2 set to 1 before being updated.
            if (transaction.getLong1() == 0) {
                DatabaseHelper.getInstance().getTransactionDBManager().delete(transaction);
            } else {
                transaction.setString1(txtPoNumber.getText().toString());
                transaction.setLong2(1L);
                DatabaseHelper.getInstance().getTransactionDBManager().update(transaction);
            }
        }

        // When this query returns true, the screen just finishes.
        boolean filledAllOrderDelivTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsNotFilledOrderTransactionsForConsumptionPoint(selectedConsumptionPointDTO.getId(), true);
        if (filledAllOrderDelivTrans) {
            finish();
        } else {
            // Otherwise it checks the order delivery transactions fetched with -1L. If there are
            // none, the user is told so and sent back to the off-cycle or stop action screen,
            // clearing the activities above it.
            List<TransactionDTO> allOrderDelivTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getAllOrderDeliveryTransactions(-1L);
            if (allOrderDelivTransactions.isEmpty()) {
                CustomToast.showShort(this, getString(R.string.msgNoOrders));
                Intent intent;
                if (RouteAssistantApp.isOffCycleMode()) {
                    intent = new Intent(OrderDeliveryActivity.this, OffCycleCustomerActionActivity.class);
                } else {
                    intent = new Intent(OrderDeliveryActivity.this, StopActionsActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                OrderDeliveryActivity.this.startActivity(intent);
            } else {
                // Deleted zero lines are still in the in-memory list, so this is true only when
                // every line on this screen had quantity 0. In that case this screen closes as
                // settlement opens; otherwise it stays on the back stack beneath settlement.
                boolean noOrderedQuantity = orderTransactions.stream().noneMatch(transaction -> transaction.getLong1() > 0);
                if (noOrderedQuantity) {
                    startActivity(new Intent(this, SettleDeliveryActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(this, SettleDeliveryActivity.class));
                }
            }
        }
    }
}

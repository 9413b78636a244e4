/*
 * Shows the wearers of the current customer in a searchable list and lets the user open a wearer's
 * inventory, cancel a wearer's pending transaction, add a wearer, or open work orders and customer
 * accountability. The stop and customer come from IDs held in RouteAssistantApp. The chosen
 * wearer, list index and transaction type are written back there so other screens and the yes/no
 * dialog callbacks can read them. onResume rebuilds the adapter from the database each time, so
 * changes made on other screens show on return. A long click opens a QuestionYesNoDialog whose
 * actionYes cancels the transaction matching the stored type and then reloads the list.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ReturnItemsProcess;
import abs.ra.activity.weareraccountability.CustomerAccountabilityActivity;
import abs.ra.activity.workordervisibility.SelectGarmentOrderActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.MaaTemplateUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Registered as the QuestionYesNoDialog listener, so the dialog's buttons call actionYes and
 * actionNo on this activity.
 */
public class WearersActivity extends AppCompatActivity implements
                                                       QuestionYesNoDialog.QuestionYesNoDialogListener {

    private static final String TAG = WearersActivity.class.getName();

    private WearersAdapter m_wearersAdapter;
    private ListView m_wearersList;
    private TextView m_txtNrOfWearers;
    /**
     * Count of listed wearers minus those pending a quit (type 301) or already inactive; set by
     * refreshData and read by onPrepareOptionsMenu to disable the work-orders item when it is
     * zero.
     */
    private int m_numberOfActiveWearers;
    //Current customer
    private CustomerDTO m_currentCustomer;
    private StopDTO m_currentStop;
    /**
     * Non-null only between onStart and onStop; used as the toast context in onLongClickListView,
     * which runs on long clicks while the activity is visible.
     */
    protected Activity m_currentAct;
    /**
     * These menu flags are computed once in onCreate and not recomputed in onResume, so the menu
     * follows the data as it was when the activity was created.
     */
    private boolean hasShowWO;
    private boolean hasWorkOrders;
    private boolean showAccountability;
    private boolean raShowDepartment;
    private AppCompatAutoCompleteTextView m_editSearch;
    private TextWatcher searchWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and swallowed, so the activity stays open with
        // whatever fields were assigned before the failure.
        try {
            //Default stuff
            super.onCreate(savedInstanceState);

            //Set the layout
            setContentView(R.layout.activity_wearers);

            TextView txtCustomerName = (TextView)findViewById(R.id.txtCustomerNameHeader);
            TextView txtAccountNo = (TextView) findViewById(R.id.txtAccountNoHeader);
            m_txtNrOfWearers  = (TextView)findViewById(R.id.txtNrOfWearers);

            // The stop is kept for its access mode, which gates both cancelling transactions and
            // adding wearers.
            m_currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

            m_currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

            txtCustomerName.setText(m_currentCustomer.getCustomerName());
            txtAccountNo.setText(String.valueOf(m_currentCustomer.getCustomerNumber()));
            hasShowWO = RouteAssistantApp.getBooleanConfigurationValue("SHOWWO");
            hasWorkOrders = DatabaseHelper.getInstance().getWorkOrderDBManager().hasWorkOrders(m_currentCustomer.getId(), -1L);
            showAccountability=RouteAssistantApp.hasModule("SHOWACCOUNTABILITY");
            raShowDepartment=RouteAssistantApp.hasModule("RASHOWDEPARTMENT");
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    @Override
    protected void onResume() {
        // Rebuilding the list on every resume picks up wearers added, edited or cancelled on the
        // screens this one starts.
        initWearerListView();
        super.onResume();
    }

    /**
     * Listeners are attached after refreshData because that is where m_wearersList is looked up;
     * on the first resume the field is still null before that call.
     */
    private void initWearerListView() {
        refreshData();

        //Listen to the on click events
        m_wearersList.setOnItemClickListener((parent, view, position, id) -> {
            //Go to the Wear Inventory (same as a on item click)
            onClickListView(position);
        });

        m_wearersList.setOnItemLongClickListener((parent, view, position, id) -> {
            onLongClickListView(parent,position);
            return true;
        });
    }
    /**
     * Selects a wearer for cancellation. It clears any row highlight, stores the wearer ID and
     * index in RouteAssistantApp, reloads the wearer, and returns early when there is no
     * transaction or cancelling is blocked. Only when every check passes are the transaction type
     * stored and the yes/no dialog shown; actionYes later reads that type and wearer ID.
     */
    private void onLongClickListView(@SuppressWarnings("rawtypes") AdapterView parent, int position) {
        for(int i =0; i < parent.getChildCount(); i++) {
            parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
        // getItemId resolves through the adapter's filtered list, so the position maps to the
        // wearer shown even during a search; an out-of-range position yields ID 0.
        RouteAssistantApp.setCurrentWearerID(m_wearersAdapter.getItemId(position));
        RouteAssistantApp.setSelectedWearerIndex(position);
        WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        // refresh reloads the wearer's fields from the database so the checks below see current
        // data.
        DatabaseHelper.getInstance().getWearerDBMgr().refresh(wearerDTO);
        if (wearerDTO.getTransaction() == null) { //no transaction exists
            return;
        }
        // Outside off-cycle mode, a stop whose access mode is 3 refuses cancellation with the
        // route-completed message; the same test disables the add-wearer menu item.
        if (!RouteAssistantApp.isOffCycleMode() && m_currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
            CustomToast.showLong(m_currentAct, getResources().getString(R.string.msgTransactionRouteCompleted));
            return;
        }

        // In off-cycle mode, a wearer for which existsRTSTransactions reports true cannot have its
        // transaction cancelled here.
        if (RouteAssistantApp.isOffCycleMode() && DatabaseHelper.getInstance().getTransactionDBManager().existsRTSTransactions(wearerDTO.getId())) {
            CustomToast.showLong(m_currentAct, getResources().getString(R.string.msgOffCycleWearer));
            return;
        }
        // A transaction with status 2 is refused with the msgTransactionCancelUpload message
        // instead of a confirmation.
        if (wearerDTO.getTransaction() != null && wearerDTO.getTransaction().getStatus().intValue() == 2) {
            CustomToast.showLong(m_currentAct, getResources().getString(R.string.msgTransactionCancelUpload));
            return;
        }
        //show confirmation
        TransactionDTO transactionDTO = wearerDTO.getTransaction();
        // Stored globally because the dialog callbacks take no arguments; actionYes switches on
        // this value and actionNo resets it to -1.
        RouteAssistantApp.setCurrentTransactionType(transactionDTO.getType());
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        // Picks the label inserted into the question, for example type 311 gives the modifyWearer
        // text; a type other than 300, 301, 311 or 350 leaves the label empty.
        String transactionType = "";
        switch(transactionDTO.getType()){
            case 301:
                transactionType = getResources().getString(R.string.quitWearer);
                break;
            case 300:
                transactionType = getResources().getString(R.string.addWearer);
                break;
            case 311:
                transactionType = getResources().getString(R.string.modifyWearer);
                break;
            case 350:
                transactionType = getResources().getString(R.string.titleWearerTransfer);
                break; //wearer transfer
        }
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE",getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE",getResources().getString(R.string.msgAreyouSureCancelTransaction)+ " "+transactionType+"?");
        dialog.setArguments(args);
        // The question text also serves as the fragment tag.
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.msgAreyouSureCancelTransaction)+" "+transactionType+"?");
    }

    /**
     * Opens the wearer's inventory after storing the tapped wearer's ID and list index;
     * refreshData uses the index to scroll back to the same row on return.
     */
    private void onClickListView(int position) {
        Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);

        //Set current wearerID
        RouteAssistantApp.setCurrentWearerID(m_wearersAdapter.getItemId(position));
        RouteAssistantApp.setSelectedWearerIndex(position);
        //Go to the next activity
        startActivity(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        //When the activity starts hold the reference to this
        m_currentAct = this;
    }

    @Override
    protected void onStop() {
        super.onStop();

        //When the activity stops nullify it
        m_currentAct = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_wearers_menu, menu);
        // Expanding and collapsing the search action drives the adapter's filter through
        // SearchWearerActionExpandListener.
        menu.findItem(R.id.action_seach).setOnActionExpandListener(new SearchWearerActionExpandListener());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_add_wearer:
                // When the customer must use lockers, adding is allowed only while at least one
                // free locker exists; otherwise a toast explains why and nothing starts.
                if(m_currentCustomer.isUseLockerObligated()){
                    if(DatabaseHelper.getInstance().getLockerDBMgr().hasCustomerAnyFreeLockers(m_currentCustomer.getId())){
                        startAddWearer();
                    }else{
                        CustomToast.showLong(getApplicationContext(), getString(R.string.msgNoAvailableLockers));
                    }
                }else{
                    startAddWearer();
                }
                return true;

            case R.id.action_show_work_orders:
                startActivity(new Intent(getApplicationContext(), SelectGarmentOrderActivity.class));
                return true;
            case R.id.action_customer_accountability:
                startActivity(new Intent(getApplicationContext(), CustomerAccountabilityActivity.class));
                return true;

        }
        // Every selection is reported as handled, including unknown item IDs, so
        // super.onOptionsItemSelected is never called.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Work orders are visible only when SHOWWO is configured. They are disabled and dimmed
        // when there are no active wearers or the customer has no work orders.
        MenuItem item =  menu.findItem(R.id.action_show_work_orders);
        item.setVisible(hasShowWO);
        if (m_numberOfActiveWearers == 0 || !hasWorkOrders) {
            item.setEnabled(false);
            Drawable icon = item.getIcon();
            // mutate gives this item its own drawable state, so the alpha change does not spread
            // to other users of the same icon; 70 of 255 is about 27% opacity.
            icon.mutate().setAlpha(70);    // values between 0-255
            item.setIcon(icon);
        }
        item = menu.findItem(R.id.action_add_wearer);
        // Adding wearers follows the same access-mode-3 rule used for cancelling outside off-cycle
        // mode.
        if(!RouteAssistantApp.isOffCycleMode() && m_currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS) {
            item.setEnabled(false);
            Drawable icon = item.getIcon();
            icon.mutate().setAlpha(70);    // values between 0-255
            item.setIcon(icon);
        }
        MaaTemplateUtils.applyTemplate(item, "action_add_wearer");

        item = menu.findItem(R.id.action_customer_accountability);
        item.setVisible(showAccountability);
        // Accountability is disabled in off-cycle mode and when existsWearerAccountability reports
        // nothing for these arguments.
        if(RouteAssistantApp.isOffCycleMode() || !DatabaseHelper.getInstance().getWearerAccountabilityDBManager().existsWearerAccountability(null, false, true)) {
            item.setEnabled(false);
            Drawable icon = item.getIcon();
            icon.mutate().setAlpha(70);    // values between 0-255
            item.setIcon(icon);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Reloads the wearers, recounts the active ones and installs a fresh adapter, so any filtered
     * view is replaced by the full list.
     */
    private void refreshData(){
        //Find all of the wearers at this customer
        List<WearerDTO> wearersData = DatabaseHelper.getInstance().getWearerDBMgr().getAllWearersForCustomer(m_currentCustomer.getId(),raShowDepartment);
        //Set the number of wearers
        m_numberOfActiveWearers = wearersData.size();
        // Starts from the total and subtracts each wearer pending a quit (type 301) or whose
        // inactive date is before today; a wearer matching both is subtracted once. Example: 5
        // wearers, one quitting and one inactive since yesterday, shows 3.
        if(!wearersData.isEmpty()){
            for(WearerDTO wearerDTO: wearersData){
                if(wearerDTO.getTransaction() != null && wearerDTO.getTransaction().getType() == 301){
                    //do nothing
                }else if(wearerDTO.getDateInactive() < ABSDateUtils.getLocalDateLong()){
                    //do nothing
                }else{
                    // Wearers that are neither quitting nor inactive skip the decrement.
                    continue;
                }
                m_numberOfActiveWearers = m_numberOfActiveWearers - 1;
            }
        }
        m_txtNrOfWearers.setText(String.valueOf(m_numberOfActiveWearers));

        m_wearersAdapter = new WearersAdapter(getApplicationContext(),this,wearersData, raShowDepartment);

        //Find the list view in the layout
        m_wearersList = (ListView) findViewById(R.id.listWearers);

        //Set the customer adapter for this list
        m_wearersList.setAdapter(m_wearersAdapter);
        // Index 0 is skipped because a fresh list already starts at the top; otherwise the list
        // returns to the wearer last opened or long-clicked.
        if(RouteAssistantApp.getSelectedWearerIndex()!=0){
            m_wearersList.smoothScrollToPosition(RouteAssistantApp.getSelectedWearerIndex());
            m_wearersList.setSelection(RouteAssistantApp.getSelectedWearerIndex());
        }
        m_wearersAdapter.wearersList = wearersData;
        // Reset the hole list
        runOnUiThread(() -> m_wearersAdapter.notifyDataSetChanged());
    }

    /**
     * Cancels the pending transaction of the wearer chosen in onLongClickListView, picking the
     * cancel call by the type stored there. It then reloads the list in every case, so status
     * labels and the active count update.
     */
    @Override
    public void actionYes() {
        switch (RouteAssistantApp.getCurrentTransactionType()){
            case 300:
                DatabaseHelper.getInstance().getTransactionDBManager().cancelAddWearerTrans(RouteAssistantApp.getCurrentWearerID());
                break;
            case 311:
                DatabaseHelper.getInstance().getTransactionDBManager().cancelEditWearerTrans(RouteAssistantApp.getCurrentWearerID(), -311, 311);
                break;
            case 350:
                DatabaseHelper.getInstance().getTransactionDBManager().cancelTransferWearerTrans();
                break;
            case 301:
                // A quit whose return items are already billed as charged is not cancelled; the
                // user is asked to undo the billing first.
                boolean hasBillNowAndBilled = ReturnItemsProcess.isBilledStatusCharged(DatabaseHelper.getInstance().getWearerDBMgr().getReturnItems(RouteAssistantApp.getCurrentWearerID(),m_currentCustomer.getId()));
                if(hasBillNowAndBilled){
                    Toast.makeText(this, getResources().getString(R.string.msgUndoBillForCancelWearerTransaction), Toast.LENGTH_SHORT).show();
                }else{
                    //cancel wear transaction
                    DatabaseHelper.getInstance().getTransactionDBManager().cancelQuitWearerTrans(RouteAssistantApp.getCurrentWearerID());

                    // With the SMARTBARCODES module, the garment IDs for the wearer's inventory
                    // lines are set to N for being returned, since the quit is cancelled; distinct
                    // keeps each inventory ID once.
                    if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
                        //Get return items and marks that they doesn't have to be returned
                        List wearerInventIds = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                                .getAllWearerInventoriesForWearer(RouteAssistantApp.getCurrentWearerID())
                                .stream().map(WearerInventoryDTO::getWearerInventoryID).distinct().collect(Collectors.toList());
                        DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(wearerInventIds, "N");
                    }
                }
                break;
        }
        refreshData();
    }

    @Override
    public void actionNo() {
        // Declining only resets the stored type to -1; nothing is cancelled and the list is not
        // reloaded.
        RouteAssistantApp.setCurrentTransactionType(-1);

    }

    /**
     * Ties the search action view to the adapter's filter: expanding focuses the field and filters
     * as the user types, and collapsing restores the full list.
     */
    private class SearchWearerActionExpandListener implements MenuItem.OnActionExpandListener {
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            m_editSearch = item.getActionView().findViewById(R.id.actvSearch);
            m_editSearch.setText("");
            // A null constraint makes the filter return the unfiltered wearer list.
            m_wearersAdapter.getFilter().filter(null);
            //hide the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The window supplies the token needed to hide the keyboard, even when no view has focus.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            m_editSearch = item.getActionView().findViewById(R.id.actvSearch);
            // Each keystroke re-runs the filter with the whole current text; results are published
            // asynchronously when filtering finishes.
            if (searchWatcher != null) {
                m_editSearch.removeTextChangedListener(searchWatcher);
            }
            searchWatcher = new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    m_wearersAdapter.getFilter().filter(s);
                }
            };
            m_editSearch.addTextChangedListener(searchWatcher);
            m_editSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            // SHOW_FORCED opens the keyboard even though focus was set from code.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            return true;
        }

    }

    /**
     * Prepares shared state for creating a wearer: transaction type 300 (the type the adapter
     * labels as added), add-alike mode off, and wearer and wearer-inventory IDs set to -1, then
     * opens WearerActivity.
     */
    private void startAddWearer() {
        RouteAssistantApp.setCurrentTransactionType(300);
        RouteAssistantApp.setAddALikeMode(false);
        RouteAssistantApp.setCurrentWearerID(-1L);
        RouteAssistantApp.setCurrentWearerInventoryID(-1L);
        Intent intent = new Intent(getApplicationContext(), WearerActivity.class);
        startActivity(intent);
    }
}

/*
 * Shows the stops of the current route with a status filter and a text search, and lets the user
 * drag stops into a new order, saving each renumbered stop as a transaction. On every resume,
 * refreshData reloads configuration, the route and the stop list, then rebuilds the adapter and
 * HoverOperation and scrolls to a relevant stop. The menu switches reorder mode on and off through
 * enterInDragMode and exitFromReorderStops; the swapMode flag changes what clicks, long clicks,
 * scrolling and back do. Saving picks a transaction type and writes one transaction per changed
 * stop. Answers from the shared yes/no dialog come back through actionYes and actionNo, which
 * route them by the question flags set when the dialog was shown.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.adapter.DynamicRecyclingView;
import abs.ra.activity.adapter.HoverOperation;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.activity.routetasks.RouteTasksActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.FilterStopsDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.fragment.StopNumberDialog;
import abs.ra.helpers.ExportedIntent;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservices.rest.ContactDataSyncRestProcess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class StopsActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Also passed to setOffCycleCalledFromActivity as the caller identifier when the off-cycle
     * screen is opened.
     */
    private static final String TAG = StopsActivity.class.getName();

    // Transaction types used for stop reordering
    private static final int TYPE_STOP_MOVE_PERMANENT = 203;
    private static final int TYPE_STOP_MOVE_TEMPORARILY = 208;
    /**
     * Zero stops are always saved with the combined type, and an existing combined record can
     * later be rewritten with the permanent type.
     */
    private static final int TYPE_STOP_COMBINED = 217;

    /**
     * True only between enterInDragMode and exitFromReorderStops; each instance of this activity
     * keeps its own value.
     */
    private boolean swapMode;
    /**
     * hasMessages is cached by refreshData and drives the messages menu item; isPermanentMode
     * picks the stop list to load and the save path; changeStopNrDialogShown keeps the stop number
     * dialog from reopening on each click.
     */
    private boolean hasMessages, isPermanentMode, isLoadOffCycleCustomersActive, changeStopNrDialogShown;
    private DynamicRecyclingView dynamicRecyclingView;
    /**
     * Backs the adapter and the HoverOperation; onStopFilterSelected changes it in place, while
     * saveStopOrderTransaction replaces it with the drag view's list.
     */
    private List<StopDTO> stopList;
    private TextWatcher searchWatcher;
    private List<TransactionDTO> contactTransactions;
    private StopsAdapter stopAdapter;
    private AppCompatAutoCompleteTextView editSearch;
    private LinearLayout layoutFilter;
    private LinearLayout layoutBanner;
    private boolean previewRouteMode;
    private TextView txtFilter;
    private Toast toast = null;
    /**
     * 1 to 3 select a status filter and 4 shows every stop; reordering is only offered while this
     * is 4.
     */
    private int currentStopFilter;

    private MenuItem miOrderTempStops, miOrderPermStops, miOffCycle, miSearchStop, miSaveOrderStops, miCancelOrderStops, miMessages, miSyncMessages, miFilter;

    private HoverOperation hoverOperation;

    private RouteDTO currentRoute;

    /**
     * Value of the STOPORDERCHANGE setting: 1 offers only temporary reordering, 2 offers temporary
     * and permanent, any other value offers neither.
     */
    private int stopOrderChangeSS;
    /**
     * Record which question the shared yes/no dialog is asking; both false means the
     * combined-stops question from the save action.
     */
    private boolean discardChangesQuestion, changeStopFilterQuestion;
    /**
     * Read from the launching intent; when true, back opens RouteDetailsActivity instead of
     * finishing.
     */
    private boolean openedFromOtherApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Registered with this activity as lifecycle owner, so the callback is removed when
            // the activity is destroyed.
            registerOnBackPressed();
            setContentView(R.layout.activity_stops);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Must run before initListeners, which attaches listeners to the list view found here;
            // stop data is loaded later, in onResume.
            initComponents();
            initListeners();
        } catch (Exception e) {
            // Any setup failure is only logged, which can leave the screen partly initialised.
            RaLog.e(TAG, "", e);
        }
    }

    private void registerOnBackPressed() {
        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In reorder mode, back never leaves the screen: it either asks whether to discard
                // renumbered stops or just leaves reorder mode.
                if (swapMode) {
                    if (existsUnsavedTransactions()) {
                        showMessageDialog(getResources().getString(R.string.msgUnsavedChanges));
                        // Set after the dialog is shown because the answer arrives later through
                        // actionYes or actionNo.
                        discardChangesQuestion = true;
                    } else
                        exitFromReorderStops();
                    closeToast();
                }
                else if (openedFromOtherApp) {
                    // CLEAR_TOP removes activities above an existing RouteDetailsActivity, and the
                    // same extra is passed on so that screen also knows it was opened from
                    // outside.
                    Intent intent = new Intent(getApplicationContext(), RouteDetailsActivity.class);
                    intent.putExtra(ExportedIntent.STOPS_ACTIVITY.getExportedValue(), true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                else {
                    // Disabling this callback first lets the dispatcher fall through to the
                    // default back handling instead of calling this handler again.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloads on every resume outside reorder mode so changes made in stop details, off-cycle
        // or route task screens show up; false loads the filtered list, not the reorder list.
        if (!swapMode)
            refreshData(false);
        super.onResume();
    }

    private void initComponents() {
        layoutFilter = findViewById(R.id.layoutFilter);
        txtFilter = findViewById(R.id.txtFilter);
        layoutBanner = findViewById(R.id.layoutBanner);
        dynamicRecyclingView = findViewById(R.id.listStop);
        // The screen starts from the app-wide filter value; later choices only change the field.
        currentStopFilter = RouteAssistantApp.getRouteStopFilter();
        openedFromOtherApp = getIntent().getBooleanExtra(ExportedIntent.STOPS_ACTIVITY.getExportedValue(), false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initListeners() {
        dynamicRecyclingView.setOnItemClickListener((parent, view, position, id) -> {
            if (swapMode) {
                // A stop numbered 0 opens the stop number dialog only once, until
                // setChangeStopNrDialogShown(false) is called.
                if (stopAdapter.getItem(position).getStopmumber() == 0 && !changeStopNrDialogShown) {
                    showChangeStopNrDialog(stopAdapter.getItemId(position));
                    setChangeStopNrDialogShown(true);
                }
                closeToast();
            } else {
                Intent intent = new Intent(getApplicationContext(), StopDetailsActivity.class);
                // The stop is passed through the global current stop id, not the intent; the
                // refreshData extra is read by StopDetailsActivity.
                RouteAssistantApp.setCurrentStopID(stopAdapter.getItemId(position));
                intent.putExtra("refreshData", true);
                startActivity(intent);
            }
        });

        dynamicRecyclingView.setOnItemLongClickListener((parent, view, position, id) -> {
            if (swapMode) {
                // Stops numbered 0 cannot be dragged; startMoveById uses the row id from the
                // listener.
                if (stopAdapter.getItem(position).getStopmumber() != 0)
                    dynamicRecyclingView.startMoveById(id);
                else
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgStopsWithNumber0CannotBeMoved));
                closeToast();
            } else {
                // Clears the background of the rows currently on screen, which are the only child
                // views the list holds.
                for (int i = 0; i < parent.getChildCount(); ++i) {
                    parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }

                RouteAssistantApp.setCurrentStopID(stopAdapter.getItemId(position));

                // Cancelling the arrival is offered only when the stop manager reports the stop as
                // only arrived.
                if (DatabaseHelper.getInstance().getStopDbMgr().isStopOnlyArrived(RouteAssistantApp.getCurrentStopID())) {
                    this.askForCancelArrival();
                }
            }
            // Returning true consumes the long press, so no click event follows.
            return true;
        });

        dynamicRecyclingView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change in reorder mode dismisses the reorder hint toast.
                if (swapMode)
                    closeToast();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * When orderByStopOrder is true (reorder mode), all stops of the chosen mode are loaded
     * regardless of the filter; otherwise the filter or preview mode decides.
     */
    private void refreshData(boolean orderByStopOrder) {
        RouteAssistantApp.setShowReplyMessageBDE(true);
        // Read on every refresh so that menu visibility follows the current configuration.
        stopOrderChangeSS = RouteAssistantApp.getIntegerConfigurationValue("STOPORDERCHANGE");
        isLoadOffCycleCustomersActive = RouteAssistantApp.isLoadOffCycleCustomersActive();
        // The route found here is used later for the messages query, the transactions and the
        // contact sync.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        previewRouteMode = RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode");
        // True when at least one route task message exists for the route's driving date.
        hasMessages = !DatabaseHelper.getInstance().getContactDBManager().getRouteTaskMessages(currentRoute.getDrivingDate(), true).isEmpty();

        // The list must be built first: the banners read the filter state, and the scroll step
        // walks stopList and needs the adapter.
        populateDynamicRecyclingView(orderByStopOrder);
        showTopBanners();
        showUnvisitedStopAtTop();
    }

    private void showTopBanners() {
        txtFilter.setText(getSelectedFilterText());
        // The filter banner is hidden when all stops are shown or in preview mode; the preview
        // banner appears only in preview mode.
        layoutFilter.setVisibility(currentStopFilter == 4 || previewRouteMode ? View.GONE : View.VISIBLE);
        layoutBanner.setVisibility(previewRouteMode ? View.VISIBLE : View.GONE);
    }

    private void populateDynamicRecyclingView(boolean orderByStopOrder) {
        // isPermanentMode is passed to the stop manager so reordering starts from the stored order
        // for that mode; normal display always passes false.
        if (orderByStopOrder)
            stopList = DatabaseHelper.getInstance().getStopDbMgr().getAllStops(isPermanentMode);
        else
            stopList = currentStopFilter == 4 || previewRouteMode ? DatabaseHelper.getInstance().getStopDbMgr().getAllStops(false) : getFilteredList(currentStopFilter);

        // Sorted by stop number before the adapter and HoverOperation are built from it.
        Utils.orderStopsByNumber(stopList);

        // A new adapter and HoverOperation are created on each refresh, so setStopNumber,
        // orderStopsByNumber and getStopsNumbers always act on the latest HoverOperation.
        stopAdapter = new StopsAdapter(getApplicationContext(), this, stopList);
        dynamicRecyclingView.setAdapter(stopAdapter);

        hoverOperation = new HoverOperation(stopList);
        dynamicRecyclingView.setHoverOperation(hoverOperation);

        dynamicRecyclingView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * With no previous stop id (negative), scrolls to the first stop with status 0, 4 or 3, the
     * same statuses kept by filter 1; for example statuses [1, 2, 0, 3] give position 2. Otherwise
     * it scrolls to the previous stop's position. If nothing matches, position 0 is used.
     */
    private void showUnvisitedStopAtTop() {
        if (RouteAssistantApp.getPreviousStopID() < 0) {
            boolean unvisitedFound = false;
            int cont = 0;
            int firstVisible = 0;

            for (StopDTO stopDTO : stopList) {
                if (!unvisitedFound) {
                    // Only the first match is kept; later matches are skipped by the
                    // unvisitedFound check.
                    if ((stopDTO.getStatus() == StopDTO.STOPSTATUS_TOBEVISITED) || (stopDTO.getStatus() == StopDTO.STOPSTATUS_IN_PROGRESS) || (stopDTO.getStatus() == StopDTO.STOPSTATUS_NO_INVOICES)) {
                        unvisitedFound = true;
                        firstVisible = cont;
                    }
                }
                cont++;
            }

            if (stopAdapter != null) {
                // The smooth scroll animates toward the row, and setSelection then places it at
                // once in case the animation is interrupted.
                dynamicRecyclingView.smoothScrollToPositionFromTop(firstVisible, 0);
                dynamicRecyclingView.setSelection(firstVisible);
            }

        } else {
            int cont = 0;
            int firstVisible = 0;
            ListIterator<StopDTO> iterator = stopList.listIterator();
            while (iterator.hasNext()) {
                // Every match overwrites firstVisible, so the last matching position wins.
                if (iterator.next().getId() == RouteAssistantApp.getPreviousStopID()) {
                    firstVisible = cont;
                }
                cont++;
            }

            if (stopAdapter != null) {
                dynamicRecyclingView.smoothScrollToPositionFromTop(firstVisible, 0);
                dynamicRecyclingView.setSelection(firstVisible);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are cached in fields that onPrepareOptionsMenu and the reorder mode methods
        // use directly, so those fields stay null until this method has run.
        getMenuInflater().inflate(R.menu.activity_stops_menu, menu);

        miOrderTempStops = menu.findItem(R.id.action_order_temp_stops);
        miOrderPermStops = menu.findItem(R.id.action_order_perm_stops);
        miOffCycle = menu.findItem(R.id.action_offCycleCustomer);
        miSearchStop = menu.findItem(R.id.action_seach);
        miSaveOrderStops = menu.findItem(R.id.action_saveOrderStop);
        miCancelOrderStops = menu.findItem(R.id.action_cancelOrderStop);
        miFilter = menu.findItem(R.id.action_filter);
        // Shown only when loading off-cycle customers is active, as read by refreshData.
        miOffCycle.setVisible(isLoadOffCycleCustomersActive);

        miMessages = menu.findItem(R.id.action_messages);
        miSyncMessages = menu.findItem(R.id.action_sync_messages);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Save and cancel are hidden each time the menu is prepared; enterInDragMode shows them
        // directly on the cached items.
        miSaveOrderStops.setVisible(false);
        miCancelOrderStops.setVisible(false);
        miFilter.setVisible(!previewRouteMode);
        miOrderTempStops.setVisible(stopOrderChangeSS == 1 || stopOrderChangeSS == 2);
        miOrderPermStops.setVisible(stopOrderChangeSS == 2);

        prepareMenuItemMessages();
        prepareMenuItemSyncMessages();

        // A new expand listener is set on every preparation and replaces the previous one.
        miSearchStop.setOnActionExpandListener(new SearchStopActionExpandListener());

        return super.onPrepareOptionsMenu(menu);
    }

    private void prepareMenuItemMessages() {
        miMessages.setVisible(RouteAssistantApp.hasModule("CONTACTMANAGER"));

        // Without messages the item is disabled and its icon is drawn at alpha 70 of 255; mutate
        // keeps that alpha from changing other users of the same drawable state.
        if (hasMessages) {
            miMessages.setEnabled(true);
            miMessages.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_messages));
        } else {
            miMessages.setEnabled(false);
            Drawable d = miMessages.getIcon();
            d.mutate();
            d.setAlpha(70);
            miMessages.setIcon(d);
        }
    }

    private void prepareMenuItemSyncMessages() {
        // Shown only when the contact sync module is present and the device uses the REST web
        // service.
        miSyncMessages.setVisible(RouteAssistantApp.hasModule("ROUTEASSISTANTCONTACTSYNC") && RouteAssistantApp.getDevicePreferences().isRestWebService());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Behaves like back in reorder mode: asks first if renumbered stops would be lost.
            case R.id.action_cancelOrderStop:
                if (existsUnsavedTransactions()) {
                    showMessageDialog(getResources().getString(R.string.msgUnsavedChanges));
                    discardChangesQuestion = true;
                } else {
                    exitFromReorderStops();
                }
                closeToast();
                return true;

            case R.id.action_filter:
                // The dialog gets the current filter as SELECTED_FILTER; the chosen filter comes
                // back through onStopFilterSelected.
                FilterStopsDialog filterStopsDialog = new FilterStopsDialog();
                Bundle extras = new Bundle();
                extras.putInt("SELECTED_FILTER", currentStopFilter);
                filterStopsDialog.setArguments(extras);
                filterStopsDialog.show(this.getSupportFragmentManager(), "Filter Stops");

                return true;

            case R.id.action_messages:
                // Nothing opens without messages, matching the disabled menu item.
                if (hasMessages) {
                    Intent intent = new Intent(getApplicationContext(), RouteTasksActivity.class);
                    intent.putExtra("comingFromStopsActivity", true);
                    startActivity(intent);
                }

                return true;

            case R.id.action_offCycleCustomer:
                // No off-cycle customers can be selected while syncing or once the route is exported
                if (!RouteAssistantApp.isUploadWithAutosyncInProgress() && !DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())) {
                    Intent intent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
                    // Global off-cycle state is set before starting, and the current stop id is
                    // reset to -1.
                    RouteAssistantApp.setOffCycleMode(true);
                    RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
                    RouteAssistantApp.setCurrentStopID(-1L);
                    startActivity(intent);
                } else
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));
                return true;

            case R.id.action_order_perm_stops:
                // The mode is set before the filter check so that entering drag mode after a yes
                // answer uses it. With a filter other than 4 the user is asked to switch;
                // actionYes then sets filter 4 and enters drag mode.
                isPermanentMode = true;
                if (currentStopFilter != 4) {
                    showMessageDialog(getResources().getString(R.string.msgStopOrderChangeNotAllowed));
                    changeStopFilterQuestion = true;
                } else
                    enterInDragMode();
                return true;

            case R.id.action_order_temp_stops:
                isPermanentMode = false;
                if (currentStopFilter != 4) {
                    showMessageDialog(getResources().getString(R.string.msgStopOrderChangeNotAllowed));
                    changeStopFilterQuestion = true;
                } else
                    enterInDragMode();
                return true;

            // Temporary mode always saves temporary moves. Permanent mode saves permanent moves if
            // the route already has a temporary-move transaction; combined if only zero stops
            // changed; asks the user if other stops moved; or just leaves reorder mode if nothing
            // changed.
            case R.id.action_saveOrderStop:
                if (!isPermanentMode)
                    saveStopOrderTransaction(TYPE_STOP_MOVE_TEMPORARILY);
                else {
                    if (existMoveTemporaryStopTrans()) {
                        saveStopOrderTransaction(TYPE_STOP_MOVE_PERMANENT);
                    } else if (onlyZeroStopsAreChanged()) {
                        saveStopOrderTransaction(TYPE_STOP_COMBINED);
                    } else if (existMovedStops()) {
                        // Both question flags stay false here, so actionYes saves combined
                        // transactions and actionNo saves permanent ones.
                        showMessageDialog(getResources().getString(R.string.msgCombinedStops));
                    } else {
                        exitFromReorderStops();
                    }
                }
                return true;

            case R.id.action_sync_messages:
                // Loads the pending contact-message update transactions and hands them to the REST
                // sync with the route's original id.
                contactTransactions = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsTypeUpdateContactMessage();

                ContactDataSyncRestProcess.callSynchronizeContactData(this, true, contactTransactions, currentRoute.getOriginalRouteID(), null);
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    private void showReOrderStopsMessage() {
        String text = getResources().getString(R.string.titleOrderStopsMessage);
        // Inflates a custom layout so the hint can be shown centred; the toast is kept in the
        // field so that closeToast can cancel it on the first interaction.
        View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_customized, null);
        TextView tooltip = layout.findViewById(R.id.txtToastMessage);
        tooltip.setText(text);
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(layout);
        showToast();
    }

    private void showToast() {
        if (toast != null)
            toast.show();
    }

    private void closeToast() {
        // Setting the field to null makes later closeToast and showToast calls do nothing until a
        // new toast is built.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Acts on the stop id stored by the long click; OK cancels the arrival and reloads the
     * filtered list.
     */
    public void askForCancelArrival() {
        AlertDialog.Builder alert = new AlertDialog.Builder(StopsActivity.this);
        alert.setTitle(getResources().getString(R.string.msgCancelArrivalTitle));
        alert.setMessage(getResources().getString(R.string.msgCancelArrivalText));
        alert.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            DatabaseHelper.getInstance().getStopDbMgr().cancelArrival(RouteAssistantApp.getCurrentStopID());
            refreshData(false);
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());
        alert.show();
    }

    private void saveStopOrderTransaction(int type) {
        // Takes the list from the drag view's hover operation so the dragged order is used; only
        // stops flagged as renumbered get a transaction.
        stopList = dynamicRecyclingView.getmHoverOperation().getStopList();

        for (StopDTO stopDTO : stopList) {
            if (stopDTO.isChangedStopNr()) {
                if (type == TYPE_STOP_MOVE_TEMPORARILY)
                    createOrUpdateTemporaryStop(stopDTO);
                else if (type == TYPE_STOP_MOVE_PERMANENT)
                    createOrUpdatePermanentStop(stopDTO);
                else if (type == TYPE_STOP_COMBINED)
                    createOrUpdateCombinedStop(stopDTO);
            }
        }

        // Leaving reorder mode reloads the list from the database, showing the saved numbers.
        exitFromReorderStops();
    }

    /**
     * Looks up this route and stop's existing temporary or combined transaction. Zero stops always
     * get a new combined record. An existing combined record is rewritten as a permanent move that
     * keeps its stored number, and a new temporary record carries the new number; for example,
     * combined with long1 5 then moved to 7 gives permanent 5 plus temporary 7.
     */
    public void createOrUpdateTemporaryStop(StopDTO stopDTO) {
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteStop(RouteAssistantApp.getCurrentRouteID(),
                stopDTO.getOriginalID(),
                (long) TYPE_STOP_MOVE_TEMPORARILY,
                (long) TYPE_STOP_COMBINED);

        if (stopDTO.isZeroStop()) {
            createOrUpdateTransaction(new TransactionDTO(), stopDTO, TYPE_STOP_COMBINED);
        } else {
            if (transactionDTO != null && transactionDTO.getType() == TYPE_STOP_COMBINED) {
                createOrUpdateTransaction(transactionDTO, stopDTO, TYPE_STOP_MOVE_PERMANENT);
                createOrUpdateTransaction(new TransactionDTO(), stopDTO, TYPE_STOP_MOVE_TEMPORARILY);
            } else {
                if (transactionDTO == null)
                    transactionDTO = new TransactionDTO();

                createOrUpdateTransaction(transactionDTO, stopDTO, TYPE_STOP_MOVE_TEMPORARILY);
            }
        }
    }

    /**
     * Zero stops get a new combined record; an existing combined record stays combined with the
     * new number; otherwise a permanent record is reused or created.
     */
    public void createOrUpdatePermanentStop(StopDTO stopDTO) {
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteStop(RouteAssistantApp.getCurrentRouteID(),
                stopDTO.getOriginalID(),
                (long) TYPE_STOP_MOVE_PERMANENT,
                (long) TYPE_STOP_COMBINED);

        if (stopDTO.isZeroStop()) {
            createOrUpdateTransaction(new TransactionDTO(), stopDTO, TYPE_STOP_COMBINED);
        } else {
            if (transactionDTO != null && transactionDTO.getType() == TYPE_STOP_COMBINED) {
                createOrUpdateTransaction(transactionDTO, stopDTO, TYPE_STOP_COMBINED);
            } else {
                if (transactionDTO == null)
                    transactionDTO = new TransactionDTO();
                createOrUpdateTransaction(transactionDTO, stopDTO, TYPE_STOP_MOVE_PERMANENT);
            }
        }
    }

    private void createOrUpdateCombinedStop(StopDTO stopDTO) {
        // The same type is passed for both types, so only an existing combined transaction for
        // this stop is reused.
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteStop(RouteAssistantApp.getCurrentRouteID(),
                stopDTO.getOriginalID(),
                (long) TYPE_STOP_COMBINED,
                (long) TYPE_STOP_COMBINED);

        if (transactionDTO == null)
            transactionDTO = new TransactionDTO();

        createOrUpdateTransaction(transactionDTO, stopDTO, TYPE_STOP_COMBINED);
    }

    /**
     * Fills the route, stop and customer references on a new or reused transaction and stores it
     * with status 1, the current device, user and local timestamp.
     */
    private void createOrUpdateTransaction(TransactionDTO transactionDTO, StopDTO stopDTO, int type) {
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());

        transactionDTO.setStopDto(stopDTO);
        transactionDTO.setStopID(stopDTO.getOriginalID());
        transactionDTO.setCustomerID(stopDTO.getCustomerID());

        // A combined transaction turned into a permanent move keeps its stored stop number
        if (transactionDTO.getType() == null || transactionDTO.getType() != TYPE_STOP_COMBINED || type != TYPE_STOP_MOVE_PERMANENT)
            transactionDTO.setLong1((long) stopDTO.getStopmumber());

        transactionDTO.setType(type);
        transactionDTO.setStatus(1);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        // createOrUpdate writes the same DTO for new and reused records, so a reused record is
        // changed rather than duplicated.
        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
    }

    private void enterInDragMode() {
        // The isDragAllowed guard makes a second call do nothing.
        if (!dynamicRecyclingView.isDragAllowed()) {
            // swapMode is set before refreshData(true) so the list is built for reorder mode.
            swapMode = true;
            dynamicRecyclingView.setDragAllowed(true);
            miOffCycle.setVisible(false);
            miOrderTempStops.setVisible(false);
            miOrderPermStops.setVisible(false);
            miSearchStop.setVisible(false);
            miSaveOrderStops.setVisible(true);
            miCancelOrderStops.setVisible(true);
            miFilter.setVisible(false);
            setTitle(getResources().getString(isPermanentMode ? R.string.titleOrderStopsPermanent : R.string.titleOrderStopsTemporarily));
            // Loads all stops for the chosen mode in stop-number order, then shows the hint toast.
            refreshData(true);
            showReOrderStopsMessage();
        }
    }

    private void exitFromReorderStops() {
        // Only acts while dragging is allowed, so it is safe to reach from back, cancel, save or a
        // yes answer.
        if (dynamicRecyclingView.isDragAllowed()) {
            dynamicRecyclingView.setDragAllowed(false);
            swapMode = false;
            miOffCycle.setVisible(isLoadOffCycleCustomersActive);
            // Restores the same visibility rules that onPrepareOptionsMenu uses.
            miOrderTempStops.setVisible(stopOrderChangeSS == 1 || stopOrderChangeSS == 2);
            miOrderPermStops.setVisible(stopOrderChangeSS == 2);
            miSearchStop.setVisible(true);
            miSaveOrderStops.setVisible(false);
            miCancelOrderStops.setVisible(false);
            miFilter.setVisible(true);
            isPermanentMode = false;
            setTitle(getResources().getString(R.string.titleStops));
            // Reloading with false restores the filtered list and drops any dragged order that was
            // not saved.
            refreshData(false);
        }
    }

    private boolean existMoveTemporaryStopTrans() {
        // True when the current route has any temporary-move transaction, for any stop.
        return DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteAndType(currentRoute.getId(), TYPE_STOP_MOVE_TEMPORARILY) != null;
    }

    @Override
    public void actionYes() {
        if (discardChangesQuestion) {
            discardChangesQuestion = false;
            // Leaves reorder mode without writing anything, so dragged numbers are discarded.
            exitFromReorderStops();
        } else if (changeStopFilterQuestion) {
            changeStopFilterQuestion = false;
            // Setting filter 4 first meets the condition that reordering needs all stops shown.
            currentStopFilter = 4;
            enterInDragMode();
        } else {
            // Only reached from the combined-stops question, where both flags are false.
            saveStopOrderTransaction(TYPE_STOP_COMBINED);
        }
    }

    @Override
    public void actionNo() {
        if (changeStopFilterQuestion) {
            // A no to switching the filter leaves reorder mode off and isPermanentMode as it was
            // set by the menu choice.
            changeStopFilterQuestion = false;
        } else if (!discardChangesQuestion)
            saveStopOrderTransaction(TYPE_STOP_MOVE_PERMANENT);

        // Cleared in every case so that the next dialog starts clean.
        discardChangesQuestion = false;
    }

    private boolean existsUnsavedTransactions() {
        boolean existUnsavedChanges = false;
        // Scans stopList and stops at the first stop flagged as renumbered.
        for (StopDTO stopDTO : stopList) {
            if (stopDTO.isChangedStopNr()) {
                existUnsavedChanges = true;
                break;
            }
        }
        return existUnsavedChanges;
    }

    private void showMessageDialog(String message) {
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        dialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        Bundle extras = new Bundle();
        extras.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        extras.putString("PARAM_MESSAGE", message);
        dialog.setArguments(extras);
        // The message is also the fragment tag, so each question has its own tag.
        dialog.show(getSupportFragmentManager(), message);
    }

    public void showChangeStopNrDialog(long stopID) {
        StopNumberDialog dialog = new StopNumberDialog();
        Bundle extras = new Bundle();
        extras.putLong("PARAM_STOP", stopID);
        dialog.setArguments(extras);
        dialog.show(this.getSupportFragmentManager(), "");
        // Also sets the flag, so a click does not reopen the dialog while it is already showing.
        setChangeStopNrDialogShown(true);
    }

    public void showSimpleMessageDialog(String message) {
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        Bundle extras = new Bundle();
        extras.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        extras.putString("PARAM_MESSAGE", message);
        dialog.setArguments(extras);
        dialog.show(getSupportFragmentManager(), "");
    }

    public void setStopNumber(StopDTO stopDTO) {
        // Delegates to the HoverOperation from the latest refresh, which is replaced every time
        // refreshData runs.
        hoverOperation.setStopNumber(stopDTO);
    }

    public void orderStopsByNumber() {
        hoverOperation.orderStopsByNumber();
    }

    public List<Integer> getStopsNumbers() {
        return hoverOperation.getStopsNumbers();
    }

    private boolean existMovedStops() {
        boolean existChangedStops = false;
        // Reads the HoverOperation's list, which holds the dragged state, not the stopList field.
        List<StopDTO> stopList = hoverOperation.getStopList();

        for (StopDTO stopDTO : stopList) {
            if (stopDTO.isChangedStopNr()) {
                existChangedStops = true;
                break;
            }
        }

        return existChangedStops;
    }

    private boolean onlyZeroStopsAreChanged() {
        boolean result = false;
        int zeroCounter = 0;
        int changedStopsCounter = 0;
        // Counts renumbered stops and zero stops separately; the result is true only when there is
        // at least one zero stop and both counts are equal. For example, 2 zero stops and 2
        // changed gives true, and 0 and 0 gives false. Equal counts are not checked to be the same
        // stops.
        for (StopDTO stopDTO : hoverOperation.getStopList()) {
            if (stopDTO.isChangedStopNr()) {
                changedStopsCounter++;
            }
            if (stopDTO.isZeroStop()) {
                zeroCounter++;
            }
        }
        if (zeroCounter != 0 && zeroCounter == changedStopsCounter)
            result = true;

        return result;
    }

    /**
     * Expanding the search attaches a watcher that filters the adapter on each keystroke and opens
     * the keyboard; collapsing clears the text, clears the adapter filter and hides the keyboard.
     */
    private class SearchStopActionExpandListener implements MenuItem.OnActionExpandListener {
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            editSearch = item.getActionView().findViewById(R.id.actvSearch);
            editSearch.setText("");

            if (stopAdapter != null) {
                // A null query is passed to the adapter filter to clear the search.
                stopAdapter.getFilter().filter(null);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            return true;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            editSearch = item.getActionView().findViewById(R.id.actvSearch);
            // Each expand replaces the watcher on the action view's text field.
            if (searchWatcher != null) {
                editSearch.removeTextChangedListener(searchWatcher);
            }
            searchWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    if (stopAdapter != null) {
                        stopAdapter.getFilter().filter(sequence);
                    }
                }

                @Override
                public void afterTextChanged(Editable sequence) {
                }
            };
            editSearch.addTextChangedListener(searchWatcher);
            editSearch.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

            return true;
        }
    }

    public void setChangeStopNrDialogShown(boolean changeStopNrDialogShown) {
        this.changeStopNrDialogShown = changeStopNrDialogShown;
    }

    private List<StopDTO> getFilteredList(int newFilter) {
        // Always loads stops with false. Filter 4 returns them unfiltered; 1 keeps statuses 0, 4
        // and 3; 2 keeps status 2; 3 keeps status 1; any other value gives an empty list. For
        // example, statuses [0, 1, 2, 3] with filter 1 keep the stops with 0 and 3.
        List<StopDTO> stopsList = DatabaseHelper.getInstance().getStopDbMgr().getAllStops(false);

        if (newFilter == 4)
            return stopsList;

        List<StopDTO> filteredList = new ArrayList<>();

        // If the stop manager returns null, the current stopList field is filtered instead.
        for (StopDTO stopDTO : stopsList == null ? stopList : stopsList) {
            if (newFilter == 1 && (stopDTO.getStatus() == StopDTO.STOPSTATUS_TOBEVISITED
                    || stopDTO.getStatus() == StopDTO.STOPSTATUS_IN_PROGRESS
                    || stopDTO.getStatus() == StopDTO.STOPSTATUS_NO_INVOICES)) {
                filteredList.add(stopDTO);
            } else if ((newFilter == 2 && stopDTO.getStatus() == StopDTO.STOPSTATUS_UNDELIVERABLE) ||
                    (newFilter == 3 && stopDTO.getStatus() == StopDTO.STOPSTATUS_VISITED)) {
                filteredList.add(stopDTO);
            }
        }

        return filteredList;
    }

    public void onStopFilterSelected(int newFilter) {
        // Changes the list in place so the adapter built on it sees the new content without being
        // rebuilt; the scroll position is not reset.
        stopList.clear();
        stopList.addAll(getFilteredList(newFilter));
        stopAdapter.notifyDataSetChanged();
        currentStopFilter = newFilter;
        txtFilter.setText(getSelectedFilterText());
        layoutFilter.setVisibility(newFilter == 4 ? View.GONE : View.VISIBLE);
    }

    private String getSelectedFilterText() {
        // Unknown values and 4 use the all-stops label; every label starts with a space.
        switch (currentStopFilter) {
            case 3:
                return " " + getString(R.string.filterDelivered);
            case 2:
                return " " + getString(R.string.filterUndeliverable);
            case 1:
                return " " + getString(R.string.filterOutstanding);
            default:
                return " " + getString(R.string.showAllStops);
        }
    }

}

/*
 * Shows the invoice lines of one wearer, whose number arrives as the "wearerNumber" intent extra,
 * and offers a search and a wearer full-credit action. onCreate only binds views and listeners.
 * The data is loaded in refreshData, called from onResume, so it is read again each time the
 * screen comes back to the front, for example after a line's details screen closes. The current
 * stop and invoice come from RouteAssistantApp's shared IDs, and the tapped line's ID and list
 * position are written back there for the details screen and for restoring the scroll. refreshData
 * ends with invalidateOptionsMenu, so onPrepareOptionsMenu checks the full-credit item again
 * against the fresh data.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class InvoiceLinesPerWearerActivity extends AppCompatActivity {

    /**
     * Stays -1 when the intent has no "wearerNumber" extra, and is then passed as -1 to the
     * per-wearer line query.
     */
    private long wearerNumber = -1;
    private AppCompatAutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    private ListView listView;
    private View invoiceView, invoiceView2, devider;
    private LinearLayout layoutTotal;
    private InvoiceLinesAdapter invoiceLinesAdapter;
    /**
     * Loaded by refreshData; when it is null, onPrepareOptionsMenu treats the invoice as not
     * settled.
     */
    private InvoiceDTO currentInvoice;
    /**
     * Loaded by refreshData; a null stop passes the access-mode check in onPrepareOptionsMenu.
     */
    private StopDTO currentStop;

    private List<InvoiceLineDTO> invoiceLines;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoicelines);
        initViewsAndData();
        initListeners();
    }

    private void initListeners() {
        // Saves the tapped line's ID and its position in app-wide state before opening the details
        // screen; refreshData later uses that position to scroll back to the same row.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getApplicationContext(), InvoiceLineDetailsActivity.class);
            RouteAssistantApp.setCurrentInvoiceLineID(invoiceLinesAdapter.getItemId(position));
            RouteAssistantApp.setSelectedWearerInvoiceLineIndex(position);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here rather than in onCreate lets changes made on the details screen show when
        // the user returns.
        refreshData();
    }

    public void initViewsAndData() {
        invoiceView = findViewById(R.id.invoiceInfo);
        invoiceView2 = findViewById(R.id.invoiceInfo2);
        devider = findViewById(R.id.dividerBottom);
        listView = (ListView) findViewById(R.id.listInvoicelines);
        layoutTotal = (LinearLayout) findViewById(R.id.layoutTotal);

        if (getIntent().hasExtra("wearerNumber")) {
            // The extra is read as a Serializable and cast to Long, so the sender must have put it
            // as a long value.
            wearerNumber = (Long) getIntent().getSerializableExtra("wearerNumber");
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initInvoicesListView() {
        // A new adapter is built on every refresh, so any search filter set on the previous
        // adapter is dropped.
        invoiceLinesAdapter = new InvoiceLinesAdapter(getApplicationContext(), this, invoiceLines);
        invoiceLinesAdapter.notifyDataSetChanged();
        listView.setAdapter(invoiceLinesAdapter);

        // Smoothly scrolls to the position
        if (RouteAssistantApp.getSelectedWearerInvoiceLineIndex() != 0) {
            // Uses getSelectedWearerInvoiceLineIndex, the same wearer line index that refreshData
            // applies right after this method returns.
            listView.smoothScrollToPosition(RouteAssistantApp.getSelectedWearerInvoiceLineIndex());
            listView.setSelection(RouteAssistantApp.getSelectedWearerInvoiceLineIndex());
        }
    }

    /**
     * Checks if full credited transactions can be performed on invoices
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.action_adjustAll);

        // full credit is allowed only in access mode 0, for an invoice that is not settled
        // and when not everything is fully credited yet
        if (currentStop == null || currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS) {
            // The && keeps existInvoicesNotFullyCredited and its database queries from running
            // when the invoice is settled (status 1). Example: access mode 0, invoice status 0, a
            // summed amount of 25 and no full-credit transaction give an enabled item.
            if ((currentInvoice == null || currentInvoice.getStatus() != 1) && existInvoicesNotFullyCredited()) {
                menuItem.setEnabled(true);
                // In both branches, visibility follows only the RAALLOWWEARERFULLCREDIT
                // configuration flag, while enabling depends on the data.
                menuItem.setVisible(RouteAssistantApp.getBooleanConfigurationValue("RAALLOWWEARERFULLCREDIT"));
                return true;
            }
        }
        // set the appearance of the disabled menu item
        menuItem.setEnabled(false);
        Drawable drawable = menuItem.getIcon();
        // mutate() gives this icon its own state, so lowering its alpha to 70 of 255 greys out
        // only this menu item and not other users of the same drawable.
        drawable.mutate().setAlpha(70);
        menuItem.setIcon(drawable);
        menuItem.setVisible(RouteAssistantApp.getBooleanConfigurationValue("RAALLOWWEARERFULLCREDIT"));
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_invoicelines_per_wearer, menu);

        menu.findItem(R.id.action_seach).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                //hide main invoices info
                invoiceView.setVisibility(View.GONE);
                invoiceView2.setVisibility(View.GONE);
                devider.setVisibility(View.GONE);

                // The search field belongs to the menu item's action view and is looked up again
                // on each expand and collapse.
                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each keystroke filters the adapter again with the whole current text.
                        if (invoiceLinesAdapter != null) {
                            invoiceLinesAdapter.getFilter().filter(s);
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);

                editSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the keyboard open so the user can type as soon as the search icon is
                // tapped.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                //show main invoices info
                invoiceView.setVisibility(View.VISIBLE);
                invoiceView2.setVisibility(View.VISIBLE);
                devider.setVisibility(View.VISIBLE);

                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                editSearch.setText("");
                // After the text is cleared, a null constraint brings back the unfiltered lines.
                if (invoiceLinesAdapter != null) {
                    invoiceLinesAdapter.getFilter().filter(null);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus supplies the window token that hideSoftInputFromWindow needs.
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_adjustAll) {
            // go to wearer full credit activity
            Intent intent = new Intent(getApplicationContext(), WearerFullCreditActivity.class);
            // Both extras come from the adapter's first row, so the full-credit screen gets the
            // wearer number and invoice ID of whichever line is listed first.
            intent.putExtra("wearerNumber", invoiceLinesAdapter.getItem(0).getWearerNumber());
            intent.putExtra("invoice_id", invoiceLinesAdapter.getItem(0).getInvoice().getId());
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshData() {
        // Stop and invoice are read again on each refresh, so onPrepareOptionsMenu sees the
        // current access mode and status.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());

        layoutTotal.setVisibility(View.GONE);

        invoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesPerWearer(wearerNumber);
        // On a null or empty result the adapter is not replaced, and the list keeps whatever it
        // showed before.
        if (invoiceLines != null && !invoiceLines.isEmpty()) {
            initInvoicesListView();
        }

        // Restores the row last tapped on this screen; position 0 needs no scroll, so it is
        // skipped.
        if (RouteAssistantApp.getSelectedWearerInvoiceLineIndex() != 0) {
            listView.smoothScrollToPosition(RouteAssistantApp.getSelectedWearerInvoiceLineIndex());
            listView.setSelection(RouteAssistantApp.getSelectedWearerInvoiceLineIndex());
        }
        // Makes the system call onPrepareOptionsMenu again, so the full-credit item reflects the
        // reloaded stop, invoice and lines.
        invalidateOptionsMenu();
    }

    /**
     * Checks if invoices can be full credited.
     *
     * @return true if at least one invoice can be fully credited
     */
    public boolean existInvoicesNotFullyCredited() {
        // check if total payable amount > 0
        InvoiceLineDTO transactionInvoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllWearerSummarizedInvoices(RouteAssistantApp.getCurrentInvoiceID(), wearerNumber).get(0);
        // Only the first summarized line for the current invoice and this wearer is used as the
        // wearer's totals.
        boolean existsFullCreditTransForInvoice = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(RouteAssistantApp.getCurrentInvoiceID());

        // Needs both a positive remaining amount and no full-credit transaction yet. Example:
        // prebilled 40 with an extra adjustment of -40 sums to 0 and returns false; so does any
        // invoice that already has a full-credit transaction.
        return transactionInvoiceLineDTO.getPrebilledAmt() + transactionInvoiceLineDTO.getWearerExtraAdjustment() > 0 && !existsFullCreditTransForInvoice;
    }

    @Override
    protected void onDestroy() {
        // Resets the shared wearer line index to -1 when the screen is destroyed.
        RouteAssistantApp.setSelectedWearerInvoiceLineIndex(-1);
        super.onDestroy();
    }

}

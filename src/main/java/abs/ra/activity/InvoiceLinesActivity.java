/*
 * Shows the lines of the invoice whose ID is held in RouteAssistantApp, under a header with its
 * number, status, prebilled amount, adjustment and total due. mapObjectToView loads the invoice,
 * its lines, the stop and the stop data, then sorts the lines by the configured order. When the
 * VERTEXTAX module is on, it also builds a second list in which all tax lines are folded into one
 * summed line, and the list view shows that list. The search action hides the header and filters
 * the adapter as text is typed. The adjust-all action opens settlement unless the stop or invoice
 * forbids it. Tapping a row saves its ID and position in RouteAssistantApp and opens either the
 * per-wearer lines or the line details.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.comparators.InvoiceLineComparatorByLockerNumberAndLineNumber;
import abs.ra.comparators.InvoiceLineComparatorByWearerNumberAndLineNumber;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class InvoiceLinesActivity extends BasicActivity {

    private static final String TAG = InvoiceLinesActivity.class.getCanonicalName();
    public static final String NUMBER = "#";

    TextView txtInvoiceNumber;
    TextView txtInvoiceStatus;
    TextView txtValPrebilled;
    TextView txtValAdjustment;
    TextView txtValTotalDue;

    View invoiceView;
    View invoiceView2;
    View divider;

    private InvoiceDTO currentInvoice;
    private List<InvoiceLineDTO> invoiceLines;
    /**
     * Clones of invoiceLines in which every type 18 line is removed and replaced by a single
     * summed tax line; built only when the module is on and there are lines.
     */
    private List<InvoiceLineDTO> invoiceLinesForVertex;
    private InvoiceLinesAdapter invoiceLinesAdapter;
    private AppCompatAutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    private StopDTO currentStop;
    private StopDataDTO currentStopData;

    /**
     * Set in init; mapObjectToView, the adapter choice and the click handler all branch on it.
     */
    private boolean hasModuleVertexTax;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Any failure while inflating the layout or finding the header views is logged and not
        // rethrown.
        try {
            super.onCreate(savedInstanceState, R.layout.activity_invoicelines);

            // These three views are hidden while search is expanded and shown again when it
            // collapses.
            invoiceView = findViewById(R.id.invoiceInfo);
            invoiceView2 = findViewById(R.id.invoiceInfo2);
            divider = findViewById(R.id.dividerBottom);

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    private void initInvoicesListView() {
        // mapObjectToView calls this only when invoiceLines is non-empty, and in that case it has
        // already built invoiceLinesForVertex if the module is on, so the chosen list is set.
        invoiceLinesAdapter = new InvoiceLinesAdapter(getApplicationContext(), this, hasModuleVertexTax ? invoiceLinesForVertex : invoiceLines);
        invoiceLinesAdapter.notifyDataSetChanged();

        ListView listContracts = findViewById(R.id.listInvoicelines);
        listContracts.setAdapter(invoiceLinesAdapter);

        // Restores the row tapped before leaving; index 0 means there is nothing to restore, since
        // the list already opens at the top.
        if (RouteAssistantApp.getSelectedInvoiceLineIndex() != 0) {
            listContracts.smoothScrollToPosition(RouteAssistantApp.getSelectedInvoiceLineIndex());
            listContracts.setSelection(RouteAssistantApp.getSelectedInvoiceLineIndex());
        }

        listContracts.setOnItemClickListener((adapter, v, position, id) -> {
            Intent intent;
            // Wearer-summarized rows open the per-wearer view for that wearer number; all other
            // rows open the line details.
            if (invoiceLinesAdapter.getItem(position).isWearerSummarized()) {
                intent = new Intent(getApplicationContext(), InvoiceLinesPerWearerActivity.class);
                intent.putExtra("wearerNumber", invoiceLinesAdapter.getItem(position).getWearerNumber());
            } else {
                intent = new Intent(getApplicationContext(), InvoiceLineDetailsActivity.class);
            }
            // The ID and index are stored before the check below, so tapping the summed tax line
            // still updates the saved selection even though nothing opens.
            RouteAssistantApp.setCurrentInvoiceLineID(invoiceLinesAdapter.getItemId(position));
            RouteAssistantApp.setSelectedInvoiceLineIndex(position);
            // the summed tax line (type 18) has no details to open
            if (!hasModuleVertexTax || invoiceLinesAdapter.getItem(position).getLineType() != 18)
                startActivity(intent);
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem item = menu.findItem(R.id.action_adjustAll);

        // Adjust-all is disabled when the stop's access mode is nonzero, or the invoice is locked
        // for auto-settle, or its status is 1 (the status shown green). invalidateOptionsMenu at
        // the end of mapObjectToView makes this run again once the data is loaded.
        if ((currentStop != null && currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS)
                || (currentInvoice != null && (currentInvoice.isLockAndAutoSettleOnRA() || (currentInvoice.getStatus() == 1)))) {
            item.setEnabled(false);

            Drawable icon = item.getIcon();
            // mutate keeps the alpha change from being shared with other users of the same
            // drawable; 70 of 255 dims the icon.
            icon.mutate().setAlpha(70);
            item.setIcon(icon);
        } else {
            item.setEnabled(true);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_invoicelines_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_seach);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                invoiceView.setVisibility(View.GONE);
                invoiceView2.setVisibility(View.GONE);

                divider.setVisibility(View.GONE);

                // The search field lives inside the action view, so it is looked up there on every
                // expand.
                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(final CharSequence s, final int start, final int count,
                            final int after) {
                        // nothing
                    }

                    @Override
                    public void onTextChanged(final CharSequence s, final int start, final int before,
                            final int count) {
                        // Each keystroke refilters the adapter's current list.
                        invoiceLinesAdapter.getFilter().filter(s);
                    }

                    @Override
                    public void afterTextChanged(final Editable s) {
                        // nothing
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);

                editSearch.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                invoiceView.setVisibility(View.VISIBLE);
                invoiceView2.setVisibility(View.VISIBLE);

                divider.setVisibility(View.VISIBLE);

                // Clearing the text and passing a null filter brings back the full list before the
                // header is shown again.
                editSearch = (AppCompatAutoCompleteTextView) item.getActionView().findViewById(R.id.actvSearch);
                editSearch.setText("");

                invoiceLinesAdapter.getFilter().filter(null);

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return true;
            }

        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_adjustAll) {
            Intent intent = new Intent(getApplicationContext(), SettleActivity.class);
            // currentStopData comes from mapObjectToView; its signature flag is passed on to
            // settlement.
            intent.putExtra("PARAM_SIGNATURE_REQUIRED", currentStopData.isSignatureRequired());
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        txtValPrebilled = findViewById(R.id.valPrebilled);
        txtValAdjustment = findViewById(R.id.valAdjustment);
        txtValTotalDue = findViewById(R.id.valTotalDue);

        txtInvoiceNumber = findViewById(R.id.invoiceNumber);
        txtInvoiceStatus = findViewById(R.id.txtInvoiceStatus);

        // Read once here, before mapObjectToView decides whether to group the tax lines.
        hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initListeners() {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object mapViewToObject() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mapObjectToView() {
        // Decimal places used for all three header amounts.
        int noDecimalPlaces = RouteAssistantApp.getNoOfAmountDecimals();

        long currentInvoiceId = RouteAssistantApp.getCurrentInvoiceID();
        currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(currentInvoiceId);

        // Configuration value 2 loads the lines summarized per wearer; any other value loads every
        // line of the invoice.
        if (RouteAssistantApp.getIntegerConfigurationValue("RAWEARERINVOICESUMMARY").intValue() == 2) {
            invoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getSummarizedInvoiceLines(currentInvoiceId);
        } else {
            invoiceLines = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getAllLinesPerInvoice(currentInvoiceId);
        }

        // Grouping works from the unsorted lines and sorts its own list, so it must run before
        // invoiceLines is replaced by the sorted result below.
        if (hasModuleVertexTax && !invoiceLines.isEmpty()) {
            groupInvoiceByTaxType();
        }

        int sortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER");
        // The result is reassigned because sort order 0 returns a new list rather than sorting in
        // place.
        invoiceLines = sortInvoiceLines(invoiceLines, sortOrder);

        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());

        // With no lines, the list and header are left unset, but the menu is still refreshed.
        if (!invoiceLines.isEmpty()) {
            initInvoicesListView();

            txtInvoiceNumber.setText(NUMBER + currentInvoice.getInvoiceNumber());

            txtInvoiceStatus.setText(currentInvoice.getStatusDescription(getApplicationContext()));
            // Status 0 shows orange and 1 shows green; any other status keeps the default color.
            if (currentInvoice.getStatus() == 0) {
                txtInvoiceStatus.setTextColor(Utils.getColor(R.color.textColorOrange));
            } else if (currentInvoice.getStatus() == 1) {
                txtInvoiceStatus.setTextColor(Utils.getColor(R.color.textColorGreen));
            }

            txtValPrebilled.setText(Utils.formatDouble(currentInvoice.getPrebilledAmount(), noDecimalPlaces));

            double amount = currentInvoice.getTotalAdjustment();
            // A full credit for this invoice overrides the stored adjustment. For example,
            // prebilled 120.50 with adjustment -20.50 shows a total due of 100.00. With a full
            // credit, the adjustment shows -120.50 and the total due 0.00.
            boolean hasFullInvoiceReversalPosted = DatabaseHelper.getInstance().getTransactionDBManager()
                    .existsFullCreditTransForInvoice(currentInvoice.getId());
            if (hasFullInvoiceReversalPosted) {
                txtValAdjustment.setText(Utils.formatDouble(-currentInvoice.getPrebilledAmount(), noDecimalPlaces));
            } else {
                txtValAdjustment.setText(Utils.formatDouble(amount, noDecimalPlaces));
            }

            if (hasFullInvoiceReversalPosted) {
                txtValTotalDue.setText(Utils.formatDouble(0.0, noDecimalPlaces));
            } else {
                amount = currentInvoice.getPrebilledAmount() + amount;
                txtValTotalDue.setText(Utils.formatDouble(amount, noDecimalPlaces));
            }
        }

        invalidateOptionsMenu();
    }

    /**
     * Order 0 returns a new list sorted by line number. Order 1 sorts in place by wearer, then
     * line number. Order 2 sorts in place by locker, then line number, but only when lines are not
     * wearer-summarized (configuration 2). Any other value, or order 2 with summarized lines,
     * leaves the order unchanged.
     */
    private List<InvoiceLineDTO> sortInvoiceLines(List<InvoiceLineDTO> invoiceLines, int sortOrder) {

        if (sortOrder == 0) {
            return invoiceLines.stream().sorted(Comparator.comparing(InvoiceLineDTO::getLineNumber)).collect(Collectors.toList());
        } else if (sortOrder == 1) {
            Collections.sort(invoiceLines, new InvoiceLineComparatorByWearerNumberAndLineNumber());
        } else if (sortOrder == 2 && (RouteAssistantApp
                .getIntegerConfigurationValue("RAWEARERINVOICESUMMARY").intValue() != 2)) {
            Collections.sort(invoiceLines, new InvoiceLineComparatorByLockerNumberAndLineNumber());
        }

        return invoiceLines;
    }

    /**
     * Works on clones, so the entries of invoiceLines are not the objects whose amounts are summed
     * and relabeled below.
     */
    private void groupInvoiceByTaxType() {
        List<InvoiceLineDTO> taxLines = new ArrayList<>();
        invoiceLinesForVertex = new ArrayList<>();
        for (InvoiceLineDTO invoiceLine : invoiceLines) {
            invoiceLinesForVertex.add((InvoiceLineDTO) invoiceLine.clone());
        }

        // split lines
        Iterator<InvoiceLineDTO> it = invoiceLinesForVertex.iterator();
        while (it.hasNext()) {
            InvoiceLineDTO line = it.next();
            if (line.getLineType() == 18) {
                taxLines.add(line);
                it.remove();
            }
        }

        // sum all tax lines
        if (!taxLines.isEmpty()) {
            // The first tax line becomes the total. Tax lines of 5.00, 2.50 and 1.25 give one line
            // of 8.75, labeled total tax, added at the end before sorting.
            InvoiceLineDTO summTaxLine = taxLines.get(0);
            for (int i = 1; i < taxLines.size(); i++) {
                summTaxLine.setPrebilledAmt(summTaxLine.getPrebilledAmt() + taxLines.get(i).getPrebilledAmt());
            }
            summTaxLine.setDescription(getApplicationContext().getResources().getString(R.string.totalTax));
            summTaxLine.setCode(getApplicationContext().getResources().getString(R.string.tax));

            invoiceLinesForVertex.add(summTaxLine);
        }

        // The summed line keeps the first tax line's line number and other fields, so under order
        // 0 it sorts where that first tax line was.
        int sortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER");
        invoiceLinesForVertex = sortInvoiceLines(invoiceLinesForVertex, sortOrder);
    }
}

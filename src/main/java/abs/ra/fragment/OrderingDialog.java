/*
 * Edits the order quantity and reason code for the current invoice line and keeps them as a type
 * 310 transaction. onCreateDialog loads the invoice line and invoice from the app's current IDs
 * and finds any existing transaction for them. It also reads the description arguments, then
 * builds the view in a fixed order: init, initListeners, mapObjectToView. The listeners track
 * orderedQTY and orderReason and enable OK only when both are usable. On OK, saveOrdering creates,
 * updates or deletes the transaction, after which the keyboard is hidden and the dialog dismissed.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;

public class OrderingDialog extends DialogFragment {

    Activity currentActivity;
    Button btnOk;
    Button btnClose;
    ArrayAdapter<ReasonCodeDTO> adapter;
    TextView txtProductDesc;
    EditText editOrderQty;
    Spinner spinnerOrderReason;
    private InvoiceLineDTO currentInvoiceLine;
    private TransactionDTO transactionDTO;
    private String sizeCode;
    private String lineDescription;
    private String invoiceLineCode;
    private InvoiceDTO currentInvoice;
    /**
     * Parsed quantity; Integer.MAX_VALUE marks "no valid number" for enableOkButton.
     */
    long orderedQTY;
    /**
     * Selected reason, null until the spinner reports a selection.
     */
    ReasonCodeDTO orderReason;

    public static final String PARAM_INVOICELINE_ID = "PARAM_INVOICELINE_ID";
    public static final String PARAM_INVOICE_ID = "PARAM_INVOICE_ID";
    public static final String PARAM_STOP_ID = "PARAM_STOP_ID";
    public static final String PARAM_ROUTE_ID = "PARAM_ROUTE_ID";
    public static final String PARAM_LINE_DESC = "PARAM_LINE_DESC";
    public static final String PARAM_LINE_CODE = "PARAM_LINE_CODE";
    public static final String PARAM_SIZE_CODE = "PARAM_SIZE_CODE";

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        currentActivity = getActivity();
        // The invoice line and invoice come from the app's current IDs unless already set on this
        // instance. Both must be found, since their getId is called right after.
        if (currentInvoiceLine == null) {
            currentInvoiceLine = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceLineID());
        }
        if (currentInvoice == null) {
            currentInvoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceID());
        }
        // If a type 310 transaction exists for this invoice line, the dialog edits it; null means
        // saving will create a new one.
        transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByType(currentInvoice.getId(), currentInvoiceLine.getId(), 310);
        Bundle args = getArguments();
        if (args != null) {
            lineDescription = args.getString(PARAM_LINE_DESC);
            invoiceLineCode = args.getString(PARAM_LINE_CODE);
            sizeCode = args.getString(PARAM_SIZE_CODE);
        }
        // Reset to sentinels, so enableOkButton treats quantity and reason as missing until the
        // listeners supply them.
        orderedQTY = Integer.MAX_VALUE;
        orderReason = null;

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_ordering, null);
        // The order matters: init finds the views and fills the spinner, initListeners attaches
        // watchers to those views, and mapObjectToView then sets the stored values, so the text
        // watcher fires on the prefilled quantity.
        init(view);
        initListeners();
        mapObjectToView();
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void mapObjectToView() {
        // A size code of "-" is left out. For example, code "A12", description "Shirt" and size
        // "-" give "A12 Shirt " with a trailing space.
        String desc = invoiceLineCode + " " + lineDescription + " " + ("-".equals(sizeCode) ? "" : sizeCode);

        txtProductDesc.setText(desc);

        if (transactionDTO != null) {
            // Selects the reason whose toString text matches the stored reason's description;
            // getIndex falls back to position 0.
            spinnerOrderReason.setSelection(getIndex(spinnerOrderReason, transactionDTO.getReasonCodeDTO().getDescription()));
            editOrderQty.setText(String.valueOf(transactionDTO.getLong1()));
        }
        editOrderQty.setSelectAllOnFocus(true);
    }

    /**
     * Scans every item and returns the last match, or 0 when nothing matches, including when the
     * spinner is empty.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(myString)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Hides the soft keyboard attached to the given window token; the OK handler calls it after
     * saving and before dismissing.
     */
    public static void closeKeyboard(Context c, IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }

    public void init(View view) {
        btnOk = view.findViewById(R.id.btnSaveOrder);
        // Saving runs before dismiss. The only gate is enableOkButton's enabled state, and
        // saveOrdering itself chooses between create, update and delete.
        btnOk.setOnClickListener((v) -> {
            saveOrdering();
            if (editOrderQty != null) {
                closeKeyboard(getActivity(), editOrderQty.getWindowToken());
            }
            dismiss();
        });
        btnClose = view.findViewById(R.id.btnCancelOrder);
        btnClose.setOnClickListener((v) -> dismiss());
        txtProductDesc = view.findViewById(R.id.txtProductDesc);
        editOrderQty = view.findViewById(R.id.editOrderQty);
        // For laundry code "AUS" the field accepts unsigned numbers only; for other codes it also
        // accepts a minus sign, so negative quantities can be typed.
        if ("AUS".equals(RouteAssistantApp.getLaundryCode())) {
            editOrderQty.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            editOrderQty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        spinnerOrderReason = view.findViewById(R.id.spinnerOrderReason);
        ArrayList<ReasonCodeDTO> orderReasons = (ArrayList<ReasonCodeDTO>) DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(310L);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                orderReasons);
        spinnerOrderReason.setAdapter(adapter);
    }

    public void initListeners() {
        editOrderQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Parsed as an int here but as a long in saveOrdering. Empty text, a lone "-"
                    // or a number beyond int range all set the sentinel; for example, "12" enables
                    // OK once a reason is chosen, while "" disables it.
                    orderedQTY = Integer.parseInt(editOrderQty.getText().toString().trim());
                } catch (Exception e) {
                    orderedQTY = Integer.MAX_VALUE;
                }
                enableOkButton();
            }
        });
        spinnerOrderReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                orderReason = (ReasonCodeDTO) spinnerOrderReason.getItemAtPosition(i);
                enableOkButton();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void enableOkButton() {
        // OK needs a parsed quantity and a reason with a non-empty description; the disabled state
        // is shown at alpha 70/255, about 0.27.
        if (orderedQTY == Integer.MAX_VALUE || orderReason == null || "".equals(orderReason.getDescription())) {
            btnOk.setEnabled(false);
            btnOk.setAlpha(70 / 255f);
        } else {
            btnOk.setEnabled(true);
            btnOk.setAlpha(1f);
        }
    }

    private void saveOrdering() {

        try {
            // Parses again as a long; a failure becomes 0, which sends an empty field to the
            // delete branch.
            orderedQTY = Long.parseLong(editOrderQty.getText().toString().trim());
        } catch (Exception e) {
            orderedQTY = 0;
        }
        // Example: "5" with an existing transaction updates it to 5; "0" deletes an existing
        // transaction and creates nothing; "-3", where signed input is allowed, is saved as -3.
        if (!"".equals(editOrderQty.getText().toString().trim()) && orderedQTY != 0) {
            StopDTO currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            // Reads the reason from the spinner's current selection instead of relying on the
            // listener field.
            orderReason = (ReasonCodeDTO) spinnerOrderReason.getItemAtPosition(spinnerOrderReason.getSelectedItemPosition());

            if (transactionDTO != null) {//update
                transactionDTO.setLong1(orderedQTY);
                transactionDTO.setReasonCodeDTO(orderReason);
                // On update, the status is set to 1 for stops without full access; at full-access
                // stops the stored status is kept.
                if (currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS) {
                    transactionDTO.setStatus(1);
                }
            } else { //create
                RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                transactionDTO = new TransactionDTO();
                transactionDTO.setType(310);
                // A new transaction gets status 0 at full-access stops and 1 at every other stop.
                if (currentStop.getAccessMode() == StopDTO.MODE_FULL_ACCESS) {
                    transactionDTO.setStatus(0);
                } else if (currentStop.getAccessMode() != StopDTO.MODE_FULL_ACCESS) {
                    transactionDTO.setStatus(1);
                }
                transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
                // Stores both the original IDs and the object references for the invoice, invoice
                // line, stop and route.
                transactionDTO.setInvoiceID(currentInvoice.getOriginalID());
                transactionDTO.setInvoiceDTO(currentInvoice);
                transactionDTO.setInvoiceLineID(currentInvoiceLine.getOriginalID());
                transactionDTO.setInvoiceLineDTO(currentInvoiceLine);
                transactionDTO.setStopID(currentStop.getOriginalID());
                transactionDTO.setStopDto(currentStop);
                transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
                transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
                transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
                transactionDTO.setRouteDto(currentRoute);
                transactionDTO.setLong1(orderedQTY);
                transactionDTO.setReasonCodeDTO(orderReason);
            }
            // One createOrUpdate call persists both the newly built transaction and the edited
            // existing one.
            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
        } else {
            if (transactionDTO != null) {
                // Only an existing transaction is deleted; when the dialog opened without one,
                // nothing is written.
                DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
            }
        }
    }
}

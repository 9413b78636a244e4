package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

public class NoScanBarcodeDialog extends DialogFragment {
    private static final String TAG = NoScanBarcodeDialog.class.getName();
    private Activity deliveryScanActivity;
    private Spinner spinnerUndeliverableReasonCode;
    private ReasonCodeDTO noScanBarcodeReason;
    private StopDTO currentStop;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        deliveryScanActivity = getActivity();
        if (currentStop == null) {
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        }
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_noscanbarcode,null);
        init(view);
        initListeners();
        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void init(View view) {
        Button btnOK = view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(v -> actionOK());
        Button btnCancel = view.findViewById(R.id.btnClose);
        btnCancel.setOnClickListener(v -> dismiss());
        spinnerUndeliverableReasonCode = view.findViewById(R.id.spUndelivReasonCode);
        List<ReasonCodeDTO> codeDTOList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesForNoScanDelivery();
        ArrayAdapter<ReasonCodeDTO> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, codeDTOList);
        spinnerUndeliverableReasonCode.setEnabled(codeDTOList.size() > 1);
        spinnerUndeliverableReasonCode.setAdapter(adapter);
    }

    public void actionOK() {
        deleteAllScanGarmentDeliveryTransAndUpdateArriveAtStopTransaction();
        NoScanBarcodeDialogListener dialogListener = (NoScanBarcodeDialogListener) deliveryScanActivity;
        dialogListener.onOKNoScanBarcode();
        dismiss();
    }

    public void initListeners() {
        spinnerUndeliverableReasonCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                noScanBarcodeReason = (ReasonCodeDTO) spinnerUndeliverableReasonCode.getItemAtPosition(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void deleteAllScanGarmentDeliveryTransAndUpdateArriveAtStopTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {
                RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                TransactionDTO arrivedAtStopTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(routeDTO.getId(), currentStop.getId(), 200);
                DatabaseHelper.getInstance().getTransactionDBManager().deleteStopTransactionByType(currentStop.getId(), 808);
                arrivedAtStopTransaction.setLong2(noScanBarcodeReason.getReasonCodeID());
                DatabaseHelper.getInstance().getTransactionDBManager().update(arrivedAtStopTransaction);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }


    public interface NoScanBarcodeDialogListener {
        void onOKNoScanBarcode();
    }

}

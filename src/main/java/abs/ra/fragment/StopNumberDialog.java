/*
 * Lets the user give a stop a new stop number. The host must be StopsActivity, because the dialog
 * casts its activity to that type throughout. The stop ID comes from the arguments in
 * onCreateDialog, and onCreateView loads the stop and the list of numbers already in use. OK
 * applies a number only if it is not taken, then has the activity save the stop and reorder its
 * list. Back, cancel and any OK with numeric input clear the activity's change-stop-number flag.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public class StopNumberDialog extends DialogFragment {
    private Activity currentActivity;
    public static final String PARAM_STOP = "PARAM_STOP";
    /**
     * Defaults to 0 when the dialog has no arguments, and the stop is then queried with that ID.
     */
    private long stopID;
    private StopDTO stop;
    private List<Integer> stopNumberList;
    private EditText editStopNr;
    private Button btnOk;
    private Button btnCancel;

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A plain Dialog subclass is used so the back key can also clear the activity's flag and
        // disable the input field.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                ((StopsActivity) currentActivity).setChangeStopNrDialogShown(false);
                editStopNr.setEnabled(false);
                super.onBackPressed();
            }
        };
        Bundle arguments = getArguments();
        if (arguments != null) {
            stopID = arguments.getLong(PARAM_STOP);
        }
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void onCreate(Bundle savedInstanceState) {

        currentActivity = getActivity();

        super.onCreate(savedInstanceState);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // getDialog is non-null here because a DialogFragment runs onCreateDialog before
        // onCreateView.
        getDialog().setTitle(getString(R.string.titleWarning));

        // The layout is inflated with the application context wrapped in the app's Material theme,
        // so its widgets take that styling.
        Context contextThemeWrapper = new ContextThemeWrapper(currentActivity.getApplicationContext(), R.style.ABSMaterialDesign3Theme);

        View view = View.inflate(contextThemeWrapper, R.layout.dialog_change_stop_number, null);

        stopNumberList = ((StopsActivity) currentActivity).getStopsNumbers();
        stop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(stopID);

        TextView changeNrTxtInsert = view.findViewById(R.id.txtInsert);
        editStopNr = view.findViewById(R.id.editStopNr);
        btnOk = view.findViewById(R.id.btnOK);
        // OK stays disabled until the field holds text; the text watcher below checks this again
        // after every edit.
        btnOk.setEnabled(false);
        btnCancel = view.findViewById(R.id.btnCancel);

        changeNrTxtInsert.setText(getResources().getString(R.string.msgInsert, stop.getCustomername()));
        initListeners();
        return view;
    }

    private void initListeners() {
        btnOk.setOnClickListener(v -> {
            // When Utils.isNumber rejects the text, OK does nothing and the dialog stays open.
            if (Utils.isNumber(String.valueOf(editStopNr.getText()))) {
                // With numbers in use [1, 2, 5], entering 5 shows the duplicate message and keeps
                // the dialog open, while entering 3 sets the stop to 3, saves it and reorders the
                // list. In both cases the activity's flag is cleared.
                int stopNumber = Integer.parseInt(String.valueOf(editStopNr.getText()));

                //check if not exists a stop nr as the one inserted
                if (stopNumberList.contains(stopNumber)) {
                    ((StopsActivity) currentActivity).showSimpleMessageDialog(getString(R.string.msgStopNumber));
                } else {
                    stop.setStopnumber(stopNumber);
                    //update current stop number
                    ((StopsActivity) currentActivity).setStopNumber(stop);
                    //after stop number was updated, order stops by stop number
                    ((StopsActivity) currentActivity).orderStopsByNumber();
                    editStopNr.setEnabled(false);
                    dismiss();
                }
                ((StopsActivity) currentActivity).setChangeStopNrDialogShown(false);
            }

        });

        btnCancel.setOnClickListener(v -> {
            ((StopsActivity) currentActivity).setChangeStopNrDialogShown(false);
            editStopNr.setEnabled(false);
            dismiss();
        });

        editStopNr.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Only emptiness is checked here; whether the text is a number is checked when OK
                // is pressed.
                btnOk.setEnabled(!editStopNr.getText().toString().isEmpty());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
}

/*
 * Shows the current stop's contact person with mobile and work numbers and forwards call or
 * message taps to the host activity. initViewsAndData loads the stop named by RouteAssistantApp's
 * current stop ID and fills the name. It hides the mobile row or the work number and its actions
 * when those numbers are blank. Each tap casts the activity to ContactDialogListener and passes
 * the stored number. The close button only dismisses and reports nothing.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ContactDialog extends DialogFragment {

    StopDTO stopDTO;
    Button btnClose;
    Activity stopDetailsActivity;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Stored so the click lambdas can cast it to ContactDialogListener; the host must
        // implement that interface.
        stopDetailsActivity = requireActivity();

        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_contact, null);

        initViewsAndData(v);

        AlertDialog deliveryOptions = new MaterialAlertDialogBuilder(requireContext()).setView(v).create();
        deliveryOptions.setCancelable(false);
        deliveryOptions.setCanceledOnTouchOutside(false);

        return deliveryOptions;
    }

    private void initViewsAndData(View view) {

        // The stop is looked up again on every creation using the app-wide current stop ID. The
        // result is used without a null check, so that ID must point at a stored stop.
        stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

        LinearLayout linearLayoutMobile = view.findViewById(R.id.layoutMobile);

        TextView tvName = view.findViewById(R.id.contactName);
        tvName.setText(stopDTO.getContactPersonName());

        // A mobile number that is null, empty or only whitespace counts as missing and hides the
        // whole mobile layout, including its call and message actions.
        if (stopDTO.getContactPersonMobile() != null && !"".equals(stopDTO.getContactPersonMobile().trim())) {
            TextView tvMobile = view.findViewById(R.id.mobile);
            tvMobile.setText(stopDTO.getContactPersonMobile());
        } else {
            linearLayoutMobile.setVisibility(View.GONE);
        }

        if (stopDTO.getContactPersonPhone() != null && !"".equals(stopDTO.getContactPersonPhone().trim())) {
            TextView tvWork = view.findViewById(R.id.work);
            tvWork.setText(stopDTO.getContactPersonPhone());
        } else {
            // The work fields have no shared container, so the number, the call action and the
            // message action are hidden one by one.
            view.findViewById(R.id.work).setVisibility(View.GONE);
            view.findViewById(R.id.callWork).setVisibility(View.GONE);
            view.findViewById(R.id.mail).setVisibility(View.GONE);
        }


        TextView tvCallMobile = view.findViewById(R.id.callMobile);
        // Listeners are attached whether or not the rows are visible, and they pass the raw stored
        // number without trimming.
        tvCallMobile.setOnClickListener(view1 -> ((ContactDialogListener) stopDetailsActivity).onDialMobile(stopDTO.getContactPersonMobile()));

        TextView tvCallWork = view.findViewById(R.id.callWork);
        tvCallWork.setOnClickListener(view12 -> ((ContactDialogListener) stopDetailsActivity).onDialWork(stopDTO.getContactPersonPhone()));

        TextView tvMail = view.findViewById(R.id.mail);
        // The view with id mail sends a message to the work phone number through onSmsWork, not an
        // email.
        tvMail.setOnClickListener(view13 -> ((ContactDialogListener) stopDetailsActivity).onSmsWork(stopDTO.getContactPersonPhone()));

        TextView tvMailMobile = view.findViewById(R.id.mailMobile);
        tvMailMobile.setOnClickListener(view14 -> ((ContactDialogListener) stopDetailsActivity).onSmsMobile(stopDTO.getContactPersonMobile()));

        btnClose = view.findViewById(R.id.btnClose);
        // Closing reports nothing to the host.
        btnClose.setOnClickListener(v -> dismiss());
    }

    public interface ContactDialogListener {
        void onDialMobile(String mobileNo);
        void onDialWork(String workPhoneNo);
        void onSmsMobile(String mobilePhoneNo);
        void onSmsWork(String workNo);
    }

}

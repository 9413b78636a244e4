/*
 * Asks for an optional picture description and passes it to whichever of two known activities
 * hosts the dialog. When the EDIT_MODE argument is true, the field is prefilled from the host
 * DisplayImageActivity's current image and the heading text changes. OK sends the text to
 * LocationPicturesActivity as a new image's description, or to DisplayImageActivity as an update.
 * Cancel adds the image with an empty description only for LocationPicturesActivity. Back presses
 * and outside taps do not close it.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.locationpicture.DisplayImageActivity;
import abs.ra.activity.locationpicture.LocationPicturesActivity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ImageDescriptionDialog extends DialogFragment {

    /**
     * Boolean argument key; without arguments, edit mode stays false.
     */
    public static final String PARAM_EDIT_MODE = "EDIT_MODE";

    private EditText etDescription;
    private TextView txtAddDescription;
    private Button btnCancel, btnOk;
    private boolean editMode;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            editMode = args.getBoolean(PARAM_EDIT_MODE);
        }
        //create dialog
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_image_description, null);
        initViewsAndData(dialogView);
        // Must run after initViewsAndData, which assigns the buttons it attaches listeners to.
        initListeners();

        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setView(dialogView);
        
        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    private void initListeners() {
        btnOk.setOnClickListener(view -> actionOk());
        btnCancel.setOnClickListener(view -> actionCancel());
    }

    /**
     * Under any other host activity the text is dropped and the dialog just closes.
     */
    private void actionOk() {
        // Get any description if entered
        if (getActivity() instanceof LocationPicturesActivity) {
            ((LocationPicturesActivity) getActivity()).addImageAfterCompression(etDescription.getText().toString());
        } else if (getActivity() instanceof DisplayImageActivity) {
            ((DisplayImageActivity) getActivity()).updateDescription(etDescription.getText().toString());
        }
        dismiss();
    }

    /**
     * Under DisplayImageActivity, cancel changes nothing and only dismisses.
     */
    private void actionCancel() {
        // Just add image without description
        if (getActivity() instanceof LocationPicturesActivity) {
            ((LocationPicturesActivity) getActivity()).addImageAfterCompression("");
        }
        dismiss();
    }

    private void initViewsAndData(View dialogView) {
        txtAddDescription = dialogView.findViewById(R.id.txtAddDescription);
        btnOk = dialogView.findViewById(R.id.btnOk);
        btnCancel = dialogView.findViewById(R.id.btnCancel);
        etDescription = dialogView.findViewById(R.id.etDescription);
        initData();
    }

    private void initData() {
        if (editMode) {
            // Edit mode requires DisplayImageActivity as host; the cast throws ClassCastException
            // under any other activity.
            DisplayImageActivity displayImage = (DisplayImageActivity)requireActivity();
            etDescription.setText(displayImage.getCurrentDeliveryPointImage().getDescription());
            txtAddDescription.setText(R.string.titleImageDescription);
        }
    }
}

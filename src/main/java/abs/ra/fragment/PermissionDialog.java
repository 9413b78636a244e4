/*
 * Shows a dialog that can't be cancelled, explaining how to grant a permission whose name comes
 * from the PARAM_PERMISSION_NAME argument and is put into the title and the fourth step; only the
 * OK button closes it.
 */
package abs.ra.fragment;

import abs.ra.R;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PermissionDialog extends DialogFragment  {

    public static final String PARAM_PERMISSION_NAME = "PARAM_PERMISSION_NAME";
    private String permissionName;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            permissionName = args.getString(PARAM_PERMISSION_NAME);
        }
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_permission, null);
        initViewsAndData(view);

        var builder = new MaterialAlertDialogBuilder(requireContext())
                .setView(view);

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void initViewsAndData(View view) {
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        TextView txtPoint4 = (TextView) view.findViewById(R.id.txtPoint4);
        Button btnOK = (Button) view.findViewById(R.id.btnOk);
        txtTitle.setText(getString(R.string.msgRaPermission,permissionName));
        // The step-four text is parsed as legacy-mode HTML, so markup in the string resource shows
        // as styling. Without arguments permissionName is null, and String.format writes it as
        // "null".
        txtPoint4.setText(HtmlCompat.fromHtml(getString(R.string.msgPermissionStep4, permissionName), HtmlCompat.FROM_HTML_MODE_LEGACY));

        btnOK.setOnClickListener(v -> dismiss());
    }

}

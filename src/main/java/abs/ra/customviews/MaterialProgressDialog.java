/*
 * A non-cancelable AlertDialog that shows an inflated progress layout with a message line, which
 * setMessage can change while the dialog is showing.
 */
package abs.ra.customviews;

import abs.ra.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class MaterialProgressDialog extends AlertDialog {

    private final TextView messageView;

    public MaterialProgressDialog(Context context, String message) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.progress_dialog, null);

        // The message view is kept so setMessage can update the same view after construction.
        messageView = view.findViewById(R.id.progress_dialog_message);
        messageView.setText(message);

        new MaterialAlertDialogBuilder(context)
                .setView(view)
                .setCancelable(false)
                .create();

        setView(view);
        setCancelable(false);
        // With back-press and outside-touch cancelling both off, the dialog closes only when code
        // dismisses it.
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }
}

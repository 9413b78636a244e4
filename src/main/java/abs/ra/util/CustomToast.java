package abs.ra.util;

import abs.ra.R;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

	public static final int TIME_SHORT = 2000;
    public static final int TIME_MEDIUM = 2500;
    public static final int TIME_LONG = 3500;

    public static final int TIME_VERY_LONG = 4500;

    public static final int DEFAULT_GRAVITY = 999;

    private CustomToast() {
    }

    private static void initialize(Context context, String msg,
                                   int timeAppearance, int isError, int gravity) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_customized, null);

        TextView lblMessage = layout.findViewById(R.id.txtToastMessage);
        lblMessage.setText(msg);

        Toast toast = Toast.makeText(context, msg, timeAppearance);
        if (gravity != DEFAULT_GRAVITY) {
            toast.setGravity((gravity == 0) ? Gravity.CENTER_VERTICAL : gravity, 0, 0);
        }
        if (isError != 0) {
            lblMessage.setTextColor(Color.RED);
        }
        toast.setView(layout);
        toast.show();
    }

    private static void initialize(Context context, String txtMessage,
                                   int timeAppearance, int gravity) {
        initialize(context, txtMessage, timeAppearance, 0, gravity);
    }

    public static void showShort(Context context, int msgId) {
        initialize(context, context.getResources().getString(msgId), TIME_SHORT, 0);
    }

    public static void showShort(Context context, String msg) {
        initialize(context, msg, TIME_SHORT, 0);
    }

    public static void showLong(Context context, int msgId) {
        initialize(context, context.getResources().getString(msgId), TIME_LONG, 0);
    }

    public static void showLongWithGravity(Context context, int msgId, int gravity) {
        initialize(context, context.getResources().getString(msgId), TIME_LONG, gravity);
    }

    public static void showLong(Context context, String msg) {
        initialize(context, msg, TIME_LONG, 0);
    }

    public static void showVeryLong(Context context, String msg) {
        initialize(context, msg, TIME_VERY_LONG, 0);
    }

}

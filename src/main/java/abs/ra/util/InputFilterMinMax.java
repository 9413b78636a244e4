package abs.ra.util;

import abs.ra.R;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private final Context ctx;
    private final long max;
    private final long min;
    private final String inputName;

    public InputFilterMinMax(Context ctx, long min, long max, String inputName) {
        this.min = min;
        this.max = max;
        this.ctx = ctx;
        this.inputName = inputName;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            long input = Long.parseLong(dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend));
            if (isInRange(min, max, input)) {
                return null;
            } else {
                String msg = ctx.getResources().getString(R.string.msgMinMaxValue, inputName, min, max);
                CustomToast.showShort(ctx, msg);
            }
        } catch (NumberFormatException nfe) {
        }
        return "";

    }

    private boolean isInRange(long a, long b, long c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}

/*
 * Accepts only edits whose resulting whole number lies between min and max, or could still reach
 * that range as the user types more digits. Rejected edits show a toast naming the field and its
 * bounds.
 */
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
            // Parses the text as it would be after the edit; text that does not parse as a long is
            // rejected without a toast.
            long input = Long.parseLong(dest.toString().substring(0, dstart) + source.toString() + dest.toString().substring(dend));
            if (isInRange(min, max, input) || canReachRange(Math.min(min, max), Math.max(min, max), input)) {
                return null;
            } else {
                // The message is formatted with the field name followed by min and max, in that
                // order.
                String msg = ctx.getResources().getString(R.string.msgMinMaxValue, inputName, min, max);
                CustomToast.showShort(ctx, msg);
            }
        } catch (NumberFormatException nfe) {
        }
        return "";

    }

    /**
     * Inclusive check that works whichever bound is larger.
     */
    private boolean isInRange(long a, long b, long c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

    /**
     * Tests whether appending digits can land in range. For lo=50, hi=500 and value 7: 7 to 7
     * misses, then 70 to 79 overlaps, so the result is true. Values of zero or below return false;
     * the guards stop at Long.MAX_VALUE instead of overflowing.
     */
    private boolean canReachRange(long lo, long hi, long value) {
        if (value <= 0) return false;
        long low = value, high = value;
        while (low <= hi) {
            if (high >= lo) return true;
            if (low > Long.MAX_VALUE / 10) return false;
            low = low * 10;
            high = high > (Long.MAX_VALUE - 9) / 10 ? Long.MAX_VALUE : high * 10 + 9;
        }
        return false;
    }
}

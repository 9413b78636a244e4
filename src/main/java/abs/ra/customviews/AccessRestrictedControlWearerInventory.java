/*
 * A text view that shows a lock icon by comparing a wearer's inventory value against a control
 * count. Each setter stores its value and then redraws through displayLockIcon, so the icon always
 * reflects the latest pair of values.
 */
package abs.ra.customviews;

import abs.ra.R;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AccessRestrictedControlWearerInventory extends TextView {

    /**
     * A control of zero or less hides the view entirely.
     */
    private int wearerInventoryControl;
    private int wearerInventoryValue;

    public AccessRestrictedControlWearerInventory(@NonNull Context context) {
        super(context);
        init();
    }

    public AccessRestrictedControlWearerInventory(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedControlWearerInventory(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Both fields start at zero, so the view begins hidden until a positive control is set.
     */
    public void init() {
        setWearerInventoryValue(wearerInventoryValue);
        displayLockIcon();
    }

    private void showAccessRestrictedEditText(boolean isControledCountSmallerThanAllowed) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, isControledCountSmallerThanAllowed ? R.drawable.ic_lock_orange : R.drawable.ic_lock, 0);
    }

    private void hideAccessRestrictedEditText() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void setWearerInventoryControl(int wearerInventoryControl) {
        this.wearerInventoryControl = wearerInventoryControl;
        displayLockIcon();
    }

    public void setWearerInventoryValue(int wearerInventoryValue) {
        this.wearerInventoryValue = wearerInventoryValue;
        displayLockIcon();
    }

    private void displayLockIcon() {
        if (wearerInventoryControl <= 0) {
            setVisibility(GONE);
            hideAccessRestrictedEditText();
        } else {
            setVisibility(VISIBLE);
            // Shows an orange lock when the value is below the control and the plain lock
            // otherwise; for example, with a control of 5, a value of 3 gives orange, while a
            // value of 5 or 7 gives the plain lock.
            showAccessRestrictedEditText(wearerInventoryValue < wearerInventoryControl);
        }
    }
}

/*
 * A RelativeLayout that looks up a template rule for the current stop and customer under its
 * resource entry name and applies it on each setVisibility call. A disabling rule disables its
 * children; a hiding rule forces the layout GONE. No text listeners are attached, so a decrease
 * percent is never enforced here and only chooses the orange icon when enableChilds runs under a
 * non-disabling rule.
 */
package abs.ra.customviews;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.MaaTemplateUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

public class AccessRestrictedRelativeLayout extends RelativeLayout {
    private MAATDetailDTO currentAccessRestrictionAttribute = null;
    private boolean accessRestricted = false;

    public AccessRestrictedRelativeLayout(Context context) {
        super(context);
        init();
    }

    public AccessRestrictedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        StopDTO currentStop = RouteAssistantApp.getCurrentStop();
        CustomerDTO currentCustomer = RouteAssistantApp.getCurrentCustomer();

        if (MaaTemplateUtils.isStopOrCustomerNotYetLoaded(currentStop, currentCustomer)) {
            return;
        }

        // The layout must have an id, because its resource entry name is the lookup key.
        String layoutName = getResources().getResourceEntryName(this.getId());

        MAATHeaderDTO header = MaaTemplateUtils.getMaatHeaderDTO(currentStop, currentCustomer);
        currentAccessRestrictionAttribute =
                DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(header.getId(), layoutName);
        if (currentAccessRestrictionAttribute == null)
            return;

        accessRestricted = true;
    }

    @Override
    public void setVisibility(int visibility) {
        // super runs first so that a hiding rule overrides the requested visibility; a disabling
        // rule takes precedence over hiding.
        super.setVisibility(visibility);
        if (accessRestricted &&  this.currentAccessRestrictionAttribute != null) {
            if (this.currentAccessRestrictionAttribute.isDisable()) {
                enableChilds(false);
            } else if (this.currentAccessRestrictionAttribute.isHide()) {
                super.setVisibility(GONE);
            }
        }
    }

    /**
     * Visits direct children, plus setEnabled on the children of LinearLayout children. Hints are
     * cleared and spinners hidden even when enabling.
     */
    public void enableChilds(boolean enabled) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            child.setEnabled(enabled);

            if (child instanceof EditText) {
                ((EditText) child).setHint("");
                ((EditText) child).setEnabled(enabled);
                showAccessRestrictedEditText((EditText) child);
            }

            if (child instanceof Spinner) {
                ((Spinner) child).setVisibility(View.GONE);
            }

            if (child instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) child).getChildCount(); j++) {
                    View linearLayoutChild = ((LinearLayout) child).getChildAt(j);
                    linearLayoutChild.setEnabled(enabled);
                }
            }
        }
    }

    private void showAccessRestrictedEditText(EditText child) {
        if (currentAccessRestrictionAttribute == null)
            return;

        // Plain lock for a disabling rule, orange lock for a non-zero decrease percent, nothing
        // otherwise.
        if (currentAccessRestrictionAttribute.isDisable() || currentAccessRestrictionAttribute.getDecreaseAdjustPercent() != 0) {
            child.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    currentAccessRestrictionAttribute.isDisable() ? R.drawable.ic_lock : R.drawable.ic_lock_orange,
                    0);
        }
    }
}

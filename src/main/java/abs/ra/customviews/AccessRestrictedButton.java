/*
 * A button that applies a per-control access rule taken from the template for the current stop and
 * customer. init looks up a detail row by the view's resource entry name, then either disables the
 * button with a lock icon or hides it. The overridden setEnabled and setVisibility keep enforcing
 * that rule on later calls, with exceptions for certain screens.
 */
package abs.ra.customviews;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettleActivity;
import abs.ra.activity.returntostock.ReturnItemsActivity;
import abs.ra.activity.returntostock.ReturnWearerItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.MaaTemplateUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;

public class AccessRestrictedButton extends MaterialButton {

    /**
     * Set to true once init finds a disable or hide rule; both overrides consult it on every call.
     */
    boolean accessRestricted = false;
    /**
     * Holds the matched detail row and stays null when no row exists, which leaves the button
     * unrestricted.
     */
    MAATDetailDTO currentAccessRestrictionAttribute = null;
    public AccessRestrictedButton(@NonNull Context context) {
        super(context);
        init();
    }

    public AccessRestrictedButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        StopDTO currenStop = RouteAssistantApp.getCurrentStop();
        CustomerDTO currentCustomer = RouteAssistantApp.getCurrentCustomer();

        // Without a loaded stop and customer no template can be read, so the button keeps its
        // default, unrestricted state.
        if (MaaTemplateUtils.isStopOrCustomerNotYetLoaded(currenStop, currentCustomer)) {
            return;
        }
        String resourceEntryName = this.getResources().getResourceEntryName(this.getId());
        MAATHeaderDTO maatHeaderDTO = MaaTemplateUtils.getMaatHeaderDTO(currenStop, currentCustomer);
        // Rows are keyed by the XML id name, so a rule applies to a button only when its id
        // matches a row's name.
        MAATDetailDTO line = DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(maatHeaderDTO.getId(), resourceEntryName);
        if (line != null) {
            currentAccessRestrictionAttribute = line;
            accessRestricted = false;
            // Disable takes precedence over hide when a row has both flags set.
            if (currentAccessRestrictionAttribute.isDisable()) {
                setEnabled(false);
                accessRestricted = true;
                showAccessRestrictedButton();
            } else if (currentAccessRestrictionAttribute.isHide()) {
                accessRestricted = true;
                // This call goes through the override, which sees the hide rule and applies GONE.
                setVisibility(View.GONE);
                hideAccessRestrictedButton();
            }
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        if (!accessRestricted) {
            super.setEnabled(enabled);
        } else {
            // A restricted button is enabled only on the return screens while pieces are shown;
            // anywhere else it keeps the lock icon and stays disabled whatever is requested.
            // Hidden buttons follow this too, since they are also marked restricted.
            if (isReturnScreenPiecesShown()) {
                hideAccessRestrictedButton();
                super.setEnabled(enabled);
            } else {
                showAccessRestrictedButton();
                super.setEnabled(false);
            }
        }
    }

    private boolean isReturnScreenPiecesShown() {
        return (getContext() instanceof ReturnWearerItemsActivity && ((ReturnWearerItemsActivity) getContext()).isPiecesShown()) ||
                (getContext() instanceof ReturnItemsActivity && ((ReturnItemsActivity) getContext()).isPiecesShown());
    }

    @Override
    public void setVisibility(final int visibility) {
        // A hide-only rule forces GONE for any requested visibility.
        if (currentAccessRestrictionAttribute != null && !currentAccessRestrictionAttribute.isDisable() && currentAccessRestrictionAttribute.isHide()) {
            super.setVisibility(View.GONE);
        } else if (!accessRestricted) {
            super.setVisibility(visibility);
        } else if (getContext() instanceof SettleActivity) {
           super.setVisibility(visibility);
        }
    }

    private void showAccessRestrictedButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock, 0);
    }

    private void hideAccessRestrictedButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}

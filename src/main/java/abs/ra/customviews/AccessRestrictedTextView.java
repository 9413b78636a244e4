/*
 * A TextView that looks up an access-restriction template detail for the current stop and
 * customer, then either disables the view with a lock icon, hides it, or checks edits against a
 * maximum decrease percentage. Each constructor runs init, which finds the detail by the current
 * invoice line's type inside InvoiceLineAdjustmentActivity and by the view's resource entry name
 * elsewhere. Text changes are debounced; each settled value sets the app-wide exceed-decrease flag
 * and refreshes the activity's options menu. The subscription is dropped on detach and made again
 * on attach while a detail exists.
 */
package abs.ra.customviews;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.InvoiceLineAdjustmentActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;

public class AccessRestrictedTextView extends TextView {
    /**
     * Stays null when the stop or customer is not loaded or the view has no id; while null, init
     * attaches no listener and the view is left unrestricted.
     */
    private MAATDetailDTO currentAccessRestrictionAttribute = null;
    private double decreaseAdjustPercent = .0d;
    /**
     * Set by the disable and hide branches; the setEnabled and setVisibility overrides read it to
     * block later attempts to re-enable or show the view.
     */
    boolean accessRestricted = false;
    /**
     * Baseline that entered values are compared against; it stays 0 unless the decrease-percent
     * branch sets it.
     */
    private double originalValue;
    private Subscription textChangesSubscription;

    public AccessRestrictedTextView(Context context) {
        super(context);
        init();
    }

    public AccessRestrictedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        StopDTO currentStop = RouteAssistantApp.getCurrentStop();
        CustomerDTO currentCustomer = RouteAssistantApp.getCurrentCustomer();

        if (MaaTemplateUtils.isStopOrCustomerNotYetLoaded(currentStop, currentCustomer)) {
            return;
        }

        MAATHeaderDTO maatHeaderDTO = MaaTemplateUtils.getMaatHeaderDTO(currentStop, currentCustomer);
        currentAccessRestrictionAttribute = getMaatDetailDTO(maatHeaderDTO);

        if (currentAccessRestrictionAttribute == null) {
            return;
        }
        // The listener is attached before the branches, so disabled and hidden views are also
        // checked; with a percent of 0 the lower bound equals originalValue.
        applyListener();
        accessRestricted = false;
        if (currentAccessRestrictionAttribute.isDisable()) {
            accessRestricted = true;
            setEnabled(false);
            showAccessRestrictedEditText();
        } else if (currentAccessRestrictionAttribute.isHide()) {
            accessRestricted = true;
            setVisibility(GONE);
            hideAccessRestrictedEditText();
        } else if (currentAccessRestrictionAttribute.getDecreaseAdjustPercent() > 0) {
            decreaseAdjustPercent = currentAccessRestrictionAttribute.getDecreaseAdjustPercent();
            showAccessRestrictedEditText();
            if (getContext() instanceof InvoiceLineAdjustmentActivity) {
                // When getOriginalID is -1 the adjustment amount is the baseline, otherwise the
                // prebilled amount.
                InvoiceLineDTO invoiceLineDTO = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryForId(RouteAssistantApp.getCurrentInvoiceLineID());
                originalValue = invoiceLineDTO.getOriginalID() == -1 ? invoiceLineDTO.getAdjAmt() : invoiceLineDTO.getPrebilledAmt();
            } else {
                try {
                    // Outside the adjustment screen the baseline is the text present at init;
                    // non-numeric or empty text gives 0.
                    originalValue = Double.parseDouble(getText().toString());
                } catch (NumberFormatException nfe) {
                    originalValue = 0.0d;
                }
            }
        }
    }

    private MAATDetailDTO getMaatDetailDTO(MAATHeaderDTO maatHeaderDTO) {
        if (getContext() instanceof InvoiceLineAdjustmentActivity) {
            int invoiceLineTypeByID = DatabaseHelper.getInstance().getInvoiceLineDbMgr().getInvoiceLineTypeByID(RouteAssistantApp.getCurrentInvoiceLineID());
            return DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(maatHeaderDTO.getId(), invoiceLineTypeByID);
        } else {
            // A view without an id has no resource entry name to look up, so it gets no
            // restriction.
            if (getId() == NO_ID) {
                return null;
            }
            // The id's entry name, as written after R.id in layouts, is the lookup key for the
            // detail.
            String editTextTag = getResources().getResourceEntryName(getId());
            return DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(maatHeaderDTO.getId(), editTextTag);
        }
    }

    private void applyListener() {
        // Fires only after typing pauses for one second; in RxJava 1 debounce emits on the
        // computation scheduler, which is why showMessage posts its dialog through runOnUiThread.
        Observable<CharSequence> debounceObservable = RxTextView.textChanges(this)
                .debounce(1000, TimeUnit.MILLISECONDS);

        textChangesSubscription = debounceObservable
                .subscribe(s -> {
                            if (currentAccessRestrictionAttribute != null) {
                                // The -1 default makes unparseable text fail both range checks and
                                // reach the last branch.
                                double enteredValue = -1.0d;
                                try {
                                    enteredValue = Double.parseDouble(getText().toString());
                                } catch (NumberFormatException nfe) {
                                    //Value is incomplete
                                }
                                    // Example: original 200 with percent 10 gives a threshold of
                                    // 200 × 0.9 = 180; entering 170 sets the flag and warns, 250
                                    // clears it, and 190 falls through to the last branch.
                                    if (enteredValue >= 0 && (enteredValue < originalValue * (1 - (decreaseAdjustPercent / 100)))) {
                                        RouteAssistantApp.setExceedDecreaseAdjustment(true);
                                        showMessage();
                                    } else if (enteredValue >= 0 && enteredValue > originalValue) {
                                        RouteAssistantApp.setExceedDecreaseAdjustment(false);
                                    } else {
                                        // A percent of exactly 0.01 keeps the flag set for values
                                        // between the threshold and the original, and for
                                        // unparseable text; any other percent clears it there.
                                        RouteAssistantApp.setExceedDecreaseAdjustment(decreaseAdjustPercent == 0.01d);
                                    }
                            } else {
                                RouteAssistantApp.setExceedDecreaseAdjustment(false);
                            }
                            ((Activity) getContext()).invalidateOptionsMenu();
                        }
                );
    }

    private void showMessage() {
        // Exactly 0.01 selects the not-allowed message; any other percent is formatted into the
        // amount message using the app's amount decimal count.
        String message = decreaseAdjustPercent == 0.01d ? getResources().getString(R.string.templateRestrictionNotAllowed) :
                getResources().getString(R.string.templateRestrictionAmountMsg, Utils.formatDouble(decreaseAdjustPercent, RouteAssistantApp.getNoOfAmountDecimals()));
        ((Activity) getContext()).runOnUiThread(() -> new AlertDialog.Builder(getContext())
                .setTitle(getResources().getString(R.string.titleWarning))
                .setMessage(message)
                .setPositiveButton(R.string.yes, (dialog, which) -> dialog.dismiss())
                .setCancelable(false)
                .show());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribing only when none is live keeps a reattach from stacking a second listener; the
        // subscription made in init already counts on first attach.
        if (currentAccessRestrictionAttribute != null
                && (textChangesSubscription == null || textChangesSubscription.isUnsubscribed())) {
            applyListener();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unsubscribing stops pending debounced callbacks from reaching the activity once the view
        // leaves the window.
        if (textChangesSubscription != null) {
            textChangesSubscription.unsubscribe();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Once restricted, setEnabled(true) still passes false to the superclass.
        super.setEnabled(!accessRestricted && enabled);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(accessRestricted ? GONE : visibility);
    }

    private void showAccessRestrictedEditText() {
        // Puts the lock drawable on the right side and clears the other three.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_orange, 0);
    }

    private void hideAccessRestrictedEditText() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

}

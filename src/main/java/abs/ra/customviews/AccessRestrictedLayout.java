/*
 * A LinearLayout that looks up a template rule for the current stop and customer and applies it
 * each time its visibility is set. The key is its resource entry name, or without an id a
 * delivery-days name that depends on the delivery screen. A disabling rule disables its direct
 * children and marks EditTexts with a lock, and a hiding rule forces the layout GONE. A decrease
 * rule, or no restriction at all, attaches debounced listeners to the direct EditText children.
 * Each listener compares the typed value with that child's text at attach time minus the allowed
 * percentage; a drop below it raises the app-wide exceed flag, shows a message and restores the
 * value.
 */
package abs.ra.customviews;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.BMGeneralActivity;
import abs.ra.activity.contract.contractproducts.BM1GarmentsCPActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsDeliveryActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.concurrent.TimeUnit;

import rx.subscriptions.CompositeSubscription;

public class AccessRestrictedLayout extends LinearLayout {
    private MAATDetailDTO currentAccessRestrictionAttribute = null;
    /**
     * True only when a rule was found or setAccessRestricted set it; setVisibility uses it to
     * choose between listener handling and rule handling.
     */
    private boolean accessRestricted = false;
    /**
     * Holds every text listener. It is cleared on each applyListener call and on detach.
     */
    private final CompositeSubscription textChangesSubscriptions = new CompositeSubscription();

    public AccessRestrictedLayout(Context context) {
        super(context);
        init();
    }

    public AccessRestrictedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        //No MAAT on BMGeneralActivity screens, except BM1GarmentsCPActivity
        if (getContext() instanceof BMGeneralActivity && !(getContext() instanceof BM1GarmentsCPActivity)) {
            accessRestricted = false;
            return;
        }

        StopDTO currentStop = RouteAssistantApp.getCurrentStop();
        CustomerDTO currentCustomer = RouteAssistantApp.getCurrentCustomer();

        if (MaaTemplateUtils.isStopOrCustomerNotYetLoaded(currentStop, currentCustomer)) {
            return;
        }

        String layoutName = getId() == View.NO_ID ? "layoutDeliveryDays" : getResources().getResourceEntryName(this.getId());
        long id = getDeliveryScreenIdBasedOnContext();

        // A layout without an id is treated as the delivery-days row. On delivery screens 2, 5 and
        // 7 it is looked up under the product variant name instead.
        layoutName = getId() == View.NO_ID && (id == 2 || id == 5 || id == 7) ? "layoutDeliveryDays_product" : layoutName;

        MAATHeaderDTO header = MaaTemplateUtils.getMaatHeaderDTO(currentStop, currentCustomer);
        currentAccessRestrictionAttribute =
                DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(header.getId(), layoutName);
        if (currentAccessRestrictionAttribute == null)
            return;

        accessRestricted = true;

    }

    @Override
    public void setVisibility(int visibility) {
        // super runs first so that a hiding rule can override the requested visibility afterwards.
        // Every call re-attaches listeners, so each EditText's baseline is its text at the latest
        // call.
        super.setVisibility(visibility);
        if (!accessRestricted) {
            applyListener();
        } else if (this.currentAccessRestrictionAttribute != null) {
            if (this.currentAccessRestrictionAttribute.isDisable()) {
                // A disabling rule takes precedence over hide and decrease. A rule with none of
                // these leaves the visibility as requested and attaches no listeners.
                enableChilds(false);
            } else if (this.currentAccessRestrictionAttribute.isHide()) {
                super.setVisibility(GONE);
            } else if (this.currentAccessRestrictionAttribute != null && this.currentAccessRestrictionAttribute.getDecreaseAdjustPercent() > 0) {
                applyListener();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // clear unsubscribes all listeners so they stop after detach, while keeping the composite
        // usable if the view is shown again.
        textChangesSubscriptions.clear();
        super.onDetachedFromWindow();
    }

    /**
     * Walks the direct children and, for LinearLayout children, one level further, where only
     * setEnabled is applied. Hints are cleared and spinners hidden whatever the argument, so
     * enableChilds(true) does not undo them.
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

        if (currentAccessRestrictionAttribute.isDisable() || currentAccessRestrictionAttribute.getDecreaseAdjustPercent() != 0) {
            child.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    currentAccessRestrictionAttribute.isDisable() ? R.drawable.ic_lock : R.drawable.ic_lock_orange,
                    0);
        }
    }

    public void applyListener() {
        // Earlier listeners are dropped first, so repeated calls never stack duplicate checks.
        textChangesSubscriptions.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            if (child instanceof EditText) {
                EditText editText = (EditText) child;
                showAccessRestrictedEditText(editText);

                double originalValue;
                // Empty text counts as 0; any other text is parsed as a double to form the
                // baseline this child's listener keeps.
                String originalValueString = "".equals(editText.getText().toString()) ? "0" : editText.getText().toString();
                originalValue = Double.parseDouble(originalValueString);

                applyRestrictionListeners(editText, originalValue);
            }
        }
    }

    private void applyRestrictionListeners(EditText editText, double originalValue) {
        // With no rule, as on an unrestricted layout, every change clears the app-wide flag. The
        // menu is invalidated after each check.
        textChangesSubscriptions.add(RxTextView.textChanges(editText).debounce(1000, TimeUnit.MILLISECONDS)
                .subscribe(charSequence -> {
                    if (currentAccessRestrictionAttribute != null) {
                        applyDecreaseRestriction(editText, originalValue, charSequence);
                    } else {
                        RouteAssistantApp.setExceedDecreaseAdjustment(false);
                    }

                    ((Activity) getContext()).invalidateOptionsMenu();
                }));
    }

    private void applyDecreaseRestriction(EditText et, double originalValue, CharSequence charSequence) {
        double decreaseAdjustPercent = currentAccessRestrictionAttribute.getDecreaseAdjustPercent();

        // Unparseable text, including empty text, counts as 0, so clearing a field with a positive
        // baseline is flagged.
        double currentValue = 0;
        try {
            currentValue = Double.parseDouble(charSequence.toString());
        } catch (NumberFormatException e) {
            // DO NOTHING
        }

        if (!currentAccessRestrictionAttribute.isDisable()) {
            // Example: baseline 50 with a 20 percent rule gives a floor of 40, so typing 39 flags
            // and restores 50 while 40 clears the flag. With a percent of 0, any value below the
            // baseline is flagged.
            double valueToCheckAgainst = originalValue * (1 - (decreaseAdjustPercent / 100));
            if (currentValue < valueToCheckAgainst) {

                RouteAssistantApp.setExceedDecreaseAdjustment(true);

                Activity activity = (Activity) getContext();

                String message = activity.getResources().getString(R.string.templateRestrictionMsg,
                        Utils.formatDouble(decreaseAdjustPercent, RouteAssistantApp.getNoOfAmountDecimals()));

                MaaTemplateUtils.showMessage(activity, message);

                // Posted to the UI thread because the debounced value arrives on RxJava's
                // computation scheduler. The value is formatted according to the EditText's
                // decimal filter.
                activity.runOnUiThread(() -> et.setText(AccessRestrictedEditText.getValueFormatted(et, originalValue)));
            } else {
                RouteAssistantApp.setExceedDecreaseAdjustment(false);
            }
        }
    }

    public long getDeliveryScreenIdBasedOnContext() {
        // Returns -1 outside ContractProductsDeliveryActivity or when that screen has no current
        // customer product.
        if (!(getContext() instanceof ContractProductsDeliveryActivity)) {
            return -1;
        }

        ContractProductsDeliveryActivity activity = (ContractProductsDeliveryActivity) getContext();

        boolean currentCustomerProductExists =
                ((ContractProductsDeliveryActivity) getContext()).getCurrentCustomerProduct() != null;

        return currentCustomerProductExists ? activity.getCurrentCustomerProduct().getDeliveryScreenId() : -1;
    }

    public boolean isAccessRestricted() {
        return accessRestricted;
    }

    /**
     * Changes only what the next setVisibility call does; the loaded rule stays in place.
     */
    public void setAccessRestricted(boolean accessRestricted) {
        this.accessRestricted = accessRestricted;
    }

    /**
     * Checks the loaded rule only, independent of accessRestricted.
     */
    public boolean isDisabledOrHidden() {
        return currentAccessRestrictionAttribute != null &&
                (currentAccessRestrictionAttribute.isDisable() || currentAccessRestrictionAttribute.isHide());
    }
}

/*
 * Looks up a per-field template rule for the current stop and customer, keyed by the view's
 * resource entry name with a few screen-specific name substitutions, and applies it to this
 * EditText. A disabling rule locks the field and later keeps it disabled and hidden; a decrease
 * rule caps how far the value may fall below an original value. A debounced text listener
 * re-checks each edit. On a drop below the allowed floor it raises the app-wide exceed-decrease
 * flag, shows a message and restores the original value, then invalidates the activity's options
 * menu so the menu can react to the flag. Callers can run the same check at once through
 * areLastMinuteDecreaseRestrictionsApplied.
 */
package abs.ra.customviews;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.SettleActivity;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.additionalproducts.BM6RentBasedOnUsageActivity;
import abs.ra.activity.contract.additionalproducts.BMGeneralActivity;
import abs.ra.activity.contract.contractproducts.BM1GarmentsCPActivity;
import abs.ra.activity.contract.contractproducts.ContractProductDetailsActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsDeliveryActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.MaaTemplateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;

import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AccessRestrictedEditText extends AppCompatEditText {
    /**
     * Rule found for this field. It stays null when no stop or customer is loaded, in add mode, or
     * when no rule matches, and the checks then treat the field as unrestricted.
     */
    private MAATDetailDTO currentAccessRestrictionAttribute = null;
    /**
     * Allowed decrease in percent, copied from the rule only when it is above zero; used for both
     * the floor and the message.
     */
    private double decreaseAdjustPercent = 0;
    /**
     * Set only by a disabling rule. From then on setEnabled cannot enable the field unless
     * forceIgnoreDisablingTemplate was called, and setVisibility hides it.
     */
    boolean accessRestricted = false;
    /**
     * Baseline for the decrease check. Zero means not yet captured, so setText replaces it with
     * the next numeric text.
     */
    private double originalValue;
    /**
     * When true, setEnabled may enable a field whose rule disables it.
     */
    private boolean ignoreDisablingTemplate;

    public AccessRestrictedEditText(Context context) {
        super(context);
        init();
    }

    public AccessRestrictedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The listener is subscribed before the rule lookup. It reads the rule field each time it
     * fires, so a rule assigned further down is still applied. Every early return leaves the field
     * without a rule.
     */
    public void init() {
        applyListener();

        StopDTO currentStop = RouteAssistantApp.getCurrentStop();
        CustomerDTO currentCustomer = RouteAssistantApp.getCurrentCustomer();

        if (MaaTemplateUtils.isStopOrCustomerNotYetLoaded(currentStop, currentCustomer)) {
            return;
        }

        /** skip if add mode */
        if (getContext() instanceof ContractProductsDeliveryActivity) {

            ContractProductsDeliveryActivity deliveryActivity =
                    (ContractProductsDeliveryActivity) getContext();

            if (deliveryActivity.getIntent().getExtras() != null &&
                    deliveryActivity.getIntent().getExtras().getBoolean("isAddMode")) {
                return;
            }
        }

        String editTextName;
        // An EditText with no id on the BM1 garment screens is looked up as the rental amount
        // field. Any other field needs an id, because its resource entry name is the lookup key.
        if (isEditRentalFromChangesPerWeekBM1ContractButton()) {
            editTextName = "editRentalAmount";
        } else {
            editTextName = getResources().getResourceEntryName(this.getId());
        }

        /** "editWeeklyUsage" gets no template restriction on the BM6 screen */
        if (getContext() instanceof BM6RentBasedOnUsageActivity && "editWeeklyUsage".equals(editTextName)) {
            return;
        }

        // When the screen's contract product belongs to a contract whose isRouteServiceContract()
        // is true, price fields are looked up under their RSC name, e.g. "editSale" becomes
        // "editSaleRSC".
        editTextName = getButtonNameIfRSCAndPriceField(editTextName);

        MAATHeaderDTO header = MaaTemplateUtils.getMaatHeaderDTO(currentStop, currentCustomer);
        // The lookup key is the template header for the current stop and customer plus the field
        // name.
        currentAccessRestrictionAttribute =
                DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(header.getId(), editTextName);
        if (currentAccessRestrictionAttribute == null)
            return;

        // A disabling rule takes precedence over a decrease rule, so a locked field gets no
        // decrease baseline.
        if (this.currentAccessRestrictionAttribute.isDisable()) {
            accessRestricted = true;
            setEnabled(false);
            showAccessRestrictedEditText();
        } else if (this.currentAccessRestrictionAttribute != null && this.currentAccessRestrictionAttribute.getDecreaseAdjustPercent() > 0) {
            showAccessRestrictedEditText();
            decreaseAdjustPercent = this.currentAccessRestrictionAttribute.getDecreaseAdjustPercent();

            // On BMGeneralActivity the app-wide flag is raised at once and no baseline is read
            // from the text. originalValue keeps whatever setText or setOriginalValue stored.
            if (getContext() instanceof BMGeneralActivity) {
                RouteAssistantApp.setExceedDecreaseAdjustment(true);
            } else {
                try {
                    // Empty or non-numeric text gives a baseline of 0, which the setText override
                    // later replaces with the next numeric value.
                    originalValue = Double.parseDouble(getText().toString());
                } catch (NumberFormatException e) {
                    originalValue = 0;
                }
            }
        }
    }

    /**
     * True only for an EditText with no id hosted by one of the two BM1 garment activities.
     */
    private boolean isEditRentalFromChangesPerWeekBM1ContractButton() {
        return this.getId() == View.NO_ID &&
                (getContext() instanceof BM1GarmentsCPActivity || getContext() instanceof BM1GarmentsActivity);
    }

    @NonNull
    private String getButtonNameIfRSCAndPriceField(String editTextName) {
        // Each check needs the screen's contract product and its contract to be present; otherwise
        // the name passes through unchanged.
        if (isRSCProductInAddMode() || isRSCProductInEditMode()) {
            return getRSCButtonNameIfPrice(editTextName);
        }
        return editTextName;
    }

    private boolean isRSCProductInAddMode() {
        if (!(getContext() instanceof BMGeneralActivity)) {
            return false;
        }
        BMGeneralActivity bmGeneralActivity = ((BMGeneralActivity) getContext());
        return bmGeneralActivity.getCurrentContractProdForRSCRestrictedEditText() != null &&
                bmGeneralActivity.getCurrentContractProdForRSCRestrictedEditText().getContractDTO() != null &&
                bmGeneralActivity.getCurrentContractProdForRSCRestrictedEditText().getContractDTO().isRouteServiceContract();
    }

    private boolean isRSCProductInEditMode() {
        if (!(getContext() instanceof ContractProductDetailsActivity)) {
            return false;
        }
        ContractProductDetailsActivity editModeActivity = ((ContractProductDetailsActivity) getContext());
        return editModeActivity.getContractProductFromTransaction() != null &&
                editModeActivity.getContractProductFromTransaction().getContractDTO() != null &&
                editModeActivity.getContractProductFromTransaction().getContractDTO().isRouteServiceContract();
    }

    @NonNull
    private String getRSCButtonNameIfPrice(String editTextName) {
        // Names not listed keep their own rule.
        switch (editTextName) {
            case "editRentalAmount":
                return "editRentalAmountRSC";
            case "editSale":
                return "editSaleRSC";
            case "editReplacementAmount":
                return "editReplacementAmountRSC";
            case "editSrc":
                return "editSrcRSC";
            case "editWash":
                return "editWashRSC";
            case "editImageCareIns":
                return "editImageCareInsRSC";
        }
        return editTextName;
    }

    /**
     * Makes the field ignore a disabling template and removes the restriction icon.
     */
    public void forceIgnoreDisablingTemplate() {
        // Only the flag and the icon change. The field stays disabled until setEnabled(true) is
        // called again, and setVisibility still hides it while accessRestricted is set.
        this.ignoreDisablingTemplate = true;
        removeRestrictedIcon();
    }

    private void applyListener() {
        // The debounce waits one second without typing. RxJava emits the debounced value on its
        // computation scheduler, which is why the checks post their text changes with
        // runOnUiThread.
        RxTextView.textChanges(this).debounce(1000, TimeUnit.MILLISECONDS)
                .subscribe(charSequence -> {
                    if (currentAccessRestrictionAttribute != null) {
                        if (currentAccessRestrictionAttribute.isDisable()) {
                            applyDisableRestriction();
                        } else {
                            applyDecreaseRestriction();
                        }
                    } else {
                        RouteAssistantApp.setExceedDecreaseAdjustment(false);
                    }

                    ((Activity) getContext()).invalidateOptionsMenu();
                });
    }

    /**
     * Runs the decrease check immediately instead of waiting for the debounce, then returns the
     * app-wide flag. With a decrease percent of 0 the check changes nothing, so the flag is
     * returned as other fields left it.
     */
    public boolean areLastMinuteDecreaseRestrictionsApplied() {
        if (currentAccessRestrictionAttribute != null && !currentAccessRestrictionAttribute.isDisable()) {
            applyDecreaseRestriction();
        } else {
            RouteAssistantApp.setExceedDecreaseAdjustment(false);
        }
        return RouteAssistantApp.isExceedDecreaseAdjustment();
    }

    private void applyDisableRestriction() {
        // Only on SettleActivity, and only when the rule's internal name equals this field's own
        // entry name. A rule found under a substituted name, such as an RSC name, therefore leaves
        // the text alone. Otherwise the text is reset to 0.
        if (getContext() instanceof SettleActivity && currentAccessRestrictionAttribute.getInternalName().equals(getResources().getResourceEntryName(getId()))) {
            ((Activity) getContext()).runOnUiThread(() -> setText(getValueFormatted(this, 0)));
        }
    }

    private void applyDecreaseRestriction() {
        if (currentAccessRestrictionAttribute.getDecreaseAdjustPercent() > 0) {
            // -1 marks empty or non-numeric text. Such text is never flagged, because only values
            // of 0 or more are compared.
            double currentValue = -1;
            try {
                currentValue = Double.parseDouble(getText().toString());
            } catch (NumberFormatException e) {
                // DO NOTHING
            }

            // The floor is rounded to three decimals, and Locale.US keeps a dot separator so
            // parseDouble can read it back. Example: baseline 20 with 10 percent gives 18.000, so
            // typing 17.5 is flagged while 18 clears the flag.
            String formatDouble = String.format(Locale.US, "%.3f", originalValue * (1 - (decreaseAdjustPercent / 100)));
            double valuePercentageToCheckAgainst = Double.parseDouble(formatDouble);

            if (currentValue >= 0 && currentValue < valuePercentageToCheckAgainst) {
                showMessage();
            } else {
                RouteAssistantApp.setExceedDecreaseAdjustment(false);
            }
        }
    }

    private void showMessage() {
        Activity activity = (Activity) getContext();

        String message;

        // A percent of exactly 0.01 gets the not-allowed message. Any other percent is formatted
        // with the app's amount decimals into the restriction message.
        if (decreaseAdjustPercent == 0.01) {
            message = activity.getResources().getString(R.string.templateRestrictionNotAllowed);
        } else {
            message = activity.getResources().getString(R.string.templateRestrictionMsg,
                    Utils.formatDouble(decreaseAdjustPercent, RouteAssistantApp.getNoOfAmountDecimals()));
        }

        RouteAssistantApp.setExceedDecreaseAdjustment(true);
        MaaTemplateUtils.showMessage(activity, message);

        // Restores the baseline. A value is only flagged when originalValue is above zero, so the
        // setText override leaves the baseline unchanged.
        activity.runOnUiThread(() -> this.setText(getValueFormatted(this, originalValue)));
    }

    @NonNull
    static String getValueFormatted(EditText editText, double value) {
        // When the first input filter is a DecimalDigitsInputFilter, the value gets that filter's
        // number of decimals. Otherwise a whole number prints without a fraction, e.g. 18.0 as
        // "18", and 17.5 stays "17.5".
        if (editText.getFilters() != null && editText.getFilters().length > 0 &&
                editText.getFilters()[0] instanceof DecimalDigitsInputFilter) {
            return Utils.formatDouble(value,
                    ((DecimalDigitsInputFilter) editText.getFilters()[0]).getDigitsAfterZero());
        } else {
            long longValue = (long) value;
            if (value == longValue) {
                return String.valueOf((longValue));
            } else {
                return String.valueOf(value);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        boolean finalEnabled = enabled;
        // The requested state can only be narrowed: a restricted field that does not ignore its
        // template is always disabled.
        if (accessRestricted && !ignoreDisablingTemplate) {
            finalEnabled = false;
        }
        super.setEnabled(enabled && finalEnabled);
    }

    @Override
    public void setVisibility(int visibility) {
        // A field disabled by its rule is hidden on every visibility change, whatever the caller
        // asks; forceIgnoreDisablingTemplate does not affect this.
        if (accessRestricted) {
            visibility = View.GONE;
        }
        super.setVisibility(visibility);
    }

    private void showAccessRestrictedEditText() {
        // The third slot is the right-hand drawable: the plain lock for a disabling rule, the
        // orange lock for a decrease rule.
        setCompoundDrawablesWithIntrinsicBounds(0, 0,
                currentAccessRestrictionAttribute.isDisable() ? R.drawable.ic_lock : R.drawable.ic_lock_orange,
                0);
    }

    private void removeRestrictedIcon() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /** applies the enabled state; a disabled field is made read-only and greyed out */
    public void setContractAndHeaderSettings(boolean fieldEnabled) {
        // Passing true only calls setEnabled. Focus, cursor, key listener, colour and icon changed
        // by an earlier false are not restored.
        setEnabled(fieldEnabled);

        if (!fieldEnabled) {
            setFocusable(false);
            setCursorVisible(false);
            // A null key listener blocks keyboard input even if the view is enabled later.
            setKeyListener(null);
            setTextColor(Color.GRAY);
            setGrayBackGround();
        }
    }

    private void setGrayBackGround() {
        // Only an existing right-hand icon, such as a restriction lock, is swapped for the grey
        // lock; a field without one gets no icon.
        if (getCompoundDrawables()[2] != null) {
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock_gray, 0);
        }
    }

    /**
     * Remembers the first numeric value set as the original value.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            // Example: setText("25") stores 25 and a later setText("30") keeps 25. setText("")
            // resets the baseline to 0, so the next numeric text is captured again.
            if (originalValue == 0) {
                originalValue = Double.parseDouble(text.toString());
            }
        } catch (NumberFormatException e) {
            originalValue = 0;
        }

        super.setText(text, type);
    }

    /**
     * Replaces the baseline directly. Setting 0 lets the next numeric setText capture a new one.
     */
    public void setOriginalValue(double originalValue) {
        this.originalValue = originalValue;
    }

    public boolean isFieldEnabled() {
        // Reflects the rule only, so a field that forceIgnoreDisablingTemplate re-enabled still
        // reports false.
        return currentAccessRestrictionAttribute == null || !this.currentAccessRestrictionAttribute.isDisable();
    }
}

/*
 * A check box that is disabled and shows a lock icon while its screen is the reply-message screen
 * and that screen reports the contact cannot be completed; in every other case it takes whatever
 * enabled state is requested.
 */
package abs.ra.customviews;

import abs.ra.R;
import abs.ra.activity.ReplyMessageActivity;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.checkbox.MaterialCheckBox;

public class AccessRestrictedCheckBox extends MaterialCheckBox {

    boolean accessRestricted;
    public AccessRestrictedCheckBox(@NonNull Context context) {
        super(context);
        init();
    }

    public AccessRestrictedCheckBox(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessRestrictedCheckBox(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        // Always set to true, so setEnabled always takes the lock check; the setEnabled(true) call
        // applies that check once at construction.
        accessRestricted=true;
        setEnabled(true);
    }

    @Override
    public void setEnabled(final boolean enabled) {

            if(!accessRestricted) {
                super.setEnabled(enabled);}
            else{
                // The check runs on each call, so the lock appears or clears only when setEnabled
                // is called again after the screen's state changes.
                if (isDisplayRedLockPad()) {
                    showAccessRestrictedButton();
                    super.setEnabled(false);
                }else{
                    hideAccessRestrictedButton();
                    super.setEnabled(enabled);
                }
            }


    }

    private boolean isDisplayRedLockPad() {
        return (getContext() instanceof ReplyMessageActivity && ((ReplyMessageActivity)getContext()).isContactCanotBeCompleted());
    }

    private void showAccessRestrictedButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_lock, 0);
    }

    private void hideAccessRestrictedButton() {
        this.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
}

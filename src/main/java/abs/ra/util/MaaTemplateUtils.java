/*
 * Applies access template rules to menu items and offers dialog and toast helpers for
 * template-driven screens. Each rule is fetched by the current stop's template header id plus an
 * entry name or number. Then the matching menu item is disabled or hidden. Two further helpers
 * choose the customer or the stop as the template source, depending on off-cycle mode.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

public interface MaaTemplateUtils {

    /**
     * Does nothing when no stop is current or the stop has no template header, so the item keeps
     * its default state.
     */
    static void applyTemplate(MenuItem menuItem, String templateMenuName) {
        if (RouteAssistantApp.getCurrentStop() != null && RouteAssistantApp.getCurrentStop().getMaaTemplateHeader() != null) {
            MAATDetailDTO detailDTO = DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(RouteAssistantApp.getCurrentStop().getMaaTemplateHeader().getId(),
                    templateMenuName);
            disableOrHideBasedOnTemplate(menuItem, detailDTO);
        }
    }

    /**
     * Same as applyTemplate, but the entry is identified by an int instead of a string name.
     */
    static void applyAccessTemplateForInvoiceLine(MenuItem invoiceLinesMenuItem, int templateMenuName) {
        if (RouteAssistantApp.getCurrentStop() != null && RouteAssistantApp.getCurrentStop().getMaaTemplateHeader() != null) {
            MAATDetailDTO detailDTO = DatabaseHelper.getInstance().getMAATDetailDBManager().getMaaTemplateDetail(RouteAssistantApp.getCurrentStop().getMaaTemplateHeader().getId(),
                    templateMenuName);
            disableOrHideBasedOnTemplate(invoiceLinesMenuItem, detailDTO);
        }
    }

    /**
     * Disable is checked first, so an entry flagged both disabled and hidden stays visible but
     * greyed out. With no entry, the item is left as it is.
     */
    static void disableOrHideBasedOnTemplate(MenuItem menu, MAATDetailDTO detailDTO) {
        if (detailDTO != null) {
            if (detailDTO.isDisable()) {
                menu.setEnabled(false);
                Drawable icon = menu.getIcon();
                // mutate() gives this item its own drawable state, so dimming to alpha 95 of 255
                // does not change other users of the same icon.
                icon.mutate().setAlpha(95);
                menu.setIcon(icon);
            } else if (detailDTO.isHide()) {
                menu.setVisible(false);
            }
        }
    }

    static void showToast(Activity activity, String message) {
        CustomToast.showShort(activity, message);
    }

    /**
     * The dialog is built on the calling thread and shown on the UI thread. It cannot be
     * cancelled, so only Yes closes it and then shows the value-will-be-reset toast.
     */
    static void showMessage(Activity activity, String msg) {
       final String message = activity.getResources().getString(R.string.valueWillBeReset);
        activity.runOnUiThread(new AlertDialog.Builder(activity)
                .setTitle(activity.getResources().getString(R.string.titleWarning))
                .setMessage(msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    dialog.dismiss();
                    showToast(activity, message);
                }).setCancelable(false)::show);
    }

    /**
     * In off-cycle mode only the customer is checked; otherwise only the stop is.
     */
    static boolean isStopOrCustomerNotYetLoaded(StopDTO stopDTO, CustomerDTO customerDTO) {
        return RouteAssistantApp.isOffCycleMode() ? (customerDTO == null || customerDTO.getMaaTemplateHeader() == null) :
                stopDTO == null || stopDTO.getMaaTemplateHeader() == null;
    }

    /**
     * This uses the same mode flag as isStopOrCustomerNotYetLoaded, so a false result there means
     * the object read here has a header.
     */
    static MAATHeaderDTO getMaatHeaderDTO(StopDTO stopDTO, CustomerDTO customerDTO) {
       return RouteAssistantApp.isOffCycleMode() ? customerDTO.getMaaTemplateHeader() : stopDTO.getMaaTemplateHeader();
    }
}

/*
 * Builds Android views in code for screens assembled at run time. Most helpers give a child width
 * 0 and a weight, so it sizes correctly only inside a horizontal LinearLayout or TableRow whose
 * width the weights share. createLineLayout and createLinearLayout supply such parents with a
 * weight sum. createNewLine and createFollowUpMessage combine the text-view helpers into finished
 * rows. Every method returns a new, unattached view that the caller must add to a parent.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.customviews.AccessRestrictedLayout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;

import java.time.LocalDate;

/**
 * Helper class used to construct common UI elements
 */
public class UIFactory {

    private UIFactory() {
        // Prohibit instantiation of utility class
    }

    /**
     * Width 0 with a weight means the parent LinearLayout sets the width from this view's share of
     * the weight sum; the height follows the content.
     */
    public static final AccessRestrictedEditText newAccessRestrictedEditText(Context context, float weight) {
        AccessRestrictedEditText editText = new AccessRestrictedEditText(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        editText.setLayoutParams(layoutParams);
        return editText;
    }

    public static final EditText newEditText(Context context, float weight) {
        EditText editText = new EditText(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        editText.setLayoutParams(layoutParams);
        return editText;
    }

    public static final TextView createTextView(Context context, String textViewStr, int styleID, float weight, int gravity) {
        TextView textView = new TextView(context);
        textView.setText(textViewStr);
        // Lets the text wrap onto several lines within the weighted width.
        textView.setSingleLine(false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        textView.setLayoutParams(layoutParams);
        TextViewCompat.setTextAppearance(textView, styleID);
        textView.setGravity(gravity);
        return textView;
    }

    public static final TextView createTextView(Context context, String textViewStr, int styleID, float weight, int gravity, int colorID) {
        TextView textView = createTextView(context, textViewStr, styleID, weight, gravity);
        // Set after the style applied in the base overload, so this color overrides any text color
        // the style defines.
        textView.setTextColor(Utils.getColor(colorID));
        return textView;
    }

    public static final CheckBox newCheckBox(Context context, String label, long tag, float weight) {
        CheckBox checkBox = new CheckBox(context);
        checkBox.setText(label);
        // The tag is autoboxed to Long, so code reading getTag() back must cast to Long, not
        // Integer.
        checkBox.setTag(tag);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        checkBox.setLayoutParams(layoutParams);
        return checkBox;
    }

    public static final MaterialButton createNewButton(Context context, float weight, int iconID) {
        MaterialButton button = new MaterialButton(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        button.setLayoutParams(layoutParams);
        // No text is set here; the icon sits at the text start with zero padding between the icon
        // and any text.
        button.setIcon(ContextCompat.getDrawable(context, iconID));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(0);
        return button;
    }

    public static View createNewLine(Context context, String day, LocalDate date, Double value, final int colorID) {
        // Three columns with weight 1 each fill the weight sum of 3 set by createLineLayout, so
        // each takes a third of the row.
        LinearLayout linesLayout = UIFactory.createLineLayout(context);

        TextView dayTextView = createTextView(context, day, R.style.textViewGeneralValueStyle, 1.0F, Gravity.LEFT);
        // The LocalDate becomes a LocalDateTime at midnight for the device-format helper; a null
        // date throws NullPointerException here.
        TextView dateTextView = createTextView(context, ABSDateUtils.formatDateUsingDeviceSettings(context, date.atStartOfDay(), false), R.style.textViewGeneralValueStyle, 1.0F, Gravity.LEFT);
        // The literal weight 1 widens to float and, with the extra colorID, selects the overload
        // that also sets the text color. The value is right-aligned and formatted with the app's
        // number of amount decimals.
        TextView valueTextView = createTextView(context, Utils.formatDouble(value, RouteAssistantApp.getNoOfAmountDecimals()), R.style.textViewGeneralValueStyle, 1, Gravity.RIGHT, colorID);
        linesLayout.addView(dayTextView);
        linesLayout.addView(dateTextView);
        linesLayout.addView(valueTextView);
        return linesLayout;
    }

    public static LinearLayout createLineLayout(Context context) {
        LinearLayout linesLayout = new LinearLayout(context);
        linesLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the top gap of 20 is not scaled by screen density.
        layoutParams.setMargins(0, 20, 0, 0);
        linesLayout.setLayoutParams(layoutParams);
        // Must match the total child weight: with 3 and three weight-1 children each gets a third,
        // while fewer children leave part of the row empty.
        linesLayout.setWeightSum(3);
        return linesLayout;
    }

    public static final TableRow createTableRow(Context context) {
        TableRow tableRow = new TableRow(context);
        tableRow.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return tableRow;
    }

    public static final TextView createTextViewForTableRow(Context context, String textViewStr, int styleID, float weight) {
        TextView textView = new TextView(context);
        textView.setText(textViewStr);
        textView.setSingleLine(false);
        // TableRow.LayoutParams rather than LinearLayout's, so the parameters match a TableRow
        // parent such as one from createTableRow.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                weight);
        textView.setLayoutParams(layoutParams);
        TextViewCompat.setTextAppearance(textView, styleID);
        return textView;
    }

    public static AccessRestrictedLayout createLinearLayout(Context context, int layout_width, int layout_height, int marginLeft, int marginTop, int marginRight, int marginBottom, float weight) {
        AccessRestrictedLayout linearLayout = new AccessRestrictedLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                layout_width, layout_height);
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        linearLayout.setLayoutParams(layoutParams);
        // The weight sum is the caller's value, so child weights are shared against it rather than
        // against their own total; margins are in pixels.
        linearLayout.setWeightSum(weight);
        return linearLayout;
    }

    public static LinearLayout createFollowUpMessage(Context context, String createdOn, String routeAssistantId, String customerNo, String customerName) {
        LinearLayout linesLayout = new LinearLayout(context);
        linesLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 5, 0, 5);
        linesLayout.setLayoutParams(layoutParams);

        // With the int literals -1 and -2, Java prefers the int,int overload over the float,int
        // one because it needs no widening to float. These calls therefore get layout width
        // MATCH_PARENT (-1) and height WRAP_CONTENT (-2), not a weight and gravity.
        TextView dateTV = createTextView(context, createdOn, R.style.textViewHeaderBoldStyle2, -1, -2);
        linesLayout.addView(dateTV);

        TextView routeCustomerNoTV = createTextView(context, routeAssistantId, R.style.textViewListLine3Style, -1, -2);
        linesLayout.addView(routeCustomerNoTV);

        // Only the customer number line is optional; the other lines are always added.
        if (customerNo != null) {
            TextView customerNoTV = createTextView(context, customerNo, R.style.textViewListLine3Style, -1, -2);
            linesLayout.addView(customerNoTV);
        }

        TextView customerNameTV = createTextView(context, customerName, R.style.textViewListLine3Style, -1, -2);
        linesLayout.addView(customerNameTV);

        return linesLayout;
    }

    public static final TextView createTextView(Context context, String textViewStr, int styleID, int layout_width, int layout_height) {
        TextView textView = new TextView(context);
        textView.setText(textViewStr);
        // Unlike the weighted overload, this one does not call setSingleLine(false) and sets no
        // gravity.
        TextViewCompat.setTextAppearance(textView, styleID);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layout_width, layout_height);
        textView.setLayoutParams(layoutParams);
        return textView;
    }
}

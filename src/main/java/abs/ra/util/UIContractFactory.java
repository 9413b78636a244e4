/*
 * Builds the row views that contract screens add for rent price changes, delivery-day checkboxes
 * and per-day quantity steppers, and passes each row's events to the host activity. Every helper
 * looks at the type of the Context with instanceof checks and calls the matching activity or its
 * delivery-processing object; any other Context gets a no-op or a zero default. In
 * ContractProductsDeliveryActivity the add-mode processing object is used whenever it is non-null,
 * and the edit-mode one otherwise. Row listeners change the DTOs they were given in place, push
 * day values to the activity, ask it to recompute the billing quantity, and then refresh its
 * options menu.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredActivity;
import abs.ra.activity.contract.additionalproducts.BM1DeliveredNoFrequencyActivity;
import abs.ra.activity.contract.additionalproducts.BM1GarmentsActivity;
import abs.ra.activity.contract.additionalproducts.BM1MountedActivity;
import abs.ra.activity.contract.additionalproducts.BM2RentBasedOnMinimumActivity;
import abs.ra.activity.contract.additionalproducts.BM3RentActivity;
import abs.ra.activity.contract.additionalproducts.BM3RentAndWashActivity;
import abs.ra.activity.contract.additionalproducts.BM3WashActivity;
import abs.ra.activity.contract.additionalproducts.BM4SalesActivity;
import abs.ra.activity.contract.additionalproducts.BM4WashActivity;
import abs.ra.activity.contract.additionalproducts.BMGeneralActivity;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.contractproducts.BM1GarmentsCPActivity;
import abs.ra.activity.contract.contractproducts.ContractProductsDeliveryActivity;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.customviews.AccessRestrictedLayout;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;

/**
 * Holds only static builders and dispatch helpers, so every call needs the hosting activity as its
 * Context.
 */
public class UIContractFactory
{
    private UIContractFactory()
    {
    }


    /**
     * Builds a rent row: change label, checkbox, "$" and an editable rent field, then a red
     * crossed-out copy of the starting price. It is shown only while the typed price differs from
     * the stored rent price. A null rsContractProdChngDTO makes a new line backed by a private
     * DTO, and the checkbox and typing report that DTO to a BM1GarmentsActivity host.
     */
    public static View createNewRentLine(final Context context, final RSContractProdChngDTO rsContractProdChngDTO, RSContractProdDTO rsContractProdDTO, boolean enableRentPriceForNoRentContract)
    {
        boolean contractAllInclusive;
        final AccessRestrictedLayout layout = UIFactory.createLinearLayout(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 8.2f);
        // A null DTO or a changes value of -1 shows the txtAll text, and any other value shows its
        // number; for example, changes 3 shows "3".
        String changesValueNewLine = rsContractProdChngDTO != null && rsContractProdChngDTO.getChanges() != -1 ? String.valueOf(rsContractProdChngDTO.getChanges()) : context.getString(R.string.txtAll);
        final TextView tvChangesValue = UIFactory.createTextView(context, changesValueNewLine, R.style.textViewGeneralValueStyle, 2.2f, Gravity.CENTER);
        final TextView dollarText = UIFactory.createTextView(context, "", R.style.textViewGeneralValueStyle, 0.7f, Gravity.CENTER);
        CheckBox checkBox = UIFactory.newCheckBox(context, "", 1, 0.8f);
        final TextView dollarText2 = UIFactory.createTextView(context, "$", R.style.textViewGeneralValueStyle, 0.4f, Gravity.CENTER);
        final AccessRestrictedEditText editRentAmount = UIFactory.newAccessRestrictedEditText(context, 1.8f);
        // The starting price comes from the change line when one is given. Without one, it comes
        // from the contract product only when enableRentPriceForNoRentContract is set, and
        // otherwise it stays 0.
        Double rentPrice = 0D;
        if (rsContractProdChngDTO != null)
        {
            rentPrice = rsContractProdChngDTO.getRentPrice();
        }
        else if (rsContractProdDTO != null && enableRentPriceForNoRentContract)
        {
            rentPrice = rsContractProdDTO.getRentPrice();
        }
        editRentAmount.setText(Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        editRentAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        // Signed decimal keyboard, so a negative rent can be typed.
        editRentAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editRentAmount.setGravity(Gravity.RIGHT);
        editRentAmount.setSelectAllOnFocus(true);
        // The field can be edited only when a contract product is given and its contract reports
        // billing as editable; with a null rsContractProdDTO the field stays disabled.
        contractAllInclusive = rsContractProdDTO != null && rsContractProdDTO.getContractDTO().isBillingEditable();
        editRentAmount.setEnabled(contractAllInclusive);

        layout.addView(tvChangesValue);
        layout.addView(dollarText);
        layout.addView(checkBox);
        layout.addView(dollarText2);
        layout.addView(editRentAmount);
        // Stands in for the change line when none was passed. changes -1 marks it as covering all
        // changes, and rentPrice is the starting price that later edits are compared with.
        final RSContractProdChngDTO newRSContractProdChngDTO = new RSContractProdChngDTO();
        newRSContractProdChngDTO.setChanges(-1);
        newRSContractProdChngDTO.setRentPrice(rentPrice);
        // The crossed-out label always shows the price the row started with, and it starts hidden
        // until setRentPrice finds a difference.
        final TextView txtOriginalRentPrice = UIFactory.createTextView(context, "$ " + Utils.formatDouble(rentPrice, RouteAssistantApp.getNoOfPriceDecimals()), R.style.textViewGeneralValueStyle, 3.2f, Gravity.CENTER);
        txtOriginalRentPrice.setTextColor(Utils.getColor(R.color.textColorRed));
        txtOriginalRentPrice.setPaintFlags(txtOriginalRentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalRentPrice.setVisibility(View.INVISIBLE);
        editRentAmount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // An existing change line is updated in place. A new line is also sent to the
                // activity as checked on every keystroke, so typing a price selects it.
                if (rsContractProdChngDTO != null)
                {
                    setRentPrice(rsContractProdChngDTO, editRentAmount, txtOriginalRentPrice);
                }
                else
                {
                    setRentPrice(newRSContractProdChngDTO, editRentAmount, txtOriginalRentPrice);
                    setChangesValue(context, true, newRSContractProdChngDTO);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        layout.addView(txtOriginalRentPrice);

        // Reaching setChangesValue only has an effect when the Context is a BM1GarmentsActivity.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            if (rsContractProdChngDTO != null)
            {
                setChangesValue(context, isChecked, rsContractProdChngDTO);
            }
            else
            {
                // On a new line, the baseline and the new price are both reset to the value now in
                // the field, or to 0 if it is not a number. A line that was just toggled therefore
                // carries no price difference until the next edit.
                newRSContractProdChngDTO.setChanges(-1);
                newRSContractProdChngDTO.setRentPrice(Utils.isNumber(editRentAmount.getText().toString()) ? Double.parseDouble(editRentAmount.getText().toString()) : 0D);
                newRSContractProdChngDTO.setNewRentPrice(newRSContractProdChngDTO.getRentPrice());
                setChangesValue(context, isChecked, newRSContractProdChngDTO);
            }
            // Lets the activity rebuild its menu now that the selected changes differ.
            invalidateOptionsMenu(context);
        });

        layout.setVisibility(View.VISIBLE);
        return layout;
    }


    /**
     * Stores the parsed field value, or 0 for text that is not a number, as the new rent price. It
     * then shows the crossed-out original only if that value, formatted to the price decimals and
     * parsed back, differs from rentPrice. For example, with rentPrice 12.5, typing 13 shows the
     * label and typing 12.5 again hides it. rentPrice must be non-null, since it is unboxed here.
     */
    protected static void setRentPrice(RSContractProdChngDTO rsContractProdChngDTO, EditText editRentAmount, TextView txtOriginalRentPrice)
    {
        rsContractProdChngDTO.setNewRentPrice(Utils.isNumber(editRentAmount.getText().toString()) ? Double.parseDouble(editRentAmount.getText().toString()) : 0D);
        if (rsContractProdChngDTO.getRentPrice().doubleValue() != Double.parseDouble(Utils.formatDouble(rsContractProdChngDTO.getNewRentPrice(), RouteAssistantApp.getNoOfPriceDecimals())))
        {
            txtOriginalRentPrice.setVisibility(View.VISIBLE);
        }
        else
        {
            txtOriginalRentPrice.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Only a BM1GarmentsActivity host keeps track of which change lines are selected; other hosts
     * ignore the call.
     */
    private static void setChangesValue(Context context, boolean isChecked, RSContractProdChngDTO rsContractProdChngDTO)
    {
        if (context instanceof BM1GarmentsActivity)
        {
            ((BM1GarmentsActivity) context).setChangesValue(isChecked, rsContractProdChngDTO);
        }
    }


    /**
     * Same comparison as the other overload, but it also writes the original price into the label.
     * A null rentPrice counts as different, so the label is shown, with empty text.
     */
    protected static void setRentPrice(CustomerProdChngDTO customerProdChngDTO, EditText editRentAmount, TextView txtOriginalRentPrice)
    {
        customerProdChngDTO.setNewRentPrice(Utils.isNumber(editRentAmount.getText().toString()) ? Double.parseDouble(editRentAmount.getText().toString()) : 0D);
        // a change line downloaded without a rent price has no original price to show
        txtOriginalRentPrice.setText(customerProdChngDTO.getRentPrice() == null ? "" : Utils.formatDouble(customerProdChngDTO.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()));
        if (customerProdChngDTO.getRentPrice() == null || customerProdChngDTO.getRentPrice().doubleValue() != Double.parseDouble(Utils.formatDouble(customerProdChngDTO.getNewRentPrice(), RouteAssistantApp.getNoOfPriceDecimals())))
        {
            txtOriginalRentPrice.setVisibility(View.VISIBLE);
        }
        else
        {
            txtOriginalRentPrice.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Builds the contract-product rent row, which has no checkbox. The field's enabled state comes
     * from the caller. The struck-through label may show a price taken from an earlier transaction
     * rather than the field's starting value. When customerProdChngDTO is null, the Context must
     * be a BM1GarmentsCPActivity, since it is cast without a check.
     */
    public static View createNewRentLineCP(final Context context, final CustomerProdChngDTO customerProdChngDTO, boolean enabled, Double itemFlrRntAmnt)
    {
        final LinearLayout layout = UIFactory.createLinearLayout(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 7.2f);
        // Unlike the rent line, any negative changes value, and not just -1, shows the txtAll
        // text.
        String changesValueNewLine = customerProdChngDTO != null && customerProdChngDTO.getChanges() >= 0 ? String.valueOf(customerProdChngDTO.getChanges()) : context.getString(R.string.txtAll);
        final TextView tvChangesValue = UIFactory.createTextView(context, changesValueNewLine, R.style.textViewGeneralValueStyle, 2.2f, Gravity.CENTER);
        final TextView dollarText = UIFactory.createTextView(context, "", R.style.textViewGeneralValueStyle, 0.7f, Gravity.CENTER);
        final TextView dollarText2 = UIFactory.createTextView(context, "$", R.style.textViewGeneralValueStyle, 0.4f, Gravity.CENTER);
        final AccessRestrictedEditText editRentAmount = UIFactory.newAccessRestrictedEditText(context, 1.8f);

        // The displayed value prefers the pending newRentPrice, then the stored rentPrice, and for
        // a new line the item's floor rent amount; a null result is shown as 0.
        Double newValue;
        if (customerProdChngDTO != null)
        {
            if (customerProdChngDTO.getNewRentPrice() != null)
            {
                newValue = customerProdChngDTO.getNewRentPrice();
            }
            else
            {
                newValue = customerProdChngDTO.getRentPrice();
            }
        }
        else
        {
            newValue = itemFlrRntAmnt;
        }

        editRentAmount.setText(Utils.formatDouble(newValue != null ? newValue : 0D, RouteAssistantApp.getNoOfPriceDecimals()));
        editRentAmount.setEnabled(enabled);
        editRentAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editRentAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editRentAmount.setGravity(Gravity.RIGHT);
        editRentAmount.setSelectAllOnFocus(true);

        layout.addView(tvChangesValue);
        layout.addView(dollarText);
        layout.addView(dollarText2);
        layout.addView(editRentAmount);
        // Private DTO for a new line. It gets its rentPrice only on the first edit, so it stays
        // null until then.
        final CustomerProdChngDTO newCustomerProdChgnDTO = new CustomerProdChngDTO();
        newCustomerProdChgnDTO.setChanges(-1);

        // Defaults to the displayed value, but a transaction recorded for this product and change
        // number replaces it with that transaction's getLong4 value.
        double originalRentPrice = newValue != null ? newValue : 0D;

        if (customerProdChngDTO != null)
        {
            TransactionDTO transactionForChange = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForChange(customerProdChngDTO.getCustomerProduct().getId(), customerProdChngDTO.getChanges());
            if (transactionForChange != null)
            {
                originalRentPrice = transactionForChange.getLong4();
            }
        }

        // This label is formatted with the amount decimals, while the field uses the price
        // decimals.
        final TextView txtOriginalRentPrice = UIFactory.createTextView(context, "$ " + Utils.formatDouble(originalRentPrice, RouteAssistantApp.getNoOfAmountDecimals()), R.style.textViewGeneralValueStyle, 3.2f, Gravity.CENTER);
        txtOriginalRentPrice.setTextColor(ContextCompat.getColor(context, R.color.textColorRed));
        txtOriginalRentPrice.setPaintFlags(txtOriginalRentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalRentPrice.setVisibility(View.INVISIBLE);

        editRentAmount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (customerProdChngDTO != null)
                {
                    setRentPrice(customerProdChngDTO, editRentAmount, txtOriginalRentPrice);
                }
                else
                {
                    // Sets the baseline once, from the floor rent amount or 0, so that
                    // setRentPrice has a non-null price to compare with; later keystrokes keep
                    // that first baseline.
                    if (newCustomerProdChgnDTO.getRentPrice() == null)
                    {
                        newCustomerProdChgnDTO.setRentPrice(itemFlrRntAmnt != null ? itemFlrRntAmnt : 0D);
                    }
                    setRentPrice(newCustomerProdChgnDTO, editRentAmount, txtOriginalRentPrice);
                    ((BM1GarmentsCPActivity) context).setChangesValue(newCustomerProdChgnDTO);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // A new line is registered with the activity as soon as it is built, before any typing, so
        // the activity knows about it even if the price is never edited.
        if (customerProdChngDTO == null)
        {
            ((BM1GarmentsCPActivity) context).setChangesValue(newCustomerProdChgnDTO);
        }

        layout.addView(txtOriginalRentPrice);
        layout.setVisibility(View.VISIBLE);
        return layout;
    }


    /**
     * Builds a checkbox row for one weekday. eventName must be an integer string, because it is
     * parsed as the day number both for the label lookup and for the delivery data.
     */
    public static View createNewDeliveryDayLine(final Context context, final String eventName, boolean changechecked)
    {
        final AccessRestrictedLayout layout = UIFactory.createLinearLayout(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, 7f);
        final TextView txtDescription = UIFactory.createTextView(context, Utils.getDayOfTheWeek(eventName), R.style.textViewGeneralValueStyle, 2.9f, Gravity.LEFT);
        CheckBox checkBox = UIFactory.newCheckBox(context, "", 1, 2.0f);
        layout.addView(txtDescription);
        layout.addView(checkBox);

        // Reads the activity's current data for this day; a missing processing object or an
        // unknown host gives a fresh DeliveryDayData(0).
        DeliveryDayData deliveryDayData = getDeliveryDayData(context, Integer.parseInt(eventName));
        // Checked when the stored new value is 1, or whenever changechecked is true, even if the
        // stored value is 0.
        checkBox.setChecked(deliveryDayData.getNewValue() == 1 || changechecked);

        checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
        {
            // Changes the DeliveryDayData fetched at build time and hands that same object back,
            // setting its new value to 1 when checked and 0 when unchecked.
            deliveryDayData.setNewValue(isChecked ? 1 : 0);
            setDeliveryDayValue(context, Integer.parseInt(eventName), deliveryDayData);
            invalidateOptionsMenu(context);
        });

        layout.setVisibility(View.VISIBLE);
        return layout;
    }


    /**
     * Builds a weekday quantity stepper laid out as label, minus button, number field and plus
     * button. Typing and both buttons push a DeliveryDayData(oldQty, current) to the activity,
     * then recompute the billing quantity. Input is limited to six characters of signed whole
     * numbers.
     */
    public static View createNewModifiableDayLine(final Context context, final String eventName)
    {
        final AccessRestrictedLayout layout = UIFactory.createLinearLayout(context, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 5, 0, 5, 7.0f);
        final TextView tvChangesConcept = UIFactory.createTextView(context, Utils.getDayOfTheWeek(eventName), R.style.textViewGeneralValueStyle, 3f, Gravity.LEFT);
        MaterialButton buttonPlus = UIFactory.createNewButton(context, 1.0f, R.drawable.ic_plus);
        final EditText editText = UIFactory.newEditText(context, 2.0f);
        editText.setGravity(android.view.Gravity.CENTER);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSelectAllOnFocus(true);
        editText.setHint(R.string.requiredFieldRed);
        MaterialButton buttonMinus = UIFactory.createNewButton(context, 1.0f, R.drawable.ic_minus2);
        // Both buttons share one wrap-content params object, so they keep their natural size
        // inside their weighted wrappers.
        LinearLayout.LayoutParams layoutParame = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonPlus.setLayoutParams(layoutParame);
        buttonMinus.setLayoutParams(layoutParame);

        LinearLayout linearLayout1 = new LinearLayout(context);
        LinearLayout linearLayout2 = new LinearLayout(context);

        // Each button sits in its own wrapper with weight 0.9, so the slot takes a share of the
        // row's width while the button keeps its own size.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, (float) 0.9);
        linearLayout1.setLayoutParams(layoutParams);
        linearLayout2.setLayoutParams(layoutParams);
        linearLayout1.addView(buttonPlus);
        linearLayout2.addView(buttonMinus);
        layout.addView(tvChangesConcept);
        layout.addView(linearLayout2);
        layout.addView(editText);
        layout.addView(linearLayout1);

        editText.getId();

        // The day's quantity, read once when the row is built, is kept as the first value of every
        // DeliveryDayData this row sends. For example, with a stored value of 2, typing 5 sends
        // (2, 5).
        int oldQty = getDeliveryDayData(context, Integer.parseInt(eventName)).getNewValue();
        // A quantity of 0 is shown as an empty field so the required-field hint is visible, and
        // the minus button starts disabled because it cannot go lower.
        editText.setText(oldQty == 0 ? "" : String.valueOf(oldQty));
        if (oldQty == 0)
        {
            buttonMinus.setEnabled(false);
            invalidateOptionsMenu(context);
        }

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // This also runs for the setText calls made by the buttons, so a button click
                // sends the day value once from here and again from its own listener.
                String value = editText.getText().toString();
                if (Utils.isNumber(value))
                {
                    // Minus is enabled only for a positive number. Text that is not a number, such
                    // as an empty field, sends 0 and disables minus.
                    buttonMinus.setEnabled(Integer.parseInt(value) > 0);
                    setDeliveryDayValue(context, Integer.parseInt(eventName), new DeliveryDayData(oldQty, Integer.parseInt(editText.getText().toString())));
                }
                else
                {
                    buttonMinus.setEnabled(false);
                    setDeliveryDayValue(context, Integer.parseInt(eventName), new DeliveryDayData(oldQty, 0));
                }

                setBillingQty(context);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        buttonPlus.setOnClickListener(view ->
        {
            editText.requestFocus();
            String currentValue = editText.getText().toString();
            if (Utils.isNumber(currentValue))
            {
                // Adds one to a numeric value, so "4" becomes "5"; anything else restarts at "1".
                // In both cases the text is a number afterwards, which the parseInt below relies
                // on.
                editText.setText(String.valueOf(Integer.parseInt(currentValue) + 1));
            }
            else
            {
                editText.setText("1");
            }
            setDeliveryDayValue(context, Integer.parseInt(eventName), new DeliveryDayData(oldQty, Integer.parseInt(editText.getText().toString())));

            setBillingQty(context);
            invalidateOptionsMenu(context);
        });

        buttonMinus.setOnClickListener(view ->
        {
            editText.requestFocus();
            String currentValue = editText.getText().toString();
            // Subtracts only from a positive number, so the field never goes below 0 by this
            // button; other text is left as it is.
            if (Utils.isNumber(currentValue) && Integer.parseInt(currentValue) > 0)
            {
                editText.setText(String.valueOf(Integer.parseInt(currentValue) - 1));
            }
            // Utils.getInteger is used here because the text may still not be a number when
            // nothing was subtracted.
            setDeliveryDayValue(context, Integer.parseInt(eventName), new DeliveryDayData(oldQty, Utils.getInteger(editText.getText().toString())));
            setBillingQty(context);
            invalidateOptionsMenu(context);
        });

        layout.setVisibility(View.VISIBLE);
        // The day controls stay usable only when the row is neither disabled nor hidden and the
        // host is not editing a weekly usage change transaction.
        layout.enableChilds(!layout.isDisabledOrHidden() && !isWeeklyUsageChangeTransaction(context));
        return layout;
    }


    /**
     * Asks the host to recompute its billing quantity after a day value changes; other hosts
     * ignore the call.
     */
    private static void setBillingQty(Context context)
    {
        if (context instanceof BMGeneralActivity)
        {
            ((BMGeneralActivity) context).setBillingQty();
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ContractProductsDeliveryActivity cpActivity = (ContractProductsDeliveryActivity) context;
            if (cpActivity.getDeliveryFullProcessingAddMode() != null)
            {
                cpActivity.getDeliveryFullProcessingAddMode().setBillingQty();
            }
            else
            {
                cpActivity.getDeliveryFullProcessingEditMode().setBillingQty();
            }
        }
    }


    /**
     * Reads the billing quantity the host has computed from the entered day values; any other host
     * gives 0.
     */
    private static int getAllUserEnteredDeliveredQty(Context context)
    {
        if (context instanceof BMGeneralActivity)
        {
            return ((BMGeneralActivity) context).getDeliveryFullProcessing().getBillingQty();
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ContractProductsDeliveryActivity cpActivity = (ContractProductsDeliveryActivity) context;
            if (cpActivity.getDeliveryFullProcessingAddMode() != null)
            {
                return cpActivity.getDeliveryFullProcessingAddMode().getBillingQty();
            }
            else
            {
                return cpActivity.getDeliveryFullProcessingEditMode().getBillingQty();
            }
        }
        return 0;
    }


    /**
     * Checks that total against the contract's maximum through the host, always passing product
     * type 3; any other host gives false.
     */
    public static boolean maxQtyHasBeenExceeded(Context context)
    {
        int billingQty = getAllUserEnteredDeliveredQty(context);
        final int productType = 3;
        if (context instanceof BMGeneralActivity)
        {
            return ((BMGeneralActivity) context).isMaxContractQtyExceeded(billingQty, productType);
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ContractProductsDeliveryActivity cpActivity = (ContractProductsDeliveryActivity) context;
            if (cpActivity.getDeliveryFullProcessingAddMode() != null)
            {
                return cpActivity.getDeliveryFullProcessingAddMode().isMaxContractQtyExceeded(billingQty, productType);
            }
            else
            {
                return cpActivity.getDeliveryFullProcessingEditMode().isMaxContractQtyExceeded(billingQty, productType);
            }
        }

        return false;

    }


    /**
     * Passes a day's old and new values to the host's delivery processing; any other host ignores
     * them.
     */
    private static void setDeliveryDayValue(Context context, int dayNr, DeliveryDayData deliveryDayData)
    {
        if (context instanceof BMGeneralActivity)
        {
            ((BMGeneralActivity) context).getDeliveryFullProcessing().setDeliveryDayCheckedOrIncreased(dayNr, deliveryDayData);
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ContractProductsDeliveryActivity cpActivity = (ContractProductsDeliveryActivity) context;
            if (cpActivity.getDeliveryFullProcessingAddMode() != null)
            {
                cpActivity.getDeliveryFullProcessingAddMode().setDeliveryDayCheckedOrIncreased(dayNr, deliveryDayData);
            }
            else
            {
                cpActivity.getDeliveryFullProcessingEditMode().setDeliveryDayCheckedOrIncreased(dayNr, deliveryDayData);
            }
        }
    }


    /**
     * Only these four activity types report a billing quantity; any other Context gives 0.
     */
    public static long getBillingQty(Context context)
    {
        if (context instanceof BM1DeliveredActivity)
        {
            return ((BM1DeliveredActivity) context).getBillingQty();
        }
        else if (context instanceof BM1DeliveredNoFrequencyActivity)
        {
            return ((BM1DeliveredNoFrequencyActivity) context).getBillingQty();
        }
        else if (context instanceof BM1MountedActivity)
        {
            return ((BM1MountedActivity) context).getBillingQty();
        }
        else if (context instanceof BM4SalesActivity)
        {
            return ((BM4SalesActivity) context).getBillingQty();
        }

        return 0;
    }


    /**
     * Only these seven activity types report a circulating inventory; any other Context gives 0.
     */
    public static long getCircInventoryQty(Context context)
    {
        if (context instanceof BM1DeliveredActivity)
        {
            return ((BM1DeliveredActivity) context).getCircInventory();
        }
        else if (context instanceof BM1DeliveredNoFrequencyActivity)
        {
            return ((BM1DeliveredNoFrequencyActivity) context).getCircInventory();
        }
        else if (context instanceof BM2RentBasedOnMinimumActivity)
        {
            return ((BM2RentBasedOnMinimumActivity) context).getCircInventory();
        }
        else if (context instanceof BM3RentActivity)
        {
            return ((BM3RentActivity) context).getCircInventory();
        }
        else if (context instanceof BM3RentAndWashActivity)
        {
            return ((BM3RentAndWashActivity) context).getCircInventory();
        }
        else if (context instanceof BM3WashActivity)
        {
            return ((BM3WashActivity) context).getCircInventory();
        }
        else if (context instanceof BM4WashActivity)
        {
            return ((BM4WashActivity) context).getCircInventory();
        }

        return 0;
    }


    /**
     * Only the two host families are asked to redraw their menu; any other Context does nothing.
     */
    public static void invalidateOptionsMenu(Context context)
    {
        if (context instanceof BMGeneralActivity)
        {
            ((BMGeneralActivity) context).invalidateOptionsMenu();
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ((ContractProductsDeliveryActivity) context).invalidateOptionsMenu();
        }
    }


    /**
     * The checks run in order, and the first matching type answers. Each activity type falls back
     * to DeliveryDayData(0) while it has no delivery-processing object, and any type not listed
     * gets the same default.
     */
    public static DeliveryDayData getDeliveryDayData(Context context, int dayNumber)
    {
        if (context instanceof BM1DeliveredActivity)
        {
            if (((BM1DeliveredActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM1DeliveredActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM1GarmentsActivity)
        {
            if (((BM1GarmentsActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM1GarmentsActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM1MountedActivity)
        {
            if (((BM1MountedActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM1MountedActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM2RentBasedOnMinimumActivity)
        {
            if (((BM2RentBasedOnMinimumActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM2RentBasedOnMinimumActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM3RentActivity)
        {
            if (((BM3RentActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM3RentActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM3RentAndWashActivity)
        {
            if (((BM3RentAndWashActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM3RentAndWashActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM3WashActivity)
        {
            if (((BM3WashActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM3WashActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM4SalesActivity)
        {
            if (((BM4SalesActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM4SalesActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof BM4WashActivity)
        {
            if (((BM4WashActivity) context).getDeliveryFullProcessing() != null)
            {
                return ((BM4WashActivity) context).getDeliveryFullProcessing().getDeliveryDayData(dayNumber);
            }
            else
            {
                return new DeliveryDayData(0);
            }
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ContractProductsDeliveryActivity cpActivity = (ContractProductsDeliveryActivity) context;
            if (cpActivity.getDeliveryFullProcessingAddMode() != null)
            {
                return cpActivity.getDeliveryFullProcessingAddMode().getDeliveryDayData(dayNumber);
            }
            else
            {
                return cpActivity.getDeliveryFullProcessingEditMode().getDeliveryDayData(dayNumber);
            }
        }
        return new DeliveryDayData(0);
    }


    /**
     * Only a contract-product activity in edit mode can be a weekly usage change.
     * BMGeneralActivity hosts, add mode and all other contexts give false.
     */
    private static boolean isWeeklyUsageChangeTransaction(Context context)
    {
        if (context instanceof BMGeneralActivity)
        {
            return false;
        }
        else if (context instanceof ContractProductsDeliveryActivity)
        {
            ContractProductsDeliveryActivity cpActivity = (ContractProductsDeliveryActivity) context;
            if (cpActivity.getDeliveryFullProcessingAddMode() != null)
            {
                return false;
            }
            else
            {
                return cpActivity.getDeliveryFullProcessingEditMode().isWeeklyUsageChangeTransaction(); // here we know it's a modify CP transaction, to see if it's weekly usage change one
            }
        }

        return false;
    }
}

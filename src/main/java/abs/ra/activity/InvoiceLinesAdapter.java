/*
 * Renders invoice lines as list rows and filters them by a text query. The constructor stores one
 * list as both the full source (dataList) and the shown list (dataListBack). getCount, getItem and
 * getView read only the shown list, while CustomFilter searches the full list and swaps the shown
 * list in publishResults before calling notifyDataSetChanged. getView binds a row through the
 * ViewHolder kept in the view's tag, picks a branch by wearer summarization and line type, then
 * shares a tail that sets the amount and colors. The holder field is shared state:
 * showZeroAdjAmount and showAdjustmentAmount write into whichever holder getView assigned last, so
 * they must only run inside getView after that assignment.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.helpers.VertexTaxHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class InvoiceLinesAdapter extends BaseAdapter implements Filterable {

    /**
     * Joins the fields of the searchable string built by the filter, so a query containing a comma
     * can match across two adjacent fields.
     */
    public static final String COMMA = ",";
    public static final String NUMBER = "#";
    /**
     * The "0" pattern prints quantities with no decimal places, so 12 shows as "12".
     */
    private final DecimalFormat qtyForm = new DecimalFormat("0");
    /**
     * Read once at construction; when true, line type 18 rows show only a description and a tax
     * amount computed by VertexTaxHelper instead of the rate and base columns.
     */
    private final boolean hasModuleVertexTax;
    /**
     * The holder of the row bound most recently by getView; the amount helpers below write into it
     * rather than taking it as a parameter.
     */
    ViewHolder holder;
    /**
     * Full, unfiltered list; the filter always searches this one and never changes it, so clearing
     * the query brings back every line.
     */
    List<InvoiceLineDTO> dataList;
    /**
     * The list actually displayed; it starts as the same reference as dataList and is replaced by
     * each published filter result.
     */
    private List<InvoiceLineDTO> dataListBack;
    LayoutInflater inflater;
    Resources res;
    private CustomFilter filter;
    /**
     * Only set when the list is non-empty and stays false otherwise; when true, every row shows a
     * zero adjusted amount whatever its own adjustments are.
     */
    boolean existsFullCreditTrans;
    /**
     * Both decimal counts are read from the app once, so an existing adapter keeps the values in
     * force when it was built.
     */
    int nrOfAmountDecimals;
    int nrOfPriceDecimals;

    /**
     * The context supplies string and color resources and the activity supplies the layout
     * inflater.
     */
    public InvoiceLinesAdapter(Context context, Activity activity, List<InvoiceLineDTO> arrList) {

        this.dataList = arrList;
        this.dataListBack = arrList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        res = context.getResources();
        // The full-credit check uses the app's current invoice id, not an id taken from the lines,
        // and is skipped for an empty list.
        if (!arrList.isEmpty()) {
            existsFullCreditTrans = DatabaseHelper.getInstance().getTransactionDBManager().existsFullCreditTransForInvoice(RouteAssistantApp.getCurrentInvoiceID());
        }
        nrOfAmountDecimals = RouteAssistantApp.getNoOfAmountDecimals();
        nrOfPriceDecimals = RouteAssistantApp.getNoOfPriceDecimals();
        hasModuleVertexTax = RouteAssistantApp.hasModule("VERTEXTAX");
    }

    @Override
    public int getCount() {
        // Counts the shown (filtered) list, and reports zero rather than throwing when that list
        // is null.
        return dataListBack != null ? dataListBack.size() : 0;

    }

    @Override
    public InvoiceLineDTO getItem(int position) {
        // A position at or past the end returns null instead of throwing; a negative position
        // still reaches get and throws.
        return dataListBack.size() > position ? dataListBack.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        InvoiceLineDTO invoiceDetail = getItem(position);
        // Rows with no item report an id of 0.
        return invoiceDetail != null ? invoiceDetail.getId() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Child views are looked up only when a row view is first inflated and cached in a
        // ViewHolder stored as the tag; recycled views reuse that holder, so every branch below
        // must reset any visibility, text or color it relies on.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_invoicelines, null);
            holder = new ViewHolder();
            holder.invoiceLineCode = (TextView) convertView.findViewById(R.id.invoiceLineCode);
            holder.layoutInvoiceLineDesc = (LinearLayout) convertView.findViewById(R.id.layoutInvoiceLineDesc);
            holder.invoiceLineDesc = (TextView) convertView.findViewById(R.id.invoiceLineDesc);
            holder.invoiceLineFuture = (TextView) convertView.findViewById(R.id.invoiceLineFuture);
            holder.invoiceLineNo = (TextView) convertView.findViewById(R.id.invoiceLineNo);
            holder.txtBillQty = (TextView) convertView.findViewById(R.id.txtBillQty);
            holder.billQty = (TextView) convertView.findViewById(R.id.valBillQty);
            holder.price = (TextView) convertView.findViewById(R.id.valPrice);
            holder.invoiceLineAmount = (TextView) convertView.findViewById(R.id.valPrebilledAmt);
            holder.txtQty = (TextView) convertView.findViewById(R.id.txtBillQty);
            holder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
            holder.txtAmt = (TextView) convertView.findViewById(R.id.txtPrebilledAmt);
            holder.txtLockerNumber = (TextView) convertView.findViewById(R.id.txtLockerNumber);
            holder.descDefaultColors = holder.invoiceLineDesc.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        InvoiceLineDTO invoiceLine = dataListBack.get(position);
        // A null entry returns the view unchanged, still showing whatever line it last held.
        if (invoiceLine == null) {
            return convertView;
        }
        holder.invoiceLineDesc.setTextColor(holder.descDefaultColors);

        //summarized lines for wearer
        if (invoiceLine.isWearerSummarized()) {
            holder.invoiceLineNo.setText(String.valueOf(invoiceLine.getWearerNumber()));
            holder.invoiceLineCode.setText(invoiceLine.getWearerName());
            holder.invoiceLineNo.setVisibility(View.VISIBLE);
            holder.txtLockerNumber.setVisibility(View.GONE);
            holder.invoiceLineCode.setTextColor(Utils.getColor(R.color.textColorGrey));
            holder.invoiceLineNo.setTextColor(Utils.getColor(R.color.textColorGrey));
            // Hides the quantity and price columns; for summarized rows only the amount column
            // carries a value.
            setBillityAndPriceVisibility(holder.txtBillQty, View.INVISIBLE, holder.price, holder.txtPrice, holder.billQty);
            holder.invoiceLineAmount.setText(Utils.formatDouble(invoiceLine.getPrebilledAmt(), nrOfAmountDecimals));
            holder.invoiceLineDesc.setText("");
            // The summarized row's adjustment is the wearer's extra adjustment rather than a
            // per-line database sum, unless a full credit forces zero.
            if (existsFullCreditTrans) {
                showZeroAdjAmount();
            } else {
                showAdjustmentAmount(invoiceLine, invoiceLine.getWearerExtraAdjustment());
            }

            // Returning here skips the shared tail, so the description wrapper visibility and the
            // red or grey coloring by line type are not recomputed for summarized rows; both label
            // colors are set to grey above instead.
            return convertView;
        } else {
            // Restores the quantity and price columns that a summarized row may have hidden on
            // this recycled view.
            setBillityAndPriceVisibility(holder.txtBillQty, View.VISIBLE, holder.price, holder.txtPrice, holder.billQty);
        }


        holder.invoiceLineNo.setText("#" + invoiceLine.getLineNumber());
        holder.invoiceLineFuture.setVisibility(invoiceLine.isExtend() ? View.GONE : View.VISIBLE);
        holder.txtLockerNumber.setVisibility(View.GONE);
        switch (invoiceLine.getLineType()) {
            // Quantity column is relabeled as rate holding the percentage and the price column as
            // base holding overAmt, e.g. percentage 5 and overAmt 200 show "5%" and 200 formatted
            // with the amount decimals.
            case 13:
                holder.invoiceLineNo.setVisibility(View.VISIBLE);
                holder.invoiceLineCode.setText(invoiceLine.getDescription());
                holder.invoiceLineDesc.setVisibility(View.GONE);
                setBillityAndPriceVisibility(holder.txtQty, View.VISIBLE, holder.billQty, holder.txtPrice, holder.price);
                holder.txtQty.setText(res.getString(R.string.rate));
                holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
                holder.billQty.setText(invoiceLine.getPercentage() + "%");
                holder.txtPrice.setText(res.getString(R.string.base));
                holder.price.setText(Utils.formatDouble(invoiceLine.getOverAmt(), nrOfAmountDecimals));
                break;
            case 14:
                holder.invoiceLineNo.setVisibility(View.VISIBLE);
                // A positive transaction date appends the short day name, e.g. code 1234 gives
                // "Inv.#1234 " followed by that day; a zero date shows only "Inv.#1234".
                if (invoiceLine.getTransactionDate() > 0) {
                    holder.invoiceLineCode.setText("Inv.#" + invoiceLine.getCode() + " " + ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(invoiceLine.getTransactionDate())));

                } else {
                    holder.invoiceLineCode.setText("Inv.#" + invoiceLine.getCode());
                }
                holder.invoiceLineDesc.setVisibility(View.VISIBLE);
                holder.invoiceLineDesc.setText(res.getString(R.string.cashDelay));
                if (invoiceLine.getPrebilledAmt() < 0) {
                    holder.invoiceLineDesc.setText(res.getString(R.string.previous_payment));
                    holder.invoiceLineDesc.setTextColor(Utils.getColor(R.color.textColorGreen));
                }
                setBillityAndPriceVisibility(holder.txtQty, View.INVISIBLE, holder.billQty, holder.txtPrice, holder.price);

                break;

            case 16:
                holder.invoiceLineNo.setVisibility(View.GONE);
                holder.invoiceLineCode.setText(invoiceLine.getCode() + " " + invoiceLine.getDescription());
                holder.invoiceLineDesc.setVisibility(View.VISIBLE);
                holder.invoiceLineDesc.setText(invoiceLine.getLineTypeDesc());

                setBillityAndPriceVisibility(holder.txtQty, View.VISIBLE, holder.billQty, holder.txtPrice, holder.price);

                double overAmt;
                // Looks for a transaction of type 701 or 702 on this invoice line; when found, its
                // second double becomes the base instead of the line's stored overAmt, and a null
                // double gives 0.
                TransactionDTO transaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(invoiceLine.getInvoice().getId(), invoiceLine.getId(), 701, 702);
                if (transaction != null) {
                    overAmt = getOverAmountFromTransaction(transaction);
                } else {
                    overAmt = invoiceLine.getOverAmt();
                }

                // A positive percentage shows rate and base; zero or negative percentage falls
                // through to the quantity and price display below.
                if (invoiceLine.getPercentage() > 0) {
                    holder.txtQty.setText(res.getString(R.string.rate));
                    holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
                    holder.billQty.setText(invoiceLine.getPercentage() + "%");
                    holder.txtPrice.setText(res.getString(R.string.base));
                    //if base = 0, hide it
                    if (overAmt == 0) {
                        holder.txtPrice.setVisibility(View.INVISIBLE);
                        holder.price.setVisibility(View.INVISIBLE);
                    } else {
                        holder.price.setText(Utils.formatDouble(overAmt, nrOfPriceDecimals));
                        holder.price.setText(Utils.formatDouble(overAmt, nrOfAmountDecimals));

                        holder.txtPrice.setVisibility(View.VISIBLE);
                        holder.price.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The summed adjustment quantity is cast to int before use and turns the label
                    // red as "adj qty" when it is non-zero.
                    int adjustmentQty = (int) DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentQtyPerInvoiceLine(invoiceLine.getId());

                    if (adjustmentQty == 0) {
                        holder.txtQty.setText(res.getString(R.string.qty));
                        holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
                    } else {
                        holder.txtQty.setText(res.getString(R.string.adjqty));
                        holder.txtQty.setTextColor(Utils.getColor(R.color.textColorRed));
                    }
                    // Unlike the default branch, this also adds the line's own adjQty, e.g.
                    // prebilled 10, transaction adjustment -2 and adjQty 1 show 9; a total of zero
                    // hides both the label and the value.
                    int newQty = invoiceLine.getPrebilledQty() + adjustmentQty + invoiceLine.getAdjQty();
                    if (newQty == 0) {
                        holder.txtQty.setVisibility(View.INVISIBLE);
                        holder.billQty.setVisibility(View.INVISIBLE);
                    } else {
                        holder.billQty.setText(qtyForm.format(newQty));
                        holder.txtQty.setVisibility(View.VISIBLE);
                        holder.billQty.setVisibility(View.VISIBLE);
                    }
                    //if price = 0, hide it
                    if (invoiceLine.getPrice() == 0) {
                        holder.txtPrice.setVisibility(View.INVISIBLE);
                        holder.price.setVisibility(View.INVISIBLE);

                    } else {
                        holder.txtPrice.setText(res.getString(R.string.txtPrice));
                        holder.price.setText(Utils.formatDouble(invoiceLine.getPrice(), nrOfPriceDecimals));
                        holder.txtPrice.setVisibility(View.VISIBLE);
                        holder.price.setVisibility(View.VISIBLE);
                    }

                }

                break;
            case 17:
                holder.invoiceLineNo.setVisibility(View.GONE);
                holder.invoiceLineCode.setText(invoiceLine.getDescription());
                // The invoice is read again from the database only to get its minimum invoice
                // amount, which is formatted with the app's amount decimals read at this moment.
                InvoiceDTO invoice = DatabaseHelper.getInstance().getInvoiceDbMgr().queryForId(invoiceLine.getInvoice().getId());
                //line description
                holder.invoiceLineDesc.setVisibility(View.VISIBLE);
                holder.invoiceLineDesc.setText(res.getString(R.string.accountMinInvAmount) + " $ " + Utils.formatDouble(invoice.getMinInvoiceAmount(), RouteAssistantApp.getNoOfAmountDecimals()));

                setBillityAndPriceVisibility(holder.txtQty, View.INVISIBLE, holder.billQty, holder.txtPrice, holder.price);

                break;
            case 18:
                holder.invoiceLineNo.setVisibility(View.GONE);

                if (hasModuleVertexTax) {
                    holder.invoiceLineCode.setText(invoiceLine.getDescription());
                    holder.invoiceLineDesc.setVisibility(View.INVISIBLE);

                    holder.txtQty.setVisibility(View.INVISIBLE);
                    holder.billQty.setVisibility(View.INVISIBLE);
                    holder.txtPrice.setVisibility(View.INVISIBLE);
                    holder.price.setVisibility(View.INVISIBLE);
                } else {
                    // Avoids repeating the code when the description already starts with it, e.g.
                    // code "TX" and description "TX State" show "TX State" rather than "TX TX
                    // State".
                    if (invoiceLine.getDescription().startsWith(invoiceLine.getCode())) {
                        holder.invoiceLineCode.setText(invoiceLine.getDescription());

                    } else {
                        holder.invoiceLineCode.setText(invoiceLine.getCode() + " " + invoiceLine.getDescription());
                    }
                    //line description
                    holder.invoiceLineDesc.setVisibility(View.VISIBLE);
                    // Only tax types 1, 2 and 3 set a description here; any other type sets no
                    // text.
                    if (invoiceLine.getTaxType() == 1) {
                        holder.invoiceLineDesc.setText(res.getString(R.string.salesTax));
                    } else if (invoiceLine.getTaxType() == 2) {
                        holder.invoiceLineDesc.setText(res.getString(R.string.rentTax));
                    } else if (invoiceLine.getTaxType() == 3) {
                        holder.invoiceLineDesc.setText(res.getString(R.string.miscTax));
                    }

                    holder.txtQty.setText(res.getString(R.string.rate));
                    holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
                    holder.billQty.setText(invoiceLine.getPercentage() + "%");
                    double prebilledPrice;
                    // Same 701/702 transaction lookup as line type 16; the transaction's second
                    // double replaces overAmt as the base.
                    TransactionDTO taxTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getInvoiceLineTransactionByTypes(invoiceLine.getInvoice().getId(), invoiceLine.getId(), 701, 702);
                    if (taxTransaction != null) {
                        prebilledPrice = taxTransaction.getDouble2();
                    } else {
                        prebilledPrice = invoiceLine.getOverAmt();
                    }
                    holder.txtPrice.setText(res.getString(R.string.base));
                    holder.price.setText(Utils.formatDouble(prebilledPrice, nrOfAmountDecimals));


                    // The rate and base columns are hidden only when both the percentage and the
                    // base are zero; either one being non-zero shows all four views.
                    if (invoiceLine.getPercentage() == 0 && prebilledPrice == 0)
                    {
                        setBillityAndPriceVisibility(holder.txtQty, View.INVISIBLE, holder.billQty, holder.txtPrice, holder.price);
                    } else {
                        setBillityAndPriceVisibility(holder.txtQty, View.VISIBLE, holder.billQty, holder.txtPrice, holder.price);
                    }
                }
                break;
            default:
                // Reuses the helper only to set the same visibility on four views; the number,
                // description and quantity views are shown here regardless of the helper's name.
                setBillityAndPriceVisibility(holder.invoiceLineNo, View.VISIBLE, holder.invoiceLineDesc, holder.txtQty, holder.billQty);

                holder.txtPrice.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.VISIBLE);
                // A wearer number of zero or less marks a line not tied to a wearer; a size code
                // of "-" is shown as empty, so code "A1", description "Shirt" and size "-" give
                // "A1 Shirt " with a trailing space.
                if (invoiceLine.getWearerNumber() <= 0) {
                    String wearerSize = "";
                    //not wearer oriented
                    String wearerInfo = invoiceLine.getCode() + " " + invoiceLine.getDescription() + " " + ("-".equals(invoiceLine.getSizeCode()) ? wearerSize : invoiceLine.getSizeCode());
                    holder.invoiceLineCode.setText(wearerInfo);

                    holder.invoiceLineDesc.setText(invoiceLine.getLineTypeDesc());
                } else {
                    //wearer oriented
                    String wearerInfo = invoiceLine.getWearerNumber() + " " + invoiceLine.getWearerName();
                    holder.invoiceLineCode.setText(wearerInfo);
                    holder.invoiceLineDesc.setText(invoiceLine.getLineTypeDesc() + " " + invoiceLine.getCode() + " " + invoiceLine.getDescription() + " " + ("-".equals(invoiceLine.getSizeCode()) ? "" : invoiceLine.getSizeCode()));
                    if (RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER").intValue() == 2) {
                        if (invoiceLine.getWearerLocker() != null && !"".equals(invoiceLine.getWearerLocker())) {
                            holder.txtLockerNumber.setVisibility(View.VISIBLE);
                            holder.txtLockerNumber.setText(res.getText(R.string.locker) + " # " + invoiceLine.getWearerLocker());
                        }
                    }

                }

                // Adjustment quantity summed from transactions for this line; non-zero switches
                // the label to the red "adj qty" text.
                long adjustmentQty = DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentQtyPerInvoiceLine(invoiceLine.getId());
                if (adjustmentQty == 0) {
                    holder.txtQty.setText(res.getString(R.string.qty));
                    holder.txtQty.setTextColor(Utils.getColor(R.color.textColorGrey));
                } else {
                    holder.txtQty.setText(res.getString(R.string.adjqty));
                    holder.txtQty.setTextColor(Utils.getColor(R.color.textColorRed));
                }
                // The shown quantity is prebilled plus adjustment, e.g. 10 prebilled and an
                // adjustment of 3 show 13.
                long qtyAdjustmentPlusPrebilled = (invoiceLine.getPrebilledQty() + adjustmentQty);
                holder.billQty.setText(qtyForm.format(qtyAdjustmentPlusPrebilled));
                //if price = 0, hide it
                if (invoiceLine.getLineType() == 34 && invoiceLine.getPrice() == 0) {
                    holder.txtPrice.setVisibility(View.INVISIBLE);
                    holder.price.setVisibility(View.INVISIBLE);

                } else {
                    holder.txtPrice.setText(res.getString(R.string.txtPrice));
                    holder.price.setText(Utils.formatDouble(invoiceLine.getPrice(), nrOfPriceDecimals));
                }
                holder.price.setText(Utils.formatDouble(invoiceLine.getPrice(), nrOfPriceDecimals));

        }

        // The wrapper is hidden only when both the future label and the description are GONE;
        // INVISIBLE counts as visible here.
        if (holder.invoiceLineFuture.getVisibility() == View.GONE && holder.invoiceLineDesc.getVisibility() == View.GONE) {
            holder.layoutInvoiceLineDesc.setVisibility(View.GONE);
        } else {
            holder.layoutInvoiceLineDesc.setVisibility(View.VISIBLE);
        }
        double adjustment;
        // Vertex tax lines take the newly calculated tax amount as the adjustment; all other lines
        // sum their adjustment amount from transactions.
        if (hasModuleVertexTax && invoiceLine.getLineType() == 18) {
            adjustment = VertexTaxHelper.getInstance().calculateNewTaxAmount();
        } else {
            adjustment = DatabaseHelper.getInstance().getTransactionDBManager().computeAdjustmentAmountPerInvoiceLine(invoiceLine.getId());
        }
        // A full credit on the invoice overrides the per-line adjustment and shows zero.
        if (existsFullCreditTrans) {
            showZeroAdjAmount();
        } else {
            showAdjustmentAmount(invoiceLine, adjustment);

        }


        // Line types 9, 10 and 14 show code and number in red; every other type resets them to
        // grey, which matters on recycled views.
        if ((invoiceLine.getLineType() == 9) || (invoiceLine.getLineType() == 10) || (invoiceLine.getLineType() == 14)) {
            //Set Invoice line code and number color to Red
            holder.invoiceLineCode.setTextColor(Utils.getColor(R.color.textColorRed));
            holder.invoiceLineNo.setTextColor(Utils.getColor(R.color.textColorRed));
        } else {
            holder.invoiceLineCode.setTextColor(Utils.getColor(R.color.textColorGrey));
            holder.invoiceLineNo.setTextColor(Utils.getColor(R.color.textColorGrey));
        }

        return convertView;
    }

    private double getOverAmountFromTransaction(TransactionDTO transactionDTO) {
        return transactionDTO.getDouble2() != null ? transactionDTO.getDouble2().doubleValue() : 0;
    }

    /**
     * Always labels the amount as adjusted in red, even though the value shown is zero.
     */
    private void showZeroAdjAmount() {
        holder.txtAmt.setText(res.getString(R.string.adjamt));
        holder.txtAmt.setTextColor(Utils.getColor(R.color.textColorRed));
        holder.invoiceLineAmount.setText(Utils.formatDouble(0, nrOfAmountDecimals));
    }

    /**
     * The label is "amt" in grey when the adjustment is zero and "adj amt" in red otherwise.
     */
    private void showAdjustmentAmount(InvoiceLineDTO invoiceLine, double adjustment) {
        if (adjustment == 0) {
            holder.txtAmt.setText(res.getString(R.string.amt));
            holder.txtAmt.setTextColor(Utils.getColor(R.color.textColorGrey));

        } else {
            holder.txtAmt.setText(res.getString(R.string.adjamt));
            holder.txtAmt.setTextColor(Utils.getColor(R.color.textColorRed));
        }
        double adjustedAmount;
        // For Vertex tax lines the adjustment itself is the displayed tax amount; otherwise it is
        // added to the prebilled amount and rounded, e.g. 100.00 plus -12.50 with 2 decimals shows
        // 87.50.
        if (hasModuleVertexTax && invoiceLine.getLineType() == 18) {
            //display tax amount
            adjustedAmount = adjustment;
        } else {
            adjustedAmount = Utils.round(invoiceLine.getPrebilledAmt() + adjustment, nrOfAmountDecimals);
        }
        holder.invoiceLineAmount.setText(Utils.formatDouble(adjustedAmount, nrOfAmountDecimals));

    }

    /**
     * Sets one visibility on four views; callers pass them in differing orders, and only which
     * four views are passed matters.
     */
    private void setBillityAndPriceVisibility(TextView v1, int visibility, TextView v2, TextView v3, TextView v4) {
        v1.setVisibility(visibility);
        v2.setVisibility(visibility);
        v3.setVisibility(visibility);
        v4.setVisibility(visibility);
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused afterwards, so all filtering goes through one
        // CustomFilter instance.
        if (filter == null) {
            filter = new CustomFilter();
        }
        return filter;
    }

    /**
     * Builds the description text used for searching, matching what the rows show: empty for
     * summarized lines, the tax label by tax type for type 18 (empty for other tax types), the
     * cash delay text for type 14 even where the row shows previous payment, and the line type
     * description otherwise.
     */
    public String getDescriptionOfInvoiceLine(InvoiceLineDTO invoiceLine) {
        String description = "";
        if (invoiceLine != null) {
            if (invoiceLine.isWearerSummarized()) {
                return "";
            }
            if (invoiceLine.getLineType() == 18) {
                if (invoiceLine.getTaxType() == 1) {
                    description = res.getString(R.string.salesTax);
                } else if (invoiceLine.getTaxType() == 2) {
                    description = res.getString(R.string.rentTax);
                } else if (invoiceLine.getTaxType() == 3) {
                    description = res.getString(R.string.miscTax);
                }
            } else if (invoiceLine.getLineType() == 14) {
                description = res.getString(R.string.cashDelay);
            } else {
                description = invoiceLine.getLineTypeDesc();
            }
        }

        return description;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row is enabled, including summarized ones.
        return true;
    }

    /**
     * Caches a row's child views; txtQty and txtBillQty are looked up by the same view id, so both
     * refer to one view.
     */
    static class ViewHolder {
        TextView invoiceLineCode, invoiceLineNo, invoiceLineDesc, invoiceLineFuture, billQty,
                txtQty, txtPrice, price, invoiceLineAmount, txtAmt, txtBillQty, txtLockerNumber;
        LinearLayout layoutInvoiceLineDesc;
        ColorStateList descDefaultColors;

    }

    /**
     * As with any Android Filter, performFiltering runs off the main thread and publishResults
     * runs on it, so only publishResults touches the shown list and notifies the list.
     */
    private class CustomFilter extends Filter {

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces only the shown list; dataList is left untouched for the next search.
            dataListBack = (List<InvoiceLineDTO>) results.values;
            notifyDataSetChanged();
        }


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();
            List<InvoiceLineDTO> filterList = new ArrayList<InvoiceLineDTO>();

            // A null or empty query publishes the full list itself, not a copy.
            if (constraint != null && constraint.length() != 0) {
                for (int i = 0; i < dataList.size(); i++) {
                    InvoiceLineDTO invoiceLine = dataList.get(i);

                    String searchableValue = getSearchableValueForInvoiceLine(invoiceLine);
                    // Case-insensitive substring match, first against the joined searchable fields
                    // and then against the description text; a line is added at most once.
                    if (searchableValue.toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(invoiceLine);
                    } else if (getDescriptionOfInvoiceLine(invoiceLine).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(invoiceLine);
                    }
                }
                results.values = filterList;
                results.count = filterList.size();
            } else {
                results.values = dataList;
                results.count = dataList.size();
            }

            return results;
        }

        private String getSearchableValueForInvoiceLine(InvoiceLineDTO invoiceLine) {

            //search: wearerNumber, WearerName
            if (invoiceLine.isWearerSummarized()) {
                // Summarized lines are searched only by wearer number and name, joined as
                // "number,name".
                return invoiceLine.getWearerNumber() + COMMA + invoiceLine.getWearerName();
            }

            // Any non-zero sort order adds the wearer locker to the searched fields, e.g.
            // "Shirt,A1,W1,5,12" instead of "Shirt,A1,W1,5".
            int sortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAINVOICELINESORTORDER");
            String searchableValue;
            if (sortOrder != 0) {
                searchableValue = invoiceLine.getDescription()
                        + COMMA + invoiceLine.getCode() + COMMA + invoiceLine.getWearerName()
                        + COMMA + invoiceLine.getLineNumber() + COMMA + invoiceLine.getWearerLocker();
            } else {
                searchableValue = invoiceLine.getDescription()
                        + COMMA + invoiceLine.getCode() + COMMA + invoiceLine.getWearerName()
                        + COMMA + invoiceLine.getLineNumber();
            }
            return searchableValue;
        }
    }

}

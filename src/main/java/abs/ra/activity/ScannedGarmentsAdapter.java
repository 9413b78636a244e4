/*
 * Binds scanned transactions to list rows and lets a text filter narrow them. The constructor
 * keeps the full list in transactionList and the shown list in temporaryList. CustomFilter builds
 * a subset from transactionList, and publishResults swaps that subset into temporaryList, so
 * getCount, getItem and getView always read the filtered view. getView sets the shared holder
 * field, and populateViewHolder and its helpers then write into that holder, so they must only run
 * right after getView assigns it. Rows change with the current transaction type: type 806 adds a
 * reason text and a bill-now amount, and type 803 rows get a size, an optional product code and a
 * warning background.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.List;

public class ScannedGarmentsAdapter extends BaseAdapter implements Filterable{
	
	//Hold a reference to the LayoutInflater
	LayoutInflater inflater;
	
	//Temporary holds a transaction list depending of the flow
	private List<TransactionDTO> temporaryList;
	/**
	 * Full unfiltered list; the filter always searches this list and never the current subset, so
	 * a new term always starts from every item.
	 */
	List<TransactionDTO> transactionList = null;
	
	//Holds the activity context.
	Context context;
	
	/**
	 * Holder of the row being bound right now; getView reassigns it on every call and the private
	 * helpers below read it.
	 */
	ViewHolder holder;
	
	/**
	 * Alpha 0, so the row background is fully see-through; type 803 rows set it to clear a warning
	 * color left on a recycled view.
	 */
	private static final int COLOR_TRANSPARENT = 0x00FFFFFF;
	
	/**
	 * Read once at construction; the value 1 shows the product code on type 803 rows, and any
	 * other value hides it.
	 */
	private final int raShowGarmentInfo; 
	/** The filter should only be initialized once, therefore a private field is needed.**/
	private CustomFilter filter;
	
	/** Returns the custom filter, implementing getFilter() *
	* of the Filterable interface.
	*/

	@Override
	public Filter getFilter() {
	// Created lazily and then reused, so every caller gets the same filter instance.
	if (filter == null){
		filter = new CustomFilter();
		}
	 return filter;
	}
	
	/** The filter class is a subclass for custom filter**/
	private class CustomFilter extends Filter {
		//The filter overrides performFiltering method
		//Then you can specify exactly how filtering should work.
		@Override
		protected FilterResults performFiltering(CharSequence searchTerm) {
			FilterResults results = new FilterResults();

			List<TransactionDTO> tempVal = new ArrayList<TransactionDTO>();

			//If the search term is null or empty returns the original transaction list
			//else does the Filtering and returns a subset.
			if(searchTerm != null && searchTerm.length() != 0){
				String itemcode;

				for(int i = 0; i < transactionList.size(); i++){
					TransactionDTO transactionDTO = transactionList.get(i);

					// Matching is a case-insensitive substring test on the three strings joined
					// with no separator; for example "AB12" + "X" + "Y" gives "ab12xy", which the
					// term "12X" matches even though it spans two fields.
					itemcode = transactionDTO.getString1() + transactionDTO.getString2() + transactionDTO.getString3();

					if(itemcode.toLowerCase().contains(searchTerm.toString().toLowerCase()))
						tempVal.add(transactionDTO);
				}

				results.values = tempVal;
				results.count = tempVal.size();


			}else{
				// A null or empty term hands back the transactionList reference itself, so the
				// full list is shown again.
				results.values = transactionList;
				results.count = transactionList.size();

			}

			//Returns the result of filtering operation
			return results;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			
			// Runs on the UI thread after filtering; replacing the shown list and notifying makes
			// the list view call getCount and getView again.
			temporaryList = (List<TransactionDTO>)results.values;
			notifyDataSetChanged();
		}
	}

	/**
	 * Constructor of the class
	 */
	public ScannedGarmentsAdapter(Context context,Activity sc, List<TransactionDTO> list){
		this.transactionList = list;
		// Both fields start as the same list, so every item is shown before any filtering.
		this.temporaryList = list;

		this.context = context;
		inflater=( LayoutInflater ) sc.getSystemService( 
				Context.LAYOUT_INFLATER_SERVICE );

		this.raShowGarmentInfo = RouteAssistantApp.getIntegerConfigurationValue("RASHOWGARMENTINFO");
	}


	@Override
	public int getCount() {
		if(temporaryList!=null)
			return temporaryList.size();

		return 0;
	}

	@Override
	public TransactionDTO getItem(int position) {
		// Positions at or past the end give null instead of throwing.
		if (temporaryList.size() > position)
			return temporaryList.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		TransactionDTO transaction = getItem(position);

		// A missing row and a null id both map to id 0.
		if(transaction != null && transaction.getId() != null)
			return transaction.getId();
		else
			return 0;
	}
	
	@Override
	public boolean isEnabled(int position) {
			return true;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// New rows are inflated once and their views cached in a ViewHolder stored as the tag;
		// recycled rows reuse that holder and skip the lookups.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.list_items_scanned, null);
			holder = new ViewHolder();
			
			holder.garmentName = (TextView) convertView.findViewById(R.id.txtItemScannedDescription);
			holder.idCode = (TextView) convertView.findViewById(R.id.txtItemScannedIDCode);
			holder.flagDescription = (TextView) convertView.findViewById(R.id.txtFlagDescription);
			holder.txtGradeNew = (TextView) convertView.findViewById(R.id.txtNewItemGrade);
			holder.txtGrade = (TextView) convertView.findViewById(R.id.txtItemGrade);
			holder.txtBillNow = (TextView) convertView.findViewById(R.id.txtBillNow);
			holder.txtMBYO = (TextView) convertView.findViewById(R.id.txtMBYO);
			holder.txtProductSize = (TextView)convertView.findViewById(R.id.txtProductSize);
			holder.txtProductCode = (TextView)convertView.findViewById(R.id.txtProductCode);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// A null entry returns the row without binding it, so it keeps what it showed when
		// inflated or last bound.
		TransactionDTO transactionDTO = temporaryList.get(position);

		if(transactionDTO == null)
			return convertView;

		populateViewHolder(transactionDTO, convertView);
		
		return convertView;
	}

	/**
	 * Populates holder of view with data depending on the transaction
	 * @param transactionDTO
	 * @param convertView
	 */
	private void populateViewHolder(TransactionDTO transactionDTO, View convertView){
		boolean isAbuseTransaction, isReturned;
		String wearerName, productDescription, serviceType;
		CustomerProductDTO customerProductDTO;
		ReasonCodeDTO reasonCodeDTO;
		
		isAbuseTransaction = RouteAssistantApp.getCurrentTransactionType()==806;
		// A row counts as returned only under transaction type 806, with status 2 and no export
		// timestamp; it then gets an upper-cased " - " suffix after its ID code and a red ID code.
		isReturned = isAbuseTransaction && transactionDTO.getStatus() == 2 && transactionDTO.getExportedTimestamp() == null;
		serviceType = "";
		
		if(isReturned)
			serviceType = " - " + context.getResources().getString(R.string.returned);
		
		serviceType = serviceType.toUpperCase();
		
		// Optional views are hidden on every bind because rows are recycled; without this, a
		// grade, buyout flag or bill-now amount from an earlier row would stay visible.
		holder.txtGradeNew.setVisibility(View.GONE);
		holder.txtGrade.setVisibility(View.GONE);
		wearerName = "";
		productDescription = "";
		holder.txtMBYO.setVisibility(View.GONE);
		holder.txtProductSize.setVisibility(View.GONE);
		
		if(transactionDTO.getWearerDto() != null) 
			wearerName = transactionDTO.getWearerDto().getFullName();
		
		if (transactionDTO.getWearerInvDto() != null)
			productDescription = transactionDTO.getWearerInvDto().getProductDTO().getProductDescription();
		
		customerProductDTO = transactionDTO.getCustomerProductDTO() != null ? transactionDTO.getCustomerProductDTO() : null;
		reasonCodeDTO = transactionDTO.getReasonCodeDTO() != null ? transactionDTO.getReasonCodeDTO() : null;			
		holder.idCode.setText(transactionDTO.getString1() + serviceType);

		holder.garmentName.setText(wearerName + " " + productDescription);
		
		// The buyout flag shows only when the MERCHANDISEBUYOUTCHARGE module is on and the
		// customer product is marked as a buyout charge.
		if (RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE") && transactionDTO.getCustomerProductDTO() != null
				&& transactionDTO.getCustomerProductDTO().isMerchandiseBuyoutCharge()) {
			holder.txtMBYO.setVisibility(View.VISIBLE);
			holder.txtMBYO.setText(R.string.wearerProdMBYO);
			holder.txtMBYO.setTextColor(Utils.getColor(R.color.textColorRed));
		}

		// The default color is set first, so a recycled row that was red goes back to normal when
		// it is not returned.
		holder.idCode.setTextColor(Utils.getColor(R.color.listTextLine2Color));
		if(isReturned)
			holder.idCode.setTextColor(Utils.getColor(R.color.textColorRed));
	
		holder.txtBillNow.setVisibility(View.GONE);

		if (RouteAssistantApp.getCurrentTransactionType() == 806)
			setTextOnHolderForScanGarmentAbuseTransaction(transactionDTO, customerProductDTO, reasonCodeDTO);
		else {
			holder.flagDescription.setText(transactionDTO.getString10());
			// Zero width with weight 1.5 makes the LinearLayout share space by weight; the type
			// 806 path uses weight 1.0 because it also shows the bill-now text.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f);
			holder.flagDescription.setLayoutParams(lp);
		}
		
		// Double3 holds the grade id; the grade views appear only when that id is found.
		if (transactionDTO.getDouble3() != null){
			setTextOnHolderForGrade(transactionDTO);
		}
		
		// For type 803 the garment name is replaced by the product description alone. Both
		// branches set the background and the text styles, so a recycled row never keeps the other
		// branch's look.
		if(transactionDTO.getType() == 803){	
			
			// A non-null long1 marks a warning row, which gets the warning background and white
			// text styles.
			if(transactionDTO.getLong1() != null) {
				convertView.setBackgroundColor(Utils.getColor(R.color.scanningWarningColor));
				setTextColor(R.style.textViewListLine2StyleWhite, R.style.textViewListLine3StyleWhite);
				holder.txtProductCode.setTextColor(Utils.getColor(R.color.textColorWhite));
			} else {
				convertView.setBackgroundColor(COLOR_TRANSPARENT);
				holder.txtProductCode.setTextColor(Utils.getColor(R.color.listTextLine2Color));
				setTextColor(R.style.textViewListLine2Style, R.style.textViewListLine3Style);
			}
			if (holder.txtMBYO.getVisibility() == View.VISIBLE)
				holder.txtMBYO.setTextColor(Utils.getColor(R.color.textColorRed));
			holder.garmentName.setText(productDescription);
			
			if(transactionDTO.getWearerInvDto() != null) {
				holder.txtProductSize.setVisibility(View.VISIBLE);
				holder.txtProductSize.setText(transactionDTO.getWearerInvDto().getSizeDTO().getSizeDescription());
			} 
			
			if((raShowGarmentInfo == 1) && (transactionDTO.getWearerInvDto() != null)) {
				holder.txtProductCode.setText(transactionDTO.getWearerInvDto().getProductDTO().getProductCode());
				holder.txtProductCode.setVisibility(View.VISIBLE);
			} else{
				holder.txtProductCode.setVisibility(View.GONE);
			}
		}
	}

	private void setTextOnHolderForGrade(TransactionDTO transactionDTO) {
		// The double id is truncated to a long for the lookup, so 3.0 queries grade 3; when no
		// grade is found, the grade views stay hidden as populateViewHolder left them.
		GradeDTO gradeDTO = DatabaseHelper.getInstance().getGradeDBManager().queryForId(transactionDTO.getDouble3().longValue());
		if (gradeDTO != null) {
			holder.txtGradeNew.setVisibility(View.VISIBLE);
			holder.txtGrade.setVisibility(View.VISIBLE);
			holder.txtGrade.setText(gradeDTO.getGradeCode() + "-" + gradeDTO.getGradeDescription());
		}
	}

	private void setTextOnHolderForScanGarmentAbuseTransaction(TransactionDTO transactionDTO,
			CustomerProductDTO customerProductDTO, ReasonCodeDTO reasonCodeDTO) {
		holder.flagDescription.setText(reasonCodeDTO != null ? reasonCodeDTO.getDescription() : "");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
		holder.flagDescription.setLayoutParams(lp);
		holder.txtBillNow.setVisibility(View.VISIBLE);
		
		double billNowAmount = 0;

		// With a replacement price, the row bills that price unless damage insurance is 1 and the
		// reason does not bypass insurance. For example, price 12.50 with insurance 1 and bypass
		// false gives 0, and with bypass true gives 12.50. Without a price, a customer product or
		// a reason code, the amount stays 0.
		if (customerProductDTO != null && reasonCodeDTO != null) {
			if (customerProductDTO.getReplacementPrice() != null)
				if (customerProductDTO.getDamageInsurance() == 1
						&& !reasonCodeDTO.isByPassCustomerInsurance())
					billNowAmount = 0;
				else
					billNowAmount = customerProductDTO.getReplacementPrice();
			else if (customerProductDTO.getDamageInsurance() == 1
					&& !reasonCodeDTO.isByPassCustomerInsurance())
				billNowAmount = 0;
		}

		// Shown after a dollar sign with the app's configured number of price decimals.
		holder.txtBillNow.setText("$ " + Utils.formatDouble(billNowAmount, RouteAssistantApp.getNoOfPriceDecimals()));
	}
	
	/**
	 * Applies whole text appearance styles, not only colors: line2Style goes to the garment name
	 * and the buyout flag, and line3Style to the other texts.
	 */
	private void setTextColor(int line2Style, int line3Style){
		TextViewCompat.setTextAppearance(holder.garmentName, line2Style);
		TextViewCompat.setTextAppearance(holder.idCode, line3Style);
		TextViewCompat.setTextAppearance(holder.flagDescription, line3Style);
		TextViewCompat.setTextAppearance(holder.txtGradeNew, line3Style);
		TextViewCompat.setTextAppearance(holder.txtGrade, line3Style);
		TextViewCompat.setTextAppearance(holder.txtBillNow, line3Style);
		TextViewCompat.setTextAppearance(holder.txtMBYO, line2Style);			
	}

	/**
	 * Caches the row's views so getView looks them up only once per inflated row.
	 */
	static class ViewHolder{
		TextView idCode;
		TextView garmentName;
		TextView flagDescription;
		TextView txtGradeNew;
		TextView txtGrade;
		TextView txtBillNow;
		TextView txtMBYO;
		TextView txtProductSize;
		TextView txtProductCode;
	}

	
}

/*
 * Adapter for an ExpandableListView. Its groups are the consumption point titles in
 * expandableTitleList, and each title is the key to its list of product quantities in
 * expandableDetailList. Group rows show the title in bold and expand their own group with no
 * indicator, so every group is shown open. Child rows show the product description, code, quantity
 * to deliver and quantity to pick up, and show the size only when it is a meaningful value. Ids
 * are plain positions, and no row is selectable.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ProductQuantitiesPerConsumptionPoint;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ConsumptionPointQuantitiesExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<String> expandableTitleList;
	/**
	 * Every title in expandableTitleList needs an entry here, because getChildrenCount and
	 * getChild look up the title and call size or get on the result directly.
	 */
	private Map<String, List<ProductQuantitiesPerConsumptionPoint>> expandableDetailList;
	/**
	 * Case-insensitive, and used with matches(), so only a whole size string equal to "-", ".",
	 * "*" or "default" counts as invalid; "DEFAULT" is hidden, but "-1" or "Large" are shown.
	 */
	private static final Pattern INVALID_SIZE_PATTERN = Pattern.compile("(?i)(-|\\.|\\*|default)");


	public ConsumptionPointQuantitiesExpandableListAdapter(
			Context context,
			List<String> expandableTitleList,
			Map<String, List<ProductQuantitiesPerConsumptionPoint>> expandableDetailList) {
		this.context = context;
		this.expandableTitleList = expandableTitleList;
		this.expandableDetailList = expandableDetailList;
	}

	@Override
	public int getGroupCount() {
		return this.expandableTitleList.size();
	}

	@Override
	public int getChildrenCount(int listPosition) {
		return 	this.expandableDetailList.get(this.expandableTitleList.get(listPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.expandableTitleList.get(groupPosition);
	}

	@Override
	public Object getChild(int listPosition, int expandedListPosition) {
		return this.expandableDetailList.get(this.expandableTitleList.get(listPosition)).get(expandedListPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are just positions, and hasStableIds returns false, so the list does not treat them
		// as lasting across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int listPosition, int expandedListPosition) {
		return expandedListPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int listPosition, int expandedListPosition) {
		return false;
	}

	@Override
	public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String listTitle = (String) getGroup(listPosition);
		// The row layout is inflated only when the list has no recycled view; the title is set on
		// every call because a recycled row still holds an earlier group's text.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.list_consumptionpointquantitiesdetails, null);
		}
		TextView listTitleTextView = convertView.findViewById(R.id.txtConsPointDesc);
		listTitleTextView.setTypeface(null, Typeface.BOLD);
		listTitleTextView.setText(listTitle);

		ExpandableListView expandableListView = (ExpandableListView) parent;
		// Calling expandGroup every time the group row is drawn keeps all groups open, and the
		// null indicator hides the expand arrow; the cast expects the parent to be the
		// ExpandableListView itself.
		expandableListView.expandGroup(listPosition);
		expandableListView.setGroupIndicator(null);

		return convertView;
	}

	@Override
	public View getChildView(int listPosition, final int expandedListPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {
		ProductQuantitiesPerConsumptionPoint productQuantitiesPerConsumptionPoint = (ProductQuantitiesPerConsumptionPoint) getChild(listPosition, expandedListPosition);
		// Views are looked up on every call, because this adapter keeps no holder cache.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.context.
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.list_productsperconsumptionpoint, null);
		}

		TextView txtProductSize = convertView.findViewById(R.id.txtProdConsPointProdSize);
		TextView txtProductDesc = convertView.findViewById(R.id.txtProdConsPointProdDesc);
		TextView txtProductCode = convertView.findViewById(R.id.txtProdConsPointProdCode);
		TextView txtProductDelivQty = convertView.findViewById(R.id.txtProdConsPointDelivQty);
		TextView txtProductPickUpQty = convertView.findViewById(R.id.txtProdConsPointDelivPickUpQty);

		txtProductDesc.setText(productQuantitiesPerConsumptionPoint.getProductDesc());
		txtProductCode.setText(productQuantitiesPerConsumptionPoint.getProductCode());
		txtProductDelivQty.setText(productQuantitiesPerConsumptionPoint.getToDeliverQty());
		txtProductPickUpQty.setText(productQuantitiesPerConsumptionPoint.getToPickUpQty());

		// The else branch clears the text and uses GONE so that a recycled row does not keep
		// another product's size and the size line takes no space.
		if (shouldDisplayProductSizeDescription(productQuantitiesPerConsumptionPoint.getProductSize())) {
			txtProductSize.setVisibility(View.VISIBLE);
			txtProductSize.setText(productQuantitiesPerConsumptionPoint.getProductSize());
		} else {
			txtProductSize.setVisibility(View.GONE);
			txtProductSize.setText("");
		}

		return convertView;
	}

	/**
	 * For example, "M" returns true and "*" returns false.
	 */
	public boolean shouldDisplayProductSizeDescription(String sizeDescription) {
		return !INVALID_SIZE_PATTERN.matcher(sizeDescription).matches();
	}
}

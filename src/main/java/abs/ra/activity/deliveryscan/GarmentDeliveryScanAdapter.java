/*
 * Binds the shared delivery product list to rows showing size, name, scanned and due quantities.
 * The adapter keeps the list reference it is given instead of a copy, and the activity builds a
 * new adapter after each change. The RASHOWGARMENTINFO configuration value is read once at
 * construction and decides whether each row shows the garment code.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.util.Utils;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GarmentDeliveryScanAdapter extends RecyclerView.Adapter<GarmentDeliveryScanAdapter.GarmentScanViewHolder> {
	private List<GarmentDeliveryProduct> customerProductList;
	/**
	 * Read once per adapter; since the activity recreates the adapter on each refresh, a changed
	 * setting takes effect at the next rebuild.
	 */
	private int raShowGarmentInfo;

	GarmentDeliveryScanAdapter(List<GarmentDeliveryProduct> customerProductList) {
		this.customerProductList = customerProductList;

		this.raShowGarmentInfo = RouteAssistantApp.getIntegerConfigurationValue("RASHOWGARMENTINFO");
	}

	@NonNull
	@Override
	public GarmentScanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_garment_delivery, parent, false);
		return new GarmentScanViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull GarmentScanViewHolder holder, int position) {
		GarmentDeliveryProduct product = customerProductList.get(position);
		holder.txtGarmentSize.setText(product.getGarmentSize());

		holder.txtGarmentName.setText(product.getGarmentName());
		if (raShowGarmentInfo == 1) {
			holder.txtGarmentCode.setVisibility(View.VISIBLE);
			holder.txtGarmentCode.setText(product.getGarmentCode());
		} else {
			holder.txtGarmentCode.setVisibility(View.GONE);
		}
		holder.txtScanned.setText(String.valueOf(product.getScannedQuantity()));
		holder.txtToDo.setText(String.valueOf(product.getToBeDeliveredQuantity()));

		// The tick shows once the scanned count reaches the due count, e.g. 2 due and 2 scanned gives
		// 0; while fewer are scanned it stays hidden.
		holder.ivTick.setVisibility(((product.getToBeDeliveredQuantity() - product.getScannedQuantity()) <= 0) ? View.VISIBLE : View.GONE);

		// Both branches set every colour because recycled holders may carry the other row style
		// from an earlier bind.
		if (product.isBelongsToOtherStop()) {
			holder.itemView.setBackgroundColor(Utils.getColor(R.color.scanningWarningColor));

			holder.txtGarmentName.setTextColor(Utils.getColor(R.color.textColorWhite));
			holder.txtGarmentCode.setTextColor(Utils.getColor(R.color.textColorWhite));
			holder.txtScanned.setTextColor(Utils.getColor(R.color.textColorWhite));
			holder.txtToDo.setTextColor(Utils.getColor(R.color.textColorWhite));
		} else {
			holder.itemView.setBackgroundColor(Color.TRANSPARENT);

			holder.txtGarmentName.setTextColor(Utils.getColor(R.color.listTextLine1Color));
			holder.txtGarmentCode.setTextColor(Utils.getColor(R.color.listTextLine2Color));
			holder.txtScanned.setTextColor(Utils.getColor(R.color.listTextLine1Color));
			holder.txtToDo.setTextColor(Utils.getColor(R.color.listTextLine1Color));
		}
	}

	@Override
	public int getItemCount() {
		// A null list yields zero rows instead of an exception.
		return customerProductList != null ? customerProductList.size() : 0;
	}


	/**
	 * Caches the row's child views so binding avoids repeated findViewById calls.
	 */
	static class GarmentScanViewHolder extends RecyclerView.ViewHolder {
		private TextView txtGarmentName;
		private TextView txtGarmentSize;
		private TextView txtGarmentCode;
		private TextView txtScanned;
		private TextView txtToDo;
		private ImageView ivTick;

		GarmentScanViewHolder(View itemView) {
			super(itemView);
			txtGarmentName = itemView.findViewById(R.id.txtGarmentName);
			txtGarmentSize = itemView.findViewById(R.id.txtGarmentSize);
			txtGarmentCode = itemView.findViewById(R.id.txtGarmentCode);
			txtScanned = itemView.findViewById(R.id.txtScanned);
			txtToDo = itemView.findViewById(R.id.txtToDo);
			ivTick = itemView.findViewById(R.id.ivTick);
		}
	}

}

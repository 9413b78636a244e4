/*
 * Binds a list of delivery notes to list rows, one per note, each showing the note number and a
 * department description. The description is fetched from the department manager of the shared
 * DatabaseHelper by the note's consumption point ID every time a row is bound. Inflated rows keep
 * their looked-up text views in a ViewHolder stored in the view tag, so recycled rows skip the
 * view lookups.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DeliveryNotesAdapter extends BaseAdapter {

	/**
	 * Holds the same list object as deliveryNotesList, and every read in this adapter goes through
	 * this field.
	 */
	private final List<DeliveryNoteDTO>	temporaryList;
	List<DeliveryNoteDTO>				deliveryNotesList;
	LayoutInflater						inflater;

	static class ViewHolder {
		TextView	deliveryNoteNumber;
		TextView	departmentDescription;
	}

	ViewHolder	holder;

	public DeliveryNotesAdapter(Activity activity, List<DeliveryNoteDTO> deliveryNotesList) {
		this.deliveryNotesList = deliveryNotesList;
		this.temporaryList = deliveryNotesList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return temporaryList != null ? temporaryList.size() : 0;
	}

	@Override
	public DeliveryNoteDTO getItem(int position) {
		// A position at or past the end returns null instead of throwing.
		return temporaryList.size() > position ? temporaryList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, whatever its note.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_delivery_notes, null);

			holder = new ViewHolder();
			holder.deliveryNoteNumber = (TextView) convertView.findViewById(R.id.txtDeliveryNoteNumber);
			holder.departmentDescription = (TextView) convertView.findViewById(R.id.txtDeliveryNoteDepartmentDescription);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DeliveryNoteDTO deliveryNote = temporaryList.get(position);

		// A null entry returns the row unchanged, so a recycled row keeps the text of the note it
		// showed before.
		if (deliveryNote == null) {
			return convertView;
		}

		holder.deliveryNoteNumber.setText(String.valueOf(deliveryNote.getNoteNumber()));

		// Runs a database lookup on each bind, including every time a recycled row is rebound
		// while scrolling.
		DepartmentDTO department = DatabaseHelper.getInstance().getDepartmentDBMgr().getDepartmentByConsumptionPoint(deliveryNote.getConsumptionPointID());

		holder.departmentDescription.setText(department.getDepartmentDescription());

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}

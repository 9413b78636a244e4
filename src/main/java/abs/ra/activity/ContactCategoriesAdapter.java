package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactCategoryDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ContactCategoriesAdapter extends BaseAdapter {

	List<ContactCategoryDTO> contactCategoriesList;
	LayoutInflater inflater;
	ViewHolder holder;

	public ContactCategoriesAdapter() {
	}

	// Constructor to populate the contactCategoriesList
	public ContactCategoriesAdapter(Activity activity, List<ContactCategoryDTO> contactCategoriesList) {
		this.contactCategoriesList = contactCategoriesList;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); //inflate layout
	}

	static class ViewHolder {
		TextView contactCategory;
	}

	// Get the size of the contactCategoriesList
	public int getCount() {
		return contactCategoriesList.size();
	}

	// Get the contact category at the given position, or null when out of range
	public ContactCategoryDTO getItem(int position) {
		if (contactCategoriesList.size() > position) {
			return contactCategoriesList.get(position);
		}
		return null;
	}

	//Get and set the view from the list_contactcategories layout file
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_contactcategories, null);
			holder = new ViewHolder();
			holder.contactCategory = convertView.findViewById(R.id.contactCategory);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ContactCategoryDTO contactCategory = contactCategoriesList.get(position);

		if (contactCategory == null) {
			return convertView;
		}
		holder.contactCategory.setText(contactCategory.getDescription());
		return convertView;
	}

	//Returns the id of the contact category
	public long getItemId(int position) {
		ContactCategoryDTO contactCategoryDTO = getItem(position);
		return (contactCategoryDTO != null) ? contactCategoryDTO.getContactCategoryID() : 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}

/*
 * Supplies spinner rows from a list of strings, building both the closed view and each drop-down
 * row through one shared helper. Each row is inflated from the platform's simple spinner item
 * layout, and its text is colored red when it equals the question-mark constant and blue
 * otherwise.
 */
package abs.ra.activity.adapter;

import abs.ra.R;
import abs.ra.util.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {
	public static final String STR_QUESTION_MARK = "?";
	public static final String STR_EMPTY_VALUE = " ";

	private Context context;
	private List<String> items;

	public CustomSpinnerAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}

	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		return getCustomView(position, prnt);
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup prnt) {
		return getCustomView(pos, prnt);
	}

	/**
	 * The passed-in convertView is ignored, so a new row is inflated on every call; position must
	 * be a valid index into items, or get throws.
	 */
	private View getCustomView(int position, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View mySpinner = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		TextView main_text = (TextView) mySpinner.findViewById(android.R.id.text1);

		main_text.setText(this.items.get(position));
		main_text.setTextColor(Utils.getColor(main_text.getText().equals(STR_QUESTION_MARK) ? R.color.textColorRed
				: R.color.textColorBlue));
		return mySpinner;
	}
}

/*
 * Binds a list of StopActionsButton objects to grid cells, each with a main image and title, plus
 * an optional upper-left image and upper-right text. getView reuses recycled cells through a
 * RecordHolder kept as the view tag. It also writes enabled, clickable and focusable back onto
 * each button from its status, and isEnabled then reads that flag for the list view.
 * getStopActionButtonByStringID finds a button by matching its title text against a string
 * resource.
 */
package abs.ra.activity;

import abs.ra.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class StopActionsGridViewAdapter extends ArrayAdapter<StopActionsButton> {

	private int							layoutResourceId;

	private Context						context;

	private ArrayList<StopActionsButton>	listOfButtons;

	public StopActionsGridViewAdapter(Context context, int layoutResourceId, ArrayList<StopActionsButton> listOfRessources) {
		super(context, layoutResourceId, listOfRessources);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.listOfButtons = listOfRessources;
	}

	@Override
	public StopActionsButton getItem(int position) {
		return listOfButtons.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// A null or empty list reports every item enabled; otherwise a single button with an
		// upper-left image makes this false, so the grid asks isEnabled per position.
		if ((listOfButtons == null) || listOfButtons.isEmpty())
			return true;

		boolean returnVal = true;
		for (StopActionsButton curButton : listOfButtons) {
			if (curButton.getButtonUpperLeft() != null) {
				returnVal = false;
				break;
			}
		}

		return returnVal;
	}

	@Override
	public boolean isEnabled(int position) {
		return listOfButtons.get(position).isEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RecordHolder holder = null;

		if (row == null) {
			// The cast requires the constructor's context to be an Activity; any other Context
			// throws ClassCastException here.
			final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new RecordHolder();
			holder.itemText = (TextView) row.findViewById(R.id.item_text);
			holder.itemImage = (ImageView) row.findViewById(R.id.item_image);

			holder.itemTextRightTop = (TextView) row.findViewById(R.id.item_text_right_top);
			holder.itemImageLeftTop = (ImageView) row.findViewById(R.id.item_image_left_top);

			row.setTag(holder);
		} else {
			holder = (RecordHolder) row.getTag();
		}

		StopActionsButton currentRessource = listOfButtons.get(position);
		Drawable drawable = currentRessource.getButtonImage();
		// mutate() keeps the alpha change from spreading to other drawables sharing the same
		// state, and 255 restores full opacity in case this drawable was dimmed earlier for status
		// 2.
		drawable.mutate().setAlpha(255);

		holder.itemImage.setImageDrawable(drawable);
		holder.itemText.setText(currentRessource.getTitle().getText());

		// Both corner views are set on every call so a recycled cell never keeps another button's
		// decorations; a null upper-right text becomes an empty string.
		holder.itemImageLeftTop.setImageDrawable(currentRessource.getButtonUpperLeft());
		holder.itemTextRightTop.setText((currentRessource.getTextUpperRight() != null) ? currentRessource.getTextUpperRight().getText() : "");
		holder.itemText.setTextColor(Color.GRAY);

		// status 2: button is shown disabled
		if (currentRessource.getStatus() == 2) {
			// Status 2 clears the corner decorations and dims the main image to alpha 70 of 255.
			currentRessource.setEnabled(false);
			currentRessource.setClickable(false);
			currentRessource.setFocusable(false);

			holder.itemText.setTextColor(Color.LTGRAY);

			holder.itemImageLeftTop.setImageDrawable(null);
			holder.itemTextRightTop.setText("");

			drawable = currentRessource.getButtonImage();
			drawable.mutate().setAlpha(70);

			holder.itemImage.setImageDrawable(drawable);
		} else {
			// Any other status re-enables the button, so its flags always follow the status seen
			// at the latest draw.
			currentRessource.setEnabled(true);
			currentRessource.setClickable(true);
			currentRessource.setFocusable(true);
		}

		return row;
	}

	public StopActionsButton getStopActionButtonByStringID(int stringID) {
		StopActionsButton returnVal = null;

		// The resource is resolved on each pass and compared by exact text; the first match wins,
		// and null is returned when nothing matches or the list is empty.
		if (!listOfButtons.isEmpty()) {
			for (StopActionsButton curButton : listOfButtons) {
				String titleText = context.getString(stringID);
				String actionText = curButton.getTitle().getText().toString();

				if (titleText.equals(actionText)) {
					returnVal = curButton;
					break;
				}

			}
		}

		return returnVal;
	}

	/**
	 * Caches one cell's child views so getView skips findViewById on recycled cells.
	 */
	static class RecordHolder {
		TextView	itemText;

		ImageView	itemImage;

		TextView	itemTextRightTop;

		ImageView	itemImageLeftTop;
	}

}

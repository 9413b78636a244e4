/*
 * Feeds a ListView with contact phrases, one TextView per row, keeping each row's TextView in a
 * ViewHolder stored as the row view's tag so recycled rows skip findViewById. The list is read at
 * call time, so PhrasesActivity can replace it and call notifyDataSetChanged.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ContactPhraseDTO;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class PhrasesAdapter extends BaseAdapter {
    /**
     * Package-private so PhrasesActivity can replace it; a null list shows zero rows.
     */
    List<ContactPhraseDTO> phrasesList;
    LayoutInflater inflater;
    /**
     * Overwritten on every getView call; it is the row's tag that keeps each row tied to its own
     * holder.
     */
    ViewHolder holder;

    /**
     * Leaves the list and the inflater unset; getCount then returns 0.
     */
    public PhrasesAdapter() {
	}
  
    
    /* Constructor */
    public PhrasesAdapter(Activity activity, List<ContactPhraseDTO> phrasesList) {
        this.phrasesList = phrasesList;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (phrasesList == null) {
            return 0;
        } else {
            return phrasesList.size();
        }
    }

    @Override
    public ContactPhraseDTO getItem(int position) {
        // Positions at or beyond the list size give null instead of throwing, e.g. position 3 in a
        // list of 3 returns null.
        if (phrasesList == null || phrasesList.size() <= position) {
            return null;
        } else {
            return phrasesList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        ContactPhraseDTO item = getItem(position);
        // A missing item gets ID 0.
        return item != null ? item.getContactPhraseID() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        if (convertView == null) {
            // Inflated without a parent, so layout params on the row's root are not applied from a
            // parent.
            convertView = inflater.inflate(R.layout.list_phrases, null);
            holder = new ViewHolder();
            holder.phrase = convertView.findViewById(R.id.txtPhrase);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Reads the list directly rather than through getItem; for a null entry the recycled row
        // keeps whatever text it last had.
        ContactPhraseDTO phrase = phrasesList.get(position);
        if (phrase == null) {
            return convertView;
        }
        holder.phrase.setText(phrase.getPhrase());
        return convertView;
    }

    static class ViewHolder {
        TextView phrase;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }
}

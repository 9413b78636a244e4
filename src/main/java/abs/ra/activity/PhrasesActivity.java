/*
 * Lists the stored contact phrases and hands the tapped phrase back to the calling activity as the
 * result extra "someValue" with RESULT_OK. mapObjectToView creates the adapter from the database,
 * and refreshData swaps in a fresh list on each resume.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class PhrasesActivity extends BasicActivity {

    private ListView listView;
    private PhrasesAdapter phraseAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_phrases);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        refreshData();
    }
    
    private void refreshData(){
        // Reloads only when a mobile device ID is set, meaning it is not -1; otherwise the list
        // shown earlier remains.
        if (RouteAssistantApp.getCurrentMobileDeviceID() != -1)
        {
        	List<ContactPhraseDTO> phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();
        	// Assigns the adapter's package-private list directly, so the adapter must already
        	// exist from mapObjectToView; notifyDataSetChanged then redraws the rows.
        	phraseAdapter.phrasesList = phrasesList;
            runOnUiThread(() -> phraseAdapter.notifyDataSetChanged());
        }        
    }

    @Override
    public void initListeners() {

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The result is read from the tapped row's TextView, so it is whatever getView last
            // put there.
            TextView autoCompleTxt = view.findViewById(R.id.txtPhrase);
            Intent returnIntent = new Intent();
            returnIntent.putExtra("someValue", autoCompleTxt.getText());
            setResult(RESULT_OK, returnIntent);
            finish();
        });
    }

    @Override
    public void init() {
        listView = findViewById(R.id.listPhrases);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }


    /**
     * The screen edits no object, so nothing is mapped back.
     */
    @Override
    public Object mapViewToObject() {
        return null;
    }

    @Override
    public void mapObjectToView() {
        List<ContactPhraseDTO> phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();
        phraseAdapter = new PhrasesAdapter(this, phrasesList);
        phraseAdapter.notifyDataSetChanged();
        RaLog.d("BEFORE", "<<------------- Before SetAdapter-------------->>");
        listView.setAdapter(phraseAdapter);
        RaLog.d("AFTER", "<<------------- After SetAdapter-------------->>");

    }
}

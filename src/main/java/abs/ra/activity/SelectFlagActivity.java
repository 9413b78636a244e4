/*
 * Shows the flags returned by getFlagsForSpecificType(1, true), under a header with the current
 * stop's customer name and number. Tapping a flag stores transaction type 800 and that flag's ID
 * in RouteAssistantApp's shared state, then opens ScanItemActivity, which starts with those values
 * already set. onCreate queries the flags twice: once to build the list with its click handler,
 * and again in refreshData, which swaps the fresh list into the adapter.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

/**
 * Activity class to display the list of flags.
 *
 */
public class SelectFlagActivity extends AppCompatActivity
{
	/**
	 * Holds the list from the first query only; later refreshes replace the adapter's list, not
	 * this field.
	 */
	private List<FlagDTO> flags;
	private ListView listViewFlags;
	private FlagsAdapter flagsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_flag);
		TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		TextView txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);

		// The stop is looked up by the stop ID held in app-wide state, and its fields are read
		// without a null check, so a stop with that ID must exist before this screen opens.
		StopDTO destStop = DatabaseHelper.getInstance().
				getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		txtCustomerName.setText(destStop.getCustomername());
		txtAccountNr.setText(String.valueOf(destStop.getCustomerNumber()));
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		flags = DatabaseHelper.getInstance().getFlagDBMgr().getFlagsForSpecificType(1, true);
		// The click handler is attached only when the first query returns at least one flag;
		// otherwise refreshData creates the adapter without it.
		if (flags != null && !flags.isEmpty())
		{
			initFlagsListView();
		}

		refreshData();
	}

	private void initFlagsListView()
	{
		flagsAdapter = new FlagsAdapter(this, flags);
		listViewFlags = (ListView) findViewById(R.id.listFlags);
		listViewFlags.setAdapter(flagsAdapter);

		listViewFlags.setOnItemClickListener((parent, view, position, id) -> {
            startScanItemActivity(position);
        });
	}


	private void startScanItemActivity(int position)
	{
		Intent intent = new Intent(this, ScanItemActivity.class);
		// Both values are set before startActivity so that the scan screen sees them when it
		// starts.
		RouteAssistantApp.setCurrentTransactionType(800);
		FlagDTO selectedFlag = (FlagDTO) listViewFlags.getItemAtPosition(position);
		RouteAssistantApp.setCurrentScanFlagID(selectedFlag.getID());
		startActivity(intent);
	}

	private void refreshData()
	{
		List<FlagDTO> freshFlags = DatabaseHelper.getInstance().getFlagDBMgr().getFlagsForSpecificType(1, true);

		if (flagsAdapter == null)
		{
			flagsAdapter = new FlagsAdapter(this, freshFlags);
			listViewFlags = (ListView) findViewById(R.id.listFlags);
			listViewFlags.setAdapter(flagsAdapter);
		}

		// The list is swapped directly on the adapter's field, and notifyDataSetChanged then
		// redraws the rows; from the UI thread, runOnUiThread runs it at once.
		flagsAdapter.flagsList = freshFlags;
		runOnUiThread(() -> flagsAdapter.notifyDataSetChanged());
	}
}

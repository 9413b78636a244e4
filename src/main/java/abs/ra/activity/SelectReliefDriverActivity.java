/*
 * Lets the user pick one relief driver from all those stored and returns the choice to the calling
 * activity as the "reliefDriver" extra with result code 1. Pressing back also returns code 1, but
 * with a null extra, so the caller tells the two cases apart only by the extra. Drivers are loaded
 * in onCreate to build the list with its click handler, and refreshData queries again and swaps
 * the fresh list into the adapter.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.Serializable;
import java.util.List;

/**
 * Activity class to select a relief driver.
 *
 */
public class SelectReliefDriverActivity extends AppCompatActivity
{
	private List<ReliefDriverDTO> reliefDrivers;
	private ListView listViewReliefDrivers;
	private ReliefDriversAdapter reliefDriversAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The callback is bound to this activity's lifecycle, so it handles back presses for as
		// long as the screen is shown.
		registerOnBackPressed();
		setContentView(R.layout.activity_select_relief_driver);

		List<ReliefDriverDTO> drivers = DatabaseHelper.getInstance().getReliefDriverDBManager().queryForAll();
		reliefDrivers = drivers;
		if (reliefDrivers != null && !reliefDrivers.isEmpty())
		{
			initReliefDriversListView();
		}
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		refreshData();
	}

	private void registerOnBackPressed()
	{
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
		{
			@Override
			public void handleOnBackPressed()
			{
				Intent returnIntent = new Intent();
				// The cast picks the Serializable overload of putExtra, since a plain null would
				// match more than one overload.
				returnIntent.putExtra("reliefDriver", (Serializable) null);
				setResult(1, returnIntent);
				finish();
			}
		});
	}

	private void initReliefDriversListView()
	{
		reliefDriversAdapter = new ReliefDriversAdapter(this, reliefDrivers);

		listViewReliefDrivers = (ListView) findViewById(R.id.listReliefDrivers);
		listViewReliefDrivers.setAdapter(reliefDriversAdapter);

		listViewReliefDrivers.setOnItemClickListener((parent, view, position, id) -> {
            // The driver is read from the list view's adapter at the tapped position.
            ReliefDriverDTO selectedReliefDriver = (ReliefDriverDTO) listViewReliefDrivers.getItemAtPosition(position);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("reliefDriver", selectedReliefDriver);
            // finish closes the screen right after the result is set, so the caller receives it on
            // return.
            setResult(1, returnIntent);
            finish();
        });
	}

	private void refreshData()
	{
		List<ReliefDriverDTO> tmp = DatabaseHelper.getInstance().getReliefDriverDBManager().queryForAll();
		// The adapter is created here only when onCreate found no drivers; it then has no click
		// handler.
		if (reliefDriversAdapter == null)
		{
			reliefDriversAdapter = new ReliefDriversAdapter(this, tmp);
			listViewReliefDrivers = (ListView) findViewById(R.id.listReliefDrivers);
			listViewReliefDrivers.setAdapter(reliefDriversAdapter);
		}

		// The fresh list is swapped directly on the adapter's field, and notifyDataSetChanged then
		// redraws the rows.
		reliefDriversAdapter.reliefDriversList = tmp;
		runOnUiThread(() -> reliefDriversAdapter.notifyDataSetChanged());
	}
}

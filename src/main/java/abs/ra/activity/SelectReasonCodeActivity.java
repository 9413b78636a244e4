/*
 * Shows the reason codes stored for the current transaction type, under a header with the current
 * stop's customer name and account number. The list is loaded in onResume, not onCreate, so each
 * return to the screen queries again and builds a new adapter with its click handler. Tapping a
 * code stores its ID in RouteAssistantApp and opens ScanItemActivity. The title changes only for
 * transaction type 806.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ReasonCodeDTO;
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
 * Activity class that displays the list of reason codes for the current transaction type,
 * read from the DB.
 *
 */
public class SelectReasonCodeActivity extends AppCompatActivity
{
	private ListView listViewReasonCodes;
	private TextView txtCustomerName;
	private TextView txtAccountNr;
	/**
	 * Replaced on every resume with the result of the latest query.
	 */
	private List<ReasonCodeDTO> reasonCodes;
	private ReasonCodesAdapter reasonCodesAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_reason_code);

		initViewAndData();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		refreshData();
	}

	private void initData()
	{
		// The stop is looked up by the shared current stop ID and read without a null check, so it
		// must exist when the screen is created.
		StopDTO destStop = DatabaseHelper.getInstance().
				getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
		txtCustomerName.setText(destStop.getCustomername());
		txtAccountNr.setText(String.valueOf(destStop.getCustomerNumber()));
	}

	private void initViewAndData()
	{
		// For any other transaction type, the title set for the activity elsewhere is kept.
		if (RouteAssistantApp.getCurrentTransactionType() == 806)
		{
			setTitle(R.string.titleSelectAbuseReasonActivity);
		}

		txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
		txtAccountNr = (TextView) findViewById(R.id.txtAccountNoHeader);

		listViewReasonCodes = (ListView) findViewById(R.id.listReasonCodes);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		initData();
	}

	private void initReasonCodeList()
	{
		// A new adapter and click handler are created on each non-empty refresh, replacing the
		// ones from the previous resume.
		reasonCodesAdapter = new ReasonCodesAdapter(this, reasonCodes);

		listViewReasonCodes.setAdapter(reasonCodesAdapter);

		listViewReasonCodes.setOnItemClickListener((parent, view, position, id) -> {
			ReasonCodeDTO selectedReasonCode = (ReasonCodeDTO)
					listViewReasonCodes.getItemAtPosition(position);
			actionSelectReasonCode(selectedReasonCode);
		});
	}

	private void actionSelectReasonCode(ReasonCodeDTO code)
	{
		Intent intent = new Intent(getApplicationContext(), ScanItemActivity.class);
		// The reason code ID is stored in shared state before the scan screen starts, because no
		// extra is put on the intent.
		RouteAssistantApp.setCurrentReasonCodeID(code.getReasonCodeID());
		startActivity(intent);
	}

	private void refreshData()
	{
		List<ReasonCodeDTO> freshData =
				DatabaseHelper.getInstance().getAdjustmentReasonDBManager().
						getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
		reasonCodes = freshData;

		// If the query returns nothing, the adapter from the last non-empty refresh, if any, stays
		// on screen with its old rows.
		if (reasonCodes != null && !reasonCodes.isEmpty())
		{
			initReasonCodeList();
			runOnUiThread(() -> reasonCodesAdapter.notifyDataSetChanged());
		}
	}
}

/*
 * Shows the route task messages a driver must review, either for the current route's driving date
 * or, after a sync, for new contacts plus the contacts behind follow-up notes. Intent extras read
 * in onCreate fix the mode. onResume reloads the route, the preview flag, the button label, the
 * toolbar colour and the list. The review button is enabled only once the list is scrolled to its
 * end and no task still requires a check before route start, or at once in preview mode; the check
 * runs after layout via post and again on every scroll. Pressing the button closes the screen and
 * either reports a result, goes back, or opens StopsActivity.
 */
package abs.ra.activity.routetasks;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.RouteTaskDTO;
import abs.ra.db.DatabaseHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RouteTasksActivity extends AppCompatActivity {
	/**
	 * A positive direction for canScrollVertically means downward. False means the last item is
	 * fully on screen.
	 */
	private static final int DOWN = 1;

	private Toolbar toolbar;
	private LinearLayout layoutBanner;
	private Button btnAllTasksReviewed;
	private RecyclerView rvRouteTasks;
	private RouteTasksAdapter routeTasksAdapter;
	private List<RouteTaskDTO> routeTaskList;
	private RouteDTO currentRoute;
	private boolean showContactsAfterSync;
	private List<Long> contactsIDs;
	private List<ContactFollowUpNoteDTO> contactFollowUpNotesList;
	private boolean previewMode;
	private boolean isComingFromStopsActivity;
	private boolean openedFromGlad;
	int count = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_tasks);

		initViewAndData();
		initListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();

		currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
				.queryForId(RouteAssistantApp.getCurrentRouteID());
		previewMode = RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode");

		// The review label appears only outside both preview mode and the after-sync mode;
		// otherwise the button reads as continuing the route.
		btnAllTasksReviewed.setText(getString(!previewMode && !showContactsAfterSync ? R.string.txtAllTasksReviewed : R.string.continueRoute));
		layoutBanner.setVisibility(previewMode ? View.VISIBLE : View.GONE);
		toolbar.setBackground(ContextCompat.getDrawable(this, showContactsAfterSync ? R.color.textColorOrange : R.color.colorPrimary));

		populateRecyclerView();
		// Posting defers the check until the RecyclerView has laid out the new items, so
		// canScrollVertically reflects the reloaded content.
		rvRouteTasks.post(this::enableAllTasksButton);
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		btnAllTasksReviewed.setVisibility(isComingFromStopsActivity ? View.INVISIBLE : View.VISIBLE);
	}

	private void enableAllTasksButton() {
		// This only ever enables the button. Example: three tasks that fit on screen with no
		// check-before-start contact enable it at once, while a longer list stays disabled until
		// scrolled to the bottom.
		if ((!rvRouteTasks.canScrollVertically(DOWN) && allMessagesChecked()) || previewMode) {
			btnAllTasksReviewed.setEnabled(true);
		}
	}

	/**
	 * Displays the list of messages that the driver should be aware of before starting the route.
	 */
	private void populateRecyclerView() {

		if (!previewMode) {  // outside preview mode the list is aligned to the top
			// The cast requires the RecyclerView's parent to be a RelativeLayout.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rvRouteTasks.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			rvRouteTasks.setLayoutParams(lp);
		}

		// The same list instance is refilled because the adapter holds this reference, so
		// notifyDataSetChanged shows the new contents.
		if (routeTaskList == null) {
			routeTaskList = new ArrayList<>();
		} else {
			routeTaskList.clear();
		}

		if (showContactsAfterSync) {
			//get all new contacts + contacts associated with follow up tasks
			Set<Long> contactsListToBeDisplayed = new HashSet<>(contactsIDs);
			for (ContactFollowUpNoteDTO followUpNote : contactFollowUpNotesList) {
				ContactDTO contactDTO = DatabaseHelper.getInstance().getContactDBManager().getContactByAbsID(followUpNote.getContactId());
				// A note whose contact is not found locally adds nothing.
				if (contactDTO != null) {
					contactsListToBeDisplayed.add(contactDTO.getAbssoluteID());
				}
			}
			routeTaskList.addAll(DatabaseHelper.getInstance().getContactDBManager().getRouteTaskMessagesForContactsList(new ArrayList<>(contactsListToBeDisplayed)));
		} else {
			// Uses the route loaded in onResume, which must run before this call.
			routeTaskList.addAll(DatabaseHelper.getInstance().getContactDBManager().getRouteTaskMessages(currentRoute.getDrivingDate(), isComingFromStopsActivity));
		}

		if (routeTasksAdapter == null) {
			routeTasksAdapter = new RouteTasksAdapter(this, routeTaskList);
			rvRouteTasks.setAdapter(routeTasksAdapter);
		} else {
			routeTasksAdapter.notifyDataSetChanged();
		}
	}


	private void initViewAndData() {
		rvRouteTasks = findViewById(R.id.rvRouteTasks);
		rvRouteTasks.setHasFixedSize(true);
		RecyclerView.LayoutManager lManager = new LinearLayoutManager(getApplicationContext());
		rvRouteTasks.setLayoutManager(lManager);

		btnAllTasksReviewed = findViewById(R.id.btnAllTasksReviewed);


		layoutBanner = findViewById(R.id.layoutTopBanner);

		if (getIntent().hasExtra("calledAfterSync")) {
			showContactsAfterSync = (Boolean) getIntent().getSerializableExtra("calledAfterSync");
		}
		if (getIntent().hasExtra("contactsList")) {
			contactsIDs = (ArrayList<Long>) getIntent().getSerializableExtra("contactsList");
		}
		if (getIntent().hasExtra("contactFollowUpNotesList")) {
			contactFollowUpNotesList = (ArrayList<ContactFollowUpNoteDTO>) getIntent().getSerializableExtra("contactFollowUpNotesList");
		}
		// Only the presence of the extra matters; its value is ignored.
		if (getIntent().hasExtra("comingFromStopsActivity")) {
			isComingFromStopsActivity = true;
		}

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		openedFromGlad = getIntent().getBooleanExtra("OPENED_FROM_GLAD", false);

	}

	private void initListeners() {

		btnAllTasksReviewed.setOnClickListener((view) -> {

			// The result is set before finish() so the caller receives RESULT_OK with the flag.
			if (openedFromGlad) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("OPENED_FROM_GLAD", true);
				setResult(RESULT_OK, returnIntent);
			}


			if (!previewMode) {
				// In preview mode the show-route-tasks flag is left as it was.
				RouteAssistantApp.setShowRouteTasks(false);
			}

			// go back or to StopsActivity, unless opened from glad
			finish();
			// finish() only schedules the close, so the navigation below still runs. Screens
			// opened from glad skip it and simply return the result.
			if (!openedFromGlad) {
				if (showContactsAfterSync) {
					super.onBackPressed();
				} else {
					startActivity(new Intent(getApplicationContext(), StopsActivity.class));
				}
			}
		});

		rvRouteTasks.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				enableAllTasksButton();
			}
		});
	}

	private boolean allMessagesChecked() {
		// Returns false as soon as any task's contact still requires a check before route start.
		// An empty list returns true.
		for (RouteTaskDTO dto : routeTaskList) {
			if (dto.getContactDTO().isCheckBeforeRouteStart()) {
				return false;
			}
		}
		return true;
	}


}

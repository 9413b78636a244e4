/*
 * Shows the current customer's name, account number, opening hours for each weekday, an optional
 * break period and the delivery days. BasicActivity's onCreate sets the layout and runs init,
 * which installs the toolbar. Each onResume rereads the customer and business hours from the
 * database and fills the views in mapObjectToView. There are no listeners, and nothing is mapped
 * back, so mapViewToObject returns null.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Iterator;

public class BusinessHoursActivity extends BasicActivity {

	@Override
	public void init() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

	}

	@Override
	public void initListeners() {
	}

	@Override
	public void mapObjectToView() {

		//Get customer for Account Nr
		CustomerDTO customer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

		//Get the business hours
		ArrayList<BusinessHoursDTO> busihneshours = (ArrayList<BusinessHoursDTO>)  DatabaseHelper.getInstance().getBusinessHourDbManager().getBusinessHours();

		TextView textCustomer = null;
		TextView accountnr = null;
		TextView bhTextFiled = null;

		textCustomer = findViewById(R.id.txtCustomerName);
		accountnr = findViewById(R.id.txtAccountNo);
		textCustomer.setText(customer.getCustomerName());

		accountnr.setText(String.valueOf(customer.getCustomerNumber()));

		//gather the values

		boolean breakfound = false;
		// Each record's day number picks its target view: 1 to 7 map to the Monday to Sunday
		// fields, 0 is the break record, and any other number is skipped.
		Iterator<BusinessHoursDTO> itt = busihneshours.iterator();
		while(itt.hasNext()){
			BusinessHoursDTO bhDTO = itt.next();
			switch ((int) bhDTO.getDayNumber()) {
				case 1:
					bhTextFiled = findViewById(R.id.txtMondayOpenHours);
					break;
				case 2:
					bhTextFiled = findViewById(R.id.txtTuesdayOpenHours);
					break;
				case 3:
					bhTextFiled = findViewById(R.id.txtWednesdayOpenHours);
					break;
				case 4:
					bhTextFiled = findViewById(R.id.txtThursdayOpenHours);
					break;
				case 5:
					bhTextFiled = findViewById(R.id.txtFridayOpenHours);
					break;
				case 6:
					bhTextFiled = findViewById(R.id.txtSaturdayOpenHours);
					break;
				case 7:
					bhTextFiled = findViewById(R.id.txtSundayOpenHours);
					break;
				// Day 0 holds the break, so breakStart and breakEnd are written here and both
				// break views are made visible; the shared setText below is skipped because the
				// day number is not above 0.
				case 0:
					bhTextFiled = findViewById(R.id.txtBreakOpenHours);
					bhTextFiled.setText(bhDTO.getBreakStart() + " - " + bhDTO.getBreakEnd());
					if(findViewById(R.id.txtBreakOpenHours).getVisibility() != View.VISIBLE || findViewById(R.id.txtBreak).getVisibility() != View.VISIBLE) {
						findViewById(R.id.txtBreakOpenHours).setVisibility(View.VISIBLE);
						findViewById(R.id.txtBreak).setVisibility(View.VISIBLE);
					}
					breakfound = true;
					break;
				default:
					// Resetting to null matters because bhTextFiled keeps its value across
					// iterations; without it an unknown day number would overwrite the previous
					// record's field.
					bhTextFiled = null;
					break;

			}
			// For example, a record with day 3, start 08:00 and end 17:00 writes "08:00 - 17:00"
			// into the Wednesday field.
			if(bhTextFiled != null && bhDTO.getDayNumber() > 0)
				bhTextFiled.setText(bhDTO.getStartTime() + " - " + bhDTO.getEndTime());
		}
		// With no day-0 record the break label and value are hidden with INVISIBLE, so they still
		// keep their place in the layout.
		if(!breakfound){
			findViewById(R.id.txtBreakOpenHours).setVisibility(View.INVISIBLE);
			findViewById(R.id.txtBreak).setVisibility(View.INVISIBLE);
		}

		showDeliveryDays(customer.getRouteDays());
	}

	/**
	 * Each character of routeDays is one day code passed to Utils.getDayOfTheWeek. One character
	 * gives the singular label and a single day, while a two-character string gives the plural
	 * label and two entries, each followed by a blank line.
	 */
	private void showDeliveryDays(String deliveryDays){

		// An empty string leaves the delivery views as the layout defines them.
		if(!("").equals(deliveryDays)) {

			TextView deliveryDaysTextFiled = null;
			deliveryDaysTextFiled = findViewById(R.id.txtDeliveryDays);

			TextView deliveryDaysLabel = findViewById(R.id.lblDeliveryDays);
			if(deliveryDays.length() == 1) {
				deliveryDaysLabel.setText(getResources().getString(R.string.txtDeliveryDay));
				deliveryDaysTextFiled.setText(Utils.getDayOfTheWeek(deliveryDays));
			} else {
				deliveryDaysLabel.setText(getResources().getString(R.string.txtDeliveryDays));
				StringBuilder sbinner = new StringBuilder();
				for (int i = 0; i < deliveryDays.length(); i++) {
					sbinner.append(Utils.getDayOfTheWeek(String.valueOf(deliveryDays.charAt(i)))+"\n\n");
				}
				deliveryDaysTextFiled.setText(sbinner.toString());
			}

		}
	}

	@Override
	public Object mapViewToObject() {
		return null;
	}

	/**
	 * Passes the layout to BasicActivity's overload, which inflates it and then runs init and
	 * initListeners; the base class has already set currentAct as well.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_businesshours);

		//Current Activity
		this.currentAct = this;
	}
}

/*
 * Shows the seven expense amounts of the current route (parking, tolls, fuel, repair, food,
 * lodging and other, stored as the voucher amount), lets the user edit them and saves them back to
 * the route record. init loads the route inside an ORMLite transaction, fills each field formatted
 * to the configured number of decimals and shows their sum. If the route already has a transaction
 * of type 101, all fields are disabled. Losing focus in a field, mapping the view and saving all
 * call refreshTotal, which parses every field into the d* fields, rewrites it formatted and
 * updates the total. Text changes enable the Save item that menu preparation disables, and Save
 * copies the parsed values into the route, updates it and finishes the activity.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class ExpensesActivity extends BasicActivity {

	private static final String	TAG	= ExpensesActivity.class.getName();

	EditText					editParking, editTolls, editFuel, editRepair, editFood, editLodging, editOther;
	TextView					txtTotal;
	/**
	 * Hold the values last parsed by refreshTotal; Save writes these into the route, not the raw
	 * field text.
	 */
	double						dParking	= 0.00d, dTolls = 0.00d, dFuel = 0.00d, dRepair = 0.00d, dFood = 0.00d, dLodging = 0.00d, dOther = 0.00d;

	/**
	 * Default that init replaces with the configured number of amount decimals.
	 */
	int							noOfDecimals	= 2;
	private RouteDTO			routeDTO;
	MenuItem					itemSave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BasicActivity's overload takes the layout; currentAct is later passed to
		// Utils.closeKeyboard on save.
		super.onCreate(savedInstanceState, R.layout.activity_expenses);
		this.currentAct = this;
	}

	@Override
	public void init() {

		final TextView txtRouteNrDescr = (TextView) findViewById(R.id.txtRouteNrDescr);
		final TextView txtRouteDate = (TextView) findViewById(R.id.txtRouteDate);
		noOfDecimals = RouteAssistantApp.getNoOfAmountDecimals();
		editParking = (EditText) findViewById(R.id.editParking);
		editParking.setSelectAllOnFocus(true);
		// Each field gets the same DecimalDigitsInputFilter built from 7 and the configured
		// decimal count, and selecting all on focus lets typing replace the old value.
		editParking.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		editTolls = (EditText) findViewById(R.id.editTolls);
		editTolls.setSelectAllOnFocus(true);
		editTolls.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		editFuel = (EditText) findViewById(R.id.editFuel);
		editFuel.setSelectAllOnFocus(true);
		editFuel.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		editRepair = (EditText) findViewById(R.id.editRepair);
		editRepair.setSelectAllOnFocus(true);
		editRepair.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		editFood = (EditText) findViewById(R.id.editFood);
		editFood.setSelectAllOnFocus(true);
		editFood.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		editLodging = (EditText) findViewById(R.id.editLodging);
		editLodging.setSelectAllOnFocus(true);
		editLodging.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		editOther = (EditText) findViewById(R.id.editOther);
		editOther.setSelectAllOnFocus(true);
		editOther.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, noOfDecimals) });
		txtTotal = (TextView) findViewById(R.id.total);

		try {
			// The route is loaded by the current route ID; an exception is only logged and not
			// rethrown.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
					return null;
				}
			});

		} catch (Exception ex) {
			RaLog.e(TAG, ex);
		}

		// Header text is the msgRoute string followed by the route number and description.
		final String sRoute = getResources().getString(R.string.msgRoute) + " " + routeDTO.getRouteNumber() + " " + routeDTO.getRouteDescription();
		// The stored driving date is a long that is converted to a LocalDate and shown as the
		// short day name followed by the date formatted with the device settings.
		final String sDate = ABSDateUtils.getDayNameShortOfWeek(ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate())) + " "
								+ ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(routeDTO.getDrivingDate()).atStartOfDay(), false);
		txtRouteNrDescr.setText(sRoute);
		txtRouteDate.setText(sDate);
		editParking.setText(Utils.formatDouble(routeDTO.getParking(), noOfDecimals));
		editTolls.setText(Utils.formatDouble(routeDTO.getTolls(), noOfDecimals));
		editFuel.setText(Utils.formatDouble(routeDTO.getFuel(), noOfDecimals));
		editRepair.setText(Utils.formatDouble(routeDTO.getRepair(), noOfDecimals));
		editFood.setText(Utils.formatDouble(routeDTO.getFood(), noOfDecimals));
		editLodging.setText(Utils.formatDouble(routeDTO.getLodging(), noOfDecimals));
		// The "Other" field shows and saves the route's voucher amount.
		editOther.setText(Utils.formatDouble(routeDTO.getVoucherAmount(), noOfDecimals));
		// The first total is summed from the stored values, e.g. parking 2.5 and fuel 40 with the
		// rest 0 give 42.5, formatted to the configured decimals.
		final double totalIt = routeDTO.getParking() + routeDTO.getTolls() + routeDTO.getFuel() + routeDTO.getRepair() + routeDTO.getFood() + routeDTO.getLodging() + routeDTO.getVoucherAmount();
		txtTotal.setText(Utils.formatDouble(totalIt, noOfDecimals));

		// ---------------------------------------------
		// Toolbar
		// ---------------------------------------------
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// once the route has a transaction of type 101 the expenses are read-only
		if (DatabaseHelper.getInstance().getTransactionDBManager().getFirstRouteTransactionByType(routeDTO.getId(), 101) != null) {
			disableEnableFields(false); //disable fields
		}
	}

	@Override
	public void initListeners() {

		// Each field's focus listener passes hasFocus along, so refreshTotal runs only when a
		// field loses focus.
		editParking.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
		editTolls.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
		editFuel.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
		editRepair.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
		editFood.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
		editLodging.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
		editOther.setOnFocusChangeListener((view, hasFocus) -> refreshTotalIfHasFocus(hasFocus));
	}

	private void refreshTotalIfHasFocus(boolean hasFocus) {
		// Refreshes only when focus is lost, never when it is gained.
		if (!hasFocus) {
			refreshTotal();
		}
	}

	@Override
	public void mapObjectToView() {

		// refreshTotal rewrites every field, so the focused field is selected again and the next
		// keystroke replaces its value.
		refreshTotal();
		if (editParking.hasFocus()) {
			editParking.selectAll();
		}
		if (editTolls.hasFocus()) {
			editTolls.selectAll();
		}
		if (editFuel.hasFocus()) {
			editFuel.selectAll();
		}
		if (editRepair.hasFocus()) {
			editRepair.selectAll();
		}
		if (editFood.hasFocus()) {
			editFood.selectAll();
		}
		if (editLodging.hasFocus()) {
			editLodging.selectAll();
		}
		if (editOther.hasFocus()) {
			editOther.selectAll();
		}
	}

	@Override
	public Object mapViewToObject() {
		// Returns null; values reach the route only through the Save action.
		return null;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		itemSave = menu.findItem(R.id.action_save);
		// Save starts disabled each time the menu is prepared and is enabled again by a text
		// change.
		disableItemSave();
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each of the seven watchers enables Save after any change; the setText calls in
		// refreshTotal also fire them once they are attached.
		editParking.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		editTolls.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		editFuel.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		editRepair.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		editFood.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		editLodging.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		editOther.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				enableItemSave();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// empty
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// empty
			}
		});
		// Inflates the expenses menu through BasicActivity's overload.
		return super.onCreateOptionsMenu(R.menu.activity_expenses_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.action_save) {
			// Parses the current text first, so a value in a field that still has focus is
			// included even though it never lost focus.
			refreshTotal();

			routeDTO.setParking(dParking);
			routeDTO.setTolls(dTolls);
			routeDTO.setFuel(dFuel);
			routeDTO.setRepair(dRepair);
			routeDTO.setFood(dFood);
			routeDTO.setLodging(dLodging);
			// The "Other" amount is stored as the voucher amount.
			routeDTO.setVoucherAmount(dOther);

			// Persists the route directly with update, outside a transaction.
			DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);

			// The keyboard is closed before the activity finishes.
			Utils.closeKeyboard(currentAct);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void refreshTotal() {

		try {
			// Commas become dots so "12,5" parses as 12.5; empty or unparseable text falls to 0
			// and the field is rewritten as a formatted zero.
			dParking = Double.parseDouble(editParking.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dParking = 0.00d;
		}
		editParking.setText(Utils.formatDouble(dParking, noOfDecimals));

		try {
			dTolls = Double.parseDouble(editTolls.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dTolls = 0.00d;
		}
		editTolls.setText(Utils.formatDouble(dTolls, noOfDecimals));

		try {
			dFuel = Double.parseDouble(editFuel.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dFuel = 0.00d;
		}
		editFuel.setText(Utils.formatDouble(dFuel, noOfDecimals));

		try {
			dRepair = Double.parseDouble(editRepair.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dRepair = 0.00d;
		}
		editRepair.setText(Utils.formatDouble(dRepair, noOfDecimals));

		try {
			dFood = Double.parseDouble(editFood.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dFood = 0.00d;
		}
		editFood.setText(Utils.formatDouble(dFood, noOfDecimals));

		try {
			dLodging = Double.parseDouble(editLodging.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dLodging = 0.00d;
		}
		editLodging.setText(Utils.formatDouble(dLodging, noOfDecimals));

		try {
			dOther = Double.parseDouble(editOther.getText().toString().replace(',', '.'));
		} catch (Exception ex) {
			dOther = 0.00d;
		}

		editOther.setText(Utils.formatDouble(dOther, noOfDecimals));

		// Sums the parsed values, e.g. tolls 3.2 and food 10 with the rest 0 give 13.2.
		final double totalExp = dParking + dTolls + dFuel + dRepair + dFood + dLodging + dOther;
		// Decimals are read again from the app configuration, the same source init used for
		// noOfDecimals.
		txtTotal.setText(Utils.formatDouble(totalExp, RouteAssistantApp.getNoOfAmountDecimals()));
	}

	/****************************************************************************
	 * Enable Item Save in Toolbar
	 ****************************************************************************/
	private void enableItemSave() {
		itemSave.setEnabled(true);
		final Drawable newIcon = itemSave.getIcon();
		// Mutating first keeps the alpha change off other users of the same drawable; 255 is fully
		// opaque.
		newIcon.mutate().setAlpha(255);
		itemSave.setIcon(newIcon);
	}

	/****************************************************************************
	 * Disable Item save in Toolbar
	 ****************************************************************************/
	private void disableItemSave() {
		itemSave.setEnabled(false);
		final Drawable newIcon = itemSave.getIcon();
		// Alpha 70 of 255 dims the icon to show the disabled state.
		newIcon.mutate().setAlpha(70);
		itemSave.setIcon(newIcon);
	}
	
	/****************************************************************************
	 * Disable or Enable fields (parking, tolls, fuel, repair, food, lodging, other) so values can not be edited
	 ****************************************************************************/
	private void disableEnableFields(boolean value) {
		// Only the seven fields are toggled, and init calls this with false alone, so fields are
		// never re-enabled here.
		editFood.setEnabled(value);
		editFuel.setEnabled(value);
		editLodging.setEnabled(value);
		editParking.setEnabled(value);
		editTolls.setEnabled(value);
		editOther.setEnabled(value);
		editRepair.setEnabled(value);
	}
}

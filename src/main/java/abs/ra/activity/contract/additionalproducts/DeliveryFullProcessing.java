/*
 * Runs the delivery part of a contract screen. It binds views from the given activity, loads the
 * current customer, contract product, departments and consumption points from the database, and
 * records what the user picks: department, consumption point, frequency, return schedule, first
 * delivery scheme, season, start date and a quantity per weekday. The constructor finds the views
 * and loads data before it attaches listeners. The public refreshData then fills and shows the
 * fields that depend on the delivery type. Weekday quantities live in one SparseArray that the day
 * rows update through setDeliveryDayCheckedOrIncreased. On save, createDeliveryTransaction writes
 * a consumption point product, one delivery row per active service day and a matching transaction,
 * all in one database transaction.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.activity.contract.beans.ReturnSchedulesEnum;
import abs.ra.customviews.AccessRestrictedLayout;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SeasonDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIContractFactory;

import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Everything is loaded and business logic is implemented here.
 */
public class DeliveryFullProcessing {
    /**
     * Screen id of the delivery type, compared with DeliveryScreenDefinitionEnum ids and also with
     * the literals 4 and 7; setDeliveryScreenDescription shows the SAL description for 4 and the
     * BM6 description for 7.
     */
    private int currentDeliveryType;
    private AppCompatActivity currentActivity;
    private TextView txtDeliveryDepartment, txtDeliveryConsumptionPoint, txtDeliveryStartDate, txtDeliveryScreenDescription, txtInstallScheme, txtDeliveryFrequency, txtSeasonDescription;
    private EditText txtDeliveryComment;
    private List<ConsumptionPointDTO> departmentConsumptionPointsList;
    private List<DepartmentDTO> customerDepartmentsList;
    private Spinner spinnerDeliveryDepartment, spinnerDeliveryConsumptionPoint, spinnerDeliveryFrequency, spinnerDeliveryReturn, spinnerInstallScheme;
    private ImageButton btnSelectDate;
    private LinearLayout layoutDeliveryDays, layoutDelivery, layoutDeliveryStartDate, layoutDeliveryReturn, layoutDeliveryFrequency, layoutInstallScheme, layoutSeason;
    private ConsumptionPointDTO selectedConsumptionPoint;
    private DepartmentDTO selectedDepartment;
    /**
     * Stays null until the return spinner reports a selection; only a non-null value is written to
     * the customer product and to Long15.
     */
    private Long selectedDeliveryReturnId;
    private SeasonDTO selectedSeasonDTO;
    private CustomerDTO currentCustomer;
    private RSContractProdDTO rsContractProdDTO;
    private FirstDeliverySchemeDTO selectedFirstDeliveryScheme;
    /**
     * Keyed by weekday 1 to 7. Loops here run from key 1 to size(), so they rely on the keys being
     * exactly 1..size() with no gaps.
     */
    private SparseArray<DeliveryDayData> deliveryDayData = new SparseArray<>();
    /**
     * Starts at 0. The value -1 marks a sales delivery that happens once, and 0 is stored as 1
     * when rows are written.
     */
    private int selectedDeliveryFrequency;
    private DatePickerFragment datePickerFragment;
    private List<FirstDeliverySchemeDTO> customerFirstDeliverySchemes;
    /**
     * Null until a date is picked or a day is set; setDeliveryDayCheckedOrIncreased resets it to
     * today.
     */
    private LocalDate startDate;
    /**
     * True for DEX, GARM and BM6. It chooses which kind of day row is built and how
     * isThereAtLeastOneDeliveryDay judges a day.
     */
    protected boolean isDeliveryDayCheckBox;


    /**
     * initViewAndData must run first, because initListeners attaches to the views and to the date
     * picker fragment that it creates.
     */
    public DeliveryFullProcessing(AppCompatActivity currentActivity, int currentDeliveryType) {
        this.currentActivity = currentActivity;
        this.currentDeliveryType = currentDeliveryType;
        initViewAndData();
        initListeners();
    }

    private void initViewAndData() {
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        rsContractProdDTO = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        // currentCustomer is dereferenced here with no check, so the current customer id must
        // match a stored customer.
        customerDepartmentsList = DatabaseHelper.getInstance().getDepartmentDBMgr().getAllDepartmentsPerCustomer(currentCustomer.getId());

        datePickerFragment = new DatePickerFragment();

        txtDeliveryDepartment = currentActivity.findViewById(R.id.txtDeliveryDepartment);
        spinnerDeliveryDepartment = currentActivity.findViewById(R.id.spinnerDeliveryDepartment);
        layoutDeliveryDays = currentActivity.findViewById(R.id.layoutDeliveryDays);
        txtDeliveryConsumptionPoint = currentActivity.findViewById(R.id.txtDeliveryConsumptionPoint);
        spinnerDeliveryConsumptionPoint = currentActivity.findViewById(R.id.spinnerDeliveryConsumptionPoint);

        layoutDelivery = currentActivity.findViewById(R.id.layoutDelivery);

        txtDeliveryScreenDescription = currentActivity.findViewById(R.id.txtDeliveryScreenDescription);

        layoutSeason = currentActivity.findViewById(R.id.layoutSeason);
        txtSeasonDescription = currentActivity.findViewById(R.id.txtSeasonDescription);

        layoutDeliveryStartDate = currentActivity.findViewById(R.id.layoutDeliveryStartDate);
        txtDeliveryComment = currentActivity.findViewById(R.id.editDeliveryRemark);
        btnSelectDate = currentActivity.findViewById(R.id.btnSelectDate);
        txtDeliveryStartDate = currentActivity.findViewById(R.id.txtDeliveryStartDate);

        layoutDeliveryReturn = currentActivity.findViewById(R.id.layoutDeliveryReturn);
        spinnerDeliveryReturn = currentActivity.findViewById(R.id.spinnerDeliveryReturn);

        layoutDeliveryFrequency = currentActivity.findViewById(R.id.layoutFrequency);
        spinnerDeliveryFrequency = currentActivity.findViewById(R.id.spinnerDeliveryFrequency);
        txtDeliveryFrequency = currentActivity.findViewById(R.id.txtDeliveryFrequency);

        layoutInstallScheme = currentActivity.findViewById(R.id.layoutInstallScheme);
        spinnerInstallScheme = currentActivity.findViewById(R.id.spinnerInstallScheme);
        txtInstallScheme = currentActivity.findViewById(R.id.txtInstallScheme);

        // Sets selectedDepartment to the first department, which loading consumption points needs.
        loadDepartmentsAndShowDepartmentSpinner();

        if (customerDepartmentsList != null) {
            loadConsumptionPointsAndShowConsPointSpinner();
        }

        // Fills seven zero entries before any day can be set, so later lookups by day key find an
        // entry.
        populateDeliveryDayButtons();

        // Must be computed before createDayLine, which reads it to choose the row type.
        isDeliveryDayCheckBox = (currentDeliveryType == DeliveryScreenDefinitionEnum.DEX.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.GARM.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.BM6.getScreenId());
        // Builds one row for each service-day character of the spinner's selected department. When
        // the department spinner later reports a selection, its listener clears these rows and
        // rebuilds them.
        createDayLine(((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).getServiceDays());
        // A checkbox-type delivery with a single service day gets that day set to quantity 1
        // automatically; for service days "3", day 3 becomes DeliveryDayData(1), and the start
        // date becomes today.
        if (isDeliveryDayCheckBox && ((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).getServiceDays().length() == 1) {
            setDeliveryDayCheckedOrIncreased(Integer.parseInt(((DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem()).getServiceDays()), new DeliveryDayData(1));
        }
    }

    /**
     * Fills and shows the fields that depend on the delivery type; every branch reads
     * rsContractProdDTO, so it is re-read first.
     */
    public void refreshData() {
        showRequiredFields();

        rsContractProdDTO = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        setDeliveryScreenDescription();

        // A season is offered only for SER or STO contract products that have a season type.
        // Exactly one matching season is shown and selected; none or several hide the row and
        // clear the selection.
        if (isSEROrSTO() && rsContractProdDTO.getSeasonTypeID() != null) {
            List<SeasonDTO> seasonDTOList = DatabaseHelper.getInstance().getSeasonDBManager().getAllSeasonsForSeasonTypeAndWeekOfDrivingDate(rsContractProdDTO.getSeasonTypeID());
            if (seasonDTOList != null && seasonDTOList.size() == 1) {
                layoutSeason.setVisibility(View.VISIBLE);
                txtSeasonDescription.setText(seasonDTOList.get(0).getCode());
                selectedSeasonDTO = seasonDTOList.get(0);
            } else {
                layoutSeason.setVisibility(View.GONE);
                selectedSeasonDTO = null;
            }
        } else {
            layoutSeason.setVisibility(View.GONE);
            selectedSeasonDTO = null;
        }

        if (currentDeliveryType == DeliveryScreenDefinitionEnum.DEX.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.GARM.getScreenId()) {
            // The adapter holds all ReturnSchedulesEnum values in their declared order, which
            // selectDefaultReturnSchedule relies on for positions.
            ArrayAdapter<ReturnSchedulesEnum> returnScheduleArrayAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item,
                    ReturnSchedulesEnum.values());
            spinnerDeliveryReturn.setAdapter(returnScheduleArrayAdapter);
            selectDefaultReturnSchedule();
        }

        if (currentDeliveryType == DeliveryScreenDefinitionEnum.DEX.getScreenId()) {
            customerFirstDeliverySchemes = DatabaseHelper.getInstance().getFirstDeliverySchemeDBManager().getAllActiveFirstDeliverySchemes();
            // With several schemes the spinner shows and the default is preselected, and the
            // spinner listener then stores the choice. With exactly one, a text label replaces the
            // spinner and the scheme is stored directly. With none, the whole row is hidden.
            if (customerFirstDeliverySchemes != null && !customerFirstDeliverySchemes.isEmpty()) {
                ArrayAdapter<FirstDeliverySchemeDTO> firstDeliverySchemeDTOArrayAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item,
                        customerFirstDeliverySchemes);
                spinnerInstallScheme.setAdapter(firstDeliverySchemeDTOArrayAdapter);
                if (customerFirstDeliverySchemes.size() > 1) {
                    selectDefaultFirstDeliveryScheme();
                }
                if (customerFirstDeliverySchemes.size() == 1) {
                    txtInstallScheme.setVisibility(View.VISIBLE);
                    txtInstallScheme.setText(customerFirstDeliverySchemes.get(0).getDescription());
                    selectedFirstDeliveryScheme = customerFirstDeliverySchemes.get(0);
                    spinnerInstallScheme.setVisibility(View.GONE);
                }
            } else {
                layoutInstallScheme.setVisibility(View.GONE);
            }
        }

        if ((currentDeliveryType == DeliveryScreenDefinitionEnum.SER.getScreenId())
                || currentDeliveryType == DeliveryScreenDefinitionEnum.STO.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.SAL.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.BM6.getScreenId()) {
            populateDeliveryFrequency();
        }
    }

    private void populateDeliveryFrequency() {
        // For the BM1F billing screen no list is offered; the frequency already in
        // selectedDeliveryFrequency (set through setSelectedDeliveryFrequency or earlier) is shown
        // as fixed text.
        if (rsContractProdDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()) {
            populateFrequencyTextView(new DeliveryFrequencyDTO(this.selectedDeliveryFrequency));
        } else {
            List<DeliveryFrequencyDTO> deliveryFrequencyList;
            // When the contract product has complementary frequencies, the list is limited by its
            // id; otherwise -1 is passed in its place. Both queries use the customer's minimum
            // delivery frequency.
            if (!DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().getDeliveryFrequencyComplContractList(rsContractProdDTO.getId())
                    .isEmpty()) {
                deliveryFrequencyList = DatabaseHelper.getInstance().getDeliveryFrequencyDBManager()
                        .getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(), false, -1L, rsContractProdDTO.getId());
            } else {
                deliveryFrequencyList = DatabaseHelper.getInstance().getDeliveryFrequencyDBManager()
                        .getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(), false, -1L, -1L);
            }

            // Sales screens get an extra "once" entry with value -1 at the end of the list, which
            // isSalesWithFrequencyOnce tests for.
            if (currentDeliveryType == DeliveryScreenDefinitionEnum.SAL.getScreenId()) {
                DeliveryFrequencyDTO delf_minus1 = new DeliveryFrequencyDTO(-1);
                deliveryFrequencyList.add(delf_minus1);
            }

            // A single entry is shown as text instead of a spinner. For a sales list whose query
            // returned nothing, that entry is the -1 entry.
            if (deliveryFrequencyList.size() == 1) {
                populateFrequencyTextView(deliveryFrequencyList.get(0));
            } else {
                ArrayAdapter<DeliveryFrequencyDTO> deliveryFrequencyDTOArrayAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item,
                        deliveryFrequencyList);
                spinnerDeliveryFrequency.setAdapter(deliveryFrequencyDTOArrayAdapter);
                // With the FACILITYSERVICE module and type 4, the last list entry is preselected.
                if (RouteAssistantApp.hasModule("FACILITYSERVICE")
                        && currentDeliveryType == 4) {
                    spinnerDeliveryFrequency.setSelection(deliveryFrequencyList.size()-1);
                }
            }
        }

    }

    /**
     * Sets the frequency without going through the spinner listener, so the sales day-row locking
     * in that listener does not run here.
     */
    public void populateFrequencyTextView(DeliveryFrequencyDTO deliveryFrequencyDTO) {
        spinnerDeliveryFrequency.setVisibility(View.GONE);
        txtDeliveryFrequency.setVisibility(View.VISIBLE);
        txtDeliveryFrequency.setText(DeliveryFrequencyDTO.getDescription(deliveryFrequencyDTO.getDelf()));
        selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
    }

    private void setDeliveryScreenDescription() {
        // Types with no case, such as 6, leave the description text unchanged.
        switch (currentDeliveryType) {
            case 1:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SER.getDescription());
                break;
            case 2:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.DEX.getDescription());
                break;
            case 3:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.STO.getDescription());
                break;
            case 4:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.SAL.getDescription());
                break;
            case 5:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.GARM.getDescription());
                break;
            case 7:
                txtDeliveryScreenDescription.setText(DeliveryScreenDefinitionEnum.BM6.getDescription());
                break;
        }
    }

    private void initListeners() {
        btnSelectDate.setOnClickListener(v -> datePickerFragment.show(currentActivity.getSupportFragmentManager(), "datePicker"));
        // The picker reports its date through onDatePicked, which validates the date before
        // storing it.
        datePickerFragment.setDatePickerListener(this::onDatePicked);
        spinnerDeliveryConsumptionPoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                selectedConsumptionPoint = (ConsumptionPointDTO) spinnerDeliveryConsumptionPoint.getSelectedItem();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerDeliveryDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Rows are rebuilt for the new department's service days.
                // populateDeliveryDayButtons only fills an empty map, so quantities already in
                // deliveryDayData stay.
                layoutDeliveryDays.removeAllViews();
                populateDeliveryDayButtons();
                // Must be set before the consumption points load, since they are queried by this
                // department's id.
                selectedDepartment = (DepartmentDTO) spinnerDeliveryDepartment.getSelectedItem();
                loadConsumptionPointsAndShowConsPointSpinner();
                createDayLine(selectedDepartment.getServiceDays());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        spinnerDeliveryFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                DeliveryFrequencyDTO deliveryFrequencyDTO = (DeliveryFrequencyDTO) spinnerDeliveryFrequency.getItemAtPosition(position);
                selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
                if (isSales() && layoutDeliveryDays instanceof AccessRestrictedLayout) {
                    // Choosing -1 on a sales screen locks the day rows and sets their text to 0;
                    // any other frequency unlocks them.
                    enableDeliveryDaysForFrequencyOnce(selectedDeliveryFrequency == -1);
                }
                // Lets the activity rebuild its options menu so the menu can reflect the new
                // frequency.
                currentActivity.invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if (spinnerDeliveryReturn != null) {
            spinnerDeliveryReturn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    ReturnSchedulesEnum returnScheduleDTO = (ReturnSchedulesEnum) spinnerDeliveryReturn.getItemAtPosition(position);
                    selectedDeliveryReturnId = returnScheduleDTO.getReturnScheduleID();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }

        if (spinnerInstallScheme != null) {
            spinnerInstallScheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    selectedFirstDeliveryScheme = (FirstDeliverySchemeDTO) spinnerInstallScheme.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        }
    }

    private void onDatePicked(int year, int month, int day) {
        // LocalDate.of expects a 1-based month and throws on an impossible date, so the picker
        // listener must pass calendar values.
        LocalDate localDate = LocalDate.of(year, month, day);
        // Only dates after today are accepted. LocalDate.compareTo is positive for later dates, so
        // with today the 10th, the 10th gives 0 and shows the toast, while the 11th is stored.
        if (localDate.compareTo(ABSDateUtils.getLocalDate()) >= 1) {
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, localDate.atStartOfDay(), false));
            this.startDate = localDate;
        } else {
            CustomToast.showLong(currentActivity, currentActivity.getResources().getString(R.string.msgDateHigher)
                    + " " + ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, ABSDateUtils.getLocalDate().atStartOfDay(), false));
        }
        currentActivity.invalidateOptionsMenu();
    }

    /**
     * Only makes rows visible and never hides one. Type 7 hides the start date because its
     * transactions take today's date.
     */
    public void showRequiredFields() {
        layoutDelivery.setVisibility(View.VISIBLE);
        layoutDeliveryStartDate.setVisibility(currentDeliveryType == 7 ? View.GONE : View.VISIBLE);
        txtDeliveryComment.setVisibility(View.VISIBLE);

        if (currentDeliveryType == DeliveryScreenDefinitionEnum.DEX.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.GARM.getScreenId()) {
            layoutDeliveryReturn.setVisibility(View.VISIBLE);
        }

        if (currentDeliveryType == DeliveryScreenDefinitionEnum.SER.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.STO.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.SAL.getScreenId()
                || currentDeliveryType == DeliveryScreenDefinitionEnum.BM6.getScreenId()) {
            layoutDeliveryFrequency.setVisibility(View.VISIBLE);
        }

        if (currentDeliveryType == DeliveryScreenDefinitionEnum.DEX.getScreenId()) {
            layoutInstallScheme.setVisibility(View.VISIBLE);
        }

    }

    private void createDayLine(String wkDelDays) {
        // An empty service-day string produces no rows at all.
        if (wkDelDays.isEmpty()) {
            return;
        }
        View newLineView;
        // splits the service days into single characters, one per day
        String[] days = wkDelDays.split("(?!^)");
        for (int i = 0; i < days.length; i++) {
            if (isDeliveryDayCheckBox) {
                // The last argument tells the factory this is the department's only service day.
                newLineView = UIContractFactory
                        .createNewDeliveryDayLine(currentActivity, days[i], days.length == 1);
            } else {
                // Each character is a day key. createDeliveryTransaction parses the same
                // characters as integers to look up deliveryDayData, so they must be digits from 1
                // to 7.
                newLineView = UIContractFactory.createNewModifiableDayLine(currentActivity, days[i]);
            }
            layoutDeliveryDays.addView(newLineView);
        }
    }

    /**
     * Shows the departments of the customer in the department spinner.
     */
    private void loadDepartmentsAndShowDepartmentSpinner() {
        ArrayAdapter<DepartmentDTO> departmentArrayAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item,
                customerDepartmentsList);
        spinnerDeliveryDepartment.setAdapter(departmentArrayAdapter);

        // The label and spinner appear only when there is a choice, meaning more than one
        // department.
        txtDeliveryDepartment.setVisibility(customerDepartmentsList.size() > 1 ? View.VISIBLE : View.GONE);
        spinnerDeliveryDepartment.setVisibility(customerDepartmentsList.size() > 1 ? View.VISIBLE : View.GONE);
        // An empty list leaves selectedDepartment as it was, which is null on the first call.
        if (!customerDepartmentsList.isEmpty()) {
            selectedDepartment = customerDepartmentsList.get(0);
        }
    }

    /**
     * Load all consumption points assigned to a department.
     */
    private void loadConsumptionPointsAndShowConsPointSpinner() {
        // Requires selectedDepartment to be set, since its id selects the consumption points.
        departmentConsumptionPointsList = DatabaseHelper.getInstance().getConsumptionPointDBManager().getAllConsumptionPointsPerDepartment(
                selectedDepartment
                        .getId());
        ArrayAdapter<ConsumptionPointDTO> consumptionPointArrayAdapter = new ArrayAdapter<>(currentActivity,
                android.R.layout.simple_spinner_dropdown_item, departmentConsumptionPointsList);
        spinnerDeliveryConsumptionPoint.setAdapter(consumptionPointArrayAdapter);
        showConsumptionPointSpinners();
    }

    /**
     * If a department has more that one consumption point show spinnerDeliveryConsumptionPoint.
     */
    private void showConsumptionPointSpinners() {
        txtDeliveryConsumptionPoint.setVisibility(departmentConsumptionPointsList.size() > 1 ? View.VISIBLE : View.GONE);
        spinnerDeliveryConsumptionPoint.setVisibility(departmentConsumptionPointsList.size() > 1 ? View.VISIBLE : View.GONE);
        // The first point is preselected so a single hidden choice is still used; an empty list
        // keeps whichever point was selected before.
        if (!departmentConsumptionPointsList.isEmpty()) {
            selectedConsumptionPoint = departmentConsumptionPointsList.get(0);
        }
    }

    /**
     * Selects the default return schedule.
     */
    public void selectDefaultReturnSchedule() {
        int returnSchedule;
        // Type of merchandise 1 uses the customer's linen default and 2 the garment default;
        // anything else uses schedule 1.
        if (rsContractProdDTO.getProductDTO().getTypeOfMerchandise() == 1) {
            returnSchedule = currentCustomer.getLinenDfltReturnSchedule();
        } else if (rsContractProdDTO.getProductDTO().getTypeOfMerchandise() == 2) {
            returnSchedule = currentCustomer.getGarmentDfltReturnSchedule();
        } else {
            returnSchedule = 1;
        }
        // Schedule numbers are treated as 1-based positions in ReturnSchedulesEnum.values(); a
        // garment default of 3 selects position 2.
        spinnerDeliveryReturn.setSelection(returnSchedule - 1);
    }

    /**
     * Selects the default First Delivery Scheme.
     */
    public void selectDefaultFirstDeliveryScheme() {
        // The first scheme flagged as default wins. If none is flagged, the spinner keeps its
        // first position.
        for(FirstDeliverySchemeDTO f : customerFirstDeliverySchemes) {
            if (f.isDefaultDS()) {
                spinnerInstallScheme.setSelection(customerFirstDeliverySchemes.indexOf(f));
                break;
            }
        }
    }

    /**
     * Creates an empty entry for each day of the week if none exist yet.
     */
    private void populateDeliveryDayButtons() {
        if (deliveryDayData.size() == 0) {
            for (int i = 1; i <= 7; i++) {
                deliveryDayData.put(i, new DeliveryDayData(0));
            }
        }
    }

    /**
     * Stores the data of the given day and sets the start date to today if it differs.
     */
    public void setDeliveryDayCheckedOrIncreased(int day, DeliveryDayData deliveryDayData1) {
        // Replaces the whole entry for the day.
        deliveryDayData.put(day, deliveryDayData1);

        LocalDate todayDate = ABSDateUtils.getLocalDate();
        // Any day change moves the start date back to today, even after a later date was picked; a
        // picked date of tomorrow becomes today once a day is tapped.
        if (startDate == null || startDate.compareTo(todayDate) != 0) {
            startDate = todayDate;
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, todayDate.atStartOfDay(),
                    false));
        }
    }

    /**
     * Getter for BillingQty.
     */
    public int getBillingQty() {
        int qty = 0;
        // Sums the new quantity of each weekday; day 1 set to 2 and day 3 set to 3, all others 0,
        // give 5.
        for (int i = 1; i <= deliveryDayData.size(); i++) {
            qty += deliveryDayData.get(i).getNewValue();
        }
        return qty;
    }

    /**
     * ConsumptionPointProduct and ConsumptionPointProductDelivery are created
     * in this method within one DB transaction.
     */
    public void createDeliveryTransaction(final CustomerProductDTO customerProductDTO) {
        try {
            // Everything in this call commits together. Any exception rolls the whole batch back,
            // is logged, and is rethrown as a RuntimeException to the caller.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // One consumption point product is written first so every delivery row and
                    // transaction can point to it.
                    ConsumpPointProdDTO consumpPointProd = createNewConsumptionPointProduct(customerProductDTO);
                    // Uses the selected department's service days, not the rows shown, to decide
                    // which days get records.
                    String[] serviceDays = selectedDepartment.getServiceDays().split("(?!^)");
                    for (String serviceDay : serviceDays) {
                        TransactionDTO transactionDTO = createTransactionDTO();
                        transactionDTO.setCustomerProductDTO(customerProductDTO);
                        int serviceDayInt = Integer.parseInt(serviceDay);
                        // A day is written only if its quantity is above 0, or for a sales
                        // delivery that happens once, where every service day is written with its
                        // stored quantity. With days "135" and quantities 2, 0, 1, only days 1 and
                        // 5 get records.
                        if (deliveryDayData.get(serviceDayInt).getNewValue() > 0 || isSalesWithFrequencyOnce()) {
                            createNewConsumpPointProdDel(consumpPointProd, serviceDayInt, deliveryDayData.get(serviceDayInt).getNewValue());
                            createTransactionInDB(transactionDTO, consumpPointProd, serviceDayInt, deliveryDayData.get(serviceDayInt));
                        }
                    }

                    // The return schedule is copied onto the customer product only when the user
                    // has chosen one from the spinner.
                    if (selectedDeliveryReturnId != null) {
                        customerProductDTO.setReturnSchedule(selectedDeliveryReturnId.intValue());
                        DatabaseHelper.getInstance().getCustProdDBMgr().update(customerProductDTO);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(),e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Each transaction created has column Long6 that points to the day in week
     */
    private void createTransactionInDB(TransactionDTO transactionDTO, ConsumpPointProdDTO consumpPointProd, long dayIdInDay, DeliveryDayData deliveryDayData) {
        // Stores the weekday, its original quantity and its new quantity on the transaction; a
        // null DeliveryDayData leaves the quantities null.
        transactionDTO.setLong6(dayIdInDay);
        transactionDTO.setConsumpPointProdDTO(consumpPointProd);

        transactionDTO.setLong7((deliveryDayData != null) ? Long.valueOf(deliveryDayData.getOriginalValue()) : null);

        // A DEX transaction whose type is not 505 gets a new quantity of 0; other transactions get
        // the day's new value.
        if (transactionDTO.getLong5() == DeliveryScreenDefinitionEnum.DEX.getScreenId() &&
                transactionDTO.getType() != 505) {
            transactionDTO.setLong8(0L);
        } else {
            transactionDTO.setLong8((deliveryDayData != null) ? Long.valueOf(deliveryDayData.getNewValue()) : null);
        }

        // These branches test the contract product's delivery screen id, not currentDeliveryType.
        if (rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.DEX.getScreenId()) {
           transactionDTO.setLong16((selectedFirstDeliveryScheme != null) ? Long.valueOf(selectedFirstDeliveryScheme.getId()) : null);
        }

        if (rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.SER.getScreenId()
                || rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.SAL.getScreenId()
                || rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.STO.getScreenId()
                || rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.BM6.getScreenId()) {
            transactionDTO.setLong9((long) selectedDeliveryFrequency);
        }

        transactionDTO.setLong10(null);
        // Circulating inventory and billing quantity are read from the activity's views, so every
        // day's transaction gets the same totals.
        transactionDTO.setLong11(UIContractFactory.getCircInventoryQty(currentActivity));
        transactionDTO.setLong12(null);
        transactionDTO.setLong13(UIContractFactory.getBillingQty(currentActivity));
        if (rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.DEX.getScreenId()
                || rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.GARM.getScreenId()) {
            transactionDTO.setLong14(null);
            // Return schedule id, which stays null if the return spinner never reported a
            // selection.
            transactionDTO.setLong15(selectedDeliveryReturnId);
        }

        transactionDTO.setString1(getDeliveryComment());

        // Season id is stored as a double in Double1.
        if (isSEROrSTO() && selectedSeasonDTO != null) {
            transactionDTO.setDouble1((double)selectedSeasonDTO.getSeasonID());
        }

        DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
    }

    /**
     * Create initial transaction. Additional extra information are added to the transact before save.
     */
    private TransactionDTO createTransactionDTO() {
        // Builds the fields shared by every day's transaction; createTransactionInDB adds the
        // fields that depend on the day.
        TransactionDTO transactionDTO = new TransactionDTO();

        RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());

        // In off-cycle mode no stop is attached and the status is 1; otherwise the current stop is
        // used and the status is 0.
        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStop = RouteAssistantApp.getCurrentStop();
            transactionDTO.setStopID(currentStop.getOriginalID());
            transactionDTO.setStopDto(currentStop);
        }

        transactionDTO.setType(505);

        transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setExportedTimestamp(null);
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());

        // Type 7 has no start date field, so today's date is used; other types take the start
        // date, which areAllFieldsFilled requires to be shown before saving.
        transactionDTO.setLongDate1((currentDeliveryType == 7) ?
                ABSDateUtils.getLocalDateLong() : ABSDateUtils.fromLocalDateToLong(getStartDate()));

        transactionDTO.setLong1(rsContractProdDTO.getId());
        // The consumption point id is left unset when no point was ever selected.
        if (selectedConsumptionPoint != null) {
            transactionDTO.setLong2(selectedConsumptionPoint.getId());
        }
        transactionDTO.setLong3(null);
        transactionDTO.setLong4(rsContractProdDTO.getSizeDTO().getId());
        transactionDTO.setLong5(rsContractProdDTO.getDeliveryScreenId());

        if (isSEROrSTO() && selectedSeasonDTO != null) {
            transactionDTO.setDouble1((double)selectedSeasonDTO.getSeasonID());
        }

        return transactionDTO;
    }

    //getters and setters

    public LocalDate getStartDate() {
        return startDate;
    }

    public String getDeliveryComment() {
        return txtDeliveryComment.getText().toString();
    }

    /**
     * With an empty map a new zero entry is returned but not stored. Otherwise a day with no key
     * yields null, as SparseArray.get does for missing keys.
     */
    public DeliveryDayData getDeliveryDayData(int dayId) {
        if (deliveryDayData == null || deliveryDayData.size() == 0) {
            return new DeliveryDayData(0);
        }
        return deliveryDayData.get(dayId);
    }

    public boolean isThereAtLeastOneDeliveryDay() {
        if (deliveryDayData == null || deliveryDayData.size() == 0) {
            return false;
        }
        // Checkbox types count any day with a non-zero quantity. Other types count a day only if
        // its non-zero quantity differs from the original, so a row left at 2 of 2 does not count
        // but 3 of 2 does. A sales delivery that happens once is true whenever the map has
        // entries.
        for (int i = 1; i <= deliveryDayData.size(); i++) {
            DeliveryDayData deliveryDayData = this.deliveryDayData.get(i);
            if ((deliveryDayData.getNewValue() != 0 && (isDeliveryDayCheckBox || deliveryDayData.getNewValue() != deliveryDayData.getOriginalValue()))
            || isSalesWithFrequencyOnce()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFacilityService() {
        return RouteAssistantApp.hasModule("FACILITYSERVICE");
    }

    public boolean hasFacilityServiceAndIsSales() {
        return RouteAssistantApp.hasModule("FACILITYSERVICE")
                && currentDeliveryType == 4;
    }

    public boolean isSales() { return currentDeliveryType == 4; }

    /**
     * -1 is the "once" entry that populateDeliveryFrequency appends for sales.
     */
    public boolean isSalesWithFrequencyOnce() { return isSales() && selectedDeliveryFrequency == -1; }

    public void clearFocusOnTextFields() {
        for (int i = 0; i < layoutDeliveryDays.getChildCount() ; i++) {
            LinearLayout childLayout = (LinearLayout) layoutDeliveryDays.getChildAt(i);
            // Rows with exactly four children are editable rows whose child at index 2 is the
            // quantity field; other rows are skipped.
            if (childLayout.getChildCount() == 4) {
                childLayout.getChildAt(2).clearFocus();
            }
        }
    }

    /**
     * The parameter is true when the sales frequency is once. The minus button is always disabled.
     * The add button stays enabled unless the facility service module is present and the parameter
     * is true. When true, the text is set to "0" and the field is locked. Only the views change;
     * deliveryDayData is not touched here.
     */
    public void enableDeliveryDaysForFrequencyOnce(boolean enable) {
        for (int i = 0; i < layoutDeliveryDays.getChildCount(); i++) {
            LinearLayout childLayout = (LinearLayout) layoutDeliveryDays.getChildAt(i);
            if (childLayout.getChildCount() == 4) {
              // Four-child row layout: the minus button sits inside a LinearLayout at index 1 and
              // the add button inside one at index 3.
              Button buttonMinus = (Button) ((LinearLayout) childLayout.getChildAt(1)).getChildAt(0);
                EditText editText = (EditText) childLayout.getChildAt(2);
                Button buttonAdd = (Button) ((LinearLayout) childLayout.getChildAt(3)).getChildAt(0);
                buttonMinus.setEnabled(false);
                buttonAdd.setEnabled(!hasFacilityService() || !enable);
                editText.setText((enable) ? "0" : editText.getText());
                editText.setEnabled(!enable);
                editText.clearFocus();
            }
        }
    }

    public boolean areAllFieldsFilled() {
        if (!isThereAtLeastOneDeliveryDay()) {
            return false;
        }

        // A delivery day is always required; type 7 needs nothing more, and other types also need
        // a start date text.
        return (currentDeliveryType == 7)? Boolean.TRUE :
                !"".equals(txtDeliveryStartDate.getText().toString());
    }


    public ConsumpPointProdDTO createNewConsumptionPointProduct(CustomerProductDTO customerProduct) {
        ConsumpPointProdDTO consumpPointProd = new ConsumpPointProdDTO();
        consumpPointProd.setConsumptionPoint(selectedConsumptionPoint);
        consumpPointProd.setCustomerProduct(customerProduct);
        consumpPointProd.setCircInventory((int) UIContractFactory.getCircInventoryQty(currentActivity));
        consumpPointProd.setBillingQty((int) UIContractFactory.getBillingQty(currentActivity));
        consumpPointProd.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        // A frequency of 0 is saved as 1. createOrUpdate writes the row so the delivery rows
        // created next can take its id.
        consumpPointProd.setDeliveryFreq((selectedDeliveryFrequency == 0)? 1 : selectedDeliveryFrequency);

        if (isSEROrSTO()) {
            consumpPointProd.setSeasonDTO(selectedSeasonDTO);
        }

        DatabaseHelper.getInstance().getConsumpPointProdDBManager().createOrUpdate(consumpPointProd);
        return consumpPointProd;
    }

    public void createNewConsumpPointProdDel(ConsumpPointProdDTO consumpPointProd, int inDay, int quantity) {
        ConsumpPointProdDelDTO consumpPointProdDel = new ConsumpPointProdDelDTO();
        // Takes the id of the product that createDeliveryTransaction has just written in the same
        // transaction.
        consumpPointProdDel.setPlpdId(consumpPointProd.getPlpdId());
        consumpPointProdDel.setConsumptionPointProd(consumpPointProd);
        consumpPointProdDel.setDeliveryFreq((selectedDeliveryFrequency == 0)? 1 : selectedDeliveryFrequency);
        consumpPointProdDel.setDayId(inDay);
        consumpPointProdDel.setQuantity(quantity);

        DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().createOrUpdate(consumpPointProdDel);
    }

    /**
     * Lets the caller provide the fixed frequency that the BM1F branch of
     * populateDeliveryFrequency shows, so it must be set before refreshData for that billing
     * screen.
     */
    public void setSelectedDeliveryFrequency(int selectedDeliveryFrequency) {
        this.selectedDeliveryFrequency = selectedDeliveryFrequency;
    }

    /**
     * Based on the contract product's delivery screen id rather than currentDeliveryType, so
     * rsContractProdDTO must already be loaded.
     */
    public boolean isSEROrSTO() {
        return rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.SER.getScreenId() ||
                rsContractProdDTO.getDeliveryScreenId() == DeliveryScreenDefinitionEnum.STO.getScreenId();
    }
}

/*
 * Edits how a contract consumption point product is delivered: which weekdays, how much per day,
 * how often, the start date, circulating inventory, billing quantity, return schedule and remark.
 * It then saves those choices as transactions. initViewAndData loads the customer, customer
 * product, consumption point product, its delivery-day rows and its pending transactions, binds
 * the views and seeds per-day state. refreshData and initListeners then fill the views and react
 * to edits, and both rely on what initViewAndData loaded. Per-weekday values are kept in one
 * SparseArray keyed 1 to 7, which is shared by the day-line widgets, the change checks and the
 * transaction writers. On save, addNewModifyTransaction writes type 505 or 507 transactions for
 * each service day, and quitDeliveryConsPointProduct writes a type 506 transaction.
 */
package abs.ra.activity.contract.contractproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.beans.DeliveryDayData;
import abs.ra.activity.contract.beans.DeliveryScreenDefinitionEnum;
import abs.ra.activity.contract.beans.ReturnSchedulesEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.customviews.AccessRestrictedLayout;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.time.LocalDate;
import java.util.List;

public class DeliveryFullProcessingEditMode {

    /**
     * Per-weekday values keyed by day id 1 to 7; populateDeliveryDayButtons seeds the keys and
     * each entry holds an original and a new value. A day id outside that range reads back as
     * null.
     */
    private SparseArray<DeliveryDayData> deliveryDayData = new SparseArray<>();
    private LinearLayout layoutDeliveryDays;
    private LinearLayout layoutSeason;
    private LinearLayout layoutDeliveryStartDate;
    private LinearLayout layoutDelivery;
    private LinearLayout layoutCirculatingInvDel;
    private TextView txtDeliveryScreenDescription;
    private TextView txtSeasonDescription;
    private ImageButton btnSelectDate;
    private TextView txtDeliveryStartDate;
    private EditText editCirculatingInvDel;
    private TextView txtOriginalCircInv;
    private EditText editBillingQtyDel;
    private TextView txtOriginalBillingQty;
    private EditText txtDeliveryComment;
    private EditText editDeliveryRemark;
    private AppCompatActivity currentActivity;
    private TextView txtDeliveryFrequency;
    private EditText etDeliveryFrequency;
    private Spinner spinnerDeliveryFrequency;
    private AccessRestrictedLayout layoutDeliveryFrequency;
    private ArrayAdapter<ReturnSchedulesEnum> adapterReturn;
    private List<TransactionDTO> consumpPointProdTrans;
    private DepartmentDTO departmentDTO;
    /**
     * Delivery screen id; in this class the values 1, 2, 3, 4, 5 and 7 map to SER, DEX, STO, SAL,
     * GARM and BM6 (see setDeliveryScreenDescription).
     */
    private int currentDeliveryType;
    private ConsumpPointProdDTO consumpPointProdDTO;
    private List<ConsumpPointProdDelDTO> consumpPointProdDelDTOS;
    private CustomerProductDTO customerProductDTO;
    private List<DeliveryFrequencyDTO> deliveryFrequencyList;
    private LinearLayout layoutDeliveryReturn;
    private Spinner spinnerDeliveryReturn;
    private DatePickerFragment datePickerFragment;
    /**
     * Fixed frequency shown when the billing screen is BM1F, in place of a list read from the
     * database.
     */
    private int billingScreenFrequency;
    /**
     * Set by the return spinner's listener and written to Long15 of DEX and GARM transactions; it
     * stays null until the spinner reports a selection.
     */
    private Long selectedDeliveryReturnId;
    private CustomerDTO currentCustomer;
    protected RSContractProdQMGLDTO currentCustomerProdQMGLimit;
    /**
     * Frequency written to Long9 and to delivery rows; -1 is the case
     * enableDeliveryDaysForFrequencyOnce treats as once, and createConsumpPointProdDelIfNotExists
     * stores 0 as 1.
     */
    protected int selectedDeliveryFrequency;
    /**
     * When true, day lines are on/off checkboxes with values 0 or 1 instead of quantity fields,
     * and saving goes through createNewModifyTransactionForDeliveryDaysChecked.
     */
    protected boolean isDeliveryDayCheckBox;
    /**
     * Defaults to tomorrow; the date picker, a pending transaction or a day edit can replace it.
     * BM6 transactions use today's date instead.
     */
    private LocalDate startDate;
    protected int noOfMaxExceeded;
    /**
     * Long1 of a pending type 505 transaction; new 505 transactions reuse it as Long1 when the
     * customer product's PlpcID is -1. It stays 0 if no such transaction was loaded.
     */
    private long contractId;

    /**
     * Latest contract transaction for the customer product; only isWeeklyUsageChangeTransaction
     * reads it.
     */
    private TransactionDTO currentTransactionForCustomerProduct;

    /**
     * Only stores the settings; no view or DTO is available until initViewAndData runs.
     */
    public DeliveryFullProcessingEditMode(AppCompatActivity currentActivity, int currentDeliveryType, int billingScreenFrequency) {
        this.currentActivity = currentActivity;
        this.currentDeliveryType = currentDeliveryType;
        this.billingScreenFrequency = billingScreenFrequency;
    }

    /**
     * Reads the current ids from RouteAssistantApp, loads the DTOs, binds every view, then seeds
     * and fills the day data. isDeliveryDayCheckBox is computed before checkProdDelButtons and
     * createDayLine because both branch on it, and populateDeliveryDayButtons must run first so
     * every day key exists. Ends with the start date set to tomorrow.
     */
    public void initViewAndData() {
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());
        consumpPointProdDTO = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryForId(RouteAssistantApp.getCurrentConsumpPointProductId());
        // Delivery-day rows from the manager's list call; later lookups by day scan this same
        // list.
        consumpPointProdDelDTOS = DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().getConsumpPointProdDelList();
        departmentDTO = consumpPointProdDTO.getConsumptionPoint().getDepartment();

        currentCustomerProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager().retrieveContractProdQMGroupLimit(
                currentCustomer.getContractQMGroupId(), customerProductDTO.getContractProductId());
        // Reloads the department so its service days, read below and by the save paths, are filled
        // in.
        DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(departmentDTO);

        datePickerFragment = new DatePickerFragment();
        layoutDeliveryDays = currentActivity.findViewById(R.id.layoutDeliveryDays);
        layoutDelivery = currentActivity.findViewById(R.id.layoutDelivery);
        txtDeliveryScreenDescription = currentActivity.findViewById(R.id.txtDeliveryScreenDescription);
        layoutSeason = currentActivity.findViewById(R.id.layoutSeason);
        txtSeasonDescription = currentActivity.findViewById(R.id.txtSeasonDescription);
        layoutDeliveryStartDate = currentActivity.findViewById(R.id.layoutDeliveryStartDate);
        // Bound to the same view id as editDeliveryRemark; this field only toggles visibility,
        // while editDeliveryRemark supplies the saved remark.
        txtDeliveryComment = currentActivity.findViewById(R.id.editDeliveryRemark);
        btnSelectDate = currentActivity.findViewById(R.id.btnSelectDate);
        txtDeliveryStartDate = currentActivity.findViewById(R.id.txtDeliveryStartDate);
        editCirculatingInvDel = currentActivity.findViewById(R.id.editCirculatingInvDel);
        layoutCirculatingInvDel = currentActivity.findViewById(R.id.layoutCirculatingInvDel);
        txtOriginalCircInv = currentActivity.findViewById(R.id.txtOriginalCircInv);
        editBillingQtyDel = currentActivity.findViewById(R.id.editBillingQtyDel);
        txtOriginalBillingQty = currentActivity.findViewById(R.id.txtOriginalBillingQty);
        editDeliveryRemark = currentActivity.findViewById(R.id.editDeliveryRemark);
        spinnerDeliveryFrequency = currentActivity.findViewById(R.id.spinnerDeliveryFrequency);
        txtDeliveryFrequency = currentActivity.findViewById(R.id.txtDeliveryFrequency);
        etDeliveryFrequency = currentActivity.findViewById(R.id.etDeliveryFrequency);
        layoutDeliveryReturn = currentActivity.findViewById(R.id.layoutDeliveryReturn);
        spinnerDeliveryReturn = currentActivity.findViewById(R.id.spinnerDeliveryReturn);
        layoutDeliveryFrequency = currentActivity.findViewById(R.id.layoutFrequency);

        // Pending transactions for this consumption point product; refreshData copies their values
        // over the stored ones.
        consumpPointProdTrans = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForConsPointProduct(consumpPointProdDTO.getId());
        currentTransactionForCustomerProduct = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForCustomerProductForContracts(customerProductDTO.getId());

        // Must come before checkProdDelButtons, which calls setValues on get(dayId) and needs
        // every key 1 to 7 present.
        populateDeliveryDayButtons();

        // Checkbox mode covers DEX and GARM, and BM6 when the department serves a single day.
        // Example: BM6 with service days "3" uses checkboxes, while "135" uses quantity lines.
        isDeliveryDayCheckBox = ((currentDeliveryType == 2)
                || (currentDeliveryType == 5))
                || ((departmentDTO.getServiceDays().length() == 1) && (currentDeliveryType == 7));
        checkProdDelButtons();

        //Populate horizontal line
        createDayLine(departmentDTO.getServiceDays());

        startDate = ABSDateUtils.getLocalDate().plusDays(1);
        txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(currentActivity, startDate.atStartOfDay(), false));
    }

    /**
     * Copies the stored delivery rows into the day data. In checkbox mode every row marks its day
     * 1/1 regardless of frequency. Otherwise only rows whose frequency equals the product's
     * frequency copy their quantity into both original and new. Each row's day id must be one of
     * the seeded keys 1 to 7.
     */
    private void checkProdDelButtons() {
        for (ConsumpPointProdDelDTO consumpPointProdDelDTO : consumpPointProdDelDTOS) {
            if (isDeliveryDayCheckBox || consumpPointProdDelDTO.getDeliveryFreq() == consumpPointProdDTO.getDeliveryFreq()) {
                if (isDeliveryDayCheckBox) {
                    deliveryDayData.get((int) consumpPointProdDelDTO.getDayId()).setValues(1, 1);
                } else {
                    deliveryDayData.get((int) consumpPointProdDelDTO.getDayId()).setValues(consumpPointProdDelDTO.getQuantity(), consumpPointProdDelDTO.getQuantity());
                }
            }
        }
    }

    /**
     * Fills views in a fixed order. The return adapter and the frequency list are built before
     * updateValuesFromTransaction because it selects spinner positions from them. Stored values
     * are shown first and pending transaction values overwrite them.
     */
    public void refreshData() {
        showRequiredFields();
        setDeliveryScreenDescription();

        // Season row only for SER and STO products that have a season.
        if (isSEROrSTO() && consumpPointProdDTO.getSeasonDTO() != null) {
            layoutSeason.setVisibility(View.VISIBLE);
            txtSeasonDescription.setText(consumpPointProdDTO.getSeasonDTO().getCode());
        } else {
            layoutSeason.setVisibility(View.GONE);
        }

        if ((currentDeliveryType == 2) || (currentDeliveryType == 5)) {
            ArrayAdapter<ReturnSchedulesEnum> spinnerArrayAdapter;
            // Lists every ReturnSchedulesEnum value; adapterReturn is kept so pending transactions
            // can find their schedule by position.
            spinnerArrayAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, ReturnSchedulesEnum.values());
            adapterReturn = spinnerArrayAdapter;
            spinnerDeliveryReturn.setAdapter(spinnerArrayAdapter);
            selectDefaultReturnSchedule();
        }
        if ((currentDeliveryType == 1)
                || (currentDeliveryType == 3)
                || (currentDeliveryType == 4)
                || (currentDeliveryType == 7)) {
            populateDeliveryFrequency();
        }
        updateCircInventory();
        updateBillingQty();
        updateValuesFromTransaction();

        // For BM6, stores the day-quantity sum after transaction values are applied, as the target
        // isBM6SumOfDeliveryQtyExceeded later compares against.
        if (currentDeliveryType == 7) {
            RouteAssistantApp.setBM6SumOfDeliveryQtys(getBillingQty());

            // Warns only when the latest contract transaction changed weekly usage and there is
            // more than one service day.
            if (isWeeklyUsageChangeTransaction() && (departmentDTO.getServiceDays().length() > 1)) {
                showBM6DeliveryQtyNotAllowedToModify();
            }
        }
    }

    /**
     * Picks how the frequency is shown. BM1F shows billingScreenFrequency as fixed text and leaves
     * deliveryFrequencyList null. Otherwise it loads the allowed frequencies: a single option is
     * shown as text, and several fill the spinner with the stored frequency preselected.
     */
    private void populateDeliveryFrequency() {
        if (customerProductDTO.getBillingScreenId() == (BillingScreenDefinitionEnum.BM1F.getScreenId())) {
            populateFrequencyTextView(new DeliveryFrequencyDTO(billingScreenFrequency));
        } else {
            deliveryFrequencyList = DatabaseHelper.getInstance()
                    .getDeliveryFrequencyDBManager()
                    .getDeliveryFrequency(currentCustomer.getMinDeliveryFrequency(),
                            true,
                            consumpPointProdDTO.getConsumptionPoint().getId(),
                            -1L);
            // Sales adds the -1 option to the loaded list, so that list must accept additions.
            if (currentDeliveryType == 4) {
                deliveryFrequencyList.add(new DeliveryFrequencyDTO(-1));
            }

            // When the frequency layout is access-restricted, the stored frequency is also written
            // as text into etDeliveryFrequency.
            if (layoutDeliveryFrequency.isAccessRestricted()) {
                etDeliveryFrequency.setText(DeliveryFrequencyDTO
                        .getDescription(consumpPointProdDTO.getDeliveryFreq()));
            }

            if (deliveryFrequencyList.size() == 1) {
                populateFrequencyTextView(deliveryFrequencyList.get(0));
            } else {
                ArrayAdapter<DeliveryFrequencyDTO> spinnerArrayAdapter;
                spinnerArrayAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_dropdown_item, deliveryFrequencyList);
                spinnerDeliveryFrequency.setAdapter(spinnerArrayAdapter);
                // If the stored frequency is not in the list, position 0 is selected, but
                // selectedDeliveryFrequency below still takes the stored value until the spinner's
                // listener reports a selection.
                spinnerDeliveryFrequency.setSelection(getArrayAdapterObjectPosition(consumpPointProdDTO.getDeliveryFreq()));
                selectedDeliveryFrequency = consumpPointProdDTO.getDeliveryFreq();
            }
        }
    }

    /**
     * Replaces the spinner with a read-only label and makes the shown frequency the selected one.
     */
    private void populateFrequencyTextView(DeliveryFrequencyDTO deliveryFrequencyDTO) {
        spinnerDeliveryFrequency.setVisibility(View.GONE);
        txtDeliveryFrequency.setVisibility(View.VISIBLE);
        txtDeliveryFrequency.setText(DeliveryFrequencyDTO.getDescription(deliveryFrequencyDTO.getDelf()));
        selectedDeliveryFrequency = deliveryFrequencyDTO.getDelf();
    }

    /**
     * Types without a case here, such as 6, leave the description text unchanged.
     */
    private void setDeliveryScreenDescription() {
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

    /**
     * Wires date, spinner and text listeners; needs initViewAndData first because
     * datePickerFragment and the views are created there.
     */
    public void initListeners() {
        btnSelectDate.setOnClickListener(v -> datePickerFragment.show(currentActivity.getSupportFragmentManager(), "datePicker"));
        datePickerFragment.setDatePickerListener(this::onDatePicked);

        spinnerDeliveryReturn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ReturnSchedulesEnum selectedItem = (ReturnSchedulesEnum) spinnerDeliveryReturn.getItemAtPosition(position);
                selectedDeliveryReturnId = selectedItem.getReturnScheduleID();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        spinnerDeliveryFrequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                DeliveryFrequencyDTO selectedItem = (DeliveryFrequencyDTO) spinnerDeliveryFrequency.getItemAtPosition(position);
                selectedDeliveryFrequency = selectedItem.getDelf();
                // Sales with the facility service module: choosing -1 locks the day lines at 0,
                // and choosing any other frequency unlocks the plus button and the field again.
                if (hasFacilityServiceAndIsSales() && (layoutDeliveryDays instanceof AccessRestrictedLayout)) {
                    enableDeliveryDaysForFrequencyOnce(selectedDeliveryFrequency == -1);
                }
                // Rebuilds the activity's options menu so it reflects the new frequency.
                currentActivity.invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        editCirculatingInvDel.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                // Shows the struck-through original only while the typed number differs from the
                // stored inventory; for example, stored 10 and typed "12" show "10", and retyping
                // "10" hides it.
                double newInventory = Utils.getDouble(editCirculatingInvDel.getText().toString());
                txtOriginalCircInv.setVisibility(newInventory != consumpPointProdDTO.getCircInventory() ? View.VISIBLE : View.GONE);
            }
        });

        editBillingQtyDel.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                double newQtyDelivery = Utils.getDouble(editBillingQtyDel.getText().toString());
                int originalQty = consumpPointProdDTO.getBillingQty();
                // For sales the original billing quantity is the sum of the delivery rows, not the
                // stored billing quantity.
                if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
                    originalQty = getOriginalSalesTotalDeliveryQuantity();
                }
                txtOriginalBillingQty.setVisibility(newQtyDelivery != originalQty ? View.VISIBLE : View.GONE);
            }

        });

        // On focus loss, for customers in a QMG group (id > 0), a changed billing quantity is
        // checked against the contract maximum as quantity type 1. If it is too high, the stored
        // or pending value is put back.
        editBillingQtyDel.setOnFocusChangeListener((v, hasFocus) -> {

            Integer newQtyDelivery = Utils.getInteger(editBillingQtyDel.getText().toString());

            if (!hasFocus && (currentCustomer.getContractQMGroupId() > 0)
                    && (newQtyDelivery != consumpPointProdDTO.getBillingQty())
                    && (isMaxContractQtyExceeded(newQtyDelivery, 1))) {
                refreshBillingQty();
            }
        });

        // Same check for circulating inventory, passed as quantity type 2; an excess restores the
        // stored or pending inventory.
        editCirculatingInvDel.setOnFocusChangeListener((v, hasFocus) -> {

            Integer newInventory = Utils.getInteger(editCirculatingInvDel.getText().toString());

            if (!hasFocus && (currentCustomer.getContractQMGroupId() > 0)
                    && (newInventory != consumpPointProdDTO.getCircInventory())
                    && (isMaxContractQtyExceeded(newInventory, 2))) {
                refreshCirculatingInv();
            }
        });
    }

    /**
     * The date listener must deliver a 1-based month, as LocalDate.of expects. Only dates after
     * today are accepted; for example, picking today gives compareTo 0 and shows a toast naming
     * today's date instead. The menu is rebuilt either way.
     */
    private void onDatePicked(int year, int month, int day) {
        LocalDate pickedDate = LocalDate.of(year, month, day);

        if (pickedDate.compareTo(ABSDateUtils.getLocalDate()) >= 1) {

            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                    currentActivity, pickedDate.atStartOfDay(), false));
            startDate = pickedDate;

        } else {
            CustomToast.showLong(currentActivity, currentActivity.getResources().getString(R.string.msgDateHigher) + " " +
                    ABSDateUtils.formatDateUsingDeviceSettings(currentActivity,
                            ABSDateUtils.getLocalDate().atStartOfDay(), false));
        }
        currentActivity.invalidateOptionsMenu();
    }

    /**
     * Shows the layouts that apply to the delivery type. The start date is hidden for BM6, which
     * always uses today, and the inventory field is hidden for BM1M billing, delivery screen 5 and
     * BM6 billing. The strike-through is OR-ed into the existing paint flags, so calling this
     * again changes nothing.
     */
    public void showRequiredFields() {
        layoutDelivery.setVisibility(View.VISIBLE);
        layoutDeliveryStartDate.setVisibility(currentDeliveryType == 7 ? View.GONE : View.VISIBLE);
        txtDeliveryComment.setVisibility(View.VISIBLE);

        if ((currentDeliveryType == 2)
                || (currentDeliveryType == 5)) {
            layoutDeliveryReturn.setVisibility(View.VISIBLE);
        }

        if ((currentDeliveryType == 1)
                || (currentDeliveryType == 3)
                || (currentDeliveryType == 4)
                || (currentDeliveryType == 7)) {
            layoutDeliveryFrequency.setVisibility(View.VISIBLE);
        }

        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId()
                || customerProductDTO.getDeliveryScreenId() == 5L
                || customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId()) {
            layoutCirculatingInvDel.setVisibility(View.GONE);
        }

        txtOriginalCircInv.setPaintFlags(txtOriginalCircInv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalBillingQty.setPaintFlags(txtOriginalBillingQty.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Rebuilds one day line per service-day character. The pattern "(?!^)" splits between every
     * character, so "135" gives days 1, 3 and 5. Old lines are removed first because this runs
     * again after pending transactions are applied. A null string leaves the layout empty.
     */
    private void createDayLine(String serviceDays) {
        layoutDeliveryDays.removeAllViews();
        if (serviceDays != null) {
            String[] daysCharac = serviceDays.split("(?!^)");

            for (int i = 0; i < daysCharac.length; i++) {
                View horizontalLine;

                // Checkbox lines for checkbox mode; the other lines are quantity lines, whose
                // structure enableDeliveryDaysForFrequencyOnce and clearFocusOnTextFields expect.
                if (isDeliveryDayCheckBox) {
                    horizontalLine = UIContractFactory
                            .createNewDeliveryDayLine(currentActivity, daysCharac[i], false);
                } else {
                    horizontalLine = UIContractFactory
                            .createNewModifiableDayLine(currentActivity, daysCharac[i]);
                }

                layoutDeliveryDays.addView(horizontalLine);
            }
        }
    }

    /**
     * Return schedules are 1-based while spinner positions are 0-based; for example, schedule 2
     * selects position 1, which assumes the enum lists schedules in that order.
     */
    public void selectDefaultReturnSchedule() {
        spinnerDeliveryReturn.setSelection(customerProductDTO.getReturnSchedule() - 1);
    }

    /**
     * Seeds keys 1 to 7 with zero entries only on the first call, so values already set survive
     * later calls.
     */
    private void populateDeliveryDayButtons() {
        //Init delivery days data
        if (deliveryDayData.size() == 0) {
            for (int i = 1; i <= 7; i++) {
                deliveryDayData.put(i, new DeliveryDayData(0));
            }
        }
    }

    /**
     * Called by the day widgets with the day's new data. Any day edit resets the start date to
     * tomorrow if it differs and makes the date text visible.
     */
    public void setDeliveryDayCheckedOrIncreased(int dayId, DeliveryDayData data) {
        deliveryDayData.put(dayId, data);

        LocalDate startDateCurrent = ABSDateUtils.getLocalDate().plusDays(1);

        if (startDate.compareTo(startDateCurrent) != 0) {
            startDate = startDateCurrent;
            txtDeliveryStartDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(
                    currentActivity, startDateCurrent.atStartOfDay(), false));
            txtDeliveryStartDate.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no day data a fresh zero entry is returned; otherwise the stored entry, which is null
     * for a day id outside 1 to 7.
     */
    public DeliveryDayData getDeliveryDayData(int dayId) {

        if ((deliveryDayData == null) || (deliveryDayData.size() == 0)) {
            return new DeliveryDayData(0);
        } else {
            return deliveryDayData.get(dayId);
        }
    }

    /**
     * True as soon as one day qualifies. In checkbox mode any checked day counts; otherwise a day
     * counts when its new value is nonzero and differs from the original. For example, original 2
     * and new 0 does not count, while original 2 and new 3 does.
     */
    public boolean isThereAtLeastOneDeliveryDayChanged() {
        DeliveryDayData currentData;
        boolean dayDataChanged = false;

        //Delivery days restricted by the access template count as changed
        if (RouteAssistantApp.hasModule("MOBILEAPPACCESSTEMPLATE") && layoutDeliveryDays.getChildCount() > 0
                && ((AccessRestrictedLayout) layoutDeliveryDays.getChildAt(0)).isDisabledOrHidden()) {
            return true;
        }

        if ((deliveryDayData != null) && (deliveryDayData.size() != 0)) {
            // Keys are 1 to 7 and the size is 7 once seeded, so this loop reads every weekday.
            for (int i = 1; i <= deliveryDayData.size(); i++) {
                currentData = deliveryDayData.get(i);

                if ((currentData.getNewValue() != 0)) {
                    if ((isDeliveryDayCheckBox || (currentData.getNewValue() != currentData.getOriginalValue()))) {
                        dayDataChanged = true;
                        break;
                    }
                }
            }
        }

        return dayDataChanged;
    }

    /**
     * Only quantity lines, which have four children (minus button in child 1, field in child 2,
     * plus button in child 3), are touched; checkbox lines are skipped. The minus button is always
     * disabled. For once, the plus button and field are disabled and the field is set to "0";
     * otherwise the text is kept and the field reenabled.
     */
    public void enableDeliveryDaysForFrequencyOnce(boolean isOnce) {
        LinearLayout layoutDayLine;
        for (int i = 0; i < layoutDeliveryDays.getChildCount(); i++) {
            layoutDayLine = (LinearLayout) layoutDeliveryDays.getChildAt(i);

            if (layoutDayLine.getChildCount() == 4) {
                Button btnDeliveryDayLess = (Button) ((LinearLayout) layoutDayLine.getChildAt(1)).getChildAt(0);
                EditText txtDeliveryDay = (EditText) layoutDayLine.getChildAt(2);
                Button btnDeliveryDayMore = (Button) ((LinearLayout) layoutDayLine.getChildAt(3)).getChildAt(0);
                btnDeliveryDayLess.setEnabled(false);
                btnDeliveryDayMore.setEnabled(!isOnce);
                txtDeliveryDay.setText(isOnce ? "0" : txtDeliveryDay.getText());
                txtDeliveryDay.setEnabled(!isOnce);
                layoutDayLine.getChildAt(2).clearFocus();
            }
        }
    }

    /**
     * True only with the FACILITYSERVICE module and the sales delivery type (4).
     */
    public boolean hasFacilityServiceAndIsSales() {
        return RouteAssistantApp.hasModule("FACILITYSERVICE")
                && (currentDeliveryType == 4);
    }

    public boolean isSalesWithFrequencyOnce() {
        return hasFacilityServiceAndIsSales() && (selectedDeliveryFrequency == -1);
    }

    /**
     * Reads as (no exceed-decrease adjustment AND a day changed AND (inventory text differs OR
     * billing text differs OR frequency differs OR BM6)) OR (sales-once with a frequency different
     * from the stored one). The text checks compare against String.valueOf of the stored numbers.
     */
    public boolean isAnyFieldModified() {
        return (!RouteAssistantApp.isExceedDecreaseAdjustment()
                && isThereAtLeastOneDeliveryDayChanged()) && (
                !editCirculatingInvDel.getText().toString()
                        .equals(String.valueOf(consumpPointProdDTO.getCircInventory())) ||
                        !editBillingQtyDel.getText().toString()
                                .equals(String.valueOf(consumpPointProdDTO.getBillingQty())) ||
                        isSelectedDeliveryFreqModified() ||
                        (currentDeliveryType == 7))
                || (isSalesWithFrequencyOnce() && (consumpPointProdDTO.getDeliveryFreq()
                != selectedDeliveryFrequency));

    }

    /**
     * For delivery types without a frequency (DEX, GARM) this counts as modified, so in those
     * types a changed day alone is enough.
     */
    private boolean isSelectedDeliveryFreqModified() {
        if ((currentDeliveryType == 1)
                || (currentDeliveryType == 3)
                || (currentDeliveryType == 4)
                || (currentDeliveryType == 7)) {
            return selectedDeliveryFrequency != consumpPointProdDTO.getDeliveryFreq();
        } else {
            return true;
        }
    }

    /**
     * Sets the field, its access-restricted original value and the struck-through original from
     * the stored inventory.
     */
    private void updateCircInventory() {
        editCirculatingInvDel.setText(String.valueOf(consumpPointProdDTO.getCircInventory()));
        if (editCirculatingInvDel instanceof AccessRestrictedEditText) {
            ((AccessRestrictedEditText) editCirculatingInvDel)
                    .setOriginalValue(consumpPointProdDTO.getCircInventory());
        }
        txtOriginalCircInv.setText(String.valueOf((consumpPointProdDTO.getCircInventory())));
    }

    /**
     * For sales the field is disabled, since setBillingQty fills it from the day quantities, and
     * its original is the delivery-row total.
     */
    private void updateBillingQty() {
        editBillingQtyDel.setText(String.valueOf(consumpPointProdDTO.getBillingQty()));
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            txtOriginalBillingQty.setText(String.valueOf(getOriginalSalesTotalDeliveryQuantity()));
        } else {
            txtOriginalBillingQty.setText(String.valueOf(consumpPointProdDTO.getBillingQty()));
        }
        editBillingQtyDel.setEnabled(customerProductDTO
                .getBillingScreenId() != BillingScreenDefinitionEnum.SAL.getScreenId());
    }

    /**
     * Adds up every delivery row in the list, whatever its frequency; for example, rows of 2 and 3
     * give 5, and an empty list gives 0.
     */
    private int getOriginalSalesTotalDeliveryQuantity() {
        int totalQty = 0;
        for (ConsumpPointProdDelDTO consumpPointProdDelDTO : consumpPointProdDelDTOS) {
            totalQty += consumpPointProdDelDTO.getQuantity();
        }
        return totalQty;
    }

    /**
     * Applies each pending transaction in list order: Long6 is the day id and Long8 its new
     * quantity (-1 when null), Long11 the inventory, Long13 the billing quantity, LongDate1 the
     * start date, String1 the remark, Long15 the return schedule and Long9 the frequency. Fields
     * shared by all transactions end with the last transaction's values.
     */
    private void updateValuesFromTransaction() {
        if (consumpPointProdTrans != null) {
            for (TransactionDTO transactionDTO : consumpPointProdTrans) {
                if (transactionDTO.getLong6() != null
                        && deliveryDayData.get(transactionDTO.getLong6().intValue()) != null) {
                    deliveryDayData.get(transactionDTO.getLong6().intValue())
                            .setNewValue(transactionDTO.getLong8() != null ?
                                    transactionDTO.getLong8().intValue() : -1);
                }

                editCirculatingInvDel.setText(transactionDTO.getLong11() != null ?
                        String.valueOf(transactionDTO.getLong11()) : String.valueOf(0));
                // Without a saved billing quantity, sales recompute it from the day values just
                // applied.
                if (transactionDTO.getLong13() == null) {
                    setBillingQty();
                } else {
                    editBillingQtyDel.setText(String.valueOf(transactionDTO.getLong13()));
                }

                startDate = ABSDateUtils.fromLongToLocalDate(transactionDTO.getLongDate1());
                txtDeliveryStartDate.setText(ABSDateUtils
                        .formatDateUsingDeviceSettings(currentActivity, startDate.atStartOfDay(), false));

                editDeliveryRemark.setText(transactionDTO.getString1());

                // Selects the spinner position whose schedule id equals Long15; when there is no
                // match the current selection stays.
                if (((currentDeliveryType == 2)
                        || (currentDeliveryType == 5))
                        && (adapterReturn != null)) {
                    for (int y = 0; y < adapterReturn.getCount(); y++) {
                        long currentScheduleId = adapterReturn.getItem(y).getReturnScheduleID();
                        if (transactionDTO.getLong15() != null
                                && (transactionDTO.getLong15() == currentScheduleId)) {
                            spinnerDeliveryReturn.setSelection(y);
                            break;
                        }
                    }
                }

                // Only when a frequency list was loaded, which is null for BM1F billing.
                if (((currentDeliveryType == 3)
                        || (currentDeliveryType == 4)
                        || (currentDeliveryType == 7))
                        && (deliveryFrequencyList != null)) {
                    spinnerDeliveryFrequency.setSelection(getArrayAdapterObjectPosition(transactionDTO.getLong9().intValue()));
                }

                // Keeps the contract id of an offline (type 505) transaction so new 505
                // transactions can reuse it.
                if (transactionDTO.getType() == 505) {
                    contractId = transactionDTO.getLong1() != null ? transactionDTO.getLong1() : -1;
                }
            }

            //Populate horizontal line
            createDayLine(departmentDTO.getServiceDays());
        }
    }

    /**
     * Writes nothing unless isAnyFieldModified is true; then the checkbox or quantity path writes
     * per-day transactions.
     */
    public void addNewModifyTransaction() {
        if (isAnyFieldModified()) {
            if (isDeliveryDayCheckBox) {
                createNewModifyTransactionForDeliveryDaysChecked();
            } else {
                createNewModifyTransactionForDeliveryDays();
            }
        }
    }

    /**
     * For each service day, a checked day (new value > 0) updates its existing transaction or
     * creates one. A day unchecked from 1 to 0 is either deleted or updated, as below. Days
     * unchecked before and after are left alone.
     */
    private void createNewModifyTransactionForDeliveryDaysChecked() {

        TransactionDTO existingTransactionDTO;

        //Transaction created for each delivery day
        String[] daysCharac = departmentDTO.getServiceDays().split("(?!^)");
        for (int i = 0; i < daysCharac.length; i++) {
            // Day ids are single characters, so each parses as one digit.
            DeliveryDayData dayData = deliveryDayData.get(Integer.parseInt(daysCharac[i]));

            existingTransactionDTO = DatabaseHelper.getInstance()
                    .getTransactionDBManager()
                    .getTransactionForConsPointProdAndDay(
                            consumpPointProdDTO.getId(),
                            Long.parseLong(daysCharac[i]));

            ConsumpPointProdDelDTO consumpPointProdDelDTO = getConsumpPointProdDelDTO(daysCharac[i]);

            if (dayData.getNewValue() > 0) {
                //Modify existing transaction fields to new values
                if (existingTransactionDTO != null) {
                    updateTransactionFields(existingTransactionDTO);
                } else {
                    createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO,
                            Long.parseLong(daysCharac[i]),
                            deliveryDayData.get(Integer.parseInt(daysCharac[i])), false);
                }
            }

            //Day unchecked: remove or update the transaction for that day
            if ((dayData.getNewValue() == 0) && (dayData.getOriginalValue() == 1)) {

                if (existingTransactionDTO != null) {

                    //Offline flow
                    if (consumpPointProdDTO.getPlpdId() == 0) {
                        DatabaseHelper.getInstance().getTransactionDBManager().delete(existingTransactionDTO);

                        if (consumpPointProdDelDTO != null) {
                            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
                                    .delete(consumpPointProdDelDTO);
                        }

                    } else { //Online flow
                        // The transaction keeps the 0 quantity, unless the day's delivery row is
                        // itself local (PlpdId 0), in which case both are deleted.
                        updateTransactionFields(existingTransactionDTO);
                        if ((consumpPointProdDelDTO != null) && (consumpPointProdDelDTO.getPlpdId() == 0)) {
                            DatabaseHelper.getInstance().getTransactionDBManager()
                                    .delete(existingTransactionDTO);
                            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
                                    .delete(consumpPointProdDelDTO);
                        }
                    }
                } else {
                    // No transaction yet: a new one records the day going from 1 to 0.
                    createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO,
                            Long.parseLong(daysCharac[i]),
                            deliveryDayData.get(Integer.parseInt(daysCharac[i])), false);
                }
            }
        }
    }

    /**
     * Returns the first row in the list for that weekday, ignoring frequency, or null when none
     * matches.
     */
    private ConsumpPointProdDelDTO getConsumpPointProdDelDTO(String dayOfWeek) {
        for (ConsumpPointProdDelDTO consumpPointProdDelDTO : consumpPointProdDelDTOS) {
            if (consumpPointProdDelDTO.getDayId() == Long.parseLong(dayOfWeek)) {
                return consumpPointProdDelDTO;
            }
        }

        return null;
    }

    /**
     * Re-reads the transactions and, for each service day, updates every type 505 or 507
     * transaction on that day. It creates a new transaction when none exists or when a day without
     * one has a positive quantity. For local products it also saves the frequency and day quantity
     * to the database rows.
     */
    private void createNewModifyTransactionForDeliveryDays() {
        boolean mtchFound;

        List<TransactionDTO> consProdTransList = DatabaseHelper.getInstance()
                .getTransactionDBManager()
                .getTransactionsForConsPointProduct(consumpPointProdDTO.getId());

        String[] daysCharac = departmentDTO.getServiceDays().split("(?!^)");
        for (int i = 0; i < daysCharac.length; i++) {

            DeliveryDayData dayData = deliveryDayData.get(Integer.parseInt(daysCharac[i]));

            //Modify existing transaction fields to new values or create new one
            if (isAnyFieldModified()) {
                mtchFound = false;
                if (consProdTransList != null && !consProdTransList.isEmpty()) {
                    for (TransactionDTO dbTransactionDTO : consProdTransList) {

                        //For both types of transactions
                        if ((dbTransactionDTO.getType() == 507
                                || dbTransactionDTO.getType() == 505)
                                && (dbTransactionDTO.getLong6() == Long.parseLong(daysCharac[i]))) {
                            mtchFound = true;

                            updateTransactionFields(dbTransactionDTO);
                        }
                    }
                }

                // With no transactions at all, every service day gets one, including days with 0;
                // for example, service days "135" give three new transactions.
                if ((consProdTransList == null) || consProdTransList.isEmpty()
                        || (!mtchFound && dayData.getNewValue() > 0)) {
                    createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO,
                            Long.parseLong(daysCharac[i]),
                            deliveryDayData.get(Integer.parseInt(daysCharac[i])), false);
                }

                // Only for products with PlpdId 0 or less. The product is refreshed before update
                // so only the frequency set here replaces the database copy.
                if (consumpPointProdDTO.getPlpdId() <= 0) {

                    //Update consumption point product and its delivery day
                    DatabaseHelper.getInstance().getConsumpPointProdDBManager()
                            .refresh(consumpPointProdDTO);
                    consumpPointProdDTO.setDeliveryFreq(selectedDeliveryFrequency);
                    DatabaseHelper.getInstance().getConsumpPointProdDBManager().update(consumpPointProdDTO);

                    ConsumpPointProdDelDTO consumpPointProdDelDTO = getConsumpPointProdDelDTO(daysCharac[i]);

                    if (consumpPointProdDelDTO != null) {
                        consumpPointProdDelDTO.setDeliveryFreq(selectedDeliveryFrequency);
                        consumpPointProdDelDTO.setQuantity(dayData.getNewValue());
                        DatabaseHelper.getInstance().getConsumpPointProdDelDBManager()
                                .update(consumpPointProdDelDTO);
                    }
                }

                setBillingQty();
            }
        }
    }

    /**
     * Overwrites the editable fields of an existing transaction and saves it. Long7, Long10 and
     * Long12 are not touched, so the originals recorded at creation stay. The day quantity is read
     * by the transaction's Long6, which must be set, and Long8 becomes null if that day has no
     * entry.
     */
    public void updateTransactionFields(TransactionDTO transactionDTO) {
        Long longValue = null;
        transactionDTO.setLongDate1(currentDeliveryType == 7 ? ABSDateUtils.getLocalDateLong()
                : ABSDateUtils.fromLocalDateToLong(startDate));
        // An offline transaction whose customer product has PlpcID -1 keeps its contract id;
        // others take the contract product id.
        transactionDTO.setLong1(transactionDTO.getType() == 505
                && customerProductDTO.getPlpcID() == -1 ? transactionDTO.getLong1()
                : customerProductDTO.getContractProductId());
        transactionDTO.setLong2(consumpPointProdDTO.getConsumptionPoint().getId());

        if (transactionDTO.getType() == 505) {
            // Offline transactions store PlpcID, or null when it is negative; online ones store
            // the product's PlpdId.
            transactionDTO.setLong3(customerProductDTO.getPlpcID() < 0 ? null : customerProductDTO.getPlpcID());
        } else {
            transactionDTO.setLong3(consumpPointProdDTO.getPlpdId());
        }

        transactionDTO.setLong4(customerProductDTO.getSizeDTO().getId());
        transactionDTO.setLong5(customerProductDTO.getDeliveryScreenId());
        
        if (deliveryDayData != null && deliveryDayData.get(transactionDTO.getLong6().intValue()) != null) {
            longValue = Long.valueOf(deliveryDayData.get(transactionDTO.getLong6().intValue()).getNewValue());
        }

        transactionDTO.setLong8(longValue);

        if ((currentDeliveryType == 1)
                || (currentDeliveryType == 3)
                || (currentDeliveryType == 4)
                || (currentDeliveryType == 7)) {
            transactionDTO.setLong9((long) selectedDeliveryFrequency);
        }

        if (customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.getScreenId()) {
            // Text that is not a number is saved as 0.
            transactionDTO.setLong11(Utils.isNumber(editCirculatingInvDel.getText().toString()) ? Long
                    .parseLong(editCirculatingInvDel.getText().toString()) : 0L);
        }

        if ((customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId())
                || (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId())
                || (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId())) {
            transactionDTO.setLong13(Utils.isNumber(editBillingQtyDel.getText()
                    .toString()) ? Long.parseLong(editBillingQtyDel
                    .getText().toString()) : 0L);
        }

        transactionDTO.setString1(editDeliveryRemark.getText().toString());


        if ((currentDeliveryType == 2)
                || (currentDeliveryType == 5)) {
            transactionDTO.setLong14((long) customerProductDTO.getReturnSchedule());
            transactionDTO.setLong15(selectedDeliveryReturnId);
        }

        transactionDTO.setConsumpPointProdDTO(consumpPointProdDTO);
        transactionDTO.setCustomerProductDTO(customerProductDTO);
        // The second call replaces the customer product set just above with the consumption point
        // product's own customer product.
        transactionDTO.setCustomerProductDTO(consumpPointProdDTO.getCustomerProduct());
        if (isSEROrSTO() && consumpPointProdDTO.getSeasonDTO() != null) {
            transactionDTO.setDouble1((double) consumpPointProdDTO.getSeasonDTO().getSeasonID());
        }
        DatabaseHelper.getInstance()
                .getTransactionDBManager().createOrUpdate(transactionDTO);
    }

    /**
     * Always builds and saves a new transaction, then makes sure a delivery row exists for the
     * day. The type is 505 when the product's PlpdId is 0 and 507 otherwise, and the status is 1
     * in off-cycle mode and 0 otherwise. It records old and new values in pairs: Long7/Long8 for
     * the day quantity, Long10/Long11 for inventory and Long12/Long13 for billing quantity.
     */
    public void createOrModifyConsumptionPointProductTransaction(ConsumpPointProdDTO consumpPointProd,
                                                                 long selectedDeliveryDay,
                                                                 DeliveryDayData deliveryData, boolean useCurrentDate) {
        TransactionDTO transactionDTO = new TransactionDTO();
        long longDate1 = currentDeliveryType == 7
                ? ABSDateUtils.getLocalDateLong() : ABSDateUtils.fromLocalDateToLong(startDate);

        RouteDTO currentRouteDTO = RouteAssistantApp.getCurrentRoute();
        transactionDTO.setRouteDto(currentRouteDTO);
        transactionDTO.setRouteID(currentRouteDTO.getOriginalRouteID());

        // In off-cycle mode no stop is attached.
        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStopDTO = RouteAssistantApp.getCurrentStop();
            transactionDTO.setStopID(currentStopDTO.getOriginalID());
            transactionDTO.setStopDto(currentStopDTO);
        }

        //Offline flow
        if (consumpPointProd.getPlpdId() == 0) {
            transactionDTO.setType(505);
        } else { //Online flow
            transactionDTO.setType(507);
        }
        transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());

        // useCurrentDate forces today's date, as the quit flow does; otherwise BM6 uses today and
        // the other types use startDate.
        transactionDTO.setLongDate1(useCurrentDate ? ABSDateUtils.getLocalDateLong() : longDate1);
        transactionDTO.setLong1(transactionDTO.getType() == 505
                && customerProductDTO.getPlpcID() == -1 ? contractId
                : customerProductDTO.getContractProductId());
        transactionDTO.setLong2(consumpPointProd.getConsumptionPoint().getId());
        // Unlike updateTransactionFields, an offline transaction stores PlpcID here even when it
        // is negative.
        transactionDTO.setLong3(transactionDTO.getType() == 505 ? customerProductDTO.getPlpcID()
                : consumpPointProd.getPlpdId());
        transactionDTO.setLong4(customerProductDTO.getSizeDTO().getId());
        transactionDTO.setLong5(customerProductDTO.getDeliveryScreenId());
        transactionDTO.setLong6(selectedDeliveryDay);
        transactionDTO.setLong7(deliveryData != null ? Long.valueOf(deliveryData.getOriginalValue()) : null);
        transactionDTO.setLong8(deliveryData != null ? Long.valueOf(deliveryData.getNewValue()) : null);

        if ((currentDeliveryType == 1)
                || (currentDeliveryType == 3)
                || (currentDeliveryType == 4)
                || (currentDeliveryType == 7)) {
            transactionDTO.setLong9((long) selectedDeliveryFrequency);
        }

        if (customerProductDTO.getBillingScreenId() != BillingScreenDefinitionEnum.BM1M.getScreenId()) {
            transactionDTO.setLong10((long) consumpPointProd.getCircInventory());
            transactionDTO.setLong11(Utils.isNumber(editCirculatingInvDel.getText().toString()) ? Long
                    .parseLong(editCirculatingInvDel.getText().toString()) : 0L);
        }

        if ((customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1F.getScreenId()
                || (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1M.getScreenId())
                || (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.BM1D.getScreenId()))) {
            transactionDTO.setLong12((long) consumpPointProd.getBillingQty());
            transactionDTO.setLong13(Utils.isNumber(editBillingQtyDel.getText()
                    .toString()) ? Long.parseLong(editBillingQtyDel
                    .getText().toString()) : 0L);
        }

        if (currentDeliveryType == 2
                || currentDeliveryType == 5) {
            transactionDTO.setLong14((long) customerProductDTO.getReturnSchedule());
            transactionDTO.setLong15(selectedDeliveryReturnId);
        }

        transactionDTO.setString1(editDeliveryRemark.getText().toString());
        if (isSEROrSTO() && consumpPointProd.getSeasonDTO() != null) {
            transactionDTO.setDouble1((double) consumpPointProd.getSeasonDTO().getSeasonID());
        }

        transactionDTO.setConsumpPointProdDTO(consumpPointProd);
        transactionDTO.setCustomerProductDTO(customerProductDTO);

        DatabaseHelper.getInstance()
                .getTransactionDBManager().createOrUpdate(transactionDTO);
        createConsumpPointProdDelIfNotExists(consumpPointProd, selectedDeliveryDay, deliveryData);
    }

    /**
     * Looks only in the list loaded by initViewAndData; rows created here are not added to it. A
     * missing day gets a local row (PlpdId 0) with the new quantity, or 0 without day data, and a
     * frequency of 0 becomes 1.
     */
    private void createConsumpPointProdDelIfNotExists(ConsumpPointProdDTO consumpPointProd,
                                                      long selectedDeliveryDay, DeliveryDayData deliveryData) {
        boolean dayFound = false;
        for (ConsumpPointProdDelDTO consumpPointProdDelDTO : consumpPointProdDelDTOS) {
            if (consumpPointProdDelDTO.getDayId() == selectedDeliveryDay) {
                dayFound = true;
                break;
            }
        }

        if (!dayFound) {
            ConsumpPointProdDelDTO consumpPointProdDelDTO = new ConsumpPointProdDelDTO();
            consumpPointProdDelDTO.setPlpdId(0L);
            consumpPointProdDelDTO.setConsumptionPointProd(consumpPointProd);
            consumpPointProdDelDTO.setDeliveryFreq(selectedDeliveryFrequency == 0 ? 1 : selectedDeliveryFrequency);
            consumpPointProdDelDTO.setDayId(selectedDeliveryDay);
            consumpPointProdDelDTO.setQuantity(deliveryData != null ? deliveryData.getNewValue() : 0);
            DatabaseHelper.getInstance().getConsumpPointProdDelDBManager().create(consumpPointProdDelDTO);
        }
    }

    /**
     * Writes the quit transaction. When inventory goes to zero, the field is cleared before the
     * second transaction so its Long11 reads 0. That second transaction is dated today with day 0
     * and no day data, which leaves Long7 and Long8 null.
     */
    public void quitDeliveryConsPointProduct(boolean isInventory0) {
        createQuitProdDeliveryTrans(isInventory0);

        if (isInventory0) {
            editCirculatingInvDel.setText(String.valueOf(0));
            createOrModifyConsumptionPointProductTransaction(consumpPointProdDTO, 0, null, isInventory0);
        }
    }

    /**
     * Quit transactions use their own layout: Long1 is the consumption point, Long2 PlpcID, Long3
     * PlpdId and Long4 the delivery screen. Quantity and billing are 0, and inventory is 0 or the
     * stored value.
     */
    public void createQuitProdDeliveryTrans(boolean isInventoryZero) {
        TransactionDTO transactionDTO = new TransactionDTO();
        RouteDTO currentRouteDTO = RouteAssistantApp.getCurrentRoute();
        transactionDTO.setRouteDto(currentRouteDTO);
        transactionDTO.setRouteID(currentRouteDTO.getOriginalRouteID());

        if (!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStopDTO = RouteAssistantApp.getCurrentStop();
            transactionDTO.setStopID(currentStopDTO.getOriginalID());
            transactionDTO.setStopDto(currentStopDTO);
        }

        transactionDTO.setType(506);
        transactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
        transactionDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        transactionDTO.setCustomerProductDTO(customerProductDTO);
        transactionDTO.setConsumpPointProdDTO(consumpPointProdDTO);
       
        transactionDTO.setLongDate1(ABSDateUtils.getLocalDateLong());
        transactionDTO.setLong1(consumpPointProdDTO.getConsumptionPoint().getId());
        transactionDTO.setLong2(customerProductDTO.getPlpcID());
        transactionDTO.setLong3(consumpPointProdDTO.getPlpdId());
        transactionDTO.setLong4(customerProductDTO.getDeliveryScreenId());
       
        transactionDTO.setLong8(0L);
        transactionDTO.setLong13(0L);

        transactionDTO.setString1(editDeliveryRemark.getText().toString());

        if (isInventoryZero) {
            transactionDTO.setLong11(0L);
        } else {
            transactionDTO.setLong11((long) consumpPointProdDTO.getCircInventory());
        }

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
    }

    /**
     * Only sales derive the billing quantity from the day values; other billing screens keep what
     * was typed.
     */
    public void setBillingQty() {
        if (customerProductDTO.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            editBillingQtyDel.setText(String.valueOf(getBillingQty()));
        }
    }

    /**
     * Sums the new value of keys 1 to 7; for example, Monday 2 and Wednesday 3 give 5. A day whose
     * pending transaction had no Long8 holds -1 and lowers the sum by one.
     */
    public int getBillingQty() {
        int billingQty = 0;

        for (int i = 1; i <= deliveryDayData.size(); i++) {
            DeliveryDayData deliveryDayData = this.deliveryDayData.get(i);
            billingQty += deliveryDayData.getNewValue();
        }

        return billingQty;
    }

    /**
     * Index of the frequency in deliveryFrequencyList, which must be loaded, or 0 when not found.
     */
    private int getArrayAdapterObjectPosition(int itemField) {
        for (int i = 0; i < deliveryFrequencyList.size(); i++) {
            DeliveryFrequencyDTO item = deliveryFrequencyList.get(i);

            if (item.getDelf() == itemField) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Builds a new check process for each call from the contract QMG limit loaded in
     * initViewAndData.
     */
    public boolean isMaxContractQtyExceeded(Integer newQty, int qtyType) {
        QMGMaximumCheckProcess qmgMaximumCheckProcess = new QMGMaximumCheckProcess(currentActivity, currentCustomerProdQMGLimit, customerProductDTO, true);

        return qmgMaximumCheckProcess.isMaxContractQtyExceeded(newQty, qtyType);
    }

    /**
     * Only for BM6: any difference, higher or lower, between the current day sum and the sum
     * stored by refreshData shows a dialog and returns true; for example, stored 10 and current
     * 12.
     */
    public boolean isBM6SumOfDeliveryQtyExceeded() {
        if (currentDeliveryType != 7) {
            return false;
        }

        int deliveryQty = RouteAssistantApp.getBM6SumOfDeliveryQtys();

        if (getBillingQty() != deliveryQty) {
            new AlertDialog.Builder(currentActivity)
                    .setCancelable(false).setTitle(R.string.titleBM6VariableDeliveries)
                    .setMessage(currentActivity.getResources().getString(R.string.msgBM6DeliveryQtyExceeded, deliveryQty))
                    .setPositiveButton(R.string.yes, (dialog, which) -> dialog.dismiss()).show();
            return true;
        }

        return false;
    }

    /**
     * Clearing focus lets the fields' focus listeners run the contract maximum checks; only
     * quantity lines (four children) have a field to clear.
     */
    public void clearFocusOnTextFields() {
        if (editBillingQtyDel != null) {
            editBillingQtyDel.clearFocus();
        }

        if (editCirculatingInvDel != null) {
            editCirculatingInvDel.clearFocus();
        }

        for (int i = 0; i < layoutDeliveryDays.getChildCount(); i++) {
            LinearLayout layoutDayLine = (LinearLayout) layoutDeliveryDays.getChildAt(i);

            if (layoutDayLine.getChildCount() == 4) {
                layoutDayLine.getChildAt(2).clearFocus();
            }
        }
    }

    /**
     * Restores the stored billing quantity, then each pending transaction's Long13 overwrites it,
     * so the last one wins.
     */
    public void refreshBillingQty() {
        updateBillingQty();

        if (consumpPointProdTrans != null) {
            for (TransactionDTO transactionDTO : consumpPointProdTrans) {
                editBillingQtyDel.setText(String.valueOf(transactionDTO.getLong13()));
            }
        }
    }

    /**
     * Restores the stored inventory, then the pending transactions' Long11 overwrites it, with a
     * null value shown as 0.
     */
    private void refreshCirculatingInv() {
        updateCircInventory();

        if (consumpPointProdTrans != null) {
            for (TransactionDTO transactionDTO : consumpPointProdTrans) {
                editCirculatingInvDel.setText(transactionDTO.getLong11() != null ? String
                        .valueOf(transactionDTO.getLong11()) : String.valueOf(0));
            }
        }
    }

    public void showBM6DeliveryQtyNotAllowedToModify() {
        new AlertDialog.Builder(currentActivity).setCancelable(false)
                .setTitle(R.string.titleWarning)
                .setMessage(currentActivity.getResources().getString(R.string.msgBM6WeeklyUsageModified))
                .setPositiveButton(R.string.yes, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * True for a type 504 transaction whose Long8 is set and differs from Long9; for example, 8
     * and 10 give true. equals compares the boxed values by value.
     */
    public boolean isWeeklyUsageChangeTransaction() {
        return (currentTransactionForCustomerProduct != null &&
                currentTransactionForCustomerProduct.getType() == 504 &&
                currentTransactionForCustomerProduct.getLong8() != null &&
                !currentTransactionForCustomerProduct.getLong8().equals(currentTransactionForCustomerProduct.getLong9()));
    }

    /**
     * Compares the delivery type with the SER and STO screen ids.
     */
    public boolean isSEROrSTO() {
        return (currentDeliveryType == DeliveryScreenDefinitionEnum.SER.getScreenId())
                || (currentDeliveryType == DeliveryScreenDefinitionEnum.STO.getScreenId());
    }
}

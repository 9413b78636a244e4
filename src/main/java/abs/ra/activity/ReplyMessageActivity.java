/*
 * Lets the user write a follow-up reply to one contact, pick a contact person and a resolution,
 * mark the contact as completed or choose a new date, and then save. onCreate binds the views and
 * loads the contact and customer by the ids held in RouteAssistantApp. onResume reloads the route
 * and stop and fills the header fields. Listeners on the reply text, spinners, checkbox and date
 * picker switch the Save menu item on and off, but Save is never enabled while the reply text is
 * empty. Saving either stores at once or first asks a yes/no question. Both paths end in
 * replyMessageTransactions, which creates or updates the contact's TransactionDTO and writes it
 * together with the contact in one database transaction before leaving the screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.adapter.CustomSpinnerAdapter;
import abs.ra.customviews.AccessRestrictedCheckBox;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.DatePickerFragment;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The yes/no dialog shown from the save action reports the user's answer back through actionYes
 * and actionNo.
 */
public class ReplyMessageActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
    private static final String TAG = ReplyMessageActivity.class.getName();
    /**
     * The Save action is looked up again each time the menu is created or prepared. enableItemSave
     * changes both its enabled state and its icon alpha.
     */
    MenuItem itemSave;
    private EditText editMessage;
    private EditText editCustomerComsName;
    private Spinner spinnerResolution;
    private Spinner spContactPerson;
    private AccessRestrictedCheckBox cbMarkAsCompleted;
    /**
     * Read from the intent extra and used as the customer id only when the screen is opened from
     * route tasks; it stays 0 when the extra is absent.
     */
    private long customerId;
    private TextView txtContactPhone;
    private TextView txtCustomerNr;
    private TextView txtCallNr;
    private TextView labelCallNrOrSrNr;
    private TextView txtCategory;
    private TextView txtMessage;
    private TextView txtPrio;
    private TextView labelFollowUpNotes;
    private TextView labelCustomerCommunicationWith;
    private TextView txtCustomerName;
    private TextView txtFollowUpDate;
    private TextView txtFollowUpNotes;
    private TextView txtERDDate;
    private TextView labelERDate;
    private ImageButton btnSelectDate;
    private DatePickerFragment datePickerFragment;
    private LinearLayout layoutFollowUpNotes;
    private LinearLayout layoutResolution;
    /**
     * The transaction being built. replyMessageTransactions sets it from the contact, and
     * storeTransaction reads it inside the database transaction.
     */
    @Nullable
    private TransactionDTO transactionDTO;
    private CustomSpinnerAdapter aaResolution;
    ArrayAdapter<String> daContactPerson;
    @Nullable
    private List<ContactResolutionDTO> contactResolutionList;
    @Nullable
    List<ContactPersonDTO> contactPersonsList;
    @Nullable
    List<ContactPhraseDTO> phrasesList;
    @Nullable
    ContactDTO currentContact;
    /**
     * Controls three things: which customer is loaded, how the stop is found when there is no
     * current stop, and where the screen goes after saving.
     */
    private boolean isCalledFromRouteTasks;
    /**
     * Becomes true on the first click of the checkbox and is never reset. From then on
     * resolutionValidForSave returns true whenever the reply text is non-empty.
     */
    private boolean cbChecked;
    @Nullable
    RouteDTO currentRoute;
    @Nullable
    StopDTO currentStop;
    @Nullable
    CustomerDTO currentCustomer;
    /**
     * True when no resolution is flagged as default, so spinner position 0 is a blank entry and
     * not a real resolution.
     */
    private boolean emptyResolutionAdded;
    /**
     * The spinner position reapplied when the checkbox is ticked. It starts at the default
     * resolution's index and is replaced by the contact's own resolution when it has one.
     */
    private int defaultResolutionPos;
    /**
     * Set from the stored follow-up date for teleservices contacts, or by the date picker. When it
     * is non-null, the save action writes it into the contact's follow-up date.
     */
    @Nullable
    private LocalDate erdDate;
    /**
     * The date as first loaded. onDatePicked compares against it to tell whether the user picked
     * the same date back.
     */
    private LocalDate initialErdDate;
    /**
     * The contact's notes as they were before this edit, captured on each resume and stored in
     * string10 of a newly created transaction.
     */
    @Nullable
    String prevFollowUpNotes;
    Resources res;

    /**
     * The order matters: initViewsAndData creates datePickerFragment and binds the views, and
     * initListeners attaches to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replymessage);
        initViewsAndData();
        initListeners();
    }

    /**
     * Binds views, reads the intent extras, loads the data, and then sets the completion checkbox,
     * text fields and visibility from the loaded contact.
     */
    private void initViewsAndData() {
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        txtCustomerNr = (TextView) findViewById(R.id.customerNr);
        labelCallNrOrSrNr = (TextView) findViewById(R.id.txtCallNr);
        txtCallNr = (TextView) findViewById(R.id.callNr);
        txtFollowUpDate = (TextView) findViewById(R.id.date);

        TextView txtCategoryReply = (TextView) findViewById(R.id.txtCategoryReply);
        txtCategory = (TextView) findViewById(R.id.category);

        txtContactPhone = (TextView) findViewById(R.id.txtContactPhone);

        txtMessage = (TextView) findViewById(R.id.message);
        txtPrio = (TextView) findViewById(R.id.prio);
        labelFollowUpNotes = (TextView) findViewById(R.id.labelFollowUpNotes);

        editMessage = (EditText) findViewById(R.id.replyMessage);
        spinnerResolution = (Spinner) findViewById(R.id.spinnerResolution);
        spContactPerson = (Spinner) findViewById(R.id.spContactPerson);
        cbMarkAsCompleted = (AccessRestrictedCheckBox) findViewById(R.id.cbMarkAsCompleted);
        txtFollowUpNotes = (TextView) findViewById(R.id.txtFollowUpNotes);
        layoutFollowUpNotes = (LinearLayout) findViewById(R.id.layoutFollowUpNotes);

        txtERDDate = (TextView) findViewById(R.id.erdDate);
        labelERDate = (TextView) findViewById(R.id.labelErdDate);
        btnSelectDate = (ImageButton) findViewById(R.id.btnSelectERDDate);
        datePickerFragment = new DatePickerFragment();

        LinearLayout replyLayoutTitle = (LinearLayout) findViewById(R.id.replyLayoutTitle);
        TextView replyTxtTitle = (TextView) findViewById(R.id.replyTxtTitle);

        layoutResolution = findViewById(R.id.layoutResolution);

        labelCustomerCommunicationWith = findViewById(R.id.labelCustomerCommunicationWith);
        editCustomerComsName = findViewById(R.id.replyCustomerComsName);

        // The extras are read as Serializable and cast. When an extra is missing, the boolean
        // field stays false and the id field stays 0.
        if (getIntent().hasExtra("calledFromRouteTasks")) {
            isCalledFromRouteTasks = (Boolean) getIntent().getSerializableExtra("calledFromRouteTasks");
        }
        if (getIntent().hasExtra("customerId")) {
            customerId = (Long) getIntent().getSerializableExtra("customerId");
        }
        // Must run after the extras are read, because it picks the customer id based on
        // isCalledFromRouteTasks and customerId.
        initData();

        String abssoluteVersion = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getAbssoluteVersion();

        // The length limits are applied only when this server version check passes. Otherwise the
        // fields keep whatever filters the layout gives them.
        if (Utils.isABSSoluteVersionGreaterThan(90504)
                || Utils.getAbssoluteServerVersionNoReleaseOrPatch(abssoluteVersion) == 90502) {
            setTextFilters(editMessage, 500);
            setTextFilters(txtMessage, 4000);
        }

        res = getResources();

        // Loads the contact again by the same id, replacing the instance initData loaded.
        currentContact = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());
        // This checked state and the disabled state set below are both overwritten later by the
        // setChecked and setEnabled calls inside the currentContact block.
        if (currentContact.getResolution() != null) {
            cbMarkAsCompleted.setChecked(true);
        }
        // Builds the resolution adapter once. Later toggles of the checkbox reuse this adapter.
        populateContactResolution();
        long followUpDate = currentContact.getFollowUpDate();
        if (followUpDate == 0) {
            cbMarkAsCompleted.setEnabled(false);
        }
        // For teleservices contacts the person spinner shows only a fixed name and is disabled,
        // and the category and resolution rows are hidden.
        if (isTeleservicesContact()) {//TS contact
            populateContactPersonNotEditable();
            txtCategoryReply.setVisibility(View.GONE);
            txtCategory.setVisibility(View.GONE);
            layoutResolution.setVisibility(View.GONE);
        } else {
            populateContactPerson();
        }
        // The customer-communication fields show only when the configuration value is non-zero and
        // the contact's category is a customer-communication category. A contact without a
        // category hides them too.
        if (RouteAssistantApp.getIntegerConfigurationValue("CONTACTCUSTOMERCOMS") == 0
                || currentContact.getCategory() == null
                || !currentContact.getCategory().isCustomerCommunication()) {
            labelCustomerCommunicationWith.setVisibility(View.GONE);
            editCustomerComsName.setVisibility(View.GONE);
        }
        // onPrepareOptionsMenu uses this list to hide the phrase action when there are no phrases.
        phrasesList = DatabaseHelper.getInstance().getContactPhraseDBManager().getAllPhrases();

        if (currentContact != null) {

            cbMarkAsCompleted.setChecked(currentContact.getStatus() == ContactDTO.CONTACTSTATUS_COMPLETED);
            if (RouteAssistantApp.hasModule("TELESERVICES")) {
                layoutResolution.setVisibility(View.GONE);
            }
            // The reply text and communication name are prefilled only from a linked transaction
            // whose status is not 2. replyMessageTransactions uses the same condition to update
            // that transaction instead of creating a new one.
            editMessage.setText(currentContact.getTransaction() != null
                    && currentContact.getTransaction().getStatus() != 2 ? currentContact.getTransaction().getString2() : "");
            editCustomerComsName.setText(currentContact.getTransaction() != null
                    && currentContact.getTransaction().getStatus() != 2 ? currentContact.getTransaction().getString3() : "");
            // Moves the cursor to the end of the prefilled text.
            editMessage.setSelection(editMessage.getText().length());
            // This is the final checked state. For example, a contact with follow-up date 0 opens
            // with the box ticked whatever its status is.
            cbMarkAsCompleted.setChecked((currentContact.getFollowUpDate() == 0 || currentContact.getStatus() == ContactDTO.CONTACTSTATUS_COMPLETED));
            // The box can be changed only when the contact's category allows completing the
            // contact here.
            cbMarkAsCompleted.setEnabled(!isContactCanotBeCompleted());
            if (null != currentContact.getTitles()) {
                replyTxtTitle.setText(currentContact.getTitles());
            } else {
                replyLayoutTitle.setVisibility(View.GONE);
            }
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            showFollowUpNotes();
        }
        // A resolution can be chosen only while the contact is marked as completed.
        spinnerResolution.setEnabled(cbMarkAsCompleted.isChecked());
    }

    /**
     * Replaces the view's whole filter array with one length filter, so any filters set earlier on
     * that view are dropped.
     */
    private static void setTextFilters(TextView editText, int maxlength) {
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(maxlength);
        editText.setFilters(fArray);
    }

    /**
     * Adds one view per stored follow-up note under the contact's ABSSolute id. When there are no
     * notes, the views are made INVISIBLE rather than GONE, so they still take up space.
     */
    private void showFollowUpNotes() {
        List<ContactFollowUpNoteDTO> notes = DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().getFollowUpNotes(currentContact.getAbssoluteID());

        for (ContactFollowUpNoteDTO cfnDto : notes) {
            String customerComsNameWithLabel = cfnDto.getCustomerComsNameWithLabel(this);

            LinearLayout followUpMessage = UIFactory.createFollowUpMessage(this,
                    cfnDto.getUserFullName(),
                    ABSDateUtils.formatMonthDayYearTimeFormat(cfnDto.getCreationTimestamp()),
                    customerComsNameWithLabel, cfnDto.getNote());
            layoutFollowUpNotes.addView(followUpMessage);
        }
        txtFollowUpNotes.setVisibility(notes.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        layoutFollowUpNotes.setVisibility(!notes.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Builds the resolution labels. For resolutions A, B (default), C the list is [A, B, C] and
     * the default position is 1. With no default it is [" ", A, B, C], the position is 0 and
     * emptyResolutionAdded is set. When the list is empty, or the contact is a teleservices
     * contact, aaResolution stays null.
     */
    private void populateContactResolution() {
        contactResolutionList = DatabaseHelper.getInstance().getContactResolutionDBManager().getAllContactResolutions();
        if (isTeleservicesContact() || contactResolutionList.isEmpty()) { //no resolutions for TS contacts
            layoutResolution.setVisibility(View.GONE);
        } else {
            List<String> list = new ArrayList<>();
            //add default resolution as specified in the contact resolutions list
            ContactResolutionDTO defaultResolution = contactResolutionList.stream().filter(r -> r.isbDefault()).findFirst().orElse(null);

            if (defaultResolution == null) {
                defaultResolutionPos = 0;
                emptyResolutionAdded = true;
                list.add(" ");
            }
            for (final ContactResolutionDTO element : contactResolutionList) {
                list.add(element.getDescription());
            }

            if (defaultResolution != null) {
                // indexOf matches by description, so when two resolutions share a description the
                // first one wins.
                defaultResolutionPos = list.indexOf(defaultResolution.getDescription());
            }

            aaResolution = new CustomSpinnerAdapter(this, android.R.layout.simple_spinner_item, list);
            aaResolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spinnerResolution.setAdapter(aaResolution);

            // Preset resolution description
            if (currentContact != null && currentContact.getResolution() != null && currentContact.getResolution().getDescription() != null) {
                // The contact's existing resolution overrides the default position. getPosition
                // returns -1 when the description is not in the list.
                int spinnerResolutionPosition = aaResolution.getPosition(currentContact.getResolution().getDescription());
                defaultResolutionPos = spinnerResolutionPosition;
                spinnerResolution.setSelection(spinnerResolutionPosition);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    /**
     * Runs on every resume. It re-reads the route, the stop and the previous notes in one database
     * transaction, and then fills the header views.
     */
    private void refreshData() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {
                        prevFollowUpNotes = currentContact.getFollowUpNotes();
                        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
                        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
                        // When the screen is opened from route tasks and there is no current stop
                        // (id -1), the stop is looked up by the current customer instead.
                        if (isCalledFromRouteTasks && RouteAssistantApp.getCurrentStopID() == -1) {
                            currentStop = DatabaseHelper.getInstance().getStopDbMgr().getStopDTOforCustomer(currentCustomer.getId());
                        }
                        return null;
                    });
        } catch (Exception ex) {
            RaLog.e(TAG, "", ex);
        }

        txtCustomerName.setText(currentCustomer.getCustomerName());
        String customerNumberLabel = String.valueOf(currentCustomer.getCustomerNumber());
        txtCustomerNr.setText(customerNumberLabel);
        // Teleservices contacts show their SR number under an SR label. Other contacts show their
        // numeric contact number under the call-number label.
        labelCallNrOrSrNr.setText(isTeleservicesContact() ? getResources().getString(R.string.txtSrNr) : getResources().getString(R.string.callnr));
        String callNumber = isTeleservicesContact() ? currentContact.getSrNumber() : String.valueOf(currentContact.getNumber());
        txtCallNr.setText(callNumber);

        if (isTeleservicesContact()) {
            txtFollowUpDate.setVisibility(View.GONE);

            // The ERD is shown only when the follow-up date is neither 0 nor the maximum-date
            // value. initialErdDate is kept so that picking the same date again can be detected.
            if (currentContact.getFollowUpDate() != 0 && currentContact.getFollowUpDate() != ABSDateUtils.getMaxDateLong()) {
                erdDate = ABSDateUtils.fromLongToLocalDate(currentContact.getFollowUpDate());
                initialErdDate = erdDate;
                txtERDDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(this, erdDate.atStartOfDay(), false));
            } else {
                txtERDDate.setText("");
            }
        } else {
            txtERDDate.setVisibility(View.GONE);
            labelERDate.setVisibility(View.GONE);
            btnSelectDate.setVisibility(View.GONE);

            // Non-teleservices contacts never show the ERD picker. Their new date is shown only
            // when it is non-zero.
            if (currentContact.getNewDate() != 0) {
                txtFollowUpDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(this, ABSDateUtils.fromLongToLocalDate(currentContact.getNewDate()).atStartOfDay(), false));
            }
        }

        txtCategory.setText(currentContact.getCategory() != null ? currentContact.getCategory().getDescription() : "");

        txtContactPhone.setText(currentContact.getContactPhone() != null ? currentContact.getContactPhone() : "");

        txtMessage.setText(currentContact.getContactNotes());
        txtPrio.setTextColor(Utils.getColor(R.color.textColorRed));

        // Only priority 3 shows the urgent text, in red. Any other priority hides the field.
        if (3 == currentContact.getPriority()) {
            txtPrio.setText(res.getString(R.string.urgent));
        } else {
            txtPrio.setVisibility(View.GONE);
        }
        labelFollowUpNotes.setText(getResources().getString(R.string.labelFollowUpNotes));
        labelCustomerCommunicationWith.setText(getResources().getString(R.string.labelCustomerCommunicationWith));
    }

    /**
     * Picks the customer. From route tasks it uses the intent's customerId. Otherwise it uses the
     * contact's customer id when positive, else the app's current customer id. For example,
     * contact customer 0 and current customer 57 loads customer 57.
     */
    private void initData() {
        currentContact = DatabaseHelper.getInstance().getContactDBManager().queryForId(RouteAssistantApp.getCurrentContactID());

        long customerIdToLoad = currentContact.getCustomerID() > 0 ? currentContact.getCustomerID() : RouteAssistantApp.getCurrentCustomerID();
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(isCalledFromRouteTasks ? customerId : customerIdToLoad);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_replymessage_menu, menu);
        // Get a reference to the ActionItem
        itemSave = menu.findItem(R.id.action_save);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Save applies the reply and then chooses the status. A follow-up date of 0 or a ticked box
     * gives status 4 and saves at once. A category that forbids completion gives status 3 and
     * saves at once. Otherwise the user is asked before anything is stored.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save: {
                // Empty reply text ends the save here, and the contact is left unchanged.
                if (editMessage.getText() == null || Utils.isEmptyString(editMessage.getText().toString())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.titleError));
                    builder.setMessage(getResources().getString(R.string.msgEmptyFolowUpNotes));
                    builder.show();
                    return false;
                }

                // These copies must come before the transaction is built, because it reads the
                // notes and the name from the contact.
                currentContact.setFollowUpNotes(editMessage.getText().toString());
                currentContact.setCustomerComsName(editCustomerComsName.getText().toString());

                // A picked ERD replaces the contact's follow-up date as a long value. It is applied
                // before saving, while the completion check still uses the date as loaded.
                boolean noFollowUpDate = currentContact.getFollowUpDate() == 0;
                if (erdDate != null) {
                    currentContact.setFollowUpDate(ABSDateUtils.formatLocalDateToLong(erdDate));
                }
                if (cbMarkAsCompleted.isChecked() || noFollowUpDate) {
                    currentContact.setStatus(ContactDTO.CONTACTSTATUS_COMPLETED);
                    replyMessageActionYesTransactions();
                } else {
                    if (this.isContactCanotBeCompleted()) {
                        currentContact.setStatus(ContactDTO.CONTACTSTATUS_INPROGRESS);
                        replyMessageActionYesTransactions();
                    } else {
                        // The answer arrives later: actionYes saves with the status 3 set below,
                        // and actionNo ticks the box and switches to the completed state without
                        // saving.
                        QuestionYesNoDialog customDialogFragment = new QuestionYesNoDialog();
                        customDialogFragment.setBntNoMessage(getResources().getString(R.string.msgNo));
                        customDialogFragment.setBntYesMessage(getResources().getString(R.string.msgYes));
                        Bundle bundle = new Bundle();
                        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgLeaveContactOpen));
                        customDialogFragment.setArguments(bundle);
                        customDialogFragment.show(getSupportFragmentManager(), getResources().getString(R.string.msgLeaveContactOpen));
                        currentContact.setStatus(ContactDTO.CONTACTSTATUS_INPROGRESS);
                    }
                }
                return true;
            }
            case R.id.action_phrase: {
                Intent intent = new Intent(getApplicationContext(), abs.ra.activity.PhrasesActivity.class);
                // Opens the phrase picker with request code 1. The chosen phrase comes back
                // through onActivityResult.
                startActivityForResult(intent, 1);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills a new transaction from the contact, route, stop and customer, with status 1 and type
     * 205, and stores it. long1 and long8 both carry the contact person's id, and long2 falls back
     * to 0 when there is no category. Any exception, for example from a missing route, is logged
     * and nothing is stored.
     */
    private void createReplyMessageTransaction() {
        try {
            transactionDTO = new TransactionDTO();
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeUTC());
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus(1);
            transactionDTO.setType(205);
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            // The stop is attached only outside off-cycle mode.
            if (!RouteAssistantApp.isOffCycleMode()) {
                transactionDTO.setStopID(currentStop.getOriginalID());
                transactionDTO.setStopDto(currentStop);
            }
            transactionDTO.setCustomerID(currentCustomer.getId());
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            if (currentContact.getContactPerson() != null) {
                transactionDTO.setLong1(currentContact.getContactPerson().getAbssoluteID());
            }
            transactionDTO.setLong2(null != currentContact.getCategory() ? currentContact.getCategory().getContactCategoryID() : 0L);
            if (currentContact.getCause() != null) {
                transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
            }
            if (currentContact.getResolution() != null) {
                transactionDTO.setLong4(currentContact.getResolution().getContactResolutionID());
            }
            transactionDTO.setLong5(currentContact.getAbssoluteID());
            transactionDTO.setLong6((long) currentContact.getStatus());
            transactionDTO.setLong7(currentContact.getId());
            if (currentContact.getContactPerson() != null) {
                transactionDTO.setLong8(currentContact.getContactPerson().getAbssoluteID());
            }
            transactionDTO.setString2(currentContact.getFollowUpNotes());
            transactionDTO.setString3(currentContact.getCustomerComsName());
            // Keeps the notes from before this edit next to the new notes in string2.
            transactionDTO.setString10(prevFollowUpNotes);
            transactionDTO.setLongDate1(currentContact.getFollowUpDate());
            storeTransaction(true);
        } catch (Exception e) {
            RaLog.e("Gestures", e.getMessage(), e);
            transactionDTO = null;
        }
    }

    /**
     * Creates or updates the transaction row, links it to the contact and updates the contact, all
     * in one database transaction, so both rows change together or not at all. A failure is logged
     * and not rethrown.
     */
    private void storeTransaction(boolean createTransaction) {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {
                        if (createTransaction) {
                            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
                        } else {
                            DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);
                        }
                        currentContact.setTransaction(transactionDTO);
                        currentContact.setFollowUpDate(currentContact.getFollowUpDate());
                        currentContact.setStatus(currentContact.getStatus());
                        DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
                        return null;
                    });
        } catch (Exception e) {
            RaLog.e(TAG, "exception during " + (createTransaction ? "create" : "update") + " Update Message Transaction", e);
        }
    }

    /**
     * Refreshes an existing transaction from the contact. Unlike creation, it takes its timestamp
     * from getLocalDateTimeLong, also writes string1, and keeps the old long2 when there is no
     * category. It leaves route, stop, customer, status, type and string10 as they were.
     */
    private void updateReplyMessageTransaction() {
        try {
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            if (currentContact.getContactPerson() != null) {
                transactionDTO.setLong1(currentContact.getContactPerson().getAbssoluteID());
            }
            if (currentContact.getCategory() != null) {
                transactionDTO.setLong2(currentContact.getCategory().getContactCategoryID());
            }
            if (currentContact.getCause() != null) {
                transactionDTO.setLong3(currentContact.getCause().getContactCauseID());
            }
            if (currentContact.getResolution() != null) {
                transactionDTO.setLong4(currentContact.getResolution().getContactResolutionID());
            }
            transactionDTO.setLong5(currentContact.getAbssoluteID());
            transactionDTO.setLong6((long) currentContact.getStatus());
            transactionDTO.setLong7(currentContact.getId());
            if (currentContact.getContactPerson() != null) {
                transactionDTO.setLong8(currentContact.getContactPerson().getAbssoluteID());
            }
            transactionDTO.setString1(currentContact.getContactNotes());
            transactionDTO.setString2(currentContact.getFollowUpNotes());
            transactionDTO.setString3(currentContact.getCustomerComsName());
            transactionDTO.setLongDate1(currentContact.getFollowUpDate());
            storeTransaction(false);
        } catch (Exception e) {
            RaLog.e("Gestures", e.getMessage(), e);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores the request and result codes. Any returned data is treated as a phrase in the
        // "someValue" extra.
        if (data != null) {
            String newDescription = data.getStringExtra("someValue");
            insertPhrase(newDescription);
        }
    }

    //On select of a phrase inserts it in cursorPosition
    public void insertPhrase(String newDescription) {
        String description = editMessage.getText().toString();
        int position = editMessage.getSelectionStart() >= 0 ? editMessage.getSelectionStart() : 0;
        StringBuilder stringBuilder = new StringBuilder(description);
        stringBuilder.insert(position, newDescription);
        editMessage.setText(stringBuilder.toString());
        editMessage.setSelection(editMessage.getText().length());
    }

    /**
     * Save-enabling rules differ per control: the text and person spinner need changed notes, the
     * resolution spinner needs a changed resolution, and a checkbox click always asks to enable
     * Save.
     */
    public void initListeners() {
        spContactPerson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Save is enabled only when the notes are valid, there are contact persons, the
                // contact already has a person, and the selected entry is a different object
                // reference from that person.
                if (followUpNotesValidForSave()) {
                    if (!contactPersonsList.isEmpty() && currentContact.getContactPerson() != null) {
                        if (contactPersonsList.get(position) != currentContact.getContactPerson()) {
                            enableItemSave(true);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {

            }
        });

        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluated on every edit, so typing the saved notes back in disables Save
                // again.
                enableItemSave(followUpNotesValidForSave());
            }
        });

        spinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-evaluated on every selection, including the one the spinner reports after its
                // adapter or selection is set.
                enableItemSave(resolutionValidForSave());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each click switches the completion state, permanently sets cbChecked, and asks to enable
        // Save, which still needs non-empty text.
        cbMarkAsCompleted.setOnClickListener(v -> {
            markedAsCompleted(cbMarkAsCompleted.isChecked());
            cbChecked = true;
            enableItemSave(true);
        });
        btnSelectDate.setOnClickListener(v -> {
            datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        });
        // The date picker passes year, month and day to onDatePicked.
        datePickerFragment.setDatePickerListener(this::onDatePicked);
    }

    /**
     * Ticking keeps the box enabled, locks the date controls, restores the resolution adapter at
     * defaultResolutionPos and sets status 4. Unticking unlocks the date controls, clears the
     * resolution, empties the spinner and sets status 3. contactResolutionList is filled during
     * onCreate, so the rebuild branch normally does not run.
     */
    private void markedAsCompleted(boolean checked) {
        if (checked) {
            markAsCompleted(true);
            if (contactResolutionList == null) {
                populateContactResolution();
            }
            spinnerResolution.setAdapter(aaResolution);
            spinnerResolution.setSelection(defaultResolutionPos);
            spinnerResolution.setEnabled(true);
            currentContact.setStatus(ContactDTO.CONTACTSTATUS_COMPLETED);
        } else {
            markAsCompleted(false);
            // Overrides the disabling in markAsCompleted(false) unless the category forbids
            // completion.
            cbMarkAsCompleted.setEnabled(!isContactCanotBeCompleted());
            currentContact.setResolution(null);
            spinnerResolution.setAdapter(null);
            spinnerResolution.setEnabled(false);
            currentContact.setStatus(ContactDTO.CONTACTSTATUS_INPROGRESS);
        }
    }

    private void onDatePicked(int year, int month, int day) {
        // LocalDate.of expects the month in the range 1 to 12, so the picker has to deliver it in
        // that range.
        LocalDate date = LocalDate.of(year, month, day);
        txtERDDate.setText(ABSDateUtils.formatDateUsingDeviceSettings(this, date.atStartOfDay(), false));
        erdDate = date;

        // Picking the originally loaded date restores the controls. Any other date disables the
        // checkbox through markAsCompleted(false) and asks to enable Save.
        if (initialErdDate != null && date.isEqual(initialErdDate)) {
            cbMarkAsCompleted.setEnabled(!isContactCanotBeCompleted());
            txtERDDate.setEnabled(true);
            btnSelectDate.setEnabled(true);
            // For teleservices contacts, returning to the original date with unchanged notes
            // leaves nothing to save.
            if (isTeleservicesContact() && !followUpNotesValidForSave()) {
                enableItemSave(false);
            }
        } else {
            markAsCompleted(false);
            enableItemSave(true);
        }
    }

    /**
     * True only for non-empty text that differs from the saved notes. For example, saved "ok" and
     * typed "ok" gives false.
     */
    private boolean followUpNotesValidForSave() {
        return editMessage.getText() != null && !Utils.isEmptyString(editMessage.getText().toString())
                && !editMessage.getText().toString().equals(currentContact.getFollowUpNotes());
    }

    /**
     * With non-empty text, this is true when the checkbox was ever clicked or the resolution
     * changed: none to one, one to none, or to a different description. Because && binds tighter
     * than ||, each clause stands on its own.
     */
    private boolean resolutionValidForSave() {
        boolean valid = false;
        if (editMessage.getText() != null && !Utils.isEmptyString(editMessage.getText().toString())) {
            ContactResolutionDTO selectedResolution = getSelectedResolution();
            valid = (cbChecked)
                    || (currentContact.getResolution() == null
                    && selectedResolution != null)
                    || currentContact.getResolution() != null
                    && selectedResolution == null || currentContact.getResolution() != null
                    && selectedResolution != null && !selectedResolution.getDescription().equals(currentContact.getResolution().getDescription());
        }
        return valid;
    }


    /**
     * Every menu preparation starts with Save disabled, so it stays off until a listener enables
     * it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        itemSave = menu.findItem(R.id.action_save);
        enableItemSave(false);
        if (phrasesList.isEmpty())
            menu.findItem(R.id.action_phrase).setVisible(false);
        return true;
    }

    /**
     * A request to enable is still refused when the text is empty. mutate gives this icon its own
     * drawable state, so the 255/70 alpha does not spread to other users of the same drawable.
     */
    private void enableItemSave(boolean enable) {
        if (enable) {
            enable = editMessage.getText() != null && !Utils.isEmptyString(editMessage.getText().toString());
        }
        itemSave.setEnabled(enable);
        Drawable itemSaveIcon = itemSave.getIcon();
        itemSaveIcon.mutate().setAlpha(enable ? 255 : 70);
        itemSave.setIcon(itemSaveIcon);
    }

    /**
     * The user chose to leave the contact open; status 3 was already set by the save action.
     */
    @Override
    public void actionYes() {
        replyMessageActionYesTransactions();
    }

    /**
     * Copies the spinner's selected person into the contact. When contactPersonsList is null, as
     * for teleservices or read-only names, the contact person is left untouched.
     */
    private void replyMessageActionYesTransactions() {
        if (contactPersonsList != null && !contactPersonsList.isEmpty()) {
            currentContact.setContactPerson(contactPersonsList.get(spContactPerson.getSelectedItemPosition()));
        }

        replyMessageTransactions();
    }

    @Override
    public void actionNo() {
        // Nothing is stored here; the user has to press Save again.
        cbMarkAsCompleted.setChecked(true);
        markedAsCompleted(true);
    }

    /**
     * Maps the spinner position back to a resolution. With a blank first entry and the list [A,
     * B], position 2 gives index 1 (B) and position 0 gives null. A spinner without an adapter
     * reports -1, which also gives null.
     */
    @Nullable
    private ContactResolutionDTO getSelectedResolution() {
        //if there are no resolutions
        ContactResolutionDTO contactResolution = null;

        if (contactResolutionList != null && !contactResolutionList.isEmpty()) {//get the resolution that's selected
            int spinnerResolutionPosition = spinnerResolution.getSelectedItemPosition();
            if (emptyResolutionAdded) {
                if (spinnerResolutionPosition == 0) {
                    return null;
                } else if (spinnerResolutionPosition >= 1) {//cause the first position is not a resolution
                    spinnerResolutionPosition = spinnerResolutionPosition - 1;
                }
            }
            if (spinnerResolutionPosition >= 0 && contactResolutionList.size() > spinnerResolutionPosition) {
                    contactResolution = contactResolutionList.get(spinnerResolutionPosition);
            }
        }
        return contactResolution;
    }

    public void replyMessageTransactions() {
        // The resolution is set first because the transaction copies its id into long4.
        currentContact.setResolution(getSelectedResolution());

        transactionDTO = currentContact.getTransaction();
        // A linked transaction is reused unless its status is 2; otherwise a new one is created.
        if (transactionDTO != null && transactionDTO.getStatus() != 2) {
            updateReplyMessageTransaction();
        } else {
            createReplyMessageTransaction();
            if (transactionDTO == null) {
                return;
            }
        }
        DatabaseHelper.getInstance().getContactDBManager().update(currentContact);
        // The keyboard is closed before the screen is left.
        Utils.closeKeyboard(this);
        goToLatestActivity();
    }

    /**
     * From route tasks the screen simply goes back. Otherwise it starts MessagesActivity with
     * CLEAR_TOP, which finishes any activities above an existing instance of it in the task.
     */
    private void goToLatestActivity() {
        if (isCalledFromRouteTasks) {
            super.onBackPressed();
        } else {
            Intent intent = new Intent(getApplicationContext(), MessagesActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }


    /**
     * Shows a single fixed name: the contact's own contact name, or else the name of the record
     * with id contactPersonIDTemp. If neither exists, the spinner is empty. It is always disabled.
     */
    private void populateContactPersonNotEditable() {
        List<String> list = new ArrayList<>();
        if (currentContact.getContactName() != null) {
            list.add(currentContact.getContactName());
        } else if (currentContact.getContactPersonIDTemp() > 0) {
            list.add(DatabaseHelper.getInstance().getContactDBManager().queryForId(currentContact.getContactPersonIDTemp()).getContactName());
        }
        daContactPerson = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        daContactPerson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spContactPerson.setAdapter(daContactPerson);
        if (!list.isEmpty()) {
            spContactPerson.setSelection(0);
        }
        spContactPerson.setEnabled(false);
    }

    /**
     * A contact with a typed name but no person record gets the read-only spinner. Otherwise it
     * lists the customer's persons, except those whose transaction has type 216, and preselects
     * the contact's person by name. getPosition gives -1 for a name that is not listed.
     */
    private void populateContactPerson() {
        if (currentContact.getContactPerson() == null && !Utils.isEmptyString(currentContact.getContactName())) {
            populateContactPersonNotEditable();
        } else {
            contactPersonsList = new ArrayList<>();
            // A side effect: when no current customer is set, the contact's customer becomes the
            // app-wide current customer.
            if (RouteAssistantApp.getCurrentCustomerID() == -1) {
                RouteAssistantApp.setCurrentCustomerID(currentContact.getCustomerID());
            }
            contactPersonsList.addAll(DatabaseHelper.getInstance().getContactPersonDbMgr()
                    .getContactPersonsForCurrentCustomer(currentCustomer.getId()).stream()
                    .filter(cp -> (cp.getTransaction() == null || cp.getTransaction() != null
                            && cp.getTransaction().getType() != 216))
                    .collect(Collectors.toList()));

            List<String> list = new ArrayList<>();
            for (ContactPersonDTO element : contactPersonsList) {
                list.add(element.getName());
            }

            daContactPerson = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
            daContactPerson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spContactPerson.setAdapter(daContactPerson);

            //Preset contact person description
            if (currentContact.getContactPerson() != null && currentContact.getContactPerson().getName() != null) {
                int spinnerPersonPosition = daContactPerson.getPosition(currentContact.getContactPerson().getName());
                spContactPerson.setSelection(spinnerPersonPosition);
            }
            if (contactPersonsList.isEmpty()) {
                spContactPerson.setEnabled(false);
            }
        }

    }

    /**
     * Needs the TELESERVICES module and a non-empty SR number on the contact.
     */
    private boolean isTeleservicesContact() {
        return currentContact != null && RouteAssistantApp.hasModule("TELESERVICES") && !Utils.isEmptyString(currentContact.getSrNumber());
    }

    /**
     * The checkbox and the date controls are always set to opposite enabled states.
     */
    private void markAsCompleted(boolean enabled) {
        cbMarkAsCompleted.setEnabled(enabled);
        txtERDDate.setEnabled(!enabled);
        btnSelectDate.setEnabled(!enabled);
    }

    /**
     * True only when the contact has a category that does not allow completing the contact here.
     */
    public boolean isContactCanotBeCompleted() {
        return currentContact != null && currentContact.getCategory() != null
                && !currentContact.getCategory().isAllowCompleteOnRA();
    }
}

/*
 * Collects a customer's signature and signer name for the current stop and saves them as one
 * transaction record. onCreate loads the current stop, route and stop data by the IDs held in
 * RouteAssistantApp and reads two configuration flags. It then shows or hides the signature pad
 * depending on whether the stop requires a signature. Name edits and finished strokes both call
 * enableSignatureForm, which recomputes the OK and Clear buttons and the no-signature menu item
 * from the shared signedBy field and the pad's gesture. OK builds the transaction from the pad
 * image and the delivery notes loaded at startup, stores it in a database transaction, and closes
 * the screen. Back asks for confirmation first.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ContainerTransactionDTO;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.UIFactory;
import abs.ra.util.Utils;

import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.gesture.GestureStroke;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignActivity extends AppCompatActivity implements
        QuestionYesNoDialog.QuestionYesNoDialogListener {

    private static final String TAG = SignActivity.class.getName();

    public static final String PARAM_SIGNATURE_REQUIRED = "PARAM_SIGNATURE_REQUIRED";

    /**
     * Loaded once in onCreate and read later by the listeners and menu callbacks; the code
     * dereferences all three without null checks.
     */
    private StopDTO currentStop;
    private RouteDTO currentRoute;
    private StopDataDTO currentStopData;

    /**
     * Built by createSignTransaction and then read by storeTransaction, so those two must run in
     * that order.
     */
    private TransactionDTO transactionDTO;

    /**
     * Filled by initDeliveryNoteListView and reused when the transaction is built; may be null,
     * which shows a count of 0 and saves an empty note list.
     */
    private List<DeliveryNoteDTO> deliveryNotes;

    Button btnClear;
    Button btnOk;
    GestureOverlayView gestureView;
    EditText editSignedBy;
    TextView txtSignedBy;
    TextView txtPleaseSignHere;
    TextView txtNrOfDeliveryNotes;

    /**
     * Trimmed name captured on each enableSignatureForm call; isOkButtonEnabled and the saved
     * transaction read this copy rather than the edit field.
     */
    private String signedBy;

    /**
     * Stays true when the configuration entry is missing or reading it throws, so the no-signature
     * menu item is shown by default.
     */
    private boolean noSignatureButton;

    /**
     * Set once the menu is inflated; setEnabledMenuItem dereferences it.
     */
    MenuItem itemNoSignature = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is bound to this activity's lifecycle, so back presses go to the cancel
        // question instead of closing the screen directly.
        registerOnBackPressed();

        setContentView(R.layout.activity_sign);

        TextView txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        TextView txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        btnClear = findViewById(R.id.btnSignClear);
        btnOk = findViewById(R.id.btnSignOk);

        gestureView = findViewById(R.id.signActivitySignaturePad);

        editSignedBy = findViewById(R.id.editSignedBy);
        txtSignedBy = findViewById(R.id.txtSignActivitySignedBy);
        txtPleaseSignHere = findViewById(R.id.txtSignActivityPleaseSignBelow);
        txtNrOfDeliveryNotes = findViewById(R.id.txtNrOfDeliveryNotes);

        currentStop = DatabaseHelper.getInstance().getStopDbMgr()
                .queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr()
                .queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr()
                .getStopData(RouteAssistantApp.getCurrentStopID());

        noSignatureButton = true;
        // Boolean.parseBoolean yields true only for a case-insensitive "true", so any other stored
        // value hides the menu item rather than failing.
        try {
            ConfigurationDTO config = RouteAssistantApp
                    .getConfigurationObject("PDANOSIGNATUREBUTTON");
            if (config != null) {
                noSignatureButton = Boolean.parseBoolean(config.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        //Container logic
        boolean showContainerList = false;
        try {
            ConfigurationDTO config = RouteAssistantApp
                    .getConfigurationObject("SCAN_CONTAINER_ACTIVE");

			// A missing entry or a read error leaves the container section hidden.
			if (config != null)
				showContainerList = Boolean.valueOf(config.getPropertyValue());
			else
				showContainerList = false;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));

        // Without a required signature the pad, name field and Clear are hidden and OK is not
        // disabled here, so the user can confirm at once; isOkButtonEnabled also returns true in
        // this case.
        if (!currentStopData.isSignatureRequired()) {
            txtSignedBy.setVisibility(View.GONE);
            editSignedBy.setVisibility(View.GONE);

            gestureView.setVisibility(View.GONE);

            txtPleaseSignHere.setText(
                    getResources().getString(R.string.txtNoSignatureRequired));
            btnClear.setVisibility(View.GONE);
        } else {
            txtSignedBy.setVisibility(View.VISIBLE);
            editSignedBy.setVisibility(View.VISIBLE);

            gestureView.setVisibility(View.VISIBLE);

            txtPleaseSignHere.setText(
                    getResources().getString(R.string.pleaseSignHere));
            btnClear.setVisibility(View.VISIBLE);

            // while signature name is empty or not signed, disable it
            editSignedBy.setEnabled(true);
            // OK and Clear start disabled and are turned on only by enableSignatureForm once a
            // name and a non-empty stroke both exist.
            btnOk.setEnabled(false);
            btnClear.setEnabled(false);

            gestureView.setFocusableInTouchMode(true);
        }

        // - Using Toolbars
        // Find the toolbar view inside the activity layout
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        // $ End Toolbars

        if (showContainerList) {
            // The container section becomes visible only when this flag is on and the query also
            // returns rows.
            initContainersListView();
        }

        initDeliveryNoteListView();

        // Initialize listener
        initListener();
    }

	/**
	 * Routes the system back action to the cancel question; only a yes answer in the dialog
	 * finishes the activity.
	 */
	private void registerOnBackPressed() {
		getOnBackPressedDispatcher().addCallback(this,
				new OnBackPressedCallback(true) {
					@Override
					public void handleOnBackPressed() {
						showCancelSignatureQuestion();
					}
                });
	}

    /**
     * Loads every delivery note of the current stop into the shared field, shows how many there
     * are, and sets the list's height from its children through Utils.
     */
    private void initDeliveryNoteListView() {

        deliveryNotes = DatabaseHelper.getInstance().getDeliveryNoteDBManager().getAllDeliveryNotesForStop(currentStop);

        int noOfDeliveryNotes = 0;
        if (deliveryNotes != null) {
            noOfDeliveryNotes = deliveryNotes.size();
        }

        txtNrOfDeliveryNotes.setText(String.valueOf(noOfDeliveryNotes));

        DeliveryNotesAdapter mAdapter = new DeliveryNotesAdapter(this, deliveryNotes);

        ListView listDeliveryNotes = findViewById(R.id.listDeliveryNotes);
        listDeliveryNotes.setAdapter(mAdapter);

        Utils.setListViewHeightBasedOnChildren(listDeliveryNotes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_sign_menu, menu);
        // Cached here; onPrepareOptionsMenu fetches it again every time the menu is prepared.
        itemNoSignature = menu.findItem(R.id.action_noSignature);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_noSignature) {
            // Skips signing: CLEAR_TOP brings an existing ProofOfVisitActivity forward and closes
            // the activities above it, and this screen finishes without saving any signature
            // transaction.
            Intent intent = new Intent(getApplicationContext(), ProofOfVisitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.finish();
        }
        // Every item is reported as handled here, so no selection falls through to the superclass.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Show or hide the menu item based on the configuration
        itemNoSignature = menu.findItem(R.id.action_noSignature);
        itemNoSignature.setVisible(noSignatureButton);

        // Enabled only when a signature is required and the proof-of-visit barcode is not exactly
        // the empty string; a null barcode counts as present because "".equals(null) is false.
        setEnabledMenuItem(currentStopData.isSignatureRequired() && !"".equals(currentStop.getPovBarCode()));

        return super.onPrepareOptionsMenu(menu);
    }

    private void initListener() {

        btnClear.setOnClickListener(v -> {
            // Passing false removes the drawn gesture immediately, without the fade-out animation.
            gestureView.clear(false);
            btnClear.setEnabled(false);
            setEnabledMenuItem(currentStopData.isSignatureRequired() && !"".equals(currentStop.getPovBarCode()));

            // if signature name not empty, delete
            if (!"".equals(editSignedBy.getText().toString().trim())) {
                // Clearing the name fires the text watcher, which runs enableSignatureForm and
                // recomputes OK from the now-blank pad.
                editSignedBy.setText("");
            }

        });

        btnOk.setOnClickListener(v -> {
            // Disabled before saving so a second tap cannot create another transaction; if the
            // insert fails the user is told and OK is enabled again so saving can be retried.
            btnOk.setEnabled(false);
            createSignTransaction();
            if (transactionDTO != null) {
                finish();
            } else {
                btnOk.setEnabled(true);
                Toast.makeText(this, "The signature could not be saved.", Toast.LENGTH_LONG).show();
            }
        });

        editSignedBy.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableSignatureForm();
            }
        });

        gestureView.addOnGestureListener(new GestureOverlayView.OnGestureListener() {
            public void onGestureStarted(GestureOverlayView overlay,
                                         MotionEvent event) {
                // Stops the parent view from taking over the touch sequence while the user draws;
                // released again when the gesture ends.
                gestureView.getParent().requestDisallowInterceptTouchEvent(true);
            }

            public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            }

            public void onGestureEnded(GestureOverlayView overlay,
                                       MotionEvent event) {
                enableSignatureForm();
                gestureView.getParent().requestDisallowInterceptTouchEvent(false);
            }

            public void onGestureCancelled(GestureOverlayView overlay,
                                           MotionEvent event) {
            }
        });
    }

    /**
     * Recomputes the form after every name edit or finished stroke. If the pad is disabled and
     * blank, it is enabled and the name field is locked. Otherwise OK follows isOkButtonEnabled,
     * and once the pad holds a gesture, Clear is enabled and the no-signature item is disabled.
     * Example: signature required, name " Ann ", one stroke of positive length: signedBy becomes
     * "Ann", signatureBlank is false, the gesture is non-null, so Clear and OK are enabled. With
     * an empty name OK stays disabled.
     */
    public void enableSignatureForm() {

        signedBy = editSignedBy.getText().toString().trim();
        gestureView.setDrawingCacheEnabled(true);

        boolean signatureBlank = isSignatureBlank();

        if (!gestureView.isEnabled() && signatureBlank) {
            gestureView.setEnabled(true);
            editSignedBy.setEnabled(false);

            setEnabledMenuItem(currentStopData.isSignatureRequired() && !"".equals(currentStop.getPovBarCode()));

        } else {
            if (gestureView.getGesture() == null) {
                // overlay is empty -> cannot enable OK IF Signature is required
                btnOk.setEnabled(isOkButtonEnabled(signatureBlank));

            } else {
                // overlay has data
                editSignedBy.setEnabled(true);
                btnClear.setEnabled(true);

                setEnabledMenuItem(false);

                btnOk.setEnabled(isOkButtonEnabled(signatureBlank));
            }
        }
    }

    /**
     * Returns false whenever no signature is required. Otherwise the pad counts as blank when
     * there is no gesture, no stroke list, or every stroke has length 0; one stroke of positive
     * length makes it non-blank.
     */
    private boolean isSignatureBlank() {
        if (currentStopData.isSignatureRequired()) {
            if (gestureView.getGesture() != null && gestureView.getGesture().getStrokes() != null) {
                ArrayList<GestureStroke> strokes = gestureView.getGesture().getStrokes();
                if (!strokes.isEmpty()) {
                    for (GestureStroke item : strokes) {
                        if (item.length > 0) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        return false;
    }

    /**
     * True unless a signature is required and either the captured name is null or empty, or the
     * pad is blank.
     */
    private boolean isOkButtonEnabled(boolean signatureBlank) {

        if (currentStopData.isSignatureRequired()) {
            if (currentStopData.isSignatureRequired()) {
                if (signedBy == null || "".equals(signedBy) || signatureBlank) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Scales the pad's cached bitmap to 235 by 71 pixels and encodes it as PNG, which is lossless,
     * so the quality argument 0 has no effect. Without a cache the transaction is saved with no
     * image. Any exception is logged and nothing is stored.
     */
    private void createSignTransaction() {

        try {
            gestureView.setDrawingCacheEnabled(true);

            ByteArrayOutputStream stream = null;

            byte[] byteArray = null;
            if (gestureView.getDrawingCache() != null) {
                Bitmap bitmap = gestureView.getDrawingCache();
                bitmap = Bitmap.createScaledBitmap(bitmap, 235, 71, false);
                stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                byteArray = stream.toByteArray();
            }

            transactionDTO = new TransactionDTO();
            transactionDTO.setType(207);
            transactionDTO.setRouteDto(currentRoute);
            // Route and stop are recorded both as objects and as their original IDs.
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setStopDto(currentStop);
            transactionDTO.setStopID(currentStop.getOriginalID());
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus(0);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

            // Read separately from the creation timestamp, so the two values can differ slightly.
            transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setString1(signedBy);

            // Joins the note numbers with commas and then drops the trailing one: notes A1 and B2
            // give "A1,B2," and then "A1,B2"; no notes give "".
            StringBuilder delNoStringBuilder = new StringBuilder();
            if (deliveryNotes != null) {
                for (DeliveryNoteDTO dn : deliveryNotes) {
                    delNoStringBuilder.append(dn.getNoteNumber()).append(",");
                }
            }

            String delNo = "";
            if ((delNoStringBuilder.length() > 0) && !"".equals(delNoStringBuilder.toString())) {
                delNo = delNoStringBuilder.substring(0, delNoStringBuilder.length() - 1);
            }

            transactionDTO.setString2(delNo);

            // The image is attached only when a drawing cache existed.
            if (byteArray != null) {
                transactionDTO.setImageSignature(byteArray);
            }
            storeTransaction();

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Runs the single insert inside an ORMLite transaction so it commits or rolls back as a unit;
     * failures are logged and leave transactionDTO null.
     */
    private void storeTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                () -> {
                    DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
                    return null;
            });

        } catch (Exception e) {
            RaLog.e(TAG, e);
            transactionDTO = null;
        }
    }


    /**
     * Disabling dims the current icon to alpha 95 of 255; mutate() keeps that change from reaching
     * other users of the same drawable. Enabling reloads the icon resource, which restores full
     * opacity.
     */
    public void setEnabledMenuItem(boolean enabled) {

        itemNoSignature.setEnabled(enabled);
        if (!enabled) {
            Drawable drawable = itemNoSignature.getIcon();
            drawable.mutate().setAlpha(95);
            itemNoSignature.setIcon(drawable);
        } else {
            itemNoSignature.setIcon(R.drawable.nosignature256);
        }
    }

    @Override
    public void actionYes() {
        this.finish();
    }

    @Override
    public void actionNo() {

    }

    /**
     * Title and message travel as arguments under PARAM_TITLE and PARAM_MESSAGE, while the button
     * labels are set directly. The fragment tag is a localized string, and the answer returns
     * through this activity's actionYes or actionNo.
     */
    public void showCancelSignatureQuestion() {

        Bundle args = new Bundle();

        QuestionYesNoDialog newQuestionYesNoDialog = new QuestionYesNoDialog();

        newQuestionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        newQuestionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));

        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.msgCancelSignature));

        newQuestionYesNoDialog.setArguments(args);

        newQuestionYesNoDialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleCancelSignature));
    }


    /**
     * Appends one row per container transaction to the container layout; the header, the list and
     * both dividers become visible only when rows exist.
     */
    public void initContainersListView() {
        ArrayList<ContainerTransactionDTO> list = (ArrayList<ContainerTransactionDTO>) DatabaseHelper
                .getInstance().getTransactionDBManager().getDeliveryAndPickUpData();

        if (list != null && !list.isEmpty()) {

            LinearLayout containerListHeader = findViewById(R.id.layoutHeaderContainers);
            LinearLayout containerList = findViewById(R.id.layoutListContainers);

            View divider3 = findViewById(R.id.divider3);
            View divider4 = findViewById(R.id.divider4);

            containerListHeader.setVisibility(View.VISIBLE);
            containerList.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);

            for (Iterator<ContainerTransactionDTO> iterator = list.iterator(); iterator
                    .hasNext(); ) {
                ContainerTransactionDTO container = iterator.next();
                LinearLayout layoutNewContainer = findViewById(R.id.layoutListContainers);
                View containerTypeLine = createNewContainerTypeLine(container);
                layoutNewContainer.addView(containerTypeLine);
            }
        }

    }

    /**
     * Builds one row: type, picked quantity, delivered quantity. Their weights 3 + 1 + 1 add up to
     * the row's weight sum of 5, so the type column takes three fifths of the width.
     */
    private View createNewContainerTypeLine(ContainerTransactionDTO containerType) {

        LinearLayout containerLine = createContainerLineLayout();

        TextView txtContainerType = UIFactory.createTextView(this, containerType.getContainerType(), R.style.textViewListLine2Style, 3.0f, Gravity.LEFT);

        TextView txtContainerQtyPickUp = UIFactory.createTextView(this, String.valueOf(containerType.getQuantityPicked()), R.style.textViewListLine2BlueStyle, 1.0f, Gravity.RIGHT);

        TextView txtContainerQty = UIFactory.createTextView(this, String.valueOf(containerType.getQuantityDelivered()), R.style.textViewListLine2BlueStyle, 1.0f, Gravity.RIGHT);

        containerLine.addView(txtContainerType);
        containerLine.addView(txtContainerQtyPickUp);
        containerLine.addView(txtContainerQty);

        return containerLine;
    }

    private LinearLayout createContainerLineLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int length = 15;

        // The 15 is passed to setMargins as raw pixels, not as density-independent units.
        param.setMargins(length, 0, 0, 0);
        linearLayout.setLayoutParams(param);
        linearLayout.setWeightSum(5.0f);

        return linearLayout;
    }
}

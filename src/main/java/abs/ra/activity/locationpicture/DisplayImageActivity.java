/*
 * Shows the delivery point pictures in a swipeable pager and lets the user describe, rotate or
 * delete the one on screen. The adapter builds one page per picture and tags each page with its
 * position, so the activity finds the visible page with findViewWithTag(getCurrentItem()) and its
 * DTO through adapter.getItem. Each edit is written to the picture's database row and to
 * transaction records, and deleting a picture also closes the activity.
 */
package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

/**
 * Activity that displays the delivery point pictures
 */
public class DisplayImageActivity extends FragmentActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    /**
     * Set in setImageAdapter from onCreate; every lookup of the current picture goes through it,
     * so it must exist before any other method runs.
     */
    private DisplayImageAdapter adapter;
    private ViewPager viewPager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

        viewPager = findViewById(R.id.pager);

        // Page to open first, taken from the launching intent; 0 when the extra is missing.
        int position = getIntent().getIntExtra("imagePosition", 0);

        setImageAdapter(viewPager, position);

    }

    /**
     * The adapter is attached before setCurrentItem so the pager has pages to move to.
     */
    private void setImageAdapter(ViewPager pager, int position) {

        //set views adapter
        adapter = new DisplayImageAdapter(this, RouteAssistantApp.getDeliveryPointImageList());

        pager.setAdapter(adapter);

        //Set current fragment position
        pager.setCurrentItem(position);
    }

    /**
     * Update the image descriptions
     */
    public void updateDescription(String description) {

        // The visible page is found by the position tag set in the adapter's instantiateItem, and
        // its label is changed in place so the page is not rebuilt.
        TextView txtImageDescription = viewPager.findViewWithTag(viewPager.getCurrentItem()).findViewById(R.id.txtImageDescription);

        txtImageDescription.setText(description);

        DeliveryPointImageDTO hdPImage = getCurrentDeliveryPointImage();

        hdPImage.setDescription(description);

        // The new text goes to the picture row and also into string2 of the add-image transaction
        // for this picture, so both stores carry the same description.
        DatabaseHelper.getInstance().getDeliveryPointImageDBManager().update(hdPImage);

        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getAddDeliveryImageTransaction(hdPImage);
        transactionDTO.setString2(description);
        DatabaseHelper.getInstance().getTransactionDBManager().update(transactionDTO);

    }

    public void rotateRight() {
        rotateImage(90);
    }

    public void rotateLeft() {
        rotateImage(-90);
    }

    /**
     * Rotate the bitmap
     */
    private void rotateImage(float angle) {
        // Angles add up on the DTO: a picture at 90 rotated right becomes 180, and rotated left
        // from 90 it becomes 0.
        View viewToRotate = viewPager.findViewWithTag(viewPager.getCurrentItem());
        float rotationAngle = getCurrentDeliveryPointImage().getRotationAngle() + angle;

        getCurrentDeliveryPointImage().setRotationAngle(rotationAngle);

        // fromRotation is true, so setImage skips its automatic turn of wide pictures; at 0 or any
        // multiple of 360 the bitmap is shown unrotated.
        adapter.setImage(getCurrentDeliveryPointImage(), viewToRotate.findViewById(R.id.ivDisplayedImage), true);
    }

    /**
     * Opens a yes/no confirmation; this activity implements the dialog's listener, whose actionYes
     * runs deleteImage and whose actionNo does nothing.
     */
    public void showDeleteQuestion() {

        QuestionYesNoDialog dialogFragment = new QuestionYesNoDialog();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.deletePicture));


        dialogFragment.setArguments(bundle);

        dialogFragment.show(getSupportFragmentManager(), getResources().getString(R.string.deletePicture));

    }

    /**
     * Delete the current viewpager image
     */
    public void deleteImage() {
        //Create the delete transaction
        createDeliveryImageDeleteTransaction(getCurrentDeliveryPointImage());

        //Delete the image
        DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteById(getCurrentDeliveryPointImage().getId());

        //find the image transaction
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryPointImageTransaction(
                getCurrentDeliveryPointImage().getDeliveryPoint().getDeliveryPointID(),
                getCurrentDeliveryPointImage().getImageName());

        //If its not null then delete the add transaction
        if (transactionDTO != null) {

            // The delete transaction is built from the DTO before its row is removed, and the DTO
            // stays reachable through the adapter because it leaves the list only in
            // removeCurrentView. A matching add transaction, found by delivery point id and image
            // name, is removed here.
            DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);

        }

        //Remove the deleted view from the pager
        removeCurrentView();
    }

    /**
     * Drops the current picture from the adapter's list, removes its page, tells the pager the
     * data changed and then finishes the activity rather than moving to another page.
     */
    public void removeCurrentView() {

        //remove current view
        adapter.getDeliveryPointImageList().remove(adapter.getItem(viewPager.getCurrentItem()));


        viewPager.removeView(viewPager.findViewWithTag(viewPager.getCurrentItem()));

        adapter.notifyDataSetChanged();

        finish();

    }

    /**
     * Returns null when the pager's current index is at or past the end of the list, as getItem
     * does.
     */
    public DeliveryPointImageDTO getCurrentDeliveryPointImage() {
        return adapter.getItem(viewPager.getCurrentItem());
    }

    @Override
    public void actionYes() {
        deleteImage();
    }

    @Override
    public void actionNo() {

    }

    /**
     * Create a delete transaction for an image
     */
    private void createDeliveryImageDeleteTransaction(DeliveryPointImageDTO deliveryPointImageDTO) {

        // Route and stop come from the ids the app holds as current, not from the picture; their
        // original ids, not the local ones, go on the transaction.
        RouteDTO routeDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        StopDTO stopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

        //Save the picture
        DatabaseHelper.getInstance().getDeliveryPointImageDBManager().update(deliveryPointImageDTO);

        TransactionDTO delImageTransaction = new TransactionDTO();
        delImageTransaction.setType(222);

        delImageTransaction.setRouteDto(routeDTO);
        delImageTransaction.setRouteID(routeDTO.getOriginalRouteID());


        delImageTransaction.setStopDto(stopDTO);
        delImageTransaction.setStopID(stopDTO.getOriginalID());


        delImageTransaction.setCustomerID(stopDTO.getCustomerID());


        // The transaction carries the image bytes, name and description and the stop's delivery
        // point id, so it describes the picture without its row, which deleteImage removes right
        // after.
        delImageTransaction.setStatus(1);
        delImageTransaction.setImage1(deliveryPointImageDTO.getImage());

        delImageTransaction.setLong1(stopDTO.getDeliveryPointID());
        delImageTransaction.setString1(deliveryPointImageDTO.getImageName());
        delImageTransaction.setString2(deliveryPointImageDTO.getDescription());


        // Device, user and local creation time record who made the change and when.
        delImageTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        delImageTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        delImageTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());


        DatabaseHelper.getInstance().getTransactionDBManager().create(delImageTransaction);

    }

}

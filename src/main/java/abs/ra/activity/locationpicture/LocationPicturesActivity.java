/*
 * Shows the current stop's delivery-point images in a four-column grid loaded from the database,
 * and lets the user add a picture from the camera or gallery or delete one or all new pictures.
 * Adding runs openImageIntent, then onActivityResult, then CompressImageResult, which compresses
 * in the background and then opens the description dialog; addImageAfterCompression stores the
 * compressed file with its description. The shared fields carry state between these steps:
 * actualImage is the source file, compressedImage the compression result, and
 * selectedDeliveryPointImageDTO the image picked for deletion. Every add or delete writes an image
 * row together with a transaction record.
 */
package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ImageDescriptionDialog;
import abs.ra.fragment.ImagePickerDialog;
import abs.ra.fragment.QuestionDeleteAllNewDeliveryPointImagesYesNoDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.helpers.CompressCallback;
import abs.ra.kotlin.imagecompressor.ImageCompressor;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.FileUtil;
import abs.ra.util.Utils;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.Callable;

public class LocationPicturesActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener,
                                                                           CompressCallback,
                                                                           QuestionDeleteAllNewDeliveryPointImagesYesNoDialog.QuestionDeleteAllNewDeliveryPointImagesYesNoListener
{
    private final static String TAG = LocationPicturesActivity.class.getCanonicalName();
    private final static String STATE_ACTUAL_IMAGE = "actualImage";

    /**
     * Loaded once in initViewAndData from the IDs held by RouteAssistantApp, then copied into
     * every transaction record this screen writes.
     */
    private StopDTO currentStop;
    private RouteDTO currentRoute;

    /**
     * Same list object the adapter holds, so appending to it and calling notifyDataSetChanged
     * shows a new image without reloading.
     */
    private List<DeliveryPointImageDTO> imageList;
    private LocationPicturesAdapter recycleViewAdapter;
    private RecyclerView recycleView;

    /**
     * Uncompressed source: the temp file handed to the camera, or the gallery pick's file once the
     * result arrives.
     */
    private File actualImage;
    /**
     * Set only on the pre-API-24 path, so that onFailure can name the file in its log line.
     */
    private String compressedImageName;
    /**
     * Compression result read by addImageAfterCompression; while it is null, nothing gets added.
     */
    private File compressedImage;
    /**
     * Kept so the compression task can show its progress bar and dismiss it; stays null until the
     * add-image menu item is used.
     */
    private ImagePickerDialog imagePickerDialog;

    /**
     * These codes are passed to openImageIntent as the action and come back as requestCode in
     * onActivityResult.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;
    public static final int PICK_IMAGE_REQUEST = 2;

    /**
     * Set on long press and read by actionYes once the user confirms the delete.
     */
    DeliveryPointImageDTO selectedDeliveryPointImageDTO;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_pictures);
        initViewAndData();
        if (savedInstanceState != null && savedInstanceState.getString(STATE_ACTUAL_IMAGE) != null)
        {
            actualImage = new File(savedInstanceState.getString(STATE_ACTUAL_IMAGE));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (actualImage != null)
        {
            outState.putString(STATE_ACTUAL_IMAGE, actualImage.getAbsolutePath());
        }
    }

    /**
     * The current stop must exist in the database, because its getters are called straight after
     * the query.
     */
    private void initViewAndData()
    {
        TextView txtCustomerName = findViewById(R.id.txtCustomerName);
        TextView accountNumber = findViewById(R.id.accountNumber);
        TextView txtDeliveryPointDesc = findViewById(R.id.txtDeliveryPointDesc);

        // Find and set a reference of view.
        recycleView = findViewById(R.id.listLocationPictures);
        recycleView.setHasFixedSize(true);
        // Four images per row.
        recycleView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 4));
        recycleView.setItemAnimator(new DefaultItemAnimator());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        txtCustomerName.setText(currentStop.getCustomername());
        accountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
        txtDeliveryPointDesc.setText(currentStop.getDeliveryPointDesc());

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up database changes made while another activity was in
        // front.
        populateRecycleView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_location_pictures, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The two checks are independent and not else-if; every item still goes on to the
        // superclass handler.
        if (id == R.id.actionAddImage) {

            FragmentManager fm = getSupportFragmentManager();
            imagePickerDialog = new ImagePickerDialog();
            imagePickerDialog.show(fm, "Image Picker");
        }

        if (id == R.id.actionDeleteAllNewImages) {
            Bundle args = new Bundle();
            QuestionDeleteAllNewDeliveryPointImagesYesNoDialog myDialog = new QuestionDeleteAllNewDeliveryPointImagesYesNoDialog();

            args.putString("PARAM_TITLE", this.getResources().getString(R.string.titleWarning));
            args.putString("PARAM_MESSAGE", this.getResources().getString(R.string.deleteAllNewImages));

            myDialog.setArguments(args);
            // The message string also serves as the fragment tag.
            myDialog.show(getSupportFragmentManager(), this.getResources().getString(R.string.deleteAllNewImages));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes a fresh adapter over a freshly queried list instead of changing the old one, so the
     * grid always matches the stored rows.
     */
    private void populateRecycleView() {
        this.imageList = DatabaseHelper.getInstance().getDeliveryPointImageDBManager().getDeliveryPointImageList(currentStop.getDeliveryPointID());
        this.recycleViewAdapter = new LocationPicturesAdapter(LocationPicturesActivity.this, this.imageList, this::onLongClickPressed);
        this.recycleView.setAdapter(recycleViewAdapter);
    }

    /**
     * Loads the full record by id and keeps it in a field, because the yes/no dialog only reports
     * the answer and actionYes needs the record.
     */
    private void onLongClickPressed(long deliveryPointImageId) {
        selectedDeliveryPointImageDTO = DatabaseHelper.getInstance().getDeliveryPointImageDBManager().queryForId(deliveryPointImageId);

        Bundle args = new Bundle();
        FragmentManager fm = getSupportFragmentManager();

        QuestionYesNoDialog myDialog = new QuestionYesNoDialog();
        args.putString("PARAM_TITLE",  this.getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", this.getResources().getString(R.string.deletePicture));

        myDialog.setArguments(args);
        myDialog.show(fm, this.getResources().getString(R.string.deletePicture));
    }

    /**
     * Open the gallery or call the camera to selected/take a
     * photo.
     */
    public void openImageIntent(int actionNumber)
    {
        // Determine Uri of camera image to  save.
        Intent intent;

        // Any actionNumber other than REQUEST_IMAGE_CAPTURE opens the gallery picker.
        if (actionNumber == REQUEST_IMAGE_CAPTURE)
        {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        }
        else
        {
            intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }

        // When no installed app can handle the intent, nothing happens and no message is shown.
        if ( intent.resolveActivity(getPackageManager()) != null)
        {
            // Create the File where the photo should go
            try
            {
                // A file is made for both camera and gallery; if creation throws, actualImage
                // keeps whatever it held before.
                actualImage = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                RaLog.d(TAG, "Could not create file for retrieving image");
            }
            File photoFile = actualImage;

            if (photoFile != null)
            {
                // A FileProvider content URI lets the other app write into this app's private
                // pictures folder; for the camera, the photo lands in actualImage.
                Uri photoURI = FileProvider.getUriForFile(this,
                                                          "abs.ra.fileprovider",
                                                          photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Using actionNumber as the request code lets onActivityResult tell camera results
                // from gallery results.
                startActivityForResult(intent, actionNumber);
            }
        }
    }

    private File createImageFile() throws IOException
    {
        LocalDateTime ldt = LocalDateTime.now();
        // Gives a prefix such as yyyyMMdd_HHmmss_; createTempFile then adds a unique part, so two
        // pictures taken in the same second get different names.
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
        String nowStr = ldt.format(fmt);

        String imageName = nowStr + "_";

        // Create an image file name
        File image = File.createTempFile(
                imageName,      /* prefix */
                ".jpg",         /* suffix */
                getExternalFilesDir(Environment.DIRECTORY_PICTURES) /* directory */
                                      );

        return image;
    }

    /**
     * Get the returned image from camera (after REQUEST_IMAGE_CAPTURE
     * intent) or gallery  (after PICK_IMAGE_REQUEST intent).
     */
   @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results only delete the temp file made in openImageIntent.
        if (resultCode != RESULT_OK && actualImage != null)
        {
            actualImage.delete();
        }
        if (resultCode == RESULT_OK )
        {
            if (requestCode == REQUEST_IMAGE_CAPTURE)
            {
                // The camera has already written into actualImage through EXTRA_OUTPUT, so it can
                // be compressed directly.
                new CompressImageResult().execute(actualImage);
            }
            else if (requestCode == PICK_IMAGE_REQUEST)
            {
                getReturnedImageFromGallery(data);
                if (actualImage == null)
                {
                    return;
                }
                // Duplicates are found by file name only; picking a picture whose name is already
                // stored shows a toast, and nothing is compressed.
                if (DatabaseHelper.getInstance().getDeliveryPointImageDBManager().existsAnImageWithSameName(actualImage.getName())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.msgImageAlreadyAdded, actualImage.getName()), Toast.LENGTH_LONG).show();
                } else {
                    new CompressImageResult().execute(actualImage);
                }
            }
        }
    }

    private void getReturnedImageFromGallery(Intent data) {
        // With no data, actualImage stays as the temp file made before the picker opened.
        if (data != null)
        {
            File tempImage = actualImage;
            try
            {
                Uri uri = data.getData();
                actualImage = FileUtil.getFileFromUri(getApplicationContext(), uri);
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), "Failed to read picture!", Toast.LENGTH_LONG).show();
                actualImage = null;
            }
            if (tempImage != null && tempImage != actualImage)
            {
                tempImage.delete();
            }
        }
    }

    @Override
    public void actionYes()
    {
        // All steps run in one database transaction: first a delete record (type 222) is written,
        // then the image row is deleted, then the matching add record for the same delivery point
        // and image name is removed. If any step throws, all of it rolls back, the error is only
        // logged, and the grid is not refreshed.
        try
        {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                                                 new Callable<Void>() {
                                                     public Void call() throws Exception {
                                                         createDeliveryImageDeleteTransaction(selectedDeliveryPointImageDTO);
                                                         DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteById(selectedDeliveryPointImageDTO.getId());
                                                         TransactionDTO deliveryPointImageTransaction =
                                                                 DatabaseHelper.getInstance().getTransactionDBManager().getDeliveryPointImageTransaction(selectedDeliveryPointImageDTO.getDeliveryPoint().getDeliveryPointID(),
                                                                                                                                                         selectedDeliveryPointImageDTO.getImageName());
                                                         // The add record may already be gone, in which case
                                                         // only the row deletion and the delete record
                                                         // remain.
                                                         if (deliveryPointImageTransaction != null) {
                                                             DatabaseHelper.getInstance().getTransactionDBManager().delete(deliveryPointImageTransaction);
                                                         }
                                                         return null;
                                                     }
                                                 });
            populateRecycleView();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, "", e);
        }
    }

    @Override
    public void actionDeleteAllNewDeliveryPointImagesYes()
    {
        // Transactions go first and image rows second, both filtered by the current delivery point
        // and both inside one database transaction, so a failure leaves both untouched.
        try
        {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                                                 new Callable<Void>() {
                                                     public Void call() throws Exception {
                                                         DatabaseHelper.getInstance().getTransactionDBManager().deleteAllNewDeliveryPointImageTransactionsByDeliveryPointID(currentStop.getDeliveryPointID());
                                                         DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteAllNewDeliveryPointImageByDeliveryPointID(currentStop.getDeliveryPointID());
                                                         return null;
                                                     }
                                                 });
            populateRecycleView();
        }
        catch (Exception e)
        {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Choosing no needs no action; the dialog simply closes.
     */
    @Override
    public void actionDeleteAllNewDeliveryPointImagesNo()
    {}

    @Override
    public void actionNo() {}

    private void showDescriptionDialog()
    {
        FragmentManager fm = getSupportFragmentManager();
        ImageDescriptionDialog imageDescriptionDialog = new ImageDescriptionDialog();
        imageDescriptionDialog.show(fm, "Image Description");
    }

    /**
     * The parameter is stored as the description, while the stored image name comes from the
     * compressed file. The image bytes are read from that file at this point.
     */
    public void addImageAfterCompression(String imageName)
    {
        // Returns quietly when compression gave no file, so no row or transaction is written.
        if (this.compressedImage == null)   // shouldn't happen
        {
            return;
        }

        DeliveryPointImageDTO deliveryPointImage = new DeliveryPointImageDTO();
        // The id is set to -1 before create writes the row.
        deliveryPointImage.setDeliveryPointImageId(-1L);
        deliveryPointImage.setDeliveryPoint(new DeliveryPointDTO(currentStop.getDeliveryPointID()));
        deliveryPointImage.setImageName(this.compressedImage.getName());
        deliveryPointImage.setDescription(imageName);
        deliveryPointImage.setImage(Utils.getByteArrayFromFile(this.compressedImage));

        deliveryPointImage.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

        // The row and its transaction are written first; the in-memory list is then updated so the
        // grid redraws without a new query.
        createDeliveryImageTransaction(deliveryPointImage);
        imageList.add(deliveryPointImage);
        recycleViewAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the image row and then a type 221 record with a copy of the image bytes, the delivery
     * point ID, the name and the description. The two writes are separate: if the first returns
     * -1, that is only logged and the second still runs.
     */
    private void createDeliveryImageTransaction(DeliveryPointImageDTO deliveryPointImage)
    {
        int result = DatabaseHelper.getInstance().getDeliveryPointImageDBManager().create(deliveryPointImage);

        if (result == -1)
        {
            RaLog.d(TAG, "Could not create image ");
        }

        TransactionDTO dpImageTransaction = new TransactionDTO();
        dpImageTransaction.setType(221);
        dpImageTransaction.setRouteDto(currentRoute);
        // The record holds both the local route and stop objects and their original IDs, through
        // separate setters.
        dpImageTransaction.setRouteID(currentRoute.getOriginalRouteID());
        dpImageTransaction.setStopDto(currentStop);
        dpImageTransaction.setStopID(currentStop.getOriginalID());
        dpImageTransaction.setCustomerID(currentStop.getCustomerID());
        dpImageTransaction.setStatus(1);
        dpImageTransaction.setImage1(deliveryPointImage.getImage());
        dpImageTransaction.setLong1(currentStop.getDeliveryPointID());
        dpImageTransaction.setString1(deliveryPointImage.getImageName());
        dpImageTransaction.setString2(deliveryPointImage.getDescription());
        dpImageTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        dpImageTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        dpImageTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

        result = DatabaseHelper.getInstance().getTransactionDBManager().create(dpImageTransaction);

        if (result == -1)
        {
            RaLog.d(TAG, "Could not create add delivery image transaction ");
        }
    }

    /**
     * Same fields as the add record but type 222; it only writes the record, and the caller
     * deletes the image row.
     */
    private void createDeliveryImageDeleteTransaction(DeliveryPointImageDTO deliveryPointImage)
    {
        TransactionDTO dpImageTransaction = new TransactionDTO();
        dpImageTransaction.setType(222);
        dpImageTransaction.setRouteDto(currentRoute);
        dpImageTransaction.setRouteID(currentRoute.getOriginalRouteID());
        dpImageTransaction.setStopDto(currentStop);
        dpImageTransaction.setStopID(currentStop.getOriginalID());
        dpImageTransaction.setCustomerID(currentStop.getCustomerID());
        dpImageTransaction.setStatus(1);
        dpImageTransaction.setImage1(deliveryPointImage.getImage());
        dpImageTransaction.setLong1(currentStop.getDeliveryPointID());
        dpImageTransaction.setString1(deliveryPointImage.getImageName());
        dpImageTransaction.setString2(deliveryPointImage.getDescription());
        dpImageTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        dpImageTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        dpImageTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

        int result = DatabaseHelper.getInstance().getTransactionDBManager().create(dpImageTransaction);

        if (result == -1)
        {
            RaLog.d(TAG, "Could not create delete delivery image transaction ");
        }
    }

    /**
     * Runs on the AsyncTask worker thread. Below API 24 the result arrives through onSuccess or
     * onFailure; from API 24 on, the call blocks until compression ends.
     */
    private void compressImage(File images)
    {
        this.compressedImage = null;
        // Below API 24 the result is delivered through the CompressCallback methods
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
        {
            compressedImageName = images.getName();
            try
            {
                ImageCompressor.compressImageAsyncAPILess24(RouteAssistantApp.getContext(), images, true, this);
            }
            catch (Exception exc)
            {
                RaLog.d(TAG, "Could not compress image " + compressedImageName);
            }
        }
        else
        {
            try
            {
                // get() waits for the compressor's result, so compressedImage is set before
                // onPostExecute runs; this wait is on the worker thread, not the UI thread.
                this.compressedImage = ImageCompressor.compressImageAsync(RouteAssistantApp.getContext(), images, true).get();
            }
            catch (Exception exc)
            {
                RaLog.d(TAG, "Could not compress image " + images.getName());
            }
        }
    }

    // region Callback implementation for ImageCompressor

    @Override
    public void onSuccess(File imageCompressed)
    {
        // Gets called only below API 24
        this.compressedImage = imageCompressed;
    }

    /**
     * Only logs; compressedImage stays null, as compressImage cleared it.
     */
    @Override
    public void onFailure(Throwable exc)
    {
        RaLog.d(TAG, "Could not compress image " + compressedImageName);
    }

    // endregion

    protected class CompressImageResult extends AsyncTask<File, Void, Void>
    {
        /**
         * Nothing to prepare; the progress bar is shown from doInBackground instead.
         */
        @Override
        protected void onPreExecute()
        {
        }


        /**
         * Runs off the UI thread, which is why the progress bar call is posted with runOnUiThread.
         */
        @Override
        protected Void doInBackground(File... params)
        {
            try
            {
                // show some screen during compression
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (imagePickerDialog != null)
                        {
                            imagePickerDialog.showProgressBar();
                        }
                    }
                });

                // Only the first argument is compressed; execute is always called with a single
                // file.
                compressImage(params[0]);
            }
            catch (Exception e)
            {
                // Error handling
                RaLog.d(TAG, "Could not compress image " + params[0].getName());
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground returns, whether or not compression
         * succeeded, so the description dialog always opens.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (imagePickerDialog != null)
            {
                imagePickerDialog.dismiss();
            }
            showDescriptionDialog();    // when compression is finished, show the Image description dialog
        }
    }
}

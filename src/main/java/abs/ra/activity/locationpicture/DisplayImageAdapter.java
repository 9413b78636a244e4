/*
 * Supplies the pager pages for the delivery point pictures: each page inflates a layout, decodes
 * the picture's stored bytes into a bitmap and wires rotate, delete and description buttons to the
 * owning DisplayImageActivity. The view fields are shared and overwritten by every instantiateItem
 * call, so they refer to the most recently built page, not necessarily the one on screen. Rotation
 * is kept as an angle on each DTO and applied by drawing a rotated copy of the bitmap.
 */
package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.customviews.TouchImageView;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.fragment.ImageDescriptionDialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;
import java.util.Objects;

public class DisplayImageAdapter extends PagerAdapter {

    View viewLayout;
    private FragmentActivity activity;
    private List<DeliveryPointImageDTO> deliveryPointImageList;
    private LinearLayout layoutRotateLeft;
    private LinearLayout layoutRotateRight;
    private LinearLayout layoutDelete;
    private LinearLayout layoutDescription;
    private DeliveryPointImageDTO currentDpImage;
    private TextView txtDescription;
    private TextView txtImageDescription;
    private AppCompatImageButton btnDescription;

    /**
     * Keeps the list it is given without copying it; removing from it through
     * getDeliveryPointImageList changes what getCount reports.
     */
    public DisplayImageAdapter(FragmentActivity activity, List<DeliveryPointImageDTO> dpImageList) {
        this.activity = activity;
        this.deliveryPointImageList = dpImageList;
    }

    @Override
    public int getCount() {
        return deliveryPointImageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so identity is enough.
        return view == object;
    }


    /**
     * Returns null instead of throwing when position is at or past the end, for example position 3
     * in a list of 3.
     */
    public DeliveryPointImageDTO getItem(int position) {
        return deliveryPointImageList.size() > position ? deliveryPointImageList.get(position) : null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs the root of adapter_display_image to be a RelativeLayout.
        RelativeLayout layout = (RelativeLayout) object;
        container.removeView(layout);


    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // requireNonNull throws NullPointerException at once if the inflater service is
        // unavailable.
        LayoutInflater mLayoutInflater = (LayoutInflater) Objects.requireNonNull(activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        viewLayout = mLayoutInflater.inflate(R.layout.adapter_display_image, container, false);
        // This position tag is how DisplayImageActivity finds the page later with findViewWithTag.
        viewLayout.setTag(position);

        // initViews must run first: it fills the shared view fields and currentDpImage that
        // initData and initListeners read.
        initViews(viewLayout, position);

        initData();

        initListeners();

        container.addView(viewLayout);


        return viewLayout;
    }

    private void initListeners() {

        // The callbacks act on whichever page the pager shows as current, through the activity's
        // own lookup.
        layoutDescription.setOnClickListener(v -> actionEditDescription());

        layoutRotateLeft.setOnClickListener(v -> ((DisplayImageActivity) activity).rotateLeft());


        layoutRotateRight.setOnClickListener(v -> ((DisplayImageActivity) activity).rotateRight());

        layoutDelete.setOnClickListener(v -> ((DisplayImageActivity) activity).showDeleteQuestion());
    }

    private void actionEditDescription() {

        // Same rule as the button visibility in initData: only pictures whose delivery point image
        // id is -1 open the description dialog.
        if (((DisplayImageActivity) activity).getCurrentDeliveryPointImage().getDeliveryPointImageId() == -1) {

            FragmentManager fm = activity.getSupportFragmentManager();
            ImageDescriptionDialog editNameDialogFragment = new ImageDescriptionDialog();
            Bundle bundle1 = new Bundle();
            bundle1.putBoolean("EDIT_MODE", true);
            editNameDialogFragment.setArguments(bundle1);
            editNameDialogFragment.show(fm, "Image Description");
        }


    }


    private void initViews(View viewLayout, int position) {
        txtDescription = viewLayout.findViewById(R.id.txtDescription);
        txtImageDescription = viewLayout.findViewById(R.id.txtImageDescription);
        btnDescription = viewLayout.findViewById(R.id.btnDescription);
        layoutRotateLeft = viewLayout.findViewById(R.id.layoutRotateLeft);
        layoutRotateRight = viewLayout.findViewById(R.id.layoutRotateRight);
        layoutDelete = viewLayout.findViewById(R.id.layoutDelete);
        layoutDescription = viewLayout.findViewById(R.id.layoutDescription);

        TouchImageView ivDisplayedImage = viewLayout.findViewById(R.id.ivDisplayedImage);
        ivDisplayedImage.setMaxZoom(10);

        // Unlike getItem, get throws for an out-of-range position.
        currentDpImage = deliveryPointImageList.get(position);

        setImage(currentDpImage, ivDisplayedImage, false);

    }

    private void initData() {
        //If the description is set, show the description text and the value
        if (currentDpImage.getDescription() != null && !currentDpImage.getDescription().isEmpty()) {
            // Both the caption and the value are hidden when the description is null or empty.
            txtDescription.setVisibility(View.VISIBLE);
            txtImageDescription.setVisibility(View.VISIBLE);
            txtImageDescription.setText(currentDpImage.getDescription());
        } else {
            txtDescription.setVisibility(View.GONE);
            txtImageDescription.setVisibility(View.GONE);
        }

        //The edit/add description button is only visible while the image has no delivery point image id
        btnDescription.setVisibility(currentDpImage.getDeliveryPointImageId() != -1 ? View.GONE : View.VISIBLE);

    }

    /**
     * Set the image as a {@link Bitmap}
     */
    public void setImage(DeliveryPointImageDTO currentDpImage, TouchImageView ivDisplayedImage, boolean fromRotation) {

        byte[] bytes = currentDpImage.getImage();

        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        //Rotate wide, unrotated images by default
        if (currentDpImage.getRotationAngle() == 0 && !fromRotation && bmp.getWidth() != bmp.getHeight() && (bmp.getWidth() * 0.8) > bmp.getHeight()) {

            // Reached only on a first display of an unrotated picture whose width is over 0.8
            // times its height: 1000x700 gives 800 > 700 and turns 90, while 1000x900 does not.
            // The angle is stored on the DTO, so later rotations start from 90.
            currentDpImage.setRotationAngle(90);

            ivDisplayedImage.setImageBitmap(getRotatedBitmap(bmp, currentDpImage.getRotationAngle()));
        } else if (currentDpImage.getRotationAngle() % 360 == 0) {
            // Angles such as 0, 360 or -360 show the decoded bitmap as is.
            ivDisplayedImage.setImageBitmap(bmp);
        } else {
            // Any other angle, for example 180 or -90, shows a rotated copy.
            ivDisplayedImage.setImageBitmap(getRotatedBitmap(bmp, currentDpImage.getRotationAngle()));
        }


    }

    /**
     * Rotate the {@link Bitmap} for a specific angle
     */
    public Bitmap getRotatedBitmap(Bitmap source, float angle) {

        // createBitmap sizes the new bitmap to the rotated bounds, so a 1000x700 source becomes
        // 700x1000 at 90 degrees, and the filter flag smooths the result.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // Rotating Bitmap
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the stored list itself, so DisplayImageActivity can remove from it before
     * notifyDataSetChanged.
     */
    public List<DeliveryPointImageDTO> getDeliveryPointImageList() {
        return this.deliveryPointImageList;
    }

}

/*
 * Binds a list of delivery-point images to grid cells, each showing a bitmap decoded from the
 * stored bytes and a shortened description. Tapping a cell opens DisplayImageActivity: the whole
 * list goes through RouteAssistantApp, and only the position goes in the intent. A long press
 * passes the image id to the LocationPictureAction given by the caller. The list is held by
 * reference, so changes the caller makes show up after notifyDataSetChanged.
 */
package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class LocationPicturesAdapter extends RecyclerView.Adapter<LocationPicturesAdapter.LocationPicturesViewHolder> {

    /**
     * Not copied; this is the caller's list.
     */
    private List<DeliveryPointImageDTO> imageList;
    private LocationPictureAction locationPictureAction;
    private Activity activity;

    public static class LocationPicturesViewHolder extends RecyclerView.ViewHolder {
        private TextView txtLocationPicture;
        private ImageView ivLocationPicture;

        public LocationPicturesViewHolder(View view) {
            super(view);
            ivLocationPicture = view.findViewById(R.id.ivLocationPicture);
            txtLocationPicture = view.findViewById(R.id.txtLocationPicture);
        }
    }

    public LocationPicturesAdapter(Activity activity, List<DeliveryPointImageDTO> imageList, LocationPictureAction locationPictureAction) {
        this.activity = activity;
        this.imageList = imageList;
        this.locationPictureAction = locationPictureAction;
    }

    @Override
    public LocationPicturesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_location_pictures, parent, false);
        return new LocationPicturesViewHolder(view);
    }


    @Override
    public void onBindViewHolder(LocationPicturesViewHolder holder, int position) {
        DeliveryPointImageDTO deliveryPointImage = imageList.get(position);
        holder.itemView.setLongClickable(true);
        holder.txtLocationPicture.setText(getImageDescriptionShort(deliveryPointImage.getDescription()));
        holder.ivLocationPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Decodes the full byte array on every bind; getImage must not be null here.
        Bitmap bitmap = BitmapFactory.decodeByteArray(deliveryPointImage.getImage(), 0, deliveryPointImage.getImage().length);
        holder.ivLocationPicture.setImageBitmap(bitmap);
        holder.ivLocationPicture.setOnClickListener(view -> {
            Intent pictureItemClicked = new Intent(activity, DisplayImageActivity.class);
            // Only the position fits in the intent, so the list itself is stored app-wide for the
            // viewer to read.
            RouteAssistantApp.setDeliveryPointImageList(imageList);
            // The position is captured when the cell is bound, not when it is tapped.
            pictureItemClicked.putExtra("imagePosition", position);
            activity.startActivity(pictureItemClicked);
        });

        holder.ivLocationPicture.setOnLongClickListener(view -> {
            locationPictureAction.onLongClick(deliveryPointImage.getId());
            // Returning true consumes the long press, so the tap handler does not also fire.
            return true;
        });
    }


    @Override
    public int getItemCount() {
        return imageList.size();
    }

    /**
     * Descriptions over 20 characters are cut to 20 and end with "...", so a 25-character
     * description becomes 23 characters; null or shorter values come back unchanged.
     */
    private String getImageDescriptionShort(String imageDescription) {
        if (imageDescription != null && imageDescription.length() > 20) {
            imageDescription = imageDescription.substring(0, 20) + "...";
        }
        return imageDescription;
    }
}

/*
 * Offers a choice between camera and gallery for adding a picture, requesting the matching
 * permission through PermissionsUtil first. Once a permission is granted, the host
 * LocationPicturesActivity opens its image intent with 1 for camera or 2 for gallery. Permission
 * results pass through onRequestPermissionsResult, which checks them against both permissions and
 * leads to onPermissionGranted. showProgressBar swaps the buttons for a loading layout, and Cancel
 * just dismisses.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.util.PermissionsUtil;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class ImagePickerDialog extends DialogFragment implements PermissionsUtil.PermissionListener {

	/**
	 * Exactly one of these is visible after showProgressBar: the loading layout replaces the
	 * option buttons.
	 */
	private LinearLayout layoutLoading, layoutChooseOption;
	private Button btnCamera, btnGallery, btnCancel;
	
	@NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		LayoutInflater inflater = requireActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_image_picker, null);
				
		initComponents(dialogView);
		initListeners();
					
		AlertDialog.Builder builder = new MaterialAlertDialogBuilder(requireContext());
		builder.setView(dialogView);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		
		return alertDialog;
    }
	
	private void initComponents(View v) {
		this.layoutLoading = v.findViewById(R.id.layoutLoading);
        this.layoutChooseOption = v.findViewById(R.id.layoutChooseOption);
        this.btnCamera = v.findViewById(R.id.btnCamera);
        this.btnGallery = v.findViewById(R.id.btnGallery);
        this.btnCancel = v.findViewById(R.id.btnCancel);	 
    }   
	     
    private void initListeners() {
    	this.btnCamera.setOnClickListener(view -> openCamera());
        this.btnGallery.setOnClickListener(view -> openGallery());
        this.btnCancel.setOnClickListener(view -> dismiss());
    }

    /**
     * Hides the choices and shows the loading layout; nothing in this class switches back.
     */
    public void showProgressBar() {
    	this.layoutLoading.setVisibility(View.VISIBLE);
    	this.layoutChooseOption.setVisibility(View.GONE);
    }
        
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//Camera
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this,  PermissionsUtil.REQUEST_CAMERA);

        //Gallery
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.getStoragePermission());
	}
	
	@Override
    public void onPermissionGranted(PermissionsUtil permission) {
		// Compares by identity with the PermissionsUtil values; the host cast assumes
		// LocationPicturesActivity and throws under any other activity.
		if (permission == PermissionsUtil.REQUEST_CAMERA) {
			((LocationPicturesActivity) getActivity()).openImageIntent(1);
		} else if (permission == PermissionsUtil.getStoragePermission()) {
			((LocationPicturesActivity) getActivity()).openImageIntent(2);
		}
    }
	
	private void openCamera() {
		PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
	}
	
	private void openGallery() {
		PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.getStoragePermission());
	}
}

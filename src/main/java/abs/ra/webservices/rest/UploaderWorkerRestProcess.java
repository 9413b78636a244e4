/*
 * Uploads transactions in two phases driven by UploadWorkerRestTask. onCreateRequest builds an
 * UploadRequestDTO on a background thread from device preferences and transactions read fresh from
 * the database. onFinishRequest then sends it through Retrofit and passes the string response to
 * UploadWorkerProcess.onSuccessfullyUpload. The uploadRequestDTO field carries state between the
 * phases, so the send must not run before the build. The transactionsListToUpload given to the
 * constructor is not uploaded; it is only forwarded to the success handler.
 */
package abs.ra.webservices.rest;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.rest.UploadRequestDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.Utils;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservices.UploadWorkerProcess;

import android.content.Context;
import android.os.Build;

import java.util.List;

import retrofit2.Call;

public class UploaderWorkerRestProcess implements UploadWorkerRestTask.UploadRequest {

	private final Context context;
	private final RouteDTO currentRoute;
	private final List<TransactionDTO> transactionsListToUpload;
	/**
	 * Stays null until onCreateRequest has run.
	 */
	private UploadRequestDTO uploadRequestDTO;
	private final boolean showProgressDialog;
	private String progressMessage;
	private boolean syncContacts;
	private boolean isAutoUpload;
	private GladViewModel gladViewModel;

	// constructor
	public UploaderWorkerRestProcess(Context context, RouteDTO currentRoute,
			List<TransactionDTO> transactionsListToUpload, boolean showProgressDialog, String progressMessage,
			boolean syncContacts, boolean isAutoUpload, GladViewModel gladViewModel) {
		this.context = context;
		this.currentRoute = currentRoute;
		this.transactionsListToUpload = transactionsListToUpload;
		this.showProgressDialog = showProgressDialog;
		this.progressMessage = progressMessage;
		this.syncContacts = syncContacts;
		this.isAutoUpload = isAutoUpload;
		this.gladViewModel = gladViewModel;
	}

	/**
	 * Calls asynctask which will launch rest call
	 */
	public void callUploadTransactionsRestWebService() {
		// The task calls back into this instance, first onCreateRequest and then onFinishRequest.
		new UploadWorkerRestTask(context, showProgressDialog, this).execute();
	}

	/*
	 * Prepares the transactions for the upload (non-Javadoc)
	 *
	 * @see abs.ra.webservices.rest.UploadWorkerRestTask.UploadRequest#
	 * onCreateRequest()
	 */
	@Override
	public void onCreateRequest() {

		// build the request DTO to call upload data
		createUploadRequestDTO();
	}

	/*
	 * Rest upload transactions -> Called on finish upload request to upload
	 * data prepared to upload (non-Javadoc)
	 * 
	 * @see
	 * abs.ra.webservices.rest.UploadWorkerRestTask.UploadRequest#onFinishRequest
	 * ()
	 */
	@Override
	public void onFinishRequest() {
		// do upload call
		callUploadTransactionsWebService();
	}

	/*
	 * Upload routes
	 */
	private void callUploadTransactionsWebService() {

		// Sends the DTO built in onCreateRequest.
		Call<String> call = RetrofitClient.getApiRestService().uploadRouteData(RouteAssistantApp.getWSPath(),
				uploadRequestDTO);

		call.enqueue(new AbsRetrofitCallback<String>(context, progressMessage, showProgressDialog) {
			@Override
			public void onSuccessResponse(String response) {

				// Process server response
				UploadWorkerProcess.onSuccessfullyUpload(response, showProgressDialog, context, transactionsListToUpload,
						currentRoute, null, syncContacts, isAutoUpload, gladViewModel);
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				super.onFailure(call, t);

				// Both failure paths clear the autosync-in-progress flag so a later upload is not
				// blocked by it.
				RouteAssistantApp.setUploadWithAutosyncInProgress(false);
				if (gladViewModel != null) {
					gladViewModel.setReturnToPreviousScreen(true);
				}
			}

			@Override
			public void onHttpFailureResponse() {
				// Unlike onFailure, this path does not call the base handler before clearing the
				// flag and signalling the view model.
				RouteAssistantApp.setUploadWithAutosyncInProgress(false);
				if (gladViewModel != null) {
					gladViewModel.setReturnToPreviousScreen(true);
				}
			}
		});
	}

	/**
	 * This method creates the UploadRequestDTO ready to call upload transaction
	 * data
	 */
	private void createUploadRequestDTO() {

		uploadRequestDTO = new UploadRequestDTO();
		uploadRequestDTO.setAppCode("RA");
		uploadRequestDTO.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
		uploadRequestDTO.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
		uploadRequestDTO.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
		uploadRequestDTO.setUuid(RouteAssistantApp.getDevicePreferences().getUuid());
		uploadRequestDTO.setOsVersion(Build.VERSION.RELEASE);

		// -1 if no route is given: the transactions of all routes ready to
		// export are uploaded
		long routeID = -1;

		if (currentRoute != null) {
			routeID = currentRoute.getId();
		}

		List<TransactionDTO> mTransactionsListToUpload;
		if (routeID != -1) {
			mTransactionsListToUpload = DatabaseHelper.getInstance().getTransactionDBManager()
					.getAllTransactionsForRoute(routeID, -1, 1);
		} else {
			mTransactionsListToUpload = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransForRoutesReadyToExport();
		}

		// An empty or null list skips the temp-field copy but is still set on the request.
		if (!Utils.isEmptyList(mTransactionsListToUpload)) {
			applyTemporalTransactionsId(mTransactionsListToUpload);
		}

		// add trnList to the uploadRequestDTO
		uploadRequestDTO.setTransList(mTransactionsListToUpload);
	}

	/**
	 * Copies the ids of the related objects and the base64 images into the
	 * temporary fields of each transaction
	 */
	private void applyTemporalTransactionsId(List<TransactionDTO> mTransactionsListToUpload) {

		// Loop in order to upload all the trnList

		for (TransactionDTO trn : mTransactionsListToUpload) {
			// Each relation that is null leaves its temp field untouched; every present one copies
			// its ID into the matching temp field.
			if (trn.getMobileDeviceData() != null) {
				trn.setMobileUserDtoIDTemp(trn.getMobileDeviceData().getId());
			}

			if (trn.getRouteDto() != null) {
				trn.setRouteDtoIDTemp(trn.getRouteDto().getId());
			}

			if (trn.getStopDto() != null) {
				trn.setStopDtoIDTemp(trn.getStopDto().getId());
			}

			if (trn.getInvoiceDTO() != null) {
				trn.setInvoiceDtoIDTemp(trn.getInvoiceDTO().getId());
			}

			if (trn.getInvoiceLineDTO() != null) {
				trn.setInvoiceLineDtoIDTemp(trn.getInvoiceLineDTO().getId());
			}

			if (trn.getReasonCodeDTO() != null) {
				// The reason code uses getReasonCodeID, not getId.
				trn.setReasonCodeIDTemp(trn.getReasonCodeDTO().getReasonCodeID());
			}

			// Images are Base64-encoded into the temp fields only when their byte array is
			// non-null and non-empty.
			if (trn.getImageSignature() != null && trn.getImageSignature().length > 0) {
				byte[] image = trn.getImageSignature();
				String imageAsBase64 = Utils.encodeBase64(image);
				trn.setImageSignatureTemp(imageAsBase64);
			}

			if (trn.getImage1() != null && trn.getImage1().length > 0) {
				byte[] image = trn.getImage1();
				String imageAsBase64 = Utils.encodeBase64(image);
				trn.setImage1Temp(imageAsBase64);
			}
		}
	}

}

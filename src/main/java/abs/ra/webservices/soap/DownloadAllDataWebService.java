/*
 * Downloads all data for one device user through the SOAP operation "downloadAllData" and applies
 * it to the local database. createRequest builds the request from five string arguments, and the
 * base task passes it to performTaskInBackground. That method sends it in a SOAP 1.2 envelope,
 * retries once on a dropped connection, and turns a SOAP fault into an exception. A normal body
 * goes to parseSOAPResponse, which parses it into a MobileDeviceDataDTO and links the wearer
 * inventory tables, all inside one database transaction. The parsed DTO is stored in a shared
 * field and returned.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import com.j256.ormlite.misc.TransactionManager;

import java.io.EOFException;
import java.net.SocketException;
import java.util.concurrent.Callable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DownloadAllDataWebService extends AbstractProgressableAsyncTask<SoapObject, MobileDeviceDataDTO>{

	private static final String TAG = "DownloadAllDataWebService";
	/**
	 * May be null; every resource lookup through it is guarded, so without a context the status
	 * messages are skipped.
	 */
	private final Context sourceActivity;

	/**
	 * Set inside the transaction callable, because an anonymous class cannot assign a local
	 * variable, and read again once the transaction has returned.
	 */
	private MobileDeviceDataDTO mobileDeviceDataDTO;

	public DownloadAllDataWebService(Context sourceActivity) {
		super("downloadAllData", sourceActivity);
		
		this.sourceActivity = sourceActivity;
		// The same context is also kept in the inherited requesterContext field.
		this.requesterContext = sourceActivity;
	}
	
	/**Create Request for web service
	 * 
	 * @return SoapObject
	 */
	public SoapObject createRequest(String AV, String MU, String PW, String PC, String MC){

		// Create basic request
        SoapObject request = new SoapObject("http://absws4mobile.webservices.absgroup/", wsMethodName);
        
        // Add parameters
        request.addProperty("arg1", AV);
        // Properties are named arg1 to arg5 in the order of this method's parameters, so the
        // position of each value in the call decides which argument the server receives.
        request.addProperty("arg2", MU);
        request.addProperty("arg3", PW);
        request.addProperty("arg4", PC);
        request.addProperty("arg5", MC);
        
        return request;
	}
	
	@Override
	protected MobileDeviceDataDTO performTaskInBackground(SoapObject request)
			throws Exception {
		
		SoapObject bodyIn = null;
		MobileDeviceDataDTO response = null;
		
		// build envelop
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(request);
        // With implicitTypes set, ksoap2 writes the values without xsi:type attributes.
        envelope.implicitTypes = true;
      
		// The timeout is 600000 ms, which is ten minutes.
		HttpTransportSE transport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 600000);
		// Debug mode makes the transport keep the raw dumps; only responseDump is logged below.
		transport.debug = true;
		RaLog.d(TAG, "Start TIME of web ic_service CALL: " + ABSDateUtils.getLocalDateTimeUTC());
		
		try {
			if (sourceActivity != null) {
				setMessage(sourceActivity.getResources().getString(R.string.msgDownloadingData));
			}
			// Only EOFException or SocketException triggers the single retry in the catch block. A
			// second failure, or any other exception, propagates to the base task.
			transport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, envelope);
		} catch (EOFException | SocketException e) {
		    // try again one more time
		    transport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, envelope);
        }
		
		
		RaLog.d(TAG, "END TIME of web ic_service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeUTC());
		
		// log response dump (the request dump holds the password)
		RaLog.d(TAG, "HTTP RESPONSE:\n" + transport.responseDump);
		
		// process response
		if (envelope.bodyIn instanceof SoapObject) {
			
			// If bodyIn is neither a SoapObject nor a SoapFault, neither branch runs and null is
			// returned.
			bodyIn = (SoapObject) envelope.bodyIn;
			
			RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeUTC());

			if (sourceActivity != null) {
				setMessage(sourceActivity.getResources().getString(R.string.msgSavingData));
			}

			// save data in the tables
			response = parseSOAPResponse(bodyIn);

			RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeUTC());
			
		} 
		else if (envelope.bodyIn instanceof SoapFault) {
			SoapFault fault = (SoapFault) envelope.bodyIn;
			// A SOAP fault becomes a plain Exception carrying the fault message, so the base task
			// reports it as a failure.
			throw new Exception(fault.getMessage());
		}
		
		return response;
	}
	
	/**Parse web service response and save this response in database 
	 * 
	 * @param response
	 * @return MobileDeviceDataDTO
	 * @throws Exception 
	 */
	private MobileDeviceDataDTO parseSOAPResponse(final SoapObject response) throws Exception
    {

        // An exception thrown in the callable, from parsing or from post-processing, makes
        // callInTransaction roll back and rethrow it to performTaskInBackground.
        TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // parse the response
                mobileDeviceDataDTO = MobileDeviceDataDTO.getDTOFromSoap(response,
                        "downloadAllDataResponse",
                        sourceActivity);

                // The constant is on the left of equals, so a null error code counts as not OK
                // instead of throwing. The table links are built only for an OK response.
                if (ErrorCodesEnum.CODE_OK.getErrorCode().equals(mobileDeviceDataDTO.getErrorCode())) {
                    // post-processing: establish links between tables
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().postProcessUpdateLinkWearerInvAndInvLines();
                }

                return null;
            }
        });

		// Returns the value the callable stored in the field.
		return mobileDeviceDataDTO;
    }

    @Override
    public void onStartProgress() {
        // The dialog field can be null, for example when no progress bar was created, so both
        // hooks check it first.
        if (materialProgressDialog != null) {
            materialProgressDialog.show();
        }
    }

    @Override
    public void onStopProgress() {
        if (materialProgressDialog != null) {
            try {
                // An exception from dismiss is logged and not rethrown, so stopping the progress
                // never makes the task fail.
                materialProgressDialog.dismiss();
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
    }
}

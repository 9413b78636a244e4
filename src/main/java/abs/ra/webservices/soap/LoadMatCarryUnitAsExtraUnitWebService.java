/*
 * Calls the SOAP operation "loadMatCarryUnitAsExtraUnit" on a background task. All arguments go
 * into one nested SoapObject: the version, idc and rcid come from the caller, and the user name,
 * password, plant code and device code are read from RouteAssistantApp. performTaskInBackground
 * sends it as SOAP 1.2 and retries once on a dropped connection. A fault becomes an exception, and
 * a normal body is read by parseSOAPResponse without any database transaction. The progress hooks
 * show and dismiss the dialog only when one exists.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.LoadMatCarryUnitAsExtraUnitResponse;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class LoadMatCarryUnitAsExtraUnitWebService extends AbstractProgressableAsyncTask<SoapObject, LoadMatCarryUnitAsExtraUnitResponse> {

	private static final String TAG = LoadMatCarryUnitAsExtraUnitWebService.class.getName();

	LoadMatCarryUnitAsExtraUnitWebService(Context source, boolean showProgressBar) {
		// showProgressBar is passed to the base task, which decides whether a progress dialog is
		// used.
		super("loadMatCarryUnitAsExtraUnit", source, showProgressBar);
	}
	
	/**Create Request for web service
	 * 
	 * @param av
	 * @param idc
	 * @param rcid
	 * @return SoapObject
	 */
	public SoapObject createRequest(String av, String idc, long rcid){

		// Create basic request
		SoapObject request = new SoapObject("http://absws4mobile.webservices.absgroup/", wsMethodName);

		// Create soap object with parameters
		SoapObject paramsObject = new SoapObject();
		// The values are attributes of a child object, not separate arguments, so the names AV to
		// RCID are what the server matches on.
		paramsObject.addAttribute("AV", av);
		paramsObject.addAttribute("MU", RouteAssistantApp.getCurrentUserName());
		paramsObject.addAttribute("PW", RouteAssistantApp.getCurrentPassword());
		paramsObject.addAttribute("PC", RouteAssistantApp.getDevicePreferences().getPlantCode());
		paramsObject.addAttribute("MC", RouteAssistantApp.getDevicePreferences().getPdaCode());
		paramsObject.addAttribute("IDC", idc);
		// rcid is added as a long attribute, without converting it to a string here.
		paramsObject.addAttribute("RCID", rcid);

		// The whole parameter object is sent as the single argument arg1.
		request.addProperty("arg1", paramsObject);

		return request;
	}
	
	@Override
	protected LoadMatCarryUnitAsExtraUnitResponse performTaskInBackground(SoapObject request)
			throws Exception {

		SoapObject bodyIn = null;

        // build envelop
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(request);
        envelope.implicitTypes = true;

        // build transport
		HttpTransportSE transport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 600000);
		transport.debug = true;

		LoadMatCarryUnitAsExtraUnitResponse response = null;

        RaLog.d(TAG, "Start TIME of web service CALL: " + ABSDateUtils.getLocalDateTimeLong());

		// execute web service call
        try {
            // One retry happens only on EOFException or SocketException; a second failure
            // propagates.
            transport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, envelope);
        } catch (EOFException | SocketException e) {
            // try one more time
            transport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, envelope);
        }

		RaLog.d(TAG, "END TIME of web service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());

		// log response dump (the request dump holds the password)
		RaLog.d(TAG, "HTTP RESPONSE:\n" + transport.responseDump);

		// Now process http response
		if (envelope.bodyIn instanceof SoapObject) {
			
			// When bodyIn is neither a SoapObject nor a SoapFault, the method returns null.
			bodyIn = (SoapObject) envelope.bodyIn;
			
			RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
			
			response = parseSOAPResponse(bodyIn);
			
			RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
			
		} else if (envelope.bodyIn instanceof SoapFault) {
			SoapFault fault = (SoapFault) envelope.bodyIn;
			// The fault message becomes a plain Exception, which the base task treats as a
			// failure.
			throw new Exception(fault.getMessage());
		}
		
		return response;
	}
	
	/**Parse web service response
	 * 
	 * @param response
	 * @return LoadMatCarryUnitAsExtraUnitResponse
	 */
	private LoadMatCarryUnitAsExtraUnitResponse parseSOAPResponse(final SoapObject response)
    {

        // parse the response
        if (response.hasProperty("loadMatCarryUnitAsExtraUnit")) {
			// The response is parsed only when the body contains a "loadMatCarryUnitAsExtraUnit"
			// property. Otherwise null is returned, and the success listener receives null.
			return LoadMatCarryUnitAsExtraUnitResponse.getDTOFromSoap(response,
					"loadMatCarryUnitAsExtraUnit");
		}

		return null;
    }

	@Override
	public void onStartProgress() {
		if (materialProgressDialog != null) {
			materialProgressDialog.show();
		}
	}
	
	@Override
	public void onStopProgress() {
		if (materialProgressDialog != null) {
			try {
				// An exception from dismiss is logged and not rethrown.
				materialProgressDialog.dismiss();
			} catch (Exception e) {
				RaLog.e(TAG, e);
			}
		}
	}
}

/*
 * Reports to the server, through the SOAP operation "markRoutesAsExportedToPDA", which downloaded
 * routes have been exported. createRequest puts the five string arguments in arg1 to arg5 and adds
 * one arg6 child for each non-null route. performTaskInBackground sends it as SOAP 1.2 with one
 * retry on a dropped connection and turns a fault into an exception. It returns the response
 * property as text: an empty string when that property is missing, and null when the body is
 * neither an object nor a fault.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDownloadedDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;
import java.util.List;
import java.util.ListIterator;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MarkRoutesAsExportedWebService extends AbstractProgressableAsyncTask<SoapObject, String>{

	private static final String TAG = "MarkRoutesAsExportedWebService";
	
	public MarkRoutesAsExportedWebService(Context sourceActivity) {
		// The operation name given here becomes wsMethodName, which is used for the request
		// element and for the SOAP action.
		super("markRoutesAsExportedToPDA", sourceActivity);
	}
	
	/**Create Request for web service
	 * 
	 * @return SoapObject
	 */
	public SoapObject createRequest(String AV, String MU, String PW, String PC, String MC, List<RouteDownloadedDTO> routeDownloadedIDs){

		// Create basic request
        SoapObject request = new SoapObject("http://absws4mobile.webservices.absgroup/", wsMethodName);
        
        // Add parameters
        request.addProperty("arg1", AV);
        request.addProperty("arg2", MU);
        request.addProperty("arg3", PW);
        request.addProperty("arg4", PC);
        // The first five arguments are positional, in the order of the method's parameters.
        request.addProperty("arg5", MC);
        
        SoapObject soapObj;
        
        // A null list throws NullPointerException here. An empty list sends no arg6 at all.
        for(ListIterator<RouteDownloadedDTO> iterator=routeDownloadedIDs.listIterator();iterator.hasNext();){
        	RouteDownloadedDTO obj = iterator.next();
        	// Null entries are skipped. For example, the list [route 5, null, route with null ID]
        	// gives two arg6 children: one with rID=5 and one empty.
        	if(obj!=null) {
        		soapObj = new SoapObject();
        		
        		if (obj.getRouteID() != null) {
        			soapObj.addAttribute("rID",obj.getRouteID());
        		}
        		
        		// Each route adds another property with the same name arg6, so the server receives
        		// a repeated argument in list order.
        		request.addProperty("arg6",soapObj);
        	}
        }	
        
        return request;
	}
	
	@Override
	protected String performTaskInBackground(SoapObject request)
			throws Exception {

		SoapObject bodyIn = null;

		String response = null;
		
		// build envelop
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.setOutputSoapObject(request);
        // With implicitTypes set, ksoap2 writes the values without xsi:type attributes.
        envelope.implicitTypes = true;

        // build transport
		HttpTransportSE transport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 600000);
		transport.debug = true;
		RaLog.d(TAG, "Start TIME of web ic_service CALL: " + ABSDateUtils.getLocalDateTimeLong());
		
		// execute web service call
		try {
			// Only EOFException or SocketException triggers the single retry.
			transport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, envelope);
		} catch (EOFException | SocketException e) {
		    // try again one more time
            transport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, envelope);
		}
		
		
		RaLog.d(TAG, "END TIME of web ic_service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());
		
		// log response dump (the request dump holds the password)
		RaLog.d(TAG, "HTTP RESPONSE:\n" + transport.responseDump);

		// process response
		if (envelope.bodyIn instanceof SoapObject) {
			
			// If bodyIn is neither a SoapObject nor a SoapFault, the null set above is returned.
			bodyIn = (SoapObject) envelope.bodyIn;
			
			RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
			
			response = parseSOAPResponse(bodyIn);
			
			RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
			
		} else if (envelope.bodyIn instanceof SoapFault) {
			SoapFault fault = (SoapFault) envelope.bodyIn;
			// The fault message becomes a plain Exception, so the base task reports a failure.
			throw new Exception(fault.getMessage());
		}
		
		return response;
	}
	
	/**Parse web service response
	 * 
	 * @param response
	 * @return String
	 */
	private String parseSOAPResponse(final SoapObject response)
    {
        // parse the response
		if (response.hasProperty("markRoutesAsExportedToPDAResponse")) {
			// The property value is returned through toString, so the result is its text form.
			return response.getProperty("markRoutesAsExportedToPDAResponse").toString();
		}
		// A response without the property returns an empty string, not null.
		return "";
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

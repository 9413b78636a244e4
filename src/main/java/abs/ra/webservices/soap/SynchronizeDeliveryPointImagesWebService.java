/*
 * Background SOAP task that sends the server the delivery point image IDs held locally for a route
 * and parses the reply into a DeliveryPointImagesSynchronizeResponse. createRequest builds a
 * nested request: one attribute object carrying app version, user, plant and device codes, with a
 * route list and an image ID list added as child properties. performTaskInBackground posts it with
 * a ten-minute timeout and retries once on EOF or socket errors. It turns a SOAP fault into an
 * exception and parses a normal body. The progress hooks show and dismiss the dialog that the
 * parent class may create.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImagesSynchronizeResponse;
import abs.ra.dao.RouteDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.app.Activity;
import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SynchronizeDeliveryPointImagesWebService extends AbstractProgressableAsyncTask<SoapObject, DeliveryPointImagesSynchronizeResponse> {

    private static final String TAG = SynchronizeDeliveryPointImagesWebService.class.getName();

    /**
     * Package-private, so only code in this package, such as the soap process class, can create
     * the task; the flag is forwarded to the parent to decide progress display.
     */
    SynchronizeDeliveryPointImagesWebService(Context requesterContext, boolean shouldShowProgress) {
        super("synchronizeDeliveryPointImages", requesterContext, shouldShowProgress);
    }

    /**
     * Create request to web service
     */
    public SoapObject createRequest(String appVersion, long routeCode) {
        SoapObject request = new SoapObject("http://absws4mobile.webservices.absgroup/", wsMethodName);

        // The image IDs are read for the same route code; the route code is passed through
        // unchanged, including -1 when no route is selected.
        List<Long> currentDeliveryPointImageIDsForSync = DatabaseHelper.getInstance().getDeliveryPointImageDBManager().
                getCurrentDeliveryPointImageIDsForSync(routeCode);

        /** BUILD A LIST OF PARAMETERS THAT WILL BE SENT TO WEB SERVICE */
        // First parameter is SoapObject that has attributes for parameters
        SoapObject attributesArg = new SoapObject();
        // These values go on as attributes of the first argument object, not as separate SOAP
        // parameters, so the server reads them from one element.
        attributesArg.addAttribute("AV", appVersion);
        attributesArg.addAttribute("MU", RouteAssistantApp.getCurrentUserName());
        attributesArg.addAttribute("PW", RouteAssistantApp.getCurrentPassword());
        attributesArg.addAttribute("PC", RouteAssistantApp.getDevicePreferences().getPlantCode());
        attributesArg.addAttribute("MC", RouteAssistantApp.getDevicePreferences().getPdaCode());


        // Second parameter is SoapObject that contains routeList that are sent to web service
        SoapObject routeListArg = new SoapObject();
        // With -1, every route of the current mobile device is added as a repeated "RC" property;
        // for example, three routes give three RC children. Otherwise only the given code is sent.
        if (routeCode == -1) {
            for (RouteDTO routeDTO : DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID())) {
                routeListArg.addProperty("RC", routeDTO.getOriginalRouteID());
            }
        } else {
            routeListArg.addProperty("RC", routeCode);
        }

        // Third parameter has to be SoapObject that contains deliveryPointImageIDs list that are sent to web service
        SoapObject deliveryPointImageIDsList = new SoapObject();
        // An empty ID list still sends an empty DIL element.
        for (Long deliveryPointImageID : currentDeliveryPointImageIDsForSync) {
            deliveryPointImageIDsList.addProperty("DI", deliveryPointImageID);
        }

        // Add all previously created params to SoapObject that will be sent to web service
        attributesArg.addProperty("RCL", routeListArg);
        // Both lists are nested inside attributesArg, so "arg1" is the only top-level parameter of
        // the request.
        attributesArg.addProperty("DIL", deliveryPointImageIDsList);

        request.addProperty("arg1", attributesArg);

        return request;
    }

    /**
     * Call web service and provide response data and error code
     */
    @Override
    protected DeliveryPointImagesSynchronizeResponse performTaskInBackground(SoapObject response) throws Exception {
        // Stays null when the reply body is neither a SoapObject nor a SoapFault, and is returned
        // as null in that case.
        DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImagesResponse = null;

        SoapSerializationEnvelope inSoape = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        inSoape.setOutputSoapObject(response);
        inSoape.implicitTypes = true;
        // The timeout is 10 * 60 * 1000 = 600000 ms, i.e. ten minutes, to allow for large image
        // payloads.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 10 * 60 * 1000);
        // ksoap2 only fills responseDump when debug is on, which the response log below relies on.
        androidHttpTransport.debug = true;

        SoapObject body = null;

        try {
            RaLog.d(TAG, "Start TIME of web service CALL: " + ABSDateUtils.getLocalDateTimeLong());
            androidHttpTransport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, inSoape);

        } catch (EOFException | SocketException e) {
            // retry the call once
            androidHttpTransport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, inSoape);
        }

        RaLog.d(TAG, "END TIME of web service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());

        RaLog.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);

        // bodyIn is set by the transport call; a SoapObject is parsed, and a SoapFault is rethrown
        // as an Exception so the caller's onTaskFailed path handles it.
        if (inSoape.bodyIn instanceof SoapObject) {
            body = (SoapObject) inSoape.bodyIn;
            RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
            synchronizeDeliveryPointImagesResponse = parseSOAPResponse(body);
            RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
        } else if (inSoape.bodyIn instanceof SoapFault) {
            SoapFault soapFault = (SoapFault) inSoape.bodyIn;
            throw new Exception(soapFault.getMessage());
        }

        return synchronizeDeliveryPointImagesResponse;
    }

    /**
     * Parse SOAP response from WEB SERVICE
     */
    private DeliveryPointImagesSynchronizeResponse parseSOAPResponse(SoapObject response) {
        DeliveryPointImagesSynchronizeResponse responseObject = new DeliveryPointImagesSynchronizeResponse();

        // If the expected property is missing, the freshly constructed default response is
        // returned instead of null.
        if (response.hasProperty("synchronizeDeliveryPointImages")) {
            // transform soapObject to response DTO
            responseObject = DeliveryPointImagesSynchronizeResponse.getDTOFromSoap(response, "synchronizeDeliveryPointImages");
        }

        return responseObject;
    }

    /**
     * Show progress while async task is running
     */
    @Override
    public void onStartProgress() {
        // Showing a dialog on a finishing activity can throw a window token error, so the dialog
        // is skipped then; requesterContext must be an Activity for this cast.
        if (materialProgressDialog != null && !((Activity)requesterContext).isFinishing()) {
            materialProgressDialog.show();
        }
    }

    /**
     * Stop progress dialog when all is done
     */
    @Override
    public void onStopProgress() {
        if (materialProgressDialog != null) {
            try {
                // Dismiss failures, such as an activity whose window is gone, are logged and
                // swallowed so progress teardown cannot break the task.
                materialProgressDialog.dismiss();
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
    }

}

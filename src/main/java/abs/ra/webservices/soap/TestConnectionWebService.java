/*
 * Asks the SOAP server whether it is reachable by sending a parameterless "testConnection" request
 * and returning the server's reply code as a string. The call uses a ten-second timeout and
 * retries once on EOF or socket errors. A SOAP fault becomes an exception, and an unexpected body
 * type yields null.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class TestConnectionWebService extends AbstractProgressableAsyncTask<SoapObject, String> {

    private static final String TAG = TestConnectionWebService.class.getName();

    /**
     * Uses the two-argument parent constructor, so progress display is left to the parent's
     * default.
     */
    public TestConnectionWebService(Context requesterContext) {
        super("testConnection", requesterContext);
    }

    /**
     * Create request to web service
     */
    @Override
    public SoapObject createRequest() {
        // The request carries no parameters; only the method name identifies the call.
        return new SoapObject("http://absws4mobile.webservices.absgroup/", wsMethodName);
    }


    @Override
    protected String performTaskInBackground(SoapObject request) throws Exception {
        SoapSerializationEnvelope inSoape = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        inSoape.setOutputSoapObject(request);

        String result = null;

        // 10 * 1000 = 10000 ms, a ten-second timeout that keeps a connection check short compared
        // with the data calls.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 10 * 1000);
        androidHttpTransport.debug = true;
        try {

            androidHttpTransport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, inSoape);

        } catch (EOFException | SocketException e) {
            // retry the call once
            androidHttpTransport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, inSoape);
        }


        // requestDump and responseDump are populated because debug is set above.
        RaLog.d(TAG, "HTTP REQUEST:\n" + androidHttpTransport.requestDump);
        RaLog.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);

        // If bodyIn is neither type, result stays null and null is returned.
        if (inSoape.bodyIn instanceof SoapObject) {
            SoapObject body = (SoapObject) inSoape.bodyIn;
            result = parseSOAPResponse(body);
        } else if (inSoape.bodyIn instanceof SoapFault) {
            SoapFault soapFault = (SoapFault) inSoape.bodyIn;
            throw new Exception(soapFault.getMessage());
        }
        return result;
    }

    private String parseSOAPResponse(SoapObject response) {
        // Defaults to the OK code, so a reply without a testConnectionResponse property counts as
        // a successful connection.
        String resError = ErrorCodesEnum.CODE_OK.getErrorCode();
        if (response.hasProperty("testConnectionResponse")) {
            resError = response.getPrimitivePropertySafelyAsString("testConnectionResponse");
        }
        return resError;

    }

    /**
     * Show progress while async task is running
     */
    @Override
    public void onStartProgress() {
        if (materialProgressDialog != null) {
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
                materialProgressDialog.dismiss();
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
    }
}

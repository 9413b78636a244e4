package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservices.IntegrityType;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Contains information about fails of garments integrity or invoices integrity.
 */
public class IntegrityDTO implements Serializable
{
    private static final String TAG = IntegrityDTO.class.getName();

    @SerializedName("IT")
    private String integrityType;

    @SerializedName("RD")
    private String routesDescription;

    public IntegrityDTO(String integrityType, String routesDescription)
    {
        this.integrityType = integrityType;
        this.routesDescription = routesDescription;
    }

    public static void getDTOFromSoap(SoapObject envelope, MobileDeviceDataDTO mobileDeviceDataDTO)
    {
        /* If there are no integrity fails, just return */
        if (Utils.isEmptySOAPList(envelope, "integrityList"))
        {
            return;
        }

        /* Get the integrity soap list */
        List<IntegrityDTO> list = new ArrayList<>();
        SoapObject integrityList = (SoapObject) envelope.getProperty("integrityList");
        for (int i = 0; i < integrityList.getPropertyCount(); i++)
        {
            Object object = integrityList.getProperty(i);
            if (object instanceof SoapObject)
            {
                SoapObject soapObject = (SoapObject) object;
                IntegrityDTO integrityDTO = new IntegrityDTO(
                        soapObject.getAttributeAsString("IT"),
                        soapObject.getAttributeAsString("RD")
                );
                list.add(integrityDTO);
            }
        }
        mobileDeviceDataDTO.setIntegrityList(list);
    }

    public String getIntegrityType()
    {
        return integrityType;
    }

    public String getRoutesDescription()
    {
        return routesDescription;
    }

    /**
     * Checks if the either the invoices or garments integrity has fails for the current device (history of routes).
     * @param baseActivity the base activity click listener
     * @param invoicesFails the fails descriptions for invoices integrity
     * @param garmentsFails the fails descriptions for garment integrity
     */
    public static void checkFails(AppCompatActivity baseActivity, String invoicesFails, String garmentsFails)
    {
        String msg = handleCheckFails(invoicesFails, IntegrityType.INVOICES);
        msg += (!Utils.isEmptyString(msg) ? "\n\n" : "") + handleCheckFails(garmentsFails, IntegrityType.GARMENTS);

        if (!Utils.isEmptyString(msg))
        {
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": " + msg);
            Utils.showSimpleMessageDialog(baseActivity, -1, msg);
        }
    }

    private static String handleCheckFails(String fails, IntegrityType integrityType)
    {
        if (Utils.isEmptyString(fails))
        {
            return "";
        }

        return RouteAssistantApp.getContext().getResources().getString(R.string.msgIntegrity, integrityType.getString(), fails);
    }

    /**
     * Prepares the correct message to warn the user that a route has integrity fails at the delivery update or
     * removal update stage.
     * @param fails the fails of all routes that have integrity problems so far
     * @param route the delivery route with integrity problem
     * @param integrityType the type of integrity problem
     * @return the new fails description
     */
    public static String handleRouteCheckFail(String fails, String route, IntegrityType integrityType)
    {
        fails = Utils.isEmptyString(fails) ? (fails + route) : (fails + ", " + route);
        String msg = RouteAssistantApp.getContext().getResources().
                getString(R.string.msgIntegritySingle, integrityType.getString(), route);

        RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": " + msg);
        return fails;
    }

    /**
     * Handles the integrity response received from the REST call. It shows a message with all integrity fails to
     * the user and logs it.
     * @param baseActivity the source activity for the message dialog click listener
     * @param list the list of integrity fails
     */
    public static void handleIntegrityResponse(AppCompatActivity baseActivity, List<IntegrityDTO> list)
    {
        if (Utils.isEmptyList(list))
        {
            return;
        }

        StringBuilder messages = new StringBuilder();
        for (IntegrityDTO integrityDTO : list)
        {
            String intType = integrityDTO.getIntegrityType();
            if (intType.equals(IntegrityType.GARMENTS.getCode()))
            {
                intType = IntegrityType.GARMENTS.getString();
            }
            else if (intType.equals(IntegrityType.SOIL_TICKETS.getCode()))
            {
                intType = IntegrityType.SOIL_TICKETS.getString();
            }
            else if (intType.equals(IntegrityType.INVOICES.getCode()))
            {
                intType = IntegrityType.INVOICES.getString();
            }

            String routes = integrityDTO.getRoutesDescription();
            String msg = RouteAssistantApp.getContext().getResources().
                    getString(R.string.msgIntegrity, intType, routes);

            messages.append((!Utils.isEmptyString(messages.toString()) ? "\n\n" : "") + msg);
        }

        String str = messages.toString();
        if (!Utils.isEmptyString(str))
        {
            Utils.showSimpleMessageDialog(baseActivity, -1, str);
            RaLog.d(TAG, ABSDateUtils.getLocalDateTime() + ": " + str +
                    RouteAssistantApp.getContext().getResources().getString(R.string.msgIntegrityFailsFromServer));
        }
    }
}

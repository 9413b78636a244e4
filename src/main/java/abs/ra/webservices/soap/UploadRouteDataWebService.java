package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservice.AbstractProgressableAsyncTask;

import android.content.Context;

import java.io.EOFException;
import java.net.SocketException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UploadRouteDataWebService extends AbstractProgressableAsyncTask<SoapObject, String> {
    private static final String TAG = "UploadRouteDataWebService";

    public UploadRouteDataWebService(Context requesterContext, boolean shouldShowProgress) {
        super("uploadRouteData", requesterContext, shouldShowProgress);
    }

    public SoapObject createRequest(String appVersion, String mobileUserName, String password, String plantCode, String pdaCode, long routeID) {
        SoapObject request = new SoapObject("http://absws4mobile.webservices.absgroup/", wsMethodName);
        request.addProperty("arg1", appVersion);
        request.addProperty("arg2", mobileUserName);
        request.addProperty("arg3", password);
        request.addProperty("arg4", plantCode);
        request.addProperty("arg5", pdaCode);

        List<TransactionDTO> listOfTransToExport;
        if (routeID != -1) {
            listOfTransToExport = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransactionsForRoute(routeID, -1, 1);
        } else {
            listOfTransToExport = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransForRoutesReadyToExport();
        }

        if (!Utils.isEmptyList(listOfTransToExport)) {
            SoapObject transaction;
            for (TransactionDTO t : listOfTransToExport) {
                if (t == null || t.getType() == null || t.getType() <= 0) {
                    continue;
                }
                transaction = new SoapObject();

                if (t.getId() != null) {
                    transaction.addAttribute("tID", t.getId());
                }
                if (t.getMobileDeviceData() != null) {
                    transaction.addAttribute("mID", t.getMobileDeviceData().getId());
                }

                if (t.getRouteDto() != null) {
                    transaction.addAttribute("rdID", t.getRouteDto().getId());
                }
                if (t.getRouteID() != null) {
                    transaction.addAttribute("rID", t.getRouteID());
                }
                if (t.getStopDto() != null) {
                    transaction.addAttribute("sdID", t.getStopDto().getId());
                }
                if (t.getStopID() != null) {
                    transaction.addAttribute("sID", t.getStopID());
                }
                if (t.getCustomerID() != null) {
                    transaction.addAttribute("cID", t.getCustomerID());
                }
                if (t.getType() != null) {
                    transaction.addAttribute("type", t.getType());
                }
                if (t.getCreationTimestamp() != null) {
                    transaction.addAttribute("cs", t.getCreationTimestamp());
                }
                if (t.getSystemUserID() != null) {
                    transaction.addAttribute("suID", t.getSystemUserID());
                }
                if (t.getExportedTimestamp() != null) {
                    transaction.addAttribute("et", t.getExportedTimestamp());
                }
                if (t.getInvoiceDTO() != null) {
                    transaction.addAttribute("ivdID", t.getInvoiceDTO().getId());
                }
                if (t.getInvoiceID() != null) {
                    transaction.addAttribute("ivID", t.getInvoiceID());
                }
                if (t.getInvoiceLineDTO() != null) {
                    transaction.addAttribute("ildID", t.getInvoiceLineDTO().getId());
                }
                if (t.getInvoiceLineID() != null) {
                    transaction.addAttribute("ilID", t.getInvoiceLineID());
                }
                if (t.getReasonCodeDTO() != null) {
                    transaction.addAttribute("rcID", t.getReasonCodeDTO().getReasonCodeID());
                }
                if (t.getWearerID() != null) {
                    transaction.addAttribute("wID", t.getWearerID());
                }
                if (t.getWearerInvID() != null) {
                    transaction.addAttribute("wiID", t.getWearerInvID());
                }
                if (t.getLongDate1() != null) {
                    transaction.addAttribute("ld1", t.getLongDate1());
                }
                if (t.getLongDate2() != null) {
                    transaction.addAttribute("ld2", t.getLongDate2());
                }
                if (t.getLongDate3() != null) {
                    transaction.addAttribute("ld3", t.getLongDate3());
                }
                if (t.getLongDate4() != null) {
                    transaction.addAttribute("ld4", t.getLongDate4());
                }
                if (t.getLongDate5() != null) {
                    transaction.addAttribute("ld5", t.getLongDate5());
                }
                setStringValuesOnTransObject(transaction, t.getString1(), "s1");
                setStringValuesOnTransObject(transaction, t.getString2(), "s2");
                setStringValuesOnTransObject(transaction, t.getString3(), "s3");
                setStringValuesOnTransObject(transaction, t.getString4(), "s4");
                setStringValuesOnTransObject(transaction, t.getString5(), "s5");
                setStringValuesOnTransObject(transaction, t.getString6(), "s6");
                setStringValuesOnTransObject(transaction, t.getString7(), "s7");
                setStringValuesOnTransObject(transaction, t.getString8(), "s8");
                setStringValuesOnTransObject(transaction, t.getString9(), "s9");
                setStringValuesOnTransObject(transaction, t.getString10(), "s10");
                if (t.getLong1() != null) {
                    transaction.addAttribute("l1", t.getLong1());
                }
                if (t.getLong2() != null) {
                    transaction.addAttribute("l2", t.getLong2());
                }
                if (t.getLong3() != null) {
                    transaction.addAttribute("l3", t.getLong3());
                }
                if (t.getLong4() != null) {
                    transaction.addAttribute("l4", t.getLong4());
                }
                if (t.getLong5() != null) {
                    transaction.addAttribute("l5", t.getLong5());
                }
                if (t.getLong6() != null) {
                    transaction.addAttribute("l6", t.getLong6());
                }
                if (t.getLong7() != null) {
                    transaction.addAttribute("l7", t.getLong7());
                }
                if (t.getLong8() != null) {
                    transaction.addAttribute("l8", t.getLong8());
                }
                if (t.getLong9() != null) {
                    transaction.addAttribute("l9", t.getLong9());
                }
                if (t.getLong10() != null) {
                    transaction.addAttribute("l10", t.getLong10());
                }
                if (t.getLong11() != null) {
                    transaction.addAttribute("l11", t.getLong11());
                }
                if (t.getLong12() != null) {
                    transaction.addAttribute("l12", t.getLong12());
                }
                if (t.getLong13() != null) {
                    transaction.addAttribute("l13", t.getLong13());
                }
                if (t.getLong14() != null) {
                    transaction.addAttribute("l14", t.getLong14());
                }
                if (t.getLong15() != null) {
                    transaction.addAttribute("l15", t.getLong15());
                }
                if (t.getLong16() != null) {
                    transaction.addAttribute("l16", t.getLong16());
                }
                if (t.getDouble1() != null) {
                    transaction.addAttribute("d1", t.getDouble1());
                }
                if (t.getDouble2() != null) {
                    transaction.addAttribute("d2", t.getDouble2());
                }
                if (t.getDouble3() != null) {
                    transaction.addAttribute("d3", t.getDouble3());
                }
                if (t.getDouble4() != null) {
                    transaction.addAttribute("d4", t.getDouble4());
                }
                if (t.getDouble5() != null) {
                    transaction.addAttribute("d5", t.getDouble5());
                }
                if (t.getDouble6() != null) {
                    transaction.addAttribute("d6", t.getDouble6());
                }
                if (t.getDouble7() != null) {
                    transaction.addAttribute("d7", t.getDouble7());
                }
                if (t.getDouble8() != null) {
                    transaction.addAttribute("d8", t.getDouble8());
                }
                if (t.getDouble9() != null) {
                    transaction.addAttribute("d9", t.getDouble9());
                }
                if (t.getDouble10() != null) {
                    transaction.addAttribute("d10", t.getDouble10());
                }
                if (t.getDouble11() != null) {
                    transaction.addAttribute("d11", t.getDouble11());
                }
                if (t.getDouble12() != null) {
                    transaction.addAttribute("d12", t.getDouble12());
                }
                if (t.getDouble13() != null) {
                    transaction.addAttribute("d13", t.getDouble13());
                }
                if (t.getDouble14() != null) {
                    transaction.addAttribute("d14", t.getDouble14());
                }
                if (t.getDouble15() != null) {
                    transaction.addAttribute("d15", t.getDouble15());
                }
                if (t.getDouble16() != null) {
                    transaction.addAttribute("d16", t.getDouble16());
                }
                if (t.getDouble17() != null) {
                    transaction.addAttribute("d17", t.getDouble17());
                }
                if (t.getDouble18() != null) {
                    transaction.addAttribute("d18", t.getDouble18());
                }
                if (t.getImageSignature() != null && t.getImageSignature().length  > 0) {
                    transaction.addAttributeIfValue("is", Utils.encodeBase64(t.getImageSignature()));
                }
                if (t.getImage1() != null && t.getImage1().length  > 0) {
                    transaction.addAttributeIfValue("i1", Utils.encodeBase64(t.getImage1()));
                }

                request.addProperty("arg6", transaction);
            }
        }

        return request;
    }

    private void setStringValuesOnTransObject(SoapObject transaction, String stringToSet, String argument) {
        if (stringToSet != null) {
            transaction.addAttributeIfValue(argument, stringToSet.replaceAll("[\\u0001-\\u0008\\u000b-\\u000c\\u000E-\\u001F\\u007F-\\u0084\\u0086-\\u009F]", ""));
        }
    }

    @Override
    protected String performTaskInBackground(SoapObject request) throws Exception {
        SoapSerializationEnvelope inSoape = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        inSoape.setOutputSoapObject(request);
        inSoape.implicitTypes = true;
        String result = null;
        HttpTransportSE androidHttpTransport = new HttpTransportSE(RouteAssistantApp.getWSDL_URL(), 10 * 60 * 1000);

        androidHttpTransport.debug = true;
        try {
            RaLog.d(TAG, "Start TIME of web ic_service CALL: " + ABSDateUtils.getLocalDateTimeLong());
            androidHttpTransport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, inSoape);

        } catch (EOFException | SocketException e) {
            // retry the call once
            androidHttpTransport.call("http://absws4mobile.webservices.absgroup/" + wsMethodName, inSoape);
        }
        RaLog.d(TAG, "END TIME of web ic_service CALL - TRANSFER TIME: " + ABSDateUtils.getLocalDateTimeLong());

        RaLog.d(TAG, "HTTP RESPONSE:\n" + androidHttpTransport.responseDump);
        if (inSoape.bodyIn instanceof SoapObject) {
            SoapObject body = (SoapObject) inSoape.bodyIn;
            RaLog.d(TAG, "Start TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
            result = parseSOAPResponse(body);
            RaLog.d(TAG, "End TIME of parsing + saving DATA in DB" + ABSDateUtils.getLocalDateTimeLong());
        } else if (inSoape.bodyIn instanceof SoapFault) {
            SoapFault soapFault = (SoapFault) inSoape.bodyIn;
            throw new Exception(soapFault.getMessage());
        }
        return result;
    }

    private String parseSOAPResponse(SoapObject response) {
        String result = "";
        if (response.hasProperty("uploadRouteDataResponse")) {
            result = response.getProperty("uploadRouteDataResponse").toString();
        }
        return result;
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

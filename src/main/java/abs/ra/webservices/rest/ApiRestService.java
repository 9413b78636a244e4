/*
 * Declares the REST endpoints the app calls, each returning a Retrofit Call. Each URL is the
 * server base URL, then a caller-supplied web-service path, then a versioned endpoint name. Every
 * endpoint except testConnection is a POST that sends a request DTO as a JSON body. The declared
 * return type is what the configured Gson converter parses the reply into.
 */
package abs.ra.webservices.rest;

import abs.ra.dao.LoadMatCarryUnitAsExtraUnitResponse;
import abs.ra.dao.rest.ContactDataSyncRequest;
import abs.ra.dao.rest.ContactDataSyncResponse;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeRequest;
import abs.ra.dao.DeliveryPointImagesSynchronizeResponse;
import abs.ra.dao.rest.DownloadRequestDTO;
import abs.ra.dao.rest.LoadMatCarryUnitAsExtraUnitRequest;
import abs.ra.dao.rest.MarkRoutesAsExportedRequestDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.dao.rest.UploadRequestDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiRestService {

    /**
     * encoded = true inserts wsPath as given, so a value with slashes such as "api/ws" keeps them
     * rather than becoming "api%2Fws".
     */
    @GET("{wsPath}/v1/testConnection")
    Call<String> testConnection(@Path(value = "wsPath", encoded = true) String wsPath);

    @POST("{wsPath}/v1/uploadRouteData")
    Call<String> uploadRouteData(@Path(value = "wsPath", encoded = true) String wsPath, @Body UploadRequestDTO uploadRequest);

    @POST("{wsPath}/v1/downloadAllData")
    Call<MobileDeviceRestDataDTO> downloadAllData(@Path(value = "wsPath", encoded = true) String wsPath, @Body DownloadRequestDTO downloadRequest);

    @POST("{wsPath}/v1/markRoutesAsExportedToPDA")
    Call<String> markRoutesAsExportedToPDA(@Path(value = "wsPath", encoded = true) String wsPath, @Body MarkRoutesAsExportedRequestDTO markRoutesAsExportedRequestDTO);

    @POST("{wsPath}/v1/synchronizeContactData")
    Call<ContactDataSyncResponse> synchronizeContactData(@Path(value = "wsPath", encoded = true) String wsPath, @Body ContactDataSyncRequest contactDataSyncRequest);

    @POST("{wsPath}/v1/synchronizeDeliveryPointImages")
    Call<DeliveryPointImagesSynchronizeResponse> synchronizeDeliveryPointImages(@Path(value = "wsPath", encoded = true) String wsPath, @Body DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest);

    @POST("{wsPath}/v1/loadMatCarryUnitAsExtraUnit")
    Call<LoadMatCarryUnitAsExtraUnitResponse> loadMatCarryUnitAsExtraUnit(@Path(value = "wsPath", encoded = true) String wsPath, @Body LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest);
}

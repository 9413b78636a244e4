package abs.ra;

import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.webservices.rest.ContactDataSyncRestProcess;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

/**
 * Firebase messaging service is a service that extends FirebaseMessagingService. This is required
 * if you want to do any message handling beyond receiving notifications on apps in the background.
 * To receive notifications in foregrounded apps, to receive data payload, to send upstream
 * messages, and so on, you must extend this service.
 */

public class RAFirebaseMessagingService extends FirebaseMessagingService {

  public static final String RA_FIREBASE_FILE = "RAFirebaseTokenPref";
  public static final String RA_FIREBASE_TOKEN_KEY = "RAFirebaseToken";

  @Override
  public void onNewToken(String s) {
    super.onNewToken(s);
    RouteAssistantApp.setRaFirebaseToken(s);
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    super.onMessageReceived(remoteMessage);
    Map<String, String> data = remoteMessage.getData();
    final boolean messageContainAnID = data.get("id") != null;
    if (messageContainAnID && RouteAssistantApp
        .hasModule("ROUTEASSISTANTFIREBASE")
        && RouteAssistantApp
        .hasModule("ROUTEASSISTANTCONTACTSYNC")
        && RouteAssistantApp.getDevicePreferences().isRestWebService()) {
      //All routes should be synced not just the current route.
      List<TransactionDTO> transactionsTypeUpdateContactMessage = DatabaseHelper
          .getInstance().getTransactionDBManager()
          .getTransactionsTypeUpdateContactMessage();
      List<RouteDTO> allRouteList = DatabaseHelper.getInstance().getRouteDbMgr().queryForAll();

      for (RouteDTO route : allRouteList) {
        ContactDataSyncRestProcess
            .callSynchronizeContactData(this, false, transactionsTypeUpdateContactMessage,
                route.getOriginalRouteID(), null);
      }
    }
  }
}

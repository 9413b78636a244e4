/*
 * Decides which delivery screen to open for the current stop, using counts from the delivery and
 * pick-up store. Screens are tried in priority order: a delivery point list, then a consumption
 * point list, then a proof-of-visit flow, and otherwise straight to products. Before starting a
 * screen, the code stores the chosen delivery and consumption point ids in app-wide state on
 * RouteAssistantApp. When a lookup returns nothing, it returns silently without opening anything.
 */
package abs.ra.util;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ProofOfVisitActivity;
import abs.ra.activity.delivery.ConsumptionPointsActivity;
import abs.ra.activity.delivery.DeliveryPointsActivity;
import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

public class DeliveryUtils {
    private DeliveryUtils() {
    }

    /**
     * Entry point; every query is keyed on the current stop's original id rather than its local
     * id.
     */
    public static void openDeliveryScreen(AppCompatActivity activity) {
        StopDTO currentStopDB = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        boolean productsExist = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().existProductsToConfirm(currentStopDB.getOriginalID(), false);
        // With nothing to deliver or pick up, only an info message is shown and no screen opens.
        if (!productsExist) {
            Utils.showMessage(activity, activity.getString(R.string.titleInfo),
                    activity.getString(R.string.msgNoDeliveryPickUpProd));
            return;
        }
        long deliveryPointCount = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfDeliveryPoints(currentStopDB.getOriginalID());
        long consPointCount = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().countOfConsumptionPoints(currentStopDB.getOriginalID(), false);
        long consPointInRedirectionWithPOV = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().sumOfConsumptionPointWithPOV(currentStopDB.getOriginalID(), false);

        // Order matters: more than one delivery point wins even if there are also several
        // consumption points, so the user picks the delivery point first.
        if (deliveryPointCount > 1) {
            activity.startActivity(new Intent(activity.getApplicationContext(), DeliveryPointsActivity.class));
        } else if (consPointCount > 1) {
            processForConsumptionPoints(activity, currentStopDB);
        } else if (consPointInRedirectionWithPOV >= 1) {
            processForConsumptionPointsWithPOV(activity, currentStopDB);
        } else {
            // Single delivery point and single consumption point: both are picked automatically as
            // the first rows, so the user lands directly on products.
            List<DeliveryPointDTO> deliveryPointDTOS = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStopDB.getOriginalID());
            if (deliveryPointDTOS == null || deliveryPointDTOS.isEmpty()) {
                return;
            }
            // The consumption point query below reads this id back through
            // getCurrentDeliveryPointID, so it must be set first.
            RouteAssistantApp.setCurrentDeliveryPointID(deliveryPointDTOS.get(0).getDeliveryPointID());

            List<ConsumptionPointDTO> consumptionPointDTOS = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(currentStopDB.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());
            if (consumptionPointDTOS == null || consumptionPointDTOS.isEmpty()) {
                return;
            }
            RouteAssistantApp.setCurrentConsumptionPointID(consumptionPointDTOS.get(0).getId());
            activity.startActivity(new Intent(activity.getApplicationContext(), DeliveryProductActivity.class));
        }
    }

    /**
     * Auto-selects the first delivery point and its first consumption point the same way the
     * default branch does, then branches on whether proof of visit is already recorded.
     */
    private static void processForConsumptionPointsWithPOV(Activity activity, StopDTO currentStopDB) {
        List<DeliveryPointDTO> deliveryPointDTOS = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStopDB.getOriginalID());
        if (deliveryPointDTOS == null || deliveryPointDTOS.isEmpty()) {
            return;
        }
        RouteAssistantApp.setCurrentDeliveryPointID(deliveryPointDTOS.get(0).getDeliveryPointID());

        List<ConsumptionPointDTO> consumptionPointDTOS = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDepartmentConsPointAndStatus(currentStopDB.getOriginalID(), RouteAssistantApp.getCurrentDeliveryPointID());
        if (consumptionPointDTOS == null || consumptionPointDTOS.isEmpty()) {
            return;
        }
        RouteAssistantApp.setCurrentConsumptionPointID(consumptionPointDTOS.get(0).getId());

        // When already visited, the product screen opens directly; otherwise proof of visit opens
        // with deliveryFlow set to true.
        boolean isAlreadyPVO = DatabaseHelper.getInstance().getConsumptionPointDBManager().isConsumptionPointAlreadyPOVisited();
        if (isAlreadyPVO) {
            activity.startActivity(new Intent(activity.getApplicationContext(), DeliveryProductActivity.class));
        } else {
            Intent intent = new Intent(activity.getApplicationContext(), ProofOfVisitActivity.class);
            intent.putExtra("deliveryFlow", true);
            activity.startActivity(intent);
        }
    }

    /**
     * Picks the first delivery point and lets the user choose among that point's consumption
     * points.
     */
    private static void processForConsumptionPoints(Activity activity, StopDTO currentStopDB) {
        List<DeliveryPointDTO> deliveryPointDTOS = DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getDeliveryPointsAndStatus(currentStopDB.getOriginalID());
        if (deliveryPointDTOS == null || deliveryPointDTOS.isEmpty()) {
            return;
        }
        RouteAssistantApp.setCurrentDeliveryPointID(deliveryPointDTOS.get(0).getDeliveryPointID());
        activity.startActivity(new Intent(activity.getApplicationContext(), ConsumptionPointsActivity.class));
    }

}

package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum ReturnSchedulesEnum {

    /* Return Schedule 1: "Next Visit" */
    NEXT_VISIT(1, RouteAssistantApp.getContext().getResources().getString(R.string.returnNextVisit)),

    /* Return Schedule 2: "Next Week Same Route" */
    NEXT_VISIT_SAME_ROUTE(2, RouteAssistantApp.getContext().getResources().getString(R.string.returnNextWeekSameRoute)),

    /* Return Schedule 3: "10 Day Delay" */
    DAY_DELAY_10(3, RouteAssistantApp.getContext().getResources().getString(R.string.return10DayDelay)),

    /* Return Schedule 4: "Return Route in Route Schedule" */
    RETURN_ROUTE_IN_ROUTE_SCHEDULE(4, RouteAssistantApp.getContext().getResources().getString(R.string.returnRouteInRouteSchedule)),

    /* Return Schedule 5: "14 Day Delay Basis" */
    DELAY_BASIS_14(5, RouteAssistantApp.getContext().getResources().getString(R.string.return14DelayBasis)),

    /* Return Schedule 6: "28 Day Delay Basis" */
    DELAY_BASIS_28(6, RouteAssistantApp.getContext().getResources().getString(R.string.return28DelayBasis)),

    /* Return Schedule 7: "Return According to DEL Scheme" */
    ACCORDING_TO_DELIVERY_SCHEME(7, RouteAssistantApp.getContext().getResources().getString(R.string.returnAccordingToDelScheme)),

    /* Return Schedule 8: "Next Visit Including Same Date" */
    NEXT_VISIT_INCLUDING_SAME_DATE(8, RouteAssistantApp.getContext().getResources().getString(R.string.returnNextVisitIncludingSameDate));

    private String description;
    private long returnScheduleID;

    private ReturnSchedulesEnum(int aReturnScheduleID, String aDescription) {
        this.returnScheduleID = aReturnScheduleID;
        this.description = aDescription;
    }

    public long getReturnScheduleID() {
        return this.returnScheduleID;
    }

    public String getDescription() {
        return this.description;
    }


    @Override
    public String toString() {
        return this.getDescription();
    }

}

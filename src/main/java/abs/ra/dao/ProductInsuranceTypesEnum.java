/*
 * Lists the product insurance types, each pairing a display text from the app's string resources
 * with a type-of-merchandise code held as a string.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum ProductInsuranceTypesEnum {

    /**
     * The texts are looked up once, when the enum class is first initialised, so
     * RouteAssistantApp.getContext() must already return a context by then, and later locale
     * changes do not alter them. The codes "2" and "1" carry the same digits as
     * ProductDTO.TOM_GARMENTS and TOM_LINEN.
     */
    REP(RouteAssistantApp.getContext().getResources().getString(R.string.txtRepair), "2"),
    RES(RouteAssistantApp.getContext().getResources().getString(R.string.txtResidualValue), "2"),
    LOSS(RouteAssistantApp.getContext().getResources().getString(R.string.txtLossCharge), "2"),
    GMP(RouteAssistantApp.getContext().getResources().getString(R.string.txtGarmentMaintenanceProtection), "2"),
    GSP(RouteAssistantApp.getContext().getResources().getString(R.string.txtGarmentSetupProtection), "2"),
    GLP(RouteAssistantApp.getContext().getResources().getString(R.string.txtGarmentLossProtection), "2"),
    GRP(RouteAssistantApp.getContext().getResources().getString(R.string.txtGarmentRepairProtection), "2"),
    MMP(RouteAssistantApp.getContext().getResources().getString(R.string.txtMaterialMaintenancePercentage), "1"),
    MLP(RouteAssistantApp.getContext().getResources().getString(R.string.txtMaterialLossPercentage), "1");

    private String description;
    private String typeOfMerchandise;

    private ProductInsuranceTypesEnum(String description, String typeOfMerchandise) {
        this.description = description;
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

}

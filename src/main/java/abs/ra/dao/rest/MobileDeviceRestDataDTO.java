/*
 * Takes the device download received over REST, with one list per kind of record under short JSON
 * keys, and writes it into the local database through storeDownloadInfo. That method first checks
 * the response's error code and server version. It then fills in device identity, credentials, app
 * version, plant state and a timestamp from the running app, and writes the device record and
 * configuration. When the code is the plain success code, it goes on to hand the whole object to
 * each record type's save method in a fixed order, clearing or inactivating existing rows just
 * before the matching saves. The three private helpers do that clearing and inactivation, and only
 * storeDownloadInfo calls them.
 */
package abs.ra.dao.rest;

import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.CustomerSBCHistoryDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.GenderDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.InactiveWearerDTO;
import abs.ra.dao.InvoiceLineTypeDTO;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MatIDDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ModificationDTO;
import abs.ra.dao.ModificationGroupDTO;
import abs.ra.dao.NextDeliveryInfoDTO;
import abs.ra.dao.OpenInvoiceDTO;
import abs.ra.dao.OrderPriorityDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ProductSizeDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SeasonDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StandardInventoryDTO;
import abs.ra.dao.StatementDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.TransactionTypeReasonDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.dao.UniqueIdConfigurationDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.StopActionOrderDTO;
import abs.ra.db.TruckDTO;
import abs.ra.db.TruckStockDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.sql.SQLException;
import java.util.List;

/**
 * Extends the base device data with the downloaded lists. The inherited fields carry the error
 * code, server version, system user ID, plant state and id, which storeDownloadInfo reads and
 * partly overwrites before saving.
 */
public class MobileDeviceRestDataDTO extends MobileDeviceDataDTO {

  @SerializedName("RTL")
  private List<RouteDTO> routeList;

  @SerializedName("CFL")
  private List<ConfigurationDTO> configurationList;

  @SerializedName("RCL")
  private List<ReasonCodeDTO> reasonCodesList;

  @SerializedName("SEL")
  private List<SeasonDTO> seasonsList;

  @SerializedName("CTL")
  private List<ContainerTypeDTO> containerTypeList;

  @SerializedName("COL")
  private List<ContainerDTO> containerList;

  @SerializedName("CCL")
  private List<ContactCategoryDTO> contactCategoriesList;

  @SerializedName("CCSL")
  private List<ContactCauseDTO> contactCausesList;

  @SerializedName("CRL")
  private List<ContactResolutionDTO> contactResolutionsList;

  @SerializedName("CPL")
  private List<ContactPhraseDTO> contactPhrasesList;

  @SerializedName("CPFL")
  private List<ContactPersonFunctionDTO> contactPersonFunctionsList;

  @SerializedName("CNL")
  private List<ContactDTO> contactList;

  @SerializedName("CPRL")
  private List<ContactPersonDTO> contactPersonList;

  @SerializedName("CUPL")
  private List<CustomerProductDTO> customerProductList;

  @SerializedName("WEL")
  private List<WearerDTO> wearersList;

  @SerializedName("IWL")
  private List<InactiveWearerDTO> inactiveWearerList;

  @SerializedName("TTRL")
  private List<TransactionTypeReasonDTO> transTypeReasonList;

  @SerializedName("DPL")
  private List<DeliveryPointDTO> deliveryPointList;

  @SerializedName("DTL")
  private List<DepartmentDTO> departmentList;

  @SerializedName("WFL")
  private List<WearerFunctionDTO> wearerFunctionList;

  @SerializedName("LKL")
  private List<LockerDTO> lockerList;

  @SerializedName("PRL")
  private List<ProductDTO> productList;

  @SerializedName("FML")
  private List<FinishingMethodDTO> finishingMethodList;

  /**
   * The field name sizeDefitionList must stay as spelled, because the getter and setter below use
   * it; the JSON key SDL is what decides the mapping.
   */
  @SerializedName("SDL")
  private List<SizeDTO> sizeDefitionList;

  @SerializedName("PSL")
  private List<ProductSizeDTO> productSizeList;

  @SerializedName("ETL")
  private List<EmblemTemplateDTO> emblemTemplateList;

  @SerializedName("SIL")
  private List<StandardInventoryDTO> standardInventoryList;

  @SerializedName("FGL")
  private List<FlagDTO> flagList;

  @SerializedName("GIL")
  private List<GarmentIDDTO> garmentIDList;

  /**
   * The key DPTL fills a list of ConsumptionPointDTO, even though the field and its accessors use
   * the word distribution point.
   */
  @SerializedName("DPTL")
  private List<ConsumptionPointDTO> distributionPointList;

  @SerializedName("DPUL")
  private List<DeliveryPickUpDTO> deliveryPickUpList;

  @SerializedName("RDL")
  private List<ReliefDriverDTO> reliefDriversList;

  @SerializedName("STL")
  private List<StatusDTO> statusList;

  @SerializedName("UICL")
  private List<UniqueIdConfigurationDTO> uniqueIdConfigList;

  @SerializedName("CSL")
  private List<CustomerDTO> customersList;

  @SerializedName("STTL")
  private List<StatementDTO> statementList;

  @SerializedName("OIL")
  private List<OpenInvoiceDTO> openInvoiceList;

  @SerializedName("MGL")
  private List<ModificationGroupDTO> modificationGroupList;

  @SerializedName("MOL")
  private List<ModificationDTO> modificationList;

  @SerializedName("GRL")
  private List<GradeDTO> gradeList;

  @SerializedName("GEL")
  private List<GenderDTO> genderList;

  @SerializedName("CPPL")
  private List<ConsumpPointProdDTO> consumpPointProdList;

  @SerializedName("RCTL")
  private List<RSContractDTO> rsContractList;

  @SerializedName("FDSL")
  private List<FirstDeliverySchemeDTO> firstDeliverySchemeList;

  /**
   * Unlike the other lists, delivery frequencies arrive as bare integers rather than DTO objects.
   * DeliveryFrequencyDTO.saveDeliveryFrequencyList is still handed the whole object.
   */
  @SerializedName("DFL")
  private List<Integer> deliveryFrequencyList;

  @SerializedName("CPQL")
  private List<RSContractProdQMGLDTO> rsContractProdQMGLList;

  @SerializedName("DPIL")
  private List<DeliveryPointImageDTO> deliveryPointImageList;

  @SerializedName("UISCL")
  private List<UISContentDTO> uniqueItemServiceContentList;

  @SerializedName("UISL")
  private List<UISItemDTO> uniqueItemServiceList;

  @SerializedName("MHL")
  private List<MAATHeaderDTO> maaTHeaderList;

  @SerializedName("MDL")
  private List<MAATDetailDTO> maaTDetailList;

  @SerializedName("MCUL")
  private List<MatCarryUnitDTO> matCarryUnitList;

  @SerializedName("MIDL")
  private List<MatIDDTO> matIDList;

  @SerializedName("RSCPL")
  private List<RSContractProdDTO> rsContractProductList;

  @SerializedName("OPL")
  private List<OrderPriorityDTO> orderPriorityList;

  @SerializedName("TSL")
  private List<TruckStockDTO> truckStockList;

  @SerializedName("CSH")
  private List<CustomerSBCHistoryDTO> customerSBCHistoryList;

  /**
   * Closed contacts come only as their numeric IDs, one Long per contact, not as full contact
   * records.
   */
  @SerializedName("CCI")
  private List<Long> closedContactsIDsList;

  @SerializedName("ATL")
  private List<TruckDTO> activeTruckList;

  @SerializedName("AOL")
  private List<StopActionOrderDTO> stopActionOrderList;

  @SerializedName("ILTL")
  private List<InvoiceLineTypeDTO> invoiceLineTypeList;

  @SerializedName("NDDI")
  private  List<NextDeliveryInfoDTO> nextDeliveryInfoList;

  /**
   * The no-argument constructor lets Gson create the instance before it assigns the fields; all
   * lists start as null.
   */
  public MobileDeviceRestDataDTO() {
    super();
  }

  /**
   * Every getter returns the stored list reference itself, and every setter stores the reference
   * it is given; nothing is copied. Changes a caller makes to a returned list are therefore seen
   * by this object and by the save methods that read it later.
   */
  public List<RouteDTO> getRouteList() {
    return routeList;
  }

  public void setRouteList(List<RouteDTO> routeList) {
    this.routeList = routeList;
  }

  public List<ConfigurationDTO> getConfigurationList() {
    return configurationList;
  }

  public void setConfigurationList(List<ConfigurationDTO> configurationList) {
    this.configurationList = configurationList;
  }

  public List<ReasonCodeDTO> getReasonCodesList() {
    return reasonCodesList;
  }

  public void setReasonCodesList(List<ReasonCodeDTO> reasonCodesList) {
    this.reasonCodesList = reasonCodesList;
  }

  public List<SeasonDTO> getSeasonsList() {
    return seasonsList;
  }

  public void setSeasonsList(List<SeasonDTO> seasonsList) {
    this.seasonsList = seasonsList;
  }

  public List<ContainerTypeDTO> getContainerTypeList() {
    return containerTypeList;
  }

  public void setContainerTypeList(List<ContainerTypeDTO> containerTypeList) {
    this.containerTypeList = containerTypeList;
  }

  public List<ContainerDTO> getContainerList() {
    return containerList;
  }

  public void setContainerList(List<ContainerDTO> containerList) {
    this.containerList = containerList;
  }

  public List<ContactCategoryDTO> getContactCategoriesList() {
    return contactCategoriesList;
  }

  public void setContactCategoriesList(List<ContactCategoryDTO> contactCategoriesList) {
    this.contactCategoriesList = contactCategoriesList;
  }

  public List<ContactCauseDTO> getContactCausesList() {
    return contactCausesList;
  }

  public void setContactCausesList(List<ContactCauseDTO> contactCausesList) {
    this.contactCausesList = contactCausesList;
  }

  public List<ContactResolutionDTO> getContactResolutionsList() {
    return contactResolutionsList;
  }

  public void setContactResolutionsList(List<ContactResolutionDTO> contactResolutionsList) {
    this.contactResolutionsList = contactResolutionsList;
  }

  public List<ContactPhraseDTO> getContactPhrasesList() {
    return contactPhrasesList;
  }

  public void setContactPhrasesList(List<ContactPhraseDTO> contactPhrasesList) {
    this.contactPhrasesList = contactPhrasesList;
  }

  public List<ContactPersonFunctionDTO> getContactPersonFunctionsList() {
    return contactPersonFunctionsList;
  }

  public void setContactPersonFunctionsList(List<ContactPersonFunctionDTO> contactPersonFunctionsList) {
    this.contactPersonFunctionsList = contactPersonFunctionsList;
  }

  public List<ContactDTO> getContactList() {
    return contactList;
  }

  public void setContactList(List<ContactDTO> contactList) {
    this.contactList = contactList;
  }

  public List<ContactPersonDTO> getContactPersonList() {
    return contactPersonList;
  }

  public void setContactPersonList(List<ContactPersonDTO> contactPersonList) {
    this.contactPersonList = contactPersonList;
  }

  public List<CustomerProductDTO> getCustomerProductList() {
    return customerProductList;
  }

  public void setCustomerProductList(List<CustomerProductDTO> customerProductList) {
    this.customerProductList = customerProductList;
  }

  public List<WearerDTO> getWearersList() {
    return wearersList;
  }

  public void setWearersList(List<WearerDTO> wearersList) {
    this.wearersList = wearersList;
  }

  public List<InactiveWearerDTO> getInactiveWearerList() {
    return inactiveWearerList;
  }

  public void setInactiveWearerList(List<InactiveWearerDTO> inactiveWearerList) {
    this.inactiveWearerList = inactiveWearerList;
  }

  public List<TransactionTypeReasonDTO> getTransTypeReasonList() {
    return transTypeReasonList;
  }

  public void setTransTypeReasonList(List<TransactionTypeReasonDTO> transTypeReasonList) {
    this.transTypeReasonList = transTypeReasonList;
  }

  public List<DeliveryPointDTO> getDeliveryPointList() {
    return deliveryPointList;
  }

  public void setDeliveryPointList(List<DeliveryPointDTO> deliveryPointList) {
    this.deliveryPointList = deliveryPointList;
  }

  public List<DepartmentDTO> getDepartmentList() {
    return departmentList;
  }

  public void setDepartmentList(List<DepartmentDTO> departmentList) {
    this.departmentList = departmentList;
  }

  public List<WearerFunctionDTO> getWearerFunctionList() {
    return wearerFunctionList;
  }

  public void setWearerFunctionList(List<WearerFunctionDTO> wearerFunctionList) {
    this.wearerFunctionList = wearerFunctionList;
  }

  public List<LockerDTO> getLockerList() {
    return lockerList;
  }

  public void setLockerList(List<LockerDTO> lockerList) {
    this.lockerList = lockerList;
  }

  public List<ProductDTO> getProductList() {
    return productList;
  }

  public void setProductList(List<ProductDTO> productList) {
    this.productList = productList;
  }

  public List<FinishingMethodDTO> getFinishingMethodList() {
    return finishingMethodList;
  }

  public void setFinishingMethodList(List<FinishingMethodDTO> finishingMethodList) {
    this.finishingMethodList = finishingMethodList;
  }

  public List<SizeDTO> getSizeDefitionList() {
    return sizeDefitionList;
  }

  public void setSizeDefitionList(List<SizeDTO> sizeDefitionList) {
    this.sizeDefitionList = sizeDefitionList;
  }

  public List<ProductSizeDTO> getProductSizeList() {
    return productSizeList;
  }

  public void setProductSizeList(List<ProductSizeDTO> productSizeList) {
    this.productSizeList = productSizeList;
  }

  public List<EmblemTemplateDTO> getEmblemTemplateList() {
    return emblemTemplateList;
  }

  public void setEmblemTemplateList(List<EmblemTemplateDTO> emblemTemplateList) {
    this.emblemTemplateList = emblemTemplateList;
  }

  public List<StandardInventoryDTO> getStandardInventoryList() {
    return standardInventoryList;
  }

  public void setStandardInventoryList(List<StandardInventoryDTO> standardInventoryList) {
    this.standardInventoryList = standardInventoryList;
  }

  public List<FlagDTO> getFlagList() {
    return flagList;
  }

  public void setFlagList(List<FlagDTO> flagList) {
    this.flagList = flagList;
  }

  public List<GarmentIDDTO> getGarmentIDList() {
    return garmentIDList;
  }

  public void setGarmentIDList(List<GarmentIDDTO> garmentIDList) {
    this.garmentIDList = garmentIDList;
  }

  public List<ConsumptionPointDTO> getDistributionPointList() {
    return distributionPointList;
  }

  public void setDistributionPointList(List<ConsumptionPointDTO> distributionPointList) {
    this.distributionPointList = distributionPointList;
  }

  public List<DeliveryPickUpDTO> getDeliveryPickUpList() {
    return deliveryPickUpList;
  }

  public void setDeliveryPickUpList(List<DeliveryPickUpDTO> deliveryPickUpList) {
    this.deliveryPickUpList = deliveryPickUpList;
  }

  public List<ReliefDriverDTO> getReliefDriversList() {
    return reliefDriversList;
  }

  public void setReliefDriversList(List<ReliefDriverDTO> reliefDriversList) {
    this.reliefDriversList = reliefDriversList;
  }

  public List<StatusDTO> getStatusList() {
    return statusList;
  }

  public void setStatusList(List<StatusDTO> statusList) {
    this.statusList = statusList;
  }

  public List<UniqueIdConfigurationDTO> getUniqueIdConfigList() {
    return uniqueIdConfigList;
  }

  public void setUniqueIdConfigList(List<UniqueIdConfigurationDTO> uniqueIdConfigList) {
    this.uniqueIdConfigList = uniqueIdConfigList;
  }

  public List<CustomerDTO> getCustomersList() {
    return customersList;
  }

  public void setCustomersList(List<CustomerDTO> customersList) {
    this.customersList = customersList;
  }

  public List<StatementDTO> getStatementList() {
    return statementList;
  }

  public void setStatementList(List<StatementDTO> statementList) {
    this.statementList = statementList;
  }

  public List<OpenInvoiceDTO> getOpenInvoiceList() {
    return openInvoiceList;
  }

  public void setOpenInvoiceList(List<OpenInvoiceDTO> openInvoiceList) {
    this.openInvoiceList = openInvoiceList;
  }

  public List<ModificationGroupDTO> getModificationGroupList() {
    return modificationGroupList;
  }

  public void setModificationGroupList(List<ModificationGroupDTO> modificationGroupList) {
    this.modificationGroupList = modificationGroupList;
  }

  public List<ModificationDTO> getModificationList() {
    return modificationList;
  }

  public void setModificationList(List<ModificationDTO> modificationList) {
    this.modificationList = modificationList;
  }

  public List<GradeDTO> getGradeList() {
    return gradeList;
  }

  public void setGradeList(List<GradeDTO> gradeList) {
    this.gradeList = gradeList;
  }

  public List<GenderDTO> getGenderList() {
    return genderList;
  }

  public void setGenderList(List<GenderDTO> genderList) {
    this.genderList = genderList;
  }

  public List<ConsumpPointProdDTO> getConsumpPointProdList() {
    return consumpPointProdList;
  }

  public void setConsumpPointProdList(List<ConsumpPointProdDTO> consumpPointProdList) {
    this.consumpPointProdList = consumpPointProdList;
  }

  public List<RSContractDTO> getRsContractList() {
    return rsContractList;
  }

  public void setRsContractList(List<RSContractDTO> rsContractList) {
    this.rsContractList = rsContractList;
  }

  public List<FirstDeliverySchemeDTO> getFirstDeliverySchemeList() {
    return firstDeliverySchemeList;
  }

  public void setFirstDeliverySchemeList(List<FirstDeliverySchemeDTO> firstDeliverySchemeList) {
    this.firstDeliverySchemeList = firstDeliverySchemeList;
  }

  /**
   * Returns raw integer frequencies, which may be null when the DFL key was missing from the
   * response.
   */
  public List<Integer> getDeliveryFrequencyList() {
    return deliveryFrequencyList;
  }

  public void setDeliveryFrequencyList(List<Integer> deliveryFrequencyList) {
    this.deliveryFrequencyList = deliveryFrequencyList;
  }

  public List<RSContractProdQMGLDTO> getRsContractProdQMGLList() {
    return rsContractProdQMGLList;
  }

  public void setRsContractProdQMGLList(List<RSContractProdQMGLDTO> rsContractProdQMGLList) {
    this.rsContractProdQMGLList = rsContractProdQMGLList;
  }

  public List<DeliveryPointImageDTO> getDeliveryPointImageList() {
    return deliveryPointImageList;
  }

  public void setDeliveryPointImageList(List<DeliveryPointImageDTO> deliveryPointImageList) {
    this.deliveryPointImageList = deliveryPointImageList;
  }

  public List<UISContentDTO> getUniqueItemServiceContentList() {
    return uniqueItemServiceContentList;
  }

  public void setUniqueItemServiceContentList(List<UISContentDTO> uniqueItemServiceContentList) {
    this.uniqueItemServiceContentList = uniqueItemServiceContentList;
  }

  public List<UISItemDTO> getUniqueItemServiceList() {
    return uniqueItemServiceList;
  }

  public void setUniqueItemServiceList(List<UISItemDTO> uniqueItemServiceList) {
    this.uniqueItemServiceList = uniqueItemServiceList;
  }

  public List<MAATHeaderDTO> getMaaTHeaderList() {
    return maaTHeaderList;
  }

  public void setMaaTHeaderList(List<MAATHeaderDTO> maaTHeaderList) {
    this.maaTHeaderList = maaTHeaderList;
  }

  public List<MAATDetailDTO> getMaaTDetailList() {
    return maaTDetailList;
  }

  public void setMaaTDetailList(List<MAATDetailDTO> maaTDetailList) {
    this.maaTDetailList = maaTDetailList;
  }

  public List<MatCarryUnitDTO> getMatCarryUnitList() {
    return matCarryUnitList;
  }

  public void setMatCarryUnitList(List<MatCarryUnitDTO> matCarryUnitList) {
    this.matCarryUnitList = matCarryUnitList;
  }

  public List<MatIDDTO> getMatIDList() {
    return matIDList;
  }

  public void setMatIDList(List<MatIDDTO> matIDList) {
    this.matIDList = matIDList;
  }

  public List<RSContractProdDTO> getRsContractProductList() {
    return rsContractProductList;
  }

  public void setRsContractProductList(List<RSContractProdDTO> rsContractProductList) {
    this.rsContractProductList = rsContractProductList;
  }

  public List<OrderPriorityDTO> getOrderPriorityList() {
    return orderPriorityList;
  }

  public void setOrderPriorityList(List<OrderPriorityDTO> orderPriorityList) {
    this.orderPriorityList = orderPriorityList;
  }

  public List<TruckStockDTO> getTruckStockList() {
    return truckStockList;
  }

  public void setTruckStockList(List<TruckStockDTO> truckStockList) {
    this.truckStockList = truckStockList;
  }

  public List<CustomerSBCHistoryDTO> getCustomerSBCHistoryList() {
    return customerSBCHistoryList;
  }

  public void setCustomerSBCHistoryList(List<CustomerSBCHistoryDTO> customerSBCHistoryList) {
    this.customerSBCHistoryList = customerSBCHistoryList;
  }

  /**
   * Returns the IDs exactly as received; this class does not remove duplicates or sort them.
   */
  public List<Long> getClosedContactsIDsList() {
    return closedContactsIDsList;
  }

  public void setClosedContactsIDsList(List<Long> closedContactsIDsList) {
    this.closedContactsIDsList = closedContactsIDsList;
  }

  public List<TruckDTO> getActiveTruckList() {
    return activeTruckList;
  }

  public void setActiveTruckList(List<TruckDTO> activeTruckList) {
    this.activeTruckList = activeTruckList;
  }

  public List<StopActionOrderDTO> getStopActionOrderList() {
    return stopActionOrderList;
  }

  public void setStopActionOrderList(List<StopActionOrderDTO> stopActionOrderList) {
    this.stopActionOrderList = stopActionOrderList;
  }

  public List<InvoiceLineTypeDTO> getInvoiceLineTypeList() {
    return invoiceLineTypeList;
  }

  public void setInvoiceLineTypeList(List<InvoiceLineTypeDTO> invoiceLineTypeList) {
    this.invoiceLineTypeList = invoiceLineTypeList;
  }

  public List<NextDeliveryInfoDTO> getNextDeliveryInfoList() {
    return nextDeliveryInfoList;
  }

  public void setNextDeliveryInfoList(List<NextDeliveryInfoDTO> nextDeliveryInfoList) {
    this.nextDeliveryInfoList = nextDeliveryInfoList;
  }

  /**
   * Checks the response and stores it, then returns the same instance it was given, possibly with
   * its error code replaced. An error code other than the success code or the no-data-found route
   * status returns at once with nothing written. With no-data-found, only the device record and
   * configuration are written before returning. With the success code, every save step below runs
   * in order. Database failures surface as the declared SQLException, and steps that completed
   * before the failure are not undone by this method.
   */
  public static MobileDeviceRestDataDTO storeDownloadInfo(MobileDeviceRestDataDTO mobDevData, Context context)
      throws SQLException {
    // An empty string means storing may continue. It becomes the incorrect-server-version code
    // when the compatibility check fails, and that skips the whole storing block below.
    String stopExecution = "";
    // The code is read once into this local. Every later comparison uses this value, so setting a
    // new code on the object, as the version check does, does not change how the checks below
    // branch. The code must be non-null for equals to be called on it.
    String errorCode = mobDevData.getErrorCode();
    // Only these two codes pass on to the version check. For example, a response carrying the
    // no-data-found code is still checked for server version and may still update the device
    // record and configuration.
    if (errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode()) ||
        errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {

      //Check ABSSolute version
      String absServerVersion = mobDevData.getAbssoluteVersion();
      // The server version reported in the response decides compatibility. If it fails, the object
      // goes back to the caller with the incorrect-server-version code and nothing is stored.
      if (!RouteAssistantApp.isABSSoluteVersionCompatible(absServerVersion)) {
        stopExecution = ErrorCodesEnum.CODE_INCORRECT_SERVER_VERSION.getErrorCode();
        mobDevData.setErrorCode(stopExecution);
      }
    } else {
      // Any other error code is handed back unchanged, with no database access at all.
      return mobDevData;
    }
    // Reached with a non-empty stopExecution only after a failed version check; in that case
    // control falls through to the final return.
    if (stopExecution.equals("")) {
      // An existing stored device record lends its id, so the download is written against that
      // record instead of using the id the server sent.
      MobileDeviceDataDTO currentDevDATA =
          DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData();
      // When no device record is stored yet, the id from the response is kept and is also
      // registered in app-wide state as the current mobile device ID. When a record exists, that
      // app-wide value is left as it is here.
      if (currentDevDATA != null) {
        mobDevData.setId(currentDevDATA.getId());
      } else {
        long id = mobDevData.getId();
        mobDevData.setId(id);
        RouteAssistantApp.setCurrentMobileDeviceID(id);
      }
      // The system user ID flows from the response into app state. The fields set after it flow
      // the other way: user name, password, device and plant codes, app version and a fixed app
      // name come from the running app and preferences and replace whatever the response held.
      RouteAssistantApp.setCurrentSystemUserID(mobDevData.getSystemUserID());
      mobDevData.setUserName(RouteAssistantApp.getCurrentUserName());
      mobDevData.setPassword(RouteAssistantApp.getCurrentPassword());
      mobDevData.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
      mobDevData.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
      // The version is read through the application context held by RouteAssistantApp, not through
      // the context parameter passed to this method.
      String applicationVersion =
          RouteAssistantApp.retrieveApplicationVersion(RouteAssistantApp.getContext());
      mobDevData.setAppVersion(applicationVersion);
      mobDevData.setAppName("RouteAssistantAndroid");
      String plantState = mobDevData.getPlantState();
      // Plant state is passed through Utils.safelyParseRestStringAttr and written back, so the
      // stored value is whatever that helper returns for the raw REST string.
      plantState = Utils.safelyParseRestStringAttr(plantState);
      mobDevData.setPlantState(plantState);
      String absServerVersion = mobDevData.getAbssoluteVersion();
      // The server version is reduced with its release and patch parts removed, then compared with
      // the threshold. A result of 90404 or more stores a UTC local date-time timestamp. A lower
      // result, for example 90403, takes the older long timestamp format.
      int absServVerNoPatch = Utils.getAbssoluteServerVersionNoReleaseOrPatch(absServerVersion);
      if (absServVerNoPatch >= 90404) {
        mobDevData.setLastTimestamp(ABSDateUtils.getLocalDateTimeUTC());
      } else {
        mobDevData.setLastTimestamp(Utils.getTsLongOldTimeFormat());
      }

      //Delete whole current configuration and create it again
      DatabaseHelper.getInstance().getConfigurationDbManager().deleteAllRecords();
      // Written after the configuration table is cleared and before the new configuration is
      // saved. The id chosen above decides which device record this write targets.
      DatabaseHelper.getInstance().getMobileDeviceDataDbManager().createOrUpdate(mobDevData);


      // Settled route IDs, used below to inactivate wearers and their inventories
      List<Long> settledRoutesIDList =
          DatabaseHelper.getInstance().getTransactionDBManager().getAllSettledRoutesIDList();

      //Now set configuration
      ConfigurationDTO.saveConfigList(mobDevData);

      // With the no-data-found code, processing stops here: the device record and configuration
      // are saved, and every list after this point is left as it was in the database.
      if (!errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
        return mobDevData;
      }

      // From here on the whole object is handed to one save method per record type, in a fixed
      // sequence. Reference data such as container types, contact lookups, products, finishing
      // methods, sizes and the MAAT header and detail lists is saved before routes.
      ContainerTypeDTO.saveContainerTypeList(mobDevData);
      ContainerDTO.saveContainerList(mobDevData);
      ContactResolutionDTO.saveContactResolution(mobDevData);
      ContactCategoryDTO.saveContactCategoriesList(mobDevData);
      ContactCauseDTO.saveContactCauseList(mobDevData);
      ContactPhraseDTO.saveContactPhrasesList(mobDevData);
      ContactPersonFunctionDTO.saveContactPersonFunctionList(mobDevData);
      ProductDTO.saveProductList(mobDevData);
      FinishingMethodDTO.saveFinishingMethodList(mobDevData);
      SizeDTO.saveSizeDefinitionList(mobDevData);
      MAATHeaderDTO.saveMaatHeaderList(mobDevData);
      MAATDetailDTO.saveMaatDetailList(mobDevData);
      // Route saving is the only step here that also receives the Android context passed into this
      // method.
      RouteDTO.saveRouteList(mobDevData, context);

      if (!errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
        return mobDevData;
      }
      // The local error code cannot have changed since it was read, so execution continues here
      // whenever the check above passed.
      ReasonCodeDTO.saveReasonCodeList(mobDevData);
      SeasonDTO.saveSeasonList(mobDevData);
      GradeDTO.saveGradeList(mobDevData);
      GenderDTO.saveGenderList(mobDevData);
      // The customer save returns the IDs of the customers it handled. These IDs scope the contact
      // person and contact inactivation a few lines below, so customers must be saved before those
      // steps run.
      List<Long> downloadedCustomerIDs = CustomerDTO.saveCustomerList(mobDevData);
      DeliveryPointDTO.saveDeliveryPointList(mobDevData);
      DepartmentDTO.saveDepartmentList(mobDevData);
      ConsumptionPointDTO.saveConsumptionPointList(mobDevData);

      // Existing contact persons for the downloaded customers are inactivated first, so that the
      // save on the next line writes the new set on top of them. Reversing the two calls would
      // inactivate the records just saved.
      DatabaseHelper.getInstance().getContactPersonDbMgr()
          .inactivateAllRecordsForCustomersDownloaded(downloadedCustomerIDs);
      ContactPersonDTO.saveContactPersonList(mobDevData);

      // The same inactivate-then-save order applies to contacts, again limited to the customer IDs
      // returned by the customer save.
      DatabaseHelper.getInstance().getContactDBManager()
          .inactivateAllRecordsForCustomersDownloaded(downloadedCustomerIDs);
      ContactDTO.saveContactList(mobDevData, null);

      WearerFunctionDTO.saveWearerFunctionList(mobDevData);
      TransactionTypeReasonDTO.saveTransactionTypeReasonList(mobDevData);
      LockerDTO.saveLockerList(mobDevData);
      ProductSizeDTO.saveProductSizeList(mobDevData);
      EmblemTemplateDTO.saveEmblemTemplateList(mobDevData);
      StandardInventoryDTO.saveStandardInventoryList(mobDevData);
      StatusDTO.saveStatusList(mobDevData);
      ModificationGroupDTO.saveModificationGroupList(mobDevData);
      ModificationDTO.saveModificationList(mobDevData);
      // Inactivation runs on what is stored before the wearer and inactive-wearer lists are
      // written. Moving it after those saves would let it reach wearers from this download on
      // settled routes.
      inactivateAllWearersAndWearerInventories(settledRoutesIDList);
      WearerDTO.saveWearerList(mobDevData);
      InactiveWearerDTO.saveInactiveWearerList(mobDevData);

      //Contract related
      deleteContractRelatedRecords();
      // Contract, contract product and customer product lists are saved only after the
      // contract-related tables have been cleared by the helper called just above.
      RSContractDTO.saveRsContractList(mobDevData);
      RSContractProdDTO.saveContractProdList(mobDevData);
      CustomerProductDTO.saveCustomerProductList(mobDevData);

      FlagDTO.saveFlagList(mobDevData);
      GarmentIDDTO.saveGarmentIDList(mobDevData);
      DeliveryPickUpDTO.saveDeliveryPickUpList(mobDevData);
      ReliefDriverDTO.saveReliefDriverList(mobDevData);

      // Unique-ID configuration, statements, open invoices and consumption point products are
      // saved with no clearing step in this method beforehand.
      UniqueIdConfigurationDTO.saveUniqueIdConfiguration(mobDevData);
      StatementDTO.saveStatementList(mobDevData);
      OpenInvoiceDTO.saveOpenInvoiceList(mobDevData);
      ConsumpPointProdDTO.saveConsumpPointProdList(mobDevData);

      FirstDeliverySchemeDTO.saveFirstDeliverySchemeList(mobDevData);
      // Both delivery-frequency saving and the QMGL save read from this object. The QMGL table was
      // already emptied by deleteContractRelatedRecords, so the QMGL rows stored afterwards come
      // from this download.
      DeliveryFrequencyDTO.saveDeliveryFrequencyList(mobDevData);
      RSContractProdQMGLDTO.saveRsContractProdQMGLDList(mobDevData);

      UISItemDTO.saveUISItemList(mobDevData);
      UISContentDTO.saveUisContentList(mobDevData);
      DeliveryPointImageDTO.saveDeliveryPointImageList(mobDevData);

      //MAAT tasks data
      deleteAllMatCarryUnits();
      // Saved right after deleteAllMatCarryUnits has emptied the carry-unit, carry-unit content
      // and MAT ID tables. Mat carry units are saved before MAT IDs.
      MatCarryUnitDTO.saveMatCarryUnitList(mobDevData);
      MatIDDTO.saveMatIDList(mobDevData);

      OrderPriorityDTO.saveOrderPriorities(mobDevData);

      // Truck stock, SBC history, active trucks, stop action orders, invoice line types and
      // next-delivery info are saved last. This method runs no delete or inactivate step before
      // them.
      TruckStockDTO.saveTruckStockList(mobDevData);
      CustomerSBCHistoryDTO.saveCustomerSBCHistoryList(mobDevData);

      TruckDTO.saveActiveTruckList(mobDevData);
      StopActionOrderDTO.saveStopActionOrderList(mobDevData);
      InvoiceLineTypeDTO.saveInvoiceLineTypeDTOList(mobDevData);
      NextDeliveryInfoDTO.saveNextDeliveryInfoDTOList(mobDevData);
    }
    // The same instance that was passed in is returned. Depending on the path taken, its id,
    // identity fields, timestamp, plant state or error code may have been changed along the way.
    return mobDevData;
  }

  /**
   * Empties three tables in a fixed order: carry-unit contents, MAT IDs, then carry units. The
   * only caller is storeDownloadInfo, which calls it just before saving the mat carry unit and MAT
   * ID lists, so no rows from an earlier download remain alongside the new ones.
   */
  private static void deleteAllMatCarryUnits() {
    DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getMatIDDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getMatCarryUnitDBManager().deleteAllRecords();
  }

  /**
   * Empties six contract-related tables, among them the per-customer contract, contract product,
   * QMGL and complementary delivery frequency tables. storeDownloadInfo calls it just before the
   * contract, contract product and customer product saves. Later saves in that method then refill
   * the QMGL table.
   */
  private static void deleteContractRelatedRecords() {
    DatabaseHelper.getInstance().getRSCPerCustomerDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getContractProdInsPDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getContractProdChngDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getContractProdDelFDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getRSContractProdQmglDBManager().deleteAllRecords();
    DatabaseHelper.getInstance().getRSContractProdComplDelFreqDBManager().deleteAllRecords();
  }

  /**
   * Takes the settled route IDs collected before the download was saved. The list must be
   * non-null, because isEmpty is called on it directly.
   */
  private static void inactivateAllWearersAndWearerInventories(List<Long> settledRoutesIDList) {
    //Set the wearers and their inventories to inactive for the given route IDs
    if (!settledRoutesIDList.isEmpty()) {
      // Wearers are inactivated before their inventories, and both calls use the same route ID
      // list.
      DatabaseHelper.getInstance().getWearerDBMgr().inactivateAllRecords(settledRoutesIDList);
      DatabaseHelper.getInstance().getWearerInventoryDBMgr()
          .inactivateAllRecords(settledRoutesIDList);
    }
  }
}

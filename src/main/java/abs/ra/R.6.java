package abs.ra;

public final class R {

  public static final class string {

    public static final int txtAddWearerInvAddProduct = 2131887232;

    public static final int txtAddWearerInvDecreaseInv = 2131887233;

    public static final int txtAddWearerInvExchangeProduct = 2131887234;

    public static final int txtAddWearerInvExchangeSize = 2131887235;

    public static final int txtAddWearerInvIncreaseInv = 2131887236;

    public static final int txtAddWearerInvQuitProduct = 2131887237;

    public static final int txtAddWearerInvReplaceWIL = 2131887238;

    public static final int txtAddWearerProductChgWeek = 2131887239;

    public static final int txtAddWearerProductEmblemTemplate = 2131887240;

    public static final int txtAddWearerProductFinMethod = 2131887241;

    public static final int txtAddWearerProductMaxInv = 2131887242;

    public static final int txtAddWearerProductProduct = 2131887243;

    public static final int txtAddWearerProductReason = 2131887244;

    public static final int txtAddWearerProductRemark = 2131887245;

    public static final int txtAddWearerProductSize = 2131887246;

    public static final int txtAdded = 2131887247;

    public static final int txtAdministrative = 2131887248;

    public static final int txtAll = 2131887249;

    public static final int txtAllTasksReviewed = 2131887250;

    public static final int txtAmount = 2131887251;

    public static final int txtAmountCollected = 2131887252;

    public static final int txtAmountToApply = 2131887253;

    public static final int txtAmountsToDeliver = 2131887254;

    public static final int txtAntennaPower = 2131887255;

    public static final int txtAppVersion = 2131887256;

    public static final int txtApplied = 2131887257;

    public static final int txtApplyInvoices = 2131887258;

    public static final int txtApproved = 2131887259;

    public static final int txtAutoSoil = 2131887260;

    public static final int txtAutoUpload = 2131887261;

    public static final int txtBM2RDesc = 2131887262;

    public static final int txtBM3RDesc = 2131887263;

    public static final int txtBM3RWDesc = 2131887264;

    public static final int txtBM3WDesc = 2131887265;

    public static final int txtBM4WDesc = 2131887266;

    public static final int txtBM6Billing = 2131887267;

    public static final int txtBM6CircInv = 2131887268;

    public static final int txtBM6Delivery = 2131887269;

    public static final int txtBMDDesc = 2131887270;

    public static final int txtBMFDesc = 2131887271;

    public static final int txtBMGDesc = 2131887272;

    public static final int txtBMMDesc = 2131887273;

    public static final int txtBarcodeProof = 2131887274;

    public static final int txtBillForLoss = 2131887275;

    public static final int txtBilling = 2131887276;

    public static final int txtBillingQty = 2131887277;

    public static final int txtCamera = 2131887278;

    public static final int txtChangeFrom = 2131887279;

    public static final int txtChanged = 2131887280;

    public static final int txtCheckStatus = 2131887281;

    public static final int txtChgPerWeek = 2131887282;

    public static final int txtChoose = 2131887283;

    public static final int txtClean = 2131887284;

    public static final int txtConfirmAll = 2131887285;

    public static final int txtConfirmMatCarryUnitReasonCode = 2131887286;

    public static final int txtConsumptionPoint = 2131887287;

    public static final int txtContact = 2131887288;

    public static final int txtContactNotes = 2131887289;

    public static final int txtCreditInFull = 2131887290;

    public static final int txtCreditingInvoiceInFull = 2131887291;

    public static final int txtCurrentProducts = 2131887292;

    public static final int txtCurrentSize = 2131887293;

    public static final int txtCustomerName = 2131887294;

    public static final int txtDEXDesc = 2131887295;

    public static final int txtDebugMode = 2131887296;

    public static final int txtDefaultGrade = 2131887297;

    public static final int txtDefaultTemplate = 2131887298;

    public static final int txtDeletingRoute = 2131887299;

    public static final int txtDeliver = 2131887300;

    public static final int txtDelivered = 2131887301;

    public static final int txtDelivery = 2131887302;

    public static final int txtDeliveryCollection = 2131887303;

    public static final int txtDeliveryDay = 2131887304;

    public static final int txtDeliveryDays = 2131887305;

    public static final int txtDeliveryLater = 2131887306;

    public static final int txtDeliveryNotes = 2131887307;

    public static final int txtDeliveryNow = 2131887308;

    public static final int txtDepartment = 2131887309;

    public static final int txtDeptNr = 2131887310;

    public static final int txtDescription = 2131887311;

    public static final int txtDollarAmount = 2131887312;

    public static final int txtDownloads = 2131887313;

    public static final int txtDriverName = 2131887314;

    public static final int txtDrivingDate = 2131887315;

    public static final int txtDue = 2131887316;

    public static final int txtEditModeSettings = 2131887317;

    public static final int txtEmail = 2131887318;

    public static final int txtEmailInvoices = 2131887319;

    public static final int txtEmailOf = 2131887320;

    public static final int txtEmptyDB = 2131887321;

    public static final int txtEnterLossQuantity = 2131887322;

    public static final int txtEnterRemark = 2131887323;

    public static final int txtErdDate = 2131887324;

    public static final int txtExchange = 2131887325;

    public static final int txtExchangeStyleProduct = 2131887326;

    public static final int txtExport = 2131887327;

    public static final int txtExportDB = 2131887328;

    public static final int txtExportingDB = 2131887329;

    public static final int txtFirstName = 2131887330;

    public static final int txtFollowUpNotes = 2131887331;

    public static final int txtFor = 2131887332;

    public static final int txtFullName = 2131887333;

    public static final int txtFuture = 2131887334;

    public static final int txtGARMDesc = 2131887335;

    public static final int txtGainReason = 2131887336;

    public static final int txtGallery = 2131887337;

    public static final int txtGarmentLossProtection = 2131887338;

    public static final int txtGarmentMaintenanceProtection = 2131887339;

    public static final int txtGarmentOrder = 2131887340;

    public static final int txtGarmentRepairProtection = 2131887341;

    public static final int txtGarmentSetupProtection = 2131887342;

    public static final int txtGender = 2131887343;

    public static final int txtHeaderAdjusted = 2131887344;

    public static final int txtHeaderChargesFutureInvoice = 2131887345;

    public static final int txtHeaderContainers = 2131887346;

    public static final int txtHeaderPreb = 2131887347;

    public static final int txtHeaderToBeDelivered = 2131887348;

    public static final int txtHigh = 2131887349;

    public static final int txtIDCode = 2131887350;

    public static final int txtIn = 2131887351;

    public static final int txtIncompleteDelivery = 2131887352;

    public static final int txtIncreaseInvCircInvQty = 2131887353;

    public static final int txtIncreaseInvCurrent = 2131887354;

    public static final int txtIncreaseInvFuture = 2131887355;

    public static final int txtIncreaseInvMaxInvQty = 2131887356;

    public static final int txtInsertPassForDB = 2131887357;

    public static final int txtInstructionsUpdated = 2131887358;

    public static final int txtInvDetTax = 2131887359;

    public static final int txtInvDetTotal = 2131887360;

    public static final int txtInvNr = 2131887361;

    public static final int txtInvSubTotal = 2131887362;

    public static final int txtInventoryEquals = 2131887363;

    public static final int txtInvoiceNo = 2131887364;

    public static final int txtIssued = 2131887365;

    public static final int txtLastName = 2131887366;

    public static final int txtLastScanned = 2131887367;

    public static final int txtLoadCleanReturnMatsHeader = 2131887368;

    public static final int txtLoadMatCarryUnitAsExtraUnit = 2131887369;

    public static final int txtLoadingUndeliverable = 2131887370;

    public static final int txtLocation = 2131887371;

    public static final int txtLos = 2131887372;

    public static final int txtLoss = 2131887373;

    public static final int txtLossCharge = 2131887374;

    public static final int txtLow = 2131887375;

    public static final int txtMBYOCharging = 2131887376;

    public static final int txtMarkingUndeliverable = 2131887377;

    public static final int txtMatCarryUnits = 2131887378;

    public static final int txtMaterialLossPercentage = 2131887379;

    public static final int txtMaterialMaintenancePercentage = 2131887380;

    public static final int txtMaxInv = 2131887381;

    public static final int txtMedium = 2131887382;

    public static final int txtMinUsage = 2131887383;

    public static final int txtMinimumCost = 2131887384;

    public static final int txtMissing = 2131887385;

    public static final int txtMobileRestServices = 2131887386;

    public static final int txtMultiReadUHF = 2131887387;

    public static final int txtMultiple = 2131887388;

    public static final int txtNearbyDevices = 2131887389;

    public static final int txtNeeded = 2131887390;

    public static final int txtNetSalesValue = 2131887391;

    public static final int txtNewItemGrade = 2131887392;

    public static final int txtNewSize = 2131887393;

    public static final int txtNextDelDate = 2131887394;

    public static final int txtNextDelQty = 2131887395;

    public static final int txtNoDelivery = 2131887396;

    public static final int txtNoGenderDefined = 2131887397;

    public static final int txtNoGradeDefined = 2131887398;

    public static final int txtNoOfItems = 2131887399;

    public static final int txtNoReasonDefined = 2131887400;

    public static final int txtNoScannedItems = 2131887401;

    public static final int txtNoSignatureRequired = 2131887402;

    public static final int txtNone = 2131887403;

    public static final int txtNotReturnedItems = 2131887404;

    public static final int txtNotUniqueItems = 2131887405;

    public static final int txtNowReturned = 2131887406;

    public static final int txtOff = 2131887407;

    public static final int txtOkDoNotReturn = 2131887408;

    public static final int txtOn = 2131887409;

    public static final int txtOnSite = 2131887410;

    public static final int txtOnce = 2131887411;

    public static final int txtOptionallyOverrule = 2131887412;

    public static final int txtOrdered = 2131887413;

    public static final int txtOrderedItems = 2131887414;

    public static final int txtOut = 2131887415;

    public static final int txtOverdue = 2131887416;

    public static final int txtPONumber = 2131887417;

    public static final int txtPayThisAmount = 2131887418;

    public static final int txtPaymentType = 2131887419;

    public static final int txtPaymentVerification = 2131887420;

    public static final int txtPhone = 2131887421;

    public static final int txtPickUp = 2131887422;

    public static final int txtPickedUp = 2131887423;

    public static final int txtPieces = 2131887424;

    public static final int txtPlanned = 2131887425;

    public static final int txtPleaseSelectReasonCodeQuit = 2131887426;

    public static final int txtPool = 2131887427;

    public static final int txtPoweredBy = 2131887428;

    public static final int txtPreparingData = 2131887429;

    public static final int txtPreparingRoutes = 2131887430;

    public static final int txtPreviewRoute = 2131887431;

    public static final int txtPrice = 2131887432;

    public static final int txtPriority = 2131887433;

    public static final int txtProductsToDeliver = 2131887434;

    public static final int txtRSBilling = 2131887435;

    public static final int txtRSChanges = 2131887436;

    public static final int txtRSDelivery = 2131887437;

    public static final int txtRSFinishing = 2131887438;

    public static final int txtRSList = 2131887439;

    public static final int txtRanking = 2131887440;

    public static final int txtRealQty = 2131887441;

    public static final int txtReasonCode = 2131887442;

    public static final int txtRemark = 2131887443;

    public static final int txtRemarks = 2131887444;

    public static final int txtRent = 2131887445;

    public static final int txtRental = 2131887446;

    public static final int txtRentalCost = 2131887447;

    public static final int txtRep = 2131887448;

    public static final int txtRepLos = 2131887449;

    public static final int txtRepLosRes = 2131887450;

    public static final int txtRepRes = 2131887451;

    public static final int txtRepair = 2131887452;

    public static final int txtReplaceCirc = 2131887453;

    public static final int txtReplaceMax = 2131887454;

    public static final int txtReplacement = 2131887455;

    public static final int txtReplacementPrice = 2131887456;

    public static final int txtRes = 2131887457;

    public static final int txtResLos = 2131887458;

    public static final int txtResidualValue = 2131887459;

    public static final int txtReturn = 2131887460;

    public static final int txtRouteAssistant = 2131887461;

    public static final int txtRuin = 2131887462;

    public static final int txtSALDesc = 2131887463;

    public static final int txtSERDesc = 2131887464;

    public static final int txtSTODesc = 2131887465;

    public static final int txtSale = 2131887466;

    public static final int txtScan = 2131887467;

    public static final int txtScanMatCarryUnit = 2131887468;

    public static final int txtScanUnload = 2131887469;

    public static final int txtScanned = 2131887470;

    public static final int txtScannedItems = 2131887471;

    public static final int txtScreenDelivery = 2131887472;

    public static final int txtSeason = 2131887473;

    public static final int txtSeasonalItem = 2131887474;

    public static final int txtSecure = 2131887475;

    public static final int txtSeeAll = 2131887476;

    public static final int txtSelect = 2131887477;

    public static final int txtSelectSize = 2131887478;

    public static final int txtSettingsMode = 2131887479;

    public static final int txtShowDetails = 2131887480;

    public static final int txtSkip = 2131887481;

    public static final int txtSlash = 2131887482;

    public static final int txtSoil = 2131887483;

    public static final int txtSoilCount = 2131887484;

    public static final int txtSrNr = 2131887485;

    public static final int txtSrc = 2131887486;

    public static final int txtStartDate = 2131887487;

    public static final int txtStatementNo = 2131887488;

    public static final int txtStatus = 2131887489;

    public static final int txtStillToApply = 2131887490;

    public static final int txtStillToBeReturned = 2131887491;

    public static final int txtStopFilter = 2131887492;

    public static final int txtStorage = 2131887493;

    public static final int txtStoreAsDefaultSetting = 2131887494;

    public static final int txtSummary = 2131887495;

    public static final int txtSurcharge = 2131887496;

    public static final int txtSyncContactData = 2131887497;

    public static final int txtSynchronizeDeliveryPointImages = 2131887498;

    public static final int txtTSLConnecting = 2131887499;

    public static final int txtTabAll = 2131887500;

    public static final int txtTabNonGarments = 2131887501;

    public static final int txtTabSales = 2131887502;

    public static final int txtTitle = 2131887503;

    public static final int txtTotal = 2131887504;

    public static final int txtTotalApplied = 2131887505;

    public static final int txtTotalCost = 2131887506;

    public static final int txtTotalToBeCredited = 2131887507;

    public static final int txtTotalToPay = 2131887508;

    public static final int txtTransactionDate = 2131887509;

    public static final int txtTube = 2131887510;

    public static final int txtUnapplyInvoices = 2131887511;

    public static final int txtUndoEmailInvoices = 2131887512;

    public static final int txtUnknown = 2131887513;

    public static final int txtUpdateDeliveryInstructions = 2131887514;

    public static final int txtUploadInterval = 2131887515;

    public static final int txtUsage = 2131887516;

    public static final int txtUsedReasonCode = 2131887517;

    public static final int txtViewModeSettings = 2131887518;

    public static final int txtWash = 2131887519;

    public static final int txtWearer = 2131887520;

    public static final int txtWearerAdmin = 2131887521;

    public static final int txtWearerBankLocker = 2131887522;

    public static final int txtWearerConsPoint = 2131887523;

    public static final int txtWearerDepartment = 2131887524;

    public static final int txtWearerDetailsReturnItems = 2131887525;

    public static final int txtWearerEmblemName = 2131887526;

    public static final int txtWearerFunction = 2131887527;

    public static final int txtWearerInvChanges = 2131887528;

    public static final int txtWearerInvCirculating = 2131887529;

    public static final int txtWearerInvMax = 2131887530;

    public static final int txtWearerInventory = 2131887531;

    public static final int txtWearerName = 2131887532;

    public static final int txtWearerNr = 2131887533;

    public static final int txtWeekly = 2131887534;

    public static final int txtWeeklyUsage = 2131887535;

    public static final int txtWeeksToGo1 = 2131887536;

    public static final int txtWeeksToGo2 = 2131887537;

    public static final int txtWeight = 2131887538;

    public static final int txtWoClosed = 2131887539;

    public static final int txtWoOpenInProgress = 2131887540;

    public static final int txt_power = 2131887541;

    public static final int typeTSL1128 = 2131887542;

    public static final int typeTSL1166 = 2131887543;

    public static final int undeliverable = 2131887544;

    public static final int undelivered = 2131887545;

    public static final int undoReplacementMsg = 2131887546;

    public static final int undoUpdateMsg = 2131887547;

    public static final int unitPrice = 2131887548;

    public static final int unknownContainerType = 2131887549;

    public static final int uploadRouteTransaction = 2131887550;

    public static final int urgent = 2131887551;

    public static final int user_name = 2131887552;

    public static final int valueWillBeReset = 2131887553;

    public static final int viewRoute = 2131887554;

    public static final int viewScannedProducts = 2131887555;

    public static final int viewed = 2131887556;

    public static final int visited = 2131887557;

    public static final int warningNewEmblemTemplateNotInEffect = 2131887558;

    public static final int wearerName = 2131887559;

    public static final int wearerNo = 2131887560;

    public static final int wearerNumberAlreadyInUse = 2131887561;

    public static final int wearerProdBtnReplaceAll = 2131887562;

    public static final int wearerProdBtnReplaceLoss = 2131887563;

    public static final int wearerProdChanges = 2131887564;

    public static final int wearerProdCircInv = 2131887565;

    public static final int wearerProdGrade = 2131887566;

    public static final int wearerProdMBYO = 2131887567;

    public static final int wearerProdMaxInv = 2131887568;

    public static final int wearerProdQuitDate = 2131887569;

    public static final int wearerProdRemark = 2131887570;

    public static final int wearerProdbtnIncreaseDec = 2131887571;

    public static final int wearerProdbtnSizeExchange = 2131887572;

    public static final int wearerProdbtnStyleExchange = 2131887573;

    public static final int wearerProductCode = 2131887574;

    public static final int wearerProductEmblemTemplate = 2131887575;

    public static final int wearerProductFinMethod = 2131887576;

    public static final int wearerProductSize = 2131887577;

    public static final int wednesday = 2131887578;

    public static final int workPhone = 2131887579;

    public static final int yes = 2131887580;

    private string() {}
  }

  public static final class style {

    public static final int ABSMaterialDesign3Theme = 2131951616;

    public static final int AppTheme = 2131951629;

    public static final int AppTheme_AppBarOverlay = 2131951630;

    public static final int CustomMenuItem = 2131951910;

    public static final int CustomMenuItemStyle = 2131951911;

    public static final int LineDivider = 2131951912;

    public static final int LineDividerBlue = 2131951913;

    public static final int LineDividerThickBlue = 2131951914;

    public static final int MaterialAlertDialog_App = 2131951915;

    public static final int MaterialAlertDialog_App_Title_Text = 2131951916;

    public static final int RaActionBarStyle = 2131951951;

    public static final int RaDialogStyle = 2131951952;

    public static final int RaEditTextStyle = 2131951953;

    public static final int RaListViewStyle = 2131951954;

    public static final int RaMaterialButton = 2131951955;

    public static final int RaMaterialIconButton = 2131951956;

    public static final int RaMaterialLargeTitle = 2131951957;

    public static final int RaMaterialMediumTitle = 2131951958;

    public static final int RaMaterialPopupMenu = 2131951959;

    public static final int RaMaterialRadioButton = 2131951960;

    public static final int RaMaterialSwitch = 2131951961;

    public static final int RaMaterialToolbar = 2131951962;

    public static final int RaMaterialToolbarOverflow = 2131951963;

    public static final int RaMenuItemTextColor = 2131951964;

    public static final int RaSquareMaterialButton = 2131951965;

    public static final int RadioButtonStyle = 2131951966;

    public static final int ShapeAppearance_App_MediumComponent = 2131951984;

    public static final int ShapeAppearance_SquareButton = 2131952028;

    public static final int SpinnerItem = 2131952048;

    public static final int SpinnerItem_DropDownItem = 2131952049;

    public static final int ThemeOverlay_App_MaterialAlertDialog = 2131952280;

    public static final int TransparentBackgroundButtonStyle = 2131952395;

    public static final int WhiteBoldText = 2131952396;

    public static final int actionBarOverFlowButtonStyle = 2131952781;

    public static final int actionBarOverFlowMenuTextStyle = 2131952782;

    public static final int textCounterStyle1 = 2131952783;

    public static final int textTitleStyle = 2131952784;

    public static final int textViewGeneralValue3Style = 2131952785;

    public static final int textViewGeneralValueStyle = 2131952786;

    public static final int textViewGeneralValueStyleRed = 2131952787;

    public static final int textViewHeader2BoldStyle = 2131952788;

    public static final int textViewHeaderBlueBoldStyle = 2131952789;

    public static final int textViewHeaderBoldStyle = 2131952790;

    public static final int textViewHeaderBoldStyle2 = 2131952791;

    public static final int textViewHeaderStyle = 2131952792;

    public static final int textViewHeaderTitleStyle = 2131952793;

    public static final int textViewListLine1BlueStyle = 2131952794;

    public static final int textViewListLine1Style = 2131952795;

    public static final int textViewListLine1Style2 = 2131952796;

    public static final int textViewListLine1Style2White = 2131952797;

    public static final int textViewListLine1StyleWhite = 2131952798;

    public static final int textViewListLine2BlueStyle = 2131952799;

    public static final int textViewListLine2RedStyle = 2131952800;

    public static final int textViewListLine2Style = 2131952801;

    public static final int textViewListLine2StyleBold = 2131952802;

    public static final int textViewListLine2StyleWhite = 2131952803;

    public static final int textViewListLine3BlueStyle = 2131952804;

    public static final int textViewListLine3Style = 2131952805;

    public static final int textViewListLine3StyleWhite = 2131952806;

    public static final int textViewListLine4Style = 2131952807;

    public static final int textViewListLineStatus = 2131952808;

    public static final int textViewTitleBlueBoldStyle2 = 2131952809;

    public static final int textViewTitleWhiteBoldStyle1 = 2131952810;

    public static final int textViewTitleWhiteBoldStyle2 = 2131952811;

    private style() {}
  }

  public static final class styleable {

    public static final int[] CircularProgressBar = { 2130903400, 2130903401, 2130903402, 2130903403, 2130903404 };

    public static final int CircularProgressBar_cpb_background_progressbar_color = 0;

    public static final int CircularProgressBar_cpb_background_progressbar_width = 1;

    public static final int CircularProgressBar_cpb_progress = 2;

    public static final int CircularProgressBar_cpb_progressbar_color = 3;

    public static final int CircularProgressBar_cpb_progressbar_width = 4;

    private styleable() {}
  }

  public static final class xml {

    public static final int file_paths = 2132082688;

    private xml() {}
  }
}

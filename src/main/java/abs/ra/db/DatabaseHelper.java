package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.BusinessHoursDTO;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConfigurationDetailDTO;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ConsumpPointProdDelDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.ContactCategoryDTO;
import abs.ra.dao.ContactCauseDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactFollowUpNoteDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContactPersonFunctionDTO;
import abs.ra.dao.ContactPhraseDTO;
import abs.ra.dao.ContactResolutionDTO;
import abs.ra.dao.ContainerDTO;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.CustomerProdDelFDTO;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.CustomerSBCHistoryDTO;
import abs.ra.dao.DeliveryFrequencyDTO;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.DevicePreferences;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.FirstDeliverySchemeDTO;
import abs.ra.dao.FlagDTO;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.GenderDTO;
import abs.ra.dao.GlobalDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.InactiveWearerDTO;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.InvoiceLineTypeDTO;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.LogDb;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.MAATHeaderDTO;
import abs.ra.dao.MatCarryUnitContentDTO;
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
import abs.ra.dao.RSCPerCustomerDTO;
import abs.ra.dao.RSContractDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.RSContractProdComplDelFreqDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdDelFDTO;
import abs.ra.dao.RSContractProdInsPDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.ReliefDriverDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SafetyDTO;
import abs.ra.dao.SeasonDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.SoilTicketLineDTO;
import abs.ra.dao.StandardInventoryDTO;
import abs.ra.dao.StatementDTO;
import abs.ra.dao.StatementLineDTO;
import abs.ra.dao.StatusDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.TransactionTypeReasonDTO;
import abs.ra.dao.TransportItemDTO;
import abs.ra.dao.UISContentDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.dao.UniqueIdConfigurationDTO;
import abs.ra.dao.WearerAccountabilityDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.dao.WearerInventoryModDTO;
import abs.ra.dao.WorkOrderDTO;
import abs.ra.dao.WorkOrderLineDTO;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends OrmLite's SQLite open helper, so Android calls onCreate, onUpgrade and onOpen while
 * opening the file, and getConnectionSource() is the handle every DAO here is built on. The DAO
 * fields belong to the instance, so a helper built after releaseHelper starts with none of them.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Fully qualified class name, used as the log tag in every RaLog.e call in this class.
     */
    public static final String TAG = DatabaseHelper.class.getName();

    /**
     * File name that SQLiteOpenHelper opens in the app's database directory; renaming it would
     * make the app start from a new empty file and leave the old one behind.
     */
    public static final String DATABASE_NAME = "routeAssistDB";
    // whenever you change pojo classes, you have to change this version or you won't get your changes into the DB
    public static final int DATABASE_VERSION = 1317;

    /**
     * Kept only so onUpgrade can read the installed application version string.
     */
    private Context context;

    /**
     * Each DAO field below starts null, is filled by its getter on the first call, and is then
     * returned unchanged. If building the DAO throws, the field stays null, the getter returns
     * null, and the next call tries again.
     */
    private RouteDBManager routeDAO = null;
    private StopDBManager stopDAO = null;
    private StopDataDBManager stopDataDAO = null;
    private InvoiceDBManager invoiceDAO = null;
    private InvoiceLineDBManager invoiceLineDAO = null;
    private ProductDBManager productDAO = null;
    private ContactPersonDBManager contactPersonDAO = null;
    private CustomerDBManager customerDAO = null;
    private SafetyDBManager safetyDAO = null;
    private MobileDeviceDataDBManager mobileDeviceDataDAO = null;
    private DevicePreferencesDBManager devicePreferencesDAO = null;
    private ConfigurationDBManager configurationDAO = null;
    /**
     * Unlike its neighbours, this is a plain OrmLite Dao keyed by Long, with no project-specific
     * manager type.
     */
    private Dao<ConfigurationDetailDTO, Long> configDetailDAO = null;
    private BusinessHourDBManager businessHourDAO = null;
    /**
     * Built for the ReasonCodeDTO table by getAdjustmentReasonDBManager.
     */
    private AdjustmentReasonDBManager adjustmentReasonDAO = null;
    private SeasonDBManager seasonDAO = null;
    private TransactionDBManager transactionDAO = null;
    private LogDbManager logDbDAO = null;
    private ContainerTypeDBManager containerTypeDAO = null;
    private TransportItemsDBManager transportItemsDAO = null;
    private ContactDBManager contactDAO = null;
    private ContactCategoryDBManager contactCategoryDAO = null;
    private ContactResolutionDBManager contactResolutionDAO = null;
    private ContactCauseDBManager contactCauseDAO = null;
    private ContactPhraseDBManager contactPhraseDAO = null;
    private TransactionTypeReasonDBManager transactionTypeReasonDAO = null;
    private DepartmentDBManager departmentDAO = null;
    private WearerFunctionDBManager wearerFunctionDAO = null;
    private EmblemTemplateDBManager emblemTemplateDAO = null;
    private FinishingMethodDBManager finishingMethodDAO = null;
    private SizeDBManager sizeDAO = null;
    private ProductSizeDBManager productSizeDAO = null;
    private CustomerProductDBManager custProdDAO = null;
    private WearerDBManager wearerDAO = null;
    private WearerInventoryDBManager wearerInventoryDAO = null;
    private LockerDBManager lockerDAO = null;
    private FlagDBManager flagsDAO = null;
    private GarmentIDDBManager garmentIDDAO = null;
    private StandardInventoryDBManager standardInventoryDAO = null;
    private ContactPersonFunctionDBManager contactPersonFunctionDAO = null;
    private ContainerDBManager containerDAO = null;
    private GlobalDBManager globalDAO = null;
    /**
     * Shared helper returned by getInstance; releaseHelper sets it back to null so the next
     * getInstance builds a fresh one.
     */
    private static DatabaseHelper helperInstance = null;
    private ConsumptionPointDBManager consumptionPointDAO = null;
    private DeliveryNoteDBManager deliveryNoteDAO = null;
    private DeliveryPointDBManager deliveryPointDAO = null;
    private DeliveryPickUpDBManager deliveryPickUpDAO = null;
    private ReliefDriverDBManager reliefDriverDAO = null;
    private StatusDBManager statusDAO = null;
    private WorkOrderDBManager workOrderDAO = null;
    private WorkOrderLineDBManager workOrderLineDAO = null;
    private UniqueIdConfigurationDBManager uniqueIdConfigDAO = null;
    private InactiveWearerDBManager inactiveWearerDAO = null;
    private SoilTicketLineDBManager soilTicketLineDAO = null;
    private WearerAccountabilityDBManager wearerAccountabilityDAO = null;
    private StatementDBManager statementDAO = null;
    private StatementLineDBManager statementLineDAO = null;
    private OpenInvoiceDBManager openInvoiceDAO = null;
    private ModificationGroupDBManager modificationGroupDAO = null;
    private ModificationDBManager modificationDAO = null;
    private WearerInventoryModDBManager wearerInventoryModDAO = null;
    private GradeDBManager gradeDAO = null;
    private GenderDBManager genderDAO = null;
    private CustomerProdChngDBManager customerProdChngDAO = null;
    private CustomerProdDelFDBManager customerProdDelFDAO = null;
    private CustomerProdInsPDBManager customerProdInsPDAO = null;
    private ConsumpPointProdDBManager consumpPointProdDAO = null;
    private ConsumpPointProdDelDBManager consumpPointProdDelDAO = null;
    private RSContractDBManager contractDAO = null;
    private RSContractProdDBManager contractProdDAO = null;
    private RSContractProdChngDBManager contractProdChngDAO = null;
    private RSContractProdDelFDBManager contractProdDelFDAO = null;
    private RSContractProdInsPDBManager contractProdInsPDAO = null;
    private RSCPerCustomerDBManager rscPerCustomerDAO = null;
    private FirstDeliverySchemeDBManager firstDeliverySchemeDAO = null;
    private DeliveryFrequencyDBManager deliveryFrequencyDAO = null;
    private RSContractProdQMGLDBManager rsContractProdQmglDAO = null;
    private ContactFollowUpNoteDBManager contactFollowUpNoteDAO = null;
    private RSContractProdComplDelFreqDBManager rsContractProdComplDelFreqDAO = null;
    private DeliveryPointImageDBManager deliveryPointImageDAO = null;
    private UISItemDBManager uisItemDAO = null;
    private UISContentDBManager uisContentDAO = null;
    private MAATDetailDBManager maatDetailDAO = null;
    private MAATHeaderDBManager maatHeaderDBManagerDAO = null;
    private MatCarryUnitDBManager matCarryUnitDBManagerDAO = null;
    private MatIDDBManager matIDDBManagerDAO = null;
    private MatCarryUnitContentDBManager matCarryUnitContentDBManagerDAO = null;
    private OrderPriorityDBManager orderPriorityDBManagerDAO = null;
    private TruckStockDBManager truckStockDBManagerDAO = null;
    private CustomerSBCHistoryDBManager customerSBCHistoryDBManagerDAO = null;
    private TruckDBManager truckDBManagerDAO = null;
    private StopActionOrderDBManager stopActionOrderDBManager = null;
    private InvoiceLineTypeDBManager invoiceLineTypeDBManager = null;
    private NextDeliveryInfoDBManager nextDeliveryInfoDBManager = null;

    /**
     * Passes a null cursor factory, so SQLite's default cursors are used. Constructing the helper
     * does not open the file; onCreate or onUpgrade runs later, on the first request for a
     * readable or writable database.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Calling this early binds the shared helper to RouteAssistantApp's context before any DAO
     * getter runs; it does not itself open the database file.
     */
    public static void init() {
        getInstance(); // creates the shared DatabaseHelper instance
    }

    /**
     * static accessor to retrieve the DatabaseHelper
     */
    public static DatabaseHelper getInstance() {
        // Lazily builds the helper on the first call with RouteAssistantApp.getContext(); every
        // later call returns the same object until releaseHelper clears it.
        if (helperInstance == null) {
            helperInstance = new DatabaseHelper(RouteAssistantApp.getContext());
        }
        // Never null on return, because a null field is replaced just above.
        return helperInstance;
    }

    /**
     * call this method ad hoc where you might want to release the helper for garbage collection
     */
    public void releaseHelper() {
        // Acts on the static helper, not on this object, so it can be called through any
        // reference. DAOs obtained from the closed helper still point at its connection source;
        // fetch new ones through getInstance afterwards.
        if (helperInstance != null) {
            helperInstance.close();
            // Clearing the field makes the next getInstance construct a new helper whose DAO
            // fields all start empty.
            helperInstance = null;
        }
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here
     * to create the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Runs once on a fresh install, inside SQLiteOpenHelper's create transaction. Tables are
        // created in this fixed order; createTablesIfNotExist lists the same entities in the same
        // order, so a new entity goes into both lists.
        try {
            TableUtils.createTable(connectionSource, MobileDeviceDataDTO.class);
            TableUtils.createTable(connectionSource, RouteDTO.class);
            TableUtils.createTable(connectionSource, CustomerDTO.class);
            TableUtils.createTable(connectionSource, StopDTO.class);
            TableUtils.createTable(connectionSource, StopDataDTO.class);
            TableUtils.createTable(connectionSource, InvoiceDTO.class);
            TableUtils.createTable(connectionSource, InvoiceLineDTO.class);
            TableUtils.createTable(connectionSource, ProductDTO.class);
            TableUtils.createTable(connectionSource, ContactPersonDTO.class);
            TableUtils.createTable(connectionSource, SafetyDTO.class);
            TableUtils.createTable(connectionSource, DevicePreferences.class);
            TableUtils.createTable(connectionSource, ConfigurationDTO.class);
            TableUtils.createTable(connectionSource, ConfigurationDetailDTO.class);
            TableUtils.createTable(connectionSource, BusinessHoursDTO.class);
            TableUtils.createTable(connectionSource, ReasonCodeDTO.class);
            TableUtils.createTable(connectionSource, SeasonDTO.class);
            TableUtils.createTable(connectionSource, TransactionDTO.class);
            TableUtils.createTable(connectionSource, LogDb.class);
            TableUtils.createTable(connectionSource, ContainerTypeDTO.class);
            TableUtils.createTable(connectionSource, TransportItemDTO.class);
            TableUtils.createTable(connectionSource, ContactDTO.class);
            TableUtils.createTable(connectionSource, ContactCategoryDTO.class);
            TableUtils.createTable(connectionSource, ContactResolutionDTO.class);
            TableUtils.createTable(connectionSource, ContactCauseDTO.class);
            TableUtils.createTable(connectionSource, ContactPhraseDTO.class);
            TableUtils.createTable(connectionSource, TransactionTypeReasonDTO.class);
            TableUtils.createTable(connectionSource, DepartmentDTO.class);
            TableUtils.createTable(connectionSource, WearerFunctionDTO.class);
            TableUtils.createTable(connectionSource, EmblemTemplateDTO.class);
            TableUtils.createTable(connectionSource, FinishingMethodDTO.class);
            TableUtils.createTable(connectionSource, SizeDTO.class);
            TableUtils.createTable(connectionSource, ProductSizeDTO.class);
            TableUtils.createTable(connectionSource, CustomerProductDTO.class);
            TableUtils.createTable(connectionSource, WearerDTO.class);
            TableUtils.createTable(connectionSource, WearerInventoryDTO.class);
            TableUtils.createTable(connectionSource, LockerDTO.class);
            TableUtils.createTable(connectionSource, FlagDTO.class);
            TableUtils.createTable(connectionSource, GarmentIDDTO.class);
            TableUtils.createTable(connectionSource, StandardInventoryDTO.class);
            TableUtils.createTable(connectionSource, ContactPersonFunctionDTO.class);
            TableUtils.createTable(connectionSource, ContainerDTO.class);
            TableUtils.createTable(connectionSource, GlobalDTO.class);
            TableUtils.createTable(connectionSource, ConsumptionPointDTO.class);
            TableUtils.createTable(connectionSource, DeliveryNoteDTO.class);
            TableUtils.createTable(connectionSource, DeliveryPointDTO.class);
            TableUtils.createTable(connectionSource, DeliveryPickUpDTO.class);
            TableUtils.createTable(connectionSource, ReliefDriverDTO.class);
            TableUtils.createTable(connectionSource, StatusDTO.class);
            TableUtils.createTable(connectionSource, WorkOrderDTO.class);
            TableUtils.createTable(connectionSource, WorkOrderLineDTO.class);
            TableUtils.createTable(connectionSource, UniqueIdConfigurationDTO.class);
            TableUtils.createTable(connectionSource, InactiveWearerDTO.class);
            TableUtils.createTable(connectionSource, SoilTicketLineDTO.class);
            TableUtils.createTable(connectionSource, WearerAccountabilityDTO.class);
            TableUtils.createTable(connectionSource, StatementDTO.class);
            TableUtils.createTable(connectionSource, StatementLineDTO.class);
            TableUtils.createTable(connectionSource, OpenInvoiceDTO.class);
            TableUtils.createTable(connectionSource, ModificationGroupDTO.class);
            TableUtils.createTable(connectionSource, ModificationDTO.class);
            TableUtils.createTable(connectionSource, WearerInventoryModDTO.class);
            TableUtils.createTable(connectionSource, GradeDTO.class);
            TableUtils.createTable(connectionSource, GenderDTO.class);
            TableUtils.createTable(connectionSource, CustomerProdChngDTO.class);
            TableUtils.createTable(connectionSource, CustomerProdDelFDTO.class);
            TableUtils.createTable(connectionSource, CustomerProdInsPDTO.class);
            TableUtils.createTable(connectionSource, ConsumpPointProdDTO.class);
            TableUtils.createTable(connectionSource, ConsumpPointProdDelDTO.class);
            TableUtils.createTable(connectionSource, RSContractDTO.class);
            TableUtils.createTable(connectionSource, RSContractProdDTO.class);
            TableUtils.createTable(connectionSource, RSContractProdChngDTO.class);
            TableUtils.createTable(connectionSource, RSContractProdDelFDTO.class);
            TableUtils.createTable(connectionSource, RSContractProdInsPDTO.class);
            TableUtils.createTable(connectionSource, RSCPerCustomerDTO.class);
            TableUtils.createTable(connectionSource, FirstDeliverySchemeDTO.class);
            TableUtils.createTable(connectionSource, DeliveryFrequencyDTO.class);
            TableUtils.createTable(connectionSource, RSContractProdQMGLDTO.class);
            TableUtils.createTable(connectionSource, ContactFollowUpNoteDTO.class);
            TableUtils.createTable(connectionSource, RSContractProdComplDelFreqDTO.class);
            TableUtils.createTable(connectionSource, DeliveryPointImageDTO.class);
            TableUtils.createTable(connectionSource, UISItemDTO.class);
            TableUtils.createTable(connectionSource, UISContentDTO.class);
            TableUtils.createTable(connectionSource, MAATHeaderDTO.class);
            TableUtils.createTable(connectionSource, MAATDetailDTO.class);
            TableUtils.createTable(connectionSource, MatCarryUnitDTO.class);
            TableUtils.createTable(connectionSource, MatIDDTO.class);
            TableUtils.createTable(connectionSource, MatCarryUnitContentDTO.class);
            TableUtils.createTable(connectionSource, OrderPriorityDTO.class);
            TableUtils.createTable(connectionSource, TruckStockDTO.class);
            TableUtils.createTable(connectionSource, CustomerSBCHistoryDTO.class);
            TableUtils.createTable(connectionSource, TruckDTO.class);
            TableUtils.createTable(connectionSource, StopActionOrderDTO.class);
            TableUtils.createTable(connectionSource, InvoiceLineTypeDTO.class);
            TableUtils.createTable(connectionSource, NextDeliveryInfoDTO.class);
        } catch (java.sql.SQLException e) {
            // An OrmLite SQL failure is logged and rethrown unchecked, so opening the database
            // fails and the surrounding create transaction is rolled back instead of keeping a
            // partial schema.
            RaLog.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Any other exception is only logged and onCreate returns normally, so the version is
            // recorded while the tables after the failing one do not exist until
            // createTablesIfNotExist runs during a later upgrade.
            RaLog.e(TAG, "Can't create database", e);
        }
    }

    /**
     * Deletes the rows of most entity tables but keeps their schema, using OrmLite's clearTable.
     * MobileDeviceDataDTO, DevicePreferences, ConfigurationDTO, ConfigurationDetailDTO and
     * ContainerDTO are not in this list, so their rows survive. The first exception ends the
     * method: tables before it are already empty and tables after it are untouched.
     */
    public void deleteAllDataFromAllTables() {
        try {
            // With foreign keys switched on in onOpen, emptying a table also fires the ON DELETE
            // CASCADE and SET NULL clauses of columns that reference it, such as those added by
            // the upgrade statements.
            TableUtils.clearTable(connectionSource, RouteDTO.class);
            TableUtils.clearTable(connectionSource, UISItemDTO.class);
            TableUtils.clearTable(connectionSource, UISContentDTO.class);
            TableUtils.clearTable(connectionSource, CustomerDTO.class);
            TableUtils.clearTable(connectionSource, StopDTO.class);
            TableUtils.clearTable(connectionSource, StopDataDTO.class);
            TableUtils.clearTable(connectionSource, InvoiceDTO.class);
            TableUtils.clearTable(connectionSource, InvoiceLineDTO.class);
            TableUtils.clearTable(connectionSource, ProductDTO.class);
            TableUtils.clearTable(connectionSource, ContactPersonDTO.class);
            TableUtils.clearTable(connectionSource, SafetyDTO.class);
            TableUtils.clearTable(connectionSource, BusinessHoursDTO.class);
            TableUtils.clearTable(connectionSource, ReasonCodeDTO.class);
            TableUtils.clearTable(connectionSource, SeasonDTO.class);
            TableUtils.clearTable(connectionSource, TransactionDTO.class);
            TableUtils.clearTable(connectionSource, LogDb.class);
            TableUtils.clearTable(connectionSource, ContainerTypeDTO.class);
            TableUtils.clearTable(connectionSource, TransportItemDTO.class);
            TableUtils.clearTable(connectionSource, ContactDTO.class);
            TableUtils.clearTable(connectionSource, ContactCategoryDTO.class);
            TableUtils.clearTable(connectionSource, ContactResolutionDTO.class);
            TableUtils.clearTable(connectionSource, ContactCauseDTO.class);
            TableUtils.clearTable(connectionSource, ContactPhraseDTO.class);
            TableUtils.clearTable(connectionSource, TransactionTypeReasonDTO.class);
            TableUtils.clearTable(connectionSource, DepartmentDTO.class);
            TableUtils.clearTable(connectionSource, WearerFunctionDTO.class);
            TableUtils.clearTable(connectionSource, EmblemTemplateDTO.class);
            TableUtils.clearTable(connectionSource, FinishingMethodDTO.class);
            TableUtils.clearTable(connectionSource, SizeDTO.class);
            TableUtils.clearTable(connectionSource, ProductSizeDTO.class);
            TableUtils.clearTable(connectionSource, CustomerProductDTO.class);
            TableUtils.clearTable(connectionSource, WearerDTO.class);
            TableUtils.clearTable(connectionSource, WearerInventoryDTO.class);
            TableUtils.clearTable(connectionSource, LockerDTO.class);
            TableUtils.clearTable(connectionSource, FlagDTO.class);
            TableUtils.clearTable(connectionSource, GarmentIDDTO.class);
            TableUtils.clearTable(connectionSource, StandardInventoryDTO.class);
            TableUtils.clearTable(connectionSource, ContactPersonFunctionDTO.class);
            TableUtils.clearTable(connectionSource, GlobalDTO.class);
            TableUtils.clearTable(connectionSource, ConsumptionPointDTO.class);
            TableUtils.clearTable(connectionSource, DeliveryNoteDTO.class);
            TableUtils.clearTable(connectionSource, DeliveryPointDTO.class);
            TableUtils.clearTable(connectionSource, DeliveryPickUpDTO.class);
            TableUtils.clearTable(connectionSource, ReliefDriverDTO.class);
            TableUtils.clearTable(connectionSource, StatusDTO.class);
            TableUtils.clearTable(connectionSource, WorkOrderDTO.class);
            TableUtils.clearTable(connectionSource, WorkOrderLineDTO.class);
            TableUtils.clearTable(connectionSource, UniqueIdConfigurationDTO.class);
            TableUtils.clearTable(connectionSource, InactiveWearerDTO.class);
            TableUtils.clearTable(connectionSource, SoilTicketLineDTO.class);
            TableUtils.clearTable(connectionSource, WearerAccountabilityDTO.class);
            TableUtils.clearTable(connectionSource, StatementDTO.class);
            TableUtils.clearTable(connectionSource, StatementLineDTO.class);
            TableUtils.clearTable(connectionSource, OpenInvoiceDTO.class);
            TableUtils.clearTable(connectionSource, ModificationGroupDTO.class);
            TableUtils.clearTable(connectionSource, ModificationDTO.class);
            TableUtils.clearTable(connectionSource, WearerInventoryModDTO.class);
            TableUtils.clearTable(connectionSource, GradeDTO.class);
            TableUtils.clearTable(connectionSource, GenderDTO.class);
            TableUtils.clearTable(connectionSource, CustomerProdChngDTO.class);
            TableUtils.clearTable(connectionSource, CustomerProdDelFDTO.class);
            TableUtils.clearTable(connectionSource, CustomerProdInsPDTO.class);
            TableUtils.clearTable(connectionSource, ConsumpPointProdDTO.class);
            TableUtils.clearTable(connectionSource, ConsumpPointProdDelDTO.class);
            TableUtils.clearTable(connectionSource, RSContractDTO.class);
            TableUtils.clearTable(connectionSource, RSContractProdDTO.class);
            TableUtils.clearTable(connectionSource, RSContractProdChngDTO.class);
            TableUtils.clearTable(connectionSource, RSContractProdDelFDTO.class);
            TableUtils.clearTable(connectionSource, RSContractProdInsPDTO.class);
            TableUtils.clearTable(connectionSource, RSCPerCustomerDTO.class);
            TableUtils.clearTable(connectionSource, FirstDeliverySchemeDTO.class);
            TableUtils.clearTable(connectionSource, DeliveryFrequencyDTO.class);
            TableUtils.clearTable(connectionSource, RSContractProdQMGLDTO.class);
            TableUtils.clearTable(connectionSource, ContactFollowUpNoteDTO.class);
            TableUtils.clearTable(connectionSource, RSContractProdComplDelFreqDTO.class);
            TableUtils.clearTable(connectionSource, DeliveryPointImageDTO.class);
            TableUtils.clearTable(connectionSource, MAATHeaderDTO.class);
            TableUtils.clearTable(connectionSource, MAATDetailDTO.class);
            TableUtils.clearTable(connectionSource, MatCarryUnitDTO.class);
            TableUtils.clearTable(connectionSource, MatIDDTO.class);
            TableUtils.clearTable(connectionSource, MatCarryUnitContentDTO.class);
            TableUtils.clearTable(connectionSource, OrderPriorityDTO.class);
            TableUtils.clearTable(connectionSource, TruckStockDTO.class);
            TableUtils.clearTable(connectionSource, CustomerSBCHistoryDTO.class);
            TableUtils.clearTable(connectionSource, TruckDTO.class);
            TableUtils.clearTable(connectionSource, StopActionOrderDTO.class);
            TableUtils.clearTable(connectionSource, InvoiceLineTypeDTO.class);
            TableUtils.clearTable(connectionSource, NextDeliveryInfoDTO.class);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so callers see a normal return even when
            // the wipe stopped part way.
            RaLog.e(TAG, e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVer, int newVer) {
        // Runs inside SQLiteOpenHelper's upgrade transaction. Whether data is dropped does not
        // depend on oldVer or newVer; it depends on the app version last stored in
        // DevicePreferences compared with the installed app version. Any exception is logged and
        // rethrown, which rolls the whole upgrade back, so the file keeps its old version and the
        // upgrade is tried again on the next open.
        try {
            // DevicePreferences is read through the shared helper's DAO. No method here ever drops
            // that table, so the stored version survives an earlier data wipe.
            DevicePreferencesDBManager devicePreferencesDbMgr = DatabaseHelper.getInstance().getDevicePreferencesDbManager();
            int dbVersion = devicePreferencesDbMgr.getAppVersion();
            // The stored number is split by hundreds: 1221 gives major 12 and minor 21, and 1305
            // gives major 13 and minor 5.
            int dbMajorVersion = dbVersion / 100;
            int dbMinorVersion = dbVersion % 100;
            // Stays false on the branch where no usable stored version exists, so that path keeps
            // all data and only adds missing tables and columns.
            boolean shouldDeleteData = false;
            /*
             * A dbVersion of zero or below (other than -999) means there is no stored version yet.
             * A dbVersion of -999 is still checked for data deletion.
             */
            if (dbVersion <= 0 && dbVersion != -999) {
                // Values such as 0 or -1 land here. -999 goes to the else branch, where Java's
                // truncating division turns it into major -9 and minor -99; that never equals a
                // non-negative current major, so the tables are dropped.
                shouldDeleteData = false;
            } else {
                // The dots are removed before parsing, so '13.05' becomes 1305. A part that is not
                // made of digits makes parseInt throw, and the outer catch turns that into a
                // failed upgrade.
                String currentMajorVer = RouteAssistantApp.retreiveInternalApplicationVersion(context).replace(".", "");
                // Only the major part is kept: 1305 / 100 = 13, while a version written with a
                // one-digit minor, such as '13.5', gives 135 / 100 = 1.
                int currentMajorVersion = Integer.parseInt(currentMajorVer) / 100;
                // Same major keeps the data, 12.21 or earlier moving to 13 keeps it, and any other
                // change of major drops it; see shouldDeleteData.
                shouldDeleteData = shouldDeleteData(dbMajorVersion, dbMinorVersion, currentMajorVersion);
                if (shouldDeleteData) {
                    // Every table except DevicePreferences is dropped, so device settings and the
                    // stored app version survive the wipe.
                    dropTablesExceptDevicePreferences(connectionSource);
                }
            }

            createTablesIfNotExist(connectionSource);
            // The statement list is built before the call and after the tables above exist. When
            // the tables were just dropped and rebuilt it holds only the DevicePreferences
            // statements.
            createTables_And_ExecuteUpgradeStatements(database, connectionSource, getAllUpgradeStatements(database, shouldDeleteData));

            //getting application version from device & updating in device preferences
            RouteAssistantApp.updateDevicePreferencesAppVersion();
            // Both version updates run after the schema work, so if anything above throws, the
            // stored version stays at the old release and the same comparison is made on the next
            // attempt.
            RouteAssistantApp.updateCurrentMobileDeviceAppVersion();
        } catch (Exception e) {
            RaLog.e(TAG, e);
            // Rethrowing makes SQLiteOpenHelper abandon the open and roll back the upgrade
            // transaction, including statements already run in the nested transactions below.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the queued upgrade SQL in list order, each statement in its own nested transaction. A
     * statement that throws leaves the method after endTransaction, and the remaining statements
     * are not run.
     */
    private void createTables_And_ExecuteUpgradeStatements(SQLiteDatabase database, ConnectionSource connectionSource,
                                                           List<String> upgradeSQLList) {
        // Repeats the creation onUpgrade has just done; createTableIfNotExists leaves existing
        // tables alone, so this pass changes nothing when the first one succeeded.
        createTablesIfNotExist(connectionSource);
        for (String upgradeSQL : upgradeSQLList) {
            // Called from onUpgrade, this nests inside SQLiteOpenHelper's transaction, so nothing
            // is committed until the whole upgrade has finished.
            database.beginTransaction();
            try {
                database.execSQL(upgradeSQL);
                // Reached only when execSQL returned. ALTER TABLE ADD COLUMN gives existing rows
                // the column's DEFAULT, or NULL when no default is declared.
                database.setTransactionSuccessful();
            } finally {
                // Runs even when execSQL throws. An inner transaction that ends without success
                // marks the enclosing transaction as failed, so the whole upgrade rolls back.
                database.endTransaction();
            }
        }
    }

    /**
     * Drops the same tables that createTablesIfNotExist lists, except DevicePreferences. The true
     * argument tells OrmLite to ignore errors, so a table that does not exist is skipped instead
     * of stopping the run.
     */
    private void dropTablesExceptDevicePreferences(ConnectionSource connectionSource) {
        try {
            TableUtils.dropTable(connectionSource, MobileDeviceDataDTO.class, true);
            TableUtils.dropTable(connectionSource, RouteDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerDTO.class, true);
            TableUtils.dropTable(connectionSource, StopDTO.class, true);
            TableUtils.dropTable(connectionSource, StopDataDTO.class, true);
            TableUtils.dropTable(connectionSource, InvoiceDTO.class, true);
            TableUtils.dropTable(connectionSource, InvoiceLineDTO.class, true);
            TableUtils.dropTable(connectionSource, ProductDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactPersonDTO.class, true);
            TableUtils.dropTable(connectionSource, SafetyDTO.class, true);
            TableUtils.dropTable(connectionSource, ConfigurationDTO.class, true);
            TableUtils.dropTable(connectionSource, ConfigurationDetailDTO.class, true);
            TableUtils.dropTable(connectionSource, BusinessHoursDTO.class, true);
            TableUtils.dropTable(connectionSource, ReasonCodeDTO.class, true);
            TableUtils.dropTable(connectionSource, SeasonDTO.class, true);
            TableUtils.dropTable(connectionSource, TransactionDTO.class, true);
            TableUtils.dropTable(connectionSource, LogDb.class, true);
            TableUtils.dropTable(connectionSource, ContainerTypeDTO.class, true);
            TableUtils.dropTable(connectionSource, TransportItemDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactCategoryDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactResolutionDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactCauseDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactPhraseDTO.class, true);
            TableUtils.dropTable(connectionSource, TransactionTypeReasonDTO.class, true);
            TableUtils.dropTable(connectionSource, DepartmentDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerFunctionDTO.class, true);
            TableUtils.dropTable(connectionSource, EmblemTemplateDTO.class, true);
            TableUtils.dropTable(connectionSource, FinishingMethodDTO.class, true);
            TableUtils.dropTable(connectionSource, SizeDTO.class, true);
            TableUtils.dropTable(connectionSource, ProductSizeDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProductDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerInventoryDTO.class, true);
            TableUtils.dropTable(connectionSource, LockerDTO.class, true);
            TableUtils.dropTable(connectionSource, FlagDTO.class, true);
            TableUtils.dropTable(connectionSource, GarmentIDDTO.class, true);
            TableUtils.dropTable(connectionSource, StandardInventoryDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactPersonFunctionDTO.class, true);
            TableUtils.dropTable(connectionSource, ContainerDTO.class, true);
            TableUtils.dropTable(connectionSource, GlobalDTO.class, true);
            TableUtils.dropTable(connectionSource, ConsumptionPointDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryNoteDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryPointDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryPickUpDTO.class, true);
            TableUtils.dropTable(connectionSource, ReliefDriverDTO.class, true);
            TableUtils.dropTable(connectionSource, StatusDTO.class, true);
            TableUtils.dropTable(connectionSource, WorkOrderDTO.class, true);
            TableUtils.dropTable(connectionSource, WorkOrderLineDTO.class, true);
            TableUtils.dropTable(connectionSource, UniqueIdConfigurationDTO.class, true);
            TableUtils.dropTable(connectionSource, InactiveWearerDTO.class, true);
            TableUtils.dropTable(connectionSource, SoilTicketLineDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerAccountabilityDTO.class, true);
            TableUtils.dropTable(connectionSource, StatementDTO.class, true);
            TableUtils.dropTable(connectionSource, StatementLineDTO.class, true);
            TableUtils.dropTable(connectionSource, OpenInvoiceDTO.class, true);
            TableUtils.dropTable(connectionSource, ModificationGroupDTO.class, true);
            TableUtils.dropTable(connectionSource, ModificationDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerInventoryModDTO.class, true);
            TableUtils.dropTable(connectionSource, GradeDTO.class, true);
            TableUtils.dropTable(connectionSource, GenderDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProdChngDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProdDelFDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerProdInsPDTO.class, true);
            TableUtils.dropTable(connectionSource, ConsumpPointProdDTO.class, true);
            TableUtils.dropTable(connectionSource, ConsumpPointProdDelDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdChngDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdDelFDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdInsPDTO.class, true);
            TableUtils.dropTable(connectionSource, RSCPerCustomerDTO.class, true);
            TableUtils.dropTable(connectionSource, FirstDeliverySchemeDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryFrequencyDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdQMGLDTO.class, true);
            TableUtils.dropTable(connectionSource, ContactFollowUpNoteDTO.class, true);
            TableUtils.dropTable(connectionSource, RSContractProdComplDelFreqDTO.class, true);
            TableUtils.dropTable(connectionSource, DeliveryPointImageDTO.class, true);
            TableUtils.dropTable(connectionSource, UISItemDTO.class, true);
            TableUtils.dropTable(connectionSource, UISContentDTO.class, true);
            TableUtils.dropTable(connectionSource, MAATHeaderDTO.class, true);
            TableUtils.dropTable(connectionSource, MAATDetailDTO.class, true);
            TableUtils.dropTable(connectionSource, MatCarryUnitDTO.class, true);
            TableUtils.dropTable(connectionSource, MatIDDTO.class, true);
            TableUtils.dropTable(connectionSource, MatCarryUnitContentDTO.class, true);
            TableUtils.dropTable(connectionSource, OrderPriorityDTO.class, true);
            TableUtils.dropTable(connectionSource, TruckStockDTO.class, true);
            TableUtils.dropTable(connectionSource, CustomerSBCHistoryDTO.class, true);
            TableUtils.dropTable(connectionSource, TruckDTO.class, true);
            TableUtils.dropTable(connectionSource, StopActionOrderDTO.class, true);
            TableUtils.dropTable(connectionSource, InvoiceLineTypeDTO.class, true);
            TableUtils.dropTable(connectionSource, NextDeliveryInfoDTO.class, true);
        } catch (SQLException e) {
            // Only android.database.SQLException, an unchecked type, is rethrown here; the checked
            // java.sql.SQLException that TableUtils declares is caught by the next clause.
            RaLog.e(TAG, "Can't drop tables - dropTablesExceptDevicePreferences", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            // Logged only, so onUpgrade carries on, and tables after the failing one keep their
            // old schema and rows.
            RaLog.e(TAG, "Can't drop tables - dropTablesExceptDevicePreferences", e);
        }
    }

    /**
     * Creates each entity table that is missing and leaves existing tables and their columns as
     * they are; columns added to existing tables come only from the ALTER statements. The list
     * follows onCreate in the same order.
     */
    private void createTablesIfNotExist(ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, MobileDeviceDataDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RouteDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StopDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StopDataDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InvoiceDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InvoiceLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ProductDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactPersonDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SafetyDTO.class);
            // DevicePreferences is included even though it is never dropped, so a database that
            // lacks the table still gets it.
            TableUtils.createTableIfNotExists(connectionSource, DevicePreferences.class);
            TableUtils.createTableIfNotExists(connectionSource, ConfigurationDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConfigurationDetailDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, BusinessHoursDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ReasonCodeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SeasonDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TransactionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, LogDb.class);
            TableUtils.createTableIfNotExists(connectionSource, ContainerTypeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TransportItemDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactCategoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactResolutionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactCauseDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactPhraseDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TransactionTypeReasonDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DepartmentDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerFunctionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, EmblemTemplateDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, FinishingMethodDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SizeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ProductSizeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProductDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerInventoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, LockerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, FlagDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, GarmentIDDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StandardInventoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactPersonFunctionDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContainerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, GlobalDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConsumptionPointDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryNoteDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryPointDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryPickUpDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ReliefDriverDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StatusDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WorkOrderDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WorkOrderLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, UniqueIdConfigurationDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InactiveWearerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, SoilTicketLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerAccountabilityDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StatementDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StatementLineDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, OpenInvoiceDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ModificationGroupDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ModificationDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, WearerInventoryModDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, GradeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, GenderDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProdChngDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProdDelFDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerProdInsPDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConsumpPointProdDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ConsumpPointProdDelDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdChngDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdDelFDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdInsPDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSCPerCustomerDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, FirstDeliverySchemeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryFrequencyDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdQMGLDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, ContactFollowUpNoteDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, RSContractProdComplDelFreqDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, DeliveryPointImageDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, UISItemDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, UISContentDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, MAATHeaderDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, MAATDetailDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, MatCarryUnitDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, MatIDDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, MatCarryUnitContentDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, OrderPriorityDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TruckStockDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, CustomerSBCHistoryDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, TruckDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, StopActionOrderDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, InvoiceLineTypeDTO.class);
            TableUtils.createTableIfNotExists(connectionSource, NextDeliveryInfoDTO.class);
        } catch (SQLException e) {
            // As in dropTablesExceptDevicePreferences, only android.database.SQLException is
            // rethrown; OrmLite's checked java.sql.SQLException is caught below and only logged,
            // which skips the tables after the failing one.
            RaLog.e(TAG, "Can't create database - createTablesIfNotExist", e);
            throw new RuntimeException(e);
        } catch (Exception e) {
            RaLog.e(TAG, "Can't create database - createTablesIfNotExist", e);
        }
    }

    private List<String> getAllUpgradeStatements(SQLiteDatabase database, boolean isTablesDeleted) {
        // DevicePreferences statements come first in the returned list and are produced on both
        // branches, because that table is kept across data wipes.
        List<String> upgradeSQLList = getAllDevicePreferencesUpgradeStatements(database);
        if (isTablesDeleted) {
            return upgradeSQLList;
        } else {
            Cursor consumptionPointCursor = database.rawQuery("PRAGMA table_info(ConsumptionPointDTO)", null);
            // SQLite accepts ADD COLUMN with NOT NULL only when a non-null DEFAULT is given, which
            // is why this column and the other NOT NULL columns carry DEFAULT 0. Foreign keys are
            // switched on in onOpen, which runs after onUpgrade, so this helper has not enabled
            // them when these statements run.
            String SQL = "alter table ConsumptionPointDTO add column `deliveryPointID` LONG not null DEFAULT 0 references DeliveryPointDTO(id) on delete cascade";
            // Queued only if no column with exactly this name appears in the cursor.
            alterTableIfColumnDoesNotExist(upgradeSQLList, consumptionPointCursor, "deliveryPointID", SQL);

            Cursor consumpPointProdCursor = database.rawQuery("PRAGMA table_info(ConsumpPointProdDTO)", null);
            // The column name is in single quotes rather than backticks; SQLite reads a
            // single-quoted token in a position where only an identifier is allowed as that
            // identifier.
            SQL = "alter table ConsumpPointProdDTO add column 'maxCircInventory' INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, consumpPointProdCursor, "maxCircInventory", SQL);
            // With foreign keys enforced, ON DELETE SET NULL means that deleting a SeasonDTO row
            // clears this link instead of deleting the ConsumpPointProdDTO row.
            SQL = "alter table ConsumpPointProdDTO add column `season_id` LONG references SeasonDTO(id) on delete set NULL";
            alterTableIfColumnDoesNotExist(upgradeSQLList, consumpPointProdCursor, "season_id", SQL);

            // The ContactDTO cursor serves the next several checks; each check rescans it from the
            // first row.
            Cursor contactDTOCursor = database.rawQuery("PRAGMA table_info(ContactDTO)", null);
            SQL = "alter table ContactDTO add column `messageViewed` BOOLEAN";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "messageViewed", SQL);

            SQL = "alter table ContactDTO add column `active_YN` SMALLINT";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "active_YN", SQL);

            // NOT NULL with DEFAULT 0, so contacts stored before the upgrade read a follow-up date
            // of 0.
            SQL = "alter table ContactDTO add column 'followUpDate' LONG not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "followUpDate", SQL);

            SQL = "alter table ContactDTO add column 'blockDepartureOnStop' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "blockDepartureOnStop", SQL);

            SQL = "alter table ContactDTO add column 'checkBeforeRouteStart' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "checkBeforeRouteStart", SQL);

            // SQLite treats the VARCHAR length as a declaration only; the number in parentheses
            // does not limit the stored text.
            SQL = "alter table ContactDTO add column 'title' VARCHAR(240)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "title", SQL);

            SQL = "alter table ContactDTO add column 'contactPhone' VARCHAR(60)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "contactPhone", SQL);

            SQL = "alter table ContactDTO add column 'contactName' VARCHAR(301)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "contactName", SQL);

            SQL = "alter table ContactDTO add column 'srNumber' VARCHAR(64)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "srNumber", SQL);
            
            SQL = "alter table ContactDTO add column 'customerComsName' VARCHAR(40)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactDTOCursor, "customerComsName", SQL);

            Cursor contactPersonCursor = database.rawQuery("PRAGMA table_info(ContactPersonDTO)", null);
            // Existing contact persons read 0 for this flag after the upgrade.
            SQL = "alter table ContactPersonDTO add column `invoiceContactPersonYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactPersonCursor, "invoiceContactPersonYN", SQL);

            Cursor contactCategoryCursor = database.rawQuery("PRAGMA table_info(ContactCategoryDTO)", null);
            // Existing categories get 'Y' for the two allow flags and 'N' for
            // customerCommunication, and rows inserted later without a value take the same
            // defaults.
            SQL = "alter table ContactCategoryDTO add column `selectableOnRA` VARCHAR(1) DEFAULT 'Y'";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactCategoryCursor, "selectableOnRA", SQL);
            SQL = "alter table ContactCategoryDTO add column `allowCompleteOnRA` VARCHAR(1) DEFAULT 'Y'";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactCategoryCursor, "allowCompleteOnRA", SQL);
            SQL = "alter table ContactCategoryDTO add column `customerCommunication` VARCHAR(1) DEFAULT 'N'";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactCategoryCursor, "customerCommunication", SQL);
            SQL = "alter table ContactCategoryDTO add column `textToShow` VARCHAR(30)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactCategoryCursor, "textToShow", SQL);

            // This cursor is used for a single check and is closed with the others at the end of
            // the method.
            Cursor contactFollowUpNoteCursor = database.rawQuery("PRAGMA table_info(ContactFollowUpNoteDTO)", null);
            SQL = "alter table ContactFollowUpNoteDTO add column `customerComsName` VARCHAR(1) DEFAULT 'N'";
            alterTableIfColumnDoesNotExist(upgradeSQLList, contactFollowUpNoteCursor, "customerComsName", SQL);
            
            // CustomerDTO has the longest run of checks, all against this one cursor, which still
            // shows the table as it was before any queued statement runs.
            Cursor customerCursor = database.rawQuery("PRAGMA table_info(CustomerDTO)", null);
            SQL = "alter table CustomerDTO add column `tooManyWearersYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "tooManyWearersYN", SQL);
            SQL = "alter table CustomerDTO add column `daysSpecialGrade` INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "daysSpecialGrade", SQL);
            // This grade link and the next two reference GradeDTO with DEFAULT 0, so customers
            // that existed before the upgrade point at grade id 0.
            SQL = "alter table CustomerDTO add column `firstDayGrade_id` LONG not null DEFAULT 0 references GradeDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "firstDayGrade_id", SQL);
            SQL = "alter table CustomerDTO add column `firstIssueGrade_id` LONG not null DEFAULT 0 references GradeDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "firstIssueGrade_id", SQL);
            SQL = "alter table CustomerDTO add column `nextIssueGrade_id` LONG not null DEFAULT 0 references GradeDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "nextIssueGrade_id", SQL);
            SQL = "alter table CustomerDTO add column `dateActive` LONG not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "dateActive", SQL);
            SQL = "alter table CustomerDTO add column `email` VARCHAR(300)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "email", SQL);
            SQL = "alter table CustomerDTO add column `minDeliveryFrequency` INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "minDeliveryFrequency", SQL);
            SQL = "alter table CustomerDTO add column `sizeBillingGroup` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "sizeBillingGroup", SQL);
            SQL = "alter table CustomerDTO add column `garmentRouteDays` VARCHAR(7)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "garmentRouteDays", SQL);
            // DEFAULT 0 without NOT NULL, so a later insert that passes an explicit NULL can still
            // store NULL.
            SQL = "alter table CustomerDTO add column `insuranceType` SMALLINT DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "insuranceType", SQL);
            SQL = "alter table CustomerDTO add column `linenDfltReturnSchedule` INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "linenDfltReturnSchedule", SQL);
            SQL = "alter table CustomerDTO add column `garmentDfltReturnSchedule` INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "garmentDfltReturnSchedule", SQL);
            // Columns added with no DEFAULT, such as this one, read as NULL in rows that existed
            // before the upgrade.
            SQL = "alter table CustomerDTO add column `allowNonContractProducts` SMALLINT";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "allowNonContractProducts", SQL);
            SQL = "alter table CustomerDTO add column 'allowBillDamageNow' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "allowBillDamageNow", SQL);
            SQL = "alter table CustomerDTO add column 'contractQMGroupId' LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "contractQMGroupId", SQL);
            SQL = "alter table CustomerDTO add column 'onSiteDeliveryScanAllowed' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "onSiteDeliveryScanAllowed", SQL);
            SQL = "alter table CustomerDTO add column 'useLockerObligated' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "useLockerObligated", SQL);
            SQL = "alter table CustomerDTO add column 'salesNotePOMandatory' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "salesNotePOMandatory", SQL);
            SQL = "alter table CustomerDTO add column `salesNotPO` VARCHAR(30)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "salesNotPO", SQL);
            SQL = "alter table CustomerDTO add column `aging120P` DOUBLE not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "aging120P", SQL);
            // With foreign keys enforced, deleting an MAATHeaderDTO row sets this link to NULL on
            // the customers that used it.
            SQL = "alter table CustomerDTO add column `maaTemplateHeader_id` LONG references MAATHeaderDTO(id) on delete set NULL";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "maaTemplateHeader_id", SQL);
            SQL = "alter table CustomerDTO add column `customerAddress3` VARCHAR(40)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerCursor, "customerAddress3", SQL);

            // CustomerProductDTO receives seasonTypeID and the two control columns that
            // RSContractProdDTO also receives further down, so both tables end up with those
            // fields.
            Cursor customerProductCursor = database.rawQuery("PRAGMA table_info(CustomerProductDTO)", null);
            SQL = "alter table CustomerProductDTO add column `customCode` VARCHAR(12)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "customCode", SQL);
            SQL = "alter table CustomerProductDTO add column `customDescription` VARCHAR(30)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "customDescription", SQL);
            SQL = "alter table CustomerProductDTO add column `confirmOnPDAYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "confirmOnPDAYN", SQL);
            SQL = "alter table CustomerProductDTO add column `straightEvenReturnYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "straightEvenReturnYN", SQL);
            SQL = "alter table CustomerProductDTO add column `enterPickUpQtyYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "enterPickUpQtyYN", SQL);
            // The price columns are DOUBLE with no default, so rows that existed before the
            // upgrade hold NULL prices.
            SQL = "alter table CustomerProductDTO add column `rentPrice` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "rentPrice", SQL);
            SQL = "alter table CustomerProductDTO add column `washPrice` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "washPrice", SQL);
            SQL = "alter table CustomerProductDTO add column `salesPrice` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "salesPrice", SQL);
            SQL = "alter table CustomerProductDTO add column `replacementPrice` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "replacementPrice", SQL);
            SQL = "alter table CustomerProductDTO add column `sysReplPerc` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "sysReplPerc", SQL);
            SQL = "alter table CustomerProductDTO add column `minimumTurnAround` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "minimumTurnAround", SQL);
            SQL = "alter table CustomerProductDTO add column `sizeBillingGroup` SMALLINT";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "sizeBillingGroup", SQL);
            SQL = "alter table CustomerProductDTO add column `billingScreenId` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "billingScreenId", SQL);
            SQL = "alter table CustomerProductDTO add column `deliveryScreenId` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "deliveryScreenId", SQL);
            SQL = "alter table CustomerProductDTO add column `mountedProduct` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "mountedProduct", SQL);
            SQL = "alter table CustomerProductDTO add column `returnSchedule` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "returnSchedule", SQL);
            SQL = "alter table CustomerProductDTO add column `merchandiseBuyoutCharge` SMALLINT";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "merchandiseBuyoutCharge", SQL);
            SQL = "alter table CustomerProductDTO add column `shouldEnableIncreaseDecreaseBtn` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "shouldEnableIncreaseDecreaseBtn", SQL);
            SQL = "alter table CustomerProductDTO add column 'damageInsurance' INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "damageInsurance", SQL);
            SQL = "alter table CustomerProductDTO add column 'contractProductId' LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "contractProductId", SQL);
            SQL = "alter table CustomerProductDTO add column 'damageChargeTax' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "damageChargeTax", SQL);
            SQL = "alter table CustomerProductDTO add column 'lossChargeTax' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "lossChargeTax", SQL);
            SQL = "alter table CustomerProductDTO add column 'lossInsurance' INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "lossInsurance", SQL);
            SQL = "alter table CustomerProductDTO add column 'productConvertedId' LONG not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "productConvertedId", SQL);
            SQL = "alter table CustomerProductDTO add column 'oneOffOrderingBM6Price' DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "oneOffOrderingBM6Price", SQL);
            SQL = "alter table CustomerProductDTO add column 'weeklyUsage' INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "weeklyUsage", SQL);
            SQL = "alter table CustomerProductDTO add column `seasonTypeID` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "seasonTypeID", SQL);
            SQL = "alter table CustomerProductDTO add column `controlMaxInventory` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "controlMaxInventory", SQL);
            SQL = "alter table CustomerProductDTO add column `controlCircInventoryPerc` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, customerProductCursor, "controlCircInventoryPerc", SQL);


            // Both delivery note columns have no default, so existing notes read NULL for them.
            Cursor deliveryNoteCursor = database.rawQuery("PRAGMA table_info(DeliveryNoteDTO)", null);
            SQL = "alter table DeliveryNoteDTO add column `deliveryIdCode` VARCHAR(30)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, deliveryNoteCursor, "deliveryIdCode", SQL);
            SQL = "alter table DeliveryNoteDTO add column `numberOfColli` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, deliveryNoteCursor, "numberOfColli", SQL);

            Cursor departementCursor = database.rawQuery("PRAGMA table_info(DepartmentDTO)", null);
            // Existing departments get serviceDays '1' from the NOT NULL default.
            SQL = "alter table DepartmentDTO add column `serviceDays` VARCHAR(7) not null DEFAULT '1'";
            alterTableIfColumnDoesNotExist(upgradeSQLList, departementCursor, "serviceDays", SQL);

            // The three GarmentIDDTO columns are nullable text with no default.
            Cursor garmentIDCursor = database.rawQuery("PRAGMA table_info(GarmentIDDTO)", null);
            SQL = "alter table GarmentIDDTO add column `secondaryidCode` VARCHAR(30)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, garmentIDCursor, "secondaryidCode", SQL);
            SQL = "alter table GarmentIDDTO add column `returned` VARCHAR(1)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, garmentIDCursor, "returned", SQL);
            SQL = "alter table GarmentIDDTO add column `tobereturned` VARCHAR(1)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, garmentIDCursor, "tobereturned", SQL);

            Cursor inactiveWearerCursor = database.rawQuery("PRAGMA table_info(InactiveWearerDTO)", null);
            // Existing inactive wearer rows read 0 for activeYN.
            SQL = "alter table InactiveWearerDTO add column `activeYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, inactiveWearerCursor, "activeYN", SQL);

            Cursor invoiceCursor = database.rawQuery("PRAGMA table_info(InvoiceDTO)", null);
            // Existing invoices get 0 for both tax percentages.
            SQL = "alter table InvoiceDTO add column `lossTaxPercentage` DOUBLE not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceCursor, "lossTaxPercentage", SQL);
            SQL = "alter table InvoiceDTO add column `damageTaxPercentage` DOUBLE not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceCursor, "damageTaxPercentage", SQL);
            // SQLite stores a BOOLEAN column with numeric affinity, so DEFAULT 0 is kept as the
            // integer 0.
            SQL = "alter table InvoiceDTO add column `lockAndAutoSettleOnRAB` BOOLEAN not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceCursor, "lockAndAutoSettleOnRAB", SQL);

            // All InvoiceLineDTO checks share this cursor; only suppressStateTax and
            // invoiceLineSubtype are NOT NULL with a default of 0.
            Cursor invoiceLineCursor = database.rawQuery("PRAGMA table_info(InvoiceLineDTO)", null);
            SQL = "alter table InvoiceLineDTO add column `lossWeeksToGo` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "lossWeeksToGo", SQL);
            SQL = "alter table InvoiceLineDTO add column `lossSpecialCharge` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "lossSpecialCharge", SQL);
            SQL = "alter table InvoiceLineDTO add column `extWearerInventoryID` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "extWearerInventoryID", SQL);
            SQL = "alter table InvoiceLineDTO add column `wearerInventoryID` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "wearerInventoryID", SQL);
            SQL = "alter table InvoiceLineDTO add column `suppressStateTax` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "suppressStateTax", SQL);
            SQL = "alter table InvoiceLineDTO add column `invoiceLineSubtype` LONG not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "invoiceLineSubtype", SQL);
            SQL = "alter table InvoiceLineDTO add column `totalTax` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "totalTax", SQL);
            SQL = "alter table InvoiceLineDTO add column `taxPercentage` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, invoiceLineCursor, "taxPercentage", SQL);


            // The device columns have no default, so the existing device row reads NULL for each
            // until it is written again.
            Cursor mobileDeviceCursor = database.rawQuery("PRAGMA table_info(MobileDeviceDataDTO)", null);
            SQL = "alter table MobileDeviceDataDTO add column `manufacturer` VARCHAR";
            alterTableIfColumnDoesNotExist(upgradeSQLList, mobileDeviceCursor, "manufacturer", SQL);

            SQL = "alter table MobileDeviceDataDTO add column `phoneModel` VARCHAR";
            alterTableIfColumnDoesNotExist(upgradeSQLList, mobileDeviceCursor, "phoneModel", SQL);

            SQL = "alter table MobileDeviceDataDTO add column `sdk` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, mobileDeviceCursor, "sdk", SQL);

            SQL = "alter table MobileDeviceDataDTO add column `androidVersion` VARCHAR";
            alterTableIfColumnDoesNotExist(upgradeSQLList, mobileDeviceCursor, "androidVersion", SQL);

            // Each OpenInvoiceDTO column is NOT NULL with DEFAULT 0, so existing open invoices
            // read 0 in all four.
            Cursor openInvoiceCursor = database.rawQuery("PRAGMA table_info(OpenInvoiceDTO)", null);
            SQL = "alter table OpenInvoiceDTO add column `invoiceYN` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, openInvoiceCursor, "invoiceYN", SQL);
            SQL = "alter table OpenInvoiceDTO add column `overPayment` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, openInvoiceCursor, "overPayment", SQL);
            SQL = "alter table OpenInvoiceDTO add column `miscellaneousTransaction` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, openInvoiceCursor, "miscellaneousTransaction", SQL);
            SQL = "alter table OpenInvoiceDTO add column `deltocustomer_id` LONG not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, openInvoiceCursor, "deltocustomer_id", SQL);

            // productSortGroup is nullable, while allowOneOffOrderingOnRA defaults to 0 for
            // existing products.
            Cursor productCursor = database.rawQuery("PRAGMA table_info(ProductDTO)", null);
            SQL = "alter table ProductDTO add column `productSortGroup` VARCHAR(1)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, productCursor, "productSortGroup", SQL);
            SQL = "alter table ProductDTO add column `allowOneOffOrderingOnRA` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, productCursor, "allowOneOffOrderingOnRA", SQL);

            // The ReasonCodeDTO flags default to 0; gainLostReason has no default and reads NULL
            // on existing rows.
            Cursor reasonCodeCursor = database.rawQuery("PRAGMA table_info(ReasonCodeDTO)", null);
            SQL = "alter table ReasonCodeDTO add column `firstIssueReason` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, reasonCodeCursor, "firstIssueReason", SQL);
            SQL = "alter table ReasonCodeDTO add column `gainLostReason` VARCHAR(1)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, reasonCodeCursor, "gainLostReason", SQL);
            SQL = "alter table ReasonCodeDTO add column 'bypasscustomerinsurance' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, reasonCodeCursor, "bypasscustomerinsurance", SQL);
            SQL = "alter table ReasonCodeDTO add column 'noscandelivery' SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, reasonCodeCursor, "noscandelivery", SQL);

            // Existing routes get 0 for originalDrivingDate and paymentCollectionConf, and NULL
            // for routeCode.
            Cursor routeCursor = database.rawQuery("PRAGMA table_info(RouteDTO)", null);
            SQL = "alter table RouteDTO add column `originalDrivingDate` LONG not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, routeCursor, "originalDrivingDate", SQL);
            SQL = "alter table RouteDTO add column `routeCode` VARCHAR(2)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, routeCursor, "routeCode", SQL);
            SQL = "alter table RouteDTO add column `paymentCollectionConf` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, routeCursor, "paymentCollectionConf", SQL);

            // Adds the same seasonTypeID and control columns that CustomerProductDTO receives
            // above.
            Cursor rSContractProdDTOCursor = database.rawQuery("PRAGMA table_info(RSContractProdDTO)", null);
            SQL = "alter table RSContractProdDTO add column `isUniquelyCoded` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, rSContractProdDTOCursor, "isUniquelyCoded", SQL);
            SQL = "alter table RSContractProdDTO add column `seasonTypeID` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, rSContractProdDTOCursor, "seasonTypeID", SQL);
            SQL = "alter table RSContractProdDTO add column `controlMaxInventory` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, rSContractProdDTOCursor, "controlMaxInventory", SQL);
            SQL = "alter table RSContractProdDTO add column `controlCircInventoryPerc` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, rSContractProdDTOCursor, "controlCircInventoryPerc", SQL);

            // StopDTO's cursor serves all of the following checks; it reflects the table before
            // any queued statement runs, because none of them execute until the list is complete.
            Cursor stopCursor = database.rawQuery("PRAGMA table_info(StopDTO)", null);
            SQL = "alter table StopDTO add column `returnItemsVisited` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "returnItemsVisited", SQL);
            SQL = "alter table StopDTO add column `lossChargeTaxType` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "lossChargeTaxType", SQL);
            SQL = "alter table StopDTO add column `chargeForLoss` VARCHAR(1)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "chargeForLoss", SQL);
            SQL = "alter table StopDTO add column `soilCountBtnVisited` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "soilCountBtnVisited", SQL);
            SQL = "alter table StopDTO add column `fullPaymentOnDelivery` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "fullPaymentOnDelivery", SQL);
            SQL = "alter table StopDTO add column `confirmPODMsg` SMALLINT";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "confirmPODMsg", SQL);
            SQL = "alter table StopDTO add column `routeStopCode` VARCHAR(6)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "routeStopCode", SQL);
            SQL = "alter table StopDTO add column 'damageChargeTaxType' INTEGER not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "damageChargeTaxType", SQL);
            SQL = "alter table StopDTO add column 'nextCreditCardPayment' LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "nextCreditCardPayment", SQL);
            SQL = "alter table StopDTO add column `blockUndeliverable` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "blockUndeliverable", SQL);
            // deliveryPointID is added here as a plain LONG with no REFERENCES clause, unlike the
            // ConsumptionPointDTO column of the same name.
            SQL = "alter table StopDTO add column `deliveryPointID` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "deliveryPointID", SQL);
            SQL = "alter table StopDTO add column 'maaTemplateHeader_id' LONG long references MAATHeaderDTO(id) on delete set NULL";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "maaTemplateHeader_id", SQL);
            SQL = "alter table StopDTO add column `divisionDesc` VARCHAR(30)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "divisionDesc", SQL);
            SQL = "alter table StopDTO add column `customerAddress3` VARCHAR(40)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "customerAddress3", SQL);
            SQL = "alter table StopDTO add column `gpsCoordinatesSkipped` SMALLINT not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, stopCursor, "gpsCoordinatesSkipped", SQL);


            // The statement text is set before the cursor is opened; the order does not matter
            // because the cursor only reads column names.
            SQL = "alter table SoilTicketLineDTO add column 'autoSoil' SMALLINT not null DEFAULT 0";
            Cursor soilTicketCursor = database.rawQuery("PRAGMA table_info(SoilTicketLineDTO)", null);
            alterTableIfColumnDoesNotExist(upgradeSQLList, soilTicketCursor, "autoSoil", SQL);

            // TransactionDTO gains numbered long and double columns one at a time, and each is
            // checked on its own. For example, a table that already has long11 to long13 gets only
            // long14 to long16 queued from the long group.
            Cursor transactionCursor = database.rawQuery("PRAGMA table_info(TransactionDTO)", null);
            SQL = "alter table TransactionDTO add column `long11` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "long11", SQL);
            SQL = "alter table TransactionDTO add column `long12` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "long12", SQL);
            SQL = "alter table TransactionDTO add column `long13` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "long13", SQL);
            SQL = "alter table TransactionDTO add column `long14` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "long14", SQL);
            SQL = "alter table TransactionDTO add column `long15` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "long15", SQL);
            SQL = "alter table TransactionDTO add column `long16` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "long16", SQL);
            SQL = "alter table TransactionDTO add column `double11` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double11", SQL);
            SQL = "alter table TransactionDTO add column `double12` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double12", SQL);
            SQL = "alter table TransactionDTO add column `double13` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double13", SQL);
            SQL = "alter table TransactionDTO add column `double14` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double14", SQL);
            SQL = "alter table TransactionDTO add column `double15` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double15", SQL);
            SQL = "alter table TransactionDTO add column `double16` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double16", SQL);
            SQL = "alter table TransactionDTO add column `double17` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double17", SQL);
            SQL = "alter table TransactionDTO add column `double18` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double18", SQL);
            SQL = "alter table TransactionDTO add column `double19` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double19", SQL);
            SQL = "alter table TransactionDTO add column `double20` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "double20", SQL);
            // With foreign keys enforced, ON DELETE CASCADE on this link and the next means that
            // deleting a ConsumpPointProdDTO or CustomerProductDTO row also deletes the
            // transactions pointing at it.
            SQL = "alter table TransactionDTO add column `consumpPointProdDto_id` LONG references ConsumpPointProdDTO(id) on delete cascade";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "consumpPointProdDto_id", SQL);
            SQL = "alter table TransactionDTO add column `customerProduct_id` LONG references CustomerProductDTO(id) on delete cascade";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "customerProduct_id", SQL);
            // BLOB column with no default, so existing transactions read NULL for image1.
            SQL = "alter table TransactionDTO add column `image1` BLOB";
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionCursor, "image1", SQL);

            // The statement is set before its cursor is opened, as with SoilTicketLineDTO above.
            // Existing rows get sequenceNumber 0.
            SQL = "alter table TransactionTypeReasonDTO add column 'sequenceNumber' LONG not null DEFAULT 0";
            Cursor transactionTypeReasonCursor = database.rawQuery("PRAGMA table_info(TransactionTypeReasonDTO)", null);
            alterTableIfColumnDoesNotExist(upgradeSQLList, transactionTypeReasonCursor, "sequenceNumber", SQL);

            Cursor wearerDTOCursor = database.rawQuery("PRAGMA table_info(WearerDTO)", null);
            // Nullable one-character column with no default.
            SQL = "alter table WearerDTO add column `gender` VARCHAR(1)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerDTOCursor, "gender", SQL);

            Cursor wearerFunctionCursor = database.rawQuery("PRAGMA table_info(WearerFunctionDTO)", null);
            // Both grade links reference GradeDTO with no default, so existing wearer functions
            // read NULL for them.
            SQL = "alter table WearerFunctionDTO add column `specialMinGrade_id` LONG references GradeDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerFunctionCursor, "specialMinGrade_id", SQL);
            SQL = "alter table WearerFunctionDTO add column `specialMaxGrade_id` LONG references GradeDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerFunctionCursor, "specialMaxGrade_id", SQL);

            // WearerInventoryDTO gets ten checks on this cursor; only extLossChargeInvoiceLineID
            // and suppressStateTaxLoss declare defaults.
            Cursor wearerInventoryCursor = database.rawQuery("PRAGMA table_info(WearerInventoryDTO)", null);
            SQL = "alter table WearerInventoryDTO add column `qtyToBeReturned` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "qtyToBeReturned", SQL);
            // Has DEFAULT 0 but no NOT NULL, so later inserts can still store NULL.
            SQL = "alter table WearerInventoryDTO add column `extLossChargeInvoiceLineID` LONG DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "extLossChargeInvoiceLineID", SQL);
            SQL = "alter table WearerInventoryDTO add column `lossChargeInvoiceLine_ID` LONG";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "lossChargeInvoiceLine_ID", SQL);
            SQL = "alter table WearerInventoryDTO add column `nowReturned` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "nowReturned", SQL);
            SQL = "alter table WearerInventoryDTO add column `nowBilled` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "nowBilled", SQL);
            SQL = "alter table WearerInventoryDTO add column `replacementPrice` DOUBLE";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "replacementPrice", SQL);
            SQL = "alter table WearerInventoryDTO add column `lossStatus` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "lossStatus", SQL);
            SQL = "alter table WearerInventoryDTO add column `originalLossStatus` INTEGER";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "originalLossStatus", SQL);
            SQL = "alter table WearerInventoryDTO add column `specialGrade_id` LONG references GradeDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "specialGrade_id", SQL);
            SQL = "alter table WearerInventoryDTO add column `suppressStateTaxLoss` BOOLEAN not null DEFAULT 0";
            alterTableIfColumnDoesNotExist(upgradeSQLList, wearerInventoryCursor, "suppressStateTaxLoss", SQL);

            Cursor statusDTOCursor = database.rawQuery("PRAGMA table_info(StatusDTO)", null);
            // Existing status rows get 'WO' as their statusType from the NOT NULL default.
            SQL = "alter table StatusDTO add column `statusType` VARCHAR(2) not null DEFAULT 'WO'";
            alterTableIfColumnDoesNotExist(upgradeSQLList, statusDTOCursor, "statusType", SQL);
 
            Cursor matidDTOCursor = database.rawQuery("PRAGMA table_info(MatIDDTO)", null);
            // References FinishingMethodDTO with no ON DELETE action and no default, so existing
            // MatIDDTO rows read NULL.
            SQL = "alter table MatIDDTO add column `finishingMethodID` LONG references FinishingMethodDTO(id)";
            alterTableIfColumnDoesNotExist(upgradeSQLList, matidDTOCursor, "finishingMethodID", SQL);

            // Closes every cursor opened above in one call. A cursor added above has to be added
            // to this list as well, or it stays open.
            closeCursors(consumptionPointCursor, consumpPointProdCursor, contactDTOCursor, contactPersonCursor,
                    contactCategoryCursor, contactFollowUpNoteCursor, customerCursor, customerProductCursor,
                    deliveryNoteCursor, departementCursor, garmentIDCursor, inactiveWearerCursor, invoiceCursor,
                    invoiceLineCursor, mobileDeviceCursor, openInvoiceCursor, productCursor, reasonCodeCursor,
                    routeCursor, rSContractProdDTOCursor, stopCursor, soilTicketCursor, transactionCursor,
                    transactionTypeReasonCursor, wearerDTOCursor, wearerFunctionCursor, wearerInventoryCursor,
                    statusDTOCursor, matidDTOCursor);
            // The returned list starts with the DevicePreferences statements, followed by the
            // other tables' statements in the order they were checked.
            return upgradeSQLList;
        }
    }

    /**
     * Builds the ALTER list for DevicePreferences, the one table that is never dropped, so it is
     * migrated column by column on every upgrade path. The statements run in the order they are
     * added here.
     */
    private List<String> getAllDevicePreferencesUpgradeStatements(SQLiteDatabase database) {
        List<String> upgradeSQLList = new ArrayList<String>();
        // This cursor is read for every check below and closed before the method returns.
        Cursor devicePreferencesCursor = database.rawQuery("PRAGMA table_info(DevicePreferences)", null);

        String SQL = "alter table DevicePreferences add column `uhfTagReaderType` INTEGER";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "uhfTagReaderType", SQL);
        SQL = "alter table DevicePreferences add column `blueToothDeviceAddress` VARCHAR(20)";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "blueToothDeviceAddress", SQL);
        SQL = "alter table DevicePreferences add column `antennaPower` INTEGER";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "antennaPower", SQL);
        // soundNotification and the next two flags are NOT NULL with DEFAULT 0, so existing
        // preferences read them as off.
        SQL = "alter table DevicePreferences add column `soundNotification` SMALLINT not null DEFAULT 0";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "soundNotification", SQL);
        SQL = "alter table DevicePreferences add column `scanMultiReadAllCust` SMALLINT not null DEFAULT 0";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "scanMultiReadAllCust", SQL);
        SQL = "alter table DevicePreferences add column `multiread` SMALLINT not null DEFAULT 0";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "multiread", SQL);
        
        // secureConnection and checkOnSiteSoilScan have no default, so existing preferences read
        // NULL for both.
        SQL = "alter table DevicePreferences add column `secureConnection` BOOLEAN";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "secureConnection", SQL);
        
        SQL = "alter table DevicePreferences add column `checkOnSiteSoilScan` SMALLINT";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "checkOnSiteSoilScan", SQL);
        
        SQL = "alter table DevicePreferences add column `restWebService` SMALLINT not null DEFAULT 0";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "restWebService", SQL);
        
        // autoUpload defaults to 1, unlike the other flags here, so a preferences row from an
        // older table reads it as on.
        SQL = "alter table DevicePreferences add column `autoUpload` SMALLINT not null DEFAULT 1";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "autoUpload", SQL);

        // Existing preferences get an interval of 5; the column is not NOT NULL, so a later insert
        // can still store NULL.
        SQL = "alter table DevicePreferences add column `autoUploadInterval` INTEGER DEFAULT 5";
        alterTableIfColumnDoesNotExist(upgradeSQLList, devicePreferencesCursor, "autoUploadInterval", SQL);
        // Closed here because this cursor is not part of the closeCursors call in
        // getAllUpgradeStatements.
        devicePreferencesCursor.close();
        return upgradeSQLList;
    }

    /**
     * Adds ALTERTABLESQL to statementList only when newField is not among the cursor's column
     * names; it never executes SQL. The caller has to pass a cursor and a statement for the same
     * table, since nothing here checks that they match.
     */
    private void alterTableIfColumnDoesNotExist(List<String> statementList, Cursor tableCursor, String newField,
                                                String ALTERTABLESQL) {
        // queue the statement only when the column is missing
        boolean columnExist = isFieldExist(tableCursor, newField);
        if (!columnExist){
            statementList.add(ALTERTABLESQL);
        }
    }

    /**
     * Closes the cursors in argument order; a null entry would throw and leave the cursors after
     * it open.
     */
    private void closeCursors(Cursor... cursors) {
        for (Cursor cursor : cursors) {
            cursor.close();
        }
    }

    private boolean isFieldExist(Cursor c, String fieldName) {
        boolean result = false;
        // moveToFirst rewinds a cursor that an earlier check left at any position, and returns
        // false for an empty result, such as the result for a table that does not exist.
        if (!c.moveToFirst()) {
            return result;
        }
        do {
            String currentColumn = c.getString(1);
            if (currentColumn.equals(fieldName)) {
                result = true;
                break;
            }
        } while (c.moveToNext());
        return result;
    }

    /**
     * cascade delete not supported by default, trying to enable
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, after onCreate or onUpgrade have finished.
        super.onOpen(db);
        // Foreign key enforcement is a per-connection SQLite setting and is off by default, so it
        // is set on every open. Without it, the CASCADE and SET NULL clauses in the upgrade
        // statements do nothing. Read-only connections skip it.
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Decides from major versions alone whether onUpgrade drops all data; the minor part of the
     * new version is not passed in. For example, 13 to 13 keeps data, 12.21 to 13 keeps it, 12.22
     * to 13 drops it, 13.04 to 14 drops it, and going back from 14 to 13 also drops it.
     */
    private boolean shouldDeleteData(int lastMajorVersionReleaseOfModel, int lastMinorVersionReleaseOfModel, int newMajorVersion) {
        boolean shouldDeleteData = false;

        if (newMajorVersion == lastMajorVersionReleaseOfModel) {
            // Current version is under the same major version of model
            shouldDeleteData = false;
        } else if (lastMajorVersionReleaseOfModel == 12 && newMajorVersion == 13 && lastMinorVersionReleaseOfModel <= 21) {
            // upgrading from 12.21 or earlier to 13 keeps the data
            shouldDeleteData = false;
        } else {
            // Current version is of a different major version
            shouldDeleteData = true;
        }
        return shouldDeleteData;
    }


    //Daos
    public RouteDBManager getRouteDbMgr() {
        // Builds the RouteDTO DAO once through OrmLite's DaoManager, which also caches DAOs per
        // connection source and class. With the object cache on, OrmLite keeps loaded objects by
        // id, so a later query for the same id returns the same instance while it is still
        // referenced.
        if (routeDAO == null) {
            try {
                // The generic return type of createDao lets the result be assigned to the manager
                // field; the class actually built is decided by the entity's table configuration.
                routeDAO = DaoManager.createDao(getConnectionSource(), RouteDTO.class);
                // Runs after the assignment, so if enabling the cache throws, the field already
                // holds a DAO and later calls return it without trying again.
                routeDAO.setObjectCache(true);
            } catch (Exception e) {
                // Logged with an empty message; the getter then returns null, so callers get no
                // DAO for this call.
                RaLog.e(TAG, "", e);
            }
        }
        return routeDAO;
    }

    /**
     * Stop DAO with object caching on. StopDTO is emptied by deleteAllDataFromAllTables and
     * receives many columns during upgrade.
     */
    public StopDBManager getStopDbMgr() {
        if (stopDAO == null) {
            try {
                stopDAO = DaoManager.createDao(getConnectionSource(), StopDTO.class);
                stopDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return stopDAO;
    }

    /**
     * StopData DAO, built once with object caching on; a failure leaves the field null for a retry
     * on the next call.
     */
    public StopDataDBManager getStopDataDbMgr() {
        if (stopDataDAO == null) {
            try {
                stopDataDAO = DaoManager.createDao(getConnectionSource(), StopDataDTO.class);
                stopDataDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return stopDataDAO;
    }

    /**
     * Invoice DAO with object caching on, so repeated loads of the same invoice id share one
     * object while it is referenced.
     */
    public InvoiceDBManager getInvoiceDbMgr() {
        if (invoiceDAO == null) {
            try {
                invoiceDAO = DaoManager.createDao(getConnectionSource(), InvoiceDTO.class);
                invoiceDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return invoiceDAO;
    }

    /**
     * Invoice line DAO, created on first use and cached in its field with object caching on.
     */
    public InvoiceLineDBManager getInvoiceLineDbMgr() {
        if (invoiceLineDAO == null) {
            try {
                invoiceLineDAO = DaoManager.createDao(getConnectionSource(), InvoiceLineDTO.class);
                invoiceLineDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return invoiceLineDAO;
    }

    /**
     * Product DAO with object caching off, so every query builds new objects and a change to one
     * instance is not visible through another until it is saved and read again.
     */
    public ProductDBManager getProductDbMgr() {
        if (productDAO == null) {
            try {
                productDAO = DaoManager.createDao(getConnectionSource(), ProductDTO.class);
                productDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return productDAO;
    }

    /**
     * Contact person DAO with object caching on; created once per helper.
     */
    public ContactPersonDBManager getContactPersonDbMgr() {
        if (contactPersonDAO == null) {
            try {
                contactPersonDAO = DaoManager.createDao(getConnectionSource(), ContactPersonDTO.class);
                contactPersonDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactPersonDAO;
    }

    /**
     * Safety DAO with object caching on, built lazily like the other getters.
     */
    public SafetyDBManager getSafetyDbMgr() {
        if (safetyDAO == null) {
            try {
                safetyDAO = DaoManager.createDao(getConnectionSource(), SafetyDTO.class);
                safetyDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return safetyDAO;
    }

    /**
     * DAO for MobileDeviceDataDTO, whose rows deleteAllDataFromAllTables does not touch; object
     * caching is on.
     */
    public MobileDeviceDataDBManager getMobileDeviceDataDbManager() {
        if (mobileDeviceDataDAO == null) {
            try {
                mobileDeviceDataDAO = DaoManager.createDao(getConnectionSource(), MobileDeviceDataDTO.class);
                mobileDeviceDataDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return mobileDeviceDataDAO;
    }

    /**
     * DevicePreferences DAO; onUpgrade calls this on the shared helper to read the stored app
     * version before deciding whether to drop data. Object caching is on.
     */
    public DevicePreferencesDBManager getDevicePreferencesDbManager() {
        if (devicePreferencesDAO == null) {
            try {
                devicePreferencesDAO = DaoManager.createDao(getConnectionSource(), DevicePreferences.class);
                devicePreferencesDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return devicePreferencesDAO;
    }

    /**
     * Configuration DAO with object caching on. ConfigurationDTO is not emptied by
     * deleteAllDataFromAllTables but is dropped when an upgrade drops data.
     */
    public ConfigurationDBManager getConfigurationDbManager() {
        if (configurationDAO == null) {
            try {
                configurationDAO = DaoManager.createDao(getConnectionSource(), ConfigurationDTO.class);
                configurationDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return configurationDAO;
    }

    /**
     * Returns a plain OrmLite Dao for configuration details rather than a manager class; object
     * caching is on, and the field stays null after a failure.
     */
    public Dao<ConfigurationDetailDTO, Long> getConfigDetailDBManager() {
        if (configDetailDAO == null) {
            try {
                configDetailDAO = DaoManager.createDao(getConnectionSource(), ConfigurationDetailDTO.class);
                configDetailDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return configDetailDAO;
    }

    /**
     * Business hours DAO, built on first use with object caching on.
     */
    public BusinessHourDBManager getBusinessHourDbManager() {
        if (businessHourDAO == null) {
            try {
                businessHourDAO = DaoManager.createDao(getConnectionSource(), BusinessHoursDTO.class);
                businessHourDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return businessHourDAO;
    }

    /**
     * Builds its DAO for ReasonCodeDTO, the table whose columns the upgrade extends with
     * firstIssueReason and related flags. Object caching is on.
     */
    public AdjustmentReasonDBManager getAdjustmentReasonDBManager() {
        if (adjustmentReasonDAO == null) {
            try {
                adjustmentReasonDAO = DaoManager.createDao(getConnectionSource(), ReasonCodeDTO.class);
                adjustmentReasonDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return adjustmentReasonDAO;
    }

    /**
     * Season DAO with object caching on. Deleting a season clears the season link that the upgrade
     * adds to ConsumpPointProdDTO, once foreign keys are enforced.
     */
    public SeasonDBManager getSeasonDBManager() {
        if (seasonDAO == null) {
            try {
                seasonDAO = DaoManager.createDao(getConnectionSource(), SeasonDTO.class);
                seasonDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return seasonDAO;
    }

    /**
     * Transaction DAO with object caching off, so each query returns new objects. TransactionDTO
     * is one of the tables dropped and recreated by dropAndCreateWearerRelatedTables.
     */
    public TransactionDBManager getTransactionDBManager() {
        if (transactionDAO == null) {
            try {
                transactionDAO = DaoManager.createDao(getConnectionSource(), TransactionDTO.class);
                transactionDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return transactionDAO;
    }

    /**
     * DAO for the LogDb table, with object caching on; its rows are cleared by
     * deleteAllDataFromAllTables.
     */
    public LogDbManager getLogDbManager() {
        if (logDbDAO == null) {
            try {
                logDbDAO = DaoManager.createDao(getConnectionSource(), LogDb.class);
                logDbDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return logDbDAO;
    }

    /**
     * Container type DAO, built lazily with object caching on.
     */
    public ContainerTypeDBManager getContainerTypeDBManager() {
        if (containerTypeDAO == null) {
            try {
                containerTypeDAO = DaoManager.createDao(getConnectionSource(), ContainerTypeDTO.class);
                containerTypeDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return containerTypeDAO;
    }

    /**
     * Container DAO with object caching on. ContainerDTO is not in the list that
     * deleteAllDataFromAllTables empties.
     */
    public ContainerDBManager getContainerDBManager() {
        if (containerDAO == null) {
            try {
                containerDAO = DaoManager.createDao(getConnectionSource(), ContainerDTO.class);
                containerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return containerDAO;
    }

    /**
     * Transport item DAO, cached in its field after the first successful build.
     */
    public TransportItemsDBManager getTransportItemsDBManager() {
        if (transportItemsDAO == null) {
            try {
                transportItemsDAO = DaoManager.createDao(getConnectionSource(), TransportItemDTO.class);
                transportItemsDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return transportItemsDAO;
    }

    /**
     * Contact DAO with object caching off, so each read returns a new object reflecting the row as
     * stored.
     */
    public ContactDBManager getContactDBManager() {
        if (contactDAO == null) {
            try {
                contactDAO = DaoManager.createDao(getConnectionSource(), ContactDTO.class);
                contactDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactDAO;
    }

    /**
     * Contact category DAO with object caching on; its rows gain the selectable, allow-complete
     * and communication columns during upgrade.
     */
    public ContactCategoryDBManager getContactCategoryDBManager() {
        if (contactCategoryDAO == null) {
            try {
                contactCategoryDAO = DaoManager.createDao(getConnectionSource(), ContactCategoryDTO.class);
                contactCategoryDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactCategoryDAO;
    }

    /**
     * Contact resolution DAO, built once with object caching on.
     */
    public ContactResolutionDBManager getContactResolutionDBManager() {
        if (contactResolutionDAO == null) {
            try {
                contactResolutionDAO = DaoManager.createDao(getConnectionSource(), ContactResolutionDTO.class);
                contactResolutionDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactResolutionDAO;
    }

    /**
     * Contact cause DAO with object caching on.
     */
    public ContactCauseDBManager getContactCauseDBManager() {
        if (contactCauseDAO == null) {
            try {
                contactCauseDAO = DaoManager.createDao(getConnectionSource(), ContactCauseDTO.class);
                contactCauseDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactCauseDAO;
    }

    /**
     * Contact phrase DAO with object caching on; a failed build is logged and retried on the next
     * call.
     */
    public ContactPhraseDBManager getContactPhraseDBManager() {
        if (contactPhraseDAO == null) {
            try {
                contactPhraseDAO = DaoManager.createDao(getConnectionSource(), ContactPhraseDTO.class);
                contactPhraseDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactPhraseDAO;
    }

    /**
     * DAO for TransactionTypeReasonDTO with object caching on; the upgrade adds its sequenceNumber
     * column.
     */
    public TransactionTypeReasonDBManager getTransTypeReasonDBMgr() {
        if (transactionTypeReasonDAO == null) {
            try {
                transactionTypeReasonDAO = DaoManager.createDao(getConnectionSource(), TransactionTypeReasonDTO.class);
                transactionTypeReasonDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return transactionTypeReasonDAO;
    }

    /**
     * Department DAO with object caching off, so every query returns new objects.
     */
    public DepartmentDBManager getDepartmentDBMgr() {
        if (departmentDAO == null) {
            try {
                departmentDAO = DaoManager.createDao(getConnectionSource(), DepartmentDTO.class);
                departmentDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return departmentDAO;
    }

    /**
     * Wearer function DAO with object caching on; the upgrade links its special grades to
     * GradeDTO.
     */
    public WearerFunctionDBManager getWearerFunctionDBMgr() {
        if (wearerFunctionDAO == null) {
            try {
                wearerFunctionDAO = DaoManager.createDao(getConnectionSource(), WearerFunctionDTO.class);
                wearerFunctionDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return wearerFunctionDAO;
    }

    /**
     * Emblem template DAO, built lazily with object caching on.
     */
    public EmblemTemplateDBManager getEmblemTemplateDBMgr() {
        if (emblemTemplateDAO == null) {
            try {
                emblemTemplateDAO = DaoManager.createDao(getConnectionSource(), EmblemTemplateDTO.class);
                emblemTemplateDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return emblemTemplateDAO;
    }

    /**
     * Finishing method DAO with object caching on; MatIDDTO gets a reference to this table during
     * upgrade.
     */
    public FinishingMethodDBManager getFinishingMethodDBMgr() {
        if (finishingMethodDAO == null) {
            try {
                finishingMethodDAO = DaoManager.createDao(getConnectionSource(), FinishingMethodDTO.class);
                finishingMethodDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return finishingMethodDAO;
    }

    /**
     * Flag DAO stored in flagsDAO, with object caching on.
     */
    public FlagDBManager getFlagDBMgr() {
        if (flagsDAO == null) {
            try {
                flagsDAO = DaoManager.createDao(getConnectionSource(), FlagDTO.class);
                flagsDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return flagsDAO;
    }

    /**
     * Size DAO with object caching on.
     */
    public SizeDBManager getSizeDBMgr() {
        if (sizeDAO == null) {
            try {
                sizeDAO = DaoManager.createDao(getConnectionSource(), SizeDTO.class);
                sizeDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return sizeDAO;
    }

    /**
     * Product size DAO, built once per helper with object caching on.
     */
    public ProductSizeDBManager getProductSizeDBMgr() {
        if (productSizeDAO == null) {
            try {
                productSizeDAO = DaoManager.createDao(getConnectionSource(), ProductSizeDTO.class);
                productSizeDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return productSizeDAO;
    }

    /**
     * Customer product DAO with object caching off. With foreign keys enforced, deleting a
     * CustomerProductDTO row cascades to transactions that reference it through the column the
     * upgrade adds.
     */
    public CustomerProductDBManager getCustProdDBMgr() {
        if (custProdDAO == null) {
            try {
                custProdDAO = DaoManager.createDao(getConnectionSource(), CustomerProductDTO.class);
                custProdDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return custProdDAO;
    }

    /**
     * Wearer DAO with object caching on. WearerDTO is dropped and recreated by
     * dropAndCreateWearerRelatedTables, which empties it.
     */
    public WearerDBManager getWearerDBMgr() {
        if (wearerDAO == null) {
            try {
                wearerDAO = DaoManager.createDao(getConnectionSource(), WearerDTO.class);
                wearerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return wearerDAO;
    }

    /**
     * Wearer inventory DAO with object caching off; the table is also rebuilt empty by
     * dropAndCreateWearerRelatedTables.
     */
    public WearerInventoryDBManager getWearerInventoryDBMgr() {
        if (wearerInventoryDAO == null) {
            try {
                wearerInventoryDAO = DaoManager.createDao(getConnectionSource(), WearerInventoryDTO.class);
                wearerInventoryDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return wearerInventoryDAO;
    }

    /**
     * Locker DAO with object caching on.
     */
    public LockerDBManager getLockerDBMgr() {
        if (lockerDAO == null) {
            try {
                lockerDAO = DaoManager.createDao(getConnectionSource(), LockerDTO.class);
                lockerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return lockerDAO;
    }

    /**
     * Garment id DAO, built lazily with object caching on.
     */
    public GarmentIDDBManager getGarmentIDDBMgr() {
        if (garmentIDDAO == null) {
            try {
                garmentIDDAO = DaoManager.createDao(getConnectionSource(), GarmentIDDTO.class);
                garmentIDDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return garmentIDDAO;
    }

    /**
     * Standard inventory DAO with object caching on.
     */
    public StandardInventoryDBManager getStandardInventoryDBMgr() {
        if (standardInventoryDAO == null) {
            try {
                standardInventoryDAO = DaoManager.createDao(getConnectionSource(), StandardInventoryDTO.class);
                standardInventoryDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return standardInventoryDAO;
    }

    /**
     * Contact person function DAO, cached in its field after the first build, with object caching
     * on.
     */
    public ContactPersonFunctionDBManager getContactPersonFunctionDBMgr() {
        if (contactPersonFunctionDAO == null) {
            try {
                contactPersonFunctionDAO = DaoManager.createDao(getConnectionSource(), ContactPersonFunctionDTO.class);
                contactPersonFunctionDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactPersonFunctionDAO;
    }

    /**
     * Global DAO with object caching off, so each query reads fresh objects.
     */
    public GlobalDBManager getGlobalDbManager() {
        if (globalDAO == null) {
            try {
                globalDAO = DaoManager.createDao(getConnectionSource(), GlobalDTO.class);
                globalDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return globalDAO;
    }

    /**
     * Consumption point DAO with object caching off. With foreign keys enforced, deleting a
     * delivery point cascades to consumption points through the deliveryPointID column the upgrade
     * adds.
     */
    public ConsumptionPointDBManager getConsumptionPointDBManager() {
        if (consumptionPointDAO == null) {
            try {
                consumptionPointDAO = DaoManager.createDao(getConnectionSource(), ConsumptionPointDTO.class);
                consumptionPointDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return consumptionPointDAO;
    }

    /**
     * Delivery note DAO with object caching on.
     */
    public DeliveryNoteDBManager getDeliveryNoteDBManager() {
        if (deliveryNoteDAO == null) {
            try {
                deliveryNoteDAO = DaoManager.createDao(getConnectionSource(), DeliveryNoteDTO.class);
                deliveryNoteDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return deliveryNoteDAO;
    }

    /**
     * Delivery point DAO with object caching on; deleting rows here can cascade to
     * ConsumptionPointDTO once foreign keys are on.
     */
    public DeliveryPointDBManager getDeliveryPointDBManager() {
        if (deliveryPointDAO == null) {
            try {
                deliveryPointDAO = DaoManager.createDao(getConnectionSource(), DeliveryPointDTO.class);
                deliveryPointDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return deliveryPointDAO;
    }
    
    /**
     * Delivery pick-up DAO with object caching off.
     */
    public DeliveryPickUpDBManager getDeliveryPickUpDBManager() {
        if (deliveryPickUpDAO == null) {
            try {
                deliveryPickUpDAO = DaoManager.createDao(getConnectionSource(), DeliveryPickUpDTO.class);
                deliveryPickUpDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return deliveryPickUpDAO;
    }

    /**
     * Relief driver DAO with object caching on.
     */
    public ReliefDriverDBManager getReliefDriverDBManager() {
        if (reliefDriverDAO == null) {
            try {
                reliefDriverDAO = DaoManager.createDao(getConnectionSource(), ReliefDriverDTO.class);
                reliefDriverDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return reliefDriverDAO;
    }

    /**
     * Status DAO with object caching on; the upgrade gives existing rows the statusType default.
     */
    public StatusDBManager getStatusDBManager() {
        if (statusDAO == null) {
            try {
                statusDAO = DaoManager.createDao(getConnectionSource(), StatusDTO.class);
                statusDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return statusDAO;
    }

    /**
     * Work order DAO with object caching on; WorkOrderDTO is one of the tables rebuilt by
     * dropAndCreateWearerRelatedTables.
     */
    public WorkOrderDBManager getWorkOrderDBManager() {
        if (workOrderDAO == null) {
            try {
                workOrderDAO = DaoManager.createDao(getConnectionSource(), WorkOrderDTO.class);
                workOrderDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return workOrderDAO;
    }

    /**
     * Work order line DAO with object caching on, also in the group that
     * dropAndCreateWearerRelatedTables rebuilds.
     */
    public WorkOrderLineDBManager getWorkOrderLineDBManager() {
        if (workOrderLineDAO == null) {
            try {
                workOrderLineDAO = DaoManager.createDao(getConnectionSource(), WorkOrderLineDTO.class);
                workOrderLineDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return workOrderLineDAO;
    }

    /**
     * Unique id configuration DAO, built lazily with object caching on.
     */
    public UniqueIdConfigurationDBManager getUniqueIdConfigDBManager() {
        if (uniqueIdConfigDAO == null) {
            try {
                uniqueIdConfigDAO = DaoManager.createDao(getConnectionSource(), UniqueIdConfigurationDTO.class);
                uniqueIdConfigDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return uniqueIdConfigDAO;
    }

    /**
     * Inactive wearer DAO with object caching on; the table is rebuilt empty by
     * dropAndCreateWearerRelatedTables.
     */
    public InactiveWearerDBManager getInactiveWearerDBManager() {
        if (inactiveWearerDAO == null) {
            try {
                inactiveWearerDAO = DaoManager.createDao(getConnectionSource(), InactiveWearerDTO.class);
                inactiveWearerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return inactiveWearerDAO;
    }

    /**
     * Customer DAO with object caching on; CustomerDTO receives the most upgrade columns of any
     * table.
     */
    public CustomerDBManager getCustomerDBManager() {
        if (customerDAO == null) {
            try {
                customerDAO = DaoManager.createDao(getConnectionSource(), CustomerDTO.class);
                customerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return customerDAO;
    }

    /**
     * Soil ticket line DAO with object caching on; the upgrade adds autoSoil with a default of 0.
     */
    public SoilTicketLineDBManager getSoilTicketLineDBManager() {
        if (soilTicketLineDAO == null) {
            try {
                soilTicketLineDAO = DaoManager.createDao(getConnectionSource(), SoilTicketLineDTO.class);
                soilTicketLineDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return soilTicketLineDAO;
    }

    /**
     * Wearer accountability DAO, built once with object caching on.
     */
    public WearerAccountabilityDBManager getWearerAccountabilityDBManager() {
        if (wearerAccountabilityDAO == null) {
            try {
                wearerAccountabilityDAO = DaoManager.createDao(getConnectionSource(), WearerAccountabilityDTO.class);
                wearerAccountabilityDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return wearerAccountabilityDAO;
    }

    /**
     * Statement DAO with object caching on.
     */
    public StatementDBManager getStatementDBManager() {
        if (statementDAO == null) {
            try {
                statementDAO = DaoManager.createDao(getConnectionSource(), StatementDTO.class);
                statementDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return statementDAO;
    }

    /**
     * Statement line DAO with object caching on.
     */
    public StatementLineDBManager getStatementLineDBManager() {
        if (statementLineDAO == null) {
            try {
                statementLineDAO = DaoManager.createDao(getConnectionSource(), StatementLineDTO.class);
                statementLineDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return statementLineDAO;
    }

    /**
     * Open invoice DAO with object caching off, so each query returns new objects.
     */
    public OpenInvoiceDBManager getOpenInvoiceDBManager() {
        if (openInvoiceDAO == null) {
            try {
                openInvoiceDAO = DaoManager.createDao(getConnectionSource(), OpenInvoiceDTO.class);
                openInvoiceDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return openInvoiceDAO;
    }

    /**
     * Modification group DAO with object caching on.
     */
    public ModificationGroupDBManager getModificationGroupDBManager() {
        if (modificationGroupDAO == null) {
            try {
                modificationGroupDAO = DaoManager.createDao(getConnectionSource(), ModificationGroupDTO.class);
                modificationGroupDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return modificationGroupDAO;
    }

    /**
     * Modification DAO with object caching on.
     */
    public ModificationDBManager getModificationDBManager() {
        if (modificationDAO == null) {
            try {
                modificationDAO = DaoManager.createDao(getConnectionSource(), ModificationDTO.class);
                modificationDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return modificationDAO;
    }

    /**
     * Wearer inventory modification DAO with object caching on; its table is rebuilt by
     * dropAndCreateWearerRelatedTables.
     */
    public WearerInventoryModDBManager getWearerInventoryModDBManager() {
        if (wearerInventoryModDAO == null) {
            try {
                wearerInventoryModDAO = DaoManager.createDao(getConnectionSource(), WearerInventoryModDTO.class);
                wearerInventoryModDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return wearerInventoryModDAO;
    }

    /**
     * Grade DAO with object caching on; several upgrade columns in other tables reference
     * GradeDTO.
     */
    public GradeDBManager getGradeDBManager() {
        if (gradeDAO == null) {
            try {
                gradeDAO = DaoManager.createDao(getConnectionSource(), GradeDTO.class);
                gradeDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return gradeDAO;
    }

    /**
     * Gender DAO with object caching on.
     */
    public GenderDBManager getGenderDBManager() {
        if (genderDAO == null) {
            try {
                genderDAO = DaoManager.createDao(getConnectionSource(), GenderDTO.class);
                genderDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return genderDAO;
    }

    /**
     * DAO for CustomerProdChngDTO with object caching off.
     */
    public CustomerProdChngDBManager getCustomerProdChngDBManager() {
        if (customerProdChngDAO == null) {
            try {
                customerProdChngDAO = DaoManager.createDao(getConnectionSource(), CustomerProdChngDTO.class);
                customerProdChngDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return customerProdChngDAO;
    }

    /**
     * DAO for CustomerProdDelFDTO with object caching on.
     */
    public CustomerProdDelFDBManager getCustomerProdDelFDBManager() {
        if (customerProdDelFDAO == null) {
            try {
                customerProdDelFDAO = DaoManager.createDao(getConnectionSource(), CustomerProdDelFDTO.class);
                customerProdDelFDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return customerProdDelFDAO;
    }

    /**
     * DAO for CustomerProdInsPDTO with object caching on.
     */
    public CustomerProdInsPDBManager getCustomerProdInsPDBManager() {
        if (customerProdInsPDAO == null) {
            try {
                customerProdInsPDAO = DaoManager.createDao(getConnectionSource(), CustomerProdInsPDTO.class);
                customerProdInsPDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return customerProdInsPDAO;
    }

    /**
     * Consumption point product DAO with object caching off. With foreign keys enforced, deleting
     * a row cascades to transactions linked through the consumpPointProdDto_id column the upgrade
     * adds.
     */
    public ConsumpPointProdDBManager getConsumpPointProdDBManager() {
        if (consumpPointProdDAO == null) {
            try {
                consumpPointProdDAO = DaoManager.createDao(getConnectionSource(), ConsumpPointProdDTO.class);
                consumpPointProdDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return consumpPointProdDAO;
    }

    /**
     * DAO for ConsumpPointProdDelDTO with object caching on.
     */
    public ConsumpPointProdDelDBManager getConsumpPointProdDelDBManager() {
        if (consumpPointProdDelDAO == null) {
            try {
                consumpPointProdDelDAO = DaoManager.createDao(getConnectionSource(), ConsumpPointProdDelDTO.class);
                consumpPointProdDelDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return consumpPointProdDelDAO;
    }

    /**
     * Contract DAO for RSContractDTO with object caching on.
     */
    public RSContractDBManager getContractDBManager() {
        if (contractDAO == null) {
            try {
                contractDAO = DaoManager.createDao(getConnectionSource(), RSContractDTO.class);
                contractDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contractDAO;
    }

    /**
     * DAO for RSContractProdDTO with object caching off; the upgrade adds its season and control
     * columns.
     */
    public RSContractProdDBManager getContractProdDBManager() {
        if (contractProdDAO == null) {
            try {
                contractProdDAO = DaoManager.createDao(getConnectionSource(), RSContractProdDTO.class);
                contractProdDAO.setObjectCache(false);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contractProdDAO;
    }

    /**
     * DAO for RSContractProdChngDTO with object caching on.
     */
    public RSContractProdChngDBManager getContractProdChngDBManager() {
        if (contractProdChngDAO == null) {
            try {
                contractProdChngDAO = DaoManager.createDao(getConnectionSource(), RSContractProdChngDTO.class);
                contractProdChngDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contractProdChngDAO;
    }

    /**
     * DAO for RSContractProdDelFDTO with object caching on.
     */
    public RSContractProdDelFDBManager getContractProdDelFDBManager() {
        if (contractProdDelFDAO == null) {
            try {
                contractProdDelFDAO = DaoManager.createDao(getConnectionSource(), RSContractProdDelFDTO.class);
                contractProdDelFDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contractProdDelFDAO;
    }

    /**
     * DAO for RSContractProdInsPDTO with object caching on.
     */
    public RSContractProdInsPDBManager getContractProdInsPDBManager() {
        if (contractProdInsPDAO == null) {
            try {
                contractProdInsPDAO = DaoManager.createDao(getConnectionSource(), RSContractProdInsPDTO.class);
                contractProdInsPDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contractProdInsPDAO;
    }

    /**
     * DAO for RSCPerCustomerDTO with object caching on.
     */
    public RSCPerCustomerDBManager getRSCPerCustomerDBManager() {
        if (rscPerCustomerDAO == null) {
            try {
                rscPerCustomerDAO = DaoManager.createDao(getConnectionSource(), RSCPerCustomerDTO.class);
                rscPerCustomerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return rscPerCustomerDAO;
    }

    /**
     * First delivery scheme DAO with object caching on.
     */
    public FirstDeliverySchemeDBManager getFirstDeliverySchemeDBManager() {
        if (firstDeliverySchemeDAO == null) {
            try {
                firstDeliverySchemeDAO = DaoManager.createDao(getConnectionSource(), FirstDeliverySchemeDTO.class);
                firstDeliverySchemeDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return firstDeliverySchemeDAO;
    }

    /**
     * Delivery frequency DAO with object caching on.
     */
    public DeliveryFrequencyDBManager getDeliveryFrequencyDBManager() {
        if (deliveryFrequencyDAO == null) {
            try {
                deliveryFrequencyDAO = DaoManager.createDao(getConnectionSource(), DeliveryFrequencyDTO.class);
                deliveryFrequencyDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return deliveryFrequencyDAO;
    }

    /**
     * DAO for RSContractProdQMGLDTO with object caching on.
     */
    public RSContractProdQMGLDBManager getRSContractProdQmglDBManager() {
        if (rsContractProdQmglDAO == null) {
            try {
                rsContractProdQmglDAO = DaoManager.createDao(getConnectionSource(), RSContractProdQMGLDTO.class);
                rsContractProdQmglDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return rsContractProdQmglDAO;
    }

    /**
     * Contact follow-up note DAO with object caching on.
     */
    public ContactFollowUpNoteDBManager getContactFollowUpNoteDBManager() {
        if (contactFollowUpNoteDAO == null) {
            try {
                contactFollowUpNoteDAO = DaoManager.createDao(getConnectionSource(), ContactFollowUpNoteDTO.class);
                contactFollowUpNoteDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return contactFollowUpNoteDAO;
    }

    /**
     * DAO for RSContractProdComplDelFreqDTO with object caching on.
     */
    public RSContractProdComplDelFreqDBManager getRSContractProdComplDelFreqDBManager() {
        if (rsContractProdComplDelFreqDAO == null) {
            try {
                rsContractProdComplDelFreqDAO = DaoManager.createDao(getConnectionSource(), RSContractProdComplDelFreqDTO.class);
                rsContractProdComplDelFreqDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return rsContractProdComplDelFreqDAO;
    }

    /**
     * Delivery point image DAO with object caching on. A failure is logged without a message
     * string, then null is returned.
     */
    public DeliveryPointImageDBManager getDeliveryPointImageDBManager() {
        if (deliveryPointImageDAO == null) {
            try {
                deliveryPointImageDAO = DaoManager.createDao(getConnectionSource(), DeliveryPointImageDTO.class);
                deliveryPointImageDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return deliveryPointImageDAO;
    }

    /**
     * DAO for UISItemDTO with object caching on; the table is emptied early by
     * deleteAllDataFromAllTables.
     */
    public UISItemDBManager getUISItemDBManager() {
        if (uisItemDAO == null) {
            try {
                uisItemDAO = DaoManager.createDao(getConnectionSource(), UISItemDTO.class);
                uisItemDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return uisItemDAO;
    }

    /**
     * DAO for UISContentDTO with object caching on.
     */
    public UISContentDBManager getUISContentDBManager() {
        if (uisContentDAO == null) {
            try {
                uisContentDAO = DaoManager.createDao(getConnectionSource(), UISContentDTO.class);
                uisContentDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return uisContentDAO;
    }

    /**
     * Rebuilds the wearer, wearer inventory, modification, work order, transaction and inactive
     * wearer tables empty and with their current columns, leaving every other table alone. All
     * seven are dropped before any is recreated; creation starts with WearerDTO and ends with
     * InactiveWearerDTO. Package-private, so it can only be called from within abs.ra.db.
     */
    void dropAndCreateWearerRelatedTables() {
        try {
            // With ignoreErrors set to true, a table that is already missing does not stop the
            // remaining drops.
            TableUtils.dropTable(connectionSource, TransactionDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerInventoryModDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerInventoryDTO.class, true);
            TableUtils.dropTable(connectionSource, WorkOrderLineDTO.class, true);
            TableUtils.dropTable(connectionSource, WorkOrderDTO.class, true);
            TableUtils.dropTable(connectionSource, WearerDTO.class, true);
            TableUtils.dropTable(connectionSource, InactiveWearerDTO.class, true);

            // createTable is used rather than createTableIfNotExists because each table was
            // dropped just above; if one still exists, this call throws.
            TableUtils.createTable(connectionSource, WearerDTO.class);
            TableUtils.createTable(connectionSource, WearerInventoryDTO.class);
            TableUtils.createTable(connectionSource, WearerInventoryModDTO.class);
            TableUtils.createTable(connectionSource, WorkOrderDTO.class);
            TableUtils.createTable(connectionSource, WorkOrderLineDTO.class);
            TableUtils.createTable(connectionSource, TransactionDTO.class);
            TableUtils.createTable(connectionSource, InactiveWearerDTO.class);

        } catch (java.sql.SQLException e) {
            // Only java.sql.SQLException is caught; it is logged and the method returns, which can
            // leave some of these tables dropped and not recreated.
            RaLog.e(TAG, e);
        }
    }

    /**
     * MAAT detail DAO with object caching on; a failure is logged without a message and null is
     * returned.
     */
    public MAATDetailDBManager getMAATDetailDBManager() {
        if (maatDetailDAO == null) {
            try {
                maatDetailDAO = DaoManager.createDao(getConnectionSource(), MAATDetailDTO.class);
                maatDetailDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return maatDetailDAO;
    }

    /**
     * MAAT header DAO with object caching on. With foreign keys enforced, deleting a header clears
     * the template links the upgrade adds to CustomerDTO and StopDTO.
     */
    public MAATHeaderDBManager getMAATHeaderDBManager() {
        if (maatHeaderDBManagerDAO == null) {
            try {
                maatHeaderDBManagerDAO = DaoManager.createDao(getConnectionSource(), MAATHeaderDTO.class);
                maatHeaderDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return maatHeaderDBManagerDAO;
    }

    /**
     * DAO for MatCarryUnitDTO with object caching on.
     */
    public MatCarryUnitDBManager getMatCarryUnitDBManager() {
        if (matCarryUnitDBManagerDAO == null) {
            try {
                matCarryUnitDBManagerDAO = DaoManager.createDao(getConnectionSource(), MatCarryUnitDTO.class);
                matCarryUnitDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return matCarryUnitDBManagerDAO;
    }

    /**
     * DAO for MatIDDTO with object caching on; the upgrade links this table to FinishingMethodDTO.
     */
    public MatIDDBManager getMatIDDBManager() {
        if (matIDDBManagerDAO == null) {
            try {
                matIDDBManagerDAO = DaoManager.createDao(getConnectionSource(), MatIDDTO.class);
                matIDDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return matIDDBManagerDAO;
    }

    /**
     * DAO for MatCarryUnitContentDTO with object caching on.
     */
    public MatCarryUnitContentDBManager getMatCarryUnitContentDBManager() {
        if (matCarryUnitContentDBManagerDAO == null) {
            try {
                matCarryUnitContentDBManagerDAO = DaoManager.createDao(getConnectionSource(), MatCarryUnitContentDTO.class);
                matCarryUnitContentDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return matCarryUnitContentDBManagerDAO;
    }

    /**
     * Order priority DAO with object caching on; a failed build returns null and is retried on the
     * next call.
     */
    public OrderPriorityDBManager getOrderPriorityManager() {
        if (orderPriorityDBManagerDAO == null) {
            try {
                orderPriorityDBManagerDAO = DaoManager.createDao(getConnectionSource(), OrderPriorityDTO.class);
                orderPriorityDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return orderPriorityDBManagerDAO;
    }

    /**
     * Truck stock DAO with object caching on.
     */
    public TruckStockDBManager getTruckStockDBManager() {
        if (truckStockDBManagerDAO == null) {
            try {
                truckStockDBManagerDAO = DaoManager.createDao(getConnectionSource(), TruckStockDTO.class);
                truckStockDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return truckStockDBManagerDAO;
    }

    /**
     * DAO for CustomerSBCHistoryDTO with object caching on.
     */
    public CustomerSBCHistoryDBManager getCustomerSBCHistoryDBManager() {
        if (customerSBCHistoryDBManagerDAO == null) {
            try {
                customerSBCHistoryDBManagerDAO = DaoManager.createDao(getConnectionSource(), CustomerSBCHistoryDTO.class);
                customerSBCHistoryDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return customerSBCHistoryDBManagerDAO;
    }

    /**
     * Truck DAO with object caching on.
     */
    public TruckDBManager getTruckDBManager() {
        if (truckDBManagerDAO == null) {
            try {
                truckDBManagerDAO = DaoManager.createDao(getConnectionSource(), TruckDTO.class);
                truckDBManagerDAO.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return truckDBManagerDAO;
    }

    /**
     * Stop action order DAO with object caching on, held in a field named like a manager rather
     * than a DAO.
     */
    public StopActionOrderDBManager getStopActionOrderDBManager() {
        if (stopActionOrderDBManager == null) {
            try {
                stopActionOrderDBManager = DaoManager.createDao(getConnectionSource(), StopActionOrderDTO.class);
                stopActionOrderDBManager.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
        }
        return stopActionOrderDBManager;
    }

    /**
     * Invoice line type DAO with object caching on; a failure is logged without a message.
     */
    public InvoiceLineTypeDBManager getInvoiceLineTypeDBManager() {
        if (invoiceLineTypeDBManager == null) {
            try {
                invoiceLineTypeDBManager = DaoManager.createDao(getConnectionSource(), InvoiceLineTypeDTO.class);
                invoiceLineTypeDBManager.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return invoiceLineTypeDBManager;
    }

    /**
     * Next delivery info DAO with object caching on; like the other getters it returns null when
     * the build fails and tries again on the next call.
     */
    public NextDeliveryInfoDBManager getNextDeliveryInfoDBManager() {
        if (nextDeliveryInfoDBManager == null) {
            try {
                nextDeliveryInfoDBManager = DaoManager.createDao(getConnectionSource(), NextDeliveryInfoDTO.class);
                nextDeliveryInfoDBManager.setObjectCache(true);
            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return nextDeliveryInfoDBManager;
    }
}

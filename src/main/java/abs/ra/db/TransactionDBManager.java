/*
 * Reads, counts, sums, updates and deletes rows of the transaction table through ORMLite. Each row
 * has a numeric type code, a status and generic long, string and double slots whose meaning
 * depends on the type. Most queries push clauses onto a Where one at a time and fold the last n
 * together with and(n), so each counter must match the clauses pushed; an argument of -1 means
 * that column is not filtered. Aggregates and multi-table reports use raw SQL. Many methods read
 * the current route, stop, customer, wearer or invoice from RouteAssistantApp and reach other
 * tables through DatabaseHelper. SQL failures are logged and returned as null, 0, false or an
 * empty list.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.billDamageNow.ScanDamagedItemProcess;
import abs.ra.activity.returntostock.ReturnItemsProcess;
import abs.ra.activity.returntostock.ScanReturnItemProcess;
import abs.ra.dao.ConsumpPointProdDTO;
import abs.ra.dao.ContactDTO;
import abs.ra.dao.ContactPersonDTO;
import abs.ra.dao.ContainerTransactionDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.OrderedItem;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

/**
 * Builds every query on the inherited DAO helpers: queryBuilder, deleteBuilder, queryRaw,
 * updateListOfRecordsInBatch and getDoubleValueFromGenericRawResultsDouble. Type and status codes
 * are used as bare integers, so a reader must match them across methods, for example 700 for the
 * collection rows and 701 to 706 for adjustment rows.
 */
public class TransactionDBManager extends RaBaseDaoImpl<TransactionDTO, Long> {

   /**
    * Sentinel passed as a type to mean "any type". The filters compare the argument against the
    * literal -1, so a caller passing -1 directly gets the same effect.
    */
   public static final int ALL_TYPES = -1;
   /**
    * Sentinel meaning "any status". Because -1 is also the status that the stop-cleanup code
    * treats as server-originated, methods that take this sentinel cannot select only the status -1
    * rows.
    */
   public static final int NO_STATUS = -1;

   /**
    * Logging tag passed to every RaLog.e call in this class.
    */
   public static final String TAG = TransactionDBManager.class.getName();

   public TransactionDBManager( Class<TransactionDTO> dataClass ) throws SQLException {
      super( dataClass );
   }

   /**
    * Binds the DAO to an explicit connection source and fixes its entity to TransactionDTO.
    */
   public TransactionDBManager( ConnectionSource connectionSource ) throws SQLException {
      super(connectionSource, TransactionDTO.class);
   }

   /**
    * Returns the first transaction of the given type on an invoice, in no specified order. Returns
    * null when nothing matches or the query fails.
    */
   public TransactionDTO getInvoiceTransactionByType( long invoiceID, int transactionType ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         // The and() between the two eq calls joins them directly, so no clause count is needed
         // here, unlike the methods that push clauses separately.
         ww.eq( "invoiceDto_id", invoiceID ).and().eq("type", transactionType);
         trans = qb.queryForFirst();
      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Looks up one transaction of a single type for a given invoice and invoice line, or returns
    * null.
    */
   public TransactionDTO getInvoiceLineTransactionByType( long invoiceID , long invoiceLineID, int transactionType ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "invoiceDto_id", invoiceID );
         ww.eq("invoiceLineDto_id", invoiceLineID);
         ww.eq("type", transactionType);
         // Folds the three equality clauses pushed above into one AND. ORMLite needs the pushed
         // clauses combined into a single clause before it prepares the statement.
         ww.and(3);
         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Same lookup over a type range. between is inclusive at both ends, so a lower bound of 701 and
    * an upper bound of 706 selects types 701 through 706 inclusive. Only the first match is
    * returned, in no specified order.
    */
   public TransactionDTO getInvoiceLineTransactionByTypes( long invoiceID , long invoiceLineID, int lowerTransactionTypeRange, int upperTransactionTypeRange ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "invoiceDto_id", invoiceID );
         ww.eq("invoiceLineDto_id", invoiceLineID);
         ww.between("type", lowerTransactionTypeRange, upperTransactionTypeRange);
         ww.and(3);
         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * List form of the range lookup above. It returns an empty list when nothing matches and null
    * when the query fails.
    */
   public List<TransactionDTO> getInvoiceLineTransactionsByTypes(long invoiceID, long invoiceLineID, int lowerTransactionTypeRange, int upperTransactionTypeRange ) {

      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "invoiceDto_id", invoiceID );
         ww.eq("invoiceLineDto_id", invoiceLineID);
         ww.between("type", lowerTransactionTypeRange, upperTransactionTypeRange);
         ww.and(3);
         trans = qb.query();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Returns the newest transaction of a type at a stop, optionally limited to one route. Passing
    * routeID -1 matches the stop on any route.
    */
   public TransactionDTO getStopTransactionByType( long routeID , long stopID, int transactionType ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         // Counts the pushed clauses so that and() combines exactly those. With routeID -1 only
         // the stop and type clauses are pushed and where ends at 2; with routeID 5 the route
         // clause is added and where is 3.
         int where = 0;

         if( routeID != -1 ) {
            ww.eq("routeDto_id", routeID);
            where++;
         }

         ww.eq( "stopDto_id", stopID );
         ww.eq("type", transactionType);
         where += 2;

         ww.and(where);

         // Descending id order makes queryForFirst return the row inserted last, not an arbitrary
         // match.
         trans = qb.orderBy("id", false).queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Returns transactions of types 806 and 801 at a stop, newest id first. The route clause is
    * skipped when routeID is -1.
    */
   public List<TransactionDTO> getAllStopTransactionsOfScanGarmentType( long routeID , long stopID) {
      List<TransactionDTO> results = null;
      // The accepted types are passed to in() as one list.
      List<Integer> acceptedTypes = Arrays.asList(806, 801);
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         int where = 0;
         if( routeID != -1 ) {
            ww.eq("routeDto_id", routeID);
            where++;
         }

         ww.eq( "stopDto_id", stopID );
         where++;

         // in() counts as a single clause, so where ends at 2 or 3, just as in the single-type
         // lookups.
         ww.in("type", acceptedTypes);
         where++;

         ww.and(where);
         results = qb.orderBy("id", false).query();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return results;
   }

   /**
    * Shorthand that fills the route and stop from the application's current selection.
    */
   public List<TransactionDTO> getAllStopTransactionsByType( int transactionType ) {
      return getAllStopTransactionsByType( RouteAssistantApp.getCurrentRouteID() , RouteAssistantApp.getCurrentStopID(), transactionType );
   }

   /**
    * List version of the stop lookup, newest id first. It returns null when the query fails.
    */
   public List<TransactionDTO> getAllStopTransactionsByType( long routeID , long stopID, int transactionType ) {

      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         int where = 0;

         if( routeID != -1 ) {
            ww.eq("routeDto_id", routeID);
            where++;
         }

         ww.eq( "stopDto_id", stopID );
         ww.eq("type", transactionType);
         where += 2;

         ww.and(where);

         trans = qb.orderBy("id", false).query();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Customer-scoped counterpart keyed on the current customer ID instead of a stop. The route
    * clause is added only while a current route is set (not -1). The list starts empty, so a
    * failing query still returns an empty list rather than null.
    */
   public List<TransactionDTO> getAllCustomerTransactionsByType( int transactionType ) {

      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         int where = 0;
         if( RouteAssistantApp.getCurrentRouteID() != -1 ) {
            ww.eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());
            where++;
         }

         ww.eq( "customerID", RouteAssistantApp.getCurrentCustomerID() );
         ww.eq("type", transactionType);
         where += 2;

         ww.and(where);

         trans = qb.orderBy("id", false).query();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Stop-only lookup. Passing routeID -1 drops the route clause, so the newest matching
    * transaction at this stop from any route is returned.
    */
   public TransactionDTO getStopTransactionByType( long stopID, int transactionType ) {

      return getStopTransactionByType(-1, stopID, transactionType);

   }

   /**
    * Returns the latest transaction of type 201 or 202 on a route, by highest id. getTravelMinutes
    * measures elapsed time from this row.
    */
   private TransactionDTO getMostRecentUndeliverableOrDepartStopTrans( long routeID ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         ww.eq("routeDto_id", routeID);
         // or() merges the two type tests into one clause, so and(2) joins that clause with the
         // route clause: route = X AND (type = 202 OR type = 201).
         ww.eq("type", 202).or().eq("type", 201);
         ww.and(2);

         trans = qb.orderBy("id", false).queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Returns transactions tied to a mobile device record. A transStatus of -1 returns every
    * status; any other value returns only that status. Any exception yields null.
    */
   public List<TransactionDTO> getAllTransLinkedToMobDevice ( long mobID, int transStatus ) {

      List<TransactionDTO> trans = null;

      try {

         if (transStatus != -1) {
            trans = queryBuilder().where().eq("mobileDeviceDataDto_id", mobID).and().eq("status", transStatus).query();
         }
         else {
            trans = queryBuilder().where().eq("mobileDeviceDataDto_id", mobID).query();
         }

      } catch ( Exception e ) {

         RaLog.e(TAG, e);

      }

      return trans;
   }

   /**
    * Returns every transaction of the device regardless of status, through the -1 sentinel.
    */
   public List<TransactionDTO> getAllTransForMobUser( long mobileID ) {

      return getAllTransLinkedToMobDevice ( mobileID, -1 );

   }

   /**
    * With a concrete status, returns the stop's rows in that status. With -1 it returns the rows
    * still open locally: status neither -1 nor 2 and no exportedTimestamp.
    */
   public List<TransactionDTO> getAllTransLinkedToStop ( long stopID, int transStatus ) {

      List<TransactionDTO> trans = null;

      try {

         if (transStatus != -1) {
            trans = queryBuilder().where().eq("stopDto_id", stopID).and().eq("status", transStatus).query();
         }
         else {
            trans = queryBuilder().where().eq("stopDto_id", stopID).and()
                    .ne("status", -1)
                    .and().ne("status", 2)
                    .and().isNull("exportedTimestamp").query();
         }

      } catch ( Exception e ) {

         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Sets one status on every open transaction of a stop, as selected by getAllTransLinkedToStop
    * with -1, and writes them in one batch. Rows with status -1 or 2 or with an export timestamp
    * are left untouched.
    */
   public void updateStatusForAllTransactionsLinkedToStop ( long stopID, int newTransactionStatus ) {

      List<TransactionDTO> trans = getAllTransLinkedToStop( stopID, -1 );

      if ( trans != null && !trans.isEmpty() ) {
         ListIterator<TransactionDTO> iter = trans.listIterator();

         while ( iter.hasNext() ) {
            TransactionDTO t = iter.next();
            t.setStatus( newTransactionStatus );
         }
      }

      updateListOfRecordsInBatch( trans );

   }

   /**
    * Counts a route's status 1 rows across all types by loading them. Returns 0 when there are
    * none or when the query fails, because that case yields null.
    */
   public int getNrOfRouteLinkedTransReadyToSync ( long routeID ) {

      List<TransactionDTO> trans = getAllTransactionsForRoute( routeID, TransactionDBManager.ALL_TYPES, 1 );

      if ( trans != null && !trans.isEmpty() ) {
         return trans.size();
      }

      return 0;
   }

   /**
    * Marks a list of transactions as exported: each gets status 2 and the current local timestamp.
    * Each distinct stop they reference gets sync status 2 and is then updated through the stop
    * manager. A null or empty list does nothing.
    */
   public void markAsExportedTransactionsAndStopsLinkedToRoute( List<TransactionDTO> transactions ) {

      if ( transactions != null && !transactions.isEmpty() ) {

         List<StopDTO> stops = new ArrayList<>();

         ListIterator<TransactionDTO> iter = transactions.listIterator();

         while ( iter.hasNext() ) {

            TransactionDTO trans = iter.next();
            trans.setStatus( 2 );
            trans.setExportedTimestamp( ABSDateUtils.getLocalDateTimeLong() );

            // contains() relies on StopDTO equality, so a stop shared by ten transactions is
            // collected and updated only once.
            if ( trans.getStopDto() != null && !stops.contains( trans.getStopDto() ) ) {
               trans.getStopDto().setSyncStatus( 2 );
               stops.add( trans.getStopDto() );
            }

         }

         // The transactions are written in one batch before any stop is touched.
         updateListOfRecordsInBatch(transactions);

         if ( !stops.isEmpty() ) {

            try {
               // callBatchTasks runs all stop updates as one batch on the stop manager. A
               // SQLException from it is only logged, and the transaction batch written above is
               // not revisited.
               DatabaseHelper.getInstance().getStopDbMgr().callBatchTasks( new Callable<Void>() {
                  public Void call() throws Exception {

                     for ( StopDTO stop : stops ) {
                        // Each stop is passed to the stop manager by id.
                        DatabaseHelper.getInstance().getStopDbMgr().updateStopSyncStatus( stop.getId() );
                     }

                     return null;
                  }
               });
            } catch ( SQLException e ) {
               RaLog.e( TAG, e );
            }

         }

      }

   }

   /**
    * Returns the first transaction of a type on a route with no ordering, so when several match,
    * the database decides which one comes back. getTravelMinutes calls it with type 100 when no
    * 201 or 202 row exists.
    */
   public TransactionDTO getFirstRouteTransactionByType( long routeID, int transactionType ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         ww.eq("routeDto_id", routeID);
         ww.eq("type", transactionType);
         ww.and(2);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Sums double1 of adjustment transactions (types 701 to 706) on one invoice, rounded to the
    * app's amount decimals. Only transactions whose invoice line has extend set to true are
    * counted. Returns 0 when the query fails.
    */
   public double computeAdjustmentAmountPerInvoice( long invoiceId ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         // selectRaw replaces the entity columns, so the prepared statement yields a single SUM
         // column instead of transaction rows.
         qb.selectRaw("SUM(double1) AS total");
         ww = qb.where();
         ww.eq("invoiceDto_id", invoiceId);
         ww.between( "type", 701, 706 );
         ww.and(2);

         // This second builder restricts the join to invoice lines with extend true. ORMLite joins
         // the two builders on the foreign field that links the transaction to its invoice line.
         QueryBuilder<InvoiceLineDTO, Long> qb2 = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryBuilder();
         qb2.where().eq( "extend", true );

         qb.join( qb2 );

         // The statement is prepared as text and run raw, with its one column mapped as DOUBLE.
         // The inherited helper then reads that single value.
         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         // Rounds the raw sum to the configured number of amount decimals. With 2 decimals, a raw
         // sum such as 12.3456 becomes a two-decimal amount.
         total = Utils.round(total, RouteAssistantApp.getNoOfAmountDecimals());

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;
   }

   /**
    * Same adjustment sum over types 701 to 706 for one invoice line. It keys directly on the line
    * id, without the extend join.
    */
   public double computeAdjustmentAmountPerInvoiceLine( long invoiceLineId ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         qb.selectRaw( "SUM(double1) AS total" );
         ww = qb.where();
         ww.eq("invoiceLineDto_id", invoiceLineId);
         ww.between( "type", 701, 706 );
         ww.and(2);

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

   /**
    * Sums long1 instead of double1 over types 701 to 706 on an invoice line. The SUM is read as a
    * double, rounded with the amount decimals and cast to long.
    */
   public long computeAdjustmentQtyPerInvoiceLine( long invoiceLineId ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         qb.selectRaw( "SUM(long1) AS total" );
         ww = qb.where();
         ww.eq("invoiceLineDto_id", invoiceLineId);
         ww.between( "type", 701, 706 );
         ww.and( 2 );

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      // The cast drops any fraction toward zero: 3.0 gives 3 and 2.9 gives 2.
      return (long)total;

   }

   /**
    * Per-stop sum of double1 covering only types 701 and 702, not the full 701 to 706 range used
    * by the invoice and route totals.
    */
   public double computeAdjustmentAmountPerStop( long stopId ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         qb.selectRaw( "SUM(double1) AS total" );
         ww = qb.where();
         ww.eq("stopDto_id", stopId);
         // or() merges the two type tests, and and(2) joins the result with the stop clause.
         ww.eq( "type", 701 ).or().eq("type", 702);
         ww.and(2);

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round(total, RouteAssistantApp.getNoOfAmountDecimals());

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

   /**
    * Returns the route's total of type 701 to 706 adjustments minus the prebilled amount of the
    * invoice behind every type 707 transaction on the route.
    */
   public double computeAdjustmentAmountPerRoute( long routeID ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         qb.selectRaw( "SUM(double1) AS total" );
         ww = qb.where();
         ww.eq("routeDto_id", routeID);
         ww.between( "type", 701, 706 );
         ww.and( 2 );

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

         // pre-billed transactions should be subtracted from the total amount.

         List<TransactionDTO> allPrebilledTrans = getAllTransactionsForRoute( routeID, 707,
               -1 );
         // Worked example: an adjustment sum of 150.00 and two 707 transactions whose invoices
         // carry prebilled amounts of 40.00 and 25.00 give 150.00 - 65.00 = 85.00. The subtraction
         // happens after the rounding step.
         double allPrebilledTotal = 0;

         for ( TransactionDTO prebilledTrans: allPrebilledTrans ) {
            // Each 707 row adds its invoice's prebilled amount once, so two 707 rows on the same
            // invoice subtract that amount twice.
            allPrebilledTotal += prebilledTrans.getInvoiceDTO().getPrebilledAmount();
         }

         total = total - allPrebilledTotal;

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;
   }

   /**
    * General route query with three optional filters. Each -1 argument drops its clause, and where
    * counts the clauses that remain. For example, (-1, ALL_TYPES, 1) pushes only status = 1, so
    * where is 1 and every ready row of every route is returned. Returns null when the query fails.
    */
   public List<TransactionDTO> getAllTransactionsForRoute( long routeID , int transactionType, int status ) {

      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         int where = 0;

         if( routeID != -1 ) {
            ww.eq( "routeDto_id", routeID );
            where++;
         }

         if ( transactionType != -1 ) {
            ww.eq( "type", transactionType );
            where++;
         }

         if ( status != -1 ) {
            ww.eq( "status", status );
            where++;
         }

         ww.and( where );

         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Counts a route's transactions, optionally of one type; status is not filtered. The route
    * clause is always pushed, so where starts at 1 and becomes 2 when a type is given.
    */
   public long countTransactionsForRouteByTypeAndStatus( long routeID , int transactionType ) {

      long count = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         ww.eq( "routeDto_id", routeID );

         int where = 1;
         if ( transactionType != -1 ) {
            ww.eq( "type", transactionType );
            where++;
         }

         ww.and( where );

         count = qb.countOf();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return count;
   }

   /**
    * delete all transactions for a specific stop except those whose status is equal
    * to -1 (server transactions).
    */
   public void deleteAllTransactionsForStopExceptServerOrigin( long stopID ) {

      // The loop below undoes each local transaction of the stop according to its type, restoring
      // or deleting the records it changed. Most of the transaction rows themselves are removed
      // later by the bulk delete.
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         ww = qb.where();

         // notIn with a single value is equivalent to status <> -1, so server rows are kept out of
         // both the undo loop and the later delete.
         ww.eq( "stopDto_id", stopID ).and().notIn("status", -1);

         ArrayList<TransactionDTO> allTrans = (ArrayList<TransactionDTO>) qb.query();

         // After the loop, service transactions (850 to 856) of the stop that are in status 0 move
         // to status -1. That excludes them from the following bulk delete, which skips status -1;
         // doing the delete first would remove them.
         for ( TransactionDTO trans : allTrans ) {

            switch ( trans.getType() ) {
            // cancel the add wearer
            case 300:
               // Type 300: deletes the wearer row created for it. The transaction itself is
               // removed by the final delete.
               cancelAddWearerTrans( trans.getWearerDto().getId() );
               break;
            case 204: {
               // The contact id in long7 is read before the transaction is deleted, and the
               // contact is removed afterwards by that id.
               Long invContactID = trans.getLong7();
               DatabaseHelper.getInstance().getTransactionDBManager().delete( trans );
               DatabaseHelper.getInstance().getContactDBManager().deleteById( invContactID );
               break;
            }
            case 214: {
               // Type 214 follows the same pattern, with the contact person id stored in long2.
               Long contactPersID = trans.getLong2();
               DatabaseHelper.getInstance().getTransactionDBManager().delete( trans );
               DatabaseHelper.getInstance().getContactPersonDbMgr().deleteById( contactPersID );
               break;
            }
            case 205: {
               // Type 205: the contact named in long7 gets its follow-up notes set back to
               // string10 and its transaction link cleared before the row is deleted, so the
               // contact no longer points at a removed transaction.
               ContactDTO cont = DatabaseHelper.getInstance().getContactDBManager().queryForId(trans.getLong7());
               cont.setFollowUpNotes(trans.getString10());
               cont.setTransaction(null);
               DatabaseHelper.getInstance().getContactDBManager().update(cont);
               DatabaseHelper.getInstance().getTransactionDBManager().delete( trans );

               break;
            }
            case 216: {
               // Type 216: the contact person found through long1 has its transaction link
               // cleared, and then the transaction is deleted.
               ContactPersonDTO cpDTO = DatabaseHelper.getInstance().getContactPersonDbMgr()
                     .getContactPersonByABSSoluteID(trans.getLong1());
               cpDTO.setTransaction(null);
               DatabaseHelper.getInstance().getContactPersonDbMgr()
                     .update(cpDTO);
               // delete transaction
               DatabaseHelper.getInstance().getTransactionDBManager().delete( trans );
               break;
            }
            case 215: {
               // Type 215: name, phone, email and function are copied back from string5, string6,
               // string8 and long4, and the link is cleared before the transaction is deleted.
               ContactPersonDTO contactPerson = DatabaseHelper.getInstance().getContactPersonDbMgr()
                     .queryForId(trans.getLong2());
               contactPerson.setName(trans.getString5());
               contactPerson.setPhoneNumber(trans.getString6());
               contactPerson.setEmail(trans.getString8());
               contactPerson.setContactPersonFunction(DatabaseHelper.getInstance().getContactPersonFunctionDBMgr()
                     .queryForId(trans.getLong4()));
               contactPerson.setTransaction(null);

               DatabaseHelper.getInstance().getContactPersonDbMgr()
                     .update(contactPerson);
               DatabaseHelper.getInstance().getTransactionDBManager().delete( trans );
               break;
            }
            // delete the wearer inventory that was linked to this transaction.
            case 302:
               // Type 302: removes the wearer inventory row this transaction references.
               DatabaseHelper.getInstance().getWearerInventoryDBMgr().deleteById(trans.getWearerInvDto().getId());
               break;
            // edit wearer
            case 311:
               // Type 311: cancelEditWearerTrans restores the wearer from its -311 companion rows
               // and deletes the rows of both types.
               cancelEditWearerTrans(trans.getWearerDto().getId(), -311, 311);
               break;
            case 703:
               // Type 703: the undo goes through ReturnItemsProcess with the argument false; this
               // call receives no reference to the current transaction.
               new ReturnItemsProcess().undoBillForLossNow(false);
               break;
            // Types 806 and 804 delegate to the scan processes, which do receive the transaction.
            case 806: new ScanDamagedItemProcess( trans ).cancelDamagedItemTransactionAndRecalculateInvoice(); break;
            case 804: new ScanReturnItemProcess().cancelReturnedItemTransaction(trans); break;
            // cancel the quit wearer
            case 303:
            // Types 301 and 303 share the quit-wearer undo for the referenced wearer.
            case 301: {
               cancelQuitWearerTrans(trans.getWearerDto().getId());
               break;
            }
            // undo the exchanged wearer inventory item together with its counterpart
            case 304:
            case 305: {
               // Reloads the inventory row referenced by the exchange transaction to decide which
               // side of the exchange it is.
               WearerInventoryDTO getXchangedWinv = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(trans.getWearerInvDto().getId());

               // When wearerInventoryID is below 1, this row is the one removed: the counterpart
               // sharing the transaction id (looked up with true) is unlinked and kept, and this
               // row's transaction and the row are deleted. Otherwise the loaded row is unlinked
               // and kept, while the counterpart (looked up with false) loses its transaction and
               // is deleted.
               if (getXchangedWinv.getWearerInventoryID() < 1 ) {
                  WearerInventoryDTO posibleDuplicateWinv = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(trans.getId(), true);
                  // Unlinking first means the surviving row never references a transaction that is
                  // deleted in the next steps.
                  posibleDuplicateWinv.setTransaction(null);
                  DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(posibleDuplicateWinv);
                  DatabaseHelper.getInstance().getTransactionDBManager().delete(getXchangedWinv.getTransaction());
                  DatabaseHelper.getInstance().getWearerInventoryDBMgr ().delete(getXchangedWinv);
               } else {
                  WearerInventoryDTO posibleOriginalWinv = DatabaseHelper.getInstance().getWearerInventoryDBMgr().findWearerIventoryWithSameTransID(trans.getId(), false);
                  getXchangedWinv.setTransaction(null);
                  DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(getXchangedWinv);
                  DatabaseHelper.getInstance().getTransactionDBManager().delete(posibleOriginalWinv.getTransaction());
                  DatabaseHelper.getInstance().getWearerInventoryDBMgr().delete(posibleOriginalWinv);
               }
            } break;

            case 306:
            case 307: {

               //look in the winv table for the wearer inventory
               WearerInventoryDTO changedWinv = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(trans.getWearerInvDto().getId());
               // Types 306 and 307: if the inventory still links a transaction, that transaction's
               // long6 and long7 hold the previous maximum quantity and changes per week, and they
               // are written back. Without a linked transaction, nothing is restored.
               if (changedWinv.getTransaction() != null) {
                    // grab the transaction from the wearerinventory object
                    TransactionDTO transactionWithunChangedValues = changedWinv.getTransaction();
                    //get the original values from this transaction
                    int original306maxQty = transactionWithunChangedValues.getLong6().intValue();
                    int original306changesPerWeek = transactionWithunChangedValues.getLong7().intValue();
                    //restore the original values
                    changedWinv.setMaxInv(original306maxQty);
                    changedWinv.setChangesPerWeek(original306changesPerWeek);
                   //update the wearerinventory object
                   DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(changedWinv);
                }
               break;
            }

            // Other types need no undo; the bulk delete removes them unless their type is excluded
            // there.
            default:
               break;
            }// end switch
         }

         // reset the status of the pending service transactions linked to the stop
         updateStatusForServiceTransactionsLinkedToStop( stopID, 0, -1 );

         // remove the remaining deletable stop transactions
         deleteStopTransactionsForUndeliverableAction( stopID );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

   }

   /**
    * Bulk-deletes every non-server transaction of a stop except types 203, 208 and 217, which
    * survive. Unlike most methods here, it passes SQLException to the caller instead of logging
    * it.
    */
   public void deleteStopTransactionsForUndeliverableAction(long stopID) throws SQLException {

      DeleteBuilder<TransactionDTO, Long> db = deleteBuilder();
      // The resulting condition is: stop = X AND status NOT IN (-1) AND type NOT IN (203, 208,
      // 217).
      db.where().eq("stopDto_id", stopID).and().notIn("status", -1).and().notIn("type", 203, 208, 217);
      db.delete();
   }

   /**
    * delete all stop transactions for a specific stopID and transaction type. If not found, just ignore.
    *
    * @param stopID stop for which we want to delete the transactions
    * @param transactionType the transaction type of the transaction we want to delete
    */
   public void deleteStopTransactionByType(long stopID, int transactionType) {

      DeleteBuilder<TransactionDTO, Long> db = null;
      Where<TransactionDTO, Long> wh = null;

      try {
         db = deleteBuilder();
         // Every matching row is removed, not only the first.
         wh = db.where().eq("stopDto_id", stopID).and().eq("type", transactionType);
         db.delete();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Returns all transactions of an invoice. Any exception, including a failed cast of the result
    * list, is logged and returns null.
    */
   public ArrayList<TransactionDTO> getAllTransactionsForInvoice( long invoiceID ) {

      ArrayList<TransactionDTO> trans = null;

      try {
         trans = (ArrayList<TransactionDTO>) queryBuilder().where().eq("invoiceDto_id", invoiceID).query();
      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Return total cash amount collected for a stop.
    *
    * @param stopID
    * @return
    */
   public double computeTotalCashCollectedByStop(long stopID) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         // Sums double2 of type 700 rows for the stop and rounds it. This query filters on the
         // stop_id column, whereas most stop queries here use stopDto_id.
         qb.selectRaw( "SUM(double2) AS total" );
         ww = qb.where();
         ww.eq("stop_id", stopID);
         ww.eq("type", 700);
         ww.and(2);

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

   /**
    * Return cash amount collected per route (excluding check collected)
    *
    * @param routeID
    * @return
    */
   public double computeCashCollectedAmountPerRoute(long routeID) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();

         qb.selectRaw( "SUM(double2) AS total" );
         ww = qb.where();
         ww.eq("routeDto_id", routeID);
         ww.eq("type", 700);
         // A null string2 is what separates cash rows from check rows. The check method uses the
         // same query with isNotNull, so the two totals split a route's type 700 rows: cash 80
         // plus check 20 equals the 100 summed without that clause.
         ww.isNull("string2");

         ww.and(3);

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

   /**
    * Check counterpart of the cash total: type 700 rows on the route whose string2 is set, summing
    * double2.
    */
   public double computeCheckCollectedAmountPerRoute( long routeID ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();

         qb.selectRaw( "SUM(double2) AS total" );
         ww = qb.where();
         ww.eq("routeDto_id", routeID);
         ww.eq("type", 700);
         ww.isNotNull("string2");

         ww.and(3);

         // query raw results
         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

   /**
    * Sums double2 of type 701 and 702 rows on a route, limited through the join to invoices whose
    * paymentType is 1, and rounds the result.
    */
   public double computeAdjustmentAmountForCODPerRoute( long routeID ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         QueryBuilder<?, ?> qbIn = DatabaseHelper.getInstance().getInvoiceDbMgr().queryBuilder();
         qbIn.where().eq( "paymentType", 1 );

         qb = queryBuilder();

         qb.selectRaw( "SUM(double2) AS total" );
         ww = qb.where();
         ww.eq("routeDto_id", routeID);
         // or() merges the two type tests, and and(2) joins them with the route clause; the
         // invoice condition comes from the join, not from this Where.
         ww.eq( "type", 701 ).or().eq("type", 702);
         ww.and(2);

         qb.join( qbIn );

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

   /**
    * True when at least one transaction anywhere has status 1. It loads the matching rows to
    * decide, and returns false when none exist or the query fails.
    */
   public boolean existsTransactionsReadyToUpload() {

      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("status", 1);
         // and(1) wraps the single status clause on its own.
         ww.and(1);

         trans = qb.query();

         if ( trans != null && !trans.isEmpty() ) {
            return true;
         }

      } catch ( Exception e ) {
         RaLog.e(TAG, e);
      }

      return false;

   }

   /**
    * Returns the type 212 transaction at a stop whose long1 holds the given item id.
    */
   public TransactionDTO getUnloadTransForTransportItemID( long itemID, long stopId ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("long1", itemID);
         ww.eq("stopDto_id", stopId);
         ww.eq("type", 212);
         ww.and(3);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * String-code variant that matches string1 instead of long1, still limited to one stop.
    */
   public TransactionDTO getUnloadTransForTransportItemIDCode( String itemID, long stopId ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("string1", itemID);
         ww.eq("stopDto_id", stopId);
         ww.eq("type", 212);
         ww.and(3);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Same code lookup without the stop clause, so the first type 212 row with this code from any
    * stop is returned.
    */
   public TransactionDTO getUnloadTransForTransportItemIDCode( String itemID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("string1", itemID);
         ww.eq("type", 212);
         ww.and(2);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Type 213 counterpart of the code lookup, also across all stops.
    */
   public TransactionDTO getPickUpTransForTransportItemIDCode( String itemID ) {
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("string1", itemID);
         ww.eq("type", 213);
         ww.and(2);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns the first type 216 transaction whose long2 holds the given transaction id.
    */
   public TransactionDTO getReplacementTransaction( long transToDeleteID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("type", 216);
         ww.eq("long2", transToDeleteID );
         ww.and(2);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns the first transaction of any type whose long1 equals the id.
    */
   public TransactionDTO getLinkedTransaction( long linkedID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("long1", linkedID );
         ww.and(1);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Deletes the wearer inside a database transaction. ORMLite's callInTransaction commits when
    * the callable returns and rolls back when it throws; a failure is only logged here.
    */
   public void cancelAddWearerTrans(final long wearerID) {

      try {

         TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
               new Callable<Void>() {
            @Override
            public Void call() throws Exception {

               // delete the added wearer
               DatabaseHelper.getInstance().getWearerDBMgr().deleteById(wearerID);

               return null;
            }
         });
      }
      catch ( Exception e ) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Undoes a quit-wearer inside one database transaction, so the inventory resets and deletions
    * below commit or roll back together.
    */
   public void cancelQuitWearerTrans(final long wearerID) {

      try {
         TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
               new Callable<Void>() {
                  @Override
                  public Void call() throws Exception {

                     WearerDTO wearer;

                     //load the quit wearer object
                     wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId( wearerID );

                     //get all wearer inventories for this wearer
                     List<WearerInventoryDTO> wis = DatabaseHelper.getInstance().getWearerInventoryDBMgr().getAllWearerInventoriesForWearer(wearerID);


                     // With no inventories, only the wearer's type 301 transactions are deleted;
                     // rows of type 303 are not touched in this branch.
                     if (wis == null || wis.isEmpty()) {
                        DatabaseHelper.getInstance ().getTransactionDBManager ().deleteTransactionForWearerIDAndTransactionType (wearerID, 301L);
                     } else {

                        for (WearerInventoryDTO wi : wis) {
                           // Only inventories that still link a transaction are reverted. Their
                           // values are restored through the inventory manager with type 301, that
                           // transaction is deleted, any 804 return transactions are cancelled,
                           // and replacement or damage transactions are set to status 0.
                           if (wi.getTransaction() != null) {

                              DatabaseHelper.getInstance().getWearerInventoryDBMgr().updateWearerInventoryToHisOriginalValues(wi,
                                    301, true);

                              // delete wi trans
                              DatabaseHelper.getInstance().getTransactionDBManager().deleteById(wi.getTransaction().getId());

                              cancelReturnGarmentTransactionsIfExist(wi);
                              // update any replacement/damage transactions
                              WearerUtils.updateReplDamageTransactionsWithStatus(wi, 0);
                           }

                        }

                     }

                     // Reloads the wearer row loaded at the start of the callable, so it reflects
                     // the changes made above.
                     DatabaseHelper.getInstance().getWearerDBMgr().refresh(wearer);

                     return null;
                  }
               });
            }


      catch (Exception e) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Lists scanned containers of a type at a route and stop, newest longdate1 first, as
    * lightweight DTOs. Only id, string1, long2 (the container type id) and string2 (here the
    * container description) are set. Returns an empty list on failure.
    */
   public List<TransactionDTO> getScannedReturnedContainers ( long routeID , long stopID, int transType ) {

      List<TransactionDTO> tt = new ArrayList<>();
      String SQL = "";
      GenericRawResults<String[]> rawResults = null;

      try {

         SQL = "SELECT t.id, t.string1, c.id, c.description\n" +
               " from TransactionDTO t,  \n" +
               "      ContainerTypeDTO c \n" +
               " where c.id = t.long2    \n" +
               "  and t.routeDTO_ID = ?  \n" +
               "  and t.stopDTO_ID = ?   \n" +
               "  and t.type = ?       \n" +
               " order by t.longdate1 desc";

         // Bind values follow placeholder order: route, stop, type.
         String[] args = new String[] { String.valueOf(routeID), String.valueOf(stopID), String.valueOf(transType) };

         rawResults = queryRaw(SQL, args);

         List<String[]> results = rawResults.getResults();

         TransactionDTO trans;

         for (String[] resultColumns : results) {

            trans = new TransactionDTO();
            // Columns 0 and 2 are parsed as longs. The join condition c.id = t.long2 guarantees a
            // container id in every row.
            trans.setId(Long.parseLong(resultColumns[0]));
            trans.setString1(resultColumns[1]);
            trans.setLong2(Long.parseLong( resultColumns[2] ));
            trans.setString2(resultColumns[3]);

            tt.add( trans );
         }

      } catch (SQLException e) {
         RaLog.e( TAG, e );
      }

      return tt;

   }

   /**
    * Returns a wearer's transactions whose type is among the varargs. Boxing turns the int array
    * into a List<Integer> that in() accepts. Returns an empty list on failure.
    */
   public List<TransactionDTO> getTransactionDTOforWearerIDAndTransactionTypes ( long wearerID, int... transactionTypes ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      List<TransactionDTO> trans = new ArrayList<>();

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "wearerDto_id", wearerID );
         ww.in( "type", Arrays.stream( transactionTypes ).boxed().collect( Collectors.toList() ) );
         ww.and( 2 );

         trans = qb.query();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Reverts an edit-wearer in one database transaction and deletes every matching row of the
    * given types; the stop cleanup passes -311 and 311.
    */
   public void cancelEditWearerTrans( final long wearerID, final int... transactionTypes ) {

      try {
         TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
               new Callable<Void>() {
                  @Override
                  public Void call() throws Exception {

                     List<TransactionDTO> trans = getTransactionDTOforWearerIDAndTransactionTypes(wearerID, transactionTypes);

                     ListIterator<TransactionDTO> iter = trans.listIterator();

                     while (iter.hasNext()) {
                        TransactionDTO t = iter.next();

                        // A -311 row carries the wearer's previous values in its generic slots.
                        // Each one is copied back and the wearer's transaction link is cleared
                        // before the update. Rows of other types are only deleted.
                        if (t.getType() == -311) {

                           WearerDTO wear = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerID);
                           wear.setWearerNumber(t.getLong7());
                           wear.setFirstName(t.getString4());
                           wear.setFullName(t.getString1());
                           wear.setEmblemName(t.getString2());
                           wear.setFunctionID(t.getLong10());
                           wear.setDepartmentID(t.getLong8());
                           wear.setBankCode(t.getString9());
                           wear.setLockerCode(t.getString10());
                           wear.setAdminNumber(t.getString8());
                           wear.setRemark(t.getString5());
                           // The locker id is restored only when double2 holds a value, so a null
                           // leaves the wearer's current locker id in place.
                           if (t.getDouble2() != null) {
                              wear.setLockerID(t.getDouble2().longValue());
                           }

                           wear.setTransaction(null);
                           DatabaseHelper.getInstance().getWearerDBMgr().update(wear);
                        }

                        DatabaseHelper.getInstance().getTransactionDBManager().deleteById(t.getId());
                     }

                     return null;
                  }
               });
         }


      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }
   }

   /**
    * Returns the first transaction of a type on a route. createStartTransaction uses it to reuse
    * an existing type 100 row.
    */
   public TransactionDTO getTransactionByRouteAndType( long routeID, int transactionType ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("type", transactionType);
         ww.eq("routeDto_id", routeID);
         ww.and(2);

         trans = qb.queryForFirst();

      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * True when the stop has a transaction of type 207 or 206. The StopDTO object itself is passed
    * as the value for the stop column.
    */
   public boolean exitsTransactionSignForStop( StopDTO stop ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.in( "type", 207 , 206 ).and().eq( "stopDto_id", stop );

         trans = qb.queryForFirst();

         if ( trans != null ) {
            return true;
         }

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return false;
   }

   /**
    * Returns every type and status for the stop through the two sentinels.
    */
   public List<TransactionDTO> getAllTransactionsForStop( long stopID ) {

      return getAllTransactionsForStop( stopID, ALL_TYPES, NO_STATUS );

   }

   /**
    * The stop clause is always pushed, so where starts at 1; each optional filter adds one.
    */
   public List<TransactionDTO> getAllTransactionsForStop( long stopID, int transactionType, int status ) {

      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "stopDto_id", stopID );
         int where = 1;

         if ( transactionType != -1 ) {
            ww.eq( "type", transactionType );
            where++;
         }

         if ( status != -1 ) {
            ww.eq( "status", status );
            where++;
         }

         ww.and( where );

         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Sets status 1 on every type 202 transaction of the route, whatever status it had, and writes
    * them in one batch.
    */
   public void markReadyToExportAllUndeliveredStopsTransForRoute( long routeID ) {

      List<TransactionDTO> trans = getAllTransactionsForRoute( routeID, 202, -1 );

      if ( trans != null && !trans.isEmpty() ) {
         ListIterator<TransactionDTO> iter = trans.listIterator();

         while ( iter.hasNext() ) {
            TransactionDTO t = iter.next();
            t.setStatus( 1 );
         }
      }

      updateListOfRecordsInBatch( trans );
   }

   /**
    * Counts, per container type at the current stop, how many 213 and 212 transactions exist. The
    * left join keeps rows whose long2 names no container type and groups them under 'Unknown'.
    * Example: three 212 rows and one 213 row for "Bag" give Bag with 1 picked up and 3 delivered.
    */
   public List<ContainerTransactionDTO> getDeliveryAndPickUpData() {

      List<ContainerTransactionDTO> containers = new ArrayList<>();

      String sql = "select ifnull(c.description, 'Unknown') containerType,\n" +
              "       SUM(case\n" +
              "             when t.type = 213 then\n" +
              "              1\n" +
              "             else\n" +
              "              0\n" +
              "           end) qty_picked_up,\n" +
              "       SUM(case\n" +
              "             when t.type = 212 then\n" +
              "              1\n" +
              "             else\n" +
              "              0\n" +
              "           end) qty_delivered\n" +
              "  from TransactionDTO t left outer join ContainerTypeDTO c\n" +
              "    on c.id = t.long2\n" +
              " where t.stopDto_id = ?\n" +
              "   and t.type in (212, 213)\n" +
              " group by containerType\n" +
              " order by containerType\n";

      try {
         // The single bind value is the current stop from RouteAssistantApp, not a parameter of
         // this method.
         GenericRawResults<String[]> results = queryRaw( sql , String.valueOf( RouteAssistantApp.getCurrentStopID() ) );
         List<String[]> cont = results.getResults();

         ContainerTransactionDTO container;
         for ( String[] s : cont) {

            container = new ContainerTransactionDTO();
            container.setContainerType( s[0] );
            // s[1] is the type 213 count and s[2] the type 212 count, in the order the SELECT
            // lists them.
            container.setQuantityPicked( Long.parseLong( s[1] ) );
            container.setQuantityDelivered( Long.parseLong( s[2] ) );

            containers.add( container );
         }

      } catch (Exception e) {

         RaLog.e(TAG, e);

      }

      return containers;
   }

   /**
    * Returns the type 400 transaction at a stop whose long1 holds the product id.
    */
   public TransactionDTO getDeliveryPickupTransForProduct( long stopID, long prodID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("stopDto_id", stopID);
         ww.eq("long1", prodID);
         ww.eq( "type", 400 );
         ww.and(3);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Returns the first transaction of a given type at a stop whose long1 holds the consumption
    * point id.
    */
   public TransactionDTO getTransactionsForConsPoint( long stopID, int transactionType, long consPointID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("stopDto_id", stopID);
         ww.eq( "type", transactionType );
         ww.eq( "long1", consPointID );
         ww.and(3);

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Returns every status 1 transaction of every route and type.
    */
   public List<TransactionDTO> getAllTransForRoutesReadyToExport () {

      return getAllTransactionsForRoute(-1L, ALL_TYPES, 1);

   }

   /**
    * Delegates with -1 as the inventory id, which drops the inventory clause.
    */
   public List<TransactionDTO> getScannedGarmentsForTransactionType( int transType, boolean ignoreSelectedWearer ) {

      return getScannedGarmentsForTransactionType(transType, -1L, ignoreSelectedWearer);

   }

   public List<TransactionDTO> getScannedGarmentsForTransactionType( int transType, long wearerInvID, boolean ignoreSelectedWearer ) {

      List<TransactionDTO> tt = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      // Starts at 2 for the scope clause (customer or stop) and the type clause; each optional
      // filter below adds one.
      int whereRestrictions = 2;

      try {
         qb = queryBuilder();
         ww = qb.where();

         // Type 803 is scoped to the current customer across stops; every other type is scoped to
         // the current stop.
         if ( transType == 803 ) {
            ww.eq( "customerID", RouteAssistantApp.getCurrentCustomerID() );
         }
         else {
            ww.eq( "stopDto_id", RouteAssistantApp.getCurrentStopID() );
         }

         ww.eq("type", transType);

         // The current wearer filter applies only when a wearer is selected and the caller does
         // not ask to ignore it.
         if ( RouteAssistantApp.getCurrentWearerID() != -1 && !ignoreSelectedWearer ) {
            ww.eq( "wearerDto_id", RouteAssistantApp.getCurrentWearerID() );
            whereRestrictions++;
         }

         if( wearerInvID != -1 ) {
            ww.eq("wearerinvDto_id", wearerInvID);
            whereRestrictions++;
         }

         ww.and( whereRestrictions );

         // For 803, rows sort by long1 ascending first, then newest creationTimestamp within equal
         // long1 values.
         if( transType == 803 ) {
            qb.orderBy("long1", true);
         }

         qb.orderBy( "creationTimestamp", false );

         tt = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e.getMessage(), e );
      }

      return tt;
   }

   /**
    * Sums double1 of one type for an invoice line through raw SQL. Returns 0 when there are no
    * rows or the query fails.
    */
   public double getOldAdjustmentAmountForLoss( long invoiceId, long invoiceLineId, int transactionType ) {

      String sql = "";
      GenericRawResults<String[]> results;
      double ret = 0;

      sql = "select sum(t.double1)\n" +
              "from TransactionDTO t\n" +
              "where t.type = ?\n" +
              "and t.invoiceDto_id = ?\n" +
              "and t.invoiceLineDto_id = ?";

      try {

         String[] args = new String[] { String.valueOf( transactionType ), String.valueOf( invoiceId ), String.valueOf( invoiceLineId ) };
         results = queryRaw(sql, args);

         List<String[]> resultsList = results.getResults();

         for ( String[] result: resultsList ) {

            // SUM over no rows yields one row holding null; skipping it leaves ret at 0.
            if ( result[0] == null ) {
               continue;
            } else {
               ret = Double.parseDouble(result[0]);
            }

         }

      } catch ( Exception e ) {
         RaLog.e( TAG, e.getMessage(), e );
      }

      return ret;

   }

   /**
    * Returns a wearer's transactions of one type, or null when the query fails.
    */
   public List<TransactionDTO> getAllWearerTransactionsByTransactionType( long wearerID, int transactionType ) {
      List<TransactionDTO> transactions = null;
      QueryBuilder<TransactionDTO,Long> qb = null;

      try {
         qb = queryBuilder();
         qb.where().eq( "wearerDto_id" , wearerID ).and().eq( "type" , transactionType );
         transactions = qb.query();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return transactions;
   }

   public boolean existsAdjustmentTransactionForType( long invoiceLineId , int type ) {
      return getAdjustmentTransactionForType( invoiceLineId , type ) != null;
   }

   /**
    * Returns the first transaction of a type on an invoice line, whatever invoice it belongs to.
    */
   public TransactionDTO getAdjustmentTransactionForType( long invoiceLineId , int type ) {
      TransactionDTO transaction = null;
      QueryBuilder<TransactionDTO,Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {

         qb = queryBuilder();
         ww = qb.where();

         ww.eq("invoiceLineDto_id", invoiceLineId).and().eq("type", type);

         transaction = qb.queryForFirst();

      } catch (SQLException e) {
         RaLog.e( TAG, e );
      }

      return transaction;
   }

   public void deleteStopSignatureTransactionIfExists( long stopID ) {

      // Only the newest type 207 row of the stop from any route is found and deleted; any older
      // 207 rows stay.
      TransactionDTO printNameTrans = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(stopID, 207);
      // delete the transaction if we have one created
      if (printNameTrans != null ) {
         DatabaseHelper.getInstance().getTransactionDBManager().delete(printNameTrans);
      }

   }

   /**
    * Tells whether a type 803 row with this code exists, limited to the current route when one is
    * set. Returns false on failure.
    */
   public boolean existsSoilScanTransaction( String scanCode ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "type", 803 ).and().eq("string1", scanCode);

         // Appending and() after the first two clauses builds type AND string1 AND route.
         if ( RouteAssistantApp.getCurrentRouteID() != -1 ) {
            ww.and().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());
         }

         ww.query();

         trans = qb.queryForFirst();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
         return false;
      }

      return trans != null;

   }

   /**
    * Counts the stop's type 803 rows and narrows the count to int.
    */
   public int getNumberOfSoilScanTransactions(StopDTO stop) {
      int numberOfSoilScans = 0;

      try {
         long soilScans = queryBuilder().where().eq("stopDto_id", stop.getId()).and().eq("type", 803).countOf();
         numberOfSoilScans = (int) soilScans;
      }
      catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return numberOfSoilScans;
   }

   /**
    * Counts the current customer's type 803 rows, across stops, that have both wearerID and
    * wearerInvID set.
    */
   public int getNumberOfSoilScanTransactionsForPoolItems() {
      int numberOfSoilScans = 0;

      try {
         long numberOfSoilScansAtCustomerLevel = queryBuilder().where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).
               and().eq("type", 803).
               and().isNotNull("wearerID").and().isNotNull("wearerInvID").countOf();

         numberOfSoilScans = (int) numberOfSoilScansAtCustomerLevel;
      }
      catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return numberOfSoilScans;
   }

   /**
    * Counts type 808 rows of the current customer at the current stop that have both wearer ids
    * set.
    */
   public int getNumberOfDeliveryScanTransactionsForPoolItems() {
      int numberOfDeliveryScans = 0;

      try {
         long numberOfScansAtCustomerLevel = queryBuilder().where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).
               and().eq("stopDto_id", RouteAssistantApp.getCurrentStopID()).
               and().eq("type", 808).
               and().isNotNull("wearerID").and().isNotNull("wearerInvID").countOf();

         numberOfDeliveryScans = (int) numberOfScansAtCustomerLevel;
      }
      catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return numberOfDeliveryScans;
   }

   /**
    * Sums double1 - double2 over type 700 rows on the route whose invoice has paymentType 1.
    * Example: double1 100.00 and double2 80.00 add 20.00; a row whose double2 exceeds double1
    * lowers the total.
    */
   public double computeCashDelayAmountForCODPerRoute( long routeID ) {

      double total = 0;
      QueryBuilder<TransactionDTO, Long> qb = null;

      try {

         QueryBuilder<?, ?> qbIn = DatabaseHelper.getInstance().getInvoiceDbMgr().queryBuilder();
         qbIn.where().eq( "paymentType", 1 );

         qb = queryBuilder();

         qb.selectRaw( "SUM(double1 - double2) AS total" );
         qb.where().eq( "routeDto_id", routeID ).and().eq( "type", 700 );

         qb.join( qbIn );

         GenericRawResults<Object[]> rawResults = queryRaw( qb.prepareStatementString(),
               new DataType[] { DataType.DOUBLE }, new String[0] );

         total = getDoubleValueFromGenericRawResultsDouble( rawResults );
         total = Utils.round( total, RouteAssistantApp.getNoOfAmountDecimals() );

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return total;

   }

	/**
	 * Returns type 804 rows of an inventory, matched by its local id. Returns an empty list when
	 * wi is null and null when the query fails.
	 */
	public List<TransactionDTO> getAllReturnGarmentTransactionsForWearerInventoryID(WearerInventoryDTO wi) {

	   List<TransactionDTO> returnedTrans;

	   try {
		   if ( wi == null ) {
         	   return new ArrayList<TransactionDTO>();
		   }
		   QueryBuilder<TransactionDTO, Long> q = queryBuilder();
		   Where<TransactionDTO, Long> where = q.where();

		   where.eq("type", 804).
		   and().
		   eq("wearerinvDto_id", wi.getId());

		   returnedTrans = q.query();

		   return returnedTrans;

	   } catch (SQLException e) {
		   RaLog.e(TAG, e);
	   }

	   return null;
	}

	/**
	 * Cancels those 804 transactions through ScanReturnItemProcess; for a null inventory the list
	 * passed is empty.
	 */
	public void cancelReturnGarmentTransactionsIfExist(WearerInventoryDTO wi) {
	   List<TransactionDTO> returnedTrans = getAllReturnGarmentTransactionsForWearerInventoryID(wi);
	   new ScanReturnItemProcess().cancelReturnItemTransactionFromList(returnedTrans);
	}

   /**
    * check if there is any pending transactions linked to the wearerInventory
    */
   public boolean existsInventoryTransaction( long wearerInvID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         // The six type tests are chained with or() into one clause, and and(2) joins that with
         // this one: wearerInvID = X AND (type is 301, 303, 305, 304, 306 or 312). It matches the
         // wearerInvID column, not wearerinvDto_id.
         ww.eq("wearerInvID", wearerInvID);
         ww.eq("type", 301).or().eq( "type", 303).
            or().eq("type", 305).or().eq("type", 304).
           or().eq("type", 306).or().eq("type", 312);

         ww.and(2);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
         return false;
      }

      return trans != null;
   }

   /**
    * Check if there is any add inventory transaction (exported or not) linked to this wearerInventoryID.
    *
    * @param wearerInventoryID the wearerInventory for which we search for add inventory transactions
    * @return true if we have such transactions; false otherwise
    */
   public boolean existsInventoryTransactionThatShouldBillOnMax( long wearerInventoryID ) {

      // Loads the inventory to reach its wearerInventoryID, then searches types 301, 303, 305 and
      // 304 with the unexported filter off, so exported rows count as well.
      WearerInventoryDTO wi = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(wearerInventoryID);
      List<TransactionDTO> transactions = getTransactionsForWearerInventoryByType( wi, false, 301, 303,
            305, 304);

      return transactions != null && !transactions.isEmpty();
   }

   /**
    * Defaults to unexported rows only.
    */
   public List<TransactionDTO> getTransactionsForWearerInventoryByType( WearerInventoryDTO wearerInventory, int... type) {
      return getTransactionsForWearerInventoryByType( wearerInventory, true, type );
   }

   /**
    * Matches the inventory's wearerInventoryID against the wearerInvID column. With
    * filterUnexported, rows carrying an exportedTimestamp are excluded and the clause count rises
    * from 2 to 3.
    */
   public List<TransactionDTO> getTransactionsForWearerInventoryByType( WearerInventoryDTO wearerInventory, boolean filterUnexported, int... type ) {

      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq("wearerInvID", wearerInventory.getWearerInventoryID());
         ww.in( "type", Arrays.stream( type ).boxed().collect( Collectors.toList() ) );
         if ( filterUnexported ) {
            ww.isNull( "exportedTimestamp" );
            ww.and(3);
         } else {
            ww.and(2);
         }

         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Returns the first unexported match of one type, or null.
    */
   public TransactionDTO getTransactionForWearerInventoryByType( WearerInventoryDTO wearerInventory, int type ) {

      List<TransactionDTO> transactions = getTransactionsForWearerInventoryByType( wearerInventory, type );
      TransactionDTO trans = null;

      if ( transactions != null && !transactions.isEmpty() ) {
         trans = transactions.get(0);
      }

      return trans;

   }

   /**
    * Loads the inventory by local id, then looks it up through its wearerInventoryID.
    */
   public TransactionDTO getTransactionForWearerInventoryIdByType( long wearerInvID, int type ) {
      WearerInventoryDTO wearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId( wearerInvID );

      return  getTransactionForWearerInventoryByType( wearerInventory, type );
   }

   /**
    * check if there is any pending RTS transactions linked to the wearer
    */
   public boolean existsRTSTransactions( long wearerID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq("wearerDto_id", wearerID);
         // Types 703, 704 and 804 are or-chained into one clause, which and(2) joins with the
         // wearer clause.
         ww.eq("type", 703).or().eq( "type", 704).or().eq("type", 804);
         ww.and(2);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
         return false;
      }

      return trans != null;
   }

   /**
    * Returns the type 403 row at the current stop whose long1 holds the soil ticket id.
    */
   public TransactionDTO getSoilCountTransaction ( final Long soilTicketID ) {
      TransactionDTO trans = null;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "stopDto_id" , RouteAssistantApp.getCurrentStopID() ).and().eq("long1", soilTicketID).and().
               eq("type", 403);
         trans = qb.queryForFirst();

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * delete the transactions of the given type linked to the wearer
    */
   public void deleteTransactionForWearerIDAndTransactionType(long currentWearerID, long currentTransactionType ) {

      DeleteBuilder<TransactionDTO, Long> db = null;
      Where<TransactionDTO, Long> wh = null;

      try {
         db = deleteBuilder();
         // Matches the wearerDto_id foreign column. cancelTransactionForWearerIDAndTransactionType
         // further down matches the wearerID column instead.
         wh = db.where().eq( "wearerDto_id" , currentWearerID ).and().eq("type", currentTransactionType);
         db.delete();

      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Returns the current customer's transactions of one type, or null when the query fails.
    */
   public List<TransactionDTO> getTransactionsForCustomerByType( int type ) {
      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
      try {
         trans = qb.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID() ).and().eq( "type", type ).query();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }
      return trans;
   }

   /**
    * Returns the current customer's type 751 row whose long1 holds the open invoice id.
    */
   public TransactionDTO getEmailTransactionByOpenInvoiceID( long openInvoiceID ) {

      QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
      TransactionDTO emailTransaction = null;
      try {
         emailTransaction = qb.where().eq( "customerID", RouteAssistantApp.getCurrentCustomerID() ).and().eq( "type", 751 ).
            and().eq( "long1", openInvoiceID ).queryForFirst();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return emailTransaction;
   }

   // this looks for e-mail transactions of the current customer with the given status
   public boolean existSentEmailTransactionWithStatus( int status ) {
      QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
      TransactionDTO emailTransaction = null;
      try {
         emailTransaction = qb.where().eq( "customerID", RouteAssistantApp.getCurrentCustomerID() ).and().eq( "type", 751 ).
               and().eq( "status" , status ).queryForFirst();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return emailTransaction != null;
   }

   /**
    * Type 751 lookup requiring both the id in long1 and a given status.
    */
   public TransactionDTO getEmailTransactionWithStatusForID( long ID, int status ) {
      QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
      TransactionDTO emailTransaction = null;
      try {
         emailTransaction = qb.where().eq( "customerID", RouteAssistantApp.getCurrentCustomerID() ).and().eq( "type", 751 ).
               and().eq( "long1" , ID ).and().eq( "status" , status ).queryForFirst();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return emailTransaction;
   }

   /**
    * Returns the current customer's type 750 row for an invoice, matched through the invoice_id
    * column.
    */
   public TransactionDTO getEmailStatementTransaction ( final long invoiceID ) {
      TransactionDTO trans = null;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "customerID" , RouteAssistantApp.getCurrentCustomerID() ).and().eq("invoice_id", invoiceID).and().eq("type", 750);
         trans = qb.queryForFirst();

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns the current customer's type 752 row whose long1 holds the open invoice id.
    */
   public TransactionDTO getApplyPaymentTransactionByOpenInvoiceID( long openInvoiceID ) {
      QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
      TransactionDTO applyPaymentTransaction = null;
      try {
         applyPaymentTransaction = qb.where().eq( "customerID", RouteAssistantApp.getCurrentCustomerID() ).and().eq( "type", 752 ).
               and().eq( "long1" , openInvoiceID ).queryForFirst();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return applyPaymentTransaction;
   }

   /**
    * Deletes every transaction of the type on the invoice; no match is not an error.
    */
   public void deleteInvoiceTransactionByType( long invoiceID, int transactionType ) {
      DeleteBuilder<TransactionDTO,Long> db = null;

      try {
         db = deleteBuilder();
         db.where().eq( "invoiceDto_id" , invoiceID ).and().eq( "type" , transactionType );
         db.delete();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

   }

   /**
    * Returns the first row of either of two types for a route and stop, matching the stop through
    * the stop_id column.
    */
   public TransactionDTO getTransactionByRouteStop(long routeID, long stopID, long transTypeFirst , long transTypeSec) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      TransactionDTO trans = null;

      try {
         qb = queryBuilder();

         qb.where().eq("routeDto_id", routeID).and().eq("stop_id", stopID).and().in("type", transTypeFirst, transTypeSec);
         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   public TransactionDTO getTransactionForCustomerProduct( long customerProductId ) {

      List<TransactionDTO> transactions = getTransactionsForCustomerProduct( customerProductId );

      // The list is ordered by type ascending, so this returns the lowest-typed transaction, or
      // null when there is none.
      return transactions.isEmpty() ? null : transactions.get( 0 );

   }

   /**
    * Returns the first transaction with 500 <= type < 599 in ascending type order. For types [400,
    * 503, 505] it returns the 503 row.
    */
   public TransactionDTO getTransactionForCustomerProductForContracts( long customerProductId ) {
      return getTransactionsForCustomerProduct( customerProductId ).stream()
            .filter (d -> d.getType() >= 500 &&
            d.getType() < 599)
            .findFirst().orElse(null);
   }

   /**
    * Returns all transactions of a customer product, ordered by type ascending. The id is bound as
    * a string. Returns an empty list on failure.
    */
   public List<TransactionDTO> getTransactionsForCustomerProduct(long customerProductId) {

      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;

      try {
         qb = queryBuilder();
         qb.where().eq( "customerProduct_id" , String.valueOf( customerProductId ) );
         qb.orderBy("type", true);
         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns rows of one type for a customer product; an empty list on failure.
    */
   public List<TransactionDTO> getTransactionsForCustomerProductAndType( long customerProductId, int transactionType ) {
      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;

      try {
         qb = queryBuilder();
         qb.where().eq( "customerProduct_id" , String.valueOf( customerProductId ) ).and().eq( "type", transactionType );
         qb.orderBy("type", true);
         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   public boolean existsTransactionsForCustomerProduct( long customerProductId ) {

      return getTransactionForCustomerProduct( customerProductId ) != null;

   }

   /**
    * Returns the first transaction of any type for a consumption-point product.
    */
   public TransactionDTO getTransactionForConsPointProduct(long consPointProdID) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         qb.where().eq("consumpPointProdDto_id", String.valueOf( consPointProdID ));
         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   public boolean existsTransactionsForConsPointProduct(long consPointProdID) {
      return getTransactionForConsPointProduct(consPointProdID) != null;
   }

   public List<TransactionDTO> getTransactionsForConsPointProduct(long consPointProdID) {

      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;

      try {
         qb = queryBuilder();
         qb.where().eq( "consumpPointProdDto_id" , String.valueOf( consPointProdID ) );
         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns the first customer-product row whose long4 equals fromDate.
    */
   public TransactionDTO getTransactionForChange( long customerProductId, long fromDate ) {
      TransactionDTO trans = null;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();

         qb.where().eq( "customerProduct_id" , String.valueOf( customerProductId ) ).and().eq("long4",
               fromDate );

         trans = qb.queryForFirst();
      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns the first consumption-point-product row whose long6 equals the day.
    */
   public TransactionDTO getTransactionForConsPointProdAndDay( long consPointProdID, long day ) {
      TransactionDTO trans = null;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "consumpPointProdDto_id" , String.valueOf( consPointProdID ) ).and().eq("long6", String.valueOf( day ) );
         trans = qb.queryForFirst();
      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns the first row of the type or null. Since trans starts empty, a failed query also
    * yields null.
    */
   public TransactionDTO getTransactionForCustomerProductAndType( long customerProductId, int transactionType ) {

      List<TransactionDTO> trans = new ArrayList<>();
      TransactionDTO transaction = null;
      QueryBuilder<TransactionDTO, Long> qb = null;

      try {
         qb = queryBuilder();
         qb.where().eq( "customerProduct_id" , String.valueOf( customerProductId ) ).and().eq( "type", transactionType );
         qb.orderBy("type", true);
         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      if ( !trans.isEmpty() ) {
         transaction = trans.get(0);
      }

      return transaction;

   }

   /**
    * Derives one overall type for a customer product from all of its transactions.
    */
   public int getTransactionTypeForCustomerProduct ( long customerProductId ) {

      boolean hasType505 = false, hasType506 = false;
      List<TransactionDTO> transactions = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionsForCustomerProduct( customerProductId );

      for (TransactionDTO dt : transactions) {

         // In ascending type order, the first 500, 501, 504 or 507 met is returned at once, even
         // after a 505 or 506. With [505, 507], 505 is flagged and then 507 is returned.
         switch ( dt.getType() ) {
            case 500:
            case 501:
            case 504:
            case 507:
               return dt.getType();

            case 505:
               hasType505 = true;
               break;
            case 506:
               hasType506 = true;
               break;
         }

      }

      // Example outcomes: 505 and 506 both present give 507; only 505 gives 505; only 506 gives
      // 507 when other consumption points lack a transaction, else 506; none of them gives 0.
      if ( hasType505 && hasType506 ) {
         return 507;
      } else if ( hasType505 ) {
         return 505;
      } else if ( hasType506 ) {
         // check if there are any consumption points for this product having no transaction linked
         // if yes, then the transaction type should be 507 to mark the product as both at customer and consumption point level
         // if no then the transaction type is 506
         if (DatabaseHelper.getInstance().getConsumpPointProdDBManager().
               existsOtherConsumptionPointsWithoutTransaction(customerProductId)) {
            return 507;
         }

         return 506;

      }


      // return invalid transaction type
      return 0;

   }

   /**
    * Returns the route's newest transaction of a type by creationTimestamp.
    */
   public TransactionDTO getLatestTransactionByType( long routeID, int transactionType ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         ww.eq( "routeDto_id", routeID );
         ww.and().eq( "type", transactionType );

         qb.orderBy("creationTimestamp", false);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Tells whether an inventory has a 305 or 304 row, matched on the wearerInvID column.
    */
   public boolean existsInventoryTransactionsForExchange( long wearerInvID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq("wearerInvID", wearerInvID);
         ww.eq( "type", 305 ).or()
           .eq( "type", 304 );
         ww.and(2);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
         return false;
      }

      return trans != null;

   }

   /**
    * Tells whether an inventory has a 306 row; returns false on failure.
    */
   public boolean existsInventoryTransactionsForDecrease( long wearerInvID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq("wearerInvID", wearerInvID);
         ww.and().eq("type", 306);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
         return false;
      }

      return trans != null;

   }

   /**
    * Returns the current stop's row of a type for a code. The StopDTO object is passed as the
    * column value.
    */
   public TransactionDTO getCurrentTransactionTypeForIdCode ( final String idCode, int transType ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("stopDto_id", RouteAssistantApp.getCurrentStop());
         ww.and().eq("type", transType );
         ww.and().eq( "string1", idCode );
         qb.query();

         trans = qb.queryForFirst();

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Same lookup, also requiring the wearerInvID column to match.
    */
   public TransactionDTO getCurrentTransactionTypeForIdCodeAndWearerInventory ( final String idCode, int transType, long wearerInventoryId ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("stopDto_id", RouteAssistantApp.getCurrentStop());
         ww.and().eq("type", transType );
         ww.and().eq( "string1", idCode );
         ww.and().eq( "wearerInvID", wearerInventoryId );
         qb.query();

         trans = qb.queryForFirst();

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Tells whether a code was already scanned: it checks type 804 when returnedScan is true, else
    * 801, across all routes and stops.
    */
   public boolean hasAlreadyBeenScanned( String idCode, boolean returnedScan ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq("string1", idCode );
         ww.and().eq( "type", returnedScan ? 804 : 801 );
         trans = qb.queryForFirst();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
         return false;
      }

      return trans != null;
   }

   /**
    * True when a transaction with long9 equal to this product's delivery frequency belongs to
    * another consumption-point product with the same consumption point and customer product.
    */
   public boolean existsTransactionForDifCPPSameFrequency(ConsumpPointProdDTO cpp) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      boolean ret = false;

      try {

         QueryBuilder<ConsumpPointProdDTO, Long> qbCPP;
         qb = queryBuilder();
         qbCPP = DatabaseHelper.getInstance().getConsumpPointProdDBManager().queryBuilder();

         qbCPP.where().eq("consumptionPoint_id", cpp.getConsumptionPoint()).and().eq("customerProduct_id", cpp.getCustomerProduct()).and().ne("id", cpp.getId());

         ww = qb.where();
         ww.eq("long9", cpp.getDeliveryFreq());
         // The join keeps only transactions whose consumption-point product meets the qbCPP
         // conditions.
         qb.join(qbCPP);
         ret = qb.queryForFirst() != null;
      } catch ( Exception e ) {
         RaLog.e(TAG, e);
      }

      return ret;
   }

   /**
    * Counts the wearer's inventories that have no 301, 303, 304 or 305 transaction. Example: three
    * inventories, two with a 301 row, give a count of 1 and true.
    */
   public boolean hasAnyActiveWearerInventoriesForSmartBarcode( long wearerId ) {
      List<String[]> results;

      try {
         // The five bind values follow placeholder order: the four types, then the wearer id.
         GenericRawResults<String[]> rawResults = queryRaw("select count(1)\n" +
                 "  from WEARERINVENTORYDTO WI\n" +
                 "  join WEARERDTO W\n" +
                 "    on WI.WEARERDTO_ID = W.ID\n" +
                 "   and WI.ID not in (select WI.ID\n" +
                 "                       from TRANSACTIONDTO T\n" +
                 "                      where WI.ID = T.WEARERINVDTO_ID\n" +
                 "                        and T.TYPE in (?, ?, ?, ?))\n" +
                 " where W.ID = ?\n", String.valueOf(301),
            String.valueOf(303),
            String.valueOf(304),
            String.valueOf(305),
            String.valueOf(wearerId));

         results = rawResults.getResults();

         for ( String[] result : results ) {

            long count = Long.parseLong(result[0]);
            // The count query returns one row, so the first row decides the result.
            return count > 0;

         }

      } catch ( Exception e ) {
         RaLog.e(TAG, e);
      }


      return false;
   }

   /**
    * Tells whether a type 801 row exists for the wearer, matched on the wearerID column.
    */
   public boolean existsGarmentReplaceTransactionForQuitedWearer(long wearerID) {
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.eq( "wearerID", wearerID ).and().eq( "type", 801 );
         trans = qb.queryForFirst();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
         return false;
      }

      return trans != null;
   }

   public void cancelTransactionForWearerIDAndTransactionType(long currentWearerID, long currentTransactionType ) {

      DeleteBuilder<TransactionDTO, Long> db = null;
      Where<TransactionDTO, Long> wh = null;

      try {
         db = deleteBuilder();
         // Matches the wearerID column rather than the wearerDto_id foreign column.
         wh = db.where().eq( "wearerID" , currentWearerID ).and().eq("type", currentTransactionType);
         db.delete();

      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }
   }

   public void cancelTransactionForWearerInventoryIDAndTransactionType(long currentWearerInventoryID, long currentCustomerProductId, long currentTransactionType ) {

      DeleteBuilder<TransactionDTO, Long> db = null;
      Where<TransactionDTO, Long> wh = null;

      try {
         db = deleteBuilder();
         // All three conditions must hold: inventory id, customer product and type.
         wh = db.where().eq( "wearerInvID" , currentWearerInventoryID ).and().eq( "customerProduct_id", currentCustomerProductId ).and().eq("type", currentTransactionType);
         db.delete();

      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Returns current route and stop rows whose type is among the given values, which go straight
    * to in().
    */
   public List<TransactionDTO> getAllTransactionTypesForStop( Object... type) {
      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq("routeDto_id", RouteAssistantApp.getCurrentRouteID()).and().eq("stopDto_id", RouteAssistantApp.getCurrentStopID()).and().in("type", type);

         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   public boolean existsSoilCountPerSoilTicketTransaction( Long soilTicketID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      boolean ret = false;

      try {

         qb = queryBuilder();
         // Type 403 lookup for the ticket in long1, at any stop.
         qb.where().eq("long1", soilTicketID ).and().eq( "type", 403 ).query();

         ret = qb.queryForFirst() != null;
      } catch ( SQLException e ) {
         RaLog.e(TAG, e);
      }

      return ret;
   }

   /**
    *
    * @param routeID routeID
    * @return the minutes elapsed between the last departed or undeliverable stop (or the route start) and dateTime
    */
   public long getTravelMinutes( long routeID, LocalDateTime dateTime ) {
      TransactionDTO lastTrans;
      // start defaults to now, so when neither a 201 or 202 row nor a 100 row exists, the result
      // counts minutes from now to dateTime.
      LocalDateTime start = ABSDateUtils.getLocalDateTime();
      long diff = 0L;

      lastTrans  = getMostRecentUndeliverableOrDepartStopTrans( routeID );

      // The latest 201 or 202 row takes priority; the first type 100 row is the fallback.
      if ( lastTrans != null ) {
         start = ABSDateUtils.fromLongToLocalDateTime(lastTrans.getLongDate1());
      } else {
         lastTrans = getFirstRouteTransactionByType( routeID, 100 );
         if ( lastTrans != null ) {
            start = ABSDateUtils.fromLongToLocalDateTime(lastTrans.getLongDate1());
         }
      }

      if ( start != null ) {
         // Both times are truncated to whole minutes first: 08:10:50 to 08:25:05 becomes 08:10 to
         // 08:25, which is 15. A dateTime earlier than start gives a negative value.
         diff = start.truncatedTo(ChronoUnit.MINUTES).until(dateTime.truncatedTo(ChronoUnit.MINUTES), ChronoUnit.MINUTES);
      }

      return diff;

   }

   /**
    * Tells whether the wearer has a transaction of a type other than 803 or 800 while the wearer's
    * dateInactive is later than today.
    */
   public boolean existsSpecificWearerTransferTransactionsForActiveWearer( long wearerID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      boolean ret = false;

      try {

         QueryBuilder<WearerDTO, Long> qbIn;
         qb = queryBuilder();
         qbIn = DatabaseHelper.getInstance().getWearerDBMgr().queryBuilder();

         ww = qb.where();
         ww.eq("wearerDto_id", wearerID);
         ww.and().ne("type", 803);
         ww.and().ne("type", 800);
         qbIn.where().eq("id", wearerID).and().gt("dateInactive", ABSDateUtils.getLocalDateLong());
         qb.join( qbIn );
         ret = qb.queryForFirst() != null;
      } catch ( SQLException e ) {
         RaLog.e(TAG, e);
      }

      return ret;

   }

   /**
    * For the current wearer, deletes type 350 rows inside a database transaction and reloads the
    * wearer.
    */
   public void cancelTransferWearerTrans() {

      try {
         TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
               () -> {

                  WearerDTO wearer;

                  //load the current wearer object
                  wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
                  DatabaseHelper.getInstance().getTransactionDBManager().deleteTransactionForWearerIDAndTransactionType(wearer.getId(), 350L);
                  DatabaseHelper.getInstance().getWearerDBMgr().refresh(wearer);
                  return null;

               });
      }


      catch (Exception e) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Returns the wearer's first transaction of a type.
    */
   public TransactionDTO getTransactionByTypeForWearer(long wearerID, int transactionType){
      TransactionDTO trans = null;

      try {
         QueryBuilder<TransactionDTO, Long> q = queryBuilder();
         Where<TransactionDTO, Long> where = q.where();

         where.eq("wearerDto_id", wearerID).
         and().
         eq("type", transactionType);

         trans = q.queryForFirst();
      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Counts the distinct string1 codes of an inventory's scan transactions at a stop.
    */
   public int getNumberOfDistinctTransactionsDoneForWiUniqueIDs(StopDTO stop, WearerInventoryDTO wi){
      List<String[]> results;
      int numberOfDistinctTrans = 0;
      String SQL = "";

      try {

         SQL =  "select count(distinct TDTO.STRING1) as UNIQUETRANS\n" +
            "  from TRANSACTIONDTO TDTO\n" +
            " where TDTO.WEARERINVID = ?\n" +
            "   and TDTO.CUSTOMERID = ?\n" +
            "   and TDTO.TYPE in (?, ?, ?, ?, ?, ?, ?)\n" +
            "  and TDTO.STOP_ID = ?";

         // Ten bind values in placeholder order: wearerInventoryID, customer, the seven types,
         // then the stop's originalID, which is compared with the STOP_ID column.
         String [] params = new String[] { String.valueOf(wi.getWearerInventoryID()), String.valueOf(wi.getCustomerID()),
         String.valueOf(800), String.valueOf(801),
         String.valueOf(802), String.valueOf(803), String.valueOf(804),
         String.valueOf(806), String.valueOf(808), String.valueOf(stop.getOriginalID()) };

         results = queryRaw( SQL, params ).getResults();

         for ( String[] result : results ) {

            // A null count leaves the default of 0.
            if ( result[0] == null ) {
               continue;
            } else {
               numberOfDistinctTrans = Integer.parseInt(result[0]);
            }
         }

      }catch (Exception e) {
         RaLog.e(TAG, e);
      }
      return numberOfDistinctTrans;
   }

   /**
    * Returns an invoice's transactions whose invoice line belongs to that invoice, has extend true
    * and has the given taxType; null on failure.
    */
   public ArrayList<TransactionDTO> getAllTransactionsForInvoiceForVertexTax(long invoiceID, int taxType ) {

      ArrayList<TransactionDTO> trans = null;

      try {


         QueryBuilder<InvoiceLineDTO, Long> invLineQB = DatabaseHelper.getInstance().getInvoiceLineDbMgr().queryBuilder();
         invLineQB.where().eq("invoice_id", invoiceID).and().eq("extend", true).and().eq("taxType", taxType);


         QueryBuilder<TransactionDTO, Long> transQB = queryBuilder();
         transQB.where().eq( "invoiceDto_id", invoiceID );
         transQB.join(invLineQB);

         trans = (ArrayList<TransactionDTO>) transQB.query();
      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }

      return trans;

   }

   /**
    * Returns a type 808 row with this code for the current customer and route.
    */
   public TransactionDTO getDeliveryScanTransactionByIDCode( String code ) {
      TransactionDTO trans = null;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "customerID", RouteAssistantApp.getCurrentCustomerID() ).and().eq("string1", code).
               and().eq("type", 808).and().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());

         trans = qb.queryForFirst();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Returns the first row of any type whose long1 holds the delivery point id and whose string1
    * holds the image name.
    */
   public TransactionDTO getAddDeliveryImageTransaction( DeliveryPointImageDTO deliveryPointImageDTO ) {

      TransactionDTO transaction = null;

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         transaction = qb.where().eq("long1", deliveryPointImageDTO.getDeliveryPoint().getDeliveryPointID())
                         .and().eq("string1", deliveryPointImageDTO.getImageName()).queryForFirst();
      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }
      return transaction;
   }

   /**
    * Same match limited to type 221.
    */
   public TransactionDTO getDeliveryPointImageTransaction(long deliveryPointID, String imageName) {

      TransactionDTO trans = null;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq("long1", deliveryPointID).and().eq("string1", imageName).and().eq("type", 221);

         trans = qb.queryForFirst();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }



   public TransactionDTO retrieveTransactionForServiceAndType(String UISItemID, long transType, int serviceType) {

      TransactionDTO trans = null;

      // A null or empty id returns null without querying.
      if (UISItemID == null || UISItemID.isEmpty()) {
         return null;
      }

      try {

         QueryBuilder<TransactionDTO,Long> qb = queryBuilder();
         Where<TransactionDTO, Long> ww = qb.where();

         ww.eq("string1", UISItemID);
         ww.eq("type", serviceType);

         int whc = 2;

         // transType filters long1 and serviceType filters the type column. For ("X", -1, 851),
         // the first 851 row with string1 "X" is returned whatever its long1.
         if ( transType != -1 ) {
            ww.eq("long1", transType);
            whc++;
         }

         ww.and(whc);

         trans = qb.queryForFirst();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
         return null;
      }

      return trans;
   }

   /**
    * Returns a stop's rows with types 850 to 856 inclusive and the given status; null on failure.
    */
   public List<TransactionDTO> getAllServiceTransactionOfStop ( long stopID, int syncStatus ) {

      List<TransactionDTO> trans = null;

      try {

         trans = queryBuilder().where().eq("stopDto_id", stopID).and().between("type", 850, 856).
                  and().eq("status", syncStatus).query();

      } catch ( Exception e ) {

         RaLog.e( TAG, e );
      }

      return trans;

   }

   /**
    * Moves a stop's service transactions from one status to another in one batch. The stop cleanup
    * calls it with 0 to -1.
    */
   public void updateStatusForServiceTransactionsLinkedToStop ( long stopID, int currentTransactionStatus, int newTransactionStatus ) {

      List<TransactionDTO> trans = getAllServiceTransactionOfStop( stopID, currentTransactionStatus );

      if ( trans != null && !trans.isEmpty() ) {
         ListIterator<TransactionDTO> iter = trans.listIterator();

         while ( iter.hasNext() ) {
            TransactionDTO t = iter.next();
            t.setStatus( newTransactionStatus );
         }
      }

      updateListOfRecordsInBatch( trans );

   }

   public void deleteAddOrModifyServiceTransaction( long addServiceTransactionID, long customerID ) {

      DeleteBuilder<TransactionDTO, Long> db = null;
      Where<TransactionDTO, Long> wh = null;

      try {
         db = deleteBuilder();
         // long16 holds the id of the add-service transaction that a row belongs to.
         wh = db.where().eq( "customerID" , customerID ).and().eq("long16", addServiceTransactionID );
         db.delete();

      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }

   }


   /**
    * Returns the add service transactions of the current customer that are linked to the given
    * install transactions and have long14 or long15 set.
    *
    * @param installTransIDs A List containing the Ids of the Install Service Transactions
    * @return the matching transactions; an empty list if none or on error
    */
   public List<TransactionDTO> getAllRemainingServiceTransactions( List<Long> installTransIDs ) {

      List<TransactionDTO> trans = null;
      QueryBuilder<TransactionDTO, Long> qb = null;

      if ( installTransIDs == null || installTransIDs.isEmpty() ) {
         return new ArrayList<>();
      }

      // The ids are converted to strings before being given to in().
      String[] orTransIDs = new String[installTransIDs.size()];

      for ( int i = 0; i < installTransIDs.size(); i++ ) {
         orTransIDs[i] = String.valueOf( installTransIDs.get( i ) );
      }

      try {

         qb = queryBuilder();
         Where<TransactionDTO, Long> ww = qb.where();

         ww.eq( "customerID", RouteAssistantApp.getCurrentCustomerID() );
         ww.eq("type", 851);
         ww.in("long16", (Object[]) orTransIDs);
         // The two isNotNull calls push clauses that or() combines into one. That leaves four
         // clauses for and(4): customer, type 851, long16 in the list, and (long14 not null OR
         // long15 not null).
         ww.or( ww.isNotNull("long14"), ww.isNotNull("long15") );
         ww.and( 4 );

           trans = qb.query();
      }
      catch (Exception e) {
         RaLog.e(TAG, e);
         return new ArrayList<>();
      }

      return trans;

   }

   /**
    * Returns the type 851 row linked through long16. A null or empty itemID matches rows whose
    * string1 IS NULL.
    */
   public TransactionDTO retrieveInstallTransactionForUISItem( String itemID, long addTransID ) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();

         ww.eq( "type", 851 )
           .and().eq("long16", addTransID);

         if (itemID == null || "".equals(itemID)) {
            ww.and().isNull("string1");
         } else {
            ww.and().eq("string1", itemID);
         }

         trans = qb.queryForFirst();
      }
      catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   public TransactionDTO getModifyTransactionForCustomerProduct ( long customerProdID ) {

      // Returns the first 504 row, scanning in ascending type order.
      for ( TransactionDTO c : getTransactionsForCustomerProduct( customerProdID ) ) {

            if ( c.getType() == 504 ) {
               return c;
            }

      }

      return null;

   }

   /**
    * Deletes every row of the type whose string1 equals the item id.
    */
   public void deleteTransactionsForServiceAndType(String UISItemID, int serviceType) {
      DeleteBuilder<TransactionDTO, Long> db = null;

      try {
         db = deleteBuilder();
         db.where().eq( "string1" , UISItemID ).and().eq( "type" , serviceType );
         db.delete();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }
   }

   /**
    * Derives a status code from the item's newest transaction by creation time: 851 gives "6", 853
    * or 854 give "5", and anything else, no row or a failure gives "1".
    */
   public String getLastStatusForService( String uisItemID ) {

      TransactionDTO trans;

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "string1", uisItemID );
         qb.orderBy( "creationTimestamp", false );
         trans = qb.queryForFirst();

         if ( trans == null ) {
            return "1";
         }

         if ( trans.getType() == 851 ) {
            return "6";
         } else if ( trans.getType() == 853 || trans.getType() == 854 ) {
            return "5";
         }

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return "1";

   }

   /**
    * Deletes type 314 rows of an inventory inside a database transaction.
    */
   public void cancelModifyWearerInventoryTrans(final long wearerInventoryID, final boolean isModifyInventoryTrans) {
      try {
         TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
           () -> {

              // delete the modify wearer inventory transaction
              DatabaseHelper.getInstance()
                            .getTransactionDBManager()
                            .deleteTransactionForWearerInventoryIDAndTransactionType(wearerInventoryID,
                                                                                     314L,
                                                                                     isModifyInventoryTrans);

              return null;
           });
      }
      catch ( Exception e ) {
         RaLog.e(TAG, e);
      }
   }

   public void deleteTransactionForWearerInventoryIDAndTransactionType( long wearerInventoryID, long transactionType, boolean isModifyInventoryTrans ) {
      DeleteBuilder<TransactionDTO, Long> db = null;

      try {
         db = deleteBuilder();
         Where<TransactionDTO, Long> wh = db.where().eq("wearerinvDto_id", wearerInventoryID).and().eq("type", transactionType);

         // When the flag is set, only 314 rows whose long3 is -1 are deleted; otherwise every 314
         // row of the inventory is deleted.
         if( isModifyInventoryTrans) {
            wh.and().eq("long3", -1);
         }

         db.delete();

      } catch ( Exception e ) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Tells whether an inventory has a type 312 row.
    */
   public boolean existsTransactionForReplace(long wearerInvID){

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {
         qb = queryBuilder();
         ww = qb.where();
         ww.eq("wearerInvID", wearerInvID);
         ww.and().eq("type", 312);

         trans = qb.queryForFirst();

      }
      catch (SQLException e) {
         RaLog.e(TAG, e);
         return false;
      }

      return trans != null;

   }

   /**
    * Returns type 361 rows when off-cycle, else 360, for a consumption point held in long12. With
    * a customer product, long3, long4 and long5 must also match its product, size and finishing
    * method ids; null returns all rows for the point.
    */
   public List<TransactionDTO> getTransactionsOneOffOrdering(CustomerProductDTO customerProduct, long consPointID, boolean isOffCycle) {

      List<TransactionDTO> trans = new ArrayList<>();
      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;

      try {
         qb = queryBuilder();
         ww = qb.where();

         ww.eq( "type", isOffCycle ? 361 : 360).and().
                eq( "long12", consPointID );

         if ( customerProduct != null ) {
            ww.and().eq( "long3", customerProduct.getProductDTO().getId()).and().
                     eq( "long4", customerProduct.getSizeDTO().getId()).and().
                     eq( "long5",  customerProduct.getFinMethodDTO().getID());
         }

         qb.orderBy("type", true);
         trans = qb.query();

      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Returns the route id of every type 700 row, one entry per row, so a route with two such rows
    * appears twice. Returns an empty list on failure.
    */
   public List<Long> getAllSettledRoutesIDList() {

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         Where<TransactionDTO, Long> ww = qb.where();

         ww.eq("type", 700).query();

         List<TransactionDTO> trans = qb.query();

         return trans.stream().map( t -> t.getRouteID() ).collect( Collectors.toList() );

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return new ArrayList<>();
   }

   /**
    * Tells whether the invoice has a 707 row; false also on failure.
    */
   public boolean existsFullCreditTransForInvoice( long invoiceID ) {

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "invoiceDto_id", invoiceID ).
            and().eq( "type", 707 );
         List<TransactionDTO> trans = qb.query();

         return !trans.isEmpty();

      } catch( Exception e ) {
         RaLog.e(TAG, e);
      }

      return false;
   }

   /**
    * Deletes an invoice's 707 rows, matched through the invoice_id column. Returns true unless an
    * exception occurs, including when no row is deleted.
    */
   public boolean deleteFullCreditTransaction ( long invoiceID ) {

      try {

         DeleteBuilder<TransactionDTO, Long> db = deleteBuilder();
         db.where().eq( "invoice_id", invoiceID).
           and().eq( "type", 707 );

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "invoice_id", invoiceID).
           and().eq( "type", 707);

         db.delete();

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
         return false;
      }
      return true;
   }

   /**
    * Returns the first type 423 row whose long6 holds the mat id.
    */
   public TransactionDTO getDeliveryTransactionForMatID( long matID ) {

      try {

         return queryBuilder().where().eq( "type", 423 ).and().eq( "long6", matID ).queryForFirst();
      } catch ( SQLException e ) {

         RaLog.e(TAG, e);
      }

      return null;
   }

   /**
    * Returns a row of the given type for a mat at the current stop.
    */
   public TransactionDTO getTransactionByTypeAndMatIDForCurrentStop( int transType, long matID ) {

      try {

         return queryBuilder().where().eq( "type", transType ).and().eq( "long6", matID ).and().eq("stopDto_id", RouteAssistantApp.getCurrentStopID() ).queryForFirst();
      } catch ( SQLException e ) {

         RaLog.e(TAG, e);
      }

      return null;

   }

   /**
    * Returns the type 400 row whose long1 holds the delivery-pickup id.
    */
   public TransactionDTO getDelOrPickUpTransactionByDeliveryPickUpID( long deliveryPickUpID ) {

      try {

         return queryBuilder().where().eq( "type", 400 ).
                               and().eq( "long1", deliveryPickUpID ).queryForFirst();
      } catch ( SQLException e ) {

         RaLog.e(TAG, e);
      }

      return null;

   }

   /**
    * Deletes rows matching the type, the delivery-pickup id in long1 and the mat id in long6.
    */
   public void removeMatTransactionByTypeAndDeliveryPickUpID( int transType, long dpID, long matID ) {

      DeleteBuilder<TransactionDTO, Long> db = null;

      try {
         db = deleteBuilder();
         db.where().eq("type", transType).and().eq("long1", dpID).and().eq("long6", matID );
         db.delete();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

   }

   /**
    * Tells whether a row of the type exists for a carry unit held in long2.
    */
   public boolean existsTransactionForSpecificTypeForMatCarryUnits( long matCarryUnitID, int type ) {

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq("long2", matCarryUnitID).and().eq("type", type).query();

         return qb.queryForFirst() != null;

      } catch ( SQLException e ) {
         RaLog.e(TAG, e);
         return false;
      }

   }

   /**
    * Deletes rows of the type for a carry unit held in long2.
    */
   public void removeTransactionForSpecificTypeForMatCarryUnits( long matCarryUnitID, int type ) {

      DeleteBuilder<TransactionDTO, Long> db = null;

      try {
         db = deleteBuilder();
         db.where().eq("type", type).and().eq("long2", matCarryUnitID );
         db.delete();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

   }

   /**
    * Deletes the current route's type 429 rows.
    */
   public void removeAllTransactionsForMissingMatCarryUnitsForCurrentRoute() {

      DeleteBuilder<TransactionDTO, Long> db = null;

      try {
         db = deleteBuilder();
         db.where().eq("type", 429).and().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID() );
         db.delete();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

   }

   /**
    * Counts rows whose long1 equals the stop id and whose type matches, by loading them.
    */
   public int getNumberOfTransactionsForMatCarryUnitsByTrans( long stopID, int type ) {

      int count = 0;

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq("long1", stopID).and().eq("type", type).query();

         count = qb.query().size();

      } catch ( SQLException e ) {
         RaLog.e(TAG, e);
      }

      return count;

   }

   /**
    * With no types, returns an empty list without querying; otherwise route AND type in the list.
    */
   private List<TransactionDTO> getAllTransactionsForRouteAndType ( long routeID, Integer... transTypes ) {

      List<TransactionDTO> transactions = new ArrayList<>();
      try {
         Where<TransactionDTO, Long> ww = queryBuilder().where();
         ww.eq("routeDto_id", routeID);

         if ( transTypes.length > 0 ) {
            ww.and().in("type", Arrays.asList(transTypes));
            transactions = ww.query();
         }

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return transactions;

   }

   /**
    * Sets status 1 on the current route's 420, 421, 422 and 429 rows in one batch.
    */
   public void markMatCarryUnitTransactionsReady() {

      List<TransactionDTO> trans;

      trans = getAllTransactionsForRouteAndType(RouteAssistantApp.getCurrentRouteID(), 420,
                                                                                       421,
                                                                                       422,
                                                                                       429);

      for (TransactionDTO t : trans ) {
         t.setStatus( 1 );
      }

      updateListOfRecordsInBatch(trans);

   }

   /**
    * Sets status 1 on the current route's 430 and 431 rows in one batch.
    */
   public void markLoadCleanMatsTransactionsReady() {

      List<TransactionDTO> trans;

      trans = getAllTransactionsForRouteAndType(RouteAssistantApp.getCurrentRouteID(), 430,
                                                                                       431);

      for (TransactionDTO t : trans ) {
         t.setStatus( 1 );
      }

      updateListOfRecordsInBatch(trans);

   }

   /**
    * At the current stop, deletes rows for long2 whose type is one of 425 to 428, except
    * currTransType.
    */
   public void deleteScanMatCarryUnitTransaction(long currLongVal, int currTransType) {

      DeleteBuilder<TransactionDTO, Long> db = null;

      List<Integer> transTypes = new ArrayList<>();
      transTypes.add(425);
      transTypes.add(426);
      transTypes.add(427);
      transTypes.add(428);

      // The cast selects remove(Object), which removes by value; remove(int) would remove by
      // index. Example: 426 leaves [425, 427, 428], while a type outside the list removes nothing,
      // so all four are deleted.
      transTypes.remove( (Integer)currTransType );

      try {
         db = deleteBuilder();
         db.where().eq("stopDto_id", RouteAssistantApp.getCurrentStopID()).and().eq("long2", currLongVal ).and().in("type", transTypes);
         db.delete();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

   }

   /**
    * Deletes the current route's type 431 rows.
    */
   public void deleteAllDisconnectTransactionsForCurrentRoute() {

      DeleteBuilder<TransactionDTO, Long> db = null;

      try {
         db = deleteBuilder();
         db.where().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID()).and().eq("type", 431);
         db.delete();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

   }

   /**
    * Returns a type 803 row with this code belonging to any customer other than the current one,
    * within the current route when one is set.
    */
   public TransactionDTO getSoilScanTransactionFromOtherCustomers(String scanCode) {

      QueryBuilder<TransactionDTO, Long> qb = null;
      Where<TransactionDTO, Long> ww = null;
      TransactionDTO trans = null;

      try {

         qb = queryBuilder();
         ww = qb.where();
         ww.ne("customerID", RouteAssistantApp.getCurrentCustomerID()).
            and().
            eq( "type", 803 ).and().eq("string1", scanCode);

         if ( RouteAssistantApp.getCurrentRouteID() != -1 ) {
            ww.and().eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());
         }

         ww.query();

         trans = qb.queryForFirst();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
         return null;
      }

      return trans;

   }

   /**
    * Counts type 803 rows at the current stop whose long1 is set.
    */
   public int getNumberOfSoilScansFromOtherCustomers() {
      long numberOfSoilScans = 0;

      try {
         numberOfSoilScans = queryBuilder().where().eq("stopDto_id", RouteAssistantApp.getCurrentStopID() ).
            and().eq("type", 803).and().isNotNull("long1").countOf();
      }
      catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return (int)numberOfSoilScans;
   }

   /**
    * Counts the transactions of type 804 or 801 created for the given smart barcode.
    */
   public long countGarmentTransactionsCreatedForSmartBarcode (String smartBarcode) {
      long numberOfTransactions = 0;

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         Where<TransactionDTO, Long> ww = qb.where();
         ww.eq("string1", smartBarcode);
         ww.and().in("type", 804, 801);

         // The count spans every route, stop and customer.
         numberOfTransactions = qb.countOf();
      }
      catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return numberOfTransactions;
   }

   /**
    * This method returns the remark for a modify wearer inventory transaction
    * @param wearerInventoryID
    * @return remark from modify wearer inventory transaction
    */
   public String getRemarkForModifyWearerInventoryTransaction( long wearerInventoryID ) {
      Where<TransactionDTO, Long> qw;
      QueryBuilder<TransactionDTO, Long> qb;
      TransactionDTO transaction;
      String remark = null;

      try {
         qb = queryBuilder();
         qw = qb.where();
         // Type 314 rows of the inventory; string7 of the first one is returned as the remark, or
         // null when none exists.
         qw.eq("wearerinvDto_id", wearerInventoryID).and().eq("type", String.valueOf(314));

         transaction = qb.queryForFirst();

         if ( transaction != null ) {
            remark = transaction.getString7();
         }

      } catch ( Exception e ) {
         RaLog.e(TAG, e);
      }

      return remark;

   }

   /**
    * Check if there are any payment transactions for the current stop for invoices other
    * than the current one.
    *
    * @return true if there are such transactions, false otherwise
    */
   public boolean existsApplyPaymentTransactionsForOtherInvoices() {

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         // SQL's <> is never true for a NULL invoiceDto_id, so payment rows without an invoice are
         // not counted.
         qb.where().eq( "type", 752 )
            .and().eq( "stopDto_id",  RouteAssistantApp.getCurrentStopID() ).and().ne( "invoiceDto_id", RouteAssistantApp.getCurrentInvoiceID() ).query();

         return qb.queryForFirst() != null;

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return false;

   }

   /**
    * Tells whether the current invoice line has a type 703 row.
    */
   public boolean existLostAdjustTransactionForCurrentInvoiceLine() {

      try {
         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         qb.where().eq( "type", 703 )
                   .and().eq( "invoiceLineDto_id",  RouteAssistantApp.getCurrentInvoiceLineID() ).query();

         return qb.queryForFirst() != null;

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return false;

   }

   /**
    * Tells whether any type 361 row exists: off-cycle by current route and customer, otherwise by
    * the current stop's id.
    */
   public boolean existsOrderTransactions() {

      try {
         Where<TransactionDTO, Long> qw = queryBuilder().where();
         // The trailing and() joins the type clause to whichever scope clause follows in the
         // branch.
         qw.eq( "type", 361 ).and();

         if( RouteAssistantApp.isOffCycleMode() ) {
            qw.eq("routeDto_id", RouteAssistantApp.getCurrentRouteID()).and();
            qw.eq("customerID", RouteAssistantApp.getCurrentCustomerID());
         } else {
            qw.eq("stopDto_id", RouteAssistantApp.getCurrentStop().getId());
         }

         return qw.countOf() > 0;

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return false;

   }

   /**
    * Checks type 361 rows with long2 = 0 in the current scope. filledOnly true looks at other
    * consumption points (long12 not equal to the id), false at this one.
    */
   public boolean existsNotFilledOrderTransactionsForConsumptionPoint( long consumptionPointID, boolean filledOnly ) {

      try {
         Where<TransactionDTO, Long> qw = queryBuilder().where();
         qw.eq( "type", 361 ).and().eq( "long2", 0 ).and();

         if( RouteAssistantApp.isOffCycleMode() ) {
            qw.eq( "routeDto_id", RouteAssistantApp.getCurrentRouteID() ).and();
            qw.eq("customerID", RouteAssistantApp.getCurrentCustomerID() ).and();
         } else {
            qw.eq("stopDto_id", RouteAssistantApp.getCurrentStopID() ).and();
         }

         if ( filledOnly ) {
            qw.ne("long12", consumptionPointID );
         } else {
            qw.eq("long12", consumptionPointID );
         }

         return qw.countOf() > 0;

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return false;

   }

   /**
    * Returns type 361 rows in the current scope; a consumptionPointID of 0 or less skips the
    * long12 filter.
    */
   public List<TransactionDTO> getAllOrderDeliveryTransactions( long consumptionPointID ) {

      List<TransactionDTO> transactions = new ArrayList<>();

      try {
         Where<TransactionDTO, Long> qw = queryBuilder().where();
         qw.eq( "type", 361 ).and();

         if ( consumptionPointID > 0 ) {
            qw.eq( "long12", consumptionPointID ).and();
         }

         if( RouteAssistantApp.isOffCycleMode() ) {
            qw.eq( "routeDto_id", RouteAssistantApp.getCurrentRouteID() ).and();
            qw.eq("customerID", RouteAssistantApp.getCurrentCustomerID() );
         } else {
            qw.eq("stopDto_id", RouteAssistantApp.getCurrentStopID() );
         }

         transactions = qw.query();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return transactions;

   }

   /**
    * Returns the first row of a type for the current route and customer.
    */
   public TransactionDTO getTransactionForOffCycleCustomer( long type ) {

      TransactionDTO trans = null;

      try {
         Where<TransactionDTO, Long> qw = queryBuilder().where();
         qw.eq( "routeDto_id", RouteAssistantApp.getCurrentRoute().getId()).and().
            eq( "customerID", RouteAssistantApp.getCurrentCustomerID() ).and().
            eq( "type", type );

         trans = qw.queryForFirst();
      } catch ( Exception e ) {
         RaLog.e(TAG, e);
      }

      return trans;
   }

   /**
    * Totals long1 per product, size and finishing method for the current customer's type 361 rows,
    * ordered by product code.
    */
   public List<OrderedItem> getOrderedItems( ) {

      List<OrderedItem> orderedItems = new ArrayList<>();

      try {

         String sql = "select P.PRODUCTDESCRIPTION,\n" +
                 "\t\tCP.CUSTOMDESCRIPTION,\n" +
                 "\t\tCP.CUSTOMCODE,\n" +
                 "       P.PRODUCTCODE,\n" +
                 "       S.SIZEDESCRIPTION,\n" +
                 "       FM.FINISHINGMETHODDESCRIPTION,\n" +
                 "       sum(T.LONG1)\n" +
                 "  from TRANSACTIONDTO T\n" +
                 "  join CUSTOMERPRODUCTDTO CP\n" +
                 "    on (CP.PRODUCTDTO_ID = T.LONG3 and CP.SIZEDTO_ID = T.LONG4 and\n" +
                 "       CP.FINISHINGMETHODDTO_ID = T.LONG5 and CP.CUSTOMER_ID = ?)\n" +
                 "  join PRODUCTDTO P\n" +
                 "    on T.LONG3 = P.ID\n" +
                 "  join SIZEDTO S\n" +
                 "    on T.LONG4 = S.ID\n" +
                 "  join FINISHINGMETHODDTO FM\n" +
                 "    on T.LONG5 = FM.ID\n" +
                 " where T.TYPE = ?" + (RouteAssistantApp.isOffCycleMode() ? "" : " and T.STOPDTO_ID = ?\n") +
                 "   and T.CUSTOMERID = ?\n" +
                 " group by P.PRODUCTDESCRIPTION,\n" +
                 "          P.PRODUCTCODE,\n" +
                 "          S.SIZEDESCRIPTION,\n" +
                 "          FM.FINISHINGMETHODDESCRIPTION\n" +
                 " order by P.PRODUCTCODE";

         GenericRawResults<String[]> rawResults = null;

         // The off-cycle SQL has no stop placeholder, so it gets three values; otherwise four:
         // customer, 361, stop, customer.
         if ( RouteAssistantApp.isOffCycleMode() ) {
            String [] params = new String[] { String.valueOf(RouteAssistantApp.getCurrentCustomerID()),String.valueOf(361),
                                              String.valueOf(RouteAssistantApp.getCurrentCustomerID())};
            rawResults = queryRaw( sql, params );
         } else {
            String[] params = new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerID()),  String.valueOf(361),
                                           String.valueOf(RouteAssistantApp.getCurrentStopID()),String.valueOf(RouteAssistantApp.getCurrentCustomerID()) };
            rawResults = queryRaw( sql, params );
         }

         List<String[]> results = rawResults.getResults();

         OrderedItem item;

         for( String[] result : results ) {

            item = new OrderedItem();
            item.setProductDesc( result[0] );
            item.setCustomDesc( result[1] );
            item.setCustomCode( result[2] );
            item.setProductCode( result[3] );
            item.setSizeDesc( result[4] );
            item.setFinishingMethodDesc( result[5] );
            // The summed quantity is kept as the string the raw query returned.
            item.setOrderedQty( result[6] );

            orderedItems.add( item );
         }

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return orderedItems;

   }

   /**
    * Returns type 205 rows with status 1.
    */
   public List<TransactionDTO> getTransactionsTypeUpdateContactMessage( ) {

      List<TransactionDTO> trans = new ArrayList<>();

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();
         Where<TransactionDTO, Long> wh = qb.where();
         wh.eq("type", 205).and();
         wh.eq("status", 1);
         trans = qb.query();
      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Picks type 205 rows with status 1 whose creation timestamp matches a follow-up note's, or
    * whose long6 is 4. Each gets the new status and is linked to the contact found through long5,
    * and both lists are saved in batches.
    */
   public void updateStatusForUpdateContactMessageTransactions ( int newTransactionStatus ) {

      String sql;
      GenericRawResults<String[]> rawResults;
      List<String[]> res;
      TransactionDTO t;
      long ID;
      List<TransactionDTO> trans = new ArrayList<>();
      List<ContactDTO> contacts = new ArrayList<>();
      ContactDTO cnt;

      try {

         sql = "select T.ID\n" +
                 "  from TRANSACTIONDTO T\n" +
                 " where T.STATUS = ? and \n" +
                 "       T.TYPE = ? and ( \n" +
                 " T.CREATIONTIMESTAMP in (\n" +
                 "           select CFN.CREATIONTIMESTAMP\n" +
                 "             from CONTACTFOLLOWUPNOTEDTO CFN) or T.LONG6 = ? )";

         rawResults = queryRaw(sql, String.valueOf(1),
                                    String.valueOf(205),
                                    String.valueOf(4));

         res = rawResults.getResults();

         for ( String[] s : res ) {

            ID = Long.parseLong( s[0] );
            // Each id is reloaded as a full entity, so the batch update writes complete rows.
            t = queryForId( ID );
            t.setStatus( newTransactionStatus );
            cnt = DatabaseHelper.getInstance().getContactDBManager().getContactByAbsID( t.getLong5() );
            if ( cnt != null ) {
               cnt.setTransaction( t );
               contacts.add( cnt );
            }

            trans.add( t );
         }

         updateListOfRecordsInBatch(trans);
         DatabaseHelper.getInstance().getContactDBManager().createOrUpdateListOfContactsInBatch(contacts);

      } catch ( Exception e ) {
         RaLog.e( TAG, e );
      }

   }

   /**
    * For each invoice line whose LINETYPE is not 18, returns the highest-id adjustment (701 to
    * 706) with its double6, as partial DTOs.
    */
   public List<TransactionDTO> getAdjTransForInvLinesThatAreNotOfTypeTax(long invoiceId) {

      List<TransactionDTO> adjustedTaxTrans = new ArrayList<>();
      String sql = "";
      GenericRawResults<String[]> rawResults;
      List<String[]> results;
      TransactionDTO tr;
      InvoiceLineDTO invoiceLineDTO;

      try {

         sql = "select max(T.ID), T.DOUBLE6, T.INVOICELINEDTO_ID\n" +
                 "  from TRANSACTIONDTO T\n" +
                 "  join INVOICELINEDTO IL\n" +
                 "    on T.INVOICELINEDTO_ID = IL.ID\n" +
                 " where T.INVOICEDTO_ID = ?\n" +
                 "   and T.TYPE between ? and ?\n" +
                 "   and IL.LINETYPE != ?\n" +
                 " group by T.INVOICELINEDTO_ID";

         String [] params = {String.valueOf(invoiceId), String.valueOf(701),
                 String.valueOf(706), String.valueOf(18)};

         rawResults = queryRaw(sql, params);

         results = rawResults.getResults();

         for ( String[] result : results ) {

            tr = new TransactionDTO();
            tr.setId(Long.parseLong(result[0]));
            // A null double6 stays null instead of becoming 0.
            tr.setDouble6(result[1] != null ? Double.valueOf(Double.parseDouble(result[1])) : null);
            invoiceLineDTO = new InvoiceLineDTO();
            invoiceLineDTO.setId(Long.parseLong(result[2]));
            tr.setInvoiceLineDTO(invoiceLineDTO);

            adjustedTaxTrans.add(tr);
         }

      } catch (Exception e){
         RaLog.e(TAG, e);
      }

      return adjustedTaxTrans;
   }

   /**
    * Counts type 701 and 702 rows on the invoice line that has LINETYPE 9 for this wearer
    * inventory.
    */
   public boolean existsAdjustmentTransactionsForWIAndLossChargeInvoiceLine( long wiId ) {
      String sql = "";
      List<String[]> results;
      GenericRawResults<String[]> rawResults;
      int numberOfAdjustments = 0;

      try {
         sql = "select count(1)\n" +
                 "  from TRANSACTIONDTO T\n" +
                 " where T.TYPE in (?, ?)\n" +
                 "   and T.INVOICELINEDTO_ID = (select I.ID\n" +
                 "                                from INVOICELINEDTO I\n" +
                 "                               where I.WEARERINVENTORYID = ?\n" +
                 "                                 and I.LINETYPE = ?)";

         String [] parameters = { String.valueOf(701), String.valueOf(702), String.valueOf(wiId), String.valueOf(9) };
         rawResults = queryRaw( sql, parameters );
         results = rawResults.getResults();

         for ( String[] result : results ) {

            numberOfAdjustments = Integer.parseInt( result[0] );
            if ( numberOfAdjustments > 0 ) {
               return true;
            } else {
               return false;
            }

         }

      } catch (Exception e) {
         RaLog.e( TAG, e );
      }

      return false;

   }

   /**
    * Returns range-typed rows for the invoice line, excluding oldTransactionID; an empty list on
    * failure.
    */
   public List<TransactionDTO> getInvoiceLineTransactionsByTypesIgnoringTransactionID( long invoiceID, long invoiceLineID, int lowerTransactionTypeRange, int upperTransactionTypeRange, long oldTransactionID ) {

      List<TransactionDTO> trans;

      try {

         QueryBuilder<TransactionDTO, Long> qb = queryBuilder();

         Where<TransactionDTO, Long> where = qb.where();
         where.eq( "invoiceDto_id", invoiceID ).and().eq("invoiceLineDto_id", invoiceLineID).and().ne( "id", oldTransactionID).
            and().between("type", lowerTransactionTypeRange, upperTransactionTypeRange);

         trans = qb.query();

      } catch ( SQLException e ) {

         RaLog.e(TAG, e);
         return new ArrayList<>();
      }

      return trans;

   }

   /**
    * Selects a literal 1 per matching row, so the first row "1" means true and no rows means
    * false.
    */
   public boolean existsTransactionsReadyForExportForCurrentRoute(){
      String sql = "";
      String transactionsTotalNumber = "";
      GenericRawResults<String[]> genericRawResults ;
      List<String[]> results ;

      try {
         sql = "select 1\n" +
                 "  from TRANSACTIONDTO T\n" +
                 " where T.ROUTEDTO_ID = ?\n" +
                 "   and T.STATUS = ?\n";

         String [] params = new String[] { String.valueOf(RouteAssistantApp.getCurrentRouteID()), String.valueOf( 1 ) };
         genericRawResults = queryRaw( sql, params );

         results = genericRawResults.getResults();

         for( String[] result: results ){

            transactionsTotalNumber = result[0];

            if(!transactionsTotalNumber.isEmpty() && Integer.parseInt( transactionsTotalNumber ) > 0) {

                  return true;

            } else {

               return false;
            }
         }
      } catch (Exception e){
         RaLog.e( TAG, e );
      }

      return false;
   }

   /**
    * Sums double1 of the current invoice's rows for the given lines and rounds it; 0 on failure.
    */
   public double sumTransactionDTODouble1ForInvoiceLineIDs(List<Long> idsList) {

      double sum;

      try {

         // A null or empty list leaves an empty array for in().
         String[] ids = new String[0];

         if(idsList != null && !idsList.isEmpty()) {
            ids = new String[idsList.size()];
            for (int i = 0; i < idsList.size(); i++) {
               ids[i] = String.valueOf(idsList.get(i));
            }
         }

         QueryBuilder<TransactionDTO, Long> transactionQB = queryBuilder();
         Where<TransactionDTO,Long> where = transactionQB.where();
         where.eq("invoiceDto_id", RouteAssistantApp.getCurrentInvoiceID());
         where.and().in("invoiceLineDto_id", (Object[]) ids);

         transactionQB.selectRaw("SUM(double1) AS total");

         GenericRawResults<Object[]> rawResults = queryRaw(transactionQB.prepareStatementString(),
                 new DataType[]{DataType.DOUBLE}, new String[0]);

         sum = Utils.round(getDoubleValueFromGenericRawResultsDouble(rawResults), RouteAssistantApp.getNoOfAmountDecimals());

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
         return 0;
      }

      return sum;
   }

   /**
    * Counts rows of a type at the current route and stop, read from the first result row; 0 on
    * failure.
    */
   public int getTransactionNumberByType( long type ) {

      try {
         String sql = "select count(1)\n" +
                      "  from TRANSACTIONDTO T\n" +
                      " where T.ROUTEDTO_ID = ?\n" +
                      "   and T.STOPDTO_ID = ?\n" +
                      "   and T.TYPE = ?";

         GenericRawResults<String[]>  result = queryRaw(sql, new String[]{ String.valueOf(RouteAssistantApp.getCurrentRouteID()), String.valueOf(RouteAssistantApp.getCurrentStopID()), String.valueOf(type)});
         return Integer.parseInt(result.getResults().get(0)[0]);

      } catch (Exception e) {
         RaLog.e(TAG, e);
         return 0;
      }

   }

   public void deleteTransactionForRouteIDAndTransactionType(long currentRouteID, long currentTransactionType ) {

      DeleteBuilder<TransactionDTO, Long> db = null;
      Where<TransactionDTO, Long> wh = null;

      try {
         db = deleteBuilder();
         // Deletes every row of the type on the route.
         wh = db.where().eq( "routeDto_id" , currentRouteID ).and().eq("type", currentTransactionType);
         db.delete();

      }
      catch (Exception e) {
         RaLog.e(TAG, e);
      }
   }

   /**
    * Counts 804 rows at the current route and stop whose string1 has no 806 row there. Example:
    * returned codes A, B and C with B damaged give 2.
    */
   public int getNumberOfReturnedTransactionsThatAreNotDamaged(){

      try {
         String sql = "select count(1)\n" +
              "  from TRANSACTIONDTO T\n" +
              " where T.ROUTEDTO_ID = ?\n" +
              "   and T.STOPDTO_ID = ?\n" +
              "   and T.TYPE = ?\n" +
              "   and not exists (select 1\n" +
              "          from TRANSACTIONDTO T2\n" +
              "         where T2.ROUTEDTO_ID = ?\n" +
              "           and T2.STOPDTO_ID = ?\n" +
              "           and T2.TYPE = ?\n" +
              "           and T2.STRING1 = T.STRING1)";

         GenericRawResults<String[]>  result = queryRaw(sql, new String[]{ String.valueOf(RouteAssistantApp.getCurrentRouteID()), String.valueOf(RouteAssistantApp.getCurrentStopID()), String.valueOf(804), String.valueOf(RouteAssistantApp.getCurrentRouteID()), String.valueOf(RouteAssistantApp.getCurrentStopID()), String.valueOf(806) });

         return Integer.parseInt(result.getResults().get(0)[0]);

      } catch (Exception e) {
         RaLog.e(TAG, e);
         return 0;
      }

   }

   /**
    * Returns the first type 703 row for the invoice line.
    */
   public TransactionDTO getLossAdjustmentTransactionForInvoiceLineID(double transactionInvoiceLineID) {

      try {
         TransactionDTO trans;
         QueryBuilder<TransactionDTO, Long> qbTran = queryBuilder();

         qbTran.where().eq("type", 703).and().eq( "invoiceLineDto_id", transactionInvoiceLineID);
         trans = qbTran.queryForFirst();

         return trans;

      } catch (Exception e) {
         RaLog.e(TAG, e);
      }

      return null;
   }

   /**
    * Returns the type 703 row matching both the inventory and the invoice line.
    */
   public TransactionDTO getLossAdjustmentTransactionForWearerInventoryID(long wearerInventoryID, long oldChargeForLossInvoiceLineID) {

      try {
         return queryBuilder().where().eq("type", 703).and().eq("wearerinvDto_id", wearerInventoryID).
                              and().eq("invoiceLineDto_id", oldChargeForLossInvoiceLineID).queryForFirst();

      } catch (SQLException e) {
         RaLog.e(TAG, e);
      }

      return null;

   }

	/**
	 * Builds or reuses the route's type 100 transaction without saving it; returns null for a null
	 * route.
	 */
	private final TransactionDTO createStartTransaction ( RouteDTO forRoute, double mileage, LocalDateTime dateTime ) {

		if ( forRoute == null ) {
			return null;
		}

		// Reusing the existing row keeps one start transaction per route, so createOrUpdate
		// updates it rather than inserting another.
		TransactionDTO startRouteTransaction = DatabaseHelper.getInstance().getTransactionDBManager()
				.getTransactionByRouteAndType(forRoute.getId(), 100);

		if ( startRouteTransaction == null ) {
			startRouteTransaction = new TransactionDTO();
		}

		startRouteTransaction.setRouteDto( forRoute );
		startRouteTransaction.setRouteID( forRoute.getOriginalRouteID() );
		startRouteTransaction.setType( 100 );
		// Status 1 and a fresh creation timestamp are set on every call.
		startRouteTransaction.setStatus( 1 );
		startRouteTransaction.setMobileDeviceData( forRoute.getMobileDeviceData() );
		startRouteTransaction.setSystemUserID( RouteAssistantApp.getCurrentSystemUserID() );
		startRouteTransaction.setCreationTimestamp( ABSDateUtils.getLocalDateTimeLong() );

		// update mileage for route
		startRouteTransaction.setDouble1( mileage );

		// with the AUSCUSTOM module, keep the dates of an already saved start route transaction
		if ( !RouteAssistantApp.hasModule( "AUSCUSTOM" ) || startRouteTransaction.getId() == null ) {
			// True for a new row (no id yet) or without the module, so with the module an existing
			// row keeps its longDate1 and longDate2.
			startRouteTransaction.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(dateTime));
			startRouteTransaction.setLongDate2(forRoute.getDrivingDate());
		}

		return startRouteTransaction;

	}

	/**
	 * Saves the start transaction; does nothing when the route is null.
	 */
	public final void createOrUpdateRouteStartTransactionForMileage ( RouteDTO forRoute, double mileage, LocalDateTime dateTime) {

		TransactionDTO startRouteTransaction = createStartTransaction( forRoute, mileage, dateTime );

		if ( startRouteTransaction == null ) {
			return;
		}

		createOrUpdate( startRouteTransaction );

	}

	public final void createOrUpdateRouteStartTransactionForTruck ( RouteDTO forRoute, String truck ) {

		// Uses the route's start mileage and the current time, then stores the truck in string2.
		TransactionDTO startRouteTransaction = createStartTransaction( forRoute, forRoute.getStartMileage(), ABSDateUtils.getLocalDateTime() );

		startRouteTransaction.setString2( truck );
		createOrUpdate( startRouteTransaction );

	}

   /**
    * Returns a 701 or 702 row for the line, matched through the invoiceline_id column.
    */
   public TransactionDTO getManualAdjustmentTransaction( long invoiceLineID ) {

      TransactionDTO trans = null;
      QueryBuilder<TransactionDTO, Long> qb;
      Where<TransactionDTO, Long> qw;

      try {
         qb = queryBuilder();
         qw = qb.where();
         qw.eq("invoiceline_id", invoiceLineID).and().between("type", 701, 702);

         trans = qb.queryForFirst();

      } catch ( SQLException e ) {
         RaLog.e( TAG, e );
      }

      return trans;
   }

   /**
    * Returns distinct wearer numbers from type 806 rows among the given codes, comma-joined, such
    * as "1002, 1005"; null on failure.
    */
   public String getWearersForScannedAbuse( List<Long> scannedCodes) {
      List<String[]> results;

      try {
         GenericRawResults<String[]> rawResults = queryRaw("SELECT GROUP_CONCAT(wn, ', ') AS wearers\n" +
                 "FROM (SELECT DISTINCT w.wearerNumber wn\n" +
                 "  FROM TransactionDTO t, WearerDTO w\n" +
                 "  WHERE t.type = ? and t.wearerID = w.wearerID \n" +
                 "  and w.wearerNumber in ( " + Utils.getInStatementForList(scannedCodes) + ")   order by w.wearerNumber)", String.valueOf(806));

         results = rawResults.getResults();

         for ( String[] result : results ) {

            return result[0];
         }

      } catch ( SQLException e ) {
         RaLog.e(TAG, e);
      }

      return null;

   }

   /**
    * Returns distinct product codes of inventories with 806 rows for the listed wearer numbers,
    * comma-joined.
    */
   public String getProductsForScannedAbuse( List<Long> wearers ) {
      List<String[]> results;

      try {
         GenericRawResults<String[]> rawResults = queryRaw("SELECT GROUP_CONCAT(pc, ', ') AS pCodes\n" +
                 "FROM (SELECT DISTINCT p.productCode pc \n" +
                 "    FROM TransactionDTO t, WearerInventoryDTO wi, ProductDTO p, WearerDTO w\n" +
                 "  WHERE t.type = ? and\n" +
                 "    wi.wearerInventoryID = t.wearerInvID and p.id = wi.productdtoID and w.id = wi.wearerDto_id \n" +
                 "    and w.wearerNumber in ( " + Utils.getInStatementForList(wearers) + ") \n" +
                 "  order by  p.productCode)", String.valueOf(806));

         results = rawResults.getResults();

         for ( String[] result : results ) {
            return result[0];
         }

      } catch ( SQLException e ) {
         RaLog.e(TAG, e);
      }

      return null;

   }

    /**
     * Delete all Delivery Point Image Transactions which have the same deliveryPointID and have not
     * been sent yet.
     *
     * @param deliveryPointID DeliveryPoint ID
     */
    public void deleteAllNewDeliveryPointImageTransactionsByDeliveryPointID(long deliveryPointID){
        DeleteBuilder<TransactionDTO,Long> db = deleteBuilder();
        try {
            // Status 2 is what markAsExportedTransactionsAndStopsLinkedToRoute assigns, so rows in
            // status 0, 1 or -1 are all deleted.
            Where<TransactionDTO, Long> wh = db.where().eq("long1", deliveryPointID).
                                                  and().eq("type", 221).
                                                  and().ne("status", 2);
            db.delete();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
    }
}

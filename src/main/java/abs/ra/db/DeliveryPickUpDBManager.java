/*
 * Reads delivery and pick-up rows for route stops from the local database, mostly through raw SQL
 * joined with consumption points, customer products, transactions and garment inventory. The
 * results are status lists, counts, product lists, single-record lookups and a keyed map. Many
 * methods read the current route, stop, delivery point or consumption point from
 * RouteAssistantApp, so that state must be set before they are called. Each raw query binds its ?
 * markers from a String array in order, so the array must match the marker order of the final SQL
 * text, which shifts when optional fragments are appended. Progress status comes from counting
 * pickup rows that a transaction links to through LONG1.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryNoteDTO;
import abs.ra.dao.DeliveryPickUpDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryProduct;
import abs.ra.dao.DepartmentDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.MatIDDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ProductQuantitiesPerConsumptionPoint;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * ORMLite-backed data access for DeliveryPickUpDTO keyed by Long; queryRaw and queryBuilder come
 * from RaBaseDaoImpl. Most public methods catch failures, log them under TAG and return the value
 * they started with: an empty collection, -1, false or null. For list and boolean results, a
 * failed query therefore looks the same as an empty one.
 */
public class DeliveryPickUpDBManager extends RaBaseDaoImpl<DeliveryPickUpDTO,Long> {

	/**
	 * Log tag passed to RaLog.e in every catch block of this class.
	 */
	public static final String TAG = DeliveryPickUpDBManager.class.getName();

	/**
	 * Builds the manager from the entity class alone, leaving the connection handling to
	 * RaBaseDaoImpl.
	 */
	public DeliveryPickUpDBManager(Class<DeliveryPickUpDTO> dataClass) throws SQLException {
		super(dataClass);
	}
	
	/**
	 * Builds the manager on an existing ORMLite ConnectionSource, with the entity class fixed to
	 * DeliveryPickUpDTO.
	 */
	public DeliveryPickUpDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DeliveryPickUpDTO.class);
	}

	/**
	 * This method will extract all delivery points included in the given stop Id along with their current status
	 * 
	 * @param stopId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<DeliveryPointDTO> getDeliveryPointsAndStatus(long stopId) {
		List<DeliveryPointDTO> deliveryPoints = new ArrayList<DeliveryPointDTO>();
		
		try{
			// The inner query X groups the stop's pickup rows by delivery point. It counts all
			// rows and the rows with a transaction of the bound type at the same stop whose LONG1
			// equals the pickup id. A row is only counted when its customer product's
			// CONFIRMONPDAYN equals the bound value or its consumption point has a non-empty POV
			// barcode. Status is then 0 when nothing is done, 1 when partly done and 2 when all
			// are done. Example: 4 rows with 0 done give 0, with 1 done give 1, and with 4 done
			// give 2.
			String query = 
					" select DELP.ID,\n" +
							"        DELP.DELIVERYPOINTCODE,\n" +
							"        DELP.DELIVERYPOINTDESCRIPTION,\n" +
							"        case\n" +
							"          when X.DONEPRODUCTROWS = 0 then\n" +
							"           0\n" +
							"          else\n" +
							"           case\n" +
							"             when X.DONEPRODUCTROWS < X.TOTALPRODUCTROWS then\n" +
							"              1\n" +
							"             else\n" +
							"              2\n" +
							"           end\n" +
							"        end STATUS\n" +
							"   from (select DP.ID,\n" +
							"                count(*) as TOTALPRODUCTROWS,\n" +
							"                sum(case\n" +
							"                      when TR.LONG1 is not null then\n" +
							"                       1\n" +
							"                      else\n" +
							"                       0\n" +
							"                    end) DONEPRODUCTROWS\n" +
							"           from DELIVERYPICKUPDTO D\n" +
							"           join CONSUMPTIONPOINTDTO CP\n" +
							"             on CP.ID = D.CONSPOINT_ID\n" +
							"           join DELIVERYPOINTDTO DP\n" +
							"             on DP.ID = CP.DELIVERYPOINTID\n" +
							"           left outer join CUSTOMERPRODUCTDTO C\n" +
							"             on (C.CUSTOMER_ID = CP.CUSTOMERID and\n" +
							"                C.PRODUCTDTO_ID = D.PRODUCT_ID and C.SIZEDTO_ID = D.SIZE_ID and\n" +
							"                C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)\n" +
							"           left outer join TRANSACTIONDTO TR\n" +
							"             on (TR.STOP_ID = D.STOP_ID and TR.TYPE = ? and TR.LONG1 = D.ID)\n" +
							"          where (C.CONFIRMONPDAYN = ? or IFNULL(CP.POVBARCODE, '') <> '')\n" +
							"            and D.STOP_ID = ?\n" +
							"          group by DP.ID) X\n" +
							"   join DELIVERYPOINTDTO DELP\n" +
							"     on DELP.ID = X.ID\n" +
							"  order by DELP.DELIVERYPOINTCODE\n";
			
			// The values fill the markers in text order: 400 for TR.TYPE, 1 for CONFIRMONPDAYN,
			// then the stop id.
			List<String[]> resultArray = queryRaw(query, new String[] {
					String.valueOf(400),
					String.valueOf(1), String.valueOf(stopId) }).getResults();
			// Columns are id, code, description and status. If a value fails to parse, the
			// exception leaves the loop and the rows already added are still returned.
			for (String[] resultColumn: resultArray) {
				DeliveryPointDTO deliveryPoint= new DeliveryPointDTO();
				deliveryPoint.setDeliveryPointID(Long.parseLong(resultColumn[0]));
				deliveryPoint.setDeliveryPointCode(resultColumn[1]);
				deliveryPoint.setDeliveryPointDescription(resultColumn[2]);
				deliveryPoint.setStatus(Integer.parseInt(resultColumn[3]));
				deliveryPoints.add(deliveryPoint);
			}
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		return deliveryPoints;
	}

	/**
	 * Overload that always applies the transaction check, so rows already confirmed by a
	 * transaction do not count.
	 */
	public boolean existProductsToConfirm(long stopId) {
		return existProductsToConfirm(stopId, true);
	}

	/**
	 * 
	 * @param stopId
	 * @param checkConfirmedTx false if you don't want to check for existing tx or true otherwise
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean existProductsToConfirm(long stopId, boolean checkConfirmedTx) {

		// The route's driving date is the cutoff for DATEINACTIVE. If the route is null, the later
		// getDrivingDate call throws inside the try, which is logged and yields false.
		RouteDTO mobileDeviceData = RouteAssistantApp.getCurrentRoute();
		
		List<String[]> resultSet = null;
		try {
			// Optional outer join to transactions of the bound type at this stop linked through
			// LONG1. Together with the later T.ID is null test, it keeps only pickup rows that
			// have no such transaction.
			String txStatement = "  left outer join TRANSACTIONDTO T\n" +
					"    on (T.STOP_ID = ? and T.TYPE = ? and T.LONG1 = D.ID)\n";
			
			// Looks for any one pickup row of the stop whose customer product is found through the
			// stop's customer (STOPDTO.ORIGINAL_ID equals the pickup's STOP_ID). That product must
			// have CONFIRMONPDAYN equal to the bound value and must not be inactive before the
			// driving date. limit 1 stops at the first hit because only existence matters.
			String query = "select 1\n"+
					"  from DELIVERYPICKUPDTO D\n" +
					"  join CUSTOMERPRODUCTDTO C\n" +
					"    on (C.PRODUCTDTO_ID = D.PRODUCT_ID and C.SIZEDTO_ID = D.SIZE_ID and\n" +
					"       C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)\n" +
					"  join STOPDTO S\n" +
					"    on (C.CUSTOMER_ID = S.CUSTOMERID and S.ORIGINAL_ID = D.STOP_ID)\n" +
					(checkConfirmedTx ? txStatement : "") +
					" where C.CONFIRMONPDAYN = ?\n" +
					"   and D.STOP_ID = ?\n" +
					"   and (C.DATEINACTIVE is null or C.DATEINACTIVE >= ?)\n" +
					(checkConfirmedTx ? " and T.ID is null " : "") +
					"  limit 1";
			
			// The transaction join's two markers precede the WHERE markers in the text. With
			// checkConfirmedTx the array is stop id, 400, 1, stop id, driving date; without it
			// only 1, stop id and driving date are bound.
			resultSet = checkConfirmedTx? queryRaw(query, new String[] {
							String.valueOf(stopId),
							String.valueOf(400),
							String.valueOf(1), String.valueOf(stopId), 
							String.valueOf(mobileDeviceData.getDrivingDate())
						}).getResults()
						:  
						queryRaw(query, new String[] {
							String.valueOf(1),
							String.valueOf(stopId),
							String.valueOf(mobileDeviceData.getDrivingDate())
						}).getResults();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		// A null result from a failed query and an empty result both mean false.
		return resultSet == null || resultSet.isEmpty() ? false : true;
	}

	/**
	 * This method will extract all consumption points included in the given STOP ID and
	 * the DELIVERY POINT ID along with their current status
	 * 
	 * @param stopID
	 * @param deliveryPointID
	 * @return
	 */
	public List<ConsumptionPointDTO> getDepartmentConsPointAndStatus(long stopID, long deliveryPointID){
		List<ConsumptionPointDTO> consPoints = new ArrayList<ConsumptionPointDTO>();
		try{
			// Uses the same 0/1/2 status rule and the same confirm-or-barcode filter as
			// getDeliveryPointsAndStatus, but groups per consumption point within one delivery
			// point. It then joins the consumption point and its department for display fields,
			// ordered by department number and consumption point number.
			String query = 
					"select CP2.ID,\n" +
							"       DP.ID,\n" +
							"       DP.DEPARTMENTNUMBER,\n" +
							"       DP.DEPARTMENTDESCRIPTION,\n" +
							"       CP2.CONSPOINTNR,\n" +
							"       CP2.CONSPOINTDESCRIPTION,\n" +
							"       CP2.POVBARCODE,\n" +
							"       CP2.DRIVERINSTRUCTION,\n" +
							"       case\n" +
							"         when X.DONEPRODUCTROWS = 0 then\n" +
							"          0\n" +
							"         else\n" +
							"          case\n" +
							"            when X.DONEPRODUCTROWS < X.TOTALPRODUCTROWS then\n" +
							"             1\n" +
							"            else\n" +
							"             2\n" +
							"          end\n" +
							"       end STATUS\n" +
							"  from (select D.CONSPOINT_ID,\n" +
							"               count(*) TOTALPRODUCTROWS,\n" +
							"               sum(case\n" +
							"                     when TR.LONG1 is not null then\n" +
							"                      1\n" +
							"                     else\n" +
							"                      0\n" +
							"                   end) DONEPRODUCTROWS\n" +
							"          from DELIVERYPICKUPDTO D\n" +
							"          join CONSUMPTIONPOINTDTO CP\n" +
							"            on CP.ID = D.CONSPOINT_ID\n" +
							"          left outer join CUSTOMERPRODUCTDTO C\n" +
							"            on (C.CUSTOMER_ID = CP.CUSTOMERID and\n" +
							"               C.PRODUCTDTO_ID = D.PRODUCT_ID and C.SIZEDTO_ID = D.SIZE_ID and\n" +
							"               C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)\n" +
							"          left outer join TRANSACTIONDTO TR\n" +
							"            on (TR.STOP_ID = D.STOP_ID and TR.TYPE = ? and TR.LONG1 = D.ID)\n" +
							"         where CP.DELIVERYPOINTID = ?\n" +
							"           and (C.CONFIRMONPDAYN = ? or IFNULL(CP.POVBARCODE, '') <> '')\n" +
							"           and D.STOP_ID = ?\n" +
							"         group by D.CONSPOINT_ID) X\n" +
							"  join CONSUMPTIONPOINTDTO CP2\n" +
							"    on CP2.ID = X.CONSPOINT_ID\n" +
							"  join DEPARTMENTDTO DP\n" +
							"    on DP.ID = CP2.DEPARTMENTID\n" +
							" order by DP.DEPARTMENTNUMBER, CP2.CONSPOINTNR";

			// Marker order is 400 for TR.TYPE, the delivery point id, 1 for CONFIRMONPDAYN, then
			// the stop id.
			List<String[]> resultArray = queryRaw(query,new String[]{
					String.valueOf(400),
					String.valueOf(deliveryPointID),
					String.valueOf(1), String.valueOf(stopID)}).getResults();
			// Columns map in SELECT order. A new DepartmentDTO is built for each row, so two
			// consumption points of one department get separate department objects. A null
			// department or consumption point number makes parseLong throw, which ends the loop
			// with the rows read so far.
			for (String[] resultColumn : resultArray) {
				ConsumptionPointDTO consPoint = new ConsumptionPointDTO();
				consPoint.setId(Long.parseLong(resultColumn[0]));
				DepartmentDTO department = new DepartmentDTO(Long.parseLong(resultColumn[1]));
				department.setDepartmentNumber(Long.parseLong(resultColumn[2]));
				department.setDepartmentDescription(resultColumn[3]);
				consPoint.setDepartment(department);
				consPoint.setConsPointNumber(Long.parseLong(resultColumn[4]));
				consPoint.setConsPointDescription(resultColumn[5]);
				consPoint.setPovBarcode(resultColumn[6]);
				consPoint.setDriverInstruction(resultColumn[7]);
				consPoint.setStatus(Integer.parseInt(resultColumn[8]));
				consPoints.add(consPoint);
			}
		} catch(Exception e){
			RaLog.e(TAG, e);
		}

		return consPoints;
	}
	
	/**
	 * This method will extract the number of delivery points included in the given STOP ID 
	 * @param stopID
	 * @return
	 */
	public long countOfDeliveryPoints(long stopID){
		
		// -1 signals that no count was read. It stays only when the query throws, the value is
		// null or it does not parse as an int.
		long nrDeliveryPoints = -1;
		
		try{
			// Counts distinct delivery points among the consumption points referenced by the
			// stop's pickup rows, without the confirm or barcode filter used by the status
			// queries. Example: rows at consumption points A and B in delivery point 10 and C in
			// delivery point 11 give 2.
			String query = "select count(distinct c.deliveryPointID) nrDeliveryPoints\n"+
					"from DeliveryPickUpDTO d,\n"+
					"ConsumptionPointDTO c\n"+
					"where c.id = d.conspoint_id\n"+					
					"and d.stop_id = ?";

			List<String[]> resultArray = queryRaw(query, new String[] { String.valueOf(stopID) }).getResults();
			// count returns a single row, so the loop reads one value.
			for (String[] resultColumn: resultArray) {
				if(resultColumn[0] != null){
					nrDeliveryPoints = Integer.parseInt(resultColumn[0]);
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return nrDeliveryPoints;
	}
	
	/**
	 * 
	 * @param stopID
	 * @param gotoDelivePoint if this is true the method will get the information
	 * only for the current delivery point. Otherwise it will get information
	 * for all the delivery points.
	 * @return
	 */
	public long countOfConsumptionPoints(long stopID, boolean gotoDelivePoint){

		// Same -1 convention as countOfDeliveryPoints.
		long nrConsPoints = -1;

		try{
			// Variant limited to consumption points whose deliveryPointID equals the second
			// marker.
			String queryGotoDelivePoint = "select count(distinct d.consPoint_id) nrConsPoints\n"+
					"from DeliveryPickUpDTO d,\n"+
					"ConsumptionPointDTO c\n"+
					"where c.id = d.conspoint_id\n"+
					"and d.stop_id = ? and c.deliveryPointID = ?";
			
			String query = "select count(distinct d.consPoint_id) nrConsPoints\n"+
					"from DeliveryPickUpDTO d,\n"+
					"ConsumptionPointDTO c\n"+
					"where c.id = d.conspoint_id\n"+					
					"and d.stop_id = ?";

			// The delivery point id comes from RouteAssistantApp state, not from a parameter, so
			// that state must be set before calling with gotoDelivePoint true.
			List<String[]> resultArray = gotoDelivePoint ? queryRaw(queryGotoDelivePoint,
					new String[]{ String.valueOf(stopID), String.valueOf(RouteAssistantApp.getCurrentDeliveryPointID())}).getResults()
					:
					queryRaw(query, new String[] { String.valueOf(stopID) }).getResults();
						
			
			for (String[] resultColumn: resultArray) {
				if(resultColumn[0] != null){
					nrConsPoints = Integer.parseInt(resultColumn[0]);
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return nrConsPoints;
	}
	
	/**
	 * This method retrieve the number of consumption points with the POV Barcode
	 * either for a single delivery point or for all the delivery points.
	 * 
	 * @param stopID
	 * @param gotoDelivePoint
	 * @return
	 */
	public long sumOfConsumptionPointWithPOV(long stopID, boolean gotoDelivePoint){

		// -1 stays when the query throws or the SUM is null.
		long nrConsPoints = -1;

		try{
			// The sum adds 1 per pickup row, not per distinct consumption point: one consumption
			// point with a barcode and three product rows adds 3. When the stop has no matching
			// rows, SQL SUM yields null and the method returns -1 rather than 0.
			String queryGotoDelivePoint = 
					"select sum(case when ifnull(c.POVBarcode, '') <> '' then\n"+
				    "              1\n"+
				    "             else\n"+
				    "              0\n"+
				    "           end) nrConsPointsWithPOV\n"+
				    "  from DeliveryPickUpDTO d, ConsumptionPointDTO c\n"+
				    " where c.id = d.consPoint_id\n"+
				    "   and d.stop_id = ?\n" +
				    " and c.deliveryPointID = ?";
			
			String query = "select sum(case when ifnull(c.POVBarcode, '') <> '' then\n"+
					"              1\n"+
					"             else\n"+
					"              0\n"+
					"           end) nrConsPointsWithPOV\n"+
					"  from DeliveryPickUpDTO d, ConsumptionPointDTO c\n"+
					" where c.id = d.consPoint_id\n"+
					"   and d.stop_id = ?\n";

			// Chooses between the two texts the same way as countOfConsumptionPoints, with the
			// delivery point id again taken from RouteAssistantApp.
			List<String[]> resultArray = gotoDelivePoint ? queryRaw(queryGotoDelivePoint,
					new String[]{ String.valueOf(stopID), String.valueOf(RouteAssistantApp.getCurrentDeliveryPointID())}).getResults()
					:
					queryRaw(query, new String[] { String.valueOf(stopID) }).getResults();
						
			for (String[] resultColumn: resultArray) {
				if(resultColumn[0] != null){
					nrConsPoints = Integer.parseInt(resultColumn[0]);
				}
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return nrConsPoints;
	}
	
	/**
	 * This method will extract all delivery / pick up products included in the given STOP ID and the current CONSUMPTION POINT ID 
	 * 
	 * @param stopId
	 * @return
	 */
	public List<DeliveryProduct> getDeliveryPickProducts(long stopId){
		// The consumption point is read from RouteAssistantApp, so only stopId is passed in; the
		// route supplies the driving date.
		List<DeliveryProduct> deliveryPickProducts = new ArrayList<DeliveryProduct>();
		RouteDTO mobileDeviceData = RouteAssistantApp.getCurrentRoute();
		try{
			// Gives one row per pickup row of the current consumption point and stop. The
			// customer's code and description replace the product's when they are non-empty, and
			// missing ENTERPICKUPQTYYN or STRAIGHTEVENRETURNYN values default to 'N'. Transaction
			// columns stay null when no transaction of the bound type points at the row through
			// LONG1. The WHERE test on C.CONFIRMONPDAYN drops rows that found no customer product,
			// and the DATEINACTIVE test keeps products active on the driving date.
			String query = 
					"select distinct D.ID,\n" +
							"                (case\n" +
							"                  when IFNULL(C.CUSTOMCODE, '') = '' then\n" +
							"                   P.PRODUCTCODE\n" +
							"                  else\n" +
							"                   C.CUSTOMCODE\n" +
							"                end) PRODUCTCODE,\n" +
							"                (case\n" +
							"                  when IFNULL(C.CUSTOMDESCRIPTION, '') = '' then\n" +
							"                   P.PRODUCTDESCRIPTION\n" +
							"                  else\n" +
							"                   C.CUSTOMDESCRIPTION\n" +
							"                end) PRODUCTDESCRIPTION,\n" +
							"                Z.SIZEDESCRIPTION,\n" +
							"                D.SOURCEID,\n" +
							"                D.DELIVERPICKUPTYPE,\n" +
							"                C.CONFIRMONPDAYN,\n" +
							"                IFNULL(C.ENTERPICKUPQTYYN, 'N') ENTERPICKYN,\n" +
							"                IFNULL(C.STRAIGHTEVENRETURNYN, 'N') STRAIGHEVENRETURNYN,\n" +
							"                D.DELIVERYSCHEMECODE,\n" +
							"                D.TUBE,\n" +
							"                D.TODELIVERQTY,\n" +
							"                D.TOPICKUPQTY,\n" +
							"                R.ID TRANSACTION_ID,\n" +
							"                R.LONG4 ACTUAL_DELIVERQTY,\n" +
							"                R.LONG5 ACTUAL_PICKUPQTY\n" +
							"  from DELIVERYPICKUPDTO D\n" +
							"  join PRODUCTDTO P\n" +
							"    on P.ID = D.PRODUCT_ID\n" +
							"  join SIZEDTO Z\n" +
							"    on Z.ID = D.SIZE_ID\n" +
							"  join STOPDTO S\n" +
							"    on S.ORIGINAL_ID = D.STOP_ID\n" +
							"  left outer join CUSTOMERPRODUCTDTO C\n" +
							"    on (C.CUSTOMER_ID = S.CUSTOMERID and C.PRODUCTDTO_ID = D.PRODUCT_ID and\n" +
							"       C.SIZEDTO_ID = D.SIZE_ID and\n" +
							"       C.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID)\n" +
							"  left outer join TRANSACTIONDTO R\n" +
							"    on (R.STOP_ID = D.STOP_ID and R.TYPE = ? and R.LONG1 = D.ID)\n" +
							" where D.CONSPOINT_ID = ?\n" +
							"   and D.STOP_ID = ?\n" +
							"   and C.CONFIRMONPDAYN = ?\n" +
							"    and (C.DATEINACTIVE is null or C.DATEINACTIVE >= ?)  order by D.DELIVERPICKUPTYPE, D.SOURCEID, D.DELIVERYSCHEMECODE\n";

			// Marker order is 400 for R.TYPE, the current consumption point id, the stop id, 1 for
			// CONFIRMONPDAYN, then the driving date.
			List<String[]> resultArray = queryRaw(query, new String[] {
					String.valueOf(400),
					String.valueOf(RouteAssistantApp.getCurrentConsumptionPointID()),
					String.valueOf(stopId), String.valueOf(1),
					String.valueOf(mobileDeviceData.getDrivingDate())}).getResults();

			for (String[] resultColumn: resultArray) {
				DeliveryProduct deliveryProduct = new DeliveryProduct();
				deliveryProduct.setId(Long.parseLong(resultColumn[0]));

				// distinct compares whole rows, so one D.ID can come back more than once when
				// several customer products or transactions match it. This check runs on the id
				// alone, before the other fields are parsed, and keeps the first occurrence by
				// DeliveryProduct's equality.
				if(deliveryPickProducts.contains(deliveryProduct)) continue;

				deliveryProduct.setProductCode(resultColumn[1]);
				deliveryProduct.setProductDescription(resultColumn[2]);
				deliveryProduct.setSizeDescription(resultColumn[3]);
				deliveryProduct.setSourceID(Long.valueOf(resultColumn[4]));
				deliveryProduct.setDeliverPickUpType(Long.valueOf(resultColumn[5]));
				// The three flags are true only for the text "1"; the 'N' defaults and any other
				// value give false.
				deliveryProduct.setConfirmYN("1".equals(resultColumn[6]) ? true : false);
				deliveryProduct.setEnterPickYN("1".equals(resultColumn[7]) ? true : false);
				deliveryProduct.setStraightEvenReturnYN("1".equals(resultColumn[8]) ? true : false);
				deliveryProduct.setDeliverySchemeCode(resultColumn[9]);
				deliveryProduct.setTube(resultColumn[10]);
				deliveryProduct.setToDeliverQty(resultColumn[11]);
				deliveryProduct.setToPickUpQty(resultColumn[12]);
				// Transaction id and actual quantities are null when no transaction is linked, and
				// null is passed through instead of being parsed.
				String txID = resultColumn[13];
				if(txID != null){
					deliveryProduct.setTransactionID(Long.valueOf(txID));
				} else {
					deliveryProduct.setTransactionID(null);
				}
				String actualDeliverQty = resultColumn[14];
				if(actualDeliverQty != null){
					deliveryProduct.setActualDeliverQty(Long.valueOf(actualDeliverQty));
				} else {
					deliveryProduct.setActualDeliverQty(null);
				}
				String actualPickUpQty = resultColumn[15];
				if(actualPickUpQty != null){
					deliveryProduct.setActualPickUpQty(Long.valueOf(actualPickUpQty));
				} else {
					deliveryProduct.setActualPickUpQty(null);
				}
				deliveryPickProducts.add(deliveryProduct);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return deliveryPickProducts;
	}
	
	/**
	 * This method will extract all delivery and pick up details (those included in the delivery
	 * and pick up module) for the given STOP ID.
	 * 
	 * @param stopId
	 * @param merchandiseType if this value is greater than 0 then the details will belong to this merchandise type,
	 * otherwise all merchandise types are included.
	 * 
	 * @return
	 */
	public List<DeliveryProduct> getProductsDeliverStopDetails(long stopId, int merchandiseType){

		List<DeliveryProduct> deliveryPickProducts = new ArrayList<DeliveryProduct>();
		// The route's driving date is the DATEINACTIVE cutoff for both branches of the union.
		RouteDTO mobileDeviceData = RouteAssistantApp.getCurrentRoute();
		try{
			// The first branch covers products that have a customer product for the stop's
			// customer, grouped per product, size and customer. HAVING keeps a group only if its
			// newest DATEACTIVE equals the newest for that product, size, finishing method and
			// customer, and something is to be delivered or picked up. The second branch covers
			// pickup rows with no customer product at all, limited to consumption points of the
			// stop's customer. Quantities are summed and the tube is the maximum per group; for
			// example, rows with 3 and 2 to deliver give one line of 5.
			String query = "select S.SIZEDESCRIPTION,\n" +
							"       (case\n" +
							"         when IFNULL(CP.CUSTOMDESCRIPTION, '') = '' then\n" +
							"          P.PRODUCTDESCRIPTION\n" +
							"         else\n" +
							"          CP.CUSTOMDESCRIPTION\n" +
							"       end) PRODUCTDESCRIPTION,\n" +
							"       (case\n" +
							"         when IFNULL(CP.CUSTOMCODE, '') = '' then\n" +
							"          P.PRODUCTCODE\n" +
							"         else\n" +
							"          CP.CUSTOMCODE\n" +
							"       end) PRODUCTCODE,\n" +
							"       max(DP.TUBE) TUBENR,\n" +
							"       sum(DP.TODELIVERQTY),\n" +
							"       sum(DP.TOPICKUPQTY),\n" +
							"       CP.STRAIGHTEVENRETURNYN,\n" +
							"       P.TYPEOFMERCHANDISE\n" +
							"  from PRODUCTDTO P\n" +
							"  join DELIVERYPICKUPDTO DP\n" +
							"    on P.ID = DP.PRODUCT_ID\n" +
							"  join SIZEDTO S\n" +
							"    on S.ID = DP.SIZE_ID\n" +
							"   join StopDTO ST\n" +
							"    on ST.ORIGINAL_ID = DP.STOP_ID\n" +
							"  left outer join CUSTOMERPRODUCTDTO CP\n" +
							"    on (CP.PRODUCTDTO_ID = DP.PRODUCT_ID and CP.SIZEDTO_ID = DP.SIZE_ID and\n" +
							"       CP.FINISHINGMETHODDTO_ID = DP.FINMETHOD_ID and CP.CUSTOMER_ID = ST.CUSTOMERID)\n" +
							" where DP.STOP_ID = ?\n" +
							"    and (CP.DATEINACTIVE is null or CP.DATEINACTIVE >= ?) " +
							(merchandiseType > 0 ? "    and P.TYPEOFMERCHANDISE = ?\n" : "") +
							" group by CP.PRODUCTDTO_ID,\n" +
							"          CP.SIZEDTO_ID,\n" +
							"          CP.CUSTOMER_ID\n" +						
							"having max(CP.DATEACTIVE) = (select max(CP2.DATEACTIVE)\n" +
							"                               from CUSTOMERPRODUCTDTO CP2\n" +
							"                              where CP2.PRODUCTDTO_ID = CP.PRODUCTDTO_ID\n" +
							"                                and CP2.SIZEDTO_ID = CP.SIZEDTO_ID\n" +
							"                                and CP2.FINISHINGMETHODDTO_ID =\n" +
							"                                    CP.FINISHINGMETHODDTO_ID" +
							"                                and CP2.CUSTOMER_ID = ST.CUSTOMERID)\n" +							
							"       and (sum(DP.TODELIVERQTY) > 0 or sum(DP.TOPICKUPQTY) > 0)\n" +
							"union\n" +
							" select S.SIZEDESCRIPTION,\n" +
							"        P.PRODUCTDESCRIPTION,\n" +
							"        P.PRODUCTCODE,\n" +
							"        max(DP.TUBE) TUBENR,\n" +
							"        sum(DP.TODELIVERQTY),\n" +
							"        sum(DP.TOPICKUPQTY),\n" +
							"        CPR.STRAIGHTEVENRETURNYN,\n" +
							"        P.TYPEOFMERCHANDISE\n" +
							"  from PRODUCTDTO P\n" +
							"  join DELIVERYPICKUPDTO DP\n" +
							"    on P.ID = DP.PRODUCT_ID\n" +
							"  join SIZEDTO S\n" +
							"    on S.ID = DP.SIZE_ID\n" +
							"  join StopDTO ST\n" +
							"    on ST.ORIGINAL_ID = DP.STOP_ID\n" +
							"  join ConsumptionPointDTO cp\n" +
							"    on cp.id = DP.consPoint_id\n" +
							"  left outer join CUSTOMERPRODUCTDTO CPR\n" +
							"    on (CPR.PRODUCTDTO_ID = DP.PRODUCT_ID and CPR.SIZEDTO_ID = DP.SIZE_ID and\n" +
							"       CPR.FINISHINGMETHODDTO_ID = DP.FINMETHOD_ID and CPR.CUSTOMER_ID = ST.CUSTOMERID)\n" +
							" where ST.customerID = cp.customerID\n" +
							"    and CPR.id is null\n" +
							"    and DP.STOP_ID = ?\n" +
							"    and (CPR.DATEINACTIVE is null or CPR.DATEINACTIVE >= ?) " +
							(merchandiseType > 0 ? "    and P.TYPEOFMERCHANDISE = ?\n" : "") +							
							" group by DP.product_id, DP.size_id\n" +
							" having sum(DP.TODELIVERQTY) > 0 or sum(DP.TOPICKUPQTY) > 0\n" +
							"order by PRODUCTCODE, S.SIZEDESCRIPTION, TUBENR\n";

			// Each branch has the markers stop, date and, when merchandiseType is above 0, type,
			// so the array repeats that triple, or pair, once per branch.
			List<String[]> resultArray = merchandiseType > 0 ? queryRaw(query, new String[] {
					String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate()), String.valueOf(merchandiseType),
					String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate()), String.valueOf(merchandiseType)  
					}).getResults()
							: 
								queryRaw(query, new String[] {
						String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate()), 
						String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate())}).getResults();
			
			// Quantities stay as the summed strings. A null TYPEOFMERCHANDISE makes parseInt
			// throw, ending the loop with the rows read so far.
			for (String[] resultColumn: resultArray) {
				DeliveryProduct deliveryProduct = new DeliveryProduct();
				deliveryProduct.setSizeDescription(resultColumn[0]);
				deliveryProduct.setProductDescription(resultColumn[1]);
				deliveryProduct.setProductCode(resultColumn[2]);
				deliveryProduct.setTube(resultColumn[3]);
				deliveryProduct.setToDeliverQty(resultColumn[4]);
				deliveryProduct.setToPickUpQty(resultColumn[5]);
				deliveryProduct.setStraightEvenReturnYN("1".equals(resultColumn[6]) ? true : false);
				deliveryProduct.setProductType(Integer.parseInt(resultColumn[7]));
				
				deliveryPickProducts.add(deliveryProduct);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		return deliveryPickProducts;
	}
	
	/**
	 * This method will return an hashmap containing all delivery pick up records 
	 * keyed by the concatenation, joined with "_", of:
	 * - source id
	 * - stop original id
	 * - delivery scheme id
	 */
	public HashMap<String, DeliveryPickUpDTO> getDeliveryPickUpHashMap(){
		HashMap<String, DeliveryPickUpDTO> deliveryPickUps = new HashMap<String, DeliveryPickUpDTO>();
		
		try {
			// Loads every row of the table with no filter.
			ArrayList<DeliveryPickUpDTO> list = (ArrayList<DeliveryPickUpDTO>) queryBuilder().query();
			
			for(DeliveryPickUpDTO deliveryPickUp: list){
				// Example key: source 12, stop 3456 and scheme 7 give "12_3456_7". A later record
				// with the same key replaces the earlier one in the map.
				deliveryPickUps.put(deliveryPickUp.getSourceID() + "_" + deliveryPickUp.getStopOriginalID() + "_" + deliveryPickUp.getDeliverySchemeId(), deliveryPickUp);
			}
			
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		return deliveryPickUps;
	}
	
	public boolean hasGarmentDeliveryProducts() {
		List<String[]> resultArray = null;
		
		try {
			// First runs the count-only form of the planned-delivery garment query. The markers
			// are 1 for DELIVERPICKUPTYPE, 808 for the scanned transaction type, then the current
			// stop's original id.
			resultArray = queryRaw(getGarmentDeliveryProductsQuery(true), new String[] {
				String.valueOf(1),
				String.valueOf(808),
				String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID())
			}).getResults(); 
			
			// Only when no planned garment exists does it check for scanned garments without a
			// planned delivery. That query's markers are 808, the stop id twice, then 1.
			if (resultArray.isEmpty()) {
				resultArray = queryRaw(getUnexpectedGarmentDeliveryProductsQuery(true), new String[] {
						String.valueOf(808),
						String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()),
						String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()),
						String.valueOf(1)
				}).getResults();
			}
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		
		// resultArray stays null when a query throws. Only SQLException is caught here, so a
		// missing current stop propagates to the caller.
		return !Utils.isEmptyList(resultArray);
	}

	public List<GarmentDeliveryProduct> getGarmentDeliveryProducts() {
		// Since a particular garment can be implied both for "to deliver" and "unexpected product" contexts,
		// the returned list is kept "unique" using a set
		Set<GarmentDeliveryProduct> garmentProducts = new HashSet<>();
		
		try {
			// Planned deliveries load first, then unexpected scans. An SQLException in the first
			// call skips the second. A NumberFormatException from row parsing is not caught here
			// and reaches the caller.
			populateGarmentList(garmentProducts, getGarmentDeliveryProductsQuery(false), true);
			populateGarmentList(garmentProducts, getUnexpectedGarmentDeliveryProductsQuery(false), false);
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		
		// The HashSet drops the SQL ORDER BY, so the list order is not the query order.
		return new ArrayList<>(garmentProducts);
	}
	
	/**
	 * Builds the planned-delivery garment query; onlyCount swaps the column list for a constant 1,
	 * keeping joins, filters and grouping.
	 */
	private String getGarmentDeliveryProductsQuery(boolean onlyCount) {
		// Takes the stop's delivery rows of the bound type and keeps those whose product, size and
		// finishing method appear in the stop customer's wearer inventory. Subquery SC counts
		// distinct transactions of the bound type whose STRING1 equals a garment's primary or
		// secondary id code, grouped per product, size, finishing method and stop. COALESCE turns
		// a missing count into 0, and TODELIVER sums the delivery quantities of each group.
		return  "select " +
				(onlyCount ? " 1\n": 
				"       P.ID,\n" +
				"       S.ID,\n" +
				"       FM.ID,\n" +
				"       P.PRODUCTDESCRIPTION,\n" +
				"       S.SIZEDESCRIPTION,\n" +
				"       P.PRODUCTCODE,\n" +
				"       COALESCE(SC.SCANNED, 0) as SCANNED,\n" +
				"       sum(DPU.TODELIVERQTY) as TODELIVER,\n" +
				"       DPU.STOP_ID\n") +
				"  from STOPDTO STOP\n" +
				"  join DELIVERYPICKUPDTO DPU\n" +
				"    on DPU.STOP_ID = STOP.ORIGINAL_ID\n" +
				"   and DPU.DELIVERPICKUPTYPE = ?\n" +
				"  join PRODUCTDTO P\n" +
				"    on P.ID = DPU.PRODUCT_ID\n" +
				"  join SIZEDTO S\n" +
				"    on S.ID = DPU.SIZE_ID\n" +
				"  join FINISHINGMETHODDTO FM\n" +
				"    on FM.ID = DPU.FINMETHOD_ID\n" +
				"  left join (select WI.PRODUCTDTOID as PRODUCT_ID,\n" +
				"                    WI.SIZEDTOID as SIZE_ID,\n" +
				"                    WI.FINISHINGMETHODDTOID as FINMETHOD_ID,\n" +
				"                    T.STOP_ID,\n" +
				"                    count(distinct T.ID) as SCANNED\n" +
				"               from TRANSACTIONDTO T\n" +
				"               join (select GI.IDCODE as CODE, GI.WEARERINVENTORYID\n" +
				"                      from GARMENTIDDTO GI\n" +
				"                     where IDCODE is not null\n" +
				"                    union all\n" +
				"                    select GI2.SECONDARYIDCODE as CODE,\n" +
				"                           GI2.WEARERINVENTORYID\n" +
				"                      from GARMENTIDDTO GI2\n" +
				"                     where GI2.SECONDARYIDCODE is not null) G\n" +
				"                 on G.CODE = T.STRING1\n" +
				"               join WEARERINVENTORYDTO WI\n" +
				"                 on WI.WEARERINVENTORYID = G.WEARERINVENTORYID\n" +
				"              where T.TYPE = ?\n" +
				"              group by WI.PRODUCTDTOID,\n" +
				"                       WI.SIZEDTOID,\n" +
				"                       WI.FINISHINGMETHODDTOID,\n" +
				"                       T.STOP_ID) SC\n" +
				"    on SC.STOP_ID = DPU.STOP_ID\n" +
				"   and SC.PRODUCT_ID = P.ID\n" +
				"   and SC.SIZE_ID = S.ID\n" +
				"   and SC.FINMETHOD_ID = FM.ID\n" +
				" where STOP.ORIGINAL_ID = ?\n" +
				"   and exists (select 1\n" +
				"          from WEARERINVENTORYDTO WI2\n" +
				"         where WI2.CUSTOMERID = STOP.CUSTOMERID\n" +
				"           and WI2.PRODUCTDTOID = P.ID\n" +
				"           and WI2.SIZEDTOID = S.ID\n" +
				"           and WI2.FINISHINGMETHODDTOID = FM.ID)\n" +
				" group by P.ID,\n" +
				"          S.ID,\n" +
				"          FM.ID,\n" +
				"          P.PRODUCTDESCRIPTION,\n" +
				"          S.SIZEDESCRIPTION,\n" +
				"          P.PRODUCTCODE,\n" +
				"          DPU.STOP_ID";
	}
	
	/**
	 * Builds the query for scanned garments that have no planned delivery at the stop; onlyCount
	 * swaps the column list for a constant 1.
	 */
	private String getUnexpectedGarmentDeliveryProductsQuery(boolean onlyCount) {
		// X lists each scanned transaction of the bound type at the stop, with the product, size
		// and finishing method reached through the garment code and wearer inventory. Null codes
		// cannot match, since STRING1 is required to be non-null. The left join with the
		// DPU.PRODUCT_ID is null test keeps only combinations with no delivery row of the bound
		// type at the stop. SCANNED counts distinct transactions and TODELIVER is always 0.
		return  "select " +
				(onlyCount ? "1\n" :
				"       P.ID,\n" +
				"       S.ID,\n" +
				"       FM.ID,\n" +
				"       P.PRODUCTDESCRIPTION,\n" +
				"       S.SIZEDESCRIPTION,\n" +
				"       P.PRODUCTCODE,\n" +
				"       A.SCANNED,\n" +
				"       0                    TODELIVER,\n" +
				"       A.STOP_ID            as STOP_ID\n") +
				"  from (select X.PRODUCT_ID,\n" +
				"               X.SIZE_ID,\n" +
				"               X.FINMETHOD_ID,\n" +
				"               count(distinct X.TX_ID) as SCANNED,\n" +
				"               DPU.STOP_ID\n" +
				"          from (select distinct T.ID                    as TX_ID,\n" +
				"                                WI.PRODUCTDTOID         as PRODUCT_ID,\n" +
				"                                WI.SIZEDTOID            as SIZE_ID,\n" +
				"                                WI.FINISHINGMETHODDTOID as FINMETHOD_ID\n" +
				"                  from (select TR.ID, TR.STRING1, TR.STOP_ID\n" +
				"                          from TRANSACTIONDTO TR\n" +
				"                         where TR.TYPE = ?\n" +
				"                           and TR.STOP_ID = ?\n" +
				"                           and TR.STRING1 is not null) T\n" +
				"                  join (select GI.IDCODE as CODE, GI.WEARERINVENTORYID\n" +
				"                         from GARMENTIDDTO GI\n" +
				"                       union all\n" +
				"                       select GI2.SECONDARYIDCODE as CODE,\n" +
				"                              GI2.WEARERINVENTORYID\n" +
				"                         from GARMENTIDDTO GI2) G\n" +
				"                    on G.CODE = T.STRING1\n" +
				"                  join WEARERINVENTORYDTO WI\n" +
				"                    on WI.WEARERINVENTORYID = G.WEARERINVENTORYID) X\n" +
				"          left join DELIVERYPICKUPDTO DPU\n" +
				"            on DPU.STOP_ID = ?\n" +
				"           and DPU.DELIVERPICKUPTYPE = ?\n" +
				"           and DPU.PRODUCT_ID = X.PRODUCT_ID\n" +
				"           and DPU.SIZE_ID = X.SIZE_ID\n" +
				"           and DPU.FINMETHOD_ID = X.FINMETHOD_ID\n" +
				"         where DPU.PRODUCT_ID is null\n" +
				"         group by X.PRODUCT_ID, X.SIZE_ID, X.FINMETHOD_ID) A\n" +
				"  join PRODUCTDTO P\n" +
				"    on P.ID = A.PRODUCT_ID\n" +
				"  join SIZEDTO S\n" +
				"    on S.ID = A.SIZE_ID\n" +
				"  join FINISHINGMETHODDTO FM\n" +
				"    on FM.ID = A.FINMETHOD_ID\n" +
				" order by P.PRODUCTDESCRIPTION, S.SIZEDESCRIPTION";
	}
	
	/**
	 * Binds parameters in the order of whichever query is passed; toDeliver must be true for the
	 * planned query and false for the unexpected one, or the values land on the wrong markers.
	 */
	private void populateGarmentList(Set<GarmentDeliveryProduct> garmentProducts, String garmentDeliveryProductsQuery, boolean toDeliver)
			throws SQLException {
		List<String[]> resultArray;
		resultArray = toDeliver ? 
			queryRaw(garmentDeliveryProductsQuery, new String[] {
				String.valueOf(1),
				String.valueOf(808),
				String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID())
			}).getResults() :
			queryRaw(garmentDeliveryProductsQuery, new String[] {
				String.valueOf(808),
				String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()),
				String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()),
				String.valueOf(1)
			}).getResults();

		// Columns follow the shared SELECT order of both queries: the three ids, the name, size
		// and code, the scanned and to-deliver counts, then the stop id.
		for (String[] resultColumn : resultArray) {
			GarmentDeliveryProduct garment = new GarmentDeliveryProduct();
			boolean isOtherStop = false;
			
			garment.setProductID(Long.parseLong(resultColumn[0]));
			garment.setSizeID(Long.parseLong(resultColumn[1]));
			garment.setFinishingMethodID(Long.parseLong(resultColumn[2]));
			garment.setGarmentName(resultColumn[3]);
			garment.setGarmentSize(resultColumn[4]);
			garment.setGarmentCode(resultColumn[5]);
			garment.setScannedQuantity(Integer.parseInt(resultColumn[6]));
			garment.setToBeDeliveredQuantity(Integer.parseInt(resultColumn[7]));
			
			// A row is marked as another stop's only when the stop column is non-empty and differs
			// from the current stop's original id. In the unexpected query every surviving row has
			// no matching DPU row, so that column comes back null and the flag stays false.
			String stopID = resultColumn[8];
			if (stopID != null && !stopID.isEmpty() && Long.parseLong(stopID) != RouteAssistantApp.getCurrentStop().getOriginalID()) isOtherStop = true;
			garment.setBelongsToOtherStop(isOtherStop);
			
			garmentProducts.add(garment);
		}
	}
	
	/**
	 * This method checks whether there is some product to be scanned which was not delivered yet.
	 * 
	 * @param stopID 
	 * @return
	 */
	public boolean existProductsToBeScanned(long stopID){
		List<String[]> resultSet = null;

		try{

		 	// Counts delivery rows of type 1 with a positive quantity at the stop. The customer
		 	// must have ONSITEDELIVERYSCANALLOWED equal to the bound value, the stop must have a
		 	// STOPDATADTO row, and the product must be in the customer's wearer inventory. Rows
		 	// already linked by a transaction of the bound type through LONG1 are excluded.
		 	String query = "select count(*)\n" +
		 			"  from DELIVERYPICKUPDTO  D,\n" +
		 			"       CUSTOMERPRODUCTDTO CP,\n" +
		 			"       STOPDTO            S,\n" +
		 			"       STOPDATADTO        SD,\n" +
		 			"       CUSTOMERDTO        C\n" +
		 			" where CP.CUSTOMER_ID = S.CUSTOMERID\n" +
		 			"   and C.ID = CP.CUSTOMER_ID\n" +
		 			"   and CP.PRODUCTDTO_ID = D.PRODUCT_ID\n" +
		 			"   and CP.SIZEDTO_ID = D.SIZE_ID\n" +
		 			"   and CP.FINISHINGMETHODDTO_ID = D.FINMETHOD_ID\n" +
		 			"   and S.ORIGINAL_ID = D.STOP_ID\n" +
		 			"   and SD.STOPDTO_ID = S.ID\n" +
		 			"   and C.ONSITEDELIVERYSCANALLOWED = ?\n" +
		 			"   and D.STOP_ID = ?\n" +
		 			"   and D.DELIVERPICKUPTYPE = 1\n" +
		 			"   and D.TODELIVERQTY > 0\n" +
		 			"   and exists\n" +
		 			" (select 1\n" +
		 			"          from WEARERINVENTORYDTO WI\n" +
		 			"         where WI.CUSTOMERID = S.CUSTOMERID\n" +
		 			"           and WI.PRODUCTDTOID = CP.PRODUCTDTO_ID\n" +
		 			"           and WI.SIZEDTOID = CP.SIZEDTO_ID\n" +
		 			"           and WI.FINISHINGMETHODDTOID = CP.FINISHINGMETHODDTO_ID)\n" +
		 			"   and not exists (select 1\n" +
		 			"          from TRANSACTIONDTO R\n" +
		 			"         where R.STOP_ID = D.STOP_ID\n" +
		 			"           and R.TYPE = ?\n" +
		 			"           and R.LONG1 = D.ID)";

			// Marker order is 1 for ONSITEDELIVERYSCANALLOWED, the stop id, then 808 for R.TYPE.
			resultSet = 
					queryRaw(query, new String[]{
							String.valueOf(1), 
							String.valueOf(stopID),
							String.valueOf(808)
	 					}).getResults();
		} catch(Exception e){
			RaLog.e(TAG, e);
		}

		// count(*) always returns a row, so the counted value decides
		return resultSet == null || resultSet.isEmpty() || "0".equals(resultSet.get(0)[0]) ? false : true;
	}
	
	/**
	 * This method will extract a Delivery Pick Up product based on the following restrictions:
	 * <li> MATIDDTO attributes: productDTO, sizeDTO and finishingMethodDTO</li> 
	 * <li>DELIVERPICKUP_TYPE_DELIVERY = 1</li>
	 * <li>STOP ID</li>
	 * 
	 * @param matID
	 * @return
	 */
	public DeliveryPickUpDTO getDeliveryPickUpForMatForCurrentStopAndFinishgMethod(MatIDDTO matID){
		DeliveryPickUpDTO deliveryPickUp = null;

		try {
			QueryBuilder<DeliveryPickUpDTO, Long> qb = queryBuilder();
			// Each eq call below adds one clause, and the trailing and(5) joins the five most
			// recent clauses into one AND, so adding or removing a condition means changing that
			// count. Matching is on product, size, finishing method, type 1 and the current stop.
			// A null inside matID throws, which is logged and returns null.
			Where<DeliveryPickUpDTO, Long> where = qb.where();
			where.eq("product_id", matID.getProductDTO().getId());
			where.eq("size_id", matID.getSizeDTO().getId());
			where.eq("finMethod_id", matID.getFinishingMethodDTO().getID());
			where.eq("deliverPickUpType", 1);//Delivery pick up type
			where.eq("stop_id", RouteAssistantApp.getCurrentStop().getOriginalID());
			where.and(5);
			// Returns null when nothing matches. No order is set, so with several matches the one
			// returned is not defined by this code.
			deliveryPickUp = qb.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return deliveryPickUp;
	}

	/**
	 * 
	 * @param matID
	 * @param toBeDelivered if true, only records not yet fully delivered are considered
	 * 
	 * @return
	 */
	public DeliveryPickUpDTO getDeliveryPickUpForMatForCurrentStop(MatIDDTO matID, boolean toBeDelivered){
		DeliveryPickUpDTO deliveryPickUp = null;
		
		try {
			// Each pickup row of type 1 at the current stop for the mat's product and size comes
			// with the LONG4 of a linked transaction of the bound type. With toBeDelivered, rows
			// pass only when there is no transaction or LONG4 is below TODELIVERQTY. Example:
			// TODELIVERQTY 5 with LONG4 3 passes, while LONG4 5 is excluded.
			String query = "select distinct DP.ID,\n" +
							"                DP.PRODUCT_ID,\n" +
							"                DP.SIZE_ID,\n" +
							"                DP.FINMETHOD_ID,\n" +
							"                DP.DELIVERPICKUPTYPE,\n" +
							"                DP.CONSPOINT_ID,\n" +
							"                DP.DELIVERYNOTE_ID,\n" +
							"                DP.TODELIVERQTY,\n" +
							"                DP.STOP_ID,\n" +
							"                DP.TOPICKUPQTY,\n" +
							"                DP.TUBE,\n" +
							"                DP.SOURCEID,\n" +
							"                DP.DELIVERYSCHEMEID,\n" +
							"                DP.DELIVERYSCHEMECODE,\n" +
							"                T.LONG4\n" +
							"  from DELIVERYPICKUPDTO DP\n" +
							"  left outer join TRANSACTIONDTO T\n" +
							"    on (T.STOP_ID = DP.STOP_ID and T.TYPE = ? and T.LONG1 = DP.ID)\n" +
							" where DP.PRODUCT_ID = ?\n" +
							"   and DP.SIZE_ID = ?\n" +
							"   and DP.DELIVERPICKUPTYPE = ?\n" +
							"   and DP.STOP_ID = ?\n" +
							(toBeDelivered ?  
							"   and (T.LONG4 is null or\n" +
							"       (T.LONG4 is not null and T.LONG4 < DP.TODELIVERQTY))\n" : "") +
							" order by DP.DELIVERPICKUPTYPE, DP.SOURCEID, DP.DELIVERYSCHEMECODE\n";
			// Marker order is 400 for T.TYPE, the product id, the size id, 1 for
			// DELIVERPICKUPTYPE, then the current stop's original id.
			List<String[]> resultSet = 
					queryRaw(query, new String[]{
							String.valueOf(400), 
							String.valueOf(matID.getProductDTO().getId()),
							String.valueOf(matID.getSizeDTO().getId()),  
							String.valueOf(1),
							String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID())
	 					}).getResults();
			
			// Only the first row in type, source id and scheme code order is used.
			if(!resultSet.isEmpty()){
				String[] result = resultSet.get(0);			
				// The object is created before parsing starts. A parse failure, such as a null
				// DELIVERYNOTE_ID, is caught and the partly filled object is still returned.
				deliveryPickUp = new DeliveryPickUpDTO();
				deliveryPickUp.setId(Long.parseLong(result[0]));
				// Related entities are new objects carrying only their ids, not rows loaded from
				// their tables.
				deliveryPickUp.setProduct(new ProductDTO(Long.parseLong(result[1])));
				deliveryPickUp.setSize(new SizeDTO(Long.parseLong(result[2])));
				deliveryPickUp.setFinMethod(new FinishingMethodDTO(Long.parseLong(result[3])));
				deliveryPickUp.setDeliverPickUpType(Integer.parseInt(result[4]));
				deliveryPickUp.setConsPointId(new ConsumptionPointDTO(Long.parseLong(result[5])));
				deliveryPickUp.setDeliveryNote(new DeliveryNoteDTO(Long.parseLong(result[6])));
				deliveryPickUp.setToDeliverQty(result[7]);
				deliveryPickUp.setStopOriginalID(Long.parseLong(result[8]));
				deliveryPickUp.setToPickUpQty(result[9]);
				deliveryPickUp.setTube(result[10]);
				deliveryPickUp.setSourceID(Integer.parseInt(result[11]));
				deliveryPickUp.setDeliverySchemeId(Long.parseLong(result[12]));
				deliveryPickUp.setDeliverySchemeCode(result[13]);
				// Mobile device data is taken from app state, not from the query.
				deliveryPickUp.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return deliveryPickUp;
	}
	
	/**
	 * This method will extract all delivery and pick up details (those included in the delivery
	 * and pick up module) for the given STOP ID, grouped per CONSUMPTION POINT.
	 * 
	 * @param stopId
	 * @param merchandiseType if this value is greater than 0 then the details will belong to this merchandise type,
	 * otherwise all merchandise types are included.
	 * 
	 * @return
	 */
	public List<ProductQuantitiesPerConsumptionPoint> getProductsDeliverByConsumptionPoint(long stopId, int merchandiseType){
		List<ProductQuantitiesPerConsumptionPoint> productQuantities = new ArrayList<ProductQuantitiesPerConsumptionPoint>();
		// The route's driving date is the DATEINACTIVE cutoff in both union branches.
		RouteDTO mobileDeviceData = RouteAssistantApp.getCurrentRoute();
		try{
			// Same two-branch union as getProductsDeliverStopDetails, with the consumption point
			// added to the grouping so quantities are summed per product, size and consumption
			// point. Results are ordered by consumption point number, then code and size. Example:
			// a product with 3 to deliver at point 1 and 2 at point 2 gives two lines, not one of
			// 5.
			String query = "select S.SIZEDESCRIPTION,\n" +
						"       (case\n" +
						"         when IFNULL(CP.CUSTOMDESCRIPTION, '') = '' then\n" +
						"          P.PRODUCTDESCRIPTION\n" +
						"         else\n" +
						"          CP.CUSTOMDESCRIPTION\n" +
						"       end) PRODUCTDESCRIPTION,\n" +
						"       (case\n" +
						"         when IFNULL(CP.CUSTOMCODE, '') = '' then\n" +
						"          P.PRODUCTCODE\n" +
						"         else\n" +
						"          CP.CUSTOMCODE\n" +
						"       end) PRODUCTCODE,\n" +
						"       sum(DP.TODELIVERQTY),\n" +
						"       sum(DP.TOPICKUPQTY),\n" +
						"       CPP.ID,\n" +
						"       CPP.CONSPOINTNR,\n" +
						"       CPP.CONSPOINTDESCRIPTION\n" +
						"  from PRODUCTDTO P\n" +
						"  join DELIVERYPICKUPDTO DP\n" +
						"    on P.ID = DP.PRODUCT_ID\n" +
						"  join SIZEDTO S\n" +
						"    on S.ID = DP.SIZE_ID\n" +
						"  join STOPDTO ST\n" +
						"    on ST.ORIGINAL_ID = DP.STOP_ID\n" +
						"  join CONSUMPTIONPOINTDTO CPP\n" +
						"    on CPP.ID = DP.CONSPOINT_ID\n" +
						"  left outer join CUSTOMERPRODUCTDTO CP\n" +
						"    on (CP.PRODUCTDTO_ID = DP.PRODUCT_ID and CP.SIZEDTO_ID = DP.SIZE_ID and\n" +
						"       CP.FINISHINGMETHODDTO_ID = DP.FINMETHOD_ID and\n" +
						"       CP.CUSTOMER_ID = ST.CUSTOMERID)\n" +
						" where DP.STOP_ID = ?\n" +
						"   and (CP.DATEINACTIVE is null or CP.DATEINACTIVE >= ?)\n" +
						(merchandiseType > 0 ? "    and P.TYPEOFMERCHANDISE = ?\n" : "") +
						" group by CP.PRODUCTDTO_ID, CP.SIZEDTO_ID, CPP.ID\n" +						
						"having max(CP.DATEACTIVE) = (select max(CP2.DATEACTIVE)\n" +
						"                               from CUSTOMERPRODUCTDTO CP2\n" +
						"                              where CP2.PRODUCTDTO_ID = CP.PRODUCTDTO_ID\n" +
						"                                and CP2.SIZEDTO_ID = CP.SIZEDTO_ID\n" +
						"                                and CP2.FINISHINGMETHODDTO_ID =\n" +
						"                                    CP.FINISHINGMETHODDTO_ID\n" +
						"                                and CP2.CUSTOMER_ID = ST.CUSTOMERID)\n" +
						"       and (sum(DP.TODELIVERQTY) > 0 or sum(DP.TOPICKUPQTY) > 0)\n" +
						"union\n" +
						"select S.SIZEDESCRIPTION,\n" +
						"       P.PRODUCTDESCRIPTION,\n" +
						"       P.PRODUCTCODE,\n" +
						"       sum(DP.TODELIVERQTY),\n" +
						"       sum(DP.TOPICKUPQTY),\n" +
						"       CPP.ID,\n" +
						"       CPP.CONSPOINTNR,\n" +
						"       CPP.CONSPOINTDESCRIPTION\n" +
						"  from PRODUCTDTO P\n" +
						"  join DELIVERYPICKUPDTO DP\n" +
						"    on P.ID = DP.PRODUCT_ID\n" +
						"  join SIZEDTO S\n" +
						"    on S.ID = DP.SIZE_ID\n" +
						"  join STOPDTO ST\n" +
						"    on ST.ORIGINAL_ID = DP.STOP_ID\n" +
						"  join CONSUMPTIONPOINTDTO CPP\n" +
						"    on CPP.ID = DP.CONSPOINT_ID\n" +
						"  left outer join CUSTOMERPRODUCTDTO CPR\n" +
						"    on (CPR.PRODUCTDTO_ID = DP.PRODUCT_ID and CPR.SIZEDTO_ID = DP.SIZE_ID and\n" +
						"       CPR.FINISHINGMETHODDTO_ID = DP.FINMETHOD_ID and\n" +
						"       CPR.CUSTOMER_ID = ST.CUSTOMERID)\n" +
						" where ST.CUSTOMERID = CPP.CUSTOMERID\n" +
						"   and CPR.ID is null\n" +
						"   and DP.STOP_ID = ?\n" +
						"   and (CPR.DATEINACTIVE is null or CPR.DATEINACTIVE >= ?)\n" +
						(merchandiseType > 0 ? "    and P.TYPEOFMERCHANDISE = ?\n" : "") +
						" group by DP.PRODUCT_ID, DP.SIZE_ID, CPP.ID\n" +
						" having sum(DP.TODELIVERQTY) > 0 or sum(DP.TOPICKUPQTY) > 0\n" +
						" order by CPP.CONSPOINTNR, PRODUCTCODE, S.SIZEDESCRIPTION\n";

			// As in getProductsDeliverStopDetails, the stop, date and optional type values repeat
			// once per branch in marker order.
			List<String[]> resultArray = merchandiseType > 0 ? queryRaw(query, new String[] {
					String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate()), String.valueOf(merchandiseType),
					String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate()), String.valueOf(merchandiseType)}).getResults()
					: 
						queryRaw(query, new String[] {
					String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate()), 
					String.valueOf(stopId), String.valueOf(mobileDeviceData.getDrivingDate())}).getResults();
			// All eight columns stay strings, so no parse failure can occur in this loop.
			for (String[] resultColumn: resultArray) {
				ProductQuantitiesPerConsumptionPoint q = new ProductQuantitiesPerConsumptionPoint();
				q.setProductSize(resultColumn[0]);
				q.setProductDesc(resultColumn[1]);
				q.setProductCode(resultColumn[2]);
				q.setToDeliverQty(resultColumn[3]);
				q.setToPickUpQty(resultColumn[4]);
				q.setConsPointID(resultColumn[5]);
				q.setConsPointNumber(resultColumn[6]);
				q.setConsPointDescription(resultColumn[7]);
				
				productQuantities.add(q);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		
		return productQuantities;
	}
}

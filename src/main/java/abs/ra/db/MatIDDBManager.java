/*
 * Reads and deletes mat records through ORMLite, using query-builder lookups and raw SQL over the
 * mat, carry-unit content and transaction tables. Raw results come back as string columns, which
 * are mapped by position into MatIDDTO objects that carry only the selected fields. Each method
 * catches its own exceptions, logs them through RaLog, and then returns null, false or an empty
 * list, or does nothing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MatIDDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.TransactionDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MatIDDBManager extends RaBaseDaoImpl<MatIDDTO, Long> {

	private static final String TAG = MatIDDBManager.class.getName();

	public MatIDDBManager(Class<MatIDDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public MatIDDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MatIDDTO.class);
	}

	/**
	 * Deletes every mat that a content row of the given carry unit points to, while the content
	 * rows themselves stay. The id is bound as a string, and a failure is only logged.
	 */
	public void deleteAllRecordsForMatCarryUnit(long matCarryUnitID) {
		try {
			updateRaw(new StringBuilder("DELETE FROM MatIDDTO")
					.append("\n WHERE id IN (").append("\n\t\t  SELECT mcuc.matID")
					.append("\n      \t\tFROM MatCarryUnitContentDTO mcuc")
					.append("\n     \t   WHERE mcuc.matCarryUnitID = ?)").toString(), new String[] { String.valueOf(matCarryUnitID) });
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Matches the scanned code against the primary or the secondary id code, so either code finds
	 * the mat. No order is set, so with several matches the first row returned wins. Returns null
	 * when nothing matches or the query fails.
	 */
	public MatIDDTO getMatIDDTOForIDCode(String barcode) {
		try {
			QueryBuilder<MatIDDTO, Long> queryBuilder = queryBuilder();
			Where<MatIDDTO, Long> matIDDTOWhere = queryBuilder.where();
			matIDDTOWhere.eq("idCode", barcode).or().eq("secondaryIdCode", barcode);
			return queryBuilder.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return null;
	}

	/**
	 * True when at least one mat with status 0 has no content row with status 0 sharing its id
	 * code and is not referenced through long3 by a transaction of type 430.
	 */
	public boolean existsCleanReturnMats() {
		try {
			String query = new StringBuilder("select 1").append("\n  from MATIDDTO M").append("\n where M.STATUS = ?")
					.append("\n   and not exists (select 1").append("\n          from MATCARRYUNITCONTENTDTO MCUC")
					.append("\n         where MCUC.IDCODE = M.IDCODE").append("\n           and MCUC.STATUS = ?)")
					.append("\n   and not exists (select 1").append("\n          from TRANSACTIONDTO T")
					.append("\n         where T.TYPE = ?").append("\n           and T.LONG3 = M.ID)").toString();
			// Values bind in the order the placeholders appear: mat status, content status, then
			// transaction type.
			GenericRawResults<String[]> queryResult = queryRaw(query, new String[] { String.valueOf(0), String.valueOf(0), String.valueOf(430) });

			if (!queryResult.getResults().isEmpty()) {
				return true;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return false;
	}
	
	public List<MatIDDTO> getMatsForLoadCleanReturn() {
		List<MatIDDTO> matIDDTOList = new ArrayList<MatIDDTO>();
		try {
			String query = new StringBuilder().append("SELECT m.id,")
					.append("\n       m.idCode,")
					.append("\n       m.secondaryIdCode,")
					.append("\n       m.uniqueItemID,")
					.append("\n       p.productCode,")
					.append("\n       s.sizeDescription,")
					.append("\n       t.id")
					.append("\n  FROM MatIDDTO m")
					.append("\n       JOIN")
					.append("\n       ProductDTO p ON p.id = m.productID")
					.append("\n       JOIN")
					.append("\n       SizeDTO s ON s.id = m.sizeID")
					.append("\n       LEFT OUTER JOIN")
					.append("\n       TransactionDTO t ON t.long3 = m.id AND t.type = ?")
					.append("\n WHERE m.status = ? AND ")
					.append("\n       NOT EXISTS (")
					.append("\n               SELECT 1")
					.append("\n                 FROM MatCarryUnitContentDTO mcuc")
					.append("\n                WHERE mcuc.matID = m.id")
					.append("\n                      and MCUC.status = ?)").toString();
			// The first placeholder sits in the join condition, so 430 binds first, followed by
			// mat status 0 and content status 0.
			GenericRawResults<String[]> queryResults = queryRaw(query, new String[]{String.valueOf(430), String.valueOf(0), String.valueOf(0)});
			List<String[]> results = queryResults.getResults();
			// Columns follow the select order: id, idCode, secondaryIdCode, uniqueItemID,
			// productCode, sizeDescription, transaction id. A mat joined to several type-430
			// transactions gives one row, and one list entry, per transaction.
			for(String[] matId : results) {
				MatIDDTO matIDDTO = new MatIDDTO();
				matIDDTO.setId(Long.parseLong(matId[0]));
				matIDDTO.setIdCode(matId[1]);
				matIDDTO.setSecondaryIdCode(matId[2]);
				matIDDTO.setUniqueItemID(Long.parseLong(matId[3]));
				// Product and size are new objects holding only the code and the description, not
				// loaded rows.
				matIDDTO.setProductDTO(new ProductDTO());
				matIDDTO.getProductDTO().setProductCode(matId[4]);
				matIDDTO.setSizeDTO(new SizeDTO());
				matIDDTO.getSizeDTO().setSizeDescription(matId[5]);
				String transactionId = matId[6];
				// The outer join leaves this column null when no transaction matches, and such
				// mats get no clean-return transaction attached.
				if(transactionId != null && !transactionId.isEmpty()) {
					TransactionDTO transactionDTO = new TransactionDTO();
					transactionDTO.setId(Long.valueOf(matId[6]));
					matIDDTO.setCleanReturnMatTransaction(transactionDTO);
				}
				matIDDTOList.add(matIDDTO);
			}
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		
		return matIDDTOList;
	}

    /**
     * Get the mats of the current route's stops that have no clean return transaction yet.
     */
	public List<MatIDDTO> getRemainingUndeliverableMats() {
        List<MatIDDTO> matIDDTOList = new ArrayList<MatIDDTO>();
        try {
            String query = new StringBuilder().append("select M.ID, M.UNIQUEITEMID, M.IDCODE")
                    .append("\n  from MATCARRYUNITCONTENTDTO MCUC")
                    .append("\n  join MATIDDTO M")
                    .append("\n    on M.ID = MCUC.MATID")
                    .append("\n where MCUC.STATUS = ?")
                    .append("\n   and MCUC.STOPID in (select S.ID from STOPDTO S where S.ROUTEDTO_ID = ?)")
                    .append("\n   and not exists (select 1")
                    .append("\n          from TRANSACTIONDTO T")
                    .append("\n         where T.TYPE = ?")
                    .append("\n           and T.LONG3 = M.ID)").toString();
            // Binds content status 1, the current route id, and transaction type 430, in
            // placeholder order. The route is matched through the stops' ROUTEDTO_ID, and only id,
            // unique item id and id code are filled.
            GenericRawResults<String[]> queryResults = queryRaw(query, new String[]{String.valueOf(1), String.valueOf(RouteAssistantApp.getCurrentRouteID()),
                        String.valueOf(430)});
            List<String[]> results = queryResults.getResults();
            for(String[] matId : results) {
                MatIDDTO matIDDTO = new MatIDDTO();
                matIDDTO.setId(Long.parseLong(matId[0]));
                matIDDTO.setUniqueItemID(Long.parseLong(matId[1]));
                matIDDTO.setIdCode(matId[2]);
                matIDDTOList.add(matIDDTO);
            }
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }

        return matIDDTOList;
	}

}

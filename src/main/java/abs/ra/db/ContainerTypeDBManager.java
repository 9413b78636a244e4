package abs.ra.db;

import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ContainerTypeDBManager extends RaBaseDaoImpl<ContainerTypeDTO, Long>
{
	public ContainerTypeDBManager(Class<ContainerTypeDTO> recordClass) throws SQLException
	{
		super(recordClass);
	}

	public ContainerTypeDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, ContainerTypeDTO.class);
	}
	
	/**
	 * Provide a distinct list of ContainerTypeDTO existing for the supplied stop per container type to deliver.
	 * 
	 * The first part of the query counts the transport items per container type
	 * and the second part adds the container type of the matching transactions.
	 */
	public List<ContainerTypeDTO> getContainerTypesToDelivForStop(long stopId, long type)
			throws SQLException {
		List<ContainerTypeDTO> containerTypeDTOList = new ArrayList<ContainerTypeDTO>();

		GenericRawResults<String[]> rawResults =
				queryRaw(
						"SELECT x.containertype,\n" +
						"       x.description,\n" +
						"       x.toDeliver\n" +
						"  FROM ( \n" +
						"    SELECT ti.containertypedto_id containertype,\n" +
						"           ct.description description,\n" +
						"           count( DISTINCT ti.idcode ) AS toDeliver\n" +
						"      FROM transportitemdto ti, \n" +
						"           containertypedto ct\n" +
						"     WHERE ct.id = ti.containertypedto_id \n" +
						"           AND\n" +
						"           ti.stopdto_id = ?\n" +
						"          GROUP BY containertype\n" +
						"    UNION\n" +
						"    SELECT ti.long2 containertype,\n" +
						"           ct.description description,\n" +
						"           0\n" +
						"      FROM transactiondto ti, \n" +
						"           containertypedto ct\n" +
						"     WHERE ct.id = ti.long2 \n" +
						"           AND\n" +
						"           ti.stopdto_id = ? \n" +
						"           AND\n" +
						"           ti.type = ? \n" +
						"\t\t\tAND  ct.id = 0" +
						"          GROUP BY containertype\n" +
						") x\n\n" +

						" GROUP BY x.containertype",

						// the results are array of strings so we return a
						// String array
						new RawRowMapper<String[]>() {
							public String[] mapRow(String[] columnNames,
												   String[] resultColumns) {
								// we simply return the string array
								return resultColumns;
							}
						}, new String[]{String.valueOf(stopId), String.valueOf(stopId), String.valueOf(type)});

		for (String[] columnResults : rawResults) {
			ContainerTypeDTO cdt = new ContainerTypeDTO();
			cdt.setId(Long.parseLong(columnResults[0]));
			cdt.setDescription(columnResults[1]);
			cdt.setToDeliver(Integer.parseInt(columnResults[2]));
			containerTypeDTOList.add(cdt);
		}

		return containerTypeDTOList;
	}
	
	public int getNrOfItemsForContainerType(long stopId, long containerTypeId) throws SQLException {
		int nrItems = 0;
		
		GenericRawResults<String[]> rawResults = queryRaw(
						"select count(CT.ID)\n" +
						"  from TRANSACTIONDTO TD, CONTAINERTYPEDTO CT, TRANSPORTITEMDTO TI\n" +
						" where TI.CONTAINERTYPEDTO_ID = CT.ID\n" +
						"   and TD.LONG1 = TI.ID\n" +
						"   and CT.ID = ?\n" +
						"   and TD.STOPDTO_ID = ?\n" +
						" group by CT.ID\n", 
						   // the results are array of strings so we return a String array 
	        new RawRowMapper<String[]>() {
	           public String[] mapRow(String[] columnNames, String[] resultColumns) {
	              // we simply return the string array
	              return resultColumns;
	           }
	        },
	        new String[] {String.valueOf(containerTypeId + " "), String.valueOf(stopId + " ")});


		for (String[] columnResults : rawResults) {
			nrItems = Integer.parseInt(columnResults[0]);
		}

		return nrItems;
	}

	public int getNrOfItemsForContainerTypeUnscheduled(long stopId, long type) throws SQLException {
		int nrItems = 0;

		GenericRawResults<String[]> rawResults = queryRaw(
						"SELECT count( ct.id )\n" +
								"  FROM transactiondto td, \n" +
								"       containertypedto ct\n" +
								" WHERE ct.id = td.long2 AND ct.id = 0\n" +
								"       AND\n" +
								"       td.stopdto_id = ?\n" +
								"\t\t\t\tAND td.type = ?\n" +
								"  GROUP BY ct.id"
				,
				// the results are array of strings so we return a String array
				new RawRowMapper<String[]>() {
					public String[] mapRow(String[] columnNames, String[] resultColumns) {
						// we simply return the string array
						return resultColumns;
					}
				},
				new String[] {String.valueOf(stopId), String.valueOf(type)});


		for (String[] columnResults : rawResults) {
			nrItems = Integer.parseInt(columnResults[0]);
		}

		return nrItems;
	}
}

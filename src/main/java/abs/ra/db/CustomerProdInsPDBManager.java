/*
 * Loads the CustomerProdInsPDTO rows that belong to the customer product currently selected in
 * RouteAssistantApp.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomerProdInsPDBManager extends RaBaseDaoImpl<CustomerProdInsPDTO, Long>{

	public CustomerProdInsPDBManager(Class<CustomerProdInsPDTO> recordClass)
			throws SQLException {
		super(recordClass);
	}

	public CustomerProdInsPDBManager(ConnectionSource connectionSource,
			Class<CustomerProdInsPDTO> recordClass) throws SQLException {
		super(connectionSource, recordClass);
	}
	
	public List <CustomerProdInsPDTO> getCustProdInsPList(){
		List<CustomerProdInsPDTO> custProdInsPList = new ArrayList<CustomerProdInsPDTO>();
		try {
			// queryForEq matches customerProduct_id against the app-wide current product id.
			// Because the list starts empty, a failed query returns an empty list rather than
			// null, unlike the other query methods here.
			custProdInsPList = this.queryForEq("customerProduct_id", RouteAssistantApp.getCurrentCustomerProductId());
		} catch (Exception ex) {
			RaLog.e(CustomerProdInsPDBManager.class.getName(), "", ex);
		}
		return custProdInsPList;		
	}
}

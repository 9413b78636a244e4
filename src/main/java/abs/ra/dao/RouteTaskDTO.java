/*
 * Groups a customer, its stop and a contact into one serializable object that has no persistence
 * of its own. Each of the three references stays null until its setter is called, and the public
 * string constants are keys.
 */
package abs.ra.dao;

import java.io.Serializable;

public class RouteTaskDTO implements Serializable {

    public static final String CALLED_FROM_ROUTE_TASKS = "calledFromRouteTasks";
    public static final String CUSTOMER_ID = "customerId";
    public static final String CALLED_AFTER_SYNC = "calledAfterSync";

    private CustomerDTO customerDTO;
    private StopDTO stopDTO;
    private ContactDTO contactDTO;

    public ContactDTO getContactDTO() {
        return contactDTO;
    }

    public void setContactDTO(ContactDTO contactDTO) {
        this.contactDTO = contactDTO;
    }

    public StopDTO getStopDTO() {
        return stopDTO;
    }

    public void setStopDTO(StopDTO stopDTO) {
        this.stopDTO = stopDTO;
    }

    public CustomerDTO getCustomerDTO() {
        return customerDTO;
    }

    public void setCustomerDTO(CustomerDTO customerDTO) {
        this.customerDTO = customerDTO;
    }
}

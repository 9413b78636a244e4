/*
 * Holds, for one container type named by a string, the quantities picked and delivered, with no
 * database or JSON mapping; values come only through the constructor or setters.
 */
package abs.ra.dao;

public class ContainerTransactionDTO {

    private String containerType;
    /**
     * Long wrappers let a quantity be null, which differs from a count of zero.
     */
    private Long quantityPicked;
    private Long quantityDelivered;

    public ContainerTransactionDTO(){}

    public ContainerTransactionDTO(String containerType, Long quantityPicked, Long quantityDelivered) {
        this.containerType = containerType;
        this.quantityPicked = quantityPicked;
        this.quantityDelivered = quantityDelivered;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public Long getQuantityPicked() {
        return quantityPicked;
    }

    public void setQuantityPicked(Long quantityPicked) {
        this.quantityPicked = quantityPicked;
    }

    public Long getQuantityDelivered() {
        return quantityDelivered;
    }

    public void setQuantityDelivered(Long quantityDelivered) {
        this.quantityDelivered = quantityDelivered;
    }
}

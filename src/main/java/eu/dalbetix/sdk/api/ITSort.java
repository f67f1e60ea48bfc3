package eu.dalbetix.sdk.api;

/**
 * Sort of a list request: a field name and an order.
 */
public class ITSort {

    public enum Order {
        ASCENDING,
        DESCENDING
    }

    public final String field;
    public final Order order;

    public ITSort(String field, Order order) {
        this.field = field;
        this.order = order;
    }
}

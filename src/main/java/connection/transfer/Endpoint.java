package connection.transfer;

/**
 * Common interface for all endpoints that can be used in transfers.
 *
 */
public interface Endpoint {}

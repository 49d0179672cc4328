package VelroRia;

/**
 * A JDBC object that stands for another: its implementation.
 */
public interface JdbcProxy {

    <T> T getImpl();

    /**
     * Whether this object stands for an implementation of the given type.
     */
    boolean isProxyFor(Class<?> type);
}

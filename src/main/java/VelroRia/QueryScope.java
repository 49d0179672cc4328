package VelroRia;

/**
 * A {@link Scope} under the name the query rewriters use.
 */
public class QueryScope extends Scope {
}

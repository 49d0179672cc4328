package VelroRia;

/**
 * Runs statements on a connection.
 */
public class QueryRunner {
}

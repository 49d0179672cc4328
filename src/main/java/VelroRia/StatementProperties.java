package VelroRia;

import java.util.Properties;

/**
 * The properties a statement runs with.
 */
public class StatementProperties extends Properties {
}

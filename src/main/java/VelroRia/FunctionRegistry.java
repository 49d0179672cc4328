package VelroRia;

import java.util.Set;

/**
 * What the driver knows of SQL functions.
 */
public class FunctionRegistry {

    private static final Set<String> AGGREGATES = Set.of("COUNT", "COUNT_BIG", "SUM", "AVG", "MIN", "MAX", "STDEV", "VAR");

    public static boolean isAggregate(String name) {
        // Names compare case-insensitively, and null answers false rather than throwing.
        return name != null && AGGREGATES.contains(name.toUpperCase());
    }
}

/*
 * Maps JDBC type codes to dataset type names and names back to codes. Several codes share one
 * name, so a round trip can change the code: BIGINT gives "integer", which typeOf turns into
 * INTEGER.
 */
package VelroRia;

import java.sql.Types;

/**
 * The dataset type names of SQL types, and back.
 */
public class SqlTypeNames {

    /**
     * Codes not listed, such as VARCHAR or TIME, fall through to "string".
     */
    public static String getTypeName(int sqlType) {
        switch (sqlType) {
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.FLOAT:
            return "double";
        case Types.INTEGER:
        case Types.BIGINT:
            return "integer";
        case Types.DATE:
            return "date";
        case Types.TIMESTAMP:
            return "datetime";
        case Types.BOOLEAN:
            return "boolean";
        default:
            return "string";
        }
    }

    public static String nameOf(int sqlType) {
        return getTypeName(sqlType);
    }

    public static int typeOf(String name) {
        // A null name is read as empty and ends at VARCHAR, and names match in any case, so
        // "DateTime" gives TIMESTAMP.
        switch (name == null ? "" : name.toLowerCase()) {
        case "double":
        case "numeric":
            return Types.DOUBLE;
        case "integer":
            return Types.INTEGER;
        case "date":
            return Types.DATE;
        case "datetime":
        case "timestamp":
            return Types.TIMESTAMP;
        case "boolean":
            return Types.BOOLEAN;
        default:
            return Types.VARCHAR;
        }
    }
}

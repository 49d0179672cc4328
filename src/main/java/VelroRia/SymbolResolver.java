package VelroRia;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

/**
 * Resolves the SQL symbols that stand for a value: CURRENT_DATE, CURRENT_TIME and
 * CURRENT_TIMESTAMP (at the time of resolving, to the second).
 */
public class SymbolResolver {

    /**
     * The literal a column name stands for, or null when it names a column.
     */
    public Literal resolve(ColumnReference column) {
        // A qualified name such as t.CURRENT_DATE is always a column, never a symbol.
        if (column.getTable() != null) {
            return null;
        }
        // Every call reads the clock again, so two symbols in one query may differ.
        switch (column.getName().toUpperCase()) {
        case "CURRENT_DATE":
            return new Literal(LiteralType.DATETIME, LocalDate.now().toString());
        case "CURRENT_TIME":
            // LocalTime.toString prints HH:mm:ss, or only HH:mm when the seconds are zero.
            return new Literal(LiteralType.DATETIME, LocalTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
        case "CURRENT_TIMESTAMP":
            // Replacing T gives the SQL form "yyyy-MM-dd HH:mm:ss"; as above, zero seconds are
            // left out.
            return new Literal(LiteralType.DATETIME, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString().replace('T', ' '));
        default:
            return null;
        }
    }
}

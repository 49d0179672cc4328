package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a select expression's result: its kind and name, the tables and sources it comes
 * from, and the range [start, end] of the result's values it stands for.
 */
public class SelectColumn {

    private int kind;
    private String name;
    private final List<FieldDescriptor> tables = new ArrayList<>();
    private final List<FieldDescriptor> sources = new ArrayList<>();
    private int start;
    private int end;

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addTable(FieldDescriptor table) {
        tables.add(table);
    }

    public boolean hasTable(int index) {
        // An index past the tables gives false rather than an error.
        return index < tables.size();
    }

    /**
     * Unlike hasTable, an index past the tables throws.
     */
    public FieldDescriptor getTable(int index) {
        return tables.get(index);
    }

    public void addSource(FieldDescriptor source) {
        sources.add(source);
    }

    public int getSourceCount() {
        return sources.size();
    }

    public FieldDescriptor getSource(int index) {
        return sources.get(index);
    }

    /**
     * Both ends are inclusive; start is not checked against end.
     */
    public void setRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getTableName() {
        // With no table the answer is empty text.
        return hasTable(0) ? getTable(0).getName() : "";
    }
}

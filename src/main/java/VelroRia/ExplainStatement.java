/*
 * Builds the explain tree from trace callbacks by moving a cursor. Each callback that names an
 * operation opens a child of the current node and makes that child current. logError closes the
 * current node: it stamps the node's time and any error, then steps back to the parent. The other
 * callbacks only add to the current node and do nothing while no node is open. Opens and closes
 * must pair up in nesting order for the tree to match the run.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * An explain run: the trace events of a query build a tree of {@link ExplainNode}s, each
 * operation a node under the one it happens in, which {@link #toHtml()} renders.
 */
public abstract class ExplainStatement extends AbstractTrace {

    /**
     * The file name is also handed to the base trace; it is kept with the append flag for
     * subclasses, and this class reads neither.
     */
    protected final String filePath;
    protected final boolean append;
    private ExplainNode root;
    /**
     * Later events attach to this node; it is null before the first open and again once the root
     * has closed.
     */
    private ExplainNode current;

    protected ExplainStatement(int level, String fileName, boolean append) {
        super(level, fileName, true);
        this.filePath = fileName;
        this.append = append;
    }

    public abstract String toHtml();

    public ExplainNode getRoot() {
        return root;
    }

    /**
     * Ids come from the depth counter, which this class only increments, so they number nodes in
     * the order they opened (1, 2, 3…) rather than by nesting depth.
     */
    private void open(QueryObject query, String operation) {
        ExplainNode node = new ExplainNode();
        node.operation = operation;
        node.id = Strings.fromInt(++depth);
        node.sql = query == null ? null : query.toSql();
        // A node opened at the default priority records no impact.
        node.impact = priority == DEFAULT_PRIORITY ? null : priority.toString();
        node.parent = current;
        // With no node open the new node becomes the root, so an operation opened after the root
        // has closed replaces the whole earlier tree.
        if (current == null) {
            root = node;
        } else {
            current.children.add(node);
        }
        current = node;
    }

    @Override
    protected void logStatement(QueryRequest request, String text, String[] names, String[] values) {
        open(planOf(request), text);
        // Names and values pair by index, so values needs at least as many entries as names; each
        // pair becomes a "name: value" detail line.
        for (int i = 0; i < names.length; i++) {
            current.details.add(names[i] + ": " + values[i]);
        }
    }

    @Override
    protected void logQuery(QueryRequest request, String text) {
        open(planOf(request), text);
    }

    @Override
    protected void logQueryIndexed(QueryRequest request, String text, int index) {
        open(planOf(request), text);
        current.details.add("slice: " + index);
    }

    @Override
    protected void logPlan(QueryObject query, String text) {
        open(query, text);
    }

    @Override
    protected void logMessage(String text) {
        open(null, text);
    }

    /**
     * This is the close for every operation, not only failed ones: a null exception still records
     * the elapsed time and moves up to the parent. A close with nothing open is ignored, so extra
     * closes cannot climb above the root.
     */
    @Override
    protected void logError(Exception ex, ResultCursor cursor) {
        if (current == null) {
            return;
        }
        if (ex != null) {
            current.errorType = ex.getClass().getSimpleName();
            current.errorMessage = ex.getMessage();
        }
        current.executionTime = elapsedText();
        current = current.parent;
    }

    @Override
    protected void logParameter(String name, ItemKind type) {
        if (current != null) {
            // The item kind's name, lowercased, labels the parameter.
            current.details.add(type.toString().toLowerCase() + ": " + name);
        }
    }

    @Override
    protected void logCode(int code, String description) {
        if (current != null) {
            current.slices.add(description);
        }
    }

    @Override
    protected void logEvent(QueryPlan plan, ColumnKey columns) throws Exception {
        if (current == null) {
            return;
        }
        // Unsupported elements are rendered through the element cache; an element the formatter
        // returns null for falls back to its own toString.
        current.pushingLevel = columns.toString();
        if (plan.getUnsupported() != null) {
            for (Object element : plan.getUnsupported()) {
                String text = formatObject(element, ElementCache.getInstance());
                current.unsupported.add(text != null ? text : element.toString());
            }
        }
    }

    @Override
    protected void logStart(QueryRequest request) {
        // Each request parameter is recorded on the open node as "name = value".
        if (current != null && request.getParameters() != null) {
            for (QueryParameter parameter : request.getParameters()) {
                current.accessInfo.add(parameter.getName() + " = " + parameter.getValue());
            }
        }
    }

    /**
     * An operation of the plan, with what the events said of it.
     */
    public static class ExplainNode {

        ExplainNode parent;
        public String id;
        public String operation;
        public String sql;
        public String pushingLevel;
        public String impact;
        public String executionTime;
        public String errorType;
        public String errorMessage;
        public final List<String> details = new ArrayList<>();
        public final List<String> accessInfo = new ArrayList<>();
        public final List<String> conditions = new ArrayList<>();
        public final List<String> unsupported = new ArrayList<>();
        public final List<String> slices = new ArrayList<>();
        public final List<ExplainNode> children = new ArrayList<>();
    }
}

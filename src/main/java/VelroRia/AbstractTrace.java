package VelroRia;

import java.util.Stack;

/**
 * Base implementation of {@link QueryListener} that keeps the nesting and timing
 * state of query events and hands the output to subclass hooks. In explain mode
 * events flagged as hidden are recorded on the stacks but not written.
 */
public abstract class AbstractTrace implements QueryListener {

    protected final Object lock = new Object();

    protected static final LogLevel DEFAULT_PRIORITY = LogLevel.UNKNOWN;

    protected final String label;
    protected int depth = 0;
    protected final int level;
    protected final String traceFile;
    protected boolean active;
    protected final boolean explain;
    protected boolean paused = false;

    // Pushed on each entry event and popped when the event completes, so the
    // completion knows whether the event was skipped and when it started.
    private final BooleanStack flagStack = new BooleanStack();
    private final LongStack timeStack = new LongStack();

    /**
     * Elapsed milliseconds of the event being completed. It is set only while logError runs and is
     * -1 at all other times.
     */
    private long startTime = -1;
    protected LogLevel priority = DEFAULT_PRIORITY;

    /**
     * Sets the paused flag consulted by {@link #isActive()} and {@link #isEnabled()}
     * in explain mode.
     *
     * @param paused The new paused state.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Base constructor.
     *
     * @param level       The trace level.
     * @param traceFile   The file the trace is written to; none keeps it in memory.
     * @param explain     {@code true} for the explain variant, {@code false}
     *                    for the tracing variant.
     */
    protected AbstractTrace(int level, String traceFile, boolean explain) {
        this.level = level;
        this.traceFile = traceFile;
        this.explain = explain;
        this.label = explain ? "explain" : "tracing";
    }

    /**
     * Outside explain mode this is always false. In explain mode it is true while not paused. The
     * active field is separate and is not consulted here.
     */
    protected boolean isActive() {
        if (!explain) {
            return false;
        }
        return !paused;
    }

    /**
     * Outside explain mode this is always true. In explain mode it is the inverse of isActive, so
     * it is true only while paused.
     */
    protected boolean isEnabled() {
        if (!explain) {
            return true;
        }
        return paused;
    }

    // -------- Subclass hooks (formatted emission) --------

    protected abstract void logStatement(QueryRequest request, String text, String[] names, String[] values)
            throws Exception;

    protected abstract void logQuery(QueryRequest request, String text) throws Exception;

    protected abstract void logQueryIndexed(QueryRequest request, String text, int index) throws Exception;

    protected abstract void logPlan(QueryObject statement, String text) throws Exception;

    protected abstract void logMessage(String text) throws Exception;

    protected abstract void logError(Exception ex, ResultCursor cursor) throws Exception;

    protected abstract void logParameter(String name, ItemKind type) throws Exception;

    protected abstract void logCode(int code, String description) throws Exception;

    protected abstract void logEvent(QueryPlan plan, ColumnKey cols) throws Exception;

    protected abstract void logStart(QueryRequest request) throws Exception;

    // -------- Per-hook entry plumbing --------

    // In explain mode an event flagged as hidden only balances the stacks and is
    // not written; returns true in that case.
    private boolean shouldSkip(boolean suppress) {
        if (suppress && explain) {
            // Pushes true and -1 so the matching onComplete pops a balanced pair and returns
            // without writing anything.
            flagStack.push(true);
            timeStack.push(-1);
            return true;
        }
        return false;
    }

    @Override
    public void onPrepare(QueryRequest request, String queryName, boolean newQuery, int instance)
            throws Exception {
        // Prepare always pushes an entry, even for hidden events in explain mode, so each prepare
        // needs exactly one onComplete. It is timed only while the active field is set.
        flagStack.push(false);
        timeStack.push(active ? currentTime() : -1);

        String msg = queryName;
        String[] values;
        String[] attrs;
        // Explain mode replaces the query name with fixed text and leaves out the instance number.
        if (explain) {
            attrs = new String[] { "new_query" };
            values = new String[] { Strings.fromBoolean(newQuery) };
            msg = "Prepare to execute";
        } else {
            attrs = new String[] { "instance", "new_query" };
            values = new String[] { Strings.fromInt(instance), Strings.fromBoolean(newQuery) };
        }

        // The priority is raised only while active. The finally block restores the default so a
        // throwing hook leaves no stale level for later events.
        priority = active ? LogLevel.HIGH : DEFAULT_PRIORITY;
        try {
            logStatement(request, msg, attrs, values);
        } finally {
            priority = DEFAULT_PRIORITY;
        }
    }

    @Override
    public void onQuery(QueryRequest request, TraceMessage ev) throws Exception {
        if (shouldSkip(ev.isHiddenInExplain())) {
            return;
        }
        // The entries are pushed before the hook runs, so onComplete still has a pair to pop if
        // logQuery throws.
        flagStack.push(false);
        timeStack.push(ev.isTimed() ? currentTime() : -1);

        // The event's own level applies only during the hook call.
        priority = ev.getLevel();
        try {
            logQuery(request, ev.getText());
        } finally {
            priority = DEFAULT_PRIORITY;
        }
    }

    @Override
    public void onQueryIndexed(QueryRequest request, TraceMessage ev, int index) throws Exception {
        if (shouldSkip(ev.isHiddenInExplain())) {
            return;
        }
        flagStack.push(false);
        timeStack.push(ev.isTimed() ? currentTime() : -1);

        priority = ev.getLevel();
        try {
            logQueryIndexed(request, ev.getText(), index);
        } finally {
            priority = DEFAULT_PRIORITY;
        }
    }

    @Override
    public void onPlan(Connection3 statement, TraceMessage ev) throws Exception {
        if (shouldSkip(ev.isHiddenInExplain())) {
            return;
        }
        flagStack.push(false);
        timeStack.push(ev.isTimed() ? currentTime() : -1);

        priority = ev.getLevel();
        try {
            logPlan(statement, ev.getText());
        } finally {
            priority = DEFAULT_PRIORITY;
        }
    }

    @Override
    public void onMessage(TraceMessage msg) throws Exception {
        if (shouldSkip(msg.isHiddenInExplain())) {
            return;
        }
        flagStack.push(false);
        timeStack.push(msg.isTimed() ? currentTime() : -1);

        priority = msg.getLevel();
        try {
            logMessage(msg.getText());
        } finally {
            priority = DEFAULT_PRIORITY;
        }
    }

    // -------- Exit-side hooks --------

    @Override
    public void onComplete(Exception e, ResultCursor cursor) throws Exception {
        // Both stacks are popped together. On empty stacks they return false and -1, so an
        // unmatched completion is written without a time.
        boolean skipLogging = flagStack.pop();
        long pushTime = timeStack.pop();

        if (skipLogging) {
            startTime = -1;
            return;
        }

        // For example, an entry pushed at 1000 ms and completed at 1250 ms gives a startTime of
        // 250.
        if (pushTime >= 0) {
            startTime = (currentTime() - pushTime);
        } else {
            startTime = -1;
        }

        // elapsedText can read the measured time only inside logError. The finally block clears it
        // even when the hook throws.
        try {
            logError(e, cursor);
        } finally {
            startTime = -1;
        }
    }

    // Events without their own stack entry; they are dropped while the
    // enclosing event is skipped.

    @Override
    public void onParameter(MessageTemplate template, ItemKind type) throws Exception {
        // peek returns false on an empty stack, so these events are written when no entry is open.
        if (flagStack.peek()) return;
        // In explain mode, debug templates are dropped.
        if (!explain || !template.isDebug()) {
            logParameter(template.getText(), type);
        }
    }

    @Override
    public void onCode(int code, String description, boolean hiddenInExplain) throws Exception {
        if (flagStack.peek()) return;
        if (explain && hiddenInExplain) {
            return;
        }
        logCode(code, description);
    }

    @Override
    public void onEvent(QueryPlan plan, ColumnKey cols) throws Exception {
        if (flagStack.peek()) return;
        logEvent(plan, cols);
    }

    @Override
    public void onStart(QueryRequest request) throws Exception {
        if (flagStack.peek()) return;
        logStart(request);
    }

    // -------- Shared helpers for subclasses --------

    /**
     * Returns the {@link Connection3} of the query behind the request, or
     * {@code null} when there is none.
     */
    protected static Connection3 planOf(QueryRequest request) {
        if (request == null) return null;
        Query q = request.getContext() == null ? null : request.getContext().getQuery();
        return q == null ? null : q.getExpressionStatement();
    }

    /**
     * Stringifies a raw log argument via the supplied {@link ElementCache}.
     * Expressions and {@link FieldDescriptor}s are formatted by the cache; the
     * partial clause markers become readable tokens; an {@link ExpressionHolder}
     * is formatted through its expression.
     */
    protected String formatObject(Object value, ElementCache cache) throws Exception {
        // Expression is tested before ExpressionHolder, so a value that is both is formatted
        // directly.
        if (value instanceof Expression) {
            return cache.formatExpression((Expression) value);
        }
        if (value instanceof FieldDescriptor) {
            return cache.formatField((FieldDescriptor) value);
        }
        // The markers are compared by identity, not by equals.
        if (value == QueryMarkers.PARTIAL_WHERE) {
            return "WHERE (partial)";
        }
        if (value == QueryMarkers.PARTIAL_GROUP_BY) {
            return "GROUP BY (partial)";
        }
        if (value instanceof ExpressionHolder) {
            return cache.formatExpression(((ExpressionHolder) value).getExpression());
        }
        // Any other value, including null, yields null.
        return null;
    }

    /**
     * Formats the elapsed time measured for the last completed event and clears
     * it. Returns {@code null} when no time was measured.
     */
    protected String elapsedText() {
        // This is one-shot: a second call for the same event returns null.
        if (startTime < 0) {
            return null;
        }
        String text = Strings.formatDuration(startTime);
        startTime = -1;
        return text;
    }

    private long currentTime() {
        return System.currentTimeMillis();
    }

    // -------- Nested helpers --------

    static class BooleanStack {
        private final Stack<Boolean> stack = new Stack<Boolean>();

        private BooleanStack() {}

        public void push(boolean item) {
            stack.push(item);
        }

        /**
         * An empty stack yields false instead of throwing, which means "not skipped".
         */
        public boolean pop() {
            if (isEmpty()) {
                return false;
            }
            return stack.pop();
        }

        public boolean peek() {
            if (isEmpty()) {
                return false;
            }
            return stack.peek();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }

    static class LongStack {
        private final Stack<Long> stack = new Stack<Long>();

        private LongStack() {}

        public void push(long item) {
            stack.push(item);
        }

        /**
         * An empty stack yields -1, the same value used for an untimed entry.
         */
        public long pop() {
            if (isEmpty()) {
                return -1;
            }
            return stack.pop();
        }

        public boolean isEmpty() {
            return stack.isEmpty();
        }
    }
}

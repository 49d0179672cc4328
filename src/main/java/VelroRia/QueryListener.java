/*
 * Each callback is a default method that does nothing, so an implementation overrides only the
 * ones it needs. Most may throw any Exception; onDone, getName, resetGate and getTraceOutput
 * declare none. onPlan, onMessage, onComplete and onEvent each come in two forms that differ by
 * parameter types, so an override must match the exact signature it is meant to replace.
 */
package VelroRia;

/**
 * Listens to the events of query processing. Every event does nothing unless a listener
 * overrides it: {@link NoOpListener} takes the request and plan events, {@link AbstractTrace}
 * the trace events, each as it needs.
 */
public interface QueryListener {

    default void onRequest(QueryRequest request, String path, boolean before, int lapsedMillis) throws Exception {
    }

    default void onRequestStart(QueryRequest request, QueryEvent evt) throws Exception {
    }

    default void onRequestEvent(QueryRequest request, QueryEvent evt, int row) throws Exception {
    }

    default void onObjectEvent(Connection3 obj, QueryEvent evt) throws Exception {
    }

    default void onEvent(QueryEvent evt) throws Exception {
    }

    default void onError(Exception ex, ResultCursor cursor) throws Exception {
    }

    default void onMessage(MessageTemplate template, TraceLevel severity) throws Exception {
    }

    default void onLog(int severity, String msg, boolean internal) throws Exception {
    }

    default void onPlan(QueryPlan plan, ColumnKey columns) throws Exception {
    }

    default void onComplete(QueryRequest request) throws Exception {
    }

    default void onDone() {
    }

    /**
     * Empty rather than null when a listener does not override it.
     */
    default String getName() {
        return "";
    }

    default void flush() throws Exception {
    }

    default void onPrepare(QueryRequest request, String queryName, boolean newQuery, int instance) throws Exception {
    }

    default void onQuery(QueryRequest request, TraceMessage message) throws Exception {
    }

    default void onQueryIndexed(QueryRequest request, TraceMessage message, int index) throws Exception {
    }

    default void onPlan(Connection3 query, TraceMessage message) throws Exception {
    }

    default void onMessage(TraceMessage message) throws Exception {
    }

    default void onComplete(Exception e, ResultCursor cursor) throws Exception {
    }

    default void onParameter(MessageTemplate template, ItemKind type) throws Exception {
    }

    default void onCode(int code, String description, boolean hiddenInExplain) throws Exception {
    }

    default void onEvent(QueryPlan plan, ColumnKey columns) throws Exception {
    }

    default void onStart(QueryRequest request) throws Exception {
    }

    default void resetGate() {
    }

    /**
     * What the listener has written, as text.
     */
    default String getTraceOutput() {
        // Empty rather than null when a listener keeps no output, so callers can use it without a
        // null check.
        return "";
    }

    /**
     * Like flush, this does nothing by default, so callers may invoke it on any listener.
     */
    default void closeTrace() throws Exception {
    }
}

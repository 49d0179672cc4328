/*
 * Runs the tracing, HTML explain-plan and SQL error helpers through scripted inputs and checks
 * what each one produces. runQuery drives one listener through a fixed sequence of query events,
 * and two tests feed that same sequence to QueryTracer and ExplainPlanFile. The XML trace is
 * checked by parsing it, and the HTML plan by text matching. Two further tests cover how warnings
 * are chained and errors mapped, and a result holder and message store that both write through a
 * stub Connection2.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLClientInfoException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLNonTransientException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class TracingTest {

    /**
     * Sends one query's life to the listener in a fixed order: prepare, start, two parameter
     * notes, the query text, a slice, a plan that marks a LIKE filter as unsupported, then three
     * completions. The first completion carries an exception, the second nothing, and the third a
     * one-column cursor. Both listener tests assert on what this exact sequence produces, so
     * adding, removing or reordering a call changes their expected output.
     */
    private static void runQuery(QueryListener listener) throws Exception {
        ParameterList parameters = new ParameterList();
        parameters.add(new QueryParameter("p1", "42"));
        QueryRequest request = new QueryRequest(Query.parse("SELECT a FROM t WHERE b = 1"), parameters);
        listener.onPrepare(request, "q1", true, 7);
        listener.onStart(request);
        listener.onParameter(MessageTemplate.of("pushed to server"), ItemKind.ACTION);
        // This INFO entry is the one the HTML plan is expected to leave out ("schema only" must
        // not appear in it).
        listener.onParameter(MessageTemplate.SCHEMA_ONLY, ItemKind.INFO);
        listener.onQuery(request, new TraceMessage("Executing pushed query", LogLevel.HIGH, true, false));
        listener.onCode(2, "slice two", false);
        QueryPlan plan = new QueryPlan();
        // Only the WHERE of a second parsed query is recorded as unsupported, so the trace's SQL
        // element holds just "b LIKE '%x'" and not the whole statement.
        plan.addUnsupported(ColumnKey.Where, Query.parse("SELECT a FROM t WHERE b LIKE '%x'").getStatement().getWhere());
        listener.onEvent(plan, ColumnKey.Where);
        listener.onComplete(new IllegalStateException("boom"), null);
        // A LOW-level message: the XML trace keeps it as the third op element, but the HTML plan
        // must not contain it.
        listener.onMessage(new TraceMessage("hidden note", LogLevel.LOW, false, true));
        listener.onComplete(null, null);
        listener.onComplete(null, new ResultCursor(new ColumnDef[] { new ColumnInfo("a", 12, 10) }));
    }

    @Test
    void traceIsWellFormedXml(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("logs/trace.xml");
        // The target path has a "logs" subfolder that the test never creates, so reading the file
        // at the end also checks that the tracer makes the missing directory.
        QueryTracer tracer = new QueryTracer(1, file.toString(), false);
        runQuery(tracer);
        String xml = tracer.getTraceOutput();
        // A DOM parse throws on malformed XML, so getting a Document back is itself the
        // well-formedness check.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        assertEquals("tracing", doc.getDocumentElement().getNodeName());
        assertEquals("q1", doc.getElementsByTagName("op").item(0).getAttributes().getNamedItem("desc").getNodeValue());
        assertEquals("7", doc.getElementsByTagName("op").item(0).getAttributes().getNamedItem("instance").getNodeValue());
        assertEquals("42", doc.getElementsByTagName("Value").item(0).getTextContent());
        assertEquals("SELECT a FROM t WHERE b = 1", doc.getElementsByTagName("query").item(0).getTextContent());
        assertEquals("pushed to server", doc.getElementsByTagName("action").item(0).getTextContent());
        assertEquals("slice two", doc.getElementsByTagName("slice").item(0).getTextContent());
        assertEquals("b LIKE '%x'", doc.getElementsByTagName("SQL").item(0).getTextContent());
        // The exception's first attribute holds Throwable.toString() form, the class name followed
        // by ": " and the message.
        assertEquals("java.lang.IllegalStateException: boom", doc.getElementsByTagName("exception").item(0).getAttributes().item(0).getNodeValue());
        // Three completions are sent, yet exactly one execution_time element is expected.
        assertEquals(1, doc.getElementsByTagName("execution_time").getLength());
        assertEquals("a", doc.getElementsByTagName("ColumnName").item(0).getTextContent());
        assertEquals("hidden note", doc.getElementsByTagName("op").item(2).getAttributes().getNamedItem("desc").getNodeValue());
        // The file is compared with the string taken before closing, so closeTrace must write
        // exactly what getTraceOutput already returned.
        tracer.closeTrace();
        assertEquals(xml, Files.readString(file));
    }

    @Test
    void explainWritesTheHtmlPlan(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("plan.html");
        // Same constructor shape as the tracer: a number, a target file path and a flag.
        ExplainPlanFile explain = new ExplainPlanFile(1, file.toString(), false);
        runQuery(explain);
        String html = explain.toHtml();
        // No close call is made, so the file must already hold the full HTML by the time toHtml
        // returns.
        assertEquals(html, Files.readString(file));
        assertTrue(html.contains("<div class=\"node-title\">Prepare to execute</div>"), html);
        assertTrue(html.contains("node node-input"));
        assertTrue(html.contains("SELECT a FROM t WHERE b = 1"));
        assertTrue(html.contains("exception (IllegalStateException): boom"));
        // Single quotes inside the SQL are escaped as the numeric entity &#39; in the HTML.
        assertTrue(html.contains("b LIKE &#39;%x&#39;"));
        assertFalse(html.contains("hidden note"));
        assertFalse(html.contains("schema only"));
        // All of the sequence's events end up under a single child of the root node.
        assertEquals(1, explain.getRoot().children.size());
    }

    @Test
    void warningsChainAndErrorsMap() {
        SQLWarning root = new SQLWarning("first");
        // Both messages are chained after the existing warning and the same root object is
        // returned, giving a chain of first, second, third.
        SQLWarning chained = SqlExceptions.appendWarnings(root, List.of(new WarningMessage("second", "01000", 1, null),
                new WarningMessage("third", "01004", 2, null)));
        assertSame(root, chained);
        assertEquals("third", root.getNextWarning().getNextWarning().getMessage());
        // With no root warning, the first message becomes the returned warning.
        assertEquals("only", SqlExceptions.appendWarnings(null, List.of(new WarningMessage("only", "01000", 0, null))).getMessage());

        // Each pair is a server error code and the SQLState it should map to; the types array at
        // the same index gives the expected exception class.
        String[][] cases = { { "INVALID_SESSION_ID", "28000" }, { "NOT_FOUND", "42S02" }, { "MALFORMED_QUERY", "42000" },
                { "STRING_TOO_LONG", "22000" }, { "SERVER_UNAVAILABLE", "08S01" } };
        Class<?>[] types = { SQLClientInfoException.class, SQLNonTransientException.class, SQLNonTransientException.class,
                SQLDataException.class, SQLException.class };
        for (int i = 0; i < cases.length; i++) {
            WrappedException error = new WrappedException(new ErrorDetails.ErrorDetailsBuilder().code(400).message("bad")
                    .error(new ErrorInfo(cases[i][0], "detail " + i)).build());
            // The WrappedException is nested as the cause of a RuntimeException, so the mapping
            // must look through the wrapper's cause chain.
            SQLException sql = SqlExceptions.toSqlException(new RuntimeException(error));
            assertEquals(types[i], sql.getClass(), cases[i][0]);
            assertEquals(cases[i][1], sql.getSQLState());
            // The message comes from the ErrorInfo detail text, not from the builder's "bad"
            // message, while the error code comes from the builder's 400.
            assertEquals("detail " + i, sql.getMessage());
            assertEquals(400, sql.getErrorCode());
        }
        // With no server error code, the numeric string "1234" becomes the error code and the
        // state falls back to HY000.
        SQLException plain = SqlExceptions.toSqlException(new QueryException("1234", "no server code"));
        assertEquals("HY000", plain.getSQLState());
        assertEquals(1234, plain.getErrorCode());
        SQLException held = new SQLException("held", "S1000");
        // An SQLException carried by a holder in the cause is returned as the same instance, not
        // rebuilt.
        assertSame(held, SqlExceptions.toSqlException(new Exception(new SqlExceptionHolder(held))));
        // Keys are given in mixed case (Server, PORT, Database) and are joined as
        // host:port/database.
        assertEquals("myhost:443/db", assertDoesNotThrow(() -> SqlExceptions.formatConnectionUrl("Server=myhost;PORT=443;Database=db")));
        assertEquals("x", SqlExceptions.unwrap("x"));
        assertTrue(SqlExceptions.isWrapperFor("x", CharSequence.class));
    }

    @Test
    void resultHolderAndLogStore() throws Exception {
        List<String> log = new ArrayList<>();
        // Stub connection: the metadata calls return fixed values, and log records each call as
        // its category followed by the formatted message, so the test can compare what the holder
        // logs.
        Connection2 connection = new Connection2() {
            public DatasetSnapshot fetchForeignKeys(String c, String s, String t) { return null; }
            public DatasetSnapshot fetchExportedKeys(String c, String s, String t) { return null; }
            public ColumnInfo[] getColumns(String c, String s, String t) { return null; }
            public Dataset[] getForeignKeys(String c, String s, String t) { return null; }
            public Dataset[] getExportedKeys(String c, String s, String t) { return null; }
            public String getProductName() { return "Wave"; }
            public String getProductVersion() { return "1"; }
            public int getApiVersion() { return 5; }
            public String getBaseUrl() { return "/logs"; }
            public void log(int level, LogCategory category, String message, Object[] args) {
                log.add(category + " " + ErrorFactory.format(message, args));
            }
        };
        connection.id = "c1";
        Row row = new Row();
        row.add("Name", "Acme");
        row.add("Amount", "12");
        // Seeds the session's LastResultInfo with one row; the holder's first fetch reads these
        // rows.
        connection.getSession().setValues("LastResultInfo", new Row[] { row });
        QueryResultHolder holder = new QueryResultHolder(connection);
        assertEquals(1, holder.getOrFetchResults().size());
        holder.setResults(FieldDescriptor.named("x").build(), "r1", holder.fetchResults(), 1);
        // Logging is tied to the field name given in setResults ("x"), so any other name gives
        // null and logs nothing.
        assertNull(holder.logLastResults("other"));
        assertEquals(1, holder.logLastResults("x").size());
        // The row is logged once, as "name : value" pairs joined by " ; " and ending in CRLF,
        // under the RESULTS category.
        assertEquals(List.of("RESULTS [LastResults] Name : Acme ; Amount : 12\r\n"), log);
        holder.reset();
        // After reset, the row count reads -1, not 0.
        assertEquals(-1, holder.getTotalRows());

        List<String> sunk = new ArrayList<>();
        // The sink receives the connection id, the message type and the text for each stored
        // message.
        LogMessageStore store = new LogMessageStore(new ResourceOpener(connection, (id, type, message) -> sunk.add(id + "/" + type + "/" + message)));
        store.setMessage("Error", "failed");
        store.setMessage("info", "ok");
        // "Error" was stored but is read back as "error", and the sink also records it as "error",
        // so types are lowercased on the way in.
        assertEquals("failed", store.getMessage("error", false));
        assertNull(store.getMessage("other", false));
        assertEquals(List.of("c1/error/failed", "c1/info/ok"), sunk);
        // A child lookup with true returns the store itself, not a new object.
        assertSame(store, store.getChild("x", true));
        // Two messages were set, yet listing from the empty key is expected to give three keys.
        assertEquals(3, store.listKeys("", false).size());
    }
}

/*
 * Immutable pairs of message text and a debug flag, with a fixed set of predefined messages and
 * short fragments for log text about query pushing, slicing and evaluation. Some constants such as
 * QUOTE, MSEC, COLON_NEWLINE and SEMICOLON_SPACE hold only punctuation or a unit and read as text
 * only next to other pieces. withText and appendText return new instances that keep the debug
 * flag, so the shared constants themselves are never changed.
 */
package VelroRia;

public class MessageTemplate
{
   public static final MessageTemplate ALIASES_REMOVED = new MessageTemplate("Aliases were removed from the original query", true);
   public static final MessageTemplate COMPOSED_QUERY_PUSH = new MessageTemplate("Composed query to push ", true);
   public static final MessageTemplate COLON_NEWLINE = new MessageTemplate(": \n", true);
   public static final MessageTemplate RE_ENTERING_EXEC_MODEL = new MessageTemplate("(re-entering ExecModel for evaluation) ", true);
   public static final MessageTemplate SCHEMA_ONLY = new MessageTemplate("(schema only) ", true);
   public static final MessageTemplate CONTINUE_PENDING_SLICES = new MessageTemplate("Continue with pending slices", true);
   public static final MessageTemplate SQL_COLUMN = new MessageTemplate("\t\tSqlColumn: ", true);
   public static final MessageTemplate EMPTY_SELECT_EXPANDED = new MessageTemplate("Empty SELECT list is expanded implicitly with:\"\n", true);
   public static final MessageTemplate EXEC_MODEL_NEW_QUERY = new MessageTemplate("ExecModel is going to execute new query", true);
   /**
    * One of the few constants created with debug false, along with the metadata, IN sub-query,
    * slicing and SQL engine messages.
    */
   public static final MessageTemplate EXECUTING_H_SLICED = new MessageTemplate("Executing h-sliced query! Composing united result set with slices", false);
   public static final MessageTemplate FIX_UNIQUE_ALIAS = new MessageTemplate("FixUniqueAlias normalization was applied to the query.", true);
   public static final MessageTemplate IMPLICIT_COLUMN_NULL = new MessageTemplate("Implicitly queried column replaced with NULL constant.", true);
   public static final MessageTemplate METADATA_FOR_SLICES = new MessageTemplate("Initializing metadata for the slices", true);
   public static final MessageTemplate META_QUERY_CONTEXT = new MessageTemplate("Look for meta-query context with meta-query evaluation", true);
   public static final MessageTemplate MOCKED_QUERY_PUSHED = new MessageTemplate("Part of the mocked query pushed directly to provider: ", true);
   public static final MessageTemplate MOCK_EMPTY_SELECT = new MessageTemplate("Mocking with nested query having an empty SELECT list.", true);
   public static final MessageTemplate NEWLINE = new MessageTemplate("\n", true);
   public static final MessageTemplate NO_PENDING_SLICES = new MessageTemplate("There are no pending slices", true);
   public static final MessageTemplate PUSHED_QUERY_METADATA = new MessageTemplate("Pushed query replaced with metadata request:\n\t", false);
   public static final MessageTemplate SCHEMA_ONLY_EMPTY = new MessageTemplate("Pushed query assigned with CCmdBehavior.SCHEMA_ONLY because the empty resultset is expected:\n\t", true);
   public static final MessageTemplate PUSHING_TO_TOP = new MessageTemplate("Pushing query to the top IDataAccess recursively", true);
   public static final MessageTemplate PUSHING_SLICE = new MessageTemplate("Pushing slice query to the driver", true);
   /**
    * Followed by a number and MSEC, this reads for example "Query has been evaluated in 12 msec".
    */
   public static final MessageTemplate EVALUATED_IN = new MessageTemplate("Query has been evaluated in ", true);
   public static final MessageTemplate MSEC = new MessageTemplate(" msec", true);
   /**
    * Opens a quote that QUOTE can close, giving for example "Querying meta-data of table
    * 'Orders'".
    */
   public static final MessageTemplate QUERYING_METADATA = new MessageTemplate("Querying meta-data of table '", true);
   public static final MessageTemplate QUOTE = new MessageTemplate("'", true);
   public static final MessageTemplate RESOLVING_SUBQUERY = new MessageTemplate("Resolving sub-query:\n\t", true);
   public static final MessageTemplate RESOLVING_SUBQUERY_IN = new MessageTemplate("Resolving sub-query in IN (SELECT ...) filter", false);
   public static final MessageTemplate CONSUMED_BY_ALIAS = new MessageTemplate("consumed by alias: ", true);
   public static final MessageTemplate SHARED_RESULT_SET = new MessageTemplate("Shared result set for data source name: ", true);
   public static final MessageTemplate INSTANTIATED_FOR_ALIAS = new MessageTemplate("instantiated for alias: ", true);
   public static final MessageTemplate SEMICOLON_SPACE = new MessageTemplate("; ", true);
   public static final MessageTemplate SLICED_METADATA = new MessageTemplate("Sliced pushed query replaced with metadata request", false);
   public static final MessageTemplate SLICED_FULLY_UNITED = new MessageTemplate("Sliced result set will be fully united [unknown key value to group by]", false);
   public static final MessageTemplate SLICED_GROUPED_BY = new MessageTemplate("Sliced result set will be grouped by key value: ", false);
   public static final MessageTemplate SQL_ENGINE_RESOLVED = new MessageTemplate("SQL engine resolved query parameters.", false);
   public static final MessageTemplate SLICING_FAILED = new MessageTemplate("Slicing the pushed query vertically did not succeed: ", false);
   public static final MessageTemplate SLICING = new MessageTemplate("Slicing the pushed query vertically: ", false);
   public static final MessageTemplate WHERE_EMPTY = new MessageTemplate("WHERE optimization resulted to the empty filter", true);
   /**
    * Appended in the order WHERE_REARRANGED, new text, CRITERIA_OLD, old text, CRITERIA_CLOSE, the
    * quotes pair up as "...as: 'a' [the old was 'b']".
    */
   public static final MessageTemplate CRITERIA_OLD = new MessageTemplate("' [the old was '", true);
   public static final MessageTemplate WHERE_REARRANGED = new MessageTemplate("WHERE optimization rearranged the criteria chunk as: '", true);
   public static final MessageTemplate CRITERIA_CLOSE = new MessageTemplate("']", true);
   private final String text;
   /**
    * Flag given at construction and exposed through isDebug; no method changes it.
    */
   private final boolean debug;

   /**
    * Public, so callers can build ad hoc templates besides the constants and factories.
    */
   public MessageTemplate(String text, boolean debug) {
      this.text = text;
      this.debug = debug;
   }

   /**
    * Builds a template with debug false; debugOf is the same with debug true.
    */
   public static MessageTemplate of(String text) {
      return new MessageTemplate(text, false);
   }

   public static MessageTemplate debugOf(String text) {
      return new MessageTemplate(text, true);
   }

   public String getText() {
      return this.text;
   }

   public boolean isDebug() {
      return this.debug;
   }

   /**
    * Keeps the debug flag of this template and swaps only the text.
    */
   public MessageTemplate withText(String newText) {
      return new MessageTemplate(newText, this.debug);
   }

   /**
    * Concatenates onto a new instance, so QUERYING_METADATA.appendText("Orders") yields "Querying
    * meta-data of table 'Orders" with debug true while the constant stays unchanged; a null suffix
    * adds the text "null".
    */
   public MessageTemplate appendText(String suffix) {
      return new MessageTemplate(this.text + suffix, this.debug);
   }
}

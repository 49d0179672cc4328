package VelroRia;

/**
 * A {@link TableVisitContext} under the name the criteria visitors use.
 */
public class VisitorState extends TableVisitContext {
}

package VelroRia;

/**
 * The kinds of criteria visitor.
 */
public enum VisitorKind {
    /**
     * The single constant; code switching on VisitorKind only ever sees this value.
     */
    CriteriaWithNot
}

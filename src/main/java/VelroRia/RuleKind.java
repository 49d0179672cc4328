package VelroRia;

/**
 * The kinds of rule visitor.
 */
public enum RuleKind {
    /**
     * The only kind; another kind of rule needs its own constant here.
     */
    EquiInnerJoin
}

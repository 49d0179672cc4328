package VelroRia;

/**
 * The kinds of join rewrite step.
 */
public enum RewriteKind {
    /**
     * The only kind; another kind of step needs its own constant here.
     */
    SemiAntiJoinEXISTS
}

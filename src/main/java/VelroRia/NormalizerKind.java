package VelroRia;

/**
 * The kinds of normalizer rule.
 */
public enum NormalizerKind {
    DistinctLimitNormalizer
}

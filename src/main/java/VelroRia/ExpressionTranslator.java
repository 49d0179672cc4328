package VelroRia;

/**
 * The errors of translating expressions.
 */
public class ExpressionTranslator {

    /**
     * An expression that no translation can take, which a filter translation rethrows.
     */
    public static class ExpressionException extends TranslationException {
    }
}

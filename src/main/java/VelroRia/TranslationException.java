package VelroRia;

/**
 * An error of translating a query; its kinds mark errors that a translation step handles.
 */
public class TranslationException extends QueryException {

    /**
     * Every instance has the same category and message.
     */
    public TranslationException() {
        super("Translation", "The expression could not be translated.");
    }
}

package VelroRia;

/**
 * A header of a message, which writes itself in its encoded form.
 */
abstract class HeaderBase {

    /**
     * Appends this header's encoded form to the given buffer.
     */
    public abstract void writeTo(TextBuffer buffer);
}

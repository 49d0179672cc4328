package VelroRia;

/**
 * Sets the value of token type 4 in the context, as {@link Type1Handler} does.
 */
class Type4Handler extends Type1Handler {

    /**
     * The value is stored under whatever type the token has; it is not checked to be 4.
     */
    public Type4Handler(AbstractBinaryCodec codec, ParseContext context) {
        super(codec, context);
    }
}

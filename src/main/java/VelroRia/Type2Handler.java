package VelroRia;

/**
 * Sets the value of token type 2 in the context, as {@link Type1Handler} does.
 */
class Type2Handler extends Type1Handler {

    /**
     * The value is stored under whatever type the token has; it is not checked to be 2.
     */
    public Type2Handler(AbstractBinaryCodec codec, ParseContext context) {
        super(codec, context);
    }
}

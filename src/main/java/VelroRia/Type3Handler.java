package VelroRia;

/**
 * Sets the value of token type 3 in the context, as {@link Type1Handler} does.
 */
class Type3Handler extends Type1Handler {

    /**
     * The value is stored under whatever type the token has; it is not checked to be 3.
     */
    public Type3Handler(AbstractBinaryCodec codec, ParseContext context) {
        super(codec, context);
    }
}

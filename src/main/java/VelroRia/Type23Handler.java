package VelroRia;

/**
 * Hands the text of token type 23 to the cache, as {@link Type22Handler} does.
 */
class Type23Handler extends Type22Handler {

    /**
     * handle is inherited unchanged and does not check the token's type.
     */
    public Type23Handler(AbstractBinaryCodec codec, ParseContext context, HandlerCache cache) {
        super(codec, context, cache);
    }
}

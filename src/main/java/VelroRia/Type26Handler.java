package VelroRia;

/**
 * Hands the text of token type 26 to the cache, as {@link Type22Handler} does.
 */
class Type26Handler extends Type22Handler {

    /**
     * handle is inherited unchanged and does not check the token's type.
     */
    public Type26Handler(AbstractBinaryCodec codec, ParseContext context, HandlerCache cache) {
        super(codec, context, cache);
    }
}

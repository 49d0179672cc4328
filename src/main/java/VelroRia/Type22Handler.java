package VelroRia;

/**
 * Hands the token's text to the cache, as a message.
 */
class Type22Handler extends Type1Handler {

    protected final HandlerCache cache;

    public Type22Handler(AbstractBinaryCodec codec, ParseContext context, HandlerCache cache) {
        super(codec, context);
        this.cache = cache;
    }

    @Override
    public Result handle(Token token) {
        // Unlike Type1Handler, this leaves the context unchanged; only the cache gets the text.
        cache.handle(token.getText());
        return new Result(token.getText());
    }
}

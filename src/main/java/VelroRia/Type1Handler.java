package VelroRia;

/**
 * Sets the value of its token type in the context to the token's text.
 */
class Type1Handler implements Handler {

    protected final AbstractBinaryCodec codec;
    protected final ParseContext context;

    public Type1Handler(AbstractBinaryCodec codec, ParseContext context) {
        this.codec = codec;
        this.context = context;
    }

    @Override
    public Result handle(Token token) {
        // The value is keyed by the token's own type, so a later token of that type replaces it.
        context.put(token.getType(), token.getText());
        return new Result(token.getText());
    }
}

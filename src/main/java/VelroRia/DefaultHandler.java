package VelroRia;

/**
 * Takes the tokens no other handler takes, and leaves them.
 */
class DefaultHandler implements Handler {

    public DefaultHandler(AbstractBinaryCodec codec, ParseContext context) {
    }

    @Override
    public Result handle(Token token) {
        // The token is not looked at; each call answers a new EmptyResult.
        return new EmptyResult();
    }
}

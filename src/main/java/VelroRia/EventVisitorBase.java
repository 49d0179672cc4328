package VelroRia;

/**
 * A {@link Handler} that processes each token as an event of its codec, logging to the codec's log.
 */
abstract class EventVisitorBase implements Handler {

    protected final AbstractBinaryCodec owner;
    protected final TransportConfig config;
    protected final ComponentImpl logger;

    protected EventVisitorBase(AbstractBinaryCodec codec, TransportConfig config) {
        this.owner = codec;
        this.config = config;
        // The codec's own logger, so log and level follow the codec's.
        this.logger = codec.impl;
    }

    public abstract VisitResult process(ProtocolEvent event) throws Exception;

    @Override
    public Result handle(Token token) throws Exception {
        // A Token is a ProtocolEvent, so each token goes through process.
        return process(token);
    }
}

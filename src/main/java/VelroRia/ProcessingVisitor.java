/*
 * Visitor that logs each protocol event's type name and text at level 2 under the owner's name,
 * passes the text to the handler, and returns an empty result.
 */
package VelroRia;

final class ProcessingVisitor extends EventVisitorBase {
	private final MessageHandler handler;

	public ProcessingVisitor(AbstractBinaryCodec codec, TransportConfig config, MessageHandler handler) {
		super(codec, config);
		this.handler = handler;
	}

	@Override
	public VisitResult process(ProtocolEvent event) throws Exception {
		logger.log(2, owner.getName(), ProtocolEvent.describe(event.getType()) + " " + event.getText());
		// The handler receives only the text; the event type appears only in the log line.
		this.handler.handle(event.getText());
		return new EmptyResult();
	}
}

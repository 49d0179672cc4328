/*
 * Routes each token to a handler picked by its integer type from a fixed table built once in the
 * constructor. Types 1 to 4 and 22 to 26 get their own handlers, the latter five sharing one
 * HandlerCache; the other listed types share a single DefaultHandler, and slot 126 serves as the
 * fallback.
 */
package VelroRia;

final class HandlerDispatcher implements Handler
{
   private final AbstractBinaryCodec codec;
   private final HandlerCache cache = new HandlerCache();
   private ParseContext context;
   /**
    * 127 slots, indices 0 to 126; types not assigned in initHandlers stay null and are routed to
    * slot 126 at dispatch.
    */
   private Handler[] handlers = new Handler[127];

   public HandlerDispatcher(final AbstractBinaryCodec c, final ParseContext ctx) {
      this.codec = c;
      this.context = ctx;
      this.initHandlers();
   }

   /**
    * Slot 126 must be filled here because handle relies on it for every unknown type; 29 and 30
    * and 32 to 125 are left null.
    */
   private void initHandlers() {
      DefaultHandler defaultHandler = new DefaultHandler(this.codec, this.context);
      this.handlers[0] = defaultHandler;
      this.handlers[1] = new Type1Handler(this.codec, this.context);
      this.handlers[2] = new Type2Handler(this.codec, this.context);
      this.handlers[3] = new Type3Handler(this.codec, this.context);
      this.handlers[4] = new Type4Handler(this.codec, this.context);
      this.handlers[5] = defaultHandler;
      this.handlers[6] = defaultHandler;
      this.handlers[7] = defaultHandler;
      this.handlers[8] = defaultHandler;
      this.handlers[9] = defaultHandler;
      this.handlers[10] = defaultHandler;
      this.handlers[11] = defaultHandler;
      this.handlers[12] = defaultHandler;
      this.handlers[13] = defaultHandler;
      this.handlers[14] = defaultHandler;
      this.handlers[15] = defaultHandler;
      this.handlers[16] = defaultHandler;
      this.handlers[17] = defaultHandler;
      this.handlers[18] = defaultHandler;
      this.handlers[19] = defaultHandler;
      this.handlers[20] = defaultHandler;
      this.handlers[21] = defaultHandler;
      this.handlers[31] = defaultHandler;
      this.handlers[22] = new Type22Handler(this.codec, this.context, this.cache);
      this.handlers[23] = new Type23Handler(this.codec, this.context, this.cache);
      this.handlers[24] = new Type24Handler(this.codec, this.context, this.cache);
      this.handlers[25] = new ProcessingVisitor(this.codec, this.context, this.cache);
      this.handlers[26] = new Type26Handler(this.codec, this.context, this.cache);
      this.handlers[27] = defaultHandler;
      this.handlers[28] = defaultHandler;
      this.handlers[126] = defaultHandler;
   }

   @Override
   public Result handle(final Token token) throws Exception {
      Handler h = null;
      // Token types outside the table fall back to the default handler
      if (token.getType() >= this.handlers.length) {
         h = this.handlers[126];
      }
      else {
         h = this.handlers[token.getType()];
      }
      if (null == h) {
         h = this.handlers[126];
      }
      return h.handle(token);
   }
}

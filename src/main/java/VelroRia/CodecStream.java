/*
 * Streams bytes through an encoder or decoder chosen by format (plain, zlib or gzip) and hands
 * results to a DataListener and, during flush or finish, to an internal accumulator. Callers
 * supply bytes with setInput; flushOutput encodes them into an in-memory buffer and emits what was
 * produced, while processInput feeds them first to a header codec and then through a decoding
 * stream, emitting decoded chunks. Format, level and finalizing must be set before the first
 * encode or decode, because the encoder, header codec and decoder are created once and then
 * reused. finish and flush clear the accumulator and switch collection on only for their own call,
 * so getOutput returns what that call produced.
 */
package VelroRia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CodecStream extends StreamBase
{
   public static int FORMAT_PLAIN = 0;
   public static int FORMAT_ZLIB = 1;
   public static int FORMAT_GZIP = 2;
   /**
    * Compared against the FORMAT_ constants; the constructor leaves it at FORMAT_PLAIN.
    */
   public int format;
   /**
    * setInput replaces this array rather than adding to it; flushOutput and processInput null it
    * once its bytes are used.
    */
   private byte[] pendingInput;
   private String name;
   private DataListener listener;
   private ByteArrayOutputStream raw;
   private OutputStream out;
   private BufferedInput inputBuffer;
   private DecodingInputStream decoder;
   private boolean collecting;
   private ByteAccumulator collected;
   /**
    * Header codec for the decode path, picked by format in processInput; any format other than
    * gzip or zlib gets PassthroughCodec.
    */
   private PassthroughCodec encoder;
   private int level;
   private boolean finalizing;

   /**
    * The first argument becomes the listener only when it is a DataListener; otherwise no listener
    * is attached.
    */
   public CodecStream(Object name, Object callback) {
      super(callback);
      this.format = 0;
      this.pendingInput = null;
      this.name = "";
      this.listener = null;
      this.raw = null;
      this.out = null;
      this.inputBuffer = null;
      this.decoder = null;
      this.collecting = false;
      this.collected = new ByteAccumulator();
      this.encoder = null;
      // Compression level handed to the encoder when createEncoder builds it.
      this.level = 4;
      this.finalizing = false;
      if (name instanceof DataListener) {
         this.listener = (DataListener)name;
      }

   }

   public void setLevel(int level) {
      this.level = level;
   }

   public void setFinalizing(boolean finalizing) {
      this.finalizing = finalizing;
   }

   public void setFormat(int format) {
      this.format = format;
   }

   private DecodingInputStream createDecoder(InputStream in) {
      try {
         DecodingInputStream dec = null;
         if (this.format == FORMAT_GZIP) {
            dec = new GzipDecodingStream(in);
         } else if (this.format == FORMAT_ZLIB) {
            dec = new ZlibInputStream(in, false);
            ((ZlibInputStream)dec).setRawMode(true);
         } else if (this.format == FORMAT_PLAIN) {
            dec = new DecodingInputStream(in);
         }

         if (dec != null) {
            dec.setFinalizing(this.finalizing);
         }

         return dec;
      } catch (IOException e) {
         throw new JoseException(e);
      }
   }

   private OutputStream createEncoder(OutputStream dest) {
      EncodingOutputStream enc = null;
      if (this.format == FORMAT_GZIP) {
         enc = new GzipEncodingStream(dest);
      } else if (this.format == FORMAT_ZLIB) {
         enc = new ZlibOutputStream(dest);
      } else if (this.format == FORMAT_PLAIN) {
         enc = new EncodingOutputStream(dest);
      }

      if (enc != null) {
         enc.setFinalizing(this.finalizing);
         enc.setLevel(this.level);
      }

      return enc;
   }

   /**
    * Each call emits only the bytes encoded since the previous call, because raw is reset
    * afterwards. On the final pass the encoder is flushed and closed before emitting so its
    * trailing bytes reach raw, and both encoder and buffer are dropped so a later call starts a
    * new stream.
    */
   public void flushOutput(boolean finalPass) throws JoseException {
      try {
         if (this.out == null) {
            if (this.raw == null) {
               this.raw = new ByteArrayOutputStream();
            }

            this.out = this.createEncoder(this.raw);
         }

         if (this.pendingInput != null && this.pendingInput.length > 0) {
            this.out.write(this.pendingInput, 0, this.pendingInput.length);
            this.pendingInput = null;
         }

         if (finalPass) {
            this.out.flush();
            this.out.close();
            this.out = null;
         }

         this.emitOutput(this.raw.toByteArray());
         if (finalPass) {
            this.raw = null;
         } else {
            this.raw.reset();
         }

      } catch (IOException e) {
         throw new JoseException(e);
      }
   }

   /**
    * Until the header codec reports ready, every pending array goes to consumeHeader; if it is
    * still not ready the array is dropped, and once ready only bytes from the consumed offset on
    * enter the buffer. For example a 20-byte input whose header takes 10 bytes contributes its
    * last 10 bytes. Later inputs are appended whole.
    */
   public void processInput() throws JoseException {
      try {
         if (this.inputBuffer == null) {
            this.inputBuffer = new BufferedInput();
         }

         if (this.encoder == null) {
            if (FORMAT_GZIP == this.format) {
               this.encoder = new GzipCodec();
            } else if (FORMAT_ZLIB == this.format) {
               this.encoder = new ZlibCodec();
            } else {
               this.encoder = new PassthroughCodec();
            }
         }

         if (!this.encoder.isReady()) {
            if (this.pendingInput == null) {
               return;
            }

            int consumed = this.encoder.consumeHeader(this.pendingInput, 0, this.pendingInput.length);
            if (!this.encoder.isReady()) {
               this.pendingInput = null;
               return;
            }

            this.inputBuffer.appendRange(this.pendingInput, consumed, this.pendingInput.length);
            this.pendingInput = null;
         }

         if (this.pendingInput != null && this.pendingInput.length > 0) {
            this.inputBuffer.append(this.pendingInput);
            this.pendingInput = null;
         }

         // The decoder reads from inputBuffer, so bytes appended to the buffer on later calls
         // become visible to the same decoder.
         if (this.decoder == null) {
            this.decoder = this.createDecoder(this.inputBuffer);
            this.decoder.setStreaming(true);
            this.decoder.setLenient(true);
         }

         // One 1 MiB scratch array is reused for every read; emitChunk copies out of it, so
         // listeners never see later overwrites.
         byte[] chunk = new byte[1048576];

         while(this.decoder.available() > 0) {
            int count = this.decoder.read(chunk, 0, chunk.length);
            if (count <= 0) {
               break;
            }

            this.emitChunk(chunk, 0, count);
         }

         // Compacting after draining keeps the buffer from holding bytes the decoder has already
         // read.
         this.inputBuffer.compact();
      } catch (IOException e) {
         throw new JoseException(e);
      }
   }

   public void setInput(byte[] input) {
      this.pendingInput = input;
   }

   private void emitOutput(byte[] data) {
      if (data != null && data.length > 0) {
         if (this.collecting) {
            this.collected.append(data);
         }

         if (this.listener != null) {
            this.listener.onEncoded(data);
         }
      }

   }

   /**
    * Copies the valid range into its own array; zero length or an empty source emits nothing.
    */
   private void emitChunk(byte[] data, int offset, int length) {
      if (data != null && data.length > 0) {
         if (length > 0) {
            byte[] chunk = new byte[length];
            System.arraycopy(data, offset, chunk, 0, length);
            if (this.collecting) {
               this.collected.append(chunk);
            }

            if (this.listener != null) {
               this.listener.onDecoded(chunk);
            }
         }
      }

   }

   @Override
   public void report(int error, String text) {
      if (this.listener != null) {
         this.listener.onError(error, text);
      }

   }

   public byte[] getOutput() {
      return this.collected.toByteArray();
   }

   /**
    * The finally block turns collection off even when encoding throws.
    */
   public void finish() {
      try {
         this.collecting = true;
         this.collected.reset();
         this.flushOutput(true);
      } finally {
         this.collecting = false;
      }

   }

   public void flush() {
      try {
         this.collecting = true;
         this.collected.reset();
         this.processInput();
      } finally {
         this.collecting = false;
      }

   }
}

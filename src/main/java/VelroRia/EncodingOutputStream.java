/*
 * Output stream that passes written bytes through a CompressionEncoder into an OutputStreamSink
 * around the given stream. Subclasses can hook onStart, which runs once before the first write, or
 * at close if nothing was written, and onFinish, which runs after the encoder finishes and before
 * the sink is flushed and closed.
 */
package VelroRia;

import java.io.IOException;
import java.io.OutputStream;

class EncodingOutputStream extends OutputStream {

  protected CompressionEncoder encoder = null;


  protected DataSink sink = null;

	protected boolean started = false;

	boolean closed = true;

	public EncodingOutputStream() {

		sink = null;
		encoder = null;
		closed = false;
		
	}

	public EncodingOutputStream(OutputStream output) {

		sink = new OutputStreamSink(output,null);
		encoder = new CompressionEncoder(sink);
		started = false;
		closed = false;
		
	}

	// Passes the finalizing flag on to the sink.
	void setFinalizing(boolean isFinalizing) 
	{
	  if(sink !=null) {
		sink.setFinalizing(isFinalizing);
	  }
	}
		
	// Sets the compression level on the encoder.
	void setLevel(int level) {
		encoder.setLevel(level);
	}

	protected void onStart() throws IOException{
	}

	protected void onFinish() throws IOException {
	}

	@Override
	public void write(final int b) throws IOException {
		// Single bytes go through the array path, so the closed check, onStart and encoding stay
		// in one place.
		byte[] bytes = new byte[1];

		bytes[0] = (byte) b;

		write(bytes, 0, 1);
	}

	@Override
	public void write(final byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	@Override
	public void write(final byte[] data, final int offset, final int len) throws IOException {
		if (closed) {
			throw new IOException("Output stream was already closed.");
		}

		// Rejects ranges outside data, e.g. offset 4 with len 8 on a 10-byte array.
		if ((offset < 0) || (offset + len > data.length)) {
			throw new ArrayIndexOutOfBoundsException(
					"Array index out of bounds.");
		}

		if (!started) {
			onStart();

			started = true;
		}

		encoder.write(data, offset, len);
	}

	@Override
	public void close() throws IOException {
		// Closing twice does nothing.
		if (closed) {
			return;
		}

		if (!started) {
			onStart();
		}

		// closed is set and the sink is closed in finally, so a failing finish still leaves the
		// stream closed.
		try {
			encoder.finish();

			onFinish();

			sink.flush();
		} finally {
			closed = true;

			sink.close();
		}
	}

	@Override
	public void flush() throws IOException {
		// Flushing after close is an error, unlike a second close.
		if (closed) {
			throw new IOException("Output stream was already closed.");
		}

		encoder.flush();
		sink.flush();
	}

	// Changes the compression level through the encoder while data is being written
	protected void setLevelInternal(int level) throws IOException {
		encoder.changeLevel(level);
	}

}

/*
 * Holds one decoded frame, which read fills from a FrameReader as a code, an optional message,
 * headers and a payload, in that order.
 */
package VelroRia;

class Frame {
	public int code = 0;
	public String message = null;
	public HeaderList headers = new HeaderList();
	public byte[] payload = Defaults.DEFAULT_PAYLOAD;

	public void read(FrameReader reader, int start) {
		reader.begin(start);
		this.code = reader.readInt();
		// The message is read only when the next value has type 6; otherwise it keeps its previous
		// value.
		if (reader.peekType() == 6) {
			this.message = reader.readString();
		}

		this.headers.readFrom(reader);
		this.payload = reader.readBytes();
		reader.end();
	}
}

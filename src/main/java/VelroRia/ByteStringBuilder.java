package VelroRia;

public class ByteStringBuilder {
	private ByteArrayBuilder buffer = new ByteArrayBuilder();

	public int appendString(String text) {
		if (text != null)
			this.buffer.append(TextEncoding.toBytes(text));
		return 0;
	}

	public int appendPrefix(String text, int length) {
		if (length > 0) {
			this.buffer.append(TextEncoding.toBytes(text.substring(0, length)));
		}
		return 0;
	}

	public int appendBytes(byte[] bytes) {
		if (bytes != null)
			this.buffer.append(bytes);
		return 0;
	}

	public int appendBytesLength(byte[] bytes, int length) {
		if (length > 0)
			this.buffer.append(bytes, 0, length);
		return 0;
	}

	public int appendBytesRange(byte[] bytes, int offset, int length) {
		if (length > 0) {
			this.buffer.append(bytes, offset, offset + length);
		}
		return 0;
	}

	public int appendInt(int value) {
		this.buffer.append(TextEncoding.toBytes(value + ""));
		return 0;
	}

	public int assignString(String text) {
		if (text == null)
			text = "";
		this.buffer.set(TextEncoding.toBytes(text));
		return 0;
	}

	public int assignBytes(byte[] bytes) {
		if (bytes == null)
			return this.clear();
		this.buffer.set(bytes);
		return 0;
	}

	public int assignBytesLength(byte[] bytes, int length) {
		return this.assignBytesRange(bytes, 0, length);
	}

	public int assignBytesRange(byte[] bytes, int offset, int length) {
		if (bytes == null)
			return this.clear();
		else {
			if (length >= 0)
				this.buffer.set(bytes, offset, length);
			return 0;
		}
	}

	public int appendChar(char c) {
		this.buffer.append((byte) c);
		return 0;
	}

	public int appendByte(byte value) {
		this.buffer.append(value);
		return 0;
	}

	public int appendRange(int start, int end) {
		this.buffer.set(this.buffer.range(start, end));
		return 0;
	}

	public int assignPrefix(int length) {
		this.buffer.set(this.buffer.prefix(length));
		return 0;
	}

	public boolean equalsString(String text) {
		if (text == null)
			text = "";
		return this.getText().equals(text);
	}

	public boolean matchesBytes(byte[] bytes, int length) {
		if (bytes == null && this.getLength() == 0)
			return true;
		if (this.getLength() == length && bytes != null && bytes.length >= length) {
			return ByteArrayBuilder.regionMatches(this.buffer.toByteArray(), 0, bytes, 0, length);
		}
		return false;
	}

	public int appendBuilder(ByteStringBuilder other) {
		return this.appendBytesLength(other.getBytes(), other.getLength());
	}

	public int appendFrom(ByteString other) {
		return this.appendBytesLength(other.getBytes(), other.getLength());
	}

	public String getText() {
		return TextEncoding.toText(this.buffer.toByteArray());
	}

	public byte[] getBytes() {
		return this.buffer.toByteArray();
	}

	public byte[] getRawBytes() {
		return this.buffer.getBuffer();
	}

	public int clear() {
		this.buffer.clear();
		return 0;
	}

	public int getLength() {
		return this.buffer.length();
	}

	public int toLowerCase() {
		this.assignString(this.getText().toLowerCase());
		return 0;
	}

	public int parseInt() {
		return this.parseDigits(this.getText());
	}

	private int parseDigits(String text) {
		if (text != null && text.length() != 0) {
			int sign = 1;
			int index = 0;
			if ('-' == text.charAt(0)) {
				sign = -1;
				++index;
			}

			int value;
			for (value = 0; index < text.length(); ++index) {
				if (text.charAt(index) < '0' || text.charAt(index) > '9') {
					return sign * value;
				}

				value = 10 * value + (text.charAt(index) - '0');
			}

			return sign * value;
		} else {
			return 0;
		}
	}

	public byte[] getBytesAt(int index) {
		return index >= 0 && index < this.getLength() ? this.buffer.prefix(index) : null;
	}

	public char charAt(int index) {
		return index >= this.buffer.length() ? '\u0000' : (char) this.buffer.byteAt(index);
	}

	public int resizeTo(int length) {
		if (this.buffer.length() == length)
			return 0;
		else {
			if (this.buffer.length() > length) {
				return this.appendRange(0, length);
			}

			for (int size = this.buffer.length(); size < length; ++size) {
				this.appendChar(' ');
			}

			return 0;
		}
	}

	public void setLength(int length) {
		if (this.buffer.length() == length) {
			;
		} else {
			if (this.buffer.length() > length) {
				this.buffer.truncate(length);
			} else {
				this.buffer.append(new byte[length - this.buffer.length()]);
			}

		}
	}

	public int truncateTo(int length) {
		if (length > this.buffer.length())
			length = this.buffer.length();
		this.buffer.set(this.buffer.prefix(length));
		return 0;
	}

	public int decode() throws EngineException {
		this.buffer.set(TextEncoding.decode(this.buffer.toByteArray()));
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof String) {
			return this.equalsString((String) other);
		}
		return super.equals(other);
	}

	@Override
	public String toString() {
		return this.getText();
	}
}

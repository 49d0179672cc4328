/*
 * Base for named codec components that expose size, charset, type, header, index, attributes and
 * encoding, and hand out byte-sized ids from a counter.
 */
package VelroRia;

import java.nio.charset.Charset;

abstract class AbstractBinaryCodec extends NamedComponent {

	private byte counter;

	protected AbstractBinaryCodec(String name, String description, ComponentImpl impl) {
		super(name, description, impl);
	}

	public abstract int getSize();

	public abstract Charset getCharset();

	public abstract int getType();

	public abstract CodecHeader getHeader();

	public abstract CodecIndex getIndex();

	public abstract CodecAttributes getAttributes();

	public abstract CodecEncoding getEncoding();

	/**
	 * Pre-increments, so after setCounter(0) the first id is 1; being a byte, the counter wraps
	 * from 127 to -128.
	 */
	public byte nextId() {
		return ++counter;
	}

	public void setCounter(byte counter) {
		this.counter = counter;
	}

}

/*
 * Tests the binary record classes, the readers that fill objects from tagged byte data, dispatch
 * of tokens to handlers by type, and a list and a null sink. The nested Writer builds the input
 * the readers consume, so every read test depends on its layout matching DataReader's tags.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class BinaryRecordsTest {

    /** Writes the tagged values DataReader reads. */
    private static class Writer {
        /**
         * Each value is a one-byte tag from DataReader followed by a four-byte big-endian int,
         * ByteBuffer's default order; strings, byte arrays and structs put their length there and
         * then their bytes. Overfilling the 1024-byte buffer throws BufferOverflowException.
         */
        final ByteBuffer out = ByteBuffer.allocate(1024);

        Writer integer(int v) {
            out.put((byte) DataReader.INT).putInt(v);
            return this;
        }

        Writer string(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.put((byte) DataReader.STRING).putInt(b.length).put(b);
            return this;
        }

        Writer bytes(byte[] b) {
            out.put((byte) DataReader.BYTES).putInt(b.length).put(b);
            return this;
        }

        Writer struct(Writer inner) {
            // A struct puts the inner writer's bytes behind its length, so a struct holding
            // integer(3) takes 10 bytes: 5 for the struct tag and length, 5 for the integer.
            byte[] b = inner.toBytes();
            out.put((byte) DataReader.STRUCT).putInt(b.length).put(b);
            return this;
        }

        byte[] toBytes() {
            return java.util.Arrays.copyOf(out.array(), out.position());
        }
    }

    @Test
    void recordFieldsReadBack() {
        BinaryHeader header = new BinaryHeader();
        assertEquals(24, header.getLength());
        assertTrue(header.isSynced());
        assertFalse(header.isCompressed());
        // A start offset below the int range and negative flags check that these fields keep their
        // full width and sign.
        header.setStartOffset(-5_000_000_000L);
        header.setCompressed(true);
        header.setFlags(-7);
        assertEquals(-5_000_000_000L, header.getStartOffset());
        assertTrue(header.isCompressed());
        assertEquals(-7, header.getFlags());
        header.setSynced(false);
        assertFalse(header.isSynced());

        PackedRecord record = new PackedRecord();
        assertEquals(24, record.getLong1());
        assertTrue(record.getBit6() && record.getBit7());
        assertFalse(record.getBit0() || record.getBit5());
        assertEquals(0, record.getLong7());
        record.setLong6(Long.MAX_VALUE);
        record.setFlag8(true);
        assertEquals(Long.MAX_VALUE, record.getLong6());
        assertTrue(record.getFlag8());
    }

    @Test
    void readersFillFromBytes() {
        Writer frame = new Writer().integer(7).string("hello").integer(1).string("k").string("v").bytes(new byte[] { 1, 2 });
        byte[] data = new Writer().integer(99).struct(frame).toBytes();
        Frame f = new Frame();
        // The leading integer(99) takes 5 bytes, one tag and four value bytes, before the struct;
        // noMessage, whose struct comes first, is read with 0.
        f.read(new FrameReader(data), 5);
        assertEquals(7, f.code);
        assertEquals("hello", f.message);
        assertEquals("v", f.headers.get("k"));
        assertArrayEquals(new byte[] { 1, 2 }, f.payload);

        Frame noMessage = new Frame();
        // Here the integer 3 is followed directly by an integer 0 and empty bytes, with no string
        // where the first frame had its message, and message stays null.
        noMessage.read(new FrameReader(new Writer().struct(new Writer().integer(3).integer(0).bytes(new byte[0])).toBytes()), 0);
        assertNull(noMessage.message);

        byte[] block = new Writer().integer(4).integer(8).string("meta").bytes(new byte[] { 9 }).integer(1000).toBytes();
        DataReader reader = new DataReader(block);
        ReadableBlock b = new ReadableBlock();
        // block.length - 5 leaves out exactly the final integer(1000), and the readInt after it
        // shows the block read stopped right before it.
        b.read(reader, block.length - 5);
        assertEquals(4, b.header.id);
        assertEquals("meta", b.meta.name);
        assertArrayEquals(new byte[] { 9 }, b.bytes);
        assertEquals(1000, reader.readInt());

        Writer state = new Writer().integer(2).integer(5).integer(6);
        // The 49 zero bytes are put raw, with no tag, after the three tagged integers, and all of
        // them end up in body.data.
        state.out.put(new byte[49]);
        ReadableState s = new ReadableState();
        s.read(new DataReader(new Writer().struct(state).toBytes()));
        assertEquals(2, s.version);
        assertEquals(6, s.header.flags);
        assertEquals(49, s.body.data.length);

        // A struct holding a string where the frame's first integer is expected, and a frame with
        // its last two bytes cut off, are both refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> new Frame().read(new FrameReader(new Writer().struct(new Writer().string("x")).toBytes()), 0));
        byte[] cut = java.util.Arrays.copyOf(data, data.length - 2);
        assertThrows(IllegalStateException.class, () -> new Frame().read(new FrameReader(cut), 5));
    }

    /**
     * Its first argument, "codec", matches the "[codec]" prefix the test looks for in the log.
     */
    private static class Codec extends AbstractBinaryCodec {
        Codec(ComponentImpl impl) {
            super("codec", "test codec", impl);
        }

        public int getSize() { return 0; }
        public Charset getCharset() { return StandardCharsets.UTF_8; }
        public int getType() { return 0; }
        public CodecHeader getHeader() { return null; }
        public CodecIndex getIndex() { return null; }
        public CodecAttributes getAttributes() { return null; }
        public CodecEncoding getEncoding() { return null; }
    }

    @Test
    void tokensReachTheHandlerOfTheirType() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        ParseContext context = new ParseContext();
        HandlerDispatcher dispatcher = new HandlerDispatcher(new Codec(new ComponentImpl(new PrintStream(log, true), 2)), context);

        assertEquals("a", dispatcher.handle(new Token(3, "a")).getValue());
        assertEquals("a", context.get(3));
        assertEquals("b", dispatcher.handle(new Token(24, "b")).getValue());
        assertTrue(dispatcher.handle(new Token(25, "note")) instanceof EmptyResult);
        assertTrue(log.toString().contains("[codec] Event 25: note"), log.toString());
        // These other types, including 0 and 500, each give an EmptyResult, and type 5 leaves
        // nothing in the context.
        for (int type : new int[] { 0, 5, 29, 126, 500 }) {
            assertTrue(dispatcher.handle(new Token(type, "x")) instanceof EmptyResult);
        }
        assertNull(context.get(5));
    }

    @Test
    void listsAndSinks() {
        ItemList list = new ItemList();
        Item item = new Item("v", "label");
        list.add(item);
        assertSame(item, list.getItem(0));
        assertSame(item, list.getElement(0));
        assertFalse(NullSink.INSTANCE.isEnabled());
        // Writing to the null sink with null arguments must not throw.
        NullSink.INSTANCE.write(new Frame(), new byte[1], null, null);
    }
}

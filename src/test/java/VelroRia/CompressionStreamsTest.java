/*
 * Checks the compression and stream classes against the JDK's zip readers and writers and against
 * hand-built inputs, so each format is tested for compatibility and not only against itself. Other
 * tests cover chunked-body decoding, progress callbacks, ByteStringBuilder editing and base64
 * decoding, and block padding in EncryptingStream.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;

class CompressionStreamsTest {

    /**
     * 70 ASCII bytes repeated 50 times make 3500 highly repetitive bytes, which is why the gzip
     * check can demand fewer than 700 bytes of output.
     */
    private static final byte[] TEXT = "the quick brown fox jumps over the lazy dog, again and again and again"
            .repeat(50).getBytes(StandardCharsets.UTF_8);

    /**
     * One-shot compression with no listener: finish ends the stream and getOutput returns the
     * whole result.
     */
    private static byte[] compress(int format, byte[] data) {
        CodecStream codec = new CodecStream(null, null);
        codec.setFormat(format);
        codec.setLevel(9);
        codec.setInput(data);
        codec.finish();
        return codec.getOutput();
    }

    @Test
    void codecStreamRoundTripsEachFormat() throws IOException {
        byte[] plain = compress(CodecStream.FORMAT_PLAIN, TEXT);
        byte[] zlib = compress(CodecStream.FORMAT_ZLIB, TEXT);
        byte[] gzip = compress(CodecStream.FORMAT_GZIP, TEXT);
        assertTrue(gzip.length < TEXT.length / 5);
        // Plain format is raw deflate with no header or checksum, so it needs an Inflater created
        // in nowrap mode.
        assertArrayEquals(TEXT, new InflaterInputStream(new ByteArrayInputStream(plain), new Inflater(true)).readAllBytes());
        assertArrayEquals(TEXT, new InflaterInputStream(new ByteArrayInputStream(zlib)).readAllBytes());
        assertArrayEquals(TEXT, new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes());

        // The counter is both the format code and the array index, so this loop relies on
        // FORMAT_PLAIN, FORMAT_ZLIB and FORMAT_GZIP being 0, 1 and 2.
        for (int format = 0; format < 3; format++) {
            byte[] packed = new byte[][] { plain, zlib, gzip }[format];
            CodecStream codec = new CodecStream(null, null);
            codec.setFormat(format);
            codec.setInput(packed);
            codec.flush();
            assertArrayEquals(TEXT, codec.getOutput());
        }
    }

    @Test
    void codecStreamDecodesJdkGzipInPieces() throws IOException {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
            out.write(TEXT);
        }
        byte[] gzip = packed.toByteArray();
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        DataListener listener = new DataListener() {
            public void onEncoded(byte[] data) {
            }

            public void onDecoded(byte[] data) {
                decoded.writeBytes(data);
            }

            public void onError(int error, String text) {
            }
        };
        CodecStream codec = new CodecStream(listener, null);
        codec.setFormat(CodecStream.FORMAT_GZIP);
        codec.flush();
        // Seven-byte pieces split the gzip header, deflate data and trailer across calls, so the
        // decoder must keep its state between processInput calls.
        for (int i = 0; i < gzip.length; i += 7) {
            codec.setInput(java.util.Arrays.copyOfRange(gzip, i, Math.min(gzip.length, i + 7)));
            codec.processInput();
        }
        assertArrayEquals(TEXT, decoded.toByteArray());
    }

    @Test
    void encodingStreamsWriteWhatDecodingStreamsRead() throws IOException {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        EncodingOutputStream out = new GzipEncodingStream(gzip);
        out.setLevel(1);
        out.write(TEXT, 0, 100);
        out.flush();
        out.setLevelInternal(9);
        out.write(TEXT, 100, TEXT.length - 100);
        out.close();
        assertArrayEquals(TEXT, new GZIPInputStream(new ByteArrayInputStream(gzip.toByteArray())).readAllBytes());
        // After close, both write and flush fail with IOException.
        assertThrows(IOException.class, () -> out.write(1));
        assertThrows(IOException.class, out::flush);

        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (ZlibOutputStream z = new ZlibOutputStream(zlib)) {
            z.write(TEXT);
        }
        assertArrayEquals(TEXT, new ZlibInputStream(new ByteArrayInputStream(zlib.toByteArray()), false).readAllBytes());

        byte[] truncated = java.util.Arrays.copyOf(zlib.toByteArray(), 20);
        assertThrows(IOException.class, () -> new ZlibInputStream(new ByteArrayInputStream(truncated), false).readAllBytes());
        assertThrows(IOException.class, () -> new DecodingInputStream(new ByteArrayInputStream(new byte[] { (byte) 0xff, 1, 2 })).read());
    }

    @Test
    void blockInputStreamDecodesChunkedBody() throws IOException {
        // Chunk sizes are hex: 4 and 5 give "Wiki" and "pedia" (the ";name=x" extension is
        // skipped), and E is 14, exactly " in", two CRLFs and "chunks."; the zero chunk ends the
        // body.
        String body = "4\r\nWiki\r\n5;name=x\r\npedia\r\nE\r\n in\r\n\r\nchunks.\r\n0\r\n\r\n";
        InputStream in = new BlockInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Wikipedia in\r\n\r\nchunks.", new String(in.readAllBytes(), StandardCharsets.US_ASCII));

        // The size a promises ten bytes but only five follow; those five are returned and then end
        // of stream, with no error.
        InputStream truncated = new BlockInputStream(new ByteArrayInputStream("a\r\nshort".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("short", new String(truncated.readAllBytes(), StandardCharsets.US_ASCII));
        assertEquals(-1, truncated.read());

        InputStream bad = new BlockInputStream(new ByteArrayInputStream("zz\r\nabc".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(IOException.class, bad::read);
    }

    @Test
    void progressInputStreamReportsEachBlock() throws IOException {
        int[] blocks = { 0 };
        // Eight input bytes with the BitReader argument 3 must trigger the callback exactly twice.
        InputStream in = new ProgressInputStream(new BitReader(new ByteArrayInputStream("abcdefgh".getBytes()), 3), () -> blocks[0]++);
        StringBuilder read = new StringBuilder();
        for (int b = in.read(); b != -1; b = in.read()) {
            read.append((char) b);
        }
        assertEquals("abcdefgh", read.toString());
        assertEquals(2, blocks[0]);
    }

    @Test
    void byteStringBuilderBuildsComparesAndDecodes() throws EngineException {
        ByteStringBuilder b = new ByteStringBuilder();
        b.appendString("ab");
        // Offset 2 and length 2 add only "cd", so the text becomes "ab" + "cd" + "-12" + "!".
        b.appendBytesRange("xxcdxx".getBytes(), 2, 2);
        b.appendInt(-12);
        b.appendChar('!');
        assertEquals("abcd-12!", b.getText());
        assertTrue(b.equals("abcd-12!"));
        assertTrue(b.matchesBytes("abcd-12!".getBytes(), 8));
        assertFalse(b.matchesBytes("abcd-12?".getBytes(), 8));
        b.appendRange(4, 7);
        assertEquals(-12, b.parseInt());
        b.resizeTo(5);
        assertEquals("-12  ", b.toString());
        // Growing from three to four characters fills the new slot with NUL, not a space.
        b.truncateTo(3);
        b.setLength(4);
        assertEquals(4, b.getLength());
        assertEquals('\0', b.charAt(3));
        // decode skips the CRLF, so "aGVs" and "bG8=" join into "hello".
        b.assignString("aGVs\r\nbG8=");
        b.decode();
        assertEquals("hello", b.getText());
        b.assignString("not base64!");
        assertThrows(EngineException.class, b::decode);
    }

    @Test
    void encryptingStreamWritesPaddedBlocks() throws ComponentException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EncryptingStream stream = new EncryptingStream(16);
        stream.setSink(new OutputStreamSink(out, null));
        // Of twenty bytes, one full 16-byte block reaches the sink at once and four wait for
        // finish.
        stream.process("0123456789".getBytes(), 0, 10);
        stream.process("abcdefghij".getBytes(), 0, 10);
        assertEquals(16, out.size());
        // finish pads with 12 bytes of value 12, the pad length, to reach 32; the data bytes come
        // out as written.
        stream.finish();
        byte[] written = out.toByteArray();
        assertEquals(32, written.length);
        assertEquals("0123456789abcdefghij", new String(written, 0, 20));
        for (int i = 20; i < 32; i++) {
            assertEquals(12, written[i]);
        }
        EncryptingStream failing = new EncryptingStream(16);
        failing.setSink(new OutputStreamSink(new java.io.OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("The disk is full.");
            }
        }, null));
        // An IOException from the sink's stream surfaces as ComponentException.
        assertThrows(ComponentException.class, () -> failing.process(written, 0, 32));
    }
}

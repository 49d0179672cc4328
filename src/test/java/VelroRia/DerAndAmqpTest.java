/*
 * Checks DER output for an EC public key against the JDK's encoding, OID name lookups, a
 * PivotRecordCodec round trip with optional fields, ValueHolder reading of wrapped and bare
 * element lists, and the bytes ModifiedRejectOutcome produces for delivery outcomes. Expected
 * bytes are compared as hex strings, and the outcome tests also check that setters fail outside a
 * handler.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

class DerAndAmqpTest {

    private static final HexFormat HEX = HexFormat.of();

    /**
     * Turns a coordinate into exactly 32 big-endian bytes: a 33-byte toByteArray result with a
     * leading sign byte is copied from offset 1, and a 31-byte one lands at offset 1 behind a zero
     * byte.
     */
    private static byte[] fixed(java.math.BigInteger n) {
        byte[] b = n.toByteArray();
        byte[] out = new byte[32];
        System.arraycopy(b, Math.max(0, b.length - 32), out, Math.max(0, 32 - b.length), Math.min(32, b.length));
        return out;
    }

    @Test
    void ecPublicKeyInfoIsReadByTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();
        EcPublicKeyInfo info = new EcPublicKeyInfo();
        info.curveOid = "1.2.840.10045.3.1.7";
        // Uncompressed point: the 0x04 prefix, then X and Y at 32 bytes each, 65 bytes in all.
        info.publicKey = new byte[65];
        info.publicKey[0] = 4;
        System.arraycopy(fixed(key.getW().getAffineX()), 0, info.publicKey, 1, 32);
        System.arraycopy(fixed(key.getW().getAffineY()), 0, info.publicKey, 33, 32);
        DerWriter out = new DerWriter();
        info.writeTo(out);
        // The writer's output must equal the JDK's X.509 key encoding byte for byte and load back
        // into an equal key.
        assertArrayEquals(key.getEncoded(), out.toByteArray());
        assertEquals(key, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(out.toByteArray())));
        info.curveOid = "not.an.oid";
        assertThrows(EncodingException.class, () -> info.writeTo(new DerWriter()));

        assertEquals("2.16.840.1.101.3.4.2.1", AlgorithmOids.oidFromName("SHA-256"));
        assertEquals("1.2.840.113549.3.7", AlgorithmOids.oidFromName("3DESCBC"));
        assertEquals("SHA1RSA", AlgorithmOids.nameFromOid("1.2.840.113549.1.1.5"));
        // An OID with no known name comes back unchanged.
        assertEquals("1.2.3", AlgorithmOids.nameFromOid("1.2.3"));
    }

    @Test
    void pivotRecordRoundTripsWithOptionalMarkers() throws Exception {
        PivotRecordCodec record = new PivotRecordCodec();
        record.stringTable.value.strings.addAll(List.of("région", "b"));
        record.rowIndex.value = 300;
        record.colIndex.value = -2;
        record.dataBlock.contents = new byte[200];
        record.footerMark.setPresent(true);
        ByteOutput out = new ByteOutput();
        record.encode(out);
        byte[] bytes = out.toByteArray();
        assertEquals("3081", HEX.formatHex(bytes, 0, 2));

        PivotRecordCodec read = new PivotRecordCodec();
        // decode returns the number of bytes consumed, which must be the whole buffer.
        assertEquals(bytes.length, read.decode(bytes, 0));
        assertEquals(List.of("région", "b"), read.stringTable.value.strings);
        assertEquals(300, read.rowIndex.value);
        assertEquals(-2, read.colIndex.value);
        assertEquals(200, read.dataBlock.contents.length);
        // Markers never set decode as absent, while the footer set before encoding comes back
        // present and decoded.
        assertFalse(read.headerMark.isPresent());
        assertTrue(read.footerMark.isPresent() && read.footerMark.decoded);
        assertFalse(read.endMark.isPresent());

        PivotRecordCodec bare = new PivotRecordCodec();
        bare.stringTable.setPresent(false);
        ByteOutput plain = new ByteOutput();
        bare.encode(plain);
        PivotRecordCodec readBare = new PivotRecordCodec();
        readBare.decode(plain.toByteArray(), 0);
        assertFalse(readBare.stringTable.isPresent());
        // With the string table left out, the record still decodes and extBlock reports decoded.
        assertTrue(readBare.extBlock.decoded);

        byte[] cut = java.util.Arrays.copyOf(bytes, bytes.length - 1);
        PivotRecordCodec truncated = new PivotRecordCodec();
        // A buffer one byte short gives 0 and leaves decoded false instead of throwing.
        assertEquals(0, truncated.decode(cut, 0));
        assertFalse(truncated.decoded);

        ValueHolder holder = new ValueHolder();
        // Wrapped in an outer element, the two items land in complexValue; the bare form below
        // fills items directly.
        holder.read(new DerReader(HEX.parseHex("a0060201050401ff")));
        assertEquals(2, holder.complexValue.items.size());
        assertEquals(4, holder.complexValue.items.get(1).tag);
        ValueHolder list = new ValueHolder();
        list.read(new DerReader(HEX.parseHex("020105040100")));
        assertEquals(2, list.items.size());
        // An incomplete element makes read throw IllegalStateException instead of returning
        // partial items.
        assertThrows(IllegalStateException.class, () -> new ValueHolder().read(new DerReader(HEX.parseHex("0205"))));

        DefaultStatement element = new DefaultStatement();
        element.setTag(4);
        element.contents = new byte[] { 7 };
        DerWriter w = new DerWriter();
        element.writeTo(w);
        // Tag, length and content byte, in that order.
        assertEquals("040107", HEX.formatHex(w.toByteArray()));
    }

    /**
     * Every outcome used below is built inside a handler; without setInHandler(true) the setters
     * throw.
     */
    private static ModifiedRejectOutcome outcome(int stage) {
        ModifiedRejectOutcome outcome = new ModifiedRejectOutcome();
        outcome.setStage(stage);
        outcome.setInHandler(true);
        return outcome;
    }

    @Test
    void outcomesEncodeToAmqpBytes() {
        ModifiedRejectOutcome accepted = outcome(0);
        assertEquals("00532445", HEX.formatHex(accepted.encode()));
        assertEquals(0, accepted.getOutcomeCode());
        // Stage 0 and stage 2 differ in a single byte, and an outcome with no fields encodes to
        // four bytes.
        assertEquals("00532645", HEX.formatHex(outcome(2).encode()));

        ModifiedRejectOutcome rejected = outcome(1);
        rejected.setRejectCondition("amqp:internal-error");
        rejected.setRejectDescription("boom");
        byte[] bytes = rejected.encode();
        // Only framing bytes are literal; the condition and description appear as their plain
        // UTF-8 bytes.
        assertEquals("005325c0" + "22" + "01" + "00531dc0" + "1c" + "02" + "a313" + HEX.formatHex("amqp:internal-error".getBytes())
                + "a104" + HEX.formatHex("boom".getBytes()), HEX.formatHex(bytes));
        assertEquals(1, rejected.getOutcomeCode());
        assertEquals("amqp:internal-error", rejected.getRejectCondition());
        assertEquals("boom", rejected.getRejectDescription());

        ModifiedRejectOutcome modified = outcome(3);
        modified.setDeliveryFailed(true);
        modified.setModifiedAnnotations("{\"x-opt\":\"a\",\"n\":5}");
        // The JSON object becomes a map whose string key, string value, second key and the number
        // 5 are encoded in order, and getModifiedAnnotations(true) rebuilds the same JSON text.
        assertEquals("005327c0" + "1c" + "03" + "41" + "42" + "c1" + "17" + "04" + "a305" + HEX.formatHex("x-opt".getBytes())
                + "a10161" + "a3016e" + "81" + "0000000000000005", HEX.formatHex(modified.encode()));
        assertEquals(3, modified.getOutcomeCode());
        assertTrue(modified.isDeliveryFailed());
        assertFalse(modified.isUndeliverableHere());
        assertEquals("{\"x-opt\":\"a\",\"n\":5}", modified.getModifiedAnnotations(true));

        ModifiedRejectOutcome badJson = outcome(3);
        badJson.setModifiedAnnotations("[1,2]");
        // A JSON array instead of an object fails with code 202; malformed JSON also fails.
        assertEquals(202, assertThrows(ComponentException.class, badJson::encode).getCode());
        badJson.setModifiedAnnotations("{not json");
        assertThrows(ComponentException.class, badJson::encode);

        ModifiedRejectOutcome outside = new ModifiedRejectOutcome();
        // Outside a handler setters fail with code 606, and after clear() they throw again.
        assertEquals(606, assertThrows(ComponentException.class, () -> outside.setRejectCondition("x")).getCode());
        outside.setInHandler(true);
        outside.setDeliveryFailed(true);
        outside.clear();
        assertThrows(ComponentException.class, () -> outside.setDeliveryFailed(true));
    }
}

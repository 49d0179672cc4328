/*
 * Checks the AEAD cipher against the RFC 8439 test data and against the JDK's ChaCha20-Poly1305,
 * and the CAST block modes against RFC 2144 vectors and against Bouncy Castle's CAST5 for each
 * mode and padding. Expected values are compared as hex strings so a failure shows the differing
 * bytes.
 */
package VelroRia;

import static org.junit.jupiter.api.Assertions.*;

import java.security.Security;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

class CiphersTest {

    private static final HexFormat HEX = HexFormat.of();

    @Test
    void aeadMatchesRfc8439AndRefusesAWrongTag() throws Exception {
        byte[] key = HEX.parseHex("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f");
        byte[] nonce = HEX.parseHex("070000004041424344454647");
        byte[] aad = HEX.parseHex("50515253c0c1c2c3c4c5c6c7");
        byte[] text = ("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future,"
                + " sunscreen would be it.").getBytes("US-ASCII");
        AeadFactory factory = new AeadFactory();
        AeadCipher encryptor = factory.createEncryptor(key, nonce, aad);
        // Without UseTag the sealed output carries no tag; only its first 16 bytes are compared
        // here, and the tag is read separately with getTag.
        byte[] sealed = encryptor.process(text, 0, text.length);
        assertEquals("d31a8d34648e60db7b86afbc53ef7ec2", HEX.formatHex(sealed, 0, 16));
        assertEquals("1ae10b594f09e26a7e902ecbd0600691", HEX.formatHex(encryptor.getTag()));
        // An encryptor refuses a tag being set on it.
        assertThrows(EngineException.class, () -> encryptor.setTag(new byte[16]));

        assertArrayEquals(text, factory.createDecryptor(key, nonce, aad, encryptor.getTag()).process(sealed, 0, sealed.length));
        byte[] wrong = encryptor.getTag();
        // Flipping one bit of the tag must make decryption fail rather than return text.
        wrong[0] ^= 1;
        AeadCipher decryptor = factory.createDecryptor(key, nonce, aad, wrong);
        assertThrows(EngineException.class, () -> decryptor.process(sealed, 0, sealed.length));

        factory.setUseTag(true);
        // With UseTag the output is the ciphertext with the tag appended, the same layout the
        // JDK's doFinal returns, and a decryptor given null as its tag still opens it.
        byte[] withTag = factory.createEncryptor(key, nonce, aad).process(text, 0, text.length);
        Cipher jdk = Cipher.getInstance("ChaCha20-Poly1305");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        jdk.updateAAD(aad);
        assertArrayEquals(jdk.doFinal(text), withTag);
        assertArrayEquals(text, factory.createDecryptor(key, nonce, aad, null).process(withTag, 0, withTag.length));
        // A 16-byte key is refused.
        assertThrows(CryptoException.class, () -> factory.setKey(new byte[16]));
    }

    private static KeyedBlockMode cast(byte[] key, byte[] iv, int mode, int padding) {
        return new KeyedBlockMode(key, iv, 0, mode, padding);
    }

    @Test
    void castMatchesRfc2144AndEachModeMatchesBouncyCastle() throws Exception {
        byte[] plain = HEX.parseHex("0123456789abcdef");
        // Keys of 16, 10 and 5 bytes encrypt the same plaintext in mode 2 with padding 1.
        String[][] vectors = { { "0123456712345678234567893456789a", "238b4fe5847e44b2" },
                { "01234567123456782345", "eb6a711a2c02271b" }, { "0123456712", "7ac816d16e9b302e" } };
        for (String[] v : vectors) {
            assertEquals(v[1], HEX.formatHex(cast(HEX.parseHex(v[0]), null, 2, 1).process(plain, 0, 8)));
        }

        // Registers Bouncy Castle for the whole JVM so the "BC" lookups below resolve.
        Security.addProvider(new BouncyCastleProvider());
        byte[] key = HEX.parseHex("00112233445566778899aabbccddeeff");
        byte[] iv = HEX.parseHex("0102030405060708");
        byte[] data = new byte[37];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String[] names = { "CBC", "ECB", "OFB", "CFB", "CTS", "OFB8", "CFB8", "CTR" };
        // Mode numbers 1 to 8 follow the order of names, so names[mode - 1] picks the matching
        // reference transformation.
        for (int mode = 1; mode <= 8; mode++) {
            // Modes 3 to 6 get all 37 bytes, not a whole number of 8-byte blocks; the others get
            // 32, four whole blocks, matching the NoPadding reference.
            int length = mode >= 3 && mode <= 6 ? data.length : 32;
            Cipher reference = Cipher.getInstance("CAST5/" + names[mode - 1] + "/NoPadding", "BC");
            if (mode == 2) {
                reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "CAST5"));
            } else {
                reference.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "CAST5"), new IvParameterSpec(iv));
            }
            assertEquals(HEX.formatHex(reference.doFinal(data, 0, length)),
                    HEX.formatHex(cast(key, iv, mode, 1).process(data, 0, length)), names[mode - 1]);
        }

        Cipher pkcs = Cipher.getInstance("CAST5/CBC/PKCS5Padding", "BC");
        pkcs.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "CAST5"), new IvParameterSpec(iv));
        assertArrayEquals(pkcs.doFinal(data), cast(key, iv, 1, 2).process(data, 0, data.length));
        Cipher open = Cipher.getInstance("CAST5/CBC/NoPadding", "BC");
        open.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "CAST5"), new IvParameterSpec(iv));
        // Raw CBC decryption of the padding-4 output shows bytes 35 to 39: the last two data
        // bytes, 35*7 and 36*7, then the three bytes padding 4 added to reach 40.
        assertEquals("f5fc000003", HEX.formatHex(open.doFinal(cast(key, iv, 1, 4).process(data, 0, data.length)), 35, 40));

        // 37 bytes without padding, a single 8-byte block in mode 5, padding 5, and a range past
        // the array's end (30 + 8 > 37) must all fail.
        assertThrows(Exception.class, () -> cast(key, iv, 1, 1).process(data, 0, data.length));
        assertThrows(Exception.class, () -> cast(key, iv, 5, 1).process(data, 0, 8));
        assertThrows(ComponentException.class, () -> cast(key, iv, 1, 5).process(data, 0, data.length));
        assertThrows(Exception.class, () -> cast(key, iv, 1, 1).process(data, 30, 8));
    }
}

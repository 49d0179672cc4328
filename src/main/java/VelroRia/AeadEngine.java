package VelroRia;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ChaCha20-Poly1305 (RFC 8439): a 256-bit key, a 12-byte nonce (a shorter IV is padded with
 * zeros in front, as the 8-byte original nonce is) and a 16-byte tag. The Poly1305 key comes
 * from the keystream block at the counter, the data is encrypted from the next block on. Each
 * update continues the stream; a decryptor checks the tag over all the ciphertext it has
 * processed and refuses it before giving plaintext back, so it takes the ciphertext in one
 * update. With useTag, the encryptor's output ends with the tag and the decryptor's input
 * carries it at its end.
 */
public class AeadEngine {

    private Cipher chacha;
    private byte[] polyKey;
    private final ByteArrayBuilder ciphertext = new ByteArrayBuilder();
    private byte[] aad;
    private byte[] tag;
    private long counter;
    private boolean encrypting;
    private boolean useTag;
    private int ivLength;

    public void init(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagLength, long counter, boolean encrypting)
            throws CryptoException {
        this.counter = counter;
        this.encrypting = encrypting;
        // Copied, so a later change to the caller's array cannot alter the tag that is checked.
        this.tag = tag == null ? null : tag.clone();
        reset(key, iv, aad, tagLength);
    }

    public void reset(byte[] key, byte[] iv, byte[] aad, int tagLength) throws CryptoException {
        try {
            // A set ivLength wins over the IV's own length. E.g. an 8-byte IV fills nonce bytes 4
            // to 11 with zeros before it. An IV shorter than ivLength, or longer than 12 bytes,
            // makes the copy throw, reported as a CryptoException.
            int length = ivLength > 0 ? ivLength : iv.length;
            byte[] nonce = new byte[12];
            System.arraycopy(iv, 0, nonce, 12 - length, length);
            SecretKeySpec secret = new SecretKeySpec(key, "ChaCha20");
            Cipher first = Cipher.getInstance("ChaCha20");
            first.init(Cipher.ENCRYPT_MODE, secret, new ChaCha20ParameterSpec(nonce, (int) counter));
            // The first 32 of the 64 keystream bytes at the counter are the Poly1305 key; the
            // other 32 are dropped.
            polyKey = java.util.Arrays.copyOf(first.update(new byte[64]), 32);
            chacha = Cipher.getInstance("ChaCha20");
            // The data starts one block later, so it never reuses the keystream that gave the
            // Poly1305 key.
            chacha.init(Cipher.ENCRYPT_MODE, secret, new ChaCha20ParameterSpec(nonce, (int) counter + 1));
            this.aad = aad == null ? new byte[0] : aad.clone();
            // Clearing the collected ciphertext starts the tag over for the new key and nonce.
            ciphertext.clear();
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("The cipher could not be set up: " + e.getMessage());
        }
    }

    public void setUseTag(boolean useTag) {
        this.useTag = useTag;
    }

    public void setIvLength(int ivLength) {
        this.ivLength = ivLength;
    }

    public void setTag(byte[] tag) {
        this.tag = tag.clone();
    }

    public byte[] getTag() {
        return tag == null ? null : tag.clone();
    }

    public byte[] encrypt(byte[] data) throws Exception {
        return update(data, 0, data.length);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return update(data, 0, data.length);
    }

    public byte[] update(byte[] data, int offset, int length) throws Exception {
        if (encrypting) {
            byte[] out = chacha.update(data, offset, length);
            ciphertext.append(out);
            // The tag is computed again over all ciphertext so far, so after several updates it
            // covers every one of them.
            tag = computeTag();
            if (!useTag) {
                return out;
            }
            byte[] withTag = java.util.Arrays.copyOf(out, out.length + tag.length);
            System.arraycopy(tag, 0, withTag, out.length, tag.length);
            return withTag;
        }
        if (useTag) {
            // The last 16 bytes of the input are the tag. E.g. 100 bytes in gives 84 bytes of
            // ciphertext.
            length -= 16;
            tag = java.util.Arrays.copyOfRange(data, offset + length, offset + length + 16);
        }
        // This append takes an end index, not a count.
        ciphertext.append(data, offset, offset + length);
        // The tag is checked before any decryption, so no plaintext is given back when it fails.
        // MessageDigest.isEqual takes the same time wherever the bytes differ. Without useTag and
        // with no tag set, decryption always throws.
        if (tag == null || !MessageDigest.isEqual(tag, computeTag())) {
            throw new EngineException("The authentication tag does not match the data.");
        }
        return chacha.update(data, offset, length);
    }

    /**
     * The Poly1305 tag over the AAD and the ciphertext so far, each padded to 16 bytes, and their lengths.
     */
    private byte[] computeTag() {
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(polyKey));
        byte[] data = ciphertext.toByteArray();
        byte[] lengths = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Both lengths are 64-bit little-endian, the AAD's first, then the ciphertext's.
            lengths[i] = (byte) ((long) aad.length >>> (8 * i));
            lengths[8 + i] = (byte) ((long) data.length >>> (8 * i));
        }
        // -n & 15 is the count of zero bytes up to the next multiple of 16. E.g. 21 bytes get 11
        // zeros and 32 bytes get none.
        for (byte[] part : new byte[][] { aad, new byte[-aad.length & 15], data, new byte[-data.length & 15], lengths }) {
            mac.update(part, 0, part.length);
        }
        byte[] result = new byte[16];
        mac.doFinal(result, 0);
        return result;
    }
}

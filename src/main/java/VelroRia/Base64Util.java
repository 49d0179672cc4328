/*
 * Encoding writes text into the TextBuffer. Decoding maps standard-alphabet characters to URL-safe
 * ones, strips padding and whitespace, and writes bytes. decodeText then adds their UTF-8 text.
 */
package VelroRia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * Base64url without padding (RFC 7515), as JOSE writes it; decoding also takes standard Base64
 * and padding.
 */
public class Base64Util {

    public static void encode(byte[] bytes, int offset, int length, TextBuffer out) {
        out.setText(Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOfRange(bytes, offset, offset + length)));
    }

    public static void encodeText(String text, TextBuffer out) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        encode(bytes, 0, bytes.length, out);
    }

    public static void decode(String text, TextBuffer out) {
        // For example, "a+/b==" becomes "a-_b", which the URL decoder takes without padding.
        String url = text.replace('+', '-').replace('/', '_').replaceAll("[=\\s]", "");
        try {
            out.setBytes(Base64.getUrlDecoder().decode(url));
        } catch (IllegalArgumentException e) {
            // Characters or lengths the decoder rejects surface as a JoseException instead of an
            // IllegalArgumentException.
            throw new JoseException(0, "Invalid base64url data: " + e.getMessage());
        }
    }

    public static void decodeText(String text, TextBuffer out) {
        decode(text, out);
        out.setText(new String(out.getBytes(), StandardCharsets.UTF_8));
    }
}

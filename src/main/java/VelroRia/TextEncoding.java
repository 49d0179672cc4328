package VelroRia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Text to bytes and back (UTF-8), and Base64 encoded bytes decoded.
 */
public class TextEncoding {

    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toText(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Decodes Base64 text; white space in it is skipped.
     */
    public static byte[] decode(byte[] encoded) throws EngineException {
        try {
            // Removing white space first lets Base64 split across lines decode.
            return Base64.getDecoder().decode(toText(encoded).replaceAll("\\s+", ""));
        } catch (IllegalArgumentException e) {
            // The basic decoder rejects the URL-safe characters - and _.
            throw new EngineException("Invalid Base64 data: " + e.getMessage());
        }
    }
}

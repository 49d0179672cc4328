package VelroRia;

import java.io.IOException;
import java.util.Arrays;

/**
 * Byte array helpers.
 */
public class ByteArrays {

    /**
     * The length of an HTTP chunk: hex digits, with any chunk extension after ';' left out.
     */
    public static long parseLength(String line) throws IOException {
        int semicolon = line.indexOf(';');
        // E.g. "1a;name=value" gives 26.
        String digits = (semicolon < 0 ? line : line.substring(0, semicolon)).trim();
        try {
            return Long.parseLong(digits, 16);
        } catch (NumberFormatException e) {
            // Rethrown as an IOException, so a bad length is handled like any other stream error.
            throw new IOException("Invalid chunk length: " + line);
        }
    }

    /**
     * The bytes in standard Base64.
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static byte[] copyRange(byte[] bytes, int start, int end) {
        return Arrays.copyOfRange(bytes, start, end);
    }
}

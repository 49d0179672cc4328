/*
 * Fills a new array of the requested length from one shared SecureRandom; a negative count throws.
 */
package VelroRia;

import java.security.SecureRandom;

/**
 * Cryptographically strong random bytes.
 */
public class RandomBytes {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] generate(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}

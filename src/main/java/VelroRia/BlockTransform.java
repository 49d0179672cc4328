package VelroRia;

import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * CAST-128 (RFC 2144), the 64-bit block cipher: its key schedule gives 16 masking keys, 16
 * rotation keys and 12 rounds for keys up to 80 bits, 16 for longer ones. The round functions
 * and S-boxes are those of Bouncy Castle's CAST5 engine.
 */
class BlockTransform extends CAST5Engine {

    /**
     * Serves only for its helper functions; its own key is never set.
     */
    private static final BlockTransform ROUND_FUNCTIONS = new BlockTransform();

    /**
     * Fills the masking keys and rotation keys of the key and answers the round count.
     */
    static int expandKey(byte[] key, int[] roundKeys, byte[] keyBytes) {
        BlockTransform schedule = new BlockTransform();
        schedule.setKey(key);
        for (int i = 0; i < 16; i++) {
            // Bouncy Castle keeps the subkeys from index 1, so entry i takes subkey i + 1.
            roundKeys[i] = schedule._Km[i + 1];
            keyBytes[i] = (byte) schedule._Kr[i + 1];
        }
        // Keys up to 10 bytes (80 bits) get 12 rounds.
        return key.length < 11 ? 12 : 16;
    }

    /**
     * Encrypts the 8-byte block in place.
     */
    static void transform(byte[] block, int[] roundKeys, byte[] keyBytes, int rounds) {
        int left = ROUND_FUNCTIONS.BytesTo32bits(block, 0);
        int right = ROUND_FUNCTIONS.BytesTo32bits(block, 4);
        for (int i = 0; i < rounds; i++) {
            int f;
            // The round functions take turns: F1, F2, F3, then F1 again.
            switch (i % 3) {
            case 0:
                f = ROUND_FUNCTIONS.F1(right, roundKeys[i], keyBytes[i]);
                break;
            case 1:
                f = ROUND_FUNCTIONS.F2(right, roundKeys[i], keyBytes[i]);
                break;
            default:
                f = ROUND_FUNCTIONS.F3(right, roundKeys[i], keyBytes[i]);
            }
            // Feistel step: the new right half is the old left half XOR f, and the halves change
            // places.
            int next = left ^ f;
            left = right;
            right = next;
        }
        // The halves are written swapped, which undoes the exchange of the last round.
        ROUND_FUNCTIONS.Bits32ToBytes(right, block, 0);
        ROUND_FUNCTIONS.Bits32ToBytes(left, block, 4);
    }
}

/*
 * Feedback cipher mode with 8-byte blocks whose block step runs BlockTransform with round keys
 * expanded once from the key.
 */
package VelroRia;

class KeyedBlockMode extends FeedbackCipherMode {
	private int[] roundKeys = new int[16];
	private byte[] keyBytes = new byte[16];
	private int rounds = 16;

	KeyedBlockMode(byte[] key, byte[] iv, int first, int second, int third) {
		super(iv, 8, 8, first, second, third);
		// expandKey fills roundKeys and keyBytes and returns the round count that every later
		// transform uses.
		rounds = BlockTransform.expandKey(key, roundKeys, keyBytes);
		keyRequired = true;
		ivRequired = true;
	}

	@Override
	protected void encryptBlock() throws Exception {
		BlockTransform.transform(currentBlock, roundKeys, keyBytes, rounds);
	}
}

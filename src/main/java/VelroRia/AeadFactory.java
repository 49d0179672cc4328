/*
 * Configures a cipher with a 256-bit key and 128-bit blocks, and creates encrypting or decrypting
 * engines bound to a key, IV and associated data. The counter, tag flag and IV length set on the
 * factory are copied into each engine when it is created, so the setters must be called before
 * createEncryptor or createDecryptor to affect that engine. Each engine wraps its own AeadEngine.
 * Streamed data goes through process to the engine's update, and single blocks go through
 * encryptBlock or finishBlock. An encryptor's tag is read back with getTag, and a decryptor is
 * given its tag at construction or through setTag.
 */
package VelroRia;

public class AeadFactory extends CipherAlgorithm {
	private long counter = 0L;
	private boolean useTag = false;
	private int ivLength = 0;

	public AeadFactory() throws CryptoException {
		this.blockSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		this.keySizes = new KeySizeRange[] { new KeySizeRange(256, 256, 0) };
		// The range runs from 128 to 128 in steps of 64, so 128 bits is the only tag length it
		// admits.
		this.tagSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 64) };
		this.keyBits = 256;
		this.blockBits = 128;
		this.tagBits = 128;
		this.useTag = false;
		this.setTagLength(128);
	}

	@Override
	public void initKey() throws CryptoException {
		this.setKey(RandomBytes.generate(this.keyBits / 8));
	}

	@Override
	public void initIv() throws CryptoException {
		// The generated IV is always 12 bytes, whatever value was given to setIvLength.
		this.setIv(RandomBytes.generate(12));
	}

	public void setIvLength(int ivLength) {
		this.ivLength = ivLength;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public void setUseTag(boolean useTag) {
		this.useTag = useTag;
	}

	@Override
	public AeadCipher createEncryptor(byte[] key, byte[] iv, byte[] aad) throws CryptoException {
		// The encryptor takes the factory's current tag length, but the decryptor below is built
		// with a fixed value inside its own constructor.
		return new EncryptEngine(key, iv, aad, this.getTagLength(), this.counter, this.useTag, this.ivLength);
	}

	@Override
	public AeadCipher createDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException {
		return new DecryptEngine(key, iv, aad, tag, this.counter, this.useTag, this.ivLength);
	}

	class EncryptEngine extends FeedbackCipherMode implements AeadCipher {
		private AeadEngine engine = new AeadEngine();

		EncryptEngine(byte[] key, byte[] iv, byte[] aad, int tagLength, long counter, boolean useTag, int ivLength)
				throws CryptoException {
			super(iv, 16, 16, 1, 1, 16);
			keyRequired = true;
			ivRequired = true;
			aeadMode = true;
			// The tag argument is null because the encryptor produces its tag rather than checking
			// one, and true selects encryption.
			engine.init(key, iv, aad, null, tagLength, counter, true);
			engine.setUseTag(useTag);
			engine.setIvLength(ivLength);
		}

		@Override
		protected void encryptBlock() throws Exception {
			this.block = engine.encrypt(this.block);
		}

		@Override
		public byte[] process(byte[] data, int offset, int length) throws Exception {
			return engine.update(data, offset, length);
		}

		@Override
		public byte[] getTag() {
			return engine.getTag();
		}

		@Override
		public void setTag(byte[] tag) {
			// An encryptor computes its own tag, so supplying one is always rejected.
			throw new EngineException("Encrypt cannot set tag.");
		}
	}

	class DecryptEngine extends DecryptingCipherMode implements AeadCipher {
		private AeadEngine engine = new AeadEngine();

		DecryptEngine(byte[] key, byte[] iv, byte[] aad, byte[] tag, long counter, boolean useTag, int ivLength)
				throws CryptoException {
			super(iv, 16, 16, 1, 1, 16);
			keyRequired = true;
			ivRequired = true;
			aeadMode = true;
			// The expected tag is handed over here, and false selects decryption.
			engine.init(key, iv, aad, tag, 16, counter, false);
			engine.setUseTag(useTag);
			engine.setIvLength(ivLength);
		}

		@Override
		public void initCipher(byte[] key, byte[] iv, byte[] aad, int tagLength) throws CryptoException {
			// Only the key, IV, associated data and tag length are passed to reset, so the
			// counter, tag flag and IV length are not reapplied here.
			this.engine.reset(key, iv, aad, tagLength);
		}

		@Override
		protected void finishBlock() throws Exception {
			this.block = engine.decrypt(this.block);
		}

		@Override
		public byte[] process(byte[] data, int offset, int length) throws Exception {
			return engine.update(data, offset, length);
		}

		@Override
		public byte[] getTag() {
			return engine.getTag();
		}

		@Override
		public void setTag(byte[] tag) {
			this.engine.setTag(tag);
		}
	}
}

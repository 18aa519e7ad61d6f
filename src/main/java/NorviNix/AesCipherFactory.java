/*
 * Describes AES for the cipher framework: the constructor sets the key and IV size ranges, the
 * default sizes, and the mode and direction passed to each engine it builds. EncryptorImpl does
 * encryption and BlockStream does decryption.
 */
package NorviNix;

public class AesCipherFactory extends BaseCipherSpec {
	public AesCipherFactory() {
		this.keySizes = new KeySizeRange[] { new KeySizeRange(128, 256, 8) };
		this.ivSizes = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
		this.ivBits = 128;
		this.feedbackBits = 128;
		this.keyBits = 256;
		this.mode = 1;
		this.direction = 1;
	}

	@Override
	public CipherEngine createEncryptor(byte[] aKey, byte[] aIv) throws CryptoException {
		return new EncryptorImpl(aKey, aIv, this.mode, this.direction, this.feedbackBits);
	}

	@Override
	public CipherEngine createDecryptor(byte[] aKey, byte[] aIv) throws CryptoException {
		return new BlockStream(aKey, aIv, this.mode, this.direction, this.feedbackBits);
	}

	@Override
	public void generateKey() throws CryptoException {
		// keyBits 256 divided by 8 gives a 32-byte random key, which is stored through setKey.
		setKey(CipherFactory.randomBytes(this.keyBits / 8));
	}

	@Override
	public void generateIv() throws CryptoException {
		// ivBits 128 divided by 8 gives a 16-byte random IV.
		setIv(CipherFactory.randomBytes(this.ivBits / 8));
	}

	@Override
	public void setKey(byte[] aKey) throws CryptoException {
		super.setKey(aKey);
	}
}

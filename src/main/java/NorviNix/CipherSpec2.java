/*
 * Describes a cipher with a fixed 256-bit key, a 512-bit block and IV, and padding mode 1. It
 * builds encryptor and decryptor objects from a key and IV the caller passes in, adding the stored
 * mode, padding and counter.
 */
package NorviNix;

public class CipherSpec2 extends BaseCipherSpec {
    private long counter = 0L;

    public CipherSpec2() {
        this.keySizes = new KeySizeRange[]{new KeySizeRange(256, 256, 0)};
        this.blockSizes = new KeySizeRange[]{new KeySizeRange(512, 512, 0)};
        this.ivSize = 512;
        this.blockSize = 512;
        this.keySize = 256;
        this.padding = 1;
    }

    @Override
    public void setIv(byte[] iv) {
        // Stores a copy, so later changes to the caller's array do not alter the IV.
        this.iv = iv.clone();
    }

    @Override
    public void randomizeKey() throws CryptoException {
        // keySize / 8 draws 32 random bytes here, and randomizeIv likewise draws 512 / 8 = 64.
        this.setKey(CipherFactory.randomBytes(this.keySize / 8));
    }

    @Override
    public void randomizeIv() throws CryptoException {
        this.setIv(CipherFactory.randomBytes(this.ivSize / 8));
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        final EncryptorImpl encryptorImpl = new EncryptorImpl(key, iv, this.mode, this.padding, this.counter);
        return encryptorImpl;
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        final DecryptorImpl decryptorImpl = new DecryptorImpl(key, iv, this.mode, this.padding, this.counter);
        return decryptorImpl;
    }
}

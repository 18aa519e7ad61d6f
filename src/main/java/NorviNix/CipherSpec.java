package NorviNix;

public class CipherSpec extends BaseCipherSpec
  {

    public CipherSpec()
      {
        // Encryption key size is fixed at 128 bits; decryption defaults to 64 bits.
        encryptionKeySizes = new KeySizeRange[] {new KeySizeRange(128, 128, 0)};
        decryptionKeySizes = new KeySizeRange[] {new KeySizeRange(64, 2147483615, 32)};

        decryptionKeyBits = 64;
        blockBits = 64;
        encryptionKeyBits = 128;
        feedbackMode = 1;
        paddingMode = 1;
      }

    public void initEncryptionKey() throws CryptoException
      {
        // Converts bits to bytes: 128 bits gives 16 random bytes, and 64 bits gives 8.
        setEncryptionKey(CryptoUtils.randomBytes(encryptionKeyBits / 8));
      }

    public void initDecryptionKey() throws CryptoException
      {
        setDecryptionKey(CryptoUtils.randomBytes(decryptionKeyBits / 8));
      }

    public CipherEngine createEncryptor(byte[] keyBytes, byte[] ivBytes)
      throws CryptoException
      {
        return new EncryptEngine(keyBytes, ivBytes, feedbackMode, paddingMode, blockBits);
      }

    public CipherEngine createDecryptor(byte[] keyBytes, byte[] ivBytes)
      throws CryptoException
      {
        return new DecryptEngine(keyBytes, ivBytes, feedbackMode, paddingMode, blockBits);
      }
  }

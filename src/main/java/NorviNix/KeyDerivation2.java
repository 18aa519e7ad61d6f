/*
 * Derives key and IV bytes from a password string and salt bytes, using MD5 with an empty password
 * and salt by default. derive adds the requested lengths, asks deriveBytes for one stream of that
 * size and splits it, key first and IV after.
 */
package NorviNix;

public class KeyDerivation2
{
  private static byte[] EMPTY = new byte[0];

  private String algorithm = "MD5";
  private String password = "";
  private byte[] salt = new byte[0];

  public void setAlgorithm(String algorithm)
  {
    this.algorithm = algorithm;
  }

  public void setSalt(String password)
  {
    this.password = password;
  }

  public void setSeed(byte[] salt)
  {
    this.salt = salt;
  }

  public void derive(int iterations, byte[] keyOut, byte[] ivOut, boolean previousLast)
    throws CryptoException
  {
    int i = 0;

    if (keyOut != null)
      i += keyOut.length;
    if (ivOut != null)
      i += ivOut.length;
    // A 16-byte key and an 8-byte IV request 24 bytes: bytes 0–15 go to keyOut and 16–23 to ivOut,
    // while a null output gets nothing.
    byte[] derived = deriveBytes(iterations, this.algorithm, this.password, this.salt, i, previousLast);

    i = 0;
    if (keyOut != null)
    {
      System.arraycopy(derived, i, keyOut, 0, keyOut.length);
      i += keyOut.length;
    }
    if (ivOut != null)
    {
      System.arraycopy(derived, i, ivOut, 0, ivOut.length);
      i += ivOut.length;
    }
  }

  // HMAC algorithms use PBKDF2; other digests chain blocks of hash(previous, password, salt)
  public static byte[] deriveBytes(int iterations, String algorithm, String password, byte[] salt, int length, boolean previousLast)
    throws CryptoException
  {
    if (algorithm.toLowerCase().indexOf("hmac") >= 0)
    {
      Pbkdf2 pbkdf2 = new Pbkdf2();

      pbkdf2.setMacAlgorithm(algorithm);
      // The PBKDF2 key length is given in bits.
      pbkdf2.setKeyLength(length * 8);
      pbkdf2.setPassword(StringUtil.toBytes(password));
      pbkdf2.setIterations(iterations);
      pbkdf2.setSalt(salt);

      return pbkdf2.deriveKey();
    }
    Digest digest = CipherFactory.createDigest(algorithm);
    byte[] preB;
    if ((password != null) && (password.length() > 0))
    {
      preB = StringUtil.toBytes(password);
    }
    else
      preB = EMPTY;
    if (salt == null) {
      salt = EMPTY;
    }
    byte[] result = new byte[length];

    byte[] block = EMPTY;

    // Each block feeds the previous block (empty at first) before the password, or after it when
    // previousLast is set, then feeds the salt. The block is rehashed iterations - 1 times, and
    // blocks are concatenated with the last one truncated. MD5 with length 24 uses two 16-byte
    // blocks and keeps 8 bytes of the second.
    int m = 0;
    while (m < length)
    {
      int n;
      digest.reset();
      if (!previousLast)
      {
        digest.transform(block, 0, block.length, block, 0);
      }
      digest.transform(preB, 0, preB.length, preB, 0);
      if (previousLast)
      {
        digest.transform(block, 0, block.length, block, 0);
      }
      digest.update(salt, 0, salt.length);

      block = CipherFactory.finalDigest(digest);

      for (n = 1; n < iterations; n++)
      {
        digest.reset();
        block = digest.digest(block);
      }

      n = 0;

      for (; (m < length) && (n < block.length); n++)
      {
        result[m] = block[n];
        m++;
      }
    }
    return result;
  }
}

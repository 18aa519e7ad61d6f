/*
 * Derives key bytes of a requested size from a secret and a seed, or from a password and a salt.
 * The PRF variants run expandPrf, which chains MAC outputs. deriveKeyTlsSplit runs it over two
 * halves of the secret and XORs the results. deriveKeyPkcs12 loops two digests with a growing
 * letter prefix.
 */
package NorviNix;

public class KeyDerivation
{
  public KeyDerivation()
  {
    super();
  }
  

  public static byte[] deriveKeyPrfA(byte[] secret, byte[] seed, int size) throws CryptoException
  {
    return expandPrf(new HmacMd5Prf(secret), seed, size);
  }


  public static byte[] deriveKeyPrfB(byte[] secret, byte[] seed, int size) throws CryptoException
  {
    return expandPrf(new HmacSha1Prf(secret), seed, size);
  }


  public static byte[] deriveKeyTlsSplit(byte[] secret, byte[] seed, int size) throws CryptoException
  {
    // Split secret into two (overlapping) halves
    int secLen = secret.length;
    // ct rounds up, so an odd length makes the halves share the middle byte: 5 bytes gives ct 3,
    // s1 = bytes 0..2 and s2 = bytes 2..4.
    int ct = (int)Math.ceil(secLen / 2.0);

    byte[] s1 = new byte[ct];
    byte[] s2 = new byte[ct];

    System.arraycopy(secret, 0, s1, 0, ct);
    System.arraycopy(secret, (secLen - ct), s2, 0, ct);

    // Initialize both halves.
    KeyedMd5Prf md5 = new KeyedMd5Prf(s1);
    Sha1Hash sha1 = new Sha1Hash(s2);

    // Generate key for each algorithm and return
    byte[] s1Key = expandPrf(md5, seed, size);
    byte[] s2Key = expandPrf(sha1, seed, size);

    // XOR the two buffers
    byte[] key2 = new byte[s1Key.length];
    for (int i = 0; i < key2.length; ++i)
    {
      key2[i] = (byte)(s1Key[i] ^ s2Key[i]);
    }

    return key2;
  }


  public static byte[] deriveKeyPkcs12(byte[] password, byte[] salt, int size) throws CryptoException
  {
    Digest digest = Digest.getInstance("MD5");
    Digest digest2 = Digest.getInstance("SHA1");
    byte[] key = new byte[size];

    int j = 1;
    int i = 65;
    // The prefix grows by one byte each round and data holds 100 bytes, so at most 100 rounds fit.
    byte[] data = new byte[100];

    while (size > 0)
    {
      // prefix of j repeated letters, starting with 'A'
      int fillIndex = 0;
      while (fillIndex < j)
      {
        data[fillIndex] = (byte)i;
        fillIndex++;
      }

      digest2.reset();

      digest2.processBytes(data, 0, j, data, 0);
      digest2.processBytes(password, 0, password.length, password, 0);
      digest2.update(salt, 0, salt.length);

      byte[] result = CipherFactory.finish(digest2);

      digest.reset();

      digest.processBytes(password, 0, password.length, password, 0);
      digest.update(result, 0, result.length);

      result = CipherFactory.finish(digest);

      int kv_len = size > result.length ? result.length : size;

      // Output fills left to right, and key.length - size is the count already written: with size
      // 20 and a 16-byte result, round one fills 0..15 and round two fills 16..19.
      System.arraycopy(result, 0, key, key.length - size, kv_len);
      size -= kv_len;
      j++;
      i++;
    }

    return key;
  }


  ///////////////////////////////////////////////////////////////////////////////////
  //
  //  PRF Expansion function
  //
  ///////////////////////////////////////////////////////////////////////////////////


  private static byte[] expandPrf(Prf prf, byte[] seed, int size) throws CryptoException
  {
    byte[] key;
    key = new byte[size];

    byte[] temp = seed;

    int ctHash = prf.getOutputBits() / 8;
    byte[] digest = new byte[ctHash + seed.length];

    // Each round chains temp through the PRF, places it ahead of the seed in digest and MACs that
    // buffer for output; this assumes mac returns exactly ctHash bytes, the slot reserved before
    // the seed.
    System.arraycopy(seed, 0, digest, ctHash, seed.length);

    int j = 0;
    while(size > 0)
    {
      temp = ((byte[])(byte[])prf.mac(temp).clone());
      System.arraycopy(temp, 0, digest, 0, temp.length);

      byte[] hash = ((byte[])(byte[])prf.mac(digest).clone());
      // The last round is cut short: 50 bytes with 20-byte output copies 20, 20, then 10.
      int hashLen = Math.min(hash.length, size);

      System.arraycopy(hash, 0, key, j, hashLen);

      j += hashLen;
      size -= hashLen;
    }
    return key;
  }
}

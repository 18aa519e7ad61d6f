/*
 * Expands a seed into cbReturn bytes using a configurable digest, SHA1 by default. Each pass gives
 * the seed to processBytes and a 4-byte big-endian counter to update, copies the resulting hash
 * into the output, increments the counter and resets the digest.
 */
package NorviNix;

public class KeyDeriver extends BaseDeriver {
    private String hashAlgorithm;

    public KeyDeriver() {
        this.hashAlgorithm = "SHA1";
    }

    /**
     * Only null is rejected here; an unknown name shows up when deriveKey calls createDigest.
     */
    public void setHashAlgorithm(final String hashAlgorithm) throws Exception {
        if (hashAlgorithm == null) {
            throw new ArgumentFault("value");
        }
        this.hashAlgorithm = hashAlgorithm;
    }

    public byte[] deriveKey(final byte[] seed, final int cbReturn) throws CryptoException {
        if (seed == null) {
            throw new ArgumentFault("rgbSeed");
        }
        // Zero is accepted and gives an empty array.
        if (cbReturn < 0) {
            throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
        }
        final byte[] result = new byte[cbReturn];
        final Digest digest = CryptoUtils.createDigest(hashAlgorithm);
        final int digestBits = CryptoUtils.getDigestBits(digest);
        int offset = 0;
        int counter = 0;
        // each block is hash(seed || big-endian counter)
        while (offset < cbReturn) {
            final byte[] counterBytes = new byte[4];
            counterBytes[0] = (byte)(counter >> 24);
            counterBytes[1] = (byte)(counter >> 16);
            counterBytes[2] = (byte)(counter >> 8);
            counterBytes[3] = (byte)counter;
            final byte[] scratch = new byte[seed.length];
            digest.processBytes(seed, 0, seed.length, scratch, 0);
            digest.update(counterBytes, 0, 4);
            final byte[] hash = CryptoUtils.doFinal(digest);
            // Example with a 20-byte digest and cbReturn 50: counters 0 and 1 fill 40 bytes,
            // counter 2 copies only 10, then offset reaches 60 and the loop ends.
            if (digestBits / 8 <= cbReturn - offset) {
                System.arraycopy(hash, 0, result, offset, digestBits / 8);
            }
            else {
                System.arraycopy(hash, 0, result, offset, cbReturn - offset);
            }
            offset += digestBits / 8;
            ++counter;
            digest.reset();
        }
        return result;
    }
}

/*
 * Derives a key from a password and salt in the PBKDF2 style. Each output block is the XOR of
 * repeated keyed hashes seeded with the salt and a block number, and the blocks are joined and cut
 * to the requested length. deriveKey builds the hash named by the MAC algorithm setting, HMACSHA1
 * by default, and passes the stored settings to derive. With keyLength left at 0 the result is
 * empty.
 */
package NorviNix;

public class Pbkdf2 {
    private static byte[] emptyBytes;
    private String macAlgorithm;
    private byte[] password;
    private byte[] salt;
    private int iterations;
    private int keyLength;
    private byte[] derivedKey;

    public Pbkdf2() {
        this.macAlgorithm = "HMACSHA1";
        this.password = new byte[0];
        this.salt = new byte[0];
    }

    public String getMacAlgorithm() {
        return this.macAlgorithm;
    }

    public void setMacAlgorithm(final String macAlgorithm) {
        this.macAlgorithm = macAlgorithm;
    }

    public byte[] getPassword() {
        return this.password;
    }

    public void setPassword(final byte[] password) {
        this.password = password;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public void setSalt(final byte[] salt) {
        this.salt = salt;
    }

    public int getIterations() {
        return this.iterations;
    }

    public void setIterations(final int iterations) {
        this.iterations = iterations;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public void setKeyLength(final int keyLength) {
        this.keyLength = keyLength;
    }

    public byte[] deriveKey() throws CryptoException {
        return this.derive(CipherFactory.createHash(this.getMacAlgorithm()), this.getPassword(), this.getSalt(), this.getIterations(), this.getKeyLength());
    }

    public byte[] derive(final HashAlgorithm hashAlgorithm, byte[] password, byte[] salt, final int iterations, int length) throws CryptoException {
        // Length arrives in bits. For 256 bits with a 20-byte digest: 32 bytes, 2 blocks, 40 bytes
        // computed and the first 32 kept.
        length /= 8;
        final int digestLength = CipherFactory.digestBits(hashAlgorithm) / 8;
        this.derivedKey = new byte[length];
        // The cap is 2^32 - 1 blocks, the most a 4-byte block number can count.
        if (length > (Math.pow(2.0, 32.0) - 1.0) * digestLength) {
            throw new CryptoException2(200, "derived key too long");
        }
        // A null password or salt is treated as empty.
        if (password == null) {
            password = Pbkdf2.emptyBytes;
        }
        if (salt == null) {
            salt = Pbkdf2.emptyBytes;
        }
        final int blockCount = this.blockCount(length, digestLength);
        final byte[] blocks = new byte[blockCount * digestLength];
        int position = 0;
        for (int i = 0; i < blockCount; ++i) {
            computeBlock(hashAlgorithm, password, salt, iterations, i, blocks, position);
            position += digestLength;
        }
        // The result is also kept in derivedKey, and that same array is returned.
        ArrayUtil.copy(blocks, 0, this.derivedKey, 0, length);
        return this.derivedKey;
    }

    private static void computeBlock(final HashAlgorithm hashAlgorithm, final byte[] password, final byte[] salt, final int iterations, final int blockIndex, final byte[] out, final int outOffset) throws CryptoException {
        // Block numbers start at 1 and are appended big-endian, so index 0 appends 00 00 00 01.
        final int blockNumber = blockIndex + 1;
        final byte[] saltAndIndex = new byte[salt.length + 4];
        ArrayUtil.copy(salt, 0, saltAndIndex, 0, salt.length);
        saltAndIndex[salt.length] = (byte) ((0xFF000000 & blockNumber) >> 24);
        saltAndIndex[salt.length + 1] = (byte) ((0xFF0000 & blockNumber) >> 16);
        saltAndIndex[salt.length + 2] = (byte) ((blockNumber & 0xFF00) >> 8);
        saltAndIndex[salt.length + 3] = (byte) (blockNumber & 0xFF);
        final int digestLength = CipherFactory.digestBits(hashAlgorithm) / 8;
        final byte[] block = new byte[digestLength];
        byte[] round = saltAndIndex;
        // Each round resets the hash and re-keys it with the password, then hashes the previous
        // round's output and XORs it into block; the first round hashes salt plus block number.
        // With iterations at 0 or below, the block stays all zero.
        for (int j = 0; j < iterations; ++j) {
            hashAlgorithm.reset();
            CipherFactory.initKey(hashAlgorithm, password);
            hashAlgorithm.update(round, 0, round.length);
            round = CipherFactory.finish(hashAlgorithm);
            xorInto(block, round);
        }
        ArrayUtil.copy(block, 0, out, outOffset, digestLength);
    }

    private static void xorInto(final byte[] target, final byte[] source) {
        for (int i = 0; i < target.length; ++i) {
            target[i] ^= source[i];
        }
    }

    private int blockCount(final int length, final int blockLength) {
        // Ceiling division: 32 bytes over 20 gives 1 + 1 = 2, while 40 gives exactly 2.
        return length / blockLength + ((length % blockLength > 0) ? 1 : 0);
    }

    static {
        Pbkdf2.emptyBytes = new byte[0];
    }
}

/*
 * Runs a StreamBase over Salsa20Engine. The constructor sets up the engine, and transform XORs the
 * base's data buffer in place, with the engine keeping its keystream position across calls.
 */
package NorviNix;

class Salsa20Stream extends StreamBase {
    private Salsa20Engine salsa;
    
    Salsa20Stream(final byte[] key, final byte[] iv, final int cipherMode, final int paddingMode, final long counter, final int rounds, final int variant) throws CryptoException {
        super(iv, 64, 64, cipherMode, paddingMode, 64);
        salsa = new Salsa20Engine();
        salsa.init(key, iv, counter, rounds, variant);
        canRead = true;
        canWrite = true;
        canSeek = true;
    }
    
    @Override
    protected void transform() throws Exception {
        salsa.update(data);
    }
}

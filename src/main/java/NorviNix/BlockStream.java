/*
 * Wraps a 16-byte block cipher in the inherited mode. The constructor expands the key once into 40
 * subkey words and 1024 S-box words, and every transformBlock call hands both tables, with the
 * block buffer, to CipherEngine2.cryptBlock.
 */
package NorviNix;

class BlockStream extends CipherMode {
    private int[] subkeys;
    private int[] sBoxes;

    BlockStream(byte[] key, byte[] iv, int mode, int padding, int feedbackBytes) {
        super(iv, 16, 16, mode, padding, feedbackBytes);
        this.subkeys = new int[40];
        this.sBoxes = new int[1024];
        CipherEngine2.expandKey(key, this.subkeys, this.sBoxes);
        this.keySet = true;
        this.initialized = true;
    }

    @Override
    protected void transformBlock() throws Exception {
        CipherEngine2.cryptBlock(this.block, this.subkeys, this.sBoxes);
    }
}

/*
 * Wraps a block cipher with a configurable block size in the inherited mode. The constructor
 * expands the key into a 120-word schedule and keeps the round count that expandKey returns.
 * transformBlock passes the schedule, rounds and block size to CipherCore.cryptBlock.
 */
package NorviNix;

class KeyedStream extends CipherMode {
    private int[] schedule;
    private int rounds;
    private int blockSize2;

    KeyedStream(byte[] key, byte[] iv, int mode, int padding, int blockSize, int feedbackBytes) {
        super(iv, blockSize, blockSize, mode, padding, feedbackBytes);
        this.schedule = new int[120];
        int flag = CipherCore.flag;
        this.rounds = 10;
        this.blockSize2 = blockSize;
        // The initial 10 is replaced by expandKey's return value before any block is processed.
        this.rounds = CipherCore.expandKey(key, blockSize, this.schedule, new int[120]);
        this.keySet = true;
        this.initialized = true;
    }

    @Override
    protected void transformBlock() throws Exception {
        CipherCore.cryptBlock(this.block, this.schedule, this.rounds, this.blockSize2);
    }
}

/*
 * Keeps the buffers, offsets and state of a compression stream whose bit-level output sits in a
 * BitOutput. reset zeroes the state and byte count and clears the decoder. readBytes and
 * decodeBlock both drain the decoder into a caller's array, but only readBytes adds to totalBytes.
 * markEnd sets state 3, and within this class only reset brings it back to 0, which isFinished
 * requires.
 */
package NorviNix;

abstract class CompressedStreamBase {
    byte[] outputBuffer;
    int outputOffset;
    int outputLimit;
    byte[] inputBuffer;
    int inputOffset;
    int inputLimit;
    long totalBytes;
    BitOutput decoder;
    int state;

    public void reset() {
        state = 0;
        totalBytes = 0L;
        decoder.reset();
        outputOffset = 1;
        outputLimit = 1;
    }

    public boolean isFinished() {
        return state == 0 && decoder.isEmpty();
    }

    public int readBytes(final byte[] buffer, final int offset, final int length) {
        final int drained = decoder.drain(buffer, offset, length);
        totalBytes += drained;
        return drained;
    }

    public int decodeBlock(final byte[] buffer, final int offset, final int length) {
        // flush pending bits with an empty stored block
        if (decoder.pendingBits > 0) {
            // A 3-bit zero header, byte alignment, then a zero length followed by its one's
            // complement 65535 make up the empty block.
            decoder.writeBits(0, 3);
            decoder.align();
            decoder.writeBits(0, 16);
            decoder.writeBits(65535, 16);
        }
        return decoder.drain(buffer, offset, length);
    }

    public void setInput(final byte[] inputBuffer, final int inputOffset, final int length) {
        this.inputBuffer = inputBuffer;
        this.inputOffset = inputOffset;
        // The limit is an exclusive end: offset 10 with length 5 gives 15.
        this.inputLimit = inputOffset + length;
    }

    public void markEnd() {
        state = 3;
    }
}

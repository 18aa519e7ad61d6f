/*
 * Shared driver for block cipher modes: process checks bounds, handles bypass and trims the input
 * to whole blocks for modes other than 3 and 4, and processBlocks then hands the data to the mode
 * routine a subclass implements. Subclasses share workBlock for the block being transformed and
 * chainBlock for their own copy of the IV. Mode 5 also uses buffer and bufferedLength to hold back
 * bytes between calls.
 */
package NorviNix;

abstract class BlockCipherMode implements CipherEngine {
	protected boolean firstBlock = false;
	protected boolean streaming = false;
	protected byte[] workBlock = null;
	protected byte[] chainBlock = null;
	protected boolean bypass = false;
	protected byte[] buffer = null;
	protected int bufferedLength = 0;
	protected int blockSize;
	protected int outputSize;
	protected int feedbackBits;
	protected int mode;
	protected int direction;

	protected BlockCipherMode(byte[] vector, int blSize, int outSize, int newMode, int newDir, int fbBits) {
		this.blockSize = blSize;
		this.outputSize = outSize;
		this.feedbackBits = fbBits;
		this.mode = newMode;
		this.direction = newDir;
		// Cloning keeps later chaining updates to chainBlock from changing the caller's IV array;
		// a null vector leaves chainBlock null.
		this.chainBlock = ((vector != null) ? (byte[]) vector.clone() : null);
		this.workBlock = new byte[this.blockSize];
		// Two blocks are enough because processBuffered never keeps more than 2 * blockSize bytes.
		this.buffer = new byte[this.blockSize * 2];
		this.bufferedLength = 0;
	}

	@Override
	public int getOutputSize() {
		return this.outputSize;
	}

	@Override
	public int process(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
			throws Exception {
		if (inputOffset + inputLength > input.length) {
			throw new Exception("Input offset and length combination goes beyond bounds of array.");
		}
		// The output is checked against inputLength, so it must have room for as many bytes as are
		// passed in.
		if (outputOffset + inputLength > output.length) {
			throw new Exception("Output offset and length combination goes beyond bounds of array.");
		}
		if (this.bypass) {
			processBypass(input, inputOffset, inputLength, output, outputOffset);
			return inputLength;
		}
		// Modes 3 and 4 accept any length; the rest drop a partial tail. For example, blockSize 16
		// and length 40 become 32, and the last 8 bytes are neither processed nor counted in the
		// return value.
		if ((this.mode != 4) && (this.mode != 3)) {
			inputLength = inputLength / this.blockSize * this.blockSize;
		}
		return processBlocks(input, inputOffset, inputLength, output, outputOffset);
	}

	public int processBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
			throws Exception {
		if (this.mode == 2) {
			processCbc(input, inputOffset, inputLength, output, outputOffset);
		} else if (this.mode == 1) {
			processEcb(input, inputOffset, inputLength, output, outputOffset);
		} else if (this.mode == 3) {
			if (this.feedbackBits == 8) {
				processCfb8(input, inputOffset, inputLength, output, outputOffset);
			} else {
				processCfb(input, inputOffset, inputLength, output, outputOffset);
			}
		} else if (this.mode == 4) {
			if (this.feedbackBits == 8) {
				processOfb8(input, inputOffset, inputLength, output, outputOffset);
			} else {
				processOfb(input, inputOffset, inputLength, output, outputOffset);
			}
		} else if (this.mode == 5) {
			// Mode 5 returns how many bytes it actually emitted, which can be fewer than were
			// given; the other modes return the full trimmed length.
			return processBuffered(input, inputOffset, inputLength, output, outputOffset);
		}
		if (this.mode == 6) {
			processCtr(input, inputOffset, inputLength, output, outputOffset);
		}
		return inputLength;
	}

	protected int processBuffered(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset)
			throws Exception {
		int length = 0;
		// Emits whole blocks while more than two blocks' worth would remain. With blockSize 16,
		// nothing buffered and 40 input bytes, 40 > 32 gives length 16; then 24 > 32 fails, so 16
		// bytes are processed and 24 are kept.
		while (this.bufferedLength + inputLength - length > 2 * this.blockSize) {
			length += this.blockSize;
		}
		if (length > 0) {
			// Buffered and new bytes are joined so that processEcb sees one contiguous run.
			byte[] work = new byte[this.bufferedLength + inputLength];
			System.arraycopy(this.buffer, 0, work, 0, this.bufferedLength);
			System.arraycopy(input, inputOffset, work, this.bufferedLength, inputLength);
			processEcb(work, 0, length, output, outputOffset);
			this.bufferedLength = (this.bufferedLength + inputLength - length);
			System.arraycopy(work, length, this.buffer, 0, this.bufferedLength);
		} else {
			System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLength);
			this.bufferedLength += inputLength;
		}
		return length;
	}

	protected void incrementCounter(byte[] ctr) {
		// Adds one to the array as a big-endian number and carries leftward only while a byte
		// wraps to zero. {0x00, 0xFF} becomes {0x01, 0x00}, and all-0xFF bytes wrap to all zeros.
		for (int i = ctr.length - 1; i >= 0; i--) {
			ctr[i] = ((byte) ((ctr[i] + 1 & 0xFF) & 0xFF));
			if (ctr[i] != 0)
				break;
		}
	}

	protected abstract void processCbc(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processEcb(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processCfb(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processCfb8(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processOfb8(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processOfb(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processBypass(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;

	protected abstract void processCtr(byte[] input, int inputOffset, int inputLength, byte[] output,
			int outputOffset) throws Exception;
}

/*
 * Implements the Salsa20 stream cipher and its XSalsa20 variant over a 16-word state. init checks
 * the key and nonce sizes and fills the state through setupState; for XSalsa20 this includes one
 * run of salsa20Core to derive a subkey. processBytes then XORs data in place with keystream from
 * xorKeyStream. xorKeyStream makes a new 64-byte block with salsa20Core and advances the block
 * counter each time the position reaches a block start. position carries the offset within the
 * current block between calls, so consecutive calls continue one keystream.
 */
package NorviNix;

public class Salsa20Engine {
    private int[] state;
    private int[] workState;
    private byte[] keyStream;
    /**
     * Offset 0..63 into keyStream for the next byte to be used.
     */
    private int position;
    /**
     * Starts at the static rounds value (20); init replaces it.
     */
    private int roundCount;
    private int mode;

    public static int rounds;
    public static int stateSize;
    public static int pad;
    public static int xSalsaMode;
    private static final int[] SIGMA;
    private static final int[] TAU;

    public Salsa20Engine() {
        this.state = new int[stateSize];
        this.workState = new int[stateSize];
        this.keyStream = new byte[stateSize * 4];
        this.position = 0;
        this.roundCount = rounds;
        this.mode = xSalsaMode;
    }

    public void init(final byte[] key, final byte[] iv, final long counter, final int roundCount, final int mode) throws CryptoException {
        setupState(state, key, iv, counter, mode);
        this.mode = mode;
        this.roundCount = roundCount;
    }

    public void processBytes(final byte[] data) throws Exception {
        xorKeyStream(data, state, workState, keyStream, position, roundCount);
        // Masking with 0x3F keeps the offset in 0..63: position 60 plus 10 bytes gives 6.
        position = ((position + data.length) & 0x3F);
    }

    public void update(final byte[] data) throws Exception {
        processBytes(data);
    }

    private static void salsa20Core(final int roundCount, final int[] input, final int[] x, final byte[] output) {
        final int size = Salsa20Engine.stateSize;
        System.arraycopy(input, 0, x, 0, Salsa20Engine.stateSize);
        // each pass runs a column round and a row round
        for (int i = roundCount; i > 0; i -= 2) {
            x[4] ^= rotateLeft(x[12] + x[0], 7);
            x[8] ^= rotateLeft(x[0] + x[4], 9);
            x[12] ^= rotateLeft(x[4] + x[8], 13);
            x[0] ^= rotateLeft(x[8] + x[12], 18);
            x[9] ^= rotateLeft(x[5] + x[1], 7);
            x[13] ^= rotateLeft(x[9] + x[5], 9);
            x[1] ^= rotateLeft(x[13] + x[9], 13);
            x[5] ^= rotateLeft(x[1] + x[13], 18);
            x[14] ^= rotateLeft(x[10] + x[6], 7);
            x[2] ^= rotateLeft(x[14] + x[10], 9);
            x[6] ^= rotateLeft(x[2] + x[14], 13);
            x[10] ^= rotateLeft(x[6] + x[2], 18);
            x[3] ^= rotateLeft(x[15] + x[11], 7);
            x[7] ^= rotateLeft(x[3] + x[15], 9);
            x[11] ^= rotateLeft(x[7] + x[3], 13);
            x[15] ^= rotateLeft(x[11] + x[7], 18);
            x[1] ^= rotateLeft(x[0] + x[3], 7);
            x[2] ^= rotateLeft(x[1] + x[0], 9);
            x[3] ^= rotateLeft(x[2] + x[1], 13);
            x[0] ^= rotateLeft(x[3] + x[2], 18);
            x[6] ^= rotateLeft(x[5] + x[4], 7);
            x[7] ^= rotateLeft(x[6] + x[5], 9);
            x[4] ^= rotateLeft(x[7] + x[6], 13);
            x[5] ^= rotateLeft(x[4] + x[7], 18);
            x[11] ^= rotateLeft(x[10] + x[9], 7);
            x[8] ^= rotateLeft(x[11] + x[10], 9);
            x[9] ^= rotateLeft(x[8] + x[11], 13);
            x[10] ^= rotateLeft(x[9] + x[8], 18);
            x[12] ^= rotateLeft(x[15] + x[14], 7);
            x[13] ^= rotateLeft(x[12] + x[15], 9);
            x[14] ^= rotateLeft(x[13] + x[12], 13);
            x[15] ^= rotateLeft(x[14] + x[13], 18);
        }
        // The input is added back word by word and x keeps the sums, which setupState relies on.
        for (int j = 0; j < size; ++j) {
            writeLeWord(x[j] += input[j], output, j * 4);
        }
    }

    private static void setupState(final int[] state, final byte[] key, final byte[] iv, final long counter, final int mode) throws CryptoException {
        boolean xSalsa = false;
        if (mode == Salsa20Engine.xSalsaMode) {
            xSalsa = true;
        }
        // Plain Salsa20 takes a 16- or 32-byte key and an 8-byte nonce; XSalsa20 takes a 32-byte
        // key and a 24-byte nonce.
        if (!xSalsa && key.length != 32 && key.length != 16) {
            throw new CryptoException("salsa20 requires a 128 or 256 bit key");
        }
        if (xSalsa && key.length != 32) {
            throw new CryptoException("xsalsa20 requires a 256 bit key");
        }
        if (!xSalsa && iv.length != 8) {
            throw new CryptoException("salsa20 requires exactly 64 bit iv");
        }
        if (xSalsa && iv.length != 24) {
            throw new CryptoException("xsalsa20 requires exactly 192 bit iv");
        }
        final boolean shortKey = key.length == 16;
        int keyOffset;
        if (shortKey) {
            keyOffset = 0;
        } else {
            keyOffset = 16;
        }
        // The constant words sit at indices 0, 5, 10 and 15. TAU is used with 16-byte keys and
        // SIGMA with 32-byte keys.
        for (int i = 0; i < 4; ++i) {
            if (shortKey) {
                state[i * 5] = Salsa20Engine.TAU[i];
            }
            else {
                state[i * 5] = Salsa20Engine.SIGMA[i];
            }
        }
        state[1] = readLeWord(key, 0);
        state[2] = readLeWord(key, 4);
        state[3] = readLeWord(key, 8);
        state[4] = readLeWord(key, 12);
        // With a 16-byte key, keyOffset is 0, so words 11..14 repeat words 1..4; a 32-byte key
        // supplies bytes 16..31 here instead.
        state[11] = readLeWord(key, keyOffset);
        state[12] = readLeWord(key, keyOffset + 4);
        state[13] = readLeWord(key, keyOffset + 8);
        state[14] = readLeWord(key, keyOffset + 12);
        state[6] = readLeWord(iv, 0);
        state[7] = readLeWord(iv, 4);
        // The counter's low and high halves are saved because XSalsa20 overwrites words 8 and 9
        // with nonce bytes and restores them at the end.
        final int counterLow = (state[8] = (int)counter);
        final int counterHigh = (state[9] = (int)(counter >>> 32));
        if (!xSalsa) {
            return;
        }
        // XSalsa20: derive a subkey from the key and the first 16 nonce bytes
        state[8] = readLeWord(iv, 8);
        state[9] = readLeWord(iv, 12);
        final int[] mixed = new int[Salsa20Engine.stateSize];
        final byte[] scratch = new byte[Salsa20Engine.stateSize * 4];
        salsa20Core(Salsa20Engine.rounds, state, mixed, scratch);
        // subtracting the input undoes the final addition of the core
        state[1] = mixed[0] - state[0];
        state[2] = mixed[5] - state[5];
        state[3] = mixed[10] - state[10];
        state[4] = mixed[15] - state[15];
        state[11] = mixed[6] - state[6];
        state[12] = mixed[7] - state[7];
        state[13] = mixed[8] - state[8];
        state[14] = mixed[9] - state[9];
        // The last 8 nonce bytes become the nonce words for the actual keystream.
        state[6] = readLeWord(iv, 16);
        state[7] = readLeWord(iv, 20);
        state[8] = counterLow;
        state[9] = counterHigh;
    }

    static void xorKeyStream(final byte[] data, final int[] state, final int[] workState, final byte[] keyStream, final int position, final int roundCount) throws CryptoException {
        for (int i = 0; i < data.length; ++i) {
            // Example: position 60 with 10 bytes uses the leftover keyStream bytes 60..63 for the
            // first 4 bytes, then index 0 produces a new block for the rest.
            final int index = (i + position) % 64;
            if (index == 0) {
                salsa20Core(roundCount, state, workState, keyStream);
                // The counter advances right after each block, so the next block uses the next
                // counter value.
                incrementCounter(state);
            }
            data[i] ^= keyStream[index];
        }
    }

    private static int readLeWord(final byte[] data, final int offset) {
        // Each byte is masked after shifting because Java bytes are signed; bytes 01 02 03 04 read
        // as 0x04030201.
        final int low = (data[offset] & 0xFF) | ((data[offset + 1] << 8) & 0xFF00) | ((data[offset + 2] << 16) & 0xFF0000);
        return (data[offset + 3] << 24 & 0xFF000000) | low;
    }

    private static void writeLeWord(final int value, final byte[] data, final int offset) {
        data[offset] = (byte)value;
        data[offset + 1] = (byte)(value >>> 8);
        data[offset + 2] = (byte)(value >>> 16);
        data[offset + 3] = (byte)(value >>> 24);
    }

    private static void incrementCounter(final int[] state) {
        // Word 8 holds the low half, so wrapping it to 0 carries into word 9: a counter of
        // 0xFFFFFFFF becomes 0x100000000.
        if (++state[8] == 0) {
            ++state[9];
        }
    }

    private static int rotateLeft(final int value, final int distance) {
        // Java masks int shift counts to 5 bits, so >>> -7 acts as >>> 25, which gives a 32-bit
        // rotation.
        return value >>> -distance | value << distance;
    }
    
    static {
        Salsa20Engine.rounds = 20;
        // 16 words make the 64-byte keystream block.
        Salsa20Engine.stateSize = 16;
        Salsa20Engine.xSalsaMode = 1;
        SIGMA = new int[] { 1634760805, 857760878, 2036477234, 1797285236 };
        TAU = new int[] { 1634760805, 824206446, 2036477238, 1797285236 };
    }
}

/*
 * Reads the dynamic-block header of a DEFLATE stream: the literal, distance and code-length
 * counts, then the code-length code, then the run-length-coded code lengths for the literal/length
 * and distance alphabets. readHeader drives a resumable state machine held in mode. decodeSymbols
 * expands code-length symbols into lengths, and outPos, state and symbol carry over between calls,
 * so input that runs out mid-header can be fed again later. getLiteralTree and getDistanceTree
 * build decoders from the arrays that readHeader fills only once all lengths are decoded.
 */
package NorviNix;

public class DeflateDecoder {
    /**
     * Shared by all instances and reassigned by every constructor. It maps the i-th stored 3-bit
     * length to its code-length symbol: the first value read goes to symbol 16 and the fourth to
     * symbol 0.
     */
    private static int[] codeLengthOrder = new int[19];
    int outPos;
    int symbol;
    int state;
    int codeLengthCount;
    private int literalCount;
    private int distanceCount;
    private byte[] literalLengths;
    private byte[] distanceLengths;
    private byte[] lengths;
    private byte[] codeLengthLengths;
    private HuffmanDecoder codeLengthTree;
    byte flags;
    int mode;

    public DeflateDecoder() {
        this.flags = 0;
        DeflateDecoder.codeLengthOrder = this.codeLengthOrderTable();
        this.mode = 0;
    }

    public int[] codeLengthOrderTable() {
        return new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    }

    // state 6 needs a new symbol, state 7 still has to finish the current one
    boolean decodeSymbols(final BitReader bitReader, final byte[] out, final HuffmanDecoder huffmanDecoder) throws ArrayIndexOutOfBoundsException {
        // Fills out from outPos to its end; symbols 0 to 15 are literal lengths and 16 to 18 are
        // repeats. A false return leaves outPos, state and symbol set, so the next call continues
        // where this one stopped. Writing past out, or a 16 at position 0, throws an index
        // exception, which readHeader turns into error 101.
        while (this.outPos < out.length) {
            if (this.state == 6) {
                if ((this.symbol = huffmanDecoder.decodeSymbol(bitReader)) == -1) {
                    return false;
                }
                this.state = 7;
            }
            switch (this.symbol) {
                case 16: {
                    final byte previous = out[this.outPos - 1];
                    // A -1 from getBits, the same sentinel readHeader checks, makes count 2.
                    // Returning then with state still 7 makes the next call reread only the repeat
                    // bits. Otherwise 2 bits give 3 to 6 copies of the previous length; bits 3
                    // repeat it six times.
                    final int count = bitReader.getBits(2) + 3;
                    if (count == 2) {
                        return false;
                    }
                    this.state = 6;
                    for (int i = 0; i < count; ++i) {
                        out[this.outPos++] = previous;
                    }
                    break;
                }
                case 17: {
                    // 3 bits give 3 to 10 zeros, and a count of 2 again marks the -1 sentinel.
                    final int count = bitReader.getBits(3) + 3;
                    if (count == 2) {
                        return false;
                    }
                    this.state = 6;
                    for (int j = 0; j < count; ++j) {
                        out[this.outPos++] = 0;
                    }
                    break;
                }
                case 18: {
                    // 7 bits give 11 to 138 zeros, e.g. 127 + 11 = 138, and a count of 10 means
                    // getBits gave -1.
                    final int count = bitReader.getBits(7) + 11;
                    if (count == 10) {
                        return false;
                    }
                    this.state = 6;
                    for (int k = 0; k < count; ++k) {
                        out[this.outPos++] = 0;
                    }
                    break;
                }
                default: {
                    out[this.outPos++] = (byte) this.symbol;
                    this.state = 6;
                    break;
                }
            }
        }
        return true;
    }

    // each stage falls through to the next; the saved mode lets a short read resume later
    public boolean readHeader(final BitReader bitReader) throws CryptoException2 {
        try {
            switch (this.mode) {
                case 0: {
                    // 5 bits plus 257, so 29 gives 286 literal/length codes. Each stage stores its
                    // result and advances mode before the next read, so a false return resumes at
                    // the first unread field.
                    final int bits = bitReader.readBits(5);
                    if (bits == -1) {
                        return false;
                    }
                    this.literalCount = bits + 257;
                    this.mode = 1;
                }
                case 1: {
                    final int bits = bitReader.readBits(5);
                    if (bits == -1) {
                        return false;
                    }
                    this.distanceCount = bits + 1;
                    this.mode = 2;
                    // One array holds both alphabets, so a single decodeSymbols pass fills them in
                    // order and a repeat can carry from the last literal length into the distance
                    // lengths.
                    this.lengths = new byte[this.literalCount + this.distanceCount];
                }
                case 2: {
                    final int bits = bitReader.readBits(4);
                    if (bits == -1) {
                        return false;
                    }
                    // 4 bits plus 4 give 4 to 19 code-length lengths; entries that are not read
                    // stay 0 in the 19-slot array.
                    this.codeLengthCount = bits + 4;
                    this.codeLengthLengths = new byte[19];
                    this.outPos = 0;
                    this.mode = 3;
                }
                case 3: {
                    while (this.outPos < this.codeLengthCount) {
                        // outPos counts the 3-bit lengths read so far and is reset to 0 afterwards
                        // for decodeSymbols.
                        final int length = bitReader.getBits(3);
                        if (length == -1) {
                            return false;
                        }
                        this.codeLengthLengths[DeflateDecoder.codeLengthOrder[this.outPos]] = (byte) length;
                        ++this.outPos;
                    }
                    this.codeLengthTree = new HuffmanDecoder(this.codeLengthLengths);
                    this.outPos = 0;
                    this.mode = 4;
                    // State 6 makes decodeSymbols begin by decoding a fresh symbol.
                    this.state = 6;
                }
                case 4:
                    // Mode 4 goes straight to symbol decoding; a mode outside 0 to 4 returns true
                    // without reading.
                    break;
                default:
                    return true;
            }
            if (!this.decodeSymbols(bitReader, this.lengths, this.codeLengthTree)) {
                return false;
            }
            // The first literalCount lengths go to the literal table and the rest to the distance
            // table, e.g. 286 + 30 split a 316-byte array.
            this.literalLengths = new byte[this.literalCount];
            this.distanceLengths = new byte[this.distanceCount];
            System.arraycopy(this.lengths, 0, this.literalLengths, 0, this.literalLengths.length);
            System.arraycopy(this.lengths, this.literalLengths.length, this.distanceLengths, 0, this.distanceLengths.length);
            return true;
        } catch (Exception ex) {
            // Any other exception, including index errors from malformed lengths, becomes error
            // 101.
            if (ex instanceof CryptoException2) {
                throw (CryptoException2) ex;
            }
            throw new CryptoException2(101, "Error in file header");
        }
    }

    public HuffmanDecoder getLiteralTree() throws CryptoException2 {
        return new HuffmanDecoder(this.literalLengths);
    }

    public HuffmanDecoder getDistanceTree() throws CryptoException2 {
        return new HuffmanDecoder(this.distanceLengths);
    }
}

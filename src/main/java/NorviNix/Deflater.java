package NorviNix;

// An RFC 1951 deflate encoder.

public class Deflater {
  // RFC 1951 section 3.2.7
  byte [] blOrder =
     new byte [] { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

  HuffmanTree literalTree = new HuffmanTree(286, 15);
  HuffmanTree distanceTree = new HuffmanTree(30, 15);
  HuffmanDecoder2 bitLengthTree = new HuffmanDecoder2(19, 7);

  /**
   * A literal is stored with distance 0, and a match as length - 3 with a distance of at least 1.
   * Each array holds 16384 entries, so the caller must flush once a tally returns true.
   */
  byte[] symbols = new byte[0x4000]; // 16K entries
  short [] distances = new short[0x4000]; // 16K entries
  int symbolCount = 0;

  public Deflater() {
  }


  /**
   * Reset the encoder.
   */
  public void reset() {
    // Clear Huffman tables
    literalTree = new HuffmanTree(286, 15);
    distanceTree = new HuffmanTree(30, 15);
    bitLengthTree = new HuffmanDecoder2(19, 7);
    for (int i = 0; i < 0x4000; i++) {
      symbols[i] = 0;
      distances[i] = 0;
    }

    symbolCount = 0;
  }


  /**
   * Tally a literal encoding.
   *
   * @param literal  A literal byte.
   * @return true if the symbol buffer is full and the block should be flushed.
   */
  public boolean tallyLiteral(int literal) {
    symbols[symbolCount] = (byte) literal;
    distances[symbolCount++] = 0;
    ++literalTree.counts[literal];

    return (symbolCount == 0x4000);
  }


  /**
   * Tally a distance encoding.
   *
   * @param length    The length of the match.
   * @param distance  The distance of the match.
   * @return true if the symbol buffer is full and the block should be flushed.
   */
  public boolean tallyDistance(int length, int distance) {
    symbols[symbolCount] = (byte) (length - 3);
    distances[symbolCount++] = (short) distance;

    ++literalTree.counts[lengthCode(length - 3)];
    ++distanceTree.counts[distanceCode(distance)];

    return (symbolCount == 0x4000);
  }


  /**
   * Flush the block.
   *
   * @param output   The compressed data.
   * @param lastBlock  Is this the last input block?
   * @throws CryptoException2
   */
  public void flushBlock(BitOutput output, boolean lastBlock)
      throws CryptoException2
  {
    // End of block
    ++literalTree.counts[256];

    // Generate Huffman tables
    literalTree.clear();
    distanceTree.clear();
    literalTree.computeCodes();
    distanceTree.computeCodes();

    // Generate the bit length tree
    literalTree.buildLengths(bitLengthTree);
    distanceTree.buildLengths(bitLengthTree);

    bitLengthTree.decode(); // code lengths
    int numBlEntries = 4;

    // Trims trailing zero lengths in blOrder order but never below 4 entries. The loop ends at the
    // first nonzero length found from the end.
    for (int i = 18; i >= numBlEntries; --i) {
      if (bitLengthTree.lengths[blOrder[i]] != 0) { numBlEntries = i + 1; }
    }

    // Write deflate blocks
    // Block header
    output.writeBits((lastBlock) ? 1 : 0, 1); // Last block?

    // Block type.
    output.writeBits(2, 2); // Dynamic codes

    // Lengths of the HLIT, HDIST and HLEN values
    output.writeBits(literalTree.getCodeCount() - 257, 5); // HLIT
    output.writeBits(distanceTree.getCodeCount() - 1, 5); // HDIST
    output.writeBits(numBlEntries - 4, 4); // HLEN

    // Write the bit length code bit lengths
    for (int i = 0; i < numBlEntries; ++i) {
      output.writeBits(bitLengthTree.lengths[blOrder[i]], 3);
    }

    // Write the literal and distance code bit lengths
    literalTree.writeLengths(output, bitLengthTree);
    distanceTree.writeLengths(output, bitLengthTree);

    // Calculate Huffman codes
    literalTree.writeCodes(output);
    distanceTree.writeCodes(output);

    // Compress the data
    for (int i = 0; i < symbolCount; ++i) {
      if (distances[i] == 0) {
        // Literal
        literalTree.emit(symbols[i] & 0xff);
      }
      else {
        // Length-distance pair
        int length = symbols[i] & 0xff;
        int distance = distances[i] & 0xffff;
        int lengthC = lengthCode(length);
        int distanceC = distanceCode(distance);

        literalTree.emit(lengthC);

        // Length codes 261-284 carry (code - 261) / 4 extra bits. Code 265 carries 1 bit, taken
        // from the low bits of length - 3.
        if (lengthC >= 261 && lengthC <= 284) {
          lengthC = (lengthC - 261) / 4;
          output.writeBits(length & ((1 << lengthC) - 1), lengthC);
        }

        distanceTree.emit(distanceC);

        // Distance codes 0-3 carry no extra bits, and code c carries (c - 2) / 2. Code 4 covers
        // distances 5-6 with 1 bit of distance - 1.
        if (distanceC >= 4) {
          distanceC = (distanceC - 2) / 2;
          output.writeBits((distance - 1) & ((1 << distanceC) - 1), distanceC);
        }
      }
    }

    // End of block
    literalTree.emit(256);
  }


  /**
   * Takes length - 3 (0..255). 255, which is length 258, maps to code 285. Otherwise each halving
   * above 7 adds 4, so value 10 gives 261 + 5 = 266.
   */
  private int lengthCode(int value) {
    if (value == 0xff) return 0x11d;

    int base = 0x101;

    for (; value >= 8; value >>= 1) {
      base += 4;
    }

    return base + value;
  }


  /**
   * Works on distance - 1. Distance 5 gives 4, which is above 3, so n = 2 and 4 >> 1 = 2, giving
   * code 4.
   */
  private int distanceCode(int value) {
    int n = 0;
    --value;

    if (value > 0x1ff) {
      n = 0x10;
      value >>= 8;
    }

    if (value > 0x1f) {
      n += 8;
      value >>= 4;
    }

    if (value > 7) {
      n += 4;
      value >>= 2;
    }

    if (value > 3) {
      n += 2;
      value >>= 1;
    }

    return n + value;
  }

}

/*
 * Builds a length-limited prefix code from per-symbol counts and writes symbols with it through a
 * BitWriter. Callers fill frequencies and then call buildCodes. It merges nodes from a NodeQueue
 * into a tree and lets the root set each symbol's length. It then caps lengths at maxBits in
 * countLengths and redistributeLengths, and lays out codes in assignCodes. codes, frequencies and
 * lengths are parallel arrays indexed by symbol, and setWriter must precede writeSymbol.
 */
package NorviNix;

class HuffmanDecoder2
{
  public short[] codes;
  public short[] frequencies;
  public byte[] lengths;
  public byte maxBits;
  private BitWriter writer = null;

  // bit-reversed value of every 4-bit nibble
  private static byte[] bitReverse = new byte[16];

  static
  {
    bitReverse[0] = 0;
    bitReverse[1] = 8;
    bitReverse[2] = 4;
    bitReverse[3] = 12;
    for (int i = 0; i < 4; i++)
    {
      bitReverse[(i + 4)] = ((byte)(bitReverse[i] + 2 & 0xF));
      bitReverse[(i + 8)] = ((byte)(bitReverse[i] + 1 & 0xF));
      bitReverse[(i + 12)] = ((byte)(bitReverse[i] + 3 & 0xF));
    }
  }

  public HuffmanDecoder2(int i, int j)
  {
    this.maxBits = ((byte)j);
    this.frequencies = new short[i];
    this.codes = new short[i];
    this.lengths = new byte[i];
    for (int k = 0; k < i; k++)
    {
      this.frequencies[k] = 0;
      this.codes[k] = 0;
      this.lengths[k] = 0;
    }
  }

  // reverses the order of the low 16 bits
  public static short reverseBits(int value)
    throws RuntimeException
  {
    // Each nibble goes through the table and moves to the mirrored nibble position, so bits 0–3
    // end up in 12–15. value must lie in 0..0xFFFF, because value >> 12 is not masked before it
    // indexes the 16-entry table.
    int i = bitReverse[(value & 0xF)] << 12 | bitReverse[(value >> 4 & 0xF)] << 8 | bitReverse[(value >> 8 & 0xF)] << 4 | bitReverse[(value >> 12)] & 0xF;

    return (short)i;
  }

  public void buildCodes()
    throws CryptoException2
  {
    try
    {
      // On a CryptoException2 with code 132, one symbol gets length 1 and every code stays zero;
      // any other code propagates.
      buildTree(this.frequencies).assignLengths(this.lengths, 0);

      short[] lengthCounts = countLengths(this.lengths);

      assignCodes(this.lengths, lengthCounts);
    }
    catch (CryptoException2 ex)
    {
      if (ex.getCode() != 132)
        throw ex;
      assignTrivialLength();
    }
  }

  public void setWriter(BitWriter writer)
  {
    this.writer = writer;
  }

  public void writeSymbol(int symbol)
  {
    this.writer.writeBits(this.codes[symbol], this.lengths[symbol]);
  }

  public int usedSymbolCount()
  {
    int i;
    // Returns one past the last non-zero length, so {2,0,3,0,0} gives 3; the result is at least 1
    // even when every length is zero.
    for (i = this.lengths.length - 1; (this.lengths[i] == 0) && (i > 0); i--);
    i++;
    return i;
  }

  private TreeNode buildTree(short[] weights)
    throws CryptoException2
  {
    NodeQueue queue = new NodeQueue(weights, weights.length);

    while (queue.size > 1)
    {
      TreeNode left = queue.pop();
      TreeNode right = queue.pop();

      queue.push(new TreeNode(left, right));
    }

    return queue.pop();
  }

  // shortens code lengths so that none exceeds maxBits, then reassigns them by frequency
  private void redistributeLengths(byte[] symbolLengths, short[] lengthCounts, int overflow)
    throws CryptoException2
  {
    int i = this.maxBits;
    while (true)
    {
      // Searches down for the nearest length that has codes, moves one code a level deeper and
      // cascades toward maxBits. Each move cuts overflow by 1 << (maxBits - i), so with maxBits 4,
      // moving a code from 3 to 4 cuts 2.
      i--;
      if (lengthCounts[i] == 0)
        continue;
      int next;
      while (true)
      {
        lengthCounts[i] = (short)(lengthCounts[i] - 1);
        next = i + 1;
        lengthCounts[next] = (short)(lengthCounts[next] + 1);

        overflow -= (1 << this.maxBits - i);

        if ((overflow <= 0) || (next >= this.maxBits))
          break;
        i = next;
      }

      if (overflow <= 0)
      {
        if (overflow < 0)
        {
          int j = this.maxBits;
          // Integer halving moves codes between maxBits and maxBits - 1: overflow -2 moves one
          // code up to maxBits - 1, while -1 moves none.
          short half = (short)(overflow / 2);
          lengthCounts[j] = (short)(lengthCounts[j] + half);
          lengthCounts[(j - 1)] = (short)(lengthCounts[(j - 1)] - half);
        }

        try
        {
          NodeQueue queue = new NodeQueue(this.frequencies, this.frequencies.length);

          for (int j = this.maxBits; j >= 1; j--)
          {
            for (int k = 0; k < lengthCounts[j]; k++)
            {
              TreeNode node = queue.pop();
              symbolLengths[node.symbol] = (byte)j;
            }
          }
          return;
        }
        catch (CryptoException2 ex)
        {
          // Rethrown as 199 so that buildCodes does not take its trivial fallback.
          if (ex.getCode() == 132)
            throw new CryptoException2(199, "Unexpected trivial heap.");
          throw ex;
        }
      }

      i = next;
    }
  }

  private int overflowCost(byte[] overflowCounts)
    throws CryptoException2
  {
    int i = this.maxBits + 99;
    int total = 0;
    int carry = 0;

    // Scans from the longest overflow length downward, carrying half of each level's running sum
    // to the next shorter level. With maxBits 4 and two symbols at length 6, it adds 2, then 1 at
    // length 5, and returns 3. An odd carry throws 199.
    for (; i >= this.maxBits + 1; i--)
    {
      if (carry % 2 != 0)
        throw new CryptoException2(199, "Uneven overflow.");
      int half = carry / 2;
      byte count = overflowCounts[i];
      total += count + half;
      carry = half + count;
    }

    return total;
  }

  private short[] countLengths(byte[] symbolLengths)
    throws CryptoException2
  {
    byte[] overflowCounts = new byte[this.maxBits + 100];
    for (int i = 0; i < this.maxBits + 100; i++)
    {
      overflowCounts[i] = 0;
    }

    short[] lengthCounts = new short[this.maxBits + 1];
    for (int j = 0; j <= this.maxBits; j++)
    {
      lengthCounts[j] = 0;
    }

    int overflowed = 0;
    for (int j = 0; j < symbolLengths.length; j++)
    {
      // Over-long lengths are tallied by their original length, so they must stay below maxBits +
      // 100; they are then clamped and counted at maxBits. Index 0 counts symbols that have no
      // code.
      if (symbolLengths[j] > this.maxBits)
      {
        overflowCounts[symbolLengths[j]] = (byte)(overflowCounts[symbolLengths[j]] + 1);
        symbolLengths[j] = this.maxBits;

        overflowed = 1;
      }

      lengthCounts[symbolLengths[j]] = (short)(lengthCounts[symbolLengths[j]] + 1);

    }

    if (overflowed != 0)
    {
      int cost = overflowCost(overflowCounts);
      redistributeLengths(symbolLengths, lengthCounts, cost);
    }

    return lengthCounts;
  }

  private void assignCodes(byte[] symbolLengths, short[] lengthCounts)
    throws CryptoException2
  {
    lengthCounts[0] = 0;

    int[] nextCode = new int[this.maxBits + 1];

    int j = 0;
    // nextCode[k] is the first code of length k, left-aligned in 16 bits, and each such code uses
    // 1 << (16 - k) of 65536 slots, so a complete code sums to exactly 65536. Lengths {1,2,2} give
    // nextCode[1]=0 and nextCode[2]=32768.
    for (int k = 1; k <= this.maxBits; k++)
    {
      nextCode[k] = j;
      j += (lengthCounts[k] << 16 - k);
    }

    if (j != 65536)
      throw new CryptoException2(199, "Codes do not add up");

    for (int m = 0; m < symbolLengths.length; m++)
    {
      int n = symbolLengths[m];
      if (n == 0)
        continue;

      // Codes are stored bit-reversed, and codes of the same length are handed out in symbol
      // order.
      this.codes[m] = reverseBits(nextCode[n]);

      nextCode[symbolLengths[m]] += (1 << 16 - symbolLengths[m]);
    }
  }

  private void assignTrivialLength()
  {
    int i;
    // Picks the first symbol with a non-zero frequency, or symbol 0 if there is none.
    for (i = 0; (i < this.frequencies.length) && (this.frequencies[i] == 0); i++);
    if (i != this.frequencies.length)
    {
      this.lengths[i] = 1;
    }
    else
    {
      this.lengths[0] = 1;
    }
  }
}

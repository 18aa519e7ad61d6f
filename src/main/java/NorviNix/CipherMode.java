/*
 * Runs a block transform supplied by subclasses through several modes of operation. Data moves
 * through the shared workBlock, and chainBlock carries state between calls. doFinal checks bounds,
 * then sends the input to the bypass path, to ciphertext stealing, or through padding into the
 * inherited processBlocks. The XOR-chained and feedback methods reload chainBlock at the start and
 * save workBlock back at the end, so a later call continues the same stream.
 */
package NorviNix;

// Implements cipher modes such as cbc or ofb.
abstract class CipherMode extends BlockCipherMode
{
  // Creates a cipher in the given mode
  protected CipherMode(byte[] param, int bits, int size, int bypass,
                       int type, int flags)
  {
    super(param,bits,size,bypass,type,flags);
  }

  // Transforms each block independently
  @Override
  protected void processCbc(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    while (length > 0)
    {
      // Each block is loaded straight from input with no chaining, so equal input blocks give
      // equal output blocks. Length is expected to be a whole number of blocks.
      System.arraycopy(input, offset, super.workBlock, 0, super.blockSize);
      offset += super.blockSize;

      // Transform the input.
      transformBlock();

      // Copy the output.
      System.arraycopy(
        super.workBlock, 0, output, outOffset, super.blockSize);

      outOffset += super.blockSize;
      length -= super.blockSize;
    }
  }

  // Chained mode: each input block is XORed with the previous result before the transform
  @Override
  protected void processEcb(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    // Starting from chainBlock XORs the first block with the saved value. Each later block is
    // XORed with the previous output, which is still held in workBlock.
    System.arraycopy(
      super.chainBlock, 0, super.workBlock, 0, super.blockSize);

    while (length > 0)
    {
      // XOR.
      for (int i = 0; i < super.blockSize; ++i, ++offset)
      {
        super.workBlock[i] ^= input[offset];
      }

      // Transform the input.
      transformBlock();

      // Copy the output.
      System.arraycopy(
        super.workBlock, 0, output, outOffset, super.blockSize);

      outOffset += this.blockSize;
      length -= this.blockSize;
    }

    // Saving the last output lets the next call continue the chain instead of restarting it.
    System.arraycopy(
      super.workBlock, 0, super.chainBlock, 0, super.blockSize);
  }

  // Stream mode: the register is transformed repeatedly and XORed with the input
  @Override
  protected void processCfb(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    System.arraycopy(
      super.chainBlock, 0, super.workBlock, 0, super.blockSize);

    while (length > 0)
    {
      transformBlock();
      // Only the final chunk can be short. For example, length 20 with blockSize 16 uses 16 bytes
      // of one transform and 4 of the next.
      int bytesToXOR = Math.min(length, super.blockSize);
      for (int i = 0; i < bytesToXOR; ++i, --length, ++outOffset, ++offset)
      {
        output[outOffset] = (byte) (super.workBlock[i] ^ input[offset]);
      }
    }

    System.arraycopy(
      super.workBlock, 0, super.chainBlock, 0, super.blockSize);
  }

  // 8-bit mode: the transformed byte is shifted into the register
  @Override
  protected void processCfb8(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    System.arraycopy(
      super.chainBlock, 0, super.workBlock, 0, super.blockSize);

    // Keeps the register as it was before transformBlock, so it can be shifted by one byte
    // afterwards.
    byte[] workBlock1 = new byte[this.blockSize];
    while (length > 0)
    {
      // Copy workBlock to temp.
      System.arraycopy(
        super.workBlock, 0, workBlock1, 0, super.blockSize);

      // Transform the input.
      transformBlock();

      // Copy the output.
      output[outOffset] = (byte) (super.workBlock[0] ^ input[offset]);

      --length;

      // This puts the first transformed byte at the end of the register. The copy below then moves
      // bytes 1 to blockSize-1 of the saved register to the front, giving the old register shifted
      // left one byte with that byte appended.
      super.workBlock[super.blockSize - 1] = super.workBlock[0];

      // Copy block.
      System.arraycopy(
        workBlock1, 1, super.workBlock, 0, super.blockSize - 1);

      ++outOffset;
      ++offset;
    }

    System.arraycopy(
      super.workBlock, 0, super.chainBlock, 0, super.blockSize);
  }

  // 8-bit mode: the output byte is shifted into the register
  @Override
  protected void processOfb8(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    System.arraycopy(
      super.chainBlock, 0, super.workBlock, 0, super.blockSize);

    byte[] workBlock1 = new byte[this.blockSize];
    while (length > 0)
    {
      // Copy workBlock to temp.
      System.arraycopy(super.workBlock, 0, workBlock1, 0, super.blockSize);

      // Transform the input.
      transformBlock();

      // Copy the output.
      super.workBlock[super.blockSize - 1] =
        (byte) (super.workBlock[0] ^ input[offset]);

      output[outOffset] = super.workBlock[super.blockSize - 1];

      --length;

      // Copy block.
      System.arraycopy(
        workBlock1, 1, super.workBlock, 0, super.blockSize - 1);

      ++outOffset;
      ++offset;
    }

    System.arraycopy(
      super.workBlock, 0, super.chainBlock, 0, super.blockSize);
  }

  // Stream mode: the output is fed back into the register
  @Override
  protected void processOfb(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    System.arraycopy(
      super.chainBlock, 0, super.workBlock, 0, super.blockSize);

    while (length > 0)
    {
      transformBlock();
      int bytesToXOR = Math.min(length, super.blockSize);
      for (int i = 0; i < bytesToXOR; ++i, --length, ++outOffset, ++offset)
      {
        // The XOR result stays in workBlock, so the next transform runs on produced output. After
        // a short final chunk, the rest of the block holds unXORed transformed bytes, and those
        // are saved too.
        super.workBlock[i] ^= input[offset];
        output[outOffset] = super.workBlock[i];
      }
    }

    System.arraycopy(
      super.workBlock, 0, super.chainBlock, 0, super.blockSize);
  }

  // Bypass mode: the whole input is transformed at once
  @Override
  protected void processBypass(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    // Resizing workBlock to the input length makes transformBlock work on the whole input at once
    // instead of on one block.
    if (super.workBlock == null
        || super.workBlock.length != length)
    {
      super.workBlock = new byte[length];
    }

    System.arraycopy(input, offset, super.workBlock, 0, length);
    transformBlock();
    System.arraycopy(super.workBlock, 0, output, outOffset, length);
  }

  // CTR mode
  @Override
  protected void processCtr(byte[] input, int offset, int length, byte[] output, int outOffset)
      throws Exception
  {
    while (length > 0)
    {
      // The counter is copied each block, so only incrementCounter changes chainBlock, and that
      // change carries over to the next call.
      System.arraycopy(
        super.chainBlock, 0, super.workBlock, 0, super.blockSize);

      transformBlock();

      for (int i = 0; i < super.blockSize; ++i, ++outOffset, ++offset)
      {
        output[outOffset] = (byte) (super.workBlock[i] ^ input[offset]);
      }

      length -= super.blockSize;

      // Increment the counter.
      incrementCounter(this.chainBlock);
    }
  }

  @Override
  public byte[] doFinal(byte[] input, int offset, int length)
      throws Exception
  {
    // Rejects a range that runs past the end of input before any mode or padding work.
    if (offset + length > input.length)
    {
      throw new Exception("Offset and length combination goes" +
        " beyond bounds of array.");
    }

    byte[] output;
    if (super.bypass)
    {
      output = new byte[length];
      processBypass(input, offset, length, output, 0);
      return output;
    }

    // Ciphertext stealing mode
    if (super.mode == 5)
    {
      return encryptWithStealing(input, offset, length);
    }

    byte[] sourceArray = input;
    int outputSize = length;

    // Check message length.
    int mod = length % super.blockSize;
    // Mode 3 skips both the length check and padding, so the input is processed exactly as given.
    if (super.mode != 3)
    {
      // Check if padding is required.
      if (mod > 0 && super.padding == 1
        && super.mode != 4)
      {
        throw new Exception("Length is not a" +
          " multiple of InputBlockSize and Padding is set to None.");
      }

      if (super.padding != 1)
      {
        // mod is below blockSize, so paddingSize runs from 1 to blockSize. With blockSize 16,
        // length 20 gets 12 bytes for a total of 32, and length 16 gets a whole extra block.
        int paddingSize = super.blockSize - mod;
        if (paddingSize > 0)
        {
          sourceArray = new byte[length + paddingSize];
          outputSize = sourceArray.length;
          System.arraycopy(input, offset, sourceArray, 0, length);

          // Padding types 2, 4 and 5 end with the padding size, the others with zero
          byte paddingByte = 0;
          if (super.padding == 2 ||
            super.padding == 4 ||
            super.padding == 5)
          {
            paddingByte = (byte) paddingSize;
          }

          // Generate random bytes.
          byte[] random = CipherFactory.randomBytes(super.blockSize);

          // Pad the message.
          for (; length < sourceArray.length; ++length)
          {
            byte b = 0;
            if (length < sourceArray.length - 1)
            {
              b = (super.padding == 4) ?
            (byte) 0 : paddingByte;

              if (super.padding == 5)
              {
                b = random[length % super.blockSize];
              }
            }
            else
            {
              b = paddingByte;
            }

            sourceArray[length] = b;
          }

          // The padded copy starts at index 0, so the original offset no longer applies.
          offset = 0;
        }
      }
    }

    output = new byte[outputSize];

    // Transform input array.
    processBlocks(sourceArray, offset, outputSize, output, 0);
    return output;
  }

  /**
   * Subclasses change workBlock in place, and every mode here relies on both the input and the
   * result sitting there.
   */
  protected abstract void transformBlock() throws Exception;

  // Encrypts plaintext using CTS mode
  protected byte[] encryptWithStealing(byte[] plaintext, int offset, int length)
      throws Exception
  {
    // Copy data
    byte[] ciphertext = new byte[super.bufferedLength + length];
    // ciphertextOffset counts the bytes processBuffered placed in ciphertext. The bufferedLength
    // bytes left in buffer are handled below.
    int ciphertextOffset = processBuffered(plaintext, offset, length,
      ciphertext, 0);

    // More than one block must be held back. For example, blockSize 16 and bufferedLength 20 give
    // a full block and a 4-byte tail.
    if (super.bufferedLength > super.blockSize)
    {
      byte[] lastBlock = new byte[super.blockSize];

      // Encrypt (Pn)
      processEcb(super.buffer, 0, super.blockSize, lastBlock, 0);

      // Clear extra bytes in buffer
      for (int i = super.bufferedLength; i < super.buffer.length; ++i)
      {
        super.buffer[i] = 0;
      }

      // Encrypt (Cn-1)
      byte[] out = new byte[super.blockSize];
      processEcb(buffer, super.blockSize, super.blockSize, out, 0);

      // Assemble output
      byte[] output = new byte[super.bufferedLength + ciphertextOffset];
      System.arraycopy(ciphertext, 0, output, 0, ciphertextOffset);
      System.arraycopy(out, 0, output, ciphertextOffset, out.length);
      System.arraycopy(lastBlock, 0, output, ciphertextOffset + out.length,
        super.bufferedLength - blockSize);
      return output;
    }

    throw new Exception("CTS require the plaintext" +
      " to be longer than one block.");
  }

  public void init(byte[] key, byte[] iv, int mode)
  {
  }

}

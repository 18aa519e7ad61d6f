/*
 * Growable byte buffer for building and parsing packets. data holds the bytes and size says how
 * many are valid. position is both where append methods write and where read methods read, so a
 * buffer built by appends needs clearPosition or setPosition before it is parsed. Multi-byte
 * values go through the ByteAccessor from createCodec, which subclasses can override. get and put
 * methods use absolute offsets and leave position alone.
 */
package NorviNix;

public class PacketBuffer
{
  protected byte[] data;
  protected int size;
  protected ByteAccessor codec;
  protected int position;

  PacketBuffer()
  {
    data = BaseParser.EMPTY;
    size = 0;
    codec = null;
    position = 0;

    // createCodec runs from the base constructor, before any subclass field initialisers.
    codec = createCodec();
  }

  PacketBuffer(byte[] bytes, int offset, int length)
  {
    this();
    setDataRange(bytes, offset, length);
  }

  PacketBuffer(byte[] bytes)
  {
    this(bytes, 0, bytes.length);
  }

  PacketBuffer(int capacity)
  {
    this(new byte[capacity]);

    // The array is pre-sized but holds no valid bytes, so appends fill it from the start without
    // reallocating until capacity is exceeded.
    this.size = 0;
  }

  protected ByteAccessor createCodec()
  {
    return new BigEndianWordAccess();
  }

  public void setData(byte[] bytes)
  {
    // Keeps the caller's array rather than a copy, and leaves position unchanged.
    this.data = bytes;
    this.size = bytes.length;
  }

  public void setDataRange(byte[] bytes, int offset, int length)
  {
    if ((offset == 0) && (length == bytes.length))
    {
      setData(bytes);
    }
    else
    {
      setData(StringUtil.copyRange(bytes, offset, length));
    }
  }

  public byte getByte(int offset)
  {
    return this.data[offset];
  }

  public void putShort(int offset, long value)
  {
    this.codec.write(value, this.data, offset, 2);
  }

  public int getShort(int offset)
  {
    // The short cast sign-extends, so a stored 0xFFFE is returned as -2.
    return (short)(int)this.codec.read(this.data, offset, 2);
  }

  public void putInt(int offset, long value)
  {
    this.codec.write(value, this.data, offset, 4);
  }

  public int getInt(int offset)
  {
    return (int)this.codec.read(this.data, offset, 4);
  }

  public void putInt3(int offset, int value)
  {
    this.codec.write(value, this.data, offset, 3);
  }

  public int getInt3(int offset)
  {
    return (int)this.codec.read(this.data, offset, 3);
  }

  public byte[] getBytes(int offset, int length)
  {
    return StringUtil.copyRange(this.data, offset, length);
  }

  public int getSize()
  {
    return this.size;
  }

  public void copyTo(int offset, int length, byte[] dest, int destOffset)
  {
    // Clamps to the bytes held and to the room in dest: size 10, offset 4, length 20, dest length
    // 5 and destOffset 2 copy 3 bytes.
    int i = Math.min(this.size - offset, length);
    int j = Math.min(dest.length - destOffset, i);

    System.arraycopy(this.data, offset, dest, destOffset, j);
  }

  public int getPosition()
  {
    return this.position;
  }

  public void setPosition(int position)
  {
    this.position = position;
  }

  public void reset()
  {
    this.data = BaseParser.EMPTY;
    this.size = 0;
    this.position = 0;
  }

  public void clearPosition()
  {
    this.position = 0;
  }

  public int remaining()
  {
    return getSize() - getPosition();
  }

  public byte[] toArray()
  {
    // When the array is exactly full it is returned itself, so writes to the result change the
    // buffer.
    if (this.size == this.data.length)
    {
      return this.data;
    }

    return StringUtil.copyRange(this.data, 0, this.size);
  }

  public byte[] getData()
  {
    return this.data;
  }

  public byte[] getBytesFrom(int offset)
  {
    return StringUtil.copyRange(this.data, offset, this.size - offset);
  }

  protected void ensureCapacity(int extra)
  {
    // Grows exactly to position + extra with no spare room: length 8, position 6 and extra 4 give
    // length 10.
    int requiredCapacity = this.position + extra;
    int toExpand = requiredCapacity - this.data.length;
    if (toExpand > 0)
    {
      byte[] newData = new byte[this.data.length + toExpand];
      System.arraycopy(this.data, 0, newData, 0, this.position);
      this.data = newData;
    }
  }

  public void appendBytes(byte[] bytes)
  {
    appendBytesRange(bytes, 0, bytes.length);
  }

  public void appendBytesRange(byte[] source, int offset, int length)
  {
    this.ensureCapacity(length);

    System.arraycopy(source, offset, this.data, this.position, length);

    // Both counters advance, so appending assumes position equals size.
    this.position += length;
    this.size += length;
  }

  // appends the bytes up to the first zero byte, then a zero terminator if none was found
  public void appendCString(String value)
  {
    byte[] temp = StringUtil.toBytes(value);

    // Copies up to and including the first zero byte, or adds a zero if there is none. "ab"
    // becomes a b 0, while bytes a 0 b stop after the 0.
    int k = 0;
    while ((k < temp.length) && (temp[k] != 0)) k++;
    appendBytesRange(temp, 0, (k < temp.length) ? (k + 1) : k);
    if (k == temp.length)
    {
      appendByteInt(0);
    }
  }

  public void appendBoolean(boolean value)
  {
    appendByte((byte)(value ? 1 : 0));
  }

  public void appendByteInt(int value)
  {
    appendByte((byte)value);
  }

  public void appendByte(byte value)
  {
    ensureCapacity(1);

    this.data[this.position] = value;

    this.position += 1;
    this.size += 1;
  }

  public void appendShort(int value)
  {
    writeLong(value, 2);
  }

  public void appendShortValue(short value)
  {
    writeLong(value, 2);
  }

  public void appendInt3(int value)
  {
    writeLong(value, 3);
  }

  public void appendInt(int value)
  {
    writeLong(value, 4);
  }

  public void appendLong4(long value)
  {
    writeLong(value, 4);
  }

  public void appendLong8(long value)
  {
    writeLong(value, 8);
  }

  private void writeLong(long value, int size)
  {
    ensureCapacity(size);

    this.codec.write(value, this.data, this.position, size);

    this.position += size;
    this.size += size;
  }

  public void appendEncodedString(String s, String charset)
  {
    appendBlock(StringUtil.toBytesInCharset(s, charset));
  }

  public void appendString(String value)
  {
    appendBlock(StringUtil.toBytes(value));
  }

  public void appendBlock(byte[] b)
  {
    appendBlockRange(b, 0, b.length);
  }

  // writes a 4-byte length prefix followed by the bytes
  public void appendBlockRange(byte[] data, int offset, int size)
  {
    ensureCapacity(4 + size);

    // The length prefix counts only the payload, so 3 bytes append 7 in total.
    appendInt(size);

    appendBytesRange(data, offset, size);
  }

  // appends count random bytes
  public void appendBigBytes(int count)
  {
    ensureCapacity(count);
    // Fills count bytes at position with random data from CipherFactory.
    CipherFactory.randomFill(this.data, this.position, count);
    this.position += count;
    this.size += count;
  }

  protected void ensureAvailable(int count)
  {
    // Reading past size, or a negative count, throws with code 0.
    if (count < 0 || count > this.size - this.position)
    {
      throw new CryptoException2(0, "Packet too short.");
    }
  }

  public int readBytes(byte[] dest, int offset, int length)
  {
    // Unlike readByteArray, this does not throw: it copies what remains, up to length, and returns
    // that count.
    int i = Math.min(this.size - this.position, length);

    System.arraycopy(this.data, this.position, dest, offset, i);

    this.position += i;

    return i;
  }

  public byte[] readByteArray(int length)
  {
    ensureAvailable(length);

    byte[] b = new byte[length];
    readBytes(b, 0, length);

    return b;
  }

  public String readString()
  {
    int end = this.position;
    // Scans for a zero byte from position. The string excludes the zero and position moves past
    // it. If no zero appears before size, code 0 is thrown without moving position.
    while ((end < this.size) && (this.data[end] != 0))
    {
      end++;

    }

    if (end >= this.size)
    {
      throw new CryptoException2(0, "Could not find null terminator for string.");
    }

    String str = StringUtil.toStringRange(this.data, this.position, end - this.position);
    this.position = (end + 1);

    return str;
  }

  public boolean readBoolean()
  {
    return readByte() != 0;
  }

  public byte readByte()
  {
    ensureAvailable(1);
    return this.data[(this.position++)];
  }

  public long readLongN(int count)
  {
    ensureAvailable(count);
    long result = this.codec.read(this.data, this.position, count);
    this.position += count;
    return result;
  }

  public short readShort()
  {
    return (short)(int)readLongN(2);
  }

  public int readInt3()
  {
    return (int)readLongN(3);
  }

  public int readInt()
  {
    return (int)readLongN(4);
  }

  public long readLong()
  {
    return readLongN(8);
  }

  public String readEncodedString(String charset)
  {
    return StringUtil.toStringInCharset(readSizedBytes(), charset);
  }

  public String readStringValue()
  {
    return StringUtil.toStringValue(readSizedBytes());
  }

  public byte[] readSizedBytes()
  {
    // Reads a 4-byte length, then that many bytes. The length is consumed even when
    // ensureAvailable then throws, including for a negative length.
    return readByteArray(readInt());
  }

  // reads a bit count followed by the bytes holding that many bits
  public byte[] readBitBytes()
  {
    // The bit count is rounded up to whole bytes: 12 gives 2 and 0 gives 0.
    int blen = (readInt() + 7) / 8;

    return readByteArray(blen);
  }
}

/*
 * Supplies ByteAccessor's long write and read by passing each call's array, offset and size
 * unchanged to StringUtil.
 */
package NorviNix;

class ByteAccessAdapter extends ByteAccessor
{
  public ByteAccessAdapter()
  {
    super();
  }



  //
  // write a long
  //
  @Override
  public void writeBytes(long l, byte[] array, int offset, int size)
  {
    StringUtil.writeLong(l, array, offset, size);
  }


  @Override
  public long readLong(byte[] array, int offset, int l)
  {
    return StringUtil.readLong(array, offset, l);
  }

}

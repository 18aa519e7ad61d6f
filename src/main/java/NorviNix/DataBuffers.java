package NorviNix;

// Collection of IO buffers
class DataBuffers
{
  /**
   * All three buffers are created with the object and can be reassigned by anyone.
   */
  public DataBuffer input = new DataBuffer();
  public DataBuffer output = new DataBuffer();
  public DataBuffer temp = new DataBuffer();
}

/*
 * Holds four DataBuffer fields, each given its own new instance on construction.
 */
package NorviNix;

class BufferSet {

  public DataBuffer pendingBuffer = new DataBuffer();
  public DataBuffer inputBuffer = new DataBuffer();
  public DataBuffer outputBuffer = new DataBuffer();
  public DataBuffer scratchBuffer = new DataBuffer();
}

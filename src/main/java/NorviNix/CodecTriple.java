package NorviNix;

class CodecTriple
  {

    public DataBuffer left;
    public DataBuffer middle;
    public DataBuffer right;

    /**
     * Starts with three empty buffers; the other constructor stores whatever it is given, nulls
     * included.
     */
    public CodecTriple()
      {
        left = new DataBuffer();
        middle = new DataBuffer();
        right = new DataBuffer();
      }

    public CodecTriple(DataBuffer left, DataBuffer middle, DataBuffer right)
      {
        this.left = left;
        this.middle = middle;
        this.right = right;
      }

  }

package NorviNix;

class ByteChunk
  {

   public long offset = 0;
   public byte[] data;


   /**
    * Keeps the given array itself rather than a copy; offset starts at 0.
    */
   ByteChunk(byte[] buf2)
     {
       data = buf2;
     }


  }

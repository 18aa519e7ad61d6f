package NorviNix;

class KeyedBlockCipher extends CipherMode
  {

    private int[] keySchedule = new int[18];
    private int[] sBox1 = new int[256];
    private int[] sBox2 = new int[256];
    private int[] sBox3 = new int[256];
    private int[] sBox4 = new int[256];

    /**
     * The key tables are built once here from keyBytes, and transformBlock reuses them for every
     * 8-byte block without rekeying.
     */
    KeyedBlockCipher(byte[] keyBytes, byte[] vectorBytes, int mode, int padding, int bits)
      {
        super(vectorBytes, 8, 8, mode, padding, bits);

        BcryptHash.setupKey(keyBytes, keySchedule, sBox1, sBox2, sBox3, sBox4);
        keyed = true;
        streaming = true;
      }


    protected void transformBlock()
      throws Exception
      {
        BcryptHash.transform(workBlock, keySchedule, sBox1, sBox2, sBox3, sBox4);
      }


  }

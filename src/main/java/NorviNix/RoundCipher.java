package NorviNix;

class RoundCipher extends BaseCipherMode
  {

    private int[] roundKeys = new int[4];
    private int rounds = 32;
    private int mode = 0;


    /**
     * rounds and mode replace the field defaults of 32 and 0 and are passed unchanged to RoundOps
     * for every block; the round keys are set up once here.
     */
    RoundCipher(byte[] keyBytes, byte[] ivBytes, int cipherMode, int padding, int rounds, int mode, int blockBits)
      {
        super(ivBytes, 8, 8, cipherMode, padding, blockBits);

        RoundOps.setupKey(keyBytes, roundKeys);
        this.rounds = rounds;
        this.mode = mode;

        keyed = true;
        streaming = true;
      }

    protected void setupCipher()
      throws Exception
      {
        // variants 3 and 4 use the forward transform
        if (this.variant != 4 &&
            this.variant != 3)
          {
            RoundOps.inverse(workBlock, roundKeys, rounds, mode);
          }
        else
          {
            RoundOps.forward(workBlock, roundKeys, rounds, mode);
          }
      }

  }

package NorviNix;

class SingleDesCipher extends BaseCipherMode
  {

    private DesKeySchedule cipherState = new DesKeySchedule();

    SingleDesCipher(byte[] keyBytes, byte[] ivBytes, int mode, int pad)
      {
        super(ivBytes, 8, 8, mode, pad, 8);
        cipherState.load(keyBytes);

        padded = true;
        keyed = true;
        streaming = true;
      }


    /**
     * Runs on the 8-byte workBlock using the key schedule loaded once in the constructor.
     */
    protected void setupCipher()
      throws Exception
      {
        DesOps.process(workBlock, cipherState);
      }

  }

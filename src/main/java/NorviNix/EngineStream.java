/*
 * Plugs a keyed stream engine into CipherMode: the constructor hands the IV and sizes to the base,
 * keys the engine and sets the streaming flags, then each transformBlock feeds workBlock to the
 * engine.
 */
package NorviNix;

class EngineStream extends CipherMode
{
  
  private Salsa20Engine engine = new Salsa20Engine();

  
  EngineStream(
      byte[] key,
      byte[] iV,
      int kdType,
      int streamEncryptionMac,
      long macSequence,
      int kdSize,
      int streamCipherAlgorithmCore
  ) throws CryptoException
  {
      super(iV, 64, 64, kdType, streamEncryptionMac, 64);
      engine.init(key, iV, macSequence, kdSize, streamCipherAlgorithmCore);
      this.bypass = true;
      this.streaming = true;
      firstBlock = true;
  }


  
  @Override
  protected void transformBlock()
  throws Exception
  {
      engine.processBytes(workBlock);
  }
}

package NorviNix;

/**
 * Frames one packet at a time: a 4-byte length, the body, then macBits/8 MAC bytes. packetLength
 * keeps a parsed header across calls until the whole packet has arrived.
 */
class PacketCipher implements CipherEngine
{
  private CipherFactory2 cipher = null;
  private boolean encrypt = false;
  // Partial packet buffer
  private byte[] packetBuffer = null;
  // Expected size of the current packet, 0 if no packet header has been read
  private int packetLength = 0;

  // The poly1305 mac is used for chacha20 packet processing
  private Poly1305Mac poly1305Mac = null;
  private byte[] nonce = null;

  public PacketCipher(byte[] key, byte[] iv, int macBits, boolean encrypt, boolean chacha20) throws CryptoException {
    //Create cipher
    try
    {
      if (chacha20) {

         cipher = CipherFactory2.getInstance("CHACHA20-POLY1305");
         ((ParamCipher)cipher).setPoly1305Enabled(true);
         // Must run before the next line, which cuts key down to its first 32 bytes. key is
         // expected to hold 64 bytes, and the second half goes to Poly1305Mac.init.
         nonce = StringUtil.copyRange(key, 32, 32);
         key = StringUtil.copyRange(key, 0, 32);
         poly1305Mac = new Poly1305Mac();
      } else
      {
        cipher = CipherFactory2.getDefault();
      }

      cipher.setKey(key);
      cipher.setIv(iv);
      cipher.setMacBits(macBits);
    }

    catch (CryptoException ex)
    {
      throw ex;
    }

    this.encrypt = encrypt;
  }

  public int decodeLength(byte[] data, int start, byte[] sequenceNumber, byte[] buffer, int offset)
          throws CryptoException {
    // Only valid in chacha20 mode, since poly1305Mac is null otherwise. The MAC is set up again
    // for each packet from nonce and sequenceNumber, then fed the 4 length bytes.
    poly1305Mac.reset();
    poly1305Mac.init(nonce, sequenceNumber, 0L);
    byte[] lengthBytes = StringUtil.copyRange(data, start, 4);
    poly1305Mac.update(lengthBytes);

    // The encrypt path passes input and start here, so the copy lands on itself and the 0 result
    // is ignored.
    if (buffer != null) {
       System.arraycopy(lengthBytes, 0, buffer, offset, 4);
       return 0;
    }

    return StringUtil.readInt(lengthBytes, 0, 4);
 }

  /**
   Processes a secure packet from the input buffer and returns its length,
   or 0 if not enough data is available.
  */
 public int processPacket(
     byte[] sequenceNumber, byte[] input, int start, int length, byte[] output, int outOffset)
     throws Exception {
   if(packetLength == 0) {
     if(length < 4) {
       return 0;
     }

     int payloadLength;
     if (poly1305Mac != null && !encrypt) {
       payloadLength = decodeLength(input, start, sequenceNumber, null, 0);
     }
     else {
       payloadLength = StringUtil.readInt(input, start, 4);
     }

     int macBytes = cipher.getMacBits()/8;
     // Keeps 4 + payloadLength + macBytes within int range. With payloadLength 32 and 128 mac
     // bits, packetLength is 4 + 32 + 16 = 52.
     if (payloadLength < 0 || payloadLength > Integer.MAX_VALUE - 4 - macBytes) {
       throw new CryptoException2(1014, "Invalid packet.");
     }
     packetLength = 4 + payloadLength + macBytes;
   }

   // input must hold the packet from start on every call. With fewer than packetLength bytes
   // nothing is consumed and 0 is returned.
   if (length >= packetLength) {
     packetBuffer = new byte[packetLength];
     try
     {
       // Packet data must be a multiple of 16 bytes
       if(poly1305Mac == null) {
         int size = getPacketLength() - 4 - cipher.getMacBits()/8;
         if(size % 16 != 0) {
           // The error will be caught and rewrapped in the catch block
           throw new CryptoException2(1014, "Invalid packet.");
         }
       }

       // If chacha20 and encryption, process the 4 length bytes at the beginning of the packet so that
       // the poly1305 mac can be generated.
       if (poly1305Mac != null && encrypt) {
         decodeLength(input, start, sequenceNumber, input, start);
       }

       System.arraycopy(input, start, packetBuffer, 0, packetBuffer.length);
       transformPacket(sequenceNumber, packetBuffer, output, outOffset);
     }
     catch (Exception ex) {
       String logDetails =
           "Packet " + ((encrypt) ? "encryption" : "decryption") +
           " failed: " + CryptoException2.describe(ex);
       throw new CryptoException2(1015, logDetails);
     }

     // The returned size counts the length bytes and the MAC, not just the bytes written to
     // output.
     int decryptedLength = packetBuffer.length;
     packetBuffer = null;
     packetLength = 0;
     return decryptedLength;
   }

   return 0;
 }

 // Processes contents of the stored packet buffer
 private void transformPacket(byte[] sequenceNumber, byte[] packet, byte[] output, int outOffset)
     throws Exception {
   int bufferSize    = packet.length;
   int macSize       = cipher.getMacBits() / 8;
   byte[] packetLen  = new byte[4];

   System.arraycopy(packet, 0, packetLen, 0, 4);

   // Copy packet length to output unchanged
   System.arraycopy(packet, 0, output, outOffset, 4);
   outOffset += 4;
   AuthenticatedCipher engine;

   if(encrypt) {
     cipher.setAad(packetLen);
     cipher.setIv(sequenceNumber);
     engine =(AuthenticatedCipher)cipher.getEncryptor();
   }
   else {
     cipher.setAad(packetLen);
     cipher.setIv(sequenceNumber);

     // Pass the received mac to the cipher
     byte[] mac = new byte[macSize];
     System.arraycopy(packet, bufferSize - macSize, mac, 0, macSize);
     cipher.setTag(mac);
     engine =(AuthenticatedCipher)cipher.getDecryptor();
   }

   byte[] transform = engine.doFinal(packet, 4, bufferSize - 4 - macSize);
   System.arraycopy(transform, 0, output, outOffset, transform.length);

   if(encrypt) {
     // Append the MAC when encrypting
     byte[] mac = engine.getMac();
     System.arraycopy(mac, 0, output, outOffset + transform.length, mac.length);
   }

   // Zeroes the caller's sequenceNumber array after use.
   SshTransport.clearArray(sequenceNumber);
 }

 // Returns packet buffer size
 public int getPacketLength() {
   return packetLength;
 }

 // Dummy methods for other ciphers
 @Override
 public int processBytes(byte[] in, int inOffset, int len, byte[] out, int outOffset)
     throws Exception { return 0; }
 @Override
 public byte[] doFinal(byte[] in, int inOffset, int len) throws Exception { return null; }
 @Override
 public int getBlockSize() { return 16; }
}

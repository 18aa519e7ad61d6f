package NorviNix;

/**
 * An ASN.1 SEQUENCE (tag 0x30) of an AlgorithmIdentifier followed by content; writeTo and decodeAt
 * keep that order.
 */
class PacketCodec extends BaseCodec
  {

    AlgorithmIdentifier headerCodec = new AlgorithmIdentifier();
    ContentCodec bodyCodec = new ContentCodec();

    public PacketCodec()
      {
        tag = (byte)0x30;
      }


    public void writeTo(Asn1Codec output)
      throws CryptoException2
      {
        // Built separately so the outer length spans both children.
        Asn1Codec builder = new Asn1Codec();

        headerCodec.writeTo(builder);
        bodyCodec.writeTo(builder);

        builder.setTag(tag);
        output.writeBytes(builder.encode());
      }


    protected int decodeAt(byte[] input, int offset)
      {
        // Stops at the first incomplete child and returns its position; decodeTail runs only after
        // both children have decoded.
        int result = headerCodec.decode(input, offset);
        if (!headerCodec.complete)
          {
            return result;
          }

        result = bodyCodec.decode(input, result);
        if (!bodyCodec.complete)
          {
            return result;
          }

        return decodeTail(input, result);
      }

  }

package NorviNix;

/**
 * Encodes as an ASN.1 SEQUENCE (tag 0x30) holding the header followed by the body; decodeAt reads
 * them in that same order.
 */
class PairCodec extends BaseCodec
  {

    TagCodec headerCodec = new TagCodec();
    ValueCodec bodyCodec = new ValueCodec();

    public PairCodec()
      {
        tag = (byte)0x30;
      }


    public void writeTo(Asn1Codec output)
      throws CryptoException2
      {
        // Children are written into a separate builder so the outer length covers both of them.
        Asn1Codec builder = new Asn1Codec();

        headerCodec.writeTo(builder);
        bodyCodec.writeTo(builder);

        builder.setTag(tag);
        output.writeBytes(builder.encode());
      }


    protected int decodeAt(byte[] input, int offset)
      {
        // An incomplete child stops decoding at its position; decodeTail runs only once both parts
        // are complete.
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

/*
 * Holds a sequence of four optional context-tagged fields, [0] algorithm, [1] params, [2] salt
 * length and [3] iteration count, with defaults set in the constructor. decodeFrom overwrites only
 * the fields present. encodeTo leaves out an algorithm or params still carrying the default
 * identifier, while always writing the last two.
 */
package NorviNix;

class Pbkdf2ParamsDecoder extends Asn1Value
{
  AlgorithmIdentifier algorithm;

  PbeParams2 params;
  AsnInteger2 saltLength;
  AsnInteger2 iterationCount;


  public Pbkdf2ParamsDecoder()
  {
    super();
    algorithm = new AlgorithmIdentifier();
    params = new PbeParams2();
    saltLength = new AsnInteger2();
    iterationCount = new AsnInteger2();

    // encodeTo compares against this identifier to decide whether to leave out the algorithm and
    // params.
    algorithm.identifier.oid = "1.3.14.3.2.26";
    algorithm.parameters.closeConstructed(false);
    // set defaults
    saltLength.value = 20;
    // Input without [2] or [3] decodes to salt length 20 and iteration count 1.
    iterationCount.value = 1;

    // SEQUENCE
    tag = 48;
  }


  // 
  // Overloaded get data in sequence.
  // 
  @Override
  protected int decodeFrom(byte[] memo, int offset)
  {
    // Fields are read strictly in the order [0] to [3], and tmpOffset only moves forward past each
    // field read, so a tag that comes after a later one is not picked up. Input holding only [2]
    // and [3] keeps the default algorithm and params.
    int tmpOffset = offset;

    Asn1Value tmpDecoder;

    // optional algorithm [0]
    if (peekTag(memo, tmpOffset) == 160)
    {
      tmpDecoder = new Asn1Value();
      tmpDecoder.setTag(160);
      tmpOffset = tmpDecoder.decode(memo, tmpOffset);

      algorithm.setData(tmpDecoder.data);
    }

    // optional params [1]
    if (peekTag(memo, tmpOffset) == 161)
    {
      tmpDecoder = new Asn1Value();
      tmpDecoder.setTag(161);
      tmpOffset = tmpDecoder.decode(memo, tmpOffset);

      params.setData(tmpDecoder.data);
    }

    // optional salt length [2]
    if (peekTag(memo, tmpOffset) == 162)
    {
      tmpDecoder = new Asn1Value();
      tmpDecoder.setTag(162);
      tmpOffset = tmpDecoder.decode(memo, tmpOffset);

      saltLength.setData(tmpDecoder.data);
    }

    // optional iteration count [3]
    if (peekTag(memo, tmpOffset) == 163)
    {
      tmpDecoder = new Asn1Value();
      tmpDecoder.setTag(163);
      tmpOffset = tmpDecoder.decode(memo, tmpOffset);

      iterationCount.setData(tmpDecoder.data);
    }

    // ok
    complete = true;

    // complete is set even when no field matched, and the returned offset is just past the last
    // field read, or unchanged.
    return tmpOffset;
  }



  //
  // Overloaded save data in sequence.
  // 
  @Override
  public void encodeTo(Asn1Codec asn1) throws CryptoException2
  {
    // seq
    Asn1Codec tmpEncoder = new Asn1Codec();

    if (this.algorithm != null && !(this.algorithm.identifier.oid.equals("1.3.14.3.2.26")))
    {
      // save temp object
      Asn1Codec asn1Obj = new Asn1Codec();
      this.algorithm.encodeTo(asn1Obj);
      asn1Obj.setTag(160);

      // write data after header
      tmpEncoder.writeBytes(asn1Obj.encode());
    }

    // params is written only when its encryption is set and differs from the default identifier.
    if (this.params != null && this.params.encryption != null && !this.params.encryption.identifier.oid.equals("1.3.14.3.2.26"))
    {
      // save temp object
      Asn1Codec asn1Obj = new Asn1Codec();
      this.params.encodeTo(asn1Obj);
      asn1Obj.setTag(161);

      // write data after header
      tmpEncoder.writeBytes(asn1Obj.encode());
    }

    // salt length
    Asn1Codec asn1Obj = new Asn1Codec();
    saltLength.encodeTo(asn1Obj);
    asn1Obj.setTag(162);
    // write data after header
    tmpEncoder.writeBytes(asn1Obj.encode());

    // iteration count
    asn1Obj = new Asn1Codec();
    iterationCount.encodeTo(asn1Obj);
    asn1Obj.setTag(163);
    // write data after header
    tmpEncoder.writeBytes(asn1Obj.encode());

    tmpEncoder.setTag(tag);

    // write data after header
    asn1.writeBytes(tmpEncoder.encode());
  }
}

/*
 * Encodes and decodes a tagged ASN.1 container holding an integer, an object identifier and an
 * EcPublicKey, always in that order. encode writes the fields into a scratch Asn1Codec, wraps it
 * with tag 48 and appends the result to the caller's codec.
 */
package NorviNix;

class CompositeCodec extends Asn1Value
{
  IntegerCodec integerField;
  ObjectIdCodec objectIdField;
  EcPublicKey sequenceField;

  public CompositeCodec()
  {
    this.integerField = new IntegerCodec();
    this.objectIdField = new ObjectIdCodec();
    this.sequenceField = new EcPublicKey();

    this.tag = 48;
  }

  @Override
  public void encode(Asn1Codec out)
    throws CryptoException2
  {
    Asn1Codec body = new Asn1Codec();

    this.integerField.encode(body);
    this.objectIdField.encode(body);
    this.sequenceField.encode(body);

    body.wrap(this.tag);

    out.append(body.toByteArray());
  }

  @Override
  protected int decodeFields(byte[] data, int offset)
  {
    // Decoding stops at the first field whose decoded flag stays false and returns the offset
    // reached; finishDecode runs only after all three fields succeed.
    offset = this.integerField.decode(data, offset);
    if (!this.integerField.decoded) {
      return offset;
    }

    offset = this.objectIdField.decode(data, offset);
    if (!this.objectIdField.decoded) {
      return offset;
    }

    offset = this.sequenceField.decode(data, offset);
    if (!this.sequenceField.decoded) {
      return offset;
    }

    offset = finishDecode(data, offset);

    return offset;
  }
}

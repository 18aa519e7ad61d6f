/*
 * Encodes and decodes a tagged ASN.1 container of two FieldCodec values. encode writes both into a
 * scratch codec, wraps it with tag 48 and appends it to the output.
 */
package NorviNix;

class PairCodec2 extends Asn1Value
{
  FieldCodec firstField;
  FieldCodec secondField;

  public PairCodec2()
  {
    this.firstField = new FieldCodec();
    this.secondField = new FieldCodec();

    this.tag = 48;
  }

  @Override
  public void encode(Asn1Codec out)
    throws CryptoException2
  {
    Asn1Codec body = new Asn1Codec();

    this.firstField.encode(body);
    this.secondField.encode(body);

    body.wrap(this.tag);

    out.append(body.toByteArray());
  }

  @Override
  protected int decodeFields(byte[] data, int offset)
  {
    // Stops at the first field left undecoded and returns the offset reached; finishDecode runs
    // only after both fields succeed.
    offset = this.firstField.decode(data, offset);
    if (!this.firstField.decoded) {
      return offset;
    }

    offset = this.secondField.decode(data, offset);
    if (!this.secondField.decoded) {
      return offset;
    }

    offset = finishDecode(data, offset);

    return offset;
  }
}

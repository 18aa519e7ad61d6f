/*
 * Decodes a sequence of an algorithm identifier and a bit string. It strips the bit string's
 * leading zero byte and then, by the identifier's OID, parses the rest into a key object held in
 * publicKey. Encoding writes the identifier and keyBits back, never publicKey.
 */
package NorviNix;

// Definition:
// 
// 
// SubjectPublicKeyInfo  ::=  SEQUENCE  {
//           algorithm            AlgorithmIdentifier,
//           subjectPublicKey     BIT STRING
// }
class SubjectPublicKeyDecoder extends Asn1Value
{

  AlgorithmIdentifierSeq algorithmIdentifier;

  EcPublicKey keyBits;


  Asn1Value  publicKey;


  public SubjectPublicKeyDecoder()
  {
    super();
    algorithmIdentifier = new AlgorithmIdentifierSeq();
    keyBits = new EcPublicKey();
    // publicKey stays null until a decode gets past the bit string check.
    publicKey = null;

    // SEQUENCE
    tag = 48;
  }


  /**
   * Overloaded save data in sequence.
   */
  @Override
  public void encodeTo(Asn1Codec asn1) throws CryptoException2
  {
    // seq
    Asn1Codec asn1Seq = new Asn1Codec();

    // seq addons
    algorithmIdentifier.encodeTo(asn1Seq);
    keyBits.encodeTo(asn1Seq);

    asn1Seq.setTag(tag);

    // write data after header
    asn1.writeBytes(asn1Seq.encode());
  }



  /**
   * Overloaded get data in sequence.
   */
  @Override
  protected int decodeFrom(byte[] memo, int offset)
  {
    // algorithm identifier
    offset = algorithmIdentifier.decode(memo, offset);
    // If a part is incomplete, the method returns at once and publicKey stays null.
    if (!algorithmIdentifier.complete) {
      return offset;
    }

    offset = keyBits.decode(memo, offset);
    if (!keyBits.complete) {
      return offset;
    }


    // leading byte must be zero; remove it
    if (keyBits.data.length == 0 || keyBits.data[0] != 0) {
      String errText = "Unrecognized public key format.";
      throw new CryptoException2(225, errText);
    }

    // The first content byte of a bit string counts unused bits, and only zero is accepted: data
    // {0, a, b, c} gives keyBytes {a, b, c}.
    byte[] keyBytes = new byte[keyBits.data.length-1];
    System.arraycopy(keyBits.data, 1, keyBytes, 0, keyBytes.length);


    // decode key by algorithm
    if (algorithmIdentifier.algorithm.oid.equals("1.2.840.113549.1.1.1"))
    {
      publicKey = new PairCodec2();
      publicKey.decode(keyBytes, 0);
    }
    else if (algorithmIdentifier.algorithm.oid.equals("1.2.840.10040.4.1"))
    {
      publicKey = new DsaPublicKey();
      publicKey.decode(keyBytes, 0);
    }
    else if (algorithmIdentifier.algorithm.oid.equals("1.2.840.10045.2.1"))
    {
      publicKey = new EcPublicKey(keyBytes);
    }
    else if (algorithmIdentifier.algorithm.oid.equals("1.3.101.112") ||
             algorithmIdentifier.algorithm.oid.equals("1.3.101.113"))
    {
      // Like the branch above, this passes the bytes to the EcPublicKey constructor rather than
      // calling decode.
      publicKey = new EcPublicKey(keyBytes);
    }
    else
    {
      // Any other identifier throws with the same code 225 as a bad leading byte.
      String errText = "Unrecognized public key format.";
      throw new CryptoException2(225, errText);
    }

    // finish decoding
    return finish(memo, offset);
  }

}

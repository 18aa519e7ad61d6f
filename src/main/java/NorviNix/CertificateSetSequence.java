/*
 * Encodes a SET of extended certificates. Each entry is written into a separate codec, and the
 * joined result is written to the parent codec as one block under this set's tag.
 */
package NorviNix;

class CertificateSetSequence extends CertificateSet
{
  public CertificateSetSequence()
  {
    // Constructed SET tag
    tag = 49;
  }

  @Override
  public void encode(Asn1Codec p)
      throws CryptoException2
  {
    Asn1Codec a = new Asn1Codec();
    for (int i = 0; i < entries.size(); ++i)
    {
      // Any entry that is not an ExtendedCertificate stops the encoding with error 222. Entries
      // already written to the inner codec are then never emitted.
      if (! (entries.get(i) instanceof ExtendedCertificate))
      {
        throw new CryptoException2(
            222,
            "Type validation error in ExtendedCertificatesAndCertificates.");
      }
      ((ExtendedCertificate) entries.get(i)).encode(a);
    }

    a.setTag(tag);
    p.writeBlock(a.encode());
  }

  @Override
  protected Asn1Value newEntry()
  {
    return new ExtendedCertificate();
  }
}

/*
 * Loads certificates from PKCS#7 signed data and looks them up by subject or by encoding. open
 * accepts raw bytes or, for store type 11, a file path held in those bytes, and strips either of
 * two base64 armour styles. bytesToHolder decodes the result and appends a CertEntry per
 * certificate to the inherited certificates list before orderChain rearranges it. findCertificate
 * must run after open; it fills a CertificateInfo and also sets certificateAlias and
 * selectedKeyBlob.
 */
package NorviNix;

import java.io.File;
import java.util.Vector;

public class Pkcs7CertificateStore extends BaseCertificateLoader implements CertStoreApi
{
  protected Pkcs7CertificateStore()
  {
  }

  @Override
  public void open(int certStoreType, byte[] certBytes, String password)
  {
    if (certStoreType == 11)
    {
      // For type 11, certBytes carry the path as text and are replaced by the file's contents. A
      // missing file throws 303 and a read failure throws 305.
      String certFile = StringUtil.toText(certBytes);
      File boFile = new File(certFile);
      if (!boFile.exists())
      {
        throw new CryptoException2(303, "Could not open file (" + boFile.getName() + ").");
      }

      try
      {
        certBytes = KeyCertCodec.readFileIfExists(certFile);
      }
      catch (Exception ex)
      {
        throw new CryptoException2(305, "Could not read file (" + boFile.getName() + ").");
      }
    }

    byte[] b_pkcs7_header = StringUtil.toAsciiBytes("-----BEGIN PKCS7-----");
    byte[] b_pkcs7_trailer = StringUtil.toAsciiBytes("-----END PKCS7-----");

    // The header must start at byte 0. Line breaks after it are skipped, and the first trailer in
    // the array ends the body, so a header followed by CR LF makes the body start at 23. Line
    // breaks inside the body are passed to base64DecodeBytes unchanged.
    if (ByteBuilder.regionMatches(b_pkcs7_header, 0, certBytes, 0, b_pkcs7_header.length))
    {
      int iCertPos;
      for (iCertPos = b_pkcs7_header.length; iCertPos < certBytes.length; iCertPos++)
      {
        if ((certBytes[iCertPos] != 13) && (certBytes[iCertPos] != 10))
          break;
      }

      int trailerStartPos = ByteBuilder.indexOf(certBytes, b_pkcs7_trailer);
      if (trailerStartPos < 0)
      {
        throw new CryptoException2(0, "Cannot find '-----END PKCS7-----' in the P7B file.");
      }

      // step back over the line breaks before the trailer
      while (--trailerStartPos >= 0)
      {
        if ((certBytes[trailerStartPos] != 13) && (certBytes[trailerStartPos] != 10))
          break;
      }

      byte[] b_cert = StringUtil.copyRange(certBytes, iCertPos, trailerStartPos - iCertPos + 1);
      certBytes = StringUtil.base64DecodeBytes(b_cert);
    }
    else if (StringUtil.isText(certBytes))
    {
      String sCertBytes = StringUtil.toText(certBytes);

      int iCertStartPos = sCertBytes.indexOf("-----BEGIN PKCS #7 SIGNED DATA-----");
      if (iCertStartPos >= 0)
      {
        int iCertEndPos = sCertBytes.indexOf("-----END PKCS #7 SIGNED DATA-----", iCertStartPos);
        if (iCertEndPos > iCertStartPos)
        {
          // 35 is the length of the begin marker. Spaces, tabs and line breaks are removed. If
          // decoding throws or the end marker is missing, the bytes go to the decoder unchanged.
          String sCert = sCertBytes.substring(iCertStartPos += 35, iCertEndPos).replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "");
          try
          {
            certBytes = StringUtil.base64Decode(sCert);
          }
          catch (Exception e)
          {
          }
        }
      }
    }

    bytesToHolder(certBytes);
  }

  private void bytesToHolder(byte[] certBytes)
  {
    BodyCoder coder = new BodyCoder();
    coder.decode(certBytes);

    if (!(coder.content.value instanceof SignedDataContent))
    {
      throw new CryptoException2(271, "Blob is not a correct PKCS7 structure.");
    }

    SignedDataContent sd = (SignedDataContent)coder.content.value;
    for (int i = 0; i < sd.certificates.count(); i++)
    {
      CertEntry entry = new CertEntry();
      entry.certificate = ((ExtendedCertificate)sd.certificates.get(i));
      entry.subject = subjectOf(entry.certificate);
      // Entries are appended to the inherited list as it stands, and each certificate is cast to
      // ExtendedCertificate.
      certificates.add(entry);
    }
    orderChain(certificates);
  }

  /**
   * Walks issuers backwards from the first entry, then subjects forward from the last entry of the
   * chain. Entries linked to neither are dropped, because the list is refilled only from the
   * chain.
   */
  private void orderChain(Vector certEntryList)
  {
    if (certEntryList.size() <= 1)
    {
      return;
    }

    Vector chain = new Vector();
    CertEntry entry = (CertEntry)certEntryList.get(0);
    certEntryList.removeElementAt(0);
    chain.add(entry);

    // Take entries [B issued by A, A self-issued, C issued by B]. Starting at B, A is prepended
    // and nothing with subject A remains, then C is appended, giving [A, B, C] with the issuer
    // first.
    do
    {
      entry = findNeighbor(entry, certEntryList, true);
      if (entry != null)
        chain.insertElementAt(entry, 0);
    }
    while (entry != null);

    entry = (CertEntry)chain.get(chain.size() - 1);
    do
    {
      entry = findNeighbor(entry, certEntryList, false);
      if (entry != null)
        chain.add(entry);
    }
    while (entry != null);

    certEntryList.clear();
    for (int i = 0; i < chain.size(); i++)
      certEntryList.add(chain.get(i));
  }

  private CertEntry findNeighbor(CertEntry entry, Vector certEntryList, boolean forward)
  {
    String subject = subjectOf(entry.certificate);
    String issuer = issuerOf(entry.certificate);
    CertEntry entryTmp;

    // With forward set, this looks for the certificate whose subject is this entry's issuer;
    // otherwise it looks for one issued by this entry. The first match in list order is removed
    // from the list, so no entry is taken twice.
    if (forward)
    {
      for (int i = 0; i < certEntryList.size(); i++)
      {
        entryTmp = (CertEntry)certEntryList.get(i);
        String subjectTmp = subjectOf(entryTmp.certificate);
        if (issuer.equals(subjectTmp))
        {
          certEntryList.removeElementAt(i);
          return entryTmp;
        }
      }
    }
    else
    {
      for (int i = 0; i < certEntryList.size(); i++)
      {
        entryTmp = (CertEntry)certEntryList.get(i);
        String issuerTmp = issuerOf(entryTmp.certificate);
        if (subject.equals(issuerTmp))
        {
          certEntryList.removeElementAt(i);
          return entryTmp;
        }
      }
    }

    return null;
  }

  @Override
  public CertificateInfo findCertificate(String query, byte[] certificateBytes)
  {
    CertEntry foundEntry = null;
    for (int j = 0; j < certificates.size(); j++)
    {
      CertEntry entry = (CertEntry)certificates.get(j);
      String subjectName = subjectOf(entry.certificate);
      // Every entry is checked and a later match replaces an earlier one, so "*" ends on the last
      // entry. namesEqual matches always count, but substring matches count only while nothing has
      // been found yet. An identical encoding also replaces any earlier match.
      if ((query.equals("*")) || (StringUtil.namesEqual(subjectName, query)) || (StringUtil.namesEqual(KeyCertCodec.normalizeDn(subjectName), KeyCertCodec.normalizeDn(query))) || ((foundEntry == null) && ((subjectName.toLowerCase().indexOf(query.toLowerCase()) > -1) || (KeyCertCodec.normalizeDn(subjectName).toLowerCase().indexOf(KeyCertCodec.normalizeDn(query.toLowerCase())) > -1))))
      {
        foundEntry = entry;
      }
      if (StringUtil.bytesEqual(certificateBytes, encodedOf(entry.certificate)))
      {
        foundEntry = entry;
      }
    }

    CertificateInfo ci = new CertificateInfo();

    if (foundEntry != null)
    {
      certificateAlias = subjectOf(foundEntry.certificate);
      byte[] certBytes = encodedOf(foundEntry.certificate);
      ci.setKeyBlob(certBytes);
      ci.setUser(userOf(foundEntry.certificate));
      ci.setPassword(passwordOf(foundEntry.certificate));
      ci.setChannels(channelsOf(foundEntry.certificate));
      ci.setIdentity(issuerOf(foundEntry.certificate));
      ci.setDestination(destinationOf(foundEntry.certificate));
      ci.setPassphrase(foundEntry.subject);
      ci.setCertificate(certificateOf(foundEntry.certificate));
      ci.setPort(portOf(foundEntry.certificate));
      ci.setAgent(agentOf(foundEntry.certificate));
      ci.setLabel(labelOf(foundEntry.certificate));
      ci.setComment(certificateAlias);
      ci.setAlias(aliasOf(foundEntry.certificate));
      // These three fields receive hmacBase64 of the certificate encoding under MD5, SHA1 and
      // SHA256.
      ci.setRealm(KeyCertCodec.hmacBase64("MD5", certBytes));
      ci.setProxyHost(KeyCertCodec.hmacBase64("SHA1", certBytes));
      ci.setProxyUser(KeyCertCodec.hmacBase64("SHA256", certBytes));
      ci.setProxyPassword(proxyPasswordOf(foundEntry.certificate));
      ci.setProxyCommand(foundEntry.keyData);

      selectedKeyBlob = ci.getKeyBlob();
    }
    else
    {
      throw new CryptoException2(272, "Cannot find specified certificate.");
    }

    return ci;
  }
}

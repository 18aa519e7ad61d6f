/*
 * Loads keys and certificates from store data into memory and answers lookups against them. open
 * records the type, password and a copy of the data, then parseStoreData branches on the numeric
 * store type to read PEM blocks, DER certificates, XML key values, PPK, JWK or SSH public keys,
 * filling the certificates vector and the privateKeyHolder and encodedPublicKey fields. When a
 * parse adds no certificate but yields a private key, a self-issued certificate is generated so
 * that certificate lookups still find something. searchCertificate sets certificateBytes, which
 * getCertificate reads afterwards, so getCertificate depends on a search having run first.
 */
package NorviNix;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

public class BaseCertificateLoader extends BaseStore implements CertStore {

  /**
   * Key from the most recent key-bearing input; later PEM key blocks overwrite earlier ones. Null
   * when only certificates were loaded.
   */
  protected KeyHolder privateKeyHolder = null;
  /**
   * Passed as the last argument to every toKeyObject call; this is the field, not the password
   * given to open, which is kept in storePassword.
   */
  protected String password = "";
  /**
   * CertEntry objects in load order; getCertificateChain falls back to index 0 and the generated
   * certificate is appended at the end.
   */
  protected Vector certificates = new Vector();
  /**
   * Set to the issuer string of the certificate picked by the last searchCertificate that found
   * one.
   */
  protected String certificateAlias = "";
  protected int storeType = 0;
  /**
   * Copy of the raw data passed to open, taken before parsing.
   */
  protected byte[] publicKeyData = BaseCertificateLoader.EMPTY_BYTES;
  protected String storePassword = "";
  /**
   * For a PEM "PUBLIC" block this holds the whole block text, headers included; searchCertificate
   * tests for PEM armour before fingerprinting. Any non-empty value makes searchCertificate
   * describe the key instead of a matched certificate.
   */
  protected byte[] encodedPublicKey = BaseCertificateLoader.EMPTY_BYTES;
  /**
   * Encoded certificate chosen by the latest searchCertificate, or empty when none matched; read
   * by getCertificate.
   */
  protected byte[] certificateBytes = BaseCertificateLoader.EMPTY_BYTES;
  /**
   * Replaced by the JWK key's attribute table when a JWK store type is parsed; otherwise stays
   * empty.
   */
  protected Hashtable attributes = new Hashtable();

  protected BaseCertificateLoader() {
    super(new Object());
  }

  @Override
  public void open(int storeType, byte[] storeData, String password) {
    // Stored before parsing because parseStoreData reads storePassword to decide whether
    // unlabelled PEM blocks are private or public and to decrypt keys.
    this.storePassword = password;
    this.storeType = storeType;
    this.publicKeyData = ByteUtils.cloneBytes(storeData);
    parseStoreData(storeType, storeData);
  }

  /**
   * Throws SftpException for unknown types, unsupported encodings and store type 20. The PEM
   * branch runs for any store type whose text has a PEM match; the remaining branches are reached
   * only when no PEM block is found.
   */
  private void parseStoreData(int storeType, byte[] storeData) {
    byte[] fileData = storeData;
    String text = ByteUtils.decodeText(storeData);
    // For these store types the data holds a file name, and the file contents replace both the raw
    // bytes and the text used below.
    if (
        storeType == 6 ||
        storeType == 8 ||
        storeType == 13 ||
        storeType == 14 ||
        storeType == 16 ||
        storeType == 18
    ) {
      // the store data is a file name
      fileData = CryptoUtil.readFileBytes(text);
      text = ByteUtils.bytesToString(fileData);
    }

    // Empty text ends parsing silently, so no error is raised and nothing is loaded.
    if(ByteUtils.isEmpty(text)) {
      return;
    }

    // read keys and certificates from PEM text
    int myCertCount = certificates.size();
    PemBlockIterator matcher = CryptoUtil.PEM_PATTERN.matcher(text);
    if(matcher.find()) {
      do {
        String block = matcher.group(0);
        String label = matcher.group(3);
        String keyEncoding = matcher.group(5);
        String keyType = matcher.group(7);
        String headers = matcher.group(8);
        String der = matcher.group(9);
        // A block with no label takes its encoding from the store type: types 6 to 9 cannot be
        // decoded this way, and 10 and 13 become "SSH2 " plus the matched key type. The private or
        // public choice then rests only on whether a store password was given.
        if(label == null || label.length() == 0) {
          // blocks without a label take their encoding from the store type
          switch(storeType) {
            case 6:
            case 7:
            case 8:
            case 9:
              throw new SftpException(
                  271,
                  "Cannot open certificate store: public key encoding method is unknown."
              );

            case 10:
            case 13:
              keyEncoding = "SSH2 " + keyType;
              break;
          }
          if(storePassword != null && storePassword.length() > 0) {
            keyType = "PRIVATE";
          }
          else {
            keyType = "PUBLIC";
          }
        }

        // Only a label equal to CERTIFICATE, ignoring case, is treated as a certificate; any other
        // labelled or unlabelled block goes to key loading.
        if(label != null && label.equalsIgnoreCase("CERTIFICATE")) {
          // create certificate object from encoded DER data
          CertEntry certificate = new CertEntry();
          certificate.holder = bytesToHolder(CryptoUtil.normalizeBigIntBytes(ByteUtils.toBytes(der)));
          certificate.alias = getIssuer(certificate.holder);
          certificates.add(certificate);
        }
        else {
          if(ByteUtils.equalsIgnoreCase(keyType, "PUBLIC")) {
            encodedPublicKey = ByteUtils.toBytes(block);
          }
          // storePassword decrypts the block and the password field goes to toKeyObject; each key
          // block replaces the previous privateKeyHolder.
          privateKeyHolder = loadKeyFromString(der, storePassword, headers, keyType, keyEncoding, password);
        }

      } while(matcher.findNext());
    }
    else if(storeType == 6 || storeType == 7) {
      // read certificate

      try {
        CertEntry certificate = new CertEntry();
        certificate.holder = bytesToHolder(CryptoUtil.normalizeBigIntBytes(fileData));
        certificate.alias = getIssuer(certificate.holder);
        certificates.add(certificate);
      }
      catch(SftpException e) {
        throw new SftpException(
            271,
            "Cannot open certificate store: could not read store data."
        );
      }

    }
    else if(storeType == 16 || storeType == 17) {
      // read XML key

      if(text.indexOf("DSAKeyValue") < 0 && text.indexOf("RSAKeyValue") < 0 &&
          text.indexOf("X509Data") < 0) {
        throw new SftpException(
            271,
            "Cannot open certificate store: XML encoding method is unknown."
        );
      }

      XmlKeyReader cr = new XmlKeyReader(null, new Object());
      cr.setBuildTree(true);
      cr.parse(text);
      Vector keys = new Vector();
      // Certificates are appended straight into the shared vector while keys are gathered
      // separately; only the first key found becomes privateKeyHolder.
      collectXmlKeys(cr.rootNode, password, certificates, keys);
      if(certificates.size() > 0 || keys.size() > 0) {
        if(keys.size() > 0) {
          privateKeyHolder = (KeyHolder)keys.get(0);
        }
      }
      else {
        throw new SftpException(
            271,
            "Cannot open certificate store: XML encoding method is unknown."
        );
      }
    }
    else if(storeType == 14 || storeType == 15) {
      KeyInfo private_key = new KeyInfo();
      CryptoUtil.decodePpkKey(private_key, text, storePassword);
      privateKeyHolder = CryptoUtil.toKeyObject(private_key, password);
    }
    else if(storeType == 18 || storeType == 19) {
      KeyInfo private_key = new KeyInfo();
      CryptoUtil.decodeJwkKey(private_key, text);
      attributes = private_key.attributes;
      if(!private_key.isPublic()) {
        // For a JWK holding private material, the exported key is PEM-decoded as "PUBLIC KEY" to
        // fill encodedPublicKey.
        encodedPublicKey = ByteUtils.pemDecode(ByteUtils.asBytes(CryptoUtil.exportKey(private_key)), "PUBLIC KEY");
      }
      privateKeyHolder = CryptoUtil.toKeyObject(private_key, password);
    }
    else if(storeType == 8 || storeType == 9) {
      // Same DER read as types 6 and 7, but the failure keeps the original exception as its cause.
      try {
        CertEntry certificate = new CertEntry();
        certificate.holder = bytesToHolder(CryptoUtil.normalizeBigIntBytes(fileData));
        certificate.alias = getIssuer(certificate.holder);
        certificates.add(certificate);
      }
      catch(SftpException e) {
        throw new SftpException(
            e,
            271,
            "Invalid certificate."
        );
      }
    }
    else if(storeType == 13 || storeType == 10) {

      matcher = CryptoUtil.SSH_KEY_PATTERN.matcher(text);

      // If the text matches the SSH key pattern, group 6 is Base64-decoded into the key blob;
      // otherwise the raw file bytes are used as the blob.
      encodedPublicKey = matcher.find() ? ByteUtils.decodeBase64(matcher.group(6)) : fileData;

      privateKeyHolder = loadKey(encodedPublicKey, "", "", "PUBLIC", "SSH2 PUBLIC", password);
    }
    else if(storeType == 20) {
      throw new SftpException(
          702,
          "PKCS#11 store type is not supported in Java"
      );
    }
    else {
      throw new SftpException(
          271,
          "Cannot open certificate store: could not read store data."
      );
    }

    // A generated certificate is added only when this parse added no certificate and the key has a
    // private part, so a public-only key never gets one.
    if(certificates.size() == myCertCount && privateKeyHolder != null && privateKeyHolder.getPrivateKey() != null) {
      // wrap the private key in a generated X.509 certificate
      CertEntry certificate = new CertEntry();
      certificate.holder = keyToHolder(privateKeyHolder);
      ByteUtils.validateBytes(getEncodedCertificate(certificate.holder));
      certificate.alias = getIssuer(certificate.holder);
      // Marks the entry as generated; searchCertificate copies this flag into CertificateInfo via
      // setCompressed.
      certificate.compressed = true;
      certificates.add(certificate);
    }
  }

  /**
   * Builds a key description from the holder and asks CryptoUtil to issue a certificate with
   * subject "CN=pem_key_" plus a unique id and the fixed arguments shown; a CryptoException is
   * rethrown as SftpException.
   */
  private static CertificateHolder keyToHolder(KeyHolder kh) {
    CertificateHolder c = new CertificateHolder();
    KeyInfo key_info = new KeyInfo();
    CryptoUtil.fillKeyFromObject(key_info, kh);
    try {
      c.info = CryptoUtil.issueCertificate(key_info, "CN=pem_key_" + ByteUtils.uniqueId(), 1, 0, 365, null, null, "SHA1");
    }
    catch(CryptoException e) {
      throw new SftpException(e);
    }
    return c;
  }

  private static CertificateHolder bytesToHolder(byte[] encoded) {
    CertificateHolder c = new CertificateHolder();
    c.parse(encoded);
    return c;
  }

  /**
   * Depth-first walk: an element with an X509Data, RSAKeyValue or DSAKeyValue child is handled
   * there and its children are not searched further; only other elements recurse. A null element
   * ends the walk.
   */
  private static void collectXmlKeys(XmlElement e, String password, Vector certificates, Vector keys) {
    if(e == null) return;
    if(e.hasChild("X509Data")) {
      XmlElement x509 = e.getChild("X509Certificate");
      if(x509 != null) {
        CertEntry certificate = new CertEntry();
        certificate.holder = bytesToHolder(ByteUtils.parseBase64(x509.getText()));
        certificate.alias = getIssuer(certificate.holder);
        certificates.add(certificate);
      }
    } else if(e.hasChild("RSAKeyValue")) {
      KeyInfo ki = new KeyInfo();
      ki.keyType = 1;
      // Each child is checked for a named sub-element, and the child's own text is Base64-decoded
      // into the matching RSA field; children matching none are ignored.
      for(int i = 0; i < e.childCount(); i++) {
        XmlElement c = e.childAt(i);
        if(c.hasChild("Modulus")) {
          ki.rsa.modulus = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("Exponent")) {
          ki.rsa.publicExponent = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("D")) {
          ki.rsa.privateExponent = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("P")) {
          ki.rsa.p = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("Q")) {
          ki.rsa.q = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("InverseQ")) {
          ki.rsa.inverseQ = ByteUtils.parseBase64(c.getText());
        }
      }
      // Missing fields stay unset, so a public-only value yields a key with no private exponent.
      keys.add(CryptoUtil.toKeyObject(ki, password));
    } else if(e.hasChild("DSAKeyValue")) {
      KeyInfo ki = new KeyInfo();
      ki.keyType = 2;
      for(int i = 0; i < e.childCount(); i++) {
        XmlElement c = e.childAt(i);
        if(c.hasChild("P")) {
          ki.dsa.p = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("Q")) {
          ki.dsa.q = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("G")) {
          ki.dsa.g = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("Y")) {
          ki.dsa.y = ByteUtils.parseBase64(c.getText());
        } else if(c.hasChild("X")) {
          ki.dsa.x = ByteUtils.parseBase64(c.getText());
        }
      }
      keys.add(CryptoUtil.toKeyObject(ki, password));
    } else {
      for(int i = 0; i < e.childCount(); i++) {
        collectXmlKeys(e.childAt(i), password, certificates, keys);
      }
    }
  }

  private static KeyHolder loadKeyFromString(String data, String public_password, String keyHeaders, String pvkHeader, String keyEncoding, String password) {
    return loadKey(ByteUtils.toBytes(data), public_password, keyHeaders, pvkHeader, keyEncoding, password);
  }

  /**
   * Headers are read first, then the encoding string picks the decoder: SSH2 forms, private
   * PKCS#8, OpenSSH, legacy encrypted PEM, or public PEM. A null result raises an unknown-format
   * error.
   */
  private static KeyHolder loadKey(byte[] encodedBytes, String public_password, String keyHeaders, String pvkHeader, String keyEncoding, String password) {
    boolean privateKey = pvkHeader != null && pvkHeader.equalsIgnoreCase("PRIVATE");
    KeyInfo privateInfo = new KeyInfo();
    byte[] iv = null;
    String algorithm = null;
    byte[] der = encodedBytes;
    // Reads "Name: value" header lines; only DEK-Info is used. For example "DEK-Info:
    // DES-EDE3-CBC,0123456789ABCDEF" gives algorithm "DES-EDE3-CBC" and the hex string decoded as
    // the IV.
    if(keyHeaders != null && keyHeaders.length() > 0) {
      int pos = 0;
      while(keyHeaders.indexOf(':', pos) > 0) {
        String name = "";
        while(keyHeaders.charAt(pos) != ':') {
          name = name + keyHeaders.charAt(pos);
          pos++;
        }

        while(keyHeaders.charAt(pos) == ':' || keyHeaders.charAt(pos) == ' ') pos++;

        String value = "";
        while(keyHeaders.charAt(pos) != '\r' && keyHeaders.charAt(pos) != '\n') {
          // A backslash just before a line break continues the value: the position skips past the
          // next newline and reading goes on.
          if(keyHeaders.charAt(pos) == '\\' && keyHeaders.length() > pos + 1 &&
             (keyHeaders.charAt(pos + 1) == '\n' || keyHeaders.charAt(pos + 1) == '\r')) {
            while(keyHeaders.charAt(pos) != '\n') pos++;
            pos++;
          }

          value = value + keyHeaders.charAt(pos);
          pos++;
        }

        while(keyHeaders.charAt(pos) == ' ' || keyHeaders.charAt(pos) == '\r' ||
            keyHeaders.charAt(pos) != '\n') pos++;
        pos++;

        name.trim();
        value.trim();

        if(name.equalsIgnoreCase("DEK-Info")) {
          String[] vv = ByteUtils.split(value, ",", true);
          algorithm = vv[0];
          iv = ByteUtils.toBytes(vv[1]);
          iv = ByteUtils.decodeHex(8, iv);
        }
      }
    }

    KeyHolder key;
    if(keyEncoding.equalsIgnoreCase("SSH2 ENCRYPTED PRIVATE")) {
      CryptoUtil.decodeSsh2EncryptedKey(privateInfo, encodedBytes, public_password);
      key = CryptoUtil.toKeyObject(privateInfo, password);
    }
    else if(keyEncoding.equalsIgnoreCase("SSH2 PUBLIC")) {
      CryptoUtil.decodeSshPublicKey(privateInfo, encodedBytes);
      key = CryptoUtil.toKeyObject(privateInfo, password);
    }
    else if(privateKey) {
      der = CryptoUtil.normalizeBigIntBytes(der);

      // PKCS#8 decoding applies only when no DEK-Info header gave an algorithm or IV; an
      // "ENCRYPTED PRIVATE" label sets the encrypted flag.
      if(
          algorithm == null && iv == null &&
          (keyEncoding.equalsIgnoreCase("ENCRYPTED PRIVATE") || keyEncoding.equalsIgnoreCase("PRIVATE"))
        ) {
        CryptoUtil.decodePkcs8Key(privateInfo, der, false, keyEncoding.equalsIgnoreCase("ENCRYPTED PRIVATE"), public_password);
        key = CryptoUtil.toKeyObject(privateInfo, password);
      }
      else if(keyEncoding.equalsIgnoreCase("OPENSSH PRIVATE")) {
        key = loadPrivateKey(der, public_password, password);
      }
      else {
        // Legacy PEM path: the blob is decrypted with the header algorithm and IV, then the label
        // picks RSA (1), DSA (2) or EC (3); any other label leaves 0.
        byte[] unencryptedBlob = CryptoUtil.decryptPrivateKeyBlob(der, public_password, algorithm, iv, false);
        int key_type = 0;
        if(keyEncoding.equalsIgnoreCase("RSA PRIVATE")) {
          key_type = 1;
        }
        else if(keyEncoding.equalsIgnoreCase("DSA PRIVATE")) {
          key_type = 2;
        }
        else if(keyEncoding.equalsIgnoreCase("EC PRIVATE")) {
          key_type = 3;
        }
        try {
          CryptoUtil.setKeyTypeAndDecode(privateInfo, key_type, unencryptedBlob);
        }
        catch(SftpException e) {
          throw new SftpException(
              280,
              "Error decoding key: Password was incorrect."
          );
        }
        key = CryptoUtil.toKeyObject(privateInfo, password);
      }
    }
    else {
      // Re-wraps the DER in PEM under the label that matches the encoding; an unknown encoding
      // passes an empty string to the decoder.
      String pem = keyEncoding.equalsIgnoreCase("RSA PUBLIC") ?
          ByteUtils.bytesToString(ByteUtils.pemEncode(encodedBytes, "RSA PUBLIC KEY")) :
          (
              keyEncoding.equalsIgnoreCase("DSA PUBLIC") ?
                  ByteUtils.bytesToString(ByteUtils.pemEncode(encodedBytes, "DSA PUBLIC KEY")) :
                  (
                      keyEncoding.equalsIgnoreCase("EC PUBLIC") ?
                          ByteUtils.bytesToString(ByteUtils.pemEncode(encodedBytes, "EC PUBLIC KEY")) :
                              (
                                  keyEncoding.equalsIgnoreCase("PUBLIC") ?
                                      ByteUtils.bytesToString(ByteUtils.pemEncode(encodedBytes, "PUBLIC KEY")) :
                                      ""
                              )
                  )
          );

      CryptoUtil.decodePublicKeyPem(privateInfo, pem);
      key = CryptoUtil.toKeyObject(privateInfo, password);
    }

    if(key == null) {
      throw new SftpException(
          271,
          "Cannot open certificate store: the private key format is unknown."
      );
    }
    return key;
  }

  @Override
  public Hashtable getAttributes() {
    return attributes;
  }

  /**
   * Fills key and iv from a 48-byte buffer built from the password, salt and round count, but only
   * when cipher is "bcrypt"; any other cipher leaves both arrays untouched. Throws when FIPS mode
   * is on.
   */
  static void deriveBcryptKey(String password, String cipher, byte[] salt, int rounds, byte[] key, byte[] iv) throws CryptoException {
    if(BaseStore.FIPS_MODE) {
      throw new CryptoException("OpenSSH formatted keys are not supported in FIPS compliance mode.");
    }
    else {
      if(ByteUtils.equalsIgnoreCase(cipher, "bcrypt")) {
        byte[] keyiv = new byte[32 + 16];
        byte[] sha2pass = new byte[32];
        byte[] out = new byte[32];
        Digest d = CryptoUtils.getDigest("sha512");
        d.reset();
        byte[] pass = ByteUtils.toBytes(password);
        d.update(pass, 0, pass.length);
        byte[] hash = CryptoUtils.doFinal(d);
        byte[] countsalt = new byte[salt.length + 4];
        ArrayUtil.copy(salt, 0, countsalt, 0, salt.length);
        int origin = 24, stride = 2;
        // Each pass hashes salt plus a big-endian counter, runs BcryptHash and then XORs in rounds
        // minus one further rounds into out, giving 32 bytes per pass.
        for(int count = 1, keyRemaining = keyiv.length; keyRemaining > 0; count++) {
          countsalt[salt.length] = (byte)((count & 0xFF000000) >> 24);
          countsalt[salt.length + 1] = (byte)((count & 0xFF0000) >> 16);
          countsalt[salt.length + 2] = (byte)((count & 0xFF00) >> 8);
          countsalt[salt.length + 3] = (byte)(count & 0xFF);
          d.reset();
          d.update(countsalt, 0, countsalt.length);
          byte[] counthash = CryptoUtils.doFinal(d);
          BcryptHash.hash(hash, counthash, sha2pass);
          System.arraycopy(sha2pass, 0, out, 0, sha2pass.length);
          for(int j = 1; j < rounds; j++) {
            d.reset();
            d.update(sha2pass, 0, sha2pass.length);
            counthash = CryptoUtils.doFinal(d);
            BcryptHash.hash(hash, counthash, sha2pass);
            for(int k = 0; k < sha2pass.length; k++) {
              out[k] ^= sha2pass[k];
            }
          }

          // Output bytes are interleaved with stride 2 and offset count minus one. Trace: pass 1
          // writes out[0..23] to even positions 0..46 and leaves 24 remaining; pass 2 writes odd
          // positions 1..47 and leaves 0. Bytes 0..31 then become the key and 32..47 the IV.
          int amt = Math.min(origin, keyRemaining);
          int i;
          for(i = 0; i < amt; i++) {
            int dest = i * stride + (count - 1);
            if(dest >= keyiv.length) break;
            keyiv[dest] = out[i];
          }
          // a completed pass counts the previous chunk size
          if(i >= amt) {
            i = origin;
          }

          keyRemaining -= i;
          origin = amt;
        }

        System.arraycopy(keyiv, 0, key, 0, key.length);
        System.arraycopy(keyiv, 32, iv, 0, iv.length);
      }
      return;
    }
  }

  private static KeyHolder loadPrivateKey(byte[] keyBlob, String password, String outputPassword) {
    KeyInfo j = new KeyInfo();
    CryptoUtil.decodeOpenSshKey(j, keyBlob, password);
    return CryptoUtil.toKeyObject(j, outputPassword);
  }

  @Override
  public CertificateInfo findCertificateByAlias(String alias) {
    return searchCertificate("", "", "", null, alias);
  }

  @Override
  public CertificateInfo findCertificate(String issuer, byte[] encodedCert) {
    return searchCertificate("", "", issuer, encodedCert, null);
  }

  /**
   * Every call also sets certificateBytes. A non-empty thumbprint takes priority over the other
   * criteria; otherwise subject plus key identifier, or else issuer or encoded bytes, choose the
   * certificate.
   */
  protected CertificateInfo searchCertificate(String subjectDn, String keyIdentifier, String issuer, byte[] encodedCert, String thumbprint) {
    // find certificate
    CertEntry cert = null;
    if(thumbprint != null) thumbprint = thumbprint.toLowerCase();
    for(int i = 0; i < certificates.size(); i++) {
      CertEntry c = (CertEntry)certificates.get(i);
      if(thumbprint != null && thumbprint.length() > 0) {
        String calcThumprintHex;
        // The hex length picks the hash: 32 characters compares MD5, 40 SHA-1 and 64 SHA-256. Any
        // other length throws, even if no certificate would have matched.
        if(thumbprint.length() == 32) {
          calcThumprintHex = c.md5Hex();
        }
        else if(thumbprint.length() == 40) {
          calcThumprintHex = c.sha1Hex();
        }
        else if(thumbprint.length() == 64) {
          calcThumprintHex = c.sha256Hex();
        }
        else {
          // unknown thumbprint type
          throw new SftpException(
              272,
              "Unsupported thumbprint hash algorithm."
          );
        }

        if(calcThumprintHex.equals(thumbprint)) {
          cert = c;
          break;
        }
      }
      else if(subjectDn.length() > 0 && keyIdentifier.length() > 0) {
        String subject = getSubject(c.holder);
        String keyIdentifierOther = getKeyIdentifier(c.holder);
        // No break here, so with several matches the last one in the list wins.
        if(subject.equals(subjectDn) &&
           keyIdentifierOther.toUpperCase().equals(keyIdentifier.toUpperCase())) {
          cert = c;
        }
      }
      else {
        String altAlias = getIssuer(c.holder);
        // An exact, case-insensitive or DN-normalised issuer match, or the "*" wildcard, stops the
        // search at once.
        if(
            issuer.equals("*") ||
            ByteUtils.equalsIgnoreCase(altAlias, issuer) ||
            ByteUtils.equalsIgnoreCase(CryptoUtil.normalizeDn(altAlias), CryptoUtil.normalizeDn(issuer))
        ) {
          cert = c;
          break;
        }

        // A substring match is only a fallback: it is taken when nothing matched yet and can still
        // be replaced by a later exact match.
        if(
            cert == null && (altAlias.toLowerCase().indexOf(issuer.toLowerCase()) > -1 ||
                             CryptoUtil.normalizeDn(altAlias).toLowerCase().indexOf(CryptoUtil.normalizeDn(issuer.toLowerCase())) > -1)
          ) {
          cert = c;
        }

        // Byte-equality with the encoded certificate overrides whatever the issuer checks chose
        // for this entry.
        if(ByteUtils.bytesEqual(encodedCert, getEncodedCertificate(c.holder))) {
          cert = c;
        }
      }
    }

    CertificateInfo info = new CertificateInfo();

    byte[] fp_blob;
    // A loaded public key wins over any matched certificate: the result describes the key, with
    // the algorithm name from its key type, 1 to 4.
    if(encodedPublicKey != null && encodedPublicKey.length > 0) {
      info.setKeyBlob(encodedPublicKey);
      if(privateKeyHolder.getKeyType() == 1) {
        info.setCertificate("RSA");
      }
      else if(privateKeyHolder.getKeyType() == 2) {
        info.setCertificate("DSA");
      }
      else if(privateKeyHolder.getKeyType() == 3) {
        info.setCertificate("ECC");
      }
      else if(privateKeyHolder.getKeyType() == 4) {
        info.setCertificate("EdDSA");
      }

      // encodedPublicKey may be PEM text from a PEM block or raw bytes from an SSH or JWK source,
      // so both forms are converted to DER before fingerprinting.
      if(!CryptoUtil.PEM_PATTERN.matcher(ByteUtils.toText(encodedPublicKey)).find()) {
        fp_blob = CryptoUtil.normalizeBigIntBytes(encodedPublicKey);
      }
      else {
        fp_blob = CryptoUtil.pemToDer(encodedPublicKey);
      }

      info.setRealm(CryptoUtil.hmacBase64("MD5", fp_blob));
      info.setProxyHost(CryptoUtil.hmacBase64("SHA1", fp_blob));
      info.setProxyUser(CryptoUtil.hmacBase64("SHA256", fp_blob));

      // The key blob set above is replaced by the holder's own blob whenever a holder exists.
      if(privateKeyHolder != null) {
        byte[] data = privateKeyHolder.getKeyBlob();
        info.setKeyBlob(data);
      }
    }
    else if(cert != null) {

      // The CertificateInfo setters carry certificate details under their own names, for example
      // validity dates in setUser and setPassword and the issuer in setComment.
      certificateAlias = getIssuer(cert.holder);
      byte[] certLoaded = getEncodedCertificate(cert.holder);
      info.setKeyBlob(certLoaded);
      info.setUser(getValidFrom(cert.holder));
      info.setPassword(getValidTo(cert.holder));
      info.setChannels(getExtensions(cert.holder));
      info.setIdentity(getSubject(cert.holder));
      info.setDestination(getSubjectDn(cert.holder));
      info.setPassphrase(cert.alias);
      info.setCertificate(getSerialNumberHex(cert.holder));
      info.setPort(getSerialBitLength(cert.holder));
      info.setAgent(getKeyIdentifier(cert.holder));
      info.setLabel(getSignatureAlgorithm(cert.holder));
      info.setComment(certificateAlias);
      info.setAlias(getIssuerDn(cert.holder));

      fp_blob = certLoaded;
      info.setRealm(CryptoUtil.hmacBase64("MD5", fp_blob));
      info.setProxyHost(CryptoUtil.hmacBase64("SHA1", fp_blob));
      info.setProxyUser(CryptoUtil.hmacBase64("SHA256", fp_blob));

      info.setProxyPassword(getVersion(cert.holder));
      info.setProxyCommand(cert.command);
      info.setCompressed(cert.compressed);
    }
    else if(privateKeyHolder == null) {
      // certificate not found
      throw new SftpException(
          272,
          "Cannot find specified certificate."
      );
    }

    // getCertificate later parses these bytes, so they hold the certificate of the most recent search.
    certificateBytes = cert != null ? getEncodedCertificate(cert.holder) : BaseCertificateLoader.EMPTY_BYTES;

    return info;
  }

  /**
   * Returns a copy of the holder's encoding, so callers cannot change the stored certificate
   * bytes.
   */
  protected byte[] getEncodedCertificate(CertificateHolder c) {
    return ByteUtils.cloneBytes(c.getEncoded());
  }

  /**
   * Parses the ASN.1 time by its tag and formats it as day-month-year with time.
   */
  protected String getValidFrom(CertificateHolder c) {
    return DateFormatter.format(
        CryptoUtil.parseAsn1Time(c.info.tbs.validity.notBefore.tag, c.info.tbs.validity.notBefore.value),
        "dd-MMM-yyyy HH:mm:ss"
    );
  }

  protected String getValidTo(CertificateHolder c) {
    return DateFormatter.format(
        CryptoUtil.parseAsn1Time(c.info.tbs.validity.notAfter.tag, c.info.tbs.validity.notAfter.value),
        "dd-MMM-yyyy HH:mm:ss"
    );
  }

  /**
   * Returns an empty vector when the certificate has no extensions field.
   */
  protected Vector getExtensions(CertificateHolder c) {
    if(c.info.tbs.extensions.present) {
      ExtensionList ext = new ExtensionList();
      ext.setValue(c.info.tbs.extensions.value);
      return CryptoUtil.extensionsToVector(ext);
    }
    else {
      return new Vector();
    }
  }

  protected String getSubject(CertificateHolder c) {
    return CryptoUtil.toDnString(c.info.tbs.subject.name);
  }

  protected String getSubjectDn(CertificateHolder holder) {
    return CryptoUtil.toDnStringWithHex(holder.info.tbs.subject.name, true);
  }

  /**
   * Formats the public key info through formatSubjectAltNames.
   */
  protected static String getSerialNumber(CertificateHolder holder) {
    return CryptoUtil.formatSubjectAltNames(holder.info.tbs.publicKey);
  }

  /**
   * Returns the algorithm name of the certificate's public key; searchCertificate passes it to
   * setCertificate.
   */
  protected String getSerialNumberHex(CertificateHolder c) {
    return CryptoUtil.keyAlgorithmName(c.info.tbs.publicKey);
  }

  /**
   * Modulus bit count from the certificate's public key, as computed by CryptoUtil.rsaModulusBits.
   */
  protected int getSerialBitLength(CertificateHolder holder) {
    return CryptoUtil.rsaModulusBits(holder.info.tbs.publicKey);
  }

  /**
   * Serial number as unsigned upper-case hex padded to two digits per byte. Example: bytes 00 0A
   * give BigInteger 10, "A", padded to "000A".
   */
  protected String getKeyIdentifier(CertificateHolder c) {
    byte[] b = c.info.tbs.serial.bytes;
    String s = new BigInteger(1, b).toString(16).toUpperCase();
    for(int i = s.length(); i < b.length * 2; i++) s = "0" + s;
    return s;
  }

  protected String getSignatureAlgorithm(CertificateHolder c) {
    return CryptoUtil.algNameForOid(c.info.signature.algorithm.oid);
  }

  protected static String getIssuer(CertificateHolder c) {
    return CryptoUtil.toDnString(c.info.tbs.issuer.name);
  }

  protected static String getIssuerDn(CertificateHolder holder) {
    return CryptoUtil.toDnStringWithHex(holder.info.tbs.issuer.name, true);
  }

  /**
   * Maps stored version values 0, 1 and 2 to "V1", "V2" and "V3"; any other value gives an empty
   * string.
   */
  protected String getVersion(CertificateHolder c) {
    switch(((CertVersion)c.info.tbs.version.value).value) {
      case 0:
        return "V1";
      case 1:
        return "V2";
      case 2:
        return "V3";
    }
    return "";
  }

  @Override
  public PrivateKey getPrivateKey(String password) {
    return privateKeyHolder != null ? privateKeyHolder.getPrivateKey() : null;
  }

  @Override
  public PublicKey getPublicKey(String issuer, byte[] encodedCert) {
    if(privateKeyHolder != null) {
      return privateKeyHolder.getPublicKey();
    }
    CertEntry cert = null;
    for(int i = 0; i < certificates.size(); i++) {
      CertEntry c = (CertEntry)certificates.get(i);
      if(
          issuer.equals("*") || getIssuer(c.holder).equals(issuer) ||
          cert == null && getIssuer(c.holder).indexOf(issuer) > -1
        ) {
        cert = c;
      }

      if(ByteUtils.bytesEqual(encodedCert, getEncodedCertificate(c.holder))) {
        cert = c;
      }
    }

    return toPublicKey(cert != null ? cert.holder : null);
  }

  protected PublicKey toPublicKey(CertificateHolder c) {
    if(c == null) return null;
    return CryptoUtil.createPublicKey(c.info.tbs.publicKey);
  }

  @Override
  public String getPublicKeyText(String password, byte[] certificate_bytes) {
    CertEntry cert = null;
    for(int i = 0; i < certificates.size(); i++) {
      CertEntry c = (CertEntry)certificates.get(i);
      if(
          password.equals("*") || getIssuer(c.holder).equals(password) ||
          cert == null && getIssuer(c.holder).indexOf(password) > -1
        ) {
        cert = c;
      }

      if(ByteUtils.bytesEqual(certificate_bytes, getEncodedCertificate(c.holder))) {
        cert = c;
      }
    }
    byte[] key_der = BaseCertificateLoader.EMPTY_BYTES;

    PublicKey k = null;
    if(cert != null && cert.holder != null) {
      k = toPublicKey(cert.holder);
      getSerialNumberHex(cert.holder);
    }
    else if(privateKeyHolder != null) {
      k = privateKeyHolder.getPublicKey();
      if(
          privateKeyHolder.getKeyType() != 1 &&
          privateKeyHolder.getKeyType() != 2 &&
          privateKeyHolder.getKeyType() != 3
        ) {
        privateKeyHolder.getKeyType();
      }
    }

    if(k != null) {
      key_der = k.getEncoded();
    }
    return ByteUtils.bytesToString(ByteUtils.pemEncode(key_der, "PUBLIC KEY"));
  }

  @Override
  public String getPrivateKeyText(String password) {
    // Any failure while reading or encoding the key gives null rather than an exception; a key
    // holder without a private part gives an empty PEM block.
    try {
      if(privateKeyHolder == null) {
        return null;
      }
      PrivateKey k = privateKeyHolder.getPrivateKey();
      byte[] key_der = BaseCertificateLoader.EMPTY_BYTES;
      if(k != null) {
        key_der = k.getEncoded();
      }
      return ByteUtils.bytesToString(ByteUtils.pemEncode(key_der, "PRIVATE KEY"));
    }
    catch(Exception e) {
      return null;
    }
  }

  @Override
  public boolean hasPrivateKey(String password) {
    try {
      return privateKeyHolder != null && privateKeyHolder.getPrivateKey() != null;
    }
    catch(Exception e) {
      return false;
    }
  }

  @Override
  public String getAlias(String password) {
    return "";
  }

  @Override
  public int getKeyType() {
    if(privateKeyHolder == null) {
      return (certificates.size() > 0 ? -1 : 0);
    }
    else {
      return privateKeyHolder.getKeyType();
    }
  }

  @Override
  public X509Wrapper[] getCertificateChain(String password) {
    Vector rc = new Vector();
    CertificateHolder top_cert = null;

    // get top certificate
    for(int i = 0; i < certificates.size(); i++) {
      CertEntry c = (CertEntry)certificates.get(i);
      if(c.alias.equals(password)) {
        top_cert = c.holder;
      }
    }
    if(top_cert == null && certificates.size() > 0) {
      // specified alias not found
      // let's get first cert in the list
      top_cert = ((CertEntry)certificates.get(0)).holder;
    }

    if(top_cert != null) {
      // add certificates to list
      rc.add(new X509Wrapper(ByteUtils.pemEncode(getEncodedCertificate(top_cert), "CERTIFICATE")));

      // add the rest of certificate chain to list
      addIssuerChain(top_cert, rc);
    }

    return (X509Wrapper[])rc.toArray(new X509Wrapper[0]);
  }

  /**
   * Recursively appends a stored certificate whose subject equals c's issuer and which passes
   * signature verification against c. It stops at a certificate whose issuer equals its subject,
   * and a verification error skips that candidate.
   */
  private void addIssuerChain(CertificateHolder c, Vector rc) {
    String issuer = getIssuer(c);
    String subject = getSubject(c);

    if(issuer.equals(subject)) {
      return;
    }

    // try to find issuer
    for(int j = 0; j < certificates.size(); j++) {
      CertEntry top_cert = (CertEntry)certificates.get(j);
      if(issuer.equals(getSubject(top_cert.holder))) {
        X509Wrapper cert = new X509Wrapper(ByteUtils.pemEncode(getEncodedCertificate(top_cert.holder), "CERTIFICATE"));

        // add certificate to chain
        // and go further
        try {
          if(CryptoUtil.verifyCertificateSignature(c.info, cert)) {
            rc.add(cert);
            addIssuerChain(top_cert.holder, rc);
            return;
          }
        }
        catch(CryptoException e) {
        }
      }
    }
  }

  @Override
  public void listCertificates(CertVisitor cb) throws Exception {
    CertificateHolder holder;
    for(int i = 0; i < certificates.size(); i++) {
      holder = ((CertEntry)certificates.get(i)).holder;
      cb.visit(
          ByteUtils.pemEncode(getEncodedCertificate(holder), "CERTIFICATE"),
          getIssuer(holder),
          getSubject(holder),
          getKeyIdentifier(holder),
          false
      );
    }
  }

  @Override
  public Certificate[] getCertificates(String issuer) {
    // get certificate chain
    X509Wrapper[] chain = getCertificateChain(issuer);
    Certificate[] certificates = new Certificate[chain.length];
    for(int i = 0; i < chain.length; i++) {
      certificates[i] = CryptoUtil.toX509Certificate(chain[i].getEncoded());
    }
    return certificates;
  }

  @Override
  public X509Certificate getCertificate() {
    if(this.certificateBytes != null && certificateBytes.length > 0) {
      return CryptoUtil.toX509Certificate(certificateBytes);
    }
    else {
      return null;
    }
  }

  public void reset() {
    // does nothing
  }
}

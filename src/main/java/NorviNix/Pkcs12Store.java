package NorviNix;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Vector;

/**
 * <p>Parses X.509 and private key data from a PKCS #12 (.p12/.pfx) bundle.</p>
 */
public class Pkcs12Store extends BaseCertificateLoader {

  private String keyAlgorithmOid = "";
  private Vector privateKeyEntries = new Vector();

  /**
   * <p>Constructor.</p>
   */
  protected Pkcs12Store() {
  }

  /**
   * <p>Open the PKCS#12 store and import any private key and certificate entries.</p>
   * @param storeType {@code int} store type.
   * @param storeKey {@code byte[]} The PKCS#12 file name or store data.
   * @param password {@code String} store password.
   */
  @Override
  public void open(int storeType, byte[] storeKey, String password) {
    // A copy of the caller's original argument is kept before storeKey is replaced by file
    // contents or decoded data.
    this.storePassword = password;
    this.publicKeyData = StringUtil.copyBytes(storeKey);
    this.storeType = storeType;

    // Type 2 treats storeKey as a file name. A missing or empty file, like empty data, returns
    // silently with nothing loaded.
    if (storeType == 2) {
      storeKey = KeyCertCodec.readFileIfExists(StringUtil.toText(storeKey));
      if (storeKey == null || storeKey.length == 0) {
        return;
      }
    } else {
      if (storeKey.length == 0) {
        return;
      }
    }

    // decode the store data when it is not binary.
    if (!StringUtil.isBinary(storeKey)) {
      storeKey = StringUtil.decode(1, storeKey);
    }
    try {
      bytesToHolder(storeKey);
    } catch (CryptoException2 ex) {
      // A bad format and a wrong password cannot be told apart here, so both get one message.
      throw new CryptoException2(ex, "Cannot open certificate store: Invalid format or the specified password is not correct.");
    }
  }

  /**
   * <p>Parse the PKCS#12 file byte data.</p>
   * @throws a PKCS#12 exception if the file is invalid or cannot be opened with the specified password.
   */
  private void bytesToHolder(byte[] storeKey) throws CryptoException2 {

    PfxData pfx = new PfxData();
    pfx.decode(storeKey);

    SequenceList safeContents = new SequenceList();
    // Only octet-string content is read. Any other content leaves safeContents empty and imports
    // nothing, with no error.
    if (pfx.authSafe.content.value instanceof OctetStringValue) {
      safeContents.decode(((OctetStringValue)pfx.authSafe.content.value).data);
    }

    for (int i = 0; i < safeContents.count(); i++) {
      BodyCoder sbag = (BodyCoder)safeContents.item(i);
      // Plain bags are parsed directly. Encrypted ones are first decrypted with the store
      // password.
      if (sbag.content.value instanceof OctetStringValue) {
        addCertBag(((OctetStringValue)sbag.content.value).data);
      } else if (sbag.content.value instanceof CertBag) {
        CertBag cbag = (CertBag)sbag.content.value;
        String decBagId = cbag.content.algorithm.oid.value;
        Asn1Value decBagValue = cbag.content.algorithm.parameters;
        addCertBag(decryptBag(cbag.content.encryptedContent.data, decBagId, decBagValue));
      }
    }
  }

  /**
   * <p>Process a certificate bag as passed in by bytesToHolder.  This will be either a certificate or a key.</p>
   * @param certBag {@code byte[]} Certificate bag.
   */
  private void addCertBag(byte[] certBag) {
    CertificateSequence certs = new CertificateSequence();
    certs.decode(certBag);

    for (int i = 0; i < certs.count(); i++) {
      CertBagEntry cbe = (CertBagEntry)certs.item(i);
      if (cbe.content.value instanceof AttributeOid) {
        AttributeOid attr = (AttributeOid)cbe.content.value;
        // Only certificate bags with this certificate-type OID are kept; other types are skipped
        // silently.
        if (attr.certId.value.equals("1.2.840.113549.1.9.22.1")) {
          ExtendedCertificate c = new ExtendedCertificate();
          c.decode(((SftpStatus)attr.certValue.value).data);
          CertEntry pe = new CertEntry();
          // localKeyId links a certificate to its key entry. findKeyEntry and hasPrivateKey match
          // on it.
          pe.localKeyId = findAttribute(cbe.attributes.items, "1.2.840.113549.1.9.21");
          pe.friendlyName = findAttribute(cbe.attributes.items, "1.2.840.113549.1.9.20");
          pe.certificate = c;
          certificates.add(pe);
        }
      } else if (cbe.content.value instanceof EncryptedKeyBag) {
        PathInfo pke = new PathInfo();
        pke.localKeyId = findAttribute(cbe.attributes.items, "1.2.840.113549.1.9.21");
        pke.friendlyName = findAttribute(cbe.attributes.items, "1.2.840.113549.1.9.20");
        pke.keyBag = (EncryptedKeyBag)cbe.content.value;
        privateKeyEntries.add(pke);
      }
    }
  }

  private String findAttribute(Vector attributes, String OID) {
    for (int i = 0; i < attributes.size(); i++) {
      SubclassAdapterA attr = (SubclassAdapterA)attributes.get(i);
      if (attr.type.value.equals(OID)) {
        // Only the first attribute value is used.
        Asn1Value av = attr.values.item(0);
        byte[] b = av.data;
        // The key id must be tag 4 (OCTET STRING) and the name tag 30 (BMPString). Other tags move
        // on to the next attribute, and no match gives "".
        if (OID.equals("1.2.840.113549.1.9.21") && av.tag == 4) {
          return "" + StringUtil.formatBytes(b, 0, b.length);
        }
        if (OID.equals("1.2.840.113549.1.9.20") && av.tag == 30) {
          String aliasName = StringUtil.decodeText(b, "UTF-16BE");
          // This trims trailing NULs. The bytes 00 61 00 62 00 00 decode to "ab\0", which becomes
          // "ab".
          while (aliasName.length() > 0 && aliasName.charAt(aliasName.length() - 1) == 0) {
            aliasName = aliasName.substring(0, aliasName.length() - 1);
          }
          return aliasName;
        }
      }
    }
    return "";
  }

  @Override
  public String getPublicKeyText(String issuerCN, byte[] b) {
    CertEntry ce = null;

    for (int i = 0; i < certificates.size(); i++) {
      CertEntry cx = (CertEntry)certificates.get(i);
      // The last match wins, and either test overwrites, so a later issuer match replaces an
      // earlier byte match. "*" selects the last certificate.
      if (issuerCN.equals("*") || getIssuer(cx.certificate).indexOf(issuerCN) > -1) {
        ce = cx;
      }
      if (StringUtil.equalBytes(b, getEncodedCertificate(cx.certificate))) {
        ce = cx;
      }
    }
    return getSerialNumber(ce.certificate);
  }

  /**
   * <p>Decrypt a key/cert bag; with an empty password, the empty and the NUL password are both tried.</p>
   * @param bag  {@code byte[]} Encrypted certificate and key bag.
   * @param oid {@code String} Encryption OID.
   * @param ep   {@code Asn1Value}  Parameters for the encryption oid.
   * @return {@code byte[]}  Nested bag of cert and/or private key information.
   */
  private byte[] decryptBag(byte[] bag, String oid, Asn1Value ep) {
    byte[] unencBag = decryptPbe(bag, oid, ep);
    // The retry runs only for an empty or NUL password whose first result does not parse as ASN.1.
    // If the retry also fails, the first result is kept.
    if ((storePassword.equals("") || storePassword.equals("\0")) && !Asn1Codec.isValid(unencBag)) {
      // maybe the caller didn't know to treat an empty password as a null terminating char, try it their way if failed.
      String savedPassword = storePassword;
      try {
        // decryptPbe reads the field, so the password is swapped in place. finally restores it
        // even when decryption throws.
        storePassword = storePassword.equals("") ? "\0" : "";
        byte[] altBag = decryptPbe(bag, oid, ep);
        if (Asn1Codec.isValid(altBag)) {
          unencBag = altBag;
        }
      } catch (Exception ex) {
        //
        // Just an extra attempt to fix this here, don't muck up the flow.
        //
      } finally {
        storePassword = savedPassword;
      }
    }
    return unencBag;
  }

  /**
   * <p>Decrypt a key/cert bag with the correct encryption method.</p>
   * @param encryptedBagBytes  {@code byte[]} Encrypted certificate and key bag.
   * @param oid {@code String} Encryption OID.
   * @param params   {@code Asn1Value}  Parameters for the encryption oid.
   * @return {@code byte[]}  Nested bag of cert and/or private key information.
   */
  private byte[] decryptPbe(byte[] encryptedBagBytes, String oid, Asn1Value params) {
    // PKCS #5 PBES2
    if (oid.equals("1.2.840.113549.1.5.13")) {
      Asn1Codec asn = new Asn1Codec(params.data);

      Asn1Codec kdf = asn.child(0).child(1);
      byte[] salt = kdf.octetString();
      int iterations = kdf.integer();
      String prfOid = kdf.sequence().oid();

      Asn1Codec enc = asn.child(1);
      String algId = enc.oid();
      byte[] iv = enc.octetString();

      // PBES2 accepts only the HMAC-SHA256 PRF, which matches the "hmacsha256" passed below.
      if (!prfOid.equals("1.2.840.113549.2.9")) {
        throw new CryptoException2(271, "Cannot open certificate store: The specified hash algorithm is not supported for PBES2, oid=" + prfOid);
      }

      String cryptoAlg = "";
      if (algId.equals("2.16.840.1.101.3.4.1.42")) cryptoAlg = "AES-256-CBC";
      else if (algId.equals("2.16.840.1.101.3.4.1.2")) cryptoAlg = "AES-128-CBC";
      else if (algId.equals("1.2.840.113549.3.7")) cryptoAlg = "DES-EDE3-CBC";
      else {
        throw new CryptoException2(271, "Cannot open certificate store: The specified encryption algorithm is not supported for PBES2, oid=" + algId);
      }
      return KeyCertCodec.decryptPemBlob(encryptedBagBytes, storePassword, cryptoAlg, salt, false, "hmacsha256", iterations, iv);
    } // PKCS #12 password based encryption
    else {
      int keyBits = 0;
      // An unlisted OID leaves keyBits at 0. No cipher branch below matches it, so the method
      // falls through to NO_DATA.
      if (oid.equals("1.2.840.113549.1.12.1.1")) keyBits = 128;
      else if (oid.equals("1.2.840.113549.1.12.1.2")) keyBits = 40;
      else if (oid.equals("1.2.840.113549.1.12.1.3")) keyBits = 192;
      else if (oid.equals("1.2.840.113549.1.12.1.4")) keyBits = 128;
      else if (oid.equals("1.2.840.113549.1.12.1.5")) keyBits = 128;
      else if (oid.equals("1.2.840.113549.1.12.1.6")) keyBits = 40;

      byte[] pret = params.encode();
      PbeParams pbeParams = new PbeParams();
      pbeParams.decode(pret);

      Pkcs12KeyDerivation pbe = new Pkcs12KeyDerivation();
      pbe.setSalt(pbeParams.salt.data);
      pbe.setHash("SHA1");
      pbe.setPassword(storePassword);
      try {
        // The key length is keyBits / 8 bytes: 192 bits gives a 24-byte triple DES key, and 40
        // bits a 5-byte key.
        byte[] key = pbe.deriveKey(pbeParams.iterations.value, keyBits / 8);
        // The 8-byte IV fits the 64-bit block of DES and RC2. RC4 ignores it.
        byte[] iv = pbe.deriveIv(pbeParams.iterations.value, 8);

        if (oid.equals("1.2.840.113549.1.12.1.1") || oid.equals("1.2.840.113549.1.12.1.2")) {
          if (fipsMode) {
            // can't use weak encryption, throw.
            throw new CryptoException("Error decrypting. RC4 is not supported in FIPS compliance mode.");
          }
          return Rc4Cipher.decrypt(encryptedBagBytes, key);
        } else if (oid.equals("1.2.840.113549.1.12.1.3") || oid.equals("1.2.840.113549.1.12.1.4")) {
          BlockCipher rc2 = CipherFactory.create("3des");
          CipherFactory.setDirection(rc2, 2);
          CipherFactory.setMode(rc2, 1);
          return rc2.init(key, iv).process(encryptedBagBytes, 0, encryptedBagBytes.length);
        } else if (oid.equals("1.2.840.113549.1.12.1.5") || oid.equals("1.2.840.113549.1.12.1.6")) {
          BlockCipher rc2 = CipherFactory.create("rc2");
          CipherFactory.setDirection(rc2, 2);
          CipherFactory.setMode(rc2, 1);
          // The effective key size follows the OID: 40 or 128 bits.
          CipherFactory.setKeyBits(rc2, keyBits); // careful!
          return rc2.init(key, iv).process(encryptedBagBytes, 0, encryptedBagBytes.length);
        }
      } catch (Exception ex) {
        // Every failure here, including the FIPS refusal above, is reported as a wrong password
        // with code 271.
        throw new CryptoException2(ex, 271, "Cannot open certificate store: The specified password is not correct.");
      }
    }
    return BaseParser.NO_DATA;
  }

  private PathInfo findKeyEntry(String alias) {
    for (int i = 0; i < privateKeyEntries.size(); i++) {
      PathInfo pe = (PathInfo)privateKeyEntries.get(i);
      // The alias is compared against localKeyId, not the friendly name.
      if (pe.localKeyId.equals(alias)) {
        return pe;
      }
    }
    return null;
  }

  @Override
  public String getPrivateKeyText(String alias) {
    PathInfo pie = findKeyEntry(alias);
    if (pie == null) {
      throw new CryptoException2(289, "Unable to parse private key");
    }
    try {
      // normalizeKeyInfo sets keyAlgorithmOid as a side effect, and the check below relies on it,
      // so this call must come first.
      byte[] encodedKeyData = normalizeKeyInfo(pie.keyBag);

      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1") ||
          keyAlgorithmOid.equals("1.2.840.10040.4.1") ||
          keyAlgorithmOid.equals("1.2.840.10045.2.1") ||
          keyAlgorithmOid.equals("1.3.101.112") ||
          keyAlgorithmOid.equals("1.3.101.113")) {
        // pkcs#8
        return StringUtil.asString(StringUtil.pemEncode(encodedKeyData, "PRIVATE KEY"));
      }
      // For an unlisted algorithm the result is an empty string, not an exception.
      return "";

    } catch (Exception ex) {
      throw new CryptoException2(289, "Unable to parse private key");
    }
  }

  private byte[] normalizeKeyInfo(EncryptedKeyBag ekb) {

    byte[] encodedKeyData = null;
    if (ekb != null) {
      String decBagId = ekb.algorithm.oid.value;
      Asn1Value decBagValue = ekb.algorithm.parameters;

      encodedKeyData = decryptBag(ekb.encryptedData.data, decBagId, decBagValue);
    }

    // Parse the key as a PKCS #8 PrivateKeyInfo structure.
    PrivateKeyInfo pki = new PrivateKeyInfo();
    pki.decode(encodedKeyData);

    keyAlgorithmOid = pki.algorithm.oid.value;

    if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
      // RSA
      byte[] key = StringUtil.copyBytes(pki.privateKey.data);
      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      // RSA is rebuilt with version 0 and only the OID. DSA and EC keep the whole algorithm
      // identifier, whose parameters carry the domain.
      pki2.version.value = 0;
      pki2.algorithm.oid.value = keyAlgorithmOid;
      pki2.privateKey.data = key;
      return StringUtil.copyBytes(pki2.encode());
    }

    // DSA
    if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
      byte[] key = StringUtil.copyBytes(pki.privateKey.data);
      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 0;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.data = key;
      return StringUtil.copyBytes(pki2.encode());
    }

    // EC
    if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
      byte[] key = StringUtil.copyBytes(pki.privateKey.data);
      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      pki2.version.value = 0;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.data = key;
      return StringUtil.copyBytes(pki2.encode());
    }

    // EdDSA (Ed25519 / Ed448)
    if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
      byte[] key = StringUtil.copyBytes(pki.privateKey.data);
      PrivateKeyInfo pki2 = new PrivateKeyInfo();
      // Version 1 marks key info that carries a public key, which is always set for EdDSA below.
      pki2.version.value = 1;
      pki2.algorithm = pki.algorithm;
      pki2.privateKey.data = key;
      if (pki.publicKey == null || pki.publicKey.length == 0) {
        // derive the public key when the key info doesn't carry one.
        EcPointEncoder ecPoint = new EcPointEncoder();
        ecPoint.setCurveOid(pki.algorithm.oid.value);
        // For EdDSA, the private key field wraps a nested OCTET STRING, which is unwrapped before
        // the public key is derived.
        ecPoint.privateKeyBytes = new Asn1Codec(key).octetString();
        ecPoint.computePublicKey();

        Asn1Codec root = new Asn1Codec();
        // 129 is the context-specific primitive [1] tag used for the public key field.
        root.add(ecPoint.publicKeyBytes, 129);
        pki.publicKey = root.toBytes();
      }

      pki2.publicKey = pki.publicKey;
      return StringUtil.copyBytes(pki2.encode());
    }
    return null;
  }

  @Override
  public boolean hasPrivateKey(String alias) {
    return findKeyEntry(alias) != null;
  }

  @Override
  public String getAlias(String alias) {
    PathInfo pie = findKeyEntry(alias);
    return (pie == null ? "" : pie.friendlyName);
  }

  /**
   * <p>Determines the type of the first private key stored in the certificate file.</p>
   *
   * @return {@code int} Index corresponding to the key type found in the file.
   */
  @Override
  public int getKeyType() {
    EncryptedKeyBag ekb = null;
    // Only the first key entry is examined. An empty store or an unlisted OID returns -1.
    if (privateKeyEntries.size() > 0) {
      ekb = ((PathInfo)privateKeyEntries.get(0)).keyBag;

      String decBagId = ekb.algorithm.oid.value;
      Asn1Value decBagValue = ekb.algorithm.parameters;

      byte[] encodedKeyData = decryptBag(ekb.encryptedData.data, decBagId, decBagValue);

      PrivateKeyInfo pki = new PrivateKeyInfo();
      pki.decode(encodedKeyData);

      keyAlgorithmOid = pki.algorithm.oid.value;

      // RSA
      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
        return 1;
      }

      // DSA
      if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
        return 2;
      }

      // EC
      if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
        return 3;
      }

      // EdDSA (Ed25519 / Ed448)
      if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
        return 4;
      }
    }

    return -1;
  }

  @Override
  public PrivateKey getPrivateKey(String alias) {

    PathInfo pie = findKeyEntry(alias);
    if (pie == null) {
      throw new CryptoException2(289, "Unable to parse private key");
    }
    try {
      // Decrypt the encrypted private key bag.
      byte[] encodedKeyData = null;
      // A null key bag leaves the data null for the decode below.
      if (pie.keyBag != null) {
        String decBagId = pie.keyBag.algorithm.oid.value;
        Asn1Value decBagValue = pie.keyBag.algorithm.parameters;

        encodedKeyData = decryptBag(pie.keyBag.encryptedData.data, decBagId, decBagValue);
      }

      // Parse the key as a PKCS #8 PrivateKeyInfo structure.
      PrivateKeyInfo pki = new PrivateKeyInfo();
      pki.decode(encodedKeyData);

      keyAlgorithmOid = pki.algorithm.oid.value;

      if (keyAlgorithmOid.equals("1.2.840.113549.1.1.1")) {
        // RSA - key as RSAPrivateKey [PKCS#1]
        RsaPrivateKey result = new RsaPrivateKey();
        result.decode(pki.privateKey.data);

        // Every RSA component is read as an unsigned magnitude.
        BigInteger modulus = new BigInteger(1, result.modulus.data);
        BigInteger publicExponent = new BigInteger(1, result.publicExponent.data);
        BigInteger privateExponent = new BigInteger(1, result.privateExponent.data);
        BigInteger prime1 = new BigInteger(1, result.prime1.data);
        BigInteger prime2 = new BigInteger(1, result.prime2.data);
        BigInteger exponent1 = new BigInteger(1, result.exponent1.data);
        BigInteger exponent2 = new BigInteger(1, result.exponent2.data);
        BigInteger coefficient = new BigInteger(1, result.coefficient.data);

        RSAPrivateCrtKeySpec privKey = new RSAPrivateCrtKeySpec(modulus, publicExponent, privateExponent, prime1, prime2, exponent1, exponent2,
            coefficient);
        KeyFactory fact = KeyFactory.getInstance("RSA");
        PrivateKey priv = fact.generatePrivate(privKey);
        return priv;
      }

      // DSA
      if (keyAlgorithmOid.equals("1.2.840.10040.4.1")) {
        DsaParams params = new DsaParams();
        params.decode(pki.algorithm.parameters.encode());

        AsnInteger prv = new AsnInteger();
        prv.decode(pki.privateKey.data);

        BigInteger x = new BigInteger(1, prv.data);
        BigInteger p = new BigInteger(1, params.p.data);
        BigInteger q = new BigInteger(1, params.q.data);
        BigInteger g = new BigInteger(1, params.g.data);

        DSAPrivateKeySpec dsaKeySpec = new DSAPrivateKeySpec(x, p, q, g);
        KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        PrivateKey keys = keyFactory.generatePrivate(dsaKeySpec);
        return keys;
      }

      // EC
      if (keyAlgorithmOid.equals("1.2.840.10045.2.1")) {
        EcPrivateKeyAsn prv = new EcPrivateKeyAsn();
        // EC and EdDSA decode the whole PKCS #8 bytes again rather than pki.privateKey.
        KeyCertCodec.setKeyTypeAndDecode(prv, 3, encodedKeyData);
        return KeyCertCodec.toKeyObject(prv, this.password).toPrivateKey();
      }

      // EdDSA (Ed25519 / Ed448)
      if (keyAlgorithmOid.equals("1.3.101.112") || keyAlgorithmOid.equals("1.3.101.113")) {
        EcPrivateKeyAsn prv = new EcPrivateKeyAsn();
        KeyCertCodec.setKeyTypeAndDecode(prv, 4, encodedKeyData);
        return KeyCertCodec.toKeyObject(prv, this.password).toPrivateKey();
      }

      // An unlisted algorithm returns null, while parse errors throw.
      return null;
    } catch (Exception ex) {
      // The cause is not kept; every parse or key-factory failure surfaces as the same 289 error.
      throw new CryptoException2(289, "Unable to parse private key");
    }
  }

  @Override
  public void listCertificates(CertificateVisitor v) throws Exception {
    for (int i = 0; i < certificates.size(); i++) {
      ExtendedCertificate cx = ((CertEntry)certificates.get(i)).certificate;
      // For each certificate, whether it has a key is found through its localKeyId.
      v.visit(StringUtil.pemEncode(getEncodedCertificate(cx), "CERTIFICATE"), getIssuer(cx), getSubject(cx), getKeyIdentifier(cx), hasPrivateKey(((CertEntry)certificates
          .get(i)).localKeyId));
    }
  }

  /**
   * <p>Get the public key of a certificate in the pkcs12 file.</p>
   * @param issuerCN {@code String}  The common name of the issuer for the certificate in question.
   * @param b {@code byte[]} Encoded certificate.
   */
  @Override
  public PublicKey getPublicKey(String issuerCN, byte[] b) {
    CertEntry ce = null;

    for (int i = 0; i < certificates.size(); i++) {
      CertEntry cx = (CertEntry)certificates.get(i);
      // The same last-match rule as getPublicKeyText applies. If nothing matches, null is returned
      // below.
      if (issuerCN.equals("*") || getIssuer(cx.certificate).indexOf(issuerCN) > -1) {
        ce = cx;
      }
      if (StringUtil.equalBytes(b, getEncodedCertificate(cx.certificate))) {
        ce = cx;
      }
    }
    if (ce == null) {
      return null;
    }
    return toPublicKey(ce.certificate);
  }
}

package NorviNix;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;

/**
 *  Certificate store backed by a JDK KeyStore.
 */
public class JavaKeyStoreCertStore extends CertificateStore
    implements CertStoreApi
{
  // private members
  private KeyStore keyStore = null;

  // our certificate, if any
  private X509Certificate certificate = null;

  // alias, cleared on reset
  protected String alias = "";

  // password used to access keystore items
  private String password2 = "";

  // our keystore data
  private byte[] storeData = EMPTY_BYTES;

  // linear enumeration
  private java.util.Vector certificates2 = new java.util.Vector();





  /**
   *  <p>Sets the auto-reset mode.</p>
   *
   *  <p>If the mode is @true, the store is reset before the mode is set.</p>
   *
   *  @param autoReset The auto-reset mode.
   */
  @Override
  public void setAutoReset(boolean autoReset)
  {
    // clear any existing results
    if (autoReset == true) {
      // Reset clears the keystore, certificate and alias before the mode changes; password2 and
      // the saved store data are kept.
      reset();
    }

    // set mode
    super.setAutoReset(autoReset);
  }





  /**
   * Used only by getPrivateKey as the per-entry key password; null or empty means an empty char
   * array is passed.
   */
  public void setPassword(String pass
    )
  {
    // save provided password
    this.password2 = pass;
  }










  /**
   *  <p>Returns the associated X.509 certificate.</p>
   *
   *  <p>This method returns the associated X.509 certificate in
   *  @X509Certificate object form.</p>
   *
   *  @return An instance of the Java security package utility class X509Certificate.
   */
  @Override
  public X509Certificate getCertificate()
  {
    // if we've not yet parsed it
    if (certificate == null && certificateBytes != null && certificateBytes.length > 0) {
      // construct certificate object
      certificate = KeyCertCodec.parseX509Certificate(certificateBytes);
    }

    // return certificate object
    return certificate;
  }







  /**
   * Below type 6 this reflects only whether a certificate has been set by a lookup or by
   * getCertificate, not what the keystore holds.
   */
  @Override
  public int getKeyType()
  {
    // store types 6 and above are handled by the base class
    if (storeType >= 6) {
      return super.getKeyType();
    }

    // -1 when a certificate is loaded, else 0
    return (certificate != null ? -1 : 0);
  }







  /**
   *  <p>Returns certificate chain details for a private key contained in the
   *  store.</p>
   *
   *  @param alias A key alias or subject.
   *
   *  @return Array of certificate details in an object.
   */
  @Override
  public CertificateInfo[] getCertificateChain(String alias
    )
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.getCertificateChain(alias);
    }

    // create certificate object
    java.util.Vector chainResult = new java.util.Vector();

    // iterate through chain
    java.security.cert.Certificate[] certs = getCertificates(alias);
    for (int i=0; i < certs.length; i++) {
      // Entries that are not X.509 are skipped, so the result can be shorter than the chain.
      if (certs[i] instanceof X509Certificate) {
        X509Certificate cert = (X509Certificate)certs[i];

        chainResult.add(new CertificateInfo(
          storeType,
          storeData,
          storePassword,
          cert.getSubjectDN().getName()
          ));
      }
    }

    // return the chain details
    return (CertificateInfo[])chainResult.toArray(new CertificateInfo[0]);
  }









  /**
   *  <p>Opens a key or certificate store.</p>
   *
   *  <p>This method opens a supported store type supplied by the @storeType
   *  parameter, using a particular set of credentials.  The store can be
   *  located in a file, or provided as a byte array.</p>
   *
   *  @param storeType An integer indicating the type of store to load.
   *  @param storeData A byte array containing the store data.
   *  @param storePassword A string value containing a password to be used to access the store.
   */
  @Override
  public void open(int storeType, byte[] storeData, String storePassword
    ) 
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      // Types 6 and above bypass reset and never touch the local keystore fields.
      super.open(storeType, storeData, storePassword);
      return;
    }

    // reset state
    reset();

    // store types below 2 are not supported in Java
    if (storeType < 2) {
      // Reset has already run, so a rejected type still leaves the store cleared.
      String errText = "Functionality not available: cannot open certificate store type \""+storeType+"\" in Java.";
      throw new CryptoException2(702, errText);
    }

    // open keystore using provided file name or data
    InputStream storeChannel = null;
    // Types 2 and 4 read storeData as a file name; types 3 and 5 read it as the store bytes,
    // optionally base64.
    switch (storeType) {
      case 2 :
      case 4 :
        try {
          storeChannel = new FileInputStream(StringUtil.toFileName(storeData));
        }
        catch (Exception e) {
          String errText = "Cannot open certificate store: "+CryptoException2.describe(e);
          throw new CryptoException2(271, errText);
        }
        break;
  
      case 3 :
      case 5 :
        // if storeData hold in base64
        if (StringUtil.isBase64Encoded(storeData)) {
          // The decoded bytes replace storeData, so the decoded form is what gets saved and later
          // passed to CertificateInfo.
          storeData = StringUtil.decodeBase64(storeData);
        }
        storeChannel = new java.io.ByteArrayInputStream(storeData);
        break;
    }

    try {
      // The keystore is created with the inherited password field, not storePassword.
      keyStore = KeyCertCodec.openKeyStore(storeType, this.password);
  
      char[] chars = null;
      // A non-empty password is required for types 2 and 3; types 4 and 5 go on to load with a
      // null password.
      if (storePassword != null && storePassword.length() > 0) {
        chars = storePassword.toCharArray();
      }
      else if (
        storeType == 2 ||
        storeType == 3
      ) {
        // Thrown inside the try, so the catch below rewraps it as code 271 with a described
        // message.
        throw new CryptoException2(271, "Cannot open PFX files using empty passwords: this functionality is unavailable when using JDK-provided keystores.");
      }

      // load keystore with provided password
      keyStore.load(storeChannel, chars);

      // save settings on success
      this.storeType = storeType;
      // Reached only after load succeeds; a failed load leaves the earlier storeType, storeData
      // and storePassword.
      this.storeData = storeData;
      this.storePassword = storePassword;
      this.password = password;
    }
    catch (Exception e) {
      String errText = "Cannot open certificate store: "+CryptoException2.describe(e);
      throw new CryptoException2(271, errText);
    }
    finally {
      if (storeChannel != null) {
        // Closed on both success and failure; close errors are ignored so they cannot replace the
        // load error.
        try { storeChannel.close(); } catch (java.io.IOException e) { }
      }
    }
  }






  /**
   * <p>Finds a certificate in the certificate store that matches the provided
   * criteria.</p>
   *
   * @param alias A string containing the subject of the certificate to find.
   * @param bytes The bytes of the certificate to find.
   *
   * @return The properties of the discovered certificate.
   */
  @Override
  public SessionParams findCertificate(String alias, byte[] bytes
    )
  {
    // save params
    this.certificateSubject = alias;
    // Saved before the type check so getCertificate sees these bytes on both paths.
    this.certificateBytes = StringUtil.unwrapBytes(bytes);

    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.findCertificate(alias, bytes);
    }

    // return certificate
    return buildCertificateDetails(findCertificate("", "", alias, bytes));
  }

  /**
   * Checks keystore entries in alias order and returns the first match. Issuer and serial both
   * given: compared to getIssuerDN().toString() and the lowercase hex serial, for example 255 as
   * "ff". Otherwise the subject is matched as a substring. keyIdentifier is compared with the
   * whole DER encoding. Returns null when nothing is given to match and throws 272 when nothing
   * matches.
   */
  public X509Certificate findCertificate(String issuer, String serialNumber, String subjectDn, byte[] keyIdentifier
    )
  {
    // without a keystore only the current certificate can match
    if (keyStore == null) {
      // check if we want current
      if (certificate != null &&
          certificate.getSubjectDN().getName().equals(subjectDn) &&
          issuer.length() == 0 && serialNumber.length() == 0 && keyIdentifier.length == 0)

        return certificate;

      // With no keystore, issuer, serialNumber and keyIdentifier must be non-null and empty, and
      // the subject must match exactly.
      return null;
    }

    // return if neither issuer and serial, subject nor key identifier are given
    if (
       !(issuer != null && issuer.length() != 0 && serialNumber != null && serialNumber.length() != 0) &&
       (subjectDn == null || subjectDn.length() == 0) &&
       (keyIdentifier == null || keyIdentifier.length == 0)
    ) {
      // Nothing to match on, so return null instead of the not-found error.
      return null;
    }

    // normalize dn
    if (subjectDn != null) {
      // Lowercased here and in the entry test below, which makes the subject match
      // case-insensitive.
      subjectDn = KeyCertCodec.normalizeDn(subjectDn).toLowerCase();
    }

    // find a valid certificate
    try {
      java.util.Enumeration e = keyStore.aliases();
      while (e.hasMoreElements()) {

        String alias = (String)e.nextElement();
        // Entries that are neither key nor certificate entries are skipped.
        if (keyStore.isKeyEntry(alias) || keyStore.isCertificateEntry(alias)) {
          java.security.cert.Certificate cert = keyStore.getCertificate(alias);
          if (cert != null && cert instanceof X509Certificate) {
            X509Certificate x509cert = (X509Certificate)cert;

            // try the issuer and serial
            if (
               ((issuer != null && (issuer.length() > 0)) &
               (serialNumber != null && (serialNumber.length() > 0)))
            ) {
              // When issuer and serial are given, the subject is not tried for this entry; the key
              // identifier check below still runs.
              if (
                issuer.equals(x509cert.getIssuerDN().toString()) &&
                serialNumber.equals(x509cert.getSerialNumber().toString(16))
              ) {
                return x509cert;
              }
            }
            // no? try name
            else if (subjectDn != null && (subjectDn.length() > 0)) {
              // "*" matches the first X.509 entry in alias order.
              if (subjectDn.equals("*")) {
                return x509cert;
              }
              // Substring test, so "cn=test" also matches an entry whose subject is
              // "cn=test2,o=x".
              if (KeyCertCodec.normalizeDn(x509cert.getSubjectDN().toString()).toLowerCase().indexOf(subjectDn) >= 0) {
                return x509cert;
              }
            }

            // check the key identifier or thumbprint
            if (StringUtil.equalsBytes(x509cert.getEncoded(), keyIdentifier)) {
              return x509cert;
            }

            // Both checks compare keyIdentifier with the full DER encoding; neither hashes it.
            if (ArrayUtils.isEqual(x509cert.getEncoded(), keyIdentifier)) {
              return x509cert;
            }
          }
        }
      }
    }
    catch (Exception e) {
      String errText = "Cannot find specified certificate: "+CryptoException2.describe(e);
      // Keystore and encoding errors share code 272 with the not-found case.
      throw new CryptoException2(272, errText);
    }

    // if not found, throw exception
    throw new CryptoException2(272, "Cannot find specified certificate.");
  }





  /**
   * Stores the certificate, even null, so getKeyType and getPublicKey follow the latest lookup.
   * The setter names do not match what they hold: keyBlob gets the DER bytes,
   * realm/proxyHost/proxyUser the MD5/SHA1/SHA256 values, user/password the validity dates,
   * channels the extensions, identity/destination the issuer, passphrase the alias, certificate
   * the key algorithm, port the key bits, agent the serial, label the signature algorithm,
   * comment/alias the subject and proxyPassword the version.
   */
  private SessionParams buildCertificateDetails(X509Certificate certificate
    )
  {
    // save ref
    this.certificate = certificate;

    // if certificate is null return empty bundle
    SessionParams bundle = new SessionParams();
    if (certificate == null) {
      return bundle;
    }


    // DER encoding of the certificate
    byte[] certBytes = EMPTY_BYTES;
    try {
      // If encoding fails, the empty array feeds the digests below.
      certBytes = certificate.getEncoded();
    }
    catch (Exception e) { }

    // set the full DER certificate blob
    bundle.setKeyBlob(certBytes);

    // set thumbprints
    bundle.setRealm(KeyCertCodec.hmacBase64("MD5", certBytes));
    bundle.setProxyHost(KeyCertCodec.hmacBase64("SHA1", certBytes));
    bundle.setProxyUser(KeyCertCodec.hmacBase64("SHA256", certBytes));

    // set validity dates
    bundle.setUser(DateFormatter.format(certificate.getNotBefore(), "dd-MMM-yyyy HH:mm:ss"));
    // Pattern gives day, abbreviated month, four-digit year and 24-hour time.
    bundle.setPassword(DateFormatter.format(certificate.getNotAfter(), "dd-MMM-yyyy HH:mm:ss"));

    java.util.Vector extensions2 = new java.util.Vector();

    // Critical extensions are listed first and then non-critical ones, each flagged with its
    // criticality.
    java.util.Set criticalOids = certificate.getCriticalExtensionOIDs();
    if (criticalOids != null) {
      for (Iterator j = criticalOids.iterator(); j.hasNext(); ) {
        String oid = (String)j.next();
        byte[] rawValue = certificate.getExtensionValue(oid);

        CertificateExtension2 cextension = new CertificateExtension2(oid, rawValue, true);
        extensions2.add(cextension);
      }
    }

    java.util.Set nonCriticalOids = certificate.getNonCriticalExtensionOIDs();
    if (nonCriticalOids != null) {
      for (Iterator j = nonCriticalOids.iterator(); j.hasNext(); ) {
        String oid = (String)j.next();
        byte[] rawValue = certificate.getExtensionValue(oid);

        CertificateExtension2 cextension = new CertificateExtension2(oid, rawValue, false);
        extensions2.add(cextension);
      }
    }
    bundle.setChannels(extensions2);

    bundle.setIdentity(certificate.getIssuerDN().toString());
    // The issuer is stored twice: the getIssuerDN string and the RFC 2253 form.
    bundle.setDestination(certificate.getIssuerX500Principal().getName("RFC2253"));

    // set alias to the name under which the certificate is known to the keystore; for BC keystores use the first alias
    try {
      if (keyStore != null) {
        // Null when the certificate is not in the keystore. For the BC provider it is replaced by
        // the first alias, whether or not that alias matches. Errors leave it unset.
        bundle.setPassphrase(keyStore.getCertificateAlias(certificate));

        if (keyStore.getProvider() != null && "BC".equals(keyStore.getProvider().getName())) {
          java.util.Enumeration e = keyStore.aliases();
          if (e.hasMoreElements()) {
            String as = (String)e.nextElement();
            bundle.setPassphrase(as);
          }
        }
      }
    }
    catch (Exception e) { }

    // get the public key
    byte[] subjectBytes = EMPTY_BYTES;
    PublicKey publicKey = certificate.getPublicKey();

    // encode the public key
    if (publicKey != null) {
      publicKey.getEncoded();
    }
    
    // set the public key algorithm
    bundle.setCertificate(publicKey == null ? "" : publicKey.getAlgorithm());

    // set the public key length
    publicKey = certificate.getPublicKey();
    // RSA reports the modulus bit length and DSA the bit length of y; every other key type reports
    // 0.
    if (publicKey instanceof java.security.interfaces.RSAPublicKey) {
      bundle.setPort(((RSAPublicKey)publicKey).getModulus().bitLength());
    }
    else if (publicKey instanceof java.security.interfaces.DSAPublicKey) {
      bundle.setPort(((DSAPublicKey)publicKey).getY().bitLength());
    }
    else {
      bundle.setPort(0);
    }

    // set the serial number
    if (certificate.getSerialNumber().signum() < 0) {
      // A negative serial is read as unsigned from its two's-complement bytes; -1 (byte ff)
      // becomes "ff".
      bundle.setAgent(new java.math.BigInteger(1, certificate.getSerialNumber().toByteArray()).toString(16));
    }
    else {
      bundle.setAgent(certificate.getSerialNumber().toString(16));
    }

    // set the signature algorithm
    bundle.setLabel(certificate.getSigAlgName());

    // set the subject DN
    bundle.setComment(certificate.getSubjectDN().toString());

    // set the subject name (RFC 2253)
    bundle.setAlias(certificate.getSubjectX500Principal().getName("RFC2253"));

    // set the certificate version
    bundle.setProxyPassword(Integer.toString(certificate.getVersion()));

    return bundle;
  }







  /**
   * When a keystore is open and neither subject nor hash is given, the lookup returns null and a
   * PEM block with empty content is returned.
   */
  @Override
  public String getPublicKeyText(String subject, byte[] hash
    )
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.getPublicKeyText(subject, hash);
    }

    // find certificate
    X509Certificate certificate = findCertificate("", "", subject, hash);

    byte[] subjectBytes = EMPTY_BYTES;
    PublicKey publicKey = null;

    if (certificate != null) {
      // get the public key
      publicKey = certificate.getPublicKey();
    }

    // return public key in pem format
    return StringUtil.toText(StringUtil.encodePem((publicKey != null ? publicKey.getEncoded() : EMPTY_BYTES), "PUBLIC KEY"));
  }










  // Returns the keystore aliases, or the current certificate when no keystore is open.
  public java.util.Enumeration getAliases(
  ) throws java.security.KeyStoreException
  {
    // Aliases come from the keystore when one is open.
    if (keyStore != null) {
      return keyStore.aliases();
    }

    // linear enumeration for the current certificate
    java.util.Vector linearCertificateVector = new java.util.Vector();
    // Without a keystore the enumeration holds the certificate object itself, at most one element.
    if (certificate != null) {
      linearCertificateVector.addElement(certificate);
    }

    return linearCertificateVector.elements();
  }


  // Returns the keystore certificate for an alias, or null when no keystore is open.
  public java.security.cert.Certificate getCertificateByAlias(String alias
    ) throws java.security.KeyStoreException
  {
    if (keyStore != null) {
      return keyStore.getCertificate(alias);
    }
    
    return null;
  }




  @Override
  public String getAlias(String subject
    )
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.getAlias(subject);
    }

    // return certificate
    try {
      if (keyStore != null) {
        // The subject is used as an alias. Missing entries and errors give null.
        return keyStore.getCertificateAlias(keyStore.getCertificate(subject));
      }
    }
    catch (Exception e) { }

    return null;
  }





  @Override
  public boolean hasPrivateKey(String subject
    )
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.hasPrivateKey(subject);
    }

    // return true if we found key
    try {
      // The subject is used as an alias. Errors, including having no keystore, yield false.
      return keyStore.isKeyEntry(subject);
    }
    catch (Exception e) { }

    return false;
  }




  @Override
  public PrivateKey getPrivateKey(String subject
    )
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.getPrivateKey(subject);
    }

    // return private key
    try {
      // A null or empty subject returns null without querying the keystore.
      if (subject != null && subject.length() > 0 && keyStore.isKeyEntry(subject)) {
        // The store password is never tried here; without password2 an empty array is used.
        char pass[] = EMPTY_CHARS;

        if (this.password2 != null && this.password2.length() > 0) {
          pass = this.password2.toCharArray();
        }

        return (PrivateKey)keyStore.getKey(subject, pass);
      }
    }
    catch (UnrecoverableKeyException e) {
      // report error with password
      if (
        storeType == 4 ||
        storeType == 5
      ) {
        // A wrong key password is reported only for types 4 and 5; for types 2 and 3 the method
        // returns null.
        throw new CryptoException2(289, "Error decoding key: The specified password is not correct. KeyPassword mismatched.");
      }
    }
    catch (Exception e) { }

    return null;
  }




  @Override
  public String getPrivateKeyText(String subject
    )
  {
    // retrieve private key
    PrivateKey privateKey = getPrivateKey(subject);

    // return private key in pem format
    try {
      byte[] encodedKey = EMPTY_BYTES;
      if (privateKey != null) {
        return StringUtil.toText(StringUtil.encodePem(privateKey.getEncoded(), "PRIVATE KEY"));
      }
    }
    catch (Exception e) { }

    // default return null
    return null;
  }










  //
  // List certificates in the store.
  //
  @Override
  public void listCertificates(CertificateVisitor visitor
    ) throws Exception
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      super.listCertificates(visitor);
      return;
    }

    // iterate through aliases
    for (java.util.Enumeration e = this.getAliases(); e.hasMoreElements(); )
    {
      // Each alias is passed to getCertificateByAlias as a String.
      java.security.cert.Certificate cert = getCertificateByAlias((String)e.nextElement());

      if (cert instanceof X509Certificate) {

        CertificateInfo cert2 = new CertificateInfo(
          storeType,
          storeData,
          storePassword,
          ((X509Certificate)cert).getSubjectDN().getName()
          );

        visitor.visit(
            cert2.getAlias(),
            cert2.getSubject(),
            cert2.getIssuer(),
            cert2.getSerialNumber(),
            cert2.getKeyIdentifier()
          );
      }
    }
  }






  // 
  // Get complete certificate chain from store.
  //  
  @Override
  public java.security.cert.Certificate[] getCertificates(String alias) 
  {
    // return certificate chain
    if (storeType >= 6) {
      return super.getCertificates(alias);
    }

    // get certificate chain reported by keystore
    try {
      // A missing keystore or unknown alias yields null.
      return keyStore.getCertificateChain(alias);
    }
    catch (Exception e) { }

    return null;
  }







  /**
   *  <p>Resets the store.</p>
   *
   */
  @Override
  public void reset() 
  {
    // reset keystore
    this.keyStore = null;

    // reset certificate
    this.certificate = null;

    // reset alias
    this.alias = "";
  }








  // 
  // Get the public key for key at specified alias or hash digest from store.
  //
  @Override
  public java.security.PublicKey getPublicKey(String alias, byte[] digest
    ) 
  {
    // if it is a KeyStore type obtain details from store
    if (storeType >= 6) {
      return super.getPublicKey(alias, digest);
    }

    // return the current certificate's public key
    if (certificate != null) {
      // Alias and digest are ignored; this is the key of the certificate from the latest lookup.
      return certificate.getPublicKey();
    }

    return null;
  }
}

package NorviNix;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

class SslConnection extends ConnectionBase
  {

    static final String[] protocolNames = {"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", ""};
    static final int[] suiteMasks = {0xc0, 0x300, 0xc00, 0x30, 0xc, 0x3};

    protected Socket rawSocket;
    protected SSLSocket sslSocket;
    protected String protocol = "TLS";
    protected int minStrength;
    protected String keyStoreName = "";
    protected boolean preferDhe = false;
    protected String keyManagerAlgorithm = "SunX509";
    protected String trustManagerAlgorithm = "SunX509";
    protected String keyStorePassword = "";
    /**
     * 3840 | 192 is 0xfc0, the union of the masks 0xc0, 0x300 and 0xc00 listed in suiteMasks.
     */
    protected int cipherMask = 3840 | 192;
    /**
     * A single "*" means the socket's own list; see filteredCipherSuites.
     */
    protected String[] cipherSuites = {"*"};
    protected CertificateInfo certificate = null;
    protected CertificateInfo localCertificate = null;
    protected String peerHost = "";
    protected CertificateInfo pendingCertificate = null;
    protected boolean java5OrLater;
    protected ConnectionBase parent;

    SslConnection()
      throws Exception
      {
        super(null);
        this.parent = null;
      }

    SslConnection(ConnectionBase parent, Object lock)
      {
        super(lock);

        this.parent = parent;
        this.java5OrLater = (javaVersion >= 5.0);
      }


    /**
     * Estimates key strength in bits from a suite name. It is 0 when the cipher is unknown or the
     * name has no "_WITH_".
     */
    private int cipherStrength(String cipherSuite)
      {
        int result = 0;

        cipherSuite = cipherSuite.toUpperCase();
        int i = cipherSuite.indexOf("_WITH_");
        if (i != -1)
          {
            int zindex = -1;

            String tail = cipherSuite.substring(i + "_WITH_".length());
            // Known cipher prefixes set a base value and mark where the numeric scan starts.
            if (tail.startsWith("FORTEZZA_CBC"))
              {
                zindex = i + "_WITH_".length() + "FORTEZZA_CBC".length();
                result = 96;
              }
            else if (tail.startsWith("IDEA_CBC"))
              {
                zindex = i + "_WITH_".length() + "IDEA_CBC".length();
                result = 128;
              }
            else if (tail.startsWith("RC2_CBC"))
              {
                zindex = i + "_WITH_".length() + "RC2_CBC".length();
              }
            else if (tail.startsWith("RC4"))
              {
                zindex = i + "_WITH_".length() + "RC4".length();
              }
            else if (tail.startsWith("DES40_CBC"))
              {
                zindex = i + "_WITH_".length() + "DES40_CBC".length();
                result = 40;
              }
            else if (tail.startsWith("DES_CBC"))
              {
                zindex = i + "_WITH_".length() + "DES_CBC".length();
                result = 56;
              }
          else if (tail.startsWith("3DES_EDE_CBC"))
              {
                zindex = i + "_WITH_".length() + "3DES_EDE_CBC".length();
                result = 168;
              }

            // Each numeric token after the prefix overrides the base, and the last one wins.
            // "SSL_RSA_WITH_RC4_128_MD5" gives 128, and "TLS_RSA_WITH_AES_256_CBC_SHA256" gives
            // 256 because "SHA256" is not a number. If no prefix matched, zindex is -1 and the
            // whole name is scanned.
            StringTokenizer tokenizer = new StringTokenizer(cipherSuite.substring(zindex + 1), "_");
            while (tokenizer.hasMoreTokens())
              {
                try
                  {
                    result = Integer.parseInt(tokenizer.nextToken());
                  }
                catch (Exception ex)
                  {
                  }
              }
          }

        return result;
      }

    /**
     * An empty list is returned unchanged. A leading "*" takes the socket's enabled suites, or its
     * supported suites before Java 5, so sslSocket must already exist.
     */
    private String[] filteredCipherSuites()
      {
        if (this.cipherSuites.length == 0)
          {
            return this.cipherSuites;
          }

        String[] cipherSuites = this.cipherSuites[0].equals("*")
                                ? (this.java5OrLater ? sslSocket.getEnabledCipherSuites()
                                                     : sslSocket.getSupportedCipherSuites())
                                : this.cipherSuites;

        // Suites rated below minStrength are dropped, including those rated 0; a minStrength of 0
        // keeps them all.
        if (minStrength != 0)
          {
            Vector<String> v = new Vector<String>();

            for (int i = 0; i < cipherSuites.length; i++)
              {
                String cipherSuite = cipherSuites[i];
                int quality = cipherStrength(cipherSuite);
                if (quality >= minStrength)
                  {
                    v.addElement(cipherSuite);
                  }
              }

            cipherSuites = v.toArray(new String[v.size()]);
          }

        return cipherSuites;
      }


    Object currentSession()
      {
        return (sslSocket == null ? null : sslSocket.getSession());
      }


    protected void applyCipherSuites(boolean clientMode)
      {
        String[] cipherSuites = filteredCipherSuites();

        // Only names containing "_DHE_" move, so "_ECDHE_" suites stay where they are. The swaps
        // keep the DHE suites in order but can reorder the rest. Without "*" or a minimum
        // strength, the array is the cipherSuites field itself, so the stored list is reordered
        // too.
        if (isPreferDhe())
          {
            // move the DHE suites to the front of the list
            int pos = 0;
            for (int i = 0; i < cipherSuites.length; i++)
              {
                if (cipherSuites[i].contains("_DHE_"))
                  {
                    if (pos < i)
                      {
                        String tmp = cipherSuites[pos];
                        cipherSuites[pos] = cipherSuites[i];
                        cipherSuites[i] = tmp;
                      }
                    pos++;
                  }
              }
          }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cipherSuites.length; i++)
          {
            sb.append(cipherSuites[i]);
            if (i < cipherSuites.length - 1)
            	sb.append("; ");
          }
        log("Enabling requested cipher suites [" + sb + "]");


        // Both settings must be in place before startHandshake is called in handshake.
        sslSocket.setEnabledCipherSuites(cipherSuites);
        sslSocket.setUseClientMode(clientMode);
      }


    /**
     * Clears the stored error before throwing, so each error is raised only once.
     */
    void throwPendingError()
      throws CryptoException2
      {
        if (pendingError != null)
          {
            log(pendingError.getMessage());

            CryptoException2 error = pendingError;
            pendingError = null;

            throw error;
          }
      }

    void setProtocol(String protocol)
      {
        String oldProtocol = this.protocol;
        this.protocol = ByteUtils.normalize(protocol);
        // "*" is stored as "TLS". onSettingsChanged fires only when the normalised value actually
        // changes.
        if (this.protocol.equals("*"))
          {
            this.protocol = "TLS";
          }

        if (!this.protocol.equals(oldProtocol))
          onSettingsChanged();
      }

    String getProtocol()
      {
        return protocol;
      }

    void setPreferDhe(boolean value)
      {
        this.preferDhe = value;
      }

    boolean isPreferDhe()
      {
        return this.preferDhe;
      }

    void setJava5OrLater(boolean value)
      {
        this.java5OrLater = value;
      }

    boolean isJava5OrLater()
      {
        return this.java5OrLater;
      }

    void setKeyStoreName(String newKeyStoreName)
      throws CryptoException2
      {
        String oldKeyStoreName = this.keyStoreName;
        this.keyStoreName = ByteUtils.normalize(newKeyStoreName);

        // Hooks run only when the normalised name differs, in this order: config, after-handshake,
        // settings.
        if (!this.keyStoreName.equals(oldKeyStoreName))
          {
            onConfigChanged();
            onAfterHandshake();
            onSettingsChanged();
          }
      }

    String getKeyStoreName()
      {
      	return this.keyStoreName;
      }

    void setPendingCertificate(CertificateInfo value)
      throws CryptoException2
      {
        CertificateInfo oldValue = this.pendingCertificate;
        this.pendingCertificate = value;
        // Hooks fire only when a previously set certificate is cleared; setting a new one fires
        // nothing.
        if (value == null && oldValue != null)
          {
            onConfigChanged();
            onAfterHandshake();
            onSettingsChanged();
          }
      }

    public void setCertificate(CertificateInfo value)
      throws CryptoException2
      {
        this.certificate = value;
      }

    public void setPeerHost(String value)
      {
        this.peerHost = value;
      }

    CertificateInfo getLocalCertificate()
      {
        return this.localCertificate;
      }


    void setMinStrength(int value)
      {
        this.minStrength = value;
      }

    int getMinStrength()
      {
        return this.minStrength;
      }

    void setCipherMask(int value)
      {
        this.cipherMask = value;
      }

    int getCipherMask()
      {
        return this.cipherMask;
      }

    /**
     * Takes a semicolon list and trims each entry. Empty input gives an empty array, which reaches
     * the socket unchanged; "a; ;b" keeps an empty middle entry.
     */
    void setCipherSuites(String value)
      {
        Vector<String> v = new Vector<String>();

        value = ByteUtils.normalize(value);
        StringTokenizer tokenizer = new StringTokenizer(value, ";");
        while (tokenizer.hasMoreTokens())
          {
            v.addElement(tokenizer.nextToken().trim());
          }

        this.cipherSuites = v.toArray(new String[v.size()]);
      }

    /**
     * Joins with "; ", which setCipherSuites splits back into the same entries.
     */
    String getCipherSuites()
      {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cipherSuites.length; i++)
          {
            sb.append(cipherSuites[i]);
            if (i < this.cipherSuites.length - 1)
            	sb.append("; ");
          }

        return sb.toString();
      }


    Socket connect(Socket rawSocket,
                   String host,
                   boolean clientMode,
                   boolean waitForHandshake,
                   boolean needClientAuth,
                   boolean omitHostCheck,
                   Object dynamicSource,
                   boolean expandVars)
      throws CryptoException2
      {
        this.rawSocket = rawSocket;

        // sslSocket must be set before applyCipherSuites runs, and onConnecting is the only call
        // in between.
        onConnecting(rawSocket, host, omitHostCheck, dynamicSource, expandVars);
        applyCipherSuites(clientMode);

        if (getRawSocket() == null)
          {
            // Client authentication applies only in server mode.
            if (!clientMode)
              sslSocket.setNeedClientAuth(needClientAuth);

            handshake(waitForHandshake);
          }

        return sslSocket;
      }


    /**
     * Callers must hold lock, because notifyAll needs the monitor. The completed flag makes the
     * outcome get reported only once, whichever path reaches it first.
     */
    private void finishHandshake(CryptoException2 e, final boolean[] completed)
      {
        if (completed[0])
          return;
        completed[0] = true;

        if (e == null)
          {
            SSLSession s = sslSocket == null ? null : sslSocket.getSession();
            String cs = s == null ? null : s.getCipherSuite();
            log("Ending handshake sequence. Negotiated SSL parameters: " + cs);

            String pr = (s != null) ? s.getProtocol() : null;
            log("Selected TLS Version: " + pr);
          }
        else
          {
            log("Handshake failed. " + e.getMessage());
            onError(e);
            if (parent != null)
              parent.onError(e);
          }

        onHandshakeDone(e, rawSocket, sslSocket);
        // Wakes the wait loop in handshake before its 100 ms timeout expires.
        lock.notifyAll();
      }

    /**
     * With a parent, the handshake runs on its own thread. Otherwise it runs inline and is already
     * complete when the wait loop starts.
     */
    void handshake(boolean waitForCompletion)
      throws CryptoException2
      {
        final boolean[] completed = {false};
        log("Starting handshake sequence.");
        if (parent != null)
          {
            new Thread()
              {
                public void run()
                  {
                    try
                      {
                        sslSocket.startHandshake();

                        synchronized (lock)
                          {
                            finishHandshake(null, completed);
                          }
                      }
                    catch (IOException e)
                      {
                        synchronized (lock)
                          {
                            String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
                            CryptoException2 ce = new CryptoException2(13003, message);
                            finishHandshake(ce, completed);
                          }
                      }
                  }
              }.start();
          }
        else
          {
            try
              {
                sslSocket.startHandshake();

                synchronized (lock)
                  {
                    finishHandshake(null, completed);
                  }
              }
            catch (IOException e)
              {
                synchronized (lock)
                  {
                    String message = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
                    CryptoException2 ce = new CryptoException2(13003, message);
                    finishHandshake(ce, completed);
                  }
              }
          }


        // Checked even when not waiting, so an error already recorded surfaces now.
        throwPendingError();

        if (!waitForCompletion)
          return;

        synchronized (lock)
          {
            do
              {
                // Each pass rechecks the pending error. With a parent, events are pumped before
                // each wait.
                throwPendingError();
                if (completed[0])
                  break;

                if (parent != null)
                  {
                    parent.processEvents();
                  }
                  {
                    try
                      {
                        // An interrupt is ignored and the wait continues.
                        lock.wait(100);
                      }
                    catch (InterruptedException e)
                      {
                      }
                  }
              }
            while (true);
          }

        log("Finishing handshake sequence.");
      }

    protected String fingerprint(X509Certificate certificate)
      {
        try
          {
            // Hex of a digest over the certificate's encoding; any failure yields an empty string.
            byte[] digest = ByteUtils.digest(certificate.getEncoded());
            return ByteUtils.toHexString(digest);
          }
        catch (Exception e)
          {
            return "";
          }
      }

    boolean isSslSocket(Socket socket)
      {
        return (socket instanceof SSLSocket);
      }

    Object getNativeHandle()
      {
      	return null;
      }


    /**
     * These hooks do nothing here and are overridden by subclasses.
     */
    void log(String message)
      {
      }


    void onConfigChanged()
      {
      }


    void onHandshakeDone(CryptoException2 e, Object source, Object target)
      {
      }


    void onConnecting(Socket rawSocket,
                      String host,
                      boolean skipHostVerification,
                      Object dynamicSocketLock,
                      boolean dynamicFinishConnect)
      throws CryptoException2
      {
      }


    void onFilterCheck(byte[] certBytes,
                       String serviceName,
                       String requestedHost,
                       String connectedHost,
                       boolean[] acceptance)
      {
      }


    void onAfterHandshake()
      throws CryptoException2
      {
      }


    void onSessionReady(Object value)
      {
      }


    void onDataSend(byte[] outgoingBytes,
                    String requestedHost,
                    String connectedHost,
                    String connectedIP,
                    boolean[] abort)
      {
      }


    void onSettingsChanged()
      {
      }

  }

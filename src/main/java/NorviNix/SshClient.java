/*
 * Runs the client side of an SSH session on top of SshTransport. It opens the connection, drives
 * the key exchange, checks the server host key, logs the user in, and then serves channel requests
 * and events. connect(true) calls doConnect. doConnect runs the base version and key exchange,
 * which reach onKeyExchangeStart, handleMessage, handleKexReply, handleDhReply and onNewKeys, and
 * then calls authenticate. Settings arrive through the property methods and through handleConfig,
 * and resetFields puts them back to their defaults. process watches for a dropped session and,
 * when auto-reconnect is on, hands off to tryReconnect and attemptConnect, which share the
 * retryCount, nextRetryTime and reconnecting fields. Events from the transport go to whichever of
 * the two listener interfaces the supplied listener implements.
 */
package NorviNix;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared fields follow a strict order of use. The host-key acceptance settings are read only on
 * the first key exchange of a connection. The authentication settings are read only inside
 * authenticate. The reconnect counters are read and written by process, tryReconnect and
 * attemptConnect, under the transport's lock.
 */
public class SshClient extends SshTransport {
    // Fields
    private X509Wrapper serverKey = null;
    /**
     * Starting value of the acceptance flag that handleDhReply builds, runs through its checks and
     * hands to the listener before rejecting the server.
     */
    private boolean acceptAnyServerCert = false;
    /**
     * Comma-separated list of accepted host-key fingerprints, compared case-insensitively. It is
     * checked against the configured hash algorithm first and then the others.
     */
    private String acceptServerHostKeyFingerprint = "";
    /**
     * Text in the three-field form that parseSignedCertificate reads. Its decoded key is compared
     * byte for byte with the CA key taken from a signed host key.
     */
    private String serverCaKey = "";
    /**
     * When non-empty, its decoded key blob and leading algorithm name replace the computed blob
     * and algorithm in public key authentication.
     */
    private String signedSshCert = "";
    
    private String user = "";
    private String password = "";
    private X509Wrapper serverHostKey = null;
    /**
     * Pattern matched against each lowercased, trimmed keyboard-interactive prompt. On a match,
     * the stored password is pre-filled as the answer before the listener is asked.
     */
    private String passwordPrompt = "";
    /**
     * authenticate tests only two values. 6 selects the custom prompt loop, and 5 is required for
     * the GSS-API branch. Any other value leaves the standard method order.
     */
    private int authState = 2;

    /**
     * When true, the first authentication request uses the "none" method, so the server replies
     * with the list of methods it allows.
     */
    private boolean useNone = true;
    /**
     * When true, each method that authenticate tries is marked so the next loop pass picks a
     * different one.
     */
    private boolean doNotRepeatAuthMethods = true;

    private String kerberosRealm = null;
    private boolean kerberosDelegation = true;
    /**
     * When true, a failure reply to a signed public key request is replaced with a success
     * message.
     */
    private boolean allowRejectedSignature = false;
    private int gssapiMechanisms = 0;
    private String kerberosModuleOptions = null;
    private String kerberosKdc = null;
    private boolean autoSetKerberosProps = false;
    
    /**
     * Any value above zero lets process reconnect after a failure. The value 2 also makes
     * connectTo arm reconnection even when its connect call throws.
     */
    private int autoReconnect = 0;
    /**
     * Zero or less means no limit. A positive value caps the failed attempts counted in
     * retryCount.
     */
    private int maxRetryCount = 0;
    /**
     * Seconds between reconnect attempts. tryReconnect multiplies it by 1000 to set nextRetryTime.
     */
    private int retryInterval = 5;
    private String fingerprintHashAlgorithm = "SHA256";
    /**
     * Wall-clock time in milliseconds before which tryReconnect does nothing.
     */
    private long nextRetryTime = 0;
    private int retryCount = 0;
    /**
     * True while a lost session should be restored. A successful connect sets it. Closing, a
     * cancelled attempt, error code 301 and reaching maxRetryCount clear it.
     */
    private boolean reconnecting = false;
    /**
     * Guards tryReconnect against re-entry, since attemptConnect runs connect and that can lead
     * back into process.
     */
    private boolean reconnectInProgress = false;
    private int enablePageantAuth = 0;
    private boolean fallbackKeyboardAuth = false;
    private boolean waitForServerDisconnect = false;
    /**
     * True only while connect(false) is sending EOFs and draining channels during an orderly
     * close.
     */
    protected boolean loggingOff = false;
    /**
     * Ordered, comma-separated list. sendKeepAliveIfDue returns the first entry that fits the
     * client key pair.
     */
    private String pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";

    private SftpListenerBase sshAuthListener = null;
    private SshEventListener sshEventListener = null;

    // Constructor
    public SshClient(Object pListener, Object pConfig) {
        // The second base argument is passed as null. The listener is checked against both
        // interfaces because one object may implement either or both.
        super(pListener, null, pConfig);
        if (pListener instanceof SshEventListener) {
            sshEventListener = (SshEventListener) pListener;
        }
        if (pListener instanceof SftpListenerBase) {
            sshAuthListener = (SftpListenerBase) pListener;
        }
        // Applies the same defaults that reset() restores, so a new client and a reset client
        // start out alike.
        resetFields();
    }

    /**
     * Restores the connection, authentication and reconnect settings to their defaults.
     * fingerprintHashAlgorithm, enablePageantAuth, fallbackKeyboardAuth and
     * waitForServerDisconnect are not touched and keep their values across reset().
     */
    private void resetFields() {
        this.serverKey = null;
        this.acceptAnyServerCert = false;
        this.acceptServerHostKeyFingerprint = "";
        this.serverCaKey = "";
        this.signedSshCert = "";
        this.user = "";
        this.password = "";
        this.serverHostKey = null;
        this.passwordPrompt = "";
        this.authState = 2;
        this.useNone = true;
        this.doNotRepeatAuthMethods = true;
        this.kerberosRealm = null;
        this.kerberosDelegation = true;
        this.allowRejectedSignature = false;
        this.gssapiMechanisms = 0;
        this.kerberosModuleOptions = null;
        this.kerberosKdc = null;
        this.autoSetKerberosProps = false;
        
        this.autoReconnect = 0;
        this.maxRetryCount = 0;
        this.retryInterval = 5;
        this.nextRetryTime = 0;
        this.retryCount = 0;
        this.reconnecting = false;
        this.reconnectInProgress = false;
        this.pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";
        
        setVersionString("SSH-2.0-IPWorks SSH Client 2020");
        // Preferred Diffie-Hellman group size, sent as the middle value of the group exchange
        // request. handleConfig can change it through SshAlgorithms.toDhGroupBits.
        this.dhGroupBits = 1024;
    }

    @Override
    public void setListener(Object pListener) {
        if (pListener instanceof SshEventListener) {
            sshEventListener = (SshEventListener) pListener;
        }

        if (pListener instanceof SftpListenerBase) {
            sshAuthListener = (SftpListenerBase) pListener;
        }

        super.setListener(pListener);
    }

    // Properties
    /**
     * Turns on or off auto-reconnect, which reconnects to the server if disconnection occurs
     * unexpectedly.
     *
     */
    public int getAutoReconnect() {
        return this.autoReconnect;
    }

    /**
     * The number of times to attempt to reconnect to the server.
     *
     */
    public int getMaxRetryCount() {
        return this.maxRetryCount;
    }

    /**
     * The time in seconds to wait before trying to establish the connection again after a failure.
     *
     */
    public int getRetryInterval() {
        return this.retryInterval;
    }

    /**
     * The server key that is accepted when it matches the key presented by the server.
     *
     */
    public X509Wrapper getServerKey() {
        return this.serverKey;
    }

    public boolean getAcceptAnyServerCert() {
        return this.acceptAnyServerCert;
    }

    /**
     * The username of the user as which to log in.
     *
     */
    public String getUser() {
        return this.user;
    }

    /**
     * A password used to authenticate the specified user.
     *
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * The selected authentication mode.
     *
     */
    public int getAuthState() {
        return this.authState;
    }

    /**
     * The GSSAPI mechanisms.
     *
     */
    public int getGssapiMechanisms() {
        return this.gssapiMechanisms;
    }

    public String getServerCaKey() {
        return this.serverCaKey;
    }

    public void setServerKey(X509Wrapper pSshServerKey) {
        this.serverKey = pSshServerKey;
    }

    public void setAcceptAnyServerCert(boolean pAcceptAnyServerKey) {
        this.acceptAnyServerCert = pAcceptAnyServerKey;
    }

    public void setUser(String pUser) {
        this.user = pUser;
    }

    public void setPassword(String pPassword) {
        this.password = pPassword;
    }

    public void setAuthState(int pAuthState) {
        this.authState = pAuthState;
    }

    public void setGssapiMechanisms(int pGssapiMechanisms) {
        this.gssapiMechanisms = pGssapiMechanisms;
    }

    /**
     * Stores the text for the CA comparison in handleDhReply. It then rebuilds the transport's CA
     * key list from the current list, leaving out empty entries.
     */
    public void setServerCaKey(String pServerCaKey) {
        serverCaKey = pServerCaKey;

        String[] currentCaKeys = getCaKeyList();
        Vector newCaKeysVector = new Vector();
        int i;
        if (!CommonUtil.isEmpty(pServerCaKey)) {
            newCaKeysVector.add("");
        }
        for (i = 0; i < currentCaKeys.length; i++) {
            if (!currentCaKeys[i].equalsIgnoreCase("")) {
                newCaKeysVector.add(currentCaKeys[i]);
            }
        }

        String[] newCaKeys = new String[newCaKeysVector.size()];

        // Copies the Vector into a String array because setCaKeys takes an array.
        for (i = 0; i < newCaKeysVector.size(); i++) {
            newCaKeys[i] = (String) newCaKeysVector.get(i);
        }

        setCaKeys(newCaKeys);
    }
    
    /**
     * The hash algorithm used for the calculation of the fingerprint to be compared with
     * AcceptServerHostKeyFingerPrint. Possible values are:
     * <BR><B>SHA256</B> (default)</BR>
     * <BR><B>SHA1</B></BR>
     * <BR>Blank value. If the value is set to blank, it will try to match AcceptServerHostKeyFingerPrint
     * with all possible lengths supported by the component.</BR>
     *
     */
    public void setFingerprintHashAlgorithm(String pFingerprintHashAlgorithm) {
        fingerprintHashAlgorithm = pFingerprintHashAlgorithm;
    }
    
    public String getFingerprintHashAlgorithm() {
        return fingerprintHashAlgorithm;
    }

    @Override
    public void reset() {
        // Base state is cleared first, so resetFields can then apply the client defaults on top,
        // including the version string and group size.
        super.reset();
        resetFields();
    }

    /**
     * Makes one reconnect attempt. It returns at once if the session is still up. The retries-left
     * value passed to the hooks is -1 when there is no limit; otherwise it is max minus count
     * minus one, so max 5 with retryCount 2 gives 2. A hook may set the cancel flag, which stops
     * further reconnection. On failure both error hooks fire while disconnected, and the exception
     * is rethrown so tryReconnect counts it.
     */
    protected void attemptConnect() {
        if (isConnected()) {
            return;
        }
        boolean[] _cancel = {false};
        int _retryCountLeft;
        _retryCountLeft = getMaxRetryCount() <= 0 ? -1 : getMaxRetryCount() - retryCount - 1;
        onReconnectProgress(getHost(), getPort(), retryCount + 1, _retryCountLeft, getMaxRetryCount(), getRetryInterval(), 0, 0, _cancel);
        if (_cancel[0]) {
            reconnecting = false;
            return;
        }
        // Holding the lock keeps process and other callers off the transport while connect
        // rebuilds it.
        synchronized (lock) {
            try {
                connect(true);
                if (isConnected()) {
                    // A success resets the counter, so a later drop starts again with a full retry
                    // budget.
                    retryCount = 0;
                    onReconnected();
                }
            } catch (Exception e) {
                if (!isConnected()) {
                    onError(SftpException.errorCode(e), SftpException.errorMessage(e));
                    onReconnectAttempt(SftpException.errorCode(e), SftpException.errorMessage(e), retryCount + 1, _retryCountLeft);
                }
                throw new SftpException(e);
            }
        }
    }

    /**
     * Skips the attempt if one is already running, if the retry budget is used up, or if
     * nextRetryTime is still ahead. Only a failed attempt advances retryCount. When the session is
     * still up, attemptConnect returns at once, and the call only resets retryCount and pushes
     * nextRetryTime forward.
     */
    protected void tryReconnect() {
        if (reconnectInProgress) {
            return;
        }
        if (getMaxRetryCount() > 0 && retryCount >= getMaxRetryCount()) {
            return;
        }
        if (System.currentTimeMillis() < nextRetryTime) {
            return;
        }
        try {
            reconnectInProgress = true;
            attemptConnect();
            retryCount = 0;
        } catch (Exception e) {
            retryCount++;
            // Error code 301 ends reconnection for good and clears the counter instead of counting
            // the attempt.
            if (e instanceof SftpException && (((SftpException) e).getCode() == 301)) {
                reconnecting = false;
                retryCount = 0;
            }
        } finally {
            // Reaching the cap disarms reconnection and reports error 1037 once, but only if the
            // session is down. With max 3, the third failure triggers this.
            if (reconnecting && getMaxRetryCount() > 0 && retryCount >= getMaxRetryCount()) {
                reconnecting = false;
                if (!isConnected()) {
                    onError(1037, "Reconnection attempts stopped. MaxRetryCount reached.");
                }
            }
            // Set after every attempt, successful or not. With retryInterval 5, the next try is
            // allowed 5000 ms later.
            nextRetryTime = System.currentTimeMillis() + retryInterval * 1000;
            reconnectInProgress = false;
        }
    }

    @Override
    void process(int pTimeout) throws SftpException {
        Exception lastException = null;
        try {
            super.process(pTimeout);
        } catch (Exception e) {
            lastException = e;
        }
        if (reconnectInProgress || !reconnecting || getAutoReconnect() <= 0) {
            if (lastException != null) {
                throw new SftpException(lastException);
            }
            return;
        }
        if (lastException != null) {
            onError(SftpException.errorCode(lastException), SftpException.errorMessage(lastException));
            // Clears the broken transport state so isConnected reads false and attemptConnect will
            // open a new connection.
            cleanup();
        }
        synchronized (lock) {
            tryReconnect();
        }
    }

    @Override
    protected String handleConfig(ConfigAccessor pAccessor) {
        if (pAccessor.matches("UseNone")) {
            if (pAccessor.isReading()) {
                return useNone + "";
            } else {
                useNone = pAccessor.getBool();
            }
        } else if (pAccessor.matches("AcceptAnyServerCert")
                || pAccessor.matches("SSHAcceptAnyServerHostKey")) {
            if (pAccessor.isReading()) {
                return getAcceptAnyServerCert() + "";
            } else {
                setAcceptAnyServerCert(pAccessor.getBool());
            }
        } else if (pAccessor.matches("SSHAcceptServerHostKeyFingerPrint")) {
            if (pAccessor.isReading()) {
                return acceptServerHostKeyFingerprint;
            } else {
                acceptServerHostKeyFingerprint = pAccessor.getString();
            }
        } else if (pAccessor.matches("SSHAcceptServerCAKey")) {
            if (pAccessor.isReading()) {
                return getServerCaKey();
            } else {
                setServerCaKey(pAccessor.getString());
            }
        } else if (pAccessor.matches("DoNotRepeatAuthMethods")) {
            if (pAccessor.isReading()) {
                return doNotRepeatAuthMethods + "";
            } else {
                doNotRepeatAuthMethods = pAccessor.getBool();
            }
        } else if (pAccessor.matches("ClientSSHVersion")
                || pAccessor.matches("ClientSSHVersionString")) {
            if (pAccessor.isReading()) {
                return getVersionString();
            } else {
                setVersionString(pAccessor.getString());
            }
        } else if (pAccessor.matches("KerberosRealm")) {
            if (pAccessor.isReading()) {
                return kerberosRealm;
            } else {
                kerberosRealm = pAccessor.getText();
            }
        } else if (pAccessor.matches("KerberosModuleOptions")) {
            if (pAccessor.isReading()) {
                return kerberosModuleOptions;
            } else {
                kerberosModuleOptions = pAccessor.getString();
            }
        } else if (pAccessor.matches("KerberosKDC")) {
            if (pAccessor.isReading()) {
                return kerberosKdc;
            } else {
                kerberosKdc = pAccessor.getString();
            }
        } else if (pAccessor.matches("AutoSetKerberosProps")) {
            if (pAccessor.isReading()) {
                return autoSetKerberosProps + "";
            } else {
                autoSetKerberosProps = pAccessor.getBool();
            }
        } else if (pAccessor.matches("KerberosDelegation")) {
            if (pAccessor.isReading()) {
                return kerberosDelegation + "";
            } else {
                kerberosDelegation = pAccessor.getBool();
            }
        } else if (pAccessor.matches("GSSAPIMechanisms")) {
            if (pAccessor.isReading()) {
                return getGssapiMechanisms() + "";
            } else {
                setGssapiMechanisms(pAccessor.getInt());
            }
        } else if (pAccessor.matches("PreferredDHGroupBits")) {
            if (pAccessor.isReading()) {
                return dhGroupBits + "";
            } else {
                dhGroupBits = SshAlgorithms.toDhGroupBits(pAccessor.getInt());
            }
        } else if (pAccessor.matches("AllowRejectedSignature")) {
            if (pAccessor.isReading()) {
                return allowRejectedSignature + "";
            } else {
                allowRejectedSignature = pAccessor.getBool();
            }
        } else if (pAccessor.matches("UpdateTerminalSize")
                && !pAccessor.isReading()) {
            String val = pAccessor.getString();
            String parts[] = CommonUtil.split(val, ",");
            if (parts.length == 4) {
                updateTerminalSize(getChannel(parts[0]), (int) CommonUtil.parseLong(parts[1]), (int) CommonUtil.parseLong(parts[2]), compareValue(parts[3], "true") == 0);
            }
        } else if (pAccessor.matches("SignedSSHCert")) {
            if (pAccessor.isReading()) {
                return signedSshCert + "";
            } else {
                signedSshCert = pAccessor.getString();
            }
        } else if (pAccessor.matches("SSHPubKeyAuthSigAlgorithms")) {
            if (pAccessor.isReading()) {
                return pubKeyAuthSigAlgorithms + "";
            } else {
                pubKeyAuthSigAlgorithms = pAccessor.getText();
            }
        } else if (pAccessor.matches("PasswordPrompt")) {
            if (pAccessor.isReading()) {
                return passwordPrompt;
            } else {
                passwordPrompt = pAccessor.getString();
            }
        } else if (pAccessor.matches("AutoReconnect")) {
            if (pAccessor.isReading()) {
                return autoReconnect + "";
            } else {
                autoReconnect = pAccessor.getInt();
            }
        } else if (pAccessor.matches("MaxRetryCount")) {
            if (pAccessor.isReading()) {
                return maxRetryCount + "";
            } else {
                maxRetryCount = pAccessor.getInt();
            }
        } else if (pAccessor.matches("RetryInterval")) {
            if (pAccessor.isReading()) {
                return retryInterval + "";
            } else {
                retryInterval = pAccessor.getInt();
            }
        } else if (pAccessor.matches("SSHFingerprintHashAlgorithm")) {
            if (pAccessor.isReading()) {
                return getFingerprintHashAlgorithm();
            } else {
                setFingerprintHashAlgorithm(pAccessor.getString());
            }
        } else if (pAccessor.matches("EnablePageantAuth")) {
            if (pAccessor.isReading()) {
                return enablePageantAuth + "";
            } else {
                enablePageantAuth = pAccessor.getInt();
            }
        } else if (pAccessor.matches("FallbackKeyboardAuth")) {
            if (pAccessor.isReading()) {
                return fallbackKeyboardAuth + "";
            } else {
                fallbackKeyboardAuth = pAccessor.getBool();
            }
        } else if (pAccessor.matches("WaitForServerDisconnect")) {
            if (pAccessor.isReading()) {
                return waitForServerDisconnect + "";
            } else {
                waitForServerDisconnect = pAccessor.getBool();
            }
        } else {
            return super.handleConfig(pAccessor);
        }
        return "";
    }

    public void connectTo(String pHost, int pPort) {
	// Sets the endpoint and connects with the receiver started. The finally block arms
	// reconnection when autoReconnect is 2 and calls finish even if the connection fails.
	synchronized (lock) {
		try {
            setHost(pHost);
            setPort(pPort);
		    connect(true);
		}
		finally {
    		if (getAutoReconnect() == 2) {
                reconnecting = true;
            }
		    finish();
		}
	}
    }

    
    @Override
    public void connect(boolean pStartReceiver) {
        synchronized (lock) {
            if (pStartReceiver) {
                if (isConnected()) {
                    throw new SftpException(104, "Already connected. If you want to reconnect, close the current connection first.");
                }
                try {
                    doConnect();
                    // Armed only after login succeeds, so a failed first connect never starts
                    // automatic retries from here.
                    reconnecting = true;
                } catch (Exception e) {
                    super.connect(false);
                    if (e instanceof SftpException) {
                        throw new SftpException(e);
                    }
                    String msg = "SSH connection failed: " + SftpException.errorMessage(e);
                    throw new SftpException(e, 1036, msg);
                }
            } else {
                if (!isConnected()) {
                    return;
                }
                // Cleared before logoff so process does not treat the coming disconnect as a drop
                // and reconnect.
                reconnecting = false;

                // Logoff from the SSH server, then close up once the connection is terminated.
                loggingOff = true;
                try {
                    Hashtable _channels = getChannels();
                    KeyIterator channelIds = ArrayUtil.keys(_channels);
                    while (channelIds.hasNext()) {
                        String channelId = (String) channelIds.next();
                        // Errors on one channel are ignored so every other channel still gets its
                        // EOF before the disconnect.
                        try {
                            ((SshChannel) ArrayUtil.get(_channels, channelId)).sendEof();
                        } catch (Exception ex) {
                        }
                    }
                    // Reason code 11 is the SSH "by application" disconnect reason. It goes out
                    // after the EOFs so the server sees the channels end first.
                    disconnect(11, "logoff");

                    try {
                        while (true) {
                            // Keeps reading packets until the server closes every channel or the
                            // connection drops, so channel close replies are handled before the
                            // local close.
                            if (isConnected() && ArrayUtil.size(_channels) > 0) {
                                pumpPacket();
                            } else {
                                break;
                            }
                        }
                    } finally {
                        _channels.clear();
                        // With waitForServerDisconnect, the client keeps reading until the server
                        // drops the link. Otherwise it closes its end at once through the base
                        // class.
                        if (waitForServerDisconnect) {
                            while (true) {
                                if (isConnected()) {
                                    pumpPacket();
                                } else {
                                    break;
                                }
                            } 
                        } 
                        else {
                            super.connect(false);
                        }
                    }
                } finally {
                    loggingOff = false;
                }
            }
        }
    }

    @Override
    protected void doConnect() {
        // Setup the initial state.
        cleanup();
        serverHostKey = null;
        initTransport(transportFlags);
        setConnected(true);
        super.initSession(true, true);

        // Exchange version and algorithm information to perform the key exchange.
        super.doConnect();

        // Setup the authentication layer.
        authenticate("ssh-connection");
        finish();
    }

    public void closeConnection() {
        connect(false);
    }

    @Override
    protected void onInit() {
        // Sets 22, the standard SSH port, as the default port.
        setDefaultPort(22);
    }

    /**
     * Used for algorithm negotiation during key exchange.
     */
    @Override
    protected String selectAlgorithm(String[] pClientList, String[] pServerList) {
        // Delegates to the transport's negotiate, which chooses from the client and server lists.
        return negotiate(pClientList, pServerList);
    }
    
    @Override
    public void setDhRemoteValue(BigInteger dhRemoteValue) {
        this.dhRemoteValue = dhRemoteValue;
    }
    
    public void setDhGenerator(BigInteger dhGenerator) {
        this.sharedSecret = dhGenerator;
    }

    public void setSharedSecret(byte[] sharedSecret) {
        this.sharedSecretBytes = sharedSecret;
    }

    public void setClientPublicValue(byte[] clientPublicValue) {
        this.clientPublicValue = clientPublicValue;
    }

    @Override
    public void initAlgorithmLists() {
        if (SshAlgorithms.isEcdh(keyExchangeAlgorithm)) {
            byte[] shared = null;
            EcPointEncoder point;

            point = new EcPointEncoder();
            point.generator = ecdhKey.generator;
            if (keyExchangeAlgorithm.equals("curve25519-sha256") || keyExchangeAlgorithm.equals("")) {
                point.publicValue = clientPublicValue;
                try {
                    shared = KexCalculator.compute(ecdhKey.curve25519Params, point, false);
                } catch (Exception e) {
                    onError(1038, SftpException.errorMessage(e));
                }
            } else {
                point.setPoint(clientPublicValue);
                try {
                    shared = KexCalculator.compute(ecdhKey.nistParams, point, false);
                } catch (Exception e) {
                    onError(1038, SftpException.errorMessage(e));
                }
            }
            this.dhPublicValue = new BigInteger(1, shared);
        } else // prime exchange
        {
            // public value = generator ^ private value mod prime
            this.dhPublicValue = sharedSecret.modPow(this.dhPrivateValue, this.dhPrime);
        }
    }

    @Override
    public void setLocalVersion(String pLocalVersion) {
        localVersionString = pLocalVersion;
    }

    @Override
    public void setRemoteVersion(String pRemoteVersion) {
        remoteVersionString = pRemoteVersion;
    }

    @Override
    public void setClientKexInit(byte[] pClientKeyExchangeInit) {
        clientKexInit = pClientKeyExchangeInit;
    }

    @Override
    public void setServerKexInit(byte[] pServerKeyExchangeInit) {
        serverKexInit = pServerKeyExchangeInit;
    }

    /**
     * Starts the key exchange for the negotiated algorithm.
     */
    @Override
    protected void onKeyExchangeStart(PacketBuffer pPacket) {
        super.onKeyExchangeStart(pPacket);
        if (SshAlgorithms.isGroupExchange(keyExchangeAlgorithm)) {
            sendDhGroupInit();
        } else if (SshAlgorithms.isEcdh(keyExchangeAlgorithm)) {
            sendEcdhInit();
        } else {
            generateDhKeyPair();

            log("Sending Diffie-Hellman key exchange initialization request.");
            PacketBuffer dhInit = newPacket((byte) 30);
            dhInit.appendBlock(getDhPrivateKey().toByteArray());
            sendPacket(dhInit, true);
        }
    }

    /**
     * Diffie-Hellman group exchange request.
     */
    protected void sendDhGroupInit() {
        // Message 34 is the group exchange request. It gives the minimum, preferred and maximum
        // group sizes, which are 1024, dhGroupBits and 8192.
        log("Sending Diffie-Hellman Group key exchange initialization request.");
        PacketBuffer dhInit = newPacket((byte) 34);
        dhInit.appendInt(1024);
        // Set up our preferred safe prime order. Server should select that, or similar.
        dhInit.appendInt(dhGroupBits);
        dhInit.appendInt(8192);
        sendPacket(dhInit, true);
    }

    /**
     * Elliptic Curve Diffie Hellman.
     */
    protected void sendEcdhInit() {
        // Picks the curve index and the matching exchange-hash digest for the ECDH algorithm:
        // nistp256 uses SHA256, nistp384 uses SHA384, nistp521 uses SHA512, and curve25519 uses
        // SHA256. The key pair is kept in ecdhKey for initAlgorithmLists. The public value is
        // saved through setSharedSecret and sent in message 30. A crypto failure becomes error
        // 1038.
        log("Sending ECDH key exchange initialization request.");
        EcdhKey key;
        try {
            PacketBuffer ecdhInit = newPacket((byte) 30);
            KexCalculator calculator = (KexCalculator) CryptoUtils.createKexCalculator("");
            if (keyExchangeAlgorithm.equals("ecdh-sha2-nistp256"))
            {
                calculator.setCurve(0);
                this.hashAlgorithm = CryptoUtils.getDigest("SHA256");
            }
            else if (keyExchangeAlgorithm.equals("ecdh-sha2-nistp384"))
            {
                calculator.setCurve(1);
                this.hashAlgorithm = CryptoUtils.getDigest("SHA384");
            }
            else if (keyExchangeAlgorithm.equals("ecdh-sha2-nistp521"))
            {
                calculator.setCurve(2);
                this.hashAlgorithm = CryptoUtils.getDigest("SHA512");
            }
            else if (keyExchangeAlgorithm.equals("curve25519-sha256") || keyExchangeAlgorithm.equals("")) {
                calculator.setCurve(5);
                this.hashAlgorithm = CryptoUtils.getDigest("SHA256");
            }
            key = calculator.generateKeyPair(true);
            ecdhKey = key;
            byte[] encoded = EMPTY_BYTES;
            // curve25519 sends its raw public bytes. The NIST curves send the key's encoded point.
            if (keyExchangeAlgorithm.equals("curve25519-sha256") || keyExchangeAlgorithm.equals("")) {
                encoded = key.curvePublic;
            }
            else {
                encoded = key.encode(false);
            }
            setSharedSecret(encoded);
            ecdhInit.appendBlock(encoded);
            sendPacket(ecdhInit, true);
        } catch (CryptoException g) {
            throw new SftpException(1038, SftpException.errorMessage(g));
        }
    }

    protected void handleDhGroupReply(PacketBuffer pPacket) {
        // Reads the server's prime and generator as unsigned numbers. The prime's bit length sets
        // the size of the random private value: a 2048-bit prime gives 256 random bytes. The
        // exchange hash is SHA256 for the SHA256 group exchange and SHA1 otherwise. The reply goes
        // out as message 32.
        dhPrime = new BigInteger(1, pPacket.readSizedBytes());
        dhGenerator = new BigInteger(1, pPacket.readSizedBytes());
        
        int order = dhPrime.bitLength();
        try {
            if (keyExchangeAlgorithm.equals(SshAlgorithms.GROUP_EXCHANGE_SHA256)) {
                hashAlgorithm = CryptoUtils.getDigest("SHA256");
            } else {
                hashAlgorithm = CryptoUtils.getDigest("SHA1");
            }
        } catch (CryptoException g) {
            // A digest that cannot be created aborts the exchange with 1034 before any private
            // value is made.
            String msg = "Cannot set diffie-hellman group: " + SftpException.errorMessage(g);
            throw new SftpException(1034, msg);
        }
        byte[] bytes = CryptoUtils.randomBytes(order / 8);
        this.setDhPrivate(new BigInteger(bytes));
        log("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + order + " bits.");
        
        PacketBuffer dhInit = newPacket((byte) 32);
        dhInit.appendBlock(this.dhRemoteValue.toByteArray());
        sendPacket(dhInit, true);
    }
    

    /**
     * Handles the server's key exchange reply. It reads the host key blob and wraps it in one of
     * three ways: a signed host key parsed by parseSignedHostKey, an X.509 certificate with
     * subject and issuer names, or a plain key. It then accepts or checks the host key, reads the
     * server's ephemeral value, verifies the signature over the exchange hash, and derives the
     * session keys.
     */
    protected void handleDhReply(PacketBuffer pPacket) {
        byte[] signature;
        byte[] serverEcdhPoint;
        boolean matchOriginal = false;
        log("Verifying server's Diffie-Hellman key exchange response.");
        
        byte[] serverKeyBlob = pPacket.readSizedBytes();
        setSignedKey(serverKeyBlob);
        byte[] caKeyBlob = EMPTY_BYTES;
        String subjectName = "";
        String issuerName = "";
        boolean certResult = false;
        X509Wrapper serverCert;
        if (serverHostKeyAlgorithm.equalsIgnoreCase("")) {
            Hashtable htUnsignComps = parseSignedHostKey(serverKeyBlob);
            serverCert = new X509Wrapper(10, (byte[]) ArrayUtil.get(htUnsignComps, "HostKey"), "", "");
            caKeyBlob = (byte[]) ArrayUtil.get(htUnsignComps, "CAKey");
            certResult = CommonUtil.equalsIgnoreCase("true", (String) ArrayUtil.get(htUnsignComps, "Result"));
        } else if (isCertificateAlgorithm(serverHostKeyAlgorithm)) {
            serverCert = new X509Wrapper(serverKeyBlob);
            subjectName = serverCert.getSubjectName();
            issuerName = serverCert.getIssuerName();
        } else {
            serverCert = new X509Wrapper(10, serverKeyBlob, "", "");
        }
        // A null serverHostKey means this is the first exchange of the connection and the full
        // acceptance check runs. Later exchanges go to the else branch and must present the same
        // public key.
        if (serverHostKey == null) {
            serverHostKey = serverCert;
            // The accept flag starts at acceptAnyServerCert. The checks below can change it: a
            // serverKey match, any fingerprint, or a CA match. The listener may still flip it
            // before the final test.
            boolean[] customServerCertAcceptWrapper = new boolean[]{acceptAnyServerCert};
            if (serverKey != null) {
                PublicKey serverKeyPub = serverKey.getPublicKey();
                PublicKey serverCert2Pub = serverHostKey.getPublicKey();
                if (serverKeyPub != null && serverCert2Pub != null) {
                    customServerCertAcceptWrapper[0] = serverKeyPub.equals(serverCert2Pub);
                }
            }
            String specifiedHashAlgorithm = getFingerprintHashAlgorithm();
            String hexFingerprint = serverHostKey.getFingerprint(specifiedHashAlgorithm);
            if (acceptServerHostKeyFingerprint != null && acceptServerHostKeyFingerprint.length() > 0) {
                String[] fingerprints = CommonUtil.split(acceptServerHostKeyFingerprint, ",", true, false);
                if (fingerprints != null && fingerprints.length > 0) {
                    int luscore = 0;
                    // Stops at the first fingerprint that matches. The |= keeps a true result once
                    // reached.
                    while (customServerCertAcceptWrapper[0] == false && luscore < fingerprints.length) {
                        customServerCertAcceptWrapper[0] |= hexFingerprint.equalsIgnoreCase(fingerprints[luscore]);
                        luscore++;
                    }
                    if (customServerCertAcceptWrapper[0] == false) {
                        // Try the other fingerprint hash algorithms as well.
                        String[] algs = new String[] { "SHA256", "SHA1", ""};
                        for (int k = 0; k < algs.length; k++) {
                            if (CommonUtil.equalsIgnoreCase(algs[k], specifiedHashAlgorithm) == false) {
                                String fp = serverHostKey.getFingerprint(algs[k]);
                                int tempcount = 0;
                                while (customServerCertAcceptWrapper[0] == false && tempcount < fingerprints.length) {
                                    customServerCertAcceptWrapper[0] |= fp.equalsIgnoreCase(fingerprints[tempcount]);
                                    tempcount++;
                                }
                                if (customServerCertAcceptWrapper[0] == true) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The CA fallback needs four things: no earlier acceptance, a signed host key that
            // passed parseSignedHostKey, a non-empty CA key from it, and a configured serverCaKey.
            // The two CA blobs must match byte for byte.
            if (customServerCertAcceptWrapper[0] == false && certResult && caKeyBlob.length > 0 && CommonUtil.isEmpty(serverCaKey) == false) {
                Boolean caMatch = false;
                caMatch = CommonUtil.equalsBytes(caKeyBlob, parseSignedCertificate(serverCaKey, (String[]) null));
                if (caMatch) {
                    customServerCertAcceptWrapper[0] = true;
                }
            }
            // The listener gets the raw blob, the fingerprint in the configured algorithm, the key
            // algorithm and certificate names. It can overwrite the accept flag, and a false value
            // leads to error 1030.
            notifyServerAuthentication(serverKeyBlob, hexFingerprint, serverHostKeyAlgorithm, subjectName, issuerName, "", customServerCertAcceptWrapper);
            if (customServerCertAcceptWrapper[0] == false) {
                throw new SftpException(1030, "Server's host key has been rejected by user.");
            }
        } else {
            log("Verifying that server's host key matches original.");
            PublicKey serverKeyPub = serverCert.getPublicKey();
            PublicKey oldServerKeyPub = serverHostKey.getPublicKey();
            boolean match = false;
            // If either public key cannot be extracted, the match result falls back to the local
            // flag set at the top of the method.
            if (serverKeyPub == null || oldServerKeyPub == null) {
                match = matchOriginal;
            } else {
                match = serverKeyPub.equals(oldServerKeyPub);
            }
            if (!match) {
                String msg = "Server's host key was different during key renegotiation.";
                throw new SftpException(1030, msg);
            }
            log("Verified server's host key matched original.");
        }
        
        // For ECDH, the server's point is stored through setClientPublicValue. For the prime
        // groups, the server's number is stored through setDhGenerator. initAlgorithmLists reads
        // these when computing the shared value.
        if (SshAlgorithms.isEcdh(keyExchangeAlgorithm)) {
            serverEcdhPoint = pPacket.readSizedBytes();
            setClientPublicValue(serverEcdhPoint);
        } else {
            // F
            BigInteger clientPublic = new BigInteger(1, pPacket.readSizedBytes());
            this.setDhGenerator(clientPublic);
        }

        // the exchange hash signed by host private key
        signature = pPacket.readSizedBytes();
        // calculate exchange hash
        computeExchangeHash();
        // verify
        String signAlgorithm = this.serverHostKeyAlgorithm;
        if (serverHostKeyAlgorithm.equals("")) {
            signAlgorithm = "ssh-rsa";
        }
        // The signature is checked against serverHostKey, which is the key accepted on the first
        // exchange. On a re-key it is still the original key, whose equality was checked above.
        if (!verifySignatureOf(serverHostKey, signAlgorithm, signature,
                getExchangeHash())) {
            throw new SftpException(1031, "Cannot verify server host key.");
        }

        log("Diffie-Hellman key exchange complete. Calculating key sets.");
        // Keys are derived only after the signature passes, so a reply that fails verification
        // never changes the session keys.
        deriveKeys();

        if (!this.putty) {
            onNewKeys();
        }
    }

    /**
     * Commit the new keys after exchange is complete.
     */
    @Override
    protected void onNewKeys() {
        log("Sending new key packet to server. Setting client keys.");
        PacketBuffer newKeys = newPacket((byte) 21);
        sendPacket(newKeys, true);

        applyClientKeys(clientIv, clientKey, clientMac, clientCompression, clientCipherSpec, clientSecret);
    }

    @Override
    protected void onKeyExchangeDone() throws SftpException {
        log("Received new key packet from server. Setting server keys.");
        super.applyServerKeys(serverIv, serverKey2, serverMac, serverCompression, serverCipherSpec, serverSecret);
    }

    /**
     * Returns the public key signature algorithm name for authentication. It walks
     * pubKeyAuthSigAlgorithms in order and returns the first entry that fits the client key pair's
     * algorithm id. For example, the list "ssh-ed25519,ssh-rsa" with id 1 skips the first entry
     * and returns "ssh-rsa". An empty list lets the first clause that fits the id win. With no
     * fit, it throws 1032, and the message names the list when the list is set.
     */
    private String sendKeepAliveIfDue() {
        // Appending a comma guarantees at least one split entry, so an empty or null list still
        // enters the loop once and reaches the empty-list clauses.
        String[] pubKeyAuthSigAlgorithmArr = CommonUtil.split(pubKeyAuthSigAlgorithms != null ? pubKeyAuthSigAlgorithms + "," : ",", ",", true, true);
        int algoIdx = 0;
        for(algoIdx = 0 ; algoIdx < pubKeyAuthSigAlgorithmArr.length ; algoIdx++) {

            String algo = pubKeyAuthSigAlgorithmArr[algoIdx].trim();
            if ((CommonUtil.isEmpty(pubKeyAuthSigAlgorithms) || CommonUtil.equalsIgnoreCase(algo, "ssh-rsa")) && getHostKeyAlgorithmId() == 1) {
                return "ssh-rsa";
            }
            
            if ((CommonUtil.isEmpty(pubKeyAuthSigAlgorithms) || CommonUtil.equalsIgnoreCase(algo, "")) && getHostKeyAlgorithmId() == 2) {
                return "";
            }
            
            if ((CommonUtil.isEmpty(pubKeyAuthSigAlgorithms) || CommonUtil.equalsIgnoreCase(algo, "ecdsa-sha2-nistp256") || CommonUtil.equalsIgnoreCase(algo, "ecdsa-sha2-nistp384") || CommonUtil.equalsIgnoreCase(algo, "ecdsa-sha2-nistp521")) && getHostKeyAlgorithmId() == 3) {
                // ECDSA
                byte[] temphostKeyByte = encodePublicKey(getHostKeyPair());
                PacketBuffer temphostKeyBuffer = new PacketBuffer(temphostKeyByte);
                return temphostKeyBuffer.readStringValue();
            }
        
            if ((CommonUtil.isEmpty(pubKeyAuthSigAlgorithms) || CommonUtil.equalsIgnoreCase(algo, "ssh-ed448")) && getHostKeyAlgorithmId() == 4) {
                // ED448
                return "ssh-ed448";
            }

            if ((CommonUtil.isEmpty(pubKeyAuthSigAlgorithms) || CommonUtil.equalsIgnoreCase(algo, "ssh-ed25519")) && getHostKeyAlgorithmId() == 4) {
                // ED25519
                return "ssh-ed25519";
            }

            if(CommonUtil.equalsIgnoreCase(algo, "x509v3-sign-rsa") && getHostKeyAlgorithmId() == 1 && getHostKeyPair().isCa() == false) {
                return "x509v3-sign-rsa";
            }

            if(CommonUtil.equalsIgnoreCase(algo, "") && getHostKeyAlgorithmId() == 2 && getHostKeyPair().isCa() == false) {
                return "";
            }
        
        }

        if(CommonUtil.isEmpty(pubKeyAuthSigAlgorithms)) {
            throw new SftpException(1032, "Can not find a valid client signing algorithm.");
        }
        else {
            throw new SftpException(1032, "The client signing algorithm is not available: " + pubKeyAuthSigAlgorithms);
        }
    }

    /**
     * Logs the user in for the named service. It requests ssh-userauth, then sends an initial
     * request whose reply either succeeds at once (52) or lists the allowed methods. The loop then
     * tries one method per pass in fixed priority: custom prompts, public key, GSS-API, password,
     * keyboard-interactive. It stops on success and throws 1032 when nothing fits or a failure is
     * not partial.
     */
    protected void authenticate(String pServiceName) {
        // Request the "ssh-userauth" service.
        requestService("ssh-userauth");
        log("Authenticating user for service \"" + pServiceName + "\".");

        // Create the initial user authentication request.
        PacketBuffer userauth = newPacket((byte) 50);
        userauth.appendEncodedString(user, "UTF8");

        userauth.appendEncodedString(pServiceName, "US-ASCII");

        if (useNone) {
            userauth.appendEncodedString("none", "US-ASCII");
        } else {
            userauth.appendString("");
            userauth.appendBoolean(false);
        }

        log("Requesting user's authentication mechanism list from SSH host.");
        PacketBuffer response = sendAndReceive(userauth, new byte[]{});
        String methodsAllowed = "";
        // Any reply other than success is read as a failure message, whose first field is the
        // comma-separated list of allowed methods.
        if (getMessageType(response) != 52) { // SSH_MSG_USERAUTH_SUCCESS
            methodsAllowed = response.readStringValue();
        }
        
        // Tried flags by index: 2 password, 3 public key, 4 keyboard-interactive, 5 GSS-API. Index
        // 0 is set up front.
        boolean[] authMethodsTried = new boolean[7];  // Set up a 'tried' flag array for the different auth types.
        authMethodsTried[0] = true;
        while (getMessageType(response) != 52) {
            String[] methods = CommonUtil.split(methodsAllowed, ",");
            userauth = newPacket((byte) 50);             
            userauth.appendEncodedString(user, "UTF8");
            userauth.appendEncodedString(pServiceName, "US-ASCII");

            String algo = null;
            String authType;
            if (getAuthState() == 6) {
                log("Attempting custom authentication.");
                // Custom authentication.
                do {
                    String prompt = getCustomPrompt(response.toArray());
                    String[] prompts = {prompt};
                    notifyCustomAuth(prompts);
                    PacketBuffer promptResponse = new PacketBuffer();
                    promptResponse.appendInt(0);
                    promptResponse.appendByteInt(0);
                    promptResponse.appendBytes(getBytes(prompts[0]));
                    response = sendAndReceive(promptResponse, EMPTY_BYTES);
                } while (getMessageType(response) != 52 && getMessageType(response) != 51);
                authType = "Anonymous";
            } else if (CommonUtil.containsString(methods, "publickey") &&
                    getHostKeyAlgorithmId() != 0 && !authMethodsTried[3]) {
                log("Attempting public key authentication.");
                byte[] signed = EMPTY_BYTES;
                if (!CommonUtil.isEmpty(signedSshCert)) {
                    String[] algorithm = new String[1];
                    signed = parseSignedCertificate(signedSshCert, algorithm);
                    algo = algorithm[0];
                    if (signed.length == 0) {
                        log("Failed to parse 'SignedSSHCert': \"" + signedSshCert + "\".");
                    }
                } else {
                    algo = sendKeepAliveIfDue();
                    signed = formatSignature(algo);
                }
                // The first public key request carries false, so it only asks whether the server
                // would accept this key, and no signature is sent yet.
                userauth.appendEncodedString("publickey", "US-ASCII");
                userauth.appendBoolean(false);
                userauth.appendString(algo);
                userauth.appendBlock(signed);

                response = sendAndReceive(userauth, new byte[]{});
                // Reply 60 is the SSH PK_OK message: the key is acceptable. The request is then
                // rebuilt with true, and the data to sign is the session id block followed by the
                // new request without its first five bytes.
                if (getMessageType(response) == 60) {
                    // The server accepted our public key. It wants to confirm that we are in possession of the private key.
                    userauth = newPacket((byte) 50);
                    userauth.appendEncodedString(user, "UTF8");
                    userauth.appendEncodedString(pServiceName, "US-ASCII");
                    userauth.appendEncodedString("publickey", "US-ASCII");
                    userauth.appendBoolean(true);
                    userauth.appendString(algo);
                    userauth.appendBlock(signed);
                    PacketBuffer signedRequestMessage = new PacketBuffer();
                    signedRequestMessage.appendBlock(getSessionId());
                    signedRequestMessage.appendBytes(userauth.getBytesFrom(5)); // Signature starts after 1 byte op, and 4 byte length
                    sendSignedRequest(userauth, signedRequestMessage.toArray(), algo);
                    response = sendAndReceive(userauth, new byte[]{});
                    // If the server rejects the signature and allowRejectedSignature is set, a
                    // locally built success packet stands in for the reply, which ends the loop as
                    // a success.
                    if (getMessageType(response) == 51 && allowRejectedSignature) {
                        // Treat a rejected signature as success when configured to do so.
                        response = newPacket((byte) 52);
                    }
                }
                if (doNotRepeatAuthMethods) {
                    authMethodsTried[3] = true;
                }
                authType = "Public key";
            } else if (gssapiSupported && CommonUtil.containsString(methods,
                    "gssapi-with-mic") && (getAuthState() == 5)
                    && !authMethodsTried[5]) {
                log("Attempting GSS-API with MIC authentication.");
                // GSS-API authentication
                userauth.appendEncodedString("gssapi-with-mic", "US-ASCII");
                String[] gssapiOids = SshAlgorithms.getGssapiOids(1);
                userauth.appendInt(gssapiOids.length);
                for (int i = 0; i < gssapiOids.length; i++) {
                    EncodeBuffer oidBuffer = new EncodeBuffer();
                    oidBuffer.writeOid(gssapiOids[i]);
                    userauth.appendBlock(oidBuffer.toByteArray());
                }
                response = sendAndReceive(userauth, new byte[]{});
                if (getMessageType(response) == 60) {

                    String realm = kerberosRealm;
                    String servicePrincipalName = getServicePrincipal();
                    // With no configured service principal, it uses "host/" plus the connection
                    // host, for example host/files.example.org.
                    if ((servicePrincipalName == null) || (servicePrincipalName.length() == 0)) {
                        servicePrincipalName = "host/" + getHost();
                    }
                    log("Acquiring client Kerberos credentials with service principal '" + servicePrincipalName + "'.");
                    PacketBuffer encodedMessage = new PacketBuffer();
                    encodedMessage.appendBlock(getSessionId());
                    encodedMessage.appendByte((byte) 50);
                    encodedMessage.appendEncodedString(user, "UTF8");
                    encodedMessage.appendEncodedString(pServiceName, "US-ASCII");
                    encodedMessage.appendString("gssapi-with-mic");
                    final PacketBuffer[] authResponse = { newPacket((byte) 51) };
                    
                    KerberosAuthHelper.rejectKerberosToken(new KerberosAuthHelper() {
                            @Override
                            public void log(String s) { SshClient.this.onStatus(s); }                                
                    }, getUser(), null, getPassword(), servicePrincipalName, kerberosModuleOptions, realm, kerberosKdc, autoSetKerberosProps);
                    response = authResponse[0];
                }
                if (doNotRepeatAuthMethods) {
                    authMethodsTried[5] = true;
                }
                authType = "";
            } else if (CommonUtil.containsString(methods, "password") && password != null && password.length() > 0 && !authMethodsTried[2]) {
                log("Attempting password authentication.");
                // password authentication
                userauth.appendEncodedString("password", "US-ASCII");
                userauth.appendBoolean(false);
                userauth.appendEncodedString(password, "UTF8");
                response = sendAndReceive(userauth, new byte[]{});

                // Reply 60 here is the SSH password change request. The listener supplies the new
                // password, and a null answer becomes empty.
                if (getMessageType(response) == 60) // SSH_MSG_USERAUTH_PASSWD_CHANGEREQ
                {
                    // The server has requested that the user's password be changed.
                    log("SSHHost has requested that the user change their password.");
                    
                    String[] newPassword = {""};
                    notifyKeyboardInteractive("", "Please enter a new password.", "New password: ", newPassword, true);
                    if (newPassword[0] == null) newPassword[0] = "";

                    log("Requesting new user password.");
                    // Send a request to change the user's password.
                    userauth = newPacket((byte) 50);
                    userauth.appendEncodedString(user, "UTF8");
                    userauth.appendEncodedString(pServiceName, "US-ASCII");
                    userauth.appendEncodedString("password", "US-ASCII");
                    userauth.appendBoolean(true);
                    userauth.appendEncodedString(password, "UTF8");
                    userauth.appendEncodedString(newPassword[0], "UTF8");

                    response = sendAndReceive(userauth, new byte[] {});
                    // The stored password is replaced only when the change request does not fail,
                    // so a later re-login uses the password the server accepted.
                    if (getMessageType(response) != 51) {
                        password = newPassword[0];
                    }
                }
                if (doNotRepeatAuthMethods) {
                    authMethodsTried[2] = true;
                }
                authType = "Password";
            } else if (CommonUtil.containsString(methods, "keyboard-interactive") &&
                    !authMethodsTried[4]) {
                log("Attempting keyboard-interactive authentication.");
                // keyboard-interactive authentication
                userauth.appendEncodedString("keyboard-interactive", "US-ASCII");
                userauth.appendString("");
                userauth.appendString("");
                response = sendAndReceive(userauth, new byte[]{});
                // Reply 60 here is the SSH info request. Each one is answered with message 61,
                // carrying one answer per prompt, until the server sends something else.
                while (getMessageType(response) == 60) // SSH_MSG_USERAUTH_INFO_REQUEST
                {
                    // Respond to information request.
                    String name = response.readStringValue();
                    String instruction = response.readStringValue();
                    String languageTag = response.readStringValue();
                    int numPrompts = response.readInt();
                    String[] label = new String[1];
                    label[0] = "";
                    userauth = newPacket((byte) 61); // SSH_MSG_USERAUTH_INFO_RESPONSE
                    userauth.appendInt(numPrompts);
                    // With zero prompts, the listener is still told the name and instruction once,
                    // and an empty answer list is sent.
                    if (numPrompts == 0) {
                        notifyKeyboardInteractive(name, instruction, "", label, false);
                    } else {
                        for (int i = 0; i < numPrompts; i++) {
                            String prompt = response.readStringValue();
                            boolean echo = response.readBoolean();
                            // Pre-fills the stored password when the prompt fits passwordPrompt.
                            // The listener still sees the prompt and may replace the answer. label
                            // is reset after each prompt so answers never carry over.
                            if(PatternMatcher.matches(prompt.toLowerCase().trim(), passwordPrompt.toLowerCase())) {
                                label[0] = password;
                            }
                            notifyKeyboardInteractive(name, instruction, prompt, label, echo);
                            if (label[0] == null) {
                                label[0] = "";
                            }
                            userauth.appendString(label[0]);
                            label[0] = "";
                        }
                    }
                    response = sendAndReceive(userauth, new byte[]{});
                }
                if (doNotRepeatAuthMethods) {
                    authMethodsTried[4] = true;
                }
                authType = "Keyboard-Interactive";
            } else {
                // No compatible auth type found.
                String msg = "Cannot authenticate with provided credentials. The following authentication methods are available for this user: " + methodsAllowed + ".";
                throw new SftpException(1032, msg);
            }

            // On failure, the allowed list is refreshed from the reply. A partial success
            // continues the loop with the new list. A full failure either moves on to
            // keyboard-interactive when fallbackKeyboardAuth allows it, or ends with 1032.
            if (getMessageType(response) == 51) { // SSH_MSG_USERAUTH_FAILURE
                // We now have updated information about what authentication types are allowed. Continue the main loop, but only if there is an alternative method of authentication for this user.
                methodsAllowed = response.readStringValue();
                boolean partial = response.readBoolean();

                if (!partial) {
                    // This check uses the methods list split before the attempt, not the refreshed
                    // methodsAllowed.
                    if (fallbackKeyboardAuth && CommonUtil.containsString(methods,
                            "keyboard-interactive") && !authMethodsTried[4]) {
                        log(authType + " authentication failed. Attemping keyboard-interactive authentication.");
                        continue;
                    }
                    String msg = authType + " authentication failed. The following authentication methods are available for this user: " + methodsAllowed + ".";
                    throw new SftpException(1032, msg);
                }
            }
            log(authType + " authentication succeeded.");
        }

        if (serverSecret.equals("")) {
            onAuthenticated();
        }
        log("Successfully authenticated user for service \"" + pServiceName + "\".");
        authenticated = true;
    }

    /**
     * Sends a channel request that waits for a reply, passing the terminal type, the sizes and the
     * encoded modes. With pInPixels the width and height go into the pixel fields and the
     * character fields are zero. 80 by 24 characters gives 80, 24, 0, 0.
     */
    protected void openTerminal(SshChannel pChannel,
            String pTerm,
            int pWidth, int pHeight, boolean pInPixels,
            String pModes)
    {
        int channelId = pChannel.getLocalWindow();
        log("Attempting to open " + pTerm + " terminal for channel [" + channelId + "].");
        PacketBuffer ptyRequest = newPacket((byte) 98);
        ptyRequest.appendInt(pChannel.getInitialWindow());
        ptyRequest.appendString("");
        ptyRequest.appendBoolean(true);
        ptyRequest.appendString(pTerm);
        ptyRequest.appendInt(pInPixels ? 0 : pWidth);
        ptyRequest.appendInt(pInPixels ? 0 : pHeight);
        ptyRequest.appendInt(pInPixels ? pWidth : 0);
        ptyRequest.appendInt(pInPixels ? pHeight : 0);
        ptyRequest.appendBlock(CommonUtil.encodeModes(pModes));

        PacketBuffer response = sendAndReceive(ptyRequest, new byte[]{});

        // Reply 100 is the SSH channel failure message, and it becomes error 1033. Any other reply
        // counts as success.
        if (getMessageType(response) == 100) { // SSH_MSG_CHANNEL_FAILURE
            String msg = "Could not open " + pTerm + " terminal for channel [" + channelId + "].";
            throw new SftpException(1033, msg);
        } else {
            log("Successfully opened " + pTerm + " terminal for channel [" + channelId + "].");
        }
    }

    /** 
     * Dynamically update the size of the current terminal. 
     * @param pChannel The channel whose terminal size should be updated. 
     * @param pWidth The width in characters of the new width of the terminal. 
     * @param pHeight The height in characters of the new height of the terminal. 
     * @param pInPixels True if the width and height values should be used for the terminal size in pixels instead of characters. 
     */
    protected void updateTerminalSize(SshChannel pChannel, int pWidth, int pHeight, boolean pInPixels) {
        int channelId = pChannel.getLocalWindow();
        log("Attempting to update terminal size for channel [" + channelId + "].");
        // Dynamic terminal resize.
        PacketBuffer windowChangeRequest = newPacket((byte) 98);
        windowChangeRequest.appendInt(pChannel.getInitialWindow());  // channel number
        windowChangeRequest.appendString("window-change");           // request type

        // window-change asks for no reply, so the packet is sent without waiting for an answer and
        // never fails here.
        windowChangeRequest.appendBoolean(false);
        windowChangeRequest.appendInt(pInPixels ? 0 : pWidth);   // character width
        windowChangeRequest.appendInt(pInPixels ? 0 : pHeight);  // character height
        windowChangeRequest.appendInt(pInPixels ? pWidth : 0);   // pixel width
        windowChangeRequest.appendInt(pInPixels ? pHeight : 0);  // pixel height

        sendPacket(windowChangeRequest);
        log("Successfully update terminal size for channel [" + channelId + "].");
    }

    /**
     * Request services from the SSH server on an open channel.
     */
    protected void startChannelService(SshChannel pChannel, String pRequestType, String pRequestData) throws SftpException {
        // Label for the logs and the error only. A subsystem request with data "sftp" is shown as
        // "sftp subsystem", and any other type is shown alone.
        String request = (pRequestType.equalsIgnoreCase("subsystem") && pRequestData != null && pRequestData.length() > 0 ? pRequestData + " " : "") + pRequestType;

        int channelId = pChannel.getLocalWindow();
        log("Attempting to start service \"" + request + "\" on channel [" + channelId + "].");
        PacketBuffer subsystemRequest = newPacket((byte) 98);
        subsystemRequest.appendInt(pChannel.getInitialWindow());
        subsystemRequest.appendString(pRequestType);
        subsystemRequest.appendBoolean(true);

        // Request data is appended only when non-empty, encoded with the transport charset. A bare
        // request such as "shell" carries no data.
        if (pRequestData != null && pRequestData.length() > 0) {
            subsystemRequest.appendEncodedString(pRequestData, getCharset());
        }

        PacketBuffer response = sendAndReceive(subsystemRequest, new byte[]{});
        if (getMessageType(response) == 100) {
            String msg = "Channel request failed: could not start \"" + request + "\".";
            throw new SftpException(1033, msg);
        }
        log("Successfully started service \"" + request + "\" on channel [" + channelId + "].");
    }

    @Override
    protected boolean handleMessage(PacketBuffer pPacket) {
        // Key exchange messages are handled until the exchange is complete.
        if (keyState != 4) {
            return handleKexReply(pPacket);
        } else {
            switch (getMessageType(pPacket)) {
                case 53: // SSH_MSG_USERAUTH_BANNER
                    log("Userauth banner: " + pPacket.readEncodedString("UTF8"));
                    break;

                case 64: {
                    int reason = pPacket.readInt();
                    // Reports the two integers and the UTF-8 text from the message as error 1032.
                    // The connection is not closed here.
                    onError(1032, "(" + reason + "." + pPacket.readInt() + ") " + pPacket.readEncodedString("UTF8"));
                    break;
                }
                default:
                    return super.handleMessage(pPacket);
            }
        }
        return true;
    }

    /**
     * Expects exactly three space-separated fields, as in "algorithm base64 comment". It returns
     * the decoded second field and, when a slot is given, stores the first field in it. A wrong
     * field count, empty input or a decoding error gives an empty array.
     */
    protected byte[] parseSignedCertificate(String cert, String[] algorithm) {
        byte[] ret = EMPTY_BYTES;
        try {
            if (CommonUtil.isEmpty(cert)) {
                return ret;
            }
            String[] comps = CommonUtil.split(cert, " ", true, false);
            if (comps.length != 3) {
                return ret;
            }
            if (algorithm != null && algorithm.length > 0) {
                algorithm[0] = comps[0];
            }
            ret = CommonUtil.decodeBase64(comps[1]);
        } catch (Exception e) {
        }
        return ret;
    }
    
    private String formatTime(long timeValue) {
        // The time is in seconds and is cast to int before formatting.
        return new DateFormatter("").setTime((int) timeValue).format("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Decodes a signed RSA host key. It returns the rebuilt plain ssh-rsa key as HostKey, the CA
     * key blob as CAKey, and "True" or "False" as Result. Defaults are set first, so a parse error
     * still leaves the original blob and an empty CA key, with Result set to "False".
     */
    protected Hashtable parseSignedHostKey(byte[] key) {
        Hashtable ret = new Hashtable();
        ArrayUtil.put(ret, "HostKey", key);
        ArrayUtil.put(ret, "CAKey", EMPTY_BYTES);
        ArrayUtil.put(ret, "Result", "True");
        try {
            PacketBuffer decoder = new PacketBuffer(key);
            // Fields are read in fixed order. Only the exponent, modulus, validity times and CA
            // key are kept, and each skipped read must still succeed to reach the next field.
            decoder.readStringValue();
            decoder.readSizedBytes();
            byte[] exponent = decoder.readSizedBytes();
            byte[] modulus = decoder.readSizedBytes();
            decoder.readByteArray(8);
            decoder.readInt();
            decoder.readStringValue();
            decoder.readSizedBytes();
            long created = decoder.readLong();
            long expires = decoder.readLong();
            decoder.readSizedBytes();
            decoder.readSizedBytes();
            decoder.readSizedBytes();
            byte[] caKey = decoder.readSizedBytes();

            PacketBuffer caDecoder = new PacketBuffer(caKey);
            caDecoder.readStringValue();
            byte[] caExponent = caDecoder.readSizedBytes();
            byte[] caModulus = caDecoder.readSizedBytes();
            long currTime = CommonUtil.currentTimeSeconds();
            // Outside the validity window, for example a current time past expires, the signature
            // is not checked and the result is "False".
            if (currTime >= created && currTime <= expires) {
                // The signed part is everything read so far.
                int count = decoder.getPosition();
                decoder.clearPosition();
                byte[] signedData = decoder.readByteArray(count);
                byte[] signatureBlob = decoder.readSizedBytes();
                PacketBuffer nestedDecoder = new PacketBuffer(signatureBlob);
                nestedDecoder.readStringValue();
                byte[] signature = nestedDecoder.readSizedBytes();
                SignedHostKeyData temp = new SignedHostKeyData();
                temp.exponent = caExponent;
                temp.modulus = caModulus;
                // The signature is checked with the CA key's exponent and modulus using SHA1.
                // Failure only sets Result to "False" and does not throw.
                if (!CryptoUtils.verifySignature(temp, signature, signedData, "SHA1")) {
                    log("Failed to verify signed host key.");
                    ArrayUtil.put(ret, "Result", "False");
                }
            } else {
                log("The server host key is expired." + "(valid after: " + formatTime(created) + "  valid before: " + formatTime(expires) + ").");
                ArrayUtil.put(ret, "Result", "False");
            }
            // Rebuilds a plain ssh-rsa public key from the certificate's exponent and modulus,
            // which handleDhReply wraps for fingerprinting and verification.
            PacketBuffer rsaSshPublicKey = new PacketBuffer();
            rsaSshPublicKey.appendString("ssh-rsa");
            rsaSshPublicKey.appendBlock(exponent);
            rsaSshPublicKey.appendBlock(modulus);

            ArrayUtil.put(ret, "HostKey", rsaSshPublicKey.toArray());
            ArrayUtil.put(ret, "CAKey", caKey);
        } catch (Exception e) {
            log("Failed to parse signed host key: " + SftpException.errorMessage(e));
            ArrayUtil.put(ret, "Result", "False");
        }
        return ret;
    }

    /**
     * Enforces the order of key exchange replies through keyState. Group exchange must receive 31
     * in state 1, which moves it to 2, and then 33 in state 2, which moves it to 3. Other methods
     * need 31 in state 1, which moves straight to 3. A reply out of order throws 13003, and other
     * message types go to the base handler.
     */
    private boolean handleKexReply(PacketBuffer pPacket) {
        if (SshAlgorithms.isGroupExchange(keyExchangeAlgorithm)) {
            switch (getMessageType(pPacket)) {
                case 31: // SSH_MSG_KEX_DH_GEX_GROUP
                    if (keyState != 1) {
                        throw new SftpException(13003,"Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server.");
                    }
                    handleDhGroupReply(pPacket);
                    keyState = 2;
                    break;

                case 33: // SSH_MSG_KEX_DH_GEX_REPLY
                    if (keyState != 2) {
                        throw new SftpException(13003,"Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server.");
                    }
                    handleDhReply(pPacket);
                    keyState = 3;
                    break;

                default:
                    return super.handleMessage(pPacket);
            }
        } else {
            switch (getMessageType(pPacket)) {
                case 31: // SSH_MSG_KEXDH_REPLY
                    if (keyState != 1) {
                        throw new SftpException(13003,"Received unexpected message SSH_MSG_KEXDH_REPLY from server.");
                    }
                    handleDhReply(pPacket);
                    keyState = 3;
                    break;

                default:
                    return super.handleMessage(pPacket);
            }
        }
        return true;
    }

    //Event preview methods
    
    @Override
    public void onMessage(int pCode, String pText) {
        super.onMessage(pCode, pText);
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireMessage(pCode, pText);
        }
    }
    
    @Override
    public void onHostEvent(String pHostId, int pCallerId, String hostIdRef, String callerId) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireHostEvent(pHostId, pCallerId, hostIdRef);
        }
    }
    
    @Override
    public void onDisconnected(int pCode, String pText) {
        super.onDisconnected(pCode, pText);
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireDisconnected(pCode, pText);
        }
        authenticated = false;

        Hashtable _channels = getChannels();
        KeyIterator channelIds = ArrayUtil.keys(_channels);
        while (channelIds.hasNext()) {
            _channels.remove((String) channelIds.next());
        }
    }

    @Override
    public void onError(int pCode, String pText) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireError(pCode, pText);
        }
    }

    @Override
    protected void onChannelOpened(SshChannel pChannel) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelOpened("" + pChannel.getLocalWindow());
        }
    }

    @Override
    protected void onChannelClosed(SshChannel pChannel) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelClosed("" + pChannel.getLocalWindow());
        }
    }

    @Override
    protected void onChannelEof(SshChannel pChannel) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelEof("" + pChannel.getLocalWindow());
        }
    }

    @Override
    protected void onChannelData(SshChannel pChannel, PacketBuffer pData) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelData(pChannel.getChannelName(), pData.readSizedBytes());
        }
    }

    @Override
    protected void onChannelRequestWithReply(SshChannel pChannel, String pRequestType, PacketBuffer pRequestData, boolean[] pSuccess) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelRequestWithReply(pChannel.getChannelName(), pRequestType, pRequestData.toArray(), pSuccess);
        }
    }

    @Override
    protected void onChannelRequest(SshChannel pChannel, String pRequestType, PacketBuffer pRequestData) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelRequest(pChannel.getChannelName(), pRequestType, pRequestData.toArray());
        }
    }

    @Override
    protected void onChannelFlushed(SshChannel pChannel) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireChannelFlushed(pChannel.getChannelName());
        }
    }

    //Authentication events
    protected void notifyCustomAuth(String[] prompts) {
        SftpListenerBase listener = sshAuthListener;
        if (listener != null) {
            listener.fireSSHCustomAuth(prompts);
        }
    }

    /**
     * accept is an in/out flag. handleDhReply reads it after this call, so a listener decides the
     * host key by setting its first element.
     */
    protected void notifyServerAuthentication(byte[] key, String str1, String str2, String str3, String str4, String str5, boolean[] accept) {
        SftpListenerBase listener = sshAuthListener;
        if (listener != null) {
            listener.fireSSHServerAuthentication(key, str1, str2, str3, str4, str5, accept);
        }
    }

    @Override
    protected void onStatus(String status) {
        SftpListenerBase listener = sshAuthListener;
        if (listener != null) {
            listener.fireSSHStatus(status);
        }
    }

    @Override
    public void notifyLog(int level, String prefix, String msg) {
        SftpListenerBase listener = sshAuthListener;
        if (listener != null) {
            listener.fireLog(level, prefix, msg);
        }
    }

    /**
     * label is an in/out answer slot. authenticate reads the first element after the call and
     * treats null as empty.
     */
    protected void notifyKeyboardInteractive(String name, String instruction, String prompt, String[] label, boolean echo) {
        SftpListenerBase listener = sshAuthListener;
        if (listener != null) {
            listener.fireSSHKeyboardInteractive(name, instruction, prompt, label, echo);
        }
    }

    @Override
    protected void onSignatureRequest(String dataName, String strKeyAlgorithm, byte[] messageToBeSign, boolean[] cancel) {
        SshEventListener listener = sshEventListener;
        if (listener != null) {
            listener.fireSignatureRequest(dataName, strKeyAlgorithm, messageToBeSign, cancel);
        }
    }

    /**
     * Empty hook. attemptConnect calls it after a failed reconnect, with the error, attempt number
     * and retries left.
     */
    protected void onReconnectAttempt(int pErrorCode, String pErrorDescription, int pRetry, int pRetryLeft) {
    }

    /**
     * Empty hook called before each reconnect attempt. Setting pCancel[0] to true stops this
     * attempt and disarms reconnection.
     */
    protected void onReconnectProgress(String pServerAddress, int pServerPort, int pRetry, int pRetryLeft, int pMaxRetryCount, int pRetryInterval, int pReconnectionAttempt, int pReconnectionFailed, boolean[] pCancel) {
    }

    /**
     * Empty hook called after a reconnect succeeds and retryCount has been reset.
     */
    protected void onReconnected() {
    }

}

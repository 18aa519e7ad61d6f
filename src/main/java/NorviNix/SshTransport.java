/*
 * Implements the SSH binary packet layer on top of BaseTransport: identification exchange,
 * algorithm negotiation, exchange-hash and key derivation, per-direction cipher, MAC and zlib
 * setup, packet framing and parsing, channel bookkeeping and keep-alives, with subclasses
 * supplying the key-exchange messages through abstract hooks. Outgoing messages are built with
 * newPacket and pass through sendPacket, which compresses, pads, MACs, encrypts and writes them
 * one at a time under the shared lock. Received bytes enter processIncoming, a resumable state
 * machine that reassembles, decrypts, verifies and decompresses each packet, then hands it to
 * handleMessage or queues it for readResponse and awaitReply. keyState reaches 4 on
 * SSH_MSG_NEWKEYS; until then, and during a locally started re-exchange, sendPacket holds back
 * every packet not sent with force. Threads coordinate through lock, awaitSignal and
 * ArrayUtil.notifyLock.
 */
package NorviNix;

import java.math.BigInteger;
import java.net.Socket;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A transport provides access to an SSH server on the remote host.
 */
abstract class SshTransport extends BaseTransport {

  /**
   * States of the incoming-packet parser driven by processIncoming. Only the names are compared,
   * so the numbers carry no order: DO_ETM (4) runs between IDLE and READ_BODY, and COMPLETE (3)
   * means the body is in and the MAC bytes are still being collected.
   */
  private final static int PROCESS_STATE_IDLE = 0;
  private final static int PROCESS_STATE_READ_HEADER = 1;
  private final static int PROCESS_STATE_DO_ETM = 4;
  private final static int PROCESS_STATE_READ_BODY = 2;
  private final static int PROCESS_STATE_COMPLETE = 3;
  // zlib stream header written before the first compressed packet
  private static final byte[] PADDING = { 0x78, (byte)0x9c };

  /**
   * Received packets that handleMessage left unhandled, oldest first. readResponse and awaitReply
   * take from the front and processPendingPackets replays them once new keys are active; all
   * access is under lock.
   */
  private Vector incomingPackets = new Vector();
  /**
   * When true, exchangeVersions throws on a remote identification line that does not match
   * versionPattern; when false the error is only reported and the exchange continues.
   */
  protected boolean failOnBadVersion = true;
  protected String versionString = null;
  protected String keyExchangeAlgorithm = "";
  protected String serverHostKeyAlgorithm = "";
  /**
   * Open channels keyed by the decimal string of their local id, e.g. "7"; newChannel and
   * handleChannelOpen add entries and the SSH_MSG_CHANNEL_CLOSE handler removes them.
   */
  protected Hashtable channels = new Hashtable();
  /**
   * Where the search for a free channel id starts; ids wrap modulo getMaxChannelCount and the
   * field is left on the id just taken.
   */
  protected int nextChannelId = 0;
  /**
   * Local receive window used to size SSH_MSG_CHANNEL_WINDOW_ADJUST top-ups and, through
   * checkPacketLength, the largest incoming packet accepted.
   */
  private int maxWindowSize = 1048576;
  /**
   * Upper bound on the data carried in one outgoing channel data packet, passed to
   * getWritableLength together with the remote window.
   */
  private int maxPacketSize = 32768;
  /**
   * Key exchange progress. This class assigns 0 when KEXINIT is sent, 1 after the remote KEXINIT
   * is read and 4 when SSH_MSG_NEWKEYS arrives; handleMessage accepts SSH_MSG_NEWKEYS only in
   * state 3, and non-forced sends wait for 4.
   */
  protected int keyState = 0;
  /**
   * When true, sendLocalNewKeys is called from the SSH_MSG_NEWKEYS handler, so the local NEWKEYS
   * goes out only after the remote one has been received.
   */
  protected boolean putty = false;
  /**
   * Reset on each readKexInit and set when the remote KEXINIT announces a guessed first packet
   * whose first kex or host key entry differs from what was negotiated.
   */
  protected boolean strictKex = false;
  /**
   * Byte count (2^30, 1 GiB) after which processIncoming starts a new key exchange; 0 turns the
   * threshold off, since the check requires a positive value.
   */
  private long keyRenegotiationThreshold = 1073741824L;
  /**
   * Wire bytes counted since the last SSH_MSG_NEWKEYS: outgoing realLength from sendPacket plus
   * incoming inPacketLength from processIncoming, both only while keyState is 4.
   */
  private long bytesSinceKeyExchange = 0;
  private boolean logDebug = false;
  private boolean puttyCompatible = true;
  private boolean openSshCompatible = true;
  /**
   * Local preference lists, most preferred first, sent in KEXINIT and matched against the peer's
   * lists in readKexInit; the setters and resetConnection pass them through the KexAlgorithms
   * filters.
   */
  private String[] kexAlgorithms = KexAlgorithms.DEFAULT_KEX;
  private String[] hostKeyAlgorithms = KexAlgorithms.DEFAULT_HOST_KEY;
  private String[] encryptionAlgorithms = KexAlgorithms.DEFAULT_ENCRYPTION;
  private String[] macAlgorithms = KexAlgorithms.DEFAULT_MAC;
  private String[] compressionAlgorithms = KexAlgorithms.DEFAULT_COMPRESSION;
  /**
   * Local key pair used by signPacket and to build the host key blob; setHostKey refuses one
   * without a private key.
   */
  private CertificateInfo hostKey = null;
  /**
   * Diffie-Hellman state filled by generateDhKeyPair, setDhPrivate and subclasses. setDhPrivate
   * stores x in dhPrivateValue and sends g^x mod p to setDhRemoteValue; computeExchangeHash hashes
   * dhRemoteValue, sharedSecret and dhPublicValue in that order, and deriveKey uses dhPublicValue
   * as the leading mpint of every key derivation.
   */
  protected BigInteger dhPrime = null;
  protected BigInteger dhGenerator = null;
  protected BigInteger dhPrivateValue = null;
  protected BigInteger dhPublicValue = null;
  protected BigInteger dhRemoteValue = null;
  protected BigInteger sharedSecret = null;
  protected BigInteger dhExtra = null;
  /**
   * Group-exchange sizes in bits that computeExchangeHash writes before the group; with
   * dhSkipRange set only dhPreferredBits is hashed.
   */
  protected int dhPreferredBits = 0;
  protected int dhMinBits = 1024;
  protected int dhMaxBits = 8192;
  protected boolean dhSkipRange = false;
  /**
   * Digest for the exchange hash and key derivation; generateDhKeyPair sets it for the fixed
   * groups, and it must be non-null before computeExchangeHash runs.
   */
  protected Digest hashAlgorithm = null;
  protected byte[] exchangeHash = null;
  /**
   * Set from the first exchange hash only; later re-exchanges replace exchangeHash but keep
   * sessionId until resetConnection clears it.
   */
  protected byte[] sessionId = null;
  protected String localVersionString = "";
  protected String remoteVersionString = "";
  /**
   * Raw KEXINIT payloads and the host key blob that computeExchangeHash hashes as length-prefixed
   * blocks; they must be set before the exchange hash is computed.
   */
  protected byte[] localKexPayload = null;
  protected byte[] remoteKexPayload = null;
  protected byte[] hostKeyBlob = null;
  /**
   * True while one thread is encrypting and writing a packet. sendPacket waits on it because
   * outSeq, cipher counters and the MAC sequence must advance one packet at a time, and
   * prepareClose waits for it to clear.
   */
  private boolean sendingPacket = false;
  /**
   * True while awaitReply is matching replies; prepareClose waits until it drops.
   */
  private boolean waitingForMatch = false;
  /**
   * Lets only the first prepareClose caller wait for in-flight work.
   */
  protected boolean closingInProgress = false;
  protected String clientEncryption = null;
  protected byte[] keyClientEnc = null;
  protected byte[] ivClientEnc = null;
  protected String clientMac = null;
  protected byte[] keyClientMac = null;
  /**
   * Inbound nonce or counter state: a copy of the IV for GCM and CTR ciphers, sequence-number
   * bytes for the ChaCha20 cipher, null for other ciphers. cipherProcess advances it in place.
   */
  protected byte[] gcmIvIn = null;
  /**
   * Outbound counterpart of gcmIvIn, given to PacketCipher.processPacket or cipherProcess by
   * sendPacket; null means the cipher keeps its own chaining state.
   */
  protected byte[] resetState = null;
  public String clientCompression = null;
  protected String serverEncryption = null;
  protected byte[] keyServerEnc = null;
  protected byte[] ivServerEnc = null;
  protected String serverMac = null;
  protected byte[] keyServerMac = null;
  protected EcPointEncoder ecPoint = null;
  /**
   * Elliptic-curve public keys that computeExchangeHash hashes, server key first, for ECDH key
   * exchange.
   */
  protected byte[] ecClientKey = EMPTY_BYTES;
  protected byte[] ecServerKey = EMPTY_BYTES;
  public String serverCompression = null;
  private CipherEngine outCipher = null;
  private int outBlockSize = 0;
  private CipherEngine inCipher = null;
  private int inBlockSize = 0;
  /**
   * Holds the packet being reassembled, from the length field up to inPacketLength; replaced by a
   * larger array when a packet is longer, and by an exact-size array for each encrypt-then-MAC
   * packet.
   */
  private byte[] inBuffer = new byte[65536];
  /**
   * Parser state, one of the PROCESS_STATE_ constants.
   */
  private int processState = 0;
  /**
   * Packet length field plus the 4 bytes of the field itself, i.e. the total bytes expected in
   * inBuffer before the MAC.
   */
  private int inPacketLength = 0;
  /**
   * Bytes of the current packet stored in inBuffer so far.
   */
  private int inRead = 0;
  /**
   * Prefix of inBuffer already decrypted; receiveBytes decrypts from here, and for ETM the clear
   * length bytes count as done.
   */
  private int inDecrypted = 0;
  private HashAlgorithm outMac = null;
  private HashAlgorithm inMac = null;
  private boolean outEtm = false;
  private boolean inEtm = false;
  /**
   * MAC tag lengths in bytes; 0 when the MAC is none, as for AEAD ciphers.
   */
  private int outMacLength = 0;
  private int inMacLength = 0;
  /**
   * Received MAC bytes collected after the packet body, and how many have arrived; the tag may be
   * split across calls to processIncoming.
   */
  private byte[] inMacBuffer = EMPTY_BYTES;
  private int inMacIndex = 0;
  /**
   * Packet sequence numbers fed to the MACs and the ChaCha20 nonce; each is raised once per packet
   * and reset to 0 only by resetConnection, so rekeying keeps counting. Overflow wraps as a Java
   * int.
   */
  private int outSeq = 0;
  private int inSeq = 0;
  /**
   * Outgoing compression state; the compressor is created by initEncryption or initCompression,
   * and zlibHeaderWritten makes the two header bytes precede only the first compressed packet.
   */
  private Lz77Compressor outCompressor = null;
  private byte[] outCompressBuffer = EMPTY_BYTES;
  private boolean zlibHeaderWritten = false;
  /**
   * Incoming decompression state; inZlibHeaderSeen makes processIncoming check and skip the
   * two-byte zlib header only on the first compressed packet.
   */
  private Lz77Decompressor inDecompressor = null;
  private byte[] inDecompressBuffer = EMPTY_BYTES;
  private boolean inZlibHeaderSeen = false;
  /**
   * When set, verifySignature treats its blob as the bare signature instead of unwrapping an
   * algorithm name and length-prefixed bytes.
   */
  private boolean expectRawSignature = false;
  /**
   * Passed to AlgorithmSizes.macSize when deriving MAC key lengths, so it changes how many key
   * bytes deriveKey produces.
   */
  private boolean bugCompatibleHmac = false;
  /**
   * Set when this side starts a re-exchange from the byte threshold. While set, sendPacket holds
   * back non-forced packets and handleMessage handles only KEXINIT, leaving every other packet in
   * the queue.
   */
  protected boolean reexchanging = false;
  /**
   * Gates peer-initiated SSH_MSG_CHANNEL_OPEN: handleMessage returns false for it unless this is
   * set.
   */
  protected boolean acceptRemoteChannels = false;
  /**
   * closeChannel sends EOF before CLOSE only when this is set.
   */
  private boolean sendEofBeforeClose = true;
  /**
   * When set, channelFor returns null for an unknown channel id instead of throwing, and the
   * handlers then skip the message.
   */
  private boolean ignoreInvalidPackets = false;
  /**
   * Keep-alive period in seconds; 0 disables keep-alives in checkIdle.
   */
  private int keepAliveInterval = 0;
  /**
   * Consecutive unanswered keep-alives tolerated before disconnecting; 0 means never disconnect.
   */
  private int keepAliveCountMax = 5;
  /**
   * Time in milliseconds after which the next keep-alive is due; pushed forward by every received
   * packet and every keep-alive sent.
   */
  protected long keepAliveDeadline = 0;
  /**
   * Keep-alives sent since the last received packet; handleMessage, onError and onWarning reset
   * it.
   */
  protected int keepAliveMisses = 0;
  /**
   * Stops sendKeepAliveIfDue from starting a second keep-alive while one is being sent.
   */
  private boolean keepAliveInProgress = false;
  /**
   * Number of channel ids; newChannel and handleChannelOpen wrap ids modulo this value.
   */
  private int maxChannelCount = 1024;
  /**
   * Idle timeout in seconds given to channels opened by the peer; 0 gives them none.
   */
  private int defaultChannelIdleTimeout = 0;
  private boolean logChannelData = true;
  private boolean logSftpFileData = false;
  /**
   * 1 logs informational messages, above 1 adds a header line per packet, 3 also dumps packet
   * bytes.
   */
  private int logLevel = 1;
  /**
   * Encrypted bytes that could not be written without blocking; flushPending sends them before any
   * later packet so packets keep their order on the wire.
   */
  private ByteBuilder pendingOutput = new ByteBuilder();
  /**
   * Comma-separated wildcard patterns that version strings must match, used by setRemoteVersion
   * and exchangeVersions.
   */
  private String versionPattern = "*SSH-1.99-*,*SSH-2.0-*";

  /**
   * Splits the comma-separated pattern list and returns true on the first FileMatcher match.
   * Example: "SSH-2.0-Foo" matches the default list through "*SSH-2.0-*"; "SSH-1.5-Foo" matches
   * neither entry.
   */
  public static boolean matchesPattern(String str, String patterns) {
    String[] patternList = StringUtil.split(patterns, ",", true);

    for (int i = 0; i < patternList.length; i++) {
      if (FileMatcher.matches(str, patternList[i])) {
        return true;
      }
    }
    return false;
  }

  public SshTransport(Object parent, Object owner) {
    this(parent, null, owner);
  }

  /**
   * Runs the base constructor, then resetFields, then the onInit hook, so a subclass's onInit sees
   * all defaults already in place.
   */
  public SshTransport(Object parent, Socket existingSocket, Object owner) {
    super(parent, existingSocket, owner);
    resetFields();
    onInit();
  }

  /**
   * Restores the initial value of each field it lists and re-applies the base transport settings
   * (non-blocking, 65536-byte read buffer, handshake off, auto-flush). logChannelData,
   * logSftpFileData, versionPattern, ecPoint and pendingOutput are not touched here and keep their
   * values across reset.
   */
  private void resetFields() {
    incomingPackets = new Vector();
    failOnBadVersion = true;
    versionString = null;
    keyExchangeAlgorithm = "";
    serverHostKeyAlgorithm = "";
    channels = new Hashtable();
    nextChannelId = 0;
    maxWindowSize = 1048576;
    maxPacketSize = 32768;
    keyState = 0;
    putty = false;
    strictKex = false;
    keyRenegotiationThreshold = 1073741824L;
    bytesSinceKeyExchange = 0;
    logDebug = false;
    puttyCompatible = true;
    openSshCompatible = true;
    kexAlgorithms = KexAlgorithms.DEFAULT_KEX;
    hostKeyAlgorithms = KexAlgorithms.DEFAULT_HOST_KEY;
    encryptionAlgorithms = KexAlgorithms.DEFAULT_ENCRYPTION;
    macAlgorithms = KexAlgorithms.DEFAULT_MAC;
    compressionAlgorithms = KexAlgorithms.DEFAULT_COMPRESSION;
    hostKey = null;
    dhPrime = null;
    dhGenerator = null;
    dhPrivateValue = null;
    dhPublicValue = null;
    dhRemoteValue = null;
    sharedSecret = null;
    dhExtra = null;
    dhPreferredBits = 0;
    dhMinBits = 1024;
    dhMaxBits = 8192;
    dhSkipRange = false;
    hashAlgorithm = null;
    exchangeHash = null;
    sessionId = null;
    localVersionString = "";
    remoteVersionString = "";
    localKexPayload = null;
    remoteKexPayload = null;
    hostKeyBlob = null;
    sendingPacket = false;
    waitingForMatch = false;
    closingInProgress = false;
    clientEncryption = null;
    keyClientEnc = null;
    ivClientEnc = null;
    clientMac = null;
    keyClientMac = null;
    gcmIvIn = null;
    resetState = null;
    clientCompression = null;
    serverEncryption = null;
    keyServerEnc = null;
    ivServerEnc = null;
    ecClientKey = EMPTY_BYTES;
    ecServerKey = EMPTY_BYTES;
    serverMac = null;
    keyServerMac = null;
    serverCompression = null;
    outCipher = null;
    outBlockSize = 0;
    inCipher = null;
    inBlockSize = 0;
    inBuffer = new byte[65536];
    processState = 0;
    inPacketLength = 0;
    inRead = 0;
    inDecrypted = 0;
    outMac = null;
    inMac = null;
    outEtm = false;
    inEtm = false;
    outMacLength = 0;
    inMacLength = 0;
    inMacBuffer = EMPTY_BYTES;
    inMacIndex = 0;
    outSeq = 0;
    inSeq = 0;
    outCompressor = null;
    outCompressBuffer = EMPTY_BYTES;
    zlibHeaderWritten = false;
    inDecompressor = null;
    inDecompressBuffer = EMPTY_BYTES;
    inZlibHeaderSeen = false;
    expectRawSignature = false;
    bugCompatibleHmac = false;
    reexchanging = false;
    sendEofBeforeClose = true;
    ignoreInvalidPackets = false;
    setBlocking(false);
    setReadBufferSize(65536);
    setHandshakeActive(false);
    setAutoFlush(true);
    setSoTimeout(60);
    keepAliveDeadline = 0;
    keepAliveInterval = 0;
    keepAliveCountMax = 5;
    keepAliveMisses = 0;
    keepAliveInProgress = false;
    maxChannelCount = 1024;
    defaultChannelIdleTimeout = 0;
    logLevel = 1;
    acceptRemoteChannels = false;
  }

  /**
   * Returns the keep-alive interval, in seconds.
   */
  public int getKeepAliveInterval() {
    return keepAliveInterval;
  }

  /**
   * Returns the number of unanswered keep-alive messages after which the
   * session is closed.
   */
  public int getKeepAliveCountMax() {
    return keepAliveCountMax;
  }

  public String getServerVersion() {
    return getServerVersionString();
  }

  public int getHostKeyType() {
    return getHostKeyAlgorithmId();
  }

  /**
   * Returns the log level.
   */
  @Override
  public int getLogLevel() {
    return logLevel;
  }

  /**
   * Returns true if the logging of SFTP file data is enabled.
   */
  public boolean isLogSFTPFileData() {
    return logSftpFileData;
  }

  /**
   * The compression algorithms supported by the transport.
   */
  public String getCompressionAlgorithms() {
    return StringUtil.join(",", compressionAlgorithms);
  }

  /**
   * The encryption algorithms supported by the transport.
   */
  public String getEncryptionAlgorithms() {
    return StringUtil.join(",", encryptionAlgorithms);
  }

  /**
   * The key exchange algorithms supported by the component.
   */
  public String getKeyExchangeAlgorithms() {
    return StringUtil.join(",", kexAlgorithms);
  }

  /**
   * The MAC algorithms supported by the component.
   */
  public String getMacAlgorithms() {
    return StringUtil.join(",", macAlgorithms);
  }

  /**
   * The public key algorithms supported by the component.
   */
  public String getPublicKeyAlgorithms() {
    return StringUtil.join(",", hostKeyAlgorithms);
  }

  /**
   * The host key algorithms supported by the transport.
   */
  public String[] getHostKeyAlgorithmList() {
    // Returns the array itself, not a copy, so changes made by the caller alter the list sent in
    // the next KEXINIT.
    return hostKeyAlgorithms;
  }

  /**
   * The key pair used to sign key exchange data.
   */
  public CertificateInfo getHostKeyPair() {
    return hostKey;
  }

  /**
   * The remote version string set on the transport.
   */
  public String getVersionString() {
    return versionString;
  }

  /**
   * Returns a Hashtable with all of the opened SSH channels.
   */
  public Hashtable getChannels() {
    // The live table shared with the transport; callers see channels being added and removed.
    return channels;
  }

  public int getMaxPacketSize() {
    return maxPacketSize;
  }

  public int getMaxWindowSize() {
    return maxWindowSize;
  }

  public boolean isOpenSSHCompatible() {
    return openSshCompatible;
  }

  /**
   * The maximum number of channels that can be open at the same time.
   */
  public int getMaxChannelCount() {
    return maxChannelCount;
  }

  /**
   * The default idle timeout for the channels, in seconds.
   */
  public int getIdleTimeout() {
    return defaultChannelIdleTimeout;
  }

  public void setHostKeyName(String value) {
    applyHostKeyName(value);
  }

  public void setTimeout(int value) {
    applyTimeout(value);
  }

  /**
   * The level of detail that is logged.
   */
  @Override
  public void setLogLevel(int value) {
    logLevel = value;
  }

  /**
   * Determines whether values of channel data are logged.
   */
  public void setLogChannelData(boolean value) {
    logChannelData = value;
  }

  /**
   * The compression algorithms supported by the transport.
   */
  public void setCompressionAlgorithms(String value) {
    // Splits on commas and hands the array to the array overload, which stores whatever
    // KexAlgorithms.forCompression returns; the four string setters below follow the same pattern.
    setCompressionAlgorithms(StringUtil.split(value, ",", true));
  }

  /**
   * The encryption algorithms supported by the transport, separated by ",".
   */
  public void setEncryptionAlgorithms(String value) {
    setEncryptionAlgorithms(StringUtil.split(value, ",", true));
  }

  /**
   * The key exchange algorithms supported by the transport, separated by ",".
   */
  public void setKexAlgorithms(String value) {
    setKexAlgorithms(StringUtil.split(value, ",", true));
  }

  /**
   * The MAC algorithms supported by the transport, separated by ",".
   */
  public void setMacAlgorithms(String value) {
    setMacAlgorithms(StringUtil.split(value, ",", true));
  }

  /**
   * The public key algorithms supported by the transport, separated by ",".
   */
  public void setHostKeyAlgorithms(String value) {
    setHostKeyAlgorithms(StringUtil.split(value, ",", true));
  }

  public void setCompressionAlgorithms(String[] value) {
    compressionAlgorithms = KexAlgorithms.forCompression(value);
  }

  public void setEncryptionAlgorithms(String[] value) {
    encryptionAlgorithms = KexAlgorithms.forEncryption(value);
  }

  public void setKexAlgorithms(String[] value) {
    kexAlgorithms = KexAlgorithms.forKex(value);
  }

  public void setMacAlgorithms(String[] value) {
    macAlgorithms = KexAlgorithms.forMac(value);
  }

  public void setHostKeyAlgorithms(String[] value) {
    hostKeyAlgorithms = KexAlgorithms.forHostKey(value);
  }

  /**
   * Sets the key pair used for signing; it must have a private key.
   */
  public void setHostKey(CertificateInfo value) {
    // Null is accepted and clears the key; a key without a private part throws code 223.
    if (value != null && !value.hasPrivateKey())
      throw new CryptoException2(223, "SSHCert must have a private key.");
    hostKey = value;
  }

  /**
   * Sets the version string; it must match the version pattern.
   */
  public void setRemoteVersion(String value) {
    // The stored string is what exchangeVersions sends as this side's identification line, so it
    // is checked against versionPattern here; changing versionPattern afterwards does not recheck
    // it.
    if (!matchesPattern(value, versionPattern)) {
      String msg = "Unrecognized remote SSH version string format: " + value;
      throw new CryptoException2(1002, msg);
    }
    versionString = value;
  }

  /**
   * Resets the object.
   */
  @Override
  public void reset() {
    // Base reset first, then resetFields, so the base-transport settings from resetFields are
    // applied last.
    super.reset();
    resetFields();
  }

  /**
   * Sends keep-alives when due and closes channels whose idle deadline has
   * passed.
   */
  @Override
  void checkIdle(int checkInterval) throws CryptoException2 {
    // Does nothing beyond the base check until keys are in use and the socket is connected.
    // Keep-alives run first under lock; then channels whose idle deadline passed are collected and
    // closed. A channel takes part only when getPendingBytes (its idle timeout in seconds) and
    // getLastActivity (a deadline in milliseconds) are both positive. Closing happens after the
    // scan so the table is not altered mid-enumeration; a failed close is reported and the others
    // still close.
    super.checkIdle(checkInterval);
    if (isKeyExchangeDone() && isConnected()) {
      if (getKeepAliveInterval() > 0) {
        synchronized (lock) {
          sendKeepAliveIfDue();
        }
      }
      synchronized (lock) {
        StringEnumeration keys = ArrayUtil.keysOf(channels);
        SshChannel channel = null;
        Vector list = new Vector();
        long current = System.currentTimeMillis();

        while (keys.hasMore()) {
          channel = (SshChannel)ArrayUtil.getFrom(channels, keys.nextKey());
          if (channel != null && channel.getPendingBytes() > 0 && channel.getLastActivity() > 0) {
            if (current > channel.getLastActivity()) {
              list.add(channel);
            }
          }
        }
        for (int i = 0; i < list.size(); i++) {
          try {
            closeChannel((SshChannel)list.get(i));
          } catch (CryptoException2 ex) {
            reportError(ex);
          }
        }
      }
    }
  }

  /**
   * Sends a keep alive request to the remote host.
   */
  public void sendKeepAlive(boolean wantReply) {
    // Builds SSH_MSG_GLOBAL_REQUEST (80) with the keep-alive request name and the want-reply flag;
    // sendPacket holds it until key exchange is done.
    PacketBuffer packet = newPacket((byte)80);

    packet.appendString("keepalive@openssh.com");
    packet.appendBoolean(wantReply);
    sendPacket(packet);
  }

  private void sendKeepAliveIfDue() {
    // Fires only once the deadline has passed and no keep-alive is in flight. The deadline moves
    // forward by the interval and the miss count is raised before anything is sent. Example with
    // interval 10 and count max 5: with no packets received, five due checks send keep-alives
    // (misses 1 to 5), and on the sixth misses becomes 6 and the session disconnects. Any error
    // becomes failWith, and the in-progress flag is always cleared.
    if (!keepAliveInProgress && System.currentTimeMillis() > keepAliveDeadline) {
      keepAliveDeadline = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
      keepAliveInProgress = true;
      keepAliveMisses++;
      try {
        if (getKeepAliveCountMax() > 0 && keepAliveMisses > getKeepAliveCountMax()) {
          disconnect(false, false);
        } else {
          sendKeepAlive(true);
        }
      } catch (Exception e) {
        failWith(CryptoException2.codeOf(e), CryptoException2.messageOf(e));
      } finally {
        keepAliveInProgress = false;
      }
    }
  }

  @Override
  protected String configure(ConfigAccessor accessor) throws CryptoException2 {
    if (accessor.matches("X")) {
      if (accessor.isQuery())
        return getDhPrivateHex();
      setDhPrivateHex(accessor.getValue());
    } else if (accessor.matches("SendLocalKeysAfterRemoteKeys")) {
      if (accessor.isQuery())
        return isPutty() + "";
      setPutty(accessor.boolValue());
    } else if (accessor.matches("FailOnBadSSHVersion")) {
      if (accessor.isQuery())
        return failOnBadVersion + "";
      failOnBadVersion = accessor.boolValue();
    } else if (accessor.matches("SSHVersion")) {
      if (accessor.isQuery())
        return getVersionString();
      setRemoteVersion(accessor.getValue());
    } else if (accessor.matches("KeyRenegotiationThreshold")) {
      if (accessor.isQuery())
        return getKeyRenegotiationThreshold() + "";
      setKeyRenegotiationThreshold(accessor.longValue());
    } else if (accessor.matches("MaxWindowSize")) {
      if (accessor.isQuery())
        return maxWindowSize + "";
      maxWindowSize = accessor.intValue();
    } else if (accessor.matches("MaxPacketSize")) {
      if (accessor.isQuery())
        return maxPacketSize + "";
      maxPacketSize = accessor.intValue();
    } else if (accessor.matches("SSHKeyRenegotiate") && accessor.isQuery()) {
      startKeyExchange();
    } else if (accessor.matches("SSHEncryptionAlgorithms")) {
      if (accessor.isQuery())
        return getEncryptionAlgorithms();
      setEncryptionAlgorithms(accessor.getValue());
    } else if (accessor.matches("SSHMacAlgorithms")) {
      if (accessor.isQuery())
        return getMacAlgorithms();
      setMacAlgorithms(accessor.getValue());
    } else if (accessor.matches("SSHCompressionAlgorithms")) {
      if (accessor.isQuery())
        return getCompressionAlgorithms();
      setCompressionAlgorithms(accessor.getValue());
    } else if (accessor.matches("SSHKeyExchangeAlgorithms")) {
      if (accessor.isQuery())
        return getKeyExchangeAlgorithms();
      setKexAlgorithms(accessor.getValue());
    } else if (accessor.matches("SSHPublicKeyAlgorithms")) {
      if (accessor.isQuery())
        return getPublicKeyAlgorithms();
      setHostKeyAlgorithms(accessor.getValue());
    } else if (accessor.matches("PuttyCompatible")) {
      if (accessor.isQuery())
        return puttyCompatible + "";
      puttyCompatible = accessor.boolValue();
    } else if (accessor.matches("OpenSSHCompatible")) {
      if (accessor.isQuery())
        return openSshCompatible + "";
      openSshCompatible = accessor.boolValue();
    } else if (accessor.matches("LogSSHPackets")) {
      // Turning packet logging on raises logLevel to 3; turning it off caps the level at 1 without
      // raising it, e.g. 3 becomes 1 and 0 stays 0. The byte-logging setting below caps at 2
      // instead.
      if (accessor.isQuery())
        return (logLevel > 1) + "";
      if (accessor.boolValue()) {
        logLevel = 3;
      } else {
        logLevel = (logLevel < 1 ? logLevel : 1);
      }
    } else if (accessor.matches("LogSSHPacketsBytes")) {
      if (accessor.isQuery())
        return (logLevel > 2) + "";
      if (accessor.boolValue()) {
        logLevel = 3;
      } else {
        logLevel = (logLevel < 2 ? logLevel : 2);
      }
    } else if (accessor.matches("LogSFTPPackets")) {
      if (accessor.isQuery())
        return (logLevel > 1) + "";
      if (accessor.boolValue()) {
        logLevel = 3;
      } else {
        logLevel = (logLevel < 1 ? logLevel : 1);
      }
    } else if (accessor.matches("LogSFTPFileData")) {
      if (accessor.isQuery())
        return logSftpFileData + "";
      logSftpFileData = accessor.boolValue();
    } else if (accessor.matches("LogDebug")) {
      if (accessor.isQuery())
        return logDebug + "";
      logDebug = accessor.boolValue();
    } else if (accessor.matches("ExpectRawSignature")) {
      if (accessor.isQuery())
        return expectRawSignature + "";
      expectRawSignature = accessor.boolValue();
    } else if (accessor.matches("UseBugCompatibleHMAC")) {
      if (accessor.isQuery())
        return bugCompatibleHmac + "";
      bugCompatibleHmac = accessor.boolValue();
    } else if (accessor.matches("SSHHostIP") && accessor.isQuery()) {
      return getHostIp();
    } else if (accessor.matches("SendEOFBeforeCloseChannel")) {
      if (accessor.isQuery())
        return sendEofBeforeClose + "";
      sendEofBeforeClose = accessor.boolValue();
    } else if (accessor.matches("IgnoreInvalidPackets")) {
      if (accessor.isQuery())
        return ignoreInvalidPackets + "";
      ignoreInvalidPackets = accessor.boolValue();
    } else if (accessor.matches("SSHKeepAliveInterval")) {
      if (accessor.isQuery())
        return keepAliveInterval + "";
      keepAliveInterval = accessor.intValue();
    } else if (accessor.matches("SSHKeepAliveCountMax")) {
      if (accessor.isQuery())
        return keepAliveCountMax + "";
      keepAliveCountMax = accessor.intValue();
    } else if (accessor.matches("MaxChannelCount")) {
      if (accessor.isQuery())
        return maxChannelCount + "";
      maxChannelCount = accessor.intValue();
    } else if (accessor.matches("DefaultChannelIdleTimeout")) {
      if (accessor.isQuery())
        return defaultChannelIdleTimeout + "";
      defaultChannelIdleTimeout = accessor.intValue();
    } else if (accessor.matches("LogLevel")) {
      if (accessor.isQuery())
        return logLevel + "";
      logLevel = accessor.intValue();
    } else if (accessor.matches("AcceptData") && !StringUtil.isEmpty(accessor.name())) {
      if (accessor.isQuery())
        return getChannel(accessor.name()).isFlowEnabled() + "";
      getChannel(accessor.name()).setAcceptData(accessor.boolValue());
    } else if (accessor.matches("SSHVersionPattern")) {
      if (accessor.isQuery())
        return versionPattern;
      // Stored without further processing; only later version checks use the new patterns.
      versionPattern = accessor.getRawValue();
    } else {
      return super.configure(accessor);
    }
    return "";
  }

  public byte[] convert(byte[] b, String encoding) {
    return TextCodec.convert(b, encoding);
  }

  public String convertToString(byte[] b, String encoding) {
    return TextCodec.convertToString(b, encoding);
  }

  public byte[] convert(byte[] a, String oldEncoding, String newEncoding) {
    return TextCodec.convert(a, oldEncoding, newEncoding);
  }

  public String decodeUtf8(byte[] str) {
    return TextCodec.decodeUtf8(str);
  }

  public byte[] encodeUtf8(String str) {
    return TextCodec.encodeUtf8(str);
  }

  /**
   * The first five bytes are a placeholder for the length and padding-length fields that
   * sendPacket writes itself; the payload, starting with the message type, begins at offset 5,
   * which is why sendPacket, sendKexInit and formatPacket read outgoing packets from there.
   */
  public static PacketBuffer newPacket(byte type) {
    PacketBuffer packet = new PacketBuffer();

    packet.appendInt(0);
    packet.appendByteInt(0);
    packet.appendByte(type);
    return packet;
  }

  protected void sendPacket(PacketBuffer packet) {
    sendPacket(packet, false);
  }

  protected void sendPacket(PacketBuffer packet, boolean kexPacket) {
    sendPacket(packet, kexPacket, false);
  }

  /**
   * keyState 4 means SSH_MSG_NEWKEYS has been processed and the new keys are in use.
   */
  protected boolean isKeyExchangeDone() {
    return keyState == 4;
  }

  /**
   * Encrypts and writes one packet. Callers queue on sendingPacket; unless force is set they also
   * wait until keys are in use and no re-exchange runs, or get code 1133 when nonBlocking. The
   * lock is released during compression and encryption while sendingPacket keeps other senders
   * out. Bytes parked by an earlier would-block write go out first so the wire order matches
   * outSeq.
   */
  protected void sendPacket(PacketBuffer packet, boolean force, boolean nonBlocking) {
    byte[] finalPacket;
    int length;
    int realLength;

    synchronized (lock) {
      while (sendingPacket) {
        awaitSignal();
      }
      if (!force) {
        while (!isKeyExchangeDone() || reexchanging) {
          if (nonBlocking) {
            throw new CryptoException2(1133, "would block, reason: key reExchange");
          }
          awaitSignal();
        }
      }
      sendingPacket = true;
    }
    try {
      flushPending(nonBlocking);
    } catch (CryptoException2 ex) {
      // Releasing the claim and waking waiters before rethrowing keeps other senders from waiting
      // forever on sendingPacket.
      synchronized (lock) {
        sendingPacket = false;
        ArrayUtil.notifyLock(lock);
      }
      throw ex;
    }
    logPacket(packet, true);
    length = packet.getSize();
    try {
      // Compresses everything after the five-byte header into outCompressBuffer, prefixing the
      // first compressed packet with the two zlib header bytes. length then becomes compressed
      // size plus 5, so the framing below treats the compressed bytes as the payload.
      if (outCompressor != null) {
        int compressedLength;

        if (!zlibHeaderWritten) {
          System.arraycopy(PADDING, 0, outCompressBuffer, 0, PADDING.length);
          compressedLength = PADDING.length;
          zlibHeaderWritten = true;
        } else {
          compressedLength = 0;
        }
        byte[] packetBytes = packet.getData();

        length -= 5;
        outCompressor.setInput(packetBytes, 5, length);
        do {
          outCompressor.finishInput();
          compressedLength += outCompressor.deflate(outCompressBuffer, compressedLength, outCompressBuffer.length - compressedLength);
        } while (!outCompressor.isFinished());
        length = compressedLength + outCompressor.readOutput(outCompressBuffer, compressedLength, outCompressBuffer.length - compressedLength) + 5;
      }
      // AEAD framing: the length field is not counted in the block rounding and a 16-byte tag
      // follows. Example with length 30 (5 header bytes + 25 payload) and block size 16: max(34,
      // 16) = 34 rounds to 48, realLength 68, padding 68 - 30 - 16 = 22, so the 48 bytes after the
      // length are 1 + 25 + 22.
      if (isGcmOutgoing()) {
        int blockLength = StringUtil.roundUp(Math.max(length + 4, 16), outBlockSize);

        realLength = blockLength + 20;

        int padding = realLength - length - 16;

        finalPacket = new byte[realLength];
        StringUtil.writeUnsigned((long)blockLength, finalPacket, 0, 4); // Write unencrypted length
        finalPacket[4] = (byte)padding; // Write unencrypted padding length
        if (outCompressor != null) {
          System.arraycopy(outCompressBuffer, 0, finalPacket, 5, length - 5);
        } else {
          packet.copyTo(5, length - 5, finalPacket, 5);
        }
        // Padding starts right after the payload and stops before the tag space; processPacket
        // then encrypts in place and fills the tag using resetState.
        CryptoUtils.fillPadding(finalPacket, realLength - padding - 16, padding);
        ((PacketCipher)outCipher).processPacket(resetState, finalPacket, 0, realLength, finalPacket, 0);
      } else {
        // Encrypt-then-MAC leaves the 4-byte length out of the block rounding, so the rest is
        // rounded and the 4 added back; otherwise the whole packet is rounded. Both keep at least
        // 4 padding bytes. Example with length 30 and block 8: plain gives max(34, 16) = 34,
        // rounded to 40, padding 10, length field 36; with ETM and block 16, 30 rounds to 32,
        // realLength 36, padding 6, length field 32.
        if (outEtm) {
          realLength = StringUtil.roundUp(Math.max(length, 12), outBlockSize) + 4;
        } else {
          realLength = StringUtil.roundUp(Math.max(length + 4, 16), outBlockSize);
        }

        int padding = realLength - length;
        int packetLength = realLength - 4;

        finalPacket = new byte[outMacLength + realLength];
        StringUtil.writeUnsigned((long)packetLength, finalPacket, 0, 4);
        finalPacket[4] = (byte)padding;
        if (outCompressor != null) {
          System.arraycopy(outCompressBuffer, 0, finalPacket, 5, length - 5);
        } else {
          packet.copyTo(5, length - 5, finalPacket, 5);
        }
        CryptoUtils.fillPadding(finalPacket, realLength - padding, padding);
        // For ETM only the bytes after the length are encrypted, before the MAC, so the MAC covers
        // ciphertext; without ETM the MAC is computed over the plaintext and the whole packet is
        // encrypted afterwards.
        if (outCipher != null && outEtm) {
          cipherProcess(outCipher, resetState, finalPacket, 4, packetLength, finalPacket, 4);
        }
        // The MAC input is the 4-byte sequence number followed by the packet; the first
        // outMacLength bytes of the result go after the packet and are never encrypted.
        if (outMac != null) {
          outMac.reset();
          byte[] sequenceBytes = StringUtil.intBytes(outSeq);

          outMac.processBytes(sequenceBytes, 0, sequenceBytes.length, sequenceBytes, 0);
          outMac.processBytes(finalPacket, 0, realLength, finalPacket, 0);
          outMac.doFinal(new byte[0], 0, 0);
          System.arraycopy(CryptoUtils.computeMac(outMac), 0, finalPacket, realLength, outMacLength);
        }
        if (outCipher != null && !outEtm) {
          cipherProcess(outCipher, resetState, finalPacket, 0, realLength, finalPacket, 0);
        }
      }
    } catch (Exception e) {
      // Any encryption failure closes the connection, clears the claim and rethrows as code 1014.
      String err = "Error encrypting packet: " + CryptoException2.messageOf(e);

      // if an exception occurs, communication has failed and the connection is
      // closed.
      try {
        disconnect(false, false);
      } finally {
        synchronized (lock) {
          sendingPacket = false;
          ArrayUtil.notifyLock(lock);
        }
      }
      throw new CryptoException2(e, 1014, err);
    }

    // In non-blocking mode code 135 means the socket would block and the unsent bytes were parked
    // in pendingOutput, so the packet counts as sent, outSeq advances and the exception is
    // rethrown after waking waiters. Other errors disconnect and throw code 1000.
    synchronized (lock) {
      CryptoException2 pendingException;

      try {
        if (nonBlocking) {
          sendRaw(finalPacket, outMacLength + realLength);
        } else {
          sendRaw(finalPacket, 0, outMacLength + realLength, 1);
        }
        pendingException = null;
      } catch (Exception e) {
        if (!(e instanceof CryptoException2) || ((CryptoException2)e).getCode() != 135) {
          // if an exception occurs, communication has failed and the connection
          // is closed.
          try {
            disconnect(false, false);
          } finally {
            sendingPacket = false;
          }
          String err = "Error sending packet: " + CryptoException2.messageOf(e);

          throw new CryptoException2(e, 1000, err);
        }
        pendingException = (CryptoException2)e;
      }
      // The sequence number must advance for every packet written or parked, or the peer's MAC
      // check would fail on the next packet.
      outSeq++;
      sendingPacket = false;
      // Only traffic under established keys counts toward the renegotiation threshold.
      if (keyState == 4) {
        bytesSinceKeyExchange += (long)realLength;
      }
      if (pendingException != null) {
        ArrayUtil.notifyLock(lock);
        throw pendingException;
      }
      ArrayUtil.notifyLock(lock);
    }
  }

  @Override
  void prepareClose() {
    if (!isConnected()) {
      return;
    }
    synchronized (lock) {
      if (!closingInProgress) {
        closingInProgress = true;
        while (sendingPacket || waitingForMatch) {
          awaitSignal();
        }
      }
      super.prepareClose();
      closingInProgress = false;
      ArrayUtil.notifyLock(lock);
    }
  }

  /**
   * Blocks until a packet is queued, throwing 1001 if the connection drops during the wait; the
   * head packet is returned and removed from the queue in the finally block.
   */
  protected PacketBuffer readResponse() {
    synchronized (lock) {
      while (incomingPackets.size() == 0) {
        awaitSignal();
        if (!isConnected()) {
          throw new CryptoException2(1001, "Encountered error while waiting for packet: remote end disconnected.");
        }
      }
      try {
        return (PacketBuffer)incomingPackets.elementAt(0);
      } finally {
        incomingPackets.removeElementAt(0);
      }
    }
  }

  /**
   * SSH_MSG_DISCONNECT (1) carries the reason code, the description and an empty language tag; it
   * goes through the normal send path, so it waits for key exchange to be done.
   */
  protected void sendDisconnect(int reason, String desc) {
    logInfo("Disconnecting: [" + reason + "] " + desc);

    PacketBuffer disconnectMessage = newPacket((byte)1);

    disconnectMessage.appendInt(reason);
    disconnectMessage.appendString(desc);
    disconnectMessage.appendString("");
    sendPacket(disconnectMessage);
  }

  /**
   * The signedData argument is the signature blob: unless expectRawSignature is set it is read as
   * an algorithm name plus length-prefixed bytes, and a non-empty algorithm that differs from that
   * name throws 1010. The hash is SHA1 by default, SHA256 or SHA512 for the rsa-sha2 names, and
   * for EC keys follows the curve id (0, 1, 2 give SHA256, SHA384, SHA512). Edwards keys use no
   * hash name. For other EC keys the two mpints r and s are padded to the coordinate length and
   * concatenated before CryptoUtils.verifyWith.
   */
  protected boolean verifySignature(CertificateInfo certificate, String algorithm, byte[] signedData, byte[] sigBlob) {
    PacketBuffer sigPacket = new PacketBuffer(signedData);

    if (!expectRawSignature) {
      String keyType = sigPacket.readStringValue();

      if (algorithm.length() > 0 && !algorithm.equals(keyType)) {
        String err = "Cannot verify signature: found public key algorithm \"" + keyType + "\" while parsing signature blob; expected \"" + algorithm + "\".";

        throw new CryptoException2(1010, err);
      }
      signedData = sigPacket.readSizedBytes();
    }
    Object keyObject = keyObjectOf(certificate, true);
    String hashName = "SHA1";

    if (algorithm.startsWith("rsa-sha2-256")) {
      hashName = "SHA256";
    } else if (algorithm.startsWith("rsa-sha2-512")) {
      hashName = "SHA512";
    }

    if (keyObject instanceof EcPointEncoder) {
      EcPointEncoder ecPoint = (EcPointEncoder)keyObject;

      if (ecPoint.curveId == 0) {
        hashName = "SHA256";
      } else if (ecPoint.curveId == 1) {
        hashName = "SHA384";
      } else if (ecPoint.curveId == 2) {
        hashName = "SHA512";
      }
      if (ecPoint.isEdwards()) {
        hashName = null;
      } else {
        PacketBuffer sigData = new PacketBuffer(signedData);
        ByteBuilder sigBytes = new ByteBuilder();

        sigBytes.append(EcPointEncoder.padCoordinate(sigData.readSizedBytes(), ecPoint.coordinateLength()));
        sigBytes.append(EcPointEncoder.padCoordinate(sigData.readSizedBytes(), ecPoint.coordinateLength()));
        signedData = sigBytes.toByteArray();
      }
    }
    return CryptoUtils.verifyWith(keyObject, signedData, sigBlob, hashName);
  }

  /**
   * BigInteger.toByteArray adds a leading 0x00 when the top bit is set; one such byte is dropped.
   * Example: 255 gives 00 FF and becomes FF; 127 stays 7F; 0 becomes an empty array. Null passes
   * through.
   */
  private static byte[] unsignedBytes(BigInteger value) {
    if (value == null) {
      return null;
    }
    byte[] bytes = value.toByteArray();

    return bytes[0] == 0 ? StringUtil.copyRange(bytes, 1, bytes.length - 1) : bytes;
  }

  /**
   * Builds the library's key object by key type: 1 reads RSA keys into SignedHostKeyData, 3 and 4
   * give EC and Edwards objects from KeyCertCodec, and any other type is read as DSA. publicOnly
   * leaves the private key out; null is returned when neither key is available.
   */
  public static Object keyObjectOf(CertificateInfo certificate, boolean publicOnly) {
    int keyType = certificate.getKeyType();

    if (keyType == 1) {
      RSAPrivateKey rsaPrivateKey = null;
      RSAPublicKey rsaPublicKey;

      if (!publicOnly) {
        rsaPrivateKey = (RSAPrivateKey)certificate.privateKey();
      }
      rsaPublicKey = (RSAPublicKey)certificate.publicKey();
      if (rsaPrivateKey == null && rsaPublicKey == null)
        return null;

      SignedHostKeyData keyData = new SignedHostKeyData();

      if (rsaPublicKey != null) {
        keyData.modulus = unsignedBytes(rsaPublicKey.getModulus());
        keyData.publicExponent = unsignedBytes(rsaPublicKey.getPublicExponent());
      }
      // Values from the private key replace the modulus taken from the public key; a CRT key also
      // supplies the public exponent and the CRT parameters.
      if (rsaPrivateKey != null) {
        keyData.modulus = unsignedBytes(rsaPrivateKey.getModulus());
        keyData.privateExponent = unsignedBytes(rsaPrivateKey.getPrivateExponent());
        if (rsaPrivateKey instanceof RSAPrivateCrtKey) {
          RSAPrivateCrtKey crt = (RSAPrivateCrtKey)rsaPrivateKey;

          keyData.publicExponent = unsignedBytes(crt.getPublicExponent());
          keyData.primeP = unsignedBytes(crt.getPrimeP());
          keyData.primeQ = unsignedBytes(crt.getPrimeQ());
          keyData.exponentP = unsignedBytes(crt.getPrimeExponentP());
          keyData.exponentQ = unsignedBytes(crt.getPrimeExponentQ());
          keyData.crtCoefficient = unsignedBytes(crt.getCrtCoefficient());
        }
      }
      return keyData;
    } else if (certificate.getKeyType() == 3) {
      Object ecPrivate = null;
      Object ecPublic = null;

      if (!publicOnly) {
        ecPrivate = certificate.privateKey();
      }
      ecPublic = certificate.publicKey();
      if (ecPrivate == null && ecPublic == null)
        return null;

      return KeyCertCodec.buildEcKeyInfo(
        (ECPrivateKey)ecPrivate,
        (ECPublicKey)ecPublic
      );
    } else if (certificate.getKeyType() == 4) {
      Object edPrivate = null;
      Object edPublic = null;

      if (!publicOnly) {
        edPrivate = certificate.privateKey();
      }
      edPublic = certificate.publicKey();
      if (edPrivate == null && edPublic == null)
        return null;

      return KeyCertCodec.buildEdKeyInfo(
        (EdPrivateKeyData)edPrivate,
        (EdPublicKeyData)edPublic
      );
    } else {
      Object dsaPrivate = null;
      Object dsaPublic = null;
      DSAPrivateKey dsaPrivateKey = null;
      DSAPublicKey dsaPublicKey = null;
      DSAParams dsaParams = null;

      if (!publicOnly) {
        dsaPrivate = certificate.privateKey();
      }
      dsaPrivateKey = (DSAPrivateKey)dsaPrivate;
      dsaPublic = certificate.publicKey();
      dsaPublicKey = (DSAPublicKey)dsaPublic;
      if (dsaPrivateKey == null && dsaPublicKey == null)
        return null;

      DsaKeyData keyData = new DsaKeyData();

      if (dsaPublicKey != null) {
        keyData.dsaY = unsignedBytes(dsaPublicKey.getY());
        dsaParams = dsaPublicKey.getParams();
      }
      // Domain parameters come from the public key when it exists, otherwise from the private key.
      if (dsaPrivateKey != null) {
        keyData.dsaX = unsignedBytes(dsaPrivateKey.getX());
        if (dsaPublicKey == null) {
          dsaParams = dsaPrivateKey.getParams();
        }
      }
      if (dsaParams != null) {
        keyData.dsaP = unsignedBytes(dsaParams.getP());
        keyData.dsaG = unsignedBytes(dsaParams.getG());
        keyData.dsaQ = unsignedBytes(dsaParams.getQ());
      }
      return keyData;
    }
  }

  /**
   * Signs signData with hostKey and appends to packet a uint32 total length, the algorithm name
   * string and the signature block. The total is name length + signature length + 8 for the two
   * length prefixes, e.g. "ssh-ed25519" (11) with a 64-byte signature gives 83. Only
   * CryptoException is converted, to code 1013.
   */
  protected void signPacket(PacketBuffer packet, byte[] signData, String algorithm) {
    try {
      byte[] encodedSig = null;
      String hashName = "SHA1";
      Object keyObject = keyObjectOf(hostKey, false);
      String signHash = "SHA512";

      // hashName follows the EC curve id; Edwards keys get no hash name and RSA or DSA keys keep
      // SHA1.
      if (keyObject instanceof EcPointEncoder) {
        EcPointEncoder ecPoint = (EcPointEncoder)keyObject;

        if (ecPoint.curveId == 0) {
          hashName = "SHA256";
        } else if (ecPoint.curveId == 1) {
          hashName = "SHA384";
        } else if (ecPoint.curveId == 2) {
          hashName = "SHA512";
        } else if (ecPoint.isEdwards()) {
          hashName = null;
        }
      }

      String algorithmName = "ssh-rsa";

      // certificate algorithms are signed with the plain RSA algorithm
      if (algorithm.equals("ssh-rsa-cert-v01@openssh.com")) {
        signHash = hashName;
        algorithm = "ssh-rsa";
      } else if (algorithm.equals("rsa-sha2-256-cert-v01@openssh.com")) {
        algorithm = "rsa-sha2-256";
        signHash = "SHA256";
      } else if (algorithm.equals("rsa-sha2-512-cert-v01@openssh.com")) {
        algorithm = "rsa-sha2-512";
      } else if (algorithm.equals("rsa-sha2-256")) {
        signHash = "SHA256";
      } else if (!algorithm.equals("rsa-sha2-512")) {
        signHash = hashName;
      }
      encodedSig = CryptoUtils.signWith(keyObject, signData, signHash);
      // The ECDSA signer output holds r and s as two equal halves; each is re-encoded as an mpint
      // so the blob carries two length-prefixed integers.
      if (keyObject instanceof EcPointEncoder && !((EcPointEncoder)keyObject).isEdwards()) {
        PacketBuffer ecEncoder = new PacketBuffer();
        int length = encodedSig.length / 2;
        byte[] rBytes = StringUtil.copyRange(encodedSig, 0, length);
        byte[] sBytes = StringUtil.copyRange(encodedSig, length, length);

        ecEncoder.appendBlock(CryptoUtils.toMpint(rBytes));
        ecEncoder.appendBlock(CryptoUtils.toMpint(sBytes));
        encodedSig = ecEncoder.toArray();
      }
      // The wire name: RSA keys use the requested algorithm after the certificate mapping, or
      // ssh-rsa when empty; EC keys take a name from the curve id; DSA keys use ssh-dss unless a
      // name was given.
      if (keyObject instanceof SignedHostKeyData) {
        if (!StringUtil.isEmpty(algorithm)) {
          algorithmName = algorithm;
        }
      } else if (keyObject instanceof EcPointEncoder) {
        EcPointEncoder ecPoint = (EcPointEncoder)keyObject;

        if (ecPoint.curveId == 0) {
          algorithmName = "ecdsa-sha2-nistp256";
        } else if (ecPoint.curveId == 1) {
          algorithmName = "ecdsa-sha2-nistp384";
        } else if (ecPoint.curveId == 2) {
          algorithmName = "ecdsa-sha2-nistp521";
        } else if (ecPoint.curveId == 3) {
          algorithmName = "ssh-ed25519";
        } else if (ecPoint.curveId == 4) {
          algorithmName = "ssh-ed448";
        } else {
          algorithmName = "";
        }
      } else if (StringUtil.isEmpty(algorithm)) {
        algorithmName = "ssh-dss";
      } else {
        algorithmName = algorithm;
      }
      packet.appendInt(algorithmName.length() + encodedSig.length + 8);
      packet.appendString(algorithmName);
      packet.appendBlock(encodedSig);
    } catch (CryptoException ex) {
      String err = "Cannot sign data: " + CryptoException2.messageOf(ex);

      throw new CryptoException2(1013, err);
    }
  }

  /**
   * Sends SSH_MSG_CHANNEL_DATA (94); the value of getInitialWindow() fills the recipient-channel
   * field, as in every channel message built here. The remote window shrinks by the data length,
   * and when the channel has an idle timeout its deadline moves to now plus that timeout times
   * MILLIS_PER_SECOND.
   */
  protected void sendChannelData(SshChannel channel, byte[] data, int dataOffset, int dataLength) {
    PacketBuffer packet = newPacket((byte)94);

    packet.appendInt(channel.getInitialWindow());
    packet.appendBlockRange(data, dataOffset, dataLength);
    sendPacket(packet);
    channel.consumeRemoteWindow(dataLength);
    if (channel.getPendingBytes() > 0) {
      channel.setLastActivity(System.currentTimeMillis() + channel.getPendingBytes() * MILLIS_PER_SECOND);
    }
  }

  /**
   * Blocking write: splits the data into chunks limited by the remote window and maxPacketSize,
   * waiting for a window adjust whenever the window is 0. It throws 1001 if the connection drops
   * or EOF was already sent while waiting.
   */
  protected void writeChannelData(SshChannel channel, byte[] data, int dataOffset, int dataLength) {
    int pos = 0;
    int sendSize = 0;

    while (pos < dataLength) {
      while (channel.getRemoteWindow() == 0) {
        awaitSignal();
        if (!isConnected() || channel.isEofSent()) {
          throw new CryptoException2(1001, "Cannot send channel data: remote end disconnected before adjusting window.");
        }
      }
      synchronized (lock) {
        sendSize = channel.getWritableLength(dataLength - pos, maxPacketSize);
        sendChannelData(channel, data, dataOffset + pos, sendSize);
        pos += sendSize;
      }
    }
  }

  /**
   * Non-blocking write that keeps its progress in the channel: getPendingIncoming counts bytes of
   * this call already sent and starts at 0. When it cannot continue it throws code 135 after
   * setting a reason bit in the pending count: 1 for an empty remote window, 2 for key exchange, 4
   * for a socket that would block. onWindowAdjust and resumeChannels clear these bits and call
   * onChannelReady.
   */
  protected void writeChannelNonBlocking(
    SshChannel channel,
    byte[] data,
    int dataOffset,
    int dataLength
  ) {
    int remaining = 0;

    channel.setPendingIncoming(0);
    if (!channel.isIdle()) {
      throw new CryptoException2(135, "The channel is blocked. Please try to send later.");
    }
    while (channel.getPendingIncoming() < dataLength) {
      if (!isKeyExchangeDone()) {
        channel.setPendingCount(channel.getPendingCount() | 2);
        throw new CryptoException2(135, "The channel key-reexchange is started. Please try to send later.");
      }

      if (channel.getRemoteWindow() == 0) {
        channel.setPendingCount(channel.getPendingCount() | 1);
        throw new CryptoException2(135, "The channel's remote window is 0. Please try to send later.");
      }

      remaining = channel.getWritableLength(dataLength - channel.getPendingIncoming(), maxPacketSize);

      PacketBuffer packet = newPacket((byte)94);

      packet.appendInt(channel.getInitialWindow());
      packet.appendBlockRange(data, channel.getPendingIncoming() + dataOffset, remaining);
      try {
        sendPacket(packet, false, true);
      } catch (CryptoException2 ex) {
        // On 135 the packet was parked in pendingOutput, so its bytes count as sent before the
        // exception is rethrown; 1133 (re-exchange) and 1130 (blocked pending flush) become 135
        // after setting their bits.
        if (ex.getCode() == 135) {
          channel.consumeRemoteWindow(remaining);
          channel.setPendingIncoming(channel.getPendingIncoming() + remaining);
          channel.setPendingCount(channel.getPendingCount() | 4);
        } else if (ex.getCode() == 1133) {
          channel.setPendingCount(channel.getPendingCount() | 2);
          throw new CryptoException2(135, "Operation would block");
        } else if (ex.getCode() == 1130) {
          channel.setPendingCount(channel.getPendingCount() | 4);
          throw new CryptoException2(135, "Operation would block.");
        }
        throw ex;
      }
      channel.consumeRemoteWindow(remaining);
      channel.setPendingIncoming(channel.getPendingIncoming() + remaining);
    }
  }

  /**
   * On would-block (135) every channel gets bit 4 and the bytes from getHeaderLength() onward are
   * appended to pendingOutput for flushPending to send later; the exception is always rethrown.
   */
  protected void sendRaw(byte[] data, int dataLength) {
    try {
      write(data, 0, dataLength);
    } catch (CryptoException2 ex) {
      if (ex.getCode() == 135) {
        StringEnumeration keys = ArrayUtil.keysOf(channels);
        SshChannel channel = null;

        while (keys.hasMore()) {
          channel = (SshChannel)ArrayUtil.getFrom(channels, keys.nextKey());
          channel.setPendingCount(channel.getPendingCount() | 4);
        }
        pendingOutput.append(data, getHeaderLength(), dataLength - getHeaderLength());
      }
      throw ex;
    }
  }

  /**
   * Reads queued packets until one whose type is in expectedResponse arrives, passing every other
   * packet to handleMessage; an empty array accepts the first packet. The finally block clears
   * waitingForMatch and wakes waiters so prepareClose is not left waiting after an error.
   */
  protected PacketBuffer awaitReply(byte[] expectedResponse) {
    PacketBuffer response = null;

    waitingForMatch = true;
    synchronized (lock) {
      try {
        while (waitingForMatch) {
          response = readResponse();
          if (response != null) {
            for (int i = 0; i < expectedResponse.length && waitingForMatch; i++) {
              waitingForMatch = messageType(response) != expectedResponse[i];
            }
            if (expectedResponse.length == 0) {
              waitingForMatch = false;
            }
            if (waitingForMatch) {
              handleMessage(response);
            }
          }
        }
      } finally {
        waitingForMatch = false;
        ArrayUtil.notifyLock(lock);
      }
      return response;
    }
  }

  protected PacketBuffer sendAndAwait(PacketBuffer packet, byte expectedResponse) {
    byte[] bytes = { expectedResponse };

    return sendAndAwait(packet, bytes);
  }

  /**
   * Sends, then waits for one of the listed reply types, both while holding lock.
   */
  protected PacketBuffer sendAndAwait(PacketBuffer packet, byte[] expectedResponse) {
    synchronized (lock) {
      sendPacket(packet);
      return awaitReply(expectedResponse);
    }
  }

  /**
   * Starts a session from scratch: re-filters the algorithm lists (the FIPS kex list when
   * fipsMode), zeroes sequence numbers, drops ciphers, MACs and compressors so the first packets
   * go out plain with 8-byte framing, clears key exchange data, channels and queued packets, then
   * exchanges versions and runs a full key exchange. Clearing sessionId lets the next exchange
   * hash become the new session id.
   */
  protected void resetConnection() {
    acceptRemoteChannels = false;
    if (fipsMode) {
      kexAlgorithms = KexAlgorithms.forFipsKex(kexAlgorithms);
    } else {
      kexAlgorithms = KexAlgorithms.forKex(kexAlgorithms);
    }
    hostKeyAlgorithms = KexAlgorithms.forHostKey(hostKeyAlgorithms);
    encryptionAlgorithms = KexAlgorithms.forEncryption(encryptionAlgorithms);
    macAlgorithms = KexAlgorithms.forMac(macAlgorithms);
    compressionAlgorithms = KexAlgorithms.forCompression(compressionAlgorithms);
    outSeq = 0;
    inSeq = 0;
    outCipher = null;
    inCipher = null;
    outMac = null;
    inMac = null;
    outEtm = false;
    inEtm = false;
    outMacLength = 0;
    inMacLength = 0;
    inMacIndex = 0;
    outCompressBuffer = EMPTY_BYTES;
    inDecompressBuffer = EMPTY_BYTES;
    inMacBuffer = EMPTY_BYTES;
    outCompressor = null;
    inDecompressor = null;
    zlibHeaderWritten = false;
    inZlibHeaderSeen = false;
    processState = PROCESS_STATE_IDLE;
    inPacketLength = 0;
    inRead = 0;
    inDecrypted = 0;
    outBlockSize = 8;
    inBlockSize = 8;
    dhPrime = null;
    dhGenerator = null;
    dhPrivateValue = null;
    dhRemoteValue = null;
    sharedSecret = null;
    dhPublicValue = null;
    hashAlgorithm = null;
    exchangeHash = null;
    sessionId = null;
    localVersionString = "";
    remoteVersionString = "";
    localKexPayload = null;
    remoteKexPayload = null;
    hostKeyBlob = null;
    nextChannelId = 0;
    channels.clear();
    incomingPackets.clear();
    resetSocketState();
    exchangeVersions();
    startKeyExchange();
  }

  /**
   * Sends versionString, then reads lines of at most 1024 characters until one starts with "SSH-"
   * or 65536 characters have accumulated. Earlier lines are kept, joined by CRLF, and passed with
   * the identification line to onRemoteVersion; stripBanner later removes them for the exchange
   * hash. A last line not matching versionPattern throws 1002, or is only reported when
   * failOnBadVersion is false.
   */
  protected void exchangeVersions() {
    String line = null;
    String buffer = "";

    onLocalVersion(versionString);
    logInfo("Sending local version: \"" + versionString + "\".");
    sendLine(versionString);
    setOutputBytes(localVersionBytes);
    setVersionMode(true);
    while (true) {
      line = readLine(1024);
      buffer += line;
      if (line.startsWith("SSH-") || buffer.length() >= 65536) {
        break;
      }
      buffer += "\r\n";
    }
    if (!matchesPattern(line, versionPattern)) {
      String err = "Unrecognized remote SSH version string format: " + line;
      CryptoException2 ex = new CryptoException2(1002, err);

      if (failOnBadVersion) {
        throw ex;
      } else {
        reportError(ex);
      }
    }
    logInfo("Read remote version string: \"" + line + "\".");
    onRemoteVersion(buffer);

    setVersionMode(false);
    setOutputBytes(EMPTY_BYTES);
  }

  /**
   * Builds SSH_MSG_KEXINIT (20): the 16-byte cookie field, the local lists with each
   * direction-specific list sent twice, empty language lists, no guessed packet and a final empty
   * block. The payload from offset 5 goes to onLocalKexInit for the exchange hash before sending.
   * It is sent forced, since it must pass while ordinary sends are waiting for keys.
   */
  protected void sendKexInit() {
    logInfo("Preparing algorithm negotiation.");

    PacketBuffer kexInit = newPacket((byte)20);

    kexInit.appendBigBytes(16);
    kexInit.appendString(StringUtil.join(kexAlgorithms, ","));
    kexInit.appendString(StringUtil.join(hostKeyAlgorithms, ","));
    kexInit.appendString(StringUtil.join(encryptionAlgorithms, ","));
    kexInit.appendString(StringUtil.join(encryptionAlgorithms, ","));
    kexInit.appendString(StringUtil.join(macAlgorithms, ","));
    kexInit.appendString(StringUtil.join(macAlgorithms, ","));
    kexInit.appendString(StringUtil.join(compressionAlgorithms, ","));
    kexInit.appendString(StringUtil.join(compressionAlgorithms, ","));
    kexInit.appendString(""); // languages
    kexInit.appendString(""); // languages
    kexInit.appendBoolean(false); // first kex packet follows
    kexInit.appendBlock(EMPTY_BYTES);

    byte[] payload = kexInit.getBytesFrom(5);

    onLocalKexInit(payload);

    keyState = 0;
    logInfo("Sending local enabled algorithm list.");

    logAlgorithms(true, kexAlgorithms, hostKeyAlgorithms, encryptionAlgorithms, macAlgorithms, compressionAlgorithms);
    sendPacket(kexInit, true);
  }

  public void setHostKeyBlob(byte[] value) {
    hostKeyBlob = value;
  }

  /**
   * Returns dhRemoteValue, which setDhPrivate fills with g^x mod p.
   */
  public BigInteger getDhPrivateKey() {
    return dhRemoteValue;
  }

  /**
   * Parses radix 16; BigInteger throws NumberFormatException for text that is not hex.
   */
  public void setDhPrivateHex(String hex) {
    setDhPrivate(new BigInteger(hex, 16));
  }

  /**
   * Empty string when no private value is set.
   */
  public String getDhPrivateHex() {
    if (dhPrivateValue != null) {
      return dhPrivateValue.toString(16);
    }
    return "";
  }

  /**
   * Picks the fixed prime, generator 2 and digest from keyExchangeAlgorithm, then makes x from
   * modulusBits/8 random bytes, e.g. 128 bytes for the 1024-bit group, and passes it to
   * setDhPrivate. Only the five fixed-group names set the prime; a digest failure becomes code
   * 1006.
   */
  public void generateDhKeyPair() {
    int modulusBits = 0;

    try {
      if (keyExchangeAlgorithm.equals(KexAlgorithms.DH_1024_SHA1)) {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
        dhGenerator = new BigInteger("2", 10);
        hashAlgorithm = CryptoUtils.createDigest("SHA1");
        modulusBits = 1024;
      } else if (keyExchangeAlgorithm.equals(KexAlgorithms.DH_2048_SHA1)) {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
        dhGenerator = new BigInteger("2", 10);
        hashAlgorithm = CryptoUtils.createDigest("SHA1");
        modulusBits = 2048;
      } else if (keyExchangeAlgorithm.equals(KexAlgorithms.DH_2048_SHA256)) {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
        dhGenerator = new BigInteger("2", 10);
        hashAlgorithm = CryptoUtils.createDigest("SHA256");
        modulusBits = 2048;
      } else if (keyExchangeAlgorithm.equals(KexAlgorithms.DH_4096_SHA512)) {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C934063199FFFFFFFFFFFFFFFF", 16);
        dhGenerator = new BigInteger("2", 10);
        hashAlgorithm = CryptoUtils.createDigest("SHA512");
        modulusBits = 4096;
      } else if (keyExchangeAlgorithm.equals(KexAlgorithms.DH_8192_SHA512)) {
        dhPrime = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A92108011A723C12A787E6D788719A10BDBA5B2699C327186AF4E23C1A946834B6150BDA2583E9CA2AD44CE8DBBBC2DB04DE8EF92E8EFC141FBECAA6287C59474E6BC05D99B2964FA090C3A2233BA186515BE7ED1F612970CEE2D7AFB81BDD762170481CD0069127D5B05AA993B4EA988D8FDDC186FFB7DC90A6C08F4DF435C93402849236C3FAB4D27C7026C1D4DCB2602646DEC9751E763DBA37BDF8FF9406AD9E530EE5DB382F413001AEB06A53ED9027D831179727B0865A8918DA3EDBEBCF9B14ED44CE6CBACED4BB1BDB7F1447E6CC254B332051512BD7AF426FB8F401378CD2BF5983CA01C64B92ECF032EA15D1721D03F482D7CE6E74FEF6D55E702F46980C82B5A84031900B1C9E59E7C97FBEC7E8F323A97A7E36CC88BE0F1D45B7FF585AC54BD407B22B4154AACC8F6D7EBF48E1D814CC5ED20F8037E0A79715EEF29BE32806A1D58BB7C5DA76F550AA3D8A1FBFF0EB19CCB1A313D55CDA56C9EC2EF29632387FE8D76E3C0468043E8F663F4860EE12BF2D5B0B7474D6E694F91E6DBE115974A3926F12FEE5E438777CB6A932DF8CD8BEC4D073B931BA3BC832B68D9DD300741FA7BF8AFC47ED2576F6936BA424663AAB639C5AE4F5683423B4742BF1C978238F16CBE39D652DE3FDB8BEFC848AD922222E04A4037C0713EB57A81A23F0C73473FC646CEA306B4BCBC8862F8385DDFA9D4B7FA2C087E879683303ED5BDD3A062B3CF5B3A278A66D2A13F83F44F82DDF310EE074AB6A364597E899A0255DC164F31CC50846851DF9AB48195DED7EA1B1D510BD7EE74D73FAF36BC31ECFA268359046F4EB879F924009438B481C6CD7889A002ED5EE382BC9190DA6FC026E479558E4475677E9AA9E3050E2765694DFC81F56E880B96E7160C980DD98EDD3DFFFFFFFFFFFFFFFFF", 16);
        dhGenerator = new BigInteger("2", 10);
        hashAlgorithm = CryptoUtils.createDigest("SHA512");
        modulusBits = 8192;
      }
    } catch (CryptoException ex) {
      String err = "Cannot generate X: " + CryptoException2.messageOf(ex);

      throw new CryptoException2(1006, err);
    }
    setDhPrivate(new BigInteger(CryptoUtils.randomBytes(modulusBits / 8)));
  }

  /**
   * Requires dhGenerator and dhPrime to be set; stores x and hands g^x mod p to setDhRemoteValue.
   */
  public void setDhPrivate(BigInteger value) {
    dhPrivateValue = value;
    setDhRemoteValue(dhGenerator.modPow(value, dhPrime));
  }

  /**
   * Passes the raw packet to onRemoteKexInit, skips the 16-byte cookie and reads the eight name
   * lists in protocol order. Each category is negotiated against the local list through negotiate;
   * AEAD ciphers carry their own tag, so their MAC is fixed to "none" without negotiation. The
   * remote log line shows only the client-to-server lists.
   */
  protected void readKexInit(PacketBuffer kexInit) {
    logInfo("Reading remote enabled algorithm list.");
    onRemoteKexInit(kexInit.toArray());
    kexInit.skip(16);

    String[] remoteKex = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteHostKeys = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteEncClient = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteEncServer = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteMacClient = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteMacServer = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteCompClient = StringUtil.split(kexInit.readStringValue(), ",");
    String[] remoteCompServer = StringUtil.split(kexInit.readStringValue(), ",");

    logAlgorithms(false, remoteKex, remoteHostKeys, remoteEncClient, remoteMacClient, remoteCompClient);
    keyExchangeAlgorithm = negotiate(kexAlgorithms, remoteKex, "key exchange");
    serverHostKeyAlgorithm = negotiate(hostKeyAlgorithms, remoteHostKeys, "server host key");
    clientEncryption = negotiate(encryptionAlgorithms, remoteEncClient, "client encryption");
    serverEncryption = negotiate(encryptionAlgorithms, remoteEncServer, "server encryption");
    if (isGcmCipher(clientEncryption)) {
      clientMac = "none";
    } else {
      clientMac = negotiate(macAlgorithms, remoteMacClient, "client MAC");
    }
    if (isGcmCipher(serverEncryption)) {
      serverMac = "none";
    } else {
      serverMac = negotiate(macAlgorithms, remoteMacServer, "server MAC");
    }
    clientCompression = negotiate(compressionAlgorithms, remoteCompClient, "client compression");
    serverCompression = negotiate(compressionAlgorithms, remoteCompServer, "server compression");

    // skip languages
    kexInit.readStringValue();
    kexInit.readStringValue();
    strictKex = false;
    // Example: the peer guesses with kex list "a,b" and host keys "k1" while a and k1 are
    // negotiated, so strictKex stays false; had b been chosen it would become true.
    boolean firstGuess = kexInit.readBoolean();

    if (firstGuess && !(StringUtil.sameName(keyExchangeAlgorithm, remoteKex[0]) && StringUtil.sameName(serverHostKeyAlgorithm, remoteHostKeys[0]))) {
      strictKex = true;
    }
    logInfo("Algorithm negotiation complete.");
  }

  /**
   * Sets whether the local keys are sent after the remote keys were received.
   */
  public void setPutty(boolean value) {
    putty = value;
  }

  /**
   * Returns whether the local keys are sent after the remote keys were
   * received.
   */
  public boolean isPutty() {
    return putty;
  }

  /**
   * After the traffic since the last key exchange exceeds the specified value,
   * the keys are renegotiated.
   */
  public void setKeyRenegotiationThreshold(long value) {
    keyRenegotiationThreshold = value;
  }

  public long getKeyRenegotiationThreshold() {
    return keyRenegotiationThreshold;
  }

  /**
   * Requires a connection (1001). Sends KEXINIT, marks the handshake active and blocks on lock
   * until keyState reaches 4, which handleMessage sets on SSH_MSG_NEWKEYS; a disconnect during the
   * wait throws 1001.
   */
  protected void startKeyExchange() {
    if (!isConnected()) {
      throw new CryptoException2(1001, "Action impossible while not connected.");
    }
    synchronized (lock) {
      logInfo("Beginning key exchange.");
      sendKexInit();
      setHandshakeActive(true);
      while (keyState != 4) {
        if (!isConnected()) {
          throw new CryptoException2(1001, "Other end disconnected during key negotiation.");
        }
        awaitSignal();
      }
    }
  }

  /**
   * Case-insensitive search; text before "SSH-" is dropped only when the marker is found past
   * index 0. Example: "hello\r\nSSH-2.0-x" becomes "SSH-2.0-x".
   */
  private String stripBanner(String identification) {
    String upperIdentification = identification.toUpperCase();
    int index = upperIdentification.indexOf("SSH-");

    if (index > 0) {
      return identification.substring(index);
    }
    return identification;
  }

  /**
   * Calls the prepareExchangeHash hook first so the subclass can fill the fields, then hashes as
   * length-prefixed values both version lines, both KEXINIT payloads and the host key blob,
   * followed by values of the negotiated method. Group exchange adds the requested sizes, prime
   * and generator before the three Diffie-Hellman values; ECDH uses the two EC keys and
   * dhPublicValue; fixed groups use the three values alone. Digest errors become 1011.
   */
  protected void computeExchangeHash() {
    prepareExchangeHash();
    PacketBuffer bytes = new PacketBuffer();

    bytes.appendString(stripBanner(localVersionString));
    bytes.appendString(stripBanner(remoteVersionString));
    bytes.appendBlock(localKexPayload);
    bytes.appendBlock(remoteKexPayload);
    bytes.appendBlock(hostKeyBlob);
    if (KexAlgorithms.isGroupExchange(keyExchangeAlgorithm)) {
      if (!dhSkipRange) {
        bytes.appendInt(dhMinBits);
      }
      bytes.appendInt(dhPreferredBits);
      if (!dhSkipRange) {
        bytes.appendInt(dhMaxBits);
      }
      bytes.appendBlock(dhPrime.toByteArray());
      bytes.appendBlock(dhGenerator.toByteArray());
      bytes.appendBlock(dhRemoteValue.toByteArray());
      bytes.appendBlock(sharedSecret.toByteArray());
      bytes.appendBlock(dhPublicValue.toByteArray());
    } else if (KexAlgorithms.isEcdhKex(keyExchangeAlgorithm)) {
      bytes.appendBlock(ecServerKey);
      bytes.appendBlock(ecClientKey);
      bytes.appendBlock(dhPublicValue.toByteArray());
    } else {
      bytes.appendBlock(dhRemoteValue.toByteArray());
      bytes.appendBlock(sharedSecret.toByteArray());
      bytes.appendBlock(dhPublicValue.toByteArray());
    }
    try {
      exchangeHash = hashAlgorithm.digest(bytes.toArray());
    } catch (CryptoException ex) {
      String err = "Failed to generate exchange hash: " + CryptoException2.messageOf(ex);

      throw new CryptoException2(1011, err);
    }
    // The first hash of a session becomes the session id and later exchanges leave it unchanged.
    if (sessionId == null)
      sessionId = exchangeHash;
  }

  /**
   * Computed lazily on first use; the call also sets sessionId on a fresh session.
   */
  public byte[] getExchangeHash() {
    if (exchangeHash == null)
      computeExchangeHash();
    return exchangeHash;
  }

  public byte[] getSessionId() {
    if (sessionId == null)
      computeExchangeHash();
    return sessionId;
  }

  /**
   * Letters A to F select client IV, server IV, client key, server key, client MAC key and server
   * MAC key; MAC keys are skipped for AEAD ciphers, which need none. Sizes come from
   * AlgorithmSizes for the negotiated names.
   */
  protected void deriveKeys() {
    ivClientEnc = deriveKey('A', AlgorithmSizes.ivSize(clientEncryption));
    keyClientEnc = deriveKey('C', AlgorithmSizes.keySize(clientEncryption));
    if (!isGcmCipher(clientEncryption)) {
      keyClientMac = deriveKey('E', AlgorithmSizes.macSize(clientMac, bugCompatibleHmac));
    }
    ivServerEnc = deriveKey('B', AlgorithmSizes.ivSize(serverEncryption));
    keyServerEnc = deriveKey('D', AlgorithmSizes.keySize(serverEncryption));
    if (!isGcmCipher(serverEncryption)) {
      keyServerMac = deriveKey('F', AlgorithmSizes.macSize(serverMac, bugCompatibleHmac));
    }
  }

  /**
   * The first block is HASH(K || H || letter || session id) with K as an mpint; while short,
   * HASH(K || H || key so far) is appended. Example with a 32-byte digest and a 64-byte key: the
   * first hash fills bytes 0-31 and one more fills 32-63. getExchangeHash runs first so sessionId
   * is set before it is appended. Digest errors become 1012.
   */
  public byte[] deriveKey(char keyTag, int keySize) throws CryptoException2 {
    try {
      byte[] key = new byte[keySize];
      byte[] exchangeHashBytes = getExchangeHash();
      byte[] sharedSecretBuffer = dhPublicValue.toByteArray();
      int offset = 0;
      PacketBuffer keyBytes = new PacketBuffer();

      keyBytes.appendBlock(sharedSecretBuffer);
      keyBytes.appendBytes(exchangeHashBytes);
      keyBytes.appendByte((byte)keyTag);
      keyBytes.appendBytes(sessionId);

      byte[] tag = hashAlgorithm.digest(keyBytes.toArray());

      offset = Math.min(tag.length, keySize);
      System.arraycopy(tag, 0, key, 0, offset);
      while (offset < keySize) {
        PacketBuffer newData = new PacketBuffer();

        newData.appendBlock(sharedSecretBuffer);
        newData.appendBytes(exchangeHashBytes);
        newData.appendBytesRange(key, 0, offset);
        tag = hashAlgorithm.digest(newData.toArray());
        System.arraycopy(tag, 0, key, offset, Math.min(keySize - offset, tag.length));
        offset += tag.length;
      }
      return key;
    } catch (CryptoException ex) {
      String err = "Failed to calculate key '" + keyTag + "': " + CryptoException2.messageOf(ex);

      throw new CryptoException2(1012, err);
    }
  }

  /**
   * Sets up the outgoing direction from the negotiated names and derived keys. Arcfour names
   * discard the first 1536 keystream bytes. The MAC name joins the first two dash-separated parts,
   * e.g. hmac-sha1-96 gives hmacsha1 and hmac-sha2-512 gives hmacsha512; macLength is treated as
   * bits, so a -96 name yields 12 bytes. Under a FIPS provider the FIPS MAC is tried first. zlib
   * gets a new compressor whose stream header is written again.
   */
  protected void initEncryption(String encryption, byte[] iv, byte[] cryptKey, String mac, byte[] macKey, String compression) throws CryptoException2 {
    try {
      resetState = null;
      outBlockSize = CryptoUtils.blockSizeOf(outCipher = createEngine(encryption, 1, cryptKey, iv));
      if (encryption.equals("arcfour128") || encryption.equals("arcfour256")) {
        try {
          outCipher.processBytes(new byte[1536], 0, 1536, new byte[1536], 0);
        } catch (Exception ex) {
        }
      }
      if (mac.equals("none")) {
        outMac = null;
        outMacLength = 0;
      } else {
        String[] parts = StringUtil.split(mac, "-");
        String macName = StringUtil.joinRange("", parts, 0, 2);

        if (macName.equals("hmacsha2")) {
          if (parts.length >= 3 && !parts[2].equals("256")) {
            macName = "hmacsha" + parts[2];
          } else {
            macName = "hmacsha256";
          }
        }
        outEtm = parts[parts.length - 1].equals("etm@openssh.com");
        outMac = null;
        if (ProviderHolder.current() instanceof FipsProvider) {
          try {
            outMac = CryptoUtils.createMac(macName, true);
          } catch (Exception ex) {
          }
        }
        if (outMac == null) {
          outMac = CryptoUtils.createMac(macName);
        }
        CryptoUtils.initMac(outMac, macKey);
        outMacLength = CryptoUtils.macLength(outMac);
        if (mac.indexOf("-96") > -1)
          outMacLength = 96;
        outMacLength /= 8;
      }
      if (compression.equals("zlib")) {
        outCompressor = new Lz77Compressor();
        outCompressBuffer = new byte[65536];
      } else {
        outCompressor = null;
        outCompressBuffer = null;
      }
      zlibHeaderWritten = false;
    } catch (CryptoException ex) {
      String err = "Error calculating encryption keyset: " + CryptoException2.messageOf(ex);

      throw new CryptoException2(1006, err);
    }
  }

  /**
   * Creates the cipher for one direction; mode is 1 for outgoing data and 0
   * for incoming data.
   */
  protected CipherEngine createEngine(String algorithmString, int mode, byte[] cryptKey, byte[] iv) throws CryptoException {
    BlockCipher blockCipher;
    byte[] cipherIv;
    boolean useCounter = false;

    if (algorithmString.endsWith("-gcm@openssh.com") && algorithmString.startsWith("aes")) {
      if (fipsMode)
        throw new CryptoException2(702, "Could not create symmetric algorithm: " + algorithmString + ". Not supported in FIPS mode.");
      if (mode == 0) {
        gcmIvIn = (byte[])iv.clone();
      } else {
        resetState = (byte[])iv.clone();
      }
      return new PacketCipher(cryptKey, iv, 128, mode != 0, false);
    }
    if (algorithmString.toLowerCase().equals("chacha20-poly1305@openssh.com")) {
      if (fipsMode)
        throw new CryptoException2(702, "Could not create symmetric algorithm: " + algorithmString + ". Not supported in FIPS mode.");
      if (mode == 0) {
        gcmIvIn = StringUtil.sequenceBytes(inSeq);
      } else {
        resetState = StringUtil.sequenceBytes(outSeq);
      }
      return new PacketCipher(cryptKey, iv, 128, mode != 0, true);
    }
    if (algorithmString.endsWith("-ctr")) {
      String modeString = algorithmString.substring(0, algorithmString.length() - 4);

      if (ProviderHolder.current() instanceof FipsProvider) {
        try {
          blockCipher = CryptoUtils.createCipher(modeString, 2);
        } catch (Exception ex) {
          blockCipher = null;
        }
      } else {
        blockCipher = null;
      }
      if (blockCipher == null) {
        blockCipher = CryptoUtils.createCipher(modeString);
      }
      CryptoUtils.initCipher(blockCipher, 2);
      cipherIv = null;
      useCounter = true;
    } else {
      if (ProviderHolder.current() instanceof FipsProvider) {
        try {
          blockCipher = CryptoUtils.createCipher(algorithmString, 2);
        } catch (Exception ex) {
          blockCipher = null;
        }
      } else {
        blockCipher = null;
      }
      if (blockCipher == null) {
        blockCipher = CryptoUtils.createCipher(algorithmString);
      }
      CryptoUtils.initCipher(blockCipher, 1);
      cipherIv = iv;
    }
    CryptoUtils.prepareCipher(blockCipher, 1);
    if (mode == 0) {
      if (useCounter) {
        gcmIvIn = (byte[])iv.clone();
        return blockCipher.createEncryptor(cryptKey, cipherIv);
      }
      gcmIvIn = null;
      return blockCipher.createDecryptor(cryptKey, cipherIv);
    }
    if (useCounter) {
      resetState = (byte[])iv.clone();
    } else {
      resetState = null;
    }
    return blockCipher.createEncryptor(cryptKey, cipherIv);
  }

  /**
   * Mirrors initEncryption for incoming data and also sizes inMacBuffer to the tag length; the
   * same name parsing keeps both directions consistent in MAC and ETM handling.
   */
  protected void initDecryption(String encryption, byte[] iv, byte[] cryptKey, String mac, byte[] macKey, String compression) throws CryptoException2 {
    try {
      gcmIvIn = null;
      inBlockSize = CryptoUtils.blockSizeOf(inCipher = createEngine(encryption, 0, cryptKey, iv));
      if (encryption.equals("arcfour128") || encryption.equals("arcfour256")) {
        try {
          inCipher.processBytes(new byte[1536], 0, 1536, new byte[1536], 0);
        } catch (Exception ex) {
        }
      }
      if (mac.equals("none")) {
        inMac = null;
        inMacLength = 0;
      } else {
        String[] parts = StringUtil.split(mac, "-");
        String macName = StringUtil.joinRange("", parts, 0, 2);

        if (macName.equals("hmacsha2")) {
          if (parts.length >= 3 && !parts[2].equals("256")) {
            macName = "hmacsha" + parts[2];
          } else {
            macName = "hmacsha256";
          }
        }
        inEtm = parts[parts.length - 1].equals("etm@openssh.com");
        inMac = null;
        if (ProviderHolder.current() instanceof FipsProvider) {
          try {
            inMac = CryptoUtils.createMac(macName, true);
          } catch (Exception ex) {
          }
        }
        if (inMac == null) {
          inMac = CryptoUtils.createMac(macName);
        }
        CryptoUtils.initMac(inMac, macKey);
        inMacLength = CryptoUtils.macLength(inMac);
        if (mac.indexOf("-96") > -1)
          inMacLength = 96;
        inMacLength /= 8;
      }
      inMacBuffer = new byte[inMacLength];
      if (compression.equals("zlib")) {
        inDecompressor = new Lz77Decompressor();
        inDecompressBuffer = new byte[65536];
      } else {
        inDecompressor = null;
        inDecompressBuffer = null;
      }
      inZlibHeaderSeen = false;
    } catch (CryptoException ex) {
      String err = "Error calculating decryption keyset: " + CryptoException2.messageOf(ex);

      throw new CryptoException2(1006, err);
    }
  }

  /**
   * With a counter block, builds ceil(dataLength / block) counter blocks, encrypts them as
   * keystream and XORs it with the data. Example with a 16-byte counter and 40 bytes: 3 blocks, 48
   * keystream bytes, 40 used, counter advanced by 3. Unused keystream is discarded, so callers
   * pass whole blocks: sendPacket pads to the block size and receiveBytes decrypts only whole
   * blocks. Without a counter the cipher processes the data directly.
   */
  protected int cipherProcess(
    CipherEngine cipher,
    byte[] ivData,
    byte[] data,
    int dataOffset,
    int dataLength,
    byte[] dataBuffer,
    int dataBufferOffset
  ) throws Exception {
    if (ivData != null) {
      // counter mode: encrypt the counter blocks and xor them with the data
      int numIterations = (ivData.length + dataLength - 1) / ivData.length;
      byte[] keyStream = new byte[numIterations * ivData.length];

      for (int i = 0; i < numIterations; i++) {
        System.arraycopy(ivData, 0, keyStream, i * ivData.length, ivData.length);
        incrementCounter(ivData);
      }
      cipher.processBytes(keyStream, 0, keyStream.length, keyStream, 0);
      for (int i = 0; i < dataLength; i++) {
        dataBuffer[dataBufferOffset + i] = (byte)(keyStream[i] ^ data[dataOffset + i]);
      }
      return dataLength;
    } else {
      return cipher.processBytes(data, dataOffset, dataLength, dataBuffer, dataBufferOffset);
    }
  }

  /**
   * Big-endian increment with carry; the all-0xFF value wraps to all zeros. Example: 00 FF becomes
   * 01 00.
   */
  public static void incrementCounter(byte[] iv) {
    for (int i = iv.length - 1; i >= 0; i--) {
      if ((iv[i] & 0xFF) == 255) {
        iv[i] = 0;
      } else {
        iv[i] = (byte)(iv[i] + 1);
        break;
      }
    }
  }

  /**
   * Key type of hostKey when it holds a private key, otherwise 0.
   */
  protected int getPacketHeaderStatus() {
    if (hostKey != null && hostKey.hasPrivateKey()) {
      return hostKey.getKeyType();
    }
    return 0;
  }

  // encodes the public key in SSH wire format
  protected byte[] buildHostKeyBlob(CertificateInfo certificate) {
    // RSA writes "ssh-rsa", e and n; Edwards keys write a name from the curve id and the raw
    // encoding; other EC keys write the ecdsa-sha2 name, curve name and uncompressed point; DSA
    // writes p, q, g and y. new BigInteger(1, ...).toByteArray restores the sign byte that
    // unsignedBytes removed, as mpints need.
    PacketBuffer buffer = new PacketBuffer();
    Object keyObject = keyObjectOf(certificate, true);

    if (keyObject instanceof SignedHostKeyData) {
      SignedHostKeyData keyData = (SignedHostKeyData)keyObject;

      buffer.appendString("ssh-rsa");
      buffer.appendBlock((new BigInteger(1, keyData.publicExponent)).toByteArray());
      buffer.appendBlock((new BigInteger(1, keyData.modulus)).toByteArray());
    } else if (keyObject instanceof EcPointEncoder) {
      EcPointEncoder ecPoint = (EcPointEncoder)keyObject;

      if (ecPoint.isEdwards()) {
        buffer.appendString(ecPoint.curveId == 3 ? "ssh-ed25519" : "ssh-ed448");
        buffer.appendBlock(ecPoint.encoded);
      } else {
        String curveName = CurveNames.nameOf(ecPoint.curveId);

        buffer.appendString("ecdsa-sha2-" + curveName);
        buffer.appendString(curveName);
        buffer.appendBlock(ecPoint.encodePoint(false));
      }
    } else {
      DsaKeyData keyData = (DsaKeyData)keyObject;

      buffer.appendString("ssh-dss");
      buffer.appendBlock((new BigInteger(1, keyData.dsaP)).toByteArray());
      buffer.appendBlock((new BigInteger(1, keyData.dsaQ)).toByteArray());
      buffer.appendBlock((new BigInteger(1, keyData.dsaG)).toByteArray());
      buffer.appendBlock((new BigInteger(1, keyData.dsaY)).toByteArray());
    }
    return buffer.toArray();
  }

  /**
   * Builds the blob itself for the plain ssh-rsa or ssh-dss names or when the host key type is 3
   * or 4; any other request, for example rsa-sha2-256 with an RSA key, uses the key pair's
   * encodedForm.
   */
  protected byte[] hostKeyFor(String hostKeyName) {
    if ((StringUtil.sameName("ssh-rsa", hostKeyName)
      || StringUtil.sameName("ssh-dss", hostKeyName))
      || getPacketHeaderStatus() == 3
      || getPacketHeaderStatus() == 4) {
      return buildHostKeyBlob(hostKey);
    } else {
      return getHostKeyPair().encodedForm();
    }
  }

  protected SshChannel openChannel(String name) {
    return openChannel(name, (Object[])null);
  }

  /**
   * Allocates a local id with newChannel and then opens it on the wire; args is only read for the
   * TCP forwarding channel types.
   */
  protected SshChannel openChannel(String name, Object[] args) {
    SshChannel ch = newChannel(name);

    sendChannelOpen(ch, args);
    return ch;
  }

  /**
   * Sends SSH_MSG_CHANNEL_OPEN (90) and waits for OPEN_CONFIRMATION (91) or OPEN_FAILURE (92). For
   * direct-tcpip and forwarded-tcpip, args must hold String, Integer, String, Integer in that
   * order. A confirmation records the remote id, window (read as 4 unsigned bytes) and max packet
   * and fires onChannelOpened then onChannelReady; a failure removes the channel and throws 1020.
   * With ignoreInvalidPackets an unknown id in the reply returns silently.
   */
  public void sendChannelOpen(SshChannel ch, Object[] args) {
    if (!isConnected()) {
      throw new CryptoException2(1001, "Action impossible while not connected.");
    }

    String channelName = ch.getChannelName();

    PacketBuffer packet = newPacket((byte)90);

    packet.appendString(channelName);
    packet.appendInt(ch.getLocalId());
    packet.appendInt(ch.getWindow());
    packet.appendInt(ch.getMaxPacket());
    if (channelName.equalsIgnoreCase("direct-tcpip") || channelName.equalsIgnoreCase("forwarded-tcpip")) {
      packet.appendString((String)args[0]);
      packet.appendInt(((Integer)args[1]).intValue());
      packet.appendString((String)args[2]);
      packet.appendInt(((Integer)args[3]).intValue());
    }

    PacketBuffer signal = sendAndAwait(packet, new byte[] { 91, 92 });
    int type = messageType(signal);

    if (type == 91) {
      SshChannel ch2 = channelFor(signal, false);

      if (ch2 != null) {
        ch2.setRemoteParams(signal.readInt(), signal.readLongN(4), signal.readInt());
        logInfo("Successfully opened \"" + ch2.getChannelName() + "\" channel [" + ch2.getChannelId() + "].");
        onChannelOpened(ch2);
        onChannelReady(ch2);
      }
    } else if (type == 92) {
      SshChannel ch2 = channelFor(signal, false);

      if (ch2 != null) {
        channels.remove(ch2.getChannelId());
        throw new CryptoException2(1020, "Could not open channel.");
      }
    }
  }

  /**
   * Probes upward from nextChannelId for an unused id, wrapping modulo getMaxChannelCount, and
   * throws 1020 after a full cycle. Example with max 4, nextChannelId 2 and ids 2 and 3 in use: 3
   * is taken too, 0 is free and used.
   */
  public SshChannel newChannel(String channelName) {
    int channelId = nextChannelId;

    while (ArrayUtil.getFrom(channels, "" + channelId) != null) {
      channelId++;
      channelId %= getMaxChannelCount();
      if (channelId == nextChannelId) {
        throw new CryptoException2(1020, "No channels available.");
      }
    }
    nextChannelId = channelId;
    logInfo("Attempting to open \"" + channelName + "\" channel [" + channelId + "].");

    SshChannel ch = createChannel(this, channelName, "" + channelId);

    ch.setWindowParams(channelId, maxWindowSize, maxPacketSize);
    ArrayUtil.putInto(channels, "" + channelId, ch);
    return ch;
  }

  /**
   * Allocates an id as newChannel does, reads the channel type, sender id, window, max packet and
   * any type-specific bytes, and lets onChannelOpen decide through allowed[0]. Refusal answers
   * OPEN_FAILURE with reason 2; acceptance creates a channel with a 1048576-byte window and
   * 16384-byte packets and answers OPEN_CONFIRMATION.
   */
  protected void handleChannelOpen(PacketBuffer packet) {
    int channelId = nextChannelId;

    while (ArrayUtil.getFrom(channels, "" + channelId) != null) {
      channelId++;
      channelId %= getMaxChannelCount();
      if (channelId == nextChannelId) {
        throw new CryptoException2(1020, "No channels available.");
      }
    }
    nextChannelId = channelId;

    String type = packet.readStringValue();
    int senderChannel = packet.readInt();
    long windowSize = packet.readInt();
    int maxPacket = packet.readInt();
    byte[] info = packet.getBytes(packet.getPosition(), packet.getSize() - packet.getPosition());

    boolean[] allowed = { false };

    onChannelOpen("" + channelId, type, info, allowed);

    PacketBuffer confirmation = null;

    if (!allowed[0]) {
      confirmation = newPacket((byte)92);
      confirmation.appendInt(senderChannel);
      confirmation.appendInt(2);
      confirmation.appendString("Connection denied by software.");
      confirmation.appendString("");
    } else {
      SshChannel ch = createChannel(this, type, "" + channelId);

      ch.setWindowParams(nextChannelId, 1048576, 16384);
      ch.setRemoteParams(senderChannel, windowSize, maxPacket);

      ArrayUtil.putInto(channels, "" + channelId, ch);

      confirmation = newPacket((byte)91);
      confirmation.appendInt(ch.getInitialWindow());
      confirmation.appendInt(ch.getLocalId());
      confirmation.appendInt(ch.getWindow());
      confirmation.appendInt(ch.getMaxPacket());
      onChannelOpened(ch);
    }
    sendPacket(confirmation);
  }

  protected SshChannel createChannel(SshTransport transport, String name, String id) {
    return new SshChannel(transport, name, "" + id);
  }

  protected SshChannel getChannel(String id) {
    if (!channels.containsKey(id)) {
      throw new CryptoException2(1021, "Invalid channel id.");
    }
    return (SshChannel)ArrayUtil.getFrom(channels, id);
  }

  /**
   * Reads the recipient id as the table key; an unknown id throws 1023 unless ignoreInvalidPackets
   * is set, which yields null. For data messages the local window shrinks by the buffer size, and
   * once it reaches 0 a window adjust goes out unless a re-exchange is running or flow is off; the
   * NEWKEYS handler tops up windows skipped during an exchange.
   */
  protected SshChannel channelFor(PacketBuffer buffer, boolean useWindow) {
    String channelId = "" + buffer.readInt();

    if (!channels.containsKey(channelId)) {
      if (!ignoreInvalidPackets) {
        throw new CryptoException2(1023, "Received channel message with an invalid channel id.");
      } else {
        return null;
      }
    }

    SshChannel channel = (SshChannel)ArrayUtil.getFrom(channels, channelId);

    if (useWindow) {
      channel.consumeWindow(buffer.getSize());
      if (channel.getWindow() <= 0 && !reexchanging && isKeyExchangeDone() && channel.isFlowEnabled()) {
        sendWindowAdjust(channel);
      }
    }
    return channel;
  }

  /**
   * Restores the window to maxWindowSize. Example: a window of -200 with the default 1048576 sends
   * an adjust of 1048776.
   */
  protected void sendWindowAdjust(SshChannel channel) {
    int adjust = maxWindowSize - channel.getWindow();

    PacketBuffer adjustPacket = newPacket((byte)93);

    adjustPacket.appendInt(channel.getInitialWindow());
    adjustPacket.appendInt(adjust);
    sendPacket(adjustPacket);
    channel.addWindow(adjust);
  }

  public void closeChannel(SshChannel ch) {
    if (sendEofBeforeClose) {
      ch.sendEof();
    }
    ch.sendCloseMessage();
  }

  /**
   * Sends SSH_MSG_SERVICE_REQUEST (5) and blocks until SERVICE_ACCEPT (6); packets received
   * meanwhile go through handleMessage.
   */
  protected void requestService(String serviceName) {
    logInfo("Requesting service: \"" + serviceName + "\".");
    PacketBuffer sigPacket = newPacket((byte)5);

    sigPacket.appendString(serviceName);
    sendAndAwait(sigPacket, (byte)6);
    logInfo("Service request \"" + serviceName + "\" accepted.");
  }

  /**
   * Delegates the choice to the subclass's negotiateAlgorithm and turns null into code 1003 naming
   * the remote list.
   */
  private String negotiate(String[] client, String[] remote, String name) {
    String algorithm = negotiateAlgorithm(client, remote);

    if (algorithm == null) {
      String err = "Could not negotiate " + name + " algorithm. Remote host supports the following algorithms: \"" + StringUtil.join(remote, ",") + "\".";

      throw new CryptoException2(1003, err);
    }
    logInfo("Selected " + name + " algorithm: \"" + algorithm + "\".");
    return algorithm;
  }

  /**
   * Client order decides: the first client entry found anywhere in the remote list wins. Example:
   * client "a,b" with remote "b,a" gives "a"; no common entry gives null.
   */
  protected static String commonAlgorithm(String[] client, String[] remote) {
    for (int i = 0; i < client.length; i++) {
      for (int j = 0; j < remote.length; j++) {
        if (StringUtil.sameName(client[i], remote[j])) {
          return client[i];
        }
      }
    }
    return null;
  }

  /**
   * Valid for received packets, whose payload starts with the type byte; outgoing packets from
   * newPacket keep the type at offset 5.
   */
  public static int messageType(PacketBuffer buffer) {
    return buffer.getByte(0);
  }

  /**
   * Adds the peer's credit, sends buffered channel data, and when window is left and the socket
   * has no pending writes clears bit 1 and notifies the channel if isIdle reports it free.
   */
  protected void onWindowAdjust(SshChannel channel, int adjustSize) {
    channel.addRemoteWindow(adjustSize);
    drainPending(channel);
    if (channel.getRemoteWindow() > 0 && getPendingWrites() == 0) {
      channel.setPendingCount(channel.getPendingCount() & ~1);
      if (channel.isIdle()) {
        onChannelReady(channel);
      }
    }
  }

  /**
   * Sends the channel's buffered bytes in chunks allowed by window and maxPacketSize, keeping the
   * unsent tail. Example: 50000 buffered with 32768 writable sends 32768 and keeps 17232; a
   * writable length of 0 stops the loop.
   */
  private void drainPending(SshChannel channel) {
    int current = 0;
    int count = channel.getBuffer().length;

    while (count > 0) {
      current = channel.getWritableLength(count, maxPacketSize);
      if (current <= 0) {
        break;
      }
      sendChannelData(channel, channel.getBuffer(), 0, current);
      if (count > current) {
        channel.setBuffer(channel.getBuffer(), current, count - current);
        count = channel.getBuffer().length;
        continue;
      }
      channel.setBuffer(EmptyBuffers.EMPTY, 0, 0);
      count = 0;
    }
  }

  /**
   * Non-blocking mode empties the buffer before sending and turns would-block (135) into 1130 so
   * callers can tell a blocked flush apart; blocking mode writes through writeRaw and then clears.
   */
  private void flushPending(boolean nonBlocking) {
    if (pendingOutput.size() > 0) {
      if (nonBlocking) {
        try {
          byte[] bytes = pendingOutput.toByteArray();

          pendingOutput.clear();
          sendRaw(bytes, bytes.length);
        } catch (CryptoException2 ex) {
          if (ex.getCode() == 135) {
            throw new CryptoException2(1130, "operation would block");
          }
          throw ex;
        }
      } else {
        writeRaw(pendingOutput.toByteArray(), 1);
        pendingOutput.clear();
      }
    }
  }

  /**
   * Flushes parked output, then clears the given reason bit on every channel (1 clears bit 4,
   * socket; 2 clears bit 2, key exchange) and calls onChannelReady for channels whose isIdle
   * returns true. Called from onTimeout and after SSH_MSG_NEWKEYS.
   */
  void resumeChannels(int pendingKind) {
    try {
      flushPending(true);
    } catch (CryptoException2 ex) {
      if (ex.getCode() == 135) {
        return;
      }
      throw ex;
    }

    StringEnumeration keys = ArrayUtil.keysOf(channels);
    SshChannel channel = null;

    while (keys.hasMore()) {
      channel = (SshChannel)ArrayUtil.getFrom(channels, keys.nextKey());
      if (pendingKind == 1) {
        channel.setPendingCount(channel.getPendingCount() & ~4);
      } else if (pendingKind == 2) {
        channel.setPendingCount(channel.getPendingCount() & ~2);
      }
      // resume pending write operations for the channel.
      if (channel.isIdle()) {
        onChannelReady(channel);
      }
    }
  }

  /**
   * Returns true when the message was handled and false to let the caller queue it. Every received
   * message resets the keep-alive deadline and miss count. During a locally started re-exchange
   * only KEXINIT is handled: it resets keyState to 0 so no second KEXINIT is sent, and everything
   * else returns false.
   */
  protected boolean handleMessage(PacketBuffer buffer) {
    keepAliveDeadline = System.currentTimeMillis() + getKeepAliveInterval() * 1000;
    keepAliveMisses = 0;

    if (reexchanging && messageType(buffer) == 20) {
      keyState = 0;
      reexchanging = false;
    } else if (reexchanging) {
      return false;
    }
    switch (messageType(buffer)) {
      case 1: {
        // The DISCONNECT message.
        int reason = buffer.readInt();
        String desc = buffer.readStringValue();

        buffer.readStringValue();
        logInfo("Disconnected: [" + reason + "] " + desc);
        disconnect(false, false);
        break;
      }
      case 2: // The IGNORE Message
        break;
      // In state 4 the peer started a re-exchange, so the local KEXINIT goes out first; in state 0
      // it was already sent; any other state throws 13003.
      case 20:
        if (keyState == 4) {
          logInfo("Server requested renegotiation of SSH session keys. Beginning key exchange.");
          sendKexInit();
        } else if (keyState != 0) {
          throw new CryptoException2(13003, "Received unexpected message SSH_MSG_KEXINIT during kex exchange.");
        }
        readKexInit(buffer);
        keyState = 1;
        break;
      // Accepted only in state 3. After onNewKeys, and sendLocalNewKeys when putty is set, the
      // keys are in use: the byte counter restarts, channels blocked by key exchange resume,
      // windows exhausted during the exchange are topped up and queued packets are replayed.
      case 21: {
        if (keyState != 3) {
          throw new CryptoException2(13003, "Received unexpected message SSH_MSG_NEWKEYS.");
        }
        onNewKeys();
        if (putty) {
          sendLocalNewKeys();
        }
        logInfo("Key exchange complete.");
        keyState = 4;
        bytesSinceKeyExchange = 0;

        resumeChannels(2);
        StringEnumeration values = ArrayUtil.elementsOf(channels.values());

        while (values.hasMore()) {
          SshChannel channel = (SshChannel)values.nextKey();

          if (channel.getWindow() <= 0) {
            sendWindowAdjust(channel);
          }
        }
        processPendingPackets();
        break;
      }
      // Only the keep-alive request is handled, answered with REQUEST_FAILURE (82) when a reply is
      // wanted; any other request restores the read position and is left for the caller.
      case 80: {
        int offset = buffer.getPosition();

        String requestName = buffer.readStringValue();
        boolean wantReply = buffer.readBoolean();

        if (!StringUtil.sameName(requestName, "keepalive@openssh.com")) {
          buffer.setPosition(offset);
          return false;
        }
        if (wantReply) {
          sendPacket(newPacket((byte)82));
        }
        break;
      }
      // Ignored unless acceptRemoteChannels is set. handleChannelOpen leaves nextChannelId on the
      // new channel's id, which is how the channel is found here to apply the default idle timeout
      // and fire onChannelReady.
      case 90: {
        if (!acceptRemoteChannels) {
          return false;
        }
        handleChannelOpen(buffer);

        SshChannel channel = null;

        try {
          channel = getChannel("" + nextChannelId);
          if (getIdleTimeout() > 0) {
            channel.setPendingBytes(getIdleTimeout());
            channel.setLastActivity(System.currentTimeMillis() + channel.getPendingBytes() * MILLIS_PER_SECOND);
          }
        } catch (CryptoException2 ex) {
          reportError(ex);
        }
        if (channel != null) {
          onChannelReady(channel);
        }
        break;
      }
      case 93: {
        SshChannel channel = channelFor(buffer, false);

        if (channel != null) {
          onWindowAdjust(channel, buffer.readInt());
        }
        break;
      }
      // Held back until keys are in use. Data goes to processInput when the channel has a minimum
      // read size, to the channel's onMessage when it is active, and otherwise to onChannelData.
      case 94: {
        if (keyState != 4) {
          return false;
        }
        SshChannel channel = channelFor(buffer, true);

        if (channel != null) {
          if (channel.getPendingBytes() > 0) {
            channel.setLastActivity(System.currentTimeMillis() + channel.getPendingBytes() * MILLIS_PER_SECOND);
          }
          if (channel.getMinReadSize() > 0) {
            channel.processInput(buffer.readSizedBytes());
          } else if (channel.active) {
            channel.onMessage(buffer);
          } else {
            onChannelData(channel, buffer);
          }
        }
        break;
      }
      case 95: {
        SshChannel channel = channelFor(buffer, true);

        if (channel != null) {
          onExtendedData(channel, buffer);
        }
        break;
      }
      case 96: {
        SshChannel channel = channelFor(buffer, false);

        if (channel != null) {
          logInfo("Reached end of data channel [" + channel.getChannelId() + "].");
          onChannelEof(channel);
        }
        break;
      }
      // The peer closed the channel: the local EOF and CLOSE reply is sent before the entry is
      // removed by its local id and onChannelClose fires.
      case 97: {
        SshChannel channel = channelFor(buffer, false);

        if (channel != null) {
          closeChannel(channel);
          channels.remove("" + channel.getLocalId());
          logInfo("SSH channel [" + channel.getChannelId() + "] closed.");
          onChannelClose(channel);
        }
        break;
      }
      // A winadj request with puttyCompatible set sets keyRenegotiationThreshold to 0, which stops
      // threshold-driven re-exchange; keep-alives are accepted; other types go to
      // onChannelRequestWithReply, which sets includeBuffer[0] to accept. The reply is
      // CHANNEL_SUCCESS (99) or CHANNEL_FAILURE (100), and accepted non-keep-alive requests then
      // reach onChannelRequest.
      case 98: {
        SshChannel channel = channelFor(buffer, false);

        if (channel != null) {
          String requestType = buffer.readStringValue();
          boolean wantReply = buffer.readBoolean();
          boolean[] includeBuffer = { false };
          boolean isKeepAlive = requestType.equalsIgnoreCase("keepalive@openssh.com");

          if (puttyCompatible && requestType.equalsIgnoreCase("winadj@putty.projects.tartarus.org")) {
            keyRenegotiationThreshold = 0;
          } else if (isKeepAlive) {
            includeBuffer[0] = true;
          } else {
            onChannelRequestWithReply(channel, requestType, buffer, includeBuffer);
          }
          if (wantReply) {
            PacketBuffer response = null;

            if (includeBuffer[0]) {
              response = newPacket((byte)99);
            } else {
              response = newPacket((byte)100);
            }
            response.appendInt(channel.getInitialWindow());
            channel.sendMessage(response);
          }
          if (includeBuffer[0] && !isKeepAlive)
            onChannelRequest(channel, requestType, buffer);
        }
        break;
      }
      default:
        return false;
    }
    return true;
  }

  /**
   * Replays queued packets in order after new keys take effect. REQUEST_FAILURE (82) packets are
   * passed over, and the loop stops after the first other packet handleMessage does not take; the
   * finally block removes each examined packet, including that last one.
   */
  private void processPendingPackets() {
    PacketBuffer packet = null;

    synchronized (lock) {
      while (incomingPackets.size() > 0) {
        try {
          packet = (PacketBuffer)incomingPackets.elementAt(0);
          if (!handleMessage(packet) && messageType(packet) != 82) {
            break;
          }
        } finally {
          incomingPackets.removeElementAt(0);
        }
      }
    }
  }

  /**
   * Starts fresh zlib streams in both directions, each with its header handled anew.
   */
  protected void initCompression() {
    inDecompressor = new Lz77Decompressor();
    inDecompressBuffer = new byte[65536];
    inZlibHeaderSeen = false;
    outCompressor = new Lz77Compressor();
    outCompressBuffer = new byte[65536];
    zlibHeaderWritten = false;
  }

  /**
   * Appends the bytes at inRead, turning an overrun of inBuffer into 1015, then decrypts what it
   * can: AEAD ciphers process everything new, block ciphers only whole blocks. Example with
   * 16-byte blocks, inDecrypted 16 and inRead 40: 16 more bytes are decrypted and 8 wait for the
   * next call.
   */
  private void receiveBytes(byte[] data, int dataOffset, int size) throws Exception {
    try {
      System.arraycopy(data, dataOffset, inBuffer, inRead, size);
    } catch (Exception ex) {
      String err = "Packet processing failed: " + CryptoException2.messageOf(ex);

      throw new CryptoException2(ex, 1015, err);
    }
    inRead += size;
    if (isGcmIncoming()) {
      inDecrypted += ((PacketCipher)inCipher).processPacket(gcmIvIn, inBuffer, inDecrypted, inRead - inDecrypted, inBuffer, inDecrypted);
    } else if (inCipher != null) {
      int length = ((inRead - inDecrypted) / inBlockSize) * inBlockSize;

      if (length > 0) {
        try {
          inDecrypted += cipherProcess(inCipher, gcmIvIn, inBuffer, inDecrypted, length, inBuffer, inDecrypted);
        } catch (Exception ex) {
          String err = "Packet decryption failed: " + CryptoException2.messageOf(ex);

          throw new CryptoException2(1015, err);
        }
      }
    }
  }

  /**
   * Processes incoming data received from the remote peer.
   */
  @Override
  public void processIncoming(byte[] data, boolean urgent) {
    try {
      if (logDebug) {
        debugLog("Received " + data.length + " bytes:\r\n" + toHexString(data));
        debugLog("Parameters:\r\n  SingleLineMode:  " + isSingleLineMode() + "\r\n  ProcessState:    " + processState + "\r\n  InRead:          " +
          inRead + "\r\n  InDecrypted:     " + inDecrypted + "\r\n  InPacketLength:  " + inPacketLength + "\r\n  BlockSize:       " +
          inBlockSize + "\r\n  InMacLength:     " + inMacLength + "\r\n  InMacIndex:      " + inMacIndex + "\r\n");
      }

      if (isSingleLineMode()) {
        return;
      }

      int offset = 0;
      int remaining = data.length;

      while (remaining > 0) {
        // Resets the per-packet counters; for ETM the MAC starts with the sequence number so the
        // clear length and ciphertext can be added as they arrive.
        if (processState == PROCESS_STATE_IDLE) {
          inMacIndex = 0;
          inDecrypted = 0;
          inRead = 0;
          inPacketLength = 0;
          if (inEtm) {
            inMac.reset();
            byte[] sequenceBytes = StringUtil.intBytes(inSeq);

            inMac.processBytes(sequenceBytes, 0, sequenceBytes.length, sequenceBytes, 0);
            processState = PROCESS_STATE_DO_ETM;
          } else {
            processState = PROCESS_STATE_READ_HEADER;
          }
          continue;
        }
        if (processState == PROCESS_STATE_DO_ETM) {
          // the length field of an encrypt-then-mac packet is not encrypted
          int currentLength = Math.min(4 - inRead, remaining);

          // Length bytes go into the MAC and count as decrypted, since ETM never encrypts them.
          // Once all four are in, the buffer is replaced by one of exactly inPacketLength bytes.
          inMac.processBytes(data, offset, currentLength, inBuffer, inRead);
          inRead += currentLength;
          inDecrypted += currentLength;
          remaining -= currentLength;
          offset += currentLength;
          if (inRead < 4) {
            continue;
          }
          inPacketLength = StringUtil.readInt(inBuffer, 0) + 4;
          if (logDebug) {
            debugLog("ETM Header Read(" + inRead + ") bytes, Packet Length: " + inPacketLength);
          }
          checkPacketLength(inPacketLength);

          byte[] buffer = new byte[inPacketLength];

          System.arraycopy(inBuffer, 0, buffer, 0, 4);
          inBuffer = buffer;
          processState = PROCESS_STATE_READ_BODY;
          continue;
        }
        // The first block, or 4 bytes for AEAD, must be in and decrypted before the length field
        // can be read. Example with 16-byte blocks: 10 bytes wait, 6 more complete the header and
        // the length is read from offset 0. AEAD ciphers report the length themselves.
        if (processState == PROCESS_STATE_READ_HEADER) {
          int headerLength = isGcmIncoming() ? 4 : inBlockSize;
          int readCount = Math.min(remaining, headerLength - inRead);

          receiveBytes(data, offset, readCount);
          offset += readCount;
          remaining -= readCount;
          if (inRead < headerLength) {
            continue;
          }
          if (isGcmIncoming()) {
            inPacketLength = ((PacketCipher)inCipher).getPacketLength();
          } else {
            inPacketLength = StringUtil.readInt(inBuffer, 0) + 4;
          }
          if (logDebug) {
            debugLog("Header Read(" + inRead + ") bytes, Decrypted(" + inDecrypted + ") bytes:\r\n" +
              hexDump(inBuffer, 0, inRead) + "\r\nPacket Length: " + inPacketLength);
          }
          checkPacketLength(inPacketLength);

          if (inPacketLength > inBuffer.length) {
            byte[] buffer = new byte[inPacketLength];

            System.arraycopy(inBuffer, 0, buffer, 0, inRead);
            inBuffer = buffer;
          }
          processState = PROCESS_STATE_READ_BODY;
        }
        // For ETM the ciphertext goes into the MAC before receiveBytes decrypts it in place.
        if (processState == PROCESS_STATE_READ_BODY) {
          int currentLength = Math.min(remaining, inPacketLength - inRead);

          if (inEtm) {
            inMac.processBytes(data, offset, currentLength, data, offset);
          }
          receiveBytes(data, offset, currentLength);
          offset += currentLength;
          remaining -= currentLength;
          if (logDebug) {
            debugLog("Body Read(" + inRead + ") bytes, Decrypted(" + inDecrypted + ") bytes:\r\n" + hexDump(inBuffer, 0, inRead));
          }
          if (inRead < inPacketLength) {
            continue;
          }
          processState = PROCESS_STATE_COMPLETE;
        }

        // The tag follows the packet and may be split across calls; inMacIndex remembers how much
        // has arrived.
        if (inMacLength > 0) {
          int currentLength = Math.min(remaining, inMacLength - inMacIndex);

          System.arraycopy(data, offset, inMacBuffer, inMacIndex, currentLength);
          inMacIndex += currentLength;
          offset += currentLength;
          remaining -= currentLength;
        }
        if (inMacIndex < inMacLength) {
          continue;
        }
        // Without ETM the MAC covers the sequence number and the decrypted packet; only the first
        // inMacLength bytes are compared, so truncated MACs work. A mismatch throws 1015.
        if (inMac != null) {
          if (!inEtm) {
            inMac.reset();
            byte[] sequenceBytes = StringUtil.intBytes(inSeq);

            inMac.processBytes(sequenceBytes, 0, sequenceBytes.length, sequenceBytes, 0);
            inMac.processBytes(inBuffer, 0, inPacketLength, inBuffer, 0);
          }
          inMac.doFinal(BaseParser.EMPTY_BYTES, 0, 0);

          byte[] mac = CryptoUtils.computeMac(inMac);

          for (int i = 0; i < inMacLength; i++) {
            if (mac[i] != inMacBuffer[i]) {
              String err = "SSH packet verification failed: HMAC mismatch (sequence number " + inSeq + ").";

              throw new CryptoException2(1015, err);
            }
          }
        }
        inSeq++;
        // process packet...
        int paddingLength = ((inBuffer[4]) & 0xFF) + (isGcmIncoming() ? 16 : 0);
        byte[] payload = StringUtil.copyRange(inBuffer, 5, inPacketLength - paddingLength - 5);

        if (inDecompressor != null) {
          int offset2 = 0;

          // Checks the two zlib header bytes on the first compressed packet: method 8, window
          // field at most 7, no preset dictionary, and (byte0 × 256 + byte1) divisible by 31.
          // Example: 78 9C gives 30876 = 31 × 996, so the header this class writes passes.
          if (!inZlibHeaderSeen) {
            int code0 = payload[0] & 0xFF;
            int code1 = payload[1] & 0xFF;
            String errorDescription = null;

            if ((code0 & 0x0F) != 8) {
              errorDescription = "Unsupported compression algorithm, or stream is not in zlib format.";
            } else if (code0 > 0x7F) {
              errorDescription = "Unsupported LZ77 window size.";
            } else if ((code1 & 0x20) == 0x20) {
              errorDescription = "Dictionaries are not supported.";
            } else {
              int indicator = (code0 << 8) + code1;

              if (indicator % 31 != 0)
                errorDescription = "FCHECK value is incorrect.";
            }
            if (errorDescription != null) {
              throw new CryptoException2(1016, errorDescription);
            }
            inZlibHeaderSeen = true;
            offset2 = 2;
          }
          // Inflates into the 64 KiB buffer until the decompressor reports no remaining output.
          inDecompressor.setInput(payload, offset2, payload.length - offset2);
          int decompressedOffset = 0;
          do {
            decompressedOffset += inDecompressor.inflate(
              inDecompressBuffer,
              decompressedOffset,
              inDecompressBuffer.length - decompressedOffset
            );
          } while (inDecompressor.remainingOutput() > 0);
          payload = StringUtil.copyRange(inDecompressBuffer, 0, decompressedOffset);
        }
        // State returns to idle before dispatch so the next packet starts fresh; handled packets
        // are consumed, the rest are queued, then waiters are woken.
        processState = PROCESS_STATE_IDLE;
        PacketBuffer newPacket = new PacketBuffer(payload);

        newPacket.readByte(); // skip packet type
        logPacket(newPacket, false);
        if (!handleMessage(newPacket)) {
          incomingPackets.addElement(newPacket);
        }
        ArrayUtil.notifyLock(lock);
        // Incoming bytes count toward the threshold; once reached, a KEXINIT is sent unless a
        // re-exchange or a send is already under way, and reexchanging holds back ordinary traffic
        // until the peer's KEXINIT arrives.
        if (keyState == 4) {
          bytesSinceKeyExchange += inPacketLength;
          if (bytesSinceKeyExchange >= keyRenegotiationThreshold && keyRenegotiationThreshold > 0) {
            if (!reexchanging && !sendingPacket) {
              logInfo("Key renegotiation threshold exceeded. Beginning key renegotiation.");
              sendKexInit();
              reexchanging = true;
              keyState = 4;
            }
          }
        }
      }
    } catch (Exception ex) {
      if (ex instanceof CryptoException2) {
        disconnect(ex);
      } else {
        disconnect(new CryptoException2(ex));
      }
    }
  }

  /**
   * Accepts lengths from 5 up to max(maxWindowSize, 1048576) + 65536; with defaults the limit is
   * 1114112. The value checked includes the 4-byte length field.
   */
  private void checkPacketLength(int length) {
    long limit = (long)Math.max(maxWindowSize, 1048576) + 65536L;

    if (length < 5 || length > limit) {
      throw new CryptoException2(1015, "SSH packet verification failed: invalid packet length " + length + ".");
    }
  }

  private boolean isGcmOutgoing() {
    return outCipher instanceof PacketCipher;
  }

  private boolean isGcmIncoming() {
    return inCipher instanceof PacketCipher;
  }

  /**
   * Ciphers that carry their own authentication tag, so readKexInit sets their MAC to none and
   * deriveKeys derives no MAC key.
   */
  private boolean isGcmCipher(String cipherName) {
    return cipherName.equals("aes128-gcm@openssh.com") || cipherName.equals("aes256-gcm@openssh.com") || cipherName.equals("chacha20-poly1305@openssh.com");
  }

  /**
   * Returns a copy of a user authentication request with the password bytes replaced by '*' for
   * logging; requests without a method or with another method return the original array unchanged.
   */
  private byte[] maskPassword(byte[] data, int packetIndex) {
    byte[] newData = new byte[data.length];

    System.arraycopy(data, 0, newData, 0, newData.length);

    PacketBuffer packet = new PacketBuffer(newData);

    packet.skip(packetIndex);
    packet.readByte(); // message type
    packet.readStringValue(); // user name
    packet.readStringValue(); // service

    if (packet.remaining() == 0)
      return data;
    String method = packet.readStringValue();

    if (!method.equals("password"))
      return data;
    packet.readBoolean();
    int length = packet.readInt();

    for (int i = 0; i < length; i++) {
      newData[packet.getPosition() + i] = '*';
    }
    return newData;
  }

  /**
   * Writes a header line when logLevel is above 1 and includes the bytes at level 3.
   */
  private void logPacket(PacketBuffer packet, boolean isOutgoing) {
    if (logLevel > 1) {
      writeLog(logLevel, formatPacket(packet, isOutgoing, logLevel == 3), "Info");
    }
  }

  private void logAlgorithms(
    boolean local,
    String[] kex,
    String[] hostKeys,
    String[] encryption,
    String[] macs,
    String[] compression
  ) {
    String message = local ? "Local Key Exchange Algorithms: " : "Remote Key Exchange Algorithms: ";

    message += "\r\n    Key exchange algorithms: \r\n        " + StringUtil.join(kex, ",\r\n        ");
    message += "\r\n    Server host key algorithms: \r\n        " + StringUtil.join(hostKeys, ",\r\n        ");
    message += "\r\n    Encryption algorithms: \r\n        " + StringUtil.join(encryption, ",\r\n        ");
    message += "\r\n    MAC algorithms: \r\n        " + StringUtil.join(macs, ",\r\n        ");
    message += "\r\n    Compression algorithms: \r\n        " + StringUtil.join(compression, ",\r\n        ");
    logAt(2, message);
  }

  /**
   * Outgoing packets carry the type at offset 5 and incoming ones at 0. Password masking applies
   * to user authentication requests when enabled, channel data bytes are left out unless
   * logChannelData is set, and the spacing after the type number aligns names for one-, two- and
   * three-digit codes.
   */
  private String formatPacket(PacketBuffer packet, boolean isOutgoing, boolean dumpBody) {
    LogBuilder builder = new LogBuilder();
    String packetName = "";
    int offset = 0;

    if (isOutgoing) {
      offset = 5;
    }

    byte[] data = packet.getData();

    if (isPasswordMasked() && data[offset] == 50) { // user authentication request
      data = maskPassword(data, offset);
    }

    byte messageCode = data[offset];

    switch (messageCode) {
      case 20:
        packetName = "SSH_MSG_KEXINIT";
        break;
      case 1:
        packetName = "SSH_MSG_DISCONNECT";
        break;
      case 2:
        packetName = "SSH_MSG_IGNORE";
        break;
      case 3:
        packetName = "SSH_MSG_UNIMPLEMENTED";
        break;
      case 4:
        packetName = "SSH_MSG_DEBUG";
        break;
      case 5:
        packetName = "SSH_MSG_SERVICE_REQUEST";
        break;
      case 6:
        packetName = "SSH_MSG_SERVICE_ACCEPT";
        break;
      case 60:
        packetName = "SSH_MSG_USERAUTH_PK_OK (or SSH_MSG_USERAUTH_INFO_REQUEST)";
        break;
      case 61:
        packetName = "SSH_MSG_USERAUTH_INFO_RESPONSE";
        break;
      case 21:
        packetName = "SSH_MSG_NEWKEYS";
        break;
      case 30:
        packetName = "SSH_MSG_KEXDH_INIT";
        break;
      case 31:
        packetName = "SSH_MSG_KEXDH_REPLY";
        break;
      case 32:
        packetName = "SSH_MSG_KEX_DH_GEX_INIT";
        break;
      case 33:
        packetName = "SSH_MSG_KEX_DH_GEX_REPLY";
        break;
      case 34:
        packetName = "SSH_MSG_KEX_DH_GEX_REQUEST";
        break;
      case 50:
        packetName = "SSH_MSG_USERAUTH_REQUEST";
        break;
      case 51:
        packetName = "SSH_MSG_USERAUTH_FAILURE";
        break;
      case 52:
        packetName = "SSH_MSG_USERAUTH_SUCCESS";
        break;
      case 53:
        packetName = "SSH_MSG_USERAUTH_BANNER";
        break;
      case 63:
        packetName = "SSH_MSG_USERAUTH_GSSAPI_EXCHANGE_COMPLETE";
        break;
      case 64:
        packetName = "SSH_MSG_USERAUTH_GSSAPI_ERROR";
        break;
      case 65:
        packetName = "SSH_MSG_USERAUTH_GSSAPI_ERRTOK";
        break;
      case 66:
        packetName = "SSH_MSG_USERAUTH_GSSAPI_MIC";
        break;
      case 90:
        packetName = "SSH_MSG_CHANNEL_OPEN";
        break;
      case 99:
        packetName = "SSH_MSG_CHANNEL_SUCCESS";
        break;
      case 91:
        packetName = "SSH_MSG_CHANNEL_OPEN_CONFIRMATION";
        break;
      case 100:
        packetName = "SSH_MSG_CHANNEL_FAILURE";
        break;
      case 92:
        packetName = "SSH_MSG_CHANNEL_OPEN_FAILURE";
        break;
      case 93:
        packetName = "SSH_MSG_CHANNEL_WINDOW_ADJUST";
        break;
      case 94:
        packetName = "SSH_MSG_CHANNEL_DATA";
        break;
      case 95:
        packetName = "SSH_MSG_CHANNEL_EXTENDED_DATA";
        break;
      case 96:
        packetName = "SSH_MSG_CHANNEL_EOF";
        break;
      case 97:
        packetName = "SSH_MSG_CHANNEL_CLOSE";
        break;
      case 98:
        packetName = "SSH_MSG_CHANNEL_REQUEST";
        break;
      case 80:
        packetName = "SSH_MSG_GLOBAL_REQUEST";
        break;
      case 81:
        packetName = "SSH_MSG_REQUEST_SUCCESS";
        break;
      case 82:
        packetName = "SSH_MSG_REQUEST_FAILURE";
        break;
      default:
        packetName = "Unknown";
        break;
    }

    boolean packetBody = dumpBody;

    if (messageCode == 94 && !logChannelData) {
      packetBody = false;
    }

    String spaces = "";

    if (messageCode >= 100) {
      spaces = "";
    } else if (messageCode >= 10) {
      spaces = " ";
    } else {
      spaces = "  ";
    }

    builder.appendFormat("[SSH] %s packet type (%d)%s%s.", isOutgoing ? "Outgoing" : "Incoming", Byte.valueOf(messageCode), spaces, packetName);
    if (packetBody) {
      builder.append("\r\n");
      builder.appendRange(data, offset, data.length - offset);
    }
    return builder.build();
  }

  /**
   * Adds CRLF when missing so each debug entry ends a line.
   */
  private void debugLog(String message) {
    if (logDebug) {
      logMessage("[Debug] " + (!message.endsWith("\r\n") ? (message + "\r\n") : message));
    }
  }

  private String toHexString(byte[] data) {
    return hexDump(data, 0, data.length);
  }

  /**
   * Sixteen bytes per line, each as hex followed by a space; reading stops at the array end even
   * if length asks for more.
   */
  private String hexDump(byte[] data, int offset, int length) {
    StringBuffer result = new StringBuffer();
    int upperBound = Math.min(data.length, length + offset);
    int index = offset;

    while (index < upperBound) {
      for (int i = 0; i < 16 && index < upperBound; i++, index++) {
        result.append(StringUtil.toHex(data[index], 1, true));
        result.append(" ");
      }
      result.append("\r\n");
    }
    return result.toString();
  }

  /**
   * Logs an informational message.
   */
  public void logInfo(String message) {
    logAt(1, message);
  }

  /**
   * Writes the message to the log at the given level and passes it to logMessage.
   */
  public void logAt(int level, String message) {
    // The level filter applies only to the log write; logMessage receives every message.
    log(level, message, "Info");
    logMessage(message);
  }

  public void log(int level, String message, String messageType) {
    if (level > logLevel) {
      return;
    }
    writeLog(level, message, messageType);
  }

  protected static boolean isX509Algorithm(String algorithm) {
    if (StringUtil.isEmpty(algorithm))
      return false;
    return algorithm.equalsIgnoreCase("x509v3-sign-rsa") || algorithm.equalsIgnoreCase("x509v3-sign-dss");
  }

  @Override
  public void onError(int errorCode, String message) {
    super.onError(errorCode, message);
    keepAliveMisses = 0;
    keyState = 0;
  }

  @Override
  public void onWarning(int warnCode, String message) {
    super.onWarning(warnCode, message);
    keepAliveMisses = 0;
  }

  @Override
  public void onTimeout() {
    resumeChannels(1);
  }

  /**
   * Called from the constructor after the fields have been reset.
   */
  protected void onInit() {
  }

  /**
   * Called before the exchange hash is computed.
   */
  public abstract void prepareExchangeHash();

  /**
   * Called when the remote SSH_MSG_NEWKEYS message is received.
   */
  protected abstract void sendLocalNewKeys() throws CryptoException2;

  /**
   * Called when SSH_MSG_NEWKEYS is received.
   */
  protected abstract void onNewKeys() throws CryptoException2;

  /**
   * Negotiates a common algorithm between the local and the remote list.
   */
  protected abstract String negotiateAlgorithm(String[] local, String[] remote);

  /**
   * Fired when channel data is received.
   */
  protected abstract void onChannelData(SshChannel ch, PacketBuffer packet);

  /**
   * Fired after a channel request has been accepted.
   */
  protected abstract void onChannelRequest(SshChannel channel, String requestName, PacketBuffer packet);

  /**
   * Fired when a channel request is received; set accepted[0] to accept it.
   */
  protected abstract void onChannelRequestWithReply(SshChannel channel, String requestName, PacketBuffer packet, boolean[] accepted);

  /**
   * Fired when a channel open packet is received.
   */
  protected abstract void onChannelOpen(String channelId, String channelType, byte[] packet, boolean[] allowed);

  /**
   * Receives the public value computed from the Diffie-Hellman private value.
   */
  public abstract void setDhRemoteValue(BigInteger value);

  /**
   * Fired when extended data is received for an open channel.
   */
  protected void onExtendedData(SshChannel ch, PacketBuffer packet) {
  }

  /**
   * Fires after an SSH channel has been closed.
   */
  protected abstract void onChannelClose(SshChannel ch);

  /**
   * Receives the local KEXINIT payload.
   */
  public abstract void onLocalKexInit(byte[] payload);

  /**
   * Fired when a channel has been opened.
   */
  protected abstract void onChannelOpened(SshChannel channel);

  /**
   * Receives the remote KEXINIT payload.
   */
  public abstract void onRemoteKexInit(byte[] payload);

  /**
   * Default does nothing; handleMessage calls it on SSH_MSG_CHANNEL_EOF.
   */
  protected void onChannelEof(SshChannel channel) {
  }

  /**
   * Called when a channel can accept writes again; the default does nothing.
   */
  protected void onChannelReady(SshChannel channel) {
  }

  /**
   * Receives versionString just before it is sent.
   */
  public abstract void onLocalVersion(String version);

  /**
   * Receives all lines read up to and including the identification line, joined by CRLF.
   */
  public abstract void onRemoteVersion(String version);

  /**
   * Receives every message passed to logAt, whatever the log level.
   */
  public abstract void logMessage(String message);
}

package NorviNix;

import java.util.Vector;

class SslConnection2
{
	// EC point formats offered: uncompressed only
	public static final int[] EC_POINT_FORMATS = {0};
	/**
	 * Selects the role: a client sends its hello from startHandshake, while a server sets state 2
	 * and waits, and only a server accepts records in the SSLv2 hello format.
	 */
	private boolean isClient                     = true;
	/**
	 * Serializes writeApplicationData callers so the chunks of two writes are never interleaved on
	 * the wire.
	 */
	private Object appLock                       = new Object();
	/**
	 * Guards only the joining of partialRecord with new input in processInput; record processing
	 * itself runs outside the lock.
	 */
	private Object recordLock                    = new Object();
	/**
	 * Tail of the previous input that did not hold a whole record, set by saveRemainder and placed
	 * in front of the next input.
	 */
	private byte[] partialRecord                 = null;
	/**
	 * Context used to encrypt outgoing and decrypt incoming records; null until the first key
	 * switch, so records before that are plaintext.
	 */
	private TlsContext activeState               = null;
	/**
	 * Context under negotiation, holding randoms, version, cipher suite, key exchange and master
	 * secret until the keys are switched.
	 */
	private TlsContext pendingState              = null;
	/**
	 * Handshake progress code checked by each process method before it accepts a message; 0 after
	 * a client hello is sent, 2 for a server awaiting a hello, 10 complete, 20 closed.
	 */
	private int handshakeState                   = 0;
	/**
	 * Transcript of handshake messages in wire order; ClientHello resets it, except on a TLS 1.3
	 * retry, and logNegotiatedParameters drops it.
	 */
	private DataBuffer handshakeBuffer           = null;
	private boolean authenticateClients          = false;
	private SslCertificate localCertificate      = null;
	/**
	 * Client-side session offered for resumption by newPendingState and matched against the
	 * ServerHello session id; sendChangeCipherSpec replaces it after each full handshake.
	 */
	private SslSession resumableSession          = null;
	private boolean allowSessionResume           = true;
	private boolean readFullChain                = false;
	/**
	 * True when the current TLS 1.2 handshake reuses a session; together with isClient it decides
	 * which side sends ChangeCipherSpec and Finished after receiving Finished.
	 */
	private boolean resumingSession              = false;
	/**
	 * Server-side session cache used by storeSession and lookupSession; when null the server never
	 * resumes a session.
	 */
	private SessionCache sessionStore            = null;
	/**
	 * Bit mask of enabled versions, tested two bits per version (0x30, 0xC0, 0x300, 0xC00, 0x3000)
	 * with either bit enabling it; 65535 sets every pair.
	 */
	private int enabledProtocols                 = 65535;
	private String serverName                    = null;
	/**
	 * While non-null, writeRecord appends to this buffer instead of sending, so a whole flight
	 * leaves in one transport send through flushPendingBuffer.
	 */
	private DataBuffer pendingOutput             = null;
	private String cipherSuiteFilter             = "*";
	/**
	 * Application bytes that the transport's receive did not accept yet; storeUnprocessed retries
	 * them before newer data to keep the order.
	 */
	private byte[] leftoverData                  = null;
	/**
	 * Start of a handshake message whose declared length runs past its record; processRecord joins
	 * it with the body of the next record.
	 */
	private byte[] partialHandshake              = null;
	/**
	 * Passed to CertificateValidator; when bit 0x80000000 is set the client passes an empty host
	 * name instead of serverName.
	 */
	private int verifyFlags                      = 0;
	private boolean allowRenegotiation           = true;
	private String signatureAlgorithmList        = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
	/**
	 * Comma-separated ALPN names the client offers; when empty no ALPN extension is sent and an
	 * ALPN answer in EncryptedExtensions fails the handshake.
	 */
	private String applicationProtocols          = "";
	/**
	 * ALPN name picked by the server as read from EncryptedExtensions or the ServerHello; reset to
	 * empty by startHandshake.
	 */
	private String negotiatedProtocol            = "";
	private boolean allowWeakDh                  = false;
	private int dhKeySize                        = 1024;
	private String supportedGroups               = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
	private boolean encryptionEnabled            = true;
	private boolean debugLogging                 = false;
	private boolean traceRecords                 = false;
	private String certificateKeyAlias           = "";
	private String certificateAuthorityName      = "";
	/**
	 * Set from the negotiated version; switches record framing to hidden inner content types,
	 * per-record nonces from iv XOR sequence, and the TLS 1.3 message flow.
	 */
	private boolean useTls13                     = false;
	/**
	 * Versions listed in the client's last supported_versions extension; a TLS 1.3 ServerHello
	 * must name one of them.
	 */
	private Vector enabledVersions               = new Vector();
	/**
	 * Suites offered in the client's last ClientHello; the TLS 1.3 ServerHello's suite must be
	 * among them.
	 */
	private int[] enabledCipherSuites            = new int[0];
	private String signatureSchemesTls13         = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448";
	private String supportedGroupsTls13          = "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
	/**
	 * Groups for which the client generates key shares; the full offered group list comes from
	 * supportedGroupsTls13.
	 */
	private String keyShareGroups                = "ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
	/**
	 * KeyExchange objects generated for the client's key shares; the one whose group the server
	 * picks becomes pendingState.keyExchange.
	 */
	private Vector clientKeyShares               = new Vector();
	private Vector allGroupIds                   = new Vector();
	/**
	 * Raw bytes appended after all other client extensions, counted in the extension block length.
	 */
	private byte[] extraHelloData                = ByteConstants.EMPTY;
	private String trustStoreName                = "";
	private boolean plaintextMode                = false;
	/**
	 * Exception handed to the last onHandshakeEnd call, null after a successful handshake; set
	 * only when the log listener is an SslHandshakeListener.
	 */
	protected SslException lastError             = null;
	private SslTransport transportCallback       = null;
	private SslEventListener logListener         = null;
	private SslConnectionListener certificateListener = null;

	public SslConnection2(boolean isClient, int verifyFlags)
	{
		this.isClient = isClient;
		this.verifyFlags = verifyFlags;
	}
	
	public void setLocalCertificate(SslCertificate cert)
	{
		localCertificate = cert;
	}
	
	public void setAuthenticateClients(boolean z)
	{
		authenticateClients = z;
	}
	
	/**
	 * Returns the client's resumable SslSession, which setSession accepts back on another
	 * connection; it is null until a ChangeCipherSpec has been sent.
	 */
	public Object getSessionCache()
	{
		return resumableSession;
	}
	
	/**
	 * Objects that are not SslSession instances are ignored and leave the current session in
	 * place.
	 */
	public void setSession(Object session)
	{
		if(session instanceof SslSession)
		{
			resumableSession = (SslSession)session;
		}
	}
	
	public void setSessionStore(SessionCache store)
	{
		sessionStore = store;
	}
	
	public void setEnabledProtocols(int i)
	{
		enabledProtocols = i;
	}
	
	public void setEncryptionEnabled(boolean z)
	{
		encryptionEnabled = z;
	}
	
	public void setSupportedGroups(String value)
	{
		supportedGroups = value;
	}
	
	public void setSignatureAlgorithms(String list)
	{
		signatureAlgorithmList = list;
	}

	public void setSignatureSchemesTls13(String value)
	{
		signatureSchemesTls13 = value;
	}
	
	public void setSupportedGroupsTls13(String value)
	{
		supportedGroupsTls13 = value;
	}
	
	public void setKeyShareGroups(String value)
	{
		keyShareGroups = value;
	}
	
	public void setTraceRecords(boolean z)
	{
		traceRecords = z;
	}

	public void setCertificateKeyAlias(String value)
	{
		certificateKeyAlias = value;
	}
	
	public void setCertificateAuthorityName(String value)
	{
		certificateAuthorityName = value;
	}
	
	public void setApplicationProtocols(String list)
	{
		applicationProtocols = list;
	}
	
	public String getNegotiatedProtocol()
	{
		return negotiatedProtocol;
	}
	
	public void setAllowWeakDh(boolean z)
	{
		allowWeakDh = z;
	}
	
	public void setDhKeySize(int value)
	{
		dhKeySize = value;
	}
	
	/**
	 * Any version counts as enabled when either bit of its two-bit pair is set; for example a mask
	 * of 0x10 enables SSL 3.0.
	 */
	public boolean isSsl3Enabled()
	{
		return(enabledProtocols & 0x30) != 0;
	}
	
	public boolean isTls10Enabled()
	{
		return(enabledProtocols & 0xC0) != 0;
	}
	
	public boolean isTls11Enabled()
	{
		return(enabledProtocols & 0x300) != 0;
	}
	
	public boolean isTls12Enabled()
	{
		return(enabledProtocols & 0xC00) != 0;
	}
	
	public boolean isTls13Enabled()
	{
		return(enabledProtocols & 0x3000) != 0;
	}
	
	public void setServerName(String name)
	{
		serverName = name;
	}
	
	/**
	 * Null or empty input becomes "*"; the stored filter is uppercased before CipherSuite uses it
	 * to pick suites.
	 */
	public void setCipherSuiteFilter(String filter)
	{
		if(filter == null || filter.length() == 0)
		{
			filter = "*";
		}
		
		cipherSuiteFilter = filter.toUpperCase();
	}
	
	public void setSessionResumeAllowed(boolean z)
	{
		allowSessionResume = z;
	}
	
	public boolean isReadFullChain()
	{
		return readFullChain;
	}
	
	public void setReadFullChain(boolean z)
	{
		readFullChain = z;
	}
	
	public void setAllowRenegotiation(boolean z)
	{
		allowRenegotiation = z;
	}
	
	public boolean isRenegotiationAllowed()
	{
		return allowRenegotiation;
	}
	
	public void setExtraHelloData(byte[] data)
	{
		extraHelloData = data;
	}
	
	// 10 = connected, 20 = closed
	public boolean isHandshakeActive()
	{
		int state = handshakeState;
		// Every state other than complete and closed counts as active, including 0 before
		// startHandshake is called, so writers keep waiting in that case.
		return(state != 10) && (state != 20);
	}
	
	/**
	 * Stores the transport, clears both contexts and the negotiated protocol, then either sends
	 * the first client hello or moves a server to state 2 to wait for one; errors are reported
	 * through handleError before being rethrown wrapped.
	 */
	public void startHandshake(SslTransport socket) throws SslException
	{
		transportCallback = socket;
		try
		{
			pendingState = null;
			activeState = null;
			negotiatedProtocol = "";
			if(isClient)
			{
				beginHandshake();
			} else
			{
				// State 2 is the only state in which processRecord accepts an SSLv2-format record
				// and processClientHello accepts a first hello.
				handshakeState = 2;
			}
			
			return;
		} catch(Exception e)
		{
			handleError(e);
			throw new SslException(e);
		}
	}
	
	/**
	 * The first call sends a warning-level close_notify, ignoring send errors, and marks the
	 * connection closed; a call after that only drops the transport reference.
	 */
	public void close()
	{
		if(handshakeState != 20)
		{
			try
			{
				sendAlert(1, 0);
			} catch(Exception e)
			{
			}
			
			handshakeState = 20;
		} else
		{
			transportCallback = null;
		}
	}
	
	/**
	 * Joins any saved partial record with the new bytes, processes every whole record, and leaves
	 * the incomplete tail in partialRecord; a zero length returns without touching that state.
	 */
	public void processInput(byte[] data, int offset, int len) throws SslException
	{
		if(len == 0)
		{
			return;
		}

		DataBuffer r;
		synchronized(recordLock)
		{
			// The copy happens under recordLock so two callers cannot join the same saved tail
			// twice; processRecords later replaces partialRecord through saveRemainder.
			int partialRecordLen = 0;
			if(partialRecord != null)
			{
				partialRecordLen = partialRecord.length;
			}
			
			r = new DataBuffer(partialRecordLen + len);
			if(partialRecordLen > 0)
			{
				r.write(partialRecord);
			}
			
			r.write(data, offset, len);
		}
		
		Exception exception = null;
		try
		{
			processRecords(r);
		} catch(Exception e)
		{
			exception = e;
		}
		
		// Failures are first posted to the transport and, before completion, to the handshake
		// listener, then rethrown with SslException instances passed through unchanged.
		if(exception != null)
		{
			handleError(exception);
			if(exception instanceof SslException)
			{
				throw((SslException)exception);
			}
			
			throw new SslException(exception);
		}

		// A close_notify or fatal alert seen while processing sets state 20; the transport is told
		// only after all records in this input are done.
		if(handshakeState == 20 && transportCallback != null)
		{
			transportCallback.setClosed(true);
		}
	}
	
	/**
	 * Sends application bytes once the handshake is complete, spinning on the transport's doEvents
	 * while it is in progress so incoming handshake records can arrive.
	 */
	public void writeApplicationData(byte[] data, int off, int len, int flags) throws SslException
	{
		synchronized(appLock)
		{
			// Once the connection is closed, the bytes go straight to the transport's send without
			// record framing.
			if(handshakeState == 20 && transportCallback != null)
			{
				transportCallback.send(data, off, len, flags, len);
				return;
			}

			while(isHandshakeActive())
			{
				flushTransport();
			}
			
			try
			{
				sendApplicationChunks(data, off, len, flags);
			} catch(Exception e)
			{
				handleError(e);
				if(e instanceof SslException)
				{
					throw(SslException)e;
				}
				
				throw new SslException(e);
			}
		}
	}
	
	/**
	 * One object may implement both listener interfaces and then fills both fields.
	 */
	public void setListeners(Object listener)
	{
		if(listener instanceof SslEventListener)
		{
			logListener = (SslEventListener)listener;
		}
		
		if(listener instanceof SslConnectionListener)
		{
			certificateListener = (SslConnectionListener)listener;
		}
	}

	// TLS 1.0 and 1.1 need the combined MD5/SHA1 digest support
	private DigestEngine createHashAlgorithm(String hashAlgorithm) throws CryptoException
	{
		boolean legacyTls = false;
		// activeState is checked first so a renegotiation still follows the version in use;
		// pendingState decides during the first handshake.
		if(activeState != null && activeState.isTls() && !activeState.isSsl3() && !activeState.isTls12())
		{
			legacyTls = true;
		}

		if(!legacyTls)
		{
			if(pendingState != null && pendingState.isTls() && !pendingState.isSsl3() && !pendingState.isTls12())
			{
				legacyTls = true;
			}
		}
		
		if(legacyTls)
		{
			return CryptoUtil.createCombinedDigest(hashAlgorithm);
		}
		
		return CryptoUtil.createDigest(hashAlgorithm);
	}
	
	/**
	 * Posts a non-fatal error to the transport without ending the handshake; used for certificate
	 * problems the caller goes on from.
	 */
	private void reportError(int code, String message)
	{
		if(transportCallback != null)
		{
			transportCallback.setError(new SslException(code, message));
		}
	}
	
	/**
	 * Converts any exception to SslException, posts it to the transport and, if the handshake had
	 * not completed, ends it with that error, which also calls handshakeFinished on the transport.
	 */
	private void handleError(Exception exception)
	{
		SslException ssle;
		if(exception instanceof SslException)
		{
			ssle = (SslException)exception;
		} else
		{
			ssle = new SslException(exception);
		}
		
		if(transportCallback != null)
		{
			transportCallback.setError(ssle);
		}
		
		if(handshakeState != 10)
		{
			fireHandshakeEnd(ssle);
		}
	}
	
	private void logMessage(String msg)
	{
		if(logListener != null)
		{
			logListener.log(msg);
		}
	}

	/**
	 * Lets the log listener accept or reject the server certificate through a one-element array
	 * whose starting value is whether validation succeeded; without a listener only errorCode 0 is
	 * accepted.
	 */
	private boolean notifyCertificateValidation(byte[] chain, SslCertificate cert, int errorCode, String errorMsg)
	{
		if(logListener != null)
		{
			boolean[] flag = new boolean[1];
			flag[0] = errorCode == 0;
			String msg;
			if(errorCode != 0)
			{
				// Nonzero codes are shown formatted in brackets before the validator's message,
				// for example "[code] reason".
				msg = "[" + Util.formatErrorCode(errorCode) + "] " + errorMsg;
			} else
			{
				msg = errorMsg;
			}

			logListener.onServerCertificate(chain, cert.getSubject(), cert.getIssuer(), msg, flag);
			return flag[0];
		}
		
		return errorCode == 0;
	}
	
	/**
	 * Tells the listener and the transport that the handshake ended, with null on success;
	 * lastError is updated only for an SslHandshakeListener.
	 */
	private void fireHandshakeEnd(SslException exception)
	{
		if(logListener != null && logListener instanceof SslHandshakeListener)
		{
			SslHandshakeListener cl = (SslHandshakeListener)logListener;
			lastError = exception;
			cl.onHandshakeEnd(exception);
		}
		
		if(transportCallback != null)
		{
			transportCallback.handshakeFinished();
		}
	}
	
	/**
	 * Passes the client's offered suites and signature schemes to the connection listener; the
	 * four one-element arrays are in-out, letting the listener return different certificate store
	 * settings.
	 */
	private void reportHandshakeInfo(String cipherSuites, String signature, int[] bits, String[] publicKey, String[] curve, String[] name)
	{
		if(certificateListener != null)
		{
			certificateListener.onConnectionRequest("", cipherSuites, signature, bits, publicKey, curve, name);
		}
	}
	
	/**
	 * Server-side counterpart of notifyCertificateValidation for client certificates, asking
	 * certificateListener with the same one-element accept flag.
	 */
	private boolean notifyCertificateCheck(byte[] chain, SslCertificate cert, int errorCode, String errorMsg)
	{
		if(certificateListener != null)
		{
			boolean[] flag = new boolean[1];
			flag[0] = errorCode == 0;
			String msg;
			if(errorCode != 0)
			{
				msg = "[" + Util.formatErrorCode(errorCode) + "] " + errorMsg;
			} else
			{
				msg = errorMsg;
			}
			
			certificateListener.onClientCertificate("", chain, cert.getSubject(), cert.getIssuer(), msg, flag);
			return flag[0];
		}
		
		return errorCode == 0;
	}

	/**
	 * Lets the transport run its event processing, which delivers incoming records while writers
	 * wait for the handshake.
	 */
	private void flushTransport()
	{
		if(transportCallback != null)
		{
			transportCallback.doEvents();
		}
	}
	
	/**
	 * Starts buffering output so the records of one flight are collected; 16384 is only the
	 * starting capacity.
	 */
	private void createPendingBuffer()
	{
		pendingOutput = new DataBuffer(16384);
	}
	
	/**
	 * The field is cleared before writeRecord is called so the collected bytes are sent rather
	 * than appended back to the same buffer.
	 */
	private void flushPendingBuffer() throws Exception
	{
		DataBuffer record = pendingOutput;
		pendingOutput = null;
		writeRecord(record);
	}
	
	/**
	 * Splits application data into records of at most 16384 plaintext bytes and notifies the
	 * transport after each record depending on flags.
	 */
	private void sendApplicationChunks(byte[] data, int offset, int length, int flags) throws Exception
	{
		int chunkLen;
		byte[] subData;
		while(length > 0)
		{
			// 16384 bytes is the largest plaintext a record may carry; a 40000-byte write becomes
			// records of 16384, 16384 and 7232 bytes.
			chunkLen = Math.min(16384, length);
			// A renegotiation may start between chunks, so each chunk waits again until the
			// handshake is finished.
			while(isHandshakeActive())
			{
				flushTransport();
			}

			sendRecordBytes((byte)23, activeState.version, data, offset, chunkLen);
			// Flag 2 hands the transport a copy of each chunk just sent, flag 3 sends a null
			// notification, and other flags send none.
			if(flags == 2 && transportCallback != null)
			{
				subData = Util.copyOf(data, offset, chunkLen);
				transportCallback.dataSent(subData);
			} else if(flags == 3 && transportCallback != null)
			{
				transportCallback.dataSent((byte[])null);
			}
			
			offset += chunkLen;
			length -= chunkLen;
		}
	}
	
	/**
	 * Sends a record body of the given content type; in plaintext mode the buffer is written as it
	 * is, otherwise sendRecordBytes adds the header and encrypts when needed.
	 */
	private void sendRecord(byte recordType, short version, DataBuffer record) throws Exception
	{
		if(plaintextMode)
		{
			writeRecord(record);
			if(traceRecords)
			{
				logRecord(record, null, true);
			}
			return;
		}
		
		sendRecordBytes(recordType, version, record.buffer(), 0, record.length());
	}
	
	/**
	 * Builds the 5-byte header of type, version and length in front of the bytes and encrypts the
	 * record when the active write side is encrypted.
	 */
	private void sendRecordBytes(byte recordType, short version, byte[] data, int offset, int length) throws Exception
	{
		if(useTls13)
		{
			// TLS 1.3 records always carry 771 in the header whatever the negotiated version.
			version = 771; // TLS 1.2 record version
		}

		DataBuffer record = newRecord(recordType, version);
		record.writeUInt16(length);
		record.write(data, offset, length);
		if(activeState != null && activeState.isWriteEncrypted())
		{
			// sendEncryptedRecord reads the header back from the buffer, so it must be rewound to
			// its start first.
			record.rewind();
			sendEncryptedRecord(record);
		} else
		{
			writeRecord(record);
			if(traceRecords)
			{
				logRecord(record, null, true);
			}
		}
	}
	
	/**
	 * Fixes the handshake length field, appends the finished message to the transcript and sends
	 * it; pendingState must exist because its version goes into the record header.
	 */
	private void sendHandshakeMessage(DataBuffer handshakeMsg) throws Exception
	{
		setHandshakeLength(handshakeMsg);
		// The transcript is extended before sending so later hashes include this message; the
		// length must be set first or the transcript would hold a zero length.
		handshakeBuffer.write(handshakeMsg.buffer());
		sendRecord((byte)22, pendingState.version, handshakeMsg);
	}
	
	/**
	 * Writes the body length, which is the total minus the 4-byte type-and-length header, as a
	 * 24-bit value at offset 1; a 40-byte message gets 36.
	 */
	private void setHandshakeLength(DataBuffer handshakeMsg)
	{
		handshakeMsg.setUInt24At(1, handshakeMsg.length() - 4);
	}
	
	/**
	 * Sends a fatal alert with the given description and throws, so it never returns normally and
	 * code after a call in the same branch does not run.
	 */
	private void failHandshake(int alert, String message) throws Exception
	{
		sendAlert(2, alert);
		throw new SslException(message);
	}
	
	/**
	 * Encrypts a framed plaintext record, read from its start, and writes the protected record;
	 * TLS 1.3 hides the real type inside, AEAD suites use a nonce and additional data, and other
	 * suites use MAC-then-encrypt with block padding.
	 */
	private void sendEncryptedRecord(DataBuffer plaintextRecord) throws Exception
	{
		byte realContentType = plaintextRecord.readByte();
		short version = plaintextRecord.readShort();
		byte contentType;
		// TLS 1.3 records all show type 23 outside; the real type travels as the last plaintext
		// byte added below.
		if(useTls13)
		{
			contentType = 23;
		} else
		{
			contentType = realContentType;
		}
		
		short plaintextLen = plaintextRecord.readShort();
		DataBuffer epk = new DataBuffer();
		// The cipher's ivLength serves as the block size for the explicit IV and padding of block
		// ciphers.
		int blockSize = activeState.writeState.cipher.ivLength();
		byte[] plaintext = plaintextRecord.readBytes(plaintextLen);
		byte[] content;
		if(useTls13)
		{
			logHexDump("AEAD plainText", plaintext);
			// No TLS 1.3 padding is added: the inner plaintext is the content plus one type byte,
			// so 10 content bytes encrypt 11.
			content = new byte[plaintext.length + 1];
			System.arraycopy(plaintext, 0, content, 0, plaintext.length);
			content[plaintext.length] = realContentType;
			logHexDump("AEAD plainTextWithPadding", content);
		} else
		{
			content = plaintext;
		}
		
		DataBuffer compressed = newRecord(contentType, version);
		if(activeState.writeState.cipher.isAead())
		{
			DataBuffer iv = new DataBuffer();
			DataBuffer addBytes = new DataBuffer();
			// Each record takes the next write sequence number, so records must be encrypted in
			// the order they are sent.
			long sequence = activeState.writeState.nextSequence();
			if(useTls13)
			{
				// TLS 1.3 nonce is the write IV with the 64-bit sequence XORed into its last 8
				// bytes; the additional data is the outer header carrying the ciphertext length
				// including the tag.
				iv.write(xorSequence(activeState.writeState.iv(), sequence));
				addBytes.writeByte(contentType);
				addBytes.writeShort(version);
				addBytes.writeUInt16(content.length + activeState.writeState.cipher.tagLength());
			} else
			{
				// Before TLS 1.3 the nonce is the fixed IV followed by the 8-byte sequence, and
				// the additional data covers sequence, type, version and plaintext length.
				iv.write(activeState.writeState.iv());
				iv.writeLong(sequence);
				addBytes.writeLong(sequence);
				addBytes.writeByte(contentType);
				addBytes.writeShort(version);
				addBytes.writeUInt16(plaintextLen);
			}

			activeState.writeState.cipher.initAead(iv.toByteArray(), addBytes.toByteArray(), null);
			if(debugLogging)
			{
				logHexDump("AEAD encrypt Nonce", iv.toByteArray());
				logHexDump("AEAD encrypt additional_data", addBytes.toByteArray());
				logHexDump("AEAD encrypt Key", activeState.writeState.cipher.key());
			}

			byte[] epkEncr = activeState.writeState.cipher.encrypt(content);
			logHexDump("AEAD encrypted data+tag", epkEncr);
			if(useTls13)
			{
				compressed.writeUInt16(epkEncr.length);
				compressed.write(epkEncr);
			} else
			{
				// The 8 explicit nonce bytes precede the ciphertext and tag, so the length field
				// counts them; 100 bytes of ciphertext and tag give 108.
				compressed.writeUInt16(epkEncr.length + 8);
				compressed.writeLong(sequence);
				compressed.write(epkEncr);
			}

			writeRecord(compressed);
		} else
		{
			int padding;
			// Block ciphers with an explicit IV put a fresh random IV of one block in front of the
			// content.
			if(!activeState.writeState.cipher.isStream() && activeState.hasExplicitIv())
			{
				epk.write(CryptoUtil.randomBytes(blockSize));
			}
			
			epk.write(content);
			// The MAC covers the content alone, not the explicit IV, using the next write sequence
			// number.
			appendMac(content, epk, activeState.writeState.nextSequence(), contentType);
			if(!activeState.writeState.cipher.isStream())
			{
				// Pads so content, MAC, padding and the final length byte fill whole blocks; with
				// 37 bytes and 16-byte blocks, (37+1)%16 is 6, giving 10 padding bytes and 48 in
				// total.
				padding = blockSize - (epk.length() + 1) % blockSize;
				// When length plus one is already a multiple of the block size the formula yields
				// a whole block, which is cut to 0 so only the length byte is added.
				if(padding == blockSize)
				{
					padding = 0;
				}
				
				// Each padding byte and the final length byte carry the padding count, which is
				// what decryptRecord checks on the other side.
				for(int i = 0; i < padding; i++)
				{
					epk.writeUInt8(padding);
				}
				
				epk.writeUInt8(padding);
			}
			
			byte[] toEncrypt = epk.toByteArray();
			logHexDump("Plain", toEncrypt);
			byte[] rawPack = activeState.writeState.cipher.encrypt(toEncrypt);
			logHexDump("Encrypted", rawPack);
			compressed.writeUInt16(rawPack.length);
			compressed.write(rawPack);
			writeRecord(compressed);
		}
		
		if(traceRecords)
		{
			logRecord(plaintextRecord, compressed, true);
		}
	}
	
	/**
	 * Sends a finished record to the transport with flag 1, or appends it to pendingOutput while a
	 * flight is being collected; without a transport the bytes are dropped.
	 */
	private void writeRecord(DataBuffer record)
	{
		byte[] recordData = record.buffer();
		int recordLen = record.length();
		if(pendingOutput == null)
		{
			if(transportCallback != null)
			{
				transportCallback.send(recordData, 0, recordLen, 1, recordLen);
			}
		} else
		{
			pendingOutput.write(recordData, 0, recordLen);
		}
	}
	
	/**
	 * Writes only the type and version; callers append the 2-byte length and the body.
	 */
	private DataBuffer newRecord(byte recordType, short version)
	{
		DataBuffer data = new DataBuffer();
		data.writeByte(recordType);
		data.writeShort(version);
		return data;
	}
	
	/**
	 * Starts a handshake message with its type and a zero 24-bit length, which setHandshakeLength
	 * fills in before sending.
	 */
	private DataBuffer newHandshakeRecord(byte msgType)
	{
		DataBuffer msg = new DataBuffer();
		msg.writeByte(msgType);
		msg.writeUInt24(0);
		return msg;
	}
	
	/**
	 * Reads a length-prefixed list of fixed-size integers and returns the bytes used including the
	 * prefix, so callers compare the result with the block size to catch malformed lists.
	 */
	private static int readListOfInts(DataBuffer from, int listSizeBytes, int intSize, Vector values)
	{
		int size;
		switch(listSizeBytes)
		{
			case 1:
				size = from.readByte();
				break;
			case 2:
				size = from.readShort();
				break;
			case 3:
				size = from.readUInt24();
				break;
			case 4:
				size = from.readInt();
				break;
			default:
				throw new SslException("Invalid sizeBytes=" + listSizeBytes);
		}

		// With list bytes 00 04 00 17 00 18 and sizes (2, 2), size is 4, two values 23 and 24 are
		// read, and 6 is returned.
		int i = 0;
		for(; i < size; i += intSize)
		{
			switch(intSize)
			{
				case 1:
					values.add(Integer.valueOf(from.readByte()));
					break;
				case 2:
					values.add(Integer.valueOf(from.readShort()));
					break;
				case 3:
					values.add(Integer.valueOf(from.readUInt24()));
					break;
				case 4:
					values.add(Integer.valueOf(from.readInt()));
					break;
				default:
					throw new SslException("Invalid intSize=" + intSize);
			}
		}

		return i + listSizeBytes;
	}

	/**
	 * Reads a length-prefixed list of entries that each hold a type of typeSize bytes (none when
	 * 0), a length of lengthSize bytes and that many value bytes; returns the bytes used including
	 * the prefix.
	 */
	private static int readExtensionList(DataBuffer from, int listSizeBytes, int typeSize, int lengthSize, Vector types, Vector values)
	{
		int size;
		switch(listSizeBytes)
		{
			case 1:
				size = from.readByte();
				break;
			case 2:
				size = from.readShort();
				break;
			case 3:
				size = from.readUInt24();
				break;
			case 4:
				size = from.readInt();
				break;
			default:
				throw new SslException("Invalid sizeBytes=" + listSizeBytes);
		}

		byte[] extValue;
		// index counts from the prefix so the result can be compared with a whole block; one entry
		// with a 4-byte value under sizes (2, 2, 2) gives 2+2+2+4 = 10.
		int index = listSizeBytes;
		while(index < size + listSizeBytes)
		{
			switch(typeSize)
			{
				case 0:
					break;
				case 1:
					types.add(Integer.valueOf(from.readByte()));
					break;
				case 2:
					types.add(Integer.valueOf(from.readShort()));
					break;
				case 3:
					types.add(Integer.valueOf(from.readUInt24()));
					break;
				case 4:
					types.add(Integer.valueOf(from.readInt()));
					break;
				default:
					throw new SslException("Invalid typeSize=" + typeSize);
			}

			index += typeSize;
			int valueSize;
			switch(lengthSize)
			{
				case 1:
					valueSize = from.readByte();
					break;
				case 2:
					valueSize = from.readShort();
					break;
				case 3:
					valueSize = from.readUInt24();
					break;
				case 4:
					valueSize = from.readInt();
					break;
				default:
					throw new SslException("Invalid itemLenSize=" + lengthSize);
			}

			index += lengthSize;
			extValue = from.readBytes(valueSize);
			index += valueSize;
			values.add(extValue);
		}

		return index;
	}

	// TLS 1.3 EncryptedExtensions
	private int parseExtensions(DataBuffer data) throws Exception
	{
		Vector types = new Vector();
		Vector values = new Vector();
		int size = readExtensionList(data, 2, 2, 2, types, values);
		byte[] extValue;
		int type;
		DataBuffer extData;
		for(int i = 0; i < types.size(); i++)
		{
			type = ((Integer)types.get(i)).intValue();
			switch(type)
			{
				case 0:
					extValue = (byte[])values.get(i);
					if(extValue.length > 0)
					{
						// A non-empty server_name answer is only read through to move past it;
						// nothing from it is kept.
						extData = new DataBuffer(extValue);
						extData.readShort();
						extData.readByte();
						extData.readBytes(extData.readShort());
					}
					break;

				case 1:
					failHandshake(47, "Unsupported extension: EXT_MAX_FRAGMENT_LENGTH");
					break;

				// The supported_groups list is read only to confirm that its length prefix matches
				// the extension size.
				case 10:
					extValue = (byte[])values.get(i);
					if(readListOfInts(new DataBuffer(extValue), 2, 2, new Vector()) != extValue.length)
					{
						failHandshake(50, "Invalid EXT_SUPPORTED_GROUPS size.");
					}
					break;

				case 14:
					failHandshake(47, "Unsupported extension: EXT_USE_SRTP");
					break;

				case 15:
					failHandshake(47, "Unsupported extension: EXT_HEARTBEAT");
					break;

				// An ALPN answer is accepted only if the client offered protocols; failHandshake
				// throws, so the parse below runs only in that case.
				case 16:
					if(Util.isEmpty(applicationProtocols))
					{
						failHandshake(47, "Unsupported extension: EXT_ALPN");
					}
					// Skips the 2-byte list length and keeps the first name, whose 1-byte length
					// is read unsigned.
					extData = new DataBuffer((byte[])values.get(i));
					extData.readShort();
					negotiatedProtocol = Util.bytesToString(extData.readBytes(extData.readByte() & 0xFF));
					break;

				case 19:
					failHandshake(47, "Unsupported extension: EXT_CLIENT_CERTIFICATE_TYPE");
					break;

				case 42:
					failHandshake(47, "Unsupported extension: EXT_EARLY_DATA");
					break;

				default:
					failHandshake(47, "Unsupported extension: " + type);
					break;
			}
		}

		// State 31 marks that EncryptedExtensions was seen, which processCertificate and
		// processCertificateRequestTls13 require.
		handshakeState = 31;
		return size;
	}
	
	/**
	 * Reads a TLS 1.3 NewSessionTicket and discards it, returning the bytes consumed so the caller
	 * can compare them with the message length.
	 */
	private int parseSessionTicket(DataBuffer data)
	{
		data.readInt();
		data.readInt();
		byte sessionIdLength = data.readByte();
		data.readBytes(sessionIdLength);
		// 11 counts the fixed fields: lifetime and age_add of 4 bytes each, the nonce length byte
		// and the 2-byte ticket length.
		return sessionIdLength + 11 + data.readBytes(data.readShort()).length + readExtensionList(data, 2, 2, 2, new Vector(), new Vector());
	}
	
	/**
	 * Handles one whole record: decrypts it when needed, joins a pending partial handshake message
	 * and dispatches by content type; after close the raw bytes go to the transport unchanged.
	 */
	private void processRecord(DataBuffer record) throws Exception
	{
		DataBuffer encryptedCopy = new DataBuffer();
		if(handshakeState == 20)
		{
			transportProcess(record.buffer(), 0, record.length());
			return;
		}
		
		byte recordType = record.byteAt(0);
		DataBuffer data;
		// In TLS 1.3 only type 23 records are decrypted; other types, such as a plaintext
		// ChangeCipherSpec, pass through as they are.
		if(activeState != null && activeState.isReadEncrypted() && (!useTls13 || recordType == 23))
		{
			if(traceRecords)
			{
				encryptedCopy.write(record.toByteArray());
			}
			
			data = decryptRecord(record);
		} else
		{
			data = record;
		}

		TlsContext state = activeState;
		// With no context at all, selectProtocolVersion is called only for its exception when no
		// version is enabled; its result is ignored.
		if(state == null && (state = pendingState) == null)
		{
			selectProtocolVersion();
		}
		
		byte contentType;
		int recordLength;
		if(partialHandshake != null)
		{
			// The saved start of the message is joined with the body of this record, skipping its
			// 5-byte header, and the result is treated as handshake data.
			byte[] joined = TlsUtil.concat(partialHandshake, data.bytesFrom(5));
			data = new DataBuffer(joined);
			recordLength = joined.length;
			partialHandshake = null;
			contentType = 22;
		} else
		{
			contentType = data.readByte();
			data.readShort();
			recordLength = data.readShort();
		}
		
		if(traceRecords)
		{
			logRecord(data, encryptedCopy.length() <= 0 ? null : encryptedCopy, false);
		}
		
		switch(contentType)
		{
			case 20:
				processChangeCipherSpec();
				break;
			
			case 21:
				processAlert(data);
				break;
			
			case 22:
				processHandshakeMessages(data, recordLength);
				break;
			
			case 23:
				storeUnprocessed(data, recordLength);
				break;
			
			default:
				// An unknown first byte is accepted only while a server waits for its first hello,
				// where extractRecord has framed it as an SSLv2 record.
				if(handshakeState != 2)
				{
					throw new SslException(278, "SSL data packet with unknown Content Type");
				}
				
				processSslv2Record(record);
				break;
		}
	}

	/**
	 * Accepts only an SSLv2-format CLIENT-HELLO, type 1, starts a fresh transcript with it and
	 * parses it; the record's first two bytes hold the length under the high bit.
	 */
	private void processSslv2Record(DataBuffer record) throws Exception
	{
		record.rewind();
		int recordLength = record.readShort() & 0x7FFF;
		byte msgType = record.readByte();
		if(msgType != 1)
		{
			throw new SslException(278, "SSL 2.0 not supported");
		}

		// The transcript takes the hello without its 2-byte length header, recordLength bytes
		// starting at offset 2.
		handshakeBuffer = new DataBuffer();
		appendToHandshakeBuffer(msgType, record, 2, recordLength);
		processSslv2ClientHello(record);
	}
	
	/**
	 * Appends a message to the transcript unless its type is 0, so HelloRequest never enters the
	 * hashes.
	 */
	private void appendToHandshakeBuffer(byte msgType, DataBuffer record, int fragmentOffset, int fragmentLength)
	{
		if(msgType == 0)
		{
			return;
		}

		handshakeBuffer.write(record.buffer(), fragmentOffset, fragmentLength);
	}
	
	/**
	 * Builds a per-record nonce by XORing the big-endian sequence number into the last 8 bytes of
	 * a copy of the IV, leaving the stored IV unchanged; sequence 1 flips only the lowest bit of
	 * the last byte.
	 */
	byte[] xorSequence(byte[] iv, long sequence)
	{
		byte[] tempIv = Util.copy(iv);
		for(int i = 0; i < 8; i++)
		{
			tempIv[tempIv.length - i - 1] ^= (byte)(int)(sequence >> i * 8 & 0xFFL);
		}

		return tempIv;
	}
	
	/**
	 * Decrypts and checks one record with activeState's read side and returns a rebuilt plaintext
	 * record of type, version, length and body, rewound to its start; any failure sends a fatal
	 * alert and throws.
	 */
	private DataBuffer decryptRecord(DataBuffer record) throws Exception
	{
		DataBuffer data = new DataBuffer();
		byte type = record.readByte();
		short version = record.readShort();
		short epkLen = record.readShort();
		if(activeState.readState.cipher.isAead())
		{
			byte[] encrypted, tag;
			DataBuffer nonce = new DataBuffer();
			DataBuffer additionalData = new DataBuffer();
			if(useTls13)
			{
				// A TLS 1.3 record must hold more than the tag, because at least the inner content
				// type byte is encrypted.
				if(epkLen <= activeState.readState.cipher.tagLength())
				{
					sendAlert(2, 50);
					throw new SslException(286, "AEAD encrypted packet is too short.");
				}
				
				// The read sequence advances before decryption, so a failed record still uses up
				// its sequence number.
				nonce.write(xorSequence(activeState.readState.iv(), activeState.readState.nextSequence()));
				// In TLS 1.3 the tag is the last tagLength bytes; the additional data is the
				// received header with its length unchanged.
				encrypted = record.readBytes(record.remaining() - activeState.readState.cipher.tagLength());
				tag = record.readBytes(activeState.readState.cipher.tagLength());
				additionalData.writeByte(type);
				additionalData.writeShort(version);
				additionalData.writeUInt16(epkLen);
			} else
			{
				// Before TLS 1.3 the record must hold at least the 8-byte explicit nonce and the
				// tag.
				if(epkLen < activeState.readState.cipher.tagLength() + 8)
				{
					sendAlert(2, 50);
					throw new SslException(286, "AEAD encrypted packet is too short.");
				}
				
				long sequence = activeState.readState.nextSequence();
				byte[] explicitNonce = record.readBytes(8);
				int encryptedLength = epkLen - 8 - activeState.readState.cipher.tagLength();
				// The nonce is the fixed IV followed by the explicit 8 bytes sent with the record;
				// the additional data carries the plaintext length, epkLen minus 8 and the tag.
				nonce.write(activeState.readState.cipher.fixedIv());
				nonce.write(explicitNonce);
				additionalData.writeLong(sequence);
				additionalData.writeByte(type);
				additionalData.writeShort(version);
				additionalData.writeUInt16(encryptedLength);
				encrypted = record.readBytes(encryptedLength);
				tag = record.readBytes(activeState.readState.cipher.tagLength());
			}
			
			try
			{
				activeState.readState.cipher.initAead(nonce.toByteArray(), additionalData.toByteArray(), tag);
				if(debugLogging)
				{
					logHexDump("AEAD decrypt Nonce", nonce.toByteArray());
					logHexDump("AEAD decrypt additional_data", additionalData.toByteArray());
					logHexDump("AEAD decrypt tag", tag);
					logHexDump("AEAD encrypt Key", activeState.readState.cipher.key());
					logHexDump("AEAD encrypted data", encrypted);
				}
				
				byte[] decrypted = activeState.readState.cipher.decrypt(encrypted);
				logHexDump("PlainText from Decrypted", decrypted);
				if(useTls13)
				{
					// strip TLS 1.3 zero padding; the byte before it is the real content type
					int n = decrypted.length - 1;
					// Trailing zero bytes are padding; the last nonzero byte is the real content
					// type, and both are cut from the plaintext.
					int zeros = 0;
					while((n >= 0) && (decrypted[n] == 0))
					{
						n--;
						zeros++;
					}
					
					byte realContentType = decrypted[decrypted.length - zeros - 1];
					if(debugLogging)
					{
						debugMessage("Data realContentType:" + (int)realContentType);
					}

					decrypted = Util.copyOf(decrypted, 0, decrypted.length - zeros - 1);
					data.writeByte(realContentType);
				} else
				{
					data.writeByte(type);
				}
				
				data.writeShort(version);
				logHexDump("AEAD decrypted plaintext", decrypted);
				data.writeUInt16(decrypted.length);
				data.write(decrypted);
			} catch(Exception e)
			{
				if(debugLogging)
				{
					debugMessage("AEAD decrypt failed. (" + SslException.messageOf(e) + ")");
				}
				
				// All AEAD failures, including a bad tag, end with the same bad_record_mac alert
				// and message.
				sendAlert(2, 20);
				throw new SslException(286, "AEAD decrypt failed.");
			}
		} else
		{
			data.writeByte(type);
			data.writeShort(version);
			byte[] encrypted = record.readBytes(epkLen);
			logHexDump("Encrypted data", encrypted);
			byte[] decrypted = activeState.readState.cipher.decrypt(encrypted);
			logHexDump("Decrypted data", decrypted);
			int decryptedLen = decrypted.length;
			int ivLength;
			byte padding;
			if(!activeState.readState.cipher.isStream())
			{
				// The last byte gives the padding count; a negative byte, meaning a value above
				// 127, or a count not smaller than the plaintext is rejected.
				padding = decrypted[decryptedLen - 1];
				if((padding < 0) || (padding >= decryptedLen))
				{
					sendAlert(2, 20);
					throw new SslException(286, "Invalid padding found in encrypted packet");
				}
				
				// With an explicit IV the first block of the plaintext is that IV and is skipped
				// when the payload is copied out.
				if(activeState.hasExplicitIv())
				{
					ivLength = activeState.readState.cipher.ivLength();
				} else
				{
					ivLength = 0;
				}
			} else
			{
				ivLength = 0;
				padding = 0;
			}
			
			int macLength = activeState.readState.cipher.macLength();
			// Content length is the total minus MAC, padding and the length byte; with 48 bytes, a
			// 20-byte MAC and padding 10, dataLength is 48-20-11 = 17, and a 16-byte explicit IV
			// leaves a 1-byte payload.
			int dataLength = decryptedLen - macLength - (activeState.readState.cipher.isStream() ? 0 : padding + 1);
			long recordNum = activeState.readState.nextSequence();
			CipherState readState = activeState.readState;
			int payloadLength = dataLength - ivLength;
			// The MAC is computed over the payload after the explicit IV, with the read sequence
			// number just taken.
			byte[] calculatedMac = computeMac(readState, decrypted, ivLength, payloadLength, recordNum, type);
			// Only TLS requires every padding byte to equal the count; SSL 3.0 padding content is
			// not checked.
			if(!activeState.readState.cipher.isStream() && activeState.isTls())
			{
				for(int i = decryptedLen - 2; i > decryptedLen - 1 - padding; i--)
				{
					if(decrypted[i] != padding)
					{
						sendAlert(2, 20);
						throw new SslException(286, "Invalid padding found in encrypted packet");
					}
				}
			}

			// The received MAC sits right after the content and must match the computed one byte
			// for byte.
			for(int i = 0; i < macLength; i++)
			{
				if(decrypted[dataLength + i] != calculatedMac[i])
				{
					sendAlert(2, 20);
					throw new SslException(286, "Invalid MAC found in encrypted packet");
				}
			}

			data.writeUInt16(payloadLength);
			data.write(decrypted, ivLength, payloadLength);
		}
		
		// Rewinding lets processRecord read the header of the rebuilt record from its start.
		data.rewind();
		return data;
	}

	/**
	 * Keeps the unprocessed tail for the next processInput call, or clears it when nothing is
	 * left.
	 */
	private void saveRemainder(DataBuffer from, int offset)
	{
		if((from.length() - offset) == 0)
		{
			partialRecord = null;
			return;
		}
		
		partialRecord = from.bytesFrom(offset);
	}

	/**
	 * Returns the next whole record at offset as a view on the same array, or null after saving
	 * the tail when the record is not complete yet.
	 */
	private DataBuffer extractRecord(DataBuffer from, int offset) throws SslException
	{
		int recordLength;
		int sslv2Length;
		int remainingLength = from.length() - offset;
		// Fewer than 5 bytes cannot even hold a header, so they are saved and processing stops.
		if(remainingLength < 5)
		{
			saveRemainder(from, offset);
			return null;
		}
		
		if(TlsUtil.isContentType(from.byteAt(offset)))
		{
			// A TLS record is its 2-byte length plus the 5-byte header; the header 17 03 03 00 20
			// gives 37 bytes.
			recordLength = from.uint16At(offset + 3) + 5;
			if(remainingLength < recordLength)
			{
				saveRemainder(from, offset);
				return null;
			}

			return new DataBuffer(from.buffer(), offset, recordLength);
		}
		
		// A client accepts only TLS framing; any other first byte fails at once.
		if(isClient)
		{
			throw new SslException(276, "Unrecognized SSL packet data received.");
		}
		
		// A server also accepts SSLv2 framing, a 2-byte length under the high bit plus those 2
		// bytes; 80 2E gives 48.
		sslv2Length = (from.uint16At(offset) & 0x7FFF) + 2;
		if(remainingLength < sslv2Length)
		{
			saveRemainder(from, offset);
			return null;
		}

		return new DataBuffer(from.buffer(), offset, sslv2Length);
	}

	private void processRecords(DataBuffer incoming) throws Exception
	{
		DataBuffer record;
		boolean done = false;
		int offset = 0;
		// Records are handled one after another until extractRecord reports an incomplete one,
		// which also stores the tail; a record that throws stops the loop.
		while(!done)
		{
			record = extractRecord(incoming, offset);
			if((record != null) && (record.length() != 0))
			{
				offset += record.length();
				processRecord(record);
			} else
			{
				done = true;
			}
		}
	}
	
	/**
	 * Passes application data to the transport's receive, which returns how many bytes it took,
	 * keeping the rest in leftoverData; earlier leftovers are offered first and new data is queued
	 * behind them if they are still not fully taken.
	 */
	private void storeUnprocessed(DataBuffer incoming, int length) throws SslException
	{
		if(transportCallback == null)
		{
			return;
		}

		int offset = incoming.position();
		byte[] data = incoming.buffer();
		if(leftoverData != null)
		{
			// If the old leftovers are still not fully taken, the new bytes are appended behind
			// them and not offered now, so the transport sees data in order.
			int dataLen = transportProcess(leftoverData, 0, leftoverData.length);
			if(dataLen < leftoverData.length)
			{
				DataBuffer b = new DataBuffer(leftoverData.length - dataLen + length);
				b.write(leftoverData, dataLen, leftoverData.length - dataLen);
				b.write(data, offset, length);
				leftoverData = b.buffer();
				return;
			}
		}
		
		int dataLen = transportProcess(data, offset, length);
		if(dataLen < length)
		{
			leftoverData = Util.copyOf(data, offset + dataLen, length - dataLen);
		} else
		{
			leftoverData = null;
		}
	}
	
	private int transportProcess(byte[] data, int offset, int length)
	{
		if(transportCallback != null)
		{
			return transportCallback.receive(data, offset, length);
		}
		
		// Without a transport every byte counts as consumed, so nothing is kept as leftover.
		return length;
	}
	
	private void flushLeftover()
	{
		if((transportCallback != null) && (leftoverData != null))
		{
			// Gives held application data one last delivery attempt when close_notify arrives; the
			// count taken is not checked.
			transportProcess(leftoverData, 0, leftoverData.length);
		}
	}
	
	/**
	 * Adds an alert record's bytes to the transcript; processAlert uses it for TLS 1.3 alerts with
	 * description 1.
	 */
	private void recordAlertMessage(DataBuffer alertMessage)
	{
		appendToHandshakeBuffer((byte)21, alertMessage, 0, alertMessage.length());
	}
	
	/**
	 * Handles an alert: close_notify answers with close_notify and closes, a fatal alert closes
	 * and throws, and other warnings are only logged.
	 */
	private void processAlert(DataBuffer alert) throws Exception
	{
		byte alertLevel = alert.readByte();
		byte alertDescription = alert.readByte();
		String alertDescText = TlsUtil.alertName(alertDescription, useTls13);
		if(useTls13 && (alertDescription == 1))
		{
			recordAlertMessage(alert);
		}
		
		// close_notify is handled before the level check, so it closes the connection at either
		// level.
		if(alertDescription == 0)
		{
			flushLeftover();
			logMessage("Received ALERT_CLOSE_NOTIFY, closing SSL connection");
			// The reply is skipped when already closed so close_notify is not sent twice; a send
			// failure of type SslException is ignored.
			if(handshakeState != 20)
			{
				try
				{
					sendAlert(1, 0);
				} catch(SslException ssle)
				{
				}
			}
			
			handshakeState = 20;
			return;
		}
		
		// Level 2 is fatal: the connection is marked closed before throwing so processInput tells
		// the transport.
		if(alertLevel == 2)
		{
			handshakeState = 20;
			throw new SslException(286, "Received fatal alert: " + alertDescText);
		} else
		{
			logMessage("Warning Alert: " + alertDescText);
		}
	}
	
	/**
	 * Switches the read side to the negotiated keys when the peer's ChangeCipherSpec arrives; on
	 * the first handshake pendingState itself becomes the active context.
	 */
	private void processChangeCipherSpec() throws Exception
	{
		if(activeState == null)
		{
			activeState = pendingState;
		}

		// The read sequence restarts at 0 for the new keys, which the peer does as well after
		// sending ChangeCipherSpec.
		activeState.readState = pendingState.readState;
		activeState.readState.resetSequence();
		logMessage("ChangeCipherSpec message received. Switching read context");
		activeState.copyFrom(pendingState);
		activeState.initHandshakeHash();
	}
	
	/**
	 * Splits one record's handshake data into messages by their 24-bit lengths, handling each in
	 * turn; a message longer than what remains is saved in partialHandshake for the next record.
	 */
	private void processHandshakeMessages(DataBuffer msg, int msgLength) throws Exception
	{
		while(msgLength > 0)
		{
			int messageOffset = msg.position();
			int messageLength = msg.uint24At(messageOffset + 1) + 4;
			// When one message fills the record exactly, it is handled in place with msg
			// positioned at its header.
			if(messageLength == msgLength)
			{
				processHandshakeMessage(msg);
				partialHandshake = null;
			} else
			{
				// Example: 60 bytes left and a header declaring 100 bytes means the message
				// continues in the next record, so its start is saved and the loop ends.
				if(messageLength >= msgLength)
				{
					// incomplete message: keep it until the next record arrives
					partialHandshake = msg.bytesFrom(messageOffset);
					msgLength = 0;
					continue;
				}
				
				// Messages that share a record are copied out one by one so each handler sees only
				// its own bytes.
				processHandshakeMessage(new DataBuffer(msg.readBytes(messageLength)));
				partialHandshake = null;
			}

			msgLength -= messageLength;
		}
	}

	/**
	 * Dispatches one handshake message by type, adding it to the transcript at the point its
	 * verification needs; CertificateVerify and Finished are checked first and appended afterwards
	 * because their checks hash the transcript without themselves.
	 */
	public void processHandshakeMessage(DataBuffer msg) throws Exception
	{
		int offset = msg.position();
		byte handshakeType = msg.readByte();
		int handshakeLength = msg.readUInt24();
		int messageLength = handshakeLength + 4;
		switch(handshakeType)
		{
			case 0:
				processHelloRequest(msg, handshakeLength);
				break;
			case 1:
				// A ClientHello starts a new transcript unless it is the second hello of a TLS 1.3
				// retry, whose transcript already holds the message_hash and the retry request.
				if(!useTls13 || pendingState == null || !pendingState.helloRetried)
				{
					handshakeBuffer = new DataBuffer();
				}

				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				if(debugLogging)
				{
					logHexDump("ClientHello", msg.bytesAt(offset, messageLength));
				}
				processClientHello(msg, handshakeLength);
				break;
			case 2:
				if(debugLogging)
				{
					logHexDump("ServerHello", msg.bytesAt(offset, messageLength));
				}
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				processServerHello(msg, handshakeLength);
				break;
			case 4:
				if(debugLogging)
				{
					logHexDump("NEW_SESSION_TICKET", msg.bytesAt(offset, messageLength));
				}
				// The ticket length computed by the parser must equal the declared message length.
				if(parseSessionTicket(msg) != handshakeLength)
				{
					failHandshake(50, "Invalid NEW_SESSION_TICKET length.");
				}
				break;
			case 6:
				if(debugLogging)
				{
					logHexDump("Tls_1_3_HELLO_RETRY_REQUEST", msg.bytesAt(offset, messageLength));
				}
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				processHelloRetryRequest(msg, handshakeLength);
				break;
			case 8:
				if(debugLogging)
				{
					logHexDump("EncryptedExtensions", msg.bytesAt(offset, messageLength));
				}
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				if(parseExtensions(msg) != handshakeLength)
				{
					failHandshake(50, "Invalid Encrypted Extensions length.");
				}
				break;
			case 11:
				if(debugLogging)
				{
					logHexDump("CERTIFICATE", msg.bytesAt(offset, messageLength));
				}
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				processCertificate(msg, handshakeLength);
				break;
			case 12:
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				processServerKeyExchange(msg, handshakeLength);
				break;
			case 13:
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				if(useTls13)
				{
					processCertificateRequestTls13(msg, handshakeLength);
					break;
				}
				processCertificateRequestTls12(msg, handshakeLength);
				break;
			case 14:
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				processServerHelloDone(handshakeLength);
				break;
			case 15:
				if(debugLogging)
				{
					logHexDump("CERTIFICATE_VERIFY", msg.bytesAt(offset, messageLength));
				}
				// Verification happens before the message joins the transcript, since the
				// signature covers only the messages before it.
				processCertificateVerify(msg, handshakeLength);
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				break;
			case 16:
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				processClientKeyExchange(msg, handshakeLength);
				// The key block is derived as soon as the master secret exists so the coming
				// ChangeCipherSpec can switch to it.
				generateKeyBlock(pendingState);
				break;
			case 20:
				if(debugLogging)
				{
					logHexDump("FINISHED", msg.bytesAt(offset, messageLength));
				}
				processFinished(msg, handshakeLength);
				appendToHandshakeBuffer(handshakeType, msg, offset, messageLength);
				// On TLS 1.3 the client derives application keys from the transcript up to the
				// server Finished, sends its own certificate flight if asked, and both sides then
				// install the application keys.
				if(useTls13)
				{
					if(pendingState.isClient)
					{
						deriveTls13Keys(false);
						if(pendingState.certificateRequested)
						{
							sendCertificate();
							sendCertificateVerify();
						}
						sendFinished(pendingState);
					}

					activateKeys(pendingState);
				} else if((isClient && resumingSession) || (!isClient && !resumingSession))
				{
					sendChangeCipherSpec();
					sendFinished(pendingState);
				}
				
				// Logging here also completes the handshake, setting state 10 and notifying
				// listeners, so it must run after all replies above.
				logNegotiatedParameters();
				break;
			default:
				logMessage("Unexpected Handshake message: " + (int)handshakeType);
				break;
		}
	}
	
	/**
	 * Derives TLS 1.3 application traffic secrets, the exporter secret and the application keys
	 * and IVs from activeState.masterSecret and the transcript hash, storing them in activeState
	 * until activateKeys installs them.
	 */
	private void deriveTls13Keys(boolean useClientKeys) throws Exception
	{
		// Both callers run when the transcript ends with the server Finished, which the
		// application secrets require.
		byte[] hsMessages = handshakeMessages();
		logHexDump("data for h4, hsMessages", hsMessages);
		byte[] h4 = activeState.hashHandshake(hsMessages);
		logHexDump("h4", h4);
		CipherSuite cipher = activeState.finishedCipher(useClientKeys);
		byte[] clientSecret = CipherSuite.deriveSecret(cipher.hkdfHash(), activeState.masterSecret, TlsUtil.CLIENT_APP_TRAFFIC, h4, TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ClientTrafficSecret", clientSecret);
		byte[] serverSecret = CipherSuite.deriveSecret(cipher.hkdfHash(), activeState.masterSecret, TlsUtil.SERVER_APP_TRAFFIC, h4, TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ServerTrafficSecret", serverSecret);
		// The exporter secret uses the same transcript hash as the traffic secrets.
		activeState.exporterSecret = CipherSuite.deriveSecret(cipher.hkdfHash(), activeState.masterSecret, TlsUtil.EXPORTER_MASTER, h4, TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ExportSecret", activeState.exporterSecret);
		// Keys and IVs are expanded with the labels "key" and "iv" to the lengths the suite asks
		// for, once for each direction.
		activeState.clientTrafficKey = CipherSuite.hkdfExpandLabel(cipher.hkdfHash(), clientSecret, Util.toUtf8Bytes("key"), ByteConstants.EMPTY, cipher.keyLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ClientTrafficKey", activeState.clientTrafficKey);
		activeState.clientTrafficIv = CipherSuite.hkdfExpandLabel(cipher.hkdfHash(), clientSecret, Util.toUtf8Bytes("iv"), ByteConstants.EMPTY, cipher.ivLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ClientTrafficIV", activeState.clientTrafficIv);
		activeState.serverTrafficKey = CipherSuite.hkdfExpandLabel(cipher.hkdfHash(), serverSecret, Util.toUtf8Bytes("key"), ByteConstants.EMPTY, cipher.keyLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ServerTrafficKey", activeState.serverTrafficKey);
		activeState.serverTrafficIv = CipherSuite.hkdfExpandLabel(cipher.hkdfHash(), serverSecret, Util.toUtf8Bytes("iv"), ByteConstants.EMPTY, cipher.ivLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("context.Tls13_ServerTrafficIV", activeState.serverTrafficIv);
	}
	
	/**
	 * Handles a server's request to renegotiate; it is ignored unless a handshake has completed,
	 * refused with a warning-level no_renegotiation alert when renegotiation is off, and otherwise
	 * answered with a new ClientHello.
	 */
	private void processHelloRequest(DataBuffer request, int length) throws Exception
	{
		logMessage("HelloRequest message received; server wants to renegotiate connection");
		if(handshakeState != 10)
		{
			return;
		}
		
		if(!isRenegotiationAllowed())
		{
			logMessage("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
			sendAlert(1, 100);
			return;
		}
		
		sendClientHello();
	}
	
	/**
	 * Handles a retry request sent as handshake type 6: it may come only once, must be well
	 * formed, and must name a known group in its key_share, which is saved so the next ClientHello
	 * carries only that share.
	 */
	private void processHelloRetryRequest(DataBuffer request, int handshakeLength) throws Exception
	{
		if(pendingState.helloRetried)
		{
			failHandshake(10, "HELLO_RETRY_REQUEST can only be sent once.");
		}

		pendingState.helloRetried = true;
		request.readShort(); // version
		Vector types = new Vector();
		Vector items = new Vector();
		// The 2 added bytes are the version read before the extensions; anything else in the
		// message fails the length check.
		if(readExtensionList(request, 2, 2, 2, types, items) + 2 != handshakeLength)
		{
			failHandshake(50, "Invalid length of HELLO_RETRY_REQUEST");
		}

		int group = 0;
		for(int i = 0; i < types.size(); i++)
		{
			if(((Integer)types.get(i)).intValue() == 51)
			{
				byte[] keyShare = (byte[])items.get(i);
				// The selected group is the first two bytes of the key_share value, big-endian,
				// for example 00 1D gives 29.
				group = (keyShare[0] & 0xFF) << 8;
				group |= keyShare[1] & 0xFF;
				break;
			}
		}

		if(group == 0)
		{
			failHandshake(50, "Cannot find group id in HELLO_RETRY_REQUEST");
		}

		// The group must be one of the fixed TLS 1.3 groups, independent of the configured lists.
		String[] shareGroups = Util.split("ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192", ",", true, false);
		boolean found = false;
		for(int i = 0; i < shareGroups.length; i++)
		{
			if(TlsUtil.groupId(shareGroups[i]) == group)
			{
				found = true;
				break;
			}
		}

		if(!found)
		{
			failHandshake(50, "Cannot find a matching group id in HELLO_RETRY_REQUEST, the selected groupid is: " + group);
		}

		pendingState.retryGroup = group;
		sendClientHello();
	}
	
	/**
	 * Server-side handling of a ClientHello: it picks the version, session, compression,
	 * extensions, signature scheme and cipher suite, may send a HelloRetryRequest, sets up the key
	 * exchange and sends the server's first flight.
	 */
	private void processClientHello(DataBuffer hello, int length) throws Exception
	{
		logMessage("ClientHello message received");
		// A renegotiation attempt with renegotiation disabled gets a warning-level
		// no_renegotiation alert and is otherwise ignored.
		if((handshakeState == 10) && !isRenegotiationAllowed())
		{
			logMessage("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
			sendAlert(1, 100);
			return;
		}

		// Only a server awaiting its first hello (state 2) or one with a completed handshake may
		// take a ClientHello; rejectUnexpected throws otherwise.
		if((handshakeState != 10) && (handshakeState != 2))
		{
			rejectUnexpected("ClientHello");
		}
		
		logMessage(enabledVersionsText());
		// The second hello of a TLS 1.3 retry keeps the existing context, which holds helloRetried
		// and the chosen suite.
		if(!useTls13 || pendingState == null || !pendingState.helloRetried)
		{
			pendingState = newPendingState();
		}

		short clientVersion = hello.readShort();
		pendingState.clientVersion = clientVersion;
		// negotiateVersion caps the legacy version at 771 and lowers it to what is enabled;
		// supported_versions below may replace it.
		short version = negotiateVersion(clientVersion);
		pendingState.version = version;
		pendingState.clientRandom = hello.readBytes(32);
		byte[] sessionId = hello.readBytes(hello.readByte());
		// lookupSession returns a cached session only when a session store is set and holds the
		// id.
		SslSession session = lookupSession(sessionId);
		if(session != null)
		{
			logMessage("Resuming previous SSL session.");
		}
		
		// Each cipher suite takes 2 bytes, so a 6-byte list holds 3 suites.
		int cipherSuiteCount = hello.readShort() / 2;
		int[] cipherSuites = new int[cipherSuiteCount];
		for(int i = 0; i < cipherSuiteCount; i++)
		{
			cipherSuites[i] = hello.readShort() & 0xFFFF;
		}
		
		logMessage(cipherSuiteList(cipherSuites));
		byte[] compressionMethods = hello.readBytes(hello.readByte());
		// The null method, value 0, must be among the offered methods; any other offer fails the
		// handshake.
		byte compression = -1;
		for(int i = 0; i < compressionMethods.length; i++)
		{
			if(compressionMethods[i] == 0)
			{
				compression = 0;
				break;
			}
		}
		
		if(compression != 0)
		{
			sendAlert(2, 40);
			throw new SslException(278, "Could not agree on a compression method");
		}
		
		byte[] eb;
		Vector extensionTypes = new Vector();
		Vector extensions = new Vector();
		int remaining = hello.remaining();
		// The extension block must take all bytes left in the message exactly.
		if(remaining > 0 && readExtensionList(hello, 2, 2, 2, extensionTypes, extensions) != remaining)
		{
			failHandshake(50, "Invalid Extensions.");
		}
		
		int type;
		Vector shareGroupIds = new Vector();
		Vector shareKeys = new Vector();
		Vector clientKeyShareGroups = new Vector();
		Vector clientCurves = new Vector();
		Vector clientSignatureSchemes = new Vector();
		for(int i = 0; i < extensionTypes.size(); i++)
		{
			type = ((Integer)extensionTypes.get(i)).intValue();
			eb = (byte[])extensions.get(i);
			switch(type)
			{
				// Each client group goes into the TLS 1.3 key share candidates and the TLS 1.2
				// curve list when this side is configured for it, keeping the client's order.
				case 10: // supported groups
				{
					Vector clientGroups = new Vector();
					if(readListOfInts(new DataBuffer(eb), 2, 2, clientGroups) != eb.length)
					{
						failHandshake(50, "Invalid EXT_SUPPORTED_GROUPS");
					}

					String[] shareGroups13 = Util.split(supportedGroupsTls13, ",", true, false);
					String[] shareGroups = Util.split(supportedGroups, ",", true, false);
					for(int j = 0; j < clientGroups.size(); j++)
					{
						int groupId = ((Integer)clientGroups.get(j)).intValue();
						for(int n = 0; n < shareGroups13.length; n++)
						{
							if(TlsUtil.groupId(shareGroups13[n]) == groupId)
							{
								clientKeyShareGroups.add(Integer.valueOf(groupId));
								break;
							}
						}

						for(int n = 0; n < shareGroups.length; n++)
						{
							if(TlsUtil.groupId(shareGroups[n]) == groupId)
							{
								clientCurves.add(Integer.valueOf(groupId));
								break;
							}
						}
					}
					break;
				}

				case 13: // signature algorithms
					if(readListOfInts(new DataBuffer(eb), 2, 2, clientSignatureSchemes) != eb.length)
					{
						failHandshake(50, "Invalid EXT_SIG_ALG");
					}
					break;

				// Takes the first listed version that is usable: a TLS 1.3 version when 1.3 is
				// enabled, otherwise one that negotiateVersion accepts; entries below the minimum
				// or rejected are skipped, and a usable entry sets useTls13.
				case 43: // supported versions
				{
					Vector versions = new Vector();
					readListOfInts(new DataBuffer(eb), 1, 2, versions);
					int v = 0;
					while(v < versions.size())
					{
						version = (short)(((Integer)versions.get(v)).intValue() & 0xFFFF);
						try
						{
							if(!TlsContext.isTls13Version(version) || !isTls13Enabled())
							{
								if(version < minimumProtocolVersion())
								{
									v++;
									continue;
								}

								version = negotiateVersion(version);
							}

							useTls13 = TlsContext.isTls13Version(version);
							pendingState.version = version;
							break;
						} catch(Exception e)
						{
							v++;
						}
					}
					break;
				}

				// The PSK exchange modes are only checked to fill the extension exactly; they do
				// not affect the handshake.
				case 45: // psk key exchange modes
				{
					DataBuffer tmp = new DataBuffer(eb);
					for(int j = tmp.readByte(); j > 0; j--)
					{
						tmp.readByte();
					}

					if(tmp.remaining() != 0)
					{
						failHandshake(50, "Invalid EXT_PSK_KEY_EXCHANGE_MODES");
					}
					break;
				}

				// Client key shares are collected as parallel lists of group ids and public key
				// bytes.
				case 51: // key share
					if(readExtensionList(new DataBuffer(eb), 2, 2, 2, shareGroupIds, shareKeys) != eb.length)
					{
						failHandshake(50, "Invalid EXT_KEY_SHARE");
					}
					break;

				default:
					break;
			}
		}

		// Builds comma-separated names of the known suites and signature schemes for the
		// connection listener, skipping unknown ones.
		String suiteList = "";
		for(int i = 0; i < cipherSuiteCount; i++)
		{
			String name = CipherSuite.nameOf(cipherSuites[i]);
			if(!name.startsWith("Unknown"))
			{
				if(suiteList.length() > 0)
				{
					suiteList += ",";
				}

				suiteList += name;
			}
		}

		String sigs = "";
		for(int i = 0; i < clientSignatureSchemes.size(); i++)
		{
			String name = TlsUtil.signatureSchemeName(((Integer)clientSignatureSchemes.get(i)).intValue());
			if(!name.equals("" + (Integer)clientSignatureSchemes.get(i)))
			{
				if(sigs.length() > 0)
				{
					sigs += ",";
				}

				sigs += name;
			}
		}

		// The listener may swap the certificate store; a new certificate is built only when all
		// three returned strings are non-null and something differs from the current certificate.
		String storeData = Util.bytesToStoreString(localCertificate.getStoreData());
		int[] storeTypes = {localCertificate.getStoreType()};
		String[] stores = {storeData};
		String[] passwords = {localCertificate.getStorePassword()};
		String[] subjects = {localCertificate.getSubject()};
		reportHandshakeInfo(suiteList, sigs, storeTypes, stores, passwords, subjects);
		if((stores[0] != null) && (passwords[0] != null) && (subjects[0] != null) && ((storeTypes[0] != localCertificate.getStoreType()) || (!stores[0].equals(storeData)) || (!passwords[0].equals(localCertificate.getStorePassword())) || (!subjects[0].equals(localCertificate.getSubject()))))
		{
			localCertificate = new SslCertificate(storeTypes[0], stores[0], passwords[0], subjects[0]);
			pendingState.localCertificate = localCertificate;
			logMessage("The certificate is changed in the event SSLConnectionRequest.");
		}
		
		// Picks the first scheme in the client's order that the local certificate can produce; it
		// is stored both as the peer's and as this side's scheme.
		int sigScheme = 0;
		if(clientSignatureSchemes.size() != 0)
		{
			Vector ourSchemes = filterSignatureSchemes(localCertificate, signatureSchemesTls13);
			for(int i = 0; i < clientSignatureSchemes.size(); i++)
			{
				int cs = ((Integer)clientSignatureSchemes.get(i)).intValue();
				for(int o = 0; o < ourSchemes.size(); o++)
				{
					if(cs == ((Integer)ourSchemes.get(o)).intValue())
					{
						pendingState.peerSignatureScheme = cs;
						sigScheme = cs;
						break;
					}
				}
				
				if(sigScheme != 0)
				{
					pendingState.ourSignatureScheme = sigScheme;
					break;
				}
			}
			
			if(debugLogging)
			{
				debugMessage("Selected Tls13_PeerSignatureScheme:" + TlsUtil.signatureSchemeName(pendingState.peerSignatureScheme));
				debugMessage("Selected Tls13_OurSignatureScheme:" + TlsUtil.signatureSchemeName(pendingState.ourSignatureScheme));
			}
		}
		
		// 0x3000: only TLS 1.3 enabled
		if((enabledProtocols == 12288) && !useTls13)
		{
			sendAlert(2, 40);
			throw new SslException(278, "Could not agree on tls version. Only tls 1.3 is accepted.");
		}
		
		// TLS 1.3 needs a signature scheme for CertificateVerify, so a missing match fails with
		// handshake_failure.
		if(useTls13 && (sigScheme == 0))
		{
			failHandshake(40, "Cannot find a matching signature scheme.");
		}
		
		Vector eg = useTls13 ? clientKeyShareGroups : clientCurves;
		// CipherSuite.select gets the TLS 1.3 key share groups or the TLS 1.2 curves, depending on
		// the negotiated version.
		CipherSuite cipherSuite = CipherSuite.select(cipherSuites, localCertificate, eg, cipherSuiteFilter, authenticateClients, allowWeakDh, useTls13, selectProtocolVersion());
		if(cipherSuite == null)
		{
			sendAlert(2, 40);
			throw new SslException(278, "Could not agree on a cipher suite");
		}
		
		logMessage(tlsVersionLabel(version));
		logMessage("Selected Cipher Suite: " + cipherSuite);
		// When TLS 1.3 is enabled but an older version was negotiated, the end of the server
		// random is overwritten with the downgrade marker for 1.2 (771) or 1.1 (770), so a TLS 1.3
		// client can detect the downgrade.
		if(isTls13Enabled() && !TlsContext.isTls13Version(version) && !useTls13)
		{
			byte[] downgradeTls13;
			if(version == 771)
			{
				downgradeTls13 = TlsUtil.TLS12_DOWNGRADE;
			} else if(version == 770)
			{
				downgradeTls13 = TlsUtil.TLS11_DOWNGRADE;
			} else
			{
				downgradeTls13 = null;
			}
			
			if(downgradeTls13 != null)
			{
				System.arraycopy(downgradeTls13, 0, pendingState.serverRandom, pendingState.serverRandom.length - downgradeTls13.length, downgradeTls13.length);
			}
		}
		
		byte[] selectedKeyshare = null;
		// Selects the first client key share whose group is also an acceptable TLS 1.3 group.
		if(useTls13)
		{
			int selectedGroup = 0;
			for(int ks = 0; ks < shareKeys.size(); ks++)
			{
				int share = ((Integer)shareGroupIds.get(ks)).intValue();
				for(int n = 0; n < clientKeyShareGroups.size(); n++)
				{
					if(((Integer)clientKeyShareGroups.get(n)).intValue() == share)
					{
						selectedKeyshare = (byte[])shareKeys.get(ks);
						selectedGroup = share;
						break;
					}
				}
				
				if(selectedKeyshare != null)
				{
					break;
				}
			}
			
			logMessage("Selected Group: " + TlsUtil.groupName(selectedGroup));
			if(selectedKeyshare == null)
			{
				// With no usable share but a shared group, a single HelloRetryRequest asks for the
				// first shared group; a second miss fails the handshake.
				if((clientKeyShareGroups.size() > 0) && !pendingState.helloRetried)
				{
					pendingState.sessionId = sessionId;
					pendingState.readState.setCipherSuite(cipherSuite);
					pendingState.readState.setCompression(compression);
					pendingState.initHandshakeHash();
					// replace ClientHello1 in the transcript by its message_hash
					byte[] cookie = pendingState.hashHandshake(handshakeBuffer.buffer());
					handshakeBuffer.clear();
					handshakeBuffer.writeUInt8(254);
					handshakeBuffer.write(new byte[2]);
					handshakeBuffer.writeUInt8(cookie.length);
					handshakeBuffer.write(cookie);
					sendHelloRetryRequest(pendingState, cipherSuite.id(), ((Integer)clientKeyShareGroups.get(0)).intValue());
					return;
				}

				failHandshake(50, "Invalid key share for DHE group.");
			}
			
			KeyExchange ourKeyShare;
			// Groups listed by isEcdheGroup use elliptic-curve Diffie-Hellman; all others are set
			// up as finite-field Diffie-Hellman groups.
			if(isEcdheGroup(selectedGroup))
			{
				ourKeyShare = KeyExchange.createEcdh();
				EcdhKeyExchange ecdh = (EcdhKeyExchange)ourKeyShare;
				ecdh.initCurve(selectedGroup, true);
				ecdh.generateKeyPair();
			} else
			{
				ourKeyShare = KeyExchange.createDhServer();
				ourKeyShare.init(false, selectedGroup, true);
			}

			pendingState.keyExchange = ourKeyShare;
			logHexDump("selectedKeyShare", selectedKeyshare);
			// Setting the client's public share lets deriveHandshakeSecrets compute the shared
			// secret after ServerHello is sent.
			pendingState.keyExchange.setPeerPublicKey(selectedKeyshare);
		} else if(cipherSuite.isEcdhe())
		{
			int curveNo;
			// Suites tied to the certificate's curve use that curve; other ECDHE suites take the
			// client's first supported curve.
			if(cipherSuite.usesCertificateCurve())
			{
				curveNo = EcdhKeyExchange.groupForCurve(((EcKey)CertificateValidator.getEcKey(localCertificate)).curve);
			} else
			{
				curveNo = ((Integer)clientCurves.get(0)).intValue();
			}

			logMessage("Selected Group: " + TlsUtil.groupName(curveNo));
			KeyExchange keyExchange = KeyExchange.createEcdh();
			((EcdhKeyExchange)keyExchange).initCurve(curveNo, false);
			pendingState.keyExchange = keyExchange;
		}
		
		// A full handshake before TLS 1.3 gets a fresh random 32-byte session id; a resumed
		// session and TLS 1.3 echo the client's id.
		byte[] newSessionId = !useTls13 && session == null ? randomBytes32() : sessionId;
		pendingState.sessionId = newSessionId;
		pendingState.readState.setCipherSuite(cipherSuite);
		pendingState.readState.setCompression(compression);
		pendingState.writeState.setCipherSuite(cipherSuite);
		pendingState.writeState.setCompression(compression);
		pendingState.initHandshakeHash();
		startServerFlight(session);
	}
	
	/**
	 * Returns the scheme ids from a comma-separated list that the certificate's key type can
	 * produce, in the order of the list; a null certificate or another key type gives an empty
	 * list.
	 */
	private static Vector filterSignatureSchemes(SslCertificate certificate, String schemes)
	{
		int i;
		String[] schemeList = Util.split(schemes, ",", true, false);
		int length = schemeList.length;
		int[] schemeIds = new int[length];
		for(i = 0; i < schemeList.length; i++)
		{
			schemeIds[i] = TlsUtil.signatureSchemeId(schemeList[i]);
		}
		
		int kindOfSign = 0;
		Vector filteredSignatureSchemes = new Vector();
		if(certificate != null)
		{
			kindOfSign = certificate.getKeyType();
		}

		// An RSA key accepts PKCS#1 v1.5 with SHA-256, 384 or 512 (1025, 1281, 1537) and RSA-PSS
		// with the same hashes (2052, 2053, 2054).
		if(kindOfSign == 1) // RSA
		{
			for(i = 0; i < length; i++)
			{
				int t = schemeIds[i];
				// rsa_pkcs1_sha256/384/512, rsa_pss_rsae_sha256/384/512
				if(t == 1025 || t == 1281 || t == 1537 || t == 2052 || t == 2053 || t == 2054)
				{
					filteredSignatureSchemes.add(Integer.valueOf(t));
				}
			}
		} else if(kindOfSign == 3) // ECDSA
		{
			int keySize = ((EcKey)CertificateValidator.getEcKey(certificate)).curve;
			for(i = 0; i < length; i++)
			{
				int t = schemeIds[i];
				// An ECDSA key accepts only the one scheme that matches its curve: curve 0 with
				// 1027, curve 1 with 1283, curve 2 with 1539.
				if((keySize == 0) && (t == 1027))
				{
					filteredSignatureSchemes.add(Integer.valueOf(t));
				} else if((keySize == 1) && (t == 1283))
				{
					filteredSignatureSchemes.add(Integer.valueOf(t));
				} else if((keySize == 2) && (t == 1539))
				{
					filteredSignatureSchemes.add(Integer.valueOf(t));
				}
			}
		} else if(kindOfSign == 4) // EdDSA
		{
			// An EdDSA key accepts 2055 for curve 3 and 2056 for curve 4.
			int keySize = ((EcKey)CertificateValidator.getEdKey(certificate)).curve;
			for(i = 0; i < length; i++)
			{
				int t = schemeIds[i];
				if((keySize == 3) && (t == 2055))
				{
					filteredSignatureSchemes.add(Integer.valueOf(t));
				} else if((keySize == 4) && (t == 2056))
				{
					filteredSignatureSchemes.add(Integer.valueOf(t));
				}
			}
		}
		
		return filteredSignatureSchemes;
	}
	
	// HelloRetryRequest is sent as a ServerHello with the special random
	private void sendHelloRetryRequest(TlsContext state, int cipherSuiteId, int groupId) throws Exception
	{
		DataBuffer retry = newHandshakeRecord((byte)2);
		// The legacy version is always 771; the real version goes into the supported_versions
		// extension below.
		retry.writeUInt16(771);
		retry.write(TlsUtil.HELLO_RETRY_RANDOM);
		retry.writeUInt8(state.sessionId.length);
		retry.write(state.sessionId);
		retry.writeUInt16(cipherSuiteId);
		retry.writeUInt8(state.readState.compression());
		DataBuffer tmp = new DataBuffer();
		// Two extensions: key_share with only the requested group, then supported_versions with
		// the negotiated version.
		tmp.writeUInt16(51);
		tmp.writeUInt16(2);
		tmp.writeUInt16(groupId);
		tmp.writeUInt16(43);
		tmp.writeUInt16(2);
		tmp.writeShort(state.version);
		retry.writeUInt16(tmp.length());
		retry.write(tmp.toByteArray());
		sendHandshakeMessage(retry);
		logMessage("HelloRetryRequest message sent");
		// The flag is set after sending, so a second ClientHello without a usable share fails
		// instead of asking again.
		state.helloRetried = true;
	}
	
	/**
	 * Parses an SSLv2-format ClientHello as a server, picks a version and a cipher suite, turns
	 * the challenge into the client random and starts the server flight without resumption.
	 */
	private void processSslv2ClientHello(DataBuffer hello) throws Exception
	{
		logMessage("ClientHello (SSL2) message received");
		short clientVersion = hello.readShort();
		// Only hellos asking for SSL 3.0 or later are accepted.
		if(clientVersion < 768)
		{
			throw new SslException(278, "SSL2 not supported");
		}

		pendingState = newPendingState();
		pendingState.clientVersion = clientVersion;
		short version = negotiateVersion(clientVersion);
		pendingState.version = version;
		// SSLv2 cipher specs are 3 bytes each, so a 30-byte list holds 10 entries.
		int cipherSuiteLength = hello.readShort() / 3;
		short sessionIdLength = hello.readShort();
		short challengeLength = hello.readShort();
		int[] cipherSuites = new int[cipherSuiteLength];
		for(int i = 0; i < cipherSuiteLength; i++)
		{
			cipherSuites[i] = hello.readUInt24();
		}
		
		logMessage(cipherSuiteList(cipherSuites));
		CipherSuite cipherSuite = CipherSuite.select(cipherSuites, localCertificate, null, cipherSuiteFilter, authenticateClients, allowWeakDh, false, selectProtocolVersion());
		if(cipherSuite == null)
		{
			sendAlert(2, 40);
			throw new SslException(278, "Could not agree on a cipher suite");
		}
		
		logMessage(tlsVersionLabel(version));
		logMessage("Selected Cipher Suite: " + cipherSuite);
		// The client's session id is read and discarded; a fresh random id is used.
		hello.readBytes(sessionIdLength);
		byte[] sessionId = randomBytes32();
		byte[] challengeBytes = hello.readBytes(challengeLength);
		// Challenges of 16 to 32 bytes are right-aligned into a 32-byte client random with leading
		// zeros; a 16-byte challenge fills bytes 16 to 31.
		if(challengeLength < 16)
		{
			throw new SslException(278, "SSL2 ClientHello challenge too short");
		}
		
		if((challengeLength >= 16) && (challengeLength < 32))
		{
			byte[] result = new byte[32];
			System.arraycopy(challengeBytes, 0, result, 32 - challengeLength, challengeLength);
			challengeBytes = result;
		} else if(challengeLength > 32)
		{
			byte[] result = new byte[32];
			System.arraycopy(challengeBytes, challengeBytes.length - 32, result, 0, 32);
			challengeBytes = result;
		}

		pendingState.sessionId = sessionId;
		pendingState.clientRandom = challengeBytes;
		pendingState.readState.setCipherSuite(cipherSuite);
		pendingState.writeState.setCipherSuite(cipherSuite);
		pendingState.readState.setCompression(0);
		pendingState.writeState.setCompression(0);
		pendingState.initHandshakeHash();
		startServerFlight((SslSession)null);
	}
	
	/**
	 * Sends EncryptedExtensions with an empty extension list, a 2-byte zero length.
	 */
	private void sendEncryptedExtensions(TlsContext state) throws Exception
	{
		DataBuffer extensionMsg = newHandshakeRecord((byte)8);
		DataBuffer extensions = new DataBuffer();
		extensionMsg.writeUInt16(extensions.length());
		extensionMsg.write(extensions.toByteArray());
		sendHandshakeMessage(extensionMsg);
		logMessage("Encrypted Extensions message sent");
	}
	
	/**
	 * Sends the server's first flight; TLS 1.3 sends everything up to Finished encrypted under
	 * handshake keys, and earlier versions send either the resumption reply or the full key
	 * exchange flight.
	 */
	private void startServerFlight(SslSession resumedSession) throws Exception
	{
		sendServerHello(pendingState);
		if(useTls13)
		{
			// Handshake keys depend on the transcript through ServerHello, so they are derived
			// right after it and before the encrypted messages.
			deriveHandshakeSecrets();
			sendEncryptedExtensions(pendingState);
			if(authenticateClients && !pendingState.readState.cipher.isAnonymous())
			{
				sendCertificateRequestTls13();
			}
			
			sendCertificate();
			sendCertificateVerify();
			sendFinished(pendingState);
			// The application keys are derived now because the transcript ends with the server
			// Finished; they are installed only when the client Finished arrives.
			deriveTls13Keys(true);
			// State 3 expects a client Certificate when one was requested; otherwise state 8
			// expects the client Finished.
			handshakeState = authenticateClients && !pendingState.readState.cipher.isAnonymous() ? 3 : 8;
			return;
		}
		
		handshakeState = 8;
		if(activeState == null)
		{
			activeState = newPendingState();
		}

		// A resumed session reuses the cached master secret and sends ChangeCipherSpec and
		// Finished at once.
		if(resumedSession != null)
		{
			pendingState.masterSecret = resumedSession.getMasterSecret();
			resumingSession = true;
			generateKeyBlock(pendingState);
			sendChangeCipherSpec();
			sendFinished(pendingState);
		} else
		{
			// The full flight is collected in pendingOutput and sent as one write by the finally
			// block, even when a step throws.
			createPendingBuffer();
			try
			{
				if((localCertificate != null) && !pendingState.readState.cipher.isAnonymous())
				{
					sendCertificate();
				}
				
				sendServerKeyMaterial();
				if(authenticateClients && !pendingState.readState.cipher.isAnonymous())
				{
					sendCertificateRequestTls12();
				}

				sendServerHelloDone();
			} finally
			{
				flushPendingBuffer();
			}
		}
	}
	
	/**
	 * Runs the TLS 1.3 key schedule up to the handshake traffic keys and the master secret, and
	 * installs the handshake keys and finished keys; the transcript must end with ServerHello when
	 * it is called.
	 */
	private void deriveHandshakeSecrets() throws Exception
	{
		// No pre-shared key is used, so psk is cleared here and replaced below by zeros of the
		// hash length.
		pendingState.psk = null;
		pendingState.keyExchange.agree();
		byte[] dhSecret = pendingState.keyExchange.tls13Secret();
		logHexDump("dhSecret", dhSecret);
		pendingState.initHandshakeHash();
		CipherSuite cipherSuite = pendingState.readState.cipher;
		byte[] zeroBytes = new byte[cipherSuite.macLength()];
		if(pendingState.psk == null)
		{
			pendingState.psk = zeroBytes;
		}
		
		logHexDump("PSK", pendingState.psk);
		// early secret = HKDF-Extract of the PSK with a zero salt; with SHA-256 suites both are 32
		// zero bytes.
		byte[] earlySecret = CipherSuite.hkdfExtract(cipherSuite.hkdfHash(), pendingState.psk, zeroBytes);
		logHexDump("Tls13_EarlySecret", earlySecret);
		byte[] emptyHash = CryptoUtil.createDigest(cipherSuite.hashName()).digest(ByteConstants.EMPTY);
		logHexDump("h0", emptyHash);
		// The "derived" secret uses the hash of an empty string, as the TLS 1.3 key schedule
		// requires between stages.
		byte[] preHandshakeSecret = CipherSuite.deriveSecret(cipherSuite.hkdfHash(), earlySecret, TlsUtil.DERIVED, emptyHash, TlsUtil.LABEL_PREFIX);
		logHexDump("preHandshakeSecret", preHandshakeSecret);
		// The handshake secret mixes in the Diffie-Hellman shared secret computed by agree.
		byte[] handShakeSecret = CipherSuite.hkdfExtract(cipherSuite.hkdfHash(), preHandshakeSecret, dhSecret);
		logHexDump("Tls13_HandshakeSecret", handShakeSecret);
		if(debugLogging)
		{
			logHexDump("h2 bytes:", handshakeBuffer.toByteArray());
		}
		// The transcript hash through ServerHello feeds both handshake traffic secrets.
		byte[] fullHash = pendingState.hashHandshake(handshakeBuffer.toByteArray());
		logHexDump("h2", fullHash);
		byte[] clientSecret = CipherSuite.deriveSecret(cipherSuite.hkdfHash(), handShakeSecret, TlsUtil.CLIENT_HS_TRAFFIC, fullHash, TlsUtil.LABEL_PREFIX);
		logHexDump("Tls13_ClientHandshakeTrafficSecret", clientSecret);
		byte[] serverSecret = CipherSuite.deriveSecret(cipherSuite.hkdfHash(), handShakeSecret, TlsUtil.SERVER_HS_TRAFFIC, fullHash, TlsUtil.LABEL_PREFIX);
		logHexDump("Tls13_ServerHandshakeTrafficSecret", serverSecret);
		byte[] clientKey = CipherSuite.hkdfExpandLabel(cipherSuite.hkdfHash(), clientSecret, Util.toUtf8Bytes("key"), ByteConstants.EMPTY, cipherSuite.keyLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("Tls13_ClientHandshakeKey", clientKey);
		byte[] clientIv = CipherSuite.hkdfExpandLabel(cipherSuite.hkdfHash(), clientSecret, Util.toUtf8Bytes("iv"), ByteConstants.EMPTY, cipherSuite.ivLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("Tls13_ClientHandshakeIV", clientIv);
		byte[] serverKey = CipherSuite.hkdfExpandLabel(cipherSuite.hkdfHash(), serverSecret, Util.toUtf8Bytes("key"), ByteConstants.EMPTY, cipherSuite.keyLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("Tls13_ServerHandshakeKey", serverKey);
		byte[] serverIv = CipherSuite.hkdfExpandLabel(cipherSuite.hkdfHash(), serverSecret, Util.toUtf8Bytes("iv"), ByteConstants.EMPTY, cipherSuite.ivLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("Tls13_ServerHandshakeIV", serverIv);
		byte[] derivedSecret = CipherSuite.deriveSecret(cipherSuite.hkdfHash(), handShakeSecret, TlsUtil.DERIVED, emptyHash, TlsUtil.LABEL_PREFIX);
		// The master secret is extracted now with zero input and kept for deriveTls13Keys after
		// the Finished messages.
		pendingState.masterSecret = CipherSuite.hkdfExtract(cipherSuite.hkdfHash(), derivedSecret, zeroBytes);
		logHexDump("MasterSecret", pendingState.masterSecret);
		pendingState.setClientKeys(clientKey, clientIv);
		pendingState.setServerKeys(serverKey, serverIv);
		byte[] clientFinishedKey = CipherSuite.hkdfExpandLabel(cipherSuite.hkdfHash(), clientSecret, TlsUtil.FINISHED, ByteConstants.EMPTY, cipherSuite.macLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("client_finished_key", clientFinishedKey);
		byte[] serverFinishedKey = CipherSuite.hkdfExpandLabel(cipherSuite.hkdfHash(), serverSecret, TlsUtil.FINISHED, ByteConstants.EMPTY, cipherSuite.macLength(), TlsUtil.LABEL_PREFIX);
		logHexDump("server_finished_key", serverFinishedKey);
		pendingState.setMacKeys(clientFinishedKey, serverFinishedKey);
		pendingState.setIvs(clientIv, serverIv);
		// Handshake records start at sequence 0 in both directions.
		pendingState.readState.resetSequence();
		pendingState.writeState.resetSequence();
		// The context switch makes the next records use handshake keys; a first handshake adopts
		// pendingState itself.
		if(activeState == null)
		{
			activeState = pendingState;
		} else
		{
			activeState.copyFrom(pendingState);
		}
	}
	
	/**
	 * Client-side handling of ServerHello: it checks the version, detects a HelloRetryRequest by
	 * its random, and continues the TLS 1.3 key schedule or sets up the TLS 1.2 session, including
	 * resumption.
	 */
	private void processServerHello(DataBuffer server, int length) throws Exception
	{
		logMessage("ServerHello message received");
		// A ServerHello is accepted only right after the client sent its hello (state 0).
		if(handshakeState != 0)
		{
			rejectUnexpected("ServerHello");
		}

		short version = server.readShort();
		if(!isVersionEnabled(version))
		{
			throw new SslException(276, "Error during handshake: The client and server cannot communicate, because they do not possess a common algorithm.");
		}

		pendingState.serverRandom = server.readBytes(32);
		logHexDump("ServerRandom", pendingState.serverRandom);
		boolean isHelloRetryRequest = false;
		// A ServerHello whose random equals the retry marker is a HelloRetryRequest; only one is
		// allowed.
		if(Util.bytesEqual(pendingState.serverRandom, TlsUtil.HELLO_RETRY_RANDOM))
		{
			if(pendingState.helloRetried)
			{
				failHandshake(10, "HELLO_RETRY_REQUEST can only be sent once.");
			}
			
			pendingState.helloRetried = true;
			isHelloRetryRequest = true;
		}
		
		// The 34 bytes are the 2-byte version and the 32-byte random; session id, suite and
		// compression are subtracted below.
		int remainingLength = length - 34;
		pendingState.version = version;
		// A legacy version of 771 may hide TLS 1.3, so supported_versions is read ahead without
		// moving the read position.
		if(version == 771)
		{
			int[] serverVersion = {version};
			if(readSupportedVersion(server, serverVersion))
			{
				version = (short)(serverVersion[0] & 0xFFFF);
				pendingState.version = version;
			}
		}

		useTls13 = TlsContext.isTls13Version(version);
		if(useTls13)
		{
			boolean find = false;
			// The server's TLS 1.3 version must be one the client offered in supported_versions.
			for(int i = 0; i < enabledVersions.size(); i++)
			{
				if(version == ((Integer)enabledVersions.get(i)).intValue())
				{
					find = true;
					break;
				}
			}

			if(!find)
			{
				failHandshake(70, "Invalid version.");
			}

			pendingState.sessionId = server.readBytes(server.readByte());
			remainingLength -= pendingState.sessionId.length + 1;
			short selectedCipherSuite = server.readShort();
			find = false;
			// The chosen suite must be one the client offered in its last ClientHello.
			for(int i = 0; i < enabledCipherSuites.length; i++)
			{
				if(selectedCipherSuite == enabledCipherSuites[i])
				{
					find = true;
					break;
				}
			}

			if(!find)
			{
				failHandshake(47, "Cipher suite invalid.");
			}

			pendingState.readState.setCipherSuiteId(selectedCipherSuite);
			pendingState.writeState.setCipherSuiteId(selectedCipherSuite);
			byte selectedCompression = server.readByte();
			remainingLength -= 3;
			pendingState.readState.setCompression(selectedCompression);
			pendingState.writeState.setCompression(selectedCompression);
			// Extensions follow only when bytes remain after the fixed fields.
			if(remainingLength > 0)
			{
				int extLen = server.readShort();
				byte[] keyShareBytes = null;
				int extLen2;
				while(extLen > 0)
				{
					short extType = server.readShort();
					extLen2 = server.readShort();
					switch(extType)
					{
						// Resumption by pre-shared key is not supported, so this extension fails
						// the handshake.
						case 41: // pre_shared_key
							server.readShort();
							failHandshake(47, "Unsupported EXT_PRE_SHARED_KEY.");
							break;
						
						// A cookie is kept and echoed in the next ClientHello.
						case 44: // cookie
							pendingState.cookie = server.readBytes(server.readShort());
							break;
						
						case 51: // key_share
							// In a retry request key_share carries only the group to use next,
							// which must be one of the fixed TLS 1.3 groups.
							if(isHelloRetryRequest)
							{
								short group = server.readShort();
								String[] shareGroups = Util.split("ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192", ",", true, false);
								boolean found = false;
								for(int i = 0; i < shareGroups.length; i++)
								{
									if(group == TlsUtil.groupId(shareGroups[i]))
									{
										found = true;
										break;
									}
								}

								if(!found)
								{
									failHandshake(50, "Cannot find a matching group id in HELLO_RETRY_REQUEST, the selected groupid is: " + (int)group);
								}

								pendingState.retryGroup = group;
							} else
							{
								// A real ServerHello carries exactly one share, which must match a
								// group for which this client generated a key.
								if(pendingState.keyExchange != null)
								{
									failHandshake(47, "The server sent more than one server_share entry.");
								}
								
								short selectedGroup = server.readShort();
								logMessage("Selected Group: " + TlsUtil.groupName(selectedGroup));
								keyShareBytes = server.readBytes(server.readShort());
								logHexDump("group_key", keyShareBytes);
								for(int i = 0; i < clientKeyShares.size(); i++)
								{
									KeyExchange share = (KeyExchange)clientKeyShares.get(i);
									if(share.groupId() == selectedGroup)
									{
										pendingState.keyExchange = share;
										break;
									}
								}

								if(pendingState.keyExchange == null)
								{
									failHandshake(47, "No matching group found.");
								}
							}
							break;
						
						default:
							server.readBytes(extLen2);
							break;
					}

					// Each extension takes its value length plus 4 bytes of type and length.
					extLen -= (extLen2 + 4);
				}

				// The server share completes the key agreement, so handshake keys are derived
				// before the encrypted server messages arrive.
				if(!isHelloRetryRequest)
				{
					logHexDump("group_key", keyShareBytes);
					pendingState.keyExchange.setPeerPublicKey(keyShareBytes);
					deriveHandshakeSecrets();
				}
			}
			
			// For a retry the transcript becomes the message_hash of the first ClientHello
			// followed by the retry message, and a second ClientHello is sent with the requested
			// group.
			if(isHelloRetryRequest)
			{
				pendingState.sessionId = null;
				pendingState.initHandshakeHash();
				// replace ClientHello1 in the transcript by its message_hash
				byte[] allBytes = handshakeBuffer.buffer();
				// prevLength is the transcript length before the retry message, whose bytes stay
				// at the end and are copied back after the hash.
				int prevLength = allBytes.length - (server.length() - 5);
				byte[] cookie = pendingState.hashHandshake(handshakeBuffer.bytesAt(0, prevLength));
				handshakeBuffer.clear();
				handshakeBuffer.writeUInt8(254);
				handshakeBuffer.write(new byte[2]);
				handshakeBuffer.writeUInt8(cookie.length);
				handshakeBuffer.write(cookie);
				handshakeBuffer.write(allBytes, prevLength, allBytes.length - prevLength);
				sendClientHello();
				return;
			}
			
			// State 30 waits for EncryptedExtensions.
			handshakeState = 30;
			return;
		}
		
		if((version == 771) && !isTls12Enabled())
		{
			failHandshake(70, "Invalid version.");
		}

		// With TLS 1.3 enabled, a server random ending in the downgrade marker for the negotiated
		// version means the server could do better; the handshake fails.
		if(isTls13Enabled())
		{
			byte[] downgrade;
			String description;
			if(version == 771)
			{
				downgrade = TlsUtil.TLS12_DOWNGRADE;
				description = "tls 1.2 downgrade attack detected.";
			} else
			{
				downgrade = TlsUtil.TLS11_DOWNGRADE;
				description = "tls 1.1 downgrade attack detected.";
			}
			
			if(downgrade != null)
			{
				// The marker is compared from its last byte backwards against the end of the
				// server random; the loop stops at the first difference.
				int start = pendingState.serverRandom.length - downgrade.length;
				int i = downgrade.length - 1;
				while((i >= 0) && (downgrade[i] == pendingState.serverRandom[start + i]))
				{
					i--;
				}

				// every byte matched the downgrade sentinel
				if(i < 0)
				{
					failHandshake(47, description);
				}
			}
		}
			
		byte[] sessionId = server.readBytes(server.readByte());
		remainingLength -= sessionId.length + 1;
		int selectedCipherSuite = server.readShort() & 0xFFFF;
		byte selectedCompression = server.readByte();
		pendingState.sessionId = sessionId;
		pendingState.readState.setCipherSuiteId(selectedCipherSuite);
		pendingState.readState.setCompression(selectedCompression);
		pendingState.writeState.setCipherSuiteId(selectedCipherSuite);
		pendingState.writeState.setCompression(selectedCompression);
		pendingState.initHandshakeHash();
		// After the session id, 3 bytes of suite and compression remain; anything beyond them is
		// the extension block.
		if(remainingLength - 3 > 0)
		{
			parseServerHelloExtensions(server, server.readShort());
		}

		logMessage(tlsVersionLabel(pendingState.version));
		logMessage("Selected " + pendingState.readState.cipher + " cipher suite");
		// State 1 waits for Certificate, ServerKeyExchange, CertificateRequest or ServerHelloDone.
		handshakeState = 1;
		resumingSession = false;
		SslSession session = resumableSession;
		// The server echoing the offered session id means resumption: keys come from the cached
		// master secret and state 8 waits for the server's ChangeCipherSpec and Finished.
		if((session != null) && (sessionId.length > 0) && session.matchesSessionId(sessionId))
		{
			handshakeState = 8;
			generateKeyBlock(pendingState);
			if(activeState == null)
			{
				activeState = pendingState;
			} else
			{
				activeState.copyFrom(pendingState);
			}

			resumingSession = true;
			logMessage("Resuming previous SSL session.");
		}
	}

	/**
	 * Reads ServerHello extensions before TLS 1.3, keeping only the ALPN name; every other
	 * extension is skipped by its length.
	 */
	private void parseServerHelloExtensions(DataBuffer server, int extensionsSize)
	{
		int extLen;
		while(extensionsSize > 0)
		{
			short extensionType = server.readShort();
			extLen = server.readShort();
			if(extensionType != 16)
			{
				server.readBytes(extLen);
			} else
			{
				// ALPN
				int len;
				// Each ALPN entry is a 1-byte length plus the name, so len is increased by 1
				// before it is subtracted from the list length.
				for(int protoListLen = server.readShort(); protoListLen > 0; protoListLen -= len)
				{
					len = server.readByte();
					if(negotiatedProtocol.length() > 0)
					{
						negotiatedProtocol += ",";
					}

					negotiatedProtocol = Util.bytesToString(server.readBytes(len));
					len++;
				}
			}

			// Each extension takes its value length plus 4 bytes of type and length.
			extensionsSize -= (extLen + 4);
		}
	}
	
	// looks ahead for the supported_versions extension without moving the read position
	private boolean readSupportedVersion(DataBuffer message, int[] pVersion)
	{
		int startPos = message.position();
		try
		{
			message.readBytes(message.readByte());
			message.readShort(); // cipherSuite
			message.readByte(); // compression
			if(message.remaining() > 2)
			{
				int end = message.readShort() + message.position();
				while(message.position() < end)
				{
					short extType = message.readShort();
					short extLen = message.readShort();
					if(extType == 43)
					{
						pVersion[0] = message.readShort();
						return true;
					}

					message.readBytes(extLen);
				}
			}

			return false;
		} catch(Exception e)
		{
			return false;
		} finally
		{
			message.seek(startPos);
		}
	}
	
	/**
	 * Reads the peer's Certificate message, keeping the leaf and, when readFullChain is set, the
	 * rest of the chain, validates it and, for certificate-based ECDH suites, takes the peer's EC
	 * key from the leaf.
	 */
	private void processCertificate(DataBuffer certificate, int length) throws Exception
	{
		logMessage("Certificate message received");
		// TLS 1.3 accepts it after EncryptedExtensions (31) or after the server's
		// CertificateRequest (3); earlier versions expect state 1 on a client and 3 on a server.
		if(useTls13)
		{
			if((handshakeState != 3) && (handshakeState != 31))
			{
				rejectUnexpected("Certificate");
			}
		} else if((isClient && (handshakeState != 1)) || (!isClient && (handshakeState != 3)))
		{
			rejectUnexpected("Certificate");
		}

		if(useTls13)
		{
			// TLS 1.3 adds a request context, read here and discarded.
			certificate.readBytes(certificate.readByte());
		}
		
		Vector chain = new Vector();
		int certificatesSize = certificate.readUInt24();
		int consumed = 0;
		while(consumed < certificatesSize)
		{
			int certLen = certificate.readUInt24();
			consumed += 3;
			// A zero-length entry is skipped and only its 3 length bytes are counted.
			if(certLen <= 0)
			{
				continue;
			}

			chain.add(certificate.readBytes(certLen));
			consumed += certLen;
			if(useTls13)
			{
				// In TLS 1.3 each certificate is followed by its own extension block, whose parsed
				// size must equal its declared length.
				short contentLen = certificate.readShort();
				consumed += 2;
				if(contentLen > 0)
				{
					int cs = readExtensionList(certificate, 2, 2, 2, new Vector(), new Vector());
					consumed += cs;
					if(contentLen != cs)
					{
						failHandshake(50, "Invalid contentLen");
					}
				}
			}
			
			// Without readFullChain the loop stops after the first certificate, so only the leaf
			// is validated.
			if(!isReadFullChain())
			{
				break;
			}
		}
		
		if(chain.size() > 0)
		{
			pendingState.peerCertificate = new SslCertificate((byte[])chain.get(0));
		}

		// A server that requires client certificates fails when the client sent none.
		if((pendingState.peerCertificate == null) && !isClient && authenticateClients)
		{
			throw new SslException(276, "Client did not send any certificates and SSLAuthenticateClients is true");
		}

		verifyCertificateChain(pendingState.peerCertificate, chain);
		// Key exchange types 13 and 14 take the peer's ECDH public key from its certificate.
		if((pendingState.readState.cipher.keyExchangeType() == 13) || (pendingState.readState.cipher.keyExchangeType() == 14))
		{
			KeyExchange keyExchange = KeyExchange.createEcdh();
			((EcdhKeyExchange)keyExchange).setPeerKey((EcKey)CertificateValidator.getEcKey(pendingState.peerCertificate));
			pendingState.keyExchange = keyExchange;
		}
		
		// State 4 expects CertificateVerify; a pre-1.3 client stays in state 1 for the server's
		// next messages.
		if(!isClient || useTls13)
		{
			handshakeState = 4;
		}
	}
	
	/**
	 * Verifies the peer's signature over the transcript so far, which excludes this message,
	 * choosing the hash from the message or from key type and PRF, and then moves to state 8.
	 */
	private void processCertificateVerify(DataBuffer verify, int length) throws Exception
	{
		logMessage("CertificateVerify message received");
		if(handshakeState != 4)
		{
			rejectUnexpected("CertificateVerify");
		}

		String hash = "";
		// TLS 1.2 and 1.3 send a 2-byte algorithm before the signature: TLS 1.3 keeps it as the
		// peer scheme, and TLS 1.2 uses its high byte to name the hash.
		if(pendingState.isTls12() || pendingState.isTls13())
		{
			short sigAlg = verify.readShort();
			if(pendingState.isTls13())
			{
				pendingState.peerSignatureScheme = sigAlg;
			} else
			{
				hash = hashNameFromId((int)sigAlg);
			}
			
			if(debugLogging)
			{
				debugMessage("CertificateVerify SignatureScheme:" + TlsUtil.signatureSchemeName(sigAlg));
			}
		}
		
		byte[] signature = verify.readBytes(verify.readShort());
		logHexDump("signature", signature);
		byte[] hsMessages = handshakeMessages();
		logHexDump("data for h2 : hsMessages", hsMessages);
		boolean isRsa = pendingState.peerCertificate.getKeyType() == 1;
		// Without a named hash, RSA keys use the combined MD5/SHA1 digest and others SHA1, except
		// that RSA moves to SHA256 or SHA384 when prfHash is 1 or 2.
		if(hash.length() == 0)
		{
			hash = isRsa ? "MD5SHA1" : "SHA1";
			if(isRsa && (pendingState.prfHash == 1))
			{
				hash = "SHA256";
			}

			if(isRsa && (pendingState.prfHash == 2))
			{
				hash = "SHA384";
			}
		}
		
		byte[] verifyData;
		if(pendingState.isSsl3())
		{
			verifyData = ssl3VerifyData(null, pendingState.masterSecret, hsMessages);
		} else
		{
			if(pendingState.isTls13())
			{
				hash = TlsUtil.signatureSchemeHash(pendingState.peerSignatureScheme);
				// For TLS 1.3 the hash comes from the peer's scheme and the signed content from
				// tls13VerifyHash.
				verifyData = pendingState.tls13VerifyHash(hsMessages, false);
			} else
			{
				verifyData = CryptoUtil.createCombinedDigest(hash).digest(hsMessages);
			}
			
			logHexDump("toVerify", verifyData);
		}
		
		if(!pendingState.verifySignature(verifyData, signature, hash))
		{
			logMessage("Could not validate client certificate verify message");
			throw new SslException(276, "Could not verify certificate verify signature");
		}
		
		handshakeState = 8;
	}

	private void processServerKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		logMessage("ServerKeyExchange message received");
		if(handshakeState != 1)
		{
			rejectUnexpected("ServerKeyExchange");
		}
		
		int exchangeType = pendingState.readState.cipher.keyExchangeType();
		// Key exchange types 13 and 14 take the server key from its certificate, so a
		// ServerKeyExchange is unexpected there; unlisted types are parsed as Diffie-Hellman.
		switch(exchangeType)
		{
			case 1:
			case 2:
				processRsaServerKeyExchange(exchange, length);
				break;

			case 11:
			case 12:
			case 15:
				processEcdhServerKeyExchange(exchange, length);
				break;

			case 13:
			case 14:
				rejectUnexpected("ServerKeyExchange");
				break;

			default:
				processDhServerKeyExchange(exchange, length);
				break;
		}
	}
	
	/**
	 * Reads a TLS 1.3 CertificateRequest after EncryptedExtensions, keeping its context and
	 * choosing this side's signature scheme from the server's signature_algorithms list; state 3
	 * then expects the server's Certificate.
	 */
	private void processCertificateRequestTls13(DataBuffer certRequest, int length) throws Exception 
	{
		logMessage("CertificateRequest message received");
		if(handshakeState != 31)
		{
			rejectUnexpected("CertificateRequest");
		}

		byte contextLength = certRequest.readByte();
		pendingState.certificateRequestContext = certRequest.readBytes(contextLength);
		int remaining = length - 1 - contextLength;
		DataBuffer request = new DataBuffer();
		// Each pass reads a 2-byte length and that many bytes, then looks at the type at the start
		// of those bytes; only type 13, signature_algorithms, is used.
		while(remaining > 0)
		{
			short extLength = certRequest.readShort();
			request.setData(certRequest.readBytes(extLength));
			remaining -= 2;
			remaining -= extLength;
			if(remaining < 0)
			{
				failHandshake(40, "Failed to parse the extensions of CertificateRequest.");
				return;
			}

			short extType = request.readShort();
			if(extType != 13)
			{
				logMessage("Unknown extention \"" + (int)extType + "\" in the CertificateRequest, ignore it.");
				continue;
			}

			// The inner list length must equal the bytes left in the extension.
			if(request.readShort() != request.remaining())
			{
				failHandshake(40, "Invalid signature schemes: bad length.");
				return;
			}
			
			Vector clientSigAlgs = new Vector();
			readListOfInts(request, 2, 2, clientSigAlgs);
			// The local certificate must support at least one configured TLS 1.3 scheme, otherwise
			// the handshake fails.
			Vector ourSchemes = filterSignatureSchemes(localCertificate, signatureSchemesTls13);
			if(ourSchemes.size() == 0)
			{
				failHandshake(40, "Invalid signature schemes: " + signatureSchemesTls13);
			}

			// The first scheme in the server's order that the local certificate supports becomes
			// this side's scheme; none gives missing_extension.
			int matchingHashId = 0;
			for(int i = 0; i < clientSigAlgs.size(); i++)
			{
				int hashId = ((Integer)clientSigAlgs.get(i)).intValue();
				for(int o = 0; o < ourSchemes.size(); o++)
				{
					if(hashId == ((Integer)ourSchemes.get(o)).intValue())
					{
						matchingHashId = hashId;
						break;
					}
				}
				
				if(matchingHashId > 0)
				{
					break;
				}
			}
			
			if(matchingHashId == 0)
			{
				failHandshake(109, "No matching signature scheme.");
			}

			if(debugLogging)
			{
				debugMessage("Selected Tls13_OurSignatureScheme:" + TlsUtil.signatureSchemeName(matchingHashId));
			}

			pendingState.ourSignatureScheme = matchingHashId;
		}
		
		handshakeState = 3;
		pendingState.certificateRequested = true;
	}
	
	/**
	 * Reads a pre-1.3 CertificateRequest; only the fact that a certificate was requested is kept,
	 * which makes the client send Certificate and CertificateVerify after ServerHelloDone.
	 */
	private void processCertificateRequestTls12(DataBuffer certRequest, int length) throws Exception
	{
		logMessage("CertificateRequest message received");
		if(handshakeState != 1)
		{
			rejectUnexpected("CertificateRequest");
		}

		int typesLength = certRequest.readByte() & 0xFFFF;
		int[] types = new int[typesLength];
		for(int i = 0; i < typesLength; i++)
		{
			types[i] = certRequest.readByte();
		}

		certRequest.readBytes(certRequest.readShort());
		pendingState.certificateRequested = true;
	}

	/**
	 * Reads the server's ECDHE parameters, a named curve and a public point, verifies the server's
	 * signature over them unless the suite is anonymous, and stores the key exchange.
	 */
	private void processEcdhServerKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		KeyExchange keyExchange = KeyExchange.createEcdh();
		int paramsBase = exchange.position();
		byte curveType = exchange.readByte();
		// only named curves are supported
		if(curveType != 3)
		{
			throw new SslException("Unsupported curve type: " + (int)curveType);
		}
		
		int group = exchange.readShort() & 0xFFFF;
		logMessage("Selected Group: " + TlsUtil.groupName(group));
		byte[] pubKey = exchange.readBytes(exchange.readByte() & 0xFF);
		EcdhKeyExchange ecdh = (EcdhKeyExchange)keyExchange;
		ecdh.initCurve(group, false);
		ecdh.setPeerPublicKey(pubKey);
		// The signed parameters are exactly the bytes from the curve type through the point, taken
		// before the signature fields are read.
		byte[] derEncoded = exchange.bytesAt(paramsBase, exchange.position() - paramsBase);
		if(!pendingState.readState.cipher.isAnonymous())
		{
			String hash = "SHA1";
			String defaultHash = pendingState.readState.cipher.isRsaSigned() ? "MD5SHA1" : "SHA1";
			// TLS 1.2 adds hash and signature bytes; hash byte 1 is MD5, 2 SHA1, 3 to 6 SHA224 to
			// SHA512, and other values fall back to the version default.
			if(pendingState.isTls12())
			{
				byte hashAlg = exchange.readByte();
				exchange.readByte(); // signature algorithm
				switch(hashAlg)
				{
					case 1:
						hash = "MD5";
						break;
					
					case 2:
						break;
					
					case 3:
						hash = "SHA224";
						break;
					
					case 4:
						hash = "SHA256";
						break;
					
					case 5:
						hash = "SHA384";
						break;

					case 6:
						hash = "SHA512";
						break;

					default:
						hash = defaultHash;
						break;
				}
			} else
			{
				hash = defaultHash;
			}
			
			verifyKeyExchangeSignature(derEncoded, exchange, hash);
		}
		
		pendingState.keyExchange = keyExchange;
	}

	/**
	 * Reads the server's Diffie-Hellman prime, generator and public value, rejects primes under
	 * 1024 bits unless allowed, verifies the signature unless anonymous, and stores the key
	 * exchange.
	 */
	private void processDhServerKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		KeyExchange keyExchange = KeyExchange.createDhClient();
		int modOffset = exchange.position();
		keyExchange.setPrime(exchange.readBytes(exchange.readShort()));
		keyExchange.setGenerator(exchange.readBytes(exchange.readShort()));
		keyExchange.setPeerPublicKey(exchange.readBytes(exchange.readShort()));
		// The prime size in bits is its byte length times 8: 128 bytes give 1024 bits and pass, 96
		// bytes give 768 and fail with illegal_parameter.
		if(!allowWeakDh && (keyExchange.prime().length * 8 < 1024))
		{
			sendAlert(2, 47);
			throw new SslException(286, "Received a weak ephemeral Diffie-Hellman key (less than 1024 bits) in Server Key Exchange handshake message.");
		}

		byte[] derEncoded = exchange.bytesAt(modOffset, exchange.position() - modOffset);
		if(!pendingState.readState.cipher.isAnonymous())
		{
			String hash = "SHA1";
			String hashAlgorithm = pendingState.readState.cipher.isRsaSigned() ? "MD5SHA1" : "SHA1";
			// Hash choice for TLS 1.2: 513 keeps SHA1, 1025 gives SHA256, 1537 gives SHA512, and
			// other values use SHA256 or SHA384 by prfHash for RSA-signed suites; for example RSA
			// with prfHash 2 and 1281 gives SHA384.
			if(pendingState.isTls12())
			{
				short signatureAlgorithm = exchange.readShort();
				if(pendingState.readState.cipher.isRsaSigned())
				{
					hashAlgorithm = pendingState.prfHash == 2 ? "SHA384" : "SHA256";
				}
				
				// 0x0201 rsa_pkcs1_sha1, 0x0401 rsa_pkcs1_sha256, 0x0601 rsa_pkcs1_sha512
				if(signatureAlgorithm != 513)
				{
					hash = hashAlgorithm;
				}
				
				hashAlgorithm = signatureAlgorithm == 1025 ? "SHA256" : hash;
				if(signatureAlgorithm == 1537)
				{
					hashAlgorithm = "SHA512";
				}
			}
			
			verifyKeyExchangeSignature(derEncoded, exchange, hashAlgorithm);
		}
		
		pendingState.keyExchange = keyExchange;
	}
	
	/**
	 * Reads a server's temporary RSA modulus and exponent, verifies the signature over them with
	 * the same hash choice as the Diffie-Hellman parameters, and stores the key for encrypting the
	 * pre-master secret.
	 */
	private void processRsaServerKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		RsaKey rsaKey = new RsaKey();
		int modOffset = exchange.position();
		rsaKey.modulus = exchange.readBytes(exchange.readShort());
		rsaKey.exponent = exchange.readBytes(exchange.readShort());
		byte[] derEncoded = exchange.bytesAt(modOffset, exchange.position() - modOffset);
		String hash = "SHA1";
		String hashAlgorithm = pendingState.readState.cipher.isRsaSigned() ? "MD5SHA1" : "SHA1";
		if(pendingState.isTls12())
		{
			short signatureAlgorithm = exchange.readShort();
			if(pendingState.readState.cipher.isRsaSigned())
			{
				hashAlgorithm = pendingState.prfHash == 2 ? "SHA384" : "SHA256";
			}
			
			if(signatureAlgorithm != 513)
			{
				hash = hashAlgorithm;
			}
			
			hashAlgorithm = signatureAlgorithm == 1025 ? "SHA256" : hash;
			if(signatureAlgorithm == 1537)
			{
				hashAlgorithm = "SHA512";
			}
		}
		
		verifyKeyExchangeSignature(derEncoded, exchange, hashAlgorithm);
		pendingState.setRsaKey(rsaKey);
	}
	
	/**
	 * Answers ServerHelloDone with the client flight in transcript order, collected into one send:
	 * Certificate if requested, key exchange, CertificateVerify if requested, ChangeCipherSpec and
	 * Finished.
	 */
	private void processServerHelloDone(int length) throws Exception
	{
		logMessage("ServerHelloDone message received");
		// State 8 waits for the server's ChangeCipherSpec and Finished.
		handshakeState = 8;
		createPendingBuffer();
		try
		{
			if(pendingState.certificateRequested)
			{
				sendCertificate();
			}

			sendClientKeyMaterial();
			// CertificateVerify follows the key exchange because its signature covers the
			// transcript including the ClientKeyExchange.
			if(pendingState.certificateRequested)
			{
				sendCertificateVerify();
			}

			// ChangeCipherSpec switches the write keys, so the Finished after it is encrypted.
			sendChangeCipherSpec();
			sendFinished(pendingState);
		} finally
		{
			flushPendingBuffer();
		}
	}
	
	/**
	 * Checks the peer's Finished against the value computed from the transcript without it; a
	 * mismatch sends handshake_failure and throws.
	 */
	private void processFinished(DataBuffer finished, int length) throws Exception
	{
		if(handshakeState != 8)
		{
			rejectUnexpected("Finished");
		}

		byte[] theirVerify = finished.readBytes(length);
		logHexDump("theirVerify", theirVerify);
		// finishedLabel gets the opposite argument from sendFinished, selecting the peer's label.
		byte[] label = activeState.finishedLabel(false);
		logHexDump("label", label);
		byte[] ourVerify = finishedVerifyData(activeState, label, false);
		logHexDump("ourVerify", ourVerify);
		if(!Util.bytesEqual(ourVerify, theirVerify))
		{
			sendAlert(2, 40);
			throw new SslException(286, "Could not verify the Finished message received");
		}

		logMessage("Finished message received and verified successfully");
	}
	
	/**
	 * The server accepts ClientKeyExchange in state 8, or in state 4 after a client Certificate;
	 * the key exchange type picks the parser and unlisted types are parsed as Diffie-Hellman.
	 */
	private void processClientKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		if(handshakeState != 8 && handshakeState != 4)
		{
			rejectUnexpected("ClientKeyExchange");
		}

		int keyExchange = pendingState.readState.cipher.keyExchangeType();
		switch(keyExchange)
		{
			case 1:
			case 2:
				processRsaClientKeyExchange(exchange, length);
				break;

			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				processEcdhClientKeyExchange(exchange);
				break;

			default:
				processDhClientKeyExchange(exchange, length);
				break;
		}
	}
	
	/**
	 * Decrypts the RSA-encrypted pre-master secret; TLS prefixes it with a 2-byte length while SSL
	 * 3.0 uses the whole body.
	 */
	private void processRsaClientKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		logMessage("ClientKeyExchange message with rsa encrypted pre-master-secret received");
		byte[] encrypted = exchange.readBytes(pendingState.isTls() ? (int)exchange.readShort() : length);
		byte[] premasterSecret = pendingState.rsaDecrypt(encrypted);
		// The first two bytes must repeat the version from the ClientHello; on mismatch a random
		// secret is used, so the handshake fails later at Finished verification.
		short version0 = (short)(byte)(pendingState.clientVersion >> 8);
		short version1 = (short)(byte)(pendingState.clientVersion & 0xFF);
		if((premasterSecret[0] != version0) || (premasterSecret[1] != version1))
		{
			premasterSecret = CryptoUtil.randomBytes(48);
			logMessage("Failed to decrypt Client RSA pre-master-secret, generating new random one");
		}

		deriveMasterSecret(premasterSecret);
		// The pre-master secret is zeroed once the master secret is derived.
		clearBytes(premasterSecret);
	}
	
	/**
	 * Computes the Diffie-Hellman secret from the client's public value; an empty value would mean
	 * fixed Diffie-Hellman from a certificate, which ends with an exception.
	 */
	private void processDhClientKeyExchange(DataBuffer exchange, int length) throws Exception
	{
		logMessage("ClientKeyExchange with client's diffie-hellman public key received");
		byte[] clientKey = exchange.readBytes(exchange.readShort());
		if(clientKey.length != 0)
		{
			pendingState.keyExchange.setPeerPublicKey(clientKey);
			byte[] secretBytes = pendingState.keyExchange.sharedSecret();
			// A leading zero byte of the shared secret is stripped before the master secret is
			// derived.
			deriveMasterSecret(TlsContext.stripLeadingZero(secretBytes));
			clearBytes(secretBytes);
			return;
		}
		
		if(pendingState.peerCertificate == null)
		{
			throw new SslException(276, "Client has no certificate and didn't provide DH keys");
		}
		
		throw new SslException(278, "Certificates with Fixed Diffie-Hellman keys not supported at this time");
	}
	
	/**
	 * Computes the ECDH secret from the client's 1-byte-length public point; key exchange types 13
	 * and 14 use the private key of the local certificate.
	 */
	private void processEcdhClientKeyExchange(DataBuffer exchange) throws Exception
	{
		logMessage("ClientKeyExchange with client's Elliptic Curve Diffie-Hellman public key received");
		byte[] clientKey = exchange.readBytes(exchange.readByte() & 0xFF);
		if(clientKey.length != 0)
		{
			pendingState.keyExchange.setPeerPublicKey(clientKey);
			if((pendingState.readState.cipher.keyExchangeType() == 14) || (pendingState.readState.cipher.keyExchangeType() == 13))
			{
				EcKey ourKey = (EcKey)CertificateValidator.getEcKey(localCertificate);
				((EcdhKeyExchange)pendingState.keyExchange).setPrivateKey(ourKey);
			}
			
			byte[] secretBytes = pendingState.keyExchange.sharedSecret();
			deriveMasterSecret(secretBytes);
			clearBytes(secretBytes);
			return;
		}
		
		if(pendingState.peerCertificate == null)
		{
			throw new SslException(276, "Client has no certificate and didn't provide ECDH keys");
		}
		
		throw new SslException(278, "Certificates with Fixed Elliptic Curve Diffie-Hellman keys not supported at this time");
	}
	
	/**
	 * Logs the negotiated protocol, cipher, hash and key exchange, then completes the handshake:
	 * transcript cleared, state 10, retry flag reset and listeners notified.
	 */
	private void logNegotiatedParameters()
	{
		String text = "Negotiated SSL parameters: Protocol: ";
		// Versions outside 768 to 772 add no protocol name.
		switch(activeState.version)
		{
			case 768:
				text += "SSL3";
				break;
			
			case 769:
				text += "TLS1";
				break;
			
			case 770:
				text += "TLS1.1";
				break;
			
			case 771:
				text += "TLS1.2";
				break;
			
			case 772:
				text += "TLS1.3";
				break;
		}

		CipherSuite cipher = activeState.readState.cipher;
		text += " Cipher: " + cipher.cipherName();
		text += " Cipher strength: " + (cipher.keyLength() * 8);
		if(!cipher.isAead())
		{
			text += " Hash: " + cipher.hashName();
			text += " Hash Strength: " + Util.formatLong((long)cipher.macLength(), 4);
		}

		if(useTls13)
		{
			text += " Key exchange: " + TlsUtil.groupName(activeState.keyExchange.group);
		} else
		{
			text += " Key exchange: " + cipher.keyExchangeName();
		}

		text += " Key exchange strength: " + activeState.keyExchangeStrength();
		if(useTls13)
		{
			text += " Local Signature scheme: ";
			text += (activeState.ourSignatureScheme == 0) ? "None" : TlsUtil.signatureSchemeName(activeState.ourSignatureScheme);
			text += " Remote Signature scheme: ";
			text += (activeState.peerSignatureScheme != 0) ? TlsUtil.signatureSchemeName(activeState.peerSignatureScheme) : "None";
		}
		
		logMessage(text);
		// The transcript is dropped; a renegotiation starts a new one in sendClientHello or with
		// the next ClientHello.
		handshakeBuffer = null;
		handshakeState = 10;
		activeState.helloRetried = false;
		fireHandshakeEnd((SslException)null);
	}
	
	/**
	 * Sends a fatal unexpected_message alert and throws with the message name as its text.
	 */
	private void rejectUnexpected(String messageName) throws Exception
	{
		sendAlert(2, 10);
		logMessage("Unexpected " + messageName + " message received from peer. Aborting.");
		throw new SslException(276, messageName);
	}
	
	/**
	 * The SSLv2-format hello is used only when SSL 3.0 is enabled and TLS 1.3 is not.
	 */
	private void beginHandshake() throws Exception
	{
		if(isSsl3Enabled() && !isTls13Enabled())
		{
			sendSslv2ClientHello();
		} else
		{
			sendClientHello();
		}
	}
	
	/**
	 * Builds and sends a ClientHello in SSLv2 format: 2-byte length with the high bit, type 1,
	 * version, three lengths, 3-byte cipher specs, session id and a 16-byte challenge.
	 */
	private void sendSslv2ClientHello() throws Exception
	{
		handshakeState = 0;
		partialHandshake = null;
		handshakeBuffer = new DataBuffer();
		pendingState = newPendingState();
		DataBuffer hello = new DataBuffer();
		hello.writeUInt16(0);
		hello.writeByte((byte)1);
		pendingState.clientVersion = selectProtocolVersion();
		hello.writeShort(pendingState.clientVersion);
		logMessage(enabledVersionsText());
		int[] cipherSuites = CipherSuite.enabledSuites(cipherSuiteFilter, pendingState.clientVersion, allowWeakDh, enabledProtocols);
		byte[] sessionId = pendingState.sessionId;
		if(sessionId == null)
		{
			sessionId = ByteConstants.EMPTY;
		}

		hello.writeUInt16(cipherSuites.length * 3);
		hello.writeUInt16(sessionId.length);
		// The challenge is always 16 bytes, so it fits the rule the server applies when rebuilding
		// the client random.
		hello.writeUInt16(16);
		for(int i = 0; i < cipherSuites.length; i++)
		{
			hello.writeUInt24(cipherSuites[i]);
		}

		logMessage(cipherSuiteList(cipherSuites));
		hello.write(sessionId);
		// The first 16 bytes of the client random are zeroed and the last 16 sent as the
		// challenge, so both sides hold the same 32-byte random once the server right-aligns it.
		for(int i = 0; i < 16; i++)
		{
			pendingState.clientRandom[i] = 0;
		}
		
		hello.write(pendingState.clientRandom, 16, 16);
		// SSLv2 record header: two-byte length with the high bit set
		hello.setUInt16At(0, (long)(hello.length() - 2 & 0x7FFF | 0x8000));
		// The transcript holds the hello without its 2-byte length header, as the server stores
		// it.
		handshakeBuffer.write(hello.buffer(), 2, hello.length() - 2);
		writeRecord(hello);
		logMessage("ClientHello (SSL2) message sent");
	}
	
	/**
	 * Sends a ClientHello, starting a new context and transcript except on a TLS 1.3 retry, where
	 * the message_hash already in the transcript must be kept.
	 */
	private void sendClientHello() throws Exception
	{
		handshakeState = 0;
		partialHandshake = null;
		boolean keepTranscript = false;
		// The transcript is kept when TLS 1.3 is enabled, a transcript exists, and the context is
		// missing or has already seen a retry request.
		if(handshakeBuffer != null && isTls13Enabled())
		{
			TlsContext state = pendingState;
			if(state == null || state.helloRetried)
			{
				keepTranscript = true;
			}
		}
		
		if(!keepTranscript)
		{
			handshakeBuffer = new DataBuffer();
			pendingState = newPendingState();
		}

		pendingState.clientVersion = selectProtocolVersion();
		// Before TLS 1.3 and outside a retry the context's version starts as the offered legacy
		// version.
		if(!useTls13 && !pendingState.helloRetried)
		{
			pendingState.version = pendingState.clientVersion;
		}
		
		// With TLS 1.3 enabled the suite list is chosen for version 772 so TLS 1.3 suites are
		// offered alongside the others.
		enabledCipherSuites = CipherSuite.enabledSuites(cipherSuiteFilter, isTls13Enabled() ? 772 : (int)pendingState.clientVersion, allowWeakDh, enabledProtocols);
		logMessage(enabledVersionsText());
		logMessage(cipherSuiteList(enabledCipherSuites));
		DataBuffer clientHello = buildClientHelloBody();
		if(debugLogging)
		{
			logHexDump("ClientHello", clientHello.toByteArray());
		}
		sendHandshakeMessage(clientHello);
		logMessage("ClientHello message sent");
	}

	/**
	 * Writes the ClientHello body: version, random, session id, suites, a single null compression
	 * method and the extension block.
	 */
	private DataBuffer buildClientHelloBody() throws Exception
	{
		DataBuffer body = newHandshakeRecord((byte)1);
		body.writeShort(pendingState.clientVersion);
		body.write(pendingState.clientRandom);
		if(pendingState.sessionId != null)
		{
			body.writeUInt8(pendingState.sessionId.length);
			body.write(pendingState.sessionId);
		} else
		{
			body.writeUInt8(0);
		}

		body.writeUInt16(enabledCipherSuites.length * 2);
		for(int i = 0; i < enabledCipherSuites.length; i++)
		{
			body.writeUInt16(enabledCipherSuites[i]);
		}

		// one compression method: null
		body.writeUInt8(1);
		body.writeUInt8(0);
		DataBuffer extensions = buildClientExtensions();
		body.writeUInt16(extensions.length());
		if(extensions.length() > 0)
		{
			body.write(extensions.toByteArray());
		}
		return body;
	}

	/**
	 * Appends an extension whose value is a list with a 1- or 2-byte length prefix; two versions
	 * with sizeLength 1 give 00 2B 00 05 04 followed by the 4 version bytes.
	 */
	private void appendExtension(DataBuffer ext, int type, byte[] data, int sizeLength)
	{
		ext.writeUInt16(type);
		ext.writeUInt16(data.length + sizeLength);
		if(sizeLength == 1)
		{
			ext.writeUInt8(data.length);
		} else
		{
			ext.writeUInt16(data.length);
		}

		ext.write(data);
	}

	/**
	 * Builds the client extension block from the configured versions, groups, signature schemes,
	 * server name and ALPN names, generating TLS 1.3 key shares as it goes.
	 */
	private DataBuffer buildClientExtensions() throws CryptoException
	{
		DataBuffer extensions = new DataBuffer();
		if(isTls13Enabled())
		{
			DataBuffer supportedVersions = new DataBuffer();
			enabledVersions.clear();
			// Versions are listed newest first and also saved in enabledVersions, which checks the
			// server's TLS 1.3 answer.
			supportedVersions.writeUInt16(772);
			enabledVersions.add(Integer.valueOf(772));
			if(isTls12Enabled())
			{
				supportedVersions.writeUInt16(771);
				enabledVersions.add(Integer.valueOf(771));
			}

			if(isTls11Enabled())
			{
				supportedVersions.writeUInt16(770);
				enabledVersions.add(Integer.valueOf(770));
			}

			if(isTls10Enabled())
			{
				supportedVersions.writeUInt16(769);
				enabledVersions.add(Integer.valueOf(769));
			}

			if(isSsl3Enabled())
			{
				supportedVersions.writeUInt16(768);
				enabledVersions.add(Integer.valueOf(768));
			}

			appendExtension(extensions, 43, supportedVersions.toByteArray(), 1);
			DataBuffer groups = new DataBuffer();
			DataBuffer entries = new DataBuffer();
			// supported_groups lists every configured TLS 1.3 group; only some of them also get a
			// key share.
			String[] array = Util.split(supportedGroupsTls13, ",", true, false);
			clientKeyShares.clear();
			allGroupIds.clear();
			for(int i = 0; i < array.length; i++)
			{
				String groupName = array[i];
				int id = TlsUtil.groupId(groupName);
				allGroupIds.add(Integer.valueOf(id));
				groups.writeUInt16(id);
				boolean enabled = keyShareGroups.contains(groupName);
				// After a retry request only the group the server asked for gets a share, and the
				// loop stops after generating it.
				if(pendingState.helloRetried)
				{
					enabled = (id == pendingState.retryGroup);
				}

				if(enabled)
				{
					KeyExchange ourKeyShare;
					if(isEcdheGroup(id))
					{
						ourKeyShare = KeyExchange.createEcdh();
						EcdhKeyExchange ecdh = (EcdhKeyExchange)ourKeyShare;
						ecdh.initCurve(id, true);
						ecdh.generateKeyPair();
					} else
					{
						ourKeyShare = KeyExchange.createDhClient();
						ourKeyShare.init(false, id, true);
					}

					// Each generated share is kept so processServerHello can pair the server's
					// chosen group with its private key.
					clientKeyShares.add(ourKeyShare);
					entries.writeUInt16(id);
					byte[] pk = ourKeyShare.publicKeyBytes();
					entries.writeUInt16(pk.length);
					entries.write(pk);
					logHexDump("send keyshare pbk", pk);
					if(pendingState.helloRetried)
					{
						break;
					}
				}
			}

			appendExtension(extensions, 10, groups.toByteArray(), 2);
			appendExtension(extensions, 51, entries.toByteArray(), 2);
			// A cookie from the retry request is echoed only in the second ClientHello.
			if(isTls13Enabled() && pendingState.helloRetried && pendingState.cookie != null)
			{
				appendExtension(extensions, 44, pendingState.cookie, 2);
			}

			new DataBuffer();
			DataBuffer pskExchange = new DataBuffer();
			// A single PSK exchange mode is offered, value 1.
			pskExchange.writeUInt8(1);
			appendExtension(extensions, 45, pskExchange.toByteArray(), 1);
		}

		// Server name indication is sent only for names that are not literal IPv4 or full IPv6
		// addresses.
		if(isHostName(serverName))
		{
			byte[] serverNameBytes = Util.toAsciiBytes(serverName);
			// The server_name extension nests lengths: extension of name+5 bytes, list of name+3
			// bytes, type 0, then the 2-byte name length.
			extensions.writeUInt16(0);
			extensions.writeUInt16(serverNameBytes.length + 5);
			extensions.writeUInt16(serverNameBytes.length + 3);
			extensions.writeUInt8(0);
			extensions.writeUInt16(serverNameBytes.length);
			extensions.write(serverNameBytes);
		}
		
		// TLS 1.3 offers its signature schemes; otherwise the pre-1.3 groups, point formats and
		// TLS 1.2 hash-signature pairs are offered.
		if(isTls13Enabled())
		{
			DataBuffer sigAlgs = new DataBuffer();
			String[] signatureSchemes = Util.split(signatureSchemesTls13, ",", true, false);
			for(int i = 0; i < signatureSchemes.length; i++)
			{
				sigAlgs.writeUInt16(TlsUtil.signatureSchemeId(signatureSchemes[i]));
			}

			appendExtension(extensions, 13, sigAlgs.toByteArray(), 2);
		} else
		{
			// Pre-1.3 groups and point formats are sent only when some offered suite uses elliptic
			// curves.
			if(CipherSuite.hasEccSuite(enabledCipherSuites))
			{
				DataBuffer groups = new DataBuffer();
				String[] array = Util.split(supportedGroups, ",", true, false);
				for(int i = 0; i < array.length; i++)
				{
					groups.writeUInt16(TlsUtil.groupId(array[i]));
				}

				appendExtension(extensions, 10, groups.toByteArray(), 2);
				groups.clear();
				for(int i = 0; i < EC_POINT_FORMATS.length; i++)
				{
					groups.writeUInt8(EC_POINT_FORMATS[i]);
				}

				appendExtension(extensions, 11, groups.toByteArray(), 1);
			}

			if(isTls12Enabled() && !Util.isEmpty(signatureAlgorithmList))
			{
				byte[] sigAlgs = encodeSignatureAlgorithms(signatureAlgorithmList);
				if(sigAlgs.length > 0)
				{
					// The pairs are written as signature_algorithms with an outer extension length
					// 2 bytes larger than the list.
					extensions.writeUInt16(13);
					extensions.writeUInt16(sigAlgs.length + 2);
					extensions.writeUInt16(sigAlgs.length);
					extensions.write(sigAlgs);
				}
			}
		}

		if(!Util.isEmpty(applicationProtocols))
		{
			String[] applicationProtocolsArray = Util.splitList(applicationProtocols, ",");
			if(applicationProtocolsArray.length > 0)
			{
				DataBuffer supportedApplicationProtocols = new DataBuffer();
				for(int i = 0; i < applicationProtocolsArray.length; i++)
				{
					// Names longer than 255 characters do not fit the 1-byte length and are left
					// out; the length is the character count while the bytes written are UTF-8.
					if(applicationProtocolsArray[i].length() <= 255)
					{
						supportedApplicationProtocols.writeByte((byte)(applicationProtocolsArray[i].length() & 0xFF));
						supportedApplicationProtocols.write(Util.toUtf8Bytes(applicationProtocolsArray[i]));
					}
				}

				byte[] supportedApplicationProtocolsBytes = supportedApplicationProtocols.toByteArray();
				extensions.writeUInt16(16);
				extensions.writeUInt16(supportedApplicationProtocolsBytes.length + 2);
				extensions.writeUInt16(supportedApplicationProtocolsBytes.length);
				extensions.write(supportedApplicationProtocolsBytes);
			}
		}

		// Extra bytes are written as they are, so they must already be encoded extensions.
		if((extraHelloData != null) && (extraHelloData.length > 0))
		{
			extensions.write(extraHelloData);
		}

		return extensions;
	}
	
	/**
	 * Sends ServerHello; TLS 1.3 uses legacy version 771 with the real version in
	 * supported_versions and adds the server's key share, while earlier versions add point formats
	 * for ECC suites.
	 */
	private void sendServerHello(TlsContext state) throws Exception
	{
		boolean currentUseTls13 = TlsContext.isTls13Version(state.version);
		DataBuffer server = newHandshakeRecord((byte)2);
		if(currentUseTls13)
		{
			server.writeUInt16(771);
		} else
		{
			server.writeShort(state.version);
		}

		server.write(state.serverRandom);
		server.writeUInt8(state.sessionId.length);
		server.write(state.sessionId);
		int selectedCipherSuiteId = state.readState.cipher.id();
		server.writeUInt16(selectedCipherSuiteId);
		DataBuffer extensions = new DataBuffer();
		if(useTls13)
		{
			server.writeUInt8(state.readState.compression());
			extensions.writeUInt16(51);
			DataBuffer tmp = new DataBuffer();
			tmp.writeUInt16(state.keyExchange.groupId());
			byte[] pk = state.keyExchange.publicKeyBytes();
			tmp.writeUInt16(pk.length);
			tmp.write(pk);
			extensions.writeUInt16(tmp.length());
			extensions.write(tmp.toByteArray());
			tmp.clear();
			tmp.writeShort(state.version);
			extensions.writeUInt16(43);
			extensions.writeUInt16(tmp.length());
			extensions.write(tmp.toByteArray());
		} else
		{
			server.writeUInt8(state.readState.compression());
			if(CipherSuite.isEccSuite(selectedCipherSuiteId))
			{
				DataBuffer ecPointFormats = new DataBuffer();
				for(int i = 0; i < EC_POINT_FORMATS.length; i++)
				{
					ecPointFormats.writeUInt8(EC_POINT_FORMATS[i]);
				}

				appendExtension(extensions, 11, ecPointFormats.toByteArray(), 1);
			}
		}

		int extLen = extensions.length();
		// The extension block and its length are omitted altogether when no extension was added.
		if(extLen > 0)
		{
			server.writeUInt16(extLen);
			server.write(extensions.toByteArray());
		}

		sendHandshakeMessage(server);
		if(debugLogging)
		{
			logHexDump("ServerHello", server.toByteArray());
		}
		logMessage("ServerHello message sent");
	}
	
	private void sendServerHelloDone() throws Exception
	{
		sendHandshakeMessage(newHandshakeRecord((byte)14));
		logMessage("ServerHelloDone message sent");
	}
	
	/**
	 * Sends a pre-1.3 CertificateRequest for RSA and DSS certificates, with hash-signature pairs
	 * on TLS 1.2 and a list of acceptable CA names, then expects the client's Certificate in state
	 * 3.
	 */
	private void sendCertificateRequestTls12() throws Exception
	{
		DataBuffer request = newHandshakeRecord((byte)13);
		// certificate types: rsa_sign, dss_sign
		request.writeUInt8(2);
		request.writeUInt8(1);
		request.writeUInt8(2);
		if(pendingState.isTls12())
		{
			byte[] signatureAlgorithms = encodeSignatureAlgorithms("sha256-rsa,sha1-dsa");
			request.writeUInt16(signatureAlgorithms.length);
			request.write(signatureAlgorithms);
		}

		Vector names = new CaNameList().getNames();
		// The CA names length is written as 0 first and patched once the names are known.
		int sline = request.position();
		int len = 0;
		request.writeUInt16(0);
		for(int i = 0; i < names.size(); i++)
		{
			byte[] dname = (byte[])names.get(i);
			// Names stop being added before the message would pass 16384 bytes, leaving the list
			// short.
			if((request.position() + dname.length + 2) > 16384)
			{
				logMessage("CA certificates list exceeds 16K. The list will be truncated.");
				break;
			}

			request.writeUInt16(dname.length);
			request.write(dname);
			len += dname.length + 2;
		}

		request.setUInt16At(sline, (long)len);
		sendHandshakeMessage(request);
		handshakeState = 3;
		logMessage("CertificateRequest message sent");
	}

	/**
	 * Sends a TLS 1.3 CertificateRequest with the stored context and one signature_algorithms
	 * extension listing the configured TLS 1.3 schemes.
	 */
	private void sendCertificateRequestTls13() throws Exception
	{
		DataBuffer request = newHandshakeRecord((byte)13);
		int certificateRequestContextSize = pendingState.certificateRequestContext == null ? 0 : pendingState.certificateRequestContext.length;
		request.writeUInt8(certificateRequestContextSize);
		if(certificateRequestContextSize > 0)
		{
			request.write(pendingState.certificateRequestContext);
		}

		DataBuffer certificateRequestExtensions = new DataBuffer();
		certificateRequestExtensions.writeUInt16(13);
		String[] signatureSchemes = Util.split(signatureSchemesTls13, ",", true, false);
		// The extension length is the list plus its own 2-byte length; 11 schemes give 24 and 22.
		certificateRequestExtensions.writeUInt16(signatureSchemes.length * 2 + 2);
		certificateRequestExtensions.writeUInt16(signatureSchemes.length * 2);
		for(int i = 0; i < signatureSchemes.length; i++)
		{
			certificateRequestExtensions.writeUInt16(TlsUtil.signatureSchemeId(signatureSchemes[i]));
		}

		request.writeUInt16(certificateRequestExtensions.length());
		request.write(certificateRequestExtensions.toByteArray());
		sendHandshakeMessage(request);
		logMessage("CertificateRequest message sent");
	}
	
	/**
	 * Sends ChangeCipherSpec under the old write keys, saves the session, then switches the write
	 * side to the pending keys with the sequence reset to 0.
	 */
	private void sendChangeCipherSpec() throws Exception
	{
		DataBuffer changeCipherSpec = new DataBuffer();
		changeCipherSpec.writeUInt8(1);
		sendRecord((byte)20, pendingState.version, changeCipherSpec);
		// A client keeps the session for later resumption by this object; a server puts it into
		// the session store.
		if(isClient)
		{
			resumableSession = pendingState.createSession();
			resumableSession.setHost(serverName);
		} else
		{
			storeSession(pendingState.createSession());
		}

		// A server always adopts pendingState as its active context here; a client does so only
		// when it has none.
		if(!isClient || activeState == null)
		{
			activeState = pendingState;
		}

		activeState.writeState = pendingState.writeState;
		activeState.writeState.resetSequence();
		logMessage("ChangeCipherSpec message sent. Switching write context");
	}
	
	/**
	 * Sends Finished with verify data over the transcript so far, which sendHandshakeMessage then
	 * extends with this message.
	 */
	private void sendFinished(TlsContext context) throws Exception
	{
		byte[] verifyLabel = context.finishedLabel(true);
		DataBuffer finished = newHandshakeRecord((byte)20);
		finished.write(finishedVerifyData(context, verifyLabel, true));
		sendHandshakeMessage(finished);
		logMessage("Finished message sent");
	}
	
	/**
	 * Installs the TLS 1.3 application traffic keys and IVs saved by deriveTls13Keys and restarts
	 * both sequence numbers at 0.
	 */
	private void activateKeys(TlsContext state) throws Exception
	{
		state.readState.setCipherSuiteId(state.readState.cipher.id());
		state.writeState.setCipherSuiteId(state.writeState.cipher.id());
		state.setClientKeys(state.clientTrafficKey, state.clientTrafficIv);
		state.setServerKeys(state.serverTrafficKey, state.serverTrafficIv);
		state.setIvs(state.clientTrafficIv, state.serverTrafficIv);
		state.readState.resetSequence();
		state.writeState.resetSequence();
	}
	
	/**
	 * Sends an alert record with level and description; the record version comes from
	 * pendingState, or from activeState when no handshake is pending.
	 */
	private void sendAlert(int alertLevel, int alertDescription) throws Exception
	{
		DataBuffer alert = new DataBuffer(2);
		alert.writeUInt8(alertLevel);
		alert.writeUInt8(alertDescription);
		TlsContext state = pendingState;
		sendRecord((byte)21, (state == null ? activeState : state).version, alert);
	}
	
	private byte[] handshakeMessages()
	{
		return handshakeBuffer.toByteArray();
	}
	
	/**
	 * Sends the local certificate chain, or an empty list when there is no certificate; TLS 1.3
	 * adds the request context and an empty extension block after each certificate.
	 */
	private void sendCertificate() throws Exception
	{
		DataBuffer cert = newHandshakeRecord((byte)11);
		if(useTls13)
		{
			cert.writeUInt8(pendingState.certificateRequestContext == null ? 0 : pendingState.certificateRequestContext.length);
			if(pendingState.certificateRequestContext != null)
			{
				cert.write(pendingState.certificateRequestContext);
			}
		}

		if(localCertificate == null)
		{
			cert.writeUInt24(0);
			if(pendingState.isClient && pendingState.certificateRequested)
			{
				logMessage("Client certificate is not specified.");
			}
		} else
		{
			DataBuffer certs = new DataBuffer();
			SslCertificate[] localCertificates;
			// If the chain cannot be built the error is reported to the transport and only the
			// local certificate is sent.
			try
			{
				localCertificates = localCertificate.getChain(certificateKeyAlias);
			} catch(SslException ssle)
			{
				reportError(279, "Could not get certificate chain for our certificate");
				localCertificates = new SslCertificate[]{localCertificate};
			}
			
			// the last certificate of a longer chain is not sent
			for(int i = 0; localCertificates != null && i < localCertificates.length && (i != localCertificates.length - 1 || i <= 0); i++)
			{
				// A chain of 3 sends certificates 0 and 1; a chain of 1 sends its only
				// certificate; empty encodings are skipped.
				byte[] encodedBytes = localCertificates[i].getEncoded();
				if((encodedBytes != null) && (encodedBytes.length > 0))
				{
					certs.writeUInt24(encodedBytes.length);
					certs.write(encodedBytes);
					if(useTls13)
					{
						certs.writeUInt16(0);
					}
				}
			}

			cert.writeUInt24(certs.length());
			cert.write(certs.buffer(), 0, certs.length());
		}

		sendHandshakeMessage(cert);
		logMessage("Certificate sent to peer");
	}
	
	/**
	 * Sends ServerKeyExchange when the suite's key exchange type needs one: type 2 only when an
	 * ephemeral RSA key is required, 5 to 10 Diffie-Hellman, 11, 12 and 15 ECDH, and nothing
	 * otherwise.
	 */
	private void sendServerKeyMaterial() throws Exception
	{
		int exchangeType = pendingState.readState.cipher.keyExchangeType();
		switch(exchangeType)
		{
			case 2:
				if(pendingState.needsEphemeralRsa())
				{
					sendRsaKeyExchange();
				}
				break;

			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				sendDhKeyExchange();
				break;

			case 11:
			case 12:
			case 15:
				sendEcdhKeyExchange();
				break;

			default:
				break;
		}
	}
	
	/**
	 * Generates a temporary RSA key, sends its modulus and exponent without leading zero bytes,
	 * and signs them over both randoms.
	 */
	private void sendRsaKeyExchange() throws Exception
	{
		RsaKey keys = TlsContext.generateRsaKey();
		byte[] modulus = TlsContext.stripLeadingZero(keys.modulus);
		byte[] exponent = TlsContext.stripLeadingZero(keys.exponent);
		pendingState.setRsaKey(keys);
		DataBuffer key = new DataBuffer(modulus.length + exponent.length + 4);
		key.writeUInt16(modulus.length);
		key.write(modulus);
		key.writeUInt16(exponent.length);
		key.write(exponent);
		byte[] keyb = key.toByteArray();
		DataBuffer exchange = newHandshakeRecord((byte)12);
		exchange.write(keyb);
		boolean rsaSigned = pendingState.readState.cipher.isRsaSigned();
		// RSA-signed suites hash with MD5/SHA1 unless TLS 1.2 and prfHash 1 or 2 select SHA256 or
		// SHA384; others use SHA1.
		String hash = rsaSigned ? "MD5SHA1" : "SHA1";
		if(pendingState.isTls12())
		{
			String algo;
			if(rsaSigned && (pendingState.prfHash == 1))
			{
				algo = "sha256";
				hash = "SHA256";
			} else
			{
				algo = "sha1";
			}

			if(rsaSigned && (pendingState.prfHash == 2))
			{
				algo = "sha384";
				hash = "SHA384";
			}

			exchange.write(encodeSignatureAlgorithms(algo.concat(rsaSigned ? "-rsa" : "-dsa")));
		}
		
		byte[] signature = signParams(keyb, hash);
		exchange.writeUInt16(signature.length);
		exchange.write(signature);
		sendHandshakeMessage(exchange);
		logMessage("ServerKeyExchange message with ephemeral RSA keys sent");
	}
	
	/**
	 * Generates Diffie-Hellman parameters of dhKeySize bits, sends prime, generator and public
	 * value, and signs them unless the suite is anonymous; the key exchange is kept for the
	 * client's answer.
	 */
	private void sendDhKeyExchange() throws Exception
	{
		KeyExchange keys = KeyExchange.createDhServer();
		keys.init(pendingState.readState.cipher.isExportable(), dhKeySize, false);
		byte[] prime = TlsContext.stripLeadingZero(keys.prime());
		byte[] generator = keys.generator();
		byte[] ys = TlsContext.stripLeadingZero(keys.publicValue());
		DataBuffer key = new DataBuffer(prime.length + generator.length + ys.length + 6);
		key.writeUInt16(prime.length);
		key.write(prime);
		key.writeUInt16(generator.length);
		key.write(generator);
		key.writeUInt16(ys.length);
		key.write(ys);
		byte[] keyb = key.toByteArray();
		DataBuffer exchange = newHandshakeRecord((byte)12);
		exchange.write(keyb);
		if(!pendingState.readState.cipher.isAnonymous())
		{
			boolean rsaSigned = pendingState.readState.cipher.isRsaSigned();
			String hash = rsaSigned ? "MD5SHA1" : "SHA1";
			if(pendingState.isTls12())
			{
				String algo;
				if(rsaSigned && (pendingState.prfHash == 1))
				{
					algo = "sha256";
					hash = "SHA256";
				} else
				{
					algo = "sha1";
				}
				
				if(rsaSigned && (pendingState.prfHash == 2))
				{
					algo = "sha384";
					hash = "SHA384";
				}

				exchange.write(encodeSignatureAlgorithms(algo.concat(rsaSigned ? "-rsa" : "-dsa")));
			}
			
			byte[] signature = signParams(keyb, hash);
			exchange.writeUInt16(signature.length);
			exchange.write(signature);
		}
		
		pendingState.keyExchange = keys;
		sendHandshakeMessage(exchange);
		logMessage("ServerKeyExchange message with Diffie-Hellman keys sent");
	}
	
	/**
	 * Generates the server's ECDHE key on the curve chosen in processClientHello, sends it as a
	 * named curve with its point and signs the parameters unless the suite is anonymous.
	 */
	private void sendEcdhKeyExchange() throws Exception
	{
		EcdhKeyExchange keys = (EcdhKeyExchange)pendingState.keyExchange;
		keys.generateKeyPair();
		byte[] point = keys.publicValue();
		DataBuffer key = new DataBuffer();
		key.writeUInt8(3); // named curve
		key.writeUInt16(keys.curveId());
		key.writeUInt8(point.length);
		key.write(point);
		byte[] keyb = key.toByteArray();
		DataBuffer exchange = newHandshakeRecord((byte)12);
		exchange.write(keyb);
		if(!pendingState.readState.cipher.isAnonymous())
		{
			String algo;
			// On TLS 1.2 the hash byte follows prfHash (4 SHA256, 5 SHA384, else 2 SHA1), and the
			// signature byte is 3 for key exchange type 11 and 1 otherwise.
			if(pendingState.isTls12())
			{
				int hashId;
				if(pendingState.prfHash == 1)
				{
					hashId = 4;
					algo = "sha256";
				} else if(pendingState.prfHash == 2)
				{
					hashId = 5;
					algo = "sha384";
				} else
				{
					algo = "sha1";
					hashId = 2;
				}

				// signature: ecdsa(3) for key exchange type 11, rsa(1) otherwise
				int sig = pendingState.readState.cipher.keyExchangeType() != 11 ? 1 : 3;
				exchange.writeUInt8(hashId);
				exchange.writeUInt8(sig);
			} else
			{
				algo = pendingState.readState.cipher.isRsaSigned() ? "MD5SHA1" : "SHA1";
			}

			byte[] signature = signParams(keyb, algo);
			exchange.writeUInt16(signature.length);
			exchange.write(signature);
		}
		
		sendHandshakeMessage(exchange);
		logMessage("ServerKeyExchange message with Elliptic Curve Diffie-Hellman keys sent");
	}
	
	/**
	 * Sends the client key exchange for the suite's type, with unlisted types sent as
	 * Diffie-Hellman, and then derives the key block from the new master secret.
	 */
	private void sendClientKeyMaterial() throws Exception
	{
		int exchangeType = pendingState.writeState.cipher.keyExchangeType();
		switch(exchangeType)
		{
			case 1:
			case 2:
				sendRsaClientKeyExchange();
				break;

			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				sendEcdhClientKeyExchange();
				break;

			default:
				sendDhClientKeyExchange();
				break;
		}

		generateKeyBlock(pendingState);
	}
	
	private void sendRsaClientKeyExchange() throws Exception
	{
		// The pre-master secret is 48 random bytes whose first two are replaced by the ClientHello
		// version, which the server checks after decrypting.
		byte[] premasterSecret = CryptoUtil.randomBytes(48);
		premasterSecret[0] = (byte)(pendingState.clientVersion >> 8);
		premasterSecret[1] = (byte)(pendingState.clientVersion & 0xFF);
		deriveMasterSecret(premasterSecret);
		DataBuffer exchange = newHandshakeRecord((byte)16);
		pendingState.rsaEncrypt(premasterSecret, exchange);
		sendHandshakeMessage(exchange);
		logMessage("ClientKeyExchange message with encrypted pre-master-secret sent");
		clearBytes(premasterSecret);
	}
	
	private void sendEcdhClientKeyExchange() throws Exception
	{
		// Uses the server's ECDH key set up from ServerKeyExchange or its certificate, and sends
		// the client point with a 1-byte length.
		pendingState.keyExchange.generate();
		byte[] clientKey = pendingState.keyExchange.publicValue();
		int keyLength = clientKey.length;
		DataBuffer exchange = newHandshakeRecord((byte)16);
		exchange.writeUInt8(keyLength);
		exchange.write(clientKey);
		sendHandshakeMessage(exchange);
		logMessage("ClientKeyExchange message with Elliptic Curve Diffie-Hellman public key sent");
		byte[] secretBytes = pendingState.keyExchange.sharedSecret();
		deriveMasterSecret(secretBytes);
		clearBytes(secretBytes);
	}
	
	private void sendDhClientKeyExchange() throws Exception
	{
		pendingState.keyExchange.generate();
		byte[] clientKey = pendingState.keyExchange.publicKeyBytes();
		DataBuffer exchange = newHandshakeRecord((byte)16);
		// An odd-length public value has its first byte dropped before sending; a 257-byte value
		// goes out as 256 bytes.
		if((clientKey.length & 1) != 0)
		{
			exchange.writeUInt16(clientKey.length - 1);
			exchange.write(clientKey, 1, clientKey.length - 1);
		} else
		{
			exchange.writeUInt16(clientKey.length);
			exchange.write(clientKey);
		}

		sendHandshakeMessage(exchange);
		logMessage("ClientKeyExchange message with Diffie-Hellman public key sent");
		byte[] secretBytes = pendingState.keyExchange.sharedSecret();
		deriveMasterSecret(TlsContext.stripLeadingZero(secretBytes));
		clearBytes(secretBytes);
	}
	
	/**
	 * Signs the transcript so far with the local key; with no local certificate nothing is sent.
	 */
	private void sendCertificateVerify() throws Exception
	{
		if(localCertificate == null)
		{
			return;
		}

		DataBuffer verify = newHandshakeRecord((byte)15);
		byte[] hsMessages = handshakeMessages();
		logHexDump("Calc certificate verify, hsMessages:", hsMessages);
		byte[] verifyData;
		// The signed value is the SSL 3.0 hash, the TLS 1.3 verify hash, the context's transcript
		// hash for RSA keys, or a combined SHA1 digest for other keys.
		if(pendingState.isSsl3())
		{
			verifyData = ssl3VerifyData(null, pendingState.masterSecret, hsMessages);
		} else if(pendingState.isTls13())
		{
			verifyData = pendingState.tls13VerifyHash(hsMessages, true);
		} else if(pendingState.localCertificate.getKeyType() == 1)
		{
			verifyData = pendingState.hashHandshake(hsMessages);
		} else
		{
			verifyData = CryptoUtil.createCombinedDigest("SHA1").digest(hsMessages);
		}
		
		logHexDump("Calc certificate verify, toVerify:", verifyData);
		byte[] signature = pendingState.sign(verifyData);
		logHexDump("Calc certificate verify, signature:", signature);
		// TLS 1.2 prefixes the hash-signature pair, SHA256 or SHA384 by prfHash for RSA and SHA1
		// otherwise; TLS 1.3 prefixes the chosen scheme.
		if(pendingState.isTls12())
		{
			boolean isRsa = pendingState.localCertificate.getKeyType() == 1;
			String hashAlgo = isRsa && pendingState.prfHash == 1 ? "sha256" : "sha1";
			verify.write(encodeSignatureAlgorithms((isRsa && pendingState.prfHash == 2 ? "sha384" : hashAlgo).concat(isRsa ? "-rsa" : "-dsa")));
		} else if(pendingState.isTls13())
		{
			verify.writeUInt16(pendingState.ourSignatureScheme);
		}

		verify.writeUInt16(signature.length);
		verify.write(signature);
		sendHandshakeMessage(verify);
	}
	
	/**
	 * Computes Finished verify data over the transcript: the SSL 3.0 hash with the label, the TLS
	 * 1.3 HMAC with the finished key, or the PRF over the transcript hash.
	 */
	private byte[] finishedVerifyData(TlsContext context, byte[] label, boolean useClientKeys) throws Exception
	{
		byte[] masterSecret = context.masterSecret;
		byte[] hsMessages = handshakeMessages();
		logHexDump("masterSecret", masterSecret);
		logHexDump("data for hsMessages", hsMessages);
		if(context.isSsl3())
		{
			return ssl3VerifyData(label, masterSecret, hsMessages);
		}
		
		if(context.isTls13())
		{
			byte[] hash = context.hashHandshake(hsMessages);
			logHexDump("hash", hash);
			CipherSuite cipher = context.finishedCipher(useClientKeys);
			logHexDump("cipher hmac base key", cipher.macKey());
			return cipher.mac(hash);
		}
		
		// Before TLS 1.3 the length comes from the write cipher, or the read cipher when no write
		// cipher is set, and the PRF is run through activeState.
		byte[] hash = context.hashHandshake(hsMessages);
		CipherSuite cipher = context.writeState.cipher;
		if(cipher == null)
		{
			cipher = context.readState.cipher;
		}

		return activeState.prfWithLabel(masterSecret, label, hash, cipher.verifyDataLength());
	}
	
	// SSL 3.0 Finished / CertificateVerify hash: MD5 and SHA1 with pads
	private byte[] ssl3VerifyData(byte[] sender, byte[] masterSecret, byte[] messages) throws Exception
	{
		DigestEngine md5 = DigestEngine.getInstance("MD5");
		DigestEngine sha1 = DigestEngine.getInstance("SHA1");
		DataBuffer seedBuffer = new DataBuffer();
		seedBuffer.write(messages);
		if(sender != null)
		{
			seedBuffer.write(sender);
		}

		seedBuffer.write(masterSecret);
		byte[] result1 = pHashDual(md5, masterSecret, CipherSuite.MD5_PAD2, pHash(md5, seedBuffer.toByteArray(), CipherSuite.MD5_PAD1));
		byte[] result2 = pHashDual(sha1, masterSecret, CipherSuite.SHA1_PAD2, pHash(sha1, seedBuffer.toByteArray(), CipherSuite.SHA1_PAD1));
		return TlsUtil.concat(result1, result2);
	}
	
	/**
	 * Replaces the pending master secret with 48 bytes derived from the pre-master secret, using
	 * the TLS or the SSL 3.0 seed.
	 */
	private void deriveMasterSecret(byte[] premasterSecret) throws Exception
	{
		logHexDump("pre-master-secret", premasterSecret);
		pendingState.masterSecret = pendingState.isTls() ? deriveMasterSecretPrf(premasterSecret) : deriveMasterSecretSsl3(premasterSecret);
		logHexDump("master-secret", pendingState.masterSecret);
		logMessage("Master Secret Key generated");
	}
	
	private byte[] deriveMasterSecretPrf(byte[] premasterSecret) throws Exception
	{
		byte[] label = TlsUtil.MASTER_SECRET;
		byte[] clientRandom = pendingState.clientRandom;
		logHexDump("client-random", clientRandom);
		byte[] serverRandom = pendingState.serverRandom;
		logHexDump("server-random", serverRandom);
		// The TLS seed is the master secret label followed by the client and then the server
		// random.
		byte[] seed = TlsUtil.concat3(label, clientRandom, serverRandom);
		return pendingState.prf(premasterSecret, seed, 48);
	}

	private byte[] deriveMasterSecretSsl3(byte[] premasterSecret) throws Exception
	{
		byte[] clientRandom = pendingState.clientRandom;
		logHexDump("client-random", clientRandom);
		byte[] serverRandom = pendingState.serverRandom;
		logHexDump("server-random", serverRandom);
		// The SSL 3.0 seed has no label: client random followed by server random.
		byte[] seed = TlsUtil.concat(clientRandom, serverRandom);
		return pendingState.prf(premasterSecret, seed, 48);
	}

	/**
	 * Digests secret and then seed in one pass and returns the hash, which forms the inner step of
	 * ssl3VerifyData.
	 */
	private byte[] pHash(DigestEngine hmac, byte[] secret, byte[] seed) throws CryptoException
	{
		hmac.reset();
		hmac.process(secret, 0, secret.length, secret, 0);
		hmac.processLast(seed, 0, seed.length);
		return CryptoUtil.digestResult(hmac);
	}

	/**
	 * Digests three inputs in one pass, forming the outer step of ssl3VerifyData.
	 */
	private byte[] pHashDual(DigestEngine hmac, byte[] secret, byte[] seed, byte[] seed2) throws CryptoException
	{
		hmac.reset();
		hmac.process(secret, 0, secret.length, secret, 0);
		hmac.process(seed, 0, seed.length, seed, 0);
		hmac.processLast(seed2, 0, seed2.length);
		return CryptoUtil.digestResult(hmac);
	}
	
	/**
	 * Creates a context with the role, default version 769 and a fresh random; on renegotiation it
	 * starts from the active session, and a client then takes a resumable session for the same
	 * host when resumption is allowed.
	 */
	private TlsContext newPendingState() throws Exception
	{
		TlsContext pending = new TlsContext();
		pending.readState.setEncryptionEnabled(encryptionEnabled);
		pending.writeState.setEncryptionEnabled(encryptionEnabled);
		pending.isClient = isClient;
		pending.version = 769;
		pending.localCertificate = localCertificate;
		if(activeState != null)
		{
			pending.sessionId = activeState.sessionId;
			pending.peerCertificate = activeState.peerCertificate;
			pending.masterSecret = activeState.masterSecret;
		}

		if((resumableSession != null) && resumableSession.isResumable() && allowSessionResume && resumableSession.matchesHost(serverName))
		{
			pending.sessionId = resumableSession.getSessionId();
			pending.masterSecret = resumableSession.getMasterSecret();
			logMessage("Resuming previous SSL session.");
		}
		
		// random: 4-byte time followed by 28 random bytes
		DataBuffer tmp = new DataBuffer();
		// The random is the current time in seconds as 4 bytes followed by 28 random bytes; it
		// fills the random of this side's role.
		tmp.writeUInt32(System.currentTimeMillis() / 1000L);
		tmp.writeRandom(28);
		if(isClient)
		{
			pending.clientRandom = tmp.toByteArray();
		} else
		{
			pending.serverRandom = tmp.toByteArray();
		}

		return pending;
	}

	/**
	 * Expands the master secret with both randoms into the keys of the suite and stores them in
	 * the context.
	 */
	private void generateKeyBlock(TlsContext context) throws Exception
	{
		byte[] master = context.masterSecret;
		CipherSuite cipherSuite = context.readState.cipher;
		byte[] label;
		if(context.isSsl3())
		{
			label = ByteConstants.EMPTY;
		} else
		{
			label = TlsUtil.KEY_EXPANSION;
		}

		// The key block seed is server random followed by client random, the reverse of the master
		// secret seed.
		byte[] seed = TlsUtil.concat(context.serverRandom, context.clientRandom);
		if(cipherSuite.isAead())
		{
			// AEAD suites need two keys and two 4-byte implicit IVs; a 16-byte key gives 40 bytes
			// split in that order.
			byte[] block = context.prfWithLabel(master, label, seed, (cipherSuite.keyLength() + 4) * 2);
			logHexDump("Key Block", block);
			DataBuffer blockBuffer = new DataBuffer(block);
			byte[] clientEncryptionKey = blockBuffer.readBytes(cipherSuite.keyLength());
			byte[] serverEncryptionKey = blockBuffer.readBytes(cipherSuite.keyLength());
			byte[] clientIv = blockBuffer.readBytes(4);
			byte[] serverIv = blockBuffer.readBytes(4);
			context.setClientKeys(clientEncryptionKey, ByteConstants.EMPTY);
			context.setServerKeys(serverEncryptionKey, ByteConstants.EMPTY);
			context.setIvs(clientIv, serverIv);
		} else
		{
			// Other suites draw MAC keys, encryption keys and IVs in that order from a 256-byte
			// block.
			byte[] keyBlock = context.prfWithLabel(master, label, seed, 256);
			logHexDump("Key Block", keyBlock);
			DataBuffer keyBlockBuffer = new DataBuffer(keyBlock);
			byte[] clientMacKey = keyBlockBuffer.readBytes(cipherSuite.macLength());
			logHexDump("Client MAC Key", clientMacKey);
			byte[] serverMacKey = keyBlockBuffer.readBytes(cipherSuite.macLength());
			logHexDump("Server MAC Key", serverMacKey);
			byte[] clientEncryptionKey = keyBlockBuffer.readBytes(cipherSuite.keyLength());
			byte[] serverEncryptionKey = keyBlockBuffer.readBytes(cipherSuite.keyLength());
			// Exportable suites derive the final keys from the block keys and both randoms, and
			// take IVs from a separate expansion without a secret.
			if(cipherSuite.isExportable())
			{
				byte[] exportSeed = TlsUtil.concat(context.clientRandom, context.serverRandom);
				clientEncryptionKey = context.prfWithLabel(clientEncryptionKey, TlsUtil.CLIENT_WRITE_KEY, exportSeed, cipherSuite.exportKeyLength());
				serverEncryptionKey = context.prfWithLabel(serverEncryptionKey, TlsUtil.SERVER_WRITE_KEY, exportSeed, cipherSuite.exportKeyLength());
				keyBlockBuffer = new DataBuffer(context.prfWithLabel(ByteConstants.EMPTY, TlsUtil.IV_BLOCK, exportSeed, cipherSuite.ivLength() * 2));
			}

			byte[] clientIv = keyBlockBuffer.readBytes(cipherSuite.ivLength());
			byte[] serverIv = keyBlockBuffer.readBytes(cipherSuite.ivLength());
			logHexDump("Client Encryption Key", clientEncryptionKey);
			logHexDump("Server Encryption Key", serverEncryptionKey);
			logHexDump("Client IV", clientIv);
			logHexDump("server IV", serverIv);
			context.setMacKeys(clientMacKey, serverMacKey);
			context.setClientKeys(clientEncryptionKey, clientIv);
			context.setServerKeys(serverEncryptionKey, serverIv);
		}
	}
	
	/**
	 * Checks a server's version against the enabled mask; with TLS 1.3 enabled, 771 and TLS 1.3
	 * versions pass even when TLS 1.2 is disabled, since 771 is the legacy ServerHello value.
	 */
	private boolean isVersionEnabled(short version)
	{
		if((version == 768) && isSsl3Enabled())
		{
			return true;
		}

		if((version == 769) && isTls10Enabled())
		{
			return true;
		}

		if((version == 770) && isTls11Enabled())
		{
			return true;
		}

		if((version == 771) && isTls12Enabled())
		{
			return true;
		}
		
		if(isTls13Enabled())
		{
			return TlsContext.isTls13Version(version) || version == 771;
		}

		return false;
	}
	
	/**
	 * Validates a peer chain, reports problems, and lets the listener accept or reject it;
	 * rejection sends certificate_unknown and throws, so the method returns only true.
	 */
	private boolean verifyCertificateChain(SslCertificate mainCert, Vector certs) throws Exception
	{
		String[] userError = new String[1];
		String[] errorDetails = new String[1];
		Vector certsPem = new Vector();
		String cb = "";
		// Each certificate is PEM-encoded, and the listener receives them joined with CRLF.
		for(int i = 0; i < certs.size(); i++)
		{
			if(cb.length() > 0)
			{
				cb += "\r\n";
			}

			certsPem.add(Util.bytesToString(Util.pemEncode((byte[])certs.get(i), "CERTIFICATE")));
			cb += (String)certsPem.get(i);
		}

		int flags = verifyFlags;
		boolean client = isClient;
		// Clients pass serverName for the name check unless flag 0x80000000 is set, and pass the
		// TLS 1.2 signature list only on TLS 1.2.
		int verifyResult = CertificateValidator.validate(mainCert, certsPem, certificateAuthorityName, trustStoreName, flags, client && (0x80000000 & flags) == 0 ? serverName : "", client && pendingState.isTls12() ? signatureAlgorithmList : "", userError, errorDetails);
		if(!Util.isEmpty(userError[0]))
		{
			reportError(280, userError[0]);
		}

		// Result 280 fails at once; any other nonzero result is reported and then left to the
		// listener.
		if(verifyResult == 280)
		{
			logMessage(errorDetails[0]);
			throw new SslException(280, errorDetails[0]);
		}

		String logString;
		if(isClient)
		{
			logString = "Server";
		} else
		{
			logString = "Client";
		}

		if(verifyResult != 0)
		{
			String errorMessage = "Error verifying " + logString + " certificate: " + Util.formatInt(verifyResult, 4, true) + " " + errorDetails[0];
			logMessage(errorMessage);
			reportError(280, errorMessage);
		}

		boolean accepted;
		if(isClient)
		{
			accepted = notifyCertificateValidation(Util.toUtf8Bytes(cb), mainCert, verifyResult, errorDetails[0]);
		} else
		{
			accepted = notifyCertificateCheck(Util.toUtf8Bytes(cb), mainCert, verifyResult, errorDetails[0]);
		}

		if(!accepted)
		{
			sendAlert(2, 46);
			logMessage(logString.concat(" certificate validation failed. Aborting connection..."));
			throw new SslException(280, logString.concat(" certificate validation failed. Connection aborted."));
		}

		return accepted;
	}
	
	/**
	 * Appends the MAC of the plaintext, computed with the active write state, to the buffer being
	 * encrypted.
	 */
	private void appendMac(byte[] epk, DataBuffer buffer, long seqNo, byte recordType) throws CryptoException
	{
		buffer.write(computeMac(activeState.writeState, epk, 0, epk.length, seqNo, recordType));
	}
	
	/**
	 * TLS or SSL 3.0 MAC is chosen by activeState's version, whichever direction is being
	 * protected.
	 */
	private byte[] computeMac(CipherState state, byte[] epk, int epkOffset, int epkLen, long seqNo, byte recordType) throws CryptoException
	{
		if(activeState.isTls())
		{
			return computeTlsMac(state, epk, epkOffset, epkLen, seqNo, recordType);
		}
		
		return computeSsl3Mac(state, epk, epkOffset, epkLen, seqNo, recordType);
	}
	
	/**
	 * Input is sequence (8), type (1), version (2), length (2), then data, 13 bytes plus the data,
	 * passed to the cipher's MAC.
	 */
	private byte[] computeTlsMac(CipherState state, byte[] epk, int epkOffset, int epkLen, long seqNo, byte recordType) throws CryptoException
	{
		DataBuffer bytes = new DataBuffer(epkLen + 13);
		bytes.writeLong(seqNo);
		bytes.writeByte(recordType);
		bytes.writeShort(activeState.version);
		bytes.writeUInt16(epkLen);
		bytes.write(epk, epkOffset, epkLen);
		return state.cipher.mac(bytes.toByteArray());
	}
	
	/**
	 * Computes hash(key + pad2 + hash(key + pad1 + sequence + type + length + data)); unlike TLS,
	 * no version is included.
	 */
	private byte[] computeSsl3Mac(CipherState state, byte[] epk, int epkOffset, int epkLen, long seqNo, byte recordType) throws CryptoException
	{
		CipherSuite cipherSuite = state.cipher;
		byte[] writeMacKey = cipherSuite.macKey();
		byte[] padBytes = cipherSuite.pad1();
		DataBuffer inner = new DataBuffer(writeMacKey.length + 11 + epkLen + padBytes.length);
		inner.write(writeMacKey);
		inner.write(padBytes);
		inner.writeLong(seqNo);
		inner.writeByte(recordType);
		inner.writeUInt16(epkLen);
		inner.write(epk, epkOffset, epkLen);
		String macAlg = cipherSuite.hashName();
		byte[] innerHash = hashWith(macAlg, inner.toByteArray());
		return hashWith(macAlg, TlsUtil.concat3(writeMacKey, cipherSuite.pad2(), innerHash));
	}
	
	private static byte[] hashWith(String hashAlgName, byte[] data) throws CryptoException
	{
		return DigestEngine.getInstance(hashAlgName).digest(data);
	}
	
	/**
	 * Verifies the server's signature over client random, server random and parameters with the
	 * chosen hash; the signature follows at the current read position.
	 */
	private void verifyKeyExchangeSignature(byte[] derParams, DataBuffer exchange, String hashAlg) throws Exception
	{
		byte[] toSign = TlsUtil.concat3(pendingState.clientRandom, pendingState.serverRandom, derParams);
		byte[] hashBytes = createHashAlgorithm(hashAlg).digest(toSign);
		byte[] signature = exchange.readBytes(exchange.readShort());
		if(!pendingState.verifySignature(hashBytes, signature, hashAlg))
		{
			// Failure sends a warning-level handshake_failure alert and then throws.
			sendAlert(1, 40);
			throw new SslException(276, "Failed to verify key exchange signature");
		}
	}
	
	/**
	 * Server counterpart of verifyKeyExchangeSignature: hashes both randoms and the parameters and
	 * signs the digest with the local key.
	 */
	private byte[] signParams(byte[] params, String hashAlg) throws Exception
	{
		byte[] toSign = TlsUtil.concat3(pendingState.clientRandom, pendingState.serverRandom, params);
		byte[] hashed = createHashAlgorithm(hashAlg).digest(toSign);
		return pendingState.sign(hashed);
	}
	
	private byte[] randomBytes32()
	{
		return CryptoUtil.randomBytes(32);
	}
	
	/**
	 * Overwrites secret material in place so it does not linger after use.
	 */
	private void clearBytes(byte[] bytes)
	{
		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = 0;
		}
	}
	
	private void storeSession(SslSession session)
	{
		if(sessionStore != null)
		{
			sessionStore.put(session);
		}
	}
	
	/**
	 * Finds a cached server session by id; without a store resumption is never possible.
	 */
	private SslSession lookupSession(byte[] sessionId)
	{
		if(sessionStore != null)
		{
			return sessionStore.get(sessionId);
		}
		
		return null;
	}
	
	/**
	 * Returns the highest legacy version to offer; TLS 1.3 also gives 771 because it is negotiated
	 * through supported_versions. With nothing enabled it throws.
	 */
	private short selectProtocolVersion()
	{
		if(isTls12Enabled() || isTls13Enabled())
		{
			return 771;
		} else if(isTls11Enabled())
		{
			return 770;
		} else if(isTls10Enabled())
		{
			return 769;
		} else if(isSsl3Enabled())
		{
			return 768;
		}
		
		throw new SslException(278, "No supported protocol versions enabled");
	}
	
	/**
	 * Lowest enabled version; supported_versions entries below it are skipped and ClientHello
	 * versions below it are refused.
	 */
	private short minimumProtocolVersion()
	{
		if(isSsl3Enabled())
		{
			return 768;
		} else if(isTls10Enabled())
		{
			return 769;
		} else if(isTls11Enabled())
		{
			return 770;
		} else if(isTls12Enabled() || isTls13Enabled())
		{
			return 771;
		}
		
		throw new SslException(278, "No supported protocol versions enabled");
	}
	
	private String versionName(short version)
	{
		switch(version)
		{
			case 768:
				return "SSL3.0";
			
			case 769:
				return "TLS1.0";
			
			case 770:
				return "TLS1.1";
			
			case 771:
				return "TLS1.2";
			
			case 772:
				return "TLS1.3";
			
			default:
				return "Unknown SSL/TLS version";
		}
	}
	
	/**
	 * Lowers a requested version to one this side supports; example: 772 with only TLS 1.1 enabled
	 * becomes 771 and then 770, while 769 with only TLS 1.2 enabled fails with an alert.
	 */
	private short negotiateVersion(short requestedVersion) throws Exception
	{
		// Values below 768 would be SSL 2.0, refused outright.
		if(requestedVersion < 768)
		{
			throw new SslException(278, "SSL 2.0 not supported");
		}

		if(requestedVersion > 771)
		{
			requestedVersion = 771;
		}

		// Each step moves down one version when nothing from it upward is enabled.
		if((requestedVersion > 770) && !isTls12Enabled() && !isTls13Enabled())
		{
			requestedVersion = 770;
		}

		if((requestedVersion > 769) && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled())
		{
			requestedVersion = 769;
		}

		if((requestedVersion > 768) && !isTls10Enabled() && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled())
		{
			requestedVersion = 768;
		}

		if((requestedVersion == 768) && !isSsl3Enabled())
		{
			sendAlert(2, 40);
			throw new SslException(276, "Client wants SSL3 protocol and it's disabled, or both SSL3 and TLS1 are disabled");
		}

		// After the cap the version may still be below the minimum, so the lowest-version check
		// comes last.
		if(requestedVersion < minimumProtocolVersion())
		{
			sendAlert(2, 40);
			throw new SslException(276, "Client wants " + versionName(requestedVersion) + " protocol, but the lowest enabled protocol is " + versionName(minimumProtocolVersion()));
		}

		return requestedVersion;
	}
	
	// true for a non-empty name that is neither an IPv4 nor a full IPv6 address
	static boolean isHostName(String address)
	{
		if((address == null) || (address.length() == 0))
		{
			return false;
		}

		if(address.matches("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])"))
		{
			return false;
		}

		return !address.matches("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}");
	}
	
	/**
	 * Encodes "hash-sign" pairs as 2-byte entries; "sha256-rsa,sha1-dsa" becomes 04 01 02 02,
	 * "all" maps to 255, and entries with unknown names or no single dash are left out.
	 */
	static byte[] encodeSignatureAlgorithms(String algorithms)
	{
		String[] list = Util.split(algorithms, ",", true, true);
		ByteBuilder bb = new ByteBuilder();
		for(int i = 0; i < list.length; i++)
		{
			String[] tmp = Util.split(list[i], "-", true, true);
			if(tmp.length == 2)
			{
				String hash = tmp[0].trim().toLowerCase();
				String sign = tmp[1].trim().toLowerCase();
				int hashNumber;
				if(hash.equals("none"))
				{
					hashNumber = 0;
				} else if(hash.equals("md5"))
				{
					hashNumber = 1;
				} else if(hash.equals("sha1"))
				{
					hashNumber = 2;
				} else if(hash.equals("sha224"))
				{
					hashNumber = 3;
				} else if(hash.equals("sha256"))
				{
					hashNumber = 4;
				} else if(hash.equals("sha384"))
				{
					hashNumber = 5;
				} else if(hash.equals("sha512"))
				{
					hashNumber = 6;
				} else if(hash.equals("all"))
				{
					hashNumber = 255;
				} else
				{
					hashNumber = -1;
				}

				int signNumber = 255;
				if(sign.equals("anonymous"))
				{
					signNumber = 0;
				} else if(sign.equals("rsa"))
				{
					signNumber = 1;
				} else if(sign.equals("dsa"))
				{
					signNumber = 2;
				} else if(sign.equals("ecdsa"))
				{
					signNumber = 3;
				} else if(!sign.equals("all"))
				{
					signNumber = -1;
				}

				if((hashNumber >= 0) && (signNumber >= 0))
				{
					bb.append(new byte[]{(byte)hashNumber, (byte)signNumber});
				}
			}
		}
		
		return bb.toByteArray();
	}
	
	/**
	 * Reads the hash from the high byte of a 2-byte algorithm: 1025 (0x0401) gives SHA256, while
	 * high bytes outside 1 to 6, such as 0x08, give an empty string.
	 */
	static String hashNameFromId(int algorithm)
	{
		int hash = (algorithm & 0xFF00) >> 8;
		if(hash == 0)
		{
			return "";
		} else if(hash == 1)
		{
			return "MD5";
		} else if(hash == 2)
		{
			return "SHA1";
		} else if(hash == 3)
		{
			return "SHA224";
		} else if(hash == 4)
		{
			return "SHA256";
		} else if(hash == 5)
		{
			return "SHA384";
		} else if(hash == 6)
		{
			return "SHA512";
		}
		
		return "";
	}
	
	/**
	 * Formats suite names one per line for the log.
	 */
	static String cipherSuiteList(int[] cipherSuites)
	{
		StringBuffer sb = new StringBuffer("Cipher Suites:\r\n    ");
		for(int i = 0; i < cipherSuites.length; i++)
		{
			if(i > 0)
			{
				sb.append(";\r\n    ");
			}
			
			sb.append(CipherSuite.nameOf(cipherSuites[i]));
		}
		
		return sb.toString();
	}
	
	/**
	 * Values other than 768 to 771 are labelled TLS1.3 when TlsContext.isTls13Version accepts
	 * them, otherwise Unknown with the number.
	 */
	static String tlsVersionLabel(int version)
	{
		StringBuffer sb = new StringBuffer("Selected TLS Version: ");
		switch(version)
		{
			case 768:
				sb.append("SSL3.0");
				break;
			
			case 769:
				sb.append("TLS1.0");
				break;
			
			case 770:
				sb.append("TLS1.1");
				break;
			
			case 771:
				sb.append("TLS1.2");
				break;
			
			default:
				if(TlsContext.isTls13Version((short)(version & 0xFFFF)))
				{
					sb.append("TLS1.3");
				} else
				{
					sb.append("Unknown (" + version + ")");
				}
				break;
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists enabled versions, newest first, for the log.
	 */
	String enabledVersionsText()
	{
		StringBuffer sb = new StringBuffer("Enabling TLS versions: ");
		if(isTls13Enabled())
		{
			sb.append("TLS1.3 ");
		}

		if(isTls12Enabled())
		{
			sb.append("TLS1.2 ");
		}

		if(isTls11Enabled())
		{
			sb.append("TLS1.1 ");
		}

		if(isTls10Enabled())
		{
			sb.append("TLS1.0 ");
		}

		if(isSsl3Enabled())
		{
			sb.append("SSL3.0");
		}
		
		return sb.toString();
	}

	/**
	 * Debug lines are prefixed with "==" and dropped unless debugLogging is set.
	 */
	void debugMessage(String message)
	{
		if(!debugLogging)
		{
			return;
		}
		
		logMessage("==" + message);
	}
	
	/**
	 * Formats bytes 16 per line in hex with a printable-ASCII column, with "." for bytes outside
	 * 32 to 126; the last short line is padded 3 spaces per missing byte to align its column.
	 */
	void logHexDump(String header, byte[] data)
	{
		if(!debugLogging)
		{
			return;
		}

		String digits = "0123456789ABCDEF";
		String message = "==" + header + "==(" + data.length + " bytes)\r\n";
		int dataPos = 0;
		String chars = "";
		while(dataPos < data.length)
		{
			message = message + digits.charAt((data[dataPos] & 0xFF) >> 4) + digits.charAt(data[dataPos] & 0xF) + " ";
			if((data[dataPos] >= 32) && (data[dataPos] <= 126))
			{
				chars += (char)data[dataPos];
			} else
			{
				chars += ".";
			}

			dataPos++;
			if((dataPos % 16) == 0)
			{
				message += "    " + chars + "\r\n";
				chars = "";
			}
		}
		
		if(chars.length() > 0)
		{
			for(int i = 0; i < 16 - chars.length(); i++)
			{
				message += "   ";
			}

			message += "    " + chars;
		}
		
		logMessage(message);
	}
	
	/**
	 * Logs one record when tracing is on, labelling it by content type and, for handshake records,
	 * by the message type at byte 5 just after the record header; the size shown is the encrypted
	 * one when given.
	 */
	void logRecord(DataBuffer plain, DataBuffer encrypted, boolean outgoing)
	{
		if(!traceRecords)
		{
			return;
		}

		byte[] plainData = plain.toByteArray();
		byte[] encryptedData;
		if(encrypted != null)
		{
			encryptedData = encrypted.toByteArray();
		} else
		{
			encryptedData = ByteConstants.EMPTY;
		}
		
		TextBuilder logText = new TextBuilder();
		TextBuilder label = new TextBuilder();
		byte contentType = plainData[0];
		if(contentType == 22)
		{
			byte handshakeMessageType = plainData[5];
			switch(handshakeMessageType)
			{
				case 0:
					label.format("Handshake Protocol: Hello Request");
					break;
	
				case 1:
					label.format("Handshake Protocol: Client Hello");
					break;
	
				case 2:
					label.format("Handshake Protocol: Server Hello");
					break;

				case 4:
					label.format("Handshake Protocol: New Session Ticket");
					break;

				case 6:
					label.format("Handshake Protocol: Hello Retry Request");
					break;

				case 8:
					label.format("Handshake Protocol: Encrypted Extensions");
					break;
	
				case 11:
					label.format("Handshake Protocol: Certificate");
					break;
	
				case 12:
					label.format("Handshake Protocol: Server Key Exchange");
					break;
	
				case 13:
					label.format("Handshake Protocol: Certificate Request");
					break;
	
				case 14:
					label.format("Handshake Protocol: Server Hello Done");
					break;
	
				case 15:
					label.format("Handshake Protocol: Certificate Verify");
					break;
	
				case 16:
					label.format("Handshake Protocol: Client Key Exchange");
					break;
	
				case 20:
					label.format("Handshake Protocol: Finished");
					break;
	
				default:
					label.format("Handshake Protocol: Unknown (%d)", Integer.valueOf(handshakeMessageType));
					break;
			}
		} else if(contentType == 20)
		{
			label.format("ChangeCipherSpecProtocol: ChangeCipherSpec");
		} else if(contentType == 21)
		{
			label.format("Alert");
		} else if(contentType == 23)
		{
			label.format("Application Data Protocol: Application Data");
		} else
		{
			label.format("Unknown SSL Content Type (%d)", Integer.valueOf(contentType));
		}
		
		logText.format("[TLS] %s %s (%d bytes)\r\n", outgoing ? "Outgoing" : "Incoming", label.text(), Integer.valueOf(encryptedData.length > 0 ? encryptedData.length : plainData.length));
		// Encrypted records show the ciphertext dump first and then the decrypted plaintext.
		if(encrypted != null)
		{
			logText.appendDump(encryptedData);
			logText.appendFormatted("\r\n-----Decrypted (%d bytes)-----\r\n", new Object[]{Integer.valueOf(plainData.length)});
		}

		logText.appendDump(plainData);
		logMessage(logText.text());
	}
	
	/**
	 * Checks a TLS 1.2 "hash-sign" list against the names encodeSignatureAlgorithms knows,
	 * throwing code 202 on the first bad entry; null or blank gives "", otherwise the trimmed
	 * input is returned.
	 */
	public static String validateTls12SignatureAlgorithms(String algorithms)
	{
		if(algorithms == null)
		{
			return "";
		}

		String trimmed = algorithms.trim();
		if(trimmed.length() == 0)
		{
			return "";
		}

		String[] list = Util.split(trimmed, ",", true, false);
		for(int i = 0; i < list.length; i++)
		{
			String[] tmp = Util.split(list[i], "-", true, false);
			if(tmp.length != 2)
			{
				throw new SslException(202, "Invalid TLS12SignatureAlgorithms value '" + list[i] + "'.");
			}
			
			boolean badSign = true;
			String hash = tmp[0].trim().toLowerCase();
			String sign = tmp[1].trim().toLowerCase();
			if(hash.equals("none") || hash.equals("md5") || hash.equals("sha1") || hash.equals("sha224") || hash.equals("sha256") || hash.equals("sha384") || hash.equals("sha512") || hash.equals("all"))
			{
				if(sign.equals("anonymous") || sign.equals("rsa") || sign.equals("dsa") || sign.equals("ecdsa") || sign.equals("all"))
				{
					badSign = false;
				}
			}

			if(badSign)
			{
				throw new SslException(202, "Invalid TLS12SignatureAlgorithms value '" + list[i] + "'.");
			}
		}
		
		return trimmed;
	}
	
	/**
	 * Checks each comma-separated entry against the fixed TLS 1.3 scheme list, throwing code 202
	 * for an unknown entry; null or blank gives "".
	 */
	public static String validateTls13SignatureAlgorithms(String algorithms)
	{
		if(algorithms == null)
		{
			return "";
		}

		String trimmed = algorithms.trim();
		if(trimmed.length() == 0)
		{
			return "";
		}

		String[] list = Util.split(trimmed, ",", true, false);
		for(int i = 0; i < list.length; i++)
		{
			if(!"rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512,ed25519,ed448".contains(list[i]))
			{
				throw new SslException(202, "Invalid TLS13SignatureAlgorithms value '" + list[i] + "'.");
			}
		}
		
		return trimmed;
	}
	
	/**
	 * Checks groups against the TLS 1.3 or the pre-1.3 list, throwing code 202 for an unknown one;
	 * null or blank gives "".
	 */
	public static String validateSupportedGroups(String supportedGroups, boolean useTls13)
	{
		if(supportedGroups == null)
		{
			return "";
		}

		String trimmed = supportedGroups.trim();
		if(trimmed.length() == 0)
		{
			return "";
		}

		String[] list = Util.split(trimmed, ",", true, false);
		String groups = useTls13 ? "ecdhe_x25519,ecdhe_x448,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192" : "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		for(int i = 0; i < list.length; i++)
		{
			// Wrapping both sides in commas makes the match exact per name, so "ecdhe_secp256"
			// fails while "ecdhe_secp256r1" passes.
			if(!("," + groups + ",").contains("," + list[i] + ","))
			{
				throw new SslException(202, "Invalid TLSSupportedGroups value '" + list[i] + "'.");
			}
		}
		
		return trimmed;
	}
	
	// x25519, x448, secp256r1, secp384r1, secp521r1
	public static boolean isEcdheGroup(int groupId)
	{
		return groupId == 23 || groupId == 24 || groupId == 25 || groupId == 29 || groupId == 30;
	}
}

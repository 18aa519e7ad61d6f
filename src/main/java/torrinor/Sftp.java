/*
 * Wraps one engine object in a property-and-method API for SFTP work and relays the engine's
 * callbacks to a single registered listener. The constructor builds the engine with this object as
 * both of its first two arguments, then applies defaults through the same engine calls the setters
 * use. Getters and setters pass straight through to the engine and wrap engine value types in
 * Certificate, Firewall and similar classes. Operation methods run a license check first, guarded
 * by evaluationShown. The fire methods build event objects, call the listener, and hand values
 * back to the engine through single-element arrays.
 */
package torrinor;

import NorviNix.aD;
import NorviNix.aQ;
import NorviNix.cp;
import NorviNix.dH;
import NorviNix.dw;
import NorviNix.ed;
import NorviNix.ep;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Sftp implements ed, java.io.Serializable  {

	private transient String transientText = null;

	/**
	 * Assigned only in the constructor, and every property and operation delegates to it.
	 */
	private cp engine = null;
	/**
	 * Holds at most one listener. Being transient, it is not serialized, so a deserialized
	 * instance starts with none and every fire method then does nothing.
	 */
	private transient SftpEventListener eventListener = null;
	/**
	 * Becomes true once a license check returns normally or shows the evaluation dialog. While it
	 * is false, each operation method calls checkLicense before using the engine.
	 */
	private boolean evaluationShown = false;
	/**
	 * Key handed to the runtime check. When it is null or empty, getRuntimeLicense tries to derive
	 * one.
	 */
	private String runtimeLicense;
	/**
	 * Needed only to build the evaluation dialog. checkLicense clears it after its first run, so
	 * later checks can no longer show a dialog.
	 */
	private Context context;

	/**
	 * Context and license are both null, so a failing license check later throws instead of
	 * showing a dialog.
	 */
	public Sftp() {
		this(null, null);
	}

	public Sftp(android.content.Context context) {
		this(context, null);
	}
	
	public Sftp(String runtimeLicense) {
		this(null, runtimeLicense);
	}

	public Sftp(android.content.Context context, String runtimeLicense) {
		this.runtimeLicense = runtimeLicense;
		this.context = context;
		try {
			engine = new cp(this, this);
			// engine.m is held true while the defaults below are applied and is set false again at
			// the end.
			engine.m = true;
			// When engine.F() returns true, engine.n is told whether the constructing thread has a
			// Looper.
			if (engine.F()) {
				engine.n((android.os.Looper.myLooper() == null ? false : true));
			}
			// Each default goes through the same engine call its setter uses, in this order: empty
			// local file, local port 0, no overwrite, empty remote file and remote path, password
			// authentication, compression list, encryption list, empty host and password, port 22,
			// empty user, start byte 0 and timeout 60.
			engine.x((String)("")); 
			engine.q((int)(0)); 
			engine.e((boolean)(false)); 
			engine.y((String)("")); 
			engine.z((String)("")); 
			engine.k((int)(Sftp.amPassword)); 
			engine.e((String)("none,zlib")); 
			engine.f((String)("aes256-ctr,aes192-ctr,aes128-ctr,aes256-cbc,aes192-cbc,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,arcfour256,arcfour128,arcfour,cast128-cbc,aes256-gcm@openssh.com,aes128-gcm@openssh.com,chacha20-poly1305@openssh.com")); 
			engine.b((String)("")); 
			engine.M((String)("")); 
			engine.a((int)(22)); 
			engine.L((String)("")); 
			engine.b((long)(0)); 
			engine.h((int)(60)); 
		} catch (aQ cre) {
		}
		// This line runs even when a default throws aQ, because that exception is swallowed. Any
		// defaults after the failing call are then left unapplied.
		engine.m = false;
	}

	public boolean isConnected() {
		
		return engine.bX();
	}

	public void setConnected(boolean val) throws TorriNorException {
		try {
		engine.h(val);
		} catch (aQ cre) {
			// Engine failures reach callers only as TorriNorException built from the caught
			// exception. Every setter and method below follows the same pattern.
			throw new TorriNorException(cre);
		}
	}

	public DirEntryList getDirList() {
		
		// Each call builds a new wrapper around engine.ab(), with true as the second argument.
		return new DirEntryList(engine.ab(), true);
	}

	public SFTPFileAttributes getFileAttributes() {
		
		dH ai = engine.ax();
		// A null engine value maps to null rather than an empty wrapper. getFirewall and both
		// certificate getters follow the same rule.
		return (ai!=null) ? new SFTPFileAttributes(ai) : null;
	}

	public void setFileAttributes(SFTPFileAttributes val) throws TorriNorException {
		try {
		// A null argument is passed as a typed null. The cast picks the dH overload among the
		// engine's many a(...) overloads.
		engine.a(
				(val!=null) ? val.a() : 
				(dH)null);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public boolean isFileExists() {
		
		return engine.aw();
	}

	public Firewall getFirewall() {
		
		dw ai = engine.bP();
		return (ai!=null) ? new Firewall(ai) : null;
	}

	public void setFirewall(Firewall val) throws TorriNorException {
		try {
		// The (dw) cast selects the firewall overload of engine.a when val is null.
		engine.a(
				(val!=null) ? val.a() : 
				(dw)null);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public boolean isIdle() {
		
		return engine.ac();
	}

	public String getLocalFile() {
		
		return engine.ah();
	}

	public void setLocalFile(String val) throws TorriNorException {
		try {
		engine.x(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getLocalHost() {
		
		return engine.bR();
	}

	public void setLocalHost(String val) throws TorriNorException {
		try {
		engine.X(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public int getLocalPort() {
		
		return engine.bS();
	}

	public void setLocalPort(int val) throws TorriNorException {
		try {
		engine.q(
				(int) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public boolean isOverwrite() {
		
		return engine.ag();
	}

	public void setOverwrite(boolean val) throws TorriNorException {
		try {
		engine.e(
				(boolean) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getRemoteFile() {
		
		return engine.ai();
	}

	public void setRemoteFile(String val) throws TorriNorException {
		try {
		engine.y(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getRemotePath() {
		
		return engine.al();
	}

	public void setRemotePath(String val) throws TorriNorException {
		try {
		engine.z(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public Certificate getSSHAcceptServerHostKey() {
		
		ep ai = engine.aV();
		return (ai!=null) ? new Certificate(ai) : null;
	}

	public void setSSHAcceptServerHostKey(Certificate val) throws TorriNorException {
		try {
		// Uses engine.c, whereas setSSHCert passes its certificate to engine.a(ep).
		engine.c(
				(val!=null) ? val.a() : 
				(ep)null);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public int getSSHAuthMode() {
		
		return engine.aZ();
	}

	/**
	 * The expected values are the am* constants at the end of the class. This method does no range
	 * check of its own.
	 */
	public void setSSHAuthMode(int val) throws TorriNorException {
		try {
		engine.k(
				(int) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public Certificate getSSHCert() {
		
		ep ai = engine.m();
		return (ai!=null) ? new Certificate(ai) : null;
	}

	public void setSSHCert(Certificate val) throws TorriNorException {
		try {
		// A null certificate reaches the engine as a typed null through the (ep) cast.
		engine.a(
				(val!=null) ? val.a() : 
				(ep)null);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getSSHCompressionAlgorithms() {
		
		return engine.g();
	}

	/**
	 * Takes a comma-separated list; the constructor default is none,zlib.
	 */
	public void setSSHCompressionAlgorithms(String val) throws TorriNorException {
		try {
		engine.e(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getSSHEncryptionAlgorithms() {
		
		return engine.h();
	}

	/**
	 * The constructor default is the comma-separated cipher list set there.
	 */
	public void setSSHEncryptionAlgorithms(String val) throws TorriNorException {
		try {
		engine.f(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getSSHHost() {
		
		return engine.c();
	}

	public void setSSHHost(String val) throws TorriNorException {
		try {
		engine.b(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getSSHPassword() {
		
		return engine.aY();
	}

	public void setSSHPassword(String val) throws TorriNorException {
		try {
		engine.M(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public int getSSHPort() {
		
		return engine.d();
	}

	/**
	 * The constructor default is 22. SSHLogon takes its own host and port arguments instead of
	 * reading these properties.
	 */
	public void setSSHPort(int val) throws TorriNorException {
		try {
		engine.a(
				(int) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getSSHUser() {
		
		return engine.aX();
	}

	public void setSSHUser(String val) throws TorriNorException {
		try {
		engine.L(
				(String) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public long getStartByte() {
		
		return engine.aj();
	}

	/**
	 * The constructor default is 0.
	 */
	public void setStartByte(long val) throws TorriNorException {
		try {
		engine.b(
				(long) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public int getTimeout() {
		
		return engine.aJ();
	}

	/**
	 * The constructor default is 60.
	 */
	public void setTimeout(int val) throws TorriNorException {
		try {
		engine.h(
				(int) 
				val);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}
 
	public void createFile(String name ) throws TorriNorException {
		try {
			// The flag is set only when checkLicense returns. If checkLicense throws a
			// RuntimeException, the exception escapes unwrapped, because only aQ is caught, and
			// the next operation checks again. For example, an instance built without a context
			// and holding a failing key makes every operation call throw. The same guard opens
			// each operation method below.
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.A(name);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public byte [] decodePacket(String argPacket ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.k(argPacket);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void deleteFile(String name ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.B(name);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void doEvents() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.aO();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void download() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.ao();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String encodePacket(byte [] argPacket ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.a(argPacket);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String getSSHParam(byte [] argPacket, String argParamName ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.b(argPacket, argParamName);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public byte [] getSSHParamBytes(byte [] argPacket, String argParamName ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.a(argPacket, argParamName);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void interrupt() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.ap();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void listDirectory() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.aq();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void makeDirectory(String name ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.C(name);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void queueFile(String localFile, String remoteFile ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			// Both names go to the engine in the same order they are given.
			engine.d(localFile, remoteFile);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void removeDirectory(String name ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.D(name);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void renameFile(String newName ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.E(newName);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void reset() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.u();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void resetQueue() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.au();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void setDownloadStream(java.io.OutputStream stream ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			// Overload resolution picks the OutputStream form of engine.a. setUploadStream reaches
			// the InputStream form under the same name.
			engine.a(stream);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public byte [] setSSHParam(byte [] sshPacket, String paramName, String paramValue ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.a(sshPacket, paramName, paramValue);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void setUploadStream(java.io.InputStream stream ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.a(stream);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void SSHLogoff() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.ar();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void SSHLogon(String host, int port ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			// The host and port given here go directly to engine.a, separate from the SSHHost and
			// SSHPort properties.
			engine.a(host, port);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void updateFileAttributes() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.at();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void upload() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.as();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public String config(String configurationString ) throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			return engine.d(configurationString);
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	public void append() throws TorriNorException {
		try {
			if (!evaluationShown) {
				checkLicense();
				evaluationShown = true;
			}
			engine.an();
		} catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}



	/**
	 * The null test lets finalize call this method. Unlike the operation methods, it skips the
	 * license check.
	 */
	public void dispose() throws TorriNorException {
		try {
			if (engine != null) {
				engine.D();
			}
		}
		catch (aQ cre) {
			throw new TorriNorException(cre);
		}
	}

	/**
	 * Runs dispose when the object is collected. super.finalize still runs, in finally, if dispose
	 * throws TorriNorException.
	 */
	protected void finalize() throws Throwable {
		try {
			dispose();
		}
		finally {
			super.finalize();
		}
	}

	public String getAbout() {
		return AboutPropertyEditor.getAboutText();
	}
	
	/**
	 * Does nothing, so the about text always comes from AboutPropertyEditor.
	 */
	public void setAbout(String text) {
	}

	/**
	 * Returns the stored key when it is non-empty. Otherwise it asks aD.checkMachineKey, stores
	 * the result and returns it, turning null into an empty string. Because an empty stored result
	 * fails the first test, every call retries until a non-empty key is obtained.
	 */
	public String getRuntimeLicense() {
		  if (runtimeLicense != null && runtimeLicense.length() > 0)
			return runtimeLicense;
		  try {
		    // An exception of any kind is dropped, leaving runtimeLicense unchanged.
		    runtimeLicense = aD.checkMachineKey(17, Sftp.class, new int[1]);
		  }
		  catch (Exception ignored) {}
		  return runtimeLicense == null ? "" : runtimeLicense;
	}
	  
	/**
	 * Null and empty keys are ignored and keep the current value. The key "-" passes the length
	 * test and is stored, then the second test replaces it with null. So "-" clears the key, and
	 * getRuntimeLicense falls back to the machine key.
	 */
	public void setRuntimeLicense(String key) {
		  
		  if (key != null && key.length() > 0) {
			runtimeLicense = key;
		  }
		  
		  if ("-".equals(key)) {
			  runtimeLicense = null;
		  }
	}


	@Override
	public void fireConnected(int statusCode, String description) {
		// When no listener is registered, no event is built. A Throwable from the handler is
		// wrapped in aQ with code -1, sent to the listener's error handler as an SftpErrorEvent,
		// then passed to engine.a. Every fire method except fireError follows this pattern.
		if (eventListener != null) {
			SftpConnectedEvent event = new SftpConnectedEvent(this);
			event.statusCode = statusCode;
			event.description = description;
  		
			try {
				eventListener.connected(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the Connected event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireConnectionStatus(String connectionEvent, int statusCode, String description) {
		if (eventListener != null) {
			SftpConnectionStatusEvent event = new SftpConnectionStatusEvent(this);
			event.connectionEvent = connectionEvent;
			event.statusCode = statusCode;
			event.description = description;
  		
			try {
				eventListener.connectionStatus(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the ConnectionStatus event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireDirList(String dirEntry, String fileName, boolean isDir, long fileSize, String fileTime, boolean isSymlink) {
		if (eventListener != null) {
			SftpDirListEvent event = new SftpDirListEvent(this);
			event.dirEntry = dirEntry;
			event.fileName = fileName;
			event.isDir = isDir;
			event.fileSize = fileSize;
			event.fileTime = fileTime;
			event.isSymlink = isSymlink;
  		
			try {
				eventListener.dirList(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the DirList event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireDisconnected(int statusCode, String description) {
		if (eventListener != null) {
			SftpDisconnectedEvent event = new SftpDisconnectedEvent(this);
			event.statusCode = statusCode;
			event.description = description;
  		
			try {
				eventListener.disconnected(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the Disconnected event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireEndTransfer(int direction, String localFile, String remoteFile) {
		if (eventListener != null) {
			SftpEndTransferEvent event = new SftpEndTransferEvent(this);
			event.direction = direction;
			event.localFile = localFile;
			event.remoteFile = remoteFile;
  		
			try {
				eventListener.endTransfer(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the EndTransfer event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireError(int errorCode, String description, String localFile, String remoteFile) {
		if (eventListener != null) {
			SftpErrorEvent event = new SftpErrorEvent(this);
			event.errorCode = errorCode;
			event.description = description;
			event.localFile = localFile;
			event.remoteFile = remoteFile;
  		
			try {
				eventListener.error(event);
			}
			catch (Throwable e) {
				// Here a failure goes only to engine.a. Reporting it through error would call the
				// same failing handler again.
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the Error event handler: " + e.getMessage());
  			
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireLog(int logLevel, String message, String logType) {
		if (eventListener != null) {
			SftpLogEvent event = new SftpLogEvent(this);
			event.logLevel = logLevel;
			event.message = message;
			event.logType = logType;
  		
			try {
				eventListener.log(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the Log event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireSSHCustomAuth(String[] packet) {
		if (eventListener != null) {
			SftpSSHCustomAuthEvent event = new SftpSSHCustomAuthEvent(this);
			// packet is a single-element array used as an in/out value. The handler may replace
			// event.packet, and the result is copied back into packet[0] after the call, even when
			// the handler threw.
			event.packet = packet[0];
  		
			try {
				eventListener.SSHCustomAuth(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the SSHCustomAuth event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
			packet[0] = event.packet;
		}
	}

	@Override
	public void fireSSHKeyboardInteractive(String name, String instructions, String prompt, String[] response, boolean echoResponse) {
		if (eventListener != null) {
			SftpSSHKeyboardInteractiveEvent event = new SftpSSHKeyboardInteractiveEvent(this);
			event.name = name;
			event.instructions = instructions;
			event.prompt = prompt;
			// response[0] goes in as the initial answer, and whatever the handler leaves in
			// event.response is written back after the call.
			event.response = response[0];
			event.echoResponse = echoResponse;
  		
			try {
				eventListener.SSHKeyboardInteractive(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the SSHKeyboardInteractive event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
			response[0] = event.response;
		}
	}

	@Override
	public void fireSSHServerAuthentication(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer, String status, boolean[] accept) {
		if (eventListener != null) {
			SftpSSHServerAuthenticationEvent event = new SftpSSHServerAuthenticationEvent(this);
			event.hostKey = hostKey;
			event.fingerprint = fingerprint;
			event.keyAlgorithm = keyAlgorithm;
			event.certSubject = certSubject;
			event.certIssuer = certIssuer;
			event.status = status;
			// accept[0] carries the engine's proposed decision in and the handler's decision out.
			// For example, a false passed in that the handler sets to true comes back as accept[0]
			// true.
			event.accept = accept[0];
  		
			try {
				eventListener.SSHServerAuthentication(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the SSHServerAuthentication event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
			accept[0] = event.accept;
		}
	}

	@Override
	public void fireSSHStatus(String message) {
		if (eventListener != null) {
			SftpSSHStatusEvent event = new SftpSSHStatusEvent(this);
			event.message = message;
  		
			try {
				eventListener.SSHStatus(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the SSHStatus event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireStartTransfer(int direction, String localFile, String remoteFile) {
		if (eventListener != null) {
			SftpStartTransferEvent event = new SftpStartTransferEvent(this);
			event.direction = direction;
			event.localFile = localFile;
			event.remoteFile = remoteFile;
  		
			try {
				eventListener.startTransfer(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the StartTransfer event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
		}
	}

	@Override
	public void fireTransfer(int direction, String localFile, String remoteFile, long bytesTransferred, int percentDone, byte[] text, boolean[] cancel) {
		if (eventListener != null) {
			SftpTransferEvent event = new SftpTransferEvent(this);
			event.direction = direction;
			event.localFile = localFile;
			event.remoteFile = remoteFile;
			event.bytesTransferred = bytesTransferred;
			event.percentDone = percentDone;
			// The byte array is handed over without copying, so changes the handler makes to its
			// contents are visible to the caller.
			event.text = text;
			event.cancel = cancel[0];
  		
			try {
				eventListener.transfer(event);
			}
			catch (Throwable e) {
				aQ ex = new aQ(e, -1, "An unhandled error occurred in the Transfer event handler: " + e.getMessage());
				SftpErrorEvent err = new SftpErrorEvent(this);
				err.errorCode = ex.a();
				err.description = ex.getMessage();
				eventListener.error(err);
				engine.a(ex);
			}
			// Setting event.cancel to true in the handler reaches the engine as cancel[0] true,
			// even if the handler then threw.
			cancel[0] = event.cancel;
		}
	}


	/**
	 * Only one listener is kept. Adding a listener replaces any earlier one instead of throwing
	 * TooManyListenersException.
	 */
	public synchronized void addSftpEventListener(SftpEventListener listener) throws java.util.TooManyListenersException {
		eventListener = listener;
	}

	/**
	 * The argument is not compared, so any call clears the current listener, whichever one was
	 * registered.
	 */
	public synchronized void removeSftpEventListener(SftpEventListener listener) {
		eventListener = null;
	}

	// Validates the runtime license; with a context available, an evaluation notice is shown instead of failing.
	private void checkLicense() {
		try {
			// Failure arrives as a RuntimeException. A normal return leaves it to the caller to
			// set evaluationShown.
			aD.checkRuntimeKey(17, Sftp.class, runtimeLicense);
		} catch (RuntimeException ex) {
			android.util.Log.e("IPWorks SFTP 2020", ex.getMessage());
			if (context != null) {
				// Messages containing either the "code: N" or the "code: O" marker are rethrown
				// even when a context exists. Any other failure shows the dialog and lets the
				// operation go on.
				if (!(ex.getMessage().contains("code: N") || ex.getMessage().contains("code: O"))) {
					showDialog("IPWorks SFTP 2020 (Sftp component).\r\nThis application uses an evaluation version of the component. You may test it for a period of 30 days as specified in the Licensing Agreement.  Further use requires a license.  For more information, please visit www.nsoftware.com.");
					evaluationShown = true;
					return;
				} else {
	                throw ex;
				}
			} else {
			    throw ex;
			}
		} finally {
			// Runs on every path, success included, so the context is dropped after the first
			// check and every later failure rethrows.
			context = null;
		}
	}

	// On a thread without a looper, a temporary one is run until the dialog is dismissed.
	private void showDialog(final String message) {
		final boolean prepared;
		// Handler and the dialog need a Looper on this thread, so one is prepared if the thread
		// has none.
		if (android.os.Looper.myLooper() == null) {
			prepared = true;
			android.os.Looper.prepare();
		} else {
			prepared = false;
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The Handler is bound to this thread's Looper, and both the show and the quit are posted
		// through it.
		final android.os.Handler handler = new android.os.Handler();

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only a Looper that this method prepared is quit, so a thread that already had
				// one keeps running its own loop.
				if (prepared) {
					handler.post(new Runnable() {
						public void run() {
							android.os.Looper.myLooper().quit();
						}
					});
				}
			}
		};
		builder.setMessage(message).setCancelable(false).setPositiveButton("OK", dialogClickListener);
		if (prepared) {
			// The show is posted so that it runs once loop starts. loop then blocks until the OK
			// click posts quit, which makes checkLicense wait for the user.
			handler.post(new Runnable() {
				public void run() {
					builder.show();
				}
			});
			android.os.Looper.loop();
			android.util.Log.d("SSL", "Out of looper!");
		} else {
			// With an existing Looper the dialog is shown directly and the method returns at once,
			// so the operation continues without waiting for the click.
			builder.show();
		}	 
	}

	/**
	 * Authentication-mode values for setSSHAuthMode. amPassword (2) is the one the constructor
	 * applies by default.
	 */
	public static final int amNone = 0;

	public static final int amMultiFactor = 1;

	public static final int amPassword = 2;

	public static final int amPublicKey = 3;

	public static final int amKeyboardInteractive = 4;

	public static final int amGSSAPIWithMic = 5;

	public static final int amCustom = 6;

}

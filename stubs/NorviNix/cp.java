// Stand-in for the SFTP component's engine (NorviNix.cp), which torrinor.Sftp drives through these
// members. The SSH and SFTP work is handed to JSch (com.github.mwiede:jsch); results and progress
// are reported back through the ed event sink, errors are raised as aQ.
package NorviNix;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import torrinor.DirEntry;

/**
 * Holds SFTP settings in plain fields behind short-named getters and setters, and does the remote
 * work with JSch. connect() builds a password-only session, passes host-key decisions through the
 * ed sink, then opens an sftp channel. Each remote operation first checks through bX() for a live
 * session and channel. Names resolve against the remote path. Transfers use files, the set streams
 * or each queued pair, reporting progress and stopping on cancel. Failures become aQ with a code,
 * and an error given to a(aQ) is kept and thrown when a connect, listing or transfer completes.
 */
public class cp {
	// Error codes raised by this engine.
	private static final int ERR_NOT_CONNECTED = 1001;
	private static final int ERR_CONNECT = 1002;
	private static final int ERR_FILE_NOT_FOUND = 1003;
	private static final int ERR_PERMISSION = 1004;
	private static final int ERR_SFTP = 1005;
	private static final int ERR_LOCAL_IO = 1006;
	private static final int ERR_LOCAL_EXISTS = 1007;
	private static final int ERR_INTERRUPTED = 1008;
	private static final int ERR_UNSUPPORTED = 1009;

	// Transfer directions reported in events.
	private static final int DIR_UPLOAD = 0;
	private static final int DIR_DOWNLOAD = 1;

	private static final int AM_PASSWORD = 2;

	/** True while the owner applies its defaults. */
	public boolean m;

	private final Object owner;
	private final ed events;
	private boolean hasLooper;

	private String localFile = "";
	private String localHost = "";
	private int localPort;
	private boolean overwrite;
	private String remoteFile = "";
	private String remotePath = "";
	private int authMode = AM_PASSWORD;
	private String compressionAlgorithms = "none";
	private String encryptionAlgorithms = "";
	private String host = "";
	private String password = "";
	private int port = 22;
	private String user = "";
	private long startByte;
	private int timeout = 60;
	private dH fileAttributes;
	private dw firewall;
	private ep acceptServerHostKey;
	private ep sshCert;
	private OutputStream downloadStream;
	private InputStream uploadStream;
	private final List<String[]> queue = new ArrayList<String[]>();
	private final Map<String, String> config = new HashMap<String, String>();

	private final ArrayList<DirEntry> dirList = new ArrayList<DirEntry>();
	private Session session;
	private ChannelSftp channel;
	private boolean busy;
	private volatile boolean interrupted;
	private aQ pendingError;

	public cp(Object owner, ed events) {
		this.owner = owner;
		this.events = events;
	}

	// ---- environment -------------------------------------------------------------------------

	/** Whether the engine wants to know about the creating thread's looper; this one runs blocking calls and does not. */
	public boolean F() {
		return false;
	}

	public void n(boolean hasLooper) throws aQ {
		this.hasLooper = hasLooper;
	}

	// ---- properties --------------------------------------------------------------------------

	public String ah() {
		return localFile;
	}

	public void x(String val) throws aQ {
		localFile = val == null ? "" : val;
	}

	public String bR() {
		return localHost;
	}

	public void X(String val) throws aQ {
		localHost = val == null ? "" : val;
	}

	public int bS() {
		return localPort;
	}

	public void q(int val) throws aQ {
		localPort = val;
	}

	public boolean ag() {
		return overwrite;
	}

	public void e(boolean val) throws aQ {
		overwrite = val;
	}

	public String ai() {
		return remoteFile;
	}

	public void y(String val) throws aQ {
		remoteFile = val == null ? "" : val;
	}

	public String al() {
		return remotePath;
	}

	public void z(String val) throws aQ {
		remotePath = val == null ? "" : val;
	}

	public int aZ() {
		return authMode;
	}

	public void k(int val) throws aQ {
		authMode = val;
	}

	public String g() {
		return compressionAlgorithms;
	}

	public void e(String val) throws aQ {
		compressionAlgorithms = val == null ? "" : val;
	}

	public String h() {
		return encryptionAlgorithms;
	}

	public void f(String val) throws aQ {
		encryptionAlgorithms = val == null ? "" : val;
	}

	public String c() {
		return host;
	}

	public void b(String val) throws aQ {
		host = val == null ? "" : val;
	}

	public String aY() {
		return password;
	}

	public void M(String val) throws aQ {
		password = val == null ? "" : val;
	}

	public int d() {
		return port;
	}

	public void a(int val) throws aQ {
		port = val;
	}

	public String aX() {
		return user;
	}

	public void L(String val) throws aQ {
		user = val == null ? "" : val;
	}

	public long aj() {
		return startByte;
	}

	public void b(long val) throws aQ {
		startByte = val;
	}

	public int aJ() {
		return timeout;
	}

	public void h(int val) throws aQ {
		timeout = val;
	}

	public dw bP() {
		return firewall;
	}

	public void a(dw val) throws aQ {
		firewall = val;
	}

	public ep aV() {
		return acceptServerHostKey;
	}

	public void c(ep val) throws aQ {
		acceptServerHostKey = val;
	}

	public ep m() {
		return sshCert;
	}

	public void a(ep val) throws aQ {
		sshCert = val;
	}

	public boolean ac() {
		return !busy;
	}

	public boolean bX() {
		return session != null && session.isConnected() && channel != null && channel.isConnected();
	}

	public void h(boolean val) throws aQ {
		if (val && !bX()) {
			connect();
		} else if (!val && bX()) {
			disconnect(true);
		}
	}

	public List<DirEntry> ab() {
		return dirList;
	}

	/** Attributes of the current remote file, read from the server; null when they cannot be read. */
	public dH ax() {
		if (bX() && remoteFile.length() > 0) {
			try {
				return toAttrs(channel.stat(resolve(remoteFile)));
			} catch (SftpException ex) {
				return null;
			}
		}
		return fileAttributes;
	}

	public void a(dH val) throws aQ {
		fileAttributes = val;
	}

	/** Whether the current remote file exists on the server. */
	public boolean aw() {
		if (!bX() || remoteFile.length() == 0) {
			return false;
		}
		try {
			channel.stat(resolve(remoteFile));
			return true;
		} catch (SftpException ex) {
			return false;
		}
	}

	// ---- connection --------------------------------------------------------------------------

	/** Logs on to host:port. */
	public void a(String host, int port) throws aQ {
		b(host);
		a(port);
		if (bX()) {
			disconnect(false);
		}
		connect();
	}

	/** Logs off. */
	public void ar() throws aQ {
		disconnect(true);
	}

	private void connect() throws aQ {
		if (host.length() == 0) {
			throw new aQ(ERR_CONNECT, "No SSH host set.");
		}
		if (authMode != AM_PASSWORD) {
			throw new aQ(ERR_UNSUPPORTED, "Only password authentication is available.");
		}
		events.fireConnectionStatus("Connecting", 0, "Connecting to " + host + ":" + port);
		try {
			JSch jsch = new JSch();
			jsch.setHostKeyRepository(new ServerKeyCheck(jsch));
			Session s = jsch.getSession(user, host, port);
			s.setPassword(password);
			s.setUserInfo(new PasswordInfo());
			s.setConfig("StrictHostKeyChecking", "yes");
			s.setConfig("PreferredAuthentications", "password,keyboard-interactive");
			String ciphers = known(encryptionAlgorithms);
			if (ciphers.length() > 0) {
				s.setConfig("cipher.s2c", ciphers);
				s.setConfig("cipher.c2s", ciphers);
			}
			String compression = known(compressionAlgorithms);
			if (compression.length() > 0) {
				s.setConfig("compression.s2c", compression);
				s.setConfig("compression.c2s", compression);
			}
			int ms = timeout > 0 ? timeout * 1000 : 0;
			s.setTimeout(ms);
			events.fireSSHStatus("Starting SSH session");
			s.connect(ms);
			ChannelSftp c = (ChannelSftp) s.openChannel("sftp");
			c.connect(ms);
			session = s;
			channel = c;
		} catch (JSchException ex) {
			events.fireConnected(ERR_CONNECT, String.valueOf(ex.getMessage()));
			throw new aQ(ex, ERR_CONNECT, "Unable to connect to " + host + ":" + port + ": " + ex.getMessage());
		}
		events.fireConnected(0, "OK");
		events.fireConnectionStatus("Connected", 0, "Connected to " + host + ":" + port);
		checkPending();
	}

	private void disconnect(boolean report) {
		boolean wasConnected = session != null;
		if (channel != null) {
			channel.disconnect();
			channel = null;
		}
		if (session != null) {
			session.disconnect();
			session = null;
		}
		if (report && wasConnected) {
			events.fireDisconnected(0, "Logged off");
		}
	}

	/** Keeps the algorithm names of a comma list that JSch knows. */
	private static String known(String names) {
		StringBuilder out = new StringBuilder();
		for (String n : names.split(",")) {
			String name = n.trim();
			if (name.length() == 0) {
				continue;
			}
			if (name.equals("none") || JSch.getConfig(name) != null) {
				if (out.length() > 0) {
					out.append(',');
				}
				out.append(name);
			}
		}
		return out.toString();
	}

	/**
	 * Decides on the server's host key: with an SSHAcceptServerHostKey set only that key is accepted,
	 * otherwise the key is accepted. The SSHServerAuthentication event may change the decision.
	 */
	private final class ServerKeyCheck implements HostKeyRepository {
		private final JSch jsch;

		ServerKeyCheck(JSch jsch) {
			this.jsch = jsch;
		}

		@Override
		public int check(String keyHost, byte[] key) {
			String fingerprint = "";
			String type = "";
			try {
				HostKey hk = new HostKey(keyHost, key);
				fingerprint = hk.getFingerPrint(jsch);
				type = hk.getType();
			} catch (JSchException ignored) {
			}
			boolean[] accept = new boolean[] {
					acceptServerHostKey == null || acceptServerHostKey.encoded == null
							|| Arrays.equals(acceptServerHostKey.encoded, key) };
			events.fireSSHServerAuthentication(key, fingerprint, type, "", "",
					accept[0] ? "Accepted" : "Not the expected key", accept);
			return accept[0] ? OK : NOT_INCLUDED;
		}

		@Override
		public void add(HostKey hostkey, UserInfo ui) {
		}

		@Override
		public void remove(String keyHost, String type) {
		}

		@Override
		public void remove(String keyHost, String type, byte[] key) {
		}

		@Override
		public String getKnownHostsRepositoryID() {
			return "SSHAcceptServerHostKey";
		}

		@Override
		public HostKey[] getHostKey() {
			return new HostKey[0];
		}

		@Override
		public HostKey[] getHostKey(String keyHost, String type) {
			return new HostKey[0];
		}
	}

	/** Answers password and keyboard-interactive prompts with SSHPassword. */
	private final class PasswordInfo implements UserInfo, com.jcraft.jsch.UIKeyboardInteractive {
		@Override
		public String getPassphrase() {
			return null;
		}

		@Override
		public String getPassword() {
			return password;
		}

		@Override
		public boolean promptPassword(String message) {
			return true;
		}

		@Override
		public boolean promptPassphrase(String message) {
			return false;
		}

		@Override
		public boolean promptYesNo(String message) {
			return false;
		}

		@Override
		public void showMessage(String message) {
			events.fireSSHStatus(message);
		}

		@Override
		public String[] promptKeyboardInteractive(String destination, String name, String instruction,
				String[] prompt, boolean[] echo) {
			String[] answers = new String[prompt.length];
			for (int i = 0; i < prompt.length; i++) {
				String[] response = new String[] { password };
				events.fireSSHKeyboardInteractive(name, instruction, prompt[i], response, echo[i]);
				answers[i] = response[0];
			}
			return answers;
		}
	}

	// ---- remote operations -------------------------------------------------------------------

	private ChannelSftp channel() throws aQ {
		if (!bX()) {
			throw new aQ(ERR_NOT_CONNECTED, "Not connected. Call SSHLogon first.");
		}
		return channel;
	}

	/** A name relative to RemotePath; an absolute name stays as it is, an empty RemotePath means the login folder. */
	private String resolve(String name) {
		if (name.startsWith("/") || remotePath.length() == 0) {
			return name;
		}
		if (remotePath.endsWith("/")) {
			return remotePath + name;
		}
		return remotePath + "/" + name;
	}

	private static aQ sftpError(SftpException ex, String path) {
		if (ex.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
			return new aQ(ex, ERR_FILE_NOT_FOUND, "FileNotFound: " + path);
		}
		if (ex.id == ChannelSftp.SSH_FX_PERMISSION_DENIED) {
			return new aQ(ex, ERR_PERMISSION, "Permission denied: " + path);
		}
		return new aQ(ex, ERR_SFTP, "SFTP error " + ex.id + " on " + path + ": " + ex.getMessage());
	}

	private static dH toAttrs(SftpATTRS a) {
		return new dH(a.getSize(), a.isDir(), a.isLink(), a.getMTime(), a.getPermissions());
	}

	/** Lists RemotePath into the dir list, leaving out "." and "..". */
	public void aq() throws aQ {
		ChannelSftp c = channel();
		String path = remotePath.length() == 0 ? "." : remotePath;
		Vector<ChannelSftp.LsEntry> entries;
		busy = true;
		try {
			entries = c.ls(path);
		} catch (SftpException ex) {
			throw sftpError(ex, path);
		} finally {
			busy = false;
		}
		dirList.clear();
		for (ChannelSftp.LsEntry entry : entries) {
			String name = entry.getFilename();
			if (name.equals(".") || name.equals("..")) {
				continue;
			}
			SftpATTRS a = entry.getAttrs();
			DirEntry d = new DirEntry(entry.getLongname(), name, a.getSize(), a.getMtimeString(), a.isDir(), a.isLink());
			dirList.add(d);
			events.fireDirList(d.getEntry(), name, d.isDir(), d.getFileSize(), d.getFileTime(), d.isSymlink());
		}
		checkPending();
	}

	public void C(String name) throws aQ {
		String path = resolve(name);
		try {
			channel().mkdir(path);
		} catch (SftpException ex) {
			throw sftpError(ex, path);
		}
	}

	public void D(String name) throws aQ {
		String path = resolve(name);
		try {
			channel().rmdir(path);
		} catch (SftpException ex) {
			throw sftpError(ex, path);
		}
	}

	public void B(String name) throws aQ {
		String path = resolve(name);
		try {
			channel().rm(path);
		} catch (SftpException ex) {
			throw sftpError(ex, path);
		}
	}

	/** Renames RemoteFile to newName. */
	public void E(String newName) throws aQ {
		String from = resolve(remoteFile);
		try {
			channel().rename(from, resolve(newName));
		} catch (SftpException ex) {
			throw sftpError(ex, from);
		}
		remoteFile = newName;
	}

	/** Creates an empty remote file. */
	public void A(String name) throws aQ {
		String path = resolve(name);
		try {
			channel().put(new ByteArrayInputStream(new byte[0]), path, ChannelSftp.OVERWRITE);
		} catch (SftpException ex) {
			throw sftpError(ex, path);
		}
	}

	/** Writes the set FileAttributes (permissions, modification time) to RemoteFile. */
	public void at() throws aQ {
		String path = resolve(remoteFile);
		ChannelSftp c = channel();
		if (fileAttributes == null) {
			return;
		}
		try {
			if (fileAttributes.permissions != 0) {
				c.chmod(fileAttributes.permissions, path);
			}
			if (fileAttributes.mtime > 0) {
				c.setMtime(path, (int) fileAttributes.mtime);
			}
		} catch (SftpException ex) {
			throw sftpError(ex, path);
		}
	}

	// ---- transfers ---------------------------------------------------------------------------

	/** Downloads RemoteFile to LocalFile (or the download stream), or every queued pair. */
	public void ao() throws aQ {
		if (!queue.isEmpty()) {
			List<String[]> pairs = new ArrayList<String[]>(queue);
			queue.clear();
			for (String[] pair : pairs) {
				download(pair[0], pair[1]);
			}
		} else {
			download(localFile, remoteFile);
		}
	}

	/** Uploads LocalFile (or the upload stream) to RemoteFile, or every queued pair. */
	public void as() throws aQ {
		if (!queue.isEmpty()) {
			List<String[]> pairs = new ArrayList<String[]>(queue);
			queue.clear();
			for (String[] pair : pairs) {
				upload(pair[0], pair[1], startByte > 0 ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE);
			}
		} else {
			upload(localFile, remoteFile, startByte > 0 ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE);
		}
	}

	/** Appends LocalFile (or the upload stream) to RemoteFile. */
	public void an() throws aQ {
		upload(localFile, remoteFile, ChannelSftp.APPEND);
	}

	private void download(String local, String remoteName) throws aQ {
		ChannelSftp c = channel();
		String remote = resolve(remoteName);
		long size;
		try {
			size = c.stat(remote).getSize();
		} catch (SftpException ex) {
			throw sftpError(ex, remote);
		}
		OutputStream out = downloadStream;
		boolean ownStream = false;
		if (out == null) {
			File f = new File(local);
			if (f.exists() && !overwrite && startByte == 0) {
				throw new aQ(ERR_LOCAL_EXISTS, "Local file already exists: " + local);
			}
			try {
				out = new FileOutputStream(f, startByte > 0);
			} catch (IOException ex) {
				throw new aQ(ex, ERR_LOCAL_IO, "Cannot write local file " + local + ": " + ex.getMessage());
			}
			ownStream = true;
		}
		Progress progress = new Progress(DIR_DOWNLOAD, local, remoteName, size - startByte);
		interrupted = false;
		busy = true;
		events.fireStartTransfer(DIR_DOWNLOAD, local, remoteName);
		try {
			c.get(remote, out, progress, ChannelSftp.OVERWRITE, startByte);
		} catch (SftpException ex) {
			throw sftpError(ex, remote);
		} finally {
			busy = false;
			if (ownStream) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
		}
		if (progress.cancelled) {
			throw new aQ(ERR_INTERRUPTED, "Transfer interrupted: " + remoteName);
		}
		events.fireEndTransfer(DIR_DOWNLOAD, local, remoteName);
		checkPending();
	}

	private void upload(String local, String remoteName, int mode) throws aQ {
		ChannelSftp c = channel();
		String remote = resolve(remoteName);
		InputStream in = uploadStream;
		boolean ownStream = false;
		long size = -1;
		if (in == null) {
			File f = new File(local);
			if (!f.isFile()) {
				throw new aQ(ERR_LOCAL_IO, "Local file not found: " + local);
			}
			size = f.length();
			try {
				in = new FileInputStream(f);
			} catch (IOException ex) {
				throw new aQ(ex, ERR_LOCAL_IO, "Cannot read local file " + local + ": " + ex.getMessage());
			}
			ownStream = true;
		}
		Progress progress = new Progress(DIR_UPLOAD, local, remoteName, size);
		interrupted = false;
		busy = true;
		events.fireStartTransfer(DIR_UPLOAD, local, remoteName);
		try {
			c.put(in, remote, progress, mode);
		} catch (SftpException ex) {
			throw sftpError(ex, remote);
		} finally {
			busy = false;
			if (ownStream) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
		if (progress.cancelled) {
			throw new aQ(ERR_INTERRUPTED, "Transfer interrupted: " + remoteName);
		}
		events.fireEndTransfer(DIR_UPLOAD, local, remoteName);
		checkPending();
	}

	/** Reports each chunk as a Transfer event; the event's cancel flag or interrupt() stops the transfer. */
	private final class Progress implements SftpProgressMonitor {
		private final int direction;
		private final String local;
		private final String remote;
		private long size;
		private long done;
		boolean cancelled;

		Progress(int direction, String local, String remote, long size) {
			this.direction = direction;
			this.local = local;
			this.remote = remote;
			this.size = size;
		}

		@Override
		public void init(int op, String src, String dest, long max) {
			if (size < 0 && max >= 0) {
				size = max;
			}
		}

		@Override
		public boolean count(long count) {
			done += count;
			int percent = size > 0 ? (int) (done * 100 / size) : 0;
			boolean[] cancel = new boolean[] { false };
			events.fireTransfer(direction, local, remote, done, percent, null, cancel);
			if (cancel[0] || interrupted) {
				cancelled = true;
				return false;
			}
			return true;
		}

		@Override
		public void end() {
		}
	}

	public void ap() throws aQ {
		interrupted = true;
	}

	/** Transfers run to completion inside the calls, so there are no pending events to process. */
	public void aO() throws aQ {
	}

	public void d(String localFile, String remoteFile) throws aQ {
		queue.add(new String[] { localFile, remoteFile });
	}

	public void au() throws aQ {
		queue.clear();
	}

	public void a(OutputStream stream) throws aQ {
		downloadStream = stream;
	}

	public void a(InputStream stream) throws aQ {
		uploadStream = stream;
	}

	/** Logs off and puts every property back to its first value. */
	public void u() throws aQ {
		disconnect(true);
		dirList.clear();
		queue.clear();
		config.clear();
		downloadStream = null;
		uploadStream = null;
		fileAttributes = null;
		localFile = "";
		localPort = 0;
		overwrite = false;
		remoteFile = "";
		remotePath = "";
		startByte = 0;
	}

	/** "name=value" stores a setting and returns ""; "name" returns the stored value. */
	public String d(String configurationString) throws aQ {
		int eq = configurationString.indexOf('=');
		if (eq < 0) {
			String v = config.get(configurationString.trim());
			return v == null ? "" : v;
		}
		config.put(configurationString.substring(0, eq).trim(), configurationString.substring(eq + 1).trim());
		return "";
	}

	// ---- raw SSH packets (custom authentication): not available in this stand-in -------------

	public byte[] k(String packet) throws aQ {
		throw new aQ(ERR_UNSUPPORTED, "Raw SSH packets are not available.");
	}

	public String a(byte[] packet) throws aQ {
		throw new aQ(ERR_UNSUPPORTED, "Raw SSH packets are not available.");
	}

	public String b(byte[] packet, String paramName) throws aQ {
		throw new aQ(ERR_UNSUPPORTED, "Raw SSH packets are not available.");
	}

	public byte[] a(byte[] packet, String paramName) throws aQ {
		throw new aQ(ERR_UNSUPPORTED, "Raw SSH packets are not available.");
	}

	public byte[] a(byte[] packet, String paramName, String paramValue) throws aQ {
		throw new aQ(ERR_UNSUPPORTED, "Raw SSH packets are not available.");
	}

	// ---- lifetime and handler errors ---------------------------------------------------------

	/** Releases the connection. */
	public void D() throws aQ {
		disconnect(false);
	}

	/** An error thrown by an event handler; it is raised when the running call ends. */
	public void a(aQ error) {
		if (pendingError == null) {
			pendingError = error;
		}
	}

	private void checkPending() throws aQ {
		aQ e = pendingError;
		pendingError = null;
		if (e != null) {
			throw e;
		}
	}
}

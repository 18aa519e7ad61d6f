// Stand-in for the SFTP component's SftpEventListener: the events Sftp reports.
package torrinor;

public interface SftpEventListener extends java.util.EventListener {
	void SSHCustomAuth(SftpSSHCustomAuthEvent e);

	void SSHKeyboardInteractive(SftpSSHKeyboardInteractiveEvent e);

	void SSHServerAuthentication(SftpSSHServerAuthenticationEvent e);

	void SSHStatus(SftpSSHStatusEvent e);

	void connected(SftpConnectedEvent e);

	void connectionStatus(SftpConnectionStatusEvent e);

	void dirList(SftpDirListEvent e);

	void disconnected(SftpDisconnectedEvent e);

	void endTransfer(SftpEndTransferEvent e);

	void error(SftpErrorEvent e);

	void log(SftpLogEvent e);

	void startTransfer(SftpStartTransferEvent e);

	void transfer(SftpTransferEvent e);
}

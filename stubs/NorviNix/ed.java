// Stand-in for the SFTP component's internal event sink (NorviNix.ed): the engine reports through these calls.
package NorviNix;

public interface ed {
	void fireConnected(int statusCode, String description);

	void fireConnectionStatus(String connectionEvent, int statusCode, String description);

	void fireDirList(String dirEntry, String fileName, boolean isDir, long fileSize, String fileTime, boolean isSymlink);

	void fireDisconnected(int statusCode, String description);

	void fireEndTransfer(int direction, String localFile, String remoteFile);

	void fireError(int errorCode, String description, String localFile, String remoteFile);

	void fireLog(int logLevel, String message, String logType);

	void fireSSHCustomAuth(String[] packet);

	void fireSSHKeyboardInteractive(String name, String instructions, String prompt, String[] response, boolean echoResponse);

	void fireSSHServerAuthentication(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer, String status, boolean[] accept);

	void fireSSHStatus(String message);

	void fireStartTransfer(int direction, String localFile, String remoteFile);

	void fireTransfer(int direction, String localFile, String remoteFile, long bytesTransferred, int percentDone, byte[] text, boolean[] cancel);
}

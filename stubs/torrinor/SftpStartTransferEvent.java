// Stand-in for the SFTP component's SftpStartTransferEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpStartTransferEvent extends java.util.EventObject {
	public int direction;
	public String localFile;
	public String remoteFile;

	public SftpStartTransferEvent(Object source) {
		super(source);
	}
}

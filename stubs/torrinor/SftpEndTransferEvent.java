// Stand-in for the SFTP component's SftpEndTransferEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpEndTransferEvent extends java.util.EventObject {
	public int direction;
	public String localFile;
	public String remoteFile;

	public SftpEndTransferEvent(Object source) {
		super(source);
	}
}

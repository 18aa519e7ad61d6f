// Stand-in for the SFTP component's SftpTransferEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpTransferEvent extends java.util.EventObject {
	public int direction;
	public String localFile;
	public String remoteFile;
	public long bytesTransferred;
	public int percentDone;
	public byte[] text;
	public boolean cancel;

	public SftpTransferEvent(Object source) {
		super(source);
	}
}

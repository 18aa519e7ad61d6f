// Stand-in for the SFTP component's SftpErrorEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpErrorEvent extends java.util.EventObject {
	public int errorCode;
	public String description;
	public String localFile;
	public String remoteFile;

	public SftpErrorEvent(Object source) {
		super(source);
	}
}

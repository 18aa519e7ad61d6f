// Stand-in for the SFTP component's SftpSSHStatusEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpSSHStatusEvent extends java.util.EventObject {
	public String message;

	public SftpSSHStatusEvent(Object source) {
		super(source);
	}
}

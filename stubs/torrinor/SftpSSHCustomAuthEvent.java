// Stand-in for the SFTP component's SftpSSHCustomAuthEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpSSHCustomAuthEvent extends java.util.EventObject {
	public String packet;

	public SftpSSHCustomAuthEvent(Object source) {
		super(source);
	}
}

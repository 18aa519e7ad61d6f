// Stand-in for the SFTP component's SftpDisconnectedEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpDisconnectedEvent extends java.util.EventObject {
	public int statusCode;
	public String description;

	public SftpDisconnectedEvent(Object source) {
		super(source);
	}
}

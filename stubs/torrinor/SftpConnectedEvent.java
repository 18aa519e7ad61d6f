// Stand-in for the SFTP component's SftpConnectedEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpConnectedEvent extends java.util.EventObject {
	public int statusCode;
	public String description;

	public SftpConnectedEvent(Object source) {
		super(source);
	}
}

// Stand-in for the SFTP component's SftpConnectionStatusEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpConnectionStatusEvent extends java.util.EventObject {
	public String connectionEvent;
	public int statusCode;
	public String description;

	public SftpConnectionStatusEvent(Object source) {
		super(source);
	}
}

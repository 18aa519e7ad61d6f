// Stand-in for the SFTP component's SftpLogEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpLogEvent extends java.util.EventObject {
	public int logLevel;
	public String message;
	public String logType;

	public SftpLogEvent(Object source) {
		super(source);
	}
}

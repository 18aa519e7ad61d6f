// Stand-in for the SFTP component's SftpSSHKeyboardInteractiveEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpSSHKeyboardInteractiveEvent extends java.util.EventObject {
	public String name;
	public String instructions;
	public String prompt;
	public String response;
	public boolean echoResponse;

	public SftpSSHKeyboardInteractiveEvent(Object source) {
		super(source);
	}
}

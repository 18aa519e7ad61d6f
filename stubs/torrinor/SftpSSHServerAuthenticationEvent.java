// Stand-in for the SFTP component's SftpSSHServerAuthenticationEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpSSHServerAuthenticationEvent extends java.util.EventObject {
	public byte[] hostKey;
	public String fingerprint;
	public String keyAlgorithm;
	public String certSubject;
	public String certIssuer;
	public String status;
	public boolean accept;

	public SftpSSHServerAuthenticationEvent(Object source) {
		super(source);
	}
}

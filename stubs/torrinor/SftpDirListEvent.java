// Stand-in for the SFTP component's SftpDirListEvent: the values of one event, as Sftp fills them.
package torrinor;

public class SftpDirListEvent extends java.util.EventObject {
	public String dirEntry;
	public String fileName;
	public boolean isDir;
	public long fileSize;
	public String fileTime;
	public boolean isSymlink;

	public SftpDirListEvent(Object source) {
		super(source);
	}
}

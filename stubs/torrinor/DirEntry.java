// Stand-in for the SFTP component's DirEntry: one entry of a remote directory listing.
package torrinor;

public class DirEntry {
	private final String entry;
	private final String fileName;
	private final long fileSize;
	private final String fileTime;
	private final boolean isDir;
	private final boolean isSymlink;

	public DirEntry(String entry, String fileName, long fileSize, String fileTime, boolean isDir, boolean isSymlink) {
		this.entry = entry;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.fileTime = fileTime;
		this.isDir = isDir;
		this.isSymlink = isSymlink;
	}

	/** The raw listing line. */
	public String getEntry() {
		return entry;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileTime() {
		return fileTime;
	}

	public boolean isDir() {
		return isDir;
	}

	public boolean isSymlink() {
		return isSymlink;
	}

	@Override
	public String toString() {
		return fileName;
	}
}

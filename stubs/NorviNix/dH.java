// Stand-in for the SFTP component's internal file-attribute record (NorviNix.dH).
package NorviNix;

public class dH {
	/** Size in bytes. */
	public long size;
	public boolean isDir;
	public boolean isSymlink;
	/** Modification time, seconds since the epoch. */
	public long mtime;
	public int permissions;

	public dH() {
	}

	public dH(long size, boolean isDir, boolean isSymlink, long mtime, int permissions) {
		this.size = size;
		this.isDir = isDir;
		this.isSymlink = isSymlink;
		this.mtime = mtime;
		this.permissions = permissions;
	}
}

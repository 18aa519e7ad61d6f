// Stand-in for the SFTP component's SFTPFileAttributes: attributes of the current remote file.
package torrinor;

import NorviNix.dH;

public class SFTPFileAttributes {
	private final dH attrs;

	public SFTPFileAttributes() {
		this(new dH());
	}

	public SFTPFileAttributes(dH attrs) {
		this.attrs = attrs;
	}

	/** The engine record behind these attributes. */
	public dH a() {
		return attrs;
	}

	public long getSize() {
		return attrs.size;
	}

	public boolean isDir() {
		return attrs.isDir;
	}
}

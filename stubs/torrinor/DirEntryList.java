// Stand-in for the SFTP component's DirEntryList: the entries of the last directory listing.
package torrinor;

import java.util.ArrayList;
import java.util.List;

public class DirEntryList extends ArrayList<DirEntry> {
	public DirEntryList() {
		super();
	}

	/** A snapshot of the engine's entries, so a later listing does not change this list. */
	public DirEntryList(List<DirEntry> entries, boolean snapshot) {
		super(entries == null ? new ArrayList<DirEntry>() : entries);
	}
}

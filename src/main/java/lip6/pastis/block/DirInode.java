package lip6.pastis.block;

import java.util.ArrayList;
import java.util.List;

import lip6.pastis.Attributes;
import lip6.pastis.sec.SecurityController;

/** A directory: an inode that keeps its entries. */
@SuppressWarnings("serial")
public final class DirInode extends Inode {
	private final ArrayList<DirEntry> entries = new ArrayList<DirEntry>();

	public DirInode(Attributes attributes, SecurityController securityController) {
		super(attributes, 1, securityController);
		attributes.setNumLinks(2);
	}

	/** The entries, in the order they were added. */
	public List<DirEntry> getEntries() {
		return entries;
	}
}

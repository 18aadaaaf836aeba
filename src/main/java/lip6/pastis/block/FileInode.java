package lip6.pastis.block;

import lip6.pastis.Attributes;
import lip6.pastis.sec.SecurityController;

/** A regular file: an inode that keeps the ids of its data blocks. */
@SuppressWarnings("serial")
public final class FileInode extends Inode {

	public FileInode(Attributes attributes, SecurityController securityController) {
		super(attributes, 0, securityController);
	}
}

package lip6.pastis.block;

import lip6.pastis.Attributes;
import lip6.pastis.Path;
import lip6.pastis.sec.SecurityController;

/** A symbolic link: an inode that keeps its target path. */
@SuppressWarnings("serial")
public final class SymlinkInode extends Inode {
	private final Path path;

	public SymlinkInode(Path path, Attributes attributes, SecurityController securityController) {
		super(attributes, 2, securityController);
		this.path = path;
	}

	public Path getPath() {
		return path;
	}
}

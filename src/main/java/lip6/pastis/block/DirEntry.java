package lip6.pastis.block;

import java.io.Serializable;

import lip6.pastis.Name;

/** An entry of a directory: the entry's inode id, name, type and file id. */
@SuppressWarnings("serial")
public final class DirEntry implements Serializable {
	private final BlockId blockId;
	private final Name name;
	private final int type;
	private final long fileId;

	public DirEntry(BlockId blockId, Name name, int type, long fileId) {
		this.blockId = blockId;
		this.name = name;
		this.type = type;
		this.fileId = fileId;
	}

	public BlockId getBlockId() {
		return blockId;
	}

	public Name getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public long getFileId() {
		return fileId;
	}

	public String toString() {
		return name + "->" + blockId;
	}
}

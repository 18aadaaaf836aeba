/*
 * Wraps an inode's block id as a file handle; BlockSpread keys the update buffer's unstable writes
 * by handle, so handles with equal block ids are equal.
 */
package lip6.pastis;

import java.io.Serializable;

import lip6.pastis.block.BlockId;

/** A file handle: names an inode by its block id. */
@SuppressWarnings("serial")
public final class Handle implements Serializable {
	private final BlockId blockId;

	public Handle(BlockId blockId) {
		this.blockId = blockId;
	}

	public BlockId getBlockId() {
		return blockId;
	}

	public boolean equals(Object o) {
		return o instanceof Handle && blockId.equals(((Handle) o).blockId);
	}

	public int hashCode() {
		// The complement still gives equal handles equal hashes, matching equals.
		return ~blockId.hashCode();
	}

	public String toString() {
		return "Handle" + blockId;
	}
}

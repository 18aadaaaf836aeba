package lip6.pastis.block;

import java.io.Serializable;

/** The version of a mutable block; a new stamp is the lowest. */
@SuppressWarnings("serial")
public final class BlockStamp implements Serializable, Comparable<BlockStamp> {
	private final long version;

	public BlockStamp() {
		this(0);
	}

	private BlockStamp(long version) {
		this.version = version;
	}

	/** The stamp of the next version. */
	public BlockStamp next() {
		return new BlockStamp(version + 1);
	}

	public int compareTo(BlockStamp other) {
		return Long.compare(version, other.version);
	}

	public boolean equals(Object o) {
		return o instanceof BlockStamp && version == ((BlockStamp) o).version;
	}

	public int hashCode() {
		return Long.hashCode(version);
	}

	public String toString() {
		return "v" + version;
	}
}

/*
 * Wraps a Pastry Id as a block's name; equality and hash follow the wrapped id, so block ids serve
 * as map and cache keys.
 */
package lip6.pastis.block;

import java.io.Serializable;

import rice.pastry.Id;

/** The id of a block in the store. */
@SuppressWarnings("serial")
public final class BlockId implements Serializable {
	private final Id id;

	public BlockId(Id id) {
		this.id = id;
	}

	public Id getId() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof BlockId && id.equals(((BlockId) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return id.toString();
	}
}

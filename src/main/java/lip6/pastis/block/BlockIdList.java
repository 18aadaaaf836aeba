package lip6.pastis.block;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The block ids an indirect block holds: its indirection level and its
 * base, the first file block number it covers.
 */
@SuppressWarnings("serial")
public final class BlockIdList implements Serializable {
	private final int indLevel;
	private final int base;
	private final ArrayList<BlockId> ids;

	public BlockIdList(int indLevel, int base, ArrayList<BlockId> ids) {
		this.indLevel = indLevel;
		this.base = base;
		this.ids = ids;
	}

	public int getIndLevel() {
		return indLevel;
	}

	public int getBase() {
		return base;
	}

	public ArrayList<BlockId> getIds() {
		return ids;
	}
}

package lip6.pastis.block;

import java.util.Arrays;
import java.util.List;

import lip6.pastis.Attributes;
import lip6.pastis.sec.SecurityController;

/**
 * A regular file: an inode that keeps the ids of its data blocks. The first
 * DIRECT blocks are named here; past those, each run of PER_INDIRECT blocks is
 * named by an indirect block (level 1) whose base is the run's first block
 * number. A null id is a hole, read as zeros.
 */
@SuppressWarnings("serial")
public final class FileInode extends Inode {

	/** The size of a file block, as Stats.blockSize tells. */
	public static final int BLOCK_SIZE = 8192;
	public static final int DIRECT = 8;
	public static final int PER_INDIRECT = 256;

	private final BlockId[] direct = new BlockId[DIRECT];
	private BlockId[] indirect = new BlockId[0];

	public FileInode(Attributes attributes, SecurityController securityController) {
		super(attributes, 0, securityController);
	}

	/** The base of the indirect block naming a block number, -1 when the inode names it. */
	public static int base(int blocknum) {
		return blocknum < DIRECT ? -1 : blocknum - (blocknum - DIRECT) % PER_INDIRECT;
	}

	/** The id of the indirect block of that base, null when there is none. */
	public BlockId getIndirectId(int base) {
		int i = (base - DIRECT) / PER_INDIRECT;
		return i < indirect.length ? indirect[i] : null;
	}

	public void setIndirectId(int base, BlockId id) {
		int i = (base - DIRECT) / PER_INDIRECT;
		if (i >= indirect.length) indirect = Arrays.copyOf(indirect, i + 1);
		indirect[i] = id;
	}

	/** The id of a data block, found here or in the given indirect blocks; null for a hole. */
	public BlockId getDataId(int blocknum, List<?> indirects) {
		if (blocknum < DIRECT) return direct[blocknum];
		for (Object o : indirects) {
			BlockIdList list = ((IndirectBlock) o).getBidList();
			if (list.getBase() == base(blocknum)) return list.getIds().get(blocknum - list.getBase());
		}
		return null;
	}

	public void setDirectId(int blocknum, BlockId id) {
		direct[blocknum] = id;
	}
}

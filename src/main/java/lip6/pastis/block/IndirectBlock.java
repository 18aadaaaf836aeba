package lip6.pastis.block;

/** A block of block ids, through which a file reaches its data past the direct ids. */
@SuppressWarnings("serial")
public final class IndirectBlock extends ContHashBlock {
	private final BlockIdList bidList;

	public IndirectBlock(BlockIdList bidList) {
		this.bidList = bidList;
	}

	public BlockIdList getBidList() {
		return bidList;
	}

	public String toString() {
		return "IndirectBlock(" + bidList.getIndLevel() + ", " + bidList.getBase() + ")";
	}
}

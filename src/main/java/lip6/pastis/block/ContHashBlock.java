package lip6.pastis.block;

/** An immutable block whose id is the hash of its content. */
@SuppressWarnings("serial")
public abstract class ContHashBlock extends Block {
	private transient BlockId blockId;

	public BlockId getBlockId() {
		if (blockId == null) blockId = new BlockId(hashId(this));
		return blockId;
	}

	public boolean verify(rice.p2p.commonapi.Id id) {
		return hashId(this).equals(id);
	}
}

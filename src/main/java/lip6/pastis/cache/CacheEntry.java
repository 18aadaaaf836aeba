package lip6.pastis.cache;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;

/** A cached block with the time it was cached. */
public interface CacheEntry {

    BlockId getBlockId();

    Block getBlock();

    long getInsertTime();
}

package lip6.pastis.cache;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.util.StatisticsPrinter;

/** A cache of blocks by block id. */
public interface BlockCache extends StatisticsPrinter {

    void insert(Block block);

    boolean contains(BlockId bid);

    Block lookup(BlockId bid);

    CacheEntry lookupEntry(BlockId bid);

    void remove(BlockId bid);

    void clear();

    int size();
}

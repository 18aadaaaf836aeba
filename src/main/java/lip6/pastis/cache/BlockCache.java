package lip6.pastis.cache;

import lip6.util.StatisticsPrinter;

/** A cache of blocks by block id. */
public interface BlockCache extends StatisticsPrinter {
}

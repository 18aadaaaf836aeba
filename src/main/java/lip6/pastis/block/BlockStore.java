package lip6.pastis.block;

import lip6.pastis.Callback;
import lip6.util.StatisticsPrinter;

/** A store of blocks. */
public interface BlockStore extends StatisticsPrinter {

	/** Answered by a get when the caller's cached stamp is the newest. */
	Object UP_TO_DATE = "UP_TO_DATE";

	/** Gets a block; mode 0 REGULAR, 1 FAST, 2 DIRECT (latest), 3 LOCK. */
	void get(BlockId blockId, int getMode, BlockStamp cachedStamp, Callback callback);

	/** Puts a block; mode 0 REGULAR, 1 RELEASE (of a lock taken by get mode 3). */
	void put(Block block, int putMode, Callback callback);
}

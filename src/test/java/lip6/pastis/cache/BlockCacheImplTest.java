/*
 * Checks BlockCacheImpl, a block cache keyed by block id with a fixed capacity. It covers
 * insertion, lookup, eviction of the least recently used block, entries stamped with LocalNode's
 * clock, and hit statistics printed to standard output.
 */
package lip6.pastis.cache;

import static org.junit.jupiter.api.Assertions.*;

import lip6.pastis.Printed;
import lip6.pastis.block.FileData;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.sec.SecurityController;
import lip6.util.pastry.LocalNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BlockCacheImplTest {

	@BeforeAll
	static void setUp() {
		SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification);
	}

	static FileData block(int n) {
		return new FileData(n, new byte[] { (byte) n });
	}

	@Test
	void insertLookupRemoveClearAndLeastRecentlyUsedEvicted() {
		// Capacity 2: looking up a makes it the more recent, so inserting c evicts b rather than
		// a.
		BlockCacheImpl cache = new BlockCacheImpl(2, "Test", false);
		FileData a = block(1), b = block(2), c = block(3);
		cache.insert(a);
		cache.insert(b);
		assertTrue(cache.contains(b.getBlockId()));
		assertSame(a, cache.lookup(a.getBlockId()));
		cache.insert(c);
		assertFalse(cache.contains(b.getBlockId()));
		assertNull(cache.lookup(b.getBlockId()));
		assertEquals(2, cache.size());
		cache.remove(a.getBlockId());
		assertFalse(cache.contains(a.getBlockId()));
		cache.clear();
		assertEquals(0, cache.size());
	}

	@Test
	void lookupEntryGivesInsertTimeAndVerifiesUnchangedBlocks() {
		BlockCacheImpl cache = new BlockCacheImpl(10, "Block", true);
		FileData a = block(1);
		long before = LocalNode.getClock().millis();
		cache.insert(a);
		CacheEntry entry = cache.lookupEntry(a.getBlockId());
		assertSame(a, entry.getBlock());
		// The insert time comes from LocalNode's clock, so it lies between the readings taken
		// before and after the insert.
		assertTrue(entry.getInsertTime() >= before && entry.getInsertTime() <= LocalNode.getClock().millis());
		assertNull(cache.lookupEntry(block(2).getBlockId()));
	}

	@Test
	void printsHitRatioResetsAndDisabledAtCapacityZero() {
		BlockCacheImpl cache = new BlockCacheImpl(10, "Test", false);
		cache.insert(block(1));
		cache.lookup(block(1).getBlockId());
		cache.lookup(block(2).getBlockId());
		cache.lookupEntry(block(1).getBlockId());
		// One insert, then three lookups counting lookupEntry, of which two find block 1: 2 of 3
		// shows as 66%.
		assertTrue(Printed.by(cache::printStats).contains("items: 1, inserts: 1, lookups: 3, hit ratio: 66%"));
		cache.resetStats();
		// resetStats zeroes inserts and lookups but keeps the items; with no lookups the ratio is
		// N/A, and printStats(1) then prints nothing.
		assertTrue(Printed.by(cache::printStats).contains("items: 1, inserts: 0, lookups: 0, hit ratio: N/A"));
		assertEquals("", Printed.by(() -> cache.printStats(1)));
		// A capacity of 0 makes the cache report itself disabled.
		assertTrue(Printed.by(new BlockCacheImpl(0, "Off", false)::printStats).contains("cache disabled!"));
	}
}

package lip6.pastis.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.misc.Trace;
import lip6.pastis.sec.SecurityController;
import lip6.util.Format;
import lip6.util.LRUList;
import lip6.util.pastry.LocalNode;

/**
 * LRU-based block cache implementation.
 *
 * If requested at creation time, this cache can provide
 * block modification detection. This works as follows: In addition to
 * the actual block cache, the systems stores block ids and a secure hash of
 * the corresponding block. When a block is
 * retrieved from the cache it is hashed again using the same hash 
 * algorithm. If the hash does not match the initially generated hash 
 * an internal error is indicated.
 *
 */
public final class BlockCacheImpl implements BlockCache {

    //----------------------------------------------------------------------
    //                               constants
    //----------------------------------------------------------------------

    /** a lifetime specification indicating infinite lifetime */
    public final static int NO_TIMEOUT  = -1;

    /** predicate whether to verify and re-hash blocks for identity */
    private final static boolean VERIFY_HASH = false;

    //----------------------------------------------------------------------
    //                               data
    //----------------------------------------------------------------------

    /** textual name of the cache */
    private String                   name;

    /** predicate indicating if the cache is to verify block hash values */
    private boolean                  verify;

    /** the actual cache */
    private LRUList<BlockId, Block>  cache;

    /** the verify hash values indexed by block id */
    private HashMap<BlockId, BlockVerifyer> verifyer;

    // statistics counters

    private long inserts;               // number of insertion
    /**
     * Both lookup and lookupEntry count here, so hits never exceeds lookups.
     */
    private long lookups;               // number of lookups
    private long hits;                  // number of successful lookups

    /**
     * Predicate to enable/disable this module at the source level.
     * This way the compiler can remove all blocks if disabled.
     */
    private final static boolean    ENABLED = true;

    /** this is the class to be stored in the verifyer cache */
    private class BlockVerifyer {
        /**
         * Keeps the cached object next to the hash taken when it was stored. Hashing the same
         * object again on lookup shows whether it was changed in place.
         */
        Block block;
        byte[] hash;

        public BlockVerifyer(Block block, byte[] hash) {
            this.block = block;
            this.hash  = hash;
        }
    } /* BlockVerifyer */

    //----------------------------------------------------------------------
    //                               construction
    //----------------------------------------------------------------------

    /**
     * Constructs a new cache.
     *
     * @param capacity the maximum number of cache entries
     * @param name the textual name of the cache
     */
    public BlockCacheImpl(int capacity, String name, boolean verify) {
        log("BlockCacheImpl: size=" + capacity + ", name=" + name);
        this.name       = name;
        this.verify     = verify;
        // Entries carry insert times from the node clock, which lookupEntry exposes through
        // getInsertTime.
        this.cache      = new LRUList<BlockId, Block>(capacity, LocalNode.getClock());
        if (verify) this.verifyer = new HashMap<BlockId, BlockVerifyer>();
    }

    //----------------------------------------------------------------------
    //                               debug
    //----------------------------------------------------------------------

    private void log(String s) {
        if(!ENABLED) return;
        Trace.i(8, "BlockCacheImpl." + s);
    }

    //----------------------------------------------------------------------
    //                            public operations
    //----------------------------------------------------------------------

    /**
     * Inserts <code>block</code> into the cache. It must not
     * already be present!
     *
     * @param block the block to insert
     */
    public void insert(Block block) {
        log("insert: " + block);
        // This always counts as an insert, even if the id is already cached; keeping ids unique is
        // the caller's duty.
        this.cache.insert(block.getBlockId(), block);
        if (this.verify) {
            this.verifyer.put(block.getBlockId(),
                              new BlockVerifyer(block, SecurityController.hash(block)));
            // The entries of blocks that the LRU list has evicted are dropped once they
            // outnumber the cached blocks.
            if (this.verifyer.size() > 2 * this.cache.capacity()) {
                Iterator<BlockId> ids = this.verifyer.keySet().iterator();
                while (ids.hasNext()) {
                    if (!this.cache.contains(ids.next())) ids.remove();
                }
            }
        }
        this.inserts++;
    }

    /**
     * Returns true iff a block with id <code>id</code> is in the cache.
     *
     * @param bid the id to check for containment
     * @return true iff there is a block with id <code>id</code> in the cache
     */
    public boolean contains(BlockId bid) {
        log("contains: id=" + bid.toString());
        return this.cache.contains(bid);
    }

    /**
     * Retrieves and returns the block with the given blockId from the cache.
     *
     * @param bid the id of the block to retrieve
     * @return the requested block or <code>null</code> on failure
     */
    public Block lookup(BlockId bid) {
        log("lookup: " + bid);
        this.lookups++;

        // A miss is counted in lookups but not in hits, so it lowers the hit ratio.
        Block block = this.cache.lookup(bid);
        if (block == null) { log("lookup: miss"); return null; }

        hits++;
        return block;
    }
    
    /**
     * Retrieves and returns the requested cache entry from the cache.
     *
     * @param bid the id of the block to retrieve
     * @return the requested block entry or <code>null</code> on failure
     */
    public CacheEntry lookupEntry(BlockId bid) {
        log("lookupEntry: " + bid);
        this.lookups++;

        final LRUList.Entry entry = this.cache.lookupEntry(bid);
        if (entry == null) {
            log("lookup: miss");
            return null;
        }
        
        // Verification reads the verifyer map, not the LRU entry. A hash mismatch means a cached
        // block was modified after caching, and the process exits instead of returning it.
        if (this.verify) {
            BlockVerifyer tuple = this.verifyer.get(bid);
            Block block = tuple.block;
            byte[] hash = SecurityController.hash(block);
            if (!Arrays.equals(hash, tuple.hash)) {
                // internal error
                Trace.i(-1, "lookup: block " + block +
                        " with id " + bid + " was modified");
                System.exit(0);
            }
        }
        
        this.hits++;
        
        // The view reads the LRU entry on every call rather than copying its fields at lookup
        // time.
        return new CacheEntry() {
            public BlockId getBlockId() {
                return (BlockId)entry.getKey();
            }
            public Block   getBlock() {
                return (Block)entry.getValue();
            }
            public long    getInsertTime() {
                return entry.getInsertTime();
            }
            public String  toString() {
                return entry.getValue() + "~" + Format.toDate(entry.getInsertTime());
            }
        };
    }

    /**
     * Removes the block with id <code>bid</code> from the cache.
     *
     * @param bid the block id of the block to remove
     */
    public void remove(BlockId bid) {
        log("remove: " + bid);
        this.cache.remove(bid);
    }

    /**
     * Flushes all cache entries.
     */
    public void clear() {
        this.cache.clear();
    }

    /**
     * Returns the number of cache entries.
     *
     * @return the number of cache entries
     */
    public int size() {
        return this.cache.size();
    }

    //----------------------------------------------------------------------
    //                               statistics
    //----------------------------------------------------------------------

    public void printStats() { printStats(0); }
    /**
     * Level 1 prints nothing.
     */
    public void printStats(int level) {
        if(level == 1) return;
        
        Trace.p(this.name + " cache statistics");

        // Capacity 0 means caching is off, so the counters are not printed.
        if (this.cache.capacity() == 0) {
            Trace.p("  cache disabled!");
            return;
        }
        
        String s = "  items: " + size();
        s += ", inserts: " + this.inserts;
        s += ", lookups: " + this.lookups;
        
        // Integer percent computed in long arithmetic via 100L; for example, 7 hits out of 9
        // lookups gives 77%. N/A avoids dividing by zero.
        s += ", hit ratio: "
            + (this.lookups == 0
               ? "N/A"
               : (hits * 100L / lookups) + "%");
        Trace.p(s);
    }

    /**
     * Resets only the counters; cached entries are kept.
     */
    public void resetStats() {
        inserts = 0;
        lookups = 0;
        hits    = 0;
    }

} /* BlockCacheImpl */

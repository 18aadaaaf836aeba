package lip6.pastis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import lip6.pastis.block.Block;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockIdList;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.DataBlock;
import lip6.pastis.block.DirEntry;
import lip6.pastis.block.DirInode;
import lip6.pastis.block.FileData;
import lip6.pastis.block.FileInode;
import lip6.pastis.block.IndirectBlock;
import lip6.pastis.block.Inode;
import lip6.pastis.block.UpdateBuffer;
import lip6.pastis.cache.BlockCacheImpl;
import lip6.pastis.cache.CacheEntry;
import lip6.pastis.misc.Trace;
import lip6.pastis.sec.SecurityController;

/**
 * Spreads inodes, directories and file blocks over the block stores, through
 * the inode and block caches and the update buffer of unstable writes.
 */
final class BlockSpread {

	private static final int BSIZE = FileInode.BLOCK_SIZE;

	private final BlockStore blocks;
	private final BlockStore mutblocks;
	private final BlockCacheImpl inodeCache;
	private final BlockCacheImpl blockCache;
	private final UpdateBuffer buffer = new UpdateBuffer();

	private void log(String msg) {
		Trace.i(4, "BlockSpread." + msg);
	}

	/** A step of a chain of calls: a failure goes on to the caller's callback. */
	private abstract static class Step implements Callback {
		final Callback cb;

		Step(Callback cb) {
			this.cb = cb;
		}

		public void receiveException(Exception e) {
			cb.receiveException(e);
		}
	}

	/**
	 * Gathers the answers of block store calls made together, each block answered
	 * going to its slot of the list and to the block cache; answers the list once
	 * all have answered, or the first failure.
	 */
	private final class Join extends Step {
		private final AtomicInteger pending = new AtomicInteger(1);
		private final List<Block> list;

		Join(List<Block> list, Callback cb) {
			super(cb);
			this.list = list;
		}

		Callback slot(final int k) {
			pending.incrementAndGet();
			return new Step(this) {
				public void receiveResult(Object o) {
					list.set(k, (Block) o);
					cache((Block) o);
					Join.this.receiveResult(null);
				}
			};
		}

		public void receiveResult(Object o) {
			if (pending.decrementAndGet() == 0) cb.receiveResult(list);
		}

		public void receiveException(Exception e) {
			if (pending.getAndSet(-1) > 0) cb.receiveException(e);
		}
	}

	BlockSpread(BlockStore blocks, BlockStore mutblocks, BlockCacheImpl inodeCache, BlockCacheImpl blockCache) {
		this.blocks = blocks;
		this.mutblocks = mutblocks;
		this.inodeCache = inodeCache;
		this.blockCache = blockCache;
	}

	/**
	 * Gets an inode: the one buffered by unstable writes (flushed first when
	 * wait), else with accessMode &lt; 0 the cached one unless wait, else from the
	 * mutable store (accessMode &gt;= 0 is the get mode, else REGULAR).
	 */
	void getInode(final BlockId bid, final Callback cb, final boolean wait, final int accessMode) {
		log("getInode: " + bid + ", wait=" + wait + ", mode=" + accessMode);
		final Handle handle = new Handle(bid);
		LinkedList pending;
		synchronized (buffer) {
			pending = buffer.getBlockList(handle);
		}
		if (pending != null && !wait) {
			cb.receiveResult(pending.getLast());
			return;
		}
		if (pending != null) {
			flush(handle, new Step(cb) {
				public void receiveResult(Object o) {
					getInode(bid, cb, wait, accessMode);
				}
			});
			return;
		}
		final Inode cached = (Inode) inodeCache.lookup(bid);
		if (accessMode < 0 && cached != null && !wait) {
			cb.receiveResult(cached);
			return;
		}
		BlockStamp stamp = (accessMode >= 0 && cached != null) ? cached.getStamp() : null;
		mutblocks.get(bid, Math.max(accessMode, 0), stamp, new Step(cb) {
			public void receiveResult(Object o) {
				if (o == BlockStore.UP_TO_DATE) o = cached;
				else inodeCache.insert((Inode) o);
				cb.receiveResult(o);
			}
		});
	}

	/** Puts an inode: accessMode 1 releases the lock of a get mode 3, others are REGULAR puts. */
	void putInode(final Inode inode, Callback cb, int accessMode) {
		log("putInode: " + inode + ", mode=" + accessMode);
		mutblocks.put(inode, accessMode == 1 ? 1 : 0, new Step(cb) {
			public void receiveResult(Object o) {
				inodeCache.insert(inode);
				cb.receiveResult(inode);
			}
		});
	}

	void getDirEntry(DirInode dir, Name name, Callback cb) {
		int i = indexOf(dir, name);
		cb.receiveResult(i < 0 ? null : dir.getEntries().get(i));
	}

	void getDirEntries(DirInode dir, Callback cb) {
		cb.receiveResult(new ArrayList<DirEntry>(dir.getEntries()));
	}

	/**
	 * Adds the entry, or replaces the one of that name; an entry with a null
	 * block id removes the name, answering null when it is missing.
	 */
	void putDirEntry(DirInode dir, DirEntry entry, Callback cb) {
		int i = indexOf(dir, entry.getName());
		List<DirEntry> entries = dir.getEntries();
		if (entry.getBlockId() == null) cb.receiveResult(i < 0 ? null : entries.remove(i));
		else {
			if (i < 0) entries.add(entry);
			else entries.set(i, entry);
			cb.receiveResult(entry);
		}
	}

	/** Renames: the old name goes, the new entry replaces any of its name. */
	void putDirEntry(DirInode dir, DirEntry oldEntry, DirEntry newEntry, Callback cb) {
		int i = indexOf(dir, oldEntry.getName());
		if (i >= 0) dir.getEntries().remove(i);
		putDirEntry(dir, newEntry, cb);
	}

	private static int indexOf(DirInode dir, Name name) {
		List<DirEntry> entries = dir.getEntries();
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i).getName().equals(name)) return i;
		return -1;
	}

	/** The first block number of a range, and the one past its end. */
	private static int first(DataBlock dblock) {
		return dblock.getOffset() / BSIZE;
	}

	private static int end(DataBlock dblock) {
		return dblock.getSize() == 0 ? first(dblock) : (dblock.getOffset() + dblock.getSize() - 1) / BSIZE + 1;
	}

	/**
	 * Answers the data blocks of the range (holes left out), and forWrite also
	 * the indirect blocks naming them.
	 */
	void retrieveBlocks(final FileInode inode, DataBlock dblock, final boolean forWrite, final Callback cb) {
		log("retrieveBlocks: " + inode + ", offset=" + dblock.getOffset() + ", size=" + dblock.getSize());
		final int first = first(dblock), end = end(dblock);
		List<BlockId> ids = new ArrayList<BlockId>();
		for (int base = FileInode.base(Math.max(first, FileInode.DIRECT)); base < end; base += FileInode.PER_INDIRECT)
			if (inode.getIndirectId(base) != null) ids.add(inode.getIndirectId(base));
		fetchBlocks(ids, new Step(cb) {
			public void receiveResult(Object o) {
				final List indirects = (List) o;
				List<BlockId> ids = new ArrayList<BlockId>();
				for (int n = first; n < end; n++)
					if (inode.getDataId(n, indirects) != null) ids.add(inode.getDataId(n, indirects));
				fetchBlocks(ids, new Step(cb) {
					public void receiveResult(Object o) {
						if (forWrite) ((List) o).addAll(indirects);
						cb.receiveResult(o);
					}
				});
			}
		});
	}

	/** Answers the blocks of the ids: from the update buffer, the block cache, or the store. */
	private void fetchBlocks(List<BlockId> ids, Callback cb) {
		Join join = new Join(new ArrayList<Block>(Collections.nCopies(ids.size(), (Block) null)), cb);
		for (int k = 0; k < ids.size(); k++) {
			Block block;
			synchronized (buffer) {
				block = buffer.get(ids.get(k));
			}
			if (block == null) block = cached(ids.get(k));
			if (block != null) join.list.set(k, block);
			else blocks.get(ids.get(k), 0, null, join.slot(k));
		}
		join.receiveResult(null);
	}

	/*
	 * The block cache hashes the blocks it holds; hashing goes through one shared
	 * digest, so it is done under the SecurityController class lock, as Block does.
	 */
	private void cache(Block block) {
		synchronized (SecurityController.class) {
			blockCache.insert(block);
		}
	}

	private Block cached(BlockId bid) {
		synchronized (SecurityController.class) {
			CacheEntry entry = blockCache.lookupEntry(bid);
			return entry == null ? null : entry.getBlock();
		}
	}

	/** Copies the bytes of the data blocks into the range; the rest stays as it is (zeros for holes). */
	static void mergeBlocks(List blocks, DataBlock dblock) {
		byte[] out = dblock.getData(false);
		for (Object o : blocks) {
			if (!(o instanceof FileData)) continue;
			FileData fd = (FileData) o;
			copy(fd.getData(), fd.blocknum() * BSIZE, out, dblock.getOffset());
		}
	}

	/** Copies the overlap of two byte ranges, each given with its file offset. */
	private static void copy(byte[] from, int fromOffset, byte[] to, int toOffset) {
		int start = Math.max(fromOffset, toOffset);
		int stop = Math.min(fromOffset + from.length, toOffset + to.length);
		if (start < stop) System.arraycopy(from, start - fromOffset, to, start - toOffset, stop - start);
	}

	/**
	 * New data blocks for the range, with the range's bytes laid over the old
	 * ones; the indirect blocks of the list follow them, as they are.
	 */
	List updateBlocks(List blocks, DataBlock dblock) {
		List<Block> result = new ArrayList<Block>();
		byte[] data = dblock.getData(false);
		for (int n = first(dblock); n < end(dblock); n++) {
			byte[] old = new byte[0];
			for (Object o : blocks)
				if (o instanceof FileData && ((FileData) o).blocknum() == n) old = ((FileData) o).getData();
			int length = Math.min(BSIZE, dblock.getOffset() + data.length - n * BSIZE);
			byte[] bytes = Arrays.copyOf(old, Math.max(old.length, length));
			copy(data, dblock.getOffset(), bytes, n * BSIZE);
			result.add(new FileData(n, bytes));
		}
		for (Object o : blocks)
			if (o instanceof IndirectBlock) result.add((IndirectBlock) o);
		return result;
	}

	/**
	 * Enters the new data blocks in the inode's tree, rewriting the indirect
	 * blocks naming them, and puts those blocks to the store now (stable) or
	 * keeps them in the update buffer under the handle.
	 */
	void putBlocks(Handle handle, FileInode inode, List blocks, boolean stable, Callback cb) {
		log("putBlocks: " + inode + ", " + blocks.size() + " blocks, stable=" + stable);
		Map<Integer, ArrayList<BlockId>> lists = new TreeMap<Integer, ArrayList<BlockId>>();
		for (Object o : blocks)
			if (o instanceof IndirectBlock) {
				BlockIdList list = ((IndirectBlock) o).getBidList();
				lists.put(list.getBase(), new ArrayList<BlockId>(list.getIds()));
			}
		List<Block> result = new ArrayList<Block>();
		for (Object o : blocks) {
			if (!(o instanceof FileData)) continue;
			FileData fd = (FileData) o;
			int n = fd.blocknum(), base = FileInode.base(n);
			result.add(fd);
			if (base < 0) {
				inode.setDirectId(n, fd.getBlockId());
				continue;
			}
			if (!lists.containsKey(base))
				lists.put(base, new ArrayList<BlockId>(Collections.nCopies(FileInode.PER_INDIRECT, (BlockId) null)));
			lists.get(base).set(n - base, fd.getBlockId());
		}
		for (Map.Entry<Integer, ArrayList<BlockId>> e : lists.entrySet()) {
			IndirectBlock ib = new IndirectBlock(new BlockIdList(1, e.getKey(), e.getValue()));
			inode.setIndirectId(e.getKey(), ib.getBlockId());
			result.add(ib);
		}
		if (stable) {
			storeBlocks(result, cb);
			return;
		}
		synchronized (buffer) {
			for (Block b : result) buffer.put(handle, b);
		}
		cb.receiveResult(result);
	}

	/** Puts the blocks to the store together; answers them once all are stored. */
	private void storeBlocks(List<Block> list, Callback cb) {
		Join join = new Join(list, cb);
		for (int k = 0; k < list.size(); k++) blocks.put(list.get(k), 0, join.slot(k));
		join.receiveResult(null);
	}

	/** The inode goes to the update buffer, its unstable writes waiting for a flush. */
	void putBuffer(Handle handle, FileInode inode) {
		synchronized (buffer) {
			buffer.put(handle, inode);
		}
	}

	/**
	 * Puts the handle's buffered blocks, then its inode, then drops them from the
	 * buffer; answers the inode, or null when nothing was buffered.
	 */
	void flush(final Handle handle, Callback cb) {
		LinkedList list;
		synchronized (buffer) {
			list = buffer.getBlockList(handle);
		}
		log("flush: " + handle + ", " + (list == null ? "nothing buffered" : list.size() + " blocks"));
		if (list == null) {
			cb.receiveResult(null);
			return;
		}
		final FileInode inode = (FileInode) list.removeLast();
		storeBlocks(list, new Step(cb) {
			public void receiveResult(Object o) {
				putInode(inode, new Step(cb) {
					public void receiveResult(Object o) {
						synchronized (buffer) {
							buffer.remove(handle);
						}
						cb.receiveResult(o);
					}
				}, 0);
			}
		});
	}

	void printStats(int level) {
		inodeCache.printStats(level);
		blockCache.printStats(level);
		buffer.printStats(level);
		blocks.printStats(level);
		if (mutblocks != blocks) mutblocks.printStats(level);
	}

	void resetStats() {
		inodeCache.resetStats();
		blockCache.resetStats();
		buffer.resetStats();
		blocks.resetStats();
		if (mutblocks != blocks) mutblocks.resetStats();
	}
}

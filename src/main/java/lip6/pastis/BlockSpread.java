package lip6.pastis;

import java.util.List;

import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.DataBlock;
import lip6.pastis.block.DirEntry;
import lip6.pastis.block.DirInode;
import lip6.pastis.block.FileInode;
import lip6.pastis.block.Inode;
import lip6.pastis.cache.BlockCacheImpl;
import lip6.pastis.Name;

/** SKELETON: to be written. */
final class BlockSpread {

	BlockSpread(BlockStore blocks, BlockStore mutblocks, BlockCacheImpl inodeCache, BlockCacheImpl blockCache) {
	}

	void getInode(BlockId bid, Callback cb, boolean wait, int accessMode) { throw new UnsupportedOperationException(); }

	void putInode(Inode inode, Callback cb, int accessMode) { throw new UnsupportedOperationException(); }

	void getDirEntry(DirInode dir, Name name, Callback cb) { throw new UnsupportedOperationException(); }

	void getDirEntries(DirInode dir, Callback cb) { throw new UnsupportedOperationException(); }

	void putDirEntry(DirInode dir, DirEntry entry, Callback cb) { throw new UnsupportedOperationException(); }

	void putDirEntry(DirInode dir, DirEntry oldEntry, DirEntry newEntry, Callback cb) { throw new UnsupportedOperationException(); }

	void retrieveBlocks(FileInode inode, DataBlock dblock, boolean forWrite, Callback cb) { throw new UnsupportedOperationException(); }

	static void mergeBlocks(List blocks, DataBlock dblock) { throw new UnsupportedOperationException(); }

	List updateBlocks(List blocks, DataBlock dblock) { throw new UnsupportedOperationException(); }

	void putBlocks(Handle handle, FileInode inode, List blocks, boolean stable, Callback cb) { throw new UnsupportedOperationException(); }

	void putBuffer(Handle handle, FileInode inode) { throw new UnsupportedOperationException(); }

	void flush(Handle handle, Callback cb) { throw new UnsupportedOperationException(); }

	void printStats(int level) { throw new UnsupportedOperationException(); }

	void resetStats() { throw new UnsupportedOperationException(); }
}

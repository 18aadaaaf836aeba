package lip6.pastis.block;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lip6.pastis.Handle;
import lip6.pastis.misc.Trace;
import lip6.util.StatisticsPrinter;

/**
 * A buffer for reading and storing blocks to be updated.
 *
 * It is organized by file handle, and each file handle has a linked list
 * of buffered blocks. Each file handle points to its linked list of blocks
 * and has an additional reference to a block, which serves as potential
 * store for the target inode of this file.
 *
 */
public final class UpdateBuffer implements StatisticsPrinter {

    //----------------------------------------------------------------------
    //                               data
    //----------------------------------------------------------------------

    // maps file handles to FileInfo objects and block ids to Blocks
    private Hashtable genericBuffer = new Hashtable();

    /**
     * Predicate to enable/disable this module at the source level.
     * This way the compiler can remove all blocks if disabled.
     */
    private static final boolean ENABLED = true;

    /**
     * Per-handle record. It is stored in the same table as the blocks, so handle keys and block id
     * keys share one key space and must never compare equal.
     */
    private class FileInfo {
        // TODO review if we need any info
        Handle  handle;
        List    blocklist = new LinkedList();
        FileInode inode;
        boolean dirty = false;

        public FileInfo(Handle h) {
        }
    }
    //----------------------------------------------------------------------
    //                               debug
    //----------------------------------------------------------------------

    private void log(String s) {
        if(!ENABLED) return;
        Trace.i(16, "UpdateBuffer." + s);
    }

    //----------------------------------------------------------------------
    //                            public operations
    //----------------------------------------------------------------------

    /**
     * Puts a new block in the update buffer with clean bit. Clean bit
     * used during tree traversal to get indirect/data blocks used by set
     * attribute - needed after they've been pushed onto path stack.
     */
    public void putClean(Handle h, Block b) {
        // put marks a handle dirty only when the block is an inode. Resetting the flag here keeps
        // a clean-put block from making getBlockList return the handle's blocks.
        put(h, b);
        FileInfo finfo = (FileInfo)genericBuffer.get(h);
        if (finfo != null) finfo.dirty = false;
    }

    /**
     * Puts a new block in the update buffer. The type of the block is
     * recognized by the object's type.
     */
    public void put(Handle h, Block b) {
        FileInfo finfo = (FileInfo)genericBuffer.get(h);
        if(finfo == null) {
            finfo = new FileInfo(h);
            genericBuffer.put(h, finfo);
        }

        log("put: putting block " + b + " (handle=" + h + ")"
            + ", hashcode=" + b.getBlockId().hashCode());
        // This runs before the adds below, so only an earlier entry for the same file block number
        // or indirect position is dropped, never the new block itself.
        removeDup(finfo, b);

        // Indexing by block id as well lets get(bid) find the block without knowing its handle. A
        // later block with an equal id replaces this entry.
        genericBuffer.put(b.getBlockId(), b);

        if(b instanceof FileInode) {
            // A handle holds at most one inode, and a new one replaces the old. Inodes stay out of
            // blocklist, so removeDup never compares them.
            finfo.inode = (FileInode) b;
            finfo.dirty = true;
        } else {
            finfo.blocklist.add(b);
        }
    }

    /**
     * Gets the block with specified id from the genericBuffer.
     * Assumes generic buffer is up to date with disk so dirty bit ignored.
     */
    public Block get(BlockId bid) {
        Block  block = (Block) genericBuffer.get(bid);
        log("get: "
            + (block != null ? "got block " + block : "block not in buffer"));
        return block;
    }

    /**
     * Returns the list of blocks associated with that file handle.
     */
    public LinkedList getBlockList(Handle handle) {
        FileInfo finfo = (FileInfo)genericBuffer.get(handle);
        // Returns null both for an unknown handle and for one with no dirty inode, and the caller
        // cannot tell the two apart.
        if (finfo == null || !finfo.dirty) {
            return null;
        } else {
            //create a copy
            LinkedList retval = new LinkedList(finfo.blocklist);
            if(finfo.dirty) {
                retval.add(finfo.inode);
            }
            return retval;
        }
    }

    /**
     * Removes all blocks associated with that file handle, and the
     * file info itself from the update buffer.
     */
    public void remove(Handle h) {
        FileInfo finfo = (FileInfo)genericBuffer.get(h);
        // Order of removal: each listed block's id entry first, then the handle entry, then the
        // inode's id entry, if any.
        if(finfo != null && finfo.blocklist != null) {
            log("remove: remove blocks for handle " + h);
            ListIterator li = finfo.blocklist.listIterator();
            Block b;
            while(li.hasNext()) {
                b = (Block)li.next();
                log("remove: removing block " + b.getBlockId());
                // A null return means the id was no longer present. This is reported on stdout,
                // and removal of the remaining entries goes on.
                if(genericBuffer.remove(b.getBlockId()) == null) {
                    System.out.println("remove failed");
                }
            }
            log("remove: removing finfo " + h);
            if(genericBuffer.remove(h) == null) {
                System.out.println("remove failed");
            }
            // A handle that never received an inode has no inode entry to remove.
            if(finfo.inode != null) {
                log("remove: removing block " + finfo.inode.getBlockId());
                if(genericBuffer.remove(finfo.inode.getBlockId()) == null) {
                    System.out.println("remove failed");
                }
            }
        }
    }

    /**
     * Checks if there's already a block in the file's blocklist
     * with the same identity (file block number or indirect block ind_level/base)
     * as the block supplied. If so, the original block is remove from the
     * blocklist and the associated indirect or data blocks are removed from
     * the buffer.
     */
    private void removeDup(FileInfo finfo, Block b) {
        // Drops at most one earlier entry of the same kind. Data blocks match on file block
        // number, and indirect blocks match on both indirection level and base. A data block never
        // matches an indirect block.
        ListIterator li = finfo.blocklist.listIterator();
        Block old;
        boolean isFileData = b instanceof FileData;
        boolean isIndirect = b instanceof IndirectBlock;

        while(li.hasNext()) {
            old =  (Block) li.next();
            if (isFileData && (old instanceof FileData)) {
                int oldnum = ((FileData)old).blocknum();
                int bnum = ((FileData)b).blocknum();
                if(oldnum != bnum) continue;

                // Removing through the list instead of the iterator only works because the loop
                // breaks right after.
                finfo.blocklist.remove(old);
                genericBuffer.remove(old.getBlockId());
                break;
            } else if (isIndirect && (old instanceof IndirectBlock)) {
                BlockIdList oldlist = ((IndirectBlock)old).getBidList();
                BlockIdList newlist = ((IndirectBlock)b).getBidList();
                // ensure that the bids point to the same block
                if (oldlist.getIndLevel() != newlist.getIndLevel()) continue;
                if (oldlist.getBase() != newlist.getBase()) continue;

                finfo.blocklist.remove(old);
                genericBuffer.remove(old.getBlockId());
                break;
            } else {
                continue;
            }
        }
    }

    //----------------------------------------------------------------------
    //                               statistics
    //----------------------------------------------------------------------

    public void printStats() { printStats(0); }
    public void printStats(int level) {
        if(level == 1) return;
        Trace.p("File buffer statistics");
        Trace.p("  entries: " + genericBuffer.size());
    }

    public void resetStats() {}

} /* UpdateBuffer */

/*
 * Checks UpdateBuffer, which keeps blocks per Handle. put records a block both in the handle's
 * block list and for lookup by block id. getBlockList stays null until the handle's inode has been
 * put. remove drops the handle with all its blocks, and putClean stores a block for lookup without
 * listing the handle.
 */
package lip6.pastis.block;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lip6.pastis.Attributes;
import lip6.pastis.Handle;
import lip6.pastis.Printed;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.sec.SecurityController;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UpdateBufferTest {

	static SecurityController controller;

	/**
	 * Builds the one security controller whose key signs the inodes of every test, after
	 * installing the configured signature specification.
	 */
	@BeforeAll
	static void setUp() {
		new File(System.getProperty("user.home")).mkdirs();
		SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification);
		controller = new SecurityController();
	}

	/**
	 * Single-byte data block numbered n with content b; equal arguments give equal block ids,
	 * since d2b answers for d2's id.
	 */
	static FileData data(int n, int b) {
		return new FileData(n, new byte[] { (byte) b });
	}

	/**
	 * Indirect block at the given level and base whose list holds only d's id.
	 */
	static IndirectBlock indirect(int level, int base, FileData d) {
		ArrayList<BlockId> ids = new ArrayList<BlockId>();
		ids.add(d.getBlockId());
		return new IndirectBlock(new BlockIdList(level, base, ids));
	}

	@Test
	void putGetBlockListRemoveAndLaterBlocksReplaceEarlier() {
		UpdateBuffer buffer = new UpdateBuffer();
		FileInode inode = new FileInode(new Attributes(), controller);
		Handle h = new Handle(inode.getBlockId());
		FileData d1 = data(1, 1), d1b = data(1, 2), d2 = data(2, 1), d2b = data(2, 1);
		IndirectBlock i8 = indirect(1, 8, d1), i8b = indirect(1, 8, d2), i264 = indirect(1, 264, d1);
		buffer.put(h, d1);
		buffer.put(h, i8);
		assertNull(buffer.getBlockList(h));
		assertSame(d1, buffer.get(d1.getBlockId()));
		// From here a later block with the same data number, or the same indirect level and base,
		// displaces the earlier one: d1b drops d1 and i8b drops i8 from both list and lookup, d2b
		// takes d2's place, and the list keeps i264, d1b, i8b, d2b, inode in put order.
		buffer.put(h, d2);
		buffer.put(h, i264);
		buffer.put(h, d1b);
		buffer.put(h, i8b);
		buffer.put(h, d2b);
		buffer.put(h, inode);
		assertEquals(List.of(i264, d1b, i8b, d2b, inode), buffer.getBlockList(h));
		assertNull(buffer.get(d1.getBlockId()));
		assertNull(buffer.get(i8.getBlockId()));
		assertSame(d2b, buffer.get(d2.getBlockId()));
		assertSame(inode, buffer.get(inode.getBlockId()));
		buffer.remove(h);
		assertNull(buffer.getBlockList(h));
		assertNull(buffer.get(d2.getBlockId()));
		assertNull(buffer.get(inode.getBlockId()));
		buffer.put(h, d1); // no inode for this handle
		// remove still clears the handle's blocks without an inode.
		buffer.remove(h);
		assertNull(buffer.get(d1.getBlockId()));
	}

	@Test
	void putCleanKeepsTheHandleOutOfBlockListAndPrintStats() {
		UpdateBuffer buffer = new UpdateBuffer();
		FileInode inode = new FileInode(new Attributes(), controller);
		Handle h = new Handle(inode.getBlockId());
		// A clean inode keeps the handle out of the block lists even after a later regular put.
		buffer.putClean(h, inode);
		buffer.put(h, data(0, 0));
		assertSame(inode, buffer.get(inode.getBlockId()));
		assertNull(buffer.getBlockList(h));
		String printed = Printed.by(() -> {
			buffer.printStats(1);
			buffer.printStats();
		});
		// The two printStats calls together print only the header and an entry count of 3.
		assertEquals("File buffer statistics\n  entries: 3\n", printed.replace(System.lineSeparator(), "\n"));
	}
}

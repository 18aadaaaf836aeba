/*
 * Runs PastisImpl end to end on a fresh three-node local ring for each test, using both its
 * blocking calls and its callback forms; the callback forms are waited on with
 * SynchronousCallback. Each test starts without the root-handle file in the home folder, so the
 * first client creates a new root and later clients on other nodes reuse it. The tests cover root
 * setup, name operations, reads and writes across large offsets with permission checks, two
 * clients seeing each other's closed changes, and statistics output.
 */
package lip6.pastis;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.Consumer;

import lip6.pastis.block.BlockId;
import lip6.pastis.block.DataBlock;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.SynchronousCallback;
import lip6.pastis.result.*;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.PermInfo;
import lip6.pastis.sec.SecurityController;
import lip6.util.past.Lip6PastImpl;
import rice.Continuation;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastException;
import rice.pastry.PastryRing;

import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A callback that never answers would block await forever; the timeout fails the test after 60
 * seconds instead.
 */
@Timeout(60)
class PastisImplTest {

	static final PastisConfiguration conf = PastisConfiguration.getInstance();
	/**
	 * The clients read the root handle from this file; setUp deletes it so that each test starts
	 * from a new root.
	 */
	static final File rootFile = new File(System.getProperty("user.home"), ".pastisRootHandle");
	static final CreateFlags flags = new CreateFlags(false, null);
	PastryRing ring;
	PastisImpl pastis;
	Handle root;

	@BeforeAll
	static void setUpClass() {
		new File(System.getProperty("user.home")).mkdirs();
		SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification);
	}

	@BeforeEach
	void setUp() throws PastisException {
		rootFile.delete();
		// Each ring gets its own folder, named by nanoTime, so no test sees another's stored
		// objects; it has three nodes and three replicas.
		ring = new PastryRing(new File("target/core-rings/" + System.nanoTime()), 3, 3);
		// Because the root file was just deleted, node 0's client creates the root.
		pastis = client(0);
		root = pastis.getRootHandle();
	}

	@AfterEach
	void tearDown() {
		ring.shutdown();
	}

	PastisImpl client(int node) throws PastisException {
		PastisImpl p = new PastisImpl(new Lip6PastImpl(ring.getNode(node)));
		p.initialize();
		return p;
	}

	/**
	 * Owner and group are both 1, so Authinfo(1, 1) gets the owner's bits and Authinfo(2, 2) gets
	 * the other class's bits.
	 */
	static SetAttributes attrs(int mode) {
		return new SetAttributes(new PermInfo(mode, new Authinfo(1, 1)));
	}

	static Name n(String name) {
		return new Name(name);
	}

	/**
	 * Runs a callback-style call and blocks until it answers; a failure comes back as the
	 * PastisException that waitResult throws.
	 */
	static Object await(Consumer<Callback> call) throws PastisException {
		SynchronousCallback cb = new SynchronousCallback();
		call.accept(cb);
		return cb.waitResult();
	}

	static List<String> names(Entry[] entries) {
		List<String> names = new ArrayList<String>();
		for (Entry e : entries) names.add(e.getName().toString());
		return names;
	}

	static byte[] read(PastisImpl p, Handle f, int offset, int size, Authinfo ai) throws PastisException {
		return ((ReadRes) await(cb -> p.read(f, offset, size, ai, cb))).getDataBlock().getData(false);
	}

	static void write(PastisImpl p, Handle f, int offset, byte[] data, int mode, Authinfo ai) throws PastisException {
		await(cb -> p.write(f, new DataBlock(offset, data), mode, ai, cb));
	}

	@Test
	void initializeBothFormsAndReuseRootHandle() throws Exception {
		// Types in these tests are 0 for a file, 1 for a directory and 2 for a symbolic link.
		assertEquals(1, pastis.getattr(root, null).getAttr().getType());
		PastisImpl second = new PastisImpl(new Lip6PastImpl(ring.getNode(1)));
		await(second::initialize);
		// The root file is still present, so the second client reads the same root instead of
		// making a new one.
		assertEquals(root, second.getRootHandle());
		// Deleting the file makes the next client create a separate, empty root.
		rootFile.delete();
		PastisImpl fresh = new PastisImpl(new Lip6PastImpl(ring.getNode(2)));
		await(fresh::initialize);
		assertNotEquals(root, fresh.getRootHandle());
		assertEquals(0, client(1).readdir(fresh.getRootHandle(), null).length);
	}

	@Test
	void rootHandleKeptOnlyForAStoredRootAndNeverReplaced() throws Exception {
		rootFile.delete();
		// Every plain insert fails, so the new root can never be stored.
		PastisImpl refused = new PastisImpl(new Lip6PastImpl(ring.getNode(1)) {
			public void insert(PastContent obj, Continuation c) {
				c.receiveException(new PastException("refused"));
			}
		});
		// The blocking form and the callback form must both fail.
		assertThrows(PastisException.class, refused::initialize);
		assertThrows(PastisException.class, () -> await(refused::initialize));
		// No root handle is written for a root that was never stored.
		assertFalse(rootFile.exists());
		// Three bytes that name no stored root make the client fail, and the file must keep those
		// bytes unchanged.
		Files.write(rootFile.toPath(), new byte[] { 1, 2, 3 });
		assertThrows(PastisException.class, () -> client(1));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(rootFile.toPath()));
	}

	@Test
	void lookupGetattrSetattrAndStaleHandle() throws Exception {
		Handle f = pastis.mknod(root, n("f"), flags, attrs(0644), null);
		LookupRes res = pastis.lookup(root, n("f"), null);
		assertEquals(f, res.getHandle());
		assertEquals(0, res.getAttr().getType());
		SetAttributes s = attrs(0600);
		s.setMtime(5000L);
		pastis.setattr(f, s, null);
		// A second client sees the new mode and mtime, so the change reached the store.
		Attributes a = client(1).getattr(f, null).getAttr();
		assertEquals(0600, a.getPermInfo().getMode());
		assertEquals(5000L, a.getMtime());
		assertThrows(EntryNotFoundException.class, () -> pastis.lookup(root, n("x"), null));
		// A one-byte id under which no inode was stored, so getattr and readdir report a stale
		// handle.
		Handle stale = new Handle(new BlockId(rice.pastry.Id.build(new byte[] { 1 })));
		assertThrows(StaleHandleException.class, () -> pastis.getattr(stale, null));
		assertThrows(StaleHandleException.class, () -> pastis.readdir(stale, null));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void createMkdirSymlinkReadlinkReaddir(boolean parallel) throws Exception {
		// The setting lives on the shared singleton; finally restores it so later tests see the
		// old value.
		boolean saved = conf.doParallelDirectoryUpdate;
		conf.doParallelDirectoryUpdate = parallel;
		try {
			Handle d = pastis.mkdir(root, n("d"), attrs(0755), null);
			CreateRes c = (CreateRes) await(cb -> pastis.create(d, n("f"), flags, attrs(0644), null, cb));
			Handle l = pastis.symlink(d, n("l"), new Path("f"), attrs(0777), null);
			assertEquals("f", pastis.readlink(l, null).toString());
			assertEquals(List.of("f", "l"), names(pastis.readdir(d, null)));
			assertEquals(List.of("d"), names(pastis.readdir(root, null)));
			assertEquals(c.getHandle(), pastis.lookup(d, n("f"), null).getHandle());
			assertEquals(1, pastis.lookup(root, n("d"), null).getAttr().getType());
			assertEquals(2, pastis.getattr(l, null).getAttr().getType());
			// Each create races the fetch of the directory against the making of the new inode,
			// which the directory's answer must not overtake.
			for (int i = 0; i < 40; i++) pastis.mknod(d, n("g" + i), flags, attrs(0644), null);
		} finally {
			conf.doParallelDirectoryUpdate = saved;
		}
	}

	@Test
	void writeAndReadStableUnstablePastDirectBlocksWithHoles() throws Exception {
		Authinfo owner = new Authinfo(1, 1), stranger = new Authinfo(2, 2);
		Handle f = pastis.mknod(root, n("f"), flags, attrs(0600), null);
		write(pastis, f, 0, "hello".getBytes(), 1, owner);
		assertArrayEquals("hello".getBytes(), read(pastis, f, 0, 5, owner));
		// Written at 3*8192+7 for 20*8192+100 bytes, this data ends at offset 23*8192+107; the gap
		// after "hello" is never written.
		byte[] big = new byte[20 * 8192 + 100];
		new Random(1).nextBytes(big);
		int at = 3 * 8192 + 7;
		write(pastis, f, at, big, 0, null);
		pastis.fsync(f);
		write(pastis, f, 10 * 8192 - 2, new byte[] { 9, 9, 9, 9 }, 1, null);
		// Mirrors the four-byte overwrite into the expected copy: file offset 10*8192-2 is index
		// 10*8192-2-at in big.
		System.arraycopy(new byte[] { 9, 9, 9, 9 }, 0, big, 10 * 8192 - 2 - at, 4);

		PastisImpl other = client(1);
		other.open(f, 0, null);
		assertArrayEquals(big, read(other, f, at, big.length, null));
		// The size is the end of the furthest write, at + big.length.
		assertEquals(at + big.length, other.getattr(f, null).getAttr().getSize());
		byte[] head = new byte[at];
		System.arraycopy("hello".getBytes(), 0, head, 0, 5);
		// The bytes between the end of "hello" and at were never written, and they read back as
		// zeros.
		assertArrayEquals(head, read(other, f, 0, at, null));
		// A read that starts at the end of the file returns no bytes.
		assertEquals(0, read(other, f, at + big.length, 10, null).length);

		assertThrows(InvalidBlockSizeException.class, () -> write(pastis, f, 0, new byte[1114113], 1, null));
		// Mode 0600 gives the other class no bits, so uid 2, gid 2 gets errno 13 on both read and
		// write.
		assertEquals(13, assertThrows(PastisException.class, () -> read(pastis, f, 0, 5, stranger)).getErrno());
		assertEquals(13, assertThrows(PastisException.class, () -> write(pastis, f, 0, new byte[1], 1, stranger)).getErrno());
	}

	@Test
	void removeRmdirAndRename() throws Exception {
		Handle a = pastis.mknod(root, n("a"), flags, attrs(0644), null);
		pastis.mknod(root, n("b"), flags, attrs(0644), null);
		Handle d = pastis.mkdir(root, n("d"), attrs(0755), null);
		// Renaming onto an existing name replaces it, so b now names a's inode.
		pastis.rename(root, n("a"), root, n("b"), null);
		assertEquals(List.of("b", "d"), names(pastis.readdir(root, null)));
		assertEquals(a, pastis.lookup(root, n("b"), null).getHandle());
		assertThrows(EntryNotFoundException.class, () -> pastis.rename(root, n("a"), root, n("c"), null));
		// Moving an entry into another directory fails; in this test, renames succeed only within
		// one directory.
		assertThrows(OperationNotSupportedException.class, () -> pastis.rename(root, n("b"), d, n("b"), null));
		pastis.remove(root, n("b"), null);
		pastis.rmdir(root, n("d"), null);
		assertEquals(0, pastis.readdir(root, null).length);
		assertThrows(EntryNotFoundException.class, () -> pastis.remove(root, n("b"), null));
		assertThrows(EntryNotFoundException.class, () -> pastis.rmdir(root, n("d"), null));
	}

	@Test
	void twoClientsSeeEachOthersCommittedChanges() throws Exception {
		PastisImpl other = client(1);
		assertEquals(root, other.getRootHandle());
		Handle d = pastis.mkdir(root, n("d"), attrs(0755), null);
		Handle f = other.mknod(d, n("f"), flags, attrs(0644), null);
		assertEquals(List.of("f"), names(pastis.readdir(d, null)));
		// The wrap with offset 1 and length 4 exposes only "data", so only those bytes are
		// written.
		other.write(f, ByteBuffer.wrap("xdata".getBytes(), 1, 4), 0);
		// Before close, the write is not visible to the other client, and the size stays 0.
		assertEquals(0, pastis.lookup(d, n("f"), null).getAttr().getSize());
		other.close(f);
		pastis.open(f, 0, null);
		ByteBuffer buf = ByteBuffer.allocate(4);
		pastis.read(f, buf, 0);
		assertArrayEquals("data".getBytes(), buf.array());
		// The buffer's position is 1 and its limit 3, so the read fills only those two slots and
		// leaves indexes 0 and 3 at zero.
		ByteBuffer part = ByteBuffer.wrap(new byte[4], 1, 2);
		pastis.read(f, part, 0);
		assertArrayEquals(new byte[] { 0, 'd', 'a', 0 }, part.array());
		pastis.rename(d, n("f"), d, n("g"), null);
		assertEquals(List.of("g"), names(other.readdir(d, null)));
	}

	@Test
	void printAndResetStats() throws Exception {
		pastis.readdir(root, null);
		String out = Printed.by(pastis::printStats);
		// Each section appears exactly once: splitting on its title with limit -1 gives exactly
		// two pieces.
		for (String s : new String[] { "Inode cache", "Block cache", "File buffer", "Past statistics" })
			assertEquals(2, Arrays.asList(out.split(s, -1)).size(), s);
		pastis.resetStats();
		// After the reset, the inode cache still holds one item while its counters start from
		// zero, so reset clears counts, not cache contents.
		assertTrue(Printed.by(pastis::printStats).contains("Inode cache statistics" + System.lineSeparator()
				+ "  items: 1, inserts: 0, lookups: 0, hit ratio: N/A"));
	}
}

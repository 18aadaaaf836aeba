/*
 * Exercises PastBlockStore over a fresh PastryRing per test, with node 0's PAST wrapped in Probe
 * so a test can count inserts, see the replica sets passed down and the order of fetches, and make
 * lookups or releases time out. Every request goes through call, which blocks on a Wait until its
 * callback answers. insertOn places a chosen, possibly tampered, inode version on some replicas
 * only, and replicaStamps reads back what each replica holds. The PastisConfiguration singleton is
 * shared, so the settings tests change are saved before and restored after each test.
 */
package lip6.pastis.past;

import lip6.pastis.Printed;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import lip6.pastis.Attributes;
import lip6.pastis.Callback;
import lip6.pastis.block.BlockId;
import lip6.pastis.block.BlockNotFoundException;
import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.BlockStore;
import lip6.pastis.block.DirInode;
import lip6.pastis.block.FileData;
import lip6.pastis.block.Inode;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.result.OperationNotSupportedException;
import lip6.pastis.sec.SecurityController;
import lip6.util.past.AugmentedResult;
import lip6.util.past.Lip6PastImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rice.Continuation;
import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;
import rice.p2p.commonapi.NodeHandleSet;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastImpl;
import rice.p2p.past.TimeoutPastException;
import rice.pastry.PastryNode;
import rice.pastry.PastryRing;
import rice.pastry.ReplicaSet;

class PastBlockStoreTest {

  /**
   * Shared singleton; tests change its fetch method, handles caching and network positioning
   * fields.
   */
  static final PastisConfiguration conf = PastisConfiguration.getInstance();
  static SecurityController sc;
  /**
   * JUnit gives each test a new temporary directory, so every ring starts with empty storage.
   */
  @TempDir File dir;
  PastryRing ring;
  Probe past;
  PastBlockStore store;
  boolean caching, positioning;
  int method;

  /** Node 0's LIP6 PAST, recording the inserts, replica sets and fetches asked of it; its first lookups and releases time out. */
  static class Probe extends Lip6PastImpl {
    /**
     * timeouts is the number of coming lookups or releases to fail; inserts counts both insert
     * forms.
     */
    int timeouts, inserts;
    /**
     * sets receives every replica set given to insert or lookupHandles, null ones included, in
     * call order.
     */
    final List<NodeHandleSet> sets = new ArrayList<NodeHandleSet>();
    final List<PastContentHandle> fetched = new ArrayList<PastContentHandle>();

    Probe(PastryNode node) { super(node); }

    public void insert(PastContent obj, Continuation c) { inserts++; super.insert(obj, c); }

    public void insert(PastContent obj, NodeHandleSet h, Continuation c) { inserts++; sets.add(h); super.insert(obj, h, c); }

    public void lookupHandles(Id id, NodeHandleSet h, Continuation c) { sets.add(h); super.lookupHandles(id, h, c); }

    public void fetch(PastContentHandle h, Continuation c) { fetched.add(h); super.fetch(h, c); }

    /**
     * While timeouts is positive, consumes one and fails c with TimeoutPastException instead of
     * forwarding the call; returns false once it is zero.
     */
    boolean lost(Continuation c) {
      if (timeouts == 0) return false;
      timeouts--;
      c.receiveException(new TimeoutPastException("lost"));
      return true;
    }

    public void lookup(Id id, Continuation c) { if (!lost(c)) super.lookup(id, c); }

    public void release(Id id, PastContent obj, Continuation c) { if (!lost(c)) super.release(id, obj, c); }
  }

  /** Waits for one answer, as a Callback or a Continuation. */
  static class Wait implements Callback, Continuation {
    final CountDownLatch done = new CountDownLatch(1);
    Object result;
    Exception error;

    /**
     * The answer is stored before the count down, so get reads it after await returns.
     */
    public void receiveResult(Object r) { result = r; done.countDown(); }

    public void receiveException(Exception e) { error = e; done.countDown(); }

    /**
     * Fails the test after 30 seconds without an answer and rethrows any exception received.
     */
    Object get() throws Exception {
      assertTrue(done.await(30, SECONDS));
      if (error != null) throw error;
      return result;
    }
  }

  @BeforeAll
  static void keys() {
    new File(System.getProperty("user.home")).mkdirs();
    SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification);
    sc = new SecurityController();
  }

  @BeforeEach
  void ring() {
    // Saved so that restore can undo whatever the test changes in the shared configuration.
    caching = conf.useHandlesCaching;
    positioning = conf.haveNetworkPositioning;
    method = conf.fetchMutableBlockMethod;
    ring = new PastryRing(dir, 4, 3);
    past = new Probe(ring.getNode(0));
    // The store talks to Probe, so every PAST call it makes from node 0 is recorded.
    store = new PastBlockStore(past, sc);
  }

  @AfterEach
  void restore() {
    ring.shutdown();
    conf.useHandlesCaching = caching;
    conf.haveNetworkPositioning = positioning;
    conf.fetchMutableBlockMethod = method;
  }

  static Object call(Consumer<Wait> request) throws Exception {
    Wait w = new Wait();
    request.accept(w);
    return w.get();
  }

  Object get(BlockId id, int mode, BlockStamp cached) throws Exception {
    return call(w -> store.get(id, mode, cached, w));
  }

  static BlockStamp stamp(Object inode) {
    return ((Inode) inode).getStamp();
  }

  /**
   * Stores a new directory inode with a REGULAR put, which answers with the same object.
   */
  Inode putInode() throws Exception {
    Inode inode = new DirInode(new Attributes(), sc);
    assertSame(inode, call(w -> store.put(inode, PastBlockStore.REGULAR, w)));
    return inode;
  }

  NodeHandleSet replicaSet(Id id) throws Exception {
    // With no set given, PAST returns the replica set of id as the information of an
    // AugmentedResult.
    return (NodeHandleSet) ((AugmentedResult) call(w -> past.lookupHandles(id, (NodeHandleSet) null, w))).getInformation();
  }

  /** Stores the inode as it is on the given slots of its replica set only. */
  void insertOn(Inode inode, int... slots) throws Exception {
    // Slots index this replica set in its own order.
    NodeHandleSet all = replicaSet(inode.getBlockId().getId());
    List<NodeHandle> some = new ArrayList<NodeHandle>();
    for (int slot : slots)
      some.add(all.getHandle(slot));
    call(w -> past.insert(new InodePast(inode), new ReplicaSet(some), w));
  }

  List<BlockStamp> replicaStamps(Id id) throws Exception {
    List<BlockStamp> stamps = new ArrayList<BlockStamp>();
    // lookupReplicas answers one content per replica, each read as PKBPast for its stamp.
    for (PastContent c : (PastContent[]) ((AugmentedResult) call(w -> past.lookupReplicas(id, null, w))).getResult())
      stamps.add(((PKBPast) c).getStamp());
    return stamps;
  }

  @Test
  void regularPutAndGetAnswerOnlyVerifiedBlocks() throws Exception {
    FileData data = new FileData(3, "abc".getBytes());
    assertSame(data, call(w -> store.put(data, PastBlockStore.REGULAR, w)));
    assertArrayEquals(data.getData(), ((FileData) get(data.getBlockId(), PastBlockStore.REGULAR, null)).getData());
    Inode inode = putInode();
    // A freshly put inode carries the stamp one after a new BlockStamp.
    assertEquals(new BlockStamp().next(), stamp(get(inode.getBlockId(), PastBlockStore.REGULAR, null)));

    inode.getAttributes().setSize(99); // changed but not signed again
    // The tampered copy replaces all three replicas, so no replica answers a block that verifies.
    insertOn(inode, 0, 1, 2);
    Exception e = assertThrows(Exception.class, () -> get(inode.getBlockId(), PastBlockStore.REGULAR, null));
    assertTrue(e.getMessage().startsWith("verification failed"));
  }

  @Test
  void directGetWritesTheNewestBackAndKnowsUpToDate() throws Exception {
    // Repeats for each fetch method 0, 1 and 2.
    for (int m = 0; m < 3; m++) {
      conf.fetchMutableBlockMethod = m;
      Inode inode = putInode();
      BlockId id = inode.getBlockId();
      // Signing again advances the stamp; only slot 1 gets it, the two others keep the older one.
      inode.sign(sc);
      insertOn(inode, 1); // only one replica has the newest
      past.inserts = 0;
      assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.DIRECT, new BlockStamp().next())));
      // Exactly one insert: the newest copy is written back, after which all three replicas hold
      // it.
      assertEquals(1, past.inserts);
      assertEquals(List.of(inode.getStamp(), inode.getStamp(), inode.getStamp()), replicaStamps(id.getId()));

      assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.DIRECT, null)));
      assertEquals(1, past.inserts); // all equal: no write-back
      Object cached = get(id, PastBlockStore.DIRECT, inode.getStamp());
      if (m == PastBlockStore.DIRECT) // lookupReplicas always answers the block
        assertEquals(inode.getStamp(), stamp(cached));
      else
        assertSame(BlockStore.UP_TO_DATE, cached);
    }
  }

  @Test
  void fastGetChecksTheCachedStampOnTheReplicas() throws Exception {
    Inode inode = putInode();
    BlockId id = inode.getBlockId();
    assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.FAST, null)));
    inode.sign(sc);
    // Only slot 2 holds the new stamp, yet a FAST get with that cached stamp finds it there.
    insertOn(inode, 2);
    assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.FAST, inode.getStamp())));
    BlockStamp newer = inode.getStamp().next();
    // A cached stamp newer than any replica holds gives BlockNotFoundException.
    assertThrows(BlockNotFoundException.class, () -> get(id, PastBlockStore.FAST, newer));
  }

  @Test
  void lockMakesOtherNodesWaitForTheRelease() throws Exception {
    Inode inode = putInode();
    BlockId id = inode.getBlockId();
    BlockStamp first = inode.getStamp();
    // Mode 3 with the current stamp answers UP_TO_DATE; with null it returns the inode.
    assertSame(BlockStore.UP_TO_DATE, get(id, 3, first));
    Inode locked = (Inode) get(id, 3, null); // the same node may lock again

    PastBlockStore other = new PastBlockStore(new Lip6PastImpl(ring.getNode(1)), sc);
    Wait waiting = new Wait();
    other.get(id, 3, first, waiting);
    // The other node's mode 3 get is still unanswered after 300 ms, while node 0 holds the block.
    assertFalse(waiting.done.await(300, MILLISECONDS));
    past.timeouts = 1; // the release is lost once and sent again
    // Node 0's put in mode 1 answers the waiting get with the stamp after first; the other node's
    // own put then moves it on once more.
    call(w -> store.put(locked, 1, w));
    Inode next = (Inode) waiting.get();
    assertEquals(first.next(), next.getStamp());
    call(w -> other.put(next, 1, w));
    assertEquals(first.next().next(), stamp(get(id, 3, null)));
  }

  @Test
  void nearestReplicaFetchedFirstAndReplicaSetsCached() throws Exception {
    conf.fetchMutableBlockMethod = PastBlockStore.FAST;
    conf.haveNetworkPositioning = true;
    Inode inode;
    NodeHandleSet replicas;
    int nearest;
    do { // until the first replica is not the nearest one
      inode = putInode();
      replicas = replicaSet(inode.getBlockId().getId());
      // nearest is the smallest proximity in the set; looping until slot 0 is farther means
      // fetching in slot order would fail the check below.
      nearest = Integer.MAX_VALUE;
      for (int i = 0; i < replicas.size(); i++)
        nearest = Math.min(nearest, replicas.getHandle(i).proximity());
    } while (nearest == replicas.getHandle(0).proximity());
    get(inode.getBlockId(), PastBlockStore.DIRECT, null);
    // The first fetch went to a replica at the smallest proximity.
    assertEquals(nearest, past.fetched.get(0).getNodeHandle().proximity());

    conf.useHandlesCaching = true;
    // A new store, so handles caching is in force from its first call, with the recorded sets
    // cleared.
    store = new PastBlockStore(past, sc);
    past.sets.clear();
    Inode cachedOne = putInode();
    get(cachedOne.getBlockId(), PastBlockStore.DIRECT, null);
    call(w -> store.put(cachedOne, PastBlockStore.REGULAR, w));
    assertNull(past.sets.get(0)); // nothing cached yet for the first insert
    assertEquals(3, past.sets.get(1).size());
    assertNotNull(past.sets.get(2)); // the insert reuses the set cached by the lookup
  }

  @Test
  void plainPastRefusesTheLip6OnlyPaths() throws Exception {
    // A plain PastImpl, without the LIP6 additions the FAST, mode 3 and mode 1 paths use.
    PastImpl plain = new PastImpl(ring.getNode(0));
    store = new PastBlockStore(plain, sc);
    Inode inode = putInode();
    BlockId id = inode.getBlockId();
    // With the restored defaults, REGULAR and DIRECT gets still work over plain PAST.
    assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.REGULAR, null)));
    assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.DIRECT, null)));
    assertThrows(OperationNotSupportedException.class, () -> get(id, PastBlockStore.FAST, inode.getStamp()));
    assertThrows(OperationNotSupportedException.class, () -> get(id, 3, null));
    assertThrows(OperationNotSupportedException.class, () -> call(w -> store.put(inode, 1, w)));
    conf.fetchMutableBlockMethod = PastBlockStore.DIRECT;
    // DIRECT is refused when the fetch method is DIRECT, and likewise when handles caching is on.
    assertThrows(OperationNotSupportedException.class, () -> get(id, PastBlockStore.DIRECT, null));
    conf.fetchMutableBlockMethod = PastBlockStore.REGULAR;
    conf.useHandlesCaching = true;
    store = new PastBlockStore(plain, sc);
    assertThrows(OperationNotSupportedException.class, () -> get(id, PastBlockStore.DIRECT, null));
  }

  @Test
  void timeoutsRetriedAndFailingReplicasSkipped() throws Exception {
    Inode inode = putInode();
    BlockId id = inode.getBlockId();
    // The first two lookups are lost; the REGULAR get retries past both and consumes them.
    past.timeouts = 2;
    assertEquals(inode.getStamp(), stamp(get(id, PastBlockStore.REGULAR, null)));
    assertEquals(0, past.timeouts);

    inode.getAttributes().setSize(99);
    // The DIRECT get skips the copy that fails verification and answers a verified copy, still of
    // size 0.
    insertOn(inode, 0); // the replica tried first fails verification
    Inode read = (Inode) get(id, PastBlockStore.DIRECT, null);
    assertEquals(0, read.getAttributes().getSize());
    insertOn(inode, 1, 2);
    // Once all three replicas hold the tampered copy, no verified block remains.
    assertThrows(BlockNotFoundException.class, () -> get(id, PastBlockStore.DIRECT, null));
  }

  @Test
  void missingBlockNotFoundInEveryMode() throws Exception {
    // An inode that is never put, so no replica holds its id.
    BlockId missing = new DirInode(new Attributes(), sc).getBlockId();
    for (int m = 0; m < 3; m++) {
      conf.fetchMutableBlockMethod = m;
      // Each fetch method, each mode 0 to 3 and a null or newer cached stamp all give
      // BlockNotFoundException.
      for (int mode = 0; mode < 4; mode++)
        for (BlockStamp cached : new BlockStamp[] { null, new BlockStamp().next() }) {
          int getMode = mode;
          assertThrows(BlockNotFoundException.class, () -> get(missing, getMode, cached));
        }
    }
  }

  @Test
  void statsCurrentAndCumulatedAndStoredIds() throws Exception {
    FileData data = new FileData(0, new byte[] { 1 });
    call(w -> store.put(data, PastBlockStore.REGULAR, w));
    Inode inode = putInode();
    get(data.getBlockId(), PastBlockStore.REGULAR, null);
    // getCHBIds lists the put data block and getPKBIds the put inode.
    assertEquals(List.of(data.getBlockId().getId()), new ArrayList<Id>(store.getCHBIds()));
    assertEquals(List.of(inode.getBlockId().getId()), new ArrayList<Id>(store.getPKBIds()));

    String current = Printed.by(store::printStats);
    // The inode put counts as a PKB insert, while the data lookup is not a PKB lookup.
    assertTrue(current.contains(" Insert\n  PKB: tot=1,"));
    assertTrue(current.contains(" Lookup\n  PKB: tot=0,"));
    store.resetStats();
    assertFalse(Printed.by(() -> store.printStats(0)).contains("tot=1"));
    // After the reset, printStats(0) loses the counts, while printStats(1) still prints the
    // earlier figures, differing only in its title.
    assertEquals(current.replace("true stats", "filtered stats"), Printed.by(() -> store.printStats(1)));
  }
}
